package com.ixrivex.netty.client.sdk.protocol;

/**
 * 接收接口
 */
public interface IdolNettyReceive {

    /**
     * 接受交互数据
     * @param biz
     */
    void receive(String biz);
}
