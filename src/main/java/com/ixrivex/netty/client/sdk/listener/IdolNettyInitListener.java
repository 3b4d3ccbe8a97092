/*
 * Callback that IdolNettySendProxy runs when its proxy's init method is called.
 */
package com.ixrivex.netty.client.sdk.listener;

public interface IdolNettyInitListener {
    void onInit() throws Exception;
}
