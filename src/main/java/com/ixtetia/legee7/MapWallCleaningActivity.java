/*
 * Lets the user add virtual walls, forbidden areas and, when the device supports them, curtain
 * areas on the robot's cleaning map, then writes them to the robot as a chain of user commands.
 * onCreate builds the views and a Legee7EltadorCleaningCurrentMap helper that shares the handler,
 * the map view and the device, and doMainJob loads the application's cleaning map, robot and
 * docker data into that helper. Saving sends the virtual walls first. Each device reply arrives in
 * didReceiveData, whose handler starts the next step: forbidden areas, then curtains, then a
 * combined-data query whose answer ends the activity. The shared view_state decides which incoming
 * map data is accepted. Leaving without saving restores the wall data or undoes the map shift
 * applied on load.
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

public class MapWallCleaningActivity extends Nice7ControlModuleBaseActivity {

    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    ImageView iv_save, iv_edit,ivHelp;
    TextView tv_save, tv_edit, tvHit;

    /**
     * Map helper that holds the map, robot and station objects and reports task progress back
     * through eltadorListener.
     */
    Legee7EltadorCleaningCurrentMap eltador;

    /**
     * Each callback forwards to the activity method of the same name, except showProgress, which
     * goes to showProgressEltador so view_state can follow the helper's task state before the
     * progress is shown.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String text, int timeout) {
            MapWallCleaningActivity.this.showProgressEltador(text, timeout);
        }

        @Override
        public void hideProgress() {
            MapWallCleaningActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            MapWallCleaningActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForAsk(String message) {
            MapWallCleaningActivity.this.eltadorReadyForAsk(message);
        }

        @Override
        public void eltadorReadyForSave() {
            MapWallCleaningActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            MapWallCleaningActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            MapWallCleaningActivity.this.eltadorReadyForDynamic();
        }
    };

    /**
     * Reached through the UPDATE_VIEW message, so the map is redrawn on the handler's thread.
     */
    public void UpdateView() {
        mapView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance is sent through EltadorAppCompatActivity.doRestart instead of being
        // rebuilt; everything below runs only on a fresh start.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_map_wall_cleaning);
            m_app = (EltadorApplication) getApplication();

            // Order matters here: initLanguage reads mLEGEEDevice and the views, so it must run
            // after initDevice and initView.
            initDevice();
            initView();
            initEvent();
            initLanguage();

            // A stored WallShowHit of 1 arms a one-time help message; eltadorReadyForNextTask
            // writes 0 after showing it, so later launches skip it.
            TinyDB tinyDB = new TinyDB(this);
            int n = tinyDB.getInt("WallShowHit");
            bNeedShowMsg = (n == 1);

            // Built last because it needs the handler, mapView from initView and mLEGEEDevice from
            // initDevice.
            eltador = new Legee7EltadorCleaningCurrentMap(handler, mapView, mLEGEEDevice);
            eltador.m_Context = this;
            eltador.setListener(eltadorListener);
            eltador.drawRulerView=drawRulerView;
        }
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView=(DrawScaleRulerView) findViewById(R.id.rulerView);

        iv_save = (ImageView) findViewById(R.id.iv_save);
        ivHelp=(ImageView) findViewById(R.id.ivHelp);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);

        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tvHit = (TextView) findViewById(R.id.tvHit);
        // Lets a long hint in tvHit scroll inside its fixed area.
        tvHit.setMovementMethod(new ScrollingMovementMethod());

    }

    private void initEvent() {
        // The toolbar back arrow does nothing while a progress that can't be cancelled is showing;
        // otherwise it goes through the unsaved-changes check.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     if (isCanCancelProgress()) {
                                                         checkWallChangeWithoutSave();
                                                     }
                                                 }
                                             }
        );


        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving starts only after isValidClick passes and the robot and docker are both
                // free.
                if (isValidClick()) {
                    checkDockerFree();
                }
            }
        });


        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help and edit buttons are ignored while a progress dialog is up, so no new
                // object is added during a save.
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
     * Saving needs both the docker and the robot to be free; a busy docker is checked first and
     * gets its own message, and a busy robot gets another.
     */
    public void checkDockerFree() {
        if (eltador.isDockerFree()) {
            if (eltador.isRobotFree()) {
                saveVirtualWall();
            } else {
                showMessage(m_app.getString("A5-4-3-300A10"));
            }
        } else {
            showMessage(m_app.getString("A5-4-3-300A05"));
        }
    }

    /**
     * If the editing map reports changed walls or forbidden areas, a confirm dialog asks before
     * leaving: "no" only closes the dialog and keeps editing, "sure" discards the edits with
     * restoreWallData and closes the activity.
     */
    public void checkWallChangeWithoutSave() {

        if (m_app.getEditingCurrentMap().isWallForbiddenChangeLegee7Cleaning()) {
            Dialog dialog;
            LinearLayout sureLayout, noLayout;

            AlertDialog.Builder myBuilder = new AlertDialog.Builder(MapWallCleaningActivity.this);
            EditText editText = new EditText(MapWallCleaningActivity.this);
            AlertDialog.Builder builder = myBuilder.setView(editText);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            // The custom alert_confirm layout is put into the window after show(), stretched to
            // full width with a transparent background so only the layout's own look is drawn.
            window.setContentView(R.layout.alert_confirm);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView message = (TextView) window.findViewById(R.id.err_message);
            message.setText(m_app.getString("A5-4-3-300A06"));
            noLayout = (LinearLayout) window.findViewById(R.id.llNo);
            sureLayout = (LinearLayout) window.findViewById(R.id.llSure);

            final Dialog finalDialog1 = dialog;
            noLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog1.dismiss();
                }
            });


            final Dialog finalDialog = dialog;
            sureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog.dismiss();
                    eltador.unselectAll();
                    // Puts back the wall data as it was before editing, so the discarded edits
                    // don't survive in the application's map.
                    m_app.getEditingCurrentMap().restoreWallData();
                    finish();
                }
            });

        } else {
            // Without changes, the shift added in doMainJob is taken back before closing: a shift
            // of (5, -3) applied on load is undone here with an offset of (-5, 3).
            if (isShift()) {
                m_app.getEditingCurrentMap().offsetLegee7(-m_app.nMapShiftX, -m_app.nMapShiftY);
            }
            eltador.unselectAll();
            finish();
        }

    }

    private void initLanguage() {
        // The title depends on curtain support for the device's firmware version, matching the
        // curtain menu item in showPopMenu.
        if (mLEGEEDevice.isSupportCurtain(getFutureVersion())) {
            toolbar_title.setText(m_app.getString("A5-4-301T01"));
        } else {
            toolbar_title.setText(m_app.getString("A5-4-300T04"));
        }

        tv_save.setText(m_app.getString("A5-302T05"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));
        // The hint stays empty until updateModeUI sets it for an active object.
        tvHit.setText("");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the base class's view-state flow from the network-status check,
        // which leads on to doMainJob.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }


    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Going online posts SUBSCRIBE_DEVICE to handlerNice; going offline posts DISCONNECT.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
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
        // Marks the control request as failed before refreshing the device UI.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    /**
     * Reports are handled only after the status query has finished, or when sn is 100; the first
     * accepted report while bGetStatusOK is false also calls getStatusFinish. Each update flag is
     * tested in turn, so one report can feed several handlers.
     */
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);

            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }

            // The virtual-wall, forbidden-area and curtain replies all come in data_user_command;
            // each handler reads byte index 2, where 1 means success.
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

            if (mLEGEEDevice.isWorkStateUpdate()) {
                updateRobotWorkState(mLEGEEDevice.data_status_work_state);
            }


            // UPDATE_UI is posted after each accepted report.
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK) {
                getStatusFinish();
            }

        }
    }


    /**
     * Only the five working states below matter: if the device is paused in one of them, wall
     * editing is turned off and the running notice is shown. Any other state is only logged.
     */
    public void updateRobotWorkState(int data_status_work_state) {
        Log.d("Nice7", " updateRobotWorkState data_status_work_state=" + data_status_work_state);

        if ((data_status_work_state == WORK_STATE_ALIGNING ||
                data_status_work_state == WORK_STATE_SCANNING ||
                data_status_work_state == WORK_STATE_COASTING ||
                data_status_work_state == WORK_STATE_SPOTING ||
                data_status_work_state == WORK_STATE_CONTINUE_CLEAN)) {

            if (mLEGEEDevice.bDevicePaused) {
                m_app.bCleaningWallEditing = false;
                showDeviceInRunning();
            }

        }

    }


    /**
     * msg.what carries the constant's ordinal and the handler turns it back with
     * values()[msg.what], so UPDATE_VIEW is 0 and UPDATE_UI is 1; reordering the constants changes
     * what each message does, and a what outside 0..1 throws.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI
    }

    /**
     * Set when the virtual-wall save succeeds, so the later combine data closes the activity
     * instead of asking for the current map; addCombineData clears it after each Get_Combine_Data
     * reply.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Keeps the help message to the first ready point of this activity even if bNeedShowMsg stays
     * true.
     */
    boolean bFirstShowHitMsg = true;
    boolean bNeedShowMsg = false;

    /**
     * Created without a Looper, so it runs messages on the thread that built the activity;
     * eltadorUpdateView and didReceiveData use it to reach the views.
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

    private void UpdateUI() {
    }

    /**
     * Runs when the base class finishes its device checks: it copies the application's cleaning
     * data into the helper, then shifts the editing map by the stored offset so it lines up with
     * that data.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;

        copyMapObjData();
        if (m_app.nMapShiftX != 0 || m_app.nMapShiftY != 0) {
            m_app.getEditingCurrentMap().offsetLegee7(m_app.nMapShiftX, m_app.nMapShiftY);
        }
        // Built after the shift, so the string comes from the shifted coordinates.
        m_app.getEditingCurrentMap().createLastCleaningStringLegee7();
    }

    public Boolean isShift() {
        return (m_app.nMapShiftX != 0 || m_app.nMapShiftY != 0);
    }

    /**
     * Robot posture is copied only when one exists; the docker position is always set, and
     * eltadorReadyForNextTask then redraws with the copied data.
     */
    public  void copyMapObjData(){
        eltador.copyCleaningMapData(m_app.mapObjCleaning);
        if( m_app.robotObjCleaning.mRobotPosture!=null ) {
            eltador.robotObj.addRobotPosition(m_app.robotObjCleaning.mRobotPosture);
        }
        eltador.stationObj.setDockerPosition(m_app.stationObjCleaning.nDockerX, m_app.stationObjCleaning.nDockerY);
        eltadorReadyForNextTask();
    }

    /**
     * The device is asked for the current map only when the application says its copy is stale;
     * otherwise the cached map is turned into zones at once and the helper is marked ready.
     */
    public void doAskCurrentMapData() {
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        } else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    public void queryCurrentMap(){
        askCurrentMapData();
    }

    /**
     * Helper task state 9 sets Quary_Static_Map and 10 sets Get_Static_Map_Data; other task states
     * leave view_state as it is, so data routing by view_state doesn't change.
     */
    public void showProgressEltador(String title, int retryTime) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + title);

        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
        }


        showProgress(title, retryTime);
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
        // Clears bHasStaticMap on the helper.
        eltador.bHasStaticMap = false;
    }

    /**
     * Common end point of every load step: it hides the progress, goes back to Init_Done, restarts
     * the heartbeat, closes the helper's current task, rebuilds the drawing and posts a redraw.
     */
    public void eltadorReadyForNextTask() {
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();

        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();

        // On the first ready point with the help flag armed, the flag is cleared in TinyDB before
        // the message is shown, so it is not shown again.
        if (bFirstShowHitMsg && bNeedShowMsg) {
            bFirstShowHitMsg = false;
            TinyDB tinyDB = new TinyDB(this);
            tinyDB.putInt("WallShowHit", 0);
            showHitMessage();
        }
    }

    public void eltadorReadyForAsk(String message) {
    }

    public void showHitMessage() {
        String tmp = String.format("%s\n%s", m_app.getString("A5-4-3-300T01"), m_app.getString("A5-4-3-300T02"));

        showMessage(tmp);
    }

    /**
     * First step of the save chain. Success moves on to the forbidden areas; failure shows the
     * save error and stops the chain, leaving the later steps unsent.
     */
    public void saveVirtualWallUpdate(byte[] data) {
        Log.d("Nice7", " saveVirtualWallUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveVirtualWallUpdate Success");
            bQueryCombineFromEdit = true;
            saveForbiddenArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveVirtualWallUpdate error");
        }
    }

    /**
     * Second step: with curtain support the curtains are sent next. Otherwise the chain skips to
     * the combined-data query, choosing the current-map or cleaning variant by
     * bUseCurrentMapEditing.
     */
    public void saveForbiddenAreaUpdate(byte[] data) {
        Log.d("Nice7", " saveForbiddenAreaUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveForbiddenAreaUpdate Success");
            if (mLEGEEDevice.isSupportCurtain(getFutureVersion())) {
                saveCurtainArea();
            } else {
                if (m_app.bUseCurrentMapEditing) {
                    queryCombineData();
                } else {
                    queryCleaningCombineData();
                }
            }
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveForbiddenAreaUpdate error");
        }
    }

    /**
     * Last write step, reached only with curtain support; success queries combined data the same
     * way as the forbidden-area step does.
     */
    public void saveCurtainAreaUpdate(byte[] data) {
        Log.d("Nice7", " saveCurtainAreaUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveCurtainAreaUpdate Success");

            if (m_app.bUseCurrentMapEditing) {
                queryCombineData();
            } else {
                queryCleaningCombineData();
            }
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveCurtainAreaUpdate error");
        }
    }

    /**
     * The format makes a fixed prefix: 0x9E prints as "9e", then "99", then 3 prints as "03", so
     * the command begins "9e9903" followed by the curtain string.
     */
    public void saveCurtainArea() {
        Log.d("Nice7", " saveCurtainArea ");

        showProgress("saveCurtainArea,請稍候...", 10000);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s", 0x9E, 0x03,
                m_app.getEditingCurrentMap().getCurtainString()));
    }

    public void saveForbiddenArea() {
        Log.d("Nice7", " saveForbiddenArea ");

        showProgress("saveForbiddenArea,請稍候...", 10000);
        // 0x83 prints as "83"; the third field is "03" for 32-bit map data and "01" otherwise,
        // giving "839903…" or "839901…".
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s", 0x83,
                (m_app.getEditingCurrentMap().b32BitData ? 0x03 : 0x01),
                m_app.getEditingCurrentMap().getForbiddenString()));
    }

    /**
     * Clears any selection and redraws before sending, so the map no longer shows an object as
     * being edited while the save runs.
     */
    public void saveVirtualWall() {
        Log.d("Nice7", " saveVirtualWall ");
        eltador.unselectAll();
        eltadorUpdateView();

        showProgress("saveVirtualWall,請稍候...", 10000);
        // Same layout as the forbidden-area command with 0x81, so the prefix is "819903" for
        // 32-bit data or "819901".
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s", 0x81,
                (m_app.getEditingCurrentMap().b32BitData ? 0x03 : 0x01),
                m_app.getEditingCurrentMap().getVirtualWallString()));
    }

    /**
     * The new object is placed at the center of the visible map and becomes mapView's active
     * object, and updateModeUI then shows the hint for its type.
     */
    public void onAddForbidden() {
        PointF point = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.getEditingCurrentMap().addForbiddenArea(point);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddVirtualWall() {
        PointF point = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.getEditingCurrentMap().addVirtualWall(point);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddCurtain() {
        PointF point = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.getEditingCurrentMap().addCurtainArea(point);
        mapView.invalidate();

        updateModeUI();
    }

    /**
     * Routes by view_state: the cleaning variant processes the data and closes. The plain variant
     * processes it, then closes if it came from the save chain or asks for the current map if it
     * didn't. Data arriving in any other state is only logged and dropped.
     */
    public void addCombineData(byte[] data) {
        Log.d("Nice7", " -addCombineData ");

        if (view_state == Control_View_State.Get_Cleaning_Combine_Data) {
            Log.d("Nice7", " view_state==Control_View_State.Get_Cleaning_Combine_Data");
            addCleaningCombineData(data);
        } else if (view_state == Control_View_State.Get_Combine_Data) {
            processCombineData(data);

            if (!bQueryCombineFromEdit) {
                doAskCurrentMapData();
            } else {
                finish();
            }
            bQueryCombineFromEdit = false;
        } else {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
        }


    }

    /**
     * Processes the cleaning combined data and closes the activity right away; no current-map
     * request follows.
     */
    public void addCleaningCombineData(byte[] originData) {
        Log.d("Nice7", " -addCleaningCombineData ");

        processCleaningCombineData(originData);
        finish();
    }

    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
    }

    /**
     * Accepted only in Get_Current_Map_Data. Each failed parse raises nGetMapRetry and asks again
     * until the count passes 3; starting from 0, three failures re-query and the fourth gives up
     * through getCurrentMapError.
     */
    public void addCurrentMapData(byte[] cmd) {
        Log.d("Nice7", " addCurrentMapData>>");

        if (view_state == Control_View_State.Get_Current_Map_Data) {
            boolean bSuccess = eltador.addZoneMapData7(cmd, m_app.nCurrentMapID);
            if (bSuccess) {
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
     * Even on failure the helper is marked ready, so the progress is hidden and editing can go on
     * with the data already held.
     */
    public void getCurrentMapError() {
        startHeartbeat();
        eltadorReadyForNextTask();
    }

    /**
     * On success the new current map is turned into zones before the view is rebuilt.
     */
    public void getCurrentMapSuccess() {
        startHeartbeat();
        processCurrentToZone();

        eltadorReadyForNextTask();
    }

    /**
     * The first config received sets up the helper and creates its map objects; later configs only
     * replace mapInitConfig and don't reconfigure the helper.
     */
    public void addConfigData(byte[] cmd){
        Log.d("Nice7", " addConfigData()=>>");

        MapInitConfig tmpMapInitConfig = new MapInitConfig(cmd);
        if (!bSetMapConfig) {
            mapInitConfig = tmpMapInitConfig;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();

        } else if (view_state == Control_View_State.Init_Done) {
            if (mapInitConfig.bCleaning != tmpMapInitConfig.bCleaning) {
                mapInitConfig = tmpMapInitConfig;
            } else {
                mapInitConfig = tmpMapInitConfig;
            }
        } else {
            mapInitConfig = tmpMapInitConfig;
        }

    }


    /**
     * Restarts the device's stream service, then repeats the query that matches view_state; in any
     * other state only the restart happens.
     */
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
            case Get_Cleaning_Combine_Data:
                queryCleaningCombineData();
                break;
        }
    }

    /**
     * A lost session sends the user back to login and ends here. For the three map-data states,
     * each timeout raises nGetMapRetry: while it stays within nMaxRetryCount, getMapRetry runs and
     * the base timeout is skipped; past the limit, or in any other state, the base class handles
     * it.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        if (checkSessionAndBackLogin()) return;

        boolean isTimeOut = true;
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
            case Get_Cleaning_Combine_Data:
                isTimeOut = true;
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    isTimeOut = true;
                } else {
                    isTimeOut = false;
                    getMapRetry();
                }
                break;
        }

        if (isTimeOut) super.doProcessJobTimeout();
    }


    /**
     * Unlike the toolbar arrow, the back key is not gated by isCanCancelProgress.
     */
    public void onBackPressed() { //onBackPress()覆寫手機返回鍵動作
        checkWallChangeWithoutSave();

    }

    /**
     * The menu always holds the wall and area items; the curtain item is kept only when the device
     * supports curtains and is removed otherwise. Picking an item adds that object at the map
     * center.
     */
    public void showPopMenu() {
        PopupMenu popMenu = new PopupMenu(this, iv_edit);
        popMenu.getMenuInflater().inflate(R.menu.map_wall_menu_legee7, popMenu.getMenu());
        Menu menu = popMenu.getMenu();
        MenuItem menu_wall = menu.findItem(R.id.tv_wall);
        menu_wall.setTitle(m_app.getString("A5-4-3-300T03"));

        MenuItem menu_area = menu.findItem(R.id.tv_area);
        menu_area.setTitle(m_app.getString("A5-4-3-300T04"));

        insertMenuItemIcons(this, menu_wall);
        insertMenuItemIcons(this, menu_area);

        MenuItem menu_curtain = menu.findItem(R.id.tv_curtain);
        if (mLEGEEDevice.isSupportCurtain(getFutureVersion())) {
            menu_curtain.setTitle(m_app.getString("A5-4-301T02"));

            insertMenuItemIcons(this, menu_curtain);
        } else {
            menu.removeItem(R.id.tv_curtain);
        }

        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                return true;
            }
        });
        popMenu.show();
    }

    /**
     * The hint follows the active object's draw mode: forbidden areas and virtual walls share one
     * text, curtains and low-cross objects have their own. No active object, or any other mode,
     * clears the hint.
     */
    public void updateModeUI() {
        String msg = null;
        if (m_app.getEditingCurrentMap().activeDrawObj != null) {
            switch (m_app.getEditingCurrentMap().activeDrawObj.drawMode) {
                case ForbiddenArea:
                    msg = "A5-4-3-300A11";
                    break;
                case VirtualWall:
                    msg = "A5-4-3-300A11";
                    break;
                case CurtainArea:
                    msg = "A5-4-3-300A09";
                    break;
                case LowCross:
                    msg = "A5-4-3-300A12";
                    break;
                default:
                    break;
            }
        }

        if (msg != null) {
            tvHit.setText(m_app.getString(msg));
        } else {
            tvHit.setText("");
        }
    }

}
