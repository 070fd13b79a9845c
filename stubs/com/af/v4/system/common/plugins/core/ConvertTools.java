// Replacement of the maker's plugins module class, which can't be had: byte conversions, all
// big-endian as Modbus is.
package com.af.v4.system.common.plugins.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class ConvertTools {
    public static String byteToHexStr(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    public static String bytesToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] hexStrToByte(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** The first four bytes as an IEEE 754 float. */
    public static float bytesToFloat(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getFloat();
    }

    /** The bytes from offset to the end, at most four, as an unsigned number. */
    public static int bytesToInt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = offset; i < bytes.length && i < offset + 4; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** The low 16 bits of the value, as a Modbus register field holds them. */
    public static byte[] intToBytesBig(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static void copyBytes(byte[] dest, byte[] src, int offset) {
        System.arraycopy(src, 0, dest, offset, src.length);
    }
}
