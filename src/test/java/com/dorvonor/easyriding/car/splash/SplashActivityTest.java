/*
 * Opens SplashActivity and checks its two panels and mode animations. opensOnModesPanel checks the
 * panel shown first. The switch test taps button_change, including once while it is still
 * switching, and checks visibility and the button's rotation after each switch. The mode test
 * waits for the Lottie compositions, then checks that a mode button plays its own animation and
 * resets the others.
 */
package com.dorvonor.easyriding.car.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Screen;

/** The panel screen: its first state, the switch between panels and the mode buttons. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Screen screen;

    @Before
    public void open() {
        screen = new Screen(Robolectric.buildActivity(SplashActivity.class));
        // Runs the tasks posted during creation so that views start in their settled state.
        screen.idle();
    }

    @Test
    public void opensOnModesPanel() {
        assertEquals(View.VISIBLE, screen.view("modes").getVisibility());
        assertEquals(View.INVISIBLE, screen.view("details").getVisibility());
    }

    @Test
    public void changeButtonSwitchesPanelsAndDropsTapsDuringSwitch() {
        screen.tap("button_change");
        // 100 ms in, the switch is still running, so the next tap must be dropped.
        screen.waitMs(100);
        // A tap during the switch is dropped.
        screen.tap("button_change");
        // 1000 ms after the first tap the switch has finished, with the button turned 180 degrees.
        screen.waitMs(900);
        assertEquals(View.VISIBLE, screen.view("details").getVisibility());
        assertEquals(View.INVISIBLE, screen.view("modes").getVisibility());
        assertEquals(180f, screen.view("button_change").getRotation(), 0f);

        screen.tap("button_change");
        // A second switch reverses the first, bringing the button back to 0 degrees.
        screen.waitMs(1000);
        assertEquals(View.VISIBLE, screen.view("modes").getVisibility());
        assertEquals(View.INVISIBLE, screen.view("details").getVisibility());
        assertEquals(0f, screen.view("button_change").getRotation(), 0f);
    }

    @Test
    public void modeButtonPlaysItsAnimationAndResetsOthers() {
        LottieAnimationView easy = screen.view("lottie_mode_easy");
        LottieAnimationView normal = screen.view("lottie_mode_normal");
        LottieAnimationView pro = screen.view("lottie_mode_pro");
        // Animations cannot play before their compositions load, so the test waits for them first.
        assertTrue(screen.waitFor(5000, () -> easy.getComposition() != null && pro.getComposition() != null));
        screen.tap("button_mode_easy");
        screen.waitMs(300);
        assertTrue(easy.isAnimating());
        assertTrue(easy.getProgress() > 0);

        screen.tap("button_mode_pro");
        screen.waitMs(100);
        assertTrue(pro.isAnimating());
        assertFalse(easy.isAnimating());
        // Tapping pro stops easy and resets the progress of both other modes to 0.
        assertEquals(0f, easy.getProgress(), 0f);
        assertEquals(0f, normal.getProgress(), 0f);
    }
}
