/*
 * Receives device data through a Gizwits SDK listener and turns each incoming map into public
 * fields plus per-message update flags that subclasses poll. A map passes from didReceiveData to
 * getDataFromReceiveDataMap. That method first clears every flag, then either stores one binary
 * stream and sets its stream flag, or walks the data-point keys. For each key it converts the
 * value according to the schema type held by mLEGEEDevice, hands it to readTuyaDataPoint to store
 * in the matching field, and then sets that key's slot in bTuyaDataUpdate. The is...Update methods
 * read those flags, many also comparing the first byte of the last user-command or hosting payload
 * with a fixed code, so they describe one message only until the next one clears them.
 */
package com.ixtetia.legee7;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.android.device.enums.DataTypeEnum;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Legee7Base extends EltadorBaseActivity {

    private Toast mToast;

    protected static final String MCU_SOFTVER_KEY = "mcuSoftVersion";
    protected static final String MCU_HARDVER_KEY = "mcuHardVersion";
    protected static final String WIFI_SOFTVER_KEY = "wifiSoftVersion";
    protected static final String WIFI_HARDVER_KEY = "wifiHardVersion";
    protected static final String WIFI_FIRMWAREID_KEY = "wifiFirmwareId";
    protected static final String WIFI_FIRMWAREVER_KEY = "wifiFirmwareVer";
    /**
     * Tag used by every Log.d call in this class.
     */
    public static final String LOGCAT = "8888";
    protected static final String PRODUCT_KEY = "productKey";

    /**
     * Data-point identifiers as they appear as keys in received maps; their order matches
     * TuyaDeviceDataPoint and the array in getTuyaAttaIndexByName, and the key "112" has no
     * constant.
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
     * One constant per data-point key in the same order as the TUYA_KEY constants, so an ordinal
     * is both the position returned by getTuyaAttaIndexByName and the slot in bTuyaDataUpdate;
     * inserting or reordering entries here without changing that array shifts every mapping.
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
        Key_TUYA_KEY_trans_7
    }



    /**
     * The literal codes 8, 68 and 70 tested by isAskDynamicUpdate, isResetDefaultUpdate and
     * isAskDownloadAudioUpdate equal ASK_DYNAMIC_MAP_ACK, ResetToDefaultAck (0x44) and
     * READY_DOWNLOAD_AUDIO (0x46).
     */
    protected static final int SetPushLanguage = 0x41;
    protected static final int SetPushLanguageAck = 0x42;
    protected static final int ResetToDefault = 0x43;
    protected static final int ResetToDefaultAck = 0x44;

    protected static final int ASK_DYNAMIC_MAP = 0x07;
    protected static final int ASK_DYNAMIC_MAP_ACK = 0x08;
    protected static final int ASK_STRAT_DOWNLOAD_AUDIO = 0x45;
    protected static final int READY_DOWNLOAD_AUDIO = 0x46;

    /**
     * Values of data_status_work_state; that field starts at WORK_STATE_STOP (7) until a
     * work-state data point arrives.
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
     * Decoded values are overwritten by readTuyaDataPoint only when their key arrives, so they
     * hold the last value ever received, not just this message's.
     */
    public int data_status_robot_status;
    public int data_status_error_code;
    /**
     * Stored as the received number divided by 100; see the mopped-area case in readTuyaDataPoint.
     */
    public double data_status_mopped_area;
    public boolean data_remote_echo;
    public boolean data_remote_water;
    /**
     * First byte of the latest user-command payload or "binary" stream, read unsigned as 0..255,
     * or 0 when the payload is empty; clearAllDataFlag does not reset it.
     */
    int nReceiveUserCommand;
    public static final String KEY_BINARY = "binary";
    public byte[] data_initial_map_config;
    public byte[] data_user_command;
    public int data_status_trash_can;
    public int data_status_water_tank;
    /**
     * Static, so every instance shares the last stream received by any of them;
     * getDataFromReceiveDataMap overwrites it for each stream key it handles.
     */
    protected static byte[] data_user_command_binary;

    public int data_status_battery_level;
    public int data_status_this_work_hour;
    public byte[] data_status_docker_coordnate;
    public byte[] data_status_posture_batch;
    public byte[] data_status_audio_control;
    public byte[] data_status_hosting;
    public int data_status_total_work_hour;
    public byte[] data_silent_schedule;
    public String sdata_status_model = null;
    public String sdata_status_version = null;
    public String sdata_status_sn = null;
    /**
     * Starts at 10, equal to TASK_STOP, until a remote-task data point arrives.
     */
    public int data_remote_task = 10;
    public int data_ota_mcu;


    public byte[] data_mode_scheduling;

    public int data_mode_set_cleanability;
    public int data_mode_spray_level;
    public int data_mode_vacuum_level;
    public int data_mode_mopping_freq;

    public int data_mode_walk_speed;
    public int data_status_work_state = 7;
    /**
     * Stays -1 until a posture-batch payload of at least four bytes is decoded, which then gives a
     * value in 0..255.
     */
    public int nCombineDataSN = -1;
    /**
     * Big-endian 16-bit value built from posture-batch bytes 2 and 3, so it ranges over 0..65535.
     */
    public int nHeartKey = 0;
    public int nPushLanguage = 0;



    /**
     * Supplies the schema for each data-point key and receives a copy of the work state; it must
     * be set before a data-point map is handled, because both uses dereference it.
     */
    protected LEGEE mLEGEEDevice;

    /**
     * Values of data_remote_task.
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


    /**
     * One flag per TuyaDeviceDataPoint, indexed by ordinal and sized from the last constant,
     * giving 34 slots; a slot is set only for keys present in the current message.
     */
    boolean[] bTuyaDataUpdate = new boolean[TuyaDeviceDataPoint.Key_TUYA_KEY_trans_7.ordinal() + 1];
    boolean bAskStaticMapData = false;
    boolean bBinaryDataUpdate = false;
    boolean bDaynamicMapDataUpdate = false;
    boolean bRobotPositionDataUpdate = false;
    boolean bZoneMapDataUpdate = false;
    boolean bVoiceDataUpdate = false;
    boolean bRoomDataUpdate = false;
    boolean bCombineDataUpdate = false;
    boolean bLogDataUpdate = false;
    boolean bScheduleVoiceDataUpdate = false;
    /**
     * First byte of the latest hosting payload, read unsigned, or 0 for a null or empty payload;
     * compared by the hosting is...Update methods.
     */
    int nReceiveHostingCommand = 0;

    /**
     * Forwards each SDK callback to the matching protected method of this class, so subclasses
     * override those methods instead of registering their own listener.
     */
    public GizWifiDeviceListener gizWifiDeviceListener = new GizWifiDeviceListener() {
        @Override
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            Legee7Base.this.didSetSubscribe(result, device, isSubscribed);
        }

        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                   ConcurrentHashMap<String, Object> dataMap, int sn) {
            Legee7Base.this.didReceiveData(result, device, dataMap, sn);
        }

        @Override
        public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device,
                                       ConcurrentHashMap<String, String> hardwareInfo) {
            Legee7Base.this.didGetHardwareInfo(result, device, hardwareInfo);
        }

        @Override
        public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
            Legee7Base.this.didSetCustomInfo(result, device);
        }

        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            Legee7Base.this.didUpdateNetStatus(device, netStatus);
        }
    };



    /**
     * Resets every update flag but keeps the decoded values and the command bytes, so a subclass
     * reading flags after a message sees only what that message carried.
     */
    public void clearAllDataFlag()
    {

        Arrays.fill(bTuyaDataUpdate, false);
        bAskStaticMapData = false;
        bBinaryDataUpdate = false;
        bDaynamicMapDataUpdate = false;
        bRobotPositionDataUpdate = false;
        bZoneMapDataUpdate = false;
        bCombineDataUpdate = false;
        bLogDataUpdate = false;
        bVoiceDataUpdate = false;
        bRoomDataUpdate = false;
        bScheduleVoiceDataUpdate = false;
    }

    /**
     * Linear search of the key list, whose order mirrors TuyaDeviceDataPoint; for example "108" is
     * at position 14, the ordinal of Key_TUYA_KEY_status_work_state. Any key not in the list, such
     * as "112" or a stream name, gives -1.
     */
    int getTuyaAttaIndexByName(String dataName) {

        String[] TUYA_KEY_ARRAY = {"2", "3", "4", "5", "6", "16", "17", "101", "102",
                                   "103", "104", "105", "106", "107", "108", "109",
                                   "110", "111", "113", "114", "115", "116", "117",
                                   "118", "119", "120", "121", "122", "123", "124",
                                   "125", "126", "127", "128"};

        for (int i = 0; i < TUYA_KEY_ARRAY.length; i++) {
            if (dataName.equals(TUYA_KEY_ARRAY[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses the schema's property JSON, takes its "range" array and returns the position of the
     * received label in it, so an enum value travels on as an int. With range ["a","b","c"] and
     * value "b" the result is 1; a label not in the range gives -1.
     */
    int getValueFromeModelRange(SchemaBean TuyaSchemaBean, String value) {
        String parse = TuyaSchemaBean.getProperty();
        JSONObject RangeProperty = JSONObject.parseObject(parse);
        JSONArray RangeArray = (JSONArray) RangeProperty.get("range");
        for (int i = 0; i < RangeArray.size(); i++) {
            if (value.equals((String) RangeArray.get(i))) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Casts the value under dataKey to the type each data point carries and stores it. The caller
     * has already turned enum labels into Integer range positions and hex strings into byte[], so
     * a cast fails with ClassCastException when the schema type does not match the case. Keys
     * without a case, push control and zone mode, store nothing, though the caller still sets
     * their flag.
     */
    public void readTuyaDataPoint(TuyaDeviceDataPoint DatePoint, ConcurrentHashMap<String, Object> dataMap, String dataKey)
    {
        switch (DatePoint) {
            case Key_TUYA_KEY_remote_echo: {
                // Reads the fixed key rather than dataKey; the two are equal whenever this case is
                // reached from getDataFromReceiveDataMap.
                data_remote_echo = (boolean) dataMap.get(TUYA_KEY_remote_echo);
            }
            break;
            case Key_TUYA_KEY_remote_task: {
                data_remote_task = ((int) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_mode_set_cleanability: {
                data_mode_set_cleanability = (int) dataMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_robot_status: {
                data_status_robot_status = (int) dataMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_battery_level: {
                data_status_battery_level = ((int) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_status_mopped_area: {
                // The value may arrive as Integer or Double, and both are scaled by 1/100, so 1234
                // becomes 12.34.
                if(dataMap.get(dataKey) instanceof Integer) data_status_mopped_area = (int)dataMap.get(dataKey);
                else
                    data_status_mopped_area = (double)dataMap.get(dataKey);
                data_status_mopped_area /= 100.0;
            }
            break;
            case Key_TUYA_KEY_status_this_work_hour: {
                data_status_this_work_hour = ((int) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_remote_water: {
                data_remote_water = ((boolean) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_audio_control: {
                data_status_audio_control = (byte[]) dataMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_cleaning_parameter: {
                byte[] mValueBinary = (byte[]) dataMap.get(dataKey);
                // Applied only for at least four bytes, so a shorter payload keeps the previous
                // levels. Bytes are copied signed, so 0x80 would become -128.
                if (mValueBinary != null && mValueBinary.length >= 4) {
                    data_mode_spray_level = mValueBinary[0];
                    data_mode_vacuum_level = mValueBinary[1];
                    data_mode_mopping_freq = mValueBinary[2];
                    data_mode_walk_speed = mValueBinary[3];
                }
            }
            break;
            case Key_TUYA_KEY_mode_scheduling: {
                data_mode_scheduling = (byte[]) dataMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_mode_silent_schedule: {
                data_silent_schedule = (byte[]) dataMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_mode_device_info: {
                String mProductDate = (String) dataMap.get(dataKey);
                if (mProductDate != null) {
                    // Comma-separated fields: the first is the model and the second the version,
                    // and the fourth, when present, is the serial number; the third is never
                    // stored. With three fields the serial number keeps its old value, and any
                    // other field count leaves all three strings unchanged.
                    String[] mProductDateStr = mProductDate.split(",");
                    if (mProductDateStr.length == 4)
                    {
                        sdata_status_version = mProductDateStr[1];
                        sdata_status_model = mProductDateStr[0];
                        sdata_status_sn = mProductDateStr[3];
                    } else if (mProductDateStr.length == 3)
                    {
                        sdata_status_version = mProductDateStr[1];
                        sdata_status_model = mProductDateStr[0];
                    }
                }
            }
            break;
            case Key_TUYA_KEY_status_work_state: {
                data_status_work_state = (int) dataMap.get(dataKey);
                // Mirrored into the device object, which needs mLEGEEDevice to be non-null here.
                mLEGEEDevice.data_status_work_state = data_status_work_state;
            }
            break;
            case Key_TUYA_KEY_status_total_work_hour: {
                data_status_total_work_hour = ((int) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_status_hosting: {
                data_status_hosting = (byte[]) dataMap.get(dataKey);
                // Masking reads the byte unsigned, so 0xBC gives 188 rather than -68.
                nReceiveHostingCommand = (data_status_hosting != null && data_status_hosting.length >= 1)
                        ? (data_status_hosting[0] & 0xff) : 0;
            }
            break;
            case Key_TUYA_KEY_status_water_tank: {
                data_status_water_tank = ((int) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_status_trash_can: {
                data_status_trash_can = ((int) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_status_docker_coordnate: {
                data_status_docker_coordnate = ((byte[]) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_initial_map_config: {
                data_initial_map_config = (byte[]) dataMap.get(dataKey);
            }
            break;
            case Key_TUYA_KEY_status_error_code: {
                data_status_error_code = ((int) dataMap.get(dataKey));
            }
            break;
            case Key_TUYA_KEY_status_posture_batch: {
                data_status_posture_batch = (byte[]) dataMap.get(dataKey);
                // Needs four bytes, and shorter payloads keep the previous values. Bytes 2 and 3
                // form a big-endian number: 0x01 then 0x2C gives 256 + 44 = 300.
                if (data_status_posture_batch != null && data_status_posture_batch.length >= 4) {
                    nCombineDataSN = data_status_posture_batch[0] & 0xff;
                    nPushLanguage = data_status_posture_batch[1] & 0xff;
                    nHeartKey = ((data_status_posture_batch[2] & 0xff) << 8);
                    nHeartKey += (data_status_posture_batch[3] & 0xff);
                }
            }
            break;
            case Key_TUYA_KEY_user_command: {
                data_user_command = (byte[]) dataMap.get(dataKey);
                nReceiveUserCommand = (data_user_command != null && data_user_command.length >= 1)
                        ? (data_user_command[0] & 0xff) : 0;
            }
            break;
            case Key_TUYA_KEY_ota_mcu: {
                data_ota_mcu = (int) dataMap.get(dataKey);
                // Keeps only the low 8 bits, so 0x1FF becomes 255.
                data_ota_mcu &= 0xff;
            }
            break;
            case Key_TUYA_KEY_trans_0: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                // The first transfer packet goes to processFirstTrans; packets for keys 122 to 128
                // go to processTrans together with their number.
                processFirstTrans(dataMaptrans_0);
            }
            break;
            // the last digit of the key ("122".."128") is the packet number 2..8
            case Key_TUYA_KEY_trans_1: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                processTrans(dataMaptrans_0, TUYA_KEY_trans_1.charAt(2) - '0');
            }
            break;
            case Key_TUYA_KEY_trans_2: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                processTrans(dataMaptrans_0, TUYA_KEY_trans_2.charAt(2) - '0');
            }
            break;
            case Key_TUYA_KEY_trans_3: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                processTrans(dataMaptrans_0, TUYA_KEY_trans_3.charAt(2) - '0');
            }
            break;
            case Key_TUYA_KEY_trans_4: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                processTrans(dataMaptrans_0, TUYA_KEY_trans_4.charAt(2) - '0');
            }
            break;
            case Key_TUYA_KEY_trans_5: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                processTrans(dataMaptrans_0, TUYA_KEY_trans_5.charAt(2) - '0');
            }
            break;
            case Key_TUYA_KEY_trans_6: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                processTrans(dataMaptrans_0, TUYA_KEY_trans_6.charAt(2) - '0');
            }
            break;
            case Key_TUYA_KEY_trans_7: {
                byte[] dataMaptrans_0 = (byte[]) dataMap.get(dataKey);
                processTrans(dataMaptrans_0, TUYA_KEY_trans_7.charAt(2) - '0');
            }
            break;
            default:
                break;
        }
    }

    /**
     * Parses only successful callbacks; on any other result code the fields and flags keep their
     * state from the previous message, because clearAllDataFlag is not reached.
     */
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.d(LOGCAT, "LegeeBase::接收到数据");
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            getDataFromReceiveDataMap(dataMap);
        }
    }

    /**
     * Receives the decoded bytes of key "121" and does nothing in this class, so a subclass
     * override decides how they are used.
     */
    public void processFirstTrans(byte[] top_trans)
    {

    }
    /**
     * Receives the bytes of keys "122" to "128" with sn set to 2..8 and does nothing in this
     * class.
     */
    public void processTrans(byte[] top_trans,int sn)
    {

    }

    /**
     * Stream keys are tested in a fixed order and only the first one present is taken; in that
     * case no data-point key in the same map is decoded. Only the "binary" branch refreshes
     * nReceiveUserCommand.
     */
    protected void getDataFromReceiveDataMap(ConcurrentHashMap<String, Object> dataMap) {

        // Flags are cleared first so that each flag describes only this map.
        clearAllDataFlag();
        if (dataMap.get("binary") != null) {
            data_user_command_binary = (byte[]) dataMap.get("binary");
            // Unsigned first byte, or 0 for an empty stream; isCleanRecordHistoryUpdate tests it
            // together with bBinaryDataUpdate.
            nReceiveUserCommand = data_user_command_binary.length >= 1
                    ? (data_user_command_binary[0] & 0xff) : 0;
            bBinaryDataUpdate = true;
        } else if (dataMap.get("dynamic") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("dynamic");
            // Every stream branch also sets bBinaryDataUpdate, which is what
            // isAskEngineeringDataUpdate reports.
            bBinaryDataUpdate = true;
            bDaynamicMapDataUpdate = true;
        } else if (dataMap.get("Robot") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("Robot");
            bBinaryDataUpdate = true;
            bRobotPositionDataUpdate = true;
        } else if (dataMap.get("ZoneMap") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("ZoneMap");
            bBinaryDataUpdate = true;
            bZoneMapDataUpdate = true;
        } else if (dataMap.get("static") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("static");
            bBinaryDataUpdate = true;
            bAskStaticMapData = true;
        } else if (dataMap.get("LogData") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("LogData");
            bBinaryDataUpdate = true;
            bLogDataUpdate = true;
        } else if (dataMap.get("VoiceData") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("VoiceData");
            bBinaryDataUpdate = true;
            bVoiceDataUpdate = true;
        } else if (dataMap.get("RoomData") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("RoomData");
            bBinaryDataUpdate = true;
            bRoomDataUpdate = true;
        } else if (dataMap.get("CombineData") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("CombineData");
            bBinaryDataUpdate = true;
            bCombineDataUpdate = true;
        } else if (dataMap.get("ScheduleVoiceData") != null)
        {
            data_user_command_binary = (byte[]) dataMap.get("ScheduleVoiceData");
            bBinaryDataUpdate = true;
            bScheduleVoiceDataUpdate = true;
        } else if (dataMap != null) {
            // Data-point path: each key is mapped to its enum constant, converted according to the
            // schema type held by mLEGEEDevice, decoded, and then flagged.
            Set<String> KeySet = dataMap.keySet();
            for (String dataKey : KeySet) {
                int dataKeyIndex = getTuyaAttaIndexByName(dataKey);

                if (dataKeyIndex == -1)
                {
                    continue;
                }
                TuyaDeviceDataPoint mDatePoint = TuyaDeviceDataPoint.values()[dataKeyIndex];
                SchemaBean TuyaSchemaBean = mLEGEEDevice.getSchemaModelByID(dataKey);
                // A key without a schema is skipped; the other keys in the map are still
                // processed.
                if (TuyaSchemaBean == null) {
                    continue;
                }

                String mSchemaType = TuyaSchemaBean.getSchemaType();
                // Enum values arrive as labels and are replaced by their range position in a new
                // single-entry map, so readTuyaDataPoint sees an Integer.
                if (TextUtils.equals(mSchemaType, "enum")) {
                    int dataFromRange = getValueFromeModelRange(TuyaSchemaBean, (String) dataMap.get(dataKey));
                    ConcurrentHashMap<String, Object> mDate = new ConcurrentHashMap<String, Object>();
                    mDate.put(dataKey, dataFromRange);
                    readTuyaDataPoint(mDatePoint, mDate, dataKey);
                } else if (TextUtils.equals(mSchemaType, DataTypeEnum.RAW.getType())) {
                    // Raw values arrive as hex strings and are turned into bytes in a new
                    // single-entry map before decoding.
                    String sValue = (String) dataMap.get(dataKey);
                    Log.d(LOGCAT, "dataKey=" + dataKey + " sValue " + sValue);
                    ConcurrentHashMap<String, Object> mDate = new ConcurrentHashMap<String, Object>();
                    byte[] mValueBinary = HexStrUtils.hexStringToBytes(sValue);
                    mDate.put(dataKey, mValueBinary);
                    readTuyaDataPoint(mDatePoint, mDate, dataKey);

                } else if (TextUtils.equals(mSchemaType, "string")) {
                    Log.d(LOGCAT, "dataKey=" + dataKey + " sValue " + ((String) dataMap.get(dataKey)));
                    // String, bool and value types are passed through in the original map, so
                    // readTuyaDataPoint casts the received object directly.
                    readTuyaDataPoint(mDatePoint, dataMap, dataKey);
                }
                else if (TextUtils.equals(mSchemaType, "bool")) {
                    readTuyaDataPoint(mDatePoint, dataMap, dataKey);
                } else if (TextUtils.equals(mSchemaType, "value")) {
                    readTuyaDataPoint(mDatePoint, dataMap, dataKey);
                }
                else
                {
                    // Any other schema type is handled like raw: the hex string is turned into
                    // bytes.
                    String sValue = (String) dataMap.get(dataKey);
                    Log.d(LOGCAT, "dataKey=" + dataKey + " sValue " + sValue);
                    ConcurrentHashMap<String, Object> mDate = new ConcurrentHashMap<String, Object>();
                    byte[] mValueBinary = HexStrUtils.hexStringToBytes(sValue);
                    mDate.put(dataKey, mValueBinary);
                    readTuyaDataPoint(mDatePoint, mDate, dataKey);

                }
                // Set after decoding, so a key with no case in readTuyaDataPoint is still flagged.
                bTuyaDataUpdate[dataKeyIndex] = true;

            }

        }


    }

    /**
     * A Double format is turned into a DecimalFormat pattern through its toString. Any other
     * format object, including null, rounds to the nearest whole number with Math.round, so 2.5
     * gives "3" and -2.5 gives "-2".
     */
    protected String formatValue(double value, Object format) {
        String result;
        if (format instanceof Double) {
            DecimalFormat df = new DecimalFormat(format.toString());
            result = df.format(value);
        } else {
            result = Math.round(value) + "";
        }
        return result;
    }



    /**
     * Empty hook reached from gizWifiDeviceListener; a subclass override supplies the handling.
     */
    protected void didUpdateNetStatus(GizWifiDevice mDevice, GizWifiDeviceNetStatus netStatus) {
    }


    /**
     * Each is...Update method reads flags left by the last handled message; all return false right
     * after clearAllDataFlag.
     */
    public boolean isWorkStateUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_work_state.ordinal()];
    }

    /**
     * isVersionUpdate and isModelUpdate read the same device-info flag, because both strings come
     * from one payload.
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
     * True only when the current message carried a user-command payload whose first byte is 17;
     * isQueryStaticMapUpdate makes the identical test.
     */
    public boolean isUserComamndUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 17);
    }
    public boolean isGetCleanRecordStatusUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 23);
    }
    /**
     * Compares the hosting command byte, not the user-command byte; codes 62 and 60 are also
     * tested against the user-command byte by the methods that follow.
     */
    public boolean isHeartBeatHostingUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_hosting.ordinal()] && (nReceiveHostingCommand == 62);
    }
    public boolean isSetKeyHostingUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_hosting.ordinal()] && (nReceiveHostingCommand == 60);
    }
    public boolean isHeartBeatUserComamndUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 62);
    }

    public boolean isSetKeyUserComamndUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 60);
    }



    public boolean isOTAAskOffsetUserComamndUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 64);
    }



    /**
     * True for any stream key handled by getDataFromReceiveDataMap, whichever one it was.
     */
    public boolean isAskEngineeringDataUpdate() {
        return bBinaryDataUpdate;
    }

    /**
     * Combines the stream flag with the command byte, and only the "binary" stream refreshes that
     * byte.
     */
    public boolean isCleanRecordHistoryUpdate() {
        return bBinaryDataUpdate && (nReceiveUserCommand == 27);
    }

    /**
     * Set by the "static" stream key, not by a data point.
     */
    public boolean isAskStaticMapDataUpdate() {
        return bAskStaticMapData;
    }

    public boolean isInitialMapConfigUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_initial_map_config.ordinal()];
    }

    public boolean isDockerCoordnateUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_docker_coordnate.ordinal()];
    }

    public boolean isPostureBatchUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_posture_batch.ordinal()];

    }








    public boolean isModeSetCleanabilityUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_set_cleanability.ordinal()];
    }

    /**
     * The four level methods and isCleaningParameterUpdate share one flag, because all four values
     * come from one payload. The flag is set even when that payload is under four bytes and the
     * levels were left unchanged.
     */
    public boolean isModeSprayLevelUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }

    public boolean isModeVacuumlLevelUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }

    public boolean isModeMoppingFreqUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }

    public boolean isModeWalkSpeedUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];
    }


    public boolean isOTAMcuUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_ota_mcu.ordinal()];
    }



    public boolean isUserCommandUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()];
    }



    public boolean isStatusRobotStatusUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_robot_status.ordinal()];
    }

    public boolean isStatusErrorCodeUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_error_code.ordinal()];
    }






    public boolean isModeSchedulingUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_scheduling.ordinal()];
    }

    public boolean isStatusHostingUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_status_hosting.ordinal()];
    }

    public boolean isSilentSchedulingUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_mode_silent_schedule.ordinal()];
    }










    public boolean isAudioControlUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_audio_control.ordinal()];
    }

    public boolean isAskDownloadAudioUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 70);
    }



    /**
     * Reads the stored hosting payload again rather than nReceiveHostingCommand; the result is the
     * same unsigned first byte, or 0 when no payload is stored.
     */
    public int getHostingNum(){
        Log.d(LOGCAT,"getHostingNum");
        if(data_status_hosting == null || data_status_hosting.length == 0)
        {
            return 0;
        }
        int nCode = (data_status_hosting[0] & 0xff);
        Log.d(LOGCAT,"getHostingNum nCode="+nCode);
        return nCode;
    }

    public boolean isResetDefaultUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 68);
    }



    public boolean isCleaningParameterUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_cleaning_parameter.ordinal()];

    }


    /**
     * Set by the "dynamic" stream key.
     */
    public boolean isDynamicMapDataUpdate() {
        return bDaynamicMapDataUpdate;
    }


    public boolean isAskDynamicUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 8);
    }

    public boolean isQueryCurrentMapUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 74);
    }

    public boolean isSaveMapInfoUpdate() {
        // Codes above 127 can match only because nReceiveUserCommand is read unsigned; a signed
        // read of this byte would give -120 instead of 136.
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 136);
    }

    public boolean isAskAllMapInfoUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 134);
    }

    public boolean isAskZoneMapUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 72);
    }

    public boolean isAskZoneMapInfoUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 80);
    }

    public boolean isVirtualWallUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 130);
    }

    public boolean isForbiddenAreaUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 132);
    }

    public boolean isMapActionUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 138);
    }

    public boolean isSetDefaultRoomNameAndPushUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 147);
    }

    public boolean isQueryStaticMapUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 17);
    }

    /**
     * Each stream flag from here on reports one stream key of the last message; the else-if chain
     * makes at most one of them true at a time.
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

    /**
     * The remaining methods test further user-command codes in the same way as
     * isUserComamndUpdate, each against the single byte stored for the current message.
     */
    public boolean isAskVoiceFileInfoUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 88);
    }

    public boolean isAskVoiceObjInfoUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 144);
    }

    public boolean isVoiceActionUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 92);
    }

    public boolean isSendVoiceFileUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 90);
    }

    public boolean isSetRoomNameUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 140);
    }

    public boolean isSplitRoomUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 86);
    }

    public boolean isMergeRoomUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 84);
    }

    public boolean isSaveRoomUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 149);
    }

    public boolean isAskLogDataUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 76);
    }

    public boolean isAskScheduleVoiceObjInfoUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 151);
    }

    public boolean isScheduleVoiceActionUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 109);
    }

    public boolean isSendScheduleVoiceFileUpdate() {
        return bTuyaDataUpdate[TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()] && (nReceiveUserCommand == 153);
    }


    /**
     * Empty hooks reached from gizWifiDeviceListener, like didUpdateNetStatus; subclass overrides
     * supply the handling.
     */
    protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice mDevice,
                                      ConcurrentHashMap<String, String> hardwareInfo) {
    }

    protected void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice mDevice) {
    }

    protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
    }


    /**
     * Does nothing in this class.
     */
    public void myToast(String showToast) {
    }

}
