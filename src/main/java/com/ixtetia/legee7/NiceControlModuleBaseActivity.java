/*
 * Runs the connection, ownership and heartbeat flow for one LEGEE device screen and leaves
 * device-specific work to subclass hooks. Connecting runs subscribe, then didSetSubscribe, then
 * CHECK_DEVICE_CONTROL, then getStatusOfDevice, and polling continues until
 * DEVICE_IS_READY_CONTROL, which leads to doGetDeviceStatus. Ownership is claimed with a set-key
 * hosting command; a reply of 1 calls beDeviceOwner, which starts a 5-second heartbeat and then
 * doMainJob. Timers and worker threads never touch the UI: they post ActionKey ordinals to
 * handlerNice, which dispatches them. view_state, m_done and the retry flags are shared between
 * these threads and the handler.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses override deviceGotoOnline, deviceGotoOffline, updateUIByDevice, doMainJob and
 * eltadorDisconnectProces; in this class those hooks do nothing or only log.
 */
public class NiceControlModuleBaseActivity extends LegeeBase {

    /**
     * Records the current step of the connect flow. processViewState acts only on
     * Check_Device_Network_Status, Get_Device_Status, Check_Device_Owner and Do_Main_Job.
     * doProcessJobTimeout acts only on Get_Device_Status, Check_Device_Owner, Quary_Static_Map and
     * Get_Static_Map_Data.
     */
    static public enum Control_View_State {
        State_None, // 初始状态
        Phone_Offline, // 手机断网
        Device_Offline, // 手机连网，设备无连接，或者上电
        Device_Online, // 设备有上线通知
        Check_Phone_Network_Status,
        Check_Device_Network_Status,
        Subscibe_Device_For_Disconnect, // 因为断线后，再次订阅
        Subscibe_Device, // 因为刚进入Activity订阅
        Subscibe_Device_SDK_Disconnect, // 因为刚进入Activity订阅返回断线，再次订阅
        Subscibe_Device_Timeout,
        Subscibe_Device_Fail,
        Get_Device_Status,
        Check_Device_Owner,
        Do_Main_Job,
        Quary_Static_Map,
        Get_Static_Map_Data,
        Waiting_Reboot,
        Init_Done,
        Exit_Activity,
        Reconnect_Handshake
    }

    /**
     * Records why the link is up or down; isNetworkConnectionFine is true only for State_Online
     * while the phone is online.
     */
    static public enum Network_State {
        State_Online, // 模块正常运行
        State_Get_Control_Fail, // 订阅后，checkDeviceControl失败
        Stat_Get_Status_Fail,
        Stat_Get_Owner_Fail,
        State_Heartbeat_Fail,
        State_Phone_None_Network,
        State_Device_Offline, // 根据GizWifiDeviceNetStatus.GizDeviceOffline
                                // 判断的设备断线事件
        Do_Main_Job_Fail
    }

    /**
     * Each value's ordinal is used as Message.what on handlerNice and decoded with values()[what],
     * so sender and receiver must use the same enum.
     */
    protected enum ActionKey {
        DISCONNECT,
        SUBSCRIBE_DEVICE,
        PULL_TO_REFRESH,
        DEVICE_IS_READY_CONTROL,
        DEVICE_NOT_READY_CONTROL,
        UPDATE_UI_BY_DEVICE,
        CHECK_DEVICE_CONTROL,
        RETRY_CONNECT_TIMEOUT,
        SHOW_GOTO_OFFLINE,
        SHOW_MSG, SHOW_HEARTBEAT_BREAK,SHOW_DISCONNECT,SHOW_NONE_NETWORK,DO_CHECK_NETWORK_STATUS,RETRY_CONNECT,CHECK_DEVICE_RECONNECT
    }

    static public final String LOGCAT = "8888";
    /**
     * Compared against data_status_work_state; isTaskRuning treats every code below
     * WORK_STATE_DOCKED (5) as a running task.
     */
    protected static final int WORK_STATE_ALIGNING = 0; //对点
    protected static final int WORK_STATE_SCANNING = 1; //扫描
    protected static final int WORK_STATE_COASTING = 2;
    protected static final int WORK_STATE_SPOTING = 3;
    protected static final int WORK_STATE_HOMING = 4;
    protected static final int WORK_STATE_DOCKED = 5;
    protected static final int WORK_STATE_PAUSE = 6;
    protected static final int WORK_STATE_STOP = 7;
    protected static final int WORK_STATE_REMOTING = 8;

    /**
     * These match the literal values that the command methods write to remote_task: auto clean 0,
     * scan 1, home 4, pause 9, stop 10.
     */
    protected final int TASK_AUTOCLEAN = 0;
    protected final int TASK_SCAN = 1;
    protected final int TASK_COAST = 2;
    protected final int TASK_SPOT = 3;
    protected final int TASK_HOME = 4;
    protected final int TASK_FORWARD = 5;
    protected final int TASK_BACKWARD = 6;
    protected final int TASK_LEFT = 7;
    protected final int TASK_RIGHT = 8;
    protected final int TASK_PAUSE = 9;
    protected final int TASK_STOP = 10;

    protected LEGEE mLEGEEDevice;

    /**
     * Written on the handler thread and read by timer tasks; setting it to Exit_Activity in
     * onPause or onStop ends the retry countdown in showDisconnectDialog.
     */
    Control_View_State view_state = Control_View_State.State_None;

    boolean bRetryConnect = false;

    Dialog dialog = null;

    /**
     * Loop guard for the polling threads: each poll resets it to false when it starts, and onStop
     * sets it to true so running polls exit at their next check without posting anything.
     */
    boolean m_done = false;

    Timer disconnectTimer = null;
    Timer heartBeatTimer = null;

