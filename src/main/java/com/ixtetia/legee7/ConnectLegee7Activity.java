/*
 * Runs the device-pairing screen. When the window first gains focus, it takes one of two paths. If
 * the launching intent carries a devUuid extra, it fetches an activation token and starts a
 * multi-mode (Bluetooth) activation. Otherwise it starts an access-point activation with the
 * router SSID and password saved in the "set" preferences. SDK callbacks may arrive off the main
 * thread, so they pass their outcome to setBindResult, which posts a handler_key ordinal to the
 * main-thread handler; that handler opens the success screen or the failure dialog. A device that
 * comes up reachable only over Bluetooth gets up to three attempts to enable its Wi-Fi before the
 * bind is reported as failed, and closing the failure dialog writes the saved credentials into the
 * hotspot configuration on a background thread and returns to MainActivity.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.ConfigModule.GosWifiChangeReciver;
import com.gizwits.opensource.appkit.utils.NetUtils;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.builder.ActivatorBuilder;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.sdk.api.IMultiModeActivator;
import com.calverex.smart.sdk.api.IMultiModeActivatorListener;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.api.IThingActivatorGetToken;
import com.calverex.smart.sdk.api.IThingSmartActivatorListener;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;
import com.calverex.smart.sdk.enums.ActivatorModelEnum;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends the config-module base activity, whose m_app, progressDialog, toolbar fields and helpers
 * such as doRestart, initOk, showProgress and hideProgress are used throughout.
 */
public class ConnectLegee7Activity extends EltadorConfigModuleBaseActivity{

    /**
     * Created once when the class loads and shared by every instance; only readyToBluetooth uses
     * it, while startEnableWifi builds a fresh activator for each attempt.
     */
    private static IMultiModeActivator mMultiModeActivator = ThingHomeSdk.getActivator().newMultiModeActivator();
    TextView content;
    TextView errorMsg;
    ProgressBar progressBar;
    Button btnNext;
    TextView searchMsg;
    private  Timer timer;
    private  TimerTask timerTask;

    int progress = 0;

    /**
     * Span of the progress-bar countdown in one-second ticks: 100 normally, 50 in debug mode,
     * where it also sets the multi-mode timeouts as CONFIG_TIME_OUT*1000, e.g. 50*1000 = 50000.
     */
    private int CONFIG_TIME_OUT = 100;

    /**
     * Reset to CONFIG_TIME_OUT by isStartTimer and decremented once per tick.
     */
    int secondleft = 100;

    /**
     * Guards onWindowFocusChanged so pairing starts only on the first focus gain, not again when
     * focus returns after a dialog closes.
     */
    boolean isFrist = true;

    boolean isChecked = false;
    /**
     * Set in onCreate when the intent carries a devUuid extra; it selects the token plus
     * multi-mode path instead of access-point mode.
     */
    boolean bBluetoothConnect = false;

    /**热点名称*/
    String softSSID;
    /**外网IoT平台用的mac**/
    String sDeviceMacAddress;
    /**外网IoT平台用的sDevUUID**/
    String sDeviceID;
    /**选中的路由器SSID*/
    String presentSSID;

    /**路由器SSID*/
    String  workSSID;
    /**路由器密码*/
    String  workSSIDPsw;
    SharedPreferences spf;
    
    /**
     * Only checked for null, to decide bBluetoothConnect.
     */
    String sDevUuid = "";
    /**
     * Starts as the application's token; the Bluetooth path replaces it with the token fetched for
     * the current home.
     */
    String sToken = "";
    /**
     * Shown as the failure dialog's message; SDK failure callbacks write it before reporting
     * failure.
     */
    String sErrorBind = "";
    MultiModeActivatorBean multiModeActivatorBean;

    // 涂鸦
    private IThingActivator mTuyaActivator;
    /**
     * Registered at most once by changeBackWifi and unregistered in onDestroy.
     */
    private GosWifiChangeReciver broadcase;

