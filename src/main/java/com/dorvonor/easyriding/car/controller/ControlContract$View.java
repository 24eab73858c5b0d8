/*
 * Callbacks that push connection changes, car data, raw frames, state toggles, OTA progress and
 * toast messages back to the screen.
 */
package com.dorvonor.easyriding.car.controller;

import com.dorvonor.easyriding.data.model.RndCar;

public interface ControlContract$View {

    void onConnected();

    void onDisconnected();

    void onDisconnecting();

    void onReceivedDat(RndCar car);

    void onReceivedDataBytes(byte[] buffer);

    void onLockStateChanged(boolean isLock);

    void onCruiseChanged(boolean isOn);

    void onStartModeChanged(boolean zeroStart);

    void onOtaStart();

    void onOtaProgressUpdate(int percent);

    void onOtaComplete();

    void onToasted(String msg);
}
