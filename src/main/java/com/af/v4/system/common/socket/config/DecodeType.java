/*
 * Ways to turn received bytes into a value; STRING is the configured default.
 */
package com.af.v4.system.common.socket.config;

/**
 * 数据解码方式
 */
public enum DecodeType {
    /** 按原样转为文本 */
    STRING,
    HEX,
    FLOAT,
    BYTE_TO_SCALED_INT
}
