/*
 * Lists a device's saved cleaning records and downloads new ones from the device. onResume starts
 * the inherited device and network check, doMainJob sends a history query, and didReceiveData
 * hands the reply to processRecordHistory, which keeps the records not yet saved in
 * recordInfoList. After the user confirms, startDownloadNextRecord has eltador fetch each record's
 * map, and when eltador reports it is ready, saveCleanRecord draws a summary bitmap, writes it as
 * PNG, inserts a RecordDB row and moves to the next index. Messages on handler bring work from
 * device callbacks and the download thread back to the main thread, and the list is reloaded from
 * RecordDB and trimmed to ten entries.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also receives the EasyPermissions callbacks, which are reached only through the forwarding in
 * onRequestPermissionsResult.
 */
public class RecordListD7Activity extends NoShow7DialogBaseActivity implements EasyPermissions.PermissionCallbacks{
    private final static int CLEAN_MODE_STANDARD = 0;
    private final static int CLEAN_MODE_STRONG = 1;
    private final static int CLEAN_MODE_ECO = 2;
    private final static int CLEAN_MODE_PET = 3;
    private final static int CLEAN_MODE_KITCHEN = 4;
    private final static int CLEAN_MODE_POLISH = 5;
    private final static int CLEAN_MODE_RUG = 6;
    private final static int CLEAN_MODE_CUSTOMER = 7;
    // Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 124;

    /**
     * Both permissions are checked and requested together, so access counts as granted only when
     * EasyPermissions reports every entry of this array as held.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };


    private static int QUERY_STATIC_MAP = 0x10;
    private static int ASK_STATIC_MAP = 0x12;

    RecordDB recordDB;
    CMapView mapView;
    TextView toolbar_title;
    ListView listView;
    private MyAdapter adapter;
    /**
     * Rows shown by the adapter; after each load from RecordDB it is cut to its first ten entries
     * by deleteOutOfdayRecord, and deleteClearRecord removes entries from it in place.
     */
    ArrayList<CleanRecord>recordList;
    final int ZoneAll = 0;
    /**
     * Byte size of one record block in the history reply; processRecordHistory steps through the
     * reply in blocks of this size starting at offset 4.
     */
    final int RECORD_LENGTH = 45;
    /**
     * Set by deleteDevice when the confirm dialog opens and read by deleteClearRecord when the
     * user confirms; starts at -1.
     */
    int nDeleteID = -1;
    int nDeletePosition = -1;
    /**
     * Raised by queryStaticMapHistory and cleared on the first history reply, so a history update
     * that arrives without a pending query is not parsed.
     */
    boolean bWaitingUserCommand = false;
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID = -1;

    Legee7Eltador eltador;

    /**
     * Position in recordInfoList of the record being fetched; reset to 0 after each history parse
     * and advanced only by doGetNextMap.
     */
    int nDownloadIndex = 0;
    /**
     * Set once a history reply is parsed; doMainJob then skips sending another query on later
     * calls.
     */
    boolean bDownloadFinish = false;
    /**
     * Set when a row opens RecordActivity, so the onResume on return skips the network check and
     * the query.
     */
    boolean bGotoDetailPage = false;
    /**
     * True while a permission request or settings screen is open; onResume does nothing while it
     * is set, and the permission results clear it.
     */
    boolean bGotoSettingPage = false;
    /**
     * Both strings are set by saveCleanRecord before the path and bitmap are built: the image file
     * is named from the first, and the second is drawn on the bitmap and stored in the DB row.
     */
    String sImageRecodeTime = "";
    String sDataRecodeTime = "";
    /**
     * Reset per record in startDownloadNextRecord and raised both by rejected map data in
     * didReceiveData and by timeouts in doProcessJobTimeout, so both kinds of failure draw from
     * one budget.
     */
    int nGetStaticMapRetryCount = 0;
    /**
     * Retries allowed per record. The count is raised before the compare, so with 3 the counts 1,
     * 2 and 3 retry and count 4 gives up on the record.
     */
    int nMaxRetryCount = 3;
    /**
     * Set by the toolbar back button; each step of the download chain checks it and finishes the
     * activity through doCheckUserCancel instead of continuing.
     */
    boolean bUserCancel = false;
    /**
     * True from startDownloadNextRecord until doGetNextMap or a save error; while it is true the
     * back button only marks the cancel, so the running step can end first.
     */
    boolean bStartLoading = false;
    /**
     * Records from the last history reply that are not yet saved locally; nDownloadIndex walks
     * through it.
     */
    ArrayList<RecordInfoObj> recordInfoList = new ArrayList<RecordInfoObj>();

