/*
 * Checks that AssertAssertion scans Java sources under a directory and maps each @Test method name
 * to whether its body asserts. The fixture writes two files into a temp tree. The first holds an
 * asserting test, a test with only print calls and stacked annotations, and an unannotated method.
 * The second, GeneratorTest.java, holds a test that is expected to be left out.
 */
package tools.assertion;

import static org.testng.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.testng.annotations.Test;

public class AssertAssertionTest {

    private static void write(File file, String... lines) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void findsWhichTestMethodsAssert() throws Exception {
        File top = Files.createTempDirectory("sources").toFile();
        write(new File(top, "a/SampleCases.java"),
                "public class SampleCases {",
                "    @Test",
                "    public void testWithAssert() {",
                "        if (true) { Assert.assertEquals(1, 1); }",
                "    }",
                "    @Test(description = \"no check\")",
                "    @Deprecated",
                "    public void testWithoutCheck() {",
                "        System.out.println(\"(\");",
                "        System.out.println(\")\");",
                "    }",
                "    public void testNotAnnotated() {",
                "        Assert.fail();",
                "    }",
                "}");
        write(new File(top, "b/GeneratorTest.java"),
                "    @Test",
                "    public void testExcluded() {",
                "        Assert.fail();",
                "    }");
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("testWithAssert", true);
        expected.put("testWithoutCheck", false);
        assertEquals(AssertAssertion.getTestAssertionInfoMap(top.getPath()), expected);
        // When given the file path itself instead of a directory, the scan finds nothing, so the
        // argument must be a folder.
        assertEquals(AssertAssertion.getTestAssertionInfoMap(new File(top, "a/SampleCases.java").getPath()).size(), 0);
        // main runs with no arguments and must finish without throwing.
        AssertAssertion.main(new String[0]);
    }
}
