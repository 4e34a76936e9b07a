/*
 * Runs the robot's live map page. It turns main-pad and remote-pad input into device commands, and
 * it routes device data-point updates to map-loading handlers. didReceiveData hands each update to
 * UpdateUI, which calls updateDatPoint; from there each changed data point is sent to its own
 * handler. Map loading is a state machine on view_state: processRobotCleanStatus takes a snapshot
 * of mapInitConfig and fetches the static map while the robot cleans, the zone map when it is
 * stopped and a map exists, or nothing. Each of these paths ends in eltadorReadyForNextTask. The
 * shared eltador in m_app keeps map data across instances and reports back through
 * eltadorListener, while mHandler moves handler_key work onto the main thread. The save flow runs
 * from the ask view through queryAllMapInfo, addAllMapData, the map select dialog and saveMap to
 * saveeMapUpdate, and then refreshes the combine data.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.SharePreference;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map page for the robot: shows the live map and status, sends remote commands, and runs the map
 * download and save flow through the shared eltador.
 */
public class MainMap7Activity extends Nice7ControlModuleBaseActivity {
    /**
     * Task codes are passed unchanged to sendRemoteTaskCommand and compared with data_remote_task,
     * so each value here must equal the code the device uses and reports; the direction codes 5 to
     * 8 are handled separately by the press and release timers.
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
    private final int dummy1 = 11;
    private final int dummy2 = 12;
    private final int dummy3 = 13;
    private final int dummy4 = 14;
    private final int TASK_POLISH = 15;
    private final int TASK_STRONG = 16;

    /**
     * Compared with data_status_robot_status in updateStatusRobotStatus; any value with no case
     * there clears the status label.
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


    /**
     * Compared with data_status_work_state; UpdateUI switches on the literal values 0 to 10 in the
     * same order, so renumbering these changes which status text is shown.
     */
    private static final int WORK_STATE_ALIGNING = 0;
    private static final int WORK_STATE_SCANNING = 1;
    private static final int WORK_STATE_COASTING = 2;
    private static final int WORK_STATE_SPOTING = 3;
    private static final int WORK_STATE_HOMING = 4;
    private static final int WORK_STATE_DOCKED = 5;
    private static final int WORK_STATE_PAUSE = 6;
    private static final int WORK_STATE_STOP = 7;
    private static final int WORK_STATE_REMOTING = 8;
    private static final int WORK_STATE_CONTINUE_CLEAN = 9;
    private static final int WORK_STATE_CHARGING_RECLEAN = 10;



    /**
     * Clean mode codes in the device's numbering; they are only declared here.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;



    /**
     * Values of data_status_water_tank and data_status_trash_can that UpdateUI maps to icons; any
     * other value leaves the previous icon in place.
     */
    private static int WATER_TANK_FULL = 0;
    private static int WATER_TANK_EMPTY = 1;
    private static int WATER_TANK_STUCK = 2;
    private static int TRASH_CAN_NORMAL = 0;
    private static int TRASH_CAN_FULL = 1;
    private static int TRASH_CAN_STUCK = 2;
    private static int TRASH_CAN_NOHEPA = 3;
    private static int RUN_STATUS = 1;

    TextView workHourDisplay;
    TextView workAreaDiaplay;
    TextView batteryDisplay;
    TextView toolbarTitle;
    TextView maversion;
    /**
     * Each constant's ordinal is used as Message.what for mHandler, and handleMessage indexes
     * values() with it, so a message must carry one of these ordinals; add new keys at the end so
     * existing ordinals keep their meaning.
     */
    public enum handler_key
    {
        UPDATE_VIEW,
        UPDATE_UI,
        DISCONNECT,
        SHOW_REMOTE_HIT_DIALOG,
        SAVE_CLEAN_RECOED,
        HIDE_HIT_VIEW,
        SHOW_ROBOT_STATUS,
        UPDATE_REMOTE_PAD,
        QUERY_STATIC_MAP,
        SHOW_HIT_VIEW,
        QUERY_COMBINE_DATA,
        QUERY_CLEANING_COMBINE_DATA,
        SHOW_SAVE_MAP_OK,
        HIDE_TIP
    }

    ViewFlipper viewFliper;
    TextView runStatus;
    TextView statusRobot;
    ImageView btnHome;
    ImageView btnStop;
    ImageView btnGo;
    ImageView btnCleanMode;
    ImageView btnCleanModeBack;
    ImageView btnRemoteBack;
    ImageView btnGoRemote;
    ImageView btnCoastRemote;
    ImageView btnSparyRemote;
    ImageView btnHomeRemote;
    ImageView btnLeftRemote;
    ImageView btnRightRemote;
    ImageView btnForwardRemote;
    ImageView btnBackwardRemote;
    ImageView btnStopRemote;
    ImageView btnWaterRemote;
    ImageView btnEchoRemote;
    ImageView btnParallelRemote;
    ImageView statusWaterTank;
    ImageView statusTrashCan;
    ImageView statusRepeat;
    ImageView btnplayhit;
    ImageView sensorid;
    RelativeLayout hitView;
    Toolbar toolbar;
    Legee7DrawMapView mapView;

    Intent intent;
    ImageView remoteview,remote_main;
    TextView tvSaveMap;
    ImageView iv_cancel;
    ImageView iv_save;
    RelativeLayout savemap_msg;
    ImageView   iv_child_lock;
    TextView toolbar_title_remote;
    RecordDB recordDB;
    SharePreference sharePreference;
    Runnable run;
    Legee7EltadorMapPage eltador;
    RelativeLayout layoutTip;
    TextView tvTip;

    /**
     * Flags for the map download and user command flow; bInitDone gates posture-batch refreshes in
     * updateDatPoint until eltadorReadyForNextTask sets it.
     */
    ArrayList<LEGEE> deviceList = null;
    int running = 1;
    private final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    boolean stop = true;
    int power = 0;
    boolean bSendCleanModeChange = false;
    /**
     * Cleared whenever a user command reply arrives in updateDatPoint (static map config, zone map
     * info, dynamic update, save map).
     */
    boolean bWaitingUserCommand = false;
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID = -1;
    boolean bWaitingStaticMap = false;
    boolean bInitDone = false;

