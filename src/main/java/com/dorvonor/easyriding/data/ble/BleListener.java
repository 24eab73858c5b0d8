/*
 * Listener types BleManager calls into: OnConnectListener follows one connection through its
 * states and frames, and OnSendCmdListener reports the outcome of one write or characteristic
 * check.
 */
package com.dorvonor.easyriding.data.ble;

/**
 * Callbacks from BleManager, delivered on the main thread.
 */
public interface BleListener {

    interface OnConnectListener {

        void onConnected(String address);

        void onConnectStateChanged(String prop);

        void onReceivedDat(byte[] dat);

        void onDisconnecting(String address);

        void onDisconnected();

        void onError(int code, String errMsg);
    }

    interface OnSendCmdListener {

        void onSuccess();

        void onError(int errCode, String errMsg);
    }
}
