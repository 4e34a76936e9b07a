/*
 * Manages one Bluetooth LE device through the Ble library. It connects, checks that the device
 * reports the expected model, watches a heartbeat, sends fixed and checksummed commands, and turns
 * incoming frames into state changes and listener callbacks. connectCallback moves eltadorState
 * from connection through service discovery to the heartbeat check. Notifications are appended to
 * receiveData, drained by the processDataThread loop, reassembled by eltadorTransHeder and
 * dispatched by parserData. Progress timers drive model-query retries, and a 3-second heartbeat
 * timer disconnects a silent device. The model must be set (constructor, or createModel then
 * setModelBaseData) and bleDevice assigned before startDevice or doInitDevice.
 */
package tw.com.eltador.windowframework;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable per-device state that is touched from the main thread, from Timer threads and from
 * the parsing thread it starts. Only the receive buffer, the real-time log text, the progress
 * timer and the heartbeat timer start are guarded by locks; the other fields are read and written
 * directly.
 */
public class WindowEltador implements Serializable {
    public static final String ELTADOR_MODEL_FILE = "App_revealModel.txt";
    public static final String ELTADOR_MODEL_FILE_TEST = "App_revealModel.txt";

    public static final String ELTADOR_FUN_FILE = "Function_info.txt";
    public static final String ELTADOR_FUN_FILE_TEST = "Function_info_test.txt";
    public static final String ELTADOR_FUN_FILE_BUILDIN = "Function_info.txt";

    public static final String ELTADOR_S6_FUN_FILE = "S6Pro_Function_info.txt";
    public static final String ELTADOR_S6_FUN_FILE_TEST = "S6Pro_Function_info_test.txt";
    public static final String ELTADOR_S6_FUN_FILE_BUILDIN = "S6Pro_Function_info.txt";

    // Default audio list
    public static final String ELTADOR_AUDIO_LIST = "ELTADOR_Voice_List.txt";
    public static final String ELTADOR_AUDIO_LIST_TEST = "ELTADOR_Voice_List_Test.txt";
    public static final String ELTADOR_AUDIO_OTA = "eltador_ota_info.txt";
    public static final String ELTADOR_AUDIO_URL = "https://www.vendor.example/app_document/ELTADOR/AUDIO_OTA/";

    // R3 or 2S system information
    public static final String ELTADOR2S_FW_INFO_URL = "https://www.vendor.example/app_document/ELTADOR2S/";
    public static final String HOBOTR3_FW_INFO_URL = "https://www.vendor.example/app_document/HOBOTR3/";
    public static final String HOBOTR3_FW_INFO_FILE_NAME = "fw_info.txt";
    public static final String HOBOTR3_FW_INFO_FILE_NAME_TEST = "fw_info_test.txt";

    public static final String ELTADOR2S_AUDIO_LIST = "ELTADOR2S_Voice_List.txt";
    public static final String ELTADOR2S_AUDIO_LIST_TEST = "ELTADOR2S_Voice_List_Test.txt";
    public static final String HOBOTR3_AUDIO_LIST = "HOBOTR3_Voice_List.txt";
    public static final String HOBOTR3_AUDIO_LIST_TEST = "HOBOTR3_Voice_List_Test.txt";

    public static final String ELTADOR2S_UPGRADE_URL = "https://www.vendor.example/app_document/ELTADOR2S/FW_OTA/";
    public static final String ELTADOR2S_TEST_UPGRADE_URL = "https://www.vendor.example/app_document/ELTADOR2S/FW_OTA/";
    public static final String ELTADOR2S_FW_INFO_FILE_NAME = "fw_info.txt";
    public static final String ELTADOR2S_FW_INFO_FILE_NAME_TEST = "fw_info_test.txt";
    public static final String ELTADOR2S_UPGRADE_FILE = "eltador2s_ota_info.txt";
    public static final String ELTADOR2S_UPGRADE_FILE_TEST = "eltador2s_ota_info_test.txt";
    public static final String ELTADOR2S_AUDIO_OTA = "eltador2s_ota_info.txt";
    public static final String ELTADOR2S_AUDIO_URL = "https://www.vendor.example/app_document/ELTADOR2S/AUDIO_OTA/";

    public static final String HOBOTR3_UPGRADE_URL = "https://www.vendor.example/app_document/HOBOTR3/FW_OTA/";
    public static final String HOBOTR3_TEST_UPGRADE_URL = "https://www.vendor.example/app_document/HOBOTR3/FW_OTA/";
    public static final String HOBOTR3_UPGRADE_FILE = "hobotr3_ota_info.txt";
    public static final String HOBOTR3_UPGRADE_FILE_TEST = "hobotr3_ota_info_test.txt";
    public static final String HOBOTR3_AUDIO_OTA = "hobotr3_ota_info.txt";
    public static final String HOBOTR3_AUDIO_URL = "https://www.vendor.example/app_document/HOBOTR3/AUDIO_OTA/";

    // 2S model
    public static final String ELTADOR_2S_MODEL_NMAE = "2S";

    // S5Pro model
    public static final String ELTADOR_S5PRO_MODEL_NMAE = "S5Pro";

    public static final String HOBOTS5PRO_AUDIO_LIST = "HOBOTS5Pro_Voice_List.txt";
    public static final String HOBOTS5PRO_AUDIO_LIST_TEST = "HOBOTS5Pro_Voice_List_Test.txt";
    public static final String HOBOTS5PRO_AUDIO_OTA = "hobots5pro_ota_info.txt";
    public static final String HOBOTS5PRO_AUDIO_URL = "https://www.vendor.example/app_document/HOBOTS5Pro/AUDIO_OTA/";

    public static final String HOBOTS5PRO_FW_INFO_URL = "https://www.vendor.example/app_document/HOBOTS5Pro/";
    public static final String HOBOTS5PRO_FW_INFO_FILE_NAME = "fw_info.txt";
    public static final String HOBOTS5PRO_FW_INFO_FILE_NAME_TEST = "fw_info_test.txt";

    // UPGRADE FW
    public static final String HOBOTS5PRO_TEST_UPGRADE_URL = "https://www.vendor.example/app_document/HOBOTS5Pro/FW_OTA/";
    public static final String HOBOTS5PRO_UPGRADE_URL = "https://www.vendor.example/app_document/HOBOTS5Pro/FW_OTA/";
    public static final String HOBOTS5PRO_UPGRADE_FILE = "hobots5pro_ota_info.txt";
    public static final String HOBOTS5PRO_UPGRADE_FILE_TEST = "hobots5pro_ota_info_test.txt";

    // R3 model
    public static final String ELTADOR_R3_MODEL_NMAE = "R3";

    // S6Pro Model
    public static final String ELTADOR_S6PRO_MODEL_NMAE = "S6Pro";

    public static final String HOBOTS6PRO_AUDIO_LIST = "HOBOTS6Pro_Voice_List.txt";
    public static final String HOBOTS6PRO_AUDIO_LIST_TEST = "HOBOTS6Pro_Voice_List_Test.txt";
    public static final String HOBOTS6PRO_AUDIO_OTA = "hobots6pro_ota_info.txt";
    public static final String HOBOTS6PRO_AUDIO_URL = "https://www.vendor.example/app_document/HOBOTS6Pro/AUDIO_OTA/";

    public static final String HOBOTS6PRO_FW_INFO_URL = "https://www.vendor.example/app_document/HOBOTS6Pro/";
    public static final String HOBOTS6PRO_FW_INFO_FILE_NAME = "fw_info.txt";
    public static final String HOBOTS6PRO_FW_INFO_FILE_NAME_TEST = "fw_info_test.txt";

    // fw upgrade
    public static final String HOBOTS6PRO_TEST_UPGRADE_URL = "https://www.vendor.example/app_document/HOBOTS6Pro/FW_OTA/";
    public static final String HOBOTS6PRO_UPGRADE_URL = "https://www.vendor.example/app_document/HOBOTS6Pro/FW_OTA/";
    public static final String HOBOTS6PRO_UPGRADE_FILE = "hobots6pro_ota_info.txt";
    public static final String HOBOTS6PRO_UPGRADE_FILE_TEST = "hobots6pro_ota_info_test.txt";

    // S6 Special data
    public static final String ELTADOR_S6_FunData = "S6_FunData";

    // old models 198 288 298
    public static final String ELTADOR_198_MODEL_NMAE = "198";
    public static final String ELTADOR_288_MODEL_NMAE = "288";
    public static final String ELTADOR_298_MODEL_NMAE = "298";
    public static final String ELTADOR_388_MODEL_NMAE = "388";
    public static final String ELTADOR_368_MODEL_NMAE = "368";
    public String name;
    public String macAddress;
    public String modal;
    public BleDevice bleDevice;

    public static final String LOGCAT = "WindowEltador";
    public static final String DEVICE_TO_APP_COMMAND = "55BB";
    boolean bReceiveDataUpdate = false;
    public static final String APP_TO_DEVICE_COMMAND = "55AA";
    /**
     * Four-byte command codes, written as hex, that sendNewCommand wraps in a new-format frame.
     * getCommandType matches incoming text against them as prefixes, and the INT_ constants
     * further down carry the same codes as numbers for the switch in parserNewFormatCommandData.
     */
    public static final String Read_Eltador_Model_COMMAND = "10000000";
    public static final String Reset_To_default_COMMAND = "100F0000";
    public static final String Get_Audio_Control_COMMAND = "20000000";
    public static final String Set_Audio_Control_COMMAND = "20020000";
    public static final String Get_Audio_List_COMMAND = "20010000";

    /**
     * Prefixes of old-format frames from the device, tested with startsWith in parserData. The
     * heartbeats share their first four hex characters with the job notices, but each is matched
     * on all six, so "534001" is never taken for a heartbeat.
     */
    public static final String CALL_BACK_COMMAND = "534000";
    public static final String CLEAN_JOB_FINISHED = "534001";
    public static final String CLEAN_JOB_STOP = "534003";
    public static final String POWER_CABLE_DISCONNECTED = "534002";
    public static final String NEW_HEART_BEAT = "53403F";
    public static final String OLD_HEART_BEAT = "53400F";
    public static final String STATUS_DATA = "5350";
    public static final String OLD_MODEL_DETECT_COMMAND = "53F1";
    public static final String OLD_MODEL_FW_VER_COMMAND = "53F0";

    /**
     * Numeric twins of the string prefixes above, for code that compares parsed integers instead
     * of hex text.
     */
    public static final int INT_NEW_HEART_BEAT = 0x53403F;
    public static final int INT_OLD_HEART_BEAT = 0x53400F;
    public static final int INT_OLD_MODEL_DETECT_COMMAND = 0x53F1;

    public static final int ELTADOR_REAL_TIME_LOG_UPLOAD_ACK = 0x97;
    public static final int ELTADOR_SERVER_LOG_UPLOAD_ACK_OFFSET = 0x96;
    public static final int ELTADOR_VF_LOG_UPLOAD_ACK_OFFSET = 0x95;
    public static final int ELTADOR_CREATE_VOICE_UPLOAD_ACK_OFFSET = 0x94;

    public static final int ELTADOR_MAX_PACKET = 1044;

    // Audio download
    public static final int ELTADOR_AUDIO_OTA_MCU_ACK_FLASH_FAIL = 0x8a;
    public static final int ELTADOR_AUDIO_OTA_MCU_ACK_OFFSET = 0x8d;
    public static final int ELTADOR_AUDIO_OTA_MCU_WRITE_FLASH_DONE = 0x90;

    // FW download
    public static final int ELTADOR_FW_OTA_MCU_ACK_OFFSET = 0x98;
    public static final int ELTADOR_FW_OTA_MCU_ACK_FLASH_FAIL = 0x99;
    public static final int ELTADOR_FW_OTA_MCU_WRITE_FLASH_DONE = 0x9a;

    // Voice create download
    public static final int ELTADOR_CREATE_VOICE_OTA_MCU_ACK_FLASH_FAIL = 0x92;
    public static final int ELTADOR_CREATE_VOICE_OTA_MCU_ACK_OFFSET = 0x91;
    public static final int ELTADOR_CREATE_VOICE_OTA_MCU_WRITE_FLASH_DONE = 0x93;

    public static final int ELTADOR_OTA_MAX_PACKET = 1044;

    /**
     * Model_FFFF is what getEltadorModel returns for any unrecognised old-format reply.
     */
    public enum EltadorModel {
        /**
         * getDeviceModelbyString yields Model_UNKNOW for any name it does not match.
         * getModelString and getFullModelString return an empty string for both Model_UNKNOW and
         * Model_FFFF, and setModelBaseData treats both like the old series.
         */
        Model_R3, Model_388, Model_368, Model_198, Model_2S, Model_298, Model_288, Model_S5PRO, Model_S6PRO, Model_FFFF, Model_UNKNOW
    }

    public String voiceRevision;
    public boolean bCircleDevice;
    public EltadorModel eltadorModel;
    public String hardwareVersion;
    public String hardwareModal;
    public String workMode;
    /**
     * Central state shared by every path in the class: connectCallback, the heartbeat parser, the
     * model-reply parsers and the timeout handlers all branch on it. A reply is accepted only in
     * the state its query set.
     */
    public Eltador_State eltadorState;
    Eltador_Device_Mode_State deviceMode = Eltador_Device_Mode_State.Eltador_Device_Not_Yet;
    public Eltador_Fail_State eltadorFailState = Eltador_Fail_State.Eltador_None_Fail;
    public Eltador_Auto_Mode eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
    public String languageCode;

    public boolean isShowingPowerFaultAlert = false;

    /**
     * Delay in milliseconds for the next progress timer. showProgress and showProgressText store
     * it, and doShowProgress reads it when it schedules hideProgressTimer.
     */
    int nProgressTimeOut = 0;
    Timer hideProgressTimer = null;
    boolean bTimerIsSchedule = false;

    /**
     * Counts timeouts of the current model query. With nMaxRetryCount at 2, a query goes out three
     * times: the first send, then retries after timeouts 1 and 2. Timeout 3 makes nGetMapRetry 3,
     * which exceeds 2 and ends in processDeviceNoResponse. Callers reset it to 0 before the first
     * send.
     */
    int nGetMapRetry = 0;
    int nMaxRetryCount = 2;

    /**
     * Replaced by the Ble instance passed to connectDevice, startDevice or disconnectDevice, so
     * later writes and connects use whichever instance the caller last supplied.
     */
    public Ble<BleDevice> ble = Ble.getInstance(); //负责ble操作
    boolean bPeripheralConnected = false;

    /**
     * Reassembles notification bytes into whole frames for the parsing loop. deviceConnected
     * resets it on every new link.
     */
    EltadorTransHeder eltadorTransHeder = new EltadorTransHeder();

    public enum ELTADOR_REMOTE_TASK {
        ELTADOR_TASK_NONE, ELTADOR_TASK_FORWARD, ELTADOR_TASK_BACKWARD, ELTADOR_TASK_LEFT, ELTADOR_TASK_RIGHT, ELTADOR_TASK_STOP, ELTADOR_TASK_AUTO_TOP, ELTADOR_TASK_AUTO_LEFT, ELTADOR_TASK_AUTO_RIGHT
    }

    // constant and enum
    public enum Eltador_State {
        /**
         * Normal progression: Init, Waiting_Connect, Discover_Services, Discover_Characteristics,
         * Check_HeartBeat, one of the Check_Hardware_Modal states, possibly
         * Check_Old_FW_Ver_Command, then Init_Done or Init_Fail. Disconnect and
         * Check_HeartBeat_Break steer how connectCallback handles a dropped link.
         */
        Eltador_None, Eltador_Init, Eltador_Waiting_Connect, Eltador_Connect, Eltador_Discover_Services, Eltador_Discover_Characteristics, Eltador_Check_HeartBeat, Eltador_Check_Hardware_Modal_Old_Command, Eltador_Check_Old_FW_Ver_Command, Eltador_Check_Hardware_Modal_New_Command, Eltador_Check_Hardware_Match_Success, Eltador_Check_HeartBeat_Break, Eltador_Disconnect, Eltador_Init_Fail, Eltador_Init_Done
    }

