/*
 * Keeps the app-side state of one robot cleaner. Received data-point maps enter
 * getDataFromReceiveDataMap. It clears all update flags, then either stores a binary payload or
 * converts each known data point by its schema type, so readTuyaDataPoint can fill the public
 * fields. The isXxxUpdate predicates read those flags, often together with the first byte of the
 * last command, so their answers last only until the next map arrives. Commands leave through
 * sendCommand, sendUserCommand or sendHostingCommand as small JSON maps published through
 * IThingDevice. Progress timing, firmware paths, mode drawables and a voice-pack list download
 * fill the rest.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.android.device.enums.DataTypeEnum;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.enums.ThingDevicePublishModeEnum;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields start at values that describe a stopped robot whose model is not yet known: model
 * Model_LEGEE688, feature version 10, work state 7 and remote task 0x0a. Data points overwrite
 * them as they arrive. Every send method that has a body, and every device-state check, first
 * tests that device is non-null. Without a device they return quietly or answer false, so UI code
 * can call them on an instance that has no device attached.
 */
public class LEGEE implements Serializable {
    /**
     * Clean-mode codes 0 to 7. They are kept in data_mode_set_cleanability and used as switch
     * cases by the name, icon and water-switch helpers below. A value outside this range falls to
     * the default of each switch-based helper: an empty string, -1 or the custom map icon.
     */
    public static final int CLEAN_MODE_STANDARD = 0;   //标准
    public static final int CLEAN_MODE_STRONG = 1;     //强力
    public static final int CLEAN_MODE_ECO = 2;        //节能
    public static final int CLEAN_MODE_PET = 3;        //宠物
    public static final int CLEAN_MODE_KITCHEN = 4;    //厨房
    public static final int CLEAN_MODE_POLISH = 5;     //抛光
    public static final int CLEAN_MODE_RUG = 6;        //地毯
    public static final int CLEAN_MODE_CUSTOMER = 7;        //自訂

    public static final String LOGCAT = "LEGEE";
    /**
     * Pages of the app. setLEGEEListener records the page that registered the listener in nowPage,
     * and startDevice takes one of these pages as its argument.
     */
    public enum UIPageName{
        Page_Base,
        Page_Record_Voice,
        Page_Main_Control,
        Page_Main_Map,
        Page_Clean_Record,
        Page_Schedule,
        Page_Setting,
        Page_Map_Edit,
    }

    /**
     * Robot model. isLegee7, isLegeeD7 and isLegeeD8 compare legeeModel against these entries, and
     * legeeModel starts as Model_LEGEE688.
     */
    public enum LegeeModel {
        Model_LEGEE688,
        Model_LEGEE7,
        Model_LEGEED7,
        Model_LEGEED8,
        Model_LEGEE_HEADER,
        Model_LEGEE_UNKNOW,
    }

    /**
     * One entry per data point, in the same order as the key array inside getTuyaAttaIndexByName.
     * The index that lookup returns is used both as this enum's ordinal and as the slot in
     * bTuyaDataUpdate. Inserting or reordering an entry here without the same change there makes
     * readTuyaDataPoint decode a value under the wrong case.
     */
    public enum TuyaDeviceDataPoint {
        Key_TUYA_KEY_remote_echo,
        Key_TUYA_KEY_remote_task,
        Key_TUYA_KEY_mode_set_cleanability,
        Key_TUYA_KEY_status_robot_status,
        Key_TUYA_KEY_status_battery_level,
        Key_TUYA_KEY_status_mopped_area,
        Key_TUYA_KEY_status_this_work_hour,
        Key_TUYA_KEY_remote_water,
        Key_TUYA_KEY_audio_control,
        Key_TUYA_KEY_cleaning_parameter,
        Key_TUYA_KEY_push_control,
        Key_TUYA_KEY_mode_scheduling,
        Key_TUYA_KEY_mode_silent_schedule,
        Key_TUYA_KEY_mode_device_info,
        Key_TUYA_KEY_status_work_state,
        Key_TUYA_KEY_status_zone_mode,
        Key_TUYA_KEY_status_total_work_hour,
        Key_TUYA_KEY_status_hosting,
        Key_TUYA_KEY_status_water_tank,
        Key_TUYA_KEY_status_trash_can,
        Key_TUYA_KEY_status_docker_coordnate,
        Key_TUYA_KEY_initial_map_config,
        Key_TUYA_KEY_status_error_code,
        Key_TUYA_KEY_status_posture_batch,
        Key_TUYA_KEY_user_command,
        Key_TUYA_KEY_ota_mcu,
        Key_TUYA_KEY_trans_0,
        Key_TUYA_KEY_trans_1,
        Key_TUYA_KEY_trans_2,
        Key_TUYA_KEY_trans_3,
        Key_TUYA_KEY_trans_4,
        Key_TUYA_KEY_trans_5,
        Key_TUYA_KEY_trans_6,
        Key_TUYA_KEY_trans_7,
    }

    /**
     * Data point ids as strings, used as map keys both when publishing and when reading received
     * maps. The ids are not consecutive (111 is followed by 113), so the enum position has to come
     * from the lookup table rather than from arithmetic on the id.
     */
    public static final String TUYA_KEY_remote_echo = "2";
    public static final String TUYA_KEY_remote_task = "3";
    public static final String TUYA_KEY_mode_set_cleanability = "4";
    public static final String TUYA_KEY_status_robot_status = "5";
    public static final String TUYA_KEY_status_battery_level = "6";
    public static final String TUYA_KEY_status_mopped_area = "16";
    public static final String TUYA_KEY_status_this_work_hour = "17";
    public static final String TUYA_KEY_remote_water = "101";
    public static final String TUYA_KEY_audio_control = "102";
    public static final String TUYA_KEY_cleaning_parameter = "103";
    public static final String TUYA_KEY_push_control = "104";
    public static final String TUYA_KEY_mode_scheduling = "105";
    public static final String TUYA_KEY_mode_silent_schedule = "106";
    public static final String TUYA_KEY_mode_device_info = "107";
    public static final String TUYA_KEY_status_work_state = "108";
    public static final String TUYA_KEY_status_zone_mode = "109";
    public static final String TUYA_KEY_status_total_work_hour = "110";
    public static final String TUYA_KEY_status_hosting = "111";
    public static final String TUYA_KEY_status_water_tank = "113";
    public static final String TUYA_KEY_status_trash_can = "114";
    public static final String TUYA_KEY_status_docker_coordnate = "115";
    public static final String TUYA_KEY_initial_map_config = "116";
    public static final String TUYA_KEY_status_error_code = "117";
    public static final String TUYA_KEY_status_posture_batch = "118";
    public static final String TUYA_KEY_user_command = "119";
    public static final String TUYA_KEY_ota_mcu = "120";
    public static final String TUYA_KEY_trans_0 = "121";
    public static final String TUYA_KEY_trans_1 = "122";
    public static final String TUYA_KEY_trans_2 = "123";
    public static final String TUYA_KEY_trans_3 = "124";
    public static final String TUYA_KEY_trans_4 = "125";
    public static final String TUYA_KEY_trans_5 = "126";
    public static final String TUYA_KEY_trans_6 = "127";
    public static final String TUYA_KEY_trans_7 = "128";

    /**
     * Connection stage kept in deviceState. isDeviceReady requires Legee_Init_Done, and
     * isDeviceInUse, isDeviceGetOwnerFail and isDeviceGetStatusFail each test for one value.
     */
    public enum Device_State {
        Legee_None,
        Legee_Device_Offline,
        Legee_Subscibe_Device,
        Legee_Subscibe_Device_OK,
        Legee_Get_Device_Status,
        Legee_Get_Status_Fail,
        Legee_Get_Device_Status_OK,
        Legee_Check_Device_Owner,
        Legee_Check_Device_Owner_OK,
        Legee_Check_Device_Owner_Fail,
        Legee_Device_In_Use,
        Legee_Reconnect_Handshake,
        Legee_Init_Done,
        Legee_Phone_Offline,
        Legee_Heartbeat_Fail,
    }

    protected static final String WIFI_SOFTVER_KEY = "wifiSoftVersion";
    protected static final String WIFI_HARDVER_KEY = "wifiHardVersion";
    protected static final String MCU_SOFTVER_KEY = "mcuSoftVersion";
    protected static final String MCU_HARDVER_KEY = "mcuHardVersion";
    protected static final String PRODUCT_KEY = "productKey";
    protected static final String WIFI_FIRMWAREID_KEY = "wifiFirmwareId";
    protected static final String WIFI_FIRMWAREVER_KEY = "wifiFirmwareVer";
    protected static final String KEY_STATUS_HOSTING = "status_hosting";
    protected static final String KEY_USER_COMMAND = "user_command";
    public static final String KEY_BINARY = "binary";

    /**
     * Remote task codes published on data point 3 through sendRemoteTaskCommand. When that data
     * point's schema type is enum, sendCommand treats the code as an index into the schema's range
     * list, so TASK_HOME (4) is sent as the fifth range name. isTaskGoHome and isRobotStop also
     * compare these codes with data_remote_task.
     */
    protected final int TASK_AUTOCLEAN = 0;
    protected final int TASK_SCAN = 1;
    protected final int TASK_COAST = 2;
    protected final int TASK_SPOT = 3;
    protected final int TASK_HOME = 4;
    protected final int TASK_FORWARD = 5;
    protected final int TASK_BACKWARD = 6;
    protected final int TASK_LEFT = 7;
    protected final int TASK_RIGHT = 8;
    protected final int TASK_PAUSE = 9;
    protected final int TASK_STOP = 10;
    protected final int TASK_dummy1 = 11;
    protected final int TASK_dummy2 = 12;
    protected final int TASK_dummy3 = 13;
    protected final int TASK_dummy4 = 14;
    protected final int TASK_POLISH = 15;
    protected final int TASK_STRONG = 16;
    protected final int TASK_QUICK_MAP = 17;

    /**
     * User-command codes. resetToDefault formats ResetToDefault as two hex digits followed by
     * "99", giving "4399", and isResetDefaultUpdate looks for ResetToDefaultAck as the first byte
     * of the answer.
     */
    protected static final int ResetToDefault = 0x43;
    protected static final int ResetToDefaultAck = 0x44;
    protected static final int SetPushLanguage = 0x41;
    protected static final int SetPushLanguageAck = 0x42;
    /**
     * READY_DOWNLOAD_AUDIO is the first-byte value isAskDownloadAudioUpdate looks for.
     * ASK_DYNAMIC_MAP_ACK plays the same part for isAskDynamicUpdate.
     */
    protected static final int ASK_STRAT_DOWNLOAD_AUDIO = 69;
    protected static final int READY_DOWNLOAD_AUDIO = 70;
    private static int ASK_STATIC_MAP = 18;
    private static int QUERY_STATIC_MAP = 16;
    protected static final int ASK_DYNAMIC_MAP = 7;
    protected static final int ASK_DYNAMIC_MAP_ACK = 8;
    /**
     * Work-state values held in data_status_work_state. Their order matters: isTaskRuning counts
     * every value below WORK_STATE_DOCKED (0 to 4) as running, and isTaskStop accepts DOCKED, STOP
     * and REMOTING. WORK_STATE_PAUSE (6) belongs to neither group.
     */
    protected static final int WORK_STATE_ALIGNING = 0;
    protected static final int WORK_STATE_SCANNING = 1;
    protected static final int WORK_STATE_COASTING = 2;
    protected static final int WORK_STATE_SPOTING = 3;
    protected static final int WORK_STATE_HOMING = 4;
    protected static final int WORK_STATE_DOCKED = 5;
    protected static final int WORK_STATE_PAUSE = 6;
    protected static final int WORK_STATE_STOP = 7;
    protected static final int WORK_STATE_REMOTING = 8;

