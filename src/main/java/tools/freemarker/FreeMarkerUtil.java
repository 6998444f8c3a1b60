/*
 * Renders a FreeMarker template from the "templates" folder on the system class path with a
 * caller-supplied data model, and writes the result to a file under src/test/resources.
 * initTemplate does the work in a fixed order: configure the loader, load the template, make sure
 * the target directory exists, then stream the output through a buffered writer. The TestNG method
 * calls it with two date strings to produce restjson/target.json.
 */
package tools.freemarker;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;
import org.testng.annotations.Test;

public class FreeMarkerUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FreeMarkerUtil.class);

    public static void initTemplate(String ftlTemplateFullName, Map<String, Object> dataModelMap, String testResourceSubPath, String targetFileFullName) throws IOException, TemplateException {
        Configuration config = new Configuration(Configuration.VERSION_2_3_29);
        //获取模板文件路径
        String path = ClassLoader.getSystemClassLoader().getResource("templates").getPath();
        LOGGER.info("path = {}", path);
        // The templates folder must be on the system class path; if getResource finds nothing, the
        // getPath call above throws a NullPointerException before this line runs.
        config.setDirectoryForTemplateLoading(new File(path)); //获取模板文件目录，模板目录下需要自己创建

        config.setDefaultEncoding("UTF-8");

        //获取模板
        Template template = config.getTemplate(ftlTemplateFullName);
        //生成json文件的路径和Json文件名
        boolean targetPathFlag = false;
        File targetPath;
        // The relative path resolves against the JVM working directory. File drops a trailing
        // slash such as the one in "restjson/", so joining with "/" below gives
        // src/test/resources/restjson/target.json.
        targetPath = new File("src/test/resources/" + testResourceSubPath);//若文件夹不存在，则新建文件夹

        if (targetPath.exists() && targetPath.isDirectory()) {//判断目录是否存在
            targetPathFlag = true;
            LOGGER.info("targetPath已存在：{}", targetPath);
        } else {
            // mkdirs returns false when creation fails, including when a plain file already has
            // that name; that leads to the error branch below rather than an exception.
            targetPathFlag = targetPath.mkdirs(); //新建目录
            LOGGER.info("创建目录：{}", targetPath);
        }

        if (targetPathFlag) {
            //文件及路径存在或者创建成功
            String targetPathAndFileName = targetPath + "/" + targetFileFullName;//指定文件
            File targetFile = new File(targetPathAndFileName); //不管文件是否存在，都会返回一个文件对象。且不会生成文件。
            FileWriter fileWriter = new FileWriter(targetFile);//FileWriter()：不管文件是否存在，都会创建该文件。
            // Output is buffered, so the file is complete only after the flush below; the writer is
            // closed even when processing throws.
            try (Writer w = new BufferedWriter(fileWriter)) {
                template.process(dataModelMap, w);
                LOGGER.info("填充模板完毕。");

                w.flush();
            }
            LOGGER.info("成功写入文件{}。", targetPathAndFileName);
        } else {
            LOGGER.error("targetPathFlag is false. 生成文件目录未准备完毕，请检查。");
        }
    }

    @Test
    public void testTest() {
        // 赋值，不做任何修改的情况下，FTL中字段是了什么，JSON中就是什么
        Map<String, Object> dataModelMap = new HashMap<>();
        dataModelMap.put("StartDate", "2021-09-15");
        dataModelMap.put("EndDate", "2021-09-15");

        try {
            // testjson.ftl must exist in the templates folder. The values are plain strings, so
            // the rendered JSON shows them exactly as given.
            initTemplate("testjson.ftl", dataModelMap, "restjson/", "target.json");
        } catch (IOException | TemplateException e) {
            e.printStackTrace();
            // The test fails when no file could be written.
            Assert.fail("FreeMarker could not write target.json.", e);
        }
    }
}
