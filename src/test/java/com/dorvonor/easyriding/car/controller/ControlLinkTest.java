/*
 * Follows the control screen's link to the car, from the connecting dialog to the car type,
 * frames, version query and leaving. Most tests use open, which waits for the link and the opening
 * queries. Those that must see the screen before it connects use start. Frames are pushed in with
 * car.sendFrame and checked through the presenter's model, the screen text or a proxy view. The
 * car's write records also show which queries the presenter sent and when.
 */
package com.dorvonor.easyriding.car.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The control screen's link to the car: connecting, frames, the version, leaving. */
public class ControlLinkTest extends ControlScreenTest {

    @Test
    public void opening3432CarConnectsAndProbesType3() throws Exception {
        // start rather than open, so the dialog can be seen before the link is up.
        start("3432");
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertEquals("Connecting…", ((MaterialDialog) connecting).getContentView().getText().toString());
        assertTrue(connecting.isShowing());
        assertEquals("E7 Scooter", screen.text("model"));
        // A non-null model car marks the point at which the link is up and the type probe has
        // finished.
        assertTrue(screen.waitFor(5000, () -> presenter().getCar() != null));
        assertFalse(connecting.isShowing());
        assertEquals("Connected", toast());
        assertEquals(3, presenter().getCar().getType());
    }

    @Test
    public void carNamedS4IsType0() throws Exception {
        // Set before start, since start passes name to StandInCar.install. The name alone makes
        // this 8258 car type 0.
        name = "S4 Scooter";
        start("8258");
        assertTrue(screen.waitFor(5000, () -> presenter().getCar() != null));
        assertEquals(0, presenter().getCar().getType());
    }

    @Test
    public void eachFrameReachesViewOnce() throws Exception {
        open("3432");
        List<byte[]> got = new ArrayList<>();
        // The proxy records only onReceivedDataBytes. It returns null from every call, so only
        // view methods with void or object results can be invoked on it.
        presenter().takeView((ControlContract$View) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ControlContract$View.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onReceivedDataBytes")) got.add((byte[]) args[0]);
                    return null;
                }));
        byte[] frame = new byte[20];
        frame[18] = 55;
        car.sendFrame(frame);
        screen.waitMs(500);
        // Exactly one copy must arrive, neither dropped nor delivered twice.
        assertEquals(1, got.stream().filter(f -> Arrays.equals(f, frame)).count());
    }

    @Test
    public void framesFrom8258CarFeedModelAndQueryBurstOnce() throws Exception {
        open("8258");
        // An 8258 car named E7 keeps type -1, which is why open waits for the F04D06 query
        // instead.
        assertEquals(-1, presenter().getCar().getType());
        assertTrue(screen.waitFor(3000, () -> car.commands().contains("F04D06")));
        List<String> writes = car.writes();
        // Keeps only the writes of these three queries, which must be sent once each, in this
        // order and at least 60 ms apart.
        List<String> burst = writes.stream().filter(w -> w.matches(".* SET F04D(11|13|06)")).toList();
        assertEquals(3, burst.size());
        assertTrue(burst.get(0).endsWith("F04D11") && burst.get(1).endsWith("F04D13") && burst.get(2).endsWith("F04D06"));
        assertTrue(millis(burst.get(1)) - millis(burst.get(0)) >= 60);
        // The frame's max speed (412 rpm) reached the model; the voltage line shows bytes 8-9.
        assertEquals(20f, presenter().getCar().getMaxSpeed(), 0f);
        assertEquals("主板读取电压：7.0V", screen.text("v"));

        // An all-0xFF frame is dropped: had the model taken it, its max speed would differ.
        byte[] ff = new byte[20];
        Arrays.fill(ff, (byte) -1);
        car.sendFrame(ff);
        // The pause gives the dropped frame time to reach the model, had it been taken, and to
        // trigger a second query.
        screen.waitMs(700);
        assertEquals(20f, presenter().getCar().getMaxSpeed(), 0f);
        assertEquals(1, Collections.frequency(car.commands(), "F04D11"));

        // A new max speed on the car makes the presenter ask for the mode again.
        tap("releaseSpd", 2);
        assertTrue(screen.waitFor(3000, () -> Collections.frequency(car.commands(), "F04D11") == 2));
        assertEquals(31f, presenter().getCar().getMaxSpeed(), 0f);
    }

    @Test
    public void versionQueryShowsCarsReply() throws Exception {
        open("3432");
        assertTrue(screen.waitFor(3000, () -> screen.text("ver").equals("BT version：4D020107")));
        // F04D02 is the first command sent on the link.
        assertEquals("F04D02", car.commands().get(0));
    }

    @Test
    public void reopenedScreenQueriesVersionAgain() throws Exception {
        open("3432");
        // A long first visit: the screen has counted past its last query.
        for (int i = 0; i <= 100; i++) fragment().onReceivedDataBytes(new byte[20]);
        // leave is also the @After method; calling it here is harmless, because it skips a
        // destroyed activity.
        leave();
        open("3432");
        // start installs a new car, so index 0 is the first command of the second visit.
        assertEquals("F04D02", car.commands().get(0));
    }

    @Test
    public void backAsksBeforeDisconnectingAndFinishes() throws Exception {
        start("3432");
        // A back press while connecting leaves the connecting dialog up.
        screen.perform("back");
        assertEquals("Connecting…", screen.dialog().getContentView().getText().toString());
        assertTrue(screen.waitFor(5000, () -> presenter().getCar() != null));
        // Once connected, back asks for confirmation, and the positive button both finishes the
        // activity and drops the link.
        screen.perform("back");
        assertEquals("Disconnect", screen.dialog().getTitleView().getText().toString());
        screen.perform("positive");
        assertTrue(screen.waitFor(5000, () -> screen.activity.isFinishing()));
        assertFalse(car.linked());
    }

    @Test
    public void leavingDisconnectsAndDropsView() throws Exception {
        open("3432");
        // Captured before leaving, since the fragment that holds it is gone afterwards.
        ControlPresenter presenter = presenter();
        screen.perform("leave");
        assertTrue(screen.waitFor(5000, () -> !car.linked()));
        // A null mView shows that dropView ran.
        assertNull(get(ControlPresenter.class, presenter, "mView"));
    }
}
