/*
 * Checks FreeMarker rendering. testTest writes target.json under src/test/resources with fixed
 * dates. initTemplate renders testjson.ftl with a given model into a folder path relative to
 * src/test/resources, and it creates folders that do not exist yet.
 */
package tools.freemarker;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.testng.annotations.Test;

import tools.utils.StringUtils;

public class FreeMarkerUtilTest {

    @Test
    public void testTestRendersTheDatesIntoTargetJson() {
        new FreeMarkerUtil().testTest();
        JSONObject target = JSON.parseObject(StringUtils.readFileAsString("src/test/resources/restjson/target.json"));
        assertEquals(target.getString("StartDate"), "2021-09-15");
        assertEquals(target.getString("EndDate"), "2021-09-15");
    }

    @Test
    public void initTemplateCreatesAMissingFolder() throws Exception {
        // The nanoTime suffix makes the folder name new, so the assertFalse holds and the
        // folder-creating path really runs.
        File folder = new File("src/test/resources/freemarker-" + System.nanoTime());
        assertFalse(folder.exists());
        try {
            Map<String, Object> model = new HashMap<>();
            model.put("StartDate", "2030-01-01");
            model.put("EndDate", "2030-01-31");
            FreeMarkerUtil.initTemplate("testjson.ftl", model, folder.getName() + "/sub", "out.json");
            File written = new File(folder, "sub/out.json");
            JSONObject out = JSON.parseObject(StringUtils.readFileAsString(written.getPath()));
            assertEquals(out.getString("EndDate"), "2030-01-31");
        } finally {
            new File(folder, "sub/out.json").delete();
            new File(folder, "sub").delete();
            folder.delete();
        }
    }
}
