/*
 * Runs ListenerSample in a separate TestNG instance with only TestngListener attached, then reads
 * the rows written through TestngMapper to check what is stored for passed, failed, skipped and
 * parameterised tests. runSample sets the psm and uniqueTag system properties before each run, and
 * each run's rows are then looked up by the tag it was given. The first test fills firstRun, which
 * the dependent tests reuse. The second run includes one method only, to show the stored version
 * rising and cases that were not rerun being removed.
 */
package tools.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.testng.TestNG;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlInclude;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

import tools.mapper.testng.TestngMapper;
import tools.service.MybatisService;

public class TestngListenerTest {
    /**
     * A time-based psm keeps this run's cases and versions apart from rows left by earlier runs in
     * the same database.
     */
    private final String psm = "psm.sample." + System.currentTimeMillis();
    /**
     * Taken from the working directory's folder name and used by caseOf to find stored cases.
     */
    private final String projectName = new File(System.getProperty("user.dir")).getName();
    /**
     * Filled by listenerRecordsEveryResult and read by recordsReadBackThroughEveryMapperForm,
     * which is why that test depends on it.
     */
    private Map<String, Statistic> firstRun;

    @BeforeClass
    public void applySchema() throws IOException {
        // Runs testng-schema.sql on the mapper's connection before any sample run writes rows,
        // with the script's log output switched off.
        MybatisService mybatisService = new MybatisService();
        mybatisService.initSqlSessionMapper(TestngMapper.class, true);
        ScriptRunner scriptRunner = new ScriptRunner(mybatisService.getSqlSession().getConnection());
        scriptRunner.setLogWriter(null);
        scriptRunner.runScript(Resources.getResourceAsReader("testng-schema.sql"));
    }

    private void runSample(String uniqueTag, String... methods) {
        System.setProperty("psm", psm);
        System.setProperty("uniqueTag", uniqueTag);
        XmlSuite suite = new XmlSuite();
        suite.setName("sample-suite");
        XmlTest xmlTest = new XmlTest(suite);
        xmlTest.setName("sample-test");
        XmlClass xmlClass = new XmlClass(ListenerSample.class);
        // With no names given, every ListenerSample method runs, and otherwise only the named
        // methods are included.
        for (String method : methods) {
            xmlClass.getIncludedMethods().add(new XmlInclude(method));
        }
        xmlTest.setXmlClasses(Collections.singletonList(xmlClass));
        // Default listeners are off, so TestngListener is the only listener added to this TestNG
        // instance.
        TestNG testNG = new TestNG(false);
        testNG.setUseDefaultListeners(false);
        testNG.setOutputDirectory("target/listener-sample");
        testNG.setXmlSuites(Collections.singletonList(suite));
        testNG.addListener(new TestngListener());
        testNG.run();
    }

    /**
     * Builds the lookup key for a stored case from psm, project name, sample class and method
     * name.
     */
    private TestCase caseOf(String method) {
        TestCase testCase = new TestCase();
        testCase.setPsmKey(psm);
        testCase.setProjectName(projectName);
        testCase.setTestClass(ListenerSample.class.getName());
        testCase.setTestMethod(method);
        return testCase;
    }

