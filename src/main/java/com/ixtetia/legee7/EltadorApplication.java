package com.ixtetia.legee7;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.opensource.appkit.MessageCenter;
import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.draw.MapObj;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.draw.RobotObj;
import com.ixtetia.legee7.draw.StationObj;
import com.ixtetia.legee7.publicfile.SharePreference;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.ixtetia.legee7.remote.EltadorControlModuleBaseActivity;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.sdk.bean.DeviceBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.eltador.windowframework.WindowEltador;

/**
 * The application object every screen reaches through m_app: the global state of the app, its
 * string table, the robot list built from the home's devices, per-robot settings kept by MAC in
 * SharedPreferences, region, unit and language, and the phone's network state.
 *
 * The string table is the content file EltadorContent.txt. A copy ships in assets and is loaded
 * at start; a newer copy downloaded by MainActivity (parserDownloadContentToDoc) is kept in the
 * app's files and overrides the shipped texts key by key.
 */
public class EltadorApplication extends Application {
    public static final String LOGCAT = "EltadorApplication";
    public static final String CONTENT_FILE = "EltadorContent.txt";
    public static final String CONTENT_FILE_TEST = "EltadorContentTest.txt";
    public static final String DEFAULT_LANGUAGE_EXT = "en_us";
    static final String PREF_NAME = "EltadorApplication";
    /** Upgrade hints (firmware, app, voice pack) are shown at most this many times each. */
    static final int MAX_HIT_UPGRADE_COUNT = 3;
    /** The LEGEE7 list row types: a device row and the header row above the devices. */
    static final int LIST_TYPE_DEVICE = 0;
    static final int LIST_TYPE_HEADER = 1;
    /** nSelectAreaDay for "clean the selected area now"; 0 to 7 are schedule days. */
    static final int SELECT_AREA_NOW = 8;
    static final int ONE_TIME_WEEKDAY = 0x80;
    static final double SQUARE_FEET_PER_SQUARE_METER = 10.7639;

    private static EltadorApplication instance = null;
    public static int loginStatus = 0;

    // ---- active device, adding devices ----
    public LEGEE activeLEGEEDevice = null;
    public WindowEltador activeEltadorDevice = null;
    public LEGEE.LegeeModel activeAddModel = LEGEE.LegeeModel.Model_LEGEE7;
    public WindowEltador.EltadorModel eltadorAddModel = null;
    public WindowEltador.EltadorModel helpModel = null;
    public DeviceBean bindDeviceBean = null;
    public ScanDeviceBean scanDeviceBean = null;
    public ScanDeviceBean addDeviceBean = null;
    public HomeBean home = null;
    public Map<String, Map> deviceProopertyList = new HashMap<String, Map>();
    public List<String> wifiBackupDeviceList = new ArrayList<String>();
    public Context mainControlContext = null;
    public EltadorControlModuleBaseActivity activeViewController = null;
    public Legee7EltadorNewConfig eltador = null;

    // ---- maps ----
    public CurrentMapObj currentMapObj = null;
    public CurrentMapObj currentMapObjCleaning = null;
    public MapObj mapObjCleaning = null;
    public RobotObj robotObjCleaning = null;
    public StationObj stationObjCleaning = null;
    public MapInfoObj currentMapInfoObj = null;
    public MapInfoObj editMapInfoObj = null;
    /** Saved maps of the active robot; null until its map list has been read. */
    public ArrayList<MapInfoObj> mapInfoList = null;
    /** Free map slots of the active robot. */
    public ArrayList<MapInfoObj> mapInfoNullList = new ArrayList<MapInfoObj>();
    public Legee7EltadorCurrentMap.DrawState drawState;
    /** ID of the robot's current map; 0 when it has none. */
    public byte nCurrentMapID = 0;
    public int editMapIndex = 0;
    public int nMapShiftX = 0;
    public int nMapShiftY = 0;
    public int nCombineDataSN = -1;
    public int nCleaningCombineDataSN = -1;
    public int nSelectAreaDay = SELECT_AREA_NOW;
    public boolean bGotoMapEditing = false;
    public boolean bCleaningWallEditing = false;
    public boolean bUseCurrentMapEditing = false;
    public boolean bGotoSelectArtea = false;
    public boolean bBackForRunning = false;
    public boolean bSupportWallCleaning = false;
    public boolean bAreaCleanModeChange = false;

    // ---- schedules ----
    public NewSchedule7Obj activeNewSchedule7Obj = null;
    public Schedule7Obj activeSchedule7Obj = null;
    public ScheduleObj activeScheduleObj = null;
    public boolean bTimePickerChange = false;
    /** Weekday bits of the schedule being edited: bit 0 Sunday to bit 6 Saturday, 0x80 once. */
    public int nWeekday = 0;
    private ArrayList<ScheduleObj> scheduleObjList = new ArrayList<ScheduleObj>();

    // ---- versions (from the server's app info file), upgrades, test modes ----
    public String sFWVersion = null;
    public String sFWSuggestVersion = null;
    public String sTestFWVersion = null;
    public String sAppVersion = null;
    public String sAppSuggestVersion = null;
    public String sContentVersion = "0";
    public String sWebContentVersion = "";
    public String sLegee7FWVersion = null;
    public String sLegee7SuggestFWVersion = null;
    public String sLegee7TestFWVersion = null;
    public String sLegeeD7FWVersion = null;
    public String sLegeeD7SuggestFWVersion = null;
    public String sLegeeD7TestFWVersion = null;
    public String sLegeeD8FWVersion = null;
    public String sLegeeD8SuggestFWVersion = null;
    public String sLegeeD8TestFWVersion = null;
    public String sLegeeD8AlphaFWVersion = null;
    public String sTuyaWifiFwVersion = null;
    public boolean bDoOTA = false;
    public boolean bDoOTASuccess = false;
    public boolean bFWTestMode = false;
    public boolean bAudioTestMode = false;
    public boolean bContentTest = false;
    public int nFWTestIndex = 0;

    // ---- user ----
    public String uid = "";
    public String token = "";
    public String userEmail = "";
    public String userPass = "";
    public String userLoginEmail = "";
    public String userLoginPass = "";
    public String sWechatCode = null;
    public String sToken = "";
    public String jpushID = "";
    public int loginType = PublicDef.None_Login;
    public boolean bTestOnly = false;
    public boolean bForTestApi = false;

