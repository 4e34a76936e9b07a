/*
 * Runs the app's home screen: a list of the user's cloud robots followed by locally stored window
 * robots, plus a banner web view and an overlay for notices and ads. Startup is a chain driven by
 * main_view_state and processMainViewState: the notice download, the app-info download with its
 * version and content checks, login, home loading through ThingHomeSdk, and finally the ad check.
 * Each step sets the next state before the chain is processed again. Worker threads, timers and
 * SDK callbacks mostly hand UI work to the handler as message codes. The GizWifiSDK callbacks
 * (didUserLogin, didGetCurrentCloudService and the others) drive server switching and anonymous
 * login through flags such as bChangeDomainForControl and bLoginForAdd.
 */
package com.ixtetia.legee7;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.dx.stock.ProxyBuilder;
import com.arthenica.mobileffmpeg.AsyncFFmpegExecuteTask;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizPushType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.CommonModule.GosDeploy;
import com.gizwits.opensource.appkit.CommonModule.TipsDialog;
import com.gizwits.opensource.appkit.MessageCenter;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.publicfile.SharePreference;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.ixtetia.legee7.remote.EltadorMainControlActivity;
import com.ixtetia.legee7.remote.S5EltadorMainControlActivity;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.api.IPropertyCallback;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.api.IThingHomeDeviceStatusListener;
import com.calverex.smart.home.sdk.api.IThingHomeStatusListener;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.SharedUserInfoBean;
import com.calverex.smart.home.sdk.callback.IThingGetHomeListCallback;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ShareIdBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

public class MainActivity extends EltadorDeviceModuleBaseActivity {
    /**
     * getAppInfoFileName appends these file names to UPGRADE_URL or D7APP_UPGRADE_URL. The Test
     * variants are picked when the application reports content test mode.
     */
    public static final String APP_UPGRADE_FILE_DEVELOP = "legee7_app_info.txt";
    public static final String APP_UPGRADE_FILE_DEVELOP_TEST = "legee7_app_infoTest.txt";
    public static final String APP_UPGRADE_FILE_FINAL = "legee688_app_info.txt";
    public static final String BANNER_URL7 = "https://www.vendor.example/banner.php";
    public static final String D7APP_UPGRADE_FILE_DEVELOP = "legeed7_app_info.txt";
    public static final String D7APP_UPGRADE_FILE_DEVELOP_TEST = "legeed7_app_infoTest.txt";
    public static final String D7APP_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED7/";
    public static final String UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEE7/";
    public static final String LOGCAT = "8888";

	/**
	 * Read once when the class loads. It decides whether the upgrade dialogs send the user to the
	 * store listing or to a browser link.
	 */
	public static final Boolean bGooglePlay = PublicDef.getInstance().isGooglePlay();
    /**
     * Message codes for the handler below. Code 0 is also the default what of a new Message, so a
     * Message sent without setting what runs the GETLIST branch.
     */
    protected static final int GETLIST = 0;
    protected static final int UPDATALIST = 1;
    protected static final int TOCONTROL = 2;
    protected static final int TOAST = 3;
    protected static final int BOUND = 9;
    protected static final int SHOWDIALOG = 999;
    protected static final int UNBOUND = 99;

    protected static final int UPDATE_DOMAIN = 10;
    protected static final int READ_ROBOT_BACKUP = 11;
    protected static final int WRITE_ROBOT_BACKUP = 12;
    protected static final int SHOW_CONNECT_ACTIVITY = 13;
    protected static final int SHOW_REMOTE_MODE = 14;
    protected static final int SHOW_ADD = 15;
    protected static final int SHOW_DELETE_ROBOT = 19;
    protected static final int SHOW_OPEN_WIFI = 18;
    protected static final int SHOW_CONNECT_NETWORK = 20;
    protected static final int SHOW_HIT_UPGRADE_APP = 21;
    protected static final int SHOW_OPEN_NETWORK_PAGE = 22;
    protected static final int UPDATE_LIST_VIEW = 23;
    protected static final int SHOW_HIT_SUGGEST_UPGRADE_APP = 24;
    protected static final int CHECK_CONTENT_UPDATE = 25;
    protected static final int CONTENT_CHANGE = 26;
    protected static final int ProcessMainViewState = 27;
    protected static final int SHOW_DELETE_LEGEE7_ROBOT = 28;
    protected static final int SHOW_SERVER_TIMEOUT = 29;
    protected static final int SHOW_CREATE_VOICE = 30;
    protected static final int UPDATE_DEVICE_STATE = 31;
    protected static final int SHOW_SERVER_ERROR = 32;
    protected static final int DO_CHECK_NETWORK_STATUS = 33;
    protected static final int SHOW_NONE_NETWORK = 34;
    protected static final int GOTO_ADD_PAGE = 35 ;
    protected static final int SHOW_DELETE_ELTADOR = 36;
    protected static final int SHOW_REAL_DEVICE_PAGE = 37;
    protected static final int SHOW_RECONFIG_WIFI_PAGE = 39;

    static final int MY_PERMISSIONS_MANAGE_WRITE_SETTINGS = 100;
    private static final int REQUEST_EXTENSTORAGE_RW = 300 ;

    EltadorApplication m_app;

    TextView tvDomain;
    TextView toolbar_title;
    ListView mahcineListLegee7;
	GizWifiDevice mDevice;
	/**
	 * Request code for the write-settings screen opened by settingPermission. onActivityResult
	 * turns the hotspot on when that screen returns RESULT_OK.
	 */
	private static final int REQUEST_CODE_SETTING = 100;
    
    private static final int REQUEST_ZXINGCODE_SETTING = 200;

    ImageView imInfo;
    ImageView imSetting;
    ImageView ivAccount;
    
    ActionMenuView mHomeAmv;
    LinearLayout layoutAdd;
    
    
    ImageView iv_close_ad;
    ImageView iv_ad;
    CheckBox cb_stop_show_ad;
    RelativeLayout layout_ad;
    TextView tv_add;
    public static String[] localeCode= { "tw", "en"};
    /**
     * Set true in onResume and false in onPause. Because it is static, it reflects whichever
     * MainActivity instance changed it last.
     */
    public static boolean isForeground = false;
    ArrayList<String> softNameList;
    /**
     * Holds the last four characters of the softSSID intent extra, which is forwarded to
     * ConnectedActivity after a bind.
     */
    private String softSSID;
    SharePreference sh;
    SharedPreferences spf;
    Intent intent;
    private LEGEE7DeviceAdapter legee7DeviceAdapter;
    private WebView webView;
    
    /**
     * Set by doProcessJobTimeout when the app-info download outlasts its progress timeout. The
     * download tasks check it in onPostExecute and drop a late result, so the startup chain is not
     * continued a second time.
     */
    boolean bServerTimeout = false;
    
  
    /**
     * Request code for the notification permission. onRequestPermissionsResult returns at once for
     * any other code.
     */
    final int PERMISSION_REQUEST_CODE = 112;
    
    /**
     * Domain values that getDeviceStatusImageId maps to the us, cn and eu status drawables.
     */
    final int SERVER_US = 1;
    final int SERVER_CN = 2;
    final int SERVER_EU = 3;
    
    private final String PERMISSION_WRITE_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final String PERMISSION_READ_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    
    private SwipeRefreshLayout swipeRefreshLayout;

    RunState runState = RunState.Show_Main_page;
    int type = -1;
    ArrayList<LEGEE> newDeviceList = null;
    LocalActivityManager manager = null;
    boolean online = true;
    boolean wifiJustOpened = false;
    int threeSeconds = 3;
    boolean bChangeDomainForControl = false;
    boolean bChangeDomainForAdd = false;
    /**
     * Counts cloud-service queries while switching domain for the control page.
     * processDomainChangeForControl gives up once the count passes 5.
     */
    int nChangeDomain = 0;
    boolean bLoginForControl = false;
    boolean bLoginForAdd = false;
    String sMacaddress = "";
    String sDid = "";
    /**
     * State for the title-tap detector: bStartClick marks an open two-second window, and
     * nClickCount counts the taps that come after the first.
     */
    boolean bStartClick = false;
    int nClickCount = 0;
    String sProgressText = "";
    int nProgressTimeOut = 10000;
    /**
     * Row index captured by a delete or voice touch listener and read later by the handler branch
     * it posts to. It is a field because the message carries no argument.
     */
    int nRobotDeleteIndex = -1;
    int nCreateVoiceIndex = -1;
    Timer hideProgressTimer = null;
    /**
     * Current step of the startup and return state machine. processMainViewState dispatches on it,
     * and the methods it calls usually set the next value before the chain continues.
     */
    Main_View_State main_view_state = Main_View_State.Main_State_Start_Init;
    /**
     * Counts failed getCurrentCloudService results. startGizServerNormal resets it to 0 before
     * each new server start.
     */
    int nGetCloudServiceRetryCount = 0;
    /**
     * Counts failed logins since the last successful cloud-service query, which resets it in
     * didGetCurrentCloudService.
     */
    int nRetryLogin = 0;
    Boolean bDownloadAppVersion = false;
    /**
     * Set in onCreate so that the first normal login after launch can open the add page when no
     * devices exist. It is cleared after that one check.
     */
    boolean bAddRobotAuto = false;
    /**
     * Debounce flag for doCheckNetworkUpdate. updateListView clears it when the delayed refresh
     * runs.
     */
    boolean bDoCheckNetworkUpdate = false;

    /**
     * Push token, filled in asynchronously by the listener set up in onCreate. processPush
     * registers whatever value it holds at the time, which starts as an empty string.
     */
    String fcmtoken = "";
    /**
     * Current banner page address. shouldOverrideUrlLoading compares every navigation against it,
     * and regetBannerURL replaces it when the application returns a different one.
     */
    String URL = "https://www.vendor.example/banner.php";

    /**
     * Parsed notice or ad JSON. The notice task and the ad task both write it, and each status
     * check reads it right after its own task parses it.
     */
    JSONObject jsonAD = null;
    /**
     * Promote id of the notice or ad on screen, formatted from the JSON integer. It keys the stop
     * flag and the last-shown date that are kept in TinyDB.
     */
    String mPromoteId = "";
    String sADURL = "";

    /**
     * True while layout_ad shows a notice rather than an ad. The checkbox, close and image
     * listeners branch on it.
     */
    Boolean bShowNotice = false;
    String sNoticeURL = "";
    /**
     * Set in onStop when the app went to the background. onResume and doCheckDeviceNetworkStatus
     * use it once, to wait up to five seconds for the network instead of showing the dialog at
     * once.
     */
    boolean bEnterBackground = false;
    /**
     * Wi-Fi text read by getwifiProperty before the reconfig page opens.
     */
    String sHotSpotInfo = null;

	/**
	 * Periodic device-state refresh. startTimer creates the timer and stopTimer cancels it.
	 */
	private Timer timer;
	private TimerTask timerTask;

    /**
     * Static flag for the two-second window in exitBy2Click. A timer thread clears it.
     */
    private static Boolean isExit = false;
    private List<String> ProductKeyList;

    private boolean mSettingPermission = true;
    /**
     * Loop condition for the background network poll. checkConnectFromBackgroundThread resets it
     * to false each time it starts a poll.
     */
    boolean m_done = false;

