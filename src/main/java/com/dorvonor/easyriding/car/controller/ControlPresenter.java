/*
 * Connects a control screen to a BLE scooter: the command methods turn fixed hex strings into
 * bytes with FormatUtil, send them through BleManager on UUID_SET, and tell the view once every
 * write has been handed over. connect() installs the one listener that reads incoming frames;
 * after connecting it probes the device to build an RndCar, then passes each frame through the car
 * to the view. A firmware update arrives either from otaLocal, which copies a bundled image, or
 * from the Aria download callback. Either way readBin splits the image with OtaHelper and runs a
 * write-and-acknowledge loop on an IO thread. The car, initialization, otaType, packageIndex and
 * written fields are shared by BLE callbacks, Rx threads and view calls, and takeView must come
 * before commands that report to the view.
 */
package com.dorvonor.easyriding.car.controller;

import android.content.Context;
import android.util.Log;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.dorvonor.easyriding.RNDApplication;
import com.dorvonor.easyriding.data.ble.BleListener;
import com.dorvonor.easyriding.data.ble.BleManager;
import com.dorvonor.easyriding.data.model.RndCar;
import com.dorvonor.easyriding.utils.FormatUtil;
import com.dorvonor.easyriding.utils.OtaHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The fields below are read and written from BLE callbacks, RxJava threads and the main thread;
 * only packageIndex and written are declared volatile.
 */
public class ControlPresenter implements ControlContract$Presenter {
    /**
     * Shared singleton from BleManager.getInstance(); every command, connection and OTA write goes
     * through it, so this presenter holds no connection of its own.
     */
    private final BleManager bleManager;
    /**
     * Set by takeView and cleared by dropView. The connection listener and the 8258 OTA observer
     * check it for null, but the command completion callbacks call it without a check, so those
     * commands need a view taken first.
     */
    private ControlContract$View mView;
    private final String TAG = "ControlPresenter";
    /**
     * Built in onConnected when the 8258 characteristic probe answers: type 0 if the name contains
     * S4, 1 if it contains G3, -1 otherwise, and 3 when the probe fails. It is null before that,
     * and cruise and setOdm read its type, so they need it set.
     */
    private RndCar car = null;

    /**
     * Guards the one-time query burst in onReceivedDat for type -1 cars; it is only ever set to
     * true, so reconnecting through the same presenter does not repeat the burst.
     */
    private boolean initialization = false;
    /**
     * Returns null until the first connection has identified the car, and after a disconnect it
     * still returns the last car.
     */
    @Override
    public RndCar getCar() {
        return this.car;
    }

    /**
     * Registers this presenter with Aria so download callbacks can reach downLoadComplete and
     * downLoadFail; dropView unregisters it. All existing Aria tasks are removed so no earlier
     * download is left running.
     */
    ControlPresenter() {
        bleManager = BleManager.getInstance();

        Aria.download(this).register();
        Aria.download(this).removeAllTask(true);
    }
    /**
     * A null device name is returned as an empty string; getCurrent() is read twice, once for the
     * check and once for the value.
     */
    @Override
    public String getCurrentCarName() {
        return bleManager.getCurrent().getName() == null ? "" : bleManager.getCurrent().getName();
    }

