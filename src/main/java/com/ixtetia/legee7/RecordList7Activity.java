/*
 * Shows the cleaning records stored for the active robot's MAC address and downloads newer ones
 * from the robot. Once doMainJob runs, storage access is checked and a "1A88" user command asks
 * the robot for its record history. The reply arrives in didReceiveData and is parsed into
 * RecordInfoObj entries, and those not yet saved are offered in a confirm dialog. Each accepted
 * record's map is fetched one at a time through eltador, which reports back through
 * eltadorListener; saveCleanRecord then draws a summary PNG, inserts a database row and moves on.
 * nDownloadIndex, nGetStaticMapRetryCount, bStartLoading and bUserCancel are shared across these
 * steps, and the handler routes work to the main thread by handler_key ordinals.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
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

/**
 * Implements the EasyPermissions callbacks so storage requests made by requiresStoragePermissions
 * report back here; view_state, network_state, dialog, lastClickTime and the progress methods used
 * below are inherited.
 */
public class RecordList7Activity extends NoShow7DialogBaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    /**
     * Both permissions must be held before the history is queried on API levels below 30.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static int QUERY_STATIC_MAP = 16;
    private static int ASK_STATIC_MAP = 18;
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;
    CMapView mapView;
    private static final int REQUEST_EXTERNAL_STORAGE = 124;
    final int ZoneAll = 0;
    /**
     * Byte size of one record in the history reply; processRecordHistory copies this many bytes
     * per RecordInfoObj.
     */
    final int RECORD_LENGTH = 45;
    /**
     * Rows for this device's MAC read from RecordDB and trimmed to the first ten by
     * deleteOutOfdayRecord; the adapter reads this list directly.
     */
    ArrayList<CleanRecord> recordList;
    TextView toolbar_title;
    ListView listView;
    private MyAdapter adapter;
    RecordDB recordDB;
    /**
     * Id and list position of the row the user asked to delete, held while the confirm dialog is
     * open; -1 means none yet.
     */
    int nDeleteID = -1;
    int nDeletePosition = -1;
    /**
     * Set by queryStaticMapHistory so only a history reply that was asked for is parsed; cleared
     * when that reply arrives.
     */
    boolean bWaitingUserCommand = false;
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID = -1;
    /**
     * Index into recordInfoList of the record being downloaded; reset to 0 after each history
     * parse and advanced by doGetNextMap.
     */
    int nDownloadIndex = 0;
    /**
     * Set once a history reply is parsed, so later doMainJob calls do not query again.
     */
    boolean bDownloadFinish = false;
    /**
     * Set before opening the detail page so the next onResume skips the device status check.
     */
    boolean bGotoDetailPage = false;
    /**
     * True while the permission prompt or settings screen is open; onResume then does nothing.
     */
    boolean bGotoSettingPage = false;
    Legee7Eltador eltador;
    /**
     * File name stem and date text of the record being saved; saveCleanRecord sets both before the
     * path is built and the image drawn.
     */
    String sImageRecodeTime = "";
    String sDataRecodeTime = "";
    /**
     * Counts failed or timed-out map requests for the current record. With nMaxRetryCount 3,
     * failures one to three retry and the fourth gives up, so at most four attempts are made.
     */
    int nGetStaticMapRetryCount = 0;
    int nMaxRetryCount = 3;
    /**
     * Set by the toolbar back button; the download steps check it and finish the activity instead
     * of continuing.
     */
    boolean bUserCancel = false;
    /**
     * True while a record's map is being fetched, so the back button only marks the cancel and
     * lets the running step finish the activity.
     */
    boolean bStartLoading = false;
    /**
     * Records from the last history reply that are not yet saved on this device; the download
     * walks it by nDownloadIndex.
     */
    ArrayList<RecordInfoObj> recordInfoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance is handed to doRestart and returns before any view or device setup.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordlist7);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button is ignored while the progress dialog cannot be cancelled.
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

        // initDevice runs first so mLEGEEDevice is set when eltador is built with it.
        initDevice();
        eltador = new Legee7Eltador(handler, mapView, mLEGEEDevice);
        eltador.m_Context = this;
        // eltador reports back through eltadorListener, which forwards to this activity's methods.
        eltador.setListener(eltadorListener);
        listView = findViewById(R.id.recordlist);

        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(m_app.getString("A5-100C01"));

        recordDB = new RecordDB(this);
        // Rows stored for the active device's MAC are loaded and trimmed before the adapter is
        // attached.
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long currentTime = System.currentTimeMillis();

                // Clicks within one second of the last accepted one are ignored, so a double tap
                // opens a single detail page.
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", 	"perform click!!!");

                    bGotoDetailPage = true;
                    // The database id, not the list position, goes to RecordActivity as the long
                    // extra "id".
                    long recordid = recordList.get(position).getID();
                    Intent intent = new Intent(RecordList7Activity.this, RecordActivity.class);
                    intent.putExtra("id", recordid);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Keeps the first ten records in list order and removes every later one from storage, its
     * image through deleteImage and its row through recordDB. With 13 records, entries 10 to 12
     * are deleted and recordList becomes a new list of 10. With ten or fewer nothing changes and
     * the same list object stays.
     */
    public void deleteOutOfdayRecord() {
        if (recordList.size() < 11)
            return;

        ArrayList<CleanRecord> list = new ArrayList<CleanRecord>();
        ArrayList<CleanRecord> removelist = new ArrayList<CleanRecord>();
        for (int i = 0; i < recordList.size(); i++) {
            CleanRecord obj = recordList.get(i);
            if (i < 10)
                list.add(obj);
            else
                removelist.add(obj);
        }
        recordList = list;
        for (int i = 0; i < removelist.size(); i++) {
            CleanRecord obj = removelist.get(i);
            obj.deleteImage();
            recordDB.deleteData(recordDB, obj.getID());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (bGotoDetailPage) {
            bGotoDetailPage = false;
        } else if (bGotoSettingPage) {
        } else {
            view_state = Control_View_State.Check_Device_Network_Status;
            processViewState();
        }
    }


    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Subscription is requested through the base class's handlerNice by its ActionKey ordinal.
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
        // The disconnect is handled by the base class's handlerNice, as with the subscribe request
        // when the device comes online.
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("Nice7", " deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        // eltador gets the current device before the base class continues.
        eltador.setDevice(mLEGEEDevice);
        super.deviceIsReadyForControl();
    }

    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Records the failed control attempt so updateUIByDevice can show it.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode code, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int nCommand) {
        // Replies are handled only after the base status fetch has succeeded, or for command 100,
        // which is let through before that.
        if (bGetStatusOK || nCommand == 100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(code, device, dataMap, nCommand);
            // A history reply is parsed only while a query is outstanding; clearing the flag first
            // makes a repeated update be ignored.
            if (mLEGEEDevice.isCleanRecordHistoryUpdate() && bWaitingUserCommand) {
                bWaitingUserCommand = false;
                hideProgress();
                processRecordHistory(mLEGEEDevice.data_user_command_binary);
            }
            if (mLEGEEDevice.isAskStaticMapDataUpdate()) {
                hideProgress();
                // Static map data goes to eltador; when addStaticMapDataLegee7 returns false, the
                // shared retry counter decides between asking again and skipping to the next
                // record.
                if (!eltador.addStaticMapDataLegee7(mLEGEEDevice.data_user_command_binary)) {
                    ++nGetStaticMapRetryCount;
                    if (nGetStaticMapRetryCount > nMaxRetryCount) {
                        handler.sendEmptyMessage(handler_key.GET_NEXT_MAP.ordinal());
                    } else {
                        handler.sendEmptyMessage(handler_key.RETRY_GET_STATIC_MAP.ordinal());
                    }
                }
            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            // getStatusFinish runs only for a reply that arrives before the status fetch
            // succeeded, which here can only be command 100.
            if (!bGetStatusOK) {
                getStatusFinish();
            }
        }

    }


    /**
     * Parses the history reply, capping the stated count by the bytes present: for a 94-byte reply
     * (94 - 4) / 45 = 2 records fit, so a count of 5 becomes 2. Records whose map SN and index are
     * already marked saved for this MAC are skipped, and the rest form recordInfoList. The confirm
     * dialog is posted only when at least one record is left.
     */
    public void processRecordHistory(byte[] data) {
        bDownloadFinish = true;
        // byte 2 holds the record count; fixed-size records start at offset 4
        int record_num = data.length > 2 ? 0xff & data[2] : 0;
        byte[] record_data = new byte[RECORD_LENGTH];
        int startaddress = 4;
        int available = data.length > startaddress ? (data.length - startaddress) / RECORD_LENGTH : 0;
        if (record_num > available) {
            record_num = available;
        }

        if (record_num > 0) {
            recordInfoList = new ArrayList<RecordInfoObj>();
            for (int i = 0; i < record_num; i++) {
                // The same record_data buffer is overwritten on each pass.
                System.arraycopy(data, startaddress, record_data, 0, RECORD_LENGTH);
                RecordInfoObj obj = new RecordInfoObj(record_data);
                startaddress += RECORD_LENGTH;
                // The saved check and saveMapSNLegee7 both key on nMapIndex - 1 with the map SN in
                // decimal; they must match or saved records are offered again.
                int nIndex = obj.nMapIndex - 1;
                if (m_app.CheckIsSavedLegee7(mLEGEEDevice.macAddress,
                        String.format(Locale.ENGLISH, "%d", obj.nMapSN), nIndex)) {
                    Log.d("Nice7", " saveCleanRecord: %d is saved" +  obj.nMapIndex);
                } else {
                    recordInfoList.add(obj);
                }
            }
        }
        // The download always starts from the first pending record.
        nDownloadIndex = 0;
        if (recordInfoList.size() > 0) {
            handler.sendEmptyMessage(handler_key.SHOW_DOWNLOAD_HIT.ordinal());
        }
    }

    /**
     * Asks whether to download the pending records. The base class's dialog is reused when it
     * exists; because the window content is replaced after show(), the text and listeners are set
     * again each time. Confirming starts the first download; cancelling leaves recordInfoList as
     * it is.
     */
    private void showDownloadHitDialog() {

        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this))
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
        LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView textMsg = (TextView) window.findViewById(R.id.err_message);
        textMsg.setText(m_app.getString("A5-100A03"));
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After cancel the dialog is no longer showing, so a second tap cannot start a
                // second download chain.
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
        view_state = Control_View_State.Init_Done;
        if (!bDownloadFinish) {
            if (checkPermission()) {
                queryStaticMapHistory();
            } else {
                requiresStoragePermissions();
            }
        }
    }

    private boolean checkPermission() {
        // On API 30 and later the image goes to the app's own external files directory, so no
        // storage permission is checked.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            return true;
        } else {
            return EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE);
        }
    }

    /**
     * Starts fetching the map of the record at nDownloadIndex: the retry counter is reset, eltador
     * is given the record, and view_state is set so the 10-second progress timeout is treated as a
     * map timeout in doProcessJobTimeout. It runs from the dialog on the main thread and from
     * doGetNextMap on a new thread. nDownloadIndex must be within recordInfoList. If the user has
     * cancelled, the activity finishes instead.
     */
    public void startDownloadNextRecord() {
        if (!bUserCancel) {
            RecordInfoObj obj = recordInfoList.get(nDownloadIndex);
            bStartLoading = true;
            Log.d("Nice7", " startDownloadNextRecord nDownloadIndex=" + nDownloadIndex);
            nGetStaticMapRetryCount = 0;
            eltador.addCleanRecordConfigData(obj);
            view_state = Control_View_State.Get_Static_Map_Data;
            showCancelProgressText("取得清掃紀錄地圖資料, 請稍候", 10 * 1000);
        } else {
            doCheckUserCancel();
        }
    }

    /**
     * Asks eltador for the same map again and restarts the 10-second timeout; the caller has
     * already raised the retry counter.
     */
    public void retryGetStaticMap() {
        if (!bUserCancel) {
            eltador.reaskStaticMapData();
            showCancelProgressText("重試取得清掃紀錄地圖資料, 請稍候", 10 * 1000);
        } else {
            doCheckUserCancel();
        }
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " RecordList7Activity:doProcessJobTimeout");
        if (checkSessionAndBackLogin()) {
            return;
        }
        switch (view_state) {
            case Get_Static_Map_Data: {
                ++nGetStaticMapRetryCount;
                if (nGetStaticMapRetryCount > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                } else {
                    handler.sendEmptyMessage(handler_key.RETRY_GET_STATIC_MAP.ordinal());
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Flags the reply as expected before sending user command "1A88" with a 10-second progress;
     * the reply is parsed in processRecordHistory.
     */
    public void queryStaticMapHistory() {
        bWaitingUserCommand = true;
        showProgress("Query Record history", 10 * 1000);
        mLEGEEDevice.sendUserCommand("1A88");
    }

    public void eltadorReadyForSave() {
        Log.d("Nice7", " eltadorReadyForSave ");
    }

    public void eltadorReadyForNextTask() {
        // A record is saved only when eltador holds a static map. Otherwise this callback does not
        // advance the download.
        if (eltador.isbHasStaticMap())
            saveCleanRecord(recordInfoList.get(nDownloadIndex));
    }

    /**
     * Stores one downloaded record. The name and date fields are set first because
     * getOutputMediaFile and generateCleanRecordBitmap read them. Without a path or map bitmap the
     * record is skipped and the next fetched; if the PNG cannot be written an error dialog is
     * shown and the chain stops. On success a row is inserted and the map SN and index are marked
     * saved so later history replies skip them.
     */
    public void saveCleanRecord(RecordInfoObj obj) {
        Log.d("Nice7", 	"saveCleanRecord");
        int nTaskResult = obj.nTaskResult;
        int nMapSN = obj.nMapSN;
        sImageRecodeTime = obj.getSaveNameString();
        sDataRecodeTime = obj.getWorkDateTimeString();

        String path = getOutputMediaFile();
        Bitmap bitmap = generateCleanRecordBitmap(obj);
        if (path != null && bitmap != null) {
            File mediaFile = saveBitmapToFile(path, bitmap);
            if (mediaFile != null) {
                CleanRecord cleanRecord = new CleanRecord();
                cleanRecord.setAREA(m_app.getScanAreaString(obj.fCleanArea));
                cleanRecord.setLOCATION(mediaFile.getAbsolutePath());
                cleanRecord.setSTATUS(String.valueOf(nTaskResult));
                // The minutes part is left out when zero: 2 min 5 s becomes "2" plus the minute
                // unit then "5" plus the second unit, while 0 min 40 s is only "40" plus the
                // second unit.
                String sMin = "";
                int nMin = obj.nWorkMin;
                if (nMin > 0) {
                    sMin = nMin + getString(R.string.time_min_unit);
                }
                String sSec = obj.nWorkSec + getString(R.string.time_sec_unit);
                String spenttime = sMin + sSec;
                cleanRecord.setSPENTTIME(spenttime);
                cleanRecord.setMAC(mLEGEEDevice.macAddress);
                cleanRecord.setMAPCODE(String.valueOf(nMapSN));
                cleanRecord.setDATETIME(sDataRecodeTime);
                recordDB.insertData(recordDB, cleanRecord);

                m_app.saveMapSNLegee7(mLEGEEDevice.macAddress,
                        String.valueOf(nMapSN), obj.nMapIndex-1);
                doGetNextMap();
            } else {
                bStartLoading = false;
                showSaveRecoredError();
            }
        } else {
            doGetNextMap();
        }
    }


    /**
     * Advances to the next pending record and always posts UPDATE_LIST_VIEW so newly saved rows
     * appear. The next download starts on a new thread; when the list is done only the refresh
     * runs. A cancel seen here finishes the activity.
     */
    public void doGetNextMap() {
        // Cleared first so a back press between records finishes at once.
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
                Log.d("Nice7", 	"saveCleanRecord >>");
            } else {
                handler.sendEmptyMessage(handler_key.UPDATE_LIST_VIEW.ordinal());
                Log.d("Nice7", 	"saveCleanRecord finish >>");
            }
        } else {
            doCheckUserCancel();
        }

    }

    /**
     * Reloads from the database and reapplies the ten-record limit, so a newly inserted row can
     * push the eleventh entry in database order out and delete it.
     */
    public void updateLiteView() {
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();
        adapter.notifyDataSetChanged();
    }

    /**
     * Single-button dialog shown when the PNG could not be written; it does not resume the
     * download.
     */
    public void showSaveRecoredError() {
        Log.d("Nice7", " showSaveRecoredError");
        final android.app.Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView textMsg = (TextView) window.findViewById(R.id.err_message);
        textMsg.setText(m_app.getString("A5-400A27"));
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Writes the bitmap as PNG and returns the file only when compress reports success; the
     * quality value 90 has no effect for PNG. Open or write errors are logged and give null. An
     * existing file of that name is truncated and overwritten.
     */
    public File saveBitmapToFile(String path, Bitmap bitmap) {
        File f = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            boolean bWritten = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            return bWritten ? f : null;
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
            return null;
        }
    }


    /**
     * Builds a path in the public Documents directory from sImageRecodeTime, creating the
     * directory when needed. Returns null when external storage is not mounted or the directory
     * cannot be made.
     */
    public String getOutputMediaFile2() {
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
        } else {
            mExternalStorageWriteable = false;
        }
        if (!mExternalStorageWriteable) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        File mediaStorageDir;
        mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String filename = sImageRecodeTime + ".png";
        String filePath = mediaStorageDir.getPath() + File.separator + filename;

        return filePath;
    }

    /**
     * Same path rule as the public variants but under the app's own external Pictures directory,
     * which needs no storage permission.
     */
    public String getOutputMediaFileR() {
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
        } else {
            mExternalStorageWriteable = false;
        }
        if (!mExternalStorageWriteable) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        File mediaStorageDir = null;
        mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String filename = sImageRecodeTime + ".png";
        String filePath = mediaStorageDir.getPath() + File.separator + filename;

        return filePath;
    }

    /**
     * Chooses where the record image goes: API 30 and later use getOutputMediaFileR, earlier
     * versions the public Pictures directory. The name comes only from the record's save-name
     * string, so two records with the same string share one file.
     */
    public String getOutputMediaFile() {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            String filePath = getOutputMediaFileR();
            return filePath;
        }

        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
        } else {
            mExternalStorageWriteable = false;
        }
        if (!mExternalStorageWriteable) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        File mediaStorageDir = null;
        mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String filename = sImageRecodeTime + ".png";
        String filePath = mediaStorageDir.getPath() + File.separator + filename;

        return filePath;
    }

    /**
     * Draws a 1080x1440 image: the stretched background, the map scaled into the 900x900 box at
     * (90,300), and the date, name, result, area, time, mode and zone at fixed positions. Returns
     * null when eltador has no map bitmap.
     */
    public Bitmap generateCleanRecordBitmap(RecordInfoObj obj) {
        // The map image is eltador's last fetched map.
        Bitmap mapBitmap = eltador.getSaveBitmap();
        if (mapBitmap == null)
            return null;
        int W = 1080;
        int H = 1440;
        Bitmap bmOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.legee7_map_share_bkg);
        Bitmap key = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(key);
        Paint paint = new Paint();
        canvas.drawBitmap(bmOverlay, new Rect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight()), new Rect(0, 0, W, H), paint);
        bmOverlay.recycle();
        // The map is stretched to 900x900 whatever its shape, so its aspect ratio is not kept.
        canvas.drawBitmap(mapBitmap, new Rect(0, 0, mapBitmap.getWidth(), mapBitmap.getHeight()), new Rect(90, 300, 990, 1200), paint);

        String sMin = "";
        int nMin = obj.nWorkMin;
        if (nMin > 0) {
            sMin = nMin + getString(R.string.time_min_unit);
        }
        String sSec = obj.nWorkSec + getString(R.string.time_sec_unit);
        String spenttime = sMin + sSec;

        paint.setColor(0xFF333333);
        paint.setTextSize(36);
        canvas.drawText(sDataRecodeTime, 390, 250, paint);
        String name = eltador.sMapName;
        if (name != null) {
            canvas.drawText(name, 390, 290, paint);
        }
        Bitmap bmResult;

        if (obj.nTaskResult == 1) {
            bmResult = BitmapFactory.decodeResource(getResources(), R.drawable.check);
        } else {
            bmResult = BitmapFactory.decodeResource(getResources(), R.drawable.cancel);
        }
        // Both scale factors come from the width, so the result icon becomes 50 px wide with its
        // aspect ratio kept: a 100x80 icon becomes 50x40, its bottom-right corner sits at
        // (380,260), and it spans x 330 to 380 and y 220 to 260.
        int ww = bmResult.getWidth();
        int wh = bmResult.getHeight();
        int newWidth = 50;
        int newHeight = 50;
        float scaleWidth = ((float) newWidth) / ww;
        float scaleHeight = ((float) newHeight) / ww;
        newWidth = (int) (ww * scaleWidth);
        newHeight = (int) (wh * scaleHeight);
        int nLeft = 380 - newWidth;
        int nTop = 260 - newHeight;
        canvas.drawBitmap(bmResult, new Rect(0, 0, bmResult.getWidth(), bmResult.getHeight()), new Rect(nLeft, nTop, nLeft + newWidth, nTop + newHeight), paint);
        bmResult.recycle();
        paint.setTextSize(28);
        String clean_area = m_app.getScanAreaString(obj.fCleanArea);
        canvas.drawText(clean_area, 228, 1265, paint);
        canvas.drawText(spenttime, 658, 1265, paint);
        int nCleanMode = obj.nCleanMode;
        int nIconID = mLEGEEDevice.getTalentModeImageId(nCleanMode);
        String sNameID = mLEGEEDevice.getCleanModeNameId(nCleanMode);
        // Mode text is drawn only when the device has a name id for the mode; names over 20
        // characters wrap onto two lines.
        if (sNameID.length() > 0) {
            String sModeName = m_app.getString(sNameID);
            // The first word always starts line one. Later words join it while its length,
            // trailing space included, plus the word stays within 20; after the first word that
            // does not fit, every remaining word goes to line two. For "Kitchen Heavy Grease Clean
            // Mode" line one is "Kitchen Heavy Grease " and line two "Clean Mode ".
            if (sModeName.length() > 20) {
                String[] sNames = sModeName.split(" ");
                String sModeName1 = "";
                String sModeName2 = "";
                int nX = 0;
                for (int i = 0; i < sNames.length; i++) {
                    if (sModeName1.length() == 0) {
                        sModeName1 += sNames[i];
                        sModeName1 += " ";
                    } else if (nX == 0 && sModeName1.length() + sNames[i].length() <= 20) {
                        sModeName1 += sNames[i];
                        sModeName1 += " ";
                    } else {
                        sModeName2 += sNames[i];
                        sModeName2 += " ";
                        nX = 1;
                    }
                }
                canvas.drawText(sModeName1, 228, 1328, paint);
                canvas.drawText(sModeName2, 228, 1352, paint);
            } else {
                canvas.drawText(m_app.getString(sNameID), 228, 1338, paint);
            }
        }
        // -1 from getTalentModeImageId means the mode has no icon.
        if (nIconID != -1) {
            Bitmap modeIcon = BitmapFactory.decodeResource(getResources(), nIconID);
            canvas.drawBitmap(modeIcon, new Rect(0, 0, modeIcon.getWidth(), modeIcon.getHeight()), new Rect(150, 1298, 207, 1355), paint);
            modeIcon.recycle();
        }
        int nZoneCleanType = obj.nZoneCleanType;
        int nZoneResourceID = -1;
        String sZoneNameID = "";
        // Zone type 0 gets the whole-area icon and name; any other value is shown as a
        // selected-zone clean.
        if (nZoneCleanType == 0) {
            nZoneResourceID = R.drawable.scheduler_all_n_small;
            sZoneNameID = "A5-201T12";
        } else {
            nZoneResourceID = R.drawable.scheduler_select_n_small;
            sZoneNameID = "A5-201T13";
        }

        if (nZoneResourceID != -1) {
            String sZoneName = m_app.getString(sZoneNameID);
            canvas.drawText(sZoneName, 658, 1338, paint);
            Bitmap zoneIcon = BitmapFactory.decodeResource(getResources(), nZoneResourceID);
            canvas.drawBitmap(zoneIcon, new Rect(0, 0, zoneIcon.getWidth(), zoneIcon.getHeight()), new Rect(583, 1298, 640, 1355), paint);
            zoneIcon.recycle();
        }
        return key;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
            bGotoSettingPage = false;
            queryStaticMapHistory();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // When a denial is permanent the user is sent to the app settings screen; its result
        // returns in onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale(m_app.getString("A5-400A27")).setTitle("LEGEE").build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen opened by AppSettingsDialog is handled; the query resumes if
        // the user granted access there.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            bGotoSettingPage = false;
            if (EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
                queryStaticMapHistory();
            }
        }
    }

    /**
     * Requests storage access when missing and sets bGotoSettingPage so resuming after the system
     * prompt does not restart the device check. EasyPermissions calls this again once all are
     * granted, and it then does nothing.
     */
    @AfterPermissionGranted(REQUEST_EXTERNAL_STORAGE)
    private void requiresStoragePermissions(){
        if (!EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
            bGotoSettingPage = true;
            EasyPermissions.requestPermissions(this, m_app.getString("A5-400A27"),
                    REQUEST_EXTERNAL_STORAGE, PERMISSIONS_STORAGE);
        }
    }

    /**
     * Finishes only when the user pressed back during a download.
     */
    private void doCheckUserCancel() {
        if (bUserCancel) {
            finish();
        }
    }

    /**
     * Adapter over recordList: getCount follows the current list, while getItem and getItemId
     * return placeholders, so listeners read recordList by position.
     */
    private class MyAdapter extends BaseAdapter {
        public MyAdapter() {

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
            // Rows are recycled with a Holder in the view tag, so every field is set again on each
            // bind.
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.item_recordlist, null);
                holder = new Holder();
                holder.statusImage = (ImageView) convertView.findViewById(R.id.statusimg);
                holder.dateTx = (TextView) convertView.findViewById(R.id.dateTx);
                holder.spentTx = (TextView) convertView.findViewById(R.id.spentTx);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            String datetime = recordList.get(nPosition).getDATETIME();
            String spenttime = recordList.get(nPosition).getSPENTTIME();
            // Status "1" shows the check icon, matching the result icon drawn for nTaskResult 1 in
            // the saved image.
            if (recordList.get(nPosition).getSTATUS().equals("1"))
                holder.statusImage.setImageResource(R.drawable.check);
            else
                holder.statusImage.setImageResource(R.drawable.cancel);
            holder.spentTx.setText(spenttime);
            holder.dateTx.setText(datetime);

            // The holder also goes on the delete icon's tag so the touch listener reads the id and
            // position of the row bound now, not the one the view was first made for.
            holder.deleteDeviceView = convertView.findViewById(R.id.delete_device);
            holder.id = (int) recordList.get(nPosition).getID();
            holder.nPosition = nPosition;
            holder.deleteDeviceView.setTag(holder);
            holder.deleteDeviceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The pressed image shows on down and the normal one on up, and only up opens
                    // the delete dialog; returning true keeps the gesture on this view.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ImageView imgView2 = (ImageView) v;

                            imgView2.setImageResource(R.drawable.remove_device_icon_p);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            ImageView imgView = (ImageView) v;

                            imgView.setImageResource(R.drawable.remove_device_icon_n);
                            Holder holder = (Holder)v.getTag();
                            deleteDevice(holder.id, holder.nPosition);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            return convertView;
        }

        class Holder {
            TextView dateTx, spentTx;
            ImageView statusImage, deleteDeviceView;
            int id;
            int nPosition;
        }

    }

    /**
     * Stores the target in nDeleteID and nDeletePosition and asks for confirmation with a blank
     * title; only the confirm button deletes.
     */
    public void deleteDevice(int id, int nPosition){
        nDeleteID = id;
        nDeletePosition = nPosition;
        final android.app.Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView cancel_text_Tx = (TextView) window.findViewById(R.id.tvTitle);
        cancel_text_Tx.setText("");
        TextView alermText = (TextView) window.findViewById(R.id.err_message);
        alermText.setText(m_app.getString("A5-100A02"));

        LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                deleteClearRecord();
            }
        });
    }

    /**
     * The row is deleted by id, then the image and list entry of that id, since the list may be
     * reloaded while the dialog is open.
     */
    public void deleteClearRecord()
    {
        // The result of deleteData is only logged.
        long nDeleteResult = recordDB.deleteData(recordDB, nDeleteID);
        Log.d("8888",  " nEffectRow= "+ nDeleteResult + " nDeleteID="+nDeleteID);

        // Only the first entry with that id is removed, together with its image; nDeletePosition
        // is not used.
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).getID() == nDeleteID) {
                recordList.get(i).deleteImage();
                recordList.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void UpdateUI() {

    }

    /**
     * Messages carry the ordinals of this enum, so reordering the constants changes which case
     * handles a given message.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        UPDATE_LIST_VIEW,
        SHOW_DOWNLOAD_HIT,
        RETRY_GET_STATIC_MAP,
        GET_NEXT_MAP,
    }

    /**
     * Redraws the record map view, which stays invisible on this screen.
     */
    public void UpdateView() {
        mapView.invalidate();
    }

    /**
     * Connects eltador to this activity: progress calls go to the activity's dialogs and the two
     * ready callbacks to the methods of the same name.
     */
    public EltadorListener eltadorListener = new EltadorListener() {
        @Override
        public void showProgress(String msg, int timeout) {
            RecordList7Activity.this.showProgress(msg, timeout);
        }

        @Override
        public void hideProgress() {
            RecordList7Activity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            RecordList7Activity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            RecordList7Activity.this.eltadorReadyForSave();
        }
    };

    /**
     * Created with the activity on the main thread, so messages sent from the background download
     * thread run their UI work there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a handler_key ordinal; any other value throws
            // ArrayIndexOutOfBoundsException.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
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
            }
        }
    };

}
