/*
 * Computes a request signature. Parameters become key=value strings, which are sorted, joined with
 * &, suffixed with the securityKey constant and hashed into lowercase hex. getSignStr builds the
 * text from a flat string map or a JSONObject, and generateSign then hashes it, which is the order
 * main uses.
 */
package tools.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.json.AutoComparation;

/**
 * 生成签名
 **/
public class GenerateSign {
    private static final Charset UTF_8 = StandardCharsets.UTF_8;
    private static final String securityKey = "YOUR_SECURITY_KEY";

    /**
     * Whole entries are sorted, not keys: "a=1" comes before "a_b=2" because '=' (61) is below '_'
     * (95). The result is "a=1&a_b=2", and an empty map yields "".
     */
    public static String getSignStr(Map<String, String> params) {
        List<String> param_str = new ArrayList<>(params.size());
        for (String key : params.keySet()) {
            param_str.add(key + "=" + params.get(key));
        }
        Collections.sort(param_str);
        return String.join("&", param_str);
    }

    /**
     * The list is filled by AutoComparation.setKeyValueToList, then sorted and joined like the map
     * overload. The prints show the input and the list before and after sorting.
     */
    public static String getSignStr(JSONObject jsonObject) {
        List<String> paramStrList = new ArrayList<>();
        System.out.println(JSON.toJSONString(jsonObject, true));
        AutoComparation.setKeyValueToList(jsonObject, paramStrList);
        System.out.println(paramStrList);
        Collections.sort(paramStrList);
        System.out.println(paramStrList);
        return String.join("&", paramStrList);
    }

    public static String generateSign(String content, String algorithm) {
        content = content + securityKey;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Wrapping the checked exception means callers need no throws clause, so an unknown
            // algorithm name fails here at run time.
            throw new IllegalArgumentException(e);
        }
        return bytesToHex(md.digest(content.getBytes(UTF_8)));
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints each byte as two lowercase digits, read as unsigned: 10 gives "0a" and
            // -1 gives "ff". A 16-byte MD5 digest gives 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void main(String[] args) {
        JSONObject requestParamJSONObject = new JSONObject(true);
        requestParamJSONObject.put("user_id", 45507);
        requestParamJSONObject.put("role_id", 45507);
        requestParamJSONObject.put("timestamp", 1615865008940L);
        requestParamJSONObject.put("sign_type", "MD5");
        requestParamJSONObject.put("version", "2.0");
        requestParamJSONObject.put("app_id", 50030393);
        JSONObject network_conf_object = new JSONObject(true);

        network_conf_object.put("network", 1);
        network_conf_object.put("app_id", 50030393);
        network_conf_object.put("app_key", "new app_key");

        requestParamJSONObject.put("network_conf", network_conf_object);

        Map<String, String> map = new HashMap<>();

        // String.valueOf turns the nested network_conf object into its string form and numbers
        // into decimal text before signing.
        for (String key : requestParamJSONObject.keySet()) {
            map.put(key, String.valueOf(requestParamJSONObject.get(key)));
        }
        System.out.println(map);
        System.out.printf("sign: %s\n", generateSign(getSignStr(map), "MD5"));
    }
}
