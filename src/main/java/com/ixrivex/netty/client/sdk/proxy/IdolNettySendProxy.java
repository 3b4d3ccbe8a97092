/*
 * Routes calls on an IdolNettySend proxy to at most one listener per kind, chosen by method name:
 * request goes to onRequest, active to onActive, init to onInit. The add methods store the
 * listener and replace any earlier one. They can be called before or after getProxy, because
 * invoke reads the fields on each call. A method whose listener is unset does nothing and returns
 * null.
 */
package com.ixrivex.netty.client.sdk.proxy;

import com.ixrivex.netty.client.sdk.listener.IdolNettyActiveListener;
import com.ixrivex.netty.client.sdk.listener.IdolNettyInitListener;
import com.ixrivex.netty.client.sdk.listener.IdolNettyRequestListener;
import com.ixrivex.netty.client.sdk.protocol.IdolNettySend;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class IdolNettySendProxy implements InvocationHandler {

    private IdolNettyRequestListener idolNettyRequestListener;
    private IdolNettyActiveListener idolNettyActiveListener;

    private IdolNettyInitListener idolNettyInitListener;
    public void addIdolNettySendListener(IdolNettyRequestListener idolNettyRequestListener) {
        this.idolNettyRequestListener = idolNettyRequestListener;
    }


    public void addIdolNettyActiveListener(IdolNettyActiveListener idolNettyActiveListener) {
        this.idolNettyActiveListener = idolNettyActiveListener;
    }


    public void addIdolNettyInitListener(IdolNettyInitListener idolNettyInitListener) {
        this.idolNettyInitListener = idolNettyInitListener;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A request with no listener, or without exactly one argument, falls through the checks
        // below and returns null without doing anything.
        if ("request".equals(method.getName())) {
            if (idolNettyRequestListener != null && args != null && args.length == 1) {
                idolNettyRequestListener.onRequest((String) args[0]);
                return null;
            }
        }


        if ("active".equals(method.getName())) {
            if (idolNettyActiveListener != null) {
                idolNettyActiveListener.onActive();
            }
        } else if ("init".equals(method.getName())) {
            // Because init declares no checked exceptions, a checked exception from onInit reaches
            // the caller as UndeclaredThrowableException; request and active pass theirs through
            // unchanged.
            if (idolNettyInitListener != null) {
                idolNettyInitListener.onInit();
            }
        }
        return null;
    }

    public IdolNettySend getProxy() {
        return (IdolNettySend) Proxy.newProxyInstance(IdolNettySend.class.getClassLoader(), new Class<?>[]{IdolNettySend.class}, this);
    }
}
