/*
 * Builds the byte arrays for two OTA protocols from one firmware image. Blocks are numbered from
 * zero, and every packet method needs an index below getTotal(). The 3432 form is a header command
 * followed by bare numbered blocks. The 8258 form is prepare and start commands, CRC-checked
 * blocks, and a closing command with the last index.
 */
package com.dorvonor.easyriding.utils;

import java.util.Arrays;

/**
 * Splits a firmware image into OTA packets: 16 data bytes a block, the last one padded with 0xFF.
 */
public class OtaHelper {
    private static final int BLOCK = 16;
    private final byte[] data;

    public OtaHelper(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The number of 16-byte blocks.
     */
    public int getTotal() {
        // Rounds up: a 33-byte image gives (33 + 15) / 16 = 3 blocks.
        return (data.length + BLOCK - 1) / BLOCK;
    }

    /**
     * 3432: the image's 16-byte header.
     */
    public byte[] getOtaPrepareCmd3432() {
        // An image shorter than 16 bytes is padded with zeros here.
        return Arrays.copyOf(data, BLOCK);
    }

    /**
     * 3432: the block number, little-endian, then the block.
     */
    public byte[] getPackage3432(int index) {
        byte[] packet = new byte[2 + BLOCK];
        fillPacket(packet, index);
        return packet;
    }

    /**
     * 8258: 0xFF00, little-endian.
     */
    public byte[] getOtaPrepareCmd() {
        return new byte[]{0x00, (byte) 0xFF};
    }

    /**
     * 8258: 0xFF01, little-endian.
     */
    public byte[] getOtaStartCmd() {
        return new byte[]{0x01, (byte) 0xFF};
    }

    /**
     * 8258: the index, the block and a CRC-16 over those 18 bytes, all little-endian.
     */
    public byte[] getPackage(int index) {
        byte[] packet = new byte[2 + BLOCK + 2];
        fillPacket(packet, index);
        // The CRC covers the index and data bytes, not its own two bytes, and is stored low byte
        // first.
        int crc = crc16(packet, 2 + BLOCK);
        packet[2 + BLOCK] = (byte) crc;
        packet[2 + BLOCK + 1] = (byte) (crc >> 8);
        return packet;
    }

    /**
     * 8258: 0xFF02, then the last index and its complement, all little-endian.
     */
    public byte[] getLastPackageCmd(int total) {
        int last = total - 1;
        // For total 3, last is 2: bytes 02 00, then ~2 = 0xFFFD as FD FF.
        return new byte[]{0x02, (byte) 0xFF, (byte) last, (byte) (last >> 8),
                (byte) ~last, (byte) (~last >> 8)};
    }

    private void fillPacket(byte[] packet, int index) {
        // Only 16 bits of the index are kept, so an index above 65535 wraps.
        packet[0] = (byte) index;
        packet[1] = (byte) (index >> 8);
        // Filled first so that a short last block keeps 0xFF in the bytes the image does not
        // reach.
        Arrays.fill(packet, 2, 2 + BLOCK, (byte) 0xFF);
        int from = index * BLOCK;
        // Math.min trims the copy for the last block. An index at or beyond getTotal() gives a
        // negative length and arraycopy throws.
        System.arraycopy(data, from, packet, 2, Math.min(BLOCK, data.length - from));
    }

    /**
     * CRC-16 with polynomial 0xA001 (reflected 0x8005), starting at 0xFFFF.
     */
    static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // >>> keeps the value unsigned. Each step shifts one bit out and folds in 0xA001
                // when that bit was 1.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
