/*
 * Collects the Wi-Fi name and password a device should join, prefills them, and hands them to the
 * next setup screen. onResume fills the fields from the phone's current SSID, from a network
 * picked in the list screen, and from a per-SSID password map stored in the "set" preferences. The
 * list icon asks for fine-location permission; on grant, the handler opens the list screen, and
 * the chosen SSID returns through onActivityResult. The next button validates the fields and
 * confirms an empty password. It then saves the pair under "mypass", "workWifi" and "workWifipwd"
 * before starting the following activity.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.CommonModule.GosDeploy;
import com.gizwits.opensource.appkit.ConfigModule.GosAirlinkReadyActivity;
import com.gizwits.opensource.appkit.ConfigModule.GosModeListActivity;
import com.gizwits.opensource.appkit.utils.NetUtils;
import com.ixtetia.legee7.draw.PublicDef;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * D7 Wifi Settings
 */
public class AddLegee7MachineActivity extends EltadorConfigModuleBaseActivity {
    /**
     * Log tag used by isWifiSupport24G.
     */
    public static final String LOGCAT = "8888";
    /**
     * Request code sent with the location permission request and reused for the settings dialog
     * shown after a permanent denial.
     */
    private static final int REQUEST_CODE_SETTING = 100;

    ImageView btnNext;
    EditText editWifi;
    EditText editWifipwd;
    CheckBox cbRemeberPwd;
    ImageView mainImagee;
    List<String> modeList;
    SharedPreferences spf;
    static int modeNum;
    /**
     * SSID returned from the list screen; once set, every later onResume shows it instead of the
     * current connection.
     */
    String selectWifi;
    private ArrayList<ScanResult> wifiList;
    Boolean bHitNoPassOneTime = false;

    private ImageView ivWifiList;
    private CheckBox cbLaws;

    /**
     * Set to the current SSID in onResume and to the field contents in nextSetp; toSoftApReady and
     * toAirlinkReady write it and workWifipwd to preferences.
     */
    private String workWifi;
    private String workWifipwd;
    private android.app.AlertDialog create;
    public WifiInfo wifiInfo;