    @Test
    public void listenerRecordsEveryResult() throws IOException {
        runSample(psm + "-1");
        List<Statistic> rows = new MybatisService().initSqlSessionMapper(TestngMapper.class).selectStatisticListByUniqueTag(psm + "-1");
        firstRun = new HashMap<>();
        for (Statistic row : rows) {
            firstRun.put(row.getTestName(), row);
        }
        // There is one row per sample method, and the skipped test counts as one of them.
        assertEquals(firstRun.size(), 4);
        // A null data-provider argument is stored as the text null under Parameter0.
        assertEquals(firstRun.get("testSampleNullArgument").getTestParameters(), "{\"Parameter0\":\"null\"}");

        Statistic passed = firstRun.get("testSampleThriftPass");
        assertEquals(passed.getTestResult(), "PASSED");
        assertEquals(passed.getAssertion(), "true");
        assertEquals(passed.getProtocolType(), ProtocolTypeEnum.THRIFT);
        // Derived from ByteApiInfo: interPath com.gen, methodName CreateApp and the suffix Request
        // give com.gen.CreateAppRequest under arg0.
        assertEquals(passed.getMethodParameters(), "{\"arg0\":\"com.gen.CreateAppRequest\"}");
        // A test without data-provider arguments stores the text NULL, not a database null.
        assertEquals(passed.getTestParameters(), "NULL");

        Statistic failed = firstRun.get("testSampleHttpFail");
        assertEquals(failed.getTestResult(), "FAILED");
        assertEquals(failed.getErrorMsg(), "sample failure");
        assertTrue(failed.getStackTrace().contains("ListenerSample.testSampleHttpFail"));
        assertEquals(failed.getInterPath(), "/api/account");
        // For the HTTP annotation, no method parameters are derived.
        assertNull(failed.getMethodParameters());

        Statistic skipped = firstRun.get("testSampleSkipped");
        assertEquals(skipped.getTestResult(), "SKIPPED");
        assertEquals(skipped.getAssertion(), "false");
        assertNull(skipped.getErrorMsg());

        TestngMapper mapper = new MybatisService().initSqlSessionMapper(TestngMapper.class, true);
        // The first run stores a case at version 1.
        assertEquals(mapper.selectExistTestCase(caseOf("testSampleHttpFail")).get("version"), 1);
        assertNull(mapper.selectExistTestCase(caseOf("testSampleSkipped")), "a case without ByteApiInfo is not stored");
    }

    @Test(dependsOnMethods = "listenerRecordsEveryResult")
    public void secondRunRaisesTheVersionAndDropsCasesNoLongerRun() throws IOException {
        // Only the thrift sample runs this time, under a new tag.
        runSample(psm + "-2", "testSampleThriftPass");
        TestngMapper mapper = new MybatisService().initSqlSessionMapper(TestngMapper.class, true, "site_reldb");
        // After the second run, the project's highest version for this psm is 2.
        assertEquals(String.valueOf(mapper.selectMaxVersion(psm, projectName).get("MAX_VERSION")), "2");
        Map<String, Object> thriftCase = mapper.selectExistTestCase(caseOf("testSampleThriftPass"));
        assertEquals(thriftCase.get("version"), 2);
        // The failing case was not part of this run, so its stored case is gone.
        assertNull(mapper.selectExistTestCase(caseOf("testSampleHttpFail")));
        assertEquals(mapper.selectStatisticListByUniqueTag(psm + "-2").size(), 1);
    }

    @Test(dependsOnMethods = "listenerRecordsEveryResult")
    public void recordsReadBackThroughEveryMapperForm() throws IOException {
        // The same row is read through three mapper setups: the default one, an explicit config
        // file, and one that also names site_reldb.
        Integer id = firstRun.get("testSampleHttpFail").getId();
        String config = "framework-mybatis-config.xml";
        Statistic basic = new MybatisService().initSqlSessionMapper(TestngMapper.class, false).selectBasicInfoByUID(id);
        assertEquals(basic.getTestResult(), "FAILED");
        assertEquals(basic.getUniqueTag(), psm + "-1");
        assertNull(basic.getErrorMsg(), "the basic form leaves the details out");
        Statistic full = new MybatisService().initSqlSessionMapper(config, TestngMapper.class, true).selectStatisticInfoByUID(id);
        assertEquals(full.getErrorMsg(), "sample failure");
        assertEquals(full.getClassName(), ListenerSample.class.getName());
        assertEquals(new MybatisService().initSqlSessionMapper(config, TestngMapper.class, true, "site_reldb")
                .selectStatisticInfoByUID(id).getStackTrace(), full.getStackTrace());
    }
}
