/*
 * Keeps one process-wide, ordered registry of Resolver instances and picks the resolver for a
 * message. Registration appends to a CopyOnWriteArrayList, so lookups can iterate while other
 * threads register. getMessageResolver returns the first resolver whose support accepts the
 * message, or else the shared DefaultMessageResolver.
 */
package com.ixrivex.netty.protocol.resolver;

import com.ixrivex.netty.protocol.biz.BizMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageResolverFactory {

    private static final MessageResolverFactory resolverFactory = new MessageResolverFactory();

    private final List<Resolver> resolverList;

    private DefaultMessageResolver defaultMessageResolver;

    private MessageResolverFactory() {
        this.resolverList = new CopyOnWriteArrayList<>();
        this.defaultMessageResolver = new DefaultMessageResolver();
    }

    public static MessageResolverFactory getInstance() {
        return resolverFactory;
    }

    public void registerResolver(Resolver resolver) {
        // A resolver that contains already finds by equals is ignored without error.
        if (resolverList.contains(resolver)) {
            return;
        }
        this.resolverList.add(resolver);
    }

    public Resolver getMessageResolver(BizMessage message) {
        for (Resolver resolver : resolverList) {
            if (resolver.support(message)) {
                return resolver;
            }
        }
        return defaultMessageResolver;
    }
}
