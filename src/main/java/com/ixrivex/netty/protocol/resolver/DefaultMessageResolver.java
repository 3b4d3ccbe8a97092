/*
 * Fallback that MessageResolverFactory returns when no registered resolver matches; it passes the
 * message through unchanged.
 */
package com.ixrivex.netty.protocol.resolver;

import com.ixrivex.netty.protocol.biz.BizMessage;

public class DefaultMessageResolver implements Resolver {

    @Override
    public BizMessage resolve(BizMessage inMessage) {
        return inMessage;
    }

    @Override
    public boolean support(BizMessage message) {
        // Returning false keeps it from matching anything even if it is registered.
        return false;
    }
}