    /**
     * Sends two commands, the pair chosen by isOn, back to back with no pacing between them; the
     * list order is the send order.
     */
    @Override
    public void childrenMode(boolean isOn) {
        List<String> cmdArr = new ArrayList<>();
        if (isOn) {
            cmdArr.add("F052033216CC003219F500321CF500");
            cmdArr.add("F04C0301");
        } else {
            cmdArr.add("F052033216F50032199801321CA602");
            cmdArr.add("F04C0303");
        }
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    // The disposable is not kept: fromIterable without a scheduler emits and
                    // completes inside subscribe, so nothing is left to cancel.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        // Runs once both commands have been passed to sendCmd; no reply from the
                        // device is awaited before the toast.
                        mView.onToasted("children mode " + (isOn ? "on!" : "off!"));
                    }
                });
    }

    @Override
    public void takeView(ControlContract$View view) {
        // Must be called before any command whose completion reports to the view.
        this.mView = view;
    }

    @Override
    public void dropView() {
        mView = null;
        // After this, Aria download callbacks no longer reach downLoadComplete or downLoadFail for
        // this instance.
        Aria.download(this).unRegister();
    }

    @Override
    public void connect() {
        // A second call while connected only logs and returns, so the listener from the earlier
        // call stays in place.
        if (bleManager.isConnected()) {
            Log.d(TAG, bleManager.getCurrent().getMacAddress() + " is already connected!");
            return;
        }
        // The only place incoming frames and connection state arrive; it reads and replaces the
        // car field that the command methods rely on.
        BleListener.OnConnectListener connectListener = new BleListener.OnConnectListener() {

            @Override
            public void onReceivedDat(byte[] dat) {
                // A 20-byte frame of all 0xFF bytes is dropped before any handling, so neither the
                // car nor the view ever sees it.
                if (Arrays.equals(dat, new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1})) {
                    return;
                }
                // For a type -1 car, the first accepted frame starts the query burst. On later
                // 20-byte frames, bytes 2 and 3 are joined by FormatUtil.bytesToInt, turned into a
                // speed by rpm2spd and rounded; if that differs from getMaxSpeed, the first query
                // is sent again.
                if (mView != null && car != null) {
                    if (!initialization && car.getType() == -1) { // 首次收到数据时依次发送查询命令
                        initialization = true; // 防止重复发送命令
                        List<String> cmdArr = new ArrayList<>();
                        cmdArr.add("F04D11");
                        cmdArr.add("F04D13");
                        cmdArr.add("F04D06");
                        Observable<byte[]> cmdByteArr = Observable.fromIterable(cmdArr).map(FormatUtil::hexStringToByteArray);
                        // Zipping with an 80 ms interval paces the writes: the three commands go
                        // out at about 80, 160 and 240 ms. Zip completes after the third, which
                        // also stops the interval.
                        Observable<Long> timer = Observable.interval(80, TimeUnit.MILLISECONDS);
                        Observable.zip(cmdByteArr, timer, (byteArr, aLong) -> {
                            bleManager.sendCmd(BleManager.UUID_SET, byteArr);
                            return byteArr;
                        }).subscribe();
                    } else if (car.getType() == -1 && dat.length == 20
                            && Math.round(car.rpm2spd(FormatUtil.bytesToInt(new byte[]{dat[2], dat[3]}))) != car.getMaxSpeed()) {
                        // 速度上限与车辆记录不一致时重新查询
                        bleManager.sendCmd(BleManager.UUID_SET, FormatUtil.hexStringToByteArray("F04D11"));
                    }
                    // The car parses the frame before the view is told, so onReceivedDat gets the
                    // updated car; this runs for the burst-triggering frame as well as later ones.
                    car.onReceivedBytes(dat);
                    mView.onReceivedDat(car);
                    mView.onReceivedDataBytes(dat);
                }
                // Until the car type is known, raw bytes still reach the view, once per frame.
                if (mView != null && car == null) {
                    mView.onReceivedDataBytes(dat);
                }
            }

            @Override
            public void onDisconnecting(String address) {
                // Only forwards to the view; the car's timer keeps running until onDisconnected.
                if (mView != null)
                    mView.onDisconnecting();

            }

            @Override
            public void onConnectStateChanged(String prop) {
            }

            @Override
            public void onError(int code, String errMsg) {
            }

            @Override
            public void onDisconnected() {
                // The car object is kept after a disconnect and replaced on the next onConnected,
                // not cleared here.
                if (car != null) {
                    car.StopTimer();
                }
                if (mView != null) {
                    mView.onDisconnected();
                }
            }

            @Override
            public void onConnected(String address) {
                // The view hears of the connection before the probe answers, so for a short time
                // getCar() can still be null or the previous car.
                if (mView != null) {
                    mView.onConnected();
                }
                // The probe for the 8258 OTA characteristic picks the model: success leads to the
                // name check, error gives type 3. Example: a name containing both S4 and G3 gives
                // type 0, since S4 is tested first. A null name makes requireNonNull throw inside
                // this callback.
                bleManager.checkIs8258UUIDor3432UUID(BleManager.UUID_OTA_8258, new BleListener.OnSendCmdListener() {
                    @Override
                    public void onSuccess() {
                        String name = bleManager.getCurrent().getName();
                        Objects.requireNonNull(name);
                        if (name.contains("S4")) {
                            car = new RndCar(0);
                        } else if (bleManager.getCurrent().getName().contains("G3")) {
                            car = new RndCar(1);
                        } else {
                            car = new RndCar(-1);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        car = new RndCar(3);
                    }
                });

            }
        };

        // The listener is handed to BleManager, so all the callbacks above run wherever BleManager
        // invokes them.
        bleManager.connect(connectListener);
    }

    @Override
    public void disconnect() {
        bleManager.disconnect();
    }

    @Override
    public boolean isConnected() {
        return bleManager.isConnected();
    }

    /**
     * One command chosen by isLock; the view is told the requested state, not a state read back
     * from the device.
     */
    @Override
    public void lock(boolean isLock) {
        List<String> cmdArr = new ArrayList<>();
        if (isLock) {
            cmdArr.add("F041");
        } else {
            cmdArr.add("F042");
        }
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        mView.onLockStateChanged(isLock);
                    }
                });
    }

    @Override
    public void zeroStart(boolean isOn) {
        List<String> cmdArr = new ArrayList<>();
        if (isOn) {
            cmdArr.add("F04C0200");
        } else {
            cmdArr.add("F04C0201");
        }
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        mView.onStartModeChanged(isOn);
                    }
                });
    }

    /**
     * The command depends on the car type as well as isOn: type -1 and type 3 each have their own
     * pair, and every other type, such as 0 or 1, uses the third pair. car is dereferenced here,
     * so this needs a car built in onConnected.
     */
    @Override
    public void cruise(boolean isOn) {
        List<String> cmdArr = new ArrayList<>();
        if (isOn) {
            if (car.getType() == -1) {
                cmdArr.add("F04C1301");
            } else if (car.getType() == 3) {
                cmdArr.add("F04C1701");
            } else {
                cmdArr.add("F04C2101");
            }
        } else {
            if (car.getType() == -1) {
                cmdArr.add("F04C1300");
            } else if (car.getType() == 3) {
                cmdArr.add("F04C1700");
            } else {
                cmdArr.add("F04C2100");
            }
        }
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        mView.onCruiseChanged(isOn);
                    }
                });
    }

    /**
     * Sends the same single command as reset(); the two differ only in the toast text.
     */
    @Override
    public void resetOdm() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F066FF");
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        mView.onToasted("Pls restart device to active.");
                    }
                });
    }

    /**
     * releaseSpd and resetSpd each send two commands that share the second one and differ only in
     * the first.
     */
    @Override
    public void releaseSpd() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F0520232196A02");
        cmdArr.add("F04C0303");
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        mView.onToasted("release Spd success");
                    }
                });
    }

    @Override
    public void resetSpd() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F0520232199C01");
        cmdArr.add("F04C0303");
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        mView.onToasted("reset Spd success");
                    }
                });
    }

    /**
     * Single command; the toast follows as soon as it has been passed to sendCmd.
     */
    @Override
    public void testModeOn() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F04C0601");
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        mView.onToasted("test Mode On");
                    }
                });
    }

    /**
     * Same shape as testModeOn, with only the last byte of the command changed.
     */
    @Override
    public void testModeOff() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F04C0600");
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        mView.onToasted("test Mode Off");
                    }
                });
    }


    /**
     * Same command as resetOdm, with a different toast.
     */
    @Override
    public void reset() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F066FF");
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        mView.onToasted("重置成功");
                    }
                });
    }

    /**
     * Nothing is done on completion; any reply can only come back through the connect listener's
     * onReceivedDat and the car and view it feeds.
     */
    @Override
    public void checkVersion() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F04D02");
        // 将字符串数组转换为Observable.fromIterable
        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Converts value into a three-byte count, low byte first, and sends it behind a prefix that
     * depends on the car type.
     */
    @Override
    public void setOdm(int value) {
        List<String> cmdArr = new ArrayList<>();
        String cmd;
        // Multiplying by 1000L first makes the arithmetic long, so large values do not overflow
        // int before the division; the quotient is truncated.
        long cmdValue = value * 1000L * 10000L / 8168L;
        // Example with value 1: cmdValue is 10,000,000 / 8168 = 1224 (0x4C8), split low byte first
        // into c8, 04 and 00, giving F0664004c80400 for type 3 and F05cc80400 otherwise.
        if (car.getType() == 3) {
            cmd = "F0664004";

            // Each byte is padded to two hex digits. The top part is not reduced mod 256, so a
            // cmdValue of 16,777,216 or more yields more than two digits there.
            if ((cmdValue % 256) <= 0x0f) {
                cmd += "0";
            }
            cmd += Long.toHexString(cmdValue % 256);

            if ((cmdValue / 256 % 256) <= 0x0f) {
                cmd += "0";
            }
            cmd += Long.toHexString(cmdValue / 256 % 256);

            if ((cmdValue / 256 / 256) <= 0x0f) {
                cmd += "0";
            }
            cmd += Long.toHexString(cmdValue / 256 / 256);
        } else {
            // Every car type other than 3 uses this shorter prefix, followed by the same three
            // bytes.
            cmd = "F05c";

            if ((cmdValue % 256) <= 0x0f) {
                cmd += "0";
            }
            cmd += Long.toHexString(cmdValue % 256);

            if ((cmdValue / 256 % 256) <= 0x0f) {
                cmd += "0";
            }
            cmd += Long.toHexString(cmdValue / 256 % 256);

            if ((cmdValue / 256 / 256) <= 0x0f) {
                cmd += "0";
            }
            cmd += Long.toHexString(cmdValue / 256 / 256);
        }
        cmdArr.add(cmd);
        Log.d("odm", "cmd is :" + cmd);
        // Even this single command waits for the first interval tick, so it leaves about 100 ms
        // after the call on RxJava's computation scheduler instead of the caller's thread.
        Observable<Long> timer = Observable.interval(100, TimeUnit.MILLISECONDS);
        Observable<String> cmdStringArr = Observable.fromIterable(cmdArr);
        Observable.zip(timer, cmdStringArr, (aLong, s) -> s)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Values 1 to 7 pick a fixed sequence; any other value leaves the list empty, so zip completes
     * at once and nothing is sent.
     */
    @Override
    public void setUp4NeoLine(int line) {
        List<String> cmdArr = new ArrayList<>();
        switch (line) {
            case 1:
                cmdArr.add("F0520332157A003217CC0032183201");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 2:// F0520332157A003217CC0032189C01 F04C0301 F04C0303
                cmdArr.add("F0520332157A003217CC0032189C01");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 3:
                cmdArr.add("F052033215CC00321798013218FE01");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 4:// F04C143C08
                cmdArr.add("F04C143C08");
                break;
            case 5:
                cmdArr.add("F052033214F500321698013219A102");
                cmdArr.add("F04C0604");
                cmdArr.add("F04C1701");
                cmdArr.add("F04C0201");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 6://F04C153E
                cmdArr.add("F04C153E");
                break;
            case 7://F04C1564
                cmdArr.add("F04C1564");
                break;
        }
        // Pacing of 150 ms per command: in case 5 the six commands go out at about 150, 300, 450,
        // 600, 750 and 900 ms.
        Observable<Long> timer = Observable.interval(150, TimeUnit.MILLISECONDS);
        Observable<String> cmdStringArr = Observable.fromIterable(cmdArr);
        Observable.zip(timer, cmdStringArr, (aLong, s) -> s)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull byte[] cmdBytes) {
                        bleManager.sendCmd(BleManager.UUID_SET, cmdBytes);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Copies a firmware image bundled in the app's assets to ota.bin in the files directory in
     * 1024-byte chunks, then starts the otaType 1 flow. Any earlier ota.bin is deleted before the
     * copy.
     */
    @Override
    public void otaLocal(Context context) {
        mView.onOtaStart();
        Log.d("ota", "OTA started!");
        File file = new File(RNDApplication.getInstance().getFilesDir() + "/ota.bin");
        if (file.exists()) {
            file.delete();
        }
        InputStream is = null;
        OutputStream os;
        try {
            is = context.getAssets().open("bk3432_g4_haslock_1791_2018_20241028_fix_e7_ota.bin");

            os = new FileOutputStream(RNDApplication.getInstance().getFilesDir() + "/ota.bin");
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
            is.close();
            os.close();
            // otaType must be set before readBin, which reads it to choose the 3432 flow. It is
            // not reset afterwards, so a later download completion would also use this flow.
            otaType = 1;
            readBin(file);
        } catch (IOException e) {
            // A copy failure reaches the caller as an unchecked RuntimeException, after onOtaStart
            // has already been sent to the view.
            throw new RuntimeException(e);
        }
    }
    String downloadUrl = "";
    /**
     * Aria download-success callback, reachable because the constructor registered this presenter.
     * It unregisters, then runs readBin on the same ota.bin path with whatever otaType holds,
     * which is 0 unless otaLocal ran.
     */
    void downLoadComplete(DownloadTask task) {
        Log.d("ota", "download finished!");
        Aria.download(this).unRegister();
        File file = new File(RNDApplication.getInstance().getFilesDir() + "/ota.bin");
        readBin(file);
    }
    /**
     * Selects the flow in readBin: 0 for the 8258 protocol, 1 for 3432. Any other value makes
     * readBin return after reading the file without sending anything.
     */
    int otaType = 0;
    /**
     * Closes the OTA view state without touching packageIndex or written, since no transfer has
     * started.
     */
    void downLoadFail(DownloadTask task) {
        Log.d("ota", "download fail");
        mView.onToasted("download failed, please check the status of your network");
        mView.onOtaComplete();
    }

    /**
     * Shared step counter for the OTA state machine. The value -1 means finished and ends the
     * sending loop; a failed write ends it too, through the stream's error.
     */
    volatile int packageIndex = 0;
    /**
     * True when the last write has been acknowledged and the next step may be sent. Cleared
     * before each write, so an acknowledgement that comes back at once is not overwritten.
     */
    volatile boolean written = true;
    /**
     * Loads the whole image into memory, wraps it in OtaHelper, resets the step state and starts
     * one of the two transfer flows. Each flow runs its send loop on an IO thread and delivers
     * progress and results on the main thread.
     */
    private void readBin(File f) {
        byte[] data;
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            int size = is.available();
            data = new byte[size];
            is.read(data);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            mView.onToasted("read data error");
            return;
        }
        OtaHelper otaPacketParser = new OtaHelper(data);
        // Both values are reset here, so a second update starts again at the prepare step with no
        // write pending.
        packageIndex = 0;
        written = true;
        if (otaType == 1) {
            // Steps for 3432: step 0 sends the prepare command on FFC1, steps 1 to total send
            // package index-1 on FFC2, and step total+1 completes the stream with no further
            // write. Example with total 3: prepare, then packages 0, 1 and 2, then completion at
            // step 4.
            Observable.<Integer>create(emitter -> {
                // written 为 true 表示上一包已写入成功，可以发送下一包
                while (packageIndex >= 0 && !emitter.isDisposed()) {
                    // The inner loop sends while written is true. When it is false, the outer loop
                    // spins until a write callback sets it again or the run ends.
                    while (written) {
                        Log.d("otaT", "cP is " + packageIndex);
                        if (packageIndex == 0) {
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_3432_FFC1,
                                    otaPacketParser.getOtaPrepareCmd3432(),
                                    new BleListener.OnSendCmdListener() {
                                        @Override
                                        public void onSuccess() {
                                            packageIndex++;
                                            written = true;
                                            emitter.onNext(0);
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            emitter.onError(new IOException(errMsg));
                                        }
                                    });
                            Log.d("ota", "sending PrepareCmd " + FormatUtil.byteArrayToHexString(otaPacketParser.getOtaPrepareCmd3432()));
                        } else if (packageIndex == otaPacketParser.getTotal() + 1) {
                            // Setting -1 and clearing written lets both loops exit right after
                            // onComplete.
                            packageIndex = -1;
                            emitter.onComplete();
                            written = false;
                            Log.d("ota", "sending EndCmd");
                        } else {
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_3432_FFC2,
                                    otaPacketParser.getPackage3432(packageIndex - 1),
                                    new BleListener.OnSendCmdListener() {
                                        @Override
                                        public void onSuccess() {
                                            int index = ++packageIndex;
                                            written = true;
                                            emitter.onNext(index);
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            emitter.onError(new IOException(errMsg));
                                        }
                                    });
                            Log.d("ota", "ota packet ---> index : " +
                                    (packageIndex - 1) + " total : " + (otaPacketParser.getTotal() - 1)
                                    + " content : " + FormatUtil.byteArrayToHexString(otaPacketParser.getPackage3432(packageIndex - 1)));
                        }
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        // observeOn moves every callback below to the main thread, so view calls
                        // never run on the loop's IO thread.
                        @Override
                        public void onSubscribe(Disposable d) {
                            mView.onToasted("Start Update!");
                        }

                        @Override
                        public void onNext(@NonNull Integer integer) {
                            mView.onOtaProgressUpdate(integer * 100 / otaPacketParser.getTotal());
                        }

                        // Reports the failure only while a view is still attached.
                        @Override
                        public void onError(Throwable e) {
                            if (mView != null) {
                                mView.onToasted("Update error!");
                                mView.onOtaComplete();
                            }
                        }

                        @Override
                        public void onComplete() {
                            mView.onToasted("Update successfully!");
                            mView.onOtaComplete();
                        }
                    });

        }else if (otaType == 0) {

            // Steps for 8258: step 0 sends prepare, step 1 sends start, steps 2 to total+1 send
            // package index-2, and step total+2 sends the end command from
            // getLastPackageCmd(total). Example with total 2: prepare, start, package 0 at step 2,
            // package 1 at step 3, end at step 4.
            Observable.<Integer>create(emitter -> {
                while (packageIndex >= 0 && !emitter.isDisposed()) {
                    while (written) {
                        Log.d("otaT", "cP is " + packageIndex);
                        if (packageIndex == 0) {
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_8258,
                                    otaPacketParser.getOtaPrepareCmd(),
                                    new BleListener.OnSendCmdListener() {
                                        @Override
                                        public void onSuccess() {
                                            packageIndex++;
                                            written = true;
                                            emitter.onNext(0);
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            emitter.onError(new IOException(errMsg));
                                        }
                                    });
                            Log.d("ota", "sending PrepareCmd");
                        } else if (packageIndex == 1) {
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_8258,
                                    otaPacketParser.getOtaStartCmd(),
                                    new BleListener.OnSendCmdListener() {
                                        @Override
                                        public void onSuccess() {
                                            int index = ++packageIndex;
                                            written = true;
                                            emitter.onNext(index);
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            emitter.onError(new IOException(errMsg));
                                        }
                                    });
                            Log.d("ota", "sending StartCmd");
                            Log.d("ota", "total bytes are " + otaPacketParser.getData().length);
                            Log.d("ota", "total packages are " + otaPacketParser.getTotal());
                        } else if (packageIndex == otaPacketParser.getTotal() + 2) {
                            // 发送结束指令
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_8258,
                                    otaPacketParser.getLastPackageCmd(otaPacketParser.getTotal()),
                                    new BleListener.OnSendCmdListener() {
                                        @Override
                                        public void onSuccess() {
                                            // Completion waits for the end command's
                                            // acknowledgement. written stays false, and the -1 set
                                            // here ends the outer loop.
                                            packageIndex = -1;
                                            emitter.onComplete();
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            emitter.onError(new IOException(errMsg));
                                        }
                                    });
                            Log.d("ota", "sending EndCmd");
                        } else {
                            // The package is logged before it is written; the step only advances
                            // when onSuccess increments packageIndex.
                            Log.d("ota", "sending package " + (packageIndex - 2) + " :" + FormatUtil.byteArrayToHexString(otaPacketParser.getPackage(packageIndex - 2)));
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_8258,
                                    otaPacketParser.getPackage(packageIndex - 2),
                                    new BleListener.OnSendCmdListener() {
                                        @Override
                                        public void onSuccess() {
                                            int index = ++packageIndex;
                                            written = true;
                                            emitter.onNext(index);
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            emitter.onError(new IOException(errMsg));
                                        }
                                    });
                            Log.d("ota", "ota packet ---> index : " +
                                    (packageIndex - 2) + " total : " + otaPacketParser.getTotal()
                                    + " content : " + FormatUtil.byteArrayToHexString(otaPacketParser.getPackage(packageIndex - 2)));
                        }
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (mView != null) mView.onToasted("Start Update!");
                        }

                        @Override
                        public void onNext(@NonNull Integer integer) {
                            // From the start command onward, the emitted step maps to a
                            // percentage: with total 2, step 2 gives 0%, step 3 gives 50% and step
                            // 4 gives 100%.
                            if (mView != null)
                                mView.onOtaProgressUpdate((integer - 2) * 100 / otaPacketParser.getTotal());
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (mView != null) {
                                mView.onToasted("Update error!");
                                mView.onOtaComplete();
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Reached only after the end command was acknowledged; a detached view
                            // simply misses the result.
                            if (mView != null) {
                                mView.onToasted("Update successfully!");
                                mView.onOtaComplete();
                            }
                        }
                    });
        }
    }

}