    Handler handler = new Handler(){

        private TextView dialog_name;
        private android.app.AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // msg.what must be a handler_key ordinal, because values()[msg.what] throws for any
            // other number.
            handler_key key = handler_key.values()[msg.what];

            switch (key) {
                case START_SCAN_WIFI:
                    startScanWifiDeviceNew(AddLegee7MachineActivity.this);
                    break;

                case STOP_SCAN_WIFI:
                    stopScanWifiDeviceNew(AddLegee7MachineActivity.this);
                    break;
            }
        }
    };

    // Drops whitespace characters from the entered text
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Keeps only the non-whitespace characters of source[start, end); the returned string
            // replaces the inserted text, so pasting "my wifi" inserts "mywifi".
            String result = "";
            for (; start < end; start++) {
                char c = source.charAt(start);
                if (!Character.isWhitespace(c)) {
                    result = result + c;
                }
            }
            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated with saved state, it calls doRestart and returns, so none
        // of the setup below runs.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        SDKLog.c("AddLegee7MachineActivity onCreate >>");
        setContentView(R.layout.activity_add_legee7_machine);

        // Preferences must be loaded before initView, which reads the remember flag from them.
        spf = getSharedPreferences("set", 0);
        m_app = (EltadorApplication)this.getApplication();

        // initView runs first because initEvent and initLanguage both use the view fields it
        // assigns.
        initView();
        initEvent();

        initLanguage();
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));

        editWifi.setHint(m_app.getString("A603T01"));
        editWifipwd.setHint(m_app.getString("A603T02"));
        cbRemeberPwd.setText(m_app.getString("A603T03"));
    }

    public void initView() {
        initToolbarView();
        btnNext = (ImageView) findViewById(R.id.btnnext);
        editWifi = (EditText)findViewById(R.id.edit_wifi);
        editWifipwd = (EditText)findViewById(R.id.edit_wifipwd);
        ivWifiList = (ImageView) findViewById(R.id.ivWifiList);
        cbRemeberPwd = (CheckBox)findViewById(R.id.cbRememberPwd);

        // The flag is stored as "Y" or as an empty string; any value other than "Y" leaves the box
        // unchecked.
        if (spf.getString("RemeberPwd", "").equals("Y")) {
            cbRemeberPwd.setChecked(true);
        } else {
            cbRemeberPwd.setChecked(false);
        }

        // Visible-password input type, so the password is shown in plain text while typed.
        editWifipwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        mainImagee = (ImageView) findViewById(R.id.mainImagee);
        // The picture depends on the model being added; any other model keeps the image set in the
        // layout.
        switch(m_app.getActiveModelForAdd()){
            case Model_LEGEED7:
                mainImagee.setImageResource(R.drawable.d7_app_ui_wifi_image);
                break;
            case Model_LEGEED8:
                mainImagee.setImageResource(R.drawable.d8_app_ui_wifi_image);
                break;
            default:
                break;
        }
    }

    private void initEvent()
    {
        initToolbarEvent();

        ivWifiList.setOnClickListener(ivWifiListClick);
        cbRemeberPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is committed immediately, so onResume reads the current state even if
                // the screen is left without pressing next.
                if (isChecked)
                    spf.edit().putString("RemeberPwd", "Y").commit();
                else
                    spf.edit().putString("RemeberPwd", "").commit();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One-second debounce on lastClickTime, which the list icon also uses; a tap at
                // 1000 ms followed by one at 1800 ms on either button is ignored.
                long nowTime = System.currentTimeMillis();
                if(nowTime - lastClickTime > 1000L){
                    lastClickTime = nowTime;
                    nextSetp();
                }
            }
        });
    }

    /**
     * getSSID returns the name in quotes, so substring strips the first and last characters:
     * "\"Home\"" gives Home, and an SSID of two or fewer characters becomes empty. The check
     * passes if the current link is strictly between 2400 and 2500 MHz. Otherwise it searches
     * cached scan results for the same SSID on that band, which covers dual-band routers. For
     * example, a link at 5180 MHz with a "Home" scan result at 2437 MHz returns true.
     */
    public static boolean isWifiSupport24G(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String ssid = connectionInfo.getSSID();
        String workingSSID = ssid != null && ssid.length() > 2 ? ssid.substring(1, ssid.length() - 1) : "";
        int frequency = connectionInfo.getFrequency();
        if (frequency > 2400 && frequency < 2500) {
            Log.d(LOGCAT, "You are using a 2.4G wifi router");
            return true;
        } else {
            final List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(workingSSID)) {
                    if (scanResult.frequency > 2400 && scanResult.frequency < 2500) {
                        Log.d(LOGCAT, "This is a 2.4G/5G wifi router");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Caches a row view and looks up its wifiname TextView only on first access.
     */
    class Holder
    {
        View view;
        TextView textView;

        public Holder(View view)
        {
            this.view = view;
        }

        public TextView getTextView()
        {
            if(textView == null)
            {
                textView = (TextView) view.findViewById(R.id.wifiname);
            }
            return textView;
        }
    }

    /**
     * Shows one row per scan result with its SSID; the list must be non-null because getCount
     * reads its size.
     */
    class WifiListAdapter extends BaseAdapter
    {
        ArrayList<ScanResult> xpgList;

        public WifiListAdapter(ArrayList<ScanResult> xpgList)
        {
            this.xpgList = xpgList;
        }

        @Override
        public int getCount()
        {
            return xpgList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder = null;
            // A row layout is inflated only when there is no recycled view; a recycled row brings
            // its Holder back through the view tag.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(AddLegee7MachineActivity.this).inflate(R.layout.wifi_list, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            String ssid = xpgList.get(position).SSID;

            holder.getTextView().setText(ssid);

            return convertView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        int frequency = connectionInfo.getFrequency();

        try {
            // The current SSID becomes workWifi before the user presses next.
            String mywifiname = NetUtils.getCurentWifiSSID(this);
            workWifi = mywifiname;

            String mywifipass = spf.getString("mypass", "");
            // Passwords are kept as one JSON object string keyed by SSID, for example
            // {"Home":"secret"}. A stored password is filled in only while the remember box is
            // checked.
            if(!TextUtils.isEmpty(mywifiname)){
                editWifi.setText(mywifiname);

                if(!TextUtils.isEmpty(mywifipass)){
                    JSONObject json = new JSONObject(mywifipass);
                    if (json.has(mywifiname)) {
                        if(cbRemeberPwd.isChecked()){
                            String getwifipass = json.getString(mywifiname);
                            editWifipwd.setText(getwifipass);
                        }else {
                            editWifipwd.setText("");
                        }
                    }
                    else
                    {
                        editWifipwd.setText("");
                    }
                }
            }else{
                // With no SSID from the first lookup, the field is set from the same lookup again.
                editWifi.setText(NetUtils.getCurentWifiSSID(this));
            }

            // A network picked from the list overrides the current SSID and clears the password
            // typed so far.
            if (selectWifi != null) {
                editWifi.setText(selectWifi);
                editWifipwd.setText("");
            }

            // Repeats the lookup for whatever SSID the field now holds, so a picked network also
            // gets its remembered password. With selectWifi "Office", {"Office":"pw"} stored and
            // the box checked, the password field shows "pw".
            if(!TextUtils.isEmpty(editWifi.getText().toString()) && !TextUtils.isEmpty(mywifipass)) {
                JSONObject json = new JSONObject(mywifipass);
                if(json.has(editWifi.getText().toString())){
                    if(cbRemeberPwd.isChecked()){
                        String getwifipass = json.getString(editWifi.getText().toString());
                        editWifipwd.setText(getwifipass);
                    }else {
                        editWifipwd.setText("");
                    }
                }
                else
                {
                    editWifipwd.setText("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    private void toSoftApReady() {
        // Adds or overwrites the workWifi entry in the JSON password map whether or not remember
        // is checked; other SSIDs' entries are kept.
        try {
            String mywifipass = spf.getString("mypass", "");
            if (TextUtils.isEmpty(mywifipass)) {
                JSONObject json = new JSONObject();

                json.put(workWifi, workWifipwd);
                spf.edit().putString("mypass", json.toString())
                        .commit();
            } else {
                JSONObject json = new JSONObject(mywifipass);
                json.put(workWifi, workWifipwd);
                spf.edit().putString("mypass", json.toString())
                        .commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The last-used pair is also stored separately, for the following setup screens to read.
        spf.edit().putString("workWifi", workWifi).commit();
        spf.edit().putString("workWifipwd", workWifipwd).commit();

        // PublicDef chooses which screen continues setup. This activity stays on the back stack,
        // so pressing back returns here.
        if(PublicDef.getInstance().isUseAddRobotOld()){
            Intent inIntent = new Intent(this, SearchBluetoothActivity.class);
            startActivity(inIntent);
        }else{
            SDKLog.c("AddLegee7MachineActivity toSoftApReady::OpenLegee7Activity >>");
            Intent inIntent = new Intent(this, OpenLegee7Activity.class);
            startActivity(inIntent);
        }
    }

    private void toAirlinkReady() {
        // Saves the pair the same way as toSoftApReady.
        try {
            String mywifipass = spf.getString("mypass", "");
            if (TextUtils.isEmpty(mywifipass)) {
                JSONObject json = new JSONObject();

                json.put(workWifi, workWifipwd);
                spf.edit().putString("mypass", json.toString())
                        .commit();
            } else {
                JSONObject json = new JSONObject(mywifipass);
                json.put(workWifi, workWifipwd);
                spf.edit().putString("mypass", json.toString())
                        .commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        spf.edit().putString("workWifi", workWifi).commit();
        spf.edit().putString("workWifipwd", workWifipwd).commit();

        // A result of 0 opens the mode list; any other value goes straight to the ready screen.
        // This path finishes the activity afterwards.
        int result = GosDeploy.setModuleSelectOn();
        if (result == 0) {
            Intent intent = new Intent(AddLegee7MachineActivity.this, GosModeListActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(AddLegee7MachineActivity.this, GosAirlinkReadyActivity.class);
            startActivity(intent);
        }
        finish();
    }

    protected void nextSetp() {
        // The SSID is taken as typed, but the password is trimmed, so "  pw " becomes "pw" and an
        // all-space password counts as empty.
        workWifi = editWifi.getText().toString();
        workWifipwd = editWifipwd.getText().toString().trim();

        if (TextUtils.isEmpty(workWifi)) {
            // An empty SSID shows the field's hint text as a toast and stops.
            Toast.makeText(this, m_app.getString("A603T01"), Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty password needs confirmation: only the confirm button goes on to toSoftApReady,
        // and cancel leaves the user on this screen.
        if (TextUtils.isEmpty(workWifipwd)) {
            Dialog myDialog = new AlertDialog.Builder(AddLegee7MachineActivity.this).setView(new EditText(AddLegee7MachineActivity.this)).create();
            myDialog.setCanceledOnTouchOutside(false);
            myDialog.show();
            final Dialog dialog = myDialog;
            // The custom layout is set on the dialog's window after show(), replacing the
            // builder's view. The width is stretched to full, and the background is made
            // transparent so the layout's own background shows.
            Window window = myDialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = LinearLayout.LayoutParams.FILL_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView dialog_name = (TextView) window.findViewById(R.id.tvTitle);
            dialog_name.setText("");

            TextView err_message = (TextView) window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A603A04"));

            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            initOkCancel(window);
            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the next activity starts, so it isn't left
                    // attached to this one.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    toSoftApReady();
                }
            });
        } else {
            toSoftApReady();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and consumes the event; every other key returns false without
        // reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 matches startActivityForResult in stopScanWifiDeviceNew. The chosen SSID
        // is kept in selectWifi so the onResume that follows doesn't replace it with the current
        // connection.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String result = intent.getExtras().getString("ssid");
            editWifi.setText(result);
            editWifipwd.setText("");
            selectWifi = result;
        }
    }

    public void startScanWifiDeviceNew(Context context) {

        // Shows progress, then registers a receiver for scan-result broadcasts and starts a scan.
        // When results arrive, the receiver posts STOP_SCAN_WIFI, which hides the progress and
        // opens the list.
        showProgress("startScanWifiDeviceNew,請稍候...", 10000);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                handler.sendEmptyMessage(handler_key.STOP_SCAN_WIFI.ordinal());
            }
        };

        // 註冊廣播，監聽新wifi列表
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // 開啟Wifi掃描
        wifiManager.startScan();
    }

    public void stopScanWifiDeviceNew(Context context) {
        hideProgress();
        // The application flag is set before the list screen opens; request code 0 ties its result
        // back to onActivityResult.
        m_app.bAddLegee7 = true;
        Intent v = new Intent(this, WIFIListActivity.class);
        startActivityForResult(v, 0);
    }

    /**
     * Ordinals are sent as Message.what, so reordering these constants changes which action each
     * message runs.
     */
    private enum handler_key {
        START_SCAN_WIFI,
        STOP_SCAN_WIFI,
    }

    View.OnClickListener ivWifiListClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastClickTime > 1000L) {
                lastClickTime = nowTime;

                // Fine-location permission is requested before the list opens, because Android
                // returns Wi-Fi scan results only with location access. The outcome arrives in
                // onSucceed or onFailed through callback(this).
                AndPermission.with(AddLegee7MachineActivity.this)
                        .requestCode(REQUEST_CODE_SETTING)
                        .callback(AddLegee7MachineActivity.this)
                        .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .rationale(new RationaleListener() {
                            @Override
                            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                                AndPermission.rationaleDialog(AddLegee7MachineActivity.this, rationale).show();
                            }
                        })
                        .send();
            }
        }
    };

    @Override
    public void onSucceed(int requestCode, List<String> grantPermission) {
        super.onSucceed(requestCode, grantPermission);
        // On grant, STOP_SCAN_WIFI is sent directly, so the list opens without a scan started from
        // this screen.
        handler.sendEmptyMessage(handler_key.STOP_SCAN_WIFI.ordinal());
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        super.onFailed(requestCode, deniedPermissions);

        // 用戶否勾選了不再提示并且拒絕了權限，那么提示用戶到設置中授權。
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            // 第一種：用默認的提示語。
            AndPermission.defaultSettingDialog(this, REQUEST_CODE_SETTING)
                    .setTitle("权限申请失败")
                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                    .setPositiveButton("好，去设置")
                    .show();
        }
    }
}
