/*
 * Edits one cleaning schedule entry: its start time, clean mode, whole-area or selected-room zone
 * and weekday. It edits the schedule object shared through the application. initData copies that
 * object into fields, and onCreate then builds the views and highlights the saved mode and zone.
 * Room and weekday choices are made in child activities and read back in onResume through
 * application-level state. Once the device base class calls doMainJob, an existing entry is
 * queried with a user command. The OK button writes the choices back and sends a set command, and
 * didReceiveData uses the waiting flags to route each reply to the query or the set handler.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works together with the base class: the base class drives device connection and view state, and
 * this class reacts through the device callbacks and doMainJob.
 */
public class NewTimePickerD8Activity extends Nice7ControlModuleBaseActivity {
    EltadorApplication m_app;
    String inputWeekDay="";
    int hourOfDay = 0;
    int minute = 0;
    int cleanMode = 0;
    int cleanModeArea = 0;
    /**
     * Holds the clean mode chosen for whole-area cleaning. It stays -1 only until onCreate calls
     * enableTalentClean, which overwrites it with the saved mode.
     */
    int type = -1;
    String sDayString = "";
    /**
     * Set to true when the schedule's zone value is 0 and false for any other value; it decides
     * whether the mode row is shown and which room string is sent.
     */
    boolean bFullAreaMode = true;

    /**
     * These values 0 to 7 match the cases in enableTalentClean and the label indices in
     * initLanguage.
     */
    private static final int CLEAN_MODE_STANDARD=0;
    private static final int CLEAN_MODE_STRONG=1;
    private static final int CLEAN_MODE_ECO=2;
    private static final int CLEAN_MODE_PET=3;
    private static final int CLEAN_MODE_KITCHEN=4;
    private static final int CLEAN_MODE_POLISH=5;
    private static final int CLEAN_MODE_RUG=6;
    private static final int CLEAN_MODE_CUSTOMER=7;

    /**
     * These two flags tell onResume which child activity it is returning from, so that only that
     * activity's result is read back.
     */
    boolean bBackFromSelectArea = false;
    boolean bBackFromSelectWeekday = false;

    /**
     * When true, doMainJob skips the device query. It is set by initData when the task is new, and
     * by processScheduleDetail once a reply has been parsed.
     */
    boolean bGetDetail = false;
    /**
     * Query and send each set their own flag and clear the other, so at most one is true when a
     * schedule reply arrives.
     */
    boolean bWaitingGetScheduleDetail = false;
    boolean bWaitingSetScheduleDetail = false;

    /**
     * Holds byte pairs for the rooms and ends at the first pair whose leading byte is zero. An
     * all-zero array therefore means no rooms are selected.
     */
    byte[] roomArray = new byte[200];
    int nWeekday = 0;
    int nTaskIndex = 0;

    TimePicker simpleTimePicker;
    Button btnNormal, btnStrong, btnQuiet;
    LinearLayout btnOK, btnCancel;
    TextView time, labelSetClean, toolbar_title,labelSetTime,tvWeekdayTitle,tvWeekday;

    TextView tvNormal,tvHard,tvEco,tvPet,tvKitchen,tvPolish,tvDry,tvCustom;
    LinearLayout hardView,normalView,ecoView,customView,petView,kitchenView,polishView,towlView,
            layoutFullZone,layoutSelectZone,layoutMode;
    TextView tvZoneMode,tvfullzone,tvselectzone;

    ImageView ivWeekday;
    ImageView ivFullZone,ivSelectZone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A recreated instance is passed to doRestart and returns before super.onCreate and before
        // any view is built.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_picker_d8);
        m_app = (EltadorApplication) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The order matters. initData fills hourOfDay and minute before initView sets the picker,
        // and the listeners and labels need the views that initView finds.
        initDevice();
        initData();
        initView();
        initEvent();
        initLanguage();
        enableTalentClean(cleanMode);

