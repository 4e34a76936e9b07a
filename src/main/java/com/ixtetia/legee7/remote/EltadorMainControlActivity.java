/*
 * Drives the main control screen for one connected device: touch handlers on the auto, stop,
 * remote-pad and switch buttons turn presses into mEltadorDevice commands. Device callbacks
 * (didReceiveData, updateUIByDevice, doMainJob and the offline hooks) refresh button states, mode
 * tips and the looping VideoView animation. Work that must run later or on the UI thread is posted
 * to handler as handler_key ordinals. The auto-top button can branch into a soak flow: it loads
 * function JSON from storage or assets, checks firmware version and region, and may show a
 * soak-count picker before sending the command. Firmware checks decide whether forced or suggested
 * upgrade dialogs appear, each at most once per activity instance.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;

/**
 * Also acts as the click listener for the popup menu that picks a help model when the device does
 * not report its own model.
 */
public class EltadorMainControlActivity extends EltadorControlModuleBaseActivity implements PopupMenu.OnMenuItemClickListener {

    Toolbar toolbar;

    /**
     * True only when the device is ready, the status read succeeded and BLE is ready; recomputed
     * on every updateUIByDevice call.
     */
    boolean online = true;
    /**
     * online narrowed further: false while the device is in manager or boot mode. updateBtn and
     * updateRemoteBtn read it to enable or grey out every control button.
     */
    boolean bBtnEnable = true;

    LinearLayout top_toolbar;

    TextView toolbar_title;
    TextView tv_auto_left;
    TextView tv_auto_top;
    TextView tv_auto_right;
    TextView tv_stop;
    TextView tv_remote;
    TextView mode_desc;
    TextView mode_tip;

    TextView tv_spary;
    TextView tv_water;
    TextView tv_twice;

    ImageView iv_auto_left;
    ImageView iv_auto_top;
    ImageView iv_auto_right;
    ImageView iv_stop;
    ImageView iv_remote;

    ImageView btnWaterRemote;
    ImageView btnTwiceRemote;
    ImageView btnSparyRemote;

    ImageView btnLeftRemote;
    ImageView btnRightRemote;
    ImageView btnForwardRemote;
    ImageView btnBackwardRemote;
    ImageView btnStopRemote;

    ImageView ivWaterSwitch;

    ImageView imSetting;
    ImageView imHelp;
    ImageView remote_main;

    /**
     * Bitmap owned by this activity and shown on remote_main; changeRemotePadImage recycles it
     * before decoding the next one, so only one pad bitmap is held at a time.
     */
    android.graphics.Bitmap remotePadBitmap = null;

    ImageView im_start_ani;
    ImageView im_mode_ani;

    VideoView im_start_video;
    VideoView im_mode_video;

    LinearLayout remote_page;
    /**
     * True while the remote overlay is visible; the back press, the toolbar title and the video's
     * z-order all branch on it.
     */
    boolean bRemotePage = false;
    /**
     * Direction pressed on the remote pad, recorded on touch-down and sent on touch-up.
     * ELTADOR_TASK_NONE means nothing is held.
     */
    WindowEltador.ELTADOR_REMOTE_TASK eltadorRemoteTask = WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_NONE;


    private Timer timer;
    private TimerTask timerTask;
    private int nImageIndex = 0;
    String sAniFileName = null;
    int nAniFileName = 0;
    int nAniImageCount = 0;
    /**
     * Video currently playing, or null when no animation runs. stopAnimation resets it to null,
     * and the prepared callback compares against it to drop stale playback.
     */
    VideoView activeVideoView = null;
    ImageView activeImageView = null;

    /**
     * Set in onCreate when another main-control activity is already the active controller;
     * onResume then finishes this instance instead of starting the BLE state check.
     */
    boolean bAutoQuit = false;

    /**
     * Guards the first-connection water alert so doMainJob posts it at most once per activity
     * instance.
     */
    boolean bShowBLEFirstConnectAlert = false;

    String modelData = "";
    String versionData = "";
    /**
     * Raised when a hardware version starting with "b" needs the forced upgrade; cleared once the
     * user is sent to the settings screen with AutoOTA.
     */
    boolean needOTA=false;
    /**
     * Lets the forced-upgrade dialog be posted only once; gotoUpgradeFW also clears it so the
     * dialog is not posted after a manual upgrade jump.
     */
    boolean oneTime=true;
    /**
     * Makes the "v"-version upgrade checks run once; later firmware-info updates return
     * immediately.
     */
    boolean bHitFW = false;
    boolean bStopUpdate = false;

    LinearLayout layout_remote_main;


    /**
     * Snapshot of mEltadorDevice.eltadorAutoMode taken by updateAutoMode. didReceiveData compares
     * the device's current mode with it to decide whether the mode UI needs rebuilding.
     */
    WindowEltador.Eltador_Auto_Mode eltador_auto_mode = WindowEltador.Eltador_Auto_Mode.Eltador_Auto_None;


    TextView tvRelativHumidity;
    TextView tvRelativHumidityDesc;
    TextView tvSoakHitMsg;
    TextView tvSoakTimes;

    /**
     * Function JSON used by checkModelStatus, filled either from stored data (readFunData) or from
     * the bundled asset (loadLocalModel).
     */
    JSONObject jsonModel = null;
    /**
     * Holds the last downloaded function JSON; the downloaded text is also stored, and later reads
     * go through readFunData into jsonModel.
     */
    JSONObject jsonModelWeb = null;
    /**
     * Ensures the function-info download is posted only once per activity, even though doMainJob
     * may run several times.
     */
    boolean bGetModel=false;
    /**
     * Soak count picked by the user, 1 to 3; sendAutoTopCommand sends it minus one. It starts at 1
     * and is reset to 1 by loadLocalModel and showSoakPage, and otherwise keeps the last picked
     * value.
     */
    int nSoakTimes=1;
    Boolean bNeedShowSoakPage=false;

    boolean bFirstVideo = true;

    /**
     * Monitor shared by loadFunctionData and saveFunctionData so a read and the download's save of
     * the stored function data do not interleave.
     */
    public Object dataLock = new Object();

