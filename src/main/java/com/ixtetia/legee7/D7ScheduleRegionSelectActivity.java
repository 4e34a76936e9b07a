/*
 * Lets the user tap rooms on the current cleaning map and give each one a clean mode and an
 * anti-entanglement flag for a schedule, then save or discard those choices. On resume, the base
 * class's view-state machine checks the device and reaches doMainJob. That either reloads combine
 * data or checks that maps exist, then loads the current map if needed, converts it to zones and
 * ends in eltadorReadyForNextTask, which hides progress, starts the heartbeat and redraws. Device
 * packets arrive in didReceiveData and go to addConfigData, addCurrentMapData or addCombineData,
 * and each acts only in its matching view_state. Drawing and hit tests come from mapView through
 * DrawMapViewListener and are forwarded to eltador or m_app.currentMapObj.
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

/**
 * Implements DrawMapViewListener so that mapView calls draw, getBitmapSize, getActiveArea and
 * tapHitTest here; each of them forwards to eltador or to the shared map object on m_app.
 */
public class D7ScheduleRegionSelectActivity extends Nice7ControlModuleBaseActivity  implements DrawMapViewListener
{

    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    ImageView iv_auto_clean;
    TextView tvHit;

    ImageView cancelBtn, okBtn,ivHelp;
    LinearLayout okCancelView;

    LinearLayout toolbarView, auto_area;
    LinearLayout normalView;
    LinearLayout hardView;
    LinearLayout ecoView;
    LinearLayout petView;
    LinearLayout kitchenView;
    LinearLayout polishView;
    LinearLayout towlView;
    LinearLayout customView;

    ImageView btnCancel;
    ImageView btnOK;


    TextView tvNormal;
    TextView tvHard;
    TextView tvEco;
    TextView tvPet;
    TextView tvKitchen;
    TextView tvPolish;
    TextView tvDry;
    TextView labelSetClean;
    CheckBox cbAnti;
    TextView tvAnti;

    TextView tvCustom;
    /**
     * Clean mode highlighted in the open mode dialog. enableTalentClean seeds it from the tapped
     * room, each option click overwrites it, and setModeOK copies it into the room; it stays -1
     * until a dialog has opened.
     */
    int type = -1;
    /**
     * These values are passed to getCleanModeShortNameId for labels, stored in RoomObj.nCleanMode,
     * and matched by enableTalentClean to the option layouts; a value outside 0 to 7 highlights no
     * option.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 0x1;
    private static final int CLEAN_MODE_ECO = 0x2;
    private static final int CLEAN_MODE_PET = 0x3;
    private static final int CLEAN_MODE_KITCHEN = 0x4;
    private static final int CLEAN_MODE_POLISH = 0x5;
    private static final int CLEAN_MODE_RUG = 0x6;
    private static final int CLEAN_MODE_CUSTOMER = 0x7;

    int cleanMode = CLEAN_MODE_STANDARD;
    /**
     * Room whose mode dialog was opened most recently; setModeOK writes the chosen mode and flag
     * into this object.
     */
    RoomObj setModeRoomObj = null;


    Legee7EltadorScheduleRegClean eltador;
    ViewFlipper viewFliper;

    boolean bSendSaveRoom = false;
    /**
     * Together with bNeedShowMsg, limits the help hint to one automatic showing per activity, and
     * only when the stored preference asked for it.
     */
    boolean bFirstShowHitMsg = true;


    boolean bNeedShowMsg = false;

