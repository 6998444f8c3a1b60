package tools.testng;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import tools.annotation.ByteApiInfo;

/**
 * Run by TestngListenerTest under its own TestNG instance: one test passes, one fails, one is skipped,
 * and one takes a null argument.
 */
public class ListenerSample {

    @Test
    @ByteApiInfo(interName = "UnionAccountService", methodName = "CreateApp", interPath = "com.gen", protocolType = ProtocolTypeEnum.THRIFT)
    public void testSampleThriftPass() {
        Assert.assertEquals(1 + 1, 2);
    }

    @Test
    @ByteApiInfo(interName = "account", interPath = "/api/account", protocolType = ProtocolTypeEnum.HTTP)
    public void testSampleHttpFail() {
        Assert.fail("sample failure");
    }

    @DataProvider
    public Object[][] nullArgument() {
        return new Object[][]{{null}};
    }

    @Test(dataProvider = "nullArgument")
    public void testSampleNullArgument(String value) {
        Assert.assertNull(value);
    }

    @Test(dependsOnMethods = "testSampleHttpFail")
    public void testSampleSkipped() {
        System.out.println("never runs");
    }
}