    Network_State network_state;

    int nLastCleanMode = -1;

    boolean bGetDeviceStatusFirstTime = true;

    boolean bGetStatusOK = false;

    /**
     * Chosen once per activity in onCreate, in the range 1 to 253, and embedded in every hosting
     * command; a reply is accepted only if its byte 1 echoes this value.
     */
    int nRandomCode = 0;

    /**
     * The heartbeat ticks every 5 seconds, and more than 4 consecutive ticks without a reply count
     * as a broken link.
     */
    static public final int Handshake_Interval = 5;
    static public final int Handshake_Timeout_Times = 4;

    /**
     * bHeartBeatUpdate is cleared by each send and set by an accepted reply; the miss counter
     * increases on each tick that finds it still false.
     */
    boolean bHeartBeatUpdate = false;
    int nHeartBeatNoResponseCount = 0;

    /**
     * These are true while a set-key or heartbeat request is waiting for its reply; didReceiveData
     * forwards hosting data only for a request that is waiting.
     */
    boolean bSendSetKey = false;
    boolean bSendHeartBeat = false;
    int nGetStatusCount = 0;

    /**
     * Forwards the device's net-status callback to this activity's didUpdateNetStatus so that
     * subclasses can override it.
     */
    public LEGEEDeviceListener legeeDeviceListener = new LEGEEDeviceListener() {
        @Override
        public void didUpdateNetStatus(LEGEE device, GizWifiDeviceNetStatus nets,
                GizWifiDeviceNetStatus netStatusOld) {
            NiceControlModuleBaseActivity.this.didUpdateNetStatus(device, nets, netStatusOld);
        }
    };

    /**
     * Runs on the Timer thread 5 s after an offline report that no other status replaced in time;
     * here it only clears the timer.
     */
    protected void onDisconnectTimeout() {
        Log.d(LOGCAT, " onDisconnectTimeout");
        cancelDisconnectTimer();
    }

