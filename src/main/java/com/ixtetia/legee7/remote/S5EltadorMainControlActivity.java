/*
 * Runs the main control screen for one connected cleaning device. It has a main page with
 * auto-mode buttons, a cleaning-face selector and a looping video, and a remote overlay with a
 * direction pad plus water, spray and double-clean buttons. Device callbacks inherited from the
 * base activity (initDevice, doMainJob, didReceiveData, disconnect handlers) recompute bBtnEnable
 * and post messages to a main-thread Handler keyed by enum ordinal, which redraws buttons, shows
 * dialogs or starts downloads. An auto-mode press stores nowTask, then onAutoSoap either sends the
 * command at once or first reads stored or bundled function JSON, which may open a soak-level
 * dialog. State shared across these paths includes bFaceCloth, bRemotePage, bBtnEnable and
 * activeVideoView, and onCreate must look up views before any listener or label code runs.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.publicfile.TinyDB;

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
import tw.com.eltador.windowframework.WindowEltador.ELTADOR_REMOTE_TASK;
import tw.com.eltador.windowframework.WindowEltador.EltadorModel;
import tw.com.eltador.windowframework.WindowEltador.Eltador_Auto_Mode;

/**
 * Screen controller that also receives clicks from the help-model popup menu through
 * onMenuItemClick.
 */
