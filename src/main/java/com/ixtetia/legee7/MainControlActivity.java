/*
 * Runs the main control screen for one connected cleaning device, turning the device's reported
 * data points into screen state and turning taps on a round clean-mode image into mode commands.
 * Device data comes in through didReceiveData on an SDK thread, is stored by the base class, and
 * is then handed to the main thread through handler as UPDATE_UI, where UpdateUI reads error code,
 * model, firmware version and clean mode. UpdateUI may queue firmware-upgrade or error dialogs
 * through the same handler, refreshes the enabled or disabled look of the controls, and moves the
 * base class's view_state machine on. Touches on imStart are scaled to a 1080 by 1080 image space
 * and matched against nine polygons built in setupPolygonArray. Eight of them pick a clean mode,
 * and the ninth counts taps that open an engineering screen. Flags such as oneTime, bHitFW,
 * bStopUpdate and bStatusErrorCode make each prompt fire at most once, and oneTime is reset in
 * onResume.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.SharePreference;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MainControlActivity extends NoShowDialogBaseActivity {

    /**
     * The mode values 0 to 7 must match the values the device reports in
     * data_mode_set_cleanability, because updateCleanMode switches on them. They must also match
     * the first eight polygon indices in itemscurveLastPoints, since getModeCleanSelect returns
     * the polygon index as the mode to send.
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
    ImageView imSchedule;
    ImageView imHistory;
    ImageView imSetting;
    ImageView imHelp;
    ImageView imStart;
    TextView device;
    TextView deviceStatus;
    private TextView deviceName;
    ImageView btnNext;
    Intent intent;
    SharePreference sh;

    String token;
    String uid;
    int type = -1;

    /**
     * bStartClick and nClickCount are written by onEngClick on the main thread and read and reset
     * by its Timer thread when the 2-second window ends.
     */
    boolean bStartClick = false;
    int nClickCount = 0;
    ArrayList<LEGEE> deviceList = null;
    int mMainImageViewWidth;    // #mMainImageView Width
    int mMainImageViewHeight;   // #mMainImageView Height
    /**
     * Set by updateUIByDevice. It is true only when the device is ready, status has been received,
     * the network is fine, and no OTA or error code is pending. It decides whether the schedule
     * button, the next button and, in most cases, the start image are enabled.
     */
    boolean online = true;
    /**
     * Holds the decoded clean-mode picture shown in imStart, so that updateCleanMode can recycle
     * it before decoding the next one.
     */
    Bitmap cleanModeBitmap = null;
    /**
     * Scale from imStart's on-screen size to the 1080-pixel reference image. The values stay at
     * 1.0 until onWindowFocusChanged measures the view, so until then touches are not rescaled.
     */
    float fWidthRatio = 1.0f;
    float fHeightRatio = 1.0f;
    public List<CurvePoints> itemscurveLastPoints = new ArrayList<>();

    /**
     * Both strings are decoded from raw device bytes in UpdateUI. The first character of
     * versionData selects the firmware branch, and the rest is compared against the app's known
     * versions.
     */
    String modelData = "";
    String versionData = "";
    /**
     * needOTA disables the controls but keeps maintenance usable. oneTime limits the
     * forced-upgrade dialog to once until the next onResume.
     */
    boolean needOTA = false;
    boolean oneTime = true;

    /**
     * bStatusErrorCode is set once the device reports a nonzero error code and is never cleared
     * here. bHitFW limits the optional-upgrade check to once per activity. bStopUpdate makes
     * didReceiveData drop all later data. bSendLanguage makes sure the language command is sent
     * only once.
     */
    boolean bStatusErrorCode = false;
    boolean bHitFW = false;
    boolean bStopUpdate = false;
    boolean bSendLanguage = false;
    /**
     * Runs on the main thread and receives messages from the SDK callback and Timer threads.
     * msg.what must be an ordinal of handler_key, because values()[msg.what] throws for any index
     * outside the enum.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainControlActivity.handler_key key = MainControlActivity.handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case DISCONNECT:
                    break;
                case UNBOUND:
                    break;
                case TOCONTROL:
                    break;
                case SHOW_UPGRADE_FW:
                    MainControlActivity.this.showUpgradeFW();
                    break;
                case SHOW_HIT_UPGRADE_FW:
                    MainControlActivity.this.showHitUpgradeFW();
                    break;
                case SHOW_HIT_SUGGEST_UPGRADE_FW:
                    MainControlActivity.this.showHitSuggestUpgradeFW();
                    break;
                case SHOW_ERROR_CODE:
                    MainControlActivity.this.showErrorCode();
                    break;
                case TOAST:
                    Toast.makeText(MainControlActivity.this, msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                    break;
                case SHOW_Engineering_MODE:
                    gotoEngineeringMode();
                    break;
                case DIRECT_SHOW_Engineering_MODE:
                    onEngineeringMode();
                    break;
            }
        }
    };

    /**
     * Shows a password dialog before the engineering screen. The Sure button lets the user in only
     * when the typed text matches a fixed word; otherwise it reveals the incorrect-password label
     * and keeps the dialog open.
     */
    void gotoEngineeringMode() {
        final AlertDialog dlg_Language = new AlertDialog.Builder(MainControlActivity.this)
                .setView(new EditText(this)).create();
        dlg_Language.setCanceledOnTouchOutside(false);
        dlg_Language.show();

        Window window = dlg_Language.getWindow();
        window.setContentView(R.layout.password_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView incorrectpwd = window.findViewById(R.id.incorrectpwd);
        EditText pwd_edit = window.findViewById(R.id.pwd_edit);
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        incorrectpwd.setVisibility(View.INVISIBLE);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg_Language.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is lowercased before the comparison, so the letter case the user types
                // does not matter.
                if (pwd_edit.getText().toString().toLowerCase().equals("legee")) {
                    if (dlg_Language.isShowing()) {
                        dlg_Language.cancel();
                    }
                    onEngineeringMode();
                } else {
                    incorrectpwd.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Asks whether to upgrade when the server's firmware is newer than the device's. Declining
     * closes the dialog and also finishes this activity. Accepting records a prompt for this
     * device's MAC address and opens the settings screen in auto-OTA mode.
     */
    public void showHitUpgradeFW() {
        final AlertDialog dlg_Language = new AlertDialog.Builder(MainControlActivity.this)
                .setView(new EditText(this)).create();
        dlg_Language.setCanceledOnTouchOutside(false);
        dlg_Language.show();

        Window window = dlg_Language.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView errmessage = window.findViewById(R.id.err_message);
        errmessage.setText(m_app.getString("A5-300A31"));
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg_Language.cancel();
                MainControlActivity.this.finish();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg_Language.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                MainControlActivity.this.gotoUpgradeFW();
            }
        });
    }

    /**
     * Same layout as showHitUpgradeFW, but for a suggested upgrade. Both buttons record a prompt
     * for the MAC address, and only Sure starts the upgrade; declining leaves the activity open.
     */
    public void showHitSuggestUpgradeFW() {
        final AlertDialog dlg_Language = new AlertDialog.Builder(MainControlActivity.this)
                .setView(new EditText(this)).create();
        dlg_Language.setCanceledOnTouchOutside(false);
        dlg_Language.show();

        Window window = dlg_Language.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView errmessage = window.findViewById(R.id.err_message);
        errmessage.setText(m_app.getString("A5-300A31"));
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg_Language.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg_Language.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                MainControlActivity.this.gotoUpgradeFW();
            }
        });
    }

    /**
     * Shows the device error code in hex after a localized label. For example, code 26 appears as
     * the label followed by "0x1a".
     */
    private void showErrorCode() {
        Log.d("8888", " showErrorCode");
        String strShow = String.format(Locale.ENGLISH, "%s 0x%x",
                m_app.getString("A9900T02"),
                data_status_error_code);
        showFailMsg(strShow);
    }

    /**
     * Picks one of three looks. The first is online but blocked by a pending OTA: controls are
     * disabled, but maintenance stays enabled so the user can reach the upgrade. The second is
     * online with an error code: everything is disabled. The third is fully online. The offline
     * branch disables everything, including maintenance.
     */
    @Override
    protected void updateUIByDevice() {
        if (isDeviceReady() && bGetStatusOK && isNetworkConnectionFine()) {
            online = true;
            if (needOTA) {
                online = false;
                imStart.setImageResource(R.drawable.talent_clean_disable);
                imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
                deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                btnNext.setImageResource(R.drawable.button_next_dis);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                imSetting.setEnabled(true);
            } else if (bStatusErrorCode) {
                online = false;
                imStart.setImageResource(R.drawable.talent_clean_disable);
                imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
                deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                btnNext.setImageResource(R.drawable.button_next_dis);
                imSetting.setImageResource(R.drawable.top_bar_maintenance_disable);
                imSetting.setEnabled(false);
            } else {
                imSchedule.setImageResource(R.drawable.top_bar_scheduler);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                deviceName.setTextColor(getResources().getColor(R.color.fontcolor));
                btnNext.setImageResource(R.drawable.button_next_n);
                imSetting.setEnabled(true);
            }
        } else {

            online = false;
            imStart.setImageResource(R.drawable.talent_clean_disable);
            imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
            imSetting.setImageResource(R.drawable.top_bar_maintenance_disable);
            deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            btnNext.setImageResource(R.drawable.button_next_dis);
            imSetting.setEnabled(false);
        }
        // With an error code, imStart stays touchable even though online is false.
        // processCleanModeChange still handles the center region (engineering taps) before it
        // checks bStatusErrorCode, and it ignores mode taps.
        if (bStatusErrorCode) {
            imStart.setEnabled(true);
        } else
            imStart.setEnabled(online);
        btnNext.setEnabled(online);

        imSchedule.setEnabled(online);
        deviceName.setText(mLEGEEDevice.name);
    }

    /**
     * Binds the toolbar and the controls used by the rest of the class. It must run before
     * initDevice and initEvent, which reference these views.
     */
    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        // The schedule button is hidden for the US area, although updateUIByDevice still changes
        // its image and enabled state.
        if (m_app.isUSArea()) {
            imSchedule.setVisibility(View.GONE);
        }
    }

    /**
     * Stores EngineeringMode = 1 before opening the engineering screen, so onEngClick later goes
     * straight here and skips the password dialog.
     */
    public void onEngineeringMode() {
        TinyDB tinydb = new TinyDB(MainControlActivity.this);
        tinydb.putInt("EngineeringMode", 1);
        Intent engIntent = new Intent(this, NewEngineeringActivity.class);
        startActivity(engIntent);
    }

    /**
     * Wires the navigation and buttons. The four buttons and the next button share lastClickTime,
     * so any second press within 1000 ms of a previous one, even on a different button, is
     * ignored.
     */
    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the map screen with the device list, token and uid. The Intent is built and
        // started inside a new thread while the progress dialog is shown.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainControlActivity.this.type = 0;
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    // 执行操作
                    Log.d("8888", "perform click!!!");
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            intent = new Intent(MainControlActivity.this, MainMapActivity.class);
                            Bundle bundle = new Bundle();
                            intent.putExtra("LEGEEList", deviceList);
                            intent.putExtra("Token", token);
                            intent.putExtra("Uid", uid);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            progressDialog.hide();
                        }
                    }).start();
                } else {
                    // 忽略操作
                    Log.d("8888", "click twices!!!");
                }
            }
        });

        // Only ACTION_DOWN is turned into a mode choice. Returning true consumes every event on
        // imStart, so it gets no click handling.
        imStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 获取点击坐标相对于ImageView的位置
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 手指按下时的操作
                    // 获取imStart控件在屏幕上的坐标
                    int[] location = new int[2];
                    imStart.getLocationOnScreen(location);

                    // 获取触摸点的坐标
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();
                    // Touch coordinates are divided by the view-to-1080 ratio to land in polygon
                    // space. For a view 540 pixels wide, the ratio is 0.5, so a touch at x = 270
                    // becomes imageX = 540.
                    int imageX = (int) (touchX / fWidthRatio);
                    int imageY = (int) (touchY / fHeightRatio);
                    Log.d("8888", " imageX=" + imageX + " imageY=" + imageY);

                    Point pt = new Point(imageX, imageY);
                    processCleanModeChange(pt);
                }
                return true;
            }
        });

        imSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    // 执行操作
                    Log.d("8888", "perform click!!!");
                    intent = new Intent(MainControlActivity.this, ScheduleActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        imHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    // 执行操作
                    Log.d("8888", "perform click!!!");
                    Intent intentMap = new Intent(MainControlActivity.this, RecordListActivity.class);
                    startActivity(intentMap);
                }
            }
        });

        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    // 执行操作
                    Log.d("8888", "perform click!!!");
                    intent = new Intent(MainControlActivity.this, DeviceSettingActivity.class);
                    startActivity(intent);
                }
            }
        });

        imHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    // 执行操作
                    Log.d("8888", "perform click!!!");
                    Intent intentMap = new Intent(MainControlActivity.this, InstructionActivity.class);
                    startActivity(intentMap);
                }
            }
        });
    }

    /**
     * A restored instance, where savedInstanceState is non-null, is handed to doRestart and goes
     * no further. Otherwise the layout and views are set up before the intent extras are read,
     * then the device, events and touch polygons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        sh = SharePreference.getInstance(MainControlActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_page);
        m_app.bNoneNetworkBack = false;
        initView();
        sh = SharePreference.getInstance(MainControlActivity.this);

        // 接收传递过来的数据
        token = getIntent().getStringExtra("Token");
        uid = getIntent().getStringExtra("Uid");

        // initDevice runs the base setup and then updateUIByDevice, which needs the views from
        // initView to be bound already.
        initDevice();
        initEvent();
        initData();

        setupPolygonArray();
    }

    @Override
    protected void initDevice() {
        super.initDevice();
        updateUIByDevice();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Measures imStart once the window has focus, because view sizes are not yet known in
     * onCreate. It recomputes the scale used by the touch listener.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus ){
        super.onWindowFocusChanged( hasFocus );
        mMainImageViewWidth = imStart.getWidth();
        mMainImageViewHeight = imStart.getHeight();
        fWidthRatio = mMainImageViewWidth / 1080.0f;
        fHeightRatio = mMainImageViewHeight / 1080.0f;
    }

    /**
     * Resets oneTime so an upgrade prompt can show again after returning from another screen. It
     * then restarts the view-state machine from the network check.
     */
    @Override
    protected void onResume() {
        SDKLog.c("MainControl::onResume>>");
        super.onResume();
        oneTime = true;
        view_state = NiceControlModuleBaseActivity.Control_View_State.Check_Device_Network_Status;
        processViewState();
        SDKLog.c("MainControl::onResume<<");
    }

    /**
     * Unsubscribes the device and clears its listeners, so SDK callbacks stop reaching this
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        SDKLog.c("MainControl::onDestroy>>");
        super.onDestroy();

        if (mLEGEEDevice != null) {
            mLEGEEDevice.setSubscribe(false);
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);
        }
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Mandatory-upgrade dialog with a single button. It clears needOTA and data_status_version and
     * opens settings with AutoOTA = "Y".
     */
    private void showUpgradeFW() {
        final AlertDialog dlg_Language = new AlertDialog.Builder(MainControlActivity.this)
                .setView(new EditText(this)).create();
        dlg_Language.setCanceledOnTouchOutside(false);
        dlg_Language.show();

        Window window = dlg_Language.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView errmessage = window.findViewById(R.id.err_message);
        errmessage.setText(m_app.getString("A5-300A48"));
        LinearLayout back = window.findViewById(R.id.llSure);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dlg_Language.isShowing()) {
                    dlg_Language.cancel();
                }

                Intent intentMap = new Intent(MainControlActivity.this, DeviceSettingActivity.class);
                Bundle bundle = new Bundle();
                intentMap.putExtra("AutoOTA", "Y");
                needOTA = false;
                data_status_version = null;
                startActivity(intentMap);
            }
        });
    }

    /**
     * Same navigation as the showUpgradeFW button, without a dialog. Setting oneTime to false
     * stops UpdateUI from queuing SHOW_UPGRADE_FW again until onResume.
     */
    public void gotoUpgradeFW() {
        oneTime = false;
        Intent intentMap = new Intent(this, DeviceSettingActivity.class);
        Bundle bundle = new Bundle();
        intentMap.putExtra("AutoOTA", "Y");
        needOTA = false;
        data_status_version = null;
        startActivity(intentMap);
    }

    /**
     * Marks status as received and refreshes the controls. It advances the state machine only if
     * it is still waiting in Get_Device_Status.
     */
    public void gotoNextState() {
        bGetStatusOK = true;
        updateUIByDevice();
        if (view_state == NiceControlModuleBaseActivity.Control_View_State.Get_Device_Status) {
            view_state = NiceControlModuleBaseActivity.Control_View_State.Check_Device_Owner;
            processViewState();
        }

    }

    /**
     * Compares versions by dropping the leading letter and the dots and reading the rest as one
     * integer. For example, device "v1.2.3" becomes 123 and app "v1.3.0" becomes 130, so 130 > 123
     * returns true. It returns false when no app version is known.
     */
    public boolean doCheckFWVersion() {
        if(m_app.sFWVersion==null) return false;
        String sNow = this.versionData.substring(1);
        sNow = sNow.replace(".", "");
        String sOTA = m_app.sFWVersion.substring(1);
        sOTA = sOTA.replace(".", "");
        // Integer.parseInt throws NumberFormatException if anything other than digits remains
        // after the dots are removed.
        int nOTA = Integer.parseInt(sOTA);
        int nNow = Integer.parseInt(sNow);
        Log.d("8888", "OTA version " + sOTA + "now=" + sNow);
        return (nOTA > nNow);
    }

    /**
     * Same comparison as doCheckFWVersion, using the test firmware version.
     */
    public boolean doCheckTestFWVersion() {
        if(m_app.sTestFWVersion==null) return false;
        String sNow = this.versionData.substring(1);
        sNow = sNow.replace(".", "");
        String sOTA = m_app.sTestFWVersion.substring(1);
        sOTA = sOTA.replace(".", "");
        int nOTA = Integer.parseInt(sOTA);
        int nNow = Integer.parseInt(sNow);
        Log.d("8888", "OTA version " + sOTA + "now=" + sNow);
        return (nOTA > nNow);
    }

    /**
     * Same comparison against the suggested version. UpdateUI uses it only when the mandatory
     * check returns false.
     */
    public boolean doCheckFWSuggestVersion() {
        if(m_app.sFWSuggestVersion==null) return false;
        String sNow = this.versionData.substring(1);
        sNow = sNow.replace(".", "");
        String sOTA = m_app.sFWSuggestVersion.substring(1);
        sOTA = sOTA.replace(".", "");
        int nOTA = Integer.parseInt(sOTA);
        int nNow = Integer.parseInt(sNow);
        Log.d("8888", "OTA suggest version " + sOTA + "now=" + sNow);
        return (nOTA > nNow);
    }
    /**
     * Runs on the main thread from UPDATE_UI, and synchronized on this. It processes error code,
     * model, version and clean mode in that order. An early return from the version branch also
     * skips the clean-mode refresh, the bGetStatusOK update and the state advance.
     */
    private void UpdateUI() {

        synchronized (this) {
            if (view_state == NiceControlModuleBaseActivity.Control_View_State.Get_Device_Status) {
                Log.d("8888", " view_state == Get_Device_Status doHideProgress");
                doHideProgress();
            }

            // The error dialog is queued only on the first nonzero code. Because bStatusErrorCode
            // is never reset here, later codes are not shown.
            if (isStatusErrorCodeUpdate()) {
                if (data_status_error_code != 0 && !bStatusErrorCode) {
                    bStatusErrorCode = true;
                    handler.sendEmptyMessage(MainControlActivity.handler_key.SHOW_ERROR_CODE.ordinal());
                }
            }

            // Turns raw bytes into text through a hex string. For example, bytes 0x76 0x31 become
            // "v1".
            if (isModelUpdate()) {
                if (data_status_model != null) {
                    modelData = Utilities.hexToASCII(HexStrUtils.splitBytesString(HexStrUtils.bytesToHexString(data_status_model)));
                }
            }

            if (isVersionUpdate()) {
                Log.d("8888", " updateUI isVersionUpdate()");
                if (data_status_version != null) {
                    versionData = Utilities.hexToASCII(HexStrUtils.splitBytesString(HexStrUtils.bytesToHexString(data_status_version)));
                }
                // The first character picks the path. "c" and "b" require an upgrade before
                // control. "v" is a normal release that may offer an optional upgrade.
                if (versionData != null && !versionData.equals("")) {
                    String sCom = versionData.substring(0, 1).toLowerCase();
                    // With "c", the upgrade path is taken only when m_app.bDoOTA is set, and that
                    // flag is cleared here so the permission is used once. Without it, the device
                    // is shown as in use. Either way bStopUpdate is set, so further data is
                    // dropped.
                    if (sCom.equals("c")) {
                        if (!m_app.bDoOTA) {
                            bStopUpdate = true;
                            showDeviceInUsed();
                            return;
                        } else {
                            m_app.bDoOTA = false;
                            needOTA = true;
                            bStopUpdate = true;
                            if (oneTime) {
                                oneTime = false;
                                handler.sendEmptyMessage(MainControlActivity.handler_key.SHOW_UPGRADE_FW.ordinal());
                                return;
                            }
                        }
                    } else if (sCom.equals("b")) {
                        // Firmware starting with "b" always forces the upgrade dialog, at most
                        // once per oneTime window.
                        needOTA = true;
                        bStopUpdate = true;
                        if (oneTime) {
                            oneTime = false;
                            handler.sendEmptyMessage(MainControlActivity.handler_key.SHOW_UPGRADE_FW.ordinal());
                            return;
                        }
                    } else if (sCom.equals("v")) {
                        // Devices flagged for test firmware are pushed to upgrade on every "v"
                        // version. Other devices are checked once per activity through bHitFW:
                        // mandatory first, then suggested, with the suggested prompt limited by
                        // isNeedHitUpgradeFW for this MAC.
                        if (m_app.isFWTestMode(mLEGEEDevice.macAddress)) {
                            forceUpgradeFW();
                            return;
                        } else {
                            if (!bHitFW) {
                                bHitFW = true;
                                if (doCheckFWVersion()) {
                                    handler.sendEmptyMessage(MainControlActivity.handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
                                } else if (doCheckFWSuggestVersion()) {
                                    if(m_app.isNeedHitUpgradeFW(mLEGEEDevice.macAddress))
                                        handler.sendEmptyMessage(MainControlActivity.handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
                                }
                            }
                        }
                    }
                }
            }
            // A new clean mode closes the progress dialog shown by processCleanModeChange and
            // redraws the mode image and label.
            if (isModeSetCleanabilityUpdate()) {
                Log.d("8888", " isModeSetCleanabilityUpdate doHideProgress");
                doHideProgress();
                updateCleanMode();
            }
            // Any data that gets this far counts as a successful status read, so the controls are
            // refreshed with bGetStatusOK true.
            bGetStatusOK = true;
            updateUIByDevice();

            // Relies on the declaration order of Control_View_State. Any state up to and including
            // Get_Device_Status is moved on to Check_Device_Owner, and later states are left
            // alone.
            if (view_state.ordinal() <= NiceControlModuleBaseActivity.Control_View_State.Get_Device_Status.ordinal()) {
                view_state = NiceControlModuleBaseActivity.Control_View_State.Check_Device_Owner;
                processViewState();
            }
        }
    }

    /**
     * Used for test-mode devices. It sets needOTA on every call but queues the dialog only while
     * oneTime is still true.
     */
    public void forceUpgradeFW() {
        needOTA = true;
        if (oneTime) {
            oneTime = false;
            handler.sendEmptyMessage(MainControlActivity.handler_key.SHOW_UPGRADE_FW.ordinal());
        }
    }

    /**
     * Maps the reported mode to a highlighted image and a localized label. An unknown value
     * changes neither, but it is still stored in nLastCleanMode.
     */
    public void updateCleanMode() {
        String sKey = "";
        int nShowBitmapID = -1;
        switch (data_mode_set_cleanability) {
            case CLEAN_MODE_STANDARD:
                nShowBitmapID = R.drawable.press_standard;
                sKey = "A500T01";
                break;
            case CLEAN_MODE_STRONG:
                nShowBitmapID = R.drawable.press_strong;
                sKey = "A500T02";
                break;
            case CLEAN_MODE_ECO:
                nShowBitmapID = R.drawable.press_eco;
                sKey = "A500T03";
                break;
            case CLEAN_MODE_PET:
                nShowBitmapID = R.drawable.press_pet;
                sKey = "A500T04";
                break;
            case CLEAN_MODE_KITCHEN:
                nShowBitmapID = R.drawable.press_kitchen;
                sKey = "A500T05";
                break;
            case CLEAN_MODE_POLISH:
                nShowBitmapID = R.drawable.press_polish;
                sKey = "A500T06";
                break;
            case CLEAN_MODE_RUG:
                nShowBitmapID = R.drawable.press_dry;
                sKey = "A500T07";
                break;
            case CLEAN_MODE_CUSTOMER:
                nShowBitmapID = R.drawable.press_custom;
                sKey = "A500T08";
                break;
            default:
                break;
        }
        if (sKey.length() > 0) {
            deviceStatus.setText(m_app.getString(sKey));
        }
        // The previous bitmap is recycled only after imStart has a reason to be given a new one,
        // and the new image is decoded immediately afterwards.
        if (nShowBitmapID != -1) {
            if (cleanModeBitmap != null) {
                cleanModeBitmap.recycle();
                cleanModeBitmap = null;
            }
            cleanModeBitmap = BitmapFactory.decodeResource(getResources(), nShowBitmapID);
            imStart.setImageBitmap(cleanModeBitmap);
            Runtime.getRuntime().gc();
            System.gc();
        }
        // Remembering the device's current mode lets processCleanModeChange skip a tap on the mode
        // that is already active.
        nLastCleanMode = data_mode_set_cleanability;
    }

    /**
     * Back finishes the activity. Returning false reports the key as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainControlActivity.this.finish();
        }
        return false;
    }

    @Override
    public void doMainJob() {

    }

    /**
     * Replaces the stored intent so later getIntent calls see the newest one. The token and uid
     * are read only in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The constant order doubles as message codes, because senders use ordinal() and handleMessage
     * indexes values().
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
        TOAST
    }

    public Handler getMyHandler() {
        return handler;
    }

    /**
     * After the base handling, asks the base handler to subscribe to the device that just came
     * online.
     */
    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("8888", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("8888", " deviceBackOnline");
    }

    /**
     * After the base handling, posts DISCONNECT to the base handler.
     */
    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("8888", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("8888", " deviceGotoControlled");

    }

    @Override
    protected void backMainPage() {
        Log.d("8888", "mainControl:: backMainPage");
        finish();
    }

    /**
     * Records the failed-control network state before refreshing, so updateUIByDevice sees it.
     */
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("8888", " MainControlActivity:deviceNotReadyForControl");
        network_state = NiceControlModuleBaseActivity.Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    /**
     * Builds the nine touch regions in 1080 by 1080 image coordinates, each with four vertices.
     * Indices 0 to 7 are the clean modes in CLEAN_MODE order, and index 8 is the center rectangle.
     * Neighboring segments share vertices, for example (711,100) for standard and strong. Each
     * call appends nine more items, but lookups only read indices 0 to 8.
     */
    public void setupPolygonArray() {
        int i;
        for (i = 0; i < 9; i++) {
            CurvePoints item = new CurvePoints();
            itemscurveLastPoints.add(item);
        }
        //标准 按鈕座標
        CurvePoints item = itemscurveLastPoints.get(0);
        item.curveLastPoints[0].x = 366;
        item.curveLastPoints[0].y = 100;
        item.curveLastPoints[1].x = 711;
        item.curveLastPoints[1].y = 100;
        item.curveLastPoints[2].x = 616;
        item.curveLastPoints[2].y = 331;
        item.curveLastPoints[3].x = 460;
        item.curveLastPoints[3].y = 331;

        //強勁 按鈕座標
        item = itemscurveLastPoints.get(1);
        item.curveLastPoints[0].x = 711;
        item.curveLastPoints[0].y = 100;
        item.curveLastPoints[1].x = 966;
        item.curveLastPoints[1].y = 350;
        item.curveLastPoints[2].x = 738;
        item.curveLastPoints[2].y = 446;
        item.curveLastPoints[3].x = 616;
        item.curveLastPoints[3].y = 331;

        //超綠 按鈕座標
        item = itemscurveLastPoints.get(2);
        item.curveLastPoints[0].x = 966;
        item.curveLastPoints[0].y = 350;
        item.curveLastPoints[1].x = 974;
        item.curveLastPoints[1].y = 708;
        item.curveLastPoints[2].x = 748;
        item.curveLastPoints[2].y = 612;
        item.curveLastPoints[3].x = 738;
        item.curveLastPoints[3].y = 446;

        //寵物 按鈕座標
        item = itemscurveLastPoints.get(3);
        item.curveLastPoints[0].x = 974;
        item.curveLastPoints[0].y = 708;
        item.curveLastPoints[1].x = 726;
        item.curveLastPoints[1].y = 962;
        item.curveLastPoints[2].x = 632;
        item.curveLastPoints[2].y = 734;
        item.curveLastPoints[3].x = 748;
        item.curveLastPoints[3].y = 612;

        //厨房 按鈕座標
        item = itemscurveLastPoints.get(4);
        item.curveLastPoints[0].x = 102;
        item.curveLastPoints[0].y = 360;
        item.curveLastPoints[1].x = 366;
        item.curveLastPoints[1].y = 100;
        item.curveLastPoints[2].x = 460;
        item.curveLastPoints[2].y = 331;
        item.curveLastPoints[3].x = 334;
        item.curveLastPoints[3].y = 456;

        //拋光 按鈕座標
        item = itemscurveLastPoints.get(5);
        item.curveLastPoints[0].x = 112;
        item.curveLastPoints[0].y = 716;
        item.curveLastPoints[1].x = 102;
        item.curveLastPoints[1].y = 360;
        item.curveLastPoints[2].x = 334;
        item.curveLastPoints[2].y = 456;
        item.curveLastPoints[3].x = 340;
        item.curveLastPoints[3].y = 620;

        //地毯 按鈕座標
        item = itemscurveLastPoints.get(6);
        item.curveLastPoints[0].x = 364;
        item.curveLastPoints[0].y = 908;
        item.curveLastPoints[1].x = 112;
        item.curveLastPoints[1].y = 716;
        item.curveLastPoints[2].x = 340;
        item.curveLastPoints[2].y = 620;
        item.curveLastPoints[3].x = 460;
        item.curveLastPoints[3].y = 740;

        //自訂 按鈕座標
        item = itemscurveLastPoints.get(7);
        item.curveLastPoints[0].x = 726;
        item.curveLastPoints[0].y = 962;
        item.curveLastPoints[1].x = 364;
        item.curveLastPoints[1].y = 968;
        item.curveLastPoints[2].x = 460;
        item.curveLastPoints[2].y = 740;
        item.curveLastPoints[3].x = 632;
        item.curveLastPoints[3].y = 734;

        //Center circle button
        item = itemscurveLastPoints.get(8);
        // The center region is an axis-aligned rectangle from x 360 to 708 and y 407 to 666.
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
     * The first tap opens a 2-second window, and each later tap within it increments nClickCount.
     * When the window ends, more than three extra taps (five or more in total) open engineering
     * mode, directly if it was unlocked before and through the password dialog otherwise. The
     * Timer thread uses handler to reach the main thread.
     */
    public void onEngClick()
    {
       if(!bStartClick) {
           bStartClick = true;
           nClickCount = 0;
           final Timer mtimer = new Timer();
           mtimer.schedule(new TimerTask() {
               @Override
               public void run() {

                   mtimer.cancel();
                   bStartClick = false;
                   if (nClickCount > 3) {
                       TinyDB tinydb = new TinyDB(MainControlActivity.this);
                       if(tinydb.getInt("EngineeringMode")==1)
                           handler.sendEmptyMessage(MainControlActivity.handler_key.DIRECT_SHOW_Engineering_MODE.ordinal());
                       else
                           handler.sendEmptyMessage(MainControlActivity.handler_key.SHOW_Engineering_MODE.ordinal());
                   }
                   nClickCount = 0;
               }
           }, 2000);
       }
       else{
           // Taps after the first one only count. They do not extend the 2-second window.
           nClickCount++;
       }
    }

    /**
     * Mode 8 (the center) is handled before the error check, so engineering taps still work while
     * an error is shown. A miss (-1) or the current mode does nothing.
     */
    public void processCleanModeChange(Point pt) {
        int nMode = getModeCleanSelect(pt);

        if (nMode == 8) {
            onEngClick();
            return;
        }
        if (bStatusErrorCode) return;
        if (nMode != -1) {
            if (nLastCleanMode == nMode) return;

            // The progress dialog is shown at once. The command is sent 300 ms later from a Timer
            // and reposted to the main looper, so sendCommand runs on the main thread.
            showProgress("\u57f7\u884c\u547d\u4ee4,\u8acb\u7a0d\u5019....", 2000);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        public void run() {
                            sendCommand("mode_set_cleanability", nMode);
                        }
                    });
                }
            }, 0 + 300);
        }
    }

    /**
     * Returns the first polygon, in index order, that contains the point, or -1 if none does. If
     * polygons overlap, the lower index wins.
     */
    public int getModeCleanSelect(Point pt) {
        int i;
        for (i = 0; i < 9; i++) {
            CurvePoints item = itemscurveLastPoints.get(i);
            if (item.ptInPolygon(pt)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only successful reports are handled. Once bStopUpdate is set, data is dropped before it
     * reaches the base class or UpdateUI. On the first accepted report the language command is
     * sent first.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            Log.d("8888", "updateUIByDevice::didReceiveData" + dataMap.toString());
            if(bStopUpdate) return;
            if(!bSendLanguage)
            {
                sendLanguageToDevice();
            }
            // The values are stored before the base callback and the UPDATE_UI message, so
            // UpdateUI on the main thread reads the current data.
            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result, device, dataMap, sn);
            handler.sendEmptyMessage(MainControlActivity.handler_key.UPDATE_UI.ordinal());
        } else {
            Log.d("8888", "MainControlActivity::didReceiveData error= " + result);
        }
    }

    /**
     * Sends the app language as a user_command with serial number 153. The value is the language
     * index + 101 as two hex digits after "4199". For example, index 0 gives 101 = 0x65, so the
     * bytes are 0x41 0x99 0x65.
     */
    protected void sendLanguageToDevice() {
        bSendLanguage = true;
        int nValue = m_app.nCurrentLanguageIndex + 1+100;
        // %02x pads to two digits but does not truncate, so the output stays two digits only while
        // index + 101 is at most 255, which means index 154 or less.
        String strLanguage = String.format(Locale.ENGLISH,"%s%02x","4199",nValue);//Language
        byte[] byUserCmd = HexStrUtils.hexStringToBytes(strLanguage);
        mLEGEEDevice.sendCommandWithSN("user_command", byUserCmd, 153);
    }

    private void initData() {
    }


}
