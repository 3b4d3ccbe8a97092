/*
 * Matches PING messages and returns them unchanged. PingMessageResolver also matches PING, so in
 * MessageResolverFactory whichever of the two was registered first handles every PING.
 */
package com.ixrivex.netty.protocol.resolver;

import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum;

public class EmptyMessageResolver implements BizMessageConstants, Resolver {

    @Override
    public boolean support(BizMessage message) {
        return BizMessageTypeEnum.PING == message.getBizMessageType();
    }

    @Override
    public BizMessage resolve(BizMessage inMessage) {
        return inMessage;
    }
}