    /**
     * Forwards eltador callbacks to this page. backprocess clears it from the shared eltador.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String sMsg, int nViewState) {
            MainMap7Activity.this.showProgressEltador(sMsg, nViewState);
        }

        @Override
        public void hideProgress() {
            MainMap7Activity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            MainMap7Activity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            MainMap7Activity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            MainMap7Activity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            MainMap7Activity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String sTimeStamp) {
            MainMap7Activity.this.eltadorReadyForAsk(sTimeStamp);
        }
    };

    /**
     * Builds a new dialog for each call, showing sRobotStatus, which must be set first. The dialog
     * is captured in shownDialog so that pressing OK on an older dialog clears dialogRobotStatus
     * only when the field still points at that same dialog, never at a newer one. addConfigData
     * also cancels and clears this dialog once cleaning starts.
     */
    public void showRobotStatusDialog(){
        dialogRobotStatus = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        final Dialog shownDialog = dialogRobotStatus;
        dialogRobotStatus.setCanceledOnTouchOutside(false);
        dialogRobotStatus.show();
        Window window = dialogRobotStatus.getWindow();
        // The content is swapped for the alert_msg layout after show(), and the width is forced to
        // match the screen with a transparent background so the layout's own frame is what the
        // user sees.
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView errMessageView = (TextView)window.findViewById(R.id.err_message);
        errMessageView.setText(sRobotStatus);

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        llSure.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (shownDialog.isShowing())
                {
                    shownDialog.cancel();
                }
                if (dialogRobotStatus == shownDialog)
                {
                    dialogRobotStatus = null;
                }
            }
        });
    }
    /**
     * Runs on the main thread through the UPDATE_VIEW message; invalidate asks Legee7DrawMapView
     * to redraw from the data eltador holds.
     */
    public void UpdateView(){
        mapView.invalidate();

    }

    String token;
    String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance (non-null savedInstanceState) is not rebuilt; doRestart handles it
        // and the method returns before any view or device setup.
        Log.d("MainMap7Activity",".onCreate:   ********************************************");
        if(savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_main_flipview7);
        token = getIntent().getStringExtra("Token");
        uid = getIntent().getStringExtra("Uid");
        recordDB = new RecordDB(this);
        // initView must run before initDevice, because initDevice calls updateUIByDevice, which
        // writes to toolbarTitle found in initView.
        initView();
        initRemoteView();
        initDevice();
        // eltador is kept in m_app across activity instances so map data survives. A reused one is
        // rebound to this view and handler.
        if (m_app.eltador == null)
        {
            eltador = new Legee7EltadorMapPage(mHandler,mapView,mLEGEEDevice);
            m_app.eltador = eltador;
        }
        else
        {
            m_app.eltador.setViewAndHander(mapView,mHandler);
            eltador = (Legee7EltadorMapPage)m_app.eltador;
        }
        // The listener is set after eltador is bound, and cleared again in backprocess.
        eltador.m_Context = m_app.mainControlContext;
        eltador.setListener(eltadorListener);

        // Event wiring comes after eltador is bound, since the handlers call into eltador and
        // mLEGEEDevice.
        initEvent();
        initRemoteEvent();

        initMapPageLanguage();
        eltador.createMapObj7NoDocker();

    }



    @Override
    protected void initDevice() {
        super.initDevice();
        updateUIByDevice();
    }



    /**
     * The command chosen by the last processRemoteCommand call; the dispatch methods, doCommand
     * and the hit dialog all read it instead of taking a parameter.
     */
    int nRemoteTaskCommand;
    /**
     * Picks how a remote command reaches the device. A paused device that accepts this task as a
     * resume gets the command at once. A device with no running task goes through
     * dispatchCommandAskStartFromDocker. A device already running the same task gets it at once. A
     * different task while one runs asks the user first through the hit dialog, posted to the main
     * thread.
     */
    private void processRemoteCommand(int nTask)
    {
        nRemoteTaskCommand = nTask;
        if (mLEGEEDevice.isTaskPause() && mLEGEEDevice.isTaskResume(nRemoteTaskCommand))
        {
            dispatchCommandDirect();
        }
        else
        {
            if (!mLEGEEDevice.isTaskRuning())
            {
                dispatchCommandAskStartFromDocker();
            }
            else
            {
                if (mLEGEEDevice.data_remote_task == nRemoteTaskCommand)
                {
                    dispatchCommandDirect();
                }
                else
                {
                    // Marking a direction press here tells remoteDirectionButoonUp not to start
                    // the pause timer, because the command waits on the dialog answer instead.
                    if (nTask == TASK_FORWARD || nTask == TASK_BACKWARD || nTask == TASK_LEFT || nTask == TASK_RIGHT) {
                        bRemoteShowDialog = true;
                    }
                    mHandler.sendEmptyMessage(handler_key.SHOW_REMOTE_HIT_DIALOG.ordinal());
                }
            }
        }
    }
    /**
     * Reuses one dialog object and rebinds both listeners on every show, so the handlers act on
     * the current nRemoteTaskCommand.
     */
    private void showRemoteHitDialog()
    {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                    .setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView errMessageView = (TextView)window.findViewById(R.id.err_message);
        errMessageView.setText(m_app.getString("A5-4-201A01"));
        llNo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The isShowing check lets only the first tap act; a second tap after cancel does
                // nothing, so StopClean and dispatch are not repeated.
                if (dialog.isShowing())
                {
                    dialog.cancel();
                    // The running cleaning is stopped in eltador before the new command is
                    // dispatched.
                    eltador.StopClean();
                    dispatchCommand();
                }
            }
        });

    }


    /**
     * Sends the chosen task to the device. Direction keys go through sendRepeatCommand, which
     * sends only after a press that passed the click gate. Other tasks are sent and then start the
     * progress wait that updateRobotRemoteTask clears.
     */
    private void dispatchCommandDirect() {
        Log.d("Nice7", "dispatchCommandDirect" + nRemoteTaskCommand);
        switch (nRemoteTaskCommand) {
            case TASK_FORWARD:
            case TASK_BACKWARD:
            case TASK_LEFT:
            case TASK_RIGHT:
                sendRepeatCommand();
                break;
            default:
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                startWaitingRemoteTask(nRemoteTaskCommand);
                break;
        }

    }
    /**
     * Used when no task is running. Auto clean and coast go through checkStartFromDocker with
     * bFromRemote true, so doCommand sends the remote task code. Direction keys and the rest
     * behave as in dispatchCommandDirect.
     */
    private void dispatchCommandAskStartFromDocker() {
        Log.d("Nice7", "dispatchCommandDirect" + nRemoteTaskCommand);
        switch (nRemoteTaskCommand) {
            case TASK_AUTOCLEAN:
            case TASK_COAST:
                checkStartFromDocker(true);
                break;
            case TASK_FORWARD:
            case TASK_BACKWARD:
            case TASK_LEFT:
            case TASK_RIGHT:
                sendRepeatCommand();
                break;
            default:
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                startWaitingRemoteTask(nRemoteTaskCommand);
                break;
        }

    }
    /**
     * Used after the user confirms stopping the current task. A direction key is sent and then
     * followed at once by TASK_PAUSE, giving a single step instead of continuous motion.
     * lastClickTime is stamped so the next press must wait the 600 ms gate.
     */
    private void dispatchCommand() {
        Log.d("Nice7", "dispatchCommand" + nRemoteTaskCommand);
        switch (nRemoteTaskCommand) {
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
                break;
        }

    }
    /**
     * Click gate with a 600 ms window. Example: lastClickTime 1000, a press at 1500 gives 500,
     * which is not over 600, so it returns false and keeps 1000; a press at 1700 gives 700,
     * returns true and moves lastClickTime to 1700. The timers and dispatchCommand also stamp
     * lastClickTime, so each of them restarts the window.
     */
    public Boolean isVaildClick()
    {
        boolean bValid = false;
        long time =  System.currentTimeMillis();
        if (time - lastClickTime > 600) {
            lastClickTime = time;
            bValid = true;
            Log.d("Nice7", "isVaildClick");
        }
        return bValid;
    }

    private void initRemoteEvent() {
        btnRemoteBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                viewFliper.setDisplayedChild(0);
            }
        });
        btnGoRemote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                processRemoteCommand(TASK_AUTOCLEAN);
                // running is set to 1 after each remote command button.
                running = 1;

            }
        });
        btnCoastRemote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                processRemoteCommand(TASK_COAST);
                running = 1;

            }
        });
        btnSparyRemote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mLEGEEDevice.sparyCommand();
            }
        });
        btnHomeRemote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                processRemoteCommand(TASK_HOME);
                running = 1;

            }
        });
        // Direction buttons use raw touch events so that press and release can be tracked;
        // returning true keeps the later events of the gesture, such as ACTION_UP, coming to this
        // listener.
        btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(TASK_LEFT);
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
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(TASK_RIGHT);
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
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(TASK_FORWARD);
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
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(TASK_BACKWARD);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                return true;
            }
        });
        // Stop acts on release only; the press just shows the pressed pad image.
        btnStopRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (bRemoteInLanMode) {
                            changeRemotePadImage(R.drawable.remote_stop_p);
                        } else {
                            changeRemotePadImage(R.drawable.remote_stop_p);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        if (bRemoteInLanMode) {
                            changeRemotePadImage(R.drawable.remote_pad_n);
                        } else {
                            changeRemotePadImage(R.drawable.remote_pad_n);
                        }
                        // Stop goes through processRemoteCommand, so while another task runs the
                        // user is asked before anything is sent.
                        processRemoteCommand(TASK_STOP);
                        break;
                }
                return true;
            }
        });

        // The water toggle is ignored while the device reports the switch disabled. Otherwise the
        // command is sent and the local data_remote_water flag is flipped, so the icon changes at
        // once; UpdateUI later sets the icon again from device data.
        btnWaterRemote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (mLEGEEDevice.isWaterSwitchDisable())
                {
                    return;
                }
                boolean bWaterOn = !mLEGEEDevice.data_remote_water;
                mLEGEEDevice.waterCommand(bWaterOn);
                mLEGEEDevice.data_remote_water = bWaterOn;

                if (bWaterOn) {
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
                } else {
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
                }
                running = 1;

            }
        });
        btnEchoRemote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mLEGEEDevice.echoCommand();
            }
        });
        btnParallelRemote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                processRemoteCommand(TASK_SCAN);
                running = 1;

            }
        });
    }

    /**
     * Press and hold state for the direction keys. bValidDirectionCommand says the current press
     * passed the click gate, or was revived by a timer. sendPauseTimer holds the pending pause
     * after a release, and sendDirectionTimer the pending re-send while a key is held.
     * nLastDirectionKey is the last key released with a valid command, and nCurrentDirectionKey is
     * the key held now, -1 when none.
     */
    Boolean bValidDirectionCommand = false;
    Timer sendPauseTimer = null;
    Timer sendDirectionTimer = null;
    int nLastDirectionKey = -1;
    int nCurrentDirectionKey = -1;
    boolean bRemoteInLanMode = false;
    boolean bRemoteShowDialog = false;
    /**
     * Called on press. It shows the pressed image, runs the click gate and marks the key as held.
     * If the same key is pressed again while its pause is still pending (within 500 ms of
     * release), the pause is cancelled and the press counts as valid, so the robot keeps moving
     * without a new command. Otherwise the command goes through processRemoteCommand.
     */
    public void remoteDirectionButoonDown(int nKey) {
        Log.d("Nice7", " remoteDirectionButoonDown "+nKey);
        boolean bInLanMode = bRemoteInLanMode;
            switch (nKey) {
                case TASK_FORWARD:
                    if (bInLanMode) {
                        changeRemotePadImage(R.drawable.remote_forward_p);
                    } else {
                        changeRemotePadImage(R.drawable.remote_forward_p);
                    }
                    break;
                case TASK_BACKWARD:
                    changeRemotePadImage(R.drawable.remote_backward_p);
                    break;
                case TASK_LEFT:
                    if (bInLanMode) {
                        changeRemotePadImage(R.drawable.remote_left_p);
                    } else {
                        changeRemotePadImage(R.drawable.remote_left_p);
                    }
                    break;
                case TASK_RIGHT:
                    if (bInLanMode) {
                        changeRemotePadImage(R.drawable.remote_right_p);
                    } else {
                        changeRemotePadImage(R.drawable.remote_right_p);
                    }
                    break;
                default:
                    break;
            }
        // The gate result decides whether sendRepeatCommand actually sends and whether release
        // starts a pause.
        bValidDirectionCommand = isVaildClick();
        bRepeatCommand = true;
        nCurrentDirectionKey = nKey;
        if (nCurrentDirectionKey == nLastDirectionKey)
        {
            Log.d("Nice7", " nCurrentDirectionKey == nLastDirectionKey "+nCurrentDirectionKey);
            if (sendPauseTimer != null)
            {
                Log.d("Nice7", " sendPauseTimer != null "+nCurrentDirectionKey);
                cancelPauseTimer();
                bValidDirectionCommand = true;
            }
            else
            {
                Log.d("Nice7", " sendPauseTimer == null "+nCurrentDirectionKey);
                processRemoteCommand(nKey);
            }
        }
        else
        {
            // A different key pressed while a pause is pending sends nothing now. When that pause
            // fires, sendPauseCommand sees a held key and starts the direction timer, which sends
            // this key 500 ms later.
            if (sendPauseTimer != null)
            {
                Log.d("Nice7", " 不同Key sendPauseTimer != null "+nCurrentDirectionKey);
            }
            else
            {
                Log.d("Nice7", " 不同Key sendPauseTimer == null "+nCurrentDirectionKey);
                processRemoteCommand(nKey);
            }
        }


    }





    /**
     * True from press to release of a direction key; updateRemotePad leaves the pad image alone
     * while it is set, so the pressed image stays.
     */
    boolean bRepeatCommand = false;
    /**
     * Called on release. Under the same lock the timers use, it records the key as last only if
     * its command was valid, and it clears the held key. A valid press then schedules a pause 500
     * ms later, unless the press opened the confirm dialog. An invalid press only cancels any
     * pending direction re-send. bRemoteShowDialog is cleared at the end so it applies to a single
     * press.
     */
    public void remoteDirectionButoonUp()
    {
        Log.d("Nice7", " remoteDirectionButoonUp "+nCurrentDirectionKey);
        synchronized(this) {
            if (bRemoteInLanMode) {
                changeRemotePadImage(R.drawable.remote_pad_n);
            } else {
                changeRemotePadImage(R.drawable.remote_pad_n);
            }
            changeRemotePadImage(R.drawable.remote_pad_n);
            if (bValidDirectionCommand)
            {
                nLastDirectionKey = nCurrentDirectionKey;
            }
            else
            {
                nLastDirectionKey = -1;
            }
            nCurrentDirectionKey = -1;
            bRepeatCommand = false;
        }
        if (bValidDirectionCommand)
        {
            Log.d("Nice7", " bValidDirectionCommand "+nCurrentDirectionKey);
            // Stamping the time here restarts the 600 ms gate from the release, not from the
            // press.
            lastClickTime = System.currentTimeMillis();
            if (!bRemoteShowDialog) {
                startPauseTimer();
            }
        }
        else
        {
            Log.d("Nice7", " not bValidDirectionCommand "+nCurrentDirectionKey);

            if (sendDirectionTimer != null)
            {
                cancelDirectionTimer();
            }
        }
        bRemoteShowDialog = false;
    }
    /**
     * Recycles the previous pad bitmap before decoding the next one, so at most one decoded pad
     * image is held; the new bitmap is set on remote_main right after.
     */
    private void changeRemotePadImage(int drawableID)
    {
        if (remotePadBitmap != null)
        {
            remotePadBitmap.recycle();
            remotePadBitmap =null;
        }
        remotePadBitmap = BitmapFactory.decodeResource(this.getResources(), drawableID);
        remote_main.setImageBitmap(remotePadBitmap);
    }



    Bitmap remotePadBitmap = null;

    /**
     * True only when view_state is Init_Done; the main-pad buttons ignore input in every other
     * state, that is while a map is being fetched.
     */
    private boolean isInitDone()
    {
        boolean bInitDone = false;
        switch (view_state) {
            case Init_Done:
                {
                    bInitDone = true;
                }
                break;
            default:
                break;
        }
        return bInitDone;
    }



    private void initEvent() {
        // The toolbar back arrow follows the same path as the back key on the map page.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backprocess();
            }
        });
        iv_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onCancelSaveMap();
            }
        });
        iv_save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onSaveMap();
            }
        });
        // Home and stop send their commands directly, without the confirm dialog used on the
        // remote pad, and then wait for the task change with progress shown.
        btnHome.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!isInitDone()) return;
                if (isProgress()) return;
                mLEGEEDevice.homeCommand();
                startWaitingRemoteTask(TASK_HOME);
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!isInitDone()) return;
                if (isProgress()) return;
                mLEGEEDevice.stopCleanCommand();
                startWaitingRemoteTask(TASK_STOP);
            }
        });

        // The large start button on the hit view does nothing while cleaning is under way or the
        // device is working. On release it restarts the kind of task that is active, falling back
        // to auto clean. This repeats the choice made in processGoBtnEvent, except that with no
        // active task it sends auto clean directly.
        btnplayhit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) return true;
                if (isProgress()) return true;
                if (mapInitConfig.bCleaning == 1 || isDeviceWorking())
                {
                    return true;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        btnplayhit.setImageResource(R.drawable.map_start_cleaning_p);
                        break;

                    case MotionEvent.ACTION_UP:
                        btnplayhit.setImageResource(R.drawable.map_start_cleaning_n);
                        if (activeEltadorTask != null)
                        {
                            if (activeEltadorTask.isParallelScanTask())
                            {
                                processRemoteCommand(TASK_SCAN);
                            }
                            else if (activeEltadorTask.isCoastTask())
                            {
                                processRemoteCommand(TASK_COAST);
                            }
                            else  if (activeEltadorTask.isStrongTask())
                            {
                                processRemoteCommand(TASK_STRONG);
                            }
                            else  if (activeEltadorTask.isPolishTask())
                            {
                                processRemoteCommand(TASK_POLISH);
                            }
                            else  if (activeEltadorTask.isSpotTask())
                            {
                                processRemoteCommand(TASK_SPOT);
                            }
                            else
                            {
                                mLEGEEDevice.autoCleanCommand();
                                startWaitingRemoteTask(TASK_AUTOCLEAN);
                            }
                        }
                        else
                        {
                            mLEGEEDevice.autoCleanCommand();
                            startWaitingRemoteTask(TASK_AUTOCLEAN);
                        }
                        break;
                }
                return true;
            }
        });
        btnGo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!isInitDone()) return;
                if (isProgress()) return;
                processGoBtnEvent();
            }
        });
        // The edit button acts on release only, after init is done and no progress is shown.
        btnCleanMode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) return true;
                if (isProgress()) return true;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        btnCleanMode.setImageResource(R.drawable.remote_edit_p);
                        break;

                    case MotionEvent.ACTION_UP:
                        btnCleanMode.setImageResource(R.drawable.remote_edit_n);
                        processMapEditBtnEvent();
                        break;
                }
                return true;
            }
        });

        // Switches the flipper to child 1, the remote pad; btnRemoteBack and onBackPressed return
        // to child 0.
        remoteview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) return true;
                if (isProgress()) return true;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_p);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_n);
                        viewFliper.setDisplayedChild(1);
                        break;
                }
                return true;
            }
        });


    }
    /**
     * Restarts the same kind of task that is active, so the main go button resumes scan, coast,
     * strong, polish or spot. Any other active task is restarted as auto clean with a direct
     * command. With no active task it uses checkStartFromDocker(false), which also sends auto
     * clean.
     */
    public void processGoBtnEvent()
    {
        if (activeEltadorTask != null)
        {
            if ( activeEltadorTask.isParallelScanTask())
            {
                processRemoteCommand(TASK_SCAN);
            }
            else  if ( activeEltadorTask.isCoastTask())
            {
                processRemoteCommand(TASK_COAST);
            }
            else    if (activeEltadorTask.isStrongTask())
            {
                processRemoteCommand(TASK_STRONG);
            }
            else  if (activeEltadorTask.isPolishTask())
            {
                processRemoteCommand(TASK_POLISH);
            }
            else  if (activeEltadorTask.isSpotTask())
            {
                processRemoteCommand(TASK_SPOT);
            }
            else
            {
                mLEGEEDevice.autoCleanCommand();
                startWaitingRemoteTask(TASK_AUTOCLEAN);
            }
        }
        else
        {
            checkStartFromDocker(false);
        }
    }
    /**
     * The backward key is enabled only when the device is reachable on the LAN; otherwise it is
     * disabled and a message is shown.
     */
    public void processRemoteButtonbyNetState() {
        boolean bInLanMode = mLEGEEDevice.isLAN();
        bRemoteInLanMode = bInLanMode;
        if (bInLanMode) {
            changeRemotePadImage(R.drawable.remote_pad_n);
        } else {
            changeRemotePadImage(R.drawable.remote_pad_n);
        }
        btnBackwardRemote.setEnabled(bInLanMode);
        if (!bInLanMode)
        {
            showFailMsg(m_app.getString("A5-4-200A02"));
        }
    }

    /*
    处理View
     */
    public void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewFliper = (ViewFlipper) findViewById(R.id.myViewFlipper);
        viewFliper.setDisplayedChild(0);
        mapView = (Legee7DrawMapView) findViewById(R.id.mapView);
        remoteview = (ImageView) findViewById(R.id.btnremote);
        batteryDisplay = (TextView) findViewById(R.id.tx_battery);
        workHourDisplay = (TextView) findViewById(R.id.tx_time);
        workAreaDiaplay = (TextView) findViewById(R.id.tx_aear);
        runStatus = (TextView) findViewById(R.id.tx_status);
        statusRobot = (TextView) findViewById(R.id.tx_roobot_status);
        statusWaterTank = (ImageView) findViewById(R.id.im_drop);
        statusTrashCan = (ImageView) findViewById(R.id.im_map);
        sensorid = (ImageView) findViewById(R.id.sensorid);

        btnHome = (ImageView) findViewById(R.id.btnhome);
        btnStop = (ImageView) findViewById(R.id.btnstop);

        btnGo = (ImageView) findViewById(R.id.btnplay);
        btnCleanMode = (ImageView) findViewById(R.id.btncleanmode);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        hitView = (RelativeLayout) findViewById(R.id.hitLayout);
        btnplayhit = (ImageView) findViewById(R.id.btnplayhit);

        tvSaveMap = (TextView) findViewById(R.id.tvSaveMap);
        iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
        iv_save = (ImageView) findViewById(R.id.iv_save);
        savemap_msg = (RelativeLayout) findViewById(R.id.savemap_msg);
        iv_child_lock = (ImageView) findViewById(R.id.iv_child_lock);
        layoutTip = (RelativeLayout) findViewById(R.id.layoutTip);
        tvTip = (TextView)findViewById(R.id.tvTip);
        updateMapEditBtn();
    }
    public void initRemoteView() {
        btnRemoteBack = (ImageView) findViewById(R.id.btnBack);
        btnHomeRemote = (ImageView) findViewById(R.id.btnhomeRemote);

        btnEchoRemote = (ImageView) findViewById(R.id.btnechoRemote);
        btnWaterRemote = (ImageView) findViewById(R.id.btnwaterRemote);
        btnGoRemote = (ImageView) findViewById(R.id.btngoRemote);
        btnSparyRemote = (ImageView) findViewById(R.id.btnsparyRemote);
        btnCoastRemote = (ImageView) findViewById(R.id.btncoastRemote);
        btnParallelRemote = (ImageView) findViewById(R.id.btnparallelRemote);

        btnLeftRemote= (ImageView) findViewById(R.id.btn_leftRemote);
        btnRightRemote = (ImageView) findViewById(R.id.btn_rightRemote);
        btnForwardRemote = (ImageView) findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = (ImageView) findViewById(R.id.btn_backwardRemote);
        btnStopRemote = (ImageView) findViewById(R.id.btn_stopRemote);

        remote_main = (ImageView) findViewById(R.id.remote_main);
        // The remote page title comes from the app's string table, not from resources.
        toolbar_title_remote = (TextView) findViewById(R.id.toolbar_title_remote) ;
        toolbar_title_remote.setText(m_app.getString("A5-4-200C01"));


    }

    /**
     * Used while the robot cleans. When the refresh check says the data is stale and that fetch is
     * not already running, it posts a query 1000 ms later with bQueryFromCleaning set, so the
     * reply only refreshes the stored data and returns to Init_Done without restarting a map
     * download. The cleaning variant is used where wall editing during cleaning is supported;
     * otherwise the plain combine data is used, and only when full location is supported.
     */
    public void checkUpdateCombineData()
    {
        SDKLog.c("Nice71000000 checkUpdateCombineData ");
        if (isSupportCleaninEditWall()) {
            if (isNeedReloadCleaningCombineData()) {
                if (view_state != Control_View_State.Get_Cleaning_Combine_Data) {
                    bQueryFromCleaning = true;
                    bQueryCombineFromEdit = false;
                    mHandler.sendEmptyMessageDelayed(handler_key.QUERY_CLEANING_COMBINE_DATA.ordinal(),1000);
                    SDKLog.c("Nice71000000 sendEmptyMessageDelayed(handler_key.QUERY_CLEANING_COMBINE_DATA queryCombineData >>");
                }
                else
                {
                    SDKLog.c("Nice7已經在抓 queryCleaningCombineData  checkUpdateCombineData::isNeedReloadCleaningCombineData  >>");
                }
            }
        } else {
            if (isSupportFullLocation()) {
                if (isNeedReloadCombineData()) {
                    if (view_state != Control_View_State.Get_Combine_Data) {
                        bQueryFromCleaning = true;
                        bQueryCombineFromEdit = false;
                        SDKLog.c("Nice71000000 sendEmptyMessageDelayed(handler_key.QUERY_COMBINE_DATA queryCombineData >>");
                        mHandler.sendEmptyMessageDelayed(handler_key.QUERY_COMBINE_DATA.ordinal(),1000);
                    }
                    else
                    {
                        SDKLog.c("Nice7已經在抓queryCombineData  checkUpdateCombineData::isNeedReloadCombineData  >>");
                    }
                }
            }
        }
    }

    /**
     * Handles each data point the device marks as updated, in a fixed order. The remote task is
     * applied before the config, and the config before the posture batch, because the posture
     * branch reads mapInitConfig.bCleaning, which addConfigData may have just replaced.
     */
    public void updateDatPoint()
    {

        if (mLEGEEDevice.isRemoteTaskUpdate()){
            updateRobotRemoteTask(mLEGEEDevice.data_remote_task);
        }

        if (mLEGEEDevice.isInitialMapConfigUpdate()){
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }

        // The static map config reply arrives in data_user_command; addStaticMapConfigData acts on
        // it only in Quary_Static_Map.
        if (mLEGEEDevice.isQueryStaticMapUpdate()){
            //						先處理config
            bWaitingUserCommand = false;
            addStaticMapConfigData(mLEGEEDevice.data_user_command);
        }

        // All-map info is used only when showSaveMap asked for it; the flag is cleared first so a
        // repeated update does not open the select page twice.
        if (mLEGEEDevice.isAskAllMapInfoUpdate()){
            if (bAskMaInfopData)
            {
                bAskMaInfopData = false;
                addAllMapData(mLEGEEDevice.data_user_command);
            }
        }

        if (mLEGEEDevice.isAskZoneMapInfoUpdate()){
            bWaitingUserCommand = false;
        }

        if (mLEGEEDevice.isAskDynamicUpdate()){
            bWaitingUserCommand = false;
            askDynamicUpdateDone();
        }

        if (mLEGEEDevice.isSaveMapInfoUpdate()){
            bWaitingUserCommand = false;
            saveeMapUpdate(mLEGEEDevice.data_user_command);
        }
        // Posture batches are ignored until the first load finishes, and also while a combine
        // fetch is running. After that they trigger a refresh: during cleaning, unless the static
        // map is being fetched; when stopped, through checkStopCombineData.
        if (mLEGEEDevice.isPostureBatchUpdate()) {
            SDKLog.c("Nice71000000 isPostureBatchUpdate bInitDone=>>"+bInitDone);
            if (bInitDone) {
                if (isInGetCombineDataState())          //已經在抓了
                {
                    SDKLog.c("Nice71000000 isInGetCombineDataState>>");
                } else {

                    if (mapInitConfig.bCleaning == 1) {
                        if (view_state == Control_View_State.Get_Static_Map_Data) {
                            SDKLog.c("Nice71000000 isPostureBatchUpdate view_state== Get_Static_Map_Data");
                        } else {
                            SDKLog.c("Nice71000000 isPostureBatchUpdate checkUpdateCombineData");
                            checkUpdateCombineData();
                        }
                    }
                    else
                    {
                        SDKLog.c("Nice71000000 isPostureBatchUpdate checkStopCombineData");
                        checkStopCombineData();
                    }
                }
            }
        }
        // Dynamic map updates during a static map fetch are only logged; otherwise the shift index
        // is copied from eltador and the download flow restarts.
        if (mLEGEEDevice.isDynamicMapDataUpdate()) {
            if (view_state == Control_View_State.Get_Static_Map_Data) {
                Log.d("Nice7", "1000000 addDynamicMapData view_state== Get_Static_Map_Data");
            } else {
                Log.d("Nice7", "1000000 addDynamicMapData");
                nMapShiftIndex = eltador.nMapShiftIndex;
                processRobotCleanStatus();
            }
        }

        if (mLEGEEDevice.isCombineDataUpdate()){
            addCombineData(mLEGEEDevice.data_user_command_binary);
        }

        if (mLEGEEDevice.isWorkStateUpdate()){
            updateRobotWorkState(mLEGEEDevice.data_status_work_state);
        }

    }
    /**
     * Used when the robot is stopped. It does nothing while the zone map is being fetched. It
     * prefers the combine data and falls back to the cleaning combine data, and it skips a query
     * that is already running. With both flags cleared, addCombineData continues into the normal
     * download path instead of only refreshing.
     */
    public void checkStopCombineData()
    {
        SDKLog.c("Nice72000000 checkStopCombineData >>");
        if (view_state == Control_View_State.Get_Zone_Map_Data) {
            SDKLog.c("Nice72000000 checkStopCombineData >> view_state ==Get_Zone_Map_Data ");
        } else {
            if (isNeedReloadCombineData()) {
                if (view_state != Control_View_State.Get_Combine_Data) {
                    bQueryCombineFromEdit = false;
                    bQueryFromCleaning = false;
                    queryCombineData();
                }
                else
                {
                    SDKLog.c("Nice7已經在抓queryCombineData  checkStopCombineData::isNeedReloadCombineData  >>");
                }
            }
            else
            {
                if (isNeedReloadCleaningCombineData()) {
                    if (view_state != Control_View_State.Get_Cleaning_Combine_Data) {
                        bQueryCombineFromEdit = false;
                        bQueryFromCleaning = false;
                        queryCleaningCombineData();
                    }
                    else
                    {
                        SDKLog.c("Nice7已經在抓 queryCleaningCombineData  checkStopCombineData::isNeedReloadCleaningCombineData  >>");
                    }
                }
            }
        }
    }
    /**
     * Runs on the thread that created the activity, the main thread, so timer and SDK callbacks
     * post here to touch views. msg.what must be a handler_key ordinal, because it is used
     * directly as an index into values().
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (handler_key.values()[msg.what]) {

                case UPDATE_UI: //更新 UI
                {
                    UpdateUI();
                }
                break;
                case DISCONNECT:
                {
                    toastDeviceDisconnectAndExit();
                }
                break;
                case UPDATE_VIEW: //畫 MAP
                {
                    UpdateView();
                }
                break;
                case SHOW_REMOTE_HIT_DIALOG:
                {
                    showRemoteHitDialog();
                }
                break;
                case QUERY_STATIC_MAP:
                {
                    queryStaticMap();
                }
                break;
                case HIDE_HIT_VIEW:
                {
                    doHideHitView();
                }
                break;
                case SHOW_HIT_VIEW:
                {
                    doShowHitView();
                }
                break;
                case SHOW_ROBOT_STATUS:
                {
                    showRobotStatusDialog();
                }
                break;
                case UPDATE_REMOTE_PAD:
                {
                    updateRemotePad();
                }
                break;
                case SHOW_SAVE_MAP_OK:
                {
                    onSaveMapOK();
                }
                break;
                case QUERY_COMBINE_DATA:
                {
                    queryCombineData();
                }
                break;
                case QUERY_CLEANING_COMBINE_DATA:
                {
                    queryCleaningCombineData();
                }
                break;
                case HIDE_TIP:
                {
                    hidTipMessage();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Refreshes the data points first, then redraws the status icons, battery, time, area and
     * status texts from the device fields, which didReceiveData has just updated under
     * lockDataPoint.
     */
    private void UpdateUI() {
        updateDatPoint();

        if (this.mLEGEEDevice.data_status_water_tank == WATER_TANK_FULL) {
            statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_ok);
        } else if (this.mLEGEEDevice.data_status_water_tank == WATER_TANK_EMPTY) {
            statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_empty);
        } else if (this.mLEGEEDevice.data_status_water_tank == WATER_TANK_STUCK) {
            statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_fail);
        }
        if (this.mLEGEEDevice.data_status_trash_can == TRASH_CAN_NORMAL) {
            statusTrashCan.setImageResource(R.drawable.map_remind_icon_dustbox_normal);
        } else if (this.mLEGEEDevice.data_status_trash_can == TRASH_CAN_FULL) {
            statusTrashCan.setImageResource(R.drawable.map_remind_icon_dustbox_full);
        } else if (this.mLEGEEDevice.data_status_trash_can == TRASH_CAN_STUCK) {
            statusTrashCan.setImageResource(R.mipmap.map_dust01);
        } else if (this.mLEGEEDevice.data_status_trash_can == TRASH_CAN_NOHEPA) {
            statusTrashCan.setImageResource(R.mipmap.map_dust04);
        }
        // The child-lock icon is only ever made visible here; when the feature is not supported it
        // keeps whatever visibility the layout gave it.
        if (mLEGEEDevice.isSupportChildLock(getFutureVersion())) {
            iv_child_lock.setVisibility(View.VISIBLE);
        }
        if(mLEGEEDevice.data_mode_child_lock==1)
        {
            iv_child_lock.setImageResource(R.drawable.child_lock_locked);
        }else{
            iv_child_lock.setImageResource(R.drawable.child_lock_unlocked);
        }
        batteryDisplay.setText(this.mLEGEEDevice.data_status_battery_level + getString(R.string.battery_unit));
        // data_status_this_work_hour is split into a quotient and remainder by 60. Example: 135
        // gives h 2 and min 15, shown as 2 with time_min_unit followed by 15 with time_sec_unit;
        // 45 gives h 0, so only 45 with time_sec_unit is shown.
        int h = this.mLEGEEDevice.data_status_this_work_hour / 60;
        int min = this.mLEGEEDevice.data_status_this_work_hour % 60;


        String time = "";
        if (h > 0) {
            time += h + getString(R.string.time_min_unit);
        }
        time += min + getString(R.string.time_sec_unit);
        workHourDisplay.setText(time);
        workAreaDiaplay.setText(m_app.getScanAreaString(this.mLEGEEDevice.data_status_mopped_area));
        switch (mLEGEEDevice.data_status_work_state) {
            case 0:
                runStatus.setText(m_app.getString("A5-400T10"));
                break;
            case 1:
                runStatus.setText(m_app.getString("A5-400T47"));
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
            // In the docked state, a robot status of 1 picks a different status text from the
            // plain docked text.
            case 5:
                if (mLEGEEDevice.data_status_robot_status == 1)
                {
                    runStatus.setText(m_app.getString("A5-400T34"));
                }
                else
                {
                    runStatus.setText(m_app.getString("A5-400T15"));
                }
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
        }
        // stop mirrors whether the last reported remote task is TASK_STOP.
        if (mLEGEEDevice.data_remote_task == TASK_STOP) {
            stop = true;
        } else {
            stop = false;
        }

        Log.d("Static Map", "mLEGEEDevice.mLEGEEDevice.data_remote_task=" + mLEGEEDevice.data_remote_task);
        Log.d("Static Map", "stop=" + stop);
        updateStatusRobotStatus(this.mLEGEEDevice.data_status_robot_status);

        updateMapEditBtn();
        // A custom water-off setting forces the spray icon off whatever data_remote_water says.
        if (mLEGEEDevice.isCustomWaterOff())
        {
            btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
        }
        else{
            if (this.mLEGEEDevice.data_remote_water) {
                btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
            } else {
                btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
            }
        }

    }

    /**
     * Called when the device is ready. The heartbeat stops while the page loads and starts again
     * in eltadorReadyForNextTask or on leaving.
     */
    @Override
    public void doMainJob() {
        // Heartbeat is stopped before any map query so the page load is not interleaved with it.
        stopHeartbeat();
        updateRemotePad();
        bAskForSaveMap = false;
        nGetMapRetry = 0;
        // The map-edit and wall-edit flags from m_app are one-shot: they are cleared here on the
        // first main job after returning from the editor.
        Boolean bCleaningEdit = true;
        if (m_app.bCleaningWallEditing)
        {
            m_app.bCleaningWallEditing = false;
            bCleaningEdit = false;
            // Returning from wall editing restarts cleaning with the same task kind, except in the
            // charging-reclean state.
            if (mLEGEEDevice.data_status_work_state != WORK_STATE_CHARGING_RECLEAN) {
                processGoBtnEvent();
            }
        }
        if (m_app.bGotoMapEditing)
        {
            bCleaningEdit = false;
            m_app.bGotoMapEditing = false;
        }
        // When a refresh of the combine data is needed, the query is sent and the method returns;
        // addCombineData or addCleaningCombineData then continues to processRobotCleanStatus.
        // bQueryFromCleaning is cleared so that reply is not treated as a refresh only.
        if (isSupportCleaninEditWall())
        {
            bQueryFromCleaning = false;
            if (bCleaningEdit)
            {
                if (isNeedReloadCleaningCombineData()) {
                    queryCleaningCombineData();
                    return;
                } else {
                    processRobotCleanStatus();
                }
            }
            else
            {
                if (isNeedReloadCleaningCombineData()) {
                    queryCleaningCombineData();
                    return;
                } else {
                    processRobotCleanStatus();
                }
            }
        } else {
            if (isNeedReloadCombineData()) {
                queryCombineData();
                return;
            } else {
                processRobotCleanStatus();
            }
        }
    }

    /**
     * Last status passed to updateStatusRobotStatus, used to show each fault dialog once per
     * change; sRobotStatus is the text showRobotStatusDialog displays.
     */
    int nLastRobotStatus = -1;
    String sRobotStatus = "";

    /**
     * Sets the status label on every call, but opens a dialog only when the status differs from
     * nLastRobotStatus and is one of the dialog cases. OK, position success and unknown values
     * return early and still record the status, so a later fault shows its dialog again. Example:
     * stuck, stuck gives one dialog; stuck, OK, stuck gives two. The lock is shared with the
     * direction timers.
     */
    private void updateStatusRobotStatus(int nStatus) {
        synchronized(this) {
            String sDialogMsgId = "";
            String sID = "";
            Boolean bShowDialog = false;
            Log.d("9999", "updateStatusRobotStatus=" + nStatus);

            switch (nStatus) {
                case ROBOT_STATUS_OK:
                    statusRobot.setText("");
                    nLastRobotStatus = nStatus;
                    return;
                case ROBOT_STATUS_ROBOT_HERE:
                    sID = "A5-400A19";
                    break;
                case ROBOT_STATUS_LOW_BATTERY:
                    sID = "A5-400A20";
                    break;
                case ROBOT_STATUS_STUCK:
                    sID = "A5-400A21";
                    sDialogMsgId = "A5-401A06";
                    bShowDialog = true;
                    break;
                case ROBOT_STATUS_EMERGENCY_STOP:
                    sID = "A5-400A22";
                    sDialogMsgId = "A5-401A06";
                    bShowDialog = true;
                    break;
                case ROBOT_STATUS_STARTUP_FAIL:
                    sID = "A5-400A23";
                    break;
                case ROBOT_STATUS_FACTORY_FAIL:
                    sID = "A5-400A24";
                    break;
                case ROBOT_STATUS_HW_FAULT:
                    sID = "A5-400A25";
                    break;
                case ROBOT_STATUS_SENSOR_BLINDING:
                    sID = "A5-400T35";
                    sDialogMsgId = "A5-401A05";
                    bShowDialog = true;
                    break;
                case ROBOT_STATUS_LOW_BATTERY_CHARGING:
                    sID = "A5-400A20";
                    bShowDialog = true;
                    sDialogMsgId = "A5-400A33";
                    break;
                case ROBOT_STATUS_BUMPER_STUCK:
                    sID = "A5-400A21";
                    sDialogMsgId = "A5-401A01";
                    bShowDialog = true;
                    break;
                case ROBOT_STATUS_SIDE_BRUSH_STUCK:
                    sID = "A5-400A21";
                    sDialogMsgId = "A5-401A02";
                    bShowDialog = true;
                    break;
                case  ROBOT_STATUS_POSITION_ERROR:
                    sID = "A5-400T52";
                    break;
                // Position success shows the current map's name, or clears the label when no
                // current map is set.
                case ROBOT_STATUS_POSITION_SUCCESS:
                    if (m_app.nCurrentMapID != 0 && m_app.currentMapInfoObj != null) {
                        statusRobot.setText(m_app.currentMapInfoObj.sName);
                    } else {
                        statusRobot.setText("");
                    }
                    nLastRobotStatus = nStatus;
                    return;
                case ROBOT_STATUS_INSTALL_BOX:
                    sID = "A8800A15";

                    break;
                case ROBOT_STATUS_POSITION_ERROR2:
                    sID = "A5-400A26";
                    break;
                default:
                    statusRobot.setText("");
                    nLastRobotStatus = nStatus;
                    return;
            }
            Log.d("9999", "sID=" + sID);
            statusRobot.setText(m_app.getString(sID));

            if (nLastRobotStatus == nStatus)        //都不變
            {
                return;
            }

            nLastRobotStatus = nStatus;
            if (bShowDialog) {
                sRobotStatus = m_app.getString(sDialogMsgId);
                showRobotStatusDialog();
            }
        }

    }


    /**
     * Returns the device name; updateUIByDevice reads the name field directly instead.
     */
    private String getDeviceName() {
        return this.mLEGEEDevice.getName();
    }

    /**
     * nCurrentRemoteTask and nCurrentWorkState cache the last values applied so that repeated
     * reports are skipped; setting them to -1 forces the next report through.
     */
    String sImageRecodeTime = "";
    String sDataRecodeTime = "";
    int nCurrentRemoteTask = -1;
    int nCurrentWorkState = -1;

    boolean bQueryFromCleaning = false;

    /**
     * The local task object that follows the robot's current job and drives the button icons; at
     * most one exists, and it is stopped before it is replaced or cleared.
     */
    EltadorTask activeEltadorTask = null;

    /**
     * bInitDone stays false until eltadorReadyForNextTask, which blocks posture-driven refreshes
     * during setup. The cached task and work state are reset so the first updates are not ignored
     * as duplicates.
     */
    @Override
    protected void onResume() {
        Log.d("MainMap7Activity","6666.onResume:   ********************************************");
        super.onResume();
        bInitDone = false;
        // When the map selection flag is set, the map list page for this model opens instead of a
        // reload.
        if (m_app.bGotoSelectArtea)
        {
            if (mLEGEEDevice.isLegee7())
            {
                startActivity(new Intent(MainMap7Activity.this, MapListActivity.class));
            }
            else {
                startActivity(new Intent(MainMap7Activity.this, D7MapListActivity.class));
            }
        }
        else
        {
            nCurrentRemoteTask = -1;
            nCurrentWorkState = -1;
            if (activeEltadorTask != null)
            {
                activeEltadorTask  = null;
            }
            // Loading starts over from the network check state each time the page resumes.
            view_state = Control_View_State.Check_Device_Network_Status;
            processViewState();
        }
    }
    @Override
    protected void onStop(){
        Log.d("MainMap7Activity","6666 .onStop: ********************************************");
        super.onStop();
    }
    /**
     * Detaches from the device and resets eltador so that no callbacks reach a paused page.
     */
    public void stopTask()
    {
        if (mLEGEEDevice != null)
        {
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);
        }
        if (activeEltadorTask != null)
        {
            activeEltadorTask.stopTask();
            activeEltadorTask  = null;
        }
        eltador.initEltadorState();
        nCurrentRemoteTask = -1;
        nCurrentWorkState = -1;
    }

    @Override
    protected void onPause() {
        Log.d("MainMap7Activity","6666 .onPause: ********************************************");
        super.onPause();
        // Callbacks are detached on pause, so updates that arrive while the page is hidden do not
        // reach the map state.
        stopTask();

    }

    @Override
    protected void onDestroy() {
        Log.d("MainMap7Activity","6666 .onDestroy: ********************************************");
        // Only the view and handler bindings are cleared here; eltador itself stays in m_app.
        if (eltador != null)
        {
            eltador.setViewAndHander(null,null);
            eltador.setListener(null);
        }
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }
    /**
     * Shown on the DISCONNECT message; the activity then finishes.
     */
    private void toastDeviceDisconnectAndExit() {
        String deviceDisconnectToast = "连接已断开";
        Toast.makeText(this, deviceDisconnectToast, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Before the first status is read, only replies with sn 100 are processed and all other data
     * is dropped. Parsing and UI refresh happen under lockDataPoint; the refresh runs inline on
     * the main thread and is posted otherwise. The first accepted reply calls getStatusFinish.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (!bGetStatusOK && sn != 100) {
            return;
        }
        synchronized(lockDataPoint)
        {
            super.didReceiveData(result, device, dataMap, sn);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                UpdateUI();
            } else {
                mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            }
            if (!bGetStatusOK)
            {
                getStatusFinish();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // From the remote pad, back returns to the map page instead of leaving.
        if (this.viewFliper.getDisplayedChild() != 0){
            this.viewFliper.setDisplayedChild(0);
        }
        else
        {
            backprocess();
        }
    }
    /**
     * Leaves only when the progress allows cancelling. It unhooks the shared eltador from this
     * page's view, handler and listener, because eltador outlives the activity through m_app.
     */
    public void backprocess()
    {
        if (isCanCancelProgress()) {
            if (m_app.eltador != null)
            {
                m_app.eltador.setViewAndHander(null,null);
                m_app.eltador.setListener(null);
            }
            stopCheckMainJob();
            hideProgress();
            startHeartbeat();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void backMainPage() {


        Log.d("Nice7"," backMainPage");
       Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();

    }

    /**
     * eltador must hold the current device before the base class continues the ready sequence.
     */
    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7"," MainMap7Activity:deviceIsReadyForControl");

        eltador.setDevice(mLEGEEDevice);
        super.deviceIsReadyForControl();
    }
    /**
     * Runs on the main thread through the QUERY_STATIC_MAP message and hands the work to eltador's
     * own main job.
     */
    protected void queryStaticMap() {
        eltador.doMainJob();
    }
    /**
     * Updates the title, lets eltador reset for the lost device, then shows the disconnect dialog.
     */
    @Override
    protected void processDevicDisconnect() {
        updateUIByDevice();
        eltador.processDevicDisconnect();
        showDisconnectDialog(null);
    }




    @Override
    protected void updateUIByDevice() {
        toolbarTitle.setText(mLEGEEDevice.name);
    }

    /**
     * Schedules TASK_PAUSE 500 ms ahead, replacing any pending one so that at most one pause
     * waits. The TimerTask runs on the timer's own thread: it cancels its timer to end that thread
     * and posts the send to the main looper.
     */
    public void startPauseTimer()
    {
        synchronized (this) {
            Log.d("Nice7"," startPauseTimer");
            if (sendPauseTimer != null) {
                sendPauseTimer.cancel();
                sendPauseTimer = null;
                Log.d("Nice7"," startPauseTimer !=null");
            } else {
                Log.d("Nice7"," startPauseTimer ==null");
            }
            final Timer pauseTimer = new Timer();
            sendPauseTimer = pauseTimer;
            pauseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pauseTimer.cancel();
                    Log.d("Nice7", "startPauseTimer on timeout");
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendPauseCommand();
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Sends the pause. If a direction key is held again by now, a direction re-send is scheduled
     * 500 ms later; otherwise the last key is forgotten, so the next press of that key counts as
     * fresh.
     */
    public void sendPauseCommand()
    {
        Log.d("Nice7"," sendPauseCommand");
        synchronized(this) {
            sendPauseTimer = null;
            mLEGEEDevice.sendRemoteTaskCommand(TASK_PAUSE);

            if (nCurrentDirectionKey != -1) {
                Log.d("Nice7", " sendPauseCommand nCurrentDirectionKey = " + nCurrentDirectionKey);
                startDirectionTimer();
            } else {
                nLastDirectionKey = -1;
                Log.d("Nice7", " nLastDirectionKey=-1");
            }
            lastClickTime = System.currentTimeMillis();
        }
    }
    public void cancelPauseTimer()
    {
        Log.d("Nice7"," cancelPauseTimer");
        synchronized(this) {
            if (sendPauseTimer != null) {
                sendPauseTimer.cancel();
                sendPauseTimer = null;
            }
        }
    }

    /**
     * Same shape as startPauseTimer: one pending direction send at a time, fired 500 ms later on
     * the main thread.
     */
    public void startDirectionTimer()
    {
        synchronized (this) {
            Log.d("Nice7"," startDirectionTimer");
            if (sendDirectionTimer != null) {
                sendDirectionTimer.cancel();
                sendDirectionTimer = null;
                Log.d("Nice7"," startDirectionTimer !=null");
            } else {
                Log.d("Nice7"," startDirectionTimer ==null");
            }
            final Timer directionTimer = new Timer();
            sendDirectionTimer = directionTimer;
            directionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    directionTimer.cancel();
                    Log.d("Nice7", "startPauseTimer on timeout");
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendDirectionCommand();
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Sends the held key, if any, and marks the press valid so its release schedules a pause
     * again; this keeps a press and pause cycle going while the key stays held.
     */
    public void sendDirectionCommand()
    {
        Log.d("Nice7"," sendDirectionCommand");
        synchronized(this) {
            sendDirectionTimer = null;
            if (nCurrentDirectionKey != -1) {
                Log.d("Nice7", " sendDirectionCommand nCurrentDirectionKey = " + nCurrentDirectionKey);
                mLEGEEDevice.sendRemoteTaskCommand(nCurrentDirectionKey);
                bValidDirectionCommand =true;
            }
            lastClickTime = System.currentTimeMillis();
        }
    }
    public void cancelDirectionTimer()
    {
        Log.d("Nice7"," cancelDirectionTimer");
        synchronized(this) {
            if (sendDirectionTimer != null) {
                sendDirectionTimer.cancel();
                sendDirectionTimer = null;
            }
        }
    }
    /**
     * Sends the current direction task only if the press passed the click gate or was revived by a
     * timer; an invalid press sends nothing.
     */
    private void sendRepeatCommand() {
        Log.d("Nice7"," sendRepeatCommand bValidDirectionCommand="+bValidDirectionCommand);
        if (bValidDirectionCommand) {
            mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);

        }


    }

    /**
     * Returns the view state to Init_Done and clears eltador's static map flag.
     */
    public void eltadorReadyForSave() {
        view_state = Control_View_State.Init_Done;
        Log.d("Nice7"," eltadorReadyForSave ");
        eltador.bHasStaticMap = false;
    }

    /**
     * Common end of every map load path. It marks init done, hides progress, restarts the
     * heartbeat, rebuilds and redraws the map and updates the edit button. The hit view is shown
     * only when there is no clean map and the device is idle. It then compares the config snapshot
     * taken when the load began with the current config.
     */
    public void eltadorReadyForNextTask() {
        Log.d("Nice7"," eltadorReadyForNextTask ");
        view_state = Control_View_State.Init_Done;
        bInitDone = true;
        hideProgress();
        startHeartbeat();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        updateMapEditBtn();
        if (eltador.bHasCleanMap)
        {
            hideHitView();
        }
        else if (this.isDeviceWorking())
        {
            hideHitView();
        }
        else
        {
            showHitView();
        }
        // No change in cleaning state during the load: eltador finishes its state, and a stopped
        // robot with a finished clean map may be offered the save prompt.
        if (mapInitConfigStart.bCleaning == mapInitConfig.bCleaning)       //沒有brand new mapInitConfig
        {
            eltador.stateFinish();
            if (mapInitConfig.bCleaning == 1) {     //機器正在掃
                Log.d("Nice7"," 機器正在掃 ");
                eltadorReadyForDynamic();
            }
            else        //機器停止
            {
                Log.d("Nice7"," 機器停止, 判斷是否要問User存地圖 ");
                if (eltador.bHasCleanMap)         //已經下載 清掃地圖
                {
                    // The prompt is shown only when m_app says this timestamp still needs asking
                    // for this device and the config's ask flag is 1 or 2; both values show the
                    // same text.
                    if (m_app.isNeedAskUserSave(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp))
                    {
                        if (mapInitConfig.bAskUserSave == 1)
                        {
                            tvSaveMap.setText(m_app.getString("A5-402A01"));
                            eltadorReadyForAsk(mapInitConfig.sTimeStamp);
                        }
                        else   if (mapInitConfig.bAskUserSave == 2)
                        {
                            tvSaveMap.setText(m_app.getString("A5-402A01"));
                            eltadorReadyForAsk(mapInitConfig.sTimeStamp);
                        }
                    }
                }
                else //沒有清掃完成的地圖,所以不用處理
                {
                    Log.d("Nice7"," 沒有清掃完成的地圖,所以不用處理 ");
                }
            }
        }
        else {
            // The cleaning state changed while the map loaded, so the new config becomes the
            // snapshot and loading restarts on the path that fits it.
            mapInitConfigStart = mapInitConfig;
            processRobotCleanStatus();
        }
        Log.d("Nice7"," eltadorReadyForNextTask >>");
    }

    /**
     * The show and hide calls post to mHandler so that eltador callbacks on other threads can
     * request them; the do variants change visibility on the main thread.
     */
    public void hideHitView()
    {
        mHandler.sendEmptyMessage(handler_key.HIDE_HIT_VIEW.ordinal());
    }
    public void doHideHitView()
    {
        Log.d("Nice7", " doHideHitView = ");
        hitView.setVisibility(View.INVISIBLE);
    }
    public void showHitView()
    {
        mHandler.sendEmptyMessage(handler_key.SHOW_HIT_VIEW.ordinal());
    }
    public void doShowHitView()
    {
        Log.d("Nice7", " doShowHitView = ");
        hitView.setVisibility(View.VISIBLE);
    }

    /**
     * Skips a task value already applied. Otherwise each start-type task replaces the active task
     * object with one of the matching kind, stopping the old one first. TASK_STOP drops the active
     * task, and any other value, such as pause, keeps it. Any progress shown by
     * startWaitingRemoteTask is then cleared and the buttons are redrawn.
     */
    public void updateRobotRemoteTask(int remoteTaskValue) {
        Log.d("Nice7", " updateRobotRemoteTask = "+remoteTaskValue);
        if (nCurrentRemoteTask==remoteTaskValue)
        {
            return;
        }
        Log.d("Nice7", " 狀態 updateRobotRemoteTask = "+remoteTaskValue);
        nCurrentRemoteTask = remoteTaskValue;
        switch (nCurrentRemoteTask)
        {
            case TASK_SPOT:
            case TASK_AUTOCLEAN:
            case TASK_SCAN:
            {
                if (activeEltadorTask != null)
                {
                    doStopTask();
                }
                Log.d("Nice7", " create AutoCleanTask");
                hideHitView();
                activeEltadorTask = new AutoCleanTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            }
                break;
            case TASK_FORWARD:
            case TASK_BACKWARD:
            case TASK_LEFT:
            case TASK_RIGHT:
                {
                    if (activeEltadorTask != null)
                    {
                        doStopTask();
                    }
                    Log.d("Nice7", " create Remotetask");
                    hideHitView();
                    activeEltadorTask = new Remotetask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
                }
             break;
            case TASK_HOME:
                {
                    if (activeEltadorTask != null)
                    {
                        doStopTask();
                    }
                    Log.d("Nice7", " create EltadorTask");
                    hideHitView();
                    activeEltadorTask = new HomeTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
                }
                break;
            case TASK_COAST:
                {
                    if (activeEltadorTask != null)
                    {
                        doStopTask();
                    }
                    Log.d("Nice7", " create CoastTask");
                    hideHitView();
                    activeEltadorTask = new CoastTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
                }
                break;
            case TASK_POLISH:
            {
                if (activeEltadorTask != null)
                {
                    doStopTask();
                }
                Log.d("Nice7", " create TASK_POLISH");
                hideHitView();
                activeEltadorTask = new PolishTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            }
                break;
            case TASK_STRONG:
            {
                if (activeEltadorTask != null)
                {
                    doStopTask();
                }
                Log.d("Nice7", " create TASK_STRONG");
                hideHitView();
                activeEltadorTask = new StrongTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            }
                break;
            case TASK_STOP:
            {
                if (activeEltadorTask != null)
                {
                    activeEltadorTask.stopTask();
                    activeEltadorTask = null;
                }
            }
                break;
            default:
                break;
        }
        // The device reported a new task, so the command sent earlier has taken effect and the
        // wait ends.
        if (bWaitingRemoteCommand)
        {
            stopWaitingRemoteTask();
        }
        updateScanButton();
        updateRemoteScanButton();
        updateMapEditBtn();
    }
    /**
     * Stops and drops the active task; call it only when activeEltadorTask is non-null.
     */
    public void doStopTask()
    {
        activeEltadorTask.stopTask();
        activeEltadorTask = null;
    }
    /**
     * A work state of 0 hides the save prompt on every report, before the duplicate check. A new
     * state is passed to the active task, which may change its pause state, and the buttons are
     * redrawn.
     */
    public void updateRobotWorkState(int workStateValue) {
        Log.d("Nice7", " updateRobotWorkState mLEGEEDevice.data_status_work_state="+workStateValue);
        if (workStateValue == 0) {
            hideSaveMapView();

        }
        if (workStateValue== nCurrentWorkState)
        {
            return;
        }
        nCurrentWorkState = workStateValue;
        if (activeEltadorTask != null)
        {
            Log.d("Nice7", "activeEltadorTask  updateWorkState");
            activeEltadorTask.updateWorkState(nCurrentWorkState);
        }
        else
        {
            Log.d("Nice7", " activeEltadorTask == null 等於沒create task ");
        }

        updateScanButton();
        updateRemoteScanButton();
    }

    /**
     * Main-pad icons follow the active task: the go button shows stop while an auto-scan task runs
     * and play when it is paused, and home works the same for a home task. With no task, both
     * reset only after TASK_STOP has been reported.
     */
    private void updateScanButton()
    {
        Log.d("Nice7", " updateScanButton");
        if (activeEltadorTask != null)
        {
            Log.d("Nice7", "activeEltadorTask  updateScanButton");
            if (activeEltadorTask.isAutoScanTask())
            {
                if (activeEltadorTask.isPause())
                {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                }
                else
                {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
            }
            else   if (activeEltadorTask.isHomeTask())
            {
                if (activeEltadorTask.isPause())
                {
                    btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
                }
                else
                {
                    btnHome.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
            else
            {
                btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
            }

        }
        else
        {
            Log.d("Nice7", " updateScanButton activeEltadorTask == null 等於沒create task ");
            if (nCurrentRemoteTask == TASK_STOP)
            {
                btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
        }
    }
    /**
     * All remote icons are reset to their normal images first, then the button for the running
     * task kind shows the stop image. The parallel and coast cases also set the main go button.
     */
    private void updateRemoteScanButton()
    {
        Log.d("Nice7", " updateRemoteScanButton");

        btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
        btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
        btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
        btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
        if (activeEltadorTask != null) {
            Log.d("Nice7", "activeEltadorTask  updateScanButton");
            if (activeEltadorTask.isAutoScanTask()) {
                if (activeEltadorTask.isPause()) {
                    btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                } else {
                    btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);

            } else if (activeEltadorTask.isParallelScanTask()){
                if (activeEltadorTask.isPause()) {
                    btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                } else {
                    btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
            }
            else if (activeEltadorTask.isSpotTask()){
                if (activeEltadorTask.isPause()) {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                } else {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
            }
            else   if (activeEltadorTask.isHomeTask())
            {
                if (activeEltadorTask.isPause())
                {
                    btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                }
                else
                {
                    btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
            else   if (activeEltadorTask.isCoastTask())
            {
                if (activeEltadorTask.isPause())
                {
                    btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                }
                else
                {
                    btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
           else   if (activeEltadorTask.isPolishTask())
            {
                if (activeEltadorTask.isPause())
                {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                }
                else
                {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
            else   if (activeEltadorTask.isStrongTask())
            {
                if (activeEltadorTask.isPause())
                {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                }
                else
                {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
        }
        else
        {
            Log.d("Nice7", " updateScanButton activeEltadorTask == null 等於沒create task ");
            if (nCurrentRemoteTask == TASK_STOP)
            {
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
        }
    }

    /**
     * True while a start, pause or stop command waits for the device to report the new task.
     */
    boolean bWaitingRemoteCommand = false;

    /**
     * Shows progress only for the listed tasks. Direction keys and every other code, including
     * polish and strong, send without showing progress.
     */
    public void startWaitingRemoteTask(int nValue)
    {
        bWaitingRemoteCommand = false;
        switch(nValue)
        {
            case TASK_AUTOCLEAN:
            case TASK_SCAN:
            case TASK_COAST:
            case TASK_SPOT:
            case TASK_HOME:
            case TASK_PAUSE:
            case TASK_STOP:
                bWaitingRemoteCommand = true;
                break;
            case TASK_FORWARD:
            case TASK_BACKWARD:
            case TASK_RIGHT:
            case TASK_LEFT:
            default:
                bWaitingRemoteCommand = false;
                break;
        }
        if (bWaitingRemoteCommand)
        {
            showProgress("Send remoteCommand",2);
        }
    }
    public void stopWaitingRemoteTask(){
        hideProgress();
    }
    /**
     * Same reset as stopTask, without detaching the device listeners.
     */
    @Override
    public void eltadorDisconnectProces() {
        if (activeEltadorTask != null)
        {
            activeEltadorTask.stopTask();
            activeEltadorTask  = null;
        }
        eltador.initEltadorState();
        nCurrentRemoteTask = -1;
        nCurrentWorkState = -1;
    }

    /**
     * Only eltador task states 9 and 10 change view_state here. Other values leave it as it is.
     */
    public void showProgressEltador(String sMsg, int nViewState) {
        Log.d("Nice7"," MainMap7Activity:showProgress "+sMsg);
        switch(eltador.eltadorTaskState)
        {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
        }
        showProgress(sMsg, nViewState);
    }

    /**
     * Posts UPDATE_VIEW, so eltador can ask for a redraw from any thread.
     */
    public void eltadorUpdateView() {

        Log.d("Nice7"," MainMap7Activity:eltadorUpdateView ");
        mHandler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    /**
     * Reacts only to the first online report while bPhoneOnline is false.
     */
    @Override
    public void phoneOnline() {

        if (bPhoneOnline){
            return;
        }
        bPhoneOnline = true;
        mHandler.sendEmptyMessage(handler_key.UPDATE_REMOTE_PAD.ordinal());
    }
    /**
     * Runs only while the remote pad (child 1) is shown, and not while a direction key is held, so
     * the pressed image stays. Enables backward only on the LAN.
     */
    public void updateRemotePad()
    {
        if (this.viewFliper.getDisplayedChild() != 1){
            return;
        }
        if (!bRepeatCommand) {
            boolean bInLanMode = mLEGEEDevice.isLAN();
            if (bInLanMode) {
                changeRemotePadImage(R.drawable.remote_pad_n);
            } else {
                changeRemotePadImage(R.drawable.remote_pad_n);
            }
            btnBackwardRemote.setEnabled(bInLanMode);
        }
    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7"," eltadorReadyForDynamic ");
    }

    public void askDynamicUpdateDone() {
        Log.d("Nice7"," askDynamicUpdateDone ");
    }

    /**
     * Leaves the loading state, hides the start hint and shows the save map prompt; the timestamp
     * argument is not used here.
     */
    public void eltadorReadyForAsk(String sTimeStamp) {
        view_state = Control_View_State.Init_Done;
        updateMapEditBtn();
        Log.d("Nice7"," eltadorReadyForAsk ");
        hideHitView();
        showAskSaveView();

    }

    /**
     * Hides the progress from queryAllMapInfo. Only data with the expected two header bytes is
     * stored in m_app, and when the save flow asked for it the map select page opens.
     */
    public void addAllMapData(byte[] sData) {
        Log.d("Nice7"," addAllMapData ");
        hideProgress();

        if(((sData[0] & 0x0ff) == 0x86 && (sData[1] & 0x0ff) == 0x99))
        {

            m_app.processMapInfo(mLEGEEDevice.getMacAddress(),sData);
            if (bAskForSaveMap)
            {
                showMapSelectPage();
            }
        }
    }

    /**
     * Routes combine data by state. In Get_Cleaning_Combine_Data it goes to the cleaning handler;
     * any state other than Get_Combine_Data drops it. A refresh only returns to Init_Done. A
     * normal load continues to the cleaning combine data or the download flow. A reply after a
     * save updates the stored timestamp when the current map was saved and finishes with
     * eltadorReadyForNextTask.
     */
    public void addCombineData(byte[] sData)
    {
        Log.d("Nice7"," mainmap7-addCombineData ");
        if (view_state == Control_View_State.Get_Cleaning_Combine_Data )
        {
            Log.d("Nice7"," view_state==Control_View_State.Get_Cleaning_Combine_Data");
            addCleaningCombineData(sData);
            return;
        }
        if (view_state != Control_View_State.Get_Combine_Data )
        {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(sData);
        hideProgress();
        if (isSupportFullLocation() && bQueryFromCleaning) {        //只是要拿取 檔案更新 不需要執行下載動作
            bQueryFromCleaning =false;
            view_state = Control_View_State.Init_Done;
            return;
        }
        if (!bQueryCombineFromEdit)
        {
            if (isNeedReloadCleaningCombineData()){
                queryCleaningCombineData();
                return;
            }
            else
            {
                processRobotCleanStatus();
            }
        }
        else
        {
            if (bSaveCurrentMap){
                if (m_app.currentMapObj != null)
                {
                    m_app.currentMapObj.sTimeStamp = m_app.currentMapInfoObj.sTimeStamp;
                }
                m_app.saveCurrentMapTimeStamp(mLEGEEDevice.macAddress,m_app.currentMapInfoObj.sTimeStamp);
            }
            bQueryCombineFromEdit = false;
            eltadorReadyForNextTask();
        }

    }
    /**
     * Stores the cleaning combine data; a refresh only returns to Init_Done, and otherwise the map
     * download flow starts.
     */
    public void addCleaningCombineData(byte[] sData)
    {
        Log.d("Nice7"," mainmap7-addCleaningCombineData ");
        processCleaningCombineData(sData);
        hideProgress();
        if (isSupportFullLocation() && bQueryFromCleaning) {        //只是要拿取 檔案更新 不需要執行下載動作
            bQueryFromCleaning =false;
            view_state = Control_View_State.Init_Done;
            return;
        }
        else
        {
            processRobotCleanStatus();
        }
    }


    /**
     * If the device already started a static map fetch, either finish now or wait for it;
     * otherwise start one. Waiting sets bWaitingStaticMap so that checkMainJob polls the static
     * map, not the zone map.
     */
    public void startGetMap()
    {
        Log.d("Nice7","LEGEED7 MainMap::startGetMap");
        view_state = Control_View_State.Get_Static_Map_Data;
        if (mLEGEEDevice.bStartGetMap)
        {

            if (mLEGEEDevice.isGetStaticMapFinish())
            {
                getStaticMapFinish();
            }
            else
            {
                bWaitingStaticMap = true;
                startWaitingMap();
            }
        }
        else
        {
            mLEGEEDevice.startGetMap();
            bWaitingStaticMap = true;
            startWaitingMap();
        }
    }
    /**
     * The page is marked ready before the follow-up refresh check, so that check sees Init_Done.
     */
    public void getStaticMapFinish()
    {
        Log.d("Nice7","LEGEED7 MainMap::getStaticMapFinish");
        eltadorReadyForNextTask();
        checkUpdateCombineData();
    }
    /**
     * Shows a cancellable loading message with a 30000 ms value and starts the periodic
     * checkMainJob polling.
     */
    public void startWaitingMap() {
        Log.d("Nice7","LEGEED7 MainMap::startWaitingMap");
        showCancelProgressText("Loading...", 30000);
        startCheckMainJob();
    }
    /**
     * Polling step: bWaitingStaticMap chooses which fetch to watch, and once it finishes polling
     * stops and the matching finish handler runs.
     */
    @Override
    public void checkMainJob() {
        Log.d("Nice7","LEGEED7 MainMap::checkMainJob");
        if (bWaitingStaticMap)
        {
            if (mLEGEEDevice.isGetStaticMapFinish())
            {
                Log.d("Nice7","D7 MainMap::self.mLEGEEDevice isGetStaticMapFinish]");
                stopCheckMainJob();
                getStaticMapFinish();
            }
        }
        else
        {
            if (mLEGEEDevice.isGetZoneMapFinish())
            {
                Log.d("Nice7","D7 MainMap::self.mLEGEEDevice isGetZoneMapFinish]");
                stopCheckMainJob();
                getZoneMapFinish();
            }
        }

    }
    /**
     * The page is released first, then a failure message is shown if the zone map did not arrive
     * intact, and then the stopped-state combine data is checked.
     */
    public void getZoneMapFinish()
    {
        Log.d("Nice7","LEGEED7 MainMap::getZoneMapFinish");
        eltadorReadyForNextTask();
        if (!mLEGEEDevice.isGetZoneMapOk())
        {
            getMapFail();
        }
        checkStopCombineData();
    }
    /**
     * Reuses the zone map saved for this device when its timestamp matches the snapshot config and
     * eltador can load it, which skips the download. Otherwise a new fetch starts with request id
     * 104 and the snapshot's timestamp, and the page waits for it.
     */
    public void startGetZoneMap()
    {

        view_state = Control_View_State.Get_Zone_Map_Data;
        if (mLEGEEDevice.bStartGetZoneMap) {
            if (mLEGEEDevice.isGetZoneMapFinish()) {
                getZoneMapFinish();
            } else {
                bWaitingStaticMap = false;
                startWaitingMap();
            }
        } else {
            if (m_app.isSameLastZoneMap(mLEGEEDevice.macAddress,mapInitConfigStart.sTimeStamp) && eltador.loadLastZoneMapData(mLEGEEDevice.macAddress))//已經存過 不用重新下載
            {
                Log.d("Nice7", " loadLastZoneMapData ,不需要下載");
                eltadorReadyForNextTask();
            }
            else {

                nAskZoneMapID = 104;
                mLEGEEDevice.sZoneMapTimeStamp = mapInitConfigStart.sTimeStamp;
                mLEGEEDevice.startGetZoneMap(nAskZoneMapID);
                bWaitingStaticMap = false;
                startWaitingMap();
            }
        }
    }

    /**
     * Entry point of the map download. When no fetch is running, the old map is cleared and
     * redrawn empty. A cleaning robot then gets the static map. A stopped robot gets the zone map
     * if the config says a map exists, and otherwise the page is released at once.
     */
    public void processRobotCleanStatus()
    {
        Log.d("Nice7", " processRobotCleanStatus 處理需要下載的地圖");
        if (!mLEGEEDevice.bStartGetMap && !mLEGEEDevice.bStartGetZoneMap) {
            eltador.clearMap();
            eltadorUpdateView();
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("Nice7", "Main thread");
        } else {
            Log.d("Nice7", "not Main thread");
        }
        Log.d("Nice7", " processRobotCleanStatus >>");
        // eltadorReadyForNextTask compares this snapshot with mapInitConfig to detect a change in
        // cleaning state during the download.
        mapInitConfigStart = mapInitConfig;
        // nGetMapRetry is reset only on the static path here; the zone path keeps the count it
        // already has.
        if (mapInitConfigStart.bCleaning == 1) {     //機器正在掃
            Log.d("Nice7", "333333 清掃中,取得靜態地圖");
            nGetMapRetry = 0;
            startGetMap();
        } else               //機器停止
        {
            Log.d("Nice7", " 停止狀態");
            if (mapInitConfigStart.bMapExist > 0)       //有地圖
            {
                Log.d("Nice7", " 停止狀態->有地圖");
                startGetZoneMap();
            }
            else        //無地圖
            {
                Log.d("Nice7", " 停止狀態->無地圖,不需要下載");
                eltadorReadyForNextTask();
            }
        }
    }
    /**
     * Requests the current map data; the reply is handled in addCurrentMapData.
     */
    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * Used only in Get_Current_Map_Data. Each parse failure re-asks until the count passes 3:
     * three failures re-ask and the fourth gives up.
     */
    public void addCurrentMapData(byte[] sData) {
        Log.d("Nice7"," addCurrentMapData>>");
        if (view_state == Control_View_State.Get_Current_Map_Data) {
            if (eltador.addZoneMapData7(sData,m_app.nCurrentMapID)) {
                Log.d("Nice7"," addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                nGetMapRetry++;
                if (nGetMapRetry > 3) {
                    Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                } else {
                    queryCurrentMap();
                }
            }
        }
    }

    /**
     * Used only in Get_Zone_Map_Data. Success saves the timestamp that startGetZoneMap compares,
     * so the next load can reuse this map. Failures re-ask up to three times as in
     * addCurrentMapData.
     */
    public void addZoneMapData(byte[] sData)
    {
        Log.d("Nice7"," addZoneMapData>>");
        if (view_state == Control_View_State.Get_Zone_Map_Data)
        {
            if (eltador.addZoneMapData7(sData,nAskZoneMapID))
            {
                Log.d("Nice7"," addZoneMapData<<");
                nMapShiftIndex = eltador.nMapShiftIndex;
                m_app.saveLastZoneMapTimeStamp(mLEGEEDevice.macAddress,mapInitConfig.sTimeStamp);

                getZoneMapSuccess();
            }
            else
            {
                nGetMapRetry++;
                if (nGetMapRetry > 3)
                {
                    Log.d("Nice7"," 取得清掃地圖資料失敗3次 ");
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
     * On final failure the zone map is set blank before the page is released, so a stale map is
     * not drawn.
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
     * Used only in Quary_Static_Map. A config that parses and reports a static map resets the
     * retry count and asks for the map data. A config that parses without a map is an error at
     * once. A parse failure re-queries the config up to three times.
     */
    public void addStaticMapConfigData(byte[] sData)
    {
        Log.d("Nice7","取得 靜態地圖config addStaticMapConfigData");
        if (view_state == Control_View_State.Quary_Static_Map)
        {
            if (eltador.addStaticMapConfigData7(sData))
            {
                if (eltador.bHasStaticMap){
                    nGetMapRetry = 0;
                    askStaticMapData();
                }
                else
                {
                    getStaticMapError();
                }
            }
            else
            {
                nGetMapRetry++;
                if (nGetMapRetry > 3)
                {
                    Log.d("Nice7"," 取得靜態地圖config失敗3次 ");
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
     * Used only in Get_Static_Map_Data, with the same retry rule: three failures re-ask and the
     * fourth calls getStaticMapError.
     */
    public void addStaticMapData(byte[] sData)
    {

        Log.d("Nice7"," 處理靜態地圖資料addStaticMapData ");
        if (view_state == Control_View_State.Get_Static_Map_Data)
        {
            if (eltador.addStaticMapData7(sData))
            {
                getStaticMapSuccess();
            }
            else
            {
                nGetMapRetry++;
                if (nGetMapRetry > 3)
                {
                    Log.d("Nice7"," 取得靜態地圖資料失敗3次 ");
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
     * Blanks the static map, releases the page, then shows the failure message.
     */
    public void getStaticMapError()
    {
        Log.d("Nice7", " getStaticMapError ");
        eltador.setStaticBlank();
        eltadorReadyForNextTask();
        this.getMapFail();
    }
    public void getStaticMapSuccess()
    {
        Log.d("Nice7", " getStaticMapSuccess ");
        eltadorReadyForNextTask();
    }

    /**
     * The device's stream service is restarted before the request for the current state is sent
     * again; states outside the five listed get only the restart.
     */
    @Override
    public void retryGetMapAction()
    {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();
        switch(view_state)
        {
            case Quary_Static_Map:
                queryStaticMapConfig();
                break;
            case Get_Static_Map_Data:
                askStaticMapData();
                break;
            case Get_Zone_Map_Data:
                askZoneMapData();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
            case Get_Cleaning_Combine_Data:
                queryCleaningCombineData();
                break;
        }
    }

    /**
     * A timeout hides progress and may send the user back to login. For the listed view_state
     * ordinals it retries the map step until nGetMapRetry passes nMaxRetryCount, and other states
     * fall through to the base timeout handling. The ordinals depend on the enum's declaration
     * order.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7"," MainMap7Activity:doProcessJobTimeout view_state=" +view_state);
        hideProgress();
        if (checkSessionAndBackLogin()) return;
        // map loading states are retried before giving up
        switch (view_state.ordinal()) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 24:
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                } else {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
        }
    }
    public void getCurrentMapError()
    {

    }
    public void getCurrentMapSuccess() {

    }
    /**
     * State of the map select dialog: mapInfoList holds the rows, mapInfoObj is the chosen target
     * for saving, and nMapShiftIndex is copied from eltador after dynamic or zone map updates.
     */
    ListView mapList;
    private MapListAdapter mapListAdapter;
    public ArrayList<MapInfoObj> mapInfoList = new ArrayList<>();
    MapInfoObj mapInfoObj = null;
    int nMapShiftIndex = 0;
    Dialog dialogRobotStatus = null;
    /**
     * Adapter over the activity's mapInfoList; rows for existing maps show the name and a selected
     * mark on the current map, and the empty slot shows the add entry.
     */
    public class MapListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private MainMap7Activity mContext;
        public  MapListAdapter(Context context){
            mInflater=LayoutInflater.from(context);
            mContext = (MainMap7Activity)context;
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
            // Row ids are not used; clicks go by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainMap7Activity.this).inflate(R.layout.map_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            MapInfoObj useMapInfoObj = mapInfoList.get(position);
            holder.nIndex= position;
            if (useMapInfoObj.bMapExist ==1)
            {
                holder.getNameView().setText(useMapInfoObj.sName);

                if (useMapInfoObj.nMapID == m_app.nCurrentMapID)
                {
                    holder.getSelectStatusImageView().setImageResource(R.drawable.icon_selected);
                }
                else
                {
                    holder.getSelectStatusImageView().setImageResource(R.drawable.air);
                }
            }
            else
            {
                holder.getNameView().setText(m_app.getString("A5-400T45"));
                holder.getSelectStatusImageView().setImageResource(R.drawable.robot_add);
            }
            return convertView;
        }
        /**
         * Caches the row's child views, found on first use and reused when the row is recycled.
         */
        class Holder{
            TextView map_name;
            ImageView select_status;
            int nIndex;
            public Holder(View view) {
                this.view = view;
            }

            View view;

            public TextView getNameView() {
                if (map_name == null) {
                    map_name = (TextView) view.findViewById(R.id.map_name);
                }
                return map_name;
            }
            public ImageView getSelectStatusImageView() {
                if (select_status == null) {
                    select_status = (ImageView) view.findViewById(R.id.select_status);
                }
                return select_status;
            }
        }
    }
    /**
     * Lists every saved map plus the first empty slot, if any, and preselects the last row.
     * Choosing a row is gated at 1000 ms on the shared lastClickTime, closes the dialog, records
     * the target and posts SHOW_SAVE_MAP_OK.
     */
    public void showMapSelectPage()
    {
        mapInfoList.clear();
        for (MapInfoObj obj:m_app.mapInfoList)
        {
            {
                mapInfoList.add(obj);
            }
        }
        if (m_app.mapInfoNullList.size() > 0)
        {
            mapInfoList.add(m_app.mapInfoNullList.get(0));

        }
        int index = mapInfoList.size()-1;

        mapInfoObj = mapInfoList.get(index);
        Dialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.map_select_page);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        mapList = (ListView) window.findViewById(R.id.list_map) ;
        mapListAdapter = new MapListAdapter(this);
        mapList.setAdapter(mapListAdapter);
        mapListAdapter.notifyDataSetChanged();
        mapList.setItemChecked(index,true);
        mapList.setDivider(new ColorDrawable(0xFFCCCCCC));
        mapList.setDividerHeight(1);
        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long time =  System.currentTimeMillis();
                if (time - lastClickTime > 1000) {
                    lastClickTime = time;
                    Log.d("Nice7", "perform click!!!");
                    dialog.dismiss();
                    mapInfoObj = mapInfoList.get(position);
                    mHandler.sendEmptyMessage(handler_key.SHOW_SAVE_MAP_OK.ordinal());
                }
            }
        });
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle) ;
        tvTitle.setText(m_app.getString("A5-400A43"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llNo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    dialog.dismiss();
                }
        });
    }
    /**
     * Prefills a map name from m_app. An empty name or a name already used for this device shows a
     * message and keeps the dialog open; a valid name closes it and saves to the chosen slot.
     */
    public void showRename()
    {
        Dialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvName = (TextView) window.findViewById(R.id.tvName) ;
        TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg) ;
        EditText etName = (EditText) window.findViewById(R.id.name_edit) ;
        tvName.setText(m_app.getString("A5-300A40"));
        etName.setText(m_app.getNoneUseMapName());
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        llNo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String sMapName = etName.getText().toString();
                if (sMapName.length() == 0)
                {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                }
                else if (m_app.isNameExist(sMapName,mLEGEEDevice.getMacAddress())){
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                } else {
                    if(dialog.isShowing()){
                        dialog.cancel();
                    }

                    saveMap(sMapName,mapInfoObj);
                }
            }
        });

    }
    /**
     * Builds the 84-byte save request: two header bytes, the map id, a current-map flag and up to
     * 80 bytes of UTF-8 name, with the rest left as zero. The flag is 1 when no maps are saved yet
     * or the slot is the current map, and bSaveCurrentMap keeps it for the reply.
     */
    public void saveMap(String sMapName,MapInfoObj obj)
    {
        byte[] outbytes = new byte[84];
        Arrays.fill(outbytes,(byte)0);
        outbytes[0] = (byte)0x87;
        outbytes[1] = (byte)0x99;
        outbytes[2] = (byte)obj.nMapID;

        if (m_app.mapInfoList.size() == 0)       //沒有地圖 直接save
        {
            outbytes[3] = 1;                            //設置為當前
        }
        else
        {
            outbytes[3] =  (byte)((obj.nMapID == m_app.nCurrentMapID)?1:0);
        }
        if (outbytes[3] == 1)
        {
            bSaveCurrentMap = true;
        }
        else
        {
            bSaveCurrentMap = false;
        }
        try {
            byte[] name = sMapName.getBytes("UTF-8");
            // The name is cut to at most 80 bytes without splitting a character: while the byte at
            // the cut is a continuation byte (10xxxxxx), the cut moves back. Example: 27
            // three-byte characters make 81 bytes; the cut starts at 80, steps back over
            // continuation bytes at 80 and 79, stops at the lead byte at 78 and copies 78 bytes,
            // which is 26 whole characters.
            int len = Math.min(name.length, outbytes.length - 4);
            while (len > 0 && len < name.length && (name[len] & 0xC0) == 0x80) {
                len--;
            }
            System.arraycopy(name, 0, outbytes, 4, len);
            Log.d("Nice7"," saveMap");
            showProgress("saveMap,請稍候...",10000);
            // The request is sent as a hex string; the reply comes back as a save map info update
            // handled by saveeMapUpdate.
            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(outbytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Overwriting an existing map asks for confirmation first; an empty slot goes straight on to
     * naming.
     */
    public void onSaveMapOK()
    {
        if (mapInfoObj.bMapExist == 1)
        {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm);
            WindowManager.LayoutParams p = window.getAttributes();
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(p);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView errMessageView = (TextView)window.findViewById(R.id.err_message);
            errMessageView.setText(m_app.getString("A5-400T50"));
            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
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
        }
        else
        {
            doSaveMapOK();
        }

    }
    /**
     * An existing map keeps its name; an empty slot asks for one.
     */
    public void doSaveMapOK()
    {

        if (mapInfoObj.bMapExist == 1)
        {
            saveMap(mapInfoObj.sName,mapInfoObj);
        }
        else
        {
            showRename();
        }
    }
    /**
     * bSaveCurrentMap records whether the last save targeted the current map;
     * bQueryCombineFromEdit marks the combine query sent after a save, so addCombineData finishes
     * the save instead of starting a download.
     */
    boolean bSaveCurrentMap = false;
    boolean bQueryCombineFromEdit = false;
    /**
     * Reads the reply from the device's data_user_command rather than the parameter. Index 2 equal
     * to 1 means success. A reply with 3 at index 3, the flag notSaveCleanMap sends, only sets the
     * cleaning flag in the config. Any other successful reply copies the zone map to the current
     * map when the current map was saved, then fetches the combine data.
     */
    public void saveeMapUpdate(byte[] sData) {
        Log.d("Nice7"," saveeMapUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1)
        {
            Log.d("Nice7","Save map Success");
            if (mLEGEEDevice.data_user_command[3] == 3) {
                mapInitConfig.bCleaning = 1;
                Log.d("Nice7", "Not Save Clean Success");
            }
            else
            {
                if (bSaveCurrentMap) {
                    eltador.copyZoneMapToCurrentMap();
                }
                bQueryCombineFromEdit = true;
                bQueryFromCleaning = false;
                queryCombineData();
            }
        }
        else
        {
            Log.d("Nice7","Save map error");
        }
    }

    /**
     * After confirmation, cleaning is restarted first when the robot is neither paused nor in
     * charging-reclean; the wall editor then opens.
     */
    public void askForEditingWall()
    {

        Dialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView errMessageView = (TextView)window.findViewById(R.id.err_message);
        errMessageView.setText(m_app.getString("A5-4-301T03"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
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
                if (!mLEGEEDevice.isTaskPause() && mLEGEEDevice.data_status_work_state != WORK_STATE_CHARGING_RECLEAN) {
                    processGoBtnEvent();
                }
                showWallEditPage();
            }
        });
    }
    /**
     * The editor works on clones of the map, robot and station, so edits do not change eltador's
     * objects. The flags tell doMainJob to resume on return.
     */
    public void showWallEditPage(){
        m_app.mapObjCleaning = eltador.mapObj.cloneMapObj();
        m_app.robotObjCleaning = eltador.robotObj.cloneObj();
        m_app.stationObjCleaning = eltador.stationObj.cloneObj();

        // bCleaningWallEditing makes doMainJob restart cleaning on return, and the map shift is
        // copied so the editor draws at the same offset.
        mLEGEEDevice.bDevicePaused = false;
        m_app.bUseCurrentMapEditing = false;
        m_app.bCleaningWallEditing = true;
        m_app.nMapShiftX = eltador.nMapShiftX;
        m_app.nMapShiftY = eltador.nMapShiftY;

        SDKLog.c("Nice7MapShift showWallEditPage eltador.nMapShiftX="+eltador.nMapShiftX+",eltador.nMapShiftY="+eltador.nMapShiftY);
        if (mLEGEEDevice.isLegee7())
        {
            startActivity(new Intent(MainMap7Activity.this, MapWallCleaningActivity.class));
        }
        else {
            startActivity(new Intent(MainMap7Activity.this, D7MapWallCleaningActivity.class));
        }
    }
    /**
     * Wall editing is offered whenever it is supported and the task is not stopped. Otherwise a
     * running task only shows a message, and an idle robot opens the map list with bGotoMapEditing
     * set, which doMainJob clears on return.
     */
    public void processMapEditBtnEvent()
    {
        if (isSupportCleaninEditWall() && !mLEGEEDevice.isTaskStop()) {
            askForEditingWall();
            return;
        }
        if (mLEGEEDevice.isTaskRuning())
        {
            showMessage(m_app.getString("A5-4-300T06"));
        }
        else {
            m_app.bGotoMapEditing = true;
            if (mLEGEEDevice.isLegee7())
            {
                startActivity(new Intent(MainMap7Activity.this, MapListActivity.class));
            }
            else {
                startActivity(new Intent(MainMap7Activity.this, D7MapListActivity.class));
            }
        }

    }
    /**
     * Editing is enabled while cleaning with wall-edit support, unless the robot is going home.
     * Otherwise it needs a saved map, a stopped cleaning flag and an idle device; a null map list
     * disables it.
     */
    public void updateMapEditBtn() {
        if (this.isSupportCleaninEditWall() && mapInitConfig.bCleaning == 1 && !mLEGEEDevice.isTaskGoHome()) {
            btnCleanMode.setImageResource(R.drawable.remote_edit_n);
            btnCleanMode.setEnabled(true);
        } else {
            if (m_app.mapInfoList == null)
            {
                btnCleanMode.setImageResource(R.drawable.remote_edit_d);
                btnCleanMode.setEnabled(false);
            }
            else
            {
                if (m_app.mapInfoList.size() > 0 && mapInitConfig.bCleaning == 0 && !isDeviceWorking())
                {
                    btnCleanMode.setImageResource(R.drawable.remote_edit_n);
                    btnCleanMode.setEnabled(true);
                }
                else
                {
                    btnCleanMode.setImageResource(R.drawable.remote_edit_d);
                    btnCleanMode.setEnabled(false);
                }
            }

        }
    }




    /**
     * Chosen by checkStartFromDocker and read by doCommand: true sends the pending remote task
     * code, false sends auto clean.
     */
    boolean bFromRemote = false;
    /**
     * The first config is adopted whole. Later configs always update eltador, but only in Init_Done
     * does a change of the cleaning flag restart the download flow. In other states the config is
     * just replaced, so a running fetch is not interrupted.
     */
    public void addConfigData(byte[] sData) {
        Log.d("Nice7"," addConfigData()=>>");
        MapInitConfig newMapInitConfig = new MapInitConfig(sData);

        if(!bSetMapConfig)      //如果還沒來過 config
        {
            mapInitConfig = newMapInitConfig;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.addConfigData7(sData);
        }
        else
        {
            eltador.addConfigData7(sData);    //加入 更新全域 mapConfig info
            if (view_state == Control_View_State.Init_Done)        //確定正常狀態
            {
                if (mapInitConfig.bCleaning != newMapInitConfig.bCleaning)      //掃除狀態有改變
                {
                    Log.d("Nice7", "1000000 processRobotCleanStatus  mapInitConfig.bCleaning="+(int)mapInitConfig.bCleaning+"newMapInitConfig.bCleaning="+(int)newMapInitConfig.bCleaning);
                    mapInitConfig = newMapInitConfig;
                    processRobotCleanStatus();//掃除狀態有改變
                }
                else {      //掃除狀態沒有改變
                    mapInitConfig = newMapInitConfig;
                }
            }
            else //萬一view_state不是認定的狀態
            {
                mapInitConfig = newMapInitConfig;
            }
        }


        // After any config, a cleaning robot or an ask flag of 0 hides the save prompt, and
        // cleaning also closes a robot status dialog left open.
        if (mapInitConfig.bCleaning == 1 || mapInitConfig.bAskUserSave ==0)
        {
           hideSaveMapView();
        }
        if (mapInitConfig.bCleaning == 1)
        {
            if (dialogRobotStatus != null) {
                if (dialogRobotStatus.isShowing()) {
                    dialogRobotStatus.cancel();
                }
                dialogRobotStatus = null;
            }
        }

    }
    /**
     * True when the robot is docked or in charging-reclean, or when any saved map exists; any one
     * of the three is enough.
     */
    public boolean isInChargeAndHasCurrentMap(){
        SDKLog.c("nicesoft:isInChargeAndHasCurrentMap::mLEGEEDevice.data_status_work_state="+mLEGEEDevice.data_status_work_state+"m_app.mapInfoList.size()="+m_app.mapInfoList.size());

        return mLEGEEDevice.data_status_work_state == WORK_STATE_DOCKED ||
                mLEGEEDevice.data_status_work_state == WORK_STATE_CHARGING_RECLEAN  ||
                m_app.mapInfoList.size() > 0 ;

    }


    /**
     * Stores the source flag and sends the command at once through doCommand.
     */
    public void checkStartFromDocker(boolean bFromRemote) {

        this.bFromRemote = bFromRemote;
        doCommand();

    }
    public void doCommand()
    {
        if (bFromRemote)
        {
            mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
            startWaitingRemoteTask(nRemoteTaskCommand);
        }

        else
        {
            mLEGEEDevice.autoCleanCommand();
            startWaitingRemoteTask(TASK_AUTOCLEAN);
        }
    }
    /**
     * Declining the save records the cleaning timestamp for this device and hides the prompt;
     * devices that report feature 17 are also sent notSaveCleanMap.
     */
    public void onCancelSaveMap()
    {
        m_app.saveLastMapTimeStamp(mLEGEEDevice.macAddress,mapInitConfig.sTimeStamp);
        hideSaveMapView();
        if (mLEGEEDevice.isSupportFeature(17))
        {
            notSaveCleanMap();
        }
    }
    public void onSaveMap()
    {

        showSaveMap();


    }

    public void hideSaveMapView()
    {
        savemap_msg.setVisibility(View.INVISIBLE);
    }
    public void showAskSaveView()
    {
        savemap_msg.setVisibility(View.VISIBLE);
    }
    boolean bAskForSaveMap = false;
    boolean bAskMaInfopData = false;
    /**
     * Sets both flags before the query, so that the all-map reply is used (bAskMaInfopData) and
     * opens the select page (bAskForSaveMap).
     */
    public void showSaveMap()
    {
        bAskForSaveMap = true;
        bAskMaInfopData = true;
        queryAllMapInfo();
    }
    private void initMapPageLanguage() {
    }

    public void InitNavigationMenu() {
    }

    /**
     * A null message is ignored. The text is shown under a fixed heading and hidden 8000 ms later;
     * the hide is posted through mHandler because the timer runs on its own thread.
     */
    public void showTipMessage(String sMsg)
    {
        if (sMsg == null)
        {
            return;
        }
        String sTotalMsg = String.format(Locale.ENGLISH,"%s\n\n%s",m_app.getString("A101A08"),sMsg);


        layoutTip.setVisibility(View.VISIBLE);
        tvTip.setText(sTotalMsg);
        final Timer mtimer = new Timer();
        mtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mtimer.cancel();
                mHandler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
            }
        },8000);


    }
    public void hidTipMessage()
    {
        layoutTip.setVisibility(View.INVISIBLE);
    }

    /**
     * Same 84-byte layout as saveMap, with map id 0, flag 3 and no name; saveeMapUpdate recognises
     * the 3 in its reply.
     */
    public void notSaveCleanMap()
    {
        byte[] outbytes = new byte[84];
        Arrays.fill(outbytes,(byte)0);
        outbytes[0] = (byte)0x87;
        outbytes[1] = (byte)0x99;
        outbytes[2] = (byte)0;
        outbytes[3] = 3;
        bSaveCurrentMap =false;

        Log.d("Nice7"," notSaveCleanMap");
        showProgress("notSaveCleanMap,請稍候...",10000);
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(outbytes));
    }
}