	/**
	 * The handler is created while the activity is constructed, which happens on the main thread,
	 * so handleMessage runs there. Worker threads, timers and SDK callbacks send message codes
	 * here to get UI work done on that thread.
	 */
	Handler handler = new Handler() {
        private TextView dialog_name;
        private AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // GETLIST and UPDATE_DEVICE_STATE both reload the current home from the cloud.
                // Nothing happens until a current home exists.
                case GETLIST:
                	Log.d(LOGCAT, " GETLIST"); 
                	reloadDataFromCloud();
                    break;
                // Sent after device discovery. It closes the progress dialog and redraws the list.
                case UPDATALIST:
                	hideProgress();
                    UpdateUI();
                    break;
                case TOCONTROL:
                	// The control activity is started from a separate thread, with the token and
                	// uid taken from the application.
                	runState = RunState.Show_Device_Page;
                	Runnable runnable = new Runnable() {
						
						@Override
						public void run() {

					          
					          intent = new Intent(
					        		  MainActivity.this,
					          MainControlActivity.class);
					          intent.putExtra("Token", m_app.token);
					          intent.putExtra("Uid", m_app.uid);
					          startActivity(intent);
						}
					};

					new Thread(runnable).start();
                    break;
                // msg.obj carries the device id. The unbind result arrives in didUnbindDevice,
                // which closes the progress dialog shown here.
                case UNBOUND:
			progressDialog.show();
                    Log.d(LOGCAT, " UNBOUND"); 
                    String did = msg.obj.toString();
                    GizWifiSDK.sharedInstance().unbindDevice(m_app.uid, m_app.token, did);
                    break;
                case TOAST:
                    Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

                case UPDATE_DOMAIN:
                	updateDomain();
                	break;
                	
                case READ_ROBOT_BACKUP:
                	break;
                	
                case WRITE_ROBOT_BACKUP:
                	break;
                	
                // Opened after a successful bind. It passes the shortened soft-AP SSID, the MAC
                // address and the bound device id.
                case SHOW_CONNECT_ACTIVITY:
                	Intent ibusy = new Intent(
                			MainActivity.this,
                      ConnectedActivity.class);
                	
                	ibusy.putExtra("softSSID", softSSID); 
                	ibusy.putExtra("macAddress", sMacaddress); 
                	ibusy.putExtra("deviceID", sDid);		
                  startActivity(ibusy);
          	  	break;
                
                	case SHOW_REMOTE_MODE:
                		showRemoteBind();
          		  	break;
                	case SHOW_ADD:
                		showAddMachine();
                		break;
                		
                	// The three delete branches read nRobotDeleteIndex, which the row's touch
                	// listener stored before it sent the message.
                	case SHOW_DELETE_ROBOT:
                		deleteDevice(nRobotDeleteIndex);
                		break;
					// Marks Wi-Fi as just requested, so that the next add attempt runs one Wi-Fi
					// scan first.
					case SHOW_OPEN_WIFI:
						wifiJustOpened = true;
	  					showOpenWifi();
						break;
					// Blanks the banner page before the network dialog is shown.
					case SHOW_CONNECT_NETWORK:
						
						webView.loadData("<HTML><BODY><H3></H3></BODY></HTML>", "text/html", "utf-8");
						
						showConnectNetwork();
						break;
					// A forced upgrade. The Play build opens the store listing; other builds open
					// the browser link.
					case SHOW_HIT_UPGRADE_APP:
						if(bGooglePlay){
							showHitUpgradeApp();
						}else{
							showHitUpgradeOtherApp();
						}
						break;
					case SHOW_OPEN_NETWORK_PAGE:
						showCloseMobile();
						break;
					case UPDATE_LIST_VIEW:
						updateListView();
						break;
					case SHOW_HIT_SUGGEST_UPGRADE_APP:
						if(bGooglePlay){
							showHitSuggestUpgradeApp();
						}else{
							showHitSuggestUpgradeAppNoGoogleplay();
						}
						break;
					case CHECK_CONTENT_UPDATE:
						checkContentUpdate();
						break;
					case CONTENT_CHANGE:
						contentChange();
						break;
				// Lets worker threads and timers advance the state machine on the main thread.
				case ProcessMainViewState:
				       processMainViewState();
					break;
				case SHOW_DELETE_LEGEE7_ROBOT:
					deleteLegee7Device(nRobotDeleteIndex);
					break;
				// After a server timeout the chain skips the rest of the version checks and goes
				// on to login or home loading.
				case SHOW_SERVER_TIMEOUT:
					finishCheckAppUpdate();
					break;
				case SHOW_CREATE_VOICE:
					showCreateVoicePage();
					break;
				case UPDATE_DEVICE_STATE:
					reloadDataFromCloud();
					  break;
				case SHOW_SERVER_ERROR:
					showExitServerError();
					  break;
				// Sent by the background network poll once the network is back. It reruns the same
				// logic as onResume.
				case DO_CHECK_NETWORK_STATUS:
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					doCheckDeviceNetworkStatus();
					break;
			    // Sent when the poll gives up after its time limit.
			    case SHOW_NONE_NETWORK:
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					showConnectNetwork();
					break;
			    case GOTO_ADD_PAGE:
					doAddPage();
					break;
			    case SHOW_DELETE_ELTADOR:
			    	deleteEltadorDevice(nRobotDeleteIndex);
			    	break;
				case SHOW_REAL_DEVICE_PAGE:
					showRealLegee7DevicePage();
					break;
				case SHOW_RECONFIG_WIFI_PAGE:
					showOfflinePage(sHotSpotInfo);
					break;
            }
        }
    };

    /**
     * Home-level callbacks, registered in initHomeManager. A device being added or removed reloads
     * the home so the list reflects the change.
     */
    IThingHomeStatusListener iTuyaHomeStatusListener = new IThingHomeStatusListener() {
        @Override
        public void onDeviceAdded(String devId) {
            SDKLog.c("Main::onDeviceAdded>>");
            reloadDataFromCloud();
        }

        @Override
        public void onDeviceRemoved(String devId) {
            reloadDataFromCloud();
        }

        @Override
        public void onMeshAdded(String meshId) {
            L.d(LOGCAT, "onMeshAdded: " + meshId);
        }

        @Override
        public void onGroupAdded(long groupId) {
        }

        @Override
        public void onGroupRemoved(long groupId) {
        }
    };

    /**
     * Device-level callbacks. Only an info update reloads the home; data-point and online changes
     * are just logged.
     */
    IThingHomeDeviceStatusListener listener = new IThingHomeDeviceStatusListener() {
        @Override
        public void onDeviceDpUpdate(String devId, String dpStr) {
            Log.d(LOGCAT, "1984 onDeviceDpUpdate dpStr=" + dpStr);
        }

        @Override
        public void onDeviceStatusChanged(String devId, boolean online) {
            Log.d(LOGCAT, "1984 onDeviceStatusChanged online=" + online + " isForeground=" + isForeground);
        }

        @Override
        public void onDeviceInfoUpdate(String devId) {
            SDKLog.c("Home onDeviceInfoUpdate");
            reloadDataFromCloud();
        }
    };

    /**
     * Scans the running processes for one that has this package's name and foreground importance.
     * A null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if(appProcesses == null){
            return false;
        }
        String packageName = context.getPackageName();
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)){
                return true;
            }
        }
        return false;
    }

    private void gotoDevicePage(){
        SDKLog.c("appdev:MainActivity::gotoDevicePage>>");
        main_view_state = Main_View_State.Prepare_Goto_Device_page;
        LEGEE legeeDevice = m_app.activeLEGEEDevice;
        // When the active device belongs to another domain, the GizWifiSDK server is switched
        // first: the territory is saved, the user is logged out and MessageCenter is
        // re-initialised. The cloud service is then queried after 500 ms.
        // didGetCurrentCloudService sees bChangeDomainForControl and continues in
        // processDomainChangeForControl, which ends in a login and then directGotoControlPage.
        if(m_app.isNeedChangeDomain(legeeDevice.getDomain())){
            Log.d(LOGCAT, "m_app.isNeedChangeDomain");
            nChangeDomain = 0;
            sh.setTerritory(legeeDevice.getDomain());
            m_app.logoutUser();
            m_app.setChangeServer(true);
            MessageCenter.getInstance(this)._init(this);
            bChangeDomainForControl = true;
            main_view_state = Main_View_State.Prepare_Start_GIZ_Server_Control_Page;
            progressDialog.setMessage("切換伺服器........");
            progressDialog.show();
            // The timer runs once and cancels itself. The SDK listener is reattached just before
            // the query so the result reaches this activity.
            final Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mtimer.cancel();
                    GizWifiSDK.sharedInstance().setListener(gizWifiSDKListener);
                    GizWifiSDK.sharedInstance().getCurrentCloudService();
                }
            }, 500);
        }else{
            main_view_state = Main_View_State.Prepare_Goto_Device_page;
            directGotoControlPage();
        }
        SDKLog.c("appdev:MainActivity::gotoDevicePage<<");
    }

    /**
     * With a GizWifiDevice, it subscribes first and leaves the page switch to didSetSubscribe.
     * Without one, it sends TOCONTROL right away.
     */
    public void directGotoControlPage(){
        SDKLog.c("appdev:MainActivity::directGotoControlPage>>");
        LEGEE legeeDevice = m_app.activeLEGEEDevice;
        main_view_state = Main_View_State.Finish_Goto_Device_page;
        if(legeeDevice.wifiDevice != null){
            Log.d(LOGCAT, "directGotoControlPage setSubscribe");
            progressDialog.setMessage("訂閱機器人,請稍候...");
            progressDialog.show();
            GizWifiDevice wifiDevice = legeeDevice.getWifiDevice();
            wifiDevice.setListener(gizWifiDeviceListener);
            wifiDevice.setSubscribe(null, true);
        }else{
            Log.d(LOGCAT, "directGotoControlPage legeeDevoice.wifiDevice== null");
            Message message = new Message();
            message.what = TOCONTROL;
            message.obj = m_app.activeLEGEEDevice.getWifiDevice();
            handler.sendMessage(message);
        }
        SDKLog.c("appdev:MainActivity::directGotoControlPage<<");
    }

    /**
     * Prefers the WifiList property. Otherwise Info must split into four comma fields (the fourth
     * keeps any further commas), and the last two are joined, so "a,b,c,d" gives "c/d". Fewer
     * fields leave sHotSpotInfo null but still open the reconfig page. A property error, or no
     * Info at all, stores the A9900T01 text and opens the control page.
     */
    public void getwifiProperty(){
        ((LEGEE7) m_app.activeLEGEEDevice).device.getDeviceProperty(new IPropertyCallback<Map>() {
            // Both callbacks hand the next page to the handler, so the page opens on the main
            // thread whatever thread the SDK calls back on.
            @Override
            public void onError(String code, String error) {
                sHotSpotInfo = m_app.getString("A9900T01");
                handler.sendEmptyMessage(SHOW_REAL_DEVICE_PAGE);
            }

            @Override
            public void onSuccess(Map map) {
                sHotSpotInfo = (String) map.get("WifiList");
                if(sHotSpotInfo == null){
                    String sInfo = (String) map.get("Info");
                    if(sInfo != null){
                        String[] infoItems = sInfo.split(",", 4);
                        if(infoItems.length == 4){
                            sHotSpotInfo = String.format(Locale.ENGLISH, "%s/%s", infoItems[2], infoItems[3]);
                        }
                        handler.sendEmptyMessage(SHOW_RECONFIG_WIFI_PAGE);
                    }else{
                        Log.d(LOGCAT, "getSaveWifiList Info=nil");
                        sHotSpotInfo = m_app.getString("A9900T01");
                        handler.sendEmptyMessage(SHOW_REAL_DEVICE_PAGE);
                    }
                }else{
                    handler.sendEmptyMessage(SHOW_RECONFIG_WIFI_PAGE);
                }
            }
        });
    }

    /**
     * Resets the per-visit flags on the application before a device page opens. A D7 or D8 whose
     * Wi-Fi is disabled goes to the Wi-Fi reconfig page with empty hotspot text. Any other device
     * opens its control page directly.
     */
    public void showLegee7DevicePage(){
        m_app.nCombineDataSN = -1;
        m_app.nCleaningCombineDataSN = -1;
        m_app.bDoOTA = false;
        m_app.bDoOTASuccess = false;
        m_app.bEnterBackground = false;
        m_app.bGotoMapEditing = false;
        if(m_app.eltador != null){
            m_app.eltador = null;
        }
        if((!m_app.isLEGEED7() && !m_app.isLEGEED8()) || m_app.activeLEGEEDevice.isWifiEnable()){
            showRealLegee7DevicePage();
            return;
        }
        sHotSpotInfo = "";
        handler.sendEmptyMessage(SHOW_RECONFIG_WIFI_PAGE);
    }

    /**
     * Starts the device for the main control page and downloads its audio list, then picks the
     * activity by model: D7, D8, or the LEGEE7 page for everything else. main_view_state becomes
     * Finish_Goto_Device_page, so the next resume stops the stream and reloads the list.
     */
    public void showRealLegee7DevicePage(){
        m_app.nCombineDataSN = -1;
        m_app.nCleaningCombineDataSN = -1;
        m_app.bDoOTA = false;
        m_app.bDoOTASuccess = false;
        m_app.bEnterBackground = false;
        m_app.bGotoMapEditing = false;
        if(m_app.eltador != null){
            m_app.eltador = null;
        }
        m_app.activeLEGEEDevice.startDevice(LEGEE.UIPageName.Page_Main_Control);
        m_app.activeLEGEEDevice.downloadAudioList();
        if(m_app.isLEGEED7()){
            LEGEED7 legeeDevice = (LEGEED7) m_app.activeLEGEEDevice;
            main_view_state = Main_View_State.Finish_Goto_Device_page;
            intent = new Intent(MainActivity.this, MainControlD7Activity.class);
            intent.putExtra("Token", m_app.token);
            intent.putExtra("Uid", m_app.uid);
            startActivity(intent);
        }else if(m_app.isLEGEED8()){
            LEGEED8 legeeDevice = (LEGEED8) m_app.activeLEGEEDevice;
            main_view_state = Main_View_State.Finish_Goto_Device_page;
            intent = new Intent(MainActivity.this, MainMapD8Activity.class);
            intent.putExtra("Token", m_app.token);
            intent.putExtra("Uid", m_app.uid);
            startActivity(intent);
        }else{
            LEGEE7 legeeDevice = (LEGEE7) m_app.activeLEGEEDevice;
            main_view_state = Main_View_State.Finish_Goto_Device_page;
            intent = new Intent(MainActivity.this, MainControl7Activity.class);
            intent.putExtra("Token", m_app.token);
            intent.putExtra("Uid", m_app.uid);
            startActivity(intent);
        }
    }

    /**
     * Hashes each signing certificate with SHA and Base64-encodes it with default flags, which end
     * the text with a newline. The hash is logged and copied to the clipboard, so with several
     * certificates the last one stays on the clipboard. Below API 11 the text ClipboardManager is
     * used.
     */
    public static void printHashKey(Context context) {
        try {
            for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.i("TAG", "printHashKey() Hash Key: " + hashKey);
                SDKLog.c("printHashKey() Hash Key: " + hashKey);
                if(Build.VERSION.SDK_INT < 11){
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(hashKey);
                }else{
                    ((android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Copied Text", hashKey));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("TAG", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("TAG", "printHashKey()", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SDKLog.c("appdev:Main::onCreate >>");
        // A recreated instance, one with saved state, is handed to
        // EltadorAppCompatActivity.doRestart and skips the rest of setup.
        if(savedInstanceState != null){
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        // Notification channels exist only from API 26. Creating an id that already exists does
        // not reset the user's settings for that channel.
        if(Build.VERSION.SDK_INT >= 26){
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("LEGEE_channel", "LEGEEW_notification", NotificationManager.IMPORTANCE_LOW));
        }
        // The push token arrives asynchronously and is stored in fcmtoken for processPush. A
        // failure is only logged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if(!task.isSuccessful()){
                    Log.w(LOGCAT, "getInstanceId failed", task.getException());
                    return;
                }
                String token = task.getResult().getToken();
                fcmtoken = token;
                Log.d(LOGCAT, "token received");
            }
        });
        sh = SharePreference.getInstance(this);
        spf = getSharedPreferences("set", Context.MODE_PRIVATE);
        // initView must run before initEvent and initLanguage, because both use the views it looks
        // up.
        setContentView(R.layout.activity_main_page);
        m_app = (EltadorApplication) getApplication();
        initMenu();
        initView();
        initEvent();
        initData();
        initLanguage();
        // The first onResume calls processMainViewState in this state, which starts the chain with
        // the notice download.
        main_view_state = Main_View_State.Prepare_Download_Notice_Info;
        bAddRobotAuto = true;
        URL = m_app.getBannerURL();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // The node size is one twelfth of the screen width in pixels. Example: a display 1080
        // pixels wide gives a node size of 90.
        PublicDef.getInstance().setD8NodeSize(width / 12);
        WindowEltadorManager.getInstance().loadDevice();
        SDKLog.c("appdev:MainActivity::onCreate<<");
        // From API 31, exact alarms need the user's permission. Without it, the settings screen is
        // opened and nothing is registered. Otherwise registerPendingIntent is called with the
        // content test mode flag.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            if(Build.VERSION.SDK_INT >= 31){
                if(alarmManager.canScheduleExactAlarms()){
                    if(m_app.isContenTestMode()){
                        m_app.registerPendingIntent(true);
                    }else{
                        m_app.registerPendingIntent(false);
                    }
                }else{
                    startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                            Uri.parse("package:" + getPackageName())));
                }
            }else if(m_app.isContenTestMode()){
                m_app.registerPendingIntent(true);
            }else{
                m_app.registerPendingIntent(false);
            }
        }
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // POST_NOTIFICATIONS is requested only on API 33 and above, and only while it is not yet
        // granted.
        if(Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED){
            getNotificationPermission();
        }
    }

    /**
     * Fills the texts from application string keys. It runs again after a language change and
     * after a content download.
     */
    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A200C01"));
        cb_stop_show_ad.setText(m_app.getString("A101A07"));
        tv_add.setText(m_app.getString("A201T03"));
    }

    private void initData(){
        softNameList = new ArrayList<>();
        String sSoftSSID = getIntent().getStringExtra("softSSID");
        // Only the last four characters of the SSID are kept. Example: a softSSID extra of
        // ROBOT_AB12 leaves AB12.
        if(sSoftSSID != null && !sSoftSSID.equals("")){
            String sExtra = getIntent().getStringExtra("softSSID");
            softSSID = sExtra;
            softSSID = sExtra.substring(sExtra.length() - 4, softSSID.length());
        }
        ProductKeyList = GosDeploy.setProductKeyList();
        // Restores the saved uid and token. When both are empty, loginStatus is reset to 0.
        m_app.uid = spf.getString("Uid", "");
        m_app.token = spf.getString("Token", "");
        if(m_app.uid.isEmpty() && m_app.token.isEmpty()){
            EltadorApplication.loginStatus = 0;
        }
    }

    /**
     * Only looks up views and binds the list adapter, so the adapter exists before any data
     * refresh calls notifyDataSetChanged.
     */
    private void initView(){
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        imSetting = (ImageView) findViewById(R.id.btnsetting);
        imInfo = (ImageView) findViewById(R.id.btninfo);
        mahcineListLegee7 = (ListView) findViewById(R.id.list_view_legee7);
        legee7DeviceAdapter = new LEGEE7DeviceAdapter(this);
        mahcineListLegee7.setAdapter(legee7DeviceAdapter);
        ivAccount = (ImageView) findViewById(R.id.ivAccount);
        webView = (WebView) findViewById(R.id.webView1);
        iv_close_ad = (ImageView) findViewById(R.id.iv_close_ad);
        iv_ad = (ImageView) findViewById(R.id.iv_ad);
        cb_stop_show_ad = (CheckBox) findViewById(R.id.cb_stop_show_ad);
        layout_ad = (RelativeLayout) findViewById(R.id.layout_ad);
        tv_add = (TextView) findViewById(R.id.deviceName);
        layoutAdd = (LinearLayout) findViewById(R.id.layoutAdd);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
    }

    private void initEvent(){
        initializeRefreshListener();
        layoutAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(System.currentTimeMillis() - lastClickTime > 1000){
                    Log.d(LOGCAT, " addMachineImage");
                    progressDialog.show();
                    // showAddMachine runs off the main thread and passes its UI steps back through
                    // handler messages.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            showAddMachine();
                        }
                    }).start();
                }else{
                    Log.d(LOGCAT, "click twices!!!");
                }
            }
        });
        // Ticking or unticking the box records the choice for whichever of the notice or the ad is
        // on screen.
        cb_stop_show_ad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(bShowNotice){
                    onStopShowThisNotice();
                }else{
                    onStopShowThisAD();
                }
                Log.d(LOGCAT, "cb_stop_show_ad perform click!!!");
            }
        });
        layout_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(System.currentTimeMillis() - lastClickTime > 1000){
                    Log.d(LOGCAT, "layout_ad perform click!!!");
                }else{
                    Log.d(LOGCAT, "click twices!!!");
                }
            }
        });
        iv_close_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(System.currentTimeMillis() - lastClickTime > 1000){
                    // Closing a notice continues the startup chain with the app-info download.
                    // Closing an ad only hides the overlay.
                    if(bShowNotice){
                        onCloseNoticePage();
                        finishCheckNotice();
                    }else{
                        onCloseAdPage();
                    }
                    Log.d(LOGCAT, "iv_close_ad perform click!!!");
                }else{
                    Log.d(LOGCAT, "click twices!!!");
                }
            }
        });
        iv_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                // A tap within a second of the last handled tap is dropped. lastClickTime changes
                // only when a tap is handled.
                if(currentTime - lastClickTime > 1000){
                    lastClickTime = currentTime;
                    if(bShowNotice){
                        gotoNoticepage();
                    }else{
                        gotoADpage();
                    }
                    Log.d(LOGCAT, "iv_ad perform click!!!");
                }else{
                    Log.d(LOGCAT, "click twices!!!");
                }
            }
        });
        ivAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if(currentTime - lastClickTime > 1000){
                    lastClickTime = currentTime;
                    showPopMenu();
                    Log.d(LOGCAT, "perform click!!!");
                }else{
                    Log.d(LOGCAT, "click twices!!!");
                }
            }
        });
        mahcineListLegee7.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long currentTime = System.currentTimeMillis();
                if(currentTime - lastClickTime > 1000){
                    lastClickTime = currentTime;
                    // Positions past the LEGEE7 rows belong to the window-robot part of the list.
                    if(position >= m_app.getLegee7DeviceCount()){
                        int nEltadorIndex = position - m_app.getLegee7DeviceCount();
                        // index 0 of the window-robot part is the section header
                        if(nEltadorIndex > 0){
                            WindowEltador windowEltadorDevice = WindowEltadorManager.getInstance().getDevice(nEltadorIndex - 1);
                            m_app.setActiveEltadorDevice(windowEltadorDevice);
                            showEltadorDevicePage();
                        }
                    }else if(!m_app.isDeviceHeader(position)){
                        m_app.setActiveLEGEE7Device(position);
                        showLegee7DevicePage();
                    }
                    Log.d(LOGCAT, "perform click!!!");
                }else{
                    Log.d(LOGCAT, "click twices!!!");
                }
            }
        });
        // more than three extra taps on the title within two seconds switch to test mode
        toolbar_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!bStartClick){
                    bStartClick = true;
                    nClickCount = 0;
                    final Timer mtimer = new Timer();
                    mtimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mtimer.cancel();
                            bStartClick = false;
                            // Example: five quick taps leave a count of 4 when the two seconds
                            // end, which posts SHOW_REMOTE_MODE. Four taps leave 3 and do nothing.
                            // The check runs on the timer's thread, so the result goes through the
                            // handler.
                            if(nClickCount > 3){
                                handler.sendEmptyMessage(SHOW_REMOTE_MODE);
                            }
                            nClickCount = 0;
                        }
                    }, 2000);
                }else{
                    nClickCount++;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // Each later setPluginState and setWebViewClient call replaces the earlier one, so
        // ON_DEMAND and the client defined below are what take effect.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Caching is off, and the cache and history are cleared, so every load fetches the banner
        // page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(LOGCAT, " shouldOverrideUrlLoading:  " + url);
                SDKLog.c(" shouldOverrideUrlLoading:  " + url);
                SDKLog.c(" shouldOverrideUrlLoading:  " + URL);
                // Navigation to the host's suspended-account page is swallowed: returning true
                // keeps the view from loading it.
                if(url.contains("https://www.vendor.example/cgi-sys/suspendedpage.cgi")){
                    return true;
                }
                // Any URL other than the banner URL itself, compared without case, opens in
                // WebViewActivity. Only the banner URL loads in this view.
                if(url.compareToIgnoreCase(URL) != 0){
                    sADURL = url;
                    gotoBannerpage();
                    return true;
                }
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(LOGCAT, " onPageFinished:  " + url);
                System.out.println("on finish");
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                // Converts the screen width to density-independent pixels and zooms the page body
                // to fit it. Example: 1080 px at density 2.75 gives 392, so a page 784 wide is
                // zoomed by 0.5.
                dm.widthPixels = (int) (dm.widthPixels / dm.density);
                view.loadUrl("javascript:var scale = " + dm.widthPixels
                        + " / document.body.scrollWidth; document.body.style.zoom = scale;");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(LOGCAT, " onPageFinished:  " + error.toString());
            }
        });
    }

    /**
     * On API 23 and above it asks for both storage permissions and returns true to report that a
     * request was made. The answer comes with REQUEST_EXTENSTORAGE_RW, and
     * onRequestPermissionsResult returns early for that code.
     */
    private boolean needCheckPermission(){
        if(Build.VERSION.SDK_INT >= 23){
            requestPermissions(new String[]{ PERMISSION_WRITE_STORAGE, PERMISSION_READ_STORAGE }, REQUEST_EXTENSTORAGE_RW);
            return true;
        }
        return false;
    }

    /**
     * Below API 23 permissions are granted at install time, so this check and the one below return
     * true there.
     */
    private boolean hasWritePermission(){
        return Build.VERSION.SDK_INT < 23
                || ActivityCompat.checkSelfPermission(this, PERMISSION_WRITE_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadPermission(){
        return Build.VERSION.SDK_INT < 23
                || ActivityCompat.checkSelfPermission(this, PERMISSION_READ_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    
	/**
	 * Replaces the shared static device list with the SDK's discovery result. The handler then
	 * redraws the list and closes the progress dialog.
	 */
	@Override
	protected void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
		EltadorDeviceModuleBaseActivity.deviceslist.clear();
        Log.d(LOGCAT,  " didDiscovered");
        for (GizWifiDevice device : deviceList) {
            EltadorDeviceModuleBaseActivity.deviceslist.add(device);
        }
        handler.sendEmptyMessage(UPDATALIST);
	}
	
	 @Override
	 protected void didUserLogin(GizWifiErrorCode result, String uid, String token) {

	     // On success the uid and token are saved with commit, which writes synchronously, before
	     // any follow-up step runs.
	     if (GizWifiErrorCode.GIZ_SDK_SUCCESS == result) {
	    	 EltadorApplication.loginStatus = 2;
	         m_app.uid = uid;
	         m_app.token = token;
             spf.edit().putString("Uid", m_app.uid).commit();
             spf.edit().putString("Token", m_app.token).commit();

		   // The pending flags decide what follows the login: the control page, the add page, or
		   // the normal path that marks init as done and loads the list.
		   if(bLoginForControl){
               Log.d(LOGCAT, " didUserLogin: bLoginForControl " );
	    	   bLoginForControl = false;
	    	   directGotoControlPage();
	       }else if(bLoginForAdd){
	    	   hideProgress();

               Log.d(LOGCAT, " didUserLogin: bLoginForAdd " );
	    	   bLoginForAdd = false;
	    	   directGotoAddPage();
	       }
	       else{
	    	   main_view_state = Main_View_State.Main_State_Init_Done;
	    	   if(bAddRobotAuto){
	    		   bAddRobotAuto = false;
	    		   checkAutoAddRobot();
	    	   }
               Log.d(LOGCAT, " didUserLogin:handler.sendEmptyMessage(GETLIST) " );
	    		handler.sendEmptyMessage(GETLIST);
	       }
	       
	         // Fetches the push registration id if the application does not have one yet.
	         if(m_app.jpushID.isEmpty()){
	    	     m_app.getJpushRegid();
	         }
	     } else {
	     	EltadorApplication.loginStatus = 0;
	        if(!checkNetwork(this))
	        	return;
	        
	        // Without a network, the failure returns above and is not counted. Example: failures 1
	        // to 4 start the three-second wait in tryUserLoginAnonymous when anonymous login is
	        // configured; the fifth failure resets the chain and shows the network dialog.
	        nRetryLogin++;
	        if(nRetryLogin < 5){
	        	if (GosDeploy.setAnonymousLogin()) {
					tryUserLoginAnonymous();
				}
	        }else{
	        	hideProgress();

	        	SDKLog.c("SHOW_CONNECT_NETWORK1 didUserLogin>>");
	        	main_view_state = Main_View_State.Main_State_Start_Init;
	        	handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
	        }
	     }
     }
	 
	 /**
	  * Opens the add page only when the application's device list is empty.
	  */
	 void checkAutoAddRobot(){
		 
		Log.d(LOGCAT, " didChannelIDBind Error " + m_app.nCurrentDomain);
		 if(m_app.getLEGEEDeviceList().size() == 0){
			 directGotoAddPage();
		 }
	 }
	 
	 /**
	  * Closes the progress dialog opened by the UNBOUND branch. Only a failure is reported, as a
	  * toast.
	  */
	 @Override
	 protected void didUnbindDevice(GizWifiErrorCode result, String did){
			progressDialog.cancel();
			if (GizWifiErrorCode.GIZ_SDK_SUCCESS != result) {
				Toast.makeText(MainActivity.this, toastError(result), Toast.LENGTH_SHORT).show();
			}
		 
	 }
	 
	/**
	 * A GIZ_SDK_OTHERWISE result repeats the bind with the same token and push id. Other errors
	 * are only logged.
	 */
	@Override
	public void didChannelIDBind(GizWifiErrorCode result){
		if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS){
			
			Log.d(LOGCAT, " didChannelIDBind GIZ_SDK_SUCCESS "); 
		}
		else{
			Log.d(LOGCAT, " didChannelIDBind Error " + m_app.nCurrentDomain);
			
			if( result == GizWifiErrorCode.GIZ_SDK_OTHERWISE){
				
				GizWifiSDK.sharedInstance().channelIDBind(m_app.token, m_app.jpushID, null, GizPushType.GizPushJiGuang);	
				
			}
		}
	}
	 
	 @Override
	 protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
			progressDialog.cancel();
			
		 	// A failed subscription sends this message with its default what of 0, which the
		 	// handler runs as GETLIST and so reloads the list. A success sends TOCONTROL with the
		 	// device attached.
		 	Message message = new Message();
             if (GizWifiErrorCode.GIZ_SDK_SUCCESS == result) {
            	 Log.d(LOGCAT, " didSetSubscribe "+isSubscribed);

            	 message.what = TOCONTROL;
                 message.obj = device;
             }else{
            	 Log.d(LOGCAT, " didSetSubscribe fail"); 
             }
             handler.sendMessage(message);
		}
	 
	 /**
	  * Overload that reports an integer error: 0 shows the success toast, anything else shows the
	  * failure toast with the message text.
	  */
	 @Override
		protected void didBindDevice(int error, String errorMessage, String did) {

		 progressDialog.cancel();
		    
		 Log.d(LOGCAT, " didBindDevice(int error, String errorMessage, String did)"); 
        if (error != 0) {
			Toast.makeText(MainActivity.this,
					getResources().getString(R.string.bound_failed)+"\n"
							+ errorMessage, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(MainActivity.this,
					R.string.bound_successful,
					Toast.LENGTH_SHORT).show();
		}
	}
	 
	 /**
	  * A successful bind keeps the device id and opens ConnectedActivity through the handler. A
	  * failure shows the SDK error as a toast.
	  */
	 @Override
	    protected void didBindDevice(final GizWifiErrorCode result, String sDid) {
		 	
		 	progressDialog.cancel();
		 	Log.d(LOGCAT, " didBindDevice(GizWifiErrorCode result, java.lang.String did)"); 
	        if (result != GizWifiErrorCode.GIZ_SDK_SUCCESS) {
	            Toast.makeText(MainActivity.this, toastError(result), Toast.LENGTH_SHORT).show();
	        }else{
        		this.sDid = sDid;

        		
        		handler.sendEmptyMessage(SHOW_CONNECT_ACTIVITY);
	        }
	    }
	 
	 /**
	  * Rebuilds the list and closes any progress dialog that is showing.
	  */
	 private void UpdateUI() {
		 Log.d(LOGCAT, " UpdateUI"); 
		 updateDeviceListView();
		 if (progressDialog.isShowing())
	        {
	            progressDialog.cancel();
       }

      updateButtonStatus();
	 }
	 
	 private void updateDomain() {
		 
      String sDomain = "伺服器:"+ m_app.getDomainName();
      // activity_main_page has no domain label, so initView leaves tvDomain null
      if(tvDomain != null)
          tvDomain.setText(sDomain);
		
	 }
	 
	    /**
	     * Counts down three one-second ticks on a Timer thread: the counter goes from 3 to 2, to
	     * 1, and reaches 0 on the third tick, which posts GETLIST. If loginStatus reaches 2 or 4
	     * on an earlier tick, the timer stops without posting. It only waits and never starts a
	     * login itself.
	     */
	    private void tryUserLoginAnonymous() {
	    	threeSeconds = 3;
        	final Timer tsTimer = new Timer();
        	tsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					threeSeconds --;
					if(threeSeconds <= 0){
						tsTimer.cancel();
						handler.sendEmptyMessage(GETLIST);
					}else{
						if(EltadorApplication.loginStatus == 4
							|| EltadorApplication.loginStatus == 2){
							tsTimer.cancel();
						}
					}
				}
			}, 1000, 1000);
	    }
	    
	    /**
	     * The first call shows a toast and opens a two-second window. A second call inside that
	     * window clears the saved login. The toast uses the logout text when a user name and
	     * password are saved, or when the ThredLogin extra is true.
	     */
	    public void exitBy2Click() {

	        if (!isExit) {
	            isExit = true;
	            Toast.makeText(
	                    MainActivity.this,
	                    !TextUtils.isEmpty(spf.getString("UserName", ""))
	                            && !TextUtils.isEmpty(spf.getString("PassWord", "")) ? (String) getText(R.string.doubleclick_logout)
	                            : getIntent().getBooleanExtra("ThredLogin", false) ? (String) getText(R.string.doubleclick_logout)
	                            : (String) getText(R.string.doubleclick_back),
	                    Toast.LENGTH_SHORT).show();
	            new Timer().schedule(new TimerTask() {
	                @Override
	                public void run() {
	                    isExit = false;
	                }
	            }, 2000);
	        } else {
	            logoutToClean();
	        }
	    }

	    /**
	     * Clears the saved credentials and ids. A loginStatus of 1 goes back to 0; any other value
	     * becomes 4, which also stops a running tryUserLoginAnonymous countdown.
	     */
	    void logoutToClean(){
            spf.edit().putString("UserName", "").commit();
            spf.edit().putString("PassWord", "").commit();
            spf.edit().putString("Uid", "").commit();
            spf.edit().putString("Token", "").commit();

          if(EltadorApplication.loginStatus == 1){
        	  EltadorApplication.loginStatus = 0;
          }else{
        	  EltadorApplication.loginStatus = 4;
          }
            m_app.uid = "";
            m_app.token = "";
            
	    }
	    
	    
	    /**
	     * Result codes are checked before the request code, so a child activity returning 666,
	     * 98765 or 9999 is handled whatever request started it. Only REQUEST_CODE_SETTING with
	     * RESULT_OK tries to turn the hotspot on.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        if (resultCode == 666) {
	            finish();
	        }else if(resultCode==98765){
	        	new TipsDialog(MainActivity.this,
	  					getResources().getString(R.string.devicedisconnected)).show();
	        }
	        else if(resultCode == 9999){
	        	logoutToClean();
	        }
	        
	        else if (requestCode == REQUEST_CODE_SETTING && resultCode == RESULT_OK) {
	            mSettingPermission = true;

	        	
	            turnHotspotOn();

			}
	    }
	    
	    
	    public Handler getMyHandler() {
	        return handler;
	    }
	    
	    
	    /**
	     * Storing the new intent makes later getIntent calls, such as the one in exitBy2Click,
	     * read its extras.
	     */
	    @Override
	    protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	        this.setIntent(intent);
	    }
	    
	    
	    /**
	     * On success the domain info goes to the application and the label is refreshed. One of
	     * three paths follows: the control-page domain switch, the add-robot login, or the normal
	     * login. The last two continue through processMainViewState.
	     */
	    @Override
	    protected void didGetCurrentCloudService(GizWifiErrorCode result,
	    		ConcurrentHashMap<String, String> domaininfo) {
	    	if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
	    		m_app.processCurrentCloudService(domaininfo);
	    		handler.sendEmptyMessage(UPDATE_DOMAIN);

	           Log.d(LOGCAT, " didGetCurrentCloudService" + domaininfo.toString()); 
	    		nRetryLogin = 0;
	    		if(bChangeDomainForControl){
                    Log.d(LOGCAT, " didGetCurrentCloudService processDomainChangeForControl" );
	    			processDomainChangeForControl();
	    		}
	    		else if(bChangeDomainForAdd){
                  Log.d(LOGCAT, " didGetCurrentCloudService handler.sendEmptyMessage(GETLIST)" );
	    			bChangeDomainForAdd = false;
	    			bLoginForAdd = true;
		    		main_view_state = Main_View_State.Prepare_Login_GIZ_Server_Add_Robot;
		    		handler.sendEmptyMessage(ProcessMainViewState);
	    			
	    		}else{
                  Log.d(LOGCAT, " didGetCurrentCloudService handler.sendEmptyMessage(GETLIST)" );
	    		   main_view_state = Main_View_State.Prepare_Login_GIZ_Server_Normal;
		    		handler.sendEmptyMessage(ProcessMainViewState);
	    		}
	        } else {
	           Log.d(LOGCAT, " didGetCurrentCloudService result error" );
	        	// Example: the first and second failures retry after two seconds. The third stops
	        	// retrying, and only in the add-robot start state does it reset the chain and show
	        	// the network dialog.
	        	nGetCloudServiceRetryCount++;
	        	if(nGetCloudServiceRetryCount < 3){
	        		new Timer().schedule(new TimerTask() {
	    				@Override
	    				public void run() {
	    					GizWifiSDK.sharedInstance().getCurrentCloudService();
	    				}
	    			}, 2000);
	        	}else if(main_view_state == Main_View_State.Prepare_Start_GIZ_Server_Add_Robot){
		        	main_view_state = Main_View_State.Main_State_Start_Init;
		        	SDKLog.c("SHOW_CONNECT_NETWORK1 didGetCurrentCloudService>>");
		        	handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
	        	}
	        }
	    }
	    
	 /**
	  * Called for every cloud-service result while bChangeDomainForControl is set. Once the domain
	  * matches, it logs in for the control page. Otherwise it queries again after a second.
	  * Example: the sixth mismatch pushes nChangeDomain to 6, which is more than 5, and shows the
	  * failure dialog.
	  */
	 public void processDomainChangeForControl(){
		  Log.d(LOGCAT, " processDomainChangeForControl nChangeDomain" + nChangeDomain );
		  LEGEE legeeDevoice =  m_app.activeLEGEEDevice;
    		if(!m_app.isNeedChangeDomain(legeeDevoice.getDomain())){
    			bChangeDomainForControl = false;
    			if (progressDialog.isShowing())
			    {
				   progressDialog.cancel();
                }
    			bLoginForControl = true;
	    		main_view_state = Main_View_State.Prepare_Login_GIZ_Server_Control_Page;
	    		handler.sendEmptyMessage(ProcessMainViewState);
    		}else{
    			
    			nChangeDomain++;
    			if(nChangeDomain > 5){
    				if (progressDialog.isShowing())
				    {
					   progressDialog.cancel();
					}
    				changeDomainServerFail();
    				return;
    			}
    			
    	        new Timer().schedule(new TimerTask() {
    				@Override
    				public void run() {
    					GizWifiSDK.sharedInstance().getCurrentCloudService();
    				}
    			}, 1000);
    		}
	 }
	 

	    public void changeDomainServerFail(){
	    	bChangeDomainForControl = false;
            Log.d(LOGCAT, " changeDomainServerFail");

	    	// Posted to the main looper because it can be called from an SDK callback or timer
	    	// thread.
	    	new Handler(Looper.getMainLooper()).post(new Runnable() {   
	                public void run() {   
	                	        Dialog alert = null;

			    		       AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

			    		       alert = builder.setView(new EditText(MainActivity.this)).create();
			    		       alert.setCanceledOnTouchOutside(false);
			    		       // The custom layout is set after show(), because AlertDialog
			    		       // installs its own content when first shown and would replace an
			    		       // earlier setContentView. The other dialogs in this class follow
			    		       // the same order.
			    		       alert.show();
			    		       Window window = alert.getWindow();
			    		       window.setContentView(R.layout.alert_confirm_d8);
			    		       WindowManager.LayoutParams lp = window.getAttributes();
			    		       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			    		       window.setAttributes(lp);
			    		       window.setBackgroundDrawableResource(android.R.color.transparent);
			    	        	
			    	    	
			    		       TextView title = (TextView) window.findViewById(R.id.err_message);
			    		       title.setText("無法切換伺服器,請檢查網路狀態!");
			    		       
			    		       final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
			    		       LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
			    		       initOkCancel(window);
			    		       final Dialog finalAlert = alert;
			    		       llNo.setOnClickListener(new View.OnClickListener() {

			    		           @Override
			    		           public void onClick(View view) {
			    		               finalAlert.cancel();
			    		           }
			    		       });
	                }});
	    }

	/**
	 * Switches the application to API and content test mode and saves the flag. Test mode changes
	 * the upgrade file names, the content file and the region used for notices and ads.
	 */
	public void showRemoteBind(){
		m_app.bForTestApi = true;
		m_app.bContentTest = true;
		m_app.saveContentTestFlag();
	}
	    
	/**
	 * A one-button network dialog. Its button closes the dialog and redraws the list through the
	 * handler.
	 */
	public void showConnectNetwork(){
		SDKLog.c(" 網路連線不穩定，請稍候再試。showConnectNetwork");
		
	       Dialog confirmRefresh = null;
   		   AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

   		   confirmRefresh = builder.setView(new EditText(MainActivity.this)).create();
   		   confirmRefresh.setCanceledOnTouchOutside(false);
   		   confirmRefresh.show();
   		   Window window = confirmRefresh.getWindow();
   		   window.setContentView(R.layout.alert_msg_d8);
   		   WindowManager.LayoutParams lp = window.getAttributes();
   		   lp.width = WindowManager.LayoutParams.MATCH_PARENT;
   		   window.setAttributes(lp);
   		   window.setBackgroundDrawableResource(android.R.color.transparent);
	        	
	    	
   		   TextView title = (TextView) window.findViewById(R.id.err_message);
   		   title.setText(m_app.getString("A206A01"));
		       
   		   LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
   		   initOk(window);
   		   final Dialog finalAlert = confirmRefresh;
   		   llSure.setOnClickListener(new View.OnClickListener() {

   	           @Override
   	           public void onClick(View view) {
   	               if (finalAlert.isShowing()) {
   	                   finalAlert.cancel();
   	               }            
   	               handler.sendEmptyMessage(UPDATE_LIST_VIEW);
   	           }
   	       });
	 }
	    
	    /**
	     * bPhoneOnline makes a repeated online report a no-op. Going online reloads the banner,
	     * logs the user out through the application and restarts the chain at the app-info
	     * download.
	     */
	    @Override
	    public void phoneOnline(){
	    	
	    	if(bPhoneOnline)
	    		return;
	    	
	    	bPhoneOnline = true;
	    	webView.loadUrl(URL);
	    	m_app.logoutUser();
        	main_view_state = Main_View_State.Prepare_Download_App_Info;
        	processMainViewState();
	    }
	    
	    
	    /**
	     * Going offline blanks the banner. The network dialog appears only when checkNetwork also
	     * reports no connection.
	     */
	    @Override
	    public void phoneOffline(){
	    	
	    	if(!bPhoneOnline)
	    		return;
	    	
	    	bPhoneOnline = false;
	    	
	    	webView.loadData("<HTML><BODY><H3></H3></BODY></HTML>", "text/html", "utf-8");
	    	
	    	if(!checkNetwork(this)){
	    		
	    		SDKLog.c("SHOW_CONNECT_NETWORK1 phoneOffline>>");
	    		handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
	    	}
	    }
	    
	    /**
	     * The six GIZ server and login states reset the chain and show the network dialog.
	     */
	    @Override
	    public void doProcessJobTimeout(){
	    	if(main_view_state == Main_View_State.Prepare_Start_GIZ_Server_Normal ||
	    	   main_view_state == Main_View_State.Prepare_Login_GIZ_Server_Normal ||
	    	   main_view_state == Main_View_State.Prepare_Start_GIZ_Server_Add_Robot ||
	    	   main_view_state == Main_View_State.Prepare_Login_GIZ_Server_Add_Robot ||
	    	   main_view_state == Main_View_State.Prepare_Start_GIZ_Server_Control_Page ||
	    	   main_view_state == Main_View_State.Prepare_Login_GIZ_Server_Control_Page){
	        	main_view_state = Main_View_State.Main_State_Start_Init;
	        	SDKLog.c("SHOW_CONNECT_NETWORK1 doProcessJobTimeout>>");
	        	handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
	   		}
	    	else if(main_view_state == Main_View_State.Prepare_Download_App_Info){
	    		bServerTimeout = true;
	    		handler.sendEmptyMessage(SHOW_SERVER_TIMEOUT);
	    	}
	    }
	     
	    public Boolean isLogin(){
        if( !m_app.uid.isEmpty() && !m_app.token.isEmpty()){
       	  return true;
        }else{
       	  return false;
        }
	  }
	  /**
	   * Example: a D7 app in content test mode gets D7APP_UPGRADE_URL followed by
	   * legeed7_app_infoTest.txt. Any other app outside test mode gets UPGRADE_URL followed by
	   * legee7_app_info.txt.
	   */
	  public String getAppInfoFileName(){
	  	String sInfoURL = UPGRADE_URL;

          if(m_app.isD7App()){
              sInfoURL = D7APP_UPGRADE_URL;
	    	  if(m_app.isContenTestMode())
	    		  sInfoURL += D7APP_UPGRADE_FILE_DEVELOP_TEST;
	    	  else
	    		  sInfoURL += D7APP_UPGRADE_FILE_DEVELOP;
	      }else{
	    	  if(m_app.isContenTestMode())
	    		  sInfoURL += APP_UPGRADE_FILE_DEVELOP_TEST;
	    	  else
	    		  sInfoURL += APP_UPGRADE_FILE_DEVELOP;
	      }
	  	
          return sInfoURL;
	  }
	  
	  public void checkUpgradeApp(){
		  String sInfoURL = getAppInfoFileName();
		  DownloadAppInfoTask downloadTask = new DownloadAppInfoTask();
		  showProgress("downloadAppInfo",10000);
		  // bServerTimeout is cleared before the task starts, so a timeout left over from an
		  // earlier step does not drop this result.
		  bServerTimeout = false;
	      downloadTask.execute(sInfoURL);
	  }
	  
	  /**
	   * Downloads the version file as text on a worker thread. On the main thread it copies each
	   * version field onto the application and then starts the version checks.
	   */
	  private class DownloadAppInfoTask extends AsyncTask<String, Void, Boolean> {
			int errType = 0;
			String sJsonTxt = "";

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(String... arg0) {
				try {
					// setFollowRedirects is static: it turns redirects off for every
					// HttpURLConnection created afterwards in the process, not just this one.
					HttpURLConnection.setFollowRedirects(false);
					URL url = new URL(arg0[0]);
					BufferedReader in = new BufferedReader(new InputStreamReader(
							url.openStream()));
					String str;
					StringBuilder sb = new StringBuilder();

					try {
						// Lines are joined with a newline after each one, so the text always ends
						// with a newline.
						while ((str = in.readLine()) != null) {
							sb.append(str+"\n");
						}
					} finally {
						in.close();
					}
					sJsonTxt = sb.toString();

				} catch (Exception e) {
					errType = R.string.fw_upgrade_info_err;
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// After a timeout the chain has already moved on, so the result is dropped before
				// hideProgress runs.
				if(bServerTimeout){
					Log.d(LOGCAT, "bServerTimeout");
					return;
				}
				
				hideProgress();
				
				if (result) {
					try {
						// getString throws when a key is missing. One absent field jumps to
						// finishCheckAppUpdate; the fields read before it stay stored and the
						// version checks are skipped.
						JSONObject object =  new JSONObject(sJsonTxt);
						m_app.sAppVersion = object.getString("Android-Version");
						m_app.sAppSuggestVersion = object.getString("Android-Version-S");
						 
						m_app.sFWVersion = object.getString("FW-Version");
						m_app.sTestFWVersion = object.getString("FW-Version-Test");
						m_app.sFWSuggestVersion = object.getString("FW-Version-S");
						m_app.sWebContentVersion = object.getString("WebContentVersion");
						
						m_app.sLegeeD7FWVersion = object.getString("LEGEED7-FW-Version");
						m_app.sLegeeD7TestFWVersion = object.getString("LEGEED7-FW-Version-Test");
						m_app.sLegeeD7SuggestFWVersion = object.getString("LEGEED7-FW-Version-S");
						
						m_app.sLegee7FWVersion = object.getString("LEGEE7-FW-Version");
						m_app.sLegee7TestFWVersion = object.getString("LEGEE7-FW-Version-Test");
						m_app.sLegee7SuggestFWVersion = object.getString("LEGEE7-FW-Version-S");
       
						m_app.sTuyaWifiFwVersion = object.getString("Tuya-Wifi-Version-S");

						m_app.sLegeeD8FWVersion = object.getString("LEGEED8-FW-Version");
						m_app.sLegeeD8TestFWVersion = object.getString("LEGEED8-FW-Version-Test");
						m_app.sLegeeD8SuggestFWVersion = object.getString("LEGEED8-FW-Version-S");

                          // The alpha firmware field is required only in the D7 app.
                          if(m_app.isD7App()){
                              m_app.sLegeeD8AlphaFWVersion = object.getString("LEGEED8-FW-Version-Alpha");
                          }
                        
                        checkAppVersion();
					
					} catch (JSONException e) {
						Log.e("JSONException", "Error: " + e.toString());
						finishCheckAppUpdate();
					}
				} else {
					finishCheckAppUpdate();
				}
			}

		}
	  
	  /**
	   * Resets the chain to its start and shows the network dialog through the handler, so it can
	   * be called from SDK callback threads.
	   */
	  public void processNetworkError(){
      
       	  main_view_state = Main_View_State.Main_State_Start_Init;
       	  handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
       }

          public void processNetworkError(String msg){

              main_view_state = Main_View_State.Main_State_Start_Init;
              handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
          }
	  
	  /**
	   * The installed version is the fixed 2.024. Example: a server Android-Version of 2.1 is
	   * larger and posts the forced-upgrade dialog. 2.024 or lower moves on to the
	   * suggested-version check.
	   */
	  public void checkAppVersion(){
		  
		  bDownloadAppVersion = true;
		  float version = Float.parseFloat("2.024");
	      float lastestVersion = Float.parseFloat(m_app.sAppVersion);
	      if(lastestVersion > version ) {
	    	  handler.sendEmptyMessage(SHOW_HIT_UPGRADE_APP);
	      }else{
	    	  checkSuggestAppVersion();
				
	      }
			
	  }
	  
	  /**
	   * Example: a suggested version of 2.05 is larger than 2.024. The suggestion dialog then
	   * appears only if isNeedHitUpgradeApp agrees; otherwise the content check runs.
	   */
	  public void checkSuggestAppVersion(){
		  bDownloadAppVersion = true;
		  float version = Float.parseFloat("2.024");
	      float lastestVersion = Float.parseFloat(m_app.sAppSuggestVersion);
	      if(lastestVersion > version){
	    	  if(m_app.isNeedHitUpgradeApp(m_app.sAppSuggestVersion)){
	    		  handler.sendEmptyMessage(SHOW_HIT_SUGGEST_UPGRADE_APP);
	    		  return;
	    	  }
	      }
	      
		  handler.sendEmptyMessage(CHECK_CONTENT_UPDATE);
	  }
	  
	  /**
	   * Fetches EltadorContentTest.txt in content test mode and EltadorContent.txt otherwise, from
	   * UPGRADE_URL, behind a ten-second progress dialog.
	   */
	  public void downloadContent(){
		  String sInfoURL = UPGRADE_URL;
	    	if(m_app.isContenTestMode())
	    		sInfoURL += "EltadorContentTest.txt";
	    	else
	    		sInfoURL += "EltadorContent.txt";
	    	
		  DownloadContentTask downloadTask = new DownloadContentTask();
		  showProgress("downloadAppInfo",10000);
	      downloadTask.execute(sInfoURL);
	  }
	  
	  /**
	   * On success the application parses the text into its content store and rereads the language
	   * choice, and CONTENT_CHANGE then refreshes the texts and the list. A failed download goes
	   * straight to finishCheckAppUpdate.
	   */
	  private class DownloadContentTask extends AsyncTask<String, Void, Boolean> {
			int errType = 0;
			String sJsonTxt = "";

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(String... arg0) {
				try {
					HttpURLConnection.setFollowRedirects(false);
					URL url = new URL(arg0[0]);
					BufferedReader in = new BufferedReader(new InputStreamReader(
							url.openStream()));
					String str;
					StringBuilder sb = new StringBuilder();

					try {
						while ((str = in.readLine()) != null) {
							sb.append(str+"\n");
						}
					} finally {
						in.close();
					}
					sJsonTxt = sb.toString();

				} catch (Exception e) {
					errType = R.string.fw_upgrade_info_err;
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {				
				hideProgress();
				
				if (result) {
					m_app.parserDownloadContentToDoc(sJsonTxt);
					m_app.readLanguageSelect(MainActivity.this);
					
					handler.sendEmptyMessage(CONTENT_CHANGE);
				} else {
					finishCheckAppUpdate();
				}
			}

		}
	  
	  /**
	   * Reapplies the texts and the list after new content, then continues the chain.
	   */
	  public void contentChange(){
		  initLanguage();
		  updateDeviceListView();
		  finishCheckAppUpdate();
	  }
	  
	  /**
	   * An empty web content version skips the content step and loads the list directly, without
	   * calling finishCheckAppUpdate.
	   */
	  public void checkContentUpdate(){
		  
		  if("".equals(m_app.sWebContentVersion)){

			  handler.sendEmptyMessage(GETLIST);
			  return;
		  }
		  // Example: a local 1.2 and a web 1.3 download new content. Equal versions download only
		  // when the application flags the content as needing an update.
		  float version = Float.parseFloat(m_app.sContentVersion);
	      float lastestVersion = Float.parseFloat(m_app.sWebContentVersion);
	      if(lastestVersion > version || m_app.isContenNeedUpdate()){
	    	  downloadContent();
	      }else{
	    	  finishCheckAppUpdate();
	      }
	  }
	  
	  /**
	   * The next step after the version checks: the login page when the user is not logged in,
	   * otherwise initHomeData through the Finish_Goto_Tuya_Login_Page state.
	   */
	  public void finishCheckAppUpdate(){
		  if(!m_app.isTuyaLogin()){
	       	main_view_state = Main_View_State.Prepare_Goto_Tuya_Login_Page;
	      }else{
	    	main_view_state = Main_View_State.Finish_Goto_Tuya_Login_Page;
	      }
	      processMainViewState();
	  }
	  
	  /**
	   * Either button counts the prompt for this suggested version through addHitUpgradeAppCount.
	   * No continues with the content check; Yes opens the store listing.
	   */
	  public void showHitSuggestUpgradeApp() {

		    Dialog alert = null;

		       AlertDialog.Builder builder = new AlertDialog.Builder(this);

		       alert = builder.setView(new EditText(this)).create();
		       alert.setCanceledOnTouchOutside(false);
		       alert.show();
		       Window window = alert.getWindow();
		       window.setContentView(R.layout.alert_confirm_d8);
		       WindowManager.LayoutParams lp = window.getAttributes();
		       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		       window.setAttributes(lp);
		       window.setBackgroundDrawableResource(android.R.color.transparent);
	        
	        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
	        tvTitle.setText("");
	    	
		       TextView title = (TextView) window.findViewById(R.id.err_message);
		       title.setText(m_app.getString("A206A02"));
		        
		       final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		       LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		       initOkCancel(window);
		       final Dialog finalAlert = alert;
		       llNo.setOnClickListener(new View.OnClickListener() {

		           @Override
		           public void onClick(View view) {
		              finalAlert.cancel();
		              m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
		              	
		              handler.sendEmptyMessage(CHECK_CONTENT_UPDATE);
		           }
		       });
		       
		       llSure.setOnClickListener(new View.OnClickListener() {
		    	   @Override
		           public void onClick(View view) {
		              finalAlert.cancel();
		              m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
		              openApponStore();
		           }
		       });
		}
       
       /**
        * Same flow as showHitSuggestUpgradeApp, except that Yes opens the browser link through
        * openMiApponStore.
        */
       public void showHitSuggestUpgradeAppNoGoogleplay() {

		Dialog alert = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		alert = builder.setView(new EditText(this)).create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
		Window window = alert.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvMessage = (TextView) window.findViewById(R.id.err_message);
		tvMessage.setText(m_app.getString("A206A03"));

		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window
				.findViewById(R.id.llSure);
		initOkCancel(window);
		final Dialog finalAlert = alert;
		llNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finalAlert.cancel();
		        m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
				
				handler.sendEmptyMessage(CHECK_CONTENT_UPDATE);
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finalAlert.cancel();
		        m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
				openMiApponStore();
			}
		});
	}
	  
	  /**
	   * Forced upgrade without the Play Store. No quits the app; Yes counts the prompt and opens
	   * the browser link. Neither button continues the startup chain.
	   */
	  public void showHitUpgradeOtherApp(){
	    	
	       Dialog alert = null;

	       AlertDialog.Builder builder = new AlertDialog.Builder(this);

	       alert = builder.setView(new EditText(this)).create();
	       alert.setCanceledOnTouchOutside(false);
	       alert.show();
	       Window window = alert.getWindow();
	       window.setContentView(R.layout.alert_confirm_d8);
	       WindowManager.LayoutParams lp = window.getAttributes();
	       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	       window.setAttributes(lp);
	       window.setBackgroundDrawableResource(android.R.color.transparent);
        
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        initOkCancel(window);
        
	       TextView title = (TextView) window.findViewById(R.id.err_message);
	       title.setText(m_app.getString("A206A02"));
	        
	       final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
	       LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
	       final Dialog finalAlert = alert;
	         llNo.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	               finalAlert.cancel();
	               
	               quitApp();
	            }
	        });
	        
	        llSure.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	               finalAlert.cancel();
	              m_app.addHitUpgradeAppCount();
	              	
	              	openMiApponStore();
	            }
	        });
	  }
	  
	  /**
	   * Forced upgrade through the Play Store. No quits the app; Yes counts the prompt and opens
	   * the store listing.
	   */
	  public void showHitUpgradeApp(){
    	
	       Dialog alert = null;

	       AlertDialog.Builder builder = new AlertDialog.Builder(this);

	       alert = builder.setView(new EditText(this)).create();
	       alert.setCanceledOnTouchOutside(false);
	       alert.show();
	       Window window = alert.getWindow();
	       window.setContentView(R.layout.alert_confirm_d8);
	       WindowManager.LayoutParams lp = window.getAttributes();
	       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	       window.setAttributes(lp);
	       window.setBackgroundDrawableResource(android.R.color.transparent);
        
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        initOkCancel(window);
        
	       TextView title = (TextView) window.findViewById(R.id.err_message);
	       title.setText(m_app.getString("A206A02"));
	        
	       final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
	       LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
	       final Dialog finalAlert = alert;
	         llNo.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	               finalAlert.cancel();
	               
	               quitApp();
	            }
	        });
	        
	        llSure.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	               finalAlert.cancel();
	              m_app.addHitUpgradeAppCount();
	              	
	              openApponStore();
	            }
	        });
	  }
	  
	  /**
	   * Tries the market: scheme first. When no app handles it, ActivityNotFoundException falls
	   * back to the Play web page for the same package.
	   */
	  public void openApponStore(){
			String appPackageName = getPackageName();
			try {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
	  }
	  
	  /**
	   * Logs out through the application, sends the task to the back and ends the process.
	   */
	  public void quitApp(){
          m_app.logoutUser();
          moveTaskToBack(true);
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(1);
	  }

	  /**
	   * Collapses many calls into one. getDeviceStatusImageId calls this for each row while
	   * offline, but only the first call starts the two-second timer, and updateListView clears
	   * the flag when the refresh runs.
	   */
	  void doCheckNetworkUpdate(){
		  if(bDoCheckNetworkUpdate){
			  return;
		  }
		  bDoCheckNetworkUpdate = true;
		  final Timer mtimer = new Timer();
		  mtimer.schedule(new TimerTask() {
			  @Override
			  public void run() {
				  mtimer.cancel();
				  handler.sendEmptyMessage(UPDATE_LIST_VIEW);
			  }
		  }, 2000);
	  }

	  void updateListView(){
		  bDoCheckNetworkUpdate = false;
		  updateDeviceListView();
	  }

	  /**
	   * A lost session sends the user to the login page, but only after init is done or while the
	   * device list is loading. Other steps keep running.
	   */
	  @Override
	  public void sessionInvalid(){
		  if(main_view_state == Main_View_State.Main_State_Init_Done
				  || main_view_state == Main_View_State.Get_Device_List){
			  main_view_state = Main_View_State.Prepare_Goto_Tuya_Login_Page;
			  handler.sendEmptyMessage(ProcessMainViewState);
		  }
	  }

	  /**
	   * Example: started at time 0, UPDATE_DEVICE_STATE fires at 10 s, 30 s, 50 s and so on until
	   * stopTimer. Any previous task is cancelled first, so only one runs, while the Timer itself
	   * is reused.
	   */
	  private void startTimer(){
		  if(timer == null){
			  timer = new Timer();
		  }
		  if(timerTask != null){
			  timerTask.cancel();
		  }
		  timerTask = new TimerTask() {
			  @Override
			  public void run() {
				  handler.sendEmptyMessage(UPDATE_DEVICE_STATE);
			  }
		  };
		  timer.schedule(timerTask, 10000, 20000);
	  }

	  /**
	   * Timer.cancel ends the timer's thread, so the field is cleared and startTimer builds a new
	   * Timer next time.
	   */
	  private void stopTimer(){
		  if(timer != null){
			  timer.cancel();
			  timer = null;
		  }
		  if(timerTask != null){
			  timerTask.cancel();
			  timerTask = null;
		  }
	  }
	  
	  /**
	   * Stops the periodic refresh, and remembers a trip to the background for the next onResume.
	   */
	  @Override
	  protected void onStop(){  
		  Log.d("MainActivity", " .onStop: ********************************************");
	      super.onStop();
	      stopTimer();
	      if(isBackground(this)){
	    	  SDKLog.c(" onStop isBackground="+isBackground(this));
	    	  bEnterBackground = true;
	      }
	   }
	
	/**
	 * Restarts the periodic refresh, applies a pending language change and then decides from the
	 * network state how to continue.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		isForeground = true;
		
		SDKLog.c("appdev:MainActivity::onResume>>");
		hideProgress();
    	adjustFontScale( getResources().getConfiguration());
		
		
		startTimer();
	   	if(m_app.bLanguageChange){
	   		initLanguage();
	   		m_app.bLanguageChange = false;
	   	}
	   	    
				
		   	// Coming back from the voice page stops the device and drops its listener.
		   	// processMainViewState then reloads the list for this state.
		   	if(main_view_state == Main_View_State.Finish_Goto_Voice_Record_Page){
		   		SDKLog.c("創意語音回來的>>");
		   		if(m_app.activeLEGEEDevice != null){
		   			m_app.activeLEGEEDevice.stopDevice();
		   			m_app.activeLEGEEDevice.mListener = null;
		   		}
		   		
		   	}
		   	
	   		SDKLog.c("Main::checkNetwork>>");
	   	 
			m_app.activeViewController = null;
			// Without a network after a trip to the background, it polls for up to five seconds.
			// Otherwise it blanks the banner and shows the dialog; bNoneNetworkBack skips the
			// dialog once and resets the chain to its start instead.
			if (!checkNetwork(this)) {
				if(bEnterBackground){
					 bEnterBackground = false;
					 checkConnectFromBackgroundThread(5000);
					 return;
				}
				
				webView.loadData("<HTML><BODY><H3></H3></BODY></HTML>", "text/html", "utf-8");
				if(m_app.bNoneNetworkBack){
					main_view_state = Main_View_State.Main_State_Start_Init;
					m_app.bNoneNetworkBack = false;
				}else{
					showConnectNetwork();
				}
			} else if(m_app.bAddRobotFromDevicePage){
				m_app.bAddRobotFromDevicePage = false;
				directGotoAddPage();
			}else{
				// With a network the banner is reloaded and the state machine continues from
				// wherever the last screen left main_view_state.
				webView.loadUrl(URL);
				processMainViewState();
			}
			SDKLog.c("appdev:MainActivity::onResume<<");
	   }
	
	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
	
	}
	
	/**
	 * Only sets the state. The next processMainViewState call runs checkUpgradeApp for it.
	 */
	void gotoLanguageSettingPage(){
	       main_view_state = Main_View_State.Finish_Goto_Language_Setting_Page;

	   
	}
	
	/**
	 * Sets the state before leaving, so returning from the login screen runs initHomeData.
	 */
	void gotoTuyaLoginPage(){
	   	 
       	main_view_state = Main_View_State.Finish_Goto_Tuya_Login_Page;
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
	   
	}
	
	/**
	 * Home loading is done, so the chain moves on to the full-screen ad check.
	 */
	void finishTuyaHomeInit(){
    	main_view_state = Main_View_State.Prepare_Download_AD_Info;
	   	checkFullScreenAd();
	}
	
	/**
	 * Does nothing before a current home exists. A success replaces the home on FamilyManager and
	 * the application and redraws the list; an error leaves the list as it was.
	 */
	void reloadDataFromCloud(){
		if(FamilyManager.getInstance().currentHomeBean == null){
			return;
			
		}
		ThingHomeSdk.newHomeInstance(FamilyManager.getInstance().currentHomeBean.getHomeId()).getHomeDetail(new IThingHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                FamilyManager.getInstance().currentHomeBean = bean;
                m_app.home = bean;
                UpdateUI();
            }
            @Override
            public void onError(String errorCode, String error) {
            }
        });
	}
	
	void testLocale(){
       Log.d(LOGCAT, "config.locale="+MainActivity.this.getBaseContext().getResources().getConfiguration().locale);
       Log.d(LOGCAT, "config2.locale="+m_app.getBaseContext().getResources().getConfiguration().locale);

	}
	
	/**
	 * Sets the locale, then registers for push when a user is signed in. Region code AY registers
	 * the application's push id under umeng; any other region registers fcmtoken under fcm.
	 * Results are only logged.
	 */
	void processPush() {
		

		m_app.setLocale();
        
        User user = ThingHomeSdk.getUserInstance().getUser();
        if (user != null) {
        	String domain = user.getDomain().getRegionCode();
        	if(domain.compareTo("AY") == 0){
                ThingHomeSdk.getPushInstance().registerDevice(m_app.jpushID, "umeng", new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        Log.d(LOGCAT, "registerDevice umeng error");
                    }
                    @Override
                    public void onSuccess() {
                        Log.d(LOGCAT, "registerDevice umeng success");
                    }
                });

        	}else{
                ThingHomeSdk.getPushInstance().registerDevice(fcmtoken, "fcm", new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        Log.d(LOGCAT, "registerDevice fcm error");
                    }
                    @Override
                    public void onSuccess() {
                        Log.d(LOGCAT, "registerDevice fcm success");
                    }
                });
        	}
        }
	}
	
	/**
	 * Needs currentHomeBean to be set. It shows a ten-second progress dialog and fetches the home
	 * detail, then registers push, redraws the list and moves on to the ad check. An error shows
	 * the network dialog.
	 */
	void initHomeManager(){
		 showProgress("initHomeManager",10000);
		 final long homeId = FamilyManager.getInstance().currentHomeBean.getHomeId();
		 m_app.home = FamilyManager.getInstance().currentHomeBean;
		 ThingHomeSdk.newHomeInstance(homeId).getHomeDetail(new IThingHomeResultCallback() {
             @Override
             public void onSuccess(HomeBean bean) {
                 FamilyManager.getInstance().currentHomeBean = bean;
                 m_app.home = bean;
                 processPush();
                 
                 
                 hideProgress();
                 UpdateUI();
                 
                 finishTuyaHomeInit();
             }
             @Override
             public void onError(String errorCode, String error) {
            	 	hideProgress();
             		processNetworkError("code="+ errorCode + "msg=" + error);
             }
         });
		 
	   	 // The listeners are registered at once, before the detail request returns.
	   	 ThingHomeSdk.newHomeInstance(homeId).registerHomeStatusListener(iTuyaHomeStatusListener);
         ThingHomeSdk.newHomeInstance(homeId).registerHomeDeviceStatusListener(listener);
	}

	
	/**
	 * Uses the first home, or creates a "EltadorHome" with one room when there is none.
	 */
	void initHomeData7(){
    	main_view_state = Main_View_State.Prepare_Get_Tuya_Home_Detail;

		ThingHomeSdk.getHomeManagerInstance().queryHomeList(new IThingGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> homeBeans) {
           	 
               	if(!CollectionUtils.isEmpty(homeBeans)) {
               		FamilyManager.getInstance().currentHomeBean = homeBeans.get(0);
               		initHomeManager();
               }else{
                   List<String> rooms = new ArrayList<>();
                   rooms.add("bedroom");
                   ThingHomeSdk.getHomeManagerInstance().createHome("EltadorHome", 0, 0, "", rooms, new IThingHomeResultCallback() {
                       @Override
                       public void onSuccess(HomeBean bean) {
                           FamilyManager.getInstance().currentHomeBean = bean;
                           initHomeManager();
                       }
                       @Override
                       public void onError(String errorCode, String errorMsg) {
                       	processNetworkError("code="+ errorCode + "msg=" + errorMsg);
                       }
                   });
               }
            }
            @Override
            public void onError(String errorCode, String error) {
            	processNetworkError("code="+ errorCode + "msg=" + error);
            }
        });
 

	}
	
	/**
	 * Looks for a home whose name equals PublicDef's home name and uses the first match. With no
	 * match, or no homes at all, a home with that name is created. Either way initHomeManager
	 * follows.
	 */
	void initHomeData(){
    	main_view_state = Main_View_State.Prepare_Get_Tuya_Home_Detail;

		ThingHomeSdk.getHomeManagerInstance().queryHomeList(new IThingGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> homeBeans) {
            		String sHomeName = PublicDef.getInstance().getHomeName();
            		
             	 
              	if(!CollectionUtils.isEmpty(homeBeans)) {
              		for(HomeBean homeBean : homeBeans){
              			if(homeBean.getName().compareTo(sHomeName) == 0){
                    		FamilyManager.getInstance().currentHomeBean = homeBean;
                    		initHomeManager();
                    		return;
              			}
              		}
              		
              		createHome(sHomeName);
              }
              else{                    	 
            	  	createHome(sHomeName);
               }
            }
            @Override
            public void onError(String errorCode, String error) {
           	 	processNetworkError("code="+ errorCode + "msg=" + error);
            }
        });
	}
	
	/**
	 * Creates a home with one room called bedroom, zero coordinates and an empty geo name. The new
	 * home then goes through initHomeManager.
	 */
	void createHome(String sHomeName){
        List<String> rooms = new ArrayList<>();
        rooms.add("bedroom");
 
        ThingHomeSdk.getHomeManagerInstance().createHome(sHomeName, 0, 0, "", rooms, new IThingHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                FamilyManager.getInstance().currentHomeBean = bean;
                initHomeManager();
            }
            @Override
            public void onError(String errorCode, String errorMsg) {
            	processNetworkError("code="+ errorCode + "msg=" + errorMsg);
            }
        });
	}
    
	/**
	 * Resets the territory and every domain, login and retry flag, logs out and re-initialises
	 * MessageCenter. After 500 ms it queries the cloud service. didGetCurrentCloudService then
	 * moves to Prepare_Login_GIZ_Server_Normal, which calls lgoinGizUser.
	 */
	void startGizServerNormal(){
    	main_view_state = Main_View_State.Prepare_Start_GIZ_Server_Normal;
    	nChangeDomain = 0;
    	
    	sh.setTerritory(0);

    	m_app.logoutUser();
    	m_app.setChangeServer(true);
    	
    	MessageCenter.getInstance(this)._init(this);
    	
    		
    		bChangeDomainForControl = false;
    		bLoginForControl = false;
    		bChangeDomainForAdd = false;

    		nGetCloudServiceRetryCount = 0;
    		
        	nRetryLogin = 0;
            final Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				mtimer.cancel();
    				GizWifiSDK.sharedInstance().setListener(gizWifiSDKListener);
    				GizWifiSDK.sharedInstance().getCurrentCloudService();
    			}
    		}, 500);
	}
	
	
	/**
	 * Starts an anonymous GizWifiSDK login only when no login is running (loginStatus 0) and
	 * anonymous login is configured. Status 3 marks the login as in progress. The call runs on its
	 * own thread, and the result arrives in didUserLogin.
	 */
	void lgoinGizUser(){
     main_view_state = Main_View_State.Finish_Goto_Tuya_Login_Page;
     if (EltadorApplication.loginStatus == 0 && GosDeploy.setAnonymousLogin()) {
        	 Log.d(LOGCAT, " m_app.loginStatus == 0 && GosDeploy.setAnonymousLogin()" );
             EltadorApplication.loginStatus = 3;

      		 if(main_view_state != Main_View_State.Prepare_Login_GIZ_Server_Normal){
              		showProgress("Login",10000);
      		 }
     		new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				GizWifiSDK.sharedInstance().userLoginAnonymous();
    				
    			}
    		}).start();
     }
	}

	/**
	 * Loads the list through the handler's GETLIST branch, which reloads the current home.
	 */
	void getDeviceList(){
		handler.sendEmptyMessage(GETLIST);
	}

	/**
	 * Dispatcher for the startup and return chain. States not listed, such as Main_State_Init_Done
	 * and Prepare_Download_AD_Info, do nothing, so a resume during those steps leaves the chain
	 * alone.
	 */
	public void processMainViewState(){
		Log.d(LOGCAT, " main_view_state=" + main_view_state);
		switch(main_view_state){
		case Prepare_Goto_Language_Setting_Page:
			gotoLanguageSettingPage();
			break;
		case Finish_Goto_Language_Setting_Page:
			checkUpgradeApp();
			break;
		case Prepare_Download_App_Info:
			checkUpgradeApp();
			break;
		case Prepare_Goto_Tuya_Login_Page:
			gotoTuyaLoginPage();
			break;
		case Finish_Goto_Tuya_Login_Page:
			initHomeData();
			break;
		case Prepare_Start_GIZ_Server_Normal:
			startGizServerNormal();
			break;
		case Prepare_Login_GIZ_Server_Normal:
			lgoinGizUser();
			break;
		case Prepare_Login_GIZ_Server_Add_Robot:
			lgoinGizUser();
			break;
		case Prepare_Login_GIZ_Server_Control_Page:
			lgoinGizUser();
			break;
		// While the user is still logged in, returning from the account page reloads nothing.
		case Finish_Goto_Account_Page:
			if(!m_app.isTuyaLogin()){
				main_view_state = Main_View_State.Prepare_Goto_Tuya_Login_Page;
				gotoTuyaLoginPage();
			}
			return;
		// Leaving a device page stops its stream and clears the map data before the shared reload
		// below.
		case Finish_Goto_Device_page:
			if(m_app.activeLEGEEDevice != null){
				((LEGEE7) m_app.activeLEGEEDevice).stopStraemService();
				m_app.clearCurrentMapData();
				m_app.currentMapObj = null;
			}
			// falls through to reload the device list
		case Finish_Goto_Voice_Record_Page:
		case Finish_Goto_Add_Robot_Page:
		case Finish_Goto_Tuya_Device_page:
		case Finish_Goto_Help_Page:
		case Finish_Goto_System_Setting_Page:
		case Finish_Goto_Siri_Setting_Page:
		case Finish_Goto_WifiReConfig_Page:
			// When the login is gone, the user is sent to the login page instead of reloading.
			if(!m_app.isTuyaLogin()){
				main_view_state = Main_View_State.Prepare_Goto_Tuya_Login_Page;
				gotoTuyaLoginPage();
				return;
			}
			getDeviceList();
			main_view_state = Main_View_State.Main_State_Init_Done;
			break;
		case Prepare_Download_Notice_Info:
			checkNoticeAd();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * The state is set so that returning from the account page checks the login.
	 */
	void showAccountPage(){
		 main_view_state = Main_View_State.Finish_Goto_Account_Page;
		 Intent intent = new Intent(MainActivity.this,
					AccountActivity.class);
		 startActivity(intent);
	}

	public void showOfflinePage(String sHotSpotInfo2) {
		showReconfigWifiPage();
	}

	/**
	 * The state is set so that returning from the reconfig page reloads the list.
	 */
	public void showReconfigWifiPage() {
		main_view_state = Main_View_State.Finish_Goto_WifiReConfig_Page;
        Intent intent = new Intent(MainActivity.this, WifiReConfigActivity.class);
        startActivity(intent);
		
	}

	protected void updateButtonStatus() {
        
	}

	private void initMenu() {
	}

	@Override
	public void cancelLoadHtml() {
	}

	public void deleteDevice(int nIndex) {
	}


    /**
     * Uses the row index stored by the voice touch listener. D8 devices get
     * D8ScheduleVoiceActivity and all others ScheduleVoiceActivity; bFromList is passed as the
     * string 1.
     */
    public void showCreateVoicePage() {
    	m_app.setActiveLEGEE7Device(nCreateVoiceIndex);
    	m_app.nCombineDataSN = -1;
		m_app.nCleaningCombineDataSN = -1;
		m_app.bDoOTA = false;
        m_app.bDoOTASuccess = false;
		m_app.bGotoMapEditing = false;
    	LEGEE7 legeeDevoice =  (LEGEE7)m_app.activeLEGEEDevice;

    	m_app.activeLEGEEDevice.startDevice(LEGEE.UIPageName.Page_Record_Voice);
    	
		main_view_state = Main_View_State.Finish_Goto_Voice_Record_Page;
    	if(m_app.activeLEGEEDevice.isLegeeD8()){
			intent = new Intent(
					MainActivity.this,
					D8ScheduleVoiceActivity.class);

    	}else{
			intent = new Intent(
					MainActivity.this,
					ScheduleVoiceActivity.class);

    	}
		  Bundle bundle = new Bundle();
		  bundle.putString("bFromList", "1");
          intent.putExtras(bundle);
		startActivity(intent);
    }
    
	/**
	 * The row index is stored on the application so the confirm handler can find the device after
	 * the dialog closes. Cancel only redraws the list; confirm deletes through
	 * doDeleteLegee7Device.
	 */
	public void deleteLegee7Device(int nDeleteSelect) {
		m_app.nDeleteSelect = nDeleteSelect;
        Dialog alert = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        alert = builder.setView(new EditText(this)).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        Window window = alert.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText(m_app.getString("A202A01"));

        
        TextView title = (TextView) window.findViewById(R.id.err_message);
        title.setText(String.format(Locale.ENGLISH, m_app.getString("A202A05"), m_app.getDeleteLegee7DeviceName()));
        
        initOkCancel(window);

        final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        final Dialog finalAlert = alert;
        llNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               finalAlert.cancel();
               legee7DeviceAdapter.notifyDataSetChanged();
            }
        });
        
        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               finalAlert.cancel();
               doDeleteLegee7Device();
               legee7DeviceAdapter.notifyDataSetChanged();
  	           updateButtonStatus();
            }
        });
		
	}
    
    /**
     * Removes the device from the cloud by its id. On success it redraws the list and reloads the
     * home; an error leaves the list unchanged.
     */
    public void doDeleteLegee7Device() {
    	
    	String sDeviceId = m_app.getLegee7Device(m_app.nDeleteSelect).deviceBean.getDevId();
    	
        ThingHomeSdk.newDeviceInstance(sDeviceId).removeDevice(new IResultCallback() {
            @Override
            public void onError(String code, String error) {
            	
            }
            @Override
            public void onSuccess() {
            	legee7DeviceAdapter.notifyDataSetChanged();
       		 updateButtonStatus();
       		 
       		 reloadDataFromCloud();
            }
        });
        
        
    }

	/**
	 * nDeleteSelect is already a WindowEltadorManager index, because getEltadorView subtracted the
	 * header row.
	 */
	public void deleteEltadorDevice(int nDeleteSelect) {
		m_app.nDeleteSelect = nDeleteSelect;
		 WindowEltador windowEltadorDevice = WindowEltadorManager.getInstance().getDevice(nDeleteSelect);
        Dialog alert = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        alert = builder.setView(new EditText(this)).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        Window window = alert.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText(m_app.getString("A202A01"));

        
        TextView title = (TextView) window.findViewById(R.id.err_message);
        title.setText(String.format(Locale.ENGLISH, m_app.getString("C000A04"), windowEltadorDevice.name));
        
        initOkCancel(window);

        final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        final Dialog finalAlert = alert;
        llNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               finalAlert.cancel();
               legee7DeviceAdapter.notifyDataSetChanged();
            }
        });
        
        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               finalAlert.cancel();
               doDeleteEltadorDevice();
               legee7DeviceAdapter.notifyDataSetChanged();
  	           updateButtonStatus();
            }
        });
	}

	/**
	 * Deletes from the local window-robot store only, using the index that deleteEltadorDevice
	 * saved.
	 */
	public void doDeleteEltadorDevice() {
		 WindowEltador windowEltadorDevice = WindowEltadorManager.getInstance().getDevice(m_app.nDeleteSelect);
		 WindowEltadorManager.getInstance().deleteDevice(windowEltadorDevice);
         legee7DeviceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the application's device list, redraws the rows and reloads the banner if its
	 * address changed.
	 */
	public void updateDeviceListView() {
		m_app.updateLegeeDeviceList();
		legee7DeviceAdapter.notifyDataSetChanged();
        regetBannerURL();
	}
	
	/**
	 * Back asks for confirmation. Yes logs out, sends the task to the back and ends the process;
	 * No only closes the dialog.
	 */
	@Override
    public void onBackPressed() {

        Dialog alert = null;
        Context context = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        alert = builder.setView(new EditText(this)).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        Window window = alert.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        
        TextView title = (TextView) window.findViewById(R.id.err_message);
        title.setText(m_app.getString("A204A01"));
        
        initOkCancel(window);

        final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        final Dialog finalAlert = alert;
        llNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               finalAlert.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               finalAlert.cancel();
               m_app.logoutUser();
               moveTaskToBack(true);
               android.os.Process.killProcess(android.os.Process.myPid());
               System.exit(1);
            }
        });

    }
	    
    /**
     * A device subscribed through mDevice is unsubscribed and its listener cleared.
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(null);
        if(mDevice != null){
        	mDevice.setSubscribe(false);
		    mDevice.setListener(null);
        }
        
    }
    
    /**
     * Adapter over the application's LEGEE device list that recycles its rows. initView binds
     * LEGEE7DeviceAdapter instead.
     */
    public class LEGEEDeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	    private MainActivity mContext;
	    
		public LEGEEDeviceAdapter(Context context){
			mInflater = LayoutInflater.from(context);
			mContext = (MainActivity)context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	           Holder holder;
	            if (convertView == null) {
	                convertView = LayoutInflater.from(
	                		MainActivity.this).inflate(
	                		R.layout.device_list_drawer, null);    
	                
	                holder = new Holder(convertView);
	                convertView.setTag(holder);
	            
	            } else {
	                holder = (Holder) convertView.getTag();
	            }
	            // nIndex and the delete view's tag are rebound on every call, so a recycled row
	            // deletes the device it shows now.
	            holder.deleteDeviceView = holder.getDeleteView();  
	            holder.nIndex = position;
	            holder.deleteDeviceView.setTag(holder);
	            
	            // Returning true consumes the touch, so the pressed image and the delete request
	            // come from this listener alone.
	            holder.deleteDeviceView.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    final int eventAction = event.getAction();

	                    switch (eventAction) {
	                        case MotionEvent.ACTION_DOWN: {
	                        	((ImageView)v).setImageResource(R.drawable.remove_device_icon_p);
	                        	break;
	                        }
	                        case MotionEvent.ACTION_UP: {
	                        	((ImageView)v).setImageResource(R.drawable.remove_device_icon_n);
	                            Holder holder = (Holder) v.getTag();
	                        	nRobotDeleteIndex = holder.nIndex;
		                		// The message is posted from a new thread, but the handler still
		                		// runs the delete dialog on the main thread.
		                		new Thread(new Runnable() {
									
									@Override
									public void run() {
										handler.sendEmptyMessage(SHOW_DELETE_ROBOT);		
									}
								}).start();
	                        	break;
	                        }
	                    }
	                    return true;
	                }
	            });     
	            

				
				LEGEE legee = (LEGEE) m_app.getLEGEEDeviceList().get(position);
	            holder.getTextView().setText(legee.getName());
	            if(legee.getOnline()){
		            holder.getTextView().setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
	            }else{
		            holder.getTextView().setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray, null));
	            }

	            int resId = getDeviceStatusImageId(legee);
	            holder.getDeviceStatusView().setImageResource(resId);
			
   		 return convertView;
		}
		
		/**
		 * Offline, no network or not logged in picks the offline icon. Otherwise a LAN device gets
		 * the near icon and any other the far icon. Each comes in us, cn and eu variants for
		 * domains 1, 2 and 3; any other domain leaves -1.
		 */
		int getDeviceStatusImageId(LEGEE legee){
			int resId = -1;
			
			// Without a network a delayed list refresh is also scheduled. doCheckNetworkUpdate
			// keeps that to one per two seconds.
			if(!checkNetwork(MainActivity.this)){
				doCheckNetworkUpdate();
			}
			
			if(!legee.getOnline() || !checkNetwork(MainActivity.this) || !isLogin()){
				switch(legee.getDomain()){
				case 1:
					resId = R.drawable.remote_robot_offline_us;
					break;
				case 2:
					resId = R.drawable.remote_robot_offline_cn;
					break;
				case 3:
					resId = R.drawable.remote_robot_offline_eu;
					break;
				}
			}else{
				if(legee.wifiDevice.isLAN()){
					switch(legee.getDomain()){
					case 1:
						resId = R.drawable.remote_robot_online_near_us;
						break;
					case 2:
						resId = R.drawable.remote_robot_online_near_cn;
						break;
					case 3:
						resId = R.drawable.remote_robot_online_near_eu;
						break;
					}
				}else{		
					switch(legee.getDomain()){
					case 1:
						resId = R.drawable.remote_robot_online_far_us;
						break;
					case 2:
						resId = R.drawable.remote_robot_online_far_cn;
						break;
					case 3:
						resId = R.drawable.remote_robot_online_far_eu;
						break;
					}
				}
			}
			
			return resId;
		}
		    
		@Override
		public int getCount() {
			return m_app.getLEGEEDeviceList().size();
		}

		@Override
		public Object getItem(int position) {

			return m_app.getLEGEEDeviceList().get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}
		
		class Holder{
			TextView textView;
	        ImageView imageView;
	        ImageView deleteDeviceView;
	        ImageView entryView;
	        int nIndex;
	        View view;
	        public Holder(View view){
	        	this.view = view;
	        }
	        public TextView getTextView(){
	        	if(textView == null){
	        		textView = (TextView)view.findViewById(R.id.device_name);
	        	}
	        	
	        	return textView;
	        }
	        
	        public ImageView getDeviceStatusView(){
	        	if(imageView == null){
	        		imageView = (ImageView)view.findViewById(R.id.device_status);
	        	}
	        	
	        	return imageView;
	        }
	        
	        public ImageView getDeleteView(){
	        	if(deleteDeviceView == null){
	        		deleteDeviceView = (ImageView)view.findViewById(R.id.delete_device);
	        	}
	        	
	        	return deleteDeviceView;
	        }
	        
		}

	}
    
    /**
     * Rows are the application's LEGEE7 list, including rows whose type is 1 and are drawn as
     * headers. When any window robots exist, one header row and one row per window robot follow.
     */
    public class LEGEE7DeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	    private MainActivity mContext;
	        public LEGEE7DeviceAdapter(Context context){
			mInflater = LayoutInflater.from(context);
			mContext = (MainActivity)context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position >= m_app.getLegee7DeviceCount()){
				return getEltadorView(position - m_app.getLegee7DeviceCount(), convertView, parent);
			}

			int nType = m_app.getLegee7DeviceListType(position);

            if(nType == 1){
            	return getHeaderView(position, convertView, parent);
            }

            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);    	
            // A new row is inflated on every call and convertView is ignored, so no state from a
            // recycled row carries over.
            convertView = inflater.inflate(R.layout.device_list_drawer7,  null);

            Holder holder = new Holder(convertView);
            convertView.setTag(holder);

	            // nIndex is the adapter position, which the touch listeners store for the
	            // handler's delete and voice branches.
	            holder.deleteDeviceView = holder.getDeleteView();  
	            holder.voiceView = holder.getVoiceView(); 
	            holder.nIndex = position;

	            holder.deleteDeviceView.setVisibility(View.VISIBLE);
	            holder.voiceView.setVisibility(View.VISIBLE);
	            
	            holder.deleteDeviceView.setImageResource(R.drawable.btn_delete);
	            holder.deleteDeviceView.setTag(holder);
	            
	            holder.deleteDeviceView.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    final int eventAction = event.getAction();

	                    switch (eventAction) {
	                        case MotionEvent.ACTION_DOWN: {
	                        	((ImageView)v).setImageResource(R.drawable.remove_device_icon_p);
	                        	break;
	                        }
	                        case MotionEvent.ACTION_UP: {
	                        	((ImageView)v).setImageResource(R.drawable.remove_device_icon_n);
	                            Holder holder = (Holder) v.getTag();
	                        	nRobotDeleteIndex = holder.nIndex;
		                		new Thread(new Runnable() {
									
									@Override
									public void run() {
										handler.sendEmptyMessage(SHOW_DELETE_LEGEE7_ROBOT);		
									}
								}).start();
	                        	break;
	                        }
	                    }
	                    return true;
	                }
	            });   
	            
	            holder.voiceView.setTag(holder);
	            
	            // The voice button works like the delete button but stores nCreateVoiceIndex and
	            // posts SHOW_CREATE_VOICE.
	            holder.voiceView.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    final int eventAction = event.getAction();

	                    switch (eventAction) {
	                        case MotionEvent.ACTION_DOWN: {
	                        	((ImageView)v).setImageResource(R.drawable.creative_voice_icon_p);
	                        	break;
	                        }
	                        case MotionEvent.ACTION_UP: {
	                        	((ImageView)v).setImageResource(R.drawable.maintenance_creative_voice);
	                            Holder holder = (Holder) v.getTag();
	                        	nCreateVoiceIndex = holder.nIndex;
		                		new Thread(new Runnable() {
									
									@Override
									public void run() {
										handler.sendEmptyMessage(SHOW_CREATE_VOICE);		
									}
								}).start();
	                        	break;
	                        }
	                    }
	                    return true;
	                }
	            });
	            
				LEGEE7 legee7Device = m_app.getLegee7Device(position);
				DeviceBean deviceBean = legee7Device.deviceBean;
				
				LEGEE7.isUseWifi(deviceBean.name);
	            holder.getTextView().setText(LEGEE7.getRealDeviceName(deviceBean));

	            // A row is disabled when the device is not online in the cloud or the phone has no
	            // network. The voice button is then greyed out and disabled.
	            boolean bDisable = !deviceBean.isCloudOnline() || !checkNetwork(MainActivity.this);
	            
	            if(bDisable){
		            holder.getTextView().setTextColor(ResourcesCompat.getColor(getResources(), R.color.d8disable, null));
			          holder.getVoiceView().setImageResource(R.drawable.maintenance_creative_voice_d);
			          holder.voiceView.setEnabled(false);
	            }else{
		            holder.getTextView().setTextColor(ResourcesCompat.getColor(getResources(), R.color.d8t3, null));
			          holder.getVoiceView().setImageResource(R.drawable.maintenance_creative_voice);
			          holder.voiceView.setEnabled(true);
	            }

	            // Disabled D7 and D8 rows show a Bluetooth variant of the offline icon when their
	            // Wi-Fi is disabled.
	            switch(legee7Device.legeeModel){
	            case Model_LEGEE7:
	            	if(bDisable){
				    	holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_7_offline);
	            	}else{
				    	holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_7_text);
	            	}
	            	break;
	            case Model_LEGEED7:
	            	if(bDisable){
	            		if(legee7Device.isWifiEnable()){
					    	holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_d7_offline);
	            		}else{
	            			holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_d7_offline_bluetooth);
	            		}
	            	}else{
				    	holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_d7_text);
	            	}
	            	break;
	            case Model_LEGEED8:
	            	if(bDisable){
	            		if(legee7Device.isWifiEnable()){
					    	holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_d8_offline);
	            		}else{
	            			holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_d8_offline_bluetooth);
	            		}
	            	}else{
				    	holder.getDeviceStatusView().setImageResource(R.drawable.icon_legee_d8_text);
	            	}
	            	break;
	            default:
	            	break;
	            }
            	
			

   		 return convertView;
		}
		
		/**
		 * Index 0 gets the B000A04 text and any other index gets B000A03. getEltadorView passes 100
		 * to get the second one.
		 */
		public View getHeaderView( int nIndex, View convertView, ViewGroup parent){
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);    	
            convertView = inflater.inflate(R.layout.device_header,  null);

            HolderHeader holder = new HolderHeader(convertView);
            convertView.setTag(holder);
            
            if(nIndex == 0){
            	holder.getTextView().setText(m_app.getString("B000A04"));
            }else{
				holder.getTextView().setText(m_app.getString("B000A03"));
				
            }           
            
         	if(m_app.isSupportBigFontSize()){
         		holder.getTextView().setTextSize(17);
         	} 
            
   		    return convertView;
		}
		
		/**
		 * nIndex counts from the window-robot header, which is index 0. Example: nIndex 3 draws
		 * WindowEltadorManager device 2.
		 */
		public View getEltadorView( int nIndex, View convertView, ViewGroup parent){
			if(nIndex == 0){
				return getHeaderView(nIndex + 100,  convertView, parent);
			}
			
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);    	
            convertView = inflater.inflate(R.layout.eltador_device_list_draw,  null);

            HolderEltador holder = new HolderEltador(convertView);
            convertView.setTag(holder);
            
            // From here nIndex is a WindowEltadorManager index. That is what the delete listener
            // stores and deleteEltadorDevice expects.
            nIndex = nIndex - 1;
	            holder.deleteDeviceView = holder.getDeleteView();  
	            holder.nIndex = nIndex;
	            holder.deleteDeviceView.setVisibility(View.VISIBLE);
	            holder.deleteDeviceView.setImageResource(R.drawable.btn_delete);
	            holder.deleteDeviceView.setTag(holder);
	            
	            holder.deleteDeviceView.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    final int eventAction = event.getAction();
	                    	
	                    switch (eventAction) {
	                        case MotionEvent.ACTION_DOWN: {
	                        	((ImageView)v).setImageResource(R.drawable.remove_device_icon_p);
	                        	break;
	                        }
	                        case MotionEvent.ACTION_UP: {
	                        	((ImageView)v).setImageResource(R.drawable.remove_device_icon_n);
	                            HolderEltador holder = (HolderEltador) v.getTag();
	                        	nRobotDeleteIndex = holder.nIndex;
		                		new Thread(new Runnable() {
									
									@Override
									public void run() {
										handler.sendEmptyMessage(SHOW_DELETE_ELTADOR);		
									}
								}).start();
	                        	break;
	                        }
	                    }
	                    return true;
	                }
	            });   
	            
			WindowEltador windowEltadorDevice = WindowEltadorManager.getInstance().getWindowEltadorDevice(nIndex);
	            holder.getTextView().setText(windowEltadorDevice.name);
	            
	            // Models not listed get the generic robot circle icon.
	            switch(windowEltadorDevice.eltadorModel){
	            case Model_R3:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_r3_text);
			      break;
	            case Model_388:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_388_text);
			      break;
	            case Model_368:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_368_text);
			      break;
	            case Model_198:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_198_text);
			      break;
	            case Model_2S:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_2s_text);
			      break;
	            case Model_298:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_298_text);
			      break;
	            case Model_288:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_288_text);
			      break;
	            case Model_S5PRO:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_s5_text);
			      break;
	            case Model_S6PRO:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_s6_text);
			      break;
	            default:
			      holder.getDeviceStatusView().setImageResource(R.drawable.icon_robot_circle);
			      break;
	            }
			

   		 return convertView;
		}
		
		/**
		 * Reuses a recycled add row and only resets its text from the A201T01 key.
		 */
		public View getAddView( int nIndex, View convertView, ViewGroup parent){

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);    	
                convertView = inflater.inflate(R.layout.device_list_drawer_add,  null);

                AddHeader holder = new AddHeader(convertView);
                convertView.setTag(holder);
            
           } 
            AddHeader holder = (AddHeader)convertView.getTag();

        holder.getTextView().setText(m_app.getString("A201T01"));

   		 return convertView;
		}
		    
		/**
		 * Example: 4 LEGEE7 rows and 2 window robots give 4 + 2 + 1 = 7 rows. Position 4 is the
		 * window header, and positions 5 and 6 are window devices 0 and 1. With no window robots,
		 * no header is added.
		 */
		@Override
		public int getCount() {
			
			int nEltadorCount = WindowEltadorManager.getInstance().getWindowEltadorDeviceCount();
			int nLegee7Count = m_app.getLegee7DeviceCount();
			if(nEltadorCount > 0){
				nEltadorCount += 1;
			}
			
			return nEltadorCount + nLegee7Count;
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the LEGEE7 count are shifted into the window-robot part, where
			// 0 is its header.
			if(position >= m_app.getLegee7DeviceCount()){
				return getEltadorItem(position - m_app.getLegee7DeviceCount());
			}else{
			    return m_app.getLegee7Device(position);
			}
		}

		
		/**
		 * The header row has no item, so position 0 returns null and later positions step back by
		 * one.
		 */
		public Object getEltadorItem(int position) {
			if(position == 0){
				return null;
			}
			
			return WindowEltadorManager.getInstance().getWindowEltadorDevice(position - 1);
		}

		/**
		 * The window header reports type 0 and window devices type 1. LEGEE7 rows report their
		 * type from the application.
		 */
		@Override
		public int getItemViewType(int position) {
			if(position >= m_app.getLegee7DeviceCount()){
				return getEltadorItemViewType(position - m_app.getLegee7DeviceCount());
			}else{
				return m_app.getLegee7DeviceListType(position);
			}
        }
		
		public int getEltadorItemViewType(int position) {
			if(position == 0){
				return 0;
			}else{
				return 1;
			}
        }

		@Override
		public long getItemId(int position) {

			return 0;
		}
		/**
		 * Tells the ListView to expect three row types.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		 /**
		  * Each holder looks up its child views on first use and caches them.
		  */
		 class HolderHeader{
			TextView textView;
	        View view;
	        public HolderHeader(View view){
	        	this.view = view;
	        }
	        public TextView getTextView(){
	        	if(textView == null){
	        		textView = (TextView)view.findViewById(R.id.deviceName);
	        	}
	        	
	        	return textView;
	        }
	        
		}
		 class HolderEltador{
			TextView textView;
	        ImageView imageView;
	        ImageView deleteDeviceView;
	        ImageView voiceView;
	        int nIndex;
	        View view;
	        public HolderEltador(View view){
	        	this.view = view;
	        }
	        public TextView getTextView(){
	        	if(textView == null){
	        		textView = (TextView)view.findViewById(R.id.device_name);
	        	}
	        	
	        	return textView;
	        }
	        
	        public ImageView getDeviceStatusView(){
	        	if(imageView == null){
	        		imageView = (ImageView)view.findViewById(R.id.device_status);
	        	}
	        	
	        	return imageView;
	        }
	        
	        public ImageView getDeleteView(){
	        	if(deleteDeviceView == null){
	        		deleteDeviceView = (ImageView)view.findViewById(R.id.delete_device);
	        	}
	        	
	        	return deleteDeviceView;
	        }
	        
		}
		
		 class Holder{
			TextView textView;
	        ImageView imageView;
	        ImageView deleteDeviceView;
	        ImageView voiceView;
	        int nIndex;
	        View view;
	        public Holder(View view){
	        	this.view = view;
	        }
	        public TextView getTextView(){
	        	if(textView == null){
	        		textView = (TextView)view.findViewById(R.id.device_name);
	        	}
	        	
	        	return textView;
	        }
	        
	        public ImageView getDeviceStatusView(){
	        	if(imageView == null){
	        		imageView = (ImageView)view.findViewById(R.id.device_status);
	        	}
	        	
	        	return imageView;
	        }
	        
	        public ImageView getDeleteView(){
	        	if(deleteDeviceView == null){
	        		deleteDeviceView = (ImageView)view.findViewById(R.id.delete_device);
	        	}
	        	
	        	return deleteDeviceView;
	        }
	        
	        public ImageView getVoiceView(){
	        	if(voiceView == null){
	        		voiceView = (ImageView)view.findViewById(R.id.create_voice);
	        	}
	        	
	        	return voiceView;
	        }
		}
		
		class AddHeader{
			TextView textView;
	        View view;
	        public AddHeader(View view){
	        	this.view = view;
	        }
	        public TextView getTextView(){
	        	if(textView == null){
	        		textView = (TextView)view.findViewById(R.id.deviceName);
	        	}
	        	
	        	return textView;
	        }
	        
		}
		

	}
    
    /**
     * One-button dialog asking for Wi-Fi. The button only closes it.
     */
    public void showOpenWifi() {
        Dialog alert = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        alert = builder.setView(new EditText(this)).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        Window window = alert.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView) window.findViewById(R.id.err_message);
        title.setText(m_app.getString("A205A01"));
        
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        final Dialog finalAlert = alert;
        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	
               if (finalAlert.isShowing()) {
                   finalAlert.cancel();
               }            
            }
        });
    }
    
    /**
     * Can be called from any thread. The state is set so the next resume reloads the list, and the
     * add page itself opens from the handler.
     */
    public void directGotoAddPage(){
    	
		
		main_view_state = Main_View_State.Finish_Goto_Add_Robot_Page;
		  handler.sendEmptyMessage(GOTO_ADD_PAGE);  
		
    }
    
    public void doAddPage(){
		Intent intent = new Intent(MainActivity.this, SelectEltadorModelActivity.class);
		startActivity(intent);
    }
    
    
    /**
     * Runs on the worker thread started by the add button. Without a loaded home it hides the
     * progress and shows the server error through the handler. After SHOW_OPEN_WIFI, one Wi-Fi
     * scan runs before the add page opens.
     */
    public void showAddMachine() {
    	
    	if(PublicDef.getInstance().isUseAddRobotOld()){
    		showAddMachineOld();
    		return;
    	}
    	
       Log.d(LOGCAT, " manufacturer="+Build.MANUFACTURER);
       if(m_app.home == null){
	       progressDialog.hide();
	       handler.sendEmptyMessage(SHOW_SERVER_ERROR);
           return;
       }
       
       // wifiJustOpened is cleared first, so the scan runs once per Wi-Fi prompt.
       if(wifiJustOpened){
			  wifiJustOpened = false;
			  scanWifiDevice(MainActivity.this);
		  }
		
       directGotoAddPage();

    }
    
    
    /**
     * Older flow used when PublicDef asks for it: the phone must be on Wi-Fi, otherwise the
     * open-Wi-Fi dialog is shown instead of the add page.
     */
    public void showAddMachineOld() {
    	
    	
       Log.d(LOGCAT, " manufacturer="+Build.MANUFACTURER);
       if(m_app.home == null){
	       progressDialog.hide();
	       handler.sendEmptyMessage(SHOW_SERVER_ERROR);
           return;
       }
       
       if (isWifi(MainActivity.this)) {
    	   if(wifiJustOpened){
    		  wifiJustOpened = false;
    		  scanWifiDevice(MainActivity.this);
    	  }
    	  
    	  directGotoAddPage();
      } else {
    	  progressDialog.hide();
    	  handler.sendEmptyMessage(SHOW_OPEN_WIFI);		
    	  
      }

    }

	/**
	 * True only while the telephony data state is DATA_CONNECTED.
	 */
	public boolean isMobileData() {

		TelephonyManager telephonyManager = (TelephonyManager) MainActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);    
		int state = telephonyManager.getDataState();
		return state == TelephonyManager.DATA_CONNECTED;
	}
	
	/**
	 * One-button dialog whose button closes it and opens the network settings.
	 */
	public void showCloseMobile() {
		  	   Dialog alert = null;

	       AlertDialog.Builder builder = new AlertDialog.Builder(this);

	       alert = builder.setView(new EditText(this)).create();
	       alert.setCanceledOnTouchOutside(false);
	       alert.show();
	       Window window = alert.getWindow();
	       window.setContentView(R.layout.alert_msg);
	       WindowManager.LayoutParams lp = window.getAttributes();
	       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	       window.setAttributes(lp);
	       window.setBackgroundDrawableResource(android.R.color.transparent);

	       TextView title = (TextView) window.findViewById(R.id.err_message);
	       title.setText(m_app.getString("A606A04"));
	        
	       LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
	       final Dialog finalAlert = alert;
	       llSure.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View view) {
                  if (finalAlert.isShowing()) {
                      finalAlert.cancel();
                  }
                  gotoNetworkPage();
               }
           });
	}

	
	/**
	 * Opens the system data roaming settings screen.
	 */
	public void gotoNetworkPage(){
        Intent intent; 
        intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        startActivity(intent);
	}

    /**
     * Server error dialog. Both buttons only close it.
     */
    @Override
	protected void showExitServerError(){

		Dialog alert = null;

	       AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       
	       alert = builder.setView(new EditText(this)).create();
	       alert.setCanceledOnTouchOutside(false);
	       alert.show();
	       Window window = alert.getWindow();
	       window.setContentView(R.layout.alert_confirm_d8);
	       window.setBackgroundDrawableResource(android.R.color.transparent);
	       WindowManager.LayoutParams lp = window.getAttributes();
	       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	       window.setAttributes(lp);
	       window.setBackgroundDrawableResource(android.R.color.transparent);
	        
	       TextView tvAlert = (TextView) window.findViewById(R.id.err_message);
	       tvAlert.setText(m_app.getString("A606A03"));
	        
	       final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
	       LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
	       initOkCancel(window);
	       final Dialog finalAlert = alert;
	       llNo.setOnClickListener(new View.OnClickListener() {

	           @Override
	           public void onClick(View view) {
	               finalAlert.cancel();
	           }
	       });
	       llSure.setOnClickListener(new View.OnClickListener() {

	           @Override
	           public void onClick(View view) {
	               finalAlert.cancel();
	           }
	       });
	 }

	/**
	 * Downloads the notice image on a worker thread. Back on the main thread, a failed download
	 * continues the chain, and a good one is scaled and shown as the notice.
	 */
	public class NoticeImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
	    
	    private String url;
	    private ImageView imageView;
	 
	    public NoticeImageLoadTask(String url, ImageView imageView) {
	        this.url = url;
	        this.imageView = imageView;
	    }
	 
	    @Override
	    protected Bitmap doInBackground(Void... params) {
	        try {
	            URL urlConnection = new URL(url);
	            HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            return BitmapFactory.decodeStream(connection.getInputStream());
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
          hideProgress();
          if(result == null){
              finishCheckNotice();
              return;
          }
          
	        int w = result.getWidth();
	        int h = result.getHeight();
	        int mW = imageView.getWidth();
	        int mH = imageView.getHeight();

	        // Keeps the aspect ratio at the view's width. Example: an 800 by 400 image in a view
	        // 1080 wide becomes 1080 by 540.
	        mH = (int) Math.floor(h*((double)mW/w));
	        
	        Bitmap bitmap = Bitmap.createScaledBitmap( result,
                    mW, mH, true);
	        imageView.setImageBitmap( bitmap );

	        showNoticePage();
	    }
	}

	/**
	 * Downloads the notice JSON. A download or parse failure continues the chain through
	 * finishCheckNotice; a good file goes to checkNoticeStatus.
	 */
	private class DownloadNoticeInfoTask extends AsyncTask<String, Void, Boolean> {
		int errType = 0;
		String sJsonTxt = "";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				HttpURLConnection.setFollowRedirects(false);
				URL url = new URL(arg0[0]);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()));
				String str;
				StringBuilder sb = new StringBuilder();

				try {
					while ((str = in.readLine()) != null) {
						sb.append(str+"\n");
					}
				} finally {
					in.close();
				}
				sJsonTxt = sb.toString();

			} catch (Exception e) {
				errType = R.string.fw_upgrade_info_err;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A timeout recorded since the task started drops the result here.
			if(bServerTimeout){
				Log.d(LOGCAT, "bServerTimeout");
				return;
			}
			
			hideProgress();
			
			if (result) {
				try {
					jsonAD = new JSONObject(sJsonTxt);
					checkNoticeStatus();
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
					finishCheckNotice();
				}
			} else {
				finishCheckNotice();
			}
		}
	}
	
	/**
	 * Ad image loader. A failed download leaves the overlay hidden; a good image is scaled to the
	 * view width and the ad overlay is shown.
	 */
	public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
	    
	    private String url;
	    private ImageView imageView;
	 
	    public ImageLoadTask(String url, ImageView imageView) {
	        this.url = url;
	        this.imageView = imageView;
	    }
	 
	    @Override
	    protected Bitmap doInBackground(Void... params) {
	        try {
	            URL urlConnection = new URL(url);
	            HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            return BitmapFactory.decodeStream(connection.getInputStream());
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
          hideProgress();
          if(result == null){
              return;
          }
          
	        int w = result.getWidth();
	        int h = result.getHeight();
	        int mW = imageView.getWidth();
	        int mH = imageView.getHeight();

	        mH = (int) Math.floor(h*((double)mW/w));
	        
	        Bitmap bitmap = Bitmap.createScaledBitmap( result,
                    mW, mH, true);
	        imageView.setImageBitmap( bitmap );

	        showADPage();
	        
	    }
	}

	/**
	 * Downloads the ad JSON. A download or parse failure ends the ad check through finishCheckAd;
	 * a good file goes to checkAdStatus.
	 */
	private class DownloadADInfoTask extends AsyncTask<String, Void, Boolean> {
		int errType = 0;
		String sJsonTxt = "";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				HttpURLConnection.setFollowRedirects(false);
				URL url = new URL(arg0[0]);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()));
				String str;
				StringBuilder sb = new StringBuilder();

				try {
					while ((str = in.readLine()) != null) {
						sb.append(str+"\n");
					}
				} finally {
					in.close();
				}
				sJsonTxt = sb.toString();

			} catch (Exception e) {
				errType = R.string.fw_upgrade_info_err;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(bServerTimeout){
				Log.d(LOGCAT, "bServerTimeout");
				return;
			}
			
			hideProgress();
			
			if (result) {
				try {
					jsonAD = new JSONObject(sJsonTxt);
					checkAdStatus();
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
					finishCheckAd();
				}
			} else {
				finishCheckAd();
			}
		}
	}
	
	
	/**
	 * Prints the level of every scanned network and of the connected one, on a scale of 0 to 4.
	 */
	public void showWifiLevel() {
		 
	    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	 
	    List<ScanResult> results = wifiManager.getScanResults();
	 
	    for (ScanResult result : results)
	    {
	        int level = calculateSignalLevel(result.level, 5);
	        System.out.println(result.SSID + " Level is " + level + " out of 5");
	    }
	 
	    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
	    int level = calculateSignalLevel(connectionInfo.getRssi(), 5);
	    System.out.println("Level is " + level + " out of 5");
	}
	
	/**
	 * Example with 5 levels: -55 or higher gives 4 and -100 or lower gives 0. A value of -70 gives
	 * 30 divided by 11 (the integer 45 / 4), which is 2.
	 */
	public int calculateSignalLevel(int rssi, int numLevels) {
	    if (rssi <= -100) {
	        return 0;
	    } else if (rssi >= -55) {
	        return numLevels - 1;
	    } else {
	        return (rssi - -100) / (45 / (numLevels - 1));
	    }
	}
	
	/**
	 * The banner reloads only when the application's address differs, ignoring case.
	 */
	public void regetBannerURL(){
		String sNewURL = m_app.getBannerURL();
		if(sNewURL.compareToIgnoreCase(URL) != 0){
			URL = sNewURL;
			webView.loadUrl(URL);
		}
	}

	/**
	 * Opens a mail chooser with fixed test fields. Without a mail app, a toast is shown instead.
	 */
	public void mailTest(){
		
		Intent mailTo = new Intent(Intent.ACTION_SEND);
		mailTo.setType("vnd.android.cursor.dir/email");
		String emailAddress[] = {"recipient@example.com"};
		mailTo.putExtra(Intent.EXTRA_EMAIL, emailAddress);    
		mailTo.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
		mailTo.putExtra(Intent.EXTRA_TEXT, "body of email");


		try {
		    startActivity(Intent.createChooser(mailTo, "Send mail..."));
		} catch (ActivityNotFoundException e) {
		    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 * Shares the first device of the current home with a fixed account for the country code. It
	 * needs a home with at least one device, and results are only logged.
	 */
	public void shareDevice(){
		ShareIdBean shareIdBean = new ShareIdBean();
		ArrayList<String> deviceList = new ArrayList<>();
		deviceList.add(m_app.home.getDeviceList().get(0).getDevId());
		shareIdBean.setDevIds(deviceList);
        ThingHomeSdk.getDeviceShareInstance().addShare(m_app.home.getHomeId(), m_app.getCountryCode(), "tester@mail.example", shareIdBean, true, new IThingResultCallback<SharedUserInfoBean>() {
            @Override
            public void onSuccess(SharedUserInfoBean bean) {
                Log.d(LOGCAT, "onSuccess");
            }
            @Override
            public void onError(String errorCode, String errorMessage) {
                Log.d(LOGCAT, "onError");
            }
        });
	}
	
	/**
	 * Email login with fixed test values. Results are only logged.
	 */
	public void loginTest(){
		
		ThingHomeSdk.getUserInstance().loginWithEmail(m_app.getCountryCode(), "tester@mail.example", "<PASSWORD>", new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                Log.d(LOGCAT, "loginWithEmail success");
            	
            }
            @Override
            public void onError(String code, String error) {
                Log.d(LOGCAT, "loginWithEmail onError");
            }
        });
	}

    /**
     * Shows the progress dialog and loads the current banner address again.
     */
    @Override
    public void reloadHtml(){
    	progressDialog.show();
		webView.loadUrl(URL);
    }

    /**
     * Runs the FFmpeg command on AsyncTask's shared thread pool and reports to the given callback.
     */
    public static void executeAsync(ExecuteCallback executeCallback, String command){
        new AsyncFFmpegExecuteTask(command, executeCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the voice file page layout in a full-width dialog without any listeners.
     */
    public void showSlideTest(){
        Dialog alert = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        alert = builder.setView(new EditText(this)).create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        Window window = alert.getWindow();
        window.setContentView(R.layout.voice_file_page);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Lists the packages whose activities handle a VIEW intent for an http address. MATCH_ALL
     * includes handlers that are not the default. On an error it returns whatever was collected so
     * far.
     */
    public List<String> getListOfBrowser(Context context){
        List<String> browserList = new ArrayList<>();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.google.com"));
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            for(ResolveInfo info : resolveInfos){
                browserList.add(info.activityInfo.packageName);
            }
            Log.e("list", browserList.toString());
            Log.e("size", "" + resolveInfos.size());
            if(resolveInfos.size() == 0){
                Log.e("browser installed", "No");
            }else{
                Log.e("browser installed", "Yes Total Browsers = " + resolveInfos.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BrowserList Info ", e.getMessage());
        }
        return browserList;
    }

    /**
     * Calls the hidden getTetheredIfaces through reflection, and any tethered interface counts as
     * active. Each call shows a toast with the result; reflection errors return false.
     */
    public boolean isTetherActive(){
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = connectivityManager.getClass().getDeclaredMethod("getTetheredIfaces");
            if(method == null){
                Log.e(LOGCAT, "getTetheredIfaces is null");
            }else{
                String[] tetheredIfaces = (String[]) method.invoke(connectivityManager);
                Log.d(LOGCAT, "getTetheredIfaces invoked");
                Log.d(LOGCAT, Arrays.toString(tetheredIfaces));
                if(tetheredIfaces.length > 0){
                    Toast.makeText(this, "HotSpot is On", Toast.LENGTH_SHORT).show();
                    return true;
                }
                Toast.makeText(this, "HotSpot is off", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(LOGCAT, "Error in getTetheredIfaces");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Entry to the hotspot flow, which first checks the write-settings permission.
     */
    private void carryOn(){
        settingPermission();
    }

    /**
     * Does nothing while tethering is already on. API 26 and above use the tethering proxy, and
     * older versions use setWifiApEnabled.
     */
    private void turnHotspotOn(){
        if(isTetherActive()){
            return;
        }
        if(Build.VERSION.SDK_INT >= 26){
            hotspotOreo(true);
        }else{
            turnOnHotspotPreOreo(true);
        }
    }

    /**
     * Finds setWifiApEnabled by name among WifiManager's declared methods. Turning on disables
     * Wi-Fi first; turning off enables Wi-Fi again afterwards. Returns false when the method is
     * absent or the call throws.
     */
    private boolean turnOnHotspotPreOreo(boolean bTurnOn){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for(Method method : wifiManager.getClass().getDeclaredMethods()){
            if(method.getName().equals("setWifiApEnabled")){
                try {
                    if(bTurnOn){
                        wifiManager.setWifiEnabled(false);
                        method.invoke(wifiManager, null, true);
                        return true;
                    }
                    method.invoke(wifiManager, null, false);
                    wifiManager.setWifiEnabled(true);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Results of starting the hotspot are shown as long toasts.
     */
    private void hotspotOreo(boolean bTurnOn){
        if(bTurnOn){
            startTethering(new NiceStartTetheringCallback() {
                @Override
                public void onTetheringStarted() {
                    Toast.makeText(MainActivity.this, "HotSpot 被打開了", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onTetheringFailed() {
                    Toast.makeText(MainActivity.this, "HotSpot 開啟失敗", Toast.LENGTH_LONG).show();
                }
            });
        }else{
            stopTethering();
        }
    }

    /**
     * The callback type is a hidden abstract class, so ProxyBuilder generates a runtime subclass
     * of it in the code cache directory. Its handler forwards onTetheringStarted and
     * onTetheringFailed to the given callback and passes any other method to the superclass.
     */
    public boolean startTethering(final NiceStartTetheringCallback callback){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(isTetherActive()){
            Log.d("ContentValues", "Tether already active, returning");
            return false;
        }
        File outputDir = getCodeCacheDir();
        Object proxy;
        try {
            proxy = ProxyBuilder.forClass(OnStartTetheringCallbackClass()).dexCache(outputDir)
                    .handler(new InvocationHandler() {
                @Override
                public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if(name.equals("onTetheringStarted")){
                        callback.onTetheringStarted();
                    }else if(name.equals("onTetheringFailed")){
                        callback.onTetheringFailed();
                    }else{
                        ProxyBuilder.callSuper(proxyObject, method, args);
                    }
                    return null;
                }
            }).build();
        } catch (Exception e) {
            Log.e("ContentValues", "Error in enableTethering ProxyBuilder");
            e.printStackTrace();
            return false;
        }
        // The proxy is then handed to the hidden startTethering method with a null Handler. A
        // build or invoke error returns false.
        try {
            Method method = connectivityManager.getClass().getDeclaredMethod("startTethering", int.class, boolean.class,
                    OnStartTetheringCallbackClass(), Handler.class);
            if(method == null){
                Log.e("ContentValues", "startTetheringMethod is null");
            }else{
                method.invoke(connectivityManager, 0, false, proxy, null);
                Log.d("ContentValues", "startTethering invoked");
            }
            return true;
        } catch (Exception e) {
            Log.e("ContentValues", "Error in enableTethering");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Calls the hidden stopTethering through reflection. Errors are only logged.
     */
    public void stopTethering(){
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = connectivityManager.getClass().getDeclaredMethod("stopTethering", int.class);
            if(method == null){
                Log.e("ContentValues", "stopTetheringMethod is null");
            }else{
                method.invoke(connectivityManager, 0);
                Log.d("ContentValues", "stopTethering invoked");
            }
        } catch (Exception e) {
            Log.e("ContentValues", "stopTethering error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Looks the hidden callback class up by name and returns null when the platform does not have
     * it.
     */
    private Class OnStartTetheringCallbackClass(){
        try {
            return Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
        } catch (ClassNotFoundException e) {
            Log.e("ContentValues", "OnStartTetheringCallbackClass error: " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * From API 23, changing system settings needs the write-settings grant. Without it, the
     * settings screen opens and onActivityResult continues the flow.
     */
    private void settingPermission(){
        mSettingPermission = true;
        if(Build.VERSION.SDK_INT >= 23){
            if(!Settings.System.canWrite(getApplicationContext())){
                mSettingPermission = false;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_SETTING);
            }else{
                turnHotspotOn();
            }
        }else{
            turnHotspotOn();
        }
    }

    /**
     * Opens the link stored under the A206A04 key in a browser. With no browser installed, a
     * message is shown instead.
     */
    public void openMiApponStore(){
        if(getListOfBrowser(this).size() == 0){
            showMessage(m_app.getString("B000A02"));
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_app.getString("A206A04"))));
    }

    /**
     * Polls the network every 500 ms on a maximum-priority thread, showing the progress dialog
     * meanwhile. A connection posts DO_CHECK_NETWORK_STATUS; reaching the time limit posts
     * SHOW_NONE_NETWORK.
     */
    protected void checkConnectFromBackgroundThread(final int nMillSec){
        SDKLog.c(" checkConnectFromBackgroundThread progressDialog.show");
        progressDialog.show();
        m_done = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int nCount = 0;
                while(!m_done){
                    SDKLog.c(" checkConnectFromBackgroundThread()=>>");
                    if(checkNetwork(MainActivity.this)){
                        SDKLog.c(" checkConnectFromBackgroundThread checkNetwork=>>");
                        handler.sendEmptyMessage(DO_CHECK_NETWORK_STATUS);
                        break;
                    }
                    // Example: with 5000 ms, the tenth failed check brings the count to 5000 and
                    // ends the poll, about 4.5 s after it started.
                    nCount += 500;
                    if(nCount >= nMillSec){
                        SDKLog.c(" checkConnectThread nCount>=nMillSec()=>>");
                        handler.sendEmptyMessage(SHOW_NONE_NETWORK);
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Same branches as onResume, run once the poll sees the network. bEnterBackground was cleared
     * before the poll, so a second pass shows the dialog instead of polling again.
     */
    public void doCheckDeviceNetworkStatus(){
        SDKLog.c(" doCheckDeviceNetworkStatus");
        if(!checkNetwork(this)){
            if(bEnterBackground){
                bEnterBackground = false;
                checkConnectFromBackgroundThread(5000);
                return;
            }
            webView.loadData("<HTML><BODY><H3></H3></BODY></HTML>", "text/html", "utf-8");
            if(m_app.bNoneNetworkBack){
                main_view_state = Main_View_State.Main_State_Start_Init;
                m_app.bNoneNetworkBack = false;
            }else{
                showConnectNetwork();
            }
        }else{
            webView.loadUrl(URL);
            processMainViewState();
        }
    }

    public void showPageView(){
        startActivity(new Intent(MainActivity.this, PageViewActivity.class));
    }

    /**
     * Both kinds of app read the same ad file under UPGRADE_URL.
     */
    public String getAdInfoURL(){
        if(m_app.isD7App()){
            m_app.isContenTestMode();
            return UPGRADE_URL + "ad/" + "legeeapp_ad.txt";
        }
        m_app.isContenTestMode();
        return UPGRADE_URL + "ad/" + "legeeapp_ad.txt";
    }

    /**
     * Starts the ad JSON download behind a ten-second progress dialog, with the timeout flag
     * cleared first.
     */
    public void checkFullScreenAd(){
        DownloadADInfoTask downloadTask = new DownloadADInfoTask();
        String sInfoURL = getAdInfoURL();
        showProgress("DownloadADInfoTask", 10000);
        bServerTimeout = false;
        downloadTask.execute(sInfoURL);
    }

    /**
     * Last step of the startup chain.
     */
    public void finishCheckAd(){
        main_view_state = Main_View_State.Main_State_Init_Done;
        processMainViewState();
    }

    /**
     * Finds the region entry for this user: reg1 to regN are compared with the current region
     * index (999 in test mode), then with the 8888 default. Example: display_count 3 with reg
     * values 1, 5 and 8888; region 5 uses the object under key 5, and region 7 falls back to key
     * 8888.
     */
    public void checkAdStatus(){
        int nRegIndex = m_app.getCurrentRegIndex();
        try {
            int nDisplayCount = jsonAD.getInt("display_count");
            if(m_app.isContenTestMode()){
                nRegIndex = 999;
            }
            boolean bFound = false;
            for(int i = 1; i <= nDisplayCount; i++){
                if(nRegIndex == jsonAD.getInt(String.format(Locale.ENGLISH, "reg%d", i))){
                    bFound = true;
                    break;
                }
            }
            // fall back to the default region entry
            if(!bFound){
                nRegIndex = 8888;
                for(int i = 1; i <= nDisplayCount; i++){
                    if(8888 == jsonAD.getInt(String.format(Locale.ENGLISH, "reg%d", i))){
                        bFound = true;
                        break;
                    }
                }
            }
            if(bFound){
                JSONObject adObject = jsonAD.getJSONObject(String.format(Locale.ENGLISH, "%d", nRegIndex));
                if(adObject != null){
                    if(!isIncludeDevice(adObject)){
                        return;
                    }
                    if(isOutOfDate(adObject)){
                        return;
                    }
                    mPromoteId = String.format(Locale.ENGLISH, "%d", adObject.getInt("promote_id"));
                    if(isUserStopThisAD(mPromoteId)){
                        return;
                    }
                    // freq 0 shows the ad on every launch. Any other value shows it at most once a
                    // day.
                    if(adObject.getInt("freq") != 0 && isTodayAlreadyShowAD(mPromoteId)){
                        return;
                    }
                    showAD(adObject);
                }
            }
            finishCheckAd();
        } catch (JSONException e) {
            finishCheckAd();
        }
    }

    /**
     * An empty model string matches every user. Otherwise the comma-separated models are checked
     * one by one, and any model the user owns matches. A missing field matches no one.
     */
    public Boolean isIncludeDevice(JSONObject adObject){
        try {
            String sModel = adObject.getString("model");
            if(sModel.length() == 0){
                return true;
            }
            String[] models = sModel.split(",");
            for(String model : models){
                if(m_app.checkHasDevice(model)){
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /**
     * The image is fetched from the ad folder under UPGRADE_URL, and its link is kept in sADURL
     * for a tap.
     */
    public void showAD(JSONObject adObject){
        try {
            sADURL = adObject.getString("link");
            String sFile = adObject.getString("file");
            String sImageURL = String.format(Locale.ENGLISH, "%sad/%s", UPGRADE_URL, sFile);
            showProgress("ImageLoadTask", 10000);
            bServerTimeout = false;
            new ImageLoadTask(sImageURL, iv_ad).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Today is recorded only once the image is on screen, and isTodayAlreadyShowAD checks that
     * record next time.
     */
    public void showADPage(){
        bShowNotice = false;
        setTodayShowedAD(mPromoteId);
        layout_ad.setVisibility(View.VISIBLE);
    }

    public void onCloseAdPage(){
        layout_ad.setVisibility(View.GONE);
    }

    /**
     * Parses yyyy/MM/dd as local midnight and returns null on a parse error.
     */
    public Date getDate(String sDate){
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(sDate));
            return calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Date.compareTo returns -1, 0 or 1, so this is true before the start date's midnight and
     * after the end date's midnight. A missing date field also counts as out of date.
     */
    public Boolean isOutOfDate(JSONObject adObject){
        try {
            Date today = Calendar.getInstance().getTime();
            String sStartDate = adObject.getString("start_date");
            String sEndDate = adObject.getString("end_date");
            Date startDate = getDate(sStartDate);
            Date endDate = getDate(sEndDate);
            if(today.compareTo(startDate) == -1 || today.compareTo(endDate) == 1){
                return true;
            }
        } catch (JSONException e) {
            return true;
        }
        return false;
    }

    /**
     * A nonzero TinyDB int under the promote id means the user ticked the stop box for that ad.
     */
    public Boolean isUserStopThisAD(String promoteId){
        return new TinyDB(this).getInt(promoteId) != 0;
    }

    /**
     * Compares today's yyyy/MM/dd text with the date saved by setTodayShowedAD. With no saved date
     * the ad counts as not shown today.
     */
    public Boolean isTodayAlreadyShowAD(String promoteId){
        Date today = Calendar.getInstance().getTime();
        String sLastDay = new TinyDB(this).getString(promoteId + "-LastDay");
        if(sLastDay == null){
            return false;
        }
        return getDateString(today).compareTo(sLastDay) == 0;
    }

    /**
     * Uses the yyyy/MM/dd pattern that getDate parses and that the last-shown records store.
     */
    public String getDateString(Date date){
        return new SimpleDateFormat("yyyy/MM/dd").format(date);
    }

    /**
     * Saved under the promote id plus -LastDay, separate from the stop flag.
     */
    public void setTodayShowedAD(String promoteId){
        String sToday = getDateString(Calendar.getInstance().getTime());
        new TinyDB(this).putString(promoteId + "-LastDay", sToday);
    }

    /**
     * Writes 1 or 0 under the promote id to follow the checkbox, so unticking restores the ad.
     */
    public void onStopShowThisAD(){
        TinyDB tinyDB = new TinyDB(this);
        if(cb_stop_show_ad.isChecked()){
            tinyDB.putInt(mPromoteId, 1);
        }else{
            tinyDB.putInt(mPromoteId, 0);
        }
    }

    /**
     * Hides the ad, then opens its link in WebViewActivity.
     */
    public void gotoADpage(){
        onCloseAdPage();
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("URL", sADURL);
        startActivity(intent);
    }

    /**
     * sADURL holds the link captured by the web view's navigation handler.
     */
    public void gotoBannerpage(){
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("URL", sADURL);
        startActivity(intent);
    }

    /**
     * Both kinds of app read the same notice file under UPGRADE_URL.
     */
    public String getNoticeInfoURL(){
        if(m_app.isD7App()){
            m_app.isContenTestMode();
            return UPGRADE_URL + "notice/" + "legeeapp_notice.txt";
        }
        m_app.isContenTestMode();
        return UPGRADE_URL + "notice/" + "legeeapp_notice.txt";
    }

    /**
     * First step of the startup chain: downloads the notice JSON behind a ten-second progress
     * dialog.
     */
    public void checkNoticeAd(){
        DownloadNoticeInfoTask downloadTask = new DownloadNoticeInfoTask();
        String sInfoURL = getNoticeInfoURL();
        showProgress("DownloadNoticeInfoTask", 10000);
        bServerTimeout = false;
        downloadTask.execute(sInfoURL);
    }

    /**
     * Next step after the notice: the app-info download.
     */
    public void finishCheckNotice(){
        main_view_state = Main_View_State.Prepare_Download_App_Info;
        processMainViewState();
    }

    /**
     * Same region lookup as checkAdStatus, but without the model filter. A notice that passes
     * starts its image load and returns, leaving the image task or the overlay buttons to continue
     * the chain. Every other path continues through finishCheckNotice.
     */
    public void checkNoticeStatus(){
        int nRegIndex = m_app.getCurrentRegIndex();
        try {
            int nDisplayCount = jsonAD.getInt("display_count");
            if(m_app.isContenTestMode()){
                nRegIndex = 999;
            }
            boolean bFound = false;
            for(int i = 1; i <= nDisplayCount; i++){
                if(nRegIndex == jsonAD.getInt(String.format(Locale.ENGLISH, "reg%d", i))){
                    bFound = true;
                    break;
                }
            }
            // fall back to the default region entry
            if(!bFound){
                nRegIndex = 8888;
                for(int i = 1; i <= nDisplayCount; i++){
                    if(8888 == jsonAD.getInt(String.format(Locale.ENGLISH, "reg%d", i))){
                        bFound = true;
                        break;
                    }
                }
            }
            if(bFound){
                JSONObject noticeObject = jsonAD.getJSONObject(String.format(Locale.ENGLISH, "%d", nRegIndex));
                if(noticeObject != null && !isOutOfDate(noticeObject)){
                    mPromoteId = String.format(Locale.ENGLISH, "%d", noticeObject.getInt("promote_id"));
                    if(!isUserStopThisNotice(mPromoteId)
                            && (noticeObject.getInt("freq") == 0 || !isTodayAlreadyShowNotice(mPromoteId))){
                        showNotice(noticeObject);
                        return;
                    }
                }
            }
            finishCheckNotice();
        } catch (JSONException e) {
            finishCheckNotice();
        }
    }

    /**
     * The image comes from the notice folder under UPGRADE_URL. Any missing field continues the
     * chain at once.
     */
    public void showNotice(JSONObject noticeObject){
        try {
            sNoticeURL = noticeObject.getString("link");
            String sFile = noticeObject.getString("file");
            String sImageURL = String.format(Locale.ENGLISH, "%snotice/%s", UPGRADE_URL, sFile);
            showProgress("ImageLoadTask", 10000);
            bServerTimeout = false;
            new NoticeImageLoadTask(sImageURL, iv_ad).execute();
        } catch (JSONException e) {
            finishCheckNotice();
        }
    }
  
  /**
   * Marks the overlay as showing a notice, records today for it and shows the overlay.
   */
  public void showNoticePage(){
	  bShowNotice = true;
	  setTodayShowedNotice(mPromoteId);
	  layout_ad.setVisibility(View.VISIBLE);
  }
  
  public void onCloseNoticePage(){
	  layout_ad.setVisibility(View.GONE);
  }

    /**
     * The -Notice suffix keeps the notice records apart from the ad records for the same promote
     * id.
     */
    public Boolean isUserStopThisNotice(String promoteId){
        return new TinyDB(this).getInt(promoteId + "-Notice") != 0;
    }

    /**
     * Same check as isTodayAlreadyShowAD, against the -LastDay-Notice record.
     */
    public Boolean isTodayAlreadyShowNotice(String promoteId){
        Date today = Calendar.getInstance().getTime();
        String sLastDay = new TinyDB(this).getString(promoteId + "-LastDay-Notice");
        if(sLastDay == null){
            return false;
        }
        return getDateString(today).compareTo(sLastDay) == 0;
    }

    public void setTodayShowedNotice(String promoteId){
        String sToday = getDateString(Calendar.getInstance().getTime());
        new TinyDB(this).putString(promoteId + "-LastDay-Notice", sToday);
    }

    /**
     * Writes 1 or 0 under the promote id plus -Notice to follow the checkbox.
     */
    public void onStopShowThisNotice(){
        TinyDB tinyDB = new TinyDB(this);
        if(cb_stop_show_ad.isChecked()){
            tinyDB.putInt(mPromoteId + "-Notice", 1);
        }else{
            tinyDB.putInt(mPromoteId + "-Notice", 0);
        }
    }

    /**
     * With a link, the state is set so that the resume after WebViewActivity continues with the
     * app-info check. Without a link, the chain continues at once.
     */
    public void gotoNoticepage(){
        onCloseNoticePage();
        if(sNoticeURL.length() == 0){
            finishCheckNotice();
        }else{
            main_view_state = Main_View_State.Prepare_Download_App_Info;
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra("URL", sNoticeURL);
            startActivity(intent);
        }
    }
 
	/**
	 * Builds the account menu with titles from application string keys, and icons added through
	 * insertMenuItemIcons.
	 */
	public void showPopMenu() {
		
		PopupMenu popupMenu = new PopupMenu(this, ivAccount);
        popupMenu.getMenuInflater().inflate(R.menu.main_menu, popupMenu.getMenu());
        
        Menu menu = popupMenu.getMenu(); 
        MenuItem item = menu.findItem(R.id.tv_account); 
        item.setTitle(m_app.getString("A800T01")); 
        
        MenuItem item2 = menu.findItem(R.id.tv_setting); 
        item2.setTitle(m_app.getString("A300C01")); 
        
        MenuItem item3 = menu.findItem(R.id.tv_info); 
        item3.setTitle(m_app.getString("A400C02")); 

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
	            // Each item sets main_view_state before it leaves, so returning from that page
	            // reloads the list or checks the login. The help item also clears the active
	            // device.
	            int itemId = menuItem.getItemId();
	            if(itemId == R.id.tv_account){

	                showAccountPage();
	            }else if(itemId == R.id.tv_info){

		                main_view_state = Main_View_State.Finish_Goto_Help_Page;
		    			m_app.activeLEGEEDevice = null;   
	                 gotoSetupPage();
	            }else if(itemId == R.id.tv_setting){

	                 main_view_state = Main_View_State.Finish_Goto_System_Setting_Page;
	                 Intent intent = new Intent(MainActivity.this, SystemSettingActivity.class);
	                 startActivity(intent);
	            }
				return true;
			}
        	
        	
        });
 
        insertMenuItemIcons(MainActivity.this,item);
        insertMenuItemIcons(MainActivity.this,item2);
        insertMenuItemIcons(MainActivity.this,item3);
        
        MenuCompat.setGroupDividerEnabled(menu, true);
        popupMenu.show();
	}

    /**
     * A pull on the list reloads the current home from the cloud.
     */
    void initializeRefreshListener(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                refreshList();
            }
        });
    }

    void refreshList(){
        reloadDataFromCloudRefresh();
    }

    /**
     * Without a login, the pull goes to the login page. With a home, both outcomes of the reload
     * stop the refresh spinner, and a success redraws the list.
     */
    void reloadDataFromCloudRefresh(){
        if(!m_app.isTuyaLogin()){
            SDKLog.c("更新,不是登入狀態 appdev:MainActivity::reloadDataFromCloudRefresh !m_app.isTuyaLogin()>>");
            main_view_state = Main_View_State.Prepare_Goto_Tuya_Login_Page;
            gotoTuyaLoginPage();
            return;
        }
        if(FamilyManager.getInstance().currentHomeBean == null){
            return;
        }
        ThingHomeSdk.newHomeInstance(FamilyManager.getInstance().currentHomeBean.getHomeId()).getHomeDetail(new IThingHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                swipeRefreshLayout.setRefreshing(false);
                FamilyManager.getInstance().currentHomeBean = bean;
                m_app.home = bean;
                UpdateUI();
            }
            @Override
            public void onError(String errorCode, String error) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Makes the chosen window robot the active BLE device and starts it, then opens the S5/S6 page
     * or the general control page.
     */
    public void showEltadorDevicePage(){
        SDKLog.c("appdev:MainActivity::showEltadorDevicePage>>");
        m_app.activeEltadorDevice.bDoMatch = false;
        BLEManager.getInstance().setActiveDevice(m_app.activeEltadorDevice);
        BLEManager.getInstance().startActiveDevice();
        m_app.bDoOTA = false;
        m_app.bDoOTASuccess = false;
        m_app.bEnterBackground = false;
        regetBannerURL();
        main_view_state = Main_View_State.Finish_Goto_Device_page;
        if(m_app.activeEltadorDevice.isS5S6()){
            intent = new Intent(MainActivity.this, S5EltadorMainControlActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a control activity that is already in the task
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }else{
            intent = new Intent(MainActivity.this, EltadorMainControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Requests POST_NOTIFICATIONS on API 33 and above, with PERMISSION_REQUEST_CODE.
     */
    public void getNotificationPermission(){
        try {
            if(Build.VERSION.SDK_INT >= 33){
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.POST_NOTIFICATIONS" }, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode != PERMISSION_REQUEST_CODE){
            return;
        }
        if(grantResults.length > 0){
            int result = grantResults[0];
        }
    }

    private enum handler_key {
        UPDATE_UI,
        DISCONNECT
    }

    /**
     * runState is only set by its initial value and by the TOCONTROL handler branch.
     */
    private enum RunState {
        Show_Main_page,
        Show_Agreement,
        Auto_Add_Machine,
        Show_Device_Page,
        Show_Function_Page,
        Show_System_Setting
    }

    /**
     * Steps of the startup and return chain, held in main_view_state. processMainViewState handles
     * only some of them; the rest do nothing there.
     */
    public enum Main_View_State {
        Main_State_None,
        Main_State_Start_Init,
        Prepare_Goto_Language_Setting_Page,
        Finish_Goto_Language_Setting_Page,
        Goto_Download_App_Info,
        Prepare_Download_App_Info,
        Finish_Download_App_Info,
        Prepare_Goto_Tuya_Login_Page,
        Finish_Goto_Tuya_Login_Page,
        Prepare_Get_Tuya_Home_Detail,
        Finish_Get_Tuya_Home_Detail,
        Prepare_Start_GIZ_Server_Normal,
        Prepare_Login_GIZ_Server_Normal,
        Get_Device_List,
        Main_State_Init_Done,
        Prepare_Start_GIZ_Server_Add_Robot,
        Prepare_Login_GIZ_Server_Add_Robot,
        Finish_Goto_Add_Robot_Page,
        Prepare_Start_GIZ_Server_Control_Page,
        Prepare_Login_GIZ_Server_Control_Page,
        Prepare_Goto_Device_page,
        Finish_Goto_Device_page,
        Finish_Goto_Tuya_Device_page,
        Finish_Goto_Help_Page,
        Finish_Goto_System_Setting_Page,
        Finish_Goto_Siri_Setting_Page,
        Finish_Goto_Account_Page,
        Finish_Goto_Voice_Record_Page,
        Prepare_Download_AD_Info,
        Prepare_Download_Notice_Info,
        Finish_Goto_WifiReConfig_Page
    }
}
