/*
 * Checks GenerateSign and SignUtil against digests computed here with MessageDigest, so each
 * expected signature is built separately from the code under test. The expected strings show the
 * scheme: keys sorted, pairs joined as key=value with &, the secret appended, and the result
 * hashed to lower-case hex. It also covers unsupported algorithms returning an empty string, and
 * the ranges of timestamps and nonces.
 */
package tools.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.testng.annotations.Test;

public class SignTest {

    /**
     * Hex-encodes the digest of the UTF-8 text at two lower-case digits per byte, keeping leading
     * zeros, so byte 0x0a gives 0a.
     */
    private static String digest(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void generateSignHashesSortedParametersWithTheKey() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a_b", "3");
        params.put("a", "1");
        // Keys sort as plain strings, so a comes before a_b and both come before b, whatever order
        // the HashMap holds.
        assertEquals(GenerateSign.getSignStr(params), "a=1&a_b=3&b=2");
        assertEquals(GenerateSign.generateSign("a=1&b=2", "MD5"), digest("MD5", "a=1&b=2YOUR_SECURITY_KEY"));
        assertEquals(GenerateSign.generateSign("a=1", "SHA-256"), digest("SHA-256", "a=1YOUR_SECURITY_KEY"));

        JSONObject nested = JSONObject.parseObject("{\"z\":1,\"conf\":{\"app_id\":9},\"list\":[{\"k\":\"v\"}]}");
        // Nested objects and objects inside arrays are flattened into one sorted list, and the
        // container keys conf and list do not appear.
        assertEquals(GenerateSign.getSignStr(nested), "app_id=9&k=v&z=1");
        GenerateSign.main(new String[0]);
    }

    @Test
    public void signUtilSignsWithShaOrMd5() throws Exception {
        // The three arguments are joined in reverse order, third then second then first, giving
        // 12key before SHA-1.
        assertEquals(SignUtil.signGen("key", "2", "1"), digest("SHA-1", "12key"));

        Map<String, String> params = new TreeMap<>();
        params.put("user_id", "1234");
        params.put("sign", "old");
        params.put("empty", "");
        params.put("app", "x");
        // The sign entry and empty values are left out of the signed string. MD5 and SHA (hashed
        // as SHA-1) are accepted, while SHA256 yields an empty string.
        assertEquals(SignUtil.signGenForMOpenApi("secret", "MD5", params), digest("MD5", "app=x&user_id=1234secret"));
        assertEquals(SignUtil.signGenForMOpenApi("secret", "SHA", params), digest("SHA-1", "app=x&user_id=1234secret"));
        assertEquals(SignUtil.signGenForMOpenApi("secret", "SHA256", params), "");

        Map<String, Object> objectParams = new LinkedHashMap<>();
        objectParams.put("time_zone", 0);
        objectParams.put("sign_type", "MD5");
        String expected = digest("MD5", "sign_type=MD5&time_zone=0secret");
        // The Object-map form takes the algorithm from sign_type, which is itself signed, and
        // time_zone 0 is rendered as 0.
        assertEquals(SignUtil.signGenForMOpenApi("secret", objectParams), expected);
        assertEquals(SignUtil.signGenForMOpenApiNew("secret", new JSONObject(objectParams)), expected);
        objectParams.put("sign_type", "SHA512");
        assertEquals(SignUtil.signGenForMOpenApi("secret", objectParams), "");
        objectParams.remove("sign_type");
        // Without sign_type, the JSON form returns an empty string.
        assertEquals(SignUtil.signGenForMOpenApiNew("secret", new JSONObject(objectParams)), "");
        SignUtil.main(new String[0]);
    }

    @Test
    public void timestampsAndNonces() {
        long before = System.currentTimeMillis();
        long millis = SignUtil.getTimestampAsMilliSecond();
        long seconds = Long.parseLong(SignUtil.getTimestampAsSecond());
        assertTrue(millis >= before && seconds >= before / 1000 && seconds <= System.currentTimeMillis() / 1000);
        // Two hundred draws check that each nonce stays within six digits.
        for (int i = 0; i < 200; i++) {
            int nonce = Integer.parseInt(SignUtil.getNonce());
            assertTrue(nonce >= 100000 && nonce <= 999999, "nonce " + nonce);
        }
    }
}