        updateAreaList();
        setOnItemClick();
    }

    private void initData() {

        NewSchedule7Obj d = m_app.activeNewSchedule7Obj;
        hourOfDay = d.nHour;
        minute= d.nMin;
        cleanMode = d.getFullCleanMode();
        cleanModeArea = d.getAreaCleanMode();

        sDayString = d.sWeekday;
        // Any nonzero zone value counts as selected rooms; the OK handler writes back only 0 or 1.
        if (d.nZone==0)
            bFullAreaMode = true;
        else
            bFullAreaMode = false;

        nWeekday = d.nWeekDay;

        nTaskIndex = d.nIndex;
        if (d.isNewTask()){
            bGetDetail = true;
        }
    }

    public void updateWeekday() {
        tvWeekday.setText(m_app.getScheduleWeekdayName(nWeekday));
    }
    protected void initEvent(){
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_app.bTimePickerChange = true;
                // API level 23 added getHour and getMinute; older releases use the getCurrentHour
                // and getCurrentMinute pair instead.
                if (Build.VERSION.SDK_INT >= 23 ){
                    m_app.activeNewSchedule7Obj.nHour = simpleTimePicker.getHour();
                    m_app.activeNewSchedule7Obj.nMin = simpleTimePicker.getMinute();
                }
                else{
                    m_app.activeNewSchedule7Obj.nHour = simpleTimePicker.getCurrentHour();
                    m_app.activeNewSchedule7Obj.nMin = simpleTimePicker.getCurrentMinute();
                }

                m_app.activeNewSchedule7Obj.nZone = (bFullAreaMode)?0:1;
                m_app.activeNewSchedule7Obj.nAreaCleanMode = cleanModeArea;
                // Both modes are stored no matter which zone is chosen. nCleanMode then takes the
                // one that matches the zone: type for whole area, cleanModeArea for selected
                // rooms.
                m_app.activeNewSchedule7Obj.nFullCleanMode = type;
                m_app.activeNewSchedule7Obj.bEnable = true;
                m_app.activeNewSchedule7Obj.bExist = true;
                if (bFullAreaMode)
                    m_app.activeNewSchedule7Obj.nCleanMode = type;
                else
                    m_app.activeNewSchedule7Obj.nCleanMode = cleanModeArea;

                m_app.activeNewSchedule7Obj.nWeekDay = nWeekday;

                // Nothing finishes here. The activity closes only when processSetScheduleDetail
                // sees a success reply.
                sendScheduleDetail();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        simpleTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

            }
        });

        tvWeekday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectWeekDay();
            }
        });
        ivWeekday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectWeekDay();
            }
        });
    }
    public void onSelectWeekDay(){
        bBackFromSelectArea = false;
        bBackFromSelectWeekday = true;
        // The current weekday goes through m_app.nWeekday, and onResume reads the same field back
        // after the picker activity returns.
        m_app.nWeekday = nWeekday;

        startActivity(new Intent(this,D8SelectWeekdayActivity.class));
    }
    private void initView(){
        toolbar_title = findViewById(R.id.toolbar_title);
        tvZoneMode = findViewById(R.id.tvZoneMode);
        tvfullzone = findViewById(R.id.tvfullzone);
        tvselectzone = findViewById(R.id.tvselectzone);
        ivFullZone = findViewById(R.id.ivfullzone);
        ivSelectZone = findViewById(R.id.ivselectzone);

        layoutFullZone = findViewById(R.id.layoutFullZone);
        layoutSelectZone = findViewById(R.id.layoutSelectZone);
        layoutMode = findViewById(R.id.layoutMode);

        labelSetTime = findViewById(R.id.labelSetTime);
        tvNormal = findViewById(R.id.tv_normal);
        tvHard = findViewById(R.id.tv_hard);
        tvEco = findViewById(R.id.tv_eco);
        tvPet = findViewById(R.id.tv_pet);
        tvKitchen = findViewById(R.id.tv_kitchen);
        tvPolish = findViewById(R.id.tv_polish);
        tvDry = findViewById(R.id.tv_towl);
        tvCustom = findViewById(R.id.tv_custom);

        hardView = (LinearLayout)findViewById(R.id.layout_hard);
        normalView = (LinearLayout)findViewById(R.id.layout_normal);
        ecoView = (LinearLayout)findViewById(R.id.layout_silent);
        customView = (LinearLayout)findViewById(R.id.layout_custom);
        petView = (LinearLayout)findViewById(R.id.layout_pet);
        kitchenView = (LinearLayout)findViewById(R.id.layout_kitchen);
        polishView= (LinearLayout)findViewById(R.id.layout_polish);
        towlView= (LinearLayout)findViewById(R.id.layout_towl);

        btnCancel = findViewById(R.id.llNo);
        btnOK = findViewById(R.id.llSure);
        initOkCancel(getWindow());

        simpleTimePicker = (TimePicker) findViewById(R.id.simpleTimePicker);

        // The picker runs in 24-hour mode, so the hour read back on OK is 0 to 23 and can be
        // stored directly.
        simpleTimePicker.setIs24HourView(true);
        if (Build.VERSION.SDK_INT >= 23 ){
            simpleTimePicker.setHour(hourOfDay);
            simpleTimePicker.setMinute(minute);
        }
        else{
            simpleTimePicker.setCurrentHour(hourOfDay);
            simpleTimePicker.setCurrentMinute(minute);
        }
        labelSetClean = findViewById(R.id.labelSetClean);
        tvWeekdayTitle = findViewById(R.id.tvWeekdayTitle);
        tvWeekday = findViewById(R.id.tvWeekday);
        ivWeekday = findViewById(R.id.ivWeekday);
    }
    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-200C01"));

        tvZoneMode.setText(m_app.getString("A5-201T11"));
        tvfullzone.setText(m_app.getString("A5-201T12"));
        tvselectzone.setText(m_app.getString("A5-201T13"));

        // Each label takes its text from the device's short-name id for mode indices 0 to 7, in
        // the same order as the CLEAN_MODE constants.
        tvNormal.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(0)));
        tvHard.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(1)));
        tvEco.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(2)));
        tvPet.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(3)));
        tvKitchen.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(4)));
        tvPolish.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(5)));
        tvDry.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(6)));
        tvCustom.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(7)));

        labelSetClean.setText(m_app.getString("A5-201C02"));
        labelSetTime.setText(m_app.getString("A5-201C01"));

        tvWeekdayTitle.setText(m_app.getString("A5-202T01"));

        updateWeekday();

        // In large-font mode the mode labels are fixed at size 14.
        if (m_app.isSupportBigFontSize()) {
            tvNormal.setTextSize(14);
            tvHard.setTextSize(14);
            tvEco.setTextSize(14);
            tvPet.setTextSize(14);
            tvKitchen.setTextSize(14);
            tvPolish.setTextSize(14);
            tvDry.setTextSize(14);
            tvCustom.setTextSize(14);
        }
    }
    private void setOnItemClick(){
        // Each mode tile stores its constant in type and highlights only itself; the schedule
        // object changes only when OK is pressed.
        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_STRONG;
                selectMode(view);
            }
        });
        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_STANDARD;
                selectMode(view);
            }
        });
        ecoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_ECO;
                selectMode(view);
            }
        });
        petView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_PET;
                selectMode(view);
            }
        });
        kitchenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_KITCHEN;
                selectMode(view);
            }
        });
        polishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_POLISH;
                selectMode(view);
            }
        });
        towlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_RUG;
                selectMode(view);
            }
        });
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_CUSTOMER;
                selectMode(customView);
            }
        });

        layoutFullZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bFullAreaMode = true;
                updateAreaList();
            }
        });
        // Choosing selected rooms switches the view at once and then opens the room picker.
        // onResume may switch back to whole area if the picker returns no rooms.
        layoutSelectZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bFullAreaMode = false;
                updateAreaList();

                gotoRegionCleanSetting();
            }
        });

    }
    /**
     * Highlights the tile for the saved mode and also sets type. Any value outside 0 to 7
     * highlights the standard tile, but type keeps that value; for example, 9 shows standard while
     * type stays 9.
     */
    private void enableTalentClean(int type){
        disableAllUI();
        this.type = type;
        View selectLayout = normalView;
        switch (type){
            case 0:
                selectLayout = normalView;
                break;
            case 1:
                selectLayout = hardView;
                break;
            case 2:
                selectLayout = ecoView;
                break;
            case 3:
                selectLayout = petView;
                break;
            case 4:
                selectLayout = kitchenView;
                break;
            case 5:
                selectLayout = polishView;
                break;
            case 6:
                selectLayout = towlView;
                break;
            case 7:
                selectLayout = customView;
                break;
        }
        setLayoutSelected(selectLayout,true);
    }
    private void disableAllUI(){
        setLayoutSelected(hardView,false);
        setLayoutSelected(normalView,false);
        setLayoutSelected(ecoView,false);
        setLayoutSelected(customView,false);

        setLayoutSelected(petView,false);
        setLayoutSelected(polishView,false);
        setLayoutSelected(kitchenView,false);
        setLayoutSelected(towlView,false);

    }
    private void selectMode(View view){
        disableAllUI();
        setLayoutSelected(view,true);
    }
    /**
     * In selected-room mode the mode row becomes INVISIBLE rather than GONE, so the layout keeps
     * its space.
     */
    public void updateAreaList(){
        if (bFullAreaMode) {
            setLayoutSelected(layoutFullZone,true);
            setLayoutSelected(layoutSelectZone,false);
            layoutMode.setVisibility(View.VISIBLE);
            ivFullZone.setImageResource(R.drawable.btn_schedule_all_a);
            ivSelectZone.setImageResource(R.drawable.btn_schedule_select_n);

        } else {
            setLayoutSelected(layoutFullZone,false);
            setLayoutSelected(layoutSelectZone,true);
            layoutMode.setVisibility(View.INVISIBLE);
            ivFullZone.setImageResource(R.drawable.btn_schedule_all_n);
            ivSelectZone.setImageResource(R.drawable.btn_schedule_select_a);
        }
    }
    public void gotoRegionCleanSetting() {
        bBackFromSelectArea = true;
        bBackFromSelectWeekday = false;

        // The current roomArray is handed to the map object before the room picker starts, so the
        // picker opens with the existing selection.
        m_app.currentMapObj.setRoomScheduleStatus(roomArray);
        startActivity(new Intent(this, D8ScheduleRegionSelectActivity.class));
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (bBackFromSelectArea){
            bBackFromSelectArea = false;
            m_app.currentMapObj.getRoomScheduleStatus(roomArray);
            // A leading zero after returning means no rooms were picked, so the screen falls back
            // to whole area.
            if (roomArray[0] == 0) {
                bFullAreaMode = true;
                updateAreaList();
            } else {
                // The area clean mode is taken as the second byte of the first pair, read unsigned
                // so that a value such as 0xC8 becomes 200 rather than -56.
                cleanModeArea =  (roomArray[1] & 0xff);
                bFullAreaMode = false;
                updateAreaList();
            }
        }
        if (bBackFromSelectWeekday){
            bBackFromSelectWeekday = false;
            nWeekday = m_app.nWeekday;
            updateWeekday();
        }
        // On every resume the view state is set back to the network-status check and passed to
        // processViewState.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE legeeDevice) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(legeeDevice);
        // Coming online posts a subscribe action to the base class handler; going offline, below,
        // posts a disconnect action.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());

    }

    @Override
    protected void deviceBackOnline(LEGEE legeeDevice) {
        Log.d("Nice7", " deviceBackOnline");

    }

    @Override
    protected void deviceGotoOffline(LEGEE legeeDevice) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(legeeDevice);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE legeeDevice) {
        Log.d("Nice7", " deviceGotoControlled");

    }
    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Records the failed control state, then refreshes the UI from the device state.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Data is handled only after status is known or when the serial number is 100. Any other
        // callback is dropped, including the base class handling.
        if(bGetStatusOK || (sn == 100)) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            // A schedule reply goes to whichever request flag is set. Each flag is cleared before
            // its handler runs, so a repeated reply is not handled twice.
            if (mLEGEEDevice.isScheduleDetailUpdate()) {
                hideProgress();
                if (bWaitingGetScheduleDetail) {
                    bWaitingGetScheduleDetail = false;
                    processScheduleDetail(mLEGEEDevice.data_user_command);
                }
                if (bWaitingSetScheduleDetail) {
                    bWaitingSetScheduleDetail = false;
                    processSetScheduleDetail(mLEGEEDevice.data_user_command);
                }

            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

            // Calls getStatusFinish when a reply with serial number 100 arrives before status is
            // known.
            if (!bGetStatusOK) {
                getStatusFinish();
            }
        }
    }

    private void UpdateUI(){


    }
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        // Resets nGetMapRetry and queries the stored entry only when no detail has been loaded.
        // New tasks skip the query because initData already set bGetDetail.
        view_state = Control_View_State.Init_Done;
        nGetMapRetry = 0;
        if (!bGetDetail) {
            queryScheduleDetail();
        }
    }

    public void queryScheduleDetail(){
        bWaitingGetScheduleDetail = true;
        bWaitingSetScheduleDetail = false;
        // Two hex digits each for 0x9c, the operation (0 queries, 1 sets) and the task index; for
        // example, index 3 gives "9c990003".
        String sCommand = String.format(Locale.ENGLISH, "%02x99%02x%02x", 0x9c,0,  nTaskIndex);
        mLEGEEDevice.sendUserCommand(sCommand);
        // Shows a progress indicator with a 10000 timeout; didReceiveData hides it when the
        // schedule reply arrives.
        showProgress("queryScheduleDetail...",10000);

    }
    public void sendScheduleDetail(){
        bWaitingGetScheduleDetail = false;
        bWaitingSetScheduleDetail = true;

        // Builds the same prefix with operation 1, followed by the settings string and the room
        // string. For index 3, whole area and type 2, the whole command is "9c990103" + settings +
        // "0002".
        String sCommand = String.format(Locale.ENGLISH, "%02x99%02x%02x", 0x9c,1, nTaskIndex) + m_app.activeNewSchedule7Obj.getSettingString();

        String sCommandRoom = getRoomString();
        sCommand += sCommandRoom;

        mLEGEEDevice.sendUserCommand(sCommand);
        showProgress("sendScheduleDetail...",10000);
    }
    public void processScheduleDetail(byte[] dataResponse){
        // Clears the array first, so entries from an earlier reply cannot survive past the new
        // terminator.
        Arrays.fill(roomArray, (byte) 0);
        bGetDetail = true;

        int i = 0;
        // A zero at offset 11 means whole area. Only that byte and the next are kept, and index 0
        // is zero, so onResume and getRoomString see no rooms.
        if (dataResponse[11] == 0) {
            roomArray[0] = dataResponse[11];
            roomArray[1] = dataResponse[12];
            return;
        }
        else {
            // room entries start at offset 11 as byte pairs, terminated by a zero
            for(i = 11; i + 1 < dataResponse.length && i - 10 < roomArray.length && dataResponse[i] != 0;){
                // The loop's bounds keep each pair's second access in range: i + 1 < length covers
                // the response, and i - 10 < 200 keeps the second write at index 199 or less. For
                // example, bytes 5,1,7,2,0 from offset 11 give a roomArray of 5,1,7,2 and then
                // zeros.
                roomArray[i-11] = dataResponse[i++];
                roomArray[i-11] = dataResponse[i++];
            }

        }
    }
    /**
     * Encodes the area part of the set command as two hex digits per byte.
     */
    public String getRoomString(){
        String sRet = "";
        if (bFullAreaMode){
            // Whole area is sent as a zero byte followed by the mode; for example, type 6 gives
            // "0006".
            sRet = String.format(Locale.ENGLISH, "00%02x", type);
        }else {
            // Writes each pair until a pair's leading byte is zero; for example, 5,1,7,2,0 gives
            // "05010702". An array that starts with zero gives an empty string.
            for (int i = 0; i < 200 && roomArray[i] != 0; i += 2) {
                sRet += String.format(Locale.ENGLISH, "%02x%02x", roomArray[i], roomArray[i + 1]);
            }
        }
        return sRet;
    }


    public void processSetScheduleDetail(byte[] dataResponse) {
        Log.d("Nice7", " processSetScheduleDetail ");
        hideProgress();

        // The reply byte at index 2 is read unsigned. A value of 1 closes the editor; any other
        // value shows a message and keeps the screen open so the user can retry.
        if (((dataResponse[2] & 0xff) == 1)){
            finish();
        }
        else{
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "processSetScheduleDetail error");
        }
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation; nothing here checks whether anything was changed.
        checkWallChangeWithoutSave();
    }
    public void checkWallChangeWithoutSave() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        // The custom layout is set after show(), so it replaces the content the dialog built when
        // shown, and its ids are then looked up through the window.
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tv_title = (TextView) window.findViewById(R.id.tvTitle);
        tv_title.setText("");
        TextView tv_clean_status = (TextView) window.findViewById(R.id.err_message);
        tv_clean_status.setText(m_app.getString("A5-4-3-300A06"));
        LinearLayout btnNo = window.findViewById(R.id.llNo);
        LinearLayout btnSure = window.findViewById(R.id.llSure);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming leaves through onCancel, which clears the change flag and sends
                // nothing to the device.
                onCancel();
            }
        });
    }
    public void onCancel(){
        // bTimePickerChange is false after a cancel and true after OK, so other screens can tell
        // whether the schedule was edited.
        m_app.bTimePickerChange = false;
        finish();
    }

    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
    }
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be an ordinal of handler_key, because it indexes the values array
            // directly.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case UPDATE_VIEW:
                default:
                    break;
            }
        }
    };
}