    /**
     * Senders put ordinal() into msg.what and handleMessage indexes values() with it, so the order
     * of these constants is the message protocol; TICK_TIME and OFFTIME have no case in the switch
     * and are ignored.
     */
    private enum handler_key
    {
        TICK_TIME,
        START_TIMER,
        SUCCESSFUL,
        GET_TOKEN_FINISH,
        GET_TOKEN_ERROR,
        FAILED,
        OFFTIME,
        SHOW_SERVER_ERROR,
        ENABLE_WIFI;
    }

    /**
     * Counts startEnableWifi attempts; it is reset to 0 when a Bluetooth-only device is reported,
     * and retries stop once it reaches 3.
     */
    int nBluetoothEnableWifiCount = 0;

    /**
     * Opens ConnectedActivity, while a successful bind opens ConnectedLegee7Activity instead.
     */
    View.OnClickListener btnNextClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(ConnectLegee7Activity.this, ConnectedActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there; this is
     * how results from SDK callback threads reach dialogs and activity starts.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg) 
        {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch(key)
            {
                case START_TIMER:
                    // The progress dialog shown at first focus gives way to the progress-bar
                    // countdown once activation is under way.
                    if(progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    isStartTimer();
                    break;
    
                case SUCCESSFUL:
                {
                    //配置成功
                    Intent mIntent = new Intent(ConnectLegee7Activity.this, ConnectedLegee7Activity.class);
                    startActivity(mIntent);
                    // Finishing removes the pairing screen, so going back from the result screen
                    // does not return here.
                    finish();
                    break;
                }
        
                case GET_TOKEN_FINISH:
                    readyToBluetooth();
                    break;

                case GET_TOKEN_ERROR:
                    // A token failure while not logged in goes straight back to the main page;
                    // when logged in, the failure dialog shows the sErrorBind text set by the
                    // token callback.
                    if(m_app.isTuyaLogin() == false)
                    {
                        backMainPage();
                    }
                    else
                    {
                        showFail();
                    }
                    break;
                case FAILED:
                    showFail();
                    break;
                case SHOW_SERVER_ERROR:
                    showExitServerError();
                    break;
                case ENABLE_WIFI:
                    startEnableWifi();
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A saved state means the activity is being recreated after a configuration change; the
        // app is restarted and none of the setup below runs.
        if (savedInstanceState != null) {
            // 系统配置发生改变时重新启动应用
            doRestart(this);
            return;
        }
        SDKLog.c("ConnectLegee7Activity::onCreate");

        m_app = (EltadorApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_legee7);
        spf=getSharedPreferences("set", Context.MODE_PRIVATE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // errorMsg and content look up the same view id, so the StartTimer message replaces the
        // localised content text.
        errorMsg = findViewById(R.id.content);


        sToken = m_app.sToken;

        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle)
        {
            sDevUuid = bundle.getString("devUuid");
            if(sDevUuid != null)
            {
                bBluetoothConnect = true;
            }
        }

        // Debug mode shortens the countdown to 50 ticks and the multi-mode timeouts to 50000.
        if(m_app.isDebugMode())//for test
        {
            CONFIG_TIME_OUT = 50;
            secondleft = 50;
        }

        //初始化数据
        initData();
        //初始化控件
        initView();
        //初始化事件
        initEvent();
        initLanguage();
    }

    private void initView(){

        initToolbarView();
        content = findViewById(R.id.content);
        toolbar_title = findViewById(R.id.toolbar_title);

    }

    protected void initLanguage()
    {
        // Texts come from m_app.getString, keyed by string codes, rather than from Android string
        // resources.
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A606T01"));
    }
    private void initEvent(){
    	initToolbarEvent();
    }

    @Override
    protected  void initToolbarEvent()
    {
        // The home icon asks for confirmation before abandoning the bind.
        ivHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showExitBindMesasage();
            }
        });
    }

    private void initData(){
        softSSID = getIntent().getStringExtra("softSSID");
    }
    

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Starting here instead of in onCreate waits until the layout is visible; progressDialog
        // is cancelled later by the START_TIMER message or by readyToBluetooth.
        if (hasFocus && isFrist) {
            progressDialog.show();
            progressBar.setVisibility(View.VISIBLE);
            if(bBluetoothConnect)
            {
                readyToGetActivatorToken();
            }
            else{
                readyToSoftAP();
            }
            isFrist  = false;
        }
    }
    /**
     * Single-button alert whose only action closes it and returns to MainActivity; touching
     * outside does not dismiss it.
     */
    public void showOpenWifi()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EditText et = new EditText(this);
        builder.setView(et);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout yesBtn = window.findViewById(R.id.llSure);
        TextView msg = window.findViewById(R.id.err_message);
        msg.setText(m_app.getString("A205A01"));
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                backMainPage();
            }

        });

    }
    

    @Override
    protected void onResume() {
        super.onResume();
        SDKLog.c("ConnectLegee7Activity::onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKLog.c("ConnectLegee7Activity::onPause");
    }


    /**
     * Cycles the progress bar from 1 to 10 once per second. On the eleventh tick it resets to 0,
     * shows the A605A02 text in errorMsg and ends the timer, so the message appears about 11
     * seconds after start. Nothing starts unless both timer and timerTask are null.
     */
    public void StartTimer() {
        progress = 0;
        if (timer == null && timerTask == null)
        {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    progress++;
                    if (progress == 11) {
                        progress = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorMsg.setVisibility(View.VISIBLE);
                                errorMsg.setText(m_app.getString("A605A02"));
                            }

                        });
                        EndTimer();

                    }
                    // On the eleventh tick this still runs after EndTimer, setting the bar back to
                    // 0.
                    progressBar.setProgress(progress);
                }

            };
            timer.schedule(timerTask, 1000, 1000);
        }
    }
    
    /**
     * Clearing both fields is what lets StartTimer create a new timer afterwards.
     */
    public void EndTimer() {
    	if(timer!=null && timerTask !=null){
    		timer.cancel();
    		timerTask.cancel();
    		timer = null;
    		timerTask = null;
    	}
    }

    /**连接失败弹窗*/
    public void showFail(){
        // Title depends on m_app.bUseWifiAdd and the message is sErrorBind; whether the user
        // cancels or taps OK, processFailState runs.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectLegee7Activity.this);
        EditText et = new EditText(ConnectLegee7Activity.this);
        builder.setView(et);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();

        //设置dialog的大小
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView msg = window.findViewById(R.id.err_message);
        TextView title = window.findViewById(R.id.msg_title);
        msg.setText(sErrorBind);
        if(m_app.bUseWifiAdd)
        {
            title.setText(m_app.getString("A606A03"));
        }
        else{
            title.setText(m_app.getString("A6-100A22"));
        }
        // OK uses dismiss, which does not fire this cancel listener, so processFailState runs once
        // whichever way the dialog is closed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                if(dialog!=null && dialog.isShowing()){
                    dialog.cancel();
                }

                processFailState();
            }
        });

        initOk(window);

        LinearLayout yesBtn = window.findViewById(R.id.llSure);
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(dialog!=null && dialog.isShowing()){
                    dialog.dismiss();
                }

                processFailState();
            }

        });
    }

    /**
     * Shows the progress dialog and runs setSsidAndPassword on a new thread because it makes
     * reflective WifiManager calls; that method switches back to the UI thread to leave the
     * screen.
     */
    public void processFailState()
    {
        progressDialog.show();
        new Thread(new Runnable(){
            @Override
            public void run(){
                ConnectLegee7Activity.this.setSsidAndPassword(ConnectLegee7Activity.this);
            }
        }).start();
    }


    /**
     * Counts down from CONFIG_TIME_OUT once per second and shows elapsed ticks on the progress
     * bar: with 100, after 30 ticks secondleft is 70 and the bar shows 30. The timer goes into the
     * shared timer field, which setBindResult, askEnableWifi and onDestroy cancel.
     */
    public void isStartTimer() {
        secondleft = CONFIG_TIME_OUT;
        timer = new Timer();
        TimerTask timertask = new TimerTask() {

            @Override
            public void run() {
                secondleft--;
                int timeLeft = secondleft;
                Log.d("8888", " timeLeft=" + timeLeft+" secondleft= "+secondleft);
                progressBar.setProgress(CONFIG_TIME_OUT - timeLeft);
            }

        };
        timer.schedule(timertask, 1000, 1000);
    }

    private void readyToGetActivatorToken()
    {
        // Without a current home no token can be requested, so the server-error dialog is shown
        // instead.
        if(m_app.home == null)
        {
            handler.sendEmptyMessage(handler_key.SHOW_SERVER_ERROR.ordinal());
            return;
        }
        ThingHomeSdk.getActivatorInstance().getActivatorToken(m_app.home.getHomeId(),
            new IThingActivatorGetToken() {
                @Override
                public void onSuccess(String token) {
                    SDKLog.c("ConnectLegee7Activity::readyToGetActivatorToken onSuccess");
                    sToken = token;
                    // On success readyToBluetooth must run on the main thread: it is called
                    // directly if already there, otherwise reached through GET_TOKEN_FINISH.
                    if (Looper.myLooper() == Looper.getMainLooper()){
                        readyToBluetooth();
                    }else{
                        handler.sendEmptyMessage(handler_key.GET_TOKEN_FINISH.ordinal());
                    }

                }

                @Override
                public void onFailure(String errorCode, String msg) {
                    // Locale.ENGLISH keeps the error text the same on every device locale.
                    sErrorBind = String.format(Locale.ENGLISH,"Error code=%s,Error message=%s",errorCode,msg);
                    handler.sendEmptyMessage(handler_key.GET_TOKEN_ERROR.ordinal());
                }
            });

    }

    /**
     * Access-point activation: loads the router credentials saved as workWifi and workWifipwd
     * (empty strings if absent), starts the countdown through the handler, and starts the SDK
     * activator with the current token and CONFIG_TIME_OUT. Both outcomes stop the activator,
     * register the Wi-Fi change receiver and report through setBindResult.
     */
    private void readyToSoftAP(){


        if (Looper.myLooper() == Looper.getMainLooper()){
            Log.d("readyToSoftAP", " readyToSoftAP = mainthread");
        }else{
            Log.d("readyToSoftAP", " readyToSoftAP != mainthread");
        }
        workSSID = spf.getString("workWifi", "");
        workSSIDPsw  = spf.getString("workWifipwd", "");

        handler.sendEmptyMessage(handler_key.START_TIMER.ordinal());
        NetUtils.getCurentWifiSSID(this);

        mTuyaActivator = ThingHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder()
            .setSsid(workSSID)
            .setContext(this)
            .setPassword(workSSIDPsw)
            .setActivatorModel(ActivatorModelEnum.THING_AP)
            .setTimeOut(CONFIG_TIME_OUT)
            .setToken(sToken)
            .setListener(new IThingSmartActivatorListener() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    //配置失败
                    mTuyaActivator.stop();
                    SDKLog.c("Bind readyToSoftAP error="+errorCode+"s1="+errorMsg);
                    sErrorBind = String.format(Locale.ENGLISH,"Error code=%s,Error message=%s",errorCode,errorMsg);
                    setBindResult(null);
                    changeBackWifi();
                }

                @Override
                public void onActiveSuccess(final DeviceBean devResp) {
                    //配置成功
                    mTuyaActivator.stop();
                    changeBackWifi();
                    setBindResult(devResp);

                }

                @Override
                public void onStep(String step, Object data) {
                    // Progress steps arrive here, but none of them changes any state.
                    switch (step) {
                        case "device_find":
                            break;
                        case "device_bind_success":
                            break;
                    }
                }
            }));
        mTuyaActivator.start();

    }

    /**
     * Listens for supplicant state changes with GosWifiChangeReciver; the null check keeps a
     * second call from registering another receiver.
     */
    void changeBackWifi()
    {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        if (broadcase == null) {
            broadcase = new GosWifiChangeReciver();
            this.registerReceiver(broadcase, mFilter);
        }
    }

    /**
     * Needs m_app.scanDeviceBean and m_app.home to be set and sToken to hold a token. It builds
     * the multi-mode request from the scanned device plus the saved router credentials and starts
     * it on the shared static activator.
     */
    void readyToBluetooth()
    {
        SDKLog.c("ConnectLegee7Activity::readyToBluetooth");
        progressDialog.cancel();
        isChecked = false;
        handler.sendEmptyMessage(handler_key.START_TIMER.ordinal());

        workSSID = spf.getString("workWifi", "");
        workSSIDPsw  = spf.getString("workWifipwd", "");

        multiModeActivatorBean = new com.calverex.smart.sdk.bean.MultiModeActivatorBean();
        multiModeActivatorBean.deviceType = m_app.scanDeviceBean.getDeviceType();
        multiModeActivatorBean.uuid = m_app.scanDeviceBean.getUuid();
        multiModeActivatorBean.address = m_app.scanDeviceBean.getAddress();
        multiModeActivatorBean.mac = m_app.scanDeviceBean.getMac();
        multiModeActivatorBean.ssid = workSSID;
        multiModeActivatorBean.pwd = workSSIDPsw;
        multiModeActivatorBean.token = sToken;
        multiModeActivatorBean.homeId = m_app.home.getHomeId();
        // 100000 by default, or CONFIG_TIME_OUT*1000 in debug mode, which is 50*1000 = 50000.
        multiModeActivatorBean.timeout = 100000;
        if(m_app.isDebugMode())
        {
            multiModeActivatorBean.timeout = CONFIG_TIME_OUT*1000;
        }

        mMultiModeActivator.startActivator(multiModeActivatorBean, new IMultiModeActivatorListener() {

            @Override
            public void onSuccess(com.calverex.smart.sdk.bean.DeviceBean bindDeviceBean) {

                if(bindDeviceBean != null)
                {

                    // There are three outcomes. A device online in the cloud is a success. A
                    // device reachable only over Bluetooth is kept in m_app and starts the Wi-Fi
                    // enable attempts through ENABLE_WIFI with the count reset. Anything else is
                    // reported as a failure without changing sErrorBind.
                    if(bindDeviceBean.isCloudOnline()) {
                        setBindResult(bindDeviceBean);
                    }
                    else if(bindDeviceBean.getCommunicationOnline(CommunicationEnum.BLE))
                    {
                        m_app.bindDeviceBean = bindDeviceBean;
                        nBluetoothEnableWifiCount = 0;
                        handler.sendEmptyMessage(handler_key.ENABLE_WIFI.ordinal());
                    }
                    else{
                        setBindResult(null);
                    }
                }
                else {
                    sErrorBind = String.format(Locale.ENGLISH,"deviceBean == null");
                    setBindResult(null);
                }

                // Cleared once a result arrives, in both callbacks.
                multiModeActivatorBean = null;

            }

            @Override
            public void onFailure(int code, String msg, Object handle) {

                SDKLog.c("Bind readyToBluetooth code="+code+"msg="+msg);
                sErrorBind = String.format(Locale.ENGLISH,"Error code=%s,Error message=%s",code, msg);
                setBindResult(null);
                multiModeActivatorBean = null;
            }
        });
    }
    /**
     * Single exit for every activation result: cancels the countdown timer, then either stores a
     * non-null bean in m_app.bindDeviceBean and posts SUCCESSFUL, or posts FAILED for null.
     * Posting lets callbacks on any thread hand over to the main thread.
     */
    void setBindResult(final com.calverex.smart.sdk.bean.DeviceBean bindDeviceBean)
    {
        if(timer != null){
            timer.cancel();
        }
        android.os.Message msg = new android.os.Message();

        if (bindDeviceBean != null) {
            msg.what = handler_key.SUCCESSFUL.ordinal();
            m_app.bindDeviceBean = bindDeviceBean;
        } else {

            msg.what = handler_key.FAILED.ordinal();
        }

        handler.sendMessage(msg);
    }
    
    /**
     * Releases what this screen acquired: the countdown timer, the Wi-Fi receiver, and the
     * access-point activator if that path ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isChecked = false;
        if (timer != null) {
            timer.cancel();
        }
        if (broadcase != null) {
            unregisterReceiver(broadcase);
            broadcase = null;
        }

        if(mTuyaActivator != null)
        {
            mTuyaActivator.onDestroy();
        }
    }

    /**
     * Reads the hotspot configuration by reflection through the hidden getWifiApConfiguration
     * method, writes the saved router SSID and password into it, and stores it with
     * setWifiApConfiguration. Any exception, including a missing method or a null configuration,
     * is printed and ignored.
     */
    public void setSsidAndPassword(Context context)

    {

        try {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");

            WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);

            config.SSID = workSSID;

            config.preSharedKey = workSSIDPsw;

            Method method2 = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);

            method2.invoke(wifiManager, config);

        } catch (Exception e) {

            e.printStackTrace();

        }
        // Runs whether or not the reflection succeeded, since the catch falls through to here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.hide();
                backMainPage();
            }
        });

    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes the activities
     * above it instead of stacking a new copy; this screen then finishes.
     */
    @Override
    protected void backMainPage() {
        Log.d("EltadorAppCompatActivity", " backMainPage");

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        ConnectLegee7Activity.this.finish();
    }

    /**
     * Stops the countdown and the progress dialog, then asks for confirmation before calling
     * startEnableWifi; unlike the ENABLE_WIFI message path, it leaves nBluetoothEnableWifiCount
     * unchanged.
     */
    public void askEnableWifi()
    {
        if(timer != null){
            timer.cancel();
        }
        if(progressDialog.isShowing()){
            progressDialog.cancel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectLegee7Activity.this);
        EditText et = new EditText(ConnectLegee7Activity.this);
        builder.setView(et);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout yesBtn = window.findViewById(R.id.llSure);
        TextView msg = window.findViewById(R.id.err_message);
        msg.setText("使用藍牙開通機器人Wifi");
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                startEnableWifi();
            }
        });

    }
    /**
     * One attempt to make the Bluetooth-bound device join the saved router. It needs
     * m_app.bindDeviceBean from readyToBluetooth, counts the attempt first and uses a new
     * activator each time.
     */
    public void startEnableWifi()
    {
        nBluetoothEnableWifiCount++;
        showProgress("startEnableWifi,請稍候...", 100000);

        workSSID = spf.getString("workWifi", "");
        workSSIDPsw  = spf.getString("workWifipwd", "");

        MultiModeActivatorBean multiModeActivatorBean = new MultiModeActivatorBean();
        multiModeActivatorBean.devId = m_app.bindDeviceBean.devId;
        multiModeActivatorBean.ssid = workSSID;
        multiModeActivatorBean.pwd = workSSIDPsw;
        multiModeActivatorBean.timeout = 100000;
        if(m_app.isDebugMode())
        {
            multiModeActivatorBean.timeout = CONFIG_TIME_OUT*1000;
        }

        IMultiModeActivatorListener listener = new IMultiModeActivatorListener() {

            @Override
            public void onSuccess(DeviceBean bindDeviceBean) {

                hideProgress();
                setBindResult(bindDeviceBean);

            }

            @Override
            public void onFailure(int code, String msg, Object handle) {

                hideProgress();
                // Trace: the count goes 0 to 1 and the attempt fails; 1<3, so it retries. At 2 it
                // fails and retries again. At 3 it fails, 3<3 is false, so the error is recorded
                // and failure reported.
                if(nBluetoothEnableWifiCount < 3)
                {

                    handler.sendEmptyMessage(handler_key.ENABLE_WIFI.ordinal());
                }
                else{
                    SDKLog.c("startEnableWifi code="+code+"msg="+msg);
                    sErrorBind = String.format(Locale.ENGLISH,"startEnableWifi Error code=%s,Error message=%s",code, msg);
                    setBindResult(null);
                }
            }
        };

        IMultiModeActivator bleActivator = ThingHomeSdk.getActivator().newMultiModeActivator();
        bleActivator.startWifiEnable(multiModeActivatorBean, listener);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consumes the back key so pairing cannot be left with back; leaving goes through the home
        // icon's confirmation. Every other key returns false without calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {

            return true;
        }
        return false;
    }


}
