package com.ixrivex.netty.client.sdk.protocol;

/**
 * 主动接口
 */
public interface IdolNettySend {

    /**
     * 客户端主动交互
     * @param msg
     */
    void request(String msg) throws Exception;

    /**
     *激活时
     */
    void active() throws Exception;

    /**
     *初始化时
     */
    void init();
}
