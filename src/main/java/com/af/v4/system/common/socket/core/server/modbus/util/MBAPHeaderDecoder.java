/*
 * Reads the MBAP header from the start of a received buffer and leaves the PDU bytes for the
 * caller.
 */
package com.af.v4.system.common.socket.core.server.modbus.util;

import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;

import io.netty.buffer.ByteBuf;

/**
 * 读取报文开头的7个 MBAP 字节
 */
public class MBAPHeaderDecoder {
    public static MBAPHeader decode(ByteBuf byteBuf) {
        // Each read advances the reader index; with fewer than 7 readable bytes, Netty throws
        // IndexOutOfBoundsException.
        MBAPHeader mbapHeader = new MBAPHeader();
        mbapHeader.setTransactionId(byteBuf.readShort());
        mbapHeader.setProtocolId(byteBuf.readShort());
        mbapHeader.setLength(byteBuf.readShort());
        mbapHeader.setUnitId(byteBuf.readByte());
        return mbapHeader;
    }
}
