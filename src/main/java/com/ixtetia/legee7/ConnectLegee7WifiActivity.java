/*
 * Walks the user onto the device's soft-AP Wi-Fi and then opens ConnectLegee7Activity. On the
 * first resume it either joins the network named by the "softSSID" extra or, without that extra,
 * asks the activator SDK for a token. Later resumes, such as returning from the system Wi-Fi
 * settings, run the join check again. connectToRobotAp starts a background thread that polls the
 * current SSID and posts its result to the main-thread handler, tagged with a generation number so
 * only the newest poll can move on. Token results are stored on the application object, and
 * failures reach the user through the same handler.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gizwits.opensource.appkit.CommonModule.WifiAutoConnectManager;
import com.gizwits.opensource.appkit.utils.NetUtils;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IThingActivatorGetToken;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectLegee7WifiActivity extends EltadorConfigModuleBaseActivity {

    Button btnNext;
    TextView content;
    String softSSID;
    String presentSSID;
    String workSSID;
    String workSSIDPsw;

    boolean isChecked = false;
    boolean bWifiFromChooseDevice = false;
    boolean bBackFromWifiSetting = false;
    int imageIndex = 0;
    ImageView tvTipImage;
    boolean bFirstTime = true;
    // Identifies the current polling thread; only it may report a result.
    volatile int pollGeneration = 0;
    String sErrorMsg = "";
    /**
     * Senders put these ordinals in msg.what, and the handler maps them back with
     * values()[msg.what], so any what outside 0..7 would throw ArrayIndexOutOfBoundsException.
     */
    private enum handler_key {
        WIFI_CONNECTED_FAILED,
        WIFI_CONNECTED,

        START_TIMER,
        TICK_TIME,
        GET_TOKEN_FINISH,
        GET_TOKEN_ERROR,
        FAILED,
        SHOW_SERVER_ERROR
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. This lets the poll thread and the SDK callbacks hand UI work over here.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ConnectLegee7WifiActivity.handler_key key = ConnectLegee7WifiActivity.handler_key.values()[msg.what];

            switch (key) {
                case WIFI_CONNECTED_FAILED:
                    content.setText(m_app.getString("A608B03"));
                    break;
                case WIFI_CONNECTED:
                    // Drops results from a superseded poll. For example, if a resume started
                    // generation 3 while generation 2's WIFI_CONNECTED is still queued with arg1
                    // 2, then 2 != 3 and no second activity is launched.
                    if (msg.arg1 != pollGeneration) {
                        break;
                    }
                    Intent intent = new  Intent(ConnectLegee7WifiActivity.this, ConnectLegee7Activity.class);
                    intent.putExtra("softSSID", softSSID);
                    startActivity(intent);
                    break;
                case START_TIMER:
                    content.setText(m_app.getString("A608B03"));
                    readyToGetActivatorToken();
                    break;
                case GET_TOKEN_FINISH:
                    break;
                case TICK_TIME:
                    changeImage();
                    break;
                case GET_TOKEN_ERROR:
                    // A user who is not logged in is sent back to the main page; a logged-in user
                    // sees the dialog that shows sErrorMsg.
                    if (m_app.isTuyaLogin() == false) {
                        backMainPage();
                    }else {
                        showGetTokenFail();
                    }
                    break;
                case SHOW_SERVER_ERROR:
                    showExitServerError();
                    break;
            }
        }
    };
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Shows one tip drawable per call and advances imageIndex through 0..14. At index 14 it shows
     * offset 14, then the index becomes 15, which is greater than 14, so it wraps to 0.
     */
    public void changeImage(){
        // 15 consecutive tip drawables starting at this resource id
        tvTipImage.setImageResource(2131231138 + imageIndex);
        imageIndex++;
        if (imageIndex > 14){
            imageIndex = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the activity is being re-created; control goes to doRestart
        // and none of the setup below runs.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_legee7_wifi);
        softSSID = getIntent().getStringExtra("softSSID");
        // The extra marks that the user came from device selection, so the first onResume joins
        // that network directly instead of requesting a token.
        if( softSSID != null){
                bWifiFromChooseDevice = true;
        }
        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A606T01"));
        btnNext.setText(m_app.getString("A603A09"));
    }


    private void initView() {
        initToolbarView();
        btnNext = findViewById(R.id.btnnext);
        tvTipImage = (ImageView) findViewById(R.id.tvTipImage);
        content = (TextView) findViewById(R.id.content);

    }

    private void initEvent() {
        initToolbarEvent();

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is set before the settings screen opens, so the next connectToRobotAp
                // skips auto-connecting and only polls for the network the user picked by hand.
                bBackFromWifiSetting = true;
                wifiSetting();
            }

        });

    }

    protected void onResume() {
        super.onResume();
        // Only the very first resume can take the token path; every later resume re-checks the
        // soft-AP connection.
        if( bFirstTime == true ) {
            bFirstTime = false;
            if( bWifiFromChooseDevice ) {
                connectToRobotAp();
            }else{
                handler.sendEmptyMessage(ConnectLegee7WifiActivity.handler_key.START_TIMER.ordinal());
            }
        }else{
            connectToRobotAp();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads the device hotspot configuration through reflective calls on WifiManager, sets its
     * SSID and key to the stored work Wi-Fi values, and writes it back. Any exception, such as a
     * missing method or a null configuration, is caught, and the method still hides the progress
     * dialog and returns to the main page.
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
            progressDialog.hide();

            backMainPage();


        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.hide();
            backMainPage();
        }
    }
    private void connectToRobotAp(){
        content.setText(m_app.getString("A606T01"));
        progressDialog.show();

        if(Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("readyToSoftAP"," readyToSoftAP = mainthread");
        }else{
            Log.d("readyToSoftAP"," readyToSoftAP != mainthread");
        }
        // After a trip to system settings the user has already chosen a network, so the flag is
        // cleared and no connect request is made.
        if( bBackFromWifiSetting ){
            Log.d("readyToSoftAP"," bBackFromWifiSetting");
            bBackFromWifiSetting = false;
        }else {
            // The cipher type is derived from the softSSID scan entry, and the fixed SoftAP_PSW is
            // used to join.
            bWifiFromChooseDevice = false;
            WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiAutoConnectManager.WifiCipherType wc = WifiAutoConnectManager.getCipherType(this, softSSID);
            WifiAutoConnectManager wifiAutoConnectManager = new WifiAutoConnectManager(wifiMgr);
            wifiAutoConnectManager.connect(softSSID, SoftAP_PSW, wc);
        }
        // Credentials are re-read on every call, and a missing key becomes an empty string.
        workSSID = spf.getString("workWifi", "");
        workSSIDPsw = spf.getString("workWifipwd", "");
        // Incrementing the generation before starting the thread makes any older poll thread fail
        // its loop test and exit without reporting.
        final int generation = ++pollGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bSoftAPConnected = false;
                int timeCount = 0;
                // Allows at most 10 passes of 500 ms, about 5 seconds, and stops early on success
                // or when a newer poll starts.
                while (bSoftAPConnected == false && timeCount < 10 && generation == pollGeneration) {
                    String currentSSID = NetUtils.getCurentWifiSSID(ConnectLegee7WifiActivity.this);
                    Log.d("readyToSoftAP"," presentSSID = " + currentSSID);
                    // The SSID must contain one of the two soft-AP prefixes and checkNetwork must
                    // also pass; an SSID that matches without passing checkNetwork keeps the loop
                    // waiting.
                    if (!TextUtils.isEmpty(currentSSID) && (currentSSID.contains(TUYA_SoftAP_Start) || currentSSID.contains(LEGEE7_SoftAP_Start))) {
                        Log.d("readyToSoftAP","TextUtils.isEmpty(presentSSID) && presentSSID.contains(SoftAP_Start)");
                        if (checkNetwork(ConnectLegee7WifiActivity.this)) {
                            Log.d("readyToSoftAP","checkNetwork(ConnectLegee7Activity.this)");
                            bSoftAPConnected = true;
                            progressDialog.cancel();
                            handler.obtainMessage(handler_key.WIFI_CONNECTED.ordinal(), generation, 0).sendToTarget();
                        }
                    }
                    // An interrupted sleep skips timeCount++, so that pass does not count toward
                    // the 10.
                    try {
                        Thread.sleep(500);
                        timeCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only the current generation reports a failure, which keeps a stale thread from
                // overwriting the text of a newer attempt.
                if( bSoftAPConnected == false && generation == pollGeneration ) {
                    progressDialog.cancel();
                    handler.sendEmptyMessage(ConnectLegee7WifiActivity.handler_key.WIFI_CONNECTED_FAILED.ordinal());

                }
            }
        }).start();
    }


    /**
     * The settings screen is started only when resolveActivity finds a handler, so startActivity
     * never throws ActivityNotFoundException here. With no handler, nothing happens.
     */
    public void wifiSetting() {
        Intent settingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (settingIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(settingIntent);
        } else {
            settingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (settingIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(settingIntent);
            }
        }
    }

    /**
     * Without a home there is no id to request a token for, so the server-error dialog is shown
     * instead.
     */
    private void readyToGetActivatorToken() {
        if (m_app.home == null) {
            handler.sendEmptyMessage(handler_key.SHOW_SERVER_ERROR.ordinal());
            return;
        }
        showProgress("getActivatorToken", 5000);

        ThingHomeSdk.getActivatorInstance().getActivatorToken(m_app.home.getHomeId(),new IThingActivatorGetToken() {

            @Override
            public void onSuccess(String token) {
                hideProgress();
                // The token is kept on the application object so later onboarding screens can read
                // it.
                m_app.sToken = token;
                handler.sendEmptyMessage(handler_key.GET_TOKEN_FINISH.ordinal());
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                hideProgress();
                // Builds the text that showGetTokenFail puts into the dialog body.
                sErrorMsg = "code=" + errorCode + "msg=" + errorMsg;
                handler.sendEmptyMessage(handler_key.GET_TOKEN_ERROR.ordinal());
            }
        });
    }

    /**
     * Calling setContentView on the window after show() replaces the builder's placeholder
     * EditText with the alert_msg layout. The width is then stretched to MATCH_PARENT over a
     * transparent background.
     */
    public void showGetTokenFail(){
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
        TextView title = (TextView)window.findViewById(R.id.msg_title);


        errorMessage.setText(sErrorMsg);
        title.setText(m_app.getString("A5-300A27"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The isShowing check makes repeated taps act only once: they cancel, show
                // progress and return to the main page.
                if (dialog.isShowing()) {
                    dialog.cancel();
                    progressDialog.show();
                    backMainPage();
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the user cannot leave mid-onboarding that way. Other keys
        // return false, which reports them as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 拦截后退键
            return true;
        }
        return false;
    }
}
