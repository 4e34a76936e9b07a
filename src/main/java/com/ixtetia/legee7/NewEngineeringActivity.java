/*
 * Shows engineering diagnostics for a connected device and lets the user drive its wheels and
 * motors one step at a time. onResume starts the base class's state machine. When it reaches the
 * main job, doMainJob posts SEND_ENG_CMD so that user_command 0x02 is sent from the handler. Each
 * successful data report is parsed into engineeringMode, copied onto the labels, and followed by
 * an UPDATE_UI message that can advance the state. Releasing a direction or motor button sends
 * "0277" plus the motor ID. Leaving through the back key or the toolbar sends user_command 0x03
 * before the activity finishes.
 */
package com.ixtetia.legee7;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class NewEngineeringActivity extends NiceControlModuleBaseActivity {

    /**
     * Holds the last parsed engineering frame. updateData only reads it, so parserData must run
     * first or the labels show the initial field values.
     */
    EnginerringData engineeringMode = new EnginerringData();
    Toolbar toolbar;
    //data related label
    TextView sw1Label, sw1Labe2, sw1Labe3, sw1Labe4;
    TextView sNPDLabel, sRTCLabel;
    TextView sFLLabel, sFRLabel, sSRLabel;
    TextView sCLLabel, sCRLabel;
    TextView sLSLLabel, sLSCLabel, sLSRLabel;
    TextView sLWEncLabel, sLWCurLabel;
    TextView sGS1Label, sBatteryLabel, sTCLabel, sWorkHourLabel;
    TextView sRWEncLabel, sRWCurLabel, sAbsAnglLabel, sBatLabel, sRSSILabel, sWorkMinLabel;
    //control related button/label
    Button sSweepMotorLabel, sBrushMotorLabel, sPumpMotorLabel, sVacuumMotorLabel;
    Button sSweepMotorBtn, sBrushMotorBtn, sPumpMotorBtn, sVacuumMotorBtn;
    ImageView  leftBtn;
    ImageView rightBtn;
    ImageView forwardBtn;
    ImageView backwardBtn;
    CheckBox cbContentTest;
    CheckBox cbFWTest;

    /**
     * Motor IDs that onMotor appends as the final byte of the "0277" command, so wVacuumMotor 0x08
     * is sent as "027708".
     */
    final int wWheelMotorUp = 0x01;
    final int wWheelMotorDown = 0x02;
    final int wWheelMotorLeft = 0x03;
    final int wWheelMotorRight = 0x04;
    final int wSweepMotor = 0x05;
    final int wSideBrushMotor = 0x06;
    final int wPumpMotor = 0x07;
    final int wVacuumMotor = 0x08;

    /**
     * msg.what carries the ordinal of one of these constants, and handleMessage maps it back with
     * values()[what]. Reordering the constants therefore changes which action a posted message
     * runs. TOAST has no case of its own and is ignored in the default branch.
     */
    private enum handler_key {
        UPDATE_UI,
        SEND_ENG_CMD,
        TOAST
    }

    /**
     * Created with no explicit Looper, so it is bound to the looper of the thread that constructs
     * the activity. Both posted actions therefore run on that thread, not inside the data
     * callback.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what outside 0 to 2 would throw ArrayIndexOutOfBoundsException here.
            handler_key key = handler_key.values()[msg.what];

            switch (key) {
                case UPDATE_UI:
                    updateUI();
                    break;
                case SEND_ENG_CMD:
                    sendEngModeCommand();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated from saved state, it restarts through doRestart instead
        // of rebuilding this screen, and none of the setup below runs.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_engineering);

        // initView must run before initEvent, because initEvent attaches listeners to the views
        // that initView looks up.
        initDevice();
        initView();
        initEvent();
    }

    public void initView(){

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        sRTCLabel = (TextView) findViewById(R.id.rtc_label);
        sNPDLabel = (TextView) findViewById(R.id.sqt_label);;
        sw1Label = (TextView) findViewById(R.id.sw1_label);;
        sw1Labe2 = (TextView) findViewById(R.id.sw2_label);;
        sw1Labe3 = (TextView) findViewById(R.id.sw3_label);;
        sw1Labe4 = (TextView) findViewById(R.id.sw4_label);;
        sFLLabel = (TextView) findViewById(R.id.FL_label);;
        sFRLabel = (TextView) findViewById(R.id.fr_label);;
        sSRLabel = (TextView) findViewById(R.id.sr_label);;
        sCLLabel = (TextView) findViewById(R.id.cl_label);;
        sCRLabel = (TextView) findViewById(R.id.cr_label);;
        sLSLLabel = (TextView) findViewById(R.id.lsl_label);;
        sLSCLabel = (TextView) findViewById(R.id.lsc_label);;
        sLSRLabel = (TextView) findViewById(R.id.lsr_label);;
        sLWEncLabel = (TextView) findViewById(R.id.lw_enc_label);;
        sLWCurLabel = (TextView) findViewById(R.id.lw_cur_label);;
        sGS1Label = (TextView) findViewById(R.id.gs1_label);;
        sBatteryLabel = (TextView) findViewById(R.id.battery_label);;
        sTCLabel = (TextView) findViewById(R.id.tc_label);;
        sWorkHourLabel = (TextView) findViewById(R.id.work_hour_label);;
        sRWEncLabel = (TextView) findViewById(R.id.rw_enc_label);;
        sRWCurLabel = (TextView) findViewById(R.id.rw_cur_label);;
        sAbsAnglLabel = (TextView) findViewById(R.id.abs_angl_label);;
        sBatLabel = (TextView) findViewById(R.id.bat_label);;
        sRSSILabel = (TextView) findViewById(R.id.rssi_label);;
        sWorkMinLabel = (TextView) findViewById(R.id.work_min_label);;

        //app_ctrl_label
        sSweepMotorLabel = (Button) findViewById(R.id.sweep_value);
        sBrushMotorLabel = (Button) findViewById(R.id.brush_value);
        sPumpMotorLabel = (Button) findViewById(R.id.pump_value);
        sVacuumMotorLabel = (Button) findViewById(R.id.vacuum_value);

        //app_ctrl_button
        sSweepMotorBtn = (Button) findViewById(R.id.sweep_btn);;
        sBrushMotorBtn = (Button) findViewById(R.id.brush_btn);;
        sPumpMotorBtn = (Button) findViewById(R.id.pump_btn);;
        sVacuumMotorBtn = (Button) findViewById(R.id.vacuum_btn);;

        leftBtn = (ImageView)findViewById(R.id.left_btn);
        rightBtn = (ImageView)findViewById(R.id.right_btn);
        forwardBtn = (ImageView)findViewById(R.id.forward_btn);
        backwardBtn = (ImageView)findViewById(R.id.backward_btn);
        cbContentTest = (CheckBox) findViewById(R.id.checkBox_content);
        cbFWTest = (CheckBox) findViewById(R.id.checkBox_fw);
        // The checkboxes start from the persisted flags, and the FW flag is read per device MAC.
        // Their listeners are attached later in initEvent, so setting them here does not trigger a
        // save.
        cbContentTest.setChecked(m_app.isContenTestMode());
        cbFWTest.setChecked(m_app.isFWTestMode(mLEGEEDevice.macAddress));
    }

    /**
     * Only a GIZ_SDK_SUCCESS result is handled; any other result leaves the screen untouched. The
     * map is unpacked before the base class sees it. If the base class has asked for an
     * engineering update, the raw user_command bytes are parsed and shown at once. UPDATE_UI is
     * then posted, so the state check runs on the handler's thread.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.i("8888", "接收到数据" + dataMap.toString());
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {

            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result,device,dataMap,sn);

            if( isAskEngineeringDataUpdate() ){
                // A report that arrives while the main job is active moves the state back to
                // Init_Done before the engineering data is shown.
                if( view_state == Control_View_State.Do_Main_Job )
                    view_state = Control_View_State.Init_Done;

                addEngineeringData(data_user_command_binary);
            }

            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }

    }

    /**
     * Parses the raw bytes into engineeringMode and then refreshes every label from the result.
     */
    public void addEngineeringData(byte[] data){
        engineeringMode.parserData(data);
        updateData();
    }

    /**
     * Every value is formatted with Locale.ENGLISH, so the digits stay ASCII whatever the device
     * locale is.
     */
    public void updateData(){
        sw1Label.setText(String.format(Locale.ENGLISH,"%d",engineeringMode.leftSideSwitch));
        sw1Labe2.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftFrontSwitch));
        sw1Labe3.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightFrontSwitch));
        sw1Labe4.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightSideSwitch));
        // %4d pads the year to four characters with spaces. %02d zero-pads month, day, hour and
        // minute, so 9 is shown as 09.
        sNPDLabel.setText(String.format(Locale.ENGLISH, "%4d/%02d/%02d %02d:%02d"
                , engineeringMode.ntpYear,engineeringMode.ntpMonth,engineeringMode.ntpDay
        , engineeringMode.ntpHour,engineeringMode.ntpMinute));
        sRTCLabel.setText(String.format(Locale.ENGLISH, "%4d/%02d/%02d %02d:%02d", engineeringMode.rtcYear,engineeringMode.rtcMonth,engineeringMode.rtcDay
                , engineeringMode.rtcHour, engineeringMode.rtcMinute));
        sFLLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftShortLaser));
        sFRLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightShortLaser));
        sSRLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.sideShortLaser));
        sLSLLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftLongLaser));
        sLSCLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.centralLongLaser));
        sLSRLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightLongLaser));
        sCLLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.leftCliff));
        sCRLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rightCliff));
        // These buttons serve only as read-outs and show the motor currents from the last frame.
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
        sBatLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.BatPct));
        sRSSILabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.rssi));
        sWorkMinLabel.setText(String.format(Locale.ENGLISH, "%d", engineeringMode.WorkMins));
    }


    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes the activities above
     * it. This one is then finished as well.
     */
    @Override
    protected void backMainPage() {
        Log.d("8888", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void processDevicDisconnect() {
        updateUIByDevice();

        showDisconnectDialog(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state machine restarts at the network check on every resume, including a return from
        // the background.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the single byte 0x02 as user_command and shows a progress indicator. The indicator is
     * hidden in updateUI once the state is Get_Device_Status.
     */
    private void sendEngModeCommand(){

        Log.d("8888", "sendEngModeCommand 0x2");

        showProgress("",2);
        sendCommand("user_command",HexStrUtils.hexStringToBytes("02"));
    }

    /**
     * Acts only in the Get_Device_Status state: it hides the progress, moves on to
     * Check_Device_Owner and runs the state machine again. In any other state, messages are
     * ignored.
     */
    private void updateUI(){
        if( view_state == Control_View_State.Get_Device_Status ){
            doHideProgress();
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    @Override
    public void doMainJob(){
        // The state is set before the message is posted. The command itself goes out later, when
        // the handler processes SEND_ENG_CMD after this call has returned.
        view_state = Control_View_State.Init_Done;

        mHandler.sendEmptyMessage(handler_key.SEND_ENG_CMD.ordinal());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sends the same 0x03 command as the toolbar navigation button before
        // finishing, and it consumes the event so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendCommand("user_command",HexStrUtils.hexStringToBytes("03"));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initEvent(){

        // Looks up the toolbar again and re-registers it, so the navigation listener below is
        // attached to the bar that is actually in use.
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand("user_command", HexStrUtils.hexStringToBytes("03"));
                finish();
            }
        });


        // Each direction button swaps to its pressed image on ACTION_DOWN and, on ACTION_UP,
        // restores the normal image and sends one command. Returning true consumes every event, so
        // the view receives no click events. An ACTION_CANCEL matches no case, so no command is
        // sent and the image is not reset.
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        leftBtn.setImageResource(R.drawable.eng_mode_left_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The left button sends its command before resetting the image, while the
                        // other buttons reset the image first. The bytes sent are the same either
                        // way.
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
                int action = event.getAction();
                switch (action){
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
                int action = event.getAction();
                switch (action){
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
                int action = event.getAction();
                switch (action){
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

        // The motor buttons switch their background rather than an image source, but they follow
        // the same press and release pattern as the direction buttons.
        sSweepMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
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

        sBrushMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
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

        sPumpMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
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

        sVacuumMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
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

        cbContentTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new flag is stored on the application object and then persisted through
                    // saveContentTestFlag.
                    m_app.bContentTest = isChecked;
                    m_app.saveContentTestFlag();
            }
        });

        cbFWTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The FW test flag is persisted per device, keyed by the current device's MAC
                    // address.
                    m_app.bFWTestMode = isChecked;
                    m_app.saveFWTestFlag(mLEGEEDevice.macAddress);
            }
        });
    }

    /**
     * Builds a hex string that starts with "0277", with the ID appended as two lowercase hex
     * digits. For example, ID 3 gives "027703", which is sent as the bytes 02 77 03. An ID above
     * 0xFF would produce more than two digits.
     */
    public void onMotor(int nMotorID){

           String motorCmd = String.format(Locale.ENGLISH, "0277%02x", nMotorID);
           Log.d("8888", "onMotor "+motorCmd );
           sendCommand("user_command",HexStrUtils.hexStringToBytes(motorCmd));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forces the font scale to 1.0 and picks a density that makes the screen at least 620 dp tall
     * and 330 dp wide. For a 1080x1920 screen, the candidates are 160*1920/620 = 495 and
     * 160*1080/330 = 523. The smaller one, 495, is kept, which gives 160*1080/495 = 349 dp of
     * width.
     */
    @Override
    public void adjustFontScale(Configuration configuration){
        {
            Log.d("8888","fontScale=" + configuration.fontScale );
            Log.d("8888","font too big. scale down...");
            configuration.fontScale = (float) 1.0;
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getMetrics(metrics);
            int height=metrics.heightPixels;
            int width=metrics.widthPixels;
            // These totals describe the current density and are only logged.
            int NTotalDp = 160 * height/metrics.densityDpi;
            int NTotalWidthDp = 160 * width/metrics.densityDpi;

            Log.d("8888","width=" + width + ",height=" + height + " nTotalDP=" + NTotalDp + "nTotalWidthDP=" + NTotalWidthDp);

            // scaledDensity is derived from the forced font scale, so text scales like dp values.
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            int density_dpi1 = 160 * height/620;
            int density_dpi2 = 160 * width/330;

            int nNewdensityDpi = density_dpi1;
            if( nNewdensityDpi>=density_dpi2 )
                nNewdensityDpi = density_dpi2;

            // Computed only for the log line below.
            int nNewWidthDDP = 160*width/nNewdensityDpi;

            Log.d("8888","nNewdensityDpi="+nNewdensityDpi + "nNewWidthDDP=" + nNewWidthDDP);

            configuration.densityDpi = nNewdensityDpi;

            // Applies the new densityDpi and the forced font scale to the base context's
            // resources.
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
          
        }

    }
}
