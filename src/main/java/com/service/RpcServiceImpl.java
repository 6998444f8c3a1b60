package com.service;

import com.gen.AddSiteIdAndRealPackageMappingRequest;
import com.gen.AddSiteIdAndRealPackageMappingResponse;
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

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements every method of UnionAccountService.Iface so a Thrift processor can dispatch to it.
 * Method names must match the generated interface exactly, including the leading capital letters.
 */
public class RpcServiceImpl implements UnionAccountService.Iface {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpcServiceImpl.class);

    /**
     * 创建账号开通权限
     */
    @Override
    public CreateAppResponse CreateApp(CreateAppRequest req) throws TException {
        return null;
    }

    /**
     * 根据指定条件，查询用户ID以及绑定信息
     */
    @Override
    public QueryUserInfoResponse QueryUserInfo(QueryUserInfoRequest req) throws TException {
        return null;
    }

    /**
     * 根据用户ID，查询用户的基础信息和绑定信息
     */
    @Override
    public QueryUserInfoByUserIdResponse QueryUserInfoByUserId(QueryUserInfoByUserIdRequest req) throws TException {
        return null;
    }

    /**
     * 查询SiteId对应的真实包名，是否可用，以及是否发推送等信息
     */
    @Override
    public QuerySiteInfoResponse QuerySiteInfo(QuerySiteInfoRequest req) throws TException {
        return null;
    }

    /**
     * 开通后分配一个真实包名和自创包名的映射关系
     */
    @Override
    public AddSiteIdAndRealPackageMappingResponse AddSiteIdAndRealPackageMapping(AddSiteIdAndRealPackageMappingRequest req) throws TException {
        return null;
    }

    /**
     * 查询App信息
     */
    @Override
    public QueryAppResponse QueryApp(QueryAppRequest req) throws TException {
        return null;
    }
}
