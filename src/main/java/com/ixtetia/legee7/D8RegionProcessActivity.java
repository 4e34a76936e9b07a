/*
 * Lets the user rename, merge or split rooms on a robot's zone map and sends each edit to the
 * device as a user command. After the base activity hands over, doMainJob loads combine data and
 * then the current map, each reply arriving through didReceiveData and routed by view_state. Once
 * the map is ready, the first eltadorReadyForNextTask applies the mode stored in m_app.drawState.
 * Taps reach tapHitTest through the map view listener and change the room selection, while onOk
 * checks that selection and asks for confirmation before sending. A successful edit reloads
 * combine data with bQueryCombineFromEdit set, after which a merge or split closes the screen and
 * a rename returns to the ready state.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.RoomObj;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the map view's listener, so the drawing, sizing and tap callbacks the view makes are
 * answered by this activity and mostly forwarded to eltador.
 */
public class D8RegionProcessActivity extends Nice7ControlModuleBaseActivity implements DrawMapViewListener {


    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;

    TextView tvHit;
    LinearLayout toolbarView;
    LinearLayout okCancelView;
    LinearLayout ivOkBtn;
    LinearLayout ivCancelBtn;
    LinearLayout ivCancelBtnRename;
    TextView tv_cancel_rename;
    TextView tv_cancel;
    TextView tv_ok;
    Legee7EltadorRegionEdit eltador;

