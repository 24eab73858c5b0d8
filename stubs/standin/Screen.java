/*
 * Drives one Robolectric-built activity the way a person would and reports what it shows. The
 * constructor pauses the Choreographer, sets the activity up, then reflectively marks the window
 * root app-visible. perform parses one step, refuses taps and typing while a MaterialDialog shows,
 * and ends every step with idle so queued main-looper work runs. waitMs advances the main-looper
 * clock in 5 ms sleeps to keep pace with wall time, and waitFor polls on top of it. describe walks
 * the content tree depth-first, listing only views whose id is in the app package, then adds the
 * latest toast, the showing dialog, vibration and whether the activity is finishing.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Part of the start (README's run command) and of the tests: drives an activity under
 * Robolectric as a person would and tells what it shows.
 */
public class Screen {
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;

    public Screen(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        // Frames come as time passes, so animations take their time as on a device.
        ShadowChoreographer.setPaused(true);
        this.activity = controller.setup().get();
        // Robolectric leaves the window app-invisible on SDK 35, so views took their window for
        // GONE (and Lottie kept its drawable hidden); a device shows it.
        try {
            Object root = activity.getWindow().getDecorView().getParent();
            Method show = root.getClass().getDeclaredMethod("handleAppVisibility", boolean.class);
            show.setAccessible(true);
            show.invoke(root, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One step of README's run command: tap:ID, type:ID=TEXT, back, positive, negative, leave, wait:MS. */
    public void perform(String step) {
        String arg = step.substring(step.indexOf(':') + 1);
        if ((step.startsWith("tap:") || step.startsWith("type:")) && dialog() != null) {
            System.out.println("  (a dialog covers the screen: " + step + " does not reach it)");
        } else if (step.startsWith("tap:")) {
            tap(arg);
        } else if (step.startsWith("type:")) {
            type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("positive") || step.equals("negative")) {
            dialog().getActionButton(step.equals("positive") ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
        } else if (step.equals("leave")) {
            controller.pause().stop().destroy();
        } else if (step.startsWith("wait:")) {
            waitMs(Long.parseLong(arg));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        idle();
    }

    public <T extends View> T view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        T view = activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        return view;
    }

    public void tap(String idName) {
        view(idName).performClick();
        idle();
    }

    /** Types text into the field and presses the keyboard's Send. */
    public void type(String idName, String text) {
        EditText field = view(idName);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    /** Lets ms of real time pass, keeping the main thread's clock in step and running its work as it falls due. */
    public void waitMs(long ms) {
        long start = System.currentTimeMillis();
        long clock = SystemClock.uptimeMillis();
        long elapsed;
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            elapsed = Math.min(ms, System.currentTimeMillis() - start);
            long behind = clock + elapsed - SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
        } while (elapsed < ms);
    }

    /** Waits, up to ms of real time, until the condition holds; tells whether it did. */
    public boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitMs(10);
        }
        return true;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing MaterialDialog, or null. */
    public MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** What the screen shows: one line a view with an id, then toast, dialog and vibration. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), sb);
        sb.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        MaterialDialog dialog = dialog();
        sb.append("  dialog: ").append(dialog == null ? "none" : dialog.getTitleView().getText() + " | "
                + dialog.getContentView().getText()).append('\n');
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (shadowOf(vibrator).getMilliseconds() > 0) {
            sb.append("  vibrated: ").append(shadowOf(vibrator).getMilliseconds()).append(" ms\n");
        }
        sb.append("  finished: ").append(activity.isFinishing()).append('\n');
        return sb.toString();
    }

    private void describe(View view, StringBuilder sb) {
        if (view.getId() > 0 && activity.getPackageName().equals(packageOf(view))) {
            sb.append("  ").append(activity.getResources().getResourceEntryName(view.getId()));
            if (view.getVisibility() != View.VISIBLE) sb.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
            if (!view.isEnabled()) sb.append(" disabled");
            if (view.getAlpha() != 1f) sb.append(" alpha=").append(view.getAlpha());
            if (view.getRotation() != 0f) sb.append(" rotation=").append(view.getRotation());
            if (view instanceof TextView) sb.append(" \"").append(((TextView) view).getText()).append('"');
            if (view instanceof ProgressBar) sb.append(" progress=").append(((ProgressBar) view).getProgress());
            if (view instanceof LottieAnimationView) {
                LottieAnimationView lottie = (LottieAnimationView) view;
                sb.append(lottie.isAnimating() ? " playing" : " still").append(" progress=").append(lottie.getProgress());
            }
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private String packageOf(View view) {
        try {
            return activity.getResources().getResourcePackageName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
