/*
 * Android diagnostic screen for a robot that shows live sensor and motor readings and sends test
 * commands to the device. didReceiveData accepts frames under lockDataPoint, passes them to the
 * base class and, when the device flags new engineering data, parses its binary payload into
 * engineeringMode, refreshes the labels and redraws the point plot. onResume re-enters the base
 * view-state sequence; doMainJob posts SEND_ENG_CMD, which sends "02" through mHandler. Button
 * releases send "0277" plus a two-digit hex code, while back and toolbar navigation send "03" and
 * close. The checkboxes and the three firmware-test labels store their settings in m_app, most of
 * them keyed by the device's MAC address.
 */
package com.ixtetia.legee7;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relies on the base class for mLEGEEDevice, m_app, lockDataPoint, view_state and the progress and
 * dialog helpers; this class adds the parsing, the display and the command buttons.
 */
public class NewEngineering7Activity extends Nice7ControlModuleBaseActivity
{
    /**
     * Holds only the most recent frame: each addEngineeringData call overwrites it through
     * parserData, and updateData and the plot view read from it.
     */
    EnginerringData7 engineeringMode = new EnginerringData7();

    /**
     * Read-only labels that updateData fills, one numeric or date field each, from
     * engineeringMode.
     */
    TextView sRTCLabel, sNPDLabel, sw1Label, sw1Labe2, sw1Labe3, sw1Labe4, irl_label, irc_label, irr_label, swt_label;
    TextView bcl_label, fcl_label, fcr_label, bcr_label;
    TextView sLWEncLabel, sLWCurLabel, sGS1Label, sBatteryLabel, sTCLabel, sWorkHourLabel;
    TextView sRWEncLabel, sRWCurLabel, sAbsAnglLabel, test1_label, sRSSILabel, test2_label;
    /**
     * Buttons used as labels: updateData writes the sweep, side brush, pump and vacuum current
     * readings into them.
     */
    Button sSweepMotorLabel, sBrushMotorLabel, sPumpMotorLabel, sVacuumMotorLabel;
    Toolbar toolbar;
    ImageView leftBtn, rightBtn, forwardBtn, backwardBtn;
    Button sSweepMotorBtn, sBrushMotorBtn, sPumpMotorBtn, sVacuumMotorBtn;
    ImageView sAudioTestBtn, sLidarBtn, sDemoBtn;
    CheckBox cbContentTest, cbFWTest;
    CheckBox cbAudioTest;
    DrawEngView drawEndView;
    TextView tvRobotSN;


    /**
     * Command codes passed to onMotor, which sends each one as the last byte of "0277xx"; for
     * example wVacuumMotor 8 becomes "027708". checkMotorResult reads motorResult[code - 1], so
     * code 1 maps to index 0.
     */
    final int wWheelMotorUp = 1;
    final int wWheelMotorDown = 2;
    final int wWheelMotorLeft = 3;
    final int wWheelMotorRight = 4;
    final int wSweepMotor = 5;
    final int wSideBrushMotor = 6;
    final int wPumpMotor = 7;
    final int wVacuumMotor = 8;

    /**
     * These follow on from the motor codes: 9 becomes "027709" and 11 becomes "02770b". wLidarTest
     * is sent only after the calibration dialog is confirmed.
     */
    final int wAudioTest = 9;
    final int wLidarTest = 10;
    final int wDemoTest = 11;


    ImageView iv_fwtest1;
    ImageView iv_fwtest2;
    ImageView iv_fwtest3;

    TextView tv_fwtest1, tv_fwtest2, tv_fwtest3;
    LinearLayout layout_fwtest_index;

    /**
     * Set from the stored "SUPER_KEY" value in onCreate, where any nonzero value enables it. When
     * it is false, initView hides the two super layouts and the firmware-test selector.
     */
    boolean bSuperMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When the system recreates the activity from saved state, the activity does not rebuild
        // its state. It hands off to EltadorAppCompatActivity.doRestart and returns before any
        // layout or device setup.
        if (savedInstanceState != null)
        {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_engineering7);

