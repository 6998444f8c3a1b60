/*
 * Checks reading a whole file or classpath resource into a string, including null for a missing
 * file and a resource name that contains a space.
 */
package tools.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;

public class StringUtilsTest {

    @Test
    public void readsFilesAndClasspathResources() throws Exception {
        Path file = Files.createTempFile("strings", ".txt");
        Files.write(file, "第一行\nsecond".getBytes(StandardCharsets.UTF_8));
        assertEquals(StringUtils.readFileAsString(file.toString()), "第一行\nsecond");
        assertNull(StringUtils.readFileAsString(file + ".missing"));
        // The resource reader drops line breaks, as the spaced file below shows, where
        // spaced\nname reads back as spacedname.
        assertEquals(StringUtils.readFileFromResourceAsString("templates/testjson.ftl"),
                "{  \"StartDate\": \"${StartDate}\",  \"EndDate\": \"${EndDate}\"}");
        // Written beside the compiled test classes so it is on the classpath, and removed in the
        // finally block.
        File spaced = new File(new File(StringUtilsTest.class.getResource("/").toURI()), "with space.txt");
        Files.write(spaced.toPath(), "spaced\nname".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals(StringUtils.readFileFromResourceAsString("with space.txt"), "spacedname");
        } finally {
            spaced.delete();
        }
    }
}
