/*
 * Drives the main control page for one cleaning robot: it shows the current clean mode as a round
 * image and gates buttons on device and network state. It sends clean-mode, custom-parameter,
 * language and room-name commands to the device and opens the map, schedule, history, settings and
 * help pages. Device data arrives in didReceiveData, which refreshes the UI directly on the main
 * thread or through the handler. doMainJob then waits for both combine data and the room-name
 * acknowledgement before checkFinishMainJob marks the page ready and starts the heartbeat.
 * Firmware version prefixes decide whether an upgrade is forced, suggested or the page is frozen.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MainControl7Activity extends ShowFirst7DialogBaseActivity
{
    /**
     * Messages for the handler are identified by ordinal, so every sender must use
     * handler_key.X.ordinal() as the what value and the order of the constants must match what
     * handleMessage decodes.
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
    }
    SharePreference sh;
    Toolbar toolbar;
    String token;
    String uid;
    TextView device, device_status, toolbar_title_clean_mode;
    ImageView imSchedule, imHistory, imSetting, imStart,imHelp;
    Intent intent;
    ImageView btnNext, btnSelectArea;
    ImageView ivSpray;
    TextView tv_spray, tv_suction, tv_brush, tv_wlk, suctiontx, brushtx, wlktx;
    SeekBar sparySB, suctionSB, brushSB, wlkSB;
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;
    /**
     * Set to 0 by the next and select-area clicks before the click is validated; no other value is
     * assigned in this class.
     */
    int type=-1;

    /**
     * bStartClick and nClickCount together count taps on the hidden engineering region inside one
     * two-second window started by onEngClick.
     */
    boolean bStartClick = false;
    int nClickCount = 0;
    RelativeLayout layoutTip;
    TextView tvTip;
    ArrayList<LEGEE> deviceList = null;
    boolean online=true;
    /**
     * Holds the decoded clean-mode image so updateCleanMode can recycle it before decoding the
     * next one, keeping only one such bitmap alive.
     */
    Bitmap cleanModeBitmap = null;
    private TextView deviceName;

    private void initData()
    {
    }

    /**
     * Ratios from view pixels to the 1080-unit image space used by the polygons; they stay 1 until
     * onWindowFocusChanged measures imStart.
     */
    float fWidthRatio = 1;
    float fHeightRatio = 1;
    int mMainImageViewWidth;
    int mMainImageViewHeight;
    /**
     * Nine touch regions built by setupPolygonArray; the list index is the clean mode a tap
     * selects, with index 8 being the hidden engineering area.
     */
    public List<CurvePoints> itemscurveLastPoints = new ArrayList<CurvePoints>();

    /**
     * versionData keeps the last non-null firmware version string from the device; its first
     * character selects the OTA path in UpdateUI and the rest feeds the numeric version checks.
     */
    String modelData="";
    String versionData = "";
    /**
     * needOTA marks that a firmware upgrade is required; while set, updateUIByDevice keeps start
     * and schedule disabled and doMainJob returns early.
     */
    boolean needOTA = false;
    /**
     * oneTime lets the forced-upgrade dialog appear only once per resume; onResume sets it back to
     * true and gotoUpgradeFW clears it.
     */
    boolean oneTime = true;
    /**
     * Set on the first non-zero device error code so the error message is shown once; while set,
     * clean-mode taps are ignored.
     */
    boolean bStatusErrorCode = false;
    /**
     * bHitFW limits the required and suggested firmware checks to one pass per activity instance.
     */
    boolean bHitFW = false;
    /**
     * Once set, didReceiveData drops all further device data and the back key skips backprocess
     * and just finishes.
     */
    boolean bStopUpdate = false;
    boolean bSendLanguage = false;
    boolean bSendCleanBarChange = false;
    /**
     * True only while the custom mode dialog is open, so incoming cleaning parameters refresh its
     * seek bars only then.
     */
    boolean bShowCustom = false;
    /**
     * Set after the room-name command is sent; a later device acknowledgement completes the
     * room-name step only while this is true.
     */
    boolean bSendLanguageCommand = false;
    /**
     * Together with bGetCombineDataOK, this is one of the two conditions checkFinishMainJob needs
     * before the page is marked ready.
     */
    boolean bSendRoomDefaultName = false;
    /**
     * True between a clean-mode command and the device's clean-mode update, so only that update
     * closes the progress shown for the command.
     */
    boolean bSendCleanMode = false;
    boolean bBtnEnable = true;
    /**
     * Second readiness condition for checkFinishMainJob; set when combine data is not needed or
     * after addCombineData has processed it.
     */
    boolean bGetCombineDataOK = false;
    int nTime=1;
    /**
     * Turns true once both main-job steps finish; updateUIByDevice keeps the page offline until
     * then.
     */
    Boolean bMainJobFinish = false;
    /**
     * Makes updateAudioControl check for an audio update only once per activity instance.
     */
    boolean bHitLuLuAudio = false;
    /**
     * Opens a password dialog whose layout replaces the builder's placeholder EditText; the
     * entered text is lowercased and compared with two fixed words, the first storing SUPER_KEY 0
     * and the second SUPER_KEY 1 before entering engineering mode, while any other input shows the
     * incorrect-password text and keeps the dialog open.
     */
    void gotoEngineeringMode()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.password_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView incorrectpwd = (TextView) window.findViewById(R.id.incorrectpwd);
        final EditText pwd_edit = (EditText) window.findViewById(R.id.pwd_edit);

        final LinearLayout llNo;
        final LinearLayout llSure;
        llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llSure = (LinearLayout) window.findViewById(R.id.llSure);

        incorrectpwd.setVisibility(View.INVISIBLE);

        llNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Lowercasing first makes the comparison case-insensitive, so typing in any mix of
                // capitals still matches.
                if (pwd_edit.getText().toString().toLowerCase().equals("legee"))
                {

                    if (dialog.isShowing())
                    {
                        dialog.cancel();
                    }
                    TinyDB tinyDB = new TinyDB(MainControl7Activity.this);
                    tinyDB.putInt("SUPER_KEY", 0);

                    onEngineeringMode();

                    return;
                } else if (pwd_edit.getText().toString().toLowerCase().equals("legeesuper"))
                {

                    if (dialog.isShowing())
                    {
                        dialog.cancel();
                    }
                    TinyDB tinyDB = new TinyDB(MainControl7Activity.this);
                    tinyDB.putInt("SUPER_KEY", 1);

                    onEngineeringMode();
                    return;
                }

                incorrectpwd.setVisibility(View.VISIBLE);
                return;
            }
        });
    }


    /**
     * Required-upgrade prompt: confirming goes to the settings page with auto OTA, while declining
     * finishes this activity, so the page cannot be used on the older firmware.
     */
    public void showHitUpgradeFW()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-300A31"));

        final LinearLayout llNo;
        final LinearLayout llSure;
        llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                finish();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                gotoUpgradeFW();
            }
        });
    }
    /**
     * Suggested-upgrade prompt: both buttons add to the per-MAC prompt count that
     * isNeedHitUpgradeFW is asked about before this dialog is queued; only confirm starts the
     * upgrade.
     */
    public void showHitSuggestUpgradeFW()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-300A31"));

        final LinearLayout llNo;
        final LinearLayout llSure;
        llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Formats the device error code in hex after the localized prefix, for example code 26 is
     * shown as 0x1a.
     */
    private void showErrorCode()
    {
        Log.d("Nice7"," showErrorCode");
        showFailMsg(String.format(Locale.ENGLISH, "%s 0x%x", m_app.getString("A9900T02"), mLEGEEDevice.data_status_error_code));
    }

    /**
     * Recomputes whether the page is online and enables or greys out the start pad, schedule,
     * settings and next button accordingly. Settings stays usable when an OTA is needed so the
     * user can reach the upgrade. The result is also stored in bBtnEnable and pushed to the map
     * buttons through the handler, and the pad image is redrawn only if the start pad's enabled
     * state actually flipped.
     */
    @Override
    protected void updateUIByDevice()
    {
        // Captured before any change so the end of the method can tell whether imStart toggled and
        // needs its image redrawn.
        boolean bEnable = imStart.isEnabled();

        Log.d("Nice7"," updateUIByDevice>> bGetStatusOK="+bGetStatusOK+ isDeviceReady()+isNetworkConnectionFine());
        // Any one of four failures marks the page offline: device not ready, status not yet
        // fetched, network down or the main job not finished.
        if (!isDeviceReady()||!bGetStatusOK||!isNetworkConnectionFine()||!bMainJobFinish)
        {
            Log.d("Nice7"," updateUIByDevice online = false imSetting.setEnabled(false);");
            online = false;
            imStart.setImageResource(R.drawable.legee7_talent_clean_disable);
            imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
            imSetting.setImageResource(R.drawable.top_bar_maintenance_disable);
            deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            btnNext.setImageResource(R.drawable.button_next_dis);
            imSetting.setEnabled(false);
        }
        else
        {
            online = true;
            Log.d("Nice7"," updateUIByDevice online = true");
            // With no pending OTA, the normal icons come back; imStart's image is left for
            // updatePadImage because it depends on the clean mode.
            if (!needOTA)
            {
                Log.d("Nice7"," updateUIByDevice setEnabled(true)");
                imSchedule.setImageResource(R.drawable.top_bar_scheduler);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                deviceName.setTextColor(getResources().getColor(R.color.fontcolor));
                btnNext.setImageResource(R.drawable.button_next_n);
                imSetting.setEnabled(true);
            }
            else
            {
                // A pending OTA keeps the page offline for cleaning but leaves settings enabled
                // with its normal icon, as the upgrade is started from there.
                Log.d("Nice7"," updateUIByDevice needOTA");
                online = false;
                imStart.setImageResource(R.drawable.legee7_talent_clean_disable);
                imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
                deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                btnNext.setImageResource(R.drawable.button_next_dis);

                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                imSetting.setEnabled(true);

            }
        }
        // Re-applies bMainJobFinish so none of the branches above can enable the controls before
        // the main job is done.
        online = online&&bMainJobFinish;
        Log.d("Nice7"," updateUIByDevice imStart.setEnabled(online); online="+online);
        imStart.setEnabled(online);
        imSchedule.setEnabled(online);
        // bBtnEnable is read by updateMapEditBtn and updateNextBtn, which the UPDATE_MAP_EDIT_BTN
        // message triggers next.
        bBtnEnable = online;
        handler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());
        deviceName.setText(mLEGEEDevice.name);
        // Avoids re-decoding the clean-mode bitmap on every status refresh; only an enable or
        // disable flip redraws the pad.
        if (bEnable != imStart.isEnabled())
        {
            updatePadImage();
        }
    }

    /**
     * Shows the current clean-mode image when the pad is enabled, otherwise the disabled pad
     * image.
     */
    public void updatePadImage()
    {
        if (imStart.isEnabled())
        {
            updateCleanMode();
        }
        else
        {
            imStart.setImageResource(R.drawable.legee7_talent_clean_disable);
        }
    }

    /**
     * Binds the toolbar and main views; in the US area the schedule button is hidden entirely.
     */
    public void initView()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imSchedule = (ImageView) findViewById(R.id.schedule);
        imHistory = (ImageView) findViewById(R.id.history);
        imSetting = (ImageView) findViewById(R.id.setting);
        imStart = (ImageView) findViewById(R.id.im_startclean);
        imHelp = (ImageView) findViewById(R.id.help);
        deviceName = (TextView) findViewById(R.id.device_name);
        device_status = (TextView) findViewById(R.id.clean_mode);

        btnNext = (ImageView) findViewById(R.id.btnnext);
        btnSelectArea = (ImageView) findViewById(R.id.btnSelectArea);

        layoutTip = (RelativeLayout) findViewById(R.id.layoutTip);
        tvTip = (TextView) findViewById(R.id.tvTip);

        if (m_app.isUSArea())
        {
            imSchedule.setVisibility(View.GONE);
        }
    }

    /**
     * Records EngineeringMode 1 so later hidden-area activations skip the password dialog, then
     * opens the engineering page.
     */
    public void onEngineeringMode()
    {
        TinyDB tinyDB = new TinyDB(MainControl7Activity.this);
        tinyDB.putInt("EngineeringMode",1);

        Intent Generalintent = new Intent();
        Generalintent.setClass(this, NewEngineering7Activity.class);
        startActivity(Generalintent);
    }

    /**
     * Wires every control; most clicks pass through isValidClick first, and taps on the start pad
     * are mapped to image coordinates and turned into a clean-mode choice.
     */
    private void initEvent()
    {
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                backprocess();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                type=0;
                if(isValidClick()==true)
                {
                    gotoMapPage();
                }
            }
        });
        btnSelectArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                type=0;
                if(isValidClick()==true)
                {
                    // Map type 2 or an aligning device opens the map page as is; otherwise
                    // bGotoSelectArtea is set first so the map page starts in area selection.
                    if (
                            (mapInitConfig.nMapType == 2)||
                                    isDeviceAligning()
                      )
                    {
                        gotoMapPage();
                    }
                    else
                    {
                        m_app.bGotoSelectArtea = true;
                        gotoMapPage();
                    }
                }
            }
        });

        // Only ACTION_DOWN is handled, and returning true consumes the whole gesture so one tap
        // produces one mode change.
        imStart.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    int[] location = new int[2];
                    imStart.getLocationOnScreen(location);

                    int nX = (int) event.getX();
                    int nY = (int) event.getY();
                    // Divides by the ratio to get image units, for example a 540-pixel-wide pad
                    // gives ratio 0.5, so a touch at x 270 maps to 540, the middle of the
                    // 1080-unit image.
                    int nXX = (int) (nX / fWidthRatio);
                    int nYY = (int) (nY / fHeightRatio);
                    Log.d("Nice7"," imageX="+nXX+" imageY="+nYY);

                    Point ptClick = new Point(nXX, nYY);
                    processCleanModeChange(ptClick);

                }


                return true;
            }
        });


        imSchedule.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(isValidClick()==true)
                {
                    onSchedule();
                }
            }
        });
        imHistory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(isValidClick()==true){
                    Intent intent = new Intent(MainControl7Activity.this, RecordList7Activity.class);
                    startActivity(intent);
                }
            }
        });
        imSetting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(isValidClick()==true) {
                    intent = new Intent(MainControl7Activity.this, DeviceSetting7Activity.class);
                    startActivity(intent);
                }
            }
        });
        imHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(isValidClick()==true) {
                    Intent intent = new Intent(MainControl7Activity.this, InstructionActivity.class);
                    startActivity(intent);

                }
            }
        });

    }


    /**
     * Chooses the new or the old schedule page depending on isSupportNewSchedule.
     */
    public void onSchedule()
    {
        if (isSupportNewSchedule())
        {
            intent = new Intent(MainControl7Activity.this, NewScheduleActivity.class);
            startActivity(intent);
        }
        else
        {
            intent = new Intent(MainControl7Activity.this, Schedule7Activity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * When the system restores this activity from saved state, it hands off to
     * EltadorAppCompatActivity.doRestart and returns without building the page. Otherwise it
     * registers itself as m_app.mainControlContext, then builds views, device state, events and
     * the touch polygons in that order, since initEvent uses the views and setupPolygonArray fills
     * the list that touches read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        sh = SharePreference.getInstance(this);
        super.onCreate(savedInstanceState);
        pageName = LEGEE.UIPageName.Page_Main_Control;
        setContentView(R.layout.activity_device_page7);
        m_app.bNoneNetworkBack = false;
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

    @Override
    protected void initDevice()
    {
        super.initDevice();
        updateUIByDevice();
    }


    @Override
    public void onBackPressed()
    {
        if (bStopUpdate)
        {
            backMainPage();
            return;
        }
        backprocess();
    }

    public void backprocess()
    {
        // Back works only when the running progress may be cancelled; otherwise it is ignored.
        // Cleanup stops the job check and the device before the listener is dropped and the shared
        // eltador is closed.
        if (isCanCancelProgress())
        {
            stopCheckMainJob();
            mLEGEEDevice.stopDevice();
            mLEGEEDevice.mListener=null;
            if (m_app.eltador!=null)
            {
                m_app.eltador.exit();
                m_app.eltador = null;
            }

            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);

    }
    /**
     * Ratios are taken here because the view has its measured size once the window has focus; for
     * example a 720-pixel view gives 720/1080, about 0.667.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        mMainImageViewWidth = imStart.getWidth();
        mMainImageViewHeight = imStart.getHeight();

        // touch points are mapped onto the 1080x1080 clean-mode image
        fWidthRatio = mMainImageViewWidth/1080.0f;
        fHeightRatio = mMainImageViewHeight/1080.0f;

    }


    /**
     * Each resume allows the forced-upgrade dialog again, forgets any pending clean-mode command
     * and restarts the view state machine from the network status check.
     */
    @Override
    protected void onResume()
    {
        Log.d("Nice7", "6666MainControl7Activity::onResume>>");
        super.onResume();
        oneTime = true;
        bSendCleanMode = false;
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
        Log.d("Nice7", "MainControl::onResume<<");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Log.d("Nice7", "6666MainControl7Activity::onStop>>");
    }
    /**
     * Clearing bGetStatusOK makes didReceiveData ignore ordinary data, except sn 100, until status
     * is fetched again after resume.
     */
    @Override
    protected void onPause()
    {
        Log.d("Nice7", "6666MainControl7Activity::onPause>>");

        super.onPause();
        bGetStatusOK = false;
    }
    /**
     * Stops the device subscription and drops both listeners so the device object no longer calls
     * back into this destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        Log.d("Nice7", "6666MainControl7Activity::onDestroy>>");
        super.onDestroy();
        if (mLEGEEDevice!=null)
        {
           mLEGEEDevice.stopSubscibeDevice();
           mLEGEEDevice.setSubscribe(false);
           mLEGEEDevice.setListener(null);
           mLEGEEDevice.setDeviceListener(null);
        }

        Runtime.getRuntime().gc();	//執行垃圾回收
        System.gc();

    }
    /**
     * Forced-upgrade notice with only a confirm button; confirming clears needOTA and the cached
     * device version, then opens settings with AutoOTA Y.
     */
    private void showUpgradeFW()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-300A48"));

        final LinearLayout llSure;
        llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                {
                    dialog.cancel();
                }
                Intent in = new Intent(MainControl7Activity.this, DeviceSetting7Activity.class);
                Bundle bundle = new Bundle();
                in.putExtra("AutoOTA", "Y");
                needOTA = false;
                mLEGEEDevice.sdata_status_version = null;
                startActivity(in);
            }
        });
    }

    /**
     * Clears oneTime so the forced-upgrade dialog is not queued again during this resume, clears
     * needOTA and the cached device version, then opens settings with AutoOTA Y.
     */
    public void gotoUpgradeFW()
    {
        oneTime = false;
        Intent in = new Intent(MainControl7Activity.this, DeviceSetting7Activity.class);
        Bundle bundle = new Bundle();
        in.putExtra("AutoOTA","Y");
        needOTA = false;
        mLEGEEDevice.sdata_status_version = null;
        startActivity(in);
    }

    /**
     * Called once status is known: marks status OK, refreshes the UI, and advances the state
     * machine from Get_Device_Status to Check_Device_Owner only when in that state.
     */
    public void gotoNextState()
    {

        bGetStatusOK = true;
        updateUIByDevice();
        if(view_state ==  Control_View_State.Get_Device_Status)
        {
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    /**
     * Strips the first character and the dots of both versions and compares them as integers, for
     * example current v1.2.3 becomes 123 and required v1.3.0 becomes 130, so 130 > 123 returns
     * true. A version string without digits after the prefix makes Integer.parseInt throw
     * NumberFormatException.
     */
    public boolean doCheckFWVersion()
    {
        if (m_app.sFWVersion==null)
        {
            return false;
        }
        String now;
        String next = mLEGEEDevice.sFWVersion;
        int nNext;
        now = versionData.substring(1);
        now = now.replace(".","");
        next = next.substring(1);
        next = next.replace(".","");
        nNext = Integer.parseInt(next);
        int nNow = 0;
        nNow = Integer.parseInt(now);

        Log.d("Nice7","OTA version "+ next+"now="+now);
        if (nNext>nNow)
        {
            return true;
        }
        return false;
    }
    /**
     * Same digit comparison as doCheckFWVersion, but against m_app.sTestFWVersion.
     */
    public boolean doCheckTestFWVersion()
    {
        if (m_app.sFWVersion==null)
        {
            return false;
        }
        String now;
        String next = m_app.sTestFWVersion;
        int nNext;
        now = versionData.substring(1);
        now = now.replace(".","");
        next = next.substring(1);
        next = next.replace(".","");
        nNext = Integer.parseInt(next);
        int nNow = 0;
        nNow = Integer.parseInt(now);

        Log.d("Nice7","OTA version "+ next+"now="+now);
        if (nNext>nNow)
        {
            return true;
        }
        return false;
    }
    /**
     * Same digit comparison against the device's suggested version; returns false when
     * m_app.sFWSuggestVersion is null.
     */
    public boolean doCheckFWSuggestVersion()
    {
        if (m_app.sFWSuggestVersion==null)
        {
            return false;
        }
        String now;
        String next = mLEGEEDevice.sFWSuggestVersion;
        int nNext;
        now = versionData.substring(1);
        now = now.replace(".","");
        next = next.substring(1);
        next = next.replace(".","");
        nNext = Integer.parseInt(next);
        int nNow = 0;
        nNow = Integer.parseInt(now);

        Log.d("Nice7","OTA suggest version "+ next+"now="+now);
        if (nNext>nNow)
        {
            return true;
        }
        return false;
    }
    public Handler getMyHandler()
    {
        return handler;
    }

    /**
     * Runs UI work on the thread that created the activity; timer threads and device callbacks
     * post here by handler_key ordinal, and a what value outside the enum range would throw
     * ArrayIndexOutOfBoundsException.
     */
    Handler handler = new Handler() {
        private TextView dialog_name;

        @Override
        public void handleMessage(final Message msg)
        {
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
                    Toast.makeText(MainControl7Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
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
            }

        }
    };

    /**
     * Applies device updates flag by flag: error code, model, version and OTA decision, remote
     * task, clean mode, cleaning parameters and audio. A version branch that freezes the page or
     * queues the forced-upgrade dialog returns early, skipping the later updates in this call.
     */
    private void UpdateUI()
    {
        if (mLEGEEDevice.isStatusErrorCodeUpdate())
        {
            if (mLEGEEDevice.data_status_error_code!=0)
            {
                 // The error dialog is queued once; bStatusErrorCode stays set, so a later
                 // different error code is not shown.
                 if (!bStatusErrorCode)
                 {
                     bStatusErrorCode = true;
                     handler.sendEmptyMessage(handler_key.SHOW_ERROR_CODE.ordinal());
                 }
            }
        }
        if (mLEGEEDevice.isModelUpdate())
        {
            if (mLEGEEDevice.sdata_status_model!=null)
            {
                modelData = mLEGEEDevice.sdata_status_model;
            }
        }
        if (mLEGEEDevice.isVersionUpdate())
        {
            Log.d("Nice7"," updateUI isVersionUpdate()");
            if (mLEGEEDevice.sdata_status_version != null)
            {
                versionData = mLEGEEDevice.sdata_status_version;
            }
            // Only a non-empty version is classified, since its first character decides the path:
            // c, b or v.
            if ((versionData != null) && (!versionData.equals("")))
            {
                String first = versionData.substring(0, 1);
                first = first.toLowerCase();
                Log.d("Nice7"," 77777 versionData =" +versionData+ "m_app.bDoOTA= "+m_app.bDoOTA+ "m_app.bDoOTASuccess= "+m_app.bDoOTASuccess);
                // Prefix c: without an OTA started from the app, the page is frozen as
                // device-in-OTA; after an unsuccessful app OTA, an upgrade is forced once per
                // resume.
                if (first.equals("c"))
                {
                    if (!m_app.bDoOTA)
                    {
                        bStopUpdate = true;
                        showDeviceInOTA();
                        return;
                    }
                    else if (!m_app.bDoOTASuccess)
                    {
                        // Clearing bDoOTA means a later c version falls into the frozen
                        // device-in-OTA branch instead of forcing again.
                        m_app.bDoOTA = false;
                        needOTA = true;
                        bStopUpdate = true;
                        if (oneTime)
                        {
                            oneTime = false;
                            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                            return;
                        }
                    }
                }
                else if (first.equals("b"))
                {

                    // Prefix b forces an upgrade unless an app OTA ran and succeeded.
                    if (m_app.bDoOTASuccess && m_app.bDoOTA)
                    {
                        Log.d("Nice7"," 77777m_app.bDoOTASuccess && m_app.bDoOTA");
                    }
                    else
                    {
                        Log.d("Nice7"," 77777 !m_app.bDoOTASuccess && !m_app.bDoOTA");
                        needOTA = true;
                        if (oneTime)
                        {
                            oneTime = false;
                            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                            return;
                        }
                    }
                }
                else if (first.equals("v"))
                {

                    // Prefix v: a required newer version takes priority; the suggested version is
                    // offered only when no required upgrade applies and the per-MAC prompt count
                    // allows it.
                    if (!bHitFW)
                    {
                        bHitFW = true;
                        if (doCheckFWVersion())
                        {
                            handler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
                        }
                        else if (doCheckFWSuggestVersion())
                        {
                            if (m_app.isNeedHitUpgradeFW(mLEGEEDevice.macAddress))
                            {
                                handler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
                            }
                        }

                    }
                }
            }
        }
        if (mLEGEEDevice.isRemoteTaskUpdate())
        {
            updateMapEditBtn();
        }
        // A clean-mode update closes the command progress only if this page sent the command, then
        // redraws the pad and records the new mode.
        if (mLEGEEDevice.isModeSetCleanabilityUpdate())
        {
            if (bSendCleanMode)
            {
                doHideProgress();
            }
            bSendCleanMode = false;
            updateCleanMode();
        }
        if (mLEGEEDevice.isCleaningParameterUpdate())
        {
            updateCustomMode();
        }
        if (mLEGEEDevice.isAudioControlUpdate())
        {
            updateAudioControl();
        }
    }


    /**
     * Forces the upgrade dialog from outside UpdateUI, still limited to once per resume by
     * oneTime.
     */
    public void forceUpgradeFW()
    {
        needOTA = true;
        if (oneTime)
        {
            oneTime = false;
            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
        }
    }
    /**
     * Looks up the image and name for the device's clean mode; an empty name id leaves the label
     * unchanged and image id -1 leaves the current image. Storing nLastCleanMode lets
     * processCleanModeChange skip tapping the mode already active.
     */
    public void updateCleanMode()
    {
        int nModel = mLEGEEDevice.data_mode_set_cleanability;
        int nImageId = mLEGEEDevice.getMainControlCleanModeImageId(nModel);
        String sNameId = mLEGEEDevice.getCleanModeNameId(nModel);
        if (sNameId.length()>0)
        {
            device_status.setText(m_app.getString(sNameId));
        }
        if (nImageId != -1)
        {
            // The old bitmap is recycled before the new decode so only one full-size clean-mode
            // image is held at a time.
            if (cleanModeBitmap != null)
            {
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
     * Runs after status checks: a pending OTA stops here. Otherwise combine data is re-queried
     * with the heartbeat stopped, or marked done, and the room-name command is sent after a 300 ms
     * timer, posted back to the main looper because the timer fires on its own thread. If the room
     * name was already sent, it only tries to finish.
     */
    @Override
    public void doMainJob()
    {
        hideProgress();
        if (needOTA)
        {
            Log.d("Nice7"," doMainJob FW更新失敗,強制更新FW");
            return;
        }
        if (isNeedReloadCombineData())
        {
            bGetCombineDataOK = false;
            stopHeartbeat();
            queryCombineData();
        }
        else
        {
            bGetCombineDataOK = true;
        }
        if (!bSendRoomDefaultName)
        {
            Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    Log.d("Nice7", "start sendTimer");
                    mtimer.cancel();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            sendRoomDefaultNameAndLanguage();

                        }
                    });
                }
            }, 300);
        }
        else
        {
            checkFinishMainJob();
        }
    }
    /**
     * Synchronized on the activity, the same lock didReceiveData holds, so the two flags are read
     * together; only when both are true does the page become ready, refresh and restart the
     * heartbeat.
     */
    public void checkFinishMainJob()
    {
        synchronized (this)
        {
            if ((bGetCombineDataOK)&&(bSendRoomDefaultName))
            {
                bMainJobFinish = true;
                updateUIByDevice();
                startHeartbeat();
            }
        }
    }

    /**
     * The back key is routed through onBackPressed and false is returned so the framework's own
     * handling still runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
        }
        return false;
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

    }

    /**
     * After the base handling, asks the base module handler to subscribe to the device again.
     */
    @Override
    protected void deviceGotoOnline(LEGEE device)
    {
        Log.d("Nice7"," deviceGotoOnline");
        super.deviceGotoOnline(device);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device)
    {
        Log.d("Nice7"," deviceBackOnline");
    }

    /**
     * After the base handling, posts DISCONNECT to the base module handler.
     */
    @Override
    protected void deviceGotoOffline(LEGEE device)
    {
        Log.d("Nice7"," deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device)
    {
        Log.d("Nice7"," deviceGotoControlled");
    }

    @Override
    protected void backMainPage()
    {
        Log.d("Nice7","mainControl:: backMainPage");
        finish();
    }
    /**
     * Marks getting control as failed and refreshes, which turns the page offline because
     * isDeviceReady is then checked against that state.
     */
    @Override
    protected void deviceNotReadyForControl()
    {
        Log.d("Nice7"," MainControl7Activity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    /**
     * Fills nine four-point regions in 1080-unit image space: indexes 0 to 7 are ring segments
     * around the pad, one per clean mode constant 0 to 7, and index 8 is the central hidden
     * rectangle. Neighbouring segments share corner points, for example segment 0 ends at 711,100
     * where segment 1 starts.
     */
    public void setupPolygonArray()
    {
        for (int i = 0; i < 9; i++)
        {
            CurvePoints item = new CurvePoints();
            itemscurveLastPoints.add(item);
        }
        CurvePoints item = itemscurveLastPoints.get(0);
        item.curveLastPoints[0].x = 366;
        item.curveLastPoints[0].y = 100;

        item.curveLastPoints[1].x = 711;
        item.curveLastPoints[1].y = 100;

        item.curveLastPoints[2].x = 616;
        item.curveLastPoints[2].y = 331;

        item.curveLastPoints[3].x = 460;
        item.curveLastPoints[3].y = 331;

        item = itemscurveLastPoints.get(1);
        item.curveLastPoints[0].x = 711;
        item.curveLastPoints[0].y = 100;

        item.curveLastPoints[1].x = 966;
        item.curveLastPoints[1].y = 350;

        item.curveLastPoints[2].x = 738;
        item.curveLastPoints[2].y = 446;

        item.curveLastPoints[3].x = 616;
        item.curveLastPoints[3].y = 331;

        item = itemscurveLastPoints.get(2);
        item.curveLastPoints[0].x = 966;
        item.curveLastPoints[0].y = 350;

        item.curveLastPoints[1].x = 974;
        item.curveLastPoints[1].y = 708;

        item.curveLastPoints[2].x = 748;
        item.curveLastPoints[2].y = 612;

        item.curveLastPoints[3].x = 738;
        item.curveLastPoints[3].y = 446;


        item = itemscurveLastPoints.get(3);
        item.curveLastPoints[0].x = 974;
        item.curveLastPoints[0].y = 708;

        item.curveLastPoints[1].x = 726;
        item.curveLastPoints[1].y = 962;

        item.curveLastPoints[2].x = 632;
        item.curveLastPoints[2].y = 734;

        item.curveLastPoints[3].x = 748;
        item.curveLastPoints[3].y = 612;


        item = itemscurveLastPoints.get(4);
        item.curveLastPoints[0].x = 102;
        item.curveLastPoints[0].y = 360;

        item.curveLastPoints[1].x = 366;
        item.curveLastPoints[1].y = 100;

        item.curveLastPoints[2].x = 460;
        item.curveLastPoints[2].y = 331;

        item.curveLastPoints[3].x = 334;
        item.curveLastPoints[3].y = 456;


        item = itemscurveLastPoints.get(5);
        item.curveLastPoints[0].x = 112;
        item.curveLastPoints[0].y = 716;

        item.curveLastPoints[1].x = 102;
        item.curveLastPoints[1].y = 360;

        item.curveLastPoints[2].x = 334;
        item.curveLastPoints[2].y = 456;

        item.curveLastPoints[3].x = 340;
        item.curveLastPoints[3].y = 620;


        item = itemscurveLastPoints.get(6);
        item.curveLastPoints[0].x = 364;
        item.curveLastPoints[0].y = 908;

        item.curveLastPoints[1].x = 112;
        item.curveLastPoints[1].y = 716;

        item.curveLastPoints[2].x = 340;
        item.curveLastPoints[2].y = 620;

        item.curveLastPoints[3].x = 460;
        item.curveLastPoints[3].y = 740;


        item = itemscurveLastPoints.get(7);
        item.curveLastPoints[0].x = 726;
        item.curveLastPoints[0].y = 962;

        item.curveLastPoints[1].x = 364;
        item.curveLastPoints[1].y = 968;

        item.curveLastPoints[2].x = 460;
        item.curveLastPoints[2].y = 740;

        item.curveLastPoints[3].x = 632;
        item.curveLastPoints[3].y = 734;

        // Axis-aligned rectangle from x 360 to 708 and y 407 to 666 in image units, inside the
        // ring of mode segments.
        item = itemscurveLastPoints.get(8);
        //隱藏式
        item.curveLastPoints[0].x = 360;
        item.curveLastPoints[0].y = 407;

        item.curveLastPoints[1].x = 360;
        item.curveLastPoints[1].y = 666;

        item.curveLastPoints[2].x = 708;
        item.curveLastPoints[2].y = 666;

        item.curveLastPoints[3].x = 708;
        item.curveLastPoints[3].y = 407;


    }

    /**
     * The first tap starts a two-second timer and clears the count; each further tap inside that
     * window adds one. At expiry more than three extra taps, so five taps in total, open
     * engineering mode, directly if EngineeringMode was stored as 1, otherwise through the
     * password dialog. The timer runs off the main thread, so it posts handler messages instead of
     * touching views.
     */
    public void onEngClick()
    {
        if (bStartClick==false)
        {
            bStartClick = true;
            nClickCount = 0;
            Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    mtimer.cancel();
                    bStartClick = false;
                    if (nClickCount>3)
                    {
                        TinyDB tinyDB = new TinyDB(MainControl7Activity.this);
                        int nMode = tinyDB.getInt("EngineeringMode");
                        if (nMode==1)
                        {
                            handler.sendEmptyMessage(handler_key.DIRECT_SHOW_Engineering_MODE.ordinal());
                        }
                        else
                        {
                            handler.sendEmptyMessage(handler_key.SHOW_Engineering_MODE.ordinal());
                        }
                    }
                    // this code will be executed after 2 seconds

                    nClickCount  = 0;
                }
            }, 2000);
        }
        else
        {
            nClickCount++;
        }
    }
    /**
     * Region 8 counts engineering taps and stops there; while an error code is active every other
     * tap is ignored. A region different from the current mode sends command 4 with that mode
     * index on the main looper and shows a two-second progress. The custom mode, 7, also opens its
     * parameter dialog, even when it is already the active mode.
     */
    public void processCleanModeChange(Point ptClick)
    {
        int nMode = getModeCleanSelect(ptClick);
        // region 8 is the hidden engineering-mode area
        if (nMode == 8)
        {
            onEngClick();
            return;
        }
        if (bStatusErrorCode==true)
        {
            return;
        }
        if ((nMode != -1))
        {
            if(nLastCleanMode!=nMode)
            {
                showProgress("執行命令,請稍候....", 2000);
                final int nFinalMode = nMode;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        bSendCleanMode = true;
                        sendCommand("4", nFinalMode);

                    }
                });
            }
        }
        if (nMode == CLEAN_MODE_CUSTOMER)
        {
            showCustomModePage();
        }
    }

    /**
     * Returns the index of the first region containing the point, so the region order decides
     * ties, or -1 when the tap falls outside every region.
     */
    public int getModeCleanSelect(Point ptClick)
    {
        for (int i = 0; i < 9; i++)
        {
            CurvePoints item = itemscurveLastPoints.get(i);
            if (item.ptInPolygon(ptClick))
            {
                return i;
            }
        }
        return -1;

    }

    /**
     * Drops all data once the page is frozen, and otherwise accepts data only after status is
     * known or when sn is 100. Under the activity lock it passes data to the base, feeds combine
     * data and map config, completes the room-name step when its acknowledgement arrives, then
     * runs UpdateUI inline on the main thread or posts it. The first accepted packet before status
     * is known also calls getStatusFinish.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (bStopUpdate)
        {
            return;
        }
        if ((bGetStatusOK)||(sn == 100))
        {
            synchronized (this)
            {
                Log.d("Nice7", "updateUIByDevice::didReceiveData" + dataMap.toString());
                super.didReceiveData(result, device, dataMap, sn);
                if (mLEGEEDevice.isCombineDataUpdate())
                {
                    addCombineData(mLEGEEDevice.data_user_command_binary);
                }
                if (mLEGEEDevice.isInitialMapConfigUpdate())
                {
                    addConfigData(mLEGEEDevice.data_initial_map_config);
                }
                if (mLEGEEDevice.isSetDefaultRoomNameAndPushUpdate())
                {
                    if (bSendLanguageCommand)
                    {
                        Log.d("Nice7", "isSetDefaultRoomNameAndPushUpdate");
                        SetDefaultRoomNameAndPushUpdate();
                    }
                }


                if (Looper.myLooper() == Looper.getMainLooper())
                {
                    UpdateUI();
                } else {
                    handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
                }
            }
            if (!bGetStatusOK)
            {
                getStatusFinish();
            }
        }

    }

    /**
     * Device acknowledged the room name and language command; both flags are set and the main job
     * may now finish.
     */
    public void SetDefaultRoomNameAndPushUpdate()
    {
        bSendLanguageCommand = false;
        bSendLanguage = true;
        bSendRoomDefaultName = true;
        checkFinishMainJob();
    }
    /**
     * Sends the language as command 4199 plus one hex byte, the language index plus one plus 0x64;
     * for example index 0 gives 0x65 and the content 419965.
     */
    protected void sendLanguageToDevice()
    {
        bSendLanguage = true;
        String content = "";
        int nLangType = m_app.nCurrentLanguageIndex + 1;
        nLangType+=0x64;
        content = String.format(Locale.ENGLISH, "4199%02x",nLangType);
        mLEGEEDevice.sendUserCommand(content);
    }
    /**
     * Builds a byte packet of 0x92, 0x99, the push language index, the name's UTF-8 byte length
     * and then those bytes, and sends it as hex. For example a 5-byte name gives a 9-byte packet
     * and an 18-character hex string. The length goes into one byte, so names over 255 bytes wrap
     * in that field.
     */
    protected void sendRoomDefaultNameAndLanguage()
    {
        String content = "";
        content = m_app.getString("A5-400T37");
        try
        {
            byte[] baTemp = content.getBytes("UTF-8");
            byte[] strHex = new byte[4 + baTemp.length];
            Arrays.fill(strHex, (byte) 0x00);
            strHex[0] = (byte) 0x92;
            strHex[1] = (byte) 0x99;
            strHex[2] = (byte) m_app.getPushLanguageIndex();
            strHex[3] = (byte) baTemp.length;
            System.arraycopy(baTemp, 0, strHex, 4, baTemp.length);
            String sName = HexStrUtils.bytesToHexString(strHex);
            mLEGEEDevice.sendUserCommand(sName);
            // Set only after the command is sent, so the device's acknowledgement is acted on only
            // for a command this page sent.
            bSendLanguageCommand = true;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Binds the custom-mode dialog's seek bars and labels; this must run before initCleanmodeEvent
     * and updateCustomModeData, which use these fields.
     */
    public void initCleanmodeView(Window window)
    {
        {
            suctiontx = (TextView) window.findViewById(R.id.suctiontx);
            brushtx = (TextView) window.findViewById(R.id.brushtx);
            wlktx = (TextView) window.findViewById(R.id.wlktx);
            tv_spray = (TextView) window.findViewById(R.id.tv_spray);
            tv_suction = (TextView) window.findViewById(R.id.tv_suction);
            tv_brush = (TextView) window.findViewById(R.id.tv_brush);
            tv_wlk = (TextView) window.findViewById(R.id.tv_wlk);
            ivSpray = (ImageView) window.findViewById(R.id.sprayig);
            suctionSB=(SeekBar)window.findViewById(R.id.suctionsb);
            sparySB=(SeekBar)window.findViewById(R.id.spraysb);
            brushSB=(SeekBar)window.findViewById(R.id.brushsb);
            wlkSB=(SeekBar)window.findViewById(R.id.wlksb);
            toolbar_title_clean_mode = (TextView) window.findViewById(R.id.toolbar_title_clean_mode);
        }
    }
    /**
     * Labels and the spray image change only when the user releases a bar; seek bars are
     * zero-based, so displayed levels are progress plus one.
     */
    private void initCleanmodeEvent()
    {
        sparySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser)
            {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                updateSparyImage(sparySB.getProgress()+1);


             }
        });
        brushSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser)
            {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                brushtx.setText("" + (seekBar.getProgress() + 1));
            }
        });
        suctionSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser)
            {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                suctiontx.setText("" + (seekBar.getProgress() + 1));
            }
        });
        wlkSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromuser)
            {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                wlktx.setText("" + (seekBar.getProgress() + 1));
            }
        });
    }
    private void initCleanmodeLanguage()
    {
        tv_spray.setText(m_app.getString("A5-4-100T10"));
        tv_suction.setText(m_app.getString("A5-4-100T11"));
        tv_brush.setText(m_app.getString("A5-4-100T12"));
        tv_wlk.setText(m_app.getString("A5-4-100T13"));
        toolbar_title_clean_mode.setText(m_app.getString("A5-300T53"));

    }
    /**
     * Opens the custom parameter dialog, filling it from the device's current levels; cancel just
     * closes it, while confirm closes it and sends all four levels.
     */
    void showCustomModePage()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.custom_mode_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initCleanmodeView(window);
        initCleanmodeEvent();
        initCleanmodeLanguage();
        bShowCustom = true;
        updateCustomModeData();
        final LinearLayout llNo;
        final LinearLayout llSure;
        llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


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
     * Packs the four levels as two-digit hex bytes in spray, suction, brush, walk order; for
     * example progresses 1, 2, 0 and 3 give 02030104.
     */
    public void sendCommandCleanBar()
    {
        showProgress("執行命令,請稍候....", 2000);
        String content = "";
        content = String.format(Locale.ENGLISH, "%02x%02x%02x%02x",sparySB.getProgress() + 1, suctionSB.getProgress() + 1, brushSB.getProgress() + 1,wlkSB.getProgress() + 1);
        mLEGEEDevice.sendCleaningParameterCommand(content);
        bSendCleanBarChange = true;
    }
    /**
     * A parameter update closes the progress left by sendCommandCleanBar and refreshes the open
     * dialog with the device's values.
     */
    public void updateCustomMode()
    {
        if (bSendCleanBarChange)
        {
            doHideProgress();
            bSendCleanBarChange = false;
        }
        if (bShowCustom)
        {
            updateCustomModeData();
        }
    }
    /**
     * Seek bars hold level minus one, for example vacuum level 3 sets progress 2 and shows 3.
     */
    public void updateCustomModeData()
    {
        sparySB.setProgress(mLEGEEDevice.data_mode_spray_level - 1);

        suctionSB.setProgress(mLEGEEDevice.data_mode_vacuum_level - 1);
        String sNum;
        sNum = String.format(Locale.ENGLISH,"%d",mLEGEEDevice.data_mode_vacuum_level);
        suctiontx.setText(sNum);

        brushSB.setProgress(mLEGEEDevice.data_mode_mopping_freq - 1);
        sNum = String.format(Locale.ENGLISH,"%d",mLEGEEDevice.data_mode_mopping_freq);
        brushtx.setText(sNum);

        wlkSB.setProgress(mLEGEEDevice.data_mode_walk_speed - 1);
        sNum = String.format(Locale.ENGLISH,"%d",mLEGEEDevice.data_mode_walk_speed);
        wlktx.setText(sNum);

        updateSparyImage(mLEGEEDevice.data_mode_spray_level);
    }
    /**
     * Spray level 1 or below shows the spray-off image; any higher level shows spray on.
     */
    public void updateSparyImage(int nLevel)
    {
        if (nLevel<=1)
        {
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_off);
        }
        else
        {
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on);
        }

    }
    /**
     * Shows progress, records wall-cleaning support for the map page, then builds the map intent
     * with the device list, token and uid and starts it from a new thread before hiding the
     * progress.
     */
    public void	gotoMapPage()
    {
        progressDialog.show();
        m_app.bSupportWallCleaning = isSupportCleaninEditWall();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                intent = new Intent(MainControl7Activity.this, MainMap7Activity.class);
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
     * Accepted only while the state machine is in Get_Combine_Data; the shared map objects must
     * exist before processCombineData fills them, after which the combine step is marked done and
     * the main job may finish.
     */
    public void addCombineData(byte[] command)
    {
        Log.d("Nice7"," mainmap7-addCombineData ");
        if (view_state!= Control_View_State.Get_Combine_Data)
        {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        createCurrentObj();
        processCombineData(command);
        hideProgress();
        bGetCombineDataOK = true;
        checkFinishMainJob();
    }
    /**
     * Creates the shared current and cleaning map objects from PublicDef's column, row and pitch
     * only when missing; the saved map for this MAC is loaded only when the current map object is
     * first created.
     */
    public void createCurrentObj()
    {
        int nHeight = PublicDef.getInstance().getRow();
        int nWidth = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();

        if (m_app.currentMapObj == null)
        {
            m_app.currentMapObj = new CurrentMapObj(nWidth,nHeight,nPitch);
            m_app.loadCurrentMapData(mLEGEEDevice.getMacAddress());
        }
        if (m_app.currentMapObjCleaning == null)
        {
            m_app.currentMapObjCleaning = new CurrentMapObj(nWidth,nHeight,nPitch);
        }
    }
    /**
     * Parses the map config, marks it set, pushes its size and pitch into PublicDef so
     * createCurrentObj uses them, and refreshes the map buttons through the handler.
     */
    public void addConfigData(byte[] command)
    {
        Log.d("Nice7"," addConfigData()=>>");
        mapInitConfig = new MapInitConfig(command);
        bSetMapConfig = true;
        PublicDef.getInstance().setMapConfig(mapInitConfig.nMapHeight, mapInitConfig.nMapWidth, mapInitConfig.nMapPitch);
        handler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());
    }

    /**
     * Select area is enabled only when the page is online, map info exists with a current map, and
     * the device is either not cleaning or on map type 2.
     */
    public void updateMapEditBtn()
    {
        updateNextBtn();
        if (!bBtnEnable)
        {
            btnSelectArea.setImageResource(R.drawable.button_next_select_d);
            btnSelectArea.setEnabled(false);
            return;
        }
        if ((m_app.mapInfoList != null) && m_app.isHasCurrentMap())
        {
            if (mapInitConfig.bCleaning == 0)
            {
                btnSelectArea.setImageResource(R.drawable.button_next_select_n);
                btnSelectArea.setEnabled(true);
            }
            else
            {
                if (mapInitConfig.nMapType == 2)
                {
                    btnSelectArea.setImageResource(R.drawable.button_next_select_n);
                    btnSelectArea.setEnabled(true);
                }
                else


                {
                    btnSelectArea.setImageResource(R.drawable.button_next_select_d);
                    btnSelectArea.setEnabled(false);
                }
            }
        }
        else
        {
            btnSelectArea.setImageResource(R.drawable.button_next_select_d);
            btnSelectArea.setEnabled(false);
        }
    }
    /**
     * The next button is disabled while offline and for map type 2, and enabled otherwise.
     */
    public void updateNextBtn()
    {
        if (!bBtnEnable)
        {
            btnNext.setImageResource(R.drawable.button_next_dis);
            btnNext.setEnabled(false);
            return;
        }
        if (mapInitConfig.nMapType == 2)
        {
            btnNext.setImageResource(R.drawable.button_next_dis);
            btnNext.setEnabled(false);
        }
        else
        {
            btnNext.setImageResource(R.drawable.button_next_n);
            btnNext.setEnabled(true);
        }
    }
    /**
     * Opens the map page with the device list, token and uid; reached from the GOTO_MAP_PAGE
     * message.
     */
    public void gotoMapPageSelectArea()
    {
        intent = new Intent(MainControl7Activity.this, MainMap7Activity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("LEGEEList",deviceList);
        intent.putExtra("Token",token);
        intent.putExtra("Uid",uid);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Restarts the device stream service and, in Get_Combine_Data, queries the combine data again;
     * other states only restart the stream.
     */
    @Override
    public void retryGetMapAction()
    {
        Log.d("Nice7"," 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch (view_state)
        {
            case Get_Combine_Data:
                queryCombineData();
                break;
        }
    }



    /**
     * An expired session sends the user to login and stops here. In Get_Combine_Data each timeout
     * retries until nGetMapRetry exceeds nMaxRetryCount, for example with a maximum of 3 the
     * fourth timeout hides the tip and falls back to the base timeout handling; any other state
     * goes straight to the base.
     */
    @Override
    public void doProcessJobTimeout()
    {
        Log.d("Nice7"," MainControl:doProcessJobTimeout view_state="+view_state);
        hideProgress();
        if (checkSessionAndBackLogin()==true)
            return;
        switch (view_state)
        {
            case Get_Combine_Data:
                nGetMapRetry++;
                if (nGetMapRetry>nMaxRetryCount)
                {
                    handler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
                    super.doProcessJobTimeout();
                }
                else
                {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
                break;
        }

    }

    /**
     * Null messages are ignored; otherwise the localized header and the message are shown together
     * and hidden eight seconds later through the handler, since the timer thread cannot touch
     * views.
     */
    public void showTipMessage(String sCallBackMessage)
    {
        if (sCallBackMessage==null)
        {
            return;
        }
        String sMessage = m_app.getString("A101A08");

        sMessage = String.format(Locale.ENGLISH,"%s\n\n%s",sMessage,sCallBackMessage);
        layoutTip.setVisibility(View.VISIBLE);
        tvTip.setText(sMessage);
        Timer mtimer = new Timer();
        mtimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                mtimer.cancel();
                handler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
            }
        }, 8000);


    }

    public void hidTipMessage()
    {
        layoutTip.setVisibility(View.INVISIBLE);
    }

    /**
     * Audio update prompt: cancel records the prompt against this MAC and audio update code,
     * confirm opens the audio settings page with AutoOTA Y.
     */
    public void showHitUpgradeLuLuAudio()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-301A01"));
        final LinearLayout llNo;
        final LinearLayout llSure;
        llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOkCancel(window);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                m_app.addHitUpgradeAudioCount(mLEGEEDevice.macAddress,mLEGEEDevice.sAudioUpdateCode);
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

    public void gotoUpgradeLuLuAudio()
    {
        Intent in = new Intent(MainControl7Activity.this, AudioSettingActivity.class);
        Bundle bundle = new Bundle();
        in.putExtra("AutoOTA","Y");
        startActivity(in);
    }

    /**
     * Checks once per activity whether the device needs an audio update and, if so, shows the
     * prompt.
     */
    public void updateAudioControl()
    {
        if (!bHitLuLuAudio)
        {
            bHitLuLuAudio = true;
            if (mLEGEEDevice.isNeedUpdateAudio())
            {
                showHitUpgradeLuLuAudio();
            }
        }
    }
}
