/*
 * Drives one cleaning robot through a device SDK: it publishes data-point commands, receives
 * data-point pushes and a separate byte stream, and turns both into state for the UI listener
 * mListener and for m_app.eltador. Start-up is a chain of callbacks, startDevice → doInitDevice →
 * subscibeDeviceGen2 → renewHomeBeanGen2 → findNewdeviceBeanGen2 → renewBeanFinish →
 * getDeviceStatusGen2 → doCheckDeviceOwner, ending in deviceInitFinish, which sets Legee_Init_Done
 * and starts a 5-second heartbeat. Ownership is claimed with a set-key hosting command tagged with
 * nRandomCode, and both hosting reply handlers check that tag. Multi-packet stream data is
 * reassembled in procesSingleTrans and routed by didReceiveBinaryData, while deviceState and
 * view_state decide what reaches the listener. Three timers (heartbeat, stream wait, background
 * delay) and handlerNice move work between threads, each guarded by its own lock object.
 */
package com.ixtetia.legee7;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.Nice7ControlModuleBaseActivity.Control_View_State;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.TransferDataBean;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;
import com.calverex.smart.home.sdk.callback.IThingSingleTransfer;
import com.calverex.smart.home.sdk.callback.IThingTransferCallback;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.WifiSignalListener;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.enums.ThingDevicePublishModeEnum;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class LEGEE7 extends LEGEE implements IDevListener, WifiSignalListener {
    /**
     * Number of heartbeat ticks without a reply that sendHeartBeat tolerates; the miss count must
     * exceed 4, so the fifth silent tick fails the link.
     */
    public static final int Handshake_Timeout_Times = 4;
    public static final String LOGCAT = "LEGEE7";
    /**
     * Length of the prefix before each stream packet's SingleTransHeder; procesSingleTrans parses
     * the header from offset 13 and copies payload from offset SingleTransHeder.size + 13.
     */
    final int SingleHeaderLen=13;
    /**
     * Data-type codes carried in SingleTransHeder.nDataType; finishSinglePackage turns each into
     * the map key the reassembled bytes are stored under. Clean_Record shares the key "static"
     * with Current_Static_Map, and Clean_Record_List and any code not listed fall to "binary".
     */
    final int Current_Map = 1;
    final int Robot_Posture = 2;
    final int Current_Static_Map = 3;
    final int Enginerring_Mode = 4;
    final int Clean_Record_List = 5;
    final int Clean_Record = 6;
    final int ZONE_MAP = 7;
    final int LOG_DATA = 8;
    final int VOICE_DATA = 9;
    final int ROOM_DATA = 10;
    final int COMBINE_DATA = 11;
    final int SCHEDULE_VOICE_DATA = 12;
    final int ZONE_MAP_THUMB = 13;

    /**
     * Snapshot of all non-null data points, built by syncWithCloud and replayed by
     * sendAllDeviceStatus; it stays null until syncWithCloud has run once.
     */
    ConcurrentHashMap<String, Object> hashMapStatus;
    /**
     * Message codes for handlerNice. Senders pass ordinal() as Message.what and handleMessage maps
     * it back with values(), so both sides stay in step if the constants are reordered, but any
     * other what value would index outside the array.
     */
    protected enum ActionKey{
        RETRY_GET_MAP_ACTION,
        CHECK_MAIN_JOB_TICK,
        RETRY_SET_KEY_ACTION,
    };

    LEGEE7(){
        legeeModel = LegeeModel.Model_LEGEE7;
        sFWUpgradeURL = "https://www.device-vendor.example/legee_document/LEGEE7/FW_OTA/";
        sFWUpgradeURLTest = "https://www.device-vendor.example/legee_document/LEGEE7/FW_OTA/TEST/";
        sFWUpgradeInfoFileName = "legee7_ota_info.txt";
        sFWUpgradeInfoFileNameTest = "legee7_ota_info_test.txt";
        sAlphaFWUpgradeURL = "https://www.device-vendor.example/legee_document/LEGEE7/FW_OTA/";
        sFWUpgradeInfoFileNameAlpha = "legee7_ota_info.txt";
        sHelpURL = "http://www.device-vendor.example/legee_document/LEGEE7/help/";
        sPDFURL = "http://device-vendor.example/legee_document/LEGEE7/UM/";
        sAUDIOURL = "https://www.device-vendor.example/legee_document/LEGEE7/AUDIO_OTA/";
        sAudioOTAFileName = "legee7_ota_info.txt";
        sListFileName = "LEGEE7_Voice_List2.txt";
        sListFileNameTest = "LEGEE7_Voice_List_Test2.txt";
        // Field initializers, including nRandomCode = 0, run before this body, so the value set
        // here is the one that stays. It lies in 1..253 and becomes the tag byte of every set-key
        // and heartbeat command.
        nRandomCode = randomValueBetween(1,253);
    }


    /**
     * Publishes the raw bytes under data point 121, unlike the indexed overloads below, which send
     * text; nothing is sent while no device instance is attached.
     */
    @Override
    public void sendBinaryCommand(byte[] strBinary) {
        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put("121", strBinary);
        sendDpValueInternet(binaryMap);
    }

    /**
     * The data point is 121 plus nIndex, so nIndex 0 targets "121" and nIndex 2 targets "123"; the
     * bytes are turned into a hex string by HexStrUtils before publishing.
     */
    @Override
    public void sendBinaryCommand(byte[] strBinary,int nIndex) {
        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put(String.format("%d",121+nIndex),HexStrUtils.bytesToHexString(strBinary));
        sendDpValueInternet(binaryMap);
    }

    /**
     * Same key rule as the byte-array overload, 121 + nIndex, but strBinary is published as given,
     * so callers must supply text already in the form the point expects.
     */
    @Override
    public void sendBinaryCommand(String strBinary,int nIndex) {
        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put(String.format("%d",121+nIndex),strBinary);
        sendDpValueInternet(binaryMap);
    }

    /**
     * Publishes a caller-built map unchanged, so the caller chooses both the data-point keys and
     * the value types.
     */
    @Override
    public void sendBinaryCommand8(ConcurrentHashMap<String, Object> binaryMap) {
        if(device==null){
            return;
        }

        sendDpValueInternet(binaryMap);
        Log.i("ota ", "下发命令 sendBinaryCommand8：");
    }

    /**
     * Publishes strBinary under data point 120; the log line casts it to int, so the value passed
     * in is expected to be an Integer.
     */
    @Override
    public void sendOTACommand(Object strBinary) {

        if(strBinary==null){
            return;
        }

        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put("120", strBinary);
        sendDpValueInternet(binaryMap);
        int data_ota_mcu=(int)strBinary;
        Log.i("8888", "data_ota_mcu 下发命令："+data_ota_mcu);
    }

    /**
     * Converts the hex text to bytes and publishes them under data point 4 through sendDpValue.
     */
    public void sendCleanabilityCommand(String strCleanabilitys) {

        if(strCleanabilitys==null){
            return;
        }

        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        byte cleanBinary[] =  HexStrUtils.hexStringToBytes(strCleanabilitys);
        binaryMap.put("4", cleanBinary);
        sendDpValue(binaryMap);
    }

    /**
     * The string setters here share one pattern: null input or a missing device returns early,
     * otherwise the text is published unchanged under a fixed data point, 103 here and 106 and 102
     * for the silent schedule and audio control below.
     */
    @Override
    public void sendCleaningParameterCommand(String strSet) {

        if(strSet==null){
            return;
        }

        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put("103", strSet);
        sendDpValue(binaryMap);
        Log.i("8888", "sendCleaningParameterCommand下发命令："+strSet);
    }

    @Override
    public void sendSilentSchedueCommand(String cmdSilentSchedue) {

        if(cmdSilentSchedue==null){
            return;
        }

        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put("106", cmdSilentSchedue);
        sendDpValue(binaryMap);
        Log.i("8888", "sendSilentSchedueCommand下发命令："+cmdSilentSchedue);
    }

    /**
     * Unlike the string setters, goes through sendCommand, so the value for data point 109 is
     * shaped by that point's schema type.
     */
    @Override
    public void sendChildLockCommand(int cmdChildLock) {
        if(device==null){
            return;
        }

        sendCommand("109",cmdChildLock);
        Log.i("8888", "sendChildLockCommand："+cmdChildLock);
    }

    @Override
    public void sendAudioControlCommand(String cmdAudioControl) {

        if(cmdAudioControl==null){
            return;
        }

        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put("102", cmdAudioControl);
        sendDpValue(binaryMap);
        Log.i("8888", "sendAudioControlCommand下发命令："+cmdAudioControl);
    }
    /**
     * Hosting commands carry the set-key and heartbeat frames; they go through sendDpValueHost,
     * the only publisher here that logs on success.
     */
    @Override
    public void sendHostingCommand(String cmdHosting) {

        if(cmdHosting==null){
            return;
        }

        if(device==null){
            return;
        }

        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();
        binaryMap.put("111", cmdHosting);
        sendDpValueHost(binaryMap);
        Log.i("8888", "sendHostingCommand下发命令："+cmdHosting);
    }
    /**
     * The three publishers serialise the map to JSON and send it in the Internet publish mode
     * whatever the LAN state; they differ only in what their callbacks log. Success or failure is
     * not reported back to the caller.
     */
    @Override
    public void sendDpValueHost(ConcurrentHashMap<String, Object> dpValue)
    {
        if(device==null){
            return;
        }

        String dpvalue = JSONObject.toJSONString(dpValue);
        device.publishDps(dpvalue, ThingDevicePublishModeEnum.ThingDevicePublishModeInternet, new IResultCallback() {
            @Override
            public void onError(String code, String error) {

            }

            @Override
            public void onSuccess() {
                SDKLog.c("心跳sendDpValueHost Success ："+dpvalue);
            }
        });
    }


    @Override
    public void sendDpValue(ConcurrentHashMap<String, Object> dpValue)
    {
        if(device==null){
            return;
        }

        String dpvalue = JSONObject.toJSONString(dpValue);
        device.publishDps(dpvalue, ThingDevicePublishModeEnum.ThingDevicePublishModeInternet, new IResultCallback() {
            @Override
            public void onError(String s, String s1) {

            }

            @Override
            public void onSuccess() {

            }
        });
    }
    @Override
    public void sendDpValueInternet(ConcurrentHashMap<String, Object> dpValue)
    {
        if(device==null){
            return;
        }

        String dpvalue = JSONObject.toJSONString(dpValue);
        device.publishDps(dpvalue, ThingDevicePublishModeEnum.ThingDevicePublishModeInternet, new IResultCallback() {
            @Override
            public void onError(String msg, String s1) {
                Log.i("ota", "data_ota_mcu sendDpValue onError ："+"msg="+msg+"s1="+s1);
            }

            @Override
            public void onSuccess() {

            }
        });
    }


    /**
     * Shapes propertyValue by the schema type of propertyKey, so the key needs a schema entry. For
     * "enum" the value is an int index into the schema's "range" array and the string at that
     * index is sent: with range ["a","b","c"] and value 1 the device receives "b". bool, string
     * and every other type are sent unchanged.
     */
    @Override
    protected void sendCommand(String propertyKey,Object propertyValue){
        if(propertyValue==null){
            return;
        }

        if(device==null){
            return;
        }

        SchemaBean schemaBean = getSchemaModelByID(propertyKey);
        String type = schemaBean.getSchemaType();
        if (TextUtils.equals(type, "bool")) {
            ConcurrentHashMap<String, Object> dpValue = new ConcurrentHashMap<String, Object>();
            dpValue.put(propertyKey, propertyValue);
            sendDpValue(dpValue);
        } else if (TextUtils.equals(type, "enum")) {
            // The value must be an Integer index within the range array.
            int value = (int) propertyValue;
            String jsonString = schemaBean.getProperty();
            JSONObject jsonObject = JSONObject.parseObject(jsonString);
            JSONArray jsonarr = (JSONArray)jsonObject.get("range");
            String realvalue = (String) jsonarr.get(value);
            ConcurrentHashMap<String, Object> dpValue = new ConcurrentHashMap<String, Object>();
            dpValue.put(propertyKey, realvalue);
            sendDpValue(dpValue);
        } else if (TextUtils.equals(type, "string")) {
            ConcurrentHashMap<String, Object> dpValue = new ConcurrentHashMap<String, Object>();
            dpValue.put(propertyKey, propertyValue);
            sendDpValue(dpValue);
        } else {
            ConcurrentHashMap<String, Object> dpValue = new ConcurrentHashMap<String, Object>();
            dpValue.put(propertyKey, propertyValue);
            sendDpValue(dpValue);
        }
    }

    /**
     * Task commands go to data point 3 through sendCommand, so an enum schema turns the int into
     * its range string; quickMapCommand sends 17 this way.
     */
    @Override
    public void sendRemoteTaskCommand(Object taskCommand) {

        if(device==null){
            return;
        }

        sendCommand("3",taskCommand);
    }

    @Override
    protected void sendCommandWithSN(String commandName,Object commandValue,int nSN)
    {
        if(device==null){
            return;
        }

        if(commandValue==null){
            return;
        }
        sendCommand(commandName,commandValue);
    }

    /**
     * isLAN reports the bean's local-online flag, while isDeviceOnline and isDeviceCanBeControlled
     * report cloud-online, so control is judged on the cloud link alone. All three test device but
     * read deviceBean.
     */
    @Override
    public boolean isLAN(){
        if(device==null){
            return false;
        }

        return deviceBean.getIsLocalOnline();
    }

    @Override
    public boolean isDeviceOnline() {
        if(device==null){
            return false;
        }

        return deviceBean.isCloudOnline();
    }

    /**
     * Reports bTuyaSubscribed, which the subscribe paths set and which stopSubscibeDevice and
     * doInitDevice clear.
     */
    @Override
    public boolean isDeviceSubscibed() {
        if(device==null){
            return false;
        }

        return bTuyaSubscribed;
    }

    @Override
    public boolean isDeviceCanBeControlled() {
        if(device==null){
            return false;
        }
        return deviceBean.isCloudOnline();
    }
    /**
     * Runs after a fresh home detail arrives: it finds the entry with the same device id, replaces
     * deviceBean and device with fresh instances, then subscribes. When no entry matches, the old
     * bean and device are kept and subscription still proceeds. The looper check only logs which
     * thread the callback came on.
     */
    public void findNewdeviceBean() {
        if(Looper.myLooper() == Looper.getMainLooper()){
            Log.d("OTA", " findNewdeviceBean = mainthread" );
        }
        else{
            Log.d("OTA", " findNewdeviceBean = not mainthread" );
        }

        List<DeviceBean> deviceBeans = m_app.home.getDeviceList();
        for(int i=0; i<deviceBeans.size(); i++)
        {
            DeviceBean newDeviceBean = deviceBeans.get(i);
            if(newDeviceBean.getDevId().compareTo(deviceBean.getDevId())==0)
            {
                deviceBean = newDeviceBean;
                device = ThingHomeSdk.newDeviceInstance(deviceBean.getDevId());
                break;
            }
        }

        doSubscribedThread();
    }
    public void doSubscribedThread()
    {
        doSubscribed();
    }

    /**
     * Subscribe path used by startSubscibeDevice: it takes the current home from FamilyManager and
     * asks the SDK for its details. Both outcomes end in doSubscribedThread, with a refreshed
     * device only on success, so a failed refresh still subscribes with the existing device.
     */
    public void renewHomeBean()
    {
        Log.d("LEGEE7", " renewHomeBean >>");
        m_app.home = FamilyManager.getInstance().currentHomeBean;

        ThingHomeSdk.newHomeInstance(m_app.home.getHomeId()).getHomeDetail(new IThingHomeResultCallback() {
            @Override
            public void onSuccess(final HomeBean bean) {
                Log.d("LEGEE7", " renewHomeBean onSuccess >>");
                FamilyManager.getInstance().currentHomeBean = bean;
                m_app.home = bean;
                findNewdeviceBean();
            }

            @Override
            public void onError(String s, String s1) {
                Log.d("LEGEE7", " renewHomeBean onError>>");
                doSubscribedThread();
            }
        });
    }

    @Override
    public void startSubscibeDevice(GizWifiDeviceListener mListener) {
        Log.d("LEGEE7", " LEGEE7 startSubscibeDevice>>");

        if(device==null){
            return;
        }

        // stopSubscibeDevice clears mGizListener when a subscription is active, so it has to run
        // before the new listener is stored; swapping these steps would lose the listener.
        stopSubscibeDevice();
        bTuyaSubscribed =true;
        mGizListener = mListener;

        renewHomeBean();

        Log.d("LEGEE7", " LEGEE7 startSubscibeDevice<<");
    }

    /**
     * Receives stream packets; each TransferDataBean is passed through parseData to
     * procesSingleTrans for reassembly. Errors are ignored.
     */
    private IThingDataCallback<TransferDataBean> iTuyaDataCallback = new IThingDataCallback<TransferDataBean>() {
        @Override
        public void onSuccess(TransferDataBean bean) {
            parseData(bean);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
        }
    };
    /**
     * Guards startStraemService and stopStraemService so listeners are registered and removed in
     * pairs; doInitDevice resets it to false before starting again.
     */
    boolean bStartService = false;
    private void parseData(TransferDataBean data) {
        Log.d("LEGEE7", "parseData ="+data.getDevId() );
        procesSingleTrans(data.getData());
    }

    /**
     * Only a successful connect changes state: processMqttSuccess sets bMQTTserviceConnected,
     * which checkMainJob polls, while processMqttError only logs.
     */
    private IThingTransferCallback iTuyaTransferCallback = new IThingTransferCallback() {

        @Override
        public void onConnectSuccess() {
            SDKLog.c("流服務:成功:"+"iTuyaTransferCallback mqtt connect success");
            processMqttSuccess();
        }

        @Override
        public void onConnectError(String code, String error) {
            SDKLog.c("流服務:失敗:"+"iTuyaTransferCallback code="+code+"error="+error);
            processMqttError();
        }
    };

    /**
     * Registers this object for data-point pushes and confirms the subscription to mGizListener
     * when one is set.
     */
    public void doSubscribed() {

        if(device==null){
            return;
        }

        device.registerDevListener(this);
        bTuyaSubscribed = true;
        if(mGizListener!=null)
        {
            mGizListener.didSetSubscribe(GizWifiErrorCode.GIZ_SDK_SUCCESS,null,true);
        }
    }

    /**
     * Steps run in a fixed order: data listener, connect, connection callback, device
     * subscription; stopStraemService undoes them beginning with the device subscription. The
     * bStartService flag turns a second start into a no-op.
     */
    @Override
    public void startStraemService() {
        Log.d("LEGEE7", " startStraemService >>");
        if(bStartService)
        {
            return;
        }
        bStartService =true;

        IThingSingleTransfer iTuyaTransfer = ThingHomeSdk.getTransferInstance();
        iTuyaTransfer.registerTransferDataListener(iTuyaDataCallback);
        iTuyaTransfer.startConnect();
        iTuyaTransfer.registerTransferCallback(iTuyaTransferCallback);
        iTuyaTransfer.subscribeDevice(deviceBean.devId);
        Log.d("LEGEE7", " startStraemService <<");
    }

    @Override
    public void stopStraemService()
    {
        Log.d("LEGEE7", " stopStraemService >>");
        if(!bStartService)
        {
            return;
        }
        bStartService = false;

        IThingSingleTransfer iTuyaTransfer = ThingHomeSdk.getTransferInstance();
        iTuyaTransfer.unSubscribeDevice(deviceBean.devId);
        iTuyaTransfer.stopConnect();
        iTuyaTransfer.unRegisterTransferCallback(iTuyaTransferCallback);
        iTuyaTransfer.unRegisterTransferDataListener(iTuyaDataCallback);
    }
    /**
     * Swaps mGizListener without touching the subscription; ignored while no device is attached.
     */
    @Override
    public void setDeviceListener(GizWifiDeviceListener mListener){
        Log.d("LEGEE7", " setDeviceListener >>");
        if(device==null){
            return;
        }

        mGizListener = mListener;
    }
    /**
     * Acts only while subscribed, so repeated calls do nothing; it unregisters the push listener
     * and drops mGizListener.
     */
    @Override
    public void stopSubscibeDevice() {
        Log.d("LEGEE7", " stopSubscibeDevice >>");

        if(device==null){
            return;
        }
        if(!bTuyaSubscribed)
        {
            return;
        }

        device.unRegisterDevListener();

        mGizListener=null;
        bTuyaSubscribed =false;
    }

    @Override
    public void setListener(LEGEEDeviceListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Work state 6 sets bDevicePaused; the state is then passed to eltador when one exists.
     */
    public void updateRobotWorkState()
    {
        Log.d("LEGEE7", " updateRobotWorkState mLEGEEDevice.data_status_work_state="+data_status_work_state);
        if(data_status_work_state==6)
        {
            bDevicePaused = true;
        }
        if(m_app.eltador!=null) {
            m_app.eltador.updateRobotWorkState(data_status_work_state);
        }
    }

    /**
     * Handles a data-point push. dealMap is given to getDataFromReceiveDataMap before the hosting
     * and work-state checks, which read inherited fields such as data_status_hosting. A hosting
     * reply that answers a pending set-key or heartbeat is consumed and subtracted from the key
     * count, and if no keys remain the push is not forwarded. A push holding only a heartbeat
     * reply gives 1 − 1 = 0 and stops at the return.
     */
    @Override
    public void onDpUpdate(String devId, String dpStr) {
        Log.i("LEGEE7", "onDpUpdate" + dpStr);
        JSONObject jsonToObj = JSONObject.parseObject(dpStr);
        Map<String, Object> statusMap = jsonToObj.getInnerMap();
        ConcurrentHashMap<String, Object>dealMap = new ConcurrentHashMap<String, Object>(statusMap);

        getDataFromReceiveDataMap(dealMap);
        // Java locks are reentrant, so didReceiveData can take lockDataPoint again inside this
        // block; the lock keeps push handling and stream routing from interleaving.
        synchronized (lockDataPoint)
        {
            int nRecieveDateCount = dealMap.size();

            if(isSetKeyHostingUpdate()&&bSendSetKey)
            {
                processSetKey(data_status_hosting);
                nRecieveDateCount--;
            }
            if(isHeartBeatHostingUpdate()&&bSendHeartBeat)
            {
                processHeartBeatCode(data_status_hosting);
                nRecieveDateCount--;
            }
            // The work state is pushed to eltador even when the update is not forwarded afterwards.
            if(isWorkStateUpdate())
            {
                updateRobotWorkState();
            }

            if(nRecieveDateCount<1)
            {
                return;
            }

            didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, null, dealMap, 0);
        }
    }

    /**
     * Dropping device makes every method guarded by device==null return early from now on.
     */
    @Override
    public void onRemoved(String devId) {
        Log.d("LEGEE7", "onRemoved");
        device = null;
    }

    @Override
    public void onStatusChanged(String devId, boolean online) {
        Log.i("StatusChange", "onStatusChanged online =" + online);
    }

    @Override
    public void onNetworkStatusChanged(String devId, boolean status) {
        Log.i("StatusChange", "onNetworkStatusChanged status=" + status);
    }

    @Override
    public void onDevInfoUpdate(String devId) {
        Log.i("StatusChange", "onDevInfoUpdate ");
    }

    /**
     * Replays the cached status instead of asking the robot; see sendAllDeviceStatus.
     */
    @Override
    public void getDeviceStatus() {

        Log.d("getDeviceStatus", "getDeviceStatus");

        if(device==null){
            return;
        }

        sendAllDeviceStatus();
    }

    /**
     * Restores the update flags saved by syncWithCloud, so listener code sees the same changed
     * points as the first sync minus point 119, clears bBinaryDataUpdate, then hands the cached
     * hashMapStatus to mListener with sn 100.
     */
    public void sendAllDeviceStatus() {
        System.arraycopy(bTuyaDataUpdateForStatus, 0, bTuyaDataUpdate, 0, bTuyaDataUpdate.length);
        bBinaryDataUpdate = false;

        if(mListener!=null)
        {
            SDKLog.c("LEGEE7 有sendAllDeviceStatus");
            mListener.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, null, hashMapStatus, 100);
        }
    }
    /**
     * Reads the cached data points of deviceBean rather than querying the robot, drops null values
     * because a ConcurrentHashMap refuses them, parses the rest and sends them to mGizListener
     * with sn 100. Nothing happens while the device is not cloud-online.
     */
    public void doGetStatus()
{
    if(isDeviceCanBeControlled())
    {
        Log.i("LEGEE7", "getDeviceStatus");
        Map<String, Object> statusMap = deviceBean.getDps();
        ConcurrentHashMap<String, Object>dealMap = new ConcurrentHashMap<String, Object>();
        Log.i("LEGEE7", "getDeviceStatus map="+statusMap.toString());
        for(String key:statusMap.keySet())
        {
            Object value = statusMap.get(key);
            if(value!=null) {
                dealMap.put(key, value);
            }
        }

        getDataFromReceiveDataMap(dealMap);
        if(mGizListener!=null)
        {
            mGizListener.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS,null,dealMap,100);
        }

    }
}


    /**
     * Runs when the last packet of a transfer has been copied. The data type of the given header
     * picks the map key; the whole total_binary_data is stored under it, parsed by
     * getDataFromReceiveDataMap and routed by didReceiveBinaryData with sn 10. For multi-packet
     * transfers the header passed is the last packet's.
     */
    public void finishSinglePackage(SingleTransHeder YouRHeader)
    {
        Log.d("LEGEE7", "finishSinglePackage");
        String key="static";
        switch (YouRHeader.nDataType)
        {
            case Current_Map:
                key="dynamic";
                break;
            case Current_Static_Map:
                key="static";
                break;
            case LOG_DATA:
                key="LogData";
                break;
            case ROOM_DATA:
                key="RoomData";
                break;
            case VOICE_DATA:
                key="VoiceData";
                break;
            case ZONE_MAP:
                key="ZoneMap";
                break;
            case COMBINE_DATA:
                key="CombineData";
                break;
            case SCHEDULE_VOICE_DATA:
                key="ScheduleVoiceData";
                break;
            case ZONE_MAP_THUMB:
                key="ZoneMapThumbData";
                break;
            case Enginerring_Mode:
                key="Enginerring";
                break;
            case Robot_Posture:
                key="Robot";
                break;
            case Clean_Record:
                key="static";
                break;
            default:
                key="binary";
                break;
        }

        SDKLog.c("finishSinglePackage key="+key);

        firstHeaderSingle.nDataDirection=0;
        ConcurrentHashMap<String, Object> binaryMap = new ConcurrentHashMap<String, Object>();

        binaryMap.put(key,total_binary_data);
        getDataFromReceiveDataMap(binaryMap);

        didReceiveBinaryData(GizWifiErrorCode.GIZ_SDK_SUCCESS, null, binaryMap, 10);

    }

    /**
     * Abandons any partial transfer. With currentPackage at -1 the continuation check expects
     * index 0, which always takes the new-transfer branch instead, so nothing is appended until a
     * fresh index-0 packet arrives.
     */
    public void resetTransSingle()
    {
        firstHeaderSingle.nDataDirection=0;
        currentPackage = -1;
    }
    /**
     * Reassembly state shared by procesSingleTrans and finishSinglePackage: currentPackage is the
     * last accepted index, totalPackage the packet count from the first header, firstHeaderSingle
     * the header whose nSN later packets must match, and nReceiveStaticMapData the number of
     * payload bytes already copied into total_binary_data.
     */
    int currentPackage=0;
    int totalPackage=0;
    SingleTransHeder firstHeaderSingle = new SingleTransHeder();
    SingleTransHeder currentHeaderSingle = new SingleTransHeder();
    public byte[] total_binary_data = null;
    int nReceiveStaticMapData = 0;
    /**
     * Reassembles a transfer split over several packets. Each packet is a 13-byte prefix, a
     * SingleTransHeder of SingleTransHeder.size bytes, then nPackgeSize payload bytes. Index 0
     * opens a transfer and allocates nTotalSize bytes; each later packet must carry the same nSN
     * and the next index, and its payload is appended. With nTransCount 3, packets 0, 1, 2 are
     * accepted in order and finishSinglePackage runs after packet 2; a gap, repeat or foreign nSN
     * resets the state.
     */
    public void procesSingleTrans(byte[] dataArray)
    {
        Log.i("LEGEE7", "procesSingleTrans");

        int nInfoZizeSize = SingleTransHeder.size;
        // Packets too short to hold the prefix and a header are dropped and also abort any
        // transfer in progress.
        if(dataArray == null || dataArray.length < nInfoZizeSize + SingleHeaderLen)
        {
            resetTransSingle();
            return;
        }
        SingleTransHeder mCurrentHeader = new SingleTransHeder();
        mCurrentHeader.processData(dataArray,SingleHeaderLen);

        if(mCurrentHeader.nCurrentPackgeIndex == 0)//新的交易
        {
            // Sizes are checked before allocating and copying: the payload may not be negative,
            // larger than the declared total, or longer than the bytes actually present after the
            // header.
            if(mCurrentHeader.nTotalSize < 0 || mCurrentHeader.nPackgeSize < 0
                    || mCurrentHeader.nPackgeSize > mCurrentHeader.nTotalSize
                    || mCurrentHeader.nPackgeSize > dataArray.length - nInfoZizeSize - SingleHeaderLen)
            {
                resetTransSingle();
                return;
            }
            firstHeaderSingle.processData(dataArray,SingleHeaderLen);
            SDKLog.c("processFirstTrans type="+firstHeaderSingle.nDataType+"Count="+firstHeaderSingle.nTransCount);
            currentPackage = firstHeaderSingle.nCurrentPackgeIndex;
            nReceiveStaticMapData = 0;
            totalPackage = firstHeaderSingle.nTransCount;
            total_binary_data = new byte[firstHeaderSingle.nTotalSize];
            System.arraycopy(dataArray,nReceiveStaticMapData+nInfoZizeSize+SingleHeaderLen,total_binary_data,nReceiveStaticMapData,firstHeaderSingle.nPackgeSize);
            nReceiveStaticMapData +=firstHeaderSingle.nPackgeSize;

            // A single-packet transfer, nTransCount 1, is finished at once.
            if(currentPackage+1==totalPackage)
            {
                finishSinglePackage(firstHeaderSingle);
            }
        }
        else {
            currentHeaderSingle.processData(dataArray,SingleHeaderLen);

            // A packet from a different transfer aborts the one in progress rather than being
            // merged into it.
            if(currentHeaderSingle.nSN!=firstHeaderSingle.nSN)
            {
                Log.i("LEGEE7", "0935 currentHeaderSingle.nSN!=firstHeaderSingle.nSN");
                resetTransSingle();
                return;
            }
            int index = currentHeaderSingle.nCurrentPackgeIndex;
            Log.i("LEGEE7", "processTrans index="+index);
            if(index ==currentPackage +1)
            {
                // Each appended payload must fit both the packet and the space left in
                // total_binary_data, so packets that add up to more than the declared total abort
                // the transfer instead of overrunning the buffer.
                if(total_binary_data == null || currentHeaderSingle.nPackgeSize < 0
                        || currentHeaderSingle.nPackgeSize > dataArray.length - nInfoZizeSize - SingleHeaderLen
                        || currentHeaderSingle.nPackgeSize > total_binary_data.length - nReceiveStaticMapData)
                {
                    resetTransSingle();
                    return;
                }
                currentPackage = index;
                System.arraycopy(dataArray,nInfoZizeSize+SingleHeaderLen,total_binary_data,nReceiveStaticMapData,currentHeaderSingle.nPackgeSize);
                nReceiveStaticMapData +=currentHeaderSingle.nPackgeSize;

                if(currentPackage+1==totalPackage)
                {
                    finishSinglePackage(currentHeaderSingle);
                }
            }
            else
            {
                resetTransSingle();
                return;
            }
        }

    }

    /**
     * Keeps the plain name locally but sends the combined name to the cloud, so a device not on
     * Wi-Fi is renamed with three trailing spaces; see getCombineDeviceName.
     */
    @Override
    void setName(String deviceName) {
        if(device==null){
            return;
        }

        name = deviceName;
        device.renameDevice(getCombineDeviceName(deviceName,bUseWifi), new IResultCallback() {
            @Override
            public void onError(String code, String error) {

            }

            @Override
            public void onSuccess() {

            }
        });
    }


    /**
     * The WifiSignalListener callbacks only log the signal strength or the error.
     */
    @Override
    public void onSignalValueFind(String rssi) {//wifi signal
        SDKLog.c("wifi訊號強度:"+rssi);
    }

    @Override
    public void onError(String code, String error) {
        SDKLog.c("wifi訊號強度:errorCode="+code+",errorMsg="+error);
    }

    /**
     * Removes every run of three spaces, wherever it sits, undoing getCombineDeviceName.
     */
    public static String getRealDeviceName(DeviceBean mDeviceBean) {
        return mDeviceBean.getName().replace("   ", "");
    }
    /**
     * The Wi-Fi flag travels inside the name: "Robot" with bUseWifi false becomes "Robot   ", and
     * isUseWifi reads it back by looking for three spaces anywhere in the name.
     */
    public static String getCombineDeviceName(String name, boolean bUseWifi) {
        String combinName = name;
        if (!bUseWifi) {
            combinName += "   ";
        }
        return combinName;
    }
    public static boolean isUseWifi(String name) {
        if(name.contains("   "))
        {
            return false;
        }
        else{
            return true;
        }
    }


    /**
     * Mode 4 maps to a fixed id; other modes add 3 and pad to two digits, so mode 0 gives
     * "A5-201T03" and mode 7 gives "A5-201T10".
     */
    @Override
    public String getCleanModeShortNameId(int nSelectMode) {
        if(nSelectMode == 4)
        {
            return "A5-201T14";
        }
        else {
            return String.format(Locale.ENGLISH, "A5-201T%02d", nSelectMode + 3);
        }
    }

    /**
     * Reads data point 107 as comma-separated text. "BOOTCODE,V1.1.9" derives the model from the
     * version, "BOOTCODE" alone means LEGEE7, any other first field is itself the model name, and
     * a missing point gives "UNKNOW LEGEE".
     */
    public static String getDeviceModelName(DeviceBean mDeviceBean)
    {
        String str_dps_sd = (String)mDeviceBean.getDps().get("107");
        if(str_dps_sd!=null) {

            String[] params = str_dps_sd.split(",");
            if (params.length > 0) {
                if (params[0].compareToIgnoreCase("BOOTCODE")==0) {
                    if (params.length > 1) {
                        String sLEGEEVersion = params[1];
                        return getDeviceModelByVersion(sLEGEEVersion);
                    } else {
                            return "LEGEE7";
                    }
                } else {
                    String sModel = params[0];
                    return sModel;
                }

            }
        }
        return "UNKNOW LEGEE";
    }

    /**
     * Matches the name case-insensitively against three known models; any other name, including
     * "UNKNOW LEGEE", yields Model_LEGEE_UNKNOW.
     */
    public static LEGEE.LegeeModel getDeviceModel(DeviceBean mDeviceBean)
    {
        String sModel = getDeviceModelName(mDeviceBean);
        if(sModel.compareToIgnoreCase("LEGEE7")==0) {
            return LegeeModel.Model_LEGEE7;
        }
        if(sModel.compareToIgnoreCase("LEGEE_D7")==0) {
            return LegeeModel.Model_LEGEED7;
        }
        if(sModel.compareToIgnoreCase("LEGEE_D8")==0) {
            return LegeeModel.Model_LEGEED8;
        }
        return LegeeModel.Model_LEGEE_UNKNOW;
    }

 /**
  * Compares versions as integers after removing the dots. Only sTuyaWifiFwVersion loses its first
  * character, so "v1.2.3" against a bean verSw of "1.2.5" compares 123 with 125 and returns false.
  * Both strings must reduce to plain digits, since Integer.parseInt throws otherwise.
  */
 @Override
    public Boolean isNeedUpdateTuyaWifiFW() {

     String sTuyaFW = sTuyaWifiFwVersion;
     String sAllFW = deviceBean.verSw;
     sTuyaFW = sTuyaFW.toLowerCase();
     sAllFW = sAllFW.toLowerCase();

     sTuyaFW = sTuyaFW.substring(1);
     sTuyaFW = sTuyaFW.replace(".", "");
     sAllFW = sAllFW.replace(".", "");

     int nTuyaFW = Integer.parseInt(sTuyaFW);
     int nAllFW = Integer.parseInt(sAllFW);

     if (nTuyaFW > nAllFW) {
         return true;
     } else {
         return false;
     }
    }
    public static String getDeviceModelByVersion(String sLEGEEVersion)
    {
        String sVer = sLEGEEVersion;
        sVer = sVer.toLowerCase();

        sVer = sVer.substring(1);
        sVer = sVer.replace(".", "");
        int nVer = Integer.parseInt(sVer);
        if(nVer<1200) {
            return "LEGEE_D7";
        }
        else {
            return "LEGEE7";
        }
    }
    /**
     * Tests bit 0x1000 of the device attribute; other bits are ignored.
     */
    @Override
    public Boolean isSupportWifiBackup()
    {
        boolean bSupport=false;
        int bBackup = (int)(deviceBean.getDevAttribute() &0x1000);
        if(bBackup!=0)
        {
            bSupport=true;
        }
        return bSupport;
    }

    /**
     * Curtain, child lock and restore-area support share one rule: a firmware subversion of 16 or
     * higher.
     */
    @Override
    public Boolean isSupportCurtain(int nSubver) {
        if(nSubver >= 16)
        {
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public Boolean isSupportChildLock(int nSubver) {
        if(nSubver >= 16)
        {
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public Boolean isSupportRestoreAreaSelect(int nSubver) {
        if(nSubver >= 16)
        {
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public Boolean isSupportWifiOTA(int nSubver) {
       return false;
    }

    /**
     * Start of the start-up chain; it records the page later read by doMainJob and hands off to
     * doInitDevice.
     */
    @Override
    public void startDevice(LEGEE.UIPageName nowPage) {

        if(device==null){
            return;
        }

        SDKLog.c("LEGEE7new-app startDevice");
        this.nowPage = nowPage;

        doInitDevice();
    }
    /**
     * Tears down in reverse order of start-up: heartbeat, stream wait timer, map streaming, then
     * the stream and the subscription. Queued CHECK_MAIN_JOB_TICK messages are removed as well,
     * because the timer may have posted ticks before it was cancelled.
     */
    @Override
    public void stopDevice(){

        if(device==null){
            return;
        }

        SDKLog.c("LEGEE7new-app stopDevice");

        stopHeartbeat();
        stopCheckMainJob();
        handlerNice.removeMessages(ActionKey.CHECK_MAIN_JOB_TICK.ordinal());
        stopGetMap();

        stopStraemService();
        stopSubscibeDevice();
        deviceState = LEGEE.Device_State.Legee_None;
    }
    /**
     * Resets the connection flags and starts over. bUpdate is captured before deviceState is
     * cleared, so a device previously marked offline is retried even if the bean still reports it
     * offline; otherwise an offline device just reports Legee_Device_Offline. didReceiveData,
     * retryConnect and onWillEnterForeground all re-enter here.
     */
    public void doInitDevice() {

        SDKLog.c("LEGEE7new-app doInitDevice");

        Boolean bUpdate = deviceState == LEGEE.Device_State.Legee_Device_Offline;
        deviceState = LEGEE.Device_State.Legee_None;
        deviceMode = LEGEE.Device_Mode_State.Device_Enter_Foreground;

        bStartService=false;
        bTuyaSubscribed=false;
        bMQTTserviceConnected=false;
        nWaitingMQTTCount=0;
        bAudioControlUpdate=false;

        if(isDeviceOnline() || bUpdate )
        {
            deviceState = LEGEE.Device_State.Legee_Subscibe_Device;
            subscibeDeviceGen2();
        }
        else{
            deviceState = LEGEE.Device_State.Legee_Device_Offline;
            sendDeviceStateToDelegate();
        }
    }

    public void subscibeDeviceGen2()
    {
        Log.d("LEGEE7", "new-app subscibeDeviceGen2");
        startStraemService();
        renewHomeBeanGen2();
    }

    /**
     * Unlike renewHomeBean, a failed home refresh ends the chain with Legee_Get_Status_Fail
     * instead of subscribing anyway.
     */
    public void renewHomeBeanGen2()
    {
        SDKLog.c( " renewHomeBeanGen2 >>");
        m_app.home = FamilyManager.getInstance().currentHomeBean;

        ThingHomeSdk.newHomeInstance(m_app.home.getHomeId()).getHomeDetail(new IThingHomeResultCallback() {
            @Override
            public void onSuccess(final HomeBean bean) {
                SDKLog.c( " renewHomeBean onSuccess >>");
                FamilyManager.getInstance().currentHomeBean = bean;
                m_app.home = bean;
                findNewdeviceBeanGen2();
            }

            @Override
            public void onError(String s, String s1) {
                SDKLog.c( " renewHomeBean onError>>");
                getDeviceStatusFail();
            }
        });
    }

    /**
     * The old instance's push listener is unregistered before device is replaced; renewBeanFinish
     * then registers the new one, so pushes do not reach onDpUpdate from two instances.
     */
    public void findNewdeviceBeanGen2() {
        if(Looper.myLooper() == Looper.getMainLooper()){
            Log.d("OTA", " findNewdeviceBeanGen2 = mainthread" );
        }
        else{
            Log.d("OTA", " findNewdeviceBeanGen2 = not mainthread" );
        }

        List<DeviceBean> deviceBeans = m_app.home.getDeviceList();
        for(int i=0; i<deviceBeans.size(); i++)
        {
            DeviceBean newDeviceBean = deviceBeans.get(i);
            if(newDeviceBean.getDevId().compareTo(deviceBean.getDevId())==0)
            {
                if(device!=null) {
                    device.unRegisterDevListener();
                }
                deviceBean = newDeviceBean;
                device = ThingHomeSdk.newDeviceInstance(deviceBean.getDevId());
                break;
            }
        }

        renewBeanFinish();
    }

    /**
     * Registers for pushes on the possibly new device and moves on to reading status; with no
     * device the chain stops here.
     */
    public void renewBeanFinish()
    {
        SDKLog.c( " renewBeanFinish >>");

        if(device==null){
            return;
        }

        device.registerDevListener(this);
        bTuyaSubscribed = true;

        getDeviceStatusGen2();
    }
    /**
     * bMQTTserviceConnected decides in beDeviceOwner whether init finishes at once or waits
     * through checkMainJob.
     */
    public void processMqttSuccess(){
        Log.d("LEGEE7", " processMqttSuccess >>");

        bMQTTserviceConnected=true;
    }
    public void processMqttError(){
        Log.d("LEGEE7", " processMqttError >>");

    }


    public void getDeviceStatusFail(){
        Log.d("LEGEE7", " getDeviceStatusFail >>");

        deviceState = LEGEE.Device_State.Legee_Get_Status_Fail;
        sendDeviceStateToDelegate();
    }

    /**
     * Builds hashMapStatus from the bean's cached data points, skipping nulls because a
     * ConcurrentHashMap refuses null values, and parses it. The update flags are then copied to
     * bTuyaDataUpdateForStatus for replay by sendAllDeviceStatus, with point 119 cleared there. If
     * this sync flagged the initial map config, it goes to addConfigData.
     */
    public void syncWithCloud(){
        Log.d("LEGEE7", "syncWithCloud");

        Map<String, Object> statusMap = deviceBean.getDps();
        hashMapStatus = new ConcurrentHashMap<String, Object>();
        Log.i("LEGEE7", "getDeviceStatus map="+statusMap.toString());
        for(String key:statusMap.keySet()) {
            Object value = statusMap.get(key);
            if (value != null) {
                hashMapStatus.put(key, value);
            }
        }
        getDataFromReceiveDataMap(hashMapStatus);

        System.arraycopy(bTuyaDataUpdate, 0, bTuyaDataUpdateForStatus, 0, bTuyaDataUpdate.length);
        int index =getTuyaAttaIndexByName("119");
        bTuyaDataUpdateForStatus[index]=false;//這個主動查會變false,不會送出

        if(bTuyaDataUpdate[LEGEE.TuyaDeviceDataPoint.Key_TUYA_KEY_initial_map_config.ordinal()]) {
            SDKLog.c( " syncWithCloud addConfigData>>");
            addConfigData(data_initial_map_config);
        }
    }


    /**
     * deviceState passes through Legee_Get_Device_Status_OK before doCheckDeviceOwner, which reads
     * sdata_status_version and nHeartKey and then sets Legee_Check_Device_Owner.
     */
    public void getDeviceStatusGen2(){
        SDKLog.c("getDeviceStatusGen2");

        if(device==null){
            return;
        }

        syncWithCloud();
        //上面這句一定要在doCheckDeviceOwner()之上

        deviceState = LEGEE.Device_State.Legee_Get_Device_Status_OK;
        doCheckDeviceOwner();
    }
    /**
     * Both delegate helpers only log when no mListener is set, so a state reached before
     * setListener is not delivered by them later.
     */
    public void sendDeviceStateToDelegate()
    {
        if(mListener!=null)
        {
            Log.d("LEGEE7", "sendDeviceStateToDelegate self.delegate!= nil ");
            mListener.deviceStateUpdate(deviceState);
        }
        else{
            Log.d("LEGEE7", "sendDeviceStateToDelegate self.delegate==nil");
        }
    }

    public void sendDoJobTimeoutToDelegate()
    {
        if(mListener!=null)
        {
            Log.d("LEGEE7", "sendDoJobTimeoutToDelegate self.delegate!= nil ");
            mListener.doJobTimeoutUpdate(view_state);
        }
        else{
            Log.d("LEGEE7", "sendDoJobTimeoutToDelegate self.delegate==nil");
        }
    }

    /**
     * Firmware versions starting with b or c, in either case, skip the set-key exchange: "B2.0"
     * returns true, while null, empty or "V1.0" return false.
     */
    public boolean isNeedForceUpdateFW() {

        String sFW = sdata_status_version;
        if (sFW != null && !sFW.equals("")) {
            String startStr = sFW.substring(0, 1);
            startStr = startStr.toLowerCase();

            if (startStr.equals("b") || startStr.equals("c")) {
                return true;
            }
        }

        return false;
    }
    /**
     * deviceState must be Legee_Check_Device_Owner before beDeviceOwner runs, since beDeviceOwner
     * only proceeds in that state or in Legee_Reconnect_Handshake. A set-key exchange is needed
     * when m_app.nUniKey differs from nHeartKey; nSetKeyRetry is reset here so doProcessJobTimeout
     * counts retries for this attempt only.
     */
    public void doCheckDeviceOwner() {
        SDKLog.c(" doCheckDeviceOwner="+view_state);

        deviceState = LEGEE.Device_State.Legee_Check_Device_Owner;

        if (isNeedForceUpdateFW()) {//big fw updating
            beDeviceOwner();
        }
        else
        {
            if(isNeedSetHeartKey())//set code
            {
                SDKLog.c(" sendSetKeyCommand="+view_state);
                nSetKeyRetry = 0;
                sendSetKeyCommand();
            }
            else{
                beDeviceOwner();
            }
        }
    }

    /**
     * Builds the set-key frame: "3b", then nRandomCode as two hex digits, then m_app.nUniKey as at
     * least four, so tag 42 and key 0x1234 give "3b2a1234". bSendSetKey makes onDpUpdate route the
     * next hosting reply to processSetKey; RETRY_SET_KEY_ACTION re-enters here with the same tag.
     */
    public void sendSetKeyCommand()
    {
        bSendSetKey = true;
        String sValue = String.format(Locale.ENGLISH, "3b%02x%04x",nRandomCode, m_app.nUniKey);
        SDKLog.c("LEGEE7 sendSetKeyCommand sValue="+sValue);

        showProgress("sendSetKeyCommand....",4000);
        sendHostingCommand(sValue);
    }

    /**
     * In Check_Device_Owner, init finishes at once only when the app was not just backgrounded and
     * the stream is connected; otherwise startCheckMainJob waits up to about three seconds first.
     * bEnterBackground is consumed here, so only the first owner check after returning waits. In
     * Legee_Reconnect_Handshake only the heartbeat is restarted.
     */
    public void beDeviceOwner()
    {
        SDKLog.c(" beDeviceOwner=   >>"+view_state);
        if(deviceState == LEGEE.Device_State.Legee_Check_Device_Owner) {
            if (bEnterBackground || !bMQTTserviceConnected) {
                bEnterBackground=false;
                startCheckMainJob();
            } else {
                deviceInitFinish();
            }
        }
        else if(deviceState == LEGEE.Device_State.Legee_Reconnect_Handshake)
        {
            startHeartbeat();
        }
    }

    /**
     * Reads at least three bytes. Byte 1 must equal nRandomCode, otherwise the reply is ignored
     * and bSendSetKey stays pending. Byte 2 equal to 1 grants ownership; 0 reports the robot as in
     * use. Any other byte 2 clears the pending flag and the progress without changing state.
     */
    public void processSetKey(byte[] nCode) {
        SDKLog.c("LEGEE7 processSetKey");
        int nSN=nCode[1]&0xff;
        if(nSN!=nRandomCode) {
            SDKLog.c(" nCode is not match");
            return;
        }
        bSendSetKey = false;
        hideProgress();
        int nHeartBeatCode=nCode[2]&0xff;
        if(nHeartBeatCode==1)
        {
            SDKLog.c(" nHeartBeatCode==1");
            beDeviceOwner();
        }
        else if(nHeartBeatCode ==0)
        {
            showDeviceInUsed();

            SDKLog.c(" nHeartBeatCode==0");
            //LEGEE可能另外手機在使用,顯示錯誤
        }
    }
    /**
     * A matching reply with code 1 marks the heartbeat answered and zeroes the miss counter; code
     * 0 reruns the owner check with view_state set to Reconnect_Handshake.
     */
    public void processHeartBeatCode(byte[] nCode) {
        int nSN=nCode[1]&0xff;
        if(nSN!=nRandomCode) {
            SDKLog.c(" nCode is not match");
            return;
        }
        bSendHeartBeat = false;
        int nHeartBeatCode=nCode[2]&0xff;
        if(nHeartBeatCode==1)
        {
            bHeartBeatUpdate = true;
            nHeartBeatNoResponseCount=0;
        }
        else if(nHeartBeatCode ==0)
        {
            view_state = Control_View_State.Reconnect_Handshake;
            doCheckDeviceOwner();
        }
    }

    public void showDeviceInUsed()
    {
        deviceState = LEGEE.Device_State.Legee_Device_In_Use;
        sendDeviceStateToDelegate();
    }
    /**
     * Last step of start-up: the listener sees Legee_Init_Done before doMainJob and the heartbeat
     * start, and didReceiveData forwards data only from this state on.
     */
    public void deviceInitFinish()
    {
        deviceState = LEGEE.Device_State.Legee_Init_Done;
        view_state = Control_View_State.Init_Done;

        sendDeviceStateToDelegate();

        doMainJob();
        startHeartbeat();
    }

    /**
     * Only the main control page sets downloadPage; other pages leave it unchanged.
     */
    public void doMainJob()
    {
        Log.d("LEGEE7", " doMainJob");
        switch (nowPage)
        {
            case Page_Main_Control:{
                downloadPage = nowPage;
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * The set-key exchange is skipped when nHeartKey already equals m_app.nUniKey.
     */
    public boolean isNeedSetHeartKey() {
        if (m_app.nUniKey == nHeartKey) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Runs on the timer thread every 5 s. A lost phone network in the foreground ends the
     * heartbeat with Legee_Phone_Offline; in the background it is ignored. With no replies at all,
     * ticks 1 to 4 count misses 1 to 4 and send a beat, and tick 5 reaches 5 > 4, stops the timer
     * and reports Legee_Heartbeat_Fail about 25 s after start.
     */
    public void sendHeartBeat() {
        synchronized (startHeartbeatLock) {
            // A tick already running when stopHeartbeat cancelled the timer sees null here and
            // quits.
            if (heartBeatTimer == null) {
                SDKLog.c("LEGEE7sendHeartBeat heartBeatTimer == null return;");
                return;
            }
        }

        if (m_app.checkNetwork()==false) {
            if (m_app.bEnterBackground == false) {
                SDKLog.c("LEGEE7sendHeartBeat !m_app.bEnterBackground");
                stopHeartbeat();
                deviceState = LEGEE.Device_State.Legee_Phone_Offline;
                sendDeviceStateToDelegate();
                SDKLog.c("sendHeartBeat::SHOW_NONE_NETWORK");
                return;
            } else {
                SDKLog.c("LEGEE7sendHeartBeat m_app.bEnterBackground");
            }
        }
        if (bHeartBeatUpdate == false) {
            nHeartBeatNoResponseCount++;
        }
        if (nHeartBeatNoResponseCount > Handshake_Timeout_Times)
        {
            stopHeartbeat();
            deviceState = LEGEE.Device_State.Legee_Heartbeat_Fail;
            sendDeviceStateToDelegate();
        } else {
            sendHeartBeatCommand();
        }
    }

    @Override
    public void stopHeartbeat() {
        synchronized (startHeartbeatLock) {
            SDKLog.c("LEGEE7stopHeartbeat");
            if (heartBeatTimer != null) {
                SDKLog.c("LEGEE7stopHeartbeat heartBeatTimer != null");
                heartBeatTimer.cancel();
                heartBeatTimer = null;
            } else {
                SDKLog.c("LEGEE7stopHeartbeat heartBeatTimer == null");
            }
        }
    }

    /**
     * A running timer makes this a no-op, so the callers deviceInitFinish, beDeviceOwner,
     * eltadorReadyForNextTask and cancelLoadStaticMap cannot start a second one. Counters are
     * reset before the first tick, which comes after 5 s.
     */
    @Override
    public void startHeartbeat() {
        synchronized (startHeartbeatLock) {
            if (heartBeatTimer != null) {
                SDKLog.c("LEGEE7已經有心跳startHeartbeat heartBeatTimer != null");
                return;
            }

            bHeartBeatUpdate = false;
            nHeartBeatNoResponseCount = 0;

            if (heartBeatTimer == null) {
                SDKLog.c("LEGEE7開始心跳startHeartbeat heartBeatTimer.schedule ");
            }

            heartBeatTimer = new Timer();

            heartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendHeartBeat();
                }
            }, 5000, 5000);
        }
    }

    /**
     * Same layout as the set-key frame with "3d" first, so tag 42 and key 0x1234 give "3d2a1234".
     * bHeartBeatUpdate is cleared so the next tick counts a miss unless processHeartBeatCode sees
     * a reply first.
     */
    public void sendHeartBeatCommand(){
        String sValue = String.format(Locale.ENGLISH, "3d%02x%04x", nRandomCode,m_app.nUniKey);
        bSendHeartBeat = true;
        bHeartBeatUpdate = false;
        sendHostingCommand(sValue);

    }
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object; timer callbacks and retries post here to run checkMainJob, map
     * retries and set-key retries on that thread.
     */
    Handler handlerNice = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ActionKey nCode = ActionKey.values()[msg.what];
            switch(nCode)
            {
                case CHECK_MAIN_JOB_TICK:{
                    checkMainJob();
                    break;
                }
                case RETRY_GET_MAP_ACTION:{
                    retryGetMapAction();
                    break;
                }
                case RETRY_SET_KEY_ACTION:{
                    sendSetKeyCommand();
                    break;
                }

            }

        }
    };
    /**
     * Inclusive on both ends: Math.random() stays below 1, so with 1 and 253 the product stays
     * below 253 and the result is 1 to 253.
     */
    public int randomValueBetween(int min,int max){
        return min + (int) (Math.random() * (max - min + 1));
    }

    /**
     * Independent locks: startHeartbeatLock guards heartBeatTimer, mapStateLock the map-cancel
     * paths, and lockDataPoint the parse-and-forward of incoming data.
     */
    Object startHeartbeatLock = new Object();
    public Object mapStateLock = new Object();
    Object lockDataPoint = new Object();

    /**
     * Routes parsed data-point updates. A changed initial map config goes to addConfigData, data
     * reaches mListener only in Legee_Init_Done, and any data arriving while the heartbeat has
     * failed or the device is marked offline restarts the connection through doInitDevice, so
     * incoming data acts as the reconnect trigger.
     */
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn){
        synchronized (lockDataPoint) {
            if(m_app.eltador!=null)
            {
                if (isDockerCoordnateUpdate()) {
                    SDKLog.c("SQ2 isDockerCoordnateUpdate() ");
                }
            }

            if (isInitialMapConfigUpdate()) {
                addConfigData(data_initial_map_config);
            }

            if (deviceState == LEGEE.Device_State.Legee_Init_Done) {
                if (mListener != null) {
                    mListener.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, null, dataMap, 10);
                }
            }

            if(deviceState == LEGEE.Device_State.Legee_Heartbeat_Fail
                    || deviceState == LEGEE.Device_State.Legee_Device_Offline){
                Log.i("StatusChange", "deviceState == Legee_Heartbeat_Fail || deviceState == Legee_Device_Offline ");
                doInitDevice();
            }

        }
    }
    /**
     * Routes reassembled stream data. With eltador present, a requested static map is consumed and
     * not forwarded, dynamic data is dropped unless startGetMap is active and no static fetch
     * runs, and requested zone maps and robot positions are consumed. Without eltador, dynamic
     * data makes the robot stop sending it. Unrequested zone maps on the main map page are
     * suppressed; the rest reaches mListener in Legee_Init_Done.
     */
    protected void didReceiveBinaryData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn){

        synchronized (lockDataPoint) {

            if (m_app.eltador != null) {

                if (isAskStaticMapDataUpdate() && view_state == Control_View_State.Get_Static_Map_Data) {
                    Log.d("LEGEE7", "1000000 addStaticMapData");
                    addStaticMapData(data_static_map_binary);
                    bAskStaticMapData = false;
                    // Records the shift index after the static map so later dynamic frames can be
                    // compared with it.
                    nMapShiftIndex=m_app.eltador.nMapShiftIndex;
                    return;
                }
                if (isDynamicMapDataUpdate()) {
                    SDKLog.c("LEGEE71000000 addDynamicMapData bStartGetMap="+bStartGetMap);
                    if(bStartGetMap==false)
                    {
                        SDKLog.c("LEGEE7m_app.eltador != null 但是bStartGetMap=false沒開始抓地圖, addDynamicMapData ");
                        return;
                    }

                    if (view_state == Control_View_State.Get_Static_Map_Data) //不需要UI更新
                    {
                        SDKLog.c("LEGEE71000000 addDynamicMapData view_state== Get_Static_Map_Data");
                        return;
                    }
                    m_app.eltador.addDynamicMapData(data_dynamic_data_binary);
                    // An unchanged shift index returns here; a new one calls stopGetMap, which
                    // clears bStartGetMap so later dynamic frames are dropped until startGetMap
                    // runs again, and this frame falls through to forwarding.
                    if(nMapShiftIndex==m_app.eltador.nMapShiftIndex)
                    {
                        return;
                    }
                    SDKLog.c("LEGEE7 有Shift");
                    SDKLog.c("MapShift: 有Shift>>eltador.nMapShiftIndex="+nMapShiftIndex);
                    nMapShiftIndex=m_app.eltador.nMapShiftIndex;
                    stopGetMap();
                }
                if (isZoneMapDataUpdate() && bStartGetZoneMap) {
                    addZoneMapData(data_user_command_binary);
                    return;
                }
                if (isRobotPositionDataUpdate()) {
                    if(view_state!=Control_View_State.Get_Static_Map_Data) //不需要UI更新
                    {
                        m_app.eltador.addRobotPositionData(data_user_command_binary);
                    }
                    return;
                }
            } else {
                // Without a eltador nothing can draw dynamic data, so the robot is told to stop
                // sending it.
                if (isDynamicMapDataUpdate()) {
                    SDKLog.c("LEGEE7 有m_app.eltador == null && isDynamicMapDataUpdate");
                    sendStopDynamicData();
                    return;
                }
            }

            if (isZoneMapDataUpdate()) {
                if (bStartGetZoneMap == false) {
                    if (nowPage == LEGEE.UIPageName.Page_Main_Map)
                    {
                        return;
                    }
                }
            }

            if (deviceState == LEGEE.Device_State.Legee_Init_Done) {
                if (mListener != null) {
                    // 有m_app.eltador != null && isDynamicMapDataUpdate 則會進來這條
                    if (isDynamicMapDataUpdate()) {
                        SDKLog.c("LEGEE7 有m_app.eltador != null && isDynamicMapDataUpdate");
                    }
                    mListener.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, null, dataMap, 10);
                }
            }
        }
    }

    /**
     * Polls every 100 ms through handlerNice. With nMaxWaitingMQTTCount 30, checkMainJob gives up
     * on the 31st tick, about 3.1 s in, and finishes init anyway; a connection seen earlier
     * finishes it sooner.
     */
    public void startCheckMainJob() {
        Log.d("LEGEE7", "LEGEE7::startCheckMainJob");
        if(checkMainJobTimer!=null)
        {
            return;
        }
        nWaitingMQTTCount =0;

        checkMainJobTimer = new Timer();
        checkMainJobTimer.schedule(new TimerTask() {
            @Override public void run() {
                handlerNice.sendEmptyMessage(ActionKey.CHECK_MAIN_JOB_TICK.ordinal());
            }
        }, 100, 100);
    }
    Timer checkMainJobTimer = null;
    Object checkMainJobTimerLock = new Object();
    public void stopCheckMainJob() {
        Log.d("LEGEE7", "LEGEE7::stopCheckMainJob");
        synchronized (checkMainJobTimerLock) {
            if (checkMainJobTimer != null) {
                checkMainJobTimer.cancel();
                checkMainJobTimer = null;
            }
        }
    }
    int nWaitingMQTTCount=0;
    int nMaxWaitingMQTTCount = 30;
    /**
     * Set by processMqttSuccess and cleared by doInitDevice and onWillEnterForeground.
     */
    Boolean bMQTTserviceConnected = false;
    public void checkMainJob() {
        Log.d("LEGEE7", "LEGEE7::checkMainJob");
        nWaitingMQTTCount++;
        if (nWaitingMQTTCount > nMaxWaitingMQTTCount) {
            Log.d("LEGEE7", "LEGEE7 checkMainJob nWaitingMQTTCount >nMaxWaitingMQTTCount)");
            finishCheckMQTT();
            return ;
        }

        if (bMQTTserviceConnected ) {
            Log.d("LEGEE7","LEGEE7 checkMainJob self.m_app.bMQTTserviceConnected==true");
            finishCheckMQTT();
            return;
        }
    }

    /**
     * Both outcomes of the wait, connected or timed out, end in deviceInitFinish.
     */
    public void finishCheckMQTT() {
        stopCheckMainJob();
        deviceInitFinish();
    }

    /**
     * Clears the map-stream flags and the retry count, then tells the robot to stop sending
     * dynamic data.
     */
    public void stopGetMap() {
        Log.d("LEGEE7", "stopGetMap" );

            bStartGetMap = false;
            bGetStaticMapOK = false;
            bGetStaticMapFinish = false;
            nGetMapRetry = 0;
            sendStopDynamicData();
    }

    public void sendStopDynamicData() {
        Log.d("LEGEE7", "sendStopDynamicData" );
        sendUserCommand("05bb");
    }

    /**
     * Snapshots mapInitConfig so eltadorReadyForNextTask can tell whether cleaning started or
     * stopped during the fetch; addConfigData replaces mapInitConfig with a new object, so the
     * kept reference holds the old values. The heartbeat is stopped meanwhile and restarted by
     * eltadorReadyForNextTask or cancelLoadStaticMap.
     */
    @Override
    public void startGetMap() {

        Log.d("LEGEE7", "startGetMap" );

        mapInitConfigStart = mapInitConfig;

        bStartGetMap = true;
        bGetStaticMapOK = false;
        bGetStaticMapFinish = false;
        nGetMapRetry = 0;

        stopHeartbeat();

        askStaticMapData();
    }

    boolean bHeartBeatUpdate = false;

    int nHeartBeatNoResponseCount=0;
    boolean bSendSetKey = false;
    boolean bSendHeartBeat = false;
    int nRandomCode = 0;
    /**
     * Enters Get_Static_Map_Data, the state didReceiveBinaryData checks before handing a static
     * map to addStaticMapData; retries re-enter here.
     */
    public void askStaticMapData() {
        Log.d("LEGEE7", "askStaticMapData" );
        view_state = Control_View_State.Get_Static_Map_Data;
        sendUserCommand("12AA68");
        showProgress("連線機器人讀取靜態地圖資料,請稍候...",10000);

    }

    /**
     * Retries share nGetMapRetry with doProcessJobTimeout. Without timeouts in between, failures 1
     * to 3 ask again and the fourth gives up with a blank map.
     */
    public void addStaticMapData(byte[] mapBinary)
    {
        SDKLog.c("LEGEE7 處理靜態地圖資料addStaticMapData ");
        if(view_state==Control_View_State.Get_Static_Map_Data) {
            if(m_app.eltador.addStaticMapData7(mapBinary)){
                getStaticMapSuccess();
            }
            else{
                nGetMapRetry++;
                if(nGetMapRetry>3)
                {
                    Log.d("LEGEE7", " 取得靜態地圖資料失敗3次 " );
                    getStaticMapError();
                }
                else{
                    askStaticMapData();//重複取得
                }
            }
        }
    }
    /**
     * Error and success end alike apart from the blank map and the state sent to the listener;
     * both restore Init_Done and the heartbeat through eltadorReadyForNextTask before marking the
     * fetch finished.
     */
    public void getStaticMapError() {
        Log.d("LEGEE7", " getStaticMapError " );
        m_app.eltador.setStaticBlank();
        bGetStaticMapOK = false;
        eltadorReadyForNextTask();
        bGetStaticMapFinish = true;
        sendStaticMapStateToDelegate(LEGEEDeviceListener.Load_Map_State.Load_Map_Error);
    }
    public void getStaticMapSuccess() {
        SDKLog.c("LEGEE7 getStaticMapSuccess ");
        bGetStaticMapOK = true;
        eltadorReadyForNextTask();
        bGetStaticMapFinish = true;
        sendStaticMapStateToDelegate(LEGEEDeviceListener.Load_Map_State.Load_Map_Success);
    }
    /**
     * If bCleaning differs from the snapshot taken when the fetch started, processRobotCleanStatus
     * runs now, because addConfigData leaves that step out outside Init_Done. Otherwise the
     * branches only log.
     */
    public void eltadorReadyForNextTask() {
        Log.d("LEGEE7", " eltadorReadyForNextTask " );
        view_state = Control_View_State.Init_Done;
        hideProgress();

        startHeartbeat();
        if (mapInitConfigStart.bCleaning != mapInitConfig.bCleaning) {
            mapInitConfigStart = mapInitConfig;
            processRobotCleanStatus();
        } else {
            if (mapInitConfig.bCleaning == 1) {
                Log.d("LEGEE7", " 機器正在掃 " );
            }
            else{
                Log.d("LEGEE7", " 機器靜止, 判斷是否要問User存地圖 " );
            }
        }
        Log.d("LEGEE7", " eltadorReadyForNextTask >>");
    }

    /**
     * Takes a fresh snapshot, then cancels the request that no longer fits: zone-map fetching
     * while cleaning, dynamic-map streaming while idle.
     */
    public void processRobotCleanStatus()
    {
        Log.d("LEGEE7", " processRobotCleanStatus >>");
        mapInitConfigStart = mapInitConfig;
        if (mapInitConfigStart.bCleaning == 1) {
            Log.d("LEGEE7", "333333 清掃中,取得靜態地圖");
            if(bStartGetZoneMap) {
                bStartGetZoneMap = false;
            }
        } else {
            Log.d("LEGEE7", " 停止狀態");
            if(bStartGetMap) {
                bStartGetMap = false;
            }
        }
    }

    /**
     * Formats 71 as "47", then "AA" and the zone id as two hex digits, so zone 3 gives "47AA03".
     */
    public void askZoneMapData() {
        view_state = Control_View_State.Get_Zone_Map_Data;
        String sCmd = String.format(Locale.ENGLISH, "%02xAA%02x", 71,nAskZoneMapID);
        sendUserCommand(sCmd);

        showProgress("連線機器人讀取分區地圖資料,請稍候...", 8000);
    }

    /**
     * Same retry rule as the static map with the shared nGetMapRetry; on success the shift index
     * and the zone map time stamp for this device's macAddress are saved.
     */
    public void addZoneMapData(byte[] mapBinary) {
        Log.d("LEGEE7", " addZoneMapData>>");
        if(view_state==Control_View_State.Get_Zone_Map_Data) {
            if(m_app.eltador.addZoneMapData7(mapBinary, nAskZoneMapID)) {
                Log.d("LEGEE7", " addZoneMapData<<");
                nMapShiftIndex=m_app.eltador.nMapShiftIndex;
                m_app.saveLastZoneMapTimeStamp(macAddress, sZoneMapTimeStamp);
                getZoneMapSuccess();
            }
            else {//重複取得
                nGetMapRetry++;
                if(nGetMapRetry>3)
                {
                    Log.d("LEGEE7", " 取得清掃地圖資料失敗3次 " );
                    getZoneMapError();
                }
                else {
                    askZoneMapData();
                }
            }

        }
    }
    /**
     * Both outcomes clear bStartGetZoneMap, so didReceiveBinaryData stops consuming zone data for
     * this request.
     */
    public void getZoneMapError() {
        m_app.eltador.setZoneMapBlank();
        bGetZoneMapOK = false;
        eltadorReadyForNextTask();
        bGetZoneMapFinish = true;
        bStartGetZoneMap = false;
        sendZoneMapStateToDelegate(LEGEEDeviceListener.Load_Map_State.Load_Map_Error);
    }
    public void getZoneMapSuccess() {
        bGetZoneMapOK = true;
        eltadorReadyForNextTask();
        bGetZoneMapFinish = true;
        bStartGetZoneMap = false;
        sendZoneMapStateToDelegate(LEGEEDeviceListener.Load_Map_State.Load_Map_Success);
    }
    /**
     * Retries are posted to handlerNice so they run on its thread rather than the caller's.
     */
    public void getMapRetry() {
        handlerNice.sendEmptyMessage(LEGEE7.ActionKey.RETRY_GET_MAP_ACTION.ordinal());
    }

    public void setKeyRetry() {
        handlerNice.sendEmptyMessage(LEGEE7.ActionKey.RETRY_SET_KEY_ACTION .ordinal());
    }

    /**
     * Restarts the stream connection before asking again and repeats only the fetch that was
     * active; in other view states only the restart happens.
     */
    public void retryGetMapAction() {
        SDKLog.c(" 重試取得地圖相關動作");

        stopStraemService();
        startStraemService();

        switch(view_state)
        {
            case Get_Static_Map_Data:{
                askStaticMapData();
                break;
            }
            case Get_Zone_Map_Data:{
                askZoneMapData();
                break;
            }
            default:{
                break;
            }
        }
    }




    public void sendZoneMapStateToDelegate(LEGEEDeviceListener.Load_Map_State mapState){
        if(mListener!=null)
        {
            SDKLog.c("sendZoneMapStateToDelegate self.delegate!= nil ");
            mListener.loadZoneMapUpdate(mapState);
        }
        else{
            SDKLog.c("sendZoneMapStateToDelegate self.delegate==nil");
        }
    }
    public void sendStaticMapStateToDelegate(LEGEEDeviceListener.Load_Map_State mapState){
        if(mListener!=null)
        {
            SDKLog.c("sendStaticMapStateToDelegate self.delegate!= nil ");
            mListener.loadStaticMapUpdate(mapState);
        }
        else{
            SDKLog.c("sendStaticMapStateToDelegate self.delegate==nil");
        }
    }
    /**
     * After init, a timeout during a map fetch retries until nGetMapRetry exceeds nMaxRetryCount,
     * then reports to the listener; any other view state reports at once. Before init, a set-key
     * timeout retries through RETRY_SET_KEY_ACTION until nSetKeyRetry exceeds nMaxRetryCount, then
     * fails with Legee_Check_Device_Owner_Fail; a status timeout fails with Legee_Get_Status_Fail;
     * other states only hide the progress.
     */
    @Override
    public void doProcessJobTimeout() {
        SDKLog.c(" MainMapD7Activity:doProcessJobTimeout view_state="+view_state);
        hideProgress();

        if(deviceState == LEGEE.Device_State.Legee_Init_Done)
        {
            switch(view_state)
            {
                case Get_Static_Map_Data:
                case Get_Zone_Map_Data:
                case Quary_Static_Map:
                case Quary_Zone_Map:
                case Quary_Current_Map:
                case Get_Current_Map_Data:
                case Get_Combine_Data:
                {
                    nGetMapRetry++;
                    if(nGetMapRetry>nMaxRetryCount)
                    {
                        sendDoJobTimeoutToDelegate();
                    }
                    else{
                        getMapRetry();
                    }
                    break;
                }
                default:{
                    sendDoJobTimeoutToDelegate();
                    break;
                }
            }
        }
        else{
            switch(deviceState) {
                case Legee_Check_Device_Owner:
                {
                    nSetKeyRetry++;
                    if (nSetKeyRetry > nMaxRetryCount) {
                        // Clearing bSendSetKey keeps a late reply from being handled as a set-key
                        // answer.
                        bSendSetKey = false;
                        deviceState = LEGEE.Device_State.Legee_Check_Device_Owner_Fail;
                        sendDeviceStateToDelegate();
                    }
                    else
                    {
                        setKeyRetry();
                    }
                    break;
                }
                case Legee_Get_Device_Status:
                {
                    deviceState = LEGEE.Device_State.Legee_Get_Status_Fail;
                    sendDeviceStateToDelegate();
                    break;
                }
                default:{

                    break;
                }
            }
        }
    }
    /**
     * Zone fetching keeps the heartbeat running, unlike startGetMap; the retry count is reset for
     * this request.
     */
    @Override
    public void startGetZoneMap(byte nID) {
        mapInitConfigStart = mapInitConfig;

        nAskZoneMapID = nID;
        nGetMapRetry = 0;
        bStartGetZoneMap = true;
        bGetZoneMapOK = false;
        bGetZoneMapFinish = false;

        askZoneMapData();
    }
    /**
     * The first config is taken as is. Later ones trigger processRobotCleanStatus only in
     * Init_Done when bCleaning changes. In other view states the change is picked up by
     * eltadorReadyForNextTask.
     */
    public void addConfigData(byte[] byteData) {

        Log.d("LEGEE7", " addConfigData()=>>");
        MapInitConfig newMapInitConfig = new MapInitConfig(byteData);
        SDKLog.c( " LEGEE7 addConfigData()=>> "+newMapInitConfig.getString());
        if(!bSetMapConfig) {
            Log.d("LEGEE7", " addConfigData() !bSetMapConfig");
            mapInitConfig = newMapInitConfig;
            bSetMapConfig= true;
        }
        else {

            if (view_state == Control_View_State.Init_Done) {
                if (mapInitConfig.bCleaning != newMapInitConfig.bCleaning) {
                    Log.d("LEGEE7", "1000000 processRobotCleanStatus  mapInitConfig.bCleaning=" + mapInitConfig.bCleaning + "newMapInitConfig.bCleaning=" + newMapInitConfig.bCleaning);
                    mapInitConfig = newMapInitConfig;
                    processRobotCleanStatus();
                } else {
                    mapInitConfig = newMapInitConfig;
                }
            } else {
                mapInitConfig = newMapInitConfig;
            }
        }
    }

/**
 * If the background timeout already fired, everything was torn down, so the device is initialised
 * again with the stream marked disconnected. Otherwise the pending timer is cancelled and nothing
 * had been stopped.
 */
@Override
public void onWillEnterForeground()
{
    synchronized (checkEnterBackroundTimerLock) {
        Log.d("LEGEE7", "LEGEE7::onWillEnterForeground");

        if (deviceMode == LEGEE.Device_Mode_State.Device_Enter_Background) {
            bMQTTserviceConnected = false;
            doInitDevice();
        } else {
            Log.d("LEGEE7", "LEGEE7:: 還沒timeout,還沒停止收資料");
            stopEnterBackgroundTimer();
            deviceMode = LEGEE.Device_Mode_State.Device_Enter_Foreground;
        }
    }
}

    Timer enterBackroundTimer = null;
    Object checkEnterBackroundTimerLock = new Object();
    /**
     * Only starts a 10 s grace timer; teardown waits for onEnterBackgroundTimeout, so a quick
     * return to the app keeps the connection.
     */
    @Override
    public void onWillEnterBackground()
    {
        synchronized (checkEnterBackroundTimerLock) {
            Log.d("LEGEE7", "LEGEE7::onWillEnterBackground");
            deviceMode = LEGEE.Device_Mode_State.Device_Check_Enter_Background;
            startEnterBackgroundTimer();
        }

    }

    //check if user is very quick change to background:
    public void startEnterBackgroundTimer() {
        Log.d("LEGEE7", "LEGEE7::startEnterBackgroundTimer");
        // A second call while the timer is pending keeps the first deadline.
        if(enterBackroundTimer!=null)
        {
            return;
        }
        enterBackroundTimer = new Timer();
        int nTimeOutLimit = 10000;
        enterBackroundTimer.schedule(new TimerTask() {
            @Override public void run() {
                Log.d("LEGEE7", "startEnterBackgroundTimer on timeout");
                // The timeout is posted to the main looper so teardown runs on the main thread,
                // not the timer thread.
                Handler handler = new Handler(Looper.getMainLooper()) ;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEnterBackgroundTimeout();
                    }
                });
            }
        }, nTimeOutLimit);
    }
    public void stopEnterBackgroundTimer() {
        Log.d("LEGEE7", "LEGEE7::stopEnterBackgroundTimer");
        // synchronized is reentrant, so onEnterBackgroundTimeout can call this while already
        // holding the lock.
        synchronized (checkEnterBackroundTimerLock) {
            if (enterBackroundTimer != null) {
                enterBackroundTimer.cancel();
                enterBackroundTimer = null;
            }
        }
    }
    public void onEnterBackgroundTimeout() {
        synchronized (checkEnterBackroundTimerLock) {
            Log.d("LEGEE7", "LEGEE7:onEnterBackgroundTimeout");
            deviceMode = LEGEE.Device_Mode_State.Device_Enter_Background;
            stopEnterBackgroundTimer();

            deviceEnterBackground();
        }
    }
    /**
     * Sends the stop command only while dynamic data is streaming, then closes the stream and the
     * subscription. bEnterBackground makes the next beDeviceOwner wait for the stream through
     * startCheckMainJob.
     */
    public void deviceEnterBackground()
    {
        SDKLog.c("LEGEE7LEGEE7:deviceEnterBackground");
        this.deviceState = LEGEE.Device_State.Legee_None;

        stopHeartbeat();

        hideProgress();
        if(bStartGetMap) {
            sendStopDynamicData();
        }

        stopStraemService();
        stopSubscibeDevice();

        bStartGetMap=false;
        bStartGetZoneMap=false;
        bEnterBackground=true;
    }

    @Override
    public void retryConnect() {
        Log.d("LEGEE7", "LEGEE7 retryConnect" );

        doInitDevice();
    }

    /**
     * Sets both states without notifying the listener; the next doInitDevice retries even if the
     * bean reports offline.
     */
    @Override
    public void setDeviceOffline() {
        view_state = Control_View_State.Device_Offline;
        deviceState = LEGEE.Device_State.Legee_Device_Offline;
    }

    /**
     * True only when the user_command point changed in the last parsed update and the received
     * command is 0x36.
     */
    @Override
    public boolean isCleanSensorUpdate() {
        if(bTuyaDataUpdate[LEGEE.TuyaDeviceDataPoint.Key_TUYA_KEY_user_command.ordinal()]) {
            if (nReceiveUserCommand == 0x36) {
                return true;
            } else {
                return false;
            }
        }
        else{
            return false;
        }
    }

    /**
     * Formats 106 as "6a", so the query is "6a9902", and the cleaning variant below sends
     * "6a9903".
     */
    @Override
    public void sendQueryCombineData() {

        sendUserCommand(String.format("%02x9902", 106));
    }

    @Override
    public void sendQueryCleaningCombineData() {
        sendUserCommand(String.format("%02x9903", 106));
    }

    @Override
    public void quickMapCommand() {
        sendRemoteTaskCommand(17);
    }

    @Override
    public Boolean isSupportDockerAngle(int nSubver) {
        return false;
    }

    /**
     * Restarts the heartbeat because startGetMap stopped it; the zone-map cancel below has no
     * heartbeat to restore.
     */
    public void cancelLoadStaticMap() {
        SDKLog.c( " cancelLoadStaticMap>>");
        synchronized (mapStateLock){
            hideProgress();

            bStartGetMap = false;
            view_state = Control_View_State.Init_Done;
            startHeartbeat();
        }
    }

    public void cancelLoadZoneMap() {
        SDKLog.c( " cancelLoadZoneMap>>");
        synchronized (mapStateLock){
            hideProgress();
            bStartGetZoneMap = false;
            view_state = Control_View_State.Init_Done;
        }
    }

    /**
     * Defaults to true when the bean has no meta map or no "wifiEnable" entry; the entry must be a
     * Boolean for the cast.
     */
    @Override
    public boolean isWifiEnable() {
        boolean bWifiOnLineD8=true;
        Map<String, Object> statusMap = deviceBean.getMeta();
        if(statusMap!=null) {
            Object value = statusMap.get("wifiEnable");
            if(value != null) {
                Boolean bEnable = (Boolean)value;
                if(bEnable!=null)
                {
                    bWifiOnLineD8 = bEnable;
                    Log.d("8888", " RS3333 isWifiEnable bWifiOnLineD8:  "+bWifiOnLineD8);
                }
            }
        }

        return bWifiOnLineD8;
    }


    /**
     * Modes 0 to 7 map to fixed ids, mode 4 using the T11 id; any other mode gives an empty
     * string.
     */
    @Override
    public String getCleanModeNameId(int nSelectMode) {
        String sNameID="";
        switch (nSelectMode) {
            case 0:
                sNameID="A500T01";
                break;
            case 1:
                sNameID="A500T02";
                break;
            case 2:
                sNameID="A500T03";
                break;
            case 3:
                sNameID="A500T04";
                break;
            case 4:
                sNameID="A500T11";
                break;
            case 5:
                sNameID="A500T06";
                break;
            case 6:
                sNameID="A500T07";
                break;
            case 7:
                sNameID="A500T08";
                break;
        }
        return sNameID;
    }
    @Override
    public String getDefaultName(){
        return "LEGEE7";
    }

    /**
     * Returns -1 for modes outside 0 to 7; bSet picks the _n images, otherwise the _d ones.
     */
    @Override
    int getDeviceSAreaStatusImageId(int nSelectMode, boolean bSet)
    {
        int id = -1;

        if(bSet){
            switch (nSelectMode) {
                case 0:
                    id = R.drawable.select_talent_mode_standard_n;
                    break;
                case 1:
                    id = R.drawable.select_talent_mode_strong_n;
                    break;
                case 2:
                    id = R.drawable.select_talent_mode_eco_n;
                    break;
                case 3:
                    id = R.drawable.select_talent_mode_pet_n;
                    break;
                case 4:
                    id = R.drawable.select_talent_mode_stain_n;
                    break;
                case 5:
                    id = R.drawable.select_talent_mode_polish_n;
                    break;
                case 6:
                    id = R.drawable.select_talent_mode_dry_n;
                    break;
                case 7:
                    id = R.drawable.select_talent_mode_customer_n;
                    break;
                default:
                    break;
            }
        }
        else{
            switch (nSelectMode) {
                case 0:
                    id = R.drawable.select_talent_mode_standard_d;
                    break;
                case 1:
                    id = R.drawable.select_talent_mode_strong_d;
                    break;
                case 2:
                    id = R.drawable.select_talent_mode_eco_d;
                    break;
                case 3:
                    id = R.drawable.select_talent_mode_pet_d;
                    break;
                case 4:
                    id = R.drawable.select_talent_mode_stain_d;
                    break;
                case 5:
                    id = R.drawable.select_talent_mode_polish_d;
                    break;
                case 6:
                    id = R.drawable.select_talent_mode_dry_d;
                    break;
                case 7:
                    id = R.drawable.select_talent_mode_customer_d;
                    break;
                default:
                    break;
            }
        }
        return id;
    }
    /**
     * Same rule with the _n or _p sets; mode 4 uses the kitchen images prefixed legee7.
     */
    @Override
    int getDeviceStatusImageId(int nSelectMode, boolean bSet)
    {
        int id = -1;

        if(bSet){
            switch (nSelectMode) {
                case 0:
                    id = R.drawable.talent_mode_standard_n;
                    break;
                case 1:
                    id = R.drawable.talent_mode_strong_n;
                    break;
                case 2:
                    id = R.drawable.talent_mode_eco_n;
                    break;
                case 3:
                    id = R.drawable.talent_mode_pet_n;
                    break;
                case 4:
                    id = R.drawable.legee7_talent_mode_kitchen_n;
                    break;
                case 5:
                    id = R.drawable.talent_mode_polish_n;
                    break;
                case 6:
                    id = R.drawable.talent_mode_dry_clean_n;
                    break;
                case 7:
                    id = R.drawable.talent_mode_customer_n;
                    break;
                default:
                    break;
            }
        }
        else{
            switch (nSelectMode) {
                case 0:
                    id = R.drawable.talent_mode_standard_p;
                    break;
                case 1:
                    id = R.drawable.talent_mode_strong_p;
                    break;
                case 2:
                    id = R.drawable.talent_mode_eco_p;
                    break;
                case 3:
                    id = R.drawable.talent_mode_pet_p;
                    break;
                case 4:
                    id = R.drawable.legee7_talent_mode_kitchen_d;
                    break;
                case 5:
                    id = R.drawable.talent_mode_polish_p;
                    break;
                case 6:
                    id = R.drawable.talent_mode_dry_clean_p;
                    break;
                case 7:
                    id = R.drawable.talent_mode_customer_p;
                    break;
                default:
                    break;
            }
        }
        return id;
    }

    /**
     * Returns -1 for modes outside 0 to 7.
     */
    @Override
    public int getMainControlCleanModeImageId(int nSelectMode) {
        int id = -1;
        switch (nSelectMode) {
            case 0:
                id = R.drawable.legee7_press_standard;
                break;
            case 1:
                id = R.drawable.legee7_press_strong;
                break;
            case 2:
                id = R.drawable.legee7_press_eco;
                break;
            case 3:
                id = R.drawable.legee7_press_pet;
                break;
            case 4:
                id = R.drawable.legee7_press_kitchen;
                break;
            case 5:
                id = R.drawable.legee7_press_polish;
                break;
            case 6:
                id = R.drawable.legee7_press_dry;
                break;
            case 7:
                id = R.drawable.legee7_press_custom;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Unlike the other image lookups, any mode other than 0 to 6 falls back to the custom image
     * instead of -1.
     */
    @Override
    public int getMapCleanModeImageId(int nSelectMode) {
        int id = -1;
        switch (nSelectMode) {
            case 0:
                id = R.drawable.map_select_mode_standard_p;
                break;
            case 1:
                id = R.drawable.map_select_mode_strong_p;
                break;
            case 2:
                id = R.drawable.map_select_mode_eco_p;
                break;
            case 3:
                id = R.drawable.map_select_mode_pet_p;
                break;
            case 4:
                id = R.drawable.map_select_mode_kitchen_p;
                break;
            case 5:
                id = R.drawable.map_select_mode_polish_p;
                break;
            case 6:
                id = R.drawable.map_select_mode_dry_p;
                break;
            default:
                id = R.drawable.map_select_mode_custom_p;
                break;
        }
        return id;
    }

    /**
     * Gives the same images as the bSet branch of getDeviceStatusImageId, and -1 outside 0 to 7.
     */
    @Override
    public int getTalentModeImageId(int nSelectMode) {
        int id = -1;
        switch (nSelectMode) {
            case 0:
                id = R.drawable.talent_mode_standard_n;
                break;
            case 1:
                id = R.drawable.talent_mode_strong_n;
                break;
            case 2:
                id = R.drawable.talent_mode_eco_n;
                break;
            case 3:
                id = R.drawable.talent_mode_pet_n;
                break;
            case 4:
                id = R.drawable.legee7_talent_mode_kitchen_n;
                break;
            case 5:
                id = R.drawable.talent_mode_polish_n;
                break;
            case 6:
                id = R.drawable.talent_mode_dry_clean_n;
                break;
            case 7:
                id = R.drawable.talent_mode_customer_n;
                break;
            default:
                break;
        }
        return id;
    }
}
