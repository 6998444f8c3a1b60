/*
 * Exercises the static OKHttpSender against a local MockWebServer that is started before each test
 * method and shut down after it. Each test queues canned responses, points the sender at the
 * server with initHost, makes calls, and then takes the recorded requests in arrival order to
 * check path, method, headers and body. Sender state is static: the X-Token header is set again
 * before every test, and the host and timeouts last until the next initHost, so every test calls
 * initHost itself.
 */
package com.misarex;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class OKHttpSenderTest {
    private MockWebServer server;

    @BeforeMethod
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
        OKHttpSender.setHeaders(Collections.singletonMap("X-Token", "t1"));
    }

    @AfterMethod
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private String host() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    @Test
    public void getSendsParametersAndHeadersAndKeepsResponseHeaders() throws InterruptedException {
        server.enqueue(new MockResponse().setBody("pong").addHeader("X-Reply", "r1"));
        OKHttpSender.initHost(host());
        // The true flag makes this fastjson object keep insertion order, so the expected query
        // string a=1&b=two is deterministic.
        JSONObject params = new JSONObject(true);
        params.put("a", 1);
        params.put("b", "two");
        assertEquals(OKHttpSender.sendGetRequest("/ping", params), "pong");
        RecordedRequest request = server.takeRequest();
        assertEquals(request.getPath(), "/ping?a=1&b=two");
        assertEquals(request.getHeader("X-Token"), "t1");
        // The sender keeps the response headers of the last call, readable after the call has
        // returned.
        assertEquals(OKHttpSender.getResponseHeaders().get("X-Reply"), "r1");
    }

    @Test
    public void postAndDeleteSendJsonBodies() throws InterruptedException {
        OKHttpSender.initHost(host());
        JSONObject body = new JSONObject();
        body.put("id", 7);
        // All four responses are queued up front. MockWebServer serves them in order, so the calls
        // get ok0 to ok3 and takeRequest returns the requests in the same order.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("ok" + i));
        }
        assertEquals(OKHttpSender.sendPostRequestWithJSONBody("/items", body), "ok0");
        // The Object casts select the overload that takes any value. The array is sent as [1,2]
        // and the string as its raw text, not as a quoted JSON string.
        assertEquals(OKHttpSender.sendPostRequestWithJSONBody("/items", (Object) JSONArray.parseArray("[1,2]")), "ok1");
        assertEquals(OKHttpSender.sendPostRequestWithJSONBody("/items", (Object) "plain"), "ok2");
        assertEquals(OKHttpSender.sendDeleteRequestWithJSONBody("/items/7", body), "ok3");

        RecordedRequest post = server.takeRequest();
        assertEquals(post.getMethod(), "POST");
        assertEquals(post.getBody().readUtf8(), "{\"id\":7}");
        assertEquals(post.getHeader("Content-Type"), "application/json; charset=utf-8");
        assertEquals(server.takeRequest().getBody().readUtf8(), "[1,2]");
        assertEquals(server.takeRequest().getBody().readUtf8(), "plain");
        RecordedRequest delete = server.takeRequest();
        assertEquals(delete.getMethod(), "DELETE");
        assertEquals(delete.getBody().readUtf8(), "{\"id\":7}");
    }

    @Test
    public void formPostsSyncAndAsync() throws InterruptedException {
        OKHttpSender.initHost(host());
        JSONObject form = new JSONObject(true);
        form.put("user", "ann");
        form.put("age", 30);
        server.enqueue(new MockResponse().setBody("sync"));
        server.enqueue(new MockResponse().setBody("async").addHeader("X-Reply", "a1"));
        assertEquals(OKHttpSender.sendSyncPostRequestWithFormBody("/form", form), "sync");
        assertEquals(server.takeRequest().getBody().readUtf8(), "user=ann&age=30");
        // The async form post still returns the response body, and its response header can be read
        // afterwards just like for the sync call.
        assertEquals(OKHttpSender.sendAsyncPostRequestWithFormBody("/form", form), "async");
        assertEquals(OKHttpSender.getResponseHeaders().get("X-Reply"), "a1");
        // The timed take waits at most five seconds instead of blocking forever if no request
        // arrived.
        RecordedRequest async = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(async.getBody().readUtf8(), "user=ann&age=30");
        assertEquals(async.getHeader("Content-Type"), "application/x-www-form-urlencoded");
    }

    @Test
    public void httpsHostWithSelfSignedCertificate() throws Exception {
        // A freshly generated certificate for localhost that no default trust store knows. The
        // request succeeds only because the sender accepts it.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));
        OKHttpSender.initHost(host());
        assertTrue(host().startsWith("https://"));
        assertEquals(OKHttpSender.sendGetRequest("/s", new JSONObject()), "secure");
    }

    @Test
    public void readTimeoutEndsASlowCall() {
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(3, TimeUnit.SECONDS));
        // Both timeout arguments are 1 and the body is delayed 3 seconds. The call ends early, and
        // sendGetRequest returns an empty string instead of throwing.
        OKHttpSender.initHost(host(), 1, 1);
        assertEquals(OKHttpSender.sendGetRequest("/slow", new JSONObject()), "");
    }

    @Test
    public void cookieStringIsSentAndBasicAuthAnswersA401() throws InterruptedException {
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("welcome"));
        // The cookie string mixes spaces around =, a value that itself contains =, a bare name and
        // a trailing separator. The checks below expect trimmed names and values, with each pair
        // split only at its first =.
        OKHttpSender.initHost(host(), "sid=abc; lang = zh; token=a=b==; flag; ");
        assertEquals(OKHttpSender.sendGetRequest("/me", new JSONObject()), "welcome");
        RecordedRequest first = server.takeRequest();
        assertTrue(first.getHeader("Cookie").contains("sid=abc"));
        assertTrue(first.getHeader("Cookie").contains("lang=zh"));
        assertTrue(first.getHeader("Cookie").contains("token=a=b=="));
        // The first attempt carries no credentials. The 401 makes the client retry with a Basic
        // Authorization header, which is why two responses are queued and the second body is
        // returned.
        assertNull(first.getHeader("Authorization"));
        assertTrue(server.takeRequest().getHeader("Authorization").startsWith("Basic "));
    }
}
