/*
 * Presses the control screen's buttons, or calls the presenter directly, against a StandInCar. It
 * checks the exact hex commands the car receives, their order and spacing, the toasts shown and
 * the model flags that follow. Each test opens the screen for one car kind through the inherited
 * open. tap then waits for a known number of new commands before last reads them. commands() holds
 * bare hex commands, while writes() holds the timed write records that millis reads.
 */
package com.dorvonor.easyriding.car.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** Each command button reaches the car. */
public class ControlCommandsTest extends ControlScreenTest {

    /**
     * Throws when fewer than n commands have been recorded, so it is used only after tap or
     * waitFor has seen them arrive.
     */
    private List<String> last(int n) {
        List<String> commands = car.commands();
        return commands.subList(commands.size() - n, commands.size());
    }

    @Test
    public void releaseAndResetSpeedLimit() throws Exception {
        open("3432");
        // Each speed button sends two commands, so tap waits for both before last(2) reads them.
        tap("releaseSpd", 2);
        assertEquals(List.of("F0520232196A02", "F04C0303"), last(2));
        assertEquals("release Spd success", toast());
        tap("resetSpd", 2);
        assertEquals(List.of("F0520232199C01", "F04C0303"), last(2));
        assertEquals("reset Spd success", toast());
    }

    @Test
    public void resetRestoresCar() throws Exception {
        open("3432");
        screen.type("setOdm", "5");
        // The odometer is made non-zero first, so that reading 0 afterwards proves the reset took
        // effect.
        assertTrue(screen.waitFor(3000, () -> car.odometer() > 0));
        tap("reset", 1);
        assertEquals(List.of("F066FF"), last(1));
        assertEquals("重置成功", toast());
        assertEquals(0, car.odometer());
    }

    @Test
    public void resetOdmOn3432CarSendsReset() throws Exception {
        open("3432");
        tap("resetOdm", 1);
        // Same command as the reset button; only the toast differs.
        assertEquals(List.of("F066FF"), last(1));
        assertEquals("Pls restart device to active.", toast());
    }

    @Test
    public void setOdmWritesOdometerForCarType() throws Exception {
        open("3432");
        // 1 km: 1224 wheel turns, three bytes low first.
        screen.type("setOdm", "1");
        assertTrue(screen.waitFor(3000, () -> car.commands().contains("F0664004C80400")));
        assertEquals(1224, car.odometer());
        // Clearing the field writes a zero odometer rather than sending nothing.
        screen.type("setOdm", "");
        assertTrue(screen.waitFor(3000, () -> last(1).equals(List.of("F0664004000000"))));
        assertEquals(0, car.odometer());
        // Too large for an int: nothing is sent.
        int sent = car.commands().size();
        screen.type("setOdm", "99999999999");
        // Nothing arrives to wait for, so a fixed pause lets any stray command land before the
        // count is compared.
        screen.waitMs(300);
        assertEquals("invalid number: 99999999999", toast());
        assertEquals(sent, car.commands().size());
    }

    @Test
    public void commandsOf8258CarFollowItsType() throws Exception {
        open("8258");
        // resetOdm writes 0 through setOdm's other form; cruise takes register 0x13.
        screen.tap("resetOdm");
        assertTrue(screen.waitFor(3000, () -> car.commands().contains("F05C000000")));
        tap("cruiseOn", 1);
        assertEquals(List.of("F04C1301"), last(1));
        tap("cruiseOff", 1);
        assertEquals(List.of("F04C1300"), last(1));
    }

    @Test
    public void zeroStartButtons() throws Exception {
        open("3432");
        tap("b2sOff", 1);
        assertEquals(List.of("F04C0200"), last(1));
        // The model flag is updated after the command, hence the wait.
        assertTrue(screen.waitFor(3000, () -> presenter().getCar().isZeroStarted));
        tap("b2sOn", 1);
        assertEquals(List.of("F04C0201"), last(1));
        assertTrue(screen.waitFor(3000, () -> !presenter().getCar().isZeroStarted));
    }

    @Test
    public void cruiseOn3432Car() throws Exception {
        open("3432");
        // The same buttons as on the 8258 car send different commands, so the command set follows
        // the car type.
        tap("cruiseOn", 1);
        assertEquals(List.of("F04C1701"), last(1));
        tap("cruiseOff", 1);
        assertEquals(List.of("F04C1700"), last(1));
    }

    @Test
    public void presetsSendTheirListsSpacedOut() throws Exception {
        open("3432");
        String[][] presets = {
                {"powerUp", "F04C143C08"},
                {"km20Mode", "F0520332157A003217CC0032189C01", "F04C0301", "F04C0303"},
                {"km25Mode", "F052033215CC00321798013218FE01", "F04C0301", "F04C0303"},
                {"childrenMode", "F0520332157A003217CC0032183201", "F04C0301", "F04C0303"},
                {"init", "F052033214F500321698013219A102", "F04C0604", "F04C1701", "F04C0201", "F04C0301", "F04C0303"},
                {"km2mile", "F04C153E"},
                {"mile2km", "F04C1564"},
        };
        for (String[] preset : presets) {
            // The row is the button id followed by its commands in order. Counting writes
            // beforehand picks out this preset's records.
            int before = car.writes().size();
            tap(preset[0], preset.length - 1);
            assertEquals(preset[0], List.of(preset).subList(1, preset.length), last(preset.length - 1));
            List<String> sent = car.writes().subList(before, before + preset.length - 1);
            for (int i = 1; i < sent.size(); i++) {
                // Consecutive writes of one preset must be at least 120 ms apart. A single-command
                // row skips this loop.
                assertTrue(sent.toString(), millis(sent.get(i)) - millis(sent.get(i - 1)) >= 120);
            }
        }
    }

    @Test
    public void childrenModeOffAndOn() throws Exception {
        open("3432");
        tap("releaseSpeed", 2);
        assertEquals(List.of("F052033216F50032199801321CA602", "F04C0303"), last(2));
        assertEquals("children mode off!", toast());
        // No button is used here: the presenter call alone must send the pair.
        presenter().childrenMode(true);
        assertTrue(screen.waitFor(3000, () -> last(2).equals(List.of("F052033216CC003219F500321CF500", "F04C0301"))));
        // Lets the main looper run, so that the toast posted after the commands is shown before it
        // is read.
        screen.idle();
        assertEquals("children mode on!", toast());
    }

    @Test
    public void lockAndUnlock() throws Exception {
        open("3432");
        // The locked flag follows the car's answer, so it is awaited rather than read at once.
        presenter().lock(true);
        assertTrue(screen.waitFor(3000, () -> presenter().getCar().isLocked));
        assertEquals(List.of("F041"), last(1));
        tap("unlock", 1);
        assertEquals(List.of("F042"), last(1));
        assertTrue(screen.waitFor(3000, () -> !presenter().getCar().isLocked));
    }

    @Test
    public void testModeOnAndOff() throws Exception {
        open("3432");
        tap("test_mode_on", 1);
        assertEquals(List.of("F04C0601"), last(1));
        assertEquals("test Mode On", toast());
        tap("test_mode_off", 1);
        assertEquals(List.of("F04C0600"), last(1));
        assertEquals("test Mode Off", toast());
    }
}
