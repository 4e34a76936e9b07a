package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtetia.legee7.EltadorBaseActivity;
import com.ixtetia.legee7.R;

import java.util.concurrent.ConcurrentHashMap;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.ELTADORDeviceListener;
import tw.com.eltador.windowframework.EltadorMsgListener;
import tw.com.eltador.windowframework.WindowEltador;

/**
 * Base of the window-robot control screens. It follows the application's active window robot
 * through its listener and walks view_state from the phone's Bluetooth check to the main job:
 * Check_Phone_BLE_Status, Check_Device_Status (waits for the robot's Init_Done),
 * Get_Device_Status (waits for the robot's first status report), Do_Main_Job. A robot that drops
 * or does not answer in time puts the screen in Device_Offline.
 */
public class EltadorControlModuleBaseActivity extends EltadorBaseActivity {
    public static final String LOGCAT = "Nice7";
    /**
     * Time for the robot to connect and finish its model check (3 tries of 3 s), in ms.
     */
    public static final int CHECK_DEVICE_TIMEOUT = 20000;
    public static final int GET_STATUS_TIMEOUT = 5000;

    public enum Eltador_Control_View_State {
        Eltador_Control_State_None,
        Eltador_Control_Check_Phone_BLE_Status,
        Eltador_Control_Check_Device_Status,
        Eltador_Control_Get_Device_Status,
        Eltador_Control_Do_Main_Job,
        Eltador_Control_Device_Offline,
        Eltador_Control_Exit_Activity
    }

    protected WindowEltador mEltadorDevice;
    public Eltador_Control_View_State view_state = Eltador_Control_View_State.Eltador_Control_State_None;
    /**
     * Set by the robot's first status report after Get_Device_Status; cleared when it drops.
     */
    public boolean bGetStatusOK = false;
    Dialog bleAlertDialog = null;

