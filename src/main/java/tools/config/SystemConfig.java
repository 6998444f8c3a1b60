/*
 * Reads key/value settings from a properties file. It looks first for a regular file at the
 * configured path and falls back to a classpath resource with the same name. Settings load lazily
 * on the first lookup and stay cached until setConfigLocation clears them. Both public methods
 * synchronize on the class, so a reset and a lookup never interleave.
 */
package tools.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取配置文件（properties）中的配置项。配置文件先按文件路径查找，不存在时按classpath资源查找。
 */
public class SystemConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemConfig.class);
    private static String configLocation = "config.properties";
    private static Properties properties = null;

    /**
     * 设置配置文件的路径，之前加载的配置项被丢弃。
     */
    public static synchronized void setConfigLocation(String location) {
        configLocation = location;
        properties = null;
    }

    /**
     * @return 配置项去掉首尾空格后的值，配置项不存在时返回空字符串。
     */
    public static synchronized String getConfigInfomation(String key) {
        if (properties == null) {
            // A failed load still caches an empty Properties. The missing file is therefore logged
            // once, and every key then reads as an empty string until the location is reset.
            properties = load(configLocation);
        }
        return properties.getProperty(key, "").trim();
    }

    private static Properties load(String location) {
        Properties loaded = new Properties();
        File file = new File(location);
        // A regular file wins over a classpath resource. getResourceAsStream yields null when
        // neither exists; try-with-resources skips closing a null resource, and the check below
        // catches that case.
        try (InputStream inputStream = file.isFile() ? new FileInputStream(file)
                : SystemConfig.class.getClassLoader().getResourceAsStream(location)) {
            if (inputStream == null) {
                LOGGER.error("配置文件 {} 不存在。", location);
            } else {
                // A UTF-8 reader keeps non-ASCII values intact; Properties.load with a raw stream
                // would decode them as ISO-8859-1.
                try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                    loaded.load(reader);
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return loaded;
    }
}
