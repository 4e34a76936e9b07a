package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.appcompat.widget.Toolbar;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.publicfile.SharePreference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for the D8 map: map drawing, remote pad, status dialogs and the wash and dry tool bars.
 * Work that touches views is routed through mHandler.
 */
public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {
    public static final String LOGCAT = "MainMapD8Activity";

    /**
     * These public work-state codes (12 to 15) share one numbering with the private WORK_STATE_*
     * codes below (0 to 10), so a new code must not reuse any of those values.
     */
    public static final int WORK_STATE_LULU_WASH = 13;
    public static final int WORK_STATE_LULU_DRYING = 14;
    public static final int WORK_STATE_LULU_WASH_CONTINUE_CLEAN = 15;
    public static final int WORK_STATE_SEARCH_LULU  = 12;
    public static final int MAP_NONE  = 0;
    public static final int MAP_FULL_ZONE  = 1;
    public static final int MAP_SELECT_ZONE  = 2;
    public static final int MAP_DRAW_ZONE  = 3;
    public static final int MAP_COAST  = 4;
    public static final int MAP_QUICK_MAP  = 5;

    /**
     * TASK_NONE (-1) lies outside every task code, so it can mark "no task". The codes skip 11 to
     * 14, and TASK_STRONG (16) is declared further down, so keep each value unique when adding
     * one.
     */
    private final int TASK_NONE = -1;
    private final int TASK_AUTOCLEAN = 0;
    private final int TASK_SCAN = 1;
    private final int TASK_COAST = 2;
    private final int TASK_SPOT = 3;
    private final int TASK_HOME = 4;
    private final int TASK_FORWARD = 5;
    private final int TASK_BACKWARD = 6;
    private final int TASK_LEFT = 7;
    private final int TASK_RIGHT = 8;
    private final int TASK_PAUSE = 9;
    private final int TASK_STOP = 10;
    private final int TASK_POLISH = 15;
    private final int TASK_QUICK_MAP = 17;

    private static final int CLEAN_MODE_STANDARD	= 0;
    private static final int CLEAN_MODE_STRONG	= 1;
    private static final int CLEAN_MODE_ECO	= 2;
    private static final int CLEAN_MODE_PET	= 3;
    private static final int CLEAN_MODE_KITCHEN	= 4;
    private static final int CLEAN_MODE_POLISH	= 5;
    private static final int CLEAN_MODE_RUG	= 6;
    private static final int CLEAN_MODE_CUSTOMER	= 7;

    /**
     * Every robot status code is zero or more, and 26 to 29 are unassigned.
     */
    public static final int ROBOT_STATUS_OK = 0;
    public static final int ROBOT_STATUS_FULL_CHARGED = 1;
    public static final int ROBOT_STATUS_CHARGING = 2;
    public static final int ROBOT_STATUS_ROBOT_HERE = 3;

    public static final int ROBOT_STATUS_LOW_BATTERY = 4;
    public static final int ROBOT_STATUS_STUCK = 5;
    public static final int ROBOT_STATUS_EMERGENCY_STOP = 6;
    public static final int ROBOT_STATUS_STARTUP_FAIL = 7;

    public static final int ROBOT_STATUS_FACTORY_FAIL = 8;
    public static final int ROBOT_STATUS_HW_FAULT = 9;
    public static final int ROBOT_STATUS_SENSOR_BLINDING = 10;
    public static final int ROBOT_STATUS_LOW_BATTERY_CHARGING = 11;

    public static final int ROBOT_STATUS_K_ERROR = 12;
    public static final int ROBOT_STATUS_BUMPER_STUCK = 13;
    public static final int ROBOT_STATUS_SIDE_BRUSH_STUCK = 14;
    public static final int ROBOT_STATUS_POSITION_ERROR = 15;

    public static final int ROBOT_STATUS_POSITION_SUCCESS = 16;
    public static final int ROBOT_STATUS_INSTALL_BOX = 17;
    public static final int ROBOT_STATUS_POSITION_ERROR2 = 18;
    public static final int ROBOT_STATUS_STUCK_PLEASE_CHECK_WHEEL  = 19;

    public static final int ROBOT_STATUS_STUCK_PLEASE_CHECK_LIFT = 20;
    public static final int ROBOT_STATUS_STUCK_PLEASE_CHECK_FDS = 21;
    public static final int ROBOT_STATUS_STUCK_PLEASE_CHECK_LIDAR_COVER = 22;
    public static final int ROBOT_STATUS_STUCK_PLEASE_CHECK_ROLLER = 23;

    public static final int ROBOT_STATUS_STUCK_PLEASE_CHECK_LIDAR = 24;
    public static final int ROBOT_STATUS_STUCK_PLEASE_CHECK_CLIFF = 25;
    public static final int ROBOT_STATUS_STUCK_LULU_NOT_FOUND = 30;
    public static final int ROBOT_STATUS_STUCK_LULU_HW_ERROR = 31;

    public static final int ROBOT_STATUS_STUCK_LULU_COM_ERROR = 32;

    private static int TRASH_CAN_NORMAL	= 0;
    private static int TRASH_CAN_FULL	= 1;
    private static int TRASH_CAN_STUCK	= 2;
    private static int TRASH_CAN_NOHEPA	= 3;
    private static int WATER_TANK_FULL	= 0;
    private static int WATER_TANK_EMPTY	= 1;
    private static int WATER_TANK_STUCK	= 2;
    private static int RUN_STATUS	= 1;
    private static final int WORK_STATE_SCANNING = 1;
    private static final int WORK_STATE_COASTING = 2;
    private static final int WORK_STATE_SPOTING = 3;
    private static final int WORK_STATE_HOMING = 4;
    private static final int WORK_STATE_DOCKED = 5;
    private static final int WORK_STATE_ALIGNING = 0;
    private static final int WORK_STATE_PAUSE = 6;

    private static final int WORK_STATE_STOP = 7;
    private static final int WORK_STATE_REMOTING = 8;
    private static final int WORK_STATE_CONTINUE_CLEAN = 9;
    private static final int WORK_STATE_CHARGING_RECLEAN = 10;

    private final int dummy1 = 11;
    private final int dummy2 = 12;
    private final int dummy3 = 13;
    private final int dummy4 = 14;

    private final int TASK_STRONG = 16;

    Legee7DrawMapView mapView;
    ArrayList<LEGEE> deviceList = null;
    int running = 1;
    boolean bRepeatCommand = false;
    private final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    boolean stop = true;
    int power = 0;
    /**
     * -1 means no remote task is pending, the same value as TASK_NONE.
     */
    int nCurrentRemoteTask = -1;
    /**
     * -1 before the first work state arrives. No WORK_STATE_* code is negative, so the first real
     * state always counts as a change.
     */
    int nCurrentWorkState = -1;
    boolean bSendCleanModeChange	= false;

    boolean bWaitingRemoteCommand = false;
    boolean bWaitingUserCommand = false;
    /**
     * -1 in both fields means no user command is awaited.
     */
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID= -1;

    EltadorTask activeEltadorTask = null;

    String sImageRecodeTime = "";
    String sDataRecodeTime = "";
    /**
     * Starts at -1 so the first status received never equals the "last" one.
     */
    int nLastRobotStatus = -1;
    String sRobotStatus = "";
    Boolean bValidDirectionCommand = false;
    Timer sendPauseTimer = null;
    Timer sendDirectionTimer = null;

    int nLastDirectionKey = -1;
    int nCurrentDirectionKey = -1;

    boolean bRemoteInLanMode = false;
    boolean bRemoteShowDialog = false;
    boolean bAskForSaveMap = false;
    boolean bSaveCurrentMap = false;
    boolean bQueryCombineFromEdit = false;
    boolean bAskMaInfopData = false;
    boolean bFromRemote = false;
    boolean bWaitingStaticMap = false;
    boolean bSaveMap = false;
    boolean bAutoHitSaveQuickMap = false;
    boolean bCancelAutoHitSaveQuickMap = false;
    boolean bInitDone = false;
    boolean bMapShift = false;
    boolean bCleanStateChange = false;
    int nWashCommand = 0;
    Object mapStateLock = new Object();

    //---------------------------------------------------------------------------
    //

    Intent intent;
    ImageView ivMenu;
    ImageView iv_save;
    ImageView ivSpray;
    ImageView iv_child_lock;
    ImageView ivCleanArea;
    ImageView btnHome;
    ImageView btnGo;
    ImageView btnStop;
    ImageView btnplayhit;
    TextView tvSaveMap;
    TextView tv_go;
    TextView tv_stop;
    TextView tv_suction;
    TextView tv_water;

    TextView tv_left_time;
    ProgressBar leftTimeProgressBar;

    ViewFlipper viewFliper;
    Runnable run;
    /**
     * Built while the activity is constructed, so it runs on the looper of that thread. Messages
     * sent from background threads are handled here, where touching views is allowed.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is read as an ordinal of handler_key. A negative or too large value throws
            // ArrayIndexOutOfBoundsException. Reordering or inserting constants changes which case
            // a given number reaches.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case DISCONNECT:
                    toastDeviceDisconnectAndExit();
                    break;
                case UPDATE_VIEW:
                    UpdateView();
                    break;
                case SHOW_REMOTE_HIT_DIALOG:
                    showRemoteHitDialog();
                    break;
                case QUERY_STATIC_MAP:
                    queryStaticMap();
                    break;
                case HIDE_HIT_VIEW:
                    doHideHitView();
                    break;
                case SHOW_HIT_VIEW:
                    doShowHitView();
                    break;
                case SHOW_ROBOT_STATUS:
                    showRobotStatusDialog();
                    break;
                case UPDATE_REMOTE_PAD:
                    updateRemotePad();
                    break;
                case SHOW_SAVE_MAP_OK:
                    onSaveMapOK();
                    break;
                case QUERY_COMBINE_DATA:
                    queryCombineData();
                    break;
                case QUERY_CLEANING_COMBINE_DATA:
                    queryCleaningCombineData();
                    break;
                case SHOW_OFFLINE_PAGE:
                    // sHotSpotInfo is read when the message is handled, not when it was sent.
                    showOfflinePage(sHotSpotInfo);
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
                case SHOW_Engineering_MODE:
                    gotoEngineeringMode();
                    break;
                case DIRECT_SHOW_Engineering_MODE:
                    onEngineeringMode();
                    break;
                case UPDATE_MAP_EDIT_BTN:
                    updateMapEditBtn();
                    break;
                case PROCESS_ROBOT_CLEAN_STATUS:
                    processRobotCleanStatus();
                    break;
                case LULU_TICK_TIME:
                    changeImage();
                    break;
                default:
                    break;
            }
        }
    };
    String token;
    String uid;

    TextView statusRobot;
    TextView deviceStatus;
    TextView runStatus;
    TextView maversion;
    ImageView statusTrashCan;

    ImageView statusWaterTank;

    TextView batteryDisplay;
    TextView workAreaDiaplay;
    TextView workHourDisplay;
    ImageView sensorid;

    /**
     * Forwards robot callbacks from the map page to the activity.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String msg, int icon) {
            showProgressEltador(msg, icon);
        }

        @Override
        public void hideProgress() {
            // The qualifier is required. Without it the call resolves to this listener's own
            // hideProgress and recurses without end. The same holds for the other forwards below
            // whose names match the activity's.
            MainMapD8Activity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            MainMapD8Activity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            MainMapD8Activity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            MainMapD8Activity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            MainMapD8Activity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String msg) {
            MainMapD8Activity.this.eltadorReadyForAsk(msg);
        }
    };

    ImageView statusRepeat;

    Bitmap remotePadBitmap = null;

    Dialog dialogRobotStatus = null;

    TextView tv_map_home;

    boolean bQueryFromCleaning = false;

    RelativeLayout hitView;
    Boolean bShowMainPad = false;

    int type = -1;
    boolean bStartClick = false;
    int nClickCount = 0;
    boolean online = true;
    Bitmap cleanModeBitmap = null;

    TextView tv_cleaning_wall;
    LinearLayout tx_roobot_status;
    RelativeLayout layout_cleaning_wall;

    ImageView iv_cancel;
    ImageView iv_cleaning_wall;
    ImageView iv_low_cross;
    RelativeLayout savemap_msg;

    float fWidthRatio = 1.0f;
    float fHeightRatio = 1.0f;
    public List<CurvePoints> itemscurveLastPoints = new ArrayList<CurvePoints>();
    String modelData = "";
    String versionData = "";
    boolean needOTA=false;
    boolean oneTime=true;

    boolean bStatusErrorCode = false;

    boolean bHitFW = false;
    boolean bStopUpdate = false;

    ImageView remote_main;
    ImageView btnStopRemote;
    ImageView btnHomeRemote;
    ImageView btnGoRemote;
    ImageView btnEchoRemote;
    ImageView btnCoastRemote;
    ImageView btnSparyRemote;
    ImageView btnWaterRemote;
    ImageView btnLeftRemote;
    ImageView btnForwardRemote;
    ImageView btnRightRemote;
    ImageView btnBackwardRemote;

    TextView tv_home;
    TextView tv_echo;
    TextView tv_coast;
    TextView tv_spary;
    ImageView btnCleanMode;

    Toolbar toolbar;
    TextView toolbarTitle;

    RelativeLayout layoutTip;
    TextView tvTip;

    boolean bSendCleanBarChange = false;

    TextView toolbar_title_remote;
    TextView toolbar_title_clean_mode;
    ImageView btnCleanModeBack;
    ImageView btnRemoteBack;

    LinearLayout layout_stop;
    LinearLayout layout_home;
    LinearLayout layout_select_area;
    TextView tv_selectArea;
    LinearLayout layout_cleanmode;
    TextView tv_cleanmode;
    ImageView btnSelectArea;
    LinearLayout main_view_tool;
    LinearLayout main_view_wash;
    RelativeLayout lulu_tool_up;
    RelativeLayout lulu_tool_bar;
    RelativeLayout lulu_wash_up;
    RelativeLayout lulu_wash_bar;
    TextView tv_wlk;
    TextView wlktx;
    SeekBar wlkSB;
    TextView tv_brush;
    TextView brushtx;
    SeekBar brushSB;
    TextView suctiontx;
    SeekBar suctionSB;
    TextView tv_freq;
    TextView freqtx;
    SeekBar freqSB;
    TextView tv_spray;
    SeekBar sparySB;
    LinearLayout layout_switch_hide_lulu_tool_bar;
    RelativeLayout layout_btn_hide_lulu_tool_bar;

    TextView tv_wash;
    TextView tv_drying;
    ImageView iv_wash;
    ImageView iv_drying;
    ImageView iv_lulu_clean_state;
    ImageView iv_lulu_clean_water;
    ImageView iv_lulu_dirty_water;
    LinearLayout layoutWash;
    LinearLayout layoutDrying;
    LinearLayout layout_switch_hide_lulu_wash_bar;
    RelativeLayout layout_btn_hide_lulu_wash_bar;

    int nRemoteTaskCommand;

    boolean bBtnEnable = true;
    boolean bEnableSettingBtn = false;


    boolean bEnableScheduleBtn = false;

    Boolean bMainJobFinish = false;
    boolean bSendCleanMode	= false;
    boolean bShowCustom = false;

    LegeeD8EltadorMapPage eltador;

    RecordDB recordDB;
    SharePreference sharePreference;

    int imageIndex = 0;


    ImageView mainImage;
    int mMainImageViewWidth;
    int mMainImageViewHeight;
    ImageView imStart;
    RelativeLayout device_page_view_layout;

    int nLeftTimeProgress = 0;
    boolean bStartTimer = false;

    private Timer timerLuLu = null;
    private TimerTask timerTaskLuLu = null;
    boolean bLuLuWashing = true;
    boolean bFirstAutoShowluLuWash = true;
    boolean bIncludeLuLuAudio = true;
    boolean bHitLuLuAudio = false;
    MapInfoObj mapInfoObj = null;
    public ArrayList<MapInfoObj> mapInfoList = new ArrayList<MapInfoObj>();
    int nMapShiftIndex = 0;
    ListView mapList;
    private MapListAdapter mapListAdapter;

    /**
     * Shows sRobotStatus as it stands at call time in a full-width dialog. The dialog can only be
     * closed through the OK area, because touches outside it are ignored.
     */
    public void showRobotStatusDialog() {
        // The EditText given to the builder does not stay on screen, because the window content is
        // replaced after show().
        dialogRobotStatus = new AlertDialog.Builder(MainMapD8Activity.this).setView(new EditText(MainMapD8Activity.this)).create();
        dialogRobotStatus.setCanceledOnTouchOutside(false);
        dialogRobotStatus.show();
        Window window = dialogRobotStatus.getWindow();
        // This must come after show(). AlertDialog installs its own content when it is first
        // shown, and that would overwrite a layout set earlier.
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        // Window attributes are applied after show() so the full width overrides the default
        // dialog width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        // A transparent window background lets only the drawing of alert_msg_d8 show.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView errMessage = (TextView) window.findViewById(R.id.err_message);
        errMessage.setText(sRobotStatus);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field can already be null or replaced by the time OK is tapped. It is
                // cleared after cancelling so other code sees no open status dialog.
                if (dialogRobotStatus != null) {
                    if (dialogRobotStatus.isShowing()) {
                        dialogRobotStatus.cancel();
                    }
                    dialogRobotStatus = null;
                }
            }
        });
    }

    /**
     * invalidate() only schedules a redraw and must run on the UI thread, which is why it is
     * reached through the UPDATE_VIEW message.
     */
    public void UpdateView()
    {
        mapView.invalidate();
    }

}
