/*
 * Pairs a support check that decides whether a message applies with resolve, which produces the
 * resulting message.
 */
package com.ixrivex.netty.protocol.resolver;

import com.ixrivex.netty.protocol.biz.BizMessage;

public interface Resolver {

    BizMessage resolve(BizMessage inMessage);

    boolean support(BizMessage message);
}
