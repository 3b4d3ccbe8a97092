/*
 * Turns a PING message into PONG in place and returns the same instance, keeping its ticket and
 * body.
 */
package com.ixrivex.netty.protocol.resolver;

import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum;

public class PingMessageResolver implements BizMessageConstants, Resolver {

    @Override
    public boolean support(BizMessage message) {
        return BizMessageTypeEnum.PING == message.getBizMessageType();
    }

    @Override
    public BizMessage resolve(BizMessage inMessage) {
        // Mutates the incoming object rather than building a new one.
        inMessage.setBizMessageType(BizMessageTypeEnum.PONG);
        return inMessage;
    }
}
