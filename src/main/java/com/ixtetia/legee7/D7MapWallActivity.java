/*
 * Edits a map's virtual walls, forbidden areas, curtain areas and low-cross lines, and saves them
 * to the connected device. On resume the activity runs the base class's device-check state
 * machine, and doMainJob then loads combine data and the current map through the eltador helper,
 * whose callbacks come back through eltadorListener. Saving is a chain driven by view_state: each
 * save method sends one user command and sets a Save_* state, and didReceiveData routes the device
 * reply to the matching *Update method. That method starts the next step only when the reply's
 * status byte is 1. The chain ends by reloading combine data, after which addCombineData reports
 * success.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Views are bound in initView, and eltador is built from them afterwards in onCreate; loading,
 * saving and redrawing all go through eltador and m_app.currentMapObj.
 */
public class D7MapWallActivity extends Nice7ControlModuleBaseActivity {
    DrawScaleRulerView drawRulerView;
    Legee7EditMapView mapView;
    TextView tvHit;
    ImageView iv_save;
    ImageView iv_edit;
    ImageView ivHelp;
    TextView tv_save;
    TextView tv_edit;


    /**
     * Null until the end of onCreate; the click handlers and device callbacks below use it without
     * a null check.
     */
    D7EltadorCurrentMap eltador;

    /**
     * Forwards each eltador callback to the activity method of the same name, so eltador never
     * holds the activity's methods directly.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String message, int ts) {
            showProgressEltador(message, ts);
        }

        @Override
        public void hideProgress() {
            // The call must be qualified: an unqualified hideProgress() inside this anonymous
            // class would call this listener method itself and recurse.
            D7MapWallActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D7MapWallActivity.this.eltadorReadyForNextTask();
        }
        @Override
        public void eltadorReadyForSave() {
            D7MapWallActivity.this.eltadorReadyForSave();
        }
        @Override
        public void eltadorUpdateView() {
            D7MapWallActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            D7MapWallActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String msg) {
            D7MapWallActivity.this.eltadorReadyForAsk(msg);
        }
    };
    /**
     * Set only when the virtual-wall save succeeds. addCombineData reads it to end the save flow
     * with a success message instead of asking for the current map again, and then clears it.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Limits the automatic help message to one showing per activity instance.
     */
    boolean bFirstShowHitMsg = true;
    /**
     * True only when the stored "WallShowHit" value is exactly 1; a missing or any other value
     * leaves the automatic help message off.
     */
    boolean bNeedShowMsg = false;

    private enum handler_key {
        UPDATE_VIEW, UPDATE_UI
    }
    /**
     * Lets eltador and device callbacks request UI work through messages, so the work runs on the
     * thread that built this handler, which is the activity's UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a handler_key ordinal (0 or 1); any other value makes values()[...]
            // throw before the switch is reached.
            handler_key hd = handler_key.values()[msg.what];
            switch (hd) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case UPDATE_VIEW:
                    UpdateView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Redraws the map view only. Map data changes reach the screen through this invalidate.
     */
    public void UpdateView() {
        mapView.invalidate();
    }

    private void UpdateUI() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated from saved state, it is handed to doRestart and returns
        // before super.onCreate and before any view or eltador is set up.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_wall_d7);
        m_app = (EltadorApplication) getApplication();
        initDevice();
        initView();
        initEvent();
        initLanguage();
        TinyDB tinyDB = new TinyDB(this);
        // A stored value of 1 turns on the one-time help message. eltadorReadyForNextTask writes 0
        // after showing it, so a later onCreate reads 0 unless the value is set again.
        int n = tinyDB.getInt("WallShowHit");
        bNeedShowMsg = (n == 1) ? true : false;

