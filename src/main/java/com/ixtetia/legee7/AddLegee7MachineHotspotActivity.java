/*
 * Collects the hotspot name and password that a Legee7 machine is to join, then hands off to
 * OpenLegee7Activity. On first creation the views are wired, texts are localized, and the last
 * used hotspot (plus its password, when the remember box is set) is put back into the fields. The
 * next button validates the input, asks for confirmation when the password is empty, stores the
 * values in TinyDB and the "set" preferences, and starts the next screen. The list icon only asks
 * for fine location permission; the result comes back through onSucceed and onFailed.
 */
package com.ixtetia.legee7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtetia.legee7.publicfile.TinyDB;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.List;

public class AddLegee7MachineHotspotActivity extends EltadorConfigModuleBaseActivity {

    /**
     * Log tag used by isWifiSupport24G.
     */
    public static final String LOGCAT = "8888";

    /**
     * Default mode model.
     */
    static int modeNum = 0;

    TextView tvCheckHotSpot;
    /**
     * Select WiFi
     */
    String selectWifi;

    private AlertDialog create;

    /**
     * Select mode
     */
    List<String> modeList;
    ImageView mainImagee;
    private String workWifipwd;
    private String workWifi;

    CheckBox cbRemeberPwd;

    SharedPreferences spf;

    ImageView btnNext;

    EditText editWifi;
    EditText editWifipwd;
    private CheckBox cbLaws;
    private ImageView ivWifiList;
    // 存放WiFi的集合
    private ArrayList<ScanResult> wifiList;
    public WifiInfo wifiInfo;
    private static final int REQUEST_CODE_SETTING = 100;
    Boolean bHitNoPassOneTime=false;


