/*
 * Debug screen that turns button presses and the odometer field into presenter commands and shows
 * what comes back. onResume attaches the view and, if needed, starts connecting behind a
 * non-cancelable progress dialog; onConnected or onDisconnected later dismisses it. onDestroy
 * disconnects and then detaches. Raw frames update the voltage and Bluetooth version labels and
 * drive a bounded version-query loop. OTA callbacks lock the OTA and reset buttons while progress
 * is shown.
 */
package com.dorvonor.easyriding.car.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvonor.easyriding.data.model.RndCar;
import com.dorvonor.easyriding.utils.FormatUtil;
import com.dorvonor.ota_1791_2018_e7.R;

public class DebugFragment extends Fragment implements ControlContract$View {
    /**
     * Set by ControlActivity. onCreateView, onResume, onDestroy and the click listener all
     * dereference it, so it must be set before those run.
     */
    private ControlContract$Presenter mPresenter;
    /**
     * Only 0 and -1 are used. 0 means no version reply yet, so queries continue; -1 stops them,
     * whether set by a version frame or by the counter running out.
     */
    private int version = 0;
    /**
     * Frames received by this fragment; each new screen counts, and queries, from 0 again.
     */
    private int getVersionDelay = 0;
    private MaterialDialog disconnectDialog;
    /**
     * Built once by onProgress and reused afterwards; afterProgress expects it to exist.
     */
    private MaterialDialog progressDialog;
    private TextView voltage; //主版读取电压值
    private TextView ver;

    // OTA
    private Button ota;
    private Button reset;
    private ProgressBar otaProgressBar;
    private TextView model;

