/*
 * Lets the user place virtual walls, forbidden areas, curtains, low-cross areas and carpets on the
 * device's current map, then save them to the device. On resume the base class's view-state flow
 * reaches doMainJob, which loads the combine data and/or the current map. Device replies arrive in
 * didReceiveData, which routes each kind to a handler that ignores it unless view_state matches
 * the step that asked for it. Loading ends in eltadorReadyForNextTask, which hides progress and
 * redraws. Saving starts from the OK button and runs as a chain where each reply sends the next
 * command, and leaving with unsaved changes first asks whether to discard them.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class D8RotateMapWallActivity extends Nice7ControlModuleBaseActivity {

    /**
     * Forwards every D8EltadorCurrentMap callback to the activity method of the same name. The
     * activity keeps the view-state logic, and the map object only signals progress.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String sMessage, int nTimeOut) {
            D8RotateMapWallActivity.this.showProgressEltador(sMessage, nTimeOut);
        }

        @Override
        public void hideProgress() {
            D8RotateMapWallActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D8RotateMapWallActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            D8RotateMapWallActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            D8RotateMapWallActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            D8RotateMapWallActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String string) {
            D8RotateMapWallActivity.this.eltadorReadyForAsk(string);
        }
    };
    /**
     * View references are filled by initView and must be set before initEvent attaches listeners
     * to them.
     */
    ImageView iv_edit, ivHelp;
    TextView tv_edit, tvHit;
    LegeeD8EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    /**
     * Map engine that owns parsing and drawing of the map data; it is created at the end of
     * onCreate, so any code that touches it before then would see null.
     */
    D8EltadorCurrentMap eltador;
    RelativeLayout layout_tool;
    LinearLayout btnCancel, btnOK;
    /**
     * Set to true just before a post-save combine query, so addCombineData ends the save with a
     * success message instead of going on to fetch the current map. addCombineData and doMainJob
     * reset it to false.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Limits the first-time hint to one showing per activity instance, even if
     * eltadorReadyForNextTask runs many times.
     */
    boolean bFirstShowHitMsg = true;
    /**
     * Read from the stored "WallShowHit" flag in onCreate; true only when that flag is 1.
     */
    boolean bNeedShowMsg = false;

    /**
     * Runs UI work on the thread that created the activity. msg.what must be an ordinal of
     * handler_key, because values()[msg.what] throws ArrayIndexOutOfBoundsException for any other
     * value.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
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
     * Reached through the UPDATE_VIEW message, so callers on any thread can ask for a redraw via
     * eltadorUpdateView.
     */
    public void UpdateView() {
        mapView.invalidate();
    }

    /**
     * On a restored instance the app restarts and nothing below runs. eltador is built last because
     * it needs both mapView from initView and mLEGEEDevice from initDevice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The early return skips super.onCreate, so no view or device setup happens for a restored
        // instance.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_rotate_map_wall);
        m_app = (EltadorApplication) this.getApplication();
        initDevice();
        initView();
        initEvent();
        initLanguage();
        TinyDB tinyDB = new TinyDB(this);
        // getInt returns 0 for a missing key, so the hint shows only once the flag has been stored
        // as 1 elsewhere.
        bNeedShowMsg = tinyDB.getInt("WallShowHit") == 1;
        eltador = new D8EltadorCurrentMap(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
    }

    /**
     * Must run after initDevice, since it reads m_app for the big-font check, and before the map
     * engine is built, which needs mapView.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = findViewById(R.id.toolbar_title);
        mapView = findViewById(R.id.mapView);
        drawRulerView = findViewById(R.id.rulerView);
        ivHelp = findViewById(R.id.ivHelp);
        iv_edit = findViewById(R.id.iv_edit);
        tv_edit = findViewById(R.id.tv_edit);
        tvHit = findViewById(R.id.tvHit);
        layout_tool = findViewById(R.id.layout_tool);
        btnCancel = findViewById(R.id.llNo);
        btnOK = findViewById(R.id.llSure);
        // Applies the shared OK/Cancel styling to the buttons in this window, as is done for the
        // confirm dialogs.
        initOkCancel(getWindow());
        tvHit.setMovementMethod(new ScrollingMovementMethod());
        if (m_app.isSupportBigFontSize()) {
            tv_edit.setTextSize(17f);
        }
    }

    private void initEvent() {
        // Toolbar back goes through the same unsaved-change check as the Cancel button and the
        // system back key, but only while progress may be cancelled.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCanCancelProgress()) {
                    checkWallChangeWithoutSave();
                }
            }
        });
        // OK does not save directly: checkDockerFree first confirms the docker position allows a
        // save.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidClick()) {
                    return;
                }
                checkDockerFree();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidClick()) {
                    return;
                }
                if (!isCanCancelProgress()) {
                    return;
                }
                checkWallChangeWithoutSave();
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress()) {
                    return;
                }
                showHitMessage();
            }
        });
        // Taps are ignored while a progress dialog is up, so no shape can be added in the middle
        // of a load or save.
        layout_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress()) {
                    return;
                }
                showPopMenu();
            }
        });
    }

    /**
     * Entry point of the save chain; when the docker check fails, only a message is shown and
     * view_state is left unchanged.
     */
    public void checkDockerFree() {
        if (eltador.isDockerFree()) {
            saveAllData();
        } else {
            showMessage(m_app.getString("A5-4-3-300A05"));
        }
    }

    /**
     * With unsaved wall changes, a confirm dialog appears; confirming restores the saved wall data
     * before finishing, so the edits are discarded. Without changes it only clears the selection
     * and finishes.
     */
    public void checkWallChangeWithoutSave() {
        if (m_app.currentMapObj.isWallForbiddenChangeD8()) {
            // The dialog is shown before its window content is replaced, since getWindow's content
            // and view lookups are made after show; the confirm layout then replaces the EditText
            // view.
            android.app.AlertDialog dialogDocker = new android.app.AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialogDocker.setCanceledOnTouchOutside(false);
            dialogDocker.show();
            android.view.Window window = dialogDocker.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);
            android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvTitle = window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView err_message = window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A5-4-3-300A06"));
            LinearLayout llNo = window.findViewById(R.id.llNo);
            LinearLayout llSure = window.findViewById(R.id.llSure);
            initOkCancel(window);
            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDocker.dismiss();
                }
            });
            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDocker.dismiss();
                    eltador.unselectAll();
                    m_app.currentMapObj.restoreWallDataD8();
                    D8RotateMapWallActivity.this.finish();
                }
            });
        } else {
            eltador.unselectAll();
            D8RotateMapWallActivity.this.finish();
        }
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-301T01"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));
        tvHit.setText("");
    }

    /**
     * Each resume restarts the view-state flow from the network check, which in turn reaches
     * doMainJob once the device is ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(legee);
        // Subscription is requested through handlerNice rather than done inline, so it runs as a
        // message after the base class has handled going online.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE legee) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(legee);
        // Disconnect is likewise queued on handlerNice after the base class handling.
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE legee) {
        Log.d("Nice7", " deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }

    @Override
    protected void deviceNotReadyForControl() {
        // Does not call super; it marks control as failed and lets updateUIByDevice reflect that
        // state.
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap,
                                  int sn) {
        // Until the first full status arrives (bGetStatusOK false), only replies with sn 100 are
        // processed. Once one gets through, getStatusFinish at the end of this method is called.
        if (!bGetStatusOK && sn != 100) {
            return;
        }
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);
        // Each check below may be true in the same reply; they are tested in order and every
        // matching handler runs, each guarding on its own view_state.
        if (mLEGEEDevice.isInitialMapConfigUpdate()) {
            // 特殊地圖配置
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }
        if (mLEGEEDevice.isSaveAllWallUpdate()) {
            // D8 存擋Start結果
            saveAllDataUpdate(mLEGEEDevice.data_user_command);
        }
        if (mLEGEEDevice.isSaveAllWallFinishUpdate()) {
            // D8 存擋結束結果
            sendAllWallDataUpdate(mLEGEEDevice.data_user_command);
        }
        if (mLEGEEDevice.isZoneMapDataUpdate()) {
            // 當前地圖資料
            addCurrentMapData(LEGEE.data_user_command_binary);
        }
        if (mLEGEEDevice.isCombineDataUpdate()) {
            // 合併檔資料
            addCombineData(LEGEE.data_user_command_binary);
        }
        // UI refresh is posted on each processed reply, after all data handlers have run.
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    /**
     * Picks the first load step: reload the combine data when needed, whose reply then fetches the
     * current map, or go straight to the current map.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        // Cleared so that the combine reply from this load continues to the current map instead of
        // ending as a save.
        bQueryCombineFromEdit = false;
        if (isNeedReloadCombineData()) {// 重讀合併檔
            queryCombineData();
        } else {
            // 否則直接查目前地圖
            doAskCurrentMapData();
        }
    }

    /**
     * When cached current-map data is still valid, it is turned into zones and the editor is made
     * ready without any device query.
     */
    public void doAskCurrentMapData() {
        // 檢查Current版本是否符合需求
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {// 需要讀取新的版本
            queryCurrentMap();
        } else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * Only eltador task states 9 and 10 change view_state here, to the static-map query and data
     * states; any other state keeps the current view_state and only shows progress.
     */
    public void showProgressEltador(String sMessage, int nTimeOut) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + sMessage);
        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
            default:
                break;
        }
        showProgress(sMessage, nTimeOut);
    }

    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForAsk(String string) {

    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
        updateModeUI();
    }

    /**
     * Clears the engine's static-map flag; no other work is done when the engine signals it is
     * ready to save.
     */
    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        eltador.bHasStaticMap = false;
    }

    /**
     * Common end of every load and of the post-save re-query: it returns view_state to Init_Done
     * and restarts the heartbeat. It then finishes the engine task, rebuilds the draw data and
     * posts a redraw.
     */
    public void eltadorReadyForNextTask() {
        // 先關閉等待資料的ProgressDialog，讓使用者可事件驅動
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        // The stored flag is written back to 0 before the hint shows, so later instances read
        // bNeedShowMsg as false and skip it.
        if (bFirstShowHitMsg && bNeedShowMsg) {
            bFirstShowHitMsg = false;
            TinyDB tinyDB = new TinyDB(this);
            tinyDB.putInt("WallShowHit", 0);
            showHitMessage();
        }
    }

    public void showHitMessage() {
        String strMsg = String.format("%s\n%s", m_app.getString("A5-4-3-300A01"), m_app.getString("A5-4-3-300T02"));
        showMessage(strMsg);
    }

    /**
     * Reply to saveVirtualWall; byte 2 of data_user_command equal to 1 counts as success and moves
     * on to the forbidden-area save.
     */
    public void saveVirtualWallUpdate(byte[] bData) {
        Log.d("Nice7", " saveVirtualWallUpdate ");
        if (view_state != Control_View_State.Save_Wall) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_Wall");
            return;
        }
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            // 存檔成功
            Log.d("Nice7", "saveVirtualWallUpdate Success");
            // Set here so that the combine query that ends this chain finishes in addCombineData
            // as a save.
            bQueryCombineFromEdit = true;
            saveForbiddenArea();
        } else {
            // 存檔失敗
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveVirtualWallUpdate error");
        }
    }

    /**
     * First step of the step-by-step save chain: virtual walls, then forbidden areas, then
     * low-cross, then curtains, each sent when the previous reply reports success.
     */
    public void saveVirtualWall() {
        Log.d("Nice7", " saveVirtualWall ");
        view_state = Control_View_State.Save_Wall;
        eltador.unselectAll();
        eltadorUpdateView();
        showProgress("saveVirtualWall,請稍候...", 16000);

        // The prefix is built from three fields: 129 as %02x gives "81", then "99", then 3 for
        // 32-bit data or 1 otherwise as %02d gives "03" or "01", so a 32-bit map sends "819903"
        // followed by the wall string.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s",
                129,
                m_app.currentMapObj.b32BitData ? 3 : 1, m_app.currentMapObj.getVirtualWallString()));
    }

    /**
     * Same pattern as the wall reply: success at byte 2 moves on to the low-cross save, and
     * failure shows the save-failed message and stops the chain.
     */
    public void saveForbiddenAreaUpdate(byte[] bData) {
        Log.d("Nice7", " Save_Forbidden ");
        if (view_state != Control_View_State.Save_Forbidden) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_Forbidden");
            return;
        }
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            // 存檔成功
            Log.d("Nice7", "saveForbiddenAreaUpdate Success");
            saveLowCrossArea();
        } else {
            // 存檔失敗
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveForbiddenAreaUpdate error");
        }
    }

    public void saveForbiddenArea() {
        Log.d("Nice7", " saveForbiddenArea ");
        view_state = Control_View_State.Save_Forbidden;
        showProgress("saveForbiddenArea,請稍候...", 10000);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s",
                131,
                m_app.currentMapObj.b32BitData ? 3 : 1, m_app.currentMapObj.getForbiddenString()));
    }

    /**
     * This reply reads its result from byte 3 of data_user_command, not byte 2.
     */
    public void saveLowCrossUpdate(byte[] bData) {
        Log.d("Nice7", " saveForbiddenAreaUpdate ");
        if (view_state != Control_View_State.Save_LowCross) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_LowCross");
            return;
        }
        hideProgress();
        if (mLEGEEDevice.data_user_command[3] == 1) {
            // 存檔成功
            Log.d("Nice7", "saveLowCrossUpdate Success");
            saveCurtainArea();
        } else {
            // 存檔失敗
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveLowCrossUpdate error");
        }
    }

    public void saveLowCrossArea() {
        Log.d("Nice7", " saveLowCrossArea ");
        view_state = Control_View_State.Save_LowCross;
        showProgress("saveLowCrossArea,請稍候...", 10000);
        // 158 as %02x gives "9e" and 4 as %02d gives "04", so the prefix is "9e9904"; the curtain
        // save uses the same first field with 3, giving "9e9903".
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s",
                158, 4, m_app.currentMapObj.getLowCrossString()));
    }

    /**
     * Last reply of the step chain; view_state returns to Init_Done before the result is checked,
     * so a failure leaves the screen usable. Success re-reads the combine data.
     */
    public void saveCurtainAreaUpdate(byte[] bData) {
        Log.d("Nice7", " saveCurtainAreaUpdate ");
        if (view_state != Control_View_State.Save_CurtainArea) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_CurtainArea");
            return;
        }
        hideProgress();
        view_state = Control_View_State.Init_Done;
        if (mLEGEEDevice.data_user_command[3] == 1) {
            // 存檔成功
            Log.d("Nice7", "saveCurtainAreaUpdate Success");
            queryCombineData();
        } else {
            // 存檔失敗
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveCurtainAreaUpdate error");
        }
    }

    public void saveCurtainArea() {
        Log.d("Nice7", " saveCurtainArea ");
        view_state = Control_View_State.Save_CurtainArea;
        showProgress("saveCurtainArea,請稍候...", 10000);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s",
                158, 3, m_app.currentMapObj.getCurtainString()));
    }

    /**
     * Each add method checks its own count limit, then places a new shape at the view centre,
     * makes it the active drawing object and updates the hint text.
     */
    public void onAddForbidden() {
        if (m_app.currentMapObj.isD8ForbiddenOverCount()) {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }
        PointF pt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addD8ForbiddenArea(pt);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddCurtain() {
        if (m_app.currentMapObj.isD8CurtainOverCount()) {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }
        PointF pt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addD8CurtainArea(pt);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddCarpet() {
        if (m_app.currentMapObj.isD8CarpetOverCount()) {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }
        PointF pt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addD8Carpet(pt);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddLowCross() {
        if (m_app.currentMapObj.isD8LowCrossOverCount()) {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }
        PointF pt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addD8LowCross(pt);
        mapView.invalidate();
        updateModeUI();
    }

    /**
     * Unlike the other shapes, virtual walls have no count check before being added.
     */
    public void onAddVirtualWall() {
        PointF pt = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addD8VirtualWall(pt);
        mapView.invalidate();
        updateModeUI();
    }

    /**
     * Reply to queryCombineData. After a load it goes on to the current map; after a save
     * (bQueryCombineFromEdit true) it ends the save and shows the saved message.
     */
    public void addCombineData(byte[] bData) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(bData);

        if (!bQueryCombineFromEdit) {
            doAskCurrentMapData();
        } else {
            eltadorReadyForNextTask();
            showMessage(m_app.getString("A5-4-3-300A08"));
        }
        bQueryCombineFromEdit = false;
    }

    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
    }

    /**
     * Replies for any other view_state are ignored. A reply the engine cannot parse triggers a new
     * query until the retry limit is passed.
     */
    public void addCurrentMapData(byte[] bData) {
        Log.d("Nice7", " addCurrentMapData>>");
        if (view_state != Control_View_State.Get_Current_Map_Data) {
            return;
        }
        if (eltador.addZoneMapData7(bData, m_app.nCurrentMapID)) {
            Log.d("Nice7", " addCurrentMapData<<");
            getCurrentMapSuccess();
        } else {
            nGetMapRetry++;
            // The limit is tested after incrementing: if the counter starts at 0, the fourth
            // failed reply makes it 4, which is greater than 3, and the load ends in
            // getCurrentMapError.
            if (nGetMapRetry > 3) {
                Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                getCurrentMapError();
            } else {
                queryCurrentMap();
            }
        }
    }

    /**
     * Even on failure the editor is made ready, only without converting the current map into
     * zones.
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
     * Only the first config received sets up the engine and builds its map object. Later configs
     * just replace mapInitConfig, and while idle (Init_Done) a config with bCleaning equal to 1
     * also shows the device-running notice.
     */
    public void addConfigData(byte[] bData) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig obj = new MapInitConfig(bData);
        if (!bSetMapConfig) { // 僅執行初次讀取
            mapInitConfig = obj;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
            return;
        }
        if (view_state == Control_View_State.Init_Done) {
            if (mapInitConfig.bCleaning != obj.bCleaning) {// 工作狀態有改變
                mapInitConfig = obj;
            } else {
                mapInitConfig = obj;
            }
            if (mapInitConfig.bCleaning == 1) {// 工作模式
                showDeviceInRunning();
            }
        } else {
            mapInitConfig = obj;
        }
    }

    /**
     * Restarts the stream service, then repeats only the query that matches view_state; in any
     * other state nothing is re-sent after the restart.
     */
    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();
        switch (view_state) {
            case Get_Combine_Data:
                queryCombineData();
                break;
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
        }
    }

    /**
     * checkSessionAndBackLogin runs first and may end the handling. Map-fetch timeouts are retried
     * until nGetMapRetry exceeds nMaxRetryCount; every other state gets the base timeout handling
     * straight away.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        if (checkSessionAndBackLogin()) {
            return;
        }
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
                break;
        }
    }

    /**
     * super is not called, so back closes the activity only through the finish in
     * checkWallChangeWithoutSave.
     */
    @Override
    public void onBackPressed() {
        checkWallChangeWithoutSave();
    }

    /**
     * Titles are set from the app's string table each time the menu is built. The carpet item is
     * shown only when the device supports carpets.
     */
    public void showPopMenu() {
        PopupMenu popupMenu = new PopupMenu(this, iv_edit);
        popupMenu.getMenuInflater().inflate(R.menu.map_wall_menu_d8, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        MenuItem tv_wall = menu.findItem(R.id.tv_wall);
        tv_wall.setTitle(m_app.getString("A5-4-3-300T03"));
        MenuItem tv_area = menu.findItem(R.id.tv_area);
        tv_area.setTitle(m_app.getString("A5-4-3-300T04"));
        MenuItem tv_curtain = menu.findItem(R.id.tv_curtain);
        tv_curtain.setTitle(m_app.getString("A5-4-301T02"));
        MenuItem tv_lowcross = menu.findItem(R.id.tv_lowcross);
        tv_lowcross.setTitle(m_app.getString("A5-4-300T07"));
        MenuItem tv_carpet = menu.findItem(R.id.tv_carpet);
        tv_carpet.setTitle(m_app.getString("A5-4-300T08"));

        MenuItem tv_combine = menu.findItem(R.id.tv_combine);
        tv_combine.setTitle(m_app.getString("A5-4-3-400T03"));
        MenuItem tv_split = menu.findItem(R.id.tv_split);
        tv_split.setTitle(m_app.getString("A5-4-3-400T02"));
        MenuItem tv_rename = menu.findItem(R.id.tv_rename);
        tv_rename.setTitle(m_app.getString("A5-300A40"));

        // Returning true marks every click as handled, including ids with no matching case.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.tv_wall:
                        onAddVirtualWall();
                        break;
                    case R.id.tv_area:
                        onAddForbidden();
                        break;
                    case R.id.tv_curtain:
                        onAddCurtain();
                        break;
                    case R.id.tv_lowcross:
                        onAddLowCross();
                        break;
                    case R.id.tv_carpet:
                        onAddCarpet();
                        break;
                    case R.id.tv_combine:
                        onCombine();
                        break;
                    case R.id.tv_split:
                        onSplit();
                        break;
                    case R.id.tv_rename:
                        onRename();
                        break;
                }
                return true;
            }
        });
        insertMenuItemIcons(this, tv_wall);
        insertMenuItemIcons(this, tv_area);
        insertMenuItemIcons(this, tv_curtain);
        insertMenuItemIcons(this, tv_lowcross);
        if (mLEGEEDevice.isSupportCarpet()) {
            insertMenuItemIcons(this, tv_carpet);
            tv_carpet.setVisible(true);
        } else {
            tv_carpet.setVisible(false);
        }
        insertMenuItemIcons(this, tv_combine);
        insertMenuItemIcons(this, tv_split);
        insertMenuItemIcons(this, tv_rename);
        MenuCompat.setGroupDividerEnabled(menu, true);
        popupMenu.show();
    }

    /**
     * The region mode is stored on the application object before gotoRegionProcessSetting, so it
     * is in place whether the page opens directly or after the discard dialog.
     */
    public void onRename() {
        m_app.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Region_Rename;
        gotoRegionProcessSetting();
    }

    public void onCombine() {
        m_app.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Region_Combine;
        gotoRegionProcessSetting();
    }

    public void onSplit() {
        m_app.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Region_Spilit;
        gotoRegionProcessSetting();
    }

    /**
     * Region editing opens only once there are no unsaved wall changes, or after the user agrees
     * to discard them.
     */
    public void gotoRegionProcessSetting() {
        if (m_app.currentMapObj.isWallForbiddenChangeD8()) {
            checkWallChangeWithoutSaveGotoMerge();
        } else {
            gotoRegionProcessPage();
        }
    }

    public void gotoRegionProcessPage() {
        Intent intent = new Intent(this, D8RegionProcessActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the active object from m_app.currentMapObj, not from mapView. Walls and forbidden
     * areas share one hint, and any other mode or no active object clears the hint text.
     */
    public void updateModeUI() {
        String msgName = null;
        if (m_app.currentMapObj.activeDrawObj != null) {
            switch (m_app.currentMapObj.activeDrawObj.drawMode) {
                case RotateVirtualWall:
                case RotateForbiddenArea:
                    msgName = "A5-4-3-300A11";
                    break;
                case RotateCurtain:
                    msgName = "A5-4-3-300A09";
                    break;
                case RotateLowCross:
                    msgName = "A5-4-3-300A12";
                    break;
                case RotateCarpet:
                    msgName = "A5-4-3-300A13";
                    break;
                default:
                    msgName = null;
                    break;
            }
        }
        if (msgName != null) {
            tvHit.setText(m_app.getString(msgName));
        } else {
            tvHit.setText("");
        }
    }

    /**
     * Starts the single-batch save: 161 as %02x gives "a1", so the command is "a199EE" on
     * carpet-capable devices and "a199" otherwise. The reply reaches saveAllDataUpdate through
     * didReceiveData.
     */
    public void saveAllData() {
        Log.d("Nice7", " saveAllData ");
        view_state = Control_View_State.Start_Save_All_Wall;
        eltador.unselectAll();
        eltadorUpdateView();
        showProgress("saveAllData,請稍候...", 10000);

        if (mLEGEEDevice.isSupportCarpet()) {
            mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99EE", 161));
        } else {
            mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99", 161));
        }
    }

    /**
     * After the start command is acknowledged, the wall data is sent; the reply content is not
     * checked here.
     */
    public void saveAllDataUpdate(byte[] bData) {
        Log.d("Nice7", " saveVirtualWallUpdate ");
        if (view_state != Control_View_State.Start_Save_All_Wall) {
            Log.d("Nice7", " view_state!=Control_View_State.Start_Save_All_Wall");
            return;
        }
        hideProgress();
        sendAllWallData();
    }

    public void sendAllWallDataUpdate(byte[] bData) {
        Log.d("Nice7", " sendAllWallDataUpdate ");
        if (view_state != Control_View_State.Send_Save_All_Wall) {
            Log.d("Nice7", " view_state!=Control_View_State.Send_Save_All_Wall");
            return;
        }
        hideProgress();
        // On success the combine file is re-queried, and its reply finishes the save through
        // eltadorReadyForNextTask.
        if (mLEGEEDevice.data_user_command[2] == 1) {
            // 存檔成功
            Log.d("Nice7", "sendAllWallDataUpdate Success");
            bQueryCombineFromEdit = true;
            queryCombineData();
        } else {
            // 存檔失敗
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "sendAllWallDataUpdate error");
        }
    }

    /**
     * Sends one binary command per shape type, with indices 0 to 3, and a fifth with index 4 only
     * when carpets are supported, matching the "EE" choice in saveAllData. Each string starts with
     * "55AA99" plus the type number 01 to 05.
     */
    public void sendAllWallData() {
        Log.d("Nice7", " sendAllWallData ");
        view_state = Control_View_State.Send_Save_All_Wall;
        showProgress("sendAllWallData,請稍候...", 10000);

        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9901%s",
                m_app.currentMapObj.getVirtualWallStringD8()), 0);
        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9902%s",
                m_app.currentMapObj.getForbiddenStringD8()), 1);
        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9903%s",
                m_app.currentMapObj.getCurtainStringD8()), 2);
        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9904%s",
                m_app.currentMapObj.getLowCrossStringD8()), 3);
        if (mLEGEEDevice.isSupportCarpet()) {
            mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9905%s",
                    m_app.currentMapObj.getCarpetStringD8()), 4);
        }
    }

    /**
     * Same dialog as checkWallChangeWithoutSave, but confirming discards the edits and opens the
     * region page instead of finishing.
     */
    public void checkWallChangeWithoutSaveGotoMerge() {
        android.app.AlertDialog dialogDocker = new android.app.AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialogDocker.setCanceledOnTouchOutside(false);
        dialogDocker.show();
        android.view.Window window = dialogDocker.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView err_message = window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-4-3-300A06"));
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDocker.dismiss();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDocker.dismiss();
                eltador.unselectAll();
                m_app.currentMapObj.restoreWallDataD8();
                gotoRegionProcessPage();
            }
        });
    }

    private void UpdateUI() {

    }

    /**
     * Message codes for the handler; the order matters because ordinals are sent as msg.what.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
    }
}
