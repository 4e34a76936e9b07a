/*
 * Screen where the user picks rooms on the current map, or draws one custom zone on it, gives each
 * a cleaning mode and then starts the device cleaning them. onCreate builds the views and an
 * eltador helper that loads and draws the map. Loading runs as a chain of device requests:
 * doMainJob, optional restore data, combine data, the current map, then eltadorReadyForNextTask.
 * didReceiveData sends each reply to its handler, and the b-prefixed flags match replies to the
 * requests this screen sent. bSelectAreaMode is shared by drawing, tap handling, the Go button and
 * the help text, and it decides whether rooms or the custom zone are saved and cleaned.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.CustomZoneObj;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.RoomObj;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class D8RegionCleanActivity extends Nice7ControlModuleBaseActivity implements DrawMapViewListener {
    /**
     * Values match data_mode_set_cleanability and the nCleanMode of rooms and custom zones as
     * compared in the switches below. updateCleanModeBtn shows the custom icon for any value
     * outside 0 to 6.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5; //抛光
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;

    /**
     * Mode chosen in the open mode dialog. enableTalentClean seeds it from the tapped object and
     * each tile click overwrites it. setModeOK or setCustomZoneModeOK copies it into that object.
     * It stays -1 until the first dialog opens.
     */
    int type = -1;
    int cleanMode = CLEAN_MODE_STANDARD;
    int running = 1;

    LegeeD8EltadorRegionClean eltador;
    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    ImageView btnCleanMode, btnSelectArea, btnGo, okBtn, btnOK, btnCancel, ivDec, ivInc, ivHelp;
    ImageView iv_auto_clean, btnHome, btnStop;
    TextView tvHit, tv_map_home, tv_stop, tv_selectArea, tv_cleanmode;
    TextView tvNormal, tvHard, tvEco, tvPet, tvKitchen, tvPolish, tvDry, tvCustom, labelSetClean, tvAnti, tvRepeatTime, tvRepeatTimeL;
    LinearLayout toolbarView, normalView, hardView, ecoView, customView, petView, kitchenView, towlView, polishView;
    LinearLayout okCancelView, auto_area;
    LinearLayout layoutSelectZone, layoutDrawZone;
    TextView tvselectzone, tvdrawzone;
    /**
     * Room whose mode dialog is open. setModeOK writes the chosen mode and anti-entanglement value
     * into it.
     */
    RoomObj setModeRoomObj = null;
    CheckBox cbAnti;
    RelativeLayout ly_repeat, ly_anti;

    /**
     * Set by saveRoom and cleared on the first save-room reply, so only a reply to this screen's
     * own save reaches saveRoomUpdate.
     */
    boolean bSendSaveRoom = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the activity is being recreated. It hands off to doRestart
        // and returns without building any views.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_region_clean);
        m_app = (EltadorApplication) getApplication();
        // Order matters. initView must find the views before initEvent attaches listeners to them,
        // and initLanguage reads mLEGEEDevice.name, which must exist by then.
        initDevice();
        initView();
        initEvent();
        initLanguage();

        // The help text is shown automatically only when the stored flag is 1.
        // eltadorReadyForNextTask resets the flag to 0 after one showing.
        TinyDB _tinyDB = new TinyDB(this);
        bNeedShowMsg = _tinyDB.getInt("RegionCleanShowHit") == 1;

        // The helper needs the handler, the map view and the device, so it is built only after the
        // views and the device are set up. It reports progress back through eltadorListener, and
        // the map view calls back into this activity as its DrawMapViewListener.
        eltador = new LegeeD8EltadorRegionClean(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
        mapView.setListener(this);
        // Paints the toggle for the starting mode, which is select-area because bSelectAreaMode
        // starts true.
        updateModeUI();
    }


    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);
        btnGo = (ImageView) findViewById(R.id.btnplay);
        tvHit = (TextView) findViewById(R.id.tvHit);

        layoutSelectZone = (LinearLayout) findViewById(R.id.layoutSelectZone);

        layoutDrawZone = (LinearLayout) findViewById(R.id.layoutDrawZone);
        ivHelp = (ImageView) findViewById(R.id.ivHelp);

        btnSelectArea = (ImageView) findViewById(R.id.btnselectArea);
        btnCleanMode = (ImageView) findViewById(R.id.btncleanmode);

        tv_map_home = (TextView) findViewById(R.id.tv_home);
        tv_stop = (TextView) findViewById(R.id.tv_stop);
        tv_selectArea = (TextView) findViewById(R.id.tv_selectArea);
        tv_cleanmode = (TextView) findViewById(R.id.tv_cleanmode);

        tvselectzone = (TextView) findViewById(R.id.tvselectzone);
        tvdrawzone = (TextView) findViewById(R.id.tvdrawzone);
    }

    /**
     * True only when the device work state equals 5. The Go button uses it together with
     * isSupportFullLocation.
     */
    public boolean isInCharge() {
        return mLEGEEDevice.data_status_work_state == 5;
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkRoomChangeWithoutSave();
            }
        });

        // Go does different things per mode. Room mode saves the room selection and then cleans.
        // Draw mode saves the custom zone, and its reply then starts cleaning.
        btnGo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bSelectAreaMode) {
                    // In room mode the device must be in state 5 or support full location.
                    // Otherwise a message is shown and nothing is sent.
                    if (!isInCharge() && !isSupportFullLocation()) {
                        showMessage(m_app.getString("A5-4-3-200T04"));
                        return;
                    }
                    // With no room enabled for nSelectAreaDay the save is skipped. doAutoClean
                    // then finds no enabled room either and shows its own message, so no command
                    // is sent.
                    if (m_app.currentMapObj.isAnyRoomEnable(m_app.nSelectAreaDay) == false) {
                        doAutoClean();
                    } else {
                        saveRoom();
                    }
                } else {
                    // If the device is on its LuLu base and that base is washing or drying, the
                    // user must confirm before the zone is saved. In every other case the zone is
                    // saved at once.
                    if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
                        if (!isLuLuIdle()) {
                            askUserStopLuLuAndStartClean();
                        } else {
                            saveCustomZone();
                        }
                    } else {
                        saveCustomZone();
                    }
                }
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHitMessage();
            }
        });

        btnSelectArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkRoomChangeWithoutSave();
            }
        });

        // The flag is set before onSelectArea so that updateModeUI and later draws already see the
        // new mode.
        layoutSelectZone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bSelectAreaMode = true;
                onSelectArea();
            }
        });

        // The flag is set before onDrawArea for the same reason. Drawing and tap hit-testing
        // switch to custom zones from here on.
        layoutDrawZone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bSelectAreaMode = false;
                onDrawArea();
            }
        });
    }

    /**
     * The exit path for the back key, the toolbar arrow and the select-area button. The room edits
     * live in the shared m_app.currentMapObj, so changed room data is restored before finishing.
     * This keeps unsaved selections from carrying over to other screens.
     */
    public void checkRoomChangeWithoutSave() {
        m_app.currentMapObj.unselectAll();
        if (m_app.currentMapObj.isRoomChange()) {
            Log.d("Nice7", "testmode 恢復Room checkRoomChangeWithoutSave");
            m_app.currentMapObj.restoreRoomData();
        }
        finish();
    }

    /**
     * Fills in the labels from the app string table. When big fonts are supported, the hint and
     * toggle labels use 17 and the bottom buttons use 14.
     */
    private void initLanguage() {  // dynamic render ui label here !!!!
        toolbar_title.setText(mLEGEEDevice.name);
        tvHit.setText("");
        tv_map_home.setText(m_app.getString("A5-403T01"));
        tv_stop.setText(m_app.getString("A5-400T28"));
        tv_selectArea.setText(m_app.getString("A5-201T13"));
        tv_cleanmode.setText(m_app.getString("A5-4-100T02"));

        tvselectzone.setText(m_app.getString("A5-201T13"));
        tvdrawzone.setText(m_app.getString("A5-4-3-200T05"));

        if (m_app.isSupportBigFontSize()) {
            tvHit.setTextSize(17);
            tvselectzone.setTextSize(17);
            tvdrawzone.setTextSize(17);

            tv_map_home.setTextSize(14);
            tv_stop.setTextSize(14);
            tv_selectArea.setTextSize(14);
            tv_cleanmode.setTextSize(14);
        }
    }

    /**
     * Each return to the foreground restarts the base state machine from the network-status check.
     */
    protected void onResume() {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    protected void deviceGotoOnline(LEGEE client) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(client);
        // Going online posts a subscribe request to the base handler. Going offline, below, posts
        // a disconnect.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    protected void deviceBackOnline(LEGEE client) {
        Log.d("Nice7", " deviceBackOnline");
    }

    protected void deviceGotoOffline(LEGEE client) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(client);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    protected void deviceGotoControlled(LEGEE client) {
        Log.d("Nice7", " deviceGotoControlled");
    }

    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }

    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Records the control failure so updateUIByDevice can show that state.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    /**
     * Until bGetStatusOK is set, only packets with sn 100 get through. The checks run in this
     * order, so a packet that carries several updates applies the map config before any zone or
     * combine data.
     */
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (!bGetStatusOK && (sn != 100)) {
            return;
        }
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);
        if (mLEGEEDevice.isInitialMapConfigUpdate()) {
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }
        // Save-room and restore-room replies share one update flag, so the request flags tell them
        // apart. Each flag is cleared before its handler runs, so the same reply is never handled
        // twice.
        if (mLEGEEDevice.isSaveRoomUpdate() && bSendSaveRoom) {
            bSendSaveRoom = false;
            saveRoomUpdate(mLEGEEDevice.data_user_command);
        }
        if (mLEGEEDevice.isSaveRoomUpdate() && bSendRestoreRoom) {
            bSendRestoreRoom = false;
            queryRestoreDataUpdate(mLEGEEDevice.data_user_command);
        }
        if (mLEGEEDevice.isZoneMapDataUpdate()) {
            addCurrentMapData(LEGEE.data_user_command_binary);
        }
        if (mLEGEEDevice.isCombineDataUpdate()) {
            addCombineData(LEGEE.data_user_command_binary);
        }
        // bSaveCustomZone works the same way, so only a reply to saveCustomZone triggers auto
        // clean and finish.
        if (mLEGEEDevice.isSaveCustomZoneUpdate() && bSaveCustomZone) {
            bSaveCustomZone = false;
            saveCustomZoneUpdate(mLEGEEDevice.data_user_command);
        }
        // Posted after every accepted packet. UpdateUI touches the mode button only when the
        // cleanability field changed.
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

        // The first accepted packet, with sn 100, completes the status fetch.
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    /**
     * Byte 2 of the reply is the status. A value of 1 starts auto clean and closes the screen. Any
     * other value hides the progress and leaves the user on the screen with the zone still drawn.
     */
    public void saveCustomZoneUpdate(byte[] command) {
        Log.d("Nice7", " saveCustomZoneUpdate ");
        hideProgress();

        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveCustomZoneUpdate Success");
            mLEGEEDevice.autoCleanCommand();
            finish();
        } else {
            Log.d("Nice7", "saveCustomZoneUpdate error");
        }
    }

    private void UpdateUI() {
        if (mLEGEEDevice.isModeSetCleanabilityUpdate()) {
            updateCleanModeBtn();

        }
    }

    /**
     * Sets the label from the device name table and picks the icon for the mode. Some icons use
     * different names from their modes, for example PET uses the deep icon and RUG uses the dry
     * icon.
     */
    private void updateCleanModeBtn() {
        tv_cleanmode.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(mLEGEEDevice.data_mode_set_cleanability)));
        int id = R.drawable.btn_tab_mode_standard_d;
        switch (mLEGEEDevice.data_mode_set_cleanability) {
            case CLEAN_MODE_STANDARD:
                id = R.drawable.btn_tab_mode_standard_d;
                break;
            case CLEAN_MODE_STRONG:
                id = R.drawable.btn_tab_mode_strong_d;
                break;
            case CLEAN_MODE_ECO:
                id = R.drawable.btn_tab_mode_eco_d;
                break;
            case CLEAN_MODE_PET:
                id = R.drawable.btn_tab_mode_deep_d;
                break;
            case CLEAN_MODE_KITCHEN:
                id = R.drawable.btn_tab_mode_stain_d;
                break;
            case CLEAN_MODE_POLISH:
                id = R.drawable.btn_tab_mode_hair_d;
                break;
            case CLEAN_MODE_RUG:
                id = R.drawable.btn_tab_mode_dry_d;
                break;
            default:
                id = R.drawable.btn_tab_mode_costom_d;
                break;
        }
        btnCleanMode.setImageResource(id);
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        if (mLEGEEDevice.isSupportRestoreAreaSelect(getFutureVersion())) {
            bSupportRestore = true;
            queryRestoreData();
        } else {
            oldMainJob();
        }
    }

    /**
     * Reloads combine data when the base says it is needed. Otherwise it goes straight to the
     * map-existence check and the current-map fetch.
     */
    public void oldMainJob() {
        if (isNeedReloadCombineData()) {
            Log.d("Nice7", " testmode 重新載入combine data");
            queryCombineData();
        } else {
            Log.d("Nice7", " testmode 不需要重新載入combine data");
            checkMapExist();
        }
    }

    @Override
    public void deleteSelectDrawObj() {

    }

    /**
     * msg.what holds a handler_key ordinal, so the enum order must stay in step with every sender.
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * redraws run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (handler_key.values()[msg.what]) {
                case UPDATE_VIEW:
                    UpdateView();
                    break;
                case UPDATE_UI:
                    UpdateUI();
                    break;
            }
        }
    };

    public void UpdateView() {
        mapView.invalidate();
    }

    /**
     * Reuses the cached current map when possible. Either way the task ends in
     * eltadorReadyForNextTask, directly here or through getCurrentMapSuccess or getCurrentMapError.
     */
    public void doAskCurrentMapData() {
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        } else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    /**
     * Forwards each callback to the activity. The qualified this is needed where the listener has
     * a method of the same name, because a plain call would recurse into the listener itself.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String message, int time) {
            showProgressEltador(message, time);
        }

        @Override
        public void hideProgress() {
            D8RegionCleanActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D8RegionCleanActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            D8RegionCleanActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            D8RegionCleanActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            D8RegionCleanActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String message) {
            D8RegionCleanActivity.this.eltadorReadyForAsk(message);
        }
    };

    /**
     * Used for the first request, for retries after a bad packet and by retryGetMapAction.
     */
    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * Eltador task states 9 and 10 move view_state to the static-map stages; other states leave it
     * unchanged.
     */
    public void showProgressEltador(String message, int time) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + message);
        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
        }
        showProgress(message, time);
    }

    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        // Redraws go through the handler, so callers on any thread end up invalidating the view on
        // the handler's thread.
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    public void eltadorReadyForAsk(String message) {

    }

    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        // The only effect here is clearing the helper's bHasStaticMap.
        eltador.bHasStaticMap = false;
    }

    /**
     * bNeedShowMsg comes from the stored flag in onCreate. bFirstShowHitMsg limits the automatic
     * help to one showing per activity instance.
     */
    boolean bNeedShowMsg = false;
    boolean bFirstShowHitMsg = true;

    /**
     * The end point of every load task, whether it succeeded or failed. It drops the progress,
     * marks Init_Done, restarts the heartbeat, finishes the helper's state and redraws the map.
     */
    public void eltadorReadyForNextTask() {
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();

        // On the first eligible call the stored flag is written back as 0, so later visits skip
        // the automatic help. When the help is shown, onDrawArea is skipped for that call.
        // Otherwise, if draw mode is active, the custom zone is rebuilt.
        if (bFirstShowHitMsg && bNeedShowMsg) {
            bFirstShowHitMsg = false;
            TinyDB _tinyDB = new TinyDB(this);
            _tinyDB.putInt("RegionCleanShowHit", 0);
            showHitMessage();
        } else {
            if (!bSelectAreaMode) {
                onDrawArea();
            }
        }
    }

    /**
     * Picks the help text pair that matches the current mode and joins the two strings with a
     * newline.
     */
    public void showHitMessage() {
        if (bSelectAreaMode) {
            String msgString = String.format("%s\n%s", m_app.getString("A5-4-3-200T02"), m_app.getString("A5-4-3-200T03"));
            showMessage(msgString);
        } else {
            String msgString = String.format("%s\n%s", m_app.getString("A5-4-3-200T07"), m_app.getString("A5-4-3-200T08"));
            showMessage(msgString);
        }
    }

    /**
     * When true, a combine reply ends the task directly instead of going on to the current map. It
     * is reset to false after every combine packet that is accepted.
     */
    boolean bQueryCombineFromEdit = false;

    /**
     * Packets that arrive outside the Get_Combine_Data stage are ignored. After processing,
     * area-select mode asks for the current map directly, and every other case checks first that
     * the map exists.
     */
    public void addCombineData(byte[] data) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(data);
        if (bQueryCombineFromEdit == false) {
            if (m_app.isSelectAreaNow()) {
                doAskCurrentMapData();
            } else {
                checkMapExist();
            }
        } else {
            eltadorReadyForNextTask();
        }
        bQueryCombineFromEdit = false;
    }

    /**
     * With no map at all, or no current map, the user sees a message and the screen closes. Only
     * when both exist is the current map requested.
     */
    public void checkMapExist() {
        if (m_app.isNoneMap()) {
            String msg = m_app.getString("A5-201T15");
            showMessageAndBack(msg);
        } else if (m_app.isNoneCurrentMap()) {
            String msg = m_app.getString("A5-4-3-100A04");
            showMessageAndBack(msg);
        } else {
            doAskCurrentMapData();
        }
    }

    /**
     * The dialog is shown before setContentView, so the window's content is swapped for the alert
     * layout. It cannot be cancelled by an outside touch, and OK both dismisses it and closes the
     * activity.
     */
    protected void showMessageAndBack(String msg) {
        Log.d("Nice7", " showRebootFail");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog;
        dialog = builder.setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) window.findViewById(R.id.err_message)).setText(msg);

        LinearLayout ok = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Converts the loaded map into zones first, because setupRoomState works on the rooms that
     * this conversion produces.
     */
    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
        setupRoomState();
    }

    /**
     * Steps run in order: clear the selection, drop the day's room selection when area selection
     * is on now, apply the restored room status from roomArray, then recompute the clean modes for
     * nSelectAreaDay.
     */
    public void setupRoomState() {
        m_app.currentMapObj.unselectAll();
        if (m_app.isSelectAreaNow()) {
            m_app.currentMapObj.cleanSelectRoom(m_app.nSelectAreaDay);
        }
        if (bSupportRestore) {
            m_app.currentMapObj.setRoomRestoreStatus(roomArray);
        }
        m_app.currentMapObj.setupCleanModeRoom(m_app.nSelectAreaDay);
    }

    /**
     * Only used during the Get_Current_Map_Data stage. A packet that fails to add bumps
     * nGetMapRetry and asks again. With the counter starting at 0, the fourth failure makes it 4,
     * which is more than 3, and loading gives up.
     */
    public void addCurrentMapData(byte[] map_slice_data_header) {
        Log.d("Nice7", " addCurrentMapData>>");
        if (view_state == Control_View_State.Get_Current_Map_Data) {
            if (eltador.addZoneMapData7(map_slice_data_header, m_app.nCurrentMapID)) {
                Log.d("Nice7", " addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                nGetMapRetry++;
                if (nGetMapRetry > 3) {
                    Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                } else {
                    queryCurrentMap();
                }
            }
        }
    }

    /**
     * Even on failure the task is closed, so the progress goes away and the screen can be used.
     * The map is simply not converted into zones.
     */
    public void getCurrentMapError() {
        startHeartbeat();
        eltadorReadyForNextTask();
    }

    public void getCurrentMapSuccess() {
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }

    /**
     * Only the first config initializes the eltador map object; later configs just replace the
     * stored mapInitConfig.
     */
    public void addConfigData(byte[] data) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig map_init_config = new MapInitConfig(data);
        if (bSetMapConfig == false) {
            mapInitConfig = map_init_config;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else if (view_state == Control_View_State.Init_Done) {
            if (mapInitConfig.bCleaning != map_init_config.bCleaning) {
                mapInitConfig = map_init_config;
            } else {
                mapInitConfig = map_init_config;
            }
        } else {
            mapInitConfig = map_init_config;
        }
    }

    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();

        switch (view_state) {
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
        }
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        if (checkSessionAndBackLogin()) return;
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                } else {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
        }
    }

     @Override
    public void draw(Canvas canvas, RectF canvasRect, PointF shift, float zoomScale) {
         if (bSelectAreaMode) {
             eltador.draw(canvas, canvasRect, shift, zoomScale);
         } else {
             eltador.drawCustomZone(canvas, canvasRect, shift, zoomScale);
         }
    }

    @Override
    public Size getBitmapSize() {
        return eltador.getBitmapSize();
    }

    @Override
    public Rect getActiveArea() {
        return eltador.getActiveArea();
    }

    /**
     * In room mode, a tap on a room opens its mode dialog and always returns null, so the map view
     * never gets an object to drag. In draw mode the hit zone is returned so it can be moved. Its
     * dialog opens only when the tap lands on the zone's mode mark.
     */
    @Override
    public DrawObj tapHitTest(PointF pt) {
        if (bSelectAreaMode) {
            RoomObj room = m_app.currentMapObj.tapHitCleanModeRoom(pt);
            if (room != null) {
                showSelectModePage(room);
            } else {
                eltadorUpdateView();
            }
            return null;
        }

        CustomZoneObj customZoneObj = m_app.currentMapObj.tapHitCustomZone(pt);
        if (customZoneObj != null) {
            if (customZoneObj.hitCleanMode(pt)) {
                showCustomZoneModePage(customZoneObj);
            }
        } else {
            eltadorUpdateView();
        }

        return customZoneObj;
    }

    /**
     * Zone whose mode dialog is open. setCustomZoneModeOK writes into it.
     */
    CustomZoneObj setModeCustomZone = null;

    /**
     * Uses the same layout as the room dialog. initModeView must run first because it rebinds the
     * view fields to this dialog. The repeat count is loaded before updateDetailState draws the
     * plus and minus buttons.
     */
    public void showCustomZoneModePage(CustomZoneObj _customZoneObj){
        setModeCustomZone = _customZoneObj;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog;
        dialog = builder.setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.d8_mode_select_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initModeView(window);

        initModeLanguage();
        ly_repeat.setVisibility(View.VISIBLE);
        // INVISIBLE hides the anti-entanglement row but keeps its space, so the layout does not
        // shift.
        ly_anti.setVisibility(View.INVISIBLE);

        enableTalentClean(_customZoneObj.nCleanMode);
        nRepeatTimes = setModeCustomZone.nCleanTimes;
        initModeEvent();
        updateDetailState();

        LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ok = (LinearLayout) window.findViewById(R.id.llSure);
        initOkCancel(window);

        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                setCustomZoneModeOK();
            }
        });
    }

    /**
     * The buttons keep this within 1 to 2, and each zone dialog reloads it from the zone's
     * nCleanTimes.
     */
    int nRepeatTimes = 1;

    public void onInc() {
        nRepeatTimes++;
        updateDetailState();
    }

    public void onDec() {
        nRepeatTimes--;
        updateDetailState();
    }

    /**
     * At 1, minus is disabled and plus is enabled. At 2, minus is enabled and plus is disabled.
     * The count is printed with the US locale so its digits stay ASCII.
     */
    public void updateDetailState() {
        if (nRepeatTimes <= 1) {
            ivDec.setEnabled(false);
            ivDec.setImageResource(R.drawable.voice_reminder_decrease_d);
        } else {
            ivDec.setEnabled(true);
            ivDec.setImageResource(R.drawable.voice_reminder_decrease_n);
        }

        if (nRepeatTimes >= 2) {
            ivInc.setEnabled(false);
            ivInc.setImageResource(R.drawable.voice_reminder_increase_d);
        } else {
            ivInc.setEnabled(true);
            ivInc.setImageResource(R.drawable.voice_reminder_increase_n);
        }
        tvRepeatTimeL.setText(String.format(Locale.US, "%d", nRepeatTimes));
    }

    /**
     * The room version of the mode dialog. The repeat row keeps its layout default here, and the
     * checkbox is checked only when the room's value is exactly 128.
     */
    public void showSelectModePage(RoomObj roomObj) {
        setModeRoomObj = roomObj;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog;
        dialog = builder.setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.d8_mode_select_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initModeView(window);

        initModeLanguage();
        enableTalentClean(roomObj.nCleanMode);
        initModeEvent();

        // 128 marks anti-entanglement as enabled for the room
        cbAnti.setChecked((setModeRoomObj.nAntiEntanglement == 128));

        LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ok = (LinearLayout) window.findViewById(R.id.llSure);
        initOkCancel(window);

        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                setModeOK();
            }
        });
    }

    /**
     * Changes only the in-memory zone and redraws it. Nothing goes to the device until Go calls
     * saveCustomZone.
     */
    public void setCustomZoneModeOK() {
        setModeCustomZone.nCleanMode = type;
        setModeCustomZone.nCleanTimes = nRepeatTimes;
        eltadorUpdateView();
    }

    /**
     * Stores 128 or 0 for anti-entanglement, then recomputes the room clean modes for the day so
     * the redraw shows the new mode.
     */
    public void setModeOK() {
        setModeRoomObj.nCleanMode = type;
        setModeRoomObj.nAntiEntanglement = (cbAnti.isChecked())? 128:0;
        m_app.currentMapObj.setupCleanModeRoom(m_app.nSelectAreaDay);
        eltadorUpdateView();
    }

    /**
     * The fields are rebound on every dialog, so they always point at the most recently opened
     * mode dialog.
     */
    private void initModeView(Window window) {
        tvNormal = (TextView) window.findViewById(R.id.tv_normal);
        tvHard = (TextView) window.findViewById(R.id.tv_hard);
        tvEco = (TextView) window.findViewById(R.id.tv_eco);
        tvPet = (TextView) window.findViewById(R.id.tv_pet);
        tvKitchen = (TextView) window.findViewById(R.id.tv_kitchen);
        tvPolish = (TextView) window.findViewById(R.id.tv_polish);
        tvDry = (TextView) window.findViewById(R.id.tv_towl);
        tvCustom = (TextView) window.findViewById(R.id.tv_custom);

        hardView = (LinearLayout) window.findViewById(R.id.layout_hard);
        normalView = (LinearLayout) window.findViewById(R.id.layout_normal);
        ecoView = (LinearLayout) window.findViewById(R.id.layout_silent);
        customView = (LinearLayout) window.findViewById(R.id.layout_custom);
        petView = (LinearLayout) window.findViewById(R.id.layout_pet);
        kitchenView = (LinearLayout) window.findViewById(R.id.layout_kitchen);
        polishView = (LinearLayout) window.findViewById(R.id.layout_polish);
        towlView = (LinearLayout) window.findViewById(R.id.layout_towl);

        btnCancel = (ImageView) window.findViewById(R.id.btncancel);
        btnOK = (ImageView) window.findViewById(R.id.btnok);

        labelSetClean = (TextView) window.findViewById(R.id.labelSetClean);
        cbAnti = (CheckBox) window.findViewById(R.id.cbAnti);
        tvAnti = (TextView) window.findViewById(R.id.tvAnti);

        tvRepeatTimeL = (TextView) window.findViewById(R.id.tvRepeatTimeL);
        tvRepeatTime = (TextView) window.findViewById(R.id.tvRepeatTime);
        ivDec = (ImageView) window.findViewById(R.id.ivDec);
        ivInc = (ImageView) window.findViewById(R.id.ivInc);

        ly_repeat = (RelativeLayout) window.findViewById(R.id.ly_repeat);
        ly_anti = (RelativeLayout) window.findViewById(R.id.ly_anti);
    }

    /**
     * Each tile gets its name from the device's short-name id for that mode constant, and 14 is
     * used for big fonts.
     */
    private void initModeLanguage() {
        tvNormal.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_STANDARD)));
        tvHard.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_STRONG)));
        tvEco.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_ECO)));
        tvPet.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_PET)));
        tvKitchen.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_KITCHEN)));
        tvPolish.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_POLISH)));
        tvDry.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_RUG)));
        tvCustom.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(CLEAN_MODE_CUSTOMER)));

        labelSetClean.setText(m_app.getString("A5-201C02"));
        tvAnti.setText(m_app.getString("A5-4-300T07"));
        tvRepeatTime.setText(m_app.getString("A5-4-3-200T06"));

        if (m_app.isSupportBigFontSize()){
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

    /**
     * Each tile records its mode in type and then moves the highlight to itself.
     */
    private void initModeEvent() {
        hardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_STRONG;
                selectMode(v);
            }
        });

        normalView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_STANDARD;
                selectMode(v);
            }
        });

        ecoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_ECO;
                selectMode(v);
            }
        });

        petView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_PET;
                selectMode(v);
            }
        });

        kitchenView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_KITCHEN;
                selectMode(v);
            }
        });

        polishView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_POLISH;
                selectMode(v);
            }
        });

        towlView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_RUG;
                selectMode(v);
            }
        });

        customView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = CLEAN_MODE_CUSTOMER;
                selectMode(customView);
            }
        });

        ivDec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDec();
            }
        });

        ivInc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onInc();
            }
        });
    }

    /**
     * The parameter hides the field, so this.type stores it. A value that matches no case still
     * highlights normalView, while type keeps the unmatched value.
     */
    private void enableTalentClean(int type) {
        disableAllUI();
        this.type = type;
        LinearLayout v  = normalView;
        switch (type) {
            case CLEAN_MODE_STANDARD:
                v = normalView;
                break;
            case CLEAN_MODE_STRONG:
                v = hardView;
                break;
            case CLEAN_MODE_ECO:
                v = ecoView;
                break;
            case CLEAN_MODE_PET:
                v = petView;
                break;
            case CLEAN_MODE_KITCHEN:
                v = kitchenView;
                break;
            case CLEAN_MODE_POLISH:
                v = polishView;
                break;
            case CLEAN_MODE_RUG:
                v = towlView;
                break;
            case CLEAN_MODE_CUSTOMER:
                v = customView;
                break;
        }
        setLayoutSelected(v, true);
    }

    private void disableAllUI() {
        setLayoutSelected(hardView, false);
        setLayoutSelected(normalView, false);
        setLayoutSelected(ecoView, false);
        setLayoutSelected(customView, false);
        setLayoutSelected(petView, false);
        setLayoutSelected(polishView, false);
        setLayoutSelected(kitchenView, false);
        setLayoutSelected(towlView, false);
    }

    /**
     * Clears every tile first so that exactly one stays highlighted.
     */
    private void selectMode(View view) {
        disableAllUI();
        setLayoutSelected(view, true);
    }

    /**
     * For example, with area selection on, the command is 148 as two hex digits, which gives 94,
     * then 99, then 01, then the room string, so it starts 949901. The flag is set so the reply is
     * routed to saveRoomUpdate, and the progress shows for up to 15 seconds.
     */
    public void saveRoom() {
        Log.d("Nice7", " saveRoom ");
        byte enable = (byte) (m_app.isSelectAreaNow() ? 1 : 0);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02x%s", 148, enable, m_app.currentMapObj.getRoomString()));
        showProgress("saveRoom,請稍候...", 15000);
        bSendSaveRoom = true;
    }

    /**
     * Byte 2 equal to 1 means success. If area selection is no longer on, the screen just closes;
     * otherwise cleaning starts. A failure shows an error and keeps the screen open.
     */
    public void saveRoomUpdate(byte[] command) {
        Log.d("Nice7", " saveRoomUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveRoomUpdate Success");
            if (m_app.isSelectAreaNow() == false) {
                backScheduleSetting();
            } else {
                doAutoClean();
            }
        } else {
            showMessage("Save area error");
            Log.d("Nice7", "saveRoomUpdate error");
        }
    }

    /**
     * Needs at least one enabled room for the day. A busy LuLu base needs confirmation first;
     * otherwise cleaning starts at once.
     */
    public void doAutoClean() {
        if (m_app.currentMapObj.isAnyRoomEnable(m_app.nSelectAreaDay)) {
            if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
                if (isLuLuIdle()) {
                    onAuto();
                } else {
                    askUserStopLuLuAndStartClean();
                }
            } else {
                onAuto();
            }
        } else {
            showMessage(m_app.getString("A5-4-3-200T01"));
        }
    }

    /**
     * Sends the clean command, clears bBackForRunning, stops the heartbeat and closes the screen.
     */
    public void onAuto() {
        mLEGEEDevice.autoCleanCommand();
        m_app.bBackForRunning = false;
        stopHeartbeat();
        finish();
    }

    public void backScheduleSetting() {
        stopHeartbeat();
        finish();
    }

    public void onBackPressed() {
        checkRoomChangeWithoutSave();
    }

    /**
     * Rejects clicks that come within 600 ms of the last accepted one. For example, clicks at 1000
     * and 1500 make the second fail, and lastClickTime stays 1000, so a click at 1700 passes.
     */
    public Boolean isVaildClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime <= 600) {
            return false;
        }
        lastClickTime = time;
        Log.d("Nice7", "isVaildClick");
        return true;
    }

    /**
     * The ordinals are sent as message what values, so reordering these changes how messages are
     * handled.
     */
    private enum handler_key {
        UPDATE_VIEW, UPDATE_UI, SHOW_REMOTE_HIT_DIALOG
    }


    /**
     * Set by doMainJob. It controls whether setupRoomState applies roomArray.
     */
    Boolean bSupportRestore = false;
    Boolean bSendRestoreRoom = false;

    /**
     * Resets the restore count and sends the prefix 949902, which is 148 and 99 followed by 2.
     * bSendRestoreRoom routes the reply to queryRestoreDataUpdate.
     */
    public void queryRestoreData() {
        Log.d("Nice7", " queryRestoreData ");
        nRestoreCount = 0;
        view_state = Control_View_State.Get_Restore_Data;
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02x", 148, (byte) 2));
        showProgress("queryRestoreData,請稍候...", 15000);
        bSendRestoreRoom = true;
    }

    /**
     * Holds up to 100 two-byte room entries, and nRestoreCount tells how many are valid.
     */
    byte[] roomArray = new byte[200];
    int nRestoreCount = 0;

    /**
     * Loading goes on through oldMainJob whatever the status. Only a reply with byte 2 equal to 1
     * refills roomArray.
     */
    public void queryRestoreDataUpdate(byte[] command) {
        Log.d("Nice7", " queryRestoreDataUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveRoomUpdate Success");
            processScheduleDetail(mLEGEEDevice.data_user_command);
            oldMainJob();
        } else {
            oldMainJob();
        }
    }

    /**
     * Byte 3 is the entry count and the two-byte entries start at byte 4. For example, a 10-byte
     * reply with count 5 gives maxCount min(200, 6) / 2 = 3, so 3 entries and 6 bytes are copied.
     * A reply shorter than 4 bytes leaves zero entries.
     */
    public void processScheduleDetail(byte[] command) {
        Arrays.fill(roomArray, (byte) 0);
        nRestoreCount = 0;
        if (command == null || command.length < 4) {
            return;
        }
        int count = command[3];
        int maxCount = Math.min(roomArray.length, command.length - 4) / 2;
        // Byte values above 127 read as negative, and these clamp to 0. Counts bigger than the
        // data clamp to maxCount, so the copy never reads past either array.
        if (count < 0) {
            count = 0;
        } else if (count > maxCount) {
            count = maxCount;
        }
        nRestoreCount = count;
        System.arraycopy(command, 4, roomArray, 0, nRestoreCount * 2);
    }

    /**
     * True for room selection and false for custom-zone drawing. It starts in room mode.
     */
    boolean bSelectAreaMode = true;

    /**
     * Highlights the active toggle and gives it the d8titlebk text color, while the other toggle
     * gets d8title.
     */
    public void updateModeUI() {
        setLayoutSelectedMode(layoutDrawZone, !bSelectAreaMode);
        setLayoutSelectedMode(layoutSelectZone, bSelectAreaMode);

        if (bSelectAreaMode) {
            tvdrawzone.setTextColor(getResources().getColor(R.color.d8title));
            tvselectzone.setTextColor(getResources().getColor(R.color.d8titlebk));
            tvHit.setText(m_app.getString("A5-201T11"));
        } else {
            tvselectzone.setTextColor(getResources().getColor(R.color.d8title));
            tvdrawzone.setTextColor(getResources().getColor(R.color.d8titlebk));
            tvHit.setText(m_app.getString("A5-201T11"));
        }
    }

    /**
     * Selects all rooms for the day, sets their modes and swaps any existing custom zones for one
     * fresh zone.
     */
    public void onDrawArea() {
        m_app.currentMapObj.selectAllRoom(m_app.nSelectAreaDay);
        m_app.currentMapObj.setupCleanModeRoom(m_app.nSelectAreaDay);
        m_app.currentMapObj.removeCustomZone();
        onAddCustomZone();
        mapView.invalidate();
        updateModeUI();
    }

    /**
     * Removes the custom zones and rebuilds the room state the same way as after loading.
     */
    public void onSelectArea() {
        m_app.currentMapObj.removeCustomZone();
        setupRoomState();
        mapView.invalidate();
        updateModeUI();
    }

    /**
     * The new zone is placed at the view's center and made the active object. Its mode starts as
     * the device's current cleanability.
     */
    public void onAddCustomZone(){
        PointF centerPT = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addD8CustomZone(centerPT);
        ((CustomZoneObj) mapView.activeDrawObj).nCleanMode = mLEGEEDevice.data_mode_set_cleanability;
        mapView.invalidate();
        updateModeUI();
    }

    /**
     * Work states 13 and 15 count as washing and 14 as drying. isLuLuIdle is true in every other
     * state.
     */
    public boolean isLuLuWashNoneTask() {
        return mLEGEEDevice.data_status_work_state == 13;
    }

    public boolean isLuLuWashAndHasTask() {
        return mLEGEEDevice.data_status_work_state == 15;
    }

    public boolean isLuLuWashing() {
        return isLuLuWashNoneTask() || isLuLuWashAndHasTask();
    }

    public boolean isLuLuWDrying() {
        return mLEGEEDevice.data_status_work_state == 14;
    }

    public boolean isLuLuIdle() {
        return !isLuLuWashing() && !isLuLuWDrying();
    }

    /**
     * The flag is set before sending so the reply is caught. The command is 74, which is 116 in
     * hex, then 99 and the zone string. The progress shows for up to 10 seconds.
     */
    public void saveCustomZone(){
        bSaveCustomZone = true;
        Log.d("Nice7", " saveCustomZone ");
        showProgress("saveCustomZone,請稍候...", 10000);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%s", 116, m_app.currentMapObj.getCustomZoneString()));
    }

    /**
     * A confirmation dialog. No only closes it. OK continues by mode: room mode goes straight to
     * onAuto, and draw mode saves the zone, whose reply then starts cleaning.
     */
    public void askUserStopLuLuAndStartClean() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog;
        dialog = builder.setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView) window.findViewById(R.id.tvTitle)).setText("");
        ((TextView) window.findViewById(R.id.err_message)).setText(m_app.getString("A5-405T22"));

        LinearLayout ll_no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ll_ok = (LinearLayout) window.findViewById(R.id.llSure);
        initOkCancel(window);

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
                if (bSelectAreaMode) {
                    onAuto();
                } else {
                    saveCustomZone();
                }
            }
        });
    }

    /**
     * Set by saveCustomZone and cleared when its reply arrives in didReceiveData.
     */
    boolean bSaveCustomZone = false;
}
