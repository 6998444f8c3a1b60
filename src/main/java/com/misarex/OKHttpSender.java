/*
 * Sends HTTP GET, POST and DELETE requests through one shared OkHttp client and returns each
 * response body as a string. An initHost overload must run first. It stores the base address that
 * every send method puts in front of its sub-URI. It also builds the client, either with timeouts
 * (plus the SSLSocketClient settings when the address starts with "https") or with a basic-auth
 * authenticator and a cookie jar fed from a raw cookie string. setHeaders optionally fixes the
 * request headers reused by later calls, and each send method records the latest response headers,
 * which getResponseHeaders turns into a map.
 */
package com.misarex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.config.SystemConfig;

/**
 * OKHttp3客户端
 */
public class OKHttpSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(OKHttpSender.class);
    /**
     * Replaced on each initHost call; every send method calls newCall on it, so sending before any
     * initHost throws a NullPointerException.
     */
    private static OkHttpClient okHttpClient = null;
    /**
     * Base address; each URL is host + subUri joined with no separator, so one of them must carry
     * the slash. Its "https" prefix also picks the client kind in httpOrHttps.
     */
    private static String host = "";
    /**
     * headers is set by setHeaders and reused by later requests; respHeaders holds the headers of
     * the most recent response from any send method and is overwritten each time.
     */
    private static Headers headers, respHeaders;
    /**
     * Content type of each JSON body sent by the POST and DELETE methods; the form methods use
     * FormBody instead.
     */
    public static final MediaType JSON_2 = MediaType.parse("application/json; charset=utf-8");
    private static final String REQUEST_URL_LOG_STYLE = "请求URL：{}";
    private static final String RESPONSE_LOG_STYLE = "******** {} ********";
    private static final String RESPONSE_LOG_TITLE = "HTTP Response";

    /**
     * Only static members are used, so no instance is ever needed.
     */
    private OKHttpSender() {
    }

    /**
     * 设置Https or Http的超时时长
     *
     * @param timeParams (可选参数，依次为)
     *                   connectTimeoutInSecond，
     *                   readTimeoutInSecond，
     *                   writeTimeoutInSecond
     */
    private static void httpOrHttps(long... timeParams) {
        long connectTimeoutInSecond, readTimeoutInSecond, writeTimeoutInSecond;
        // Each timeout defaults to 10 seconds and the arguments override them in order, so
        // initHost(url, 5, 30) gives connect 5, read 30 and write 10 seconds.
        connectTimeoutInSecond = readTimeoutInSecond = writeTimeoutInSecond = 10L;
        // Called with no arguments, the varargs array is empty rather than null, so it reaches the
        // default branch; four or more values also keep all three defaults.
        if (timeParams != null && timeParams.length == 1) {
            connectTimeoutInSecond = timeParams[0];
        } else if (timeParams != null && timeParams.length == 2) {
            connectTimeoutInSecond = timeParams[0];
            readTimeoutInSecond = timeParams[1];
        } else if (timeParams != null && timeParams.length == 3) {
            connectTimeoutInSecond = timeParams[0];
            readTimeoutInSecond = timeParams[1];
            writeTimeoutInSecond = timeParams[2];
        } else {
            LOGGER.info("其他情况采用默认设置。");
        }
        if (host.startsWith("https")) {
            LOGGER.info("是Https请求");
            okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(connectTimeoutInSecond, TimeUnit.SECONDS)
                    .readTimeout(readTimeoutInSecond, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeoutInSecond, TimeUnit.SECONDS)
                    .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getX509TrustManager())
                    .hostnameVerifier(SSLSocketClient.getHostnameVerifier()).build();
        } else {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutInSecond, TimeUnit.SECONDS)
                    .readTimeout(readTimeoutInSecond, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeoutInSecond, TimeUnit.SECONDS).build();
        }
    }

    /**
     * All three timeouts stay at 10 seconds.
     */
    public static void initHost(String requestHost) {
        host = requestHost;
        httpOrHttps();
    }

    /**
     * The write timeout stays at 10 seconds.
     */
    public static void initHost(String requestHost, long connectTimeoutInSecond, long readTimeoutInSecond) {
        host = requestHost;
        httpOrHttps(connectTimeoutInSecond, readTimeoutInSecond);
    }

    /**
     * Builds a client without the timeout or SSL settings of httpOrHttps; instead it adds basic
     * authentication and cookies taken from originCookies, a string such as "a=1; b=2".
     */
    public static void initHost(String requestHost, String originCookies) {
        host = requestHost;
        okHttpClient = new OkHttpClient.Builder().authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        // The account comes from config.properties (BASIC_AUTH_USER, BASIC_AUTH_PASSWORD).
                        String credential = Credentials.basic(SystemConfig.getConfigInfomation("BASIC_AUTH_USER"),
                                SystemConfig.getConfigInfomation("BASIC_AUTH_PASSWORD"));
                        // OkHttp calls this after a 401 response; the same request is retried with
                        // the Authorization header set, replacing any earlier value of it.
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                }
        ).cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Cookies sent by the server are only logged, not stored, so later requests never
                // carry them.
                LOGGER.info("cookies url: " + url.toString());
                for (Cookie cookie : cookies) {
                    LOGGER.info("cookies: " + cookie.name());
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                LOGGER.info("url.host={}", url.host());
                LOGGER.info("url={}", url.url().toString());
                Cookie cookie;
                List<Cookie> cookies = new ArrayList<>();
                // originCookies is parsed anew for every request, and each pair becomes a
                // host-only cookie for that request's host, so the same cookies go to any host
                // this client calls.
                Map<String, String> cookieMap = getCookieMap(originCookies);
                for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
                    LOGGER.info("从cookieMap获取当前Cookie：{}", entry.getKey());
                    cookie = new Cookie.Builder()
                            .hostOnlyDomain(url.host())
                            .name(entry.getKey())
                            .value(entry.getValue())
                            .build();
                    cookies.add(cookie);
                }
                return cookies;
            }
        }).build();
    }

    /**
     * @param originCookie 原始的获取到的Cookie值
     * @return cookie的Map
     */
    private static Map<String, String> getCookieMap(String originCookie) {
        // Example: "a=1; b=x=y; " splits into "a=1", " b=x=y" and " ", which yields a map of a to
        // 1 and b to x=y. A repeated name keeps its last value, and a null string throws a
        // NullPointerException here.
        String[] pairGroup = originCookie.split(";");
        Map<String, String> cookieMap = new HashMap<>();
        String[] currPair;
        for (String pair : pairGroup) {
            // Only the first '=' separates name and value, so a value may hold '=' itself.
            currPair = pair.split("=", 2);
            // A piece without '=', such as the blank one after a trailing "; ", names no cookie.
            if (currPair.length < 2) {
                continue;
            }
            cookieMap.put(currPair[0].trim(), currPair[1].trim());
        }
        LOGGER.info("解析Cookies并存入cookieMap");
        return cookieMap;
    }

    public static void setHeaders(Map<String, String> headersMap) {
        // Replaces any earlier headers as a whole; the map's entries become the headers of later
        // requests.
        headers = Headers.of(headersMap);
        LOGGER.info("headers={}", headers.toString());
    }

    // Get请求
    public static String sendGetRequest(String subUri, JSONObject reqParamJSONObject) {
        // The query comes from every key of reqParamJSONObject, which must not be null. For
        // example, {"id":3,"q":"x"} with subUri "/list" gives host + "/list?id=3&q=x", in the
        // object's own iteration order. Values are appended by their string form, and an empty
        // object leaves a bare "?" at the end.
        StringBuilder urlBuilder = new StringBuilder(host), paramBuilder = new StringBuilder("?"),
                responseBuilder = new StringBuilder();
        String currKey;
        Iterator<String> iterator;
        Set<String> keySet = reqParamJSONObject.keySet();
        iterator = keySet.iterator();
        int size = reqParamJSONObject.size();
        for (int i = 0; i < size; ++i) {
            currKey = iterator.next();
            paramBuilder.append(currKey).append('=').append(reqParamJSONObject.get(currKey));
            // Only the last pair gets no '&' after it.
            if (i != size - 1) {
                paramBuilder.append("&");
            }
        }
        String url = urlBuilder.append(subUri).append(paramBuilder).toString();
        LOGGER.info(REQUEST_URL_LOG_STYLE, url);
        Request.Builder requestBuilder = new Request.Builder();
        Request okHttp3Request = null;
        requestBuilder = requestBuilder.url(url);
        // Unlike the POST and DELETE methods, this skips an empty header set as well as a null
        // one.
        if (headers != null && headers.size() > 0) {
            requestBuilder = requestBuilder.headers(headers);
            LOGGER.info("设置Headers完成。");
        }
        okHttp3Request = requestBuilder.build();
        LOGGER.info("Headers={}", headers);
        try {
            // This is a synchronous call on the caller's thread. The body is returned whatever the
            // status code; after an IOException only the log records it and the result is an empty
            // string.
            Response okHttpResponse = okHttpClient.newCall(okHttp3Request).execute();
            LOGGER.info(RESPONSE_LOG_STYLE, RESPONSE_LOG_TITLE);
            // Stored before the body is read, so a failure while reading still leaves these as the
            // latest response headers.
            respHeaders = okHttpResponse.headers();
            String responseInfo = okHttpResponse.toString();
            LOGGER.info(responseInfo);
            responseBuilder.append(okHttpResponse.body().string());
        } catch (IOException e) {
            LOGGER.error("Exception happened during sending GetRequest.", e);
        }
        LOGGER.info(responseBuilder.toString());
        return responseBuilder.toString();
    }

    // POST 请求，其中的content是JSON格式的
    public static String sendPostRequestWithJSONBody(String subUri, JSONObject reqBodyJSONObject) {
        StringBuilder urlBuilder = new StringBuilder(host), responseBuilder = new StringBuilder();
        // A null body object is sent as an empty JSON-typed body rather than as no body.
        String jsonString = (reqBodyJSONObject == null) ? "" : reqBodyJSONObject.toJSONString();
        RequestBody jsonBody = RequestBody.create(JSON_2, jsonString);
        String url = urlBuilder.append(subUri).toString();
        LOGGER.info(REQUEST_URL_LOG_STYLE, url);
        Request.Builder requestBuilder = new Request.Builder();
        // A null header set leaves the builder's defaults; a set from setHeaders is applied as is.
        if (OKHttpSender.headers != null) {
            requestBuilder.headers(headers);
        }
        Request okHttp3Request = requestBuilder.url(url).post(jsonBody).build();
        try {
            Response okHttpResponse = okHttpClient.newCall(okHttp3Request).execute();
            LOGGER.info(RESPONSE_LOG_STYLE, RESPONSE_LOG_TITLE);
            respHeaders = okHttpResponse.headers();
            String responseInfo = okHttpResponse.toString();
            LOGGER.info(responseInfo);
            responseBuilder.append(okHttpResponse.body().string());
        } catch (IOException e) {
            LOGGER.error("Exception happened during sending PostRequestWithJSONBody.", e);
        }
        return responseBuilder.toString();
    }

    // Delete 请求，其中的content是JSON格式的
    public static String sendDeleteRequestWithJSONBody(String subUri, JSONObject reqBodyJSONObject) {
        StringBuilder urlBuilder = new StringBuilder(host), responseBuilder = new StringBuilder();
        // As in the POST method, a null object gives an empty body, which here is carried on the
        // DELETE request.
        String jsonString = (reqBodyJSONObject == null) ? "" : reqBodyJSONObject.toJSONString();
        RequestBody jsonBody = RequestBody.create(JSON_2, jsonString);
        String url = urlBuilder.append(subUri).toString();
        LOGGER.info(REQUEST_URL_LOG_STYLE, url);
        Request.Builder requestBuilder = new Request.Builder();
        if (OKHttpSender.headers != null) {
            requestBuilder.headers(headers);
        }
        Request okHttp3Request = requestBuilder.url(url).delete(jsonBody).build();
        try {
            Response okHttpResponse = okHttpClient.newCall(okHttp3Request).execute();
            LOGGER.info(RESPONSE_LOG_STYLE, RESPONSE_LOG_TITLE);
            respHeaders = okHttpResponse.headers();
            String responseInfo = okHttpResponse.toString();
            LOGGER.info(responseInfo);
            responseBuilder.append(okHttpResponse.body().string());
        } catch (IOException e) {
            LOGGER.error("Exception happened during sending PostRequestWithJSONBody.", e);
        }
        return responseBuilder.toString();
    }

    // POST 异步请求
    public static String sendAsyncPostRequestWithFormBody(String subUri, JSONObject reqFormJSONObject) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // Every entry becomes a form field from its value's toString(), so a null value throws a
        // NullPointerException before any request is sent.
        Set<Map.Entry<String, Object>> entrySet = reqFormJSONObject.entrySet();
        for (Iterator<Map.Entry<String, Object>> entryIterator = entrySet.iterator();
             entryIterator.hasNext(); ) {
            Map.Entry<String, Object> entry = entryIterator.next();
            formBodyBuilder.add(entry.getKey(), entry.getValue().toString());
        }
        FormBody body = formBodyBuilder.build();
        StringBuilder urlBuilder = new StringBuilder(host);
        String url = urlBuilder.append(subUri).toString();
        LOGGER.info(REQUEST_URL_LOG_STYLE, url);
        Request.Builder requestBuilder = new Request.Builder();
        if (OKHttpSender.headers != null) {
            requestBuilder.headers(headers);
        }
        Request okHttp3Request = requestBuilder.url(url).post(body).build();
        Call call = okHttpClient.newCall(okHttp3Request);
        StringBuilder responseBuilder = new StringBuilder();
        // The call runs on OkHttp's dispatcher thread; the answer is returned once a callback has run.
        CountDownLatch done = new CountDownLatch(1);
        // Both callbacks count the latch down, so await below returns once the call ends;
        // onFailure appends nothing, which yields an empty string.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGGER.error(call.toString(), e);
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response okHttpResponse) throws IOException {
                try {
                    LOGGER.info(RESPONSE_LOG_STYLE, RESPONSE_LOG_TITLE);
                    // Written on the dispatcher thread; the latch's countDown and await make this
                    // and the appended body visible to the waiting caller.
                    respHeaders = okHttpResponse.headers();
                    responseBuilder.append(okHttpResponse.body().string());
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // Waits with no time limit of its own; only the client's timeouts bound it.
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever was collected so far, which may be
            // empty.
            Thread.currentThread().interrupt();
            LOGGER.error("Interrupted while waiting for AsyncPostRequestWithFormBody.", e);
        }
        return responseBuilder.toString();
    }

    // POST 同步请求
    public static String sendPostRequestWithJSONBody(String subUri, Object reqBodyObject) {
        // An argument typed as JSONObject binds to the overload above. Here a JSONObject or
        // JSONArray is serialised by fastjson, and any other object is sent as its toString(),
        // such as a prebuilt JSON string.
        StringBuilder urlBuilder = new StringBuilder(host), responseBuilder = new StringBuilder();
        String jsonString = "";
        if (reqBodyObject != null) {
            if (reqBodyObject instanceof JSONObject || reqBodyObject instanceof JSONArray) {
                jsonString = JSON.toJSONString(reqBodyObject);
            } else {
                jsonString = reqBodyObject.toString();
            }
        }
        RequestBody jsonBody = RequestBody.create(JSON_2, jsonString);
        String url = urlBuilder.append(subUri).toString();
        LOGGER.info(REQUEST_URL_LOG_STYLE, url);
        Request.Builder requestBuilder = new Request.Builder();
        if (OKHttpSender.headers != null) {
            requestBuilder.headers(headers);
        }
        Request okHttp3Request = requestBuilder.url(url).post(jsonBody).build();
        try {
            Response okHttpResponse = okHttpClient.newCall(okHttp3Request).execute();
            LOGGER.info(RESPONSE_LOG_STYLE, RESPONSE_LOG_TITLE);
            respHeaders = okHttpResponse.headers();
            String responseInfo = okHttpResponse.toString();
            LOGGER.info(responseInfo);
            responseBuilder.append(okHttpResponse.body().string());
        } catch (IOException e) {
            LOGGER.error("Exception happened during sending PostRequestWithJSONBody.", e);
        }
        return responseBuilder.toString();
    }

    // POST 同步请求
    public static String sendSyncPostRequestWithFormBody(String subUri, JSONObject reqFormJSONObject) {
        // Builds the form the same way as the asynchronous variant, but runs the call on the
        // caller's thread.
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        Set<Map.Entry<String, Object>> entrySet = reqFormJSONObject.entrySet();
        for (Iterator<Map.Entry<String, Object>> entryIterator = entrySet.iterator();
             entryIterator.hasNext(); ) {
            Map.Entry<String, Object> entry = entryIterator.next();
            formBodyBuilder.add(entry.getKey(), entry.getValue().toString());
        }
        FormBody body = formBodyBuilder.build();
        StringBuilder urlBuilder = new StringBuilder(host);
        String url = urlBuilder.append(subUri).toString();
        LOGGER.info(REQUEST_URL_LOG_STYLE, url);
        Request.Builder requestBuilder = new Request.Builder();
        if (OKHttpSender.headers != null) {
            requestBuilder.headers(headers);
        }
        Request okHttp3Request = requestBuilder.url(url).post(body).build();
        StringBuilder responseBuilder = new StringBuilder();
        try {
            Response okHttpResponse = okHttpClient.newCall(okHttp3Request).execute();
            LOGGER.info(RESPONSE_LOG_STYLE, RESPONSE_LOG_TITLE);
            respHeaders = okHttpResponse.headers();
            String responseInfo = okHttpResponse.toString();
            LOGGER.info(responseInfo);
            responseBuilder.append(okHttpResponse.body().string());
        } catch (IOException e) {
            LOGGER.error("Exception happened during sending PostRequestWithJSONBody.", e);
        }
        return responseBuilder.toString();
    }

    // 获取响应Response的Headers
    public static Map<String, String> getResponseHeaders() {
        // Returns null, not an empty map, while no response has been received.
        Map<String, String> respHeadersMap;
        if (respHeaders != null) {
            respHeadersMap = new HashMap<>();
            // Each name maps to Headers.get, which gives the last value of a repeated header, so
            // its earlier values are dropped.
            for (String key : respHeaders.names()) {
                respHeadersMap.put(key, respHeaders.get(key));
            }
            LOGGER.info("Response Headers 共有{}个。", respHeadersMap.size());
            LOGGER.info("Response Headers:{}", respHeaders.toString());
        } else {
            LOGGER.warn("respHeaders is null.");
            return null;
        }
        return respHeadersMap;
    }

}
