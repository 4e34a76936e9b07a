/*
 * Shows the current map and lets the user rename, merge or split its rooms, sending each edit to
 * the device and reloading the map data afterwards. Startup runs through doMainJob, which requests
 * combine data and then current map data, and each reply reaches didReceiveData, which dispatches
 * on the device's update flags to the matching add or update method. The selected edit mode lives
 * in eltador.drawState: the mode buttons set it, and tapHitTest, onOk and updateModeUI all switch
 * on it. Edit commands are sent through mLEGEEDevice.sendUserCommand, and the reply handlers treat
 * byte 2 of data_user_command as the result code, where 0x01 means success. The three boolean
 * flags and the base class's view_state decide which replies are accepted and which step follows
 * each one.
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
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
 * Serves as the map view's DrawMapViewListener: drawing, bitmap size and active area are forwarded
 * to eltador, while taps are interpreted here according to the current draw state.
 */
public class RegionProcessActivity extends Nice7ControlModuleBaseActivity implements DrawMapViewListener {
    @Override
    public void deleteSelectDrawObj() {

    }

    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    /**
     * Holds the drawing state (drawState, eltadorTaskState) that onOk, tapHitTest and updateModeUI
     * switch on; it stays null until onCreate builds it, so none of those may run earlier.
     */
    Legee7EltadorRegionEdit eltador;

    TextView tv_rename,tv_merge,tv_split,tvHit;
    ImageView iv_rename,iv_merge,iv_split,ivOkBtn,ivCancelBtn;
    LinearLayout toolbarView,okCancelView;

    /**
     * When true, addCombineData goes straight to eltadorReadyForNextTask instead of also
     * requesting current map data. Only a successful rename sets it, and addCombineData clears it
     * after each use.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * Stays false until a tap in split mode picks a room; after that, taps are tested against the
     * split line instead. Entering split mode and a successful split both reset it.
     */
    boolean bSplitRoomReady = false;
    /**
     * True only between sending a split command and handling its reply. didReceiveData passes
     * split updates to splitRoomUpdate only while it is set, so a split flag seen at any other
     * time is ignored.
     */
    boolean bSplitRoom = false;

    /**
     * Routes eltador's callbacks to the activity methods of the same names. showProgress goes
     * through showProgressEltador so that view_state follows eltador's task state before the
     * progress is shown.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String message, int timeout) {
            showProgressEltador(message,timeout);
        }

        @Override
        public void hideProgress() {
            RegionProcessActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            RegionProcessActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            RegionProcessActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView() {
            RegionProcessActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {
            RegionProcessActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String message) {
            RegionProcessActivity.this.eltadorReadyForAsk(message);
        }
    };

    /**
     * The ordinals serve as Message.what values, and handleMessage maps them back with
     * values()[msg.what]. Reordering the constants changes what each message does, and a what
     * outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        UPDATE_MODE_UI
    }

    private void UpdateUI() {

    }

    /**
     * Only invalidates the view. Callers reach it through the handler, which is created with the
     * activity and so runs invalidate on the main thread whichever thread posted the message.
     */
    public void UpdateView() {
        mapView.invalidate();
    }

