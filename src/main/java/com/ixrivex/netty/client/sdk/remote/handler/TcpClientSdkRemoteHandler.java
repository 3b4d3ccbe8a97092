package com.ixrivex.netty.client.sdk.remote.handler;

import com.ixrivex.netty.client.sdk.container.RemoteContainer;
import com.ixrivex.netty.client.sdk.protocol.IdolNettyReceive;
import com.ixrivex.netty.client.sdk.remote.IdolClientSdkRemote;
import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum;
import com.ixrivex.netty.protocol.resolver.MessageResolverFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Last handler of the client pipeline: keeps the channel for senders, pings when idle, answers
 * through the resolvers and hands pushed bodies on.
 */
@Slf4j
public class TcpClientSdkRemoteHandler extends SimpleChannelInboundHandler<BizMessage> implements BizMessageConstants {

    private final IdolClientSdkRemote idolClientSdkRemote;
    private final IdolNettyReceive idolNettyReceive;
    private final boolean debug;

    public TcpClientSdkRemoteHandler(IdolClientSdkRemote idolClientSdkRemote, IdolNettyReceive idolNettyReceive, Boolean debug) {
        this.idolClientSdkRemote = idolClientSdkRemote;
        this.idolNettyReceive = idolNettyReceive;
        this.debug = Boolean.TRUE.equals(debug);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Stored before the connect completes: the connect listener's active() sends through it.
        RemoteContainer.getInstance().setRemoteSocket((NioSocketChannel) ctx.channel());
        super.handlerAdded(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.ALL_IDLE) {
            // The ticket is set by the ACTIVE send that follows each connect.
            String ticket = RemoteContainer.getInstance().getTicket();
            if (ticket != null) {
                BizMessage ping = new BizMessage();
                ping.setBizMessageType(BizMessageTypeEnum.PING);
                ping.setTicket(ticket);
                ctx.writeAndFlush(ping);
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, BizMessage msg) throws Exception {
        if (debug) {
            log.info("receive " + msg.getBizMessageType());
        }
        // Resolvers change the message in place, so the type is read before resolving.
        BizMessageTypeEnum type = msg.getBizMessageType();
        byte[] body = msg.getBytes();
        BizMessage reply = MessageResolverFactory.getInstance().getMessageResolver(msg).resolve(msg);
        if (reply != null && reply.getBizMessageType() != type) {
            ctx.writeAndFlush(reply);
        }
        if (type == BizMessageTypeEnum.REQUEST && body != null) {
            idolNettyReceive.receive(new String(body, CHARSET));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.info("socket error, closing: " + cause);
        // Closing ends closeFuture().sync() in the client loop, which then reconnects.
        ctx.close();
    }
}