    public enum Eltador_Device_Mode_State {
        Eltador_Device_Not_Yet, Eltador_Device_Enter_Foreground, Eltador_Device_Check_Enterbackground, Eltador_Device_Enter_Background
    }

    protected ELTADORDeviceListener mListener = null;
    public EltadorMsgListener mMsgListener = null;

    public enum Eltador_Fail_State {
        /**
         * Init_Fail comes with one of these reasons. Ble_Power_Off is set when Bluetooth is off at
         * init, Found_Device_Fail when there is no bleDevice, and Connect_Fail from
         * onConnectFailed. Check_Hardware_Match_Fail is set when a model query times out or
         * mismatches, and Check_HeartBeat_Fail when the heartbeat kind does not fit the model.
         */
        Eltador_None_Fail, Eltador_Ble_Power_Off, Eltador_Found_Device_Fail, Eltador_Check_Hardware_Match_Fail, Eltador_Check_HeartBeat_Break_Fail, Eltador_Connect_Fail, Eltador_Check_HeartBeat_Fail
    }

    public enum Eltador_Auto_Mode {
        Eltador_Auto_None, Eltador_Auto_Left, Eltador_Auto_Right, Eltador_Auto_Top
    }

    protected enum ActionKey {
        /**
         * Each constant's ordinal travels as Message.what, and handleMessage turns it back with
         * values(), so sender and receiver stay consistent even if the constants are reordered.
         */
        SHOW_PROGRESS, HIDE_PROGRESS, RECONNECT_DEVICE, SEND_ALL_DEVICE_INFO_UPDATA, SEND_UPDATE_TO_DELEGATE
    }

    String sProgressText = "";
    public boolean bCheckHardwareModelFinish, bCheckHardwareModelSuccess;
    /**
     * Set by any heartbeat or new-format frame and cleared on every heartbeat timer tick. A tick
     * that finds it still false disconnects the device.
     */
    boolean bHeartBeatUpdate = false;

    int nHeartBeatNoResponseCount = 0;
    Timer heartBeatTimer = null;
    /**
     * Volatile so the parsing thread sees the stop request that stopProcessThread writes from
     * another thread.
     */
    public volatile boolean bStopProcessData = false;

