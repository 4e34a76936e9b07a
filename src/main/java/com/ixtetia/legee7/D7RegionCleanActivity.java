/*
 * Lets the user choose which rooms of the current map to clean, and the clean mode and
 * anti-entanglement flag of each room, then saves that room set to the device and either starts an
 * automatic clean or closes. Loading is a chain driven by device replies arriving in
 * didReceiveData: an optional restore-area query, the combine data, a map-existence check and the
 * current map, ending in eltadorReadyForNextTask, which redraws through the
 * Legee7EltadorRegionClean helper. view_state records the step in progress, and each reply handler
 * drops data that arrives during a different step. The second page of the ViewFlipper is a remote
 * pad whose direction buttons use two 500 ms timers and a 600 ms click window to turn presses and
 * releases into move and pause commands.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.RoomObj;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As DrawMapViewListener, the activity receives mapView's draw, size, active-area and tap
 * callbacks. All but tapHitTest are forwarded to the eltador, so drawing only works once onCreate
 * has built it.
 */
public class D7RegionCleanActivity extends  Nice7ControlModuleBaseActivity implements DrawMapViewListener {

    /**
     * Built in onCreate from the handler, mapView and mLEGEEDevice. Callbacks come back through
     * eltadorListener, and it posts redraws through handler.
     */
    Legee7EltadorRegionClean eltador;
    Legee7EditMapView mapView;

    /**
     * handleMessage turns msg.what back into a constant by ordinal, so this declaration order is
     * the message numbering that every sender relies on.
     */
    private enum  handler_key {
        UPDATE_VIEW, UPDATE_UI,SHOW_REMOTE_HIT_DIALOG
    }

    // Remote
    ImageView btnGoRemote;
    ImageView btnStop;
    ImageView btnStopRemote;
    ImageView btnOK;
    ImageView btnCancel;
    ImageView btnSparyRemote;
    ImageView btnCoastRemote;
    ImageView btnHomeRemote;
    ImageView btnRemoteBack;
    ImageView btnWaterRemote;
    ImageView btnParallelRemote;
    ImageView btnForwardRemote;
    ImageView btnBackwardRemote;
    ImageView btnLeftRemote;
    ImageView btnRightRemote;
    ImageView btnEchoRemote;
    ImageView btnHome;
    ImageView remoteview;
    ViewFlipper viewFliper;
    /**
     * The command last passed to processRemoteCommand. Both dispatch methods read it instead of
     * taking a parameter, so it must still hold the right value when the confirm dialog's OK is
     * pressed.
     */
    int nRemoteTaskCommand;
    ImageView remote_main;
    TextView toolbar_title_remote;
    // Remote

    LinearLayout normalView;
    LinearLayout hardView;
    LinearLayout ecoView;
    LinearLayout customView;
    LinearLayout petView;
    LinearLayout kitchenView;
    LinearLayout polishView;
    LinearLayout towlView;
    LinearLayout okCancelView;
    LinearLayout toolbarView;

    ImageView iv_auto_clean;

    TextView tvHit;
    TextView tvNormal;
    TextView tvHard;
    TextView tvEco;
    TextView tvPet;
    TextView tvKitchen;
    TextView tvPolish;
    TextView tvDry;
    TextView tvCustom;
    TextView labelSetClean;
    TextView tvAnti;

    CheckBox cbAnti;

    ImageView okBtn;

    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;
    /**
     * The clean mode chosen in the mode dialog. enableTalentClean copies the tapped room's mode
     * into it, each tile click overwrites it, and setModeOK writes it back to the room.
     */
    int type = -1;
    int cleanMode = CLEAN_MODE_STANDARD;
    /**
     * The room whose mode dialog is open; set in showSelectModePage and written in setModeOK.
     */
    RoomObj setModeRoomObj=null;

    DrawScaleRulerView drawRulerView;
    /**
     * Set by saveRoom and cleared when the save reply arrives, so didReceiveData hands a save-room
     * reply to saveRoomUpdate only while a save is pending.
     */
    boolean bSendSaveRoom = false;
    /**
     * bNeedShowMsg comes from stored preferences and bFirstShowHitMsg limits the automatic hint to
     * one showing per activity instance.
     */
    boolean bFirstShowHitMsg = true;
    boolean bNeedShowMsg = false;
    /**
     * Set by startWaitingRemoteTask for the task codes that show a progress dialog.
     */
    boolean bWaitingRemoteCommand = false;

    LinearLayout auto_area;

    ImageView ivHelp;

    /**
     * Whether the current direction press counts as a real command. It is first set from
     * isVaildClick on button down, forced true when a pending pause is cancelled or a delayed
     * direction is sent, and read on release and by sendRepeatCommand.
     */
    Boolean bValidDirectionCommand = false;

    /**
     * Each holds at most one pending 500 ms one-shot task. A non-null value means the task has not
     * fired or been cancelled yet, and the direction logic uses that as state.
     */
    Timer sendPauseTimer=null;
    Timer sendDirectionTimer=null;

    /**
     * The key being held (-1 when none) and the key of the last valid press, kept so a quick
     * re-press of the same key can cancel the pending pause instead of sending again.
     */
    int nLastDirectionKey=-1;
    int nCurrentDirectionKey=-1;

    boolean bRemoteInLanMode=false;
    /**
     * True when processRemoteCommand asked for confirmation of a direction key, so the following
     * release does not start a pause timer; cleared at the end of every release.
     */
    boolean bRemoteShowDialog=false;
    /**
     * The decoded pad image currently shown; changeRemotePadImage recycles it before decoding the
     * next one.
     */
    Bitmap remotePadBitmap=null;
    int running = 1;

    boolean bRepeatCommand = false;

