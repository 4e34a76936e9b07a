/*
 * Runs the robot's main map screen. It draws the live map through a shared LegeeD8EltadorMapPage,
 * turns touches on the bottom bar, remote pad and clean-mode selector into device commands, and
 * shows the LuLu wash bars, the save-map dialogs and the firmware prompts. Device reports arrive
 * in didReceiveData and are moved to the main thread through mHandler. UpdateUI then applies them,
 * and its updateDatPoint passes each changed data point to its own handler in a fixed order. Map
 * loading is a state machine on view_state: addConfigData and processRobotCleanStatus choose a
 * static-map download while cleaning or a zone-map download when stopped, and the success and
 * failure paths of both downloads end in eltadorReadyForNextTask, which sets view_state back to
 * Init_Done. activeEltadorTask follows the robot's current remote task, is rebuilt whenever
 * data_remote_task changes, and the go, home and remote buttons are repainted from it.
 */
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
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import com.gizwits.gizwifisdk.log.SDKLog;
import android.graphics.Point;
import com.ixtetia.legee7.publicfile.TinyDB;
import android.os.Looper;
import android.view.Menu;
import android.widget.Toast;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import java.util.concurrent.ConcurrentHashMap;
import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.PublicDef;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.AdapterView;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInitConfig;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import android.view.MenuInflater;
import android.view.MenuItem;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import java.util.Locale;
import com.calverex.smart.android.device.api.IPropertyCallback;
import java.util.Map;
import android.text.method.ScrollingMovementMethod;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * mLEGEEDevice, m_app, view_state, mapInitConfig, dialog and lastClickTime are used throughout but
 * declared in the superclass chain. Several flows here depend on their current values rather than
 * on arguments.
 */
