/*
 * Re-sends Wi-Fi credentials to an already bound device and, where the device supports it, keeps a
 * short list of backup networks for it. The user enters an SSID and password. The button handler
 * posts RESUME_CONFIG to the message handler. That message either starts Wi-Fi activation at once,
 * if the device is reachable over local Bluetooth, or first connects over BLE and polls with
 * retries. On activation success, onConfigSucceed reads the device's stored "WifiList" property,
 * merges the new network into wifiDict, and writes the list back before showing the success
 * dialog. A separate location and Bluetooth permission flow uses request codes 1, 2, 100 and 1315
 * to route results back through onActivityResult and onRequestPermissionsResult.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.NetUtils;
import com.calverex.smart.android.ble.api.BleScanResponse;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.ble.api.ScanType;
import com.calverex.smart.android.ble.builder.BleConnectBuilder;
import com.calverex.smart.android.device.api.IPropertyCallback;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IMultiModeActivatorListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.api.wifibackup.api.IThingWifiBackup;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiBean;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiResultBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for the re-configuration screen. Every step after a button press runs as a message on
 * the handler field, keyed by handler_key ordinals.
 */
public class WifiReConfigActivity extends EltadorDeviceModuleBaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String LOGCAT = "WifiReConfigActivity";

    /**
     * SSID and password taken from the form in nextSetp. connectWifi, processWifiList and
     * saveHotSpot all read these, so they must be set before any of those runs.
     */
    private String workWifi, workWifipwd;
    /**
     * Request code for the fine-location runtime request. onRequestPermissionsResult only inspects
     * results carrying this code.
     */
    private static final int REQUEST_CODE_SETTING = 100;
    public WifiInfo wifiInfo;
    ImageView btnNext;
    EditText editWifi, editWifipwd;

    /**
     * Used both as the activator's timeout and as the progress timeout in connectWifi, in
     * milliseconds (100 seconds).
     */
    private static final int WIFI_CONFIG_TIME_OUT = 100000;
    SharedPreferences spf;
    /**
     * Starts as Model_LEGEE7 and may be replaced in onCreate. Its ordinal is the first field
     * written by saveHotSpot.
     */
    public LEGEE.LegeeModel legeeModel;
    /**
     * True until the first detectBluetooth call. Later calls skip the adapter checks and only
     * re-check the connect permission when bGotoAskBlePermission is set.
     */
    boolean bFirstDetectBluetooth = true;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Guard checked and set inside the synchronized block in bluetoothReady, so only one LE scan
     * is started. Nothing in this class resets it.
     */
    boolean bStartSearchBluetooth = false;
    boolean bFirstTimeSearch = true;
    /**
     * Set just before the Android 12+ Bluetooth permission request. This lets a later
     * detectBluetooth call re-check BLUETOOTH_CONNECT and either ask again or continue to
     * checkBLEOn.
     */
    boolean bGotoAskBlePermission = false;

    /**
     * Runtime permissions requested together, with request code 2, on Android 12 (S) and later,
     * where BLE scanning and connecting need them.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    private static final int CONFIG_TIME_OUT = 100000;
    /**
     * Progress timeout in milliseconds while the backup list or device properties are being saved.
     */
    private static final int SAVE_TIME_OUT = 10000;
    TextView tv_content;
    /**
     * Counts BLE reconnection checks. It is reset to 0 in resumeConfig and whenever the device is
     * found locally online. checkConnectDevice gives up once it exceeds 3.
     */
    int nRetryConnectCount = 0;
    /**
     * Scan result whose UUID matched the active device, stored by addDeviceBean before
     * CONNECT_TO_DEVICE is posted.
     */
    ScanDeviceBean scanDeviceBean = null;
    /**
     * Consulted only by doProcessJobTimeout, so its value decides whether a progress timeout
     * triggers a BLE connection check.
     */
    Wifi_Config_State wifiConfigState = Wifi_Config_State.Wifi_Config_None;

    boolean bAddForBackupWifi = false;
    boolean bSupportBackupWifi = false;
    /**
     * Ordered backup networks as ssid/password pairs. After processWifiList it holds at most three
     * entries, with the newest last.
     */
    ArrayList<BackupWifiBean> wifiDict = new ArrayList<>();

    /**
     * Same networks keyed by SSID. processWifiList removes case-insensitive SSID matches before
     * adding the new entry.
     */
    public HashMap<String, String> saveWifiDict = new HashMap<>();
    /**
     * Backup manager bound in onCreate to the active device's id. saveBackupWifi pushes wifiDict
     * through it.
     */
    IThingWifiBackup wifiBackupManager;

    /**
     * Message keys for the handler. Messages carry ordinal() as what, and handleMessage maps it
     * back with values()[what], so reordering or inserting constants changes what in-flight and
     * newly posted messages mean.
     */
    private enum handler_key {
        START_SCAN_WIFI,
        STOP_SCAN_WIFI,
        SHOW_DEVICE_NOT_FOUND,
        SHOW_DEVICE_LIST,
        SHOW_ASK_BLUETOOTH_CONNECT,
        CONNECT_TO_DEVICE,
        SEARCH_AGAIN,
        CHECK_DEVICE_CONNECTION,
        CONNECT_AGAIN,
        RESUME_CONFIG,
        CONNECT_TO_WIFI
    }


    /**
     * Progress of the configuration. Only Wifi_Config_Connect_Device_BLE changes behaviour, in
     * doProcessJobTimeout; the other assignments record how far the flow got.
     */
    enum Wifi_Config_State {
        Wifi_Config_None,
        Wifi_Config_Connect_Device_BLE,  // after start connect to device, can only call connect ble.
        Wifi_Config_Wifi,
        Wifi_Config_Wifi_Fail,
        Wifi_Config_Wifi_Success,
        Wifi_Config_Connect_Device_BLE_Fail,
        Wifi_Config_Connect_Device_BLE_Success,
        Wifi_Config_Done
    }


    /**
     * A non-null savedInstanceState means the process or activity was recreated. The code hands
     * off to EltadorAppCompatActivity.doRestart and returns before any setup runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        SDKLog.c("WifiReConfigActivity onCreate >>");
        setContentView(R.layout.activity_wifi_re_config);

        // Both "set" preferences and m_app are assigned here. m_app must be set before
        // initLanguage and every later step that reads strings or device state from it.
        spf = getSharedPreferences("set", Context.MODE_PRIVATE);
        m_app = (EltadorApplication) getApplication();
        legeeModel = LEGEE.LegeeModel.Model_LEGEE7;

        // The D7 check runs first, so if both isAddLegeeD7 and isAddLegeeD8 are true the model
        // becomes Model_LEGEED7.
        if (m_app.isAddLegeeD7()) {
            legeeModel = LEGEE.LegeeModel.Model_LEGEED7;
        } else if (m_app.isAddLegeeD8()) {
            legeeModel = LEGEE.LegeeModel.Model_LEGEED8;
        }

        // Assumes m_app.activeLEGEEDevice and its deviceBean are non-null. The same device id is
        // used by resumeConfig, connectToDeviceByBLE and connectWifi.
        wifiBackupManager = ThingHomeSdk.getWifiBackupManager(
                m_app.activeLEGEEDevice.deviceBean.devId);

        // initView must run before initEvent and initLanguage, because both use the views it looks
        // up.
        initView();
        initEvent();
        initLanguage();
        LocationManager locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        // With GPS off, a confirm dialog is shown instead of requesting permission. Cancelling
        // finishes the activity. Confirming opens location settings with request code 1315, and
        // onActivityResult then asks for fine location if it is still missing.
        boolean canUseGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!canUseGps) {
            // 提示用户必须打开GPS精确位置权限，然后才能开启wifi配置
            final Dialog dialog = new AlertDialog.Builder(this).setView(
                    new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView err_message = (TextView) window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A203A01"));

            initOkCancel(window);
            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    finish();
                }
            });
            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1315);
                }
            });
        } else {
            // GPS is already on, so only the fine-location permission is checked. A denial comes
            // back through onRequestPermissionsResult with REQUEST_CODE_SETTING.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            }
        }
    }

    /**
     * Fills all visible texts from m_app's string table. With large fonts enabled, the message and
     * content views are set to 17.
     */
    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A9900T08"));

        editWifi.setHint(m_app.getString("A9900T04"));
        editWifipwd.setHint(m_app.getString("A800T03"));

        tv_content.setText(m_app.getString("A9900T09"));
        TextView err_message = (TextView) findViewById(R.id.err_message);
        // The message view scrolls, so long localized texts stay readable within the fixed layout.
        err_message.setMovementMethod(new ScrollingMovementMethod());
        err_message.setText(m_app.getString("A9900T06"));

        if (m_app.isSupportBigFontSize()) {
            err_message.setTextSize(17);
            tv_content.setTextSize(17);
        }
    }

    public void initView() {
        initToolbarView();
        btnNext = findViewById(R.id.btnnext);
        editWifi = findViewById(R.id.edit_wifi);
        editWifipwd = findViewById(R.id.edit_wifipwd);
        // The password field uses the visible-password variation, so the typed characters are not
        // masked.
        editWifipwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        tv_content = findViewById(R.id.tv_content);
    }

    private void initEvent() {
        initToolbarEvent();
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses within 1000 ms of the last accepted one are ignored, so one tap cannot
                // start the configuration twice. lastClickTime is shared with the base class.
                long now = System.currentTimeMillis();
                if (now - lastClickTime > 1000L) {
                    lastClickTime = now;
                    nextSetp();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from location settings. It refills the SSID
        // and resets the password field, so a password typed before leaving is cleared.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        wifiManager.getConnectionInfo();
        workWifi = NetUtils.getCurentWifiSSID(this);
        // Android reports "<unknown ssid>" when the current SSID cannot be read, for example
        // without location access. The field is then left empty for the user to type.
        if (workWifi.contains("<unknown ssid>")) {
            workWifi = "";
            editWifi.setText("");
        } else {
            editWifi.setText(NetUtils.getCurentWifiSSID(this));
        }

        if (m_app.isDebugMode()) {
            editWifipwd.setText("YOUR_WIFI_PASSWORD");
        } else {
            editWifipwd.setText("");
        }
    }

    /**
     * Reads the form and starts the flow. The SSID is taken as typed, while the password is
     * trimmed, so a password of only spaces counts as empty.
     */
    protected void nextSetp() {
        workWifi = editWifi.getText().toString();
        workWifipwd = editWifipwd.getText().toString().trim();
        if (TextUtils.isEmpty(workWifi)) {
            Toast.makeText(this, m_app.getString("A603T01"), Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty password is allowed only after the user confirms in a dialog, for example for
        // an open network. Both paths end by posting RESUME_CONFIG.
        if (TextUtils.isEmpty(workWifipwd)) {
            final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView title = (TextView) window.findViewById(R.id.tvTitle);
            title.setText("");

            TextView err_message = (TextView) window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A603A04"));

            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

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
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    handler.sendEmptyMessage(handler_key.RESUME_CONFIG.ordinal());
                }
            });
        } else {
            handler.sendEmptyMessage(handler_key.RESUME_CONFIG.ordinal());
        }
    }

    /**
     * Back finishes the activity. Any other key returns false without calling super, so it is
     * reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        super.onSucceed(requestCode, grantPermissions);
        handler.sendEmptyMessage(handler_key.STOP_SCAN_WIFI.ordinal());
    }

    /**
     * Request code 1 is the system Bluetooth-enable dialog: OK starts scanning and cancel shows
     * the not-found dialog. Code 2 continues to checkBLEOn or asks the user to grant access in
     * settings. Code 1315 is the return from location settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                bluetoothReady();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handler.sendEmptyMessage(handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                checkBLEOn();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handler.sendEmptyMessage(handler_key.SHOW_ASK_BLUETOOTH_CONNECT.ordinal());
            }
        } else if (requestCode == 1315) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            }
        }
    }

    /**
     * Only the fine-location request (code 100) is checked. An empty result array, which happens
     * when the request is interrupted, is treated as a denial and passed to onFailed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_SETTING) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                List<String> deniedPermissions = new ArrayList<String>();
                deniedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                onFailed(requestCode, deniedPermissions);
            }
        }
    }

    /**
     * Picks one of two dialogs. If hasAlwaysDeniedPermission reports no rationale, confirming
     * opens this app's system settings page, since asking again would show nothing. Otherwise
     * confirming requests the permission again. Cancelling in either dialog finishes the activity.
     */
    @Override
    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        if (hasAlwaysDeniedPermission(this, deniedPermissions)) {
            final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView title = (TextView) window.findViewById(R.id.tvTitle);
            title.setText("");

            TextView err_message = (TextView) window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A606A03"));

            initOkCancel(window);
            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    finish();
                }
            });
            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            });
        } else {
            final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView title = (TextView) window.findViewById(R.id.tvTitle);
            title.setText("");

            TextView err_message = (TextView) window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A203A01"));

            initOkCancel(window);

            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    finish();
                }
            });
            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    requestPermission();
                }
            });
        }
    }

    /**
     * Returns true as soon as any listed permission has no rationale to show. That is the case
     * after "don't ask again", and also when the permission was never requested. An empty list
     * returns false.
     */
    public boolean hasAlwaysDeniedPermission(@NonNull Activity activity,
            @NonNull List<String> deniedPermissions) {
        for (String deniedPermission : deniedPermissions) {
            if (!shouldShowRationalePermissions(activity, deniedPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any permission should show a rationale. Below Android M it returns false, as
     * runtime permissions do not exist there. An object that is neither an Activity nor a support
     * or platform Fragment leaves rationale false for every permission.
     */
    static boolean shouldShowRationalePermissions(@NonNull Object object,
            @Size(min = 1) @NonNull String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        boolean rationale = false;
        for (String permission : permissions) {
            if (object instanceof Activity) {
                rationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) object, permission);
            } else if (object instanceof Fragment) {
                rationale = ((Fragment) object).shouldShowRequestPermissionRationale(permission);
            } else if (object instanceof android.app.Fragment) {
                rationale = ((android.app.Fragment) object).shouldShowRequestPermissionRationale(
                        permission);
            }
            if (rationale) {
                return true;
            }
        }
        return false;
    }


    /**
     * Asks for fine location with REQUEST_CODE_SETTING. Any exception from the request is printed
     * and swallowed, leaving the flow waiting for the user.
     */
    public void requestPermission() {
        try {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_SETTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // GPS ok next, check Bluetooth
    public void detectBluetooth() {

        Log.d(LOGCAT, "藍芽checkSelfPermission=" + ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT));
        // The adapter is fetched on every call. checkBLEOn later relies on this field being set.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bFirstDetectBluetooth) {
            bFirstDetectBluetooth = false;

            // A null adapter means the phone has no Bluetooth, which ends in the not-found dialog.
            if (bluetoothAdapter == null) {
                // 设备不支持蓝牙
                showDeviceReadyPage();
            } else if (!bluetoothAdapter.isEnabled()) {
                showOpenBluetoothMesasage();
            } else {
                getBlePermission();
            }
        } else if (bGotoAskBlePermission) {
            // On a later call, for example after the user returns from the permission prompt, a
            // denied BLUETOOTH_CONNECT leads to the settings dialog. A granted one moves on to
            // checkBLEOn.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_DENIED) {
                // 拒绝授权，显示询问用户授权界面
                handler.sendEmptyMessage(handler_key.SHOW_ASK_BLUETOOTH_CONNECT.ordinal());
            } else {
                checkBLEOn();
            }
        }
    }

    /**
     * Delegates directly, so every not-found path shows the same single-button dialog that returns
     * to the main page.
     */
    void showDeviceReadyPage() {
        showNotFoundDevice();
    }

    public void showNotFoundDevice() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A605A02"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    /**
     * The bean is also placed on m_app, so ConnectLegee7Activity can read the full scan result
     * along with the UUID extra.
     */
    void showDeviceConnectPage(ScanDeviceBean scanDeviceBean) {
        m_app.scanDeviceBean = scanDeviceBean;
        Intent intent = new Intent(this, ConnectLegee7Activity.class);
        intent.putExtra("devUuid", scanDeviceBean.getUuid());
        startActivity(intent);
    }

    /**
     * Message text and the cancel target both depend on m_app.bUseWifiAdd. With it set, cancelling
     * shows the not-found dialog; otherwise it goes back to the main page. Confirming calls
     * openBluetoothSetting.
     */
    void showOpenBluetoothMesasage() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView) window.findViewById(R.id.tvTitle);
        title.setText("");

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        if (m_app.bUseWifiAdd)
            err_message.setText(m_app.getString("A601A09"));
        else
            err_message.setText(m_app.getString("A601T05"));

        initOkCancel(window);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                if (m_app.bUseWifiAdd)
                    showDeviceReadyPage();
                else
                    backMainPage();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                openBluetoothSetting();
            }
        });
    }

    /**
     * On Android 12+ the runtime permissions are requested first, with code 2, and the flag is set
     * for detectBluetooth. Older versions show the system enable dialog, and its answer arrives in
     * onActivityResult with code 1.
     */
    void openBluetoothSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 直接请求授权
            bGotoAskBlePermission = true;
            ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S, 2);
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Precondition: bluetoothAdapter was set by detectBluetooth. On Android 12+ the adapter may
     * still be off after permission is granted, so the enable dialog is shown first. Below S it
     * goes straight to scanning.
     */
    public void checkBLEOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 1);
            } else {
                bluetoothReady();
            }
        } else {
            bluetoothReady();
        }
    }


    /**
     * Reached only when the adapter exists and is enabled. On Android 12+ without
     * BLUETOOTH_CONNECT it requests both permissions. In every other case it starts scanning.
     */
    void getBlePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_DENIED) {
                // 直接请求授权
                bGotoAskBlePermission = true;
                ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S, 2);
            } else {
                bluetoothReady();
            }
        } else {
            bluetoothReady();
        }
    }

    void bluetoothReady() {

        // The flag check and set happen under the activity's monitor, so concurrent callers start
        // at most one scan.
        synchronized (this) {
            if (bStartSearchBluetooth)
                return;

            bStartSearchBluetooth = true;
            showProgress("startLeScan", 100000);

            // Scans for up to 100000 ms in single mode. Each non-null result goes to
            // addDeviceBean, which ignores everything but the active device. A null result shows
            // the not-found dialog through the handler.
            ThingHomeSdk.getBleOperator().startLeScan(100000, ScanType.SINGLE, new BleScanResponse() {
                @Override
                public void onResult(ScanDeviceBean bean) {
                    if (bean != null) {
                        SDKLog.c(" bean name=" + bean.getAddress() + "getDeviceType=" + bean.getDeviceType());
                        Log.d(LOGCAT, " bean name=" + bean.getAddress() + "getDeviceType=" + bean.getDeviceType());
                        addDeviceBean(bean);
                    } else {
                        handler.sendEmptyMessage(
                                handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
                    }
                }
            });
        }
    }

    void searchAgain() {
        showProgress("startLeScan", 100000);
    }


    /**
     * Compares the scanned UUID with the active device's UUID, exact and case-sensitive. On a
     * match it stops the scan and posts CONNECT_TO_DEVICE. Non-matching beans are only logged.
     */
    public void addDeviceBean(final ScanDeviceBean scanDeviceBean) {
        SDKLog.c(" bean name=" + scanDeviceBean.getAddress() + "getDeviceType="
                        + scanDeviceBean.getDeviceType());
        Log.d(LOGCAT, " bean name=" + scanDeviceBean.getAddress() + "getDeviceType="
                + scanDeviceBean.getDeviceType());
        String activeDevUUID = m_app.activeLEGEEDevice.deviceBean.getUuid();
        if (scanDeviceBean.getUuid().compareTo(activeDevUUID) == 0) {
            // add current device
            this.scanDeviceBean = scanDeviceBean;

            // stop scan, connect to this device
            ThingHomeSdk.getBleOperator().stopLeScan();
            handler.sendEmptyMessage(handler_key.CONNECT_TO_DEVICE.ordinal());
        }
    }

    /**
     * Shown when Bluetooth access was refused. It uses the alert_confirm layout without
     * initOkCancel. Cancel follows the same bUseWifiAdd rule as showOpenBluetoothMesasage, and
     * confirm opens this app's settings page.
     */
    public void askUserBluetoohConnect() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView) window.findViewById(R.id.tvTitle);
        title.setText("");

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A203A02"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                if (m_app.bUseWifiAdd)
                    showDeviceReadyPage();
                else
                    backMainPage();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                gotoAppSettingPage();
            }
        });
    }

    public void gotoAppSettingPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }


    /**
     * Serializes wifiDict as newline-separated "ssid/password" lines, for example
     * "Home/abc\nOffice/xyz", and stores them as the device's "WifiList" property. Success and
     * error both hide progress and show the success dialog, so a failed save is only logged.
     */
    void saveWifiToProperty() {
        DeviceBean deviceBean = m_app.bindDeviceBean;
        IThingDevice mDevice = ThingHomeSdk.newDeviceInstance(deviceBean.getDevId());
        SDKLog.c("12345 saveWifiToProperty getDevId=" + deviceBean.getDevId());

        // An empty wifiDict produces an empty string, which clears the stored list.
        String sList = "";
        for (BackupWifiBean item : wifiDict) {
            if (sList.length() > 0)
                sList += "\n";
            sList += item.ssid + "/" + item.passwd;
        }

        SDKLog.c("12345 saveWifiToProperty  count=" + wifiDict.size());

        showProgress(m_app.getString("A606T01"), SAVE_TIME_OUT);
        mDevice.saveDeviceProperty("WifiList", sList, new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                SDKLog.c("12345 saveDeviceProperty  onError =" + errorMessage);
                hideProgress();
                showWifiConfigSuccess();
            }

            @Override
            public void onSuccess() {
                SDKLog.c("12345 saveDeviceProperty  onSuccess =");
                hideProgress();
                showWifiConfigSuccess();
            }
        });
    }

    /**
     * Merges the form's network into wifiDict. Entries with the same SSID, ignoring case, are
     * removed. If three or more remain, only the entries at index 1 and 2 are kept. The new entry
     * is appended last. Example: [A,B,C] plus D gives [B,C,D]. [A,B,C] plus b gives [A,C,b].
     */
    void processWifiList() {
        String ssid = workWifi;
        String passwd = workWifipwd;
        BackupWifiBean newItem = new BackupWifiBean();
        newItem.ssid = ssid;
        newItem.passwd = passwd;

        // check exist
        ArrayList<BackupWifiBean> newList = new ArrayList<>();
        for (BackupWifiBean item : wifiDict) {
            if (item.ssid.compareToIgnoreCase(ssid) == 0) {
                // same ssid
                saveWifiDict.remove(item.ssid);
            } else {
                newList.add(item);
            }
        }

        wifiDict.clear();
        if (newList.size() >= 3) {
            // remove first, keep last two
            wifiDict.add(newList.get(1));
            wifiDict.add(newList.get(2));
        } else {
            wifiDict.addAll(newList);
        }

        wifiDict.add(newItem);
        // Keeps the SSID map in step with the list. A same-SSID entry was removed in the loop
        // above, so the map holds the new password under the newly typed SSID.
        saveWifiDict.put(ssid, passwd);

        SDKLog.c("12345 processWifiList  wifiDict =" + wifiDict.toString());
        SDKLog.c("12345 processWifiList  saveWifiDict =" + saveWifiDict.keySet().toString());
    }

    /**
     * Pushes wifiDict to the backup manager, building it from the form first if it is empty.
     * Success or error then continues to saveWifiToProperty, so the property write happens in both
     * cases.
     */
    void saveBackupWifi() {
        DeviceBean deviceBean = m_app.bindDeviceBean;
        IThingDevice device = ThingHomeSdk.newDeviceInstance(deviceBean.getDevId());

        if (wifiDict.size() == 0) {
            processWifiList();
        }

        showProgress(m_app.getString("A606T01"), SAVE_TIME_OUT);
        IThingDataCallback<BackupWifiResultBean> callback
                = new IThingDataCallback<BackupWifiResultBean>() {
            @Override
            public void onSuccess(BackupWifiResultBean bean) {
                hideProgress();
                saveWifiToProperty();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                hideProgress();
                saveWifiToProperty();
            }
        };
        wifiBackupManager.setBackupWifiList(wifiDict, callback);
    }

    /**
     * Writes the "Info" property as "model ordinal,wifi-add flag,ssid,password", for example
     * "1,0,Home,secret" for the second model without wifi-add. Either callback then returns to the
     * main activity.
     */
    void saveHotSpot() {
        DeviceBean deviceBean = m_app.bindDeviceBean;
        IThingDevice device = ThingHomeSdk.newDeviceInstance(deviceBean.getDevId());
        String ssid = workWifi;
        String passwd = workWifipwd;
        legeeModel.ordinal();
        int bUseWifiAdd = m_app.bUseWifiAdd ? 1 : 0;
        String sValue = String.format(Locale.ENGLISH, "%d,%d,%s,%s",
                legeeModel.ordinal(), bUseWifiAdd, ssid, passwd);
        SDKLog.c("12345 saveHotSpot  ssid =" + ssid);

        device.saveDeviceProperty("Info", sValue, new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                SDKLog.c("12345 saveHotSpot  onError =" + errorMessage);
                backMain();
            }

            @Override
            public void onSuccess() {
                SDKLog.c("12345 saveHotSpot  onSuccess =");
                backMain();
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance and closes the activities
     * above it, instead of starting a new copy.
     */
    void backMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Single-button dialog that, when confirmed, returns to the main page. It is shown after
     * saving succeeds or fails, and when the device has no Wi-Fi backup support.
     */
    public void showWifiConfigSuccess() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A607T01"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    public void resumeConfig() //use the wifi  password to connect the  legee7d and make it  work
    {
        // If the device is already reachable over local BLE, Wi-Fi activation starts at once.
        // Otherwise the state is set to Wifi_Config_Connect_Device_BLE before connecting, so
        // doProcessJobTimeout will poll the connection.
        boolean bLocalOnline = ThingHomeSdk.getBleManager().isBleLocalOnline(
                m_app.activeLEGEEDevice.deviceBean.getDevId());
        if (bLocalOnline) {
            // can setup local ble mode directly
            nRetryConnectCount = 0;
            handler.sendEmptyMessage(handler_key.CONNECT_TO_WIFI.ordinal());
        } else {
            // first connect Ble, then start config network
            nRetryConnectCount = 0;
            wifiConfigState = Wifi_Config_State.Wifi_Config_Connect_Device_BLE;
            handler.sendEmptyMessage(handler_key.CONNECT_TO_DEVICE.ordinal());
        }

    }

    /**
     * Starts a BLE connection to the active device with a 5000 ms progress. The result is not
     * reported here; checkConnectDevice later decides by querying isBleLocalOnline.
     */
    public void connectToDeviceByBLE() {
        showProgressText(m_app.getString("A601A07"), 5000);
        ArrayList<BleConnectBuilder> bleBuilders = new ArrayList<>();
        BleConnectBuilder bleBuilder = new BleConnectBuilder();
        bleBuilder.setDevId(m_app.activeLEGEEDevice.deviceBean.getDevId());
        bleBuilders.add(bleBuilder);

        ThingHomeSdk.getBleManager().connectBleDevice(bleBuilders);
    }

    /**
     * Sends the SSID and password to the active device through the multi-mode activator, with the
     * same 100000 ms limit as the progress. Success stores the returned bean through
     * onConfigSucceed; failure shows the not-found dialog.
     */
    public void connectWifi() {
        wifiConfigState = Wifi_Config_State.Wifi_Config_Wifi;
        showProgressText(m_app.getString("A606T01"), WIFI_CONFIG_TIME_OUT);

        MultiModeActivatorBean multiModeActivatorBean = new MultiModeActivatorBean(null);
        multiModeActivatorBean.devId = m_app.activeLEGEEDevice.deviceBean.getDevId();
        multiModeActivatorBean.ssid = workWifi;
        multiModeActivatorBean.pwd = workWifipwd;
        multiModeActivatorBean.timeout = WIFI_CONFIG_TIME_OUT;   // 配网超时时间

        IMultiModeActivatorListener listener = new IMultiModeActivatorListener() {
            @Override
            public void onSuccess(DeviceBean devResp) {
                Log.d(LOGCAT, " startWifiEnable  激活 Wi-Fi，连接云端成功");
                hideProgress();
                // onConfigSucceed runs before the state becomes Wifi_Config_Wifi_Success, so
                // anything it starts sees Wifi_Config_Wifi.
                onConfigSucceed(devResp);
                wifiConfigState = Wifi_Config_State.Wifi_Config_Wifi_Success;
            }

            @Override
            public void onFailure(int code, String msg, Object handle) {
                Log.d(LOGCAT, " startWifiEnable 激活 Wi-Fi，连接云端失败");
                hideProgress();
                onConfigFailed();
            }
        };
        ThingHomeSdk.getActivator().newMultiModeActivator().startWifiEnable(multiModeActivatorBean,
                listener);
    }

    /**
     * The returned bean replaces m_app.bindDeviceBean, which the save methods use for the device
     * id. Without backup support the success dialog is shown directly.
     */
    public void onConfigSucceed(DeviceBean device) {
        m_app.bindDeviceBean = device;

        if (m_app.activeLEGEEDevice.isSupportWifiBackup()) {
            bAddForBackupWifi = false;
            bSupportBackupWifi = true;
            // The saved list is read first, so the new network joins it instead of replacing it.
            ThingHomeSdk.newDeviceInstance(device.getDevId()).getDeviceProperty(new IPropertyCallback<Map>() {
                @Override
                public void onError(String code, String error) {
                    // If the stored list cannot be read, the merge starts from whatever wifiDict
                    // already holds, and that result is written back.
                    processWifiList();
                    saveWifiToProperty();
                }

                @Override
                public void onSuccess(Map map) {
                    String sList = (String) map.get("WifiList");
                    if (sList != null) {
                        // Each line is split at the first "/" only, so a password such as "a/b"
                        // stays intact. Lines without a "/" are skipped.
                        for (String data : sList.split("\n")) {
                            String[] wifiData = data.split("/", 2);
                            if (wifiData.length == 2) {
                                BackupWifiBean item = new BackupWifiBean();
                                item.ssid = wifiData[0];
                                item.passwd = wifiData[1];
                                wifiDict.add(item);
                                saveWifiDict.put(item.ssid, item.passwd);
                            }
                        }
                    }
                    processWifiList();
                    saveWifiToProperty();
                }
            });
        } else {
            showWifiConfigSuccess();
        }
    }

    /**
     * Shown when Wi-Fi activation reports failure. Its only button returns to the main page.
     */
    public void onConfigFailed() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A605A02"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    /**
     * Only acts while a BLE connection is pending. In that state it posts CHECK_DEVICE_CONNECTION;
     * in any other state the timeout is ignored.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d(LOGCAT, " WifiReConfigActivity:doProcessJobTimeout");
        switch (wifiConfigState) {
            case Wifi_Config_Connect_Device_BLE:
                handler.sendEmptyMessage(handler_key.CHECK_DEVICE_CONNECTION.ordinal());
                break;
            default:
                break;
        }
    }

    // only for connect Bluetooth
    public void checkConnectDevice() {
        Log.d(LOGCAT, " WifiReConfigActivity:checkConnectDevice");

        // Trace of the retry count: resumeConfig sets it to 0 and connects. Checks raise it to 1,
        // 2 and 3, each starting another connect. The fourth failed check makes it 4, which
        // exceeds 3 and ends in the not-found dialog. That gives four BLE connection attempts in
        // all.
        hideProgress();
        // retry 3 time to connect ble
        boolean bLocalOnline = ThingHomeSdk.getBleManager().isBleLocalOnline(
                m_app.activeLEGEEDevice.deviceBean.getDevId());
        if (bLocalOnline) {
            nRetryConnectCount = 0;
            handler.sendEmptyMessage(handler_key.CONNECT_TO_WIFI.ordinal());
        } else if (++nRetryConnectCount > 3) {
            wifiConfigState = Wifi_Config_State.Wifi_Config_Connect_Device_BLE_Fail;
            handler.sendEmptyMessage(handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
        } else {
            handler.sendEmptyMessage(handler_key.CONNECT_TO_DEVICE.ordinal());
        }
    }


    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity. All flow steps run there in posting order.
     */
    Handler handler = new Handler() {
        private TextView dialog_name;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Assumes what is a handler_key ordinal. Any other value would index outside values().
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case RESUME_CONFIG:
                    resumeConfig();
                    break;
                case CONNECT_TO_DEVICE:
                    // connect ble
                    connectToDeviceByBLE();
                    break;
                case CONNECT_TO_WIFI:
                    // connect wifi
                    connectWifi();
                    break;
                case CHECK_DEVICE_CONNECTION:
                    checkConnectDevice();
                    break;
                case SHOW_DEVICE_NOT_FOUND:
                    showDeviceReadyPage();
                    break;
                case SEARCH_AGAIN:
                    searchAgain();
                    break;
                case SHOW_ASK_BLUETOOTH_CONNECT:
                    askUserBluetoohConnect();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Input filter that drops every whitespace character from inserted text, so pasting "my wifi"
     * inserts "mywifi". Text made only of whitespace inserts nothing.
     */
    InputFilter filter = new InputFilter() {
        @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            String string = "";
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!Character.isWhitespace(c)) {
                    string += c;
                }
            }
            return string;
        }
    };
}
