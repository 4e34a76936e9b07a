/*
 * Sends the user's stored work Wi-Fi credentials to a device over its soft-AP using GizWifiSDK,
 * and shows progress while it waits. On first window focus, readyToSoftAP reads the credentials,
 * starts a 60-second progress timer through the handler, starts onboarding and registers a Wi-Fi
 * state receiver. didSetDeviceOnboarding stops the timer and posts either SUCCESSFUL, which opens
 * ConnectedActivity with the mac and device id, or FAILED, which shows a dialog. Closing that
 * dialog runs setSsidAndPassword on a worker thread and then returns to MainActivity. The timer,
 * receiver and handler share the activity's fields, and onDestroy cancels the timer and
 * unregisters the receiver.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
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

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.ConfigModule.GosWifiChangeReciver;
import com.gizwits.opensource.appkit.utils.NetUtils;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectMachineActivity extends EltadorConfigModuleBaseActivity {
    TextView content;
    TextView errorMsg;
    String sDeviceMacAddress;
    String sDeviceID;
    String softSSID;
    private GosWifiChangeReciver broadcase;
    String presentSSID;
    String workSSID;
    String workSSIDPsw;
    SharedPreferences spf;

    TextView searchMsg;
    int progress = 0;
    int secondleft = 60;
    boolean isFrist = true;
    boolean isChecked = false;
    ProgressBar progressBar;

    /**
     * Ordinals travel in msg.what and are mapped back with values()[msg.what], so adding or
     * reordering constants changes what each number means.
     */
    private enum handler_key {
        TICK_TIME,
        START_TIMER,
        SUCCESSFUL,  //连接成功
        FAILED,  //连接失败
        OFFTIME
    }

    Button btnNext;

    View.OnClickListener btnNextClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(ConnectMachineActivity.this,
                    ConnectedActivity.class);
            startActivity(intent);

        }

    };

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The case body below declares intent so that it can be reused across cases.
            ConnectMachineActivity.handler_key key = ConnectMachineActivity.handler_key.values()[msg.what];
            Intent intent;
            switch (key) {
                case START_TIMER:
                    isStartTimer();
                    break;
                case SUCCESSFUL:

                    intent = new Intent(ConnectMachineActivity.this,
                            ConnectedActivity.class);
                    intent.putExtra("softSSID", softSSID);
                    // msg.obj is the mac string set in didSetDeviceOnboarding. finish() removes
                    // this screen so back does not return to onboarding.
                    intent.putExtra("macAddress", msg.obj.toString());
                    intent.putExtra("deviceID", sDeviceID);
                    startActivity(intent);
                    finish();

                    break;
                case FAILED:
                    // Whatever error message didSetDeviceOnboarding places in msg.obj, the dialog
                    // shows the fixed A606A03 text with an empty title.
                    final AlertDialog dialog = new AlertDialog.Builder(ConnectMachineActivity.this).setView(new EditText(ConnectMachineActivity.this)).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setContentView(R.layout.alert_msg);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    TextView errorMessage = (TextView) window.findViewById(R.id.err_message);
                    TextView title = (TextView)window.findViewById(R.id.msg_title);


                    // handle error
                    String toastmsg = m_app.getString("A606A03");
                    errorMessage.setText(toastmsg);
                    title.setText("");
                    LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
                    // Both exits lead to processFailState. The OK button uses dismiss(), which
                    // does not fire OnCancelListener, so each path runs processFailState once.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog2) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                            processFailState();
                        }
                    });
                    llSure.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            processFailState();
                        }
                    });

                    break;

                case OFFTIME:
                    // Repeats the onboarding request with presentSSID, a 60 argument and a last
                    // flag of false, while the first call in readyToSoftAP passes true.
                    GizWifiSDK
                            .sharedInstance()
                            .setDeviceOnboardingDeploy(workSSID, workSSIDPsw, GizWifiConfigureMode.GizWifiSoftAP, presentSSID, 60, null, false);
                    break;
            }
        }
    };
    private Timer timer;
    private TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        m_app = (EltadorApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectmachine);

        // This is the same "set" store whose workWifi and workWifipwd keys readyToSoftAP reads.
        spf = getSharedPreferences("set", Context.MODE_PRIVATE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // errorMsg and content are both bound to R.id.content, so they refer to the same TextView.
        errorMsg = (TextView) findViewById(R.id.content);
        initData();
        initView();
        initEvent();
        initLanguage();
    }

    private void initView() {
        initToolbarView();
        content = (TextView) findViewById(R.id.content);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
    }

    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A606T01"));
    }

    private void initEvent() {
        initToolbarEvent();
    }

    @Override
    protected void initToolbarEvent() {
        // The home icon asks for confirmation through showExitBindMesasage instead of leaving
        // directly.
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitBindMesasage();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        softSSID = intent.getStringExtra("softSSID");


    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus changes again whenever a dialog opens or closes, so isFrist makes
        // onboarding start only once.
        if (isFrist) {
            isFrist = false;
            readyToSoftAP();
        }
    }

    /**
     * Shows the alert_msg dialog with the A205A01 text. Its OK button closes the dialog and
     * returns to the main page.
     */
    public void showOpenWifi() {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView errorMessage = (TextView) window.findViewById(R.id.err_message);
        errorMessage.setText(m_app.getString("A205A01"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }

                backMainPage();
            }
        });
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Counts up once per second after a 1-second delay. When progress reaches 11 it resets to 0,
     * shows the A605A02 text on the UI thread and stops itself. Because the timer field is shared,
     * no new timer starts here while isStartTimer's timer is set.
     */
    public void StartTimer() {
        progress = 0;
        if (timer == null && timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    progress++;
                    if (progress == 11) {
                        progress = 0;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                errorMsg.setVisibility(View.VISIBLE);
                                errorMsg.setText(m_app
                                        .getString("A605A02"));
                            }
                        });

                        EndTimer();
                    }
                    progressBar.setProgress(progress);
                }
            };
            timer.schedule(timerTask, 1000, 1000);
        }
    }

    public void EndTimer() {
        // Cancels only when both timer and timerTask exist, so a timer created by isStartTimer,
        // which leaves timerTask null, is not stopped here.
        if (timer != null && timerTask != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * The progress dialog is shown first. The reflective hotspot update then runs on a new thread,
     * and the worker's UI calls go through hideProgressDialog.
     */
    public void processFailState() {
        progressDialog.show();

        new Thread(new Runnable() {

            public void run() {

                ConnectMachineActivity.this.setSsidAndPassword(ConnectMachineActivity.this);
            }
        }).start();

    }

    /**
     * Runs a 60-second countdown that fills the progress bar as (60 - secondleft) * 100/60,
     * truncated. For example, secondleft 30 gives 50.0, which shows as 50, and secondleft 0 gives
     * 100. On the second tick, when secondleft is 58, it posts TICK_TIME once.
     */
    public void isStartTimer() {

        secondleft = 60;

        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {

                secondleft--;
                Double timeLeft = Double.valueOf((60 - secondleft) * (100.0 / 60.0));
                Log.d("8888", " timeLeft=" + timeLeft.intValue() + " secondleft= " + secondleft);
                progressBar.setProgress(timeLeft.intValue());
                if (secondleft == 58) {
                    handler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
                }


            }

        };
        timer.schedule(task, 1000, 1000); // 1s


    }

    private void readyToSoftAP() {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("readyToSoftAP"," readyToSoftAP = mainthread");
        }else{
            Log.d("readyToSoftAP"," readyToSoftAP != mainthread");
        }
        // Empty strings stand in when no work network was saved, and they are what gets sent to
        // the device.
        workSSID = spf.getString("workWifi", "");
        workSSIDPsw = spf.getString("workWifipwd", "");
        // 注册广播监听WiFi状态
        IntentFilter workFilter = new IntentFilter();
        // This filter only takes effect if the receiver is registered further down.
        workFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        String currentSSID = NetUtils.getCurentWifiSSID(this);
        Log.d("readyToSoftAP"," presentSSID = " + currentSSID);
        isChecked = false;
        // The countdown is queued to the UI thread before the SDK call, so the progress bar starts
        // even if the call returns slowly.
        handler.sendEmptyMessage(handler_key.START_TIMER.ordinal());


        // 设置设备连接目标网络
        GizWifiSDK
                .sharedInstance()
                .setDeviceOnboardingDeploy(
                        workSSID,
                        workSSIDPsw,
                        GizWifiConfigureMode.GizWifiSoftAP,
                        currentSSID, 60, null, true);

        // The null check keeps the receiver from being registered twice; onDestroy unregisters it
        // and clears the field.
        if (broadcase == null) {
            Log.d("readyToSoftAP","(broadcase == null");
            broadcase = new GosWifiChangeReciver();
            registerReceiver(broadcase, workFilter);


        }

    }

    @Override
    protected void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
        Log.d("8888", " didSetDeviceOnboarding" + result);
        if (GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING == result)
            return;// 配置设备联网已经运行
        if (timer != null) {
            timer.cancel();
        }
        Message message = new Message();
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            message.what = ConnectMachineActivity.handler_key.SUCCESSFUL.ordinal();
            message.obj = mac;
            // The device id is saved on the activity because the SUCCESSFUL case reads sDeviceID
            // rather than the message.
            sDeviceID = did;
            sDeviceMacAddress = mac;
        } else {
            message.what = ConnectMachineActivity.handler_key.FAILED.ordinal();
            message.obj = toastError(result);
        }
        handler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown timer would otherwise keep ticking and writing to the progress bar after
        // the activity is gone.
        isChecked = false;
        if (timer != null) {
            timer.cancel();
        }
        if (broadcase != null) {
            unregisterReceiver(broadcase);
            broadcase = null;
        }
    }

    /**
     * 设置SSID和密码
     */
    public void setSsidAndPassword(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfiguration = null;
        try {
            //得到WifiConfiguration类：
            Method getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
            wifiConfiguration = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
            //下面设置你想要设置的密码
            wifiConfiguration.SSID = workSSID;
            wifiConfiguration.preSharedKey = workSSIDPsw;
            //调用setWifiApConfiguration方法进行设置：
            Method setWifiApConfiguration = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setWifiApConfiguration.invoke(wifiManager, wifiConfiguration);
            hideProgressDialog();

            backMainPage();


        } catch (Exception e) {
            e.printStackTrace();
            hideProgressDialog();
            backMainPage();
        }
    }

    private void hideProgressDialog() {
        // The caller runs on a worker thread, so the hide is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void backMainPage() {
        Log.d("EltadorAppCompatActivity", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes the
        // screens above it; this activity is also finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed during onboarding, and every other key reports false as not
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 拦截后退键
            return true;
        }
        return false;
    }
}
