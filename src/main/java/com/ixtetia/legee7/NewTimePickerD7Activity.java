/*
 * Edits one cleaning schedule held in the application's activeNewSchedule7Obj. initData copies the
 * task's time, weekday, zone and clean modes into fields, the views show them, and the OK button
 * writes the edited values back and sends them to the device as a hex user command. For an
 * existing task, doMainJob first queries the stored detail, and processScheduleDetail fills
 * roomArray from the reply. The region and weekday screens are opened with a flag set, so onResume
 * knows which result to read back from shared application state. didReceiveData routes each
 * schedule reply to the get or set handler by its waiting flag, and a set reply of 0x01 closes the
 * screen.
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

public class NewTimePickerD7Activity extends Nice7ControlModuleBaseActivity {

    /**
     * Application-wide state shared with the region and weekday screens; activeNewSchedule7Obj,
     * nWeekday, currentMapObj and bTimePickerChange are exchanged through it.
     */
    EltadorApplication m_app;
    ImageView btnCancel;
    ImageView btnOK;
    TimePicker simpleTimePicker;
    TextView toolbar_title;
    TextView time;
    TextView labelSetClean;
    TextView labelSetTime;
    TextView tvWeekdayTitle;
    TextView tvWeekday;
    String inputWeekDay = "";
    int hourOfDay = 0;
    int minute = 0;
    /**
     * Whole-house clean mode read from the task; it only chooses the tile highlighted at start,
     * after which type carries the selection.
     */
    int cleanMode = 0;
    /**
     * Clean mode used when the schedule covers selected rooms; taken from the task and replaced by
     * roomArray[1] when returning from the region screen with rooms chosen.
     */
    int cleanModeArea = 0;
    /**
     * Index 0 to 7 of the highlighted whole-house mode tile, the same indexes passed to
     * getCleanModeShortNameId for the labels; the -1 start value is replaced by enableTalentClean
     * during onCreate.
     */
    int type = -1;

    TextView tvZoneMode, tvfullzone, tvselectzone;
    ImageView ivFullZone, ivSelectZone;
    RelativeLayout layoutFullZone, layoutSelectZone;

    LinearLayout layoutMode;
    LinearLayout normalView, hardView, ecoView, customView, petView, kitchenView, polishView, towlView;
    TextView tvNormal, tvHard, tvEco, tvCustom, tvPet, tvKitchen, tvPolish, tvDry;
    Button btnNormal, btnStrong, btnQuiet;
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;        // 静音模式
    private static final int CLEAN_MODE_PET = 3;        // 宠物清洁模式
    private static final int CLEAN_MODE_KITCHEN = 4;    // 厨房空间模式
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;        // 地毯清洁模式
    private static final int CLEAN_MODE_CUSTOMER = 7;        // 自定义清洁模式

    String sDayString = "";
    /**
     * True for whole-house cleaning (task nZone 0), false for selected rooms (nZone 1).
     */
    boolean bFullAreaMode = true;
    boolean bBackFromSelectArea = false;       // 为true 仅在从区域选择页面返回后，才走onResume
    boolean bBackFromSelectWeekday = false;    // 为true 仅在从选择星期页面返回后，才走onResume
    /**
     * When true, doMainJob does not query the device; set for new tasks and after a detail reply
     * has been processed.
     */
    boolean bGetDetail = false;
    /**
     * queryScheduleDetail and sendScheduleDetail each set one of these two and clear the other, so
     * a schedule reply is handled by at most one processor.
     */
    boolean bWaitingGetScheduleDetail = false;
    boolean bWaitingSetScheduleDetail = false;

    /**
     * Room selection as byte pairs, each starting with a nonzero byte, ended by a pair whose first
     * byte is zero; when roomArray[0] is zero the schedule is whole-house and roomArray[1] holds a
     * mode. Shared with currentMapObj when the region screen is opened.
     */
    byte[] roomArray = new byte[200];
    int nWeekday = 0;
    int nTaskIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is passed to doRestart and the method returns before any view is
        // built.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_time_picker_d7);
        m_app = ((EltadorApplication) this.getApplication());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // initData must run before initView, because initView sets the picker from hourOfDay and
        // minute; initEvent and initLanguage need the views found by initView.
        initDevice();
        initData();
        initView();
        initEvent();
        initLanguage();
        // Highlights the task's whole-house mode and sets type, so OK sends that mode even if no
        // tile is tapped.
        enableTalentClean(cleanMode);
        updateAreaList();
        setOnItemClick();
    }

    private void initData(){
        NewSchedule7Obj task = m_app.activeNewSchedule7Obj;
        hourOfDay = task.nHour;
        minute = task.nMin;
        cleanMode = task.getFullCleanMode();
        cleanModeArea = task.getAreaCleanMode();
        sDayString = task.sWeekday;
        bFullAreaMode = task.nZone == 0;
        nWeekday = task.nWeekDay;
        nTaskIndex = task.nIndex;
        // A new task has nothing stored on the device, so marking the detail as obtained stops
        // doMainJob from querying it.
        if (task.isNewTask())
            bGetDetail = true;
    }

    public void updateWeekday() {
        tvWeekday.setText(m_app.getScheduleWeekdayName(nWeekday));
    }

    protected void initEvent() {
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_app.bTimePickerChange = true;
                // TimePicker.getHour and getMinute exist from API level 23; older versions use the
                // deprecated getCurrentHour and getCurrentMinute.
                if (Build.VERSION.SDK_INT >= 23) {

                    m_app.activeNewSchedule7Obj.nHour = simpleTimePicker.getHour();
                    m_app.activeNewSchedule7Obj.nMin = simpleTimePicker.getMinute();
                } else {
                    m_app.activeNewSchedule7Obj.nHour = simpleTimePicker.getCurrentHour();
                    m_app.activeNewSchedule7Obj.nMin = simpleTimePicker.getCurrentMinute();
                }
                m_app.activeNewSchedule7Obj.nZone = bFullAreaMode ? 0 : 1;//全屋 0  区域 1
                m_app.activeNewSchedule7Obj.nAreaCleanMode = cleanModeArea;
                // nFullCleanMode always takes the tile selection, while nCleanMode takes it only
                // for whole-house schedules and cleanModeArea otherwise.
                m_app.activeNewSchedule7Obj.nFullCleanMode = type;
                m_app.activeNewSchedule7Obj.bEnable = true;
                m_app.activeNewSchedule7Obj.bExist = true;
                if (bFullAreaMode){
                    m_app.activeNewSchedule7Obj.nCleanMode = type;
                }
                else
                    m_app.activeNewSchedule7Obj.nCleanMode = cleanModeArea;
                m_app.activeNewSchedule7Obj.nWeekDay = nWeekday;
                // The screen stays open until the device answers; processSetScheduleDetail closes
                // it on success.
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
    }

    public void onSelectWeekDay() {
        // Only the weekday flag is left set, so onResume reads m_app.nWeekday and not the room
        // array.
        bBackFromSelectArea = false;
        bBackFromSelectWeekday = true;
        // Hands the current weekday to SelectWeekdayActivity through the application, which is
        // also where onResume reads the choice back.
        m_app.nWeekday = nWeekday;
        Intent intent = new Intent(this, SelectWeekdayActivity.class);
        startActivity(intent);
    }

    private void initView() {
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        tvZoneMode = (TextView) findViewById(R.id.tvZoneMode);
        tvfullzone = (TextView) findViewById(R.id.tvfullzone);
        tvselectzone = (TextView) findViewById(R.id.tvselectzone);
        ivFullZone = (ImageView) findViewById(R.id.ivFullZone);
        ivSelectZone = (ImageView) findViewById(R.id.ivSelectZone);
        layoutFullZone = (RelativeLayout) findViewById(R.id.layoutFullZone);
        layoutSelectZone = (RelativeLayout) findViewById(R.id.layoutSelectZone);
        layoutMode = (LinearLayout) findViewById(R.id.layoutMode);
        labelSetTime = (TextView) findViewById(R.id.labelSetTime);

        tvNormal = (TextView) findViewById(R.id.tv_normal);
        tvHard = (TextView) findViewById(R.id.tv_hard);
        tvEco = (TextView) findViewById(R.id.tv_eco);
        tvPet = (TextView) findViewById(R.id.tv_pet);
        tvKitchen = (TextView) findViewById(R.id.tv_kitchen);
        tvPolish = (TextView) findViewById(R.id.tv_polish);
        tvDry = (TextView) findViewById(R.id.tv_towl);
        tvCustom = (TextView) findViewById(R.id.tv_custom);

        hardView = (LinearLayout) findViewById(R.id.layout_hard);
        normalView = (LinearLayout) findViewById(R.id.layout_normal);
        ecoView = (LinearLayout) findViewById(R.id.layout_silent);
        customView = (LinearLayout) findViewById(R.id.layout_custom);
        petView = (LinearLayout) findViewById(R.id.layout_pet);
        kitchenView = (LinearLayout) findViewById(R.id.layout_kitchen);
        polishView = (LinearLayout) findViewById(R.id.layout_polish);
        towlView = (LinearLayout) findViewById(R.id.layout_towl);

        btnCancel = (ImageView) findViewById(R.id.btncancel);
        btnOK = (ImageView) findViewById(R.id.btnok);
        simpleTimePicker = (TimePicker) findViewById(R.id.simpleTimePicker);

        simpleTimePicker.setIs24HourView(true);
        if (Build.VERSION.SDK_INT >= 23) {
            simpleTimePicker.setHour(hourOfDay);
            simpleTimePicker.setMinute(minute);
        } else {
            simpleTimePicker.setCurrentHour(hourOfDay);
            simpleTimePicker.setCurrentMinute(minute);
        }
        labelSetClean = (TextView) findViewById(R.id.labelSetClean);
        tvWeekdayTitle = (TextView) findViewById(R.id.tvWeekdayTitle);
        tvWeekday = (TextView) findViewById(R.id.tvWeekday);

    }

    /**
     * Labels come from m_app.getString lookups by key; the mode tiles use indexes 0 to 7 through
     * getCleanModeShortNameId, the same numbers the tile click handlers store in type.
     */
    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-200C01"));
        tvZoneMode.setText(m_app.getString("A5-201T11"));
        tvfullzone.setText(m_app.getString("A5-201T12"));
        tvselectzone.setText(m_app.getString("A5-201T13"));
        tvNormal.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(0)));
        tvHard.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(1)));
        tvEco.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(2)));
        tvPet.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(3)));
        tvKitchen.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(4)));
        tvPolish.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(5)));
        tvDry.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(6)));
        tvCustom.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(7)));
        labelSetClean.setText(m_app.getString("A5-201C02"));//清扫规划
        labelSetTime.setText(m_app.getString("A5-201C01"));//设置时间
        tvWeekdayTitle.setText(m_app.getString("A5-202T01"));
        updateWeekday();
    }

    private void setOnItemClick() {
        layoutFullZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFullAreaMode = true;
                updateAreaList();
            }
        });
        // Choosing selected rooms switches the view at once and opens the region screen; the room
        // list chosen there is read back in onResume.
        layoutSelectZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFullAreaMode = false;
                updateAreaList();
                gotoRegionCleanSetting();
            }
        });

        // Each mode tile stores its index in type, clears every highlight with disableAllUI and
        // then highlights itself in white, so exactly one tile looks selected afterwards.
        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 1;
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
        polishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 5;
                disableAllUI();
                polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        towlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 6;
                disableAllUI();
                towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 7;
                disableAllUI();
                customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
    }

    /**
     * A mode outside 0 to 7 is still stored in type but leaves every tile unhighlighted.
     */
    private void enableTalentClean(int mode) {
        disableAllUI();
        type = mode;
        if (mode == 0) {
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (mode == 1) {
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (mode == 2) {
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (mode == 3) {
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (mode == 4) {
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (mode == 5) {
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (mode == 6) {
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (mode == 7) {
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }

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

    /**
     * In whole-house mode the mode tiles are shown; in selected-room mode they are hidden with
     * INVISIBLE, which keeps their space in the layout.
     */
    public void updateAreaList() {
        if (bFullAreaMode) {
            ivFullZone.setVisibility(View.VISIBLE);
            ivSelectZone.setVisibility(View.INVISIBLE);
            layoutMode.setVisibility(View.VISIBLE);
        } else {
            ivFullZone.setVisibility(View.INVISIBLE);
            ivSelectZone.setVisibility(View.VISIBLE);
            layoutMode.setVisibility(View.INVISIBLE);
        }
    }

    //跳转到“区域设置界面”
    public void gotoRegionCleanSetting() {
        // Sets the region flag and clears the weekday flag so onResume only reads the room array
        // back.
        bBackFromSelectArea = true;
        bBackFromSelectWeekday = false;

        // The current roomArray is handed to the map object, so the region screen starts from the
        // rooms already chosen.
        m_app.currentMapObj.setRoomScheduleStatus(roomArray);
        Intent intent = new Intent(this, D7ScheduleRegionSelectActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag is cleared before its result is read, so a later resume that did not come from
        // that screen does not reread an old result.
        if (bBackFromSelectArea) {
            bBackFromSelectArea = false;
            m_app.currentMapObj.getRoomScheduleStatus(roomArray);
            // A zero first byte means no room was chosen, so the schedule falls back to
            // whole-house; otherwise roomArray[1] gives the area clean mode, masked with 0xFF so a
            // byte of -1 reads as 255.
            if (roomArray[0] == 0){
                bFullAreaMode = true;
                updateAreaList();
            } else {
                cleanModeArea = roomArray[1] & 0xFF;
                bFullAreaMode = false;
                updateAreaList();
            }
        }
        if(bBackFromSelectWeekday) {
            bBackFromSelectWeekday = false;
            nWeekday = m_app.nWeekday;
            updateWeekday();
        }

        // Every resume restarts the device network check in the base class.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Subscription and disconnect are posted as ActionKey ordinals to handlerNice rather than
        // run here.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");

    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());

    }

    @Override
    protected void deviceGotoControlled(LEGEE device) {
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

        // Marks control as failed so updateUIByDevice can reflect it.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Data is processed once the initial status has arrived, or for a reply with sn 100; while
        // bGetStatusOK is still false, getStatusFinish is called after processing.
        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            // A schedule reply first hides the progress shown by the query or send, then goes to
            // whichever handler is waiting; data_user_command carries the reply bytes.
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
            if (!bGetStatusOK) {
                getStatusFinish();
            }
        }
    }

    /**
     * Resets the retry counter and view state, then queries the stored detail only for a task that
     * has not yet been fetched.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        nGetMapRetry = 0;

        if (!bGetDetail)
            queryScheduleDetail();
    }

    public void queryScheduleDetail() {
        bWaitingGetScheduleDetail = true;
        bWaitingSetScheduleDetail = false;

        // The query and the send share this prefix and differ only in the second value, 0 here and
        // 1 in sendScheduleDetail; nTaskIndex, formatted as two hex digits, picks the task.
        String sCommand = String.format(Locale.ENGLISH, "%02x99%02x%02x", 156, 0, nTaskIndex);
        mLEGEEDevice.sendUserCommand(sCommand);
        showProgress("queryScheduleDetail...", 10000);
    }

    public void sendScheduleDetail() {
        bWaitingGetScheduleDetail = false;
        bWaitingSetScheduleDetail = true;

        String sCommand = String.format(Locale.ENGLISH, "%02x99%02x%02x", 156, 1, nTaskIndex);
        // The full command is the prefix, the task's own settings string and the room string from
        // getRoomString, all as hex text.
        sCommand += m_app.activeNewSchedule7Obj.getSettingString();
        sCommand += getRoomString();

        mLEGEEDevice.sendUserCommand(sCommand);
        showProgress("sendScheduleDetail...", 10000);
    }

    public void processScheduleDetail(byte[] arrayData) {
        // roomArray is cleared and bGetDetail set before the length check, so a short or null
        // reply still stops further queries and leaves no room selected.
        Arrays.fill(roomArray, (byte) 0);
        bGetDetail = true;
        int index, i = 0;
        if (arrayData == null || arrayData.length < 13)
            return;
        // Room data starts at byte 11. A zero there means whole-house, and bytes 11 and 12 are
        // copied as the terminating pair with the mode. Otherwise pairs are copied until one
        // starts with zero; for example bytes 11 to 15 of 3, 1, 5, 1, 0 give roomArray 3, 1, 5, 1.
        if (arrayData[11] == 0) {
            roomArray[0] = arrayData[11];
            roomArray[1] = arrayData[12];
        } else {
            index = 11;
            // The bounds check keeps both bytes of each pair inside the reply and inside
            // roomArray.
            while (index + 1 < arrayData.length && i + 1 < roomArray.length) {
                if (arrayData[index] == 0)
                    break;
                roomArray[i++] = arrayData[index];
                roomArray[i++] = arrayData[index + 1];
                index += 2;
            }
        }
    }

    public String getRoomString() {
        String sRooms;
        // Whole-house mode sends a single pair of zero and the tile selection; for example type 5
        // gives "0005".
        if (bFullAreaMode) {
            sRooms = String.format(Locale.ENGLISH, "00%02x", type);
            return sRooms;
        }
        // Rooms are written as two hex digits per byte, pair by pair, stopping at the first pair
        // starting with zero; roomArray 3, 1, 5, 1, 0 gives "03010501", and a zero roomArray[0]
        // gives an empty string.
        sRooms = "";
        for (int i = 0; i < 200; i++) {
            if (roomArray[i]==0)
                break;
            String b2 = String.format(Locale.ENGLISH, "%02x%02x", roomArray[i], roomArray[i+1]);
            sRooms += b2;
            // i is advanced once more here so each iteration consumes a whole pair.
            i++;
        }
        return sRooms;
    }

    public void processSetScheduleDetail(byte[] data) {
        Log.d("Nice7", " processSetScheduleDetail ");
        hideProgress();
        // Byte 2 of the reply carries the result; only 0x01 closes the screen, while any other
        // value shows an error message and leaves the edits on screen for another try.
        int success = (data[2] & 0xff);
        if (success == 0x01) {
            finish();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "processSetScheduleDetail error");
        }

    }

    /**
     * Back does not close the screen directly; it asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        checkWallChangeWithoutSave();
    }

    public void checkWallChangeWithoutSave() {
        // The dialog's content is replaced after show with the alert_confirm layout, and its views
        // are looked up in that window, so the lookups must follow setContentView. Full width with
        // a transparent background lets the layout draw its own frame.
        Dialog alert = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        Window window = alert.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView errMessage = (TextView) window.findViewById(R.id.err_message);
        errMessage.setText(m_app.getString("A5-4-3-300A06"));

        LinearLayout btnNo = window.findViewById(R.id.llNo);
        LinearLayout btnSure = window.findViewById(R.id.llSure);

        // No only closes the dialog and keeps the edits on screen; Sure discards them through
        // onCancel.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                onCancel();

            }
        });
    }

    public void onCancel(){
        // Clears the flag that the OK button sets to true, so a cancelled edit leaves it false.
        m_app.bTimePickerChange = false;
        finish();
    }

    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI
    }

    /**
     * msg.what must be an ordinal of handler_key, since it indexes values() directly; only
     * UPDATE_UI, sent from didReceiveData, leads to UpdateUI.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI: {
                    UpdateUI();
                }
                break;
                default:
                    break;
            }
        }
    };

    private void UpdateUI() {
    }

}
