/*
 * Shows the clean records stored for the active device in a list, and downloads new records from
 * the device into it. Once the device is ready and storage access is settled, doMainJob sends a
 * history query. processRecordHistory parses the reply from didReceiveData, queues the records not
 * yet saved in recordInfoList, and asks whether to download them. Each download asks eltador for
 * that record's map. saveCleanRecord then renders a 1080x1440 PNG, inserts a CleanRecord row and
 * marks the map as saved, and doGetNextMap moves on to the next entry. UI work is posted to the
 * handler as handler_key ordinals, and the toolbar back button sets bUserCancel, which each
 * download step checks before going on.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

public class RecordListD8Activity extends NoShow7DialogBaseActivity implements
        EasyPermissions.PermissionCallbacks{

    private final static int CLEAN_MODE_STANDARD = 0x00;
    private final static int CLEAN_MODE_STRONG = 0x01;
    private final static int CLEAN_MODE_ECO = 0x02;
    private final static int CLEAN_MODE_PET = 0x03;
    private final static int CLEAN_MODE_KITCHEN = 0x04;
    private final static int CLEAN_MODE_POLISH = 0x05;
    private final static int CLEAN_MODE_RUG = 0x06;
    private final static int CLEAN_MODE_CUSTOMER = 0x07;

    private final static int REQUEST_EXTERNAL_STORAGE = 124;
    /**
     * Checked only below Android R; from R on, checkPermission reports access without asking,
     * because images then go to the app-specific directory.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static int QUERY_STATIC_MAP = 16;
    private static int ASK_STATIC_MAP = 18;


    TextView toolbar_title;

    CMapView mapView;
    LegeeD8Eltador eltador;
    ListView listView;
    RecordDB recordDB;
    ArrayList<CleanRecord> recordList;
    private MyAdapter adapter;

    final int ZoneAll = 0;
    final int ZoneSelect = 1;
    final int ZoneCustom = 2;
    final int ZoneCoast = 3;


    /**
     * Size in bytes of one record entry in the history reply. processRecordHistory copies this
     * many bytes per entry, starting at offset 4.
     */
    final int RECORD_LENGTH = 45;
    /**
     * Set by deleteDevice when the delete dialog opens and read by deleteClearRecord when the user
     * confirms.
     */
    int nDeleteID = -1;
    int nDeletePosition = -1;
    /**
     * True only between queryStaticMapHistory and the first history update, so a later history
     * update does not reprocess the list.
     */
    boolean bWaitingUserCommand = false;
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID = -1;
    /**
     * Index into recordInfoList of the record being downloaded. It is reset to 0 for each new
     * history reply and advanced by doGetNextMap.
     */
    int nDownloadIndex = 0;
    /**
     * Set once a history reply is processed, so a later doMainJob (for example after reconnecting)
     * does not query the history again.
     */
    boolean bDownloadFinish = false;
    /**
     * Lets onResume skip the device network check once, when coming back from a record's detail
     * page.
     */
    boolean bGotoDetailPage = false;
    /**
     * True while the user is on a permission or settings screen, so onResume does not restart the
     * device check before the result arrives.
     */
    boolean bGotoSettingPage = false;

    /**
     * File name stem for the PNG of the record being saved. saveCleanRecord sets it before
     * getOutputMediaFile builds the path from it.
     */
    String sImageRecodeTime = "";
    /**
     * Work date and time of the record being saved. saveCleanRecord sets it before
     * generateCleanRecordBitmap draws it and the CleanRecord row stores it.
     */
    String sDataRecodeTime = "";

    /**
     * Failed map requests for the current record. It is reset in startDownloadNextRecord. With
     * nMaxRetryCount at 3, failures 1 to 3 retry and the 4th moves on.
     */
    int nGetStaticMapRetryCount = 0;
    int nMaxRetryCount = 3;
    /**
     * Set by the toolbar back button while a progress can be cancelled. Every download step checks
     * it, and doCheckUserCancel then finishes the activity.
     */
    boolean bUserCancel = false;
    /**
     * True from the start of a record's download until doGetNextMap or a save error. While it is
     * set, the back button only marks the cancel instead of finishing at once.
     */
    boolean bStartLoading = false;

    //For handler message only
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        UPDATE_LIST_VIEW,
        SHOW_DOWNLOAD_HIT,
        RETRY_GET_STATIC_MAP,
        GET_NEXT_MAP
    }

    /**
     * Records in the latest history reply that are not saved yet, in reply order. It is the
     * download queue walked by nDownloadIndex.
     */
    ArrayList<RecordInfoObj> recordInfoList = new ArrayList<>();

    /**
     * The listener and handler are built here, before onCreate, because onCreate hands both to
     * LegeeD8Eltador.
     */
    public RecordListD8Activity()
    {
        // Forwards eltador's progress and task callbacks to this activity's methods of the same
        // names.
        eltadorListener = new EltadorListener() {
            @Override
            public void showProgress(String msg, int ms) {
                RecordListD8Activity.this.showProgress(msg, ms);
            }

            @Override
            public void hideProgress() {
                RecordListD8Activity.this.hideProgress();
            }

            @Override
            public void eltadorReadyForNextTask() {
                RecordListD8Activity.this.eltadorReadyForNextTask();
            }

            @Override
            public void eltadorReadyForSave() {
                RecordListD8Activity.this.eltadorReadyForSave();
            }
        };

        // Created while the activity is being constructed, so it is bound to that thread's looper.
        // Work posted from other threads, such as the download thread in doGetNextMap, runs there.
        handler = new Handler()
        {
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
                    case UPDATE_LIST_VIEW:
                        updateLiteView();
                        break;
                    case SHOW_DOWNLOAD_HIT:
                        showDownloadHitDialog();
                        break;
                    case RETRY_GET_STATIC_MAP:
                        retryGetStaticMap();
                        break;
                    case GET_NEXT_MAP:
                        doGetNextMap();
                        break;
                }
            }};
    }

    private void UpdateUI()
    {

    }

    public void UpdateView() {
        // Redraws the map view, which stays invisible here but is the canvas eltador draws maps
        // into.
        mapView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the system recreates the activity from saved state, it restarts through
        // EltadorAppCompatActivity.doRestart instead of rebuilding this page.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordlist8);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back works only while the current progress can be cancelled. It finishes at once
                // when no record is downloading; otherwise the download chain finishes after its
                // current step.
                if (isCanCancelProgress()) {
                    bUserCancel = true;
                    if (!bStartLoading) {
                        finish();
                    }
                }
            }
        });

        mapView = findViewById(R.id.recordMapView);
        mapView.setVisibility(View.INVISIBLE);
        // initDevice must run before eltador is built, since mLEGEEDevice is passed to it.
        initDevice();
        eltador = new LegeeD8Eltador(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);

        listView = findViewById(R.id.recordlist);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(m_app.getString("A5-100C01"));

        recordDB = new RecordDB(this);
        // Loads the stored records for the active device's MAC, then trims them to at most 10
        // before the adapter first reads recordList.
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long idd) {
                // 防止两次连续点击一个项
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    // 记录收到触发perform click事件的时间
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    bGotoDetailPage = true;

                    // Uses recordList directly, since the adapter's getItem and getItemId return
                    // no real data.
                    long id = recordList.get(position).getID();
                    Intent intent = new Intent(RecordListD8Activity.this, RecordD8Activity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                }
            }
        });
    }

    // Delete out of day record

    public void deleteOutOfdayRecord()
    {
        // With 10 or fewer records nothing is trimmed.
        if (recordList.size() < 11)  //Record has less 10
            return;

        ArrayList<CleanRecord> outOfdayrecordList = new ArrayList<>();
        ArrayList<CleanRecord> currentList = new ArrayList<>();
        for (int i = 0; i < recordList.size(); i++) {

            CleanRecord record = recordList.get(i);
            if (i < 10) { //Keep first 10
                currentList.add(record);
            } else {
                outOfdayrecordList.add(record);  //record after 10 is out of day
            }
        }
        recordList = currentList;

        for (int i=0; i<outOfdayrecordList.size(); i++)
        {
            CleanRecord record = outOfdayrecordList.get(i);
            record.deleteImage();
            recordDB.deleteData(recordDB, record.getID());
        }
    }

    /**
     * Removes the record chosen in deleteDevice. The database row is deleted by nDeleteID, then
     * the matching in-memory entry has its image deleted and is removed, and the list is redrawn.
     */
    public void deleteClearRecord()
    {
        int nEffectRow = recordDB.deleteData(recordDB, nDeleteID);
        Log.d("8888", " nEffectRow= " + nEffectRow + " nDeleteID=" + nDeleteID);

        // The record is found by nDeleteID, since the list may be reloaded while the dialog is
        // open.
        for (int i = 0; i < recordList.size(); i++) {
            CleanRecord record = recordList.get(i);
            if (record.getID() == nDeleteID) {
                record.deleteImage();
                recordList.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a confirm dialog for one record. It only stores the id and position; the deletion runs
     * in deleteClearRecord when OK is pressed, and cancel leaves everything as it was.
     */
    public void deleteDevice(int id, int position) { // 点击删除按钮调用此方法
        nDeleteID = id;
        nDeletePosition  = position;
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false); // 设置点击屏幕Dialog不消失

        dialog.show();

        Window window = dialog.getWindow();
        // The custom layout is set after show(), because an AlertDialog builds its own content
        // when first shown and would replace a layout set earlier.
        window.setContentView(R.layout.alert_confirm_d8);
        //Adjust dialog size with your need
        WindowManager.LayoutParams m_params = window.getAttributes();
        m_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(m_params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView)window.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView)window.findViewById(R.id.err_message);
        tvTitle.setText("");
        tvMessage.setText(m_app.getString("A5-100A02"));
        initOkCancel(window);

        final LinearLayout canelView = (LinearLayout) window.findViewById(R.id.llNo);
        final LinearLayout okView = (LinearLayout) window.findViewById(R.id.llSure);

        canelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before deleting, so notifyDataSetChanged redraws the list
                // with the dialog already gone.
                dialog.cancel();
                deleteClearRecord();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the detail page skips the device check once and clears the flag.
        if (bGotoDetailPage) {
            bGotoDetailPage = false;
            return;
        }

        if (bGotoSettingPage)
            return;

        // Any other resume rechecks the device network status. This path leads through the base
        // class to deviceIsReadyForControl and doMainJob.
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Asks the base class handler to subscribe to the device once it comes online.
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
        // Asks the base class handler to disconnect once the device goes offline.
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("Nice7", " deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        // The device is passed to eltador before the base class goes on with the ready sequence.
        eltador.setDevice(mLEGEEDevice);
        super.deviceIsReadyForControl();
    }

    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Marks the control attempt as failed and lets updateUIByDevice show that state.
        network_state = Nice7ControlModuleBaseActivity.Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result,
                                  GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the first status read succeeds, only replies with sn 100 are handled.
        if (!bGetStatusOK && sn != 100) {
            return;
        }
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);

        // Takes a history update only while a query from queryStaticMapHistory is pending.
        // bWaitingUserCommand is cleared first so the same reply is not parsed twice.
        if (mLEGEEDevice.isCleanRecordHistoryUpdate())
        {
            if (bWaitingUserCommand)
            {
                bWaitingUserCommand = false;
                hideProgress();
                processRecordHistory(LEGEE.data_user_command_binary);
            }

        }

        // A map reply is handed to eltador. On failure the retry counter rises: for example, the
        // 4th failure (count 4 > 3) skips to the next record instead of asking again.
        if (mLEGEEDevice.isAskStaticMapDataUpdate()) {
            hideProgress();

            if (!eltador.addStaticMapDataLegee7(LEGEE.data_user_command_binary)) { //failed
                nGetStaticMapRetryCount++;
                if (nGetStaticMapRetryCount > nMaxRetryCount)  //Get map failed too many times
                    handler.sendEmptyMessage(handler_key.GET_NEXT_MAP.ordinal());
                else
                    handler.sendEmptyMessage(handler_key.RETRY_GET_STATIC_MAP.ordinal());
            }
        }

        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

        // The first accepted reply completes the status read, after which the sn 100 filter above
        // no longer applies.
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    /**
     * Parses a history reply. Byte 2 is the record count (read unsigned) and entries of
     * RECORD_LENGTH bytes start at offset 4. With a count of 3, entries sit at offsets 4, 49 and
     * 94, and the reply needs at least 139 bytes. Entries that would run past the data end the
     * loop early. Each entry whose map SN and index are already saved for this MAC is skipped.
     * Every other entry is queued for download. A count of 0, or a null or short reply, leaves
     * recordInfoList as it was.
     */
    public void processRecordHistory(byte []data)
    {
        bDownloadFinish = true;
        int nRecord = (data != null && data.length > 2) ? data[2]&0x000000FF : 0;
        byte []recordData = new byte[RECORD_LENGTH];
        if (nRecord > 0)
        {
            recordInfoList = new ArrayList<>();
            int nCurrentPoint = 4;
            for (int i=0; i<nRecord && nCurrentPoint + RECORD_LENGTH <= data.length; i++)
            {
                System.arraycopy(data, nCurrentPoint, recordData, 0, RECORD_LENGTH);
                RecordInfoObj recordInfo = new RecordInfoObj(recordData);
                nCurrentPoint+=RECORD_LENGTH;

                // Saved maps are keyed by MAC, the map SN as text and nMapIndex - 1.
                // saveCleanRecord stores them under the same key.
                if (m_app.CheckIsSavedLegee7(mLEGEEDevice.macAddress, String.format(Locale.ENGLISH, "%d", recordInfo.nMapSN), recordInfo.nMapIndex - 1)) {
                    Log.d("Nice7", " saveCleanRecord: %d is saved" + recordInfo.nMapIndex);
                } else {
                    recordInfoList.add((recordInfo));
                }
            }
        }
        // Downloads always restart from the first queued record, and the download prompt appears
        // only when something is queued.
        nDownloadIndex = 0;
        if (recordInfoList.size() > 0)
            handler.sendEmptyMessage(handler_key.SHOW_DOWNLOAD_HIT.ordinal());  //show downloads record dialog
    }

    private void showDownloadHitDialog() {

        // Reuses the base class dialog field, so repeated replies show one dialog instead of
        // stacking new ones.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false); // 设置点击屏幕Dialog不消失
        }

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        //Adjust dialog size with your need
        WindowManager.LayoutParams m_params = window.getAttributes();
        m_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(m_params);
        window.setBackgroundDrawableResource(android.R.color.transparent);


        final LinearLayout canelView = (LinearLayout) window.findViewById(R.id.llNo);
        final LinearLayout okView = (LinearLayout) window.findViewById(R.id.llSure);

        TextView tvMessage = (TextView) window.findViewById(R.id.err_message);
        initOkCancel(window);
        tvMessage.setText(m_app.getString("A5-100A03"));

        canelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check lets a quick second tap on OK start only one download chain.
                if (dialog.isShowing()) {
                    dialog.cancel();
                    startDownloadNextRecord();
                }

            }
        });
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        // Marks setup as done. Only the first call, before any history reply is processed, queries
        // the device, and only once storage access is available.
        view_state = Control_View_State.Init_Done;
        if (!bDownloadFinish) {
            //check write permission
            if (checkPermission()) {
                queryStaticMapHistory();
            } else {
                requiresStoragePermissions();
            }
        }

    }

    private boolean checkPermission() {
        boolean bPermission = true;

        // Below Android R the storage permissions must be granted at runtime. From R on, this
        // returns true and images go to the app-specific directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            bPermission = EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE);
        }
        return bPermission;
    }

    /**
     * Starts downloading recordInfoList[nDownloadIndex]. The index must be in range; doGetNextMap
     * checks this before it calls again. The command puts the map index as two hex digits and then
     * 2 or 1 depending on carpet support. For example, index 3 with carpet gives "12AA030102".
     * view_state is set so a timeout is treated as a map-download timeout.
     */
    public void startDownloadNextRecord() {
        if (!bUserCancel) {
            RecordInfoObj recordObj = recordInfoList.get(nDownloadIndex);
            bStartLoading = true;
            Log.d("Nice7", " startDownloadNextRecord nDownloadIndex=" + nDownloadIndex);
            nGetStaticMapRetryCount = 0;
            String sCommand = String.format(Locale.ENGLISH, "12AA%02x01%02d", recordObj.nMapIndex,
                    mLEGEEDevice.isSupportCarpet() ? 2 : 1);
            eltador.addLegeeD8CleanRecordConfigData(recordObj, sCommand);
            view_state = Control_View_State.Get_Static_Map_Data;
            showCancelProgressText("取得清掃紀錄地圖資料, 請稍候", 10000);
        }
        else {
            doCheckUserCancel();
        }
    }

    public void retryGetStaticMap() {
        if (!bUserCancel) {
            // Asks eltador to request the same map again, leaving the retry counter to
            // didReceiveData or doProcessJobTimeout.
            eltador.reaskStaticMapData();
            showCancelProgressText("重試取得清掃紀錄地圖資料, 請稍候", 10000);
        } else {
            doCheckUserCancel();
        }
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " RecordListD8Activity:doProcessJobTimeout");
        // If the session check handles the timeout (it returns true), nothing else is done here.
        if (checkSessionAndBackLogin()) {
            return;
        }

        switch (view_state) {
            case Get_Static_Map_Data:
                // Timeouts share the failure counter with failed replies in didReceiveData. After
                // more than 3, the base class timeout handling takes over instead of skipping the
                // record.
                nGetStaticMapRetryCount++;
                if (nGetStaticMapRetryCount > nMaxRetryCount)  //Get map failed too many times
                    super.doProcessJobTimeout();
                else
                    handler.sendEmptyMessage(handler_key.RETRY_GET_STATIC_MAP.ordinal());
                break;
            default:
                break;
        }
    }

    /**
     * Sets the pending flag before sending, so the reply handled in didReceiveData is recognized
     * as the answer to this query.
     */
    public void queryStaticMapHistory() {
        bWaitingUserCommand = true;
        showProgress("Query Record history", 10000);
        mLEGEEDevice.sendUserCommand("1A88");
    }

    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
    }

    public void eltadorReadyForNextTask() {
        // Called by eltador through the listener. A record is saved only when eltador holds a map
        // for it; otherwise nothing advances from here.
        if (eltador.isbHasStaticMap())
            saveCleanRecord(recordInfoList.get(nDownloadIndex));
    }

    /**
     * Builds and stores one downloaded record. Both time strings must be set first, because
     * getOutputMediaFile and generateCleanRecordBitmap read them. If the image is saved, a
     * CleanRecord row is inserted and the map is marked as saved, so later history replies skip
     * it. When storage or the map is missing, the record is skipped but the chain goes on. Only a
     * failed file write stops the chain and shows an error.
     */
    public void saveCleanRecord(RecordInfoObj recordInfo) {
        Log.d("Nice7", "saveCleanRecord");
        int nTaskResult = recordInfo.nTaskResult;
        int nMapSN = recordInfo.nMapSN;
        sImageRecodeTime = recordInfo.getSaveNameString();
        sDataRecodeTime = recordInfo.getWorkDateTimeString();
        String path = getOutputMediaFile();
        Bitmap bitmap = generateCleanRecordBitmap(recordInfo);

        if (path != null && bitmap != null) {
            File outputImageFile = saveBitmapToFile(path, bitmap);
            if (outputImageFile != null) {

                CleanRecord recordObj = new CleanRecord();
                recordObj.setAREA(m_app.getScanAreaString(recordInfo.fCleanArea));
                recordObj.setLOCATION(outputImageFile.getAbsolutePath());
                recordObj.setSTATUS(String.valueOf(nTaskResult));
                String sSpentTime = "";
                int nWorkMin = recordInfo.nWorkMin;
                int nWorkSec = recordInfo.nWorkSec;
                // Minutes are shown only when non-zero. For example, 0 min 42 s gives just the
                // seconds part, and 3 min 5 s gives both parts, each with its unit string.
                if (nWorkMin > 0) {
                    sSpentTime = nWorkMin + getString(R.string.time_min_unit);
                }
                sSpentTime += nWorkSec + getString(R.string.time_sec_unit);

                recordObj.setSPENTTIME(sSpentTime);
                recordObj.setMAC(mLEGEEDevice.macAddress);
                recordObj.setMAPCODE(String.valueOf(nMapSN));
                recordObj.setDATETIME(sDataRecodeTime);
                recordDB.insertData(recordDB, recordObj);
                m_app.saveMapSNLegee7(mLEGEEDevice.macAddress, String.valueOf(nMapSN), recordInfo.nMapIndex - 1);
                doGetNextMap();
            } else {
                bStartLoading = false;
                showSaveRecoredError();
            }
        }
        else {
            doGetNextMap();
        }
    }

    /**
     * Advances the queue after a record is saved or given up. The next download starts on a new
     * thread, while the list reload is posted to the handler both when more records remain and
     * when the queue is done.
     */
    public void doGetNextMap() {
        bStartLoading = false;
        if (!bUserCancel) {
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
        }
        else {
            doCheckUserCancel();
        }
    }

    public void updateLiteView() {
        // Reloads from the database so newly saved records appear, then trims to 10 as in
        // onCreate.
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();
        adapter.notifyDataSetChanged();
    }

    public void showSaveRecoredError() {
        Log.d("Nice7", " showSaveRecoredError");

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false); // 设置点击屏幕Dialog不消失
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        //Adjust dialog size with your need
        WindowManager.LayoutParams m_params = window.getAttributes();
        m_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(m_params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvMessage = (TextView)window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("A5-400A27"));
        final LinearLayout okView = (LinearLayout) window.findViewById(R.id.llSure);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Writes the bitmap as PNG; the quality value 90 is ignored by the lossless PNG encoder. It
     * returns the file only when compress reports success, and null when the write fails or the
     * file cannot be opened or written.
     */
    public File saveBitmapToFile(String filename, Bitmap bmp) {
        File file = new File(filename);
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean bWritten = bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();

            return bWritten ? file : null;
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
        }
        return null;
    }

    public String getOutputMediaFile2(){
        if (! android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }

        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String mediaFileName = sImageRecodeTime + ".png";
        return mediaStorageDir.getPath() + File.separator + mediaFileName;
    }

    /**
     * Path in the app-specific Pictures directory for the current sImageRecodeTime. It returns
     * null if external storage is not mounted or the directory cannot be created.
     */
    public String getOutputMediaFileR(){
        // Check that the external storage is mounted before using it.
        if (! android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }

        File mediaStorageDir = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String mediaFileName = sImageRecodeTime + ".png";
        return mediaStorageDir.getPath() + File.separator + mediaFileName;
    }

    /**
     * From Android R on, the app-specific directory is used. Below R, the file goes to the shared
     * Pictures directory, which needs the storage permissions. Both return null on unmounted
     * storage or a failed mkdirs.
     */
    public String getOutputMediaFile()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getOutputMediaFileR();
        }

        if (! android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }

        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String mediaFileName = sImageRecodeTime + ".png";
        return mediaStorageDir.getPath() + File.separator + mediaFileName;
    }

    /**
     * Composes the record image on a fixed 1080x1440 canvas: the background stretched over the
     * whole canvas, eltador's map scaled into the 840x840 box at (120,300), then the date, map
     * name, result mark, area, time, clean mode and zone mode. It returns null when eltador has no
     * map bitmap, which saveCleanRecord treats as a skipped record.
     */
    public Bitmap generateCleanRecordBitmap(RecordInfoObj recordInfo) {
        Bitmap exportBitmap = eltador.getSaveBitmap();
        if (exportBitmap == null) //No Map data
            return null;

        Bitmap BGBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_diary_bg);
        Bitmap outputBitmap = Bitmap.createBitmap(1080,1440, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();

        Rect srcRect = new Rect(0, 0, BGBitmap.getWidth(), BGBitmap.getHeight());
        Rect desRect = new Rect(0, 0, 1080, 1440);
        canvas.drawBitmap(BGBitmap, srcRect, desRect, paint);
        BGBitmap.recycle();

        srcRect = new Rect(0, 0, exportBitmap.getWidth(), exportBitmap.getHeight());
        desRect = new Rect(120, 300, 960, 1140);
        canvas.drawBitmap(exportBitmap, srcRect, desRect, paint);

        // Change bitmap message
        String sSpentTime = "";
        int nWorkMin = recordInfo.nWorkMin;
        int nWorkSec = recordInfo.nWorkSec;
        if (nWorkMin > 0) {
            sSpentTime = nWorkMin + getString(R.string.time_min_unit);
        }
        sSpentTime += nWorkSec + getString(R.string.time_sec_unit);
        paint.setColor(0xFF333333);
        paint.setTextSize(36);
        canvas.drawText(sDataRecodeTime, 390, 250, paint);
        if (eltador.sMapName != null)
            canvas.drawText(eltador.sMapName, 390, 290, paint);

        Bitmap signBitmap;
        int nTaskResult = recordInfo.nTaskResult;
        if (nTaskResult == 1)
            signBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.check);
        else
            signBitmap =  BitmapFactory.decodeResource(this.getResources(), R.drawable.cancel);

        int signWidth = 50;
        // The mark is scaled to a width of 50 with its aspect ratio kept. For a 100x80 image,
        // rateSign is 0.5, the height becomes 40, and it is drawn at (330,220) so its lower right
        // corner sits at (380,260), just left of the date text.
        float rateSign = signWidth / (float)signBitmap.getWidth();
        signWidth = (int)(rateSign * signBitmap.getWidth());
        int signHeight = (int)(rateSign * signBitmap.getHeight());
        int signX = 380 - signWidth;
        int signY = 260 - signHeight;
        srcRect = new Rect(0, 0, signBitmap.getWidth(), signBitmap.getHeight());
        desRect = new Rect(signX, signY, signX + signWidth, signY + signHeight);
        canvas.drawBitmap(signBitmap, srcRect, desRect, paint);
        signBitmap.recycle();

        // Change bitmap message
        paint.setTextSize(28);
        canvas.drawText(m_app.getScanAreaString(recordInfo.fCleanArea), 228, 1265, paint);
        canvas.drawText(sSpentTime, 658, 1265, paint);

        int cleanModeImageId = mLEGEEDevice.getTalentModeImageId(recordInfo.nCleanMode);
        String sCleanModeString = "";
        int nCleanMode = recordInfo.nCleanMode;
        String cleanModeNameId = mLEGEEDevice.getCleanModeNameId(nCleanMode);

        if (cleanModeNameId.length() > 0) {
            sCleanModeString = m_app.getString(cleanModeNameId);

            String line1String = "";
            String line2String = "";
            if (sCleanModeString.length() > 20) {  //Show in two lines
                String sSplit[] = sCleanModeString.split(" ");
                boolean bLine2 = false;
                for (int i=0; i<sSplit.length; i++) {
                    if (line1String.length() == 0) { //First word
                        line1String += sSplit[i];
                        line1String += " ";
                    } else { //rest of words
                        if (bLine2 || ((line1String.length() + sSplit[i].length()) > 20)) { //Check whether over 20 in 1st line
                            line2String += sSplit[i];
                            line2String += " ";
                            bLine2 = true;
                        } else {
                            line1String += sSplit[i];
                            line1String += " ";
                        }
                    }
                }
                canvas.drawText(line1String, 228, 1328, paint);
                canvas.drawText(line2String, 228, 1352, paint);
            } else {
                canvas.drawText(sCleanModeString, 228, 1338, paint);
            }
        }

        // A clean mode image id of -1 means there is no image for this mode, so only the name is
        // drawn.
        if (cleanModeImageId != -1) {
            Bitmap cleanModeBitmap = BitmapFactory.decodeResource(this.getResources(), cleanModeImageId);
            srcRect = new Rect(0, 0, cleanModeBitmap.getWidth(), cleanModeBitmap.getHeight());
            desRect = new Rect(150, 1298, 207, 1355);
            canvas.drawBitmap(cleanModeBitmap, srcRect, desRect, paint);
            cleanModeBitmap.recycle();
        }

        String zoneModeNameId = "";
        int zoneModeImageId = -1;

        // Zone types 0, 2 and 3 get their own label and icon. Any other value, 1 included, is
        // drawn as a selected-zone clean.
        if (recordInfo.nZoneCleanType == ZoneAll) {
            zoneModeNameId = "A5-201T12";
            zoneModeImageId = R.drawable.scheduler_all_n_small;
        }
        else if (recordInfo.nZoneCleanType == ZoneCustom) {
            zoneModeNameId = "A5-4-3-200T05";
            zoneModeImageId = R.drawable.custom_clean;
        }
        else if (recordInfo.nZoneCleanType == ZoneCoast) {
            zoneModeNameId = "A5-1-100T06";
            zoneModeImageId = R.drawable.coast_clean;
        }
        else {
            zoneModeNameId = "A5-201T13";
            zoneModeImageId = R.drawable.scheduler_select_n_small;
        }

        if (zoneModeImageId != -1) {
            canvas.drawText(m_app.getString(zoneModeNameId), 658, 1338, paint);

            Bitmap zoneModeBitmap = BitmapFactory.decodeResource(this.getResources(), zoneModeImageId);
            srcRect = new Rect(0, 0, zoneModeBitmap.getWidth(), zoneModeBitmap.getHeight());
            desRect = new Rect(583, 1298, 640, 1355);
            canvas.drawBitmap(zoneModeBitmap, srcRect, desRect, paint);
            zoneModeBitmap.recycle();
        }

        return outputBitmap;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Continues to the history query only when both storage permissions are now held, since a
        // partial grant also arrives here.
        if (EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
            bGotoSettingPage = false;
            queryStaticMapHistory();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // If a permission is permanently denied, the user is sent to the app settings screen. The
        // result comes back to onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(m_app.getString("A5-400A27"))
                    .setTitle("LEGEE").build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches clear bGotoSettingPage only when access was gained. Without access the
        // flag stays set, so onResume does not restart the device check.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            bGotoSettingPage = false;
            if (EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
                queryStaticMapHistory();
            }
        } else if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    bGotoSettingPage = false;
                    queryStaticMapHistory();
                }
                else {
                    new AppSettingsDialog.Builder(this)
                            .setRationale(m_app.getString("A5-400A27"))
                            .setTitle("LEGEE").build().show();
                }

            }
        }
    }
    @AfterPermissionGranted(REQUEST_EXTERNAL_STORAGE)
    private void requiresStoragePermissions() {
        // From Android R on, the all-files-access settings screen is opened for this package. If
        // that intent fails, the general all-files-access screen is opened instead, with the same
        // request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                bGotoSettingPage = true;
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s",
                        getApplicationContext().getPackageName())));
                startActivityForResult(intent, 2296);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 2296);
            }
        }
        else if (!EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {

            bGotoSettingPage = true;
            EasyPermissions.requestPermissions(
                    this,
                    m_app.getString("A5-400A27"),
                    REQUEST_EXTERNAL_STORAGE,
                    PERMISSIONS_STORAGE);
        }
    }

    /**
     * Finishes only if the user pressed back. It is called at points in the download chain where
     * stopping leaves no request pending.
     */
    private void doCheckUserCancel() {
        if (bUserCancel) {
            finish();
        }
    }

    // List adapter for clean records
    private class MyAdapter extends BaseAdapter {

        public MyAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // Counts the trimmed recordList, so at most 10 rows are shown.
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

        class Holder {
            ImageView statusImage;
            TextView dateTx;
            TextView spentTx;
            ImageView deleteDeviceView;
            int id;
            int nPosition;
        }

        /**
         * Rows are reused through the Holder tag. The delete button's holder is refreshed on every
         * bind, so its id and position always match the record now shown.
         */
        @Override
        public View getView(int nPostion, View v, ViewGroup parent) {
            Holder devicesHolder = null;
            if (v == null) {
                v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_recordlist, null);
                devicesHolder = new Holder();
                // Record status image
                devicesHolder.statusImage = (ImageView) (v.findViewById(R.id.statusimg));
                devicesHolder.dateTx = (TextView) (v.findViewById(R.id.dateTx));
                devicesHolder.spentTx = (TextView) (v.findViewById(R.id.spentTx));
                v.setTag(devicesHolder);
            }
            else {
                devicesHolder = (Holder) v.getTag();
            }

            String sDateTime = recordList.get(nPostion).getDATETIME();
            String sSpent = recordList.get(nPostion).getSPENTTIME();
            // A stored status of "1" is a successful run, the same value that draws the check mark
            // in generateCleanRecordBitmap.
            if (recordList.get(nPostion).getSTATUS().equals("1")) { //Success
                devicesHolder.statusImage.setImageResource(R.drawable.icon_truth);
            }
            else {
                devicesHolder.statusImage.setImageResource(R.drawable.icon_false);
            }

            devicesHolder.spentTx.setText(sSpent);
            devicesHolder.dateTx.setText(sDateTime);

            // Delete device image button
            devicesHolder.deleteDeviceView = (ImageView) (v
                    .findViewById(R.id.delete_device));
            devicesHolder.deleteDeviceView.setImageResource(R.drawable.btn_delete);

            devicesHolder.id = (int) recordList.get(nPostion).getID();
            devicesHolder.nPosition = nPostion;
            devicesHolder.deleteDeviceView.setTag(devicesHolder);

            devicesHolder.deleteDeviceView
                    .setOnTouchListener(new ImageView.OnTouchListener() {
                        @Override
                        public boolean onTouch(View paramView,
                                               MotionEvent paramMotionEvent) {
                            int action = paramMotionEvent.getAction();
                            ImageView device = (ImageView) paramView;
                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    break;
                                // The delete dialog opens on finger up. Returning true keeps the
                                // button's touches from also reaching the row's click listener.
                                case MotionEvent.ACTION_UP:
                                    Holder tag = (Holder) paramView.getTag();
                                    deleteDevice(tag.id, tag.nPosition);
                                    break;
                            }
                            return true;
                        }
                    });
            return v;
        }
    }

    /**
     * Assigned in the constructor and passed to eltador in onCreate.
     */
    public EltadorListener eltadorListener;
    /**
     * Receives handler_key ordinals from this activity and from the eltador built in onCreate.
     */
    Handler handler;
}