    /**
     * Passes each eltador callback straight to the matching activity method, so eltador reports
     * progress and task ends without holding the activity's UI logic.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String s,int timeout) {
            showProgressEltador(s,timeout);
        }

        @Override
        public void hideProgress() {
            D8RegionProcessActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            D8RegionProcessActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            D8RegionProcessActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            D8RegionProcessActivity.this.eltadorUpdateView();
        }
        @Override
        public void eltadorReadyForDynamic() {
            D8RegionProcessActivity.this.eltadorReadyForDynamic();
        }
        @Override
        public void eltadorReadyForAsk(String s) {
            D8RegionProcessActivity.this.eltadorReadyForAsk(s);
        }
    };

    /**
     * Set just before a combine-data reload that follows a successful edit, so addCombineData ends
     * the edit instead of continuing into the current-map load; addCombineData clears it again.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * True once a room has been tapped in split mode and its split line created; later taps then
     * hit-test that line instead of picking a room.
     */
    boolean bSplitRoomReady = false;
    /**
     * Set while a split command is outstanding; didReceiveData ignores split replies unless it is
     * true.
     */
    boolean bSplitRoom = false;
    /**
     * Lets only the first eltadorReadyForNextTask apply the requested edit mode; later calls just
     * refresh the screen.
     */
    boolean bFirstTime = true;
    /**
     * Set by mergeRoom and splitRoom so the combine reload after their success finishes the
     * activity; a rename leaves it false and the screen stays open.
     */
    boolean bQuit = false;

    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        UPDATE_MODE_UI,
    }

    /**
     * msg.what is an ordinal of handler_key, so senders must use handler_key.X.ordinal(); a value
     * outside the enum would throw in values()[...]. The no-argument Handler binds to the looper
     * of the thread that builds the activity, so the UI calls below run there.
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
                case UPDATE_MODE_UI:
                    updateModeUI();
                    break;
            }
        }
    };

    /**
     * Only asks the map view to redraw; eltador paints the content through the draw() callback.
     */
    public void UpdateView() {
        mapView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance hands off to doRestart and returns before super.onCreate and any
        // setup, so none of the later steps run for it.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_region_process);

        m_app = (EltadorApplication) getApplication();
        initDevice();
        initView();
        initEvent();
        initLanguage();
        // Order matters: eltador needs mapView from initView() and mLEGEEDevice from initDevice().
        // The map view listener is attached last because draw() and the other callbacks forward to
        // eltador, which would still be null before this line.
        eltador = new Legee7EltadorRegionEdit(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView = drawRulerView;
        mapView.setListener(this);
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = findViewById(R.id.toolbar_title);
        mapView = findViewById(R.id.mapView);
        drawRulerView = findViewById(R.id.rulerView);
        tvHit = findViewById(R.id.tvHit);
        toolbarView = findViewById(R.id.layout_toobar);
        okCancelView = findViewById(R.id.layout_okcancel);
        ivOkBtn = findViewById(R.id.llSure);
        ivCancelBtn = findViewById(R.id.llNo);
        ivCancelBtnRename = findViewById(R.id.llNoRename);
        tv_cancel_rename = findViewById(R.id.tv_cancel_rename);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_ok = findViewById(R.id.tv_ok);
        // Lets the hint text scroll when it is longer than the view, as the two-line split hint
        // can be.
        tvHit.setMovementMethod(new ScrollingMovementMethod());

    }




    /**
     * Back navigation, the rename cancel button and the system back key all end in
     * checkWallChangeWithoutSave, while the ok/cancel bar shown outside rename mode goes to onOk
     * and onCancel.
     */
    private void initEvent() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkWallChangeWithoutSave();
            }
        });
        ivCancelBtnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkWallChangeWithoutSave();
            }
        });
        ivCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
        ivOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOk();
            }
        });

    }

    /**
     * Works on eltador.drawState: in merge mode it asks for confirmation only if checkRoomConnect
     * holds, in split mode only if isInRoom and isCrossRoom both hold; otherwise it shows the
     * matching message. Other modes do nothing.
     */
    public void onOk() {
        Legee7EltadorCurrentMap.DrawState editState = eltador.drawState;
        switch (editState) {
            case Draw_Region_Combine:
                if (m_app.currentMapObj.checkRoomConnect()) {
                    showAskMergeMesasage();
                } else {
                    showMessage(m_app.getString("A5-4-3-400T05"));
                }

                break;
            case Draw_Region_Spilit:
                if(!m_app.currentMapObj.isInRoom()) {
                    showMessage(m_app.getString("A5-4-3-400A09"));
                } else  if(!m_app.currentMapObj.isCrossRoom()) {
                    showMessage(m_app.getString("A5-4-3-400A11"));
                }else    {
                    showAskSplitMesasage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The alert is shown first and its window content then replaced with the confirm layout
     * stretched to full width; tapping outside does not close it, and only the confirm button goes
     * on to mergeRoom.
     */
    public void showAskMergeMesasage() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView err_message = window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-4-3-400A07"));

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);

        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                mergeRoom();
            }
        });
    }

    /**
     * Same dialog as the merge confirmation but with the split text; confirming calls splitRoom.
     */
    public void showAskSplitMesasage() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView err_message = window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-4-3-400A10"));

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);

        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                splitRoom();
            }
        });
    }

    /**
     * Formatting 0x53 as two hex digits gives "53", so the command is "5399" followed by the hex
     * from getMergeString. The progress waits up to 10000 and the reply comes back through
     * didReceiveData into mergeRoomUpdate.
     */
    public void mergeRoom() {
        Log.d("Nice7"," mergeRoom ");
        bQuit = true;
        showProgress("mergeRoom,請稍候...",10000);
        String cmd= String.format(Locale.ENGLISH, "%02x99%s", 0x53,m_app.currentMapObj.getMergeString()) ;
        mLEGEEDevice.sendUserCommand(cmd);
    }

    /**
     * data[2] holds the result. 1 returns to select mode and reloads combine data with
     * bQueryCombineFromEdit set, and since bQuit is true addCombineData then finishes the
     * activity; any other value shows the failure message and leaves the mode unchanged.
     */
    public void mergeRoomUpdate(byte[] data) {
        Log.d("Nice7"," mergeRoomUpdate ");
        hideProgress();
        if(data[2]==1) {
            Log.d("Nice7", "mergeRoomUpdate Success");

            restoreToSelectMode();
            bQueryCombineFromEdit = true;
            queryCombineData();
        }
        else {
            showMessage(m_app.getString("A5-4-3-400A13"));
            Log.d("Nice7", "mergeRoomUpdate error");
        }
    }

    /**
     * Same layout as the merge with 0x55, giving "5599" plus the split string; bSplitRoom lets
     * didReceiveData pass the reply to splitRoomUpdate.
     */
    public void splitRoom() {
        Log.d("Nice7"," splitRoom ");
        bSplitRoom = true;
        bQuit = true;
        showProgress("splitRoom,請稍候...",10000);
        String cmd= String.format(Locale.ENGLISH, "%02x99%s", 0x55,m_app.currentMapObj.getSplitString()) ;
        mLEGEEDevice.sendUserCommand(cmd);
    }

    /**
     * bSplitRoom is cleared first so later split replies are ignored. On success bSplitRoomReady
     * is also reset before the reload; on failure codes 0 and 2 show their own messages and other
     * codes show nothing.
     */
    public void splitRoomUpdate(byte[] data) {
        Log.d("Nice7"," splitRoomUpdate ");
        hideProgress();
        bSplitRoom = false;
        if(data[2]==1) {
            Log.d("Nice7", "splitRoomUpdate Success");

            restoreToSelectMode();

            bQueryCombineFromEdit = true;
            bSplitRoomReady = false;
            queryCombineData();
        }
        else {
            Log.d("Nice7", "splitRoomUpdate error");
            switch (data[2]) {
                case 0:
                    showMessage(m_app.getString("A5-4-3-400A12"));
                    break;
                case 1:
                    break;
                case 2:
                    showMessage(m_app.getString("A5-4-3-400A08"));
                    break;

            }
        }
    }


    /**
     * The selection is cleared whatever the result; only data[2]==1 reloads combine data, and
     * because bQuit stays false the reload ends in eltadorReadyForNextTask rather than finish.
     */
    public void renameRoomUpdate(byte[] data) {
        Log.d("Nice7"," renameRoomUpdate ");
        hideProgress();
        m_app.currentMapObj.clearRoomSelect();
        eltadorUpdateView();
        if(data[2]==1) {
            Log.d("Nice7", "renameRoomUpdate Success");
            bQueryCombineFromEdit = true;
            queryCombineData();
        }
        else {
            Log.d("Nice7", "renameRoomUpdate error");
        }
    }

    /**
     * Every state takes the default branch, so cancel always clears the selection, resets to
     * select mode and closes the screen without sending anything.
     */
    public void onCancel() {
        Legee7EltadorCurrentMap.DrawState editState = eltador.drawState;
        switch (editState) {
            default:
                restoreToSelectMode();
                finish();
                break;
        }
    }
    /**
     * Leaves edit mode: clears the selection, posts a redraw, sets Draw_Select and refreshes the
     * bars and hint to match.
     */
    public void restoreToSelectMode() {
        m_app.currentMapObj.clearRoomSelect();
        eltadorUpdateView();
        eltador.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Select;
        updateModeUI();
    }
    /**
     * Only finishes the activity; a pending selection is dropped and nothing is sent to the
     * device.
     */
    public void checkWallChangeWithoutSave() {
        finish();
    }

    @Override
    public void onBackPressed() {
        checkWallChangeWithoutSave();
    }

    /**
     * Texts come from m_app.getString keyed by string IDs; doModeSetting later overwrites the
     * title for the chosen mode.
     */
    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-300T05"));
        tvHit.setText("");
        tv_cancel_rename.setText(m_app.getString("A202A04"));
        tv_cancel.setText(m_app.getString("A202A04"));
        tv_ok.setText(m_app.getString("A202A03"));
    }

    /**
     * Copies the requested mode into eltador and restarts the base class's view-state processing
     * from the network check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        eltador.drawState= m_app.drawState;
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }
    /**
     * The subscription is posted to the base class's handlerNice rather than run inline.
     */
    @Override
    protected void deviceGotoOnline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(legee);
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE legee) {
        Log.d("Nice7", " deviceBackOnline");
    }
    @Override
    protected void deviceGotoOffline(LEGEE legee) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(legee);
        // Disconnect handling is likewise posted to handlerNice after the base has processed the
        // offline state.
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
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
    /**
     * Records the control failure in network_state and lets updateUIByDevice show it, without
     * calling the base implementation.
     */
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }
    /**
     * Replies are handled only after the first status (bGetStatusOK) or when sn is 100. super
     * parses the data first, then each update flag picks a handler; several can fire for one
     * message, in the order config, rename, merge, split, zone map, combine. Zone map and combine
     * payloads are read from the static LEGEE.data_user_command_binary, the others from the device
     * object. The first accepted reply also calls getStatusFinish.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (bGetStatusOK||sn==100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData"+dataMap.toString());
            super.didReceiveData( result,  device,  dataMap,  sn) ;
            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }
            if (mLEGEEDevice.isSetRoomNameUpdate()) {
                renameRoomUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isMergeRoomUpdate()) {
                mergeRoomUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isSplitRoomUpdate() && bSplitRoom) {
                splitRoomUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isZoneMapDataUpdate()) {
                addCurrentMapData(LEGEE.data_user_command_binary);
            }

            if (mLEGEEDevice.isCombineDataUpdate()) {
                addCombineData(LEGEE.data_user_command_binary);
            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if(!bGetStatusOK) getStatusFinish();
        }
    }
    /**
     * Marks Init_Done, then loads combine data when isNeedReloadCombineData says so (its reply
     * continues into doAskCurrentMapData) or goes straight to the current map.
     */
    @Override
    public void doMainJob() {

        Log.d("Nice7", " doMainJob "+view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        if(isNeedReloadCombineData()) {
            queryCombineData();
        } else {
            doAskCurrentMapData();
        }
    }
    /**
     * Reuses the map already held by m_app when isNeedUpdateCurrentMapData returns false,
     * converting it to zones and finishing at once; otherwise requests it and waits for
     * addCurrentMapData.
     */
    public void doAskCurrentMapData() {
        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        } else {
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }
    //做地圖相關動作
    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * Task states other than 9 and 10 leave view_state unchanged before the progress is shown.
     */
    public void showProgressEltador(String s,int nTimeOut) {
        Log.d("Nice7", " MainMap7Activity:showProgress "+s);
        // Keeps view_state in step with the map task eltador is running while the progress is shown.
        switch (eltador.eltadorTaskState) {
            case 10:
                view_state=Control_View_State.Get_Static_Map_Data;
                break;
            case 9:
                view_state=Control_View_State.Quary_Static_Map;
                break;
        }
        showProgress(s,nTimeOut);
    }

    /**
     * Posts through handler so the redraw runs on the handler's thread even when eltador or a
     * device reply triggers it.
     */
    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    /**
     * Only clears eltador.bHasStaticMap.
     */
    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        eltador.bHasStaticMap = false;
    }

    public void eltadorReadyForAsk(String s) {

    }

    /**
     * Shared end of the map loads and of a rename: hides progress, marks Init_Done, restarts the
     * heartbeat, lets eltador close its task and rebuild the drawing, and clears the selection.
     * The mode UI is refreshed through the handler except in rename mode. On the first call only,
     * doModeSetting applies the mode requested in m_app.drawState.
     */
    public void eltadorReadyForNextTask() {
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
        m_app.currentMapObj.clearRoomSelect();
        if (eltador.drawState != Legee7EltadorCurrentMap.DrawState.Draw_Region_Rename) {
            handler.sendEmptyMessage(handler_key.UPDATE_MODE_UI.ordinal());
        }
        if(bFirstTime) {
            bFirstTime = false;
            doModeSetting();
        }
    }
    /**
     * Reads m_app.drawState again, so the mode chosen before opening decides the screen; select
     * and other modes keep the title from initLanguage.
     */
    public void doModeSetting() {
        eltador.drawState= m_app.drawState;
        switch (eltador.drawState) {
            case Draw_Region_Rename:
                toolbar_title.setText(m_app.getString("A5-300A40"));
                onRename();
                break;
            case Draw_Region_Combine:
                toolbar_title.setText(m_app.getString("A5-4-3-400T03"));
                onCombine();

                break;
            case Draw_Region_Spilit:
                onSplit();
                toolbar_title.setText(m_app.getString("A5-4-3-400T02"));
                break;
            default:
                break;
        }
    }
    /**
     * Each mode starter clears any selection, sets eltador.drawState and refreshes the bars and
     * hint through updateModeUI.
     */
    public void onRename() {
        if(m_app.currentMapObj!=null)
            m_app.currentMapObj.clearRoomSelect();

        eltador.drawState= Legee7EltadorCurrentMap.DrawState.Draw_Region_Rename;
        updateModeUI();
    }

    public void onCombine() {
        if(m_app.currentMapObj!=null)
            m_app.currentMapObj.clearRoomSelect();

        eltador.drawState= Legee7EltadorCurrentMap.DrawState.Draw_Region_Combine;
        updateModeUI();
    }

    public void onSplit() {
        if(m_app.currentMapObj!=null)
            m_app.currentMapObj.clearRoomSelect();
        // Dropping split readiness makes the next split-mode tap pick a room instead of testing an
        // old split line.
        bSplitRoomReady = false;

        eltador.drawState= Legee7EltadorCurrentMap.DrawState.Draw_Region_Spilit;
        updateModeUI();
    }


    /**
     * Ignored unless view_state is Get_Combine_Data, so an unrequested combine reply changes
     * nothing. During the initial load it continues to doAskCurrentMapData; after an edit it
     * finishes (merge or split) or returns to ready (rename).
     */
    public void addCombineData(byte[] data) {
        Log.d("Nice7"," mainmap7-addCombineData ");

        if(view_state!= Control_View_State.Get_Combine_Data) {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(data);
        if(!bQueryCombineFromEdit)  doAskCurrentMapData();
        else {
            if(bQuit)  finish();
            else eltadorReadyForNextTask();
        }
        bQueryCombineFromEdit = false;
    }

    /**
     * eltador converts the current map into zones, then the selection is cleared and a redraw
     * posted.
     */
    public void processCurrentToZone() {
        Log.d("Nice7"," processCurrentToZone>>");
        eltador.processCurrentToZone();
        m_app.currentMapObj.clearRoomSelect();
        eltadorUpdateView();
    }

    /**
     * Acts only while view_state is Get_Current_Map_Data; addZoneMapData7 parses the payload for
     * m_app.nCurrentMapID and reports whether it succeeded.
     */
    public void addCurrentMapData(byte[] data) {
        Log.d("Nice7"," addCurrentMapData>>");
        if(view_state== Control_View_State.Get_Current_Map_Data) {
            if(eltador.addZoneMapData7(data, m_app.nCurrentMapID)) {
                Log.d("Nice7"," addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                // The counter is shared with doProcessJobTimeout(); starting from 0, the fourth
                // failed parse gives up, and the screen still becomes ready with whatever map
                // eltador holds.
                nGetMapRetry++;
                if(nGetMapRetry>3) {
                    Log.d("Nice7"," 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                } else {
                    queryCurrentMap();
                }
            }
        }
    }

    /**
     * Differs from getCurrentMapSuccess only in skipping processCurrentToZone.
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
     * The first config received builds eltador's map object. After that, once loading is done,
     * each new config replaces the old one and bCleaning equal to 1 shows the device-running
     * notice; during loading a later config is only stored.
     */
    public void addConfigData(byte[] data) {
        Log.d("Nice7"," addConfigData()=>>");
        MapInitConfig config = new MapInitConfig(data);
        if(!bSetMapConfig) {
            mapInitConfig = config;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else if(view_state== Control_View_State.Init_Done) {
            if(mapInitConfig.bCleaning!=config.bCleaning) {
                mapInitConfig = config;
            } else {
                mapInitConfig = config;
            }
            if(mapInitConfig.bCleaning==1) {
                showDeviceInRunning();
            }
        } else {
            mapInitConfig = config;
        }
    }

    /**
     * Restarts the stream service and asks again for whatever the current view_state was waiting
     * for; the cast requires mLEGEEDevice to be a LEGEE7.
     */
    @Override
    public void retryGetMapAction() {
        Log.d("Nice7"," 重試取得地圖相關動作");
        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();
        switch (view_state) {
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
            default:
                break;
        }
    }

    /**
     * If checkSessionAndBackLogin returns true nothing else is done. While waiting for map or
     * combine data the shared retry counter rises; e.g. from 0 with nMaxRetryCount 3, timeouts one
     * to three call getMapRetry and the fourth falls to the base handling. Other states go
     * straight to the base.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        if(checkSessionAndBackLogin()) {
            return;
        }
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
                nGetMapRetry++;
                if(nGetMapRetry>nMaxRetryCount) {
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

    /**
     * Drawing, bitmap size and active area come entirely from eltador, which is why the listener
     * is attached only after eltador exists.
     */
    @Override
    public void draw(Canvas canvas, RectF rect, PointF ptOffset, float scale) { eltador.draw(canvas, rect, ptOffset, scale);}

    @Override
    public Size getBitmapSize() {
        return eltador.getBitmapSize();
    }

    @Override
    public Rect getActiveArea() {
        return eltador.getActiveArea();
    }

    /**
     * Returns the object the map view should track after a tap. Select mode ignores taps; rename
     * opens the rename dialog for a hit room; merge passes the tap to tapHitMergeRoom and enables
     * ok only when it returns true. In split mode the first hit room creates a split line, stored
     * as mapView.activeDrawObj and returned, and later taps only hit-test that line. Any other
     * state uses the map's general hit test.
     */
    @Override
    public DrawObj tapHitTest(PointF pt) {
        switch(eltador.drawState) {
            case Draw_Select:
                return null;
            case Draw_Region_Rename:
                RoomObj renameRoom = m_app.currentMapObj.tapHitRenameRoom(pt);
                if ( renameRoom != null) {
                    eltadorUpdateView();
                    showRenamePage(renameRoom.sName);
                }
                return null;
            case Draw_Region_Combine:
                if (m_app.currentMapObj.tapHitMergeRoom(pt)) {
                    ivOkBtn.setEnabled(true);
                } else   {
                    ivOkBtn.setEnabled(false);
                }
                eltadorUpdateView();
                setOkBtnState();
                return null;

            case Draw_Region_Spilit:
                if(bSplitRoomReady) {
                    return m_app.currentMapObj.tapHitSplitLineTest(pt);
                }

                if (m_app.currentMapObj.tapHitSplitRoom(pt)) {
                    ivOkBtn.setEnabled(true);
                    setOkBtnState();
                    bSplitRoomReady = true;
                    return mapView.activeDrawObj = m_app.currentMapObj.addSplitLine();
                } else   {
                    ivOkBtn.setEnabled(false);
                    setOkBtnState();
                    eltadorUpdateView();
                    return null;
                }

            default:
                break;
        }
        return m_app.currentMapObj.tapHitTest(pt);
    }



    /**
     * Rename mode shows the toolbar and hides the ok/cancel bar, every other mode the reverse;
     * INVISIBLE keeps their space in the layout. Entering an edit mode disables ok until a tap
     * enables it.
     */
    public void updateModeUI() {
        boolean bRenameMode = eltador.drawState== Legee7EltadorCurrentMap.DrawState.Draw_Region_Rename;
        toolbarView.setVisibility(bRenameMode?View.VISIBLE:View.INVISIBLE);
        okCancelView.setVisibility(bRenameMode?View.INVISIBLE:View.VISIBLE);
        String key = null;
        switch(eltador.drawState) {
            case Draw_Select:
                break;
            case Draw_Region_Rename:
                ivOkBtn.setEnabled(false);
                key = "A5-4-3-400T04";
                break;
            case Draw_Region_Combine:
                ivOkBtn.setEnabled(false);
                key = "A5-4-3-400T05";
                break;
            case Draw_Region_Spilit:
                ivOkBtn.setEnabled(false);
                key = "A5-4-3-400T06";
                break;
            default:
                key = "A5-4-3-400T01";
                break;
        }

        // Split mode appends the cross-room hint on a second line.
        if(eltador.drawState== Legee7EltadorCurrentMap.DrawState.Draw_Region_Spilit) {
            tvHit.setText(m_app.getString(key)+"\n"+ m_app.getString("A5-4-3-400A11"));
        }
        else if(key!=null)
            tvHit.setText(m_app.getString(key));
        else tvHit.setText("");

        setOkBtnState();
    }

    /**
     * Colours follow isEnabled, so callers set enabled first and then call this.
     */
    public void setOkBtnState() {
        if(ivOkBtn.isEnabled()) {
            tv_ok.setTextColor(Color.WHITE);
            ivOkBtn.setBackgroundColor(getResources().getColor(R.color.d8title));
        }
        else {
            tv_ok.setTextColor(getResources().getColor(R.color.d8disable));
            ivOkBtn.setBackgroundColor(getResources().getColor(R.color.d8bk));
        }
    }
    /**
     * The EditText passed to the builder makes the alert treat its content as text input so the
     * soft keyboard can show for the name field; the real layout replaces it after show. On
     * confirm an empty name shows one message and a name isRoomNameExist reports another;
     * otherwise the dialog closes and the room is renamed.
     */
    public void showRenamePage(String sName)
    {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvName = window.findViewById(R.id.tvName);
        TextView tvMsg = window.findViewById(R.id.tvMsg);
        final EditText reNameEd = window.findViewById(R.id.name_edit);
        tvName.setText(m_app.getString("A5-300A46"));
        reNameEd.setText(sName);


        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);

        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                m_app.currentMapObj.clearRoomSelect();
                eltadorUpdateView();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sName = reNameEd.getText().toString();
                if (sName.length() == 0) {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                }
                else if(m_app.currentMapObj.isRoomNameExist(sName)) {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                } else {
                    if(dialog.isShowing()) {
                        dialog.cancel();
                    }
                    // The cast requires currentMapObj.activeDrawObj to be a RoomObj.
                    renameRoom(sName, (RoomObj) m_app.currentMapObj.activeDrawObj);
                }
            }
        });
    }

    /**
     * Builds a 43-byte command: 0x8b, 0x99, the low 8 bits of the room ID, and the UTF-8 name from
     * offset 3. Unused name bytes stay zero, e.g. "Den" fills 3 to 5 and 6 to 42 stay zero. The
     * hex string goes out as a user command and the reply arrives in renameRoomUpdate.
     */
    public void renameRoom(String sName,RoomObj roomObj) {
        byte[] raw = new byte[43];
        Arrays.fill(raw, (byte) 0x00);
        raw[0] = (byte) 0x8b;
        raw[1] = (byte) 0x99;
        raw[2] = (byte) roomObj.nRoomID;

        try {
            // The name must fit in 40 bytes; e.g. 13 CJK characters take 39 bytes, and a longer
            // name is shortened by whole characters until it fits.
            byte[] b = sName.getBytes("UTF-8");
            while (b.length > 40) {
                // Stepping back one code point from the end removes a whole character, so a
                // surrogate pair is never cut in half.
                sName = sName.substring(0, sName.offsetByCodePoints(sName.length(), -1));
                b = sName.getBytes("UTF-8");
            }
            System.arraycopy(b, 0, raw, 3, b.length);

            Log.d("Nice7"," renameRoom");
            showProgress("renameRoom,請稍候...",10000);
            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(raw));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, so a delete request from the map view has no effect on this screen.
     */
    @Override
    public void deleteSelectDrawObj() {

    }

    /**
     * UPDATE_UI messages posted after each device reply end here and change nothing.
     */
    private void UpdateUI() {

    }


}
