/*
 * Finds a nearby Bluetooth LE device and hands it to the connect screen. Every onResume runs
 * detectBluetooth. On its first pass it checks that an adapter exists, that it is on and, on
 * Android 12 and later, that BLUETOOTH_CONNECT is granted, and reaches bluetoothReady once all of
 * these hold. bluetoothReady starts one 10-second scan whose results fill deviceBeanList. The
 * progress timeout then allows one extra wait, reports that no device was found, or shows the
 * results. Scan callbacks, timeouts and activity results post handler_key messages to the
 * main-thread handler, which opens dialogs or the next activity, and the boolean fields record how
 * far this sequence has got.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.calverex.smart.android.ble.api.BleScanResponse;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.ble.api.ScanType;
import com.calverex.smart.home.sdk.ThingHomeSdk;

import java.util.ArrayList;

public class SearchBluetoothActivity extends EltadorAppCompatActivity {
    /**
     * Both are requested together under request code 2 on Android 12 (API S) and later, but the
     * later checks test only BLUETOOTH_CONNECT.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    ListView listView;
    TextView content;
    ImageView btnNext;
    TextView tv_select_device;
    /**
     * Stays true until the first detectBluetooth call, and only that call runs the full adapter
     * and permission check.
     */
    boolean bFirstDetectBluetooth = true;
    /**
     * Set once a scan has started and never cleared, so bluetoothReady starts at most one scan per
     * activity instance.
     */
    boolean bStartSearchBluetooth = false;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Lets an empty first timeout buy exactly one extra wait before no device is reported.
     */
    boolean bFirstTimeSearch = true;
    /**
     * Set when a permission request is made, and only then do later resumes recheck the
     * permission.
     */
    boolean bGotoAskBlePermission = false;
    Button btnStep1;
    private View viewStep2;
    private View viewStep3;
    LinearLayout search_layout;
    LinearLayout list_layout;
    /**
     * Milliseconds, used both as the scan length and as the progress timeout.
     */
    private static final int CONFIG_TIME_OUT = 10000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance is handed to doRestart and returns before super.onCreate or any
        // view setup, so no screen state is restored here.
        if( savedInstanceState != null )
        {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bluetooth);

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

        content = (TextView) findViewById(R.id.content);
        btnNext = (ImageView) findViewById(R.id.btnnext);
        search_layout = (LinearLayout) findViewById(R.id.search_layout);
        list_layout = (LinearLayout) findViewById(R.id.list_layout);
        tv_select_device = (TextView)findViewById(R.id.tv_select_device);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Clicks within 1000 ms of the last accepted click are dropped, and lastClickTime
                // moves only on an accepted click. For example, a click at 5000 is accepted, one
                // at 5600 is ignored, and one at 6100 is accepted since 1100 > 1000. Position i
                // indexes deviceBeanList directly because the adapter's getItem returns null.
                long nowtime = System.currentTimeMillis();
                if (nowtime - lastClickTime > 1000) {
                    lastClickTime = nowtime;
                    showDeviceConnectPage(deviceBeanList.get(i));
                    Log.d("EltadorAppCompatActivity", "perform click!!!");
                } else {
                    Log.d("EltadorAppCompatActivity", "click twices!!!");
                }
            }
        });
    }

    private void initEvent() {

        initToolbarEvent();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchBluetoothActivity.this, DeviceLegee7ReadyActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and other keys return false without reaching the superclass
        // handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    public void detectBluetooth()
    {
        Log.d("EltadorAppCompatActivity","藍芽checkSelfPermission=" + ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT));

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On the first pass, no adapter goes to showDeviceReadyPage, a disabled adapter asks the
        // user to turn it on, and an enabled one moves on to the permission check.
        if (bFirstDetectBluetooth)
        {
            bFirstDetectBluetooth = false;
            if (bluetoothAdapter == null)
            {
                showDeviceReadyPage();
            }
            else if (!bluetoothAdapter.isEnabled())
            {
                showOpenBluetoothMesasage();
            }
            else {
                getBlePermission();
            }
        }
        else
        {
            // Later passes act only after a permission request was made, so coming back from the
            // permission dialog or the app settings page rechecks BLUETOOTH_CONNECT. If it is
            // still denied, askUserBluetoohConnect is shown; if granted, the flow continues to
            // checkBLEOn. Without the flag, ordinary resumes do nothing.
            if(bGotoAskBlePermission)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED){
                    handler.sendEmptyMessage(handler_key.SHOW_ASK_BLUETOOTH_CONNECT.ordinal());
                }
                else {
                    checkBLEOn();
                }
            }
        }
    }

    /**
     * Fallback when no device can be scanned: with bUseWifiAdd set the WiFi setup screen opens,
     * otherwise the not-found dialog is shown.
     */
    void showDeviceReadyPage()
    {
        if( m_app.bUseWifiAdd )
        {
            Intent intent = new Intent(this, ConnectLegee7WifiActivity.class);
            startActivity(intent);
        }
        else
        {
            showNotFoundDevice();
        }

    }

    public void showNotFoundDevice()
    {
        // The builder's view is replaced by the custom layout through window.setContentView, which
        // follows show() so the custom layout is what appears. Touches outside do not close the
        // dialog, so the only way out is llSure, which leads back to the main page.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView textView = (TextView) window.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A6-100A11"));

        LinearLayout llSure= (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    /**
     * The chosen bean is stored on the app object, and its uuid is passed as the devUuid extra.
     */
    void showDeviceConnectPage( ScanDeviceBean scanDeviceBean )
    {
        m_app.scanDeviceBean = scanDeviceBean;
        String ssid = scanDeviceBean.getUuid();
        Intent intent = new Intent(this, ConnectLegee7Activity.class);
        intent.putExtra("devUuid", ssid);
        startActivity(intent);
    }

    /**
     * Asks the user to turn Bluetooth on. The message and the No path depend on bUseWifiAdd: when
     * it is set, No goes to showDeviceReadyPage, otherwise back to the main page. Yes calls
     * openBluetoothSetting.
     */
    void showOpenBluetoothMesasage()
    {
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView textView = (TextView) window.findViewById(R.id.err_message);
        if(m_app.bUseWifiAdd ) {
            textView.setText(m_app.getString("A601A09"));
        }
        else {
            textView.setText(m_app.getString("A601T05"));
        }


        initOkCancel(window);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if(m_app.bUseWifiAdd ) {
                    showDeviceReadyPage();
                }
                else
                {
                    backMainPage();
                }
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                openBluetoothSetting();
            }
        });
    }

    void openBluetoothSetting()
    {
        // On Android 12 and later this first requests the Bluetooth permissions and leaves
        // enabling the adapter to checkBLEOn after the resume recheck. Earlier versions go
        // straight to the system enable request with code 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

            bGotoAskBlePermission = true;
            ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S, 2);
        }else{
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the system enable-Bluetooth request: if accepted the scan starts, and if
        // cancelled the not-found path runs through the handler.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                bluetoothReady();
            }
            else if( resultCode == RESULT_CANCELED )
            {
                handler.sendEmptyMessage(handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
            }
        }
        else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                checkBLEOn();
            }
            else if( resultCode == RESULT_CANCELED )
            {
                handler.sendEmptyMessage(handler_key.SHOW_ASK_BLUETOOTH_CONNECT.ordinal());
            }
        }
    }

    public void checkBLEOn() {
        // On Android 12 and later the adapter may still be off after the permission step, so it is
        // enabled through request code 1, whose result comes back in onActivityResult. Below that,
        // the scan starts directly.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!bluetoothAdapter.isEnabled()){
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),1);
            }else {
                bluetoothReady();
            }
        }else{
            bluetoothReady();
        }
    }

    void getBlePermission()
    {
        // Below Android 12 no runtime Bluetooth permission is checked here, so an enabled adapter
        // leads straight to scanning.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED){
                bGotoAskBlePermission = true;
                ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S, 2);
            }else{
                bluetoothReady();
            }
        }else{
            bluetoothReady();
        }
    }

    void bluetoothReady()
    {
        // The synchronized check-then-set keeps two callers from both starting a scan.
        synchronized (this)
        {
            if( bStartSearchBluetooth )
            {
                return;
            }

            bStartSearchBluetooth = true;

            // The progress wait and the scan share the same 10000 ms limit.
            showProgress("startLeScan",CONFIG_TIME_OUT);

            ThingHomeSdk.getBleOperator().startLeScan(CONFIG_TIME_OUT, ScanType.SINGLE, new BleScanResponse() {
                @Override
                public void onResult(ScanDeviceBean scanDeviceBean) {
                    // Non-null results are collected without removing duplicates, and a null
                    // result goes to the not-found path.
                    if( scanDeviceBean != null ) {
                        SDKLog.c(" bean name=" + scanDeviceBean.getAddress() + "getDeviceType=" + scanDeviceBean.getDeviceType());
                        Log.d("EltadorAppCompatActivity", " bean name=" + scanDeviceBean.getAddress() + "getDeviceType=" + scanDeviceBean.getDeviceType());
                        addDeviceBean(scanDeviceBean);
                    }
                    else
                    {
                        handler.sendEmptyMessage(handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
                    }
                }
            });
        }
    }

    /**
     * Only restarts the progress wait for another 10000 ms. No new scan is started here, so
     * devices can come only from the scan begun in bluetoothReady.
     */
    void searchAgain()
    {
        showProgress("startLeScan",CONFIG_TIME_OUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        detectBluetooth();
    }

    @Override
    public void doProcessJobTimeout() {
        Log.d("EltadorAppCompatActivity"," SearchBluetoothActivity:doProcessJobTimeout" );
        // With no device yet, the first timeout only schedules searchAgain and leaves the scan
        // running, and the second stops the scan and reports that nothing was found. If any device
        // was found, the scan is stopped and the result is shown.
        if( deviceBeanList.size() == 0 )
        {
            if( bFirstTimeSearch )
            {
                bFirstTimeSearch = false;
                handler.sendEmptyMessage(handler_key.SEARCH_AGAIN.ordinal());
            }
            else {

                ThingHomeSdk.getBleOperator().stopLeScan();
                handler.sendEmptyMessage(handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
            }
        }
        else
        {
            ThingHomeSdk.getBleOperator().stopLeScan();
            handler.sendEmptyMessage(handler_key.SHOW_DEVICE_LIST.ordinal());
        }
    }

    public void showDeviceList()
    {
        // A single result skips the list and opens the connect screen directly. This is reached
        // only with at least one device, because doProcessJobTimeout sends SHOW_DEVICE_LIST only
        // for a non-empty list. For two or more results, the search view is hidden and the list is
        // shown.
        if( deviceBeanList.size() == 1 )
        {
            showDeviceConnectPage(deviceBeanList.get(0));
        }
        else
        {
            search_layout.setVisibility(View.INVISIBLE);
            list_layout.setVisibility(View.VISIBLE);

            // The adapter wraps the same deviceBeanList object, so later additions show after
            // notifyDataSetChanged.
            myadapter = new Myadapter(deviceBeanList);
            listView.setAdapter(myadapter);
            myadapter.notifyDataSetChanged();
        }
    }

    Myadapter myadapter;

    /**
     * Filled by scan callbacks, so a device reported twice appears twice.
     */
    ArrayList<ScanDeviceBean> deviceBeanList = new ArrayList<>();
    public void addDeviceBean( ScanDeviceBean scanDeviceBean )
    {
        SDKLog.c(" bean name=" + scanDeviceBean.getAddress() + "getDeviceType=" + scanDeviceBean.getDeviceType());
        Log.d("EltadorAppCompatActivity"," bean name=" + scanDeviceBean.getAddress() + "getDeviceType=" + scanDeviceBean.getDeviceType());
        deviceBeanList.add(scanDeviceBean);
    }

    /**
     * Opens this app's system settings page, where the user can grant the permission by hand.
     * Because the flag is still set, the next resume rechecks it.
     */
    public void gotoAppSettingPage()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Shown when BLUETOOTH_CONNECT is still denied. No follows the same bUseWifiAdd choice as
     * showOpenBluetoothMesasage, and Yes opens the app settings page.
     */
    public void askUserBluetoohConnect()
    {
        AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView textView = (TextView) window.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A203A02"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if(m_app.bUseWifiAdd ) {
                    showDeviceReadyPage();
                }
                else
                {
                    backMainPage();
                }
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                gotoAppSettingPage();
            }
        });
    }

    /**
     * Caches the row's TextView, looked up on first use, so recycled rows skip findViewById.
     */
    class Holder {
        View view;
        TextView textView;

        public Holder(View view) {
            this.view = view;
        }

        public TextView getTextView() {
            if (textView == null) {
                textView = (TextView) view.findViewById(R.id.device_name);
            }
            return textView;
        }
    }

    class Myadapter extends BaseAdapter {
        ArrayList<ScanDeviceBean> softList;

        public Myadapter( ArrayList<ScanDeviceBean> list ) {
            super();
            softList = list;
        }

        @Override
        public int getCount() {
            return softList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row's Holder from its tag, and builds the label from the device uuid.
         */
        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            Holder holder;
            if (cv == null) {
                cv = LayoutInflater.from(SearchBluetoothActivity.this).inflate(R.layout.device_bean_item, null);
                holder = new Holder(cv);
                cv.setTag(holder);
            } else {
                holder = (Holder) cv.getTag();
            }

            ScanDeviceBean scanDeviceBean = softList.get(position);
            String ssid = scanDeviceBean.getUuid();
            SDKLog.c("MAC Address ssid=" + ssid);
            // Colons are removed and the last four characters kept, so "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF" and shows as "HBT_LEGEE-EEFF". A uuid with fewer than four characters
            // after stripping makes substring throw.
            String macNoColon = ssid.replace(":","");

            SDKLog.c("MAC Address 拿掉: ssid=" + macNoColon);
            String foundDeviceName = macNoColon.substring(macNoColon.length()- 4 );
            SDKLog.c("MAC Address foundDeviceName=" + foundDeviceName);
            String deviceName = "HBT_LEGEE-"+foundDeviceName;
            holder.getTextView().setText(deviceName);


            return cv;
        }
    }

    /**
     * Each message carries an ordinal as msg.what, which is decoded with values(), so a what value
     * not taken from this enum would throw.
     */
    private enum handler_key {
        SHOW_DEVICE_NOT_FOUND,
        SHOW_DEVICE_LIST,
        SHOW_ASK_BLUETOOTH_CONNECT,
        SEARCH_AGAIN
    }

    /**
     * Created with the no-argument Handler constructor while the activity is being constructed, so
     * it is bound to the main thread's Looper. Scan callbacks and timeouts post here so that
     * dialogs and navigation run on the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            handler_key key =  handler_key.values()[msg.what];

            switch (key)
            {
                case SHOW_DEVICE_NOT_FOUND:
                    showDeviceReadyPage();
                    break;
                case SHOW_DEVICE_LIST:
                    showDeviceList();
                    break;
                case SEARCH_AGAIN:
                    searchAgain();
                    break;
                case SHOW_ASK_BLUETOOTH_CONNECT:
                    askUserBluetoohConnect();
                    break;
            }
        }
    };
}
