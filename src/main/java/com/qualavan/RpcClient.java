/*
 * Opens a Thrift connection over a plain socket with the binary protocol and hands out generated
 * service clients that talk over it. An instance creates its TSocket unconnected in the
 * constructor. initClient opens it on first use and builds a client of any TServiceClient subclass
 * through that class's TProtocol constructor, and closeTTransport closes it; every client built by
 * one instance shares the same socket. The static main is a separate demo with its own socket: it
 * builds a CreateApp request once from JSON and once through setters, sends the setter-built one
 * and logs the response.
 */
package com.qualavan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.gen.AppInfo;
import com.gen.Base;
import com.gen.CreateAppRequest;
import com.gen.CreateAppResponse;
import com.gen.UnionAccountService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpcClient.class);
    /**
     * Shared by every client from initClient; opened lazily there and closed only through
     * closeTTransport.
     */
    private TTransport transport;
    private String host = "";
    /**
     * host and port are kept only for the log line written when the transport is closed.
     */
    private int port = 0;

    /**
     * 构造方法，初始化一个RPC客户端。
     */
    public RpcClient(String host, int port) {
        this.host = host;
        this.port = port;
        try {
            // Building a TSocket does not connect; the connection is made by open() in initClient.
            transport = new TSocket(host, port);
        } catch (TTransportException e) {
            LOGGER.error(e.getMessage(), e);
        }
        LOGGER.info("设置RPC接口请求目标地址：Ip={}, Port={}", host, port);
    }

    /**
     * 初始化client。
     */
    public <T extends TServiceClient> T initClient(Class<T> tClass) throws TTransportException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // The transport has to be open before the protocol and client are built on top of it.
        // Every client shares the one socket, so it is opened only by the first call.
        if (!transport.isOpen()) {
            transport.open();
            LOGGER.info("TTransport打开。");
        }
        // Each client gets a new protocol wrapper, and all of them write to the same socket; the
        // binary encoding has to match the server side, which uses TBinaryProtocol.Factory in
        // RpcServiceImpl.
        TProtocol protocol = new TBinaryProtocol(transport);
        // The class must declare a public constructor taking a TProtocol, as generated clients
        // such as UnionAccountService.Client do; otherwise NoSuchMethodException reaches the
        // caller.
        Constructor<T> constructor = tClass.getConstructor(TProtocol.class);
        return constructor.newInstance(protocol);
    }

    /**
     * 关闭TTransport。
     */
    public void closeTTransport() {
        transport.close();
        // The state is read after close, so the logged value shows whether the close took effect.
        String status = (transport.isOpen()) ? "开启" : "关闭";
        LOGGER.info("RpcClient({},{})的TTransport的状态={}", host, port, status);
    }

    public static void main(String[] args) {
        TTransport transport = null;
        try {
            transport = new TSocket(System.getProperty("rpc.host", "127.0.0.1"), Integer.getInteger("rpc.port", 9496));
            transport.open();
        } catch (TTransportException e) {
            // Nothing can be sent without the socket, so the demo stops with the cause.
            throw new IllegalStateException(e);
        }
        TProtocol protocol = new TBinaryProtocol(transport);
        UnionAccountService.Client client = new UnionAccountService.Client(protocol);
        LOGGER.info("请求方法==>CreateApp");
        LOGGER.info("通过JSON创建入参对象。");
        String req = "{\n" +
                "    \"AppInfo\": {\n" +
                "        \"AppCnName\": \"中文名\",\n" +
                "        \"AppEnName\": \"English Name\",\n" +
                "        \"AppId\": 10001542,\n" +
                "        \"ProductId\": 348,\n" +
                "        \"SiteId\": 50030393,\n" +
                "        \"UserId\": 45507\n" +
                "    },\n" +
                "    \"Base\": {\n" +
                "        \"Extra\": {\n" +
                "            \"env\": \"\"\n" +
                "        }\n" +
                "    }\n" +
                "}";
        LOGGER.info("请求参数==>{}", req);
        // The JSON-parsed request is only logged for comparison; the request sent below is the one
        // built with setters.
        CreateAppRequest createAppRequest_old = JSON.parseObject(req, CreateAppRequest.class);
        LOGGER.info(JSON.toJSONString(createAppRequest_old));
        LOGGER.info("===上面是Fastjson转Object====下嘛是JavaBean Setter===");

        AppInfo appInfo = new AppInfo();
        appInfo.setAppCnName("中文名");
        appInfo.setAppEnName("English Name");
        appInfo.setAppId(10001542L);
        appInfo.setProductId(348L);
        appInfo.setSiteId(50030393L);
        appInfo.setUserId(45507L);

        // Base is sent with no fields set, unlike the JSON version, whose Base carries an Extra
        // map.
        Base base = new Base();

        CreateAppRequest createAppRequest = new CreateAppRequest();
        createAppRequest.setAppInfo(appInfo);
        createAppRequest.setBase(base);

        LOGGER.info(JSON.toJSONString(createAppRequest));
        CreateAppResponse createAppResponse = null;
        try {
            // Blocking call: writes the request over the socket and waits for the server's reply.
            createAppResponse = client.CreateApp(createAppRequest);
        } catch (TException e) {
            LOGGER.error(e.getMessage(), e);
            // The socket is closed before the demo stops, so the failed call leaves no open
            // connection.
            transport.close();
            throw new IllegalStateException(e);
        }
        // A failed call has thrown above, so the response is set here.
        assert createAppResponse != null;
        LOGGER.info("返回结果{}.toString()==>为: {}", "createAppResponse", createAppResponse.toString());
        LOGGER.info("返回结果{} Fastjson美化输出==>为: {}", "createAppResponse", JSON.toJSONString(createAppResponse, SerializerFeature.PrettyFormat));

        transport.close();
    }

}
