/*
 * Screen for the LuLu wash and dry settings of a LEGEE device, built on the Nice7 control base
 * activity. Once the base class reports the device ready, doMainJob either asks the device for the
 * current settings with a user command or, if the device lacks LuLu support, shows the defaults
 * already in luLuSettingObj. didReceiveData routes the device's reply to the parse step or the
 * save step, chosen by whichever waiting flag is set. Every tap or picker change writes into the
 * shared luLuSettingObj and sets bUserChange, and the update and enable methods repaint the views
 * from that object. OK sends the whole object back to the device, and leaving with unsaved edits
 * asks for confirmation first.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class D8LuLuSettingActivity extends Nice7ControlModuleBaseActivity {

    LinearLayout layout_no_wash,layout_auto_wash,layout_no_dry,layout_dry;
    ImageView iv_no_wash,iv_auto_wash,iv_no_dry,iv_dry,iv_by_task,iv_by_time,iv_by_area;

    TextView tv_no_wash,tv_auto_wash,tv_no_dry,tv_dry,tv_dry_time,tv_by_task,tv_by_time,tv_by_area,tv_freq_type_desc,tv_freq_type_note,labelWashSetting,labelDrySetting,toolbar_title,label_wash_freq;
    LinearLayout btnCancel,btnOK;
    NumberPicker freqPicker;
    NumberPicker dryTimePicker;

    LinearLayout layout_by_task,layout_by_time,layout_by_area;
    ImageView ivHelp;

    /**
     * Checked in doMainJob; while false, each doMainJob call queries the device again or redraws
     * the defaults.
     */
    boolean bGetDetail = false;
    /**
     * Each of these two flags tells didReceiveData what the next LuLu reply answers.
     * queryLuLuDetail and sendLuLuDetail each set one and clear the other, so after either call
     * only one is true.
     */
    boolean bWaitingGetLuLuDetail = false;
    boolean bWaitingSetLuLuDetail = false;
    /**
     * Single model shared by every handler and update method: the handlers write into it and the
     * update methods read from it to redraw.
     */
    LuLuSettingObj luLuSettingObj = new LuLuSettingObj();
    /**
     * Set by every wash, dry, mode or picker edit; checkWallChangeWithoutSave reads it to decide
     * whether leaving needs a confirm dialog.
     */
    boolean bUserChange = false;


    /**
     * Values shown by freqPicker, with the picker index as the array index; the chosen string is
     * parsed into nAccumulativeTime, e.g. index 3 gives 120.
     */
    private String[] pickerTimeVals = {"30","60","90","120","180","240","300","360"};
    /**
     * Labels shown by dryTimePicker; index i stands for i + 2 dry hours, so index 0 is "2" and
     * index 2 is "4".
     */
    private String[] pickerWashHourVals = {"2","3","4"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the activity is being recreated, so doRestart is called
        // instead of building the screen.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        // Assigned before super.onCreate runs, so any read of bAutoScale inside the base onCreate
        // already sees false.
        bAutoScale = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_d8_lulu_setting);
        m_app = (EltadorApplication) getApplication() ;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Order matters: initView must fill the view fields before initEvent and initLanguage use
        // them, or they would hit null fields.
        initDevice();
        initData();
        initView();
        initEvent();
        initLanguage();
    }

    protected void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the base class says the current progress cannot be cancelled, the
                // navigation tap is ignored.
                if(!isCanCancelProgress()) {
                    return;
                }
                checkWallChangeWithoutSave();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices with LuLu support get the settings sent and close only once the device
                // confirms. Other devices just drop the edit flag and close without sending.
                if (mLEGEEDevice.isSupportLuLu()) {
                    sendLuLuDetail();
                } else {
                    bUserChange = false;
                    finish();
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        freqPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reads the picker's current index rather than newVal, then maps it through
                // pickerTimeVals, e.g. index 0 stores 30.
                int  nMode = freqPicker.getValue();
                Log.d("picker value", pickerTimeVals[nMode]);
                bUserChange = true;
                luLuSettingObj.nAccumulativeTime = Integer.parseInt(pickerTimeVals[nMode]);
            }
        });

        dryTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int  nMode = dryTimePicker.getValue();
                // picker index 0 stands for 2 hours
                luLuSettingObj.nDryHour = nMode + 2;
                bUserChange = true;
                Log.d("picker value", pickerWashHourVals[nMode]);
            }
        });

        layout_no_wash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWashSwitchChange(0);
            }
        });

        layout_auto_wash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onWashSwitchChange(1);
            }
        });

        layout_no_dry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDrySwitchChange(0);
            }
        });

        layout_dry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDrySwitchChange(1);
            }
        });

        layout_by_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWashModeChange(0);
            }
        });

        layout_by_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWashModeChange(1);
            }
        });

        layout_by_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWashModeChange(2);
            }
        });
    }

    /**
     * nWashMode is 0 from the no-wash tile and 1 from the auto-wash tile. After storing it, the
     * wash tiles are redrawn. When the object reports auto wash, the dry and mode sections are
     * enabled and refilled from the model, including both pickers; otherwise both sections are
     * greyed and made unclickable.
     */
    public void onWashSwitchChange(int nWashMode) {
        bUserChange = true;
        luLuSettingObj.nWashSwitch = nWashMode;
        updateWashSwitch();
        if (luLuSettingObj.isAutoWash()) {
            enableDrySwitch();
            enableWashMode();
            updateDrySwitch();
            updateWashMode();
            updateDryTime();
            updatenAccumulativeTime();
        } else {
            disableDrySwitch();
            disableWashMode();
        }
    }

    /**
     * Stores 0 (no dry) or 1 (dry) from the tile taps and repaints only the dry tiles; the dry
     * hours stay as they are.
     */
    public void onDrySwitchChange(int nDrySwitch) {
        bUserChange = true;
        luLuSettingObj.nDrySwitch = nDrySwitch;
        updateDrySwitch();
    }

    /**
     * Stores 0 for task, 1 for time or 2 for area, then updateWashMode highlights the matching
     * tile and shows its description.
     */
    public void onWashModeChange(int nMode) {
        bUserChange = true;
        luLuSettingObj.nWashMode = nMode;
        updateWashMode();
    }

    private void initView() {
        // Finds the toolbar here as well, because initEvent attaches its navigation listener to
        // this field.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar_title = findViewById(R.id.toolbar_title);
        labelWashSetting = findViewById(R.id.labelWashSetting);
        labelDrySetting = findViewById(R.id.labelDrySetting);
        label_wash_freq = findViewById(R.id.label_wash_freq);

        layout_no_wash = findViewById(R.id.layout_no_wash);
        layout_auto_wash = findViewById(R.id.layout_auto_wash);
        iv_no_wash = findViewById(R.id.iv_no_wash);
        iv_auto_wash = findViewById(R.id.iv_auto_wash);
        tv_no_wash = findViewById(R.id.tv_no_wash);
        tv_auto_wash = findViewById(R.id.tv_auto_wash);

        layout_no_dry = findViewById(R.id.layout_no_dry);
        layout_dry = findViewById(R.id.layout_dry);
        iv_no_dry = findViewById(R.id.iv_no_dry);
        iv_dry = findViewById(R.id.iv_dry);
        tv_no_dry = findViewById(R.id.tv_no_dry);
        tv_dry = findViewById(R.id.tv_dry);
        tv_dry_time = findViewById(R.id.tv_dry_time);

        dryTimePicker = findViewById(R.id.dryTimePicker);
        // The 0..2 range matches the three entries of pickerWashHourVals; index 0 is 2 hours, and
        // wrapping lets the wheel go from 4 back to 2.
        dryTimePicker.setMaxValue(2);
        dryTimePicker.setMinValue(0);
        dryTimePicker.setDisplayedValues(pickerWashHourVals);
        dryTimePicker.setValue(0);
        dryTimePicker.setWrapSelectorWheel(true);

        layout_by_task = findViewById(R.id.layout_by_task);
        layout_by_time = findViewById(R.id.layout_by_time);
        layout_by_area = findViewById(R.id.layout_by_area);
        iv_by_task = findViewById(R.id.iv_by_task);
        iv_by_time = findViewById(R.id.iv_by_time);
        iv_by_area = findViewById(R.id.iv_by_area);
        tv_by_task = findViewById(R.id.tv_by_task);
        tv_by_time = findViewById(R.id.tv_by_time);
        tv_by_area = findViewById(R.id.tv_by_area);
        tv_freq_type_desc = findViewById(R.id.tv_freq_type_desc);
        tv_freq_type_note = findViewById(R.id.tv_freq_type_note);

        freqPicker = findViewById(R.id.freqPicker);
        // The range is derived from the array, so adding a value to pickerTimeVals widens the
        // picker too; the starting index 1 shows "60" until the device data arrives.
        freqPicker.setMaxValue(pickerTimeVals.length -1);
        freqPicker.setMinValue(0);
        freqPicker.setDisplayedValues(pickerTimeVals);
        freqPicker.setValue(1);

        btnCancel = findViewById(R.id.llNo);
        btnOK = findViewById(R.id.llSure);
        // Done for the activity window here, and again for the dialog window in
        // checkWallChangeWithoutSave, so both sets of OK and Cancel buttons get the same
        // treatment.
        initOkCancel(getWindow());
        ivHelp = findViewById(R.id.ivHelp);

        // Lets the description text scroll inside its view when it is longer than the view.
        tv_freq_type_desc.setMovementMethod(new ScrollingMovementMethod());
    }

    private void initLanguage() {
        // Every visible label is read from the application's string table by key, rather than from
        // Android string resources.
        toolbar_title.setText(m_app.getString("A5-403T03"));
        labelWashSetting.setText(m_app.getString("A5-405T01"));
        labelDrySetting.setText(m_app.getString("A5-405T04"));
        label_wash_freq.setText(m_app.getString("A5-405T08"));
        tv_no_wash.setText(m_app.getString("A5-405T02"));
        tv_auto_wash.setText(m_app.getString("A5-405T03"));
        tv_no_dry.setText(m_app.getString("A5-405T05"));
        tv_dry.setText(m_app.getString("A5-405T06"));
        tv_dry_time.setText(m_app.getString("A5-405T07"));
        tv_by_task.setText(m_app.getString("A5-405T09"));
        tv_by_time.setText(m_app.getString("A5-405T10"));
        tv_by_area.setText(m_app.getString("A5-405T11"));
        tv_freq_type_desc.setText(m_app.getString("A5-405T12"));
        tv_freq_type_note.setText(m_app.getString("A5-405T16"));

    }

    /**
     * Calls the empty disableAllUI and then setLayoutSelected on v.
     */
    private void selectMode(View v) {
        disableAllUI();
        setLayoutSelected(v, true);
    }

    /**
     * Switches v between the selected (board_s) and normal (board_n) background.
     */
    public void setWashLayoutSelected(View v, boolean bSelect) {
        if(bSelect) {
            v.setBackgroundResource(R.drawable.board_s);
        }
        else {
            v.setBackgroundResource(R.drawable.board_n);
        }
    }

    /**
     * Both wash tiles are repainted on each call, so exactly one of them looks selected; the
     * chosen one gets the board_s background, the active icon and the d8title text color.
     */
    public void updateWashSwitch() {
        if (luLuSettingObj.isAutoWash()) {
            layout_no_wash.setBackgroundResource(R.drawable.board_n_wash_switch);
            layout_auto_wash.setBackgroundResource(R.drawable.board_s_wash_switch);
            iv_auto_wash.setImageResource(R.drawable.btn_wash_normal_a);
            iv_no_wash.setImageResource(R.drawable.btn_wash_none_n);
            tv_no_wash.setTextColor(getResources().getColor(R.color.d8titlebackk));
            tv_auto_wash.setTextColor(getResources().getColor(R.color.d8title));
        } else {
            layout_no_wash.setBackgroundResource(R.drawable.board_s_wash_switch);
            layout_auto_wash.setBackgroundResource(R.drawable.board_n_wash_switch);
            iv_auto_wash.setImageResource(R.drawable.btn_wash_normal_n);
            iv_no_wash.setImageResource(R.drawable.btn_wash_none_a);
            tv_auto_wash.setTextColor(getResources().getColor(R.color.d8titlebackk));
            tv_no_wash.setTextColor(getResources().getColor(R.color.d8title));
        }
    }

    /**
     * Same two-tile pattern for drying: the chosen tile gets the board_s_dry background, the
     * active icon and the d8_lulu_dry_s text color.
     */
    public void updateDrySwitch() {
        if (luLuSettingObj.isNormalDry()) {
            layout_no_dry.setBackgroundResource(R.drawable.board_n_dry);
            layout_dry.setBackgroundResource(R.drawable.board_s_dry);
            iv_dry.setImageResource(R.drawable.btn_dry_hot_a);
            iv_no_dry.setImageResource(R.drawable.btn_dry_none_n);
            tv_no_dry.setTextColor(getResources().getColor(R.color.d8titlebackk));
            tv_dry.setTextColor(getResources().getColor(R.color.d8_lulu_dry_s));
        } else {
            layout_no_dry.setBackgroundResource(R.drawable.board_s_dry);
            layout_dry.setBackgroundResource(R.drawable.board_n_dry);
            iv_dry.setImageResource(R.drawable.btn_dry_hot_n);
            iv_no_dry.setImageResource(R.drawable.btn_dry_none_a);
            tv_dry.setTextColor(getResources().getColor(R.color.d8titlebackk));
            tv_no_dry.setTextColor(getResources().getColor(R.color.d8_lulu_dry_s));
        }
    }

    /**
     * Only the selected branch changes the shared description, note and help views. updateWashMode
     * calls all three select methods, so the one passed true decides what they show. In task mode
     * the note text is set but left invisible, and the help icon is hidden.
     */
    public void selectTaskMode(boolean bSelected) {

        if(bSelected) {
            layout_by_task.setBackgroundResource(R.drawable.board_s_wash_freq);
            tv_by_task.setTextColor(getResources().getColor(R.color.d8_lulu_wash_mode_s));
            iv_by_task.setImageResource(R.drawable.btn_task_none_a);
            tv_freq_type_desc.setText(m_app.getString("A5-405T12"));
            tv_freq_type_note.setText(m_app.getString("A5-405T14"));
            tv_freq_type_note.setVisibility(View.INVISIBLE);
            ivHelp.setVisibility(View.INVISIBLE);
        } else {
            layout_by_task.setBackgroundResource(R.drawable.board_n_wash_freq);
            tv_by_task.setTextColor(getResources().getColor(R.color.d8titlebackk));
            iv_by_task.setImageResource(R.drawable.btn_task_none_n);
        }
    }

    /**
     * freqPicker belongs to time mode alone: it becomes visible when this mode is chosen and GONE
     * when any other mode is chosen.
     */
    public void selectTimeMode(boolean bSelected) {
        if(bSelected) {
            layout_by_time.setBackgroundResource(R.drawable.board_s_wash_freq);
            tv_by_time.setTextColor(getResources().getColor(R.color.d8_lulu_wash_mode_s));
            iv_by_time.setImageResource(R.drawable.btn_time_none_a);
            freqPicker.setVisibility(View.VISIBLE);
            tv_freq_type_desc.setText(m_app.getString("A5-405T13"));
            tv_freq_type_note.setVisibility(View.INVISIBLE);
            ivHelp.setVisibility(View.INVISIBLE);
        } else {
            layout_by_time.setBackgroundResource(R.drawable.board_n_wash_freq);
            tv_by_time.setTextColor(getResources().getColor(R.color.d8titlebackk));
            iv_by_time.setImageResource(R.drawable.btn_time_none_n);
            freqPicker.setVisibility(View.GONE);
        }
    }
    /**
     * Area mode is the only mode that shows the note line and the help icon.
     */
    public void selectAreaMode(boolean bSelected) {

        if(bSelected) {
            layout_by_area.setBackgroundResource(R.drawable.board_s_wash_freq);
            tv_by_area.setTextColor(getResources().getColor(R.color.d8_lulu_wash_mode_s));
            iv_by_area.setImageResource(R.drawable.btn_area_none_a);
            tv_freq_type_desc.setText(m_app.getString("A5-405T15"));
            tv_freq_type_note.setText(m_app.getString("A5-405T16"));
            tv_freq_type_note.setVisibility(View.VISIBLE);
            ivHelp.setVisibility(View.VISIBLE);
        } else {
            layout_by_area.setBackgroundResource(R.drawable.board_n_wash_freq);
            tv_by_area.setTextColor(getResources().getColor(R.color.d8titlebackk));
            iv_by_area.setImageResource(R.drawable.btn_area_none_n);
        }
    }

    /**
     * Greys both dry tiles and disables them, so their click listeners no longer fire until
     * enableDrySwitch runs.
     */
    public void disableDrySwitch(){
        layout_no_dry.setBackgroundResource(R.drawable.board_d_dry);
        layout_dry.setBackgroundResource(R.drawable.board_d_dry);
        iv_dry.setImageResource(R.drawable.btn_dry_hot_d);
        iv_no_dry.setImageResource(R.drawable.btn_dry_none_d);
        tv_no_dry.setTextColor(getResources().getColor(R.color.d8titlebackk));
        tv_dry.setTextColor(getResources().getColor(R.color.d8titlebackk));
        layout_no_dry.setEnabled(false);
        layout_dry.setEnabled(false);

    }
    /**
     * Re-enables both tiles, shows the dry-hour label and picker, then repaints the tiles from the
     * model's nDrySwitch.
     */
    public void enableDrySwitch() {
        layout_no_dry.setEnabled(true);
        layout_dry.setEnabled(true);
        tv_dry_time.setVisibility(View.VISIBLE);
        dryTimePicker.setVisibility(View.VISIBLE);
        updateDrySwitch();
    }

    /**
     * Greys all three mode tiles, hides the frequency picker and the description, note and help
     * views, and turns off clicks on the mode tiles.
     */
    public void disableWashMode(){

        layout_by_task.setBackgroundResource(R.drawable.board_d_wash_freq);
        tv_by_task.setTextColor(getResources().getColor(R.color.d8titlebackk));
        iv_by_task.setImageResource(R.drawable.btn_task_none_d);
        layout_by_time.setBackgroundResource(R.drawable.board_d_wash_freq);
        tv_by_time.setTextColor(getResources().getColor(R.color.d8titlebackk));
        iv_by_time.setImageResource(R.drawable.btn_time_none_d);
        freqPicker.setVisibility(View.GONE);

        layout_by_area.setBackgroundResource(R.drawable.board_d_wash_freq);
        tv_by_area.setTextColor(getResources().getColor(R.color.d8titlebackk));
        iv_by_area.setImageResource(R.drawable.btn_area_none_d);

        layout_by_task.setEnabled(false);
        layout_by_time.setEnabled(false);
        layout_by_area.setEnabled(false);

        tv_freq_type_desc.setVisibility(View.INVISIBLE);
        tv_freq_type_note.setVisibility(View.INVISIBLE);
        ivHelp.setVisibility(View.INVISIBLE);
    }

    /**
     * Re-enables the mode tiles and shows the description. The note starts hidden, and
     * updateWashMode then shows it again only for area mode.
     */
    public void enableWashMode(){
        layout_by_task.setEnabled(true);
        layout_by_time.setEnabled(true);
        layout_by_area.setEnabled(true);
        tv_freq_type_desc.setVisibility(View.VISIBLE);
        tv_freq_type_note.setVisibility(View.INVISIBLE);

        updateWashMode();
    }
    /**
     * Exactly one tile is highlighted for modes 0 to 2. For any other value all three are drawn
     * unselected, freqPicker is hidden and the description keeps its last text.
     */
    public void updateWashMode() {
        int nMode = luLuSettingObj.getWashMode();
        selectTaskMode(nMode == 0);
        selectTimeMode(nMode == 1);
        selectAreaMode(nMode == 2);
    }

    /**
     * Raises any hour below 2 to 2 in the model itself, so the picker index is never negative;
     * e.g. 0 becomes 2, which is index 0, and 4 is index 2.
     */
    public void updateDryTime() {
        if (luLuSettingObj.nDryHour < 2)
            luLuSettingObj.nDryHour = 2;
        dryTimePicker.setValue(luLuSettingObj.nDryHour-2);
    }

    /**
     * Finds the index by comparing the decimal text of nAccumulativeTime with each picker string.
     * For example, 180 gives "180" at index 4. A value not in the list falls back to index 0
     * ("30").
     */
    public int getAccumulativeTimeIndex() {
        int nRet = 0;
        String sTime = String.valueOf(luLuSettingObj.nAccumulativeTime);
        for(int i=0;i<pickerTimeVals.length;i++) {
            if (sTime.compareTo(pickerTimeVals[i]) == 0) {
                nRet = i;
                break;
            }
        }
        return nRet;
    }

    public void updatenAccumulativeTime() {
        freqPicker.setValue(getAccumulativeTimeIndex());
    }

    @Override
    protected void onResume() {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // The message goes to the base class's handlerNice, using the enum ordinal as msg.what.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    protected void deviceGotoControlled(LEGEE device) {
        Log.d("Nice7", " deviceGotoControlled");
    }

    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }

    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Marks getting control as failed and lets the base class redraw for that state.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the first status read finishes, only replies with sn 100 get through; all other
        // data is dropped.
        if(!bGetStatusOK && sn != 100)return;
        Log.d("Nice7","MainControlActivity::didReceiveData"+dataMap.toString());
        super.didReceiveData(result,device,dataMap,sn);
        // Each waiting flag is cleared before its handler runs, so a later property update is not
        // handled again as the same answer.
        if(mLEGEEDevice.isSetLuLuPropertyUpdate()) {
            hideProgress();
            if(bWaitingGetLuLuDetail) {
                bWaitingGetLuLuDetail = false;

                ParserLuLuSetting(mLEGEEDevice.data_user_command);
            }

            if(bWaitingSetLuLuDetail) {
                bWaitingSetLuLuDetail = false;
                processSetLuLuDetail(mLEGEEDevice.data_user_command);
            }
        }
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        // The first accepted reply completes the status read, and after that all data passes the
        // gate above.
        if(!bGetStatusOK) {
            getStatusFinish();
        }
    }

    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        // Resets the base retry counter and marks setup done before starting the LuLu step.
        view_state = Control_View_State.Init_Done;
        nGetMapRetry = 0;
        if (bGetDetail == false) {
            if (mLEGEEDevice.isSupportLuLu()) {
                queryLuLuDetail();
            } else {
                showDefaultLuLu();
            }
        }
    }

    public void queryLuLuDetail() {
        bWaitingGetLuLuDetail = true;
        bWaitingSetLuLuDetail = false;
        view_state =  Control_View_State.Send_LuLu_Command;
        // With %02x on 120 and 0 this builds "789900", the read request. sendLuLuDetail differs
        // only in the final byte.
        String command = String.format(Locale.ENGLISH, "%02x99%02x", 120, 0);
        mLEGEEDevice.sendUserCommand(command);
        // Shows a progress indicator with 10*1000 as its second argument; the reply in
        // didReceiveData hides it.
        showProgress("queryLuLuDetail...",10*1000);
    }

    public void sendLuLuDetail() {
        bWaitingGetLuLuDetail = false;
        bWaitingSetLuLuDetail = true;
        // Builds "789901", and the object's own setting string is appended to it, so the device
        // gets the whole settings set in one command.
        String command = String.format(Locale.ENGLISH, "%02x99%02x", 120, 1);
        command +=  luLuSettingObj.getSettingString();
        mLEGEEDevice.sendUserCommand(command);
        showProgress("sendLuLuDetail...",10*1000);
    }

    /**
     * Byte 2 of the reply is the status; it is masked with 0xff so it is compared as unsigned, and
     * data must be at least 3 bytes long. A status of 1 loads the values into the model and
     * redraws every section; any other status shows an error message and leaves the screen as it
     * was.
     */
    public void ParserLuLuSetting(byte data[]) {
        Log.d("Nice7", " ParserLuLuSetting ");
        hideProgress();

        if((data[2] & 0xff) == 1) {
            luLuSettingObj.parserData(data);
            updateWashSwitch();
            if (luLuSettingObj.isAutoWash()) {
                enableDrySwitch();
                enableWashMode();
                updateDrySwitch();
                updateWashMode();
                updateDryTime();
                updatenAccumulativeTime();
            } else {
                disableDrySwitch();
                disableWashMode();
            }
        } else {
             showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "ParserLuLuSetting error");
        }
    }

    /**
     * The screen closes only when the device reports status 1 in byte 2. On any other status it
     * stays open with the user's edits, so OK can be pressed again.
     */
    public void processSetLuLuDetail(byte data[]) {
        Log.d("Nice7", " processSetLuLuDetail ");
        hideProgress();

        if((data[2] & 0xff) == 1) {
            finish();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "processSetLuLuDetail error");
        }
    }

    /**
     * Back does not call super, so closing always goes through the unsaved-changes check.
     */
    public void onBackPressed(){
        checkWallChangeWithoutSave();
    }

    /**
     * With no edits the screen closes at once. With edits on a LuLu device, a dialog asks whether
     * to discard them; devices without LuLu support just close, as their OK button sends nothing.
     */
    public void checkWallChangeWithoutSave() {
        if(!bUserChange) {
            onCancel();
            return;
        }
        if (mLEGEEDevice.isSupportLuLu()) {
            // The content view is replaced after show(), so the custom confirm layout takes the
            // place of the builder's view.
            final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);

            WindowManager.LayoutParams params = window.getAttributes();
            // Full-width window with a transparent background, so the look comes only from the
            // alert_confirm_d8 layout.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvTitle = window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView err_message = window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A5-4-3-300A06"));

            // These locals belong to the dialog's layout and hide the activity fields with the
            // same names.
            LinearLayout btnCancel = window.findViewById(R.id.llNo);
            LinearLayout btnOK = window.findViewById(R.id.llSure);
            initOkCancel(window);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming discards the edits and closes the screen.
                    dialog.dismiss();
                    onCancel();
                }
            });
        } else {
            onCancel();
        }
    }
    public void onCancel(){
        finish();
    }



    /**
     * msg.what values sent to handler are ordinals of this enum.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is used as an index into values(), so it must be a valid ordinal; anything
            // else throws.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                default:
                    break;
            }
        }

    };

    private void initData() {

    }

    private void UpdateUI() {

    }

    /**
     * Draws the model's current values without asking the device; doMainJob uses it when the
     * device has no LuLu support.
     */
    public void showDefaultLuLu() {
        updateWashSwitch();
        if (luLuSettingObj.isAutoWash()) {
            enableDrySwitch();
            enableWashMode();
            updateDrySwitch();
            updateWashMode();
            updateDryTime();
            updatenAccumulativeTime();
        } else {
            disableDrySwitch();
            disableWashMode();
        }
    }
    private void disableAllUI() {

    }
}