    // ---- misc ----
    public boolean bNoneNetworkBack = false;
    public boolean bEnterBackground = false;
    public boolean bUseWifiAdd = false;
    public boolean bAddLegee7 = false;
    public boolean bAddRobotFromDevicePage = false;
    public boolean bLanguageChange = false;
    public boolean bExitApp = false;
    public boolean bGotoMain = false;
    public boolean bMQTTserviceConnected = false;
    /** This phone's key in the robots' owner handshake, 1 to 0xFFFE, kept across starts. */
    public int nUniKey = 0;
    public int nCurrentDomain = 0;
    public int nCurrentLanguageIndex = 0;
    public int nCurrentRegionIndex = 0;
    public int nDeleteSelect = 0;
    boolean bChangeServer = false;

    // ---- device lists ----
    /** LEGEE7/D7/D8 list rows: a null header row, then one row per device of the home. */
    private ArrayList<LEGEE7> legee7DeviceList = new ArrayList<LEGEE7>();
    /** Legacy LEGEE688 robots found by the Gizwits SDK. */
    private ArrayList<LEGEE> legeeDeviceList = new ArrayList<LEGEE>();

    // ---- content (string table, languages, regions, help) ----
    private JSONObject assetContentDoc = null;
    private Map<String, JSONObject> contentStrings = new HashMap<String, JSONObject>();
    private ArrayList<String> languageExtList = new ArrayList<String>();
    private ArrayList<String> languageNameList = new ArrayList<String>();
    private JSONArray regionArray = new JSONArray();
    private JSONArray helpArray = new JSONArray();

    // ---- network ----
    private NetworkListener networkListener = null;
    private boolean bNetworkOnline = false;
    private Handler mainHandler;