    /**
     * Created with the default constructor during field initialisation, so it runs on the looper
     * of the thread building the activity. Eltador callbacks and processRemoteCommand post here so
     * view work happens on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what value outside the enum's range would throw here; every sender in this file
            // passes an ordinal of handler_key.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case UPDATE_VIEW:
                    UpdateView();
                    break;
                case SHOW_REMOTE_HIT_DIALOG:
                    showRemoteHitDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only requests a redraw; the map view then calls draw, which the eltador paints.
     */
    public void UpdateView(){
        mapView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With saved state present the activity does not rebuild itself; it hands off to doRestart
        // and returns before any view or device setup.
        if(savedInstanceState!=null){
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_region_clean_flipview7);

        m_app = (EltadorApplication)getApplication();
        // initView must run before initEvent and initLanguage because both use the views it finds,
        // and initRemoteView likewise before initRemoteEvent.
        initDevice();
        initView();
        initEvent();
        initLanguage();
        initRemoteView();
        initRemoteEvent();
        // The value 1 asks for the help hint once. eltadorReadyForNextTask writes 0 back after
        // showing it.
        bNeedShowMsg = (new TinyDB(this).getInt("RegionCleanShowHit")==1);
        // This must run after initView and initDevice, because the eltador takes mapView and
        // mLEGEEDevice as they are at this point.
        eltador = new Legee7EltadorRegionClean(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
        mapView.setListener(this);

        // In select-area mode the toolbar (auto-clean, help, remote) is shown; otherwise the
        // OK/cancel bar for editing a schedule's rooms takes its place.
        if(m_app.isSelectAreaNow()) {
            toolbarView.setVisibility(View.VISIBLE);
            okCancelView.setVisibility(View.INVISIBLE);
        }
        else {
            toolbarView.setVisibility(View.INVISIBLE);
            okCancelView.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewFliper = (ViewFlipper) findViewById(R.id.myViewFlipper);
        // Child 0 is the map page; the remote icon's touch listener switches to child 1 and the
        // remote back button returns here.
        viewFliper.setDisplayedChild(0);

        toolbar_title = findViewById(R.id.toolbar_title);
        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);

        iv_auto_clean = (ImageView) findViewById(R.id.iv_auto_clean);
        tvHit = (TextView) findViewById(R.id.tvHit);
        okBtn = (ImageView) findViewById(R.id.btnok);
        toolbarView = (LinearLayout) findViewById(R.id.layout_toobar);
        okCancelView = (LinearLayout) findViewById(R.id.layout_okcancel);
        ivHelp =(ImageView) findViewById(R.id.ivHelp);
        remoteview = (ImageView) findViewById(R.id.btnremote);
        btnHome = (ImageView) findViewById(R.id.btnhome);
        btnStop = (ImageView) findViewById(R.id.btnstop);

        auto_area = (LinearLayout) findViewById(R.id.auto_area);
        auto_area.setVisibility(View.GONE);


    }

    /**
     * True only when data_status_work_state equals 5; the auto-clean button tests it together with
     * isSupportFullLocation.
     */
    public boolean isInCharge(){
        return mLEGEEDevice.data_status_work_state==5;
    }

    private void initEvent() {

        // The toolbar back arrow discards unsaved room edits the same way the system back key
        // does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRoomChangeWithoutSave();
            }
        });

        iv_auto_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto-clean is refused with a message unless the device is in state 5 or supports
                // full location.
                if(!isInCharge() && !isSupportFullLocation()){
                    showMessage(m_app.getString("A5-4-3-200T04"));

                }else {
                    // With at least one room enabled for nSelectAreaDay, the rooms are saved first
                    // and saveRoomUpdate starts the clean on success. With none enabled,
                    // doAutoClean is called, which finds no enabled room and shows its message.
                    if (m_app.currentMapObj.isAnyRoomEnable(m_app.nSelectAreaDay))
                        saveRoom();
                    else
                        doAutoClean();
                }
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check any room change.
                if(m_app.currentMapObj.isRoomChange()){
                    m_app.bAreaCleanModeChange = true;
                    saveRoom();
                }else
                    backScheduleSetting();
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHitMessage();
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLEGEEDevice.homeCommand();
                startWaitingRemoteTask(4);
            }
        });

        // The page switch happens on release, not on press, and returning true consumes the
        // gesture so the view keeps receiving the later events.
        remoteview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_n);
                        viewFliper.setDisplayedChild(1);
                        break;
                }

                return true;
            }
        });

    }

    /**
     * Clears selections, rolls rooms back to the stored copy if anything changed, then closes, so
     * unsaved mode edits never outlive the activity.
     */
    public void checkRoomChangeWithoutSave(){
        m_app.currentMapObj.unselectAll();

        if(m_app.currentMapObj.isRoomChange()) {
            Log.d("Nice7", "testmode 恢復Room checkRoomChangeWithoutSave");
            m_app.currentMapObj.restoreRoomData();
        }
        finish();
    }
    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-201T11"));
        tvHit.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground restarts the base state machine from the network check,
        // which in turn leads to doMainJob.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE mLEGEEDevice) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(mLEGEEDevice);
        // Once online, subscription is queued on the base class's handler rather than done inline.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE mLEGEEDevice) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE mLEGEEDevice) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(mLEGEEDevice);
        // Going offline queues a disconnect on the same handler that queues the subscribe.
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE mLEGEEDevice) {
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
        // Marks the control request as failed and lets the base class redraw its device status.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Replies are processed only after the base class has finished getting status, or for sn
        // 100; the getStatusFinish call at the end of the block covers that first pass.
        if (bGetStatusOK||sn==100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);

            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }
            // Save-room and restore replies arrive through the same isSaveRoomUpdate check; the
            // pending flag decides which handler consumes it. Each flag is cleared before its
            // handler runs, so a repeated reply is ignored.
            if (mLEGEEDevice.isSaveRoomUpdate() && bSendSaveRoom) {
                bSendSaveRoom = false;
                saveRoomUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isSaveRoomUpdate() && bSendRestoreRoom) {
                bSendRestoreRoom = false;
                queryRestoreDataUpdate(mLEGEEDevice.data_user_command);
            }

            // The current map and the combine data arrive in data_user_command_binary, and the add
            // methods check view_state before using it.
            if (mLEGEEDevice.isZoneMapDataUpdate()) {
                addCurrentMapData(mLEGEEDevice.data_user_command_binary);
            }
            if (mLEGEEDevice.isCombineDataUpdate()) {
                addCombineData(mLEGEEDevice.data_user_command_binary);
            }
            // A UI update is posted after every accepted reply, whatever it contained.
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

            // 設定檔完成後不再做功了
            if (!bGetStatusOK)
                getStatusFinish();
        }

    }

    /**
     * If the device supports restore areas for the version from getFutureVersion, the restore
     * query runs first and its reply continues with oldMainJob; otherwise oldMainJob runs at once.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());

        view_state = Control_View_State.Init_Done;
        if(mLEGEEDevice.isSupportRestoreAreaSelect(getFutureVersion())){
            bSupportRestore = true;
            queryRestoreData();
        }else
            oldMainJob();
    }

    /**
     * Second step of the load chain: fetch combine data when the application reports it stale, or
     * skip straight to the map-existence check.
     */
    public void oldMainJob(){
        // 檢查是否有資料, 資料是否變更了
        if(isNeedReloadCombineData()) {
            Log.d("Nice7", " testmode 重新載入combine data");
            queryCombineData();
        }
        else {
            Log.d("Nice7", " testmode 不需要重新載入combine data");
            checkMapExist();
        }
    }
    /**
     * Last fetch step: the current map is fetched only when the application says it changed;
     * otherwise the cached map is turned into zones and loading ends.
     */
    public void doAskCurrentMapData(){
        // 檢查現在地圖有沒有變, 有變再取資料。
        if(m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj))
            queryCurrentMap();
        else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }
    public void queryCurrentMap() {
        askCurrentMapData();
    }

    public void showProgressEltador(String msg,int time){

        Log.d("Nice7", " MainMap7Activity:showProgress " + msg);

        // Eltador task state 9 maps to Quary_Static_Map and 10 to Get_Static_Map_Data, so a later
        // timeout sees the step in progress; other states leave view_state as it is.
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

        showProgress(msg,time);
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
        // Clears the eltador's bHasStaticMap flag; nothing else happens at this point.
        eltador.bHasStaticMap = false;

    }

    /**
     * Common end of every load path, success or failure: it closes the progress dialog, marks
     * loading done, restarts the heartbeat and redraws.
     */
    public void eltadorReadyForNextTask(){
        hideProgress();

        view_state =  Control_View_State.Init_Done;

        startHeartbeat();

        // stateFinish runs before processUpdateDrawView7 and the invalidate, so the redraw uses
        // the finished eltador state.
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();

        // The stored flag is written back to 0 before the message is shown, so the automatic hint
        // appears at most once, even across launches.
        if(bFirstShowHitMsg && bNeedShowMsg){
            bFirstShowHitMsg=false;
            new TinyDB(this).putInt("RegionCleanShowHit",0);
            showHitMessage();
        }
    }

    public void showHitMessage(){
        showMessage(String.format("%s\n%s",m_app.getString("A5-4-3-200T02") ,m_app.getString("A5-4-3-200T03")));
    }

    public void eltadorReadyForAsk(String msg){

    }
    /******************** 收到資料與錯誤的通知 Listener ***********************/
    public EltadorListener eltadorListener = new EltadorListener() {
        // Every callback forwards to the activity method of the same name. hideProgress names the
        // outer class explicitly because a bare call would resolve to this listener method and
        // call itself.
        @Override
        public void showProgress(String msg,int time) {
            showProgressEltador(msg, time);
        }

        @Override
        public void hideProgress() {
            D7RegionCleanActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D7RegionCleanActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            D7RegionCleanActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            D7RegionCleanActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            D7RegionCleanActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String msg) {
            D7RegionCleanActivity.this.eltadorReadyForAsk(msg);
        }

    };

    public void addCombineData(byte[] dataBinary){
        Log.d("Nice7", " mainmap7-addCombineData ");
        // Combine data is dropped unless the activity is in Get_Combine_Data, so late or
        // unrequested replies cannot restart the chain.
        if(view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(dataBinary);
        // During the load chain, select-area mode goes straight to the current map and schedule
        // editing first checks that a map exists. A query started from editing ends loading
        // directly.
        if(!bQueryCombineFromEdit) {
            if(m_app.isSelectAreaNow())
                doAskCurrentMapData();
            else
                checkMapExist();
        }
        else
            eltadorReadyForNextTask();
        // The edit flag is cleared after every accepted combine reply, so it covers a single
        // query.
        bQueryCombineFromEdit = false;
    }

    /**
     * Shows a one-button message whose confirm closes the activity; outside taps cannot dismiss
     * it, so the user can only leave.
     */
    protected void showMessageAndBack(String msg){
        Log.d("Nice7", " showRebootFail");
        final AlertDialog dialog=new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams param = window.getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(param);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView errorMsg = (TextView) window.findViewById(R.id.err_message);
        errorMsg.setText(msg);
        LinearLayout yesLayout = (LinearLayout) window.findViewById(R.id.llSure);
        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * With no map at all, or no current map, the screen cannot work, so it explains and closes;
     * otherwise loading moves on to the current map.
     */
    public void checkMapExist(){
        if(m_app.isNoneMap()) {
            showMessageAndBack(m_app.getString("A5-201T15"));
        } else if(m_app.isNoneCurrentMap()) {
            showMessageAndBack(m_app.getString("A5-4-3-100A04"));
        }
        else {
            doAskCurrentMapData();
        }

    }


    /**
     * The eltador converts the current map into zones first; selections are then reset,
     * select-area mode clears the day's selected rooms, restore status is applied when supported,
     * and clean-mode rooms are rebuilt for nSelectAreaDay.
     */
    public void processCurrentToZone(){
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();

        m_app.currentMapObj.unselectAll();
        if(m_app.isSelectAreaNow())
            m_app.currentMapObj.cleanSelectRoom(m_app.nSelectAreaDay);

        if(bSupportRestore)
            m_app.currentMapObj.setRoomRestoreStatus(roomArray);

        m_app.currentMapObj.setupCleanModeRoom(m_app.nSelectAreaDay);
    }
    public void addCurrentMapData(byte[] dataBinary){
        Log.d("Nice7", " addCurrentMapData>>");
        // Ignored unless the current map was requested, as with addCombineData.
        if (view_state != Control_View_State.Get_Current_Map_Data) {
            return;
        }

        // addZoneMapData7 returns whether the binary parsed as the map with nCurrentMapID; only
        // then are zones built from it.
        if ((eltador.addZoneMapData7(dataBinary,m_app.nCurrentMapID))) {
            Log.d("Nice7", " addCurrentMapData<<");
            getCurrentMapSuccess();
        } else {
            // nGetMapRetry is pre-incremented and is shared with doProcessJobTimeout. After more
            // than three bad parses the flow gives up and still finishes through
            // eltadorReadyForNextTask.
            if (++nGetMapRetry > 3) {
                Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                getCurrentMapError();
            } else
                queryCurrentMap();
        }
    }

    /**
     * A failed map load still ends through eltadorReadyForNextTask, without converting any map
     * into zones.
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
     * Only the first config builds the map object and is given to the eltador. Every later one
     * just replaces mapInitConfig and is not passed on.
     */
    public void addConfigData(byte[] dataBinary){
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig config = new MapInitConfig(dataBinary);
        if(!bSetMapConfig){
            mapInitConfig = config;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        }else {
            if(view_state == Control_View_State.Init_Done) {
                if (mapInitConfig.bCleaning != config.bCleaning)
                    mapInitConfig = config;
                else
                    mapInitConfig = config;
            }else
                mapInitConfig = config;
        }
    }
    /**
     * Restarts the device's stream service, then re-issues the request for the step in progress.
     * In any other view_state only the stream restart happens.
     */
    @Override
    public void retryGetMapAction(){
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch(view_state){
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
        }
    }

    @Override
    public void doProcessJobTimeout(){
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");

        // An expired session sends the user back to login, and no retry is made.
        if(checkSessionAndBackLogin())
            return;

        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
                // Map and combine timeouts share nGetMapRetry with bad map parses, and the base
                // handling runs only after the count passes nMaxRetryCount.
                if (++nGetMapRetry > nMaxRetryCount)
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
     * The eltador owns the map bitmap and room drawing; the map view supplies canvas, visible
     * rect, offset and scale.
     */
    @Override
    public void draw(Canvas canvas, RectF rect, PointF point, float scale) {
        eltador.draw(canvas, rect, point, scale);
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
     * Always returns null so the map view keeps no selected draw object; a hit on a room opens its
     * mode dialog instead, and a miss just redraws.
     */
    @Override
    public DrawObj tapHitTest(PointF ff) {
        RoomObj obj = m_app.currentMapObj.tapHitCleanModeRoom(ff);
        if(obj!=null)
            showSelectModePage(obj);
        else
            eltadorUpdateView();
        return null;
    }

    /**
     * Remembers the tapped room and opens the mode dialog over it. Nothing changes on the room
     * until OK calls setModeOK.
     */
    public void showSelectModePage(RoomObj obj){
        setModeRoomObj = obj;
        final AlertDialog dialog=new AlertDialog.Builder(this).setView(new EditText(this)).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.d7_mode_select_page);
        WindowManager.LayoutParams param = window.getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(param);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        // initModeView must run first because the other calls use the fields it binds.
        // enableTalentClean runs before initModeEvent so the room's current mode is already
        // highlighted and stored in type.
        initModeView(window);
        initModeLanguage();
        enableTalentClean(obj.nCleanMode);
        initModeEvent();
        // The anti-entanglement value is read as a flag: 0x80 ticks the box, and any other value
        // leaves it clear.
        cbAnti.setChecked(obj.nAntiEntanglement==0x80);

        final AlertDialog alertDialog = dialog;
        LinearLayout btnNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout btnOK = (LinearLayout) window.findViewById(R.id.llSure);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards the tile choice; type keeps the last clicked value but nothing
                // reads it until the next dialog resets it.
                alertDialog.cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK closes the dialog before applying, so setModeOK runs with the selection made
                // in it.
                alertDialog.cancel();
                setModeOK();
            }
        });
    }
    /**
     * Writes the chosen mode and 0x80 or 0 for the checkbox into the room, then rebuilds the day's
     * clean-mode rooms so the redraw shows the change.
     */
    public void setModeOK(){
        setModeRoomObj.nCleanMode = type;
        setModeRoomObj.nAntiEntanglement = cbAnti.isChecked()?0x80:0;
        m_app.currentMapObj.setupCleanModeRoom(m_app.nSelectAreaDay);
        eltadorUpdateView();
    }

    /**
     * These fields are rebound on every dialog opening, so they always point at views of the
     * newest dialog window.
     */
    private void initModeView(Window window){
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
        tvAnti = (TextView)window.findViewById(R.id.tvAnti);
    }

    private void initModeLanguage() {
        // Each tile's label comes from the device's short-name id for that mode, so labels follow
        // the device model rather than fixed strings.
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
    private void initModeEvent() {
        // Each tile stores its mode in type, greys all tiles, then whitens itself, so exactly one
        // tile is highlighted after any click.
        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_STRONG;
                disableAllUI();
                hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_STANDARD;
                disableAllUI();
                normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        ecoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_ECO;
                disableAllUI();
                ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

            }
        });

        petView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_PET;
                disableAllUI();
                petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        kitchenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_KITCHEN;
                disableAllUI();
                kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        polishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_POLISH;
                disableAllUI();
                polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

            }
        });

        towlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_RUG;
                disableAllUI();
                towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = CLEAN_MODE_CUSTOMER;
                disableAllUI();
                customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });

        // The checkbox needs no immediate action; setModeOK reads isChecked when OK is pressed.
        cbAnti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
    }

    /**
     * Stores the mode and highlights its tile. A value outside 0 to 7 still lands in type but
     * leaves every tile grey.
     */
    private void enableTalentClean(int cleanmode){
        disableAllUI();
        type = cleanmode;
        if(cleanmode==CLEAN_MODE_STANDARD)
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if(cleanmode==CLEAN_MODE_STRONG)
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if(cleanmode==CLEAN_MODE_ECO)
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if(cleanmode==CLEAN_MODE_PET)
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if(cleanmode==CLEAN_MODE_KITCHEN)
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if(cleanmode==CLEAN_MODE_POLISH)
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if(cleanmode==CLEAN_MODE_RUG)
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        else if(cleanmode==CLEAN_MODE_CUSTOMER)
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

    }

    /**
     * Resets all eight tiles to the settingbk colour before one is highlighted.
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

    /**
     * Sends the room set with a select-area marker and waits for the reply in didReceiveData.
     */
    public void saveRoom(){
        Log.d("Nice7", " saveRoom ");
        byte currentRoom = (byte)( (m_app.isSelectAreaNow())?1:0);
        // 148 formats as 94, so select-area mode sends 949901 followed by getRoomString and
        // schedule editing sends 949900 followed by it. Locale.ENGLISH keeps the formatting
        // independent of device settings.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02x%s", 148, currentRoom,m_app.currentMapObj.getRoomString()));
        showProgress("saveRoom,請稍候...",15000);
        // The flag is raised only after sending; didReceiveData clears it on the matching reply.
        bSendSaveRoom=true;
    }

    public void saveRoomUpdate(byte[] dataBinary){
        Log.d("Nice7", " saveRoomUpdate ");

        hideProgress();
        // Byte 2 of the device reply is the status, with 1 meaning the save succeeded. On success,
        // select-area mode goes on to the clean and schedule editing closes.
        if(mLEGEEDevice.data_user_command[2]==1) {
            Log.d("Nice7", "saveRoomUpdate Success");
            if(m_app.isSelectAreaNow())
                doAutoClean();
            else
                backScheduleSetting();
        }
        else {
            showMessage("Save area error");
            Log.d("Nice7", "saveRoomUpdate error");
        }
    }
    public void doAutoClean(){
        // Re-checks that at least one room is enabled for nSelectAreaDay. Only then is the clean
        // command sent, bBackForRunning set for the next screen, and the heartbeat stopped before
        // closing.
        if(m_app.currentMapObj.isAnyRoomEnable(m_app.nSelectAreaDay)) {
            mLEGEEDevice.autoCleanCommand();
            m_app.bBackForRunning=true;
            stopHeartbeat();
            finish();
        }else {
            showMessage(m_app.getString("A5-4-3-200T01"));
        }
    }
    public void backScheduleSetting(){
        // The heartbeat is stopped before every exit through this path so no status polling
        // outlives the screen.
        stopHeartbeat();
        finish();
    }
    @Override
    public void onBackPressed() {
        // System back behaves like the toolbar arrow and throws away unsaved edits.
        checkRoomChangeWithoutSave();
    }

    public void initRemoteView() {
        btnRemoteBack = (ImageView) findViewById(R.id.btnBack);
        btnHomeRemote = (ImageView) findViewById(R.id.btnhomeRemote);
        btnEchoRemote = (ImageView)findViewById(R.id.btnechoRemote);
        btnWaterRemote = (ImageView)findViewById(R.id.btnwaterRemote);
        btnGoRemote = (ImageView) findViewById(R.id.btngoRemote);
        btnSparyRemote = (ImageView) findViewById(R.id.btnsparyRemote);
        btnCoastRemote = (ImageView) findViewById(R.id.btncoastRemote);
        btnParallelRemote = (ImageView)findViewById(R.id.btnparallelRemote);
        btnLeftRemote = (ImageView)findViewById(R.id.btn_leftRemote);
        btnRightRemote = (ImageView)findViewById(R.id.btn_rightRemote);
        btnForwardRemote = (ImageView)findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = (ImageView)findViewById(R.id.btn_backwardRemote);
        btnStopRemote = (ImageView)findViewById(R.id.btn_stopRemote);
        remote_main = (ImageView)findViewById(R.id.remote_main);
        toolbar_title_remote = findViewById(R.id.toolbar_title_remote);

        // Only the remote page's title is localised here; the map page's texts are set in
        // initLanguage.
        toolbar_title_remote.setText(m_app.getString("A5-4-200C01"));
    }
    private void initRemoteEvent() {

        btnRemoteBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFliper.setDisplayedChild(0);
            }
        });

        // Go, parallel, coast and home go through processRemoteCommand with task codes 0, 1, 2 and
        // 4, so a different running task is confirmed first.
        btnGoRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processRemoteCommand(0);
                running = 1;
            }
        });


        btnCoastRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processRemoteCommand(2);
                running = 1;
            }
        });


        // This command bypasses processRemoteCommand and goes to the device at once, with no
        // confirmation.
        btnSparyRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLEGEEDevice.sparyCommand();

            }
        });



        btnHomeRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processRemoteCommand(4);
                running = 1;
            }
        });

        // The four direction buttons pass keys 7, 8, 5 and 6. Returning true keeps the view
        // receiving the release, which the pause logic needs.
        btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                switch (action) {
                    case  MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(7);
                        break;
                    case  MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }

                return true;
            }
        });

        btnRightRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                switch (action) {
                    case  MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(8);
                        break;
                    case  MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }

                return true;
            }
        });

        btnForwardRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                switch (action) {
                    case  MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(5);
                        break;
                    case  MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }


                return true;
            }
        });

        btnBackwardRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                switch (action) {
                    case  MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(6);
                        break;
                    case  MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                }

                return true;
            }
        });




        // Stop shows the pressed pad on touch and sends task code 10 only on release, through the
        // same confirmation check as the other tasks.
        btnStopRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case  MotionEvent.ACTION_DOWN:
                      if(bRemoteInLanMode){
                          changeRemotePadImage(R.drawable.remote_stop_p);
                      }
                      else {
                          changeRemotePadImage(R.drawable.remote_stop_p);
                      }
                        break;
                    case  MotionEvent.ACTION_UP:
                        if(bRemoteInLanMode){
                            changeRemotePadImage(R.drawable.remote_pad_n);
                        }
                        else {
                            changeRemotePadImage(R.drawable.remote_pad_n);
                        }

                        processRemoteCommand(10);
                        break;
                }
                return true;
            }
        });

        btnWaterRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Water toggling is ignored while the device's clean ability equals
                // CLEAN_MODE_RUG.
                if (mLEGEEDevice.data_mode_set_cleanability==CLEAN_MODE_RUG)
                    return;
                boolean bWater = !mLEGEEDevice.data_remote_water;

                mLEGEEDevice.waterCommand(bWater);
                // The local water state and icon are flipped right after sending, without waiting
                // for the device to confirm.
                mLEGEEDevice.data_remote_water = bWater;
                if(bWater)
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
                else
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
                running =1;
            }

        });

        // Sent directly, with no task check or progress dialog.
        btnEchoRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLEGEEDevice.echoCommand();
            }
        });




        btnParallelRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processRemoteCommand(1);
                running = 1;
            }
        });

    }

    /**
     * Picks between sending now and asking first. A resume of a paused task, any command while no
     * task runs, or the same command as the running task goes through at once; anything else needs
     * confirmation.
     */
    private void processRemoteCommand(int nCommand){
        nRemoteTaskCommand = nCommand;
        if(mLEGEEDevice.isTaskPause() && mLEGEEDevice.isTaskResume(nCommand)) {
            dispatchCommandDirect();
            return;
        }

        if(!mLEGEEDevice.isTaskRuning()) {
            dispatchCommandDirect();
            return;
        }

        if(mLEGEEDevice.data_remote_task==nCommand)
            dispatchCommandDirect();
        else {
           // Only direction keys set this, so their release skips the pause timer while the dialog
           // is up.
           bRemoteShowDialog = nCommand >= TASK_FORWARD && nCommand <= TASK_RIGHT;
           // The dialog is shown through handler, so it opens on the handler's thread whichever
           // thread called this.
           handler.sendEmptyMessage(handler_key.SHOW_REMOTE_HIT_DIALOG.ordinal());
        }
    }

    private void showRemoteHitDialog(){
        // The dialog object is created once and reused; its content and button handlers are
        // rebuilt on each show.
        if(dialog==null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams param = window.getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(param);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout btnNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout btnOK = (LinearLayout) window.findViewById(R.id.llSure);

        TextView tvHit=(TextView)window.findViewById(R.id.err_message);

        tvHit.setText(m_app.getString("A5-4-201A01"));
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing test stops a second OK tap from stopping the clean and sending the
                // command twice.
                if(dialog.isShowing()) {
                    dialog.cancel();
                    // The running clean is stopped through the eltador before the new command is
                    // sent.
                    eltador.StopClean();
                    dispatchCommand();
                }
            }
        });
    }
    /**
     * Used when no confirmation is needed. Non-direction codes are sent and may show the waiting
     * progress; direction keys are sent only if the press is valid.
     */
    private void dispatchCommandDirect() {
        Log.d("Nice7", "dispatchCommandDirect"+nRemoteTaskCommand);
        switch(nRemoteTaskCommand) {
            case 0:
            case 2:
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                startWaitingRemoteTask(nRemoteTaskCommand);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                sendRepeatCommand();
                break;
            default:
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                startWaitingRemoteTask(nRemoteTaskCommand);
                break;
        }
    }

    /**
     * Used after confirmation. A direction key is sent together with code 9 at once, the same code
     * sendPauseCommand sends, so the device only makes a short move. lastClickTime restarts the
     * click window.
     */
    private void dispatchCommand() {
        Log.d("Nice7", "dispatchCommand"+nRemoteTaskCommand);
        switch(nRemoteTaskCommand) {
            case 5:
            case 6:
            case 7:
            case 8:
                // Direction key: send the move, then pause right after
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                mLEGEEDevice.sendRemoteTaskCommand(9);
                lastClickTime = System.currentTimeMillis();
                break;
            default:
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                startWaitingRemoteTask(nRemoteTaskCommand);
                break;
        }
    }

    /**
     * Allows one click per 600 ms window and moves the window only on success. With lastClickTime
     * 1000, a call at 1500 gives 500 and false; a call at 1700 gives 700, returns true and sets
     * lastClickTime to 1700.
     */
    public Boolean isVaildClick() {
        long currentTime = System.currentTimeMillis();// 当前系统时间
        boolean isAllow = (currentTime - lastClickTime) > 600;// 判断是否达到了快速点击的时间要求
        if (isAllow) {
            lastClickTime = currentTime;
            Log.d("Nice7", "isVaildClick");
            return true;
        }
        return  false;
    }

    /**
     * Handles a direction press. Whether anything is sent now depends on the key last released and
     * on whether that release's pause is still pending.
     */
    public void remoteDirectionButoonDown(int nKey){
        Log.d("Nice7", " remoteDirectionButoonDown "+nKey);
        boolean bIsSloping = bRemoteInLanMode;
        switch (nKey){
            case 5:
                if(bIsSloping){
                    changeRemotePadImage(R.drawable.remote_forward_p);
                }
                else {
                    changeRemotePadImage(R.drawable.remote_forward_p);
                }
                break;
            case 6:
                changeRemotePadImage(R.drawable.remote_backward_p);
                break;
            case 7:
                if(bIsSloping){
                    changeRemotePadImage(R.drawable.remote_left_p);
                }
                else {
                    changeRemotePadImage(R.drawable.remote_left_p);
                }
                break;
            case 8:
                if(bIsSloping){
                    changeRemotePadImage(R.drawable.remote_right_p);
                }
                else {
                    changeRemotePadImage(R.drawable.remote_right_p);
                }
                break;
        }

        // Validity is computed before processRemoteCommand, because sendRepeatCommand reads it to
        // decide whether to send.
        bValidDirectionCommand = isVaildClick();
        bRepeatCommand=true;
        nCurrentDirectionKey = nKey;
        // Same key as the last valid press. If its pause has not fired yet, cancelling the timer
        // keeps the device moving without sending anything new.
        if(nCurrentDirectionKey==nLastDirectionKey){
            Log.d("Nice7", " nCurrentDirectionKey == nLastDirectionKey "+nCurrentDirectionKey);
            if(sendPauseTimer!=null) {
                Log.d("Nice7", " sendPauseTimer != null "+nCurrentDirectionKey);
                cancelPauseTimer();
                bValidDirectionCommand = true;
            } else {
                Log.d("Nice7", " sendPauseTimer == null "+nCurrentDirectionKey);
                processRemoteCommand(nCurrentDirectionKey);
            }
        }else {
            // A different key while the previous pause is pending sends nothing now. When the
            // pause fires, sendPauseCommand sees the held key and schedules it. Example: release
            // forward at 300 and press left at 500; 9 is sent at 800 and 7 at 1300 if left is
            // still held.
            if(sendPauseTimer!=null) {
                Log.d("Nice7", " 不同Key sendPauseTimer != null "+nCurrentDirectionKey);
            } else {
                Log.d("Nice7", " 不同Key sendPauseTimer == null "+nCurrentDirectionKey);
                processRemoteCommand(nCurrentDirectionKey);
            }
         }
    }

    /**
     * Handles a direction release: it records which key counts as the last one and either
     * schedules the pause or drops a queued direction.
     */
    public void remoteDirectionButoonUp(){
        Log.d("Nice7", " remoteDirectionButoonUp " + nCurrentDirectionKey);

        // Guarded by the activity's monitor, like the timer methods, so the key fields and timers
        // change together.
        synchronized (this){
            if(bRemoteInLanMode){
                changeRemotePadImage(R.drawable.remote_pad_n);
            }
            else {
                changeRemotePadImage(R.drawable.remote_pad_n);
            }
            changeRemotePadImage(R.drawable.remote_pad_n);

            // A press that was never valid is not remembered, so the next press of that key cannot
            // cancel a pause it did not start.
            if (bValidDirectionCommand)
                nLastDirectionKey = nCurrentDirectionKey;
            else
                nLastDirectionKey = -1;
            nCurrentDirectionKey = -1;
            bRepeatCommand = false;
        }
        // A valid release sends the pause after 500 ms rather than at once, which leaves room for
        // a quick re-press to continue the move. An invalid release cancels any direction still
        // queued.
        if (bValidDirectionCommand) {
            Log.d("Nice7", " bValidDirectionCommand "+nCurrentDirectionKey);
            lastClickTime = System.currentTimeMillis();
            if(!bRemoteShowDialog)
                startPauseTimer();
        } else {
            Log.d("Nice7", " not bValidDirectionCommand "+nCurrentDirectionKey);
            if(sendDirectionTimer!=null)
                cancelDirectionTimer();
        }

        // Cleared on every release, so a confirmation only affects the release that follows it.
        bRemoteShowDialog = false;
    }

    /**
     * Recycles the previous pad bitmap before decoding the next, so repeated presses do not keep
     * one decoded image per change.
     */
    private void changeRemotePadImage(int nResID){
        if(remotePadBitmap!=null){
            remotePadBitmap.recycle();
            remotePadBitmap=null;
        }
        remotePadBitmap = BitmapFactory.decodeResource(getResources(),nResID);
        remote_main.setImageBitmap(remotePadBitmap);
    }

    /**
     * Replaces any pending pause with a fresh 500 ms one, so the pause is counted from the latest
     * release.
     */
    public void startPauseTimer(){
        synchronized (this) {
            Log.d("Nice7", " startPauseTimer");
            if (sendPauseTimer != null) {
                sendPauseTimer.cancel();
                sendPauseTimer = null;
                Log.d("Nice7", " startPauseTimer !=null");
            } else
                Log.d("Nice7", " startPauseTimer ==null");

            sendPauseTimer = new Timer();
            // TimerTask runs on the timer's own thread, so the work is posted to the main looper
            // before touching the device and the direction fields.
            sendPauseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Nice7", "startPauseTimer on timeout");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendPauseCommand();
                        }
                    });                }
            },500);
        }
    }

    /**
     * Sends code 9 and clears the pause timer, which tells the press handler that no pause is
     * pending.
     */
    public void sendPauseCommand(){
        Log.d("Nice7", " sendPauseCommand");
        synchronized (this) {
            if (sendPauseTimer != null)
                sendPauseTimer.cancel();
            sendPauseTimer = null;
            mLEGEEDevice.sendRemoteTaskCommand(9);
            // A key held down at this point was pressed while the pause was pending, so it is sent
            // 500 ms later by the direction timer; with no key held the last-key memory is
            // cleared.
            if(nCurrentDirectionKey!=-1){
                Log.d("Nice7", " sendPauseCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
                startDirectionTimer();
            }
            else {
                nLastDirectionKey = -1;
                Log.d("Nice7", " nLastDirectionKey=-1");
            }

            // Restarting the click window here keeps a press right after the pause from counting
            // as valid.
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void cancelPauseTimer(){
        Log.d("Nice7", " cancelPauseTimer");
        synchronized (this) {
            if(sendPauseTimer!=null) {
                sendPauseTimer.cancel();
                sendPauseTimer = null;
            }
        }
    }

    /**
     * Like startPauseTimer, any pending direction task is replaced, and the callback is posted to
     * the main looper after 500 ms.
     */
    public void startDirectionTimer(){
        synchronized (this) {
            Log.d("Nice7", " startDirectionTimer");
            if (sendDirectionTimer != null) {
                sendDirectionTimer.cancel();
                sendDirectionTimer = null;
                Log.d("Nice7", " startDirectionTimer !=null");
            } else
                Log.d("Nice7", " startDirectionTimer ==null");

            sendDirectionTimer = new Timer();
            sendDirectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Nice7", "startPauseTimer on timeout");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendDirectionCommand();
                        }
                    });                }
            },500);
        }
    }

    public void sendDirectionCommand(){
        Log.d("Nice7", " sendDirectionCommand");
        synchronized (this) {
            if (sendDirectionTimer != null)
                sendDirectionTimer.cancel();
            sendDirectionTimer = null;
            // A key released before the delay ends leaves nCurrentDirectionKey at -1, so nothing
            // is sent; a held key is sent and its press becomes valid, so its release starts the
            // pause.
            if(nCurrentDirectionKey!=-1) {
                Log.d("Nice7", " sendDirectionCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
                mLEGEEDevice.sendRemoteTaskCommand(nCurrentDirectionKey);
                bValidDirectionCommand = true;
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void cancelDirectionTimer(){
        Log.d("Nice7", " cancelDirectionTimer");
        synchronized (this) {
            if(sendDirectionTimer!=null) {
                sendDirectionTimer.cancel();
                sendDirectionTimer = null;
            }
        }
    }

    /**
     * Direction keys reach the device on the direct path only when the press passed the click
     * window; otherwise the press is dropped.
     */
    private void sendRepeatCommand(){
        Log.d("Nice7", " sendRepeatCommand bValidDirectionCommand="+bValidDirectionCommand);
        if(bValidDirectionCommand) {
            mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
        }

    }

    /**
     * Tasks 0 to 4, 9 and 10 raise the waiting flag and show a short progress dialog; any other
     * code leaves both off.
     */
    public void startWaitingRemoteTask(int nTask){
        bWaitingRemoteCommand = false;
        switch(nTask){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
                bWaitingRemoteCommand = true;
                break;
        }

        if(bWaitingRemoteCommand){
            showProgress("Send remoteCommand", 2);
        }
    }
    public void stopWaitingRemoteTask(){
        hideProgress();
    }

    private void UpdateUI(){

    }

/* Restore area cleaning:
*  query the restore areas kept by the device and keep them for the map.
 */
    boolean bQueryCombineFromEdit = false;
    /**
     * Set in doMainJob when the device supports restore areas; processCurrentToZone then applies
     * roomArray to the rooms.
     */
    Boolean bSupportRestore=false;
    Boolean bSendRestoreRoom=false;
    /**
     * Holds restore-area bytes from the device, two bytes per entry, so at most 100 entries fit.
     */
    byte[] roomArray = new byte[200];
    int nRestoreCount = 0;

    /**
     * First step of the load chain on devices with restore support. The reply reaches
     * queryRestoreDataUpdate through the save-room branch of didReceiveData.
     */
    public void queryRestoreData(){
        Log.d("Nice7", " queryRestoreData ");
        nRestoreCount = 0;
        view_state = Control_View_State.Get_Restore_Data;
        // 148 formats as 94 and (byte)0x02 as 02, so the command sent is 949902.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02x",148, (byte)0x02));
        showProgress("queryRestoreData,請稍候...",15000);
        bSendRestoreRoom=true;
    }

    public void queryRestoreDataUpdate(byte[] dataBinary){
        Log.d("Nice7", " queryRestoreDataUpdate ");
        hideProgress();
        // Loading continues with oldMainJob whether or not status byte 2 reports success; only
        // success copies the restore data.
        if(mLEGEEDevice.data_user_command[2]==1) {
            Log.d("Nice7", "saveRoomUpdate Success");
            processScheduleDetail(mLEGEEDevice.data_user_command);
            oldMainJob();
        }
        else {
            oldMainJob();
        }
    }

    /**
     * Reads the entry count from byte 3 and copies count times two bytes from offset 4 into
     * roomArray. The copy is clamped to roomArray's size and to the bytes actually present, and
     * nRestoreCount is recomputed from what was copied.
     */
    public void processScheduleDetail(byte[] dataBinary){

        Arrays.fill(roomArray, (byte) 0);
        // Example: a 10-byte reply with byte 3 equal to 5 asks for 10 bytes. Only 6 follow offset
        // 4, so 6 are copied and nRestoreCount becomes 3. A negative count byte clamps to 0.
        nRestoreCount = (dataBinary.length > 3) ? dataBinary[3] : 0;
        int nCopyLength = Math.max(0, Math.min(nRestoreCount * 2,
                Math.min(roomArray.length, dataBinary.length - 0x04)));
        nRestoreCount = nCopyLength / 2;
        System.arraycopy(dataBinary, 0x04, roomArray, 0, nCopyLength);
    }
}
