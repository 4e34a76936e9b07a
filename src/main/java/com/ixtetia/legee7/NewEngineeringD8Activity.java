/*
 * Runs an engineering screen for a connected device. It sends "02" once the base class reaches
 * doMainJob, decodes each binary frame the device returns into switch, sensor, current, clock and
 * point readings, and shows them in labels and a DrawEngView. Buttons send test codes back with
 * onMotor. Incoming data enters through didReceiveData under lockDataPoint, flows into
 * addEngineeringData (layout chosen by isFeature21) and then to updateData, and every deferred
 * action is posted to mHandler with a handler_key ordinal as msg.what. A second LuLu panel, opened
 * by lulu_btn and closed by back, parses an extra block of the same frame. Its enter and exit
 * commands hold view_state at Send_Enter_LuLu_Eng_Mode_Command until enterLuLuPageUpdate handles
 * the reply, and leaving the screen sends "03".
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class NewEngineeringD8Activity extends Nice7ControlModuleBaseActivity {
    /**
     * Refilled in place by parserData on every engineering frame; updateData and the point view
     * read its fields right after each parse.
     */
    EnginerringDataD8 engineeringMode = new EnginerringDataD8();
    /**
     * Parsed only while bShowLuLuView is true, so its fields keep the last values seen while the
     * panel was open.
     */
    EnginerringDataLuLuD8 engineeringModeLuLu = new EnginerringDataLuLuD8();
    //legee d8 irb和irb-ok
    int nIRB = 0;
    /**
     * Both fields are 16-bit little-endian values filled only by addEngineeringDataV21. updateData
     * shows nIRB as hex and maps iIsBackIrOK 1, 0 and anything else to "ok", "-" and "fail".
     */
    int iIsBackIrOK = 0;
    TextView sw1Label;
    TextView sw1Labe2;
    TextView sw1Labe3;
    TextView sw1Labe4;
    TextView sNPDLabel;       //netmap date label
    TextView sRTCLabel;       //RTC label
    Button sSweepMotorBtn, sBrushMotorBtn, sPumpMotorBtn, sVacuumMotorBtn;
    TextView irl_label, irc_label, irr_label, swt_label, bcl_label, fcl_label, fcr_label, bcr_label;
    TextView sLWEncLabel, sLWCurLabel, sGS1Label, sBatteryLabel, sTCLabel;       //left wheel label
    TextView sWorkHourLabel, sRWEncLabel, sRWCurLabel, sAbsAnglLabel;     //right wheel
    TextView test1_label, sRSSILabel, test2_label, swl_label;
    Button sDemoBtn, test1_btn, test2_btn;
    TextView ir1_label, ir2_label, ir3_label, ir4_label, ir5_label, ir6_label, cir_label;
    Button new_sweep_btn, lift_btn, compactot_btn;
    Button new_sweep_value, lift_value, compactot_value;

    TextView lidar_rps_label;
    TextView total_cur_label;
    Button sSweepMotorLabel, sBrushMotorLabel, sPumpMotorLabel, sVacuumMotorLabel;
    ImageView leftBtn, rightBtn, forwardBtn, backwardBtn;
    ImageView sAudioTestBtn;//声音按钮
    ImageView sLidarBtn;    //lidar按钮

    CheckBox cbContentTest, cbFWTest, cbAudioTest;
    DrawEngView drawEndView;
    //fw test index
    ImageView iv_fwtest1, iv_fwtest2, iv_fwtest3;
    TextView tv_fwtest1, tv_fwtest2, tv_fwtest3;

    TextView tvRobotSN;
    LinearLayout layout_fwtest_index;

    //lelee d8 irb
    TextView tv_irb;
    LinearLayout layout_irb;
    ImageView iv_legee;
    Button back_ir_value;

    //lulu
    ImageView lulu_btn;
    RelativeLayout lulu_eng_layout;
    TextView dwt_label, cwt_label, hms_label, whs_label, tvLuLuSN, fw_version_label, position_label, ws_status_label, value1_label;
    Button value2_label, value3_label;
    Button position_btn_left, position_btn_Right;
    Button position_motor_value, roller_value, spray_value, fill_pump_value, heater_value, dirty_pump_value, fan_value;

    Button roller_btn, spray_btn, fill_pump_btn, heater_btn, dirty_pump_btn, fan_btn;
    Button lulu_test1_btn, lulu_test2_btn, lulu_test3_btn;


    //water station ota
    ImageView  iv_wsfwtest1, iv_wsfwtest2;
    Boolean bWSFwTest1 = false, bWSFwTest2 = false;
    Button ws_fw_test1_btn, ws_fw_test2_btn;
    TextView tv_wsfwtest1, tv_wsfwtest2;


    /**
     * Test codes passed to onMotor, which sends each as two hex digits after "0277". For example,
     * wSweepMotor 5 goes out as "027705" and E_TEST_LULU_FAN 0x25 as "027725". checkMotorResult
     * reads motorResult slot code − 1, so codes are expected to start at 1.
     */
    final int wWheelMotorUp = 1;
    final int wWheelMotorDown = 2;
    final int wWheelMotorLeft = 3;
    final int wWheelMotorRight = 4;
    final int wSweepMotor = 5;
    final int wSideBrushMotor = 6;
    final int wPumpMotor = 7;
    final int wVacuumMotor = 8;
    final int wAudioTest = 9;
    final int wLidarTest = 10;
    final int wDemoTest = 11;
    final int test1 = 12;
    final int test2 = 13;
    final int newSweepMotorTest = 14;
    final int liftMotorTest = 15;
    final int compactorMotorTest = 16;
    final int E_TEST_POSITION_MOTOR_LEFT = 0x1e;
    final int E_TEST_POSITION_MOTOR_RIGHT = 0x1f;
    final int E_TEST_LULU_ROLLER_MOTOR = 0x20;
    final int E_TEST_LULU_SPRAY_PUMP = 0x21;
    final int E_TEST_FILL_PUMP = 0x22;
    final int E_TEST_HEATER = 0x23;
    final int E_TEST_DIRTY_PUMP = 0x24;
    final int E_TEST_LULU_FAN = 0x25;
    final int E_TEST_LULU_USER_DEFINED_CMD_1 = 0x26;
    final int E_TEST_LULU_USER_DEFINED_CMD_2 = 0x27;
    final int E_TEST_LULU_USER_DEFINED_CMD_3 = 0x28;
    final int E_TEST_LULU_OTA_1 = 0x29;
    final int E_TEST_LULU_OTA_2 = 0x2a;


    /**
     * Set once in onCreate from the TinyDB int "SUPER_KEY", where any nonzero value counts as
     * true. When false, initView hides the two super layouts and the firmware-test index row.
     */
    boolean bSuperMode = false;
    /**
     * Last code handed to onMotor, or 17 after onAudioTestMode. The value -1 means no test is
     * pending; checkMotorResult resets to it when the matching result slot reads 0.
     */
    int nLastMotor = -1;
    /**
     * Gates LuLu parsing in both addEngineeringData variants and decides whether back closes the
     * panel or leaves the screen.
     */
    boolean bShowLuLuView = false;
    /**
     * True between the user toggling the audio checkbox and the next non-200 audio update. While
     * it is set, updateData leaves the checkbox and m_app.bAudioTestMode alone so the pending
     * choice is not overwritten by the frame's bAudioOTA.
     */
    boolean bSendAudioTest = false;

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.i("Nice7", "接收到数据" + dataMap.toString());
        // Frames are handled only after the status read has finished, except the one tagged sn ==
        // 100. That frame is what leads to getStatusFinish below.
        if (bGetStatusOK == true || sn == 100) {
            // The parse, the engineering-data copy and the flag checks share lockDataPoint so one
            // frame is processed at a time.
            synchronized (lockDataPoint) {
                super.didReceiveData(result, device, dataMap, sn);

                // Doing the main job when engineering data arrives is moved on to Init_Done before
                // the binary payload is decoded.
                if (this.mLEGEEDevice.isAskEngineeringDataUpdate()) {
                    if (view_state == Control_View_State.Do_Main_Job) {
                        view_state = Control_View_State.Init_Done;
                    }
                    this.addEngineeringData(LEGEE.data_user_command_binary);
                }
                if (this.mLEGEEDevice.isAudioFWTestUpdate()) {
                    // Byte 2 equal to 200 marks a reply to the LuLu enter/exit command.
                    // sendLuLuEngModeCommand puts the same 200 into its payload.
                    if ((mLEGEEDevice.data_user_command[2] & 0xFF) == 200) {
                        enterLuLuPageUpdate(mLEGEEDevice.data_user_command);
                    } else {
                        Log.d("Nice7", "isAudioFWTestUpdate bSendAudioTest=" + bSendAudioTest);

                        // Any other audio update ends the pending audio toggle, so updateData
                        // resumes syncing the checkbox with the frame's bAudioOTA.
                        if (bSendAudioTest) {
                            bSendAudioTest = false;
                            Log.d("Nice7", "9999 isAudioFWTestUpdate  >>");

                        }
                    }
                }
                // The SN label is refreshed on the handler thread rather than inside the lock.
                mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
                if (bGetStatusOK == false) {
                    getStatusFinish();
                }
            }
        }
    }

    public NewEngineeringD8Activity() {
        super();
        // Handler() with no Looper binds to the thread constructing the activity. msg.what must be
        // a handler_key ordinal, because values()[msg.what] indexes the enum directly and any
        // other number throws.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handler_key key = handler_key.values()[msg.what];
                switch (key) {
                    case UPDATE_UI:
                        updateUI();
                        break;
                    case TOAST:
                        break;
                    case SEND_ENG_CMD:
                        sendEngModeCommand();
                        break;
                    // Enter and exit both go through sendLuLuEngModeCommand, which differs only in
                    // the last payload byte.
                    case SEND_ENG_CMD_ENTER_LULU_PAGE:
                        sendLuLuEngModeCommand(true);
                        break;
                    case SEND_ENG_CMD_EXIT_LULU_PAGE:
                        sendLuLuEngModeCommand(false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On recreation with saved state, doRestart is called instead of super.onCreate and the
        // view setup. None of the fields below are initialised on that path.
        if(savedInstanceState != null)
        {
            doRestart(this);
        }
        else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_new_engineering_d8);
            TinyDB tinyDB = new TinyDB(this);
            // Stored as an int, with zero mapped to false and every other value to true.
            bSuperMode = (tinyDB.getInt("SUPER_KEY") == 0) ? false : true;
            // initView reads mLEGEEDevice and m_app, and each init*Event step attaches listeners
            // to views looked up by the matching init*View call, so this order must be kept.
            initDevice();
            initView();
            initEvent();
            initLuLuView();
            initEventLuLu();
        }
    }
    Toolbar toolbar;
    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar keeps its navigation button, which initEvent wires to processBack, but shows
        // no title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        sRTCLabel = (TextView) findViewById(R.id.rtc_label);
        sNPDLabel =(TextView) findViewById(R.id.sqt_label);
        sw1Label = (TextView) findViewById(R.id.sw1_label);
        sw1Labe2 = (TextView) findViewById(R.id.sw2_label);
        sw1Labe3 = (TextView) findViewById(R.id.sw3_label);
        sw1Labe4 = (TextView) findViewById(R.id.sw4_label);
        irl_label = (TextView) findViewById(R.id.irl_label);
        irc_label = (TextView) findViewById(R.id.irc_label);
        irr_label = (TextView) findViewById(R.id.irr_label);
        swt_label = (TextView) findViewById(R.id.swt_label);
        bcl_label = (TextView) findViewById(R.id.bcl_label);
        fcl_label = (TextView) findViewById(R.id.fcl_label);
        fcr_label = (TextView) findViewById(R.id.fcr_label);
        bcr_label = (TextView) findViewById(R.id.bcr_label);
        sLWEncLabel = (TextView) findViewById(R.id.lw_enc_label);
        sLWCurLabel = (TextView) findViewById(R.id.lw_cur_label);
        sGS1Label = (TextView) findViewById(R.id.gs1_label);
        sBatteryLabel = (TextView) findViewById(R.id.battery_label);
        sTCLabel = (TextView) findViewById(R.id.tc_label);
        sWorkHourLabel = (TextView) findViewById(R.id.work_hour_label);
        sRWEncLabel = (TextView) findViewById(R.id.rw_enc_label);
        sRWCurLabel = (TextView) findViewById(R.id.rw_cur_label);
        sAbsAnglLabel = (TextView) findViewById(R.id.abs_angl_label);
        test1_label = (TextView) findViewById(R.id.test1_label);
        sRSSILabel = (TextView) findViewById(R.id.rssi_label);
        test2_label = (TextView) findViewById(R.id.test2_label);
        swl_label = (TextView) findViewById(R.id.swl_label);

        sSweepMotorLabel = (Button) findViewById(R.id.sweep_value);
        sBrushMotorLabel = (Button) findViewById(R.id.brush_value);
        sPumpMotorLabel = (Button) findViewById(R.id.pump_value);
        sVacuumMotorLabel = (Button) findViewById(R.id.vacuum_value);
        sSweepMotorBtn = (Button) findViewById(R.id.sweep_btn);
        sBrushMotorBtn = (Button) findViewById(R.id.brush_btn);
        sPumpMotorBtn = (Button) findViewById(R.id.pump_btn);
        sVacuumMotorBtn = (Button) findViewById(R.id.vacuum_btn);

        sDemoBtn = (Button) findViewById(R.id.demo_test_btn);//演示按钮
        test1_btn = (Button) findViewById(R.id.test1_btn);//测试1按钮
        test2_btn = (Button) findViewById(R.id.test2_btn);//测试2按钮
        ir1_label = (TextView) findViewById(R.id.ir1_label);//红外线1
        ir2_label = (TextView) findViewById(R.id.ir2_label);//红外线2
        ir3_label = (TextView) findViewById(R.id.ir3_label);//红外线3
        ir4_label = (TextView) findViewById(R.id.ir4_label);//红外线4
        ir5_label = (TextView) findViewById(R.id.ir5_label);//红外线5
        ir6_label = (TextView) findViewById(R.id.ir6_label);//红外线6
        cir_label = (TextView) findViewById(R.id.cir_label);//Coast红外线
        new_sweep_btn = (Button) findViewById(R.id.new_sweep_btn);
        lift_btn = (Button) findViewById(R.id.lift_btn);
        compactot_btn = (Button) findViewById(R.id.compactot_btn);

        new_sweep_value = (Button) findViewById(R.id.new_sweep_value);
        lift_value = (Button) findViewById(R.id.lift_value);
        compactot_value = (Button) findViewById(R.id.compactot_value);

        lidar_rps_label = (TextView) findViewById(R.id.lidar_rps_label);//Lidar转速
        total_cur_label = (TextView) findViewById(R.id.total_cur_label);//Total cur
        leftBtn = (ImageView) findViewById(R.id.left_btn);//左调整
        rightBtn = (ImageView) findViewById(R.id.right_btn);//右调整
        forwardBtn = (ImageView) findViewById(R.id.forward_btn);//前调整
        backwardBtn = (ImageView) findViewById(R.id.backward_btn);//后调整

        cbContentTest = (CheckBox) findViewById(R.id.checkBox_content);
        cbFWTest = (CheckBox) findViewById(R.id.checkBox_fw);

        cbAudioTest = (CheckBox) findViewById(R.id.checkBox_audio);

        // The checkboxes are set here, before initEvent attaches their listeners, so restoring
        // saved state does not save the flags again or send an audio command.
        cbContentTest.setChecked(m_app.isContenTestMode());
        // FW-test and audio-test flags are stored per device MAC address, unlike the content-test
        // flag, which is global.
        cbFWTest.setChecked(m_app.isFWTestMode(mLEGEEDevice.macAddress));
        cbAudioTest.setChecked(m_app.isAudioTestMode(mLEGEEDevice.macAddress));


        sAudioTestBtn = (ImageView) findViewById(R.id.audio_test_btn);//声音测试
        sLidarBtn = (ImageView) findViewById(R.id.log_btn);//lidar矫正按钮
        drawEndView = (DrawEngView) findViewById(R.id.drawView);

        //fw test index
        iv_fwtest1 = (ImageView) findViewById(R.id.iv_fwtest1);
        iv_fwtest2 = (ImageView) findViewById(R.id.iv_fwtest2);
        iv_fwtest3 = (ImageView) findViewById(R.id.iv_fwtest3);
        tv_fwtest1 = (TextView) findViewById(R.id.tv_fwtest1);
        tv_fwtest2 = (TextView) findViewById(R.id.tv_fwtest2);
        tv_fwtest3 = (TextView) findViewById(R.id.tv_fwtest3);

        tvRobotSN = (TextView) findViewById(R.id.tvRobotSN);
        layout_fwtest_index = (LinearLayout) findViewById(R.id.layout_fwtest_index);
        // The saved index is loaded for this MAC before updateFWTestIndex reads
        // m_app.nFWTestIndex.
        m_app.loadFWTestIndex(mLEGEEDevice.macAddress);
        updateFWTestIndex();

        // INVISIBLE keeps the hidden layouts' space in the screen, so the rest of the layout does
        // not shift.
        if (bSuperMode == false) {
            LinearLayout super1_layout = (LinearLayout) findViewById(R.id.layout_super1);
            LinearLayout super2_layout = (LinearLayout) findViewById(R.id.layout_super2);
            super1_layout.setVisibility(View.INVISIBLE);
            super2_layout.setVisibility(View.INVISIBLE);
            layout_fwtest_index.setVisibility(View.INVISIBLE);
        }


        lulu_btn = (ImageView) findViewById(R.id.lulu_btn);
        lulu_eng_layout = (RelativeLayout) findViewById(R.id.lulu_eng_layout);
        // Whether the LuLu entry button is shown depends on isSupportLuLu. Without it the LuLu
        // panel cannot be opened from this screen.
        lulu_btn.setVisibility(mLEGEEDevice.isSupportLuLu() ? View.VISIBLE : View.INVISIBLE);


        //legee d8 irb and irb_ok
        tv_irb = (TextView) findViewById(R.id.tv_irb);
        layout_irb = (LinearLayout) findViewById(R.id.layout_irb);
        iv_legee = (ImageView) findViewById(R.id.iv_legee);
        back_ir_value = (Button) findViewById(R.id.back_ir_value);

    }

    public void initLuLuView() {
        dwt_label = (TextView) findViewById(R.id.dwt_label);
        cwt_label = (TextView) findViewById(R.id.cwt_label);
        hms_label = (TextView) findViewById(R.id.hms_label);
        whs_label = (TextView) findViewById(R.id.whs_label);
        tvLuLuSN = (TextView) findViewById(R.id.tvLuLuSN);
        fw_version_label = (TextView) findViewById(R.id.fw_version_label);
        position_label = (TextView) findViewById(R.id.position_label);
        ws_status_label = (TextView) findViewById(R.id.ws_status_label);
        value1_label = (TextView) findViewById(R.id.value1_label);
        value2_label = (Button) findViewById(R.id.value2_label);
        value3_label = (Button) findViewById(R.id.value3_label);
        position_btn_left = (Button) findViewById(R.id.position_btn_left);
        position_motor_value = (Button) findViewById(R.id.position_motor_value);
        position_btn_Right = (Button) findViewById(R.id.position_btn_Right);
        roller_btn = (Button) findViewById(R.id.roller_btn);
        roller_value = (Button) findViewById(R.id.roller_value);
        spray_btn = (Button) findViewById(R.id.spray_btn);
        spray_value = (Button) findViewById(R.id.spray_value);
        fill_pump_btn = (Button) findViewById(R.id.fill_pump_btn);
        fill_pump_value = (Button) findViewById(R.id.fill_pump_value);
        heater_btn = (Button) findViewById(R.id.heater_btn);
        heater_value = (Button) findViewById(R.id.heater_value);

        dirty_pump_btn = (Button) findViewById(R.id.dirty_pump_btn);
        dirty_pump_value = (Button) findViewById(R.id.dirty_pump_value);
        fan_btn = (Button) findViewById(R.id.fan_btn);
        fan_value = (Button) findViewById(R.id.fan_value);


        lulu_test1_btn = (Button) findViewById(R.id.lulu_test1_btn);
        lulu_test2_btn = (Button) findViewById(R.id.lulu_test2_btn);
        lulu_test3_btn = (Button) findViewById(R.id.lulu_test3_btn);


        //water station ota
        iv_wsfwtest1 = (ImageView) findViewById(R.id.iv_wsfwtest1);
        iv_wsfwtest2 = (ImageView) findViewById(R.id.iv_wsfwtest2);
        ws_fw_test1_btn = (Button) findViewById(R.id.ws_fw_test1_btn);
        ws_fw_test2_btn = (Button) findViewById(R.id.ws_fw_test2_btn);
        tv_wsfwtest1 = (TextView) findViewById(R.id.tv_wsfwtest1);
        tv_wsfwtest2 = (TextView) findViewById(R.id.tv_wsfwtest2);
    }

    /**
     * Exactly one indicator is shown for an index of 1, 2 or 3. Any other value hides all three.
     */
    void updateFWTestIndex() {
        iv_fwtest1.setVisibility(m_app.nFWTestIndex == 1 ? View.VISIBLE : View.INVISIBLE);
        iv_fwtest2.setVisibility(m_app.nFWTestIndex == 2 ? View.VISIBLE : View.INVISIBLE);
        iv_fwtest3.setVisibility(m_app.nFWTestIndex == 3 ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Feature-21 frames carry extra IRB fields and move the LuLu block, so they go to
     * addEngineeringDataV21 instead.
     */
    public void addEngineeringData(byte[] data) {
        if (mLEGEEDevice.isFeature21()) {
            addEngineeringDataV21(data);
            return;
        }
        this.engineeringMode.parserData(data);
        this.updateData();

        // Passes the parsed points with a count of 250, then invalidate schedules a redraw so the
        // new points appear.
        drawEndView.setPointData(this.engineeringMode.points, 250);
        drawEndView.invalidate();
        if (bShowLuLuView) {
            // The LuLu block is parsed from offset 1141 in this layout.
            engineeringModeLuLu.parserData(data, 1141);
            updateDataLuLu();
        }

    }

    /**
     * Same flow as addEngineeringData, with two 16-bit fields read between the parse and
     * updateData. updateData displays nIRB and iIsBackIrOK, so they must be set first. data must
     * hold at least 1144 bytes, or these index reads throw ArrayIndexOutOfBoundsException.
     */
    public void addEngineeringDataV21(byte[] data) {

        this.engineeringMode.parserData(data);
        // irb and back-ir status are little-endian 16-bit values
        int n1140 = data[1140] & 0xFF;
        int n1141 = data[1141] & 0xFF;
        nIRB = (n1140 + (n1141 << 8));

        int n1142 = data[1142] & 0xFF;
        int n1143 = data[1143] & 0xFF;
        iIsBackIrOK = (n1142 + (n1143 << 8));

        this.updateData();

        drawEndView.setPointData(this.engineeringMode.points, 250);
        drawEndView.invalidate();
        if (bShowLuLuView) {
            // The LuLu block starts at 1145 here, four bytes past the 1141 used by
            // addEngineeringData.
            engineeringModeLuLu.parserData(data, 1145);
            updateDataLuLu();
        }

    }

    /**
     * Logs the first 13 motorResult entries, which requires the array to hold at least 13. It
     * treats slot nLastMotor − 1 as the result of the last test, so nLastMotor must be between 1
     * and the array length. For example, after the sweep test (5) it checks slot 4, and a 0 there
     * hides the progress dialog and clears nLastMotor to -1.
     */
    public void checkMotorResult() {
        for (int i = 0; i < 13; i++) {
            Log.d("Nice7", "motor " + i + "=" + this.engineeringMode.motorResult[i]);
        }
        int nIndex = nLastMotor - 1;
        if (this.engineeringMode.motorResult[nIndex] == 0) {
            hideProgress();
            nLastMotor = -1;
        }
    }

    public void updateData() {
        // Every label uses Locale.ENGLISH so digits stay ASCII whatever the device locale is.
        sw1Label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.leftSideSwitch));//左边开关
        sw1Labe2.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.leftFrontSwitch));//左前开关
        sw1Labe3.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.rightFrontSwitch));//右前开关
        sw1Labe4.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.rightSideSwitch));//右边开关
        // NTP and RTC times are zero-padded; for example hour 9 and minute 7 show as "09:07".
        sNPDLabel.setText(String.format(Locale.ENGLISH, "%4d/%02d/%02d %02d:%02d",this.engineeringMode.ntpYear,this.engineeringMode.ntpMonth,this.engineeringMode.ntpDay,this.engineeringMode.ntpHour,this.engineeringMode.ntpMinute));
        sRTCLabel.setText(String.format(Locale.ENGLISH, "%4d/%02d/%02d %02d:%02d",this.engineeringMode.rtcYear,this.engineeringMode.rtcMonth,this.engineeringMode.rtcDay,this.engineeringMode.rtcHour,this.engineeringMode.rtcMinute));
        irl_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uLeftIR));//左红外线
        irc_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uCentralIR));//中红外线
        irr_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uRightIR));//右红外线
        swt_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uSwitchTrashCan));
        bcl_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uCliffLeftBack));//后面 左支架
        fcl_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uCliffLeftFront));//前面 左支架
        fcr_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uCliffRightFront));//前面 右支架
        bcr_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uCliffRightBack));//后面 右支架
        sSweepMotorLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.sweepCurrent));
        sBrushMotorLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.SideBrushCurrent));
        sPumpMotorLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.pumpCurrent));
        sVacuumMotorLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.vacuumCurrent));
        sLWEncLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.leftWheelEncoder));
        sLWCurLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.leftWheelCurrent));
        sGS1Label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.GS1));
        sBatteryLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.batteryLevel));
        sTCLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.temperature));
        sWorkHourLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.WorkHours));
        sRWEncLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.rightWheelEncoder));
        sRWCurLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.rightWheelCurrent));
        sAbsAnglLabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.absAngle));
        test1_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iTest1));
        sRSSILabel.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.rssi));
        test2_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iTest2));
        swl_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.uSwitchLidarCover));

        ir1_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iFrontIrNorm[0]));
        ir2_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iFrontIrNorm[1]));
        ir3_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iFrontIrNorm[2]));
        ir4_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iFrontIrNorm[3]));
        ir5_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iFrontIrNorm[4]));
        ir6_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iFrontIrNorm[5]));
        cir_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iCoastNorm));//Coast 红外线
        lidar_rps_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.u8LidarSpeed));
        total_cur_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.giTotalCurrent));//Total cur


        new_sweep_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iSweepCurrent));
        lift_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iLiftCurrent));
        compactot_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringMode.iZipCurrent));
        // While a user toggle is pending (bSendAudioTest), the frame's bAudioOTA is ignored.
        // Otherwise m_app.bAudioTestMode is set before the checkbox, so the checkbox listener sees
        // the two agree and does not send onAudioTestMode back to the device.
        if (bSendAudioTest == false) {
            Log.d("Nice7", "updateData bSendAudioTest=" + bSendAudioTest + "engineeringMode.bAudioOTA=" + this.engineeringMode.bAudioOTA);
            m_app.bAudioTestMode = (this.engineeringMode.bAudioOTA == 1) ? true : false;
            cbAudioTest.setChecked((this.engineeringMode.bAudioOTA == 1) ? true : false);
        }


        //legee d8
        if (mLEGEEDevice.isFeature21()) {
            // Shown as lower-case hex without padding, for example 0x1234 or 0x5.
            tv_irb.setText(String.format(Locale.ENGLISH, "0x%x",nIRB));
            if(iIsBackIrOK == 1)
            {
                back_ir_value.setText("ok");
            }
            else if (iIsBackIrOK == 0)
            {
                back_ir_value.setText("-");
            }
            else
            {
                back_ir_value.setText("fail");
            }
        }
    }

    /**
     * Fills the LuLu panel from engineeringModeLuLu. It is called only after a LuLu parse, so the
     * values are as fresh as the last frame received while the panel was open.
     */
    public void updateDataLuLu() {
        dwt_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uDirtyWaterTank));
        cwt_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uCleanWaterTank));
        hms_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uHomeSwitch));
        whs_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uWashingSwitch));
        position_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.iPosition));
        // The washing status is shown in hex, while the other values are shown in decimal.
        ws_status_label.setText(String.format(Locale.ENGLISH, "0x%x", this.engineeringModeLuLu.uWashingStatus));
        value1_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uValue1));
        value2_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.iValue2));
        value3_label.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.iValue3));
        position_motor_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uPositionCurrent));
        roller_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uLuLuRollerCurrent));
        spray_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uLuLuSprayPump));

        fill_pump_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uFillPump));
        heater_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uHeater));
        dirty_pump_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uDirtyPump));
        fan_value.setText(String.format(Locale.ENGLISH, "%d", this.engineeringModeLuLu.uLuLuFanCurrent));

        // Two version fields joined with a dot; for example 1 and 12 give "1.12".
        fw_version_label.setText(String.format(Locale.ENGLISH, "%d.%d", this.engineeringModeLuLu.uLuLuFWVersion1, this.engineeringModeLuLu.uLuLuFWVersion2));
        // %s turns a null SN into the text "null" instead of throwing.
        tvLuLuSN.setText(String.format(Locale.ENGLISH, "%s", this.engineeringModeLuLu.sLuLuSN));
    }

    @Override
    protected void backMainPage() {
        Log.d("Nice7", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes activities above it,
        // rather than stacking a new copy. finish then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void processDevicDisconnect() {
        // The UI is refreshed for the lost device before the base class shows its disconnect
        // dialog.
        updateUIByDevice();
        //disconnect
        super.showDisconnectDialog(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the base state machine at the network-status check, so the device
        // is re-checked after returning to the screen.
        super.view_state = Control_View_State.Check_Device_Network_Status;
        super.processViewState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs via the SEND_ENG_CMD message. The progress dialog shown here is hidden by
     * checkMotorResult or enterLuLuPageUpdate.
     */
    private void sendEngModeCommand() {
        Log.d("Nice7", "sendEngModeCommand 0x2");
        showProgress("", 2);
        mLEGEEDevice.sendUserCommand("02");
    }

    private void sendLuLuEngModeCommand(boolean bEnter) {
        Log.d("Nice7", "sendLuLuEngModeCommand 0x2");
        showProgress("", 2);
        // Enter and exit both set this state. enterLuLuPageUpdate accepts a reply only while it is
        // set.
        super.view_state = Control_View_State.Send_Enter_LuLu_Eng_Mode_Command;
        // 200 is written as two hex digits, so entering sends "0299c801" and exiting sends
        // "0299c800".
        String dataStr = String.format(Locale.ENGLISH, "0299%02x%02x", 200, bEnter ? 1 : 0);
        mLEGEEDevice.sendUserCommand(dataStr);
    }

    private void updateUI() {
        // A null SN leaves the previous text in place.
        if (mLEGEEDevice.sdata_status_sn != null) {
            tvRobotSN.setText(mLEGEEDevice.sdata_status_sn);
        }
    }

    /**
     * Called from the base class flow. It marks the view Init_Done, shows the IRB row and its
     * image only for feature-21 devices, then posts SEND_ENG_CMD so the "02" command and its
     * progress dialog run from the handler.
     */
    @Override
    public void doMainJob() {
        view_state = Control_View_State.Init_Done;
        if(mLEGEEDevice.isFeature21())
        {
            layout_irb.setVisibility(View.VISIBLE);
            iv_legee.setImageResource(R.drawable.eng_mode_d8_irb);
        }

        mHandler.sendEmptyMessage(handler_key.SEND_ENG_CMD.ordinal());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it runs processBack: it closes the LuLu panel if open, or else
        // leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  //返回键
            processBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With the LuLu panel open, back only hides it and sends the exit command, leaving the
     * activity running. Otherwise "03" is sent before finish.
     */
    public void processBack() {
        if (this.bShowLuLuView) {
            hideLuLuView();
        } else {
            mLEGEEDevice.sendUserCommand("03");
            finish();
        }

    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processBack();
            }
        });


        // Every onTouch here returns true, so the view keeps receiving the gesture and the action
        // fires on ACTION_UP. This also means the buttons' own click handling is not used.
        test1_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // test1 needs a confirmation dialog. onMotor(test1) is sent only from its
                        // confirm button.
                        showAskCheckBackIR();
                        break;
                }
                return true;
            }
        });

        test2_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(test2);
                        break;
                }

                return true;
            }
        });

        new_sweep_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(newSweepMotorTest);
                        break;
                }
                return true;
            }
        });

        compactot_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(compactorMotorTest);
                        break;
                }
                return true;
            }
        });

        lift_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(liftMotorTest);
                        break;
                }

                return true;
            }
        });

        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // On the image buttons, ACTION_DOWN swaps in the "_p" drawable and
                        // ACTION_UP restores the "_n" one. For example, leftBtn sends code 3,
                        // which goes out as "027703".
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
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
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
                switch (event.getAction()) {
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
                switch (event.getAction()) {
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


        sSweepMotorBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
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
                switch (event.getAction()) {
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
                switch (event.getAction()) {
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
                switch (event.getAction()) {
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
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(wDemoTest);
                        break;
                }
                return true;
            }
        });

        sAudioTestBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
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


        sLidarBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sLidarBtn.setImageResource(R.drawable.eng_mode_lidar_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        sLidarBtn.setImageResource(R.drawable.eng_mode_lidar_n);
                        // The lidar test is sent only after showAskLidarCalibration is confirmed,
                        // as code 10 ("02770a").
                        showAskLidarCalibration();
                        break;
                }
                return true;
            }
        });

        cbContentTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The global content-test flag is saved on every change.
                m_app.bContentTest = isChecked;
                m_app.saveContentTestFlag();
            }
        });

        cbFWTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved under the current device's MAC, matching how initView restores it.
                m_app.bFWTestMode = isChecked;
                m_app.saveFWTestFlag(mLEGEEDevice.macAddress);
            }
        });


        cbAudioTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change that matches m_app.bAudioTestMode is ignored. This is the case for the
                // programmatic setChecked in updateData, which updates the flag first, so only
                // user toggles send a command.
                if (m_app.bAudioTestMode == isChecked) {
                    return;
                }
                onAudioTestMode();

            }
        });


        // The three labels select firmware-test index 1, 2 or 3; updateFWTestIndex then marks the
        // chosen one.
        tv_fwtest1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectTestFW(1);
            }
        });

        tv_fwtest2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectTestFW(2);
            }
        });

        tv_fwtest3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectTestFW(3);
            }
        });


        lulu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLuLuView();
            }
        });


    }

    /**
     * Wires the LuLu panel's controls. Each test button sends its E_TEST_* code on ACTION_UP, for
     * example the roller as "027720". The two OTA buttons only send while their toggle is on.
     */
    private void initEventLuLu() {
        position_btn_left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        position_btn_left.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        position_btn_left.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_POSITION_MOTOR_LEFT);
                        break;
                }
                return true;
            }
        });


        position_btn_Right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        position_btn_Right.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        position_btn_Right.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_POSITION_MOTOR_RIGHT);
                        break;
                }
                return true;
            }
        });

        roller_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        roller_btn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        roller_btn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_LULU_ROLLER_MOTOR);
                        break;
                }
                return true;
            }
        });

        spray_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        spray_btn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        spray_btn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_LULU_SPRAY_PUMP);
                        break;
                }
                return true;
            }
        });


        fill_pump_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        fill_pump_btn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        fill_pump_btn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_FILL_PUMP);
                        break;
                }
                return true;
            }
        });

        heater_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        heater_btn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        heater_btn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_HEATER);
                        break;
                }
                return true;
            }
        });

        dirty_pump_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dirty_pump_btn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        dirty_pump_btn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_DIRTY_PUMP);
                        break;
                }
                return true;
            }
        });

        fan_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        fan_btn.setBackgroundResource(R.drawable.eng_mode_motor_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        fan_btn.setBackgroundResource(R.drawable.eng_mode_motor_n);
                        onMotor(E_TEST_LULU_FAN);
                        break;
                }
                return true;
            }
        });

        lulu_test1_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(E_TEST_LULU_USER_DEFINED_CMD_1);
                        break;
                }
                return true;
            }
        });

        lulu_test2_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(E_TEST_LULU_USER_DEFINED_CMD_2);
                        break;
                }
                return true;
            }
        });

        lulu_test3_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onMotor(E_TEST_LULU_USER_DEFINED_CMD_3);
                        break;
                }
                return true;
            }
        });


        //water station ota
        ws_fw_test1_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // With its toggle off, the OTA button does nothing. The toggle starts
                        // false and is kept only in this activity's fields.
                        if (bWSFwTest1 == true)
                            onMotor(E_TEST_LULU_OTA_1);
                        break;
                }
                return true;
            }
        });

        ws_fw_test2_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (bWSFwTest2 == true)
                            onMotor(E_TEST_LULU_OTA_2);
                        break;
                }
                return true;
            }
        });


        // The label and the image for each OTA toggle call the same method, so tapping either one
        // flips the same flag.
        tv_wsfwtest1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWSFWTestIndex1();
            }
        });

        tv_wsfwtest2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWSFWTestIndex2();
            }
        });


        iv_wsfwtest1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWSFWTestIndex1();
            }
        });

        iv_wsfwtest2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWSFWTestIndex2();
            }
        });
    }

    /**
     * Flips the first OTA flag and shows the checked or unchecked drawable to match. Two taps
     * bring both back to where they started.
     */
    void updateWSFWTestIndex1()
    {
        bWSFwTest1 = !bWSFwTest1;
        if(bWSFwTest1 == true)
        {
            iv_wsfwtest1.setImageResource(R.drawable.check_box_ok);
        }
        else
        {
            iv_wsfwtest1.setImageResource(R.drawable.check_box);
        }
    }
    void updateWSFWTestIndex2()
    {
        bWSFwTest2 = !bWSFwTest2;
        if(bWSFwTest2 == true)
        {
            iv_wsfwtest2.setImageResource(R.drawable.check_box_ok);
        }
        else
        {
            iv_wsfwtest2.setImageResource(R.drawable.check_box);
        }

    }


    /**
     * Clearing the flag first stops addEngineeringData from parsing the LuLu block. The exit
     * command is posted to the handler rather than sent here.
     */
    void hideLuLuView() {
        bShowLuLuView = false;
        lulu_eng_layout.setVisibility(View.INVISIBLE);
        mHandler.sendEmptyMessage(handler_key.SEND_ENG_CMD_EXIT_LULU_PAGE.ordinal());
    }

    /**
     * Setting the flag first makes frames that arrive after this point also fill the LuLu panel.
     * The enter command then goes out from the handler.
     */
    void showLuLuView() {
        bShowLuLuView = true;
        lulu_eng_layout.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessage(handler_key.SEND_ENG_CMD_ENTER_LULU_PAGE.ordinal());
    }

    /**
     * Stores the choice on m_app, saves it for this device's MAC, then redraws the three
     * indicators.
     */
    void onSelectTestFW(int nIndex) {
        m_app.nFWTestIndex = nIndex;
        m_app.saveFWTestIndex(mLEGEEDevice.getMacAddress());
        updateFWTestIndex();
    }

    /**
     * Builds "0277" followed by the code as at least two lower-case hex digits; for example 0x1e
     * gives "02771e". The code is kept in nLastMotor for checkMotorResult before the command is
     * sent.
     */
    public void onMotor(int nMotor) {
        String dataStr = String.format(Locale.ENGLISH, "0277%02x", nMotor);
        Log.d("Nice7", "onMotor " + dataStr);
        nLastMotor = nMotor;
        mLEGEEDevice.sendUserCommand(dataStr);
    }

    public void onAudioTestMode() {

        // 0x11 equals 17, the value stored in nLastMotor below. Checking the box sends "02771101"
        // and clearing it sends "02771100".
        String dataStr = String.format(Locale.ENGLISH, "027711%02x", cbAudioTest.isChecked() ? 1 : 0);
        Log.d("Nice7", "onAudioTestMode " + dataStr);
        // Holds off checkbox syncing in updateData until didReceiveData sees the next non-200
        // audio update.
        bSendAudioTest = true;
        nLastMotor = 17;
        mLEGEEDevice.sendUserCommand(dataStr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void adjustFontScale(Configuration configuration) {
        Log.d("8888", "fontScale=" + configuration.fontScale);
        Log.d("8888", "font too big. scale down...");
        // Forces the font scale to 1.0, then picks a density so the screen spans at least 620 dp
        // of height and 330 dp of width. For example, 1080×2340 px gives 374400/620 = 603 and
        // 172800/330 = 523; the smaller, 523, wins, so the width is 330 dp and the height 715 dp.
        configuration.fontScale = (float) 1.0;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nHeight = metrics.heightPixels;
        int nWidth = metrics.widthPixels;
        int nTotalDP = 160 * nHeight;
        int nTotalWidthDP = 160 * nWidth;

        Log.d("Nice7", "width=" + nWidth + ",height=" + nHeight + " nTotalDP=" + nTotalDP / metrics.densityDpi + "nTotalWidthDP=" + nTotalWidthDP / metrics.densityDpi);
        // scaledDensity is derived from the metrics' current density. Only
        // configuration.densityDpi receives the new value.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // pick the density that fits a 620dp x 330dp layout
        int nNewdensityDpi = nTotalDP / 620;
        int nNewWidthDPI = nTotalWidthDP / 330;
        // The smaller of the two densities is kept so that neither dimension drops below its
        // target in dp.
        nNewdensityDpi = (nNewdensityDpi < nNewWidthDPI) ? nNewdensityDpi : nNewWidthDPI;
        int nNewWidthDDP = nTotalWidthDP / nNewdensityDpi;
        Log.d("Nice7", "nNewdensityDpi=" + nNewdensityDpi + "nNewWidthDDP=" + nNewWidthDDP);
        configuration.densityDpi = nNewdensityDpi;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }


    public void showAskLidarCalibration() {
        Dialog builder = new AlertDialog
                .Builder(this)
                .setView(new EditText(this))
                .create();
        // A tap outside the dialog does not close it, so it is dismissed through llNo or llSure.
        builder.setCanceledOnTouchOutside(false);
        builder.show();
        Window window = builder.getWindow();
        // setContentView runs after show() and replaces the built dialog layout with
        // lidar_correction. findViewById on this window can then find llNo and llSure.
        window.setContentView(R.layout.lidar_correction);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                // The dialog is dismissed before the test code is sent, so the confirm button
                // cannot be pressed twice.
                onMotor(wLidarTest);
            }
        });
    }

    /**
     * Same dialog pattern as showAskLidarCalibration, using the back_ir layout. Confirming sends
     * test1 (12) as "02770c".
     */
    public void showAskCheckBackIR() {
        Dialog builder = new AlertDialog
                .Builder(this)
                .setView(new EditText(this))
                .create();
        builder.setCanceledOnTouchOutside(false);
        builder.show();
        Window window = builder.getWindow();
        window.setContentView(R.layout.back_ir);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                onMotor(test1);
            }
        });
    }

    /**
     * Reached from didReceiveData when byte 2 of the user command is 200. Replies that arrive
     * outside Send_Enter_LuLu_Eng_Mode_Command are ignored, so a duplicate reply does nothing.
     */
    public void enterLuLuPageUpdate(byte[] data) {
        Log.d("Nice7", " enterLuLuPageUpdate ");

        if (view_state != Control_View_State.Send_Enter_LuLu_Eng_Mode_Command) {
            Log.d("Nice7", " view_state!=Control_View_State.Send_Enter_LuLu_Eng_Mode_Command");
            return;
        }

        // The progress dialog from sendLuLuEngModeCommand is hidden and the state returns to
        // Init_Done, so a later reply is ignored until the next enter or exit.
        hideProgress();
        view_state = Control_View_State.Init_Done;
        // Byte 4 is read from mLEGEEDevice.data_user_command, the same array didReceiveData passes
        // in. The value 1 is logged as enter and any other value as exit.
        if (mLEGEEDevice.data_user_command[4] == 1) {
            Log.d("Nice7", "enter LuLu Page");
        } else {
            Log.d("Nice7", "exit LuLu Page");
        }
    }

    /**
     * Built in the constructor, before onCreate, so messages posted during view setup and state
     * handling already have a handler.
     */
    Handler mHandler;

    /**
     * Each constant's ordinal is sent as msg.what and decoded with values(), so sender and handler
     * rely on this enum's order. TOAST has no action in the switch.
     */
    private enum handler_key {
        UPDATE_UI,
        SEND_ENG_CMD,
        SEND_ENG_CMD_ENTER_LULU_PAGE,
        SEND_ENG_CMD_EXIT_LULU_PAGE,
        TOAST
    }
}
