/*
 * Runs the main control screen for one robot cleaner. It shows the current clean mode on a round
 * pad image, switches modes when the pad is touched, edits custom cleaning parameters in a dialog
 * and enables or disables navigation by device state. Device reports enter through didReceiveData,
 * which lets the base class parse them and then runs UpdateUI on the main thread, directly or
 * through the handler. UpdateUI reacts to error codes, firmware version prefixes, clean mode,
 * cleaning parameters and audio. The doMainJob hook loads combined map data and sends the default
 * room name; checkFinishMainJob sets bMainJobFinish only when both are done, which unlocks the
 * controls and starts the heartbeat.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.publicfile.SharePreference;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.calverex.smart.android.device.api.IPropertyCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fields and calls not declared here (mLEGEEDevice, m_app, view_state, mapInitConfig, handlerNice,
 * bGetStatusOK, nLastCleanMode and the state machine driven by processViewState) come from
 * ShowFirst7DialogBaseActivity and its ancestors.
 */
public class MainControlD7Activity extends ShowFirst7DialogBaseActivity {

    /**
     * Mode numbers are the indexes of the pad polygons built in setupPolygonArray, and
     * processCleanModeChange sends them to the device as they are. Of these constants only
     * CLEAN_MODE_CUSTOMER (7) is read in this class, to open the custom parameter dialog.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;

    Toolbar toolbar;
    ImageView imSchedule, imHistory, btnNext, imStart;
    ImageView btnSelectArea;
    /**
     * Measured in onWindowFocusChanged and turned into the two ratios. Until the first focus
     * change the ratios stay 1.0, so touch points are used unscaled.
     */
    int mMainImageViewWidth;
    int mMainImageViewHeight;
    float fWidthRatio = 1.0f;
    float fHeightRatio = 1.0f;
    String token;
    String uid;
    int type = -1;
    /**
     * Forwarded to the map screens as the "LEGEEList" extra.
     */
    ArrayList<LEGEE> deviceList = null;
    /**
     * Recomputed by updateUIByDevice; true only when the device is ready, the network is fine, no
     * upgrade is pending and the main job has finished.
     */
    boolean online = true;
    /**
     * The bitmap currently shown on imStart. updateCleanMode recycles it before decoding the next
     * one, so no other view may keep a reference to it.
     */
    Bitmap cleanModeBitmap = null;
    /**
     * Nine hit areas of the pad. The list index is the returned mode: 0 to 7 are clean modes and 8
     * is the centre area used for the hidden engineering tap sequence.
     */
    public List<CurvePoints> itemscurveLastPoints = new ArrayList<CurvePoints>();
    Intent intent;
    private TextView deviceName;
    TextView deviceStatus;
    TextView device;
    String modelData = "";
    String versionData = "";
    /**
     * While true, updateUIByDevice keeps start and schedule disabled but leaves settings usable,
     * and doMainJob and doProcessJobTimeout return early. The upgrade paths clear it.
     */
    boolean needOTA = false;
    /**
     * Limits the forced upgrade dialog to one showing per resume: onResume sets it, and queuing
     * that dialog or calling gotoUpgradeFW clears it.
     */
    boolean oneTime = true;
    /**
     * Latch so the error dialog is queued once. Once set, processCleanModeChange ignores mode
     * touches; nothing in this class clears it.
     */
    boolean bStatusErrorCode = false;
    /**
     * Makes the firmware version comparison run only for the first "v" version report seen by this
     * instance.
     */
    boolean bHitFW = false;
    /**
     * Set when the device reports an OTA state. didReceiveData then drops all data, and the back
     * key goes straight to backMainPage instead of backprocess.
     */
    boolean bStopUpdate = false;
    /**
     * Set after sendCommandCleanBar so the next cleaning-parameter update hides the progress it
     * showed.
     */
    boolean bSendCleanBarChange = false;
    /**
     * True while the custom mode dialog is open; only then are its seek bars refreshed from device
     * data, because its view fields are bound only when the dialog is built.
     */
    boolean bShowCustom = false;
    /**
     * Set after the room-name command is sent. The device's acknowledgement in didReceiveData is
     * acted on only while this is true.
     */
    boolean bSendLanguageCommand = false;
    boolean bSendRoomDefaultName = false;
    /**
     * Set when a mode command is posted, so the next mode report hides the progress. onResume
     * clears it.
     */
    boolean bSendCleanMode = false;
    /**
     * Copy of online; updateMapEditBtn and updateNextBtn read it to decide whether the map buttons
     * may be enabled.
     */
    boolean bBtnEnable = true;
    /**
     * One of the two conditions checkFinishMainJob needs, together with bSendRoomDefaultName.
     */
    boolean bGetCombineDataOK = false;
    SharePreference sh;
    int nTime = 1;
    ImageView imSetting;
    ImageView imHelp;
    /**
     * Starts false, so updateUIByDevice keeps all controls disabled until checkFinishMainJob sees
     * both parts of the main job done.
     */
    Boolean bMainJobFinish = false;
    /**
     * Makes the audio upgrade prompt check run once per activity instance.
     */
    boolean bHitLuLuAudio = false;

    TextView tv_spray, tv_suction, tv_brush, tv_wlk, toolbar_title_clean_mode;
    TextView suctiontx, brushtx, wlktx;
    SeekBar suctionSB, sparySB, brushSB, wlkSB;
    ImageView ivSpray;
    CheckBox cbMonth;
    TextView tvMonth;

    RelativeLayout layoutTip;
    TextView tvTip;


