/*
 * Encodes an outbound MBAP header plus PDU into one Modbus-TCP frame; ModbusSendUtil writes its
 * read requests through it.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;
import com.af.v4.system.common.socket.core.server.modbus.message.PduPayload;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 把 MBAP 头和 PDU 编码为一个 Modbus-TCP 报文
 */
public class ModbusResponseEncoder extends MessageToByteEncoder<ModbusResponseEncoder.Frame> {

    /** 一起写出的 MBAP 头和 PDU */
    public record Frame(MBAPHeader header, PduPayload pdu) {
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Frame frame, ByteBuf out) {
        // Fields go out big-endian in header order: a 2-byte transaction id, protocol id and
        // length, then a 1-byte unit id, for example 0102 0000 0006 01.
        out.writeShort(frame.header().getTransactionId());
        out.writeShort(frame.header().getProtocolId());
        out.writeShort(frame.header().getLength());
        out.writeByte(frame.header().getUnitId());
        // Only the low byte of the short function code is written.
        out.writeByte(frame.pdu().getFunctionCode());
        out.writeBytes(frame.pdu().getData());
    }
}
