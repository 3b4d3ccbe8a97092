/*
 * Writes a BizMessage as its type byte, the ticket in CHARSET and the raw body, which is the
 * layout BizMessageDecode reads back.
 */
package com.ixrivex.netty.protocol.codec;

import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class BizMessageEncode extends MessageToByteEncoder<BizMessage> implements BizMessageConstants {

    @Override
    protected void encode(ChannelHandlerContext ctx, BizMessage msg, ByteBuf out) throws Exception {
        // 编码: 消息类型 + ticket + 消息体
        out.writeByte(msg.getBizMessageType().getType());
        // No length prefix or padding is written, so the decoder only splits the frame correctly
        // when the ticket encodes to exactly 39 bytes.
        out.writeCharSequence(msg.getTicket(), CHARSET);
        if (msg.getBytes() != null) {
            out.writeBytes(msg.getBytes());
        }
    }
}
