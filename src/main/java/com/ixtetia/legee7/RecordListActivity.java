/*
 * Lists the active device's saved cleaning records, lets the user delete one after a confirm
 * dialog, and downloads new records from the device. When the base class reaches doMainJob,
 * storage permission is checked and a query command is sent to the device. A successful history
 * reply is split into 40-byte entries, and entries whose map serial is not yet saved are offered
 * for download. Downloads run one at a time through eltador: each eltadorReadyForNextTask renders
 * a PNG, inserts a database row, marks the serial saved and starts the next index. Screen updates
 * from these paths are posted to handler by key.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.gizwits.opensource.appkit.utils.HexStrUtils;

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
 * nDownloadIndex and recordInfoList are shared across the download chain: saveCleanRecord advances
 * the index, and startDownloadNextRecord may then read it on a newly started thread.
 */
public class RecordListActivity extends NoShowDialogBaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Built in onCreate with handler, mapView and the current device; it reports back through
     * eltadorListener.
     */
    Eltador eltador;
    /**
     * Kept invisible; it is handed to eltador, and UpdateView only invalidates it.
     */
    CMapView mapView;
    TextView toolbar_title;
    ListView listView;

    private MyAdapter adapter;
    RecordDB recordDB;
    /**
     * Rows for the active device's MAC, trimmed to at most ten by deleteOutOfdayRecord; the
     * adapter and item clicks index it directly by list position.
     */
    ArrayList<CleanRecord> recordList;
    /**
     * Both permissions must be held before the history query is sent; every check below passes
     * this whole array.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final int REQUEST_EXTERNAL_STORAGE = 124;
    private static int QUERY_STATIC_MAP = 16;
    /**
     * Serial number sent with the history query command in queryStaticMapHistory.
     */
    private static int ASK_STATIC_MAP = 18;
    /**
     * Compared with info.nCleanMode in generateCleanRecordBitmap to pick a label key and icon; any
     * other value draws neither.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;
    /**
     * Size in bytes of one entry in the history reply; entries start at byte offset 4.
     */
    final int RECORD_LENGTH = 40;
    /**
     * Set by deleteDevice before its dialog opens; -1 means no row has been chosen.
     */
    int nDeleteID = -1;
    int nDeletePosition = -1;
    /**
     * Cleared when a history reply arrives.
     */
    boolean bWaitingUserCommand = false;
    int nWaitingUserCommand = -1;
    int nWaitingUserCommandID = -1;
    /**
     * Position in recordInfoList of the entry being downloaded; reset to 0 when a reply is parsed
     * and incremented after each successful save.
     */
    int nDownloadIndex = 0;
    /**
     * Set once a history reply has been parsed, after which doMainJob no longer sends the query.
     */
    boolean bDownloadFinish = false;
    /**
     * Set before the detail page opens so that the next onResume skips restarting the device check
     * once.
     */
    boolean bGotoDetailPage = false;
    /**
     * True while a permission request is pending, and onResume returns early while it is set;
     * cleared on grant or on return from the settings screen.
     */
    boolean bGotoSettingPage = false;
    /**
     * Set per record in saveCleanRecord: the first becomes the PNG file name, the second the date
     * text drawn and stored.
     */
    String sImageRecodeTime = "";
    String sDataRecodeTime = "";

    /**
     * Entries from the latest reply whose map serial was not yet saved, in reply order.
     */
    ArrayList<RecordInfoObj> recordInfoList = new ArrayList<RecordInfoObj>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance calls doRestart and returns before building any views.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(RecordListActivity.this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordlist);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mapView = findViewById(R.id.recordMapView);
        // Hidden; the view is only passed to eltador below.
        mapView.setVisibility(View.INVISIBLE);
        // Called before the Eltador constructor reads this.mLEGEEDevice, so that step must stay
        // after it.
        initDevice();
        eltador = new Eltador(handler, mapView, this.mLEGEEDevice);
        eltador.setListener(eltadorListener);
        listView = findViewById(R.id.recordlist);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(m_app.getString("A5-100C01"));

        recordDB = new RecordDB(RecordListActivity.this);
        // Trimmed before the adapter is attached, so the list never shows more than ten rows.
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                long currentTime = System.currentTimeMillis();

                // Clicks within 1000 ms of the last accepted one are dropped: accepted at 5000, a
                // click at 5800 (gap 800) returns, one at 6100 (gap 1100) opens the page.
                if(currentTime - lastClickTime > 1000){
                    lastClickTime = currentTime;
                } else {
                    return;
                }

                Log.d("8888", "perform click!!!");
                bGotoDetailPage = true;
                // The record's database ID travels as a long under the "id" extra.
                long nID = recordList.get(position).getID();
                Intent send_intent = new Intent(RecordListActivity.this, RecordActivity.class);
                send_intent.putExtra("id", nID);
                startActivity(send_intent);
            }

        });
    }

    // Callbacks from Eltador
    public EltadorListener eltadorListener = new EltadorListener() {

        // Each callback forwards to the activity method with the same name.
        @Override
        public void showProgress(String string, final int timeout) {
            RecordListActivity.this.showProgress(string, timeout);
        }

        @Override
        public void hideProgress() {
            RecordListActivity.this.hideProgress();
        }

        @Override
        public void eltadorReadyForNextTask() {
            RecordListActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {
            RecordListActivity.this.eltadorReadyForSave();
        }

    };

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity. msg.what must be a handler_key ordinal, because values()[msg.what] indexes the
     * enum array directly.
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
                case SHOW_DOWNLOAD_HIT:
                    showDownloadHitDialog();
                    break;
                case UPDATE_VIEW:
                    UpdateView();
                    break;
                case UPDATE_LIST_VIEW:
                    updateLiteView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the first ten entries in the order the database returned them, then deletes the image
     * and database row of each remaining one. With 13 records, indices 0–9 stay and 10–12 are
     * removed; lists of ten or fewer return unchanged.
     */
    public void deleteOutOfdayRecord() {
        if (recordList.size() < 11)
            return;
        ArrayList<CleanRecord> foutofDeayRecords = new ArrayList<CleanRecord>();
        ArrayList<CleanRecord> fRecords = new ArrayList<CleanRecord>();
        for (int i = 0; i < recordList.size(); i++) {
            CleanRecord record = recordList.get(i);
            if (i < 10) {
                fRecords.add(record);
            } else {
                foutofDeayRecords.add(record);
            }
        }
        recordList = fRecords;
        for (int i = 0; i < foutofDeayRecords.size(); i++) {
            CleanRecord record = foutofDeayRecords.get(i);
            record.deleteImage();
            recordDB.deleteData(recordDB, record.getID());
        }
    }

    /**
     * The database row is deleted first; the in-memory entry and its image are removed only if an
     * entry with that ID is still listed, and otherwise only the database delete happens.
     */
    public void deleteClearRecord() {
        int nEffectRow = recordDB.deleteData(recordDB, nDeleteID);
        Log.d("8888", " nEffectRow= " + nEffectRow + " nDeleteID=" + nDeleteID);
        // The row is looked up by nDeleteID, because the list may be reloaded or reordered
        // while the dialog is open.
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
     * Ordinals are the message codes, so reordering these changes meaning: UPDATE_VIEW is 0,
     * UPDATE_UI 1, UPDATE_LIST_VIEW 2, SHOW_DOWNLOAD_HIT 3.
     */
    private enum handler_key {
        UPDATE_VIEW, UPDATE_UI, UPDATE_LIST_VIEW, SHOW_DOWNLOAD_HIT
    }

    public void UpdateView() {
        mapView.invalidate();
    }

    /**
     * Stores the chosen record's ID and position and shows a confirm dialog; nothing is removed
     * unless llSure is tapped, and removal uses only the stored ID.
     */
    public void deleteDevice(int nID, int nPosition) {
        nDeleteID = nID;
        nDeletePosition = nPosition;
        // The builder gets a placeholder EditText, and the window content is replaced with
        // alert_confirm after show().
        final Dialog dialog = new AlertDialog.Builder(RecordListActivity.this).setView(new EditText(RecordListActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView code = window.findViewById(R.id.tvTitle);
        code.setText("");
        TextView msg = window.findViewById(R.id.err_message);
        msg.setText(m_app.getString("A5-100A02"));
        LinearLayout llNO = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
                deleteClearRecord();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the detail page consumes the flag and skips the device check once.
        if (bGotoDetailPage) {
            bGotoDetailPage = false;
            return;
        }
        if (bGotoSettingPage) {
            return;
        }
        // Otherwise each resume restarts the base class's view-state sequence from the network
        // status check.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("8888", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // A device that comes online gets a subscribe action posted to handlerNice.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("8888", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("8888", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        // A device that goes offline gets a disconnect action posted.
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("8888", " deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("8888", " MainControlActivity:deviceIsReadyForControl");
        // eltador receives the current device before the base class continues.
        eltador.setDevice(this.mLEGEEDevice);
        super.deviceIsReadyForControl();
    }

    @Override
    protected void deviceNotReadyForControl() {
        Log.d("8888", " MainControlActivity:deviceNotReadyForControl");
        // Records a control failure and lets the base class refresh the screen.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    private void UpdateUI() {
        // Acts only in Get_Device_Status; because every successful data reply posts UPDATE_UI, the
        // first reply in that state moves the view to Check_Device_Owner.
        if (view_state == Control_View_State.Get_Device_Status) {
            doHideProgress();
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Failed results are only logged, with no state change and no UPDATE_UI message.
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            Log.d("8888", "MainControlActivity::didReceiveData" + dataMap.toString());
            // Runs before the two checks below and before data_user_command_binary is read.
            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result, device, dataMap, sn);
            if (this.isCleanRecordHistoryUpdate()) {
                bWaitingUserCommand = false;
                hideProgress();
                // Parsing the history reply may post SHOW_DOWNLOAD_HIT.
                processRecordHistory(data_user_command_binary);
            }
            if (this.isAskStaticMapDataUpdate()) {
                // Map data replies are handed to eltador while a download runs.
                eltador.addStaticMapData(data_user_command_binary);
            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        } else {
            Log.d("8888", "MainControlActivity::didReceiveData error= " + result);
        }
    }

    /**
     * Byte 2 gives the entry count as unsigned (0–255), and entries are read from offset 4 in
     * 40-byte blocks until the count is met or a block would pass the end. For length 124 and
     * count 3, offsets 4, 44 and 84 fit (84+40=124); at length 120 only two are read. Null or
     * length ≤ 2 gives count 0, and recordInfoList keeps its earlier contents.
     */
    public void processRecordHistory(byte[] data) {
        bDownloadFinish = true;
        int nRecordCount = (data != null && data.length > 2) ? (data[2] & 0x00ff) : 0;
        byte[] block = new byte[RECORD_LENGTH];

        if (nRecordCount > 0) {
            recordInfoList = new ArrayList<RecordInfoObj>();
            int nOffset = 4;
            for (int i = 0; i < nRecordCount && nOffset + RECORD_LENGTH <= data.length; i++) {
                System.arraycopy(data, nOffset, block, 0, RECORD_LENGTH);
                RecordInfoObj robj = new RecordInfoObj(block);
                nOffset += RECORD_LENGTH;
                // The serial is formatted in decimal with Locale.ENGLISH to form the saved-serial
                // key; entries already saved are skipped.
                Boolean bSaved = m_app.CheckIsSaved(mLEGEEDevice.macAddress, String.format(Locale.ENGLISH, "%d", robj.nMapSN));
                if (bSaved) {
                    Log.d("8888", " saveCleanRecord: %d is saved" + robj.nMapIndex);
                } else {
                    recordInfoList.add(robj);
                }

            }
        }
        // The download prompt appears only when at least one unsaved entry remains.
        nDownloadIndex = 0;
        if (recordInfoList.size() > 0) {
            handler.sendEmptyMessage(handler_key.SHOW_DOWNLOAD_HIT.ordinal());
        }
    }

    /**
     * Reuses the inherited dialog field, creating it only the first time. Confirming starts the
     * download at nDownloadIndex, which is 0 after a parse; declining leaves recordInfoList for
     * later.
     */
    private void showDownloadHitDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(RecordListActivity.this).setView(new EditText(RecordListActivity.this)).create();
            dialog.setCanceledOnTouchOutside(false);
        }

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout llNO = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        TextView msg = window.findViewById(R.id.err_message);
        msg.setText(m_app.getString("A5-100A03"));
        llNO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The isShowing check keeps a second tap after cancel from starting another
                // download.
                if (dialog.isShowing()) {
                    dialog.cancel();
                    startDownloadNextRecord();
                }
            }
        });
    }

    @Override
    public void doMainJob() {
        Log.d("8888", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        if (!bDownloadFinish) {
            if (EasyPermissions.hasPermissions(RecordListActivity.this, PERMISSIONS_STORAGE)) {
                queryStaticMapHistory();
            } else {
                requiresStoragePermissions();
            }
        }
    }

    /**
     * nDownloadIndex must be below recordInfoList's size, since get throws otherwise. Called from
     * the prompt and from a new thread started in saveCleanRecord.
     */
    public void startDownloadNextRecord() {
        RecordInfoObj robj = recordInfoList.get(nDownloadIndex);
        Log.d("8888", " startDownloadNextRecord nDownloadIndex=" + nDownloadIndex);
        eltador.addCleanRecordConfigData(robj);
    }

    /**
     * Sends the query as the bytes of "1A88" tagged with serial ASK_STATIC_MAP, with a progress
     * indicator using timeout 10000.
     */
    public void queryStaticMapHistory() {
        showProgress("Query Record history", 10000);
        mLEGEEDevice.sendCommandWithSN("user_command", HexStrUtils.hexStringToBytes("1A88"), ASK_STATIC_MAP);
    }

    // eltadorListener interface method
    public void eltadorReadyForSave() {
        Log.d("8888", " eltadorReadyForSave ");
    }

    // eltadorListener interface method
    public void eltadorReadyForNextTask() {
        // A record is saved only when eltador holds a static map. The record saved is the one at
        // nDownloadIndex.
        if (eltador.isbHasStaticMap()) {
            RecordInfoObj info = recordInfoList.get(nDownloadIndex);
            saveCleanRecord(info);
        }
    }

    // calculate and save bitmap
    public void saveCleanRecord(RecordInfoObj info) {
        Log.d("8888", "saveCleanRecord");
        int nTaskResult = info.nTaskResult;
        int nMapSN = info.nMapSN;
        sImageRecodeTime = info.getSaveNameString();
        sDataRecodeTime = info.getWorkDateTimeString();

        // The path is built from sImageRecodeTime, so it must be set on the lines just above
        // first.
        String tmp = getOutputMediaFile();
        Bitmap bitmapShare = null;
        bitmapShare = generateCleanRecordBitmap(info);

        if (tmp == null || bitmapShare == null) {
            showSaveRecoredError();
            return;
        }
        File tmppngFile = saveBitmapToFile(tmp, bitmapShare);
        if (tmppngFile == null) {
            showSaveRecoredError();
            return;
        }
        CleanRecord record = new CleanRecord();
        record.setAREA(m_app.getScanAreaString(info.fCleanArea));
        record.setLOCATION(tmppngFile.getAbsolutePath());
        record.setSTATUS(String.valueOf(nTaskResult));
        // nWorkMin appears only when above zero: 0 and 45 give "45" plus the seconds unit, 3 and 5
        // give "3" plus the minutes unit, then "5" plus the seconds unit.
        int hour = info.nWorkMin;
        int min = info.nWorkSec;
        String str = "";
        if (hour > 0) {
            str += hour + getString(R.string.time_min_unit);
        }
        str += min + getString(R.string.time_sec_unit);
        record.setSPENTTIME(str);
        record.setMAC(mLEGEEDevice.macAddress);
        record.setMAPCODE(String.valueOf(nMapSN));
        record.setDATETIME(sDataRecodeTime);

        // Marking the serial saved after the insert makes the next history reply skip this entry.
        recordDB.insertData(recordDB, record);
        m_app.saveMapSN(mLEGEEDevice.macAddress, String.valueOf(nMapSN));
        nDownloadIndex++;
        // With entries left, the next download starts on a background thread; the list refresh is
        // posted either way.
        if (recordInfoList.size() > nDownloadIndex) {
            new Thread(new Runnable() {
                public void run() {
                    startDownloadNextRecord();
                }
            }).start();
            handler.sendEmptyMessage(handler_key.UPDATE_LIST_VIEW.ordinal());
            Log.d("8888", "saveCleanRecord >>");
        } else {
            handler.sendEmptyMessage(handler_key.UPDATE_LIST_VIEW.ordinal());
            Log.d("8888", "saveCleanRecord finish >>");
        }
    }

    /**
     * Reloads from the database and trims to ten before notifying the adapter.
     */
    public void updateLiteView() {
        recordList = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.macAddress);
        deleteOutOfdayRecord();
        adapter.notifyDataSetChanged();
    }

    /**
     * One-button alert built the same way as the confirm dialogs, using the alert_msg layout.
     */
    public void showSaveRecoredError() {
        Log.d("8888", " showSaveRecoredError");
        final Dialog dialog = new AlertDialog.Builder(RecordListActivity.this)
                .setView(new EditText(RecordListActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = window.findViewById(R.id.err_message);
        msg.setText(m_app.getString("A5-400A27"));
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    public String getOutputMediaFile() {
        // Only proceed when external storage is mounted
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return null;
        }
        // Images go to the shared public Pictures directory; if it is missing and mkdirs fails,
        // null is returned.
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!appDir.exists()) {
            if (!appDir.mkdirs()) {
                return null;
            }
        }

        // The name is only sImageRecodeTime plus ".png", so two records with the same save name
        // write to the same file.
        String imageFileName = sImageRecodeTime + ".png";
        return appDir.getPath() + File.separator + imageFileName;
    }

    /**
     * Composes a 1080×1440 ARGB image: the background scaled to full size, the map scaled into a
     * 900×900 square, then text and mode icon at fixed coordinates. Returns null when eltador has
     * no bitmap.
     */
    public Bitmap generateCleanRecordBitmap(RecordInfoObj info) {
        Bitmap hstaticmap = eltador.getSaveBitmap();
        if (hstaticmap == null)
            return null;

        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.map_share_bkg);
        Bitmap resultBP = Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBP);
        Paint paint = new Paint();
        canvas.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()), new Rect(
                0, 0, resultBP.getWidth(), resultBP.getHeight()), paint);
        // The background is recycled as soon as it is drawn, since it is not used again.
        background.recycle();

        // The map square spans x 90–990 and y 260–1160.
        canvas.drawBitmap(hstaticmap, new Rect(0, 0, hstaticmap.getWidth(), hstaticmap.getHeight()), new Rect(90,
                260, 90 + 900, 260 + 900), paint);
        String sCleanTime = "";
        int hour = info.nWorkMin;
        int min = info.nWorkSec;
        if (hour > 0) {
            sCleanTime += hour + getString(R.string.time_min_unit);
        }
        sCleanTime += min + getString(R.string.time_sec_unit);
        paint.setColor(0xff333333);
        paint.setTextSize(36);
        // Clean area
        canvas.drawText(m_app.getScanAreaString(info.fCleanArea), 228, 1265, paint);
        // Clean time
        canvas.drawText(sCleanTime, 658, 1265, paint);
        // Date time
        canvas.drawText(sDataRecodeTime, 390, 280, paint);
        // Stays -1 and the code stays empty for unknown modes, and the checks below then skip the
        // label and icon.
        int bitmapResource = -1;
        String sCleanModeCode = "";
        switch (info.nCleanMode) {
            case CLEAN_MODE_STANDARD:
                sCleanModeCode = "A500T01";
                bitmapResource = R.drawable.talent_mode_standard_n;
                break;
            case CLEAN_MODE_STRONG:
                sCleanModeCode = "A500T02";
                bitmapResource = R.drawable.talent_mode_strong_n;
                break;
            case CLEAN_MODE_ECO:
                sCleanModeCode = "A500T03";
                bitmapResource = R.drawable.talent_mode_eco_n;
                break;
            case CLEAN_MODE_PET:
                sCleanModeCode = "A500T04";
                bitmapResource = R.drawable.talent_mode_pet_n;
                break;
            case CLEAN_MODE_KITCHEN:
                sCleanModeCode = "A500T05";
                bitmapResource = R.drawable.talent_mode_kitchen_n;
                break;
            case CLEAN_MODE_POLISH:
                sCleanModeCode = "A500T06";
                bitmapResource = R.drawable.talent_mode_polish_n;
                break;
            case CLEAN_MODE_RUG:
                sCleanModeCode = "A500T07";
                bitmapResource = R.drawable.talent_mode_dry_clean_n;
                break;
            case CLEAN_MODE_CUSTOMER:
                sCleanModeCode = "A500T08";
                bitmapResource = R.drawable.talent_mode_customer_n;
                break;
            default:
                break;
        }
        if (sCleanModeCode.length() > 0) {
            // Clean Mode
            canvas.drawText(m_app.getString(sCleanModeCode), 228, 1338, paint);
        }
        if (bitmapResource != -1) {
            Bitmap cleanMode = BitmapFactory.decodeResource(getResources(), bitmapResource);
            // The mode icon is scaled into a 57×57 square at (150, 1298), left of the mode label.
            canvas.drawBitmap(cleanMode, new Rect(0, 0, cleanMode.getWidth(), cleanMode.getHeight()), new Rect(
                    150, 1298, 150 + 57, 1298 + 57), paint);
            cleanMode.recycle();
        }
        return resultBP;
    }

    /**
     * Returns the File only when compress reports success; a missing file or IO error is logged
     * and gives null. The quality value 90 has no effect for lossless PNG.
     */
    public File saveBitmapToFile(String sImagePath, Bitmap bitmapShare) {
        File pictureFile = new File(sImagePath);
        // write image
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            boolean bWritten = bitmapShare.compress(Bitmap.CompressFormat.PNG, 90, fos);
            // The stream is closed before the compress result is checked.
            fos.close();
            if (!bWritten) {
                Log.d("SAVE", "Error writing file: " + sImagePath);
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
            return null;
        }
        // The File is returned only when the write succeeded. Otherwise null is returned.
        return pictureFile;
    }

    /**
     * Queries only if both storage permissions are now held, since a grant may cover just one of
     * them.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (EasyPermissions.hasPermissions(RecordListActivity.this, PERMISSIONS_STORAGE)) {
            bGotoSettingPage = false;
            queryStaticMapHistory();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // On permanent denial, a dialog leads to app settings; the return arrives in
        // onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(m_app.getString("A5-400A27"))
                    .setTitle("LEGEE")
                    .build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied and
        // to the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from app settings clears the flag and queries if storage access was granted
        // there.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            bGotoSettingPage = false;
            if (EasyPermissions.hasPermissions(RecordListActivity.this, PERMISSIONS_STORAGE)) {
                queryStaticMapHistory();
            }
        }
    }

    /**
     * Sets bGotoSettingPage before requesting so the onResume after the system dialog does not
     * restart the device check. EasyPermissions calls this again once everything is granted, when
     * the check finds both permissions held and nothing more happens.
     */
    @AfterPermissionGranted(REQUEST_EXTERNAL_STORAGE)
    private void requiresStoragePermissions() {
        if (!EasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
            bGotoSettingPage = true;
            EasyPermissions.requestPermissions(this, m_app.getString("A5-400A27"),
                    REQUEST_EXTERNAL_STORAGE, PERMISSIONS_STORAGE);
        }
    }

    /**
     * Rows map one to one onto recordList by position; getCount follows its current size.
     */
    private class MyAdapter extends BaseAdapter {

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
        public View getView(int nPosition, View view, ViewGroup parent) {
            Holder holder;
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.item_recordlist, null);
                holder = new Holder();
                holder.statusImage = view.findViewById(R.id.statusimg);
                holder.dateTx = view.findViewById(R.id.dateTx);
                holder.spentTx = view.findViewById(R.id.spentTx);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            String datetime = recordList.get(nPosition).getDATETIME();
            String spents = recordList.get(nPosition).getSPENTTIME();
            // Status "1" shows the check icon, and any other status shows the cancel icon.
            if (recordList.get(nPosition).getSTATUS().equals("1")) {
                holder.statusImage.setImageResource(R.drawable.check);
            } else {
                holder.statusImage.setImageResource(R.drawable.cancel);
            }
            holder.spentTx.setText(spents);
            holder.dateTx.setText(datetime);

            // ID and position are rewritten on every bind and the holder is set as the delete
            // icon's tag, so a recycled row deletes the record it now shows.
            holder.deleteDeviceView = view.findViewById(R.id.delete_device);
            holder.id = (int) recordList.get(nPosition).getID();
            holder.nPosition = nPosition;
            holder.deleteDeviceView.setTag(holder);
            holder.deleteDeviceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int motionEventAction = motionEvent.getAction();
                    switch (motionEventAction) {
                        // Down shows the pressed icon; up restores it and opens the delete dialog.
                        // Returning true consumes every touch on the icon.
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) view).setImageResource(R.drawable.remove_device_icon_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView) view).setImageResource(R.drawable.remove_device_icon_n);
                            Holder obj = (Holder) view.getTag();
                            deleteDevice(obj.id, obj.nPosition);
                            break;
                    }
                    return true;
                }
            });
            return view;
        }

        /**
         * One per inflated row, stored as the row's tag; id and nPosition change on each bind.
         */
        class Holder {
            ImageView statusImage;
            TextView dateTx;
            TextView spentTx;
            ImageView deleteDeviceView;
            int id;
            int nPosition;
        }

        public MyAdapter() {
        }

    }
}
