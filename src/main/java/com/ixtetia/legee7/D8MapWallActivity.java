/*
 * Lets the user place virtual walls, forbidden areas, curtain areas and low-cross areas on the
 * current robot map, and writes them to the device as a chain of user commands. Device replies
 * arrive through didReceiveData, which passes each payload kind to a handler that acts only when
 * view_state matches the step that sent the request. Loading runs doMainJob, then an optional
 * combine-data query, then current-map data, and ends in eltadorReadyForNextTask, which unlocks
 * the screen. Saving sends the wall, forbidden, low-cross and curtain commands in that order, each
 * one started from the previous step's success reply, and then reads combine data again. The
 * eltador object shares mapView and the device with this activity and calls back through
 * eltadorListener.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class D8MapWallActivity extends Nice7ControlModuleBaseActivity {

    /**
     * Message codes for handler; each message's what is the ordinal of one of these constants.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI
    }

    RelativeLayout layout_tool;
    TextView tv_edit, tvHit;
    ImageView ivHelp, iv_edit;
    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    D7EltadorCurrentMap eltador;
    LinearLayout btnOK, btnCancel;

    /**
     * Passes each eltador callback to the activity method of the same name. The one exception is
     * showProgress, which goes through showProgressEltador so that view_state can follow eltador's
     * task state first.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String msg, int timeOut) {
            showProgressEltador(msg, timeOut);
        }

        @Override
        public void hideProgress() {
            D8MapWallActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D8MapWallActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            D8MapWallActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            D8MapWallActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            D8MapWallActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String question) {
            D8MapWallActivity.this.eltadorReadyForAsk(question);
        }
    };

    /**
     * Set when a wall save succeeds, so that the combine-data reply at the end of the save chain
     * finishes with a success message instead of asking for current-map data. doMainJob and
     * addCombineData clear it.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Together with bNeedShowMsg, this limits the automatic help hint to the first
     * eltadorReadyForNextTask of this activity instance.
     */
    boolean bFirstShowHitMsg = true;
    boolean bNeedShowMsg = false;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a valid ordinal of handler_key. A code outside 0..1 makes values()
            // throw ArrayIndexOutOfBoundsException.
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

    /**
     * Redraws the map on the thread that owns handler. eltadorUpdateView posts UPDATE_VIEW to
     * reach it.
     */
    public void UpdateView() {
        mapView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On re-creation from saved state, doRestart runs and the method returns at once, so no
        // view, device or eltador is set up on this path.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_map_wall);

        m_app = (EltadorApplication) getApplication();
        initDevice();

        initView();
        initEvent();
        initLanguage();

        // The hint is shown automatically only when the stored flag is exactly 1;
        // eltadorReadyForNextTask clears it after the first showing.
        bNeedShowMsg = new TinyDB(this).getInt("WallShowHit") == 1;

        // eltador is built after initView, so the mapView it receives is already looked up. Its
        // drawing and state callbacks all depend on these shared objects.
        eltador = new D7EltadorCurrentMap(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);
        ivHelp = (ImageView) findViewById(R.id.ivHelp);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tvHit = (TextView) findViewById(R.id.tvHit);
        layout_tool = (RelativeLayout) findViewById(R.id.layout_tool);
        btnCancel = (LinearLayout) findViewById(R.id.llNo);
        btnOK = (LinearLayout) findViewById(R.id.llSure);
        initOkCancel(getWindow());
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow and the cancel button close the screen only when
                // isCanCancelProgress allows it. The change check then decides whether to ask for
                // confirmation.
                if (isCanCancelProgress()) {
                    checkWallChangeWithoutSave();
                }
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK starts the save chain, but only when the dock check in checkDockerFree
                // passes.
                if (isValidClick()) {
                    checkDockerFree();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValidClick()) {
                    if (isCanCancelProgress()) {
                        checkWallChangeWithoutSave();
                    }
                }
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a progress indicator is up, help and the add menu are ignored, so no new
                // shape can be added during a save or load.
                if (isProgress()) return;
                showHitMessage();
            }
        });

        layout_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress()) return;
                showPopMenu();
            }
        });
    }

    /**
     * If eltador reports the dock as not free, the user gets message A5-4-3-300A05 and nothing is
     * sent. Otherwise saveVirtualWall starts the save chain.
     */
    public void checkDockerFree() {
        if (eltador.isDockerFree()) {
            saveVirtualWall();
        } else {
            this.showMessage(m_app.getString("A5-4-3-300A05"));
        }
    }

    /**
     * When the map object reports changed walls or areas, this asks for confirmation before
     * leaving. Confirming restores the stored wall data and finishes; cancelling only closes the
     * dialog, so editing goes on. With no change it unselects and finishes at once.
     */
    public void checkWallChangeWithoutSave() {
        if (m_app.currentMapObj.isWallForbiddenChange()) {
            EditText editText = new EditText(D8MapWallActivity.this);
            final AlertDialog alertDialog = new AlertDialog.Builder(D8MapWallActivity.this)
                    .setView(editText)
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            Window window = alertDialog.getWindow();
            // The custom layout replaces the dialog content after show(), because the dialog
            // window exists only once it is shown. Full width and a transparent background let the
            // layout draw its own frame.
            window.setContentView(R.layout.alert_confirm_d8);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView tvTitle = window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView tvMsg = window.findViewById(R.id.err_message);
            tvMsg.setText(m_app.getString("A5-4-3-300A06"));
            LinearLayout btnCancel = window.findViewById(R.id.llNo);
            LinearLayout btnOK = window.findViewById(R.id.llSure);
            initOkCancel(window);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    eltador.unselectAll();
                    m_app.currentMapObj.restoreWallData();
                    D8MapWallActivity.this.finish();
                }
            });

        } else {
            eltador.unselectAll();
            finish();
        }
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-301T01"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));
        // The hint line starts empty; updateModeUI fills it once a shape becomes active.
        tvHit.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the device and network check through processViewState, which leads
        // to doMainJob.
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(legee);
        // Going online asks the base handler to subscribe to the device, and going offline asks it
        // to disconnect.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    /**
     * Only logs. Unlike the online and offline callbacks, it does not call super.
     */
    @Override
    protected void deviceBackOnline(LEGEE legee){
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(legee);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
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
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Records that taking control failed and refreshes the UI by device state, without calling
        // super.
        network_state = Nice7ControlModuleBaseActivity.Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until bGetStatusOK is true, only replies with sn 100 are handled. After such a reply,
        // getStatusFinish runs while the flag is still false.
        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            // The config is handled before the map payloads in the same reply. The first config is
            // what sets up the map object in eltador.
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
                // Curtain and low-cross replies share one update kind. Byte 2 holds the sub-code
                // sent in the command (3 for curtain, 4 for low cross), and both handlers read
                // their result flag from byte 3.
                if (mLEGEEDevice.data_user_command[2] == 3) {
                    saveCurtainAreaUpdate(mLEGEEDevice.data_user_command);
                } else if (mLEGEEDevice.data_user_command[2] == 4) {
                    saveLowCrossUpdate(mLEGEEDevice.data_user_command);
                }
            }

            // Zone map and combine payloads are read from the static binary buffer on LEGEE, not
            // from the instance's data_user_command.
            if (mLEGEEDevice.isZoneMapDataUpdate()) {
                addCurrentMapData(LEGEE.data_user_command_binary);
            }

            if (mLEGEEDevice.isCombineDataUpdate()) {
                addCombineData(LEGEE.data_user_command_binary);
            }

            // Posted after every handled reply, but UpdateUI has an empty body, so only
            // UPDATE_VIEW messages redraw the map.
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

            if (!bGetStatusOK) {
                getStatusFinish();
            }
        }
    }

    /**
     * Entry point once the device is ready. It marks the view as initialised and starts a load
     * rather than a save, so a combine reply here goes on to current-map data.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Init_Done;
        bQueryCombineFromEdit = false;
        if (isNeedReloadCombineData()) {
            queryCombineData();
        } else {
            doAskCurrentMapData();
        }
    }

    /**
     * If the app's cached current map is still usable, it is converted to zones and the screen
     * unlocks without asking the device.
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

    public void showProgressEltador(String msg, int timeOut) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + msg);
        // Eltador task states 9 and 10 switch view_state to the static-map query and data states,
        // which the timeout and retry code then see. Any other task state leaves view_state as it
        // is.
        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
        }
        showProgress(msg, timeOut);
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
        // Clears eltador's static-map flag; nothing else happens on this callback.
        eltador.bHasStaticMap = false;
    }

    /**
     * Common end of every load or save. It hides progress, returns view_state to Init_Done,
     * restarts the heartbeat, finishes eltador's task and rebuilds and redraws the map.
     */
    public void eltadorReadyForNextTask() {
        this.hideProgress();
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Init_Done;
        this.startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        this.eltadorUpdateView();

        // The hint shows once, and the stored flag is written as 0 so later visits skip it.
        if (bFirstShowHitMsg && bNeedShowMsg) {
            bFirstShowHitMsg = false;
            new TinyDB(this).putInt("WallShowHit", 0);
            showHitMessage();
        }
    }

    public void showHitMessage() {
        // The two help strings are joined with a newline into one message.
        String message = String.format("%s\n%s", m_app.getString("A5-4-3-300T01"),  m_app.getString("A5-4-3-300T02"));
        showMessage(message);
    }
    //////////////////
    //牆
    //////////////////
    public void saveVirtualWallUpdate(byte[] val) {
        Log.d("Nice7", " saveVirtualWallUpdate ");
        // Replies that arrive outside the wall-save step are ignored, so a late or unrelated reply
        // cannot advance the chain.
        if (view_state != Control_View_State.Save_Wall) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_Wall");
            return;
        }
        hideProgress();
        // Byte 2 equal to 1 means the device accepted the walls. Any other value shows
        // A5-4-3-300A07 and stops the chain, and view_state stays at Save_Wall.
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveVirtualWallUpdate Success");
            bQueryCombineFromEdit = true;
            saveForbiddenArea();
        } else {
            this.showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveVirtualWallUpdate error");
        }

    }

    public void saveVirtualWall() {
        Log.d("Nice7", " saveVirtualWall ");
        // view_state must be set before the command goes out, because saveVirtualWallUpdate drops
        // replies unless it is Save_Wall.
        view_state = Control_View_State.Save_Wall;
        eltador.unselectAll();
        this.eltadorUpdateView();

        showProgress("saveVirtualWall,請稍候...", 16 * 1000);
        // The command is the two-digit hex opcode, "99", a two-digit decimal sub-code, then the
        // wall data. For example, opcode 0x81 with b32BitData true gives "819903" followed by the
        // wall string; with false it gives "819901".
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s", 0x81, m_app.currentMapObj.b32BitData ? 3 : 1, m_app.currentMapObj.getVirtualWallString()));
    }

    //區域
    public void saveForbiddenAreaUpdate(byte[] val) {
        Log.d("Nice7", " Save_Forbidden ");
        if (view_state != Control_View_State.Save_Forbidden) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_Forbidden");
            return;
        }

        hideProgress();
        // Success moves on to the low-cross step. Failure shows A5-4-3-300A07 and ends the chain,
        // leaving view_state at Save_Forbidden.
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "saveForbiddenAreaUpdate Success");
            saveLowCrossArea();
        } else {
            this.showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveForbiddenAreaUpdate error");
        }
    }

    public void saveForbiddenArea() {
        Log.d("Nice7", " saveForbiddenArea ");
        view_state = Control_View_State.Save_Forbidden;
        showProgress("saveForbiddenArea,請稍候...", 10 * 1000);
        // Uses the same layout as the wall command with opcode 0x83, for example "839901" followed
        // by the forbidden-area string when b32BitData is false.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s", 0x83, m_app.currentMapObj.b32BitData ? 3 : 1, m_app.currentMapObj.getForbiddenString()));
    }

    //高障礙
    public void saveLowCrossUpdate(byte[] val) {
        Log.d("Nice7", " saveForbiddenAreaUpdate ");
        if (view_state != Control_View_State.Save_LowCross) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_LowCross");
            return;
        }
        hideProgress();
        // Here the result flag is byte 3, because byte 2 holds the low-cross sub-code 4 that
        // routed this reply. Success moves on to the curtain step.
        if (mLEGEEDevice.data_user_command[3] == 1) {
            Log.d("Nice7", "saveLowCrossUpdate Success");
            saveCurtainArea();
        } else {
            this.showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveLowCrossUpdate error");
        }
    }

    public void saveLowCrossArea() {
        Log.d("Nice7", " saveLowCrossArea ");
        view_state = Control_View_State.Save_LowCross;
        showProgress("saveLowCrossArea,請稍候...", 10 * 1000);
        // Opcode 0x9e with the fixed sub-code 4 gives "9e9904" followed by the low-cross string.
        // The sub-code is what didReceiveData uses to send the reply here.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s", 0x9e, 4, m_app.currentMapObj.getLowCrossString()));
    }

    //幔帳
    public void saveCurtainAreaUpdate(byte[] val) {
        Log.d("Nice7", " saveCurtainAreaUpdate ");
        if (view_state != Control_View_State.Save_CurtainArea) {
            Log.d("Nice7", " view_state!=Control_View_State.Save_CurtainArea");
            return;
        }
        hideProgress();

        // view_state goes back to Init_Done before the result is checked, so after a failure any
        // further curtain replies are ignored.
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Init_Done;
        if (mLEGEEDevice.data_user_command[3] == 1) {
            Log.d("Nice7", "saveCurtainAreaUpdate Success");
            // The last step of the save chain. Because bQueryCombineFromEdit was set by the wall
            // step, the combine reply ends with the saved message instead of reloading the map.
            queryCombineData();
        } else {
            this.showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveCurtainAreaUpdate error");
        }
    }

    public void saveCurtainArea() {
        Log.d("Nice7", " saveCurtainArea ");
        view_state = Control_View_State.Save_CurtainArea;
        showProgress("saveCurtainArea,請稍候...", 10 * 1000);
        // Opcode 0x9e with sub-code 3 gives "9e9903" followed by the curtain string, which routes
        // the reply to saveCurtainAreaUpdate.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s", 0x9e, 3, m_app.currentMapObj.getCurtainString()));
    }

    /**
     * Each add action creates the shape at the centre of the visible map, makes it the map view's
     * active object, redraws, and updates the hint for its mode.
     */
    public void onAddForbidden() {
        PointF ptCenter = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addForbiddenArea(ptCenter);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddCurtain() {
        PointF ptCenter = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addCurtainArea(ptCenter);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddLowCross() {
        PointF ptCenter = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addLowCross(ptCenter);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddVirtualWall() {
        PointF ptCenter = mapView.getCenterPt();
        mapView.activeDrawObj = m_app.currentMapObj.addVirtualWall(ptCenter);
        mapView.invalidate();
        updateModeUI();
    }

    public void addCombineData(byte[] val) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        // The combine reply counts only while a combine query is pending. After use, the edit flag
        // is cleared on either path.
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }

        processCombineData(val);
        // During loading, combine data is followed by current-map data. After a save, the screen
        // unlocks and shows success message A5-4-3-300A08.
        if (!bQueryCombineFromEdit) {
            doAskCurrentMapData();
        } else {
            this.eltadorReadyForNextTask();
            this.showMessage(m_app.getString("A5-4-3-300A08"));

        }
        bQueryCombineFromEdit = false;
    }

    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
    }

    public void addCurrentMapData(byte[] val) {
        Log.d("Nice7", " addCurrentMapData>>");
        // Map data received outside the current-map fetch step is dropped.
        if (view_state != Control_View_State.Get_Current_Map_Data) return;

        // A failed parse re-queries the map. Once the shared retry counter passes 3, the error
        // path still reaches eltadorReadyForNextTask, so the screen unlocks without the map.
        if (eltador.addZoneMapData7(val, m_app.nCurrentMapID)) {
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

    /**
     * Even on failure the heartbeat restarts and the screen unlocks, but no zone conversion is
     * done.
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
     * Only the first config builds the map object in eltador; every later config just replaces the
     * stored mapInitConfig. After loading, a config with bCleaning equal to 1 tells the user that
     * the device is running.
     */
    public void addConfigData(byte[] val) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig config = new MapInitConfig(val);
        if (!bSetMapConfig) {
            mapInitConfig = config;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else {
            if (view_state == Control_View_State.Init_Done) {
                if (mapInitConfig.bCleaning != config.bCleaning) {
                    mapInitConfig = config;
                } else {
                    mapInitConfig = config;
                }
                if (mapInitConfig.bCleaning == 1) {
                    showDeviceInRunning();
                }
            } else {
                mapInitConfig = config;
            }
        }
    }

    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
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
        // If the session check sends the user back to login, timeout handling stops here.
        if (checkSessionAndBackLogin()) {
            return;
        }
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
                // Timeouts during map fetches share nGetMapRetry with failed parses. Once it goes
                // past nMaxRetryCount, the base timeout handling takes over; until then the fetch
                // is retried.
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

    private void UpdateUI() {

    }

    @Override
    public void onBackPressed() {
        // The back key always goes through the change check, without the isCanCancelProgress gate
        // that the toolbar and cancel button use.
        checkWallChangeWithoutSave();
    }

    public void showPopMenu() {
        // The menu is anchored to iv_edit, although the tap that opens it comes from layout_tool.
        PopupMenu popupMenu = new PopupMenu(this, iv_edit);

        // inflate the popup menu
        popupMenu.getMenuInflater().inflate(R.menu.map_wall_menu_d8, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();

        // Menu titles come from the app's string keys, not from the menu resource. Each item is
        // looked up by id, so the menu resource must define all seven ids.
        MenuItem wallMenuItem = menu.findItem(R.id.tv_wall);
        wallMenuItem.setTitle(m_app.getString("A5-4-3-300T03"));
        MenuItem areaMenuItem = menu.findItem(R.id.tv_area);
        areaMenuItem.setTitle(m_app.getString("A5-4-3-300T04"));
        MenuItem curtainMenuItem = menu.findItem(R.id.tv_curtain);
        curtainMenuItem.setTitle(m_app.getString("A5-4-301T02"));
        MenuItem lowCrossMenuItem = menu.findItem(R.id.tv_lowcross);
        lowCrossMenuItem.setTitle(m_app.getString("A5-4-300T07"));

        MenuItem combineMenuItem = menu.findItem(R.id.tv_combine);
        combineMenuItem.setTitle(m_app.getString("A5-4-3-400T03"));
        MenuItem splitMenuItem = menu.findItem(R.id.tv_split);
        splitMenuItem.setTitle(m_app.getString("A5-4-3-400T02"));
        MenuItem renameMenuItem = menu.findItem(R.id.tv_rename);
        renameMenuItem.setTitle(m_app.getString("A5-300A40"));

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

                    // Rename, combine and split do not edit on this screen. They set the app-wide
                    // drawState and open D8RegionProcessActivity, which reads it.
                    case R.id.tv_rename:
                        onRename();
                        break;
                    case R.id.tv_combine:
                        onCombine();
                        break;
                    case R.id.tv_split:
                        onSplit();
                        break;
                }
                return true;
            }
        });

        // Icons are added after the listener is set and before show(), so they appear on the first
        // display.
        insertMenuItemIcons(this, wallMenuItem);
        insertMenuItemIcons(this, areaMenuItem);
        insertMenuItemIcons(this, curtainMenuItem);
        insertMenuItemIcons(this, lowCrossMenuItem);
        insertMenuItemIcons(this, combineMenuItem);
        insertMenuItemIcons(this, splitMenuItem);
        insertMenuItemIcons(this, renameMenuItem);

        // 顯示分隔線
        MenuCompat.setGroupDividerEnabled(menu, true);

        popupMenu.show();
    }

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

    public void gotoRegionProcessSetting() {
        Intent intent = new Intent(this, D8RegionProcessActivity.class);
        startActivity(intent);
    }

    /**
     * The hint follows the active object kept in the app's current map object. Walls and forbidden
     * areas share one message, and no active object or an unlisted mode clears the text.
     */
    public void updateModeUI() {
        String sTitle = null;
        if (m_app.currentMapObj.activeDrawObj!=null) {
            switch (m_app.currentMapObj.activeDrawObj.drawMode) {
                case VirtualWall:
                case ForbiddenArea:
                    sTitle = "A5-4-3-300A11";
                    break;
                case CurtainArea:
                    sTitle = "A5-4-3-300A09";
                    break;
                case LowCross:
                    sTitle = "A5-4-3-300A12";
                    break;
            }
        }
        if (sTitle == null) {
            tvHit.setText("");
        } else {
            tvHit.setText(m_app.getString(sTitle));
        }
    }

    public void eltadorReadyForAsk(String question) {

    }
}
