/*
 * Lets the user add virtual walls, forbidden areas, curtains, low-cross zones and, on devices that
 * support them, carpets to the app's editing map, then uploads them to the robot. onCreate wires
 * the views and a LegeeD8EltadorCleaningCurrentMap helper. The helper reports back through
 * eltadorListener and asks for redraws through handler, so the redraws run on the UI thread.
 * doMainJob copies the app's cleaning map into the helper and shifts the editing map by
 * m_app.nMapShiftX/Y. Device reports reach didReceiveData, which passes each kind of update to its
 * handler, while view_state decides which replies are still wanted. Saving is a chain of request
 * and reply steps that ends in a combine-data query whose reply closes the activity; leaving
 * without saving either restores the wall data after a confirmation or reverses the shift.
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
import android.view.MenuInflater;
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

public class D8RotateMapWallCleaningActivity extends Nice7ControlModuleBaseActivity {
    LegeeD8EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    ImageView iv_edit,ivHelp;
    RelativeLayout layout_tool;
    TextView tv_edit,tvHit;
    LinearLayout btnOK;
    TextView tvOk;

    /**
     * Holds the drawing objects, robot and dock markers and the task state machine for the map; it
     * is created in onCreate after the views exist, so it is null before that.
     */
    LegeeD8EltadorCleaningCurrentMap eltador;

    /**
     * Each callback forwards to the activity method of the same name, except showProgress, which
     * goes through showProgressEltador so view_state follows the helper's task state before the
     * progress appears.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String s,int nTime) {
            showProgressEltador(s,nTime);
        }
        @Override
        public void hideProgress() {
            D8RotateMapWallCleaningActivity.this.hideProgress();
        }
        @Override
        public void eltadorReadyForNextTask() {
            D8RotateMapWallCleaningActivity.this.eltadorReadyForNextTask();
        }
        @Override
        public void eltadorReadyForSave() {
            D8RotateMapWallCleaningActivity.this.eltadorReadyForSave();
        }
        @Override
        public void eltadorUpdateView() {
            D8RotateMapWallCleaningActivity.this.eltadorUpdateView();
        }
        @Override
        public void eltadorReadyForAsk(String s) {
            D8RotateMapWallCleaningActivity.this.eltadorReadyForAsk(s);
        }
        @Override
        public void eltadorReadyForDynamic() {
            D8RotateMapWallCleaningActivity.this.eltadorReadyForDynamic();
        }
    };

    /**
     * Set only when a save has succeeded, so that addCombineData finishes the activity instead of
     * asking for current map data; addCombineData clears it after handling each accepted combine
     * reply.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Keeps the automatic help hint to at most one showing per activity instance, even though
     * eltadorReadyForNextTask runs after every task.
     */
    boolean bFirstShowHitMsg = true;
    boolean bNeedShowMsg = false;
    /**
     * Makes updateCreateQuickMap set the OK button label only on its first call, although
     * addConfigData calls it on every config report.
     */
    boolean bSetting = false;

    /**
     * Messages carry the ordinal of these keys in Message.what, and handleMessage maps it back
     * with values(), so only these ordinals may be sent to handler; any other value would throw an
     * ArrayIndexOutOfBoundsException there.
     */
    private enum handler_key
    {
        UPDATE_VIEW,
        UPDATE_UI,
    }

    /**
     * Created with no Looper argument while the activity is being built, so it runs messages on
     * the main thread; this is why redraw requests from the helper are posted here instead of
     * touching the view directly.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key)
            {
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
     * Only schedules a redraw; the map view reads the helper's objects when it draws, so nothing
     * has to be copied here.
     */
    public void UpdateView()
    {
        mapView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the system recreated the activity; instead of rebuilding
        // the editor from partial state, control passes to EltadorAppCompatActivity.doRestart and
        // all setup below is skipped.
        if (savedInstanceState != null)
        {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_rotate_map_wall_cleaning);
        m_app = (EltadorApplication) this.getApplication();

        // Order matters: initDevice must set mLEGEEDevice and initView must set mapView and
        // drawRulerView before eltador is built from them below.
        initDevice();
        initView();
        initEvent();
        initLanguage();
        // The help hint is shown automatically only when the stored flag is exactly 1.
        // eltadorReadyForNextTask writes 0 after showing it once.
        bNeedShowMsg = (new TinyDB(this)).getInt("WallShowHit") == 1;

        // The helper gets the same handler, map view and device as the activity, so its redraw
        // requests and device commands go through the objects this screen already holds.
        eltador = new LegeeD8EltadorCleaningCurrentMap(handler,mapView,mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
        // eltador takes the same shift that doMainJob applies to the editing map, so drawing and
        // data stay aligned.
        eltador.nMapShiftX = m_app.nMapShiftX;
        eltador.nMapShiftY = m_app.nMapShiftY;
    }

    private void initView()
    {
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
        btnOK = findViewById(R.id.llSure);
        tvOk = findViewById(R.id.tv_ok);

        // Lets a long hint scroll inside the fixed TextView area instead of being cut off.
        tvHit.setMovementMethod(new ScrollingMovementMethod());

        // With big font support, the two button labels are raised to 17sp.
        if (m_app.isSupportBigFontSize())
        {
            tv_edit.setTextSize(17);
            tvOk.setTextSize(17);
        }
    }

    private void initEvent()
    {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow does nothing while the running progress cannot be cancelled;
                // otherwise it goes through the same unsaved-change check as the back key.
                if (!isCanCancelProgress()) return;
                checkWallChangeWithoutSave();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK button starts saving only when isValidClick passes, and the dock and
                // robot are then checked before anything is sent.
                if (!isValidClick()) return;
                checkDockerFree();
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a progress is shown, neither the help icon nor the tool button reacts.
                if (isProgress()) return;
                showHitMessage();
            }
        });

        layout_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isProgress()) return;
                showPopMenu();
            }
        });

    }

    /**
     * Saving needs both a free dock and a free robot, and each check has its own message. With the
     * dock free but the robot busy, A5-4-3-300A10 appears. With the dock not free, A5-4-3-300A05
     * appears and the robot is not checked at all.
     */
    public void checkDockerFree()
    {
        if (eltador.isDockerFree())
        {
            if (!eltador.isRobotFree())
            {
                showMessage(m_app.getString("A5-4-3-300A10"));
                return;
            }
            saveAllData();
        }
        else
        {
            showMessage(m_app.getString("A5-4-3-300A05"));
        }
    }

    /**
     * When the editing map reports a change to walls or zones, the user must confirm before
     * leaving. Otherwise the shift added by doMainJob is undone and the activity closes.
     */
    public void checkWallChangeWithoutSave()
    {
        if (m_app.getEditingCurrentMap().isWallForbiddenChangeD8Cleaning())
        {
            // The EditText only fills the builder's view; the dialog's content is replaced by the
            // custom layout once it is shown.
            EditText et = new EditText(this);

            final Dialog dialog = new AlertDialog.Builder(this).setView(et).create();
            dialog.setCanceledOnTouchOutside(false);
            // The custom layout is set after show(), because AlertDialog installs its own content
            // while showing and would otherwise overwrite it.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Full width with a transparent window background lets the custom layout draw its own
            // frame across the screen.
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView tvTitle = window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView tvMessage = window.findViewById(R.id.err_message);
            tvMessage.setText(m_app.getString("A5-4-3-300A06"));

            LinearLayout llNo = window.findViewById(R.id.llNo);
            LinearLayout llYes = window.findViewById(R.id.llSure);

            initOkCancel(window);

            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Confirming drops the selection and restores the map's wall data through
            // restoreWallDataD8 before closing; the offset call of the other branch is not made
            // here.
            llYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    eltador.unselectAll();
                    m_app.getEditingCurrentMap().restoreWallDataD8();
                    finish();
                }
            });
        }
        else
        {
            // Reverses the offset applied in doMainJob. For example, a shift of (5, -3) is undone
            // with offset(-5, 3), so the shared editing map returns to its unshifted coordinates.
            if (isShift())
            {
                m_app.getEditingCurrentMap().offset(-m_app.nMapShiftX, -m_app.nMapShiftY);
            }
            eltador.unselectAll();
            finish();
        }
    }

    private void initLanguage()
    {
        // Toolbar
        toolbar_title.setText(m_app.getString("A5-4-301T01"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));
        tvHit.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground resets view_state and runs the state machine again, so the
        // device connection is checked before any further map work.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device)
    {
        Log.d("Nice7"," deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Once the device is online, a subscribe request is queued on handlerNice instead of being
        // run inside this callback.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device)
    {
        Log.d("Nice7"," deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device)
    {
        Log.d("Nice7"," deviceGotoOffline");
        super.deviceGotoOffline(device);
        // Going offline queues a disconnect on handlerNice after the base class has handled the
        // state change.
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device)
    {
        Log.d("Nice7"," deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl()
    {
        Log.d("Nice7"," MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }

    @Override
    protected void deviceNotReadyForControl()
    {
        Log.d("Nice7"," MainControlActivity:deviceNotReadyForControl");
        // Records the failed control request so updateUIByDevice can show the matching state.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn)
    {
        // Reports are handled only after status fetching is complete, or for the report with sn
        // 100. Each update flag is checked on its own, so one report can trigger several handlers,
        // in this order: config, save acknowledgement, save result, map data, combine data, work
        // state.
        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData"+dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }
            if (mLEGEEDevice.isSaveAllWallUpdate()) {
                saveAllDataUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isSaveAllWallFinishUpdate()) {
                sendAllWallDataUpdate(mLEGEEDevice.data_user_command);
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

            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

            // The first accepted report, the one with sn 100, completes status fetching once;
            // after that bGetStatusOK lets every report through.
            if (!bGetStatusOK) getStatusFinish();
        }
    }

    /**
     * Reacts only when the work state is 0, 1, 2, 3 or 9 and the device is marked paused. It then
     * clears the app's wall-editing flag and shows the running-device notice; a state of 4, for
     * example, changes nothing.
     */
    public void updateRobotWorkState(int nState)
    {
        Log.d("Nice7"," updateRobotWorkState data_status_work_state="+nState);
        if ((nState==0)||
                (nState==1)||
                (nState==2)||
                (nState==3)||
                (nState==9))
        {
            if (mLEGEEDevice.bDevicePaused)
            {
                m_app.bCleaningWallEditing = false;
                showDeviceInRunning();
            }
        }
    }

    /**
     * Runs once the device is ready. It marks init done, loads the helper from the app's saved
     * cleaning map, and only then shifts the editing map.
     */
    @Override
    public void doMainJob()
    {
        Log.d("Nice7"," doMainJob "+view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        copyMapObjData();
        // The same condition as isShift, so the reverse offset in checkWallChangeWithoutSave
        // applies exactly when this forward offset was applied.
        if (m_app.nMapShiftX!=0 ||
                m_app.nMapShiftY!=0)
        {
            m_app.getEditingCurrentMap().offset(m_app.nMapShiftX,m_app.nMapShiftY);
        }
        // Called after the offset, so it sees the editing map in shifted coordinates.
        m_app.getEditingCurrentMap().createLastCleaningString();

    }

    /**
     * True when either axis is shifted; for example (0, 4) counts as shifted.
     */
    public Boolean isShift()
    {
        return (m_app.nMapShiftX != 0) ||
                (m_app.nMapShiftY != 0);
    }

    public void copyMapObjData()
    {
        // This ends in eltadorReadyForNextTask, which hides progress, sets Init_Done and restarts
        // the heartbeat.
        eltador.copyCleaningMapData(m_app.mapObjCleaning);

        // The robot marker is added only when a posture is known; the dock position and angle are
        // always copied.
        if (m_app.robotObjCleaning.mRobotPosture!=null) {
            eltador.robotObj.addRobotPosition(m_app.robotObjCleaning.mRobotPosture);
        }

        eltador.stationObj.setDockerPosition(m_app.stationObjCleaning.nDockerX,m_app.stationObjCleaning.nDockerY);
        eltador.stationObj.setAngle(m_app.stationObjCleaning.nAngle);

        eltadorReadyForNextTask();

    }

    /**
     * Fetches current map data from the device only when the app says the stored copy is out of
     * date; the reply is handled in addCurrentMapData. Otherwise the existing map is turned into
     * zones and the task ends at once.
     */
    public void doAskCurrentMapData()
    {
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj))
        {
            queryCurrentMap();
        }
        else
        {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    public void queryCurrentMap()
    {
        askCurrentMapData();
    }

    public void showProgressEltador(String msg, int time)
    {
        Log.d("Nice7"," MainMap7Activity:showProgress "+msg);
        // Eltador task states 9 and 10 are mirrored into view_state before the progress shows, so
        // later timeout and retry handling sees the matching state.
        switch (eltador.eltadorTaskState)
        {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
            default:
                break;
        }
        // Any other task state leaves view_state as it is before the progress shows.
        showProgress(msg, time);
    }

    public void eltadorUpdateView()
    {
        Log.d("Nice7"," MainMap7Activity:eltadorUpdateView ");
        // Posts instead of calling UpdateView directly, so the helper can request a redraw from
        // any thread.
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForDynamic()
    {
        Log.d("Nice7", " eltadorReadyForDynamic ");
        updateModeUI();
    }

    /**
     * Clears the helper's static-map flag and does nothing else.
     */
    public void eltadorReadyForSave()
    {
        Log.d("Nice7"," eltadorReadyForSave ");
        eltador.bHasStaticMap = false;
    }

    /**
     * Shared end point of every load task (copyMapObjData, doAskCurrentMapData and both
     * current-map results). It hides progress, marks init done, restarts the heartbeat, closes the
     * helper's task, and rebuilds and redraws the view.
     */
    public void eltadorReadyForNextTask()
    {
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();

        eltador.stateFinish();

        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        // Shows the hint on the first finished task only when the stored flag asked for it;
        // writing 0 afterwards keeps later launches from showing it automatically.
        if (bFirstShowHitMsg)
        {
            if (bNeedShowMsg) {
                bFirstShowHitMsg = false;
                (new TinyDB(this)).putInt("WallShowHit", 0);
                showHitMessage();
            }
        }
    }

    /**
     * Joins the two hint strings with a newline inside one message.
     */
    public void showHitMessage()
    {
        showMessage(String.format("%s\n%s",m_app.getString("A5-4-3-300A01"),
                m_app.getString("A5-4-3-300T02")));
    }

    public void eltadorReadyForAsk(String s)
    {

    }

    /**
     * Step of a save chain that runs virtual walls, then forbidden areas, then low-cross zones,
     * then curtains, then a combine query. Each step starts the next only when the reply's status
     * byte is 1, and any failure stops the chain with message A5-4-3-300A07.
     */
    public void saveVirtualWallUpdate(byte[] data)
    {
        Log.d("Nice7"," saveVirtualWallUpdate ");
        hideProgress();
        // The virtual-wall and forbidden-area replies carry their result at index 2 of
        // data_user_command.
        if (mLEGEEDevice.data_user_command[2] == 1)
        {
            Log.d("Nice7","saveVirtualWallUpdate Success");
            bQueryCombineFromEdit = true;
            saveForbiddenArea();
        }
        else
        {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveVirtualWallUpdate error");
        }
    }

    /**
     * Drops the selection and redraws first, so no selected object remains marked while the upload
     * runs under a ten-second progress.
     */
    public void saveVirtualWall()
    {
        Log.d("Nice7"," saveVirtualWall ");

        eltador.unselectAll();
        eltadorUpdateView();

        showProgress("saveVirtualWall,請稍候...",10000);

        // The type field is 1 for ordinary map data and 3 when the editing map uses 32-bit data.
        int b32BitData = 1;
        if (m_app.getEditingCurrentMap().b32BitData) b32BitData = 3;

        // 129 is written with %02x, giving "81", so a 32-bit map sends "819903" followed by the
        // virtual wall string.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s",129,b32BitData,
                m_app.getEditingCurrentMap().getVirtualWallString()));
    }

    public void saveForbiddenAreaUpdate(byte[] data)
    {
        Log.d("Nice7"," saveForbiddenAreaUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1)
        {
            Log.d("Nice7","saveForbiddenAreaUpdate Success");
            saveLowCrossArea();
        }
        else
        {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveForbiddenAreaUpdate error");
        }
    }

    /**
     * Same format as saveVirtualWall with command 131, so an ordinary map sends "839901" followed
     * by the forbidden-area string.
     */
    public void saveForbiddenArea()
    {
        Log.d("Nice7"," saveForbiddenArea ");
        showProgress("saveForbiddenArea,請稍候...",10000);

        int b32BitData = 1;
        if (m_app.getEditingCurrentMap().b32BitData) b32BitData = 3;

        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s",131,b32BitData,
                m_app.getEditingCurrentMap().getForbiddenString()));
    }

    /**
     * Low-cross and curtain replies carry their result at index 3 of data_user_command, not index
     * 2.
     */
    public void saveLowCrossUpdate(byte[] data)
    {
        Log.d("Nice7"," saveForbiddenAreaUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[3] == 1)
        {
            Log.d("Nice7","saveLowCrossUpdate Success");
            saveCurtainArea();
        }
        else
        {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveLowCrossUpdate error");
        }
    }

    /**
     * Command 158 formats as "9e"; low-cross zones use type 4, so the string starts with "9e9904",
     * with no 32-bit variant.
     */
    public void saveLowCrossArea()
    {
        Log.d("Nice7"," saveLowCrossArea ");
        showProgress("saveLowCrossArea,請稍候...",10000);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s",158,4,
                m_app.getEditingCurrentMap().getLowCrossString()));
    }

    /**
     * Last step of the chain; on success it sets off the combine query that matches the editing
     * mode.
     */
    public void saveCurtainAreaUpdate(byte[] data)
    {
        Log.d("Nice7"," saveCurtainAreaUpdate ");
        hideProgress();
        if (mLEGEEDevice.data_user_command[3] == 1)
        {
            Log.d("Nice7","saveCurtainAreaUpdate Success");

            // Current-map editing and cleaning-map editing use different combine queries, and
            // addCombineData accepts the reply only in the state that the chosen query sets.
            if (m_app.bUseCurrentMapEditing)
            {
                queryCombineData();
            }
            else
            {
                queryCleaningCombineData();
            }
        }
        else
        {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveCurtainAreaUpdate error");
        }
    }

    /**
     * Uses the same command 158 as low-cross zones but type 3, giving "9e9903" followed by the
     * curtain string.
     */
    public void saveCurtainArea()
    {
        Log.d("Nice7"," saveCurtainArea ");
        showProgress("saveCurtainArea,請稍候...",10000);

        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s",158,3,
                m_app.getEditingCurrentMap().getCurtainString()));
    }



    /**
     * Each add action first checks the map's limit for that kind of shape and shows A5-4-3-300A14
     * when the limit is reached. Otherwise it places a new shape at the map view's center, makes
     * it the view's active object, redraws and refreshes the hint.
     */
    public void onAddForbidden()
    {
        if (m_app.getEditingCurrentMap().isD8ForbiddenOverCount())
        {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }

        PointF ptS = mapView.getCenterPt();

        mapView.activeDrawObj = m_app.getEditingCurrentMap().addD8ForbiddenArea(ptS);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddCurtain()
    {
        if (m_app.getEditingCurrentMap().isD8CurtainOverCount())
        {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }

        PointF ptS = mapView.getCenterPt();

        mapView.activeDrawObj = m_app.getEditingCurrentMap().addD8CurtainArea(ptS);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddCarpet()
    {
        if (m_app.getEditingCurrentMap().isD8CarpetOverCount())
        {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }

        PointF ptS = mapView.getCenterPt();

        mapView.activeDrawObj = m_app.getEditingCurrentMap().addD8Carpet(ptS);
        mapView.invalidate();
        updateModeUI();
    }

    public void onAddLowCross()
    {
        if (m_app.getEditingCurrentMap().isD8LowCrossOverCount())
        {
            showMessage(m_app.getString("A5-4-3-300A14"));
            return;
        }

        PointF ptS = mapView.getCenterPt();

        mapView.activeDrawObj = m_app.getEditingCurrentMap().addD8LowCross(ptS);
        mapView.invalidate();
        updateModeUI();
    }

    /**
     * Virtual walls are added without a count check in this method.
     */
    public void onAddVirtualWall()
    {
        PointF ptS = mapView.getCenterPt();


        mapView.activeDrawObj = m_app.getEditingCurrentMap().addD8VirtualWall(ptS);
        mapView.invalidate();
        updateModeUI();
    }

    /**
     * Combine replies are routed by view_state: in the cleaning state they finish the activity;
     * outside the combine state they are dropped as no longer wanted.
     */
    public void addCombineData(byte[] data)
    {
        Log.d("Nice7"," mainmap7-addCombineData ");
        if (view_state==Control_View_State.Get_Cleaning_Combine_Data)
        {
            Log.d("Nice7"," view_state==Control_View_State.Get_Cleaning_Combine_Data");
            addCleaningCombineData(data);
            return;
        }
        else if (view_state!=Control_View_State.Get_Combine_Data)
        {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        // Reached only in Get_Combine_Data. The data is processed before the decision below, so
        // both paths work on the updated map.
        processCombineData(data);

        // An initial load goes on to fetch current map data; a combine query that follows a
        // successful save closes the activity.
        if (!bQueryCombineFromEdit)
        {
            doAskCurrentMapData();
        }
        else
        {
            finish();
        }
        bQueryCombineFromEdit = false;
    }

    /**
     * Cleaning combine data always ends the screen once processed, whether or not the query came
     * from a save.
     */
    public void addCleaningCombineData(byte[] data)
    {
        Log.d("Nice7"," -addCleaningCombineData ");
        processCleaningCombineData(data);
        finish();
    }

    public void processCurrentToZone()
    {
        Log.d("Nice7"," processCurrentToZone>>");
        eltador.processCurrentToZone();
    }

    /**
     * Map data is accepted only while view_state is Get_Current_Map_Data, so late replies are
     * ignored.
     */
    public void addCurrentMapData(byte[] data)
    {
        Log.d("Nice7"," addCurrentMapData>>");
        if (view_state==Control_View_State.Get_Current_Map_Data){
            if (!eltador.addZoneMapData7(data, m_app.nCurrentMapID))
            {
                nGetMapRetry++;
                // Each failed parse adds one to nGetMapRetry. Counting from 0, failures 1 to 3
                // query again, and the fourth makes the count 4, which is above 3, so the load
                // gives up.
                if (nGetMapRetry>3)
                {
                    Log.d("Nice7"," 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                }
                else {
                    queryCurrentMap();
                }
            }
            else
            {
                Log.d("Nice7"," addCurrentMapData<<");
                getCurrentMapSuccess();
            }
        }
    }

    /**
     * Giving up still restarts the heartbeat and ends the task, so the editor stays usable with
     * the data it already has.
     */
    public void getCurrentMapError()
    {
        startHeartbeat();
        eltadorReadyForNextTask();
    }

    /**
     * Unlike the error path, success turns the new current map into zones before ending the task.
     */
    public void getCurrentMapSuccess()
    {
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }

    /**
     * Only the first config report sets up the helper's map objects; every later one just replaces
     * mapInitConfig, whatever the state.
     */
    public void addConfigData(byte[] data)
    {
        Log.d("Nice7"," addConfigData()=>>");

        MapInitConfig config = new MapInitConfig(data);

        if (!bSetMapConfig) {
            mapInitConfig = config;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        }
        else
        {
            if (view_state==Control_View_State.Init_Done)
            {
                if (mapInitConfig.bCleaning != config.bCleaning)
                {
                    mapInitConfig = config;
                }
                else
                {
                    mapInitConfig = config;
                }
            }
            else
            {
                mapInitConfig = config;
            }
        }
        // Runs after every config report, but the bSetting guard lets it change the label only
        // once.
        updateCreateQuickMap();
    }

    /**
     * Restarts the stream service, then repeats the query that matches view_state; in any other
     * state only the stream restart happens.
     */
    @Override
    public void retryGetMapAction()
    {
        Log.d("Nice7"," 重試取得地圖相關動作");
        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();
        switch (view_state)
        {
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

    @Override
    public void doProcessJobTimeout()
    {
        Log.d("Nice7"," MainMap7Activity:doProcessJobTimeout");

        // An expired session takes priority and ends the timeout handling here.
        if (checkSessionAndBackLogin()) return;

        switch (view_state)
        {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
            case Get_Cleaning_Combine_Data:
                // Timeouts share nGetMapRetry with parse failures in addCurrentMapData, so both
                // kinds count toward the same limit, nMaxRetryCount; once it is passed the base
                // class handles the timeout.
                nGetMapRetry++;
                if (nGetMapRetry>nMaxRetryCount)
                {
                    super.doProcessJobTimeout();
                }
                else {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
                break;
        }
    }

    /**
     * super is not called, so the back key closes the screen only through the finish calls in
     * checkWallChangeWithoutSave.
     */
    @Override
    public void onBackPressed()
    {
        checkWallChangeWithoutSave();
    }

    /**
     * The menu is anchored on the edit icon and its titles come from the app's string table;
     * returning true from the listener marks every click as handled.
     */
    public void showPopMenu()
    {
        PopupMenu popupMenu = new PopupMenu(this,iv_edit);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        PopupMenu.OnMenuItemClickListener onClickListener;
        menuInflater.inflate(R.menu.map_wall_menu_cleaning_d8,popupMenu.getMenu());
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

        onClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId())
                {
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
                    default:
                        break;
                }
                return true;
            }
        };
        popupMenu.setOnMenuItemClickListener(onClickListener);

        insertMenuItemIcons(this,tv_wall);
        insertMenuItemIcons(this,tv_area);
        insertMenuItemIcons(this,tv_curtain);
        insertMenuItemIcons(this,tv_lowcross);
        // The carpet item is shown, with its icon, only when the device supports carpets;
        // otherwise it stays hidden.
        if (mLEGEEDevice.isSupportCarpet()) {
            insertMenuItemIcons(this, tv_carpet);
            tv_carpet.setVisible(true);
        }
        else
        {
            tv_carpet.setVisible(false);
        }
        MenuCompat.setGroupDividerEnabled(menu, true);
        popupMenu.show();
    }

    /**
     * Chooses the hint key from the draw mode of the editing map's active object; walls and
     * forbidden areas share one key. When there is no active object, or its mode is not listed,
     * the hint is cleared.
     */
    public void updateModeUI()
    {
        String strHit=null;
        if (m_app.getEditingCurrentMap().activeDrawObj!=null) {
            switch (m_app.getEditingCurrentMap().activeDrawObj.drawMode) {
                case RotateVirtualWall:
                    strHit = "A5-4-3-300A11";
                    break;
                case RotateForbiddenArea:
                    strHit = "A5-4-3-300A11";
                    break;
                case RotateCurtain:
                    strHit = "A5-4-3-300A09";
                    break;
                case RotateLowCross:
                    strHit = "A5-4-3-300A12";
                    break;
                case RotateCarpet:
                    strHit = "A5-4-3-300A13";
                    break;
                default:
                    break;
            }
        }
        if (strHit!=null)
        {
            tvHit.setText(m_app.getString(strHit));
        }
        else
        {
            tvHit.setText("");
        }
    }

    /**
     * First step of the save used by the OK button. The state is set before sending, so
     * saveAllDataUpdate accepts the acknowledgement.
     */
    public void saveAllData()
    {
        Log.d("Nice7"," saveAllData ");

        view_state = Control_View_State.Start_Save_All_Wall;

        eltador.unselectAll();
        eltadorUpdateView();

        showProgress("saveAllData,請稍候...",10000);

        // 161 formats as "a1"; devices that support carpets get "a199EE", others get "a199".
        if (mLEGEEDevice.isSupportCarpet())
        {
            mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99EE", 161));
        }
        else
        {

            mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99", 161));
        }
    }

    public void saveAllDataUpdate(byte[] data)
    {
        Log.d("Nice7"," saveVirtualWallUpdate ");

        // Acknowledgements that arrive in any other state are ignored, so a late reply cannot
        // start a second upload.
        if (view_state!=Control_View_State.Start_Save_All_Wall)
        {
            Log.d("Nice7"," view_state!=Control_View_State.Start_Save_All_Wall");
            return;
        }

        hideProgress();

        sendAllWallData();
    }

    /**
     * Final reply of the OK-button save. The result is at index 2 of data_user_command. A failure
     * shows A5-4-3-300A07 and leaves the screen open so the user can press OK again.
     */
    public void sendAllWallDataUpdate(byte[] data)
    {
        Log.d("Nice7"," sendAllWallDataUpdate ");
        if (view_state!=Control_View_State.Send_Save_All_Wall)
        {
            Log.d("Nice7"," view_state!=Control_View_State.Send_Save_All_Wall");
            return;
        }
        hideProgress();
        if (mLEGEEDevice.data_user_command[2] == 1)
        {
            Log.d("Nice7","sendAllWallDataUpdate Success");
            bQueryCombineFromEdit = true;
            // bQueryCombineFromEdit was set just above, so whichever combine reply arrives closes
            // the activity.
            if (m_app.bUseCurrentMapEditing)
            {
                queryCombineData();
            }
            else
            {
                queryCleaningCombineData();
            }
        }
        else
        {
            showMessage(m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","sendAllWallDataUpdate error");
        }
    }

    /**
     * Sends each kind of shape as its own binary packet with prefix "55AA99" and a type byte from
     * 01 to 05; the last argument counts packets from 0.
     */
    public void sendAllWallData()
    {
        Log.d("Nice7"," sendAllWallData ");
        // Set before sending so sendAllWallDataUpdate accepts the result.
        view_state = Control_View_State.Send_Save_All_Wall;
        showProgress("sendAllWallData,請稍候...",10000);

        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9901%s",
                m_app.getEditingCurrentMap().getVirtualWallStringD8()),0);

        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9902%s",
                m_app.getEditingCurrentMap().getForbiddenStringD8()),1);

        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9903%s",
                m_app.getEditingCurrentMap().getCurtainStringD8()),2);

        mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9904%s",
                m_app.getEditingCurrentMap().getLowCrossStringD8()),3);

        // Four packets are sent, or five when the device supports carpets.
        if (mLEGEEDevice.isSupportCarpet())
        {
            mLEGEEDevice.sendBinaryCommand(String.format(Locale.ENGLISH, "55AA9905%s",
                    m_app.getEditingCurrentMap().getCarpetStringD8()),4);
        }
    }

    /**
     * Runs from addConfigData, so mapInitConfig is already set when it is read here.
     */
    public void updateCreateQuickMap()
    {
        if(bSetting) return;
        bSetting = true;

        // Map type 5 uses label A5-403T05; every other type uses A5-302T05.
        if (mapInitConfig.nMapType ==5)
        {
            tvOk.setText(m_app.getString("A5-403T05"));
        }
        else
        {
            tvOk.setText(m_app.getString("A5-302T05"));
        }
    }
}