    /**
     * Ordinals of these values are sent as Message.what, and the handler turns them back with
     * values()[msg.what], so the order of the values is what links sender and handler.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        UPDATE_LIST_VIEW,
        SHOW_DOWNLOAD_HIT,
        RETRY_GET_STATIC_MAP,
        GET_NEXT_MAP
    }

    public void UpdateView(){
        mapView.invalidate();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is not rebuilt here: doRestart is called and the method returns
        // before super.onCreate and any view or device setup.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordlist7);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Back works only when the inherited isCanCancelProgress allows it. With no download step
        // running the activity finishes at once; otherwise only bUserCancel is set and the running
        // step finishes the activity when it next checks the flag.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( isCanCancelProgress() ){
                    bUserCancel = true;
                    if( !bStartLoading )
                        finish();
                }
            }
        });
        mapView = (CMapView) findViewById(R.id.recordMapView);
        mapView.setVisibility(View.INVISIBLE);
        initDevice();
        // eltador gets this handler, the map view and mLEGEEDevice as it stands after initDevice,
        // reports back through eltadorListener, and receives the device again in
        // deviceIsReadyForControl.
        eltador = new Legee7Eltador(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);

        listView = (ListView)findViewById(R.id.recordlist);

        toolbar_title = (TextView)findViewById(R.id.toolbar_title) ;
        toolbar_title.setText(m_app.getString("A5-100C01"));

        recordDB = new RecordDB(this);
        // Loads this device's records by MAC address and trims them to ten before the adapter is
        // attached.
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();

        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        // Opens RecordActivity with the row's database id as a long extra named id;
        // bGotoDetailPage is set so that coming back does not rerun the device check and history
        // query.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long cTime = System.currentTimeMillis();    //获取系统时间
                if(cTime -lastClickTime > 1000L) {      //判断两次点击时间间隔（默认设置1秒）
                    lastClickTime = cTime;
                    Log.d("Nice7", "perform click!!!");
                    bGotoDetailPage = true;
                    long id2 = recordList.get(position).getID();
                    Intent intent = new Intent(RecordListD7Activity.this, RecordActivity.class);
                    intent.putExtra("id", id2);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Keeps the first ten entries of recordList in their loaded order and deletes the rest,
     * removing each one's image and RecordDB row. Example: 13 records keep indices 0 to 9 and
     * delete 10, 11 and 12; with ten or fewer the early return leaves everything. Which records go
     * depends on the order getAllDataByMac returns.
     */
    public void deleteOutOfdayRecord(){
        if( recordList.size() < 11 )
            return;
        ArrayList<CleanRecord> deleteList = new ArrayList<CleanRecord>();
        ArrayList<CleanRecord> saveList = new ArrayList<CleanRecord>();
        for( int i = 0; i < recordList.size(); i++){
            CleanRecord cleanRecord = recordList.get(i);
            if( i < 10 )
                saveList.add(cleanRecord);
            else
                deleteList.add(cleanRecord);
        }
        // recordList is replaced before the deletes run, so the adapter only sees the kept
        // entries.
        recordList = saveList;
        for( int j = 0; j < deleteList.size(); j++){
            CleanRecord cleanRecord = deleteList.get(j);
            cleanRecord.deleteImage();
            recordDB.deleteData(recordDB, cleanRecord.getID());
        }
    }

