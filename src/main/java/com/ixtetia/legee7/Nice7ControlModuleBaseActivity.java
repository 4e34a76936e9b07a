/*
 * Runs a device control screen as a state machine on view_state, with network_state recording the
 * last failure reason; SDK callbacks, net-status changes and lifecycle events move it between
 * states. Polling threads and Timer threads never act directly: they post ActionKey ordinals to
 * handlerNice, which dispatches on the main thread. Connecting runs subscribe, then
 * didSetSubscribe, then deviceIsReadyForControl, then processViewState, which requests device
 * status and later enters Do_Main_Job. Ownership is claimed with a set-key command and kept with
 * heartbeat commands. Replies to both must echo the random code picked in onCreate. Timeouts
 * funnel into doProcessJobTimeout, which ends in a reconnect or a dialog that usually returns to
 * MainActivity.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.ixtetia.legee7.draw.MapInitConfig;
import com.calverex.smart.android.device.api.IPropertyCallback;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Nice7ControlModuleBaseActivity extends ControlBase {
    /**
     * Built by getDeviceInfo on either callback and shown by the SHOW_HOTSPOT_OFFLINE handler; it
     * is a field because the text must outlive the callback until the posted message runs.
     */
    String sHotSpotInfo;
    /**
     * Set to Page_Base in onCreate and handed to setLEGEEListener on every onResume.
     */
    LEGEE.UIPageName pageName;
    boolean bAskStaticMapData = false;
    /**
     * The current step of the connection and job flow. Timer and polling threads read it as well
     * as the main thread; the showDisconnectDialog countdown, for example, stops when it reads
     * Exit_Activity.
     */
    Control_View_State view_state = Control_View_State.State_None;
    /**
     * Single-shot 5 s timer armed when the device goes offline. It is null whenever no countdown
     * is pending, which is how didUpdateNetStatus avoids arming a second one.
     */
    Timer disconnectTimer = null;
    Timer heartBeatTimer = null;
    int nLastCleanMode = -1;
    /**
     * Reset to 0 by doCheckDeviceOwner and incremented each time didSetSubscribe resends the
     * set-key command in Check_Device_Owner.
     */
    int nSetKeyRetry = 0;
    MapInitConfig mapInitConfig = new MapInitConfig();
    MapInitConfig mapInitConfigStart = new MapInitConfig();
    boolean bSetMapConfig = false;
    /**
     * Wall-clock time of the last onStop that found the app in the background; onResume compares
     * it against a 120 s limit.
     */
    long lastBackgroundTime = 0L;

    /**
     * Runs on the Timer thread 5 s after an offline report that no other status change cancelled.
     * Here it only clears the timer so a later offline report can arm a new one.
     */
    protected void onDisconnectTimeout() {

        Log.d(LOGCAT, " onDisconnectTimeout");
        cancelDisconnectTimer();
    }

    /**
     * Synchronized because both the Timer thread (through onDisconnectTimeout) and the callback
     * thread can reach it. Nulling the field lets the next offline report schedule a fresh timer,
     * since a cancelled Timer cannot be reused.
     */
    public synchronized void cancelDisconnectTimer(){
        if(disconnectTimer != null){
            Log.d(LOGCAT, " cancelDisconnectTimer");
            disconnectTimer.cancel();
            disconnectTimer=null;
        }
    }


    /**
     * An offline report is not handled at once: it starts a 5 s grace timer and returns, and
     * repeated offline reports do not restart that countdown. Any other new status cancels a
     * pending timer and dispatches on the old status to the matching process*Change method.
     */
    public void didUpdateNetStatus(LEGEE device, GizWifiDeviceNetStatus netStatusNew, GizWifiDeviceNetStatus netStatusOld) {

        Log.d(LOGCAT, " didUpdateNetStatus netStatusOld"+ netStatusOld + " netStatusNew: "+netStatusNew );

        if(netStatusNew == GizWifiDeviceNetStatus.GizDeviceOffline){
            if(disconnectTimer == null){
                Log.d(LOGCAT, " Nice7ControlModuleBaseActivity:didUpdateNetStatus.schedule");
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
        cancelDisconnectTimer();

        // Dispatch is keyed on the previous status. For example, old Controlled with new Online
        // calls deviceBackOnline, and old Offline with new Controlled calls deviceGotoControlled.
        // A transition to the same status, such as Online to Online, falls through to the default
        // and does nothing.
        switch (netStatusOld){
            case GizDeviceControlled:
                processDeviceControlledChange(device,netStatusNew);
                break;
            case GizDeviceOnline:
                processOnLineChange(device,netStatusNew);
                break;
            case GizDeviceOffline:
                processOffLineChange(device,netStatusNew);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving offline: Controlled goes to deviceGotoControlled, Online to deviceGotoOnline, and
     * anything else is ignored.
     */
    protected void processOffLineChange(LEGEE device, GizWifiDeviceNetStatus netStatusNew){
        switch (netStatusNew){
            case GizDeviceControlled:
                deviceGotoControlled(device);
                break;
            case GizDeviceOnline:
                deviceGotoOnline(device);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving online: Controlled goes to deviceGotoControlled, Offline to deviceGotoOffline, and
     * anything else is ignored.
     */
    protected void processOnLineChange(LEGEE device, GizWifiDeviceNetStatus netStatusNew){
        switch (netStatusNew){
            case GizDeviceControlled:
                deviceGotoControlled(device);
                break;
            case GizDeviceOffline:
                deviceGotoOffline(device);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving controlled: Offline goes to deviceGotoOffline, and dropping back to plain Online
     * goes to deviceBackOnline.
     */
    protected void processDeviceControlledChange(LEGEE device, GizWifiDeviceNetStatus netStatusNew){

        switch (netStatusNew){
            case GizDeviceOffline:
                deviceGotoOffline(device);
                break;
            case GizDeviceOnline:
                deviceBackOnline(device);
                break;
            default:
                break;
        }

    }

    /**
     * The deviceGoto* and deviceBackOnline hooks only log or do nothing here; the dispatch above
     * is their sole caller in this class.
     */
    protected void deviceGotoOnline(LEGEE device){
        Log.d(LOGCAT, " Nice7ControlModuleBaseActivity:deviceGotoOnline");
    }

    protected void deviceGotoOffline(LEGEE device){
        Log.d(LOGCAT, " Nice7ControlModuleBaseActivity:deviceGotoOffline");
    }

    protected void deviceGotoControlled(LEGEE device){

    }

    protected void deviceBackOnline(LEGEE device){
    }

    protected void initDevice(){

    }

    public static final String LOGCAT = "Nice7";
    boolean bRetryConnect=false;
    Dialog dialog  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_app = (EltadorApplication)this.getApplication();
        // Picked once per activity instance. It is embedded in every heartbeat and set-key
        // command, and replies whose second byte differs from it are dropped.
        nRandomCode = randomValueBetween(1,253);
        bPhoneOnline = checkNetwork(this);
        // Starting as State_Device_Offline keeps isNetworkConnectionFine false until a successful
        // step sets State_Online.
        network_state = Network_State.State_Device_Offline;
        pageName = LEGEE.UIPageName.Page_Base;

        // The device is taken from the application; when it is null, every later step that checks
        // mLEGEEDevice quietly does nothing.
        mLEGEEDevice = m_app.activeLEGEEDevice;
        if(mLEGEEDevice == null){
            SDKLog.c("有問題 onCreate mLEGEEDevice == null");
        }

        if (mLEGEEDevice != null) {
            mLEGEEDevice.setListener(legeeDeviceListener);
        } else {
            SDKLog.c("Orin initDevice mLEGEEDevice == null");
        }

    }




    protected void onDestroy() {
        super.onDestroy();
    }

    boolean m_done = false;

    /**
     * Restarts the whole app when it comes back after more than 120 s in the background. For
     * example, background at t and resume at t+150000 ms gives 150000 > 120000, so the app
     * restarts. An instance whose own lastBackgroundTime is still 0 also takes the restart path
     * whenever the app-wide flag is set.
     */
    protected void onResume() {
        
        Log.d(LOGCAT, "6666 Nice7ControlModuleBaseActivity:: onResume");
        super.onResume();
        // Cleared on every resume; only showDisconnectDialog sets it again.
        bFromDisconnect = false;

        SDKLog.c(" onResume m_app.bEnterBackground="+m_app.bEnterBackground);
        if(m_app.bEnterBackground) {
            long now = System.currentTimeMillis();
            SDKLog.c(" onResume m_app.bEnterBackground=" + (now -lastBackgroundTime));
            if (now -lastBackgroundTime > 120 *1000) {
                SDKLog.c(" App 重啟 now - lastBackgroundTime > 60*1000");
                EltadorAppCompatActivity.doRestart(this);
                return;
            }
        }


        if (mLEGEEDevice != null) {

            // The listener is re-registered on every resume because onStop detaches it when the
            // app goes to the background. The foreground notice is sent only once, and the
            // app-wide flag is cleared after it.
            mLEGEEDevice.setLEGEEListener(legeeDeviceListener,pageName);
            if(m_app.bEnterBackground){
                Log.d(LOGCAT, " m_app.bEnterBackground");
                mLEGEEDevice.onWillEnterForeground();
                m_app.bEnterBackground = false;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOGCAT, "6666 Nice7ControlModuleBaseActivity::onStop");
        Log.d(LOGCAT, "6666 onStop m_app.bEnterBackground="+m_app.bEnterBackground);
        view_state = Control_View_State.Exit_Activity;
        // Setting m_done ends the polling loops of checkConnectThread, checkDeviceNetState and
        // checkConnectFromBackgroundThread at their next check, since all of them share this flag.
        if (!m_done) {
            m_done = true;
        }

        // Only a real move to the background detaches the device listener and tells the device.
        // The activity flag drives the grace poll in doCheckDeviceNetworkStatus, and the app-wide
        // flag drives the restart check in onResume.
        if (this.isBackground(this)) {
            Log.d(LOGCAT, " onStop isBackground="+this.isBackground(this));
            bEnterBackground = true;
            lastBackgroundTime = System.currentTimeMillis();
            if (mLEGEEDevice != null) {

                Log.d(LOGCAT, " onStop m_app.bEnterBackground");
                mLEGEEDevice.setListener(null);
                mLEGEEDevice.onWillEnterBackground();
                m_app.bEnterBackground = true;
            }
        }
    }

    /**
     * Pause records the time on the device and also sets Exit_Activity, so the disconnect
     * countdown ends as soon as the screen loses focus, not only when it stops.
     */
    protected void onPause() {
        super.onPause();
        Log.d(LOGCAT, "6666 Nice7ControlModuleBaseActivity::onPause");
        if(mLEGEEDevice != null){
            mLEGEEDevice.setLastPauseTime(System.currentTimeMillis());
        }
        view_state = Control_View_State.Exit_Activity;

    }

    /**
     * SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity to the front and finishes
     * every activity above it, this one included, instead of stacking a new main page.
     */
    protected void backMainPage() {

        Log.d(LOGCAT, " Nice7ControlModuleBaseActivity::backMainPage");

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Seconds left in the showDisconnectDialog countdown; reset to 15 at the start of each
     * countdown and decremented on the Timer thread.
     */
    int nRetryTotalSec = 15;
    /**
     * Resets the subscribe retry budget and asks the device to reconnect, showing a 5 s progress.
     * It does nothing once the activity is finishing.
     */
    protected void retryConnect() {
        Log.d(LOGCAT, " retryConnect");
        if(isFinishing()){
            Log.d(LOGCAT, " retryConnect::isFinishing");
            return;
        }

        this.view_state = Control_View_State.Check_Device_Network_Status;
        nRetrySubscibe = 0;

        if (mLEGEEDevice != null) {
            mLEGEEDevice.retryConnect();
            showProgress("retryConnect::startSubscibeDevice,請稍候...",5000 );
        }

    }

    /**
     * Reached through RETRY_CONNECT_TIMEOUT. With no phone network it ends in the network dialog.
     * Otherwise it marks the device offline and clears bFirstDisconnect, so showDisconnectDialog
     * takes the 15 s countdown path instead of retrying at once.
     */
    protected void retryConnectTimeout() {
        Log.d(LOGCAT, " retryConnectTimeout");

        if(!checkNetwork(this)){
            view_state = Control_View_State.Phone_Offline;
            SDKLog.c(" retryConnectTimeout::showNoneNetworkAndBackMainPage");
            showNoneNetworkAndBackMainPage();
        } else {
            bPhoneOnline = true;
            bFirstDisconnect = false;
            view_state = Control_View_State.Device_Offline;
            showDisconnectDialog("retryConnectTimeout");
        }
    }

    /**
     * When the device can already be controlled and the phone has network, it posts
     * DEVICE_IS_READY_CONTROL. Otherwise it shows progress and starts a poller with a 5000 ms
     * window.
     */
    public void checkDeviceConnect(int nMillSec) {

        Log.d(LOGCAT, " checkDeviceConnect");
        view_state = Control_View_State.Check_Device_Network_Status;
        if(mLEGEEDevice == null )
        {
            return;
        }
        if(mLEGEEDevice.isDeviceCanBeControlled()&& checkNetwork(this)){

            Log.d(LOGCAT, " checkDeviceConnect sendEmptyMessage DEVICE_IS_READY_CONTROL");
            handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
        } else{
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
     * Polls once per second. Controllable plus network posts DEVICE_IS_READY_CONTROL, online plus
     * network posts DO_CHECK_NETWORK_STATUS, and otherwise the window runs out. With 5000 ms there
     * are five checks: nCount goes 1000, 2000, 3000 and 4000 with a sleep after each, and the
     * fifth failure reaches 5000 and posts RETRY_CONNECT_TIMEOUT.
     */
    protected void checkConnectThread(int nMillSec) {

        Log.d(LOGCAT, " checkConnectThread");
        // Must be reset before the thread starts, or a loop begun after onStop would exit on its
        // first check.
        m_done = false;

        Thread thread = new Thread(new Runnable() {


            @Override
            public void run() {

                int nCount = 0;
                while (!m_done) {
                    Log.d(LOGCAT, " checkConnectThread()=>>");
                    if(mLEGEEDevice.isDeviceCanBeControlled()&& checkNetwork(Nice7ControlModuleBaseActivity.this)){
                        Log.d(LOGCAT, " checkConnectThread isDeviceCanBeControlled()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
                        break;
                    } else if((mLEGEEDevice.isDeviceOnline()) && checkNetwork(Nice7ControlModuleBaseActivity.this)) {
                        Log.d(LOGCAT, " checkConnectThread mLEGEEDevice.isDeviceOnline() && checkNetwork=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DO_CHECK_NETWORK_STATUS.ordinal());
                        break;
                    }else {

                        nCount = nCount+1000;
                        if (nCount < nMillSec) {
                            try {
                                // An interrupt only prints a stack trace; the loop goes on
                                // counting and checking as before.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(LOGCAT, " checkConnectThread nCount>=nMillSec()=>>");
                            handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT_TIMEOUT.ordinal());
                            break;
                        }
                    }
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * True means the next disconnect retries at once. didReceiveData sets it back to true on any
     * successful data, so only consecutive failures without data in between reach the countdown
     * path.
     */
    boolean bFirstDisconnect = true;
    boolean bFromDisconnect = false;

    /**
     * Shows no dialog itself; it schedules a reconnect. It returns early when the activity is
     * finishing, when the session is gone (that check also navigates to main), or when the app is
     * in the background.
     */
    protected void showDisconnectDialog(String sFrom) {
        if (sFrom!= null) {
            Log.d(LOGCAT, " showDisconnectDialog" + sFrom);
        }
        if(isFinishing()){
            return;
        }
        if(checkSessionAndBackLogin()){
            return;
        }
        if(isBackground(this)){
            return;
        }

        Log.d(LOGCAT, " showDisconnectDialog");
        view_state = Control_View_State.Device_Offline;
        bFromDisconnect  = true;

        // The first disconnect posts RETRY_CONNECT right away; a later one waits through a
        // countdown.
        if(bFirstDisconnect) {
            Log.d(LOGCAT, " showDisconnectDialog::bFirstDisconnect");
            bFirstDisconnect = false;
            handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT.ordinal());
        } else {
            Log.d(LOGCAT, " showDisconnectDialog:: not bFirstDisconnect");

            nRetryTotalSec = 15;
            // The countdown ticks every 1 s from 15. It stops silently on Exit_Activity, and it
            // retries when it reaches 0 or when didReceiveData has moved the state to
            // Device_Online. Uninterrupted, the 15th tick reads 0, so the retry comes about 15 s
            // later.
            final  Timer tsTimer = new Timer();
            tsTimer.schedule(new TimerTask() {
                public void run() {
                    nRetryTotalSec--;
                    Log.d(LOGCAT, " showDisconnectDialog:: nRetryTotalSec=" + nRetryTotalSec);
                    if(view_state == Control_View_State.Exit_Activity){
                        Log.d(LOGCAT, " showDisconnectDialog:: view_state == Exit_Activity");
                        tsTimer.cancel();
                        return;
                    }
                    if(nRetryTotalSec <= 0 || view_state== Control_View_State.Device_Online) {
                        tsTimer.cancel();
                        Log.d(LOGCAT, " showDisconnectDialog:: not bFirstDisconnect sendEmptyMessage(ActionKey.RETRY_CONNECT nRetryTotalSec=" + nRetryTotalSec);
                        handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT.ordinal());
                    }
                }
            }, 1000 , 1000);
        }
    }

    /**
     * Handler for DISCONNECT: refreshes the UI first, then schedules the reconnect.
     */
    protected void processDevicDisconnect() {
        updateUIByDevice();
        showDisconnectDialog(null);
    }

    protected void updateUIByDevice() {

    }

    /**
     * False without a device; otherwise it asks the device whether it can be controlled.
     */
    protected boolean isDeviceReady() {
        if(mLEGEEDevice== null){
            return false;
        }
        return mLEGEEDevice.isDeviceCanBeControlled();
    }

    protected static final int WORK_STATE_ALIGNING = 0;
    protected static final int WORK_STATE_SCANNING = 1;
    protected static final int WORK_STATE_COASTING = 2;
    protected static final int WORK_STATE_SPOTING = 3;
    protected static final int WORK_STATE_HOMING = 4;
    protected static final int WORK_STATE_DOCKED = 5;
    protected static final int WORK_STATE_PAUSE = 6;
    protected static final int WORK_STATE_STOP = 7;
    protected static final int WORK_STATE_REMOTING = 8;
    protected static final int WORK_STATE_CONTINUE_CLEAN = 9;
    protected static final int WORK_STATE_CHARGING_RECLEAN= 10;
    /**
     * Handshake_Timeout_Times is the number of unanswered heartbeats sendHeartBeat tolerates; the
     * fifth consecutive miss breaks the connection.
     */
    public static final int Handshake_Interval = 5;
    public static final int Handshake_Timeout_Times = 4;
    /**
     * When the device is ready, this handles it directly on the main thread, cancelling progress
     * and going straight to deviceIsReadyForControl. From any other thread it posts instead,
     * because the handlers touch views. When the device is not ready, it shows a cancellable
     * progress and polls for 15 s on LAN or 20 s otherwise.
     */
    protected void getStatusOfDevice() {

        Log.d(LOGCAT, " getStatusOfDevice >>");

        if(mLEGEEDevice == null){
            return;
        }
        if (mLEGEEDevice.isDeviceReady()) {
            Log.d(LOGCAT, " getStatusOfDevice sendEmptyMessage DEVICE_IS_READY_CONTROL");

            if (Looper.myLooper() == Looper.getMainLooper())
            {
                progressDialog.cancel();
                deviceIsReadyForControl();
            } else {
                handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
            }
        } else {
            Log.d(LOGCAT, " getStatusOfDevice progressDialog.show");
            progressDialog.setCancelableProgress(true);
            progressDialog.show();

            // This thread only launches checkDeviceNetState, which starts its own polling thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    if (mLEGEEDevice.isLAN()) {
                        checkDeviceNetState(15000);
                    } else {
                        checkDeviceNetState(20000);
                    }
                }

            }).start();
        }

    }

    Network_State network_state;
    /**
     * Polls every 200 ms and checks, in this order, ready, in use, get-owner failure and
     * get-status failure; the first match posts its message and ends the loop. With 15000 ms the
     * 75th failed check brings nCount to 15000, and DEVICE_NOT_READY_CONTROL is posted after about
     * 14.8 s of sleeping.
     */
    protected void checkDeviceNetState(int nMillSec) {

        Log.d(LOGCAT, " checkDeviceNetState");

        m_done = false;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int nCount = 0;
                while (!m_done) {
                    if (mLEGEEDevice.isDeviceReady()) {
                        Log.d(LOGCAT, " checkDeviceNetState isDeviceReady()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
                        break;
                    } else if(mLEGEEDevice.isDeviceInUse()){

                        Log.d(LOGCAT, " isDeviceGetOwnerFail()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_IN_USE.ordinal());
                        break;
                    } else if(mLEGEEDevice.isDeviceGetOwnerFail()){
                        Log.d(LOGCAT, " isDeviceGetOwnerFail()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_GET_OWNER_FAIL.ordinal());
                        break;
                    }
                    else if(mLEGEEDevice.isDeviceGetStatusFail()){

                        Log.d(LOGCAT, " isDeviceGetStatusFail()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_GET_STATUS_FAIL.ordinal());
                        break;
                    }
                    else {

                        nCount = nCount + 200;

                        if (nCount < nMillSec) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // Its handler hides progress, records State_Get_Control_Fail and posts
                            // DISCONNECT, which ends in showDisconnectDialog.
                            handlerNice.sendEmptyMessage(ActionKey.DEVICE_NOT_READY_CONTROL.ordinal());
                            break;
                        }
                    }
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }



    /**
     * Resets the retry budget so that doProcessJobTimeout can resubscribe up to three more times
     * while the state stays Subscibe_Device.
     */
    protected void subscribe() {
        Log.d(LOGCAT, " subscribe");
        nRetrySubscibe = 0;
        view_state = Control_View_State.Subscibe_Device;
        doSubscribe();
    }

    int nRetrySubscibe =0;
    /**
     * The result arrives in didSetSubscribe, which decides from view_state what to do next.
     * Nothing happens without a device.
     */
    public void doSubscribe() {

        Log.d(LOGCAT, " doSubscribe");
        if(mLEGEEDevice!= null){

            Log.d(LOGCAT, " subscribe mLEGEEDevice.startSubscibeDevice");
            showProgress("startSubscibeDevice,請稍候...",5000 );
            mLEGEEDevice.startSubscibeDevice(gizWifiDeviceListener);
        }
    }

    /**
     * Shows no progress; didSetSubscribe in Subscibe_Device_For_Heart ignores the result code and
     * sends a heartbeat immediately.
     */
    protected void subscribeForHeart() {
        Log.d(LOGCAT, " subscribeForHeart");
        nRetrySubscibe = 0;
        view_state = Control_View_State.Subscibe_Device_For_Heart;
        mLEGEEDevice.startSubscibeDevice(gizWifiDeviceListener);
    }

    /**
     * Moving to Get_Device_Status makes processViewState request the device status.
     */
    protected void deviceIsReadyForControl() {
        Log.d(LOGCAT, " Nice7ControlModuleBaseActivity:deviceIsReadyForControl");
        
        this.view_state = Control_View_State.Get_Device_Status;
        processViewState();
    }

    /**
     * Records why control failed, then goes through DISCONNECT so the normal reconnect path runs.
     */
    protected void deviceNotReadyForControl() {
        Log.d(LOGCAT, " Nice7ControlModuleBaseActivity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    /**
     * A null command or a missing device drops the send without any signal to the caller.
     */
    protected void sendCommand(String sCommand, Object command) {
        if (command == null) {
            return;
        }
        if(mLEGEEDevice != null) {
            mLEGEEDevice.sendCommand(sCommand,command);
        }
    }

    protected void sendCommandWithSN(String sCommand, Object command,int nSN) {
        if (command == null) {
            return;
        }
        if(mLEGEEDevice != null) {
            mLEGEEDevice.sendCommandWithSN(sCommand,command,nSN);
        }
    }

    @Override
    protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {

        Log.d(LOGCAT, " didSetSubscribe view_state="+view_state.ordinal());
        if(isFinishing()){
            Log.d(LOGCAT, " didSetSubscribe::isFinishing");
            return;
        }

       // After a reconnect for heartbeat, the listener is re-attached and Do_Main_Job resumes
       // regardless of the result code.
       if(view_state == Control_View_State.Subscibe_Device_For_Heart) {
           Log.d(LOGCAT, " view_state==Subscibe_Device_For_Heart");
            mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);
           view_state = Control_View_State.Do_Main_Job;
            // 重新連線馬上送心跳
            sendHeartBeatCommand();
        } else if(view_state == Control_View_State.Subscibe_Device || view_state == Control_View_State.Subscibe_Device_For_Disconnect ||
                view_state == Control_View_State.Check_Device_Owner) {

            if (GizWifiErrorCode.GIZ_SDK_SUCCESS == result) {
                Log.d(LOGCAT, " didSetSubscribe isSubscribed"+isSubscribed);

                // A successful call that reports not subscribed does nothing, so any progress
                // shown stays up until its own timeout.
                if(isSubscribed){
                    mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);

                    Log.d(LOGCAT, " view_state != Check_Device_Owner send DEVICE_IS_READY_CONTROL"+isSubscribed);

                    // During the owner check, a successful subscribe resends the set key instead
                    // of continuing to status, and counts the attempt.
                    if(view_state == Control_View_State.Check_Device_Owner) {
                        hideProgress();
                        sendSetKeyCommand();
                        nSetKeyRetry++;
                        return;
                    }

                    // Same main-thread shortcut as getStatusOfDevice: handle directly on the main
                    // looper, otherwise post.
                    if (Looper.myLooper() == Looper.getMainLooper())
                    {

                        doHideProgress();
                        deviceIsReadyForControl();
                    } else {
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
                    }

                }
            } else {
                hideProgress();
                Log.d(LOGCAT, " GIZ_SDK_SUCCESS != result.code ,code="+result);
            }
        } else {
            Log.d(LOGCAT, " view_state!= Subscibe_Device  && view_state != Subscibe_Device_For_Disconnect ");
        }

    }

    @Override
    protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {

        super.didGetHardwareInfo(result, device, hardwareInfo);
    }

    private void showHardwareInfo(String info) {
    }

    /**
     * Shows sShowMsg in a one-button dialog. The content is replaced after show() with the
     * alert_msg_d8 layout at full width on a transparent background, so only the layout's own
     * drawing is visible. OK only cancels.
     */
    protected   void showMessage() {

        Log.d(LOGCAT, " showRebootFail");
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tVmsg = (TextView) window.findViewById(R.id.err_message);
        tVmsg.setText(sShowMsg);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    String sShowMsg="";
    /**
     * Stores the text and posts SHOW_MSG, so it can be called from any thread. A second call
     * before the message is handled overwrites the text, and both posts show the latest one.
     */
    protected void showFailMsg(String sEnString) {

        sShowMsg = sEnString;
        handlerNice.sendEmptyMessage(ActionKey.SHOW_MSG.ordinal());
    }

    /**
     * Each ordinal is used as a Message.what value on handlerNice, which maps it back with
     * values()[what]. Any other what value at or beyond the constant count would make that lookup
     * throw.
     */
    protected enum ActionKey {
        DISCONNECT,
        SUBSCRIBE_DEVICE,
        PULL_TO_REFRESH, DEVICE_IS_READY_CONTROL, DEVICE_NOT_READY_CONTROL,
        UPDATE_UI_BY_DEVICE, CHECK_DEVICE_CONTROL, RETRY_CONNECT_TIMEOUT, SHOW_GOTO_OFFLINE, SHOW_MSG, SHOW_HEARTBEAT_BREAK, SHOW_DISCONNECT, SHOW_NONE_NETWORK, DO_CHECK_NETWORK_STATUS, RETRY_CONNECT, CHECK_DEVICE_RECONNECT,
        RETRY_GET_MAP_ACTION, SHOW_DEVICE_DISCONNECT, SUBSCRIBE_DEVICE_FOR_HEART, SHOW_HOTSPOT_OFFLINE, DEVICE_IS_IN_USE,
        DEVICE_IS_GET_OWNER_FAIL, DEVICE_IS_GET_STATUS_FAIL,PROCESS_VIEW_STATE,
        CHECK_MAIN_JOB_TICK
    }

    /**
     * Any successful data proves the link: the next disconnect will retry at once, and the network
     * state is marked online.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {


        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {

            if(view_state == Control_View_State.Get_Device_Status) {
                if (sn == 100) {
                    Log.d(LOGCAT, " view_state == Get_Device_Status hideProgress() && sn==GET_STATUS_SN");
                }
            }
            bFirstDisconnect = true;

            network_state = Network_State.State_Online;
            // Flipping from Device_Offline to Device_Online on a remote task update lets a running
            // showDisconnectDialog countdown retry before it reaches 0.
            if(this.view_state == Control_View_State.Device_Offline && mLEGEEDevice.isRemoteTaskUpdate()){
                this.view_state  = Control_View_State.Device_Online;
            }
        } else {

            Log.d(LOGCAT,"Nice7ControlModuleBaseActivity::didReceiveData error= "+ result );
        }

    }

    boolean bSendSetKey = false;
    boolean bSendHeartBeat = false;

    /**
     * The device counts as owned when its hosting number equals its handshake code.
     */
    public boolean isDeviceOwner(){

        return mLEGEEDevice.getHostingNum() == mLEGEEDevice.nHandshakeCode;
    }

    int nGetStatusCount = 0;
    boolean bGetDeviceStatusFirstTime = true;
    /**
     * The reply needs at least 3 bytes: byte 1 is the echoed random code and byte 2 the result.
     * The & 0xff reads bytes as unsigned, so a code of 200, stored as -56, still matches.
     */
    public void processHeartBeatCode(byte[] code) {

        if((code[1]  & 0xff) != nRandomCode ){
            Log.d(LOGCAT, " nCode is not match");
            return;
        }
        bSendHeartBeat = false;
        int nHeartBeatCode = code[2]  & 0xff;

        // A result of 1 proves the link is alive and clears the miss count. A result of 0 starts a
        // re-handshake through doCheckDeviceOwner. Other values only clear bSendHeartBeat.
        if(nHeartBeatCode == 1){
            bHeartBeatUpdate = true;
            nHeartBeatNoResponseCount = 0;
            return;

        } else if(nHeartBeatCode == 0){
            this.view_state = Control_View_State.Reconnect_Handshake;
            this.doCheckDeviceOwner();
            return;
        }
    }

    int nRandomCode = 0;

    int nHeartBeatNoResponseCount = 0;
    boolean bHeartBeatUpdate = false;
    /**
     * Command layout is "3d", then the random code in two hex digits, then the unique key in at
     * least four. For example, code 123 with key 4660 gives "3d7b1234". Clearing bHeartBeatUpdate
     * means the next sendHeartBeat counts a miss unless a reply with result 1 arrives first.
     */
    public void sendHeartBeatCommand() {

        String command = String.format(Locale.ENGLISH, "3d%02x%04x",nRandomCode,m_app.nUniKey);
        bSendHeartBeat = true;
        bHeartBeatUpdate = false;
        mLEGEEDevice.sendHostingCommand(command);
    }

    /**
     * Each call checks the phone network first; without it, the heartbeat stops and the no-network
     * dialog is posted.
     */
    public void sendHeartBeat() {

        if(!checkNetwork(this)){
            stopHeartbeat();
            this.view_state = Control_View_State.Phone_Offline;
            eltadorDisconnectProces();

            Log.d(LOGCAT, "sendHeartBeat::SHOW_NONE_NETWORK");
            handlerNice.sendEmptyMessage(ActionKey.SHOW_NONE_NETWORK.ordinal());
            return;
        }

        // Once replies stop, the counter reads 1 to 4 on the next four calls and each still sends
        // a heartbeat. The fifth call reaches 5, which is above 4, so the heartbeat stops and
        // SHOW_HEARTBEAT_BREAK is posted.
        if(!bHeartBeatUpdate) {

            nHeartBeatNoResponseCount++;
        }



        if (nHeartBeatNoResponseCount > Handshake_Timeout_Times) {
            stopHeartbeat();
            eltadorDisconnectProces();
            network_state = Network_State.State_Heartbeat_Fail;
            handlerNice.sendEmptyMessage(ActionKey.SHOW_HEARTBEAT_BREAK.ordinal());
        } else {
            sendHeartBeatCommand();
        }
    }

    /**
     * Hook called on every disconnect path (no network, heartbeat break, device state updates); it
     * is empty here.
     */
    public void eltadorDisconnectProces(){}

    public void stopHeartbeat() {
        Log.d(LOGCAT, "Nice stopHeartbeat");
        mLEGEEDevice.stopHeartbeat();
    }
    public void startHeartbeat() {
        Log.d(LOGCAT, "Nice startHeartbeat");
       mLEGEEDevice.startHeartbeat();
    }

    /**
     * Math.random is in [0,1), so the result lies in min..max inclusive. For (1,253): 253*r lies
     * in [0,253), the cast gives 0..252, and adding 1 gives 1..253, which always fits the two hex
     * digits of the commands.
     */
    public int randomValueBetween(int min ,int max){
        return  min + (int)(( max -min +1)*Math.random());
    }

    /**
     * When the app's key differs from the device's heart key, the key is set first and ownership
     * follows from processSetKey. When they match, ownership is taken directly.
     */
    public void doCheckDeviceOwner(){

        Log.d(LOGCAT, " doCheckDeviceOwner="+this.view_state);

        Log.d(LOGCAT, "doCheckDeviceOwner");
        if(isNeedSetHeartKey()) {
            Log.d(LOGCAT, " sendSetKeyCommand=" + this.view_state);
            nSetKeyRetry = 0;
            sendSetKeyCommand();
        }else {
            Log.d(LOGCAT, " beDeviceOwner=" + this.view_state);
            beDeviceOwner();
        }
    }

    /**
     * Same layout as the heartbeat but with the "3b" prefix. The reply goes to processSetKey, and
     * the 5 s progress stays until that reply hides it.
     */
    public void sendSetKeyCommand(){
        bSendSetKey = true;
        String command = String.format(Locale.ENGLISH, "3b%02x%04x",nRandomCode,m_app.nUniKey);
        Log.d(LOGCAT, "sendSetKeyCommand -"+command);
        showProgress("sendSetKeyCommand....", 5000);
        mLEGEEDevice.sendHostingCommand(command);
    }

    /**
     * Starting the heartbeat is what holds ownership. In Reconnect_Handshake, reached through a
     * heartbeat result of 0, the state is kept and processViewState is not run again.
     */
    public void beDeviceOwner(){

        Log.d(LOGCAT, " beDeviceOwner");
        Log.d(LOGCAT, " beDeviceOwner=   >>"+this.view_state);

        startHeartbeat();
        if(this.view_state != Control_View_State.Reconnect_Handshake) {
            this.view_state = Control_View_State.Do_Main_Job;
            Log.d(LOGCAT, " view_state = Do_Main_Job   >>" + this.view_state);
            processViewState();
        }
    }

    /**
     * Checks the echoed code the same way as the heartbeat and hides progress only for a matching
     * reply. Result 1 takes ownership and result 0 shows the in-use dialog; other values leave the
     * flow waiting.
     */
    public void processSetKey(byte[] code){

        Log.d(LOGCAT, " processSetKey");
        if((code[1]  & 0xff) != nRandomCode ){
            Log.d(LOGCAT, " nCode is not match");
            return;
        }
        bSendSetKey = false;
        hideProgress();

        int nHeartBeatCode = code[2]  & 0xff;
        if(nHeartBeatCode == 1){
            Log.d(LOGCAT, " nHeartBeatCode==1");
            beDeviceOwner();
        } else if(nHeartBeatCode == 0){
            showDeviceInUsed();
            Log.d(LOGCAT, " nHeartBeatCode==0");
        }
    }

    /**
     * The key listener returns true for every key, so the dialog never closes itself on back. Back
     * on release finishes this activity and goes to main, and OK does the same through cancel and
     * backMainPage.
     */
    public void showDeviceInUsed() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(event.getAction() == KeyEvent.ACTION_UP){

                        finish();
                        dialog.dismiss();
                        backMainPage();
                    }
                }
                return true;
            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tVmsg = (TextView) window.findViewById(R.id.err_message);
        tVmsg.setText(m_app.getString("A500T10"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    /**
     * Same blocking dialog as showDeviceInUsed with a different message; both exits return to the
     * main page.
     */
    public void showDeviceInOTA() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(event.getAction() == KeyEvent.ACTION_UP){

                        finish();
                        dialog.dismiss();
                        backMainPage();
                    }
                }
                return true;
            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tVmsg = (TextView) window.findViewById(R.id.err_message);
        tVmsg.setText(m_app.getString("A5-300T62"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    /**
     * The session check runs first because it navigates away and every state handler needs a live
     * login. States without a case here are left for other code to act on.
     */
    public  void processViewState(){
        Log.d(LOGCAT, " processViewState="+view_state);
        if(Nice7ControlModuleBaseActivity.this.checkSessionAndBackLogin()){
            return;
        }

        switch (this.view_state){
            case Check_Device_Network_Status:
                doCheckDeviceNetworkStatus();
                break;
            case Get_Device_Status:
                doGetDeviceStatus();
                break;
            case Check_Device_Owner:
                network_state = Network_State.State_Online;
                // An owner check restarts from the network check rather than sending the key
                // directly.
                this.view_state = Control_View_State.Check_Device_Network_Status;
                doCheckDeviceNetworkStatus();
                break;
            case Do_Main_Job:
                network_state = Network_State.State_Online;
                doMainJob();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the status counters and the OK flag before asking; getStatusFinish later sets the
     * flag and moves to Do_Main_Job.
     */
    public void doGetDeviceStatus(){
        Log.d(LOGCAT, " doGetDeviceStatus");
        bGetDeviceStatusFirstTime = true;
        nGetStatusCount = 0;
        bGetStatusOK = false;
        mLEGEEDevice.getDeviceStatus();
        updateUIByDevice();
    }

    /**
     * Without phone network right after returning from the background, it gives a single 5 s grace
     * poll instead of failing. The flag is cleared first, so the grace applies only once.
     */
    public void doCheckDeviceNetworkStatus(){
        Log.d(LOGCAT, " doCheckDeviceNetworkStatus");
        if(!checkNetwork(this)){

            if(this.bEnterBackground){
                bEnterBackground = false;
                checkConnectFromBackgroundThread(5000);
                return;
            }

            this.view_state = Control_View_State.Phone_Offline;
            SDKLog.c(" doCheckDeviceNetworkStatus::showNoneNetworkAndBackMainPage");
            showNoneNetworkAndBackMainPage();
        } else{
            bPhoneOnline = true;


            this.bEnterBackground = false;
            updateUIByDevice();
            // With the device online the status check runs, directly on the main looper or posted
            // otherwise. With it offline only the state changes; no dialog or retry is started
            // here.
            if(mLEGEEDevice.isDeviceOnline()){
                Log.d(LOGCAT, " mLEGEEDevice.isDeviceOnline()");
                if (Looper.myLooper() == Looper.getMainLooper())
                {

                    getStatusOfDevice();
                } else {
                    handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL.ordinal());
                }
            } else {
                this.view_state = Control_View_State.Device_Offline;
                Log.d(LOGCAT, " !mLEGEEDevice.isDeviceOnline()");
            }
        }
    }

    public void doMainJob(){
        Log.d(LOGCAT, " doMainJob");
    }


    /**
     * Reuses the shared dialog field, also used by showServerDisconnectDialog, and replaces its
     * content on every call. Cancel leads to main and confirm to retryConnect; the app-wide flag
     * records that this path was taken.
     */
    public void showNoneNetworkAndBackMainPage() {

        SDKLog.c("網路連線不穩定，請稍候再試。 showNoneNetworkAndBackMainPage");
        m_app.bNoneNetworkBack = true;
        if(isFinishing()){
            return;
        }

        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        ((TextView) window.findViewById(R.id.err_message)).setText(m_app.getString("A206A01"));


        initOkCancel(window);
        // Clears the cancel listener that showServerDisconnectDialog may have left on the shared
        // dialog. Without this, the dialog.cancel() under Sure would also navigate to main.
        dialog.setOnCancelListener(null);

        llNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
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

        SDKLog.c("Nice7 Nice7ControlModuleBaseActivity:doProcessJobTimeout");

        if(Nice7ControlModuleBaseActivity.this.checkSessionAndBackLogin()){
            return;
        }

        switch (this.view_state){

            case Get_Device_Status:
                network_state = Network_State.Stat_Get_Status_Fail;
                this.view_state = Control_View_State.Device_Offline;
                Nice7ControlModuleBaseActivity.this.handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
                break;

            case Check_Device_Owner:
                SDKLog.c("Nice7 Nice7ControlModuleBaseActivity::doProcessJobTimeoutview_state == Check_Device_Owner view_state="+view_state.ordinal());
                network_state = Network_State.Stat_Get_Owner_Fail;
                this.view_state = Control_View_State.Device_Offline;
                Nice7ControlModuleBaseActivity.this.handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
                break;

            case Subscibe_Device:
                SDKLog.c("Nice7 Nice7ControlModuleBaseActivity::doProcessJobTimeoutview_state == Subscibe_Device view_state="+view_state.ordinal());
                // Starting from subscribe's 0, the first three timeouts resubscribe (count 1, 2,
                // 3) and the fourth fails, so four attempts are made in all.
                if(nRetrySubscibe < 3) {
                    nRetrySubscibe++;
                    doSubscribe();
                } else {
                    network_state = Network_State.Stat_Subscribe_Fail;
                    this.view_state = Control_View_State.Device_Offline;
                    Nice7ControlModuleBaseActivity.this.handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
                }
                break;

            case Subscibe_Device_For_Disconnect:
                Log.d(LOGCAT, " Nice7ControlModuleBaseActivity::doProcessJobTimeoutview_state == Subscibe_Device_For_Disconnect view_state="+view_state.ordinal());
                Nice7ControlModuleBaseActivity.this.handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT_TIMEOUT.ordinal());
                break;

            // Timeouts in any map or combine-data request mark the device offline on both the
            // screen and the device object.
            case Quary_Current_Map:
            case Get_Current_Map_Data:
            case Quary_Zone_Map:
            case Get_Zone_Map_Data:
            case Get_Static_Map_Data:
            case Quary_Static_Map:
            case Get_Cleaning_Combine_Data:
            case Get_Combine_Data:
                SDKLog.c("Nice7 Nice7ControlModuleBaseActivity::doProcessJobTimeoutview_state ="+this.view_state.ordinal());
                setDeviceOffline();
                Nice7ControlModuleBaseActivity.this.handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
                break;

            default:
                break;
        }

    }

    boolean bFirstCheckConnect = true;
    /**
     * Acts only on its first call per activity instance; later calls return at once. Wi-Fi devices
     * get a fixed message, and other devices have hotspot details fetched first.
     */
    public void showDeviceDisconnectDialog() {

        Log.d(LOGCAT, " showDeviceDisconnectDialog");
        if(!bFirstCheckConnect){
            Log.d(LOGCAT, " showDeviceDisconnectDialog !bFirstCheckConnect");
            return;
        }
        bFirstCheckConnect = false;
        m_app.bNoneNetworkBack = false;
        if(isFinishing()){
            return;
        }

        if(mLEGEEDevice.bUseWifi){
            showOfflineMessage(m_app.getString("A9900T01"));
        } else{
            getDeviceInfo();
        }
    }

    /**
     * Both callbacks only set sHotSpotInfo and post SHOW_HOTSPOT_OFFLINE, so the dialog is built
     * on the main thread. An error still shows the header text.
     */
    public void getDeviceInfo() {
        ((LEGEE7)mLEGEEDevice).device.getDeviceProperty(new IPropertyCallback<Map>() {
            @Override
            public void onError(String s, String s1) {
                sHotSpotInfo = m_app.getString("A6-100A12");
                handlerNice.sendEmptyMessage(ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
            }

            @Override
            public void onSuccess(Map map) {

                String sInfo = (String)map.get("Info");
                sHotSpotInfo = m_app.getString("A6-100A12");
                if(sInfo!=null){
                    String strs[] = sInfo.split(",", 4);
                    // Info must hold 4 comma-separated fields (the fourth keeps any further
                    // commas), and only the third and fourth are shown. Fewer, or a missing Info,
                    // show only the header text.
                    if(strs.length==4){
                        sHotSpotInfo = String.format(Locale.ENGLISH,"%s\n%s:%s\n%s:%s",m_app.getString("A6-100A12")
                                ,m_app.getString("A6-100A13"), strs[2]
                                ,m_app.getString("A6-100A14"), strs[3]);
                    }
                }

                handlerNice.sendEmptyMessage(ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
                Log.d(LOGCAT,"onSuccess "+map.toString());
            }
        });
    }

    /**
     * Creates a new dialog on every call, unlike the shared one, so several can stack. OK only
     * dismisses and leaves the screen in place.
     */
    public void showOfflineMessage(String sMessage){
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_large);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        TextView tVmsg = (TextView) window.findViewById(R.id.err_message);
        tVmsg.setText(sMessage);

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Needs both a successful device step (State_Online) and phone network; either alone returns
     * false.
     */
    public boolean isNetworkConnectionFine(){
        Log.d(LOGCAT, " isNetworkConnectionFine network_state="+network_state +"bPhoneOnline="+bPhoneOnline);
        if(network_state == Network_State.State_Online && bPhoneOnline) {
            return true;
        }
        return false;
    }

    /**
     * When the app reports no login, it navigates to main and returns true, so callers stop what
     * they were doing.
     */
    public boolean checkSessionAndBackLogin(){
        if(!m_app.isTuyaLogin()){
            backMainPage();
            return true;
        }
        return false;
    }

    /**
     * A cached SN of -1 means the app has never stored combine data. Otherwise a reload is needed
     * when the device's SN moved on: cached 5 against device 6 gives true.
     */
    public boolean isNeedReloadCombineData(){
        return m_app.nCombineDataSN == -1|| m_app.nCombineDataSN != mLEGEEDevice.nCombineDataSN;
    }

    public boolean isNeedReloadCleaningCombineData(){
        return m_app.nCleaningCombineDataSN == -1|| m_app.nCleaningCombineDataSN != mLEGEEDevice.nCleaningCombineDataSN;
    }

    /**
     * Gives the offset of the two-byte data pointer: 2 when the type and item bytes are equal and
     * at least 0xF5, otherwise 0. For example, 0xF7 and 0xF7 give 2, and 0xF7 and 0x01 give 0.
     */
    public int getCombineDataIndex(int nDataType, int nItem){

        int nResult = 0;
        if(nDataType == nItem && nDataType >= 0xF5){
            nResult = 2;
        }
        return nResult;
    }

    public void queryAllMapInfo() {
        Log.d(LOGCAT, " queryCurrentMap ");
        showProgress("連線機器人詢問地圖資訊,請稍候...",5000);
        // Builds the command "859900".
        mLEGEEDevice.sendUserCommand(String.format("%02x9900",0x85));
    }

    /**
     * The state is set so that a timeout is routed to setDeviceOffline and isInGetCombineDataState
     * reports true.
     */
    public void queryCombineData(){

        view_state = Control_View_State.Get_Combine_Data;
        SDKLog.c("Nice7 queryCombineData >>");
        showCancelProgressText("連線機器人詢問Combine Data,請稍候...", 8000);
        mLEGEEDevice.sendQueryCombineData();
    }

    public void queryCleaningCombineData(){

        view_state = Control_View_State.Get_Cleaning_Combine_Data;
        SDKLog.c("Nice7 queryCleaningCombineData >>");
        showCancelProgressText("連線機器人詢問queryCleaningCombineData,請稍候...", 8000);
        mLEGEEDevice.sendQueryCleaningCombineData();
    }

    /**
     * The command is 0x47, then "AA", then the map id. Map id 3 gives "47AA03". The state is set
     * before sending, so a timeout or reply is matched to this request.
     */
    public void askCurrentMapData(){

        view_state = Control_View_State.Get_Current_Map_Data;
        String sCommand = String.format(Locale.ENGLISH,"%02xAA%02x",0x47,m_app.nCurrentMapID);
        mLEGEEDevice.getZoneMapFromOtherPage();
        mLEGEEDevice.sendUserCommand(sCommand);
        showCancelProgressText("連線機器人讀取當前地圖資料,請稍候...", 8000);
    }

    /**
     * Being a byte, ids above 127 are stored negative. Formatter prints a negative Byte with %02x
     * as unsigned, so -1 still gives "ff".
     */
    byte nAskZoneMapID = 0;
    public void askZoneMapData(){

        view_state = Control_View_State.Get_Zone_Map_Data;
        String sCommand = String.format(Locale.ENGLISH,"%02xAA%02x",0x47,nAskZoneMapID);
        mLEGEEDevice.getZoneMapFromOtherPage();
        mLEGEEDevice.sendUserCommand(sCommand);
        showCancelProgressText("連線機器人讀取分區地圖資料,請稍候...", 8000);
    }

    /**
     * Sets Quary_Static_Map, which doProcessJobTimeout treats like the other map requests.
     */
    public void queryStaticMapConfig(){

        view_state = Control_View_State.Quary_Static_Map;
        mLEGEEDevice.sendUserCommand("109968");
        showProgress("連線機器人詢問靜態地圖,請稍候...",8000);
    }

    public void askStaticMapData(){

        view_state = Control_View_State.Get_Static_Map_Data;
        mLEGEEDevice.sendUserCommand("12AA68");
        showCancelProgressText("連線機器人讀取靜態地圖資料,請稍候...", 8000);
    }

    int nGetMapRetry =0;
    int nMaxRetryCount = 2;
    /**
     * Posts so that retryGetMapAction runs on the main thread whichever thread detected the
     * failure.
     */
    public void getMapRetry() {
        handlerNice.sendEmptyMessage(ActionKey.RETRY_GET_MAP_ACTION.ordinal());
    }

    public void retryGetMapAction() {
        Log.d(LOGCAT, " ControlModuleBase::retryGetMapAction");

    }

    /**
     * OK cancels, sets the app flag and finishes only this activity, without navigating to main.
     */
    public void showDeviceInRunning() {

        Log.d(LOGCAT, " showRebootFail");
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tVmsg = (TextView) window.findViewById(R.id.err_message);
        tVmsg.setText(m_app.getString("A5-4-300T06"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                m_app.bBackForRunning = true;
                Nice7ControlModuleBaseActivity.this.finish();
            }
        });
    }

    public boolean isNeedSetPushLanguage(){
        return m_app.getPushLanguageIndex() != mLEGEEDevice.nPushLanguage;
    }

    /**
     * The heart key must match the app's unique key; doCheckDeviceOwner sends a set-key command
     * when it does not.
     */
    public boolean isNeedSetHeartKey(){
        return m_app.nUniKey != mLEGEEDevice.nHeartKey;
    }

    /**
     * Layout: a little-endian pointer at offset 0 or 2 gives the start of a map block whose second
     * byte is the map count. The block is 4 + count*88 bytes and is copied into mapData from index
     * 2, leaving the first two bytes zero. For example, pointer bytes 0x10 0x00 give index 16, and
     * count 2 gives size 180, so 178 bytes are copied from data[16]; data must then hold at least
     * 194 bytes.
     */
    public void processCombineData(byte[] data){

        if (data == null || data.length < 2) {
            Log.d(LOGCAT, " processCombineData data too short");
            return;
        }
        int nDataType = data[0]  & 0xff;
        int nItem = data[1]  & 0xff;

        int nStartIndex = getCombineDataIndex(nDataType,nItem);
        if (nStartIndex + 1 >= data.length) {
            Log.d(LOGCAT, " processCombineData data too short");
            return;
        }
        int nDataIndex = (data[nStartIndex]  & 0xff)+((data[nStartIndex+1]  & 0xff)<<8);
        if (nDataIndex + 1 >= data.length) {
            Log.d(LOGCAT, " processCombineData data index out of range");
            return;
        }
        // Read signed, so a count byte of 0x80 or more gives a negative size, which the check
        // below rejects.
        int nCurrentMapNumber = data[nDataIndex+1];

        int nMapSize = 4 + nCurrentMapNumber * 88;
        if (nMapSize < 2 || nMapSize - 2 > data.length - nDataIndex) {
            Log.d(LOGCAT, " processCombineData map size out of range");
            return;
        }
        byte mapData[] = new byte[nMapSize];
        System.arraycopy(data, nDataIndex, mapData, 2, mapData.length - 2);

        m_app.processMapInfo(mLEGEEDevice.macAddress,mapData);


        if (m_app.currentMapObj != null) {
            if(m_app.isLEGEED8()){
                m_app.currentMapObj.processCombineDataD8(data);
            }else{
                m_app.currentMapObj.processCombineData(data);
            }
        }

        // The cleaning map also takes this data only when the feature version is below 14; from 14
        // on it relies on processCleaningCombineData.
        if(isSupportCleaninEditWall() == false) {
            if (m_app.currentMapObjCleaning != null) {
                if(m_app.isLEGEED8()){
                    m_app.currentMapObjCleaning.processCombineDataD8(data);
                }else{
                    m_app.currentMapObjCleaning.processCombineData(data);
                }
            }
        }

        // Recording the SN makes isNeedReloadCombineData false until the device's SN changes.
        m_app.nCombineDataSN = mLEGEEDevice.nCombineDataSN;
    }

    /**
     * Uses the same pointer rule, checks that the byte after the pointer target is in range, then
     * hands the whole payload to the cleaning map and records its SN.
     */
    public void processCleaningCombineData(byte[] data){

        if (data == null || data.length < 2) {
            Log.d(LOGCAT, " processCleaningCombineData data too short");
            return;
        }
        int nDataType = data[0]  & 0xff;
        int nItem = data[1]  & 0xff;
        int nStartIndex = getCombineDataIndex(nDataType,nItem);
        if (nStartIndex + 1 >= data.length) {
            Log.d(LOGCAT, " processCleaningCombineData data too short");
            return;
        }
        int nDataIndex = (data[nStartIndex]  & 0xff)+((data[nStartIndex+1]  & 0xff)<<8);
        nDataIndex = nDataIndex +1;
        if (nDataIndex >= data.length) {
            Log.d(LOGCAT, " processCleaningCombineData data index out of range");
            return;
        }
        int nCurrentMapNumber = data[nDataIndex]  & 0xff;

        if (m_app.currentMapObjCleaning != null) {

            if(m_app.isLEGEED8()){
                m_app.currentMapObjCleaning.processCombineDataD8(data);
            }else{
                m_app.currentMapObjCleaning.processCombineData(data);
            }
        }

        m_app.nCleaningCombineDataSN = mLEGEEDevice.nCleaningCombineDataSN;
    }

    /**
     * Shares the dialog field with the network dialog. Here both OK and any cancel, such as back,
     * go to main. The HH:mm:ss stamp is appended to the message.
     */
    public void showServerDisconnectDialog() {
        SDKLog.c("Nice7網路連線不穩定，請稍候再試。 showServerDisconnectDialog");
        m_app.bNoneNetworkBack = false;
        if(isFinishing()){
            return;
        }

        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);

        TextView tVmsg = (TextView) window.findViewById(R.id.err_message);

        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = format.format(new Date());

        tVmsg.setText(m_app.getString("A206A01")+"Time="+time);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                backMainPage();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                backMainPage();
            }
        });
    }

    /**
     * Marks the main job as failed and shows the server-disconnect dialog through the handler, so
     * it can be called from any thread.
     */
    public void getMapFail(){

        network_state = Network_State.Do_Main_Job_Fail;
        view_state = Control_View_State.Device_Offline;
        SDKLog.c("Nice7 Nice7ControlModuleBaseActivity::getMapFail");
        Nice7ControlModuleBaseActivity.this.handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
    }

    /**
     * Polls the phone network every 500 ms. With 5000 ms the tenth failure brings nCount to 5000
     * and posts SHOW_NONE_NETWORK. Success posts DO_CHECK_NETWORK_STATUS, whose rerun no longer
     * sees bEnterBackground and so does not poll again.
     */
    protected void checkConnectFromBackgroundThread(int nMillSec) {

        Log.d(LOGCAT, " checkConnectFromBackgroundThread progressDialog.show");
        progressDialog.show();
        m_done = false;
        Thread thread = new Thread(new Runnable() {


            @Override
            public void run() {

                int nCount = 0;
                while (!m_done) {
                    Log.d(LOGCAT, " checkConnectFromBackgroundThread()=>>");
                    if(checkNetwork(Nice7ControlModuleBaseActivity.this)){
                        Log.d(LOGCAT, " checkConnectFromBackgroundThread checkNetwork=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DO_CHECK_NETWORK_STATUS.ordinal());
                        break;
                    } else {
                        nCount = nCount+500;
                        if (nCount < nMillSec) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(LOGCAT, " checkConnectThread nCount>=nMillSec()=>>");
                            handlerNice.sendEmptyMessage(ActionKey.SHOW_NONE_NETWORK.ordinal());
                            break;
                        }
                    }
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    boolean bEnterBackground = false;
    /**
     * States 0 to 4, 6, 9 and 10 count as working. 5 (docked), 7 (stop), 8 (remoting) and any
     * other value do not.
     */
    public boolean isDeviceWorking(){
        Log.d(LOGCAT, " 444444isDeviceWorking="+mLEGEEDevice.data_status_work_state);
        int nWorkState = mLEGEEDevice.data_status_work_state;
        return nWorkState == 0||nWorkState == 1||nWorkState == 2||nWorkState == 3||nWorkState == 4||
                nWorkState == 6||nWorkState == 9||nWorkState == 10;
    }

    public boolean isDeviceAligning(){
        Log.d(LOGCAT, " isDeviceAligning="+mLEGEEDevice.data_status_work_state);
        int nWorkState = mLEGEEDevice.data_status_work_state;
        return nWorkState == WORK_STATE_ALIGNING;
    }

    /**
     * Returns the device's numeric feature version, or 0 without a device, which disables every
     * isSupport* gate below.
     */
    public int getFutureVersion(){
        int nResult = 0;
        if(mLEGEEDevice == null) {
            return nResult;
        }

        if(mLEGEEDevice != null) {
            nResult= mLEGEEDevice.nDeviceFutureVersion;
        } else{
            String sResult = mLEGEEDevice.sdata_future_version;
            String sNum =sResult.substring(0,1);
            if(sNum.toLowerCase().equals("v") || sNum.toLowerCase().equals("t")){
                sResult =  sResult.substring(1);
            } else{
                sResult = "1.0";
            }
            sResult = sResult.replace(".","");
            nResult = Integer.parseInt(sResult);
        }

        return nResult;
    }


    /**
     * Each gate compares against a fixed threshold; version 13, for example, supports the new
     * schedule, delete-all-voice and full location, but not wall editing (14) or low cross (15).
     */
    public boolean isSupportNewSchedule(){

        return (getFutureVersion() >= 12);
    }

    public boolean isSupportDelecteAllVoice(){

        return (getFutureVersion() >= 11);
    }

    public boolean isSupportFullLocation(){

        return (getFutureVersion() >= 13);
    }

    public boolean isSupportCleaninEditWall(){
        return getFutureVersion() >= 14;
    }

    public boolean isSupportLowCross(){
        return getFutureVersion() >= 15;
    }

    Object lockDataPoint = new Object();

    /**
     * Built in a field initializer, so it binds to the looper of the thread constructing the
     * activity, the main thread. That is why the worker and Timer threads post here instead of
     * calling UI methods.
     */
    Handler handlerNice = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Nice7ControlModuleBaseActivity.ActionKey actionKey = Nice7ControlModuleBaseActivity.ActionKey.values()[msg.what];
            switch (actionKey) {

                case DISCONNECT:
                    processDevicDisconnect();
                    break;
                case UPDATE_UI_BY_DEVICE:
                    updateUIByDevice();
                    break;
                case SUBSCRIBE_DEVICE:
                    subscribe();
                    break;
                case SUBSCRIBE_DEVICE_FOR_HEART:
                    subscribeForHeart();
                    break;
                case DEVICE_IS_READY_CONTROL:
                    deviceIsReadyForControl();
                    break;

                case DEVICE_NOT_READY_CONTROL:
                    doHideProgress();
                    deviceNotReadyForControl();
                    break;

                case CHECK_DEVICE_CONTROL:
                    getStatusOfDevice();
                    break;
                case DO_CHECK_NETWORK_STATUS:
                    // A poll that found network must clear its own progress before the network
                    // check possibly shows another.
                    if(progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    doCheckDeviceNetworkStatus();
                    break;
                case RETRY_CONNECT_TIMEOUT:
                    retryConnectTimeout();
                    break;
                case SHOW_HEARTBEAT_BREAK:

                    showDisconnectDialog(null);
                    break;
                case SHOW_DISCONNECT:

                    showServerDisconnectDialog();
                    break;
                case SHOW_NONE_NETWORK:
                    if(progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    showNoneNetworkAndBackMainPage();
                    break;
                case RETRY_CONNECT:
                    if(!isFinishing()) {
                        retryConnect();
                    }
                    break;
                case CHECK_DEVICE_RECONNECT:
                    checkDeviceConnect(5000);
                    break;

                case RETRY_GET_MAP_ACTION:
                    retryGetMapAction();
                    break;

                case SHOW_DEVICE_DISCONNECT:
                    showDeviceDisconnectDialog();
                    break;

                case SHOW_HOTSPOT_OFFLINE:
                    showOfflineMessage(sHotSpotInfo);
                    break;
                case SHOW_GOTO_OFFLINE:
                    deviceGotoOffline(mLEGEEDevice);
                    break;
                case SHOW_MSG:
                    showMessage();
                    break;
                case DEVICE_IS_IN_USE:
                    if(progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    showDeviceInUsed();
                    break;
                case DEVICE_IS_GET_OWNER_FAIL:
                    if(progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    showDeviceGetOwnerFail();
                    break;
                case DEVICE_IS_GET_STATUS_FAIL:
                    if(progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    showDeviceGetStatusFail();
                    break;

                case PROCESS_VIEW_STATE:
                    processViewState();
                    break;
                case CHECK_MAIN_JOB_TICK:
                    checkMainJob();
                    break;
                default:
                    break;
            }

        }
    };

    boolean bGetStatusOK = false;

    /**
     * Reuses the timeout path by setting the step first: owner failure becomes Stat_Get_Owner_Fail
     * and the disconnect dialog.
     */
    public void showDeviceGetOwnerFail() {
        view_state = Control_View_State.Check_Device_Owner;
        doProcessJobTimeout();

    }

    /**
     * Same as above for status failure, which becomes Stat_Get_Status_Fail.
     */
    public void showDeviceGetStatusFail() {
        view_state = Control_View_State.Get_Device_Status;
        doProcessJobTimeout();
    }

    /**
     * Posts PROCESS_VIEW_STATE instead of calling it, so it is callable from any thread;
     * processViewState then enters doMainJob.
     */
    public void getStatusFinish() {

        doHideProgress();
        bGetStatusOK = true;
        view_state = Control_View_State.Do_Main_Job;
        handlerNice.sendEmptyMessage(ActionKey.PROCESS_VIEW_STATE.ordinal());
    }

    /**
     * Why the connection is not usable. Only State_Online lets isNetworkConnectionFine succeed,
     * and deviceStateUpdate uses the failure values to decide whether to auto-retry.
     */
    public enum Network_State {
        State_Online,
        State_Get_Control_Fail,
        Stat_Subscribe_Fail,
        Stat_Get_Status_Fail,
        Stat_Get_Owner_Fail,
        State_Heartbeat_Fail,
        State_Phone_None_Network,
        State_Device_Offline,
        Do_Main_Job_Fail
    }

    /**
     * Steps of the control flow; logs print its ordinal, so log numbers follow this declaration
     * order.
     */
    public enum Control_View_State {
        State_None,
        Phone_Offline,
        Device_Offline,
        Device_Online,
        Check_Phone_Network_Status,
        Check_Device_Network_Status,
        Subscibe_Device_For_Disconnect,
        Subscibe_Device,
        Subscibe_Device_SDK_Disconnect,
        Subscibe_Device_Timeout,
        Subscibe_Device_Fail,
        Get_Device_Status,
        Check_Device_Owner,
        Do_Main_Job,
        Quary_Static_Map,
        Get_Static_Map_Data,
        Quary_Zone_Map,
        Get_Zone_Map_Data,
        Quary_Current_Map,
        Get_Current_Map_Data,
        Waiting_Reboot,
        Init_Done,
        Exit_Activity,
        Reconnect_Handshake,
        Get_Combine_Data,
        Ask_All_Map_Info,
        Get_Voice_List,
        Get_Voice_Data,
        Get_Log_Data_Length,
        Get_Log_Data,
        Cancel_Get_Log_Data,
        Set_Current_Map,
        Cancel_Current_Map,
        Delete_Zone_Map,
        Rename_Zone_Map,
        Subscibe_Device_For_Heart,
        Get_Schedule_List,
        Get_Cleaning_Combine_Data,
        Send_Room_Default_NameAndLanguage,
        Get_Restore_Data,
        Save_Wall,
        Save_Forbidden,
        Save_LowCross,
        Save_CurtainArea,
        Start_Save_All_Wall,
        Send_Save_All_Wall,
        Ask_Zone_Map_Thumb,
        Ask_Thumb_Timestamp,
        Send_LuLu_Command,
        Send_Enter_LuLu_Eng_Mode_Command
    }

    protected  final  int TASK_AUTOCLEAN = 0;
    protected  final  int TASK_SCAN =1;
    protected  final  int TASK_COAST = 2;
    protected  final  int TASK_SPOT = 3;
    protected  final  int TASK_HOME = 4;
    protected  final  int TASK_FORWARD = 5;
    protected  final  int TASK_BACKWARD = 6;
    protected  final  int TASK_LEFT = 7;
    protected  final  int TASK_RIGHT = 8;
    protected  final  int TASK_PAUSE = 9;
    protected  final  int TASK_STOP = 10;

    @Override
    public void deviceStateUpdate(LEGEE.Device_State deviceState) {
            SDKLog.c("deviceStateUpdate deviceState="+deviceState);
            switch (deviceState){
                case Legee_Init_Done:
                    Log.d(LOGCAT, "deviceStateUpdate Legee_Init_Done");
                    if(this.view_state == Control_View_State.Device_Offline
                        || this.network_state == Network_State.State_Heartbeat_Fail
                        || this.network_state == Network_State.Stat_Get_Status_Fail
                        || this.network_state == Network_State.Stat_Get_Owner_Fail
                    ){
                        network_state = Network_State.State_Online;
                        autoRetryConnect();
                    }
                    break;

                case Legee_Heartbeat_Fail:
                    this.view_state = Control_View_State.Device_Offline;
                    network_state = Network_State.State_Heartbeat_Fail;
                    eltadorDisconnectProces();
                    handlerNice.sendEmptyMessage(ActionKey.SHOW_HEARTBEAT_BREAK.ordinal());
                    break;
                case Legee_Phone_Offline:

                    this.view_state = Control_View_State.Phone_Offline;

                    SDKLog.c("deviceStateUpdate showNoneNetworkAndBackMainPage deviceState="+deviceState);
                    eltadorDisconnectProces();
                    if( !m_app.bEnterBackground ){
                        SDKLog.c("not  in m_app.bEnterBackground");
                        handlerNice.sendEmptyMessage(ActionKey.SHOW_NONE_NETWORK.ordinal());
                    }else{
                        SDKLog.c(" in m_app.bEnterBackground");
                    }

                    break;
                default:
                    break;

            }
        }

    public void autoRetryConnect(){

    }

    @Override
    public void doJobTimeoutUpdate(Control_View_State nView_state){
        this.view_state = nView_state;
        doProcessJobTimeout();
    }

    /**
     * True for the four data-fetch steps, including static and zone map data.
     */
    public boolean isInGetCombineDataState(){
        SDKLog.c("Nice71000000 iisInGetCombineDataState view_state="+view_state.ordinal());
        return this.view_state == Control_View_State.Get_Cleaning_Combine_Data
                ||this.view_state == Control_View_State.Get_Combine_Data
                ||this.view_state == Control_View_State.Get_Static_Map_Data
                ||this.view_state == Control_View_State.Get_Zone_Map_Data;
    }

    /**
     * Does nothing while a timer already exists or the activity is finishing. Ticks start after
     * 100 ms and repeat every 300 ms, each posting CHECK_MAIN_JOB_TICK so checkMainJob runs on the
     * main thread.
     */
    public void startCheckMainJob(){

        Log.d(LOGCAT, "Nice7ControlModuleBaseActivity::startCheckMainJob");
        if(checkMainJobTimer != null){
            return;
        }

        if(isFinishing()){
            Log.d(LOGCAT, " doShowProgress::isFinishing");
            return;
        }
        checkMainJobTimer = new Timer();
        checkMainJobTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerNice.sendEmptyMessage(ActionKey.CHECK_MAIN_JOB_TICK.ordinal());
            }
        }, 100, 300);
    }

    /**
     * Nulling the field after cancel lets startCheckMainJob create a new timer later.
     */
    public void stopCheckMainJob(){
        Log.d(LOGCAT, "Nice7ControlModuleBaseActivity::stopCheckMainJob");
        if(checkMainJobTimer != null){
            checkMainJobTimer.cancel();
            checkMainJobTimer = null;
        }
    }

    Timer checkMainJobTimer =null;
    Object checkMainJobTimerLock = new Object();
    public void checkMainJob(){
        Log.d(LOGCAT, "Nice7ControlModuleBaseActivity::checkMainJob");
    }

    /**
     * Rejects clicks while progress is shown and within 1000 ms of the last accepted click;
     * rejected clicks do not move the window. With an accepted click at 0, one at 600 is rejected
     * and one at 1100 is accepted.
     */
    public boolean isValidClick(){
        if(isProgress()){
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastClickTime > 1000) {
            lastClickTime = now;

            Log.d(LOGCAT, "perform click!!!");
            return true;
        } else {
            Log.d(LOGCAT, "click twices!!!");
            return false;
        }
    }

    /**
     * Resets the status flag, marks the main job failed and sets the device object offline, so
     * later checks see it offline too.
     */
    public void setDeviceOffline(){
        bGetStatusOK = false;
        network_state = Network_State.Do_Main_Job_Fail;
        mLEGEEDevice.setDeviceOffline();
        this.view_state = Control_View_State.Device_Offline;
    }


    /**
     * Feature-21 devices use the region variant. Otherwise the packet is a 5-byte header followed
     * by the UTF-8 language text and sent as hex. For example, 2 text bytes give a 7-byte packet
     * and 14 hex characters. Byte 4 keeps only the low 8 bits of the text length.
     */
    public void queryCombineDataSetLanguageShowProgress(boolean bSetRegion){

        if(mLEGEEDevice.isFeature21()){
            queryCombineDataSetLanguageRegionShowProgress(bSetRegion);
            return;
        }
        String language = m_app.getString("A5-400T37");
        Log.d(LOGCAT, " 連線機器人詢問Combine Data and SetLanguage,請稍候 ");
        view_state = Control_View_State.Get_Combine_Data;
        showCancelProgressText("連線機器人詢問Combine Data,請稍候...", 8000);
        try {
            byte[] dataBytes = language.getBytes("UTF-8");
            byte[] newDataBytes = new byte[5+dataBytes.length];

            Arrays.fill(newDataBytes, (byte) 0);

            newDataBytes[0] = 'j';
            // Fixed header values: byte 0 is 'j', byte 1 is -103 and byte 2 is 4; the region
            // variant takes byte 2 from the device instead.
            newDataBytes[1] = -103;
            newDataBytes[2] = 4;

            newDataBytes[3] = (byte) m_app.getPushLanguageIndex();
            newDataBytes[4] = (byte) dataBytes.length;

            // language text follows the 5-byte header
            System.arraycopy(dataBytes, 0, newDataBytes, 5, dataBytes.length);

            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(newDataBytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same packet as above, one byte longer, with the region index in the last byte. For example,
     * 2 text bytes give 8 bytes: header 0 to 4, text 5 to 6 and region at 7.
     */
    public void queryCombineDataSetLanguageRegionShowProgress(boolean bSetRegion){
        String language = m_app.getString("A5-400T37");
        Log.d(LOGCAT, " 連線機器人詢問queryCombineDataSetLanguageRegionShowProgress,請稍候 ");
        view_state = Control_View_State.Get_Combine_Data;
        showCancelProgressText("連線機器人詢問queryCombineDataSetLanguageRegionShowProgress,請稍候...", 8000);
        try {
            byte[] dataBytes = language.getBytes("UTF-8");
            byte[] newDataBytes = new byte[6+dataBytes.length];

            Arrays.fill(newDataBytes, (byte) 0);

            newDataBytes[0] = 'j';
            newDataBytes[1] = -103;
            newDataBytes[2] = (byte) mLEGEEDevice.getCombineDataCommandVer();

            newDataBytes[3] = (byte) m_app.getPushLanguageIndex();
            newDataBytes[4] = (byte) dataBytes.length;

            // language text follows the 5-byte header, region index is the last byte
            System.arraycopy(dataBytes, 0, newDataBytes, 5, dataBytes.length);

            newDataBytes[newDataBytes.length-1] = (byte) m_app.getCurrentRegIndex();

            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(newDataBytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }



}
