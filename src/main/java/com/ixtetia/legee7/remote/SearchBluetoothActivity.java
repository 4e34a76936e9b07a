/*
 * Listing and pairing run in one flow on the main thread. On the first resume, Bluetooth
 * permissions and Bluetooth being on are checked, then a scan runs under a progress timer while
 * addDevice fills deviceList. When the timer ends, the scan stops and the list appears. A tap
 * stops any scan, builds matchDevice and polls its check every half second until it finishes or
 * the pairing timer runs out. Both end in matchDeviceFinished. bSearching and matchDevice are the
 * shared state that tells doProcessJobTimeout which of the two timers ended.
 */
package com.ixtetia.legee7.remote;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.R;

import java.util.ArrayList;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

/**
 * Adds a window robot of the model picked on SelectEltadorActivity (m_app.eltadorAddModel): a
 * Bluetooth scan lists the devices around, and the one the user taps is paired: linked, checked
 * to be a robot of that model (heartbeat and model reply), saved to the robot list and unlinked
 * again. Then the robot list shows.
 */
public class SearchBluetoothActivity extends EltadorAppCompatActivity {
    /**
     * Needed from Android 12 and asked for together. onRequestPermissionsResult goes on only when
     * every result in the answer is granted.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    /**
     * The request codes tell onActivityResult and onRequestPermissionsResult which request an
     * answer belongs to.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 2;
    /**
     * 10000 ms, so a 10 s scan; it goes to showProgress, and its end reaches doProcessJobTimeout.
     */
    private static final int SEARCH_TIME_OUT = 10000;
    /**
     * Link, notifications and model check: three model queries of 3 s each, and the reconnects.
     */
    private static final int MATCH_TIME_OUT = 30000;
    /**
     * 500 ms between checks, so within MATCH_TIME_OUT of 30000 ms the check runs at most about 60
     * times before the timer ends the pairing.
     */
    private static final int MATCH_CHECK_INTERVAL = 500;

    TextView content;
    TextView tv_select_device;
    LinearLayout search_layout;
    LinearLayout list_layout;
    ListView listView;
    Myadapter myadapter;

