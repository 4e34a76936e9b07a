/*
 * Base activity for the app's screens. On creation it builds a progress HUD, rescales the display
 * density so the screen spans at least 330 by 570 dp at font scale 1, registers itself as the
 * application's network listener, and records current connectivity. The show/hide progress methods
 * either run directly on the main thread or post an ActionKey message to handlerEltadorAppCompat.
 * doShowProgress and doShowNoneProgress then arm a Timer that hides the HUD and calls onTimeout
 * after nProgressTimeOut ms. Static helpers cover connectivity and wifi band checks, process
 * restart and dp/px conversion, alongside shared confirm dialogs and input validators.
 */
package com.ixtetia.legee7;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.kaopiz.kprogresshud.HudListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class EltadorAppCompatActivity extends AppCompatActivity implements NetworkListener {
    public static final String LOGCAT="EltadorAppCompatActivity";
    static boolean bScaleFinish;
    /**
     * Minimum logical height in dp that adjustFontScale guarantees by lowering densityDpi.
     */
    public static final int nMinScreenHeight=570;
    public static final int nMinScreenWidth=330;
    /**
     * Only touched here in onResume, where it is pulled back to the current time if it lies in the
     * future.
     */
    public long lastClickTime = 0;
    public EltadorApplication m_app;
    public Toolbar toolbar;
    public TextView toolbar_title;
    /**
     * Seeded in onCreate from checkNetwork, then flipped by the phoneOnline/phoneOffline
     * callbacks.
     */
    public boolean bPhoneOnline=false;
    boolean bSmallDisplay=false;
    public boolean bInitDisplay=false;
    public EltadorProgressHUD progressDialog;
    /**
     * Label for the next HUD show; showProgress and showCancelProgressText set it to null so the
     * spinner has no text.
     */
    String sProgressText="";
    /**
     * Timeout in ms for the auto-hide timer; every show method overwrites it with its argument.
     */
    int nProgressTimeOut=10000;
    boolean bTimerIsSchedule=false;
    /**
     * Non-null while an auto-hide timeout is armed; doHideProgress cancels it and sets it back to
     * null.
     */
    Timer hideProgressTimer = null;
    public void backkeypress()
    {
        Log.d(LOGCAT, "backkeypress");
        onBackPressed();
    }
    /**
     * Only doHideProgress synchronizes on this lock.
     */
    Object progressLock=new Object();
    Boolean bCancelableProgressBar=false;
    /**
     * True from a show until doHideProgress runs, including the no-HUD state set by
     * doShowNoneProgress.
     */
    Boolean bProgressShowing=false;
    public Boolean bAutoScale = true;
    /**
     * Ratio of the original densityDpi to the one chosen in adjustFontScale, e.g. 480 / 523 ≈
     * 0.918.
     */
    public float fScreenScale = 1.0F;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before anything else, because every show method and showNoneProgress use
        // progressDialog without creating it.
        setProgressDialog();
        Configuration configuration = getResources().getConfiguration();
        // Applied before subclasses inflate layouts, so views are measured with the adjusted
        // density and font scale.
        adjustFontScale(configuration);
        m_app = (EltadorApplication)getApplication();
        m_app.setNetworkListener(this);
        bPhoneOnline=checkNetwork(this);
    }
    /**
     * Forces fontScale to 1 and picks a new densityDpi so both screen sides reach the minimum dp.
     * Example: 1080x2160 px at 480 dpi gives height dpi 2160*160/570 = 606 and width dpi
     * 1080*160/330 = 523. The minimum, 523, yields 330 dp wide and 660 dp high. Taking the smaller
     * density guarantees both sides are at least the minimum.
     */
    public void adjustFontScale(Configuration configuration) {

        Log.d("8888", "fontScale="+configuration.fontScale);
        int nTotalHeightDp, nTotalWidthDp;
        Log.d("8888", "font too big. scale down...");
        configuration.fontScale = 1.0F;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nSrcHeight = metrics.heightPixels;
        int nSrcWidth = metrics.widthPixels;
        // These dp figures describe the original density and are used only for logging.
        nTotalHeightDp = (nSrcHeight * 160) / metrics.densityDpi;
        nTotalWidthDp = (nSrcWidth * 160) / metrics.densityDpi;
        Log.d(LOGCAT, "width=" + nSrcWidth + ",height=" + nSrcHeight + " nTotalDP=" + nTotalHeightDp + "nTotalWidthDP=" + nTotalWidthDp);

        // With fontScale at 1, sp units scale by the same factor as dp.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // Pick a density so the screen is at least nMinScreenWidth x nMinScreenHeight dp
        int nNewHeightDpi = ((nSrcHeight * 160) / nMinScreenHeight);
        int nNewWidthDpi = ((nSrcWidth * 160) / nMinScreenWidth);
        int nNewdensityDpi = nNewHeightDpi < nNewWidthDpi ? nNewHeightDpi : nNewWidthDpi; //take min
        int nNewWidthDDP = (nSrcWidth * 160) / nNewdensityDpi;
        Log.d(LOGCAT, "nNewdensityDpi=" + nNewdensityDpi + "nNewWidthDDP=" + nNewWidthDDP);

        // Must run before densityDpi is overwritten below, since it reads the original value.
        fScreenScale = (float)configuration.densityDpi / nNewdensityDpi;


        Log.d(LOGCAT, "RS3X2::nNewdensityDpi=" + nNewdensityDpi + "nNewWidthDDP=" + nNewWidthDDP + "RS3 fScreenScale=" + fScreenScale);
        configuration.densityDpi = nNewdensityDpi;
        // Pushes the new density and font scale into the base context's resources, so later
        // resource lookups in this activity use them.
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
    /**
     * Call after setContentView; the layout must hold toolbar and toolbar_title, while ivHome may
     * be absent and stay null.
     */
    protected void initToolbarView() {
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ivHome = findViewById(R.id.ivHome);
    }
    /**
     * Requires initToolbarView first, since toolbar must be set. The navigation icon closes only
     * this activity; the home icon asks for confirmation first.
     */
    protected void initToolbarEvent(){
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (ivHome != null)
            ivHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExitBindMesasage();
                }
            });

    }

    /**
     * Confirm dialog using the alert_confirm layout; OK returns to MainActivity and Cancel just
     * closes the dialog.
     */
    protected void showExitServerError() {
        View customView = new EditText(this);
        final Dialog dialog=new AlertDialog.Builder(this)
                .setView(customView)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // The content view is replaced only after show, so the custom layout takes the place of
        // the one AlertDialog installs when shown.
        dialog.show();

        final Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams= window.getAttributes();
        // Makes the dialog span the full screen width instead of the default dialog width.
        layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView textView = window.findViewById(R.id.err_message);
        // The message comes from the application's string table, looked up by key.
        textView.setText(m_app.getString("A606A03"));
        LinearLayout llCancel = window.findViewById(R.id.llNo);
        LinearLayout llOK = window.findViewById(R.id.llSure);

        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });

    }

    /**
     * Same flow as showExitServerError, but with the alert_confirm_d8 layout and its button labels
     * filled by initOkCancel.
     */
    protected void showExitBindMesasage() {
        View customView = new EditText(this);
        final Dialog dialog=new AlertDialog.Builder(this)
                .setView(customView)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams= window.getAttributes();
        layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView textView = window.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A609A01"));

        // Must follow setContentView, because it looks up tv_ok and tv_cancel inside the replaced
        // layout.
        initOkCancel(window);
        LinearLayout llCancel = window.findViewById(R.id.llNo);
        LinearLayout llOK = window.findViewById(R.id.llSure);

        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });

    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the activities above it;
     * finish also closes this one in case it is not on that stack.
     */
    protected void backMainPage()   {
        Log.d(LOGCAT, " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * True only when an active network exists and reports connected; no active network yields
     * false.
     */
    public boolean checkNetwork(Context mContext) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.
                CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the type of the active network, not whether it is connected.
     */
    public static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
    /**
     * Decides whether the current wifi network has a 2.4 GHz presence. Frequencies are in MHz, so
     * 2437 passes the direct check. For a 5180 link, it searches scan results for the same SSID on
     * a 2.4 GHz channel, which catches dual-band routers broadcasting one name.
     */
    public static boolean isWifiSupport24G(Context mContext) {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE); //連線後才能取得Wifi連線資訊
        WifiInfo info = wifiManager.getConnectionInfo();   //取得SSID資訊
        String ssid = info.getSSID();
        // getSSID wraps the name in quotes, so the first and last characters are stripped; two
        // characters or fewer become an empty string.
        if (ssid != null && ssid.length() > 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        } else {
            ssid = "";
        }
        int freqGHz = info.getFrequency();  //取得Wifi網路訊號的頻帶
        Log.d("8888", "WIFI SSID="+ssid);
        Log.d("8888", "WIFI Freq="+freqGHz);
        if (freqGHz > 2400 && freqGHz < 2500) {
            Log.d("8888", "You are using a 2.4G wifi router");
            return true;
        } else {

            // Scan wifi info to find out what kind of wifi you are connected with
            List<ScanResult> Aplist = wifiManager.getScanResults(); //取得網路串列，其中也包含SSID的頻帶資訊
            Log.d("8888", "Scanresult number: "+Aplist.size());

            for(ScanResult scan : Aplist) {
                Log.d("8888", "SSID: "+scan.SSID);
                Log.d("8888", "Freq: "+scan.frequency);
                // Needs an exact SSID match; results are only as fresh as the last scan, which
                // scanWifiDevice can refresh.
                if (scan.SSID.equals(ssid) && scan.frequency > 2400 && scan.frequency < 2500) {
                    Log.d("8888", "This is a 2.4G/5G wifi router");
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Volatile because the receiver sets it on the main thread while scanWifiDevice polls it on
     * the calling thread.
     */
    static volatile boolean bScanWifiReady = false;
    /**
     * Starts a wifi scan and blocks until results arrive or about ten seconds pass. Call it off
     * the main thread: the receiver is delivered there, so polling on the main thread could only
     * end by timeout.
     */
    public static void scanWifiDevice(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bScanWifiReady = true;
            }
        };
        context.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();
        int nCnt =0;
        while (!bScanWifiReady) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The post-increment check breaks on the 102nd pass, so the wait tops out near 102 x
            // 100 ms ≈ 10.2 s.
            if (nCnt++ > 100) {
                Log.d("8888", "Timeout with wifi scan not ready!");
                break;
            }
        }
        // Unregistered on both success and timeout so the receiver never outlives this call.
        context.unregisterReceiver(mWifiScanReceiver);

        if (bScanWifiReady) {
            // Integer division gives whole seconds, e.g. nCnt 23 logs 2.
            Log.d("8888", "Wifi scan ready for " + nCnt / 10 + " sec");
            // Reset so the next call waits for a new scan rather than seeing the old flag.
            bScanWifiReady = false;
        }
    }
    /**
     * Like isWifi, this checks only the active network's type.
     */
    public static boolean isMobile(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }
    /**
     * Repeated online notifications change nothing; only the flag is kept.
     */
    @Override
    public void phoneOnline() {
        if(bPhoneOnline==true)
            return;

        bPhoneOnline=true;
    }
    @Override
    public void phoneOffline() {
        if(bPhoneOnline==false)
            return;

        bPhoneOnline=false;
    }
    /**
     * Empty hook that subclasses can override.
     */
    @Override
    public void sessionInvalid() {

    }
    /**
     * Relaunches the app's launcher activity as a fresh task, then ends the whole process with
     * exit code 0.
     */
    public static void doRestart(Context c) {
        Intent rebootIntent = Intent.makeRestartActivityTask(c.getPackageManager()
                .getLaunchIntentForPackage(c.getPackageName()).getComponent());
        rebootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(rebootIntent);
        Runtime.getRuntime().exit(0);
    }
    /**
     * dp转px
     */
    public static int dip2px(Context context, float dipValue) {
        // Adds 0.5 to round half up, e.g. 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28
        // px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * px转dp
     */
    public static int px2dip(Context context, float pxValue) {
        // Same rounding in reverse, e.g. 28 px / 2.75 = 10.18 + 0.5, truncated to 10 dp.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * 判断Activity是否运行于后台
     */
    public boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace =" + appProcess.importance
                        + ",context.getClass().getName()=" + context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(context.getPackageName(), "处于后台" + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(), "处于前台" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
    /**
     * The HUD cannot be cancelled by touch; back presses go through hudListener to backkeypress
     * and onBackPressed.
     */
    public void setProgressDialog() {
        progressDialog = EltadorProgressHUD.create(this) ;
        progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.3f)
                .setListener(hudListener);
        // As an ARGB int, 0xffffff has zero alpha, so the HUD background is fully transparent.
        progressDialog.setBackgroundColor(0xffffff);
    }
    /**
     * sText is only logged; sProgressText is cleared, so a spinner without a label is shown.
     */
    public void showProgress(String sText, int nTimeOut) {
        Log.d(LOGCAT, " EltadorAppCompatActivity:showProgress " + sText);
        bCancelableProgressBar = false;
        nProgressTimeOut = nTimeOut;
        sProgressText=null;
        Log.d(LOGCAT, " 11111 EltadorAppCompatActivity:showProgress " + sText);
        // The HUD must be changed on the main thread; other threads post a message to the
        // main-thread handler instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        } else {
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }
    public void showProgressText(String sText, int nTimeOut) {
        Log.d(LOGCAT, " EltadorAppCompatActivity:showProgressText " + sText);
        bCancelableProgressBar = false;
        nProgressTimeOut = nTimeOut;
        sProgressText = sText;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        } else {
            Log.d(LOGCAT, "1111 EltadorAppCompatActivity:showProgress " + sText);
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }
    /**
     * Same as showProgress, but marks the HUD cancelable, which makes isCanCancelProgress return
     * true.
     */
    public void showCancelProgressText(String sText, int nTimeOut) {
        Log.d(LOGCAT, " EltadorAppCompatActivity:showCancelProgressText " + sText);
        bCancelableProgressBar = true;
        nProgressTimeOut = nTimeOut;
        sProgressText=null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        } else {
            Log.d(LOGCAT, "1111 EltadorAppCompatActivity:showProgress " + sText);
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }
    /**
     * True when nothing is showing or the current HUD was shown as cancelable.
     */
    public boolean isCanCancelProgress() {
        Log.d(LOGCAT, "556 bProgressShowing=" + bProgressShowing + " ,bCancelableProgressBar=%d"+bCancelableProgressBar);
        if (bProgressShowing==false || bCancelableProgressBar==true)
            return true;

        return false;
    }
    public boolean isProgress() {
        return bProgressShowing;
    }
    public void hideProgress() {
        Log.d(LOGCAT, " EltadorAppCompatActivity:hideProgress ");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doHideProgress();
        } else {
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.HIDE_PROGRESS.ordinal());
        }
    }
    /**
     * Shows the HUD and arms a one-shot auto-hide timeout. A previously armed timeout is cancelled
     * first, so only one is ever pending.
     */
    public void doShowProgress() {
        Log.d(LOGCAT, " EltadorAppCompatActivity:doShowProgress");
        if (hideProgressTimer != null) {
            doHideProgress();
        }
        // Skips the show on a finishing activity, so no window is attached to an activity that is
        // going away.
        if (isFinishing()) {
            Log.d(LOGCAT, " doShowProgress::isFinishing");
            return;
        }
        setProgressDialogMsg(sProgressText);
        progressDialog.setLabel(sProgressText);
        progressDialog.setCancelableProgress(bCancelableProgressBar);
        if (!progressDialog.isShowing())
            progressDialog.show();

        // Always null at this point, since doHideProgress cleared it above, so each show gets a
        // new Timer.
        if (hideProgressTimer == null) {
            hideProgressTimer = new Timer();
        }
        bProgressShowing = true;
        // The task runs on the Timer's thread. hideProgress therefore posts HIDE_PROGRESS, while
        // onTimeout and doProcessJobTimeout run on that background thread.
        hideProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(LOGCAT, " EltadorAppCompatActivity:hideProgressTimer.schedule==>doHideProgress");
                hideProgress();
                onTimeout();
            }
        }, nProgressTimeOut);
    }
    /**
     * Cancels any pending timeout so it cannot fire later, dismisses the HUD if it is showing, and
     * clears the flag. It can be called when nothing is showing.
     */
    protected void doHideProgress() {
        Log.d(LOGCAT, " EltadorAppCompatActivity:dohideProgress"+hideProgressTimer);
        synchronized(progressLock) {
            progressDialog.setLabel(null);

            if (hideProgressTimer != null)
                hideProgressTimer.cancel();

            hideProgressTimer = null;
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            bProgressShowing = false;
        }
    }
    protected void onTimeout() {
        Log.d(LOGCAT, " EltadorAppCompatActivity:dohideProgress");
        doProcessJobTimeout();
    }
    public void setProgressDialogMsg(String sMsg){
        if (progressDialog!=null)
            progressDialog.setMessage(sMsg);
    }
    /**
     * Empty hook called on the timer thread after a timeout; overrides must post any view work to
     * the main thread.
     */
    public void doProcessJobTimeout() {
        Log.d(LOGCAT, " EltadorAppCompatActivity:doProcessJobTimeout");
    }
    /**
     * Single-button message dialog using the alert_msg_d8 layout; OK only closes it.
     */
    protected void showMessage(String sMsg) {
        Log.d(LOGCAT, " showRebootFail");
        View customView = new EditText(this);
        final Dialog dialog=new AlertDialog.Builder(this)
                .setView(customView)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams layoutParams= window.getAttributes();
        layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMsg = window.findViewById(R.id.err_message);
        tvMsg.setText(sMsg);
        LinearLayout llOk = window.findViewById(R.id.llSure);

        initOk(window);
        llOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
    /**
     * Opens the service agreement with ShowOnly set to "1".
     */
    public void showService() {
        Intent intent = new Intent(EltadorAppCompatActivity.this, ServiceAgreementActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ShowOnly","1");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public boolean isEmailValid(String strEmail) {
        String emailRegex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailRegex);
        java.util.regex.Matcher matcher = pattern.matcher(strEmail);
        return matcher.matches();
    }
    public boolean isAlphaNumber(String strName)
    {
        boolean isAlphaNumber = false;

        // The + quantifier rejects the empty string, and a null argument throws.
        if(strName.matches("[A-Za-z0-9]+"))
        {
            isAlphaNumber = true;
        }

        return isAlphaNumber;
    }
    /**
     * Accepts lengths 6 through 12 inclusive; null is false.
     */
    public boolean isPassLengthOk(String str)
    {
        if (str==null)
            return false;
        if (str.length()<6||str.length()>12)
            return false;
        return true;
    }
    /**
     * Reads the file name stored under key SystemSetupURL_01, then appends it and the current
     * language extension to the help base URL for WebViewActivity.
     */
    public void gotoSetupPage() {
        Intent intent = new Intent(EltadorAppCompatActivity.this, WebViewActivity.class);
        String sSetupFile="01";
        sSetupFile = String.format(Locale.ENGLISH,"SystemSetupURL_%s",sSetupFile);
        sSetupFile = m_app.getString(sSetupFile);
        String sSetupURL = String.format(Locale.ENGLISH, "%s%s?ext=%s", "http://docs.example/device_document/help/", sSetupFile, m_app.getCurrentLanguageExt());
        intent.putExtra("URL", sSetupURL);
        startActivity(intent);
    }
    @Override
    protected void onResume() {
        Log.d(LOGCAT, "6666 EltadorAppCompatActivity::onResume>>");
        super.onResume();
        // Only acts when lastClickTime is ahead of the clock, e.g. after the clock was set back,
        // so elapsed-time checks against it do not stay negative.
        if (System.currentTimeMillis() - lastClickTime < 0) {
            lastClickTime = System.currentTimeMillis();
        }
    }
    /**
     * The window's layout must contain tv_ok and tv_cancel; setTextSize(float) takes sp, so labels
     * are 17 sp.
     */
    public void initOkCancel(Window window) {
        TextView tvCancel = window.findViewById(R.id.tv_cancel);
        TextView tvOk = window.findViewById(R.id.tv_ok);

        tvCancel.setText(m_app.getString("A202A04"));
        tvOk.setText(m_app.getString("A202A03"));


        tvOk.setTextSize(17);
        tvCancel.setTextSize(17);
    }
    public void initOk(Window window) {
        TextView tvOk = window.findViewById(R.id.tv_ok);
        tvOk.setText(m_app.getString("A202A03"));

        tvOk.setTextSize(17);
    }
    public void initCancel(Window window) {
        TextView tvCancel = window.findViewById(R.id.tv_cancel);
        tvCancel.setText(m_app.getString("A202A04"));

        tvCancel.setTextSize(17);
    }
    ImageView ivHome;
    /**
     * Switches the background between the board_s (selected) and board_n drawables.
     */
    public void setLayoutSelected(View ll, boolean bSelect) {
        if (bSelect)
            ll.setBackgroundResource(R.drawable.board_s);
        else
            ll.setBackgroundResource(R.drawable.board_n);

    }

    public void setLayoutSelectedMode(View ll, boolean bSelect) {
        if (bSelect)
            ll.setBackgroundResource(R.drawable.boardmode_s);
        else
            ll.setBackgroundResource(R.drawable.boardmode_n);

    }
    public boolean hasIcon(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getIcon() != null)
                return true;
        }
        return false;
    }
    /**
     * Moves the icon into the title text, so it shows in menus that hide icons. Items without an
     * icon get a transparent square of the same size, which keeps the titles aligned.
     */
    public void insertMenuItemIcons(Context context, MenuItem item) {
        Drawable icon = item.getIcon();
        if(icon == null) {
            icon = new ColorDrawable(Color.TRANSPARENT);
        }

        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon_size);
        icon.setBounds(0, 0, iconSize, iconSize);
        ImageSpan imageSpan = new ImageSpan(icon);

        // The span covers index 1 only, so the middle space becomes the image with a space on each
        // side.
        SpannableStringBuilder ssb = new SpannableStringBuilder("   " + item.getTitle());
        ssb.setSpan(imageSpan, 1, 2, 0);
        item.setTitle(ssb);
        item.setIcon(null);
    }

    /**
     * Ordinals are sent as Message.what and turned back into keys by the handler, so both sides
     * stay consistent when the order changes.
     */
    protected enum ActionKey {
        SHOW_PROGRESS,HIDE_PROGRESS, SHOW_NONE_PROGRESS;
    }
    /**
     * Arms the same timeout and sets bProgressShowing, but never shows the HUD, giving a busy
     * state with no visible spinner.
     */
    public void doShowNoneProgress() {
        Log.d(LOGCAT, " EltadorAppCompatActivity:doShowProgress");
        if (hideProgressTimer != null) {
            doHideProgress();
        }
        if (isFinishing()) {
            Log.d(LOGCAT, " doShowProgress::isFinishing");
            return;
        }

        if (hideProgressTimer == null) {
            hideProgressTimer = new Timer();
        }
        bProgressShowing = true;
        hideProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(LOGCAT, " EltadorAppCompatActivity:hideProgressTimer.schedule==>doHideProgress");
                hideProgress();
                onTimeout();
            }
        }, nProgressTimeOut);
    }
    /**
     * Marks the state cancelable and stores the label, but the HUD itself stays hidden.
     */
    public void showNoneProgress(String sProgressText, int nTimeOut) {
        Log.d(LOGCAT, " EltadorAppCompatActivity:showProgressText " + sProgressText);
        bCancelableProgressBar = true;
        nProgressTimeOut = nTimeOut;
        this.sProgressText = sProgressText;
        progressDialog.setLabel(sProgressText);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowNoneProgress();
        } else {
            Log.d(LOGCAT, "1111 EltadorAppCompatActivity:showProgress " + sProgressText);
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_NONE_PROGRESS.ordinal());
        }
    }
    public HudListener hudListener = new HudListener() {
        @Override
        public void backkeypress() {
            EltadorAppCompatActivity.this.backkeypress();
        }
    };
    /**
     * Created while the activity is constructed, so it is bound to the main looper and its
     * messages run on the UI thread.
     */
    Handler handlerEltadorAppCompat = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only ActionKey ordinals are posted here; any other what would index past values()
            // and throw.
            EltadorAppCompatActivity.ActionKey key = EltadorAppCompatActivity.ActionKey.values()[msg.what];
            switch (key) {
                case HIDE_PROGRESS:
                    Log.d(LOGCAT, " HIDE_PROGRESS==>doHideProgress");
                    doHideProgress();
                    break;
                case SHOW_PROGRESS:
                    doShowProgress();
                    break;
                case SHOW_NONE_PROGRESS:
                    doShowNoneProgress();
                    break;
            }
        }
    };
}