    /**
     * Runs UI work posted from callbacks on the looper of the thread that built the activity;
     * every message is an empty message whose what is a handler_key ordinal.
     */
    Handler handler = new Handler() {
        private TextView dialog_name;
        private AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a handler_key ordinal sent by this class; any other value would
            // throw ArrayIndexOutOfBoundsException. Keys with no case below, such as DISCONNECT or
            // TOAST, fall through to default and do nothing.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case SHOW_UPGRADE_FW:
                    showUpgradeFW();
                    break;
                case SHOW_HIT_UPGRADE_FW:
                    showHitUpgradeFW();
                    break;
                case SHOW_HIT_SUGGEST_UPGRADE_FW:
                    showHitSuggestUpgradeFW();
                    break;
                case UPDATE_BTN:
                    updateBtn();
                    break;
                case UPDATE_IMAGE:
                    updateImage();
                    break;
                case SHOW_WATER_ALERT:
                    showWaterAlert();
                    break;
                case UPDATE_AUTO_MODE:
                    updateAutoMode();
                    break;
                case LOAD_LOCAL_FUN_FILE:
                    loadLocalModel();
                    break;
                case CHECK_MODEL_STATUS:
                    checkModelStatus();
                    break;
                case DOWNLOAD_MODE_INFO:
                    downloadModelInfo();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance, one with saved state, restarts the app through doRestart and
        // returns without building this screen.
        if (savedInstanceState != null){
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        EltadorApplication baseApplication = (EltadorApplication) getApplication();
        // Checked before super.onCreate runs; if the current controller is already a main-control
        // screen, this new instance marks itself to quit in onResume.
        if (baseApplication.activeViewController != null){
            if (baseApplication.activeViewController.isMaincontrolActivity()){
                bAutoQuit = true;
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eltador_main_control);

        m_app.bNoneNetworkBack = false;
        m_app.mainControlContext = this;

        // The order matters: initEvent and initLanguage use views that initView looks up, and
        // initRemoteEvent uses the views from initRemoteView, so swapping them would cause null
        // pointer crashes.
        initView();
        initEvent();
        initLanguage();
        initRemoteView();
        initRemoteEvent();

        createDefaultVideo();
    }

    /**
     * Gives both video views a white background on Android 8.0 and later, and a fully transparent
     * one (ARGB 0) on older versions.
     */
    public void createDefaultVideo(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            im_start_video.setBackgroundColor(Color.WHITE);
            im_mode_video.setBackgroundColor(Color.WHITE);
        } else {
            im_start_video.setBackgroundColor(0x00000000);
            im_mode_video.setBackgroundColor(0x00000000);
        }
    }

    public void initRemoteView(){

        btnWaterRemote = findViewById(R.id.btnwaterRemote);
        btnTwiceRemote = findViewById(R.id.btnTwiceRemote);
        btnSparyRemote = findViewById(R.id.btnsparyRemote);
        btnLeftRemote = findViewById(R.id.btn_leftRemote);
        btnRightRemote = findViewById(R.id.btn_rightRemote);
        btnForwardRemote = findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = findViewById(R.id.btn_backwardRemote);
        btnStopRemote = findViewById(R.id.btn_stopRemote);
        remote_main = findViewById(R.id.remote_main);
        remote_page = findViewById(R.id.remote_page);
        tv_spary = findViewById(R.id.tv_spary);
        tv_water = findViewById(R.id.tv_water);
        tv_twice = findViewById(R.id.tv_twice);

        // Labels come from m_app.getString with string keys, so the remote page follows the app's
        // own language table rather than Android resources.
        tv_spary.setText(m_app.getString("A5-4-200A03"));
        tv_water.setText(m_app.getString("A5-4-200A04"));
        tv_twice.setText(m_app.getString("C101T06"));

        layout_remote_main = findViewById(R.id.layout_remote_main);

    }

    private void initRemoteEvent() {

        // Returning true consumes every touch on the remote panel background, so touches that miss
        // a button are not passed to views behind the overlay.
        layout_remote_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }

        });

        // Each direction button consumes ACTION_DOWN, which Android needs before it delivers the
        // matching ACTION_UP. The down event only records the direction and highlights the pad;
        // the command itself is sent on release.
        btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_LEFT);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                return true;
            }

        });

        btnRightRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_RIGHT);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                return true;
            }

        });

        btnForwardRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_FORWARD);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                return true;
            }

        });

        btnBackwardRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_BACKWARD);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                return true;
            }

        });
        btnStopRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_STOP);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                return true;
            }

        });

        // The pressed image shows on touch-down and the normal image returns on release whether or
        // not isValidClick passes; the water command goes out only on a valid release.
        btnWaterRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        btnWaterRemote.setImageResource(R.drawable.btn_water_on_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
                        if (isValidClick()){
                            mEltadorDevice.waterCommand();
                        }
                        break;
                }
                return true;
            }

        });

        btnTwiceRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
                        // Besides sending the double-clean command, this sets the device's mode to
                        // Auto_Top locally and refreshes the mode UI at once, without waiting for
                        // a status report.
                        if (isValidClick()){
                            mEltadorDevice.twoTimesCommand();
                            mEltadorDevice.eltadorAutoMode = WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Top;
                            updateAutoMode();
                        }
                        break;
                }
                return true;
            }

        });

        btnSparyRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        btnSparyRemote.setImageResource(R.drawable.btn_spray_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        btnSparyRemote.setImageResource(R.drawable.btn_spray_normal);
                        if (isValidClick()){
                            mEltadorDevice.sprayCommand();
                        }
                        break;
                }
                return true;
            }

        });
    }

    /**
     * Direction tasks only send the command. Stop and auto tasks also refresh the mode UI from
     * mEltadorDevice.eltadorAutoMode. ELTADOR_TASK_NONE matches no case, so a touch-up with no recorded
     * direction sends nothing.
     */
    public void sendRemoteCommand(WindowEltador.ELTADOR_REMOTE_TASK task){
        switch (task){
            case ELTADOR_TASK_FORWARD:
                mEltadorDevice.remoteUpCommand();
                break;

            case ELTADOR_TASK_BACKWARD:
                mEltadorDevice.remoteDownCommand();
                break;

            case ELTADOR_TASK_LEFT:
                mEltadorDevice.remoteLeftCommand();
                break;

            case ELTADOR_TASK_RIGHT:
                mEltadorDevice.remoteRightCommand();
                break;

            case ELTADOR_TASK_STOP:
                mEltadorDevice.stopCommand();
                updateAutoMode();
                break;

            case ELTADOR_TASK_AUTO_TOP:
                mEltadorDevice.autoUpCommand();
                updateAutoMode();
                break;

            case ELTADOR_TASK_AUTO_LEFT:
                mEltadorDevice.autoLeftCommand();
                updateAutoMode();
                break;

            case ELTADOR_TASK_AUTO_RIGHT:
                mEltadorDevice.autoRightCommand();
                updateAutoMode();
                break;
        }
    }

    /**
     * Rebuilds the mode UI from mEltadorDevice.eltadorAutoMode: it restarts the animation for that
     * mode, stores the snapshot used by didReceiveData, then sets the three auto-button images and
     * their enabled state.
     */
    public void updateAutoMode(){

        stopAnimation();
        showAnimation();

        // Taken after showAnimation, so a didReceiveData pass that calls this method will see the
        // snapshot equal to the device mode on its next comparison.
        eltador_auto_mode = mEltadorDevice.eltadorAutoMode;

        switch (mEltadorDevice.eltadorAutoMode){
            // Idle mode returns early: all three auto buttons are re-enabled with normal images,
            // and mode_tip is neither set nor refreshed through updateHitMsg.
            case Eltador_Auto_None:
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);
                iv_auto_left.setEnabled(true);
                iv_auto_top.setEnabled(true);
                iv_auto_right.setEnabled(true);
                return;

            case Eltador_Auto_Left:
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_press);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_disable);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_disable);
                mode_tip.setText(m_app.getString("C101T09"));
                break;

            case Eltador_Auto_Right:
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_disable);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_disable);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_press);
                mode_tip.setText(m_app.getString("C101T11"));
                break;

            case Eltador_Auto_Top:
                mode_tip.setText(m_app.getString("C101T10"));
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_disable);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_press);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_disable);
                break;
        }

        // Overrides the tip set in the switch above with the variant that matches
        // bUseZTypeAnimation. For example, Auto_Left with the flag false ends on C101T13, not
        // C101T09.
        updateHitMsg();

        // In an active mode only the button for that mode stays enabled, so in Auto_Right only
        // iv_auto_right accepts touches; the others show their disabled images.
        iv_auto_left.setEnabled(mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Left);
        iv_auto_top.setEnabled(mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Top);
        iv_auto_right.setEnabled(mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Right);
    }

    /**
     * Chooses the mode tip text by auto mode and by whether the device uses the Z-type animation;
     * in Auto_None no case matches and mode_tip keeps its current text.
     */
    public void updateHitMsg(){

        switch (mEltadorDevice.eltadorAutoMode){

            case Eltador_Auto_Left:
                if (mEltadorDevice.bUseZTypeAnimation){
                    mode_tip.setText(m_app.getString("C101T09"));
                } else {
                    mode_tip.setText(m_app.getString("C101T13"));
                }
                break;

            case Eltador_Auto_Right:
                if (mEltadorDevice.bUseZTypeAnimation){
                    mode_tip.setText(m_app.getString("C101T11"));
                } else {
                    mode_tip.setText(m_app.getString("C101T15"));
                }
                break;

            case Eltador_Auto_Top:
                if (mEltadorDevice.bUseZTypeAnimation){
                    mode_tip.setText(m_app.getString("C101T10"));
                } else {
                    mode_tip.setText(m_app.getString("C101T14"));
                }
                break;
        }

    }

    /**
     * Touch-up half of the press-and-release pair. For example, pressing left sets
     * eltadorRemoteTask to LEFT and shows the left pad image; releasing sends remoteLeftCommand,
     * resets the task to NONE and shows the normal pad.
     */
    public void remoteDirectionButoonUp(){
        Log.d("Nice7", " remoteDirectionButoonUp ");
        // The command must be sent before the task is cleared, because sendRemoteCommand reads
        // eltadorRemoteTask.
        sendRemoteCommand(eltadorRemoteTask);
        eltadorRemoteTask = WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_NONE;
        changeRemotePadImage(R.drawable.eltador_remote_pad_normal);
    }

    /**
     * Records which direction is held and shows the matching highlighted pad image; no command is
     * sent until remoteDirectionButoonUp.
     */
    public void remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK action){
        Log.d("Nice7", " remoteDirectionButoonDown " + action);
        eltadorRemoteTask = action;
        updateRemotePadImage();
    }


    public void initView(){

        toolbar = findViewById(R.id.toolbar);
        // setSupportActionBar must come before getSupportActionBar, otherwise the action bar would
        // be null and hiding the title would throw.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imSetting = findViewById(R.id.setting);
        imHelp = findViewById(R.id.help);
        iv_auto_left = findViewById(R.id.iv_auto_left);
        iv_auto_top = findViewById(R.id.iv_auto_top);
        iv_auto_right = findViewById(R.id.iv_auto_right);
        iv_stop = findViewById(R.id.iv_stop);
        iv_remote = findViewById(R.id.iv_remote);
        tv_auto_left = findViewById(R.id.tv_auto_left);
        tv_auto_top = findViewById(R.id.tv_auto_top);
        tv_auto_right = findViewById(R.id.tv_auto_right);
        tv_stop = findViewById(R.id.tv_stop);
        tv_remote = findViewById(R.id.tv_remote);
        toolbar_title = findViewById(R.id.toolbar_title);
        im_start_ani= findViewById(R.id.im_start_ani);
        im_mode_ani = findViewById(R.id.im_mode_ani);
        mode_tip = findViewById(R.id.mode_tip);
        mode_desc = findViewById(R.id.mode_desc);

        im_start_video = findViewById(R.id.im_start_video);
        im_mode_video = findViewById(R.id.im_mode_video);
        top_toolbar = findViewById(R.id.top_toolbar);
        ivWaterSwitch = findViewById(R.id.ivWaterSwitch);

    }

    private void initLanguage() {

        // The toolbar shows the device's name on the main page; onRemote and updateBtn switch it
        // to the remote-page title while bRemotePage is true.
        toolbar_title.setText(mEltadorDevice.name);
        tv_auto_left.setText(m_app.getString("C101T01"));
        tv_auto_top.setText(m_app.getString("C101T02"));
        tv_auto_right.setText(m_app.getString("C101T03"));

        tv_stop.setText(m_app.getString("C101T04"));
        tv_remote.setText(m_app.getString("C101T05"));
        mode_desc.setText(m_app.getString("C101T12"));

    }



    /**
     * Auto-top goes through the soak flow only when the device supports soak and its water switch
     * is on; in every other case the command is sent directly.
     */
    public void onAutoTop(){

        if (mEltadorDevice.bSupportSoak){
            if (mEltadorDevice.bWaterSwitch){
                checkDownloadModelInfo();
            } else {
                sendAutoTopCommand();
            }
        } else {
            sendAutoTopCommand();
        }
    }


    /**
     * Fallback used by checkModelStatus when the function data's firmware version test says the
     * soak page does not apply.
     */
    public void useDefaultFun(){
        sendAutoTopCommand();
    }

     /**
      * Stored function data is used when it parses; otherwise the bundled asset is loaded. Both
      * branches are posted to handler, so checkModelStatus or loadLocalModel runs after this touch
      * handler returns.
      */
     public void checkDownloadModelInfo(){
        if (readFunData()){//已存檔，直接處理
            handler.sendEmptyMessage(handler_key.CHECK_MODEL_STATUS.ordinal());
        } else {
            handler.sendEmptyMessage(handler_key.LOAD_LOCAL_FUN_FILE.ordinal());
            return;
        }
    }

    private void initEvent(){

        // The toolbar's navigation icon takes the same path as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backprocess();
            }
        });



        // Auto-left refreshes the UI right away only on devices without status updates; devices
        // with status updates refresh it when their report arrives in didReceiveData. A rejected
        // click just restores the normal image.
        iv_auto_left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_left.setImageResource(R.drawable.btn_autoleft_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        if (isValidClick()){
                            mEltadorDevice.autoLeftCommand();
                            if (!mEltadorDevice.bSupportStatusUpdate){
                                updateAutoMode();
                            }
                        }  else {
                            iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);
                        }

                        break;
                }
                return true;
            }

        });

        // Auto-top delegates to onAutoTop, which may open the soak flow instead of sending the
        // command immediately.
        iv_auto_top.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_top.setImageResource(R.drawable.btn_autotop_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        if (isValidClick()){
                            onAutoTop();
                        } else {
                            iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);
                        }

                        break;
                }
                return true;
            }

        });

        // Unlike auto-left, auto-right always refreshes the mode UI after sending its command,
        // whatever bSupportStatusUpdate says.
        iv_auto_right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_right.setImageResource(R.drawable.btn_autoright_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        if (isValidClick()){
                            mEltadorDevice.autoRightCommand();
                            updateAutoMode();
                        } else {
                            iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);
                        }

                        break;
                }
                return true;
            }

        });

        // Stop restores the normal image on every release, then sends stop and rebuilds the mode
        // UI if the click is valid.
        iv_stop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        iv_stop.setImageResource(R.drawable.btn_stop_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        iv_stop.setImageResource(R.drawable.btn_stop_normal);
                        if (isValidClick()){
                            mEltadorDevice.stopCommand();
                            updateAutoMode();
                        }
                        break;
                }
                return true;
            }

        });

        // Opens the remote overlay on a valid release; the remote page is a view on this screen,
        // not a separate activity.
        iv_remote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        iv_remote.setImageResource(R.drawable.btn_remote_press);
                        break;

                    case MotionEvent.ACTION_UP:
                        iv_remote.setImageResource(R.drawable.btn_remote_normal);
                        if (isValidClick()){
                            onRemote();
                        }
                        break;
                }
                return true;
            }

        });

        // The settings icon is disabled by updateUIByDevice while offline, so this listener only
        // fires when the device is reachable.
        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick()){
                    Intent intent = new Intent(EltadorMainControlActivity.this, EltadorDeviceSettingActivity.class);
                    startActivity(intent);
                }

            }
        });

        imHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick()){
                    onHelp();
                }
            }
        });

    }

    /**
     * Devices that report their model go straight to the instruction page for that model; other
     * devices first let the user pick a model from a popup menu.
     */
    public void onHelp(){
        if (mEltadorDevice.bSupportHardwareModelInfo){
            m_app.helpModel = mEltadorDevice.eltadorModel;
            showHelpPage();
        } else {
            showSelectModelForHelp(imHelp);
        }
    }

    /**
     * The menu items for the model choices are handled in onMenuItemClick, which this activity
     * registers as the popup's listener.
     */
    public void showSelectModelForHelp(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_model_select, popup.getMenu());
        Menu myPopupMenu = popup.getMenu();
        MenuItem repertItem = myPopupMenu.findItem(R.id.repert_mode1);
        MenuItem repertItem2 = myPopupMenu.findItem(R.id.repert_mode2);

        popup.show();
    }

    /**
     * Each model item stores its model in m_app.helpModel before opening the instruction page;
     * returning false for any other item leaves it unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.model_198:
                m_app.helpModel = WindowEltador.EltadorModel.Model_198;
                showHelpPage();
                return true;
            case R.id.model_288:
                m_app.helpModel = WindowEltador.EltadorModel.Model_288;
                showHelpPage();
                return true;
            case R.id.model_298:
                m_app.helpModel = WindowEltador.EltadorModel.Model_298;
                showHelpPage();
                return true;
            default:
                break;
        }

        return false;
    }

    public void showHelpPage(){
        Intent mIntent = new Intent (this,EltadorInstructionActivity.class);
        startActivity(mIntent);
    }

    /**
     * Hides the running video while the overlay is up so the video surface does not draw over the
     * remote pad; backMainPage shows it again.
     */
    public void onRemote(){
        if (activeVideoView != null){
            activeVideoView.setVisibility(View.INVISIBLE);
        }
        bRemotePage = true;
        remote_page.setVisibility(View.VISIBLE);
        toolbar_title.setText(m_app.getString("A5-4-200C01"));
    }

    /**
     * Does nothing unless the remote overlay is currently showing.
     */
    public void hideRemote(){
        if (bRemotePage){
            backMainPage();
        }
    }


    /**
     * After the base class sets up the device, button states are recomputed immediately from the
     * device's ready flags.
     */
    @Override
    protected void initDevice() {
        super.initDevice();
        updateUIByDevice();
    }



    @Override
    public void onBackPressed() {
        backprocess();
    }

    /**
     * Back on the remote page only closes the overlay. On the main page the activity leaves only
     * when isCanCancelProgress allows it, first stopping the animation, the active BLE device and
     * this activity's role as device listener.
     */
    public void backprocess(){

        if (bRemotePage){
            backMainPage();
        } else {
            if (isCanCancelProgress()){
                stopAnimation();
                BLEManager.getInstance().stopActiveDevice();
                mEltadorDevice.setListener(null);
                finish();
            }
        }
    }

    /**
     * Undoes onRemote: it hides the overlay, restores the device-name title and shows the active
     * video again if one is still set.
     */
    @Override
    public void backMainPage(){
        bRemotePage = false;
        remote_page.setVisibility(View.INVISIBLE);
        toolbar_title.setText(mEltadorDevice.name);
        if (activeVideoView != null){
            activeVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every resume restarts the base class's view-state machine from the phone BLE status check,
     * unless this instance was marked to quit in onCreate.
     */
    @Override
    protected void onResume() {
        Log.d("Nice7", "6666 ::onResume>>");

        super.onResume();

        if (bAutoQuit){
            finish();
        } else {
            view_state = EltadorControlModuleBaseActivity.Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
            processViewState();
        }

        Log.d("Nice7", "6666 ::onResume<<");
    }

    @Override
    protected void onPause() {
        Log.d("Nice7", "6666::onPause>>");
        super.onPause();
    }

    @Override
    public void onDestroy(){
        Log.d("Nice7", "6666::onDestroy>>");
        super.onDestroy();

        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Computes online from three conditions that must all hold, derives bBtnEnable from it, and
     * then refreshes the buttons and the remote pad image.
     */
    @Override
    protected void updateUIByDevice(){

        Log.d("Nice7", " updateUIByDevice>>" + " bGetStatusOK=" + bGetStatusOK + mEltadorDevice.isDeviceReady() + BLEManager.getInstance().isBLEReady());

        if (mEltadorDevice.isDeviceReady() && bGetStatusOK && BLEManager.getInstance().isBLEReady()){
            online = true;
            Log.d("Nice7", " updateUIByDevice online = true");
            Log.d("Nice7", " updateUIByDevice setEnabled(true)");
            imSetting.setImageResource(R.drawable.btn_remote_setup_normal);
            imSetting.setEnabled(true);
        } else {
            Log.d("Nice7", " updateUIByDevice online = false"+ " imSetting.setEnabled(false);");
            online = false;
            imSetting.setImageResource(R.drawable.btn_remote_setup_disable);
            imSetting.setEnabled(false);
        }

        Log.d("Nice7", " updateUIByDevice imStart.setEnabled(online); online=" + online);

        bBtnEnable = online;
        if (bBtnEnable){
            // Manager and boot modes keep every control button disabled even though the device is
            // online.
            if (mEltadorDevice.isDeviceInManagerMode() || mEltadorDevice.isDeviceInBootMode()){
                bBtnEnable = false;
            }
        }

        // Button refresh is posted to handler rather than called directly, so updateBtn runs on
        // the handler's thread after this call returns.
        handler.sendEmptyMessage(handler_key.UPDATE_BTN.ordinal());

        // While online the pad shows the held direction, if any; offline it always shows the
        // disabled pad image.
        if (online){
            updateRemotePadImage();
        } else {
            changeRemotePadImage(R.drawable.eltador_remote_pad_disable);
        }
    }

    /**
     * Maps the held direction to its pad image; NONE and every other task, including the auto
     * tasks, fall to the normal pad image.
     */
    public void updateRemotePadImage(){

        switch (eltadorRemoteTask){
            case ELTADOR_TASK_FORWARD:
                changeRemotePadImage(R.drawable.eltador_remote_pad_up);
                break;

            case ELTADOR_TASK_BACKWARD:
                changeRemotePadImage(R.drawable.eltador_remote_pad_down);
                break;

            case ELTADOR_TASK_LEFT:
                changeRemotePadImage(R.drawable.eltador_remote_pad_left);
                break;

            case ELTADOR_TASK_RIGHT:
                changeRemotePadImage(R.drawable.eltador_remote_pad_right);
                break;

            case ELTADOR_TASK_STOP:
                changeRemotePadImage(R.drawable.eltador_remote_pad_stop);
                break;

            default:
                changeRemotePadImage(R.drawable.eltador_remote_pad_normal);
                break;
        }

    }

    /**
     * The old bitmap is recycled and cleared before the new one is decoded, so at most one decoded
     * pad image is kept in memory; callers must not keep references to an earlier bitmap.
     */
    private void changeRemotePadImage(int resourceID){

        if (remotePadBitmap != null){
            remotePadBitmap.recycle();
            remotePadBitmap = null;
        }

        remotePadBitmap = BitmapFactory.decodeResource(getResources(), resourceID);
        remote_main.setImageBitmap(remotePadBitmap);

    }

    /**
     * Sets the title for the current page and then applies bBtnEnable to the five main buttons,
     * with normal or disabled images, before updating the remote page buttons.
     */
    public void updateBtn(){

        if (bRemotePage){
            toolbar_title.setText(m_app.getString("A5-4-200C01"));
        } else {
            toolbar_title.setText(mEltadorDevice.name);
        }

        iv_auto_left.setEnabled(bBtnEnable);
        iv_auto_top.setEnabled(bBtnEnable);
        iv_auto_right.setEnabled(bBtnEnable);
        iv_stop.setEnabled(bBtnEnable);
        iv_remote.setEnabled(bBtnEnable);

        if (bBtnEnable){
            iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);
            iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);
            iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);
            iv_stop.setImageResource(R.drawable.btn_stop_normal);
            iv_remote.setImageResource(R.drawable.btn_remote_normal);
        } else {
            iv_auto_left.setImageResource(R.drawable.btn_autoleft_disable);
            iv_auto_top.setImageResource(R.drawable.btn_autotop_disable);
            iv_auto_right.setImageResource(R.drawable.btn_autoright_disable);
            iv_stop.setImageResource(R.drawable.btn_stop_disable);
            iv_remote.setImageResource(R.drawable.btn_remote_disable);
        }

        updateRemoteBtn();
    }

    /**
     * Direction buttons follow bBtnEnable only. The water and spray buttons are enabled only when
     * the device supports them, and the double-clean button shows its pressed image while
     * b2XSwitch is on.
     */
    public void updateRemoteBtn(){

        btnLeftRemote.setEnabled(bBtnEnable);
        btnRightRemote.setEnabled(bBtnEnable);
        btnForwardRemote.setEnabled(bBtnEnable);
        btnBackwardRemote.setEnabled(bBtnEnable);
        btnStopRemote.setEnabled(bBtnEnable);

        if (bBtnEnable){

            if (mEltadorDevice.bSupportWater){
                if (mEltadorDevice.bWaterSwitch){
                    btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
                } else {
                    btnWaterRemote.setImageResource(R.drawable.btn_water_off_normal);
                }
                btnWaterRemote.setEnabled(true);
            } else {
                btnWaterRemote.setImageResource(R.drawable.btn_water_on_disable);
                btnWaterRemote.setEnabled(false);
            }

            if (mEltadorDevice.bSupportSpray){
                btnSparyRemote.setImageResource(R.drawable.btn_spray_normal);
                btnSparyRemote.setEnabled(true);
            } else {
                btnSparyRemote.setImageResource(R.drawable.btn_spray_disable);
                btnSparyRemote.setEnabled(false);
            }

            if (mEltadorDevice.b2XSwitch){
                btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);
            } else {
                btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
            }

            btnTwiceRemote.setEnabled(bBtnEnable);

        } else {
            btnWaterRemote.setImageResource(R.drawable.btn_water_on_disable);
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_disable);
            btnSparyRemote.setImageResource(R.drawable.btn_spray_disable);

            btnWaterRemote.setEnabled(bBtnEnable);
            btnTwiceRemote.setEnabled(bBtnEnable);
            btnSparyRemote.setEnabled(bBtnEnable);
        }

    }

    public void updateImage(){
    }

    private void startTimer() {

    }

    private void stopTimer(){

    }

    public void UpdateUI(){
    }

    @Override
    public boolean isMaincontrolActivity() {
        return true;
    }

    /**
     * Looks up a drawable by its lower-cased name in this package; Resources.getIdentifier returns
     * 0 when no such drawable exists.
     */
    public int getResourceId(Context context, String imageName) {
        imageName = imageName.toLowerCase();
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    /**
     * Plays the raw resource whose id is in nAniFileName on activeVideoView. Callers must set
     * activeVideoView first, as showAnimation does, because it is used without a null check here.
     */
    public void startAnimation(){
        nImageIndex = 0;

        // An android.resource URI built from the package name and a resource id addresses a raw
        // resource packaged in this app.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + nAniFileName);

        activeVideoView.setVideoURI(uri);

        VideoView targetView = activeVideoView;

        // Before Android 8.0 playback starts at once; from 8.0 on it starts in the prepared
        // callback, where the video's z-order can be set first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            targetView.setVisibility(View.VISIBLE);
            targetView.requestFocus();
            targetView.start();
        } else {
            targetView.setVisibility(View.VISIBLE);
            targetView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // If another animation replaced activeVideoView before preparation finished,
                    // this older request is dropped instead of starting a video that is no longer
                    // active.
                    if (activeVideoView != targetView){
                        return;
                    }
                    // The video surface is put on top only when the remote overlay is hidden, so
                    // it does not cover the remote pad.
                    targetView.setZOrderOnTop(!bRemotePage);
                    targetView.setVisibility(View.VISIBLE);
                    targetView.start();
                }
            });
        }

        // Loop the video
        targetView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                activeVideoView.setVisibility(View.VISIBLE);
                activeVideoView.start();
            }
        });
    }

    /**
     * Switches to the mode video and shows the manager-mode tip with the top toolbar hidden; it
     * sets activeVideoView but does not start playback itself.
     */
    public void showManagerMode(){
        stopAnimation();

        nAniFileName = mEltadorDevice.getVideoFileName();

        nAniImageCount = 1;

        activeVideoView = im_mode_video;

        im_start_ani.setVisibility(View.INVISIBLE);
        im_mode_ani.setVisibility(View.VISIBLE);
        mode_tip.setVisibility(View.VISIBLE);
        mode_tip.setText(m_app.getString("C301A11"));
        top_toolbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Plays a fixed raw resource in im_mode_video with the view shifted 1200 pixels to the left;
     * showAnimation calls it once, on Android 8.0 to 10, and resets the shift to 0 before the mode
     * video is used.
     */
    public void startAnimation2(){
        nImageIndex = 0;

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131755016");

        im_mode_video.setVideoURI(uri);
        im_mode_video.setTranslationX(-1200);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            im_mode_video.setVisibility(View.VISIBLE);
            im_mode_video.requestFocus();
            im_mode_video.start();
        } else {
            im_mode_video.setVisibility(View.VISIBLE);
            im_mode_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Start is skipped when no animation is active anymore, for example after
                    // stopAnimation ran before preparation finished.
                    if (activeVideoView == null){
                        return;
                    }
                    im_mode_video.setZOrderOnTop(true);
                    activeVideoView.setZOrderOnTop(true);
                    im_mode_video.setVisibility(View.VISIBLE);
                    im_mode_video.start();
                }
            });
        }
    }

    /**
     * Picks the video view for the current mode, sets which other views are visible, refreshes the
     * tip and starts the animation. Idle mode uses the start video with the tip and top toolbar
     * hidden; any auto mode uses the mode video with both visible.
     */
    public void showAnimation(){

        stopAnimation();

        nAniFileName = mEltadorDevice.getVideoFileName();

        nAniImageCount = 1;

        Log.d("Nice7", "動畫張數 nAniImageCount =" + nAniImageCount);


        if (mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_None){
            activeVideoView = im_start_video;
            activeImageView = im_start_ani;

            im_start_video.setVisibility(View.VISIBLE);
            im_start_ani.setVisibility(View.INVISIBLE);
            im_mode_ani.setVisibility(View.INVISIBLE);
            im_mode_video.setVisibility(View.INVISIBLE);

            mode_tip.setVisibility(View.INVISIBLE);
            top_toolbar.setVisibility(View.INVISIBLE);

            // On Android 8.0 to 10 the first idle display also runs startAnimation2 once, guarded
            // by bFirstVideo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                    if (bFirstVideo){
                        bFirstVideo = false;
                        startAnimation2();
                    }
                }
            }

        } else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                    // Reverses the offset set by startAnimation2 on the same Android versions, so
                    // the mode video is on screen when an auto mode starts.
                    im_mode_video.setTranslationX(0);
                }
            }
            activeVideoView = im_mode_video;
            activeImageView = im_mode_ani;

            im_mode_ani.setVisibility(View.INVISIBLE);
            im_start_ani.setVisibility(View.INVISIBLE);
            im_start_video.setVisibility(View.INVISIBLE);
            im_mode_video.setVisibility(View.VISIBLE);
            mode_tip.setVisibility(View.VISIBLE);
            top_toolbar.setVisibility(View.VISIBLE);
        }

        updateHitMsg();

        startAnimation();
    }

    /**
     * Acts only while an animation is active: it pauses it, hides every video and the mode image,
     * and nulls activeVideoView, which the other animation methods treat as "nothing playing".
     */
    public void stopAnimation(){

        if (activeVideoView != null){
            activeVideoView.pause();
            im_mode_video.setVisibility(View.INVISIBLE);
            im_start_video.setVisibility(View.INVISIBLE);
            im_mode_ani.setVisibility(View.INVISIBLE);
            activeVideoView = null;
        }
    }

    /**
     * Leaving the screen stops the video, so playback never continues while the activity is not
     * visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopAnimation();
        Log.d("Nice7", "6666::onStop>>");
    }

    /**
     * Every alert here follows one pattern: build an AlertDialog, show it, replace its window
     * content with a custom layout, stretch it to full width with a transparent background, then
     * fill the texts and wire the buttons found in that layout.
     */
    @Override
    public void showPowerCableDisconnect() {
        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        // The layout is applied after show(), replacing the content the dialog installed when
        // shown, so the findViewById calls below resolve inside this layout.
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("C100T10"));

        TextView tvTitle = window.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T14"));

        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                }

                // Confirming clears the device's power-fault flag; the device can be null here
                // because the listener may run after it is released.
                if (mEltadorDevice != null){
                    mEltadorDevice.isShowingPowerFaultAlert = false;
                }
            }
        });

    }


    /**
     * Confirming clears the device's job-state notification so the same finished state is not
     * reported again through this dialog.
     */
    @Override
    public void showJobFinished() {
        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("C100T07"));

        TextView tvTitle = window.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T15"));

        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                }
                if (mEltadorDevice != null){
                    mEltadorDevice.cleanJobStateNotifyFinished();
                }

            }
        });
    }

    /**
     * Same layout and handling as the job-finished alert, with the stop message and title;
     * confirming also clears the job-state notification.
     */
    @Override
    public void showJobStop() {
        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("C100T11"));

        TextView tvTitle = window.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T14"));

        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                }
                if (mEltadorDevice != null){
                    mEltadorDevice.cleanJobStateNotifyFinished();
                }
            }
        });

    }

    /**
     * Message codes for handler. They travel as ordinal(), so every sender and handleMessage must
     * use this same enum, and adding or reordering constants changes the numbers.
     */
    private enum handler_key {
        UPDATE_UI,
        DISCONNECT,
        UNBOUND,
        TOCONTROL,
        SHOW_ERROR_CODE,
        SHOW_UPGRADE_FW,
        SHOW_HIT_UPGRADE_FW,
        SHOW_HIT_SUGGEST_UPGRADE_FW,
        SHOW_Engineering_MODE,
        DIRECT_SHOW_Engineering_MODE,
        GOTO_MAP_PAGE,
        UPDATE_BTN,
        UPDATE_IMAGE,
        TOAST,
        UPDATE_AUTO_MODE,
        SHOW_WATER_ALERT,
        LOAD_LOCAL_FUN_FILE,
        CHECK_MODEL_STATUS,
        DOWNLOAD_MODE_INFO,
        SHOW_OFFLINE_PAGE
    }

    private void sendNotification(String messageTitle,String messageBody) {
        Intent intent = new Intent(this, EltadorMainControlActivity.class);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String channelId = "default_notification_channel_id";
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(messageTitle)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Device callback. A job-state update rebuilds the mode UI first, which also refreshes the
     * snapshot; so in the check below, a job-state update with an unchanged mode goes to the
     * clean-direction branch instead of rebuilding a second time.
     */
    @Override
    public void didReceiveData(WindowEltador eltadorDevice, ConcurrentHashMap<String, Object> cleanInfo, int cmdID) {

        if (eltadorDevice.isjobStateUpdate()){
            updateAutoMode();
        }

        if (mEltadorDevice.isFWInfoUpdate()){
            processFwInfo();
        }

        // A mode change rebuilds the whole mode UI. Without a mode change, a new clean direction
        // only restarts the animation, because showAnimation picks the video for that direction.
        if (eltador_auto_mode != mEltadorDevice.eltadorAutoMode){
            updateAutoMode();
        } else if (mEltadorDevice.isCleanDirectionUpdate()){
            showAnimation();
        }

        if (mEltadorDevice.isDeviceSwitchStatusUpdate()){
            updateSwitch();
        }
    }

    /**
     * Mirrors the device's water and double-clean switches onto the remote buttons and onto the
     * water-spray icon on the main page.
     */
    public void updateSwitch(){
        if (mEltadorDevice.bWaterSwitch){
            btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
            ivWaterSwitch.setImageResource(R.drawable.icon_water_spray_on);
        } else {
            btnWaterRemote.setImageResource(R.drawable.btn_water_off_normal);
            ivWaterSwitch.setImageResource(R.drawable.icon_water_spray_off);

        }
        if (mEltadorDevice.b2XSwitch){
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);

        } else {
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
        }
    }

    /**
     * Posted by doMainJob on the first connection of a spray-capable device; it is a message with
     * one confirm button and no other action.
     */
    public void showWaterAlert(){
        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("C100T05"));

        TextView tvTitle = window.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T04"));

        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                }
            }
        });
    }

    /**
     * Takes hardwareVersion when the device has one, otherwise keeps the previous versionData, and
     * branches on its first letter, lower-cased. For example, a version that begins with "V"
     * follows the "v" branch.
     */
    public void processFwInfo(){

        if (mEltadorDevice.hardwareVersion !=null){
            versionData = mEltadorDevice.hardwareVersion;
        }
        if (versionData == null){
            return;
        }

        if (versionData.equals("")){
            return;
        }

        String tempString = versionData.substring(0, 1).toLowerCase();

        // A "b" version triggers the forced upgrade unless the app records both that an OTA was
        // done and that it succeeded; the dialog itself is posted once, guarded by oneTime.
        if (tempString.equals("b")) {
            if ((m_app.bDoOTASuccess) && (m_app.bDoOTA)) {
                Log.d("Nice7", " 77777m_app.bDoOTASuccess && m_app.bDoOTA");
                return;
            } else {//未更新過
                Log.d("Nice7", " 77777 "+"!m_app.bDoOTASuccess && !m_app.bDoOTA");
                //強制更新
                needOTA = true;
                if (oneTime){
                    oneTime = false;
                    handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                }
                return;
            }
        }
        else if (tempString.equals("v")) {
            // For "v" versions the forced-upgrade check runs first; the suggested check runs only
            // when no forced upgrade is needed, and it also needs m_app to say this device's MAC
            // address should still be prompted.
            if (bHitFW){
                return;
            }
            bHitFW = true;
            if (doCheckFWVersion()){
                handler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal()); //提示強制更新版本
            } else if (doCheckFWSuggestVersion()) {
                //判斷是否要建議提示更新
                if (m_app.isNeedHitUpgradeFW(mEltadorDevice.macAddress)){
                    handler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal()); //提示建議更新版本
                }
            }
        }
        else if (tempString.equals("t")) {
            return;
        }
    }

    /**
     * Returns false when no forced firmware version is known; otherwise returns the device's
     * isFWVersionNew result for that version.
     */
    public boolean doCheckFWVersion(){

        if (mEltadorDevice.sFWVersion == null){
            return false;
        }

        Boolean bNew = mEltadorDevice.isFWVersionNew(mEltadorDevice.sFWVersion);
        if (bNew){//需要提示升級
            return true;
        }
        return false;
    }

    /**
     * Same check as doCheckFWVersion, applied to the suggested firmware version.
     */
    public boolean doCheckFWSuggestVersion(){

        if (mEltadorDevice.sSuggestFWVersion == null){
            return false;
        }

        Boolean bNew = mEltadorDevice.isFWVersionNew(mEltadorDevice.sSuggestFWVersion);
        if (bNew){//需要提示升級
            return true;
        }
        return false;
    }

    /**
     * Forced-upgrade notice with a single button; confirming opens device settings with AutoOTA
     * set to "Y" and clears needOTA.
     */
    private void showUpgradeFW(){

        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("A5-300A48"));

        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                }

                Intent intent = new Intent(EltadorMainControlActivity.this, EltadorDeviceSettingActivity.class);
                Bundle bnd = new Bundle();
                intent.putExtra("AutoOTA", "Y");
                needOTA = false;
                startActivity(intent);
            }
        });
    }

    /**
     * Opens device settings with AutoOTA set to "Y" and clears oneTime, so the forced dialog from
     * processFwInfo is not posted after this jump.
     */
    public void gotoUpgradeFW(){
        oneTime = false;
        Intent intent = new Intent(this, EltadorDeviceSettingActivity.class);
        Bundle bnd = new Bundle();
        intent.putExtra("AutoOTA", "Y");
        needOTA = false;
        startActivity(intent);
    }

    /**
     * Two-button prompt for the "v" forced-upgrade case. Declining closes this activity, while
     * accepting records a prompt for this MAC address and opens the upgrade.
     */
    public void showHitUpgradeFW(){

        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOkCancel(window);

        // Declining finishes the activity, so the control screen stays usable only after accepting
        // the upgrade.
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.cancel();
                finish();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
                gotoUpgradeFW();
            }
        });
    }


    /**
     * Suggested-upgrade prompt. Both buttons record a prompt count for this device's MAC address,
     * which m_app.isNeedHitUpgradeFW reads on later checks; only accepting opens the upgrade.
     */
    public void showHitSuggestUpgradeFW(){

        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView tvMessage = window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOkCancel(window);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
                gotoUpgradeFW();
            }
        });
    }
    /**
     * On disconnect the video stops, the offline image replaces the mode views, and the BLE alert
     * from the base class is shown.
     */
    @Override
    public void deviceDisconnected() {
        stopAnimation();
        showOfflineView();
        showBLEPoweredOffAlert();
    }
    /**
     * Runs the same steps as deviceDisconnected, but only when the device reports the disconnected
     * state; any other offline state is ignored here.
     */
    @Override
    public void processDeviceOffline(){
        if (mEltadorDevice.isDeviceStateDisconnect()){
            stopAnimation();
            showOfflineView();
            showBLEPoweredOffAlert();
            return;
        }

    }

    /**
     * Shows the still start image in place of the mode image and hides the top toolbar;
     * stopAnimation has already hidden the video views.
     */
    public void showOfflineView(){
        im_mode_ani.setVisibility(View.INVISIBLE);
        top_toolbar.setVisibility(View.INVISIBLE);
        im_start_ani.setVisibility(View.VISIBLE);
    }


    /**
     * Runs when the device is ready. It requests firmware info if supported, shows either manager
     * mode or the normal mode UI, and queues the first-connection water alert once.
     */
    @Override
    public void doMainJob(){

        if (m_app.activeEltadorDevice.isSupportFWUpgrade()){
            m_app.activeEltadorDevice.downloadFWInfo(m_app.isFWTestMode(m_app.activeEltadorDevice.macAddress));
        }

        if (mEltadorDevice.isDeviceInManagerMode()){
            showManagerMode();
        } else {
            // Outside manager mode, the function-info download is queued first and then the mode
            // UI refresh is posted to handler.
            checkSoakFileState();
            handler.sendEmptyMessage(handler_key.UPDATE_AUTO_MODE.ordinal());
        }

        // The flag is set only when the device is in neither manager nor boot mode, so a first
        // call in those modes does not use up the one-time alert.
        if (!bShowBLEFirstConnectAlert){
            if (!mEltadorDevice.isDeviceInManagerMode()){
                if (!mEltadorDevice.isDeviceInBootMode()){
                    bShowBLEFirstConnectAlert = true;
                    if (mEltadorDevice.bSupportSpray){
                        handler.sendEmptyMessage(handler_key.SHOW_WATER_ALERT.ordinal());
                    }
                }
            }

        }

    }

    /**
     * Downloads the function info at most once per activity, and only for soak-capable devices
     * whose water switch is on; the download runs through handler.
     */
    public void checkSoakFileState(){
        if (mEltadorDevice.bSupportSoak){
            if (mEltadorDevice.bWaterSwitch){
                if (bGetModel){
                    return;
                }
                bGetModel = true;
                handler.sendEmptyMessage(handler_key.DOWNLOAD_MODE_INFO.ordinal());
            }
        }
    }



    /**
     * Appends the function-info file name to the device's firmware-info base URL, picking the test
     * file name when m_app is in content test mode.
     */
    public String getAdInfoURL(){
        String sFileName = "Function_info.txt";
        if (m_app.isContenTestMode()){
            sFileName = "Function_info_test.txt";
        }
        return mEltadorDevice.sFWInfoURL + sFileName;
    }

    /**
     * bServerTimeout is cleared before each start; if it is true when the task finishes, the
     * result is thrown away.
     */
    public void downloadModelInfo(){
        DownloadModelInfoTask downloadModelInfoTask = new DownloadModelInfoTask();
        String sURL = getAdInfoURL();
        bServerTimeout = false;
        downloadModelInfoTask.execute(sURL);
    }

    boolean bServerTimeout = false;

    /**
     * Downloads the function-info text off the main thread and, when it parses as JSON, stores the
     * raw text for readFunData to pick up.
     */
    private class DownloadModelInfoTask extends AsyncTask<String, Void, Boolean> {

        int errType = 0;
        String sJsonTxt="";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... sURL) {
            try {
                // setFollowRedirects is a static setting, so turning redirects off here affects
                // every HttpURLConnection in the process, not just this download.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(sURL[0]);

                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()))) {

                StringBuilder builder = new StringBuilder();
                String inputLine = null;
                // Each line is stored with a trailing newline, so the text handed to the JSON
                // parser keeps its line breaks.
                while((inputLine=in.readLine())!=null) {
                    builder.append(inputLine + "\n");
                }

                sJsonTxt = builder.toString();
                }
                return  true;

            } catch (Exception e) {
                // Any failure, whether a malformed URL, a network error or a read error, ends in a
                // false result with an error resource set.
                errType = R.string.fw_upgrade_info_err;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Lets a timeout decided elsewhere cancel the use of a late result.
            if (bServerTimeout){
                Log.d("8888", "bServerTimeout");
                return;
            }

            if (result) {

                try {
                    // The JSONObject constructor either returns an object or throws, so a parsed
                    // download is always saved; text that does not parse is logged and not stored.
                    jsonModelWeb = new JSONObject(sJsonTxt);
                    if (jsonModelWeb != null){
                        saveFunctionData(sJsonTxt);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
                return;
            }
            return;
        }
    }



    /**
     * Returns true only when stored function data exists and parses; the parsed object goes into
     * jsonModel and the same text is written back. On a parse error jsonModel keeps its previous
     * value and false is returned.
     */
    public Boolean readFunData(){

        String sJsonData = loadFunctionData();
        if (sJsonData == null){
            return false;
        }
        try {
            jsonModel = new JSONObject(sJsonData);
            if (jsonModel != null){
                saveFunctionData(sJsonData);
                return true;
            }
        } catch (JSONException e) {
            Log.e("JSONException", "Error: " + e.toString());
        }
        return false;
    }

    /**
     * Treats both a null and an empty stored string as "nothing stored", returning null so callers
     * fall back to the bundled asset.
     */
    public String loadFunctionData(){

        synchronized(dataLock) {
            TinyDB tinydb = new TinyDB(this);
            String fileData = tinydb.getString("FunData");
            if (fileData == null){
                return null;
            }
            if (fileData.length() == 0){
                return null;
            }
            return fileData;
        }
    }

    /**
     * Replaces the stored function data under the same key that loadFunctionData reads, holding
     * dataLock while writing.
     */
    public void saveFunctionData(String funData){
        synchronized(dataLock) {
            TinyDB tinydb = new TinyDB(this);
            tinydb.putString("FunData", funData);
        }
    }

    /**
     * Decides whether auto-top shows the soak picker, based on the InitialSprayEnhance entry of
     * jsonModel. A missing key or field ends in a plain auto-top command via the JSONException
     * branch.
     */
    public void checkModelStatus(){

        int nReg = m_app.getCurrentRegIndex();
        JSONObject jsonObj = null;
        Boolean bHitVersion = false;
        try {
            jsonObj = jsonModel.getJSONObject("InitialSprayEnhance");
            String curVersion = jsonObj.getString("FW_Version");
            bHitVersion = mEltadorDevice.isFWVersionNew(curVersion);
            // When isFWVersionNew is true for the file's FW_Version, the soak page is skipped and
            // the default auto-top command is sent.
            if (bHitVersion){
                useDefaultFun();
                return;
            }
            String sCountry = jsonObj.getString("country");

            // country is a comma-separated list of region numbers. For example, "3,5" with current
            // region 5 matches on the second item and opens the soak page, while "1,2" with region
            // 7 matches nothing and sends auto-top.
            String[] array = sCountry.split(",");

            for (int i=0;i<array.length;i++){

                int value = Integer.valueOf(array[i]);

                // 8888 applies to every region
                if ((nReg == value) || (value == 8888)){
                    bNeedShowSoakPage = true;
                    showSoakPage();
                    return;
                }
            }

            sendAutoTopCommand();
            return;

        } catch (JSONException e) {
            sendAutoTopCommand();
            return;
        }
    }

    /**
     * Soak-count picker dialog. Cancel only closes it and sends nothing; OK closes it and sends
     * auto-top with the chosen count.
     */
    public void showSoakPage(){

        Dialog alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.soak_page);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        tvRelativHumidity = window.findViewById(R.id.tvRelativHumidity);
        tvSoakTimes = window.findViewById(R.id.tvSoakTimes);
        tvRelativHumidityDesc = window.findViewById(R.id.tvRelativHumidityDesc);

        tvSoakHitMsg= window.findViewById(R.id.tvSoakHitMsg);

        TextView msg_title = window.findViewById(R.id.msg_title);
        msg_title.setText(m_app.getString("C101T19"));
        tvSoakTimes.setText(m_app.getString("C101T20"));

        tvSoakHitMsg.setText(m_app.getString("C101T22"));

        tvRelativHumidity.setText(m_app.getString("C101T21"));

        final NumberPicker soakTimePicker = window.findViewById(R.id.soakTimePicker);

        // The picker stores indexes 0 to 2 and shows the labels "1" to "3"; the listener adds one,
        // so picking "3" gives index 2 and nSoakTimes 3.
        String[] displayedValues  = { "1" , "2", "3"};
        soakTimePicker.setMaxValue(displayedValues.length - 1);
        soakTimePicker.setMinValue(0);
        soakTimePicker.setDisplayedValues(displayedValues);
        soakTimePicker.setValue(0);
        soakTimePicker.setWrapSelectorWheel(true);

        // The picker always opens on the first value, so the count and the humidity text are reset
        // to match it.
        nSoakTimes= 1;
        updateSoakState();

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOkCancel(window);

        soakTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                nSoakTimes = soakTimePicker.getValue() + 1;
                updateSoakState();
            }
        });


        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                sendAutoTopCommand();
            }
        });
    }

    /**
     * Soak-capable devices get the soak variant with nSoakTimes minus one, so a count of 1 sends 0
     * and a count of 3 sends 2; other devices get the plain auto-up command.
     */
    public void sendAutoTopCommand(){
        if (mEltadorDevice.bSupportSoak){
            mEltadorDevice.autoUpCommandSoak(nSoakTimes-1);
        } else {
            mEltadorDevice.autoUpCommand();
        }
        // Devices that push status updates refresh the mode UI through didReceiveData; only the
        // others are refreshed here.
        if (!mEltadorDevice.bSupportStatusUpdate){
            updateAutoMode();
        }
    }

    /**
     * Reads a whole asset file as UTF-8 text, sizing the buffer from available(); it returns null
     * when the asset cannot be opened or read.
     */
    public String loadJSONFromAsset(Context context, String sFileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(sFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Fallback when no function data is stored: it parses the bundled Function_info.txt asset into
     * jsonModel and runs the same model-status check. If parsing fails, a plain auto-top command
     * is sent.
     */
    public void loadLocalModel() {

        nSoakTimes = 1;

        String modelData = loadJSONFromAsset(this, "Function_info.txt"); //从assets目录下拿数据
        try {
            jsonModel = new JSONObject(modelData);
            if (jsonModel != null){
                checkModelStatus();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAutoTopCommand();
    }


    // Relative humidity range shown for the chosen soak count
    public void updateSoakState(){
        // Examples: a count of 1 shows "50-70%", 2 shows "30-50%", and 3, like any other value,
        // shows "30↓%".
        String tips = "";
        switch (nSoakTimes){
            case 1:
                tips = "50-70%";
                break;
            case 2:
                tips = "30-50%";
                break;
            default:
                tips = "30↓%";
                break;
        }

        tvRelativHumidityDesc.setText(tips);
    }

}
