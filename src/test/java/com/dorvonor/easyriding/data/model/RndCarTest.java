/*
 * Feeds hand-built byte arrays to RndCar and checks the fields it decodes, one board type at a
 * time, so the expected numbers pin down how each type reads the same status layout and the short
 * F1 replies.
 */
package com.dorvonor.easyriding.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RndCarTest {

    /** A 20-byte frame: max rpm, state, mode, rpm, voltage, turns, flags, byte 18 and byte 19. */
    private static byte[] frame(int maxRpm, int state, int mode, int rpm, int voltage, int turns, int flags, int b18, int b19) {
        // Fields go big-endian at the indices RndCar reads: rpm 500 becomes 0x01, 0xF4 at indices
        // 6 and 7.
        return new byte[]{0, 0, (byte) (maxRpm >> 8), (byte) maxRpm, (byte) state, (byte) mode, (byte) (rpm >> 8), (byte) rpm,
                (byte) (voltage >> 8), (byte) voltage, (byte) (turns >> 24), (byte) (turns >> 16), (byte) (turns >> 8), (byte) turns,
                (byte) flags, 0, 0, 0, (byte) b18, (byte) b19};
    }

    private static RndCar car(int type) {
        RndCar car = new RndCar(type);
        car.StopTimer();
        return car;
    }

    @Test
    public void type3FrameInvertsZeroStartAndKeepsCruise() {
        RndCar car = car(3);
        // Flags 1|2|16 set the imperial, zero-start and lock bits; type 3 reads the zero-start bit
        // inverted and still reports cruise with bit 4 clear.
        car.onReceivedBytes(frame(412, 0, 1, 500, 4150, 100000, 1 | 2 | 16, 80, 0));
        assertTrue(car.isImperialUnits);
        assertFalse(car.isZeroStarted);
        assertTrue(car.isLocked);
        assertTrue(car.isCruised);
        assertEquals(80, car.batteryPercent);
        assertEquals(41.5f, car.voltage, 0.001f);
        // 500 rpm is 24.804 km/h, and times 0.6214 for imperial units that gives 15.413; likewise
        // 100000 turns count as 81.68 km.
        assertEquals(15.413f, car.speed, 0.001f);
        assertEquals(81.68f * 0.6214f, car.mileage, 0.001f);
        assertEquals(100000, car.startRotates);
        assertTrue(car.isRun);

        RndCar type2 = car(2);
        type2.onReceivedBytes(frame(412, 0, 1, 0, 4150, 0, 0, 80, 0));
        assertFalse(type2.isCruised);
        assertTrue(type2.isZeroStarted);
        assertEquals(0f, type2.speed, 0.001f);
    }

    @Test
    public void type8258StatusFrame() {
        RndCar car = car(-1);
        // With bytes 18 and 19 zero, voltage 669 still gives 35 % and 36.008 V, and 412 rpm gives
        // a max speed of 20 where type 0 gives 60.
        car.onReceivedBytes(frame(412, 0x40, 0, 0, 669, 1224, 0, 0, 0));
        assertEquals(20f, car.getMaxSpeed(), 0f);
        assertTrue(car.isLocked);
        assertEquals(35, car.batteryPercent);
        assertEquals(36.008f, car.voltage, 0.001f);
        assertEquals(0f, car.speed, 0.001f);
        // While riding (state 5) the battery percent is kept.
        car.onReceivedBytes(frame(412, 5, 0, 0, 772, 1224, 0, 0, 0));
        assertEquals(35, car.batteryPercent);
        assertFalse(car.isLocked);
        assertEquals(100f, car.voltage2BatteryPercent(800), 0f);
        assertEquals(0f, car.voltage2BatteryPercent(582), 0f);
    }

    @Test
    public void type8258Responses() {
        RndCar car = car(-1);
        // Replies are F1, a code and two value bytes: 0x11 sets the mode, 0x06 with 1 clears zero
        // start and with 0 sets it, and 0x13 with 0 clears cruise.
        car.onReceivedBytes(new byte[]{(byte) 0xF1, 0x11, 0x00, 0x02});
        assertEquals(2, car.currentMode);
        car.onReceivedBytes(new byte[]{(byte) 0xF1, 0x06, 0x00, 0x01});
        assertFalse(car.isZeroStarted);
        car.onReceivedBytes(new byte[]{(byte) 0xF1, 0x06, 0x00, 0x00});
        assertTrue(car.isZeroStarted);
        car.onReceivedBytes(new byte[]{(byte) 0xF1, 0x13, 0x00, 0x00});
        assertFalse(car.isCruised);
    }

    @Test
    public void genericFrameInMode3() {
        RndCar car = car(0);
        // Mode 3 scales the 500 rpm speed by 1.05, type 0 reads flags 2|4 uninverted, and byte 19
        // becomes the battery percent.
        car.onReceivedBytes(frame(412, 0, 3, 500, 4150, 0, 2 | 4, 0, 55));
        assertEquals(60f, car.getMaxSpeed(), 0f);
        assertEquals(24.804f * 1.05f, car.speed, 0.001f);
        assertTrue(car.isZeroStarted);
        assertTrue(car.isCruised);
        assertEquals(55, car.batteryPercent);
    }

    @Test
    public void shortType3FrameEndingIn1IsIgnored() {
        RndCar car = car(3);
        car.onReceivedBytes(new byte[]{(byte) 0xF1, 0x4D, 0x02, 0x01});
        assertEquals(0, car.state);
        assertEquals(0f, car.getMaxSpeed(), 0f);
        assertEquals(0.3f, car(7).rpm2spd(500), 0f);
    }
}
