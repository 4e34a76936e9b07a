/*
 * Finishes setup of a newly bound device: the user names it, the app sends a default room name and
 * language command, reads the model from the device's reply, stores a backup Wi-Fi list and an
 * Info property, then returns to the main screen. On the first resume, initBackupWifiState builds
 * a list of up to three networks, sends it through the Wi-Fi backup manager and saves it as the
 * WifiList property, and only then calls doResumejob to start the base class's network check. When
 * doMainJob runs, the language command goes out, and didReceiveData passes the reply to
 * checkDeviceType. The Next button renames the device unless backup Wi-Fi is being added, then
 * saveHotSpot writes Info and backMain opens MainActivity.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.SharePreference;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.api.wifibackup.api.IThingWifiBackup;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiBean;
import com.calverex.smart.sdk.api.wifibackup.api.bean.BackupWifiResultBean;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectedLegee7Activity extends Nice7ControlModuleBaseActivity {
    EditText firstname;
    ImageView btnNext;
    TextView content;
    TextView content2;

    /**
     * Starts from the flags read in onCreate and can be replaced by checkDeviceType once the
     * device reports its model; saveHotSpot stores its ordinal.
     */
    public LEGEE.LegeeModel legeeModel;
    EltadorApplication m_app;
    EditText nameText;
    TextView toolbar_title;
    ImageView mainImagee;
    TextView tv_wifiList;

    /**
     * Set only after the language command is sent, so didReceiveData checks the model once per
     * command rather than on every data report.
     */
    boolean bSendLanguageCommand=false;
    String sDeviceID;
    String macAddress;
    String softSSID;

    SharePreference sharePreference;

    int index = 0;
    /**
     * True when the device is reopened to add backup Wi-Fi; the Next button then skips
     * renameDevice and goes straight to saveHotSpot.
     */
    boolean bAddForBackupWifi = false;
    boolean bSupportBackupWifi=false;

    IThingWifiBackup wifiBackupManager;
    /**
     * Ordered list that is sent to the backup manager and saved as WifiList; processWifiList trims
     * it to at most three entries, with the current network last.
     */
    ArrayList<BackupWifiBean>  wifiDict=new ArrayList<BackupWifiBean>();
    /**
     * Maps SSID to password for the same networks that wifiDict holds.
     */
    public HashMap<String, String> saveWifiDict=new HashMap<String, String>();




    /**
     * msg.what must be an ordinal of handler_key, because values()[msg.what] throws for any other
     * number; only UPDATE_UI does anything here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Makes onResume run the backup Wi-Fi setup only on the first resume.
     */
    Boolean bFirstTimeGet=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_app = (EltadorApplication) getApplication();

        // The bound device is made the active one before the base class's onCreate runs.
        m_app.setActiveLegeeDevice(m_app.bindDeviceBean);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_legee7);


        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);

         nameText = (EditText) findViewById(R.id.edit_namine);
         content = (TextView) findViewById(R.id.content);
         content2 = (TextView) findViewById(R.id.content2);
         toolbar_title = (TextView)findViewById(R.id.toolbar_title);
         toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A607T01"));
        content2.setText(m_app.getString("A607T02"));



        // Model defaults to LEGEE7 unless the app says a D7 or D8 is being added.
        legeeModel = LEGEE.LegeeModel.Model_LEGEE7;
        if(m_app.isAddLegeeD7()) {
            legeeModel = LEGEE.LegeeModel.Model_LEGEED7;
        } else if(m_app.isAddLegeeD8()) {
            legeeModel = LEGEE.LegeeModel.Model_LEGEED8;
        }
        btnNext = (ImageView)findViewById(R.id.next_btn);
        btnNext.setOnClickListener(btnNextClick);
        // Enter on the name field acts like tapping Next.
        nameText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            btnNext.performClick();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });


        // The backup manager is tied to the bound device's id; saveBackupWifi uses it later.
        wifiBackupManager =ThingHomeSdk.getWifiBackupManager(m_app.bindDeviceBean.devId);

        initDevice();
        initView();
        initLanguage();


    }

    /**
     * For a normal add the name field is reset to the default; when adding backup Wi-Fi it keeps
     * the real name set in initBackupWifiState.
     */
    public void changeName() {
        if (m_app.isForAddBackupWifi(m_app.bindDeviceBean.devId)) {

        } else {
            nameText.setText("LEGEE");
        }
    }

    /**
     * Builds saveWifiDict and wifiDict from the cached properties of the bound device, preferring
     * WifiList and falling back to the SSID and password held in Info.
     */
    public void getSaveWifiList() {


                saveWifiDict.clear();
                SDKLog.c("12345 getSaveWifiList>> m_app.bindDeviceBean.devId="+m_app.bindDeviceBean.devId);

                Map dict = m_app.deviceProopertyList.get(m_app.bindDeviceBean.devId);
                if (dict != null) {
                    SDKLog.c("12345 dict keys="+dict.keySet().toString());
                    String  wifiList = (String) dict.get("WifiList");

                    if (wifiList==null) {
                        String Info = (String) dict.get("Info");
                        if (Info != null) {
                            // The limit of 4 keeps any comma after the third one inside the
                            // password; for example Info "0,1,Home,a,b" gives "Home/a,b".
                            String[] dataArray = Info.split(",", 4);
                           // Fields 2 and 3 are the SSID and password in the
                           // "model,hotspot,ssid,password" format written by saveHotSpot.
                           if (dataArray.length ==4) {
                               wifiList = String.format(Locale.ENGLISH
                                       , "%s/%s"
                                       , dataArray[2]
                                       , dataArray[3]);
                           }
                        } else {
                            Log.d("Nice7", "getSaveWifiList Info=nil");
                        }
                    }
                    if (wifiList != null) {
                        parserSaveWifiList(wifiList);
                    }

                } else {
                    Log.d("Nice7", "getSaveWifiList success dict=nil");
                }
    }

    /**
     * Expects one "ssid/password" pair per line, the format saveWifiToProperty writes; entries are
     * appended, so wifiDict is not cleared first.
     */
    public void parserSaveWifiList(String wifiList) {
        String[] dataArray=wifiList.split("\n");
        for (String data:dataArray) {
            // The limit of 2 splits at the first slash, so "Home/a/b" gives SSID "Home" and
            // password "a/b"; lines without a slash are skipped.
            String[] WifiData=data.split("/", 2);
            if (WifiData.length==2) {




                saveWifiDict.put(WifiData[0],WifiData[1]);

                BackupWifiBean backupWifiBean=new BackupWifiBean();
                backupWifiBean.ssid = WifiData[0];
                backupWifiBean.passwd = WifiData[1];
                wifiDict.add(backupWifiBean);
            }
        }
        SDKLog.c("12345 parserSaveWifiList wifiDict="+ssidList(wifiDict));
    }

    /**
     * Logs only SSIDs, so passwords stay out of the log.
     */
    private String ssidList(ArrayList<BackupWifiBean> list) {
        ArrayList<String> ssids = new ArrayList<String>();
        for (BackupWifiBean bean : list) {
            ssids.add(bean.ssid);
        }
        return ssids.toString();
    }

    /**
     * Shows one SSID per line, in wifiDict order.
     */
    public void updateWifiList() {
        SDKLog.c("12345 updateWifiList wifiDict="+ssidList(wifiDict));
        String sList="";
        for (BackupWifiBean bean:wifiDict) {
            if (sList.length() > 0) {
                sList +="\n";
            }
            sList += bean.ssid;
        }
        SDKLog.c("12345 updateWifiList sList="+sList);
        tv_wifiList.setText(sList);
    }

    View.OnClickListener btnNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            String sDeviceName;
            // An empty field falls back to the default name "LEGEE".
            if (nameText.getText().toString().equals("")) {
                sDeviceName = "LEGEE";
            } else {
                sDeviceName = nameText.getText().toString();
            }

            // A name already in use shows an error dialog and stops here, so neither the rename
            // nor saveHotSpot runs.
            if (m_app.isNameExistByDevId(sDeviceName, m_app.bindDeviceBean.devId)) {

                EditText et = new EditText(ConnectedLegee7Activity.this);
                final Dialog dialog;
                dialog = new AlertDialog.Builder(ConnectedLegee7Activity.this).setView(et).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                // The window content is replaced after show(), so the layout, not the builder's
                // EditText, is what the user sees.
                window.setContentView(R.layout.alert_msg_d8);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);

                window.setBackgroundDrawableResource(android.R.color.transparent);

                TextView err_message = (TextView) window.findViewById(R.id.err_message);
                err_message.setText(m_app.getString("A607A04"));
                initOk(window);
                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

                llSure.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });



            } else {

                IThingDevice device = ThingHomeSdk.newDeviceInstance(m_app.bindDeviceBean.getDevId());
                if (bAddForBackupWifi) {
                    saveHotSpot();
                } else {
                    // Both callbacks call saveHotSpot, so a failed rename still goes on to save
                    // Info and leave the screen.
                    device.renameDevice(LEGEE7.getCombineDeviceName(sDeviceName, m_app.bUseWifiAdd), new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {
                            saveHotSpot();
                        }

                        @Override
                        public void onSuccess() {
                            saveHotSpot();
                        }
                    });
                }
            }

        }
    };

    /**
     * Shows a one-button dialog with the given message; tapping the button only closes it.
     */
    public static void noIDAlert(final Context ctx, String msg) {
        EditText et = new EditText(ctx);
        final Dialog dialog;
        dialog = new AlertDialog.Builder(ctx).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_gos_no_id);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView tvAlert = (TextView) window.findViewById(R.id.tvAlert);

        tvAlert.setText(msg);

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    private void initView() {
        content = (TextView)findViewById(R.id.content);
        toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        mainImagee = (ImageView) findViewById(R.id.mainImagee);
        // Only D8 and D7 get their own image; any other model keeps the layout's image.
        switch (m_app.getActiveModelForAdd()) {
            case Model_LEGEED8:
                mainImagee.setImageResource(R.drawable.d8_app_ui_wifi_image_03);
                break;
            case Model_LEGEED7:
                mainImagee.setImageResource(R.drawable.d7_app_ui_wifi_image_03);
            default:
                break;
        }

        tv_wifiList=(TextView)findViewById(R.id.tv_wifiList);
    }

    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A607T01"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so this screen cannot be left that way; other keys return false
        // without calling super.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the device connection under this page's name on every resume.
        if (mLEGEEDevice!=null)
        {
            mLEGEEDevice.startDevice(pageName);


        }

        // The first resume runs the backup Wi-Fi chain, which itself ends in doResumejob; later
        // resumes start the network check straight away.
        if (bFirstTimeGet) {
            bFirstTimeGet=false;
            initBackupWifiState();
        } else {
            doResumejob();
        }


    }

    /**
     * Joins wifiDict into "ssid/password" lines, the format parserSaveWifiList reads, and stores
     * it as the WifiList property; either result moves on to doResumejob.
     */
    void saveWifiToProperty() {

        DeviceBean deviceBean=m_app.bindDeviceBean;
        IThingDevice mDevice = ThingHomeSdk.newDeviceInstance(deviceBean.getDevId());
        SDKLog.c("12345 saveWifiToProperty getDevId="+deviceBean.getDevId());
        String sList="";
        for (BackupWifiBean bean:wifiDict) {
            if (sList.length() > 0) {
                sList +="\n";
            }
            sList += (bean.ssid + "/" + bean.passwd);
        }
        SDKLog.c("12345 saveWifiToProperty  ssids="+ssidList(wifiDict));
        showProgress("saveWifiToProperty,請稍候...",10*1000);
        // Both callbacks hide the progress and resume, so a failed save does not stall setup.
        mDevice.saveDeviceProperty("WifiList",sList,new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                SDKLog.c("12345 saveDeviceProperty  onError ="+error);
                hideProgress();
               doResumejob();
            }

            @Override
            public void onSuccess() {
                SDKLog.c("12345 saveDeviceProperty  onSuccess =");
                hideProgress();
                doResumejob();

            }
        });
    }
    /**
     * Puts the current network, stored under workWifi, last in wifiDict and keeps at most two
     * others; SSIDs are compared ignoring case.
     */
    void processWifiList() {
        String wifiName = spf.getString("workWifi","");
        String wifiPwd = spf.getString("workWifipwd","");
        BackupWifiBean tmpBean=new BackupWifiBean();
        tmpBean.ssid=wifiName;
        tmpBean.passwd=wifiPwd;

        ArrayList<BackupWifiBean> delWifiDict=new ArrayList<BackupWifiBean>();
        for(BackupWifiBean bean:wifiDict) {
            // A saved entry matching the current SSID is dropped here and added back with the
            // current password below.
            if (bean.ssid.compareToIgnoreCase(wifiName) == 0) {
                saveWifiDict.remove(bean.ssid);
            } else {
                delWifiDict.add(bean);
            }

        }
        wifiDict.clear();

        // With three or more other networks only those at index 1 and 2 stay; for example [A,B,C]
        // with current D becomes [B,C,D], and [A,d,B] with current D becomes [A,B,D].
        if (delWifiDict.size() >= 3) {
            wifiDict.add(delWifiDict.get(1));
            wifiDict.add(delWifiDict.get(2));
        } else {
            wifiDict.addAll(delWifiDict);
        }
        wifiDict.add(tmpBean);
        // Also replaces the map entry for a case variant removed above.
        saveWifiDict.put(wifiName,wifiPwd);
        SDKLog.c("12345 processWifiList  wifiDict ="+ssidList(wifiDict));
        SDKLog.c("12345 processWifiList  saveWifiDict ="+saveWifiDict.keySet().toString());
    }

    /**
     * Sends wifiDict to the backup manager; both callbacks continue to saveWifiToProperty, so the
     * WifiList property is saved even if the device rejects the list.
     */
    void saveBackupWifi(){
        IThingDevice device = ThingHomeSdk.newDeviceInstance(m_app.bindDeviceBean.getDevId());
        // processWifiList always adds the current network, so this only fills an empty list and
        // never leaves it empty.
        if (wifiDict.size() == 0) {
            processWifiList();
        }

        showProgress("saveBackupWifi,請稍候...",10*1000);
        IThingDataCallback<BackupWifiResultBean>  callback =new IThingDataCallback<BackupWifiResultBean>() {

            @Override
            public void onSuccess(BackupWifiResultBean result) {
                hideProgress();
                saveWifiToProperty();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                hideProgress();

                Toast.makeText(ConnectedLegee7Activity.this,"saveBackupWifionError errorMessage="+errorMessage+" error code="+errorCode,Toast.LENGTH_SHORT).show();
                saveWifiToProperty();
            }
        };
        wifiBackupManager.setBackupWifiList(wifiDict,callback);
    }

    /**
     * Writes the Info property as "model,hotspot,ssid,password" and then returns to the main
     * screen whether or not the save works.
     */
    void saveHotSpot() {

        IThingDevice mDevice = ThingHomeSdk.newDeviceInstance(m_app.bindDeviceBean.getDevId());
        String wifiName = spf.getString("workWifi","");
        String wifiPwd = spf.getString("workWifipwd","");
        //Model_LEGEE7	Model_LEGEED7	,Model_LEGEED8
        int legeeModel_int = legeeModel.ordinal();
        int wifibyHotSpot;
        if(m_app.bUseWifiAdd) {
            wifibyHotSpot=1;
        }
        else {
            wifibyHotSpot=0;
        }
        // For example, ordinal 2 with bUseWifiAdd false, SSID "Home" and password "abc" gives
        // "2,0,Home,abc".
        String sValue=String.format(Locale.ENGLISH
                ,"%d,%d,%s,%s"
                ,legeeModel_int
                ,wifibyHotSpot
                ,wifiName,wifiPwd);
        SDKLog.c("12345 saveHotSpot  legeeModel ="+legeeModel_int+" wifibyHotSpot ="+wifibyHotSpot+" ssid ="+wifiName);
        mDevice.saveDeviceProperty("Info",sValue,new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                SDKLog.c("12345 saveHotSpot  onError ="+error);
                backMain();
            }

            @Override
            public void onSuccess() {
                SDKLog.c("12345 saveHotSpot  onSuccess =");
                backMain();

            }
        });

    }

    /**
     * Sets the bound device's software version string to "1.0.0" when bUseWifiAdd is set,
     * otherwise "2.0.0".
     */
    void setConnectType() {
        String version = "2.0.0";
        if (!m_app.bUseWifiAdd) {

        }  else {
            version = "1.0.0";
        }
        m_app.bindDeviceBean.setVerSw(version);



    }

    void backMain() {
        Intent intent = new Intent(ConnectedLegee7Activity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and removes the screens
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Builds the frame: two fixed leading bytes, the push language index, the length of the UTF-8
     * text, then the text; a 3-byte text gives a 7-byte frame, sent as a hex string.
     */
    protected void sendRoomDefaultNameAndLanguage(){
        String lang = m_app.getString("A5-400T37");
        byte[] langtype;

        try {
            langtype = lang.getBytes("UTF-8");
            byte[] langtype_end;
            langtype_end = new byte[4+langtype.length];
            Arrays.fill(langtype_end, (byte) 0);
            langtype_end[0] = (byte)0x92;
            langtype_end[1] = (byte)0x99;

            langtype_end[2] = (byte) m_app.getPushLanguageIndex();

            // The length is cast to one byte, so text longer than 255 bytes would wrap.
            langtype_end[3] = (byte) langtype.length;
            System.arraycopy(langtype, 0, langtype_end, 4, langtype.length);

            // The state and flag mark that a reply is awaited; didReceiveData needs
            // bSendLanguageCommand set to run checkDeviceType, and checkDeviceType hides this
            // progress.
            view_state = Control_View_State.Send_Room_Default_NameAndLanguage;
            showProgress("sendRoomDefaultNameAndLanguage,請稍候...",10*1000);
            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(langtype_end));
            bSendLanguageCommand=true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }



    }

    /**
     * Hands control back to the base class's view-state machine, starting from the network status
     * check.
     */
    public void doResumejob() {
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }
    @Override
    protected void deviceGotoOnline(LEGEE device)
    {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Asks the base class's handler to subscribe now that the device is online.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }
    @Override
    protected void deviceBackOnline(LEGEE device)
    {
        Log.d("Nice7", " deviceBackOnline");
    }
    @Override
    protected void deviceGotoOffline(LEGEE device)
    {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        // Asks the base class's handler to disconnect once the device goes offline.
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE device)
    {
        Log.d("Nice7", " deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl()
    {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }

    @Override
    protected void deviceNotReadyForControl()
    {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        // Marks control as failed and refreshes the UI without calling the base method.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn)
    {
        // Data is handled only after status has been read, or when sn is 100; anything else is
        // dropped.
        if (bGetStatusOK || sn == 100) {

            Log.d("Nice7", "MainControlActivity::didReceiveData"+dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            // The model is checked only when the device reports the default room name was set and
            // this screen sent the command.
            if(mLEGEEDevice.isSetDefaultRoomNameAndPushUpdate() && bSendLanguageCommand) {
                Log.d("Nice7", "isSetDefaultRoomNameAndPushUpdate");
                bSendLanguageCommand=false;
                checkDeviceType(mLEGEEDevice.data_user_command);

            }
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            // The first accepted report completes the status read.
            if (!bGetStatusOK){
                getStatusFinish();
            }
        }
    }

    private void UpdateUI(){

    }

    /**
     * Reads the model from bytes 3 to 6 of the device's last user command: bytes 3 to 5 must be
     * 0x55, 0xAA and 0x01, and byte 6 picks D7 for 0x02, LEGEE7 for 0x01 and D8 for 0x03.
     */
    public void checkDeviceType(byte[] userCommand) {
        Log.d("Nice7", " checkDeviceType ");
        hideProgress();
        if (userCommand.length < 7) {//沒有回傳機型　則視為 LEGEE7
            legeeModel = LEGEE.LegeeModel.Model_LEGEE7;
            m_app.isD7App();
        } else if ((mLEGEEDevice.data_user_command[3]&0x000000FF)==0x55 && (mLEGEEDevice.data_user_command[4]&0x000000FF)==0xAA  && (mLEGEEDevice.data_user_command[5]&0x000000FF)==0x01  && (mLEGEEDevice.data_user_command[6]&0x000000FF)==0x02) {
            Log.d("Nice7", "is legee D7");
            legeeModel = LEGEE.LegeeModel.Model_LEGEED7;
            m_app.isD7App();
        } else if ((mLEGEEDevice.data_user_command[3]&0x000000FF)==0x55 && (mLEGEEDevice.data_user_command[4]&0x000000FF)==0xAA  && (mLEGEEDevice.data_user_command[5]&0x000000FF)==0x01  && (mLEGEEDevice.data_user_command[6]&0x000000FF)==0x01) {
            Log.d("Nice7", "is legee7");
            legeeModel = LEGEE.LegeeModel.Model_LEGEE7;
            m_app.isD7App();
        } else if ((mLEGEEDevice.data_user_command[3]&0x000000FF)==0x55 && (mLEGEEDevice.data_user_command[4]&0x000000FF)==0xAA  && (mLEGEEDevice.data_user_command[5]&0x000000FF)==0x01  && (mLEGEEDevice.data_user_command[6]&0x000000FF)==0x03) {
            Log.d("Nice7", "is legeeD8");
            legeeModel = LEGEE.LegeeModel.Model_LEGEED8;
            m_app.isD7App();
        } else {
            //Unknow Model
            Log.d("Nice7", "is LEGEE_UNKNOW_MODEL_NMAE");
            // An unknown model shows the wrong-app dialog and returns before changeName; its
            // button goes back to the main screen.
            showWrongApp("UNKNOW LEGEE");
            return;
        }

        changeName();


    }

    /**
     * Formats the model name into the localized message; closing the dialog always leaves for
     * MainActivity.
     */
    public void showWrongApp(final String model_name) {
        EditText et = new EditText(this);
        final Dialog dialog;
        dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(String.format(Locale.ENGLISH,m_app.getString("A609A02"), model_name));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                backMain();
            }
        });


    }
    @Override
    public void doMainJob()
    {
        Log.d("Nice7", " doMainJob "+view_state.ordinal());
        // Marks setup as done before the language command, which then sets its own state while it
        // waits.
        view_state = Control_View_State.Init_Done;
        sendRoomDefaultNameAndLanguage();
    }
    @Override
    public void doProcessJobTimeout()
    {


        SDKLog.c(" Nice7ControlModuleBaseActivity:doProcessJobTimeout view_state="+view_state);

    }

    /**
     * If the device supports backup Wi-Fi, builds the list and saves it, which ends in doResumejob
     * through the callbacks; otherwise it calls doResumejob directly.
     */
    public void initBackupWifiState() {
        if (mLEGEEDevice.isSupportWifiBackup()) {

            SDKLog.c("12345 mLEGEEDevice.isSupportWifiBackup()");

            bSupportBackupWifi=true;
            if (m_app.isForAddBackupWifi(m_app.bindDeviceBean.devId)) {

                SDKLog.c("12345 isForAddBackupWifi");
                bAddForBackupWifi=true;
                // When adding backup Wi-Fi the existing name is shown and locked, and the saved
                // networks are loaded before the current one is merged in.
                nameText.setText(LEGEE7.getRealDeviceName(m_app.bindDeviceBean));
                nameText.setEnabled(false);
                content2.setText(m_app.getString("A607T03"));
                getSaveWifiList();
                processWifiList();
                updateWifiList();
            } else {
                // For a new device the list starts empty, so it ends up holding only the current
                // network.
                processWifiList();
            }
            saveBackupWifi();
        } else {
            SDKLog.c("12345 mLEGEEDevice.is not SupportWifiBackup()");
            doResumejob();
        }

    }

    public void getBackupWifiList() {

    }
    /**
     * Ordinals are used as Message.what values, so the handler and its senders rely on this order.
     */
    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
    }
    @Override
    public void  onDestroy() {
        Log.d("Nice7", "6666ConnectedLegee7::onDestroy>>");
        super.onDestroy();

        // Stops the device and clears its listeners so no callbacks reach this destroyed activity.
        if (mLEGEEDevice!=null)
        {
            mLEGEEDevice.stopDevice();
            mLEGEEDevice.stopSubscibeDevice();
            mLEGEEDevice.setSubscribe(false);
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);

        }
        Runtime.getRuntime().gc();
        System.gc();

    }
}
