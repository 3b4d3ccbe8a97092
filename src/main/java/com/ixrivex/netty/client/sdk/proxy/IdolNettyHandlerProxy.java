/*
 * Delivers each message passed to an IdolNettyReceive proxy to every receive listener found at
 * call time. getProxy wraps this handler in a JDK dynamic proxy. Each receive call rescans the
 * com.ixrivex classpath, creates a fresh instance of each listener type found, adds the Android
 * listener by name, and calls onReceive on each in list order. No listener instance outlives one
 * call, so anything a listener keeps in instance fields is lost between messages.
 */
package com.ixrivex.netty.client.sdk.proxy;

import com.ixrivex.netty.client.sdk.listener.IdolNettyReceiveListener;
import com.ixrivex.netty.client.sdk.protocol.IdolNettyReceive;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;

public class IdolNettyHandlerProxy implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        List<IdolNettyReceiveListener> allSubclassOfInterface = getAllSubclassOfInterface();
        // Only receive with exactly one argument dispatches; any other method, or a scan that
        // finds nothing, returns null. The scan above runs for those other calls too.
        if (method.getName().equals("receive") && allSubclassOfInterface.size() > 0) {
            if (args != null && args.length == 1) {
                for (IdolNettyReceiveListener receiveListener : allSubclassOfInterface) {
                    // An exception from one listener stops delivery to the rest. Because receive
                    // declares no checked exceptions, a checked one reaches the caller wrapped in
                    // UndeclaredThrowableException.
                    receiveListener.onReceive((String) args[0]);
                }
            }
        }
        return null;
    }

    public IdolNettyReceive getProxy() {
        return (IdolNettyReceive) Proxy.newProxyInstance(IdolNettyReceive.class.getClassLoader(), new Class<?>[]{IdolNettyReceive.class}, this);
    }


    /**
     * Scans the com.ixrivex package for listener types; each one needs a public no-argument
     * constructor.
     */
    private List<IdolNettyReceiveListener> getAllSubclassOfInterface() throws IllegalAccessException, InstantiationException {
        List<IdolNettyReceiveListener> idolNettyReceiveListeners = new ArrayList<>();

        // A scan failure ends the loop; a listener that cannot be created is skipped, so the
        // others still get the message.
        try {
            Reflections reflections = new Reflections("com.ixrivex");
            Set<Class<? extends IdolNettyReceiveListener>> allClasses = reflections.getSubTypesOf(IdolNettyReceiveListener.class);
            Iterator<Class<? extends IdolNettyReceiveListener>> iterator = allClasses.iterator();
            while (iterator.hasNext()) {
                Class<? extends IdolNettyReceiveListener> next = iterator.next();
                System.out.println("扫描到的类名:" + next.getName());
                // Added by name below (android兼容); taking it here too would deliver each message twice.
                if (next.getName().equals("com.ixrivex.android.ReceiveListener")) continue;
                try {
                    idolNettyReceiveListeners.add(next.newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //android兼容
        try {
            // Only an absent class is ignored here; a failure to create it, or a class that is not
            // a listener, propagates out of invoke.
            Class<?> aClass = Class.forName("com.ixrivex.android.ReceiveListener");
            idolNettyReceiveListeners.add((IdolNettyReceiveListener) aClass.newInstance());
        } catch (ClassNotFoundException e) {
        }
        return idolNettyReceiveListeners;
    }
}