        // bSuperMode must be read before initView, because initView decides on it which layouts to
        // hide.
        TinyDB tinyDB = new TinyDB(this);
        bSuperMode = tinyDB.getInt("SUPER_KEY")!=0;

        // Runs before initView, which dereferences mLEGEEDevice.macAddress to load the checkbox
        // states and the firmware-test index.
        initDevice();

        initView();
        // Must follow initView, because the listeners attach to view fields that initView assigns;
        // before that they are still null.
        initEvent();
    }

    /**
     * Binds every view field. It also sets the initial checkbox and firmware-test selection from
     * m_app for the current device, then hides the super-mode sections if needed.
     */
    public void initView()
    {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        sRTCLabel = findViewById(R.id.rtc_label);
        sNPDLabel = findViewById(R.id.sqt_label);

        sw1Label = findViewById(R.id.sw1_label);
        sw1Labe2 = findViewById(R.id.sw2_label);
        sw1Labe3 = findViewById(R.id.sw3_label);
        sw1Labe4 = findViewById(R.id.sw4_label);

        irl_label = findViewById(R.id.irl_label);
        irc_label = findViewById(R.id.irc_label);
        irr_label = findViewById(R.id.irr_label);

        swt_label = findViewById(R.id.swt_label);

        bcl_label = findViewById(R.id.bcl_label);
        fcl_label = findViewById(R.id.fcl_label);
        fcr_label = findViewById(R.id.fcr_label);
        bcr_label = findViewById(R.id.bcr_label);

        sLWEncLabel = findViewById(R.id.lw_enc_label);
        sLWCurLabel = findViewById(R.id.lw_cur_label);
        sGS1Label = findViewById(R.id.gs1_label);
        sBatteryLabel = findViewById(R.id.battery_label);
        sTCLabel = findViewById(R.id.tc_label);
        sWorkHourLabel = findViewById(R.id.work_hour_label);

        sRWEncLabel = findViewById(R.id.rw_enc_label);
        sRWCurLabel = findViewById(R.id.rw_cur_label);
        sAbsAnglLabel = findViewById(R.id.abs_angl_label);

        test1_label = findViewById(R.id.test1_label);
        sRSSILabel = findViewById(R.id.rssi_label);
        test2_label = findViewById(R.id.test2_label);

        sSweepMotorLabel = findViewById(R.id.sweep_value);
        sBrushMotorLabel = findViewById(R.id.brush_value);
        sPumpMotorLabel = findViewById(R.id.pump_value);
        sVacuumMotorLabel = findViewById(R.id.vacuum_value);

        sSweepMotorBtn = findViewById(R.id.sweep_btn);
        sBrushMotorBtn = findViewById(R.id.brush_btn);
        sPumpMotorBtn = findViewById(R.id.pump_btn);
        sVacuumMotorBtn = findViewById(R.id.vacuum_btn);

        leftBtn = findViewById(R.id.left_btn);
        rightBtn = findViewById(R.id.right_btn);
        forwardBtn = findViewById(R.id.forward_btn);
        backwardBtn = findViewById(R.id.backward_btn);

        cbContentTest = findViewById(R.id.checkBox_content);
        cbFWTest = findViewById(R.id.checkBox_fw);
        cbAudioTest = findViewById(R.id.checkBox_audio);
        // These setChecked calls run before initEvent attaches the change listeners, so restoring
        // the stored state does not trigger a save.
        cbContentTest.setChecked(m_app.isContenTestMode());
        if (mLEGEEDevice == null) {

            SDKLog.c("Audi mLEGEEDevice==null");
        }
        cbFWTest.setChecked(m_app.isFWTestMode(mLEGEEDevice.macAddress));
        cbAudioTest.setChecked(m_app.isAudioTestMode(mLEGEEDevice.macAddress));

        sAudioTestBtn = findViewById(R.id.audio_test_btn);
        sLidarBtn = findViewById(R.id.log_btn);
        sDemoBtn = findViewById(R.id.demo_test_btn);

        drawEndView = findViewById(R.id.drawView);


        iv_fwtest1 = findViewById(R.id.iv_fwtest1);
        iv_fwtest2 = findViewById(R.id.iv_fwtest2);
        iv_fwtest3 = findViewById(R.id.iv_fwtest3);

        tv_fwtest1 = findViewById(R.id.tv_fwtest1);
        tv_fwtest2 = findViewById(R.id.tv_fwtest2);
        tv_fwtest3 = findViewById(R.id.tv_fwtest3);

        tvRobotSN = findViewById(R.id.tvRobotSN);

        layout_fwtest_index = findViewById(R.id.layout_fwtest_index);

        // Loads the stored index for this device's MAC before updateFWTestIndex reads
        // m_app.nFWTestIndex.
        m_app.loadFWTestIndex(mLEGEEDevice.macAddress);
        updateFWTestIndex();

        // INVISIBLE rather than GONE, so the hidden sections keep their space and the rest of the
        // layout does not shift.
        if (!bSuperMode) {
            LinearLayout layout_super1 = findViewById(R.id.layout_super1);
            LinearLayout layout_super2 = findViewById(R.id.layout_super2);
            layout_super1.setVisibility(View.INVISIBLE);
            layout_super2.setVisibility(View.INVISIBLE);
            layout_fwtest_index.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows at most one selection marker, for index 1, 2 or 3. Any other value, such as 0, leaves
     * all three hidden.
     */
    void updateFWTestIndex() {
        iv_fwtest1.setVisibility(m_app.nFWTestIndex ==1? View.VISIBLE : View.INVISIBLE);
        iv_fwtest2.setVisibility(m_app.nFWTestIndex ==2? View.VISIBLE : View.INVISIBLE);
        iv_fwtest3.setVisibility(m_app.nFWTestIndex ==3? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Frames are dropped until bGetStatusOK is true; only sn 100 is accepted before that. The
     * first accepted frame in that state ends with getStatusFinish, so later frames pass the check
     * through bGetStatusOK.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn)
    {
        Log.i("Nice7", "接收到数据" + dataMap.toString());
        if (bGetStatusOK || sn == 100)
        {
            // Holds lockDataPoint so the base-class update and the engineering parse of one frame
            // run without another frame interleaving.
            synchronized (lockDataPoint)
            {
                super.didReceiveData(result, device, dataMap, sn);
                if (mLEGEEDevice.isAskEngineeringDataUpdate())
                {
                    // Once engineering data has arrived, a Do_Main_Job state is moved to
                    // Init_Done; any other state is left as it is.
                    if (view_state == Control_View_State.Do_Main_Job)
                    {
                        view_state = Control_View_State.Init_Done;
                    }
                    addEngineeringData(mLEGEEDevice.data_user_command_binary);

                }
                // The serial-number label is refreshed through mHandler rather than directly, so
                // updateUI runs in handleMessage.
                mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());


                if (!bGetStatusOK)
                {
                    getStatusFinish();
                }
            }
        }
    }

    /**
     * Code of the last command sent by onMotor; -1 means none is pending. checkMotorResult needs
     * it to be between 1 and 11, because it indexes motorResult[nLastMotor - 1].
     */
    int nLastMotor = -1;

    /**
     * Parses the raw frame, refreshes every label, passes the parsed points with 250 to the plot
     * view, and calls invalidate so the view redraws with the new points.
     */
    public void addEngineeringData(byte[] data)
    {
        engineeringMode.parserData(data);
        updateData();
        drawEndView.setPointData(engineeringMode.points, 250);
        drawEndView.invalidate();
    }

    /**
     * Logs result entries 0 to 10, which match command codes 1 to 11. If the entry for the last
     * command is 0, it hides the progress indicator and clears nLastMotor. For example, after
     * onMotor(wPumpMotor) it checks motorResult[6].
     */
    public void checkMotorResult()
    {
        for (int n = 0; n < 11; n++)
        {
            Log.d("Nice7", "motor " + n + "=" + engineeringMode.motorResult[n]);
        }

        if (engineeringMode.motorResult[nLastMotor - 1] == 0)
        {
            hideProgress();
            nLastMotor = -1;
        }

    }

    /**
     * Every value is formatted with Locale.ENGLISH so the digits stay ASCII in any device locale.
     * The two date labels pad month, day, hour and minute to two digits, so month 3 and minute 7
     * appear as "03" and "07".
     */
    public void updateData()
    {
        sw1Label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftSideSwitch));
        sw1Labe2.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftFrontSwitch));
        sw1Labe3.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightFrontSwitch));
        sw1Labe4.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightSideSwitch));

        sNPDLabel.setText(String.format(Locale.ENGLISH, "%4d/%02d/%02d %02d:%02d", engineeringMode.ntpYear, engineeringMode.ntpMonth, engineeringMode.ntpDay, engineeringMode.ntpHour, engineeringMode.ntpMinute));
        sRTCLabel.setText(String.format(Locale.ENGLISH, "%4d/%02d/%02d %02d:%02d", engineeringMode.rtcYear, engineeringMode.rtcMonth, engineeringMode.rtcDay, engineeringMode.rtcHour, engineeringMode.rtcMinute));

        irl_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uLeftIR));
        irc_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uCentralIR));
        irr_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uRightIR));

        swt_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uSwitchTrashCan));

        bcl_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uCliffLeftBack));
        fcl_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uCliffLeftFront));
        fcr_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uCliffRightFront));
        bcr_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.uCliffRightBack));

        sSweepMotorLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.sweepCurrent));
        sBrushMotorLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.SideBrushCurrent));
        sPumpMotorLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.pumpCurrent));
        sVacuumMotorLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.vacuumCurrent));

        sLWEncLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftWheelEncoder));
        sLWCurLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftWheelCurrent));
        sGS1Label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.GS1));
        sBatteryLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.batteryLevel));
        sTCLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.temperature));
        sWorkHourLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.WorkHours));

        sRWEncLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightWheelEncoder));
        sRWCurLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightWheelCurrent));
        sAbsAnglLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.absAngle));
        test1_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.iTest1));
        sRSSILabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rssi));
        test2_label.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.iTest2));
    }


    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and clears the
     * activities above it, instead of stacking a new copy. finish then closes this screen.
     */
    @Override
    protected void backMainPage()
    {
        Log.d("Nice7", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Refreshes the UI for the lost device first, then shows the disconnect dialog with no extra
     * argument.
     */
    @Override
    protected void processDevicDisconnect()
    {
        updateUIByDevice();
        showDisconnectDialog(null);
    }

    /**
     * Resets view_state on every return to the foreground, so the base sequence starts again from
     * the network check each time rather than resuming where it stopped.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    /**
     * Messages are identified by ordinal, and handleMessage maps msg.what back through values(),
     * so the order of these constants must not change. TOAST has no case and reaches default.
     */
    private enum handler_key
    {
        UPDATE_UI,
        SEND_ENG_CMD,
        TOAST
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * activity, so messages posted from other callbacks run there.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key)
            {
                case SEND_ENG_CMD:
                    sendEngModeCommand();
                    break;
                case UPDATE_UI:
                    updateUI();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the progress indicator before sending "02", the command that starts the engineering
     * data exchange.
     */
    private void sendEngModeCommand()
    {
        Log.d("Nice7", "sendEngModeCommand 0x2");
        showProgress("", 2);
        mLEGEEDevice.sendUserCommand("02");
    }

    /**
     * Sets the serial only when one is present; a null serial leaves the previous text in place.
     */
    private void updateUI()
    {
        if (mLEGEEDevice.sdata_status_sn != null)
            tvRobotSN.setText(mLEGEEDevice.sdata_status_sn);

    }

    /**
     * Marks the state as Init_Done, then posts the start command through mHandler instead of
     * sending it inline.
     */
    @Override
    public void doMainJob()
    {

        view_state = Control_View_State.Init_Done;
        mHandler.sendEmptyMessage(handler_key.SEND_ENG_CMD.ordinal());

    }

    /**
     * Back sends "03" before closing, the same as toolbar navigation. Returning true consumes the
     * key, so the base handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mLEGEEDevice.sendUserCommand("03");
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The toolbar is bound and installed again here, then gets the navigation handler.
     */
    private void initEvent(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // The navigation arrow sends "03" and closes the screen, the same as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLEGEEDevice.sendUserCommand("03");
                finish();
            }
        });

        // Each button follows the same pattern: ACTION_DOWN shows the pressed image, and ACTION_UP
        // restores it and sends the command. Returning true consumes DOWN so the view receives the
        // matching UP; a command fires only on release.
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        leftBtn.setImageResource(R.drawable.eng_mode_left_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(wWheelMotorLeft);
                        leftBtn.setImageResource(R.drawable.eng_mode_left_n);
                        break;
                }
                return true;
            }
        });

        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        rightBtn.setImageResource(R.drawable.eng_mode_right_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        rightBtn.setImageResource(R.drawable.eng_mode_right_n);
                        onMotor(wWheelMotorRight);
                        break;
                }
                return true;
            }
        });

        forwardBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        forwardBtn.setImageResource(R.drawable.eng_mode_forward_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        forwardBtn.setImageResource(R.drawable.eng_mode_forward_n);
                        onMotor(wWheelMotorUp);
                        break;
                }
                return true;
            }
        });

        backwardBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        backwardBtn.setImageResource(R.drawable.eng_mode_backward_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        backwardBtn.setImageResource(R.drawable.eng_mode_backward_n);
                        onMotor(wWheelMotorDown);
                        break;
                }
                return true;
            }
        });

        // The motor buttons are Buttons, so the pressed state is shown by swapping the background
        // resource rather than the image.
        sSweepMotorBtn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        sSweepMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sSweepMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(wSweepMotor);
                        break;
                }
                return true;
            }
        });

        sBrushMotorBtn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        sBrushMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sBrushMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(wSideBrushMotor);
                        break;
                }
                return true;
            }
        });

        sPumpMotorBtn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        sPumpMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sPumpMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(wPumpMotor);
                        break;
                }

                return true;
            }
        });

        sVacuumMotorBtn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        sVacuumMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sVacuumMotorBtn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(wVacuumMotor);
                        break;
                }
                return true;
            }
        });

        sDemoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        sDemoBtn.setImageResource(R.drawable.eng_mode_demo_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sDemoBtn.setImageResource(R.drawable.eng_mode_demo_n);
                        onMotor(wDemoTest);
                        break;
                }
                return true;
            }
        });

        sAudioTestBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        sAudioTestBtn.setImageResource(R.drawable.eng_mode_voice_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sAudioTestBtn.setImageResource(R.drawable.eng_mode_voice_n);
                        onMotor(wAudioTest);
                        break;
                }
                return true;
            }
        });

        // The lidar button does not send a command directly; it opens a confirmation dialog that
        // sends wLidarTest only on "sure".
        sLidarBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        sLidarBtn.setImageResource(R.drawable.eng_mode_lidar_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sLidarBtn.setImageResource(R.drawable.eng_mode_lidar_n);
                        showAskLidarCalibration();
                        break;
                }
                return true;
            }
        });

        // Each toggle writes its flag into m_app and saves it right away. The content-test flag is
        // saved without a device key; the firmware and audio flags are saved under this device's
        // MAC.
        cbContentTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_app.bContentTest = b;
                m_app.saveContentTestFlag();
            }
        });

        cbFWTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_app.bFWTestMode = b;
                m_app.saveFWTestFlag(mLEGEEDevice.macAddress);
            }
        });

        cbAudioTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_app.bAudioTestMode = b;
                m_app.saveAudioTestFlag(mLEGEEDevice.macAddress);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLEGEEDevice.sendUserCommand("03");
                finish();
            }
        });

        // The three labels select firmware-test index 1, 2 or 3. onSelectTestFW stores the choice
        // and moves the marker.
        tv_fwtest1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectTestFW(1);
            }
        });

        tv_fwtest2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectTestFW(2);
            }
        });
        tv_fwtest3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectTestFW(3);
            }
        });

    }

    /**
     * Stores the index in m_app, saves it under this device's MAC, then refreshes the markers so
     * the screen matches the saved value.
     */
    void onSelectTestFW(int nIndex) {
        m_app.nFWTestIndex = nIndex;
        m_app.saveFWTestIndex(mLEGEEDevice.getMacAddress());
        updateFWTestIndex();
    }



    /**
     * Builds the command as "0277" plus the code in two lowercase hex digits, so wLidarTest 10
     * gives "02770a". nLastMotor is recorded before sending so checkMotorResult can match the
     * reply.
     */
    public void onMotor(int motorFlag)
    {
        String data = String.format(Locale.ENGLISH, "0277%02x", motorFlag);
        Log.d("Nice7", "onMotor " + data);
        nLastMotor = motorFlag;
        mLEGEEDevice.sendUserCommand(data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Forces font scale 1.0 and picks a densityDpi that gives the screen at least 620dp of height
     * and 330dp of width. For example, on a 1080x2340 screen the height gives 160*2340/620=603 and
     * the width gives 160*1080/330=523. The smaller value, 523, is chosen, giving about 330dp by
     * 716dp.
     */
    @Override
    public void adjustFontScale(Configuration configuration) {
        Log.d("8888", "fontScale=" + configuration.fontScale);
        Log.d("8888", "font too big. scale down...");
        configuration.fontScale =(float) 1.0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);
        int nHeight = metrics.heightPixels;
        int nWidth = metrics.widthPixels;
        // These current sizes in dp only feed the log line below.
        int nTotalDP = 160*nHeight/metrics.densityDpi;
        int nTotalWidthDP = 160*nWidth/metrics.densityDpi;
        Log.d("Nice7","width="+nWidth+",height="+nHeight+" nTotalDP="+nTotalDP+"nTotalWidthDP="+nTotalWidthDP);
        // fontScale is already 1.0 here, so scaledDensity is set equal to the display density.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        int nNewdensityDpi = 160*nHeight/620;
        int nNewWidthDDP = 160*nWidth/330;
        // Taking the smaller density makes the dimension with less room fit its minimum; the other
        // one gets more than its minimum.
        if (nNewWidthDDP < nNewdensityDpi) nNewdensityDpi = nNewWidthDDP;

        Log.d("Nice7","nNewdensityDpi="+nNewdensityDpi+"nNewWidthDDP="+160*nWidth/nNewdensityDpi);
        configuration.densityDpi = nNewdensityDpi;
        // Applies the new density and font scale to the base context's resources, which later
        // layout inflation uses.
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Builds an AlertDialog, shows it, then replaces its window content with the lidar_correction
     * layout. The "no" and "sure" areas are looked up in that replaced layout. Tapping outside
     * does not close the dialog.
     */
    public void showAskLidarCalibration(){
        EditText editText = new EditText(NewEngineering7Activity.this);
        Dialog builder = new AlertDialog.Builder(NewEngineering7Activity.this).setView(editText).create();
        builder.setCanceledOnTouchOutside(false);
        builder.show();

        final Window window = builder.getWindow();
        window.setContentView(R.layout.lidar_correction);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // MATCH_PARENT width and a transparent background let the custom layout span the screen
        // width and draw its own background.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        });
        // Dismisses the dialog first, then sends the lidar code 10 as "02770a".
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
                onMotor(wLidarTest);
            }
        });
    }

}
