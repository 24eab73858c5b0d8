/*
 * Checks FormatUtil's hex and integer helpers: hex parsing takes either letter case while printing
 * gives uppercase, and bytes read as unsigned big-endian at lengths two and four, so 0x01 0x9C is
 * 412 and 0xFF 0xFF is 65535 rather than -1.
 */
package com.dorvonor.easyriding.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilTest {

    @Test
    public void hexRoundTripsInEitherCase() {
        byte[] bytes = FormatUtil.hexStringToByteArray("F05cC80400");
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x5C, (byte) 0xC8, 0x04, 0x00}, bytes);
        assertEquals("F05CC80400", FormatUtil.byteArrayToHexString(bytes));
    }

    @Test
    public void bytesAreReadUnsignedBigEndian() {
        assertEquals(412, FormatUtil.bytesToInt(new byte[]{0x01, (byte) 0x9C}));
        assertEquals(0xFFFF, FormatUtil.bytesToInt(new byte[]{-1, -1}));
        assertEquals(0x00C80401, FormatUtil.bytesToInt(new byte[]{0x00, (byte) 0xC8, 0x04, 0x01}));
        assertEquals(241, FormatUtil.byteToInt((byte) 0xF1));
    }
}
