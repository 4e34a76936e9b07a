/*
 * Backs the screen where the user edits one schedule entry's start time and cleaning mode.
 * onCreate copies hour, minute, mode and weekday label from the application's activeScheduleObj,
 * presets the picker, and highlights the row for the stored mode. Tapping a mode row only changes
 * the local type and the highlight. OK writes type and the picker time straight into the shared
 * activeScheduleObj and sets bTimePickerChange to true; Cancel sets the flag to false and leaves
 * the object untouched. The init methods must run in the order onCreate calls them, because each
 * uses fields or views set by the one before.
 */
package com.ixtetia.legee7;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class TimePickerActivity extends AppCompatActivity {
    TimePicker simpleTimePicker;
    ImageView btnCancel;
    ImageView btnOK;
    String inputWeekDay = "";

    /**
     * Copied from the schedule in initData and used only to preset the picker; the values saved on
     * OK are read back from the picker itself.
     */
    int hourOfDay = 0;
    int minute = 0;

    /**
     * Mode code read from the schedule, handed once to enableTalentClean to set the starting
     * selection.
     */
    int cleanMode = 0;

    /**
     * Mode codes stored in the schedule's nCleanMode; setOnItemClick and enableTalentClean map
     * each one to exactly one row layout.
     */
    private static final int CLEAN_MODE_STANDARD    = 0;
    private static final int CLEAN_MODE_STRONG      = 1;
    private static final int CLEAN_MODE_ECO         = 2;
    private static final int CLEAN_MODE_PET         = 3;
    private static final int CLEAN_MODE_KITCHEN     = 4;
    private static final int CLEAN_MODE_POLISH      = 5;
    private static final int CLEAN_MODE_RUG         = 6;
    private static final int CLEAN_MODE_CUSTOMER    = 7;


    TextView tvNormal;
    TextView tvHard;
    TextView tvEco;
    TextView tvPet;
    TextView tvKitchen;
    TextView tvPolish;
    TextView tvDry;
    TextView tvCustom;

    TextView labelSetTime;
    TextView labelSetClean;

    LinearLayout hardView;
    LinearLayout normalView;
    LinearLayout ecoView;
    LinearLayout customView;
    LinearLayout petView;
    LinearLayout kitchenView;
    LinearLayout polishView;
    LinearLayout towlView;

    Button btnNormal;
    Button btnStrong;
    Button btnQuiet;
    /**
     * Mode that OK writes back. Before onCreate returns, enableTalentClean overwrites the -1 with
     * the stored mode, so pressing OK without tapping a row saves the mode unchanged.
     */
    int type = -1;

    String  sDayString = "";
    EltadorApplication m_app;
    TextView toolbar_title;
    TextView time;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated from saved state, control goes to
        // EltadorAppCompatActivity.doRestart and none of the setup below runs.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timepicker);

        // Shared application object; the schedule being edited and the change flag both live on
        // it, not in this activity.
        m_app = (EltadorApplication)getApplication();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden because initView puts the weekday string into the layout's
        // own toolbar_title view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // initData must come first because initView reads hourOfDay, minute and sDayString.
        // initView must come before initEvent, initLanguage and the row setup, since those use the
        // views it looks up.
        initData();
        initView();
        initEvent();
        initLanguage();
        // Runs before the row listeners are attached, so the starting highlight comes only from
        // the stored mode.
        enableTalentClean(cleanMode);
        setOnItemClick();
    }

    private void initData() {
        ScheduleObj activeObj = m_app.activeScheduleObj;
        hourOfDay = activeObj.nHour;
        // The schedule's nSec field holds the minute; OK writes the picker's minute back into that
        // same field.
        minute = activeObj.nSec;
        cleanMode = activeObj.nCleanMode;
        sDayString = activeObj.sWeekday;
    }

    protected void initEvent() {
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the object is modified; Cancel sets it to false, so the flag shows
                // which button closed the screen.
                m_app.bTimePickerChange = true;
                // Saves the last row tapped, or the stored mode if no row was tapped. A stored
                // value outside 0..7 has no row to highlight and is written back as it was.
                m_app.activeScheduleObj.nCleanMode  = type;

                // getHour/getMinute exist only from API 23; older devices use the
                // getCurrentHour/getCurrentMinute pair instead.
                if( Build.VERSION.SDK_INT>=23) {
                    m_app.activeScheduleObj.nHour   = simpleTimePicker.getHour();
                    m_app.activeScheduleObj.nSec    = simpleTimePicker.getMinute();
                } else {
                    m_app.activeScheduleObj.nHour   = simpleTimePicker.getCurrentHour();
                    m_app.activeScheduleObj.nSec    = simpleTimePicker.getCurrentMinute();
                }
                // Changes are already written to the shared object, so finishing the activity is
                // enough to end the edit; no result intent is set.
                TimePickerActivity.this.finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activeScheduleObj is not touched here, so any row taps are dropped.
                m_app.bTimePickerChange = false;
                TimePickerActivity.this.finish();
            }
        });

        simpleTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

            }
        });
    }

    private void initView()
    {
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


        btnCancel   = (ImageView) findViewById(R.id.btncancel);
        btnOK       = (ImageView) findViewById(R.id.btnok);
        simpleTimePicker = (TimePicker) findViewById(R.id.simpleTimePicker);
        // Set to 24-hour mode before the time is preset, so hourOfDay is shown as stored, with
        // values from 0 to 23.
        simpleTimePicker.setIs24HourView(true);

        // Same API 23 split as in the OK handler: setHour/setMinute on newer devices,
        // setCurrentHour/setCurrentMinute before that.
        if( Build.VERSION.SDK_INT>=23) {
            simpleTimePicker.setHour(hourOfDay);
            simpleTimePicker.setMinute(minute);
        }else
        {
            simpleTimePicker.setCurrentHour(hourOfDay);
            simpleTimePicker.setCurrentMinute(minute);
        }

        labelSetClean = (TextView) findViewById(R.id.labelSetClean);

        ((TextView)findViewById(R.id.toolbar_title)).setText(sDayString);
    }

    private void initLanguage(){
        // Labels come from the application's keyed string lookup, not from Android resources, so
        // changing the text means changing the lookup keys.
        tvNormal.setText(m_app.getString("A5-201T03"));
        tvHard.setText(m_app.getString("A5-201T04"));
        tvEco.setText(m_app.getString("A5-201T05"));
        tvPet.setText(m_app.getString("A5-201T06"));
        tvKitchen.setText(m_app.getString("A5-201T07"));
        tvPolish.setText(m_app.getString("A5-201T08"));
        tvDry.setText(m_app.getString("A5-201T09"));
        tvCustom.setText(m_app.getString("A5-201T10"));
        labelSetClean.setText(m_app.getString("A5-201C02"));
        labelSetTime.setText(m_app.getString("A5-201C01"));

    }

    private void setOnItemClick()
    {
        // Each row listener follows the same three steps: record the mode, reset all eight
        // backgrounds, then paint its own row white, which leaves exactly one row highlighted.
        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_STRONG;
                disableAllUI();
                hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_STANDARD;
                disableAllUI();
                normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        // ecoView is the layout with id layout_silent and stands for CLEAN_MODE_ECO.
        ecoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_ECO;
                disableAllUI();
                ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        petView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_PET;
                disableAllUI();
                petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        kitchenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_KITCHEN;
                disableAllUI();
                kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        polishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_POLISH;
                disableAllUI();
                polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        // towlView, the layout with id layout_towl, stands for CLEAN_MODE_RUG; its label is tvDry.
        towlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_RUG;
                disableAllUI();
                towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_CUSTOMER;
                disableAllUI();
                customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
    }

    /**
     * Sets type to m and highlights the matching row after clearing all rows. For example, m = 4
     * leaves only kitchenView white. A value that matches no constant leaves every row on the
     * settingbk color.
     */
    private void enableTalentClean(int m)
    {
        disableAllUI();
        type = m;
        if(type == CLEAN_MODE_STANDARD)
        {
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if(type == CLEAN_MODE_STRONG)
        {
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if(type == CLEAN_MODE_ECO)
        {
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if(type == CLEAN_MODE_PET)
        {
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if(type == CLEAN_MODE_KITCHEN)
        {
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if(type == CLEAN_MODE_POLISH)
        {
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if(type == CLEAN_MODE_RUG)
        {
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if(type == CLEAN_MODE_CUSTOMER)
        {
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }

    /**
     * Resets all eight mode rows to the settingbk color. It must run before a row is painted
     * white, or the earlier selection stays highlighted.
     */
    private void disableAllUI()
    {
        hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key returns false, which means it is not handled here. Every other key returns
        // true, which reports it as consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: //disable keyboard control
                return false;
            default:
                return true;
        }
    }
}
