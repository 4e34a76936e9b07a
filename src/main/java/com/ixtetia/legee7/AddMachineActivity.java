/*
 * Collects the Wi-Fi network name and password that the device will be set up with, then opens the
 * next setup screen. On each resume it fills in the name from the phone's current connection when
 * that network reaches the 2.4 GHz band, or from a network the user picked from a list. When
 * remember-password is on, it also restores a saved password. Picking from the list first asks for
 * fine-location permission through AndPermission; the grant lands in onSucceed, which opens
 * WIFIListActivity for a result that onActivityResult reads. Confirming stores the pair in the
 * "set" preferences, both in an SSID-to-password JSON map and as the current work network.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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

import com.gizwits.opensource.appkit.CommonModule.GosDeploy;
import com.gizwits.opensource.appkit.ConfigModule.GosAirlinkReadyActivity;
import com.gizwits.opensource.appkit.ConfigModule.GosModeListActivity;
import com.gizwits.opensource.appkit.utils.NetUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMachineActivity extends EltadorConfigModuleBaseActivity {


    ImageView btnNext;

    EditText editWifi;
    EditText editWifipwd;

    /**
     * SSID returned from the network list; once set, it overrides the detected network on every
     * later resume and clears the password field there.
     */
    String selectWifi;

    /**
     * Preferences file "set": "RemeberPwd" holds "Y" or empty, "mypass" holds a JSON object
     * mapping SSID to password, and "workWifi" and "workWifipwd" hold the last confirmed pair.
     */
    SharedPreferences spf;

    public WifiInfo wifiInfo;

    private ArrayList<ScanResult> wifiList;

    private AlertDialog create;

    /**
     * nextSetp fills this pair from the two fields and the toSoftApReady and toAirlinkReady steps
     * write it out; onResume also sets workWifi to the detected SSID.
     */
    private String workWifi;
    private String workWifipwd;

    CheckBox cbRemeberPwd;
    private ImageView ivWifiList;

    private CheckBox cbLaws;

    static int modeNum;
    List<String> modeList;

    public final static String LOGCAT = "8888";

    Boolean bHitNoPassOneTime = false;

    /**
     * Used both for the location permission request and for the settings dialog shown when that
     * permission is denied for good.
     */
    private static final int REQUEST_CODE_SETTING = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance with saved state is passed to doRestart and returns without
        // building the screen.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmachine);


        // Must be loaded before initView, which reads the remember-password flag from it.
        spf = getSharedPreferences("set", Context.MODE_PRIVATE);
        m_app = (EltadorApplication) getApplication();

        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A600C01"));

        editWifi.setHint(m_app.getString("A603T01"));
        editWifipwd.setHint(m_app.getString("A603T02"));
        cbRemeberPwd.setText(m_app.getString("A603T03"));
    }

    public void initView() {
        initToolbarView();
        btnNext = (ImageView) findViewById(R.id.btnnext);
        editWifi = (EditText) findViewById(R.id.edit_wifi);
        editWifipwd = (EditText) findViewById(R.id.edit_wifipwd);
        ivWifiList = (ImageView) findViewById(R.id.ivWifiList);
        cbRemeberPwd = (CheckBox) findViewById(R.id.cbRememberPwd);
        // Only the exact stored value "Y" counts as checked; a missing key reads as empty and
        // leaves the box unchecked.
        if (spf.getString("RemeberPwd", "").equals("Y")) {
            cbRemeberPwd.setChecked(true);
        } else {
            cbRemeberPwd.setChecked(false);
        }
    }

    private void initEvent() {
        initToolbarEvent();
        ivWifiList.setOnClickListener(ivWifiListClick);
        // Each toggle writes the flag at once with commit, so it persists even if the user leaves
        // without confirming.
        cbRemeberPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spf.edit().putString("RemeberPwd", "Y").commit();
                } else {
                    spf.edit().putString("RemeberPwd", "").commit();
                }
            }
        });
        //下一步
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                nextSetp();
            }
        });

    }

    /*
    判断WiFi是否支持2.4G
    */
    public static boolean isWifiSupport24G(Context context) {
        // getSSID reports the name wrapped in double quotes, so the first and last characters are
        // cut off; a name of two characters or fewer leaves the empty string.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        String curentWifiSSID = "";
        if (ssid != null && ssid.length() > 2) {
            curentWifiSSID = ssid.substring(1, ssid.length() - 1);
        }

        int frequence = wifiInfo.getFrequency();
        // A link whose frequency lies strictly between 2400 and 2500 MHz qualifies at once; at
        // 5180 MHz, for example, the scan results are searched for the same SSID on the 2.4 GHz
        // band, which catches dual-band routers.
        if (frequence > 2400 && frequence < 2500) {
            Log.d(LOGCAT, "You are using a 2.4G wifi router");
            return true;
        } else {
            List<ScanResult> wifiScanResultList = wm.getScanResults();
            for (final ScanResult scanResult : wifiScanResultList) {
                if (scanResult.SSID.equals(curentWifiSSID)) {
                    if (scanResult.frequency > 2400 && scanResult.frequency < 2500) {
                        Log.d(LOGCAT, "This is a 2.4G/5G wifi router");
                        return true;

                    }
                }

            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // The frequency is read once here and reused by the fallback branch below.
        int frequence = wifiInfo.getFrequency();

        try {

            // workWifi stays empty when neither the current link nor a scanned network of the same
            // name is on 2.4 GHz.
            if (isWifiSupport24G(this)) {
                workWifi = NetUtils.getCurentWifiSSID(this);
            } else {
                workWifi = "";
            }

            String strList = spf.getString("mypass", "");

            if (!TextUtils.isEmpty(workWifi)) {
                editWifi.setText(workWifi);

                // The saved password is filled in only when remember-password is checked and the
                // map has an entry for this SSID; otherwise the field is cleared. With no stored
                // map at all, the field is left untouched.
                if (!TextUtils.isEmpty(strList)) {
                    JSONObject json = new JSONObject(strList);
                    if (json.has(workWifi) && cbRemeberPwd.isChecked()) {
                        String strPwd = json.getString(workWifi);
                        editWifipwd.setText(strPwd);
                    }else{
                        editWifipwd.setText("");
                    }
                }

            } else {
                // Reached when no work network was found: the same 2.4 GHz checks run again, and
                // the field gets whatever NetUtils reports or is cleared.
                if (frequence > 2400 && frequence < 2500) {
                    editWifi.setText(NetUtils.getCurentWifiSSID(this));
                }else {
                    if (isWifiSupport24G(this)) {
                        editWifi.setText(NetUtils.getCurentWifiSSID(this));
                    }else{
                        editWifi.setText("");
                    }
                }

            }

            // A network chosen from the list overrides the detected one; on return,
            // onActivityResult runs before onResume, so the choice is already in place here.
            if (selectWifi != null) {
                editWifi.setText(selectWifi);
                editWifipwd.setText("");
            }

            // A second lookup, keyed on the final field text, lets a name chosen from the list
            // still get its remembered password; a malformed stored map throws JSONException,
            // which is only printed.
            if (!TextUtils.isEmpty(editWifi.getText().toString()) && !TextUtils.isEmpty(strList)) {
                JSONObject json = new JSONObject(strList);
                if (json.has(editWifi.getText().toString()) && cbRemeberPwd.isChecked()) {
                    String strPwd = json.getString(editWifi.getText().toString());
                    editWifipwd.setText(strPwd);
                }else{
                    editWifipwd.setText("");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * put replaces an existing entry, so the map keeps one password per SSID, the latest one. The
     * pair is saved whatever the checkbox says, since that flag only controls refilling. If the
     * stored map cannot be parsed, it stays unchanged, but the work pair is still stored and the
     * next screen still opens.
     */
    private void toSoftApReady() {
        String strPass = "";
        //添加入口
        try {
            strPass = spf.getString("mypass", "");

            if (TextUtils.isEmpty(strPass)) {
                JSONObject json = new JSONObject();

                json.put(workWifi, workWifipwd);

                spf.edit().putString("mypass", json.toString()).commit();
            } else {
                JSONObject json = new JSONObject(strPass);

                json.put(workWifi, workWifipwd);
                spf.edit().putString("mypass", json.toString()).commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        spf.edit().putString("workWifi", workWifi).commit();
        spf.edit().putString("workWifipwd", workWifipwd).commit();
        Intent intent = new Intent(this, OpenMachineActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the pair the same way as toSoftApReady; then GosDeploy.setModuleSelectOn() equal to 0
     * opens the module mode list, any other value opens the AirLink ready screen, and this screen
     * finishes.
     */
    private void toAirlinkReady() {
        String strPass = "";
        //添加入口
        try {
            strPass = spf.getString("mypass", "");

            if (TextUtils.isEmpty(strPass)) {
                JSONObject json = new JSONObject();

                json.put(workWifi, workWifipwd);

                spf.edit().putString("mypass", json.toString()).commit();
            } else {
                JSONObject json = new JSONObject(strPass);

                json.put(workWifi, workWifipwd);
                spf.edit().putString("mypass", json.toString()).commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        spf.edit().putString("workWifi", workWifi).commit();
        spf.edit().putString("workWifipwd", workWifipwd).commit();
        if (GosDeploy.setModuleSelectOn() == 0) {
            // AirLink模式/模组
            Intent intent = new Intent(this, GosModeListActivity.class);
            startActivity(intent);

        } else {
            // AirLink模式/设备
            Intent intent = new Intent(this, GosAirlinkReadyActivity.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * 下一步按钮点击
     */
    protected void nextSetp() {

        // Both fields are copied into the work pair before validation. An empty name shows the
        // name hint as a toast and stops. An empty password is accepted only after the user
        // confirms in a dialog.
        workWifi = editWifi.getText().toString();
        workWifipwd = editWifipwd.getText().toString();
        if (TextUtils.isEmpty(workWifi)) {
            Toast.makeText(this, m_app.getString("A603T01"), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(workWifipwd)) {
            final Dialog dialog;
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            //设置布局
            window.setContentView(R.layout.alert_confirm);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;//宽度是手机的宽度
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);//背景色透明
            TextView title = (TextView) window.findViewById(R.id.tvTitle);
            title.setText("");
            TextView message = (TextView) window.findViewById(R.id.err_message);
            message.setText(m_app.getString("A603A04"));
            // llNo only dismisses the dialog; llSure dismisses it and continues to toSoftApReady
            // with the empty password.
            LinearLayout button_ok = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout button_cancel = (LinearLayout) window.findViewById(R.id.llSure);

            button_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到另外一个页面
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
        // reaching the superclass handler.
        boolean isKeyDown = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                isKeyDown = true;
                break;
            default:
                break;
        }
        return isKeyDown;
    }

    View.OnClickListener ivWifiListClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The outcome arrives in this activity's onSucceed or onFailed; the rationale dialog
            // appears when the library reports that one is needed.
            AndPermission.with(AddMachineActivity.this)
                .requestCode(REQUEST_CODE_SETTING)
                .callback(AddMachineActivity.this)
                .permission("android.permission.ACCESS_FINE_LOCATION")
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(AddMachineActivity.this, rationale).show();
                    }
                })
                .send();
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the network list started in onSucceed; its result carries the chosen
        // name in the "ssid" extra.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    Bundle bd = data.getExtras();
                    String ssid = bd.getString("ssid");
                    editWifi.setText(ssid);
                    editWifipwd.setText("");
                    selectWifi = ssid;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows the SSID of each scan result in a wifi_list row, reusing row views through a Holder
     * stored as the view tag.
     */
    class WifiListAdapter extends BaseAdapter {
        ArrayList<ScanResult> xpgList;

        public WifiListAdapter(ArrayList<ScanResult> list) {
            xpgList = list;
        }

        @Override
        public int getCount() {
            return xpgList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(AddMachineActivity.this).inflate(R.layout.wifi_list, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            String name = xpgList.get(position).SSID;

            holder.getTextView().setText(name);

            return convertView;
        }
    }

    class Holder {

        View view;
        TextView textView;

        public Holder(View v) {
            view = v;
        }

        public TextView getTextView() {
            // The name view is looked up on first use and then cached for reused rows.
            if (textView == null) {
                textView = (TextView) view.findViewById(R.id.wifiname);
            }
            return textView;
        }
    }

    @Override
    public void onSucceed(int what, List<String> grantedPermissions) {
        super.onSucceed(what,grantedPermissions);
        // Turns Wi-Fi on and, if the current scan list is empty, calls scanWifiDevice before
        // opening the list screen with request code 0.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        ArrayList<ScanResult> resList = NetUtils.getCurrentWifiScanResult(this);
        if (resList.size()==0){
            scanWifiDevice(this);
        }

        m_app.bAddLegee7 = false;
        Intent intent = new Intent(AddMachineActivity.this,
                WIFIListActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        super.onFailed(requestCode,deniedPermissions);
        // Only a permission denied for good leads to the dialog that opens system settings; any
        // other denial ends here with nothing more shown.
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, REQUEST_CODE_SETTING).setTitle("权限申请失败").setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！").setPositiveButton("好，去设置").show();

        }
    }
}
