/*
 * Serves the UnionAccountService Thrift interface from memory, with no storage behind it. Two
 * concurrent maps hold all state. Apps are keyed by AppId, written by CreateApp and read by
 * QueryApp and both user queries. Real package names are keyed by SiteId, written by
 * AddSiteIdAndRealPackageMapping and read by QuerySiteInfo. QueryUserInfo finds a user through a
 * site's app and then delegates to QueryUserInfoByUserId, so both user queries return the same app
 * list for one user. Everything is lost when the process stops.
 */
package com.service;

import com.gen.AddSiteIdAndRealPackageMappingRequest;
import com.gen.AddSiteIdAndRealPackageMappingResponse;
import com.gen.AppInfo;
import com.gen.CreateAppRequest;
import com.gen.CreateAppResponse;
import com.gen.QueryAppRequest;
import com.gen.QueryAppResponse;
import com.gen.QuerySiteInfoRequest;
import com.gen.QuerySiteInfoResponse;
import com.gen.QueryUserInfoByUserIdRequest;
import com.gen.QueryUserInfoByUserIdResponse;
import com.gen.QueryUserInfoRequest;
import com.gen.QueryUserInfoResponse;
import com.gen.UnionAccountService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServiceImpl implements UnionAccountService.Iface {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpcServiceImpl.class);
    /**
     * AppId -> AppInfo
     */
    private final Map<Long, AppInfo> appMap = new ConcurrentHashMap<>();
    /**
     * SiteId -> RealPackageName
     */
    private final Map<Long, String> sitePackageMap = new ConcurrentHashMap<>();

    /**
     * 启动服务：-Drpc.port指定端口，默认9496。
     */
    public static void main(String[] args) throws TTransportException {
        // Reads the rpc.port system property; the default 9496 matches the default port of
        // RpcClient.
        int port = Integer.getInteger("rpc.port", 9496);
        // TSimpleServer handles one connection at a time on the calling thread, using the same
        // binary protocol as the client.
        TServer server = new TSimpleServer(new TServer.Args(new TServerSocket(port))
                .processor(new UnionAccountService.Processor<>(new RpcServiceImpl()))
                .protocolFactory(new TBinaryProtocol.Factory()));
        LOGGER.info("UnionAccountService listening on port {}", port);
        // Blocks here for as long as the server runs.
        server.serve();
    }

    /**
     * 创建账号开通权限
     */
    @Override
    public CreateAppResponse CreateApp(CreateAppRequest req) throws TException {
        AppInfo appInfo = req.getAppInfo();
        // A second CreateApp with the same AppId replaces the earlier entry; the request's own
        // AppInfo object is both stored and returned.
        appMap.put(appInfo.getAppId(), appInfo);
        return new CreateAppResponse().setAppInfo(appInfo);
    }

    /**
     * 根据指定条件，查询用户ID以及绑定信息
     */
    @Override
    public QueryUserInfoResponse QueryUserInfo(QueryUserInfoRequest req) throws TException {
        // Only the first app found with the SiteId decides the user, and map iteration order is
        // not defined; e.g. if users 1 and 2 each own an app on site 7, either user may be
        // returned.
        for (AppInfo appInfo : appMap.values()) {
            if (appInfo.getSiteId() == req.getSiteId()) {
                // The returned list holds every app of that user, including apps on other sites.
                QueryUserInfoByUserIdResponse byUserId = QueryUserInfoByUserId(new QueryUserInfoByUserIdRequest().setUserId(appInfo.getUserId()));
                return new QueryUserInfoResponse().setUserId(byUserId.getUserId()).setAppInfos(byUserId.getAppInfos());
            }
        }
        // When no app is on the site, UserId stays unset and an empty list is returned instead of
        // null.
        return new QueryUserInfoResponse().setAppInfos(new ArrayList<>());
    }

    /**
     * 根据用户ID，查询用户的基础信息和绑定信息
     */
    @Override
    public QueryUserInfoByUserIdResponse QueryUserInfoByUserId(QueryUserInfoByUserIdRequest req) throws TException {
        List<AppInfo> appInfos = new ArrayList<>();
        for (AppInfo appInfo : appMap.values()) {
            if (appInfo.getUserId() == req.getUserId()) {
                appInfos.add(appInfo);
            }
        }
        // An unknown UserId yields that same UserId with an empty list.
        return new QueryUserInfoByUserIdResponse().setUserId(req.getUserId()).setAppInfos(appInfos);
    }

    /**
     * 查询SiteId对应的真实包名，是否可用，以及是否发推送等信息
     */
    @Override
    public QuerySiteInfoResponse QuerySiteInfo(QuerySiteInfoRequest req) throws TException {
        String realPackageName = sitePackageMap.get(req.getSiteId());
        // Available is true exactly when a mapping exists; a SiteId never mapped returns a null
        // package name and false.
        return new QuerySiteInfoResponse().setSiteId(req.getSiteId()).setRealPackageName(realPackageName)
                .setAvailable(realPackageName != null);
    }

    /**
     * 开通后分配一个真实包名和自创包名的映射关系
     */
    @Override
    public AddSiteIdAndRealPackageMappingResponse AddSiteIdAndRealPackageMapping(AddSiteIdAndRealPackageMappingRequest req) throws TException {
        // Overwrites any earlier mapping for the SiteId; ConcurrentHashMap rejects null values, so
        // a request without RealPackageName throws NullPointerException here.
        sitePackageMap.put(req.getSiteId(), req.getRealPackageName());
        return new AddSiteIdAndRealPackageMappingResponse().setSiteId(req.getSiteId()).setRealPackageName(req.getRealPackageName());
    }

    /**
     * 查询App信息
     */
    @Override
    public QueryAppResponse QueryApp(QueryAppRequest req) throws TException {
        // An unknown AppId leaves AppInfo unset.
        return new QueryAppResponse().setAppInfo(appMap.get(req.getAppId()));
    }
}
