/*
 * Keeps a TCP client connected to one host and port, retrying on a background thread until
 * disconnect. connect ends any earlier loop, records the target, registers this object in
 * RemoteContainer and starts a thread running start. Each pass of start builds a new event loop
 * group and pipeline and blocks until connecting fails or the channel closes. It then waits two
 * seconds, calls init on the send factory's instance and tries again. disconnect sets
 * interruptFlag, shuts the group down and interrupts loopThread; these fields tie the caller's
 * thread to the loop thread.
 */
package com.ixrivex.netty.client.sdk.remote;

import com.ixrivex.netty.client.sdk.container.RemoteContainer;
import com.ixrivex.netty.client.sdk.protocol.IdolNettyConnect;
import com.ixrivex.netty.client.sdk.protocol.IdolNettyReceive;
import com.ixrivex.netty.client.sdk.protocol.IdolNettySend;
import com.ixrivex.netty.client.sdk.proxy.IdolNettyHandlerProxy;
import com.ixrivex.netty.client.sdk.remote.handler.TcpClientSdkRemoteHandler;
import com.ixrivex.netty.client.sdk.support.BaseIdolNettySendFactory;
import com.ixrivex.netty.protocol.codec.BizMessageDecode;
import com.ixrivex.netty.protocol.codec.BizMessageEncode;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdolClientSdkRemote implements IdolNettyConnect {
    private String ip;
    private int port;
    private EventLoopGroup bossGroup;

    /**
     * Read only at the top of the retry loop; disconnect also shuts the group down, which ends a
     * connection that is still open, and interrupts the loop's waits.
     */
    private volatile boolean interruptFlag;

    /** The thread running the retry loop of the latest connect. */
    private Thread loopThread;

    private boolean debug;
    /**
     * Uses the address and debug flag given to the three-argument constructor; after the
     * no-argument one, ip is null and port is 0.
     */
    public void connect() throws Exception {
        this.connect(ip, port);

    }

    public IdolClientSdkRemote() {

    }

    public IdolClientSdkRemote(String ip, int port, boolean debug) {
        this.ip = ip;
        this.port = port;
        this.debug = debug;
    }

    @Override
    public void disconnect() {
        // The flag is set before the shutdown so that, once the closed channel releases the loop,
        // the loop stops at its next check instead of reconnecting. The finally block still runs
        // first, so init is called once more.
        interruptFlag = true;
        try {
            if (bossGroup!=null) {
                bossGroup.shutdownGracefully().sync();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loopThread != null) {
            // Cuts short the two-second sleep or a pending sync wait, both of which respond to
            // interruption.
            loopThread.interrupt();
        }
    }

    @Override
    public void connect(String ip, int port) throws Exception {
        // Reuses the debug flag from the constructor or from the previous connect.
        this.connect(ip, port, debug);
    }

    @Override
    public void connect(String ip, int port, Boolean debug) throws Exception {
        // A repeated connect first ends the previous loop, so only one loop runs.
        if (loopThread != null) {
            disconnect();
            // Waits until the old loop has returned, so it no longer replaces bossGroup while the
            // new one is set up.
            loopThread.join();
        }
        this.interruptFlag = false;
        this.ip = ip;
        this.port = port;
        // A null debug throws NullPointerException here on unboxing, before any thread starts.
        this.debug = debug;
        // Registered before the loop thread starts, so RemoteContainer points at this client even
        // while the first attempt is still connecting.
        RemoteContainer.getInstance().setIdolClientSdkRemote(this);
        try {
            if (bossGroup!=null) {
                bossGroup.shutdownGracefully().sync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bossGroup = new NioEventLoopGroup();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                start(ip, port, debug);
            }
        });
        loopThread = t;
        t.start();
    }

    /**
     * Blocks its caller until interruptFlag is seen at the top of a pass. Each pass covers one
     * connection attempt and, on success, the channel's whole lifetime.
     */
    public void start(String ip, int port, Boolean debug) {
        while (true) {
            if (interruptFlag) {
                return;
            }
            //每次循环需要重置bossGroup
            if (bossGroup != null) {
                // The group connect made, or the last attempt's, is not used again.
                bossGroup.shutdownGracefully();
            }
            bossGroup = new NioEventLoopGroup();
            final IdolNettyReceive idolNettyReceive = new IdolNettyHandlerProxy().getProxy();
            // The handler gets a new instance holding only ip, port and debug, not this one, so
            // its loop fields are separate from the running loop.
            final IdolClientSdkRemote idolClientSdkRemote = new IdolClientSdkRemote(ip, port, debug);
            Bootstrap b = new Bootstrap();
            b.group(bossGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .handler(new LoggingHandler(LogLevel.INFO))
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel c) throws Exception {
                            c.pipeline()
                                    //解码负责处理参数
                                    //编解码器，防止粘包
                                    .addLast(new LengthFieldBasedFrameDecoder(65536, 0, 4, 0, 4))
                                    .addLast(new LengthFieldPrepender(4))
                                    .addLast(new IdleStateHandler(true, 0, 0, 2, TimeUnit.SECONDS))
                                    //对接收的原始流数据转为业务流对象
                                    .addLast(new BizMessageEncode())
                                    .addLast(new BizMessageDecode())
                                    //处理客户端请求
                                    .addLast(new TcpClientSdkRemoteHandler(idolClientSdkRemote, idolNettyReceive, debug));
                        }
                    });
            // Start the client.
            //客户端启动同步等待链接
            try {
                // sync throws when connecting fails, which skips to the finally block's delay, so
                // a refused connection is retried about every two seconds.
                ChannelFuture f = b.connect(ip, port).sync();
                f.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (!future.isSuccess()) {
                            log.info("Connect remote server " + ip + ":" + port +
                                    " fail.");
                            throw new RuntimeException("重连");
                        }
                        log.info("Connect remote server " + ip + ":" + port +
                                " success.");
                        try {
                            // active runs once per successful connection; if it throws, closing
                            // the channel ends the close wait below and starts the next attempt.
                            BaseIdolNettySendFactory.getInstance().active();
                        } catch (Exception e) {
                            e.printStackTrace();
                            future.channel().close();
                            throw new RuntimeException("重连");
                        }
                    }
                });
                //客户端阻塞异常
                f.channel().closeFuture().sync();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                IdolNettySend instance = BaseIdolNettySendFactory.getInstance();
                if (instance != null) {
                    // Called after every attempt, successful or not, including the last one after
                    // disconnect.
                    instance.init();
                }

                try {
                    if (bossGroup!=null) {
                        // Waits here so the old group has finished before the next pass creates a
                        // new one.
                        bossGroup.shutdownGracefully().sync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
