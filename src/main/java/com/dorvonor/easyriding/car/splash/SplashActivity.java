/*
 * Runs a screen with two overlaid panels, a mode picker and a details panel, which one button
 * swaps between. It also has three mode buttons that each play their own Lottie animation.
 * onCreate builds two reusable AnimatorSets once, one for each direction of the swap, and onClick
 * starts whichever one matches isModeShown. The sets' listeners own the shared flags: isAnimating
 * blocks new swaps until a set ends, and isModeShown flips as soon as a set starts. Each panel is
 * made visible when its fade-in begins and hidden again when the whole set ends.
 */
package com.dorvonor.easyriding.car.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.ConvertUtils;
import com.dorvonor.ota_1791_2018_e7.R;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    LottieAnimationView mode_easy;
    LottieAnimationView mode_normal;
    LottieAnimationView mode_pro;
    ImageView buttonChange;
    AnimatorSet showDetails;
    AnimatorSet showModes;
    /**
     * True from a swap set's start to its end; onClick ignores the toggle button while it is set,
     * so two swaps never run at once.
     */
    boolean isAnimating =false;
    /**
     * Which panel the next toggle should dismiss; it flips at the start of a swap, not at the end.
     */
    boolean isModeShown;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_controller);
        mode_easy=findViewById(R.id.lottie_mode_easy);
        mode_normal=findViewById(R.id.lottie_mode_normal);
        mode_pro=findViewById(R.id.lottie_mode_pro);
        buttonChange=findViewById(R.id.button_change);
        ConstraintLayout button_easy=findViewById(R.id.button_mode_easy);
        ConstraintLayout button_normal=findViewById(R.id.button_mode_normal);
        ConstraintLayout button_pro=findViewById(R.id.button_mode_pro);
        ConstraintLayout details=findViewById(R.id.details);
        ConstraintLayout modes=findViewById(R.id.modes);
        // Only the mode panel starts visible, matching isModeShown being set to true just below.
        details.setVisibility(View.INVISIBLE);
        modes.setVisibility(View.VISIBLE);
        isModeShown=true;
        buttonChange.setOnClickListener(this);
        button_normal.setOnClickListener(this);
        button_easy.setOnClickListener(this);
        button_pro.setOnClickListener(this);
        showDetails=new AnimatorSet();
        ObjectAnimator dismiss= ObjectAnimator.ofFloat(modes,"alpha",1f,0f);
        // Slides the mode panel 50 dp down from its current offset while it fades; dp2px turns the
        // dp size into pixels for this screen.
        ObjectAnimator dismissY= ObjectAnimator.ofFloat(modes,"translationY",modes.getTranslationY(),ConvertUtils.dp2px(50));
        ObjectAnimator show= ObjectAnimator.ofFloat(details,"alpha",0f,1f);
        // Details enters from 100 dp below its current offset and slides up to 0.
        ObjectAnimator showY= ObjectAnimator.ofFloat(details,"translationY",details.getTranslationY()+ConvertUtils.dp2px(100),0);
        ObjectAnimator rotate= ObjectAnimator.ofFloat(buttonChange,"rotation",0,180);
        showDetails.play(dismiss).with(dismissY).with(rotate);
        // The fade-in group waits 200 ms, so with the 400 ms duration below the dismiss runs from
        // 0 to 400 ms and the show from 200 to 600 ms, overlapping by 200 ms.
        showDetails.play(show).with(showY).after(200);
        // Applies to every child animator in the set.
        showDetails.setDuration(400);
        // Details stays INVISIBLE until its delayed fade-in animator actually starts.
        show.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                details.setVisibility(View.VISIBLE);
            }
        });
        showDetails.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The mode panel is hidden only once the whole set has ended, after its fade to 0
                // has finished.
                modes.setVisibility(View.INVISIBLE);
                isAnimating=false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimating=true;
                isModeShown=false;
            }
        });
        // Mirror of showDetails: details fades out, modes fades back in, and the toggle icon
        // rotates from 180 back to 0.
        showModes=new AnimatorSet();
        dismiss= ObjectAnimator.ofFloat(details,"alpha",1f,0f);
        dismissY= ObjectAnimator.ofFloat(details,"translationY",modes.getTranslationY(),ConvertUtils.dp2px(50));
        show= ObjectAnimator.ofFloat(modes,"alpha",0f,1f);
        showY= ObjectAnimator.ofFloat(modes,"translationY",details.getTranslationY()+ConvertUtils.dp2px(100),0);
        rotate= ObjectAnimator.ofFloat(buttonChange,"rotation",180,0);
        showModes.play(dismiss).with(dismissY).with(rotate);
        showModes.play(show).with(showY).after(200);
        showModes.setDuration(400);
        show.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                modes.setVisibility(View.VISIBLE);
            }
        });
        showModes.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                details.setVisibility(View.INVISIBLE);
                isAnimating=false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimating=true;
                isModeShown=true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_change:
                // Taps during a running swap are dropped, not queued.
                if (!isAnimating){
                    if (isModeShown){
                        showDetails.start();
                    }else {
                        showModes.start();
                    }
                }
                break;
            case R.id.button_mode_easy:
                // All three are cancelled first so an animation still playing on another button
                // stops; then only the chosen one plays and the other two rest at their first
                // frame.
                mode_easy.cancelAnimation();
                mode_normal.cancelAnimation();
                mode_pro.cancelAnimation();
                mode_easy.playAnimation();
                mode_normal.setProgress(0);
                mode_pro.setProgress(0);
                break;
            // Same pattern as the easy button, with normal as the one that plays.
            case R.id.button_mode_normal:
                mode_easy.cancelAnimation();
                mode_normal.cancelAnimation();
                mode_pro.cancelAnimation();
                mode_easy.setProgress(0);
                mode_normal.playAnimation();
                mode_pro.setProgress(0);
                break;
            case R.id.button_mode_pro:
                mode_easy.cancelAnimation();
                mode_normal.cancelAnimation();
                mode_pro.cancelAnimation();
                mode_easy.setProgress(0);
                mode_normal.setProgress(0);
                mode_pro.playAnimation();
                break;
        }
    }
}
