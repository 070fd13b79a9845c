/*
 * Builds read holding registers requests from polling events and writes them to the device channel
 * registered under the given address.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.channel.impl.ModbusResponseEncoder;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 向已连接的 Modbus 设备发送请求
 */
public class ModbusSendUtil {
    private static final AtomicInteger TRANSACTION_COUNTER = new AtomicInteger();

    /**
     * 每个请求一个新的事务标识符
     */
    public static short getTransactionIdentifier() {
        // Starts at 1; past 32767 the cast wraps to -32768, and the 65536th call returns 0.
        return (short) TRANSACTION_COUNTER.incrementAndGet();
    }

    /**
     * 向 address 上连接的设备发送读保持寄存器请求
     */
    public static void readData(String address, ClientEvent event) {
        MBAPHeader header = TCPModbusMessageFactory.newReadReqHeader(event);
        PduPayload pdu = TCPModbusMessageFactory.newReadHoldingRegistersReqPdu(event);
        // Throws NullPointerException when no channel is registered under address, that is, before
        // start has connected.
        ChannelManager.getChannelMap().get(address).writeAndFlush(new ModbusResponseEncoder.Frame(header, pdu));
    }
}