    /**
     * Uses the id saved by deleteDevice to find the matching entry in recordList, so a reload
     * between opening the dialog and confirming it does not change which entry is removed.
     */
    public void deleteClearRecord(){
        // The row is removed from RecordDB first; the list entry and its image go only if an entry
        // with that id is still in recordList, and only the first match is removed.
        int nEffectRow = recordDB.deleteData(recordDB, nDeleteID);
        Log.d("8888", " nEffectRow= " + nEffectRow + " nDeleteID=" + nDeleteID);
        for( int i = 0; i < recordList.size(); i++ ){
            CleanRecord cleanRecord = recordList.get(i);
            if( (int) cleanRecord.getID() == nDeleteID ){
                cleanRecord.deleteImage();
                recordList.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from a row's delete icon: saves the id and position for deleteClearRecord and shows
     * the confirm layout in a dialog stretched to full width with a transparent background, so the
     * layout draws its own frame. The no button only closes the dialog; the yes button closes it
     * and deletes.
     */
    public void deleteDevice(int id, int nPosition) {
        nDeleteID = id;
        nDeletePosition = nPosition;
        final Dialog dialog = new android.app.AlertDialog.Builder(this).setView(new EditText(this))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The custom layout is set on the window after show(), replacing the dialog's own content.
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) window.findViewById(R.id.tvTitle);
        title.setText("");
        TextView messageT = (TextView) window.findViewById(R.id.err_message);
        messageT.setText(m_app.getString("A5-100A02"));
        LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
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
                deleteClearRecord();
            }
        });
    }

    @Override
    protected void onResume() {
        // Each return to the screen reruns the inherited device network check through
        // processViewState, except right after the detail page (flag consumed here) or while a
        // permission or settings screen is pending (flag kept until the permission result).
        super.onResume(); // Always call the superclass method first
        if( bGotoDetailPage ) {
            bGotoDetailPage = false;
            return;
        }
        if( bGotoSettingPage ) {
            return;
        }

        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        // After the base online handling, SUBSCRIBE_DEVICE is posted to the inherited handlerNice.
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
        // After the base offline handling, DISCONNECT is posted to handlerNice.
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
        // eltador gets the current device before the base class continues with control.
        eltador.setDevice(mLEGEEDevice);
        super.deviceIsReadyForControl();
    }
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Marks control as failed in network_state and lets updateUIByDevice refresh the screen
        // for that state.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Data is ignored until bGetStatusOK is set, except replies with sn 100; past this gate
        // the base class handles the data before the record and map checks below.
        if( bGetStatusOK || sn == 100 )
            ;
        else
            return;
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);
        if( mLEGEEDevice.isCleanRecordHistoryUpdate()) {
            // A history reply is parsed only when a query from queryStaticMapHistory is pending;
            // the flag is cleared first so a repeated update is not parsed twice.
            if( bWaitingUserCommand ){
                bWaitingUserCommand = false;
                hideProgress();
                processRecordHistory(mLEGEEDevice.data_user_command_binary);
            }
        }
        if( mLEGEEDevice.isAskStaticMapDataUpdate() ){
            hideProgress();
            // Map data that eltador rejects counts as a failure. With nMaxRetryCount 3 the first
            // three failures post RETRY_GET_STATIC_MAP and the fourth posts GET_NEXT_MAP, skipping
            // this record. Accepted data needs nothing here; eltador reports completion through
            // its listener.
            if( !eltador.addStaticMapDataLegee7(mLEGEEDevice.data_user_command_binary) ){
                nGetStaticMapRetryCount++;
                if( nGetStaticMapRetryCount > nMaxRetryCount )
                    handler.sendEmptyMessage(handler_key.GET_NEXT_MAP.ordinal());
                else
                    handler.sendEmptyMessage(handler_key.RETRY_GET_STATIC_MAP.ordinal());
            }
        }

        // UI work is posted to the handler rather than done in this callback.
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

        // The first accepted update completes the inherited status step through getStatusFinish.
        if( !bGetStatusOK )
            getStatusFinish();
    }


    /**
     * Reply layout as read here: byte 2 is the record count (unsigned, 0 to 255) and records start
     * at byte 4, each RECORD_LENGTH bytes long. Example: count 2 in a 94-byte reply reads blocks
     * at 4 and 49; in a 93-byte reply the second block would end past the array, so the loop stops
     * after one. A null or too short reply counts as zero records.
     */
    public void processRecordHistory(byte[] response){
        bDownloadFinish = true;
        int nRecordCount = (response != null && response.length > 2) ? response[2] & 0xFF : 0;
        int nIndex = 4;
        byte[]pointData = new byte[RECORD_LENGTH];
        if( nRecordCount > 0 ) {
            // The list is replaced only when the reply has records; with a zero count the earlier
            // list stays and only the index is reset.
            recordInfoList = new ArrayList<RecordInfoObj>();
            for( int i = 0; i < nRecordCount; i++){
                if( nIndex + RECORD_LENGTH > response.length )
                    break;
                System.arraycopy(response, nIndex, pointData, 0, RECORD_LENGTH);
                RecordInfoObj recordInfoObj = new RecordInfoObj(pointData);
                nIndex += RECORD_LENGTH;
                // Records already saved for this MAC, keyed by the map SN as decimal text and the
                // map index minus one, are skipped; saveCleanRecord stores the same key after a
                // save, so each record is downloaded once.
                boolean bCheckResult = m_app.CheckIsSavedLegee7(mLEGEEDevice.macAddress, String.format(Locale.ENGLISH, "%d", recordInfoObj.nMapSN), recordInfoObj.nMapIndex-1);
                if( bCheckResult ){
                    Log.d("Nice7", " saveCleanRecord: %d is saved" + recordInfoObj.nMapIndex);
                }else{
                    recordInfoList.add(recordInfoObj);
                }
            }
        }
        nDownloadIndex = 0;
        // The download prompt is posted only when something is left to fetch.
        if( recordInfoList.size() > 0 )
            handler.sendEmptyMessage(handler_key.SHOW_DOWNLOAD_HIT.ordinal());
    }

    /**
     * Reuses the inherited dialog field when it exists and rebuilds its content each time. The yes
     * button starts the first download only while the dialog is still showing, so a second tap
     * after it closed does nothing; the no button leaves recordInfoList unfetched.
     */
    private void showDownloadHitDialog(){
        if( dialog == null ) {
            dialog = new android.app.AlertDialog.Builder(this).setView(new EditText(this))
                    .create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
        TextView messageT = (TextView) window.findViewById(R.id.err_message);
        messageT.setText(m_app.getString("A5-100A03"));
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( dialog.isShowing() ) {
                    dialog.cancel();
                    startDownloadNextRecord();
                }
            }
        });
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        // Sets Init_Done and, unless a history reply was already parsed, sends the query when
        // storage access is available or starts a permission request instead.
        view_state = Control_View_State.Init_Done;
        if( !bDownloadFinish ) {
            if( checkPermission())
                queryStaticMapHistory();
            else
                requiresStoragePermissions();
        }
    }

    private boolean checkPermission() {
        // From Android R on this reports true without checking anything; below R both storage
        // permissions must be held.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return true;
        }else {
            return EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE);
        }
    }

    /**
     * Fetches the record at nDownloadIndex: the retry count starts over, eltador is configured
     * from the record, and view_state becomes Get_Static_Map_Data so a timeout counts as a map
     * retry in doProcessJobTimeout. nDownloadIndex must lie inside recordInfoList; doGetNextMap
     * checks this before its calls. The first call comes from the download dialog, later ones from
     * a thread started by doGetNextMap.
     */
    public void startDownloadNextRecord(){
        if( !bUserCancel ) {
            RecordInfoObj recordInfoObj = recordInfoList.get(nDownloadIndex);
            bStartLoading = true;
            Log.d("Nice7", " startDownloadNextRecord nDownloadIndex=" + nDownloadIndex);
            nGetStaticMapRetryCount = 0;
            eltador.addCleanRecordConfigData(recordInfoObj);    //取得各清掃任務中的資訊，進行設定
            view_state = Control_View_State.Get_Static_Map_Data;
            showCancelProgressText("取得清掃紀錄地圖資料, 請稍候", 10000);
        } else {
            doCheckUserCancel();
        }
    }

    /**
     * Asks eltador to request the current record's map data again without resetting the retry
     * count, so retries keep counting toward nMaxRetryCount.
     */
    public void retryGetStaticMap(){
        if( !bUserCancel ) {
            eltador.reaskStaticMapData();
            showCancelProgressText("重試取得清掃紀錄地圖資料, 請稍候", 10000);
        } else {
            doCheckUserCancel();
        }
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " RecordListD7Activity:doProcessJobTimeout");
        // If checkSessionAndBackLogin returns true nothing else runs. Only a map download timeout
        // is handled: it raises the shared retry count, retries up to nMaxRetryCount times and
        // then falls back to the base timeout handling; timeouts in other states are ignored.
        if( checkSessionAndBackLogin() )
            return;

        switch( view_state ){
            case Get_Static_Map_Data:
                nGetStaticMapRetryCount++;
                if( nGetStaticMapRetryCount > nMaxRetryCount )
                    super.doProcessJobTimeout();
                else
                    handler.sendEmptyMessage(handler_key.RETRY_GET_STATIC_MAP.ordinal());
                break;
            default:
                break;
        }
    }

    public void queryStaticMapHistory(){
        // The waiting flag goes up before the command is sent so didReceiveData recognises the
        // reply; the history arrives there, not as a return value.
        bWaitingUserCommand = true;
        showProgress("Query Record history", 10000);
        mLEGEEDevice.sendUserCommand("1A88");
    }

    public void eltadorReadyForSave(){
        Log.d("Nice7", " eltadorReadyForSave ");
    }

    public void eltadorReadyForNextTask(){
        // Called through eltadorListener; saves the current record only when eltador reports a
        // static map, otherwise nothing happens and nDownloadIndex does not move.
        if( eltador.isbHasStaticMap() ) {
            final RecordInfoObj recordInfoObj = recordInfoList.get(nDownloadIndex);
            saveCleanRecord(recordInfoObj);
        }
    }

    public void saveCleanRecord(final RecordInfoObj recordInfoObj){
        Log.d("Nice7", "saveCleanRecord");

        boolean bSuccess = true;
        int nTaskResult = recordInfoObj.nTaskResult;

        int nMapSN = recordInfoObj.nMapSN;
        // The two time strings are set first because getOutputMediaFile names the file from
        // sImageRecodeTime and generateCleanRecordBitmap draws sDataRecodeTime.
        sImageRecodeTime = recordInfoObj.getSaveNameString();
        sDataRecodeTime = recordInfoObj.getWorkDateTimeString();

        String fileName = getOutputMediaFile();
        Bitmap bitmap = generateCleanRecordBitmap(recordInfoObj);
        // With no path or no bitmap the record is skipped without a DB row or saved key, so a
        // later query offers it again.
        if( fileName == null || bitmap == null ) {
            doGetNextMap();
            return;
        }

        File lFile = saveBitmapToFile(fileName, bitmap);
        if (lFile == null) {
            // A failed write stops the chain: bStartLoading is cleared and an error dialog shown,
            // and doGetNextMap is not called.
            bSuccess = false;
        }

        if( bSuccess ) {
            CleanRecord cleanRecord = new CleanRecord();
            float fArea = recordInfoObj.fCleanArea;
            cleanRecord.setAREA(m_app.getScanAreaString(fArea));
            cleanRecord.setLOCATION(lFile.getAbsolutePath());
            cleanRecord.setSTATUS(String.valueOf(nTaskResult));
            int nMinute = recordInfoObj.nWorkMin;
            int nSeconds = recordInfoObj.nWorkSec;
            // Minutes appear only when above zero: 12 min 5 s gives 12, the minute unit, 5 and the
            // second unit, while 0 min 40 s gives only 40 and the second unit.
            cleanRecord.setSPENTTIME((nMinute>0?nMinute + getString(R.string.time_min_unit):"") + nSeconds + getString(R.string.time_sec_unit));
            cleanRecord.setMAC(mLEGEEDevice.macAddress);
            cleanRecord.setMAPCODE(String.valueOf(nMapSN));
            cleanRecord.setDATETIME(sDataRecodeTime);
            recordDB.insertData(recordDB, cleanRecord);
            // Stores the same key that processRecordHistory checks, so this record is skipped in
            // later replies.
            m_app.saveMapSNLegee7(mLEGEEDevice.macAddress, String.valueOf(nMapSN), recordInfoObj.nMapIndex-1);
            doGetNextMap();
        }else{
            bStartLoading = false;
            showSaveRecoredError();
        }
    }

    /**
     * Clears bStartLoading, then advances the index. While records remain, the next download
     * starts on a new thread so this call returns at once; in both branches UPDATE_LIST_VIEW
     * reloads the list from RecordDB to show what was saved. With bUserCancel set the activity
     * finishes instead.
     */
    public void doGetNextMap(){
        bStartLoading = false;
        if( !bUserCancel ) {
            nDownloadIndex++;
            if (recordInfoList.size() > nDownloadIndex) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startDownloadNextRecord();
                    }
                }).start();

                handler.sendEmptyMessage(handler_key.UPDATE_LIST_VIEW.ordinal());
                Log.d("Nice7", "saveCleanRecord >>");
            } else {
                handler.sendEmptyMessage(handler_key.UPDATE_LIST_VIEW.ordinal());
                Log.d("Nice7", "saveCleanRecord finish >>");
            }
        } else {
            doCheckUserCancel();
        }
    }

    /**
     * Rebuilds recordList from RecordDB for the active device and trims it to ten, which also
     * deletes the images and rows beyond that.
     */
    public void updateLiteView(){
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();
        adapter.notifyDataSetChanged();
    }
    /**
     * One-button message dialog; the button only closes it, and the download chain is not resumed.
     */
    public void showSaveRecoredError(){
        Log.d("Nice7", " showSaveRecoredError");
        final Dialog dialog = new android.app.AlertDialog.Builder(this).setView(new EditText(this))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView messageT = (TextView) window.findViewById(R.id.err_message);
        messageT.setText(m_app.getString("A5-400A27"));
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Writes bmp as PNG and returns the file only when compress reports success; open or write
     * errors are logged and give null. PNG is lossless, so Android ignores the quality value 90.
     */
    public File saveBitmapToFile(String path, Bitmap bmp) {
        File imageFile = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            boolean bWritten = bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            return bWritten ? imageFile : null;
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds a path in the shared Documents directory named from sImageRecodeTime, or null when
     * storage is not mounted or the directory cannot be created; the file itself is not created
     * here.
     */
    public String getOutputMediaFile2()
    {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String fileName = sImageRecodeTime + ".png";
        return mediaStorageDir.getPath() + File.separator + fileName;
    }

    /**
     * Same rules, but in this app's own external Pictures directory, which needs no storage
     * permission.
     */
    public String getOutputMediaFileR()
    {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        File mediaStorageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String fileName = sImageRecodeTime + ".png";
        return mediaStorageDir.getPath() + File.separator + fileName;
    }

    /**
     * Picks the save location by Android version: from R on the app's own Pictures directory,
     * below R the shared Pictures directory that the storage permissions cover. sImageRecodeTime
     * must be set before the call.
     */
    public String getOutputMediaFile()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return getOutputMediaFileR();
        }
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String fileName = sImageRecodeTime + ".png";
        return mediaStorageDir.getPath() + File.separator + fileName;
    }
    /**
     * Composes a 1080 by 1440 share image: background over the full canvas, eltador's map in the
     * 900 by 900 square from (90, 300) to (990, 1200), then date, map name, result icon, area,
     * time, clean mode and zone type at fixed positions. Source rectangles cover whole bitmaps, so
     * each image is stretched to its target without keeping its aspect ratio. Returns null when
     * eltador has no map bitmap.
     */
    public Bitmap generateCleanRecordBitmap(RecordInfoObj recordInfoObj){
        Bitmap mapRecord = eltador.getSaveBitmap();
        if( mapRecord == null )
            return null;
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.legee7_map_share_bkg);
        Bitmap view = Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(view);
        Paint paint  = new Paint();
