/*
 * Holds a Modbus function code and its data bytes, with a cap on data length that setData
 * enforces.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import java.util.Arrays;

/**
 * Modbus 报文的 PDU: 功能码和数据
 */
public class PduPayload {
    private short functionCode;
    private short dataLength;
    private byte[] data;

    public short getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(short functionCode) {
        this.functionCode = functionCode;
    }

    public void setDataLength(short dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @throws IllegalArgumentException 数据超出先前设置的数据长度时
     */
    public void setData(byte[] data) {
        // dataLength starts at 0, so setDataLength must come first, or any non-empty data is
        // rejected.
        if (data.length > dataLength) {
            throw new IllegalArgumentException("数据长度" + data.length + "超出" + dataLength);
        }
        this.data = data;
    }

    /**
     * 读响应的数值字节, 即字节数之后的数据
     */
    public byte[] getRealData() {
        // data[0] is the byte count, masked to 0..255; {02, 0A, 0B} yields {0A, 0B}, and a count
        // past the end pads with zeros.
        return Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xFF));
    }
}
