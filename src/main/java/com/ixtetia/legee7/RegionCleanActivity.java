/*
 * Runs the region-clean screen. It loads the map through a Legee7EltadorRegionClean helper, lets
 * the user tap rooms to give each one a clean mode, saves the room settings to the device, and can
 * start a clean; a second ViewFlipper page holds a manual remote control. After the device is
 * ready, doMainJob may first fetch restore data, then fetches combine data or the current map.
 * Replies arriving in didReceiveData are only used when view_state is in the matching stage, and
 * eltadorReadyForNextTask ends every load path with a redraw. Save and restore queries send hex
 * command strings and set bSendSaveRoom or bSendRestoreRoom, which tells didReceiveData which
 * handler owns the next save-room reply. Direction buttons on the remote use two 500 ms timers:
 * one sends a pause after release, the other resends a held direction.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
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

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements DrawMapViewListener so mapView calls back here for drawing, bitmap size, active area
 * and taps; every one of these except tapHitTest simply forwards to eltador.
 */
public class RegionCleanActivity extends Nice7ControlModuleBaseActivity implements DrawMapViewListener {
    /**
     * Message codes for handler. Senders pass ordinal() as msg.what and handleMessage maps it back
     * with values(), so the constants can be reordered only as long as every sender keeps using
     * ordinal().
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        SHOW_REMOTE_HIT_DIALOG
    }
    LinearLayout toolbarView;
    ViewFlipper viewFliper;
    LinearLayout auto_area;
    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    ImageView iv_auto_clean;
    TextView tvHit;
    ImageView okBtn;
    LinearLayout okCancelView;
    ImageView ivHelp;
    ImageView remoteview;
    ImageView btnHome;
    ImageView btnStop;
    ImageView btnRemoteBack;
    ImageView btnHomeRemote;
    ImageView btnEchoRemote;
    ImageView btnWaterRemote;
    ImageView btnGoRemote;
    ImageView btnSparyRemote;
    ImageView btnCoastRemote;
    ImageView btnParallelRemote;
    ImageView btnLeftRemote;
    ImageView btnRightRemote;
    ImageView btnForwardRemote;
    ImageView btnBackwardRemote;
    ImageView btnStopRemote;
    TextView toolbar_title_remote;
    ImageView remote_main;
    ImageView btnCancel;
    ImageView btnOK;
    /**
     * Clean mode picked in the mode dialog, one of the CLEAN_MODE_* values. It is -1 until
     * enableTalentClean copies the tapped room's mode into it, each row click overwrites it, and
     * setModeOK writes it into setModeRoomObj.
     */
    int type =-1;
    LinearLayout hardView, normalView, ecoView, customView, petView, kitchenView, polishView, towlView;
    TextView tvHard, tvNormal, tvEco, tvCustom, tvPet, tvKitchen, tvPolish, tvDry,labelSetClean;
    Legee7EltadorRegionClean eltador;
    /**
     * Mode codes as stored in RoomObj.nCleanMode; enableTalentClean and the initModeEvent
     * listeners map each code to one row of the mode dialog, for example 6 to the towl row and 2
     * to the silent row.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;
    /**
     * Set by saveRoom and cleared in didReceiveData when the next save-room reply arrives, so that
     * reply is handed to saveRoomUpdate rather than to queryRestoreDataUpdate.
     */
    boolean bSendSaveRoom = false;
    /**
     * bNeedShowMsg comes from stored settings in onCreate; bFirstShowHitMsg makes
     * eltadorReadyForNextTask show the help at most once per screen, even though that method runs
     * after every load.
     */
    boolean bFirstShowHitMsg = true;
    boolean bNeedShowMsg = false;
    /**
     * When true, addCombineData skips the map checks and calls eltadorReadyForNextTask directly;
     * addCombineData clears it after each reply it accepts.
     */
    boolean bQueryCombineFromEdit = false;

    /**
     * Adapter passed to eltador with setListener; each callback forwards to the activity method of
     * the same name, so eltador never holds the activity type directly.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String message, int expectMs) {
            RegionCleanActivity.this.showProgressEltador(message, expectMs);
        }

        @Override
        public void hideProgress() {
            RegionCleanActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            RegionCleanActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            RegionCleanActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            RegionCleanActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            RegionCleanActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String result) {
            RegionCleanActivity.this.eltadorReadyForAsk(result);
        }
    };

    // Dispatches UI work posted by the eltador and the remote control onto the main thread
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be an ordinal of handler_key; any other value makes values()[msg.what]
            // throw ArrayIndexOutOfBoundsException.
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
     * Only invalidates; mapView then calls draw(), which hands the canvas to eltador, so eltador's
     * draw data must already be rebuilt before this runs.
     */
    public void UpdateView() {
        mapView.invalidate();

    }
    int cleanMode=CLEAN_MODE_STANDARD;
    /**
     * Room whose mode dialog is open. showSelectModePage sets it and setModeOK writes type into
     * it, so it must stay set until the sure button is pressed.
     */
    RoomObj setModeRoomObj=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance is not rebuilt in place: doRestart is called and all the setup
        // below is skipped.
        if(savedInstanceState!=null){
            EltadorAppCompatActivity.doRestart(this);
            return ;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_clean_flipview7);
        m_app = (EltadorApplication) getApplication();
        // initView must come before initEvent, initLanguage and the eltador, which all use the views
        // it looks up. initRemoteView reads m_app, which is assigned just above.
        initDevice();
        initView();
        initEvent();
        initLanguage();
        initRemoteView();
        initRemoteEvent();
        // The help message is shown once after the first map load when this stored value is 1.
        // eltadorReadyForNextTask then stores 0.
        bNeedShowMsg = (new TinyDB(this)).getInt("RegionCleanShowHit") == 1;
        // The eltador takes handler, mapView and the device, so it is built only after the views
        // exist and after initDevice; its listener and ruler view are attached right after, before
        // any map data can arrive.
        eltador = new Legee7EltadorRegionClean(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
        mapView.setListener(this);
        // In select-area mode the toolbar with the auto-clean button shows. Otherwise the
        // OK/cancel bar takes its place, and its OK button saves changed rooms and then closes
        // through backScheduleSetting.
        if (m_app.isSelectAreaNow()) {
            toolbarView.setVisibility(View.VISIBLE);
            okCancelView.setVisibility(View.INVISIBLE);
        } else {
            toolbarView.setVisibility(View.INVISIBLE);
            okCancelView.setVisibility(View.VISIBLE);
        }
    }