    // Runs UI-related actions on the thread that created this object
    Handler handler = new Handler() {
        // Dispatches work posted from the parsing thread, Timer threads and BLE callbacks. Every
        // sendEmptyMessage in this class passes an ActionKey ordinal, so the values() lookup below
        // stays in range.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionKey key = ActionKey.values()[msg.what];
            switch (key) {
                case SHOW_PROGRESS:
                    doShowProgress();
                    break;
                case HIDE_PROGRESS:
                    Log.d(LOGCAT, " HIDE_PROGRESS==>doHideProgress");
                    doHideProgress();
                    break;
                case RECONNECT_DEVICE:
                    // Reconnects requested by connectCallback are posted here, so the next connect
                    // attempt starts after the callback that reported the drop has returned.
                    processReconnect();
                    break;
                case SEND_UPDATE_TO_DELEGATE:
                    sendUpdateToDelegate();
                    break;
                case SEND_ALL_DEVICE_INFO_UPDATA:
                    sendAllDeviceStatus();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Leaves eltadorModel null. createModel and then setModelBaseData must run before anything
     * that switches on the model, such as setModelBaseData itself or isNewHeartBeatModal.
     */
    WindowEltador() {
        initData();
    }

    /**
     * modal comes from getModelString, so Model_FFFF or Model_UNKNOW leave it empty, and isCircle,
     * run by setModelBaseData, then returns false.
     */
    WindowEltador(EltadorModel hModel) {
        eltadorModel = hModel;
        modal = WindowEltador.getModelString(hModel);
        initData();
        setModelBaseData();
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModal() {
        return modal;
    }

    /**
     * Returns false when macAddress is null; mac itself must be non-null.
     */
    public boolean isYour(String mac) {
        return mac.equals(macAddress);
    }

    /**
     * Substring test on modal, so "ELTADOR-R3" and "R3" both count. modal must be non-null.
     */
    public boolean isCircle() {
        if (modal.contains("R3"))
            return true;
        if (modal.contains("388"))
            return true;
        if (modal.contains("368"))
            return true;
        if (modal.contains("198"))
            return true;
        return false;
    }

    public void setListener(ELTADORDeviceListener mListener) {
        this.mListener = mListener;
    }

    /**
     * True while doMatchInitDevice's check-only flow runs. It routes heartbeat results, model
     * replies and failures to matchDeviceSuccess or matchDeviceFail instead of Init_Done or
     * Init_Fail notifications to the listener.
     */
    public boolean bDoMatch;

    /**
     * Resets per-connection results and alert flags. It keeps the model, name, address, bleDevice
     * and the support flags from setModelBaseData. gattServices gets a fresh list, so services
     * found on earlier links are dropped.
     */
    public void initData() {
        bDoMatch = false;
        hardwareVersion = null;
        hardwareModal = null;
        voiceRevision = null;
        workMode = null;
        bHeartbeatIsNewVersion = false;
        bHeartbeatCheckOK = false;
        bCheckHardwareModelFinish = false;
        bCheckHardwareModelSuccess = false;
        eltadorFailState = Eltador_Fail_State.Eltador_None_Fail;
        eltadorState = Eltador_State.Eltador_None;
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        languageCode = "";
        isShowingPowerFaultAlert = false;
        isShowingJobStateChange = false;
        nProgressTimeOut = 0;
        nMaxRetryCount = 2;
        nGetMapRetry = 0;
        bStartDevice = false;
        gattServices = new ArrayList<>();
    }

    // Download Audio List txt
    public String sAUDIOURL = null;
    public String sAudioOTAFileName = null;
    public String sListFileName = null;
    public String sListFileNameTest = null;

    // FW information file
    public String sFWInfoURL = null;
    public String sFWInfoFileName = null;
    public String sFWInfoFileNameTest = null;

    // FW Upgrade file
    public String sFWUpgradeURL = null;
    public String sFWUpgradeURLTest = null;
    public String sFWUpgradeInfoFileName = null;
    public String sFWUpgradeInfoFileNameTest = null;

    public String sHelpURL = null;
    public String sPDFURL = null;
    /**
     * Filled from the FW-Version, FW-Version-Test and FW-Version-S keys by
     * DownloadAppInfoTask.onPostExecute, and left as they were when the download or JSON parsing
     * fails.
     */
    public String sFWVersion = null;
    public String sTestFWVersion = null;
    public String sSuggestFWVersion = null;

    /**
     * When true, DownloadAppInfoTask.onPostExecute drops its result and leaves the progress timer
     * alone. startDownloadFWInfo clears it before each download.
     */
    public boolean bServerTimeout = false;

    /**
     * Audio locations start at the generic constants and are replaced per model. Only R3, 2S,
     * S5Pro and S6Pro set FW info and upgrade locations; other models keep whatever those fields
     * held, which is null after construction. bSupportAudio and bSupportSoak are only set to true
     * here, never back to false.
     */
    public void setModelBaseData() {
        sAUDIOURL = ELTADOR_AUDIO_URL;
        sAudioOTAFileName = ELTADOR_AUDIO_OTA;
        sListFileName = ELTADOR_AUDIO_LIST;
        sListFileNameTest = ELTADOR_AUDIO_LIST_TEST;

        switch (eltadorModel) {
            case Model_R3:
                bSupportAudio = true;
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = true;
                bSupportSpray = true;
                bSupportWater = true;
                bSupportSoak = true;
                sAUDIOURL = HOBOTR3_AUDIO_URL;
                sAudioOTAFileName = HOBOTR3_AUDIO_OTA;
                sListFileName = HOBOTR3_AUDIO_LIST;
                sListFileNameTest = HOBOTR3_AUDIO_LIST_TEST;

                sFWInfoURL = HOBOTR3_FW_INFO_URL;
                sFWInfoFileName = HOBOTR3_FW_INFO_FILE_NAME;
                sFWInfoFileNameTest = HOBOTR3_FW_INFO_FILE_NAME_TEST;

                sFWUpgradeURL = HOBOTR3_UPGRADE_URL;
                sFWUpgradeURLTest = HOBOTR3_TEST_UPGRADE_URL;
                sFWUpgradeInfoFileName = HOBOTR3_UPGRADE_FILE;
                sFWUpgradeInfoFileNameTest = HOBOTR3_UPGRADE_FILE_TEST;
                break;
            case Model_388:
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray = true;
                bSupportWater = true;
                break;
            case Model_368:
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray = false;
                bSupportWater = false;
                break;
            case Model_2S:
                bSupportAudio = true;
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = true;
                bSupportSpray = true;
                bSupportWater = true;
                sAUDIOURL = ELTADOR2S_AUDIO_URL;
                sAudioOTAFileName = ELTADOR2S_AUDIO_OTA;
                sListFileName = ELTADOR2S_AUDIO_LIST;
                sListFileNameTest = ELTADOR2S_AUDIO_LIST_TEST;

                sFWInfoURL = ELTADOR2S_FW_INFO_URL;
                sFWInfoFileName = ELTADOR2S_FW_INFO_FILE_NAME;
                sFWInfoFileNameTest = ELTADOR2S_FW_INFO_FILE_NAME_TEST;

                sFWUpgradeURL = ELTADOR2S_UPGRADE_URL;
                sFWUpgradeURLTest = ELTADOR2S_TEST_UPGRADE_URL;
                sFWUpgradeInfoFileName = ELTADOR2S_UPGRADE_FILE;
                sFWUpgradeInfoFileNameTest = ELTADOR2S_UPGRADE_FILE_TEST;
                break;

            case Model_S5PRO:
                bSupportAudio = true;
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = true;
                bSupportSpray = true;
                bSupportWater = true;
                bSupportSoak = true;
                sAUDIOURL = HOBOTS5PRO_AUDIO_URL;
                sAudioOTAFileName = HOBOTS5PRO_AUDIO_OTA;
                sListFileName = HOBOTS5PRO_AUDIO_LIST;
                sListFileNameTest = HOBOTS5PRO_AUDIO_LIST_TEST;

                sFWInfoURL = HOBOTS5PRO_FW_INFO_URL;
                sFWInfoFileName = HOBOTS5PRO_FW_INFO_FILE_NAME;
                sFWInfoFileNameTest = HOBOTS5PRO_FW_INFO_FILE_NAME_TEST;

                sFWUpgradeURL = HOBOTS5PRO_UPGRADE_URL;
                sFWUpgradeURLTest = HOBOTS5PRO_TEST_UPGRADE_URL;
                sFWUpgradeInfoFileName = HOBOTS5PRO_UPGRADE_FILE;
                sFWUpgradeInfoFileNameTest = HOBOTS5PRO_UPGRADE_FILE_TEST;
                break;
            case Model_S6PRO:
                bSupportAudio = true;
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = true;
                bSupportSpray = true;
                bSupportWater = true;
                bSupportSoak = true;
                sAUDIOURL = HOBOTS6PRO_AUDIO_URL;
                sAudioOTAFileName = HOBOTS6PRO_AUDIO_OTA;
                sListFileName = HOBOTS6PRO_AUDIO_LIST;
                sListFileNameTest = HOBOTS6PRO_AUDIO_LIST_TEST;

                sFWInfoURL = HOBOTS6PRO_FW_INFO_URL;
                sFWInfoFileName = HOBOTS6PRO_FW_INFO_FILE_NAME;
                sFWInfoFileNameTest = HOBOTS6PRO_FW_INFO_FILE_NAME_TEST;

                sFWUpgradeURL = HOBOTS6PRO_UPGRADE_URL;
                sFWUpgradeURLTest = HOBOTS6PRO_TEST_UPGRADE_URL;
                sFWUpgradeInfoFileName = HOBOTS6PRO_UPGRADE_FILE;
                sFWUpgradeInfoFileNameTest = HOBOTS6PRO_UPGRADE_FILE_TEST;
                break;
            // 198 and 288 share one branch; 298 differs from them only in supporting water.
            case Model_198:
            case Model_288:
                // old series
                bSupportNewHeartbeat = false;
                bSupportHardwareModelInfo = false;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray = false;
                bSupportWater = false;
                break;
            case Model_298:
                // old series
                bSupportNewHeartbeat = false;
                bSupportHardwareModelInfo = false;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray = false;
                bSupportWater = true;
                break;
            // Reached by Model_FFFF and Model_UNKNOW. With both heartbeat and model-info support
            // off, doHeartbeatNormalCheck sends no model query for them and goes straight to
            // Init_Done.
            default:
                // old series
                bSupportNewHeartbeat = false;
                bSupportHardwareModelInfo = false;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray = false;
                bSupportWater = false;
                break;
        }
        // Cached from modal once the model is known; the animation getters use it to pick round or
        // square clips.
        bCircleDevice = isCircle();
    }

    /**
     * Removes "ELTADOR" anywhere in the name. For example, "HOBOTR3" becomes "R3", while "ELTADOR-R3"
     * becomes "-R3", which maps to Model_UNKNOW.
     */
    public void createModel() {
        if (modal != null) {
            if (modal.contains("ELTADOR")) {
                modal = modal.replace("ELTADOR", "");
            }
        }
        // create model
        eltadorModel = getDeviceModelbyString(modal);
    }

    /**
     * For each of the nine named models, getDeviceModelbyString(getModelString(m)) gives m back,
     * so these short names round-trip.
     */
    public static String getModelString(EltadorModel hModel) {
        String modelString = "";

        switch (hModel) {
            case Model_R3:
                modelString = ELTADOR_R3_MODEL_NMAE;
                break;
            case Model_388:
                modelString = ELTADOR_388_MODEL_NMAE;
                break;
            case Model_368:
                modelString = ELTADOR_368_MODEL_NMAE;
                break;
            case Model_2S:
                modelString = ELTADOR_2S_MODEL_NMAE;
                break;
            case Model_S5PRO:
                modelString = ELTADOR_S5PRO_MODEL_NMAE;
                break;
            case Model_S6PRO:
                modelString = ELTADOR_S6PRO_MODEL_NMAE;
                break;
            case Model_198:
                modelString = ELTADOR_198_MODEL_NMAE;
                break;
            case Model_288:
                modelString = ELTADOR_288_MODEL_NMAE;
                break;
            case Model_298:
                modelString = ELTADOR_298_MODEL_NMAE;
                break;
            default:
                modelString = "";
                break;
        }
        return modelString;
    }

    /**
     * Display names only. S5 Pro and S6 Pro contain a space here that the short names lack.
     */
    public static String getFullModelString(EltadorModel hModel) {
        String modelString = "";

        switch (hModel) {
            case Model_R3:
                modelString = "ELTADOR-R3";
                break;
            case Model_388:
                modelString = "ELTADOR-388";
                break;
            case Model_368:
                modelString = "ELTADOR-368";
                break;
            case Model_2S:
                modelString = "ELTADOR-2S";
                break;
            case Model_S5PRO:
                modelString = "ELTADOR-S5 Pro";
                break;
            case Model_S6PRO:
                modelString = "ELTADOR-S6 Pro";
                break;
            case Model_198:
                modelString = "ELTADOR-198";
                break;
            case Model_288:
                modelString = "ELTADOR-288";
                break;
            case Model_298:
                modelString = "ELTADOR-298";
                break;
            default:
                modelString = "";
                break;
        }
        return modelString;
    }

    /**
     * Case-insensitive exact comparison: "r3" gives Model_R3, while "R3 " or "HOBOTR3" give
     * Model_UNKNOW. sModel must be non-null. Because every test is exact, the order of the checks
     * does not change any result.
     */
    public static EltadorModel getDeviceModelbyString(String sModel) {
        if (sModel.compareToIgnoreCase(ELTADOR_R3_MODEL_NMAE) == 0) {
            return EltadorModel.Model_R3;
        }

        if (sModel.compareToIgnoreCase(ELTADOR_388_MODEL_NMAE) == 0) {
            return EltadorModel.Model_388;
        }
        if (sModel.compareToIgnoreCase(ELTADOR_368_MODEL_NMAE) == 0) {
            return EltadorModel.Model_368;
        }

        if (sModel.compareToIgnoreCase(ELTADOR_198_MODEL_NMAE) == 0) {
            return EltadorModel.Model_198;
        }

        if (sModel.compareToIgnoreCase(ELTADOR_2S_MODEL_NMAE) == 0) {
            return EltadorModel.Model_2S;
        }

        if (sModel.compareToIgnoreCase(ELTADOR_S6PRO_MODEL_NMAE) == 0) {
            return EltadorModel.Model_S6PRO;
        }
        if (sModel.compareToIgnoreCase(ELTADOR_S5PRO_MODEL_NMAE) == 0) {
            return EltadorModel.Model_S5PRO;
        }

        if (sModel.compareToIgnoreCase(ELTADOR_298_MODEL_NMAE) == 0) {
            return EltadorModel.Model_298;
        }

        if (sModel.compareToIgnoreCase(ELTADOR_288_MODEL_NMAE) == 0) {
            return EltadorModel.Model_288;
        }
        return EltadorModel.Model_UNKNOW;

    }

    /**
     * Polled by the caller during the doMatchInitDevice flow. It becomes true once
     * matchDeviceSuccess or matchDeviceFail runs, and isMatchDeviceSuccess then tells which.
     */
    public boolean isCheckDeviceFinish() {
        return bCheckHardwareModelFinish;
    }

    public boolean isMatchDeviceSuccess() {
        return bCheckHardwareModelSuccess;
    }

    public boolean bSupportSpray;
    public boolean bSupportWater;

    /**
     * connectCallback receives every later connection change for this object. With no bleDevice
     * nothing is attempted, and eltadorState stays where the caller left it.
     */
    public void connectDevice(Ble<BleDevice> ble_) {
        Log.d(LOGCAT, "connectDevice");
        ble = ble_;
        if (bleDevice == null) {
            return;
        }
        ble.connect(bleDevice, connectCallback);
    }

    /**
     * Resetting eltadorTransHeder drops any partial frame from an earlier link, so it cannot be
     * joined to bytes from the new one.
     */
    public void deviceConnected() {
        bPeripheralConnected = true;
        eltadorTransHeder.resetData();
        eltadorState = Eltador_State.Eltador_Discover_Services;
    }

    /**
     * Stops the parsing loop and the heartbeat timer before bleDevice is cleared, so neither acts
     * on a device that is gone. bStartDevice stays true, so isNeedScanDevice returns true
     * afterwards, and a later updateDeviceState with a found device runs doInitDevice again.
     */
    public void handleDisconnection() {
        bPeripheralConnected = false;

        // stop thread
        Log.d(LOGCAT, "A45+ handleDisconnection stopProcessThread");
        stopProcessThread();
        stopCheckHeartbeat();
        eltadorState = Eltador_State.Eltador_Disconnect;
        bleDevice = null;
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        bStartWorking = false;
        ble.cancelCallback(connectCallback);
        updateStateToDelegate();
    }

    /**
     * Called only from onConnectFailed, and only while eltadorState is Eltador_Connect.
     */
    public void didFailToConnect() {
        bPeripheralConnected = false;
        eltadorState = Eltador_State.Eltador_Init_Fail;
        eltadorFailState = Eltador_Fail_State.Eltador_Connect_Fail;
        bleDevice = null;
        ble.cancelCallback(connectCallback);
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        updateStateToDelegate();
    }

    /**
     * True from a successful doInitDevice or doMatchInitDevice start until stopDevice.
     * connectCallback uses it to decide whether a disconnect is unexpected (reconnect or
     * handleDisconnection) or a requested stop.
     */
    boolean bStartDevice = false;
    int nRetryConnectCount = 0;

    /**
     * The count rises before the test, so from 0 the first two calls reconnect (counts 1 and 2)
     * and the third, at count 3, gives up. A successful connection in connectCallback resets the
     * count to 0.
     */
    public void processReconnect() {
        Log.d(LOGCAT, "重新連接 processReconnect nRetryConnectCount=" + nRetryConnectCount);
        nRetryConnectCount++;
        if (nRetryConnectCount >= 3) {
            // In match mode the failure goes through matchDeviceFail so the polling caller sees
            // isCheckDeviceFinish; otherwise handleDisconnection tells the listener the device is
            // disconnected.
            if (bDoMatch) {
                Log.d(LOGCAT, "bDoMatch 重新連接 processReconnect nRetryConnectCount>=3");
                matchDeviceFail();
            } else {
                Log.d(LOGCAT, "重新連接 processReconnect nRetryConnectCount>=3");
                bleDevice = null;
                eltadorState = Eltador_State.Eltador_Disconnect;
                handleDisconnection();
            }
        } else {
            Log.d(LOGCAT, "重新連接 ble.connect(bleDevice, connectCallback)");
            ble.connect(bleDevice, connectCallback);
        }
    }

    public enum CommandType {
        Command_Not_Yet, Read_Eltador_Model, Get_Audio_Control, Get_Audio_List, Set_Audio_Control, Reset_To_Default
    }

    /**
     * Setting Eltador_Check_HeartBeat_Break before disconnecting makes connectCallback, while
     * bStartDevice is set, send the resulting disconnect to handleDisconnection instead of a
     * reconnect.
     */
    public void rebootDevice() {
        // disconnect
        Log.d(LOGCAT, "手動斷線rebootDevice");
        eltadorState = Eltador_State.Eltador_Check_HeartBeat_Break;
        stopCheckHeartbeat();
        ble.disconnect(bleDevice);
    }

    /**
     * Picks the action by link state. A pending connect is cancelled, a live link is disconnected,
     * and an idle device only has its connect callback removed. The heartbeat timer stops in every
     * case, even when bleDevice is null.
     */
    public void disconnectDevice(Ble<BleDevice> ble_) {
        ble = ble_;

        stopCheckHeartbeat();
        if (bleDevice == null) {
            return;
        }

        if (bleDevice.isConnecting()) {
            Log.d(LOGCAT, "disconnectDevice bleDevice.isConnecting()");
            ble.cancelConnecting(bleDevice);
            ble.cancelCallback(connectCallback);
        } else if (bleDevice.isConnected()) {
            Log.d(LOGCAT, "disconnectDevice bleDevice.isConnected()");
            ble.disconnect(bleDevice);
        } else {
            Log.d(LOGCAT, "disconnectDevice bleDevice.isdisconnect()");
            ble.cancelCallback(connectCallback);
        }
    }

    Object progressLock = new Object();

    /**
     * Only stores msg in sProgressText; nothing is drawn in this class. The timer is started
     * directly on the main thread or posted through handler from other threads. Calling
     * hideProgress before it fires prevents onTimeout.
     */
    public void showProgress(String msg, int timeout) {
        Log.d(LOGCAT, " LEGEE:showProgress " + msg);
        nProgressTimeOut = timeout;
        sProgressText = msg;
        Log.d(LOGCAT, " 11111 LEGEE:showProgress " + msg);

        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        } else {
            handler.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }

    public void showProgressText(String msg, int timeout) {
        Log.d(LOGCAT, " LEGEE:showProgress " + msg);
        nProgressTimeOut = timeout;
        sProgressText = msg;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        } else {
            Log.d(LOGCAT, "1111 LEGEE:showProgress " + msg);
            handler.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }

    public void hideProgress() {
        Log.d(LOGCAT, " LEGEE:hideProgress ");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doHideProgress();
        } else {
            handler.sendEmptyMessage(ActionKey.HIDE_PROGRESS.ordinal());
        }
    }

    /**
     * Cancels any pending timer first, so a new progress replaces the old timeout instead of
     * adding a second one. The task runs on the Timer's own thread after nProgressTimeOut ms. It
     * cancels its own Timer, which still lets the running task finish, and then calls onTimeout,
     * so retries start on that Timer thread.
     */
    public void doShowProgress() {
        Log.d(LOGCAT, " LEGEE:doShowProgress");

        if (hideProgressTimer != null) {
            doHideProgress();
        }

        if (hideProgressTimer == null) {
            hideProgressTimer = new Timer();
        }
        hideProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Log.d(LOGCAT, " LEGEE:hideProgressTimer.schedule==>doHideProgress");
                doHideProgress();
                onTimeout();
            }
        }, nProgressTimeOut);
    }

    protected void doHideProgress() {
        Log.d(LOGCAT, " LEGEE:dohideProgress" + hideProgressTimer);
        synchronized (progressLock) {
            if (hideProgressTimer != null) {
                hideProgressTimer.cancel();
                hideProgressTimer = null;
            }
        }

    }

    /**
     * Entry point after a progress timer expires unanswered; doProcessJobTimeout decides whether
     * to retry or give up based on eltadorState.
     */
    protected void onTimeout() {
        Log.d(LOGCAT, " :dohideProgress");

        doProcessJobTimeout();
    }

    /**
     * Only the two model queries are resent; timeouts in any other state are not retried. Each
     * resend calls showProgress again and so arms a fresh 3000 ms timer.
     */
    protected void retryAction() {
        switch (eltadorState) {

            case Eltador_Check_Hardware_Modal_New_Command:
                sendNewCheckHardwareModelCommand();
                break;

            case Eltador_Check_Hardware_Modal_Old_Command:
                sendOldCheckHardwareModelCommand();
                break;
            default:
                break;
        }
    }

    /**
     * Trace with nMaxRetryCount 2: the first timeout makes nGetMapRetry 1 and retries, the second
     * makes it 2 and retries, and the third makes it 3 and reports no response. That is three
     * sends and about 9 seconds in all.
     */
    public void doProcessJobTimeout() {
        Log.d(LOGCAT, " LEGEE:doProcessJobTimeout");
        switch (eltadorState) {
            case Eltador_Check_Hardware_Modal_New_Command:
            case Eltador_Check_Hardware_Modal_Old_Command:
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    sendDoJobTimeoutToDelegate();
                } else {
                    retryAction();
                }
                break;
            default:
                sendDoJobTimeoutToDelegate();
                break;
        }
    }

    /**
     * Only the model-query states lead anywhere. A timeout in any other state, such as the
     * 10-second FW info download, stops here with no effect.
     */
    public void sendDoJobTimeoutToDelegate() {
        Log.d(LOGCAT, " :sendDoJobTimeoutToDelegate");
        switch (eltadorState) {
            case Eltador_Check_Hardware_Modal_New_Command:
            case Eltador_Check_Hardware_Modal_Old_Command:
                processDeviceNoResponse();
                break;
            default:
                break;
        }
    }

    /**
     * In match mode the failure is only recorded for polling; in normal init the listener is told
     * Init_Fail with Check_Hardware_Match_Fail.
     */
    public void processDeviceNoResponse() {
        Log.d(LOGCAT, " :processDeviceNoResponse");
        if (bDoMatch) {
            matchDeviceFail();
        } else {
            eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
            //更新狀態
            eltadorState = Eltador_State.Eltador_Init_Fail;
            updateStateToDelegate();
        }
    }

    /**
     * Calls no listener. The match flow is observed by polling isCheckDeviceFinish and
     * isMatchDeviceSuccess.
     */
    public void matchDeviceFail() {
        bCheckHardwareModelFinish = true;
        bCheckHardwareModelSuccess = false;
        eltadorState = Eltador_State.Eltador_Init_Fail;
        eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
    }

    public void matchDeviceSuccess() {
        bCheckHardwareModelFinish = true;
        bCheckHardwareModelSuccess = true;
        eltadorState = Eltador_State.Eltador_Check_Hardware_Match_Success;
    }

    /**
     * Calls the listener on whatever thread reached it: the parsing thread, a Timer thread or the
     * handler's thread. Reaching Init_Done also starts the heartbeat timer, after the listener has
     * been told.
     */
    public void updateStateToDelegate() {
        Log.d(LOGCAT, "updateStateToDelegate");
        if (mListener != null) {
            mListener.deviceStateUpdate(this, eltadorState);
        }

        if (eltadorState == Eltador_State.Eltador_Init_Done) {
            deviceInitFinished();
        }
    }

    public void deviceInitFinished() {
        Log.d(LOGCAT, "deviceInitFinished>>");
        startCheckHeartbeat();
    }

    Object startHeartbeatLock = new Object();

    /**
     * The lock and the null check leave one timer running however many times Init_Done is
     * reported. The first check comes 3000 ms after the start and then every 3000 ms.
     */
    public void startCheckHeartbeat() {
        synchronized (startHeartbeatLock) {
            if (heartBeatTimer != null) {
                Log.d(LOGCAT, "已經有心跳startHeartbeat heartBeatTimer != null");
                return;
            }
            bHeartBeatUpdate = false;
            nHeartBeatNoResponseCount = 0;
            if (heartBeatTimer == null) {
                Log.d(LOGCAT, "開始心跳startHeartbeat heartBeatTimer.schedule ");
            }
            heartBeatTimer = new Timer();
            heartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkActiveTimerAction();
                }
            }, 3000, 3000);
        }
    }

    /**
     * One missed tick is enough. If a frame sets bHeartBeatUpdate at 1 s, the tick at 3 s clears
     * it, and if nothing arrives before the tick at 6 s, the device is disconnected then. The
     * Check_HeartBeat_Break state makes connectCallback call handleDisconnection.
     */
    public void checkActiveTimerAction() {
        if (!bHeartBeatUpdate) {
            Log.d(LOGCAT, "心跳沒更新 檢查回報大於5秒");
            nHeartBeatNoResponseCount++;
            if (bleDevice != null) {
                eltadorState = Eltador_State.Eltador_Check_HeartBeat_Break;
                Log.d(LOGCAT, "checkActiveTimerAction 心跳斷了 handleDisconnection()");
                ble.disconnect(bleDevice);
            }
        }
        bHeartBeatUpdate = false;
        return;
    }

    /**
     * Does nothing when no timer is running, so disconnect paths call it unconditionally.
     */
    public void stopCheckHeartbeat() {
        Log.d(LOGCAT, "stopHeartbeat");
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }

    public boolean checkIsPeripherialUnreachable() {
        if (bleDevice == null) {
            return true;
        }
        return !bleDevice.isConnected();
    }

    /**
     * Old-format path: the hex string is written as given, so callers must already include the
     * trailing checksum byte. nWriteByWho stays 2 until writeCallback clears it, which also holds
     * back sendPacketThread.
     */
    public void sendCommand(String sCommand) {
        if (checkIsPeripherialUnreachable()) {
            return;
        }
        byte[] sendByte = EltadorUtils.hexStr2Bytes(sCommand);
        SDKLog.c("sendCommand 下命令= " + sCommand);
        nWriteByWho = 2;
        ble.write(bleDevice, sendByte, writeCallback);
    }

    /**
     * Used by sendPacketThread for raw chunks. Setting nWriteByWho to 1 blocks the next chunk
     * until writeCallback reports this write done.
     */
    public void sendCommandByData(byte[] binData_) {
        if (checkIsPeripherialUnreachable()) {
            return;
        }
        nWriteByWho = 1;
        ble.write(bleDevice, binData_, writeCallback);
    }
    /**
     * XOR of every byte. For the frame 53 02 00 00 00 45: 0x53 ^ 0x02 = 0x51, the zeros leave it,
     * and 0x51 ^ 0x45 = 0x14, the last byte of autoLeftCommand's frame. Buffers shorter than two
     * bytes give 0, even a single byte.
     */
    public int getCheckSumByte(byte[] buf) {

        if (buf.length < 2) {
            return 0;
        }

        int checkSumByte = 0;
        int i;
        checkSumByte = buf[0] & 0xff;
        for (i = 1; i < buf.length; i++) {
            checkSumByte ^= (buf[i] & 0xff);
        }
        return (checkSumByte & 0xff);
    }

    /**
     * Frame layout: 55AA, a two-byte payload length, the payload, then the XOR of everything
     * before. For "10000000": 4 bytes, so 55 AA 00 04 10 00 00 00. 0x55 ^ 0xAA = 0xFF, ^0x04 =
     * 0xFB, ^0x10 = 0xEB, giving "55AA000410000000EB". Unlike sendCommand, it writes without
     * checking bleDevice first.
     */
    public void sendNewCommand(String sCommand) {
        int nLen = EltadorUtils.hexStr2Bytes(sCommand).length;
        String sSendCommand = String.format(Locale.US, "%s%04X%s", APP_TO_DEVICE_COMMAND,nLen,sCommand);
        int nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sSendCommand));
        sSendCommand = String.format(Locale.US, "%s%02X",sSendCommand,nCheckSum);
        byte[] sendByte = EltadorUtils.hexStr2Bytes(sSendCommand);
        SDKLog.c("sendNewCommand 命令= " + sSendCommand);
        nWriteByWho = 3;
        ble.write(bleDevice, sendByte, writeCallback);
    }

    /**
     * True when the device was started but its BLE handle was lost, which is the signal to scan
     * and hand a found device to updateDeviceState.
     */
    public boolean isNeedScanDevice() {
        if (bStartDevice) {
            if (bleDevice == null) {
                return true;
            }
            if (eltadorState == Eltador_State.Eltador_Disconnect) {
                return true;
            }
        }
        return false;
    }

    public void startDevice(Ble<BleDevice> ble_) {
        ble = ble_;
        if (bleDevice == null) {
            return;
        }
        Log.d(LOGCAT, "new-app startDevice");
        doInitDevice();
    }

    /**
     * bStartDevice is cleared before the disconnect, so connectCallback takes its stop branch
     * (state None, bleDevice null, no reconnect) instead of reconnecting.
     */
    public void stopDevice() {
        Log.d(LOGCAT, "stopDevice<<");
        if (bleDevice == null) {
            return;
        }

        bStartDevice = false;
        SDKLog.c("WindowEltadorA45+ stopDevice stopProcessThread");
        stopProcessThread();
        disconnectDevice(ble);
    }

    /**
     * bEltadorDataUpdate is sized from the last constant. A new constant must go last, or that size
     * expression must change.
     */
    public enum EltadorDeviceDataPoint {
        /**
         * Each constant indexes bEltadorDataUpdate; the isXxxUpdate getters read these flags while
         * the listener handles didReceiveData.
         */
        Key_Eltador_KEY_remote_task,
        Key_Eltador_KEY_job_state,
        Key_Eltador_KEY_FW_Info,
        Key_Eltador_KEY_reset_to_default,
        Key_Eltador_KEY_ota_mcu,
        Key_Eltador_KEY_user_command,
        Key_Eltador_KEY_Start_Download_Audio,
        Key_Eltador_KEY_Ask_Send_Audio_Packet,
        Key_Eltador_KEY_Audio_OTA_Success,
        Key_Eltador_KEY_Audio_OTA_Fail,
        Key_Eltador_KEY_Start_Download_FW,
        Key_Eltador_KEY_mode_device_info,
        Key_Eltador_KEY_Set_audio_control,
        Key_Eltador_KEY_Clean_Mode,
        Key_Eltador_KEY_Device_Switch_Status,
        Key_Eltador_KEY_Clean_Direction,
        Key_Eltador_KEY_audio_control
    }

    /**
     * Calls didReceiveData synchronously on the caller's thread, unlike the parsing paths that
     * post SEND_UPDATE_TO_DELEGATE. The listener must read the flags during that call, because the
     * next update clears them all.
     */
    public void updateDataPointToDelegate(EltadorDeviceDataPoint nDataPoint) {
        Arrays.fill(bEltadorDataUpdate, false);
        bEltadorDataUpdate[nDataPoint.ordinal()] = true;

        if (mListener != null) {
            mListener.didReceiveData(this, null, 10);
        }
    }

    public boolean isjobStateUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_job_state.ordinal()];
    }

    public boolean isResetToDefauleUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_reset_to_default.ordinal()];
    }

    public boolean isOTAMcuUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()];
    }

    public boolean isDeviceInfoUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_mode_device_info.ordinal()];
    }

    public boolean isAskDownloadAudioUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_Audio.ordinal()];
    }

    public boolean isAskDownloadFwUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_FW.ordinal()];
    }

    /**
     * Set from the nWorkMode of new-format frames and from the fourth line of the model reply;
     * isDeviceInManagerMode treats any non-zero value as true.
     */
    public int nWorkMode = 0;
    /**
     * Last user-command code that was dispatched. It is not cleared between frames, so the getters
     * below test it only together with the user_command flag.
     */
    public int nReceiveUserCommand = 0;

    public byte[] data_user_command = null;

    public int nUploadAudioSize = 0;
    /**
     * Shared by two directions: sendBinaryCommand copies outgoing data here, and log and
     * voice-upload frames store their incoming payload here.
     */
    public byte[] binaryData = null;

    /**
     * Payload of the last Get_Audio_Control reply, set together with the audio_control flag.
     */
    public byte[] data_status_audio_control;

    // Add Eltador read data point
    boolean[] bEltadorDataUpdate = new boolean[EltadorDeviceDataPoint.Key_Eltador_KEY_audio_control.ordinal() + 1];

    /**
     * sCommand is appended as hex after the four-byte set code, so it must have an even number of
     * hex digits.
     */
    public void sendAudioControlCommand(String sCommand) {
        sendNewCommand(Set_Audio_Control_COMMAND + sCommand);
    }

    public boolean isDeviceInManagerMode() {
        return (nWorkMode != 0);
    }

    public void sendUserCommand(String sCommand) {
        sendNewCommand(sCommand);
    }

    /**
     * Boot mode is read from the first character of the version line in the model reply; it is
     * false until that reply has been parsed.
     */
    public boolean isDeviceInBootMode() {
        if (hardwareVersion == null) {
            return false;
        }
        return hardwareVersion.startsWith("B");
    }

    /**
     * Splits data into nMaxWriteLength-byte chunks on a new thread. For 45 bytes with the default
     * 20, packetIndexMax = ceil(45 / 20) = 3 chunks of 20, 20 and 5. Empty data gives 0 chunks,
     * and the thread exits at once.
     */
    public void sendBinaryCommand(byte[] data) {
        binaryData = Arrays.copyOf(data, data.length);
        m_done = false;
        nCurrentPacketIndex = 0;
        nTotalBinaryDataLength = data.length;
        packetIndexMax = (int) Math.ceil(nTotalBinaryDataLength / (double) nMaxWriteLength);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendPacketThread();
            }
        }).start();
    }

    /**
     * Sends one chunk whenever the previous write has finished (nWriteByWho back to 0 through
     * writeCallback), polling every millisecond. It ends once every chunk has been passed to
     * sendCommandByData, or when m_done is set to true.
     */
    private void sendPacketThread() {
        while (m_done == false) {
            Log.d(LOGCAT, "更新 sendPacketThread packet=" + nCurrentPacketIndex + ", packetIndexMax=" + packetIndexMax);
            if (nCurrentPacketIndex >= packetIndexMax) {
                break;
            }
            if (nWriteByWho == 0) {
                sendCommandByData(getNextPacketData());
                nCurrentPacketIndex++;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(LOGCAT, "FW更新 exit sendPacketThread>>");
    }

    /**
     * Remaining length, capped at one chunk. For 45 bytes at index 2: 45 - 40 = 5, so bytes 40 to
     * 44 are copied.
     */
    private byte[] getNextPacketData() {
        int nPacketLength = 0;
        nPacketLength = nTotalBinaryDataLength - (nCurrentPacketIndex * nMaxWriteLength);
        if (nPacketLength > nMaxWriteLength) {
            nPacketLength = nMaxWriteLength;
        }

        return Arrays.copyOfRange(binaryData, nCurrentPacketIndex * nMaxWriteLength, nCurrentPacketIndex * nMaxWriteLength + nPacketLength);
    }

    public boolean isDeviceStateDisconnect() {
        return (eltadorState == Eltador_State.Eltador_Disconnect);
    }

    /**
     * The matching new-format frame fills data_user_command, which the listener reads with this
     * flag.
     */
    public boolean isAskVoiceObjInfoUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_ASK_VOICE_OBJ_INFO);
    }

    public boolean isAskVoiceFileInfoUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Ask_Start_Upload_Create_Voice);
    }

    public boolean isSendVoiceFileUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Ask_Start_Download_Create_Voice);
    }

    public boolean isVoiceActionUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Change_Voice_State_Success);
    }

    public boolean isAskEnterCreateVoicePageUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Enter_Create_Voice_Page);
    }

    public boolean isAskExitCreateVoicePageUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Exit_Create_Voice_Page);
    }

    public boolean isUserCommandUpdate(int iPoint) {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == iPoint);
    }

    public boolean isUserCommandUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()]);
    }

    public boolean isFWInfoUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_FW_Info.ordinal()];
    }

    public boolean isR3() {
        return (eltadorModel == EltadorModel.Model_R3);
    }

    public boolean is2S() {
        return (eltadorModel == EltadorModel.Model_2S);
    }

    /**
     * Runs the download set-up on a new thread; the fetch itself is handed to an AsyncTask.
     */
    public void downloadFWInfo(boolean bTestMode) {
        final boolean bFwTestMode = bTestMode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                startDownloadFWInfo(bFwTestMode);
            }
        }).start();
    }

    /**
     * The URL is the model's FW info base plus the normal or test file name, so setModelBaseData
     * must have set sFWInfoURL. The 10-second progress runs alongside the download; a successful
     * onPostExecute cancels it.
     */
    public void startDownloadFWInfo(boolean bFWTest) {
        DownloadAppInfoTask downloadAppInfoTask = new DownloadAppInfoTask();
        String downloadURL = sFWInfoURL;

        if (bFWTest) {
            downloadURL += sFWInfoFileNameTest;
        } else {
            downloadURL += sFWInfoFileName;
        }

        showProgress("downloadAppInfo", 10000);
        bServerTimeout = false;
        downloadAppInfoTask.execute(downloadURL);
    }

    /**
     * Only R3 and 2S report FW upgrade support here, although S5Pro and S6Pro also get upgrade
     * locations in setModelBaseData.
     */
    public boolean isSupportFWUpgrade() {
        return (isR3() || is2S());
    }

    /**
     * Runs on the handler's thread when posted by getDeviceStatus, and flags only mode_device_info
     * so the listener re-reads everything.
     */
    public void sendAllDeviceStatus() {
        Log.d(LOGCAT, "sendAllDeviceStatus >>");
        if (mListener != null) {
            Arrays.fill(bEltadorDataUpdate, false);
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_mode_device_info.ordinal()] = true;
            mListener.didReceiveData(this, null, 10);
        } else {
            Log.d(LOGCAT, "this.mListener == null");
        }
    }

    /**
     * The flag is set now, but the listener runs later on the handler's thread, so a frame parsed
     * in between can clear it first.
     */
    public void sendFwInfoUpdateStatus() {
        Log.d(LOGCAT, "sendAllDeviceStatus >>");
        if (mListener != null) {
            Arrays.fill(bEltadorDataUpdate, false);
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_FW_Info.ordinal()] = true;
            handler.sendEmptyMessage(ActionKey.SEND_UPDATE_TO_DELEGATE.ordinal());
        } else {
            Log.d(LOGCAT, "this.mListener == null");
        }
    }

    /**
     * Asks for a full status push only once init is done; the true result means a push was posted,
     * not that it has been delivered.
     */
    public boolean getDeviceStatus() {
        Log.d("getDeviceStatus", "getDeviceStatus");
        if (bleDevice == null)
            return false;
        if (eltadorState == Eltador_State.Eltador_Init_Done) {
            handler.sendEmptyMessage(ActionKey.SEND_ALL_DEVICE_INFO_UPDATA.ordinal());
            return true;
        }
        return false;
    }

    public boolean isDeviceGetStatusFail() {
        if (bleDevice == null)
            return false;

        if (eltadorState == Eltador_State.Eltador_Init_Fail)
            return true;
        return false;
    }

    /**
     * Found_Device_Fail is what doInitDevice sets when it runs with no bleDevice.
     */
    public boolean isDevicePowerOff() {
        if (eltadorState == Eltador_State.Eltador_Init_Fail && eltadorFailState == Eltador_Fail_State.Eltador_Found_Device_Fail)
            return true;
        return false;
    }

    /**
     * Needs both a live link and finished init; a connected device still running its checks
     * reports false.
     */
    public boolean isDeviceReady() {
        if (bleDevice == null)
            return false;

        if (isDeviceCanBeControlled() && eltadorState == Eltador_State.Eltador_Init_Done) {
            return true;
        } else
            return false;
    }

    public boolean isDeviceOnline() {
        if (bleDevice == null)
            return false;
        return bleDevice.isConnected();
    }

    public boolean isDeviceCanBeControlled() {
        if (bleDevice == null)
            return false;
        return bleDevice.isConnected();
    }

    /**
     * Acts only on the change from no device to a device, which starts doInitDevice. The same
     * reference, or a swap from one device to another, changes nothing; a null update on a known
     * device is only logged.
     */
    public void updateDeviceState(BleDevice _peripheralUpdate) {
        if (this.bleDevice == _peripheralUpdate) {
            return;
        }

        if (this.bleDevice == null) {
            if (_peripheralUpdate != null) {
                Log.d(LOGCAT, "updateDeviceState peripheral== nil && peripheralUpdate!= nil)>>");
                this.bleDevice = _peripheralUpdate;
                doInitDevice();
            }
        } else {
            Log.d(LOGCAT, "updateDeviceState peripheral!= nil)>>");
            if (_peripheralUpdate == null) {
                Log.d(LOGCAT, "updateDeviceState peripheralUpdate== nil))>>");
            }
        }
    }

    /**
     * Gate for parserData. It becomes true when notifications are enabled in onReady and is
     * cleared by both init methods and handleDisconnection, so frames from a stale link are
     * dropped.
     */
    boolean bStartWorking = false;

    /**
     * Same connection steps as doInitDevice, but bDoMatch sends results to the match methods, and
     * a missing device or disabled Bluetooth ends in matchDeviceFail. It never reaches Init_Done,
     * so the heartbeat timer is not started by this flow.
     */
    public void doMatchInitDevice() {
        Log.d(LOGCAT, "doMatchInitDevice");
        eltadorState = Eltador_State.Eltador_Init;
        bStartWorking = false;
        bDoMatch = true;
        nRetryConnectCount = 0;
        deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Foreground;

        if (ble.isBleEnable()) {
            if (bleDevice != null) {
                bStartDevice = true;
                if (bleDevice.isConnected()) {
                    Log.d(LOGCAT, "doMatchInitDevice bleDevice.isConnected()");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    deviceConnected();
                } else {
                    Log.d(LOGCAT, "doMatchInitDevice !bleDevice.isConnected()");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    connectDevice(ble);
                }
            } else {
                Log.d(LOGCAT, "doMatchInitDevice, bleDevice != null");
                matchDeviceFail();
            }
        } else {
            Log.d(LOGCAT, "doMatchInitDevice, !ble.isBleEnable()");
            matchDeviceFail();
        }
    }

    /**
     * Clearing sLastStatusData makes the first status frame after init report mode and switches
     * even if they equal the last known values. A missing device or disabled Bluetooth sets
     * Init_Fail here without calling the listener.
     */
    public void doInitDevice() {
        Log.d(LOGCAT, "new-app doInitDevice");
        eltadorState = Eltador_State.Eltador_Init;
        bStartWorking = false;
        nRetryConnectCount = 0;
        bDoMatch = false;
        sLastStatusData = null;
        deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Foreground;

        if (ble.isBleEnable()) {
            if (bleDevice != null) {
                bStartDevice = true;
                if (bleDevice.isConnected()) {
                    SDKLog.c(" doInitDevice bleDevice.isConnected()=");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    deviceConnected();
                } else {
                    SDKLog.c(" doInitDevice !bleDevice.isConnected()=connectDevice(ble);");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    connectDevice(ble);
                }
            } else {
                eltadorState = Eltador_State.Eltador_Init_Fail;
                eltadorFailState = Eltador_Fail_State.Eltador_Found_Device_Fail;
            }
        } else {
            eltadorState = Eltador_State.Eltador_Init_Fail;
            eltadorFailState = Eltador_Fail_State.Eltador_Ble_Power_Off;
        }
    }

    /**
     * Clearing isShowingPowerFaultAlert on both background and foreground changes lets the next
     * power fault alert again in the new mode.
     */
    public void onWillEnterBackground() {
        synchronized (checkEnterBackroundTimerLock) {
            Log.d(LOGCAT, "LEGEE7::onWillEnterBackground");
            deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Background;
            isShowingPowerFaultAlert = false;
            SDKLog.c("A45S onWillEnterBackground eltadorAutoMode=" + eltadorAutoMode);
        }
    }

    public void onWillEnterForeground() {
        synchronized (checkEnterBackroundTimerLock) {
            Log.d(LOGCAT, "LEGEE7::onWillEnterForeground");
            deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Foreground;
            isShowingPowerFaultAlert = false;
            SDKLog.c("A45S onWillEnterForeground eltadorAutoMode=" + eltadorAutoMode);
        }
    }

    /**
     * Until the device has sent a status frame, the mode is guessed locally; afterwards
     * parserStatusData sets it and the guess is skipped.
     */
    public void autoLeftCommand() {
        if (!bSupportStatusUpdate) {
            eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Left;
        }
        sendCommand("53020000004514");
    }

    public void autoRightCommand() {
        if (!bSupportStatusUpdate) {
            eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Right;
        }
        sendCommand("53030000004515");
    }

    public void autoUpCommand() {
        if (!bSupportStatusUpdate) {
            eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Top;
        }
        sendCommand("53010000004517");
    }

    /**
     * The parameter supplies the third frame byte and is then reused for the checksum. With 0x01:
     * 53 01 01 00 00 45 → 0x53 ^ 0x01 ^ 0x01 = 0x53, ^0x45 = 0x16, sending "53010100004516".
     */
    public void autoUpCommandSoak(int nCheckSum) {
        if (!bSupportStatusUpdate) {
            eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Top;
        }
        String sCommand = "5301";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("autoUpCommandSoak 命令= " + sCommand);
        sendCommand(sCommand);
    }

    /**
     * 0x10 is OR-ed into the third byte when bZtypeSwitch is set. With 0x01 and Z-type: byte 0x11,
     * then 0x52 ^ 0x11 = 0x43 and 0x43 ^ 0x45 = 0x06, giving "53011100004506". Unlike the
     * one-argument form, this leaves eltadorAutoMode unchanged.
     */
    public void autoUpCommandSoak(boolean bZtypeSwitch, int nCheckSum) {
        if (bZtypeSwitch) {
            nCheckSum = (nCheckSum | 0x10);
        }
        String sCommand = "5301";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("autoUpCommandSoak 命令= " + sCommand);
        sendCommand(sCommand);
    }

    /**
     * Without Z-type this builds 53 01 00 00 00 45 with XOR 0x17, the same frame autoUpCommand()
     * sends. With Z-type the third byte is 0x10: 0x52 ^ 0x10 = 0x42, ^0x45 = 0x07, giving
     * "53011000004507".
     */
    public void autoUpCommand(boolean bZtypeSwitch) {

        int nCheckSum = 0;
        if (bZtypeSwitch) {
            nCheckSum = 0x10;
        }
        String sCommand = "5301";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("autoUpCommand 命令= " + sCommand);
        sendCommand(sCommand);
    }

    public void autoRightCommandSoak(boolean bZtypeSwitch, int nCheckSum) {
        if (bZtypeSwitch) {
            nCheckSum = (nCheckSum | 0x10);
        }
        String sCommand = "5303";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("autoRightCommandSoak 命令= " + sCommand);
        sendCommand(sCommand);
    }

    /**
     * Same build as autoUpCommand(boolean) with second byte 03: 0x53 ^ 0x03 = 0x50, ^0x45 = 0x15,
     * matching the fixed frame of autoRightCommand().
     */
    public void autoRightCommand(boolean bZtypeSwitch) {
        int nCheckSum = 0;
        if (bZtypeSwitch) {
            nCheckSum = 0x10;
        }
        String sCommand = "5303";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("autoRightCommand 命令= " + sCommand);
        sendCommand(sCommand);
    }

    public void autoLeftCommandSoak(boolean bZtypeSwitch, int nCheckSum) {

        if (bZtypeSwitch) {
            nCheckSum = (nCheckSum | 0x10);
        }

        String sCommand = "5302";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("autoRightCommandSoak 命令= " + sCommand);
        sendCommand(sCommand);
    }

    public void autoLeftCommand(boolean bZtypeSwitch) {
        int nCheckSum = 0;
        if (bZtypeSwitch) {
            nCheckSum = 0x10;
        }
        String sCommand = "5302";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("autoLeftCommand 命令= " + sCommand);
        sendCommand(sCommand);
    }

    /**
     * Second byte 09: 0x53 ^ 0x09 = 0x5A, ^0x45 = 0x1F without Z-type, the same as
     * remoteLeftCommand(). None of the remote variants touch eltadorAutoMode.
     */
    public void remoteLeftCommand(boolean bZtypeSwitch) {
        int nCheckSum = 0;
        if (bZtypeSwitch) {
            nCheckSum = 0x10;
        }
        String sCommand = "5309";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("remoteLeftCommand 命令= " + sCommand);
        sendCommand(sCommand);
    }

    public void remoteRightCommand(boolean bZtypeSwitch) {
        int nCheckSum = 0;
        if (bZtypeSwitch) {
            nCheckSum = 0x10;
        }
        String sCommand = "530A";
        sCommand = String.format(Locale.US, "%s%02X000045", sCommand, nCheckSum);
        nCheckSum = getCheckSumByte(EltadorUtils.hexStr2Bytes(sCommand));
        sCommand = String.format(Locale.US, "%s%02X", sCommand, nCheckSum);
        SDKLog.c("remoteRightCommand 命令= " + sCommand);
        sendCommand(sCommand);
    }

    /**
     * Fixed old-format frames whose last byte is already the XOR of the first six, as
     * getCheckSumByte would compute. Here 0x53 ^ 0x0C = 0x5F, ^0x45 = 0x1A.
     */
    public void sprayCommand() {
        sendCommand("530C000000451A");
    }

    public void twoTimesCommand() {
        sendCommand("53050000004513");
    }

    public void waterCommand() {
        sendCommand("530B000000451D");
    }

    /**
     * Clears the mode locally even when status frames are in use; the next status frame then
     * confirms or overrides it.
     */
    public void stopCommand() {
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        sendCommand("53040000004512");
    }

    public void remoteLeftCommand() {
        sendCommand("5309000000451F");
    }

    public void remoteRightCommand() {
        sendCommand("530A000000451C");
    }

    public void remoteUpCommand() {
        sendCommand("53070000004511");
    }

    public void remoteDownCommand() {
        sendCommand("5308000000451E");
    }

    public void resetToDefaultCommand() {
        sendNewCommand(Reset_To_default_COMMAND);
    }

    /**
     * Acknowledges to the device, then clears isShowingJobStateChange, so the next finish or stop
     * notice can alert again.
     */
    public void cleanJobStateNotifyFinished() {
        responesOKForErrorMessage();
        isShowingJobStateChange = false;
        updateDataPointToDelegate(EltadorDeviceDataPoint.Key_Eltador_KEY_job_state);
    }

    public void responesOKForErrorMessage() {
        sendCommand("53060000004510");
    }

    /**
     * Set by processJobFinished and processJobStop to suppress repeat alerts until
     * cleanJobStateNotifyFinished or initData clears it. It is set even when no listener showed
     * anything.
     */
    public boolean isShowingJobStateChange = false;

    Object checkEnterBackroundTimerLock = new Object();

    Object logLock = new Object();
    /**
     * Chooses Z-path clips over N-path clips; parserStatusData overwrites it from the device's
     * Z-type flag.
     */
    public boolean bUseZTypeAnimation = true;

    public boolean isWorking() {
        return (eltadorAutoMode != Eltador_Auto_Mode.Eltador_Auto_None);
    }

    public boolean isS5() {
        return (eltadorModel == EltadorModel.Model_S5PRO);
    }

    public boolean isS6() {
        return (eltadorModel == EltadorModel.Model_S6PRO);
    }

    public boolean isS5S6() {
        return (eltadorModel == EltadorModel.Model_S5PRO || eltadorModel == EltadorModel.Model_S6PRO);
    }

    /**
     * Last switch states reported by status frames; parserStatusData compares against them to
     * decide whether to flag Device_Switch_Status.
     */
    public boolean bWaterSwitch = true, b2XSwitch = false, bBrushSwitch = false;
    /**
     * Raw hex of the last status frame. An identical frame is ignored entirely, and null marks the
     * next frame as the first since init.
     */
    public String sLastStatusData = null;

    public boolean bSupportHardwareModelInfo;
    public boolean bSupportNewHeartbeat;
    /**
     * Becomes true on the first status frame and is not reset by initData, so later connections
     * keep using status-driven mode tracking.
     */
    public boolean bSupportStatusUpdate = false;
    public boolean bSupportNewHardwareModelInfo;

    public boolean bFaceCloth = false;

    public void sendQueryAudioControl() {
        sendNewCommand(Get_Audio_Control_COMMAND);
    }

    public boolean bSupportSoak = false;

    public boolean isSupportAudio() {
        return bSupportAudio;
    }

    public boolean isAudioControlUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_audio_control.ordinal()];
    }

    public boolean isSetAudioControlUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Set_audio_control.ordinal()];
    }

    public boolean isDeviceSwitchStatusUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Device_Switch_Status.ordinal()];
    }

    public boolean isCleanDirectionUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Direction.ordinal()];
    }

    public boolean isCleanModeUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()];
    }

    public boolean bSupportAudio = false;

    /**
     * Discards any unread log text and starts collecting afresh.
     */
    public void startQueryRealTimeLog() {
        realTimeString = new StringBuilder();
    }

    /**
     * Returns the text gathered since the previous call and empties the buffer under the same lock
     * the parser appends with, so no chunk is returned twice or lost between the read and the
     * reset.
     */
    public String getRealTimeString() {
        synchronized (logLock) {
            String result = realTimeString.toString();
            realTimeString = new StringBuilder();
            return result;
        }
    }

    StringBuilder realTimeString = new StringBuilder();

    /**
     * Reports Disconnect to the listener without changing eltadorState.
     */
    public void showNotFoundDeviceMsg() {
        if (mListener != null) {
            mListener.deviceStateUpdate(this, Eltador_State.Eltador_Disconnect);
        }

    }

    /**
     * Compares numerically: "V1.10.0" gives 11000 and "V1.9.5" gives 10905, so the first counts as
     * newer even though it sorts lower as text. hardwareVersion must already be set by a model or
     * FW version reply.
     */
    public boolean isFWVersionNew(String fwVersion) {
        int s1Normalisation = getFwversionInt(fwVersion);
        int s2Normalisation = getFwversionInt(hardwareVersion);
        Log.d("WindowEltador", "OTA " + " version " + fwVersion + "now=" + hardwareVersion);
        return s1Normalisation > s2Normalisation;
    }

    /**
     * Drops the first character, splits on dots and packs three parts as two-digit groups.
     * "V1.2.3" becomes "010203", which is 10203. Any other number of parts gives 0, and a part
     * above 99 widens its group and distorts comparisons.
     */
    public int getFwversionInt(String fwVersionString) {
        String[] sVersions = fwVersionString.substring(1).split("[.]");
        if (sVersions.length == 3) {
            return Integer.parseInt(String.format(Locale.ENGLISH, "%02d%02d%02d", Integer.parseInt(sVersions[0]), Integer.parseInt(sVersions[1]), Integer.parseInt(sVersions[2])));
        }
        return 0;
    }

    /**
     * Round devices get round clips whatever bUseZTypeAnimation says; square devices pick Z or N
     * clips by it. No running mode gives the start clip.
     */
    public int getVideoFileNameOther() {
        switch (eltadorAutoMode) {
            case Eltador_Auto_Left:
                if (bCircleDevice) {
                    return R.raw.round_left;
                } else {
                    if (bUseZTypeAnimation) {
                        return R.raw.square_tank_left;
                    } else {
                        return R.raw.square_tank_n_up;
                    }
                }
            case Eltador_Auto_Right:
                if (bCircleDevice) {
                    return R.raw.round_right;
                } else {
                    if (bUseZTypeAnimation) {
                        return R.raw.square_tank_right;
                    } else {
                        return R.raw.square_tank_n_down;
                    }
                }
            case Eltador_Auto_Top:
                if (bCircleDevice) {
                    return R.raw.round_auto_up;
                } else {
                    if (bUseZTypeAnimation) {
                        return R.raw.square_tank_z_up;
                    } else {
                        return R.raw.square_tank_n_auto;
                    }
                }

            case Eltador_Auto_None:
                if (bCircleDevice) {
                    return R.raw.start_round;
                } else {
                    return R.raw.start_square_tank;
                }
            default:
                if (bCircleDevice) {
                    return R.raw.start_round;
                } else {
                    return R.raw.start_square_tank;
                }
        }
    }

    public int getVideoFileName() {
        return getVideoFileNameOther();
    }

    public boolean isVoiceDataUpdate() {
        return (false);
    }

    /**
     * One-shot fetch of the FW info text; a new instance is created for each download because an
     * AsyncTask can run only once.
     */
    private class DownloadAppInfoTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
        }

        int errType = 0;
        String sJsonTxt = "";

        /**
         * Reads the whole response line by line, joining with newline; any failure (bad URL,
         * network, read) returns false and leaves sJsonTxt empty.
         */
        protected Boolean doInBackground(String... urls) {
            try {
                // This is a process-wide static switch, so redirects stay off for every
                // HttpURLConnection created afterwards, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(urls[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    while ((inputLine = in.readLine()) != null) {
                        stringBuilder.append(inputLine + "\n");
                    }
                } finally {
                    in.close();
                }
                sJsonTxt = stringBuilder.toString();

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread. A missing key throws JSONException, which is logged, and the
         * three version fields may then be partly updated with no listener notice.
         */
        protected void onPostExecute(Boolean result) {
            if (bServerTimeout) {
                Log.d("8888", "bServerTimeout");
            } else {
                hideProgress();
                if (result) {
                    try {
                        JSONObject jsonObject = new JSONObject(sJsonTxt);
                        sFWVersion = jsonObject.getString("FW-Version");
                        sTestFWVersion = jsonObject.getString("FW-Version-Test");
                        sSuggestFWVersion = jsonObject.getString("FW-Version-S");
                        sendFwInfoUpdateStatus();
                    } catch (JSONException e) {
                        Log.e("JSONException", "Error: " + e.toString());
                    }
                }
            }
        }
    }

    public String getTestFWUpgradeFile() {
        return sFWUpgradeURLTest + sFWUpgradeInfoFileNameTest;
    }

    public String getFWUpgradeFile() {
        return sFWUpgradeURL + sFWUpgradeInfoFileName;
    }

    /**
     * While a mode runs, cloth or tank and Z or N pick the clip; when idle, bFWUpgrading selects
     * the cloth start clip instead of the tank one.
     */
    public int getVideoFileNameS5(boolean bFWUpgrading) {
        if (isWorking()) {
            switch (eltadorAutoMode) {
                case Eltador_Auto_None:
                    if (bFaceCloth) {
                        return R.raw.start_s6_cloth;
                    } else {
                        return R.raw.start_s6_tank;
                    }
                case Eltador_Auto_Left:
                    if (bFaceCloth) {
                        if (bUseZTypeAnimation) {
                            return R.raw.square_cloth_left;
                        } else {
                            return R.raw.square_cloth_n_up;
                        }
                    } else {
                        if (bUseZTypeAnimation) {
                            return R.raw.square_tank_left;
                        } else {
                            return R.raw.square_tank_n_up;
                        }
                    }
                case Eltador_Auto_Right:
                    if (bFaceCloth) {
                        if (bUseZTypeAnimation) {
                            return R.raw.square_cloth_right;
                        } else {
                            return R.raw.square_cloth_n_down;
                        }
                    } else {
                        if (bUseZTypeAnimation) {
                            return R.raw.square_tank_right;
                        } else {
                            return R.raw.square_tank_n_down;
                        }
                    }
                case Eltador_Auto_Top:
                    if (bFaceCloth) {
                        if (bUseZTypeAnimation) {
                            return R.raw.square_cloth_z_up;
                        } else {
                            return R.raw.square_cloth_n_auto;
                        }
                    } else {
                        if (bUseZTypeAnimation) {
                            return R.raw.square_tank_z_up;
                        } else {
                            return R.raw.square_tank_n_auto;
                        }
                    }
                default:
                    return 0;
            }

        } else {
            if (bFWUpgrading) {
                return R.raw.start_s6_cloth;
            } else {
                return R.raw.start_s6_tank;
            }
        }
    }

    Object dataLock = new Object();
    boolean bStopReceiveData = false;

    boolean bHeartbeatIsNewVersion = false;
    boolean bHeartbeatCheckOK = false;

    /**
     * Notification bytes waiting for the parsing loop, appended by addReceiveData and swapped out
     * whole by getNextParserData, both under dataReceiveLock.
     */
    private byte[] receiveData = new byte[0];
    private final Object dataReceiveLock = new Object();

    // add receive Data
    public void addReceiveData(byte[] incomingData) {
        // Appends under the lock so a concurrent drain cannot lose bytes. The flag then wakes the
        // parsing loop on its next pass.
        synchronized (dataReceiveLock) {
            receiveData = EltadorUtils.mergeByteArrays(receiveData, incomingData);
            bReceiveDataUpdate = true;
            Log.d(LOGCAT, "addReceiveData <<" + bReceiveDataUpdate);
        }
    }

    /**
     * Takes everything buffered in one piece and leaves an empty array, so each byte is handed out
     * once. It returns null when nothing is waiting.
     */
    public byte[] getNextParserData() {
        synchronized (dataReceiveLock) {
            byte[] result = null;
            int len = receiveData.length;
            if (len > 0) {
                result = Arrays.copyOf(receiveData, len);
                receiveData = new byte[0];
                Log.d(LOGCAT, "getNextParserData return data");
            }else{
                Log.d(LOGCAT, "getNextParserData return null");
            }
            bReceiveDataUpdate = false;
            return result;
        }
    }

    /**
     * Concatenation with array1 first; the result has length array1.length + array2.length.
     */
    private byte[] mergeByteArrays(byte[] array1, byte[] array2) {
        byte[] mergedArray = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, mergedArray, 0, array1.length);
        System.arraycopy(array2, 0, mergedArray, array1.length, array2.length);
        return mergedArray;
    }

    /**
     * Parses the whole reassembled buffer as one frame only when eltadorTransHeder accepts it;
     * otherwise the buffer is reset so later frames do not start behind bad bytes.
     */
    public void checkNewFormatData() {
        if(eltadorTransHeder.isValidData()) {
            String outputString = EltadorUtils.toHexString(eltadorTransHeder.total_binary_data);
            Log.d(LOGCAT, "新格式資料 收到的是=" + outputString);
            parserData(outputString);
        }else{
            //資料錯誤
            Log.d(LOGCAT, "新格式資料 資料錯誤 resetData");
            eltadorTransHeder.resetData();
        }
    }

    public Thread pProcessDataThread = null;

    /**
     * Blocks the caller until the loop sees the flag, which takes at most one sleep plus any parse
     * already under way. After an interrupt the thread reference is kept.
     */
    public void stopProcessThread() {
        Log.d(LOGCAT, "A45+  stopProcessThread");
        if (pProcessDataThread != null) {
            bStopProcessData = true;
            try {
                pProcessDataThread.join();
                pProcessDataThread = null;
                Log.d(LOGCAT, "stopProcessThread 安全結束");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(LOGCAT, "stopProcessThread 有問題");
            }
        }
    }

    /**
     * Any running loop is stopped first, so only one thread ever drains receiveData and feeds
     * eltadorTransHeder.
     */
    public void startProcessThread() {
        // Stopping first matters because both loops would share receiveData and eltadorTransHeder
        // and could split one frame between them.
        Log.d(LOGCAT, "startProcessThread");
        if (pProcessDataThread != null) {
            SDKLog.c("WindowHobotstartProcessThread  但是 pProcessDataThread != null");
            stopProcessThread();
        }
        bStopProcessData = false;

        processDataThread();
    }

    /**
     * Loop: when new bytes arrive, feed them to eltadorTransHeder and parse any frame it returns.
     * When none arrive but at least 7 bytes remain buffered, call addParserData(null) to pull out
     * further frames already received. The loop sleeps 2 ms per pass until bStopProcessData is
     * set.
     */
    protected void processDataThread() {
        SDKLog.c(" processDataThread nThreadCount=" + nThreadCount);
        bStopProcessData = false;
        nThreadCount++;

        pProcessDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;

                while (!bStopProcessData) {
                    if (bReceiveDataUpdate) {
                        data = getNextParserData();
                        if (data != null) {
                            String sParserCommand = eltadorTransHeder.addParserData(data);
                            if (sParserCommand != null) {
                                SDKLog.c("processDataThread 新收到的命令是=" + sParserCommand);
                                parserData(sParserCommand);
                            }
                        }
                    } else {
                        if(eltadorTransHeder.total_binary_data != null) {
                            if (eltadorTransHeder.total_binary_data.length >= 7) {
                                String sParserCommand = eltadorTransHeder.addParserData(null);
                                if (sParserCommand != null) {
                                    SDKLog.c("processDataThread 已知收到的命令是=" + sParserCommand);
                                    parserData(sParserCommand);
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                nThreadCount--;
                SDKLog.c("離開Thread processDataThread nThreadCount=" + nThreadCount);
            }
        });
        pProcessDataThread.setPriority(Thread.MAX_PRIORITY);
        pProcessDataThread.start();

    }

    public volatile int nThreadCount = 0;

    /**
     * Frames are dropped until notifications are on (bStartWorking). New-format frames are tested
     * first; the old-format prefixes do not overlap, so their order only affects speed.
     */
    public void parserData(String sReveive) {
        if (bStopReceiveData)
            return;

        if (!bStartWorking)
            return;

        if (isNewFormatCommand(sReveive)) {
            parserNewFormatCommandData(sReveive);
        } else if (isHeartBeat(sReveive)) {
            parserHeartBeatData(sReveive);
        } else if (isStatusData(sReveive)) {
            // Once any status frame arrives, the local auto-mode guesses in the auto*Command
            // methods stop, because status frames drive eltadorAutoMode from then on.
            bSupportStatusUpdate = true;
            parserStatusData(sReveive);
        } else if (isOldDetectModelCommand(sReveive)) {
            parserOldDetectModelData(sReveive);
        } else if (isOldDetectModelCommand(sReveive)) {
            parserOldDetectModelData(sReveive);
        } else if (isOldDetectFWVerCommand(sReveive)) {
            parserOldDetectFWVerData(sReveive);
        } else if (isCleanJobFinished(sReveive)) {
            processJobFinished(sReveive);
        } else if (isCleanJobStop(sReveive)) {
            processJobStop(sReveive);
        } else if (isPowerCableDisconnected(sReveive)) {
            processPowerCableDisconnected(sReveive);
        }
    }

    /**
     * Takes the six hex characters after the old-format prefix. Only "A36800" and "A38800" name a
     * model; any other reply, new-format devices included, maps to Model_FFFF.
     */
    public EltadorModel getEltadorModel(String sEltadorModel) {
        if (sEltadorModel.compareToIgnoreCase("A36800") == 0) {
            return EltadorModel.Model_368;
        }
        if (sEltadorModel.compareToIgnoreCase("A38800") == 0) {
            return EltadorModel.Model_388;
        }
        if (sEltadorModel.compareToIgnoreCase("FFFF00") == 0) {
            return EltadorModel.Model_FFFF;
        }
        return EltadorModel.Model_FFFF;
    }

    /**
     * Hides the progress whatever the state, but the version is taken only while this query is
     * pending. The reply must have at least 10 hex characters, and characters 4 to 9 become
     * hardwareVersion.
     */
    public void parserOldDetectFWVerData(String sValue) {
        hideProgress();
        if (eltadorState == Eltador_State.Eltador_Check_Old_FW_Ver_Command) {
            String hwVersionString = sValue.substring(4, 10);
            hardwareVersion = hwVersionString;
            eltadorState = Eltador_State.Eltador_Init_Done;
            updateStateToDelegate();
        }
    }

    /**
     * Accepted only while the old model query is pending. Model_FFFF means the device answered in
     * a way that calls for the new-format query, so retries restart from 0 and the check continues
     * there; any other mismatch fails.
     */
    public void parserOldDetectModelData(String sValue) {
        hideProgress();
        if (eltadorState == Eltador_State.Eltador_Check_Hardware_Modal_Old_Command) {
            String hwVersionString = sValue.substring(4, 10);
            EltadorModel detectModel = getEltadorModel(hwVersionString);
            Log.d("WindowEltador", "hwVersionString=" + hwVersionString + " detectMode=" + detectModel);
            if (bDoMatch) {
                if (detectModel == eltadorModel) {
                    Log.d("WindowEltador", "確認detectModel和Modal是匹配的");
                    matchDeviceSuccess();
                } else {
                    if (detectModel == EltadorModel.Model_FFFF) {
                        Log.d("WindowEltador", "新的模組還要下命令");
                        nGetMapRetry = 0;
                        sendNewCheckHardwareModelCommand();
                    } else {
                        Log.d("WindowEltador", "確認detectModel和Modal是不匹配的");
                        matchDeviceFail();
                    }
                }
            } else {
                if (detectModel == eltadorModel) {
                    Log.d("WindowEltador", "初始化-確認detectModel和Modal是匹配的");
                    // 368 and 388 need one more old-format query to obtain their firmware version
                    // before init counts as done.
                    if (detectModel == EltadorModel.Model_368 || detectModel == EltadorModel.Model_388) {
                        sendOldDetectFWVerCommand();
                    } else {
                        eltadorState = Eltador_State.Eltador_Init_Done;
                        updateStateToDelegate();
                    }

                } else {
                    if (detectModel == EltadorModel.Model_FFFF) {
                        Log.d("WindowEltador", "初始化-新的模組還要下命令");
                        nGetMapRetry = 0;
                        sendNewCheckHardwareModelCommand();
                    } else {
                        Log.d("WindowEltador", "初始化-確認detectModel和Modal是不匹配的");
                        eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
                        eltadorState = Eltador_State.Eltador_Init_Fail;
                        updateStateToDelegate();
                    }
                }
            }
        }
    }

    /**
     * An exact repeat of the last frame is ignored, listener included. Otherwise all flags are
     * cleared and set only for what changed. The frame needs at least four bytes.
     */
    public void parserStatusData(String sStatusData) {
        if (sLastStatusData != null && sStatusData.compareTo(sLastStatusData) == 0) {
            return;
        }
        Arrays.fill(bEltadorDataUpdate, false);
        byte[] statusBytes = EltadorUtils.hexStr2Bytes(sStatusData);

        // byte 3: switch flags (0x01 water, 0x02 2x, 0x10 Z-type path, 0x40 cloth)
        int nSwitch = statusBytes[3] & 0xff;
        boolean bZType = (nSwitch & 0x10) != 0;
        boolean bWater = (nSwitch & 0x01) != 0;
        boolean b2X = (nSwitch & 0x02) != 0;
        boolean bCloth = (nSwitch & 0x40) != 0;

        // byte 2 low nibble: running auto mode
        Eltador_Auto_Mode newMode;
        int nMode = statusBytes[2] & 0x0f;
        // Direction depends on cloth and Z-type together. Byte 2 = 0x01 with byte 3 = 0x51 (cloth,
        // Z, water) gives Auto_Left, while byte 3 = 0x11 (Z only) gives Auto_Right. Mode 2 swaps
        // these, 4 is Top, and other low-nibble values mean no mode.
        if (nMode == 1) {
            if (bCloth && bZType) {
                newMode = Eltador_Auto_Mode.Eltador_Auto_Left;
            } else {
                newMode = Eltador_Auto_Mode.Eltador_Auto_Right;
            }
        } else if (nMode == 2) {
            if (bCloth && bZType) {
                newMode = Eltador_Auto_Mode.Eltador_Auto_Right;
            } else {
                newMode = Eltador_Auto_Mode.Eltador_Auto_Left;
            }
        } else if (nMode == 4) {
            newMode = Eltador_Auto_Mode.Eltador_Auto_Top;
        } else {
            newMode = Eltador_Auto_Mode.Eltador_Auto_None;
        }

        if (eltadorAutoMode != newMode) {
            eltadorAutoMode = newMode;
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()] = true;
        }
        // A change of direction alone flags Clean_Direction; when the mode also changed,
        // Clean_Mode covers both and Clean_Direction stays unset.
        if (bUseZTypeAnimation != bZType) {
            bUseZTypeAnimation = bZType;
            if (!bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()]) {
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Direction.ordinal()] = true;
            }
        }
        if (bWaterSwitch != bWater || b2XSwitch != b2X || bFaceCloth != bCloth) {
            b2XSwitch = b2X;
            bWaterSwitch = bWater;
            bFaceCloth = bCloth;
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Device_Switch_Status.ordinal()] = true;
        }
        // The first frame since init flags mode and switches even when they match the stored
        // values, so the listener gets a full picture once.
        if (sLastStatusData == null) {
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()] = true;
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Device_Switch_Status.ordinal()] = true;
        }
        sLastStatusData = sStatusData;
        if (mListener != null) {
            handler.sendEmptyMessage(ActionKey.SEND_UPDATE_TO_DELEGATE.ordinal());
        }
    }

    /**
     * Any heartbeat counts as liveness. The new or old kind must match what the model expects: a
     * 2S that sends "53400F" fails the check because bSupportNewHeartbeat is true for it.
     */
    public void parserHeartBeatData(String sValue) {
        bHeartBeatUpdate = true;
        bHeartbeatIsNewVersion = isNewHeartBeat(sValue);
        bHeartbeatCheckOK = (bHeartbeatIsNewVersion == bSupportNewHeartbeat);
        if (eltadorState == Eltador_State.Eltador_Check_HeartBeat) {
            if (bDoMatch) {
                doMatchCheck();
            } else {
                doHeartbeatNormalCheck();
            }
        } else {
            doHeartbeatUpdate();
        }
    }

    /**
     * After a failed model check, every heartbeat while started restarts the old model query from
     * retry 0, so a device that failed once keeps being probed.
     */
    public void doHeartbeatUpdate() {
        if (bStartDevice && eltadorState == Eltador_State.Eltador_Init_Fail
                && eltadorFailState == Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail) {
            Log.d(LOGCAT, "重試Init ");
            nGetMapRetry = 0;
            sendOldCheckHardwareModelCommand();
        }
    }

    /**
     * The query depends on the model's flags: new-format query for models with new model info, old
     * query for 368 and 388, and none for the old series, which finish here. A heartbeat mismatch
     * sets Init_Fail without calling the listener.
     */
    public void doHeartbeatNormalCheck() {
        if (bHeartbeatCheckOK) {
            if (bSupportNewHeartbeat) {
                nGetMapRetry = 0;
                if (bSupportNewHardwareModelInfo) {
                    sendNewCheckHardwareModelCommand();
                } else {
                    sendOldCheckHardwareModelCommand();
                }
            } else if (bSupportHardwareModelInfo) {
                nGetMapRetry = 0;
                sendOldCheckHardwareModelCommand();
            } else {
                Log.d(LOGCAT, "初始化完成 舊版心跳 HEALTH (198, 288, 298 型號) 確認心跳和Modal是匹配的");
                eltadorState = Eltador_State.Eltador_Init_Done;
                updateStateToDelegate();
            }
        } else {
            eltadorState = Eltador_State.Eltador_Init_Fail;
            eltadorFailState = Eltador_Fail_State.Eltador_Check_HeartBeat_Fail;
        }
    }

    /**
     * Match mode starts with the old query even for new-format models; their Model_FFFF answer in
     * parserOldDetectModelData then leads to the new query.
     */
    public void doMatchCheck() {
        if (bHeartbeatCheckOK) {
            if (bSupportNewHeartbeat) {
                nGetMapRetry = 0;
                sendOldCheckHardwareModelCommand();
            } else if (bSupportHardwareModelInfo) {
                nGetMapRetry = 0;
                sendOldCheckHardwareModelCommand();
            } else {
                Log.d(LOGCAT, "舊版心跳 HEALTH (198, 288, 298 型號) 確認心跳和Modal是匹配的");
                matchDeviceSuccess();
            }
        } else {
            Log.d(LOGCAT, "確認心跳和Modal是不匹配的");
            matchDeviceFail();
        }
    }

    /**
     * The reply is taken only while this state holds, and the 3000 ms progress drives retries
     * through retryAction.
     */
    public void sendOldCheckHardwareModelCommand() {
        showProgress("sendOldCheckHardwareModelCommand,請稍候...", 3000);
        sendCommand("53F100000045E7");
        eltadorState = Eltador_State.Eltador_Check_Hardware_Modal_Old_Command;
    }

    public void sendOldDetectFWVerCommand() {
        showProgress("sendOldDetectFWVerCommand,請稍候...", 3000);
        sendCommand("53F000000045E6");
        eltadorState = Eltador_State.Eltador_Check_Old_FW_Ver_Command;
    }

    /**
     * The state is set before the write here, so a fast reply already finds the query pending.
     */
    public void sendNewCheckHardwareModelCommand() {
        showProgress("sendNewCheckHardwareModelCommand,請稍候...", 3000);
        eltadorState = Eltador_State.Eltador_Check_Hardware_Modal_New_Command;
        sendNewCommand(Read_Eltador_Model_COMMAND);
    }

    /**
     * Shares its value with INT_Close_Realtime_Log, so the single 0xFF000000 case in
     * parserNewFormatCommandData handles both as a real-time log chunk.
     */
    public static final int INT_Realtime_Log = 0xFF000000;
    public static final int ELTADOR_CREATE_VOICE_MAX_PACKET = 1024;
    public static final int INT_Read_VF_Log_Package_N_To_Mobile = 0x80110000;
    public static final int INT_Request_VF_Log_To_Mobile = 0x80100000;
    public static final int INT_Servo_Log_Package_N = 0x70110000;
    public static final int INT_Request_Servo_Log = 0x70100000;
    public static final int INT_Received_Servo_Log_Success = 0x70110200;
    public static final int INT_Received_Servo_Log_Failure = 0x70110100;
    public static final int INT_Received_VF_Log_Success = 0x80110200;
    public static final int INT_Received_VF_Log_Failure = 0x80110100;
    public static final int INT_Open_Realtime_Log = 0xFF010000;
    public static final int INT_Close_Realtime_Log = 0xFF000000;
    public static final int INT_PowerOn_Log = 0xFE010000;
    public static final int INT_Machine_Startup_Log = 0xFE000000;
    public static final int INT_Read_Eltador_Model_COMMAND = 0x10000000;
    public static final int INT_Get_Audio_Control_COMMAND = 0x20000000;
    public static final int INT_Set_Audio_Control_COMMAND = 0x20020000;
    public static final int INT_Reset_To_default_COMMAND = 0x100F0000;
    public static final int INT_Eltador_Audio_OTA_Fail = 0xE0020000;
    public static final int INT_Eltador_Audio_OTA_Success = 0xE0020100;
    public static final int INT_Eltador_Ask_Start_Download_Audio = 0xE0000000;
    public static final int INT_Eltador_Ask_Send_Audio_Packet = 0xE0010000;
    public static final int INT_Eltador_FW_OTA_Fail = 0xD0020000;
    public static final int INT_Eltador_FW_OTA_Success = 0xD0020100;
    public static final int INT_Eltador_Ask_Start_Download_FW = 0xD0000000;
    public static final int INT_Eltador_Ask_Send_FW_Packet = 0xD0010000;
    public static final int INT_Eltador_ASK_VOICE_OBJ_INFO = 0x20010000;
    public static final int INT_Eltador_Ask_Start_Upload_Create_Voice = 0xE1100000;
    public static final int INT_Eltador_Ask_Upload_Create_Voice_Packet = 0xE1110000;
    public static final int INT_Eltador_Upload_Create_Voice_Fail = 0xE1110100;
    public static final int INT_Eltador_Upload_Create_Voice_Success = 0xE1110200;
    public static final int INT_Eltador_Ask_Start_Download_Create_Voice = 0xE1000200;
    public static final int INT_Eltador_Ask_Send_Create_Voice_Packet = 0xE1010000;
    public static final int INT_Eltador_Enter_Create_Voice_Page = 0xE1000000;
    public static final int INT_Eltador_Exit_Create_Voice_Page = 0xE1000100;
    public static final int INT_Eltador_Change_Voice_State = 0x20030000;
    public static final int INT_Eltador_Change_Voice_State_Success = 0x20030001;
    public static final int INT_Eltador_Create_Voice_OTA_Fail = 0xE1020000;
    public static final int INT_Eltador_Create_Voice_OTA_Success = 0xE1020100;

    public static final int INT_Manufacture_Log = 0x11000000;

    /**
     * Any new-format frame also counts as a heartbeat. Flags are cleared first, one case sets its
     * flag and data, and the listener is posted only when bUpdate survives and init is done.
     */
    public void parserNewFormatCommandData(String sValue) {
        Log.d(LOGCAT, "parserNewFormatCommandData>>");

        bHeartBeatUpdate = true;
        boolean bUpdate = true;

        EltadorCommand eltadorCommand = new EltadorCommand(sValue);
        Arrays.fill(bEltadorDataUpdate, false);

        Integer nType = (int) eltadorCommand.nCommandType;

        if (nType == INT_Eltador_FW_OTA_Success) {
            Log.d(LOGCAT, "(nType==0xD0020100>>");
        }
        SDKLog.c("parserNewFormatCommandData=" + sValue);

        switch (nType) {
            case INT_Request_VF_Log_To_Mobile:
                Log.d(LOGCAT, "INT_Request_VF_Log_To_Mobile");
                nUploadAudioSize = eltadorCommand.nUploadAudioSize;
                nReceiveUserCommand = INT_Request_VF_Log_To_Mobile;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;

            // get
            case INT_Read_VF_Log_Package_N_To_Mobile:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Read_VF_Log_Package_N_To_Mobile");
                binaryData = eltadorCommand.getData();
                data_ota_mcu = ELTADOR_VF_LOG_UPLOAD_ACK_OFFSET;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            // Model replies drive init or match directly through processModelData and are never
            // forwarded to the listener as data.
            case INT_Read_Eltador_Model_COMMAND:
                processModelData(sValue);
                bUpdate = false;
                break;
            case INT_Reset_To_default_COMMAND:
                Log.d(LOGCAT, "收到reset_to_default =" + sValue);
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_reset_to_default.ordinal()] = true;
                break;
            case INT_Get_Audio_Control_COMMAND:
                data_status_audio_control = eltadorCommand.getData();
                Log.d(LOGCAT, "收到Get_Audio_Control=" + sValue);
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_audio_control.ordinal()] = true;
                break;
            case INT_Eltador_Audio_OTA_Fail:
                Log.d(LOGCAT, "parserNewFormatCommandData Eltador Audio_OTA_Fail");
                data_ota_mcu = ELTADOR_AUDIO_OTA_MCU_ACK_FLASH_FAIL;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Audio_OTA_Success:
                Log.d(LOGCAT, "parserNewFormatCommandData Eltador Audio_OTA_Success");
                data_ota_mcu = ELTADOR_AUDIO_OTA_MCU_WRITE_FLASH_DONE;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Send_Audio_Packet:
                data_ota_mcu = ELTADOR_AUDIO_OTA_MCU_ACK_OFFSET;
                data_packet_no = eltadorCommand.nAskPacketNum;
                Log.d(LOGCAT, "Eltador 要求第 Audio" + data_packet_no + "包");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Start_Download_Audio:
                nWorkMode = eltadorCommand.nWorkMode;
                // ask start
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_Audio.ordinal()] = true;
                break;
            case INT_Eltador_FW_OTA_Fail:
                Log.d(LOGCAT, "FW更新 parserNewFormatCommandData Eltador FW_OTA_Fail");
                data_ota_mcu = ELTADOR_FW_OTA_MCU_ACK_FLASH_FAIL;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_FW_OTA_Success:
                Log.d(LOGCAT, "FW更新 parserNewFormatCommandData Eltador FW_OTA_Success");
                data_ota_mcu = ELTADOR_FW_OTA_MCU_WRITE_FLASH_DONE;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Send_FW_Packet:
                data_ota_mcu = ELTADOR_FW_OTA_MCU_ACK_OFFSET;
                data_packet_no = eltadorCommand.nAskPacketNum;
                Log.d(LOGCAT, "FW更新 Eltador 要求第 " + data_packet_no + "包 FW");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Start_Download_FW:
                nWorkMode = eltadorCommand.nWorkMode;
                // ask start
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_FW.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Upload_Create_Voice_Packet:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Eltador_Ask_Upload_Create_Voice_Packet");
                binaryData = eltadorCommand.getData();
                data_ota_mcu = ELTADOR_CREATE_VOICE_UPLOAD_ACK_OFFSET;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;

            case INT_Eltador_Ask_Start_Upload_Create_Voice:
                Log.d(LOGCAT, "INT_Eltador_Ask_Start_Upload_Create_Voice");
                nWorkMode = eltadorCommand.nWorkMode;
                nUploadAudioSize = eltadorCommand.nUploadAudioSize;
                nReceiveUserCommand = INT_Eltador_Ask_Start_Upload_Create_Voice;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;
            case INT_Eltador_Enter_Create_Voice_Page:
                Log.d(LOGCAT, "INT_Eltador_Enter_Create_Voice_Page");
                nReceiveUserCommand = INT_Eltador_Enter_Create_Voice_Page;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                break;
            case INT_Eltador_Exit_Create_Voice_Page:
                Log.d(LOGCAT, "INT_Eltador_Exit_Create_Voice_Page");
                nReceiveUserCommand = INT_Eltador_Exit_Create_Voice_Page;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                break;

            // Sets its flag and data but posts nothing, so the listener sees it only if another
            // update arrives before the flags are cleared again.
            case INT_Eltador_Ask_Start_Download_Create_Voice:
                nWorkMode = eltadorCommand.nWorkMode;
                nReceiveUserCommand = INT_Eltador_Ask_Start_Download_Create_Voice;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                bUpdate = false;
                break;
            case INT_Eltador_Ask_Send_Create_Voice_Packet:
                data_ota_mcu = ELTADOR_CREATE_VOICE_OTA_MCU_ACK_OFFSET;
                data_packet_no = eltadorCommand.nAskPacketNum;
                Log.d(LOGCAT, "Eltador 要求第 " + data_packet_no + "包");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Create_Voice_OTA_Fail:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Eltador_Create_Voice_OTA_Fail");
                data_ota_mcu = ELTADOR_CREATE_VOICE_OTA_MCU_ACK_FLASH_FAIL;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;

            case INT_Eltador_Create_Voice_OTA_Success:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Eltador_Create_Voice_OTA_Success");
                data_ota_mcu = ELTADOR_CREATE_VOICE_OTA_MCU_WRITE_FLASH_DONE;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_ASK_VOICE_OBJ_INFO:
                Log.d(LOGCAT, "INT_Eltador_ASK_VOICE_OBJ_INFO");
                nReceiveUserCommand = INT_Eltador_ASK_VOICE_OBJ_INFO;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;
            case INT_Eltador_Change_Voice_State_Success:
                nReceiveUserCommand = INT_Eltador_Change_Voice_State_Success;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;
            // Appends under logLock so getRealTimeString's read-and-reset cannot interleave with
            // this append.
            case INT_Realtime_Log:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Realtime_Log");
                realTimeLogData = eltadorCommand.getData();
                synchronized (logLock) {
                    String result = new String(realTimeLogData, StandardCharsets.UTF_8);
                    realTimeString.append(result);
                    data_ota_mcu = ELTADOR_REAL_TIME_LOG_UPLOAD_ACK;
                    bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                }
                break;
            case INT_Manufacture_Log:
                nReceiveUserCommand = INT_Manufacture_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;
            case INT_PowerOn_Log:
                nReceiveUserCommand = INT_PowerOn_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;
            case INT_Machine_Startup_Log:
                nReceiveUserCommand = INT_Machine_Startup_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;
            case INT_Servo_Log_Package_N:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Servo_Log_Package_N");
                binaryData = eltadorCommand.getData();
                data_ota_mcu = ELTADOR_SERVER_LOG_UPLOAD_ACK_OFFSET;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Request_Servo_Log:
                Log.d(LOGCAT, "INT_Request_Servo_Log");
                nUploadAudioSize = eltadorCommand.nUploadAudioSize;
                nReceiveUserCommand = INT_Request_Servo_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = eltadorCommand.getData();
                break;
            case INT_Set_Audio_Control_COMMAND:
                Log.d(LOGCAT, "收到Set_Audio_Control");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Set_audio_control.ordinal()] = true;
                break;
            default:
                bUpdate = false;
                break;
        }
        // Frames that arrive during init update fields and flags but are not forwarded, because
        // the listener is only posted once init is done.
        if (bUpdate) {
            if (eltadorState == Eltador_State.Eltador_Init_Done) {
                if (mListener != null) {
                    handler.sendEmptyMessage(ActionKey.SEND_UPDATE_TO_DELEGATE.ordinal());
                }
            }
        }
    }


    public void sendUpdateToDelegate() {
        if (mListener != null) {
            mListener.didReceiveData(this, null, 10);
        }
    }

    public static final int INT_DEVICE_TO_APP_COMMAND = 0x55BB;
    public static final int INT_APP_TO_DEVICE_COMMAND = 0x55AA;
    public static final int INT_CALL_BACK_COMMAND = 0x534000;

    /**
     * Bytes 2 and 3 give the payload length, which counts the four-byte command, so the data
     * starts at offset 8. With bytes 00 14 the length is 20, nLen is 16 and inx ends up 16, so
     * bytes 8 to 23 are taken if the frame has at least 24. A negative or zero length leaves inx 0
     * and skips decoding.
     */
    public void processModelData(String eltadorString) {
        hideProgress();

        String sEltadorModel = eltadorString;
        Log.d(LOGCAT, "processModelData=" + sEltadorModel);

        byte[] byteArray;
        byte[] valueData;

        int nLen = 0;

        byteArray = EltadorUtils.hexStr2Bytes(eltadorString);
        if (byteArray.length >= 4) {
            nLen |= byteArray[3] & 0xff;
            nLen |= (byteArray[2] & 0xff) << 8;
            nLen -= 4;
        }

        int inx = 0;
        for (int i = 0; i < nLen; i++) {
            inx++;
        }
        if (inx != 0 && byteArray.length - 8 >= inx) {
            valueData = new byte[inx];
            System.arraycopy(byteArray, 8, valueData, 0, inx);
            String versionString = "";
            try {
                versionString = new String(valueData, "UTF-8");
                // 拆分字符串
                String[] versions = versionString.split("\n");
                // Lines are model name, version, voice revision and an optional work mode. With
                // fewer than three lines no field changes, and hardwareModal may keep a value from
                // an earlier reply.
                if (versions.length >= 3) {
                    hardwareVersion = versions[1];
                    hardwareModal = versions[0];
                    voiceRevision = versions[2];
                    if (versions.length > 3) {
                        workMode = versions[3];
                        // A non-numeric fourth line is caught below and leaves nWorkMode as it was.
                        nWorkMode = Integer.parseInt(workMode);
                        Log.d(LOGCAT, "工作模式 workMode:" + workMode);
                    }
                    Log.d(LOGCAT, "硬體資訊 hardwareVersion:" + hardwareVersion + ",hardwareModal=" + hardwareModal + ",voiceRevision=" + voiceRevision);
                }
            } catch (UnsupportedEncodingException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // A model name that strips to the expected short name ends in success: match mode records
        // it, normal init reaches Init_Done and the heartbeat timer. Anything else fails. Both
        // apply only while the new query is pending.
        if (bDoMatch) {
            if (eltadorState == Eltador_State.Eltador_Check_Hardware_Modal_New_Command) {
                // "ELTADOR-R3" becomes "R3", which maps to Model_R3. The comparison ignores case but
                // needs an exact match once the prefix is removed.
                if (hardwareModal != null && getDeviceModelbyString(hardwareModal.replace("ELTADOR-", "")) == eltadorModel) {
                    Log.d(LOGCAT, "配對-確認新的模組 detectModel和Modal是匹配的");
                    matchDeviceSuccess();
                } else {
                    Log.d(LOGCAT, "配對-確認新的模組detectModel和Modal是不匹配的");
                    matchDeviceFail();
                }
            }
        } else {
            if (eltadorState == Eltador_State.Eltador_Check_Hardware_Modal_New_Command) {
                if (hardwareModal != null && getDeviceModelbyString(hardwareModal.replace("ELTADOR-", "")) == eltadorModel) {
                    Log.d(LOGCAT, "初始化-確認新的模組 detectModel和Modal是匹配的");
                    eltadorState = Eltador_State.Eltador_Init_Done;
                    updateStateToDelegate();
                } else {
                    Log.d(LOGCAT, "初始化-確認新的模組detectModel和Modal是不匹配的");
                    eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
                    eltadorState = Eltador_State.Eltador_Init_Fail;
                    updateStateToDelegate();
                }
            }
        }
    }

    /**
     * Tells the listener which kind of ota_mcu event arrived, using the ACK and flash constants;
     * data_packet_no carries the packet number the device asked for.
     */
    public int data_ota_mcu = 0;
    public int data_packet_no = 0;
    public boolean m_done = false;
    public int nCurrentPacketIndex = 0;
    public int nTotalBinaryDataLength = 0;
    public int packetIndexMax = 0;
    /**
     * Chunk size for sendBinaryCommand.
     */
    public int nMaxWriteLength = 20;

    /**
     * The first prefix that matches wins. The five codes differ within their first eight
     * characters, so at most one can match.
     */
    public CommandType getCommandType(String sCommand) {
        if (sCommand.startsWith(Read_Eltador_Model_COMMAND)) {
            return CommandType.Read_Eltador_Model;
        }
        if (sCommand.startsWith(Get_Audio_Control_COMMAND)) {
            return CommandType.Get_Audio_Control;
        }

        if (sCommand.startsWith(Get_Audio_List_COMMAND)) {
            return CommandType.Get_Audio_List;
        }

        if (sCommand.startsWith(Set_Audio_Control_COMMAND)) {
            return CommandType.Set_Audio_Control;
        }

        if (sCommand.startsWith(Reset_To_default_COMMAND)) {
            return CommandType.Reset_To_Default;
        }
        return CommandType.Command_Not_Yet;
    }

    public boolean isOldDetectModelCommand(String eltadorString) {
        return eltadorString.startsWith(OLD_MODEL_DETECT_COMMAND);
    }

    public boolean isOldDetectFWVerCommand(String eltadorString) {
        return eltadorString.startsWith(OLD_MODEL_FW_VER_COMMAND);
    }

    /**
     * Accepts both direction headers, so an echo in the app-to-device form is parsed like a device
     * frame.
     */
    public boolean isNewFormatCommand(String eltadorString) {
        return eltadorString.startsWith(DEVICE_TO_APP_COMMAND) || eltadorString.startsWith(APP_TO_DEVICE_COMMAND);
    }

    public boolean isCallbackCommand(String eltadorString) {
        return eltadorString.startsWith(CALL_BACK_COMMAND);
    }

    public boolean isNewHeartBeat(String eltadorString) {
        return eltadorString.startsWith(NEW_HEART_BEAT);
    }

    public boolean isOldHeartBeat(String eltadorString) {
        return eltadorString.startsWith(OLD_HEART_BEAT);
    }

    public boolean isStatusData(String eltadorString) {
        return eltadorString.startsWith(STATUS_DATA);
    }

    /**
     * Every model other than 198, 288 and 298, Model_UNKNOW and Model_FFFF included, is treated as
     * sending the new heartbeat here.
     */
    public boolean isNewHeartBeatModal(EltadorModel nModel) {
        switch (nModel) {
            case Model_198:
            case Model_288:
            case Model_298:
                return false;
        }
        return true;
    }

    public boolean isHeartBeat(String eltadorString) {
        if (isNewHeartBeat(eltadorString)) {
            return true;
        }
        return isOldHeartBeat(eltadorString);
    }

    public void parserCallbackCommand(String eltadorString) {
        SoundBox.getInstance().playClick();
    }

    /**
     * The sound plays on every notice, but the alert goes out once until
     * cleanJobStateNotifyFinished. Background goes to mMsgListener, foreground to mListener. With
     * no mMsgListener nothing is shown, yet later alerts stay suppressed.
     */
    public void processJobFinished(String sValue) {
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        SoundBox.getInstance().playComplete();

        if (isShowingJobStateChange) {
            return;
        }
        isShowingJobStateChange = true;
        if (mMsgListener != null) {
            if (mMsgListener.isOnBackground()) {
                Log.d("WindowEltador", "背景模式 mMsgListener.showJobFinished()" + sValue);
                mMsgListener.showJobFinished();
            } else {
                if (mListener == null) {
                } else {
                    Log.d("WindowEltador", "前景模式 mMsgListener.showJobFinished()" + sValue);
                    mListener.showJobFinished();
                }
            }
        }
    }

    /**
     * Same alert and suppression rules as processJobFinished, with the fault sound.
     */
    public void processJobStop(String sValue) {
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        SoundBox.getInstance().playFault();
        if (isShowingJobStateChange) {
            return;
        }
        isShowingJobStateChange = true;
        if (mMsgListener != null) {
            if (mMsgListener.isOnBackground()) {
                Log.d("WindowEltador", "背景模式 mMsgListener.showJobStop()" + sValue);
                mMsgListener.showJobStop();
            } else {
                if (mListener == null) {
                } else {
                    Log.d("WindowEltador", "前景模式 mMsgListener.showJobStop()" + sValue);
                    mListener.showJobStop();
                }
            }
        }

        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
    }

    /**
     * During matching only the mode is cleared. Otherwise one alert is raised until initData or a
     * background or foreground change clears isShowingPowerFaultAlert.
     */
    public void processPowerCableDisconnected(String sValue) {
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        if (bDoMatch) {
            Log.d("WindowEltador", "配對時收到電源異常,配對失敗");
        } else {
            Log.d("WindowEltador", "平時收到電源異常");
            if (isShowingPowerFaultAlert) {
                return;
            }
            SoundBox.getInstance().playFault();
            isShowingPowerFaultAlert = true;
            if (mMsgListener != null) {
                if (mMsgListener.isOnBackground()) {
                    Log.d("WindowEltador", "背景模式 mMsgListener.showPowerCableDisconnect()" + sValue);
                    mMsgListener.showPowerCableDisconnect();
                } else {
                    if (mListener != null) {
                        Log.d("WindowEltador", "前景模式 mMsgListener.showPowerCableDisconnect()" + sValue);
                        mListener.showPowerCableDisconnect();
                    }
                }
            }
        }
    }

    public boolean isCleanJobFinished(String eltadorString) {
        return eltadorString.startsWith(CLEAN_JOB_FINISHED);
    }

    public boolean isCleanJobStop(String eltadorString) {
        return eltadorString.startsWith(CLEAN_JOB_STOP);
    }

    public boolean isPowerCableDisconnected(String eltadorString) {
        return eltadorString.startsWith(POWER_CABLE_DISCONNECTED);
    }

    public byte[] realTimeLogData = null;

    // 0: idle, 1: binary packet, 2: command, 3: new-format command
    int nWriteByWho = 0;

    /**
     * Clearing nWriteByWho on success or failure releases sendPacketThread, which waits for 0
     * before sending its next chunk.
     */
    BleWriteCallback<BleDevice> writeCallback = new BleWriteCallback<BleDevice>() {

        @Override
        public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
            nWriteByWho = 0;
        }

        @Override
        public void onWriteFailed(BleDevice device, int failedCode) {
            super.onWriteFailed(device, failedCode);
            nWriteByWho = 0;
        }
    };

    /**
     * Service and characteristic identifiers in the standard 128-bit Bluetooth base form.
     */
    public static String ELTADOR_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String ELTADOR_CHARACTERISTIC_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String ELTADOR_CHARACTERISTIC_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Collects the services found on each discovery; only initData starts a new list.
     */
    private List<BluetoothGattService> gattServices = new ArrayList<>();

    /**
     * 连接状态回调
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {

        // Connected moves on to service discovery and resets the retry count. A drop while waiting
        // to connect, or during discovery while started, leads to a posted reconnect. A drop after
        // a heartbeat break, or after init is done, goes to handleDisconnection. A drop in other
        // started states stops the loop and timer and reconnects. Without bStartDevice, the drop
        // is a requested stop that clears the device.
        @Override
        public void onConnectionChanged(BleDevice device) {

            Log.d(LOGCAT, "onConnectionChanged: " + device.getConnectionState() + Thread.currentThread().getName());
            if (device.isConnected()) {

                Log.d(LOGCAT, "Device 連接成功");
                nRetryConnectCount = 0;
                deviceConnected();

            } else if (device.isConnecting()) {
                Log.d(LOGCAT, "Device 連接中");
            } else if (device.isDisconnected()) {
                Log.d(LOGCAT, "Device 斷線");

                if (eltadorState == Eltador_State.Eltador_Waiting_Connect) {
                    Log.d(LOGCAT, "eltadorState == Eltador_Waiting_Connect");
                    ble.cancelCallback(connectCallback);
                    handler.sendEmptyMessage(ActionKey.RECONNECT_DEVICE.ordinal());

                } else if (bStartDevice) {
                    Log.d(LOGCAT, "startDevice  的 斷線");
                    if (eltadorState == Eltador_State.Eltador_Discover_Services) {
                        Log.d(LOGCAT, "eltadorState == Eltador_State.Eltador_Discover_Services");
                        ble.cancelCallback(connectCallback);
                        handler.sendEmptyMessage(ActionKey.RECONNECT_DEVICE.ordinal());

                    } else if (eltadorState == Eltador_State.Eltador_Check_HeartBeat_Break) {
                        Log.d(LOGCAT, "心跳斷線 eltadorState == Eltador_State.Eltador_Check_HeartBeat_Break");
                        handleDisconnection();

                    } else if (eltadorState != Eltador_State.Eltador_Init_Done) {
                        Log.d(LOGCAT, "eltadorState != Eltador_Init_Done 已經完成的狀態");
                        stopProcessThread();
                        stopCheckHeartbeat();
                        handler.sendEmptyMessage(ActionKey.RECONNECT_DEVICE.ordinal());
                    } else {
                        Log.d(LOGCAT, "Eltador_Discover_Services 已經完成的狀態");
                        handleDisconnection();
                    }
                } else {
                    Log.d(LOGCAT, "stop device 的 斷線");
                    eltadorState = Eltador_State.Eltador_None;
                    bleDevice = null;
                    eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
                    ble.cancelCallback(connectCallback);
                }
            }
        }

        // Only a failure while in Eltador_Connect is reported; others are left to the disconnect
        // handling in onConnectionChanged.
        @Override
        public void onConnectFailed(BleDevice device, int errorCode) {
            super.onConnectFailed(device, errorCode);
            if (eltadorState == Eltador_State.Eltador_Connect) {
                Log.d(LOGCAT, "eltadorState== Eltador_Connect 连接异常，异常状态码:" + errorCode);
                didFailToConnect();
            }
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            Log.d(LOGCAT, "onConnectCancel: " + device.getBleName());
        }

        // Services are only recorded here; parsing starts later, once notifications are enabled in
        // onReady.
        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            eltadorState = Eltador_State.Eltador_Discover_Characteristics;

            Log.d(LOGCAT, " onServicesDiscovered");
            gattServices.addAll(gatt.getServices());
            Log.d(LOGCAT, "取得 Service onServicesDiscovered ==>startProcessThread");
        }

        // The state is set to Check_HeartBeat before notifications start, so the first heartbeat
        // that arrives runs the init or match check.
        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            eltadorState = Eltador_State.Eltador_Check_HeartBeat;
            ble.enableNotify(device, true, new BleNotifyCallback<BleDevice>() {
                @Override
                public void onChanged(BleDevice device, final BluetoothGattCharacteristic characteristic) {
                    characteristic.getUuid();
                    byte[] getData = characteristic.getValue();
                    byte[] processArray = new byte[getData.length];
                    System.arraycopy(getData, 0, processArray, 0, getData.length);
                    SDKLog.c("收到的是=" + EltadorUtils.toHexString(processArray));
                    addReceiveData(processArray);
                }

                @Override
                public void onNotifySuccess(BleDevice device) {
                    super.onNotifySuccess(device);
                    Log.d(LOGCAT, "onNotifySuccess: " + device.getBleName());
                    //打开监听
                    bStartWorking = true;
                    startProcessThread();
                }
            });

        }
    };
}
