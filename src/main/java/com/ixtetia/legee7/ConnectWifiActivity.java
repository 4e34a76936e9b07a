/*
 * Guides the user onto a device's Wi-Fi access point and waits until the phone is actually on it.
 * On resume it either asks WifiAutoConnectManager to join the AP named by softSSID, or plays a
 * looping instructional animation. A background thread then polls the current SSID every 500 ms
 * and posts the result to the main-thread handler. Success opens ConnectMachineActivity with
 * softSSID. Failure restarts the animation unless the screen is paused. pollGeneration is bumped
 * on every attempt so that results from older polling threads are dropped, and the Next button
 * stops the animation and opens the system Wi-Fi settings.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.opensource.appkit.CommonModule.WifiAutoConnectManager;
import com.gizwits.opensource.appkit.utils.NetUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectWifiActivity extends EltadorConfigModuleBaseActivity {
    ImageView btnNext;
    TextView content;
    String softSSID, presentSSID, workSSID, workSSIDPsw;
    ImageView tvTipImage;
    boolean isChecked = false;
    /**
     * Set in onCreate when the starting intent carries softSSID; it decides whether the first
     * resume connects or animates, and connectToRobotAp clears it once a connection is requested.
     */
    boolean bWifiFromChooseDevice = false;
    /**
     * Set by the Next button so the following connectToRobotAp only polls instead of requesting
     * the connection again, since the user picks the network in system settings.
     */
    boolean bBackFromWifiSetting = false;
    private Timer timer = null;
    private TimerTask timerTask = null;
    int imageIndex = 0;
    /**
     * Guards startTimer so only one Timer ticks at a time; EndTimer resets it.
     */
    boolean bStartTimer = false;
    boolean bFirstTime = true;
    boolean bPaused = false;
    // Identifies the current polling thread; only it may report a result.
    volatile int pollGeneration = 0;
    /**
     * Created by a field initializer on the main thread, so messages are handled on the main
     * looper; msg.what is always a handler_key ordinal, and values()[what] throws for any other
     * code.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];

            switch (key) {
                case START_TIMER:
                    startTimer();
                    break;
                case WIFI_CONNECTED:
                    // Result messages carry their poll generation in arg1; a result from a
                    // superseded thread is ignored here.
                    if (msg.arg1 != pollGeneration) {
                        break;
                    }
                    // Stop the animation before leaving so no TICK_TIME messages touch this screen
                    // afterwards.
                    EndTimer();
                    Intent intent = new Intent(ConnectWifiActivity.this, ConnectMachineActivity.class);
                    intent.putExtra("softSSID", softSSID);
                    startActivity(intent);
                    break;
                case WIFI_CONNECTED_FAILED:
                    // 连接失败，重新播放引导动画
                    if (!bPaused && msg.arg1 == pollGeneration) {
                        startTimer();
                    }
                    break;
                case TICK_TIME:
                    changeImage();
                    break;
            }

        }
    };
    /**
     * Only the ordinals are sent as message codes; senders and handler both use ordinal(), so
     * reordering stays consistent.
     */
    private enum handler_key {
        WIFI_CONNECTED_FAILED,
        WIFI_CONNECTED,
        START_TIMER,
        TICK_TIME;
    }

    /**
     * Shows one animation frame per tick. Indexes 0 to 12 map to frames 01 to 13; index 13 falls
     * to the default (frame 01) and then wraps to 0, so frame 01 shows on two consecutive ticks in
     * each 14-tick cycle.
     */
    public void changeImage() {
        int nImageResourceId = -1;
        switch (imageIndex) {
            case 0:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_01;
                break;
            case 1:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_02;
                break;
            case 2:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_03;
                break;
            case 3:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_04;
                break;
            case 4:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_05;
                break;
            case 5:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_06;
                break;
            case 6:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_07;
                break;
            case 7:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_08;
                break;
            case 8:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_09;
                break;
            case 9:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_10;
                break;
            case 10:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_11;
                break;
            case 11:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_12;
                break;
            case 12:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_13;
                break;
            default:
                nImageResourceId = R.drawable.app_ui_wifi_teaching_android_01;
                break;
        }

        tvTipImage.setImageResource(nImageResourceId);
        imageIndex++;

        if (imageIndex > 13) {
            imageIndex = 0;
        }
    }

    /**
     * Does nothing unless both timer and timerTask exist; clearing bStartTimer lets startTimer
     * schedule a fresh Timer later.
     */
    public void EndTimer() {
        if (timer != null && timerTask != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
            bStartTimer = false;
        }
    }

    public void startTimer() {
        // The prompt text is reset even when the animation is already running.
        content.setText(m_app.getString("A608B01"));

        if (bStartTimer) {
            return;
        }

        // Restarting always begins from the first frame.
        imageIndex = 0;
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so it only posts a message and the
                // handler changes the image on the main thread.
                handler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
            }
        };
        // First tick after 1 s, then one every 1 s.
        timer.schedule(timerTask, 1000, 1000);

        bStartTimer = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 被系统重建时重新启动应用
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_wifi);

        softSSID = getIntent().getStringExtra("softSSID");

        // 从选择设备页进入时带有机器AP名
        if (null != softSSID) {
            bWifiFromChooseDevice = true;
        }

        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A606T01"));
    }

    private void initView() {
        initToolbarView();
        btnNext = (ImageView) findViewById(R.id.btnnext);
        tvTipImage = (ImageView) findViewById(R.id.tvTipImage);
        content = (TextView) findViewById(R.id.content);
    }

    private void initEvent() {
        initToolbarEvent();
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EndTimer(); // 暂停定时器
                // Marks that the next resume comes back from settings; see connectToRobotAp.
                bBackFromWifiSetting = true;
                wifiSetting();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so a failure result can restart the animation again.
        bPaused = false;

        Log.d("readyToSoftAP", " onResume");

        if (bFirstTime) {
            bFirstTime = false;
            // 连接机器AP，或开始动画
            if (bWifiFromChooseDevice) {
                connectToRobotAp();
            } else {
                handler.sendEmptyMessage(handler_key.START_TIMER.ordinal());
            }
        } else {
            // 连接机器AP
            connectToRobotAp();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("readyToSoftAP", " onPause");
        // While paused, a failure result does not restart the animation; the polling thread itself
        // keeps running until it finishes or is superseded.
        bPaused = true;
        EndTimer();
    }

    /**
     * Reads the hotspot configuration through the reflective getWifiApConfiguration. It replaces
     * SSID and preSharedKey with workSSID and workSSIDPsw, then writes it back through
     * setWifiApConfiguration. Every outcome, including a null configuration caught as Exception,
     * hides progressDialog and calls backMainPage.
     */
    public void setSsidAndPassword(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");

            WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
            config.SSID = workSSID;
            config.preSharedKey = workSSIDPsw;

            method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            method.invoke(wifiManager, config);

            progressDialog.hide();
            backMainPage();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            progressDialog.hide();
            backMainPage();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            progressDialog.hide();
            backMainPage();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            progressDialog.hide();
            backMainPage();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            progressDialog.hide();
            backMainPage();
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.hide();
            backMainPage();
        }
    }

    /**
     * Optionally requests the AP connection, loads the stored work network credentials, then
     * starts a polling thread tagged with a new generation. It must run on the main thread because
     * it touches views and is the only place pollGeneration changes.
     */
    private void connectToRobotAp() {
        content.setText(m_app.getString("A606T01"));
        progressDialog.show();

        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("readyToSoftAP", " readyToSoftAP = mainthread");
        } else {
            Log.d("readyToSoftAP", " readyToSoftAP != mainthread");
        }

        // Coming back from system settings the user has already chosen a network, so only polling
        // is done and the flag is consumed.
        if (bBackFromWifiSetting) {
            Log.d("readyToSoftAP", " bBackFromWifiSetting");
            bBackFromWifiSetting = false;
        } else {
            bWifiFromChooseDevice = false;
            // 连接机器AP
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The cipher type is looked up for softSSID and the connection is made with the shared
            // SoftAP_PSW.
            WifiAutoConnectManager.WifiCipherType wifiCipherType = WifiAutoConnectManager.getCipherType(this, softSSID);
            WifiAutoConnectManager wac = new WifiAutoConnectManager(wifiManager);
            wac.connect(softSSID, SoftAP_PSW, wifiCipherType);
        }

        // Both default to an empty string when nothing has been stored.
        workSSID = spf.getString("workWifi", "");
        workSSIDPsw = spf.getString("workWifipwd", "");

        // The increment makes any earlier polling thread fail its loop condition on its next
        // check, and the handler drops its messages.
        final int generation = ++pollGeneration;
        Runnable netThread = new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                // 20 passes with a 500 ms sleep give roughly 10 seconds before reporting failure.
                int nTryCount = 20;

                while (!ret && nTryCount > 0 && generation == pollGeneration) {
                    String presentSSID = NetUtils.getCurentWifiSSID(ConnectWifiActivity.this);
                    Log.d("readyToSoftAP", " presentSSID = " + presentSSID);
                    // The current SSID must be non-empty and contain the SoftAP_Start marker, and
                    // checkNetwork must also pass before success is reported.
                    if (!TextUtils.isEmpty(presentSSID) && presentSSID.contains(EltadorBaseActivity.SoftAP_Start)) {
                        Log.d("readyToSoftAP", "TextUtils.isEmpty(presentSSID) && presentSSID.contains(SoftAP_Start)");

                        if (checkNetwork(ConnectWifiActivity.this)) {
                            Log.d("readyToSoftAP", "checkNetwork(ConnectLegee7Activity.this)");
                            progressDialog.cancel();
                            ret = true;
                            handler.obtainMessage(handler_key.WIFI_CONNECTED.ordinal(), generation, 0).sendToTarget();
                        }
                    }

                    try {
                        Thread.sleep(500);
                        // An interrupted sleep skips this decrement, so that pass is not counted.
                        nTryCount--;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Failure is reported only if no newer attempt has started; otherwise the newer
                // thread owns the dialog and the result.
                if (!ret && generation == pollGeneration) {
                    progressDialog.cancel();
                    handler.obtainMessage(handler_key.WIFI_CONNECTED_FAILED.ordinal(), generation, 0).sendToTarget();
                }
            }
        };

        new Thread(netThread).start();
    }

    /**
     * Opens the system Wi-Fi settings in a new task when some activity resolves the action.
     * Otherwise it re-checks the same action without the flag, and does nothing if neither
     * resolves.
     */
    public void wifiSetting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

        // 判断是否有系统应用能响应此 Intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            // 有应用能处理，直接跳转
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent fallbackIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);

            // 再次检查
            if (fallbackIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(fallbackIntent);
            }
        }
    }

    /**
     * Back is consumed so the user cannot leave this screen with it; every other key returns false
     * without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return false;
    }
}