public class S5EltadorMainControlActivity extends EltadorControlModuleBaseActivity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Connection flag set by updateUIByDevice. It is true only when the device reports ready, the
     * status has been fetched (bGetStatusOK) and BLE is ready, and it chooses between the live and
     * the disabled remote-pad image.
     */
    boolean online = true;
    /**
     * Whether the control buttons accept input. It starts from online, and updateUIByDevice forces
     * it false in manager or boot mode. updateBtn, updateRemoteBtn and updateFaceDirBtn all read
     * it.
     */
    boolean bBtnEnable = true;
    /**
     * The single bitmap currently decoded for the remote pad. changeRemotePadImage recycles it
     * before decoding the next one, so at most one pad bitmap is held at a time.
     */
    Bitmap remotePadBitmap = null;
    /**
     * True while the remote overlay is showing. It decides where back navigation goes, which title
     * the toolbar shows, and whether a newly prepared video is placed on top of the window.
     */
    boolean bRemotePage = false;
    /**
     * Direction held on the remote pad between press and release. It is ELTADOR_TASK_NONE when no
     * direction button is down, and updateRemotePadImage draws from it.
     */
    ELTADOR_REMOTE_TASK eltadorRemoteTask = ELTADOR_REMOTE_TASK.ELTADOR_TASK_NONE;
    /**
     * Posts a system notification whose tap reopens this activity, using the default notification
     * sound and auto-cancel.
     */
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, S5EltadorMainControlActivity.class);
        PendingIntent pendingIntent;
        // From Android 12 (API 31) a PendingIntent must declare its mutability, or getActivity
        // throws, so the newer branch adds a mutability flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getActivity(this, 0, intent,  PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else  {
            //noinspection WrongConstant
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default_notification_channel_id")
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. There the builder's channel id must match
        // a created channel, so the channel is registered before notify.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    "default_notification_channel_id",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means a later notification replaces the one already shown instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Builds the screen unless it is being recreated from saved state, and marks a duplicate
     * instance for closing in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the system recreates this activity with saved state, doRestart takes over and none
        // of the setup below runs.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        EltadorApplication application = (EltadorApplication) getApplication();
        // If the application already tracks an active main-control screen, bAutoQuit makes
        // onResume finish this new instance, leaving only one control screen.
        if (application.activeViewController != null) {
            if (application.activeViewController.isMaincontrolActivity()) {
                bAutoQuit = true;
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eltador_main_control_s5);

        // Registers this activity as the application's main control context before any view setup.
        m_app.bNoneNetworkBack = false;
        m_app.mainControlContext = this;
        // Order matters here. initView and initRemoteView fill the view fields that initEvent,
        // initLanguage and initRemoteEvent use, and initRemoteEvent also attaches listeners to
        // ivFaceTank and ivFaceCloth found by initView.
        initView();
        initEvent();
        initLanguage();
        initRemoteView();
        initRemoteEvent();
        createDefaultVideo();
    }

    /**
     * Gives both video views a white background on API 26 and later and a transparent one below
     * that.
     */
    public void createDefaultVideo() {
        if(Build.VERSION.SDK_INT >= 26) {
            im_start_video.setBackgroundColor(Color.WHITE);
            im_mode_video.setBackgroundColor(Color.WHITE);
        } else  {
            im_start_video.setBackgroundColor(Color.TRANSPARENT);
            im_mode_video.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    ImageView btnWaterRemote, btnTwiceRemote, btnSparyRemote;
    ImageView  btnLeftRemote, btnRightRemote, btnForwardRemote, btnBackwardRemote, btnStopRemote;
    ImageView remote_main;
    LinearLayout remote_page;
    TextView tv_spary, tv_water, tv_twice;
    LinearLayout layout_remote_main;
    /**
     * Looks up the remote overlay's buttons, pad image and labels. The labels get localized text
     * by string key through m_app.getString.
     */
    public  void initRemoteView() {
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

        tv_spary  = findViewById(R.id.tv_spary);
        tv_water= findViewById(R.id.tv_water);
        tv_twice = findViewById(R.id.tv_twice);
        tv_spary.setText(m_app.getString("A5-4-200A03"));
        tv_water.setText(m_app.getString("A5-4-200A04"));
        tv_twice.setText(m_app.getString("C101T06"));

        layout_remote_main= findViewById(R.id.layout_remote_main);
    }


    /**
     * Attaches touch handling to the remote overlay and to the face selector. Every listener
     * returns true so it keeps the whole gesture and receives ACTION_UP after its ACTION_DOWN.
     */
    private void initRemoteEvent () {
        // Consumes every touch on the overlay's root layout, so taps on its blank areas do not
        // reach the main-page views beneath it.
        layout_remote_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });

        // The direction buttons act on release. ACTION_DOWN stores the task and highlights the
        // pad, and ACTION_UP sends the stored task and restores the normal pad, so holding a
        // button sends nothing until it is lifted.
        btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(ELTADOR_REMOTE_TASK.ELTADOR_TASK_LEFT);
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
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(ELTADOR_REMOTE_TASK.ELTADOR_TASK_RIGHT);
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
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(ELTADOR_REMOTE_TASK.ELTADOR_TASK_FORWARD);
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
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(ELTADOR_REMOTE_TASK.ELTADOR_TASK_BACKWARD);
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
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(ELTADOR_REMOTE_TASK.ELTADOR_TASK_STOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                return true;
            }
        });

        // The water button shows its pressed image while down. On release it restores the normal
        // image and sends the water command only if isValidClick accepts the tap.
        btnWaterRemote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:{
                        btnWaterRemote.setImageResource(R.drawable.btn_water_on_press);
                        break;
                    }

                    case MotionEvent.ACTION_UP:{
                        btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
                        if(isValidClick()) {
                            mEltadorDevice.waterCommand();
                        }
                        break;
                    }
                }
                return true;
            }
        });

        // After the double-clean command, the device's local auto mode is set to Top and
        // updateAutoMode redraws the main page for that mode without waiting for a status report.
        btnTwiceRemote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:{
                        btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);
                        break;
                    }

                    case MotionEvent.ACTION_UP:{
                        btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
                        if(isValidClick()) {
                            mEltadorDevice.twoTimesCommand();
                            mEltadorDevice.eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Top;
                            updateAutoMode();
                        }
                        break;
                    }
                }
                return true;
            }
        });

        btnSparyRemote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:{
                        btnSparyRemote.setImageResource(R.drawable.btn_spray_press);
                        break;
                    }

                    case MotionEvent.ACTION_UP:{
                        btnSparyRemote.setImageResource(R.drawable.btn_spray_normal);
                        if(isValidClick()) {
                            mEltadorDevice.sprayCommand();
                        }
                        break;
                    }
                }
                return true;
            }
        });
        // The front-face button is ignored while the device is working. Otherwise it switches only
        // from the cloth face to the tank face, redraws the selector and restarts the video for
        // the new face. Choosing the face already selected does nothing beyond the pressed image.
        ivFaceTank.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        ivFaceTank.setImageResource(R.drawable.btn_s5_front_press);
                        if(isValidClick()) {
                            if(mEltadorDevice.isWorking()) {
                                return true;
                            }
                            if (bFaceCloth) {
                                bFaceCloth = false;
                                updateCleanDirectionStatus();
                                stopAnimation();
                                showAnimation();
                            }
                        }
                        break;
                }
                return true;
            }
        });
        // Mirror of the front-face handler. It switches from the tank face to the cloth face only
        // when the device is idle and the tank face is current.
        ivFaceCloth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        ivFaceCloth.setImageResource(R.drawable.btn_s5_back_press);
                        if(isValidClick()) {
                            if(mEltadorDevice.isWorking()) {
                                return true;
                            }
                            if (!bFaceCloth) {
                                bFaceCloth = true;
                                updateCleanDirectionStatus();
                                stopAnimation();
                                showAnimation();
                            }
                        }
                        break;
                }
                return true;
            }
        });


    }

    /**
     * Left and right turns depend on the cleaning face; forward and backward do not. Only stop and
     * the auto tasks refresh the mode display. ELTADOR_TASK_NONE sends nothing.
     */
    public void sendRemoteCommand(ELTADOR_REMOTE_TASK task) {
        switch (task) {
            case ELTADOR_TASK_FORWARD:
                mEltadorDevice.remoteUpCommand();
                break;
            case ELTADOR_TASK_BACKWARD:
                mEltadorDevice.remoteDownCommand();
            break;
            case ELTADOR_TASK_LEFT:
                mEltadorDevice.remoteLeftCommand(bFaceCloth);
                break;
            case ELTADOR_TASK_RIGHT:
                mEltadorDevice.remoteRightCommand(bFaceCloth);
                break;
            case ELTADOR_TASK_STOP:
                mEltadorDevice.stopCommand();
                updateAutoMode();
                break;
            case ELTADOR_TASK_AUTO_TOP:
                mEltadorDevice.autoUpCommand(bFaceCloth);
                updateAutoMode();
                break;
            case ELTADOR_TASK_AUTO_LEFT:
                mEltadorDevice.autoLeftCommand(bFaceCloth);
                updateAutoMode();
                break;
            case ELTADOR_TASK_AUTO_RIGHT:
                mEltadorDevice.autoRightCommand(bFaceCloth);
                updateAutoMode();
                break;
        }
    }

    ScrollView hit_scroll_view;
    Toolbar toolbar;
    LinearLayout top_toolbar;
    ImageView imSetting;
    ImageView imHelp;
    ImageView iv_auto_left, iv_auto_top, iv_auto_right, iv_stop, iv_remote;
    TextView tv_auto_left, tv_auto_top, tv_auto_right, tv_stop, tv_remote;
    ImageView ivWaterSwitch;
    ImageView ivFaceBack;
    ImageView ivFaceTank;
    ImageView ivFaceCloth;
    TextView tvFaceLabel;
    TextView tv_face_desc;
    TextView toolbar_title;
    ImageView im_start_ani;
    ImageView im_mode_ani;
    VideoView im_start_video;
    VideoView im_mode_video;
    TextView mode_tip;
    TextView mode_desc;
    /**
     * Looks up the main page views. The action bar's own title is hidden because the screen shows
     * its title in toolbar_title instead.
     */
    public  void initView() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        imSetting = (ImageView)findViewById(R.id.setting);
        imHelp = (ImageView)findViewById(R.id.help);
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
        im_start_ani = findViewById(R.id.im_start_ani);
        im_mode_ani = findViewById(R.id.im_mode_ani);
        mode_tip = findViewById(R.id.mode_tip);
        mode_desc = findViewById(R.id.mode_desc);
        im_start_video = findViewById(R.id.im_start_video);
        im_mode_video = findViewById(R.id.im_mode_video);
        top_toolbar = findViewById(R.id.top_toolbar);
        ivFaceBack =findViewById(R.id.ivFaceBack);
        ivFaceTank =findViewById(R.id.ivFaceTank);
        ivFaceCloth =findViewById(R.id.ivFaceCloth);
        tvFaceLabel = findViewById(R.id.tvFaceLabel);
        tv_face_desc = findViewById(R.id.tv_face_desc);
        ivWaterSwitch = findViewById(R.id.ivWaterSwitch);
    }

    /**
     * The title shows the device name, and the other labels get localized text by string key.
     */
    private void initLanguage() {
        toolbar_title.setText(mEltadorDevice.name);
        tv_auto_left.setText(m_app.getString("C101T01"));
        tv_auto_top.setText(m_app.getString("C101T02"));
        tv_auto_right.setText(m_app.getString("C101T03"));
        tv_stop.setText(m_app.getString("C101T04"));
        tv_remote.setText(m_app.getString("C101T05"));
        mode_desc.setText(m_app.getString("C101T12"));
        tv_face_desc.setText(m_app.getString("C101T16"));
        tvFaceLabel.setText(m_app.getString("C101T17"));
    }

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Entry point for the three auto-mode buttons, with nowTask already set. Example: with soak
     * support and the water switch on, the function data is checked first, which may open the soak
     * dialog. With either flag off, sendAutoSoakCommand runs immediately with the default soak
     * count.
     */
    public void onAutoSoap() {
        if(mEltadorDevice.bSupportSoak && mEltadorDevice.bWaterSwitch) {
            checkDownloadModelInfo();
        } else  {
            sendAutoSoakCommand();
        }
    }

    /**
     * Sends the pending auto task with no soak dialog. checkModelStatus uses it when the function
     * data's firmware check says so.
     */
    public void useDefaultFun() {
        sendAutoSoakCommand();
    }

    /**
     * Picks the data source for the soak decision. Stored JSON leads to CHECK_MODEL_STATUS, and no
     * stored JSON leads to LOAD_LOCAL_FUN_FILE, which parses the bundled asset. Both are posted to
     * the handler, so they run after the current touch event finishes.
     */
    public void checkDownloadModelInfo() {
        if(readFunData()) {
            handler.sendEmptyMessage( handler_key.CHECK_MODEL_STATUS.ordinal());
        } else  {
            handler.sendEmptyMessage(handler_key.LOAD_LOCAL_FUN_FILE.ordinal());
        }

    }

    /**
     * Wires the toolbar back arrow, the auto, stop and remote buttons, settings and help.
     */
    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backprocess();
            }
        });

        // Auto-left shows its pressed image on touch. On an accepted release it records the task
        // and starts the soak decision, leaving the pressed image until updateAutoMode redraws. On
        // a rejected release it restores the normal image.
        iv_auto_left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_left.setImageResource(R.drawable.btn_autoleft_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        if(isValidClick()) {
                            nowTask = ELTADOR_REMOTE_TASK.ELTADOR_TASK_AUTO_LEFT;
                            onAutoSoap();
                        } else  {
                            iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);
                        }
                        break;
                }
                return true;
            }
        });

        // Same flow as auto-left, for the top auto mode.
        iv_auto_top.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_top.setImageResource(R.drawable.btn_autotop_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        if(isValidClick()) {
                            nowTask = ELTADOR_REMOTE_TASK.ELTADOR_TASK_AUTO_TOP;
                            onAutoSoap();
                        } else  {
                            iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);
                        }
                        break;
                }
                return true;
            }
        });

        // Same flow as auto-left, for the right auto mode.
        iv_auto_right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_right.setImageResource(R.drawable.btn_autoright_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        if(isValidClick()) {
                            nowTask =ELTADOR_REMOTE_TASK.ELTADOR_TASK_AUTO_RIGHT;
                            onAutoSoap();
                        } else  {
                            iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);
                        }
                        break;
                }
                return true;
            }
        });

        // Stop sends the stop command and redraws the auto-mode buttons and video from the
        // device's current mode.
        iv_stop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        iv_stop.setImageResource(R.drawable.btn_stop_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        iv_stop.setImageResource(R.drawable.btn_stop_normal);
                        if(isValidClick()) {
                            mEltadorDevice.stopCommand();
                            updateAutoMode();
                        }
                        break;
                }
                return true;
            }
        });

        // Opens the remote overlay on an accepted release.
        iv_remote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        iv_remote.setImageResource(R.drawable.btn_remote_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        iv_remote.setImageResource(R.drawable.btn_remote_normal);
                        if(isValidClick()) {
                            onRemote();
                        }
                        break;
                }
                return true;
            }
        });

        // Settings opens the device settings screen without extras, unlike the firmware upgrade
        // paths, which add AutoOTA.
        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isValidClick()) {
                    Intent intent = new Intent(S5EltadorMainControlActivity.this, EltadorDeviceSettingActivity.class);
                    startActivity(intent);
                }
            }
        });

        imHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isValidClick()) {
                    onHelp();
                }
            }
        });
    }

    /**
     * Help always uses the connected device's model rather than asking the user.
     */
    public void onHelp() {
        m_app.helpModel = mEltadorDevice.eltadorModel;
        showHelpPage();
    }

    /**
     * Shows a popup built from the help_model_select menu. Item clicks arrive in onMenuItemClick
     * because this activity is the listener.
     */
    public void showSelectModelForHelp(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_model_select, popup.getMenu());
        Menu popMenu = popup.getMenu();
        MenuItem mode1 = popMenu.findItem(R.id.repert_mode1);
        MenuItem mode2 = popMenu.findItem(R.id.repert_mode2);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.model_198:
                m_app.helpModel = EltadorModel.Model_198;
                showHelpPage();
                return true;
            case R.id.model_288:
                m_app.helpModel = EltadorModel.Model_288;
                showHelpPage();
                return true;
            case R.id.model_298:
                m_app.helpModel = EltadorModel.Model_298;
                showHelpPage();
                return true;
        }
        return false;
    }

    public void showHelpPage() {
        Intent intent = new Intent(this, EltadorInstructionActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the remote overlay and its title. The active video is hidden first because
     * startAnimation can put a video surface on top of the window, where it would cover the
     * overlay.
     */
    public void onRemote() {
        if(activeVideoView != null) {
            activeVideoView.setVisibility(View.INVISIBLE);
        }
        bRemotePage = true;
        remote_page.setVisibility(View.VISIBLE);
        toolbar_title.setText(m_app.getString("A5-4-200C01"));
    }

    /**
     * After the base class sets up the device, redraws the controls for its current connection
     * state.
     */
    @Override
    protected void initDevice() {
        super .initDevice();
        updateUIByDevice();
    }

    @Override
    public void onBackPressed() {
        backprocess();
    }

    /**
     * Back from the remote overlay only returns to the main page. From the main page the screen
     * closes only if the base class allows cancelling; the BLE device is then stopped and the
     * listener detached so no more device callbacks reach the finishing activity.
     */
    public void backprocess() {
        if(bRemotePage) {
            backMainPage();
        } else {
            if(isCanCancelProgress()) {
                stopAnimation();
                BLEManager.getInstance().stopActiveDevice();
                mEltadorDevice.setListener(null);
                finish();
            }
        }
    }

    /**
     * Undoes onRemote: hides the overlay, restores the device name as title and shows the active
     * video again.
     */
    @Override
    public void backMainPage() {
        bRemotePage = false;
        remote_page.setVisibility(LinearLayout.INVISIBLE);
        toolbar_title.setText(mEltadorDevice.name);
        if(activeVideoView != null) {
            activeVideoView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A duplicate instance flagged in onCreate closes here. Every other resume restarts the base
     * class's view-state machine at the phone BLE check.
     */
    @Override
    protected void onResume() {
        Log.d("Nice7","6666 ::onResume>>");
        super.onResume();
        if(bAutoQuit) {
            finish();
        } else {
            view_state = Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
            processViewState();
        }
        Log.d("Nice7","6666 ::onResume<<");
    }

    @Override
    protected void onPause() {
        Log.d("Nice7","6666::onPause>>");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("Nice7","6666::onDestroy>>");
        super.onDestroy();
        System.gc();
        System.gc();
    }


    /**
     * Recomputes online and bBtnEnable from device, status and BLE readiness, and updates the
     * settings icon. The full button refresh is posted to the handler rather than called directly.
     * Manager or boot mode disables the controls but keeps online true, so settings stay enabled
     * and the pad stays live.
     */
    @Override
    protected void updateUIByDevice() {
        Log.d("Nice7"," updateUIByDevice>> bGetStatusOK="+bGetStatusOK + mEltadorDevice.isDeviceReady() + BLEManager.getInstance().isBLEReady());
        if (mEltadorDevice.isDeviceReady() && bGetStatusOK && BLEManager.getInstance().isBLEReady()) {
            online = true;
            Log.d("Nice7"," updateUIByDevice online = true");
            Log.d("Nice7"," updateUIByDevice setEnabled(true)");
            imSetting.setImageResource(R.drawable.btn_remote_setup_normal);
            imSetting.setEnabled(true);
        } else {
            Log.d("Nice7"," updateUIByDevice online = false imSetting.setEnabled(false);");
            online = false;
            imSetting.setImageResource(R.drawable.btn_remote_setup_disable);
            imSetting.setEnabled(false);
        }
        Log.d("Nice7"," updateUIByDevice imStart.setEnabled(online); online=" + online);
        bBtnEnable = online;
        if(mEltadorDevice.isDeviceInManagerMode() || mEltadorDevice.isDeviceInBootMode()) {
            bBtnEnable = false;
        }

        // Posting UPDATE_BTN runs updateBtn on the handler's thread, the main thread, whichever
        // thread called this method.
        handler.sendEmptyMessage(handler_key.UPDATE_BTN.ordinal());

        if(online) {
            updateRemotePadImage();
        }  else  {
            changeRemotePadImage(R.drawable.eltador_remote_pad_disable);
        }
    }

    /**
     * Enables or disables the face selector with bBtnEnable. When enabled,
     * updateCleanDirectionStatus draws the real selection; when disabled, both faces show their
     * disabled images and the descriptions turn grey.
     */
    public void updateFaceDirBtn() {
        ivFaceTank.setEnabled(bBtnEnable);
        ivFaceCloth.setEnabled(bBtnEnable);
        iv_auto_right.setEnabled(bBtnEnable);

        if(bBtnEnable) {
            tv_face_desc.setTextColor(getResources().getColor(R.color.d8title));
            mode_desc.setTextColor(getResources().getColor(R.color.d8title));
            updateCleanDirectionStatus();
        } else {
            tv_face_desc.setTextColor(getResources().getColor(R.color.d8t3));
            mode_desc.setTextColor(getResources().getColor(R.color.d8t3));
            ivFaceTank.setImageResource(R.drawable.btn_s5_front_disable);
            ivFaceCloth.setImageResource(R.drawable.btn_s5_back_disable);
        }
    }

    /**
     * Chooses the pad image for the direction currently held.
     */
    public void updateRemotePadImage() {
        // Any task without its own pad image, including ELTADOR_TASK_NONE, shows the normal pad.
        switch (eltadorRemoteTask) {
            case ELTADOR_TASK_FORWARD: changeRemotePadImage(R.drawable.eltador_remote_pad_up); break;
            case ELTADOR_TASK_BACKWARD: changeRemotePadImage(R.drawable.eltador_remote_pad_down); break;
            case ELTADOR_TASK_LEFT: changeRemotePadImage(R.drawable.eltador_remote_pad_left); break;
            case ELTADOR_TASK_RIGHT: changeRemotePadImage(R.drawable.eltador_remote_pad_right); break;
            case ELTADOR_TASK_STOP: changeRemotePadImage(R.drawable.eltador_remote_pad_stop); break;
            default:changeRemotePadImage(R.drawable.eltador_remote_pad_normal); break;
        }
    }

    /**
     * Replaces the pad bitmap. The previous bitmap is recycled and released before the next
     * resource is decoded, so pad redraws do not build up bitmaps in memory.
     */
    private void changeRemotePadImage(int nResourceId) {
        if (remotePadBitmap != null) {
            remotePadBitmap.recycle();
            remotePadBitmap = null;
        }
        remotePadBitmap = BitmapFactory.decodeResource(getResources(), nResourceId);
        remote_main.setImageBitmap(remotePadBitmap);
    }

    /**
     * Redraws the title for the current page, sets enabled state and normal or disabled images on
     * the five main-page buttons from bBtnEnable, then refreshes the remote buttons and the face
     * selector.
     */
    public void updateBtn() {
        if(bRemotePage) {
            toolbar_title.setText(m_app.getString("A5-4-200C01"));
        } else {
            toolbar_title.setText(mEltadorDevice.name);
        }
        iv_auto_left.setEnabled(bBtnEnable);
        iv_auto_top.setEnabled(bBtnEnable);
        iv_auto_right.setEnabled(bBtnEnable);
        iv_stop.setEnabled(bBtnEnable);
        iv_remote.setEnabled(bBtnEnable);
        if (bBtnEnable) {
            iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);
            iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);
            iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);
            iv_stop.setImageResource(R.drawable.btn_stop_normal);
            iv_remote.setImageResource(R.drawable.btn_remote_normal);
        } else  {
            iv_auto_left.setImageResource(R.drawable.btn_autoleft_disable);
            iv_auto_top.setImageResource(R.drawable.btn_autotop_disable);
            iv_auto_right.setImageResource(R.drawable.btn_autoright_disable);
            iv_stop.setImageResource(R.drawable.btn_stop_disable);
            iv_remote.setImageResource(R.drawable.btn_remote_disable);
        }

        updateRemoteBtn();
        updateFaceDirBtn();
    }

    /**
     * The direction buttons follow bBtnEnable directly. When enabled, water and spray are enabled
     * only if the device supports them, the water image shows the switch state, and double-clean
     * shows its pressed image while the 2X switch is on. When disabled, all three extra buttons
     * show disabled images.
     */
    public void updateRemoteBtn() {
        btnLeftRemote.setEnabled(bBtnEnable);
        btnRightRemote.setEnabled(bBtnEnable);
        btnForwardRemote.setEnabled(bBtnEnable);
        btnBackwardRemote.setEnabled(bBtnEnable);
        btnStopRemote.setEnabled(bBtnEnable);

        if(bBtnEnable) {
            if (mEltadorDevice.bSupportWater) {
                if(mEltadorDevice.bWaterSwitch) {
                    btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
                } else  {
                    btnWaterRemote.setImageResource(R.drawable.btn_water_off_normal);
                }
                btnWaterRemote.setEnabled(true);
            } else {
                btnWaterRemote.setImageResource(R.drawable.btn_water_on_disable);
                btnWaterRemote.setEnabled(false);
            }

            if (mEltadorDevice.bSupportSpray) {
                btnSparyRemote.setImageResource(R.drawable.btn_spray_normal);
                btnSparyRemote.setEnabled(true);
            } else {
                btnSparyRemote.setImageResource(R.drawable.btn_spray_disable);
                btnSparyRemote.setEnabled(false);
            }

            if(mEltadorDevice.b2XSwitch){
                btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);
            } else  {
                btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
            }
            btnTwiceRemote.setEnabled(bBtnEnable);
        } else  {
            btnWaterRemote.setImageResource(R.drawable.btn_water_on_disable);
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_disable);
            btnSparyRemote.setImageResource(R.drawable.btn_spray_disable);

            btnWaterRemote.setEnabled(bBtnEnable);
            btnTwiceRemote.setEnabled(bBtnEnable);
            btnSparyRemote.setEnabled(bBtnEnable);
        }
    }

    public void remoteDirectionButoonUp() {
        Log.d("Nice7"," remoteDirectionButoonUp ");
        // The task stored on press must be sent before it is cleared. Swapping these lines would
        // send ELTADOR_TASK_NONE, which sendRemoteCommand ignores.
        sendRemoteCommand(eltadorRemoteTask);
        eltadorRemoteTask = ELTADOR_REMOTE_TASK.ELTADOR_TASK_NONE;
        changeRemotePadImage(R.drawable.eltador_remote_pad_normal);
    }

    /**
     * Records the pressed direction and shows its highlighted pad. The command itself waits for
     * remoteDirectionButoonUp.
     */
    public void remoteDirectionButoonDown(ELTADOR_REMOTE_TASK task) {
        Log.d("Nice7"," remoteDirectionButoonDown "+task);
        eltadorRemoteTask = task;
        updateRemotePadImage();
    }

    /**
     * Video state. nAniFileName holds the raw resource id to play, activeVideoView and
     * activeImageView are the pair for the current page, and a null activeVideoView means nothing
     * is playing.
     */
    private int nImageIndex = 0;
    String sAniFileName = null;
    int nAniFileName = 0;
    int nAniImageCount = 0;
    VideoView activeVideoView = null;
    ImageView activeImageView = null;
    /**
     * Set in onCreate when another main-control screen is already active; onResume then finishes
     * this one.
     */
    boolean bAutoQuit = false;
    /**
     * Makes the first-connect water alert appear at most once per activity instance, and only
     * after the device is outside manager and boot mode.
     */
    boolean bShowBLEFirstConnectAlert = false;

    /**
     * Starts one background download of function data per activity instance, guarded by bGetModel,
     * when the device supports soak and the water switch is on. The download only stores the JSON
     * for later readFunData calls.
     */
    public void checkSoakFileState() {
        if(mEltadorDevice.bSupportSoak && mEltadorDevice.bWaterSwitch && !bGetModel) {
            bGetModel = true;
            handler.sendEmptyMessage(handler_key.DOWNLOAD_MODE_INFO.ordinal());
        }
    }

    /**
     * Runs once the device is ready. It fetches firmware info when the device supports upgrades,
     * then shows the manager-mode video or checks soak data and redraws the auto mode, then raises
     * the water alert on the first normal-mode run for spray devices.
     */
    @Override
    public void doMainJob() {
        if(m_app.activeEltadorDevice.isSupportFWUpgrade()) {
            m_app.activeEltadorDevice.downloadFWInfo(m_app.isFWTestMode(m_app.activeEltadorDevice.macAddress));
        }

        if (mEltadorDevice.isDeviceInManagerMode()) {
            showManagerMode();
        } else {
            checkSoakFileState();
            handler.sendEmptyMessage(handler_key.UPDATE_AUTO_MODE.ordinal());
        }

        if(!bShowBLEFirstConnectAlert) {
            if (!mEltadorDevice.isDeviceInManagerMode() && !mEltadorDevice.isDeviceInBootMode()) {
                bShowBLEFirstConnectAlert = true;
                if (mEltadorDevice.bSupportSpray) {
                    handler.sendEmptyMessage(handler_key.SHOW_WATER_ALERT.ordinal());
                }
            }
        }
    }

    /**
     * Looks up a drawable id by name, lowercased to match Android resource naming. getIdentifier
     * returns 0 when no drawable has that name.
     */
    public int getResourceId(Context context, String resourceName) {
        String sProName = resourceName.toLowerCase();
        return context.getResources().getIdentifier(sProName, "drawable", context.getPackageName());
    }

    /**
     * Plays nAniFileName in activeVideoView, which must be non-null. Below API 26 it starts at
     * once. From 26 it starts in onPrepared, which returns early if the active view changed or was
     * cleared after this call. The surface goes on top only when the remote overlay is not
     * showing. The completion listener restarts playback, so the video loops.
     */
    public void startAnimation() {
        nImageIndex = 0;
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + nAniFileName);
        activeVideoView.setVideoURI(videoUri);

        activeVideoView.bringToFront();
        if(Build.VERSION.SDK_INT < 26) {
            activeVideoView.setVisibility(View.VISIBLE);
            activeVideoView.requestFocus();
            activeVideoView.start();
        } else  {
            activeVideoView.setVisibility(View.VISIBLE);

            final VideoView targetView = activeVideoView;
            activeVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(activeVideoView != targetView) {
                        return;
                    }
                    activeVideoView.setZOrderOnTop(!bRemotePage);
                    activeVideoView.setVisibility(View.VISIBLE);
                    activeVideoView.start();
                }
            });
        }


        activeVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                activeVideoView.setVisibility(View.VISIBLE);
                activeVideoView.start();
            }
        });
    }
    /**
     * Manager mode shows a mode-tip text and the mode video slot and hides the top toolbar. It
     * only selects the video and view; playback still needs startAnimation.
     */
    public void showManagerMode() {
        stopAnimation();
        nAniFileName = mEltadorDevice.getVideoFileName();
        nAniImageCount = 1;
        activeVideoView = im_mode_video;

        im_start_ani.setVisibility(View.INVISIBLE);
        im_mode_ani.setVisibility(View.VISIBLE);
        mode_tip.setVisibility(View.VISIBLE);
        mode_tip.setText(m_app.getString("C301A11"));
        top_toolbar.setVisibility(LinearLayout.INVISIBLE);
    }


    /**
     * Loads a fixed raw resource into im_mode_video, shifted 1200 pixels left, and starts it.
     * showAnimation calls this once per instance on API 26 to 29 while on the start video, and its
     * mode-video branch resets the shift to 0.
     */
    public void startAnimation2() {
        nImageIndex = 0;
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/2131755016");
        im_mode_video.setVideoURI(videoUri);
        im_mode_video.setTranslationX(-1200);

        if(Build.VERSION.SDK_INT < 26) {
            im_mode_video.setVisibility(View.VISIBLE);
            im_mode_video.requestFocus();
            im_mode_video.start();
        } else  {
            im_mode_video.setVisibility(View.VISIBLE);

            im_mode_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(activeVideoView == null) {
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
     * Limits the startAnimation2 call in showAnimation to the first start-video display.
     */
    boolean bFirstVideo = true;
    /**
     * Stops any video, then picks the clip for the current face. With no auto mode it uses the
     * start-video slot and hides the tip and toolbar. In an auto mode it uses the mode-video slot
     * and shows both. It then refreshes the tip and starts playback.
     */
    public void showAnimation() {
        stopAnimation();
        nAniFileName = mEltadorDevice.getVideoFileNameS5(bFaceCloth);
        nAniImageCount = 1;

        Log.d("Nice7", "動畫張數 nAniImageCount ="+nAniImageCount);
        if (mEltadorDevice.eltadorAutoMode == Eltador_Auto_Mode.Eltador_Auto_None) {
            im_start_video.setVisibility(View.VISIBLE);
            im_start_ani.setVisibility(View.INVISIBLE);
            im_mode_ani.setVisibility(View.INVISIBLE);
            im_mode_video.setVisibility(View.INVISIBLE);
            activeVideoView = im_start_video;
            activeImageView = im_start_ani;
            mode_tip.setVisibility(View.INVISIBLE);
            top_toolbar.setVisibility(LinearLayout.INVISIBLE);
            if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 29) {
                if (bFirstVideo) {
                    bFirstVideo = false;
                    im_mode_video.getLocationOnScreen(targetLocation);
                    startAnimation2();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 29) {
                im_mode_video.setTranslationX(0.0f);
            }
            im_mode_video.setVisibility(View.VISIBLE);
            im_start_video.setVisibility(View.INVISIBLE);
            im_mode_ani.setVisibility(View.INVISIBLE);
            im_start_ani.setVisibility(View.INVISIBLE);
            activeVideoView = im_mode_video;
            activeImageView = im_mode_ani;
            mode_tip.setVisibility(View.VISIBLE);
            top_toolbar.setVisibility(LinearLayout.VISIBLE);
        }
        updateHitMsg();
        startAnimation();
    }
    /**
     * Receives im_mode_video's on-screen position just before startAnimation2 first runs.
     */
    int[] targetLocation = new int[2];

    public void updateImage() {

    }

    /**
     * Moves the active video to the active image's position, dividing screen coordinates by the
     * base class's fScreenScale. Example: location (300, 600) with a scale of 1.5 gives X 200 and
     * Y 400. Both active views must be set.
     */
    public void moveVideoView() {
        int[] location = new int[2];
        activeImageView.getLocationOnScreen(location);
        int nX = (int)(location[0]/fScreenScale);
        int nY = (int)(location[1]/fScreenScale);
        activeVideoView.setX(nX);
        activeVideoView.setY(nY);
    }

    /**
     * Acts only while a video is active. It pauses it, hides both video views and the mode image,
     * and clears activeVideoView, so repeated calls do nothing and a pending onPrepared from
     * startAnimation returns without starting.
     */
    public void stopAnimation() {
        if(activeVideoView != null) {
            activeVideoView.pause();
            im_mode_video.setVisibility(View.INVISIBLE);
            im_start_video.setVisibility(View.INVISIBLE);
            im_mode_ani.setVisibility(View.INVISIBLE);
            activeVideoView = null;
        }
    }

    /**
     * Stops playback whenever the screen leaves view; onResume does not restart it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopAnimation();
        Log.d("Nice7","6666::onStop>>");
    }

    /**
     * Shows the power-cable alert. The dialog is shown first and its window content then replaced
     * by the shared alert layout at full width with a transparent background. OK closes it and
     * clears the device's isShowingPowerFaultAlert flag.
     */
    @Override
    public void showPowerCableDisconnect(){
        EditText et = new EditText(this);

        final android.app.AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(et)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvDesc = (TextView) alert_msg.findViewById(R.id.err_message);
        tvDesc.setText(m_app.getString("C100T10"));
        TextView tvTitle = (TextView) alert_msg.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T14"));
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOk(alert_msg);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()){
                    dialog.cancel();
                }
                if(mEltadorDevice != null) {
                    mEltadorDevice.isShowingPowerFaultAlert = false;
                }
            }
        });
    }
    /**
     * Job-finished alert in the same layout. OK tells the device object to clear its finished job
     * state.
     */
    @Override
    public void showJobFinished(){
        EditText et = new EditText(this);

        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvDesc = (TextView) alert_msg.findViewById(R.id.err_message);
        tvDesc.setText(m_app.getString("C100T07"));
        TextView tvTitle = (TextView) alert_msg.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T15"));
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOk(alert_msg);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()){
                    dialog.cancel();
                }
                if(mEltadorDevice != null) {
                    mEltadorDevice.cleanJobStateNotifyFinished();
                }
            }
        });
    }

    /**
     * Job-stopped alert. Only the message and title keys differ from showJobFinished, and OK makes
     * the same cleanJobStateNotifyFinished call.
     */
    @Override
    public void showJobStop(){
        EditText et = new EditText(this);

        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvDesc = (TextView) alert_msg.findViewById(R.id.err_message);
        tvDesc.setText(m_app.getString("C100T11"));
        TextView tvTitle = (TextView) alert_msg.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T14"));
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOk(alert_msg);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()){
                    dialog.cancel();
                }
                if(mEltadorDevice != null) {
                    mEltadorDevice.cleanJobStateNotifyFinished();
                }
            }
        });
    }

    @Override
    public void didReceiveData(WindowEltador eltadorDevice, ConcurrentHashMap<String, Object> data, int nError) {
        // A job-state report redraws the auto-mode buttons and restarts the video.
        if (eltadorDevice.isjobStateUpdate()) {
            updateAutoMode();
        }

        // New firmware info runs the hardware-version and upgrade checks.
        if(mEltadorDevice.isFWInfoUpdate()) {
            processFwInfo();
        }

        // eltador_auto_mode is the mode last drawn by updateAutoMode. A device mode change redraws
        // the screen and adopts the device's face; otherwise only a face change restarts the
        // video.
        if (eltador_auto_mode != mEltadorDevice.eltadorAutoMode) {
            updateAutoMode();
            bFaceCloth = mEltadorDevice.bFaceCloth;
            updateCleanDirectionStatus();
        } else if (mEltadorDevice.isCleanDirectionUpdate()){
            showAnimation();
        }

        // Switch changes refresh the water and double-clean images.
        if(mEltadorDevice.isDeviceSwitchStatusUpdate()) {
            updateSwitch();
        }
    }


    /**
     * Redraws the water button and the water icon from the water switch, and double-clean from the
     * 2X switch. While the device works, the face selector follows the face the device reports.
     */
    public void updateSwitch() {
        if(mEltadorDevice.bWaterSwitch) {
            btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
            ivWaterSwitch.setImageResource(R.drawable.icon_water_spray_on);
        } else  {
            btnWaterRemote.setImageResource(R.drawable.btn_water_off_normal);
            ivWaterSwitch.setImageResource(R.drawable.icon_water_spray_off);
        }

        if(mEltadorDevice.b2XSwitch) {
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);

        } else  {
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
        }
        if(mEltadorDevice.isWorking()) {
            bFaceCloth = mEltadorDevice.bFaceCloth;
            updateCleanDirectionStatus();
        }
    }
    /**
     * Informational alert raised once by doMainJob for spray-capable devices. OK only closes it.
     */
    public void showWaterAlert(){
        EditText et = new EditText(this);

        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvDesc = (TextView) alert_msg.findViewById(R.id.err_message);
        tvDesc.setText(m_app.getString("C100T05"));
        TextView tvTitle = (TextView) alert_msg.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C100T04"));
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOk(alert_msg);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()){
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * needOTA records that a forced upgrade is pending. oneTime ensures the forced-upgrade dialog
     * is posted at most once, and gotoUpgradeFW clears it.
     */
    boolean needOTA = false;
    boolean oneTime = true;
    String modelData = "";
    String versionData = "";
    /**
     * The first letter of the hardware version, compared case-insensitively, picks the path.
     * Example: "B12" means a forced upgrade, dialog posted once, unless an OTA already ran and
     * succeeded. "V1.3" compares required then suggested versions, once per instance via bHitFW.
     * "T..." and any other letter do nothing. Null or empty versions return early.
     */
    public void processFwInfo() {

        if(mEltadorDevice.hardwareVersion != null) {
            versionData = mEltadorDevice.hardwareVersion;
        }

        if (versionData == null || versionData.equals(""))
            return;

        // Safe from index errors because empty strings returned above.
        String sFirstChar = versionData.substring(0, 1).toLowerCase();
        if (sFirstChar.equals("b")) {
            if (m_app.bDoOTASuccess && m_app.bDoOTA) {
                Log.d("Nice7"," 77777m_app.bDoOTASuccess && m_app.bDoOTA");
            }  else {
                Log.d("Nice7"," 77777 !m_app.bDoOTASuccess && !m_app.bDoOTA");
                needOTA = true;
                if (oneTime) {
                    oneTime = false;
                    handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                }
            }
        } else if (sFirstChar.equals("v")) {
            if (!bHitFW) {
                bHitFW = true;
                if (doCheckFWVersion()) {
                    handler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
                } else if (doCheckFWSuggestVersion()) {
                    // A suggested upgrade is offered only while the application's per-device hint
                    // count allows it; both suggest-dialog buttons add to that count.
                    if (m_app.isNeedHitUpgradeFW(mEltadorDevice.macAddress)) {
                        handler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
                    }
                }
            }
        } else if (sFirstChar.equals("t")) {

        }
    }

    boolean bHitFW = false;
    boolean bStopUpdate = false;
    /**
     * True when the device reports sFWVersion and isFWVersionNew reports it as newer; false when
     * no version was reported.
     */
    public boolean doCheckFWVersion()
    {
        boolean bNeedUpgrade = false;
        if(mEltadorDevice.sFWVersion == null) {
            return false;
        }
        bNeedUpgrade = mEltadorDevice.isFWVersionNew(mEltadorDevice.sFWVersion);
        return bNeedUpgrade;
    }

    /**
     * Same test for sSuggestFWVersion, the optional upgrade level.
     */
    public boolean doCheckFWSuggestVersion()
    {
        boolean bNeedUpgrade = false;
        if(mEltadorDevice.sSuggestFWVersion == null) {
            return false;
        }
        bNeedUpgrade = mEltadorDevice.isFWVersionNew(mEltadorDevice.sSuggestFWVersion);
        return bNeedUpgrade;
    }

    /**
     * Forced-upgrade alert with only an OK choice, which opens settings set to start the upgrade.
     */
    private void showUpgradeFW(){
        EditText et = new EditText(this);

        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvDesc = (TextView) alert_msg.findViewById(R.id.err_message);
        tvDesc.setText(m_app.getString("A5-300A48"));
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOk(alert_msg);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()){
                    dialog.cancel();
                }

                // The settings screen, with AutoOTA set to "Y" so the upgrade starts at once.
                Intent intent = new Intent(S5EltadorMainControlActivity.this, EltadorDeviceSettingActivity.class);
                Bundle bundle=new Bundle();
                intent.putExtra("AutoOTA", "Y");
                needOTA = false;
                startActivity(intent);
            }
        });
    }

    /**
     * Opens settings with AutoOTA "Y". Clearing oneTime also stops later forced-upgrade dialogs
     * from this instance.
     */
    public void gotoUpgradeFW() {
        oneTime = false;
        Intent intent = new Intent(this, EltadorDeviceSettingActivity.class);
        Bundle bundle=new Bundle();
        intent.putExtra("AutoOTA", "Y");
        needOTA = false;
        startActivity(intent);
    }


    /**
     * Required-upgrade prompt. Declining closes the whole screen, so the device cannot be
     * controlled without upgrading. Accepting counts the hint for this device and opens the
     * upgrade.
     */
    public void showHitUpgradeFW() {
        EditText et = new EditText(this);

        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvHeader = (TextView) alert_msg.findViewById(R.id.tvTitle);
        tvHeader.setText("");

        TextView tvDesc = (TextView) alert_msg.findViewById(R.id.err_message);
        tvDesc.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = (LinearLayout) alert_msg.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOkCancel(alert_msg);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
                gotoUpgradeFW();
            }
        });
    }

    /**
     * Suggested-upgrade prompt. Both answers count the hint for this device, but only accepting
     * opens the upgrade; declining keeps the screen usable.
     */
    public void showHitSuggestUpgradeFW() {
        EditText et = new EditText(this);

        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvHeader = (TextView) alert_msg.findViewById(R.id.tvTitle);
        tvHeader.setText("");
        TextView tvDesc = (TextView) alert_msg.findViewById(R.id.err_message);
        tvDesc.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = (LinearLayout) alert_msg.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOkCancel(alert_msg);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
                gotoUpgradeFW();
            }
        });
    }

    /**
     * On disconnect, stops the video, shows the offline image and raises the BLE-off alert.
     */
    @Override
    public void deviceDisconnected() {
        stopAnimation();
        showOfflineView();
        showBLEPoweredOffAlert();
    }

    /**
     * Same handling as deviceDisconnected, but only when the device state really is disconnected.
     */
    @Override
    public void processDeviceOffline() {
        if (mEltadorDevice.isDeviceStateDisconnect() ) {
            stopAnimation();
            showOfflineView();
            showBLEPoweredOffAlert();
        }
    }

    /**
     * Offline look: the start image is shown, the mode image and top toolbar are hidden.
     */
    public void showOfflineView() {
        im_mode_ani.setVisibility(View.INVISIBLE);
        top_toolbar.setVisibility(LinearLayout.INVISIBLE);
        im_start_ani.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isMaincontrolActivity() {
        return true;
    }


    /**
     * Restarts the video, then records the drawn mode in eltador_auto_mode so didReceiveData can
     * detect changes. With no mode, all three auto buttons are normal and enabled and the method
     * returns. In a mode, only that mode's button stays enabled, drawn pressed, and updateHitMsg
     * may replace the tip set in the switch. Example: Left with bUseZTypeAnimation false sets
     * C101T09, then updateHitMsg sets C101T13.
     */
    public void updateAutoMode() {
        stopAnimation();
        showAnimation();
        eltador_auto_mode = mEltadorDevice.eltadorAutoMode;
        switch (mEltadorDevice.eltadorAutoMode) {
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

        updateHitMsg();

        iv_auto_left.setEnabled(mEltadorDevice.eltadorAutoMode == Eltador_Auto_Mode.Eltador_Auto_Left);
        iv_auto_top.setEnabled(mEltadorDevice.eltadorAutoMode == Eltador_Auto_Mode.Eltador_Auto_Top);
        iv_auto_right.setEnabled(mEltadorDevice.eltadorAutoMode == Eltador_Auto_Mode.Eltador_Auto_Right);
    }

    /**
     * Sets the tip for the current auto mode, choosing the variant key by bUseZTypeAnimation. With
     * no auto mode the tip is left unchanged.
     */
    public void updateHitMsg() {
        switch (mEltadorDevice.eltadorAutoMode) {
            case Eltador_Auto_Left:
                if(!mEltadorDevice.bUseZTypeAnimation) {
                    mode_tip.setText(m_app.getString("C101T13"));
                } else {
                    mode_tip.setText(m_app.getString("C101T09"));
                }
                break;
            case Eltador_Auto_Right:
                if(!mEltadorDevice.bUseZTypeAnimation) {
                    mode_tip.setText(m_app.getString("C101T15"));
                } else {
                    mode_tip.setText(m_app.getString("C101T11"));
                }
                break;
            case Eltador_Auto_Top:
                if(!mEltadorDevice.bUseZTypeAnimation) {
                    mode_tip.setText(m_app.getString("C101T14"));
                } else {
                    mode_tip.setText(m_app.getString("C101T10"));
                }
                break;
        }
    }

    /**
     * Selected cleaning face: true for the cloth face, false (the start value) for the tank face.
     * It is sent with turns and auto commands and picks the video clip.
     */
    Boolean bFaceCloth = false;
    /**
     * Last auto mode drawn by updateAutoMode, compared with the device's mode in didReceiveData.
     */
    Eltador_Auto_Mode eltador_auto_mode = Eltador_Auto_Mode.Eltador_Auto_None;
    /**
     * Draws the selected face pressed and sets its label. The unselected face and the background
     * are normal while idle and disabled while the device works, so the face cannot be changed
     * mid-job.
     */
    public  void updateCleanDirectionStatus() {
        if(bFaceCloth) {
            ivFaceCloth.setImageResource(R.drawable.btn_s5_back_press);
            tvFaceLabel.setText(m_app.getString("C101T18"));
            if(!mEltadorDevice.isWorking()) {
                ivFaceTank.setImageResource(R.drawable.btn_s5_front_normal);
                ivFaceBack.setImageResource(R.drawable.btn_s5_cloth_bg_normal);
            } else  {
                ivFaceTank.setImageResource(R.drawable.btn_s5_front_disable);
                ivFaceBack.setImageResource(R.drawable.btn_s5_cloth_bg_disable);
            }
        } else {
            ivFaceTank.setImageResource(R.drawable.btn_s5_front_press);
            tvFaceLabel.setText(m_app.getString("C101T17"));
            if(!mEltadorDevice.isWorking()) {
                ivFaceCloth.setImageResource(R.drawable.btn_s5_back_normal);
                ivFaceBack.setImageResource(R.drawable.btn_s5_front_bg_normal);
            } else  {
                ivFaceCloth.setImageResource(R.drawable.btn_s5_back_disable);
                ivFaceBack.setImageResource(R.drawable.btn_s5_front_bg_disable);
            }
        }
    }

    /**
     * Closes the remote overlay if it is open.
     */
    public void hideRemote() {
        if(bRemotePage) {
            backMainPage();
        }
    }

    /**
     * Function-data URL: the device's sFWInfoURL prefix with the file name appended directly, so
     * the prefix must end with a path separator. Content test mode picks the test file. Example:
     * prefix "X/" gives "X/S6Pro_Function_info.txt".
     */
    public String getAdInfoURL() {
        String sFileName = "S6Pro_Function_info.txt";
        if (m_app.isContenTestMode()) {
            sFileName = "S6Pro_Function_info_test.txt";
        }
        sFileName = mEltadorDevice.sFWInfoURL+ sFileName;
        return sFileName;
    }
    /**
     * Starts the background fetch and clears bServerTimeout so this fetch's result is kept.
     */
    public void downloadModelInfo() {
        DownloadModelInfoTask task = new DownloadModelInfoTask();
        String sURL = getAdInfoURL();
        bServerTimeout = false;
        task.execute(sURL);
    }

    /**
     * jsonModel holds the function data used by checkModelStatus. jsonModelWeb holds the last
     * downloaded copy. bGetModel limits the download to once per instance.
     */
    JSONObject jsonModel = null;
    JSONObject jsonModelWeb = null;
    boolean bGetModel = false;
    /**
     * Returns true only when stored text exists and parses as JSON, leaving it in jsonModel and
     * writing the same text back. Missing, empty or malformed data returns false, and the caller
     * falls back to the bundled asset.
     */
    public Boolean readFunData() {
        String sJson = loadFunctionData();
        if(sJson == null) {
            return false;
        }
        try {
            jsonModel = new JSONObject(sJson);
            if(jsonModel != null) {
                saveFunctionData(sJson);
                return true;
            }
        } catch (JSONException err){
            Log.e("JSONException", "Error: " + err.toString());
        }
        return false;
    }

    /**
     * Serializes reads and writes of the stored function data between the download task's save and
     * readFunData.
     */
    public Object dataLock = new Object();
    /**
     * Treats a missing and an empty stored value alike and returns null for both.
     */
    public String loadFunctionData() {
        synchronized (dataLock) {
            String sData = null;
            TinyDB tinyDB = new TinyDB(this);
            sData = tinyDB.getString("S6_FunData");
            if(sData == null) {
                return null;
            }
            if(sData.length() ==0) {
                return null;
            }
            return sData;
        }
    }

    public void saveFunctionData(String sJson) {
        synchronized (dataLock) {
            TinyDB tinyDB = new TinyDB(this);
            tinyDB.putString("S6_FunData", sJson);
        }
    }

    /**
     * Uses SprayAdjustment from jsonModel. If isFWVersionNew reports its FW_Version as newer, the
     * task is sent without the dialog. Otherwise each comma-separated region number is compared
     * with the current region index, and an entry of 8888 matches any region. Example: "3,5" with
     * region 5 opens the soak dialog, which sends only on OK. No match, or missing JSON keys,
     * sends at once.
     */
    public void checkModelStatus() {
        int nCurrentCountry = m_app.getCurrentRegIndex();
        try {
            JSONObject soakPresure = jsonModel.getJSONObject("SprayAdjustment");
            String fwVersion = soakPresure.getString("FW_Version");
            String countries = soakPresure.getString("country");

            if(mEltadorDevice.isFWVersionNew(fwVersion)) {
                useDefaultFun();
                return;
            }

            String[] arr = countries.split(",");
            for (int j = 0; j < arr.length; j++) {
                int nZoneNo = Integer.valueOf(arr[j]);
                if (nCurrentCountry == nZoneNo || nZoneNo == 8888) {
                    bNeedShowSoakPage = true;
                    showSoakPage();
                    return;
                }
            }

            sendAutoSoakCommand();
        } catch (JSONException err){
            sendAutoSoakCommand();
            return;
        }
    }

    TextView tvRelativHumidity;
    TextView tvRelativHumidityDesc;
    TextView tvSoakTimes;
    TextView tvSoakHitMsg;
    int nSoakTimes = 1;
    Boolean bNeedShowSoakPage = false;
    /**
     * Builds the soak dialog in the same show-then-replace-content way as the alerts. It wires the
     * scroll snapping, and Cancel drops the pending auto task while OK sends it with the chosen
     * soak count. Each opening resets the count to 1.
     */
    public void showSoakPage() {
        EditText et = new EditText(this);
        final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window alert_msg = dialog.getWindow();
        alert_msg.setContentView(R.layout.s6_soak_page);
        WindowManager.LayoutParams ad_params = alert_msg.getAttributes();
        ad_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert_msg.setAttributes(ad_params);
        alert_msg.setBackgroundDrawableResource(android.R.color.transparent);

        tvRelativHumidity = alert_msg.findViewById(R.id.tvRelativHumidity);
        tvSoakTimes = alert_msg.findViewById(R.id.tvSoakTimes);
        tvRelativHumidityDesc = alert_msg.findViewById(R.id.tvRelativHumidityDesc);
        tvSoakHitMsg = alert_msg.findViewById(R.id.tvSoakHitMsg);

        TextView tvTitle = alert_msg.findViewById(R.id.msg_title);
        tvTitle.setText(m_app.getString("C102T01"));
        tvSoakTimes.setText(m_app.getString("C102T02"));
        tvSoakHitMsg.setText(m_app.getString("C101T22"));
        tvRelativHumidity.setText(m_app.getString("C101T21"));

        // nPageSize takes the hint image's height before every draw, though onScrollEnd overwrites
        // it with 42dp before using it.
        ImageView sensor_hit1 = (ImageView)alert_msg.findViewById(R.id.sensor_hit1);
        //創建一個 ViewTreeObserver
        ViewTreeObserver observer = sensor_hit1.getViewTreeObserver();
        //向它添加 OnPreDrawListener 控制項
        observer.addOnPreDrawListener (new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                //獲取 imageView 的高度
                nPageSize = sensor_hit1.getHeight();
                Log.d("Nice7","GLC300 ImageView 的高度 nPageSize=" + nPageSize);
                return true;
            }
        });

        LinearLayout llNo = (LinearLayout) alert_msg.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) alert_msg.findViewById(R.id.llSure);
        initOkCancel(alert_msg);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                sendAutoSoakCommand();
            }
        });

        hit_scroll_view = alert_msg.findViewById(R.id.hit_scroll_view);

        // Detects the end of scrolling by comparing scrollY between draws. The first draw records
        // it, a changed value records the new one, and an unchanged value between two draws counts
        // as stopped, calls onScrollEnd and resets. The field name says X but it stores the
        // vertical position.
        ViewTreeObserver.OnPreDrawListener scrollListener = new ViewTreeObserver.OnPreDrawListener() {
            private int initialScrollX = -1;

            @Override
            public boolean onPreDraw() {
                if (initialScrollX == -1) {
                    initialScrollX = hit_scroll_view.getScrollY();
                    Log.d("Nice7","GLC300 開始滾");

                } else if (initialScrollX != hit_scroll_view.getScrollY()) {
                    initialScrollX = hit_scroll_view.getScrollY();
                    Log.d("Nice7","GLC300 滾動中");
                } else {
                    Log.d("Nice7","GLC300 滾動結束");
                    onScrollEnd();
                    initialScrollX = -1;
                }
                return true;
            }
        };

        hit_scroll_view.getViewTreeObserver().addOnPreDrawListener(scrollListener);

        // Returning false lets the ScrollView still handle the touch; lifting the finger also runs
        // onScrollEnd.
        hit_scroll_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 在這裡處理滑動事件結束的操作
                    handleTouchUp();
                }
                return false;
            }
        });
        nSoakTimes = 1;
        updateSoakState();
    }

    private void handleTouchUp() {
        Log.d("Nice7","GLC300 handleTouchUp");
        onScrollEnd();
    }

    /**
     * Snaps to the nearest 42dp page, rounding to half a page. Example at density 2: a page is
     * 84px, so scrollY 130 gives (130+42)/84 = 2, and scrollY 40 gives 0. The same page only
     * scrolls back into alignment; a new page also updates the soak count.
     */
    private void onScrollEnd() {
        int nCurrentPageSize = 42;
        int nPadding = 4;
        int nDpPageSize = dpToPixels(this, nCurrentPageSize);
        int nDpPadding = dpToPixels(this, nPadding);
        nPageSize = nDpPageSize;
        int nScrollY = hit_scroll_view.getScrollY();
        int nNewPage= (nScrollY + nPageSize / 2) / nPageSize;
        if (nCurrentPage == nNewPage) {
            int nTargetX = nCurrentPage * nPageSize + nDpPadding;
            Log.d("Nice7", "GLC300 onScrollEnd scrollTo targetScrollX=" + nTargetX);
            handler.sendEmptyMessage(handler_key.SCROLL_TO_PAGE_ONLY.ordinal());
        }   else {
            onPageChange(nNewPage);
        }
        Log.d("Nice7","GLC300 滾動結束 scrollX="+nScrollY + "pixels=" + nDpPageSize);
    }

    /**
     * Auto task chosen by the last accepted auto button. sendAutoSoakCommand reads it later,
     * possibly after the soak dialog closes.
     */
    ELTADOR_REMOTE_TASK nowTask = ELTADOR_REMOTE_TASK.ELTADOR_TASK_NONE;
    int nLastScrollX = 0;
    int nCurrentPage = 0;

    /**
     * Ignores the current page. Otherwise it stores the page and posts SCROLL_TO_PAGE, which
     * scrolls and updates the soak count.
     */
    public void onPageChange(int nNewPage) {
        if(nCurrentPage == nNewPage) {
            return;
        }
        nCurrentPage = nNewPage;
        Log.d("Nice7", "GLC300 onPageChange");
        handler.sendEmptyMessage(handler_key.SCROLL_TO_PAGE.ordinal());
    }

    /**
     * Sends the pending auto task with the face and a zero-based soak count, so nSoakTimes 1 sends
     * 0. Other nowTask values send nothing. Devices that do not report status get a local redraw;
     * others redraw when their status arrives.
     */
    public void sendAutoSoakCommand() {
        switch (nowTask){
            case ELTADOR_TASK_AUTO_TOP:
                mEltadorDevice.autoUpCommandSoak(bFaceCloth, nSoakTimes -1);
                break;
            case ELTADOR_TASK_AUTO_LEFT:
                mEltadorDevice.autoLeftCommandSoak(bFaceCloth, nSoakTimes -1);
                break;
            case ELTADOR_TASK_AUTO_RIGHT:
                mEltadorDevice.autoRightCommandSoak(bFaceCloth, nSoakTimes -1);
                break;
        }
        if(!mEltadorDevice.bSupportStatusUpdate) {
            updateAutoMode();
        }
    }

    /**
     * Reads an asset whole, sized by available(), and decodes it as UTF-8. An IOException gives
     * null.
     */
    public String loadJSONFromAsset(Context context, String sInfoFile) {
        String json = null;

        try {
            InputStream inputStream = context.getAssets().open(sInfoFile);
            int fileSize = inputStream.available();
            byte[] buffer = new byte[fileSize];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch(IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Fallback when no function data is stored. It resets the soak count and parses the bundled
     * file; a parse error falls through to sending the task without the dialog.
     */
    public void loadLocalModel() {
        nSoakTimes = 1;
        String sJson = loadJSONFromAsset(this, "S6Pro_Function_info.txt");
        try {
            jsonModel = new JSONObject(sJson);
            if(jsonModel != null) {
                checkModelStatus();
                return;
            }
        } catch (JSONException err){
            err.printStackTrace();
        }
        sendAutoSoakCommand();
    }

    /**
     * Shows the humidity range for the soak level: 1 gives "50-70%", 2 gives "30-50%", and any
     * other value gives "30↓%".
     */
    public  void updateSoakState() {
        String sText = "";
        switch (nSoakTimes) {
            case 1:
                sText = "50-70%";
                break;
            case 2:
                sText = "30-50%";
                break;
            default:
                sText = "30↓%";
                break;
        }

        tvRelativHumidityDesc.setText(sText);
    }

    /**
     * Scrolls the hint list to nCurrentPage times 42dp plus 4dp padding. Example at density 2:
     * page 1 gives 84 + 8 = 92 pixels.
     */
    public void gotoPageOnly() {
        int nCurrentPageSize = 42;
        int nPadding = 4;
        int nDpPageSize = dpToPixels(this, nCurrentPageSize);
        int nDpPadding = dpToPixels(this, nPadding);
        int targetX = nCurrentPage * nDpPageSize + nDpPadding;
        Log.d("Nice7", "GLC300 gotoPage targetScrollX=" + targetX);
        hit_scroll_view.scrollTo(0, targetX);
    }

    /**
     * Aligns to the page, then maps it to a soak level: page 0 is level 1, page 1 is level 2.
     */
    public void gotoPage() {
        gotoPageOnly();
        updatePageControl();
        nSoakTimes = nCurrentPage +1;
        updateSoakState();
    }


    int nPageSize = 80;
    public void updatePageControl() {

    }

    // 将 dp 转换为像素
    public int dpToPixels(Context context, float dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;

    }

    private void startTimer() {
    }

    private void stopTimer() {
    }

    public void UpdateUI() {

    }

    /**
     * Reset by downloadModelInfo; when true, the finished download's result is discarded.
     */
    boolean bServerTimeout = false;
    /**
     * Fetches function-data text off the main thread and joins lines with newlines; any exception
     * makes the result false. onPostExecute runs on the main thread and stores valid JSON but does
     * not replace jsonModel, so the new data is used from the next readFunData.
     */
    private class DownloadModelInfoTask extends AsyncTask<String, Void, Boolean> {
        int errType = 0;
        String sAdJson = "";
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                // This static setting turns off redirect following for every HttpURLConnection in
                // the process, not only this request.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(urls[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();

                String inputLine = "";
                try {
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                } finally {
                    in.close();
                }
                sAdJson = sb.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(bServerTimeout) {
                Log.d("8888","bServerTimeout");
                return;
            }
            if(success) {
                try {
                    jsonModelWeb = new JSONObject(sAdJson);
                    if(jsonModelWeb != null) {
                        saveFunctionData(sAdJson);
                        return;
                    }
                } catch (JSONException err){
                    Log.e("JSONException", "Error: " + err.toString());
                }
            }
        }
    }

    /**
     * Handler message codes. Senders pass ordinal() as the message's what, and handleMessage maps
     * it back with values(), so both sides stay in step while the enum order is unchanged. Codes
     * without a case are ignored.
     */
    private static enum handler_key {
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
        SHOW_OFFLINE_PAGE,
        SCROLL_TO_PAGE,
        SCROLL_TO_PAGE_ONLY;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread, so work posted from device or network callbacks runs on the UI thread.
     */
    Handler handler = new Handler() {
        private AlertDialog myDialog;
        private TextView dialog_name;

        @Override
        public void handleMessage(Message msg) {
            // A what value outside the enum's range would throw here, so only handler_key ordinals
            // may be sent.
            handler_key whatValue = handler_key.values()[msg.what];
            super.handleMessage(msg);
            switch (whatValue) {
                case LOAD_LOCAL_FUN_FILE:
                    loadLocalModel();
                    break;
                case CHECK_MODEL_STATUS:
                    checkModelStatus();
                    break;
                case DOWNLOAD_MODE_INFO:
                    downloadModelInfo();
                    break;
                case UPDATE_BTN:
                    updateBtn();
                    break;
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
                case UPDATE_IMAGE:
                    updateImage();
                    break;
                case SHOW_WATER_ALERT:
                    showWaterAlert();
                    break;
                case UPDATE_AUTO_MODE:
                    updateAutoMode();
                    break;

                case SCROLL_TO_PAGE:
                    gotoPage();
                    break;
                case SCROLL_TO_PAGE_ONLY:
                    gotoPageOnly();
                    break;
            }
        }
    };
}
