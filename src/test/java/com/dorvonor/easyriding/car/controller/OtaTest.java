/*
 * Flashes the firmware bundled in the app's assets to a 3432 StandInCar through the OTA button and
 * follows the screen while it runs. The first test checks the disabled buttons and the percentage
 * label during the update, and the restored state, progress and vibration afterwards. It also
 * checks that the image written to the files dir and the one the car received both match the
 * asset. The second makes the car refuse block writes and checks that the update ends in an error
 * with the buttons restored.
 */
package com.dorvonor.easyriding.car.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Vibrator;
import android.widget.ProgressBar;

import com.dorvonor.easyriding.data.ble.BleManager;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The bundled firmware is flashed to a 3432 car. */
public class OtaTest extends ControlScreenTest {

    @Test
    public void otaFlashesBundledFirmware() throws Exception {
        open("3432");
        screen.tap("ota");
        assertEquals("Start Update!", toast());
        // Both OTA and reset stay disabled for the whole update.
        assertFalse(screen.view("ota").isEnabled());
        assertFalse(screen.view("reset").isEnabled());
        // While running, the label shows a percentage from 1% to 99%.
        assertTrue(screen.waitFor(20000, () -> screen.text("ota").matches("[1-9][0-9]?%")));
        assertFalse(screen.view("reset").isEnabled());
        // The whole image may take up to a minute to go through.
        assertTrue(screen.waitFor(60000, () -> "Update successfully!".equals(toast())));

        assertEquals("OTA", screen.text("ota"));
        assertTrue(screen.view("ota").isEnabled() && screen.view("reset").isEnabled());
        assertEquals(100, ((ProgressBar) screen.view("otaProgressBar")).getProgress());
        Vibrator vibrator = screen.activity.getSystemService(Vibrator.class);
        // Success is marked by a 300 ms vibration.
        assertEquals(300, Shadows.shadowOf(vibrator).getMilliseconds());
        byte[] asset;
        try (InputStream in = screen.activity.getAssets().open("bk3432_g4_haslock_1791_2018_20241028_fix_e7_ota.bin")) {
            asset = in.readAllBytes();
        }
        // The asset is first copied to ota.bin in the files dir, and the car's received image must
        // equal it byte for byte.
        assertArrayEquals(asset, Files.readAllBytes(new File(screen.activity.getFilesDir(), "ota.bin").toPath()));
        assertArrayEquals(asset, car.image());
        // Write records name the short characteristic id, so this shows that FFC1 was used.
        assertTrue(car.writes().stream().anyMatch(w -> w.contains(" FFC1 ")));
    }

    @Test
    public void refusedBlockEndsOtaWithError() throws Exception {
        open("3432");
        // From now on every write to FFC2 fails, so the first block already ends the update.
        car.refuse(BleManager.UUID_OTA_3432_FFC2);
        screen.tap("ota");
        assertTrue(screen.waitFor(5000, () -> "Update error!".equals(toast())));
        assertEquals("OTA", screen.text("ota"));
        assertTrue(screen.view("ota").isEnabled() && screen.view("reset").isEnabled());
    }
}
