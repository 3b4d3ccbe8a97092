/*
 * Holds one eagerly created, process-wide instance for the remote connection's address,
 * credential, channel, client and debug flag. The constructor is private, and Lombok @Data
 * generates accessors for the instance fields only.
 */
package com.ixrivex.netty.client.sdk.container;

import com.ixrivex.netty.client.sdk.remote.IdolClientSdkRemote;

import io.netty.channel.socket.nio.NioSocketChannel;

import lombok.Data;

@Data
public class RemoteContainer {
    private static RemoteContainer remoteContainer = new RemoteContainer();


    private String remoteIp;

    private int remotePort;//主要支持tcp

    private String ticket;//数据传输凭证

    private NioSocketChannel remoteSocket;

    private IdolClientSdkRemote idolClientSdkRemote;

    private boolean debug;

    private RemoteContainer() {
    }

    public static synchronized RemoteContainer getInstance() {
        return remoteContainer;
    }

}
