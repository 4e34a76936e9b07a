/*
 * Lets the user tap rooms on the current map and give each one a clean mode and an
 * anti-entanglement flag for a schedule, then leave while keeping or discarding those edits.
 * Device replies arrive in didReceiveData, which passes the map config, combine data and
 * current-map binary to the eltador helper. The normal chain runs from combine data, to a
 * map-existence check, to the current-map fetch, and ends in eltadorReadyForNextTask, which
 * rebuilds and redraws the zones. The map view calls back here for drawing and taps; these go to
 * eltador and to the application's currentMapObj, which holds the room state. Combine and
 * current-map replies are ignored unless view_state matches their phase, and view updates from
 * callbacks are posted through a Handler as enum ordinals.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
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
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.RoomObj;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.concurrent.ConcurrentHashMap;

public class D8ScheduleRegionSelectActivity extends Nice7ControlModuleBaseActivity
        implements DrawMapViewListener {
    private static final String TAG = "D8Schedule";
    /**
     * Mode codes 0 to 7 are stored in RoomObj.nCleanMode, matched against it in enableTalentClean,
     * and passed to getCleanModeShortNameId to pick each tile's label.
     */
    private static final int CLEAN_MODE_STANDARD = 0; //标准模式
    private static final int CLEAN_MODE_STRONG = 1; //强劲模式
    private static final int CLEAN_MODE_ECO = 2; //安静模式
    private static final int CLEAN_MODE_PET = 3; //宠物模式
    private static final int CLEAN_MODE_KITCHEN = 4; //厨房模式
    private static final int CLEAN_MODE_POLISH = 5; //拖地模式
    private static final int CLEAN_MODE_RUG = 6; //地毯模式
    private static final int CLEAN_MODE_CUSTOMER = 7; //自定义模式

    LinearLayout toolbarView;
    ViewFlipper viewFliper;

    Legee7EditMapView mapView;
    LinearLayout okCancelView;

    Legee7EltadorScheduleRegClean eltador;
    DrawScaleRulerView drawRulerView;
    ImageView ivHelp;
    LinearLayout btnCancel, btnOK;
    TextView tvHit;

    /**
     * Mode chosen in the open mode dialog; it stays -1 until the first dialog opens.
     * enableTalentClean then seeds it from the tapped room, each tile click overwrites it, and
     * setModeOK copies it into the room.
     */
    int type = -1;
    int cleanMode = CLEAN_MODE_STANDARD;
    /**
     * Room the open mode dialog edits; it is set in showSelectModePage and written in setModeOK.
     */
    RoomObj setModeRoomObj = null;
    boolean bSendSaveRoom = false;
    boolean bFirstShowHitMsg = true;
    /**
     * bNeedShowMsg is loaded from storage in onCreate, and bFirstShowHitMsg limits the automatic
     * hint to one showing per activity instance.
     */
    boolean bNeedShowMsg = false;
    LinearLayout auto_area;
    ImageView iv_auto_clean;
    /**
     * The handler below indexes values()[msg.what], so only messages whose what is one of these
     * ordinals may be sent to it; any other value throws ArrayIndexOutOfBoundsException.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is not rebuilt here; the app is restarted through doRestart, and
        // onCreate returns before any view, listener or eltador setup runs.
        if (savedInstanceState !=null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        // 设置布局文件
        setContentView(R.layout.activity_d8_schedule_region_select);

        // 获取应用实例
        m_app = (EltadorApplication) this.getApplication();

        // 初始化设备
        initDevice();

        initView();

        initEvent();

        initLanguage();

        TinyDB db = new TinyDB(this);
        // A stored value of 1 enables the hint; eltadorReadyForNextTask writes 0 after showing it,
        // so the hint appears on only one launch.
        bNeedShowMsg = (db.getInt("RegionCleanShowHit")==1);
        // The bounds are read only for the log line below.
        Rect boundRect=mapView.bounds();
        Log.i(TAG,"縮放onCreate boundRect.width()="+boundRect.width()
                +"boundRect.height()="+boundRect.height());
        // eltador is handed mapView and handler, so it must be built after initView(). Its listener
        // is set before the device delivers any data that drives it.
        eltador = new Legee7EltadorScheduleRegClean(handler, mapView, mLEGEEDevice);
        eltador.m_Context =this;
        eltador.setListener(eltadorListener);


        eltador.drawRulerView = drawRulerView;
        // The map view listener is registered only after eltador exists, because draw(),
        // getBitmapSize(), getActiveArea() and tapHitTest() all go through eltador.
        mapView.setListener(this);
        okCancelView.setVisibility(View.VISIBLE);
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = findViewById(R.id.toolbar_title);

        mapView = findViewById(R.id.mapView);
        drawRulerView = findViewById(R.id.rulerView);
        iv_auto_clean =  findViewById(R.id.iv_auto_clean);
        tvHit = findViewById(R.id.tvHit);
        btnCancel = findViewById(R.id.llNo);
        btnOK = findViewById(R.id.llSure);
        initOkCancel(getWindow());
        okCancelView = findViewById(R.id.layout_okcancel);
        ivHelp = findViewById(R.id.ivHelp);
    }
    /**
     * Returns true only when data_status_work_state equals 5; every other state value gives false.
     */
    public boolean isInCharge(){
        return mLEGEEDevice.data_status_work_state == 5;
    }
    private void initEvent(){

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow and onBackPressed both lead to the same discard
                // confirmation, so neither leaves without asking.
                checkWallChangeWithoutSave();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application-wide bAreaCleanModeChange flag is raised only on the save path;
                // cancel leaves it unchanged.
                m_app.bAreaCleanModeChange = true;
                onScheduleSaveMode();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHitMessage();
            }
        });
    }

    /**
     * Clears the selection and restores the saved room data on the shared map object, which drops
     * any mode edits made in this screen.
     */
    public void checkRoomChangeWithoutSave() {
        m_app.currentMapObj.unselectAll();
        m_app.currentMapObj.restoreRoomData();
    }

    private void initLanguage(){
        toolbar_title.setText(m_app.getString("A5-201T11"));
        tvHit.setText("");
    }

    @Override
    protected void onResume() {
        // 每次回前台，都要确认网络状态
        super.onResume();
        view_state =Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device){
		Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Subscription is not done inline; SUBSCRIBE_DEVICE is posted to the base class
        // handlerNice, just as going offline posts DISCONNECT.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }
    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device){
		Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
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
    protected void deviceNotReadyForControl () {
		Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // super is not called; the failure is recorded in network_state and the UI is refreshed
        // from the device.
        network_state= Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData (GizWifiErrorCode result, GizWifiDevice device,
                                   ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Replies are dropped before super sees them unless status has already been fetched or sn
        // is 100. For example, with bGetStatusOK false, a reply with sn 100 is processed and then
        // getStatusFinish is called, while a reply with sn 7 is ignored.
        if(bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            // Each of the three update checks is independent, so one reply can trigger several.
            // Config is handled first, so on a reply that carries both config and zone data,
            // createMapObj7 has already run before the zone data is parsed.
            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }
            if(mLEGEEDevice.isZoneMapDataUpdate()) {
                // Zone and combine handling both read data_user_command_binary; which one uses it
                // depends on the update flags and on the view_state check inside each handler.
                addCurrentMapData(mLEGEEDevice.data_user_command_binary);
            }
            if (mLEGEEDevice.isCombineDataUpdate()) {
                addCombineData(mLEGEEDevice.data_user_command_binary);
            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK)
                getStatusFinish();
        }
    }

    @Override
    public void doMainJob(){
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        // view_state is set to Init_Done before branching. If combine data must be reloaded, its
        // reply carries the chain on through addCombineData instead of checkMapExist.
        view_state= Control_View_State.Init_Done;

        if (isNeedReloadCombineData()) {
            Log.d("Nice7", " testmode 重新載入combine data");
            queryCombineData();
        }
        else {
            Log.d("Nice7", " testmode 不需要重新載入combine data");
            checkMapExist();
        }
    }

    public void doAskCurrentMapData(){
        // When the application reports that the cached current map needs updating, it is fetched
        // and the reply lands in addCurrentMapData; otherwise the cached map is turned into zones
        // at once and the screen is finished.
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        }
        else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    public void UpdateView(){
        mapView.invalidate();
    }
    /**
     * Empty, so the UPDATE_UI messages posted from didReceiveData have no visible effect.
     */
    private void UpdateUI(){
    }

    public void queryCurrentMap(){
        askCurrentMapData();
    }

    public void showProgressEltador(String msg, int nTimeOut){
        Log.d("Nice7", " MainMap7Activity:showProgress " + msg);
        // eltador task state 10 maps to Get_Static_Map_Data and 9 maps to Quary_Static_Map; any
        // other value leaves view_state unchanged before the progress is shown.
        switch (eltador.eltadorTaskState){
            case 10: {
                view_state= Control_View_State.Get_Static_Map_Data;
                break;
            }
            case 9: {
                view_state= Control_View_State.Quary_Static_Map;
                break;
            }
        }
        showProgress(msg, nTimeOut);
    }

    public void eltadorUpdateView(){
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForDynamic(){
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    public void eltadorReadyForSave(){
        Log.d("Nice7", " eltadorReadyForSave ");

        eltador.bHasStaticMap = false;
    }

    /**
     * Common end of every fetch path, including a failed current-map fetch. Progress is hidden,
     * the phase returns to Init_Done, the heartbeat restarts, eltador closes its task and rebuilds
     * its draw data, and only then is a redraw posted.
     */
    public void eltadorReadyForNextTask() {
        hideProgress();
        view_state= Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();

        // The hint shows here only on the first arrival and only when storage enabled it; writing
        // 0 stops it on later launches, while the help icon can still show it at any time.
        if (bFirstShowHitMsg && bNeedShowMsg) {
            bFirstShowHitMsg = false;
            TinyDB db = new TinyDB(this);
            db.putInt("RegionCleanShowHit", 0);
            showHitMessage();
        }
    }

    public void showHitMessage() {
        String msg = String.format("%s\n%s", m_app.getString("A5-4-3-200T02"),
                m_app.getString("A5-4-3-200T03"));
         showMessage(msg);
    }

    /**
     * Replies that arrive outside the Get_Combine_Data phase are ignored, so a late or duplicate
     * combine reply cannot restart the chain.
     */
    public void addCombineData(byte[] data){
        Log.d("Nice7", " mainmap7-addCombineData ");
        if (view_state!= Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }

        processCombineData(data);
        m_app.currentMapObj.reinitRoomScheduleStatus();

        // A normal load continues to the current map when an area is being selected, and to the
        // map-existence check otherwise. A reload requested from editing skips both and finishes
        // directly.
        if (!bQueryCombineFromEdit) {
            if (m_app.isSelectAreaNow()) {
                doAskCurrentMapData();
            }
            else
                checkMapExist();
        }
        else
            eltadorReadyForNextTask();

        // Reset after every accepted reply, so the edit shortcut applies to one combine reply
        // only.
        bQueryCombineFromEdit = false;
    }

    public void checkMapExist() {
        // Having no map at all is checked before having no current map; each case ends the
        // activity through a dialog, and only when a current map exists does the fetch continue.
        if (m_app.isNoneMap()) {
            showMessageAndBack(m_app.getString("A5-201T15"));
        }
        else if(m_app.isNoneCurrentMap()) {
            showMessageAndBack(m_app.getString("A5-4-3-100A04"));
        }
        else
            doAskCurrentMapData();
    }

    protected void showMessageAndBack(String msg) {
        Log.d("Nice7", " showRebootFail");
        // The dialog is shown first and its window content is replaced afterwards, so every
        // findViewById must run after setContentView. The other dialogs in this class follow the
        // same order.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView message = window.findViewById(R.id.err_message);
        message.setText(msg);
        LinearLayout btn = window.findViewById(R.id.llSure);
        initOk(window);
        // Outside touches do not close this dialog; OK is the only exit, and it also finishes the
        // activity.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                D8ScheduleRegionSelectActivity.this.finish();
            }
        });

    }

    /**
     * eltador converts the current map into zones first, and then the map object sets up its
     * schedule clean-mode rooms, in that order.
     */
    public void processCurrentToZone(){
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
        m_app.currentMapObj.setupScheduleCleanModeRoom();
    }

    public void addCurrentMapData(byte[] data){
        Log.d("Nice7", " addCurrentMapData>>");
        if (view_state== Control_View_State.Get_Current_Map_Data) {
            // A failed parse increments nGetMapRetry and asks again. The first to third failures
            // re-query; the fourth makes the counter 4, which is greater than 3, so the error path
            // runs. Timeouts in doProcessJobTimeout increment the same counter.
            if (eltador.addZoneMapData7(data, m_app.nCurrentMapID)) {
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

    public void getCurrentMapError(){
        // Unlike the success path, this does not run processCurrentToZone, but the screen still
        // reaches Init_Done and redraws.
        startHeartbeat();
        eltadorReadyForNextTask();
    }

    public void getCurrentMapSuccess(){
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }

    public void addConfigData(byte[] data){
        Log.d("Nice7", " addConfigData()=>>");
        // The first config sets the map config on eltador and builds its map object. Every later
        // config, whichever branch it takes, only replaces the stored mapInitConfig.
        MapInitConfig conf = new MapInitConfig(data);
        if(!bSetMapConfig) {
            mapInitConfig = conf;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        }
        else if(view_state== Control_View_State.Init_Done) {
            if (mapInitConfig.bCleaning != conf.bCleaning) {
                mapInitConfig = conf;
            }
            else
                mapInitConfig = conf;
        }
        else mapInitConfig = conf;
    }

    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        // Only the two map-fetch phases re-issue a query; in any other phase the stream restart is
        // the only action.
        switch (view_state) {
            case Get_Current_Map_Data: {
                queryCurrentMap();
                break;
            }
            case Get_Combine_Data: {
                queryCombineData();
                break;
            }
        }
    }

    @Override
    public void doProcessJobTimeout() {

        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        // When the session check returns true, it has already handled the timeout, and nothing
        // else runs.
        if(checkSessionAndBackLogin()) {
            return;
        }
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
                // Both map-fetch phases share nGetMapRetry with addCurrentMapData. Once the count
                // passes nMaxRetryCount, the base class handles the timeout; until then
                // getMapRetry is called.
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                }
                else {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
        }
    }

    @Override
    public void deleteSelectDrawObj() {
    }

    @Override
    public void draw(Canvas canvas, RectF rect, PointF panPoint, float zoom) {
        eltador.draw(canvas, rect, panPoint, zoom);
    }

    @Override
    public Size getBitmapSize(){
        return eltador.getBitmapSize();
    }

    @Override
    public Rect getActiveArea(){
        return eltador.getActiveArea();
    }

    @Override
    public DrawObj tapHitTest(PointF panPoint) {
        // The hit test uses the map object's schedule clean-mode rooms. A hit opens the mode
        // dialog and a miss only redraws. The method always returns null, so the map view never
        // receives a selected object from here.
        RoomObj room = m_app.currentMapObj.tapHitScheduleCleanModeRoom(panPoint);
        if (room != null) {
            showSelectModePage(room);
        } else eltadorUpdateView();
        return null;
    }

    public void showSelectModePage(RoomObj room) {
        setModeRoomObj = room;
        // Outside touches do not close the mode dialog; only its OK or Cancel button does.
        AlertDialog dialog = new AlertDialog.Builder(D8ScheduleRegionSelectActivity.this).setView(new EditText(D8ScheduleRegionSelectActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.d8_mode_select_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initModeView(window);
        initModeLanguage();
        // The current room mode is highlighted and copied into type before the click handlers are
        // attached, so pressing OK without a tap keeps the room's existing mode.
        enableTalentClean(room.nCleanMode);
        initModeEvent();
        // Anti-entanglement is stored as 128 for on and 0 for off; any value other than 128 shows
        // as unchecked.
        cbAnti.setChecked(room.nAntiEntanglement == 128);
        LinearLayout btnCancel = window.findViewById(R.id.llNo);
        LinearLayout btnOK = window.findViewById(R.id.llSure);
        initOkCancel(window);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the room untouched; the next dialog reseeds type from its own
                // room.
                dialog.cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                setModeOK();
            }
        });
    }

    public void setModeOK() {
        // The chosen mode and the checkbox state, as 128 or 0, are written into the room first;
        // the schedule rooms are then set up again and a redraw is posted.
        setModeRoomObj.nCleanMode = type;
        setModeRoomObj.nAntiEntanglement = cbAnti.isChecked()? 128:0;
        m_app.currentMapObj.setupScheduleCleanModeRoom();
        eltadorUpdateView();
    }

    /**
     * These fields point at the views of the most recently opened mode dialog and are reassigned
     * by initModeView each time a dialog opens.
     */
    TextView tvNormal,tvHard,tvEco,tvPet,tvKitchen,tvPolish,tvDry;
    TextView tvCustom;
    LinearLayout hardView,normalView,ecoView,customView,petView , kitchenView,
            polishView,towlView;

    CheckBox cbAnti;
    TextView tvAnti, labelSetClean;

    private void initModeView(Window window) {
        tvNormal = window.findViewById(R.id.tv_normal);
        tvHard = window.findViewById(R.id.tv_hard);
        tvEco = window.findViewById(R.id.tv_eco);
        tvPet = window.findViewById(R.id.tv_pet);
        tvKitchen = window.findViewById(R.id.tv_kitchen);
        tvPolish = window.findViewById(R.id.tv_polish);
        tvDry = window.findViewById(R.id.tv_towl);
        tvCustom = window.findViewById(R.id.tv_custom);

        hardView = window.findViewById(R.id.layout_hard);
        normalView = window.findViewById(R.id.layout_normal);
        ecoView = window.findViewById(R.id.layout_silent);
        customView = window.findViewById(R.id.layout_custom);
        petView = window.findViewById(R.id.layout_pet);
        kitchenView = window.findViewById(R.id.layout_kitchen);
        polishView = window.findViewById(R.id.layout_polish);
        towlView = window.findViewById(R.id.layout_towl);

        labelSetClean = window.findViewById(R.id.labelSetClean);
        cbAnti = window.findViewById(R.id.cbAnti);
        tvAnti = window.findViewById(R.id.tvAnti);

    }

    private void initModeLanguage(){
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
        // With big font support, all eight mode labels are set to size 14.
        if (m_app.isSupportBigFontSize()) {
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

    private void initModeEvent(){
        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_STRONG;
                selectMode(v);
            }
        });
        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_STANDARD;
                selectMode(v);
            }
        });
        ecoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_ECO;
                selectMode(v);
            }
        });
        petView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_PET;
                selectMode(v);
            }
        });

        kitchenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_KITCHEN;
                selectMode(v);
            }
        });
        polishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_POLISH;
                selectMode(v);
            }
        });
        towlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_RUG;
                selectMode(v);
            }
        });
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_CUSTOMER;
                selectMode(customView);
            }
        });
    }

    /**
     * A value outside 0 to 7 highlights the standard tile, while type keeps the value that was
     * passed in.
     */
    private void enableTalentClean( int type) {
        disableAllUI();
        this.type = type;
        LinearLayout view = normalView;
        switch (type) {
            case CLEAN_MODE_STRONG:
                view = hardView;
                break;
            case CLEAN_MODE_STANDARD:
                view = normalView;
                break;
            case CLEAN_MODE_ECO:
                view = ecoView;
                break;
            case CLEAN_MODE_PET:
                view = petView;
                break;
            case CLEAN_MODE_KITCHEN:
                view = kitchenView;
                break;
            case CLEAN_MODE_POLISH:
                view = polishView;
                break;
            case CLEAN_MODE_RUG:
                view = towlView;
                break;
            case CLEAN_MODE_CUSTOMER:
                view = customView;
        }

        setLayoutSelected(view, true);
    }
    /**
     * Deselects all eight mode tiles so that only one can appear selected afterwards.
     */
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
     * Clears every tile, then highlights the tapped one; type has already been set by the click
     * handler.
     */
    private void selectMode(View view) {
        disableAllUI();
        setLayoutSelected(view, true);
    }
    /**
     * Both save and cancel exit through here, so the heartbeat is always stopped before the
     * activity finishes.
     */
    public void backScheduleSetting(){
        stopHeartbeat();
        finish();
    }

    /**
     * getSelectSchedule runs before unselectAll and restoreRoomData; after that, the steps match
     * the cancel path in onCancel.
     */
    public void onScheduleSaveMode(){
        m_app.currentMapObj.getSelectSchedule();
        m_app.currentMapObj.unselectAll();
        m_app.currentMapObj.restoreRoomData();
        backScheduleSetting();
    }

    @Override
    public void onBackPressed() {
        checkWallChangeWithoutSave();
    }

    /**
     * Asks whether to leave without saving. OK discards edits and finishes through onCancel, while
     * Cancel only closes the dialog and stays on the screen.
     */
    public void checkWallChangeWithoutSave() {
        AlertDialog dialog = new AlertDialog.Builder(D8ScheduleRegionSelectActivity.this).setView(new EditText(D8ScheduleRegionSelectActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = window.findViewById(R.id.tvTitle);
        title.setText("");
        TextView message = window.findViewById(R.id.err_message);
        message.setText(m_app.getString("A5-4-3-300A06"));
        initOkCancel(window);
        LinearLayout btnCancel = window.findViewById(R.id.llNo);
        LinearLayout btnOK = window.findViewById(R.id.llSure);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onCancel();
            }
        });
    }

    public void onCancel(){
        checkRoomChangeWithoutSave();
        backScheduleSetting();
    }
    /**
     * Empty; ask requests from eltador are not acted on in this screen.
     */
    public void eltadorReadyForAsk(String msg){

    }

    /**
     * Each callback forwards to the activity method of the same name. The calls are qualified with
     * the outer this, because an unqualified call inside the anonymous class would call the
     * listener method itself again.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String title, int nTimeOut) {
            showProgressEltador(title, nTimeOut);
        }

        @Override
        public void hideProgress() {
            D8ScheduleRegionSelectActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D8ScheduleRegionSelectActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            D8ScheduleRegionSelectActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            D8ScheduleRegionSelectActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            D8ScheduleRegionSelectActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String msg) {
            D8ScheduleRegionSelectActivity.this.eltadorReadyForAsk(msg);
        }

    };

    /**
     * When true, the next accepted combine reply skips the map checks and goes straight to
     * eltadorReadyForNextTask.
     */
    boolean bQueryCombineFromEdit = false;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * eltador callbacks from other threads post here and mapView.invalidate runs on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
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
}
