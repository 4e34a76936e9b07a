/*
 * Drives the main control screen for one robot: it waits for device status, then runs a main job
 * that loads combined map data and sends a room-name and language packet, and only when both are
 * acknowledged does it enable the controls and start the heartbeat. A round pad image is
 * hit-tested in 1080x1080 image coordinates against nine four-point regions. Indexes 0 to 7 send a
 * clean-mode command, and index 8 counts taps that lead to an engineering mode. Incoming device
 * data arrives through didReceiveData, which updates shared flags and routes all view work through
 * the Handler using handler_key ordinals. The first letter of the firmware version decides which
 * upgrade dialogs appear, and a custom-mode dialog edits four 1-based levels and a switch that are
 * sent as one hex parameter string.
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
import android.view.ViewGroup;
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

public class MainControlD8Activity extends ShowFirst7DialogBaseActivity
{
    /**
     * Message codes for handler: senders pass ordinal() as msg.what and handleMessage maps it back
     * with values(), so the order of the constants is the contract between them. A what outside
     * 0..14 throws ArrayIndexOutOfBoundsException, and codes with no case in the switch are
     * ignored.
     */
    private enum handler_key {
        UPDATE_UI, DISCONNECT, UNBOUND, TOCONTROL, SHOW_ERROR_CODE, SHOW_UPGRADE_FW, SHOW_HIT_UPGRADE_FW, SHOW_HIT_SUGGEST_UPGRADE_FW,
        SHOW_Engineering_MODE, DIRECT_SHOW_Engineering_MODE, GOTO_MAP_PAGE, UPDATE_MAP_EDIT_BTN,HIDE_TIP,TOAST,SHOW_OFFLINE_PAGE
    }

    /**
     * Clean-mode values; they equal the region indexes 0 to 7 that processCleanModeChange sends,
     * e.g. index 7 is CLEAN_MODE_CUSTOMER, the one that also opens the custom page.
     */
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_CUSTOMER = 7;

    Toolbar toolbar;
    ImageView imSchedule,imHistory,imSetting,imStart,imHelp,btnNext,btnSelectArea;

    private TextView deviceName;
    TextView deviceStatus,tv_spray,tv_suction,tv_brush,tv_wlk;
    TextView suctiontx,brushtx,wlktx;
    SeekBar sparySB,suctionSB,brushSB,wlkSB;
    CheckBox cbMonth;
    TextView tvMonth;

    RelativeLayout layoutTip;
    TextView tvTip;

    ImageView ivSpray;
    TextView toolbar_title_clean_mode;
    TextView device;
    Intent intent;

    String token;
    String uid;
    SharePreference sh;

    int type = -1;

    int mMainImageViewWidth,mMainImageViewHeight;

    /**
     * Tap-burst state for onEngClick: bStartClick is true while a 2-second window is open, and
     * nClickCount counts the taps after the first one in that window.
     */
    boolean bStartClick = false;
    int nClickCount = 0;

    ArrayList<LEGEE> deviceList = null;

    /**
     * Last enable state computed by updateUIByDevice.
     */
    boolean online = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Decoded pad image; updateCleanMode recycles the previous one before decoding the next, so
     * only one is held.
     */
    Bitmap cleanModeBitmap = null;

    /**
     * Scale from the 1080x1080 pad image to the on-screen imStart size, set in
     * onWindowFocusChanged; touch coordinates are divided by these. They start at 1, so touches
     * before the first focus change map one to one.
     */
    float fWidthRatio = 1, fHeightRatio = 1;

    /**
     * Nine hit regions in image coordinates, filled by setupPolygonArray; the list index is the
     * value getModeCleanSelect returns.
     */
    public List<CurvePoints> itemscurveLastPoints = new ArrayList<>();

    String modelData = "";
    /**
     * Last non-null firmware version reported; UpdateUI branches on its first character, and the
     * rest, with the dots removed, is compared as an integer.
     */
    String versionData = "";
    /**
     * Set when the device must be upgraded; updateUIByDevice then keeps the pad and schedule
     * disabled while settings stays reachable.
     */
    boolean needOTA = false;
    /**
     * Allows the forced-upgrade dialog to be queued once; reset to true on every onResume and
     * cleared by gotoUpgradeFW.
     */
    boolean oneTime = true;
    /**
     * Set the first time a nonzero error code arrives. After that the error dialog does not show
     * again, and pad taps other than the centre region are ignored. Nothing in this class clears
     * it.
     */
    boolean bStatusErrorCode = false;
    /**
     * Makes the 'v' version check run at most once per activity instance.
     */
    boolean bHitFW = false;
    /**
     * When true, didReceiveData drops all data and the back key goes straight to backMainPage.
     */
    boolean bStopUpdate = false;
    /**
     * True from sendCommandCleanBar until the next cleaning-parameter update, which then hides the
     * progress.
     */
    boolean bSendCleanBarChange = false;
    /**
     * True while the custom-mode dialog is open, so parameter updates refresh its controls.
     */
    boolean bShowCustom = false;
    /**
     * Set after the room-name packet is sent; the device's matching acknowledgement is accepted
     * only while it is true.
     */
    boolean bSendLanguageCommand = false;
    /**
     * Set once the room-name packet is acknowledged; one of the two conditions for finishing the
     * main job.
     */
    boolean bSendRoomDefaultName = false;
    /**
     * True between sending a clean-mode command and the next clean-mode update, which then hides
     * the progress; cleared on resume.
     */
    boolean bSendCleanMode = false;
    /**
     * Copy of the final online state, read by the map buttons.
     */
    boolean bBtnEnable = true;

    /**
     * Second condition for finishing the main job: combined map data has been received, or it did
     * not need reloading.
     */
    boolean bGetCombineDataOK = false;
    int nTime = 1;
    /**
     * Becomes true in checkFinishMainJob; until then updateUIByDevice leaves the controls
     * disabled.
     */
    Boolean bMainJobFinish = false;

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity,
     * the main thread; timer tasks and device callbacks post here to touch views.
     */
    Handler handler = new Handler() {
        private TextView dialog_name;
        private AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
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
                case TOAST:
                    // TOAST needs msg.obj to be set; its string becomes the toast text.
                    Toast.makeText(MainControlD8Activity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case SHOW_Engineering_MODE:
                    gotoEngineeringMode();
                    break;
                case DIRECT_SHOW_Engineering_MODE:
                    onEngineeringMode();
                    break;
                case GOTO_MAP_PAGE:
                    gotoMapPageSelectArea();
                    break;
                case UPDATE_MAP_EDIT_BTN:
                    updateMapEditBtn();
                    break;
                case HIDE_TIP:
                    hidTipMessage();
                    break;
                case SHOW_OFFLINE_PAGE:
                    // Reads the sHotSpotInfo field as getDeviceInfo left it at the time the
                    // message is handled.
                    showOfflinePage(sHotSpotInfo);
                    break;
            }
        }
    };

    /**
     * Password dialog for engineering mode. The entered text is lowercased and compared with two
     * fixed words: the first stores SUPER_KEY 0 and the second SUPER_KEY 1, and both then open
     * engineering mode. Anything else only reveals the error text and leaves the dialog open.
     * Touching outside does not close it.
     */
    void gotoEngineeringMode()
    {
        final Dialog myDialog = new AlertDialog.Builder(MainControlD8Activity.this).setView(new EditText(MainControlD8Activity.this)).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        Window window = myDialog.getWindow();
        // setContentView after show() replaces the builder's content, so the fields used below
        // come from this layout, not from the EditText passed to setView.
        window.setContentView(R.layout.password_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        // A MATCH_PARENT width with a transparent window background lets the layout draw its own
        // full-width card; the same setup is repeated in every dialog here.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        final TextView incorrectpwd = window.findViewById(R.id.incorrectpwd);
        final EditText pwd_edit = window.findViewById(R.id.pwd_edit);
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        incorrectpwd.setVisibility(View.INVISIBLE);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwd_edit.getText().toString().toLowerCase().equals("legee")) {
                    if (myDialog.isShowing()) {
                        myDialog.cancel();
                    }
                    TinyDB tinydb = new TinyDB(MainControlD8Activity.this);
                    tinydb.putInt("SUPER_KEY",0);
                    onEngineeringMode();
                } else if (pwd_edit.getText().toString().toLowerCase().equals("legeesuper")) {
                    if (myDialog.isShowing()) {
                        myDialog.cancel();
                    }
                    TinyDB tinydb = new TinyDB(MainControlD8Activity.this);
                    tinydb.putInt("SUPER_KEY",1);
                    onEngineeringMode();
                } else {
                    incorrectpwd.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    /**
     * Prompt shown when doCheckFWVersion finds a newer required version. Declining closes this
     * activity; accepting records the prompt for this MAC and opens the upgrade page.
     */
    public void showHitUpgradeFW() {
        final Dialog myDialog = new AlertDialog.Builder(MainControlD8Activity.this).setView(new EditText(MainControlD8Activity.this)).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView tvMsg = window.findViewById(R.id.err_message);
        tvMsg.setText(m_app.getString("A5-300A31"));
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.cancel();
                finish();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                gotoUpgradeFW();
            }
        });

    }

    /**
     * Softer prompt for a suggested version. Both buttons record the prompt for this MAC through
     * addHitUpgradeFWCount, which isNeedHitUpgradeFW later consults, but only the confirm button
     * goes to the upgrade page.
     */
    public void showHitSuggestUpgradeFW() {
        final Dialog myDialog = new AlertDialog.Builder(MainControlD8Activity.this).setView(new EditText(MainControlD8Activity.this)).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView tvMsg = window.findViewById(R.id.err_message);
        tvMsg.setText(m_app.getString("A5-300A31"));
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                gotoUpgradeFW();
            }
        });

    }


    /**
     * Shows the device error code in hex after a localized label; e.g. code 26 appears as 0x1a.
     */
    private void showErrorCode() {
        Log.d("Nice7", " showErrorCode");
        String sInfo = String.format(Locale.ENGLISH,"%s 0x%x", m_app.getString("A9900T02"),mLEGEEDevice.data_status_error_code);
        showFailMsg(sInfo);
    }

    /**
     * Recomputes whether the controls are usable: the device must be ready, the status received,
     * the network fine and the main job finished. Within that, needOTA still disables the pad and
     * schedule but leaves settings enabled with a maintenance icon, so the upgrade page stays
     * reachable. The pad image is redrawn only when imStart's enabled state actually flips, which
     * avoids decoding the bitmap on every status update.
     */
    @Override
    protected void updateUIByDevice() {
        // Captured before any change, so the end of the method can tell whether the enabled state
        // flipped.
        boolean bOldStatus = imStart.isEnabled();
        Log.d("Nice7", " updateUIByDevice>> bGetStatusOK="+bGetStatusOK+isDeviceReady()+isNetworkConnectionFine());
        if (isDeviceReady() && bGetStatusOK && isNetworkConnectionFine() && bMainJobFinish) {
            online = true;
            Log.d("Nice7", " updateUIByDevice online = true");
            if (needOTA) {
                Log.d("Nice7", " updateUIByDevice needOTA");
                online = false;
                imStart.setImageResource(R.drawable.d8_talent_disable);
                imSchedule.setImageResource(R.drawable.btn_map_menu_schedule_d);
                deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                btnNext.setImageResource(R.drawable.button_next_dis);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                imSetting.setEnabled(true);
            } else{
                Log.d("Nice7", " updateUIByDevice setEnabled(true)");
                imSchedule.setImageResource(R.drawable.btn_map_menu_schedule_n);
                imSetting.setImageResource(R.drawable.btn_map_menu_set_n);
                deviceName.setTextColor(getResources().getColor(R.color.fontcolor));
                btnNext.setImageResource(R.drawable.button_next_n);
                imSetting.setEnabled(true);
            }

        } else {
            Log.d("Nice7", " updateUIByDevice online = false imSetting.setEnabled(false);");
            online = false;
            imStart.setImageResource(R.drawable.d8_talent_disable);
            imSchedule.setImageResource(R.drawable.btn_map_menu_schedule_d);
            imSetting.setImageResource(R.drawable.btn_map_menu_set_d);
            deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            btnNext.setImageResource(R.drawable.button_next_dis);
            imSetting.setEnabled(false);
        }

        // Forces online to false until the main job is finished, whichever branch ran.
        online = online & bMainJobFinish;
        Log.d("Nice7", " updateUIByDevice imStart.setEnabled(online); online=" + online);
        imStart.setEnabled(online);
        imSchedule.setEnabled(online);
        bBtnEnable = online;

        // Posted rather than called, so the map buttons update on a later main-thread turn using
        // the bBtnEnable set just above.
        handler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());

        deviceName.setText(mLEGEEDevice.name);
        if (bOldStatus != imStart.isEnabled()) {
            updatePadImage();
        }
    }

    /**
     * An enabled pad shows the image for the current clean mode; a disabled one shows the grey
     * pad.
     */
    public void updatePadImage() {
        if (imStart.isEnabled()) {
            updateCleanMode();
        } else {
            imStart.setImageResource(R.drawable.d8_talent_disable);
        }
    }


    /**
     * Binds the main views. Must run before initEvent and updateUIByDevice, which use them.
     * Schedule is hidden entirely in the US area.
     */
    public void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imSchedule = findViewById(R.id.schedule);
        imHistory = findViewById(R.id.history);
        imSetting = findViewById(R.id.setting);
        imStart = findViewById(R.id.im_startclean);
        imHelp = findViewById(R.id.help);
        deviceName = findViewById(R.id.device_name);
        deviceStatus = findViewById(R.id.clean_mode);

        btnNext = findViewById(R.id.btnnext);
        btnSelectArea = findViewById(R.id.btnSelectArea);

        layoutTip = findViewById(R.id.layoutTip);
        tvTip = findViewById(R.id.tvTip);
        if (m_app.isUSArea()) {
            imSchedule.setVisibility(View.GONE);
        }
    }

    /**
     * Stores EngineeringMode=1 so later tap bursts skip the password dialog, then opens the
     * engineering page.
     */
    public void onEngineeringMode()
    {
        TinyDB tinydb = new TinyDB(MainControlD8Activity.this);
        tinydb.putInt("EngineeringMode",1);
        startActivity(new Intent(MainControlD8Activity.this, NewEngineeringD7Activity.class));
    }

    /**
     * Wires the toolbar, map, pad and page buttons; every page button is gated by isValidClick.
     */
    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backprocess();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 0;
                if (isValidClick())
                {
                    gotoMapPage();
                }
            }
        });

        btnSelectArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 0;
                if (isValidClick())
                {
                    // With map type 2, or while the device is aligning, the map opens plainly;
                    // otherwise m_app.bGotoSelectArtea is set before the same map page opens.
                    if (mapInitConfig.nMapType == 2 || isDeviceAligning()) {
                        gotoMapPage();
                    } else {
                        m_app.bGotoSelectArtea = true;
                        gotoMapPage();
                    }
                }
            }
        });

        imStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is used; returning true consumes the whole gesture, so no click
                // fires on imStart.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] tl = new int[2];                          //获取控件的左上角点(TopLeft)
                    imStart.getLocationOnScreen(tl);

                    int scaledImageOffsetX = (int) event.getX();
                    int scaledImageOffsetY = (int) event.getY();

                    // map the touch point back to the 1080x1080 source image
                    int unscaledBitmapOffsetX = (int) (scaledImageOffsetX / fWidthRatio);
                    int unscaledBitmapOffsetY = (int) (scaledImageOffsetY / fHeightRatio);

                    Log.d("Nice7", " imageX=" + unscaledBitmapOffsetX + " imageY=" + unscaledBitmapOffsetY);

                    // Example: on a view 540 px wide fWidthRatio is 0.5, so a touch at x=270
                    // becomes image x=540.
                    Point p = new Point(unscaledBitmapOffsetX, unscaledBitmapOffsetY);

                    processCleanModeChange(p);
                }
                return true;
            }
        });

        imSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isValidClick()) {
                    return;
                }
                onSchedule();
            }
        });

        imHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isValidClick()) {
                    return;
                }
                Intent jump = new Intent(MainControlD8Activity.this, RecordListD8Activity.class);
                startActivity(jump);
            }
        });

        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isValidClick())
                {
                    return;
                }
                intent = new Intent(MainControlD8Activity.this, DeviceSettingD8Activity.class);
                startActivity(intent);
            }
        });

        imHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isValidClick())
                {
                    return;
                }
                Intent gotoInstruction = new Intent(MainControlD8Activity.this,InstructionActivityD8.class);
                startActivity(gotoInstruction);
            }
        });



    }

    public void onSchedule() {
        intent = new Intent(MainControlD8Activity.this, D8NewScheduleActivity.class);
        startActivity(intent);
    }
    /**
     * A non-null savedInstanceState is handed to doRestart instead of building the page. Otherwise
     * the order matters: layout, then views, then intent extras, then initDevice (which calls
     * updateUIByDevice and needs the views), then events, then the regions used by touch
     * hit-testing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            doRestart(this);
        } else {
            sh = SharePreference.getInstance(this);
            super.onCreate(savedInstanceState);

            pageName = LEGEE.UIPageName.Page_Main_Control;
            setContentView(R.layout.activity_main_control_d8);

            m_app.bNoneNetworkBack = false;

            // Publishes this activity on the application object as the main-control context.
            m_app.mainControlContext = this;

            initView();



            sh = SharePreference.getInstance(this);
            token = getIntent().getStringExtra("Token");
            uid = getIntent().getStringExtra("Uid");

            initDevice();
            initEvent();
            initData();
            setupPolygonArray();
        }
    }

    /**
     * Refreshes the controls right after base device setup; because the main job has not finished,
     * this leaves them disabled.
     */
    @Override
    protected void initDevice() {
        super.initDevice();
        updateUIByDevice();
    }

    /**
     * While bStopUpdate is set, back leaves through backMainPage without the teardown in
     * backprocess.
     */
    @Override
    public void onBackPressed() {
        if (bStopUpdate) {
            backMainPage();
        } else {
            backprocess();
        }
    }

    /**
     * Does nothing when isCanCancelProgress says the current progress cannot be cancelled.
     * Otherwise it stops the main-job check and the device, drops the listener so no callback
     * reaches the finished activity, and shuts down m_app.eltador before finishing.
     */
    public void backprocess() {
        if (!isCanCancelProgress()) {

        } else {
            stopCheckMainJob();
            mLEGEEDevice.stopDevice();
            mLEGEEDevice.mListener = null;
            if (m_app.eltador != null) {
                m_app.eltador.exit();
                m_app.eltador = null;
            }
            finish();
        }
    }

    /**
     * Recomputes the scale on each focus change, by which point imStart has been measured.
     * Example: a 720 px wide view gives 720/1080 = 0.667.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mMainImageViewHeight = imStart.getHeight();
        mMainImageViewWidth = imStart.getWidth();
        float imageWidth = 1080;
        float imageHeight = 1080;

        fWidthRatio = mMainImageViewWidth / imageWidth;
        fHeightRatio = mMainImageViewHeight / imageHeight;
    }

    /**
     * Each resume allows one more forced-upgrade dialog, forgets any pending clean-mode progress
     * and restarts the view-state machine from the network status check.
     */
    @Override
    protected void onResume() {
        Log.d("Nice7", "6666 MainControlD8Activity::onResume>>");
        super.onResume();

        oneTime = true;
        bSendCleanMode = false;
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
        Log.d("Nice7", "6666 MainControlD8Activity::onResume<<");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Nice7", "6666MainControlD8Activity::onStop>>");
    }

    @Override
    protected void onPause() {
        Log.d("Nice7", "6666MainControlD8Activity::onPause>>");
        super.onPause();
    }

    /**
     * Unsubscribes and clears both listeners so the device object stops calling into this
     * destroyed activity; skipped when no device was set.
     */
    @Override
    public void onDestroy() {
        Log.d("Nice7", "6666MainControlD8Activity::onDestroy>>");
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
     * Forced-upgrade dialog with a single confirm button. Confirming clears needOTA and the stored
     * version, then opens the settings page with AutoOTA=Y. Touching outside does not dismiss it.
     */
    private void showUpgradeFW() {
        final Dialog myDialog = new AlertDialog.Builder(MainControlD8Activity.this).setView(new EditText(MainControlD8Activity.this)).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setContentView(R.layout.alert_msg);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvMsg = window.findViewById(R.id.err_message);
        tvMsg.setText(m_app.getString("A5-300A48"));
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myDialog.isShowing()) {
                    myDialog.cancel();
                }
                Intent intent = new Intent(MainControlD8Activity.this, DeviceSetting7Activity.class);
                Bundle bd = new Bundle();
                intent.putExtra("AutoOTA", "Y");
                needOTA = false;
                mLEGEEDevice.sdata_status_version = null;

                startActivity(intent);
            }
        });

    }
    /**
     * Same navigation as the confirm button of showUpgradeFW. Clearing oneTime also stops a forced
     * dialog from being queued until the next resume.
     */
    public void gotoUpgradeFW() {
        oneTime = false;
        Intent intent = new Intent(MainControlD8Activity.this, DeviceSetting7Activity.class);
        Bundle bd = new Bundle();
        intent.putExtra("AutoOTA", "Y");
        needOTA = false;
        mLEGEEDevice.sdata_status_version = null;

        startActivity(intent);
    }

    /**
     * Marks the device status as received and refreshes the controls. The state machine advances
     * only from Get_Device_Status to Check_Device_Owner; in any other state this only refreshes.
     */
    public void gotoNextState() {
        bGetStatusOK = true;
        updateUIByDevice();

        if(view_state==Control_View_State.Get_Device_Status) {
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    /**
     * Compares versions as integers after dropping the first character and all dots. Example:
     * current v1.2.3 and OTA v1.3.0 become 123 and 130, so it returns true. It returns false when
     * m_app has no firmware version, and any character other than digits and dots after the first
     * makes parseInt throw NumberFormatException.
     */
    public boolean doCheckFWVersion() {
        if (m_app.sFWVersion ==null) {
            return false;
        }
        String sNowVersion = versionData.substring(1).replace(".","");
        String sOTAVersion = mLEGEEDevice.sFWVersion.substring(1).replace(".","");
        int otaversion=Integer.parseInt(sOTAVersion);
        int nowversion=Integer.parseInt(sNowVersion);

        Log.d("Nice7", "OTA version "+sOTAVersion+"now="+sNowVersion);
        return otaversion > nowversion;
    }

    /**
     * Same comparison against m_app.sTestFWVersion, guarded by m_app.sFWVersion.
     */
    public boolean doCheckTestFWVersion() {
        if (m_app.sFWVersion == null) {
            return false;
        }
        String sNowVersion = versionData.substring(1).replace(".","");
        String sOTAVersion = m_app.sTestFWVersion.substring(1).replace(".","");
        int otaversion=Integer.parseInt(sOTAVersion);
        int nowversion=Integer.parseInt(sNowVersion);

        Log.d("Nice7", "OTA version "+sOTAVersion+"now="+sNowVersion);
        return otaversion > nowversion;
    }

    /**
     * Same comparison against the device's suggested version, guarded by m_app.sFWSuggestVersion.
     */
    public boolean doCheckFWSuggestVersion() {
        if (m_app.sFWSuggestVersion ==null) {
            return false;
        }
        String sNowVersion = versionData.substring(1).replace(".","");
        String sOTAVersion = mLEGEEDevice.sFWSuggestVersion.substring(1).replace(".","");
        int otaversion=Integer.parseInt(sOTAVersion);
        int nowversion=Integer.parseInt(sNowVersion);

        Log.d("Nice7", "OTA suggest version "+sOTAVersion+"now="+sNowVersion);

        return otaversion > nowversion;
    }

    /**
     * Applies one batch of device updates on the main thread. Order matters: the error code, model
     * and version checks come first, and the version branches can return early, which skips the
     * remote-task, clean-mode and cleaning-parameter refresh for that pass.
     */
    private void UpdateUI() {

        // Only the first nonzero error code is reported; later ones are ignored because
        // bStatusErrorCode stays set.
        if (mLEGEEDevice.isStatusErrorCodeUpdate() && (mLEGEEDevice.data_status_error_code!=0) && !bStatusErrorCode) {
            bStatusErrorCode = true;
            handler.sendEmptyMessage(handler_key.SHOW_ERROR_CODE.ordinal());
        }

        if (mLEGEEDevice.isModelUpdate() && mLEGEEDevice.sdata_status_model!=null) {
            modelData = mLEGEEDevice.sdata_status_model;
        }
        if (mLEGEEDevice.isVersionUpdate()) {
            Log.d("Nice7", " updateUI isVersionUpdate()");
            // A null version keeps the previous versionData, so clearing sdata_status_version
            // after an upgrade request does not erase it here.
            if (mLEGEEDevice.sdata_status_version != null) {
                versionData = mLEGEEDevice.sdata_status_version;
            }
            // The non-empty check guarantees that substring(0, 1) has a character.
            if (null != versionData && !versionData.equals("")) {
                String sFirstChar = versionData.substring(0, 1).toLowerCase();
                Log.d("Nice7", " 77777 versionData ="+versionData+"m_app.bDoOTA= "+m_app.bDoOTA+"m_app.bDoOTASuccess= "+m_app.bDoOTASuccess);
                switch (sFirstChar) {
                    // 'c' without m_app.bDoOTA stops all further updates and shows the in-OTA
                    // page. With bDoOTA set but no success, it clears bDoOTA, sets needOTA and
                    // bStopUpdate, and queues the forced dialog once per oneTime.
                    case "c":
                        if (!m_app.bDoOTA) {
                            bStopUpdate = true;
                            showDeviceInOTA();
                            return;
                        } else if (!m_app.bDoOTASuccess) {
                            m_app.bDoOTA = false;
                            needOTA = true;
                            bStopUpdate = true;
                            if (oneTime) {
                                oneTime = false;
                                handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                                return;
                            }
                        }
                        break;
                    // 'b' needs an upgrade unless this app's OTA both ran and succeeded; the
                    // dialog is queued only while oneTime is set.
                    case "b":

                        if (m_app.bDoOTASuccess && m_app.bDoOTA) {
                            Log.d("Nice7", " 77777m_app.bDoOTASuccess && m_app.bDoOTA");
                        } else {
                            Log.d("Nice7", " 77777 !m_app.bDoOTASuccess && !m_app.bDoOTA");
                            needOTA = true;
                            if (oneTime) {
                                oneTime = false;
                                handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                                return;
                            }
                        }
                        break;
                    // 'v' runs at most once per activity. A newer required version gets the hit
                    // dialog; otherwise a newer suggested version gets the softer dialog, but only
                    // if isNeedHitUpgradeFW agrees for this MAC.
                    case "v":
                        if (!bHitFW) {
                            bHitFW = true;
                            if (doCheckFWVersion()) {
                                handler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
                            } else if (doCheckFWSuggestVersion()){
                                if (m_app.isNeedHitUpgradeFW(mLEGEEDevice.macAddress)) {
                                    handler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
                                }
                            }

                        }

                        break;
                    // 't', and any other first character, takes no action.
                    case "t":
                        break;
                }
            }

        }
        if (mLEGEEDevice.isRemoteTaskUpdate()) {
            updateMapEditBtn();
        }

        // A clean-mode update ends the progress started by processCleanModeChange and redraws the
        // pad.
        if (mLEGEEDevice.isModeSetCleanabilityUpdate()) {
            if (bSendCleanMode) {
                doHideProgress();
            }
            bSendCleanMode = false;
            updateCleanMode();
        }
        if (mLEGEEDevice.isCleaningParameterUpdate()) {
            updateCustomMode();
        }
    }

    /**
     * Same as the 'b' branch without the version check: sets needOTA and queues the forced dialog
     * unless one has already been queued since the last resume.
     */
    public void forceUpgradeFW() {
        needOTA = true;
        if (oneTime) {
            oneTime = false;
            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
        }
    }

    /**
     * Picks the pad image and title for the device's current clean mode. An empty title keeps the
     * old text and an image id of -1 keeps the old bitmap. nLastCleanMode is updated in every
     * case, so a repeated tap on the same mode sends nothing.
     */
    public void updateCleanMode() {
        int nImageId = mLEGEEDevice.getMainControlCleanModeImageId(mLEGEEDevice.data_mode_set_cleanability);

        String sTitle = mLEGEEDevice.getCleanModeNameId(mLEGEEDevice.data_mode_set_cleanability);
        if (sTitle.length() > 0) {
            deviceStatus.setText(m_app.getString(sTitle));
        }
        if (nImageId != -1) {
            // Recycles the previously decoded bitmap before replacing it, so repeated mode changes
            // do not keep old bitmaps alive.
            if (cleanModeBitmap != null) {
                cleanModeBitmap.recycle();
                cleanModeBitmap = null;
            }
            cleanModeBitmap = BitmapFactory.decodeResource(getResources(), nImageId);
            imStart.setImageBitmap(cleanModeBitmap);

            Runtime.getRuntime().gc();
            System.gc();
        }

        nLastCleanMode = mLEGEEDevice.data_mode_set_cleanability;
    }

    /**
     * Starts the two parts of the main job. Combined data is requested only when
     * isNeedReloadCombineData says so, with the heartbeat stopped meanwhile; otherwise that part
     * counts as done. If the room-name packet is not yet acknowledged, it is sent 300 ms later on
     * the main thread; if it is, checkFinishMainJob can finish at once.
     */
    @Override
    public void doMainJob() {
        if (isNeedReloadCombineData()) {
            bGetCombineDataOK = false;
            stopHeartbeat();
            queryCombineData();

        } else {
            bGetCombineDataOK = true;
        }
        if(bSendRoomDefaultName==false) {
            // A one-shot java.util.Timer thread; it cancels itself and hands the send to the main
            // looper.
            final Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
                public void run() {
                    Log.d("Nice7","start sendTimer");
                    mtimer.cancel();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendRoomDefaultNameAndLanguage();
                        }
                    });
                }
            }, 300);
        }else
        {
            checkFinishMainJob();
        }

    }

    /**
     * Finishes the main job only when both combined data and the room-name acknowledgement are in,
     * whichever arrives last, then enables the controls and restarts the heartbeat. It is
     * synchronized on the activity, the same lock that didReceiveData holds.
     */
    public void checkFinishMainJob() {
        synchronized(this) {
                if (bGetCombineDataOK && bSendRoomDefaultName) {
                    bMainJobFinish = true;
                    updateUIByDevice();
                    startHeartbeat();
                }
            }
    }

    /**
     * Back is routed to onBackPressed; super is not called for any key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return false;
    }

    /**
     * Lets other classes post handler_key messages to this screen.
     */
    public Handler getMyHandler() {
        return handler;
    }

    /**
     * Keeps getIntent() current when the activity is reused.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * After the base handling, asks the base handler to subscribe the device.
     */
    @Override
    protected void deviceGotoOnline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOnline");

        super.deviceGotoOnline(legee);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE legee) {
        Log.d("Nice7", " deviceBackOnline");
    }

    /**
     * After the base handling, asks the base handler to process the disconnect.
     */
    @Override
    protected void deviceGotoOffline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(legee);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE legee) {
        Log.d("Nice7", " deviceGotoControlled");
    }


    @Override
    protected void backMainPage() {
        Log.d("Nice7", "mainControl:: backMainPage");
        finish();

    }

    /**
     * Records the control failure in network_state and refreshes, which disables the controls.
     */
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlD8Activity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    /**
     * Builds nine four-point regions in 1080x1080 image coordinates. Indexes 0 to 7 are ring
     * segments whose corners meet, e.g. 0 and 1 share (711,100) and (616,331); index 8 is the
     * centre rectangle from x 360 to 708 and y 407 to 666, so image point (540,540) lies only in
     * it. Indexes 4 and 5 are filled out of order, which changes nothing since each is addressed
     * by index. This must run before any touch is handled.
     */
    public void setupPolygonArray() {
        for(int i=0; i<9; i++) {
            CurvePoints _current_curveLastPoints= new CurvePoints();
            itemscurveLastPoints.add(_current_curveLastPoints);
        }

        CurvePoints pts = itemscurveLastPoints.get(0);
        pts.curveLastPoints[0].x=366; pts.curveLastPoints[0].y=100;
        pts.curveLastPoints[1].x=711; pts.curveLastPoints[1].y=100;
        pts.curveLastPoints[2].x=616; pts.curveLastPoints[2].y=331;
        pts.curveLastPoints[3].x=460; pts.curveLastPoints[3].y=331;
        pts = itemscurveLastPoints.get(1);
        pts.curveLastPoints[0].x=711; pts.curveLastPoints[0].y=100;
        pts.curveLastPoints[1].x=966; pts.curveLastPoints[1].y=350;
        pts.curveLastPoints[2].x=738; pts.curveLastPoints[2].y=446;
        pts.curveLastPoints[3].x=616; pts.curveLastPoints[3].y=331;
        pts = itemscurveLastPoints.get(2);
        pts.curveLastPoints[0].x=966; pts.curveLastPoints[0].y=350;
        pts.curveLastPoints[1].x=974; pts.curveLastPoints[1].y=708;
        pts.curveLastPoints[2].x=748; pts.curveLastPoints[2].y=612;
        pts.curveLastPoints[3].x=738; pts.curveLastPoints[3].y=446;
        pts = itemscurveLastPoints.get(3);
        pts.curveLastPoints[0].x=974; pts.curveLastPoints[0].y=708;
        pts.curveLastPoints[1].x=726; pts.curveLastPoints[1].y=962;
        pts.curveLastPoints[2].x=632; pts.curveLastPoints[2].y=734;
        pts.curveLastPoints[3].x=748; pts.curveLastPoints[3].y=612;
        pts = itemscurveLastPoints.get(5);
        pts.curveLastPoints[0].x=102; pts.curveLastPoints[0].y=360;
        pts.curveLastPoints[1].x=366; pts.curveLastPoints[1].y=100;
        pts.curveLastPoints[2].x=460; pts.curveLastPoints[2].y=331;
        pts.curveLastPoints[3].x=334; pts.curveLastPoints[3].y=456;
        pts = itemscurveLastPoints.get(4);
        pts.curveLastPoints[0].x=112; pts.curveLastPoints[0].y=716;
        pts.curveLastPoints[1].x=102; pts.curveLastPoints[1].y=360;
        pts.curveLastPoints[2].x=334; pts.curveLastPoints[2].y=456;
        pts.curveLastPoints[3].x=340; pts.curveLastPoints[3].y=620;
        pts = itemscurveLastPoints.get(6);
        pts.curveLastPoints[0].x=364; pts.curveLastPoints[0].y=908;
        pts.curveLastPoints[1].x=112; pts.curveLastPoints[1].y=716;
        pts.curveLastPoints[2].x=340; pts.curveLastPoints[2].y=620;
        pts.curveLastPoints[3].x=460; pts.curveLastPoints[3].y=740;
        pts = itemscurveLastPoints.get(7);
        pts.curveLastPoints[0].x=726; pts.curveLastPoints[0].y=962;
        pts.curveLastPoints[1].x=364; pts.curveLastPoints[1].y=968;
        pts.curveLastPoints[2].x=460; pts.curveLastPoints[2].y=740;
        pts.curveLastPoints[3].x=632; pts.curveLastPoints[3].y=734;
        pts = itemscurveLastPoints.get(8);
        pts.curveLastPoints[0].x=360; pts.curveLastPoints[0].y=407;
        pts.curveLastPoints[1].x=360; pts.curveLastPoints[1].y=666;
        pts.curveLastPoints[2].x=708; pts.curveLastPoints[2].y=666;
        pts.curveLastPoints[3].x=708; pts.curveLastPoints[3].y=407;

    }

    /**
     * The first tap opens a 2-second window, and taps inside it raise nClickCount. When the timer
     * fires, more than 3 extra taps (at least five in all) open engineering mode: directly if
     * EngineeringMode was stored as 1, otherwise through the password dialog. The timer runs on
     * its own thread, so the result reaches the UI through handler.
     */
    public void onEngClick()
    {
        if (!bStartClick)
        {
            bStartClick = true;
            nClickCount = 0;
            final Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
                public void run() {
                    mtimer.cancel();
                    bStartClick = false;
                    if (nClickCount>3) {
                        TinyDB tinydb = new TinyDB(MainControlD8Activity.this);
                        if (tinydb.getInt("EngineeringMode")==1) {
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
     * Index 8 goes to the tap counter before the error-code check, so the engineering entry works
     * even with an error. For indexes 0 to 7, a mode different from nLastCleanMode shows a
     * 2-second progress and sends command 4 with that mode; the progress is hidden when the device
     * reports the new mode. Index 7 also opens the custom page, even when it is already the
     * current mode. -1, a touch outside all regions, does nothing.
     */
    public void processCleanModeChange(Point point) {
        final int nMode = getModeCleanSelect(point);

        if (nMode == 8) {
            onEngClick();
            return;
        }

        if (bStatusErrorCode) {
            return;
        }

        if (nMode != -1) {
            if (nLastCleanMode!=nMode) {
                showProgress("執行命令,請稍候....", 2000);
                // Posting defers the send to a later main-thread turn; bSendCleanMode is set
                // there, just before sending, so UpdateUI can close the progress on the reply.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bSendCleanMode = true;
                        sendCommand("4",nMode);
                    }
                });
            }
        }

        if (nMode == 7) {
            showCustomModePage();
        }
    }

    /**
     * Returns the first index from 0 to 8 whose region ptInPolygon accepts, or -1; the order
     * decides any overlap.
     */
    public int getModeCleanSelect(Point point) {
        for (int i = 0; i < 9; i++) {
            if (itemscurveLastPoints.get(i).ptInPolygon(point)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entry point for device data. Everything is ignored once bStopUpdate is set, and before the
     * status is received only packets with sn 100 get through. Under the activity lock it lets the
     * base class parse, then forwards combined data, map config and the room-name acknowledgement
     * (the last only if the packet was sent). UpdateUI runs directly on the main thread and
     * through handler otherwise.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (bStopUpdate) {
            return;
        }
        if (bGetStatusOK || sn == 100) {
            synchronized(this) {
                Log.d("Nice7", "updateUIByDevice::didReceiveData" + dataMap.toString());
                super.didReceiveData(result, device, dataMap, sn);
                if (mLEGEEDevice.isCombineDataUpdate()) {
                    addCombineData(LEGEE.data_user_command_binary);
                }
                if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                    addConfigData(mLEGEEDevice.data_initial_map_config);
                }
                if (mLEGEEDevice.isSetDefaultRoomNameAndPushUpdate()&&bSendLanguageCommand) {
                    Log.d("Nice7","isSetDefaultRoomNameAndPushUpdate");
                    SetDefaultRoomNameAndPushUpdate();
                }
                // UpdateUI touches views, so off the main thread it is deferred through handler
                // and runs after the lock is released.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    UpdateUI();
                } else {
                    handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
                }

                // Reached only for packets admitted by sn 100 before the status is received.
                if (!bGetStatusOK) {
                    getStatusFinish();
                }
            }
        }
    }

    /**
     * Acknowledgement of the room-name packet: clears the pending flag so a repeat acknowledgement
     * is ignored, marks that part of the main job done and tries to finish it.
     */
    public void SetDefaultRoomNameAndPushUpdate() {
        bSendLanguageCommand = false;
        bSendRoomDefaultName = true;
        checkFinishMainJob();

    }


    /**
     * Sends 4199 followed by the language index plus 101 as hex; e.g. index 5 gives 106, so
     * 41996a. An index above 154 yields three digits, because %02x only pads and does not
     * truncate.
     */
    protected void sendLanguageToDevice()
    {
        String sendCommand = String.format(Locale.ENGLISH, "4199%02x", m_app.nCurrentLanguageIndex+100 + 1);
        mLEGEEDevice.sendUserCommand(sendCommand);

    }

    /**
     * Builds a packet of 0x92, 0x99, the push language index, the name's UTF-8 byte length and
     * then the name bytes, and sends it as hex. E.g. a 6-byte name gives 10 bytes, or 20 hex
     * characters. The (byte) casts keep only the low 8 bits, so a name longer than 255 bytes wraps
     * its length. bSendLanguageCommand is set only after sending, so a reply is matched only to a
     * sent packet.
     */
    protected void sendRoomDefaultNameAndLanguage()
    {
        String doLanguage = m_app.getString("A5-400T37");
        try {
            byte[] roomNameArray = doLanguage.getBytes("UTF-8");
            byte []sendByte = new byte[roomNameArray.length+4];
            Arrays.fill(sendByte,(byte) 0);
            sendByte[0] = (byte)0x92;
            sendByte[1] = (byte) 0x99;
            sendByte[2] = (byte)m_app.getPushLanguageIndex();
            sendByte[3] = (byte) roomNameArray.length;
            System.arraycopy(roomNameArray, 0, sendByte, 4, roomNameArray.length);
            String sData = HexStrUtils.bytesToHexString(sendByte);
            mLEGEEDevice.sendUserCommand(sData);
            bSendLanguageCommand = true;
        } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

    }

    /**
     * Binds the custom-mode dialog's views from its window. These fields hold values only after
     * showCustomModePage has run, and updateCustomModeData relies on them.
     */
    public void initCleanmodeView(Window window)
    {

        suctiontx = window.findViewById(R.id.suctiontx);
        brushtx = window.findViewById(R.id.brushtx);
        wlktx = window.findViewById(R.id.wlktx);

        tv_spray = window.findViewById(R.id.tv_spray);
        tv_suction = window.findViewById(R.id.tv_suction);
        tv_brush = window.findViewById(R.id.tv_brush);
        tv_wlk = window.findViewById(R.id.tv_wlk);
        ivSpray = window.findViewById(R.id.sprayig);

        suctionSB = window.findViewById(R.id.suctionsb);
        sparySB = window.findViewById(R.id.spraysb);
        brushSB = window.findViewById(R.id.brushsb);
        wlkSB = window.findViewById(R.id.wlksb);

        toolbar_title_clean_mode = window.findViewById(R.id.toolbar_title_clean_mode);
        cbMonth = window.findViewById(R.id.cbMonth);
        tvMonth = window.findViewById(R.id.tvMonth);
    }

    /**
     * Updates the labels when a drag ends, adding 1 because the bars are 0-based and the levels
     * 1-based. Spray has no number label and only switches its icon.
     */
    private void initCleanmodeEvent() {
        sparySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSparyImage(sparySB.getProgress()+1);
            }
        });
        brushSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brushtx.setText((seekBar.getProgress()+1)+"");
            }
        });

        suctionSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                suctiontx.setText((seekBar.getProgress() + 1) + "");
            }
        });
        wlkSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                wlktx.setText((seekBar.getProgress() + 1) + "");
            }
        });
    }

    /**
     * Fills the dialog labels from localized string keys.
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
     * Opens the custom-mode dialog, binds it, and sets bShowCustom so device parameter updates
     * refresh it while it is open, then loads the device's current values. Cancel only closes;
     * confirm closes and sends the bar values, which sendCommandCleanBar still reads from the
     * bound seek bars.
     */
    void showCustomModePage() {
        final Dialog cleanModeDialog = new AlertDialog.Builder(MainControlD8Activity.this).setView(new EditText(MainControlD8Activity.this)).create();
        cleanModeDialog.setCanceledOnTouchOutside(false);
        cleanModeDialog.show();


        Window window = cleanModeDialog.getWindow();
        window.setContentView(R.layout.custom_mode_page_d7);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initCleanmodeView(window);
        initCleanmodeEvent();
        initCleanmodeLanguage();

        bShowCustom = true;

        updateCustomModeData();

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanModeDialog.cancel();
                bShowCustom = false;
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanModeDialog.cancel();
                bShowCustom = false;
                sendCommandCleanBar();
            }
        });
    }


    /**
     * Encodes the spray, suction, brush and walk levels, a zero byte, the month switch and another
     * zero byte as two-hex-digit fields. Example: bars at 2, 1, 0, 4 with the box checked give
     * 03020105000100. The progress closes on the next cleaning-parameter update.
     */
    public void sendCommandCleanBar() {
        showProgress("執行命令,請稍候....", 2000);
        int nMonth = 0;
        if (cbMonth.isChecked()) {
            nMonth = 1;
        }
        String sMessage = String.format(Locale.ENGLISH,"%02x%02x%02x%02x00%02x00",sparySB.getProgress()+1,
                suctionSB.getProgress()+1,brushSB.getProgress()+1,wlkSB.getProgress()+1,nMonth);
        mLEGEEDevice.sendCleaningParameterCommand(sMessage);
        bSendCleanBarChange = true;
    }

    /**
     * Called from UpdateUI on a parameter update: closes a pending progress, and refreshes the
     * dialog only while it is open.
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
     * Copies device levels into the dialog; the bars are 0-based, so level 3 shows as progress 2
     * with label 3. A level of 0 gives progress -1, which SeekBar clamps to 0.
     */
    public void updateCustomModeData() {
        sparySB.setProgress(mLEGEEDevice.data_mode_spray_level - 1);
        suctionSB.setProgress(mLEGEEDevice.data_mode_vacuum_level - 1);
        suctiontx.setText(""+ mLEGEEDevice.data_mode_vacuum_level);
        brushSB.setProgress(mLEGEEDevice.data_mode_mopping_freq - 1);
        brushtx.setText(""+ mLEGEEDevice.data_mode_mopping_freq);
        wlkSB.setProgress(mLEGEEDevice.data_mode_walk_speed - 1);
        wlktx.setText(""+ mLEGEEDevice.data_mode_walk_speed);
        cbMonth.setChecked(mLEGEEDevice.data_mode_mouth_switch == 1);
        updateSparyImage(mLEGEEDevice.data_mode_spray_level);
    }

    /**
     * Level 1 or below shows the spray-off icon; anything higher shows spray-on.
     */
    public void updateSparyImage(int nLevel) {
        if (nLevel<=1) {
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_off);
        }else {
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on);
        }
    }

    /**
     * Shows progressDialog, then builds the MainMapD8Activity intent with the device list, token
     * and uid, starts it from a new thread and hides the dialog afterwards.
     */
    public void gotoMapPage() {
        progressDialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                intent = new Intent(MainControlD8Activity.this, MainMapD8Activity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("LEGEEList", deviceList);
                intent.putExtra("Token", token);
                intent.putExtra("Uid", uid);
                intent.putExtras(bundle);
                startActivity(intent);
                progressDialog.hide();
            }
        });
        thread.start();

    }

    /**
     * Accepted only while the state machine is in Get_Combine_Data, so late or unrequested data is
     * dropped. It makes sure both map objects exist before parsing, then marks this part of the
     * main job done.
     */
    public void addCombineData(byte[] data_binary) {
        Log.d("Nice7"," mainmap7-addCombineData ");

        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        createCurrentObj();
        processCombineData(data_binary);
        hideProgress();
        bGetCombineDataOK = true;
        checkFinishMainJob();
    }

    /**
     * Creates the current and cleaning map objects only if missing, sized by PublicDef's row,
     * column and pitch. Saved data for this device's MAC is loaded only when the current map
     * object is first created.
     */
    public void createCurrentObj() {
        int row=PublicDef.getInstance().getRow();
        int col=PublicDef.getInstance().getCol();
        int pitch=PublicDef.getInstance().getPitch();

        if(m_app.currentMapObj==null) {
            //自訂CurrentMapObj數值col、row、pitch
            m_app.currentMapObj=new CurrentMapObj(col,row,pitch);
            m_app.loadCurrentMapData(mLEGEEDevice.getMacAddress());

        }
        if(m_app.currentMapObjCleaning==null) {
            m_app.currentMapObjCleaning=new CurrentMapObj(col,row,pitch);
        }

    }

    /**
     * Replaces mapInitConfig with a parse of the received bytes, stores height, width and pitch in
     * PublicDef in that order, and posts a refresh of the map buttons, which read nMapType and
     * bCleaning.
     */
    public void addConfigData(byte[] config_binary) {
        Log.d("Nice7", " addConfigData()=>>");
        mapInitConfig = new MapInitConfig(config_binary);
        bSetMapConfig = true;
        PublicDef.getInstance().setMapConfig(mapInitConfig.nMapHeight, mapInitConfig.nMapWidth, mapInitConfig.nMapPitch);
        handler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());
    }

    /**
     * Next is refreshed first. Area selection is then disabled when the controls are off or no
     * current map exists; otherwise it is enabled only when bCleaning is 0 or the map type is 2.
     */
    public void updateMapEditBtn() {

        updateNextBtn();
        if (!bBtnEnable) {
            btnSelectArea.setImageResource(R.drawable.button_next_select_d);
            btnSelectArea.setEnabled(false);
            return;
        }
        if (m_app.mapInfoList==null || !m_app.isHasCurrentMap()) {
            btnSelectArea.setImageResource(R.drawable.button_next_select_d);
            btnSelectArea.setEnabled(false);
            return;
        }
        if (mapInitConfig.bCleaning==0) {
            btnSelectArea.setImageResource(R.drawable.button_next_select_n);
            btnSelectArea.setEnabled(true);
        } else if (mapInitConfig.nMapType == 2) {
            btnSelectArea.setImageResource(R.drawable.button_next_select_n);
            btnSelectArea.setEnabled(true);
        } else {
            btnSelectArea.setImageResource(R.drawable.button_next_select_d);
            btnSelectArea.setEnabled(false);
        }
    }

    /**
     * Disabled when the controls are off or the map type is 2; every other type enables it.
     */
    public void updateNextBtn() {
        if (!bBtnEnable) {
            btnNext.setImageResource(R.drawable.button_next_dis);
            btnNext.setEnabled(false);
            return;
        }
        if (mapInitConfig.nMapType == 2) {
            btnNext.setImageResource(R.drawable.button_next_dis);
            btnNext.setEnabled(false);
        } else if (mapInitConfig.nMapType == 0) {
            btnNext.setImageResource(R.drawable.button_next_n);
            btnNext.setEnabled(true);
        } else {
            btnNext.setImageResource(R.drawable.button_next_n);
            btnNext.setEnabled(true);
        }
    }

    /**
     * Opens MainMap7Activity with the same extras as gotoMapPage, directly on the calling thread;
     * reached through GOTO_MAP_PAGE.
     */
    public void gotoMapPageSelectArea()
    {
        intent = new Intent(MainControlD8Activity.this, MainMap7Activity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("LEGEEList", deviceList);
        intent.putExtra("Token", token);
        intent.putExtra("Uid", uid);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Restarts the stream service and, only while waiting for combined data, requests it again.
     */
    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();

        switch (view_state) {
            case Get_Combine_Data:
                queryCombineData();
                break;
            default:
                break;
        }
    }

    /**
     * Skipped when checkSessionAndBackLogin handles the timeout. A combined-data timeout retries
     * until nGetMapRetry exceeds nMaxRetryCount; e.g. with a limit of 3, the first three timeouts
     * retry and the fourth hides the tip and falls to the base handling. Other states go to the
     * base handling directly.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainControl:doProcessJobTimeout view_state="+view_state);
        hideProgress();
        if (checkSessionAndBackLogin()) {
            return;
        }

        switch (view_state) {
            case Get_Combine_Data:
                nGetMapRetry ++;
                if (nGetMapRetry > nMaxRetryCount) {
                    handler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
                    super.doProcessJobTimeout();
                } else {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
                break;

        }
    }

    /**
     * Shows a heading plus the message and hides the tip after 8 seconds. Each call starts its own
     * timer, so an earlier call's timer can hide a later message before that message's 8 seconds
     * pass. Null messages are ignored.
     */
    public void showTipMessage(String sMessage) {
        if (sMessage==null) {
            return;
        }
        String sDisplay= String.format(Locale.ENGLISH,"%s\n\n%s", m_app.getString("A101A08"),sMessage);
        layoutTip.setVisibility(View.VISIBLE);
        tvTip.setText(sDisplay);

        final Timer mtimer = new Timer();
        mtimer.schedule(new TimerTask() {
            public void run() {
                mtimer.cancel();
                handler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
            }
        }, 8000);
    }

    public void hidTipMessage() {
        layoutTip.setVisibility(View.INVISIBLE);
    }

    /**
     * Devices without Wi-Fi backup get the base dialog. With backup, only the first disconnect
     * while bFirstCheckConnect is set, and only while the activity is not finishing, queries the
     * device info.
     */
    @Override
    public void showDeviceDisconnectDialog() {
        Log.d("Nice7", " showDeviceDisconnectDialog");
        hidTipMessage();
        if (!mLEGEEDevice.isSupportWifiBackup()) {
            super.showDeviceDisconnectDialog();
        } else {
            if (!bFirstCheckConnect) {
                Log.d("Nice7", " showDeviceDisconnectDialog !bFirstCheckConnect");
                return;
            }
            bFirstCheckConnect = false;
            m_app.bNoneNetworkBack = false;

            if (isFinishing()) {
                return;
            }

            getDeviceInfo();
        }
    }

    /**
     * Fills sHotSpotInfo from the device properties and picks the page. A WifiList value, or any
     * Info value, opens this screen's offline page; an error, or no Info, shows the base
     * hotspot-offline page with a default text.
     */
    @Override
    public void getDeviceInfo() {
        ((LEGEE7)mLEGEEDevice).device.getDeviceProperty(new IPropertyCallback<Map>() {
            @Override
            public void onError(String s, String s1) {
                sHotSpotInfo = m_app.getString("A9900T01");
                handlerNice.sendEmptyMessage(Nice7ControlModuleBaseActivity.ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
            }

            @Override
            public void onSuccess(Map map) {
                // A WifiList value is used as the hotspot text as it is.
                sHotSpotInfo = (String)map.get("WifiList");
                if (sHotSpotInfo==null) {
                    String sInfo = (String)map.get("Info");
                    if (sInfo!=null) {
                        // Only an Info value with four comma-separated fields (the fourth keeps
                        // any further commas) fills the hotspot text, from fields 3 and 4 as
                        // "a/b". With fewer sHotSpotInfo stays null.
                        String []infolist=sInfo.split(",", 4);
                        if (infolist.length==4) {
                            sHotSpotInfo = String.format(Locale.ENGLISH,"%s/%s",infolist[2],infolist[3]);
                        }
                        // Sent even when Info has fewer than four fields; the page then appends
                        // null as the list text.
                        handler.sendEmptyMessage(handler_key.SHOW_OFFLINE_PAGE.ordinal());
                    } else {
                        Log.d("Nice7","getSaveWifiList Info=nil");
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
     * Builds a scrollable message from localized texts followed by the hotspot text; a null
     * sHotSpotInfo is appended as the text null. The add-Wi-Fi link sets
     * m_app.bAddRobotFromDevicePage and returns to the main page, while confirm only closes the
     * dialog.
     */
    public void showOfflinePage(String sHotSpotInfo) {
        final Dialog myDialog = new AlertDialog.Builder(MainControlD8Activity.this).setView(new EditText(MainControlD8Activity.this)).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setContentView(R.layout.layout_offline_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        TextView tv = window.findViewById(R.id.err_message);
        tv.setMovementMethod(new ScrollingMovementMethod());
        String sMessage = ""+m_app.getString("A9900T03");
        sMessage+= String.format(Locale.ENGLISH,"\n\n%s/%s:\n", m_app.getString("A9900T04"),m_app.getString("A800T03"));
        sMessage+=sHotSpotInfo;
        tv.setText(sMessage);
        TextView tvAddWifi = window.findViewById(R.id.tvAddWifi);
        tvAddWifi.getPaint().setUnderlineText(true); //下划线
        tvAddWifi.setText(m_app.getString("A9900T05"));
        tvAddWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_app.bAddRobotFromDevicePage = true;
                if (myDialog.isShowing()) {
                    myDialog.dismiss();
                }
                backMainPage();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myDialog.isShowing()) {
                    myDialog.dismiss();
                }
            }
        });


    }


    private void initData() {


    }




}
