/*
 * Checks how OtaHelper cuts a 40-byte image holding the values 0 to 39 into 16-byte blocks and
 * command packets for both the 3432 and the 8258 protocol.
 */
package com.dorvonor.easyriding.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class OtaHelperTest {
    private final byte[] image = new byte[40];

    {
        // Initializers run in textual order, so the image is filled before the ota field below
        // hands it to OtaHelper; JUnit builds a fresh instance, and so a fresh image, for each
        // test.
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
    }

    private final OtaHelper ota = new OtaHelper(image);

    @Test
    public void packets3432() {
        // 40 bytes in 16-byte blocks round up to 3 blocks.
        assertEquals(3, ota.getTotal());
        assertArrayEquals(Arrays.copyOf(image, 16), ota.getOtaPrepareCmd3432());
        byte[] second = ota.getPackage3432(1);
        assertEquals(18, second.length);
        // The block index 1 comes first, low byte first, then the data from offset 16.
        assertArrayEquals(new byte[]{1, 0, 16, 17}, Arrays.copyOf(second, 4));
        // The last block holds 8 bytes and is padded with 0xFF.
        byte[] last = ota.getPackage3432(2);
        assertArrayEquals(new byte[]{2, 0, 32, 33, 34, 35, 36, 37, 38, 39, -1, -1, -1, -1, -1, -1, -1, -1}, last);
    }

    @Test
    public void packets8258() {
        assertArrayEquals(new byte[]{0x00, (byte) 0xFF}, ota.getOtaPrepareCmd());
        assertArrayEquals(new byte[]{0x01, (byte) 0xFF}, ota.getOtaStartCmd());
        byte[] packet = ota.getPackage(0);
        assertEquals(20, packet.length);
        // CRC-16 (0xA001, from 0xFFFF) over index and data, low byte first.
        byte[] check = new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39};
        assertEquals(0x4B37, OtaHelper.crc16(check, check.length));
        int crc = OtaHelper.crc16(packet, 18);
        assertEquals((byte) crc, packet[18]);
        assertEquals((byte) (crc >> 8), packet[19]);
        // For 3 blocks the last index, 2, follows 02 FF low byte first, then its complement
        // 0xFFFD, also low byte first.
        assertArrayEquals(new byte[]{0x02, (byte) 0xFF, 0x02, 0x00, (byte) 0xFD, (byte) 0xFF}, ota.getLastPackageCmd(3));
    }
}