    /**
     * Forwards each eltador callback to the activity method of the same name, except showProgress,
     * which goes to showProgressEltador so that view_state can follow the eltador task state.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String message, int nTimeOut) {

            showProgressEltador(message, nTimeOut);

        }

        @Override
        public void hideProgress() {
            D7ScheduleRegionSelectActivity.this.hideProgress();

        }

        @Override
        public void eltadorReadyForDynamic() {
            D7ScheduleRegionSelectActivity.this.eltadorReadyForDynamic();

        }
        @Override
        public void eltadorReadyForNextTask() {
            D7ScheduleRegionSelectActivity.this.eltadorReadyForNextTask();

        }

        @Override
        public void eltadorReadyForSave() {
            D7ScheduleRegionSelectActivity.this.eltadorReadyForSave();
        }
        @Override
        public void eltadorReadyForAsk(String message) {
            D7ScheduleRegionSelectActivity.this.eltadorReadyForAsk(message);
        }

        @Override
        public void eltadorUpdateView() {
            D7ScheduleRegionSelectActivity.this.eltadorUpdateView();


        }
    };

    /**
     * Each constant's ordinal is used as Message.what when posting to handler, and handler maps it
     * back with values().
     */
    private enum handler_key {
        UPDATE_VIEW(),
        UPDATE_UI()
    }

    /**
     * When true, addCombineData skips the map-existence and current-map checks and goes straight
     * to eltadorReadyForNextTask; it is reset to false after every accepted combine packet.
     */
    boolean bQueryCombineFromEdit = false;

    /**
     * Carries view work requested from eltador callbacks and didReceiveData onto the looper of the
     * thread that built the activity; a message whose what is not 0 or 1 would throw in
     * values()[msg.what].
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
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A restored instance is not rebuilt: doRestart is called and onCreate returns before
        // super.onCreate or any view setup runs.
        if (savedInstanceState != null) {
            doRestart(D7ScheduleRegionSelectActivity.this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d7_schedule_region_select);
        m_app = (EltadorApplication)getApplication();

        initDevice();
        initView();
        initEvent();
        initLanguage();

        // A stored value of 1 under RegionCleanShowHit makes eltadorReadyForNextTask show the help
        // hint once; it then writes 0 so later visits skip it.
        TinyDB tinyDB = new TinyDB(this);
        int region = tinyDB.getInt("RegionCleanShowHit");
        bNeedShowMsg = region == 1;

        // The eltador object is created after initDevice and initView because it takes mLEGEEDevice
        // and mapView.
        eltador = new Legee7EltadorScheduleRegClean(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;

        // Registered only after eltador exists, because every draw and size callback from mapView
        // is forwarded to eltador.
        mapView.setListener(this);
        okCancelView.setVisibility(View.VISIBLE);

    }
    /**
     * True only when the device's data_status_work_state equals 5.
     */
    public boolean isInCharge() {
        return mLEGEEDevice.data_status_work_state == 5;
    }
    private void initView() {
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.toolbar_title = (TextView)findViewById(R.id.toolbar_title);

        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);

        iv_auto_clean = (ImageView) findViewById(R.id.iv_auto_clean);
        tvHit = (TextView) findViewById(R.id.tvHit);

