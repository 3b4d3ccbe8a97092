package com.ixrivex.netty.protocol.biz;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface BizMessageConstants {

    /**
     * Charset of the ticket and of text bodies.
     */
    Charset CHARSET = StandardCharsets.UTF_8;
}