    private void UpdateUI() {
    }

    private void initView() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        viewFliper = findViewById(R.id.myViewFlipper);
        // Child 0 is the map page; child 1 is the remote page, opened on release of remoteview and
        // left again through btnRemoteBack.
        viewFliper.setDisplayedChild(0);
        toolbar_title = findViewById(R.id.toolbar_title);
        mapView = findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);
        iv_auto_clean = findViewById(R.id.iv_auto_clean);
        tvHit = findViewById(R.id.tvHit);
        okBtn = findViewById(R.id.btnok);
        toolbarView = findViewById(R.id.layout_toobar);
        okCancelView = findViewById(R.id.layout_okcancel);
        ivHelp = findViewById(R.id.ivHelp);
        remoteview= findViewById(R.id.btnremote);
        btnHome = (ImageView) findViewById(R.id.btnhome);
        btnStop = (ImageView) findViewById(R.id.btnstop);
        auto_area=(LinearLayout)findViewById(R.id.auto_area);
        auto_area.setVisibility(View.GONE);
    }
    public boolean isInCharge(){
       // True only while the device reports WORK_STATE_DOCKED; the auto-clean button uses this as
       // one of its two start conditions.
       return  (mLEGEEDevice.data_status_work_state == WORK_STATE_DOCKED);
    }
    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRoomChangeWithoutSave();
            }
        });

        iv_auto_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleaning can start only when the device is docked or supports full location;
                // otherwise the A5-4-3-200T04 message shows and nothing is sent.
                if(isInCharge()||isSupportFullLocation()){
                    // With any room enabled for nSelectAreaDay, the rooms are saved first, and
                    // saveRoomUpdate starts the clean after a successful reply; with none,
                    // doAutoClean only shows its no-room message.
                    if (m_app.currentMapObj.isAnyRoomEnable(m_app.nSelectAreaDay)) {
                        saveRoom();
                    } else {
                        doAutoClean();
                    }
                }else
                    showMessage(m_app.getString("A5-4-3-200T04"));

            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchanged rooms need no save, so the screen just closes. Changed rooms set
                // bAreaCleanModeChange and go through saveRoom, whose reply closes the screen in
                // saveRoomUpdate.
                if (m_app.currentMapObj.isRoomChange()) {
                    m_app.bAreaCleanModeChange = true;
                    saveRoom();
                } else {
                    backScheduleSetting();
                }
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHitMessage();
            }
        });

        btnHome.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Command 4 is the same code the remote page's home button sends;
                // startWaitingRemoteTask(4) shows the short progress used for remote tasks.
                mLEGEEDevice.homeCommand();
                startWaitingRemoteTask(4);
            }
        });
        // Returning true consumes every touch; the pressed icon shows on DOWN, and the normal icon
        // plus the switch to the remote page happen on UP.
        remoteview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteview.setImageResource(R.drawable.remote_remote_icon_n);
                        viewFliper.setDisplayedChild(1);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shared exit for the toolbar arrow and the back key. Selections are cleared and unsaved room
     * edits are rolled back with restoreRoomData before finishing, so nothing edited here survives
     * unless saveRoom succeeded first.
     */
    public void checkRoomChangeWithoutSave() {
        m_app.currentMapObj.unselectAll();
        if (m_app.currentMapObj.isRoomChange()) {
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
        // Every resume restarts the base activity's state machine at the network check, so a
        // return from the background goes through the device checks again.
        this.view_state = Control_View_State.Check_Device_Network_Status;
        this.processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // The subscribe step is queued on handlerNice instead of running inside the callback.
        this.handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        this.handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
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
        // Marks control as failed and lets updateUIByDevice show it; the base implementation is
        // not called here.
        this.network_state = Network_State.State_Get_Control_Fail;
        this.updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Data is handled only once the status fetch has finished, or for the reply with sn 100;
        // in the second case getStatusFinish runs at the end, after this first reply is processed.
        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);

            if (mLEGEEDevice.isInitialMapConfigUpdate())
                addConfigData(mLEGEEDevice.data_initial_map_config);
            // The save-room reply and the restore-data reply both show up as isSaveRoomUpdate. The
            // two send flags tell which request the reply answers, and each flag is cleared before
            // its handler runs so a later update is not handled twice.
            if (mLEGEEDevice.isSaveRoomUpdate() && bSendSaveRoom) {
                bSendSaveRoom = false;
                saveRoomUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isSaveRoomUpdate() && bSendRestoreRoom) {
                bSendRestoreRoom = false;
                queryRestoreDataUpdate(mLEGEEDevice.data_user_command);
            }
            // Zone map and combine data both arrive in the static buffer
            // LEGEE.data_user_command_binary; each add method checks view_state itself before
            // using it.
            if (mLEGEEDevice.isZoneMapDataUpdate())
                addCurrentMapData(LEGEE.data_user_command_binary);
            if (mLEGEEDevice.isCombineDataUpdate())
                addCombineData(LEGEE.data_user_command_binary);

            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK)
                getStatusFinish();
        }
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + this.view_state.ordinal());
        this.view_state = Control_View_State.Init_Done;
        // Devices that support restoring area selection first fetch restore data, and
        // queryRestoreDataUpdate then continues with oldMainJob, which is the step older devices
        // take straight away.
        if (mLEGEEDevice.isSupportRestoreAreaSelect(getFutureVersion())) {
            bSupportRestore = true;
            queryRestoreData();
        } else oldMainJob();
    }

    public void oldMainJob() {
        // Stale combine data is fetched again and addCombineData carries on the chain; otherwise
        // the map existence checks run at once.
        if (isNeedReloadCombineData()) {
            Log.d("Nice7", " testmode 重新載入combine data");
            queryCombineData();
        } else {
            Log.d("Nice7", " testmode 不需要重新載入combine data");
            checkMapExist();
        }
    }

    public void doAskCurrentMapData() {
        // The current map is fetched only when m_app reports it out of date; a cached map goes
        // straight to zone conversion and the load finishes.
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj))
            queryCurrentMap();
        else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * Entry point for eltador progress: view_state is updated before the progress is shown, and
     * the message and expected time pass to the base showProgress unchanged.
     */
    public void showProgressEltador(String message, int expectMs) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + message);
        // Only eltador task states 10 and 9 change view_state here. Others leave it as it is.
        switch (this.eltador.eltadorTaskState) {
            case 10:
                this.view_state = Control_View_State.Get_Static_Map_Data;
                break;
            case 9:
                this.view_state = Control_View_State.Quary_Static_Map;
                break;
        }
        this.showProgress(message, expectMs);
    }

    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        // The redraw is posted through handler, so invalidate runs later in handleMessage instead
        // of inside the eltador callback.
        this.handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForAsk(String result) {
    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        // The only reaction to the save-ready callback is clearing bHasStaticMap on the eltador.
        this.eltador.bHasStaticMap = false;
    }

    public void eltadorReadyForNextTask() {
        // End of every load path: current map success or failure, cached map, and combine data
        // requested from edit. Progress hides and the state becomes Init_Done first, then the
        // eltador finishes its task and rebuilds its draw data, and only then is the redraw
        // posted.
        hideProgress();
        this.view_state = Control_View_State.Init_Done;
        this.startHeartbeat();
        this.eltador.stateFinish();
        this.eltador.processUpdateDrawView7();
        this.eltadorUpdateView();
        if (this.bFirstShowHitMsg && this.bNeedShowMsg) {
            this.bFirstShowHitMsg = false;
            (new TinyDB(this)).putInt("RegionCleanShowHit", 0);
            this.showHitMessage();
        }
    }

    public void showHitMessage() {
        // The help text is two localized strings joined by a newline.
        showMessage(String.format("%s\n%s", m_app.getString("A5-4-3-200T02"), m_app.getString("A5-4-3-200T03")));
    }

    public void addCombineData(byte[] input) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        // Replies that arrive outside Get_Combine_Data are dropped, for example a late combine
        // packet that arrives after the current map query has started.
        if (this.view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(input);
        // Three outcomes: in select-area mode the current map is requested next, otherwise the map
        // existence checks run first, and a query made from edit finishes the load right away.
        if (!this.bQueryCombineFromEdit && m_app.isSelectAreaNow())
            doAskCurrentMapData();
        else if (!this.bQueryCombineFromEdit && !m_app.isSelectAreaNow())
            checkMapExist();
        else this.eltadorReadyForNextTask();
        this.bQueryCombineFromEdit = false;
    }

    public void checkMapExist() {
        // With no saved map, or no current map, a message shows whose button closes the screen;
        // otherwise the current map is fetched or taken from cache.
        if (m_app.isNoneMap())
            showMessageAndBack(m_app.getString("A5-201T15"));
        else if (m_app.isNoneCurrentMap())
            showMessageAndBack(m_app.getString("A5-4-3-100A04"));
        else
            doAskCurrentMapData();
    }

    protected void showMessageAndBack(String msg) {
        Log.d("Nice7", " showRebootFail");
        // The builder's EditText content is replaced by alert_msg through window.setContentView
        // after show(). The window is widened to full width with a transparent background so the
        // layout draws its own frame.
        Dialog showWarringdialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        showWarringdialog.setCanceledOnTouchOutside(false);
        showWarringdialog.show();
        Window window = showWarringdialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attributes);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView) window.findViewById(R.id.err_message);

        err_message.setText(msg);
        LinearLayout llsure = (LinearLayout) window.findViewById(R.id.llSure);

        // The sure button is the only way out, because touches outside are ignored; it dismisses
        // the dialog and finishes the activity.
        llsure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWarringdialog.dismiss();
                finish();
            }
        });
    }

    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");

        // Order matters: the eltador converts the map into zones, then all selections are cleared,
        // in select-area mode the rooms chosen for nSelectAreaDay are cleared, restore status is
        // applied, and finally the per-room clean modes are set up for nSelectAreaDay.
        this.eltador.processCurrentToZone();
        m_app.currentMapObj.unselectAll();
        if (m_app.isSelectAreaNow()) {
            m_app.currentMapObj.cleanSelectRoom(m_app.nSelectAreaDay);
        }
        // roomArray holds the entries parsed by processScheduleDetail; it is applied only on
        // devices where doMainJob set bSupportRestore.
        if(bSupportRestore){
            m_app.currentMapObj.setRoomRestoreStatus(roomArray);
        }
        m_app.currentMapObj.setupCleanModeRoom(m_app.nSelectAreaDay);
    }

    public void addCurrentMapData(byte[] input) {
        Log.d("Nice7", " addCurrentMapData>>");
        // Data is accepted only in Get_Current_Map_Data. A failed parse asks for the map again;
        // once nGetMapRetry passes 3, the load ends through getCurrentMapError and the map skips
        // zone conversion.
        if (this.view_state == Control_View_State.Get_Current_Map_Data) {
            if (eltador.addZoneMapData7(input, m_app.nCurrentMapID)) {
                Log.d("Nice7", " addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                this.nGetMapRetry++;
                if (this.nGetMapRetry > 3) {
                    Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                    this.getCurrentMapError();
                } else this.queryCurrentMap();
            }
        }
    }

    public void getCurrentMapError() {
        // Both outcomes restart the heartbeat and finish the load; only getCurrentMapSuccess
        // converts the map to zones first.
        this.startHeartbeat();
        this.eltadorReadyForNextTask();
    }

    public void getCurrentMapSuccess() {

        this.startHeartbeat();
        this.processCurrentToZone();
        this.eltadorReadyForNextTask();
    }

    public void addConfigData(byte[] input) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig config = new MapInitConfig(input);
        // The first config sets up the eltador and creates its map object. Every later config only
        // replaces mapInitConfig, in every state, and no map object is created again.
        if (!this.bSetMapConfig) {
            this.mapInitConfig = config;
            this.bSetMapConfig = true;
            this.eltador.setMapConfig(this.mapInitConfig);
            this.eltador.createMapObj7();
        } else if (this.view_state == Control_View_State.Init_Done) {
            if (this.mapInitConfig.bCleaning != config.bCleaning) {
                this.mapInitConfig = config;
            } else this.mapInitConfig = config;
        } else {
            this.mapInitConfig = config;
        }
    }

    @Override
    public void retryGetMapAction() {
        // The stream service is stopped and started again, then the query matching view_state is
        // resent; in any other state only the stream restart happens.
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7) this.mLEGEEDevice).stopStraemService();
        ((LEGEE7) this.mLEGEEDevice).startStraemService();
        switch (this.view_state) {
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
        // A lost session sends the user to login and ends here. Map fetches time out into
        // getMapRetry until nGetMapRetry passes nMaxRetryCount; after that, and in every other
        // state, the base timeout handling runs.
        if (checkSessionAndBackLogin()) {
            return;
        } else {
            switch (this.view_state) {
                case Get_Current_Map_Data:
                case Get_Combine_Data:
                    ++this.nGetMapRetry;
                    if (this.nGetMapRetry > nMaxRetryCount) {
                        super.doProcessJobTimeout();
                    } else {
                        this.getMapRetry();
                    }
                    break;
                default:
                    super.doProcessJobTimeout();
            }

        }
    }

    @Override
    public void draw(Canvas canvas, RectF rcRoom, PointF current, float scale) {
        // mapView calls this while drawing; rcRoom, current and scale pass to eltador unchanged.
        this.eltador.draw(canvas, rcRoom, current, scale);

    }

    @Override
    public Size getBitmapSize() {
        return this.eltador.getBitmapSize();
    }

    @Override
    public Rect getActiveArea() {
        return this.eltador.getActiveArea();
    }

    @Override
    public DrawObj tapHitTest(PointF point) {
        // Taps never select a draw object, so null is always returned. A tap on a room opens its
        // mode dialog, and any other tap only redraws.
        RoomObj room = m_app.currentMapObj.tapHitCleanModeRoom(point);
        if (room != null) {
            showSelectModePage(room);
        } else this.eltadorUpdateView();
        return null;
    }

    @Override
    public void deleteSelectDrawObj() {

    }

    public void showSelectModePage(final RoomObj roomObj) {
        // Order matters: initModeLanguage, enableTalentClean and initModeEvent all use the fields
        // that initModeView looks up in this dialog's window. Cancel leaves the room untouched;
        // sure closes the dialog and calls setModeOK.
        setModeRoomObj = roomObj;
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.mode_select_page);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attributes);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        initModeView(window);
        initModeLanguage();
        enableTalentClean(roomObj.nCleanMode);
        initModeEvent();

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                setModeOK();
            }
        });
    }

    public void setModeOK() {
        // Writes the dialog choice into the room, then has currentMapObj rebuild the per-room mode
        // setup for nSelectAreaDay before the redraw. Nothing is sent to the device until
        // saveRoom.
        setModeRoomObj.nCleanMode = type;
        m_app.currentMapObj.setupCleanModeRoom(m_app.nSelectAreaDay);
        eltadorUpdateView();
    }

    private void initModeView(Window window) {
        // The mode-dialog fields are reassigned each time a dialog opens, so they always point at
        // the views of the latest dialog.
        tvNormal = window.findViewById(R.id.tv_normal);
        tvHard = window.findViewById(R.id.tv_hard);
        tvEco = window.findViewById(R.id.tv_eco);
        tvPet = window.findViewById(R.id.tv_pet);
        tvKitchen = window.findViewById(R.id.tv_kitchen);
        tvPolish = window.findViewById(R.id.tv_polish);
        tvDry = window.findViewById(R.id.tv_towl);
        tvCustom = window.findViewById(R.id.tv_custom);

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
        labelSetClean=(TextView) window.findViewById(R.id.labelSetClean);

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

    private void initModeEvent() {
        // Each row sets type to its mode and highlights itself after disableAllUI resets every
        // row, so only one row is ever white; layout_silent maps to ECO and layout_towl maps to
        // RUG.
        hardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type =CLEAN_MODE_STRONG;
                disableAllUI();
                hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        });
        normalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type =CLEAN_MODE_STANDARD;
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
    }

    private void enableTalentClean(int cleanMode) {
        // Preselects the room's stored mode. type takes the value even when it matches no row; in
        // that case every row stays unhighlighted, and pressing sure writes the same value back.
        disableAllUI();
        type = cleanMode;


        if (cleanMode == CLEAN_MODE_STANDARD) {
            normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (cleanMode == CLEAN_MODE_STRONG) {
            hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (cleanMode == CLEAN_MODE_ECO) {
            ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (cleanMode == CLEAN_MODE_PET) {
            petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (cleanMode == CLEAN_MODE_KITCHEN) {//4
            kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (cleanMode == CLEAN_MODE_POLISH) {
            polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (cleanMode == CLEAN_MODE_RUG) {
            towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        } else if (cleanMode == CLEAN_MODE_CUSTOMER) {
            customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }

    private void disableAllUI() {
        // Resets all eight rows to the unselected settingbk colour; every row click and
        // enableTalentClean call this before highlighting one row.
        hardView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        normalView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        ecoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        customView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        petView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        polishView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        kitchenView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
        towlView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.settingbk));
    }

    public void saveRoom() {
        Log.d("Nice7", " saveRoom ");
        // Builds the save command from 148, which prints as the two hex digits 94, then the
        // literal 99, then 01 in select-area mode or 00 otherwise, then the room string. For
        // example, select-area mode gives 949901 followed by getRoomString().
        byte bValue = m_app.isSelectAreaNow() ? (byte) 1 : 0;
        String cmd = String.format(Locale.ENGLISH, "%02x99%02x%s", 148, bValue, m_app.currentMapObj.getRoomString());
        this.mLEGEEDevice.sendUserCommand(cmd);

        // The 15 s progress covers the wait, and bSendSaveRoom makes didReceiveData pass the reply
        // to saveRoomUpdate.
        this.showProgress("saveRoom,請稍候...", 15000);
        this.bSendSaveRoom = true;
    }

    public void saveRoomUpdate(byte[] input) {
        Log.d("Nice7", " saveRoomUpdate ");
        hideProgress();
        // Byte 2 of the device's user-command reply equal to 1 counts as success: select-area mode
        // then starts cleaning, and schedule editing closes the screen. Any other value shows an
        // error and keeps the screen open so the user can try again.
        if(mLEGEEDevice.data_user_command[2]== 1){
            Log.d("Nice7", "saveRoomUpdate Success");
            if (m_app.isSelectAreaNow())
                doAutoClean();
            else
                backScheduleSetting();
        }
            else{
            showMessage("Save area error");
            Log.d("Nice7", "saveRoomUpdate error");
        }
    }

    public void doAutoClean() {
        // Starts cleaning only when at least one room is enabled for nSelectAreaDay; it then sets
        // bBackForRunning in m_app, stops the heartbeat and finishes.
        if(m_app.currentMapObj.isAnyRoomEnable(m_app.nSelectAreaDay)) {
            mLEGEEDevice.autoCleanCommand();
            m_app.bBackForRunning = true;
            stopHeartbeat();
            finish();
        }else{
            showMessage(m_app.getString("A5-4-3-200T01"));
        }
    }

    public void backScheduleSetting() {
        // Stops the heartbeat before finishing, in the same way doAutoClean does.
        stopHeartbeat();
        finish();
    }

    @Override
    public void onBackPressed() {
        this.checkRoomChangeWithoutSave();
    }

    public void initRemoteView() {
        // Looks up the remote page's buttons; it runs after m_app is set because the title text
        // comes from m_app.
        btnRemoteBack = (ImageView) findViewById(R.id.btnBack);
        btnHomeRemote = (ImageView) findViewById(R.id.btnhomeRemote);
        btnEchoRemote = (ImageView) findViewById(R.id.btnechoRemote);
        btnWaterRemote = (ImageView) findViewById(R.id.btnwaterRemote);
        btnGoRemote = (ImageView) findViewById(R.id.btngoRemote);
        btnSparyRemote = (ImageView) findViewById(R.id.btnsparyRemote);
        btnCoastRemote = (ImageView) findViewById(R.id.btncoastRemote);
        btnParallelRemote = (ImageView) findViewById(R.id.btnparallelRemote);
        btnLeftRemote = (ImageView) findViewById(R.id.btn_leftRemote);
        btnRightRemote = (ImageView) findViewById(R.id.btn_rightRemote);
        btnForwardRemote = (ImageView) findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = (ImageView) findViewById(R.id.btn_backwardRemote);
        btnStopRemote = (ImageView) findViewById(R.id.btn_stopRemote);
        remote_main = (ImageView) findViewById(R.id.remote_main);
        toolbar_title_remote = findViewById(R.id.toolbar_title_remote);
        toolbar_title_remote.setText(m_app.getString("A5-4-200C01"));
    }

    private void initRemoteEvent() {
        // Go, coast, home and parallel go through processRemoteCommand with codes 0, 2, 4 and 1;
        // spray and echo are sent at once; the four arrows use touch listeners so DOWN starts a
        // move and UP ends it.
        btnRemoteBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFliper.setDisplayedChild(0);
            }
        });

        btnGoRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRemoteCommand(0);
                running = 1;
            }
        });
        btnCoastRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRemoteCommand(2);
                running = 1;
            }
        });
        btnSparyRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLEGEEDevice.sparyCommand();
            }
        });
        btnHomeRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRemoteCommand(4);
                running = 1;

            }
        });
        btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(7);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        btnRightRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(8);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        btnForwardRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(5);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        btnBackwardRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(6);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });


        // Stop sends code 10 only on release; the pressed pad image shows while it is held.
        btnStopRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (bRemoteInLanMode)
                            changeRemotePadImage(R.drawable.remote_stop_p);
                        else
                            changeRemotePadImage(R.drawable.remote_stop_p);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (bRemoteInLanMode)
                            changeRemotePadImage(R.drawable.remote_pad_n);
                        else
                            changeRemotePadImage(R.drawable.remote_pad_n);
                        processRemoteCommand(10);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        btnWaterRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while data_mode_set_cleanability is 6. Otherwise the water flag
                // is flipped, sent, and stored locally, so the icon and the next press agree
                // without waiting for a device report.
                if(mLEGEEDevice.data_mode_set_cleanability == 6 ) {
                    return;
                }
                boolean water = !mLEGEEDevice.data_remote_water;
                mLEGEEDevice.waterCommand(water);
                mLEGEEDevice.data_remote_water = water;
                if (water) {
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
                } else {
                    btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
                }
                running = 1;
            }
        });
        btnEchoRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLEGEEDevice.echoCommand();
            }
        });
        btnParallelRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRemoteCommand(1);
                running = 1;
            }
        });
    }

    /**
     * The last command passed to processRemoteCommand. dispatchCommandDirect, dispatchCommand and
     * sendRepeatCommand read it, so it must already be set when they run, including after the
     * confirm dialog.
     */
    int nRemoteTaskCommand;

    private void processRemoteCommand(int currentCommand) {
        this.nRemoteTaskCommand = currentCommand;
        // The command is sent at once when the device is paused and this command resumes it, when
        // no task is running, or when the running task is this same command.
        if (mLEGEEDevice.isTaskPause() && mLEGEEDevice.isTaskResume(currentCommand)) {
            dispatchCommandDirect();
        } else if (!mLEGEEDevice.isTaskRuning()) {
            dispatchCommandDirect();
        } else if (mLEGEEDevice.data_remote_task == currentCommand) {
            dispatchCommandDirect();
        } else {
            // A different running task needs confirmation. bRemoteShowDialog records whether the
            // command falls in the TASK_FORWARD to TASK_RIGHT range, so remoteDirectionButoonUp
            // skips the pause timer for that press; the dialog itself is posted through handler.
            bRemoteShowDialog = currentCommand >= TASK_FORWARD && currentCommand <= TASK_RIGHT;
            this.handler.sendEmptyMessage(handler_key.SHOW_REMOTE_HIT_DIALOG.ordinal());
        }
    }

    private void showRemoteHitDialog() {
        // One dialog instance is reused; its content and listeners are set again on every show.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);

        }
        dialog.show();
        Window alertwindow = dialog.getWindow();
        alertwindow.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams alertattributes = alertwindow.getAttributes();
        alertattributes.width = WindowManager.LayoutParams.FILL_PARENT;
        alertwindow.setAttributes(alertattributes);
        alertwindow.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout llNo = (LinearLayout) alertwindow.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) alertwindow.findViewById(R.id.llSure);
        TextView err_message = (TextView) alertwindow.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-4-201A01"));

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check ignores a second tap after the dialog has closed. Confirming
                // stops the current clean through the eltador and then sends the stored command
                // with dispatchCommand.
                if (dialog.isShowing()) {
                    dialog.cancel();
                    RegionCleanActivity.this.eltador.StopClean();
                    dispatchCommand();
                }
            }
        });
    }

    private void dispatchCommandDirect() {
        Log.d("Nice7", "dispatchCommandDirect" + nRemoteTaskCommand);
        // Direction codes 5 to 8 go through sendRepeatCommand, which sends only when the press was
        // valid. Every other code is sent and then waits through startWaitingRemoteTask; 0 and 2
        // take the same path as the default.
        switch (nRemoteTaskCommand) {
            case 5:
            case 6:
            case 7:
            case 8:
                sendRepeatCommand();
                break;
            case 0:
            case 2:
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                startWaitingRemoteTask(nRemoteTaskCommand);
                break;
            default:
                mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
                startWaitingRemoteTask(nRemoteTaskCommand);
                break;
        }
    }

    private void dispatchCommand() {
        Log.d("Nice7", "dispatchCommand" + nRemoteTaskCommand);
        // After confirmation, a direction is sent followed straight away by 9, the code
        // sendPauseCommand also sends, and lastClickTime is reset so that a press within the next
        // 600 ms is rejected by isVaildClick. Other codes behave as in dispatchCommandDirect.
        switch (nRemoteTaskCommand) {
            case 5:
            case 6:
            case 7:
            case 8:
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

    boolean bRemoteInLanMode = false;
    boolean bRemoteShowDialog = false;
    /**
     * Whether the current direction press counts. isVaildClick sets it, a quick re-press of the
     * same arrow or a direction resend forces it true, and on release it decides between arming
     * the pause and cancelling the resend.
     */
    Boolean bValidDirectionCommand = false;
    /**
     * Bitmap currently shown on remote_main; changeRemotePadImage recycles it before decoding the
     * next one.
     */
    Bitmap remotePadBitmap = null;

    public Boolean isVaildClick() {
        long currentTime = System.currentTimeMillis();
        // A press counts only if more than 600 ms have passed since lastClickTime, and a counted
        // press moves lastClickTime forward. For example, with lastClickTime at 1000, a press at
        // 1500 fails and leaves it at 1000, while a press at 1700 passes and moves it to 1700.
        if (currentTime - lastClickTime > 600L) {

            lastClickTime = currentTime;

            Log.d("Nice7", "isVaildClick");
            return true;
        }
        return false;
    }

    /**
     * Both are one-shot 500 ms timers, and non-null means a send is still pending; the timer
     * methods guard them with synchronized(this).
     */
    Timer sendPauseTimer = null;
    Timer sendDirectionTimer = null;
    /**
     * -1 means no key. nCurrentDirectionKey is the arrow held now; nLastDirectionKey is the last
     * arrow released after a valid press, used to spot a quick re-press of the same arrow.
     */
    int nLastDirectionKey = -1;
    int nCurrentDirectionKey = -1;
    int running = 1;
    boolean bRepeatCommand = false;

    public void remoteDirectionButoonDown(int direction) {
        Log.d("Nice7", " remoteDirectionButoonDown " + direction);
        boolean inLanMode = this.bRemoteInLanMode;
        // Codes 7, 8, 5 and 6 are the left, right, forward and backward arrows, as the touch
        // listeners pass them; each shows its pressed pad image.
        switch (direction) {
            case 7:
                if (inLanMode) {
                    changeRemotePadImage(R.drawable.remote_left_p);
                } else {
                    changeRemotePadImage(R.drawable.remote_left_p);
                }
                break;
            case 8:
                if (inLanMode) {
                    changeRemotePadImage(R.drawable.remote_right_p);
                } else {
                    changeRemotePadImage(R.drawable.remote_right_p);
                }
                break;
            case 5:
                if (inLanMode) {
                    changeRemotePadImage(R.drawable.remote_forward_p);
                } else {
                    changeRemotePadImage(R.drawable.remote_forward_p);
                }
                break;
            case 6:
                changeRemotePadImage(R.drawable.remote_backward_p);
                break;
            default:
                break;
        }
        this.bValidDirectionCommand = this.isVaildClick();
        this.bRepeatCommand = true;
        this.nCurrentDirectionKey = direction;
        // Re-pressing the same arrow while its pause is still pending cancels the pause, so the
        // earlier move carries on with no new command. With no pending pause, the command goes
        // through processRemoteCommand.
        if (this.nCurrentDirectionKey == this.nLastDirectionKey) {
            Log.d("Nice7", " nCurrentDirectionKey == nLastDirectionKey " + this.nCurrentDirectionKey);
            if (this.sendPauseTimer != null) {
                Log.d("Nice7", " sendPauseTimer != null " + this.nCurrentDirectionKey);
                this.cancelPauseTimer();
                this.bValidDirectionCommand = true;
            } else {
                Log.d("Nice7", " sendPauseTimer == null " + this.nCurrentDirectionKey);
                this.processRemoteCommand(this.nCurrentDirectionKey);
            }
        } else {
            // A different arrow pressed while a pause is pending sends nothing now; when the pause
            // fires, sendPauseCommand sees the held key and arms the direction timer.
            if (this.sendPauseTimer != null)
                Log.d("Nice7", " 不同Key sendPauseTimer != null " + this.nCurrentDirectionKey);
            else {
                Log.d("Nice7", " 不同Key sendPauseTimer == null " + this.nCurrentDirectionKey);
                this.processRemoteCommand(this.nCurrentDirectionKey);
            }
        }
    }

    public void remoteDirectionButoonUp() {
        Log.d("Nice7", " remoteDirectionButoonUp " + this.nCurrentDirectionKey);
        // The image reset and key bookkeeping run under the same lock the timer callbacks use, so
        // a firing timer sees either the held key or -1, never a half-updated state.
        synchronized (this) {
            if (this.bRemoteInLanMode)
                this.changeRemotePadImage(R.drawable.remote_pad_n);
            else this.changeRemotePadImage(R.drawable.remote_pad_n);
            this.changeRemotePadImage(R.drawable.remote_pad_n);
            if (this.bValidDirectionCommand) {
                this.nLastDirectionKey = this.nCurrentDirectionKey;
            } else {
                this.nLastDirectionKey = -1;
            }
            this.nCurrentDirectionKey = -1;
            this.bRepeatCommand = false;
        }
        // A valid press arms the pause timer, which sends 9 after 500 ms unless the same arrow is
        // pressed again first. An invalid press cancels any pending direction resend.
        // bRemoteShowDialog is used up here for this press.
        if (this.bValidDirectionCommand) {
            Log.d("Nice7", " bValidDirectionCommand " + this.nCurrentDirectionKey);
            this.lastClickTime = System.currentTimeMillis();
            if (!this.bRemoteShowDialog) this.startPauseTimer();
        } else {
            Log.d("Nice7", " not bValidDirectionCommand " + this.nCurrentDirectionKey);
            if (this.sendDirectionTimer != null) this.cancelDirectionTimer();
        }
        this.bRemoteShowDialog = false;
    }

    private void changeRemotePadImage(int resource) {
        // The previous pad bitmap is recycled before the new one is decoded, so only one decoded
        // pad image is held at a time.
        if (remotePadBitmap != null) {
            remotePadBitmap.recycle();
            remotePadBitmap = null;
        }
        remotePadBitmap = BitmapFactory.decodeResource(this.getResources(), resource);
        remote_main.setImageBitmap(remotePadBitmap);
    }

    public void startPauseTimer() {
        // Any pending pause is replaced with a fresh 500 ms one. The TimerTask runs on the timer's
        // own thread, so it posts sendPauseCommand to the main looper.
        synchronized (this) {
            Log.d("Nice7", " startPauseTimer");
            if (this.sendPauseTimer != null) {
                this.sendPauseTimer.cancel();
                this.sendPauseTimer = null;
                Log.d("Nice7", " startPauseTimer !=null");
            } else Log.d("Nice7", " startPauseTimer ==null");
            this.sendPauseTimer = new Timer();
            this.sendPauseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Nice7", "startPauseTimer on timeout");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendPauseCommand();
                        }
                    });
                }
            }, 500L);
        }
    }

    public void sendPauseCommand() {
        Log.d("Nice7", " sendPauseCommand");
        // Runs when the pause timer fires and sends 9. If an arrow is held by then, the direction
        // timer is armed to resend it 500 ms later; if not, nLastDirectionKey is cleared so the
        // next press is treated as new.
        synchronized (this) {
            if (this.sendPauseTimer != null) {
                this.sendPauseTimer.cancel();
            }
            this.sendPauseTimer = null;
            mLEGEEDevice.sendRemoteTaskCommand(9);
            if (this.nCurrentDirectionKey != -1) {
                Log.d("Nice7", " sendPauseCommand nCurrentDirectionKey = " + this.nCurrentDirectionKey);
                this.startDirectionTimer();
            } else {
                this.nLastDirectionKey = -1;
                Log.d("Nice7", " nLastDirectionKey=-1");
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void cancelPauseTimer() {
        Log.d("Nice7", " cancelPauseTimer");
        synchronized (this) {
            if (this.sendPauseTimer != null) {
                this.sendPauseTimer.cancel();
                this.sendPauseTimer = null;
            }

        }
    }

    public void startDirectionTimer() {
        // Same pattern as startPauseTimer: any pending resend is replaced, and the timeout posts
        // sendDirectionCommand to the main looper.
        synchronized (this) {
            Log.d("Nice7", " startDirectionTimer");
            if (this.sendDirectionTimer != null) {
                this.sendDirectionTimer.cancel();
                this.sendDirectionTimer = null;
                Log.d("Nice7", " startDirectionTimer !=null");
            } else Log.d("Nice7", " startDirectionTimer ==null");
            this.sendDirectionTimer = new Timer();
            this.sendDirectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Nice7", "startPauseTimer on timeout");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendDirectionCommand();
                        }
                    });

                }
            }, 500L);
        }
    }

    public void sendDirectionCommand() {
        Log.d("Nice7", " sendDirectionCommand");
        // Resends the held arrow and marks the press valid so that its release arms a pause. If
        // the arrow was released in the meantime, nothing is sent.
        synchronized (this) {
            if (this.sendDirectionTimer != null) {
                this.sendDirectionTimer.cancel();
            }
            this.sendDirectionTimer = null;
            if (this.nCurrentDirectionKey != -1) {
                Log.d("Nice7", " sendDirectionCommand nCurrentDirectionKey = " + this.nCurrentDirectionKey);
                mLEGEEDevice.sendRemoteTaskCommand(this.nCurrentDirectionKey);
                this.bValidDirectionCommand = true;
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void cancelDirectionTimer() {
        Log.d("Nice7", " cancelDirectionTimer");
        synchronized (this) {
            if (this.sendDirectionTimer != null) {
                this.sendDirectionTimer.cancel();
                this.sendDirectionTimer = null;
            }

        }
    }

    private void sendRepeatCommand() {
        Log.d("Nice7", " sendRepeatCommand bValidDirectionCommand=" + this.bValidDirectionCommand);
        // Only valid presses reach the device. A press that came too soon after the last one sends
        // nothing here, though a held arrow can still be sent later by the pause and direction
        // timers.
        if (this.bValidDirectionCommand) {
            mLEGEEDevice.sendRemoteTaskCommand(this.nRemoteTaskCommand);
        }
    }

    boolean bWaitingRemoteCommand = false;

    public void startWaitingRemoteTask(int currentCommand) {
        // Codes 0 to 4, 9 and 10 show a progress message with an expected value of 2; other codes,
        // such as the arrows 5 to 8, show none, and bWaitingRemoteCommand records which case
        // applied.
        bWaitingRemoteCommand = false;
        switch (currentCommand) {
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
        if (bWaitingRemoteCommand)
            showProgress("Send remoteCommand", 2);

    }

    public void stopWaitingRemoteTask() {
        hideProgress();
    }

    int nRestoreCount = 0;
    Boolean bSupportRestore = false;
    Boolean bSendRestoreRoom = false;

    public void queryRestoreData() {
        Log.d("Nice7", " queryRestoreData ");
        nRestoreCount = 0;
        this.view_state = Control_View_State.Get_Restore_Data;
        // Sends 148 printed as 94, the literal 99, and 02, with no room string, giving 949902.
        // Setting Get_Restore_Data and bSendRestoreRoom makes didReceiveData pass the reply to
        // queryRestoreDataUpdate.
        this.mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02x", 148, (byte) 0x02));
        this.showProgress("queryRestoreData,請稍候...", 15000);
        this.bSendRestoreRoom = true;
    }

    public void queryRestoreDataUpdate(byte[] input) {
        Log.d("Nice7", " queryRestoreDataUpdate ");

        hideProgress();
        // Success is byte 2 of the reply equal to 1, as in saveRoomUpdate, and only then is
        // roomArray refilled. Both outcomes go on to oldMainJob, so a failed restore still loads
        // the map.
        if(mLEGEEDevice.data_user_command[2]== 1){
            Log.d("Nice7", "saveRoomUpdate Success");
            processScheduleDetail(mLEGEEDevice.data_user_command);
            oldMainJob();
        }
        else {
            oldMainJob();
        }
    }

    /**
     * Holds up to 100 two-byte restore entries copied from the reply; processCurrentToZone passes
     * it to setRoomRestoreStatus.
     */
    byte[] roomArray = new byte[200];

    public void processScheduleDetail(final byte[] data) {
        // Clears roomArray, reads the entry count from byte 3, and copies count*2 bytes starting
        // at byte 4. A null reply or one shorter than 4 bytes leaves the array empty and the count
        // at 0.
        Arrays.fill(roomArray, (byte) 0);
        if (data == null || data.length < 4) {
            nRestoreCount = 0;
            return;
        }
        int count = data[3];
        // The count is clamped to what both buffers can hold. With a 10-byte reply, maxCount is
        // min(200, 6)/2 = 3, so a count of 5 copies 6 bytes. data[3] is a signed byte, so values
        // above 127 read as negative and become 0.
        int maxCount = Math.min(roomArray.length, data.length - 4) / 2;
        if (count < 0) {
            count = 0;
        } else if (count > maxCount) {
            count = maxCount;
        }
        nRestoreCount = count;
        System.arraycopy(data, 4, roomArray, 0, nRestoreCount * 2);

    }
}