    /**
     * Backs the adapter and the row index of a tap; addDevice keeps one entry per address.
     */
    ArrayList<BleDevice> deviceList = new ArrayList<>();
    Ble<BleDevice> ble;
    /**
     * Lets the Bluetooth check run only on the first resume, so coming back from the permission
     * dialog or the enable-Bluetooth screen does not start it again.
     */
    boolean bFirstDetectBluetooth = true;
    /**
     * True only between a scan that started and stopSearch; it stops a second scan from starting
     * and picks the timeout branch.
     */
    boolean bSearching = false;
    /**
     * Non-null only while a pairing runs; taps are ignored then, and a timeout ends the pairing
     * instead of the search.
     */
    WindowEltador matchDevice = null;
    /**
     * Tied to the main looper, so checkMatchRunnable runs on the same thread as taps and
     * matchDeviceFinished.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is not rebuilt from its saved state; doRestart handles it and
        // nothing below runs.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bluetooth);

        // BLEManager gives the BLE library the application context.
        BLEManager.getInstance();
        // Must come after BLEManager.getInstance(), whose constructor creates the library instance
        // this fetches.
        ble = Ble.getInstance();

        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A601A07"));
        tv_select_device.setText(m_app.getString("A601A11"));
    }

    public void initView() {
        initToolbarView();
        content = findViewById(R.id.content);
        tv_select_device = findViewById(R.id.tv_select_device);
        search_layout = findViewById(R.id.search_layout);
        list_layout = findViewById(R.id.list_layout);
        listView = findViewById(R.id.list_view);
        // The vacuum flow's "robot not ready" page has no part here.
        findViewById(R.id.btnnext).setVisibility(View.GONE);
        myadapter = new Myadapter();
        listView.setAdapter(myadapter);
    }

    private void initEvent() {
        initToolbarEvent();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap within 1000 ms of the last accepted one, or during a pairing, is ignored,
                // so a double tap builds only one device.
                long nowtime = System.currentTimeMillis();
                if (nowtime - lastClickTime > 1000 && matchDevice == null) {
                    lastClickTime = nowtime;
                    matchDevice(deviceList.get(i));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bFirstDetectBluetooth) {
            bFirstDetectBluetooth = false;
            // With no Bluetooth adapter the not-found dialog shows, and closing it finishes the
            // screen.
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                showNotFoundDevice();
            } else {
                getBlePermission();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan and any pending poll; a pairing still in progress is unlinked and
        // dropped.
        stopSearch();
        handler.removeCallbacksAndMessages(null);
        if (matchDevice != null) {
            matchDevice.stopDevice();
            matchDevice = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Only RESULT_OK from the system's enable request starts the scan; a refusal ends with
            // the not-found dialog.
            if (resultCode == RESULT_OK) {
                startSearch();
            } else {
                showNotFoundDevice();
            }
        }
    }

    /**
     * From Android 12 scanning, linking and asking to turn Bluetooth on need the Bluetooth
     * permissions; before, the location permission that SelectEltadorActivity asks for.
     */
    void getBlePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            // The answer arrives in onRequestPermissionsResult, which then calls checkBLEOn.
            ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S, REQUEST_BLUETOOTH_PERMISSION);
        } else {
            checkBLEOn();
        }
    }

    void checkBLEOn() {
        if (BLEManager.getInstance().isBLEReady()) {
            startSearch();
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            // Any denied permission ends with the dialog. An empty result array passes the loop
            // and goes on to checkBLEOn.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showNotFoundDevice();
                    return;
                }
            }
            checkBLEOn();
        }
    }

    /**
     * Scans for SEARCH_TIME_OUT ms; each device found is listed once.
     */
    void startSearch() {
        if (bSearching) {
            return;
        }
        // startScan's return tells whether the scan began and becomes bSearching, so a scan that
        // fails to start never counts as searching.
        bSearching = ble.startScan(new BleScanCallback<BleDevice>() {
            @Override
            public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
                addDevice(device);
            }
        });
        if (!bSearching) {
            showNotFoundDevice();
            return;
        }
        // The timer covers the whole scan; results keep arriving through addDevice until it ends.
        showProgress("startScan", SEARCH_TIME_OUT);
    }

    void stopSearch() {
        if (bSearching) {
            bSearching = false;
            ble.stopScan();
        }
    }

    public void addDevice(BleDevice device) {
        // Scan callbacks repeat for the same device, so the address is compared with each listed
        // one. A device reported three times gives one row.
        for (BleDevice listed : deviceList) {
            if (listed.getBleAddress().equals(device.getBleAddress())) {
                return;
            }
        }
        deviceList.add(device);
        myadapter.notifyDataSetChanged();
    }

    /**
     * Runs on the progress timer's thread when the search or the pairing has run out of time.
     */
    @Override
    public void doProcessJobTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pairing is checked first; matchDevice calls stopSearch, so bSearching is already
                // false by then.
                if (matchDevice != null) {
                    matchDeviceFinished(false);
                } else if (bSearching) {
                    stopSearch();
                    showDeviceList();
                }
            }
        });
    }

    public void showDeviceList() {
        // A scan that found nothing shows the not-found dialog instead of an empty list.
        if (deviceList.size() == 0) {
            showNotFoundDevice();
            return;
        }
        search_layout.setVisibility(View.INVISIBLE);
        list_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the model choice once the user has read it.
     */
    public void showNotFoundDevice() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        // The content view is replaced only after show(), once the dialog's window exists.
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView textView = window.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A6-100A11"));
        initOk(window);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
    }

    /**
     * The robot is made with the model the user picked; the check that it is one runs on the
     * robot (doMatchInitDevice) and is read until it finishes.
     */
    void matchDevice(BleDevice scanDevice) {
        stopSearch();
        String sName = scanDevice.getBleName();
        // A device that reports no name is named after the full model string of the model being
        // added.
        if (sName == null || sName.length() == 0) {
            sName = WindowEltador.getFullModelString(m_app.eltadorAddModel);
        }
        // Made for the chosen model with the scanned address; bleDevice is set so the link goes to
        // that address.
        matchDevice = WindowEltadorManager.getInstance().createDevice(m_app.eltadorAddModel, sName, scanDevice.getBleAddress());
        matchDevice.bleDevice = new BleDevice(scanDevice.getBleAddress(), sName);
        // 30 s timer; if the check has not finished by then, doProcessJobTimeout ends the pairing
        // as failed.
        showProgressText(m_app.getString("A608B01"), MATCH_TIME_OUT);
        matchDevice.doMatchInitDevice();
        // The first check runs 500 ms after the robot-side check begins.
        handler.postDelayed(checkMatchRunnable, MATCH_CHECK_INTERVAL);
    }

    Runnable checkMatchRunnable = new Runnable() {
        @Override
        public void run() {
            // A poll still queued after matchDeviceFinished cleared matchDevice does nothing.
            if (matchDevice == null) {
                return;
            }
            // For example, a check that finishes 1.7 s after the tap is seen at the fourth check,
            // at 2.0 s.
            if (matchDevice.isCheckDeviceFinish()) {
                matchDeviceFinished(matchDevice.isMatchDeviceSuccess());
            } else {
                handler.postDelayed(this, MATCH_CHECK_INTERVAL);
            }
        }
    };

    /**
     * A paired robot is saved and unlinked, and the robot list shows it; it is linked again when
     * the user opens it.
     */
    void matchDeviceFinished(boolean bSuccess) {
        // The poll is cancelled and matchDevice cleared before anything else, so neither the poll
        // nor the timer ends the same pairing twice, and taps are accepted again.
        handler.removeCallbacks(checkMatchRunnable);
        hideProgress();
        WindowEltador device = matchDevice;
        matchDevice = null;
        if (bSuccess) {
            WindowEltadorManager.getInstance().addDevice(device);
        }
        // Unlinked on both outcomes; a failed robot is not saved.
        device.stopDevice();
        if (bSuccess) {
            backMainPage();
        } else {
            // After a failure the list stays, so the user can tap another device.
            showMessage(m_app.getString("A606A03"));
        }
    }

    /**
     * Keeps the row's name view in the row's tag, so a reused row needs no new lookup.
     */
    class Holder {
        TextView textView;

        public Holder(View view) {
            textView = view.findViewById(R.id.device_name);
        }
    }

    class Myadapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no id of their own; the position stands in.
            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            Holder holder;
            // A recycled row keeps its inflated layout and Holder; only its text is reset below.
            if (cv == null) {
                cv = LayoutInflater.from(SearchBluetoothActivity.this).inflate(R.layout.device_bean_item, null);
                holder = new Holder(cv);
                cv.setTag(holder);
            } else {
                holder = (Holder) cv.getTag();
            }
            BleDevice device = deviceList.get(position);
            String sName = device.getBleName();
            // A null name shows the address alone; otherwise the name and the address are
            // separated by two spaces.
            holder.textView.setText(sName != null ? sName + "  " + device.getBleAddress() : device.getBleAddress());
            return cv;
        }
    }
}