    public void setPresenter(ControlContract$Presenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static DebugFragment newInstance() {
        return new DebugFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // takeView comes first, so the presenter already holds this view when connect is called.
        mPresenter.takeView(this);
        // Coming back with the link still up skips both reconnecting and the progress dialog.
        if (!mPresenter.isConnected()) {
            startConnecting();
        }
    }

    void startConnecting() {
        mPresenter.connect();
        // The dialog stays up until onConnected or onDisconnected calls afterProgress.
        onProgress(getString(R.string.connecting));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect is sent before dropView, while the presenter still holds this view.
        mPresenter.disconnect();
        mPresenter.dropView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_debug, container, false);

        root.findViewById(R.id.releaseSpd).setOnClickListener(onClickListener);
        root.findViewById(R.id.resetSpd).setOnClickListener(onClickListener);
        reset = root.findViewById(R.id.reset);
        reset.setOnClickListener(onClickListener);
        ota = root.findViewById(R.id.ota);
        ota.setOnClickListener(onClickListener);
        voltage = root.findViewById(R.id.v);
        ver = root.findViewById(R.id.ver);
        model = root.findViewById(R.id.model);
        // The presenter is read while the view is built, so it must already be set here.
        model.setText(mPresenter.getCurrentCarName());

        otaProgressBar = root.findViewById(R.id.otaProgressBar);

        root.findViewById(R.id.releaseSpeed).setOnClickListener(onClickListener);

        root.findViewById(R.id.resetOdm).setOnClickListener(onClickListener);
        root.findViewById(R.id.b2sOn).setOnClickListener(onClickListener);
        root.findViewById(R.id.b2sOff).setOnClickListener(onClickListener);
        root.findViewById(R.id.cruiseOn).setOnClickListener(onClickListener);
        root.findViewById(R.id.cruiseOff).setOnClickListener(onClickListener);
        root.findViewById(R.id.powerUp).setOnClickListener(onClickListener);
        root.findViewById(R.id.km20Mode).setOnClickListener(onClickListener);
        root.findViewById(R.id.km25Mode).setOnClickListener(onClickListener);
        root.findViewById(R.id.childrenMode).setOnClickListener(onClickListener);
        root.findViewById(R.id.init).setOnClickListener(onClickListener);
        root.findViewById(R.id.km2mile).setOnClickListener(onClickListener);
        root.findViewById(R.id.mile2km).setOnClickListener(onClickListener);
        root.findViewById(R.id.unlock).setOnClickListener(onClickListener);
        root.findViewById(R.id.test_mode_off).setOnClickListener(onClickListener);
        root.findViewById(R.id.test_mode_on).setOnClickListener(onClickListener);

        final EditText editText = root.findViewById(R.id.setOdm);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // An empty field sends 0. Text that is not an integer, such as a number too large for
            // an int, sends nothing and shows a toast.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                try {
                    mPresenter.setOdm(Integer.parseInt(editText.getText().toString().isEmpty()? "0" : editText.getText().toString()));
                } catch (NumberFormatException e) {
                    onToasted("invalid number: " + editText.getText());
                }
            }
            // Returning false lets the default editor-action handling run as well.
            return false;
        });

        return root;
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.releaseSpd:
                    mPresenter.releaseSpd();
                    break;
                case R.id.resetSpd:
                    mPresenter.resetSpd();
                    break;
                case R.id.reset:
                    mPresenter.reset();
                    break;
                case R.id.ota:
                    mPresenter.otaLocal(getContext());
                    break;
                // releaseSpeed turns children mode off, while the separate childrenMode button
                // below uses setUp4NeoLine(1).
                case R.id.releaseSpeed:
                    mPresenter.childrenMode(false);
                    break;
                case R.id.resetOdm:
                    // For a car whose type is -1, the odometer is set to 0 through setOdm instead
                    // of the resetOdm command.
                    if (mPresenter.getCar().getType() == -1)
                        mPresenter.setOdm(0);
                    else
                        mPresenter.resetOdm();
                    break;
                // The mapping is inverted: b2sOn sends zeroStart(false) and b2sOff sends
                // zeroStart(true).
                case R.id.b2sOn:
                    mPresenter.zeroStart(false);
                    break;
                case R.id.b2sOff:
                    mPresenter.zeroStart(true);
                    break;
                case R.id.cruiseOn:
                    mPresenter.cruise(true);
                    break;
                case R.id.cruiseOff:
                    mPresenter.cruise(false);
                    break;
                // Each of these seven buttons sends its own setUp4NeoLine code from 1 to 7. The
                // codes are fixed here, so changing a number changes which command that button
                // sends.
                case R.id.powerUp:
                    mPresenter.setUp4NeoLine(4);
                    break;
                case R.id.km20Mode:
                    mPresenter.setUp4NeoLine(2);
                    break;
                case R.id.km25Mode:
                    mPresenter.setUp4NeoLine(3);
                    break;
                case R.id.childrenMode:
                    mPresenter.setUp4NeoLine(1);
                    break;
                case R.id.init:
                    mPresenter.setUp4NeoLine(5);
                    break;
                case R.id.km2mile:
                    mPresenter.setUp4NeoLine(6);
                    break;
                case R.id.mile2km:
                    mPresenter.setUp4NeoLine(7);
                    break;
                // Only unlocking is wired; no button sends lock(true).
                case R.id.unlock:
                    mPresenter.lock(false);
                    break;
                case R.id.test_mode_off:
                    mPresenter.testModeOff();
                    break;
                case R.id.test_mode_on:
                    mPresenter.testModeOn();
                    break;
            }
        }
    };

    public void onProgress(String text) {
        // The first call builds a non-cancelable indeterminate dialog. Later calls only swap its
        // text and show it again, so one dialog serves every progress message.
        if (progressDialog == null)
            progressDialog = new MaterialDialog.Builder(requireActivity())
                    .content(text)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .cancelable(false)
                    .show();
        else {
            progressDialog.setContent(text);
            progressDialog.show();
        }
    }

    @Override
    public void onConnected() {
        afterProgress();
        Toast.makeText(getActivity(), getString(R.string.connected), Toast.LENGTH_LONG).show();
    }

    public void afterProgress() {
        // progressDialog exists only after onProgress, so this relies on startConnecting having
        // run first.
        progressDialog.dismiss();
    }

    @Override
    public void onDisconnected() {
        afterProgress();
        // This is the only place the fragment finishes its activity. The isDestroyed check skips
        // calling finish on an activity that is already destroyed.
        if (!requireActivity().isDestroyed())
            requireActivity().finish();
    }

    @Override
    public void onDisconnecting() {
    }

    @Override
    public void onReceivedDataBytes(byte[] buffer) {
        int len = buffer.length;
        // A 20-byte frame whose last byte is 0x00 carries the voltage. FormatUtil.bytesToInt of
        // bytes 8 and 9 is divided by 100, so a value of 3650 is shown as 36.5V.
        if (len == 20 && buffer[19] == 0x00) {
            voltage.setText("主板读取电压：" + FormatUtil.bytesToInt(new byte[]{buffer[8], buffer[9]}) / 100f + "V");
        }
        // A 5- or 9-byte frame with 0x4D and 0x02 at bytes 1 and 2 is the version reply. Bytes 1
        // to 4 are shown as hex, and version becomes -1 so queries stop. Both lengths have at
        // least five bytes, so index 4 is in range.
        if ((len == 5 || len == 9) && buffer[1] == 0x4D && buffer[2] == 0x02) {
            version = -1;
            ver.setText("BT version：" + FormatUtil.byteArrayToHexString(new byte[]{buffer[1], buffer[2], buffer[3], buffer[4]}));
        }

        // While no version has arrived, checkVersion is sent on every fifth frame, at counts 0, 5,
        // ..., 100, giving at most 21 queries.
        if (version == 0 && getVersionDelay % 5 == 0) {
            mPresenter.checkVersion();
        }
        // The counter stops at 101, so it cannot grow without bound. The frame at count 100 still
        // queries, then the counter reaches 101 and version becomes -1, ending queries even if no
        // reply ever came.
        if (getVersionDelay <= 100) getVersionDelay += 1;
        if (getVersionDelay == 101) {
            version = -1;
        }
    }

    @Override
    public void onReceivedDat(RndCar car) {
    }

    @Override
    public void onLockStateChanged(boolean isLock) {
    }

    @Override
    public void onCruiseChanged(boolean isOn) {
    }

    @Override
    public void onStartModeChanged(boolean zeroStart) {
    }

    @Override
    public void onOtaStart() {
        // Both buttons stay disabled for the whole update, so neither another OTA nor a reset can
        // start until onOtaComplete re-enables them.
        ota.setEnabled(false);
        reset.setEnabled(false);
        ota.setText("0%");
    }

    @Override
    public void onOtaProgressUpdate(int percent) {
        // percent is written to the bar and to the button label as given, without clamping.
        otaProgressBar.setProgress(percent);
        ota.setText(percent + "%");
    }

    @Override
    public void onOtaComplete() {
        ota.setEnabled(true);
        reset.setEnabled(true);
        ota.setText("OTA");

        // vibrator
        Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // A 300 ms vibration marks the end of the update.
        vib.vibrate(300L);
    }

    @Override
    public void onToasted(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows disconnect dialog.
     */
    public void showDisconnectDialog() {
        // Only one exit dialog is shown at a time, and none while the connecting progress dialog
        // is up, so Back does nothing during a connection attempt.
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            // Dialog is already shown
            return;
        }
        // Confirming only calls disconnect; the negative button just closes the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            // when progressDialog is shown
            return;
        }
        // When there are no dialogs shown
        disconnectDialog = new MaterialDialog.Builder(requireActivity())
                .title(getString(R.string.exit_dialog_title))
                .content(getString(R.string.exit_dialog_content))
                .positiveText(getString(R.string.exit_dialog_positive))
                .onPositive((dialog, which) -> mPresenter.disconnect())
                .negativeText(getString(R.string.exit_dialog_negative))
                .show();
    }

}
