/*
 * Lets the user give each room of a cleaning device's current map its own cleaning mode for a
 * schedule, then keep or discard those choices. onCreate builds the views and a
 * Legee7EltadorScheduleRegClean helper that holds the map drawing, and the map view routes its
 * draw, size and hit-test calls back through this activity. Device replies arrive in
 * didReceiveData and are split into config, combine and current-map data; view_state decides which
 * handler accepts a reply. Every load path ends in eltadorReadyForNextTask, which redraws the map.
 * Tapping a room opens a mode dialog, and the OK or cancel buttons save or restore the rooms in
 * m_app.currentMapObj and close the screen.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.RoomObj;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.concurrent.ConcurrentHashMap;

public class ScheduleRegionSelectActivity extends Nice7ControlModuleBaseActivity implements DrawMapViewListener {

    /**
     * Integer codes stored in RoomObj.nCleanMode through type; they run 0 to 7 without gaps, and
     * enableTalentClean maps each one back to the row it highlights.
     */
    private static final int CLEAN_MODE_STANDARD = 0;     //标准
    private static final int CLEAN_MODE_STRONG = 1;       //强力
    private static final int CLEAN_MODE_ECO = 2;          //安静
    private static final int CLEAN_MODE_PET = 3;          //宠物
    private static final int CLEAN_MODE_KITCHEN = 4;      //厨房
    private static final int CLEAN_MODE_POLISH = 5;       //抛光
    private static final int CLEAN_MODE_RUG = 6; //擦地
    private static final int CLEAN_MODE_CUSTOMER = 7;//自定义


    LinearLayout auto_area;
    ImageView iv_auto_clean;
    TextView tvHit;
    DrawScaleRulerView drawRulerView;
    Legee7EditMapView mapView;

    ImageView okBtn;
    ImageView cancelBtn;
    ImageView ivHelp;
    LinearLayout toolbarView;
    LinearLayout okCancelView;

    /**
     * Map data and drawing helper: draw, getBitmapSize and getActiveArea delegate to it, and it
     * reports progress back through eltadorListener.
     */
    Legee7EltadorScheduleRegClean eltador;


    ViewFlipper viewFliper;
    /**
     * Mode picked in the room dialog. enableTalentClean sets it to the room's current mode when
     * the dialog opens, so pressing OK without tapping a row writes the same mode back.
     */
    int type = -1;
    int cleanMode = CLEAN_MODE_STANDARD;

    TextView tvNormal;
    TextView tvHard;
    TextView tvEco;
    TextView tvPet;
    TextView tvKitchen;
    TextView tvPolish;
    TextView tvDry;
    TextView tvCustom;
    LinearLayout normalView;
    LinearLayout hardView;
    LinearLayout ecoView;
    LinearLayout customView;
    LinearLayout petView;
    LinearLayout kitchenView;
    LinearLayout polishView;
    LinearLayout towlView;
    ImageView btnOK;
    ImageView btnCancel;
    TextView labelSetClean;

    /**
     * Room whose mode dialog is open; only showSelectModePage sets it, and setModeOK writes type
     * into it.
     */
    RoomObj setModeRoomObj = null;
    boolean bSendSaveRoom = false;
    /**
     * The hint is shown once per activity at most, and only when the stored "RegionCleanShowHit"
     * value is 1; after it is shown the stored value becomes 0, so later launches skip it.
     */
    boolean bFirstShowHitMsg = true;
    boolean bNeedShowMsg = false;
    /**
     * Each callback forwards to the activity method of the same name. The qualified calls are
     * needed because an unqualified hideProgress() or similar inside this anonymous class would
     * resolve to the class's own method and call itself.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String msg, int nTye) {
            showProgressEltador(msg, nTye);
        }

        @Override
        public void hideProgress() {
            ScheduleRegionSelectActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            ScheduleRegionSelectActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForAsk(String msg) {
            ScheduleRegionSelectActivity.this.eltadorReadyForAsk(msg);
        }

        @Override
        public void eltadorReadyForSave() {
            ScheduleRegionSelectActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            ScheduleRegionSelectActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            ScheduleRegionSelectActivity.this.eltadorReadyForDynamic();
        }
    };

    /**
     * msg.what must be a handler_key ordinal, and values()[what] turns it back into the key. The
     * handler is created with the activity on the thread that builds it, so UpdateView runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (handler_key.values()[msg.what]) {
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
     * Ordinals serve as message codes (UPDATE_VIEW is 0, UPDATE_UI is 1), so reordering changes
     * which action a message triggers.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated from saved state, the screen is not rebuilt here: control
        // goes to EltadorAppCompatActivity.doRestart and nothing below runs.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_region_select);
        m_app = (EltadorApplication) getApplication();
        initDevice();
        initView();
        initEvent();
        initLanguage();
        // The hint flag is read before eltador exists, because eltadorReadyForNextTask checks it.
        TinyDB db = new TinyDB(this);
        bNeedShowMsg = db.getInt("RegionCleanShowHit") == 1;
        // eltador must come after initView and initDevice, because its constructor receives
        // mapView and mLEGEEDevice.
        eltador = new Legee7EltadorScheduleRegClean(handler, mapView, mLEGEEDevice);

        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
        // The map view's drawing callbacks all go through eltador, so the listener is attached only
        // after eltador exists and is configured.
        mapView.setListener(this);
        okCancelView.setVisibility(View.VISIBLE);
    }


    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);
        iv_auto_clean = (ImageView) findViewById(R.id.iv_auto_clean);
        tvHit = (TextView) findViewById(R.id.tvHit);
        okBtn = (ImageView) findViewById(R.id.btnok);
        cancelBtn = (ImageView) findViewById(R.id.btncancel);
        okCancelView = (LinearLayout) findViewById(R.id.layout_okcancel);
        ivHelp = (ImageView) findViewById(R.id.ivHelp);
    }


    /**
     * True only when the reported work state equals WORK_STATE_DOCKED.
     */
    public boolean isInCharge() {
        if (mLEGEEDevice.data_status_work_state == WORK_STATE_DOCKED )
            return true;
        else
            return false;
    }

    /**
     * The toolbar's back arrow asks before discarding. OK marks m_app.bAreaCleanModeChange and
     * saves. Cancel discards without asking, and help shows the hint again.
     */
    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkWallChangeWithoutSave();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_app.bAreaCleanModeChange = true;
                onScheduleSaveMode();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Unselects every room first, then restores the room data saved in currentMapObj, which drops
     * any mode changes made here.
     */
    public void checkRoomChangeWithoutSave() {
        //离开时恢复原来数据
        m_app.currentMapObj.unselectAll();
        m_app.currentMapObj.restoreRoomData();
    }


    private void initLanguage() {
        // Texts are looked up by key through m_app.getString; the hint label starts empty.
        toolbar_title.setText(m_app.getString("A5-201T11"));
        tvHit.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the base class's view-state sequence from the network check, so
        // data loading reruns after the screen returns.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Coming online queues a subscribe request on handlerNice, after the base class has
        // handled the change.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        // Only logs; this override does not call the base method.
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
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
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Records the failed control state so that updateUIByDevice shows it.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the status read has finished (bGetStatusOK false), only replies with sn 100 are
        // processed.
        if (!bGetStatusOK && sn != 100)
            return;
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());

        super.didReceiveData(result, device, dataMap, sn);

        // Each update flag is checked separately, so one report can feed several handlers. Config
        // goes first, so eltador already has a config when map data from the same report reaches
        // it.
        if (mLEGEEDevice.isInitialMapConfigUpdate())
            addConfigData(mLEGEEDevice.data_initial_map_config);

        // Zone and combine data both come from the shared LEGEE.data_user_command_binary buffer;
        // the view_state check inside each handler decides which one accepts it.
        if (mLEGEEDevice.isZoneMapDataUpdate())
            addCurrentMapData(LEGEE.data_user_command_binary);

        if (mLEGEEDevice.isCombineDataUpdate())
            addCombineData(LEGEE.data_user_command_binary);


        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

        // The first report that gets this far completes the status read, and after that every
        // report passes the gate above.
        if (!bGetStatusOK)
            getStatusFinish();
    }

    /**
     * Marks the screen initialised, then either asks the device for combine data (its reply goes
     * to addCombineData) or goes straight to checkMapExist.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        if (isNeedReloadCombineData()) {
            Log.d("Nice7", " testmode 重新載入combine data");
            queryCombineData();
        } else {
            Log.d("Nice7", " testmode 不需要重新載入combine data");
            checkMapExist();
        }
    }

    /**
     * When m_app reports that the cached current-map info is stale, the map is requested again and
     * its reply arrives in addCurrentMapData; otherwise the cached map is converted to zones and
     * loading finishes at once.
     */
    public void doAskCurrentMapData() {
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


    /**
     * eltador task states 10 and 9 are copied into view_state, so that replies and timeouts are
     * handled for those steps; any other task state leaves view_state as it is.
     */
    public void showProgressEltador(String message,int nType)
    {
        Log.d("Nice7"," MainMap7Activity:showProgress "+message);
        switch (eltador.eltadorTaskState) {
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
        }
        showProgress(message,nType);
    }

    public void eltadorUpdateView()
    {
        Log.d("Nice7"," MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForDynamic()
    {
        Log.d("Nice7"," eltadorReadyForDynamic ");
    }


    public void eltadorReadyForSave()
    {
        Log.d("Nice7"," eltadorReadyForSave ");
        // Clears eltador's static-map flag; nothing else happens when eltador is ready to save.
        eltador.bHasStaticMap=false;
    }

    /**
     * Common end point of every load path: cached map, fetched map, failed fetch and combine data
     * from edit. view_state is set back to Init_Done first, so late map replies fail the state
     * checks in addCombineData and addCurrentMapData. eltador then finishes its task and rebuilds
     * its draw data before the redraw is posted.
     */
    public void eltadorReadyForNextTask()
    {
        hideProgress();
        view_state=Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        if(bFirstShowHitMsg && bNeedShowMsg)
        {
            bFirstShowHitMsg = false;
            TinyDB db = new TinyDB(this);
            // The stored flag is cleared before the dialog is shown, so the hint does not return
            // on the next launch even if this one is dismissed.
            db.putInt("RegionCleanShowHit",0);
            showHitMessage();
        }
    }

    public void showHitMessage()
    {
        // Both hint texts are joined on two lines of one message.
        showMessage(String.format("%s\n%s",m_app.getString("A5-4-3-200T02"),m_app.getString("A5-4-3-200T03")));
    }

    public void eltadorReadyForAsk(String message)
    {

    }

    /**
     * When true, an accepted combine reply skips the map checks and finishes loading at once;
     * every accepted reply resets it to false.
     */
    boolean bQueryCombineFromEdit=false;

    public void addCombineData(byte[] data)
    {
        Log.d("Nice7"," mainmap7-addCombineData ");
        // Replies that arrive in any other state are dropped, because the same buffer also carries
        // zone map data.
        if(view_state!=Control_View_State.Get_Combine_Data)
        {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;//不是從這裡呼叫的不接
        }
        processCombineData(data);
        // Room schedule status is set up again from the new combine data before any map step runs.
        m_app.currentMapObj.reinitRoomScheduleStatus();
        //從編輯進來的會從準備主頁
        if(!bQueryCombineFromEdit)
        {
            // With a selected area in the data, the current map is fetched or reused directly.
            // Without one, checkMapExist first confirms that a map exists.
            if(m_app.isSelectAreaNow()) {
                //如果binary中有選取區域的話則取得當前地圖資訊
                doAskCurrentMapData();
            }
            else
            {
                checkMapExist();
            }
        }
        else {
            eltadorReadyForNextTask();
        }
        // Reset only on the accepted path; a dropped reply leaves the flag unchanged.
        bQueryCombineFromEdit=false;
    }

    /**
     * No map at all and no current map each show their own message and close the screen. Only when
     * a current map exists does loading continue.
     */
    public void checkMapExist()
    {
        if(m_app.isNoneMap())
        {
            showMessageAndBack(m_app.getString("A5-201T15"));
        }
        else if(m_app.isNoneCurrentMap()){
            showMessageAndBack(m_app.getString("A5-4-3-100A04"));
        }
        else
            doAskCurrentMapData();
    }

    /**
     * The only button dismisses the dialog and finishes the activity, so after this message the
     * screen always closes. Touching outside the dialog does not close it.
     */
    protected void showMessageAndBack(String strMessage) {
        Log.d("Nice7", " showRebootFail");
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        // The custom layout is set after show(), so it replaces the content AlertDialog installs
        // when it is shown. It is widened to full width on a transparent background so that only
        // the layout's own shapes appear.
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView errMessage = (TextView) window.findViewById(R.id.err_message);
        errMessage.setText(strMessage);

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * eltador turns the current map into zones first; the schedule clean-mode rooms are then set
     * up on the result.
     */
    public void processCurrentToZone()
    {
        Log.d("Nice7"," processCurrentToZone>>");
        eltador.processCurrentToZone();
        m_app.currentMapObj.setupScheduleCleanModeRoom();
    }

    public void addCurrentMapData(byte[] data)
    {
        Log.d("Nice7"," addCurrentMapData>>");
        // Map replies outside the Get_Current_Map_Data step are ignored.
        if(view_state!=Control_View_State.Get_Current_Map_Data)
            return;
        if(eltador.addZoneMapData7(data,m_app.nCurrentMapID))
        {
            Log.d("Nice7"," addCurrentMapData<<");
            getCurrentMapSuccess();
        }
        else
        {
            // Failed parses count in nGetMapRetry, which doProcessJobTimeout also uses. If it
            // starts at 0, the first three failures query again and the fourth gives up through
            // getCurrentMapError.
            nGetMapRetry++;
            if(nGetMapRetry>3)
            {
                Log.d("Nice7"," 取得當前地圖資料失敗3次 ");
                getCurrentMapError();
            }
            else
                queryCurrentMap();
        }
    }

    /**
     * Finishes loading without converting the map to zones, so the screen goes on with whatever
     * eltador already holds.
     */
    public void getCurrentMapError()
    {
        startHeartbeat();
        eltadorReadyForNextTask();
    }

    public void getCurrentMapSuccess()
    {
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }

    /**
     * Only the first config reaches eltador and builds its map object. Later configs only replace
     * mapInitConfig, and every branch below does the same assignment.
     */
    public void addConfigData(byte[] data) {
        Log.d("Nice7"," addConfigData()=>>");
        MapInitConfig newMapConfig = new MapInitConfig(data);
        if(!bSetMapConfig) {
            mapInitConfig=newMapConfig;
            bSetMapConfig=true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else {
            if(view_state==Control_View_State.Init_Done) {
                if(mapInitConfig.bCleaning!=newMapConfig.bCleaning)//清潔狀態改變
                    mapInitConfig=newMapConfig;//要看如何處理 ???
                else
                    mapInitConfig=newMapConfig;
            } else
                mapInitConfig=newMapConfig;
        }
    }

    @Override
    public void retryGetMapAction()
    {
        // The stream service is restarted in every state, but a query is sent again only for the
        // two map-loading steps.
        Log.d("Nice7"," 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch(view_state)
        {
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
        }
    }

    @Override
    public void doProcessJobTimeout()
    {
        Log.d("Nice7"," MainMap7Activity:doProcessJobTimeout");
        // When the session check sends the user back to login, the timeout is not handled further.
        if(checkSessionAndBackLogin())
            return;
        switch (view_state)
        {
            // Map-loading timeouts retry through getMapRetry until nGetMapRetry goes past
            // nMaxRetryCount, and then the base handler takes over; the counter is shared with
            // failed parses in addCurrentMapData.
            case Get_Current_Map_Data:
            case Get_Combine_Data:
                nGetMapRetry++;
                if(nGetMapRetry>nMaxRetryCount)
                    super.doProcessJobTimeout();
                else
                    getMapRetry();
                break;
            default:
                super.doProcessJobTimeout();
                break;
        }
    }


    /**
     * DrawMapViewListener calls from mapView are passed through to eltador, which holds the map
     * bitmap and its geometry.
     */
    @Override
    public void draw(final Canvas gc, RectF rcBitmap, PointF pTrans, float dScale) {
        eltador.draw(gc,rcBitmap,pTrans,dScale);
    }

    @Override
    public Size getBitmapSize() {
        return eltador.getBitmapSize();
    }

    @Override
    public Rect getActiveArea() {
        return eltador.getActiveArea();
    }

    @Override
    public void deleteSelectDrawObj() {

    }


    /**
     * Asks currentMapObj for the schedule room under the tap. A hit opens that room's mode dialog,
     * and a miss just redraws. It always returns null, so the map view never receives a DrawObj
     * from this screen.
     */
    @Override
    public DrawObj tapHitTest(PointF ppTap) {
        RoomObj obj=m_app.currentMapObj.tapHitScheduleCleanModeRoom(ppTap);
        if(obj!=null) {
            showSelectModePage(obj);
        }else
            eltadorUpdateView();
        return null;
    }

    /**
     * The dialog's row views are looked up again on every open, so the fields always point at the
     * newest dialog. They must be bound before the texts, highlight and listeners use them. The no
     * button closes the dialog without changes; the sure button closes it and then applies type.
     */
    public void showSelectModePage(RoomObj roomObj) {
        setModeRoomObj=roomObj;
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.mode_select_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initModeView(window);
        initModeLanguage();
        enableTalentClean(roomObj.nCleanMode);
        initModeEvent();
        //向Dialog中添加組件
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dialog.cancel();
                setModeOK();
            }
        });
    }

    /**
     * Example: a room with mode 0 where the user taps the pet row ends with type 3, so nCleanMode
     * becomes 3. The rooms are then set up again and redrawn.
     */
    public void setModeOK()
    {
        setModeRoomObj.nCleanMode=type;
        m_app.currentMapObj.setupScheduleCleanModeRoom();
        eltadorUpdateView();
    }

    /**
     * Some IDs differ from the field names: ecoView is layout_silent, and tvDry and towlView use
     * the towl IDs.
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
    }


    private void initModeLanguage() {
        tvNormal.setText(m_app.getString("A5-201T03"));
        tvHard.setText(m_app.getString("A5-201T04"));
        tvEco.setText(m_app.getString("A5-201T05"));
        tvPet.setText(m_app.getString("A5-201T06"));
        tvKitchen.setText(m_app.getString("A5-201T14"));
        tvPolish.setText(m_app.getString("A5-201T08"));
        tvDry.setText(m_app.getString("A5-201T09"));
        tvCustom.setText(m_app.getString("A5-201T10"));
        labelSetClean.setText(m_app.getString("A5-201C02"));
    }

    /**
     * Each row sets type to its own constant, clears every highlight, then turns itself white, so
     * exactly one row stays highlighted after a tap.
     */
    private void initModeEvent() {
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
     * type is set even when position matches none of the eight constants. In that case no row is
     * highlighted, and OK writes the same value back.
     */
    private void enableTalentClean(int position){
        disableAllUI();
        type = position;
        if (position == CLEAN_MODE_STANDARD) {
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (position == CLEAN_MODE_STRONG) {
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (position == CLEAN_MODE_ECO) {
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (position == CLEAN_MODE_PET) {
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (position == CLEAN_MODE_KITCHEN) {
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (position == CLEAN_MODE_POLISH) {
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (position == CLEAN_MODE_RUG) {
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (position == CLEAN_MODE_CUSTOMER) {
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }


    /**
     * Returns all eight rows to the settingbk colour; the other mode methods call this before they
     * highlight one row.
     */
    private void disableAllUI(){
        hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
    }



    public void backScheduleSetting(){
        // The heartbeat is stopped before the activity finishes.
        stopHeartbeat();
        finish();
    }


    public void onScheduleSaveMode() {
        // The schedule is read while the rooms still carry the modes chosen here, before
        // unselectAll and restoreRoomData reset them.
        m_app.currentMapObj.getSelectSchedule();
        m_app.currentMapObj.unselectAll();
        m_app.currentMapObj.restoreRoomData();
        backScheduleSetting();
    }


    /**
     * Back goes to the confirm dialog without calling the base method, so the back key alone never
     * closes the screen.
     */
    @Override
    public void onBackPressed(){
        checkWallChangeWithoutSave();
    }
    /**
     * No keeps the user on the screen; sure discards the room changes through onCancel and closes.
     */
    public void checkWallChangeWithoutSave() {
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView errMessage = (TextView) window.findViewById(R.id.err_message);
        errMessage.setText(m_app.getString("A5-4-3-300A06"));
        //向Dialog中添加組件
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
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
                onCancel();
            }
        });
    }
    /**
     * Rooms are restored before the screen closes, so unsaved mode choices are dropped.
     */
    public void onCancel(){
        checkRoomChangeWithoutSave();
        backScheduleSetting();
    }




    private void UpdateUI()
    {


    }


    /**
     * Reached only through UPDATE_VIEW messages, so each redraw request from eltador or from a tap
     * runs on the handler's thread.
     */
    public void UpdateView()
    {
        // Invalidating makes the view call back into draw, which delegates to eltador.
        mapView.invalidate();
    }




}
