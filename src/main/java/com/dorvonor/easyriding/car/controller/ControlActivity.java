/*
 * Hosts the debug controller screen. It inflates the controller layout, reuses the DebugFragment
 * already in R.id.fragment_controller or adds a new one, and hands it a fresh ControlPresenter.
 * Back presses go to the fragment's exit dialog.
 */
package com.dorvonor.easyriding.car.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvonor.easyriding.utils.ActivityUtils;
import com.dorvonor.ota_1791_2018_e7.R;

public class ControlActivity extends AppCompatActivity {
    private DebugFragment controlFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller);

        // Set up the controller fragment
        controlFragment = (DebugFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_controller);
        // After the activity is recreated, the fragment manager has already restored the fragment,
        // so a new one is added only when none is found.
        if (controlFragment == null) {
            controlFragment = DebugFragment.newInstance();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(), controlFragment, R.id.fragment_controller);
        }

        // Create the presenter and link View and Presenter
        controlFragment.setPresenter(new ControlPresenter());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the screen directly; the fragment's dialog
        // decides instead.
        controlFragment.showDisconnectDialog();
    }
}
