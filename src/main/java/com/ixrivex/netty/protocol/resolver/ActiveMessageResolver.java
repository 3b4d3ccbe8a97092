/*
 * Matches ACTIVE messages for MessageResolverFactory and returns the same instance unchanged, so
 * the caller gets back the original type, ticket and body.
 */
package com.ixrivex.netty.protocol.resolver;

import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum;

public class ActiveMessageResolver implements BizMessageConstants, Resolver {

    @Override
    public boolean support(BizMessage message) {
        return BizMessageTypeEnum.ACTIVE == message.getBizMessageType();
    }

    @Override
    public BizMessage resolve(BizMessage inMessage) {
        return inMessage;
    }
}
