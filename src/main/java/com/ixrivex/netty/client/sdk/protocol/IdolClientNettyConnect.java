/*
 * Connection contract that also exposes its target host, port, credential and debug flag.
 */
package com.ixrivex.netty.client.sdk.protocol;

public interface IdolClientNettyConnect {
    String getRemoteIp();
    int getRemotePort();
    String getTicket();
    boolean getDebug();
    void connect() throws Exception;
    void disconnect();
}