//Draw background
        Rect drect = new Rect(0, 0, background.getWidth(), background.getHeight());
        c.drawBitmap(background, drect, new Rect(0,0, 1080, 1440), paint);
        background.recycle();

//Draw map
        drect = new Rect(0, 0, mapRecord.getWidth(), mapRecord.getHeight());
        c.drawBitmap(mapRecord, drect, new Rect(90,300, 990, 1200), paint);


        //Draw Date
        int nMinute = recordInfoObj.nWorkMin;
        int nSeconds = recordInfoObj.nWorkSec;
        String strSpentTIme = (nMinute>0?nMinute + getString(R.string.time_min_unit):"") + nSeconds + getString(R.string.time_sec_unit);
        Bitmap img;
        Rect rect;
        int left, top, right, bottom;
        int padding_left = 390;
        paint.setColor(0xFF333333);
        paint.setTextSize(36);
        // Date and map name share x 390 with baselines 250 and 290; the map name is drawn only
        // when eltador has one.
        c.drawText(sDataRecodeTime, padding_left, 250, paint);
        if( eltador.sMapName != null )
            c.drawText(eltador.sMapName, padding_left, 290, paint);
        int nTaskResult = recordInfoObj.nTaskResult;
        // Result 1 selects the check icon and any other value the cancel icon, matching the list
        // rows where status 1 shows check.
        if( nTaskResult == 1 ){
            img = BitmapFactory.decodeResource(getResources(), R.drawable.check);
        }else{
            img = BitmapFactory.decodeResource(getResources(), R.drawable.cancel);
        }
        int nCrossWidth = img.getWidth();
        int nCrossHeight = img.getHeight();
        // The icon is scaled to 50 px wide with its aspect kept and placed with its right edge at
        // 380 and bottom at 260, just left of the date. Example: a 100 by 80 icon gives ratio 0.5,
        // size 50 by 40 and rectangle (330, 220) to (380, 260).
        float ratio = 50/ (float)nCrossWidth;
        nCrossWidth = (int)(nCrossWidth * ratio);
        nCrossHeight = (int)(nCrossHeight * ratio);
        left = 380 - nCrossWidth;
        top = 260-nCrossHeight;
        right = left + nCrossWidth;
        bottom = top + nCrossHeight;
        rect = new Rect(0, 0, img.getWidth(), img.getHeight());
        c.drawBitmap(img, rect, new Rect(left, top, right, bottom), paint);
        img.recycle();

        paint.setTextSize(28);
        //Draw Bottom Standard info.
        //Area
        float fCleanArea = recordInfoObj.fCleanArea;
        String strArea = m_app.getScanAreaString(fCleanArea);
        // Area and spent time share baseline 1265, at x 228 and 658.
        c.drawText(strArea, 228, 1265, paint);
        //Spent Time
        c.drawText(strSpentTIme, 658, 1265, paint);

        //Draw Talent Mode
        int talentModeImage = mLEGEEDevice.getTalentModeImageId(recordInfoObj.nCleanMode);
        String strCleanMode = mLEGEEDevice.getCleanModeNameId(recordInfoObj.nCleanMode);
        //Draw IconName
        if( strCleanMode.length() > 0 ) {
            String text = m_app.getString(strCleanMode);
            if( text.length() > 20 ){
                String[] splits = text.split(" ");
                text = "";
                String text2 = "";
                boolean bSwitch = false;
                for( int i = 0; i < splits.length; i++){
                    if( text.length() == 0) {
                        text += splits[i];
                        text += " ";
                    }else{
                        if( bSwitch == false && (text.length() + splits[i].length()) <= 20) {
                            text += splits[i];
                            text += " ";
                        } else {
                            bSwitch = true;
                            text2 += splits[i];
                            text2 += " ";
                        }
                    }
                }
                c.drawText(text, 228, 1328, paint);
                c.drawText(text2, 228, 1352, paint);
            } else {
                c.drawText(m_app.getString(strCleanMode), 228, 1338, paint);
            }
        }
        //Draw Icon
        if( talentModeImage != -1 ) {
            img = BitmapFactory.decodeResource(getResources(), talentModeImage);
            left = 150;
            top = 1298;
            right = 207;
            bottom = 1355;
            rect = new Rect(0, 0, img.getWidth(), img.getHeight());
            c.drawBitmap(img, rect, new Rect(left, top, right, bottom), paint);
            img.recycle();
        }
        //Draw Clean Type
        String strCleanType = "";
        int nImageId = -1;
        // ZoneAll selects the all-area icon and text key, any other zone type the selected-area
        // ones; the text goes at (658, 1338) and the icon in the 57 by 57 square at (583, 1298).
        if( recordInfoObj.nZoneCleanType == ZoneAll ) {
            nImageId = R.drawable.scheduler_all_n_small;
            strCleanType = "A5-201T12";
        } else {
            nImageId = R.drawable.scheduler_select_n_small;
            strCleanType = "A5-201T13";
        }
        if( nImageId != -1 ) {
            c.drawText(m_app.getString(strCleanType), 658, 1338, paint);
            img = BitmapFactory.decodeResource(getResources(), nImageId);
            left = 583;
            top = 1298;
            right = 640;
            bottom = 1355;
            rect = new Rect(0, 0, img.getWidth(), img.getHeight());
            c.drawBitmap(img, rect, new Rect(left, top, right, bottom), paint);
            img.recycle();
        }
        return view;
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull  List<String> perms) {
        // EasyPermissions may report a partial grant, so both storage permissions are checked
        // again before clearing bGotoSettingPage and sending the query.
        boolean bHasPermission = EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE);
        if( bHasPermission ){
            bGotoSettingPage = false;
            queryStaticMapHistory();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial leads to the app settings dialog; a plain denial leaves the
        // screen without a query.
        if (EasyPermissions.somePermissionPermanentlyDenied(
                this,
                perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(m_app.getString("A5-400A27"))
                    .setTitle("LEGEE")
                    .build()
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For 16061 the storage permissions are checked again and the query sent if both are held.
        // For 2296, the code used by requiresStoragePermissions, the query runs when all-files
        // access is granted; otherwise the settings dialog is shown again and bGotoSettingPage
        // stays set.
        if( requestCode == 16061 ) {
            bGotoSettingPage = false;
            boolean bHasPermission = EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE);
            if( bHasPermission )
                queryStaticMapHistory();
        } else if ( requestCode == 2296) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    bGotoSettingPage = false;
                    queryStaticMapHistory();
                } else {
                    new AppSettingsDialog.Builder(this)
                            .setRationale(m_app.getString("A5-400A27"))
                            .setTitle("LEGEE")
                            .build()
                            .show();
                }
            }
        }
    }

    /**
     * From Android R on, opens the all-files access page for this package, falling back to the
     * general all-files access page if that intent throws; the result returns to onActivityResult
     * with code 2296. Below R it requests the two storage permissions when any is missing.
     * bGotoSettingPage is set first so the onResume after returning does not start over. The
     * annotation lets EasyPermissions call this method again once all permissions of request 124
     * are granted.
     */
    @AfterPermissionGranted(REQUEST_EXTERNAL_STORAGE)
    private void requiresStoragePermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try{
                bGotoSettingPage = true;
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 2296);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 2296);
            }
        } else {
            if (!EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
                // Do not have permissions, request them now
                bGotoSettingPage = true;
                EasyPermissions.requestPermissions(
                        this,
                        m_app.getString("A5-400A27"),
                        REQUEST_EXTERNAL_STORAGE,
                        PERMISSIONS_STORAGE);
            }
        }
    }

    /**
     * Finishes only when the back button has set bUserCancel; download steps call it in place of
     * continuing.
     */
    private void doCheckUserCancel(){
        if( bUserCancel ){
            finish();
        }
    }
    /**
     * Forwards eltador events to the activity so that progress and save steps run through the same
     * code paths.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String description, int timeout) {
            RecordListD7Activity.this.showProgress(description, timeout);
        }

        @Override
        public void hideProgress() {
            RecordListD7Activity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            RecordListD7Activity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            RecordListD7Activity.this.eltadorReadyForSave();
        }
    };

    /**
     * getCount reads recordList's current size, so the rows follow whichever list the field holds
     * when notifyDataSetChanged runs; getItem and getItemId carry no data, and the item click
     * handler reads recordList by position instead.
     */
    private class MyAdapter extends BaseAdapter{

        /**
         * Cached views of a row plus the record id and position it currently shows; the delete
         * icon's tag points here so the touch handler reads the current row.
         */
        class Holder {
            TextView dateTx;
            TextView spentTx;
            ImageView statusImage;
            ImageView deleteDeviceView;
            int id;
            int nPosition;

        }
        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int nPosition, View convertView, ViewGroup parent) {
            Holder holder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_recordlist, null);
                holder = new Holder();
                holder.statusImage = (ImageView)convertView.findViewById(R.id.statusimg);
                holder.dateTx = (TextView)convertView.findViewById(R.id.dateTx);
                holder.spentTx = (TextView)convertView.findViewById(R.id.spentTx);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }

            String dateString = recordList.get(nPosition).getDATETIME();
            String timeString = recordList.get(nPosition).getSPENTTIME();
            if( recordList.get(nPosition).getSTATUS().equals("1") ){
                holder.statusImage.setImageResource(R.drawable.check);
            } else {
                holder.statusImage.setImageResource(R.drawable.cancel);
            }
            holder.spentTx.setText(timeString);
            holder.dateTx.setText(dateString);
            // The delete icon is looked up and a new touch listener set on every bind, and the
            // holder is tagged onto the icon so the listener reads the id of the row shown now.
            holder.deleteDeviceView = (ImageView) convertView.findViewById(R.id.delete_device);
            holder.id = (int) recordList.get(nPosition).getID();
            holder.nPosition = nPosition;
            holder.deleteDeviceView.setTag(holder);
            // The icon shows its pressed image on touch down and its normal image on release,
            // which also opens the delete dialog; returning true keeps the gesture so the release
            // arrives here.
            holder.deleteDeviceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int nEvent = event.getAction();
                    switch (nEvent) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView)v).setImageResource(R.drawable.remove_device_icon_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView)v).setImageResource(R.drawable.remove_device_icon_n);
                            Holder holder2 = (Holder) v.getTag();
                            deleteDevice(holder2.id, holder2.nPosition);
                            break;
                    }
                    return true;
                }

            });
            return convertView;
        }
    }

    /**
     * Created during field setup with the no-argument constructor, so it is bound to the main
     * thread's looper; device callbacks, eltador and the download thread post here to run UI steps
     * in order on that thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key){
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case SHOW_DOWNLOAD_HIT:
                    showDownloadHitDialog();
                    break;
                case UPDATE_VIEW:
                    UpdateView();
                    break;
                case UPDATE_LIST_VIEW:
                    updateLiteView();
                    break;
                case RETRY_GET_STATIC_MAP:
                    retryGetStaticMap();
                    break;
                case GET_NEXT_MAP:
                    doGetNextMap();
                    break;
                default:
                    break;
            }
        }
    };

    private void UpdateUI() {

    }
}