    /**
     * Trash-can states written by parserTrashCanAndSensorStatus, which only ever produces 0, 1 and
     * 2. The dust-box icon and string helpers separate NORMAL from all other values. These
     * constants and the tank constants below are static but not final, so an assignment anywhere
     * changes them for every instance.
     */
    public static int TRASH_CAN_NORMAL = 0;
    public static int TRASH_CAN_FULL = 1;
    public static int TRASH_CAN_STUCK = 2;
    public static int TRASH_CAN_NOHEPA = 3;
    /**
     * Water-tank states held in data_status_water_tank. The icon and string helpers give FULL and
     * EMPTY their own results and one shared result for anything else, STUCK included.
     */
    public static int WATER_TANK_FULL = 0;
    public static int WATER_TANK_EMPTY = 1;
    public static int WATER_TANK_STUCK = 2;
    /**
     * Docking values compared with data_status_lulu_docker; isOnLuLu tests for ROBOT_ON_LULU.
     */
    public static int ROBOT_ON_DOCKER = 2;
    public static int ROBOT_NOT_ON_DOCKER = 0;
    public static int ROBOT_ON_LULU = 1;
    /**
     * Wash-tank and dirty-tank states. NO_DISPLAY renders like FULL for the wash tank and like
     * EMPTY for the dirty tank. isDisplayLuLuStatus answers false while the wash tank reads
     * NO_DISPLAY.
     */
    public static int WASH_TANK_NO_DISPLAY = 0;
    public static int WASH_TANK_FULL = 1;
    public static int WASH_TANK_EMPTY = 2;
    public static int WASH_TANK_NOT_INSTALL = 3;
    public static int DIRTY_TANK_NO_DISPLAY = 0;
    public static int DIRTY_TANK_EMPTY = 1;
    public static int DIRTY_TANK_FULL = 2;

    /**
     * Values of data_status_lulu_clean_state; isLuLuNeedClean compares the field against
     * LULU_NEED_WASH.
     */
    public static int LULU_NEED_WASH = 1;
    public static int LULU_IS_CLEAN = 0;

    /**
     * Application object used by the audio code. updateAudioControl, isNeedUpdateAudio and
     * downloadAudioList call it without a null check, so it must be set before any audio control
     * data arrives or a list download starts.
     */
    public EltadorApplication m_app;
    public byte[] data_initial_map_config;
    /**
     * Last binary payloads stored by getDataFromReceiveDataMap. They are static, so every LEGEE
     * instance shares them, and a payload received for one robot replaces the one held for
     * another.
     */
    protected static byte[] data_user_command_binary;
    protected static byte[] data_dynamic_data_binary;
    protected static byte[] data_static_map_binary;
    protected static byte[] data_combine_data_binary;

    DeviceBean deviceBeannew=null;
    /**
     * Feature version as an integer, derived by parserFutureVersion from device info ("V1.3" gives
     * 13). isSupportFeature and isFeature21 read it directly. The other threshold checks go
     * through getFutureVersion, which reports 10 instead while no device is attached.
     */
    public int nDeviceFutureVersion = 10;

    boolean activate;
    boolean match;
    Timer disconnectTimer = null;
    Timer heartBeatTimer = null;

    String devId;
    boolean bTuyaSubscribed;

    protected LEGEEDeviceListener mListener = null;

    public boolean data_remote_echo;
    /**
     * Starts at 0x0a, which equals TASK_STOP, so isRobotStop answers true before the first
     * remote-task report.
     */
    public int data_remote_task = 0x0a;
    public int data_mode_set_cleanability;
    public int data_mode_spray_level;
    public int data_mode_vacuum_level;
    public int data_mode_mopping_freq;
    public int data_mode_walk_speed = 0;
    public int data_mode_cleaning_freq = 0;
    public int data_mode_mouth_switch;
    public byte[] data_mode_scheduling;
    public byte[] data_silent_schedule;
    /**
     * Model, firmware version and serial come from the comma-separated device-info data point.
     * They stay null until that data point arrives.
     */
    public String sdata_status_model = null;
    public String sdata_status_version = null;
    public String sdata_status_sn = null;
    /**
     * Feature-version text. The default "V1.0" parses to 10, matching the default of
     * nDeviceFutureVersion.
     */
    public String sdata_future_version = "V1.0";
    public String sdata_lulu_version = "V1.0";
    public int data_status_robot_status;
    public int data_status_battery_level;
    /**
     * Area value after readTuyaDataPoint divides it by 100, so a reported 1234 is stored as 12.34.
     */
    public double data_status_mopped_area;
    public int data_status_this_work_hour;
    public int data_status_total_work_hour;
    public boolean data_remote_water;
    public int data_status_water_tank;
    public int data_status_trash_can;
    /**
     * Starts at 7 (WORK_STATE_STOP), so isTaskStop is true and isTaskRuning is false before any
     * work-state report.
     */
    public int data_status_work_state = 7;

    public byte[] data_user_command;
    public byte[] data_status_hosting;
    public byte[] data_status_audio_control;
    public byte[] data_status_docker_coordnate;
    public int data_ota_mcu;

    /**
     * Posture batch bytes and the values split from them: two sequence numbers in 0..255 (both -1
     * until the first batch), a 16-bit heartbeat key and an optional low-cross flag.
     */
    public byte[] data_status_posture_batch;
    public int nCombineDataSN = -1;
    public int nCleaningCombineDataSN = -1;
    public int nHeartKey = 0x00;
    /**
     * First byte (0..255) of the last user command or of some binary payloads. Many isXxxUpdate
     * predicates match it against one fixed code.
     */
    int nReceiveUserCommand;
    public int nPushLanguage = 0x00;
    public int data_mode_child_lock = 0;
    public int data_mode_low_cross = 0;
    public int data_status_lulu_docker = 0;
    public int data_status_lulu_left_working_hour = 0;
    public int data_status_lulu_left_working_min = 0;
    public int data_status_lulu_left_working_percent = 0;
    public int data_status_lulu_clean_water_tank = 0;
    public int data_status_lulu_dirty_water_tank = 0;
    public int data_status_lulu_clean_state = 0;

    /**
     * readTuyaDataPoint clears this flag when the trash-can data point reports 3, 4 or 5, and sets
     * it again for any other value.
     */
    public boolean data_status_sensor_health = true;

    public int data_status_error_code;

    /**
     * First byte (0..255) of the last hosting data point, matched by isHeartBeatHostingUpdate and
     * isSetKeyHostingUpdate.
     */
    int nReceiveHostingCommand;

    public final int EN_CAN_OK_FDS_OK = 0;
    public final int EN_CAN_FULL_FDS_OK = 1;
    public final int EN_NO_CAN_FDS_OK = 2;
    public final int EN_CAN_OK_FDS_DIRTY = 3;
    public final int EN_CAN_FULL_FDS_DIRTY = 4;
    public final int EN_NO_CAN_FDS_DIRTY = 5;
    public final int EN_CUSTOM1 = 6;
    public final int EN_CUSTOM2 = 7;
    public final int EN_CUSTOM3 = 8;
    public final int EN_CUSTOM4 = 9;
    public final int EN_CUSTOM5 = 10;
    public final int EN_CUSTOM6 = 11;

    Nice7ControlModuleBaseActivity.Control_View_State view_state = Nice7ControlModuleBaseActivity.Control_View_State.State_None;

    /**
     * One flag per TuyaDeviceDataPoint ordinal, 34 slots in all. getDataFromReceiveDataMap raises
     * the flag of each data point it decodes from the current map and clears all of them at the
     * start of the next map.
     */
    boolean bTuyaDataUpdate[] = new boolean[TuyaDeviceDataPoint.Key_TUYA_KEY_trans_7.ordinal()+1];
    boolean bTuyaDataUpdateForStatus[] = new boolean[TuyaDeviceDataPoint.Key_TUYA_KEY_trans_7.ordinal()+1];
    /**
     * Flags for the binary-payload branches of getDataFromReceiveDataMap. Like the array above,
     * they describe only the most recent map, and clearAllDataFlag lowers all of them.
     */
    boolean bAskStaticMapData = false;
    boolean bBinaryDataUpdate = false;
    boolean bDaynamicMapDataUpdate = false;
    boolean bDEnginerringDataUpdate = false;
    boolean bRobotPositionDataUpdate = false;
    boolean bZoneMapDataUpdate = false;
    boolean bVoiceDataUpdate = false;
    boolean bRoomDataUpdate = false;
    boolean bCombineDataUpdate = false;
    boolean bLogDataUpdate = false;
    boolean bScheduleVoiceDataUpdate = false;
    boolean bZoneMapThumbDataUpdate = false;

    public enum Device_Mode_State {
        Device_Not_Yet,
        Device_Enter_Foreground,
        Device_Check_Enter_Background,
        Device_Enter_Background,
    }

    Device_Mode_State deviceMode = Device_Mode_State.Device_Not_Yet;

    Device_State deviceState = Device_State.Legee_None;  //app的設備狀態
    UIPageName nowPage = UIPageName.Page_Base;
    UIPageName downloadPage = UIPageName.Page_Base;

    Boolean bEnterBackground = false;
    Boolean bDevicePaused = false;

    int nGetMapRetry = 0;
    int nMaxRetryCount = 2;
    int nSetKeyRetry = 0;

    MapInitConfig mapInitConfig = new MapInitConfig();
    MapInitConfig mapInitConfigStart = new MapInitConfig();

    boolean bSetMapConfig = false;

    /**
     * Zone-map download state: the requested map id, the success and finish flags read by
     * isGetZoneMapOk and isGetZoneMapFinish, and bStartGetZoneMap, which getZoneMapFromOtherPage
     * lowers.
     */
    byte nAskZoneMapID = 0;
    boolean bGetStaticMapOK = false;
    boolean bGetStaticMapFinish = false;
    boolean bGetZoneMapOK = false;
    boolean bGetZoneMapFinish = false;
    int     nMapShiftIndex = 0;
    boolean bStartGetMap = false;
    boolean bStartGetZoneMap = false;
    String  sZoneMapTimeStamp = null;

    public String sFWSuggestVersion = null;
    public String sFWVersion = null;
    public String sAlphaFWVersion = null;
    public String sTestFWVersion = null;
    public String sTuyaWifiFwVersion = null;
    /**
     * Handshake code, 0xff until readHandshakeCode loads a stored value. It is saved and read per
     * robot under a key built from the MAC address.
     */
    int nHandshakeCode = 0xff;
    /**
     * Pause and resume timestamps, from which getPageSwitchTime derives how long the app was away.
     */
    public long lastPauseTime = 0;
    public long lastResumeTime = 0;
    public long nPageSwitchTime = 0;
    public   boolean bUseWifi = true;
    String sProgressText = "";
    /**
     * Progress timeout in milliseconds. It is 10 seconds unless showProgress or showProgressText
     * sets another value.
     */
    int nProgressTimeOut = 10 * 1000;
    boolean bTimerIsSchedule = false;
    /**
     * Timer of the progress currently shown. Its identity doubles as a token, so a task scheduled
     * on a timer that has since been replaced or cancelled can tell that it is stale. Reads and
     * writes go through progressLock.
     */
    Timer hideProgressTimer = null;
    Object progressLock = new Object();


    /**
     * Voice-pack data. audioList holds the downloaded JSON and itemAll every entry in list order.
     * processAudioObjList splits itemAll into built-in packs and downloadable packs, and
     * addDownloadableAudio reduces the downloadable packs by language.
     */
    public JSONObject  audioList = null;
    public ArrayList<AudioObj> itemAll = new ArrayList<>();
    ArrayList<AudioObj> itemBuildIn =new ArrayList<>();
    ArrayList<AudioObj> itemDownloadable =new ArrayList<>();
    /**
     * bDownloadAudio is set only after the list JSON parses; updateAudioControl and
     * isNeedUpdateAudio do their list work only while it is true. bAudioControlUpdate becomes true
     * once an audio control header has parsed.
     */
    public Boolean bDownloadAudio = false;
    public Boolean bAudioControlUpdate = false;
    public AudioControlHeader audioControlHeader = new AudioControlHeader();
    String sAudioUpdateCode = null;

    /**
     * Forwards progress requests from other threads. The no-argument Handler binds to the looper
     * of the thread that constructs this object, so posted show and hide requests run on that
     * thread, and constructing it on a thread without a looper throws. Each message's what field
     * is an ActionKey ordinal.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the SHOW_PROGRESS and HIDE_PROGRESS ordinals are sent here. Any other what
            // value would index past ActionKey.values() and throw.
            ActionKey key =ActionKey.values()[msg.what];
            switch (key) {
                case SHOW_PROGRESS:
                    doShowProgress();
                    break;
                case HIDE_PROGRESS:
                    Log.d(LOGCAT," HIDE_PROGRESS==>doHideProgress");
                    doHideProgress();
                    break;
            }
        }
    };


    protected enum ActionKey {
        SHOW_PROGRESS,
        HIDE_PROGRESS,
    }


    String name;
    String id;
    String macAddress;
    /**
     * Gizwits side of the connection. setWifiDevice copies the network status and subscription
     * state from wifiDevice each time it runs.
     */
    GizWifiDeviceNetStatus deviceStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
    GizWifiDevice wifiDevice = null;
    DeviceBean deviceBean;
    /**
     * Cloud device handle; when it is null, every send method returns without publishing.
     * deviceBean supplies the online state and must be set whenever device is, because the online
     * checks dereference it after testing only device.
     */
    IThingDevice device;
    boolean bSubscribe = false;
    boolean online;
    int domain = 0;
    protected GizWifiDeviceListener mGizListener;
    public LegeeModel legeeModel = LegeeModel.Model_LEGEE688;

