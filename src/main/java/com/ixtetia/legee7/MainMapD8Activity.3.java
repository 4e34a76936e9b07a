package com.ixtetia.legee7;

import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.appcompat.widget.Toolbar;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.publicfile.TinyDB;

/**
 * Map page for the device. It binds the map controls and the remote pad, dispatches start, home
 * and stop, and refreshes combine data when needed.
 */
public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {

    TextView batteryDisplay;
    TextView workHourDisplay;
    TextView workAreaDiaplay;
    TextView runStatus;

    TextView statusRobot;
    TextView toolbarTitle;
    ImageView statusTrashCan;
    ImageView statusWaterTank;

    ImageView sensorid;
    ImageView iv_child_lock;
    ImageView iv_low_cross;
    ImageView btnHome;
    ImageView btnStop;
    ImageView btnGo;
    ImageView btnCleanMode;
    ImageView btnSelectArea;
    RelativeLayout hitView;
    ImageView btnplayhit;

    TextView tv_map_home;
    TextView tv_stop;
    TextView tv_selectArea;
    TextView tv_cleanmode;
    RelativeLayout layoutTip;
    TextView tvTip;
    ImageView ivMenu;
    Toolbar toolbar;
    TextView deviceStatus;
    ImageView imStart;
    RelativeLayout device_page_view_layout;
    LinearLayout tx_roobot_status;
    ViewFlipper viewFliper;
    Legee7DrawMapView mapView;

    RelativeLayout layout_cleaning_wall;
    TextView tv_cleaning_wall;
    ImageView iv_cleaning_wall;

    LinearLayout layout_home;
    LinearLayout layout_stop;
    LinearLayout layout_select_area;
    LinearLayout layout_cleanmode;
    ImageView ivCleanArea;

    ImageView iv_lulu_clean_state;
    ImageView iv_lulu_clean_water;
    ImageView iv_lulu_dirty_water;

    ImageView remote_main;

    ImageView btnHomeRemote;
    ImageView btnEchoRemote;
    ImageView btnWaterRemote;
    ImageView btnRemoteBack;
    ImageView btnGoRemote;
    ImageView btnSparyRemote; //保湿

    ImageView btnCoastRemote; // 沿边
    ImageView btnLeftRemote;
    ImageView btnRightRemote;
    ImageView btnForwardRemote;
    ImageView btnBackwardRemote;
    ImageView btnStopRemote;

    TextView toolbar_title_remote;
    TextView tv_spary;
    TextView tv_water;
    TextView tv_echo;
    TextView tv_home;
    TextView tv_go;
    TextView tv_coast;

    EltadorTask activeEltadorTask;
    /**
     * Refreshed from the device in processRemoteButtonbyNetState, and it gates the backward remote
     * button.
     */
    boolean bRemoteInLanMode;

    /**
     * Divisors used to turn touch positions on imStart into image coordinates. They must be
     * nonzero for a meaningful result.
     */
    float fWidthRatio;
    float fHeightRatio;

    TextView tvSaveMap;
    ImageView iv_cancel;
    ImageView iv_save;
    RelativeLayout savemap_msg;

    /**
     * Set together with bQueryFromCleaning before a combine query to record what started it.
     */
    boolean bQueryCombineFromEdit;
    boolean bQueryFromCleaning;


    private void initEvent() {
        // 打开调试页面
        statusRobot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDebugStatus();
            }
        });

        tx_roobot_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Controls ignore taps until init is done and while a progress operation runs.
                if (!isInitDone()) {
                    return;
                }
                if (isProgress()) return;

                showRobotStatus();
            }
        });

        iv_cleaning_wall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInitDone()) {
                    return;
                }
                if (isProgress()) return;
                askForEditingWall();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backprocess();
            }
        });

        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelSaveMap();
            }
        });

        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveMap();
            }
        });

        layout_home.setOnTouchListener(new View.OnTouchListener() {
            // Returning true, even on the early exits, keeps this view receiving the gesture;
            // without it ACTION_UP would never arrive. The pressed image is set on DOWN and
            // restored on UP, and the command fires only on UP.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                // The same button acts as a wash button while the device supports LuLu and is on
                // it, and as the home button otherwise. Both checks are made on every event.
                if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnHome.setImageResource(R.drawable.btn_tab_wash_a);
                            break;
                        case MotionEvent.ACTION_UP:
                            btnHome.setImageResource(R.drawable.btn_tab_wash_n);
                            onLuLu();
                            break;
                    }
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnHome.setImageResource(R.drawable.btn_tab_home_a);
                            break;
                        case MotionEvent.ACTION_UP:
                            btnHome.setImageResource(R.drawable.btn_tab_home_n);
                            mLEGEEDevice.homeCommand();
                            // After sending home, waits on remote task 4.
                            startWaitingRemoteTask(4);
                            break;
                    }
                }
                return true;
            }
        });

        layout_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInitDone()) {
                    return;
                }
                if (isProgress()) return;
                processLuLUStopBtnPress();
            }
        });

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu checks only progress, so it can open before init is done.
                if (isProgress()) return;
                showPopMenu();
            }
        });

        btnplayhit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                // Start is ignored while the map config reports cleaning (bCleaning 1) or the
                // device is working, so a running job cannot be restarted from here. The touch is
                // still consumed.
                if (mapInitConfig.bCleaning != 1 && !isDeviceWorking()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnplayhit.setImageResource(R.drawable.map_start_cleaning_p);
                            break;

                        case MotionEvent.ACTION_UP:
                            btnplayhit.setImageResource(R.drawable.map_start_cleaning_n);
                            processLuLUAutoBtnPress();
                            break;
                    }
                }

                return true;
            }
        });

        btnGo.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         if (!isInitDone()) {
                                             return;
                                         }
                                         if (isProgress()) return;
                                         // The main pad is hidden before the start request so it
                                         // does not stay over the map.
                                         hideMainPad();
                                         processLuLUAutoBtnPress();
                                     }
                                 }
        );

        layout_cleanmode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                // Clean mode has no pressed image and reacts only on release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        onCleanMode();
                        break;
                }
                return true;
            }
        });

        layout_select_area.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInitDone()) {
                    return true;
                }
                if (isProgress()) return true;

                // The pressed image is shown on DOWN, and area selection opens only on release.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        btnSelectArea.setImageResource(R.drawable.btn_tab_select_a);
                        break;
                    case MotionEvent.ACTION_UP:
                        btnSelectArea.setImageResource(R.drawable.btn_tab_select_n);
                        onSelectArea();
                        break;
                }
                return true;
            }
        });

        imStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN triggers a mode change, so a single tap changes it once. The
                // true return still consumes the rest of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] location = new int[2];
                    imStart.getLocationOnScreen(location);
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // 触摸坐标换算为图片坐标
                    int imageX = (int) (x / fWidthRatio);
                    int imageY = (int) (y / fHeightRatio);
                    Log.d("MainMapD8Activity", " imageX=" + imageX + " imageY=" + imageY);
                    Point point = new Point(imageX, imageY);
                    processCleanModeChange(point);
                }
                return true;
            }
        });
    }


    public void processGoBtnEvent() {
        // Map type 5 starts a quick map directly and skips the task dispatch in onAuto.
        if (mapInitConfig.nMapType == 5) {
            mLEGEEDevice.quickMapCommand();
        } else {
            onAuto();
        }
    }


    public void onAuto() {
        // The first task kind that matches decides the command, so reordering these checks changes
        // which command a task that matches several kinds sends. Without an active task it starts
        // from the dock instead.
        if (activeEltadorTask != null) {
            if (activeEltadorTask.isParallelScanTask()) {
                processRemoteCommand(1);
            } else if (activeEltadorTask.isCoastTask()) {
                processRemoteCommand(2);
            } else if (activeEltadorTask.isStrongTask()) {
                processRemoteCommand(16);
            } else if (activeEltadorTask.isPolishTask()) {
                processRemoteCommand(15);
            } else if (activeEltadorTask.isSpotTask()) {
                processRemoteCommand(3);
            } else if (activeEltadorTask.isQuickMapTask()) {
                mLEGEEDevice.quickMapCommand();
            } else {
                mLEGEEDevice.autoCleanCommand();
                startWaitingRemoteTask(0);
            }
        } else {
            checkStartFromDocker(false);
        }
    }

    public void processRemoteButtonbyNetState() {
        bRemoteInLanMode = mLEGEEDevice.isLAN();
        if (bRemoteInLanMode) {
            changeRemotePadImage(R.drawable.d8_remote_pad_n);
        } else {
            changeRemotePadImage(R.drawable.d8_remote_pad_n);
        }

        // Only the backward button follows the LAN state; the other remote buttons keep their
        // enabled state.
        btnBackwardRemote.setEnabled(bRemoteInLanMode); // 仅在lan下可摇控
        if (!bRemoteInLanMode) {
            // Outside LAN the user is told remote control is unavailable each time this runs.
            showFailMsg(m_app.getString("A5-4-200A02"));
        }
    }

    public void initView() {
        toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns this toolbar only after setSupportActionBar, so this call
        // must stay first.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewFliper = (ViewFlipper) findViewById(R.id.myViewFlipper);
        // The flipper always opens on its first child.
        viewFliper.setDisplayedChild(0);

        // map
        mapView = (Legee7DrawMapView) findViewById(R.id.mapView);

        batteryDisplay = (TextView) findViewById(R.id.tx_battery);
        workHourDisplay = (TextView) findViewById(R.id.tx_time);
        workAreaDiaplay = (TextView) findViewById(R.id.tx_aear);
        runStatus = (TextView) findViewById(R.id.tx_status);

        statusRobot = (TextView) findViewById(R.id.tx_roobot_status);

        statusWaterTank = (ImageView) findViewById(R.id.im_drop);
        statusTrashCan = (ImageView) findViewById(R.id.im_map);

        sensorid = (ImageView) findViewById(R.id.sensorid);
        iv_child_lock = (ImageView) findViewById(R.id.iv_child_lock);
        iv_low_cross = (ImageView) findViewById(R.id.iv_low_cross);

        btnHome = (ImageView) findViewById(R.id.btnhome);
        btnStop = (ImageView) findViewById(R.id.btnstop);
        btnGo = (ImageView) findViewById(R.id.btnplay);

        btnCleanMode = (ImageView) findViewById(R.id.btncleanmode);
        btnSelectArea = (ImageView) findViewById(R.id.btnselectArea);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        hitView = (RelativeLayout) findViewById(R.id.hitLayout);
        btnplayhit = (ImageView) findViewById(R.id.btnplayhit);

        tvSaveMap = (TextView) this.findViewById(R.id.tvSaveMap);
        iv_cancel = (ImageView) this.findViewById(R.id.iv_cancel);
        iv_save = (ImageView) this.findViewById(R.id.iv_save);
        savemap_msg = (RelativeLayout) this.findViewById(R.id.savemap_msg);

        tv_map_home = (TextView) this.findViewById(R.id.tv_home);
        tv_stop = (TextView) this.findViewById(R.id.tv_stop);
        tv_selectArea = (TextView) this.findViewById(R.id.tv_selectArea);
        tv_cleanmode = (TextView) this.findViewById(R.id.tv_cleanmode);

        layoutTip = findViewById(R.id.layoutTip);
        tvTip = findViewById(R.id.tvTip);
        ivMenu = findViewById(R.id.ivMenu);

        deviceStatus = findViewById(R.id.clean_mode);
        imStart = findViewById(R.id.im_startclean);
        device_page_view_layout = findViewById(R.id.device_page_view_layout);

        layout_cleaning_wall = findViewById(R.id.layout_cleaning_wall);
        tv_cleaning_wall = findViewById(R.id.tv_cleaning_wall);
        iv_cleaning_wall = findViewById(R.id.iv_cleaning_wall);

        // This field holds the top toolbar layout, so a tap anywhere on it opens the robot status.
        tx_roobot_status = (LinearLayout) this.findViewById(R.id.top_toolbar);

        layout_home = (LinearLayout) this.findViewById(R.id.layout_home);
        layout_stop = (LinearLayout) this.findViewById(R.id.layout_stop);
        layout_select_area = (LinearLayout) this.findViewById(R.id.layout_select_area);
        layout_cleanmode = (LinearLayout) this.findViewById(R.id.layout_cleanmode);

        ivCleanArea = findViewById(R.id.ivCleanArea);

        updateMapEditBtn();
        // Hiding the wall layout after updateMapEditBtn leaves it invisible whatever that call
        // set.
        layout_cleaning_wall.setVisibility(View.INVISIBLE);

        iv_lulu_dirty_water = findViewById(R.id.iv_lulu_dirty_water);  //脏水工作状态
        iv_lulu_clean_water = findViewById(R.id.iv_lulu_clean_water);  //清水工作状态
        iv_lulu_clean_state = findViewById(R.id.iv_lulu_clean_state);  // 回洗状态

        // Big font mode raises the map tab labels to 14 and the status texts to 17.
        if (m_app.isSupportBigFontSize()) {
            tv_map_home.setTextSize(14);
            tv_stop.setTextSize(14);
            tv_selectArea.setTextSize(14);
            tv_cleanmode.setTextSize(14);
            runStatus.setTextSize(17);
            statusRobot.setTextSize(17);
            tv_cleaning_wall.setTextSize(17);
            tvSaveMap.setTextSize(17);
        }
    }

    public void onEngineeringMode() {
        TinyDB tinyDB = new TinyDB(this);
        // The flag is stored before the activity starts, so it is already saved when the
        // engineering page opens.
        tinyDB.putInt("EngineeringMode", 1);
        Intent intent = new Intent(this, NewEngineeringD8Activity.class);
        this.startActivity(intent);
    }

    public void initRemoteView() {
        btnRemoteBack = findViewById(R.id.btnBack);

        btnHomeRemote = findViewById(R.id.btnhomeRemote);
        btnEchoRemote = findViewById(R.id.btnechoRemote);
        btnWaterRemote = findViewById(R.id.btnwaterRemote);
        btnGoRemote = findViewById(R.id.btngoRemote);
        btnSparyRemote = findViewById(R.id.btnsparyRemote); // 保湿功能
        btnCoastRemote = (ImageView) findViewById(R.id.btncoastRemote); // 沿边
        btnLeftRemote = (ImageView) findViewById(R.id.btn_leftRemote);
        btnRightRemote = (ImageView) findViewById(R.id.btn_rightRemote);
        btnForwardRemote = (ImageView) findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = (ImageView) findViewById(R.id.btn_backwardRemote);
        btnStopRemote = (ImageView) findViewById(R.id.btn_stopRemote);
        remote_main = (ImageView) findViewById(R.id.remote_main);
        toolbar_title_remote = (TextView) findViewById(R.id.toolbar_title_remote);
        toolbar_title_remote.setText(m_app.getString("A5-4-200C01"));
        tv_spary = findViewById(R.id.tv_spary);
        tv_water = findViewById(R.id.tv_water);
        tv_echo = findViewById(R.id.tv_echo);
        tv_home = findViewById(R.id.tv_home_remote);
        tv_go = findViewById(R.id.tv_go_remote);
        tv_coast = findViewById(R.id.tv_coast);
        tv_spary.setText(m_app.getString("A5-4-200A03"));
        tv_water.setText(m_app.getString("A5-4-200A04"));
        tv_echo.setText(m_app.getString("A5-4-200A05"));
        tv_home.setText(m_app.getString("A5-403T01"));
        tv_go.setText(m_app.getString("A5-4-200A07"));
        tv_coast.setText(m_app.getString("A5-4-200A06"));
        // tv_cleaning_wall is bound in initView, so initView must run before this method.
        tv_cleaning_wall.setText(m_app.getString("A5-4-301T01"));

        if (m_app.isSupportBigFontSize()) {
            tv_spary.setTextSize(17);
            tv_water.setTextSize(17);
            tv_echo.setTextSize(17);
            tv_home.setTextSize(17);
            tv_go.setTextSize(17);
            tv_coast.setTextSize(17);
        }

    }

    // 更新地图页的文字
    private void initMapPageLanguage() {
        tv_map_home.setText(m_app.getString("A5-403T01"));
        tv_stop.setText(m_app.getString("A5-400T28"));
        tv_selectArea.setText(m_app.getString("A5-201T13"));
        tv_cleanmode.setText(m_app.getString("A5-4-100T02"));
    }

    public void checkUpdateCombineData() {
        // Logs each check, including those that start no query.
        SDKLog.c("MainMapD8Activity1000000 checkUpdateCombineData ");
        // The cleaning edit wall support takes precedence, so the full location branch runs only
        // when it is absent.
        if (isSupportCleaninEditWall()) {
            if (isNeedReloadCleaningCombineData()) {
                // Skipping while the view state is already fetching avoids a second overlapping
                // query for the same data.
                if (view_state != Control_View_State.Get_Cleaning_Combine_Data) {
                    // These flags mark the pending combine query as started from cleaning, not
                    // from editing.
                    bQueryFromCleaning = true;
                    bQueryCombineFromEdit = false;
                    queryCleaningCombineData();
                    SDKLog.c("MainMapD8Activity1000000 sendEmptyMessageDelayed(handler_key.QUERY_CLEANING_COMBINE_DATA queryCombineData >>");
                } else {
                    SDKLog.c("MainMapD8Activity" + "已經在抓 queryCleaningCombineData  checkUpdateCombineData::isNeedReloadCleaningCombineData  >>");
                }
            }
        } else if (isSupportFullLocation()) {
            if (isNeedReloadCombineData()) {
                if (view_state != Control_View_State.Get_Combine_Data) {
                    bQueryFromCleaning = true;
                    bQueryCombineFromEdit = false;

                    queryCleaningCombineData();
                    SDKLog.c("MainMapD8Activity1000000 sendEmptyMessageDelayed(handler_key.QUERY_COMBINE_DATA queryCombineData >>");
                } else {
                    SDKLog.c("MainMapD8Activity" + "已經在抓queryCombineData  checkUpdateCombineData::isNeedReloadCombineData  >>");
                }
            }
        }
    }

}
