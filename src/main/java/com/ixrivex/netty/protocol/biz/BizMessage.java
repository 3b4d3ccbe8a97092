package com.ixrivex.netty.protocol.biz;

import lombok.Data;

/**
 * One frame of the socket protocol: type, a ticket of exactly 39 bytes, and an optional body
 * (null when empty).
 */
@Data
public class BizMessage {

    private BizMessageTypeEnum bizMessageType;

    private String ticket;

    private byte[] bytes;
}
