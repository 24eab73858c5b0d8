/*
 * Holds the single BLE link to the car through RxAndroidBle and turns its streams into BleListener
 * callbacks. connect subscribes twice. One subscription follows connection-state changes and is
 * kept across disconnects. The other stores the RxBleConnection, enables notifications on
 * UUID_NOTIFY and forwards each frame. sendCmd and checkIs8258UUIDor3432UUID work only on that
 * stored connection, so they need a connect whose link is up; disconnect clears it. The instance
 * is a lazy process-wide singleton built on RNDApplication's context, so it expects
 * RNDApplication.onCreate to have run.
 */
package com.dorvonor.easyriding.data.ble;

import com.dorvonor.easyriding.RNDApplication;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Iterator;
import java.util.UUID;

/**
 * The one link to the car over BLE (RxAndroidBle). The car is the first bonded device; every
 * callback arrives on the main thread.
 */
public class BleManager {
    /** The characteristic that takes the commands. */
    public static final UUID UUID_SET = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** The characteristic that notifies the car's frames. */
    public static final UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Telink's OTA characteristic: only 8258 cars have it. */
    public static final UUID UUID_OTA_8258 = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    /**
     * Characteristics for OTA on 3432 cars. OtaTest expects writes to FFC1 and refuses FFC2 to
     * make a block fail.
     */
    public static final UUID UUID_OTA_3432_FFC1 = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_3432_FFC2 = UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;
    private final RxBleClient rxBleClient;
    /**
     * Written on an RxJava thread when the link comes up and read from the main thread by sendCmd;
     * volatile makes that write visible there.
     */
    private volatile RxBleConnection connection;
    /**
     * Owns the link itself: disposing it is what drops the connection.
     */
    private Disposable connectionDisposable;
    /**
     * Replaced on each connect and untouched by disconnect, so state callbacks keep arriving after
     * the link is dropped.
     */
    private Disposable stateDisposable;

    private BleManager() {
        rxBleClient = RxBleClient.create(RNDApplication.getInstance());
    }

    /**
     * Synchronized so that concurrent first calls build only one RxBleClient. The tests reset
     * instance through reflection to get a fresh one.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * The car: the first bonded device, or null when none is paired.
     */
    public RxBleDevice getCurrent() {
        Iterator<RxBleDevice> bonded = rxBleClient.getBondedDevices().iterator();
        return bonded.hasNext() ? bonded.next() : null;
    }

    public boolean isConnected() {
        RxBleDevice device = getCurrent();
        return device != null
                && device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * Connects to the car and sets up its notifications; onConnected comes once they are on.
     */
    public void connect(BleListener.OnConnectListener listener) {
        // Requires a bonded device, since device is dereferenced below without a check.
        RxBleDevice device = getCurrent();
        // Without this, a second connect would deliver every state change to the listener twice.
        if (stateDisposable != null) {
            stateDisposable.dispose();
        }
        stateDisposable = device.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    listener.onConnectStateChanged(state.toString());
                    if (state == RxBleConnection.RxBleConnectionState.DISCONNECTING) {
                        listener.onDisconnecting(device.getMacAddress());
                    } else if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                        listener.onDisconnected();
                    }
                });
        // false asks for a direct connection rather than autoConnect; the link stays up for as
        // long as this subscription lives.
        connectionDisposable = device.establishConnection(false)
                .flatMap(rxBleConnection -> {
                    // Stored before notifications are enabled, so commands can be written slightly
                    // before onConnected fires.
                    connection = rxBleConnection;
                    // setupNotification emits once, with the stream of notifications, when they
                    // are enabled. doOnNext reports onConnected at that moment, and the next
                    // flatMap turns the stream into single frames.
                    return rxBleConnection.setupNotification(UUID_NOTIFY);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(notification -> listener.onConnected(device.getMacAddress()))
                .flatMap(notification -> notification)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onReceivedDat,
                        throwable -> listener.onError(-1, String.valueOf(throwable.getMessage())));
    }

    /**
     * Drops the link; the listener hears DISCONNECTING and DISCONNECTED.
     */
    public void disconnect() {
        if (connectionDisposable != null) {
            connectionDisposable.dispose();
            connectionDisposable = null;
        }
        // Cleared at once so that later sendCmd calls fail with "not connected" instead of writing
        // to a closing link.
        connection = null;
    }

    public void sendCmd(UUID uuid, byte[] cmd) {
        // Fire and forget: the outcome is not reported.
        sendCmd(uuid, cmd, null);
    }

    /**
     * Writes cmd to the characteristic; writes go out in the order they are asked for.
     */
    public void sendCmd(UUID uuid, byte[] cmd, BleListener.OnSendCmdListener listener) {
        // Read into a local once, so a disconnect between the check and the write cannot cause a
        // null dereference.
        RxBleConnection rxBleConnection = connection;
        if (rxBleConnection == null) {
            if (listener != null) listener.onError(-1, "not connected");
            return;
        }
        rxBleConnection.writeCharacteristic(uuid, cmd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    if (listener != null) listener.onSuccess();
                }, throwable -> {
                    if (listener != null) listener.onError(-1, String.valueOf(throwable.getMessage()));
                });
    }

    /**
     * onSuccess when the car has the characteristic uuid, onError when it has not.
     */
    public void checkIs8258UUIDor3432UUID(UUID uuid, BleListener.OnSendCmdListener listener) {
        // Unlike sendCmd, this needs a non-null listener.
        RxBleConnection rxBleConnection = connection;
        if (rxBleConnection == null) {
            listener.onError(-1, "not connected");
            return;
        }
        // getCharacteristic fails when no discovered service has uuid, which is what routes a car
        // without it to onError.
        rxBleConnection.discoverServices()
                .flatMap(services -> services.getCharacteristic(uuid))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(characteristic -> listener.onSuccess(),
                        throwable -> listener.onError(-1, String.valueOf(throwable.getMessage())));
    }
}
