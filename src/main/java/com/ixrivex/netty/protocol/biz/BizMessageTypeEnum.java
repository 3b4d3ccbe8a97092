package com.ixrivex.netty.protocol.biz;

/**
 * Message types with the byte each is written as (first byte of a frame).
 */
public enum BizMessageTypeEnum {
    ACTIVE((byte) 1),
    PING((byte) 2),
    PONG((byte) 3),
    REQUEST((byte) 4),
    RESPONSE((byte) 5);

    private final byte type;

    BizMessageTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    /**
     * Null for an unknown byte.
     */
    public static BizMessageTypeEnum get(byte type) {
        for (BizMessageTypeEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