    /**
     * Synchronized because the Timer thread and the status callback can both reach it; nulling the
     * field lets the next offline report schedule a new timer.
     */
    public synchronized void cancelDisconnectTimer() {
        if (disconnectTimer != null) {
            Log.d(LOGCAT, " cancelDisconnectTimer");
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    /**
     * An offline report starts a single 5 s timer and returns, and a later offline report does not
     * reschedule it. Any other new status cancels that timer and dispatches on the old status,
     * then the new one. For example, Controlled to Online calls deviceBackOnline, and Online to
     * Controlled calls deviceGotoControlled. When the old and new statuses are the same, no inner
     * case matches and nothing happens.
     */
    public void didUpdateNetStatus(LEGEE device, GizWifiDeviceNetStatus nets,
            GizWifiDeviceNetStatus netStatusOld) {
        Log.d(LOGCAT, " didUpdateNetStatus netStatusOld" + netStatusOld
                + " netStatusNew: " + nets);

        if (nets == GizWifiDeviceNetStatus.GizDeviceOffline) {
            // 设备处于断线状态
            if (disconnectTimer == null) {
                Log.d(LOGCAT,
                        " NiceControlModuleBaseActivity:didUpdateNetStatus.schedule");
                disconnectTimer = new Timer();
                disconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onDisconnectTimeout();
                    }
                }, 5000);
            }
            return;
        }
        else
        {
            // Cancelling first means an offline blip followed by recovery within 5 s never reaches
            // onDisconnectTimeout.
            cancelDisconnectTimer();
            switch (netStatusOld) {
                case GizDeviceOffline:
                    processOffLineChange(device, nets);
                    break;
                case GizDeviceOnline:
                    processOnLineChange(device, nets);
                    break;
                case GizDeviceControlled:
                    processDeviceControlledChange(device, nets);
                    break;
            }
        }
    }

    protected void processOffLineChange(LEGEE device,
            GizWifiDeviceNetStatus nets) {
        switch (nets) {
            case GizDeviceOnline:
                deviceGotoOnline(device);
                break;
            case GizDeviceControlled:
                deviceGotoControlled(device);
                break;
        }
    }

    protected void processOnLineChange(LEGEE device,
            GizWifiDeviceNetStatus nets) {
        switch (nets) {
            case GizDeviceOffline:
                deviceGotoOffline(device);
                break;
            case GizDeviceControlled:
                deviceGotoControlled(device);
                break;
        }
    }

    protected void processDeviceControlledChange(LEGEE device,
            GizWifiDeviceNetStatus nets) {
        switch (nets) {
            case GizDeviceOffline:
                deviceGotoOffline(device);
                break;
            case GizDeviceOnline:
                deviceBackOnline(device);
                break;
        }
    }

    /**
     * Hook for a device that was offline and is now online; the base class only logs.
     */
    protected void deviceGotoOnline(LEGEE device) {
        Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceGotoOnline");

    }

    /**
     * Hook for a device that drops from controlled back to online; empty in the base class.
     */
    protected void deviceBackOnline(LEGEE device) {

    }

    protected void deviceGotoOffline(LEGEE device) {
        Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceGotoOffline");
    }

    protected void deviceGotoControlled(LEGEE device) {
        // 设备处于可被控状态
    }

    /**
     * Sets network_state to device-offline so that isNetworkConnectionFine stays false until
     * didReceiveData first succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_app = (EltadorApplication) this.getApplication();
        nRandomCode = randomValueBetween(1, 253);
        bPhoneOnline = checkNetwork(this);

        network_state = Network_State.State_Device_Offline;
    }

    /**
     * Binds the application's active device and attaches both listeners. It must run before the
     * methods that use mLEGEEDevice without a null check, such as the polling threads,
     * doGetDeviceStatus and the hosting commands.
     */
    protected void initDevice() {
        mLEGEEDevice = m_app.activeLEGEEDevice;
        if (mLEGEEDevice != null) {
            mLEGEEDevice.setListener(legeeDeviceListener);
            mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        SDKLog.c("nicesoft:NiceControl::onResume >>");
        super.onResume();

        bFromDisconnect = false;
        Log.d(LOGCAT, " onResume");
        // 再次进入恢复监听
        if (mLEGEEDevice != null) {
            mLEGEEDevice.setListener(legeeDeviceListener);
            mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);
        }
        SDKLog.c("nicesoft:NiceControl::onResume <<");
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKLog.c("nicesoft:NiceControl::onStop >>");
        Log.d(LOGCAT, " onStop");
        view_state = Control_View_State.Exit_Activity;
        if (!m_done) {
            m_done = true;
        }
        stopHeartbeat();

        if (isBackground(this)) {
            Log.d(LOGCAT, " onStop isBackground=" + isBackground(this));
            if (mLEGEEDevice != null) {
                mLEGEEDevice.stopSubscibeDevice();
                mLEGEEDevice.setListener(null);
            }
        }

        SDKLog.c("nicesoft:NiceControl::onStop <<");
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKLog.c("nicesoft:NiceControl::onPause >>");
        view_state = Control_View_State.Exit_Activity;
    }

    @Override
    protected void backMainPage() {
        Log.d(LOGCAT, " backMainPage");
        Intent in = new Intent(this, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(in);
    }

    /**
     * Resets the subscribe retry budget, subscribes again and starts a 5 s reachability poll.
     * view_state is set again afterwards because checkDeviceConnect changes it to
     * Check_Device_Network_Status, and didSetSubscribe ignores results unless the state is one of
     * the two subscribe states.
     */
    protected void retryConnect() {
        Log.d(LOGCAT, " retryConnect");
        if (isFinishing()) {
            Log.d(LOGCAT, " retryConnect::isFinishing");
            return;
        }

        view_state = Control_View_State.Subscibe_Device_For_Disconnect;
        nRetrySubscibe = 0;
        if (mLEGEEDevice != null) {
            mLEGEEDevice.startSubscibeDevice(gizWifiDeviceListener);
        }

        checkDeviceConnect(5000);
        view_state = Control_View_State.Subscibe_Device_For_Disconnect;
    }

    /**
     * Runs on the handler after a reachability poll expires. Without phone network it shows the
     * no-network dialog. Otherwise it clears bFirstDisconnect so that showDisconnectDialog takes
     * the 15 s countdown path instead of retrying at once.
     */
    protected void retryConnectTimeout() {
        Log.d(LOGCAT, " retryConnectTimeout");

        if (!checkNetwork(this)) {
            view_state = Control_View_State.Phone_Offline;
            Log.d(LOGCAT, " retryConnectTimeout::showNoneNetworkAndBackMainPage");
            showNoneNetworkAndBackMainPage();
        } else {
            bFirstDisconnect = false;
            view_state = Control_View_State.Device_Offline;
            showDisconnectDialog("retryConnectTimeout");
        }

    }

    /**
     * If the device is already controllable and the phone is online, DEVICE_IS_READY_CONTROL is
     * posted at once; otherwise the progress dialog is shown and a 5 s background poll starts.
     * With no device it returns after changing view_state.
     */
    public void checkDeviceConnect(final int nMillSec) {
        Log.d(LOGCAT, " checkDeviceConnect");
        view_state = Control_View_State.Check_Device_Network_Status;
        if (mLEGEEDevice == null) {
            return;
        }

        if (mLEGEEDevice.isDeviceCanBeControlled() && checkNetwork(this)) {
            // 当前局域网里的状态
            Log.d(LOGCAT, " checkDeviceConnect sendEmptyMessage DEVICE_IS_READY_CONTROL");
            handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL
                    .ordinal());
        } else {
            Log.d(LOGCAT, " checkDeviceConnect progressDialog.show");
            progressDialog.show();
            if (mLEGEEDevice.isLAN()) {
                checkConnectThread(5000);
            } else {
                checkConnectThread(5000);
            }
        }

    }

    /**
     * Polls once per second on a new thread. With nMillSec 5000 it checks at about 0, 1, 2, 3 and
     * 4 s, then nCount reaches 5000 and RETRY_CONNECT_TIMEOUT is posted. Controllable means ready;
     * online but not controllable goes to DO_CHECK_NETWORK_STATUS, which subscribes. Setting
     * m_done ends the loop without posting a message.
     */
    protected void checkConnectThread(final int nMillSec) {
        Log.d(LOGCAT, " checkConnectThread");
        m_done = false;
        Thread _thread = new Thread(new Runnable() {

            public void run() {
                int nCount = 0;
                while (!m_done) {
                    Log.d(LOGCAT, " checkConnectThread()=>>");
                    if (mLEGEEDevice.isDeviceCanBeControlled() && checkNetwork(NiceControlModuleBaseActivity.this)) {
                        Log.d(LOGCAT, " checkConnectThread isDeviceCanBeControlled()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL
                                .ordinal());
                        return;
                    }
                    if (mLEGEEDevice.isDeviceOnline()
                            && checkNetwork(NiceControlModuleBaseActivity.this)) {
                        Log.d(LOGCAT, " checkConnectThread mLEGEEDevice.isDeviceOnline() && checkNetwork=>>");
                        handlerNice
                                .sendEmptyMessage(ActionKey.DO_CHECK_NETWORK_STATUS
                                        .ordinal());
                        return;
                    }
                    nCount += 1000;
                    if (nCount < nMillSec) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(LOGCAT, " checkConnectThread nCount>=nMillSec()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT_TIMEOUT
                                .ordinal());
                        break;
                    }
                }
            }
        });
        _thread.setPriority(Thread.MAX_PRIORITY);
        _thread.start();
    }

    /**
     * bFirstDisconnect makes the first disconnect retry at once and later ones wait through the
     * countdown; each successful didReceiveData sets it back to true.
     */
    boolean bFirstDisconnect = true; // 标志刚进页面，第一次显示如果事网络错误，那么连续显示两次
    /**
     * bFromDisconnect chooses the 5 s instead of the 10 s progress limit in doGetDeviceStatus;
     * showDisconnectDialog sets it and onResume clears it.
     */
    boolean bFromDisconnect = false;
    int nRetryTotalSec = 15;

    /**
     * Schedules a retry through RETRY_CONNECT. On the first disconnect since the last good data it
     * posts at once. Otherwise a 1 s timer counts nRetryTotalSec down from 15, so it posts on the
     * 15th tick, about 15 s later. The timer posts early when view_state becomes Device_Online and
     * cancels without posting on Exit_Activity.
     */
    protected void showDisconnectDialog(String sLog) {
        if (sLog != null) {
            Log.d(LOGCAT, " showDisconnectDialog" + sLog);
        }
        if (isFinishing()) {
            return;
        }

        Log.d(LOGCAT, " showDisconnectDialog");
        view_state = Control_View_State.Device_Offline;
        bFromDisconnect = true;
        if (bFirstDisconnect) {
            Log.d(LOGCAT, " showDisconnectDialog::bFirstDisconnect");
            bFirstDisconnect = false;
            handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT.ordinal());
        } else {
            Log.d(LOGCAT, " showDisconnectDialog:: not bFirstDisconnect");
            nRetryTotalSec = 15;
            final Timer tsTimer = new Timer();
            tsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    nRetryTotalSec -= 1;
                    Log.d(LOGCAT,
                            " showDisconnectDialog:: nRetryTotalSec="
                                    + nRetryTotalSec);

                    // The Exit_Activity check comes first so that leaving the screen never
                    // triggers a reconnect.
                    if (view_state == Control_View_State.Exit_Activity) {
                        Log.d(LOGCAT, " showDisconnectDialog:: view_state == Exit_Activity");
                        tsTimer.cancel();
                        return;
                    }

                    if (nRetryTotalSec <= 0
                            || view_state == Control_View_State.Device_Online) {
                        tsTimer.cancel();
                        Log.d(LOGCAT,
                                " showDisconnectDialog:: not bFirstDisconnect sendEmptyMessage(ActionKey.RETRY_CONNECT nRetryTotalSec="
                                        + nRetryTotalSec);
                        handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT
                                .ordinal());
                    }
                }
            }, 1000, 1000);

        }
    }

    /**
     * Reached through DISCONNECT: the UI is refreshed to show the lost state before the retry is
     * scheduled.
     */
    protected void processDevicDisconnect() {
        updateUIByDevice();
        showDisconnectDialog(null);
    }

    protected boolean isDeviceReady() {
        if (mLEGEEDevice == null) {
            return false;
        }
        return mLEGEEDevice.isDeviceCanBeControlled();
    }

    /**
     * Reached through CHECK_DEVICE_CONTROL after a subscribe succeeds. If the device is not yet
     * controllable, a thread starts checkDeviceNetState, with a 15 s limit on LAN and 20 s
     * otherwise; that call starts its own polling thread.
     */
    protected void getStatusOfDevice() {
        if (mLEGEEDevice == null) {
            return;
        }

        if (mLEGEEDevice.isDeviceCanBeControlled()) {
            // 当前局域网里的状态
            Log.d(LOGCAT, " getStatusOfDevice sendEmptyMessage DEVICE_IS_READY_CONTROL");
            handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL
                    .ordinal());
        } else {
            Log.d(LOGCAT, " getStatusOfDevice progressDialog.show");
            progressDialog.show();
            Thread _thread = new Thread((new Runnable() {
                @Override
                public void run() {
                    if (mLEGEEDevice.isLAN()) {
                        checkDeviceNetState(1000 * 15);
                    } else {
                        checkDeviceNetState(1000 * 20);
                    }
                }
            }));
            _thread.start();
        }
    }

    /**
     * Polls every 2 s, and nCount is advanced before it is compared with the limit. With 15000
     * there are 8 checks over about 14 s before DEVICE_NOT_READY_CONTROL; with 20000 there are 10
     * checks over about 18 s. It shares m_done with checkConnectThread, so onStop ends both.
     */
    protected void checkDeviceNetState(final int nMillSec) {
        Log.d(LOGCAT, " checkDeviceNetState");
        m_done = false;
        Thread _thread = new Thread(new Runnable() {

            public void run() {
                int nCount = 0;
                while (!m_done) {
                    Log.d(LOGCAT, " checkDeviceNetState()=>>");
                    if (mLEGEEDevice.isDeviceCanBeControlled()) {
                        Log.d(LOGCAT, " isDeviceCanBeControlled()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL
                                .ordinal());
                        break;
                    }

                    nCount += 2000;

                    if (nCount < nMillSec) {
                        try {
                            Thread.sleep(1000 * 2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(LOGCAT,
                                " nCount>=nMillSec()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_NOT_READY_CONTROL
                                .ordinal());
                        break;
                    }
                }
            }
        });
        _thread.setPriority(Thread.MAX_PRIORITY);
        _thread.start();
    }

    /**
     * Puts view_state into Subscibe_Device first so that didSetSubscribe accepts the result, and
     * resets the retry budget to 3.
     */
    protected void subscribe() {
        Log.d(LOGCAT, " subscribe");
        nRetrySubscibe = 0;
        view_state = Control_View_State.Subscibe_Device;
        if (mLEGEEDevice != null) {
            mLEGEEDevice.startSubscibeDevice(gizWifiDeviceListener);
        }
    }

    /**
     * Moves to Get_Device_Status, so processViewState continues with doGetDeviceStatus.
     */
    protected void deviceIsReadyForControl() {
        // 可以获得当前设备的状态
        Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceIsReadyForControl");

        view_state = Control_View_State.Get_Device_Status;
        processViewState();
    }

    /**
     * Records the failure reason and posts DISCONNECT, which refreshes the UI and schedules a
     * reconnect.
     */
    protected void deviceNotReadyForControl() {
        Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    protected void sendBinaryCommand(byte[] order) {
        sendCommand("binary", order);
        Log.d("sendBinaryCommand", "sendBinaryCommand");
    }

    /**
     * A null payload or a missing device drops the command without reporting an error.
     */
    protected void sendCommand(String comman, Object obj) {
        if (obj == null) {
            return;
        }
        if (mLEGEEDevice != null) {
            mLEGEEDevice.sendCommand(comman, obj);
        }
    }

    protected void sendCommandWithSN(String comman, Object obj, int sn) {
        if (obj == null) {
            return;
        }
        if (mLEGEEDevice != null) {
            mLEGEEDevice.sendCommandWithSN(comman, obj, sn);
        }
    }
    int nRetrySubscibe = 0;
    
    /**
     * Results arriving in any state other than the two subscribe states are ignored, including
     * results from timed retries that complete after the flow has moved on. A successful subscribe
     * attaches the device listener and posts CHECK_DEVICE_CONTROL; a success with isSubscribed
     * false does nothing.
     */
    @Override
    protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device,
            boolean isSubscribed) {
        Log.d(LOGCAT, " didSetSubscribe");
        SDKLog.c("nicesoft:NiceControl::didSetSubscribe");
        if (isFinishing()) {
            Log.d(LOGCAT, " didSetSubscribe::isFinishing");
            return;
        }
        if (view_state != Control_View_State.Subscibe_Device

                && view_state != Control_View_State.Subscibe_Device_For_Disconnect

        ) {
            Log.d(LOGCAT, " view_state!= Subscibe_Device");
            return;
        }

        if (GizWifiErrorCode.GIZ_SDK_SUCCESS == result) {
            Log.d(LOGCAT, " didSetSubscribe isSubscribed" + isSubscribed);
            SDKLog.c(" didSetSubscribe isSubscribed" + isSubscribed);
            if (isSubscribed) {
                mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);
                handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL
                        .ordinal());
            }
        } else {
            Log.d(LOGCAT, " GIZ_SDK_SUCCESS != result.code ,code=" + result);
            SDKLog.c("nicesoft:NiceControl::didSetSubscribe GIZ_SDK_SUCCESS != result.code ,code="
                    + result);
            // When the SDK reports the connection closed, startServer on the application runs
            // before the retry is scheduled.
            if (result == GizWifiErrorCode.GIZ_SDK_CONNECTION_CLOSED) {
                m_app.startServer(this);
            }

            // Allows three resubscribes 3 s apart, with the counter going 1, 2, 3; the fourth
            // failure sets Subscibe_Device_Fail and posts SHOW_DISCONNECT once.
            if (nRetrySubscibe < 3) {
                nRetrySubscibe++;

                final Timer mtimer = new Timer();
                mtimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mtimer.cancel();
                        if (mLEGEEDevice != null) {
                            mLEGEEDevice
                                    .startSubscibeDevice(gizWifiDeviceListener);
                        }
                    }
                }, 3000);
            } else {
                SDKLog.c(" nRetrySubscibe > 3");
                Log.d(LOGCAT, " nRetrySubscibe > 3");
                if (view_state != Control_View_State.Subscibe_Device_Fail) {
                    view_state = Control_View_State.Subscibe_Device_Fail;
                    handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT
                            .ordinal());
                }
            }
        }
    }

    /**
     * On success it builds a multi-line summary from the hardwareInfo keys and the device's id, IP
     * and MAC; a missing key prints as "null". On failure it shows a toast and passes an empty
     * string on.
     */
    @Override
    protected void didGetHardwareInfo(GizWifiErrorCode result,
            GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {
        super.didGetHardwareInfo(result, device, hardwareInfo);

        StringBuffer sb = new StringBuffer();

        if (GizWifiErrorCode.GIZ_SDK_SUCCESS != result) {
            myToast("获取设备硬件信息失败：" + result.name());
        } else {
            sb.append("Wifi Hardware Version:"
                    + hardwareInfo.get("wifiHardVersion")
                    + "\r\n");
            sb.append("Wifi Software Version:"
                    + hardwareInfo.get("wifiSoftVersion") + "\r\n");
            sb.append("MCU Hardware Version:"
                    + hardwareInfo.get("mcuHardVersion")
                    + "\r\n");
            sb.append("MCU Software Version:"
                    + hardwareInfo.get("mcuSoftVersion") + "\r\n");
            sb.append("Wifi Firmware Id:"
                    + hardwareInfo.get("wifiFirmwareId")
                    + "\r\n");
            sb.append("Wifi Firmware Version:"
                    + hardwareInfo.get("wifiFirmwareVer")
                    + "\r\n");
            sb.append("Product Key:\r\n"
                    + hardwareInfo.get("productKey")
                    + "\r\n");
            sb.append("Device ID:\r\n" + device.getDid() + "\r\n");
            sb.append("Device IP:" + device.getIPAddress() + "\r\n");
            sb.append("Device MAC:" + device.getMacAddress() + "\r\n");
        }
        showHardwareInfo(sb.toString());
    }

    private void showHardwareInfo(String string) {

    }

    /**
     * Each of the following command helpers writes one fixed value to a device data point through
     * sendCommand, so none of them does anything when mLEGEEDevice is null.
     */
    public void autoCleanCommand() {
        // 自动清扫：0
        sendCommand("remote_task", 0);
    }

    public void stopCleanCommand() {
        sendCommand("remote_task", 10);

    }

    public void echoCommand() {
        sendCommand("remote_echo", true);
    }

    public void homeCommand() {
        sendCommand("remote_task", 4);
    }

    public void pauseCommand() {
        sendCommand("remote_task", 9);

    }

    public void scanCommand() {
        sendCommand("remote_task", 1);
    }

    public void waterCommand(boolean bWater) {
        sendCommand("remote_water", bWater);
    }

    /**
     * Sends raw bytes, converted from a hex string by HexStrUtils, as the user_command data point.
     */
    public void sparyCommand() {
        Log.d(LOGCAT, " getStaticMap ");
        sendCommand("user_command", HexStrUtils.hexStringToBytes("3188"));
    }

    public void cleanSensorCommand() {
        sendCommand("status_sensor_health", 0);
    }

    public boolean isTaskPause() {
        return data_status_work_state == WORK_STATE_PAUSE;
    }

    /**
     * True when the given mode equals the last reported data_remote_task.
     */
    public boolean isTaskResume(int nMode) {
        return (nMode == data_remote_task);
    }

    /**
     * Work states 0 to 4, from aligning to homing, count as running; docked, pause, stop and
     * remoting do not.
     */
    public boolean isTaskRuning() {
        // 工作状态小于WORK_STATE_DOCKED表示任务进行中
        return data_status_work_state < 5;
    }

    /**
     * Shows sShowMsg in the alert_msg layout. The window is widened to full width and its
     * background made transparent so the layout's own background is what appears; the confirm row
     * only closes the dialog.
     */
    protected void showMessage() {
        Log.d(LOGCAT, " showRebootFail");
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        // 设置窗口的内容页面,alert_msg.xml文件中定义view内容
        window.setContentView(R.layout.alert_msg);
        // 为确认按钮添加事件,关闭对话框
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度尽可能大
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView errMsg = (TextView) window.findViewById(R.id.err_message);
        errMsg.setText(sShowMsg);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Safe to call from worker threads because the dialog is built later on the handler thread; if
     * it is called twice before SHOW_MSG is handled, only the second message is shown.
     */
    protected void showFailMsg(String msg) {
        sShowMsg = msg;
        handlerNice.sendEmptyMessage(ActionKey.SHOW_MSG.ordinal());
    }

    String sShowMsg = "";

    /**
     * A Handler built with no arguments uses the Looper of the thread that creates the activity,
     * so every case runs on that thread and may touch views and dialogs.
     */
    Handler handlerNice = new Handler() {// 处理接收到的消息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message whose what is not an ActionKey ordinal throws an
            // ArrayIndexOutOfBoundsException here.
            ActionKey actionKey = ActionKey.values()[msg.what];
            switch (actionKey) {
                case RETRY_CONNECT_TIMEOUT:
                    progressDialog.cancel();
                    retryConnectTimeout();
                    break;
                case UPDATE_UI_BY_DEVICE:
                    progressDialog.cancel();
                    updateUIByDevice();
                    break;
                case DEVICE_IS_READY_CONTROL:
                    progressDialog.cancel();
                    deviceIsReadyForControl();
                    break;
                case DEVICE_NOT_READY_CONTROL:
                    progressDialog.cancel();
                    deviceNotReadyForControl();
                    break;
                case CHECK_DEVICE_CONTROL:
                    getStatusOfDevice();
                    break;
                case DO_CHECK_NETWORK_STATUS:
                    doCheckDeviceNetworkStatus();
                    break;
                case DISCONNECT:
                    processDevicDisconnect();
                    break;
                case SUBSCRIBE_DEVICE:
                    subscribe();
                    break;
                case SHOW_MSG:
                    showMessage();
                    break;
                case SHOW_GOTO_OFFLINE:
                    deviceGotoOffline(mLEGEEDevice);
                    break;
                case SHOW_DISCONNECT:
                case SHOW_HEARTBEAT_BREAK:{
                    showDisconnectDialog(null);
                }

                    break;
                case SHOW_NONE_NETWORK:{
                    showNoneNetworkAndBackMainPage();
                }
                break;
                case RETRY_CONNECT:{
                    if(!isFinishing()){
                         retryConnect();
                    }
                }
                break;
                case CHECK_DEVICE_RECONNECT: {
                    checkDeviceConnect(5000);
                }
                break;
            }
        }
    };

    /**
     * A successful report marks the link online and re-arms the immediate first retry. A
     * remote-task update seen while Device_Offline switches to Device_Online, which ends a running
     * countdown early. Hosting data goes to processSetKey or processHeartBeatCode only while the
     * matching request is waiting.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
            ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            bFirstDisconnect = true;
            network_state = Network_State.State_Online;
            if (view_state == Control_View_State.Device_Offline && isRemoteTaskUpdate()) {
                view_state = Control_View_State.Device_Online;
            }
            if (isSetKeyHostingUpdate() && bSendSetKey) {
                processSetKey(data_status_hosting);
            }
            if (isHeartBeatHostingUpdate() && bSendHeartBeat) {
                processHeartBeatCode(data_status_hosting);
            }
        } else {
            Log.d(LOGCAT, "NiceControlModuleBaseActivity::didReceiveData error= " + result);
        }
    }

    /**
     * Needs mLEGEEDevice to be set; it compares the hosting number with the device's handshake
     * code.
     */
    public boolean isDeviceOwner() {
        return getHostingNum() == mLEGEEDevice.nHandshakeCode;
    }


    /**
     * In a reply, byte 1 must echo nRandomCode and byte 2 holds the result; for example, with code
     * 42, the bytes {x, 42, 1} mean the device is alive. A reply with a different echo is ignored
     * and the request stays waiting. A result of 0 means ownership was lost, so a new set-key
     * handshake runs; any other result only clears the waiting flag.
     */
    public void processHeartBeatCode(byte[] bt) {
        if((bt[1]&0xFF) != nRandomCode){
            Log.d(LOGCAT, " nCode is not match");
            return;
        }

        bSendHeartBeat=false;
        int nCode = bt[2] & 0xFF;
        if (nCode == 1) {
            bHeartBeatUpdate = true;
            nHeartBeatNoResponseCount = 0;
        } else {
            if (nCode == 0) {
                view_state = Control_View_State.Reconnect_Handshake;
                doCheckDeviceOwner();
            }
        }
    }

    /**
     * The command is "3d", then nRandomCode as two hex digits, then nUniKey as at least four; for
     * example, 10 and 0x1234 give "3d0a1234". Each send clears bHeartBeatUpdate so that the next
     * tick can detect a missing reply.
     */
    public void sendHeartBeatCommand() {
        String code = String.format(Locale.ENGLISH, "3d%02x%04x", nRandomCode,
                m_app.nUniKey);
        bSendHeartBeat=true;
        bHeartBeatUpdate=false;
        mLEGEEDevice.sendHostingCommand(code);
    }

    /**
     * Runs on the heartbeat Timer thread, so UI work is posted to the handler. With no replies the
     * miss count reaches 1, 2, 3 and 4 on the first four ticks, each of which sends. On the fifth
     * tick, about 21 s after start, the count of 5 exceeds 4, so the heartbeat stops and
     * SHOW_HEARTBEAT_BREAK is posted.
     */
    public void sendHeartBeat() {

        if (!checkNetwork(this)) {
            stopHeartbeat();
            view_state = Control_View_State.Phone_Offline;
            eltadorDisconnectProces();
            Log.d(LOGCAT, "sendHeartBeat::SHOW_NONE_NETWORK");
            handlerNice.sendEmptyMessage(ActionKey.SHOW_NONE_NETWORK
                    .ordinal());
            return;
        }

        // A reply between ticks leaves bHeartBeatUpdate true, and processHeartBeatCode has already
        // reset the counter, so that tick adds no miss.
        if (!bHeartBeatUpdate) {
            nHeartBeatNoResponseCount += 1;
        }

        if (nHeartBeatNoResponseCount > Handshake_Timeout_Times) {
            stopHeartbeat();
            eltadorDisconnectProces();
            network_state = Network_State.State_Heartbeat_Fail;

             handlerNice.sendEmptyMessage(ActionKey.SHOW_HEARTBEAT_BREAK
                     .ordinal());
        } else {
            sendHeartBeatCommand();
        }

    }

    public void eltadorDisconnectProces(){

    }

    protected void updateUIByDevice() {

    }

    /**
     * Does nothing if a heartbeat is already running. Otherwise it resets the miss tracking and
     * fires first after 1 s, then every Handshake_Interval seconds.
     */
    public void startHeartbeat() {
        Log.d(NiceControlModuleBaseActivity.LOGCAT, "startHeartbeat");
        if (heartBeatTimer != null) {
            return;
        }

        bHeartBeatUpdate = false;
        nHeartBeatNoResponseCount = 0;

        if (heartBeatTimer == null) {
            heartBeatTimer = new Timer();
        }
        heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(LOGCAT, " NiceControlModuleBaseActivity:sendHeartBeat");
                sendHeartBeat();
            }
        }, 1000, Handshake_Interval * 1000);
    }

    public void stopHeartbeat() {
        Log.d(NiceControlModuleBaseActivity.LOGCAT, "stopHeartbeat");
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }

    /**
     * The range is inclusive: for 1 to 253, Math.random() times 253 truncates to 0 through 252,
     * and adding 1 gives 1 through 253.
     */
    public int randomValueBetween(int nMin, int nMax) {
        return nMin + (int) (Math.random() * (nMax - nMin + 1));
    }

    public void doCheckDeviceOwner() {
        Log.d(LOGCAT, "doCheckDeviceOwner");
        sendSetKeyCommand();
    }

    /**
     * The waiting flag is set before sending so that an early reply is not dropped. The command
     * has the same layout as the heartbeat but starts with "3b", and a progress indicator with a
     * 10 s limit is shown while waiting.
     */
    public void sendSetKeyCommand() {
        bSendSetKey=true;
        String code = String.format(Locale.ENGLISH, "3b%02x%04x", nRandomCode,
                m_app.nUniKey);
        Log.d(LOGCAT, "sendSetKeyCommand -" + code);
        showProgress("sendSetKeyCommand....",10*1000);
        mLEGEEDevice.sendHostingCommand(code);
    }

    /**
     * The heartbeat starts in every case. When ownership was regained after a heartbeat reply of
     * 0, the state is Reconnect_Handshake and the method returns, so doMainJob is not run again.
     */
    public void beDeviceOwner() {
        Log.d(LOGCAT, " beDeviceOwner");

        startHeartbeat();

        if(view_state == Control_View_State.Reconnect_Handshake){
            return;
        }

        // 可以发命令控制了
        view_state = Control_View_State.Do_Main_Job;
        processViewState();
    }

    /**
     * Uses the same reply layout as the heartbeat. A result of 1 grants ownership, 0 means another
     * user holds the device, and any other value only hides the progress indicator and clears the
     * waiting flag.
     */
    public void processSetKey(byte[] bt) {
        Log.d(LOGCAT, " processSetKey");

        if((bt[1]&0xFF) != nRandomCode){
            Log.d(LOGCAT, " nCode is not match");
            return;
        }

        bSendSetKey=false;
        hideProgress();
        int nCode = bt[2] & 0xFF;
        if (nCode == 1) //已经可控，或者可控
        {
            Log.d(LOGCAT, " nHeartBeatCode==1");
            beDeviceOwner();

            return;
        }
        if (nCode == 0) { //设备被占用

            showDeviceInUsed();

            Log.d(LOGCAT, " nHeartBeatCode==0");
            return;
        }

    }

    /**
     * The device is unsubscribed before the message is shown, and confirming returns to the main
     * page, so this screen does not keep control of the device.
     */
    public void showDeviceInUsed() {
        mLEGEEDevice.stopSubscibeDevice();
        // 显示用户被占用
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_msg);

        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度尽可能大
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtMsg = (TextView) window.findViewById(R.id.err_message);
        txtMsg.setText(m_app.getString("A500T10"));

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    /**
     * Runs the action for the current step; any state other than the four handled here is a no-op.
     */
    public void processViewState() {
        Log.d(LOGCAT, " processViewState=" + view_state);
        switch (view_state) {
            case Check_Device_Network_Status:
                doCheckDeviceNetworkStatus();
                break;
            case Get_Device_Status:
                doGetDeviceStatus();
                break;
            case Check_Device_Owner:
                network_state = Network_State.State_Online;
                doCheckDeviceOwner();
                break;
            case Do_Main_Job:
                network_state = Network_State.State_Online;
                doMainJob();
                break;
        }
    }

    /**
     * The progress limit is 5 s right after a disconnect and 10 s otherwise. The status counters
     * are reset before the request so that the first reply is treated as fresh.
     */
    public void doGetDeviceStatus() {
        if (bFromDisconnect) {
            showProgress("更新機器人狀態中,請稍候....", 5000);
        } else {
            showProgress("更新機器人狀態中,請稍候....", 10000);
        }

        bGetDeviceStatusFirstTime = true;
        nGetStatusCount = 0;
        bGetStatusOK = false;

        mLEGEEDevice.getDeviceStatus();
        updateUIByDevice();
    }

    /**
     * Without phone network it shows the no-network dialog and stops. An online device is
     * subscribed if needed, or else checked for control; an offline device only gets a UI refresh.
     */
    public void doCheckDeviceNetworkStatus() {
        Log.d(LOGCAT, " doCheckDeviceNetworkStatus");
        if (!checkNetwork(this)) {
            view_state = Control_View_State.Phone_Offline;
            Log.d(LOGCAT, " doCheckDeviceNetworkStatus::showNoneNetworkAndBackMainPage");
            showNoneNetworkAndBackMainPage();
            return;
        }

        updateUIByDevice();
        if (mLEGEEDevice.isDeviceOnline()) {
            // 需要订阅设备
            if (!mLEGEEDevice.isDeviceSubscibed()) {
                handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE
                        .ordinal());
            } else {
                handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL
                        .ordinal());
            }
        }
    }

    /**
     * Hook reached through processViewState once the state is Do_Main_Job; the base class only
     * logs.
     */
    public void doMainJob() {
        Log.d(LOGCAT, " doMainJob");



    }

    /**
     * The application's no-network flag is set even when the activity is finishing. One dialog
     * instance is reused across calls, but its content and listeners are set again each time it is
     * shown. No returns to the main page, and Yes closes the dialog and runs retryConnect.
     */
    public void showNoneNetworkAndBackMainPage() {
        SDKLog.c("8888 網路連線不穩定，請稍候再試。 showNoneNetworkAndBackMainPage");
        m_app.bNoneNetworkBack = true;
        if (isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this))
                    .create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();

        Window window = dialog.getWindow();

        // 设置窗口的内容页面,alert_confirm.xml文件中定义view内容
        window.setContentView(R.layout.alert_confirm);

        LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度尽可能大
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtMsg = (TextView) window.findViewById(R.id.err_message);
        txtMsg.setText(m_app.getString("A206A01"));// 網路連線不穩定，請稍候再試

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                retryConnect();
            }
        });
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d(LOGCAT, " NiceControlModuleBaseActivity:doProcessJobTimeout");

        switch (view_state) {

            case Get_Device_Status: {
                network_state = Network_State.Stat_Get_Status_Fail;
                view_state = Control_View_State.Device_Offline;
                handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT
                        .ordinal());
                break;
            }

            case Check_Device_Owner: {
                network_state = Network_State.Stat_Get_Owner_Fail;
                view_state = Control_View_State.Device_Offline;
                handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT
                        .ordinal());
                break;
            }

            case Quary_Static_Map: {
                network_state = Network_State.Do_Main_Job_Fail;
                view_state = Control_View_State.Device_Offline;
                handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT
                        .ordinal());
                break;
            }

            case Get_Static_Map_Data: {
                network_state = Network_State.Do_Main_Job_Fail;
                view_state = Control_View_State.Device_Offline;
                handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT
                        .ordinal());
                break;
            }
        }
    }

    /**
     * Requires both a successful device report and the phone-online flag; onCreate sets that flag
     * once, and nothing in this class updates it afterwards.
     */
    public boolean isNetworkConnectionFine() {
        if (network_state == Network_State.State_Online
                && bPhoneOnline) {
            return true;
        }
        return false;
    }
}
