/*
 * Connection contract implemented by IdolClientSdkRemote, with or without an explicit debug flag,
 * plus disconnect.
 */
package com.ixrivex.netty.client.sdk.protocol;

/**
 * 连接接口
 */
public interface IdolNettyConnect {

    void connect(String remoteIp, int remotePort, Boolean debug) throws Exception;

    void connect(String remoteIp, int remotePort) throws Exception;

    void disconnect();
}
