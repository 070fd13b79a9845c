/*
 * Passes each batch of received bytes on as one message, without looking for frame boundaries.
 * decode copies the readable bytes into a new unpooled buffer, wraps it in a DefaultByteBufHolder
 * (the message type ModbusTCPChannelHandler reads), and then empties the input.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 解析
 *
 */
@Component
public class ModbusRequestDecoder extends ByteToMessageDecoder {
    private final Logger LOGGER = LoggerFactory.getLogger(ModbusRequestDecoder.class);
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        // The holder owns a separate copy, so clearing the input in finally leaves the emitted
        // message intact and leaves nothing behind to decode again.
        try {
            //重置readerIndex
            byteBuf.resetReaderIndex();
            //copy一份可读的内容
            ByteBuf copiedBuf = Unpooled.copiedBuffer(byteBuf);
            //封装
            DefaultByteBufHolder tcpModbusByteBufHolder = new DefaultByteBufHolder(copiedBuf);
            //添加到需要转换的List
            list.add(tcpModbusByteBufHolder);
        } finally {
            //清空readable字节
            byteBuf.clear();
        }
    }

}