    /**
     * Base folders for firmware files, release notes, help pages, manuals and voice packs. The
     * getters append an index folder or a file name directly, so each base must end with a slash.
     */
    public String  sFWUpgradeURL = "https://www.robot-docs.example/legee_document/LEGEE7/";
    public String  sFWUpgradeURLTest = "https://www.robot-docs.example/legee_document/LEGEE7/";
    public String  sFWUpgradeInfoFileName = "legee_ota_info.txt";
    public String  sFWUpgradeInfoFileNameTest = "legee_ota_info_test.txt";
    public  String sAlphaFWUpgradeURL = "https://www.robot-docs.example/legee_document/LEGEE7/";
    public  String sFWUpgradeInfoFileNameAlpha = "legee_ota_info.txt";
    public String  sHelpURL = "http://www.robot-docs.example/legee_document/help/";
    public String  sPDFURL = "http://www.robot-docs.example/legee_document/LEGEE7/UM/";

    public String  sAUDIOURL = "https://www.robot-docs.example/legee_document/LEGEE7/AUDIO_OTA/";
    public String sAudioOTAFileName = "legee7_ota_info.txt";
    public String sListFileName = "LEGEE7_Voice_List.txt";
    public String sListFileNameTest = "LEGEE7_Voice_List_Test.txt";


    /**
     * Package-private and empty. Identity fields, device handles and listeners are filled in later
     * through the setters.
     */
    LEGEE() {
    }

    String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    String getId() {
        return id;
    }

    int getDomain() {
        return domain;
    }

    /**
     * Answers only whether a Gizwits device object is attached, not what network status it
     * reports.
     */
    boolean getOnline() {
        if (wifiDevice != null) {
            return true;
        } else {
            return false;
        }
    }

    boolean getActivate() {
        return activate;
    }

    void setName(String name) {
        this.name = name;
    }

