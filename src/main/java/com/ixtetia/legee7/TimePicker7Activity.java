/*
 * Edits one schedule entry held on the application object as activeSchedule7Obj: its 24-hour start
 * time, its cleaning mode, and whether it covers the full area or selected zones. onCreate copies
 * the entry into fields, finds the views, wires the listeners and highlights the saved mode. Edits
 * stay in this activity's fields until OK writes them back and sets bTimePickerChange to true.
 * Cancel sets that flag to false and leaves the entry as it was. Choosing selected zones opens
 * RegionCleanActivity, and onResume reads the room choice back through currentMapObj.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class TimePicker7Activity extends AppCompatActivity {
    // Constants for the clean modes
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;

    /**
     * Shared application object; the schedule entry, the selected-area day and the current map are
     * all read and written through it.
     */
    EltadorApplication m_app;
    TextView time;
    Button btnStrong, btnQuiet, btnNormal;
    String inputWeekDay = "";
    int hourOfDay = 0;
    int minute = 0;
    /**
     * Mode loaded from the entry; used once in onCreate to set the initial highlight and type.
     */
    int cleanMode = CLEAN_MODE_STANDARD;
    /**
     * Zone mode (nZone1) written back on OK; onResume replaces it with the first enabled room's
     * mode after a region selection.
     */
    int cleanModeArea = CLEAN_MODE_STANDARD;
    /**
     * The mode that OK saves. It stays at -1 until enableTalentClean runs in onCreate, and each
     * tile click then overwrites it.
     */
    int type = -1;
    String sDayString = "";
    TextView toolbar_title;
    TimePicker simpleTimePicker;
    ImageView btnOK, btnCancel;

    TextView labelSetTime, labelSetClean;

    LinearLayout hardView, normalView, ecoView, customView, petView, kitchenView, polishView, towlView;
    TextView tvNormal;
    TextView tvHard;
    TextView tvEco;
    TextView tvDry;
    TextView tvPet;
    TextView tvPolish;
    TextView tvCustom;
    TextView tvKitchen;
    TextView tvZoneMode;

    RelativeLayout layoutFullZone, layoutSelectZone;
    ImageView ivFullZone, ivSelectZone;
    TextView tvfullzone, tvselectzone;
    LinearLayout layoutMode;

    /**
     * True means full-area cleaning; saved as nZone 0, while false is saved as nZone 1.
     */
    boolean bFullAreaMode = true;
    /**
     * Set just before opening the region screen so that only the next onResume reads the room
     * selection back.
     */
    boolean bBackFromSelectArea = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance restarts the app instead of restoring state
        if(savedInstanceState != null){
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        // Only reached on a fresh start, so the layout is always built from the schedule entry
        // rather than from saved view state.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timepicker7);
        m_app = (EltadorApplication)this.getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Order matters: initView seeds the picker and title from the fields initData fills, and
        // initEvent and initLanguage use the views initView finds.
        initData();
        initView();
        initEvent();
        initLanguage();
        // Sets type from the saved mode; without this call OK would save -1 unless the user tapped
        // a tile first.
        enableTalentClean(cleanMode);

        updateAreaList();
        setOnItemClick();
    }

    private void initData() {
        hourOfDay = m_app.activeSchedule7Obj.nHour;
        // The minute is kept in the entry's nSec field, and OK writes it back there.
        minute = m_app.activeSchedule7Obj.nSec;

        cleanMode = m_app.activeSchedule7Obj.nCleanMode;
        cleanModeArea = m_app.activeSchedule7Obj.nZone1;
        sDayString = m_app.activeSchedule7Obj.sWeekday;

        // Any nZone other than 0 starts the screen in selected-zone mode.
        bFullAreaMode = m_app.activeSchedule7Obj.nZone == 0;
    }

    protected void initEvent() {
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_app.bTimePickerChange = true;
                // Saves the tile the user chose last, or the loaded mode if no tile was tapped.
                m_app.activeSchedule7Obj.nCleanMode = type;

                // TimePicker.getHour and getMinute exist from API 23 (M); older releases use
                // getCurrentHour and getCurrentMinute, whose Integer results are unboxed here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    m_app.activeSchedule7Obj.nHour = simpleTimePicker.getHour();
                    m_app.activeSchedule7Obj.nSec = simpleTimePicker.getMinute();
                }
                else {
                    m_app.activeSchedule7Obj.nHour = simpleTimePicker.getCurrentHour();
                    m_app.activeSchedule7Obj.nSec = simpleTimePicker.getCurrentMinute();
                }
                // Example: with the full-zone row chosen, bFullAreaMode is true and nZone becomes
                // 0; after choosing selected zones it becomes 1 and nZone1 carries cleanModeArea.
                m_app.activeSchedule7Obj.nZone = bFullAreaMode ? 0 : 1;
                m_app.activeSchedule7Obj.nZone1 = cleanModeArea;
                // Saving through OK always enables the entry, even if it was disabled before.
                m_app.activeSchedule7Obj.bEnable = true;

                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing on the entry is changed, so the caller can use this flag to tell a save
                // from a cancel.
                m_app.bTimePickerChange = false;
                finish();
            }
        });

        simpleTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i1) {

            }
        });
    }

    private void initView() {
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
        simpleTimePicker = (TimePicker)findViewById(R.id.simpleTimePicker);
        // 24-hour mode keeps the picker's hours in 0 to 23, the same range that is saved as nHour.
        simpleTimePicker.setIs24HourView(true);
        // Same API 23 split as in the OK handler, here for setting the initial time.
        if(Build.VERSION.SDK_INT>=23){
            simpleTimePicker.setHour(hourOfDay);
            simpleTimePicker.setMinute(minute);
        }
        else{
            simpleTimePicker.setCurrentHour(hourOfDay);
            simpleTimePicker.setCurrentMinute(minute);
        }
        labelSetClean = (TextView) findViewById(R.id.labelSetClean);
        ((TextView) findViewById(R.id.toolbar_title)).setText(sDayString);
    }

    private void initLanguage() {
        // Each label's text comes from the application's getString lookup by key, not from Android
        // string resources.
        tvZoneMode.setText(m_app.getString("A5-201T11"));
        tvfullzone.setText(m_app.getString("A5-201T12"));
        tvselectzone.setText(m_app.getString("A5-201T13"));

        tvNormal.setText(m_app.getString("A5-201T03"));
        tvHard.setText(m_app.getString("A5-201T04"));
        tvEco.setText(m_app.getString("A5-201T05"));
        tvPet.setText(m_app.getString("A5-201T06"));
        tvKitchen.setText(m_app.getString("A5-201T14"));
        tvPolish.setText(m_app.getString("A5-201T08"));
        tvDry.setText(m_app.getString("A5-201T09"));
        tvCustom.setText(m_app.getString("A5-201T10"));
        labelSetClean.setText(m_app.getString("A5-201C02"));
        labelSetTime.setText(m_app.getString("A5-201C01"));
    }

    /**
     * Each tile handler stores its mode code in type, resets every tile through disableAllUI and
     * then paints its own tile white, so exactly one tile looks selected.
     */
    private void setOnItemClick() {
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
                // Selecting zones hides the mode list right away and opens the region screen;
                // onResume may switch back to full area if no room is enabled.
                bFullAreaMode = false;
                updateAreaList();
                gotoRegionCleanSetting();
            }
        });

        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 1;
                disableAllUI();
                hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 0;
                disableAllUI();
                normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        ecoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 2;
                disableAllUI();
                ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        petView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 3;
                disableAllUI();
                petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        kitchenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 4;
                disableAllUI();
                kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        polishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 5;
                disableAllUI();
                polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        towlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The towl tile uses code 6, the same value as CLEAN_MODE_RUG.
                type = 6;
                disableAllUI();
                towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 7;
                disableAllUI();
                customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
    }

    /**
     * Resets all tiles, stores the mode in type and highlights the matching tile. A value outside
     * 0 to 7 leaves every tile unhighlighted, but type still holds that value and OK would save
     * it.
     */
    private void enableTalentClean(int cleanSettingMode) {
        disableAllUI();
        type = cleanSettingMode;
        if (cleanSettingMode == CLEAN_MODE_STANDARD)
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if (cleanSettingMode == CLEAN_MODE_STRONG)
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if (cleanSettingMode == CLEAN_MODE_ECO)
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if (cleanSettingMode == CLEAN_MODE_PET)
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if (cleanSettingMode == CLEAN_MODE_KITCHEN)
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if (cleanSettingMode == CLEAN_MODE_POLISH)
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if (cleanSettingMode == CLEAN_MODE_RUG)
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if (cleanSettingMode == CLEAN_MODE_CUSTOMER)
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    /**
     * Paints all eight mode tiles with the settingbk color; callers then paint one tile white.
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

    /**
     * In full-area mode the full-zone check and the mode list are shown. Otherwise the
     * selected-zone check is shown, and the mode list turns INVISIBLE, so it keeps its layout
     * space.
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

    public void gotoRegionCleanSetting() {
        // The region screen reads nSelectAreaDay to know which day's rooms to edit, and onResume
        // queries the same day afterwards.
        m_app.nSelectAreaDay = m_app.activeSchedule7Obj.nIndex;
        bBackFromSelectArea = true;
        startActivity(new Intent(this, RegionCleanActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate and after any other return to this screen; the
        // flag limits the room check to a return from the region screen.
        if (bBackFromSelectArea) {
            // Cleared first so that a later pause and resume does not read the room selection
            // again.
            bBackFromSelectArea = false;
            if (m_app.currentMapObj.isAnyRoomEnable(m_app.nSelectAreaDay)) {
                cleanModeArea = m_app.currentMapObj.getFirstEnableRoomMode(m_app.nSelectAreaDay);
            } else {
                bFullAreaMode = true;
                updateAreaList();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports the key as not handled. Every other key is reported as consumed.
        // super.onKeyDown is never called, so the default Activity key handling is skipped for all
        // keys.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return true;
    }
}
