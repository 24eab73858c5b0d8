/*
 * Commands the debug screen sends over the car link, plus queries for connection state and the
 * current car. Covered commands are connection, speed, odometer, lock, cruise, start mode, test
 * mode, version check and local OTA.
 */
package com.dorvonor.easyriding.car.controller;

import android.content.Context;

import com.dorvonor.easyriding.car.BasePresenter;
import com.dorvonor.easyriding.data.model.RndCar;

public interface ControlContract$Presenter extends BasePresenter<ControlContract$View> {

    boolean isConnected();

    void connect();

    void disconnect();

    RndCar getCar();

    String getCurrentCarName();

    void releaseSpd();

    void resetSpd();

    void reset();

    void resetOdm();

    void zeroStart(boolean zeroStart);

    void cruise(boolean cruise);

    void setUp4NeoLine(int line);

    void lock(boolean lock);

    void checkVersion();

    void setOdm(int odm);

    void childrenMode(boolean isOn);

    void testModeOn();

    void testModeOff();

    void otaLocal(Context context);
}
