/*
 * main runs the class through JUnitCore so the Robolectric runner builds the sandbox; exit code 1
 * means a failure. The first -Drun word picks the activity; each later one goes to Screen.perform,
 * then new screen lines and new car writes print.
 */
package standin;

import android.app.Activity;

import com.dorvonor.easyriding.car.controller.ControlActivity;
import com.dorvonor.easyriding.car.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start (README's run command): opens SplashActivity or ControlActivity under Robolectric, as
 * Android would, against the stand-in car, performs the steps in -Drun and prints after each what
 * the screen shows and the writes the car received. -Dcar=8258 makes the car an 8258 one.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        String[] steps = System.getProperty("run", "SplashActivity").trim().split("\\s+");
        StandInCar car = StandInCar.install("E7 Scooter", System.getProperty("car", "3432"));
        Class<? extends Activity> screenClass =
                steps[0].equals("ControlActivity") ? ControlActivity.class : SplashActivity.class;
        Screen screen = new Screen(Robolectric.buildActivity(screenClass));
        int seen = 0;
        List<String> shown = List.of();
        for (int i = 0; i < steps.length; i++) {
            if (i > 0) screen.perform(steps[i]);
            System.out.println("== " + (i == 0 ? "open " : "") + steps[i]);
            // After the opening, only the lines that changed.
            List<String> lines = List.of(screen.describe().split("\n"));
            for (String line : lines) {
                if (!shown.contains(line)) System.out.println(line);
            }
            shown = lines;
            List<String> writes = car.writes();
            if (writes.size() > seen) {
                System.out.println("  car received:");
                List<String> fresh = writes.subList(seen, writes.size());
                for (int w = 0; w < fresh.size(); w++) {
                    // A long run (a firmware flash) shows its first and last five.
                    if (fresh.size() > 12 && w == 5) {
                        System.out.println("    … " + (fresh.size() - 10) + " more");
                        w = fresh.size() - 5;
                    }
                    System.out.println("    " + fresh.get(w));
                }
            }
            seen = writes.size();
        }
    }
}
