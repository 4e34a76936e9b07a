/*
 * Receives data-point reports from a GizWifi device, unpacks them into public fields, and keeps
 * per-report flags that tell callers which fields just changed. The SDK listener forwards each
 * callback to a protected hook, and didReceiveData passes successful reports to
 * getDataFromReceiveDataMap. That method first clears every flag through clearAllDataFlag, then
 * walks the "data" submap assigning booleans, ints, a double and byte arrays by key, flagging some
 * keys in bDataUpdate, and finally handles the top-level "binary" entry. The is...Update queries
 * read those flags and the last command bytes, so they describe only the most recent report and
 * must be polled before the next one arrives.
 */
package com.ixtetia.legee7;

import android.util.Log;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity base whose subclasses override the did... hooks; callbacks reach them only through
 * gizWifiDeviceListener, so that object is what must be handed to the device as its listener.
 */
public class LegeeBase extends EltadorBaseActivity {
    /**
     * Tag for every Log.d call in this class.
     */
    public static final String LOGCAT = "8888";
    /*
        * GizWifi handler, forwarding every callback to the overridable methods below.
        */
    public GizWifiDeviceListener gizWifiDeviceListener = new GizWifiDeviceListener() {

        // Subscription results go straight to the protected hook, which is empty here, so nothing
        // happens unless a subclass overrides it.
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            LegeeBase.this.didSetSubscribe(result, device, isSubscribed);
        }

