/*
 * Shows a robot's engineering diagnostics screen and sends it test commands through the Gizwits
 * device link. Incoming data goes through didReceiveData, which holds lockDataPoint while the base
 * class parses it. It then feeds the engineering binary payload to an EnginerringDataD7 parser and
 * refreshes the labels and the point drawing. A Handler carries UI-update and command requests
 * onto the thread that built the activity. On resume the view state is reset so the base class
 * rechecks the device, and doMainJob queues the "02" command; the back key and toolbar exits send
 * "03". Touch listeners send "0277xx" codes through onMotor when a finger lifts, and check boxes
 * and the firmware-test picker persist flags through m_app.
 */
package com.ixtetia.legee7;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class NewEngineeringD7Activity extends Nice7ControlModuleBaseActivity {
    /**
     * Read-only value labels, filled by updateData from the latest parsed packet; sw1Labe2 to
     * sw1Labe4 are bound to the sw2 to sw4 layout ids.
     */
    TextView sw1Label;
    TextView sw1Labe2;
    TextView sw1Labe3;
    TextView sw1Labe4;
    TextView sRTCLabel;
    TextView sNPDLabel;
    TextView irl_label;
    TextView irc_label;
    TextView irr_label;
    TextView swt_label;
    TextView bcl_label;
    TextView fcl_label;
    TextView fcr_label;
    TextView bcr_label;
    TextView sLWEncLabel;
    TextView sLWCurLabel;
    TextView sGS1Label;
    TextView sBatteryLabel;
    TextView sTCLabel;
    TextView sWorkHourLabel;
    TextView sRWEncLabel;
    TextView sRWCurLabel;
    TextView sAbsAnglLabel;
    TextView test1_label;
    TextView test2_label;
    TextView sRSSILabel;
    TextView swl_label; // lidar cover

    /**
     * These Buttons only display motor currents in the shown code; the matching command buttons
     * are the fields below.
     */
    Button sSweepMotorLabel;
    Button sBrushMotorLabel;
    Button sPumpMotorLabel;
    Button sVacuumMotorLabel;

    Button sSweepMotorBtn;
    Button sBrushMotorBtn;
    Button sPumpMotorBtn;
    Button sVacuumMotorBtn;

    ImageView sAudioTestBtn;
    ImageView sLidarBtn;
    ImageView sDemoBtn;

    DrawEngView drawEndView;

    // content test
    CheckBox cbContentTest;
    // FW test
    CheckBox cbFWTest;
    // Audio test
    CheckBox cbAudioTest;

    Button choke_btn;
    Button lift_btn;

    Button test1_btn;

    Button test2_btn;

    ImageView leftBtn;
    ImageView rightBtn;
    ImageView forwardBtn;
    ImageView backwardBtn;

    // version test
    ImageView iv_fwtest1, iv_fwtest2, iv_fwtest3;
    TextView tv_fwtest1, tv_fwtest2, tv_fwtest3;

    Toolbar toolbar;
    /**
     * A single parser instance reused for every packet; each parse overwrites its fields, so the
     * screen always reflects the most recent packet only.
     */
    EnginerringDataD7 engineeringMode = new EnginerringDataD7();

    /**
     * Each code becomes the last byte of the "0277xx" command built by onMotor: wheel directions 1
     * to 4, the four cleaning motors 5 to 8, then the audio, lidar and demo tests.
     */
    final int wWheelMotorUp = 0x01;
    final int wWheelMotorDown = 0x02;
    final int wWheelMotorLeft = 0x03;
    final int wWheelMotorRight = 0x04;
    final int wSweepMotor = 0x05;
    final int wSideBrushMotor = 0x06;
    final int wPumpMotor = 0x07;
    final int wVacuumMotor = 0x08;

    final int wAudioTest = 0x09;
    final int wLidarTest = 0x0a;
    final int wDemoTest = 0x0b;

    /**
     * Further codes for the same command, continuing after the demo test at 0x0C to 0x0F.
     */
    final int test1 = 0x0C;
    final int test2 = 0x0D;
    final int chokeTest = 0x0E;
    final int liftMotorTest = 0x0F;

    TextView tvRobotSN;
    /**
     * Read once in onCreate; when false, initView hides the extra diagnostic panels and the
     * firmware-test picker.
     */
    boolean bSuperMode = false;

    LinearLayout layout_fwtest_index;

    /**
     * Ordinals are sent as Message.what and mapped back in mHandler, so the declaration order is
     * the message code; TOAST has no case there and is ignored.
     */
    private enum handler_key {
        UPDATE_UI,
        SEND_ENG_CMD,
        TOAST,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance, which has a saved state, is handed to doRestart and none of the
        // setup below runs, not even super.onCreate.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_engineering_d7);
        // Any non-zero stored value turns on super mode; a missing key is taken as off, assuming
        // TinyDB.getInt returns 0 for it.
        bSuperMode = (new TinyDB(this).getInt("SUPER_KEY")!=0);

        // initDevice must run before initView, because initView reads mLEGEEDevice.macAddress to
        // restore the per-device test flags.
        initDevice();
        initView();
        initEvent();
    }

    public void initView(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar is installed here and again in initEvent; the built-in title is hidden in
        // both places.
        actionBar.setDisplayShowTitleEnabled(false);//去除原有标题栏


        sRTCLabel = findViewById(R.id.rtc_label);
        sNPDLabel = findViewById(R.id.sqt_label);

        sw1Label = (TextView)findViewById(R.id.sw1_label);
        sw1Labe2 = (TextView)findViewById(R.id.sw2_label);
        sw1Labe3 = (TextView)findViewById(R.id.sw3_label);
        sw1Labe4 = (TextView)findViewById(R.id.sw4_label);

        irl_label = (TextView)findViewById(R.id.irl_label);
        irc_label = (TextView)findViewById(R.id.irc_label);
        irr_label = (TextView)findViewById(R.id.irr_label);
        swt_label = (TextView)findViewById(R.id.swt_label);

        //edge
        bcl_label = (TextView)findViewById(R.id.bcl_label);
        fcl_label = (TextView)findViewById(R.id.fcl_label);
        fcr_label = (TextView)findViewById(R.id.fcr_label);
        bcr_label = (TextView)findViewById(R.id.bcr_label);

        //speed
        sLWEncLabel = (TextView)findViewById(R.id.lw_enc_label);
        sLWCurLabel = (TextView)findViewById(R.id.lw_cur_label);
        sGS1Label = (TextView)findViewById(R.id.gs1_label);
        sBatteryLabel = (TextView)findViewById(R.id.battery_label);
        sTCLabel = (TextView)findViewById(R.id.tc_label);
        sWorkHourLabel = (TextView)findViewById(R.id.work_hour_label);

        sRWEncLabel = (TextView)findViewById(R.id.rw_enc_label);
        sRWCurLabel = (TextView)findViewById(R.id.rw_cur_label);

        sAbsAnglLabel = (TextView)findViewById(R.id.abs_angl_label);

        test1_label = (TextView)findViewById(R.id.test1_label);
        sRSSILabel = (TextView)findViewById(R.id.rssi_label);
        test2_label = (TextView)findViewById(R.id.test2_label);

        swl_label = (TextView)findViewById(R.id.swl_label);

        sSweepMotorLabel = (Button)findViewById(R.id.sweep_value);
        sBrushMotorLabel = (Button)findViewById(R.id.brush_value);
        sPumpMotorLabel = (Button)findViewById(R.id.pump_value);
        sVacuumMotorLabel= (Button)findViewById(R.id.vacuum_value);

        //logic
        sSweepMotorBtn = (Button)findViewById(R.id.sweep_btn);
        sBrushMotorBtn = (Button)findViewById(R.id.brush_btn);
        sPumpMotorBtn = (Button)findViewById(R.id.pump_btn);
        sVacuumMotorBtn = (Button)findViewById(R.id.vacuum_btn);

        lift_btn = (Button)findViewById(R.id.lift_btn);
        choke_btn = (Button)findViewById(R.id.choke_btn);
        test1_btn = (Button)findViewById(R.id.test1_btn);
        test2_btn = (Button)findViewById(R.id.test2_btn);

        leftBtn = (ImageView)findViewById(R.id.left_btn);
        rightBtn = (ImageView)findViewById(R.id.right_btn);
        forwardBtn = (ImageView)findViewById(R.id.forward_btn);
        backwardBtn = (ImageView)findViewById(R.id.backward_btn);

        cbContentTest = (CheckBox) findViewById(R.id.checkBox_content);
        cbFWTest = (CheckBox) findViewById(R.id.checkBox_fw);
        cbAudioTest = (CheckBox) findViewById(R.id.checkBox_audio);

        // The boxes are set before initEvent attaches their listeners, so restoring the saved
        // state here does not trigger a save.
        cbContentTest.setChecked(m_app.isContenTestMode());
        cbFWTest.setChecked(m_app.isFWTestMode(mLEGEEDevice.macAddress));
        cbAudioTest.setChecked(m_app.isAudioTestMode(mLEGEEDevice.macAddress));

        sAudioTestBtn = (ImageView)findViewById(R.id.audio_test_btn);
        sLidarBtn = (ImageView)findViewById(R.id.log_btn);
        sDemoBtn = (ImageView)findViewById(R.id.demo_test_btn);

        drawEndView = (DrawEngView)findViewById(R.id.drawView);

        iv_fwtest1 = (ImageView) findViewById(R.id.iv_fwtest1);
        iv_fwtest2 = (ImageView) findViewById(R.id.iv_fwtest2);
        iv_fwtest3 = (ImageView) findViewById(R.id.iv_fwtest3);

        tv_fwtest1 = (TextView) findViewById(R.id.tv_fwtest1);
        tv_fwtest2 = (TextView) findViewById(R.id.tv_fwtest2);
        tv_fwtest3 = (TextView) findViewById(R.id.tv_fwtest3);

        tvRobotSN = (TextView)findViewById(R.id.tvRobotSN);

        layout_fwtest_index = (LinearLayout) findViewById(R.id.layout_fwtest_index);

        // Loads the stored firmware-test choice for this device into m_app.nFWTestIndex before the
        // markers are drawn from it.
        m_app.loadFWTestIndex(mLEGEEDevice.macAddress);
        updateFWTestIndex();

        // INVISIBLE rather than GONE, so the hidden panels keep their space and the layout does
        // not shift between modes.
        if(!bSuperMode) {
            // hide the extra information
            LinearLayout layout_super1 = (LinearLayout) findViewById(R.id.layout_super1);
            LinearLayout layout_super2 = (LinearLayout) findViewById(R.id.layout_super2);
            layout_super1.setVisibility(View.INVISIBLE);
            layout_super2.setVisibility(View.INVISIBLE);

            layout_fwtest_index.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Exactly one marker is shown when the index is 1, 2 or 3; any other value, such as 0, hides
     * all three.
     */
    void updateFWTestIndex() {
        iv_fwtest1.setVisibility(m_app.nFWTestIndex==1?View.VISIBLE:View.INVISIBLE);
        iv_fwtest2.setVisibility(m_app.nFWTestIndex==2?View.VISIBLE:View.INVISIBLE);
        iv_fwtest3.setVisibility(m_app.nFWTestIndex==3?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.i("Nice7","接收到数据" + dataMap.toString());
        if (!bGetStatusOK && sn != 100)
            return;
        synchronized (lockDataPoint)
        {
            super.didReceiveData(result, device, dataMap, sn);
            if (mLEGEEDevice.isAskEngineeringDataUpdate()) {
                // An engineering update moves the state from Do_Main_Job back to Init_Done; other
                // states are left as they are.
                if (view_state == Control_View_State.Do_Main_Job)
                    view_state = Control_View_State.Init_Done;
                addEngineeringData(LEGEE.data_user_command_binary);
            }
            // The serial-number refresh goes through the handler, so it runs on the handler's
            // thread rather than on the callback's.
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            // Only the first accepted packet calls getStatusFinish; after that bGetStatusOK is
            // expected to be true, which skips this branch.
            if (!bGetStatusOK)
                getStatusFinish();
        }
    }

    /**
     * Parses the raw bytes, rewrites all labels, and passes the parsed points with the value 250
     * to the drawing view. invalidate then asks for a redraw so the new points appear.
     */
    public void addEngineeringData(byte[] value){
        engineeringMode.parserData(value);
        updateData();
        drawEndView.setPointData(engineeringMode.points,250);
        drawEndView.invalidate();
    }

    /**
     * Logs entries 0 to 10, so motorResult needs at least 11 slots. A command code maps to the
     * slot one below it: code 0x05 reads motorResult[4]. A zero there closes the progress view and
     * clears nLastMotor back to -1. It must only run after onMotor has set nLastMotor, since -1
     * would give index -2.
     */
    public void checkMotorResult() {
        for (int i=0; i<11; i++) {
            Log.d("Nice7","motor " + i + "=" + engineeringMode.motorResult[i]);
        }
        if (engineeringMode.motorResult[nLastMotor-1] == 0) {
            hideProgress();
            nLastMotor = -1;
        }
    }

    /**
     * Every value is formatted with Locale.ENGLISH, so the digits stay ASCII whatever the device
     * language is.
     */
    public void updateData(){
        sw1Label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.leftSideSwitch));
        sw1Labe2.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.leftFrontSwitch));
        sw1Labe3.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.rightFrontSwitch));
        sw1Labe4.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.rightSideSwitch));

        // Both clocks use "%4d/%02d/%02d %02d:%02d", so a month of 3 and a minute of 5 print as
        // "03" and "05".
        sNPDLabel.setText(String.format(Locale.ENGLISH,"%4d/%02d/%02d %02d:%02d", engineeringMode.ntpYear, engineeringMode.ntpMonth, engineeringMode.ntpDay, engineeringMode.ntpHour, engineeringMode.ntpMinute));
        sRTCLabel.setText(String.format(Locale.ENGLISH,"%4d/%02d/%02d %02d:%02d", engineeringMode.rtcYear, engineeringMode.rtcMonth, engineeringMode.rtcDay, engineeringMode.rtcHour, engineeringMode.rtcMinute));

        irl_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uLeftIR));
        irc_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uCentralIR));
        irr_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uRightIR));
        swt_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uSwitchTrashCan));

        //edge
        bcl_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uCliffLeftBack));
        fcl_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uCliffLeftFront));
        fcr_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uCliffRightFront));
        bcr_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uCliffRightBack));

        //Current
        sSweepMotorLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.sweepCurrent));
        sBrushMotorLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.SideBrushCurrent));
        sPumpMotorLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.pumpCurrent));
        sVacuumMotorLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.vacuumCurrent));

        //speed
        sLWEncLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.leftWheelEncoder));
        sLWCurLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.leftWheelCurrent));
        sGS1Label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.GS1));
        sBatteryLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.batteryLevel));
        sTCLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.temperature));
        sWorkHourLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.WorkHours));

        sRWEncLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.rightWheelEncoder));
        sRWCurLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.rightWheelCurrent));

        sAbsAnglLabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.absAngle));

        test1_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.iTest1));
        sRSSILabel.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.rssi));
        test2_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.iTest2));

        swl_label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.uSwitchLidarCover));
    }

    /**
     * Returns to MainActivity without sending "03", unlike the back key and toolbar exits.
     */
    @Override
    protected void backMainPage(){
        Log.d("Nice7"," backMainPage");
        Intent menuIntent = new Intent(NewEngineeringD7Activity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity that is already in the task and removes
        // the activities above it, instead of starting a second copy.
        menuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(menuIntent);

        NewEngineeringD7Activity.this.finish();

    }

	@Override
	protected void processDevicDisconnect(){
        // The UI is updated for the lost device before the disconnect dialog is shown over it.
        updateUIByDevice();
        showDisconnectDialog(null);
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Each resume, including a return from another screen, restarts the device check, so the
        // engineering command is only sent again once the base class decides the device is ready.
        view_state = Control_View_State.Check_Device_Network_Status;  // 等设备真正准备好后，再让界面进入显示状态
        processViewState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Shows a progress indicator with the value 2 and sends "02"; the exit paths send "03".
     */
    private void sendEngModeCommand() {
        Log.d("Nice7","sendEngModeCommand 0x2");
        showProgress("",2);
        mLEGEEDevice.sendUserCommand("02");
    }


    /**
     * Only the serial number is refreshed here; a null serial leaves the previous text in place.
     */
    private void updateUI() {
        if (mLEGEEDevice.sdata_status_sn != null) {
            tvRobotSN.setText(mLEGEEDevice.sdata_status_sn);
        }
    }

    /**
     * Moves to Init_Done and posts the send, rather than sending directly, so the command and its
     * progress view run on the handler's thread.
     */
    @Override
    public  void doMainJob() {
        view_state = Control_View_State.Init_Done;
        mHandler.sendEmptyMessage(handler_key.SEND_ENG_CMD.ordinal());
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity, so queued work runs on the UI thread. A what value outside the enum's ordinals
     * would throw when it is mapped back.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key_flag = handler_key.values()[msg.what];
            switch (key_flag) {
                case UPDATE_UI:
                    updateUI();
                    break;
                case SEND_ENG_CMD:
                    sendEngModeCommand();
                    break;
            }
        }
    };



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends "03" before closing. Returning true consumes the key, so the default back handling
        // does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mLEGEEDevice.sendUserCommand("03");
            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    private void initEvent(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);//去除原有标题栏
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mLEGEEDevice.sendUserCommand("03");
                finish();
            }
        });

        // Each touch listener returns true for every event, so it owns the whole gesture, and a
        // command is sent only on ACTION_UP, once per tap.
        test1_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(test1);
                        break;
                }
                return true;
            }
        });


        test2_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(test2);
                        break;
                }
                return true;
            }
        });

        choke_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(chokeTest);
                        break;
                }
                return true;
            }
        });

        lift_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(liftMotorTest);
                        break;
                }
                return true;
            }
        });

        // For the direction buttons, ACTION_DOWN swaps in the pressed image and ACTION_UP restores
        // the normal one. The view's own pressed state is not used because the listener consumes
        // the events.
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        leftBtn.setImageResource(R.drawable.eng_mode_left_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Code 0x03 is sent as "027703".
                        onMotor(wWheelMotorLeft);
                        leftBtn.setImageResource(R.drawable.eng_mode_left_n);
                        break;
                }
                return true;
            }
        });

        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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


        // Motor buttons change their background rather than their image; the sweep button sends
        // code 0x05, as "027705".
        sSweepMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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

        sBrushMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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

        sPumpMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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

        sVacuumMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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

        // The lidar button sends nothing itself; the command is only sent if the user confirms in
        // the dialog.
        sLidarBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        sLidarBtn.setImageResource(R.drawable.eng_mode_lidar_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sLidarBtn.setImageResource(R.drawable.eng_mode_lidar_n);
                        // show tip dialog, ask lidar calibration
                        showAskLidarCalibration();
                        break;
                }
                return true;
            }
        });


        // The content-test flag is saved without a MAC address, so it is shared by all devices.
        // The firmware and audio flags below are saved per device.
        cbContentTest.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_app.bContentTest = isChecked;
                m_app.saveContentTestFlag();
            }
        });

        cbFWTest.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_app.bFWTestMode = isChecked;
                m_app.saveFWTestFlag(mLEGEEDevice.macAddress);
            }
        });

        cbAudioTest.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_app.bAudioTestMode = isChecked;
                m_app.saveAudioTestFlag(mLEGEEDevice.macAddress);
            }
        });


        // Sends "03" and then closes, the same exit sequence as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLEGEEDevice.sendUserCommand("03");
                finish();
            }
        });

        // Each firmware label picks its own index, from 1 to 3, which onSelectTestFW stores for
        // this device.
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
     * Stores the choice in m_app, persists it under this device's MAC address, then moves the
     * visible marker to match.
     */
    void onSelectTestFW(int n) {
        m_app.nFWTestIndex = n;
        m_app.saveFWTestIndex(mLEGEEDevice.getMacAddress());
        updateFWTestIndex();
    }

    /**
     * -1 means no motor command has been sent yet; onMotor sets it, and checkMotorResult reads it
     * and resets it.
     */
    int nLastMotor = -1;
    public void onMotor(int nMotor) {
        // Two lowercase hex digits follow the "0277" prefix: 0x0A gives "02770a" and 0x0F gives
        // "02770f". Values above 0xFF would widen the string.
        String strCmd = String.format(Locale.ENGLISH,"0277%02x",nMotor);
        Log.d("Nice7","onMotor " + strCmd);
        nLastMotor = nMotor;
        mLEGEEDevice.sendUserCommand(strCmd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void adjustFontScale(Configuration configuration) {
        Log.d("8888","fontScale=" + configuration.fontScale);

        Log.d("8888","font too big. scale down...");
        configuration.fontScale = (float) 1.0;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nHeight = metrics.heightPixels;
        int nWidth = metrics.widthPixels;
        // These dp sizes of the current screen are only logged.
        int nTotalDP = nHeight*160/metrics.densityDpi;
        int nTotalWidthDP = nWidth*160/metrics.densityDpi;
        Log.d("Nice7","width=" + nWidth + ",height=" + nHeight + " nTotalDP=" + nTotalDP + "nTotalWidthDP=" + nTotalWidthDP);

        metrics.scaledDensity = configuration.fontScale * metrics.density;

        // pick the density that fits a 330x620 dp layout on the screen
        int nNewdensityDpi = nHeight*160/620;
        int nNewdensityDDP = nWidth*160/330;
        // The smaller of the two candidates wins so that both dimensions fit. For a 1080x2340 px
        // screen: 2340*160/620 is 603 and 1080*160/330 is 523. So 523 is used, which gives 330 dp
        // across and about 715 dp down. Integer division rounds down, which only makes the layout
        // fit more easily.
        nNewdensityDpi = nNewdensityDpi<nNewdensityDDP?nNewdensityDpi:nNewdensityDDP;

        Log.d("Nice7","nNewdensityDpi=" + nNewdensityDpi + "nNewWidthDDP=" + nWidth*160/nNewdensityDpi);
        configuration.densityDpi = nNewdensityDpi;
        // Applies the forced font scale and density to the base context's resources, which affects
        // resources loaded after this call.
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }


    public void showAskLidarCalibration()
    {
        // Not cancelled by an outside touch; the back key can still cancel it because only
        // setCanceledOnTouchOutside is changed.
        final Dialog alertDialog = new AlertDialog.Builder(NewEngineeringD7Activity.this).setView(new EditText(NewEngineeringD7Activity.this)).create();
        alertDialog.setCanceledOnTouchOutside(false); // without touch outside.

        // The custom layout is installed after show(), because AlertDialog sets up its own content
        // when first shown and would replace a layout set earlier.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.lidar_correction);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full-width window with a transparent background, so only the custom layout is visible.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Confirming closes the dialog, then sends the lidar code 0x0A as "02770a"; cancelling
        // just closes it.
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                onMotor(wLidarTest);
            }
        });

    }

}
