/*
 * Keeps the running Application in a static field so that code without a Context, such as
 * BleManager's constructor, can reach it, and sets up Aria at startup.
 */
package com.dorvonor.easyriding;

import android.app.Application;

import com.arialyy.aria.core.Aria;

public class RNDApplication extends Application {
    private static RNDApplication instance;

    public static RNDApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Aria.download(obj) needs this first.
        Aria.init(this);
    }
}