        okBtn = (ImageView) findViewById(R.id.btnok);
         cancelBtn = (ImageView) findViewById(R.id.btncancel);
        okCancelView = (LinearLayout) findViewById(R.id.layout_okcancel);
        ivHelp = (ImageView)findViewById(R.id.ivHelp);
    }

    private void initEvent() {

        // The toolbar navigation button and onBackPressed both open the same discard confirmation
        // instead of leaving directly.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkWallChangeWithoutSave();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sets the shared bAreaCleanModeChange flag on the application object before the
                // selections are saved and the screen closes.
                m_app.bAreaCleanModeChange = true;

                onScheduleSaveMode();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCancel();
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showHitMessage();
            }
        });
    }

    /**
     * Discards unsaved edits by clearing the selection and restoring room data on the shared map
     * object; onCancel calls it before finishing.
     */
    public void checkRoomChangeWithoutSave() {

        m_app.currentMapObj.unselectAll();
        m_app.currentMapObj.restoreRoomData();
    }
    @Override
    public void deleteSelectDrawObj() {

    }
    /**
     * The hint text view is cleared here because the hint is shown in a dialog by showHitMessage
     * instead.
     */
    private void initLanguage() {
        this.toolbar_title.setText(m_app.getString("A5-201T11"));
        this.tvHit.setText("");

    }

    /**
     * Every resume restarts the base class's state machine from the network-status check, so the
     * load sequence runs again after returning to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    /**
     * After the base handling, asks handlerNice to subscribe to the device.
     */
    @Override
    protected void deviceGotoOnline(LEGEE mZCDevice) {
        Log.d("Nice7"," deviceGotoOnline");
        super.deviceGotoOnline(mZCDevice);
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE mZCDevice) {
        Log.d("Nice7"," deviceBackOnline");
    }

    /**
     * After the base handling, asks handlerNice to disconnect.
     */
    @Override
    protected void deviceGotoOffline(LEGEE mZCDevice) {
        Log.d("Nice7"," deviceGotoOffline");
        super.deviceGotoOffline(mZCDevice);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE mZCDevice) {
        Log.d("Nice7"," deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7"," MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();

    }

    /**
     * Marks control as failed and refreshes the device UI; no map loading follows from this path.
     */
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7"," MainControlActivity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();

    }

    /**
     * Packets are ignored until the status query has finished, except the one with sn 100. The
     * three update flags are checked independently, so a single packet can feed config, zone map
     * and combine handlers in that order before UPDATE_UI is posted.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);

            if (this.mLEGEEDevice.isInitialMapConfigUpdate()){
                addConfigData(this.mLEGEEDevice.data_initial_map_config);
            }
            if ( this.mLEGEEDevice.isZoneMapDataUpdate() ){
                addCurrentMapData(mLEGEEDevice.data_user_command_binary);
            }
            if (this.mLEGEEDevice.isCombineDataUpdate())
            {
                addCombineData(mLEGEEDevice.data_user_command_binary);
            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            // Reached only for the sn 100 packet that arrives before bGetStatusOK is set, so
            // getStatusFinish runs once for the first status reply.
            if (!bGetStatusOK)
                getStatusFinish();

        }
    }

    /**
     * Entry point once the device is ready; view_state is set to Init_Done first, and the query
     * methods then move it to their own states.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob "+view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        if(isNeedReloadCombineData()){
            Log.d("Nice7", " testmode 重新載入combine data");
            queryCombineData();
        }
        else{
            Log.d("Nice7", " testmode 不需要重新載入combine data");
            checkMapExist();
        }
    }
    /**
     * Uses the map data already held by m_app when isNeedUpdateCurrentMapData says it is current,
     * going straight to zone conversion and the final step without a device query.
     */
    public void doAskCurrentMapData() {

        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        }else{
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }
    public void queryCurrentMap() {

        askCurrentMapData();

    }

    /**
     * Only eltador task states 10 and 9 change view_state, to Get_Static_Map_Data and
     * Quary_Static_Map; other states just show progress.
     */
    public void showProgressEltador(String message, int nTimeOut) {
        Log.d("Nice7", " MainMap7Activity:showProgress "+message);
        // Only eltador task states 10 and 9 move view_state. Any other state shows progress and
        // leaves view_state as it is.
        switch(eltador.eltadorTaskState) {
            case (10):
                view_state =  Control_View_State.Get_Static_Map_Data ;
                break;
            case (9):
                view_state =  Control_View_State.Quary_Static_Map ;
                break;
        }
        showProgress(message, nTimeOut);

    }

    /**
     * Posts UPDATE_VIEW instead of invalidating directly, so callers on any thread can request a
     * redraw; UpdateView then invalidates mapView, which calls draw.
     */
    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForAsk(String updateMessage)
    {

    }


    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    /**
     * Clears eltador's static-map flag and does nothing else on this screen.
     */
    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");

        eltador.bHasStaticMap = false;


    }
    /**
     * Common end point for success, failure and the cached path. stateFinish runs before
     * processUpdateDrawView7 and the redraw request, so drawing uses the finished task's data; the
     * hint check runs last.
     */
    public void eltadorReadyForNextTask(){
        hideProgress();

        view_state = Control_View_State.Init_Done;
        startHeartbeat();

        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        if (bFirstShowHitMsg && bNeedShowMsg){
            bFirstShowHitMsg = false;
            TinyDB tinyDB = new TinyDB(this);
            tinyDB.putInt("RegionCleanShowHit", 0);
            showHitMessage();
        }

    }

    /**
     * Joins the two hint strings on separate lines in one message.
     */
    public void showHitMessage(){
        showMessage(String.format("%s\n%s",m_app.getString("A5-4-3-200T02") , m_app.getString("A5-4-3-200T03")));
    }
    /**
     * Combine packets that arrive while view_state is not Get_Combine_Data are dropped, so a late
     * or repeated packet cannot restart the load flow.
     */
    public void addCombineData(byte[] bytes) {
        Log.d("Nice7"," mainmap7-addCombineData ");
        if (view_state != Control_View_State.Get_Combine_Data){
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        // After parsing, every room's schedule status is reinitialised before deciding the next
        // step: fetch the current map when an area is selected now, otherwise check that maps
        // exist.
        processCombineData(bytes);
        m_app.currentMapObj.reinitRoomScheduleStatus();
        if (!bQueryCombineFromEdit) {
            if (m_app.isSelectAreaNow())
            {

                doAskCurrentMapData();
            }else{
                checkMapExist();
            }
        } else {

            eltadorReadyForNextTask();
        }
        bQueryCombineFromEdit = false;

    }
    /**
     * No map at all and no current map each show their own message and close the screen; only when
     * both exist does loading continue.
     */
    public void checkMapExist(){
        if (m_app.isNoneMap()){
            showMessageAndBack(m_app.getString("A5-201T15"));
        }else if (m_app.isNoneCurrentMap()){
            showMessageAndBack(m_app.getString("A5-4-3-100A04"));
        }else {
            doAskCurrentMapData();
        }
    }
    /**
     * Modal dialog whose only button dismisses it and finishes the activity; touches outside it
     * are ignored, so the user must confirm before leaving.
     */
    protected void showMessageAndBack(String errorMessage){
        Log.d("Nice7"," showRebootFail");
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView)window.findViewById(R.id.err_message);
        err_message.setText(errorMessage);

        LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);


        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }
    /**
     * Converts the current map into zones in eltador, then lets the shared map object set up
     * per-room schedule clean modes from them.
     */
    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
        m_app.currentMapObj.setupScheduleCleanModeRoom();
    }
    /**
     * Packets outside Get_Current_Map_Data are ignored. When parsing fails, nGetMapRetry is
     * incremented and the map is queried again; if the counter starts at 0, failures one to three
     * re-query and the fourth (count 4 > 3) goes to getCurrentMapError.
     */
    public void addCurrentMapData(byte[] bytes) {
        Log.d("Nice7", " addCurrentMapData>>");
        if (view_state == Control_View_State.Get_Current_Map_Data) {
            boolean bResult = eltador.addZoneMapData7(bytes, m_app.nCurrentMapID);

            if (bResult) {
                Log.d("Nice7", " addCurrentMapData<<");
                getCurrentMapSuccess();
            }else{
                // This counter is shared with doProcessJobTimeout, so timeouts and parse failures
                // together use up the same retry budget.
                nGetMapRetry++;
                if (nGetMapRetry>3){
                    Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                }else{
                    queryCurrentMap();

                }
            }
        }
    }
    /**
     * Even on failure the flow ends in eltadorReadyForNextTask, so progress is hidden and the screen
     * becomes usable, only without processCurrentToZone.
     */
    public void getCurrentMapError(){

        startHeartbeat();
        eltadorReadyForNextTask();
    }
    public void getCurrentMapSuccess(){
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }

    /**
     * Only the first config reaches eltador through setMapConfig and createMapObj7; later configs
     * replace mapInitConfig here without calling either again.
     */
    public void addConfigData(byte[] bytes) {

        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig config = new MapInitConfig(bytes);
        if (!bSetMapConfig) {
            mapInitConfig = config;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else {

            if(view_state == Control_View_State.Init_Done) {

                if (mapInitConfig.bCleaning != config.bCleaning) {
                    mapInitConfig = config;
                } else {
                    mapInitConfig = config;
                }
            } else{
                mapInitConfig = config;
            }

        }


    }
    /**
     * Restarts the device stream service, then repeats the query that matches the current state;
     * in any other state only the stream restart happens.
     */
    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch (view_state ){
            case Get_Current_Map_Data:

                queryCurrentMap();
                break;

            case Get_Combine_Data:

                queryCombineData();

                break;

        }
    }
    /**
     * The session check runs first and ends here if it returns true. For the two map-loading
     * states, a timeout retries until nGetMapRetry exceeds nMaxRetryCount and then falls through
     * to the base timeout handling; every other state goes straight to the base.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7"," MainMap7Activity:doProcessJobTimeout");

        if (checkSessionAndBackLogin()) {
            return;
        }

        switch (view_state ){

            case Get_Current_Map_Data:

            case Get_Combine_Data:

                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                }else
                    getMapRetry();
                break;
            default:
                super.doProcessJobTimeout();
        }

    }

    private void UpdateUI() {

    }

    /**
     * Invalidation makes mapView redraw, which calls back into draw and from there into eltador.
     */
    public void UpdateView() {
        mapView.invalidate();
    }
    @Override
    public void draw(Canvas g, RectF bitmapRect, PointF mapOrg, float fScale) {
        eltador.draw(g, bitmapRect, mapOrg, fScale);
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
     * A tap on a room opens that room's mode dialog; a tap anywhere else only redraws. The method
     * returns null in both cases.
     */
    @Override
    public DrawObj tapHitTest(final PointF tapPoint) {
        RoomObj roomObj = m_app.currentMapObj.tapHitScheduleCleanModeRoom(tapPoint);
        if (roomObj != null) {
            showSelectModePage(roomObj);
        } else {
            eltadorUpdateView();
        }


        return null;
    }


    /**
     * Views are looked up from the dialog window after setContentView, so the mode fields always
     * point into the newest dialog. enableTalentClean seeds type from the room before listeners
     * are attached, and Cancel closes without touching the room.
     */
    public void showSelectModePage(RoomObj roomObj){

        setModeRoomObj = roomObj;


        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.d7_mode_select_page);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);



            initModeView(window);
            initModeLanguage();

            enableTalentClean(roomObj.nCleanMode);


            initModeEvent();
            // The box is checked only when the room's flag is exactly 0x80; any other value shows
            // unchecked and is replaced by 0 if the user confirms.
            cbAnti.setChecked(roomObj.nAntiEntanglement==0x80);

        LinearLayout llNo = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);



        llNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                setModeOK();
            }
        });


    }
    /**
     * Writes the highlighted mode and the flag (0x80 or 0) into the tapped room, then reruns
     * setupScheduleCleanModeRoom so the map reflects the change before the redraw.
     */
    public void  setModeOK(){
        setModeRoomObj.nCleanMode = type;
        setModeRoomObj.nAntiEntanglement = cbAnti.isChecked()? 0x80:0;
        m_app.currentMapObj.setupScheduleCleanModeRoom();

        eltadorUpdateView();
    }


    /**
     * Rebinds every mode-dialog field to the views of the window passed in; it must run before
     * initModeLanguage, enableTalentClean and initModeEvent, which use these fields.
     */
    private void initModeView(Window window) {
        this.tvNormal = (TextView) window.findViewById(R.id.tv_normal);
        this.tvHard = (TextView) window.findViewById(R.id.tv_hard);
        this.tvEco = (TextView) window.findViewById(R.id.tv_eco);
        this.tvPet = (TextView) window.findViewById(R.id.tv_pet);
        this.tvKitchen = (TextView) window.findViewById(R.id.tv_kitchen);
        this.tvPolish = (TextView) window.findViewById(R.id.tv_polish);
        this.tvDry = (TextView) window.findViewById(R.id.tv_towl);
        this.tvCustom = (TextView) window.findViewById(R.id.tv_custom);

        this.hardView = (LinearLayout) window.findViewById(R.id.layout_hard);
        this.normalView = (LinearLayout) window.findViewById(R.id.layout_normal);
        this.ecoView = (LinearLayout) window.findViewById(R.id.layout_silent);
        this.customView = (LinearLayout) window.findViewById(R.id.layout_custom);
        this.petView = (LinearLayout) window.findViewById(R.id.layout_pet);
        this.kitchenView = (LinearLayout) window.findViewById(R.id.layout_kitchen);
        this.polishView = (LinearLayout) window.findViewById(R.id.layout_polish);
        this.towlView = (LinearLayout) window.findViewById(R.id.layout_towl);

        this.btnCancel = (ImageView) window.findViewById(R.id.btncancel);
        this.btnOK = (ImageView) window.findViewById(R.id.btnok);

        this.labelSetClean = (TextView) window.findViewById(R.id.labelSetClean);
        this.cbAnti = (CheckBox)window.findViewById(R.id.cbAnti);
        this.tvAnti = (TextView)window.findViewById(R.id.tvAnti);
    }

    /**
     * Option labels come from the device's short-name id for each mode constant, so they follow
     * whatever names the device model supplies.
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
    }
    /**
     * Each option stores its mode in type and calls disableAllUI before whitening itself, so
     * exactly one option is highlighted after a click.
     */
    private void initModeEvent() {

        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_STRONG;
                disableAllUI();
                hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });

        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_STANDARD;
                disableAllUI();
                normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });
        ecoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_ECO;
                disableAllUI();
                ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });
        petView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_PET;
                disableAllUI();
                petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });
        kitchenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_KITCHEN;
                disableAllUI();
                kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });
        polishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_POLISH;
                disableAllUI();
                polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });
        towlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_RUG;
                disableAllUI();
                towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = CLEAN_MODE_CUSTOMER;
                disableAllUI();
                customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            }
        });


    }
    /**
     * The parameter shadows the field, so this.type is assigned explicitly. An unknown mode leaves
     * every option dimmed, but it is still stored and is written back unchanged if the user
     * confirms without choosing.
     */
    private void enableTalentClean(int type){
        disableAllUI();
        this.type = type;
        if (type==CLEAN_MODE_STANDARD){
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }else if (type==CLEAN_MODE_STRONG){
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }else if (type==CLEAN_MODE_ECO){
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }else if (type==CLEAN_MODE_PET){
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }else if (type==CLEAN_MODE_KITCHEN){
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }else if (type==CLEAN_MODE_POLISH){
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }else if (type==CLEAN_MODE_RUG){
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }else if (type==CLEAN_MODE_CUSTOMER){
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        }
    }
    /**
     * Resets all eight option backgrounds to the unselected colour.
     */
    private void disableAllUI() {
        hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
        normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
        ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
        customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
        petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
        polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
        kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
        towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.settingbk));
    }

    /**
     * Stops the heartbeat before finishing, so device polling started in eltadorReadyForNextTask
     * does not outlive this screen.
     */
    public void backScheduleSetting(){
        stopHeartbeat();
        finish();
    }
    /**
     * getSelectSchedule runs before unselectAll and restoreRoomData, so it sees the rooms as the
     * user left them.
     */
    public void onScheduleSaveMode() {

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
     * Confirmation before leaving: No keeps the user on the map, Sure discards edits through
     * onCancel and closes the screen.
     */
    public void checkWallChangeWithoutSave()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView)window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView err_message = (TextView)window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-4-3-300A06"));


        LinearLayout llNo = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);


        llNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                onCancel();
            }
        });
    }
    /**
     * Restores room data first, then stops the heartbeat and finishes, so no unsaved mode choice
     * stays on the shared map object.
     */
    public void onCancel(){
        checkRoomChangeWithoutSave();
        backScheduleSetting();
    }

}
