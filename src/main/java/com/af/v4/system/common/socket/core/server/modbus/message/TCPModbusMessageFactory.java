/*
 * Builds the two halves of a Modbus TCP request frame. The MBAP header carries a transaction id,
 * protocol id 0, unit id 1 and length 6. The PDU payload carries a function code and four data
 * bytes: the hex address converted from byte 0 and the quantity or value from byte 2. The read
 * builders take their address and quantity from a ClientEvent, and the header echoes the event's
 * transaction id. The write builders use a fixed address, value and transaction id. Every PDU
 * builder returns null when setData rejects the bytes, so callers must handle null.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.ClientEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus-TCP报文包工厂类。用于构造具体的MBAP头部实例和PDU请求报文实例
 */
public class TCPModbusMessageFactory {
    /** logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(TCPModbusMessageFactory.class);
    /** Modbus的协议号 0x0 */
    public static final short PROTOCOLID = 0x0;
    /**
     * 读请求的通用报文头
     *
     * @return 读请求的通用报文头
     */
    public static MBAPHeader newReadReqHeader(ClientEvent event) {
        // The unit id is fixed at 1 for every request, whatever the event.
        byte unitId = 1;
        // 消息事务元标识符
        short transactionId = event.getTransactionId();
        // 协议标识符 MODBUS PROTOCOL 为0x0
        short protocolId = PROTOCOLID;
        // 长度 通用读请求长度固定为6
        short length = 6;

        // 构造MBAP头
        MBAPHeader mbapHeader = new MBAPHeader();
        mbapHeader.setTransactionId(transactionId);
        mbapHeader.setProtocolId(protocolId);
        mbapHeader.setUnitId(unitId);
        mbapHeader.setLength(length);

        //返回请求头
        return mbapHeader;
    }

    /**
     * 读线圈的请求报文
     *
     * @return 读线圈的请求PDU报文
     */
    public static PduPayload newReadCoilsReqPdu(ClientEvent event) {
        PduPayload pduPayload = new PduPayload();
        // The hex address fills the PDU from byte 0, so a four-digit string such as "00AC"
        // supplies the two start-address bytes.
        String address = event.getAddress();
        // The event's length is used as the number of coils to read and is written from byte 2.
        int quantity = event.getLength();
        // 消息数据长度 共4个字节
        short bytelength = 4;
        // 消息数据
        byte[] pduBytes = new byte[4];
        // 功能码
        // 01 读线圈 02 读离散量
        short functionCode = 1;
        pduPayload.setFunctionCode(functionCode);
        // 数据
        pduPayload.setDataLength(bytelength);
        // 直接原生插入
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(address), 0);
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(quantity), 2);
        try {
            // setData's IllegalArgumentException is caught and logged, so the caller gets null
            // rather than an exception.
            pduPayload.setData(pduBytes);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
        // 返回请求报文
        return pduPayload;
    }

    /**
     * 读保持寄存器的请求报文
     *
     * @return 读保持寄存器的请求PDU报文
     */
    public static PduPayload newReadHoldingRegistersReqPdu(ClientEvent event) {
        // This uses the same byte layout as the coil request and differs only in function code 3.
        PduPayload pduPayload = new PduPayload();
        String address = event.getAddress();
        int quantity = event.getLength();
        // 消息数据长度 共4个字节
        short bytelength = 4;
        // 消息数据
        byte[] pduBytes = new byte[4];
        // 功能码
        // 03 读保持寄存器
        short functionCode = 3;
        pduPayload.setFunctionCode(functionCode);
        // 数据
        pduPayload.setDataLength(bytelength);
        // 直接原生插入
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(address), 0);
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(quantity), 2);
        try {
            pduPayload.setData(pduBytes);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
        // 返回请求报文
        return pduPayload;
    }

    /**
     * 写单个线圈的通用报文头
     *
     * @return 写单个线圈的请求报文头
     */
    public static MBAPHeader newWriteSingleCoilReqHeader() {
        // The transaction id is the constant 0x03 rather than a per-request id, so every
        // write-coil request carries the same id.
        byte unitId = 1;
        // 消息事务元标识符
        short transactionId = 0x03;
        // 协议标识符 MODBUS PROTOCOL 为0x0
        short protocolId = PROTOCOLID;
        // 长度 固定为6
        short length = 6;

        // 构造MBAP头
        MBAPHeader mbapHeader = new MBAPHeader();
        mbapHeader.setTransactionId(transactionId);
        mbapHeader.setProtocolId(protocolId);
        mbapHeader.setUnitId(unitId);
        mbapHeader.setLength(length);

        return mbapHeader;
    }


    /**
     * Takes no input: the coil address "00AC" and the value 0xFF00 are fixed, so every call builds
     * the same four data bytes.
     */
    public static PduPayload newWriteSingleCoilReqPdu() {
        PduPayload pduPayload = new PduPayload();
        String address = "00AC";
        // 写入的值
        int values = 0xFF00;
        // 消息数据长度 共4个字节
        short bytelength = 4;
        // 消息数据
        byte[] pduBytes = new byte[4];
        // 功能码
        // 05 写单个线圈
        short functionCode = 0x05;
        pduPayload.setFunctionCode(functionCode);
        // 数据
        pduPayload.setDataLength(bytelength);
        // 直接原生插入
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(address), 0);
        // This value fills bytes 2-3 as the coil value; in standard Modbus an ON coil is 0xFF00.
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(values), 2);
        try {
            pduPayload.setData(pduBytes);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }

        // 返回请求报文
        return pduPayload;
    }




    /**
     * 写单个寄存器的通用报文头
     *
     * @return 写单个寄存器的请求报文头
     */
    public static MBAPHeader newWriteSingleRegisterReqHeader() {
        // The transaction id is the constant 0x04, which differs from the 0x03 used in the
        // write-coil header.
        byte unitId = 1;
        // 消息事务元标识符
        short transactionId = 0x04;
        // 协议标识符 MODBUS PROTOCOL 为0x0
        short protocolId = PROTOCOLID;
        // 长度 固定为6
        short length = 6;

        // 构造MBAP头
        MBAPHeader mbapHeader = new MBAPHeader();
        mbapHeader.setTransactionId(transactionId);
        mbapHeader.setProtocolId(protocolId);
        mbapHeader.setUnitId(unitId);
        mbapHeader.setLength(length);

        return mbapHeader;
    }


    /**
     * Takes no input: register "00AC" and value 0x1b, which is 27, are fixed, so every call builds
     * the same request.
     */
    public static PduPayload newWriteSingleRegisterReqPdu() {
        PduPayload pduPayload = new PduPayload();
        String address = "00AC";
        // 写入的值
        int values = 0x1b;
        // 消息数据长度 共4个字节
        short bytelength = 4;
        // 消息数据
        byte[] pduBytes = new byte[4];
        // 功能码
        // 06 写单个寄存器
        short functionCode = 0x06;
        pduPayload.setFunctionCode(functionCode);
        // 数据
        pduPayload.setDataLength(bytelength);
        // 直接原生插入
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(address), 0);
        // The register value is written from byte 2, after the two address bytes, in the same way
        // as the coil value.
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(values), 2);
        try {
            pduPayload.setData(pduBytes);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }

        // 返回请求报文
        return pduPayload;
    }


}