        /** Callback notified when there is data Points status updating. */
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            // The serial number sn is passed on, but the base handling below does not use it.
            LegeeBase.this.didReceiveData(result, device, dataMap, sn);
        }

        /** Callback notified when retrieve hard ware information returns. */
        public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {
            // Hardware-info, custom-info and net-status callbacks are forwarded the same way, each
            // to a hook that does nothing in this class.
            LegeeBase.this.didGetHardwareInfo(result, device, hardwareInfo);
        }

        /** Whenever setting user-defined MCU type will get a callback */
        public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
            LegeeBase.this.didSetCustomInfo(result, device);
        }

        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            LegeeBase.this.didUpdateNetStatus(device, netStatus);
        }
    };

    /**
     * <p>
     * Some methods you can rewrite here,
     * </P>
     *
     ** These methods include:
     * 		didSetSubscribe,
     * 		didReceiveData,
     * 		didGetHardwareInfo,
     * 		didSetCustomInfo,
     * 		didUpdateNetStatus;
     * */

    protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {}

    /**
     * Only GIZ_SDK_SUCCESS reports are parsed; on any other result the fields keep their old
     * values and the flags are not cleared, so flags from the previous report stay visible. A
     * subclass overriding this must call super to keep the fields and flags updated.
     */
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.d(LOGCAT,"LegeeBase::接收到数据");
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            getDataFromReceiveDataMap(dataMap);
        }
    }

    /**
     * Copies each known data point into its field and sets the matching update flag. The values
     * must have exactly the types cast below (Boolean, Integer, byte[]); a different type throws
     * ClassCastException, and a null value for a present key throws NullPointerException on
     * unboxing, with later keys then left unprocessed.
     */
    protected void getDataFromReceiveDataMap(ConcurrentHashMap<String, Object> dataMap)
    {
        // Clearing first makes the flags describe this report only: if report one carries
        // status_work_state and report two does not, isWorkStateUpdate is true after one and false
        // after two, while data_status_work_state still holds the value from report one.
        clearAllDataFlag();

        String key;
        // "data" holds the named data points; when it is missing, every field is left as it was
        // and only the binary entry is checked.
        if (dataMap.get("data") != null) {
            // The cast is unchecked, so the map must really be a ConcurrentHashMap with String
            // keys.
            ConcurrentHashMap<String, Object> data = (ConcurrentHashMap<String, Object>) dataMap.get("data");
            Iterator<String> keys = data.keySet().iterator();
            // Each key is tested against every constant and unknown keys are ignored. Each key
            // writes only its own field, so iteration order does not change the result within this
            // loop.
            while (keys.hasNext()) {
                key = (String) keys.next();
                // The boolean points are stored without setting any flag, so no query method
                // reports when they change.
                if (key.equals(KEY_REMOTE_WATER))
                    data_remote_water = ((Boolean) data.get(key)).booleanValue();
                if (key.equals(KEY_REMOTE_ECHO))
                    data_remote_echo = ((Boolean) data.get(key)).booleanValue();
                if (key.equals(KEY_MODE_PUSH_MODE))
                    data_mode_push_mode = ((Boolean) data.get(key)).booleanValue();
                if (key.equals(KEY_MODE_DESCALE_MODE))
                    data_mode_descale_mode = ((Boolean) data.get(key)).booleanValue();
                if (key.equals(KEY_MODE_REFUELING_CLEAN))
                    data_mode_refueling_clean = ((Boolean) data.get(key)).booleanValue();
                if (key.equals(KEY_MODE_RESET_DEFAULT))
                    data_mode_reset_default = ((Boolean) data.get(key)).booleanValue();
                if (key.equals(KEY_MODE_RESET_VIRTUAL_WALL))
                    data_mode_reset_virtual_wall = ((Boolean) data.get(key)).booleanValue();
                if (key.equals(KEY_STATUS_SENSOR_HEALTH))
                    data_status_sensor_health = ((Boolean) data.get(key)).booleanValue();

                // Integer points with a flag are stored, flagged and logged; the flag is set
                // before the cast, so a badly typed value still leaves the flag true when the
                // exception propagates.
                if (key.equals(KEY_REMOTE_TASK))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_remote_task.ordinal()] = true;
                    data_remote_task = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_remote_task=" + data_remote_task);
                }
                if (key.equals(KEY_MODE_SET_CLEANABILITY))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_mode_set_cleanability.ordinal()] = true;
                    data_mode_set_cleanability = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_mode_set_cleanability=" + data_mode_set_cleanability);
                }
                if (key.equals(KEY_STATUS_WORK_STATE))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_work_state.ordinal()] = true;
                    data_status_work_state = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_status_work_state=" + data_status_work_state);
                }
                if (key.equals(KEY_STATUS_ROBOT_STATUS))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_robot_status.ordinal()] = true;
                    data_status_robot_status = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_status_robot_status=" + data_status_robot_status);
                }

                // Water tank and trash can are stored without a flag.
                if (key.equals(KEY_STATUS_WATER_TANK))
                    data_status_water_tank = ((Integer) data.get(key)).intValue();
                if (key.equals(KEY_STATUS_TRASH_CAN))
                    data_status_trash_can = ((Integer) data.get(key)).intValue();
                if (key.equals(KEY_MODE_SPRAY_LEVEL))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_mode_spray_level.ordinal()] = true;
                    data_mode_spray_level = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_mode_spray_level=" + data_mode_spray_level);
                }
                if (key.equals(KEY_MODE_VACUUM_LEVEL))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_mode_vacuum_level.ordinal()] = true;
                    data_mode_vacuum_level = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_mode_vacuum_level=" + data_mode_vacuum_level);
                }
                if (key.equals(KEY_MODE_MOPPING_FREQ))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_mode_mopping_freq.ordinal()] = true;
                    data_mode_mopping_freq = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_mode_mopping_freq=" + data_mode_mopping_freq);
                }
                if (key.equals(KEY_MODE_WALK_SPEED))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_mode_walk_speed.ordinal()] = true;
                    data_mode_walk_speed = ((Integer) data.get(key)).intValue();
                    Log.d(LOGCAT, "data_mode_walk_speed=" + data_mode_walk_speed);
                }
                // Repeat-clean, battery level and temperature are stored without a flag.
                if (key.equals(KEY_MODE_REPEAT_CLEAN))
                    data_mode_repeat_clean = ((Integer) data.get(key)).intValue();
                if (key.equals(KEY_STATUS_BATTERY_LEVEL))
                    data_status_battery_level = ((Integer) data.get(key)).intValue();
                if (key.equals(KEY_STATUS_ROBOT_TEMPERATURE))
                    data_status_robot_temperature = ((Integer) data.get(key)).intValue();

                // Here the value is stored before the flag is set; the end state is the same
                // either way.
                if (key.equals(KEY_OTA_MCU))
                {
                    data_ota_mcu = ((Integer) data.get(key)).intValue();
                    bDataUpdate[GosDeviceDataPoint.GosDevice_ota_mcu.ordinal()] = true;
                    Log.d(LOGCAT, "data_ota_mcu=" + data_ota_mcu);
                }
                // Error code is flagged but not logged.
                if (key.equals(KEY_STATUS_ERROR_CODE))
                {
                    data_status_error_code = ((Integer) data.get(key)).intValue();
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_error_code.ordinal()] = true;
                }

                // Work hours are stored without a flag.
                if (key.equals(KEY_STATUS_TOTAL_WORK_HOUR))
                    data_status_total_work_hour = ((Integer) data.get(key)).intValue();
                if (key.equals(KEY_STATUS_THIS_WORK_HOUR))
                    data_status_this_work_hour = ((Integer) data.get(key)).intValue();
                // Mopped area is accepted as Integer or Double; any other type falls to the Double
                // cast and throws. No flag is set for it.
                if (key.equals(KEY_STATUS_MOPPED_AREA))
                {
                    if (data.get(key) instanceof Integer)
                        data_status_mopped_area = ((Integer)data.get(key)).doubleValue();
                    else
                        data_status_mopped_area = ((Double)data.get(key)).doubleValue();

                    // The raw value is scaled down by 100, so a reported 1234 becomes 12.34 and 7
                    // becomes 0.07.
                    data_status_mopped_area /= 100;
                }
                // The scheduling array is kept by reference and flagged.
                if (key.equals(KEY_MODE_SCHEDULING))
                {
                    data_mode_scheduling = ((byte[]) data.get(key));
                    bDataUpdate[GosDeviceDataPoint.GosDevice_mode_scheduling.ordinal()] = true;
                    Log.d(LOGCAT, "data_mode_scheduling=" + data_mode_scheduling.toString());
                }
                // Virtual wall bytes are stored without a flag.
                if (key.equals(KEY_MODE_VIRTUAL_WALL))
                    data_mode_virtual_wall = ((byte[]) data.get(key));
                // The hosting array must have at least one byte, since its first byte is read at
                // once; an empty array throws ArrayIndexOutOfBoundsException.
                if (key.equals(KEY_STATUS_HOSTING))
                {
                    data_status_hosting = ((byte[]) data.get(key));
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_hosting.ordinal()] = true;
                    // Masking with 0xff turns the signed byte into 0..255, so a byte of 0x3E gives
                    // 62 and a byte of 0xC2 gives 194 rather than -62.
                    nReceiveHostingCommand = data_status_hosting[0] & 0xff;
                }
                // Model and version arrays are stored and flagged for isModelUpdate and
                // isVersionUpdate.
                if (key.equals(KEY_STATUS_MODEL))
                {
                    data_status_model = ((byte[]) data.get(key));
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_model.ordinal()] = true;
                }
                if (key.equals(KEY_STATUS_VERSION))
                {
                    data_status_version = ((byte[]) data.get(key));
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_version.ordinal()] = true;
                }

                // Nickname bytes are stored without a flag.
                if (key.equals(KEY_STATUS_NICKNAME))
                    data_status_nickname = ((byte[]) data.get(key));
                // Posture batch and docker coordinate are flagged for isPostureBatchUpdate and
                // isDockerCoordnateUpdate.
                if (key.equals(KEY_STATUS_POSTURE_BATCH))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_posture_batch.ordinal()] = true;
                    data_status_posture_batch = ((byte[]) data.get(key));
                }
                if (key.equals(KEY_STATUS_DOCKER_COORDNATE))
                {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_status_docker_coordnate.ordinal()] = true;
                    data_status_docker_coordnate = ((byte[]) data.get(key));
                }

                // Map configuration is flagged; the performance configuration below is stored
                // without a flag.
                if (key.equals(KEY_INITIAL_MAP_CONFIG)) {
                    bDataUpdate[GosDeviceDataPoint.GosDevice_initial_map_config.ordinal()] = true;
                    data_initial_map_config = ((byte[]) data.get(key));
                }
                if (key.equals(KEY_INITIAL_PERFORMANCE_CONFIG))
                    data_initial_performance_config = ((byte[]) data.get(key));
                // The first byte of user_command selects which command-specific query returns
                // true; it is masked to 0..255 and logged in hex, so a byte of 0x3C is logged as
                // 0x3c. An empty array throws here.
                if (key.equals(KEY_USER_COMMAND))
                {
                    data_user_command = ((byte[]) data.get(key));
                    nReceiveUserCommand = data_user_command[0] & 0xff;
                    Log.d(LOGCAT, "nReceiveUserCommand=" + String.format(Locale.ENGLISH,"0x%x",nReceiveUserCommand));
                    bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()] = true;
                }
            }
        }

        // "binary" sits at the top level of dataMap, not inside "data", and is the same string as
        // KEY_BINARY. It is handled after the loop, so when a report carries both user_command and
        // binary, nReceiveUserCommand ends as the binary payload's first byte, which changes what
        // the user_command-based queries return.
        if (dataMap.get("binary") != null) {
            // Stored into a static field, so the last binary payload is shared by every instance
            // of this class.
            data_user_command_binary = ((byte[]) dataMap.get("binary"));
            nReceiveUserCommand = data_user_command_binary[0] & 0xff;

            // Only a first byte of 0x13 raises bAskStaticMapData; any binary payload raises
            // bBinaryDataUpdate.
            if (nReceiveUserCommand == 0x13)
            {
                bAskStaticMapData = true;
            }
            bBinaryDataUpdate = true;
        }
    }
    /**
     * Empty hooks for subclasses to override.
     */
    protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {}

    protected void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {}

    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus){}

    /**
     * Data-point names compared with equals against the report's keys, so each must match the
     * device's name exactly, case included.
     */
    protected final static String KEY_REMOTE_WATER	= "remote_water";

    protected final static String KEY_REMOTE_ECHO	= "remote_echo";

    protected final static String KEY_MODE_PUSH_MODE	= "mode_push_mode";

    protected final static String KEY_MODE_DESCALE_MODE	= "mode_descale_mode";

    protected final static String KEY_MODE_REFUELING_CLEAN	= "mode_refueling_clean";

    protected final static String KEY_MODE_RESET_DEFAULT	= "mode_reset_default";

    protected final static String KEY_MODE_RESET_VIRTUAL_WALL	= "mode_reset_virtual_wall";

    protected final static String KEY_STATUS_SENSOR_HEALTH	= "status_sensor_health";

    protected final static String KEY_REMOTE_TASK	= "remote_task";

    protected final static String KEY_MODE_SET_CLEANABILITY	= "mode_set_cleanability";

    protected final static String KEY_STATUS_WORK_STATE	= "status_work_state";

    protected final static String KEY_STATUS_ROBOT_STATUS	= "status_robot_status";

    protected final static String KEY_STATUS_WATER_TANK	= "status_water_tank";

    protected final static String KEY_STATUS_TRASH_CAN	= "status_trash_can";

    protected final static String KEY_MODE_SPRAY_LEVEL	= "mode_spray_level";

    protected final static String KEY_MODE_VACUUM_LEVEL	= "mode_vacuum_level";

    protected final static String KEY_MODE_MOPPING_FREQ	= "mode_mopping_freq";

    protected final static String KEY_MODE_WALK_SPEED	= "mode_walk_speed";

    protected final static String KEY_MODE_REPEAT_CLEAN	= "mode_repeat_clean";

    protected final static String KEY_STATUS_BATTERY_LEVEL	= "status_battery_level";

    protected final static String KEY_STATUS_ROBOT_TEMPERATURE	= "status_robot_temperature";

    protected final static String KEY_OTA_MCU	= "ota_mcu";

    protected final static String KEY_STATUS_ERROR_CODE	= "status_error_code";

    protected final static String KEY_STATUS_TOTAL_WORK_HOUR	= "status_total_work_hour";

    protected final static String KEY_STATUS_THIS_WORK_HOUR	= "status_this_work_hour";

    protected final static String KEY_STATUS_MOPPED_AREA	= "status_mopped_area";

    protected final static String KEY_MODE_SCHEDULING	= "mode_scheduling";

    protected final static String KEY_MODE_VIRTUAL_WALL	= "mode_virtual_wall";

    protected final static String KEY_STATUS_HOSTING	= "status_hosting";

    protected final static String KEY_STATUS_MODEL	= "status_model";

    protected final static String KEY_STATUS_VERSION	= "status_version";

    protected final static String KEY_STATUS_NICKNAME	= "status_nickname";

    protected final static String KEY_STATUS_POSTURE_BATCH	= "status_posture_batch";

    protected final static String KEY_STATUS_DOCKER_COORDNATE	= "status_docker_coordnate";

    protected final static String KEY_INITIAL_MAP_CONFIG	= "initial_map_config";

    protected final static String KEY_INITIAL_PERFORMANCE_CONFIG	= "initial_performance_config";

    protected final static String KEY_USER_COMMAND	= "user_command";

    /**
     * Same string as the literal looked up at the top level of the received map.
     */
    protected final static String KEY_BINARY	= "binary";


    /**
     * Last received values of each data point; they start at false, 0 or null and are only
     * overwritten, never reset, by later reports.
     */
    public boolean data_remote_water;

    public boolean data_remote_echo;

    public boolean data_mode_push_mode;

    public boolean data_mode_descale_mode;

    public boolean data_mode_refueling_clean;

    public boolean data_mode_reset_default;

    public boolean data_mode_reset_virtual_wall;

    public boolean data_status_sensor_health;

    /**
     * Starts at TASK_STOP through the constructor until a report carries remote_task.
     */
    public int data_remote_task;

    public int data_mode_set_cleanability;

    /**
     * Starts at WORK_STATE_STOP through the constructor.
     */
    public int data_status_work_state;

    public int data_status_robot_status;

    public int data_status_water_tank;

    public int data_status_trash_can;

    public int data_mode_spray_level;

    public int data_mode_vacuum_level;

    public int data_mode_mopping_freq;

    public int data_mode_walk_speed;

    public int data_mode_repeat_clean;

    public int data_status_battery_level;

    public int data_status_robot_temperature;

    public int data_ota_mcu;

    public int data_status_error_code;

    public int data_status_total_work_hour;

    public int data_status_this_work_hour;

    /**
     * Holds the reported value divided by 100.
     */
    public double data_status_mopped_area;

    /**
     * Byte-array points stay null until first received; getHostingNum checks for that null before
     * reading.
     */
    public byte[] data_mode_scheduling;

    public byte[] data_mode_virtual_wall;

    public byte[] data_status_hosting;

    public byte[] data_status_model;

    public byte[] data_status_version;

    public byte[] data_status_nickname;

    public byte[] data_status_posture_batch;

    public byte[] data_status_docker_coordnate;

    public byte[] data_initial_map_config;

    public byte[] data_initial_performance_config;

    public byte[] data_user_command;

    /**
     * Static, so it is shared across instances and keeps the last binary payload seen by any of
     * them.
     */
    protected static byte[] data_user_command_binary;

    /**
     * Task codes are instance constants; TASK_STOP, 10, is the initial value of data_remote_task.
     */
    protected final int TASK_AUTOCLEAN	= 0;

    protected final int TASK_SCAN	= 1;

    protected final int TASK_COAST	= 2;

    protected final int TASK_SPOT	= 3;

    protected final int TASK_HOME	= 4;

    protected final int TASK_FORWARD	= 5;

    protected final int TASK_BACKWARD	= 6;

    protected final int TASK_LEFT	= 7;

    protected final int TASK_RIGHT	= 8;

    protected final int TASK_PAUSE	= 9;

    protected final int TASK_STOP	= 10;

    /**
     * Work-state codes; WORK_STATE_STOP, 7, is the initial value of data_status_work_state.
     */
    protected final static int WORK_STATE_ALIGNING	= 0;

    protected final static int WORK_STATE_SCANNING	= 1;

    protected final static int WORK_STATE_COASTING	= 2;

    protected final static int WORK_STATE_SPOTING	= 3;

    protected final static int WORK_STATE_HOMING	= 4;

    protected final static int WORK_STATE_DOCKED	= 5;

    protected final static int WORK_STATE_PAUSE	= 6;

    protected final static int WORK_STATE_STOP	= 7;

    protected final static int WORK_STATE_REMOTING	= 8;


    protected final static String PRODUCT_KEY = "productKey";

    protected final static String MCU_HARDVER_KEY	= "mcuHardVersion";

    protected final static String MCU_SOFTVER_KEY	= "mcuSoftVersion";

    protected final static String WIFI_HARDVER_KEY	= "wifiHardVersion";

    protected final static String WIFI_SOFTVER_KEY	= "wifiSoftVersion";

    protected final static String WIFI_FIRMWAREID_KEY	= "wifiFirmwareId";

    protected final static String WIFI_FIRMWAREVER_KEY	= "wifiFirmwareVer";

    protected final static int MODE_SPRAY_LEVEL_OFFSET = 1;
    protected final static int MODE_SPRAY_LEVEL_RATIO = 1;
    protected final static int MODE_SPRAY_LEVEL_ADDITION = 0;
    protected final static int MODE_VACUUM_LEVEL_OFFSET = 1;
    protected final static int MODE_VACUUM_LEVEL_RATIO = 1;
    protected final static int MODE_VACUUM_LEVEL_ADDITION = 0;
    protected final static int MODE_MOPPING_FREQ_OFFSET = 1;
    protected final static int MODE_MOPPING_FREQ_RATIO = 1;
    protected final static int MODE_MOPPING_FREQ_ADDITION = 0;
    protected final static int MODE_WALK_SPEED_OFFSET = 1;
    protected final static int MODE_WALK_SPEED_RATIO = 1;
    protected final static int MODE_WALK_SPEED_ADDITION = 0;
    protected final static int MODE_REPEAT_CLEAN_OFFSET = 1;
    protected final static int MODE_REPEAT_CLEAN_RATIO = 1;
    protected final static int MODE_REPEAT_CLEAN_ADDITION = 0;
    protected final static int OTA_MCU_OFFSET = 0;
    protected final static int OTA_MCU_RATIO = 1;
    protected final static int OTA_MCU_ADDITION = 0;
    /**
     * One flag per GosDeviceDataPoint constant, sized by the last ordinal plus one: user_command
     * is ordinal 36, giving 37 slots. A constant added after user_command would index past the end
     * unless this size expression changes with it.
     */
    boolean[] bDataUpdate = new boolean[GosDeviceDataPoint.GosDevice_user_command.ordinal()+1];
    /**
     * Raised only by a binary payload whose first byte is 0x13, and cleared on every parsed
     * report.
     */
    boolean bAskStaticMapData = false;
    /**
     * Raised by any binary payload, whatever its first byte.
     */
    boolean bBinaryDataUpdate = false;
    /**
     * Field initialisers have already allocated bDataUpdate here; the body sets stopped defaults
     * so the state reads as stopped before any report, and a hosting code of 0 matches neither
     * hosting check.
     */
    public LegeeBase()
    {
        data_remote_task = TASK_STOP;
        data_status_work_state = WORK_STATE_STOP;
        nReceiveHostingCommand = 0;
    }
    /**
     * When dataPoint is a Double its toString becomes the DecimalFormat pattern: a dataPoint of
     * 0.0 gives pattern "0.0", so 3.14159 formats as "3.1". Any other dataPoint rounds with
     * Math.round, so 2.5 gives "3" and -2.5 gives "-2".
     */
    protected String formatValue(double number,Object dataPoint){
        if (dataPoint instanceof Double) {
            DecimalFormat myformat = new DecimalFormat(dataPoint.toString());
            return myformat.format(number);
        } else
            return Math.round(number) + "";
    }
    /**Toast*/
    private Toast mToast;
    public void myToast(String string) {
    }
    /**
     * Ordinals index bDataUpdate, and every access goes through ordinal(), so reordering keeps
     * reads and writes consistent; the order follows the KEY_ constants.
     */
    public enum GosDeviceDataPoint {
        GosDevice_remote_water,
        GosDevice_remote_echo,
        GosDevice_mode_push_mode,
        GosDevice_mode_descale_mode,
        GosDevice_mode_refueling_clean,
        GosDevice_mode_reset_default,
        GosDevice_mode_reset_virtual_wall,
        GosDevice_status_sensor_health,
        GosDevice_remote_task,
        GosDevice_mode_set_cleanability,
        GosDevice_status_work_state,
        GosDevice_status_robot_status,
        GosDevice_status_water_tank,
        GosDevice_status_trash_can,
        GosDevice_mode_spray_level,
        GosDevice_mode_vacuum_level,
        GosDevice_mode_mopping_freq,
        GosDevice_mode_walk_speed,
        GosDevice_mode_repeat_clean,
        GosDevice_status_battery_level,
        GosDevice_status_robot_temperature,
        GosDevice_ota_mcu,
        GosDevice_status_error_code,
        GosDevice_status_total_work_hour,
        GosDevice_status_this_work_hour,
        GosDevice_status_mopped_area,
        GosDevice_mode_scheduling,
        GosDevice_mode_virtual_wall,
        GosDevice_status_hosting,
        GosDevice_status_model,
        GosDevice_status_version,
        GosDevice_status_nickname,
        GosDevice_status_posture_batch,
        GosDevice_status_docker_coordnate,
        GosDevice_initial_map_config,
        GosDevice_initial_performance_config,
        GosDevice_user_command
    }
    /**
     * Each flag getter is true only from the report that set the flag until the next successful
     * report clears it, or until clearAllDataFlag is called.
     */
    public boolean isWorkStateUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_work_state.ordinal()];
    }
    public boolean isVersionUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_version.ordinal()];
    }
    public boolean isModelUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_model.ordinal()];
    }
    public boolean isRemoteTaskUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_remote_task.ordinal()];
    }
    /**
     * These map queries, like the others below that return false, do not depend on any received
     * data.
     */
    public boolean isDynamicMapDataUpdate()
    {
        return false;
    }
    public boolean isQueryCurrentMapUpdate()
    {
        return false;
    }
    /**
     * Tests the same command code, 0x11, as isUserComamndUpdate, so both are true for the same
     * report.
     */
    public boolean isQueryStaticMapUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()]) && (nReceiveUserCommand == 0x11);
    }
    /**
     * Last first byte taken from user_command or from a binary payload; clearAllDataFlag does not
     * reset it, so checks based on it also test a flag to avoid matching an old value.
     */
    int nReceiveUserCommand;
    public boolean isUserComamndUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()]) && (nReceiveUserCommand == 0x11);
    }
    /**
     * True only for a user_command whose first byte is 0x17.
     */
    public boolean isGetCleanRecordStatusUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()]) && (nReceiveUserCommand == 0x17);
    }
    /**
     * Hosting checks need both the hosting flag and the masked first byte: 0x3E here, 0x3C in
     * isSetKeyHostingUpdate.
     */
    public boolean isHeartBeatHostingUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_status_hosting.ordinal()] &&  (nReceiveHostingCommand == 0x3E));
    }
    public boolean isSetKeyHostingUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_status_hosting.ordinal()] && (nReceiveHostingCommand == 0x3C));
    }
    /**
     * The same codes, 0x3E and 0x3C, checked on the user_command channel instead of hosting.
     */
    public boolean isHeartBeatUserComamndUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()]) && (nReceiveUserCommand == 0x3E);
    }
    public boolean isSetKeyUserComamndUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()]) && (nReceiveUserCommand == 0x3C);
    }
    /**
     * True only for a user_command whose first byte is 0x40.
     */
    public boolean isOTAAskOffsetUserComamndUpdate()
    {
        return (bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()]) && (nReceiveUserCommand == 0x40);
    }
    public boolean isVirtualWallUpdate()
    {
        return false;
    }
    public boolean isForbiddenAreaUpdate()
    {
        return false;
    }
    public boolean isSaveMapInfoUpdate()
    {
        return false;
    }
    public boolean isAskDynamicUpdate()
    {
        return false;
    }
    public boolean isAskZoneMapUpdate()
    {
        return false;
    }
    public boolean isAskAllMapInfoUpdate()
    {
        return false;
    }
    public boolean isAskZoneMapInfoUpdate()
    {
        return false;
    }
    /**
     * True for any binary payload in the latest parsed report, regardless of its first byte.
     */
    public boolean isAskEngineeringDataUpdate()
    {
        return bBinaryDataUpdate;
    }
    /**
     * Needs a binary payload with first byte 0x1B; since nReceiveUserCommand outlives the report,
     * bBinaryDataUpdate is what ties it to the current one.
     */
    public boolean isCleanRecordHistoryUpdate()
    {
        return bBinaryDataUpdate && (nReceiveUserCommand == 0x1B);
    }
    /**
     * Reflects a binary payload whose first byte was 0x13.
     */
    public boolean isAskStaticMapDataUpdate()
    {
        return bAskStaticMapData;
    }
    public boolean isInitialMapConfigUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_initial_map_config.ordinal()];
    }
    public boolean isDockerCoordnateUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_docker_coordnate.ordinal()];
    }
    public boolean isPostureBatchUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_posture_batch.ordinal()];
    }
    public boolean isModeSetCleanabilityUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_mode_set_cleanability.ordinal()];
    }
    public boolean isModeSprayLevelUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_mode_spray_level.ordinal()];
    }
    public boolean isModeVacuumlLevelUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_mode_vacuum_level.ordinal()];
    }
    public boolean isModeMoppingFreqUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_mode_mopping_freq.ordinal()];
    }
    public boolean isModeWalkSpeedUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_mode_walk_speed.ordinal()];
    }
    public boolean isOTAMcuUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_ota_mcu.ordinal()];
    }
    public boolean isUserCommandUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_user_command.ordinal()];
    }
    public boolean isStatusRobotStatusUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_robot_status.ordinal()];
    }
    public boolean isStatusErrorCodeUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_error_code.ordinal()];
    }
    public boolean isModeSchedulingUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_mode_scheduling.ordinal()];
    }

    public boolean isStatusHostingUpdate()
    {
        return bDataUpdate[GosDeviceDataPoint.GosDevice_status_hosting.ordinal()];
    }
    /**
     * Masked first byte of the last status_hosting array; 0 until one arrives and not reset by
     * clearAllDataFlag.
     */
    int nReceiveHostingCommand;
    /**
     * Reads the first byte straight from the stored array, so it matches nReceiveHostingCommand
     * after any hosting update: a first byte of 0xFF returns 255, no hosting data returns 0, and
     * an empty array throws.
     */
    public int getHostingNum()
    {
        Log.d(LOGCAT,"getHostingNum");
        if (data_status_hosting == null)
            return  0;
        int nCode = data_status_hosting[0] & 0xFF;
        Log.d(LOGCAT,"getHostingNum nCode="+nCode);
        return nCode;
    }
    /**
     * Resets only the update flags; the data fields and the two command-byte fields keep their
     * values. It is public, so callers can also clear flags after handling them instead of waiting
     * for the next report.
     */
    public void clearAllDataFlag()
    {
        Arrays.fill(bDataUpdate, false);
        bAskStaticMapData = false;
        bBinaryDataUpdate = false;
    }
}