    /**
     * Rebuilds the inserted range without whitespace characters; typing "a b" returns "ab", and an
     * all-space insert returns "" so nothing is added.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Drop all whitespace from the entered text
            String result = "";
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!Character.isWhitespace(c)) {
                    result = result + c;
                }
            }
            return result;
        }
    };

    View.OnClickListener ivWifiListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The activity is the callback, so grant and denial arrive in onSucceed and onFailed
            // with request code 100.
            AndPermission.with(AddLegee7MachineHotspotActivity.this)
                    .requestCode(REQUEST_CODE_SETTING)
                    .callback(AddLegee7MachineHotspotActivity.this)
                    .permission("android.permission.ACCESS_FINE_LOCATION")
                    .rationale(new RationaleListener() {
                        @Override
                        public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                            AndPermission.rationaleDialog(AddLegee7MachineHotspotActivity.this, rationale).show();
                        }
                    })
                    .send();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance goes to doRestart and returns before super.onCreate or any view
        // setup runs.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_legee7_machine_hotspot);
        // Must be set before initView, which reads the remember flag from these preferences.
        spf = getSharedPreferences("set", Activity.MODE_PRIVATE);
         m_app = (EltadorApplication) getApplication();
        initView();
        initEvent();
        initLanguage();
        workWifi = loadLastHotSpot();
        if (!TextUtils.isEmpty(workWifi)){
            editWifi.setText(workWifi);

            // Relies on initView having already set the checkbox from the stored flag; when it is
            // off, both fields are cleared even though a last hotspot exists.
            if(cbRemeberPwd.isChecked()){
                String pass= loadHotspotPass(workWifi);
                editWifipwd.setText(pass);

            }else {
                editWifipwd.setText("");
                editWifi.setText("");
            }

        }else{
            editWifi.setText("");
            editWifipwd.setText("");
        }

    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        editWifi.setHint(m_app.getString("A6-100T08"));
        editWifipwd.setHint(m_app.getString("A6-100T09"));
        cbRemeberPwd.setText(m_app.getString("A6-100T10"));
        tvCheckHotSpot.setText(m_app.getString("A6-102T02"));
    }

    public void initView() {
        initToolbarView();

        btnNext= (ImageView) findViewById(R.id.btnnext);
        editWifi = (EditText) findViewById(R.id.edit_wifi);
        editWifipwd = (EditText) findViewById(R.id.edit_wifipwd);
        ivWifiList = (ImageView) findViewById(R.id.ivWifiList);
        cbRemeberPwd = (CheckBox) findViewById(R.id.cbRememberPwd);

        // Only the exact value "Y" checks the box; the listener in initEvent writes "Y" or "".
        if (spf.getString("RemeberHotSpotPwd","").equals("Y")){
            cbRemeberPwd.setChecked(true);
        }else{
            cbRemeberPwd.setChecked(false);
        }

        editWifipwd.setInputType(0x90);
        tvCheckHotSpot=(TextView)findViewById(R.id.tvCheckHotSpot);
        tvCheckHotSpot.getPaint().setUnderlineText(true);//添加下划线;
        mainImagee = (ImageView) findViewById(R.id.mainImagee);
        // Picks the illustration for the model being added; any other model keeps the layout's
        // default image.
        switch (m_app.getActiveModelForAdd()){
            case Model_LEGEED7:
                mainImagee.setImageResource(R.drawable.d7_app_ui_hotspot_image);
            break;
            case Model_LEGEED8: {
                mainImagee.setImageResource(R.drawable.d8_app_ui_wifi_hotspot_image);
                break;
            }
            default:
                break;
        }

    }

    private void initEvent() {
       initToolbarEvent();

        // Select WiFi
        ivWifiList.setOnClickListener(ivWifiListClick);
        // Persists the remember choice at once, so the next onCreate restores the box and decides
        // whether the saved password is filled in.
        cbRemeberPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    spf.edit().putString("RemeberHotSpotPwd","Y").commit();
                }else{

                    spf.edit().putString("RemeberHotSpotPwd","").commit();

               }
            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextSetp();
            }
        });

        tvCheckHotSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOpenHotSpotHelp();
            }
        });
    }
    public void showOpenHotSpotHelp(){
        Intent intent = new Intent(AddLegee7MachineHotspotActivity.this,CheckPageViewActivity.class);
        startActivity(intent);
    }

    /**
     * Check Wi-Fi supports 2.4G
     */
    public static boolean isWifiSupport24G(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Check the current connected WiFi is 2.4G or not.
        WifiInfo currentAp = wifiManager.getConnectionInfo();
        // Strips the first and last characters when the SSID is longer than two, so "\"Home\""
        // becomes Home, matching the unquoted ScanResult.SSID; shorter values become "".
        String currentWiFiSSid = currentAp.getSSID();

        if(currentWiFiSSid!=null && currentWiFiSSid.length()>2){
            // Strip the surrounding quotes
            currentWiFiSSid=currentWiFiSSid.substring(1,currentWiFiSSid.length()-1);
        }else{
            currentWiFiSSid="";
        }

        int currentWiFi = currentAp.getFrequency();

        // The band check is strict: 2412 passes, while 5180 falls through to the scan list.
        if(currentWiFi >2400 && currentWiFi < 2500){
            Log.d(LOGCAT,"You are using a 2.4G wifi router");
            return true;
        }
        //---------------------------------------
        // 搜尋 Wi-Fi AP
        //---------------------------------------
        // 取得目前可用的 Wi-Fi AP 列表
        List<ScanResult> allAPList = wifiManager.getScanResults();
        int frequency = 0;
        // Looks for any scan entry with the same SSID on a 2.4 GHz frequency, so a router that
        // shows up on both bands still returns true; no match returns false.
        for(ScanResult ap : allAPList){
            if(ap.SSID.equals(currentWiFiSSid)) {
                frequency = ap.frequency;
                // 取得目前可用的 Wi-Fi 頻段
                if (frequency > 2400 && frequency < 2500) {
                    Log.d(LOGCAT,"This is a 2.4G/5G wifi router");
                    return true;
                }
            }


        }
        return false;
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
    public String loadHotspotPass(String hotSpotName){

        final TinyDB tinyDB = new TinyDB(this);
        // The password is stored under the hotspot name itself as the key; a missing or empty
        // value becomes "".
        String hotspotpass=tinyDB.getString(hotSpotName);

        if(hotspotpass==null || hotspotpass.length()==0)
            return "";
        return hotspotpass;
    }

    public void saveHotspotPass(String hotSpotName,String pass){
        TinyDB tinyDB = new TinyDB(this);
        tinyDB.putString(hotSpotName,pass);
    }
    public  String loadLastHotSpot(){
        TinyDB tinyDB = new TinyDB(this);
        String lastHotSpot=tinyDB.getString("HotSpot");
        // Returns null rather than "" when nothing is stored; onCreate tests with
        // TextUtils.isEmpty, which covers both.
        if(lastHotSpot==null || lastHotSpot.length()==0)
            return null;
        return lastHotSpot;
    }
    public  void saveLastHotSpot(String hotSpot){
        TinyDB tinyDB = new TinyDB(this);
        tinyDB.putString("HotSpot",hotSpot);

    }

    /**
     * Saves the hotspot and its password to TinyDB whether or not remember is checked, copies both
     * into the "set" preferences, then starts OpenLegee7Activity; this activity is not finished.
     */
    private void toSoftApReady() {
        saveLastHotSpot(workWifi);
        saveHotspotPass(workWifi,workWifipwd );
        spf.edit().putString("workWifi",workWifi).commit();
        spf.edit().putString("workWifipwd",workWifipwd).commit();

        Intent intent = new Intent(AddLegee7MachineHotspotActivity.this,OpenLegee7Activity.class);
        startActivity(intent);
    }

    public void showNoHitSpotName(String msg){
        final AlertDialog dialog;
        // The custom layout is set on the window only after show(), replacing the builder's view;
        // width is then widened to MATCH_PARENT and the background made transparent so the layout
        // draws its own frame.
        dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) window.findViewById(R.id.err_message);
        tvTitle.setText(msg);

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llSure.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                            if (dialog.isShowing()) dialog.cancel();

                        return;
                    }
                });
        return;
    }
    protected void nextSetp(){
        // Only the password is trimmed, so a password of spaces alone counts as empty and triggers
        // the confirmation dialog.
        workWifi = editWifi.getText().toString();
        workWifipwd = editWifipwd.getText().toString().trim();

        // An empty hotspot name shows an error message; a name with an empty password asks for
        // confirmation first; otherwise it proceeds directly.
        if(!TextUtils.isEmpty(workWifi)){
            if(TextUtils.isEmpty(workWifipwd)){

                final AlertDialog dialog;
                dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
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

                TextView tvMessage= (TextView) window.findViewById(R.id.err_message);
                tvMessage.setText(m_app.getString("A603A04"));

                // Applied before the buttons are looked up; the llNo and llSure handlers below
                // decide what happens.
                initOkCancel(window);

                LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

                llNo.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog.cancel();

                            }
                        });
                llSure.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            // Confirming continues with an empty password, which toSoftApReady
                            // then saves for this hotspot.
                            if (dialog.isShowing()) dialog.cancel();

                                    toSoftApReady();
                                }
                        });

            } else{
                toSoftApReady();
            }

        }else{
            showNoHitSpotName(m_app.getString("A6-100T20"));

        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          finish();
            return true;
        }
        return false;
    }


    @Override
    public void onSucceed(int requestCode, List<String> grantedPermissions) {
        super.onSucceed(requestCode, grantedPermissions);
        // Sets the application-wide flag once location permission has been granted.
        m_app.bAddLegee7=true;
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        super.onFailed(requestCode, deniedPermissions);

        // The settings dialog appears only when a denial is permanent; an ordinary denial ends
        // with no message.
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, REQUEST_CODE_SETTING)
                    .setTitle("权限申请失败")
                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                    .setPositiveButton("好，去设置")
                    .show();
        }
    }
}
