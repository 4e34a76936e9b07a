/*
 * Lets the user place virtual walls, forbidden areas and, on devices that support it, curtain
 * areas on the current map, and save them to the device. onCreate builds the views and an eltador
 * object that shares the handler, map view and device; onResume restarts the base class's
 * view-state flow, which reaches doMainJob to load combine data or current-map data.
 * didReceiveData sends each device reply to its handler. A save runs as a chain of replies:
 * virtual walls, then forbidden areas, then curtains if supported, then a combine query. That last
 * reply ends the chain through bQueryCombineFromEdit. view_state gates which replies are accepted,
 * and nGetMapRetry is shared by the reply and timeout retry paths.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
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

public class MapWallActivity extends Nice7ControlModuleBaseActivity {
    TextView tv_save,tv_edit;
    ImageView iv_save, iv_edit,ivHelp;
    DrawScaleRulerView drawRulerView;
    Legee7EditMapView mapView;
    /**
     * Created in onCreate with the handler, map view and device; it loads map data, builds the
     * zone drawing and calls back through eltadorListener.
     */
    Legee7EltadorCurrentMap eltador;
    TextView tvHit;
    /**
     * Forwards each callback to the activity method of the same name, except showProgress, which
     * goes to showProgressEltador so view_state can follow the eltador task state first.
     */
    public EltadorListener eltadorListener=new EltadorListener() {
        @Override
        public void showProgress(String text, int delayTime) {
            showProgressEltador(text,delayTime);
        }

        @Override
        public void hideProgress() {
            MapWallActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            MapWallActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            MapWallActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            MapWallActivity.this.eltadorUpdateView();

        }

        @Override
        public void eltadorReadyForDynamic() {
            MapWallActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String text) {
            MapWallActivity.this.eltadorReadyForAsk(text);
        }

    };
    /**
     * Each constant's ordinal is sent as Message.what and turned back with values()[msg.what], so
     * reordering or inserting constants changes what existing senders trigger.
     */
    private enum handler_key {
        UPDATE_VIEW, UPDATE_UI
    }
    /**
     * Set to true only after a virtual-wall save succeeds. addCombineData then closes the edit
     * with a success message instead of going on to load current-map data. It is cleared in
     * doMainJob and after every handled combine reply.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * The help text is shown automatically at most once per activity instance, and only when the
     * stored WallShowHit value is 1.
     */
    boolean bFirstShowHitMsg = true,bNeedShowMsg=false;
    /**
     * Uses the looper of the thread that builds the activity, so messages posted from device
     * callbacks run UpdateView and UpdateUI on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a handler_key ordinal, because it indexes values() directly.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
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
    private void UpdateUI() {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is not rebuilt here; doRestart takes over and the rest of setup is
        // skipped.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_wall);
        m_app = (EltadorApplication) getApplication();

        initDevice();
        initView();
        initEvent();
        initLanguage();
        // eltadorReadyForNextTask writes 0 to this key after the first automatic display, so later
        // visits start with bNeedShowMsg false.
        bNeedShowMsg=new TinyDB(this).getInt("WallShowHit")==1;

        // Must come after initView and initDevice, because eltador is handed mapView,
        // drawRulerView and mLEGEEDevice, and these would still be null before then.
        eltador = new Legee7EltadorCurrentMap(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView=drawRulerView;

    }
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView=findViewById(R.id.rulerView);
        iv_save = (ImageView) findViewById(R.id.iv_save);
        ivHelp = (ImageView) findViewById(R.id.ivHelp);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        tv_save=findViewById(R.id.tv_save);
        tv_edit=findViewById(R.id.tv_edit);
        tvHit = (TextView) findViewById(R.id.tvHit);
        tvHit.setMovementMethod(new ScrollingMovementMethod());




    }
    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving is blocked while a progress that cannot be cancelled is showing;
                // otherwise unsaved edits are checked first.
                if (!isCanCancelProgress())
                    return;
                checkWallChangeWithoutSave();
            }
        });

        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isValidClick())
                    return;
                // Saving begins only if the docker is free; see checkDockerFree.
                checkDockerFree();
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress() )
                    return;

                showHitMessage();
            }
        });


        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v1) {
                if (isProgress() )
                    return;
                showPopMenu();
            }
        });

    }
    public void checkDockerFree()
    {
        // When eltador reports the docker busy, nothing is sent and only a message is shown.
        if (eltador.isDockerFree()) {
            saveVirtualWall();
        } else {
            showMessage(m_app.getString("A5-4-3-300A05"));
        }
    }
    public void checkWallChangeWithoutSave() {
        // When wall or forbidden data has changed, a confirm dialog is shown. Confirming restores
        // the saved wall data, so the edits are thrown away before finish. Without changes, the
        // activity only unselects and closes.
        if (m_app.currentMapObj.isWallForbiddenChange()) {

            final AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                    .setView(new EditText(MapWallActivity.this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Window window = dialog.getWindow();
            // The dialog's content is replaced with the alert_confirm layout after show(), and the
            // buttons below are looked up in that layout.
            window.setContentView(R.layout.alert_confirm);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView err_message = (TextView) window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A5-4-3-300A06"));
            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            llSure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();

                    eltador.unselectAll();
                    // Restoring before finish() keeps discarded edits out of currentMapObj, which
                    // is held by the application and outlives this activity.
                    m_app.currentMapObj.restoreWallData();
                    finish();

                }
            });
        } else {
            eltador.unselectAll();
            finish();
        }
    }
    private void initLanguage() {
        // The title, like the curtain menu item and save step, depends on whether the device
        // supports curtains for getFutureVersion().
        if (mLEGEEDevice.isSupportCurtain(getFutureVersion()))
            toolbar_title.setText(m_app.getString("A5-4-301T01"));
        else
            toolbar_title.setText(m_app.getString("A5-4-300T04"));

        tv_save.setText(m_app.getString("A5-400A42"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));
        tvHit.setText("");
    }
    protected void onResume() {
        super.onResume();
        // Each resume resets view_state to the network-status check, so the base class's flow runs
        // again and ends in doMainJob.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE disConnDevice) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(disConnDevice);
        // Coming online queues a device subscription on the base class handler; going offline
        // queues a disconnect.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE disConnDevice) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE onLineDevice) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(onLineDevice);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE controlDevice) {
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
        // A failed control request is recorded as a network state, and the UI is refreshed from
        // it.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the status fetch completes, only packets with sn 100 get through; all others are
        // dropped here.
        if (!bGetStatusOK && sn != 100) {
            return;
        }

        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());

        super.didReceiveData(result, device, dataMap, sn);


        // Each update flag is checked on its own, so one packet can trigger several handlers in
        // this order: config, wall, forbidden, curtain, zone map, combine.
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
            saveCurtainAreaUpdate(mLEGEEDevice.data_user_command);
        }
        if (mLEGEEDevice.isZoneMapDataUpdate()) {
            addCurrentMapData(mLEGEEDevice.data_user_command_binary);
        }
        if (mLEGEEDevice.isCombineDataUpdate()) {
            addCombineData(mLEGEEDevice.data_user_command_binary);
        }


        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        // The first accepted packet finishes the status fetch.
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    @Override
    public void doMainJob() {

        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        // A fresh load is never treated as a save's combine query, even if an earlier save chain
        // was interrupted.
        bQueryCombineFromEdit = false;
        if (isNeedReloadCombineData()) {
            queryCombineData();
        } else {
            doAskCurrentMapData();
        }
    }

    public void doAskCurrentMapData() {
        // If the application's current-map data is still valid, the cached map is split into zones
        // and loading ends without a device query.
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
    public void showProgressEltador(String text, int delayTime) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + text);
        // Only task states 10 and 9 change view_state; any other state leaves it as it is before
        // the progress is shown.
        switch (eltador.eltadorTaskState) {
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
        }

        showProgress(text, delayTime);
    }

    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(MapWallActivity.handler_key.UPDATE_VIEW.ordinal());
    }


    public void eltadorReadyForAsk(String text) {

    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
        updateModeUI();
    }

    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        // Clears eltador's bHasStaticMap flag when eltador reports it is ready to save.
        eltador.bHasStaticMap = false;
    }

    /**
     * Shared end point of every load and save path. It hides progress, marks the view Init_Done,
     * restarts the heartbeat, closes the eltador task, rebuilds the drawing and posts a redraw
     * through the handler.
     */
    public void eltadorReadyForNextTask() {
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();

        // The first completed load shows the help text if the stored setting asked for it, and
        // writes 0 so it is not shown automatically again.
        if (bFirstShowHitMsg&&bNeedShowMsg) {
            bFirstShowHitMsg = false;
            new TinyDB(this).putInt("WallShowHit",0);
            showHitMessage();
        }
    }
    public void showHitMessage()
    {
        showMessage(String.format("%s\n%s",m_app.getString("A5-4-3-300T01"),m_app.getString("A5-4-3-300T02")));
    }

    public void saveVirtualWallUpdate(byte[] backData) {
        Log.d("Nice7", " saveVirtualWallUpdate ");
        hideProgress();
        // Status byte 2 of the reply decides the result: 1 goes on to the forbidden-area save, any
        // other value stops the chain with an error message.
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveVirtualWallUpdate Success");
            bQueryCombineFromEdit = true;
            saveForbiddenArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveVirtualWallUpdate error");
        }
    }

    public void saveForbiddenAreaUpdate(byte[] backData) {
        Log.d("Nice7", " saveForbiddenAreaUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveForbiddenAreaUpdate Success");
            // After forbidden areas, curtain-capable devices also save curtains; others go
            // straight to the combine query that ends the save.
            if (mLEGEEDevice.isSupportCurtain(getFutureVersion())) {
                saveCurtainArea();
            } else {
                queryCombineData();
            }
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveForbiddenAreaUpdate error");
        }
    }

    public void saveForbiddenArea() {
        Log.d("Nice7", " saveForbiddenArea ");
        showProgress("saveForbiddenArea,請稍候...", 10000);

        // Command text is the code as two hex digits, then 99, then a two-digit mode, then the
        // area data. For 131 with b32BitData true this gives "839903" followed by
        // getForbiddenString().
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,
                "%02x99%02d%s"
                , 131, m_app.currentMapObj.b32BitData ? 3 : 1
                , m_app.currentMapObj.getForbiddenString()));
    }

    public void saveVirtualWall() {

        Log.d("Nice7", " saveVirtualWall ");

        // Selection is cleared and the view redrawn before the walls are serialized.
        eltador.unselectAll();
        eltadorUpdateView();

        showProgress("saveVirtualWall,請稍候...", 10000);

        // First command of the save chain. For example, 129 with b32BitData false gives "819901"
        // followed by getVirtualWallString(), and the device reply is handled in
        // saveVirtualWallUpdate.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,
                "%02x99%02d%s"
                , 129, m_app.currentMapObj.b32BitData ? 3 : 1
                , m_app.currentMapObj.getVirtualWallString()));


    }

    public void saveCurtainAreaUpdate(byte[] backData) {
        Log.d("Nice7", " saveCurtainAreaUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveCurtainAreaUpdate Success");
            // The curtain step is the last write; a successful reply re-reads combine data, and
            // addCombineData finishes the save.
            queryCombineData();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveCurtainAreaUpdate error");
        }
    }

    public void saveCurtainArea() {
        Log.d("Nice7", " saveCurtainArea ");
        showProgress("saveCurtainArea,請稍候...", 10000);

        // The mode field is fixed at 3 here whatever b32BitData is, so 158 always gives "9e9903"
        // followed by getCurtainString().
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,
                "%02x99%02d%s"
                , 158, 3
                , m_app.currentMapObj.getCurtainString()));
    }

    public void onAddForbidden() {
        // The new area is placed at the map view's center and becomes the active draw object, so
        // the hint text in updateModeUI matches it.
        PointF centerPt = mapView.getCenterPt();

        mapView.activeDrawObj = m_app.currentMapObj.addForbiddenArea(centerPt);
        mapView.invalidate();
        updateModeUI();

    }

    public void onAddVirtualWall() {
        PointF centerPt = mapView.getCenterPt();

        // Same as onAddForbidden, but adds a virtual wall to the shared map object.
        mapView.activeDrawObj = m_app.currentMapObj.addVirtualWall(centerPt);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddCurtain() {
        PointF centerPt = mapView.getCenterPt();

        // Same as onAddForbidden, but adds a curtain area; the menu offers it only on devices that
        // support curtains.
        mapView.activeDrawObj = m_app.currentMapObj.addCurtainArea(centerPt);
        mapView.invalidate();
        updateModeUI();
    }

    public void addCombineData(byte[] backData) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        // Combine replies are ignored unless a combine query is pending, so late or repeated
        // packets do not restart loading.
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }

        processCombineData(backData);

        // A combine reply during a normal load goes on to current-map data; one that ends a save
        // finishes loading and shows the saved message.
        if (!bQueryCombineFromEdit) {
            doAskCurrentMapData();
        } else {
            eltadorReadyForNextTask();

            showMessage(m_app.getString("A5-4-3-300A08"));
        }
        // Cleared in both branches, so the next combine reply is handled as a normal load.
        bQueryCombineFromEdit = false;
    }

    public void processCurrentToZone(){

        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
    }

    public void addCurrentMapData(byte[] byteData) {
        Log.d("Nice7", " addCurrentMapData>>");


        // Zone data counts only while a current-map query is pending.
        if (view_state == Control_View_State.Get_Current_Map_Data) {
            if (eltador.addZoneMapData7(byteData, m_app.nCurrentMapID)) {
                Log.d("Nice7", " addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                nGetMapRetry++;
                // Each failed parse increases nGetMapRetry and queries again. Starting from 0,
                // failures 1 to 3 re-query, and the fourth gives up through getCurrentMapError.
                if (nGetMapRetry > 3) {
                    Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                } else {
                    queryCurrentMap();
                }
            }


        }
    }
    public void getCurrentMapError()
    {

        // Loading still finishes on error, so the progress is hidden and the view is usable
        // without the current map.
        startHeartbeat();
        eltadorReadyForNextTask();

    }

    public void getCurrentMapSuccess()
    {
        startHeartbeat();
        processCurrentToZone();

        eltadorReadyForNextTask();

    }

    public void addConfigData(byte[] byteData) {
        Log.d("Nice7", " addConfigData()=>>");

        MapInitConfig mapInitConfig2 = new MapInitConfig(byteData);
        // The first config packet sets mapInitConfig, hands it to eltador and creates the map
        // object. Later packets only replace the stored config.
        if (!bSetMapConfig) {
            mapInitConfig = mapInitConfig2;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else if (view_state == Control_View_State.Init_Done) {
            if (mapInitConfig.bCleaning != mapInitConfig2.bCleaning) {

                mapInitConfig = mapInitConfig2;
            } else {
                mapInitConfig = mapInitConfig2;
            }
            // After loading, a config whose bCleaning is 1 makes the activity show that the device
            // is running.
            if (mapInitConfig.bCleaning == 1) {
                showDeviceInRunning();
            }
        } else {
            mapInitConfig = mapInitConfig2;
        }
    }
    @Override
    public void retryGetMapAction() {
        // The stream service is restarted before the query that matches view_state is sent again.
        // In any other state, nothing is re-queried.
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch (view_state) {
            case Get_Current_Map_Data:
                this.queryCurrentMap();
                break;
            case Get_Combine_Data:
                this.queryCombineData();
                break;
            default:

                break;
        }
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        // If the session check handles the timeout, no retry is made.
        if (checkSessionAndBackLogin())
            return;
        switch (view_state) {
            case Get_Combine_Data:
            case Get_Current_Map_Data:
                // Map-loading timeouts share nGetMapRetry with addCurrentMapData. Once the count
                // passes nMaxRetryCount, the base class timeout handling takes over.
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

    @Override
    public void onBackPressed()
    {
            // Unlike the toolbar button, back is not blocked during progress, and leaving goes
            // only through the unsaved-changes check.
            checkWallChangeWithoutSave();

    }

    public void showPopMenu() {
        PopupMenu popupMenu = new PopupMenu(this, iv_edit);

        popupMenu.getMenuInflater().inflate(R.menu.map_wall_menu_legee7, popupMenu.getMenu());
        Menu menuForbidden = popupMenu.getMenu();
        MenuItem item = menuForbidden.findItem(R.id.tv_wall);
        item.setTitle(m_app.getString("A5-4-3-300T03"));
        MenuItem item2 = menuForbidden.findItem(R.id.tv_area);
        item2.setTitle(m_app.getString("A5-4-3-300T04"));
        insertMenuItemIcons(this, item);
        insertMenuItemIcons(this, item2);
        MenuItem itemCurtain = menuForbidden.findItem(R.id.tv_curtain);
        // On devices without curtain support, the curtain item is removed from the menu, so
        // onAddCurtain cannot be reached from it.
        if (mLEGEEDevice.isSupportCurtain(getFutureVersion())) {
            itemCurtain.setTitle(m_app.getString("A5-4-301T02"));
            insertMenuItemIcons(this, itemCurtain);
        } else {
            menuForbidden.removeItem(R.id.tv_curtain);
        }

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
                }
                // Every menu click is reported as handled, including ids that match no case.
                return true;
            }
        });

        popupMenu.show();
    }

    public void updateModeUI() {
        String str = null;
        // The hint depends on the active draw object's mode: forbidden areas and walls share one
        // text, and curtains and low-cross areas have their own. With no active object or another
        // mode, the hint is cleared.
        if (m_app.currentMapObj.activeDrawObj != null) {
            switch (m_app.currentMapObj.activeDrawObj.drawMode) {
                case ForbiddenArea:
                case VirtualWall:
                    str = "A5-4-3-300A11";
                    break;
                case CurtainArea:
                    str = "A5-4-3-300A09";
                    break;
                case LowCross:
                    str = "A5-4-3-300A12";
                    break;
            }
        }
        if (str != null)
            tvHit.setText(m_app.getString(str));
        else
            tvHit.setText("");
    }
}
