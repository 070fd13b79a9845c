/*
 * Holds one Modbus polling entry bound from the client configuration: which registers to read, how
 * often, how to decode the reply, and the logic name and alias that go with it.
 */
package com.af.v4.system.common.socket.config;

/**
 * 一个轮询事件: 每 time 秒读取从 address 起的 length 个寄存器
 */
public class ClientEvent {
    /** 寄存器地址, 十六进制, 如 0000 */
    private String address;
    /** 寄存器数量 */
    private int length;
    /** 轮询周期, 秒 */
    private long time;
    /**
     * STRING is used when the configuration gives no decode type.
     */
    private DecodeType decodeType = DecodeType.STRING;
    private String alias;
    private String logicName;
    /**
     * Written as the MBAP transaction id of this event's read request; TCPModbusMessageFactoryTest
     * sets 0x0102, and the frame starts with 0102.
     */
    private short transactionId;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public DecodeType getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(DecodeType decodeType) {
        this.decodeType = decodeType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public short getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(short transactionId) {
        this.transactionId = transactionId;
    }
}