    /**
     * Message codes for handler. Senders pass ordinal() as msg.what and handleMessage maps it back
     * with values(), so reordering the constants changes what every sent message does. DISCONNECT,
     * UNBOUND and TOCONTROL have no case in handleMessage and are ignored.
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

        UPDATE_MAP_EDIT_BTN,

        HIDE_TIP,

        TOAST,

        SHOW_OFFLINE_PAGE,
    }

    private void initData() {

    }

    /**
     * Created while the activity is constructed, so the no-argument Handler binds to the main
     * looper. Timer threads and device callbacks send codes here so that dialogs and view changes
     * run on the main thread.
     */
    Handler handler = new Handler() {
        private TextView dialog_name;
        private AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A msg.what outside the enum range throws ArrayIndexOutOfBoundsException here.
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

                case SHOW_ERROR_CODE:
                    showErrorCode();
                    break;

                case TOAST: {
                    // TOAST needs a non-null msg.obj, since toString is called on it.
                    Toast.makeText(MainControlD7Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                }
                case SHOW_Engineering_MODE: {
                    gotoEngineeringMode();
                    break;
                }
                case DIRECT_SHOW_Engineering_MODE: {
                    onEngineeringMode();
                    break;
                }
                case GOTO_MAP_PAGE: {
                    gotoMapPageSelectArea();
                    break;
                }
                case UPDATE_MAP_EDIT_BTN: {
                    updateMapEditBtn();
                    break;
                }

                case HIDE_TIP: {
                    hidTipMessage();
                    break;
                }
                case SHOW_OFFLINE_PAGE: {
                    // Reads sHotSpotInfo when the message is handled; getDeviceInfo assigns it
                    // before sending this code.
                    showOfflinePage(sHotSpotInfo);
                    break;
                }
            }
        }
    };

    /**
     * Shows a password dialog for engineering mode. The input is lower-cased and compared with two
     * fixed values, which store SUPER_KEY 0 or 1 in TinyDB before opening the engineering screen.
     * Any other input only reveals the error text and leaves the dialog open.
     */
    void gotoEngineeringMode() {
        AlertDialog alertDialog;
        // An EditText given to the builder makes AlertDialog keep its window able to show the soft
        // keyboard, which the password field needs. The content is replaced after show() because
        // AlertDialog installs its own layout when it is first shown, and that would overwrite a
        // layout set earlier.
        alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.password_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView incorrectPwd = (TextView) window.findViewById(R.id.incorrectpwd);
        EditText pwdEdit = (EditText) window.findViewById(R.id.pwd_edit);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        // The error text starts hidden and is revealed only after a wrong entry.
        incorrectPwd.setVisibility(View.INVISIBLE);//隐藏密码错误信息

        final AlertDialog dialog = alertDialog;
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toLowerCase uses the default locale, so the comparison ignores letter case.
                if (pwdEdit.getText().toString().toLowerCase().equals("legee")) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    TinyDB tinyDB = new TinyDB(MainControlD7Activity.this);
                    tinyDB.putInt("SUPER_KEY", 0);
                    onEngineeringMode();
                } else if (pwdEdit.getText().toString().toLowerCase().equals("legeesuper")) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    TinyDB tinyDB = new TinyDB(MainControlD7Activity.this);
                    tinyDB.putInt("SUPER_KEY", 1);
                    onEngineeringMode();
                } else {
                    incorrectPwd.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Prompt for a newer firmware. Cancel closes this screen through finish(); confirm records a
     * prompt for the device MAC with addHitUpgradeFWCount and opens the upgrade flow.
     */
    public void showHitUpgradeFW() {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView dialog_Title = (TextView) window.findViewById(R.id.tvTitle);
        dialog_Title.setText("");

        TextView errText = (TextView) window.findViewById(R.id.err_message);
        errText.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        final AlertDialog dialog = alertDialog;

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
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                gotoUpgradeFW();
            }
        });

    }

    /**
     * Prompt for a suggested firmware. Both buttons record a prompt for the device MAC with
     * addHitUpgradeFWCount; only confirm opens the upgrade flow, and cancel leaves the user on
     * this screen.
     */
    public void showHitSuggestUpgradeFW() {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView dialog_Title = (TextView) window.findViewById(R.id.tvTitle);
        dialog_Title.setText("");

        TextView errText = (TextView) window.findViewById(R.id.err_message);
        errText.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        final AlertDialog dialog = alertDialog;

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                gotoUpgradeFW();
            }
        });

    }

    /**
     * Appends the error code in lower-case hex, so a code of 18 is shown as "0x12".
     */
    private void showErrorCode() {
        Log.d("Nice7", " showErrorCode");
        String sError = String.format(Locale.ENGLISH, "%s 0x%x", m_app.getString("A9900T02"), mLEGEEDevice.data_status_error_code);
        showFailMsg(sError);
    }

    /**
     * Sets the enabled state and images of the controls from device readiness, status, network,
     * main-job and OTA state, then hands the map buttons to updateMapEditBtn through the handler.
     * The pad image is rebuilt only when imStart's enabled state actually flips, so routine
     * refreshes don't decode the bitmap again.
     */
    @Override
    protected void updateUIByDevice() {
        boolean bOldEnable = imStart.isEnabled();
        Log.d("Nice7", " updateUIByDevice>> bGetStatusOK=" + bGetStatusOK + isDeviceReady() + isNetworkConnectionFine());
        // Any missing condition, or an unfinished main job, disables start, schedule, settings and
        // next.
        if (!(this.isDeviceReady() && bGetStatusOK && this.isNetworkConnectionFine()) || !bMainJobFinish) {
            Log.d("Nice7", " updateUIByDevice online = false imSetting.setEnabled(false);");
            online = false;
            imStart.setImageResource(R.drawable.d7_talent_disable);
            imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
            imSetting.setImageResource(R.drawable.top_bar_maintenance_disable);
            deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            btnNext.setImageResource(R.drawable.button_next_dis);
            imSetting.setEnabled(false);

        } else {
            online = true;
            Log.d("Nice7", " updateUIByDevice online = true");
            // With an upgrade pending, settings stay enabled so the user can reach the upgrade,
            // while start and schedule remain disabled.
            if (needOTA) {
                Log.d("Nice7", " updateUIByDevice needOTA");
                online = false;
                imStart.setImageResource(R.drawable.d7_talent_disable);
                imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
                deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                btnNext.setImageResource(R.drawable.button_next_dis);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                imSetting.setEnabled(true);
            } else {
                Log.d("Nice7", " updateUIByDevice setEnabled(true)");
                imSchedule.setImageResource(R.drawable.top_bar_scheduler);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                deviceName.setTextColor(getResources().getColor(R.color.fontcolor));
                btnNext.setImageResource(R.drawable.button_next_n);
                imSetting.setEnabled(true);
            }
        }
        online &= bMainJobFinish;
        Log.d("Nice7", " updateUIByDevice imStart.setEnabled(online); online=" + online);
        imStart.setEnabled(online);
        imSchedule.setEnabled(online);

        // The map buttons are updated through the handler after this method returns, using this
        // copied flag.
        bBtnEnable = online;
        handler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());

        deviceName.setText(mLEGEEDevice.name);

        boolean bNewEnable = imStart.isEnabled();
        if (bOldEnable != bNewEnable) {
            updatePadImage();
        }
    }

    /**
     * An enabled pad shows the device's current mode image; a disabled one shows the disabled
     * artwork.
     */
    public void updatePadImage() {
        if (imStart.isEnabled()) {
            updateCleanMode();
        } else {
            imStart.setImageResource(R.drawable.d7_talent_disable);
        }
    }

    /**
     * Binds the toolbar and the main views. In the US area the schedule button is hidden.
     */
    public void initView() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imSchedule = (ImageView) findViewById(R.id.schedule);
        imHistory = (ImageView) findViewById(R.id.history);
        imSetting = (ImageView) findViewById(R.id.setting);
        imStart = (ImageView) findViewById(R.id.im_startclean);
        imHelp = (ImageView) findViewById(R.id.help);

        deviceName = (TextView) findViewById(R.id.device_name);
        deviceStatus = findViewById(R.id.clean_mode);
        btnNext = (ImageView) findViewById(R.id.btnnext);
        btnSelectArea = (ImageView) findViewById(R.id.btnSelectArea);

        layoutTip = (RelativeLayout) findViewById(R.id.layoutTip);
        tvTip = findViewById(R.id.tvTip);


        if (m_app.isUSArea()) {
            imSchedule.setVisibility(View.GONE);
        }

    }

    /**
     * Stores EngineeringMode = 1 so later tap sequences in onEngClick open the engineering screen
     * without asking for the password again.
     */
    public void onEngineeringMode() {
        TinyDB tinyDB = new TinyDB(this);
        tinyDB.putInt("EngineeringMode", 1);
        Intent intent = new Intent(this, NewEngineeringD7Activity.class);
        startActivity(intent);
    }

    private void initEvent() {

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        backprocess();
                    }
                });

        btnNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        type = 0;
                        if (!isValidClick()) {
                            return;
                        }
                        gotoMapPage();

                    }
                });

        // Every branch opens the map screen. The only difference is that bGotoSelectArtea is set
        // when the map type isn't 2 and the device isn't aligning.
        btnSelectArea.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        type = 0;
                        if (!isValidClick()) {
                            return;
                        }
                        if (mapInitConfig.nMapType != 2) {
                            if (!isDeviceAligning()) {
                                m_app.bGotoSelectArtea = true;
                                gotoMapPage();
                            } else {
                                gotoMapPage();
                            }
                        } else {
                            gotoMapPage();
                        }
                    }
                });


        // Only ACTION_DOWN is handled. Returning true consumes the whole gesture, so the mode
        // changes once per touch, not again on move or up. Example: on a 600-pixel view both
        // ratios are about 0.556, so a touch at (300, 150) maps to (540, 270), which lies inside
        // polygon 0.
        imStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] location = new int[2];
                    imStart.getLocationOnScreen(location);
                    // Coordinates are truncated to int before and after scaling; location is
                    // filled but the hit test uses view-relative points.
                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    int ix, iy;
                    ix = (int) (x / fWidthRatio);
                    iy = (int) (y / fHeightRatio);
                    Log.d("Nice7", " imageX=" + ix + " imageY=" + iy);
                    Point point = new Point(ix, iy);
                    processCleanModeChange(point);
                }
                return true;
            }

        });

        imSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidClick()) {
                    return;
                }
                onSchedule();

            }
        });
        imHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidClick()) {
                    return;
                }
                Intent intent = new Intent(MainControlD7Activity.this, RecordListD7Activity.class);
                startActivity(intent);
            }
        });

        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidClick()) {
                    return;
                }
                intent = new Intent(MainControlD7Activity.this, DeviceSetting7Activity.class);
                startActivity(intent);
            }
        });

        imHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidClick()) {
                    return;
                }
                Intent intent = new Intent(MainControlD7Activity.this, InstructionActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onSchedule() {
        intent = new Intent(MainControlD7Activity.this, D7NewScheduleActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance isn't rebuilt; the app is restarted instead and the rest of onCreate
        // is skipped.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        sh = SharePreference.getInstance(this);
        SDKLog.c("MainControlD7Activity onCreate ");
        super.onCreate(savedInstanceState);
        this.pageName = LEGEE.UIPageName.Page_Main_Control;
        setContentView(R.layout.activity_main_control_d7);
        m_app.bNoneNetworkBack = false;
        // Registers this screen in the application object so other code can reach it.
        m_app.mainControlContext = this;

        // ------设置ToolBar------------------------------
        initView();
        // -------------Get the token-------------------------------
        sh = SharePreference.getInstance(this);
        // Read once here and forwarded to the map screens; onNewIntent replaces the intent but
        // doesn't read them again.
        token = getIntent().getStringExtra("Token");
        uid = getIntent().getStringExtra("Uid");
        initDevice();
        initEvent();
        initData();
        // The pad polygons must exist before the first touch reaches getModeCleanSelect.
        setupPolygonArray();
    }

    /**
     * After the base class sets up the device, the controls are refreshed at once; with
     * bMainJobFinish still false they start disabled.
     */
    @Override
    protected void initDevice() {
        super.initDevice();
        updateUIByDevice();
    }

    @Override
    public void onBackPressed() {
        if (bStopUpdate) {
            backMainPage();
        } else {
            backprocess();
        }
    }

    /**
     * Does nothing while the progress can't be cancelled. Otherwise it stops the main-job check,
     * stops the device and drops its listener, closes eltador if one is open, then finishes.
     */
    public void backprocess() {
        if (!isCanCancelProgress()) {
            return;
        }
        stopCheckMainJob();

        this.mLEGEEDevice.stopDevice();
        this.mLEGEEDevice.mListener = null;

        if (m_app.eltador != null) {
            m_app.eltador.exit();
            m_app.eltador = null;
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The ratios map view pixels into the 1080x1080 space of the pad polygons. For a 540-pixel
        // view the ratio is 0.5, so a touch at 270 maps to 540.
        mMainImageViewWidth = imStart.getWidth();
        mMainImageViewHeight = imStart.getHeight();
        // Example: a 810-pixel view gives ratio 0.75, so a touch at 405 maps to 540.
        fWidthRatio = mMainImageViewWidth / 1080.0f;
        fHeightRatio = mMainImageViewHeight / 1080.0f;
    }

    @Override
    protected void onResume() {
        Log.d("Nice7", "6666 MainControlD7Activity::onResume>>");
        super.onResume();
        // Each return to this screen allows the forced upgrade dialog once more and forgets a
        // pending mode command, then restarts the state machine at the network status check.
        oneTime = true;
        bSendCleanMode = false;

        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();

        Log.d("Nice7", "6666 MainControlD7Activity::onResume<<");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Nice7", "6666MainControlD7Activity::onStop>>");
    }

    @Override
    protected void onPause() {
        Log.d("Nice7", "6666MainControlD7Activity::onPause>>");
        super.onPause();
    }

    /**
     * Unsubscribes and detaches both listeners so device callbacks no longer reach this destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        Log.d("Nice7", "6666MainControlD7Activity::onDestroy>>");

        super.onDestroy();
        if (mLEGEEDevice != null) {
            mLEGEEDevice.stopSubscibeDevice();
            mLEGEEDevice.setSubscribe(false);
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);
        }
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Forced upgrade dialog with a single button. The button opens the settings screen with
     * AutoOTA "Y", clears needOTA and clears the device's stored version string.
     */
    private void showUpgradeFW() {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView errText = (TextView) window.findViewById(R.id.err_message);
        errText.setText(m_app.getString("A5-300A48"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                }
                Intent intent = new Intent(MainControlD7Activity.this, DeviceSetting7Activity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("AutoOTA", "Y");
                needOTA = false;
                mLEGEEDevice.sdata_status_version = null;
                MainControlD7Activity.this.startActivity(intent);
            }
        });
    }

    /**
     * Same as the forced dialog's button, and also clears oneTime so the forced dialog isn't
     * queued again until the next onResume.
     */
    public void gotoUpgradeFW() {
        oneTime = false;
        Intent intent = new Intent(MainControlD7Activity.this, DeviceSetting7Activity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("AutoOTA", "Y");
        needOTA = false;
        mLEGEEDevice.sdata_status_version = null;
        MainControlD7Activity.this.startActivity(intent);
    }

    /**
     * Marks the status as obtained and refreshes the controls. The state machine moves on to
     * Check_Device_Owner only when it is still in Get_Device_Status.
     */
    public void gotoNextState() {
        bGetStatusOK = true;
        updateUIByDevice();
        if (view_state != Control_View_State.Get_Device_Status) {
            return;
        }
        view_state = Control_View_State.Check_Device_Owner;
        processViewState();
    }

    /**
     * Drops the first character (the type letter), removes the dots and compares the rest as
     * integers. Example: current "v1.2.3" gives 123 and offered "v1.2.4" gives 124, so the result
     * is true. Returns false when m_app.sFWVersion is null; a non-numeric remainder makes parseInt
     * throw NumberFormatException, which isn't caught here.
     */
    public boolean doCheckFWVersion() {
        if (m_app.sFWVersion == null) {
            return false;
        }
        String sNowStatusVersion = versionData.substring(1);
        String sTemp = sNowStatusVersion.replace(".", "");
        String ssOTAVersion = mLEGEEDevice.sFWVersion;
        String sTemp2 = ssOTAVersion.substring(1);
        sTemp2 = sTemp2.replace(".", "");
        int nOTA = Integer.parseInt(sTemp2);
        int nNow = Integer.parseInt(sTemp);
        Log.d("Nice7", "OTA version " + sTemp2 + "now=" + sTemp);
        return nOTA > nNow;
    }

    /**
     * Same comparison as doCheckFWVersion, with m_app.sTestFWVersion as the offered version.
     */
    public boolean doCheckTestFWVersion() {
        if (m_app.sFWVersion == null) {
            return false;
        }
        String sNowStatusVersion = versionData.substring(1);
        String sTemp = sNowStatusVersion.replace(".", "");
        String ssOTAVersion = m_app.sTestFWVersion;
        String sTemp2 = ssOTAVersion.substring(1);
        sTemp2 = sTemp2.replace(".", "");
        int nOTA = Integer.parseInt(sTemp2);
        int nNow = Integer.parseInt(sTemp);
        Log.d("Nice7", "OTA version " + sTemp2 + "now=" + sTemp);
        return nOTA > nNow;
    }

    /**
     * Same comparison as doCheckFWVersion, with the device's suggested version. Returns false when
     * m_app.sFWSuggestVersion is null.
     */
    public boolean doCheckFWSuggestVersion() {
        if (m_app.sFWSuggestVersion == null) {
            return false;
        }
        String sNowStatusVersion = versionData.substring(1);
        String sTemp = sNowStatusVersion.replace(".", "");
        String ssOTAVersion = mLEGEEDevice.sFWSuggestVersion;
        String sTemp2 = ssOTAVersion.substring(1);
        sTemp2 = sTemp2.replace(".", "");
        int nOTA = Integer.parseInt(sTemp2);
        int nNow = Integer.parseInt(sTemp);
        Log.d("Nice7", "OTA suggest version " + sTemp2 + "now=" + sTemp);
        return nOTA > nNow;
    }



    /**
     * Applies the updates flagged by the last parsed report, in order: error code, model, version,
     * remote task, clean mode, cleaning parameters, audio. The returns inside the version block
     * skip all later steps for that pass.
     */
    private void UpdateUI() {

        // Queued once per instance; a code of 0 isn't treated as an error.
        if (mLEGEEDevice.isStatusErrorCodeUpdate() && mLEGEEDevice.data_status_error_code != 0) {
            if (!bStatusErrorCode) {
                bStatusErrorCode = true;
                handler.sendEmptyMessage(handler_key.SHOW_ERROR_CODE.ordinal());
            }
        }

        if (mLEGEEDevice.isModelUpdate()) {
            if (mLEGEEDevice.sdata_status_model != null) {
                modelData = mLEGEEDevice.sdata_status_model;
            }
        }
        if (mLEGEEDevice.isVersionUpdate()) {
            Log.d("Nice7", " updateUI isVersionUpdate()");
            if (mLEGEEDevice.sdata_status_version != null) {
                versionData = mLEGEEDevice.sdata_status_version;
            }
            if ((versionData != null) && !versionData.equals("")) {
                // The first character, lower-cased, selects the version state; "V1.2.3" gives "v".
                String sType = versionData.substring(0, 1).toLowerCase();
                Log.d("Nice7", " 77777 versionData =" + versionData + "m_app.bDoOTA= " + m_app.bDoOTA + "m_app.bDoOTASuccess= " + m_app.bDoOTASuccess);
                // Detect if is OTA mode
                if (sType.equals("c")) {
                    // The device is in OTA mode but no upgrade was started from the app, so
                    // updates are frozen and the OTA dialog is shown.
                    if (!m_app.bDoOTA) {
                        // Need show Dialog
                        bStopUpdate = true;
                        showDeviceInOTA();
                        return;
                    } else {
                        // An upgrade started from the app didn't succeed, so the upgrade is
                        // forced; the dialog is queued at most once per resume.
                        if (!m_app.bDoOTASuccess) {
                            // OTA Fail
                            m_app.bDoOTA = false;
                            needOTA = true;
                            bStopUpdate = true;
                            if (oneTime) {
                                oneTime = false;
                                handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                                return;
                            }
                        }
                    }
                } else if (sType.equals("b")) {
                    // Detect if OTA is success
                    if (m_app.bDoOTASuccess && m_app.bDoOTA) {
                        // OTA Success
                        Log.d("Nice7", " 77777m_app.bDoOTASuccess && m_app.bDoOTA");
                    } else {
                        // Need OTA
                        Log.d("Nice7", " 77777 !m_app.bDoOTASuccess && !m_app.bDoOTA");
                        needOTA = true;
                        if (oneTime) {
                            oneTime = false;
                            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                            return;
                        }
                    }
                } else if (sType.equals("v")) {
                    // A required newer version wins over a suggested one. The suggested prompt
                    // also needs isNeedHitUpgradeFW to allow it for this MAC.
                    if (!bHitFW) {
                        bHitFW = true;
                        if (doCheckFWVersion()) {
                            handler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
                        } else {
                            if (doCheckFWSuggestVersion() && m_app.isNeedHitUpgradeFW(mLEGEEDevice.macAddress)) {
                                handler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
                            }
                        }
                    }

                } else if (sType.equals("t")) {
                }
            }
        }

        if (mLEGEEDevice.isRemoteTaskUpdate()) {
            // Called directly because UpdateUI already runs on the main thread.
            updateMapEditBtn();
        }

        if (mLEGEEDevice.isModeSetCleanabilityUpdate()) {
            // The progress is hidden only when this screen sent the mode command that the report
            // answers.
            if (bSendCleanMode) {
                this.doHideProgress();
            }
            bSendCleanMode = false;
            updateCleanMode();
        }

        if (mLEGEEDevice.isCleaningParameterUpdate()) {
            updateCustomMode();
        }

        if (mLEGEEDevice.isAudioControlUpdate()) {
            updateAudioControl();
        }
    }

    /**
     * Lets other code force the upgrade; the dialog obeys the same once-per-resume rule through
     * oneTime.
     */
    public void forceUpgradeFW() {
        needOTA = true;
        if (oneTime) {
            oneTime = false;
            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
        }
    }

    /**
     * An empty name id leaves the status text unchanged, and a resource id of -1 leaves the image
     * unchanged. nLastCleanMode is updated in every case, so processCleanModeChange skips commands
     * for a mode the device already reports.
     */
    public void updateCleanMode() {
        String title = "";

        int resouceId = mLEGEEDevice.getMainControlCleanModeImageId(mLEGEEDevice.data_mode_set_cleanability);

        String sCleanModeId = mLEGEEDevice.getCleanModeNameId(mLEGEEDevice.data_mode_set_cleanability);
        if (sCleanModeId.length() > 0) {
            title = m_app.getString(sCleanModeId);
            deviceStatus.setText(title);
        }

        if (resouceId != -1) {
            // The previous bitmap is recycled before imStart gets the new one, so only one decoded
            // pad image is held at a time.
            if (cleanModeBitmap != null) {
                cleanModeBitmap.recycle();
                cleanModeBitmap = null;
            }
            cleanModeBitmap = BitmapFactory.decodeResource(getResources(), resouceId);
            imStart.setImageBitmap(cleanModeBitmap);
            Runtime.getRuntime().gc();
            System.gc();
        }

        nLastCleanMode = mLEGEEDevice.data_mode_set_cleanability;
    }

    /**
     * Skipped while an upgrade is forced. Combined data is reloaded when needed, with the
     * heartbeat stopped until checkFinishMainJob restarts it. If the room name isn't sent yet it
     * is sent after 300 ms, and the job finishes later when the device acknowledges it through
     * didReceiveData; otherwise the finish check runs at once.
     */
    @Override
    public void doMainJob() {
        if (needOTA) {
            Log.d("Nice7", " doMainJob FW更新失敗,強制更新FW");
            return;
        }
        if (isNeedReloadCombineData()) {
            bGetCombineDataOK = false;
            stopHeartbeat();
            queryCombineData();
        } else {
            bGetCombineDataOK = true;
        }

        if (!bSendRoomDefaultName) {
            Timer mtimer = new Timer();
            mtimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            Log.d("Nice7", "start sendTimer");
                            // Cancelling the timer inside its own task ends its thread after this
                            // single run, and the send is moved to the main looper.
                            mtimer.cancel();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    sendRoomDefaultNameAndLanguage();
                                }
                            });
                        }
                    }, 300);
        } else {
            checkFinishMainJob();
        }
    }

    /**
     * Locks on the activity, like didReceiveData, so the two flags are read consistently. It is
     * reached from doMainJob, addCombineData and SetDefaultRoomNameAndPushUpdate, and acts only
     * when both parts are done.
     */
    public void checkFinishMainJob() {
        synchronized (this) {
            if (bGetCombineDataOK && bSendRoomDefaultName) {
                bMainJobFinish = true;
                updateUIByDevice();
                startHeartbeat();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back takes the screen's back path, and returning false leaves the event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Other code sends handler_key ordinals here, so their numbering must match this enum.
     */
    public Handler getMyHandler() {
        return handler;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent so later getIntent calls see the new one.
        setIntent(intent);
    }

    /**
     * After the base handling, the base handler is asked to subscribe to the device.
     */
    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    /**
     * Only logs; the superclass method isn't called.
     */
    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        // After the base handling, the base handler is told to disconnect.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("Nice7", " deviceGotoControlled");
    }

    @Override
    protected void backMainPage() {
        Log.d("Nice7", "mainControl:: backMainPage");
        finish();
    }

    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlD7Activity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    // Touch areas of the clean mode pad, in 1080x1080 image coordinates
    public void setupPolygonArray() {
        for (int i = 0; i < 9; i++) {
            CurvePoints points = new CurvePoints();
            itemscurveLastPoints.add(points);
        }
        CurvePoints points1 = itemscurveLastPoints.get(0);

        points1.curveLastPoints[0].x = 366;
        points1.curveLastPoints[0].y = 100;
        points1.curveLastPoints[1].x = 711;
        points1.curveLastPoints[1].y = 100;
        points1.curveLastPoints[2].x = 616;
        points1.curveLastPoints[2].y = 331;
        points1.curveLastPoints[3].x = 460;
        points1.curveLastPoints[3].y = 331;

        CurvePoints points2 = itemscurveLastPoints.get(1);
        points2.curveLastPoints[0].x = 711;
        points2.curveLastPoints[0].y = 100;
        points2.curveLastPoints[1].x = 966;
        points2.curveLastPoints[1].y = 350;
        points2.curveLastPoints[2].x = 738;
        points2.curveLastPoints[2].y = 446;
        points2.curveLastPoints[3].x = 616;
        points2.curveLastPoints[3].y = 331;

        CurvePoints points3 = itemscurveLastPoints.get(2);
        points3.curveLastPoints[0].x = 966;
        points3.curveLastPoints[0].y = 350;
        points3.curveLastPoints[1].x = 974;
        points3.curveLastPoints[1].y = 708;
        points3.curveLastPoints[2].x = 748;
        points3.curveLastPoints[2].y = 612;
        points3.curveLastPoints[3].x = 738;
        points3.curveLastPoints[3].y = 446;

        CurvePoints points4 = itemscurveLastPoints.get(3);
        points4.curveLastPoints[0].x = 974;
        points4.curveLastPoints[0].y = 708;
        points4.curveLastPoints[1].x = 726;
        points4.curveLastPoints[1].y = 962;
        points4.curveLastPoints[2].x = 632;
        points4.curveLastPoints[2].y = 734;
        points4.curveLastPoints[3].x = 748;
        points4.curveLastPoints[3].y = 612;

        // Index 5 is the upper-left area and index 4 the left one; the variable names don't follow
        // the indexes, and the index is what becomes the mode.
        CurvePoints points5 = itemscurveLastPoints.get(5);
        points5.curveLastPoints[0].x = 102;
        points5.curveLastPoints[0].y = 360;

        points5.curveLastPoints[1].x = 366;
        points5.curveLastPoints[1].y = 100;
        points5.curveLastPoints[2].x = 460;
        points5.curveLastPoints[2].y = 331;
        points5.curveLastPoints[3].x = 334;
        points5.curveLastPoints[3].y = 456;


        CurvePoints points6 = itemscurveLastPoints.get(4);
        points6.curveLastPoints[0].x = 112;
        points6.curveLastPoints[0].y = 716;
        points6.curveLastPoints[1].x = 102;
        points6.curveLastPoints[1].y = 360;
        points6.curveLastPoints[2].x = 334;
        points6.curveLastPoints[2].y = 456;
        points6.curveLastPoints[3].x = 340;
        points6.curveLastPoints[3].y = 620;

        CurvePoints points7 = itemscurveLastPoints.get(6);
        points7.curveLastPoints[0].x = 364;
        points7.curveLastPoints[0].y = 908;
        points7.curveLastPoints[1].x = 112;
        points7.curveLastPoints[1].y = 716;
        points7.curveLastPoints[2].x = 340;
        points7.curveLastPoints[2].y = 620;
        points7.curveLastPoints[3].x = 460;
        points7.curveLastPoints[3].y = 740;

        CurvePoints points8 = itemscurveLastPoints.get(7);
        points8.curveLastPoints[0].x = 726;
        points8.curveLastPoints[0].y = 962;
        points8.curveLastPoints[1].x = 364;
        points8.curveLastPoints[1].y = 968;
        points8.curveLastPoints[2].x = 460;
        points8.curveLastPoints[2].y = 740;
        points8.curveLastPoints[3].x = 632;
        points8.curveLastPoints[3].y = 734;


        // Index 8 is the centre rectangle from (360, 407) to (708, 666); touches there feed
        // onEngClick instead of changing the mode.
        CurvePoints points9 = itemscurveLastPoints.get(8);
        points9.curveLastPoints[0].x = 360;
        points9.curveLastPoints[0].y = 407;
        points9.curveLastPoints[1].x = 360;
        points9.curveLastPoints[1].y = 666;

        points9.curveLastPoints[2].x = 708;
        points9.curveLastPoints[2].y = 666;
        points9.curveLastPoints[3].x = 708;
        points9.curveLastPoints[3].y = 407;

    }

    /**
     * Tap-sequence state for onEngClick, written on the main thread and read and reset on the
     * Timer thread.
     */
    boolean bStartClick = false;
    int nClickCount = 0;

    /**
     * The first tap opens a two-second window and isn't counted; later taps increment nClickCount.
     * When the window ends, more than three counted taps open engineering mode. Example: five taps
     * count four, which opens it; four taps count three, which doesn't. The result reaches the
     * main thread through the handler.
     */
    public void onEngClick() {
        if (!bStartClick) {
            bStartClick = true;
            nClickCount = 0;
            Timer mtimer = new Timer();
            mtimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            mtimer.cancel();
                            bStartClick = false;
                            if (nClickCount > 3) {
                                TinyDB tinyDB = new TinyDB(MainControlD7Activity.this);
                                // A stored EngineeringMode of 1 skips the password dialog.
                                if (tinyDB.getInt("EngineeringMode") == 1) {
                                    handler.sendEmptyMessage(handler_key.DIRECT_SHOW_Engineering_MODE.ordinal());
                                } else {
                                    handler.sendEmptyMessage(handler_key.SHOW_Engineering_MODE.ordinal());
                                }
                            }
                            nClickCount = 0;
                        }
                    }, 2000);

        } else {
            nClickCount++;
        }
    }

    /**
     * The centre area goes to the tap sequence before the error check, so it works even while an
     * error is latched. A mode outside every area (-1) or equal to the current one sends nothing.
     * Custom mode opens its dialog even when it is already current.
     */
    public void processCleanModeChange(Point point) {
        int nMode = getModeCleanSelect(point);
        if (nMode == 8) {
            onEngClick();
            return;
        }

        if (bStatusErrorCode) {
            return;
        }
        if (nMode != -1 && nLastCleanMode != nMode) {
            // The progress is shown before the command is posted, and it auto-hides after 2000 ms
            // if no mode report arrives.
            showProgress("執行命令,請稍候....", 2000);
            // Do Set Clean Mode

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before sending so the device's mode report hides this
                    // progress.
                    bSendCleanMode = true;
                    sendCommand("4", nMode);
                }
            });

        }
        if (nMode == CLEAN_MODE_CUSTOMER) {
            showCustomModePage();
        }
    }

    /**
     * Returns the first area, in index order, that contains the point, or -1 when none does.
     */
    public int getModeCleanSelect(Point point) {

        for (int i = 0; i < 9; i++) {
            CurvePoints points = itemscurveLastPoints.get(i);
            if (points.ptInPolygon(point)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Drops everything while updates are frozen. Until the status is obtained, only the report
     * with sn 100 is processed. The base class parses first, so the update flags checked
     * afterwards describe this report. On a background thread UpdateUI is queued through the
     * handler, and it reads those flags when it runs.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (bStopUpdate) {
            return;
        }
        if (!bGetStatusOK && sn != 100) {
            return;
        }

        synchronized (this) {
            Log.d("Nice7", "updateUIByDevice::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            if (mLEGEEDevice.isCombineDataUpdate()) {
                addCombineData(mLEGEEDevice.data_user_command_binary);
            }

            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }

            // Set room name after <UserNameCommand> updated
            if (mLEGEEDevice.isSetDefaultRoomNameAndPushUpdate() && bSendLanguageCommand) {
                Log.d("Nice7", "isSetDefaultRoomNameAndPushUpdate");
                SetDefaultRoomNameAndPushUpdate();
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                UpdateUI();
            } else {
                handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            }
            if (!bGetStatusOK) {
                getStatusFinish();
            }
        }
    }

    /**
     * Clears the pending flag so a repeated acknowledgement isn't handled twice, then marks the
     * room name as done and checks whether the main job can finish.
     */
    public void SetDefaultRoomNameAndPushUpdate() {
        bSendLanguageCommand = false;
        bSendRoomDefaultName = true;
        checkFinishMainJob();
    }

    /**
     * Sends the language index plus 101 as hex after "4199"; index 0 gives 101, so the command is
     * "419965". %02x pads to two digits but doesn't cut, so values above 255 give three digits.
     */
    protected void sendLanguageToDevice() {
        int nLanguageIndex = m_app.nCurrentLanguageIndex + 1;
        String sCmd = String.format(Locale.ENGLISH, "4199%02x", nLanguageIndex + 100);
        mLEGEEDevice.sendUserCommand(sCmd);
    }

    /**
     * Builds the packet as two header bytes, the language byte, a length byte and the UTF-8 name.
     * A name of 6 UTF-8 bytes gives a 10-byte array, length byte 0x06 and a 20-character hex
     * command. The length is cast to a byte, so names over 255 bytes wrap.
     */
    protected void sendRoomDefaultNameAndLanguage() {
        String roomName = m_app.getString("A5-400T37");
        try {
            byte[] bytesUTF = roomName.getBytes("UTF-8");
            byte[] arrayUTF = new byte[bytesUTF.length + 4];

            Arrays.fill(arrayUTF, (byte) 0);
            arrayUTF[0] = (byte) 0x92; // Header
            arrayUTF[1] = (byte) 0x99; // Header
            arrayUTF[2] = (byte) m_app.getPushLanguageIndex(); // Language Index
            arrayUTF[3] = (byte) bytesUTF.length;
            System.arraycopy(bytesUTF, 0, arrayUTF, 4, bytesUTF.length);

            String sCmd = HexStrUtils.bytesToHexString(arrayUTF);
            mLEGEEDevice.sendUserCommand(sCmd);

            // Set only after sending, so didReceiveData starts accepting the acknowledgement from
            // here on.
            bSendLanguageCommand = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Custom mode

    public void initCleanmodeView(Window window) {

        suctiontx = (TextView) window.findViewById(R.id.suctiontx);
        brushtx = (TextView) window.findViewById(R.id.brushtx);
        wlktx = (TextView) window.findViewById(R.id.wlktx);
        tv_spray = (TextView) window.findViewById(R.id.tv_spray);
        tv_suction = (TextView) window.findViewById(R.id.tv_suction);
        tv_brush = (TextView) window.findViewById(R.id.tv_brush);
        tv_wlk = (TextView) window.findViewById(R.id.tv_wlk);

        ivSpray = (ImageView) window.findViewById(R.id.sprayig);
        suctionSB = (SeekBar) window.findViewById(R.id.suctionsb);
        sparySB = (SeekBar) window.findViewById(R.id.spraysb);
        brushSB = (SeekBar) window.findViewById(R.id.brushsb);
        wlkSB = (SeekBar) window.findViewById(R.id.wlksb);

        toolbar_title_clean_mode = (TextView) window.findViewById(R.id.toolbar_title_clean_mode);
        cbMonth = (CheckBox) window.findViewById(R.id.cbMonth);
        tvMonth = (TextView) window.findViewById(R.id.tvMonth);
    }

    /**
     * Seek bars are 0-based and device levels 1-based, so each label shows progress plus one,
     * updated only when the finger is lifted. Spray has no number label; its icon changes instead.
     */
    private void initCleanmodeEvent() {
        sparySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 gives level 1 and the spray-off icon; higher progress gives the
                // spray-on icon.
                updateSparyImage(sparySB.getProgress() + 1);
            }
        });

        brushSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brushtx.setText("" + (seekBar.getProgress() + 1));
            }
        });

        suctionSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                suctiontx.setText("" + (seekBar.getProgress() + 1));
            }
        });

        wlkSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                wlktx.setText("" + (seekBar.getProgress() + 1));
            }
        });

    }

    /**
     * Sets the dialog's labels and title from the app's localized strings.
     */
    private void initCleanmodeLanguage() {
        tv_spray.setText(m_app.getString("A5-4-100T10"));
        tv_suction.setText(m_app.getString("A5-4-100T11"));
        tv_brush.setText(m_app.getString("A5-4-100T14"));
        tv_wlk.setText(m_app.getString("A5-4-100T13"));
        toolbar_title_clean_mode.setText(m_app.getString("A5-300T53"));
        tvMonth.setText(m_app.getString("A5-300A76"));
    }

    /**
     * Builds the custom-mode dialog, then sets bShowCustom and fills the controls from the device.
     * The views must be bound before updateCustomModeData runs. Cancel and confirm both clear
     * bShowCustom; only confirm sends the parameters.
     */
    void showCustomModePage() {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.custom_mode_page_d7);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        initCleanmodeView(window);
        initCleanmodeEvent();
        initCleanmodeLanguage();
        bShowCustom = true;
        updateCustomModeData();

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        final AlertDialog dialog = alertDialog;

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bShowCustom = false;
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bShowCustom = false;
                sendCommandCleanBar();
            }
        });
    }

    /**
     * Builds a seven-byte hex command: spray, suction, brush, walk, 00, mouth switch, 00. Example:
     * progress 2, 1, 0, 3 with the box checked gives levels 3, 2, 1, 4 and "03020104000100".
     * bSendCleanBarChange makes the next parameter report hide the progress.
     */
    public void sendCommandCleanBar() {
        showProgress("執行命令,請稍候....", 2000);
        int nMouthSwitch = 0;
        if (cbMonth.isChecked()) {
            nMouthSwitch = 1;
        }

        String sCmd = String.format(Locale.ENGLISH, "%02x%02x%02x%02x00%02x00",
                sparySB.getProgress() + 1,
                suctionSB.getProgress() + 1,
                brushSB.getProgress() + 1,
                wlkSB.getProgress() + 1,
                nMouthSwitch);

        mLEGEEDevice.sendCleaningParameterCommand(sCmd);
        bSendCleanBarChange = true;
    }

    /**
     * Hides the progress left by sendCommandCleanBar, then refreshes the dialog only if it is
     * open.
     */
    public void updateCustomMode() {
        if (bSendCleanBarChange) {
            doHideProgress();
            bSendCleanBarChange = false;
        }
        if (bShowCustom) {
            updateCustomModeData();
        }
    }

    /**
     * Device levels are 1-based, so the seek bars get level minus one; level 1 is progress 0.
     */
    public void updateCustomModeData() {
        sparySB.setProgress(mLEGEEDevice.data_mode_spray_level - 1);

        suctionSB.setProgress(mLEGEEDevice.data_mode_vacuum_level - 1);
        suctiontx.setText("" + mLEGEEDevice.data_mode_vacuum_level);

        brushSB.setProgress(mLEGEEDevice.data_mode_mopping_freq - 1);
        brushtx.setText("" + mLEGEEDevice.data_mode_mopping_freq);

        wlkSB.setProgress(mLEGEEDevice.data_mode_walk_speed - 1);
        wlktx.setText("" + mLEGEEDevice.data_mode_walk_speed);

        cbMonth.setChecked(mLEGEEDevice.data_mode_mouth_switch == 1);
        updateSparyImage(mLEGEEDevice.data_mode_spray_level);
    }

    public void updateSparyImage(int nLevel) {
        // Levels 1 and below show spray off; every higher level shows spray on.
        if (nLevel <= 1) {
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_off);
        } else {
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on);
        }
    }

    /**
     * Opens the map screen with the device list, token and uid as extras, showing progressDialog
     * while it starts.
     */
    public void gotoMapPage() {
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
                intent = new Intent(MainControlD7Activity.this, MainMapD7Activity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("LEGEEList", deviceList);
                intent.putExtra("Token", token);
                intent.putExtra("Uid", uid);
                intent.putExtras(bundle);
                startActivity(intent);
                progressDialog.hide();
            }
        }).start();
    }

    /**
     * Ignored unless the state machine is waiting for combined data, so a late packet doesn't
     * parse again. The map objects are created before parsing, and the main-job flag is set after
     * it.
     */
    public void addCombineData(byte[] bData) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }

        createCurrentObj();
        processCombineData(bData);
        hideProgress();
        bGetCombineDataOK = true;
        checkFinishMainJob();
    }

    /**
     * Creates the app-wide map objects on first use, sized by PublicDef's grid, and loads the
     * saved map for this MAC only at that first creation. Objects that already exist are kept as
     * they are.
     */
    public void createCurrentObj() {
        int nRow = PublicDef.getInstance().getRow();
        int nCol = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();

        if (m_app.currentMapObj == null) {
            m_app.currentMapObj = new CurrentMapObj(nCol, nRow, nPitch);
            m_app.loadCurrentMapData(mLEGEEDevice.getMacAddress());
        }

        if (m_app.currentMapObjCleaning == null) {
            m_app.currentMapObjCleaning = new CurrentMapObj(nCol, nRow, nPitch);
        }
    }

    /**
     * Parses the configuration and stores its height, width and pitch in PublicDef. The map
     * buttons are updated through the handler because this runs inside didReceiveData.
     */
    public void addConfigData(byte[] bData) {
        Log.d("Nice7", " addConfigData()=>>");
        mapInitConfig = new MapInitConfig(bData);
        bSetMapConfig = true;
        PublicDef.getInstance().setMapConfig(mapInitConfig.nMapHeight, mapInitConfig.nMapWidth, mapInitConfig.nMapPitch);

        handler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());
    }

    /**
     * Select-area is enabled only when the controls are on, a map list and current map exist, and
     * the robot either isn't cleaning (bCleaning 0) or the map type is 2.
     */
    public void updateMapEditBtn() {
        updateNextBtn();

        if (!bBtnEnable) {
            btnSelectArea.setImageResource(R.drawable.button_next_select_d);
            btnSelectArea.setEnabled(false);
        } else {
            if (m_app.mapInfoList == null || !m_app.isHasCurrentMap()) {
                btnSelectArea.setImageResource(R.drawable.button_next_select_d);
                btnSelectArea.setEnabled(false);
            } else {
                if (mapInitConfig.bCleaning == 0) {
                    btnSelectArea.setImageResource(R.drawable.button_next_select_n);
                    btnSelectArea.setEnabled(true);
                } else {
                    if (mapInitConfig.nMapType == 2) {
                        btnSelectArea.setImageResource(R.drawable.button_next_select_n);
                        btnSelectArea.setEnabled(true);
                    } else {
                        btnSelectArea.setImageResource(R.drawable.button_next_select_d);
                        btnSelectArea.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Next is disabled when the controls are off or the map type is 2; otherwise it is enabled.
     */
    public void updateNextBtn() {
        if (!bBtnEnable) {
            btnNext.setImageResource(R.drawable.button_next_dis);
            btnNext.setEnabled(false);
        } else {
            if (mapInitConfig.nMapType == 2) {
                btnNext.setImageResource(R.drawable.button_next_dis);
                btnNext.setEnabled(false);
            } else {
                btnNext.setImageResource(R.drawable.button_next_n);
                btnNext.setEnabled(true);
            }
        }
    }

    /**
     * Opens MainMap7Activity with the same extras as gotoMapPage; it is reached through the
     * GOTO_MAP_PAGE message.
     */
    public void gotoMapPageSelectArea() {
        intent = new Intent(MainControlD7Activity.this, MainMap7Activity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("LEGEEList", deviceList);
        intent.putExtra("Token", token);
        intent.putExtra("Uid", uid);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // Retry get map data

    @Override
    public void retryGetMapAction() {
        // The stream service is restarted in every case, but combined data is queried again only
        // in the Get_Combine_Data state.
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();
        switch (view_state) {
            case Get_Combine_Data:
                queryCombineData();
                break;
            default:
                break;
        }
    }

    // Check session and retry
    @Override
    public void doProcessJobTimeout() {
        // Hides the progress first. A session check that redirects to login ends the handling, and
        // a forced upgrade stops it too. Combined-data timeouts retry until nGetMapRetry exceeds
        // nMaxRetryCount; with a maximum of 3, timeouts 1 to 3 retry and the fourth hides the tip
        // and falls back to the base handling.
        Log.d("Nice7", " MainControl:doProcessJobTimeout view_state=" + view_state);
        this.hideProgress();
        if (checkSessionAndBackLogin()) {
            return;
        }
        if (needOTA) {
            Log.d("Nice7", " FW更新失敗,強制更新FW");
            return;
        }
        switch (view_state) {
            case Get_Combine_Data:
                nGetMapRetry++;
                if (nGetMapRetry <= nMaxRetryCount) {
                    getMapRetry();
                } else {
                    handler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
                    super.doProcessJobTimeout();
                }
                break;
            default:
                super.doProcessJobTimeout();
                break;
        }
    }

    /**
     * A null tip is ignored. The tip is shown under a heading and hidden after 8 seconds through
     * the handler, because the Timer thread can't touch views.
     */
    public void showTipMessage(String tip) {
        if (tip == null) {
            return;
        }
        String sTip;
        sTip = String.format(Locale.ENGLISH, "%s\n\n%s", m_app.getString("A101A08"), tip);

        layoutTip.setVisibility(View.VISIBLE);
        tvTip.setText(sTip);

        Timer mtimer = new Timer();
        mtimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mtimer.cancel();
                        handler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
                    }
                }, 8000);
    }

    public void hidTipMessage() {
        layoutTip.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showDeviceDisconnectDialog() {
        Log.d("Nice7", " showDeviceDisconnectDialog");
        hidTipMessage();
        if (!mLEGEEDevice.isSupportWifiBackup()) {
            super.showDeviceDisconnectDialog();
            return;
        }

        if (!bFirstCheckConnect) {
            Log.d("Nice7", " showDeviceDisconnectDialog !bFirstCheckConnect");
            return;
        }

        bFirstCheckConnect = false;
        m_app.bNoneNetworkBack = false;
        if (this.isFinishing()) {
            return;
        }
        getDeviceInfo();
    }

    @Override
    public void getDeviceInfo() {
        ((LEGEE7) mLEGEEDevice).device.getDeviceProperty(new IPropertyCallback<Map>() {
            @Override
            public void onError(String code, String error) {
                sHotSpotInfo = m_app.getString("A9900T01");
                handlerNice.sendEmptyMessage(Nice7ControlModuleBaseActivity.ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
            }

            @Override
            public void onSuccess(Map map) {
                // WifiList is preferred. Otherwise Info must have four comma fields (the fourth
                // keeps any further commas), and its third and fourth are shown as "a/b". Fewer
                // leave sHotSpotInfo null. Callbacks reach the UI only through the handlers.
                sHotSpotInfo = (String) map.get("WifiList");
                if (sHotSpotInfo == null) {
                    String sInfo = (String) map.get("Info");
                    if (sInfo != null) {
                        // Example: "a,b,c,d,e" splits into four fields and is shown as "c/d,e".
                        String[] arr = sInfo.split(",", 4);
                        if (arr.length == 4) {
                            sHotSpotInfo = String.format(Locale.ENGLISH, "%s/%s", arr[2], arr[3]);
                        }
                        handler.sendEmptyMessage(handler_key.SHOW_OFFLINE_PAGE.ordinal());
                    } else {
                        // Without WifiList or Info, a generic text is stored and the base handler
                        // is asked for the hotspot-offline view.
                        Log.d("Nice7", "getSaveWifiList Info=nil");
                        sHotSpotInfo = m_app.getString("A9900T01");
                        handlerNice.sendEmptyMessage(Nice7ControlModuleBaseActivity.ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
                        handlerNice.sendEmptyMessage(Nice7ControlModuleBaseActivity.ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
                    }
                } else {
                    handler.sendEmptyMessage(handler_key.SHOW_OFFLINE_PAGE.ordinal());
                }
            }
        });
    }

    /**
     * Shows the offline message followed by the labelled hotspot info in a scrollable text. The
     * add-Wi-Fi link sets bAddRobotFromDevicePage and leaves this screen through backMainPage; the
     * OK button only closes the dialog.
     */
    public void showOfflinePage(String sHotSpotInfo) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.layout_offline_page);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView errText = (TextView) window.findViewById(R.id.err_message);
        errText.setMovementMethod(new ScrollingMovementMethod());
        String sText = "";
        sText += m_app.getString("A9900T03");
        sText += String.format(Locale.ENGLISH, "\n\n%s/%s:\n", m_app.getString("A9900T04"), m_app.getString("A800T03"));
        sText += sHotSpotInfo;
        errText.setText(sText);

        final AlertDialog dialog = alertDialog;
        TextView tvAddWifi = (TextView) window.findViewById(R.id.tvAddWifi);
        tvAddWifi.getPaint().setUnderlineText(true);    //設置底線
        tvAddWifi.setText(m_app.getString("A9900T05"));    // 新增Wifi
        tvAddWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_app.bAddRobotFromDevicePage = true;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                backMainPage();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Audio upgrade prompt. Cancel records the prompt for this MAC and audio update code with
     * addHitUpgradeAudioCount; confirm opens the audio settings without recording it.
     */
    public void showHitUpgradeLuLuAudio() {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView dialog_Title = (TextView) window.findViewById(R.id.tvTitle);
        dialog_Title.setText("");

        TextView errText = (TextView) window.findViewById(R.id.err_message);
        errText.setText(m_app.getString("A5-301A01"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOkCancel(window);
        final AlertDialog dialog = alertDialog;

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeAudioCount(mLEGEEDevice.macAddress, mLEGEEDevice.sAudioUpdateCode);
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                gotoUpgradeLuLuAudio();
            }
        });

    }

    /**
     * Opens the audio settings screen with AutoOTA "Y".
     */
    public void gotoUpgradeLuLuAudio() {
        Intent intent = new Intent(this, AudioSettingActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("AutoOTA", "Y");
        this.startActivity(intent);
    }

    /**
     * Runs on the first audio-control report only, and shows the prompt if the device says its
     * audio needs an update.
     */
    public void updateAudioControl() {
        if (!bHitLuLuAudio) {
            bHitLuLuAudio = true;
            if (mLEGEEDevice.isNeedUpdateAudio()) {
                showHitUpgradeLuLuAudio();
            }
        }
    }

}
