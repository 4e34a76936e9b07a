/*
 * Lets the user place virtual walls, forbidden areas, curtain areas and low-cross areas on the
 * robot's current cleaning map, then sends them to the device. After the base class finishes its
 * device checks, doMainJob copies the app's cleaning map, robot posture and docker position into
 * the eltador, which draws them into mapView; new objects are then added at the map centre from a
 * popup menu. Saving is a chain driven by device replies: each command shows a progress, and its
 * reply, routed through didReceiveData, sends the next one in the order walls, forbidden areas,
 * low-cross, curtain, then a combine-data query whose reply, when handled in a combine-data view
 * state, finishes the activity. The inherited view_state is shared by all these steps and decides
 * how each incoming reply is used, while eltador callbacks arrive through eltadorListener.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class D8MapWallCleaningActivity extends Nice7ControlModuleBaseActivity {
    LinearLayout btnOK;
    DrawScaleRulerView drawRulerView;
    /**
     * Map helper built in onCreate around handler, mapView and the device; it draws into mapView
     * and drawRulerView and reports back through eltadorListener.
     */
    Legee7EltadorCleaningCurrentMap eltador;
    ImageView ivHelp;
    Legee7EditMapView mapView;
    RelativeLayout layout_tool;
    ImageView iv_edit;
    TextView tvHit;
    TextView tvOk;
    TextView tv_edit;

    /**
     * Message codes for handler; a message's what must be one of these ordinals (UPDATE_VIEW is 0,
     * UPDATE_UI is 1), because handleMessage indexes values() with it.
     */
    private enum handler_key {
        UPDATE_VIEW, UPDATE_UI
    }

    /**
     * Forwards each eltador callback to this activity's method of the same name.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String info, int msTimeOut) {
            showProgressEltador(info, msTimeOut);
        }

        @Override
        public void hideProgress() {
            D8MapWallCleaningActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D8MapWallCleaningActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            D8MapWallCleaningActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            D8MapWallCleaningActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            D8MapWallCleaningActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String message_obj) {
            D8MapWallCleaningActivity.this.eltadorReadyForAsk(message_obj);
        }
    };

    /**
     * Set when the virtual-wall save succeeds, so the later combine-data reply finishes the
     * activity instead of asking for current map data; addCombineData clears it after use.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Keeps the first-run help message to one showing per activity instance, although
     * eltadorReadyForNextTask runs many times.
     */
    boolean bFirstShowHitMsg = true;
    /**
     * Read once in onCreate from the stored WallShowHit value; true only when that value is 1.
     */
    boolean bNeedShowMsg = false;

    /**
     * With saved state the screen is not rebuilt: doRestart is called and super.onCreate is
     * skipped. Otherwise views and listeners are wired before the eltador is created, because it
     * is given mapView and drawRulerView from initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_d8_map_wall_cleaning);
            m_app = (EltadorApplication) getApplication();
            initDevice();
            initView();
            initEvent();
            this.initLanguage();
            TinyDB tinyDB = new TinyDB(this);
            bNeedShowMsg = tinyDB.getInt("WallShowHit") == 1;
            eltador = new Legee7EltadorCleaningCurrentMap(handler, mapView, mLEGEEDevice);
            eltador.m_Context = this;
            eltador.setListener(eltadorListener);
            eltador.drawRulerView = drawRulerView;
        }
    }

    /**
     * Must run before initEvent and before the eltador is built, since both use the fields set
     * here.
     */
    private void initView() {
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) this.findViewById(R.id.toolbar_title);
        mapView = findViewById(R.id.mapView);
        drawRulerView = findViewById(R.id.rulerView);
        ivHelp = findViewById(R.id.ivHelp);
        iv_edit = findViewById(R.id.iv_edit);
        tv_edit = findViewById(R.id.tv_edit);
        tvHit = findViewById(R.id.tvHit);
        layout_tool = findViewById(R.id.layout_tool);
        btnOK = findViewById(R.id.llSure);
        tvOk = findViewById(R.id.tv_ok);
    }

    private void initEvent() {
        // Navigation is ignored while the progress cannot be cancelled; otherwise unsaved wall
        // edits are checked before leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isCanCancelProgress())
                    checkWallChangeWithoutSave();
            }
        });

        // Saving starts only after the base click guard passes; checkDockerFree then gates it on
        // the docker and robot state.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick())
                    checkDockerFree();
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help and the add menu do nothing while isProgress reports a running job, so the
                // map is not edited during a load or save.
                if (isProgress())
                    return;
                showHitMessage();
            }
        });

        layout_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress())
                    return;
                showPopMenu();
            }
        });
    }

    /**
     * Checks the docker first, then the robot; only when both are free does saving start,
     * otherwise a message from the matching string key is shown and nothing is sent.
     */
    public void checkDockerFree() {
        if (eltador.isDockerFree()) {
            if (eltador.isRobotFree())
                saveVirtualWall();
            else
                showMessage(m_app.getString("A5-4-3-300A10"));
        } else {
            showMessage(m_app.getString("A5-4-3-300A05"));
        }
    }

    /**
     * If the editing map's isWallForbiddenChange returns true, asks for confirmation; confirming
     * clears the selection, calls restoreWallData and finishes, while declining just closes the
     * dialog. With no change it clears the selection and finishes at once.
     */
    public void checkWallChangeWithoutSave() {
        if (m_app.getEditingCurrentMap().isWallForbiddenChange()) {
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setView(new EditText(this))
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // The shown dialog's window is given the custom confirm layout, which replaces the
            // builder's EditText view, plus full width and a transparent background so the
            // layout's own look is what appears.
            final Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView tvTitle = window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView tvMessage = window.findViewById(R.id.err_message);
            tvMessage.setText(m_app.getString("A5-4-3-300A06"));

            LinearLayout btnNo = window.findViewById(R.id.llNo);
            LinearLayout btnYes = window.findViewById(R.id.llSure);

            initOkCancel(window);

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    eltador.unselectAll();
                    m_app.getEditingCurrentMap().restoreWallData();
                    finish();
                }
            });
        } else {
            eltador.unselectAll();
            finish();
        }
    }

    /**
     * Texts come from the app's string table by key; the hint starts empty and is later filled by
     * updateModeUI.
     */
    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-301T01"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));
        tvHit.setText("");
        tvOk.setText(m_app.getString("A5-302T05"));
    }

    /**
     * Each resume restarts the base state handling at the network check, so the connection is
     * checked again whenever the user returns to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    /**
     * After the base handling, asks handlerNice to subscribe the device; going offline likewise
     * posts DISCONNECT.
     */
    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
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

    /**
     * Marks control as failed and refreshes the UI instead of calling the base handling.
     */
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        this.network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    /**
     * Reports are ignored until the status query is done, except those with sn 100. The map config
     * is applied first so the eltador is configured before map data in the same report;
     * curtain-area reports carry both curtain and low-cross replies, told apart by byte 2 (0x03
     * curtain, 0x04 low-cross). A UI message is posted for every accepted report, and the first
     * one completes the status query.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                this.addConfigData(mLEGEEDevice.data_initial_map_config);
            }
            if (mLEGEEDevice.isVirtualWallUpdate()) {
                this.saveVirtualWallUpdate(mLEGEEDevice.data_user_command);
            }

            if (mLEGEEDevice.isForbiddenAreaUpdate()) {
                this.saveForbiddenAreaUpdate(mLEGEEDevice.data_user_command);
            }

            if (mLEGEEDevice.isCurtainAreaUpdate()) {
                if (mLEGEEDevice.data_user_command[2] == 0x03)
                    this.saveCurtainAreaUpdate(mLEGEEDevice.data_user_command);
                else if (mLEGEEDevice.data_user_command[2] == 0x04)
                    this.saveLowCrossUpdate(mLEGEEDevice.data_user_command);
            }

            if (mLEGEEDevice.isZoneMapDataUpdate()) {
                this.addCurrentMapData(mLEGEEDevice.data_user_command_binary);
            }
            if (mLEGEEDevice.isCombineDataUpdate()) {
                this.addCombineData(mLEGEEDevice.data_user_command_binary);
            }
            if (mLEGEEDevice.isWorkStateUpdate()) {
                this.updateRobotWorkState(mLEGEEDevice.data_status_work_state);
            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK) {
                this.getStatusFinish();
            }
        }
    }

    /**
     * Only for the work-state codes 0, 1, 2, 3 and 9, and only while the device is flagged paused,
     * it clears the app's wall-editing flag and shows the device-running notice; other codes are
     * just logged.
     */
    public void updateRobotWorkState(int data_status_work_state) {
        Log.d("Nice7", " updateRobotWorkState data_status_work_state=" + data_status_work_state);
        if ((data_status_work_state == 0x00 || data_status_work_state == 0x01 || data_status_work_state == 0x02 || data_status_work_state == 0x03 || data_status_work_state == 0x09) && (mLEGEEDevice.bDevicePaused)) {
            m_app.bCleaningWallEditing = false;
            showDeviceInRunning();
        }
    }


    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + this.view_state.ordinal());
        // Marks loading done before copying the cleaning map, which ends in eltadorReadyForNextTask.
        this.view_state = Control_View_State.Init_Done;
        copyMapObjData();
    }

    /**
     * Copies the app's cleaning map into the eltador, adds the robot posture only when one is
     * known, sets the docker from the stored coordinates, then ends loading through
     * eltadorReadyForNextTask, which draws the result.
     */
    public void copyMapObjData() {

        this.eltador.copyCleaningMapData(m_app.mapObjCleaning);

        if (m_app.robotObjCleaning.mRobotPosture != null) {
            this.eltador.robotObj.addRobotPosition(m_app.robotObjCleaning.mRobotPosture);
        }
        this.eltador.stationObj.setDockerPosition(m_app.stationObjCleaning.nDockerX, m_app.stationObjCleaning.nDockerY);

        this.eltadorReadyForNextTask();

    }


    /**
     * Fetches the current map only when the app says its copy for currentMapInfoObj needs
     * updating; otherwise the held data is converted to zones and the screen goes straight to the
     * ready state.
     */
    public void doAskCurrentMapData() {
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        } else {
            this.processCurrentToZone();
            this.eltadorReadyForNextTask();
        }
    }

    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * Maps eltador task states 10 and 9 to the static-map view states before showing the progress,
     * so view_state names the step being waited on; other task states leave it unchanged.
     */
    public void showProgressEltador(String info, int msTimeOut) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + info);
        switch (eltador.eltadorTaskState) {
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            default:
                break;
        }
        showProgress(info, msTimeOut);
    }

    /**
     * Redraw is posted through handler rather than done directly, so callers on other threads
     * still have mapView invalidated on the thread that created the handler.
     */
    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    /**
     * Refreshes the placement hint when the eltador signals it is ready for dynamic updates.
     */
    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
        updateModeUI();
    }

    /**
     * Only clears the eltador's static-map flag; nothing is sent to the device here.
     */
    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        eltador.bHasStaticMap = false;
    }

    /**
     * Common end of each load or fetch step: clears the progress, marks Init_Done, restarts the
     * heartbeat, closes the eltador's task state, rebuilds its drawing and posts a redraw. On the
     * first call with the help flag set, WallShowHit is stored as 0 so later launches skip the
     * help.
     */
    public void eltadorReadyForNextTask() {
        this.hideProgress();
        this.view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        if (bFirstShowHitMsg && bNeedShowMsg) {
            bFirstShowHitMsg = false;
            new TinyDB(this).putInt("WallShowHit", 0);
            showHitMessage();
        }
    }

    /**
     * Joins the two help strings with a newline into one message.
     */
    public void showHitMessage() {
        showMessage(
            String.format("%s\n%s",
                m_app.getString("A5-4-3-300T01"),
                m_app.getString("A5-4-3-300T02")
            )
        );
    }

    public void eltadorReadyForAsk(String message_obj) {
    }



    /**
     * Reply to the virtual-wall command; byte 2 of the device's data_user_command holds the
     * result, and 0x01 moves on to saving forbidden areas. Any other value shows an error and ends
     * the chain.
     */
    public void saveVirtualWallUpdate(byte[] data_user_command) {
        Log.d("Nice7", " saveVirtualWallUpdate ");
        this.hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 0x01) {
            Log.d("Nice7", "saveVirtualWallUpdate Success");

            bQueryCombineFromEdit = true;
            saveForbiddenArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveVirtualWallUpdate error");
        }
    }

    /**
     * Clears the selection and redraws, then builds the command as the hex digits of 0x81, the
     * literal 99, 03 when b32BitData is set or 01 otherwise, then the wall string; for 32-bit data
     * it starts 819903. The progress times out after 10000 ms.
     */
    public void saveVirtualWall() {
        Log.d("Nice7", " saveVirtualWall ");
        eltador.unselectAll();
        eltadorUpdateView();
        this.showProgress("saveVirtualWall,請稍候...", 1000 * 10);
        this.mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s", 0x81, (m_app.getEditingCurrentMap().b32BitData ? 3 : 1), m_app.getEditingCurrentMap().getVirtualWallString()));
    }

    /**
     * Same byte-2 result check as the wall reply; success sends the low-cross areas next.
     */
    public void saveForbiddenAreaUpdate(byte[] data_user_command) {
        Log.d("Nice7", " saveForbiddenAreaUpdate ");
        this.hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 0x01) {
            Log.d("Nice7", "saveForbiddenAreaUpdate Success");
            saveLowCrossArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveForbiddenAreaUpdate error");
        }
    }

    /**
     * Same layout as the wall command with 0x83, so it starts 839901 when b32BitData is false.
     */
    public void saveForbiddenArea() {
        Log.d("Nice7", " saveForbiddenArea ");
        this.showProgress("saveForbiddenArea,請稍候...", 1000 * 10);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s", 0x83, (m_app.getEditingCurrentMap().b32BitData ? 3 : 1), m_app.getEditingCurrentMap().getForbiddenString()));
    }


    /**
     * Low-cross and curtain replies report their result in byte 3, byte 2 being the 0x04 or 0x03
     * that didReceiveData used to pick this handler; success sends the curtain areas.
     */
    public void saveLowCrossUpdate(byte[] data_user_command) {
        Log.d("Nice7", " saveForbiddenAreaUpdate ");
        this.hideProgress();
        if (mLEGEEDevice.data_user_command[3] == 0x01) {
            Log.d("Nice7", "saveLowCrossUpdate Success");
            saveCurtainArea();
        } else {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7", "saveLowCrossUpdate error");
        }
    }

    /**
     * Uses 0x9e and a fixed 04 instead of the bit-width code, giving the prefix 9e9904; its reply
     * comes back as a curtain-area update with byte 2 set to 0x04.
     */
    public void saveLowCrossArea() {
        Log.d("Nice7", " saveLowCrossArea ");
        this.showProgress("saveLowCrossArea,請稍候...", 1000 * 10);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s", 0x9e, 0x04, m_app.getEditingCurrentMap().getLowCrossString()));
    }

    /**
     * Last save step: on success it queries combine data, using the current-map query while the
     * app is editing the current map and the cleaning query otherwise.
     */
    public void saveCurtainAreaUpdate(byte[] data_user_command) {
        Log.d("Nice7", " saveCurtainAreaUpdate ");
        this.hideProgress();
        if (mLEGEEDevice.data_user_command[3] == 0x01) {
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
     * Prefix 9e9903, whose 0x03 routes the reply to saveCurtainAreaUpdate.
     */
    public void saveCurtainArea() {
        Log.d("Nice7", " saveCurtainArea ");
        this.showProgress("saveCurtainArea,請稍候...", 1000 * 10);
        this.mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d%s", 0x9e, 0x03, m_app.getEditingCurrentMap().getCurtainString()));
    }


    /**
     * Adds a forbidden area at the centre of the visible map, makes it mapView's active object,
     * redraws and updates the hint.
     */
    public void onAddForbidden() {
        PointF ptPT = this.mapView.getCenterPt();
        this.mapView.activeDrawObj = m_app.getEditingCurrentMap().addForbiddenArea(ptPT);
        this.mapView.invalidate();
        updateModeUI();
    }

    /**
     * Same steps as onAddForbidden, for a curtain area.
     */
    public void onAddCurtain() {
        PointF ptPT = this.mapView.getCenterPt();
        this.mapView.activeDrawObj = m_app.getEditingCurrentMap().addCurtainArea(ptPT);
        this.mapView.invalidate();
        updateModeUI();
    }

    /**
     * Same steps as onAddForbidden, for a low-cross object.
     */
    public void onAddLowCross() {
        PointF ptPT = this.mapView.getCenterPt();
        this.mapView.activeDrawObj = m_app.getEditingCurrentMap().addLowCross(ptPT);
        this.mapView.invalidate();
        updateModeUI();
    }


    /**
     * Same steps as onAddForbidden, for a virtual wall.
     */
    public void onAddVirtualWall() {
        PointF ptPT = this.mapView.getCenterPt();
        this.mapView.activeDrawObj = m_app.getEditingCurrentMap().addVirtualWall(ptPT);
        this.mapView.invalidate();
        updateModeUI();
    }

    /**
     * How a combine reply is used depends on view_state: the cleaning variant processes it and
     * finishes; the current-map variant processes it, then either finishes after a save or
     * continues to the current map data while loading; any other state drops the reply.
     */
    public void addCombineData(byte[] data_user_command) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        if (view_state == Control_View_State.Get_Cleaning_Combine_Data) {
            Log.d("Nice7", " view_state==Control_View_State.Get_Cleaning_Combine_Data");
            this.addCleaningCombineData(data_user_command);
        } else if (view_state == Control_View_State.Get_Combine_Data) {
            this.processCombineData(data_user_command);
            if (bQueryCombineFromEdit == false) {
                this.doAskCurrentMapData();
            } else {
                finish();
            }
            bQueryCombineFromEdit = false;
        } else {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
        }
    }

    public void addCleaningCombineData(byte[] data_user_command) {
        Log.d("Nice7", " -addCleaningCombineData ");
        this.processCleaningCombineData(data_user_command);
        finish();
    }

    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        this.eltador.processCurrentToZone();
    }

    /**
     * Ignored unless a current-map fetch is under way. A failed parse re-queries while
     * nGetMapRetry, counted up here and in doProcessJobTimeout, stays at 3 or below; from 0,
     * failures one to three re-query and the fourth gives up.
     */
    public void addCurrentMapData(byte[] data_user_command_binary) {
        Log.d("Nice7", " addCurrentMapData>>");
        if (view_state == Control_View_State.Get_Current_Map_Data) {
            if (eltador.addZoneMapData7(data_user_command_binary, m_app.nCurrentMapID)) {
                Log.d("Nice7", " addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                nGetMapRetry++;
                if (nGetMapRetry > 3) {
                    Log.d("Nice7", " 取得當前地圖資料失敗3次 ");
                    // Giving up still returns to the ready state with whatever map data the eltador
                    // already holds.
                    getCurrentMapError();
                } else
                    queryCurrentMap();
            }
        }
    }

    /**
     * Both outcomes restart the heartbeat and return to the ready state; only success converts the
     * fetched data to zones first.
     */
    public void getCurrentMapError() {
        startHeartbeat();
        eltadorReadyForNextTask();
    }

    public void getCurrentMapSuccess() {
        startHeartbeat();
        this.processCurrentToZone();
        this.eltadorReadyForNextTask();
    }

    /**
     * The first config is stored, handed to the eltador and used to build its map object; later
     * ones only replace the stored mapInitConfig and do not rebuild the eltador's map.
     */
    public void addConfigData(byte[] data_initial_map_config) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig tmpMapInitConfig = new MapInitConfig(data_initial_map_config);
        if (bSetMapConfig == false) {
            this.mapInitConfig = tmpMapInitConfig;
            this.bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else {
            if (view_state == Control_View_State.Init_Done) {
                if (this.mapInitConfig.bCleaning != tmpMapInitConfig.bCleaning) {
                    this.mapInitConfig = tmpMapInitConfig;
                } else {
                    this.mapInitConfig = tmpMapInitConfig;
                }
            } else {
                this.mapInitConfig = tmpMapInitConfig;
            }
        }
    }

    /**
     * mLEGEEDevice must be a LEGEE7 for these casts. The stream service is restarted, then the
     * query matching the current fetch state is sent again; other states get only the restart.
     */
    @Override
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
            default:
                break;
        }
    }

    /**
     * Stops if the session check sends the user to login. For the three map-fetch states it
     * retries until nGetMapRetry passes nMaxRetryCount, then falls back to the base timeout; every
     * other state goes to the base at once.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        if (checkSessionAndBackLogin()) return;
        switch (this.view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
            case Get_Cleaning_Combine_Data:
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount)
                    super.doProcessJobTimeout();
                else
                    getMapRetry();
                break;
            default:
                super.doProcessJobTimeout();
        }
    }

    /**
     * Back uses the same unsaved-change check as the toolbar, without the progress check.
     */
    @Override
    public void onBackPressed() {
        checkWallChangeWithoutSave();
    }

    /**
     * Builds the add menu anchored to the edit icon each time it opens, with localized titles and
     * icons; each item adds its object type at the map centre.
     */
    public void showPopMenu() {
        PopupMenu popupMenu = new PopupMenu(this, iv_edit);
        popupMenu.getMenuInflater().inflate(R.menu.map_wall_menu_cleaning_d8, popupMenu.getMenu());

        Menu menu = popupMenu.getMenu();

        MenuItem tv_wall = menu.findItem(R.id.tv_wall);
        tv_wall.setTitle(m_app.getString("A5-4-3-300T03"));
        MenuItem tv_area = menu.findItem(R.id.tv_area);
        tv_area.setTitle(m_app.getString("A5-4-3-300T04"));
        MenuItem tv_curtain = menu.findItem(R.id.tv_curtain);
        tv_curtain.setTitle(m_app.getString("A5-4-301T02"));
        MenuItem tv_lowcross = menu.findItem(R.id.tv_lowcross);
        tv_lowcross.setTitle(m_app.getString("A5-4-300T07"));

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
                }
                return true;
            }
        });

        insertMenuItemIcons(this, tv_wall);
        insertMenuItemIcons(this, tv_area);
        insertMenuItemIcons(this, tv_curtain);
        insertMenuItemIcons(this, tv_lowcross);
        MenuCompat.setGroupDividerEnabled(menu, true);
        popupMenu.show();
    }

    /**
     * Shows the placement hint for the editing map's active object; walls and forbidden areas
     * share one hint, and no active object or any other mode clears the text.
     */
    public void updateModeUI() {
        String hint = null;
        if (m_app.getEditingCurrentMap().activeDrawObj != null) {
            switch (m_app.getEditingCurrentMap().activeDrawObj.drawMode) {
                case VirtualWall:
                case ForbiddenArea:
                    hint = "A5-4-3-300A11";
                    break;
                case CurtainArea:
                    hint = "A5-4-3-300A09";
                    break;
                case LowCross:
                    hint = "A5-4-3-300A12";
                    break;
            }
        }
        if (hint != null)
            tvHit.setText(m_app.getString(hint));
        else
            tvHit.setText("");
    }

    private void UpdateUI() {
    }

    public void UpdateView() {
        mapView.invalidate();
    }

    /**
     * Created with the activity, so UPDATE_VIEW messages posted from eltador callbacks and device
     * replies run UpdateView on the activity's thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message paramMessage) {
            super.handleMessage(paramMessage);
            handler_key key = handler_key.values()[paramMessage.what];
            switch (key) {
                case UPDATE_VIEW:
                    UpdateView();
                    break;
                case UPDATE_UI:
                    UpdateUI();
                    break;
                default:
                    break;
            }
        }
    };
}
