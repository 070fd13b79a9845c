/*
 * Holds the four MBAP fields read from or written to a Modbus-TCP frame.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

/**
 * Modbus-TCP 报文的 MBAP 头, 共7个字节
 */
public class MBAPHeader {
    /** 事务元标识符 */
    private short transactionId;
    /** 协议标识符 */
    private short protocolId;
    /** 其后的字节数 */
    private short length;
    /** 单元标识符 */
    private byte unitId;

    /**
     * Java shorts are signed, so values above 32767 read back negative; mask with 0xFFFF for the
     * unsigned value.
     */
    public short getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(short transactionId) {
        this.transactionId = transactionId;
    }

    public short getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(short protocolId) {
        this.protocolId = protocolId;
    }

    /**
     * Counts the unit id and PDU bytes, for example 6 for a read request with four data bytes.
     */
    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public byte getUnitId() {
        return unitId;
    }

    public void setUnitId(byte unitId) {
        this.unitId = unitId;
    }
}
