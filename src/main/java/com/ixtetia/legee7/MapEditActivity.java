/*
 * Drives the screen for viewing and editing one stored map of the connected cleaning device. On
 * reaching the main job it fetches combine data, the zone map or the current map, unless a stored
 * copy can be reused. It then hands the bytes to a Legee7EltadorMapEdit that draws them into the
 * map view. Replies arrive through didReceiveData and are sent on by view_state, which each
 * request sets before sending and each reply handler checks before acting. Setting, cancelling and
 * renaming the map send user commands, and their replies trigger a new combine-data query that the
 * two boolean flags shape.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.draw.MapInitConfig;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class MapEditActivity extends Nice7ControlModuleBaseActivity {

    /**
     * Map-edit engine that owns the drawing of map data into mapView; created at the end of
     * onCreate, so it is null while the earlier init steps run.
     */
    Legee7EltadorMapEdit eltador;
    Legee7DrawMapView mapView;
    Button btnSetCurrent;
    Button btnRename;

    /**
     * Routes every engine callback back to the activity's own methods of the same purpose, so the
     * engine never needs a direct reference to this class's API.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String message, int second) {
            showProgressEltador(message, second);
        }

        @Override
        public void hideProgress() {
            MapEditActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            MapEditActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            MapEditActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorReadyForDynamic() {
            MapEditActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String message) {
            MapEditActivity.this.eltadorReadyForAsk(message);
        }

        @Override
        public void eltadorUpdateView() {
            MapEditActivity.this.eltadorUpdateView();
        }
    };

    /**
     * Set just before a combine-data query that follows a successful set, cancel or rename;
     * addCombineData then refreshes the button and finishes instead of fetching the zone map
     * again, and clears the flag.
     */
    boolean bQueryCombineFromEdit = false;
    /**
     * When true at the end of an edit-triggered combine query, the current map's timestamp is
     * copied to the cached map object and saved for this device's MAC address.
     */
    boolean bSaveCurrentMap = false;

    /**
     * Handles messages posted by this activity; msg.what must be an ordinal of handler_key,
     * because it is used directly as an index into handler_key.values().
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {

                case UPDATE_UI:
                    UpdateUI();
                    break;
                case UPDATE_VIEW:


                default:
                    break;
            }
        }

    };

    /**
     * When the system recreates the activity from saved state, a restart is requested and setup is
     * skipped entirely, so none of the fields below are initialised on that path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_edit);
        m_app = (EltadorApplication) getApplication();


        // Order matters: initView must run before initEvent and initLanguage, which use the
        // toolbar and buttons it looks up.
        initDevice();
        initView();
        initEvent();
        initLanguage();

        // Sets the button label according to whether the edited map is already the current one.
        updateCurrentmapBtn();

        // Must follow initView and initDevice, because the eltador needs mapView and mLEGEEDevice.
        eltador = new Legee7EltadorMapEdit(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);


    }

    private void initView() {


        // 用 Toolbar 顯示
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);


        mapView = (Legee7DrawMapView) findViewById(R.id.mapView);
        btnSetCurrent = (Button) findViewById(R.id.btnSetCurrent);
        btnRename = (Button) findViewById(R.id.btnRename);

    }

    /**
     * Greys out the set-current button and swaps its background to the disabled drawable.
     */
    public void setCurretnBtnDisable() {
        btnSetCurrent.setEnabled(false);
        btnSetCurrent.setBackgroundResource(R.drawable.map_list_btn_d);
    }

    private void initEvent() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back navigation only closes the screen when the progress state allows
                // cancelling, so a pending device request is not left without its screen.
                if (isCanCancelProgress()) {
                    finish();
                }
            }
        });


        btnSetCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons ignore taps while a progress indicator is showing, so a second
                // command cannot be sent before the reply to the first.
                if (isProgress()) {
                    return;
                }
                showAskCurrentMesasage();

            }
        });

        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProgress()) {
                    return;
                }
                showRename();
            }
        });

    }

    private void initLanguage() {
        // The title shows the name of the map chosen for editing, held on the application object.
        toolbar_title.setText(m_app.editMapInfoObj.sName);
        btnSetCurrent.setText(m_app.getString("A5-400A40")); //設為目前地圖
        btnRename.setText(m_app.getString("A5-300A40")); //重新命名
    }


    /**
     * Each return to the screen restarts the state machine from the network status check, which
     * later leads into doMainJob.
     */
    @Override
    protected void onResume() {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }


    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);

        // Once the device is online, a subscribe action is posted to the base class's handler
        // rather than run inline.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);

        // Going offline posts a disconnect action to the same handler.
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
        // A failed control request is recorded as a network state and reflected in the UI.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    /**
     * Replies are processed only once the status has been obtained, or when the sequence number is
     * 100; all other replies before that are dropped.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {


        if (bGetStatusOK || sn == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());

            super.didReceiveData(result, device, dataMap, sn);

            // Each update flag is checked on its own, so one reply can feed several handlers; each
            // handler then checks view_state itself and ignores data it did not ask for.
            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }
            if (mLEGEEDevice.isQueryCurrentMapUpdate()) {
                setCurrentMapUpdate(mLEGEEDevice.data_user_command_binary);
            }

            if (mLEGEEDevice.isMapActionUpdate()) {
                renameMapUpdate(mLEGEEDevice.data_user_command);
            }


            // Zone map bytes go to the zone handler only while a zone map was requested; in any
            // other state they are treated as current-map data.
            if (mLEGEEDevice.isZoneMapDataUpdate()) {
                if (view_state == Control_View_State.Get_Zone_Map_Data) {
                    addZoneMapData(mLEGEEDevice.data_user_command_binary);
                } else {
                    addCurrentMapData(mLEGEEDevice.data_user_command_binary);
                }
            }
            if (mLEGEEDevice.isCombineDataUpdate()) {
                addCombineData(mLEGEEDevice.data_user_command_binary);
            }

            // The UI refresh is posted to the handler after every accepted reply, and the first
            // accepted reply before the status is known ends the status phase.
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK) {
                getStatusFinish();
            }
        }
    }

    /**
     * Entry point once the device is ready: combine data is fetched first when it needs reloading,
     * and its reply then continues into doAskZoneMap.
     */
    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        if (isNeedReloadCombineData()) {
            queryCombineData();
        } else {
            doAskZoneMap();
        }
    }

    public void doAskZoneMap() {
        Log.d("Nice7", " doAskZoneMap 取得分區地圖");
        // The edited map index is narrowed to a byte and kept as the id that addZoneMapData and
        // the cache lookup use.
        nAskZoneMapID = (byte) m_app.editMapIndex;

        // Editing the map that is also the current map takes the current-map path instead of a
        // zone download.
        if (m_app.editMapIndex == m_app.nCurrentMapID) {//選的是當前的地圖
            doAskCurrentMapData();
        } else {

            // The download is skipped only when the stored timestamp for this index matches and
            // the local file loads; if either check fails, the zone map is requested from the
            // device.
            if (!m_app.isSameIndexZoneMap(mLEGEEDevice.macAddress, m_app.getZonMapMapTimeStamp(nAskZoneMapID), nAskZoneMapID) || !eltador.loadIndexZoneMapData(mLEGEEDevice.macAddress, nAskZoneMapID)) {
                askZoneMapData();
            } else {//本地以有地圖資料
                Log.d("Nice7", " loadIndexZoneMapData ,不需要下載");
                eltadorReadyForNextTask();
            }
        }
    }

    /**
     * Uses the stored current map when it is up to date and copies it onto the zone view;
     * otherwise asks the device, and the reply continues in addCurrentMapData.
     */
    public void doAskCurrentMapData() {
        // 表示現在選到的是最新的當前地圖
        Log.d("Nice7", " doAskCurrentMapData 選的是當前地圖");

        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            Log.d("Nice7", " 沒存當前地圖,重新要");
            queryCurrentMap();
        } else {
            //有存當前地圖，要複製到當前的分區上面，完成後，eltadorReadyForNextTask()
            Log.d("Nice7", "有存當前地圖,processCurrentToZone");
            processCurrentToZone();
            eltadorReadyForNextTask();
        }

    }

    /**
     * Copies the current map data onto the zone map held by the engine, so the current map can be
     * shown and edited like any zone.
     */
    public void processCurrentToZone() {
        //複製當前地圖到分區上
        Log.d("Nice7", " processCurrentToZone>>");
        eltador.processCurrentToZone();
    }

    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * ELTADOR
     *
     * @param strMessage Progress message.
     * @param iSec       Time out second.
     */

    public void showProgressEltador(String strMessage, int iSec) {

        // Called by the engine through the listener, so it can align view_state with the engine's
        // task before the progress dialog appears.
        Log.d("Nice7", " MainMap7Activity:showProgress " + strMessage);
        // eltadorTaskState 9 and 10 map to the static map states. Other states leave view_state
        // unchanged.
        switch (eltador.eltadorTaskState) {
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
        }
        showProgress(strMessage, iSec);
    }

    /**
     * ELTADOR
     */

    public void eltadorUpdateView() {
        // Posts UPDATE_VIEW to the handler instead of touching views directly, so the call is safe
        // from the engine's callbacks.
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());

    }

    public void eltadorReadyForDynamic() {
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    /**
     * Clears the engine's static-map flag when it reports that the map is ready to save.
     */
    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
        eltador.bHasStaticMap = false;

    }

    /**
     * Common end of every map task: hide progress, return view_state to Init_Done, restart the
     * heartbeat, close the engine's task state, redraw, then post a view update, in that order so
     * the redraw sees the finished state.
     */
    public void eltadorReadyForNextTask() {
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
    }
    //--------------------------------------------------------------------------------------------------------------------------


    public void setCurrentMapUpdate(byte[] data) {
        Log.d("Nice7", " setCurrentMapUpdate ");
        // Replies are only handled while a set or cancel is pending; other user-command replies
        // are ignored here.
        if (view_state != Control_View_State.Set_Current_Map && view_state != Control_View_State.Cancel_Current_Map) {
            Log.d("Nice7", " view_state!=Control_View_State.Set_Current_Map ||view_state!=Control_View_State.Cancel_Current_Map");
            return;

        }

        hideProgress();

        // The result is read from byte 2 of the device's data_user_command, not from the data
        // argument; a value of 1 means the device accepted the command.
        if (mLEGEEDevice.data_user_command[2] == 1) {
            Log.d("Nice7", "setCurrentMapUpdate Success");
            // On cancel the current map is copied back onto the edited zone map and the stored
            // current-map file and last zone timestamp for this device are removed; on set, the
            // edited zone map becomes the current map.
            if (view_state == Control_View_State.Cancel_Current_Map) {
                bSaveCurrentMap = false;
                eltador.copyCurrentMapToEditZoneMap();

                m_app.deleteCurrentMapFile(mLEGEEDevice.macAddress);
                m_app.removeLastZoneMapTimeStamp(mLEGEEDevice.macAddress);
            } else {
                bSaveCurrentMap = true;
                eltador.copyEditZoneMapToCurrentMap();
            }
            // Either outcome ends with a combine-data query; addCombineData uses the flag to
            // finish rather than reload the zone map.
            bQueryCombineFromEdit = true;
            queryCombineData();

        } else {
            Log.d("Nice7", "setCurrentMapUpdate error");
        }
    }

    public void showAskCurrentMesasage() {
        // The dialog is created with a placeholder EditText and then has its window content
        // replaced by the confirm layout after show(), because the window only exists once the
        // dialog is shown.
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
                .create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams p = window.getAttributes();
        // The window is stretched to full width and its default background made transparent, so
        // the custom layout sets the look.
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);


        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) window.findViewById(R.id.err_message);

        tvTitle.setText("");
        tvMsg.setText(m_app.getString("A5-4-3-100T03"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        // 取消
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // 確定
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                sendSetCurrentMapCommand();
            }
        });


    }

    public void sendSetCurrentMapCommand() {
        // The button toggles: if the edited map is already current, the cancel command is sent
        // instead.
        if (m_app.nCurrentMapID == m_app.editMapInfoObj.nMapID) {//已經是當前地圖
            sendCancelCurrentMapCommand();
        } else {
            Log.d("Nice7", " sendSetCurrentMapCommand ");
            showProgress("sendSetCurrentMapCommand,請稍候...", 10000);
            view_state = Control_View_State.Set_Current_Map;

            bSaveCurrentMap = true;
            // Builds a hex command string from four bytes, for example map id 5 gives 49990105.
            mLEGEEDevice.sendUserCommand(String.format("%02x99%02x%02x", 0x49, 0x01, m_app.editMapInfoObj.nMapID));
        }
    }

    /**
     * Sends the same command with a zero map id, giving 49990100, and marks the state so
     * setCurrentMapUpdate treats the reply as a cancel.
     */
    public void sendCancelCurrentMapCommand() {
        Log.d("Nice7", " sendCancelCurrentMapCommand ");
        showProgress("sendCancelCurrentMapCommand,請稍候...", 10000);
        view_state = Control_View_State.Cancel_Current_Map;
        bSaveCurrentMap = false;
        mLEGEEDevice.sendUserCommand(String.format("%02x99%02x%02x", 0x49, 0x01, 0x00));
    }

    public void showRename() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
                .create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);


        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView tvName = (TextView) window.findViewById(R.id.tvName);
        TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);
        final EditText nameText = (EditText) window.findViewById(R.id.name_edit);
        tvName.setText(m_app.getString("A5-300A40"));
        nameText.setText(m_app.editMapInfoObj.sName);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        // 取消
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // 確定
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open with an error message; a name already used
                // by another map shows a different message; only a new, non-empty name closes the
                // dialog and is sent.
                String sMapName = nameText.getText().toString();

                if (sMapName.length() == 0) {
                    tvMsg.setText(m_app.getString("A5-300A47"));

                } else {
                    if (m_app.isMapNameExist(sMapName)) {
                        tvMsg.setVisibility(View.VISIBLE);
                        tvMsg.setText(m_app.getString("A607A04"));
                    } else {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                        renameMap(sMapName, m_app.editMapInfoObj);

                    }


                }

            }
        });
    }

    public void renameMap(String sMapName, MapInfoObj mapObj) {

        // Fixed 84-byte command: four header bytes, then the UTF-8 name from byte 4, zero-padded;
        // a 7-byte name fills bytes 4 to 10 and leaves bytes 11 to 83 at zero.
        byte[] command = new byte[84];

        Arrays.fill(command, (byte) 0x0);
        command[0] = (byte) 0x89;
        command[1] = (byte) 0x99;
        command[2] = (byte) 0x01;
        // The map id is narrowed to one byte.
        command[3] = (byte) mapObj.nMapID;
        try {
            byte[] bytname = sMapName.getBytes("UTF-8");
            // the name field ends at the end of the command buffer
            System.arraycopy(bytname, 0, command, 4, Math.min(bytname.length, command.length - 4));
            // The state is set before sending, so the reply is accepted by renameMapUpdate.
            Log.d("Nice7", " renameMap");
            showProgress("renameMap,請稍候...", 10000);
            view_state = Control_View_State.Rename_Zone_Map;
            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(command));
            // The new name is stored on the map object as soon as the command is sent;
            // renameMapUpdate later shows it in the title from editMapInfoObj.
            mapObj.sName = sMapName;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    public void renameMapUpdate(byte[] data) {
        Log.d("Nice7", " renameMapUpdate ");
        // Only a reply expected for a rename is handled; view_state returns to Init_Done before
        // the result is checked, so a failed rename also leaves the pending state.
        if (view_state != Control_View_State.Rename_Zone_Map) {
            Log.d("Nice7", " view_state!=Control_View_State.Rename_Zone_Map");
            return;

        }

        hideProgress();
        view_state = Control_View_State.Init_Done;

        // Byte 2 of data_user_command equal to 1 means success, as for the set and cancel
        // commands.
        if (mLEGEEDevice.data_user_command[2] == 1) {

            toolbar_title.setText(m_app.editMapInfoObj.sName);
            Log.d("Nice7", "renameMapUpdate Success");
            bQueryCombineFromEdit = true;
            bSaveCurrentMap = false;
            queryCombineData();

        } else {
            Log.d("Nice7", "renameMapUpdate error");
        }
    }


    public void addCombineData(byte[] data) {

        Log.d("Nice7", " mainmap7-addCombineData ");

        // Combine data that arrives outside a combine request is ignored.
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }


        processCombineData(data);

        // When the query came from doMainJob, loading continues with the zone map; when it came
        // from an edit, the screen finishes here instead.
        if (!bQueryCombineFromEdit) {
            doAskZoneMap();
        } else {

            updateCurrentmapBtn();

            // Only a successful set leaves bSaveCurrentMap true, so the timestamp is saved then
            // and not after a cancel or rename.
            if (bSaveCurrentMap) {
                if (m_app.currentMapObj != null) {
                    m_app.currentMapObj.sTimeStamp = m_app.currentMapInfoObj.sTimeStamp;
                }
                m_app.saveCurrentMapTimeStamp(mLEGEEDevice.macAddress, m_app.currentMapInfoObj.sTimeStamp);

            }
            bQueryCombineFromEdit = false;
            eltadorReadyForNextTask();

        }

    }

    public void addCurrentMapData(byte[] data) {
        Log.d("Nice7", " addCurrentMapData>>");

        if (view_state == Control_View_State.Get_Current_Map_Data) {
            // The current-map bytes are stored under the current map id; a false return means the
            // data was incomplete or invalid, and the request is repeated.
            if (eltador.addZoneMapData7(data, m_app.nCurrentMapID)) {
                Log.d("Nice7", " addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                // The retry counter is shared with addZoneMapData and doProcessJobTimeout; a
                // failure that lifts it above 3, for example from 3 to 4, gives up.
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
     * On failure the screen still returns to its ready state before the failure is reported.
     */
    public void getCurrentMapError() {
        startHeartbeat();
        eltadorReadyForNextTask();
        getMapFail();

    }

    /**
     * A received current map is copied onto the zone view before the task is closed, so the redraw
     * shows it.
     */
    public void getCurrentMapSuccess() {
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }


    public void addZoneMapData(byte[] data) {
        Log.d("Nice7", " addZoneMapData>>");
        if (view_state == Control_View_State.Get_Zone_Map_Data) {
            // Zone bytes are stored under the id chosen in doAskZoneMap, not under the current map
            // id.
            if (eltador.addZoneMapData7(data, nAskZoneMapID)) {
                Log.d("Nice7", " addZoneMapData<<");
                getZoneMapSuccess();
            } else {
                nGetMapRetry++;
                if (nGetMapRetry > 3) {
                    Log.d("Nice7", " 取得清掃地圖資料失敗3次 ");
                    getZoneMapError();
                } else {
                    askZoneMapData();
                }
            }
        }
    }


    /**
     * A blank zone map replaces the missing data, so the view still has something to draw before
     * the failure is reported.
     */
    public void getZoneMapError() {
        eltador.setZoneMapBlank();
        eltadorReadyForNextTask();
        getMapFail();
    }

    public void getZoneMapSuccess() {
        eltadorReadyForNextTask();
    }

    //-----------------------------------------------------------------------------------------------------------
    public void retryGetMapAction() {
        // Restarts the device's stream service, then repeats whichever request matches view_state;
        // states that are not map requests do nothing further.
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7) mLEGEEDevice).stopStraemService();
        ((LEGEE7) mLEGEEDevice).startStraemService();
        switch (view_state) {
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
            case Get_Zone_Map_Data:
                askZoneMapData();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
            default:
                break;

        }
    }

    public void doProcessJobTimeout() {
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        // When the session check sends the user back to login, no retry is attempted.
        if (checkSessionAndBackLogin()) {
            return;
        }

        // Timeouts during any of the three map requests are retried until the shared counter
        // exceeds nMaxRetryCount; any other timeout goes straight to the base handling.
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Zone_Map_Data:
            case Get_Combine_Data:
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

    /**
     * The first config received is kept, passed to the engine and used to create its map object;
     * later ones only replace the stored config.
     */
    public void addConfigData(byte[] data) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig refreshConfig = new MapInitConfig(data);

        if (!bSetMapConfig) {

            mapInitConfig = refreshConfig;
            bSetMapConfig = true;

            eltador.setMapConfig(mapInitConfig);

            eltador.createMapObj7();
            return;
        }
        // Once loading is done, a config that reports cleaning as 1 shows the device-running
        // notice.
        if (view_state == Control_View_State.Init_Done) {
            if (mapInitConfig.bCleaning != refreshConfig.bCleaning) {
                mapInitConfig = refreshConfig;

            } else {
                mapInitConfig = refreshConfig;
            }
            if (mapInitConfig.bCleaning == 1) {
                showDeviceInRunning();
            }

        } else {
            //not ready mapInitConfig
            mapInitConfig = refreshConfig;
        }
    }

    /*
     * setCurrentMap Button
     * */
    public void updateCurrentmapBtn() {

        // Chooses the label by comparing the current map id with the edited map's id; it is called
        // again after an edit, so the label follows a set or cancel.
        if (m_app.nCurrentMapID == m_app.editMapInfoObj.nMapID) {//已經是當前地圖
            btnSetCurrent.setText(m_app.getString("A5-400T49")); //此為目前地圖，無需設定
        } else {
            btnSetCurrent.setText(m_app.getString("A5-400A40")); //設為目前地圖
        }
    }

    public void eltadorReadyForAsk(String s) {

    }


    /**
     * Message keys for the handler; their ordinals are sent as msg.what, so the order of the
     * constants must match on both sides.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI
    }

    private void UpdateUI() {

    }
}
