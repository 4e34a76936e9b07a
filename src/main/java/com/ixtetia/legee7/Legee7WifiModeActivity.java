/*
 * Lets the user choose between connecting through the phone's own hotspot or through the current
 * Wi-Fi network, then moves on to OpenLegee7Activity. On creation it checks that the GPS provider
 * is on and fine location is granted, and loops back through the settings screen and permission
 * dialogs until that holds or the user leaves for the main page. The hotspot path first checks
 * whether tethering is already active. If it is not, it asks for the write-settings permission on
 * API 23+ and then starts the access point through hidden framework methods reached by reflection:
 * a runtime-generated callback proxy on Android 8.0+, or setWifiApEnabled on older versions.
 * Results from settings screens and asynchronous tethering callbacks are posted to the Handler as
 * enum ordinals, so the follow-up step runs on the main thread. A password dialog replaces the
 * switch image with the hotspot section.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.dx.stock.ProxyBuilder;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Legee7WifiModeActivity extends EltadorAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Message codes for the handler. Each is sent as its ordinal() and turned back with
     * values()[what], so inserting or reordering constants changes every later code. Sender and
     * receiver stay consistent only because both use ordinals. UPDATE_UI has no case and falls
     * through to default.
     */
    private enum handler_key {
        // @formatter:off
        UPDATE_UI,
        CHECK_USER_WRITE_SETTING,
        TURN_ON_HOTSPOT_SUCCESS,
        TURN_ON_HOTSPOT_FAIL,
        CHECK_LOPCATION
        // @formatter:on
    }
    public static final String TAG = "8888";
    private static final int REQUEST_CODE_SETTING = 100;
    private boolean mSettingPermission = true;
    // request code of setting permission result
    static final int MY_PERMISSIONS_MANAGE_WRITE_SETTINGS = 100;
    Button btnStep1;
    CheckBox checkBox_read;
    Boolean bGetWriteSetting = false;
    Intent intent;
    SharedPreferences spf;
    ArrayList<String> softNameList;
    String softssid;
    Button btn_hotspot;
    Button btn_wifi;
    TextView mode_title;
    ImageView btninfo;
    // new ui
    TextView tv_Hotspot;
    TextView tv_wifi;
    TextView tvOpenHotSpot;
    TextView content_hotspot;
    TextView content_wifi;
    ImageView iv_hotspot_switch;
    LinearLayout ly_hotspot;

    String uid, token;

    /**
     * Built with the no-argument constructor while the activity is being created, so it is bound
     * to the main thread's looper. Posting here moves settings results and tethering callbacks
     * onto that thread and runs them after the current callback has returned.
     */
    Handler handler = new Handler() {
        private TextView dialog_name;
        private AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what outside the enum's range would throw ArrayIndexOutOfBoundsException here.
            // Every sender in this class passes an ordinal() of a real constant.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case CHECK_USER_WRITE_SETTING:
                    recheckUserWriteSetting();
                    break;
                case TURN_ON_HOTSPOT_SUCCESS:
                    gotoNextPage();
                    break;
                case TURN_ON_HOTSPOT_FAIL:
                    showHotspotFail();
                    break;
                case CHECK_LOPCATION:
                    getLocationPermission();
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        uid = spf.getString("Uid", "");
        token = spf.getString("Token", "");

    }

    /**
     * Reached through TURN_ON_HOTSPOT_FAIL from either hotspot path. The single confirm area only
     * closes the dialog, so the user stays on this screen and can tap the hotspot button again.
     */
    public void showHotspotFail() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        // The dialog is shown first and its window content is then replaced by the custom layout.
        // The views looked up below exist only after this setContentView call.
        window.setContentView(R.layout.alert_msg);

        LayoutParams layoutParams = window.getAttributes();
        // A full-width window with a transparent background removes the default dialog frame, so
        // only the custom layout is drawn.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView msg_content = (TextView) window.findViewById(R.id.err_message);
        msg_content.setText(m_app.getString("A6-100T19"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is not rebuilt here; the app is restarted instead and none of the
        // setup below runs.
        if (savedInstanceState != null) {
            // restored from a saved state: restart the app instead
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("set", Context.MODE_PRIVATE);
        softNameList = new ArrayList();
        // The layout must be set before initView looks up its views, and initView must run before
        // initEvent and initLanguage, which dereference those fields.
        setContentView(R.layout.activity_legee7_wifi_mode);
        initView();
        initEvent();
        initLanguage();

        updateBtn();
        // Runs the GPS and location check as soon as the screen is built, before the user can pick
        // a mode.
        getLocationPermission();

    }


    /**
     * Also re-entered from the handler when the location settings screen returns. It does nothing
     * when GPS is on and the permission is already granted. When GPS is on but the permission is
     * missing, it asks for the permission. When GPS is off, it shows a confirm dialog.
     */
    public void getLocationPermission() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean canUseGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


        if (canUseGps) {

            // The outcome of this request arrives in onRequestPermissionsResult under request code
            // 100.
            if (ContextCompat.checkSelfPermission(Legee7WifiModeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            }

        } else {
            // This branch runs when the GPS provider is off. "No" leaves for the main page; "Sure"
            // opens the system location settings.
            final Dialog mDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
            Window window = mDialog.getWindow();
            window.setContentView(R.layout.alert_confirm);

            LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView msg_content = (TextView) window.findViewById(R.id.err_message);
            msg_content.setText(m_app.getString("A203A01"));

            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDialog.cancel();
                    backMainPage();
                }
            });

            llSure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    // 跳转开启gps界面
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // When the user comes back, onActivityResult sees 1315 and posts
                    // CHECK_LOPCATION, which calls this method again. For example, returning
                    // without turning GPS on shows this same dialog once more.
                    startActivityForResult(intent, 1315);
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        mode_title.setText(m_app.getString("A6-100T01"));

        // Two-item bullet text. If the two keys resolve to "A" and "B", the result is "•  A\n•
        // B\n".
        String content = String.format("•  %s\n" +
                "•  %s\n", m_app.getString("A6-100T05"), m_app.getString("A6-100T06"));
        content_hotspot.setText(content);
        String content2 = String.format("•  %s\n" +
                "•  %s\n", m_app.getString("A6-100T04"), m_app.getString("A601T02"));
        content_wifi.setText(content2);
        btn_hotspot.setText(m_app.getString("A6-100T03"));
        btn_wifi.setText(m_app.getString("A6-100T02"));

        tv_wifi.setText(m_app.getString("A6-100A16"));
        tv_Hotspot.setText(m_app.getString("A6-100A15"));
        tvOpenHotSpot.setText(m_app.getString("A6-102T01"));
    }

    public void initView() {
        initToolbarView();
        content_hotspot = (TextView) findViewById(R.id.content_hotspot);
        // Removing the key listener stops keyboard editing. Together with the
        // ScrollingMovementMethod set in initEvent, the text can still scroll when it is longer
        // than the view.
        content_hotspot.setKeyListener(null);
        content_wifi = (TextView) findViewById(R.id.content_wifi);
        content_wifi.setKeyListener(null);
        btn_hotspot = (Button) findViewById(R.id.btn_hotspot);
        btn_wifi = (Button) findViewById(R.id.btn_wifi);
        mode_title = (TextView) findViewById(R.id.mode_title);
        tv_wifi = findViewById(R.id.tv_wifi);
        tv_Hotspot = findViewById(R.id.tv_Hotspot);
        tvOpenHotSpot = (TextView) findViewById(R.id.tvOpenHotSpot);
        btninfo = findViewById(R.id.btninfo);
        // Sets the underline flag on the paint so this text looks like a link; its click opens the
        // help pages.
        tvOpenHotSpot.getPaint().setUnderlineText(true);

        iv_hotspot_switch = findViewById(R.id.iv_hotspot_switch);
        ly_hotspot = findViewById(R.id.ly_hotspot);
    }

    private void initEvent() {
        initToolbarEvent();
        content_wifi.setMovementMethod(new ScrollingMovementMethod());
        content_hotspot.setMovementMethod(new ScrollingMovementMethod());
        btn_hotspot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen mode is stored on the shared app object before any path can reach
                // gotoNextPage. Here false marks the hotspot path, and the Wi-Fi button below sets
                // true.
                m_app.bUseWifiAdd = false;
                checkApStatus();
            }
        });

        btn_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_app.bUseWifiAdd = true;
                processWifiState();
            }
        });

        btninfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHotSpotHit();
            }
        });
        tvOpenHotSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开热点帮助
                showOpenHotSpotHelp();
            }
        });

        iv_hotspot_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 密码验证
                showPassDialog();

            }
        });

    }

    /**
     * The builder is given an EditText view, which makes the dialog window accept soft-keyboard
     * input. The password field in the replacement layout needs that to be typed into.
     */
    public void showPassDialog() {
        final Dialog mDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        Window window = mDialog.getWindow();
        window.setContentView(R.layout.password_confirm);

        LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView incorrectpwd = (TextView) window.findViewById(R.id.incorrectpwd);
        EditText pwd_edit = (EditText) window.findViewById(R.id.pwd_edit);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        // The error text keeps its space in the layout while hidden, so showing it later does not
        // move the buttons.
        incorrectpwd.setVisibility(View.INVISIBLE);
        llNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The input is lowercased before the comparison, so any mix of upper and lower
                // case in the entry matches the same lowercase value.
                if (pwd_edit.getText().toString().toLowerCase().equals("legeesuper")) {
                    if (mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    onHotSpotMode();
                } else {
                    // On a wrong entry the dialog stays open with the error shown, so the user can
                    // try again without reopening it.
                    incorrectpwd.setVisibility(View.VISIBLE);
                }


            }
        });
    }


    /**
     * Hides the switch image and shows the hotspot section. Nothing here hides it again, so the
     * switch stays gone for the life of this activity.
     */
    public void onHotSpotMode() {
        iv_hotspot_switch.setVisibility(View.GONE);
        ly_hotspot.setVisibility(View.VISIBLE);
    }

    public void showHotSpotHit() {
        showMessage(String.format("•  %s\n"
                + "•  %s\n", m_app.getString("A6-101T01"), m_app.getString("A6-101T02")));
    }

    public void showOpenHotSpotHelp() {
        Intent intent = new Intent(Legee7WifiModeActivity.this, PageViewActivity.class);
        startActivity(intent);
    }

    /**
     * isWifi comes from the base class. When it reports true the flow goes straight on; otherwise
     * the user only gets a message and stays here.
     */
    public void processWifiState() {
        if (isWifi(this)) {
            gotoNextPage();
        } else {
            showOpenWifi();
        }
    }

    public void showOpenWifi() {
        final Dialog mDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        Window window = mDialog.getWindow();
        window.setContentView(R.layout.alert_msg);

        LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView msg_content = (TextView) window.findViewById(R.id.err_message);
        msg_content.setText(m_app.getString("A205A01"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
        });

    }

    /**
     * If tethering is already up, the permission and start steps are skipped. Otherwise the flow
     * goes checkUserWriteSetting → turnHotspotOn, and turnHotspotOn checks tethering once more
     * before starting it.
     */
    public void checkApStatus() {
        boolean tetherActive = isTetherActive();
        if (tetherActive) {
            gotoNextPage();
        } else {
            checkUserWriteSetting();
        }
    }

    /**
     * This activity is not finished, so pressing back on the next page returns here.
     */
    public void gotoNextPage() {
        Intent intent = new Intent(Legee7WifiModeActivity.this, OpenLegee7Activity.class);
        startActivity(intent);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes this screen directly, without calling the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        // Other keys are reported as not handled, so they are passed on for other handling.
        return false;
    }

    /**
     * Check the result of setting permission
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored. recheckUserWriteSetting reads the real permission state
        // through Settings.System.canWrite instead. Posting through the handler runs the check
        // after this callback has returned.
        if (requestCode == MY_PERMISSIONS_MANAGE_WRITE_SETTINGS) {
            handler.sendEmptyMessage(handler_key.CHECK_USER_WRITE_SETTING.ordinal());
        }

        // Return from the location settings screen opened at 1315; GPS is checked again.
        if (requestCode == 1315) {
            handler.sendEmptyMessage(handler_key.CHECK_LOPCATION.ordinal());
        }
    }

    //请求权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    List<String> mPermissionList = new ArrayList<>();
                    mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    onFailed(requestCode, mPermissionList);
                }
                break;
        }

    }

    //请求权限失败回调
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        // 用户取消授权的权限列表,并不包含已经授权的权限
        if (hasAlwaysDeniedPermission(this, deniedPermissions)) {
            // Both branches show the same message and the same "No" action, which leaves for the
            // main page. They differ only in "Sure": when the permission can no longer be
            // requested, it opens this app's details screen. Otherwise it asks again, which leads
            // back to onRequestPermissionsResult.
            final Dialog mDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
            Window window = mDialog.getWindow();
            window.setContentView(R.layout.alert_confirm);

            LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView msg_title = (TextView) window.findViewById(R.id.tvTitle);
            // The dialog title is cleared so only the message is shown.
            msg_title.setText("");

            TextView msg_content = (TextView) window.findViewById(R.id.err_message);
            msg_content.setText(m_app.getString("A203A01"));

            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDialog.cancel();
                    backMainPage();
                }
            });

            llSure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDialog.cancel();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI with this app's package name makes the details screen open
                    // for this app.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        } else {
            final Dialog mDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
            Window window = mDialog.getWindow();
            window.setContentView(R.layout.alert_confirm);

            LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView msg_title = (TextView) window.findViewById(R.id.tvTitle);
            msg_title.setText("");

            TextView msg_content = (TextView) window.findViewById(R.id.err_message);
            msg_content.setText(m_app.getString("A203A01"));

            LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDialog.cancel();
                    backMainPage();
                }
            });

            llSure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDialog.cancel();
                    // Asking again can repeat the deny → dialog → request loop until the
                    // permission is granted or the user picks "No".
                    requestPermission();
                }
            });
        }
    }

    /**
     * 检查权限列表中,是否有不再询问的权限
     *
     * @param activity    Activity对象。
     * @param permissions 判断的权限。
     * @return 如果存在一个或一个以上拒绝后，不再询问的权限，将返回true，否则，返回false。
     */
    public boolean hasAlwaysDeniedPermission(Activity activity, List<String> permissions) {
        // Returns true as soon as one permission has no rationale to show, and false for an empty
        // list. For example, after the user denies with "don't ask again", the rationale check
        // returns false, so this returns true and onFailed sends the user to the app settings.
        for (String item : permissions) {
            if (!shouldShowRationalePermissions(activity, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检测权限列表中是否有用户拒绝授权的权限，必须在有权限组名之后调用，Android 6.0以下没有权限组名，故也无法调用，将返回false；
     *
     * @param object      Activity、Fragment、support.v4.app.Fragment。
     * @param permissions 被检测的权限。
     * @return 如果任意一个权限被用户拒绝了，返回true；否则返回false。
     */
    static boolean shouldShowRationalePermissions(Object object, String... permissions) {
        // Below API 23 this always reports false, so hasAlwaysDeniedPermission returns true for
        // any non-empty list on those versions.
        if (Build.VERSION.SDK_INT < 23) return false;
        boolean isShow = false;
        for (String permission : permissions) {
            // An object that is none of the three supported types leaves isShow false, so it never
            // counts as showing a rationale.
            if (object instanceof Activity) {
                isShow = ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, permission);
            } else if (object instanceof Fragment) {
                isShow = ((Fragment) object).shouldShowRequestPermissionRationale(permission);
            } else if (object instanceof android.app.Fragment) {
                isShow = ((android.app.Fragment) object).shouldShowRequestPermissionRationale(permission);
            }
            if (isShow) {
                return true;
            }
        }
        return false;
    }

    public void requestPermission() {
        try {
            // Reuses request code 100, which onRequestPermissionsResult handles. Any exception is
            // only printed, and in that case no result callback is expected.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_MANAGE_WRITE_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the hidden ConnectivityManager method getTetheredIfaces through reflection and counts
     * tethering as active when it lists at least one interface. Any exception, such as the method
     * being absent or access being refused, is logged and reported as false.
     */
    public boolean isTetherActive() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = cm.getClass().getDeclaredMethod("getTetheredIfaces");
            if (method == null) {
                Log.e("EltadorAppCompatActivity", "getTetheredIfaces is null");
            } else {
                String[] ifaces = (String[]) method.invoke(cm);
                Log.d("EltadorAppCompatActivity", "getTetheredIfaces invoked");
                Log.d("EltadorAppCompatActivity", Arrays.toString(ifaces));
                if (ifaces.length > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("EltadorAppCompatActivity", "Error in getTetheredIfaces");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks tethering again because the state can change while the permission dialog or settings
     * screen is open. On 8.0+ the outcome arrives later through the tethering callback. Before 8.0
     * the reflective call is synchronous, and its result is posted right away.
     */
    private void turnHotspotOn() {

        boolean apStatus = isTetherActive();
        if (apStatus) {
            gotoNextPage();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 and above
                hotspotOreo(true);
            } else {
                // below Android 8.0
                if (turnOnHotspotPreOreo(true)) {
                    handler.sendEmptyMessage(handler_key.TURN_ON_HOTSPOT_SUCCESS.ordinal());
                } else {
                    handler.sendEmptyMessage(handler_key.TURN_ON_HOTSPOT_FAIL.ordinal());
                }
            }
        }
    }

    /**
     * turn the hotspot on(true) or off(false).
     */
    private boolean turnOnHotspotPreOreo(boolean onOff) {
        // Looks for a declared method named setWifiApEnabled and invokes the first match with a
        // null configuration. If no method has that name, it returns false.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Method[] methods = wifiManager.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("setWifiApEnabled")) {
                try {
                    if (onOff) {
                        // When turning on, the Wi-Fi client is switched off before the access
                        // point is enabled. When turning off, the access point is stopped first
                        // and the client is switched back on afterwards.
                        wifiManager.setWifiEnabled(false);
                        method.invoke(wifiManager, null, true);
                    } else {
                        method.invoke(wifiManager, null, false);
                        wifiManager.setWifiEnabled(true);
                    }
                    // True only means the invoke did not throw; it does not confirm that the
                    // access point actually came up.
                    return true;
                }
                catch (Exception ex) {

                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Only called with true in this class. The callback turns the asynchronous start result into
     * handler messages.
     */
    private void hotspotOreo(boolean onOff) {
        if (onOff) {
            boolean started = startTethering(new NiceStartTetheringCallback() {
                @Override
                public void onTetheringStarted() {
                    handler.sendEmptyMessage(handler_key.TURN_ON_HOTSPOT_SUCCESS.ordinal());
                }

                @Override
                public void onTetheringFailed() {
                    handler.sendEmptyMessage(handler_key.TURN_ON_HOTSPOT_FAIL.ordinal());
                }
            });
            // A false return means the call was never made, so the failure is posted at once
            // instead of waiting for a callback that will not come.
            if (!started) {
                handler.sendEmptyMessage(handler_key.TURN_ON_HOTSPOT_FAIL.ordinal());
            }

        } else {
            stopTethering();
        }
    }

    /**
     * OnStartTetheringCallback is a hidden abstract class. ProxyBuilder generates a subclass of it
     * at runtime, writes the generated dex into the code cache directory, and routes each
     * overridden call through the InvocationHandler below.
     */
    public boolean startTethering(final NiceStartTetheringCallback callback) {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final File outputDir = getCodeCacheDir();
        Object proxy;
        try {
            Class<?> onStartTetheringCallbackClass = OnStartTetheringCallbackClass();
            // proxy for the hidden OnStartTetheringCallback that forwards to the given callback
            proxy = ProxyBuilder.forClass(onStartTetheringCallbackClass).dexCache(outputDir)
                    .handler(new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Dispatches by method name: the two result methods go to the given
                            // callback.
                            String methodName = method.getName();
                            switch (methodName) {
                                case "onTetheringStarted":
                                    callback.onTetheringStarted();
                                    break;
                                case "onTetheringFailed":
                                    callback.onTetheringFailed();
                                    break;
                                default:
                                    // Any other method falls through to the superclass
                                    // implementation, so the proxy behaves like the plain callback
                                    // for methods not forwarded here.
                                    ProxyBuilder.callSuper(proxy, method, args);
                            }
                            return null;
                        }
                    }).build();

        } catch (Exception e) {
            Log.e(TAG, "Error in enableTethering ProxyBuilder");
            e.printStackTrace();
            // Any exception while building the proxy ends here, and hotspotOreo then posts the
            // failure message.
            return false;
        }
        try {
            java.lang.reflect.Method startTethering =
                    cm.getClass().getDeclaredMethod("startTethering", int.class, boolean.class,
                            OnStartTetheringCallbackClass(), Handler.class);
            if (startTethering == null) {
                Log.e(TAG, "startTetheringMethod is null");
            } else {
                // The arguments follow the hidden signature looked up just above: an int, a
                // boolean, the callback proxy and a Handler.
                startTethering.invoke(cm, 0, false, proxy, null);
                Log.d(TAG, "startTethering invoked");
            }
            // Returns true once the invoke has returned. Success or failure is reported later
            // through the proxy.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error in enableTethering");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops tethering with the same int argument that startTethering uses. Errors are only logged,
     * and the caller gets no result.
     */
    public void stopTethering() {
        try {
            final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Method stopTethering = cm.getClass().getDeclaredMethod("stopTethering", int.class);
            if (stopTethering == null) {
                Log.e(TAG, "stopTetheringMethod is null");
            } else {
                stopTethering.invoke(cm, 0);
                Log.d(TAG, "stopTethering invoked");
            }
        } catch (Exception e) {
            Log.e(TAG, "stopTethering error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Looks up the nested class by its binary name and returns null when it cannot be found.
     */
    private Class OnStartTetheringCallbackClass() {
        try {
            Class<?> onStartTetheringCallbackClass =
                    Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
            return onStartTetheringCallbackClass;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "OnStartTetheringCallbackClass error: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    //start setting activity to gain the permission; the result is handled in onActivityResult()
    private void settingPermission() {
        // The result comes back in onActivityResult with request code 100, which posts
        // CHECK_USER_WRITE_SETTING and leads to recheckUserWriteSetting.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, MY_PERMISSIONS_MANAGE_WRITE_SETTINGS);
    }

    // ask for the write setting permission if needed before starting the hotspot
    public void checkUserWriteSetting() {
        // Below API 23 this permission is never checked, so the hotspot start runs immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
            askUserAllowWriteSetting();
        } else {
            // continue to start hotspot
            turnHotspotOn();
        }
    }

    // this function will be called when the setting result is returned.
    public void recheckUserWriteSetting() {
        // If the permission is still missing after the settings screen, nothing happens. The user
        // stays on this screen and can tap the hotspot button again, which reopens the request
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {

        } else {
            turnHotspotOn();
        }
    }

    /**
     * "No" only closes the dialog and the hotspot is not started. "Sure" opens the write-settings
     * screen for this package.
     */
    public void askUserAllowWriteSetting() {
        final Dialog mDialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        Window window = mDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A6-100T18"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.cancel();

            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.cancel();
                settingPermission();

            }
        });

    }

    public void updateBtn() {
    }

}