    Handler handler = new Handler() {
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
            ;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is not rebuilt here: doRestart is called and the rest of the setup
        // is skipped.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_process);

        m_app = (EltadorApplication) this.getApplication();
        initDevice();


        // initView must run before initEvent and initLanguage, because both use the views it looks
        // up.
        initView();
        initEvent();
        initLanguage();

        // Built after initView so that mapView is already bound when it is handed to eltador
        // together with the handler and the device.
        eltador=new Legee7EltadorRegionEdit(handler,mapView,mLEGEEDevice);
        eltador.m_Context=this;

        eltador.setListener(eltadorListener);
        eltador.drawRulerView=drawRulerView;

        // The listener is set last so the map view's draw and tap callbacks reach eltador only after
        // it is fully set up.
        mapView.setListener(this);

    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        mapView = (Legee7EditMapView) findViewById(R.id.mapView);
        drawRulerView = (DrawScaleRulerView) findViewById(R.id.rulerView);

        iv_rename= (ImageView) findViewById(R.id.iv_rename);
        iv_merge = (ImageView) findViewById(R.id.iv_merge);
        iv_split = (ImageView) findViewById(R.id.iv_split);

        tv_rename = (TextView) findViewById(R.id.tv_rename);
        tv_merge = (TextView) findViewById(R.id.tv_merge);
        tv_split = (TextView) findViewById(R.id.tv_split);
        tvHit = (TextView) findViewById(R.id.tvHit);

        toolbarView = (LinearLayout) findViewById(R.id.layout_toobar);
        okCancelView = (LinearLayout) findViewById(R.id.layout_okcancel);
        ivOkBtn = (ImageView) findViewById(R.id.btnok);
        ivCancelBtn = (ImageView) findViewById(R.id.btncancel);

        // Lets the hint scroll, because split mode puts two lines of text in it.
        tvHit.setMovementMethod(new ScrollingMovementMethod());
    }
    private void initEvent() {
        // Both the toolbar navigation and the back key end in checkWallChangeWithoutSave.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkWallChangeWithoutSave();
            }
        });

        iv_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_app.currentMapObj != null) {
                    // Each mode button clears the room selection first so that a selection from
                    // the previous mode does not carry into the new one. It then sets the draw
                    // state and refreshes the OK/Cancel bar.
                    m_app.currentMapObj.clearRoomSelect();
                }

                eltador.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Region_Rename;
                updateModeUI();
            }
        });

        iv_merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_app.currentMapObj != null) {
                    m_app.currentMapObj.clearRoomSelect();
                }

                eltador.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Region_Combine;
                updateModeUI();
            }
        });

        iv_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_app.currentMapObj != null) {
                    m_app.currentMapObj.clearRoomSelect();
                }
                // Ensures that the first tap in split mode chooses a room instead of being tested
                // against a split line left from an earlier attempt.
                bSplitRoomReady=false;
                eltador.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Region_Spilit;
                updateModeUI();
            }
        });

        ivCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        ivOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });

    }

    /**
     * Only combine and split are confirmed here; rename is confirmed from its own dialog. In split
     * mode the line must first lie in a room and then cross it, so the message shown is for the
     * first check that fails.
     */
    public void onOk() {
        switch (eltador.drawState) {
            case Draw_Region_Combine:
                // Merging asks for confirmation only when checkRoomConnect passes on the current
                // selection.
                if(m_app.currentMapObj.checkRoomConnect()) {
                    showAskMergeMesasage();
                } else {
                    showMessage(m_app.getString("A5-4-3-400T05"));
                }
                break;

             case Draw_Region_Spilit:

                 if(!m_app.currentMapObj.isInRoom()) {
                     showMessage(m_app.getString("A5-4-3-400A09"));
                 } else if(!m_app.currentMapObj.isCrossRoom()) {
                     showMessage(m_app.getString("A5-4-3-400A11"));
                 } else {
                     showAskSplitMesasage();
                 }
                break;
        }
    }

    /**
     * The dialog is built with a throwaway EditText, and after show() its window content is
     * replaced by alert_confirm, whose views are then looked up on that window. Only the confirm
     * button calls mergeRoom; the other button just closes the dialog and leaves merge mode and
     * the selection as they were.
     */
    public void showAskMergeMesasage() {
        final EditText et = new EditText(RegionProcessActivity.this);
        final Dialog alertDialog = new AlertDialog.Builder(RegionProcessActivity.this)
                .setView(et).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView textTitle = (TextView) window.findViewById(R.id.tvTitle);
        TextView textTip = (TextView) window.findViewById(R.id.err_message);
        textTitle.setText("");
        textTip.setText(m_app.getString("A5-4-3-400A07"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                mergeRoom();
            }
        });

    }

    /**
     * Same dialog pattern as the merge prompt. Only the confirm button sends the split; declining
     * keeps split mode and the drawn line in place.
     */
    public void showAskSplitMesasage() {
        final EditText et = new EditText(RegionProcessActivity.this);
        final Dialog alertDialog = new AlertDialog.Builder(RegionProcessActivity.this)
                .setView(et).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView textTitle = (TextView) window.findViewById(R.id.tvTitle);
        TextView textTip = (TextView) window.findViewById(R.id.err_message);
        textTitle.setText("");
        textTip.setText(m_app.getString("A5-4-3-400A10"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                splitRoom();
            }
        });

    }


    /**
     * The command is a hex string: "%02x" turns 0x53 into "53", the literal "99" follows, and the
     * map object's merge string comes after. The reply comes back through didReceiveData as a
     * merge-room update, which is handled by mergeRoomUpdate.
     */
    public void mergeRoom() {
        Log.d("Nice7", " mergeRoom ");
        showProgress("mergeRoom,請稍候...",10*1000);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%s", 0x53, m_app.currentMapObj.getMergeString()));
    }

    /**
     * On success (0x01) the screen returns to select mode and combine data is reloaded with
     * bQueryCombineFromEdit false, so addCombineData then goes on to request current map data. Any
     * other code shows the merge failure message and keeps merge mode.
     */
    public void mergeRoomUpdate(byte[] binary_data) {
        Log.d("Nice7", " mergeRoomUpdate ");
        hideProgress();
        if(mLEGEEDevice.data_user_command[2]==(byte)0x01) {
            Log.d("Nice7", "mergeRoomUpdate Success");
            restoreToSelectMode();
            this.bQueryCombineFromEdit = false;
            queryCombineData();
        } else {
            showMessage(m_app.getString("A5-4-3-400T05"));
            Log.d("Nice7", "mergeRoomUpdate error");
        }
    }

    /**
     * bSplitRoom is set before the command is sent so that didReceiveData will accept the reply.
     * The prefix is built the same way as in mergeRoom, so 0x55 gives "5599", followed by the
     * split string.
     */
    public void splitRoom() {
        Log.d("Nice7", " splitRoom ");
        bSplitRoom=true;
        showProgress("splitRoom,請稍候...",10*1000);
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%s", 0x55, m_app.currentMapObj.getSplitString()));
    }

    public void splitRoomUpdate(byte[] binary_data) {
        Log.d("Nice7", " splitRoomUpdate ");
        hideProgress();
        // Cleared before the result is checked, so a reply is consumed only once even when it
        // reports a failure.
        bSplitRoom=false;
        if(mLEGEEDevice.data_user_command[2]==(byte)0x01) {
            Log.d("Nice7", "splitRoomUpdate Success");
            restoreToSelectMode();
            this.bQueryCombineFromEdit = false;
            this.bSplitRoomReady=false;
            queryCombineData();
        } else {
            Log.d("Nice7", "splitRoomUpdate error");
            // Result codes 0x00 and 0x02 get different messages; any other failure code is only
            // logged, and split mode stays active.
            if(mLEGEEDevice.data_user_command[2]==(byte)0x00) {
                showMessage(m_app.getString("A5-4-3-400A12"));
            } else if(mLEGEEDevice.data_user_command[2]==(byte)0x02) {
                showMessage(m_app.getString("A5-4-3-400A08"));
            }
        }
    }

    /**
     * The selection is cleared and the view redrawn whatever the result; on failure the activity
     * stays in rename mode with nothing selected.
     */
    public void renameRoomUpdate(byte[] binary_data) {
        Log.d("Nice7", " renameRoomUpdate ");
        hideProgress();
        m_app.currentMapObj.clearRoomSelect();
        eltadorUpdateView();
        if(mLEGEEDevice.data_user_command[2]==(byte)0x01) {
            Log.d("Nice7", "renameRoomUpdate Success");
            // After a rename only the combine data is reloaded. addCombineData then calls
            // eltadorReadyForNextTask, which keeps rename mode active.
            this.bQueryCombineFromEdit = true;
            queryCombineData();
        } else {
            Log.d("Nice7", "renameRoomUpdate error");
        }
    }

    /**
     * Every mode leaves through restoreToSelectMode, which drops the selection and any partial
     * edit state shown on the map.
     */
    public void onCancel() {
        switch (eltador.drawState) {
             default:
                break;
        }
        restoreToSelectMode();
    }

    /**
     * Returning to Draw_Select makes updateModeUI show the tool buttons again and hide the
     * OK/Cancel bar.
     */
    public void restoreToSelectMode() {
        m_app.currentMapObj.clearRoomSelect();
        eltadorUpdateView();
        eltador.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Select;
        updateModeUI();
    }


    /**
     * Closes the screen directly; both the toolbar navigation and the back key end here.
     */
    public void checkWallChangeWithoutSave() {
        finish();
    }

    /**
     * All visible text comes from m_app.getString keys; the hint starts empty until updateModeUI
     * fills it.
     */
    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-300T05"));
        tv_rename.setText(m_app.getString("A5-300A40"));
        tv_merge.setText(m_app.getString("A5-4-3-400T03"));
        tv_split.setText(m_app.getString("A5-4-3-400T02"));
        tvHit.setText("");
    }

    /**
     * Setting Check_Device_Network_Status before processViewState restarts the device check every
     * time the screen comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Subscribing is queued on handlerNice after the base class has handled the online change.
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
        // Like going online, the disconnect is queued on handlerNice after the base handling.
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
     * Records the control failure in network_state before updateUIByDevice so that the UI reflects
     * it.
     */
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        network_state = Nice7ControlModuleBaseActivity.Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the status has been received, only the packet with sn 100 is processed and all
        // others are dropped.
        if (!bGetStatusOK && sn != 100) return;
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);

        // The config is handled before any map or combine data, so in the same call the first
        // config's createMapObj7 runs before that data is added. Several flags can be set at once,
        // and each one that is set is handled in this order.
        if (mLEGEEDevice.isInitialMapConfigUpdate()) {
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }

        if (mLEGEEDevice.isSetRoomNameUpdate()) {
            renameRoomUpdate(mLEGEEDevice.data_user_command);
        }



        if (mLEGEEDevice.isMergeRoomUpdate()) {
            mergeRoomUpdate(mLEGEEDevice.data_user_command);
        }

        // Split updates are accepted only while a split command is pending; see bSplitRoom.
        if (mLEGEEDevice.isSplitRoomUpdate()&&bSplitRoom) {
            splitRoomUpdate(mLEGEEDevice.data_user_command);
        }


        if (mLEGEEDevice.isZoneMapDataUpdate()) {
            addCurrentMapData(mLEGEEDevice.data_user_command_binary);
        }


        if (mLEGEEDevice.isCombineDataUpdate()) {
            addCombineData(mLEGEEDevice.data_user_command_binary);
        }


        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        // getStatusFinish runs only on the first accepted packet, because later packets find
        // bGetStatusOK already set.
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    /**
     * If combine data needs a reload it is fetched first, and addCombineData (with
     * bQueryCombineFromEdit false) then calls doAskCurrentMapData. Otherwise the chain starts
     * straight at the current map.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Init_Done;
        if (isNeedReloadCombineData()) {
            queryCombineData();
        }else {
            doAskCurrentMapData();
        }

    }

    /**
     * When the stored map is current, no request is sent: the stored data is turned into zones and
     * the cycle is finished at once. Otherwise the reply reaches addCurrentMapData.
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

    public void showProgressEltador(String message, int timeout) {
        Log.d("Nice7", " MainMap7Activity:showProgress " + message);
        // eltador task states: 9 queries the static map, 10 fetches its data
        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Nice7ControlModuleBaseActivity.Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data;
                break;
            default:
                break;
        }
        // view_state is set before the progress is shown so that doProcessJobTimeout sees the task
        // that was running. The two static-map states fall to its default branch.
        showProgress(message, timeout);
    }

    /**
     * Posts the redraw instead of invalidating directly, so eltador may call it from any thread.
     */
    public void eltadorUpdateView() {
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForAsk(String message) {

    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        // Clearing bHasStaticMap is the only thing done here.
        eltador.bHasStaticMap = false;
    }

    /**
     * Ends every load or edit cycle: the progress is hidden, view_state becomes Init_Done, the
     * heartbeat restarts, eltador finishes its state and rebuilds its draw data, and the view is
     * redrawn. Rename mode is kept so another room can be renamed at once; any other mode drops
     * back to select, with the UI refresh posted through the handler.
     */
    public void eltadorReadyForNextTask() {
        hideProgress();
        this.view_state = Nice7ControlModuleBaseActivity.Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();

        eltador.processUpdateDrawView7();
        eltadorUpdateView();

        m_app.currentMapObj.clearRoomSelect();
        if(eltador.drawState!= Legee7EltadorCurrentMap.DrawState.Draw_Region_Rename) {
            eltador.drawState = Legee7EltadorCurrentMap.DrawState.Draw_Select;
            handler.sendEmptyMessage(handler_key.UPDATE_MODE_UI.ordinal());
        }

    }

    public void addCombineData(byte[] binary_data) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        // Combine data that arrives while no combine request is pending is dropped, so the chain
        // that follows runs only once per request.
        if (this.view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(binary_data);
        if(!bQueryCombineFromEdit) {
            doAskCurrentMapData();
        } else {
            eltadorReadyForNextTask();
        }
        // Cleared after both branches so the next reload, such as one from doMainJob, goes on to
        // the current map again.
        bQueryCombineFromEdit= false;
    }


    public void processCurrentToZone() {
        Log.d("Nice7", " processCurrentToZone>>");
        // Rebuilds the zones from the current map, then clears any selection, because the rooms it
        // referred to may have changed.
        eltador.processCurrentToZone();
        m_app.currentMapObj.clearRoomSelect();
        eltadorUpdateView();
    }

    public void addCurrentMapData(byte[] binary_data) {
        Log.d("Nice7", " addCurrentMapData>>");
        // Map data is accepted only while a current-map request is pending.
        if (this.view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Current_Map_Data)
            return;

        if (eltador.addZoneMapData7(binary_data, m_app.nCurrentMapID)) {
            Log.d("Nice7", " addCurrentMapData<<");
            getCurrentMapSuccess();
            return;
        } else {
            // If nGetMapRetry starts at 0, the first three failed parses re-query (counts 1 to 3)
            // and the fourth one calls getCurrentMapError. The counter is shared with
            // doProcessJobTimeout, so timeouts and bad data count together.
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
     * Finishes the cycle without processCurrentToZone, so the zones are not rebuilt from the data
     * that failed.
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
     * The first config is stored, passed to eltador and used to create the map object. Later
     * configs only replace the stored one; once loading is done (Init_Done), each config with
     * bCleaning == 1 calls showDeviceInRunning.
     */
    public void addConfigData(byte[] binary_data) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig data = new MapInitConfig(binary_data);
        if (!bSetMapConfig) {
            mapInitConfig = data;
            bSetMapConfig = true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        } else {
            if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Init_Done) {
                if (mapInitConfig.bCleaning != data.bCleaning) {
                    mapInitConfig = data;
                } else {
                    mapInitConfig = data;
                }

                if(mapInitConfig.bCleaning==1) {
                    showDeviceInRunning();
                }
            } else {
                mapInitConfig = data;
            }
        }
    }

    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得地圖相關動作");

        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();

        switch (view_state) {
            case Get_Current_Map_Data: {
                queryCurrentMap();
            }
            break;
            case Get_Combine_Data: {
                queryCombineData();
            }
            break;
        }
    }

    /**
     * An expired session takes priority and sends the user back to login. For the two map fetches
     * each timeout raises nGetMapRetry, and getMapRetry runs until nMaxRetryCount is exceeded;
     * after that, and in every other state, the base timeout handling applies.
     */
    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        if (checkSessionAndBackLogin()) {
            return;
        }
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data: {
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                } else {
                    getMapRetry();
                }
            }
            break;
            default:
                super.doProcessJobTimeout();
        }
    }

    /**
     * The map view asks eltador for everything it draws and measures, so these three calls need
     * eltador to be built before the listener is set.
     */
    @Override
    public void draw(Canvas canvas, RectF drawRect, PointF offset, float radio) {
        eltador.draw(canvas, drawRect, offset, radio);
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
     * The returned DrawObj is what the map view treats as hit, and null means nothing to drag.
     * Select mode ignores taps. Rename opens the name dialog for the room hit. Combine enables OK
     * only while the selection can be merged. Split uses the first successful tap to pick a room
     * and create a split line, which becomes mapView.activeDrawObj; later taps are tested against
     * that line.
     */
    @Override
    public DrawObj tapHitTest(PointF xy) {
        switch (eltador.drawState) {
            case Draw_Select:
                break;
            case Draw_Region_Rename:
                RoomObj room=m_app.currentMapObj.tapHitRenameRoom(xy);
                if(room!=null) {
                    eltadorUpdateView();
                    showRenamePage(room.sName);
                }
                break;
            case Draw_Region_Combine:
                boolean bMerge=m_app.currentMapObj.tapHitMergeRoom(xy);
                if(bMerge) {
                    // Enabled and disabled again on every tap, so OK reflects only the latest
                    // selection; the icon is then chosen from that state.
                    ivOkBtn.setEnabled(true);
                } else {
                    ivOkBtn.setEnabled(false);
                }
                eltadorUpdateView();
                if(ivOkBtn.isEnabled()) {
                    ivOkBtn.setImageResource(R.drawable.png_ok);
                } else {
                    ivOkBtn.setImageResource(R.drawable.png_ok_d);
                }
                return null;
            case Draw_Region_Spilit:
                if(bSplitRoomReady) {
                    return m_app.currentMapObj.tapHitSplitLineTest(xy);
                }else{
                    bSplitRoomReady = m_app.currentMapObj.tapHitSplitRoom(xy);
                    if(bSplitRoomReady) {
                        ivOkBtn.setEnabled(true);
                        ivOkBtn.setImageResource(R.drawable.png_ok);
                        // The new line is handed to the map view as the active object and
                        // returned, so the same touch can begin moving it.
                        mapView.activeDrawObj = m_app.currentMapObj.addSplitLine();
                        return mapView.activeDrawObj;
                    } else {
                        ivOkBtn.setEnabled(false);
                        ivOkBtn.setImageResource(R.drawable.png_ok_d);
                    }
                    eltadorUpdateView();
                    return null;
                }
            default:
                return m_app.currentMapObj.tapHitTest(xy);
        }

        return null;

    }

    /**
     * Select mode shows the tool buttons and hides OK/Cancel, and the edit modes do the reverse.
     * Each edit mode starts with OK disabled until a tap enables it. The hint shows the mode's
     * text key, with a second line added in split mode, and both button icons follow their enabled
     * states.
     */
    public void  updateModeUI() {
        boolean isSelectMode =(eltador.drawState == Legee7EltadorCurrentMap.DrawState.Draw_Select);
        toolbarView.setVisibility(isSelectMode?View.VISIBLE:View.INVISIBLE);
        okCancelView.setVisibility(isSelectMode?View.INVISIBLE:View.VISIBLE);
        ivCancelBtn.setEnabled(!isSelectMode);
        String message =null;
        switch (eltador.drawState) {
            case Draw_Select:
                break;
            case Draw_Region_Rename:
                ivOkBtn.setEnabled(false);
                message = "A5-4-3-400T04";
                break;
            case Draw_Region_Combine:
                ivOkBtn.setEnabled(false);
                message = "A5-4-3-400T05";
                break;
            case Draw_Region_Spilit:
                ivOkBtn.setEnabled(false);
                message = "A5-4-3-400T06";
                break;

            default:
                message = "A5-4-3-400T01";
                break;

        }
        if(eltador.drawState == Legee7EltadorCurrentMap.DrawState.Draw_Region_Spilit) {
            tvHit.setText(m_app.getString(message)+"\n"+m_app.getString("A5-4-3-400A11"));
        } else {
            if(message!=null) {
                tvHit.setText(m_app.getString(message));
            } else {
                tvHit.setText("");
            }
        }


        if(ivOkBtn.isEnabled()) {
            ivOkBtn.setImageResource(R.drawable.png_ok);
        } else {
            ivOkBtn.setImageResource(R.drawable.png_ok_d);
        }
        if(ivCancelBtn.isEnabled()) {
            ivCancelBtn.setImageResource(R.drawable.png_cancel);
        } else {
            ivCancelBtn.setImageResource(R.drawable.png_cancel_d);
        }

    }

    /**
     * The same dialog pattern as the confirm prompts, using the rename layout, pre-filled with the
     * room's current name. Cancelling clears the selection and redraws, leaving rename mode
     * active.
     */
    public void showRenamePage(String name) {
        final EditText et = new EditText(RegionProcessActivity.this);
        final Dialog alertDialog = new AlertDialog.Builder(RegionProcessActivity.this)
                .setView(et).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView mtitle = (TextView) window.findViewById(R.id.tvName);
        final TextView mMsg = (TextView) window.findViewById(R.id.tvMsg);
        final EditText mEditName = (EditText) window.findViewById(R.id.name_edit);

        mtitle.setText(m_app.getString("A5-300A40"));

        mEditName.setText(name);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                m_app.currentMapObj.clearRoomSelect();
                eltadorUpdateView();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = mEditName.getText().toString();
                // An empty name and a name already used by another room each show a message and
                // keep the dialog open. Only a valid name closes it and sends the rename for the
                // active draw object, which the cast requires to be a RoomObj.
                if(newName.length()==0){
                    mMsg.setText(m_app.getString("A5-300A47"));
                } else if(m_app.currentMapObj.isRoomNameExist(newName)) {
                    mMsg.setVisibility(View.VISIBLE);
                    mMsg.setText(m_app.getString("A607A04"));
                } else {
                    if(alertDialog.isShowing()) {
                        alertDialog.cancel();
                    }
                    renameRoom(newName,(RoomObj)m_app.currentMapObj.activeDrawObj);
                }
            }
        });
    }

    /**
     * The buffer is 43 bytes and the name is cut after 40 bytes; nRoomID keeps only its low 8
     * bits. For example, room 3 named "Hall" gives 8b 99 03 48 61 6c 6c followed by 36 zero bytes,
     * which is sent as a hex string. The reply reaches renameRoomUpdate.
     */
    public void renameRoom(String newRoomName,RoomObj room) {

        // command header (2 bytes), room id (1 byte), zero-padded UTF-8 name
        byte[] outBuf = new byte[2 + 1 + 40];
        Arrays.fill(outBuf, (byte) 0);
        outBuf[0] = (byte) 0x8b;
        outBuf[1] = (byte) 0x99;
        outBuf[2] = (byte) room.nRoomID;

        try {
            byte[] nameBuf = newRoomName.getBytes("UTF-8");
            System.arraycopy(nameBuf, 0, outBuf, 3, Math.min(nameBuf.length, outBuf.length - 3));
            Log.d("Nice7", " renameRoom");
            showProgress("renameRoom,請稍候...",10*1000);
            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(outBuf));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the same way as the toolbar navigation, with no other handling.
     */
    @Override
    public void onBackPressed() {
        checkWallChangeWithoutSave();
    }

}
