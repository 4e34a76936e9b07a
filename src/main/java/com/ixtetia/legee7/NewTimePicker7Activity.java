/*
 * Edits one weekly cleaning-schedule entry held in the shared m_app.activeNewSchedule7Obj. It
 * loads the entry's time, weekday, zone choice and clean modes, and shows them in a 24-hour
 * picker, a weekday row and eight mode tiles. When the device is ready and the entry has no detail
 * yet, it sends a query command, and the room pairs in the reply are stored in roomArray. Room
 * choice and weekday choice run in other activities, and values pass through m_app and its map
 * object. OK writes the picker and selections back into the shared entry and sends a set command;
 * a success byte in the reply closes the screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class NewTimePicker7Activity extends Nice7ControlModuleBaseActivity {
    /**
     * Application object that holds the shared schedule entry, the weekday hand-off value, the
     * current map object and the localized string lookup.
     */
    EltadorApplication m_app;
    TimePicker simpleTimePicker;
    String inputWeekDay = "";
    int hourOfDay = 0;
    int minute = 0;
    int cleanMode = 0;
    int cleanModeArea = 0;
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;

    Button btnStrong,btnNormal,btnQuiet;
    TextView time;
    TextView labelSetClean;
    ImageView btnCancel;
    ImageView btnOK;
    TextView labelSetTime;
    TextView toolbar_title;
    TextView tvNormal;
    TextView tvHard;
    TextView tvEco;
    TextView tvPet;
    TextView tvKitchen;
    TextView tvPolish;
    TextView tvDry;
    TextView tvCustom;
    TextView tvZoneMode;
    TextView tvfullzone;
    TextView tvselectzone;
    TextView tvWeekday;
    TextView tvWeekdayTitle;
    RelativeLayout layoutFullZone;
    RelativeLayout layoutSelectZone;
    ImageView ivFullZone;
    ImageView ivSelectZone;
    LinearLayout layoutMode;
    LinearLayout hardView;
    LinearLayout normalView;
    LinearLayout ecoView;
    LinearLayout petView;
    LinearLayout kitchenView;
    LinearLayout polishView;
    LinearLayout towlView;
    LinearLayout customView;
    /**
     * Selected full-zone clean mode, 0 to 7 in the same order as the CLEAN_MODE constants; -1
     * until enableTalentClean stores the entry's mode during onCreate.
     */
    int type = -1 ;

    String sDayString = "";
    boolean bFullAreaMode = true;
    /**
     * Set just before another activity is started, so onResume knows which hand-off value to read
     * back; each flag is cleared once it has been handled.
     */
    boolean bBackFromSelectArea = false;
    boolean bBackFromSelectWeekday = false;
    /**
     * True once detail exists or is not needed: new tasks start true and processScheduleDetail
     * sets it, so doMainJob sends the query at most once per screen.
     */
    boolean bGetDetail = false;
    /**
     * Only one of these two is set at a time, and it tells didReceiveData whether a
     * schedule-detail reply answers a query or a save.
     */
    boolean bWaitingGetScheduleDetail = false;
    boolean bWaitingSetScheduleDetail = false;
    /**
     * Pairs of bytes read from the device reply or from the region screen; the list ends at the
     * first pair whose first byte is 0.
     */
    byte[] roomArray = new byte[200];
    int nWeekday = 0;
    int nTaskIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance is passed to doRestart and none of the setup below runs for it.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_picker7);
        m_app = (EltadorApplication)getApplication();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // initData must run before initView because the picker is seeded from hourOfDay and
        // minute. Views must exist before the listeners, texts and tile highlight are set.
        initDevice();
        initData();
        initView();
        initEvent();
        initLanguage();
        // Highlights the tile for the entry's stored full-zone mode and copies that mode into
        // type.
        enableTalentClean(cleanMode);
        updateAreaList();
        setOnItemClick();
    }

    private void initData() {
        // Copies the shared entry into local fields, so the entry itself is only changed when OK
        // is pressed.
        NewSchedule7Obj obj = m_app.activeNewSchedule7Obj;
        hourOfDay = obj.nHour;
        minute = obj.nMin;
        cleanMode = obj.getFullCleanMode();
        cleanModeArea = obj.getAreaCleanMode();
        sDayString = obj.sWeekday;
        // nZone 0 means the whole area and any other value means selected rooms, which is the
        // reverse of what OK writes back.
        bFullAreaMode =(obj.nZone==0);
        nWeekday = obj.nWeekDay;
        nTaskIndex = obj.nIndex;
        if (obj.isNewTask()){
            bGetDetail = true;
        }
    }

    public void updateWeekday(){
        tvWeekday.setText(m_app.getScheduleWeekdayName(nWeekday));
    }
    protected void initEvent() {
        // Writes every edited value into the shared entry before sendScheduleDetail runs, because
        // that method builds its command from the entry's getSettingString.
        btnOK.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                m_app.bTimePickerChange = true;
                // TimePicker getHour and getMinute exist from API 23; older releases use the
                // deprecated getCurrentHour and getCurrentMinute.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    m_app.activeNewSchedule7Obj.nHour = simpleTimePicker.getHour();
                    m_app.activeNewSchedule7Obj.nMin = simpleTimePicker.getMinute();
                } else {
                    m_app.activeNewSchedule7Obj.nHour = simpleTimePicker.getCurrentHour();
                    m_app.activeNewSchedule7Obj.nMin =  simpleTimePicker.getCurrentMinute();
                }
                m_app.activeNewSchedule7Obj.nZone = bFullAreaMode ? 0 : 1;
                m_app.activeNewSchedule7Obj.nAreaCleanMode = cleanModeArea;
                m_app.activeNewSchedule7Obj.nFullCleanMode = type;
                m_app.activeNewSchedule7Obj.bEnable = true;
                m_app.activeNewSchedule7Obj.bExist = true;
                // The effective clean mode follows the zone choice. For example, with selected
                // rooms and cleanModeArea 2, nCleanMode becomes 2 whatever tile is highlighted.
                if (bFullAreaMode){
                    m_app.activeNewSchedule7Obj.nCleanMode = type;
                }
                else {
                    m_app.activeNewSchedule7Obj.nCleanMode = cleanModeArea;
                }
                m_app.activeNewSchedule7Obj.nWeekDay =  nWeekday;
                sendScheduleDetail();
            }
        } );
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onCancel();
            }
        });
        simpleTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

            }
        });
        tvWeekday.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                onSelectWeekDay();
            }
        });
    }
    /**
     * Passes the current weekday through m_app.nWeekday; onResume reads the picked value back from
     * the same field.
     */
    public void onSelectWeekDay(){
        bBackFromSelectArea = false;
        bBackFromSelectWeekday = true;
        m_app.nWeekday = nWeekday;
        Intent intent = new Intent(this, SelectWeekdayActivity.class);
        startActivity(intent);
    }


    private void initView(){
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        tvZoneMode = (TextView) findViewById(R.id.tvZoneMode);
        tvfullzone = (TextView) findViewById(R.id.tvfullzone);
        tvselectzone = (TextView) findViewById(R.id.tvselectzone);
        ivFullZone = (ImageView) findViewById(R.id.ivFullZone);
        ivSelectZone = (ImageView) findViewById(R.id.ivSelectZone);
        layoutFullZone = (RelativeLayout) findViewById(R.id.layoutFullZone);
        layoutSelectZone = (RelativeLayout) findViewById(R.id.layoutSelectZone);
        layoutMode = (LinearLayout) findViewById(R.id.layoutMode);
        labelSetTime = (TextView)findViewById(R.id.labelSetTime);
        tvNormal = (TextView)findViewById(R.id.tv_normal);
        tvHard = (TextView)findViewById(R.id.tv_hard);
        tvEco = (TextView)findViewById(R.id.tv_eco);
        tvPet = (TextView)findViewById(R.id.tv_pet);
        tvKitchen = (TextView)findViewById(R.id.tv_kitchen);
        tvPolish= (TextView)findViewById(R.id.tv_polish);
        tvDry = (TextView)findViewById(R.id.tv_towl);
        tvCustom = (TextView)findViewById(R.id.tv_custom);
        hardView = (LinearLayout) findViewById(R.id.layout_hard);
        normalView = (LinearLayout) findViewById(R.id.layout_normal);
        ecoView = (LinearLayout) findViewById(R.id.layout_silent);
        customView = (LinearLayout) findViewById(R.id.layout_custom);
        petView = (LinearLayout) findViewById(R.id.layout_pet);
        kitchenView = (LinearLayout) findViewById(R.id.layout_kitchen);
        polishView = (LinearLayout) findViewById(R.id.layout_polish);
        towlView = (LinearLayout) findViewById(R.id.layout_towl);

        btnCancel = (ImageView)findViewById(R.id.btncancel);
        btnOK = (ImageView)findViewById(R.id.btnok);

        simpleTimePicker = (TimePicker) findViewById(R.id.simpleTimePicker);
        // The 24-hour view keeps the picker's hour in 0 to 23, which is the form stored in nHour.
        simpleTimePicker.setIs24HourView(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            simpleTimePicker.setHour(hourOfDay);
            simpleTimePicker.setMinute(minute);
        } else {
            simpleTimePicker.setCurrentHour(hourOfDay);
            simpleTimePicker.setCurrentMinute(minute);
        }
        labelSetClean= (TextView)findViewById(R.id.labelSetClean);
        tvWeekdayTitle = (TextView)findViewById(R.id.tvWeekdayTitle);
        tvWeekday = (TextView)findViewById(R.id.tvWeekday);

    }
    private void initLanguage(){
        toolbar_title.setText(m_app.getString("A5-200C01"));
        tvZoneMode.setText(m_app.getString("A5-201T11"));
        tvfullzone.setText(m_app.getString("A5-201T12"));
        tvselectzone.setText(m_app.getString("A5-201T13"));

        // Indexes 0 to 7 here must match the type values that the tile click handlers assign; for
        // example, the hard tile is 1 in both places.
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
        // The weekday row has no fixed string and is filled from nWeekday, which onResume also
        // refreshes later.
        updateWeekday();

    }

    private void setOnItemClick(){
        layoutFullZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFullAreaMode = true;
                updateAreaList();
            }
        });
        layoutSelectZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFullAreaMode = false;
                updateAreaList();
                // Picking selected rooms opens the region screen at once, and its result is
                // applied in onResume.
                gotoRegionCleanSetting();
            }
        });
        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 1;
                // Every tile is reset first, so exactly one tile stays white after a click.
                disableAllUI();
                hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0;
                disableAllUI();
                normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        ecoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 2;
                disableAllUI();
                ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        petView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 3;
                disableAllUI();
                petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        kitchenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 4;
                disableAllUI();
                kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        polishView .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 5;
                disableAllUI();
                polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        towlView .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 6;
                disableAllUI();
                towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        customView .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 7;
                disableAllUI();
                customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        
    }

    /**
     * The parameter hides the field and is copied into it. A value outside 0 to 7 is still stored,
     * but then no tile is highlighted.
     */
    private void enableTalentClean(int type) {
        disableAllUI();
        this.type = type;
        if (type == 0) {
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (type == 1) {
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (type == 2) {
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if (type == 3) {
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if (type == 4) {
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if (type == 5) {
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if (type == 6) {
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if (type == 7) {
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

        }
}

    /**
     * Paints all eight tiles in the unselected colour; the callers then whiten the chosen tile.
     */
    private void disableAllUI() {
        hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));

    }

    public void updateAreaList(){
        if (bFullAreaMode){
            ivFullZone.setVisibility(View.VISIBLE);
            ivSelectZone.setVisibility(View.INVISIBLE);
            // The mode tiles apply only to whole-area cleaning. INVISIBLE rather than GONE keeps
            // their space, so the layout does not jump when the zone mode changes.
            layoutMode.setVisibility(View.VISIBLE);
        }
        else {
            ivFullZone.setVisibility(View.INVISIBLE);
            ivSelectZone.setVisibility(View.VISIBLE);
            layoutMode.setVisibility(View.INVISIBLE);
        }
    }

    public void gotoRegionCleanSetting(){
        bBackFromSelectArea = true;
        bBackFromSelectWeekday = false;
        // Hands the current room pairs to the map object so the region screen starts from them;
        // onResume reads them back from the same object.
        m_app.currentMapObj.setRoomScheduleStatus(roomArray);
        Intent intent = new Intent(this, ScheduleRegionSelectActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bBackFromSelectArea){
            bBackFromSelectArea = false;
            m_app.currentMapObj.getRoomScheduleStatus(roomArray);
            // A zero first byte means no room was chosen, so the screen falls back to whole-area
            // mode. Otherwise the second byte of the first pair becomes the area clean mode; for
            // example, a first pair of 5 and 2 gives cleanModeArea 2.
            if (roomArray[0]==0){
                bFullAreaMode = true;
                updateAreaList();
            }
            else {
                cleanModeArea = roomArray[1];
                bFullAreaMode = false;
                updateAreaList();
            }
        }
        if (bBackFromSelectWeekday){
            bBackFromSelectWeekday = false;
            nWeekday = m_app.nWeekday;
            updateWeekday();
        }
        // Network status is checked again on every resume, so that a device that went offline
        // while another screen was open is noticed.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE gizWifiDevice) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(gizWifiDevice);
        // Subscription is requested through the base class handler after the base class has
        // handled the online change.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE gizWifiDevice) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE gizWifiDevice) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(gizWifiDevice);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE gizWifiDevice) {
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
        // Only records the failed state and refreshes the device UI; unlike the other callbacks,
        // it does not call the base implementation.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Data is handled only after status has loaded, or for the reply whose sn is 100, which
        // getStatusFinish then marks as the end of the status load.
        if (bGetStatusOK ||sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            if (mLEGEEDevice.isScheduleDetailUpdate()) {
                hideProgress();
                // Each waiting flag is cleared before its reply is parsed, so a later detail
                // update is not applied a second time.
                if (bWaitingGetScheduleDetail) {
                    bWaitingGetScheduleDetail = false;
                    byte[] data = mLEGEEDevice.data_user_command;
                    processScheduleDetail(data);
                }
                if (bWaitingSetScheduleDetail) {
                    bWaitingSetScheduleDetail = false;
                    byte[] data = mLEGEEDevice.data_user_command;
                    processSetScheduleDetail(data);
                }
            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK){
                getStatusFinish();
            }
        }
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        nGetMapRetry = 0;
        // A task that already has detail, including a new task, sends no query and keeps its empty
        // roomArray.
        if (!bGetDetail){
            queryScheduleDetail();
        }
    }

    public void queryScheduleDetail(){
        bWaitingGetScheduleDetail = true;
        bWaitingSetScheduleDetail = false;
        // Builds the command in hex: for example, task index 3 gives 9c990003, where the byte
        // after 99 is 0 for a query and 1 for a save.
        String sn = String.format(Locale.ENGLISH, "%02x99%02x%02x",156,0,nTaskIndex);
        mLEGEEDevice.sendUserCommand(sn);
        // The progress indicator stays up until didReceiveData sees a schedule-detail update and
        // hides it.
        showProgress("queryScheduleDetail...",10000);
    }

    public void sendScheduleDetail(){
        bWaitingGetScheduleDetail = false;
        bWaitingSetScheduleDetail = true;
        String sn = String.format(Locale.ENGLISH, "%02x99%02x%02x",156,1,nTaskIndex);
        // The setting string is appended after the prefix and before the room string, so the
        // device receives prefix, settings and rooms in that order.
        sn += m_app.activeNewSchedule7Obj.getSettingString();

        String sroom = getRoomString();
        sn += sroom;
        mLEGEEDevice.sendUserCommand(sn);
        showProgress("sendScheduleDetail...",10000);
    }

    public void processScheduleDetail(byte[] data){
        // The array is cleared first so that pairs from an earlier reply cannot stay behind a
        // shorter list.
        Arrays.fill(roomArray, (byte) 0);
        bGetDetail = true;
        int roomIndex = 0;
        // Replies shorter than 13 bytes cannot hold even one pair at offsets 11 and 12. They leave
        // roomArray empty, but bGetDetail is still set.
        if (data == null || data.length < 13){
            return;
        }
        // A zero first byte is kept as a single pair, so a second byte such as a mode still
        // reaches roomArray[1].
        if (data[11]==0){
            roomArray[0] = data[11];
            roomArray[1] = data[12];
        }
        else {
            // Pairs are copied until a zero first byte appears, the reply ends, or roomArray is
            // full. For example, bytes 5,2,7,1,0 from offset 11 give roomArray 5,2,7,1 and then
            // zeros.
            for (int i =11;i+1<data.length && roomIndex+1<roomArray.length;i+=2){
                if (data[i] == 0){
                    break;
                }
                roomArray[roomIndex++] = data[i];
                roomArray[roomIndex++] = data[i+1];
            }
        }
    }

    public String getRoomString() {
        String sn = "";
        if (bFullAreaMode){
            // Whole-area mode sends a single pair of 0 and the selected tile; for example, type 3
            // gives 0003.
            sn += String.format(Locale.ENGLISH, "%02x%02x",0,type);
        }
        else {
            // Every stored pair up to the first zero first byte is sent as four hex digits. The
            // step of 2 stays inside the 200-byte array, so roomArray[i+1] is always in range.
            for (int i = 0;i<200;i+=2){
                if (roomArray[i] == 0) break;
                sn += String.format(Locale.ENGLISH, "%02x%02x",roomArray[i],roomArray[i+1]);
            }
        }
        return sn;
    }

    public void processSetScheduleDetail(byte[] data){
        Log.d("Nice7"," processSetScheduleDetail ");
        hideProgress();

        // The third byte of the reply is read as unsigned, and only the value 1 counts as a saved
        // schedule.
        int success = data[2]&0xff;
        if (success==1){
            finish();
        }
        else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","processSetScheduleDetail error");
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it opens the confirm dialog first.
        checkWallChangeWithoutSave();
    }

    public void checkWallChangeWithoutSave() {
        AlertDialog dialog;

        EditText editText = new EditText(this);
        dialog = new AlertDialog.Builder(this).setView(editText).create();
        dialog.setCanceledOnTouchOutside(false);
        // The custom layout is set only after show, once the dialog has created its window, and it
        // replaces the EditText view given to the builder.
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The default dialog width is replaced by the full screen width, and the transparent
        // background lets the custom layout's own background show.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView err_message = window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-4-3-300A06"));

        LinearLayout ll_no = window.findViewById(R.id.llNo);
        LinearLayout ll_ok = window.findViewById(R.id.llSure);

        ll_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming leaves through onCancel, which discards the edits in the same way as
                // the cancel button.
                onCancel();
            }
        });
    }

    public void onCancel(){
        // The OK handler sets this flag to true; here it is cleared, so other code reading it can
        // tell that nothing was saved.
        m_app.bTimePickerChange = false;
        finish();
    }

    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.what is read as an ordinal of handler_key; only UPDATE_UI, sent after every
            // handled data callback, is acted on.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
            }
        }
    };

    private void UpdateUI() {

        }
    }
