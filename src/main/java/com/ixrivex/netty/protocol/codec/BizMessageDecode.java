/*
 * Turns one inbound frame into a BizMessage made of a type byte, a 39-byte ticket decoded with
 * CHARSET, then all remaining readable bytes as the body. This is the same layout that
 * BizMessageEncode writes.
 */
package com.ixrivex.netty.protocol.codec;

import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class BizMessageDecode extends ByteToMessageDecoder implements BizMessageConstants {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // 帧格式: 1字节消息类型 + 39字符ticket + 剩余字节为消息体
        byte msgTypeValue = in.readByte();
        // The length counts bytes, not characters, so the ticket must take exactly 39 bytes in
        // CHARSET for the body to start at the right offset.
        String ticket = (String) in.readCharSequence(39, CHARSET);
        BizMessageTypeEnum bizMessageType = BizMessageTypeEnum.get(msgTypeValue);
        BizMessage msg = new BizMessage();
        msg.setBizMessageType(bizMessageType);
        msg.setTicket(ticket);
        int bodyLength = in.readableBytes();
        // An empty body leaves the message's bytes unset.
        if (bodyLength > 0) {
            byte[] bodyBytes = new byte[bodyLength];
            in.readBytes(bodyBytes);
            msg.setBytes(bodyBytes);
        }
        out.add(msg);
    }
}
