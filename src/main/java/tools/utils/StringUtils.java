package tools.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(StringUtils.class);

    public static String readFileAsString(String fileName) {
        LOGGER.info("readFileAsString method has been called.");
        String encoding = "utf-8";
        File file = new File(fileName);
        // A missing file has length 0; the stream then throws FileNotFoundException and null is
        // returned.
        Long filelength = file.length();
        LOGGER.info("filelength={}", filelength);
        byte[] filecontent = new byte[filelength.intValue()];
        try {
            //资源需要释放，使用try()自动释放。
            try (FileInputStream fis = new FileInputStream(file)) {
                // readFully keeps reading until the buffer is full, as one read may return less.
                new DataInputStream(fis).readFully(filecontent);
                // Bytes are decoded as UTF-8 regardless of the platform charset.
                return new String(filecontent, encoding);
            }
        } catch (FileNotFoundException e) {
            LOGGER.info(e.getMessage());
            return null;
        } catch (IOException e) {
            LOGGER.info(e.getMessage());
            return null;
        }
    }

    public static String readFileFromResourceAsString(String fileName) {
        LOGGER.info("readFileFromResourceAsString method has been called.");
        StringBuilder stringBuilder = new StringBuilder();
        InputStream fileInputStream = null;
        BufferedReader reader = null;
        try {
            ClassLoader classLoader = StringUtils.class.getClassLoader();
            // The resource is read as a stream, so it may sit in a jar or under a path with spaces.
            // A name not on the classpath makes getResourceAsStream return null and throws
            // NullPointerException, which is not caught here.
            fileInputStream = classLoader.getResourceAsStream(fileName);
            reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no newline.
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // On a read error null is returned, as readFileAsString does, not the text read so far.
            LOGGER.error(e.getMessage(), e);
            return null;
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                    LOGGER.debug("reader关闭。");
                }
                if (null != fileInputStream) {
                    fileInputStream.close();
                    LOGGER.debug("fileInputStream关闭。");
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return stringBuilder.toString();
    }
}
