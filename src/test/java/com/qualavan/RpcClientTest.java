/*
 * Starts the Thrift service from RpcServiceImpl.main on a background thread once per class, then
 * drives it through RpcClient. startService picks a free port and passes it through the rpc.port
 * system property. It then polls that port until a connection succeeds, so no test runs before the
 * server listens. Each test opens its own RpcClient and closes its transport. The one service
 * keeps the apps created by all tests, which is why each test uses its own app ids.
 */
package com.qualavan;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.gen.AddSiteIdAndRealPackageMappingRequest;
import com.gen.AppInfo;
import com.gen.CreateAppRequest;
import com.gen.QueryAppRequest;
import com.gen.QueryAppResponse;
import com.gen.QuerySiteInfoRequest;
import com.gen.QuerySiteInfoResponse;
import com.gen.QueryUserInfoByUserIdRequest;
import com.gen.QueryUserInfoByUserIdResponse;
import com.gen.QueryUserInfoRequest;
import com.gen.QueryUserInfoResponse;
import com.gen.UnionAccountService;
import com.service.RpcServiceImpl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.thrift.transport.TTransportException;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class RpcClientTest {
    private int port;

    @BeforeClass
    public void startService() throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed at once so that the
        // service can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("rpc.port", String.valueOf(port));
        Thread server = new Thread(() -> {
            try {
                RpcServiceImpl.main(new String[0]);
            } catch (TTransportException e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread, so the blocking server loop does not keep the JVM alive after the tests
        // end.
        server.setDaemon(true);
        server.start();
        // Up to 100 probes 100 ms apart, roughly ten seconds in all. The first probe that connects
        // ends setup immediately; if none connects, setup throws.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("service did not start on port " + port);
    }

    /**
     * Derives the names from the id: app(1, 100, 7) gives English name "App 1", site 100 and user
     * 7. The product id is always 1.
     */
    private static AppInfo app(long appId, long siteId, long userId) {
        return new AppInfo().setAppId(appId).setAppCnName("名" + appId).setAppEnName("App " + appId)
                .setProductId(1L).setSiteId(siteId).setUserId(userId);
    }

    @Test
    public void typedClientCallsAndClosesItsSocket() throws Exception {
        RpcClient rpcClient = new RpcClient("127.0.0.1", port);
        UnionAccountService.Client client = rpcClient.initClient(UnionAccountService.Client.class);
        AppInfo created = client.CreateApp(new CreateAppRequest().setAppInfo(app(1L, 100L, 7L))).getAppInfo();
        assertEquals(created.getAppEnName(), "App 1");
        UnionAccountService.Client second = rpcClient.initClient(UnionAccountService.Client.class);
        assertEquals(second.QueryApp(new QueryAppRequest().setAppId(1L)).getAppInfo().getSiteId(), 100L);
        // Closing the RpcClient's transport also breaks the first client, so a typed client works
        // only while its RpcClient is open.
        rpcClient.closeTTransport();
        expectThrows(TTransportException.class, () -> client.QueryApp(new QueryAppRequest().setAppId(1L)));
    }

    @Test
    public void demoMainCreatesTheAppOnTheConfiguredAddress() throws Exception {
        // rpc.host is set so that main reaches this local service on the port already set in
        // startService. The test then queries, by id, the app that main created.
        System.setProperty("rpc.host", "127.0.0.1");
        RpcClient.main(new String[0]);
        RpcClient rpcClient = new RpcClient("127.0.0.1", port);
        try {
            QueryAppResponse resp = rpcClient.initClient(UnionAccountService.Client.class)
                    .QueryApp(new QueryAppRequest().setAppId(10001542L));
            assertEquals(resp.getAppInfo().getAppCnName(), "中文名");
            assertEquals(resp.getAppInfo().getUserId(), 45507L);
        } finally {
            rpcClient.closeTTransport();
        }
    }

    @Test
    public void serviceAnswersEveryCall() throws Exception {
        RpcClient rpcClient = new RpcClient("127.0.0.1", port);
        try {
            UnionAccountService.Client client = rpcClient.initClient(UnionAccountService.Client.class);
            client.CreateApp(new CreateAppRequest().setAppInfo(app(21L, 2100L, 9L)));
            client.CreateApp(new CreateAppRequest().setAppInfo(app(22L, 2200L, 9L)));

            assertEquals(client.QueryApp(new QueryAppRequest().setAppId(22L)).getAppInfo().getSiteId(), 2200L);
            // An unknown id returns a response with AppInfo unset rather than failing.
            assertFalse(client.QueryApp(new QueryAppRequest().setAppId(404L)).isSetAppInfo());

            QueryUserInfoByUserIdResponse byUser = client.QueryUserInfoByUserId(new QueryUserInfoByUserIdRequest().setUserId(9L));
            assertEquals(byUser.getUserId(), 9L);
            // User 9 owns both apps created above, so exactly two come back.
            assertEquals(byUser.getAppInfos().size(), 2);

            // A lookup by site 2100 finds its owner, user 9, and returns all of that user's apps:
            // two, not only the one on that site.
            QueryUserInfoResponse bySite = client.QueryUserInfo(new QueryUserInfoRequest().setSiteId(2100L));
            assertEquals(bySite.getUserId(), 9L);
            assertEquals(bySite.getAppInfos().size(), 2);
            QueryUserInfoResponse unknownSite = client.QueryUserInfo(new QueryUserInfoRequest().setSiteId(404L));
            // An unknown site yields user id 0 and an empty list, not null.
            assertEquals(unknownSite.getUserId(), 0L);
            assertTrue(unknownSite.getAppInfos().isEmpty());

            // The mapping is stored per site. Site 2100 then reports available with that package
            // name, while site 2200, never mapped, reports unavailable.
            assertEquals(client.AddSiteIdAndRealPackageMapping(new AddSiteIdAndRealPackageMappingRequest()
                    .setSiteId(2100L).setRealPackageName("com.example.real")).getRealPackageName(), "com.example.real");
            QuerySiteInfoResponse site = client.QuerySiteInfo(new QuerySiteInfoRequest().setSiteId(2100L));
            assertTrue(site.isAvailable());
            assertEquals(site.getRealPackageName(), "com.example.real");
            assertFalse(client.QuerySiteInfo(new QuerySiteInfoRequest().setSiteId(2200L)).isAvailable());
        } finally {
            rpcClient.closeTTransport();
        }
    }
}
