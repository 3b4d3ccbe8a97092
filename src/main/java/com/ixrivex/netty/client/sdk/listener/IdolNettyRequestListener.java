package com.ixrivex.netty.client.sdk.listener;

/**
 * 主动接口
 */
public interface IdolNettyRequestListener {

    /**
     * 客户端主动交互
     * @param requestData
     */
    void onRequest(String requestData) throws Exception;

}
