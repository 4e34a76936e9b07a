/*
 * Drives the robot cleaner's map page, its remote-control pad and its clean-mode settings page,
 * which sit as children 0, 1 and 2 of one ViewFlipper. Device reports arrive in didReceiveData,
 * which parses them into inherited data_* fields, passes map payloads to the Eltador helper,
 * updates the one active EltadorTask and then redraws through UpdateUI. User input leaves as
 * sendCommand calls on mLEGEEDevice. Held direction keys are turned into direction and pause
 * commands by a 600 ms click gate and two 500 ms one-shot Timers. UI work from callbacks and
 * timers is queued on mHandler as handler_key ordinals. onPause detaches listeners and drops the
 * task, and onResume restarts the view-state machine from Check_Device_Network_Status.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.SharePreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MainMapActivity extends NiceControlModuleBaseActivity {
    Toolbar toolbar;
    TextView toolbarTitle;
    ImageView btnHome;
    ImageView btnStop;
    ImageView btnGo;
    ImageView btnCleanMode;
    TextView batteryDisplay;
    TextView workHourDisplay;
    TextView workAreaDiaplay;
    TextView runStatus;
    TextView statusRobot;
    ImageView statusWaterTank;
    ImageView statusTrashCan;
    ImageView sensorid;
    ImageView statusRepeat;
    RelativeLayout hitView;
    TextView tx_tap;
    TextView tx_to;

    ViewFlipper viewFliper;
    ImageView remoteview;


    TextView toolbar_title_remote;

    ImageView btnRemoteBack;
    ImageView btnHomeRemote;
    ImageView btnEchoRemote;
    ImageView btnWaterRemote;
    ImageView btnGoRemote;
    ImageView btnSparyRemote;
    ImageView btnCoastRemote;
    ImageView btnParallelRemote;
    ImageView btnLeftRemote;
    ImageView btnRightRemote;
    ImageView btnForwardRemote;
    ImageView btnBackwardRemote;
    ImageView btnStopRemote;

    TextView toolbar_title_clean_mode;

    TextView suctiontx;
    TextView brushtx;
    TextView wlktx;
    TextView waterboxtx;
    TextView waterspraytx;
    TextView sensortx;
    TextView dusttx;
    TextView timsno;
    TextView maversion;

    TextView tv_spray;
    TextView tv_suction;
    TextView tv_brush;
    TextView tv_wlk;

    ImageView remote_main;


    TextView tvNormal;
    TextView tvEco;
    TextView tvHard;
    TextView tvPet;
    TextView tvKitchen;
    TextView tvPolish;
    TextView tvDry;
    TextView tvCustom;

    ImageView ivNormal;
    ImageView ivHard;
    ImageView ivEco;
    ImageView ivCustom;
    ImageView ivPet;
    ImageView ivKitchen;
    ImageView ivPolish;
    ImageView ivTowl;

    LinearLayout hardView;
    LinearLayout normalView;
    LinearLayout ecoView;
    LinearLayout customView;
    LinearLayout petView;
    LinearLayout kitchenView;
    LinearLayout polishView;
    LinearLayout towlView;
    ImageView btnCleanModeBack;
    ImageView ivSpray;
    SeekBar sparySB;
    SeekBar brushSB;
    SeekBar suctionSB;
    SeekBar wlkSB;

    CMapView mapView;

    /**
     * Codes of data_status_trash_can as UpdateUI compares them; a code outside 0 to 3 leaves the
     * dust-box icon as it was.
     */
    private static final int TRASH_CAN_NORMAL = 0;
    private static final int TRASH_CAN_FULL = 1;
    private static final int TRASH_CAN_STUCK = 2;
    private static final int TRASH_CAN_NOHEPA = 3;

    /**
     * Codes of data_status_water_tank; any other value leaves the water icon unchanged in
     * UpdateUI.
     */
    private static final int WATER_TANK_FULL = 0;
    private static final int WATER_TANK_EMPTY = 1;
    private static final int WATER_TANK_STUCK = 2;

    private static final int RUN_STATUS = 1;

    /**
     * Codes of data_status_work_state. UpdateUI switches on the same values 0 to 8 as literal
     * cases, and didReceiveData drops posture batches while the state is WORK_STATE_ALIGNING.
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

    /**
     * Codes of data_mode_set_cleanability. The literal cases 0 to 7 in enableTalent follow this
     * same numbering, so the two must change together.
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
     * Values sent as the "remote_task" command and read back as data_remote_task. TASK_NONE has
     * the same value as the -1 that nCurrentRemoteTask and the direction-key fields use for
     * "none".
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
    /**
     * Robot status codes read from data_status_robot_status by updateStatusRobotStatus; a code
     * without its own case there, such as ROBOT_STATUS_OK, ROBOT_STATUS_CHARGING or
     * ROBOT_STATUS_CHARGING_RECLEAN, goes to its default branch.
     */
    public static final int ROBOT_STATUS_OK = 0x00;

    public static final int ROBOT_STATUS_FULL_CHARGED = 0x01;

    public static final int ROBOT_STATUS_CHARGING = 0x02;

    public static final int ROBOT_STATUS_ROBOT_HERE = 0x03;
    public static final int ROBOT_STATUS_LOW_BATTERY = 0x04;

    public static final int ROBOT_STATUS_STUCK = 0x05;
    public static final int ROBOT_STATUS_EMERGENCY_STOP = 0x06;
    public static final int ROBOT_STATUS_STARTUP_FAIL = 0x07;
    public static final int ROBOT_STATUS_FACTORY_FAIL = 0x08;
    public static final int ROBOT_STATUS_HW_FAULT = 0x09;
    public static final int ROBOT_STATUS_SENSOR_BLINDING = 0x0a;
    public static final int ROBOT_STATUS_LOW_BATTERY_CHARGING = 0x0b;
    public static final int ROBOT_STATUS_CHARGING_RECLEAN = 0x0d;

    Eltador eltador;

    ArrayList<LEGEE> deviceList = null;
    int running = 1;
    /**
     * True from a direction key's ACTION_DOWN until its ACTION_UP; updateRemotePad leaves the pad
     * image alone while it is set, so the pressed image stays.
     */
    boolean bRepeatCommand = false;
    private final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    String token;
    String uid;
    Intent intent;
    RecordDB recordDB;
    SharePreference sharePreference;

    /**
     * Recomputed in every UpdateUI pass: true only while data_remote_task equals TASK_STOP.
     */
    boolean stop = true;
    /**
     * Copy of data_mode_repeat_clean taken when updateCleanModeUI sees a new clean mode.
     */
    int power = 0;
    /**
     * Last remote_task value that updateRobotRemoteTask acted on; -1 makes the next report count
     * as a change. Reset on resume, pause and disconnect.
     */
    int nCurrentRemoteTask = -1;
    /**
     * Last work state passed to the active task; -1 forces the next report through, the same way
     * as nCurrentRemoteTask.
     */
    int nCurrentWorkState = -1;
    /**
     * Set when processCleanModeChange sends a new mode, so the next cleanability update in
     * UpdateUI hides the progress it showed.
     */
    boolean bSendCleanModeChange = false;
    /**
     * Set by startWaitingRemoteTask for non-direction commands; the next remote_task change then
     * hides the progress.
     */
    boolean bWaitingRemoteCommand = false;
    /**
     * Set by sendGetCleanRecordStatusCommand. didReceiveData clears it on any user_command update
     * before it checks the clean-record status, so saveCleanRecord runs only when the status
     * arrives without a user_command update in the same call.
     */
    boolean bWaitingUserCommand = false;
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID = -1;
    /**
     * The one task object that follows the robot's current remote task. updateRobotRemoteTask
     * creates it and drops it on TASK_STOP; onResume, stopTask and eltadorDisconnectProces also
     * drop it.
     */
    EltadorTask activeEltadorTask = null;
    /**
     * Both set from the clean-record reply in saveCleanRecord: the first names the PNG file, the
     * second is stored with the record and drawn on the image.
     */
    String sImageRecodeTime = "";
    String sDataRecodeTime = "";
    /**
     * The command waiting to go out. processRemoteCommand stores it, and dispatchCommandDirect,
     * dispatchCommand and sendRepeatCommand read it, including after the confirm dialog closes.
     */
    int nRemoteTaskCommand;
    /**
     * Status seen on the previous update; updateStatusRobotStatus shows its dialog only when the
     * status differs from this.
     */
    int nLastRobotStatus = -1;
    String sRobotStatus = "";
    /**
     * Whether the held direction key's command may be sent: set by the 600 ms gate on press,
     * forced true when a pending pause is cancelled or the direction timer sends. On release it
     * decides between scheduling a pause and cancelling a pending direction.
     */
    Boolean bValidDirectionCommand = false;
    /**
     * One-shot timer that sends TASK_PAUSE 500 ms after a valid direction release; null when no
     * pause is pending.
     */
    Timer sendPauseTimer = null;
    /**
     * One-shot timer that sends the held direction 500 ms after a chained pause; null when nothing
     * is pending.
     */
    Timer sendDirectionTimer = null;
    /**
     * Key released last after a valid command, or -1. Pressing the same key again while its pause
     * is pending cancels the pause instead of sending the key again.
     */
    int nLastDirectionKey = -1;
    /**
     * Direction key now held, or -1 when none is held; the timers read it to decide whether to
     * send anything.
     */
    int nCurrentDirectionKey = -1;
    /**
     * LAN state read when the remote page opens; it picks between the two sets of pad images and
     * enables the backward key.
     */
    boolean bRemoteInLanMode = false;
    /**
     * Set when a direction press needed the confirm dialog, so the release does not schedule a
     * pause for a command that was never sent.
     */
    boolean bRemoteShowDialog = false;
    /**
     * The decoded pad image shown in remote_main; changeRemotePadImage recycles it before decoding
     * the next one.
     */
    Bitmap remotePadBitmap = null;

    Runnable run;

    /**
     * Sends the command at once when the robot is paused and the command resumes it, when no task
     * is running, or when the command equals the robot's current data_remote_task. Any other
     * command needs confirmation. Example: the robot reports task 0 (auto clean) and the user taps
     * coast (2); the task runs and 0 is not 2, so the dialog is queued and coast goes out only
     * after confirming.
     */
    private void processRemoteCommand(int nData_remote_task) {
        nRemoteTaskCommand = nData_remote_task;
        if (isTaskPause() && isTaskResume(nData_remote_task)) {
            dispatchCommandDirect();
            return;
        }
        if (!isTaskRuning()) {
            dispatchCommandDirect();
            return;
        }
        if ((data_remote_task == nData_remote_task)) {
            dispatchCommandDirect();
        } else {
            // Only direction commands set this; remoteDirectionButoonUp reads it to skip the pause
            // timer for the press that raised the dialog.
            bRemoteShowDialog = (nData_remote_task == TASK_LEFT) ||
                    (nData_remote_task == TASK_RIGHT) ||
                    (nData_remote_task == TASK_FORWARD) ||
                    (nData_remote_task == TASK_BACKWARD);
            // Goes through mHandler so the dialog is built in handleMessage on the handler's
            // looper thread.
            mHandler.sendEmptyMessage(handler_key.SHOW_REMOTE_HIT_DIALOG.ordinal());
        }
    }

    /**
     * The inherited dialog is built once and reused. After show() its window content is replaced
     * with alert_confirm, widened to MATCH_PARENT and given a transparent background. The
     * err_message text and the button listeners are set again on every call.
     */
    private void showRemoteHitDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView msg = (TextView) window.findViewById(R.id.err_message);
        msg.setText(m_app.getString("A5-4-201A01"));
        llNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check makes a second tap after the dialog closed do nothing.
                // Confirming stops the current clean through eltador before the waiting command is
                // sent.
                if (dialog.isShowing()) {
                    dialog.cancel();
                    eltador.StopClean();
                    dispatchCommand();
                }
            }
        });
    }


    /**
     * Direction commands are handed to sendRepeatCommand, which sends only if the press passed the
     * click gate. Other commands are sent once, and startWaitingRemoteTask shows progress until
     * the robot reports a new task.
     */
    private void dispatchCommandDirect() {
        Log.d("8888", "dispatchCommandDirect" + nRemoteTaskCommand);
        if ((nRemoteTaskCommand == TASK_LEFT) ||
                (nRemoteTaskCommand == TASK_RIGHT) ||
                (nRemoteTaskCommand == TASK_FORWARD) ||
                (nRemoteTaskCommand == TASK_BACKWARD)) {
            sendRepeatCommand();
        } else {
            mLEGEEDevice.sendCommand("remote_task", nRemoteTaskCommand);
            startWaitingRemoteTask(nRemoteTaskCommand);
        }
    }

    /**
     * Used after the confirm dialog. A direction command is followed at once by TASK_PAUSE instead
     * of being held, and lastClickTime is moved to now, so isVaildClick rejects presses for the
     * next 600 ms.
     */
    private void dispatchCommand() {
        Log.d("8888", "dispatchCommand" + nRemoteTaskCommand);
        if ((nRemoteTaskCommand == TASK_LEFT) ||
                (nRemoteTaskCommand == TASK_RIGHT) ||
                (nRemoteTaskCommand == TASK_FORWARD) ||
                (nRemoteTaskCommand == TASK_BACKWARD)) {
            mLEGEEDevice.sendCommand("remote_task", nRemoteTaskCommand);
            mLEGEEDevice.sendCommand("remote_task", TASK_PAUSE);
            lastClickTime = System.currentTimeMillis();
        } else {
            mLEGEEDevice.sendCommand("remote_task", nRemoteTaskCommand);
            startWaitingRemoteTask(nRemoteTaskCommand);
        }
    }

    /**
     * True only when more than 600 ms have passed since lastClickTime, and only then is
     * lastClickTime moved to now. Example: lastClickTime 1000; a call at 1500 returns false and
     * keeps 1000, a call at 1700 returns true and stores 1700. Several other methods also reset
     * lastClickTime, which pushes the window later.
     */
    public Boolean isVaildClick() {
        long currentTime = System.currentTimeMillis();
        boolean valid = false;
        if (currentTime - lastClickTime > 600L) {
            lastClickTime = currentTime;
            valid = true;
            Log.d("8888", "isVaildClick");
        }
        return valid;
    }


    /**
     * Wires the remote page. Go, coast, home and parallel tap through processRemoteCommand. The
     * four direction keys use touch listeners so press and release can be told apart. The stop key
     * sends only on release. Spray, water and echo call inherited commands directly.
     */
    private void initRemoteEvent() {
        btnRemoteBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
                sparyCommand();
            }
        });

        btnHomeRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRemoteCommand(TASK_HOME);
                running = 1;
            }
        });


        btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(TASK_LEFT);

                        break;

                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }
                // Consuming ACTION_DOWN keeps the rest of the gesture, including ACTION_UP, coming
                // to this listener; without it remoteDirectionButoonUp would never run and the
                // robot would get no pause.
                return true;
            }
        });


        btnRightRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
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
                switch (event.getAction()) {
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
                switch (event.getAction()) {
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
        btnStopRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (bRemoteInLanMode) {
                            changeRemotePadImage(R.drawable.remote_stop_p);
                        } else {
                            changeRemotePadImage(R.drawable.remote_stop_p_not_back);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (bRemoteInLanMode) {
                            changeRemotePadImage(R.drawable.remote_pad_n);
                        } else {
                            changeRemotePadImage(R.drawable.remote_pad_n_not_back);
                        }
                        // Stop also goes through processRemoteCommand, so stopping while a
                        // different task runs shows the confirm dialog first.
                        processRemoteCommand(TASK_STOP);
                        break;
                }
                return true;
            }
        });
        btnWaterRemote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local flag flips before any reply. UpdateUI redraws this icon from
                // data_remote_water on each report, so a device value that differs replaces the
                // local guess.
                boolean bData = !data_remote_water;
                waterCommand(bData);
                data_remote_water = bData;
                if (bData) {
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
                } else {
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
                }
                running = 1;
            }
        });
        btnEchoRemote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                echoCommand();
            }
        });

        btnParallelRemote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processRemoteCommand(TASK_SCAN);
                running = 1;
            }
        });
    }


    /**
     * Shows the pressed image, checks the click gate and marks the key as held. For the same key
     * as the last valid release, a pending pause is cancelled so the robot keeps moving without a
     * new command; with no pause pending, the key is sent. For a different key with a pause
     * pending, nothing is sent now. Example: forward released at 0 ms, left pressed at 200 ms; the
     * pause fires at 500 ms, sees a held key and schedules a direction timer, which sends left at
     * 1000 ms.
     */
    public void remoteDirectionButoonDown(int nDirection) {
        Log.d("8888", " remoteDirectionButoonDown " + nDirection);
        boolean bInLanMode = bRemoteInLanMode;
        switch (nDirection) {
            case TASK_FORWARD:
                if (bInLanMode) {
                    changeRemotePadImage(R.drawable.remote_forward_p);
                } else {
                    changeRemotePadImage(R.drawable.remote_forward_p_not_back);
                }
                break;
            case TASK_BACKWARD:
                changeRemotePadImage(R.drawable.remote_backward_p);
                break;
            case TASK_LEFT:
                if (bInLanMode) {
                    changeRemotePadImage(R.drawable.remote_left_p);
                } else {
                    changeRemotePadImage(R.drawable.remote_left_p_not_back);
                }
                break;
            case TASK_RIGHT:
                if (bInLanMode) {
                    changeRemotePadImage(R.drawable.remote_right_p);
                } else {
                    changeRemotePadImage(R.drawable.remote_right_p_not_back);
                }
                break;
        }
        // isVaildClick also moves lastClickTime when it returns true, so this check itself opens a
        // new 600 ms window.
        bValidDirectionCommand = isVaildClick();
        bRepeatCommand = true;
        nCurrentDirectionKey = nDirection;
        if (nCurrentDirectionKey == nLastDirectionKey) {
            Log.d("8888", " nCurrentDirectionKey == nLastDirectionKey " + nDirection);

            if (sendPauseTimer != null) {
                Log.d("8888", " sendPauseTimer != null " + nDirection);
                cancelPauseTimer();
                // No command is sent here, but the cancelled pause counts as a valid command, so
                // the release schedules a new pause for the movement still going.
                bValidDirectionCommand = true;
            } else {
                Log.d("8888", " sendPauseTimer == null " + nDirection);
                processRemoteCommand(nDirection);
            }
        } else {
            if (sendPauseTimer != null) {
                Log.d("8888", " 不同Key sendPauseTimer != null " + nDirection);
            } else {
                Log.d("8888", " 不同Key sendPauseTimer == null " + nDirection);
                processRemoteCommand(nDirection);
            }

        }

    }

    /**
     * The synchronized block resets the held-key state. The key is kept as nLastDirectionKey only
     * if its command was valid. A valid release resets the click time and schedules the pause 500
     * ms later. An invalid release cancels any pending direction timer, so no delayed move follows
     * it.
     */
    public void remoteDirectionButoonUp() {
        Log.d("8888", " remoteDirectionButoonUp " + nCurrentDirectionKey);
        synchronized (this) {
            if (bRemoteInLanMode) {
                changeRemotePadImage(R.drawable.remote_pad_n);
            } else {
                changeRemotePadImage(R.drawable.remote_pad_n_not_back);
            }
            if (bValidDirectionCommand) {
                nLastDirectionKey = nCurrentDirectionKey;
            } else {
                nLastDirectionKey = -1;
            }
            nCurrentDirectionKey = -1;
            bRepeatCommand = false;
        }
        if (bValidDirectionCommand) {
            Log.d("8888", " bValidDirectionCommand " + nCurrentDirectionKey);
            lastClickTime = System.currentTimeMillis();
            if (!bRemoteShowDialog)
                startPauseTimer();
        } else {
            Log.d("8888", " not bValidDirectionCommand " + nCurrentDirectionKey);
            if (sendDirectionTimer != null) {
                cancelDirectionTimer();
            }
        }
        // Cleared on every release, so only the press that raised the dialog skips the pause
        // timer.
        bRemoteShowDialog = false;
    }

    /**
     * Frees the previous pad bitmap before decoding the next, so at most one decoded pad image is
     * held in remotePadBitmap.
     */
    private void changeRemotePadImage(int resourceId) {
        if (remotePadBitmap != null) {
            remotePadBitmap.recycle();
            remotePadBitmap = null;
        }
        remotePadBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        remote_main.setImageBitmap(remotePadBitmap);
    }

    /**
     * Each mode tile goes through processCleanModeChange. The sliders send only when the finger
     * lifts, and each sends progress + 1 because SeekBar progress starts at 0 while the device
     * levels start at 1. Example: progress 2 sends level 3; UpdateUI maps level 3 back to progress
     * 2.
     */
    private void initCleanmodeEvent() {
        btnCleanModeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFliper.setDisplayedChild(0);
            }
        });

        hardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_STRONG);
            }
        });

        normalView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_STANDARD);
            }
        });

        ecoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_ECO);
            }
        });

        customView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_CUSTOMER);
            }
        });

        petView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_PET);
            }
        });

        kitchenView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_KITCHEN);
            }
        });

        polishView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_POLISH);
            }
        });


        towlView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processCleanModeChange(CLEAN_MODE_RUG);
            }
        });

        sparySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendCommandCleanBar("mode_spray_level", seekBar.getProgress() + 1);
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
                sendCommandCleanBar("mode_mopping_freq", seekBar.getProgress() + 1);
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
                sendCommandCleanBar("mode_vacuum_level", seekBar.getProgress() + 1);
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
                sendCommandCleanBar("mode_walk_speed", seekBar.getProgress() + 1);
            }
        });
    }

    /**
     * The main buttons stay inert until the view state reaches Init_Done, which
     * eltadorReadyForNextTask sets.
     */
    private boolean isInitDone() {
        boolean bReturn = false;
        switch (view_state) {

            case Init_Done:
                bReturn = true;
                break;

            default:
                break;
        }

        return bReturn;
    }

    /**
     * The home, stop, go, clean-mode and remote controls do nothing until isInitDone. Home and
     * stop send their command and show progress. Go resumes a paused parallel, coast or spot task
     * through processRemoteCommand, so no dialog appears when the robot already reports that task;
     * otherwise it starts an auto clean. The clean-mode and remote icons use touch listeners to
     * show a pressed image and open flipper child 2 or 1 on release.
     */
    private void initEvent() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainMapActivity.this.finish();
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isInitDone())
                    return;
                homeCommand();
                startWaitingRemoteTask(TASK_HOME);
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isInitDone())
                    return;
                stopCleanCommand();
                startWaitingRemoteTask(TASK_STOP);
            }
        });

        btnGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isInitDone())
                    return;

                // A parallel, coast or spot task keeps its own command here; any other task type,
                // or no task, falls back to auto clean.
                if (activeEltadorTask != null) {
                    if (activeEltadorTask.isParallelScanTask()) {
                        processRemoteCommand(TASK_SCAN);
                    } else if (activeEltadorTask.isCoastTask()) {
                        processRemoteCommand(TASK_COAST);
                    } else if (activeEltadorTask.isSpotTask()) {
                        processRemoteCommand(TASK_SPOT);
                    } else {
                        autoCleanCommand();
                        startWaitingRemoteTask(TASK_AUTOCLEAN);
                    }
                } else {
                    autoCleanCommand();
                    startWaitingRemoteTask(TASK_AUTOCLEAN);
                }
            }
        });

        btnCleanMode.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true before init still consumes the touch, so the pressed image never
                // shows and no page opens.
                if (!isInitDone())
                    return true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        updateCleanModeBtnPress();
                        break;

                    case MotionEvent.ACTION_UP:
                        updateCleanModeBtn();

                        viewFliper.setDisplayedChild(2);
                        break;
                }
                return true;
            }
        });

        remoteview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone())
                    return true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_p);
                        break;

                    case MotionEvent.ACTION_UP:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_n);
                        // The LAN state must be read before the page shows, since it decides the
                        // pad image and whether backward works.
                        processRemoteButtonbyNetState();
                        viewFliper.setDisplayedChild(1);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Reads the device's LAN state into bRemoteInLanMode, draws the matching pad and enables the
     * backward key only on LAN. Off LAN it also shows the failure message.
     */
    public void processRemoteButtonbyNetState() {

        boolean bInLanMode = mLEGEEDevice.wifiDevice.isLAN();
        bRemoteInLanMode = bInLanMode;
        if (bInLanMode) {
            changeRemotePadImage(R.drawable.remote_pad_n);
        } else {
            changeRemotePadImage(R.drawable.remote_pad_n_not_back);
        }
        btnBackwardRemote.setEnabled(bInLanMode);
        if (!bInLanMode) {
            showFailMsg(m_app.getString("A5-4-200A02"));
        }
    }

    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the device name is shown in toolbarTitle by
        // updateUIByDevice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        viewFliper = (ViewFlipper) findViewById(R.id.myViewFlipper);
        viewFliper.setDisplayedChild(0);

        mapView = (CMapView) findViewById(R.id.mapView);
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
        tx_tap = (TextView) findViewById(R.id.tx_tap);
        tx_to = (TextView) findViewById(R.id.tx_to);


    }

    /**
     * Binds the remote page's views and sets its title from the app's keyed string table.
     */
    public void initRemoteView() {
        btnRemoteBack = (ImageView) findViewById(R.id.btnBack);

        btnHomeRemote = (ImageView) findViewById(R.id.btnhomeRemote);
        btnEchoRemote = (ImageView) findViewById(R.id.btnechoRemote);
        btnWaterRemote = (ImageView) findViewById(R.id.btnwaterRemote);
        btnGoRemote = (ImageView) findViewById(R.id.btngoRemote);
        btnSparyRemote = (ImageView) findViewById(R.id.btnsparyRemote);
        btnCoastRemote = (ImageView) findViewById(R.id.btncoastRemote);
        btnParallelRemote = (ImageView) findViewById(R.id.btnparallelRemote);

        btnLeftRemote = (ImageView) findViewById(R.id.btn_leftRemote);
        btnRightRemote = (ImageView) findViewById(R.id.btn_rightRemote);
        btnForwardRemote = (ImageView) findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = (ImageView) findViewById(R.id.btn_backwardRemote);
        btnStopRemote = (ImageView) findViewById(R.id.btn_stopRemote);
        remote_main = (ImageView) findViewById(R.id.remote_main);
        toolbar_title_remote = (TextView) findViewById(R.id.toolbar_title_remote);
        toolbar_title_remote.setText(m_app.getString("A5-4-200C01"));
    }

    /**
     * Binds the clean-mode page: eight mode tiles with their icons and labels, plus four level
     * sliders.
     */
    public void initCleanmodeView() {

        btnCleanModeBack = (ImageView) findViewById(R.id.btnCleanModeBack);
        suctiontx = (TextView) findViewById(R.id.suctiontx);
        brushtx = (TextView) findViewById(R.id.brushtx);
        wlktx = (TextView) findViewById(R.id.wlktx);

        tv_spray = (TextView) findViewById(R.id.tv_spray);
        tv_suction = (TextView) findViewById(R.id.tv_suction);
        tv_brush = (TextView) findViewById(R.id.tv_brush);
        tv_wlk = (TextView) findViewById(R.id.tv_wlk);

        hardView = (LinearLayout) findViewById(R.id.layout_hard);
        normalView = (LinearLayout) findViewById(R.id.layout_normal);
        ecoView = (LinearLayout) findViewById(R.id.layout_silent);
        customView = (LinearLayout) findViewById(R.id.layout_custom);

        petView = (LinearLayout) findViewById(R.id.layout_pet);
        kitchenView = (LinearLayout) findViewById(R.id.layout_kitchen);
        polishView = (LinearLayout) findViewById(R.id.layout_polish);
        towlView = (LinearLayout) findViewById(R.id.layout_towl);


        ivHard = (ImageView) findViewById(R.id.iv_hard);
        ivNormal = (ImageView) findViewById(R.id.iv_normal);
        ivEco = (ImageView) findViewById(R.id.iv_eco);
        ivCustom = (ImageView) findViewById(R.id.iv_custom);
        ivPet = (ImageView) findViewById(R.id.iv_dog);
        ivKitchen = (ImageView) findViewById(R.id.iv_kitchen);
        ivPolish = (ImageView) findViewById(R.id.iv_bling);
        ivTowl = (ImageView) findViewById(R.id.iv_towl);


        ivSpray = (ImageView) findViewById(R.id.sprayig);
        suctionSB = (SeekBar) findViewById(R.id.suctionsb);


        sparySB = (SeekBar) findViewById(R.id.spraysb);
        brushSB = (SeekBar) findViewById(R.id.brushsb);
        wlkSB = (SeekBar) findViewById(R.id.wlksb);

        tvNormal = (TextView) findViewById(R.id.tv_normal);
        tvHard = (TextView) findViewById(R.id.tv_hard);
        tvEco = (TextView) findViewById(R.id.tv_eco);
        tvPet = (TextView) findViewById(R.id.tv_pet);
        tvKitchen = (TextView) findViewById(R.id.tv_kitchen);
        tvPolish = (TextView) findViewById(R.id.tv_polish);
        tvDry = (TextView) findViewById(R.id.tv_towl);
        tvCustom = (TextView) findViewById(R.id.tv_custom);


        toolbar_title_clean_mode = (TextView) findViewById(R.id.toolbar_title_clean_mode);
    }

    /**
     * Fills the clean-mode labels from m_app.getString keys after the views are bound in
     * initCleanmodeView.
     */
    private void initCleanmodeLanguage() {
        tvNormal.setText(m_app.getString("A5-4-100T02"));
        tvHard.setText(m_app.getString("A5-4-100T03"));
        tvEco.setText(m_app.getString("A5-4-100T04"));
        tvPet.setText(m_app.getString("A5-4-100T05"));
        tvKitchen.setText(m_app.getString("A5-4-100T06"));
        tvPolish.setText(m_app.getString("A5-4-100T07"));
        tvDry.setText(m_app.getString("A5-4-100T08"));
        tvCustom.setText(m_app.getString("A5-4-100T09"));

        tv_spray.setText(m_app.getString("A5-4-100T10"));
        tv_suction.setText(m_app.getString("A5-4-100T11"));
        tv_brush.setText(m_app.getString("A5-4-100T12"));
        tv_wlk.setText(m_app.getString("A5-4-100T13"));

        toolbar_title_clean_mode.setText(m_app.getString("A5-4-100C01"));

    }

    private void initMapPageLanguage() {
        tx_tap.setText(m_app.getString("A5-400T29"));
        tx_to.setText(m_app.getString("A5-400T30"));

    }

    /**
     * Redraws every status area from the data_* fields. Runs on each device report inside
     * didReceiveData's lock, once in onCreate, and on UPDATE_UI messages. Mode widgets are touched
     * only when their update flag is set, and a device status wait is ended here once the remote
     * task is known.
     */
    private void UpdateUI() {

        String sText;
        int nHour;
        int nMin;


        if (data_status_water_tank == WATER_TANK_FULL) {
            statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_ok);
        } else if (data_status_water_tank == WATER_TANK_EMPTY) {
            statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_empty);
        } else if (data_status_water_tank == WATER_TANK_STUCK) {
            statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_fail);
        }


        if (data_status_trash_can == TRASH_CAN_NORMAL) {
            statusTrashCan.setImageResource(R.drawable.map_remind_icon_dustbox_normal);
        } else if (data_status_trash_can == TRASH_CAN_FULL) {
            statusTrashCan.setImageResource(R.drawable.map_remind_icon_dustbox_full);
        } else if (data_status_trash_can == TRASH_CAN_STUCK) {
            statusTrashCan.setImageResource(R.mipmap.map_dust01);
        } else if (data_status_trash_can == TRASH_CAN_NOHEPA) {
            statusTrashCan.setImageResource(R.mipmap.map_dust04);
        }

        // A true health flag shows the failure icon; false shows the OK icon.
        if (data_status_sensor_health == true) {
            sensorid.setImageResource(R.drawable.map_remind_icon_sensor_fail);
        }else{
            sensorid.setImageResource(R.drawable.map_remind_icon_sensor_ok);
        }

        sText = data_status_battery_level + getString(R.string.battery_unit);

        batteryDisplay.setText(sText);

        // The work value is split by 60 into a larger and a smaller part with their unit strings.
        // Example: 125 gives 2 and 5, shown as "2" + time_min_unit + "5" + time_sec_unit; 45 gives
        // only "45" + time_sec_unit.
        nHour = data_status_this_work_hour / 60;
        nMin = data_status_this_work_hour % 60;

        if (nHour > 0) {
            sText = nHour + getString(R.string.time_min_unit) + nMin + getString(R.string.time_sec_unit);
        } else {
            sText = nMin + getString(R.string.time_sec_unit);
        }

        workHourDisplay.setText(sText);
        sText = m_app.getScanAreaString(data_status_mopped_area);
        workAreaDiaplay.setText(sText);

        // The cases are the WORK_STATE_* values 0 to 8. In state 5, a robot status of 1
        // (ROBOT_STATUS_FULL_CHARGED) picks a different string; any other state leaves the text as
        // it was.
        switch (data_status_work_state) {
            case 0:
                runStatus.setText(m_app.getString("A5-400T10"));
                break;
            case 1:
                runStatus.setText(m_app.getString("A5-400T11"));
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
                if (data_status_robot_status == 1) {
                    runStatus.setText(m_app.getString("A5-400T34"));
                } else {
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

            default:
                break;
        }


        if (data_remote_task == TASK_STOP) {
            stop = true;

        } else {
            stop = false;
        }

        Log.d("Static Map", "data_remote_task=" + data_remote_task);
        Log.d("Static Map", "stop=" + stop);
        updateStatusRobotStatus(data_status_robot_status);

        // The progress shown by processCleanModeChange is hidden only when the cleanability value
        // comes back from the device.
        if (isModeSetCleanabilityUpdate()) {
            if (bSendCleanModeChange) {
                doHideProgress();
                bSendCleanModeChange = false;
            }
            updateCleanModeUI();
            updateCleanModeBtn();
        }

        // Each slider shows its level minus one, the inverse of the +1 in initCleanmodeEvent.
        if (isModeSprayLevelUpdate()) {
            sparySB.setProgress(data_mode_spray_level - 1);
        }

        if (isModeVacuumlLevelUpdate()) {
            suctionSB.setProgress(data_mode_vacuum_level - 1);
            sText = "" + data_mode_vacuum_level;
            suctiontx.setText(sText);
        }

        if (isModeMoppingFreqUpdate()) {
            brushSB.setProgress(data_mode_mopping_freq - 1);
            sText = "" + data_mode_mopping_freq;
            brushtx.setText(sText);
        }

        if (isModeWalkSpeedUpdate()) {
            wlkSB.setProgress(data_mode_walk_speed - 1);
            sText = "" + data_mode_walk_speed;
            wlktx.setText(sText);
        }


        if (data_remote_water) {
            btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
        } else {
            btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
        }

        // While the state machine waits for device status, the first remote_task report ends the
        // wait and moves on to Check_Device_Owner.
        if (view_state == Control_View_State.Get_Device_Status) {
            if (isRemoteTaskUpdate()) {
                doHideProgress();
                view_state = Control_View_State.Check_Device_Owner;
                processViewState();
            }
        }
    }


    @Override
    public void doMainJob() {
        updateRemotePad();
        mHandler.sendEmptyMessage(handler_key.QUERY_STATIC_MAP.ordinal());
    }


    /**
     * Picks the idle icon for the current clean mode; custom and any unknown code share the custom
     * icon.
     */
    private void updateCleanModeBtn() {

        int id = 0;
        switch (data_mode_set_cleanability) {
            case CLEAN_MODE_STANDARD:
                id = R.drawable.remote_t_standard_n;
                break;
            case CLEAN_MODE_STRONG:
                id = R.drawable.remote_t_strong_n;
                break;
            case CLEAN_MODE_ECO:
                id = R.drawable.remote_t_eco_n;
                break;
            case CLEAN_MODE_PET:
                id = R.drawable.remote_t_pet_n;
                break;
            case CLEAN_MODE_KITCHEN:
                id = R.drawable.remote_t_kitchen_n;
                break;
            case CLEAN_MODE_POLISH:
                id = R.drawable.remote_t_polish_n;
                break;
            case CLEAN_MODE_RUG:
                id = R.drawable.remote_t_dry_n;
                break;
            case CLEAN_MODE_CUSTOMER:
            default:
                id = R.drawable.remote_t_custom_n;
                break;
        }
        btnCleanMode.setImageResource(id);
    }


    /**
     * Same mapping as updateCleanModeBtn but with the pressed icons, shown between ACTION_DOWN and
     * ACTION_UP.
     */
    private void updateCleanModeBtnPress() {
        int id = 0;
        switch (data_mode_set_cleanability) {
            case CLEAN_MODE_STANDARD:
                id = R.drawable.remote_t_standard_p;
                break;
            case CLEAN_MODE_STRONG:
                id = R.drawable.remote_t_strong_p;
                break;
            case CLEAN_MODE_ECO:
                id = R.drawable.remote_t_eco_p;
                break;
            case CLEAN_MODE_PET:
                id = R.drawable.remote_t_pet_p;
                break;
            case CLEAN_MODE_KITCHEN:
                id = R.drawable.remote_t_kitchen_p;
                break;
            case CLEAN_MODE_POLISH:
                id = R.drawable.remote_t_polish_p;
                break;
            case CLEAN_MODE_RUG:
                id = R.drawable.remote_t_dry_p;
                break;
            case CLEAN_MODE_CUSTOMER:
            default:
                id = R.drawable.remote_t_custom_p;
                break;

        }
        btnCleanMode.setImageResource(id);
    }


    /**
     * Picks a status text key and, for some codes, a dialog text key. The text is refreshed on
     * every call, but the dialog opens only when the status differs from nLastRobotStatus.
     * Example: repeated STUCK reports open one dialog; a report of 0 and then STUCK again opens a
     * second. Codes without a case show the refuel text when data_mode_refueling_clean is set, or
     * clear the text and return early.
     */
    private void updateStatusRobotStatus(int status) {
        synchronized (this) {
            Log.d("9999", "updateStatusRobotStatus=" + status);
            String sID = "";
            String sShowID = "";
            Boolean bShowDialog = false;
            switch (status) {
                case ROBOT_STATUS_ROBOT_HERE:
                    sID = "A5-400A19";
                    break;
                case ROBOT_STATUS_LOW_BATTERY:
                    sID = "A5-400A20";
                    break;
                case ROBOT_STATUS_STUCK:
                    sID = "A5-400A21";
                    bShowDialog = true;
                    sShowID = "A5-400A32";
                    break;
                case ROBOT_STATUS_EMERGENCY_STOP:
                    sID = "A5-400A22";
                    bShowDialog = true;
                    sShowID = "A5-400A32";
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
                    bShowDialog = true;
                    sShowID = "A5-400A31";
                    break;
                case ROBOT_STATUS_LOW_BATTERY_CHARGING:
                    sID = "A5-400A20";
                    bShowDialog = true;
                    sShowID = "A5-400A33";
                    break;

                case ROBOT_STATUS_FULL_CHARGED:

                default:
                    if (data_mode_refueling_clean) {
                        sID = "A5-400T36";
                    } else {

                        statusRobot.setText("");
                        nLastRobotStatus = status;
                        return;
                    }
                    break;
            }
            Log.d("9999", "sID=" + sID);
            statusRobot.setText(m_app.getString(sID));
            // Stops here so a repeated status refreshes the text without opening the dialog again.
            if (nLastRobotStatus == status) {
                return;
            }
            nLastRobotStatus = status;
            if (bShowDialog) {
                sRobotStatus = m_app.getString(sShowID);
                showRobotStatusDialog();
            }
        }
    }


    private String getDeviceName() {
        return mLEGEEDevice.getName();
    }

    /**
     * A saved state leads to a full app restart instead of rebuilding this page. Views are bound
     * before UpdateUI, and Eltador is built after initDevice because it takes mLEGEEDevice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainMapActivity", ".onCreate:   ********************************************");
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_main_flipview);

        token = getIntent().getStringExtra("Token");
        uid = getIntent().getStringExtra("Uid");


        recordDB = new RecordDB(this);
        initView();
        initRemoteView();
        initCleanmodeView();

        UpdateUI();
        initDevice();
        eltador = new Eltador(mHandler, mapView, mLEGEEDevice);
        eltador.setListener(eltadorListener);
        initEvent();
        initRemoteEvent();
        initCleanmodeEvent();
        initMapPageLanguage();
        initCleanmodeLanguage();

    }


    /**
     * Runs the base device setup first, then puts the device name in the toolbar.
     */
    @Override
    protected void initDevice() {
        super.initDevice();
        updateUIByDevice();

    }


    /**
     * A new dialog on each call, showing sRobotStatus as it is when opened; the width and
     * background settings are as in showRemoteHitDialog.
     */
    public void showRobotStatusDialog() {
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        // 设置宽度为屏幕宽度
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView msg = (TextView) window.findViewById(R.id.err_message);
        msg.setText(sRobotStatus);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog.isShowing()) {
                    dialog.cancel();

                }
            }
        });
    }


    /**
     * Clearing both trackers and the task makes the first reports after resume rebuild the task
     * and redraw the buttons. The view-state machine then restarts from its network check.
     */
    @Override
    protected void onResume() {
        Log.d("MainMapActivity", ".onResume:   ********************************************");

        SDKLog.c("MainMapActivity::onResume>>");
        super.onResume();
        nCurrentRemoteTask = -1;
        nCurrentWorkState = -1;

        if (activeEltadorTask != null) {
            activeEltadorTask = null;
        }
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();

        SDKLog.c("MainMapActivity::onResume<<");

    }

    @Override
    protected void onStop() {
        Log.d("MainMapActivity", " .onStop: ********************************************");
        SDKLog.c("MainMapActivity::onStop>>");
        super.onStop();
    }

    /**
     * Detaches both device listeners, stops the active task and resets eltador's state. Called
     * from onPause; onResume rebuilds what it drops.
     */
    public void stopTask() {
        if (mLEGEEDevice != null) {
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);
        }
        if (activeEltadorTask != null) {
            activeEltadorTask.stopTask();
            activeEltadorTask = null;
        }
        eltador.initEltadorState();
        nCurrentRemoteTask = -1;
        nCurrentWorkState = -1;

    }

    @Override
    protected void onPause() {
        Log.d("MainMapActivity", " .onPause: ********************************************");
        super.onPause();
        stopTask();
    }

    /**
     * eltador.exit() runs before super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        Log.d("MainMapActivity", " .onDestroy: ********************************************");
        if (eltador != null) {
            eltador.exit();
        }
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }


    private void toastDeviceDisconnectAndExit() {
        Toast.makeText(MainMapActivity.this, "连接已断开", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Only successful reports are handled. After parsing and the base handler, the lock covers all
     * task and map updates. The remote task is handled before the work state, so a task created
     * from this report also gets the work state in the same pass. UpdateUI runs last so the screen
     * shows the whole report.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice mLEGEEDevice,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {

            Log.d("8888", "接收到数据" + dataMap.toString());
            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result, mLEGEEDevice, dataMap, sn);
            synchronized (this) {
                if (isRemoteTaskUpdate()) {
                    updateRobotRemoteTask(data_remote_task);
                }


                if (isUserComamndUpdate()) {
                    bWaitingUserCommand = false;
                    eltador.addStaticMapConfigData(data_user_command);
                }

                if (isGetCleanRecordStatusUpdate()) {
                    if (bWaitingUserCommand) {
                        bWaitingUserCommand = false;
                        saveCleanRecord(data_user_command);
                    }
                }

                if (isAskStaticMapDataUpdate()) {
                    eltador.addStaticMapData(data_user_command_binary);
                }
                if (isInitialMapConfigUpdate()) {
                    eltador.addConfigData(data_initial_map_config);
                }
                if (isDockerCoordnateUpdate()) {
                    eltador.addDockerData(data_status_docker_coordnate);
                }
                if (isPostureBatchUpdate()) {
                    // Posture batches that arrive while the robot is aligning are not added to the
                    // map.
                    if (data_status_work_state != WORK_STATE_ALIGNING) {
                        eltador.addData(data_status_posture_batch);
                    }
                }
                if (isWorkStateUpdate()) {
                    updateRobotWorkState(data_status_work_state);
                }

                UpdateUI();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Any page other than the map returns to the map first; only a back press on the map
        // closes the activity.
        if (viewFliper.getDisplayedChild() != 0) {
            viewFliper.setDisplayedChild(0);
        } else {
            finish();
        }
    }


    /**
     * Shows progress, marks the record request as waiting and sends a fixed two-byte user_command
     * payload parsed from the hex string. The reply reaches saveCleanRecord through
     * didReceiveData.
     */
    public void sendGetCleanRecordStatusCommand() {
        Log.d("8888", " getStaticMap ");
        showProgress("sendGetCleanRecordStatusCommand", 5);
        bWaitingUserCommand = true;
        nWaitingUserCommand = 23;
        nWaitingUserCommandID = 0x88;
        byte[] data = HexStrUtils.hexStringToBytes("1688");
        mLEGEEDevice.sendCommand("user_command", data);

    }

    public void saveCleanRecord(byte[] data) {
        Log.d("8888", "saveCleanRecord");
        hideProgress();
        // byte 2: status, bytes 3-6: record id (little-endian), bytes 7-12: year, month, day, hour, minute
        int result = data[2] & 0xff;
        // Record id built low byte first. Example: bytes 3 to 6 of 0x01, 0x02, 0x00, 0x00 give 1 +
        // (2 << 8) = 513. The reads assume the reply holds at least 13 bytes.
        int nMapSN = data[3] & 0xff;
        nMapSN = nMapSN + ((data[4] & 0xff) << 8);
        nMapSN = nMapSN + ((data[5] & 0xff) << 16);
        nMapSN = nMapSN + ((data[6] & 0xff) << 24);

        // A record id already saved for this device's MAC is skipped, so a repeated reply does not
        // store it twice.
        if (m_app.CheckIsSaved(mLEGEEDevice.macAddress, String.valueOf(nMapSN))) {
            Log.d("8888", " saveCleanRecord: is saved");
            return;
        }

        int year = data[7] & 0xff;
        // The year takes two bytes, low byte first, like the record id.
        year = year + ((data[8] & 0xff) << 8);
        int month = data[9] & 0xff;
        int day = data[10] & 0xff;
        int hour = data[11] & 0xff;
        int min = data[12] & 0xff;

        // Example: month 3, day 7, hour 9, minute 5 end the file stem in "0307_0905" and the text
        // in "03-07 09:05".
        sImageRecodeTime = String.format(Locale.ENGLISH, "%4d%02d%02d_%02d%02d", year, month, day, hour, min);
        sDataRecodeTime = String.format(Locale.ENGLISH, "%4d-%02d-%02d %02d:%02d", year, month, day, hour, min);

        // Both timestamps must be set first: getOutputMediaFile names the file from
        // sImageRecodeTime, and the bitmap draws sDataRecodeTime.
        String path = getOutputMediaFile();
        Bitmap sbitmap = generateCleanRecordBitmap();
        if ((path != null) && (sbitmap != null)) {
            setProgressDialogMsg("儲存清掃紀錄中,請稍候....");
            progressDialog.show();
            File imgFile = saveBitmapToFile(path, sbitmap);
            progressDialog.hide();
            if (imgFile != null) {
                int hour1;
                int min1;
                String sText;
                CleanRecord cleanRecord = new CleanRecord();
                cleanRecord.setAREA(m_app.getScanAreaString(data_status_mopped_area));
                cleanRecord.setLOCATION(imgFile.getAbsolutePath());
                cleanRecord.setSTATUS(String.valueOf(result));

                hour1 = data_status_this_work_hour / 60;
                min1 = data_status_this_work_hour % 60;
                sText = "";
                if (hour1 > 0) {
                    sText = hour1 + getString(R.string.time_min_unit) + min1 + getString(R.string.time_sec_unit);
                } else {
                    sText = min1 + getString(R.string.time_sec_unit);
                }

                cleanRecord.setSPENTTIME(sText);

                cleanRecord.setMAC(mLEGEEDevice.macAddress);

                cleanRecord.setMAPCODE(String.valueOf(nMapSN));

                cleanRecord.setDATETIME(sDataRecodeTime);
                recordDB.insertData(recordDB, cleanRecord);

                // Marks the id as saved after the insert, so a later identical reply stops at
                // CheckIsSaved.
                m_app.saveMapSN(mLEGEEDevice.macAddress, String.valueOf(nMapSN));
            } else {
                showSaveRecoredError();
            }
        } else {
            showSaveRecoredError();
        }


    }

    /**
     * Same dialog setup as showRobotStatusDialog, with a fixed error text; a new dialog is built
     * on each call.
     */
    public void showSaveRecoredError() {
        Log.d("8888", " showSaveRecoredError");
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        // 设置宽度为屏幕宽度
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView msg = (TextView) window.findViewById(R.id.err_message);
        msg.setText(m_app.getString("A5-400A27"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });
    }


    /**
     * Writes the bitmap as PNG and returns the file, or null when opening or closing the stream
     * fails. PNG is lossless, so the quality value of 90 has no effect.
     */
    public File saveBitmapToFile(String path, Bitmap bitmap) {
        File imageFile = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
            return null;
        }

        return imageFile;
    }

    /**
     * Returns null when external storage is not mounted or the Pictures folder cannot be made. The
     * name comes from sImageRecodeTime, so two records with the same minute stamp map to one path.
     */
    public String getOutputMediaFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String fileName = sImageRecodeTime + ".png";
        return mediaStorageDir.getPath() + File.separator + fileName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes the activities
     * above it; this one then finishes.
     */
    @Override
    protected void backMainPage() {
        Log.d("8888", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Gives eltador the current device before the base class goes on with control setup.
     */
    @Override
    protected void deviceIsReadyForControl() {
        Log.d("8888", " MainMapActivity:deviceIsReadyForControl");
        eltador.setDevice(mLEGEEDevice);
        super.deviceIsReadyForControl();
    }


    protected void queryStaticMap() {
        eltador.queryStaticMap();
    }


    /**
     * Refreshes the title, lets eltador drop its link state, then shows the inherited disconnect
     * dialog.
     */
    @Override
    protected void processDevicDisconnect() {
        updateUIByDevice();
        eltador.processDevicDisconnect();
        showDisconnectDialog(null);
    }



    @Override
    protected void updateUIByDevice() {
        String sName = mLEGEEDevice.name;
        toolbarTitle.setText(sName);
    }

    /**
     * Replaces any pending pause with a new one 500 ms later. The TimerTask runs on the Timer's
     * own thread, so it posts sendPauseCommand to the main looper to run on the same thread as the
     * touch handlers.
     */
    public void startPauseTimer() {
        synchronized (this) {
            Log.d("8888", " startPauseTimer");
            if (sendPauseTimer != null) {
                sendPauseTimer.cancel();
                sendPauseTimer = null;
                Log.d("8888", " startPauseTimer !=null");
            } else {
                Log.d("8888", " startPauseTimer ==null");
            }
            sendPauseTimer = new Timer();
            sendPauseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("8888", "startPauseTimer on timeout");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendPauseCommand();
                        }
                    });

                }
            }, 500L);
        }
    }


    /**
     * Sends TASK_PAUSE. If a key is held again by now (a different key pressed while the pause was
     * pending), a direction timer sends that key 500 ms later. Otherwise nLastDirectionKey is
     * cleared, so the next press of the same key sends a fresh command.
     */
    public void sendPauseCommand() {
        Log.d("8888", " sendPauseCommand");
        synchronized (this) {
            if (sendPauseTimer != null) {
                sendPauseTimer.cancel();
            }
            sendPauseTimer = null;
            mLEGEEDevice.sendCommand("remote_task", TASK_PAUSE);
            if (nCurrentDirectionKey != -1) {
                Log.d("8888", " sendPauseCommand nCurrentDirectionKey = " + nCurrentDirectionKey);
                startDirectionTimer();
            } else {
                nLastDirectionKey = -1;
                Log.d("8888", " nLastDirectionKey=-1");
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void cancelPauseTimer() {
        Log.d("8888", " cancelPauseTimer");
        synchronized (this) {
            if (sendPauseTimer != null) {
                sendPauseTimer.cancel();
                sendPauseTimer = null;
            }
        }
    }

    /**
     * Works like startPauseTimer but ends in sendDirectionCommand; a new call replaces any pending
     * direction.
     */
    public void startDirectionTimer() {
        synchronized (this) {
            Log.d("8888", " startDirectionTimer");
            if (sendDirectionTimer != null) {
                sendDirectionTimer.cancel();
                sendDirectionTimer = null;
                Log.d("8888", " startDirectionTimer !=null");
            } else {
                Log.d("8888", " startDirectionTimer ==null");
            }
            sendDirectionTimer = new Timer();
            sendDirectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("8888", "startPauseTimer on timeout");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendDirectionCommand();
                        }
                    });

                }
            }, 500L);
        }
    }

    /**
     * Sends the held key only if one is still held, and marks the command valid so its release
     * schedules a pause.
     */
    public void sendDirectionCommand() {
        Log.d("8888", " sendDirectionCommand");
        synchronized (this) {
            if (sendDirectionTimer != null) {
                sendDirectionTimer.cancel();
            }
            sendDirectionTimer = null;
            if (nCurrentDirectionKey != -1) {
                Log.d("8888", " sendDirectionCommand nCurrentDirectionKey = " + nCurrentDirectionKey);
                mLEGEEDevice.sendCommand("remote_task", nCurrentDirectionKey);
                bValidDirectionCommand = true;
            }
            lastClickTime = System.currentTimeMillis();
        }
    }


    public void cancelDirectionTimer() {
        Log.d("8888", " cancelDirectionTimer");
        synchronized (this) {
            if (sendDirectionTimer != null) {
                sendDirectionTimer.cancel();
                sendDirectionTimer = null;
            }
        }
    }

    /**
     * A press that failed the 600 ms gate sends nothing. Example: a key released at 0 ms and
     * pressed again at 300 ms is rejected, since the release moved lastClickTime to 0.
     */
    private void sendRepeatCommand() {
        Log.d("8888", " sendRepeatCommand bValidDirectionCommand=" + bValidDirectionCommand);
        if (bValidDirectionCommand) {
            mLEGEEDevice.sendCommand("remote_task", nRemoteTaskCommand);
        }
    }

    /**
     * Spray, suction, brush and walk-speed sliders can be changed only in the custom mode;
     * updateCleanModeUI switches them on and off.
     */
    private void enableSpray() {
        sparySB.setEnabled(true);
        ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on);
    }

    private void disableSpray() {
        sparySB.setEnabled(false);
        ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on_d);
    }

    private void disableSuction() {
        suctionSB.setEnabled(false);
    }

    private void enableSuction() {
        suctionSB.setEnabled(true);
    }

    private void disableBruch() {
        brushSB.setEnabled(false);
    }

    private void enableBrush() {
        brushSB.setEnabled(true);
    }

    private void disableWalkspeed() {
        wlkSB.setEnabled(false);
    }

    private void enableWalkspeed() {
        wlkSB.setEnabled(true);
    }

    /**
     * Returns early when the mode has not changed since nLastCleanMode. Preset modes lock the four
     * sliders and the custom mode unlocks them; either way all sliders and level texts are then
     * refreshed from the data fields.
     */
    private void updateCleanModeUI() {

        if (nLastCleanMode == data_mode_set_cleanability) {
            return;
        }

        switch (data_mode_set_cleanability) {
            case CLEAN_MODE_STANDARD:
            case CLEAN_MODE_STRONG:
            case CLEAN_MODE_ECO:
            case CLEAN_MODE_PET:
            case CLEAN_MODE_KITCHEN:
            case CLEAN_MODE_POLISH:
            case CLEAN_MODE_RUG:
                enableTalent(data_mode_set_cleanability);
                disableSpray();
                disableSuction();
                disableBruch();
                disableWalkspeed();
                break;
            case CLEAN_MODE_CUSTOMER:
                enableTalent(data_mode_set_cleanability);
                enableSpray();
                enableSuction();
                enableBrush();
                enableWalkspeed();
                break;
            default:
                break;
        }
        nLastCleanMode = data_mode_set_cleanability;
        sparySB.setProgress(data_mode_spray_level - 1);
        suctionSB.setProgress(data_mode_vacuum_level - 1);
        String sText = "" + data_mode_vacuum_level;
        suctiontx.setText(sText);
        brushSB.setProgress(data_mode_mopping_freq - 1);
        sText = "" + data_mode_mopping_freq;
        brushtx.setText(sText);
        wlkSB.setProgress(data_mode_walk_speed - 1);
        sText = "" + data_mode_walk_speed;
        wlktx.setText(sText);

        power = data_mode_repeat_clean;

    }


    /**
     * Resets all eight tiles to the settings color, then makes the one for clean_level white. The
     * cases follow the CLEAN_MODE_* numbering; any other value leaves no tile highlighted.
     */
    public void enableTalent(int clean_level) {

        hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        switch (clean_level) {
            case 0:
                normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 1:
                hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 2:
                ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 3:
                petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 4:
                kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 5:
                polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 6:
                towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;
            case 7:
                customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                break;

        }


    }


    /**
     * -1 and the mode already shown are ignored. The new mode is stored locally before the device
     * replies, and the progress shown here is hidden by UpdateUI when the cleanability update
     * arrives.
     */
    public void processCleanModeChange(int nCleanMode) {
        if (nCleanMode == -1) {
            return;
        }
        if (nLastCleanMode != nCleanMode) {
            data_mode_set_cleanability = nCleanMode;
            showProgress("", 2000);
            sendCommand("mode_set_cleanability", nCleanMode);
            bSendCleanModeChange = true;
        }
    }

    /**
     * Shows progress and sends one slider level; the sliders send progress + 1.
     */
    protected void sendCommandCleanBar(String command, Object value) {
        showProgress("執行命令,請稍候....", 2000);
        sendCommand(command, value);
    }


    /**
     * Eltador calls this when its map is ready to save; the static-map flag is cleared.
     */
    public void eltadorReadyForSave() {
        Log.d("8888", " eltadorReadyForSave ");
        eltador.bHasStaticMap = false;
    }

    /**
     * Setting Init_Done enables the main buttons through isInitDone. With a task, the hint is
     * hidden; a scan task is told to continue, and any other task clears the static-map flag.
     * Without a task, the hint is hidden and the flag cleared only if eltador holds a static map.
     */
    public void eltadorReadyForNextTask() {
        view_state = Control_View_State.Init_Done;
        if (activeEltadorTask != null) //已建立
        {
            Log.d("8888", "activeEltadorTask  eltadorReadyForNextTask");
            hideHitView();
            if (activeEltadorTask.isScanTask()) {
                activeEltadorTask.eltadorReadyForNextTask();
            } else {
                eltador.bHasStaticMap = false;
            }
        } else {
            Log.d("8888", " activeEltadorTask == null 等於沒create task ");
            if (eltador.isbHasStaticMap()) {
                hideHitView();
                eltador.bHasStaticMap = false;
            }
        }
    }


    /**
     * Goes through mHandler, created with the activity, so doHideHitView runs in handleMessage on
     * that looper.
     */
    public void hideHitView() {
        mHandler.sendEmptyMessage(handler_key.HIDE_HIT_VIEW.ordinal());
    }


    public void doHideHitView() {
        hitView.setVisibility(View.INVISIBLE);
    }

    /**
     * Repeated values are ignored. Auto clean, scan and spot create an AutoCleanTask, coast a
     * CoastTask, home a HomeTask, and the four directions a Remotetask, but only when no task
     * exists; an existing task is kept. TASK_STOP stops and drops the task, and other values such
     * as TASK_PAUSE leave it. Then any waiting progress is hidden and both button sets are
     * redrawn.
     */
    public void updateRobotRemoteTask(int task) {
        Log.d("8888", " updateRobotRemoteTask = " + task);
        if (nCurrentRemoteTask == task) {
            return;
        }
        nCurrentRemoteTask = task;
        switch (nCurrentRemoteTask) {
            case TASK_AUTOCLEAN:
            case TASK_SCAN:
            case TASK_SPOT:
                if (activeEltadorTask == null) {
                    Log.d("8888", " create AutoCleanTask");
                    hideHitView();
                    activeEltadorTask = new AutoCleanTask(nCurrentRemoteTask, data_status_work_state, eltador);
                } else {
                    Log.d("8888", " activeEltadorTask != null 等於沒收到stop ");
                }
                break;
            case TASK_COAST:
                if (activeEltadorTask == null) {
                    Log.d("8888", " create CoastTask");
                    hideHitView();
                    activeEltadorTask = new CoastTask(nCurrentRemoteTask, data_status_work_state, eltador);
                } else {
                    Log.d("8888", " activeEltadorTask != null 等於沒收到stop ");
                }
                break;
            case TASK_HOME:
                if (activeEltadorTask == null) {
                    Log.d("8888", " create EltadorTask");
                    hideHitView();
                    activeEltadorTask = new com.ixtetia.legee7.HomeTask(nCurrentRemoteTask, data_status_work_state, eltador);
                } else {
                    Log.d("8888", " activeEltadorTask != null 等於沒收到stop ");
                }
                break;

            case TASK_FORWARD:
            case TASK_BACKWARD:
            case TASK_LEFT:
            case TASK_RIGHT:
                if (activeEltadorTask == null) {
                    Log.d("8888", " create Remotetask");
                    hideHitView();
                    activeEltadorTask = new Remotetask(nCurrentRemoteTask, data_status_work_state, eltador);
                } else {
                    Log.d("8888", " activeEltadorTask != null 等於沒收到stop ");
                }
                break;
            case TASK_STOP:
                if (activeEltadorTask != null) {
                    activeEltadorTask.stopTask();
                    activeEltadorTask = null;
                }
                break;

            default:
                break;

        }
        if (bWaitingRemoteCommand) {
            stopWaitingRemoteTask();
        }
        updateScanButton();
        updateRemoteScanButton();
    }


    /**
     * Changes only are forwarded to the active task; with no task the state is still stored, then
     * both button sets are redrawn.
     */
    public void updateRobotWorkState(int status) {
        Log.d("8888", " updateRobotWorkState data_status_work_state=" + status);
        if (status == nCurrentWorkState) {
            return;
        }
        nCurrentWorkState = status;
        if (activeEltadorTask != null) //已建立
        {
            Log.d("8888", "activeEltadorTask  updateWorkState");
            activeEltadorTask.updateWorkState(nCurrentWorkState);
        } else {
            Log.d("8888", " activeEltadorTask == null 等於沒create task ");
        }
        updateScanButton();
        updateRemoteScanButton();
    }


    /**
     * A running auto-scan or home task shows the stop icon on its own button and the idle icon on
     * the other; a paused one shows both idle. With no task the idle icons return only after
     * TASK_STOP, and other task types leave the buttons as they are.
     */
    private void updateScanButton() {
        Log.d("8888", " updateScanButton");
        if (activeEltadorTask != null) //已建立
        {
            Log.d("8888", "activeEltadorTask  updateScanButton");

            if (activeEltadorTask.isAutoScanTask()) {
                if (activeEltadorTask.isPause()) {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                } else {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
            } else if (activeEltadorTask.isHomeTask()) {
                if (activeEltadorTask.isPause()) {
                    btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
                } else {
                    btnHome.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
        } else {
            Log.d("8888", " updateScanButton activeEltadorTask == null 等於沒create task ");
            if (nCurrentRemoteTask == TASK_STOP) {
                btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
        }

    }

    /**
     * All four remote icons are reset to idle, then the button of the running task gets the stop
     * icon. Parallel, spot and coast tasks also set the map page's go button.
     */
    private void updateRemoteScanButton() {
        Log.d("8888", " updateRemoteScanButton");
        btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
        btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
        btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
        btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
        if (activeEltadorTask != null) //已建立
        {
            Log.d("8888", "activeEltadorTask  updateScanButton");

            if (activeEltadorTask.isAutoScanTask()) {
                if (activeEltadorTask.isPause()) {
                    btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);

                } else {
                    btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
            } else if (activeEltadorTask.isParallelScanTask()) {
                if (activeEltadorTask.isPause()) {
                    btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                } else {
                    btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
            } else if (activeEltadorTask.isSpotTask()) {
                if (activeEltadorTask.isPause()) {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                } else {
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
            } else if (activeEltadorTask.isHomeTask()) {
                if (activeEltadorTask.isPause()) {
                    btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                } else {
                    btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            } else if (activeEltadorTask.isCoastTask()) {
                if (activeEltadorTask.isPause()) {
                    btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
                } else {
                    btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                    btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
                }
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
        } else {
            Log.d("8888", " updateScanButton activeEltadorTask == null 等於沒create task ");
            if (nCurrentRemoteTask == TASK_STOP) {
                btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
                btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
                btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
                btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
            }
        }

    }


    /**
     * Returns null when eltador has no map to save. Otherwise composes a 1080x1440 share image:
     * background stretched to full size, map scaled into the 900x900 box at (90,260), area and
     * time on the row at y=1265, record time at y=280, and the mode label and 57x57 icon near
     * y=1298-1355.
     */
    public Bitmap generateCleanRecordBitmap() {
        String sText;
        int hour1;
        int min1;
        Bitmap scanBitmap = eltador.getSaveBitmap();
        if (scanBitmap == null) {
            return null;
        }
        int bx = 1080;
        int by = 1440;
        Resources res = this.getResources();

        Bitmap background = BitmapFactory.decodeResource(res, R.drawable.map_share_bkg);
        Bitmap icon = Bitmap.createBitmap(bx, by, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint();
        canvas.drawBitmap(background,
                new Rect(0, 0, background.getWidth(), background.getHeight()),
                new Rect(0, 0, bx, by), paint);
        // The background has been drawn into icon, so its decoded bitmap can be freed here.
        background.recycle();

        canvas.drawBitmap(
                scanBitmap,
                new Rect(0, 0, scanBitmap.getWidth(), scanBitmap.getHeight()),
                new Rect(90, 260, 990, 1160), paint);
        //draw text
        hour1 = data_status_this_work_hour / 60;
        min1 = data_status_this_work_hour % 60;
        sText = "";
        if (hour1 > 0) {
            sText = hour1 + getString(R.string.time_min_unit) + min1 + getString(R.string.time_sec_unit);
        } else {
            sText = min1 + getString(R.string.time_sec_unit);
        }
        paint.setColor(0xff333333);
        paint.setTextSize(36);
        String sAreaText = m_app.getScanAreaString(data_status_mopped_area);

        canvas.drawText(sAreaText, 228, 1265, paint);
        canvas.drawText(sText, 658, 1265, paint);
        canvas.drawText(sDataRecodeTime, 390, 280, paint);
        //draw mode icon

        int res1 = -1;
        String resStr = "";
        switch (data_mode_set_cleanability) {
            case CLEAN_MODE_STANDARD:
                res1 = R.drawable.talent_mode_standard_n;
                resStr = "A500T01";
                break;
            case CLEAN_MODE_STRONG:
                res1 = R.drawable.talent_mode_strong_n;
                resStr = "A500T02";
                break;
            case CLEAN_MODE_ECO:
                res1 = R.drawable.talent_mode_eco_n;
                resStr = "A500T03";
                break;
            case CLEAN_MODE_PET:
                res1 = R.drawable.talent_mode_pet_n;
                resStr = "A500T04";
                break;
            case CLEAN_MODE_KITCHEN:
                res1 = R.drawable.talent_mode_kitchen_n;
                resStr = "A500T05";
                break;
            case CLEAN_MODE_POLISH:
                res1 = R.drawable.talent_mode_polish_n;
                resStr = "A500T06";
                break;
            case CLEAN_MODE_RUG:
                res1 = R.drawable.talent_mode_dry_clean_n;
                resStr = "A500T07";
                break;
            case CLEAN_MODE_CUSTOMER:
                res1 = R.drawable.talent_mode_customer_n;
                resStr = "A500T08";
                break;
        }
        // An unknown clean mode leaves both the mode label and the mode icon off the image.
        if (resStr.length() > 0) {
            sText = m_app.getString(resStr);
            canvas.drawText(sText, 228, 1338, paint);
        }

        if (res1 != -1) {
            Bitmap background1 = BitmapFactory.decodeResource(res, res1);
            canvas.drawBitmap(background1,
                    new Rect(0, 0, background1.getWidth(), background1.getHeight()),
                    new Rect(150, 1298, 207, 1355), paint);
            background1.recycle();
        }
        return icon;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions, divided by it, above the
     * required size. Example: 4000x3000 with a 1000x1000 request: halves are 2000 and 1500; with 2
     * they give 1000 and 750, and 1000 > 1000 fails, so the result is 2. An image already within
     * the request gives 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 计算出实际宽高和目标宽高的比率
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // 在保证解析出的bitmap宽高分别大于目标宽高的前提下，取可能的inSampleSize的最大值
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes twice: a bounds-only pass fills outWidth and outHeight, then the real decode uses
     * the sample size found from them.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        // 首先不加载图片,仅获取图片尺寸
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // 调用上面定义的方法计算inSampleSize值

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);

        return bitmap;
    }

    /**
     * Opens the control page with the current device, token and uid, then finishes this page.
     */
    private void backToControlPage() {
        intent = new Intent(this, MainControlActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("GizWifiDevice", mLEGEEDevice.getWifiDevice());
        intent.putExtra("Token", m_app.token);
        intent.putExtra("Uid", m_app.uid);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();

    }

    /**
     * Only non-direction commands show progress; the flag stays set until the next remote_task
     * change hides it in updateRobotRemoteTask.
     */
    public void startWaitingRemoteTask(int task) {
        bWaitingRemoteCommand = false;
        if ((task == TASK_AUTOCLEAN) ||
                (task == TASK_SCAN) ||
                (task == TASK_COAST) ||
                (task == TASK_SPOT) ||
                (task == TASK_HOME) ||
                (task == TASK_STOP) ||
                (task == TASK_PAUSE)) {
            bWaitingRemoteCommand = true;
        }
        if (bWaitingRemoteCommand) {
            showProgress("Send remoteCommand", 2);
        }
    }

    public void stopWaitingRemoteTask() {
        hideProgress();
    }

    /**
     * The same reset as stopTask, without detaching the device listeners.
     */
    @Override
    public void eltadorDisconnectProces() {
        if (activeEltadorTask != null) {
            activeEltadorTask.stopTask();
            activeEltadorTask = null;
        }
        eltador.initEltadorState();
        nCurrentRemoteTask = -1;
        nCurrentWorkState = -1;
    }

    /**
     * Moves view_state to the matching step when eltador's task state is 9 or 10, then shows
     * progress; any other state leaves view_state as it is.
     */
    public void showProgressEltador(String msg, int duration) {
        Log.d("8888", " MainMapActivity:showProgress " + msg);
        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
        }
        showProgress(msg, duration);
    }

    public void eltadorUpdateView() {
        Log.d("8888", " MainMapActivity:eltadorUpdateView ");
        mHandler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    /**
     * Forwards eltador's callbacks to this activity. Progress requests go through
     * showProgressEltador so the view state follows eltador's steps; eltadorReadyForAsk is
     * ignored.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void eltadorUpdateView() {
            MainMapActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForSave() {
            MainMapActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorReadyForNextTask() {
            MainMapActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForAsk(String msg) {

        }

        @Override
        public void showProgress(String msg, int duration) {
            showProgressEltador(msg, duration);
        }

        @Override
        public void hideProgress() {
            MainMapActivity.this.hideProgress();
        }
    };

    /**
     * Only the first call queues a pad refresh; later calls return while bPhoneOnline stays set.
     */
    @Override
    public void phoneOnline() {
        if (bPhoneOnline) {
            return;
        }
        bPhoneOnline = true;
        mHandler.sendEmptyMessage(handler_key.UPDATE_REMOTE_PAD.ordinal());
    }

    /**
     * Acts only while the remote page is shown and no direction key is held, so a pressed image is
     * not replaced mid-press. It also re-reads the LAN state for the backward key.
     */
    public void updateRemotePad() {
        if (viewFliper.getDisplayedChild() != 1) {
            return;
        }
        if (!bRepeatCommand) {
            boolean bInLanMode = mLEGEEDevice.wifiDevice.isLAN();
            if (bInLanMode) {
                changeRemotePadImage(R.drawable.remote_pad_n);
            } else {
                changeRemotePadImage(R.drawable.remote_pad_n_not_back);
            }
            btnBackwardRemote.setEnabled(bInLanMode);
        }
    }

    public void InitNavigationMenu() {
    }

    public void eltadorReadyForDynamic() {
    }


    /**
     * Messages carry the ordinal in msg.what, and handleMessage looks it up with values(), so
     * senders and handler must use this same enum.
     */
    public enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        DISCONNECT,
        SHOW_REMOTE_HIT_DIALOG,
        SAVE_CLEAN_RECOED,
        HIDE_HIT_VIEW,
        SHOW_ROBOT_STATUS,
        UPDATE_REMOTE_PAD,
        QUERY_STATIC_MAP,
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * activity. Each case runs the UI work for one handler_key.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_VIEW:
                    UpdateView();

                    break;
                case UPDATE_UI:
                    UpdateUI();

                    break;
                case DISCONNECT:
                    toastDeviceDisconnectAndExit();
                    break;
                case SHOW_REMOTE_HIT_DIALOG: {
                    showRemoteHitDialog();
                }
                break;
                case QUERY_STATIC_MAP: {
                    queryStaticMap();
                }
                break;

                case SAVE_CLEAN_RECOED: {
                    sendGetCleanRecordStatusCommand();
                }
                break;
                case HIDE_HIT_VIEW: {
                    doHideHitView();
                }
                break;
                case SHOW_ROBOT_STATUS: {
                    showRobotStatusDialog();

                }
                break;
                case UPDATE_REMOTE_PAD: {
                    updateRemotePad();
                }
            }
        }
    };

    /**
     * Redraws the map view after eltador reports a change, through an UPDATE_VIEW message.
     */
    public void UpdateView() {
        mapView.invalidate();
    }
}
