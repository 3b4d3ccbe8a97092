/*
 * Creates one send proxy when the class loads and takes one IdolNettySend from it, so each
 * getInstance() call returns that same object, and getSendProxy() returns the proxy that produced
 * it.
 */
package com.ixrivex.netty.client.sdk.support;

import com.ixrivex.netty.client.sdk.protocol.IdolNettySend;
import com.ixrivex.netty.client.sdk.proxy.IdolNettySendProxy;

/**
 * Holds the one send proxy; its listeners are added through getSendProxy().
 */
public class BaseIdolNettySendFactory {

    private static final IdolNettySendProxy sendProxy = new IdolNettySendProxy();

    private static final IdolNettySend instance = sendProxy.getProxy();

    public static IdolNettySend getInstance() {
        return instance;
    }

    public static IdolNettySendProxy getSendProxy() {
        return sendProxy;
    }
}