    /**
     * Robot events reach the screen's hooks on the main thread.
     */
    public ELTADORDeviceListener eltadorDeviceListener = new ELTADORDeviceListener() {
        @Override
        public void deviceStateUpdate(WindowEltador device, final WindowEltador.Eltador_State state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processDeviceState(state);
                }
            });
        }

        @Override
        public void didReceiveData(final WindowEltador device, final ConcurrentHashMap<String, Object> dataMap, final int sn) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processStatusReport();
                    EltadorControlModuleBaseActivity.this.didReceiveData(device, dataMap, sn);
                }
            });
        }

        @Override
        public void showJobFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EltadorControlModuleBaseActivity.this.showJobFinished();
                }
            });
        }

        @Override
        public void showJobStop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EltadorControlModuleBaseActivity.this.showJobStop();
                }
            });
        }

        @Override
        public void showPowerCableDisconnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EltadorControlModuleBaseActivity.this.showPowerCableDisconnect();
                }
            });
        }
    };

    /**
     * Job and power notices. In the foreground the robot shows them through eltadorDeviceListener;
     * in the background, where that listener is detached, they come here and wait on the screen
     * until the user is back.
     */
    public EltadorMsgListener eltadorMsgListener = new EltadorMsgListener() {
        @Override
        public boolean isOnBackground() {
            return m_app.bEnterBackground;
        }

        @Override
        public void showJobFinished() {
            eltadorDeviceListener.showJobFinished();
        }

        @Override
        public void showJobStop() {
            eltadorDeviceListener.showJobStop();
        }

        @Override
        public void showPowerCableDisconnect() {
            eltadorDeviceListener.showPowerCableDisconnect();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEltadorDevice = m_app.activeEltadorDevice;
        if (mEltadorDevice == null) {
            Log.d(LOGCAT, "EltadorControlModuleBaseActivity onCreate mEltadorDevice == null");
        }
    }

    /**
     * The screen in front is the application's active controller; a second main control screen
     * opened over it sees it in onCreate and closes itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        m_app.activeViewController = this;
        if (mEltadorDevice != null && m_app.bEnterBackground) {
            mEltadorDevice.onWillEnterForeground();
            m_app.bEnterBackground = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        view_state = Eltador_Control_View_State.Eltador_Control_Exit_Activity;
    }

    /**
     * Only a move of the whole app to the background detaches the listener.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mEltadorDevice != null && isBackground(this)) {
            mEltadorDevice.setListener(null);
            mEltadorDevice.onWillEnterBackground();
            m_app.bEnterBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEltadorDevice != null && mEltadorDevice.mMsgListener == eltadorMsgListener) {
            mEltadorDevice.setListener(null);
            mEltadorDevice.mMsgListener = null;
        }
        if (m_app.activeViewController == this) {
            m_app.activeViewController = null;
        }
    }

    /**
     * Takes the application's active robot and attaches the listeners; the view-state machine
     * starts with it.
     */
    protected void initDevice() {
        mEltadorDevice = m_app.activeEltadorDevice;
        if (mEltadorDevice != null) {
            mEltadorDevice.setListener(eltadorDeviceListener);
            mEltadorDevice.mMsgListener = eltadorMsgListener;
        }
    }

    public void processViewState() {
        Log.d(LOGCAT, "EltadorControlModuleBaseActivity processViewState=" + view_state);
        switch (view_state) {
            case Eltador_Control_Check_Phone_BLE_Status:
                doCheckPhoneBLEStatus();
                break;
            case Eltador_Control_Check_Device_Status:
                doCheckDeviceStatus();
                break;
            case Eltador_Control_Get_Device_Status:
                doGetDeviceStatus();
                break;
            case Eltador_Control_Do_Main_Job:
                doMainJob();
                break;
            default:
                break;
        }
    }

    public void doCheckPhoneBLEStatus() {
        initDevice();
        if (mEltadorDevice == null) {
            return;
        }
        if (!BLEManager.getInstance().isBLEReady()) {
            setDeviceOffline();
            showBLEPoweredOffAlert();
            return;
        }
        view_state = Eltador_Control_View_State.Eltador_Control_Check_Device_Status;
        processViewState();
    }

    /**
     * A robot still connecting is waited for until its Init_Done (processDeviceState) or the
     * timeout (doProcessJobTimeout).
     */
    public void doCheckDeviceStatus() {
        if (mEltadorDevice.isDeviceReady()) {
            view_state = Eltador_Control_View_State.Eltador_Control_Get_Device_Status;
            processViewState();
        } else if (mEltadorDevice.isDeviceStateDisconnect()) {
            setDeviceOffline();
            processDeviceOffline();
        } else if (mEltadorDevice.eltadorState == WindowEltador.Eltador_State.Eltador_Init_Fail) {
            setDeviceOffline();
            deviceDisconnected();
        } else {
            updateUIByDevice();
            showCancelProgressText(null, CHECK_DEVICE_TIMEOUT);
        }
    }

    /**
     * The robot answers with a status report (processStatusReport).
     */
    public void doGetDeviceStatus() {
        bGetStatusOK = false;
        showCancelProgressText(null, GET_STATUS_TIMEOUT);
        if (!mEltadorDevice.getDeviceStatus()) {
            view_state = Eltador_Control_View_State.Eltador_Control_Check_Device_Status;
        }
    }

    void processStatusReport() {
        if (view_state != Eltador_Control_View_State.Eltador_Control_Get_Device_Status) {
            return;
        }
        hideProgress();
        bGetStatusOK = true;
        view_state = Eltador_Control_View_State.Eltador_Control_Do_Main_Job;
        updateUIByDevice();
        processViewState();
    }

    void processDeviceState(WindowEltador.Eltador_State state) {
        Log.d(LOGCAT, "EltadorControlModuleBaseActivity deviceStateUpdate " + state + " view_state=" + view_state);
        switch (state) {
            case Eltador_Init_Done:
                if (view_state == Eltador_Control_View_State.Eltador_Control_Check_Device_Status
                        || view_state == Eltador_Control_View_State.Eltador_Control_Device_Offline) {
                    hideProgress();
                    view_state = Eltador_Control_View_State.Eltador_Control_Get_Device_Status;
                    processViewState();
                }
                break;
            case Eltador_Disconnect:
            case Eltador_Init_Fail:
                if (view_state == Eltador_Control_View_State.Eltador_Control_Exit_Activity) {
                    bGetStatusOK = false;
                    return;
                }
                hideProgress();
                setDeviceOffline();
                deviceDisconnected();
                break;
            default:
                break;
        }
    }

    public void setDeviceOffline() {
        bGetStatusOK = false;
        view_state = Eltador_Control_View_State.Eltador_Control_Device_Offline;
        updateUIByDevice();
    }

    /**
     * Runs on the progress timer's thread; the offline hooks run on the main thread.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d(LOGCAT, "EltadorControlModuleBaseActivity doProcessJobTimeout view_state=" + view_state);
        switch (view_state) {
            case Eltador_Control_Check_Device_Status:
            case Eltador_Control_Get_Device_Status:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view_state != Eltador_Control_View_State.Eltador_Control_Check_Device_Status
                                && view_state != Eltador_Control_View_State.Eltador_Control_Get_Device_Status) {
                            return;
                        }
                        setDeviceOffline();
                        deviceDisconnected();
                    }
                });
                break;
            default:
                break;
        }
    }

    public boolean isValidClick() {
        if (isProgress()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Clicks less than 1000 ms after the last accepted one, or while progress shows, are
        // rejected.
        if (now - lastClickTime > 1000) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * Tells the user the robot is not reachable over Bluetooth. One alert at a time.
     */
    public void showBLEPoweredOffAlert() {
        if (isFinishing() || (bleAlertDialog != null && bleAlertDialog.isShowing())) {
            return;
        }
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        bleAlertDialog = dialog;
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(getString(R.string.devicedisconnected));
        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    public boolean isMaincontrolActivity() {
        return false;
    }

    protected void updateUIByDevice() {
    }

    public void doMainJob() {
        Log.d(LOGCAT, "EltadorControlModuleBaseActivity doMainJob");
    }

    /**
     * The robot dropped the link or failed to start.
     */
    public void deviceDisconnected() {
        Log.d(LOGCAT, "EltadorControlModuleBaseActivity deviceDisconnected");
    }

    /**
     * The robot was found not connected when the screen checked it.
     */
    public void processDeviceOffline() {
        Log.d(LOGCAT, "EltadorControlModuleBaseActivity processDeviceOffline");
    }

    public void didReceiveData(WindowEltador eltadorDevice, ConcurrentHashMap<String, Object> dataMap, int sn) {
    }

    public void showJobFinished() {
    }

    public void showJobStop() {
    }

    public void showPowerCableDisconnect() {
    }
}
