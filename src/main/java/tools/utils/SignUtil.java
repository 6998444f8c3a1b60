/*
 * Produces request signatures as lowercase hex from SHA or MD5 digests, plus helpers that return
 * the current timestamp and a random six-digit nonce. signGen hashes the sorted, directly
 * concatenated key, timestamp and nonce. The two signGenForMOpenApi overloads and
 * signGenForMOpenApiNew share one recipe: drop the sign entry and empty values, sort the key=value
 * strings, join them with &, append the key, then digest. They differ in where sign_type comes
 * from and in the input type. Each of the three logs an error and returns an empty string instead
 * of throwing when the digest type is not SHA or MD5, or, for the map and JSONObject forms, when
 * sign_type is absent.
 */
package tools.utils;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignUtil.class);
    /**
     * 生成签名
     */
    public static String signGen(String secure_key, String timestamp, String nonce) throws NoSuchAlgorithmException {
        // Sorting makes the result independent of argument order. Strings compare by char code, so
        // with key "abc", timestamp "1611030012" and nonce "1" the order is "1", "1611030012",
        // "abc", and the joined text is "11611030012abc".
        String[] keys = {secure_key,timestamp,nonce};
        Arrays.sort(keys);
        String keyStr = String.join("", keys);
        // "SHA" is the JCA name for SHA-1, so the digest is 20 bytes and the signature is 40 hex
        // characters.
        MessageDigest messageDigest =  MessageDigest.getInstance("SHA");
        // The string is hashed as UTF-8 on every machine, whatever its default charset.
        byte[] cipherBytes = messageDigest.digest(keyStr.getBytes(StandardCharsets.UTF_8));
        String signature = Hex.encodeHexString(cipherBytes);
        LOGGER.info("signature = {}", signature);
        return signature;
    }

    /**
     * @return 当前时间戳，单位：秒。
     */
    public static String getTimestampAsSecond() {
        Date d = new Date();
        // Integer division truncates, so 1615865008940 ms becomes "1615865008".
        String timestamp = String.valueOf(d.getTime()/1000L);
        return timestamp;
    }

    /**
     * @return 当前时间戳，单位：毫秒。
     */
    public static long getTimestampAsMilliSecond() {
        Date d = new Date();
        long timestamp = d.getTime();
        LOGGER.info("timestamp = {}", timestamp);
        return timestamp;
    }

    /**
     * @return 随机的nonce。范围，[100000, 999999]。
     */
    public static String getNonce() {
        int max = 999999;
        int min = 100000;
        Random random = new Random();
        // nextInt(999999) gives 0 to 999998. Modulo 900000 folds that to 0 to 899999, and adding
        // 100000 shifts it to 100000 to 999999, which is always six digits.
        int r = random.nextInt(max)%(max-min+1) + min;
        return String.valueOf(r);
    }

    /**
     * 针对MOpenAPI生成签名。
     */
    public static String signGenForMOpenApi(String security_key, String sign_type, Map<String, String> params_map) throws NoSuchAlgorithmException {
        //第一步，需要剔除sign本身，剔除参数值为空字符串的键值对。
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params_map.entrySet()) {
            // A null value makes contentEquals throw NullPointerException. The key check is exact
            // and case-sensitive, so a key "Sign" is kept and signed.
            if ("sign".contentEquals(entry.getKey()) || "".contentEquals(entry.getValue()))
                continue;
            list.add(entry.getKey()+"="+entry.getValue());
        }
        //第二步，对参数进行ascii排序，从小到大。
        String[] keys = new String[list.size()];
        keys = list.toArray(keys);
        // Sorting whole key=value strings matters when one key prefixes another: "a=1" sorts
        // before "ab=2" because '=' (61) is below 'b' (98).
        Arrays.sort(keys);
        //第三步，还要按照key1=value1&key2=value2&key3=value3 的格式拼接。
        String keyStr = String.join("&", keys);
        //第四步，拼接好的字符串，必须要加上SecureKey才能得到 需要加密的 字符串。
        keyStr = keyStr+security_key;
        //第五步，对拼接好的字符串进行加密。
        MessageDigest messageDigest = null;
        //创建我们想使用的加密方式的类型，用这个类型来加密。
        if ("SHA".contentEquals(sign_type)) {
            // Matching is exact and case-sensitive, so "md5" or "SHA1" leaves messageDigest null
            // and leads to the empty-string return.
            messageDigest = MessageDigest.getInstance("SHA");
        } else if ("MD5".contentEquals(sign_type)) {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        //不支持的加密类型时messageDigest为null，返回空字符串。
        if (null!=messageDigest ) {
            //接受拼接好的字符串。
            byte[] cipherBytes = messageDigest.digest(keyStr.getBytes(StandardCharsets.UTF_8));
            //将摘要编码成十六进制字符串。
            String signature = Hex.encodeHexString(cipherBytes);
            //输出我们已经签名好的字符串。
            LOGGER.info("signature = {}", signature);
            return signature;
        } else {
            LOGGER.error("通过{}创建MessageDigest类型对象messageDigest失败。", sign_type);
            return "";
        }
    }

    /**
     * 生成签名的函数，针对MOpenAPI。
     */
    public static String signGenForMOpenApi(String security_key, Map<String, Object> params_map) throws NoSuchAlgorithmException {
        //第一步，需要剔除sign本身，剔除参数值为空字符串的键值对。
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : params_map.entrySet()) {
            // String.valueOf turns a null value into "null", which is kept and signed rather than
            // dropped. The String map overload instead throws on null.
            if ("sign".contentEquals(entry.getKey()) || "".contentEquals(String.valueOf(entry.getValue())))
                continue;
            list.add(entry.getKey()+"="+ String.valueOf(entry.getValue()));
        }
        //第二步，对参数进行ascii排序，从小到大。
        String[] keys = new String[list.size()];
        keys = list.toArray(keys);
        Arrays.sort(keys);
        //第三步，还要按照key1=value1&key2=value2&key3=value3 的格式拼接。
        String keyStr = String.join("&", keys);
        //第四步，拼接好的字符串，必须要加上SecureKey才能得到 需要加密的 字符串。
        keyStr = keyStr+security_key;
        //第五步，对拼接好的字符串进行加密。
        MessageDigest messageDigest = null;
        //创建我们想使用的加密方式的类型，用这个类型来加密。
        if (params_map.containsKey("sign_type")) {
            // sign_type is not filtered out, so it is signed too. For sign_type=MD5 and
            // user_id=459, the text is "sign_type=MD5&user_id=459" followed by the key.
            String sign_type = String.valueOf(params_map.get("sign_type"));
            if ("SHA".contentEquals(sign_type)) {
                messageDigest = MessageDigest.getInstance("SHA");
            } else if ("MD5".contentEquals(sign_type)) {
                messageDigest = MessageDigest.getInstance("MD5");
            } else {
                LOGGER.error("[Error]: 传入的Map对象中的sign_type的值既不是SHA也不是MD5。");
            }
            //不支持的加密类型时messageDigest为null，返回空字符串。
            if (null!=messageDigest ) {
                //接受拼接好的字符串。
                byte[] cipherBytes = messageDigest.digest(keyStr.getBytes(StandardCharsets.UTF_8));
                //将摘要编码成十六进制字符串。
                String signature = Hex.encodeHexString(cipherBytes);
                //输出我们已经签名好的字符串。
                LOGGER.info("signature = {}", signature);
                return signature;
            } else {
                LOGGER.error("通过{}创建MessageDigest类型对象messageDigest失败。", sign_type);
            }
        } else {
            LOGGER.error("[Error]: 传入的Map对象中缺少必要的sign_type键。");
        }
        // A real signature is never empty, since the digests here are 16 or 20 bytes. So "" marks
        // a missing or unsupported sign_type.
        return "";
    }

    public static String signGenForMOpenApiNew(String security_key, JSONObject reqJSONObject) throws NoSuchAlgorithmException {
        //第一步，需要剔除sign本身，剔除参数值为空字符串的键值对。
        List<String> list = new ArrayList<String>();
        // Filtering works as in the Object map overload but over the JSONObject's top-level
        // entries, and a nested object is signed as its string form.
        for (Map.Entry<String, Object> entry : reqJSONObject.entrySet()) {
            if ("sign".contentEquals(entry.getKey()) || "".contentEquals(String.valueOf(entry.getValue())))
                continue;
            list.add(entry.getKey()+"="+ String.valueOf(entry.getValue()));
        }
        //第二步，对参数进行ascii排序，从小到大。
        String[] keys = new String[list.size()];
        keys = list.toArray(keys);
        Arrays.sort(keys);
        //第三步，还要按照key1=value1&key2=value2&key3=value3 的格式拼接。
        String keyStr = String.join("&", keys);
        //第四步，拼接好的字符串，必须要加上SecureKey才能得到 需要加密的 字符串。
        keyStr = keyStr+security_key;
        //第五步，对拼接好的字符串进行加密。
        MessageDigest messageDigest = null;
        //创建我们想使用的加密方式的类型，用这个类型来加密。
        if (reqJSONObject.containsKey("sign_type")) {
            String sign_type = String.valueOf(reqJSONObject.get("sign_type"));
            if ("SHA".contentEquals(sign_type)) {
                messageDigest = MessageDigest.getInstance("SHA");
            } else if ("MD5".contentEquals(sign_type)) {
                messageDigest = MessageDigest.getInstance("MD5");
            } else {
                LOGGER.error("[Error]: 传入的Map对象中的sign_type的值既不是SHA也不是MD5。");
            }
            //不支持的加密类型时messageDigest为null，返回空字符串。
            if (null!=messageDigest ) {
                //接受拼接好的字符串。
                byte[] cipherBytes = messageDigest.digest(keyStr.getBytes(StandardCharsets.UTF_8));
                //将摘要编码成十六进制字符串。
                StringBuilder sb = new StringBuilder();
                // Formats each byte with %02x, giving the same lowercase hex as
                // Hex.encodeHexString in the other methods.
                for (byte b : cipherBytes) {
                    sb.append(String.format("%02x", b));
                }
                String signature = sb.toString();

                //输出我们已经签名好的字符串。
                LOGGER.info("signature = {}", signature);
                return signature;
            } else {
                LOGGER.error("通过{}创建MessageDigest类型对象messageDigest失败。", sign_type);
            }
        } else {
            LOGGER.error("[Error]: 传入的Map对象中缺少必要的sign_type键。");
        }
        return "";
    }

    public static void main(String[] args) {
        LOGGER.info(SignUtil.getNonce());//随机数
        // Expected SHA signature for the signGen call below. The logs report whether the computed
        // value equals it.
        String py_sign = "69b8d77d15cb0d5b0019a2092fc76db1a980f938";

        try {
            String sign = SignUtil.signGen("YOUR_SECURE_KEY", "1611030012", "1");
            if (py_sign.contentEquals(sign)) {
                LOGGER.info("[正确]Java 与 Python generate sign，结果一致。");
            } else {
                LOGGER.info("[错误]Java 与 Python generate sign，结果不一致。");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        LOGGER.info("***********************");
        Map<String, String> params_map;
        params_map = new HashMap<String, String>();
        params_map.put("user_id", "1234");
        try {
            // The returned signature is discarded, so the result shows only through the info log
            // inside the method.
            SignUtil.signGenForMOpenApi("YOUR_SECURE_KEY", "MD5", params_map);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        LOGGER.info("***********************");

        Map<String, Object> params_map1;
        params_map1 = new HashMap<String, Object>();
        params_map1.put("currency","usd");
        params_map1.put("time_zone","0");
        params_map1.put("date","2020-12-18");
        params_map1.put("region","jp");
        params_map1.put("timestamp","1615712181481");
        params_map1.put("user_id","459");
        params_map1.put("role_id","459");
        params_map1.put("version","2.0");
        params_map1.put("sign_type","MD5");
        System.out.println(params_map1);

        try {
            // sign_type is MD5 here and no value is empty, so all nine entries are signed,
            // sign_type included.
            SignUtil.signGenForMOpenApi("xxxxsecure_key", params_map1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
