/*
 * Handles a REQUEST by switching the same message to RESPONSE in place, so the RESPONSE carries
 * the request's own ticket and body.
 */
package com.ixrivex.netty.protocol.resolver;

import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum;

public class RequestMessageResolver implements BizMessageConstants, Resolver {

    @Override
    public boolean support(BizMessage message) {
        return BizMessageTypeEnum.REQUEST == message.getBizMessageType();
    }

    @Override
    public BizMessage resolve(BizMessage inMessage) {
        inMessage.setBizMessageType(BizMessageTypeEnum.RESPONSE);
        return inMessage;
    }
}