public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {
    public static final String LOGCAT = "MainMapD8Activity";

    /**
     * LuLu work-state codes compared with mLEGEEDevice.data_status_work_state. 13, 14 and 15 are
     * tested by isLuLuWashNoneTask, isLuLuWDrying and isLuLuWashAndHasTask. 15 also stops
     * doMainJob and the wall-edit dialog from pressing go, and UpdateUI shows a run-status text
     * for 12 through 15.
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
     * Remote task codes. They are both sent through sendRemoteTaskCommand and compared with the
     * reported data_remote_task, so updateRobotRemoteTask and the dispatch methods rely on these
     * exact values. TASK_NONE matches the -1 that nCurrentRemoteTask is reset to.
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

    /**
     * Clean-mode numbers match the region indexes in setupPolygonArray and the cases in
     * updateCleanModeBtn. There, 0 to 6 get their own icons and 7 or any other value gets the
     * custom icon.
     */
    private static final int CLEAN_MODE_STANDARD	= 0;
    private static final int CLEAN_MODE_STRONG	= 1;
    private static final int CLEAN_MODE_ECO	= 2;
    private static final int CLEAN_MODE_PET	= 3;
    private static final int CLEAN_MODE_KITCHEN	= 4;
    private static final int CLEAN_MODE_POLISH	= 5;
    private static final int CLEAN_MODE_RUG	= 6;
    private static final int CLEAN_MODE_CUSTOMER	= 7;

    /**
     * Robot status codes read from data_status_robot_status. updateStatusRobotStatus maps most of
     * them to a status text and, for the stuck and fault ones, to a dialog. 0, 1, 2, 12 and any
     * value it does not list clear the status text instead.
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
    /**
     * Work-state codes. UpdateUI's run-status switch uses the matching literal numbers 0 to 15; 11
     * has no case there, so the previous run-status text stays on screen for it.
     */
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

    /**
     * Sits between TASK_POLISH (15) and TASK_QUICK_MAP (17). onAuto sends it for a strong task,
     * and updateRobotRemoteTask creates a StrongTask when it is reported.
     */
    private final int TASK_STRONG = 16;

    /**
     * Drawn into by the eltador page; UpdateView only invalidates it, so every map repaint goes
     * through an UPDATE_VIEW message or a direct UpdateView call.
     */
    Legee7DrawMapView mapView;
    ArrayList<LEGEE> deviceList = null;
    int running = 1;
    /**
     * True from a direction key's press until its release. updateRemotePad returns early while it
     * is set, so a network refresh cannot swap the pad image under a held key.
     */
    boolean bRepeatCommand = false;
    private final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    boolean stop = true;
    int power = 0;
    /**
     * The last data_remote_task that updateRobotRemoteTask acted on. Repeated reports of the same
     * value are ignored; -1 (set in onResume, stopTask and eltadorDisconnectProces) makes the next
     * report count as new.
     */
    int nCurrentRemoteTask = -1;
    /**
     * Same role for data_status_work_state in updateRobotWorkState; resetting it to -1 forces the
     * next work state through to the active task.
     */
    int nCurrentWorkState = -1;
    boolean bSendCleanModeChange	= false;

    /**
     * Set by startWaitingRemoteTask for commands that expect a task change. When the robot reports
     * a new remote task, updateRobotRemoteTask hides the progress through stopWaitingRemoteTask.
     */
    boolean bWaitingRemoteCommand = false;
    boolean bWaitingUserCommand = false;
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID= -1;

    /**
     * The task object for the robot's current remote task. It is stopped and replaced whenever a
     * different task is reported, and updateScanButton and updateRemoteScanButton paint the
     * buttons from its type and pause state.
     */
    EltadorTask activeEltadorTask = null;

    String sImageRecodeTime = "";
    String sDataRecodeTime = "";
    /**
     * Remembers the status last handled so the status dialog opens once per change, while the
     * status text is still refreshed on every report.
     */
    int nLastRobotStatus = -1;
    String sRobotStatus = "";
    /**
     * Whether the current direction press may move the robot. It is set from isVaildClick on press
     * and can later be forced true by a cancelled pause or by sendDirectionCommand; release uses
     * it to decide between scheduling a pause and cancelling a pending direction.
     */
    Boolean bValidDirectionCommand = false;
    /**
     * One-shot timers of 500 ms. sendPauseTimer stops the robot after a direction key is released;
     * sendDirectionTimer re-sends a direction key that was pressed while a pause was still
     * pending.
     */
    Timer sendPauseTimer = null;
    Timer sendDirectionTimer = null;

    /**
     * nLastDirectionKey is the key of the last valid release, so a quick re-press of the same key
     * can cancel the pending pause. nCurrentDirectionKey is the key held now, or -1.
     */
    int nLastDirectionKey = -1;
    int nCurrentDirectionKey = -1;

    /**
     * Refreshed from isLAN() in processRemoteButtonbyNetState; it enables the backward key, and
     * the other remote-pad code only branches on it.
     */
    boolean bRemoteInLanMode = false;
    /**
     * Set when a direction press ran into a different running task and raised the conflict dialog;
     * the release then skips the pause timer and clears the flag.
     */
    boolean bRemoteShowDialog = false;
    /**
     * addAllMapData opens the map-selection dialog only while this is set, so map-info replies
     * that come in for other reasons do not open it.
     */
    boolean bAskForSaveMap = false;
    /**
     * Whether the last save frame targeted the current map. saveeMapUpdate then copies the zone
     * map into the current map, and addCombineData stamps the new timestamp.
     */
    boolean bSaveCurrentMap = false;
    /**
     * Marks combine data that was requested after a successful save. addCombineData then stores
     * the timestamp and ends in eltadorReadyForNextTask instead of starting another map load.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Set with the map-info query in showSaveMap and cleared when its reply is consumed, so
     * updateDatPoint passes only the answer to that query to addAllMapData.
     */
    boolean bAskMaInfopData = false;
    /**
     * Whether checkStartFromDocker was reached from the remote pad; doCommand then resends
     * nRemoteTaskCommand instead of a plain auto clean.
     */
    boolean bFromRemote = false;
    /**
     * Picks which download checkMainJob watches: true for the static map started by startGetMap,
     * false for the zone map started by startGetZoneMap.
     */
    boolean bWaitingStaticMap = false;
    /**
     * saveeMapUpdate ignores save replies unless this is set. saveMap, notSaveQuickMap and
     * notSaveCleanMap set it, and the first reply clears it.
     */
    boolean bSaveMap = false;
    /**
     * True while the save dialog was opened by autoSaveMap. Cancelling that dialog then sends
     * notSaveQuickMap instead of just closing.
     */
    boolean bAutoHitSaveQuickMap = false;
    /**
     * Cleared by every save or not-save frame sent here; when it is set, saveeMapUpdate skips the
     * combine-data query that normally follows a save.
     */
    boolean bCancelAutoHitSaveQuickMap = false;
    /**
     * False from onResume until eltadorReadyForNextTask. Posture updates in updateDatPoint are
     * ignored meanwhile, so they cannot start combine-data queries during the first load.
     */
    boolean bInitDone = false;
    /**
     * Set when a dynamic map arrives during a static download; checkMainJob then stops the job and
     * restarts processRobotCleanStatus.
     */
    boolean bMapShift = false;
    /**
     * Records a change of bCleaning that arrived while the page was busy. The combine-data
     * handlers check it when they return to Init_Done and rerun processRobotCleanStatus.
     */
    boolean bCleanStateChange = false;
    /**
     * The LuLu command (2 for wash, 3 for drying) kept while askUserStopCleanAndStartWash waits
     * for confirmation.
     */
    int nWashCommand = 0;
    /**
     * Serialises view_state changes in startGetMap and startGetZoneMap with the checks in
     * loadStaticMapUpdate and loadZoneMapUpdate, so a load callback cannot finish a download whose
     * state is only half set.
     */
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
     * Built with no looper argument, so it handles messages on the looper of the thread that
     * creates the activity. Timer threads, SDK callbacks and the eltador page post here so that
     * view work runs on that thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is used as an index into handler_key.values(), so every sender must pass an
            // ordinal of handler_key. Reordering that enum changes which case runs.
            // SAVE_CLEAN_RECOED has no case and is dropped by default.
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
                    // sHotSpotInfo is filled by getDeviceInfo just before it posts
                    // SHOW_OFFLINE_PAGE, so the page shows the network text from that reply.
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
                case HIDE_TIP:
                    hidTipMessage();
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
     * Handed to the eltador page in onCreate. Each callback forwards to the activity method of the
     * same name, so the page's progress, view and save events reach this screen.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String msg, int icon) {
            showProgressEltador(msg, icon);
        }

        @Override
        public void hideProgress() {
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

    /**
     * The decoded pad image on screen. changeRemotePadImage recycles it before decoding the next
     * one, so only one pad bitmap is held.
     */
    Bitmap remotePadBitmap = null;

    /**
     * The robot-status dialog that is currently open, if any. addConfigData cancels it when
     * cleaning starts, and its OK handler clears the field only while it still points to the same
     * dialog.
     */
    Dialog dialogRobotStatus = null;

    TextView tv_map_home;

    /**
     * Marks combine data requested during cleaning. When it arrives, the handlers go back to
     * Init_Done and stop there, instead of going on to a full map reload.
     */
    boolean bQueryFromCleaning = false;

    RelativeLayout hitView;
    /**
     * Whether the clean-mode selector panel is visible. onCleanMode toggles it, hideMainPad closes
     * it, and back presses close it before doing anything else.
     */
    Boolean bShowMainPad = false;

    int type = -1;
    /**
     * onEngClick's counting window: bStartClick is true while the 2-second timer runs, and
     * nClickCount counts the taps after the first one.
     */
    boolean bStartClick = false;
    int nClickCount = 0;
    /**
     * The enabled state last computed by updateUIByDevice, reused by showCleanMode when the
     * selector panel opens.
     */
    boolean online = true;
    /**
     * Decoded clean-mode picture shown in imStart; updateCleanMode recycles it before decoding
     * another.
     */
    Bitmap cleanModeBitmap = null;

    TextView tv_cleaning_wall;
    LinearLayout tx_roobot_status;
    RelativeLayout layout_cleaning_wall;

    ImageView iv_cancel;
    ImageView iv_cleaning_wall;
    ImageView iv_low_cross;
    RelativeLayout savemap_msg;

    /**
     * The scale of imStart relative to a 1080-pixel square. onWindowFocusChanged sets it, and the
     * touch handler divides by it so touches land in the 1080 space that setupPolygonArray uses.
     */
    float fWidthRatio = 1.0f;
    float fHeightRatio = 1.0f;
    /**
     * Nine touch regions of the clean-mode picture. Indexes 0 to 7 are the mode numbers sent by
     * processCleanModeChange, and 8 is the centre used for the engineering-mode taps.
     */
    public List<CurvePoints> itemscurveLastPoints = new ArrayList<CurvePoints>();
    String modelData = "";
    String versionData = "";
    /**
     * Set when the firmware needs a forced upgrade. doMainJob and doProcessJobTimeout stop early
     * while it is set, and updateUIByDevice shows the pad as offline.
     */
    boolean needOTA=false;
    /**
     * Lets SHOW_UPGRADE_FW be posted once per visit; onResume sets it back to true, and
     * gotoUpgradeFW and gotoUpgradeLuLuAudio clear it.
     */
    boolean oneTime=true;

    /**
     * True while an error-code dialog is open. UpdateUI will not queue another, and
     * processCleanModeChange ignores mode changes until the dialog's OK clears it.
     */
    boolean bStatusErrorCode = false;

    /**
     * Makes the 'v' and 't' firmware checks in UpdateUI run once per activity instance.
     */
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

    /**
     * Set by sendCommandCleanBar. The next cleaning-parameter update then closes the progress
     * through updateCustomMode.
     */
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

    /**
     * The command chosen by processRemoteCommand. The dispatch methods and doCommand read it
     * later, possibly after a confirmation dialog, so the dialog acts on the command that raised
     * it.
     */
    int nRemoteTaskCommand;

    /**
     * Derived from online in updateUIByDevice; it gates the bottom-bar buttons and, together with
     * bGetStatusOK, the popup-menu items.
     */
    boolean bBtnEnable = true;
    /**
     * Enables only the settings menu item. updateUIByDevice keeps it true even when needOTA takes
     * the rest of the screen offline.
     */
    boolean bEnableSettingBtn = false;


    boolean bEnableScheduleBtn = false;

    /**
     * Must be true before updateUIByDevice treats the device as online. eltadorReadyForNextTask
     * and startWaitingMap set it.
     */
    Boolean bMainJobFinish = false;
    /**
     * Set just before a clean-mode command is sent; the next clean-mode update from the device
     * closes the progress and clears it. onResume also clears it.
     */
    boolean bSendCleanMode	= false;
    boolean bShowCustom = false;

    /**
     * The map-page object shared through m_app.eltador. It downloads and parses the map data and
     * draws into mapView.
     */
    LegeeD8EltadorMapPage eltador;

    RecordDB recordDB;
    SharePreference sharePreference;

    /**
     * Frame counter for the LuLu animation; changeImage steps it through 0 to 5 and wraps.
     */
    int imageIndex = 0;


    ImageView mainImage;
    int mMainImageViewWidth;
    int mMainImageViewHeight;
    ImageView imStart;
    RelativeLayout device_page_view_layout;

    /**
     * The last LuLu percentage written to leftTimeProgressBar. bStartTimer stops starLuLuTimer
     * from creating a second animation timer.
     */
    int nLeftTimeProgress = 0;
    boolean bStartTimer = false;

    /**
     * Animation timer for the wash bar. It is created in starLuLuTimer, cancelled in EndLuLuTimer
     * and ticks every 300 ms.
     */
    private Timer timerLuLu = null;
    private TimerTask timerTaskLuLu = null;
    /**
     * Chooses the washing frames over the drying frames in changeImage; showLuLuWashBar sets it.
     */
    boolean bLuLuWashing = true;
    /**
     * Allows updateLuLuStatus to open the wash bar by itself once per visit, when a wash or drying
     * is first seen; onResume and wash or drying success set it back to true.
     */
    boolean bFirstAutoShowluLuWash = true;
    boolean bIncludeLuLuAudio = true;
    /**
     * Makes updateAudioControl check for an audio upgrade once per activity instance.
     */
    boolean bHitLuLuAudio = false;
    /**
     * The map slot picked in the selection dialog. onSaveMapOK, doSaveMapOK and showRename act on
     * it later through SHOW_SAVE_MAP_OK.
     */
    MapInfoObj mapInfoObj = null;
    /**
     * A copy of m_app.mapInfoList taken when the selection dialog opens; MapListAdapter reads this
     * copy, not the application list.
     */
    public ArrayList<MapInfoObj> mapInfoList = new ArrayList<MapInfoObj>();
    /**
     * Copied from the eltador page after a map load or a dynamic update.
     */
    int nMapShiftIndex = 0;
    ListView mapList;
    private MapListAdapter mapListAdapter;

    /**
     * Shows sRobotStatus in a dialog that blocks outside taps. As in the other dialogs here, it is
     * built with a placeholder EditText, and its layout is set on the window only after show().
     * The width is then forced to MATCH_PARENT and the background made transparent so the layout's
     * own shape shows.
     */
    public void showRobotStatusDialog() {
        dialogRobotStatus = new AlertDialog.Builder(MainMapD8Activity.this).setView(new EditText(MainMapD8Activity.this)).create();
        final Dialog shownDialog = dialogRobotStatus;
        dialogRobotStatus.setCanceledOnTouchOutside(false);
        dialogRobotStatus.show();
        Window window = dialogRobotStatus.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView errMessage = (TextView) window.findViewById(R.id.err_message);
        errMessage.setText(sRobotStatus);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field can already be null or replaced by the time OK is tapped, so this
                // dialog is cancelled itself. The field is cleared only while it still holds this
                // dialog, so other code sees no open status dialog.
                if (shownDialog.isShowing()) {
                    shownDialog.cancel();
                }
                if (dialogRobotStatus == shownDialog) {
                    dialogRobotStatus = null;
                }
            }
        });
    }

    /**
     * Reached through UPDATE_VIEW, which eltadorUpdateView posts, so the map redraw is requested
     * on the handler's thread.
     */
    public void UpdateView()
    {
        mapView.invalidate();
    }

	/**
	 * When savedInstanceState is not null, doRestart(this) takes over and none of the setup below
	 * runs. Otherwise the order is fixed: views first, then the device, then the shared map page,
	 * then the listeners, which call into that page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SDKLog.c("MainMapD8Activity" + "進地圖頁" + ".onCreate:   " + "********************************************" + "");
		if (savedInstanceState != null) {
			doRestart(this);
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map_main_flipview_d8);

		// Extras from the starting intent; null if they were not supplied.
		token = getIntent().getStringExtra("Token");
		uid = getIntent().getStringExtra("Uid");
		recordDB = new RecordDB(this);

		// initRemoteView sets the text of tv_cleaning_wall, which initView looks up, so initView
		// must run first. initDevice ends in updateUIByDevice, which touches imStart and
		// toolbarTitle, so it comes after both.
		initView();
		initRemoteView();
		initLuLuView();
		initDevice();	//should be put after initView();

		// The map page lives in the application object so it survives across visits. A new one is
		// created only when none exists; otherwise the existing one is rebound to this activity's
		// view and handler.
		if (null == m_app.eltador) {
			eltador = new LegeeD8EltadorMapPage(mHandler, mapView, mLEGEEDevice);
			m_app.eltador = eltador;
		} else {
			m_app.eltador.setViewAndHander(mapView, mHandler);
			// The cast assumes the stored object was created as a LegeeD8EltadorMapPage.
			eltador = (LegeeD8EltadorMapPage) m_app.eltador;
		}

		eltador.m_Context = this;
		eltador.setListener(eltadorListener);

		// The listeners are attached only after eltador exists, because several of them call
		// straight into it.
		initEvent();
		initLuLuEvent();
		initRemoteEvent();

		initMapPageLanguage();
		// The touch regions must be built before imStart can receive touches, since
		// getModeCleanSelect reads all nine of them.
		setupPolygonArray();

		eltador.createMapObj7NoDocker();

	}

	/**
	 * Runs the base device setup, then repaints the enabled state and the toolbar from the device
	 * it produced.
	 */
	@Override
	protected void initDevice() {
		super.initDevice();
		updateUIByDevice();
	}

	/**
	 * Decides how a remote command goes out. A paused robot that can resume this command gets it
	 * at once. An idle robot goes through the start-from-dock checks. A robot already running the
	 * same task gets it at once. A different running task raises a confirmation dialog, which for
	 * direction keys also suppresses the release pause. Example: autoclean (0) running and coast
	 * (2) pressed: 0 != 2, so the dialog is shown.
	 */
	private void processRemoteCommand(int nCurrentCommand) {
		nRemoteTaskCommand = nCurrentCommand;
		if (mLEGEEDevice.isTaskPause() && mLEGEEDevice.isTaskResume(nRemoteTaskCommand)) {
			dispatchCommandDirect();
		} else if(!mLEGEEDevice.isTaskRuning()) {
			dispatchCommandAskStartFromDocker();
		} else {
			if (mLEGEEDevice.data_remote_task == nRemoteTaskCommand) {
				dispatchCommandDirect();
			} else {
				bRemoteShowDialog = nRemoteTaskCommand == TASK_FORWARD || nRemoteTaskCommand == TASK_BACKWARD
						|| nRemoteTaskCommand == TASK_LEFT || nRemoteTaskCommand == TASK_RIGHT;
				mHandler.sendEmptyMessage(handler_key.SHOW_REMOTE_HIT_DIALOG.ordinal());
			}
		}
	}

	/**
	 * Reuses the inherited dialog field. It is built once, and each call sets the layout and the
	 * listeners again on the same window.
	 */
	private void showRemoteHitDialog() {
		if (null == dialog)
		{
			dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-4-201A01"));

		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks isShowing so a second tap on an already cancelled dialog does not stop
				// cleaning and send the command twice.
				if(dialog.isShowing()) {
					dialog.cancel();
					eltador.StopClean();
					dispatchCommand();
				}
			}
		});
	}

	/**
	 * Direction keys go through sendRepeatCommand, which sends only when the press was valid. Any
	 * other command is sent and, for the listed tasks, waited for.
	 */
	private void dispatchCommandDirect() {
		Log.d("MainMapD8Activity", "dispatchCommandDirect" + nRemoteTaskCommand);
		switch (nRemoteTaskCommand) {
			// direction commands
			case TASK_FORWARD:
			case TASK_BACKWARD:
			case TASK_LEFT:
			case TASK_RIGHT:
				sendRepeatCommand();
				break;
			default:
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				startWaitingRemoteTask(nRemoteTaskCommand);
		}
	}

	/**
	 * Used when the robot is not running. Auto clean and coast are checked for a busy wash station
	 * and for missing maps before they start; stop goes through the LuLu-aware stop path.
	 */
	private void dispatchCommandAskStartFromDocker() {
		Log.d("MainMapD8Activity", "dispatchCommandDirect" + nRemoteTaskCommand);
		switch (nRemoteTaskCommand) {
			case TASK_AUTOCLEAN:
			case TASK_COAST:
				// With a docked wash station that is washing or drying, the user must first agree
				// to stop it before cleaning starts.
				if(mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {	//will finish LuLu function at first
					if(isLuLuIdle())
						checkStartFromDocker(true);
					else {
						askUserStopLuLuAndRemoteStartClean();
					}
				} else
					checkStartFromDocker(true);
				break;
			// direction commands
			case TASK_FORWARD:
			case TASK_BACKWARD:
			case TASK_LEFT:
			case TASK_RIGHT:
				sendRepeatCommand();
				break;
			case TASK_STOP:
				this.processLuLUStopBtnPress();
				break;
			default:
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				startWaitingRemoteTask(nRemoteTaskCommand);
		}

	}
	/**
	 * Confirmation shown when a remote auto or coast start meets a busy wash station. OK continues
	 * into checkStartFromDocker(true) with the command already kept in nRemoteTaskCommand.
	 */
	public void askUserStopLuLuAndRemoteStartClean () {

		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");
		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-405T22"));
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				checkStartFromDocker(true);
			}
		});
	}
	/**
	 * Runs after the user confirms replacing a running task. A direction key is sent with a pause
	 * right behind it, so the robot only nudges. lastClickTime is reset so a press within the next
	 * 600 ms counts as invalid.
	 */
	private void dispatchCommand() {
		Log.d("MainMapD8Activity", "dispatchCommand" + nRemoteTaskCommand);
		switch (nRemoteTaskCommand) {
			// direction commands: send the move, then a pause
			case TASK_FORWARD:
			case TASK_BACKWARD:
			case TASK_LEFT:
			case TASK_RIGHT:
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				mLEGEEDevice.sendRemoteTaskCommand(TASK_PAUSE);
				lastClickTime = System.currentTimeMillis();
				break;
			default:
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				startWaitingRemoteTask(nRemoteTaskCommand);
		}
	}

	/**
	 * Debounce shared through lastClickTime. Example: last accepted press at 1000 ms; a press at
	 * 1500 ms gives 500, which is not over 600, so it returns false and keeps 1000. A press at
	 * 1700 ms gives 700, returns true and stores 1700.
	 */
	public Boolean isVaildClick () {
		long nCurrentClick = System.currentTimeMillis();
		if(nCurrentClick - lastClickTime > 600) {
			lastClickTime = nCurrentClick;
			Log.d("MainMapD8Activity", "isVaildClick");
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Wires the remote page. Auto, coast and home go through processRemoteCommand; spray, echo and
	 * water send their commands at once; direction and stop keys use touch listeners so that press
	 * and release can be handled apart.
	 */
	private void initRemoteEvent() {
		btnRemoteBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMainPad();
				viewFliper.setDisplayedChild(0);
			}
		});
		btnGoRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processRemoteCommand(TASK_AUTOCLEAN);
				running = 1;
			}
		});
		btnCoastRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processRemoteCommand(TASK_COAST);
				running = 1;
			}
		});
		btnSparyRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLEGEEDevice.sparyCommand();
			}
		});
		btnHomeRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processRemoteCommand(TASK_HOME);
				running = 1;
			}
		});

		// The listener returns true on ACTION_DOWN, which Android requires for the matching
		// ACTION_UP to reach it; the release ends the move through remoteDirectionButoonUp.
		btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(TASK_LEFT);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				return true;
			}
		});
		btnRightRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(TASK_RIGHT);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				return true;

			}
		});
		btnForwardRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(TASK_FORWARD);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				return true;
			}
		});
		btnBackwardRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(TASK_BACKWARD);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				return true;
			}
		});
		// Stop acts on release, not press; the press only changes the pad picture.
		btnStopRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(bRemoteInLanMode) {
							changeRemotePadImage(R.drawable.d8_remote_stop_p);
						} else {
							changeRemotePadImage(R.drawable.d8_remote_stop_p);
						}
						break;
					case MotionEvent.ACTION_UP:
						if(bRemoteInLanMode) {
							changeRemotePadImage(R.drawable.d8_remote_pad_n);
						} else {
							changeRemotePadImage(R.drawable.d8_remote_pad_n);
						}
						processRemoteCommand(TASK_STOP);
						break;
				}

				return true;
			}
		});

		// Does nothing while the device reports the water switch as disabled. Otherwise it flips
		// the cached flag at once and paints the icon without waiting for a reply; UpdateUI later
		// repaints it from the device's data.
		btnWaterRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mLEGEEDevice.isWaterSwitchDisable())
					return;
				boolean onStatus = !mLEGEEDevice.data_remote_water;
				mLEGEEDevice.waterCommand(onStatus);
				mLEGEEDevice.data_remote_water = onStatus;
				if (onStatus) {
					btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_on_n);
				} else {
					btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_off_n);
				}
				running = 1;
			}
		});

		btnEchoRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLEGEEDevice.echoCommand();
			}
		});

	}

	/**
	 * Handles a direction press. The pad picture changes first; then validity, the held key and
	 * the pending pause decide whether to send. Example: forward released at 200 ms and pressed
	 * again at 400 ms while the pause is pending: the pause is cancelled, nothing new is sent, and
	 * the robot keeps moving.
	 */
	public void remoteDirectionButoonDown(int nCurrentTaskCommand) {
		Log.d("MainMapD8Activity", " remoteDirectionButoonDown " + nCurrentTaskCommand);
		boolean bInLanMode = bRemoteInLanMode;
		switch (nCurrentTaskCommand) {
			case TASK_FORWARD:
				if(bInLanMode) {
					changeRemotePadImage(R.drawable.d8_remote_pad_up);
				} else {
					changeRemotePadImage(R.drawable.d8_remote_pad_up);
				}
				break;
			case TASK_BACKWARD:
				changeRemotePadImage(R.drawable.d8_remote_pad_down);
				break;
			case TASK_LEFT:
				if(bInLanMode) {
					changeRemotePadImage(R.drawable.d8_remote_pad_left);
				} else {
					changeRemotePadImage(R.drawable.d8_remote_pad_left);
				}
				break;
			case TASK_RIGHT:
				if(bInLanMode) {
					changeRemotePadImage(R.drawable.d8_remote_pad_right);
				} else {
					changeRemotePadImage(R.drawable.d8_remote_pad_right);
				}
				break;
		}
		// Scored before the key checks; a cancelled pause below may still force it to true.
		bValidDirectionCommand = isVaildClick();
		bRepeatCommand = true;

		nCurrentDirectionKey = nCurrentTaskCommand;
		// Same key as the last valid release. A pending pause means the key was released less than
		// 500 ms ago, so cancelling it keeps the robot going; with no pause pending, the key is
		// sent again.
		if(nCurrentTaskCommand == nLastDirectionKey) {
			Log.d("MainMapD8Activity", " nCurrentDirectionKey == nLastDirectionKey " + nCurrentTaskCommand);
			if(null != sendPauseTimer) {
				Log.d("MainMapD8Activity", " sendPauseTimer != null " + nCurrentTaskCommand);
				cancelPauseTimer();
				bValidDirectionCommand = true;
			} else {
				Log.d("MainMapD8Activity", " sendPauseTimer == null " + nCurrentTaskCommand);
				processRemoteCommand(nCurrentTaskCommand);
			}
		} else {
			// Different key while a pause is pending: nothing is sent now. When the pause fires,
			// sendPauseCommand sees this held key and schedules it through the direction timer.
			// Example: forward released at 200, left pressed at 300, pause at 700, left sent at
			// 1200.
			if(null != sendPauseTimer) {
				Log.d("MainMapD8Activity", " 不同Key sendPauseTimer != null " + nCurrentTaskCommand);
			} else {
				Log.d("MainMapD8Activity", " 不同Key sendPauseTimer == null " + nCurrentTaskCommand);
				processRemoteCommand(nCurrentTaskCommand);
			}
		}
	}
	/**
	 * Handles a direction release. A valid press keeps its key as nLastDirectionKey, resets
	 * lastClickTime and, unless the conflict dialog was raised, schedules the pause. An invalid
	 * press cancels any pending direction resend, so that key is never sent.
	 */
	public void remoteDirectionButoonUp() {
		Log.d("MainMapD8Activity", " remoteDirectionButoonUp " + nCurrentDirectionKey);
		synchronized (this) {
			if (bRemoteInLanMode) {
				changeRemotePadImage(R.drawable.d8_remote_pad_n);
			} else {
				changeRemotePadImage(R.drawable.d8_remote_pad_n);
			}
			changeRemotePadImage(R.drawable.d8_remote_pad_n);

			if (bValidDirectionCommand) {
				nLastDirectionKey = nCurrentDirectionKey;
			} else {
				nLastDirectionKey = -1;
			}
			nCurrentDirectionKey = -1;
			bRepeatCommand = false;
		}

		if(bValidDirectionCommand) {
			Log.d("MainMapD8Activity", " bValidDirectionCommand " + nCurrentDirectionKey);
			lastClickTime = System.currentTimeMillis();
			if(!bRemoteShowDialog)
				startPauseTimer();
		} else {
			Log.d("MainMapD8Activity", " not bValidDirectionCommand " + nCurrentDirectionKey);
			if(null != sendDirectionTimer) {
				cancelDirectionTimer();
			}
		}
		bRemoteShowDialog = false;
	}

	/**
	 * Recycles the previous pad bitmap before decoding the new one, so repeated presses keep one
	 * decoded pad in memory.
	 */
	private void changeRemotePadImage(int nResource) {
		if (remotePadBitmap != null) {
			remotePadBitmap.recycle();
			remotePadBitmap = null;
		}
		remotePadBitmap = BitmapFactory.decodeResource(getResources(), nResource);
		remote_main.setImageBitmap(remotePadBitmap);
	}

	/**
	 * The bottom-bar handlers count the screen as ready in three states: load finished, static map
	 * loading, and zone map loading. In any other state their touches are ignored.
	 */
	private boolean isInitDone() {
		switch (view_state) {
			case Init_Done:
			case Get_Static_Map_Data:
			case Get_Zone_Map_Data:
				return true;
			default:
				return false;
		}
	}


    /**
     * Attaches the main-page listeners. Most of them first check isInitDone and isProgress, so
     * nothing is sent while the first load runs or a progress is shown.
     */
    private void initEvent() {
        // 打开调试页面
        statusRobot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDebugStatus();
            }
        });

        tx_roobot_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInitDone()) {
                    return;
                }
                if (isProgress()) return;

                showRobotStatus();
            }
        });

        iv_cleaning_wall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInitDone()) {
                    return;
                }
                if (isProgress()) return;
                askForEditingWall();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backprocess();
            }
        });

        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelSaveMap();
            }
        });

        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveMap();
            }
        });

        // Acts as the wash button when the robot supports LuLu and is on its station, and as the
        // home button otherwise. Both change the icon on press and act on release.
        layout_home.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnHome.setImageResource(R.drawable.btn_tab_wash_a);
                            break;
                        case MotionEvent.ACTION_UP:
                            btnHome.setImageResource(R.drawable.btn_tab_wash_n);
                            onLuLu();
                            break;
                    }
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnHome.setImageResource(R.drawable.btn_tab_home_a);
                            break;
                        case MotionEvent.ACTION_UP:
                            btnHome.setImageResource(R.drawable.btn_tab_home_n);
                            mLEGEEDevice.homeCommand();
                            startWaitingRemoteTask(TASK_HOME);
                            break;
                    }
                }
                return true;
            }
        });

        layout_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInitDone()) {
                    return;
                }
                if (isProgress()) return;
                processLuLUStopBtnPress();
            }
        });

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress()) return;
                showPopMenu();
            }
        });

        // Reacts only while the robot is neither cleaning nor working; at other times touches are
        // consumed and ignored.
        btnplayhit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                if (mapInitConfig.bCleaning != 1 && !isDeviceWorking()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnplayhit.setImageResource(R.drawable.map_start_cleaning_p);
                            break;

                        case MotionEvent.ACTION_UP:
                            btnplayhit.setImageResource(R.drawable.map_start_cleaning_n);
                            processLuLUAutoBtnPress();
                            break;
                    }
                }

                return true;
            }
        });

        // Closes the clean-mode panel before starting, so the map is visible when the robot sets
        // off.
        btnGo.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         if (!isInitDone()) {
                                             return;
                                         }
                                         if (isProgress()) return;
                                         hideMainPad();
                                         processLuLUAutoBtnPress();
                                     }
                                 }
        );

        layout_cleanmode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        onCleanMode();
                        break;
                }
                return true;
            }
        });

        layout_select_area.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        btnSelectArea.setImageResource(R.drawable.btn_tab_select_a);
                        break;
                    case MotionEvent.ACTION_UP:
                        btnSelectArea.setImageResource(R.drawable.btn_tab_select_n);
                        onSelectArea();
                        break;
                }
                return true;
            }
        });

        // Only ACTION_DOWN is mapped. Example: with imStart 540 pixels wide, fWidthRatio is 0.5,
        // so a touch at (270, 100) becomes (540, 200), inside region 0, which selects clean mode
        // 0.
        imStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] location = new int[2];
                    imStart.getLocationOnScreen(location);
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // 触摸坐标换算为图片坐标
                    int imageX = (int) (x / fWidthRatio);
                    int imageY = (int) (y / fHeightRatio);
                    Log.d("MainMapD8Activity", " imageX=" + imageX + " imageY=" + imageY);
                    Point point = new Point(imageX, imageY);
                    processCleanModeChange(point);
                }
                return true;
            }
        });
    }


    /**
     * Map type 5 is the quick-map type (it shows the quick-map text in UpdateUI), so go restarts
     * quick mapping instead of a clean.
     */
    public void processGoBtnEvent() {
        if (mapInitConfig.nMapType == 5) {
            mLEGEEDevice.quickMapCommand();
        } else {
            onAuto();
        }
    }


    /**
     * With an active task, go resends that task's own command, and processRemoteCommand then
     * resumes it, starts it or asks for confirmation. A quick-map task resends the quick-map
     * command, and any other kind sends auto clean. Without a task, the start goes through
     * checkStartFromDocker(false).
     */
    public void onAuto() {
        if (activeEltadorTask != null) {
            if (activeEltadorTask.isParallelScanTask()) {
                processRemoteCommand(TASK_SCAN);
            } else if (activeEltadorTask.isCoastTask()) {
                processRemoteCommand(TASK_COAST);
            } else if (activeEltadorTask.isStrongTask()) {
                processRemoteCommand(TASK_STRONG);
            } else if (activeEltadorTask.isPolishTask()) {
                processRemoteCommand(TASK_POLISH);
            } else if (activeEltadorTask.isSpotTask()) {
                processRemoteCommand(TASK_SPOT);
            } else if (activeEltadorTask.isQuickMapTask()) {
                mLEGEEDevice.quickMapCommand();
            } else {
                mLEGEEDevice.autoCleanCommand();
                startWaitingRemoteTask(TASK_AUTOCLEAN);
            }
        } else {
            checkStartFromDocker(false);
        }
    }

    /**
     * Reads the link mode from the device and enables the backward key only on the local network.
     * A non-local link also shows a failure message.
     */
    public void processRemoteButtonbyNetState() {
        bRemoteInLanMode = mLEGEEDevice.isLAN();
        if (bRemoteInLanMode) {
            changeRemotePadImage(R.drawable.d8_remote_pad_n);
        } else {
            changeRemotePadImage(R.drawable.d8_remote_pad_n);
        }

        btnBackwardRemote.setEnabled(bRemoteInLanMode); // 仅在lan下可摇控
        if (!bRemoteInLanMode) {
            showFailMsg(m_app.getString("A5-4-200A02"));
        }
    }

    /**
     * Looks up the main-page views and sets the toolbar as the action bar with its title hidden;
     * toolbarTitle is filled later from the device name.
     */
    public void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewFliper = (ViewFlipper) findViewById(R.id.myViewFlipper);
        viewFliper.setDisplayedChild(0);

        // map
        mapView = (Legee7DrawMapView) findViewById(R.id.mapView);

        batteryDisplay = (TextView) findViewById(R.id.tx_battery);
        workHourDisplay = (TextView) findViewById(R.id.tx_time);
        workAreaDiaplay = (TextView) findViewById(R.id.tx_aear);
        runStatus = (TextView) findViewById(R.id.tx_status);

        statusRobot = (TextView) findViewById(R.id.tx_roobot_status);

        statusWaterTank = (ImageView) findViewById(R.id.im_drop);
        statusTrashCan = (ImageView) findViewById(R.id.im_map);

        sensorid = (ImageView) findViewById(R.id.sensorid);
        iv_child_lock = (ImageView) findViewById(R.id.iv_child_lock);
        iv_low_cross = (ImageView) findViewById(R.id.iv_low_cross);

        btnHome = (ImageView) findViewById(R.id.btnhome);
        btnStop = (ImageView) findViewById(R.id.btnstop);
        btnGo = (ImageView) findViewById(R.id.btnplay);

        btnCleanMode = (ImageView) findViewById(R.id.btncleanmode);
        btnSelectArea = (ImageView) findViewById(R.id.btnselectArea);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        hitView = (RelativeLayout) findViewById(R.id.hitLayout);
        btnplayhit = (ImageView) findViewById(R.id.btnplayhit);

        tvSaveMap = (TextView) this.findViewById(R.id.tvSaveMap);
        iv_cancel = (ImageView) this.findViewById(R.id.iv_cancel);
        iv_save = (ImageView) this.findViewById(R.id.iv_save);
        savemap_msg = (RelativeLayout) this.findViewById(R.id.savemap_msg);

        tv_map_home = (TextView) this.findViewById(R.id.tv_home);
        tv_stop = (TextView) this.findViewById(R.id.tv_stop);
        tv_selectArea = (TextView) this.findViewById(R.id.tv_selectArea);
        tv_cleanmode = (TextView) this.findViewById(R.id.tv_cleanmode);

        layoutTip = findViewById(R.id.layoutTip);
        tvTip = findViewById(R.id.tvTip);
        ivMenu = findViewById(R.id.ivMenu);

        deviceStatus = findViewById(R.id.clean_mode);
        imStart = findViewById(R.id.im_startclean);
        device_page_view_layout = findViewById(R.id.device_page_view_layout);

        layout_cleaning_wall = findViewById(R.id.layout_cleaning_wall);
        tv_cleaning_wall = findViewById(R.id.tv_cleaning_wall);
        iv_cleaning_wall = findViewById(R.id.iv_cleaning_wall);

        tx_roobot_status = (LinearLayout) this.findViewById(R.id.top_toolbar);

        layout_home = (LinearLayout) this.findViewById(R.id.layout_home);
        layout_stop = (LinearLayout) this.findViewById(R.id.layout_stop);
        layout_select_area = (LinearLayout) this.findViewById(R.id.layout_select_area);
        layout_cleanmode = (LinearLayout) this.findViewById(R.id.layout_cleanmode);

        ivCleanArea = findViewById(R.id.ivCleanArea);

        updateMapEditBtn();
        // Hidden after updateMapEditBtn so the wall-edit button starts invisible whatever that
        // call decided; later calls of updateCleaningWallEditBtn can show it again.
        layout_cleaning_wall.setVisibility(View.INVISIBLE);

        iv_lulu_dirty_water = findViewById(R.id.iv_lulu_dirty_water);  //脏水工作状态
        iv_lulu_clean_water = findViewById(R.id.iv_lulu_clean_water);  //清水工作状态
        iv_lulu_clean_state = findViewById(R.id.iv_lulu_clean_state);  // 回洗状态

        if (m_app.isSupportBigFontSize()) {
            tv_map_home.setTextSize(14);
            tv_stop.setTextSize(14);
            tv_selectArea.setTextSize(14);
            tv_cleanmode.setTextSize(14);
            runStatus.setTextSize(17);
            statusRobot.setTextSize(17);
            tv_cleaning_wall.setTextSize(17);
            tvSaveMap.setTextSize(17);
        }
    }

    /**
     * Storing EngineeringMode = 1 lets later centre taps in onEngClick open the engineering page
     * directly, without the password dialog.
     */
    public void onEngineeringMode() {
        TinyDB tinyDB = new TinyDB(this);
        tinyDB.putInt("EngineeringMode", 1);
        Intent intent = new Intent(this, NewEngineeringD8Activity.class);
        this.startActivity(intent);
    }

    /**
     * Looks up the remote-page views and sets their labels from the string table; the big-font
     * setting enlarges them.
     */
    public void initRemoteView() {
        btnRemoteBack = findViewById(R.id.btnBack);

        btnHomeRemote = findViewById(R.id.btnhomeRemote);
        btnEchoRemote = findViewById(R.id.btnechoRemote);
        btnWaterRemote = findViewById(R.id.btnwaterRemote);
        btnGoRemote = findViewById(R.id.btngoRemote);
        btnSparyRemote = findViewById(R.id.btnsparyRemote); // 保湿功能
        btnCoastRemote = (ImageView) findViewById(R.id.btncoastRemote); // 沿边
        btnLeftRemote = (ImageView) findViewById(R.id.btn_leftRemote);
        btnRightRemote = (ImageView) findViewById(R.id.btn_rightRemote);
        btnForwardRemote = (ImageView) findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = (ImageView) findViewById(R.id.btn_backwardRemote);
        btnStopRemote = (ImageView) findViewById(R.id.btn_stopRemote);
        remote_main = (ImageView) findViewById(R.id.remote_main);
        toolbar_title_remote = (TextView) findViewById(R.id.toolbar_title_remote);
        toolbar_title_remote.setText(m_app.getString("A5-4-200C01"));
        tv_spary = findViewById(R.id.tv_spary);
        tv_water = findViewById(R.id.tv_water);
        tv_echo = findViewById(R.id.tv_echo);
        tv_home = findViewById(R.id.tv_home_remote);
        tv_go = findViewById(R.id.tv_go_remote);
        tv_coast = findViewById(R.id.tv_coast);
        tv_spary.setText(m_app.getString("A5-4-200A03"));
        tv_water.setText(m_app.getString("A5-4-200A04"));
        tv_echo.setText(m_app.getString("A5-4-200A05"));
        tv_home.setText(m_app.getString("A5-403T01"));
        tv_go.setText(m_app.getString("A5-4-200A07"));
        tv_coast.setText(m_app.getString("A5-4-200A06"));
        tv_cleaning_wall.setText(m_app.getString("A5-4-301T01"));

        if (m_app.isSupportBigFontSize()) {
            tv_spary.setTextSize(17);
            tv_water.setTextSize(17);
            tv_echo.setTextSize(17);
            tv_home.setTextSize(17);
            tv_go.setTextSize(17);
            tv_coast.setTextSize(17);
        }

    }

    // 更新地图页的文字
    private void initMapPageLanguage() {
        tv_map_home.setText(m_app.getString("A5-403T01"));
        tv_stop.setText(m_app.getString("A5-400T28"));
        tv_selectArea.setText(m_app.getString("A5-201T13"));
        tv_cleanmode.setText(m_app.getString("A5-4-100T02"));
    }

    /**
     * Called from posture updates while cleaning. It prefers the cleaning-wall variant when
     * supported and otherwise uses full-location combine data. A request is not repeated while
     * view_state shows the same one in flight.
     */
    public void checkUpdateCombineData() {
        SDKLog.c("MainMapD8Activity1000000 checkUpdateCombineData ");
        if (isSupportCleaninEditWall()) {
            if (isNeedReloadCleaningCombineData()) {
                if (view_state != Control_View_State.Get_Cleaning_Combine_Data) {
                    bQueryFromCleaning = true;
                    bQueryCombineFromEdit = false;
                    queryCleaningCombineData();
                    SDKLog.c("MainMapD8Activity1000000 sendEmptyMessageDelayed(handler_key.QUERY_CLEANING_COMBINE_DATA queryCombineData >>");
                } else {
                    SDKLog.c("MainMapD8Activity" + "已經在抓 queryCleaningCombineData  checkUpdateCombineData::isNeedReloadCleaningCombineData  >>");
                }
            }
        } else if (isSupportFullLocation()) {
            if (isNeedReloadCombineData()) {
                if (view_state != Control_View_State.Get_Combine_Data) {
                    bQueryFromCleaning = true;
                    bQueryCombineFromEdit = false;

                    queryCombineData();
                    SDKLog.c("MainMapD8Activity1000000 sendEmptyMessageDelayed(handler_key.QUERY_COMBINE_DATA queryCombineData >>");
                } else {
                    SDKLog.c("MainMapD8Activity" + "已經在抓queryCombineData  checkUpdateCombineData::isNeedReloadCombineData  >>");
                }
            }
        }
    }

	/**
	 * True only for work state 10, the charging-reclean state; the wash and drying buttons ask
	 * before interrupting it.
	 */
	public boolean isChargingReclean() {
		if (mLEGEEDevice.data_status_work_state == WORK_STATE_CHARGING_RECLEAN)
			return true;
		return false;
	}


	/**
	 * needOTA is set on every call, but the upgrade dialog is posted only while oneTime is still
	 * true.
	 */
	public void forceUpgradeFW() {
		needOTA = true;
		if (oneTime) {
			oneTime = false;
			mHandler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
		}
	}

	/**
	 * Picks the icon and name resource for the reported clean ability. The bitmap is replaced only
	 * when an icon exists (not -1), and the text only when the name ID is not empty.
	 * nLastCleanMode is then updated, so updateCleanModeUI and processCleanModeChange see this
	 * mode as current.
	 */
	public void updateCleanMode() {

		int nImageID = mLEGEEDevice.getMainControlCleanModeImageId(mLEGEEDevice.data_mode_set_cleanability);

		String nameID = mLEGEEDevice.getCleanModeNameId(mLEGEEDevice.data_mode_set_cleanability);

		
		if (nameID.length() > 0) {
			deviceStatus.setText(m_app.getString(nameID));
		}

		if (nImageID != -1) {
			if (cleanModeBitmap != null) {
				cleanModeBitmap.recycle();
				cleanModeBitmap = null;
			}

			cleanModeBitmap = BitmapFactory.decodeResource(getResources(),
					nImageID);
			imStart.setImageBitmap(cleanModeBitmap);

			// Runs the garbage collector right after the old bitmap is recycled.
			Runtime.getRuntime().gc();
			System.gc();
		}

		nLastCleanMode = mLEGEEDevice.data_mode_set_cleanability;
	}
	
	/**
	 * Entered when the device is ready, unless a forced upgrade is pending. The heartbeat is
	 * stopped here and restarted by eltadorReadyForNextTask. The retry count and the save request
	 * are reset before the map data is fetched.
	 */
	@Override
	public void doMainJob() {
		if (needOTA) {
			Log.d("MainMapD8Activity", " doMainJob FW更新失敗,強制更新FW");
			return;
		}
		
		stopHeartbeat();
		updateRemotePad();
		bAskForSaveMap = false;
		nGetMapRetry = 0;

		Boolean ret = true;

		// Coming back from wall editing resumes cleaning through the go logic, except in work
		// states 10 and 15, which are left as they are.
		if (m_app.bCleaningWallEditing) {
			m_app.bCleaningWallEditing = false;
			ret = false;
			if ((mLEGEEDevice.data_status_work_state != WORK_STATE_CHARGING_RECLEAN) && (mLEGEEDevice.data_status_work_state != WORK_STATE_LULU_WASH_CONTINUE_CLEAN))
					processGoBtnEvent();
		}

		if (m_app.bGotoMapEditing) {
			ret = false;
			m_app.bGotoMapEditing = false;
		}

		bQueryFromCleaning = false;

		// A first entry does the full combine query with language and progress. A return from an
		// editing page reloads only the combine data that is needed, or reprocesses the clean
		// status when none is.
		if (ret)
			queryCombineDataSetLanguageShowProgress(true);
		else {
			if (isNeedReloadCombineData())
				queryCombineData();
			else if (isNeedReloadCleaningCombineData())
				queryCleaningCombineData();
			else {
				processRobotCleanStatus();
			}
		}
	}

	/**
	 * Called from posture updates while stopped. It does nothing during a zone-map download;
	 * otherwise it requests whichever combine data is needed, unless that same request is already
	 * in view_state.
	 */
	public void checkStopCombineData() {
		SDKLog.c("MainMapD8Activity2000000 checkStopCombineData >>" );

		if (view_state ==  Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data)
		{
			SDKLog.c("MainMapD8Activity2000000 checkStopCombineData >> view_state ==Get_Zone_Map_Data " );
			return;
		}
		else if (isNeedReloadCombineData()){
			if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Combine_Data){
				bQueryCombineFromEdit = false;
				bQueryFromCleaning = false;
				queryCombineData();
			}
			else{
				SDKLog.c("MainMapD8Activity已經在抓queryCombineData  checkStopCombineData::isNeedReloadCombineData  >>" );
			}
		}
		else if (isNeedReloadCleaningCombineData()){
			if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Cleaning_Combine_Data){
				bQueryCombineFromEdit = false;
				bQueryFromCleaning = false;
				queryCleaningCombineData();
			}
			else{
				SDKLog.c("MainMapD8Activity已經在抓 queryCleaningCombineData  checkStopCombineData::isNeedReloadCleaningCombineData  >>" );
			}
		}
	}
	/**
	 * Passes each changed data point to its handler in a fixed order. The map config comes before
	 * the dynamic and posture handlers that read mapInitConfig.bCleaning, and the work state comes
	 * last, so it reaches the task that updateRobotRemoteTask may have created in the same pass.
	 */
	public void updateDatPoint(){
		if (mLEGEEDevice.isRemoteTaskUpdate()) 
			updateRobotRemoteTask(mLEGEEDevice.data_remote_task);			

		if (mLEGEEDevice.isInitialMapConfigUpdate()) 
			addConfigData(mLEGEEDevice.data_initial_map_config);					

		if (mLEGEEDevice.isQueryStaticMapUpdate()) {
			// A reply to a user command ends the wait on it before its data is used.
			bWaitingUserCommand = false;
			addStaticMapConfigData(mLEGEEDevice.data_user_command);
		}
		
		// Map-info replies are used only when showSaveMap asked for them; the flag is cleared so
		// later replies are dropped.
		if (mLEGEEDevice.isAskAllMapInfoUpdate() && bAskMaInfopData) {
			bAskMaInfopData = false;
			addAllMapData(mLEGEEDevice.data_user_command);			
		}
		
		if (mLEGEEDevice.isAskZoneMapInfoUpdate()) {
			bWaitingUserCommand = false;
		} 					

		if (mLEGEEDevice.isAskDynamicUpdate()) {
			bWaitingUserCommand = false;
			askDynamicUpdateDone();
		}
		
		if (mLEGEEDevice.isSaveMapInfoUpdate()) {
			bWaitingUserCommand = false;
			saveeMapUpdate(mLEGEEDevice.data_user_command);
		}
		
		if (mLEGEEDevice.isGetCombinedataUpdate()) {
			SDKLog.c("isGetCombinedataUpdate Robot 有收到Get Combine data command");
		}		
		

		if (mLEGEEDevice.isSetLuLuPropertyUpdate()) 
			sendLuLuCommandUpdate(mLEGEEDevice.data_user_command);	

		if (mLEGEEDevice.isAudioControlUpdate()) 
			updateAudioControl();	
		
		if (mLEGEEDevice.isModeSchedulingUpdate()) 
			if(mLEGEEDevice.isSupportLuLu())
				updateLuLuStatus();
			


		// A dynamic update during the static download is only recorded; checkMainJob then restarts
		// loading. At any other time the clean status is processed again at once.
		if (mLEGEEDevice.isDynamicMapDataUpdate()) {
			if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
				SDKLog.c("MainMapD8Activity1000000 addDynamicMapData view_state== Get_Static_Map_Data bMapShift="+ bMapShift);
				bMapShift = true;
				nMapShiftIndex = eltador.nMapShiftIndex;
			}
			else
			{		
				SDKLog.c("MainMapD8Activity1000000 addDynamicMapData");
				
				SDKLog.c("MainMapD8Activity 有Shift");
				nMapShiftIndex = eltador.nMapShiftIndex;
				processRobotCleanStatus();
			}
		}
		
		if (mLEGEEDevice.isPostureBatchUpdate()) {
			
			
			SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate bInitDone=>>"+bInitDone);
			// Before the first load finishes, posture updates are ignored, so they cannot start
			// combine-data queries.
			if (bInitDone) {
				if(mapInitConfig.bCleaning==1){
					if (view_state== Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
						SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate view_state== Get_Static_Map_Data");
					}
					else {
						SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate checkUpdateCombineData");
						checkUpdateCombineData();
					}
				}
				else{
					SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate checkStopCombineData");
					checkStopCombineData();
				}
			}
		}
		
		

		// The binary payload is read from the static field on LEGEE, not from this device
		// instance.
		if (mLEGEEDevice.isCombineDataUpdate()) 
			addCombineData(LEGEE.data_user_command_binary);	

		if (mLEGEEDevice.isWorkStateUpdate()) {
			updateRobotWorkState(mLEGEEDevice.data_status_work_state);
		}

		
	}
		
	/**
	 * Applies one device report to the screen. The error code and the firmware version are handled
	 * first, and several version cases return at once, so nothing after them, including
	 * updateDatPoint, runs for that report. The rest refreshes the icons, battery, time, area, run
	 * state, robot status and clean mode.
	 */
	private void UpdateUI() {
		if (mLEGEEDevice.isStatusErrorCodeUpdate()) {
			// A non-zero error code opens its dialog only when none is open yet, so repeated
			// reports of the same error show one dialog.
			if  ((mLEGEEDevice.data_status_error_code != 0) && (bStatusErrorCode == false)) {
				bStatusErrorCode = true;
				mHandler.sendEmptyMessage(handler_key.SHOW_ERROR_CODE.ordinal());
			}
		}
		
		

		
		if (mLEGEEDevice.isModelUpdate()) {
			if (mLEGEEDevice.sdata_status_model != null)
				modelData = mLEGEEDevice.sdata_status_model;
		}

		if (mLEGEEDevice.isVersionUpdate()) {
			Log.d("MainMapD8Activity", " updateUI isVersionUpdate()");
			
			if(mLEGEEDevice.sdata_status_version!=null)
				versionData = mLEGEEDevice.sdata_status_version;
			if(null!=versionData && !versionData.equals("")){
				// Only the first character of the version string decides the branch, compared in
				// lower case; the empty string is excluded just above.
				String cFristOfVersionData=versionData.substring(0,1).toLowerCase();
            	Log.d("MainMapD8Activity"," 77777 versionData ="+versionData+ "m_app.bDoOTA= " + m_app.bDoOTA+"m_app.bDoOTASuccess= "+m_app.bDoOTASuccess);
	            
				// 'c' versions: with no upgrade started, the device is shown as upgrading and
				// updates stop. With an upgrade started but not successful, the flags are reset
				// and a forced upgrade is asked for once.
				if(cFristOfVersionData.equals("c")){	
					
					if(!m_app.bDoOTA){
						bStopUpdate = true;
						showDeviceInOTA();						
						return;
					}else{
						if(!m_app.bDoOTASuccess){
							m_app.bDoOTA=false;
							needOTA = true;
							bStopUpdate = true;
							if (oneTime) {
								oneTime = false;
								mHandler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
								return;
							}
						}
					}
					
				}else if(cFristOfVersionData.equals("b")){
					// 'b' versions force an upgrade unless an upgrade both started and succeeded
					// in this app.
					if(m_app.bDoOTASuccess && m_app.bDoOTA){
						Log.d("MainMapD8Activity"," 77777m_app.bDoOTASuccess && m_app.bDoOTA");
					}else{
						Log.d("MainMapD8Activity"," 77777 !m_app.bDoOTASuccess && !m_app.bDoOTA");
						needOTA = true;
						if (oneTime) {
							oneTime = false;
							mHandler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
							return;
						}
					}
				}else if(cFristOfVersionData.equals("v")){
					// 'v' versions are checked once: a required upgrade beats a suggested one, and
					// the suggested one is shown only if m_app still wants to prompt for this
					// device's MAC address.
					if (bHitFW == false) {
						bHitFW = true;
						if (doCheckFWVersion()) {
							mHandler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
						}else if (doCheckFWSuggestVersion()&&m_app.isNeedHitUpgradeFW(mLEGEEDevice.macAddress)){
							mHandler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
						}
					}
				}else if(cFristOfVersionData.equals("t")){									
		              // 't' versions prompt only in the D7 app, and not for devices in firmware
		              // test mode.
		              if(m_app.isD7App()){				           
		            	   if(m_app.isFWTestMode(mLEGEEDevice.macAddress)){
		            		   // firmware test mode: no upgrade hint
		            	   }else{
		            		   if(bHitFW == false){
		            			   bHitFW=true;
		            			   mHandler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
		            			   return;
		            		   }
		            	   }				  
		              }					
				}						
			}
		}

		updateDatPoint();
		
		statusWaterTank.setImageResource(mLEGEEDevice.getWaterBoxStatusIcon());
		statusTrashCan.setImageResource(mLEGEEDevice.getDustBoxStatusIcon());
		iv_child_lock.setImageResource(mLEGEEDevice.getChildLockStatusIcon());
		iv_low_cross.setImageResource(mLEGEEDevice.getLowCrossStatusIcon());
		sensorid.setImageResource(mLEGEEDevice.getSensorHealthStatusIcon());

	
		// The tank icons are shown only when LuLu is supported and its status is to be displayed;
		// the clean-alert icon additionally needs alert support and a pending clean request.
		if(mLEGEEDevice.isSupportLuLu()&&mLEGEEDevice.isDisplayLuLuStatus()){
			iv_lulu_dirty_water.setVisibility(View.VISIBLE);	
			iv_lulu_clean_water.setVisibility(View.VISIBLE);	
			iv_lulu_dirty_water.setImageResource(mLEGEEDevice.getDirtyTankStatusIcon());
			iv_lulu_clean_water.setImageResource(mLEGEEDevice.getWashTankStatusIcon());
			if(mLEGEEDevice.isSupportLuLuCleanAlert()&&mLEGEEDevice.isLuLuNeedClean())
				iv_lulu_clean_state.setVisibility(View.VISIBLE);	
			else
				iv_lulu_clean_state.setVisibility(View.INVISIBLE);
			
		}
		batteryDisplay.setText(mLEGEEDevice.data_status_battery_level+getString(R.string.battery_unit));
		
		// The field is split into two parts of 60. Example: 135 gives 2 and 15, shown as "2" with
		// the minute unit and "15" with the second unit; values under 60 show only the second
		// part.
		int nHour=mLEGEEDevice.data_status_this_work_hour/60;
		int nSecond=mLEGEEDevice.data_status_this_work_hour%60;
		
		String sWorkTime="";
		if (nHour>0) sWorkTime=nHour+getString(R.string.time_min_unit);
		sWorkTime+=nSecond+getString(R.string.time_sec_unit);
		workHourDisplay.setText(sWorkTime);
		
		workAreaDiaplay.setText(m_app.getScanAreaString(mLEGEEDevice.data_status_mopped_area));

		// Work states have no status text of their own on the map page, so each maps to a string
		// key. State 1 depends on the map type, and state 11 has no case.
		switch (mLEGEEDevice.data_status_work_state) {
		case 0:
			runStatus.setText(m_app.getString("A5-400T10"));
			break;
		case 1:
			switch (mapInitConfig.nMapType) {
				case 3:
					runStatus.setText(m_app.getString("A5-400A13"));
					break;
					
				case 5:
					runStatus.setText(m_app.getString("A5-403T02"));
					break;					
					
				case 2:
					runStatus.setText(m_app.getString("A5-400T13"));
					break;		
					
				default:
					runStatus.setText(m_app.getString("A5-400T47"));
					break;			
							
			}
		
			break;
		case 2:
			runStatus.setText(m_app.getString("A5-400T12"));
			break;
		case 3:
			runStatus.setText(m_app.getString("A5-400T13"));
			break;
		case 4:
			runStatus.setText(m_app.getString("A5-400T14"));
			break;
		case 5:
			// Docked with robot status 1, the value of ROBOT_STATUS_FULL_CHARGED, shows a
			// different docked text.
			if (mLEGEEDevice.data_status_robot_status==1) 
				runStatus.setText(m_app.getString("A5-400T34"));
			else 
				runStatus.setText(m_app.getString("A5-400T15"));
			break;
		case 6:
			runStatus.setText(m_app.getString("A5-400T16"));
			break;
		case 7:
			runStatus.setText(m_app.getString("A5-400T17"));
			break;
		case 8:
			runStatus.setText(m_app.getString("A5-400T18"));
			break;
		case 9:
			runStatus.setText(m_app.getString("A5-400T36"));
			break;
		case 10:
			runStatus.setText(m_app.getString("A5-400T48"));
			break;	
		case 12:
			runStatus.setText(m_app.getString("A5-400T56"));
			break;
		case 13:
			runStatus.setText(m_app.getString("A5-400T53"));
			break;
		case 14:
			runStatus.setText(m_app.getString("A5-400T54"));
			break;
		case 15:
			runStatus.setText(m_app.getString("A5-400T51"));
			break;	
		}
		
		// stop mirrors whether the robot's current remote task is the stop command.
		if (mLEGEEDevice.data_remote_task == TASK_STOP)
			stop = true;
		else
			stop = false;
		
		Log.d("Static Map", "data_remote_task=" + mLEGEEDevice.data_remote_task);
		Log.d("Static Map", "stop=" + stop);


		updateStatusRobotStatus(mLEGEEDevice.data_status_robot_status);
	
		updateMapEditBtn();

		
		// Clean-mode updates close the progress only when this page sent the mode, then repaint
		// the picture, the selector and the bottom-bar icon.
		if (mLEGEEDevice.isModeSetCleanabilityUpdate()) {
			if (bSendCleanMode)
				doHideProgress();
			
			bSendCleanMode = false;			
			
			updateCleanMode();
			updateCleanModeUI();
			updateCleanModeBtn();
		}
		
		if (mLEGEEDevice.isCleaningParameterUpdate()) 
			updateCustomMode();
	
		// The low-cross icon is revealed on a version report if the device supports low cross;
		// nothing here hides it again.
		if (mLEGEEDevice.isVersionUpdate()) 
			if (isSupportLowCross())
				iv_low_cross.setVisibility(View.VISIBLE);
			
			
		// A custom mode with water off overrides the cached water flag when the remote water icon
		// is chosen.
		if (mLEGEEDevice.isCustomWaterOff()) { 
			btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_off_n);
		}
		else {
			if (mLEGEEDevice.data_remote_water == true) {
				btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_on_n);
			}
			else {
				btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_off_n);
			}
		}
		
	}

	/**
	 * Maps a robot status to a status-bar text and, for stuck and fault states, a dialog text. The
	 * label is refreshed on every report, but the dialog opens only when the status differs from
	 * nLastRobotStatus. Example: 5, 5 opens one dialog; 5, 0, 5 opens two, because the default
	 * branch records the 0.
	 */
	private void updateStatusRobotStatus(int nStatus) {
		synchronized (this) {
			Log.d("9999", "updateStatusRobotStatus=" + nStatus);
			boolean bShow = false;
			String sStatusID = "";
			String sID = "";
			switch (nStatus) {
			case ROBOT_STATUS_ROBOT_HERE:
				sStatusID = "A5-400A19";
				break;

			case ROBOT_STATUS_LOW_BATTERY:
				sStatusID = "A5-400A20";
				break;

			case ROBOT_STATUS_STUCK:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A06";
				break;

			case ROBOT_STATUS_EMERGENCY_STOP:
				sStatusID = "A5-400A22";
				bShow = true;
				sID = "A5-401A06";
				break;

			case ROBOT_STATUS_STARTUP_FAIL:
				sStatusID = "A5-400A23";
				break;

			case ROBOT_STATUS_FACTORY_FAIL:
				sStatusID = "A5-400A24";
				break;

			case ROBOT_STATUS_HW_FAULT:
				sStatusID = "A5-400A25";
				break;

			case ROBOT_STATUS_SENSOR_BLINDING:
				sStatusID = "A5-400T35";
				bShow = true;
				sID = "A5-401A05";
				break;

			case ROBOT_STATUS_LOW_BATTERY_CHARGING:
				sStatusID = "A5-400A20";
				bShow = true;
				sID = "A5-400A33";
				break;

			case ROBOT_STATUS_BUMPER_STUCK:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A01";
				break;

			case ROBOT_STATUS_SIDE_BRUSH_STUCK:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A02";
				break;
			case ROBOT_STATUS_POSITION_ERROR:         
				sStatusID = "A5-400T52";
				break;	
			// A successful relocation shows the current map's name, or clears the label when no
			// current map is set, and opens no dialog.
			case ROBOT_STATUS_POSITION_SUCCESS:
				// show the current map name instead of a status text
				if ((m_app.nCurrentMapID!=0)&&(m_app.currentMapInfoObj!=null))
					statusRobot.setText(m_app.currentMapInfoObj.sName);
				else
					statusRobot.setText("");
				nLastRobotStatus = nStatus;
				return;
			
			case ROBOT_STATUS_INSTALL_BOX:
				sStatusID = "A8800A15";
				break;
				
			case ROBOT_STATUS_POSITION_ERROR2:
				sStatusID = "A5-400A26";
				break;	
			case ROBOT_STATUS_STUCK_PLEASE_CHECK_WHEEL:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A09";
				break;

			case ROBOT_STATUS_STUCK_PLEASE_CHECK_LIFT:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A10";
				break;

			case ROBOT_STATUS_STUCK_PLEASE_CHECK_FDS:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A11";
				break;

			case ROBOT_STATUS_STUCK_PLEASE_CHECK_LIDAR_COVER:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A12";
				break;

			case ROBOT_STATUS_STUCK_PLEASE_CHECK_ROLLER:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A13";
				break;

			case ROBOT_STATUS_STUCK_PLEASE_CHECK_LIDAR:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A15";
				break;

			case ROBOT_STATUS_STUCK_PLEASE_CHECK_CLIFF:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A08";
				break;

			case ROBOT_STATUS_STUCK_LULU_NOT_FOUND:
				sStatusID = "A8801A81";
				break;
				
			case ROBOT_STATUS_STUCK_LULU_HW_ERROR:
				sStatusID = "A8801A82";
				bShow = true;
				sID = "A8801A82";
				break;
			
			case ROBOT_STATUS_STUCK_LULU_COM_ERROR:
				sStatusID = "A8801A83";
				bShow = true;
				sID = "A8801A83";
				break;	
			// Statuses with no case clear the label and are still recorded, so the next real fault
			// is seen as a change.
			default:
				
				statusRobot.setText("");
				nLastRobotStatus = nStatus;
				return;
			}
			
			Log.d("9999", "sID=" + sStatusID);
			statusRobot.setText(m_app.getString(sStatusID));

			if (nLastRobotStatus == nStatus)
				return;

			nLastRobotStatus = nStatus;

			if (bShow) {
				sRobotStatus = m_app.getString(sID);
				showRobotStatusDialog();
			}
		}
	}

	private String getDeviceName() {
		return mLEGEEDevice.getName();
	}
	
	/**
	 * Each visit starts again from the network check: the one-shot flags, the pad, the task
	 * tracking and the active task are reset before processViewState runs the state machine.
	 */
	@Override
    protected void onResume() {
		SDKLog.c("MainMapD8Activity地圖頁 6666.onResume:   ********************************************");
        super.onResume();
        oneTime=true;
        bSendCleanMode=false;
        bInitDone=false;
        bFirstAutoShowluLuWash = true;
        hideMainPad();
        nCurrentRemoteTask=-1;
        nCurrentWorkState=-1;
        if(activeEltadorTask!=null)
        	activeEltadorTask=null;
        view_state=Control_View_State.Check_Device_Network_Status;
        processViewState();
    }
	
	
	
	
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onStop()
    {
		SDKLog.c("MainMapD8Activity地圖頁 .onStop: ********************************************");
		super.onStop();
		 // Hiding the LuLu bars also cancels the wash animation timer, so it does not tick while
		 // the page is stopped.
		 hideLuLuView();
    }
	//------------------------------------------------------------------------------------------------
	public void stopTask()
    {
		// Stops the active task and forgets the last remote task and work state, so the next
		// reports rebuild them from scratch.
		if((activeEltadorTask!=null)){
			activeEltadorTask.stopTask();
			activeEltadorTask=null;
		}
		nCurrentRemoteTask = -1;
		nCurrentWorkState = -1;
		
		
    }
	
	//------------------------------------------------------------------------------------------------
	 @Override
	    protected void onPause() {
		SDKLog.c("MainMapD8Activity地圖頁 .onPause: ********************************************");
		super.onPause();
		// Pausing the page drops the active task; onResume rebuilds state from the next device
		// reports.
		stopTask();
	    }
	//------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		
			SDKLog.c("MainMapD8Activity地圖頁.onDestroy: ********************************************");
			super.onDestroy();
			 // Detaches this page from the device and the map page, so callbacks that arrive after
			 // destruction do not reach its views.
			 if (mLEGEEDevice != null) {
				 mLEGEEDevice.stopSubscibeDevice();
				 mLEGEEDevice.setSubscribe(false);
				 mLEGEEDevice.setListener(null);
				 mLEGEEDevice.setDeviceListener(null);
			 }
			 if (eltador != null) {
				 eltador.setViewAndHander(null, null);
				 eltador.setListener(null);
			 }
			 Runtime.getRuntime().gc(); 
			 System.gc();
		
	}

	//------------------------------------------------------------------------------------------------
	private void toastDeviceDisconnectAndExit()
	{
		// Shows a fixed toast and closes the page when the handler receives DISCONNECT.
		Toast.makeText(this, "连接已断开", Toast.LENGTH_SHORT).show();
		finish();
	}
	//------------------------------------------------------------------------------------------------
	@Override
	protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
            ConcurrentHashMap<String, Object> dataMap, int sn) {
		// Until the first status is fetched, only reports with sn 100 are handled. All others are
		// dropped before the base class sees them.
		if (!bGetStatusOK && sn != 100) {
			return;
		}
		// The base update and the UI refresh share lockDataPoint, so a report is applied fully
		// before the next is parsed. Off the main thread the refresh is posted as UPDATE_UI
		// instead of being run directly.
		synchronized (lockDataPoint) {
			super.didReceiveData(result, device, dataMap, sn);
	        if(android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
	        {
	        	 UpdateUI();
	        }
	        else
	        {
	        	mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
	        }
	        // The first report that gets through also ends the status fetch.
	        if(!bGetStatusOK)
	        	getStatusFinish();
		}
		
	}
	//------------------------------------------------------------------------------------------------
	
    @Override
    public void onBackPressed() {
        // On the remote page, back returns to the map page; on the map page it goes through
        // backprocess.
        Log.d("MainMapD8Activity","onBackPressed");
        if(viewFliper.getDisplayedChild()!=0)
        {
        	viewFliper.setDisplayedChild(0);	
        	return;
        }
        backprocess();
    }
	//------------------------------------------------------------------------------------------------
    
    public void backprocess()//地圖模式按back
    {
    	// An open clean-mode panel is closed first. Otherwise, when the current progress can be
    	// cancelled, the device link is stopped and the shared map page is discarded, so the next
    	// visit builds a new one.
    	if(bShowMainPad)
    	{//首頁
    		onCleanMode();
    		return;
    	}	
    
    	if(isCanCancelProgress())
    	{
    			stopCheckMainJob();
    			mLEGEEDevice.stopDevice();
    			mLEGEEDevice.mListener = null;
    			
    			if (m_app.eltador != null) 
    			{
    				m_app.eltador.exit();
    				m_app.eltador = null;
    			}
    			
    			SDKLog.c("MainMapD8Activity" + "backprocess");
    			
    			finish();
    		
    	}
    	
    	
        
    }
    
    
    //------------------------------------------------------------------------------------------------
    @Override
	public void onWindowFocusChanged(boolean hasFocus)
    {
		// Refreshes the touch scale each time the window gains or loses focus, once imStart has
		// its size. Example: a 540×810 view gives ratios 0.5 and 0.75.
		super.onWindowFocusChanged(hasFocus);
		mMainImageViewWidth = imStart.getWidth();
		mMainImageViewHeight = imStart.getHeight();
		 fWidthRatio = mMainImageViewWidth / 1080.0f;
    	 fHeightRatio = mMainImageViewHeight / 1080.0f;	
	}
	//------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Returns to the existing main screen with CLEAR_TOP and SINGLE_TOP instead of stacking a new
	 * one, then closes this page.
	 */
	@Override
	protected void backMainPage() {
		Log.d("MainMapD8Activity", " backMainPage");
	    Intent intentMain = new Intent(this,MainActivity.class);
	    intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(intentMain);
	    finish();	
	}
	//------------------------------------------------------------------------------------------------
	@Override
	protected void deviceIsReadyForControl() {
		// The map page is given the ready device before the base class continues, so the map work
		// that follows uses it.
		Log.d("MainMapD8Activity", " MainMapD8Activity:deviceIsReadyForControl");
		eltador.setDevice(mLEGEEDevice);
		super.deviceIsReadyForControl();
	}
	//------------------------------------------------------------------------------------------------
	protected void queryStaticMap() {
		// Runs the map page's own main job when QUERY_STATIC_MAP is handled.
		eltador.doMainJob();
	}
	//------------------------------------------------------------------------------------------------
	
	@Override
	protected void processDevicDisconnect() {
		// Repaints the offline state, resets the map page's disconnect state and shows the
		// disconnect dialog.
		updateUIByDevice();
		
		//update UI
		eltador.processDevicDisconnect();
		showDisconnectDialog(null);
	}
	
	//------------------------------------------------------------------------------------------------
	public void startPauseTimer() {
		// Replaces any pending pause with a new one-shot timer of 500 ms. The timer thread only
		// posts to the main looper, so sendPauseCommand runs on the main thread.
		synchronized(this)
		{
			Log.d("MainMapD8Activity", " startPauseTimer");
			if(sendPauseTimer!=null)
			{
				sendPauseTimer.cancel();
				sendPauseTimer=null;
				Log.d("MainMapD8Activity", " startPauseTimer !=null");
			}else
			{
				Log.d("MainMapD8Activity", " startPauseTimer ==null");
			}
		
		sendPauseTimer = new Timer();
		
		sendPauseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("MainMapD8Activity", "startPauseTimer on timeout");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
				     @Override
				     public void run() {
				    	 sendPauseCommand();
				     }
				});
			}
		}, 500);
		}
	}
	//------------------------------------------------------------------------------------------------
	public void sendPauseCommand() {
		// Sends the pause. If a key is held again by now, the direction timer is started so that
		// key goes out 500 ms later. Otherwise the last key is forgotten, so the next press of it
		// is sent fresh. lastClickTime is reset in both cases.
		Log.d("MainMapD8Activity", " sendPauseCommand");
		synchronized(this)
		{
			if(sendPauseTimer!=null)
				sendPauseTimer.cancel();
			sendPauseTimer=null;
			mLEGEEDevice.sendRemoteTaskCommand(TASK_PAUSE);
			if(nCurrentDirectionKey!=-1)
			{
				Log.d("MainMapD8Activity", " sendPauseCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
				startDirectionTimer();
			}else
			{
				nLastDirectionKey=-1;
				Log.d("MainMapD8Activity", " nLastDirectionKey=-1");
			}			
			lastClickTime=System.currentTimeMillis();
		}
		
	}
	//------------------------------------------------------------------------------------------------
	public void cancelPauseTimer() {
		// Cancelling a pending pause here is what keeps the robot moving when the same key is
		// pressed again quickly.
		Log.d("MainMapD8Activity", " cancelPauseTimer");
		synchronized(this)
		{
			if(sendPauseTimer!=null)
			{
				sendPauseTimer.cancel();
				sendPauseTimer=null;
			}
		}	
	}
	//------------------------------------------------------------------------------------------------
	public void startDirectionTimer() {
		// Same pattern as startPauseTimer: any pending resend is replaced, and the 500 ms timeout
		// is posted to the main looper before it sends.
		synchronized(this)
		{
			Log.d("MainMapD8Activity", " startDirectionTimer");
			if(sendDirectionTimer!=null)
			{
				sendDirectionTimer.cancel();
				sendDirectionTimer=null;
				Log.d("MainMapD8Activity", " startDirectionTimer !=null");
			}else
			{
				Log.d("MainMapD8Activity", " startDirectionTimer ==null");
			}
		
			sendDirectionTimer = new Timer();
		sendDirectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("MainMapD8Activity", "startPauseTimer on timeout");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
				     @Override
				     public void run() {
				    	 sendDirectionCommand();
				     }
				});
			}
		}, 500);
		}
	}
	//------------------------------------------------------------------------------------------------
	public void sendDirectionCommand() {
		// Sends the key still held, if any, and marks the press valid, so its release schedules a
		// pause as usual.
		Log.d("MainMapD8Activity", " sendDirectionCommand");
		synchronized(this)
		{
			if(sendDirectionTimer!=null)
				sendDirectionTimer.cancel();
			sendDirectionTimer=null;
			if(nCurrentDirectionKey!=-1)
			{
				Log.d("MainMapD8Activity", " sendDirectionCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
				mLEGEEDevice.sendRemoteTaskCommand(nCurrentDirectionKey);
				
				bValidDirectionCommand = true;
			}
			lastClickTime=System.currentTimeMillis();
		}
	}
	//------------------------------------------------------------------------------------------------
	public void cancelDirectionTimer() {
		// Called on an invalid release, so a direction queued behind a pause is dropped.
		Log.d("MainMapD8Activity", " cancelDirectionTimer");
		synchronized(this)
		{
			if(sendDirectionTimer!=null)
			{
				sendDirectionTimer.cancel();
				sendDirectionTimer=null;
			}
		}
	}
	
	/**
	 * Sends the kept direction command only for a press accepted as valid; invalid presses send
	 * nothing.
	 */
	private void sendRepeatCommand() {
		Log.d("MainMapD8Activity", " sendRepeatCommand bValidDirectionCommand="+bValidDirectionCommand);
		if(bValidDirectionCommand)
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
	}	
	//------------------------------------------------------------------------------------------------
	public void eltadorReadyForSave() {
		view_state = Control_View_State.Init_Done;
		Log.d("MainMapD8Activity", " eltadorReadyForSave ");
		
		eltador.bHasStaticMap=false;
		
	}
	//------------------------------------------------------------------------------------------------
	
	
	public void eltadorReadyForNextTask() {
		
	      // Where every map load ends. It marks the page idle, restarts the heartbeat, redraws,
	      // and shows or hides the start panel. If bCleaning changed since the load began, the
	      // load is restarted; otherwise it either asks for dynamic data while cleaning or decides
	      // about saving the finished map.
	      Log.d("MainMapD8Activity", " eltadorReadyForNextTask ");
	      view_state = Control_View_State.Init_Done;
	      bInitDone = true;
  		
	      
	      hideProgress();
	      
	      
	      startHeartbeat();
	      
	      //設定數位地圖屬性
	      eltador.processUpdateDrawView7();
	      
	      bMainJobFinish = true;
	      
	      eltadorUpdateView();
	      updateUIByDevice();
	      updateMapEditBtn();
	      
	      
	      
	      if(eltador.bHasCleanMap)
	      {
	    	  hideHitView();
	      }
	      else if(isDeviceWorking())
	      {
	    	  hideHitView();
	      }
	      else
	      {//機器停止
	    	  	bShowMainPad = true;
	    	  	
	    	  	showHitView();
	      		showCleanMode();
	      }
	      
	      
	      // mapInitConfigStart is the config the load began with. A different bCleaning means the
	      // robot started or stopped cleaning during the load, so the map has to be loaded again.
	      if(mapInitConfigStart.bCleaning!=mapInitConfig.bCleaning)//現在狀態跟機器找到的狀態不同
    	  {
	    	  mapInitConfigStart = mapInitConfig;
	    	  processRobotCleanStatus();	
    	  }
	      else
	      {
	    	  
	    	  eltador.stateFinish();
	    	  if(mapInitConfig.bCleaning==1)//機器正在清潔
	    	  {
	    		  Log.d("MainMapD8Activity", " 機器正在掃 ");
	    		  
	    		  eltadorReadyForDynamic();
	    	  }
	    	  else
	    	  {//機器停止,判斷是否要問User存地圖
	    		  Log.d("MainMapD8Activity", " 機器靜止, 判斷是否要問User存地圖 ");
	    		  
	    		  if(eltador.bHasCleanMap)
	    		  {//曾經有清掃地圖，才會詢問是否存地圖
		    		  // Ask mode 3 saves without asking. Modes 1 and 2 show the save bar, but only
		    		  // when m_app still needs to ask about this device and map timestamp.
		    		  if(mapInitConfig.bAskUserSave==3)
		    		  {
		    			  autoSaveMap();
		    		  }else
		    		  {
		    			  if(m_app.isNeedAskUserSave(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp))
		    			  {
		    				  if(mapInitConfig.bAskUserSave==1)
		    				  {
		    					  tvSaveMap.setText(m_app.getString("A5-402A01"));
		    					  String sTime = mapInitConfig.sTimeStamp;
		    					  eltadorReadyForAsk(sTime);
		    				  }
		    				  else if(mapInitConfig.bAskUserSave==2)
		    				  {
		    					  tvSaveMap.setText(m_app.getString("A5-402A01"));
		    					  String sTime = mapInitConfig.sTimeStamp;
		    					  eltadorReadyForAsk(sTime);	  
		    				  }
		    			  }
		    			 
		    		  }
	    		  }else
	    		  {//機器停止,沒有清掃完成的地圖,所以不用處理
	    			  Log.d("MainMapD8Activity", " 沒有清掃完成的地圖,所以不用處理 ");
	    		  }

	    	  }
	     
	    	  
	      }
	      
	      
	      Log.d("MainMapD8Activity", " eltadorReadyForNextTask >>");
	}
	//------------------------------------------------------------------------------------------------
	public void hideHitView() {
		mHandler.sendEmptyMessage(handler_key.HIDE_HIT_VIEW.ordinal());
	}
	//------------------------------------------------------------------------------------------------
	public void doHideHitView() {
		Log.d("MainMapD8Activity", " doHideHitView = ");
		hitView.setVisibility(View.INVISIBLE);
	}
	//------------------------------------------------------------------------------------------------
	public void showHitView() {
		mHandler.sendEmptyMessage(handler_key.SHOW_HIT_VIEW.ordinal());
	}
	//------------------------------------------------------------------------------------------------
	public void doShowHitView() {
		Log.d("MainMapD8Activity", " doShowHitView = ");
		hitView.setVisibility(View.VISIBLE);
	}

	//---------------------------------------------------------------------------------------------------------------------
	public void updateRobotRemoteTask(int data_remote_task) {
		Log.d("MainMapD8Activity", " updateRobotRemoteTask = "+data_remote_task);
		if(nCurrentRemoteTask==data_remote_task)
			return;
		Log.d("MainMapD8Activity", " 狀態 updateRobotRemoteTask = "+data_remote_task);
		
		nCurrentRemoteTask = data_remote_task;
		
		switch(nCurrentRemoteTask)
        {
        case TASK_STOP:
        	if(activeEltadorTask!=null)
        	{
	        	activeEltadorTask.stopTask();
	        	activeEltadorTask = null;	
        	}
        	break;
        case TASK_AUTOCLEAN:  // scan
        case TASK_SCAN: // spot
        case TASK_SPOT:// charge
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create AutoCleanTask");
            hideHitView();
            activeEltadorTask = new AutoCleanTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
        case TASK_COAST:// edge
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create CoastTask");
            hideHitView();
            activeEltadorTask = new CoastTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
        case TASK_HOME:// home
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create EltadorTask");
            hideHitView();
            activeEltadorTask = new HomeTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
        case TASK_FORWARD:
        case TASK_BACKWARD:
        case TASK_LEFT:
        case TASK_RIGHT:
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create Remotetask");
            hideHitView();
            activeEltadorTask = new Remotetask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
            
        case TASK_POLISH:// polish
        	 if(activeEltadorTask!=null)
        		 doStopTask();
             Log.d("MainMapD8Activity", " create TASK_POLISH");
             hideHitView();
             activeEltadorTask = new PolishTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
        	 break;
        	 
        	 
        case TASK_STRONG:
        	if(activeEltadorTask!=null)
        		doStopTask();
        	Log.d("MainMapD8Activity", " create TASK_STRONG");
            hideHitView();
            activeEltadorTask = new StrongTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
            
        case TASK_QUICK_MAP:
        	if(activeEltadorTask!=null)
        		doStopTask();
			Log.d("MainMapD8Activity", " create TASK_STRONG");
			hideHitView();
			activeEltadorTask = new QuickMapTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);	
        	
        	break;
	        
        default:
        	break;
        }
		// The awaited task change has arrived, so the progress shown for the command is closed.
		if(bWaitingRemoteCommand)
			stopWaitingRemoteTask();
		
		updateScanButton();
    	updateRemoteScanButton();
    	updateMapEditBtn();
    	
    	
	}
	
	//------------------------------------------------------------------------------------------------
	public void doStopTask() {
		// The caller must make sure activeEltadorTask is not null.
		activeEltadorTask.stopTask();
		activeEltadorTask = null;
	}
	
	//------------------------------------------------------------------------------------------------
	public void updateRobotWorkState(int state_value)
	{
		// Work state 0 hides the save bar even when the value repeats, because that check comes
		// before the duplicate test. New values then go to the active task, and the buttons are
		// repainted.
		Log.d("MainMapD8Activity", " updateRobotWorkState data_status_work_state="+state_value);
		
		
        if(state_value == 0)
        {
        	hideSaveMapView();
        }
		
		if(state_value == nCurrentWorkState)
			return;
		
		nCurrentWorkState = state_value;
		
		if(activeEltadorTask!=null)
		{
			Log.d("MainMapD8Activity", "activeEltadorTask  updateWorkState");
			activeEltadorTask.updateWorkState(nCurrentWorkState);
		}else
		{
			Log.d("MainMapD8Activity", " activeEltadorTask == null 等於沒create task ");
		}
    	
    	updateScanButton();
    	updateRemoteScanButton();
	}
	
	//------------------------------------------------------------------------------------------------
	private void updateScanButton()
	{
	
		// Auto, quick-map and other tasks show start when paused and pause otherwise; a home task
		// shows pause on the home button instead. With no task, only a reported stop resets the
		// icons. The home label then follows whether the robot is on its LuLu station.
		Log.d("MainMapD8Activity", " updateScanButton");
		if(activeEltadorTask!=null)
		{
			Log.d("MainMapD8Activity", "activeEltadorTask  updateScanButton");
			if(activeEltadorTask.isAutoScanTask())
			{
					if(activeEltadorTask.isPause())//被暫停,要顯示START
					{	
						btnGo.setImageResource(R.drawable.btn_tab_start_n);
					
					}
					else
					{
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);
					}
					
					setHomeandLuLuIcon();
			}
			else if(activeEltadorTask.isQuickMapTask())
			{
					if(activeEltadorTask.isPause())//被暫停
					{
						btnGo.setImageResource(R.drawable.btn_tab_start_n);
					}
					else
					{
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);
					}
					setHomeandLuLuIcon();
			}
			else if(activeEltadorTask.isHomeTask())
			{
				if(activeEltadorTask.isPause())
				{
					setHomeandLuLuIcon();
				}
				else
				{
					btnHome.setImageResource(R.drawable.btn_tab_pause_n);
				}
				btnGo.setImageResource(R.drawable.btn_tab_start_n);
			}
			else
			{
				setHomeandLuLuIcon();
			}
		}
		else
		{
			Log.d("MainMapD8Activity", " updateScanButton activeEltadorTask == null 等於沒create task ");
			if(nCurrentRemoteTask == TASK_STOP)
			{
					setHomeandLuLuIcon();
					btnGo.setImageResource(R.drawable.btn_tab_start_n);
			}
		}
		
		if(mLEGEEDevice.isSupportLuLu())
		{
			if(mLEGEEDevice.isOnLuLu())
			{		
				tv_map_home.setText(m_app.getString("A5-403T03"));
			}
			else
			{
				tv_map_home.setText(m_app.getString("A5-403T01"));
				
			}	
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------	
		public void setHomeandLuLuIcon()
		{
			// On a LuLu station the home button becomes the wash button, highlighted while either
			// LuLu bar is open; otherwise it shows the plain home icon.
			Log.d("MainMapD8Activity", "看看看2setHomeandLuLuIcon"+getRobotDetailString());
			if(mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu())//根據在線與否，顯示不同按鈕
			{
				tv_map_home.setText(m_app.getString("A5-403T03"));
				updateLuLuHomeBtn();
			}
			else
			{
				tv_map_home.setText(m_app.getString("A5-403T01"));
				btnHome.setImageResource(R.drawable.btn_tab_home_n);
			}
		}
		
	//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------	
		public void updateLuLuHomeBtn()
		{
			Log.d("MainMapD8Activity", "看看看3updateLuLuHomeBtn"+getRobotDetailString());
			// Highlighted while the tool bar or the wash bar is visible.
			updateLuLuBtn(isLuLuToolBarShowing() || isLuLuWashShowing());
		}
	

	private void updateRemoteScanButton()
	{
		// Resets coast, home and auto to their normal icons, then marks the active task's key with
		// the stop icon unless that task is paused. Parallel-scan and spot tasks leave the reset
		// icons, and coast, polish and strong tasks also set the bottom go icon.
		Log.d("MainMapD8Activity", " updateRemoteScanButton");
		
		btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
		btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);
		btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_auto);
		if (activeEltadorTask!=null) {
			Log.d("MainMapD8Activity", "activeEltadorTask  updateScanButton");		
			if ( activeEltadorTask.isAutoScanTask() ) {				
				if ( activeEltadorTask.isPause() ) {
					btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_auto);	
				} else {
					btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_stop_1);	
				} 
				btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
				btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);
			}	
			else if ( activeEltadorTask.isParallelScanTask() ) {
				// 平行掃描任務不更新遙控器按鈕
			} 
			else if ( activeEltadorTask.isSpotTask() ) {
				// 定點任務不更新遙控器按鈕
			}		
			else {				
				if ( activeEltadorTask.isHomeTask() ) {
					if ( activeEltadorTask.isPause() ) {
						btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);	
					} else {
						btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_stop_1);	
					}				 
				}
				else if ( activeEltadorTask.isCoastTask()) {
					if ( activeEltadorTask.isPause() ) {
						btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
						btnGo.setImageResource(R.drawable.btn_tab_start_n);
					} else {
						btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_stop_1);	
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);
					}				 
				}
				else if ( activeEltadorTask.isPolishTask() ) {
					if ( activeEltadorTask.isPause() ) {
						btnGo.setImageResource(R.drawable.btn_tab_start_n);	
					} else {
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);	
					}				 
				}
				else if ( activeEltadorTask.isStrongTask() ) {
					if ( activeEltadorTask.isPause() ) {
						btnGo.setImageResource(R.drawable.btn_tab_start_n);	
					} else {
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);	
					}				 
				}
			}
		} else {
			Log.d("MainMapD8Activity", " updateScanButton activeEltadorTask == null 等於沒create task ");
			// 顯示目前機器選的task
			if ( nCurrentRemoteTask==TASK_STOP ) {
				btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
				btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);
				btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_auto);
			}				
		}						
	}

	
	/**
	 * Only auto clean, scan, coast, spot, home, pause and stop set the flag; every other command
	 * clears it, so no wait is left over from an earlier command.
	 */
	public void startWaitingRemoteTask(int nTaskID) 
	{
		bWaitingRemoteCommand = false;
		if (nTaskID == TASK_AUTOCLEAN || nTaskID == TASK_SCAN
				|| nTaskID == TASK_COAST || nTaskID == TASK_SPOT
				|| nTaskID == TASK_HOME || nTaskID == TASK_PAUSE
				|| nTaskID == TASK_STOP) 
		{
			bWaitingRemoteCommand = true;
		}
	}

	

	public void stopWaitingRemoteTask() 
	{
		// Closing the progress is all the waiting state needs.
		hideProgress();
	}

	
	/**
	 * After a disconnect the task and both trackers are cleared and the map page reset, so reports
	 * after reconnecting rebuild everything.
	 */
	@Override
	public void eltadorDisconnectProces() 
	{
		if (activeEltadorTask != null) 
		{
			activeEltadorTask.stopTask();
			activeEltadorTask = null;
		}
		
		eltador.initEltadorState();		
		
		nCurrentRemoteTask = -1;
		nCurrentWorkState = -1;
	}	

	public void showProgressEltador(String msg,int nRetry) 
	{
		Log.d("MainMapD8Activity", " MainMapD8Activity:showProgress "+msg);

		// Two of the map page's task states also move view_state into the matching map-loading
		// state, so timeouts and retries know which request to repeat.
		switch (eltador.eltadorTaskState) {
		case 9:
			view_state = Control_View_State.Quary_Static_Map;
			break;
		case 10:
			view_state = Control_View_State.Get_Static_Map_Data;
			break;
		}
		showProgress(msg,nRetry);

	}

	
	/*
	* 更新view
	*/	
	
	public void eltadorUpdateView() 
	{
		// Posts UPDATE_VIEW so that the map page's callbacks trigger the redraw on the handler's
		// thread.
		Log.d("MainMapD8Activity", " MainMapD8Activity:eltadorUpdateView ");
		mHandler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
	}

	@Override
	public void phoneOnline() 
	{
		// Handled once; later calls return at once, and the pad is refreshed through
		// UPDATE_REMOTE_PAD.
		if (bPhoneOnline) {
			return;
		}	
		bPhoneOnline = true;
		mHandler.sendEmptyMessage(handler_key.UPDATE_REMOTE_PAD.ordinal());
	}
	
	
	public void updateRemotePad() 
	{
		// Only while the remote page (child 1) is shown, and not while a key is held, because that
		// would replace the pressed-key picture.
		if (viewFliper.getDisplayedChild() != 1 ) 
		{
			return;
		}
		if (bRepeatCommand) 
		{
			return;
		}
		
		boolean bLan = mLEGEEDevice.isLAN();		
		
		// 網路狀態 更新btnBackward
		boolean bNetOk = bLan ;
		
		
		if ( bNetOk ) 
		{
			changeRemotePadImage(R.drawable.d8_remote_pad_n);
		} 
		else
		{
			changeRemotePadImage(R.drawable.d8_remote_pad_n);
		}		

		
		// 確定有網路才能按
		btnBackwardRemote.setEnabled(bNetOk);		
	}

	

	public void eltadorReadyForDynamic() 
	{
		Log.d("MainMapD8Activity", " eltadorReadyForDynamic ");
		// Sends a fixed user command; its reply comes back through isAskDynamicUpdate in
		// updateDatPoint and ends in askDynamicUpdateDone.
		mLEGEEDevice.sendUserCommand("07bb");
	}
	

	public void askDynamicUpdateDone() 
	{
		// Only logs; the waiting flag was already cleared in updateDatPoint.
		Log.d("MainMapD8Activity", " askDynamicUpdateDone ");
	}

	
	public void eltadorReadyForAsk(String msg) 
	{
		// Returns to Init_Done before the save bar is shown, so the bottom buttons work while the
		// user decides.
		this.view_state = Control_View_State.Init_Done;	
		updateMapEditBtn();
		Log.d("MainMapD8Activity", " eltadorReadyForAsk ");
		hideHitView();
		showAskSaveView();
	}

	public void addAllMapData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " addAllMapData ");
		hideProgress();
		// Uses the payload only when its first two bytes match the map-info reply header; m_app
		// parses it into the map lists that the selection dialog reads.
		if ((data[0] & 0xff) == 134 && (data[1] & 0xff) == 153) 
		{
			m_app.processMapInfo(mLEGEEDevice.getMacAddress(), data);
			if(bAskForSaveMap)
			{
				showMapSelectPage();
			}
		}	
	}
	
	
	/**
	 * Sends the data to the cleaning-wall handler or drops it, depending on which request
	 * view_state shows. Normal combine data is parsed into the current-map objects. After that, a
	 * query made during cleaning just returns to idle, a query made after a save ends the load,
	 * and any other query goes on to cleaning data or the clean-status check.
	 */
	public void addCombineData(byte[] data) {
		Log.d("MainMapD8Activity", " mainmap7-addCombineData ");
		if (view_state == Control_View_State.Get_Cleaning_Combine_Data) {
			Log.d("MainMapD8Activity", " view_state==Control_View_State.Get_Cleaning_Combine_Data");
			addCleaningCombineData(data);
			return;
		}else if (view_state != Control_View_State.Get_Combine_Data) {
			Log.d("MainMapD8Activity", " view_state!=Control_View_State.Get_Combine_Data");
			return;
		}

		createCurrentObj();
		SDKLog.c("MainMapD8Activity" + "processCombineData ");	
		processCombineData(data);
		hideProgress();
		if(bQueryFromCleaning)
		{
			bQueryFromCleaning = false;
			view_state = Control_View_State.Init_Done;
			if(bCleanStateChange)
			{
				SDKLog.c("MainMapD8Activity" + "addCombineData 清掃狀態變了 bCleanStateChange");
				processRobotCleanStatus();
				
			}
			return;
		}
		if(bQueryCombineFromEdit == false)
		{
			if(isNeedReloadCleaningCombineData())
			{
				queryCleaningCombineData();
			}
			else
			{
				processRobotCleanStatus();
			}

		}	
		else
		{
			// After saving into the current map, the new timestamp is copied to the current map
			// object and saved in m_app for this device's MAC.
			if(bSaveCurrentMap)
			{
				if(m_app.currentMapObj!= null)
				{
					m_app.currentMapObj.sTimeStamp = m_app.currentMapInfoObj.sTimeStamp;
				}				
				m_app.saveCurrentMapTimeStamp(mLEGEEDevice.macAddress, m_app.currentMapInfoObj.sTimeStamp);
			}
			
			bQueryCombineFromEdit = false;
			eltadorReadyForNextTask();
		}
			

	}
	
	public void createCurrentObj()
	{
		// The grid size comes from PublicDef, which addConfigData fills on the first config, so
		// that config has to arrive before combine data. Each object is created once and reused.
		int nRow = PublicDef.getInstance().getRow();
		int nCol = PublicDef.getInstance().getCol();
		int nPT = PublicDef.getInstance().getPitch();
		if(m_app.currentMapObj == null)
		{
			m_app.currentMapObj =  new CurrentMapObj(nCol,nRow,nPT);
			m_app.loadCurrentMapData(mLEGEEDevice.getMacAddress());
		}
		if(m_app.currentMapObjCleaning == null)
		{
			m_app.currentMapObjCleaning = new CurrentMapObj(nCol,nRow,nPT);
		}		
	}
	
	public void addCleaningCombineData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " mainmap7-addCleaningCombineData ");
		// After parsing, a query made during cleaning on a full-location device just returns to
		// idle, rechecking the clean status only if it changed; anything else goes straight to
		// processRobotCleanStatus.
		processCleaningCombineData(data);

		hideProgress();
		
		if ( isSupportFullLocation() && bQueryFromCleaning )
		{
			bQueryFromCleaning = false;
			view_state = Control_View_State.Init_Done;
			if(bCleanStateChange)
			{
				SDKLog.c("MainMapD8Activity抓addCleaningCombineData 清掃狀態變了 bCleanStateChange");
				processRobotCleanStatus();
			}
			return;
		}else {
			processRobotCleanStatus();
		}		

	}	
	
	
	public void startGetMap() 
	{
		// 正在下載
		SDKLog.c("MainMapD8Activity" + " MainMap::startGetMap");
		// A download that already finished is completed at once. One still running is not started
		// again, and only the state below is set.
		if(mLEGEEDevice.bStartGetMap)
		{
			if(mLEGEEDevice.isGetStaticMapFinish())
			{
				getStaticMapFinish();
				return;
			}
		}
		else
		{
			mLEGEEDevice.startGetMap();
		}


		// The state is changed under mapStateLock, so loadStaticMapUpdate cannot see a half-set
		// state.
		synchronized (mapStateLock) 
		{	

			view_state =Control_View_State.Get_Static_Map_Data;
			
			bWaitingStaticMap = true;
			startWaitingMap();
		}

	}

	/**
	 * Finishes the load first, so the page is idle before the combine-data check runs.
	 */
	public void getStaticMapFinish() 
	{
		SDKLog.c("MainMapD8Activity" + " MainMap::getStaticMapFinish");
		// 完成下載
		eltadorReadyForNextTask();
		
		checkUpdateCombineData();
	}

	public void startWaitingMap() 
	{
		SDKLog.c("MainMapD8Activity" + " MainMap::startWaitingMap");
		// Marks the main job done so updateUIByDevice can enable the page while the map downloads.
		bMainJobFinish = true;
		updateUIByDevice();
		hideHitView();
	}
	/*
	 * 取地圖關鍵函數
	 */
	@Override
	public void checkMainJob() 
	{
		// 正在下載
		SDKLog.c("MainMapD8Activity" + " MainMap::checkMainJob");
		// Watches the download that bWaitingStaticMap names. A finished download stops the job and
		// is completed. A dynamic update that arrived during the static download stops the job and
		// posts PROCESS_ROBOT_CLEAN_STATUS to restart loading.
		if (bWaitingStaticMap) 
		{
			if(mLEGEEDevice.isGetStaticMapFinish())
			{
				SDKLog.c("MainMapD8Activity" + " MainMap::checkMainJob isGetStaticMapFinish]");
				stopCheckMainJob();
				getStaticMapFinish();
			}
			else if(bMapShift)
			{
				SDKLog.c("MainMapD8Activity" + " MainMap::checkMainJob bMapShift]");
				bMapShift= false;
				stopCheckMainJob();
							
				mHandler.sendEmptyMessage(handler_key.PROCESS_ROBOT_CLEAN_STATUS.ordinal());
			}		
		} 
		else 
		{
			
			if(mLEGEEDevice.isGetZoneMapFinish())
			{
				SDKLog.c("MainMapD8Activity送  MainMap::self.mLEGEEDevice isGetZoneMapFinish]");
				stopCheckMainJob();
				
				getZoneMapFinish();
			}
		}
	}


	
	/**
	 * Finishes the load even when the download failed, then reports the failure and checks which
	 * stopped-state combine data is needed.
	 */
	public void getZoneMapFinish() 
	{
		SDKLog.c("MainMapD8Activity" + " MainMap::getZoneMapFinish");
		// 完成下載
		eltadorReadyForNextTask();
		// 取地圖失敗
		if (!mLEGEEDevice.isGetZoneMapOk()) {
			getMapFail();
		}
		checkStopCombineData();
	}	
	
	
	
	/**
	 * When the last zone map saved for this device has the config's timestamp and loads from
	 * storage, no download is made. Otherwise a download is started, or a running one is reused,
	 * and the state is set under mapStateLock.
	 */
	public void startGetZoneMap() 
	{
		
		view_state = Control_View_State.Get_Zone_Map_Data;
		if(mLEGEEDevice.bStartGetZoneMap)
		{
			if(mLEGEEDevice.isGetZoneMapFinish())
			{
				getZoneMapFinish();
				return;
			}
		}
		else
		{
			if (m_app.isSameLastZoneMap(mLEGEEDevice.macAddress, this.mapInitConfigStart.sTimeStamp)) 
			{
				if (eltador.loadLastZoneMapData(mLEGEEDevice.macAddress)) 
				{
					Log.d("MainMapD8Activity", " loadLastZoneMapData ,不需要下載");
					eltadorReadyForNextTask();
					return;
				}
			}			
			
			// The same ID is used later by addZoneMapData when it hands the reply to
			// addZoneMapData7.
			nAskZoneMapID = 104;
			mLEGEEDevice.sZoneMapTimeStamp = this.mapInitConfigStart.sTimeStamp;
			mLEGEEDevice.startGetZoneMap(nAskZoneMapID	);
		}

		synchronized (mapStateLock) 
		{
			view_state = Control_View_State.Get_Zone_Map_Data;
			bWaitingStaticMap = false;
			startWaitingMap();
		}
	}

	/**
	 * Decides which map to load. With no download running, the old map is cleared and redrawn. The
	 * config is then copied to mapInitConfigStart for eltadorReadyForNextTask to compare with.
	 * Cleaning downloads the static map; stopped with a map (bMapExist > 0) downloads the zone
	 * map; with no map the load ends at once.
	 */
	public void processRobotCleanStatus()
	{
		SDKLog.c("MainMapD8Activity" + " processRobotCleanStatus 處理需要下載的地圖");
		bCleanStateChange = false;
		
		if(mLEGEEDevice.bStartGetMap==false && mLEGEEDevice.bStartGetZoneMap==false)
		{
			eltador.clearMap();
			eltadorUpdateView();
		}
		
		
		
        // These lines only log which thread is running this method; they change nothing.
        Looper mainLooper = Looper.getMainLooper();  
        Looper currentLooper = Looper.myLooper();  
        
        if (currentLooper == mainLooper) 
        {  
         Log.d("MainMapD8Activity", "Main thread");  
        } else 
        {  
            Log.d("MainMapD8Activity", "not Main thread");  
        } 
        
		Log.d("MainMapD8Activity", " processRobotCleanStatus >>");

		mapInitConfigStart = mapInitConfig;
		if ((mapInitConfigStart.bCleaning==1)) 
		{// 如果正在清掃
			SDKLog.c("MainMapD8Activity" + "333333 清掃中,取得靜態地圖");
			nGetMapRetry = 0;
			startGetMap();
		}
		else 
		{// 如果沒有清掃,取清掃地圖
			SDKLog.c("MainMapD8Activity" + " 停止狀態");
			if (mapInitConfigStart.bMapExist > 0)
			{// 如果目前有地圖				
				Log.d("MainMapD8Activity", " 停止狀態->有地圖");
				
				startGetZoneMap();
			} 
			else 
			{// 如果目前沒有地圖
				SDKLog.c("MainMapD8Activity" + " 停止狀態->無地圖,不需要下載");
				eltadorReadyForNextTask();
			}
		}
		

		
	}
	
	
	
	
	public void queryCurrentMap()
	{
		askCurrentMapData();
	}

	/**
	 * Retries on bad data until the count passes 3. From 0, the first three failures ask again
	 * (count 1 to 3), and the fourth (count 4) ends in getCurrentMapError. The count is not reset
	 * here on success.
	 */
	public void addCurrentMapData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " addCurrentMapData>>");
		if (view_state == Control_View_State.Get_Current_Map_Data) 
		{
			if (eltador.addZoneMapData7(data, m_app.nCurrentMapID)) 
			{
				Log.d("MainMapD8Activity", " addCurrentMapData<<");

				getCurrentMapSuccess();
				
			} 
			else 
			{ //重試
				nGetMapRetry++;
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得當前地圖資料失敗3次 ");
					getCurrentMapError();
				}
				else
				{
					queryCurrentMap();
				}
			}
		}

	}	

	/**
	 * Used only during a zone download. Good data stores the shift index and saves the timestamp,
	 * so startGetZoneMap can reuse it next time. Bad data asks again until the fourth failure.
	 */
	public void addZoneMapData(byte[] data) {
		Log.d("MainMapD8Activity", " addZoneMapData>>");
		//處理純處理清掃地圖資料
		if (view_state == Control_View_State.Get_Zone_Map_Data) {			
			if (eltador.addZoneMapData7(data, nAskZoneMapID)) 
			{// 成功
				Log.d("MainMapD8Activity", " addZoneMapData<<");
				nMapShiftIndex = eltador.nMapShiftIndex;
				m_app.saveLastZoneMapTimeStamp(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp);
				getZoneMapSuccess();
			} 
			else 
			{ //重試
				nGetMapRetry++;
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得清掃地圖資料失敗3次 ");
					getZoneMapError();
				}
				else
				{
					askZoneMapData();
				}
			}
		}

	}
	
	
	/**
	 * Blanks the zone map, then ends the load, so the page becomes usable, and reports the failure
	 * after that.
	 */
	public void getZoneMapError() 
	{
		eltador.setZoneMapBlank();
		eltadorReadyForNextTask();
		getMapFail();
	}	
	
	public void getZoneMapSuccess() 
	{
		eltadorReadyForNextTask();
	}
	
	/**
	 * Used only while querying the static config. A config without a static map ends as an error,
	 * and a bad config is asked for again until the fourth failure. Success resets the retry count
	 * before the map data is requested.
	 */
	public void addStaticMapConfigData(byte[] data)
	{
		Log.d("MainMapD8Activity", "取得 靜態地圖config addStaticMapConfigData");
		if (view_state == Control_View_State.Quary_Static_Map) {
			
			if (eltador.addStaticMapConfigData7(data)) 
			{
				// 成功
				if (eltador.bHasStaticMap) 
				{
					nGetMapRetry = 0;
					askStaticMapData();
				}
				else 
				{
					getStaticMapError();
				}
			} 
			else 
			{ //重試
				nGetMapRetry++;
				
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得靜態地圖config失敗3次 ");
					getStaticMapError();
				}
				else
				{
					queryStaticMapConfig();
				}
			}
			
		}
	
	}
	
	
	/**
	 * Same retry pattern as the config: good data ends the load, and the fourth bad reply ends it
	 * as an error.
	 */
	public void addStaticMapData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " 處理靜態地圖資料addStaticMapData ");
		if (view_state == Control_View_State.Get_Static_Map_Data) 
		{
			if (eltador.addStaticMapData7(data)) 
			{
				// 成功
				getStaticMapSuccess();
			}
			else 
			{ //重試
				nGetMapRetry++;
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得靜態地圖資料失敗3次 ");
					getStaticMapError();
				}
				else
				{
					askStaticMapData();
				}
			}
		}

	}
	
	/**
	 * Blanks the static map, ends the load, and reports the failure last.
	 */
	public void getStaticMapError() 
	{
		Log.d("MainMapD8Activity", " getStaticMapError ");
		eltador.setStaticBlank();
		eltadorReadyForNextTask();
		getMapFail();
	}
	
	public void getStaticMapSuccess() 
	{
		Log.d("MainMapD8Activity", " getStaticMapSuccess ");
		eltadorReadyForNextTask();
	}
	
	
	@Override
	public void retryGetMapAction() 
	{
		Log.d("MainMapD8Activity", " 重試取得地圖相關動作");
		((LEGEE7)mLEGEEDevice).stopStraemService();
		((LEGEE7)mLEGEEDevice).startStraemService();
		switch (view_state) {
		
		case Get_Static_Map_Data:
			askStaticMapData();
			break;
		case Get_Zone_Map_Data:
			askZoneMapData();
			break;
		case Quary_Static_Map:
			queryStaticMapConfig();
			break;
		case Get_Combine_Data:
			queryCombineData();
			break;
		case Get_Cleaning_Combine_Data:
			queryCleaningCombineData();
			break;
		default:
			break;
		}
	}	
	
	/* 
 	* 對timeout於這裡的補捉與處理.
 	* 對於取地圖相關的狀態,重試取得地圖
 	*/
 	
 	@Override
 	public void doProcessJobTimeout() 
 	{
 		// Timeouts are ignored while a forced upgrade is pending or when the session check sends
 		// the user to login.
 		Log.d("MainMapD8Activity", " MainMapD8Activity:doProcessJobTimeout view_state="+view_state);
 		hideProgress();
 		
 		if (needOTA ) 
 		{
 			
 			SDKLog.c("MainMapD8Activity" + " doProcessJobTimeout FW更新失敗,強制更新FW");
 			return; 			
 		}
 		
 		 if ( this.checkSessionAndBackLogin() ) {
 			 return;
 		 }
 		 
 		// 取地圖相關的狀態 (依 view_state 的 ordinal)
 		switch (view_state.ordinal()) 
 		{
 		case 14:
 		case 15:
 		case 16:
 		case 17:
 		case 18:
 		case 19:
 		case 24:
 		case 37:
 			
 			nGetMapRetry++;		
 			if (nGetMapRetry > nMaxRetryCount) 
 			{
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
	 * Copies the map list and preselects the last entry. List taps are debounced to one per second
	 * and post SHOW_SAVE_MAP_OK with the picked slot. The new-map button works only when an empty
	 * slot exists, and then uses the first one. Cancel after an automatic prompt sends
	 * notSaveQuickMap.
	 */
	public void showMapSelectPage(){
		mapInfoList.clear();
		for(MapInfoObj obj : m_app.mapInfoList){
			mapInfoList.add(obj);
		}
		int nInitSelect = -1;
		if(mapInfoList.size() !=0){
			nInitSelect = mapInfoList.size()-1;
			mapInfoObj = mapInfoList.get(nInitSelect);
		}
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.map_select_page_d8);
		WindowManager.LayoutParams lp = window.getAttributes(); 
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		
		this.mapList = (ListView) window.findViewById(R.id.list_map);
		mapListAdapter = new MapListAdapter(this);
		this.mapList.setAdapter(mapListAdapter);
		mapListAdapter.notifyDataSetChanged();
		if(nInitSelect != -1)
			mapList.setItemChecked(nInitSelect, true);
		this.mapList.setDivider(new ColorDrawable(Color.LTGRAY));
		this.mapList.setDividerHeight(1);
		this.mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View itemView, int position, long id) {
				long currentTime = System.currentTimeMillis();
				if ( (currentTime - lastClickTime) > 1000){
					lastClickTime = currentTime;
					Log.d("MainMapD8Activity", "perform click!!!");
					dialog.dismiss();
					mapInfoObj = MainMapD8Activity.this.mapInfoList.get(position);
					mHandler.sendEmptyMessage(handler_key.SHOW_SAVE_MAP_OK.ordinal());
				}
			}
		});
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText(m_app.getString("A5-400A43"));
		initCancel(window);

		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		if(m_app.isSupportBigFontSize()){
			tvTitle.setTextSize(17);
		}
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(bAutoHitSaveQuickMap){
					notSaveQuickMap();
				}
			}
		});
		LinearLayout btnAddNewMap = (LinearLayout) window.findViewById(R.id.layout_save_new_map);
		TextView tv_save_new_map = (TextView) window.findViewById(R.id.tv_save_new_map);
		tv_save_new_map.setText(m_app.getString("A5-402A01"));
		if(m_app.mapInfoNullList.size() > 0){
			
			tv_save_new_map.setTextColor(Color.WHITE);;
			btnAddNewMap.setBackground(getResources().getDrawable(R.drawable.map_board_s));
			btnAddNewMap.setEnabled(true);
			
		}else{
			
			tv_save_new_map.setTextColor(getResources().getColor(R.color.d8disable));
			btnAddNewMap.setBackground(getResources().getDrawable(R.drawable.rect_shape_d8));
			btnAddNewMap.setEnabled(false);
		
		}
		btnAddNewMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mapInfoObj = m_app.mapInfoNullList.get(0);
				mHandler.sendEmptyMessage(handler_key.SHOW_SAVE_MAP_OK.ordinal());
			}
		});

	}
	/**
	 * Suggests an unused map name. An empty name or one already used on this device shows a
	 * message and keeps the dialog open; any other name closes it and saves into the chosen slot.
	 */
	public void showRename() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.rename_robot_layout_d8);
		WindowManager.LayoutParams lp = window.getAttributes(); 
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final TextView errorMsg = (TextView) window.findViewById(R.id.tvName);
		final TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);
		final EditText nameText = (EditText) window.findViewById(R.id.name_edit);
		errorMsg.setText(m_app.getString("A5-300A46"));
		nameText.setText(m_app.getNoneUseMapName());

		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		initOkCancel(window);

		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newMapName = nameText.getText().toString();
				if (newMapName.length() == 0) {
					tvMsg.setText(m_app.getString("A5-300A47"));
				} else {
					if (!m_app.isNameExist(newMapName, mLEGEEDevice.getMacAddress())) {
						if (dialog.isShowing()) {
							dialog.cancel();
						}
						saveMap(newMapName, mapInfoObj);
					} else {
						tvMsg.setVisibility(View.VISIBLE);
						tvMsg.setText(m_app.getString("A607A04"));
					}
				}
			}
		});
	}
	public void saveMap(String sName, MapInfoObj mapInfoObj) {
		// Frame layout: bytes 0-1 are a fixed header, byte 2 the map slot, byte 3 the current-map
		// flag, and bytes 4-83 the UTF-8 name, zero padded. A name longer than 80 UTF-8 bytes
		// is cut to 80. For example, "Map1" fills bytes 4-7 and leaves 8-83 at zero.
		byte[] send_data = new byte[84];
		Arrays.fill(send_data, (byte) 0);
		send_data[0] = (byte) 0x87;
		send_data[1] = (byte) 0x99;
		send_data[2] = (byte) mapInfoObj.nMapID;//map index
		// With no maps saved yet, the new map is always the current one; otherwise only the slot
		// whose ID is the current map ID is.
		if(m_app.mapInfoList.size() == 0){
			send_data[3] = 1;
		}else{
			send_data[3] = (byte) ((mapInfoObj.nMapID == m_app.nCurrentMapID) ? 1 : 0);//if currentMap send 1,else send 0
		}
		
		// bSaveCurrentMap follows the flag byte, so saveeMapUpdate and addCombineData handle a
		// save into the current map.
		if(send_data[3]==1){//是否存入當前地圖，用於後面存完地圖後的處理
			bSaveCurrentMap = true;
		}else{
			bSaveCurrentMap = false;
		}
		try {
			byte[] sNameByte = sName.getBytes("UTF-8");
			System.arraycopy(sNameByte, 0, send_data, 4, Math.min(sNameByte.length, send_data.length - 4));

			Log.d("MainMapD8Activity", " saveMap");
			// The progress runs up to 10 s; saveeMapUpdate closes it when the reply arrives.
			this.showProgress("saveMap,請稍候...", 10000);
			bSaveMap = true;
			bCancelAutoHitSaveQuickMap = false;
			mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(send_data));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An existing map needs the user to confirm the overwrite; an empty slot goes straight on.
	 */
	public void onSaveMapOK(){
		if(mapInfoObj.bMapExist == 1){//overwrite original map?
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm_d8);
			WindowManager.LayoutParams lp = window.getAttributes(); 
			lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
			window.setAttributes(lp);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
			tvTitle.setText("");
			TextView tvText = (TextView) window.findViewById(R.id.err_message);
			tvText.setText(m_app.getString("A5-400T50"));

			LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
			LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
			initOkCancel(window);
			llNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			llSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					doSaveMapOK();
				}			
			});
		}else{
			doSaveMapOK();
		}
	}
	
	/**
	 * An existing map is saved under its own name; an empty slot asks for a name first.
	 */
	public void doSaveMapOK(){
		if(mapInfoObj.bMapExist == 1){
			saveMap(mapInfoObj.sName, mapInfoObj);
		}else{
			showRename();
		}
	}
	/**
	 * Used only after this page sent a save frame. Byte 2 of the reply says success. A successful
	 * normal save then refreshes the combine data with bQueryCombineFromEdit set, so the load ends
	 * through eltadorReadyForNextTask, unless an automatic quick-map save was cancelled.
	 */
	public void saveeMapUpdate(byte[] data) {
		if(!bSaveMap){
			return;
		}
		bSaveMap = false;
		Log.d("MainMapD8Activity", " saveeMapUpdate ");

		this.hideProgress();
		if (mLEGEEDevice.data_user_command[2] == 1) {
			Log.d("MainMapD8Activity", "Save map Success");
			if (mLEGEEDevice.data_user_command[3] == 3) {//3=清理時取消存地圖=不把圖存在數據庫
				this.mapInitConfig.bCleaning = 1;
				Log.d("MainMapD8Activity", "Not Save Clean Success");
			} else {
				if (bCancelAutoHitSaveQuickMap)//after a cancelled automatic quick-map save, we don't query combine
				{
					bCancelAutoHitSaveQuickMap = false;
				} 
				else {
					if (bSaveCurrentMap) {
						this.eltador.copyZoneMapToCurrentMap();
					}
					this.bQueryCombineFromEdit = true;
					bQueryFromCleaning = false;
					this.queryCombineData();//存完地圖后再問離線的數據
				}

			}
		} else {
			Log.d("MainMapD8Activity", "Save map error");
		}
	}

	/**
	 * 當需要啟動編牆時，先詢問用戶，再准備編輯牆的數據
	 */

	public void askForEditingWall(){
		// After confirmation, a robot that is not paused and not in state 10 or 15 is paused
		// through the go logic. The wall-edit page opens in both cases.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes(); 
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");
		TextView tvText = (TextView) window.findViewById(R.id.err_message);
		tvText.setText(m_app.getString("A5-4-301T03"));

		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(!mLEGEEDevice.isTaskPause()&& mLEGEEDevice.data_status_work_state != WORK_STATE_CHARGING_RECLEAN
						&& mLEGEEDevice.data_status_work_state != WORK_STATE_LULU_WASH_CONTINUE_CLEAN){//work states 10 and 15 are left as they are
					processGoBtnEvent();//如果不是暫停狀態，那就進行一個暫停的狀態轉換。
				}
				showWallEditPage();
			}			
		});
	}
	
	/**
	 * Clones the map, the robot and the station into m_app for the edit page. bCleaningWallEditing
	 * tells doMainJob, on return, to resume cleaning and reload.
	 */
	public void showWallEditPage(){
		m_app.mapObjCleaning = this.eltador.mapObj.cloneMapObj();
		m_app.robotObjCleaning = this.eltador.robotObj.cloneObj();
		m_app.stationObjCleaning = this.eltador.stationObj.cloneObj();
		m_app.stationObjCleaning.setAngle(this.eltador.stationObj.nAngle);
		m_app.currentMapObjCleaning.nDockerFlag = 21930;
		m_app.currentMapObjCleaning.nDockerAngle =this.eltador.stationObj.nAngle;
		
		this.mLEGEEDevice.bDevicePaused = false;
		m_app.bUseCurrentMapEditing = false;
		m_app.bCleaningWallEditing = true;
		m_app.nMapShiftX = this.eltador.nMapShiftX;
		m_app.nMapShiftY = this.eltador.nMapShiftY;
		
		Intent intent = new Intent(MainMapD8Activity.this, D8RotateMapWallCleaningActivity.class);
		startActivity(intent);
	}
	
	/**
	 * With wall editing supported and a task not stopped, this asks for wall editing. Otherwise a
	 * running robot shows a message, and an idle one opens the map list that matches its model;
	 * bGotoMapEditing makes doMainJob reload on return.
	 */
	public void processCleanoingMapEditBtnEvent(){
		if(isSupportCleaninEditWall()&&!this.mLEGEEDevice.isTaskStop ()){
			askForEditingWall();
		}else{
			if (this.mLEGEEDevice.isTaskRuning()) {
				this.showMessage(m_app.getString("A5-4-300T06"));
			} else {
				m_app.bGotoMapEditing = true;
				if(mLEGEEDevice.isLegee7()){
					Intent intent = new Intent(MainMapD8Activity.this, MapListActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(MainMapD8Activity.this, D7MapListActivity.class);
					startActivity(intent);
				}
			}
		}
	}
	/**
	 * Map editing needs an idle robot; bGotoMapEditing then tells doMainJob to do a partial reload
	 * when the page comes back.
	 */
	public void processMapEditBtnEvent(){
		if(this.isDeviceWorking()){
			this.showMessage(m_app.getString("A5-4-300T06"));
		} else {
			m_app.bGotoMapEditing = true;
			Intent intent = null;
			intent = new Intent(MainMapD8Activity.this, D8MapListActivity.class);
			startActivity(intent);
		}
		
	}
	/**
	 * Refreshes both buttons that depend on the map and cleaning state; the handler also runs it
	 * for UPDATE_MAP_EDIT_BTN.
	 */
	public void updateMapEditBtn() {
		updateSelectAreaBtn();
		updateCleaningWallEditBtn();
	}
	/**
	 * Shown only while cleaning, when wall editing is supported, the robot is neither going home
	 * nor docked, and no static map is loading.
	 */
	public void updateCleaningWallEditBtn(){
		if(isSupportCleaninEditWall()&& mapInitConfig.bCleaning == 1 && !this.mLEGEEDevice.isTaskGoHome()&&!this.mLEGEEDevice.isDocker()&&!this.isLoadingStaticMap()){
			layout_cleaning_wall.setVisibility(RelativeLayout.VISIBLE);
		}else{
			layout_cleaning_wall.setVisibility(RelativeLayout.INVISIBLE);
		}
	}
	public boolean isLoadingStaticMap(){
		return this.view_state==Control_View_State.Get_Static_Map_Data;
	}
	/**
	 * A null map list disables the button regardless of anything else. Otherwise it is enabled
	 * only with saved maps, no cleaning and an idle robot. The label colour and the parent layout
	 * follow the button.
	 */
	public void updateSelectAreaBtn(){		
		
		if (m_app.mapInfoList == null) {//只要有無，不受開關影響
			
			btnSelectArea.setImageResource(R.drawable.btn_tab_select_d);
			btnSelectArea.setEnabled(false);
			
		}
		else if (m_app.mapInfoList.size() > 0&&mapInitConfig.bCleaning == 0&&!this.isDeviceWorking()) {
			
			btnSelectArea.setImageResource(R.drawable.btn_tab_select_n);
			btnSelectArea.setEnabled(true);
			
		} else {
			
			btnSelectArea.setImageResource(R.drawable.btn_tab_select_d);
			btnSelectArea.setEnabled(false);
			
		}
		if(btnSelectArea.isEnabled()){
			
			tv_selectArea.setTextColor(getResources().getColor(R.color.d8t3));
			
		}else{
			
			tv_selectArea.setTextColor(getResources().getColor(R.color.d8disable));
			
		}
		layout_select_area.setEnabled(btnSelectArea.isEnabled());
	}
	/**
	 * Parses the config. The first config is taken whole, sets the grid size in PublicDef, and
	 * starts nothing. Later configs always go to the map page; a change of bCleaning reloads the
	 * map when the page is idle, or is recorded in bCleanStateChange while it is busy.
	 */
	public void addConfigData(byte[] law_data) {
		MapInitConfig newMapInitConfig = new MapInitConfig(law_data);
		SDKLog.c(" MapD8 addConfigData()=>> "+newMapInitConfig.getString());
		if (!bSetMapConfig) {		// 第一次初始化地圖 
			SDKLog.c(" MapD8 第一次設定>>");
			mapInitConfig = newMapInitConfig;
			bSetMapConfig = true;
			eltador.setMapConfig(mapInitConfig);
			eltador.addConfigData7(law_data);
			PublicDef.getInstance().setMapConfig(mapInitConfig.nMapHeight, mapInitConfig.nMapWidth, mapInitConfig.nMapPitch);
		} else {
			eltador.addConfigData7(law_data);
			if(view_state == Control_View_State.Init_Done)//界面闲下来才处理状态变化，否则只记下来
			{
				if (mapInitConfig.bCleaning != newMapInitConfig.bCleaning ) {
					Log.d("MainMapD8Activity", "1000000 processRobotCleanStatus  mapInitConfig.bCleaning=" + mapInitConfig.bCleaning
							+ "newMapInitConfig.bCleaning=" + newMapInitConfig.bCleaning);
					this.mapInitConfig = newMapInitConfig;
					processRobotCleanStatus();
				} else {
					mapInitConfig = newMapInitConfig;
				}				
			}
			else
			{
				if(mapInitConfig.bCleaning != newMapInitConfig.bCleaning )
				{
					SDKLog.c(" addConfigData()  狀態變了bCleanStateChange=,但是在忙>>");
					bCleanStateChange = true;
					
				}
				mapInitConfig = newMapInitConfig;
			}
		}
		this.mHandler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());
		this.updateCleanAreaIcon();
		// Cleaning, or a config that asks nothing, hides the save bar.
		if(mapInitConfig.bCleaning == 1 || mapInitConfig.bAskUserSave == 0){
			hideSaveMapView();
		}
		// Once cleaning starts, any open robot-status dialog is closed and forgotten.
		if (mapInitConfig.bCleaning == 1) {
			if(this.dialogRobotStatus!=null){
				if(this.dialogRobotStatus.isShowing()){
					this.dialogRobotStatus.cancel();
				}
				this.dialogRobotStatus  = null;
			}
		}
	}
	/**
	 * True when docked, recharging to resume, or when any map is saved.
	 */
	public boolean isInChargeAndHasCurrentMap() {
		return mLEGEEDevice.data_status_work_state == WORK_STATE_DOCKED
				|| mLEGEEDevice.data_status_work_state == WORK_STATE_CHARGING_RECLEAN
				|| m_app.mapInfoList.size() > 0;
	}
	public boolean isChargeReclean() {
		return mLEGEEDevice.data_status_work_state == WORK_STATE_CHARGING_RECLEAN;
	}

	/**
	 * Only a plain start (local go, or remote auto clean) with no saved map offers quick mapping
	 * first. The dialog's cancel starts the command anyway. Remote coast and any start with maps
	 * go straight to doCommand.
	 */
	public void checkStartFromDocker(boolean bFromRemote) {
		this.bFromRemote = bFromRemote;
		
			boolean isNormalCommand = false;
			if (bFromRemote) {
				if (nRemoteTaskCommand == TASK_AUTOCLEAN) {
					isNormalCommand = true;
				}
			} else {
				isNormalCommand = true;
			}
			if (isNormalCommand && m_app.mapInfoList.size() == 0) {
				dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_confirm_d8);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(lp);
				window.setBackgroundDrawableResource(android.R.color.transparent);
				LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
				LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
				TextView btnCancel = (TextView) window.findViewById(R.id.tv_cancel);
				TextView btnSave = (TextView) window.findViewById(R.id.tv_ok);
				btnCancel.setText(m_app.getString("A701A01"));
				btnSave.setText(m_app.getString("A5-403T02"));

				TextView tvText = (TextView) window.findViewById(R.id.err_message);
				tvText.setText(m_app.getString("A5-404A01"));
				llNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						doCommand();
					}
				});
				llSure.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.cancel();
							createQuickMap();
						}

					}
				});
			} else {
				doCommand();
			}
		
	}

	/**
	 * A remote start resends the kept command; a local start sends auto clean.
	 */
	public void doCommand() {
		if (bFromRemote) {
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
			startWaitingRemoteTask(nRemoteTaskCommand);
		} else {
			mLEGEEDevice.autoCleanCommand();
			startWaitingRemoteTask(TASK_AUTOCLEAN);
		}

	}
	/**
	 * Records the current map timestamp as handled, so the save prompt is not shown again for it,
	 * and hides the bar. Devices reporting feature 22 also get a not-save frame.
	 */
	public void onCancelSaveMap(){
		m_app.saveLastMapTimeStamp(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp);
		hideSaveMapView();
		if (mLEGEEDevice.isSupportFeature(22)) {
			this.notSaveCleanMap();
		}
	}
	/**
	 * A manual save clears both automatic-save flags first, so a later cancel only closes the
	 * dialog.
	 */
	public void onSaveMap(){
		bAutoHitSaveQuickMap = false;
		bCancelAutoHitSaveQuickMap = false;
		showSaveMap();
	}
	public void hideSaveMapView() {
		savemap_msg.setVisibility(View.INVISIBLE);

	}

	public void showAskSaveView() {
		savemap_msg.setVisibility(View.VISIBLE);	
	}

	
	/**
	 * Sets both flags before asking for the map list; addAllMapData opens the selection dialog
	 * when the reply arrives.
	 */
	public void showSaveMap()
	{
		bAskForSaveMap = true;
		bAskMaInfopData = true;
		queryAllMapInfo();
	}

	/**
	 * Shows the tip with a fixed heading; a timer posts HIDE_TIP after 8 s. A null message shows
	 * nothing.
	 */
	public void showTipMessage(String message)
	{
		if (message == null)
		{
			return;
		}


		String tipMessage = String.format(Locale.ENGLISH, "%s\n\n%s", m_app.getString("A101A08"), message);

		layoutTip.setVisibility(View.VISIBLE);
		tvTip.setText(tipMessage);

		final Timer mtimer = new Timer();
		mtimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mtimer.cancel();
				mHandler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
			}
		}, 8000);

	}

	public void hidTipMessage()
	{
		layoutTip.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The label follows the short name of the reported mode. Icon and text colour use the
	 * highlighted set while the selector panel is open; 0 to 6 have their own icons, and anything
	 * else is custom.
	 */
	private void updateCleanModeBtn()
	{
		tv_cleanmode.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(mLEGEEDevice.data_mode_set_cleanability)));
		int nIconId;
		if (bShowMainPad == false)
		{
			tv_cleanmode.setTextColor(getResources().getColor(R.color.d8t3));
			switch (mLEGEEDevice.data_mode_set_cleanability)
			{
				case 0:
					nIconId = R.drawable.btn_tab_mode_standard_n;
					break;
				case 1:
					nIconId = R.drawable.btn_tab_mode_strong_n;
					break;
				case 2:
					nIconId = R.drawable.btn_tab_mode_eco_n;
					break;
				case 3:
					nIconId = R.drawable.btn_tab_mode_deep_n;
					break;
				case 4:
					nIconId = R.drawable.btn_tab_mode_stain_n;
					break;
				case 5:
					nIconId = R.drawable.btn_tab_mode_hair_n;
					break;
				case 6:
					nIconId = R.drawable.btn_tab_mode_dry_n;
					break;
				default:
					nIconId = R.drawable.btn_tab_mode_costom_n;
					break;
			}
		}
		else
		{
			tv_cleanmode.setTextColor(getResources().getColor(R.color.d8title));
			switch (mLEGEEDevice.data_mode_set_cleanability)
			{
				case 0:
					nIconId = R.drawable.btn_tab_mode_standard_a;
					break;
				case 1:
					nIconId = R.drawable.btn_tab_mode_strong_a;
					break;
				case 2:
					nIconId = R.drawable.btn_tab_mode_eco_a;
					break;
				case 3:
					nIconId = R.drawable.btn_tab_mode_deep_a;
					break;
				case 4:
					nIconId = R.drawable.btn_tab_mode_stain_a;
					break;
				case 5:
					nIconId = R.drawable.btn_tab_mode_hair_a;
					break;
				case 6:
					nIconId = R.drawable.btn_tab_mode_dry_a;
					break;
				default:
					nIconId = R.drawable.btn_tab_mode_costom_a;
					break;
			}
		}
		btnCleanMode.setImageResource(nIconId);
	}
	
	/**
	 * Only records the mode. UpdateUI calls updateCleanMode just before it, which already stores
	 * the same value, so this usually returns at the first check.
	 */
	private void updateCleanModeUI()
	{
		
		if(nLastCleanMode == mLEGEEDevice.data_mode_set_cleanability)
		{
			return;
		}
		
		nLastCleanMode = mLEGEEDevice.data_mode_set_cleanability;
	}
	
	
	/**
	 * Builds the popup menu each time it opens and sets each item's enabled state from the current
	 * data. Quick map needs a ready, stopped robot that is not recharging to resume and, with
	 * LuLu, an idle station. Map edit needs saved maps and no cleaning or work. The schedule item
	 * is off in the US area.
	 */
	public void showPopMenu()
	{
		PopupMenu popup = new PopupMenu(this, ivMenu);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.map_menu, popup.getMenu());
		
		Menu menu = popup.getMenu();
		
		boolean bDeviceReady = bBtnEnable & bGetStatusOK;
		
		// & is not short-circuit here, so every check runs; the result is the same as with &&.
		boolean bCleanItemEnable = bDeviceReady & mLEGEEDevice.isRobotStop() & isChargeReclean() ==false;
		if(mLEGEEDevice.isSupportLuLu())
		{
			bCleanItemEnable = bCleanItemEnable & isLuLuIdle();
		}
		
		MenuItem item = menu.findItem(R.id.tv_help);
		item.setTitle(m_app.getString("A400C01"));
		MenuItem item1 = menu.findItem(R.id.tv_record);
		item1.setTitle(m_app.getString("A5-100C01"));
		MenuItem item3 = menu.findItem(R.id.tv_schedule);
		item3.setTitle(m_app.getString("A5-200C01"));
		
		MenuItem item5 =  menu.findItem(R.id.tv_remote);
		item5.setTitle(m_app.getString("A5-4-200C01"));
		MenuItem item6 =  menu.findItem(R.id.tv_quick_map);
		item6.setTitle(m_app.getString("A5-403T02"));
		
		MenuItem item7 =  menu.findItem(R.id.tv_map_edit);
		item7.setTitle(m_app.getString("A5-4-300C01"));
		MenuItem item8 =  menu.findItem(R.id.tv_lulu_settting);
		item8.setTitle(m_app.getString("A5-403T03"));
		MenuItem item9 =  menu.findItem(R.id.tv_setting);
		item9.setTitle(m_app.getString("A5-300C01"));

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.tv_help:
						showHelp();
						break;

					case R.id.tv_lulu_settting:
						showLuLuSetting();
						break;
						
					case R.id.tv_map_edit:
						processMapEditBtnEvent();
						break;
						
					case R.id.tv_quick_map:
						onQuickMap();
						break;

					case R.id.tv_record:
						showRecord();
						break;
						
					case R.id.tv_remote:
						onRemote();
						break;

					case R.id.tv_schedule:
						onSchedule();
						break;

					case R.id.tv_setting:
						showSetting();
						break;
				}
				return true;
			}
		});

		insertMenuItemIcons(this, item);
		insertMenuItemIcons(this, item1);
		insertMenuItemIcons(this, item3);
		if(m_app.isUSArea())
		{
			item3.setEnabled(false);
		}
		else
		{
			item3.setEnabled(bDeviceReady);
		}
		

		item5.setEnabled(bDeviceReady);
		item6.setEnabled(bCleanItemEnable);
		
		boolean bOnlyQuickMap = false;
		if(m_app.mapInfoList == null)
		{
			SDKLog.c("問題 m_app.mapInfoList == null");
			
		}
		else if(m_app.mapInfoList.size()>0 && mapInitConfig.bCleaning == 0 && isDeviceWorking() == false)
		{
			SDKLog.c("成功 m_app.mapInfoList.size() > 0 && mapInitConfig.bCleaning == 0 && !isDeviceWorking()");
			bOnlyQuickMap = true;
		}
		else
		{
			SDKLog.c("問題  mapInitConfig.bCleaning =)"+(int) mapInitConfig.bCleaning + " m_app.mapInfoList.size()=" +m_app.mapInfoList.size() +"isDeviceWorking()="+isDeviceWorking());
			
		}
		item7.setEnabled(bDeviceReady & bOnlyQuickMap);
		
		item8.setEnabled(bDeviceReady);
		item9.setEnabled(bEnableSettingBtn);


		insertMenuItemIcons(this, item5);
		insertMenuItemIcons(this, item6);
		insertMenuItemIcons(this, item7);
		insertMenuItemIcons(this, item8);
		insertMenuItemIcons(this, item9);
		
		MenuCompat.setGroupDividerEnabled(menu, true);
		popup.show();
	}
	
	public void showRecord()
	{
		Intent intent = new Intent(MainMapD8Activity.this,
				RecordListD8Activity.class);
		startActivity(intent);
	}

	public void showSetting()
	{
		intent = new Intent(this, DeviceSettingD8Activity.class);
		startActivity(intent);
	}

	public void showLuLuSetting()
	{
		intent = new Intent(this, D8LuLuSettingActivity.class);
		startActivity(intent);
	}

	public void showHelp()
	{
		Intent intent = new Intent(this, InstructionActivityD8.class);
		startActivity(intent);
	}
	
	
	public void onSchedule()
	{
		intent = new Intent(this, D8NewScheduleActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Always asks first; the actual command is sent by createQuickMap.
	 */
	public void onQuickMap()
	{
		askCreateQuickMap();
	}

	/**
	 * Confirmation with quick-map wording on the OK button; OK sends the quick-map command.
	 */
	public void askCreateQuickMap()
	{
		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		String strContent = m_app.getString("A5-404A01");

		tvMsg.setText(strContent);

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		final TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		final TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
		tv_cancel.setText(m_app.getString("A202A04"));
		tv_ok.setText(m_app.getString("A5-403T02"));
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				dialog.cancel();
				createQuickMap();
			}
		});
	}

	public void createQuickMap()
	{
		mLEGEEDevice.quickMapCommand();
	}
	
	
	/**
	 * Quick-map maps (type 5) show the grey area icon.
	 */
	public void updateCleanAreaIcon()
	{
		if (mapInitConfig.nMapType == 5)
		{
			ivCleanArea.setImageResource(R.drawable.status_area_gray);
		}
		else
		{
			ivCleanArea.setImageResource(R.drawable.status_area);
		}
	}

	
	public void onRemote()
	{
		// Child 1 of the flipper is the remote page; back and the page's own back key return to
		// child 0.
		viewFliper.setDisplayedChild(1);
	}
	
	public void onSelectArea()
	{
		// The region-clean screen reads this value from m_app, so it is set before that screen
		// starts.
		m_app.nSelectAreaDay = 8;
		Intent intent = new Intent(MainMapD8Activity.this,
				D8RegionCleanActivity.class);
		startActivity(intent);
	}

	/**
	 * The entered text is lower-cased before it is compared, so letter case does not matter. A
	 * wrong entry shows the error text and leaves the dialog open.
	 */
	void gotoEngineeringMode()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.password_confirm);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final TextView incorrectpwd = (TextView) window
				.findViewById(R.id.incorrectpwd);
		final EditText pwdEdit = (EditText) window.findViewById(R.id.pwd_edit);

		final LinearLayout llSure = (LinearLayout) window
				.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		incorrectpwd.setVisibility(View.INVISIBLE);

		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The entered password selects normal (0) or super (1) engineering access
				if (pwdEdit.getText().toString().toLowerCase()
						.equals("legee"))
				{
					if (dialog.isShowing())
					{
						dialog.cancel();
					}
					TinyDB mTinyDB = new TinyDB(
							MainMapD8Activity.this);
					mTinyDB.putInt("SUPER_KEY", 0);
					onEngineeringMode();

				}
				else if (pwdEdit.getText().toString().toLowerCase()
						.equals("legeesuper"))
				{
					if (dialog.isShowing())
					{
						dialog.cancel();
					}
					TinyDB mTinyDB = new TinyDB(
							MainMapD8Activity.this);
					mTinyDB.putInt("SUPER_KEY", 1);
					onEngineeringMode();
				}
				else
				{
					incorrectpwd.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Required upgrade prompt: cancel closes this page, and OK counts the prompt for this device
	 * and opens the upgrade.
	 */
	public void showHitUpgradeFW()
	{
		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-300A31"));

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		initOkCancel(window);

		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				MainMapD8Activity.this.finish();
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				dialog.cancel();
				m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
				// 要濺開啟升級FW頁面
				gotoUpgradeFW();
			}
		});
	}
	
	/**
	 * Suggested upgrade prompt: both buttons count the prompt for this device, so m_app can limit
	 * how often it appears; only OK opens the upgrade.
	 */
	public void showHitSuggestUpgradeFW()
	{
		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-300A31"));

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		initOkCancel(window);

		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				dialog.cancel();
				m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
				// 要濺開啟升級FW頁面
				gotoUpgradeFW();
			}
		});
	}
	
	/**
	 * Known codes get their own text, and others a generic one; the code is added in hex. Example:
	 * 70 gives the text for A5-401A20, then "0x46". The dialog's OK clears bStatusErrorCode so
	 * that a later error can be shown.
	 */
	private void showErrorCode()
	{
		Log.d("MainMapD8Activity"," showErrorCode");
		String strCode;
		String errMsg;
		
		strCode = this.getErrorCodeString(mLEGEEDevice.data_status_error_code);
		if(strCode.length()>0)
		{
			errMsg = String.format(Locale.ENGLISH, "%s \n 0x%x", m_app.getString(strCode), mLEGEEDevice.data_status_error_code);
		}
		else
		{
			errMsg = String.format(Locale.ENGLISH, "%s 0x%x", m_app.getString("A9900T02"), mLEGEEDevice.data_status_error_code);
		}

		Log.d("MainMapD8Activity"," showRebootFail");

		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_msg_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(errMsg);

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

		initOk(window);

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				dialog.cancel();
				bStatusErrorCode = false;
			}
		});
		
	}

	/**
	 * The page is online only when the device is ready, the status was fetched, the network is
	 * fine and the main job is done. A pending forced upgrade shows it offline but keeps settings
	 * enabled. The pad picture is redrawn only when imStart's enabled state changes.
	 */
	@Override
	protected void updateUIByDevice()
	{
		boolean bOldEnable = imStart.isEnabled();
		Log.d("MainMapD8Activity"," updateUIByDevice>> bGetStatusOK="+bGetStatusOK+isDeviceReady() + isNetworkConnectionFine() );
		if (isDeviceReady() && bGetStatusOK && isNetworkConnectionFine() && bMainJobFinish)
		{
			online = true;
			Log.d("MainMapD8Activity"," updateUIByDevice online = true");
			if (needOTA)
			{
				Log.d("MainMapD8Activity"," updateUIByDevice needOTA");
				online = false;
				imStart.setImageResource(R.drawable.d8_talent_disable);
				bEnableSettingBtn = true;
			}
			else
			{
				Log.d("MainMapD8Activity"," updateUIByDevice setEnabled(true)");
				bEnableSettingBtn = true;
			}
		}
		else
		{
			Log.d("MainMapD8Activity"," updateUIByDevice online = false imSetting.setEnabled(false);");
			online = false;
			imStart.setImageResource(R.drawable.d8_talent_disable);
			
			bEnableSettingBtn = false;
		}

		Log.d("MainMapD8Activity"," updateUIByDevice imStart.setEnabled(online); online="+online+ "bMainJobFinish=" +bMainJobFinish);
		online = online & bMainJobFinish;
		
		

		imStart.setEnabled(online);
		bBtnEnable = bEnableScheduleBtn = online;
		mHandler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());


		
		
		if (bOldEnable != imStart.isEnabled())
		{
			updatePadImage();
		}

		toolbarTitle.setText(mLEGEEDevice.name);

		updateToolbarBtn();
	}
	
	
	


	
	/**
	 * Enabled shows the current clean-mode picture, disabled the greyed one.
	 */
	public void updatePadImage()
	{
		if (imStart.isEnabled())
		{
			updateCleanMode();
		}
		else
		{
			imStart.setImageResource(R.drawable.d8_talent_disable);
		}
	}

	/**
	 * OK opens settings with an automatic upgrade. The cached version is cleared and needOTA
	 * dropped, so the next version report is evaluated again.
	 */
	private void showUpgradeFW()
	{

		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_msg_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-300A48"));

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

		initOk(window);

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				if (dialog.isShowing())
				{
					dialog.cancel();
				}

				Intent i = new Intent(MainMapD8Activity.this, DeviceSettingD8Activity.class);
				Bundle extras = new Bundle();
				i.putExtra("AutoOTA", "Y");
				needOTA = false;
				mLEGEEDevice.sdata_status_version = null;
				startActivity(i);
			}
		});

	}

    /**
     * Prevents more forced prompts during this visit, clears the version as showUpgradeFW does,
     * and opens settings with the automatic-upgrade flag.
     */
    public void gotoUpgradeFW() {
        oneTime = false;
        Intent iSet = new Intent(this, DeviceSettingD8Activity.class);
        Bundle b = new Bundle();
        iSet.putExtra("AutoOTA", "Y");
        needOTA = false;
        mLEGEEDevice.sdata_status_version = null;
        startActivity(iSet);
    }

    /**
     * Marks the status as fetched, repaints, and moves on to the owner check if the state machine
     * was waiting for the status.
     */
    public void gotoNextState() {
        // to next state
        bGetStatusOK = true;
        updateUIByDevice();

        if (view_state == Control_View_State.Get_Device_Status) {
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    /**
     * Compares the versions as integers after dropping the first character and the dots. Example:
     * "v1.2.9" against an offered "v1.3.0" gives 129 and 130, so 130 > 129 means an upgrade.
     */
    public boolean doCheckFWVersion() {
        if (m_app.isD7App())
            return doCheckFWVersionRemoteD8();
        if (m_app.sFWVersion == null) {
            return false;
        }
        String newversion = versionData.substring(1).replace(".", "");
        String sNewVersion = mLEGEEDevice.sFWVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        Log.d("MainMapD8Activity", "OTA version " + sNewVersion + "now=" + newversion);

        return newV > curv;
    }

    /**
     * Same comparison, but the offer is the higher of the release and the alpha version; devices
     * in test mode are never prompted.
     */
    public boolean doCheckFWVersionRemoteD8() {
        if (m_app.isFWTestMode(mLEGEEDevice.macAddress))
            return false;
        if (m_app.sFWVersion == null) {
            return false;
        }
        String newversion = versionData.substring(1).replace(".", "");
        String sNewVersion = mLEGEEDevice.sFWVersion.substring(1).replace(".", "");
        String sAlphaNewVersion = mLEGEEDevice.sAlphaFWVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        int newAlphaV = Integer.parseInt(sAlphaNewVersion);
        if (newAlphaV > newV)
            newV = newAlphaV;
        Log.d("MainMapD8Activity", "OTA version " + sNewVersion + "now=" + newversion);
        return newV > curv;
    }

    /**
     * Same comparison against the test firmware version kept in m_app.
     */
    public boolean doCheckTestFWVersion() {
        if (m_app.sFWVersion == null) {
            return false;
        }
        String newversion = versionData.substring(1).replace(".", "");
        String sNewVersion = m_app.sTestFWVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        Log.d("MainMapD8Activity", "OTA version " + sNewVersion + "now=" + newversion);

        return newV > curv;
    }

    /**
     * Same comparison against the suggested version; UpdateUI uses it only after the required
     * check fails.
     */
    public boolean doCheckFWSuggestVersion() {
        if (m_app.sFWSuggestVersion == null) {
            return false;
        }
        String newversion = versionData.substring(1).replace(".", "");
        String sNewVersion = mLEGEEDevice.sFWSuggestVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        Log.d("MainMapD8Activity", "OTA suggest version " + sNewVersion + "now=" + newversion);

        return newV > curv;
    }

    // touch regions of the clean mode selector; region 8 is the center rectangle
    public void setupPolygonArray() {
        // Creates the nine regions before filling them, so get(i) works for every index even
        // though they are filled out of order (5 before 4). Example: (540, 200) lies inside the
        // quadrilateral of region 0.
        for (int i = 0; i < 9; i++) {
            CurvePoints cp = new CurvePoints();

            itemscurveLastPoints.add(cp);
        }
        // region 0
        CurvePoints cp = itemscurveLastPoints.get(0);
        // first point
        cp.curveLastPoints[0].x = 366;
        cp.curveLastPoints[0].y = 100;
        // second point
        cp.curveLastPoints[1].x = 711;
        cp.curveLastPoints[1].y = 100;
        // third point
        cp.curveLastPoints[2].x = 616;
        cp.curveLastPoints[2].y = 331;
        // 4th point
        cp.curveLastPoints[3].x = 460;
        cp.curveLastPoints[3].y = 331;
        // region 1
        cp = itemscurveLastPoints.get(1);
        // first point
        cp.curveLastPoints[0].x = 711;
        cp.curveLastPoints[0].y = 100;
        // second point
        cp.curveLastPoints[1].x = 966;
        cp.curveLastPoints[1].y = 350;
        // third point
        cp.curveLastPoints[2].x = 738;
        cp.curveLastPoints[2].y = 446;
        // 4th point
        cp.curveLastPoints[3].x = 616;
        cp.curveLastPoints[3].y = 331;
        // region 2
        cp = itemscurveLastPoints.get(2);
        // first point
        cp.curveLastPoints[0].x = 966;
        cp.curveLastPoints[0].y = 350;
        // second point
        cp.curveLastPoints[1].x = 974;
        cp.curveLastPoints[1].y = 708;
        // third point
        cp.curveLastPoints[2].x = 748;
        cp.curveLastPoints[2].y = 612;
        // 4th point
        cp.curveLastPoints[3].x = 738;
        cp.curveLastPoints[3].y = 446;
        // region 3
        cp = itemscurveLastPoints.get(3);
        // first point
        cp.curveLastPoints[0].x = 974;
        cp.curveLastPoints[0].y = 708;
        // second point
        cp.curveLastPoints[1].x = 726;
        cp.curveLastPoints[1].y = 962;
        // third point
        cp.curveLastPoints[2].x = 632;
        cp.curveLastPoints[2].y = 734;
        // 4th point
        cp.curveLastPoints[3].x = 748;
        cp.curveLastPoints[3].y = 612;
        // region 5
        cp = itemscurveLastPoints.get(5);
        // first point
        cp.curveLastPoints[0].x = 102;
        cp.curveLastPoints[0].y = 360;
        // second point
        cp.curveLastPoints[1].x = 366;
        cp.curveLastPoints[1].y = 100;
        // third point
        cp.curveLastPoints[2].x = 460;
        cp.curveLastPoints[2].y = 331;
        // 4th point
        cp.curveLastPoints[3].x = 334;
        cp.curveLastPoints[3].y = 456;
        // region 4
        cp = itemscurveLastPoints.get(4);
        // first point
        cp.curveLastPoints[0].x = 112;
        cp.curveLastPoints[0].y = 716;
        // second point
        cp.curveLastPoints[1].x = 102;
        cp.curveLastPoints[1].y = 360;
        // third point
        cp.curveLastPoints[2].x = 334;
        cp.curveLastPoints[2].y = 456;
        // 4th point
        cp.curveLastPoints[3].x = 340;
        cp.curveLastPoints[3].y = 620;
        // region 6
        cp = itemscurveLastPoints.get(6);
        // first point
        cp.curveLastPoints[0].x = 364;
        cp.curveLastPoints[0].y = 908;
        // second point
        cp.curveLastPoints[1].x = 112;
        cp.curveLastPoints[1].y = 716;
        // third point
        cp.curveLastPoints[2].x = 340;
        cp.curveLastPoints[2].y = 620;
        // 4th point
        cp.curveLastPoints[3].x = 460;
        cp.curveLastPoints[3].y = 740;
        // region 7
        cp = itemscurveLastPoints.get(7);
        // first point
        cp.curveLastPoints[0].x = 726;
        cp.curveLastPoints[0].y = 962;
        // Second point
        cp.curveLastPoints[1].x = 364;
        cp.curveLastPoints[1].y = 968;
        // 3rd point
        cp.curveLastPoints[2].x = 460;
        cp.curveLastPoints[2].y = 740;
        // 4th point
        cp.curveLastPoints[3].x = 632;
        cp.curveLastPoints[3].y = 734;
        // region 8, center rect
        cp = itemscurveLastPoints.get(8);
        // first point
        cp.curveLastPoints[0].x = 360;
        cp.curveLastPoints[0].y = 407;
        // Second point
        cp.curveLastPoints[1].x = 360;
        cp.curveLastPoints[1].y = 666;
        // 3rd point
        cp.curveLastPoints[2].x = 708;
        cp.curveLastPoints[2].y = 666;
        // 4th point
        cp.curveLastPoints[3].x = 708;
        cp.curveLastPoints[3].y = 407;
    }

    // more than 3 further clicks within 2 seconds open the engineering mode
    public void onEngClick() {
        // The first tap only opens the 2-second window and is not counted, so five taps in all are
        // needed. The timer thread decides and posts the result to the handler.
        if (!bStartClick) {
            bStartClick = true;
            nClickCount = 0;

            final Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
                public void run() {
                    mtimer.cancel();
                    bStartClick = false;
                    if (nClickCount > 3) {
                        TinyDB Db = new TinyDB(MainMapD8Activity.this);
                        if (Db.getInt("EngineeringMode") == 1)
                            mHandler.sendEmptyMessage(handler_key.DIRECT_SHOW_Engineering_MODE.ordinal());
                        else
                            mHandler.sendEmptyMessage(handler_key.SHOW_Engineering_MODE.ordinal());
                    }
                    nClickCount = 0;
                }
            }, 2 * 1000);
        } else {
            nClickCount++;
        }
    }

    /*
      Selection mode of operation
     */
    public void processCleanModeChange(final Point pt) {
        // Get screen area
        final int nMode = getModeCleanSelect(pt);
        // region 8 = Engineering mode
        if (nMode == 8) {
            // The centre region never changes the clean mode; it only counts taps toward
            // engineering mode.
            onEngClick();
            return;
        }
        // If the status has an error, ignore this command
        if (bStatusErrorCode) {
            return;
        }
        // Switch current mode
        if (nMode != -1 && nLastCleanMode != nMode) {
            // The mode is sent only when a region was hit and it differs from nLastCleanMode; the
            // progress is closed when the clean-mode update arrives. bSendCleanMode is set just
            // before sending, in a posted runnable, so the reply is matched to this command.
            showProgress("執行命令,請稍候....", 2000);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // to mark do send command of clean mode
                    bSendCleanMode = true;
                    sendCommand("4", nMode);
                }
            });
        }
        // Region 7 opens the custom page even when custom mode is already active, so its values
        // can be changed.
        if (nMode == 7)
            showCustomModePage();
    }

    /*
   Returns the index of the touched region, or -1 if none
    */
    public int getModeCleanSelect(final Point pt) {
        // Returns the first region that contains the point, so a point on a shared edge goes to
        // the lower index.
        int i;
        for (i = 0; i < 9; i++) {
            if (itemscurveLastPoints.get(i).ptInPolygon(pt)) {
                break;
            }
        }
        if (i >= 9)
            return -1;

        return i;
    }

    /*
      Custom Mode UI
     */
    public void initCleanmodeView(final Window window) {
        // The dialog's views are stored in fields each time the page opens, so the seek-bar code
        // always works on the dialog that is open now.
        suctiontx = (TextView) window.findViewById(R.id.suctiontx);
        brushtx = (TextView) window.findViewById(R.id.brushtx);
        wlktx = (TextView) window.findViewById(R.id.wlktx);
        freqtx = (TextView) window.findViewById(R.id.freqtx);

        tv_spray = (TextView) window.findViewById(R.id.tv_spray);
        tv_suction = (TextView) window.findViewById(R.id.tv_suction);
        tv_brush = (TextView) window.findViewById(R.id.tv_brush);
        tv_wlk = (TextView) window.findViewById(R.id.tv_wlk);
        tv_freq = (TextView) window.findViewById(R.id.tv_freq);

        ivSpray = (ImageView) window.findViewById(R.id.sprayig);
        suctionSB = (SeekBar) window.findViewById(R.id.suctionsb);
        sparySB = (SeekBar) window.findViewById(R.id.spraysb);
        brushSB = (SeekBar) window.findViewById(R.id.brushsb);
        wlkSB = (SeekBar) window.findViewById(R.id.wlksb);
        freqSB = (SeekBar) window.findViewById(R.id.freqsb);
        toolbar_title_clean_mode = (TextView) window.findViewById(R.id.toolbar_title_clean_mode);
    }

    /**
     * The seek bars are 0-based and the shown levels 1-based, so each label shows progress + 1.
     * Spray level 1 (progress 0) shows the spray-off picture.
     */
    private void initCleanmodeEvent() {
        sparySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSparyImage(sparySB.getProgress() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        brushSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brushtx.setText("" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        suctionSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSuctionString(seekBar.getProgress() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        wlkSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                wlktx.setText("" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        freqSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                freqtx.setText("" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Initialize Custom Mode Multi Languages
     */
    private void initCleanmodeLanguage() {
        tv_spray.setText(m_app.getString("A5-4-100T10"));
        tv_suction.setText(m_app.getString("A5-4-100T11"));
        tv_brush.setText(m_app.getString("A5-4-100T14"));
        tv_wlk.setText(m_app.getString("A5-4-100T13"));
        tv_freq.setText(m_app.getString("A5-4-100T12"));
        toolbar_title_clean_mode.setText(m_app.getString("A5-300T53"));
    }

    /*
   Show the custom mode dialog screen
    */
    void showCustomModePage() {
        // Fills the bars from the device values. Cancel closes the dialog and puts the device
        // values back into the bars; OK closes it and sends all five levels.
        EditText et = new EditText(this);
        AlertDialog dialog3;

        dialog3 = new AlertDialog.Builder(this).setView(et).create();
        dialog3.setCanceledOnTouchOutside(false);
        dialog3.show();

        Window window = dialog3.getWindow();
        window.setContentView(R.layout.custom_mode_page_d8);

        WindowManager.LayoutParams params =
                window.getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initCleanmodeView(window);
        initCleanmodeEvent();
        initCleanmodeLanguage();

        // update UI at custom mode
        updateCustomModeData();

        LinearLayout lnCancel = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout lnOK = (LinearLayout) window.findViewById(R.id.llSure);
        initOkCancel(window);
        // Cancel: restore the device values
        lnCancel.setOnClickListener(view -> {
            dialog3.cancel();
            updateCustomModeData();
        });
        // OK
        lnOK.setOnClickListener(view -> {
            dialog3.cancel();
            sendCommandCleanBar();
        });
    }

    // five cleaning parameters as two-digit hex values:
    // spray, suction, brush, walk speed, cleaning frequency
    public void sendCommandCleanBar() {
        showProgress("執行命令,請稍候....", 2000);
        // Example: bar progress 0, 4, 1, 2, 2 gives levels 1, 5, 2, 3, 3, sent as "0105020303".
        String hexStr = String.format(Locale.ENGLISH, "%02x%02x%02x%02x%02x", sparySB.getProgress() + 1, suctionSB.getProgress() + 1,
                brushSB.getProgress() + 1, wlkSB.getProgress() + 1, freqSB.getProgress() + 1);
        mLEGEEDevice.sendCleaningParameterCommand(hexStr);
        // to update custom mode
        bSendCleanBarChange = true;
    }

    /*
   Hide the progress once the clean parameters were sent
    */
    public void updateCustomMode() {
        // Only a reply to a parameter change sent from this page closes the progress.
        if (bSendCleanBarChange) {
            doHideProgress();
            bSendCleanBarChange = false;
        }
    }

    /*
     Suction level text, level 5 shows "Max"
     */
    public void setSuctionString(int nLevel) {
        if (nLevel == 5)
            suctiontx.setText("Max");
        else
            suctiontx.setText("" + nLevel);
    }

    /*
       Spray image by spray level
     */
    public void updateSparyImage(final int nLevel) {
        // Level 1 or lower shows spray off; any higher level shows spray on.
        if (nLevel <= 1)
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_off);
        else{
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on);}
    }

    /*
   Update current custom mode on the form
    */
    public void updateCustomModeData() {
        // Reverse of the +1 used when sending: device level 3 becomes bar progress 2 and label
        // "3".
        sparySB.setProgress(mLEGEEDevice.data_mode_spray_level - 1);
        suctionSB.setProgress(mLEGEEDevice.data_mode_vacuum_level - 1);
        setSuctionString(mLEGEEDevice.data_mode_vacuum_level);
        brushSB.setProgress(mLEGEEDevice.data_mode_mopping_freq - 1);
        brushtx.setText("" + mLEGEEDevice.data_mode_mopping_freq);
        wlkSB.setProgress(mLEGEEDevice.data_mode_walk_speed - 1);
        wlktx.setText("" + mLEGEEDevice.data_mode_walk_speed);
        freqSB.setProgress(mLEGEEDevice.data_mode_cleaning_freq - 1);
        freqtx.setText("" + mLEGEEDevice.data_mode_cleaning_freq);
        updateSparyImage(mLEGEEDevice.data_mode_spray_level);
    }

    // on disconnect
    @Override
    public void showDeviceDisconnectDialog() {
        // Devices without Wi-Fi backup use the base dialog. Otherwise the device is asked for its
        // network info only on the first disconnect check and only while the page is not
        // finishing.
        Log.d("MainMapD8Activity", " showDeviceDisconnectDialog");
		if (!mLEGEEDevice.isSupportWifiBackup()) {
            super.showDeviceDisconnectDialog();
            return;
        }
        if (!bFirstCheckConnect) {
            Log.d("MainMapD8Activity", " showDeviceDisconnectDialog !bFirstCheckConnect");
            return;
        }
        bFirstCheckConnect = false;
        m_app.bNoneNetworkBack = false;

        if (isFinishing()) {
            return;
        }

        getDeviceInfo();
    }

    /**
     * An error, or a reply with neither WifiList nor Info, shows the hotspot-offline message
     * through the base handler; any other reply shows the offline page with the text found.
     */
    @Override
    public void getDeviceInfo() {
        ((LEGEE7) mLEGEEDevice).device.getDeviceProperty(new IPropertyCallback<Map>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                sHotSpotInfo = m_app.getString("A9900T01");
                handlerNice.sendEmptyMessage(ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
            }

            @Override
            public void onSuccess(Map s) {
                // A WifiList entry wins. Without it, an Info of four comma-separated fields (the
                // fourth keeps any further commas) shows the last two, e.g. "a,b,c,d" is "c/d".
                sHotSpotInfo = (String) s.get("WifiList");
                if (sHotSpotInfo == null) {
                    String sinfo = (String) s.get("Info");
                    if (sinfo != null) {
                        String[] sinfodata = sinfo.split(",", 4);
                        if (sinfodata.length == 4) {// ssid data
                            sHotSpotInfo = String.format(Locale.ENGLISH, "%s/%s", sinfodata[2], sinfodata[3]);
                        }
                        mHandler.sendEmptyMessage(handler_key.SHOW_OFFLINE_PAGE.ordinal());
                    } else {
                        Log.d("MainMapD8Activity", "getSaveWifiList Info=nil");
                        sHotSpotInfo = m_app.getString("A9900T01");
                        handlerNice.sendEmptyMessage(ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
                    }
                } else {
                    mHandler.sendEmptyMessage(handler_key.SHOW_OFFLINE_PAGE.ordinal());
                }
            }
        });
    }

	// 断开连接状态显示
	public void showOfflinePage(String errMac) {

		// Shows the disconnect text followed by the network text that getDeviceInfo found, which
		// may be long, so it scrolls. The add-Wi-Fi link marks that a robot is being added and
		// returns to the main screen.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_offline_page);

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

		String eMsg = "";

		final TextView errMsg = (TextView) window.findViewById(R.id.err_message);

		eMsg += m_app.getString("A9900T03");
		eMsg += String.format(Locale.ENGLISH, "\n\n%s/%s:\n", m_app.getString("A9900T04"), m_app.getString("A800T03"));
		errMsg.setText(eMsg + errMac);
		errMsg.setMovementMethod(new ScrollingMovementMethod());

		final TextView tvAddWifi = (TextView) window.findViewById(R.id.tvAddWifi);
		tvAddWifi.getPaint().setUnderlineText(true);
		tvAddWifi.setText(m_app.getString("A9900T05"));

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

		initOk(window);

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}


	// 更新底部工具条的按钮状态
	public void updateToolbarBtn()
	{
		// All four bottom-bar buttons share bBtnEnable, set by updateUIByDevice.
		btnHome.setEnabled(bBtnEnable);
		btnStop.setEnabled(bBtnEnable);
		btnGo.setEnabled(bBtnEnable);
		btnSelectArea.setEnabled(bBtnEnable);
	}

	/**
	 * Flips the panel state and applies it; the button icon switches between the normal and the
	 * highlighted set.
	 */
	public void onCleanMode()
	{
		bShowMainPad = !bShowMainPad;
		showCleanMode();
	}
	public void showCleanMode()
	{
		// When the panel opens, imStart is enabled again from the last online value.
		if(bShowMainPad)
		{
			device_page_view_layout.setVisibility(View.VISIBLE);
			imStart.setEnabled(online);
		}
		else
		{
			device_page_view_layout.setVisibility(View.INVISIBLE);
		}
		updateCleanModeBtn();
	}

	//显示机器人异常
	public void showRobotStatus()
	{
		// Lists every box and sensor status with its icon. The LuLu tank rows and the clean alert
		// show only when the station is supported and displayed; otherwise they are hidden.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.robot_status_d8_lulu);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView title = window.findViewById(R.id.msg_title);
		TextView water = window.findViewById(R.id.tv_water);
		TextView dust = window.findViewById(R.id.tv_dust);
		TextView childLock = window.findViewById(R.id.tv_child_lock);
		TextView lowCross = window.findViewById(R.id.tv_low_cross);
		ImageView ivwater = window.findViewById(R.id.iv_water);
		ImageView ivdust = window.findViewById(R.id.iv_dust);
		ImageView ivchildLock = window.findViewById(R.id.iv_child_lock);
		ImageView ivlowCross = window.findViewById(R.id.iv_low_cross);
		ImageView ivsensor = window.findViewById(R.id.sensor);
		TextView sensortx = window.findViewById(R.id.sensortx);

		title.setText(m_app.getString("A5-403T04"));
		water.setText(m_app.getString(mLEGEEDevice.getWaterBoxStatusString()));
		dust.setText(m_app.getString(mLEGEEDevice.getDustBoxStatusString()));
		childLock.setText(m_app.getString(mLEGEEDevice.getChildLockStatusString()));
		lowCross.setText(m_app.getString(mLEGEEDevice.getLowCrossStatusString()));
		sensortx.setText(m_app.getString(mLEGEEDevice.getSensorHealthStatusString()));
		ivsensor.setImageResource(mLEGEEDevice.getSensorHealthStatusIcon());
		ivwater.setImageResource(mLEGEEDevice.getWaterBoxStatusIcon());
		ivdust.setImageResource(mLEGEEDevice.getDustBoxStatusIcon());
		ivchildLock.setImageResource(mLEGEEDevice.getChildLockStatusIcon());
		ivlowCross.setImageResource(mLEGEEDevice.getLowCrossStatusIcon());

		final LinearLayout llWashWater = window.findViewById(R.id.layout_wash_water);
		final LinearLayout llDirtyWater = window.findViewById(R.id.layout_dirty_water);
		final LinearLayout llCleanLulu = window.findViewById(R.id.layout_clean_lulu);
		final TextView tvLuLuClean = window.findViewById(R.id.tv_lulu_clean);
		if(m_app.isSupportBigFontSize())
		{
			water.setTextSize(17);
			dust.setTextSize(17);
			childLock.setTextSize(17);
			lowCross.setTextSize(17);
			tvLuLuClean.setTextSize(17);
			sensortx.setTextSize(17);
		}

		if( (mLEGEEDevice.isSupportLuLu()) && mLEGEEDevice.isDisplayLuLuStatus()) {
			TextView dirty = window.findViewById(R.id.tv_dirty_tank);
			TextView tv_wash = window.findViewById(R.id.tv_wash_tank);

			ImageView iv_dirty = window.findViewById(R.id.iv_dirty_tank);
			ImageView iv_wash = window.findViewById(R.id.iv_wash_tank);

			llDirtyWater.setVisibility(View.VISIBLE);
			llWashWater.setVisibility(View.VISIBLE);

			iv_dirty.setImageResource(mLEGEEDevice.getDirtyTankStatusIcon());
			iv_wash.setImageResource(mLEGEEDevice.getWashTankStatusIcon());

			dirty.setText(m_app.getString(mLEGEEDevice.getDirtyTankStatusString()));
			tv_wash.setText(m_app.getString(mLEGEEDevice.getWashTankStatusString()));

			if(m_app.isSupportBigFontSize()) {
				dirty.setTextSize(17);
				tv_wash.setTextSize(17);
			}

			if(mLEGEEDevice.isSupportLuLuCleanAlert() && mLEGEEDevice.isLuLuNeedClean())
			{
				llCleanLulu.setVisibility(View.VISIBLE);
				tvLuLuClean.setText(m_app.getString("A5-300A92"));
			}
			else
			{
				llCleanLulu.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			llDirtyWater.setVisibility(View.INVISIBLE);
			llWashWater.setVisibility(View.INVISIBLE);
			llCleanLulu.setVisibility(View.INVISIBLE);
		}

		final LinearLayout llNo = window.findViewById(R.id.llNo);
		initCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
	}



	public void hideMainPad()
	{
		// Closes the clean-mode panel only if it is open; toggling a closed panel would open it.
		if(bShowMainPad) {
			onCleanMode();
		}
	}


	//自动保存地图
	public void autoSaveMap() {
		// Skipped while the save bar is already visible. Otherwise it marks the prompt as
		// automatic, shows the bar and opens the selection dialog at once, without waiting for a
		// fresh map list.
		if(savemap_msg.getVisibility() == View.VISIBLE) {
			Log.d("MainMapD8Activity","savemap_msg.getVisibility()== View.VISIBLE is showing");
			return;
		}

		bAutoHitSaveQuickMap = true;
		bCancelAutoHitSaveQuickMap = false;

		tvSaveMap.setText(m_app.getString("A5-402A01"));

		eltadorReadyForAsk(mapInitConfig.sTimeStamp);
		showMapSelectPage();
	}

	/**
	 * Uses the same 84-byte frame as saveMap, with slot 0 and flag byte 2 and no name, and waits
	 * up to 10 s for the reply.
	 */
	public void notSaveQuickMap()
	{
		byte[] data = new byte[84];
		Arrays.fill(data, (byte) 0);

		data[0] = (byte) 0x87;
		data[1] = (byte) 0x99;
		data[2] = ((byte) 0x00); //编码操作类型
		data[3] = ((byte)  0x02);
		bSaveCurrentMap = false;
		Log.d("MainMapD8Activity"," notSaveQuickMap");
		showProgress("notSaveQuickMap,\u8acb\u7a0d\u5019...",1000 * 10);
		bSaveMap = true;
		bCancelAutoHitSaveQuickMap = false;
		mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(data));
	}


	//发送露露命令
	public void  sendLuLuCommand(int nCommand)
	{
		// The command is formatted into a short frame: 0x78 as two hex digits, then "99", then the
		// command as two decimal digits. Example: wash (2) gives "789902". view_state marks the
		// wait, so sendLuLuCommandUpdate ignores replies that were not asked for.
		Log.d("MainMapD8Activity"," sendLuLuCommand ");
		this.view_state = Control_View_State.Send_LuLu_Command;
		this.showProgress("sendLuLuCommand,\u8acb\u7a0d\u5019...",1000 * 10);
		mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d", 0x78,nCommand));
	}



	/**
	 * Only a reply received while the command is pending counts. Byte 2 of the reply is the
	 * result, and on success byte 3 is read as the unsigned command number that succeeded.
	 */
	public void sendLuLuCommandUpdate(final byte[] data)
	{
		Log.d("MainMapD8Activity"," sendLuLuCommandUpdate ");
		if (this.view_state != Control_View_State.Send_LuLu_Command) {
			Log.d("MainMapD8Activity"," view_state!=Control_View_State.Send_LuLu_Command");
			return;
		}
		this.view_state = Control_View_State.Init_Done;
		this.hideProgress();
		if(mLEGEEDevice.data_user_command[2] == 0x01) {
			Log.d("MainMapD8Activity","sendLuLuCommandUpdate Success");
			int command = (mLEGEEDevice.data_user_command[3] & 0xFF);
			processLuLuCommandSuccess(command);
		}
		else {
			showMessage(m_app.getString("A5-4-3-300A07"));
			Log.d("MainMapD8Activity","sendLuLuCommandUpdate error");
		}
	}


	//执行成功
	public void  processLuLuCommandSuccess(int nCommand)
	{
		// Wash (2) and drying (3) close the tool bar and allow the wash bar to open by itself
		// again; stop (4) closes the wash bar.
		switch (nCommand)
		{
			case 2://自动洗拖
			{
				hideLuLuToolBar();
				bFirstAutoShowluLuWash = true;
			}
			break;
			case 3://手动洗拖
			{
				hideLuLuToolBar();
				bFirstAutoShowluLuWash = true;
			}
			break;
			case 4: //暂停露露清洁
			{
				hideLuLuWashBar();
			}
			break;
			default:
				break;
		}
	}


	/**
	 * Looks up the LuLu bars and labels. The tool bar is disabled as a view; its child buttons
	 * keep their own listeners.
	 */
	private void initLuLuView()
	{
		tv_left_time = (TextView) findViewById(R.id.tv_left_time);
		mainImage = (ImageView) findViewById(R.id.mainImage);
		leftTimeProgressBar = (ProgressBar) findViewById(R.id.leftTimeProgressBar);
		lulu_tool_bar = (RelativeLayout) findViewById(R.id.lulu_tool_bar);
		lulu_wash_bar = (RelativeLayout) findViewById(R.id.lulu_wash_bar);
		lulu_tool_bar.setEnabled(false);
		layout_switch_hide_lulu_tool_bar = (LinearLayout) findViewById(R.id.layout_switch_hide_lulu_tool_bar);
		layout_switch_hide_lulu_wash_bar = (LinearLayout) findViewById(R.id.layout_switch_hide_lulu_wash_bar);
		layoutWash = (LinearLayout) findViewById(R.id.layoutWash);
		layoutDrying = (LinearLayout) findViewById(R.id.layoutDrying);
		tv_wash =  (TextView) findViewById(R.id.tv_wash);
		iv_wash =  (ImageView) findViewById(R.id.iv_wash);
		tv_drying =  (TextView) findViewById(R.id.tv_drying);
		iv_drying =  (ImageView) findViewById(R.id.iv_drying);

		layout_btn_hide_lulu_wash_bar = (RelativeLayout) findViewById(R.id.layout_btn_hide_lulu_wash_bar);
		layout_btn_hide_lulu_tool_bar = (RelativeLayout) findViewById(R.id.layout_btn_hide_lulu_tool_bar);
		lulu_wash_up  = (RelativeLayout) findViewById(R.id.lulu_wash_up);
		lulu_tool_up = (RelativeLayout) findViewById(R.id.lulu_tool_up);

		main_view_tool  = (LinearLayout) findViewById(R.id.main_view_tool);
		main_view_wash  = (LinearLayout) findViewById(R.id.main_view_wash);

		tv_wash.setText(m_app.getString("A5-405T18"));
		tv_drying.setText(m_app.getString("A5-405T24"));
	}

	/**
	 * OK sends LuLu command 4; on success processLuLuCommandSuccess closes the wash bar.
	 */
	public void askUserStopLuLu()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-405T20"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				sendLuLuCommand(4);

			}
		});
	}

	//模式改变暂停露露
	public void askUserStopLuLuAndStartClean()
	{
		// OK goes through onAuto, so the start follows the same task and quick-map rules as the go
		// button.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-405T22"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				onAuto();
			}
		});
	}

	//模式改变暂停露露
	public void askUserStopLuLuAndStopClean()
	{
		// OK closes the wash bar at once and sends the stop, without waiting for a reply.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-405T21"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				hideLuLuWashBar();
				sendStopCommand();

			}
		});
	}

	//停止露露 继续清洁
	public void askUserStopLuLuAndContinueClean()
	{

			// Asked when the station washes during a task; OK resumes through onAuto.
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm_d8);
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			window.setAttributes(layoutParams);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			TextView title = window.findViewById(R.id.tvTitle);
			title.setText("");
			TextView msg = window.findViewById(R.id.err_message);
			msg.setText(m_app.getString("A5-405T23"));
			final LinearLayout llNo = window.findViewById(R.id.llNo);
			final LinearLayout llSure = window.findViewById(R.id.llSure);
			initOkCancel(window);
			llNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			llSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					onAuto();
				}
			});

	}

	public void askUserStopCleanAndStartWash()
	{
		// Asked when wash or drying is pressed while the robot recharges to resume; OK sends the
		// command kept in nWashCommand.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-4-201A01"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				sendLuLuCommand(nWashCommand);
			}
		});
	}

	/**
	 * Same frame as notSaveQuickMap but with flag byte 3; saveeMapUpdate handles the reply.
	 */
	public void notSaveCleanMap() {
		byte[] sSetCommand = new byte[84];
		Arrays.fill(sSetCommand, (byte) 0);
		sSetCommand[0] = (byte) 0x87;
		sSetCommand[1] = (byte) 0x99;
		sSetCommand[2] = 0;
		sSetCommand[3] = (byte) 0x03;
		bSaveCurrentMap = false;
		Log.d("MainMapD8Activity", " notSaveCleanMap");
		showProgress("notSaveCleanMap,\u8acb\u7a0d\u5019...", 10000);
		bSaveMap = true;
		bCancelAutoHitSaveQuickMap = false;
		mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(sSetCommand));
	}

	/**
	 * A successful load finishes the static map only while view_state still shows that download,
	 * under the same lock that startGetMap uses; errors are only logged.
	 */
	@Override
	public void loadStaticMapUpdate(LEGEEDeviceListener.Load_Map_State loadMapState) {// 底层加载完成值,此时获取到了数据
		SDKLog.c(" LegeeD8MainMapViewController:loadStaticMapUpdate loadMapState=" + loadMapState);
		switch (loadMapState) {
		case Load_Map_Success: {
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
					SDKLog.c(
							"Load_Map_Success LegeeD8MainMapViewController:loadStaticMapUpdate view_state==Get_Static_Map_Data call getStaticMapFinish");
					getStaticMapFinish();
				}
			}
			break;
		}
		case Load_Map_Error: {
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
					SDKLog.c(
							"Load_Map_Error  LegeeD8MainMapViewController:loadStaticMapUpdate view_state==Get_Static_Map_Data ");
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Same for the zone map: success finishes it only while a zone download is current.
	 */
	@Override
	public void loadZoneMapUpdate(LEGEEDeviceListener.Load_Map_State loadMapState) {
		SDKLog.c(" LegeeD8MainMapViewController:loadZoneMapUpdate loadMapState=" + loadMapState);
		switch (loadMapState) {
		case Load_Map_Success: {
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data) {
					SDKLog.c(
							"Load_Map_Success LegeeD8MainMapViewController:loadZoneMapUpdate view_state==Get_Zone_Map_Data call getStaticMapFinish");
					getZoneMapFinish();
				}
			}
			break;
		}
		case Load_Map_Error: {
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data) {
					SDKLog.c(
							"Load_Map_Error  LegeeD8MainMapViewController:loadZoneMapUpdate view_state==Get_Zone_Map_Data ");
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The order matters: messages are sent with ordinal() and decoded with values()[msg.what], so
	 * inserting or moving a constant changes what earlier senders mean.
	 */
	public enum handler_key {
		UPDATE_VIEW, UPDATE_UI,
		DISCONNECT, SHOW_REMOTE_HIT_DIALOG, SAVE_CLEAN_RECOED, HIDE_HIT_VIEW, SHOW_ROBOT_STATUS, UPDATE_REMOTE_PAD, QUERY_STATIC_MAP, SHOW_HIT_VIEW, QUERY_COMBINE_DATA, QUERY_CLEANING_COMBINE_DATA, SHOW_SAVE_MAP_OK, SHOW_ERROR_CODE, SHOW_UPGRADE_FW, SHOW_HIT_UPGRADE_FW, SHOW_HIT_SUGGEST_UPGRADE_FW, SHOW_Engineering_MODE, DIRECT_SHOW_Engineering_MODE, UPDATE_MAP_EDIT_BTN, SHOW_OFFLINE_PAGE, HIDE_TIP, PROCESS_ROBOT_CLEAN_STATUS, LULU_TICK_TIME
	}

	public void InitNavigationMenu() {

	}

	public void getCurrentMapError() {
	}

	public void getCurrentMapSuccess() {
	}

	public String getErrorCodeString(int nValue) {
		// Maps groups of device error codes to string keys; any code not listed returns the empty
		// string, and showErrorCode then uses its generic text.
		switch (nValue) {
		case 17:
		case 18:
		case 19:
		case 20:
			return "A5-401A16";
		case 68:
		case 69:
		case 84:
		case 85:
			return "A5-401A17";
		case 67:
		case 89:
			return "A5-401A18";
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
			return "A5-401A19";
		case 70:
			return "A5-401A20";
		case 129:
			return "A5-401A21";
		case 83:
		case 71:
			return "A5-401A22";
		case 65:
		case 81:
			return "A5-401A23";
		case 49:
		case 50:
		case 51:
		case 52:
			return "A5-401A24";
		case 72:
		case 87:
			return "A5-401A25";
		case 161:
		case 162:
		case 163:
		case 164:
		case 165:
		case 166:
		case 167:
			return "A9900A02";
		}
		return "";
	}

	/**
	 * ListView数据源
	 *
	 */
	public class MapListAdapter extends BaseAdapter {

		/**
		 * Shows the activity's copied mapInfoList, so the list stays fixed while the dialog is
		 * open.
		 */
		private LayoutInflater mInflater;
		private MainMapD8Activity mContext;

		public MapListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = (MainMapD8Activity) context;
		}

		@Override
		public int getCount() {
			return mapInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mapInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports ID 0; clicks are handled by position.
			return 0;
		}

		/**
		 * Caches its views on first access, so findViewById runs once per recycled row.
		 */
		class Holder {
			View view;
			TextView map_name;
			ImageView select_status;
			int nIndex;

			public Holder(View view) {
				super();
				this.view = view;
			}

			public TextView getNameView() {
				return map_name == null ? map_name = (TextView) view.findViewById(R.id.map_name) : map_name;
			}

			public ImageView getSelectStatusImageView() {
				return select_status == null ? select_status = (ImageView) view.findViewById(R.id.select_status)
						: select_status;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MapInfoObj mapInfo;
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(MainMapD8Activity.this).inflate(R.layout.map_list_item, null);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			mapInfo = mapInfoList.get(position);
			holder.nIndex = position;
			if (mapInfo.bMapExist == 1) {
				holder.getNameView().setText(mapInfo.sName);
				if (mapInfo.nMapID == m_app.nCurrentMapID) {
					holder.getSelectStatusImageView().setImageResource(R.drawable.icon_highlight);
				} else {
					holder.getSelectStatusImageView().setImageResource(R.drawable.air);
				}

			} else {
				holder.getNameView().setText(m_app.getString("A5-400T45"));
				holder.getSelectStatusImageView().setImageResource(R.drawable.robot_add);
			}
			return convertView;
		}

	}
	/**
	 * The progress bar asks before stopping the wash. Wash and drying ask first while the robot
	 * recharges to resume and are sent directly otherwise. The hide controls close their bar, and
	 * the empty listeners on the bar bodies only keep clicks from reaching the views underneath.
	 */
	protected void initLuLuEvent() {

		leftTimeProgressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askUserStopLuLu();
			}
		});

		layout_switch_hide_lulu_tool_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuToolBar();
			}
		});
		layout_switch_hide_lulu_wash_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuWashBar();
			}
		});

		layoutWash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isChargingReclean()){
					nWashCommand = 2;
					askUserStopCleanAndStartWash();
				}else{
					sendLuLuCommand(2);
				}
			}
		});
		layoutDrying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isChargingReclean()){
					nWashCommand = 3;
					askUserStopCleanAndStartWash();
				}else{
					sendLuLuCommand(3);
				}
			}
		});

		layout_btn_hide_lulu_wash_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuWashBar();
			}
		});
		layout_btn_hide_lulu_tool_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuToolBar();
			}
		});
		lulu_wash_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuWashBar();
			}
		});
		lulu_tool_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuToolBar();
			}
		});
		// swallow clicks so they do not reach the views below the bars
		main_view_tool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		main_view_wash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}


	/**
	 * The home-button highlight is removed before the bar is hidden.
	 */
	public void hideLuLuToolBar() {
		updateLuLuBtn(false);
		lulu_tool_bar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Also cancels the animation timer, so no LULU_TICK_TIME messages arrive after the bar is
	 * hidden.
	 */
	public void hideLuLuWashBar() {
		updateLuLuBtn(false);
		stopUpdateLuLuWashBar();
		lulu_wash_bar.setVisibility(View.INVISIBLE);
	}

	public void showLuLuToolBar() {
		updateLuLuBtn(true);
		lulu_tool_bar.setVisibility(View.VISIBLE);
	}

	public void updateLuLuBtn(boolean bOpen) {
		if (bOpen) {
			btnHome.setImageResource(R.drawable.btn_tab_wash_a);
			tv_map_home.setTextColor(getResources().getColor(R.color.d8title));
		} else {
			btnHome.setImageResource(R.drawable.btn_tab_wash_n);
			tv_map_home.setTextColor(getResources().getColor(R.color.d8t3));
		}
	}

	/**
	 * Sets the frame set, the progress and the time left before the animation starts, so the first
	 * frame and the values are current.
	 */
	public void showLuLuWashBar(boolean bLuLuWashing) {
		updateLuLuBtn(true);
		this.bLuLuWashing = bLuLuWashing;
		lulu_wash_bar.setVisibility(View.VISIBLE);
		changeProgress();
		updateLuLuLeftTime();
		startUpdateLuLuWashBar();
	}

	public void startUpdateLuLuWashBar() {
		starLuLuTimer();
	}

	public void stopUpdateLuLuWashBar() {
		EndLuLuTimer();
	}

	/**
	 * Cycles six frames, one every 300 ms, so one loop takes 1.8 s; drying, or a bar opened for
	 * drying, uses the second set.
	 */
	public void changeImage() {
		// animation frames: washing frames start at 2131231160, drying frames at 2131232001
		int resImage = 2131231160 + imageIndex;
		if (!bLuLuWashing || isLuLuWDrying()) {
			resImage = 2131232001 + imageIndex;
		}
		mainImage.setImageResource(resImage);
		imageIndex++;
		if (imageIndex > 5) {
			imageIndex = 0;
		}
	}

	public void changeProgress() {
		nLeftTimeProgress = mLEGEEDevice.data_status_lulu_left_working_percent;
		leftTimeProgressBar.setProgress(nLeftTimeProgress);
	}

	/**
	 * A second call while the timer runs does nothing. The frame restarts at 0, and the timer
	 * posts a tick every 300 ms after a first delay of 300 ms.
	 */
	public void starLuLuTimer() {
		Log.d("startTimer", " startTimer");
		if (bStartTimer) {
			return;
		}
		changeProgress();

		imageIndex = 0;
		timerLuLu = new Timer();
		timerLuLu.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(handler_key.LULU_TICK_TIME.ordinal());
			}
		}, 300, 300);
		bStartTimer = true;
	}

	public void EndLuLuTimer() {
		Log.d("EndTimer", " EndTimer");
		// Only an existing timer is cancelled and bStartTimer cleared, so starLuLuTimer can start
		// a new one.
		if (timerLuLu != null) {
			timerLuLu.cancel();
			timerLuLu = null;
			bStartTimer = false;
		}
	}

	public void hideLuLuView() {
		// Hides each bar only if visible, so the wash timer is stopped through hideLuLuWashBar
		// only when that bar was open.
		if (lulu_tool_bar.getVisibility() == View.VISIBLE) {
			hideLuLuToolBar();
		}
		if (lulu_wash_bar.getVisibility() == View.VISIBLE) {
			hideLuLuWashBar();
		}
	}

	public void changeLuLuToolBarStatus() {
		if (this.isLuLuToolBarShowing()) {
			hideLuLuToolBar();
		} else {
			showLuLuToolBar();
		}
	}

	public void changeLuLuWashBarStatus() {
		if (this.isLuLuWashShowing()) {
			hideLuLuWashBar();
		} else {
			showLuLuWashBar(this.isLuLuWashing());
		}
	}

	/**
	 * An idle station toggles the tool bar with its start buttons; a busy one toggles the wash
	 * progress bar.
	 */
	public void onLuLu() {
		if (isLuLuIdle()) {
			changeLuLuToolBarStatus();
		} else {
			changeLuLuWashBarStatus();
		}

	}

	public boolean isLuLuToolBarShowing() {
		if (lulu_tool_bar.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWashShowing() {
		if (lulu_wash_bar.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWashing() {
		if (this.isLuLuWashNoneTask() || this.isLuLuWashAndHasTask()) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWDrying() {
		if (this.mLEGEEDevice.data_status_work_state == WORK_STATE_LULU_DRYING) {
			return true;
		}
		return false;
	}

	/**
	 * Idle means the work state is none of 13, 14 and 15.
	 */
	public boolean isLuLuIdle() {
		if (isLuLuWashing() || isLuLuWDrying()) {
			return false;
		}
		return true;
	}
	/**
	 * Runs on schedule updates for LuLu devices. The first wash or drying seen opens the wash bar
	 * by itself once; then the progress and time are refreshed, the bar is closed when the station
	 * becomes idle, and the buttons are repainted.
	 */
	public void updateLuLuStatus() {
		Log.d("MainMapD8Activity", "看看看 updateLuLuStatus" + this.getRobotDetailString());
		if (bFirstAutoShowluLuWash) {
			if (this.isLuLuWashing()) {
				bFirstAutoShowluLuWash = false;
				showLuLuWashBar(true);
			} else if (this.isLuLuWDrying()) {
				bFirstAutoShowluLuWash = false;
				showLuLuWashBar(false);
			}

		}
		changeProgress();
		updateLuLuLeftTime();

		if (isLuLuWashShowing() && isLuLuIdle()) {
			hideLuLuWashBar();
		}
		updateScanButton();
	}

	public void showHitUpgradeLuLuAudio() {
		final EditText text = new EditText(this);
		// Cancel counts the prompt for this device and audio code, so m_app can limit repeats; OK
		// opens the audio upgrade.
		final Dialog dialog = new AlertDialog.Builder(this).setView(text).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();

		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvText = (TextView) window.findViewById(R.id.err_message);
		tvText.setText(m_app.getString("A5-301A01"));
		LinearLayout btnNO = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout btnSURE = (LinearLayout) window.findViewById(R.id.llSure);
		initOkCancel(window);

		btnNO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				m_app.addHitUpgradeAudioCount(mLEGEEDevice.macAddress, mLEGEEDevice.sAudioUpdateCode);
			}
		});
		btnSURE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				gotoUpgradeLuLuAudio();
			}
		});
	}

	public void gotoUpgradeLuLuAudio() {
		// Like gotoUpgradeFW, it blocks further forced prompts this visit and opens its page with
		// the automatic-upgrade flag.
		oneTime = false;
		Intent intent = new Intent(MainMapD8Activity.this, AudioSettingActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("AutoOTA", "Y");
		needOTA = false;
		startActivity(intent);
	}

	public void updateLuLuLeftTime() {
		// Example: 1 hour and 5 minutes gives the prefix text followed by "1h05m"; the minutes are
		// always two digits.
		String result = String.format(Locale.US, "%s%dh%02dm", m_app.getString("A5-405T19"),
				mLEGEEDevice.data_status_lulu_left_working_hour,
				mLEGEEDevice.data_status_lulu_left_working_min);
		tv_left_time.setText(result);
	}

	/**
	 * Work state 13 is a wash with no cleaning task waiting; 15 in isLuLuWashAndHasTask is a wash
	 * with a task to resume.
	 */
	public boolean isLuLuWashNoneTask() {
		if (this.mLEGEEDevice.data_status_work_state == WORK_STATE_LULU_WASH) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWashAndHasTask() {
		if (this.mLEGEEDevice.data_status_work_state == WORK_STATE_LULU_WASH_CONTINUE_CLEAN) {
			return true;
		}
		return false;
	}

	/**
	 * A busy station is asked about first: stopping both the wash and its cleaning task when one
	 * waits, or only the wash otherwise. An idle station, or a robot without LuLu, stops at once.
	 */
	public void processLuLUStopBtnPress() {
		if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
			if (this.isLuLuIdle()) {
				sendStopCommand();
			} else {
				if (this.isLuLuWashAndHasTask()) {
					askUserStopLuLuAndStopClean();
				} else {
					askUserStopLuLu();
				}
			}
		} else {
			sendStopCommand();
		}
	}

	/**
	 * Sends stop and waits for the stop task to be reported before the progress closes.
	 */
	public void sendStopCommand() {
		mLEGEEDevice.stopCleanCommand();
		startWaitingRemoteTask(TASK_STOP);
	}

	/**
	 * Mirrors the stop logic: an idle station or a plain robot starts through onAuto, and a busy
	 * station asks first whether to continue the waiting task or to stop the wash and start
	 * cleaning.
	 */
	public void processLuLUAutoBtnPress() {
		if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
			if (this.isLuLuIdle()) {
				onAuto();
			} else {
				if (this.isLuLuWashAndHasTask()) {
					askUserStopLuLuAndContinueClean();
				} else {
					askUserStopLuLuAndStartClean();
				}
			}
		} else {
			onAuto();
		}
	}

	/**
	 * 显示最新的更新机器人信息返回的状态，调试用
	 */
	public void showDebugStatus() {
		// Shows the raw work state, remote task and station dock values, and only in the D7 app.
		if (m_app.isD7App()) {
			showMessage(getRobotDetailString());
		}
	}

	public String getRobotDetailString() {
		String tmpMessage = "";
		tmpMessage = tmpMessage + "MapInitConfig" + ":>>\n";
		tmpMessage = tmpMessage
				+ String.format(Locale.US, "data_status_work_state]=%d\n", this.mLEGEEDevice.data_status_work_state);
		tmpMessage = tmpMessage + String.format(Locale.US, "data_remote_task=%d\n", this.mLEGEEDevice.data_remote_task);
		tmpMessage = tmpMessage
				+ String.format(Locale.US, "data_status_lulu_docker=%d\n", this.mLEGEEDevice.data_status_lulu_docker);
		return tmpMessage;
	}

	public void updateAudioControl() {
		// Checks once per activity instance whether the audio needs updating, and prompts if so.
		if (this.bHitLuLuAudio == false) {
			bHitLuLuAudio = true;
			boolean bNeedAuto = mLEGEEDevice.isNeedUpdateAudio();
			if (bNeedAuto) {

				showHitUpgradeLuLuAudio();
			}
		}
	}

}