    public static EltadorApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());

        SharedPreferences spf = getPreferences();
        nUniKey = spf.getInt("UniKey", 0);
        if (nUniKey == 0) {
            nUniKey = 1 + new Random().nextInt(0xFFFE);
            spf.edit().putInt("UniKey", nUniKey).apply();
        }
        loginType = spf.getInt("LoginType", PublicDef.None_Login);
        bContentTest = spf.getBoolean("ContentTest", false);
        nCurrentDomain = SharePreference.getInstance(this).getTerritory();
        initHintFlags();

        setContent(this);
        readLanguageSelect(this);
        bLanguageChange = false;
        readRegionData(this);

        bNetworkOnline = checkNetwork();
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(networkReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, networkFilter);
        }
        registerActivityLifecycleCallbacks(activityCallbacks);
    }

    SharedPreferences getPreferences() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The one-time hints of the wall and area pages show while their TinyDB flag is 1, and each
     * page stores 0 once shown. A new install starts with both at 1.
     */
    void initHintFlags() {
        SharedPreferences tinyPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        TinyDB tinyDB = new TinyDB(this);
        if (!tinyPrefs.contains("WallShowHit")) {
            tinyDB.putInt("WallShowHit", 1);
        }
        if (!tinyPrefs.contains("RegionCleanShowHit")) {
            tinyDB.putInt("RegionCleanShowHit", 1);
        }
    }

    // =====================================================================================
    // String table and languages
    // =====================================================================================

    /**
     * Text of a key in the current language, else in English. A key the table lacks comes back
     * as the key itself, so it shows on screen.
     */
    public String getString(String key) {
        if (key == null) {
            return "";
        }
        JSONObject texts = contentStrings.get(key);
        String text = texts == null ? null : texts.optString(getCurrentLanguageExt(), null);
        if (text == null && texts != null) {
            text = texts.optString(DEFAULT_LANGUAGE_EXT, null);
        }
        if (text == null) {
            Log.d(LOGCAT, "getString: no text for " + key);
            return key;
        }
        return text;
    }

    /**
     * Loads the content: the shipped asset, overlaid by the last downloaded copy if there is one.
     */
    public void setContent(Context context) {
        if (assetContentDoc == null) {
            assetContentDoc = parseContentDoc(readStream(openAsset(context, CONTENT_FILE)));
        }
        JSONObject downloadDoc = null;
        File file = new File(context.getFilesDir(), CONTENT_FILE);
        if (file.exists()) {
            try {
                downloadDoc = parseContentDoc(readStream(new FileInputStream(file)));
            } catch (IOException e) {
                Log.e(LOGCAT, "setContent: " + e.toString());
            }
        }
        applyContent(assetContentDoc, downloadDoc);
    }

    /**
     * Takes a downloaded content file (the JSON of EltadorContent.txt). A file that does not
     * parse is ignored; otherwise it is stored for later starts, and its texts replace those of
     * the same keys.
     */
    public void parserDownloadContentToDoc(String json) {
        JSONObject doc = parseContentDoc(json);
        if (doc == null) {
            Log.d(LOGCAT, "parserDownloadContentToDoc: content not valid");
            return;
        }
        takeContentDoc(json, doc);
    }

    /** Stores a parsed download for later starts and lays it over the shipped content. */
    void takeContentDoc(String json, JSONObject doc) {
        FileUtil.writeFile(new File(getFilesDir(), CONTENT_FILE), json.getBytes(StandardCharsets.UTF_8));
        getPreferences().edit().putBoolean("ContentTestDoc", bContentTest).apply();
        applyContent(assetContentDoc, doc);
    }

    /**
     * The stored download came from the other content channel (test or normal) than the one now
     * selected, so it must be fetched again.
     */
    public boolean isContenNeedUpdate() {
        if (!new File(getFilesDir(), CONTENT_FILE).exists()) {
            return bContentTest;
        }
        return getPreferences().getBoolean("ContentTestDoc", false) != bContentTest;
    }

    public boolean isContenTestMode() {
        return bContentTest;
    }

    public void saveContentTestFlag() {
        getPreferences().edit().putBoolean("ContentTest", bContentTest).apply();
    }

    static InputStream openAsset(Context context, String sFileName) {
        try {
            return context.getAssets().open(sFileName);
        } catch (IOException e) {
            Log.e(LOGCAT, "openAsset " + sFileName + ": " + e.toString());
            return null;
        }
    }

    static String readStream(InputStream in) {
        if (in == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(LOGCAT, "readStream: " + e.toString());
            return null;
        }
        return sb.toString();
    }

    /**
     * A content file is a JSON object with "ContentVersion", "Language", "Region", "Help" and
     * "String" (key to an object of texts by language ext). Returns null when it is not one.
     */
    static JSONObject parseContentDoc(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject doc = new JSONObject(json);
            if (doc.optJSONObject("String") == null || doc.optJSONArray("Language") == null) {
                return null;
            }
            Float.parseFloat(doc.getString("ContentVersion"));
            return doc;
        } catch (JSONException | NumberFormatException e) {
            Log.e(LOGCAT, "parseContentDoc: " + e.toString());
            return null;
        }
    }

    /**
     * The shipped document is the base; every key of the downloaded one replaces the shipped
     * key, and its languages, regions and help list replace the shipped ones.
     */
    void applyContent(JSONObject baseDoc, JSONObject overDoc) {
        Map<String, JSONObject> strings = new HashMap<String, JSONObject>();
        JSONObject versionDoc = overDoc != null ? overDoc : baseDoc;
        for (JSONObject doc : new JSONObject[]{baseDoc, overDoc}) {
            if (doc == null) {
                continue;
            }
            JSONObject table = doc.optJSONObject("String");
            Iterator<String> keys = table.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject texts = table.optJSONObject(key);
                if (texts != null) {
                    strings.put(key, texts);
                }
            }
        }
        contentStrings = strings;
        if (versionDoc == null) {
            return;
        }
        sContentVersion = versionDoc.optString("ContentVersion", "0");
        JSONArray languages = versionDoc.optJSONArray("Language");
        languageExtList = new ArrayList<String>();
        languageNameList = new ArrayList<String>();
        for (int i = 0; i < languages.length(); i++) {
            JSONObject language = languages.optJSONObject(i);
            languageExtList.add(language.optString("ext"));
            languageNameList.add(language.optString("name"));
        }
        JSONArray regions = versionDoc.optJSONArray("Region");
        regionArray = regions != null ? regions : new JSONArray();
        JSONArray help = versionDoc.optJSONArray("Help");
        helpArray = help != null ? help : new JSONArray();
    }

    /**
     * The language stored by the settings, or the phone's language (Chinese or else English)
     * while none is stored.
     */
    int getSelectedLanguageIndex(Context context) {
        int nLanguage = SharePreference.getInstance(context).getLanguage();
        if (nLanguage >= 0 && nLanguage < languageExtList.size()) {
            return nLanguage;
        }
        String sExt = "zh".equals(Locale.getDefault().getLanguage()) ? "zh_tw" : DEFAULT_LANGUAGE_EXT;
        int nIndex = languageExtList.indexOf(sExt);
        return nIndex < 0 ? 0 : nIndex;
    }

    /**
     * Re-reads the language setting. A change switches the string table and raises
     * bLanguageChange, on which screens reload their texts when they resume.
     */
    public void readLanguageSelect(Context context) {
        int nLanguage = getSelectedLanguageIndex(context);
        if (nLanguage != nCurrentLanguageIndex) {
            nCurrentLanguageIndex = nLanguage;
            bLanguageChange = true;
        }
    }

    /** Language ext of the current language, as used by the help pages, e.g. "en_us". */
    public String getCurrentLanguageExt() {
        if (nCurrentLanguageIndex >= 0 && nCurrentLanguageIndex < languageExtList.size()) {
            return languageExtList.get(nCurrentLanguageIndex);
        }
        return DEFAULT_LANGUAGE_EXT;
    }

    public String getLanguageName() {
        if (nCurrentLanguageIndex >= 0 && nCurrentLanguageIndex < languageNameList.size()) {
            return languageNameList.get(nCurrentLanguageIndex);
        }
        return "";
    }

    /** Names of the string table's languages; a position is a language index of SharePreference. */
    public ArrayList<String> getLanguageNameList() {
        return new ArrayList<String>(languageNameList);
    }

    /** The app's resources follow the app language, e.g. "zh_tw" gives zh-TW. */
    public void setLocale() {
        String[] parts = getCurrentLanguageExt().split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ENGLISH)) : new Locale(parts[0]);
        Configuration configuration = getResources().getConfiguration();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    /**
     * The language number the robots use for pushed texts: the app language counted from 1, so
     * 0 on a robot means none was set.
     */
    public int getPushLanguageIndex() {
        return nCurrentLanguageIndex + 1;
    }

    /** Chinese texts are short enough for the larger list font. */
    public boolean isSupportBigFontSize() {
        return getCurrentLanguageExt().startsWith("zh");
    }

    /** Weekday bits as text: 0x80 is "once", otherwise the chosen days from Sunday on. */
    public String getScheduleWeekdayName(int nWeekdayBits) {
        if ((nWeekdayBits & ONE_TIME_WEEKDAY) != 0) {
            return getString("A5-200T09");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((nWeekdayBits & (0x01 << i)) != 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(getString(String.format(Locale.ENGLISH, "A5-200T0%d", i + 2)));
            }
        }
        return sb.toString();
    }

    /** Help page names, parallel to getHelpURLList. */
    public ArrayList<String> getHelpNameList() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < helpArray.length(); i++) {
            names.add(getString(helpArray.optJSONObject(i).optString("name")));
        }
        return names;
    }

    public ArrayList<String> getHelpURLList() {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < helpArray.length(); i++) {
            urls.add(helpArray.optJSONObject(i).optString("url"));
        }
        return urls;
    }

    /** The banner page in the app language. */
    public String getBannerURL() {
        return String.format(Locale.ENGLISH, "%s?ext=%s", MainActivity.BANNER_URL7, getCurrentLanguageExt());
    }

    // =====================================================================================
    // Region, unit, domain
    // =====================================================================================

    /**
     * Reads the chosen region. Until one is chosen, the region of the phone's country is used,
     * else the first of the list.
     */
    public void readRegionData(Context context) {
        int nIndex = getPreferences().getInt("RegionIndex", -1);
        if (nIndex < 0 || nIndex >= regionArray.length()) {
            nIndex = 0;
            String sCountry = Locale.getDefault().getCountry();
            for (int i = 0; i < regionArray.length(); i++) {
                if (regionArray.optJSONObject(i).optString("iso").equalsIgnoreCase(sCountry)) {
                    nIndex = i;
                    break;
                }
            }
        }
        nCurrentRegionIndex = nIndex;
    }

    public void saveRegionSelect() {
        getPreferences().edit().putInt("RegionIndex", nCurrentRegionIndex).apply();
    }

    /** Region names in the language of the given ext; "" means the current language. */
    public ArrayList<String> getRegionNameByExt(String ext) {
        String sExt = (ext == null || ext.length() == 0) ? getCurrentLanguageExt() : ext;
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < regionArray.length(); i++) {
            JSONObject region = regionArray.optJSONObject(i);
            names.add(region.optString(sExt, region.optString(DEFAULT_LANGUAGE_EXT)));
        }
        return names;
    }

    public ArrayList<String> getRegionDisplayNameByExt() {
        return getRegionNameByExt(getCurrentLanguageExt());
    }

    /** Index of the chosen region in the region list; the robots and the ad lists use it. */
    public int getCurrentRegIndex() {
        return nCurrentRegionIndex;
    }

    /** Telephone country code of the chosen region, used by the account service. */
    public String getCountryCode() {
        JSONObject region = regionArray.optJSONObject(nCurrentRegionIndex);
        if (region == null) {
            return "";
        }
        return region.optString("code");
    }

    public boolean isChinaArea() {
        return "86".equals(getCountryCode());
    }

    public boolean isUSArea() {
        return "1".equals(getCountryCode());
    }

    /** A cleaned area (in square metres) in the unit of the settings. */
    public String getScanAreaString(double fArea) {
        if (SharePreference.getInstance(this).getUnit() == 1) {
            return String.format(Locale.ENGLISH, "%.1f ft²", fArea * SQUARE_FEET_PER_SQUARE_METER);
        }
        return String.format(Locale.ENGLISH, "%.1f m²", fArea);
    }

    public String getDomainName() {
        switch (nCurrentDomain) {
            case 1:
                return getResources().getString(R.string.territory1);
            case 2:
                return getResources().getString(R.string.territory2);
            case 3:
                return getResources().getString(R.string.territory3);
            default:
                return getResources().getString(R.string.territory0);
        }
    }

    /** A device of another domain (1 US, 2 China, 3 Europe) needs the server switched. */
    public boolean isNeedChangeDomain(int nDomain) {
        return nDomain != nCurrentDomain;
    }

    public void setChangeServer(boolean bChange) {
        bChangeServer = bChange;
    }

    /** Takes the domain of the Gizwits cloud service the SDK reports. */
    public void processCurrentCloudService(ConcurrentHashMap<String, String> domainInfo) {
        String sApi = domainInfo.get("openAPIDomain");
        if (sApi == null) {
            return;
        }
        if (sApi.startsWith("usapi")) {
            nCurrentDomain = 1;
        } else if (sApi.startsWith("euapi")) {
            nCurrentDomain = 3;
        } else {
            nCurrentDomain = 2;
        }
    }

    /** Restarts the Gizwits message center, which starts the SDK again. */
    public void startServer(Context context) {
        MessageCenter.getInstance(context)._init(context);
    }

    // =====================================================================================
    // Account
    // =====================================================================================

    public boolean isTuyaLogin() {
        return ThingHomeSdk.getUserInstance().isLogin();
    }

    public boolean isEmailLogin() {
        return loginType == PublicDef.EMail_Login;
    }

    public boolean isWechatLogin() {
        return loginType == PublicDef.Wechat_Login;
    }

    public void saveLoginType() {
        getPreferences().edit().putInt("LoginType", loginType).apply();
    }

    public void saveUserPass(String sEmail, String sPass) {
        getPreferences().edit().putString("UserPass-" + sEmail, sPass).apply();
    }

    public String loadUserPass(String sEmail) {
        return getPreferences().getString("UserPass-" + sEmail, "");
    }

    /** Ends the Gizwits session of the legacy robots (uid and token). */
    public void logoutUser() {
        uid = "";
        token = "";
        loginStatus = 0;
    }

    public String getJpushRegid() {
        return jpushID;
    }

    public boolean isDebugMode() {
        return bForTestApi;
    }

    public boolean isD7App() {
        return PublicDef.getInstance().isD7App();
    }

    // =====================================================================================
    // Robot lists
    // =====================================================================================

    /** Legacy LEGEE688 robots. */
    public List<LEGEE> getLEGEEDeviceList() {
        return legeeDeviceList;
    }

    /** Rows of the LEGEE7/D7/D8 list, header included; 0 when the home has no robot. */
    public int getLegee7DeviceCount() {
        return legee7DeviceList.size();
    }

    /** The robot of a list row; null for the header row. */
    public LEGEE7 getLegee7Device(int nIndex) {
        if (nIndex < 0 || nIndex >= legee7DeviceList.size()) {
            return null;
        }
        return legee7DeviceList.get(nIndex);
    }

    public int getLegee7DeviceListType(int nIndex) {
        return getLegee7Device(nIndex) == null ? LIST_TYPE_HEADER : LIST_TYPE_DEVICE;
    }

    public boolean isDeviceHeader(int nIndex) {
        return getLegee7DeviceListType(nIndex) == LIST_TYPE_HEADER;
    }

    /**
     * Rebuilds the lists: a row per device of the home (robot objects of a device already listed
     * are kept) and the Gizwits robots last discovered.
     */
    public void updateLegeeDeviceList() {
        ArrayList<LEGEE7> rows = new ArrayList<LEGEE7>();
        if (home != null && home.getDeviceList() != null && home.getDeviceList().size() > 0) {
            rows.add(null);
            for (DeviceBean bean : home.getDeviceList()) {
                rows.add(createLegee7Device(bean, LEGEE.LegeeModel.Model_LEGEE7));
            }
        }
        legee7DeviceList = rows;

        ArrayList<LEGEE> legees = new ArrayList<LEGEE>();
        for (GizWifiDevice device : EltadorDeviceModuleBaseActivity.deviceslist) {
            LEGEE legee = new LEGEE();
            legee.m_app = this;
            legee.setMacAddress(device.getMacAddress());
            legee.setId(device.getDid());
            legee.setName(device.getMacAddress());
            legee.setWifiDevice(device);
            legees.add(legee);
        }
        legeeDeviceList = legees;
    }

    /**
     * The robot object of a cloud device. Its class follows the model the device reports
     * (LEGEE7.getDeviceModel); a device that reports none yet keeps the model it was listed with,
     * or gets the given model. The object already made for the device is kept while its model
     * stays the same.
     */
    LEGEE7 createLegee7Device(DeviceBean bean, LEGEE.LegeeModel defaultModel) {
        LEGEE7 known = null;
        for (LEGEE7 old : legee7DeviceList) {
            if (old != null && old.deviceBean.getDevId().equals(bean.getDevId())) {
                known = old;
                break;
            }
        }
        if (known == null && activeLEGEEDevice instanceof LEGEE7
                && ((LEGEE7) activeLEGEEDevice).deviceBean.getDevId().equals(bean.getDevId())) {
            known = (LEGEE7) activeLEGEEDevice;
        }
        LEGEE.LegeeModel model = LEGEE7.getDeviceModel(bean);
        if (model == LEGEE.LegeeModel.Model_LEGEE_UNKNOW) {
            model = known != null ? known.legeeModel : defaultModel;
        }
        LEGEE7 legee;
        if (known != null && known.legeeModel == model) {
            legee = known;
        } else if (model == LEGEE.LegeeModel.Model_LEGEED7) {
            legee = new LEGEED7();
        } else if (model == LEGEE.LegeeModel.Model_LEGEED8) {
            legee = new LEGEED8();
        } else {
            legee = new LEGEE7();
        }
        legee.legeeModel = model;
        legee.m_app = this;
        legee.deviceBean = bean;
        legee.devId = bean.getDevId();
        legee.id = bean.getDevId();
        legee.macAddress = bean.getDevId();
        legee.name = LEGEE7.getRealDeviceName(bean);
        legee.bUseWifi = LEGEE7.isUseWifi(bean.getName());
        if (legee.device == null) {
            legee.device = ThingHomeSdk.newDeviceInstance(bean.getDevId());
        }
        return legee;
    }

    public void setActiveLEGEE7Device(int nIndex) {
        activeLEGEEDevice = getLegee7Device(nIndex);
        setDeviceVersions(activeLEGEEDevice);
    }

    /** Makes the device just added the active robot, of the model chosen for adding. */
    public void setActiveLegeeDevice(DeviceBean bean) {
        activeLEGEEDevice = createLegee7Device(bean, activeAddModel);
        setDeviceVersions(activeLEGEEDevice);
    }

    /**
     * Hands the robot the firmware versions published for its model, which its pages compare
     * with the version the robot reports.
     */
    void setDeviceVersions(LEGEE legee) {
        if (legee == null) {
            return;
        }
        String sVersion, sSuggest, sTest;
        if (legee.isLegeeD7()) {
            sVersion = sLegeeD7FWVersion;
            sSuggest = sLegeeD7SuggestFWVersion;
            sTest = sLegeeD7TestFWVersion;
        } else if (legee.isLegeeD8()) {
            sVersion = sLegeeD8FWVersion;
            sSuggest = sLegeeD8SuggestFWVersion;
            sTest = sLegeeD8TestFWVersion;
            legee.sAlphaFWVersion = sLegeeD8AlphaFWVersion != null ? sLegeeD8AlphaFWVersion : sLegeeD8FWVersion;
        } else {
            sVersion = sLegee7FWVersion;
            sSuggest = sLegee7SuggestFWVersion;
            sTest = sLegee7TestFWVersion;
        }
        legee.sFWVersion = sVersion != null ? sVersion : sFWVersion;
        legee.sFWSuggestVersion = sSuggest != null ? sSuggest : sFWSuggestVersion;
        legee.sTestFWVersion = sTest != null ? sTest : sTestFWVersion;
        legee.sTuyaWifiFwVersion = sTuyaWifiFwVersion;
    }

    public void setActiveEltadorDevice(WindowEltador windowEltador) {
        activeEltadorDevice = windowEltador;
    }

    public LEGEE.LegeeModel getActiveModelForAdd() {
        return activeAddModel;
    }

    public boolean isAddLegeeD7() {
        return activeAddModel == LEGEE.LegeeModel.Model_LEGEED7;
    }

    public boolean isAddLegeeD8() {
        return activeAddModel == LEGEE.LegeeModel.Model_LEGEED8;
    }

    public boolean isLEGEED7() {
        return activeLEGEEDevice != null && activeLEGEEDevice.isLegeeD7();
    }

    public boolean isLEGEED8() {
        return activeLEGEEDevice != null && activeLEGEEDevice.isLegeeD8();
    }

    public String getDeleteLegee7DeviceName() {
        LEGEE7 legee = getLegee7Device(nDeleteSelect);
        return legee == null ? "" : legee.name;
    }

    /** Whether the user owns a robot of a model name as DP 107 gives it, e.g. "LEGEE_D8". */
    public boolean checkHasDevice(String sModel) {
        for (LEGEE7 legee : legee7DeviceList) {
            if (legee != null && LEGEE7.getDeviceModelName(legee.deviceBean).equalsIgnoreCase(sModel)) {
                return true;
            }
        }
        return false;
    }

    /** Another robot (of another MAC) already has this name. */
    public boolean isNameExist(String sName, String sMac) {
        for (LEGEE7 legee : legee7DeviceList) {
            if (legee != null && !legee.macAddress.equals(sMac) && sName.equals(legee.name)) {
                return true;
            }
        }
        for (LEGEE legee : legeeDeviceList) {
            if (!sMac.equals(legee.macAddress) && sName.equals(legee.name)) {
                return true;
            }
        }
        return false;
    }

    /** Another device of the home already has this name. */
    public boolean isNameExistByDevId(String sName, String sDevId) {
        if (home == null || home.getDeviceList() == null) {
            return false;
        }
        for (DeviceBean bean : home.getDeviceList()) {
            if (!bean.getDevId().equals(sDevId) && sName.equals(LEGEE7.getRealDeviceName(bean))) {
                return true;
            }
        }
        return false;
    }

    /** Robots of the user that keep a Wi-Fi backup; adding one of them again restores its list. */
    public void createWifiBackupDeviceList() {
        wifiBackupDeviceList.clear();
        for (LEGEE7 legee : legee7DeviceList) {
            if (legee != null && legee.isSupportWifiBackup()) {
                wifiBackupDeviceList.add(legee.deviceBean.getDevId());
            }
        }
    }

    public boolean isForAddBackupWifi(String sDevId) {
        return wifiBackupDeviceList.contains(sDevId);
    }

    // =====================================================================================
    // Maps of the active robot
    // =====================================================================================

    /**
     * Map list reply: byte 2 the current map ID (0 none), byte 3 the count, then one 88-byte
     * MapInfoObj per slot. Used slots go to mapInfoList, free ones to mapInfoNullList.
     */
    public void processMapInfo(String sMac, byte[] data) {
        ArrayList<MapInfoObj> maps = new ArrayList<MapInfoObj>();
        ArrayList<MapInfoObj> freeMaps = new ArrayList<MapInfoObj>();
        MapInfoObj current = null;
        int nCurrentID = data[2] & 0xFF;
        int nCount = data[3] & 0xFF;
        for (int i = 0; i < nCount; i++) {
            int nOffset = 4 + i * PublicDef.MAP_INFO_LEN;
            if (nOffset + PublicDef.MAP_INFO_LEN > data.length) {
                break;
            }
            byte[] info = new byte[PublicDef.MAP_INFO_LEN];
            System.arraycopy(data, nOffset, info, 0, PublicDef.MAP_INFO_LEN);
            MapInfoObj mapInfoObj = new MapInfoObj(info);
            if (mapInfoObj.bMapExist != 0) {
                maps.add(mapInfoObj);
                if (mapInfoObj.nMapID == nCurrentID) {
                    current = mapInfoObj;
                }
            } else {
                freeMaps.add(mapInfoObj);
            }
        }
        mapInfoList = maps;
        mapInfoNullList = freeMaps;
        currentMapInfoObj = current;
        nCurrentMapID = (byte) (current != null ? nCurrentID : 0);
    }

    /** Loads the current map saved for this robot into currentMapObj. */
    public void loadCurrentMapData(String sMac) {
        String sFileName = getCurrentMapFileName(sMac);
        if (currentMapObj == null || !FileUtil.hasExternalStoragePrivateFile(this, sFileName)) {
            return;
        }
        byte[] mapData = FileUtil.readZoneMapData(this, sFileName);
        if (mapData == null || mapData.length < RunLengthHeader.size()) {
            return;
        }
        RunLengthHeader header = new RunLengthHeader(mapData);
        int nMapLen = mapData.length - RunLengthHeader.size();
        byte[] map = new byte[nMapLen];
        System.arraycopy(mapData, RunLengthHeader.size(), map, 0, nMapLen);
        currentMapObj.addMapData(header, map, getPreferences().getString("CurrentMapTimeStamp-" + sMac, null));
    }

    static String getCurrentMapFileName(String sMac) {
        return String.format(Locale.ENGLISH, "CurrentMap-%s.dat", sMac);
    }

    /** Drops the map data of the robot left, when the list page comes back. */
    public void clearCurrentMapData() {
        currentMapObjCleaning = null;
        mapObjCleaning = null;
        robotObjCleaning = null;
        stationObjCleaning = null;
        currentMapInfoObj = null;
        editMapInfoObj = null;
        mapInfoList = null;
        mapInfoNullList = new ArrayList<MapInfoObj>();
        nCurrentMapID = 0;
        nMapShiftX = 0;
        nMapShiftY = 0;
    }

    /** Deletes the current map saved for this robot, file and time stamp. */
    public void deleteCurrentMapFile(String sMac) {
        FileUtil.deleteCurrentMapFile(this, getCurrentMapFileName(sMac));
        getPreferences().edit().remove("CurrentMapTimeStamp-" + sMac).apply();
    }

    /** The robot no longer has a current map. */
    public void removeCurrentMap(String sMac) {
        deleteCurrentMapFile(sMac);
        nCurrentMapID = 0;
        currentMapInfoObj = null;
    }

    /** The map the wall editor works on: the current map, or the copy of the cleaning map. */
    public CurrentMapObj getEditingCurrentMap() {
        return bUseCurrentMapEditing ? currentMapObj : currentMapObjCleaning;
    }

    public int getCurrentMapID() {
        return nCurrentMapID;
    }

    public boolean isHasCurrentMap() {
        return nCurrentMapID != 0 && currentMapInfoObj != null;
    }

    public boolean isNoneMap() {
        return mapInfoList == null || mapInfoList.size() == 0;
    }

    public boolean isNoneCurrentMap() {
        return !isHasCurrentMap();
    }

    /** Area selection for cleaning now, not for a schedule day. */
    public boolean isSelectAreaNow() {
        return nSelectAreaDay == SELECT_AREA_NOW;
    }

    /** The map held in currentMapObj is not this version of the map. */
    public boolean isNeedUpdateCurrentMapData(MapInfoObj mapInfoObj) {
        if (mapInfoObj == null) {
            return false;
        }
        return currentMapObj == null || !currentMapObj.isSameMap(mapInfoObj.sTimeStamp);
    }

    /** Another saved map than the one being edited already has this name. */
    public boolean isMapNameExist(String sName) {
        if (mapInfoList == null) {
            return false;
        }
        for (MapInfoObj mapInfoObj : mapInfoList) {
            if (editMapInfoObj != null && mapInfoObj.nMapID == editMapInfoObj.nMapID) {
                continue;
            }
            if (sName.equals(mapInfoObj.sName)) {
                return true;
            }
        }
        return false;
    }

    /** A name for a new map that no saved map has: "New Map 1", "New Map 2"... */
    public String getNoneUseMapName() {
        String sBase = getString("A5-400T45");
        for (int i = 1; ; i++) {
            String sName = String.format(Locale.ENGLISH, "%s %d", sBase, i);
            boolean bUsed = false;
            if (mapInfoList != null) {
                for (MapInfoObj mapInfoObj : mapInfoList) {
                    if (sName.equals(mapInfoObj.sName)) {
                        bUsed = true;
                        break;
                    }
                }
            }
            if (!bUsed) {
                return sName;
            }
        }
    }

    /** Time stamp of a saved map of the active robot; "" when there is no such map. */
    public String getZonMapMapTimeStamp(int nMapID) {
        if (mapInfoList != null) {
            for (MapInfoObj mapInfoObj : mapInfoList) {
                if (mapInfoObj.nMapID == nMapID) {
                    return mapInfoObj.sTimeStamp;
                }
            }
        }
        return "";
    }

    public boolean isSameIndexZoneMap(String sMac, String sTimeStamp, int nMapID) {
        String sSaved = getPreferences().getString(String.format(Locale.ENGLISH, "ZoneMapTimeStamp-%s-%d", sMac, nMapID), null);
        return sSaved != null && sSaved.equals(sTimeStamp);
    }

    public void saveIndexZoneMapTimeStamp(String sMac, String sTimeStamp, int nMapID) {
        getPreferences().edit().putString(String.format(Locale.ENGLISH, "ZoneMapTimeStamp-%s-%d", sMac, nMapID), sTimeStamp).apply();
    }

    public boolean isSameLastZoneMap(String sMac, String sTimeStamp) {
        String sSaved = getPreferences().getString("LastZoneMapTimeStamp-" + sMac, null);
        return sSaved != null && sSaved.equals(sTimeStamp);
    }

    public void saveLastZoneMapTimeStamp(String sMac, String sTimeStamp) {
        getPreferences().edit().putString("LastZoneMapTimeStamp-" + sMac, sTimeStamp).apply();
    }

    public void removeLastZoneMapTimeStamp(String sMac) {
        getPreferences().edit().remove("LastZoneMapTimeStamp-" + sMac).apply();
    }

    public void saveCurrentMapTimeStamp(String sMac, String sTimeStamp) {
        getPreferences().edit().putString("CurrentMapTimeStamp-" + sMac, sTimeStamp).apply();
    }

    /** The user has not yet been asked to save the cleaning map of this time stamp. */
    public boolean isNeedAskUserSave(String sMac, String sTimeStamp) {
        String sSaved = getPreferences().getString("LastMapTimeStamp-" + sMac, null);
        return sSaved == null || !sSaved.equals(sTimeStamp);
    }

    public void saveLastMapTimeStamp(String sMac, String sTimeStamp) {
        getPreferences().edit().putString("LastMapTimeStamp-" + sMac, sTimeStamp).apply();
    }

    /** Cleaning records (LEGEE688) whose map was already downloaded, by map SN. */
    public boolean CheckIsSaved(String sMac, String sMapSN) {
        return getPreferences().getStringSet("MapSN-" + sMac, new HashSet<String>()).contains(sMapSN);
    }

    public void saveMapSN(String sMac, String sMapSN) {
        Set<String> saved = new HashSet<String>(getPreferences().getStringSet("MapSN-" + sMac, new HashSet<String>()));
        saved.add(sMapSN);
        getPreferences().edit().putStringSet("MapSN-" + sMac, saved).apply();
    }

    /** Cleaning records (LEGEE7/D7/D8): the map SN downloaded for each record slot. */
    public boolean CheckIsSavedLegee7(String sMac, String sMapSN, int nIndex) {
        String sSaved = getPreferences().getString(String.format(Locale.ENGLISH, "MapSN-%s-%d", sMac, nIndex), null);
        return sSaved != null && sSaved.equals(sMapSN);
    }

    public void saveMapSNLegee7(String sMac, String sMapSN, int nIndex) {
        getPreferences().edit().putString(String.format(Locale.ENGLISH, "MapSN-%s-%d", sMac, nIndex), sMapSN).apply();
    }

    // =====================================================================================
    // Schedules
    // =====================================================================================

    public List<ScheduleObj> getScheduleObjList() {
        return scheduleObjList;
    }

    public void resetScheduleData() {
        scheduleObjList = new ArrayList<ScheduleObj>();
        activeScheduleObj = null;
        activeSchedule7Obj = null;
    }

    /**
     * LEGEE688 schedule: 4 bytes a day from Sunday on (enabled, hour, minute, clean mode). False
     * when the data is not whole entries.
     */
    public boolean parserScheduleData(byte[] data) {
        if (data == null || data.length == 0 || data.length % 4 != 0) {
            return false;
        }
        ArrayList<ScheduleObj> list = new ArrayList<ScheduleObj>();
        for (int i = 0; i < data.length / 4; i++) {
            ScheduleObj obj = new ScheduleObj();
            obj.bEnable = data[i * 4] != 0;
            obj.nHour = data[i * 4 + 1] & 0xFF;
            obj.nSec = data[i * 4 + 2] & 0xFF;
            obj.nCleanMode = data[i * 4 + 3] & 0xFF;
            obj.nIndex = i;
            obj.nWeekDay = i;
            obj.sWeekday = i < 7 ? getString(String.format(Locale.ENGLISH, "A5-200T0%d", i + 2)) : "";
            list.add(obj);
        }
        scheduleObjList = list;
        return true;
    }

    /**
     * LEGEE7 schedule: 8 entries of 8 bytes (enabled, hour, minute, clean mode, zone, zone1 to
     * zone3), Sunday to Saturday and then the one-time entry. False when an entry is missing.
     */
    public boolean parserSchedule7Data(byte[] data) {
        if (data == null || data.length < 8 * 8) {
            return false;
        }
        ArrayList<ScheduleObj> list = new ArrayList<ScheduleObj>();
        for (int i = 0; i < 8; i++) {
            Schedule7Obj obj = new Schedule7Obj();
            int n = i * 8;
            obj.bEnable = data[n] != 0;
            obj.nHour = data[n + 1] & 0xFF;
            obj.nSec = data[n + 2] & 0xFF;
            obj.nCleanMode = data[n + 3] & 0xFF;
            obj.nZone = data[n + 4] & 0xFF;
            obj.nZone1 = data[n + 5] & 0xFF;
            obj.nZone2 = data[n + 6] & 0xFF;
            obj.nZone3 = data[n + 7] & 0xFF;
            obj.nIndex = i;
            obj.nWeekDay = i;
            obj.sWeekday = i < 7 ? getString(String.format(Locale.ENGLISH, "A5-200T0%d", i + 2)) : getString("A5-200T09");
            list.add(obj);
        }
        scheduleObjList = list;
        return true;
    }

    /** The LEGEE688 time picker edits the listed entry itself. */
    public void setActiveScheduleObj(int nIndex) {
        activeScheduleObj = scheduleObjList.get(nIndex);
    }

    /** The LEGEE7 time picker edits a copy; the list entry stays until the robot confirms. */
    public void setActiveSchedule7Obj(int nIndex) {
        Schedule7Obj src = (Schedule7Obj) scheduleObjList.get(nIndex);
        Schedule7Obj obj = new Schedule7Obj();
        obj.bEnable = src.bEnable;
        obj.nHour = src.nHour;
        obj.nSec = src.nSec;
        obj.nCleanMode = src.nCleanMode;
        obj.nZone = src.nZone;
        obj.nZone1 = src.nZone1;
        obj.nZone2 = src.nZone2;
        obj.nZone3 = src.nZone3;
        obj.nIndex = src.nIndex;
        obj.nWeekDay = src.nWeekDay;
        obj.sWeekday = src.sWeekday;
        activeSchedule7Obj = obj;
    }

    public void setActiveNewSchedule7Obj(NewSchedule7Obj obj) {
        activeNewSchedule7Obj = obj;
    }

    // =====================================================================================
    // Upgrade hints and test modes, by robot MAC
    // =====================================================================================

    public void addHitUpgradeFWCount(String sMac) {
        addHitCount("HitUpgradeFW-" + sMac);
    }

    public boolean isNeedHitUpgradeFW(String sMac) {
        return getPreferences().getInt("HitUpgradeFW-" + sMac, 0) < MAX_HIT_UPGRADE_COUNT;
    }

    /** Counts the hint of the required app version. */
    public void addHitUpgradeAppCount() {
        addHitUpgradeAppCount(sAppVersion);
    }

    public void addHitUpgradeAppCount(String sVersion) {
        addHitCount("HitUpgradeApp-" + sVersion);
    }

    public boolean isNeedHitUpgradeApp(String sVersion) {
        return getPreferences().getInt("HitUpgradeApp-" + sVersion, 0) < MAX_HIT_UPGRADE_COUNT;
    }

    public void addHitUpgradeAudioCount(String sMac, String sAudioCode) {
        addHitCount("HitUpgradeAudio-" + sMac + "-" + sAudioCode);
    }

    public boolean isNeedHitUpgradeAudio(String sMac, String sAudioCode) {
        return getPreferences().getInt("HitUpgradeAudio-" + sMac + "-" + sAudioCode, 0) < MAX_HIT_UPGRADE_COUNT;
    }

    /** The robot already has this voice pack: no more hints for it. */
    public void setHitUpgradeAudioCountFinish(String sMac, String sAudioCode) {
        getPreferences().edit().putInt("HitUpgradeAudio-" + sMac + "-" + sAudioCode, MAX_HIT_UPGRADE_COUNT).apply();
    }

    void addHitCount(String sKey) {
        SharedPreferences spf = getPreferences();
        spf.edit().putInt(sKey, spf.getInt(sKey, 0) + 1).apply();
    }

    public boolean isFWTestMode(String sMac) {
        return getPreferences().getBoolean("FWTest-" + sMac, false);
    }

    public void saveFWTestFlag(String sMac) {
        getPreferences().edit().putBoolean("FWTest-" + sMac, bFWTestMode).apply();
    }

    public void loadFWTestIndex(String sMac) {
        nFWTestIndex = getPreferences().getInt("FWTestIndex-" + sMac, 0);
    }

    public void saveFWTestIndex(String sMac) {
        getPreferences().edit().putInt("FWTestIndex-" + sMac, nFWTestIndex).apply();
    }

    public boolean isAudioTestMode(String sMac) {
        return getPreferences().getBoolean("AudioTest-" + sMac, false);
    }

    public void saveAudioTestFlag(String sMac) {
        getPreferences().edit().putBoolean("AudioTest-" + sMac, bAudioTestMode).apply();
    }

    // =====================================================================================
    // Content check alarm
    // =====================================================================================

    /**
     * Sets the exact alarm of the next content check, a day from now. EltadorAlarmReceiver then
     * fetches the content file of the given channel (test or normal) and sets the next alarm.
     */
    public void registerPendingIntent(boolean bTest) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(this, EltadorAlarmReceiver.class);
        intent.putExtra(EltadorAlarmReceiver.EXTRA_CONTENT_TEST, bTest);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags);
        long lTriggerTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lTriggerTime, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, lTriggerTime, pendingIntent);
        }
    }

    /**
     * Fetches the content file of a channel and takes it when it is newer than the one in use,
     * or comes from the other channel. Runs off the main thread; the texts change on it.
     */
    void downloadContent(boolean bTest) {
        String sURL = MainActivity.UPGRADE_URL + (bTest ? CONTENT_FILE_TEST : CONTENT_FILE);
        final String json;
        try {
            json = readStream(new URL(sURL).openStream());
        } catch (IOException e) {
            Log.e(LOGCAT, "downloadContent: " + e.toString());
            return;
        }
        final JSONObject doc = parseContentDoc(json);
        if (doc == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                float fVersion = Float.parseFloat(sContentVersion);
                float fNewVersion = Float.parseFloat(doc.optString("ContentVersion"));
                if (fNewVersion > fVersion || isContenNeedUpdate()) {
                    takeContentDoc(json, doc);
                    bLanguageChange = true;
                }
            }
        });
    }

    // =====================================================================================
    // Network
    // =====================================================================================

    public boolean checkNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The screen that gets phoneOnline / phoneOffline; the last one set. */
    public void setNetworkListener(NetworkListener listener) {
        networkListener = listener;
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bOnline = checkNetwork();
            if (bOnline == bNetworkOnline) {
                return;
            }
            bNetworkOnline = bOnline;
            if (networkListener == null) {
                return;
            }
            if (bOnline) {
                networkListener.phoneOnline();
            } else {
                networkListener.phoneOffline();
            }
        }
    };

    /**
     * A language chosen on a settings page takes effect as the next screen resumes; a destroyed
     * screen stops being the network listener.
     */
    private final ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            readLanguageSelect(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (networkListener == activity) {
                networkListener = null;
            }
        }
    };
}
