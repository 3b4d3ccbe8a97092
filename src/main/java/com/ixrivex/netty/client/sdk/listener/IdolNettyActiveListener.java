/*
 * Callback that IdolNettySendProxy runs when its proxy's active method is called.
 */
package com.ixrivex.netty.client.sdk.listener;

public interface IdolNettyActiveListener {
    void onActive() throws Exception;

}