    void setId(String id) {
        this.id = id;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    void setActivate(boolean isActive) {
        activate = isActive;
    }

    void setMatch(boolean isMatch) {
        match = isMatch;
    }

    boolean isMathc() {
        return match;
    }

    public GizWifiDevice getWifiDevice() {
        return wifiDevice;
    }

    /**
     * Swaps the Gizwits device under the instance lock and derives status and subscription from
     * the new device, falling back to offline and unsubscribed for null. The previous status is
     * captured before the swap, so the listener receives both old and new values in one call.
     */
    public void setWifiDevice(GizWifiDevice device) {
        synchronized (this) {
            GizWifiDeviceNetStatus oldStatus = deviceStatus;
            wifiDevice = device;
            if (wifiDevice != null) {
                deviceStatus = wifiDevice.getNetStatus();
                bSubscribe = wifiDevice.isSubscribed();
            } else {
                deviceStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
                bSubscribe = false;
            }

            if(mListener!=null) {
                mListener.didUpdateNetStatus(this, deviceStatus, oldStatus);
            }
        }
    }

    /**
     * Matches by MAC address. The argument and its MAC must be non-null, while a null stored
     * macAddress just yields false.
     */
    public boolean isYourDevice(GizWifiDevice wdevice) {
        if (wdevice.getMacAddress().equals(macAddress)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same MAC comparison for a plain string; a null argument throws.
     */
    public boolean isYour(String macAddr) {
        if (macAddr.equals(macAddress)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Publishes the code as a string under data point 111 without a schema lookup, so the value
     * reaches the device exactly as given. Null codes and a missing device are ignored.
     */
    public void sendHostingCommand(String sCode) {
        if(sCode==null){
            return;
        }

        if(device==null) {
            return;
        }
        ConcurrentHashMap<String, Object> map=new ConcurrentHashMap<>();
        map.put(TUYA_KEY_status_hosting, sCode);
        sendDpValueHost(map);
        Log.i("8888", "sendHostingCommand下发命令：" + sCode);
    }

    /**
     * Serializes the map with fastjson, so a map holding key 111 and a code becomes a one-key JSON
     * object, and publishes it over the internet channel. The outcome is only logged: there is no
     * retry, and the caller is not told.
     */
    public void sendDpValueHost(ConcurrentHashMap<String, Object> map){

        if(device==null) {
            return;
        }

        String value = com.alibaba.fastjson.JSONObject.toJSONString(map);
        device.publishDps(value,ThingDevicePublishModeEnum.ThingDevicePublishModeInternet,new IResultCallback(){

            @Override
            public void onError(String s, String s1) {
                SDKLog.c("sendDpValueHost onError ："+ value+"s="+s+"s1="+s1);
            }

            @Override
            public void onSuccess() {
                SDKLog.c("sendDpValueHost Success ："+ value);
            }
        });
    }

    /**
     * Sends a TASK_ code on data point 3 through sendCommand, so the formatting follows that data
     * point's schema type.
     */
    public void sendRemoteTaskCommand(Object value) {
        if(device==null) {
            return;
        }
        sendCommand(TUYA_KEY_remote_task, value);
    }

    /**
     * Drops null values before delegating to sendCommand, which checks the device again.
     */
    protected void sendCommandWithSN(String command, Object value, int command_SN){
        if(device==null) {
            return;
        }

        if(value==null){
            return;
        }

        sendCommand(command, value);
    }

    /**
     * Affects only the Gizwits device; nothing happens when none is attached.
     */
    public void setSubscribe(boolean isSubscribe) {
        if (wifiDevice != null) {
            wifiDevice.setSubscribe(isSubscribe);
        }
    }

    /**
     * Controllable means cloud-online. A robot reachable only on the local network answers false
     * here and true from isLAN.
     */
    public boolean isDeviceCanBeControlled(){

        if(device==null) {
            return false;
        }

        return deviceBean.isCloudOnline();
    }

    /**
     * Requires both cloud presence and the final connection stage, Legee_Init_Done.
     */
    public boolean isDeviceReady(){

        if(device==null) {
            return false;
        }
        
        return (isDeviceCanBeControlled()&&deviceState == Device_State.Legee_Init_Done);
    }

    /**
     * Reports local-network reachability from deviceBean.
     */
    public boolean isLAN(){
        if(device==null) {
            return false;
        }

        return deviceBean.getIsLocalOnline();
    }

    /**
     * Same test as isDeviceCanBeControlled.
     */
    public boolean isDeviceOnline(){
        if(device==null) {
            return false;
        }

        return deviceBean.isCloudOnline();
    }

    /**
     * Returns bTuyaSubscribed, or false while no device is attached.
     */
    public boolean isDeviceSubscibed(){
        if(device==null) {
            return false;
        }

        return bTuyaSubscribed;
    }

    /**
     * Only logs in this class.
     */
    public void startSubscibeDevice(GizWifiDeviceListener listener) {
        SDKLog.c(" LEGEE7 startSubscibeDevice>>");
    }

    public void stopSubscibeDevice() {

    }

    /**
     * Stores the listener only while a device exists; otherwise the previous listener stays in
     * place.
     */
    public void setDeviceListener(GizWifiDeviceListener listener) {
        if (device == null) {
            return;
        }
        mGizListener = listener;
    }

    public void setDeviceOffline() {

    }

    public void getDeviceStatus() {
        Log.d("getDeviceStatus","getDeviceStatus");
    }


    public void retryConnect(){

    }

    public void startDevice(UIPageName uiPageName) {
    }

    public void stopDevice() {
    }

    /**
     * Reads the int stored under the MAC followed by "-HandshakeCode"; a MAC M gives the key
     * "M-HandshakeCode". saveHandshakeCode writes the same key, so both need macAddress set first.
     */
    public void readHandshakeCode(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        nHandshakeCode = tinyDB.getInt( getMacAddress() + "-HandshakeCode");
    }

    public void saveHandshakeCode(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt( getMacAddress() + "-HandshakeCode", nHandshakeCode);
    }

    /**
     * Sends a fixed user-command code through sendUserCommand.
     */
    public void cleanDustCommand(){
        sendUserCommand("34bb");
    }

    public boolean isLegee7(){
        return legeeModel == LegeeModel.Model_LEGEE7;
    }

    public boolean isLegeeD7(){
        return legeeModel == LegeeModel.Model_LEGEED7;
    }

    public boolean isLegeeD8(){
        return legeeModel == LegeeModel.Model_LEGEED8;
    }

    public String getFWURL(){
        return sFWUpgradeURL;
    }

    public String getTestFWURL(){
        return sFWUpgradeURLTest;
    }

    /**
     * With bTest the index becomes its own sub-folder, so index 3 gives the test base followed by
     * "3/". Otherwise the index is ignored and the release base is returned.
     */
    public String getFWFileURL(Boolean bTest, int nTestIndex){
        if(bTest){
            return String.format(Locale.ENGLISH,"%s%d/",sFWUpgradeURLTest,nTestIndex);
        }
        return sFWUpgradeURL;
    }

    public String getAlphaFWFileURL(){
        return sAlphaFWUpgradeURL;
    }

    /**
     * Release info file: the release base followed by sFWUpgradeInfoFileName.
     */
    public String getFWUpgradeFile(){
        return String.format(Locale.ENGLISH,"%s%s",sFWUpgradeURL,sFWUpgradeInfoFileName);
    }

    public String getAlphaFWUpgradeFile(){
        return String.format(Locale.ENGLISH,"%s%s",sAlphaFWUpgradeURL,sFWUpgradeInfoFileNameAlpha);
    }

    /**
     * The test info file lives inside the index sub-folder: index 2 gives the test base, then
     * "2/", then sFWUpgradeInfoFileNameTest.
     */
    public String getTestFWUpgradeFile(int nTestIndex){
        return String.format(Locale.ENGLISH,"%s%d/%s",sFWUpgradeURLTest,nTestIndex,sFWUpgradeInfoFileNameTest);
    }

    /**
     * The release-note name is built from the version: "1.5" gives the release base followed by
     * "ReleaseNoteV1.5.txt".
     */
    public String getFWUpgradeNoteFile(String sVersion){
        return String.format(Locale.ENGLISH,"%sReleaseNoteV%s.txt",sFWUpgradeURL,sVersion);
    }

    public String getAlphaFWUpgradeNoteFile(String sVersion){
        return String.format(Locale.ENGLISH,"%sReleaseNoteV%s.txt",sAlphaFWUpgradeURL,sVersion);
    }

    /**
     * Test notes use a T prefix inside the index folder: index 2 with version "7" gives the test
     * base followed by "2/ReleaseNoteT7.txt".
     */
    public String getTestFWUpgradeNoteFile(int nTestIndex, String sVersion){
        return String.format(Locale.ENGLISH,"%s%d/ReleaseNoteT%s.txt",sFWUpgradeURLTest,nTestIndex,sVersion);
    }

    /**
     * Also sets the resume time, so the switch time reads 0 until setLastResumeTime records the
     * return.
     */
    public void setLastPauseTime(long pauseTime){
        lastPauseTime = pauseTime;
        lastResumeTime = pauseTime;
    }

    public void setLastResumeTime(long resumeTime){
        lastResumeTime = resumeTime;
    }

    /**
     * Resume time minus pause time: paused at 1000 and resumed at 1800 gives 800. It returns 0 if
     * no pause was ever recorded.
     */
    public long getPageSwitchTime(){
        if(lastPauseTime==0){
            return 0;
        }
        return lastResumeTime-lastPauseTime;
    }

    /**
     * Records the text and timeout before showing, because doShowProgress reads both fields. On
     * the main thread it shows immediately; from any other thread it posts SHOW_PROGRESS to
     * handler.
     */
    public void showProgress(String textString, int timeout) {
        Log.d(LOGCAT," LEGEE:showProgress "+textString);
        nProgressTimeOut = timeout;
        sProgressText = textString;
        Log.d(LOGCAT," 11111 LEGEE:showProgress "+textString);
        if(Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        }else{
            handler.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }

    /**
     * Differs from showProgress only in its log lines.
     */
    public void showProgressText(String textString, int timeout) {
        Log.d(LOGCAT," LEGEE:showProgress "+textString);
        nProgressTimeOut = timeout;
        sProgressText = textString;
        if(Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        }else{
            Log.d(LOGCAT,"1111 LEGEE:showProgress "+textString);
            handler.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }

    /**
     * Cancels the timeout timer directly on the main thread, or through a HIDE_PROGRESS message
     * from any other thread.
     */
    public void hideProgress() {
        Log.d(LOGCAT," LEGEE:hideProgress ");
        if(Looper.myLooper() == Looper.getMainLooper()) {
            doHideProgress();
        }else{
            handler.sendEmptyMessage(ActionKey.HIDE_PROGRESS.ordinal());
        }
    }

    /**
     * Starts the progress timeout. Any pending timer is cancelled first, so each call restarts the
     * countdown rather than adding a second one. A fresh Timer is then scheduled for
     * nProgressTimeOut milliseconds.
     */
    public void doShowProgress() {
        Log.d(LOGCAT," LEGEE:doShowProgress");
        // Cancelling before the new timer is created ensures the old timer's task finds
        // hideProgressTimer changed and does nothing.
        if(hideProgressTimer!=null){
            doHideProgress();
        }

        synchronized (progressLock) {
            if(hideProgressTimer==null){
                hideProgressTimer= new Timer();
            }

            // The local copy lets the task compare the current timer against the one it was
            // scheduled on.
            final Timer timer = hideProgressTimer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOGCAT," LEGEE:hideProgressTimer.schedule==>doHideProgress");
                    synchronized (progressLock) {
                        // A task from a timer that a later show replaced, or that hide cleared,
                        // returns here. A stale timeout therefore never hides newer progress and
                        // never calls onTimeout.
                        if(hideProgressTimer != timer) {
                            return;
                        }
                        doHideProgress();
                    }
                    // Runs on the Timer's background thread, outside progressLock, after the timer
                    // has been cleared.
                    onTimeout();
                }
            }, nProgressTimeOut);
        }
    }

    /**
     * Cancels and drops the pending timer under progressLock, and does nothing when no timer is
     * pending. Calls from inside the timer task re-enter the same lock, which Java monitors allow.
     */
    protected void doHideProgress()
    {
        Log.d(LOGCAT," LEGEE:dohideProgress"+hideProgressTimer);
        synchronized (progressLock) {
            if(hideProgressTimer!=null) {
                hideProgressTimer.cancel();
                hideProgressTimer = null;
            }
        }
    }

    /**
     * Timeout hook, reached only from a timer that was still current. Here it forwards to
     * doProcessJobTimeout, which just logs.
     */
    protected void onTimeout(){
        Log.d(LOGCAT," LEGEE:dohideProgress");
        doProcessJobTimeout();
    }

    public void doProcessJobTimeout(){
        Log.d(LOGCAT," LEGEE:doProcessJobTimeout");
    }

    public void stopHeartbeat() {
        SDKLog.c("LEGEE:stopHeartbeat");

    }

    public void startHeartbeat() {
        SDKLog.c("LEGEE:startHeartbeat");

    }

    public void onWillEnterForeground() {

    }

    public void onWillEnterBackground() {

    }


    /**
     * Formats the value by the data point's schema type. For enum, the value is an int index into
     * the schema's range list and the range name is sent: with range [a, b, c] and value 1, the
     * map carries b. Other types go out unchanged. A schema must exist for the key, since a null
     * schema is dereferenced.
     */
    protected void sendCommand(String key, Object value) {
        if (value == null) {
            return;
        }

        if (device == null) {
            return;
        }

        SchemaBean schemaBean = getSchemaModelByID(key);
        String type = schemaBean.getSchemaType();
        if (TextUtils.equals(type, "bool")) {
            ConcurrentHashMap<String, Object> map=new ConcurrentHashMap<>();
            map.put(key, value);
            sendDpValue(map);
        } else if (TextUtils.equals(type, "enum")) {
            // The value must be an Integer within the range list, or the cast or the get throws.
            int rangeIndex=(int) value;
            com.alibaba.fastjson.JSONObject property = com.alibaba.fastjson.JSONObject.parseObject(schemaBean.getProperty());
            JSONArray range = (JSONArray) property.get("range");
            String valueName=(String) range.get(rangeIndex);
            ConcurrentHashMap<String, Object> map=new ConcurrentHashMap<>();
            map.put(key, valueName);
            sendDpValue(map);
        } else if (TextUtils.equals(type, "string")) {
            ConcurrentHashMap<String, Object> map=new ConcurrentHashMap<>();
            map.put(key, value);
            sendDpValue(map);
        } else {
            ConcurrentHashMap<String, Object> map=new ConcurrentHashMap<>();
            map.put(key, value);
            sendDpValue(map);
        }

    }

    /**
     * Same publish as sendDpValue, but failures are written to Logcat as well as to the SDK log.
     */
    public void sendDpValueInternet(ConcurrentHashMap<String, Object> map){

        if(device==null) {
            return;
        }

        String value = com.alibaba.fastjson.JSONObject.toJSONString(map);
        device.publishDps(value,ThingDevicePublishModeEnum.ThingDevicePublishModeInternet,new IResultCallback(){

            @Override
            public void onError(String s, String s1) {
                Log.i("ota","data_ota_mcu sendDpValue onError ："+ "msg="+s+"s1="+s1);
                SDKLog.c("data_ota_mcu sendDpValue onError ："+ "msg="+s+"s1="+s1);
            }

            @Override
            public void onSuccess() {
            }
        });

    }
    /**
     * Common publish path for sendCommand and sendUserCommand. Failures log the JSON payload, and
     * success is silent.
     */
    public void sendDpValue(ConcurrentHashMap<String, Object> map){

        if(device==null) {
            return;
        }

        String value = com.alibaba.fastjson.JSONObject.toJSONString(map);
        device.publishDps(value,ThingDevicePublishModeEnum.ThingDevicePublishModeInternet,new IResultCallback(){

            @Override
            public void onError(String s, String s1) {
                SDKLog.c("data_ota_mcu sendDpValue onError ："+ value);
            }

            @Override
            public void onSuccess() {
            }
        });

    }

    /**
     * Looks up the schema by devId, not by the device object, so devId must be set. It returns
     * null when there is no device, no schema map or no entry for the id.
     */
    public SchemaBean getSchemaModelByID(String dpId){
        if(device==null) {
            return null;
        }
        Map<String, SchemaBean> schemaMap = ThingHomeSdk.getDataInstance().getSchema(devId);
        if(schemaMap!=null){
            return schemaMap.get(dpId);
        }
        return null;
    }

    /**
     * Linear search for the data point id in a table whose order mirrors TuyaDeviceDataPoint;
     * "116" sits at position 21, which is Key_TUYA_KEY_initial_map_config. Ids missing from the
     * table, such as "112", give -1, and the caller skips them.
     */
    int getTuyaAttaIndexByName(String keyName) {
        String keyArray[] = {TUYA_KEY_remote_echo,
                TUYA_KEY_remote_task,
                TUYA_KEY_mode_set_cleanability,
                TUYA_KEY_status_robot_status,
                TUYA_KEY_status_battery_level,
                TUYA_KEY_status_mopped_area,
                TUYA_KEY_status_this_work_hour,
                TUYA_KEY_remote_water,// = "101";
                TUYA_KEY_audio_control,// = "102";
                TUYA_KEY_cleaning_parameter,// = "103";
                TUYA_KEY_push_control,// = "104";
                TUYA_KEY_mode_scheduling,// = "105";
                TUYA_KEY_mode_silent_schedule,// = "106";
                TUYA_KEY_mode_device_info,// = "107";
                TUYA_KEY_status_work_state,// = "108";
                TUYA_KEY_status_zone_mode,// = "109";
                TUYA_KEY_status_total_work_hour,// = "110";
                TUYA_KEY_status_hosting,// = "111";
                TUYA_KEY_status_water_tank,// = "113";
                TUYA_KEY_status_trash_can,// = "114";
                TUYA_KEY_status_docker_coordnate,
                TUYA_KEY_initial_map_config,// = "116";
                TUYA_KEY_status_error_code,
                TUYA_KEY_status_posture_batch,
                TUYA_KEY_user_command,
                TUYA_KEY_ota_mcu,
                TUYA_KEY_trans_0,
                TUYA_KEY_trans_1,
                TUYA_KEY_trans_2,
                TUYA_KEY_trans_3,
                TUYA_KEY_trans_4,
                TUYA_KEY_trans_5,
                TUYA_KEY_trans_6,
                TUYA_KEY_trans_7};

        int keyCount = keyArray.length;
        for (int i = 0; i < keyCount; i++) {
            if (keyName.equals(keyArray[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reverse of the enum handling in sendCommand: it finds the position of a range name, so range
     * [a, b] with "b" gives 1. An unknown name gives -1, and sValue must be non-null.
     */
    int getValueFromeModelRange(SchemaBean schemaBean,String sValue){
        com.alibaba.fastjson.JSONObject property = com.alibaba.fastjson.JSONObject.parseObject(schemaBean.getProperty());
        JSONArray range = (JSONArray) property.get("range");
        int nCount = range.size();
        for (int i = 0; i < nCount; i++) {
            if (sValue.equals((String) range.get(i))) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Clearing the flags first makes every flag describe this map alone. Binary keys are tried in
     * a fixed order, and only the first one present is handled; the rest of that map is ignored. A
     * map with none of these keys is read as data points.
     */
    protected void getDataFromReceiveDataMap(ConcurrentHashMap<String, Object> messageMap) {
        clearAllDataFlag();
        if ((messageMap.get(KEY_BINARY) != null)) {
            data_user_command_binary = (byte[]) messageMap.get(KEY_BINARY);
            // Masked to 0..255, so a first byte of -1 becomes 255 and matches the hex codes the
            // predicates compare with. The payload must be non-empty.
            nReceiveUserCommand = data_user_command_binary[0]&0xff;
            bBinaryDataUpdate = true;
        } else if ((messageMap.get("Enginerring") != null)) {
            // Engineering, log, voice, room, combine and schedule-voice payloads leave
            // nReceiveUserCommand at its previous value. Dynamic, robot, zone-map, static and
            // thumbnail payloads reset it to 0.
            data_user_command_binary = (byte[]) messageMap.get("Enginerring");
            bBinaryDataUpdate = true;
            bDEnginerringDataUpdate = true;
        } else if ((messageMap.get("dynamic") != null)) {
            data_dynamic_data_binary = (byte[]) messageMap.get("dynamic");
            nReceiveUserCommand = 0;
            bBinaryDataUpdate = true;
            bDaynamicMapDataUpdate = true;
        } else if ( (messageMap.get("Robot") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("Robot");
            nReceiveUserCommand = 0;
            bBinaryDataUpdate = true;
            bRobotPositionDataUpdate = true;
        } else if ((messageMap.get("ZoneMap") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("ZoneMap");
            nReceiveUserCommand = 0;
            bBinaryDataUpdate = true;
            bZoneMapDataUpdate = true;
        } else if ((messageMap.get("static") != null)) {
            // Static maps are kept in both arrays.
            data_user_command_binary = (byte[]) messageMap.get("static");
            data_static_map_binary = (byte[]) messageMap.get("static");
            nReceiveUserCommand = 0;
            bBinaryDataUpdate = true;
            bAskStaticMapData = true;
        } else if ((messageMap.get("LogData") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("LogData");
            bBinaryDataUpdate = true;
            bLogDataUpdate = true;
        } else if ((messageMap.get("VoiceData") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("VoiceData");
            bBinaryDataUpdate = true;
            bVoiceDataUpdate = true;
        } else if ((messageMap.get("RoomData") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("RoomData");
            bBinaryDataUpdate = true;
            bRoomDataUpdate = true;
        } else if ((messageMap.get("CombineData") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("CombineData");
            bBinaryDataUpdate = true;
            bCombineDataUpdate = true;
        } else if ((messageMap.get("ScheduleVoiceData") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("ScheduleVoiceData");
            bBinaryDataUpdate = true;
            bScheduleVoiceDataUpdate = true;
        } else if ((messageMap.get("ZoneMapThumbData") != null)) {
            data_user_command_binary = (byte[]) messageMap.get("ZoneMapThumbData");
            nReceiveUserCommand = 0;
            bBinaryDataUpdate = true;
            bZoneMapThumbDataUpdate = true;
        }
        else if(messageMap!=null)
        {
            // Each key of the map is handled on its own.
            for(String dataKey: messageMap.keySet()) {
                int command = getTuyaAttaIndexByName(dataKey);
                if (command!=-1) {
                    TuyaDeviceDataPoint tuyaDeviceDataPoint=TuyaDeviceDataPoint.values()[command];
                    SchemaBean schemaModel = getSchemaModelByID(dataKey);
                    // A data point without a schema is skipped, and its update flag stays down.
                    if(schemaModel==null) continue;
                    String type = schemaModel.getSchemaType();
                    // Enum values arrive as range names and are turned into their index before
                    // decoding; an unknown name becomes -1.
                    if (TextUtils.equals(type, "enum")) {
                        int intValue=  getValueFromeModelRange(schemaModel, (String) messageMap.get(dataKey));
                        ConcurrentHashMap<String, Object> aMap=new ConcurrentHashMap<>();
                        aMap.put(dataKey, intValue);
                        readTuyaDataPoint(tuyaDeviceDataPoint, aMap, dataKey);
                    } else if (TextUtils.equals(type, DataTypeEnum.RAW.getType())) {
                        String sValue=(String) messageMap.get(dataKey);
                        Log.d(LOGCAT,"dataKey="+dataKey+" sValue "+sValue);
                        ConcurrentHashMap<String, Object> aMap=new ConcurrentHashMap<>();
                        aMap.put(dataKey, HexStrUtils.hexStringToBytes(sValue));
                        readTuyaDataPoint(tuyaDeviceDataPoint, aMap, dataKey);
                    } else if(TextUtils.equals(type, "string")){
                        Log.d(LOGCAT,"dataKey="+dataKey+" sValue "+(String) messageMap.get(dataKey));
                        // String, bool and value types are decoded straight from the received map.
                        readTuyaDataPoint(tuyaDeviceDataPoint, messageMap, dataKey);
                    } else if(TextUtils.equals(type, "bool")){
                        readTuyaDataPoint(tuyaDeviceDataPoint, messageMap, dataKey);
                    } else if(TextUtils.equals(type, "value")){
                        readTuyaDataPoint(tuyaDeviceDataPoint, messageMap, dataKey);
                    } else {
                        // Any other schema type is handled like raw data.
                        String sValue=(String) messageMap.get(dataKey);
                        ConcurrentHashMap<String, Object> aMap=new ConcurrentHashMap<>();
                        aMap.put(dataKey, HexStrUtils.hexStringToBytes(sValue));
                        readTuyaDataPoint(tuyaDeviceDataPoint, aMap, dataKey);
                    }
                    // The flag is raised only after decoding returns, so a data point whose
                    // decoding throws does not show as updated.
                    bTuyaDataUpdate[command]=true;
                }
            }
        }
    }

    /**
     * Stores one decoded data point in its field. The casts expect what getDataFromReceiveDataMap
     * supplies: Integer for enum and most value types, Boolean for bool, String for string and
     * byte[] for raw. A different type throws ClassCastException.
     */
    public void readTuyaDataPoint(TuyaDeviceDataPoint tuyaDeviceDataPoint, ConcurrentHashMap<String, Object> messageMap, String dataKey) {
        switch (tuyaDeviceDataPoint){
            case Key_TUYA_KEY_remote_echo:{
                // Reads key 2 directly; when called from the dispatcher, dataKey is that same key.
                data_remote_echo = (boolean)messageMap.get(TUYA_KEY_remote_echo);
            }
            break;
            case Key_TUYA_KEY_remote_task:{
                data_remote_task = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_mode_set_cleanability:{
                data_mode_set_cleanability = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_robot_status:{
                data_status_robot_status = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_battery_level:{
                data_status_battery_level = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_mopped_area:{
                // The area may arrive as an integer or as a floating value; both are accepted
                // before scaling.
                if(messageMap.get(dataKey) instanceof Integer){
                    data_status_mopped_area = (int)messageMap.get(dataKey);
                }else {
                    data_status_mopped_area = (double)messageMap.get(dataKey);
                }

                data_status_mopped_area = data_status_mopped_area/100;
            }
            break;
            case Key_TUYA_KEY_status_this_work_hour:{
                data_status_this_work_hour = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_remote_water:{
                data_remote_water = (boolean)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_audio_control:{
                data_status_audio_control = (byte[]) messageMap.get(dataKey);
                updateAudioControl();
            }
            break;
            case Key_TUYA_KEY_cleaning_parameter:{
                // Needs at least four bytes. Bytes 4 and 5 are optional, and when they are absent
                // the previous cleaning frequency and mouth switch are kept. Bytes are signed, so
                // 0xFF is stored as -1.
                byte[] values = (byte[]) messageMap.get(dataKey);
                data_mode_spray_level = values[0];
                data_mode_vacuum_level = values[1];
                data_mode_mopping_freq = values[2];
                data_mode_walk_speed = values[3];
                if(values.length>4) {
                    data_mode_cleaning_freq = values[4];
                }
                if(values.length>5) {
                    data_mode_mouth_switch = values[5];
                }
            }
            break;
            // The push-control and docker-coordinate data points are accepted but store nothing.
            case Key_TUYA_KEY_push_control:{
            }
            break;
            case Key_TUYA_KEY_mode_scheduling:{
                data_mode_scheduling = (byte[]) messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_mode_silent_schedule:{
                data_silent_schedule = (byte[]) messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_mode_device_info:{
                // Device info is comma-separated. Five fields give model, version, serial (fourth)
                // and feature version (fifth). Four fields take the feature version from the part
                // after an underscore in the third field, so "D7,1.2,X_V1.4,S1" yields V1.4, and a
                // third field without an underscore yields V1.0. Three fields give model and
                // version only and reset the feature version.
                String deviceInfo = (String) messageMap.get(dataKey);
                if(deviceInfo!=null) {
                    String[] values = deviceInfo.split(",");
                    if (values.length == 5) {
                        sdata_status_version = values[1];
                        sdata_status_model = values[0];
                        sdata_status_sn = values[3];
                        sdata_future_version = values[4];
                    } else if (values.length == 4) {
                        sdata_status_version = values[1];
                        sdata_status_model = values[0];
                        sdata_status_sn = values[3];
                        String sFutureVersion = values[2];
                        if(sFutureVersion!=null){
                            String[] fValues = sFutureVersion.split("_");
                            if (fValues.length == 2) {
                                sdata_future_version = fValues[1];
                            } else {
                                sdata_future_version = "V1.0";
                            }
                        }else{
                            sdata_future_version = "V1.0";
                        }
                    } else if (values.length == 3) {
                        sdata_status_version = values[1];
                        sdata_status_model = values[0];
                        sdata_future_version = "V1.0";
                    }

                    // A LEGEE_D7 that reports V1.0 is treated as V1.3, which makes its feature
                    // version 13 instead of 10.
                    if (sdata_status_model.compareToIgnoreCase("LEGEE_D7") == 0 && sdata_future_version.compareToIgnoreCase("V1.0") == 0) {
                        sdata_future_version = "V1.3";
                    }
                    nDeviceFutureVersion = parserFutureVersion();
                }
            }
            break;
            case Key_TUYA_KEY_status_work_state:{
                data_status_work_state = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_zone_mode:{
                // Data point 109 is stored as the child-lock state read by isChildLockUpdate and
                // by the child-lock icon and string helpers.
                data_mode_child_lock = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_total_work_hour:{
                data_status_total_work_hour = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_hosting:{
                data_status_hosting = (byte[]) messageMap.get(dataKey);
                // The first byte is masked to 0..255 for the hosting predicates; the payload must
                // be non-empty.
                nReceiveHostingCommand= data_status_hosting[0]&0xff;
            }
            break;
            case Key_TUYA_KEY_status_water_tank:{
                data_status_water_tank = (int)messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_trash_can:{
                parserTrashCanAndSensorStatus((int)messageMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_status_docker_coordnate:{
            }
            break;
            case Key_TUYA_KEY_initial_map_config:{
                data_initial_map_config = (byte[])messageMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_error_code:{
                int value = (int)messageMap.get(dataKey);
                data_status_error_code = value;
            }
            break;
            case Key_TUYA_KEY_status_posture_batch:{
                // Layout: byte 0 is the combine sequence number, byte 1 the cleaning sequence
                // number, bytes 2 and 3 a big-endian heartbeat key, and optional byte 4 the
                // low-cross flag. Bytes 05 07 01 02 give 5, 7 and 0x0102 = 258. At least four
                // bytes are required.
                byte[] posture_data = (byte[]) messageMap.get(dataKey);
                data_status_posture_batch = posture_data;
                nCombineDataSN = posture_data[0]&0xff;
                nCleaningCombineDataSN = posture_data[1]&0xff;

                nHeartKey = (posture_data[2] & 0xff) << 8;
                nHeartKey += (posture_data[3] & 0xff);
                if (posture_data.length >= 5) {
                    data_mode_low_cross = posture_data[4] & 0xff;
                }
                SDKLog.c("LEGEE更新 nCombineDataSN="+nCombineDataSN+",nCleaningCombineDataSN="+nCleaningCombineDataSN);
            }
            break;
            case Key_TUYA_KEY_user_command:{
                data_user_command = (byte[]) messageMap.get(dataKey);
                nReceiveUserCommand= data_user_command[0]&0xff;
            }
            break;
            case Key_TUYA_KEY_ota_mcu:{
                // Kept to its low eight bits, so 300 becomes 44.
                data_ota_mcu = (int)messageMap.get(dataKey);
                data_ota_mcu = data_ota_mcu&0xff;
            }
            break;
            // Transfer data points are numbered as packs: trans_0 goes to processFirstTrans, and
            // trans_n (n from 1 to 7) goes to processTrans with pack number n+1. Both handlers are
            // empty in this class.
            case Key_TUYA_KEY_trans_0:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processFirstTrans(data);
            }
            break;
            case Key_TUYA_KEY_trans_1:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processTrans(data, 2);
            }
            break;
            case Key_TUYA_KEY_trans_2:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processTrans(data, 3);
            }
            break;
            case Key_TUYA_KEY_trans_3:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processTrans(data, 4);
            }
            break;
            case Key_TUYA_KEY_trans_4:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processTrans(data, 5);
            }
            break;
            case Key_TUYA_KEY_trans_5:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processTrans(data, 6);
            }
            break;
            case Key_TUYA_KEY_trans_6:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processTrans(data, 7);
            }
            break;
            case Key_TUYA_KEY_trans_7:{
                byte[] data = (byte[]) messageMap.get(dataKey);
                processTrans(data, 8);
            }
            break;
            default:{

            }
        }
    }

    /**
     * Splits one value into can state and sensor health. Values 0..2 are can states with a healthy
     * sensor. Values 3..5 are the same can states plus 3 with an unhealthy sensor, so 4 gives can
     * 1 and sensor false. Anything else is treated as normal and healthy.
     */
    public void parserTrashCanAndSensorStatus(int dataValue){
        switch (dataValue) {
            case 0:
                data_status_trash_can = 0;
                data_status_sensor_health = true;
                break;
            case 1:
                data_status_trash_can = 1;
                data_status_sensor_health = true;
                break;
            case 2:
                data_status_trash_can = 2;
                data_status_sensor_health = true;
                break;
            case 3:
                data_status_trash_can = 0;
                data_status_sensor_health = false;
                break;
            case 4:
                data_status_trash_can = 1;
                data_status_sensor_health = false;
                break;
            case 5:
                data_status_trash_can = 2;
                data_status_sensor_health = false;
                break;
            default:
                data_status_trash_can = 0;
                data_status_sensor_health = true;
                break;
        }
    }

    /**
     * Strips a leading v or t in either case, removes every dot and parses the rest: "V1.3" gives
     * 13, "t2.1" gives 21 and "V1.2.3" gives 123. Without such a prefix the preset "1.0" is used,
     * giving 10. An empty string, or a remainder that is not all digits, throws.
     */
    public int parserFutureVersion(){
        String sVerString = "1.0";
        String sVValue = sdata_future_version.substring(0, 1);
        sVValue = sVValue.toLowerCase();
        if (sVValue.equals("v")|| sVValue.equals("t")){
            sVerString = sdata_future_version.substring(1);
        }
        sVerString = sVerString.replace(".","");

        return Integer.parseInt(sVerString);
    }

    /**
     * A Double type supplies its own text as the DecimalFormat pattern. Any other type rounds the
     * value with Math.round, so 2.5 gives "3" and 2.4 gives "2".
     */
    protected String formatValue(double value, Object type) {
        if (type instanceof Double) {
            DecimalFormat df = new DecimalFormat(type.toString());
            return df.format(value);
        } else {
            return "" + Math.round(value);
        }
    }


    public void processFirstTrans(byte[] data){

    }

    public void processTrans(byte[] data, int pack_num){

    }

    /**
     * Called at the start of every received map, so the update predicates report only what that
     * map carried.
     */
    public void clearAllDataFlag() {
        Arrays.fill(bTuyaDataUpdate, false);
        bAskStaticMapData = false;
        bBinaryDataUpdate = false;
        bDaynamicMapDataUpdate = false;
        bDEnginerringDataUpdate = false;
        bRobotPositionDataUpdate = false;
        bZoneMapDataUpdate = false;
        bZoneMapThumbDataUpdate = false;
        bCombineDataUpdate = false;
        bLogDataUpdate = false;
        bVoiceDataUpdate = false;
        bRoomDataUpdate = false;
        bScheduleVoiceDataUpdate = false;
    }

    /**
     * The predicates below read the flags of the last map only. Once the next map has been
     * processed, they answer for that map instead.
     */
    public boolean isWorkStateUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_work_state.ordinal()];
    }

    /**
     * Version and model both come from the device-info data point, so these two checks always
     * agree.
     */
    public boolean isVersionUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_device_info.ordinal()];
    }

    public boolean isModelUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_device_info.ordinal()];
    }


    public boolean isRemoteTaskUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_remote_task.ordinal()];
    }

    /**
     * True when the last map carried a user command whose first byte is 0x11.
     * isQueryStaticMapUpdate checks the same code, so both fire together.
     */
    public boolean isUserComamndUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != 0x11)) {
            result = false;
        }
        return result;
    }

    /**
     * Matches first byte 0x99, the same code isSendScheduleVoiceFileUpdate checks.
     */
    public boolean isCleanSensorUpdate() {
        boolean b = false;
        if (bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]) {
            switch (nReceiveUserCommand) {
                case (0x99):
                    b = true;
                    break;
            }
        }
        return b;
    }

    public boolean isGetCleanRecordStatusUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != 0x17)) {
            result = false;
        }
        return result;
    }

    /**
     * The hosting and user-command data points each have a heartbeat check (0x3e) and a set-key
     * check (0x3c). The hosting versions read nReceiveHostingCommand.
     */
    public boolean isHeartBeatHostingUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_hosting.ordinal()];
        if ((nReceiveHostingCommand != 0x3e)) {
            result = false;
        }
        return result;
    }

    public boolean isSetKeyHostingUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_hosting.ordinal()];
        if ((nReceiveHostingCommand != 0x3c)) {
            result = false;
        }
        return result;
    }

    public boolean isHeartBeatUserComamndUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != 0x3e)) {
            result = false;
        }
        return result;
    }

    public boolean isSetKeyUserComamndUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != 0x3c)) {
            result = false;
        }
        return result;
    }

    public boolean isOTAAskOffsetUserComamndUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != 0x40)) {
            result = false;
        }
        return result;
    }

    /**
     * Set by an engineering payload, independent of nReceiveUserCommand.
     */
    public boolean isAskEngineeringDataUpdate() {
        return bDEnginerringDataUpdate;
    }

    /**
     * Unlike the neighbouring checks, this one uses the binary-payload flag. It fires when any
     * binary payload was stored and nReceiveUserCommand is 0x1b.
     */
    public boolean isCleanRecordHistoryUpdate() {
        boolean b  = false;
        if(bBinaryDataUpdate){
            switch (nReceiveUserCommand) {
                case (0x1b): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    /**
     * Raised by a static-map payload.
     */
    public boolean isAskStaticMapDataUpdate() {
        return bAskStaticMapData;
    }


    public boolean isInitialMapConfigUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_initial_map_config.ordinal()];
    }

    public boolean isPostureBatchUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_posture_batch.ordinal()];
    }

    public boolean isModeSetCleanabilityUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_set_cleanability.ordinal()];
    }

    /**
     * Spray, vacuum, mopping and walk speed share one data point, so these four checks and
     * isCleaningParameterUpdate always agree.
     */
    public boolean isModeSprayLevelUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }

    public boolean isModeVacuumlLevelUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }

    public boolean isModeMoppingFreqUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }

    public boolean isModeWalkSpeedUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }
    public boolean isOTAMcuUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_ota_mcu.ordinal()];
    }

    public boolean isUserCommandUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
    }

    public boolean isStatusRobotStatusUpdate(){

        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_robot_status.ordinal()];

    }

    public boolean isStatusErrorCodeUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_error_code.ordinal()];
    }

    public boolean isModeSchedulingUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_scheduling.ordinal()];
    }

    public boolean isStatusHostingUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_hosting.ordinal()];
    }

    public boolean isSilentSchedulingUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_silent_schedule.ordinal()];
    }

    public boolean isAudioControlUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_audio_control.ordinal()];

    }

    /**
     * Matches first byte READY_DOWNLOAD_AUDIO (70).
     */
    public boolean isAskDownloadAudioUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != READY_DOWNLOAD_AUDIO)) {
            result = false;
        }
        return result;
    }


    /**
     * First hosting byte as 0..255, or 0 before any hosting data has arrived. It matches
     * nReceiveHostingCommand taken from the same data.
     */
    public int getHostingNum(){
        Log.d(LOGCAT,"getHostingNum");
        int nCode = 0;
        if(data_status_hosting==null){
            return nCode;
        }
        nCode = data_status_hosting[0]&0xff;
        Log.d(LOGCAT,"getHostingNum nCode="+nCode);
        return nCode;
    }


    public boolean isResetDefaultUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != ResetToDefaultAck)) {
            result = false;
        }
        return result;
    }

    public boolean isCleaningParameterUpdate(){
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }

    public boolean isDynamicMapDataUpdate() {
        return bDaynamicMapDataUpdate;
    }
    /**
     * Matches first byte ASK_DYNAMIC_MAP_ACK (8).
     */
    public boolean isAskDynamicUpdate() {
        boolean result = bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
        if ((nReceiveUserCommand != ASK_DYNAMIC_MAP_ACK)) {
            result = false;
        }
        return result;
    }

    public boolean isDocker() {
        if(data_status_work_state == WORK_STATE_DOCKED){
            return true;
        }
        return false;
    }

    public boolean isTaskStop() {
        if(data_status_work_state == WORK_STATE_DOCKED
                || data_status_work_state == WORK_STATE_STOP
                ||data_status_work_state == WORK_STATE_REMOTING){
            return true;
        }
        return false;
    }

    public boolean isTaskRuning() {
        if(data_status_work_state < WORK_STATE_DOCKED){
            return true;
        }
        return false;
    }

    /**
     * Also true when the last remote task was TASK_HOME, even if the work state has not yet
     * changed to homing.
     */
    public boolean isTaskGoHome() {
        if(data_status_work_state == WORK_STATE_HOMING || data_remote_task == TASK_HOME){
            return true;
        }
        return false;
    }

    /**
     * Compares the given task with the last reported remote task.
     */
    public boolean isTaskResume(int nTask) {
        if(nTask == data_remote_task ){
            return true;
        }
        return false;
    }
    public boolean isTaskPause() {
        if(data_status_work_state == WORK_STATE_PAUSE){
            return true;
        }
        return false;
    }

    /**
     * isLowCrossUpdate and isSetRobotPropertyUpdate both match 0x71, so they fire together.
     */
    public boolean isLowCrossUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x71): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSetRobotPropertyUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x71): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    /**
     * Follows the zone-mode data point, which carries the child-lock state.
     */
    public boolean isChildLockUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_zone_mode.ordinal()];
    }

    /**
     * Each map and room check below matches one first-byte code of a user command; only the code
     * differs between them.
     */
    public boolean isAskZoneMapUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x48): {
                    b = true;
                } break;
            }
        }
        return b;
    }
    public boolean isSaveAllWallUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0xa2): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSaveAllWallFinishUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0xa3): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAskZoneMapInfoUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x50): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSaveCustomZoneUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x75): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isQueryCurrentMapUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x4a): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSaveMapInfoUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x88): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAskZoneMapThumbUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x73): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAskThumbTimestampUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0xa5): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAskAllMapInfoUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x86): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAudioFWTestUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x4): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isVirtualWallUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x82): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isForbiddenAreaUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x84): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isCurtainAreaUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x9f): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isMapActionUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x8a): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSetDefaultRoomNameAndPushUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x93): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isGetCombinedataUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0xa6): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    /**
     * Feature numbers follow the parsed version, so a robot at 13 supports feature 13 and lower.
     * The fixed thresholds elsewhere are 13 for full location, 14 for editing walls while
     * cleaning, 15 for low cross and 21 for isFeature21.
     */
    public boolean isSupportFeature(int nFeature){
        return (nDeviceFutureVersion>=nFeature);
    }

    public boolean isFeature21(){
        return (nDeviceFutureVersion>=21);
    }

    /**
     * Capability answer fixed to false in this class.
     */
    public Boolean isSupportCarpet() {
        return false;
    }


    /**
     * Same code 0x11 as isUserComamndUpdate.
     */
    public boolean isQueryStaticMapUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x11): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    /**
     * Flags set by the matching binary payload keys.
     */
    public boolean isZoneMapDataUpdate() {
        return bZoneMapDataUpdate;
    }

    public boolean isRobotPositionDataUpdate() {
        return bRobotPositionDataUpdate;
    }

    public boolean isVoiceDataUpdate() {
        return bVoiceDataUpdate;
    }

    public boolean isScheduleVoiceDataUpdate() {
        return bScheduleVoiceDataUpdate;
    }

    public boolean isRoomDataUpdate() {
        return bRoomDataUpdate;
    }

    public boolean isCombineDataUpdate() {
        return bCombineDataUpdate;
    }

    public boolean isLogDataUpdate() {
        return bLogDataUpdate;
    }

    public boolean isZoneMapThumbDataUpdate() {
        return bZoneMapThumbDataUpdate;
    }

    /**
     * Voice and schedule checks, each matching one first-byte code; 0x99 is shared with
     * isCleanSensorUpdate.
     */
    public boolean isAskVoiceFileInfoUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x58): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAskVoiceObjInfoUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x90): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isVoiceActionUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x5c): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSendVoiceFileUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x5a): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSetRoomNameUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x8c): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSplitRoomUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x56): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isMergeRoomUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x54): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSaveRoomUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x95): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAskLogDataUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x4c): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isAskScheduleVoiceObjInfoUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x97): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isScheduleVoiceActionUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x6d): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isSendScheduleVoiceFileUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x99): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isScheduleListUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x9b): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isScheduleDetailUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x9d): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isScheduleActionUpdate() {
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x6f): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    /**
     * Sends remote task 17.
     */
    public void quickMapCommand() {
        sendRemoteTaskCommand(TASK_QUICK_MAP);
    }

    public boolean isGetZoneMapOk() {
        return bGetZoneMapOK;
    }

    public boolean isGetZoneMapFinish() {
        return bGetZoneMapFinish;
    }

    public boolean isUpgradeAlphaFW() {
        return false;
    }

    /**
     * Returns a fixed string id for each clean mode, and an empty string for any value outside
     * 0..7.
     */
    public String getCleanModeNameId(int taskMode){
        String str = "";
        switch (taskMode){
            case CLEAN_MODE_STANDARD:
                str = "A500T01";
                break;
            case CLEAN_MODE_STRONG:
                str = "A500T02";
                break;
            case CLEAN_MODE_ECO:
                str = "A500T03";
                break;
            case CLEAN_MODE_PET:
                str = "A500T04";
                break;
            case CLEAN_MODE_KITCHEN:
                str = "A500T05";
                break;
            case CLEAN_MODE_POLISH:
                str = "A500T06";
                break;
            case CLEAN_MODE_RUG:
                str = "A500T07";
                break;
            case CLEAN_MODE_CUSTOMER:
                str = "A500T08";
                break;
        }
        return str;
    }



    /**
     * The short id is the mode plus 3 in two digits: ECO (2) gives "A5-201T05" and CUSTOMER (7)
     * gives "A5-201T10". KITCHEN is the exception and maps to T14 instead of T07. Any int is
     * formatted, out-of-range values included.
     */
    public String getCleanModeShortNameId(int taskMode){
        if(taskMode==CLEAN_MODE_KITCHEN){
            return "A5-201T14";
        }
        return String.format(Locale.ENGLISH, "A5-201T%02d",taskMode+3);
    }


    /**
     * b picks the _n drawable set, otherwise the _d set. A mode outside 0..7 gives -1, so callers
     * must check the result before using it as a resource.
     */
    int getDeviceSAreaStatusImageId(int data_mode_cleanability,boolean b) {

        if (b) {
            switch (data_mode_cleanability){
                case CLEAN_MODE_STANDARD:
                    return R.drawable.select_talent_mode_standard_n;
                case CLEAN_MODE_STRONG:
                    return R.drawable.select_talent_mode_strong_n;
                case CLEAN_MODE_ECO:
                    return R.drawable.select_talent_mode_eco_n;
                case CLEAN_MODE_PET:
                    return R.drawable.select_talent_mode_pet_n;
                case CLEAN_MODE_KITCHEN:
                    return R.drawable.select_talent_mode_stain_n;
                case CLEAN_MODE_POLISH:
                    return R.drawable.select_talent_mode_polish_n;
                case CLEAN_MODE_RUG:
                    return R.drawable.select_talent_mode_dry_n;
                case CLEAN_MODE_CUSTOMER:
                    return R.drawable.select_talent_mode_customer_n;
            }
        } else {
            switch (data_mode_cleanability) {
                case CLEAN_MODE_STANDARD:
                    return R.drawable.select_talent_mode_standard_d;
                case CLEAN_MODE_STRONG:
                    return R.drawable.select_talent_mode_strong_d;
                case CLEAN_MODE_ECO:
                    return R.drawable.select_talent_mode_eco_d;
                case CLEAN_MODE_PET:
                    return R.drawable.select_talent_mode_pet_d;
                case CLEAN_MODE_KITCHEN:
                    return R.drawable.select_talent_mode_stain_d;
                case CLEAN_MODE_POLISH:
                    return R.drawable.select_talent_mode_polish_d;
                case CLEAN_MODE_RUG:
                    return R.drawable.select_talent_mode_dry_d;
                case CLEAN_MODE_CUSTOMER:
                    return R.drawable.select_talent_mode_customer_d;
            }
        }
        return -1;
    }

    /**
     * Same pattern with the _n and _p drawables.
     */
    int getDeviceStatusImageId(int data_mode_cleanability,boolean b) {

        if (b) {
            switch (data_mode_cleanability){
                case CLEAN_MODE_STANDARD:
                    return R.drawable.talent_mode_standard_n;
                case CLEAN_MODE_STRONG:
                    return R.drawable.talent_mode_strong_n;
                case CLEAN_MODE_ECO:
                    return R.drawable.talent_mode_eco_n;
                case CLEAN_MODE_PET:
                    return R.drawable.talent_mode_pet_n;
                case CLEAN_MODE_KITCHEN:
                    return R.drawable.talent_mode_kitchen_n;
                case CLEAN_MODE_POLISH:
                    return R.drawable.talent_mode_polish_n;
                case CLEAN_MODE_RUG:
                    return R.drawable.talent_mode_dry_clean_n;
                case CLEAN_MODE_CUSTOMER:
                    return R.drawable.talent_mode_customer_n;
            }
        } else {
            switch (data_mode_cleanability) {
                case CLEAN_MODE_STANDARD:
                    return R.drawable.talent_mode_standard_p;
                case CLEAN_MODE_STRONG:
                    return R.drawable.talent_mode_strong_p;
                case CLEAN_MODE_ECO:
                    return R.drawable.talent_mode_eco_p;
                case CLEAN_MODE_PET:
                    return R.drawable.talent_mode_pet_p;
                case CLEAN_MODE_KITCHEN:
                    return R.drawable.talent_mode_kitchen_p;
                case CLEAN_MODE_POLISH:
                    return R.drawable.talent_mode_polish_p;
                case CLEAN_MODE_RUG:
                    return R.drawable.talent_mode_dry_clean_p;
                case CLEAN_MODE_CUSTOMER:
                    return R.drawable.talent_mode_customer_p;
            }
        }
        return -1;
    }

    /**
     * Starts from the custom drawable, which therefore serves CLEAN_MODE_CUSTOMER and any unknown
     * mode. This method never returns -1.
     */
    public int getMapCleanModeImageId(int taskMode) {

        int id = R.drawable.map_select_mode_custom_p;

        switch (taskMode){
            case CLEAN_MODE_STANDARD:
                id = R.drawable.map_select_mode_standard_p;
                break;
            case CLEAN_MODE_STRONG:
                id = R.drawable.map_select_mode_strong_p;
                break;
            case CLEAN_MODE_ECO:
                id = R.drawable.map_select_mode_eco_p;
                break;
            case CLEAN_MODE_PET:
                id = R.drawable.map_select_mode_pet_p;
                break;
            case CLEAN_MODE_KITCHEN:
                id = R.drawable.map_select_mode_kitchen_p;
                break;
            case CLEAN_MODE_POLISH:
                id = R.drawable.map_select_mode_polish_p;
                break;
            case CLEAN_MODE_RUG:
                id = R.drawable.map_select_mode_dry_p;
                break;
        }
        return id;
    }

    /**
     * Same drawables as getDeviceStatusImageId with b true; unknown modes give -1.
     */
    public int getTalentModeImageId(int taskMode){
        int id = -1;
        switch (taskMode){
            case CLEAN_MODE_STANDARD:
                id = R.drawable.talent_mode_standard_n;
                break;
            case CLEAN_MODE_STRONG:
                id = R.drawable.talent_mode_strong_n;
                break;
            case CLEAN_MODE_ECO:
                id = R.drawable.talent_mode_eco_n;
                break;
            case CLEAN_MODE_PET:
                id = R.drawable.talent_mode_pet_n;
                break;
            case CLEAN_MODE_KITCHEN:
                id = R.drawable.talent_mode_kitchen_n;
                break;
            case CLEAN_MODE_POLISH:
                id = R.drawable.talent_mode_polish_n;
                break;
            case CLEAN_MODE_RUG:
                id = R.drawable.talent_mode_dry_clean_n;
                break;
            case CLEAN_MODE_CUSTOMER:
                id = R.drawable.talent_mode_customer_n;
                break;
        }
        return id;
    }

    /**
     * Pressed-state drawables for the main control; unknown modes give -1.
     */
    public int getMainControlCleanModeImageId(int taskMode) {
        int id = -1;
        switch (taskMode){
            case CLEAN_MODE_STANDARD:
                id = R.drawable.press_standard;
                break;
            case CLEAN_MODE_STRONG:
                id = R.drawable.press_strong;
                break;
            case CLEAN_MODE_ECO:
                id = R.drawable.press_eco;
                break;
            case CLEAN_MODE_PET:
                id = R.drawable.press_pet;
                break;
            case CLEAN_MODE_KITCHEN:
                id = R.drawable.press_kitchen;
                break;
            case CLEAN_MODE_POLISH:
                id = R.drawable.press_polish;
                break;
            case CLEAN_MODE_RUG:
                id = R.drawable.press_dry;
                break;
            case CLEAN_MODE_CUSTOMER:
                id = R.drawable.press_custom;
                break;
        }
        return id;
    }

    public Boolean isLuLuNeedClean() {
        return data_status_lulu_clean_state == LULU_NEED_WASH;
    }

    public Boolean isSupportChildLock(int nFW) {
        return false;
    }

    public Boolean isSupportLuLuCleanAlert() {
        return false;
    }
    /**
     * Low cross needs feature version 15 or higher, and 10 is assumed when no device is attached.
     */
    public boolean isSupportLowCross() {
        return (getFutureVersion() >= 15);
    }

    /**
     * The water switch is disabled in rug mode, and in custom mode when the spray level is 1.
     */
    public boolean isWaterSwitchDisable(){
        if(isCustomWaterOff()||data_mode_set_cleanability==CLEAN_MODE_RUG){
            return true;
        }
        return false;
    }

    public boolean isCustomWaterOff(){
        if(data_mode_set_cleanability==CLEAN_MODE_CUSTOMER&&data_mode_spray_level==1){
            return true;
        }
        return false;
    }


    /**
     * FULL and EMPTY get their own icons; STUCK and any other value get the failure icon. The
     * string helper below follows the same split.
     */
    public int getWaterBoxStatusIcon() {
        if(data_status_water_tank==WATER_TANK_FULL){
            return R.drawable.map_remind_icon_water_ok;
        }else if(data_status_water_tank==WATER_TANK_EMPTY){
            return R.drawable.map_remind_icon_water_empty;
        }
        return R.drawable.map_remind_icon_water_fail;
    }

    /**
     * Any can state other than normal, full or stuck alike, uses the full icon.
     */
    public int getDustBoxStatusIcon() {
        if(data_status_trash_can==TRASH_CAN_NORMAL){
            return R.drawable.map_remind_icon_dustbox_normal;
        }
        return R.drawable.map_remind_icon_dustbox_full;
    }

    public int getSensorHealthStatusIcon() {
        if(data_status_sensor_health){
            return R.drawable.remind_sensor_ok;
        }
        return R.drawable.remind_sensor_abnormal;
    }

    /**
     * Only 1 means locked; every other value shows unlocked.
     */
    public int getChildLockStatusIcon() {
        if(data_mode_child_lock==1){
            return R.drawable.child_lock_locked;
        }
        return R.drawable.child_lock_unlocked;
    }

    public int getLowCrossStatusIcon() {
        if(data_mode_low_cross==1){
            return R.drawable.low_climbing_on;
        }
        return R.drawable.low_climbing_off;
    }

    public String getWaterBoxStatusString() {
        if(data_status_water_tank==WATER_TANK_FULL){
            return "A5-300A04";
        }else if(data_status_water_tank==WATER_TANK_EMPTY){
            return "A5-300A05";
        }
        return "A5-300A06";
    }

    public String getDustBoxStatusString() {
        if(data_status_trash_can==TRASH_CAN_NORMAL){
            return "A5-300A09";
        }
        return "A5-300A10";
    }

    public String getSensorHealthStatusString() {
        if(data_status_sensor_health){

        }
        return "A5-300A14";
    }

    /**
     * NO_DISPLAY and EMPTY share the ok icon; FULL and unknown values show the full icon. The
     * string version makes the same split.
     */
    public int getDirtyTankStatusIcon() {
        if(data_status_lulu_dirty_water_tank==DIRTY_TANK_NO_DISPLAY){
            return R.drawable.remind_waste_water_ok;
        }else if(data_status_lulu_dirty_water_tank==DIRTY_TANK_EMPTY){
            return R.drawable.remind_waste_water_ok;
        }
        return R.drawable.remind_waste_water_full;
    }

    /**
     * NO_DISPLAY and FULL share the ok icon, and EMPTY has its own. NOT_INSTALL and unknown values
     * show the uninstalled icon.
     */
    public int getWashTankStatusIcon() {
        if(data_status_lulu_clean_water_tank==WASH_TANK_NO_DISPLAY){
            return R.drawable.remind_lulu_water_ok;
        }else if(data_status_lulu_clean_water_tank==WASH_TANK_FULL){
            return R.drawable.remind_lulu_water_ok;
        }else if(data_status_lulu_clean_water_tank==WASH_TANK_EMPTY){
            return R.drawable.remind_lulu_water_empty;
        }
        return R.drawable.remind_lulu_water_uninstall;
    }

    public String getChildLockStatusString() {
        if(data_mode_child_lock==1){
            return "A5-300A78";
        }
        return "A5-300A81";
    }

    public String getLowCrossStatusString() {
        if(data_mode_low_cross==1){
            return "A5-300T07-1";
        }
        return "A5-300T07-2";
    }


    public String getDirtyTankStatusString() {
        if(data_status_lulu_dirty_water_tank==DIRTY_TANK_NO_DISPLAY){
            return "A5-300A82";
        }else if(data_status_lulu_dirty_water_tank==DIRTY_TANK_EMPTY){
            return "A5-300A82";
        }
        return "A5-300A83";
    }


    public String getWashTankStatusString() {
        if(data_status_lulu_clean_water_tank==WASH_TANK_NO_DISPLAY){
            return "A5-300A86";
        }else if(data_status_lulu_clean_water_tank==WASH_TANK_FULL){
            return "A5-300A86";
        }else if(data_status_lulu_clean_water_tank==WASH_TANK_EMPTY){
            return "A5-300A87";
        }
        return "A5-300A88";
    }

    /**
     * Parses the audio control bytes only when the header reports them as new. On success it
     * reports a finished download to the application unless the download code is 0xffff. If the
     * list has already been downloaded, it then rebuilds the voice lists, since
     * processAudioObjList needs the freshly parsed robot items and selection.
     */
    public void updateAudioControl(){
        if(audioControlHeader.isNewAudioData(data_status_audio_control)
                && audioControlHeader.parserData(data_status_audio_control)){
            Log.d(LOGCAT," LEGEE:updateAudioControl 語音parser控制成功");
            bAudioControlUpdate = true;
            if(audioControlHeader.nDownloadAudioCode != 0xffff){
                Log.d(LOGCAT," LEGEE:設定download 語音hit count finish sDownloadAudioCode="+audioControlHeader.sDownloadAudioCode);
                m_app.setHitUpgradeAudioCountFinish(macAddress, audioControlHeader.sDownloadAudioCode);
            }
            if(bDownloadAudio){
                processAudioObjList();
            }
        }else{
            Log.d(LOGCAT," LEGEE:updateAudioControl 語音parser控制失敗 ");
        }
    }

    /**
     * Looks through the downloadable packs for the language the robot has selected, with a version
     * code above the robot's. For robot version 3 and a pack at version 4, it records that pack's
     * code and returns true if the application still wants the upgrade hit. sAudioUpdateCode keeps
     * the last candidate even when false is returned.
     */
    public boolean isNeedUpdateAudio(){

        boolean bRet = false;
        if(bDownloadAudio && bAudioControlUpdate){
            int nSelectAudioLanguageIndex = audioControlHeader.nSelectLanguageIndexcode;
            for (int i = 0; i< itemDownloadable.size(); i++){
                AudioObj aObj = itemDownloadable.get(i);
                if(nSelectAudioLanguageIndex == aObj.nLanguageIndexcode ){
                    if( aObj.nLanguageVersioncode > audioControlHeader.nSelectAudioCodeVesrsion){
                        sAudioUpdateCode = aObj.sLanguagecode;
                        Log.d(LOGCAT," LEGEE:isNeedUpdateAudio 版本比較新 sAudioUpdateCode="+sAudioUpdateCode);
                        if(m_app.isNeedHitUpgradeAudio(macAddress,sAudioUpdateCode)) {
                            return true;
                        }
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Rebuilds itemAll from the Legee7Audio array, with nIndex set to each entry's list position.
     * A JSON error stops the loop and keeps the entries parsed so far.
     */
    public void createAudioObjList(){
        if(audioList==null) return;
        itemAll.clear();
        try {
            org.json.JSONArray jsonArray = audioList.getJSONArray("Legee7Audio");
            for (int i =0; i<jsonArray.length(); i++) {
                AudioObj aObj = new AudioObj();

                JSONObject aItem = (JSONObject)jsonArray.get(i);
                aObj.nIndex = i;
                aObj.parserData(aItem);
                itemAll.add(aObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * For each entry, clears its selection, gives it the robot's item list, marks it against the
     * selected code in upper case, and sorts it into built-in or downloadable.
     */
    public void processAudioObjList(){
        if(audioList==null) return;
        String sAudioObjCode = audioControlHeader.getSelectAudioObjCode();
        if(sAudioObjCode!=null) {
            sAudioObjCode=sAudioObjCode.toUpperCase(Locale.ENGLISH);
        }
        itemBuildIn.clear();
        itemDownloadable.clear();
        for (int i =0; i<itemAll.size(); i++){

            AudioObj aObj  = itemAll.get(i);
            aObj.bSelect = false;
            aObj.setAudioObjData(audioControlHeader.itemRobot);
            aObj.checkSelect(sAudioObjCode);
            if(aObj.isBuildIn()){
                itemBuildIn.add(aObj);
            }else{
                addDownloadableAudio(aObj);
            }
        }

    }

    /**
     * Reduces the downloadable packs by language. A newer pack, per isNewMoreThan, replaces an
     * unselected entry of its language; when the existing entry is selected, it keeps scanning and
     * is appended. An older or equal pack is added only if it is itself selected. A pack in a
     * language not yet present is appended. So an unselected older pack is replaced, while a
     * selected one stays next to the newer pack.
     */
    public void addDownloadableAudio(AudioObj aObj ){
        for (int i =0; i< itemDownloadable.size(); i++) {
            AudioObj sObj = itemDownloadable.get(i);
            if(aObj.isSameLanguage(sObj)){
                if(aObj.isNewMoreThan(sObj)){
                    // a newer version only replaces an entry that is not selected
                    if(!sObj.bSelect){
                        itemDownloadable.remove(sObj);
                        itemDownloadable.add(aObj);
                        return;
                    }
                }else{
                    if(aObj.bSelect) {
                        itemDownloadable.add(aObj);
                    }
                    return;
                }
            }
        }

        itemDownloadable.add(aObj);
    }


    /**
     * Picks the test list file when the application has test mode on for this MAC, then fetches
     * the file on an AsyncTask. The result arrives later in onPostExecute.
     */
    public void downloadAudioList(){

        DownloadAudioListTask downloadAudioListTask =new DownloadAudioListTask();
        String sfileName = sListFileName;
        if(m_app.isAudioTestMode(macAddress)){
            sfileName = sListFileNameTest;
        }
        downloadAudioListTask.execute(sAUDIOURL+ sfileName);
    }

    public boolean isOnLuLu() {
        return (data_status_lulu_docker == ROBOT_ON_LULU);
    }

    public boolean isSupportLuLu() {
        return false;
    }

    public boolean isSetLuLuPropertyUpdate(){
        boolean b  = false;
        if(bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]){
            switch (nReceiveUserCommand) {
                case (0x79): {
                    b = true;
                } break;
            }
        }
        return b;
    }

    public boolean isDisplayLuLuStatus() {
        return ( data_status_lulu_clean_water_tank != WASH_TANK_NO_DISPLAY);
    }

    public boolean isLuLuWashing() {
        return false;
    }

    public boolean isLuLuWashNoneTask() {
        return false;
    }

    public boolean isLuLuWDrying() {
        return false;
    }

    public boolean isLuLuWashAndHasTask() {
        return false;
    }


    /**
     * With the washing and drying checks fixed to false in this class, this returns true.
     */
    public boolean isLuLuIdle() {
        return (!isLuLuWashing() && !isLuLuWDrying() );
    }

    /**
     * Busy only when the dock is supported, the robot sits on it and the dock is not idle.
     * isSupportLuLu is false in this class.
     */
    public boolean isLuLuBusy() {
        if( isSupportLuLu()&&isOnLuLu() ){
            return !isLuLuIdle();
        }
        return false;
    }

    public boolean isDockerCoordnateUpdate(){
        return false;
    }

    public int getCombineDataCommandVer() {
        return 0;
    }

    public void sendAudioControlCommand(String strAudioControlCommand) {
    }

    public void stopStraemService() {
    }

    public void startStraemService() {
    }

    /**
     * Returns 10 without a device, matching the default of nDeviceFutureVersion.
     */
    public int getFutureVersion() {
        if(device!=null) {
            return nDeviceFutureVersion;
        }
        return 10;
    }

    public boolean isSupportFullLocation() {
        return (getFutureVersion() >= 13);
    }

    public boolean isSupportCleaninEditWall() {
        return (getFutureVersion() >= 14);
    }

    public String getDefaultName() {
        return "LEGEE688";
    }

    public void startGetMap() {
    }

    public boolean isGetStaticMapOk() {
        return bGetStaticMapOK;
    }

    public boolean isGetStaticMapFinish() {
        return bGetStaticMapFinish;
    }

    public void startGetZoneMap(byte nMapID) {
    }

    public void getZoneMapFromOtherPage() {
        bStartGetZoneMap = false;
    }

    /**
     * Command hooks with empty bodies in this class; calling them sends nothing.
     */
    public void sendQueryCleaningCombineData(){};

    public void sendSilentSchedueCommand(String command){};

    public void sendQueryCombineData(){};

    public void cleanSensorCommand(){};

    public void sendCleaningParameterCommand(String sCommand){};

    public void sendBinaryCommand(byte[] data){};

    public void sendChildLockCommand(int mode){};

    public void sendOTACommand(Object value){};

    public void sendBinaryCommand(byte[] data, int pack_num){};

    public void sendBinaryCommand(String sValue, int pack_num){};

    public void sendBinaryCommand8(ConcurrentHashMap<String, Object> map){};

    /**
     * Publishes the code as a string on data point 119 without schema formatting. Null codes and a
     * missing device are ignored.
     */
    public void sendUserCommand(String sCode) {
        if(sCode==null){
            return;
        }

        if(device==null) {
            return;
        }
        ConcurrentHashMap<String, Object> map=new ConcurrentHashMap<>();
        map.put(TUYA_KEY_user_command, sCode);
        sendDpValue(map);
        Log.i("8888", "sendUserCommand下发命令：" + sCode);
    }

    public boolean isWifiEnable(){
        return true;
    }

    /**
     * Produces "4399" from ResetToDefault (0x43).
     */
    public void resetToDefault(){
        String sCode = String.format(Locale.ENGLISH,"%02x99",ResetToDefault);
        sendUserCommand(sCode);
    }

    public void setListener(LEGEEDeviceListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Remembers which page registered the listener, replacing any earlier listener.
     */
    public void setLEGEEListener(LEGEEDeviceListener mListener, UIPageName uiPageName) {
        this.mListener = mListener;
        this.nowPage = uiPageName;
    }

    public LEGEEDeviceListener getListener() {
        return mListener;
    }

    public Boolean isNeedUpdateTuyaWifiFW(){
        return false;
    }


    public Boolean isSupportWifiBackup() {
        return false;
    }

    public Boolean isSupportWifiOTA(int FW) {
        return false;
    }

    public Boolean isSupportRestoreAreaSelect(int FW) {
        return false;
    }

    public Boolean isSupportDockerAngle(int FW) {
        return false;
    }


    public Boolean isSupportCurtain(int FW) {
        return false;}

    /**
     * True while the last remote task is TASK_STOP, which is also the starting value.
     */
    public Boolean isRobotStop() {
        return (data_remote_task == TASK_STOP);
    }

    /**
     * These three state checks answer false without a device, whatever deviceState holds.
     */
    public boolean isDeviceInUse() {
        if(device==null) {
            return false;
        }
        return (deviceState == Device_State.Legee_Device_In_Use);
    }

    public boolean isDeviceGetOwnerFail() {
        if(device==null) {
            return false;
        }
        return (deviceState == Device_State.Legee_Check_Device_Owner_Fail);
    }

    public boolean isDeviceGetStatusFail() {
        if(device==null) {
            return false;
        }
        return (deviceState == Device_State.Legee_Get_Status_Fail);
    }

    public void autoCleanCommand() {
        sendRemoteTaskCommand(TASK_AUTOCLEAN);
    }

    public void stopCleanCommand() {
        sendRemoteTaskCommand(TASK_STOP);
    }

    /**
     * Sends true on data point 2 through sendCommand, so that data point's schema must be known.
     */
    public void echoCommand() {
        sendCommand("2", true);
    }


    public void homeCommand() {
        sendRemoteTaskCommand(TASK_HOME);
    }

    public void pauseCommand() {
        sendRemoteTaskCommand(TASK_PAUSE);
    }

    public void scanCommand() {
        sendRemoteTaskCommand(TASK_SCAN);
    }

    /**
     * Data point 101 carries the water switch as a boolean.
     */
    public void waterCommand(boolean waterSwitch) {
        sendCommand("101", waterSwitch);
    }

    /**
     * Sends a fixed code on data point 119 through sendCommand. Unlike sendUserCommand, this path
     * needs that data point's schema.
     */
    public void sparyCommand() {
        SDKLog.c(" getStaticMap ");
        sendCommand(TUYA_KEY_user_command, "3188");
    }


    /**
     * Fetches the voice list text off the main thread, then parses it on the main thread, where
     * the audio lists are replaced.
     */
    private class DownloadAudioListTask extends AsyncTask<String, Void, Boolean> {
        int	errType = 0;
        String sJsonTxt = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // setFollowRedirects is a static setting, so it turns off redirect following for
                // every HttpURLConnection in the process, not just this request.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(params[0]);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line  = "";
                    // Lines are rejoined with newline characters; the JSON parser does not need
                    // the original line endings.
                    while ((line=in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    sJsonTxt = sb.toString();
                    return true;
                }
            } catch (Exception me) {
                errType = R.string.fw_upgrade_info_err;
                Log.d(LOGCAT," LEGEE:語音下載失敗 ");
            }

            return false;
        }

        /**
         * Runs on the main thread. bDownloadAudio becomes true only after the text parses as a
         * JSON object. createAudioObjList handles its own JSON errors, so a missing array still
         * marks the download as done, with an empty or partial list.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                try {
                    audioList = new JSONObject(sJsonTxt);
                    createAudioObjList();
                    bDownloadAudio = true;
                    Log.d(LOGCAT," LEGEE:onPostExecute 語音下載成功 ");
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
            } else {
                Log.d(LOGCAT," LEGEE:onPostExecute 語音下載失敗 ");
            }

        }
    }

}
