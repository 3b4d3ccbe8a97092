package com.ixrivex.netty.client.sdk.listener;

/**
 * 接收监听接口
 */
public interface IdolNettyReceiveListener {
    /**
     * 接收交互数据监听
     *
     * @param receiveData
     */
    void onReceive(String receiveData) throws Exception;
}
