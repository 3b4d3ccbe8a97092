// Replacement for the app's servers: the socket server, speaking the project's own BizMessage
// frames and resolvers, pushing dialogues to each user's connection.
package com.bravevo.withme.stubserver;

import com.ixrivex.netty.protocol.biz.BizMessage;
import com.ixrivex.netty.protocol.biz.BizMessageConstants;
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum;
import com.ixrivex.netty.protocol.codec.BizMessageDecode;
import com.ixrivex.netty.protocol.codec.BizMessageEncode;
import com.ixrivex.netty.protocol.resolver.ActiveMessageResolver;
import com.ixrivex.netty.protocol.resolver.MessageResolverFactory;
import com.ixrivex.netty.protocol.resolver.PingMessageResolver;
import com.ixrivex.netty.protocol.resolver.RequestMessageResolver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Socket half of the replacement for the app's servers (see StubServer): the project's frame
 * layout, BizMessage codec and resolvers. ACTIVE names the connection's user (the ticket trimmed
 * is the token; one connection per user), PING gets PONG, a client REQUEST gets its RESPONSE, and
 * push() sends a dialogue to a user as a REQUEST.
 */
final class SocketServer {

    // One instance of each for the JVM, so starting servers again adds no duplicates.
    private static final PingMessageResolver PING = new PingMessageResolver();
    private static final RequestMessageResolver REQUEST = new RequestMessageResolver();
    private static final ActiveMessageResolver ACTIVE = new ActiveMessageResolver();

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final EventLoopGroup boss = new NioEventLoopGroup(1);
    private final EventLoopGroup workers = new NioEventLoopGroup();
    private final Channel server;

    SocketServer(int port) throws Exception {
        MessageResolverFactory factory = MessageResolverFactory.getInstance();
        factory.registerResolver(PING);
        factory.registerResolver(REQUEST);
        factory.registerResolver(ACTIVE);
        try {
            server = new ServerBootstrap()
                    .group(boss, workers)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            channel.pipeline()
                                    .addLast(new LengthFieldBasedFrameDecoder(65536, 0, 4, 0, 4))
                                    .addLast(new LengthFieldPrepender(4))
                                    .addLast(new BizMessageDecode())
                                    .addLast(new BizMessageEncode())
                                    .addLast(new Handler());
                        }
                    })
                    .bind(StubServer.HOST, port).sync().channel();
        } catch (Exception e) {
            boss.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            workers.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            throw e;
        }
    }

    /** The 39-character ticket for a token: right-padded with spaces, cut at 39. */
    static String ticket(String token) {
        return String.format("%-39s", token).substring(0, 39);
    }

    boolean isConnected(String token) {
        Channel channel = channels.get(ticket(token).trim());
        return channel != null && channel.isActive();
    }

    /** Sends the body to the user's connection as a REQUEST; false when the user has none. */
    boolean push(String token, String body) {
        Channel channel = channels.get(ticket(token).trim());
        if (channel == null || !channel.isActive()) return false;
        BizMessage message = new BizMessage();
        message.setBizMessageType(BizMessageTypeEnum.REQUEST);
        message.setTicket(ticket(token));
        message.setBytes(body.getBytes(BizMessageConstants.CHARSET));
        channel.writeAndFlush(message);
        return true;
    }

    void stop() {
        server.close().syncUninterruptibly();
        workers.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private final class Handler extends SimpleChannelInboundHandler<BizMessage> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, BizMessage message) {
            String token = message.getTicket() == null ? "" : message.getTicket().trim();
            BizMessageTypeEnum type = message.getBizMessageType();
            BizMessage reply = MessageResolverFactory.getInstance().getMessageResolver(message).resolve(message);
            if (type == BizMessageTypeEnum.ACTIVE) {
                // A connection serves the user of its latest ACTIVE; a newer connection of the same
                // user closes the older one.
                channels.values().remove(ctx.channel());
                Channel older = token.isEmpty() ? null : channels.put(token, ctx.channel());
                if (older != null) older.close();
            } else if (type == BizMessageTypeEnum.PING && reply.getBizMessageType() == BizMessageTypeEnum.PONG) {
                ctx.writeAndFlush(reply);
            } else if (type == BizMessageTypeEnum.REQUEST && reply.getBizMessageType() == BizMessageTypeEnum.RESPONSE) {
                ctx.writeAndFlush(reply);
            }
            // RESPONSE is the client's receipt of a push: nothing to answer.
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            channels.values().remove(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            cause.printStackTrace();
            ctx.close();
        }
    }
}
