/*
 * Checks the exact bytes ModbusResponseEncoder writes for the factory's read and write-coil
 * requests.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.channel.impl.ModbusResponseEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TCPModbusMessageFactoryTest {

    @Test
    void readHoldingRegistersRequestGoesOutAsModbusTcpFrame() {
        ClientEvent event = new ClientEvent();
        event.setAddress("0002");
        event.setLength(1);
        event.setTransactionId((short) 0x0102);
        EmbeddedChannel channel = new EmbeddedChannel(new ModbusResponseEncoder());

        channel.writeOutbound(new ModbusResponseEncoder.Frame(TCPModbusMessageFactory.newReadReqHeader(event),
                TCPModbusMessageFactory.newReadHoldingRegistersReqPdu(event)));

        ByteBuf frame = channel.readOutbound();
        // 0102 is the transaction id, 0000 the protocol, 0006 the length and 01 the unit; 03 is
        // read holding registers, 0002 the start from address "0002" and 0001 the count from
        // length 1.
        assertEquals("010200000006010300020001", ByteBufUtil.hexDump(frame));
        // readOutbound hands over a reference-counted buffer, so the test releases it.
        frame.release();
    }

    @Test
    void writeSingleCoilRequestTurnsTheCoilOn() {
        EmbeddedChannel channel = new EmbeddedChannel(new ModbusResponseEncoder());

        channel.writeOutbound(new ModbusResponseEncoder.Frame(TCPModbusMessageFactory.newWriteSingleCoilReqHeader(),
                TCPModbusMessageFactory.newWriteSingleCoilReqPdu()));

        ByteBuf frame = channel.readOutbound();
        // 0003 is the transaction id, 0006 the length and 05 write single coil; 00ac is the coil
        // address and ff00 the Modbus value for ON.
        assertEquals("000300000006010500acff00", ByteBufUtil.hexDump(frame));
        frame.release();
    }
}