        // eltador is created after initView because it takes mapView and is handed drawRulerView.
        eltador = new D7EltadorCurrentMap(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);
        iv_save = (ImageView) findViewById(R.id.iv_save);
        ivHelp = (ImageView) findViewById(R.id.ivHelp);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tvHit = (TextView) findViewById(R.id.tvHit);
        tvHit.setMovementMethod(new ScrollingMovementMethod());
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving goes through the unsaved-change check, and only when the current
                // progress allows cancelling.
                if (isCanCancelProgress()) {
                    checkWallChangeWithoutSave();
                }
            }
        });
        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A save starts only after the dock check passes; otherwise a message is shown and
                // nothing is sent.
                if (isValidClick()) {
                    checkDockerFree();
                }
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help and edit taps are ignored while a progress indicator is up, so no new draw
                // object or message interrupts a running load or save.
                if (isProgress()) return;
                showHitMessage();
            }
        });
        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress()) return;
                showPopMenu();
            }
        });
    }

    /**
     * Gate before the save chain: saveVirtualWall, and with it the whole four-step save, starts
     * only when eltador reports the dock as free.
     */
    public void checkDockerFree() {

        if (eltador.isDockerFree()) {
            saveVirtualWall();
        } else {
            showMessage(m_app.getString("A5-4-3-300A05"));
        }
    }

    public void checkWallChangeWithoutSave() {
        // With unsaved wall or area changes, the user must confirm before leaving. Without
        // changes, the selection is cleared and the activity closes directly.
        if (m_app.currentMapObj.isWallForbiddenChange()) {
            AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            android.view.Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm);
            android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
            // -1 is MATCH_PARENT, so the confirm layout spans the window's full width.
            layoutParams.width = -1;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tv_Title = (TextView) window.findViewById(R.id.tvTitle);
            tv_Title.setText("");
            TextView err_msg = (TextView) window.findViewById(R.id.err_message);
            err_msg.setText(m_app.getString("A5-4-3-300A06"));
            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
            // "No" only closes the dialog, so the activity stays open with its edits kept.
            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Confirming clears the selection and rolls currentMapObj back with
                    // restoreWallData before finishing, so the unsaved edits do not stay in the
                    // shared map object.
                    eltador.unselectAll();
                    m_app.currentMapObj.restoreWallData();
                    finish();
                }
            });
        } else {
            // No pending change, so nothing is restored; the selection is just cleared before
            // closing.
            eltador.unselectAll();
            finish();
        }
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-301T01"));
        tv_save.setText(m_app.getString("A5-400A42"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));//edit
        tvHit.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*
        开始判断信号，进入实际处理流程
         */
        view_state = Control_View_State.Check_Device_Network_Status;
        // Runs on every resume, including a return from the background, so the device and network
        // checks start again from the first state each time.
        processViewState();
    }

    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // After the base class handles the online change, a subscribe request is queued on
        // handlerNice instead of being sent inline.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        // Mirrors deviceGotoOnline: the base class runs first, then a disconnect is queued on
        // handlerNice.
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
        // The base method is not called here; the state is set to a control failure and the UI is
        // refreshed from it.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the status query has finished, the only packets processed are those with sn 100.
        // All others are dropped before logging or base handling.
        if (!(bGetStatusOK || sn == 100))
            return;
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);
        if (mLEGEEDevice.isInitialMapConfigUpdate()) {
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }
        if (mLEGEEDevice.isVirtualWallUpdate()) {
            saveVirtualWallUpdate(mLEGEEDevice.data_user_command);
        }
        if (mLEGEEDevice.isForbiddenAreaUpdate()) {
            saveForbiddenAreaUpdate(mLEGEEDevice.data_user_command);
        }
        if (mLEGEEDevice.isCurtainAreaUpdate()) {
            // Replies to the low-cross and curtain saves share one update flag and are told apart
            // by byte 2: 3 goes to the curtain handler and 4 to the low-cross handler.
            if (mLEGEEDevice.data_user_command[2] == 3) {
                saveCurtainAreaUpdate(mLEGEEDevice.data_user_command);
            } else if (mLEGEEDevice.data_user_command[2] == 4) {
                saveLowCrossUpdate(mLEGEEDevice.data_user_command);
            }
        }
        if (mLEGEEDevice.isZoneMapDataUpdate()) {
            addCurrentMapData(LEGEE.data_user_command_binary);
        }
        if (mLEGEEDevice.isCombineDataUpdate()) {
            addCombineData(LEGEE.data_user_command_binary);
        }
        // A UI update is queued for every accepted packet. The first accepted packet before status
        // is OK also completes the status step.
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        if (bGetStatusOK == false)
            getStatusFinish();
    }
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        /**记录新的工作状态**/
        view_state = Control_View_State.Init_Done;
        bQueryCombineFromEdit = false;
        // When combine data must be reloaded, addCombineData continues to doAskCurrentMapData once
        // that data arrives; otherwise the current map is asked for at once.
        if (isNeedReloadCombineData()) {
            queryCombineData();
        } else {
            doAskCurrentMapData();
        }
    }

    public void doAskCurrentMapData() {
        // Queries the device only when the app says the cached current map needs updating.
        // Otherwise the cached map is converted to zones and the view becomes ready with no device
        // round trip.
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        } else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    public void queryCurrentMap() {
        askCurrentMapData();
    }

    public void showProgressEltador(String message, int ts) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + message);
        // task state 9: asking for the static map, 10: static map data arriving
        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
        }
        showProgress(message, ts);
    }

    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
        updateModeUI();
    }
    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        // Clearing this flag leaves eltador without a static map.
        eltador.bHasStaticMap = false;
    }
    public void eltadorReadyForAsk(String msg) {
    }

    public void eltadorReadyForNextTask() {
        // Single place where a load or save ends: the progress is hidden, the state returns to
        // Init_Done, the heartbeat resumes, and eltador rebuilds the draw view before the redraw
        // is queued.
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        // The first time this runs with the stored flag at 1, the flag is written back as 0 before
        // the help is shown, so it is not shown automatically again.
        if (bFirstShowHitMsg &&bNeedShowMsg) {
            bFirstShowHitMsg = false;
            TinyDB tinyDB = new TinyDB(this);
            tinyDB.putInt("WallShowHit",0);
            showHitMessage();
        }
    }

    public void showHitMessage() {
        showMessage(String.format("%s\n%s", m_app.getString("A5-4-3-300T01"), m_app.getString("A5-4-3-300T02")));
    }

    public void saveVirtualWallUpdate(byte[] data_user_command) {
        Log.d("Nice7", " saveVirtualWallUpdate ");
        // Replies that arrive outside the Save_Wall state are ignored, so a stray virtual-wall
        // update cannot start the save chain.
        if (view_state != Control_View_State.Save_Wall) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_Wall");
            return;
        }
        hideProgress();
        // Byte 2 equal to 1 means success. Marking the flow as an edit here lets the final
        // combine-data reply end the chain; on failure the chain stops and the progress is already
        // hidden.
        if (mLEGEEDevice.data_user_command[2] == 1) {//成功
            Log.d("Nice7", "saveVirtualWallUpdate Success");
            bQueryCombineFromEdit = true;
            saveForbiddenArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveVirtualWallUpdate error");
        }
    }

    public void saveVirtualWall() {
        Log.d("Nice7", " saveVirtualWall ");
        view_state = Control_View_State.Save_Wall;
        // The selection is cleared and the view redrawn before sending, so no object is left
        // highlighted while the save runs.
        eltador.unselectAll();
        eltadorUpdateView();
        showProgress("saveVirtualWall,請稍候...", 16000);
        // For example, with b32BitData false, 0x81 formats as "81", then "99", then 0x01 as "01",
        // which gives "819901" followed by the wall string; with 32-bit data the selector is "03"
        // instead.
        String command = String.format(Locale.ENGLISH, "%02x99%02d%s",
                0x81, (!m_app.currentMapObj.b32BitData) ? 0x01 : 0x03,
                m_app.currentMapObj.getVirtualWallString()
                );
        mLEGEEDevice.sendUserCommand(command);
    }

    public void saveForbiddenAreaUpdate(byte[] data_user_command) {
        Log.d("Nice7", " Save_Forbidden ");
        if (view_state != Control_View_State.Save_Forbidden) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_Forbidden");
            return;
        }

        hideProgress();
        // Second link of the chain. A status byte 2 of 1 moves on to the low-cross save; anything
        // else shows the failure message and stops.
        if (mLEGEEDevice.data_user_command[2] == 1) {//成功
            Log.d("Nice7", "saveForbiddenAreaUpdate Success");
            saveLowCrossArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveForbiddenAreaUpdate error");
        }
    }

    public void saveForbiddenArea() {
        Log.d("Nice7", " saveForbiddenArea ");
        view_state = Control_View_State.Save_Forbidden;
        showProgress("saveForbiddenArea,請稍候...", 10000);
        // Same layout as the virtual-wall command, with 0x83 as the leading value, so the prefix
        // is "839901" or "839903".
        String command = String.format(Locale.ENGLISH, "%02x99%02d%s",
                0x83, (!m_app.currentMapObj.b32BitData) ? 0x01: 0x03,
                m_app.currentMapObj.getForbiddenString()
                );
        mLEGEEDevice.sendUserCommand(command);
    }

    public void saveLowCrossUpdate(byte[] data_user_command) {
        Log.d("Nice7", " saveForbiddenAreaUpdate ");
        if (view_state != Control_View_State.Save_LowCross) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_LowCross");
            return;
        }

        hideProgress();
        // Unlike the wall and forbidden replies, this reply's status is read from byte 3, because
        // byte 2 holds the 4 that routed it here.
        if (mLEGEEDevice.data_user_command[3] == 1) {//成功
            Log.d("Nice7", "saveLowCrossUpdate Success");
            saveCurtainArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveLowCrossUpdate error");
        }
    }

    public void saveLowCrossArea() {
        Log.d("Nice7", " saveLowCrossArea ");
        view_state = Control_View_State.Save_LowCross;
        showProgress("saveLowCrossArea,請稍候...", 10000);
        // The prefix is "9e9904". The 04 is the same value didReceiveData checks in byte 2 to
        // route a reply to saveLowCrossUpdate.
        String command = String.format(Locale.ENGLISH, "%02x99%02d%s",
                0x9e, 4,
                m_app.currentMapObj.getLowCrossString()
        );
        mLEGEEDevice.sendUserCommand(command);
    }

    public void saveCurtainAreaUpdate(byte[] data_user_command) {
        Log.d("Nice7", " saveCurtainAreaUpdate ");
        if (view_state != Control_View_State.Save_CurtainArea) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_CurtainArea");
            return;
        }

        hideProgress();
        // The state returns to Init_Done before the status is checked, so on failure the activity
        // stays editable rather than stuck in Save_CurtainArea.
        view_state = Control_View_State.Init_Done;
        if (mLEGEEDevice.data_user_command[3] == 1) {//成功
            Log.d("Nice7", "saveCurtainAreaUpdate Success");
            // The final step reloads combine data; addCombineData sees bQueryCombineFromEdit set
            // and reports the save as successful.
            queryCombineData();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveCurtainAreaUpdate error");
        }
    }

    public void saveCurtainArea() {
        Log.d("Nice7", " saveCurtainArea ");
        view_state = Control_View_State.Save_CurtainArea;
        showProgress("saveCurtainArea,請稍候...", 10000);
        // The prefix is "9e9903". The 03 matches the byte-2 value that routes this reply to
        // saveCurtainAreaUpdate.
        String command = String.format(Locale.ENGLISH, "%02x99%02d%s",
                0x9e, 3,
                m_app.currentMapObj.getCurtainString()
        );
        mLEGEEDevice.sendUserCommand(command);
    }

    public void onAddForbidden() {
        // Each add method places the new object at the map view's current center, makes it
        // mapView's active object, redraws the view and refreshes the hint text for its mode.
        PointF centerPt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addForbiddenArea(centerPt);
        mapView.invalidate();
        updateModeUI();
    }
    public void onAddCurtain() {
        PointF centerPt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addCurtainArea(centerPt);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddLowCross() {
        PointF centerPt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addLowCross(centerPt);
        mapView.invalidate();
        updateModeUI();
    }
    public void onAddVirtualWall() {
        PointF centerPt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addVirtualWall(centerPt);
        mapView.invalidate();
        updateModeUI();
    }


    public void addCombineData(byte[] data_user_command) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        // Combine data is processed first. Then the flag decides whether this was the initial
        // load, which moves on to the current map, or the end of a save.
        processCombineData(data_user_command);
        if (!bQueryCombineFromEdit) {
            doAskCurrentMapData();
        } else {
            eltadorReadyForNextTask();
            showMessage(m_app.getString("A5-4-3-300A08"));//儲存成功
        }
        bQueryCombineFromEdit = false;
    }

    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
    }

    public void addCurrentMapData(byte[] userCommand) {
        Log.d("Nice7", " addCurrentMapData>>");
        if (view_state == Control_View_State.Get_Current_Map_Data) {
            // A false result from eltador counts as a failed read. Once the retry counter passes 3
            // the load gives up and the view is made ready with whatever map is already held.
            if (eltador.addZoneMapData7(userCommand, m_app.nCurrentMapID)) {
                Log.d("Nice7", " addCurrentMapData<<");
                // 成功处理过程
                getCurrentMapSuccess();
            } else {
                // 失败处理过程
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

    public void getCurrentMapError() {
        startHeartbeat();
        eltadorReadyForNextTask();
    }

    public void getCurrentMapSuccess() {
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }


    public void addConfigData(byte[] config) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig newConfig = new MapInitConfig(config);
        // The first config received creates eltador's map objects. Later configs only replace the
        // stored config and never rebuild the map.
        if (!bSetMapConfig) {
            mapInitConfig = newConfig;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else {
            if (view_state == Control_View_State.Init_Done) {
                if (mapInitConfig.bCleaning != newConfig.bCleaning) {
                    mapInitConfig = newConfig;
                } else {
                    mapInitConfig = newConfig;
                }
                // Once loading is done, a config reporting bCleaning as 1 tells the user the
                // device is running.
                if (mapInitConfig.bCleaning == 1) {
                    showDeviceInRunning();
                }
            } else {
                mapInitConfig = newConfig;
            }
        }
    }
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch (view_state) {
            case Get_Current_Map_Data: {
                queryCurrentMap();
            }
            break;
            case Get_Combine_Data: {
                queryCombineData();
            }
            break;
        }
    }
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        // When the session check sends the user back to login, the timeout is not handled further.
        if (checkSessionAndBackLogin()) return;
        switch (view_state) {
            //获取当前地图数据
            case Get_Current_Map_Data:
            case Get_Combine_Data: {
                //例如：获取当前地图数据超时，或者获取组合数据超时。
                //重试，超过最大重试次数后交由父类处理
                nGetMapRetry++;
                // Map-loading timeouts share nGetMapRetry with addCurrentMapData's failure path.
                // Past nMaxRetryCount the base class handles the timeout.
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                } else {
                    //do retry
                    getMapRetry();
                }
            }
            break;
            default: {
                super.doProcessJobTimeout();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // The back key takes the same unsaved-change path as the toolbar's navigation button.
        checkWallChangeWithoutSave();
    }
    public void showPopMenu() {
        PopupMenu popupMenu = new PopupMenu(this, iv_edit);
        popupMenu.getMenuInflater().inflate(R.menu.map_wall_menu, popupMenu.getMenu());
        Menu menuNav = popupMenu.getMenu();
        MenuItem wallItem = menuNav.findItem(R.id.tv_wall);
        wallItem.setTitle(m_app.getString("A5-4-3-300T03"));
        MenuItem areaItem = menuNav.findItem(R.id.tv_area);
        areaItem.setTitle(m_app.getString("A5-4-3-300T04"));
        MenuItem curtainItem = menuNav.findItem(R.id.tv_curtain);
        curtainItem.setTitle(m_app.getString("A5-4-301T02"));//地毯
        MenuItem lowItem = menuNav.findItem(R.id.tv_lowcross);
        lowItem.setTitle(m_app.getString("A5-4-300T07"));//地缘虚拟墙

        // Each item adds one kind of draw object. Returning true marks every click as handled,
        // including an unmatched id.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.tv_wall:
                    {
                        onAddVirtualWall();
                    }
                        break;
                    case R.id.tv_area:
                    {
                        onAddForbidden();
                    }
                    break;
                    case R.id.tv_curtain:
                    {
                        onAddCurtain();
                    }
                    break;
                    case R.id.tv_lowcross:
                    {
                        onAddLowCross();
                    }
                    break;
                }
                return true;
            }
        });
        // Icons are added after the titles and listener are set and before the menu is shown.
        insertMenuItemIcons(this, wallItem);
        insertMenuItemIcons(this, areaItem);
        insertMenuItemIcons(this, curtainItem);
        insertMenuItemIcons(this, lowItem);
        popupMenu.show();
    }
    public void updateModeUI() {
        String title=null;
        // The hint key comes from currentMapObj's active object. Virtual walls and forbidden areas
        // share one key; with no active object, or a mode not listed, the hint is cleared.
        if (m_app.currentMapObj.activeDrawObj != null) {
            switch (m_app.currentMapObj.activeDrawObj.drawMode) {
                case VirtualWall: {
                    title = "A5-4-3-300A11";
                }
                break;
                case ForbiddenArea: {
                    title = "A5-4-3-300A11";
                }
                break;
                case CurtainArea: {
                    title = "A5-4-3-300A09";
                }
                break;
                case LowCross:
                {
                    title = "A5-4-3-300A12";
                }
                break;
            }
        }
        if (title!=null) {
            tvHit.setText(m_app.getString(title));
        } else {
            tvHit.setText("");
        }
    }
}
