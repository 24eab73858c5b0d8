/*
 * Conversions between hex strings, byte arrays and unsigned integers used for car commands and
 * frames.
 */
package com.dorvonor.easyriding.utils;

public class FormatUtil {

    /**
     * "F04D02" gives {0xF0, 0x4D, 0x02}; either case is read.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd length drops the last character. A non-hex pair makes parseInt throw
        // NumberFormatException, and an empty string gives an empty array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper case, no separators.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes to two digits: -1 prints as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Unsigned, big-endian: {0x01, 0x9C} gives 412.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Only the last four bytes survive; with exactly four, a first byte of 0x80 or more
            // gives a negative result.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }
}
