/*
 * Base for the control screen tests. start clears the BleManager singleton, installs a StandInCar
 * for the given name and kind, and builds ControlActivity around it. open also waits for the link
 * and the opening queries. The helpers reach the fragment and presenter by reflection, tap and
 * wait for commands, read toasts and parse write timings. leave runs after every test and waits
 * for the car to report the link gone.
 */
package com.dorvonor.easyriding.car.controller;

import static org.junit.Assert.assertTrue;

import com.dorvonor.easyriding.data.ble.BleManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.Screen;
import standin.StandInCar;

/**
 * Opens ControlActivity against a new stand-in car, as a new app process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ControlScreenTest {
    /**
     * Set afresh by each start.
     */
    StandInCar car;
    /**
     * Read by start, so a test that changes it must do so before calling start.
     */
    String name = "E7 Scooter";
    Screen screen;

    /** Opens the screen without waiting for the link. */
    void start(String kind) throws Exception {
        // One sandbox serves many tests: start each as a new process would.
        set(BleManager.class, null, "instance", null);
        car = StandInCar.install(name, kind);
        screen = new Screen(Robolectric.buildActivity(ControlActivity.class));
    }

    /** Opens the screen and waits until the car's type is known and the opening queries are answered. */
    void open(String kind) throws Exception {
        start(kind);
        // Ready means a model car exists and the version text has been filled in. The type must
        // also be known, or for a car whose type stays -1, the F04D06 query must have been sent.
        assertTrue(screen.waitFor(5000, () -> presenter().getCar() != null && !screen.text("ver").isEmpty()
                && (presenter().getCar().getType() != -1 || car.commands().contains("F04D06"))));
    }

    ControlPresenter presenter() {
        // Reads the fragment's private mPresenter field.
        return (ControlPresenter) get(DebugFragment.class, fragment(), "mPresenter");
    }

    DebugFragment fragment() {
        // Looked up by its container id in the app module's R class.
        return (DebugFragment) ((ControlActivity) screen.activity).getSupportFragmentManager()
                .findFragmentById(com.dorvonor.ota_1791_2018_e7.R.id.fragment_controller);
    }

    /** Taps the button and waits until the car has received n more commands. */
    void tap(String id, int n) {
        int before = car.commands().size();
        screen.tap(id);
        // At least n, since the car may receive further commands while this waits.
        assertTrue(id, screen.waitFor(3000, () -> car.commands().size() >= before + n));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void leave() {
        // Skipped when no screen was opened or it is already destroyed, so a test may call this
        // itself.
        if (screen != null && !screen.activity.isDestroyed()) screen.perform("leave");
        if (car != null) screen.waitFor(5000, () -> !car.linked());
    }

    /** The time of a write recorded by the car, in ms from the connection. */
    static long millis(String write) {
        // Reads the digits between the first character and the first "ms".
        return Long.parseLong(write.substring(1, write.indexOf("ms")));
    }

    static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Wrapped as unchecked so that get can be used inside the lambdas given to waitFor.
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> c, Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
