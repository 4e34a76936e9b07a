/*
 * Lists the device's saved maps and sends map commands to the device: delete, rename, set or
 * cancel the current map, and fetch map data and thumbnails. Each command sets view_state, shows a
 * timed progress and sends a hex string through mLEGEEDevice.sendUserCommand. didReceiveData
 * passes each reply to a handler that returns early unless view_state matches its request. A
 * successful change queries the combined map data again, and addCombineData rebuilds the list. It
 * then either downloads missing thumbnails one at a time or loads the current map. Row buttons
 * post messages to the UI Handler, which opens the matching dialog or screen.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.draw.MapInitConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * m_app, mLEGEEDevice and view_state are the shared state that links each request method below to
 * the reply handler that finishes it.
 */
public class D8MapListActivity extends Nice7ControlModuleBaseActivity
{
    ListView mapList;
    /**
     * eltador draws full maps into mapView and parses zone and current map data. eltadorD8 parses
     * thumbnail replies and renders them into mapViewD8. Both are created in onCreate with the
     * same handler and device.
     */
    Legee7EltadorMapEdit eltador;
    Legee7DrawMapView mapView;
    LegeeD8EltadorThumb eltadorD8;
    CMapView mapViewD8;


    /**
     * Both eltador objects report through this one listener, so their progress, redraw and
     * task-end events all land in the same activity methods.
     */
    public EltadorListener eltadorListener = new EltadorListener() {

        @Override
        public void showProgress(String sMessage, int nTimeOut) {
            // Goes through showProgressEltador so the eltador's task state is copied into
            // view_state before the progress appears.
            showProgressEltador( sMessage,  nTimeOut);
        }

        @Override
        public void hideProgress() {
            D8MapListActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask(){
            D8MapListActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave(){
            D8MapListActivity.this.eltadorReadyForSave();
        }

        @Override
        public void eltadorUpdateView(){
            D8MapListActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic(){
            D8MapListActivity.this.eltadorReadyForDynamic();
        }

        @Override
        public void eltadorReadyForAsk(String sAsk){
            D8MapListActivity.this.eltadorReadyForAsk(sAsk);
        }
    };

    private MapObjAdapter mapObjAdapter;

    /**
     * Set by deleteMap when the target is the current map. delMapUpdate then also removes the
     * stored timestamp and the current map file for this device.
     */
    boolean bDeleteCurrentMap =false;
    /**
     * Position in mapInfoList, taken from the row's Holder just before DELETE_MAP is posted.
     * deleteMap reads it when the user confirms.
     */
    int nDeleteMapIndex =-1;
    /**
     * Position in mapInfoList, taken from the row's Holder before EDIT_MAP, USE_MAP or RENAME_MAP
     * is posted. onUseMap and onRenameMap read it.
     */
    int nEditMapIndex =-1;
    /**
     * Marks the next combined-data reply as following a delete, rename or set/cancel.
     * addCombineData then skips the thumbnail chain and clears this flag.
     */
    boolean bQueryCombineFromEdit =false;
    /**
     * Gates saveCurrentMapTimeStamp. It is true after a set-current command and false after
     * cancel, delete or rename.
     */
    boolean bSaveCurrentMap =false;
    /**
     * Set after a successful set-current reply, so the follow-up combined-data reply loads the
     * newly current map through checkLoadCurrentMap.
     */
    boolean bNeedReloadCurrentMap =false;

    /**
     * nDownloadIndex walks mapDownloadThumbList from 0. nDownloadMapID keeps the ID of the
     * thumbnail in flight, so the reply is saved under the right file name.
     */
    int nDownloadIndex=0;
    int nDownloadMapID=0;

    /**
     * bUserCancel stops the thumbnail chain at its next step. bUserCancelForBack makes that stop
     * finish the activity. bStartLoading is true while the chain is running, so the back button
     * leaves the finish to doCheckUserCancel.
     */
    boolean bUserCancel=false;
    boolean bUserCancelForBack=false;
    boolean bStartLoading=false;


    /**
     * mapInfoList is the display order, with the current map first. mapDownloadThumbList holds
     * only the maps whose thumbnail file is missing, in the same order. processMapInfoList
     * rebuilds both.
     */
    public ArrayList<MapInfoObj> mapInfoList =new ArrayList<>();
    public ArrayList<MapInfoObj> mapDownloadThumbList =new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance goes to EltadorAppCompatActivity.doRestart and returns before
        // super.onCreate, so none of the setup below runs with saved state.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_map_list);
        m_app=(EltadorApplication)getApplication();
        m_app.bGotoMapEditing=true;
        initDevice();
        initView();
        initEvent();
        initLanguage();
        // The eltador objects are built after initView because they take mapView and mapViewD8,
        // which initView looks up. They are built after initDevice because they also take
        // mLEGEEDevice.
        eltador=new Legee7EltadorMapEdit(handler,mapView, mLEGEEDevice);
        eltador.m_Context=this;
        eltador.setListener(eltadorListener);
        eltadorD8=new LegeeD8EltadorThumb(handler,mapViewD8, mLEGEEDevice);
        eltadorD8.m_Context=this;
        eltadorD8.setListener(eltadorListener);

    }

    private void UpdateUI(){}

    private void initView(){
        toolbar=(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title=(TextView)findViewById(R.id.toolbar_title);
        mapList=(ListView)findViewById(R.id.list_map);
        mapObjAdapter =new MapObjAdapter(this);
        mapList.setAdapter(mapObjAdapter);
        mapView=(Legee7DrawMapView)findViewById(R.id.mapView);
        mapViewD8=(CMapView)findViewById(R.id.recordMapView);
    }


    private void initEvent(){
        // Back only acts when isCanCancelProgress allows it. If a thumbnail download is running,
        // finishing is left to the chain, which sees bUserCancel at its next step and finishes
        // through doCheckUserCancel.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCanCancelProgress()) {
                        bUserCancel = true;
                        bUserCancelForBack = true;
                        if (!bStartLoading) {
                            stopHeartbeat();
                            finish();
                        }
                    }
                }
            }
        );
    }

    /**
     * Reached from the edit icon. getView enables that icon only on the current map's row.
     */
    public void onEdit() {
        gotoVirtualWallSetting();
    }
    public void gotoVirtualWallSetting() {
        Intent intent = new Intent( this, D8RotateMapWallActivity.class);
        startActivity(intent);
    }

    public void gotoRegionProcessSetting() {
        Intent intent = new Intent( this, D8RegionProcessActivity.class);
        startActivity(intent);
    }

    public void gotoRegionCleanSetting(){
        m_app.nSelectAreaDay=8;
        Intent intent = new Intent( D8MapListActivity.this, D8RegionCleanActivity.class);
        startActivity(intent);
    }

    private void initLanguage(){
        toolbar_title.setText(m_app.getString("A5-4-300C01"));
    }
    /**
     * Senders post ordinal() and handleMessage decodes with values()[msg.what], so both sides use
     * the same numbering whatever the order of the constants.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        UPDATE_LIST_VIEW,
        DELETE_MAP,
        EDIT_MAP,
        USE_MAP,
        RENAME_MAP,
        SHOW_DOWNLOAD_HIT,
    }

    /**
     * Built during construction on the main thread, so its messages run there. The row listeners
     * post to it from short-lived threads, and the dialogs and commands still start on the UI
     * thread.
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
                case UPDATE_LIST_VIEW:
                    updateLiteView();
                    break;
                case DELETE_MAP:
                    onDel();
                    break;
                case EDIT_MAP:
                    onEdit();
                    break;
                case USE_MAP:
                    onUseMap();
                    break;
                case RENAME_MAP:
                    onRenameMap();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        view_state=Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE legee) {
        Log.d("Nice7"," deviceGotoOnline");
        super.deviceGotoOnline(legee) ;
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void  deviceBackOnline(LEGEE legee) {
        Log.d("Nice7"," deviceBackOnline");
    }

    @Override
    protected void  deviceGotoOffline(LEGEE legee) {
        Log.d("Nice7"," deviceGotoOffline");
        super.deviceGotoOffline(legee);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE legee) {
        Log.d("Nice7"," deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl(){
        Log.d("Nice7"," MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }
    @Override
    protected void deviceNotReadyForControl(){
        Log.d("Nice7"," MainControlActivity:deviceNotReadyForControl");
        network_state=Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }


    /**
     * Each update flag on mLEGEEDevice sends its payload to one handler. Several flags can be set
     * in one callback, and they are checked in the order below. After that UPDATE_UI is posted,
     * and the first accepted reply finishes the initial status step.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the first status has been accepted, every reply is dropped except the one with sn
        // 100.
        if (!bGetStatusOK &&sn != 100) {
            return ;
        }
        Log.d("Nice7", "MainControlActivity::didReceiveData"+dataMap.toString());
        super.didReceiveData(result, device, dataMap,sn);
        if(mLEGEEDevice.isInitialMapConfigUpdate()){
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }
        if(mLEGEEDevice.isCombineDataUpdate()){
            addCombineData(mLEGEEDevice.data_user_command_binary);
        }
        if(mLEGEEDevice.isQueryCurrentMapUpdate()){
            setCurrentMapUpdate(mLEGEEDevice.data_user_command_binary);
        }
        // Delete and rename answer with the same map-action reply, so view_state picks the
        // handler. Each handler checks the state again and returns without acting on a mismatch.
        if(mLEGEEDevice.isMapActionUpdate()) {
            if(view_state==Control_View_State.Delete_Zone_Map){
                delMapUpdate(mLEGEEDevice.data_user_command);
            }else {
                renameMapUpdate(mLEGEEDevice.data_user_command);
            }
        }
        // Zone map data goes to addZoneMapData only in Get_Zone_Map_Data. Any other state sends it
        // to addCurrentMapData, which acts only in Get_Current_Map_Data.
        if(mLEGEEDevice.isZoneMapDataUpdate()) {
            if (view_state == Control_View_State.Get_Zone_Map_Data) {
                addZoneMapData(mLEGEEDevice.data_user_command_binary);
            }else {
                addCurrentMapData(mLEGEEDevice.data_user_command_binary);
            }
        }
        if (mLEGEEDevice.isZoneMapThumbDataUpdate()){
            addZoneMapThumbData(mLEGEEDevice.data_user_command_binary);
        }
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob "+view_state.ordinal());
        view_state=Control_View_State.Init_Done;
        bUserCancel=false;
        bUserCancelForBack=false;
        bStartLoading=false;
        //没有当前分区地图数据
        if(isNeedReloadCombineData()){
            queryAllMapInfo();
        }else{
            processMapInfoList();
            updateLiteView();
            checkDownloadThumb();
        }
    }

    /**
     * Does nothing when the app has no current map. Otherwise it sets editMapIndex to the current
     * ID, so doAskZoneMap takes its current-map branch.
     */
    public void checkLoadCurrentMap(){
        if(m_app.isHasCurrentMap()){
            m_app.editMapIndex=m_app.nCurrentMapID;
            doAskZoneMap();
        }
    }

    /** 添加所有的地图*/
    public void addAllMapData(byte[] data) {
        // Only data whose first two bytes are 0x86 and 0x99 is parsed into the app's map info. Any
        // other data just hides the progress. The check reads data[0] and data[1], so the array
        // needs at least two bytes.
        Log.d("Nice7"," addAllMapData ");
        hideProgress();
        if (((data[0] & 0xff) == 0x86) && ((data[1] & 0xff) == 0x99)) {
            m_app.processMapInfo(mLEGEEDevice.getMacAddress(), data);
            updateLiteView();
        }
    }

    @Override
    public void queryAllMapInfo(){
        // The heartbeat stays stopped during the query. eltadorReadyForNextTask starts it again.
        stopHeartbeat();
        queryCombineData();
    }

    /**
     * Builds the delete command from the confirmed row. For map ID 5 the format "%02x99%02x%02x"
     * with 0x89, 0 and 5 gives "89990005". The progress times out after 10 seconds.
     */
    public void deleteMap(){
        Log.d("Nice7"," deleteMap ");
        MapInfoObj mapInfo=mapInfoList.get(nDeleteMapIndex);
        view_state=Control_View_State.Delete_Zone_Map;
        if(mapInfo.nMapID ==m_app.getCurrentMapID()){
            bDeleteCurrentMap=true;
        }else{
            bDeleteCurrentMap=false;
        }
        showProgress("deleteMap,請稍候...",10*1000);
        mLEGEEDevice.sendUserCommand(String.format(
                "%02x99%02x%02x",
                0x89, 0, mapInfo.nMapID));
    }

    /**
     * Success is read from byte 2 of mLEGEEDevice.data_user_command, where 1 means success. After
     * a delete it re-queries the list with all edit flags cleared, so addCombineData ends the task
     * instead of downloading thumbnails.
     */
    public void delMapUpdate(byte[] data){
        Log.d("Nice7"," delMapUpdate ");
        if(view_state!=Control_View_State.Delete_Zone_Map){
            Log.d("Nice7"," view_state!=Control_View_State.Delete_Zone_Map");
            return;
        }
        hideProgress();

        if(mLEGEEDevice.data_user_command[2]==1){
            if(bDeleteCurrentMap){
                m_app.removeLastZoneMapTimeStamp(mLEGEEDevice.macAddress);
                m_app.deleteCurrentMapFile(mLEGEEDevice.macAddress);
            }

            Log.d("Nice7","delMapUpdate Success");
            bQueryCombineFromEdit=true;
            bSaveCurrentMap=false;
            bNeedReloadCurrentMap=false;
            queryAllMapInfo();
        }else {
            Log.d("Nice7","delMapUpdate error");
        }
    }

    public void onDel() {
        // show() comes before window.setContentView, so the custom confirm layout replaces the
        // built dialog content. Confirming closes the dialog and calls deleteMap, and cancelling
        // only closes it.
        final Dialog mAlertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        //!!!设置不能通过点击屏幕其他地方关闭窗口
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle=(TextView)window.findViewById(R.id.tvTitle);
        TextView tv=(TextView)window.findViewById(R.id.err_message);
        tvTitle.setText("");
        tv.setText(m_app.getString("A5-4-3-100A01"));
        LinearLayout llNo=(LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.cancel();
                deleteMap();
            }
        });
    }

    /**
     * The adapter reads mapInfoList directly, so this only tells the ListView to rebind rows from
     * that list.
     */
    public void updateLiteView(){
        mapObjAdapter.notifyDataSetChanged();

    }

    /**
     * Accepted only in Get_Combine_Data. It parses the payload, rebuilds both lists and refreshes
     * the rows before deciding what to do next.
     */
    public void addCombineData(byte[] data) {
        Log.d("Nice7"," mainmap7-addCombineData ");
        if(view_state!=Control_View_State.Get_Combine_Data){
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(data);
        hideProgress();
        processMapInfoList();
        updateLiteView();
        // A plain load goes on to thumbnail downloads. A reload after an edit either loads the
        // newly current map or ends the task through eltadorReadyForNextTask, which restarts the
        // heartbeat.
        if(!bQueryCombineFromEdit){
            checkDownloadThumb();
        }else{
            bQueryCombineFromEdit=false;
            if(bNeedReloadCurrentMap){
                checkLoadCurrentMap();
            }else {
                eltadorReadyForNextTask();
            }
        }
    }

    /**
     * The first config also hands it to eltador and creates the map object, once only because
     * bSetMapConfig stays true. Later configs just replace mapInitConfig.
     */
    public void addConfigData(byte[] data) {
        Log.d("Nice7"," addConfigData()=>>");
        MapInitConfig configObj=new MapInitConfig(data);
        if(!bSetMapConfig){
            mapInitConfig =configObj;
            bSetMapConfig=true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        }else{
            // Only in Init_Done does a bCleaning value of 1 show the device-running notice. In
            // other states the new config is stored silently.
            if(view_state== Control_View_State.Init_Done){
                if(mapInitConfig.bCleaning !=configObj.bCleaning){
                    //状态改变时才设置
                    mapInitConfig =configObj;
                }else{
                    mapInitConfig =configObj;
                }
                if(mapInitConfig.bCleaning==1) {
                    showDeviceInRunning();
                }
            }else {
                mapInitConfig = configObj;
            }
        }
    }
    /**
     * Copies the chosen row into m_app.editMapInfoObj and editMapIndex before asking.
     * sendSetCurrentMapCommand reads them after the user confirms.
     */
    public void onUseMap() {
        m_app.editMapInfoObj=mapInfoList.get(nEditMapIndex);
        m_app.editMapIndex=m_app.editMapInfoObj.nMapID;
        showAskCurrentMesasage();
    }
    //重命名地图
    public void onRenameMap() {
        // Stores the chosen row the same way as onUseMap. The rename dialog and renameMap work on
        // m_app.editMapInfoObj.
        m_app.editMapInfoObj=mapInfoList.get(nEditMapIndex);
        m_app.editMapIndex=m_app.editMapInfoObj.nMapID;
        showRename();
    }

    /**
     * Accepted only in Set_Current_Map or Cancel_Current_Map. On success a cancel moves the
     * current map into the edit zone map and removes it from the app. A set marks it to be saved
     * and reloaded. Both then re-query the combined data as an edit follow-up.
     */
    public void setCurrentMapUpdate(byte[] data){
        Log.d("Nice7"," setCurrentMapUpdate ");
        if((view_state!=Control_View_State.Set_Current_Map)
                &&(view_state!=Control_View_State.Cancel_Current_Map)
        ){
            Log.d("Nice7"," view_state!=Control_View_State.Set_Current_Map " +
                    "||view_state!=Control_View_State.Cancel_Current_Map");
            return;
        }
        hideProgress();

        if(mLEGEEDevice.data_user_command[2]==1){
            Log.d("Nice7","setCurrentMapUpdate Success");
            if(view_state==Control_View_State.Cancel_Current_Map){
                bSaveCurrentMap=false;
                eltador.copyCurrentMapToEditZoneMap();
                m_app.removeCurrentMap(mLEGEEDevice.macAddress);
                bNeedReloadCurrentMap =false;
            }else {
                bSaveCurrentMap = true;
                bNeedReloadCurrentMap =true;
            }
            bQueryCombineFromEdit=true;
            queryCombineData();
        }else {
            Log.d("Nice7","setCurrentMapUpdate error");
        }
    }
    /**
     * Same dialog setup as onDel. Confirming sends the set-current command, which becomes a cancel
     * when the chosen map is already current.
     */
    public void showAskCurrentMesasage() {

        final Dialog mAlertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        //!!!设置不能通过点击屏幕其他地方关闭窗口
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle=(TextView)window.findViewById(R.id.tvTitle);
        TextView tv=(TextView)window.findViewById(R.id.err_message);
        tvTitle.setText("");
        tv.setText(m_app.getString("A5-4-3-100T03"));
        LinearLayout llNo=(LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.cancel();
                sendSetCurrentMapCommand();
            }
        });
    }
    /**
     * Choosing the map that is already current toggles to cancel. Otherwise, for map ID 2 the
     * format with 0x49 gives "49990102". The progress times out after 10 seconds.
     */
    public void sendSetCurrentMapCommand(){
        if(m_app.nCurrentMapID==m_app.editMapInfoObj.nMapID){
            sendCancelCurrentMapCommand();
        }else {
            Log.d("Nice7", " sendSetCurrentMapCommand ");
            showProgress("sendSetCurrentMapCommand,請稍候...", 10 * 1000);
            view_state = Control_View_State.Set_Current_Map;
            bSaveCurrentMap = true;
            mLEGEEDevice.sendUserCommand(String.format(
                    "%02x9901%02x",
                    0x49, m_app.editMapInfoObj.nMapID));
        }
    }

    /**
     * The cancel command always ends in the fixed "00" ID, so it is "49990100" whichever map was
     * chosen.
     */
    public void sendCancelCurrentMapCommand(){
        Log.d("Nice7"," sendCancelCurrentMapCommand ");
        showProgress("sendCancelCurrentMapCommand,請稍候...",10*1000);
        view_state=Control_View_State.Cancel_Current_Map;
        bSaveCurrentMap=false;
        mLEGEEDevice.sendUserCommand(String.format(
                "%02x990100",
                0x49));
    }

    /**
     * The dialog stays open while the name is empty or m_app.isMapNameExist reports it taken, and
     * tvMsg shows why. A valid name closes the dialog and sends the rename.
     */
    public void showRename() {
        final Dialog mAlertDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) window.findViewById(R.id.tvName);
        final TextView tvMsg=(TextView)window.findViewById(R.id.tvMsg);
        final EditText nameText = (EditText) window.findViewById(R.id.name_edit);
        title.setText(m_app.getString("A5-300A46"));
        nameText.setText(m_app.editMapInfoObj.sName);
        LinearLayout llNo=(LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameText.getText().toString();
                if (name.length() == 0) {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                } else if (m_app.isMapNameExist(name)) {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                } else {
                    if (mAlertDialog.isShowing())
                        mAlertDialog.cancel();
                    renameMap(name, m_app.editMapInfoObj);
                }
            }
        });
    }


    /**
     * command[3] keeps the low 8 bits of the map ID. For map 3 and the name "AB", the hex string
     * starts "8999010304142", that is "89990103" then "4142", followed by zero bytes up to 84
     * bytes, 168 hex characters in all.
     */
    public void renameMap(String name,MapInfoObj mapinfo){
        // The buffer is 84 bytes (120 - 36). The header fills bytes 0 to 3, leaving 80 bytes for
        // the UTF-8 name. Unused bytes stay zero, so shorter names go out zero-padded, and a
        // longer name is cut to those 80 bytes.
        byte[] command = new byte[120 - 36];
        Arrays.fill(command, (byte) 0);
        command[0] = (byte) 0x89;
        command[1] = (byte) 0x99;
        command[2] = (byte) 0x01;
        command[3]=(byte)(mapinfo.nMapID);
        byte[] nameBytes = new byte[0];
        try {
            nameBytes = name.getBytes("UTF-8");
            System.arraycopy(nameBytes, 0, command, 4, Math.min(nameBytes.length, command.length - 4));
            Log.d("Nice7", " renameMap");
            showProgress("renameMap,請稍候...", 10 * 1000);
            view_state = Control_View_State.Rename_Zone_Map;
            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(command));
            // The local name changes as soon as the command is sent. The reply handler only
            // re-queries the list on success.
            mapinfo.sName=name;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * view_state returns to Init_Done before the status byte is checked, so a failed rename also
     * leaves the activity in Init_Done. Success reloads the combined data as an edit follow-up.
     */
    public void renameMapUpdate(byte[] data){
        Log.d("Nice7"," renameMapUpdate ");
        if(view_state!=Control_View_State.Rename_Zone_Map){
            Log.d("Nice7"," view_state!=Control_View_State.Rename_Zone_Map");
            return;
        }
        hideProgress();
        view_state=Control_View_State.Init_Done;
        if(mLEGEEDevice.data_user_command[2]==1){
            Log.d("Nice7","renameMapUpdate Success");
            bQueryCombineFromEdit=true;
            bSaveCurrentMap=false;
            bNeedReloadCurrentMap=false;
            queryCombineData();
        }else {
            Log.d("Nice7","renameMapUpdate error");
        }
    }

    public void eltadorUpdateView(){
        Log.d("Nice7", " MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }

    public void eltadorReadyForDynamic(){
        Log.d("Nice7", " eltadorReadyForDynamic ");
    }

    public void eltadorReadyForAsk(String sMessage){

    }

    /**
     * Clearing bHasStaticMap is the whole response to the eltador's save signal here.
     */
    public void eltadorReadyForSave(){
        Log.d("Nice7", " eltadorReadyForSave ");
        eltador.bHasStaticMap =false;
    }

    /**
     * Common end of every map task. It hides the progress, returns to Init_Done and restarts the
     * heartbeat stopped by queryAllMapInfo. Then the eltador closes its task state and redraws.
     */
    public void eltadorReadyForNextTask(){
        hideProgress();
        view_state=Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();
    }

    /**
     * Only task states 9 and 10 change view_state. Any other task state shows the progress and
     * keeps the current view_state.
     */
    public void showProgressEltador(String sMessage, int nTimeOut){
        Log.d("Nice7", " MainMap7Activity:showProgress "+sMessage);
        // 9: static map query task, 10: static map data task
        switch (eltador.eltadorTaskState){
            case 9 :
                view_state=Control_View_State.Quary_Static_Map;
                break;
            case 10 :
                view_state=Control_View_State.Get_Static_Map_Data;
                break;
        }
        showProgress(sMessage,nTimeOut);
    }

    /** 添加当前地图数据*/
    public void addCurrentMapData(byte[] data) {
        // Parses into eltador under the current map ID. nGetMapRetry is not reset here; counting
        // from 0, the first three failures re-ask and the fourth gives up.
        Log.d("Nice7"," addCurrentMapData>>");
        if (view_state == Control_View_State.Get_Current_Map_Data) {
            if (eltador.addZoneMapData7(data,m_app.nCurrentMapID)){
                Log.d("Nice7"," addCurrentMapData<<");
                getCurrentMapSuccess();
            } else {
                nGetMapRetry++;
                if (nGetMapRetry > 3) {
                    Log.d("Nice7"," 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                } else {
                    queryCurrentMap();
                }
            }
        }
    }

    /**
     * Ends the task first, so the heartbeat and view_state are restored before getMapFail reports
     * the failure.
     */
    public void getCurrentMapError(){
        eltadorReadyForNextTask();
        getMapFail();
    }

    /**
     * Converts the current map into the zone view and saves its thumbnail. It then stores the
     * timestamp, only when bSaveCurrentMap is set, before ending the task.
     */
    public void getCurrentMapSuccess(){
        processCurrentToZone();
        saveCurrentMapTimeStamp();
        eltadorReadyForNextTask();
    }

    /** 添加分区地图数据*/
    public void addZoneMapData(byte[] data) {
        // Same retry rule as addCurrentMapData, but keyed by nAskZoneMapID, and a final failure
        // blanks the zone map.
        Log.d("Nice7"," addZoneMapData>>");
        if (view_state == Control_View_State.Get_Zone_Map_Data) {
            if (eltador.addZoneMapData7(data,nAskZoneMapID)){
                Log.d("Nice7"," addZoneMapData<<");
                getZoneMapSuccess();
            } else {
                nGetMapRetry++;
                if (nGetMapRetry > 3) {
                    Log.d("Nice7"," 取得清掃地圖資料失敗3次 ");
                    getZoneMapError();
                } else {
                    askZoneMapData();
                }
            }
        }
    }

    /**
     * Blanks the zone map before ending the task, so nothing partly parsed stays on screen when
     * getMapFail reports.
     */
    public void getZoneMapError(){
        eltador.setZoneMapBlank();
        eltadorReadyForNextTask();
        getMapFail();
    }

    public void getZoneMapSuccess(){
        eltadorReadyForNextTask();
    }


    @Override
    public void retryGetMapAction(){
        Log.d("Nice7", " 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch (view_state){
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
            case Get_Zone_Map_Data:
                askZoneMapData();
                break;
            case Ask_Zone_Map_Thumb:
                if(!bUserCancel){
                    askZoneMapThumb();
                }else{
                    doCheckUserCancel();
                }
                break;
        }
    }
    @Override
    public void doProcessJobTimeout(){
        Log.d("Nice7", " MainMap7Activity:doProcessJobTimeout");
        if(checkSessionAndBackLogin()){
            return;
        }
        switch (view_state) {
            case Get_Current_Map_Data:
            case Get_Combine_Data:
            case Get_Zone_Map_Data:
            case Ask_Zone_Map_Thumb:
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                }else{
                    getMapRetry();
                }
                break;
            default :
                super.doProcessJobTimeout();
                break;
        }
    }

    /** 问机器取分区地图数据*/
    public void doAskZoneMap() {
        // The (byte) cast keeps only the low 8 bits of editMapIndex. A non-current map is loaded
        // from the local cache when its stored timestamp matches and loadIndexZoneMapData
        // succeeds. Otherwise it is downloaded.
        Log.d("Nice7"," doAskZoneMap 取得分區地圖");
        nAskZoneMapID=(byte)(m_app.editMapIndex);

        if(m_app.editMapIndex==m_app.nCurrentMapID){
            doAskCurrentMapData();
        }else {
            if (m_app.isSameIndexZoneMap(
                    mLEGEEDevice.macAddress,
                    m_app.getZonMapMapTimeStamp(nAskZoneMapID),
                    nAskZoneMapID
                    )){
                //直接loadIndexZoneMapData
                if(eltador.loadIndexZoneMapData(mLEGEEDevice.macAddress
                        ,nAskZoneMapID)){
                    Log.d("Nice7"," loadIndexZoneMapData ,不需要下載");
                    eltadorReadyForNextTask();
                    return;
                }
            }
            askZoneMapData();
        }
    }

    public void doAskCurrentMapData() {
        // When the app reports that the current map needs an update, a matching cached zone map is
        // loaded first and copied into the current map. The device is asked only if that fails.
        // Otherwise the stored current map is reused.
        Log.d("Nice7"," doAskCurrentMapData 選的是當前地圖");
        if(m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)){
            Log.d("Nice7"," 沒存當前地圖,重新要");
            if (m_app.isSameIndexZoneMap(
                    mLEGEEDevice.macAddress,
                    m_app.getZonMapMapTimeStamp(nAskZoneMapID),
                    nAskZoneMapID
            )){
                //直接loadIndexZoneMapData
                if(eltador.loadIndexZoneMapData(mLEGEEDevice.macAddress
                        ,nAskZoneMapID)){
                    Log.d("Nice7"," loadIndexZoneMapData ,不需要下載");
                    eltador.copyEditZoneMapToCurrentMap();
                    saveCurrentMapTimeStamp();
                    saveMapImage(nAskZoneMapID);
                    eltadorReadyForNextTask();
                    return;
                }
            }
            queryCurrentMap();
        }else{
            Log.d("Nice7","有存當前地圖,processCurrentToZone");
            processCurrentToZone();
            eltadorReadyForNextTask();
        }
    }

    /**
     * saveMapImage returns early when the thumbnail file already exists, so an existing thumbnail
     * is kept.
     */
    public void processCurrentToZone(){
        Log.d("Nice7"," processCurrentToZone>>");
        eltador.processCurrentToZone();
        saveMapImage(nAskZoneMapID);
    }

    public void queryCurrentMap() {
        askCurrentMapData();
    }

    /**
     * For app maps 1, 2, 3 with current ID 2, mapInfoList becomes 2, 1, 3. If maps 1 and 2 lack
     * thumbnails, mapDownloadThumbList becomes 2, 1. The current map is always inserted at index
     * 0.
     */
    public void processMapInfoList(){
        if(mapInfoList ==null){
            mapInfoList =new ArrayList<>();
        }else {
            mapInfoList.clear();
        }
        if(mapDownloadThumbList ==null){
            mapDownloadThumbList =new ArrayList<>();
        }else {
            mapDownloadThumbList.clear();
        }
        for(MapInfoObj mapInfoObj : m_app.mapInfoList){
            if(mapInfoObj.nMapID ==m_app.nCurrentMapID){
                mapInfoList.add(0,mapInfoObj);
            }else {
                mapInfoList.add(mapInfoObj);
            }
            if(isNeedDownloadThumb(mapInfoObj.nMapID)){
                if(mapInfoObj.nMapID ==m_app.nCurrentMapID){
                    mapDownloadThumbList.add(0,mapInfoObj);
                }else {
                    mapDownloadThumbList.add(mapInfoObj);
                }
            }
        }
        mapObjAdapter.notifyDataSetChanged();
        if(mapInfoList.size()>0){
            smoothScrollListViewToTop(mapList);
        }
    }

    /**
     * Starts a smooth scroll to the first row. 200 ms later setSelection(0) places that row at the
     * top directly. A null list is ignored.
     */
    public static void smoothScrollListViewToTop(final ListView listView){
        if(listView == null){
            return;
        }
        final int nCurrentTop=0;
        smoothScrollListView(listView,nCurrentTop);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(nCurrentTop);
            }
        }, 200);
    }

    public static void smoothScrollListView(final ListView listView, int nCurrentTop){
        listView.smoothScrollToPositionFromTop(0, 0);
    }


    /**
     * Does nothing unless bSaveCurrentMap is set. It copies the current map info's timestamp into
     * m_app.currentMapObj when that exists and saves it for this device's MAC address.
     */
    public void saveCurrentMapTimeStamp(){
        if(bSaveCurrentMap) {
            if(m_app.currentMapObj!=null){
                m_app.currentMapObj.sTimeStamp = m_app.currentMapInfoObj.sTimeStamp;
            }
            m_app.saveCurrentMapTimeStamp(mLEGEEDevice.macAddress,m_app.currentMapInfoObj.sTimeStamp);
        }
    }


    /**
     * Every call reads the outer mapInfoList field, so the rows follow that list only after
     * notifyDataSetChanged.
     */
    public class MapObjAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private D8MapListActivity mContext;
        public MapObjAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext =(D8MapListActivity) context;
        }

        @Override
        public int getCount() {
            return mapInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return mapInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int nIndex, View view, ViewGroup viewGroup) {
            Holder holder = null;
            if (view == null) {
                view = LayoutInflater.from(D8MapListActivity.this)
                        .inflate(R.layout.layout_zone_map_list_d8, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            MapInfoObj mapInfoObj = mapInfoList.get(nIndex);
            holder.nIndex=nIndex;
            holder.getMapNameView().setText(mapInfoObj.sName);
            holder.delete=holder.getDeleteImageView();
            final LinearLayout btnUseMap = holder.getUseMapLayout();
            final TextView tv_use = holder.getUseMapTextView();
            final ImageView iv_edit=holder.getEditImageView();
            final ImageView iv_rename=holder.getRenameImageView();
            final ImageView iv_map=holder.getcleaningImageView();
            String thumbFileName = getThumbFileName(mapInfoObj.nMapID);
            // The thumbnail file name includes the map's timestamp, so a changed map shows the
            // loading icon until its new thumbnail is saved.
            if (FileUtil.hasExternalStoragePrivateFile(D8MapListActivity.this, thumbFileName)) {
                try {
                    String fullPath = FileUtil.getFileAbsolutePath(mContext, thumbFileName);
                    File file = new File(fullPath);
                    if (file.exists()) {
                        Bitmap bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        iv_map.setImageBitmap(bitMap);
                    }
                } catch (Exception e) {
                    Log.d("RecordActivitu",e.toString());
                }

            }else{
                Log.d("Nice7", "File exist  " + thumbFileName);
                iv_map.setImageResource(R.drawable.icon_map_loading);
            }

            // Only the current map's row gets the in-use style and an enabled edit icon.
            if (mapInfoObj.nMapID ==
                    m_app.nCurrentMapID){
                tv_use.setTextColor(Color.WHITE);
                tv_use.setText(m_app.getString("A5-4-300C02"));//使用中
                btnUseMap.setBackground(getResources().getDrawable(R.drawable.map_board_s));
                iv_edit.setEnabled(true);
                iv_edit.setImageResource(R.drawable.d8_btn_map_edit_n);
            }else{
                tv_use.setTextColor(getResources().getColor(R.color.d8title));
                tv_use.setText(m_app.getString("A5-4-300C03"));//使用
                btnUseMap.setBackground(getResources().getDrawable(R.drawable.map_board_n));
                iv_edit.setEnabled(false);
                iv_edit.setImageResource(R.drawable.d8_btn_map_edit_d);
            }

            if ( m_app.isSupportBigFontSize()){
                tv_use.setTextSize(17);
            }

            holder.delete.setTag(holder);
            // ACTION_UP stores the row index and posts DELETE_MAP from a new thread. The handler
            // then runs onDel on the UI thread. Returning true consumes every event.
            holder.delete.setOnTouchListener(new View.OnTouchListener() {//设置触屏监听
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView)v).setImageResource(R.drawable.btn_delete);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView)v).setImageResource(R.drawable.btn_delete);
                            Holder h1 = (Holder) v.getTag();
                            nDeleteMapIndex=h1.nIndex;
                                new Thread(new Runnable() {
                                    public void run() {
                                        handler.sendEmptyMessage(handler_key.DELETE_MAP.ordinal());
                                    }
                                }
                                ).start();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                    return true;
                }
            });
            iv_edit.setTag(holder);
            // Android calls a touch listener only on an enabled view, so the edit icons disabled
            // above on non-current rows never post EDIT_MAP.
            iv_edit.setOnTouchListener(new View.OnTouchListener() {//设置触屏监听
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView)v).setImageResource(R.drawable.d8_btn_map_edit_a);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView)v).setImageResource(R.drawable.d8_btn_map_edit_n);
                            Holder h1 = (Holder) v.getTag();
                            nEditMapIndex = h1.nIndex;
                            new Thread(new Runnable() {
                                public void run() {
                                    handler.sendEmptyMessage(handler_key.EDIT_MAP.ordinal());
                                }
                            }
                            ).start();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                    return true;
                }
            });

            btnUseMap.setTag(holder);
            // A tap is acted on only when isValidClick returns true. The index is stored before
            // USE_MAP is posted, so onUseMap reads this row.
            btnUseMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isValidClick()) {
                        Holder h1 = (Holder) v.getTag();
                        nEditMapIndex = h1.nIndex;
                        new Thread(new Runnable() {
                            public void run() {
                                handler.sendEmptyMessage(handler_key.USE_MAP.ordinal());
                            }
                        }
                        ).start();
                    }
                }
            });

            iv_rename.setTag(holder);
            // Same flow as the use button, but RENAME_MAP is posted.
            iv_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isValidClick()) {
                        Holder h1 = (Holder) v.getTag();
                        nEditMapIndex =h1.nIndex;
                        new Thread(new Runnable() {
                            public void run() {
                                handler.sendEmptyMessage(handler_key.RENAME_MAP.ordinal());
                            }
                        }
                        ).start();
                    }
                }
            });
            return view;
        }

        /**
         * Each getter looks up its view once and caches it for the life of the row. nIndex is the
         * position last bound by getView.
         */
        class Holder {
            int nIndex;
            TextView map_name;
            ImageView im_cleaning;
            ImageView delete;
            LinearLayout layout_use_map;
            TextView tv_use_map;
            ImageView iv_edit;
            ImageView iv_rename;

            View view;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getMapNameView() {
                if (map_name == null) {
                    map_name = (TextView) view.findViewById(R.id.map_name);
                }
                return map_name;
            }

            public ImageView getcleaningImageView() {
                if (im_cleaning == null) {
                    im_cleaning = (ImageView) view.findViewById(R.id.im_cleaning);
                }
                return im_cleaning;
            }

            public ImageView getDeleteImageView() {
                if (delete == null) {
                    delete = (ImageView) view.findViewById(R.id.iv_delete);
                }
                return delete;
            }

            public ImageView getEditImageView() {
                if (iv_edit == null) {
                    iv_edit = (ImageView) view.findViewById(R.id.iv_edit);
                }
                return iv_edit;
            }

            public ImageView getRenameImageView() {
                if (iv_rename == null) {
                    iv_rename = (ImageView) view.findViewById(R.id.iv_rename);
                }
                return iv_rename;
            }

            public LinearLayout getUseMapLayout() {
                if (layout_use_map == null) {
                    layout_use_map = (LinearLayout)view.findViewById(R.id.layout_use_map);
                }
                return layout_use_map;
            }

            public TextView getUseMapTextView() {
                if (tv_use_map == null) {
                    tv_use_map = (TextView) view.findViewById(R.id.tv_use_map);
                }
                return tv_use_map;
            }
        }
    }


    /**
     * True when no file exists under the current timestamp-based thumbnail name.
     */
    public boolean isNeedDownloadThumb(int nMapID){
        String sMapThumbFileName = getThumbFileName(nMapID);
        if (FileUtil.hasExternalStoragePrivateFile(this, sMapThumbFileName)) {
            Log.d("Nice7", "File exist  " + sMapThumbFileName);
            // 判断是否存在分区地图缩略图资源文件
            return false;
        }
        return true;
    }

    /**
     * Skipped when the thumbnail already exists or eltador has no saved bitmap. Otherwise only the
     * active area is copied. For an area of (10,20)-(110,80), a 100×60 bitmap is drawn from that
     * rectangle and written as the thumbnail.
     */
    public void saveMapImage(int nMapID){
        String sMapThumbFileName = getThumbFileName(nMapID);
        if (FileUtil.hasExternalStoragePrivateFile(this, sMapThumbFileName)) {
            // 判断是否存在分区地图缩略图资源文件
            Log.d("Nice7", "File exist  " + sMapThumbFileName);
            return;
        }
        String fullPath = FileUtil.getFileAbsolutePath(this, sMapThumbFileName);

        Bitmap saveBitmap=eltador.mapObj.getSaveBitmap();
        if(saveBitmap==null){
            return;
        }//需要有保存地图

        eltador.getBitmapSize();

        Rect activeArea = eltador.getActiveArea();
        int nWidth = activeArea.width();
        int nHeight =activeArea.height();

        Bitmap outBitmap = Bitmap.createBitmap(nWidth,nHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);//获取画布
        Paint paint = new Paint();
        Rect src = activeArea;// 截图的大小 left, top, right, bottom
        Rect dst = new Rect(0, 0, nWidth, nHeight);
        canvas.drawBitmap(saveBitmap, src, dst, paint);

        if (fullPath != null && outBitmap != null) {
            saveBitmapToFile(fullPath, outBitmap);
        }
        updateLiteView();
    }

    /**
     * PNG is lossless, so the quality value 90 has no effect. It returns null when the file cannot
     * be opened or written.
     */
    public File saveBitmapToFile(String fullPath, Bitmap bitmap) {
        File file = new File(fullPath);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            return file;
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
            return null;
        }
    }

    /**
     * For map 3 the name is "MapThumb", then the MAC address, "-3-", the map's timestamp and
     * ".png". It reads m_app.currentMapObj, so that object must be set.
     */
    public String getThumbFileName(int nMapID){
        String sTimeStamp =m_app.currentMapObj.getZonMapMapTimeStamp(nMapID);
        return String .format(Locale.ENGLISH,"MapThumb%s-%d-%s.png",mLEGEEDevice.macAddress,nMapID,sTimeStamp);
    }

    /**
     * Each run starts again from index 0. With nothing to download it goes straight to loading the
     * current map.
     */
    public void checkDownloadThumb(){
        Log.d("Nice7","9999 checkDownloadThumb  >>");
        if(mapDownloadThumbList.size()>0) {
            nDownloadIndex=0;//重头开始下载
            startDownloadNextThumb();
        }else{
            checkLoadCurrentMap();
        }
    }

    /**
     * The chain resets nGetMapRetry for each map, and each successful thumbnail calls back here.
     * When the index passes the end of the list, loading stops and the current map is loaded. A
     * cancel is handled before any new request.
     */
    public void startDownloadNextThumb(){
        Log.d("Nice7","9999 startDownloadNextThumb  >>");
        if(!bUserCancel) {
            bStartLoading = true;
            if(mapDownloadThumbList.size()>nDownloadIndex){
                nGetMapRetry = 0;
                askZoneMapThumb();
            }else{
                bStartLoading = false;
                checkLoadCurrentMap();
            }
        }else{
            doCheckUserCancel();
        }
    }

    /**
     * Only a cancel from the back button finishes the activity. Other cancels just leave the chain
     * stopped.
     */
    private void doCheckUserCancel(){
        if(bUserCancelForBack){
            finish();
        }
    }

    /**
     * For map ID 4 the request is "729904". Devices where isSupportCarpet is true get "729904EE".
     * The request uses a 4000 ms progress.
     */
    public void askZoneMapThumb() {
        Log.d("Nice7", " askZoneMapThumb ");
        MapInfoObj mapInfo=mapDownloadThumbList.get(nDownloadIndex);
        nDownloadMapID=mapInfo.nMapID;
        showNoneProgress("askZoneMapThumb",4000);
        view_state = Control_View_State.Ask_Zone_Map_Thumb;
        if(mLEGEEDevice.isSupportCarpet()){
            mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,
                    "%02x99%02xEE",
                    0x72, mapInfo.nMapID));
        }else {
            mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,
                    "%02x99%02x",
                    0x72, mapInfo.nMapID));
        }
    }

    /** 添加地图缩略图数据*/
    public void addZoneMapThumbData(byte[] data) {
        // Ignored outside Ask_Zone_Map_Thumb. A parsed thumbnail is saved under nDownloadMapID,
        // and the chain moves to the next index. Bad data re-asks for the same map until
        // nGetMapRetry passes 3.
        Log.d("Nice7", " addZoneMapThumbData>>");
        if (view_state == Control_View_State.Ask_Zone_Map_Thumb) {
            hideProgress();
            if(eltadorD8.addZoneMapThumbData(data)){
                Log.d("Nice7", " addZoneMapData<<");
                saveMapThumbImage(nDownloadMapID);
                bStartLoading=false;
                nDownloadIndex++;
                startDownloadNextThumb();
            } else {
                nGetMapRetry++;
                if (nGetMapRetry > 3) {
                    Log.d("Nice7", " 取得清掃地圖資料失敗3次 ");
                    getMapThumbError();
                } else {
                    askZoneMapThumb();
                }
            }
        }
    }

    /**
     * After a failure the chain stops and the current map is not loaded. A cancelled chain goes to
     * doCheckUserCancel instead of reporting.
     */
    public void getMapThumbError(){
        Log.d("Nice7", " getMapThumbError>>");
        if(!bUserCancel) {
            eltadorReadyForNextTask();
            getMapFail();
        }else{
            doCheckUserCancel();
        }
    }

    /**
     * Unlike saveMapImage, an existing file is deleted first, so the downloaded bitmap replaces
     * it. The whole bitmap is saved without cropping.
     */
    public void saveMapThumbImage(int nMapID) {

        String sMapThumbFileName = getThumbFileName(nMapID);
        if (FileUtil.hasExternalStoragePrivateFile(this, sMapThumbFileName)) {
            // 判断是否存在分区地图缩略图资源文件
            Log.d("Nice7", "File exist  " + sMapThumbFileName);
            FileUtil.deleteCurrentMapFile(this,sMapThumbFileName);
        }
        String fullPath = FileUtil.getFileAbsolutePath(this, sMapThumbFileName);
        Bitmap saveBitmap=eltadorD8.getSaveBitmap();
        if(saveBitmap==null){
            return;
        }

        saveBitmapToFile(fullPath, saveBitmap);
        updateLiteView();
    }

}
