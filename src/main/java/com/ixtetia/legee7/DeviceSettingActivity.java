/*
 * Shows a robot's maintenance state (water tank, dust box and sensor icons with detail dialogs),
 * its firmware version, rename and factory-reset actions, and runs a firmware upgrade over the
 * device link. Status reaches didReceiveData, which parses it under the activity lock and posts
 * UPDATE_UI so updateUI runs on the main thread. An upgrade runs from the update button through
 * CheckUpgradeTask, checkFWVersion, DownloadTask and otaProcess. It then steps through otaPhase:
 * boot-mode request, boot-mode ping, 522-byte data packets paced by device acknowledgements, a
 * checksum frame and a wait for reboot. One single-shot Timer, replaced at every step, guards each
 * phase and reports expiry through otaProcessTimeout.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.SharePreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are shared between threads: packetIndex, packetLength and nOTATimeout are written
 * both on the main thread and by the worker thread started in sendPacket. startOTATimer,
 * cancelOTATimer, didReceiveData and the OTA part of updateUI synchronize on the activity
 * instance.
 */
public class DeviceSettingActivity extends NiceControlModuleBaseActivity {
    Toolbar toolbar;
    /**
     * Views looked up in initView and labelled in initLanguage; the text of tvDeviceVersionNum is
     * also what the update button checks against the placeholder V-.- before it starts anything.
     */
    TextView dailyMaintain, tvDeviceVersion, tvDeviceVersionNum, managerRobot, tvUpdateFW, tvReset, tvRename;
    ImageView  dustig,  sensorid,waterboxig;
    TextView waterboxtx, dusttx, sensortx;
    private GizWifiDevice mDevice;
    TextView toolbar_title;
    /**
     * Plain text decoded from the status byte arrays in updateUI; the first letter of versionData
     * (v, t or b) steers checkFWVersion and needOTA.
     */
    String modelData = "";
    String versionData = "";
    /**
     * Filled from the upgrade info JSON in CheckUpgradeTask.onPostExecute. otaLength, otaCRC32 and
     * otaCheckSum are hexadecimal strings parsed in otaProcess, and checkFWVersion cuts otaVersion
     * down to its digits.
     */
    String otaModel ="";
    String otaVersion="";
    String latestVersion="";
    String otaFileName="";
    String otaLength="";
    String otaCRC32="";
    String otaCheckSum="";
    String otaDate="";
    // OTA phase: 0 enter boot mode, 1 ping boot mode, 2 sending packets, 3 asking offset,
    // 10 waiting for reboot, -99 reboot confirmed, -1 idle
    int otaPhase=-1;
    /**
     * Parsed from otaCheckSum as hexadecimal and sent little-endian in bytes 14 to 17 of the final
     * checksum frame.
     */
    long appcodeChksum = 0;
    int isFileValid = 0;
    /**
     * Set to true on every UPDATE_UI message.
     */
    boolean isResponse=false;
    Boolean isEng=false;
    /**
     * Values 2 and 4 are written to the ota_mcu data point to request and ping boot mode; the _OK
     * values are what the device reports back. processOTAMcuUpdate compares against the literals
     * 0x03 and 0x05, which equal the two _OK constants, and OTA_IDLE (0) serves as the case label
     * for phase 0.
     */
    protected final int OTA_IDLE=0;
    protected final int OTA_ENTER_BOOT_MODE=2;
    protected final int OTA_ENTER_BOOT_MODE_OK=3;
    protected final int OTA_PING_BOOT_MODE=4;
    protected final int OTA_PING_BOOT_MODE_OK=5;
    protected final int OTA_RESULT=6;
    protected final int OTA_RESULT_DONE=7;
    protected final int OTA_RESULT_FAIL=9;
    protected final int OTA_REBOOT=8;
    /**
     * Acknowledgement codes read from data_ota_mcu while packets are being sent in phase 2; every
     * one of them is 128 or above, and processSendPacket chooses the next step from them.
     */
    protected final int OTA_MCU_ACK_DONE=128;
    protected final int OTA_MCU_ACK_NEXT=129;
    protected final int OTA_MCU_ACK_CURRENT=131;
    protected final int OTA_MCU_ACK_PREVIOUS=133;
    protected final int OTA_MCU_ACK_PACKAGE_FAIL=135;
    protected final int OTA_MCU_ACK_CRC_FAIL=137;
    protected final int OTA_MCU_ACK_FLASH_FAIL=138;
    protected final int OTA_MCU_ACK_OFFSET=141;
    protected final int OTA_MCU_RESTART_OTA=143;
    /**
     * Codes compared with data_status_water_tank in updateUI to choose the tank icon; any other
     * value leaves the icon unchanged.
     */
    private static int WATER_TANK_FULL = 0x0;
    private static int WATER_TANK_EMPTY = 0x1;
    private static int WATER_TANK_STUCK = 0x2;
    /**
     * Dust box codes; updateUI maps only NORMAL and FULL to icons, so STUCK and NOHEPA leave the
     * previous icon in place.
     */
    private static int TRASH_CAN_NORMAL = 0x0;
    private static int TRASH_CAN_FULL = 0x1;
    private static int TRASH_CAN_STUCK = 0x2;
    private static int TRASH_CAN_NOHEPA = 0x3;

    /**
     * Spinner for the firmware download; startDownloadFW creates a new one each time and
     * DownloadTask sets it to null when it finishes.
     */
    ProgressDialog mProgressDialog ; // Progress Dialog
    int clickCount = 0;
    /**
     * Transfer state. binFileLength is the verified file size, packetIndexMax the number of
     * 522-byte data packets (ceiling of size/522), packetIndex the next frame sendPacket will
     * build, and allBytes the whole file in memory.
     */
    int binFileLength = 0;
    double packetIndexMax = 0;
    int packetIndex = 0;
    int packetLength = 0;
    byte[] allBytes = null;
    boolean goNext = false;
    boolean doneConfirmed = false;
    boolean online = true;
    boolean popup = false;
    boolean bStartClick = false;
    /**
     * Percentage dialog shown during the packet transfer; created in otaProcess and advanced by
     * TICK_TIME messages through updateProgress.
     */
    NiceProgressDialog otaProgressDialog;
    int nClickCount = 0;
    /**
     * The single pending timeout; startOTATimer replaces it and cancelOTATimer clears it.
     * nOTATimeout is the delay in milliseconds for the next startOTATimer call, so every caller
     * sets it just before starting the timer.
     */
    Timer otaProgressTimer = null;
    int nOTATimeout = 0;
    /**
     * Counts timeout resends in phases 0 and 1; reset to 0 whenever one of those phases starts or
     * the device reconnects in phase 1.
     */
    int nRetryCount = 0;
    boolean bFWUpgradeSuccess = false;
    SharePreference sharePre;
    boolean bCheckSumSended = false;
    /**
     * bAutoOTA is set when the launching intent carries AutoOTA=Y. It skips the robot-status check
     * and the version prompt, and checkFWVersion clears it after one use. bAutoOTAFirstTime makes
     * the automatic click fire at most once per activity.
     */
    boolean bAutoOTA = false;
    boolean bAutoOTAFirstTime = true;
    /**
     * Both are set by updateUI when the reported version starts with b.
     */
    boolean needOTA=false;
    boolean oneTime = true;

    /**
     * Upgrade info object parsed from the downloaded text; its keys are read in
     * CheckUpgradeTask.onPostExecute.
     */
    JSONObject fwUpgradeArray = null;

    /**
     * The pending OTA timeout is cancelled before teardown so it cannot post otaProcessTimeout to
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        cancelOTATimer();
        super.onDestroy();
    }



    /**
     * Setup runs in a fixed order: the layout must exist before initView looks up views, and
     * initEvent and initLanguage use the fields initView assigns. FLAG_KEEP_SCREEN_ON keeps the
     * display on while this window is showing, including during long transfers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is handed to EltadorAppCompatActivity.doRestart and returns before
        // any layout or device setup.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting_page);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initDevice();
        initView();
        initEvent();
        initLanguage();
        sharePre = SharePreference.getInstance(this);
        // Only the exact value Y turns on the automatic upgrade path; a missing extra or any other
        // value leaves it off.
        String sOTAInfo = getIntent().getStringExtra("AutoOTA");
        if (sOTAInfo != null && sOTAInfo.equals("Y") == true) {
            bAutoOTA = true;
        }
    }

    /**
     * bOtaLanMode is captured from mLEGEEDevice.isLAN() when the update button is pressed. In LAN
     * mode the boot-mode ping waits for deviceGotoControlled, and a reboot timeout is reported as
     * a failure. bOTAWaitingGetStatus is set when a remote-mode reboot timeout is taken as success
     * and a status read is requested instead.
     */
    Boolean bOtaLanMode = true;
    Boolean bOTAWaitingGetStatus = false;

    /**
     * Only successful reports are handled. Under the activity lock the map is parsed into the
     * data_ fields and the base class processes it. A reply to sendAskOffsetCommand resumes the
     * transfer straight away. UI work is then posted to mHandler, so it runs on the main thread
     * whichever thread delivered the data.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.d("8888","DeviceSettingActivity::didReceiveData"+dataMap.toString());
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            synchronized (this) {
                getDataFromReceiveDataMap(dataMap);
                super.didReceiveData(result, device, dataMap, sn);
                if (isOTAAskOffsetUserComamndUpdate() == true) {
                    processOTAOffset(data_user_command);
                }
                mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            }
        }
    }

    /**
     * Reads a 32-bit little-endian byte offset from bytes 2 to 5 and turns it into a packet index
     * by dividing by 522, then resumes sending in phase 2. The pending timeout is cancelled first
     * because sendPacket starts a fresh 30 s one.
     */
    public void processOTAOffset(byte[] data) {
        int localOffset;
        Log.d("8888"," processOTAOffset ="+otaPhase);
        cancelOTATimer();
        localOffset= data[0x02]&0x0FF;
        localOffset+= (data[0x03]&0x0FF)<<8;
        localOffset+= (data[0x04]&0x0FF)<<16;
        localOffset+= (data[0x05]&0x0FF)<<24;
        // Example: bytes 2 to 5 of 0x14 0x04 0x00 0x00 give offset 1044, so packetIndex becomes 2
        // and sending restarts at the third packet. An offset that is not a multiple of 522 rounds
        // down to the packet containing it.
        packetIndex = localOffset/522;
        otaPhase =2;
        sendPacket();
        Log.d("8888"," processOTAOffset ="+otaPhase+ "packetIndex= "+packetIndex );
    }

    /**
     * Fetches the upgrade info text on a background thread and parses it on the main thread, with
     * progressDialog shown for the duration. On success the parsed fields feed checkFWVersion; a
     * network failure or a missing JSON key shows an error dialog instead.
     */
    private class CheckUpgradeTask extends AsyncTask<String, Void, Boolean> {
        int errType;
        String sJsonTxt;
        @Override protected void onPreExecute() {
            errType = 0;
            sJsonTxt = "";
            progressDialog.show();
        }

        @Override protected Boolean doInBackground(String... urlStr) {
            BufferedReader in = null;
            try {
                // setFollowRedirects is a static setting, so it turns off redirect following for
                // every HttpURLConnection in the process, not only this request.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(urlStr[0]);
                in = new BufferedReader(new InputStreamReader(url.openStream()));
                String inputLine;
                StringBuilder sBuf = new StringBuilder();
                // A newline is appended to each line, so the text keeps its line breaks when it
                // reaches the JSON parser.
                while( (inputLine = in.readLine()) != null )
                    sBuf.append(inputLine + "\n");
                in.close();
                sJsonTxt = sBuf.toString();
                return true;
            } catch(Exception e) {
                errType = R.string.fw_upgrade_info_err;
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e1) {
                }
            }
            return false;
        }

        @Override protected void onPostExecute(Boolean result) {
            progressDialog.hide();
            if (result== true) {
                try {
                    // All seven keys are required: getString throws JSONException for any missing
                    // key, which leads to the error dialog and skips checkFWVersion.
                    fwUpgradeArray = new JSONObject(sJsonTxt);
                    otaModel=fwUpgradeArray.getString("Model");
                    otaVersion=fwUpgradeArray.getString("Version");
                    otaDate = fwUpgradeArray.getString("Date");
                    otaLength=fwUpgradeArray.getString("Length");
                    otaCRC32=fwUpgradeArray.getString("CRC32");
                    otaCheckSum=fwUpgradeArray.getString("Chksum");
                    otaFileName=fwUpgradeArray.getString("Filename");
                    checkFWVersion();
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    showOTAError(m_app.getString("A5-300A27"));
                }
            }
            else
            {
		        // The dialog is shown before its window content is replaced, because AlertDialog
		        // installs its own layout when first shown and would overwrite an earlier
		        // setContentView. The EditText given to the builder is dropped by that
		        // replacement. MATCH_PARENT width and a transparent background let the custom
		        // layout draw its own frame.
		        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
        	    dialog.show();
	            Window window = dialog.getWindow();
        	    window.setContentView(R.layout.alert_msg);
	            WindowManager.LayoutParams lp = window.getAttributes();
	            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			    window.setAttributes(lp);
	    		window.setBackgroundDrawableResource(android.R.color.transparent);
            	TextView err_message = (TextView) window.findViewById(R.id.err_message);
    	        err_message.setText(m_app.getString("A5-300A27"));

	        	LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
                llok.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    if (dialog.isShowing() == true)
	                    {
	                        dialog.cancel();
	                    }
	                }
                });
            }
        }

        /**
         * Splits one key:value line and stores the value in the matching ota field; keys match
         * without regard to case or surrounding spaces. Only the text between the first and second
         * colon is kept, unknown keys are ignored, and a line without a colon throws
         * ArrayIndexOutOfBoundsException.
         */
        void parseInfo(String s) {
            String arr[] = s.split(":");
            String key = arr[0];
            String value = arr[1];
            switch (key.trim().toLowerCase()) {
                case "model":
                    otaModel = arr[1].trim();
                    break;
                case "version":
                    otaVersion = arr[1].trim();
                    break;
                case "date":
                    otaDate = arr[1].trim();
                    break;
                case "length":
                    otaLength = arr[1].trim();
                    break;
                case "crc32":
                    otaCRC32 = arr[1].trim();
                    break;
                case "chksum":
                    otaCheckSum = arr[1].trim();
                    break;
                case "filename":
                    otaFileName = arr[1].trim();
                    break;
            }
        }
    }

    /**
     * Closes the progress dialog when the device can be controlled; otherwise shows a short toast
     * and closes this screen.
     */
    private Runnable mRunnable = new Runnable() {

        public void run() {

            if (isDeviceCanBeControlled()) {
                progressDialog.cancel();
            } else {
                toastDeviceNoReadyAndExit();
            }
        }
    };

    /**
     * Delegates to the base class readiness check with no extra conditions.
     */
    private boolean isDeviceCanBeControlled() {
        return isDeviceReady();
    }

    private void toastDeviceNoReadyAndExit() {
        Toast.makeText(this, getText(R.string.noreaction), Toast.LENGTH_SHORT).show();
        finish();
    }




    /**
     * Every resume restarts the base-class view-state sequence at Check_Device_Network_Status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        view_state = NiceControlModuleBaseActivity.Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    /**
     * When the device becomes controllable during an upgrade, phase 1 sends the boot-mode ping
     * with a fresh retry count, because in LAN mode processOTAMcuUpdate waits for this reconnect
     * instead of pinging. Phase 10 treats the reconnect as the finished reboot: the phase becomes
     * -99 and a status read is requested, and the resulting report shows the success message.
     * Every other phase ignores the call.
     */
    protected void deviceGotoControlled(LEGEE nowLegee) {
        Log.d("8888", " deviceGotoControlled");
        if (otaPhase==1) {
            Log.d("8888", " deviceGotoControlled::sendPingDeviceEnterBootMode otaPhase="+otaPhase);
            cancelOTATimer();
            nRetryCount = 0;
            sendPingDeviceEnterBootMode();
        }
        else if (otaPhase == 10)
        {
            hideProgress();
            cancelOTATimer();
            otaPhase = -99;
            view_state = NiceControlModuleBaseActivity.Control_View_State.Get_Device_Status;
            processViewState();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and removes the activities
     * above it instead of stacking a new copy; this screen is then finished.
     */
    protected void backMainPage()
    {
        Log.d("8888", " backMainPage");
        Intent intent = new Intent(DeviceSettingActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Refreshes the UI for the current device state, then shows the disconnect dialog with no
     * extra action.
     */
    protected void processDevicDisconnect() {
            updateUIByDevice();
            showDisconnectDialog(null);
    }

    /**
     * Replaces any pending timeout with a new single-shot Timer that fires after nOTATimeout
     * milliseconds. The timer thread only posts to the main looper, so otaProcessTimeout runs on
     * the UI thread. The delay is read when the timer is scheduled, so nOTATimeout must be set
     * before the call.
     */
    public void startOTATimer() {
        synchronized (this) {
            Log.d("8888", " startOTATimer");
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
                Log.d("8888", " startOTATimer !=null"+nOTATimeout);
            }
            else
            {
                Log.d("8888", " startOTATimer ==null"+nOTATimeout);
            }
            otaProgressTimer = new Timer();
            otaProgressTimer.schedule(new TimerTask() {
                public void run() {
                    Log.d("8888", "startOTATimer on timeout");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            otaProcessTimeout();
                        }
                    });
                }
            }, nOTATimeout);
        }
    }

    /**
     * Cancelling under the same lock as startOTATimer keeps a start and a cancel from
     * interleaving; calling it with no timer pending does nothing.
     */
    public void cancelOTATimer() {
        Log.d("8888", " cancelOTATimer");
        synchronized (this) {
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
            }
        }
    }

    /**
     * Phase 0 step: writes OTA_ENTER_BOOT_MODE to ota_mcu and allows 3 s for the 0x03 reply; on
     * expiry otaProcessTimeout sends it again.
     */
    public void sendDeviceEnterBootMode() {
        Log.d("8888", " sendDeviceEnterBootMode");
        sendCommand("ota_mcu", OTA_ENTER_BOOT_MODE);
        nOTATimeout = 3000;
        startOTATimer();
    }

    /**
     * Phase 1 step: writes OTA_PING_BOOT_MODE and allows 6 s for the 0x05 reply that means the
     * device is ready in boot mode.
     */
    public void sendPingDeviceEnterBootMode() {
        Log.d("8888", " sendPingDeviceEnterBootMode");
        sendCommand("ota_mcu", OTA_PING_BOOT_MODE);
        nOTATimeout = 6000;
        startOTATimer();
    }

    /**
     * Phases 0 and 1 resend their command while nRetryCount is below 6, so there are at most six
     * resends before processOTADeviceTimeout gives up. Phases 2 and 3 fail at the first timeout.
     * In phase 10 the reboot did not report back in time: LAN mode reports failure, while remote
     * mode moves to -99 and requests status, so a later report still ends in the success message.
     * Phases -1 and -99 do nothing.
     */
    public void otaProcessTimeout() {
        Log.d("8888", " otaProcessTimeout otaPhase="+otaPhase);
        switch (otaPhase)
        {
            case 1:
                if (nRetryCount<6) {
                    nRetryCount++;
                    sendPingDeviceEnterBootMode();
                }
                else
                    processOTADeviceTimeout();
                break;
            case 0:
                if (nRetryCount<6) {
                    nRetryCount++;
                    sendDeviceEnterBootMode();
                }
                else {
                    processOTADeviceTimeout();
                }
                break;
            case 3:
            case 2:
                processOTADeviceTimeout();
                break;
            case 10:
                hideProgress();
                if (bOtaLanMode == true) {
                    showRebootFail();
                }
                else
                {
                    bOTAWaitingGetStatus = true;
                    otaPhase = -99;
                    view_state = NiceControlModuleBaseActivity.Control_View_State.Get_Device_Status;
                    mHandler.sendEmptyMessage(handler_key.PROCESS_VIEW_STATE.ordinal());
                }
                break;
        }

    }

    /**
     * Ends the upgrade by returning to phase -1 and posts OTA_DEVICE_NOT_RESPONSE, so the progress
     * dialog is closed and the error is shown on the main thread.
     */
    public void processOTADeviceTimeout() {
        Log.d("8888", " processOTADeviceTimeout otaPhase="+otaPhase);
        otaPhase = -1;
        mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
    }

    /**
     * Closes the transfer dialog, marks the transfer as successful and waits for the reboot in
     * phase 10 with a 21 s timeout and a 20 s wait message. The ACK_DONE branch of
     * processSendPacket does the same work inline with 31 s and 35 s.
     */
    protected void startWaitReboot() {
        otaProgressDialog.dismiss();
        otaPhase = 10;
        nOTATimeout = 21000;
        bFWUpgradeSuccess = true;
        startOTATimer();
        showProgress("等待機器人重新開機,請稍候....",20000);
    }

    /**
     * Chooses the timeout message by phase (boot-mode entry for phase 1, reboot otherwise), shows
     * it, then returns the upgrade to idle.
     */
    protected void showRebootFail() {
        Log.d("8888", " showRebootFail");
        String sErrMsg;
        if(otaPhase == 1)
            sErrMsg = "進入Bootmode逾時";
        else
            sErrMsg = "重新開機逾時";
        showFailMsg(sErrMsg);
        otaPhase = -1;
    }
    /**
     * Shared one-button error dialog that shows msg; it is used for validation, timeout and
     * precondition errors across the upgrade flow.
     */
    public void showOTAError(String msg)
    {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(msg);

        LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing() == true)
                {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Fixed-message dialog shown when the device reports a CRC, flash or packet failure.
     */
    protected void showUpgradeFail() {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-300A38"));

        LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
    /**
     * Confirm dialog whose OK starts the transfer from the file already downloaded under
     * otaFileName. The transparent background is applied only below Android M, so newer versions
     * keep the default window background.
     */
    protected void showUpgradeSelectDialog()
    {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_select_layout);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        TextView title = (TextView) window.findViewById(R.id.message);
        title.setText(m_app.getString("A5-300A30"));
        LinearLayout llno =  (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llok =  (LinearLayout) window.findViewById(R.id.llSure);
        llno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                otaProcess(otaFileName);
            }
        });
    }

    /**
     * Downloads the firmware into the app's files directory under otaFileName while holding a
     * partial wake lock, and starts otaProcess when the download succeeds. doInBackground returns
     * null only on success; any other result shows the error dialog.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        public DownloadTask(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Error";
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                // An existing file with the same name is overwritten, so otaProcess reads this
                // download rather than an older copy.
                File appFolder = new File(getFilesDir(), otaFileName);
                output = new FileOutputStream(appFolder);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        // Returning here leaves the partially written file in place; the finally
                        // block still closes both streams.
                        input.close();
                        return "Cancel";
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();

            } catch (Exception e) {

                // The exception text becomes the result, and onPostExecute only tests whether it
                // is null.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            // null is the success signal that onPostExecute checks.
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The wake lock taken in onPreExecute is released on every outcome, and the dialog
            // reference is cleared so the next download builds a new one.
            mWakeLock.release();
            mProgressDialog.dismiss();
            mProgressDialog = null ;
            if (result!=null) {
		        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
        	    dialog.show();
	            Window window = dialog.getWindow();
        	    window.setContentView(R.layout.alert_msg);
	            WindowManager.LayoutParams lp = window.getAttributes();
	            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			    window.setAttributes(lp);
	    		window.setBackgroundDrawableResource(android.R.color.transparent);
            	TextView err_message = (TextView) window.findViewById(R.id.err_message);
    	        err_message.setText(m_app.getString("A5-300A27"));

	        	LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
                llok.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    dialog.cancel();
	                }
                });
            } else {
                otaProcess(otaFileName);
            }
        }
    }

    /**
     * Compares versions as integers formed by deleting the dots. A device version starting with v
     * or t drops that letter, and any other device version counts as 1.0.0; the server version
     * always drops its first character. Example: device V1.2.3 gives 123 and server V1.3.0 gives
     * 130, so the upgrade prompt appears. Equal numbers show the up-to-date message, and a lower
     * server number shows nothing. Multi-digit parts shift the weight, e.g. 1.10.0 becomes 1100.
     */
    protected void checkFWVersion() {
        String firmwareVersion;
        // A missing or empty device version is treated as V1.0.0, which also keeps the substring
        // calls below from failing.
        if (versionData==null) {
            versionData = "V1.0.0";
        }
        if (versionData.equals("")) {
            versionData = "V1.0.0";
        }
        if (versionData.substring(0, 1).toLowerCase().equals("v") || versionData.substring(0, 1).toLowerCase().equals("t"))
            firmwareVersion = versionData.substring(1);
        else
            firmwareVersion = "1.0.0";
        firmwareVersion = firmwareVersion.replace(".", "");
        otaVersion = otaVersion.substring(1);
        otaVersion = otaVersion.replace(".", "");
        int newVersion = Integer.parseInt(otaVersion);
        int oldVersion = Integer.parseInt(firmwareVersion);
        // Automatic mode downloads straight away without a prompt and clears the flag, so later
        // checks on this screen ask again.
        if (bAutoOTA)
        {
            bAutoOTA = false;
            startDownloadFW();
        }
        else {
            // A device running a t-prefixed build is upgraded without asking whenever this phone
            // is not in firmware test mode for that MAC, whatever the version numbers are.
            if (m_app.isFWTestMode(mLEGEEDevice.macAddress) == false && versionData.substring(0, 1).toLowerCase().equals("t"))
                startDownloadFW();
            else if (newVersion == oldVersion)
                showDeviceFWisNew();
            else if (newVersion > oldVersion)
                showAskUpgradeNewFW();
        }
    }

    /**
     * Confirm dialog for a newer server version; OK starts the download and the other button only
     * closes the dialog.
     */
    protected void showAskUpgradeNewFW() {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-300A30"));
        LinearLayout llno =  (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llok =  (LinearLayout) window.findViewById(R.id.llSure);

        llno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startDownloadFW();
            }
        });
    }

    /**
     * One-button dialog telling the user the installed firmware matches the server version.
     */
    protected void showDeviceFWisNew() {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView err_message = (TextView) window.findViewById(R.id.message);
        err_message.setText(m_app.getString("A5-300A28"));
        LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * The spinner is only configured here; DownloadTask.onPreExecute shows it. The download
     * address is the fw_upgrade_url resource with otaFileName appended.
     */
    protected void startDownloadFW() {
        mProgressDialog = new ProgressDialog(DeviceSettingActivity.this);
        mProgressDialog.setMessage(m_app.getString("A5-300A26"));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(true);
        String sDownload = getResources().getString(R.string.fw_upgrade_url)+otaFileName;
        new DownloadTask(DeviceSettingActivity.this).execute(sDownload);
    }
    /**
     * Reads the downloaded file fully into allBytes, checks its size against otaLength and its
     * CRC32 against otaCRC32 (both hexadecimal), and only then starts phase 0. Example: a Length
     * of 44C means 1100 bytes, giving packetIndexMax = ceil(1100/522) = 3. A mismatch in either
     * check closes the progress dialog and shows the failure message without contacting the
     * device.
     */
    private void otaProcess(String otaFileName) {
        try {
            m_app.bDoOTA = true;
            File appFolder = new File(getFilesDir(), otaFileName);
            InputStream is = new FileInputStream(appFolder);
            otaProgressDialog = new NiceProgressDialog(DeviceSettingActivity.this);
            otaProgressDialog.setMessage(m_app.getString("A5-300A35"));
            otaProgressDialog.setMax(100);
            otaProgressDialog.show();
            otaProgressDialog.setCancelable(false);
            // The buffer is sized from the file length and filled by one read call.
            allBytes = new byte[(int) appFolder.length()] ;
            try {
                is.read(allBytes);
            } finally {
                is.close();
            }
            binFileLength = allBytes.length;
            packetIndexMax=Math.ceil(allBytes.length/522.0);
            packetIndexMax=Math.round(packetIndexMax);
            if ( Integer.parseInt(otaLength,16) != binFileLength) {
                otaProgressDialog.dismiss();
                showOTAError(m_app.getString("A5-300A38"));
                return;
            }
            long crcInFile= Long.parseLong(otaCRC32,16);
            Checksum checksum = new CRC32();
            checksum.update(allBytes, 0, allBytes.length);
            long crcInArray = checksum.getValue();
            if (crcInFile != crcInArray
                    )
            {
                Log.d("UpgradeFW","Wrong CRC32");
                otaProgressDialog.dismiss();
                showOTAError(m_app.getString("A5-300A38"));
                return;
            }
            // A malformed otaCheckSum is caught and logged here, and in that case boot mode is
            // never requested.
            try {
                appcodeChksum = Long.parseLong(otaCheckSum,16);
                isFileValid = 0x01;
                // Upgrade state is reset (phase 0, retries, success and checksum flags) and the
                // heartbeat is stopped before the first boot-mode request, so the device's replies
                // are read against a fresh start.
                otaPhase = 0;
                nRetryCount = 0;
                bFWUpgradeSuccess = false;
                bCheckSumSended = false;
                stopHeartbeat();
                sendDeviceEnterBootMode();
            }
            catch (Exception e)
            {
                Log.d("Excetption in UpgradeFW","exception="+e.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Percentage of data packets sent, computed as packetIndex*100/packetIndexMax and truncated;
     * example: 2 of 3 packets gives 66.
     */
    protected void updateProgress() {
        int value = (int)((packetIndex*100)/packetIndexMax);
        otaProgressDialog.setProgress(value);
    }

    /**
     * One-button dialog shown through FW_UPGRADE_SUCCESS once the device reports status after its
     * reboot.
     */
    protected void showFWUpgradeSuccess() {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView err_message = (TextView) window.findViewById(R.id.message);
        err_message.setText(m_app.getString("A5-300A36"));
        LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Runs on the main thread for each UPDATE_UI. The OTA status is handled first under the
     * activity lock. Then the model and version bytes are turned into text and the icons are
     * updated. When the base-class view state is Get_Device_Status, the progress indicator is
     * hidden and the sequence moves on: Do_Main_Job for the first automatic upgrade,
     * Check_Device_Owner otherwise.
     */
    private void updateUI() {
        synchronized (this) {
            if (isOTAMcuUpdate() == true) {
                processOTAMcuUpdate();
            }
        }
        if (data_status_model != null) {
            // Bytes become a hex string, the hex string is split, and the pairs are converted to
            // ASCII text.
            modelData = Utilities.hexToASCII(HexStrUtils.splitBytesString(HexStrUtils.bytesToHexString(data_status_model)));
        }
        if (data_status_version != null) {
            versionData = Utilities.hexToASCII(HexStrUtils.splitBytesString(HexStrUtils.bytesToHexString(data_status_version)));
        }

        // The empty check keeps substring from failing on a blank version.
        if (versionData!=null && !versionData.equals("") && versionData.substring(0, 1).toLowerCase().equals("b")) {
            needOTA = true;
            oneTime = true;
        }

        // A true health flag selects the failure icon, matching the failure dialog in
        // showSensorSate.
        if (data_status_sensor_health == true)
            sensorid.setImageResource(R.drawable.map_remind_icon_sensor_fail);
        else
            sensorid.setImageResource(R.drawable.map_remind_icon_sensor_ok);

        // Only the three tank codes change the icon; any other value keeps the current one.
        if (data_status_water_tank == WATER_TANK_FULL) {
            waterboxig.setImageResource(R.drawable.map_remind_icon_water_ok);

        }
       else if (data_status_water_tank == WATER_TANK_EMPTY) {
            waterboxig.setImageResource(R.drawable.map_remind_icon_water_empty);
        }

        else if (data_status_water_tank == WATER_TANK_STUCK) {
            waterboxig.setImageResource(R.drawable.map_remind_icon_water_fail);
        }


        // Only NORMAL and FULL have icons here, while showDustBoxSate treats every value except
        // FULL as normal.
        if (data_status_trash_can == TRASH_CAN_NORMAL)
            dustig.setImageResource(R.drawable.map_remind_icon_dustbox_normal);
        else if (data_status_trash_can == TRASH_CAN_FULL)
            dustig.setImageResource(R.drawable.map_remind_icon_dustbox_full);

        // The update button compares this text with V-.- before it allows an upgrade.
        tvDeviceVersionNum.setText(versionData);

        if (view_state == NiceControlModuleBaseActivity.Control_View_State.Get_Device_Status) {
            hideProgress();
            if (bAutoOTA == true && bAutoOTAFirstTime == true)
                view_state = NiceControlModuleBaseActivity.Control_View_State.Do_Main_Job;
            else
                view_state = NiceControlModuleBaseActivity.Control_View_State.Check_Device_Owner;
            processViewState();
        }

    }

    /**
     * Hook for the Do_Main_Job view state. It fires the automatic upgrade once by posting
     * AUTO_OTA, which clicks the update button on the main thread.
     */
    @Override
    public void doMainJob() {
        if (bAutoOTA == true && bAutoOTAFirstTime == true) {
            bAutoOTAFirstTime = false;
            mHandler.sendEmptyMessage(handler_key.AUTO_OTA.ordinal());
        }
    }


    /**
     * Boot mode is confirmed (0x05): retries are cleared, phase 2 begins and the packet at
     * packetIndex is sent; that send starts its own 30 s timeout.
     */
    protected void deviceReadyInBootMode() {
        cancelOTATimer();
        nRetryCount = 0;
        otaPhase = 2;
        sendPacket();
        goNext = false;
    }

    /**
     * Interprets each data_ota_mcu report by phase. Phases 3 and 10 do not react here: the offset
     * reply arrives through didReceiveData, and the reboot is detected by deviceGotoControlled or
     * the timer.
     */
    protected void processOTAMcuUpdate() {
        Log.d("upateUI","data_ota_mcu="+data_ota_mcu);

        switch (otaPhase)
        {
            case OTA_IDLE:
                // 0x03 means boot-mode entry was accepted. Phase 1 gets a 20 s window. In remote
                // mode the ping goes out now; in LAN mode deviceGotoControlled sends it once the
                // device reconnects.
                if (data_ota_mcu == 0x03) {
                    cancelOTATimer();
                    otaPhase = 1;
                    nOTATimeout = 20000;
                    startOTATimer();
                    if (bOtaLanMode == false) {
                        sendPingDeviceEnterBootMode();
                    }
                }
                // 0x05 while still in phase 0 means the device is already in boot mode, so the
                // ping step is skipped.
                if (data_ota_mcu== 0x05) {
                    deviceReadyInBootMode();
                }
                break;
            case 1:
                if (data_ota_mcu== 0x05) {
                    deviceReadyInBootMode();
                }
                break;
            case 2:
                // In phase 2 every status except 0x01 cancels the timeout and is handled as a
                // packet acknowledgement; each resend in processSendPacket starts a new timeout.
                if (data_ota_mcu != 0x01) {
                    cancelOTATimer();
                    processSendPacket();
                }
                break;
            // The first status report after a confirmed reboot ends the upgrade and shows the
            // success dialog.
            case -99:
                otaPhase = -1;
                mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
                break;
        }
    }
    /**
     * Asks the device for its resume offset with a fixed user command and allows 45 s; the reply
     * goes through didReceiveData into processOTAOffset.
     */
    public void sendAskOffsetCommand() {
        nOTATimeout = 45000;
        startOTATimer();
        mLEGEEDevice.sendUserCommand("3F77");
    }
    /**
     * sendPacket has already advanced packetIndex past the frame it last sent, so NEXT sends
     * packetIndex as it is, CURRENT steps back one and PREVIOUS steps back two. Example: after
     * packet 5 goes out packetIndex is 6, so NEXT sends 6, CURRENT resends 5 and PREVIOUS resends
     * 4.
     */
    protected void processSendPacket() {
        switch (data_ota_mcu) {

            case OTA_MCU_ACK_NEXT:
                Log.d("8888","OTA_MCU_ACK_NEXT Resend for next packet"+data_ota_mcu);
                sendPacket();
                goNext = false;
            break;
            case OTA_MCU_ACK_PREVIOUS:
                Log.d("8888","OTA_MCU_ACK_PREVIOUS Resend Resend previouse packet"+data_ota_mcu);
                packetIndex=packetIndex-2;
                sendPacket();
                goNext = false;
                break;
            case OTA_MCU_ACK_CURRENT:
                Log.d("8888","OTA_MCU_ACK_CURRENT Resend current packet"+data_ota_mcu);
                packetIndex=packetIndex-1;
                sendPacket();
                goNext = false;
                break;
            // The device asked to start over: the transfer rewinds to packet 0 and goes back to
            // the phase 1 boot-mode ping with a 20 s window.
            case OTA_MCU_RESTART_OTA:
                Log.d("8888","OTA_MCU_RESTART_OTA");
                cancelOTATimer();
                packetIndex=0;
                otaPhase = 1;
                nOTATimeout = 20000;
                startOTATimer();
                sendPingDeviceEnterBootMode();
                break;
            // Phase 3 waits for the device to report where to resume; processOTAOffset moves back
            // to phase 2.
            case OTA_MCU_ACK_OFFSET:
                otaPhase =3;
                sendAskOffsetCommand();
                break;
            // The device accepted the checksum frame; the app now waits up to 31 s for the reboot,
            // with a 35 s wait message.
            case OTA_MCU_ACK_DONE:
                Log.d("8888","OTA_MCU_ACK_DONE "+data_ota_mcu);
                otaProgressDialog.dismiss();
                otaPhase = 10;
                nOTATimeout = 31000;
                bFWUpgradeSuccess = true;
                startOTATimer();
                showProgress("等待機器人重新開機,請稍候....",35000);
                break;
            // Device-side failures end the transfer in phase 10 with the success flag cleared; the
            // timeout was already cancelled in processOTAMcuUpdate and none is started here.
            case OTA_MCU_ACK_CRC_FAIL:
            case OTA_MCU_ACK_FLASH_FAIL:
            case OTA_MCU_ACK_PACKAGE_FAIL:
                otaPhase = 10;
                bFWUpgradeSuccess = false;
                otaProgressDialog.dismiss();
                showUpgradeFail();
                break;
        }
    }
    /**
     * Builds and sends one frame on a new worker thread. An index below packetIndexMax produces a
     * data frame: 0x7C, the low byte of the index, a 16-bit little-endian length, then up to 522
     * bytes of the file. Any index at or beyond the maximum produces the 18-byte checksum frame
     * instead. Each call advances packetIndex, posts TICK_TIME for the progress bar and restarts a
     * 30 s timeout.
     */
    private void sendPacket() {
        new Thread(new Runnable() {
            public void run() {
                if (packetIndex<packetIndexMax) {
                    try {
                        if (packetIndex == 208)
                            Log.d("XX", "XX");
                        Log.d("8888", "packetIndex=" + packetIndex);
                        // Wall-clock time is logged at the first and last data packets.
                        if (packetIndex==0 || packetIndex==packetIndexMax-1) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Date currentTime = new Date();
                            Log.d("SendPacket", "start time=" + sdf.format(currentTime));
                        }
                        // Example: a 1100-byte file sends 522, 522 and 56 bytes for indexes 0, 1
                        // and 2; a length of 522 is encoded as 0x0A 0x02 and 56 as 0x38 0x00.
                        packetLength = binFileLength - (packetIndex*522);
                        if (packetLength > 522)
                            packetLength = 522;
                        byte data[] = new byte[4 + packetLength];
                        data[0] = 0x7C;
                        // The index byte wraps every 256 packets, so packet 300 is sent as 44.
                        data[1] = (byte) (packetIndex % 256);
                        data[2] = (byte) (packetLength % 256);
                        data[3] = (byte) (packetLength / 256);
                        System.arraycopy(allBytes, packetIndex * 522, data, 4, packetLength);
                        packetIndex++;
                        sendBinaryCommand(data);
                    } catch (Exception e) {
                        Log.d("GG", "GG=");
                    }

                } else {
                    Log.d("8888","send checksum ="+packetIndex);
                    // Checksum frame with a 14-byte payload: bytes 4 to 7 hold the CRC32 of bytes
                    // 8 to 17, bytes 8 and 9 repeat the length 14, bytes 10 to 13 are 0xFF, and
                    // bytes 14 to 17 hold appcodeChksum, all little-endian. Its index byte equals
                    // packetIndexMax after a full run.
                    packetLength = 14;
                    byte data[] = new byte[4 +packetLength];
                    data[0] = 0x7C;
                    data[1] = (byte)(packetIndex%256);
                    data[2] = (byte)(packetLength%256);
                    data[3] = (byte)(packetLength/256);
                    data[8] = (byte)(packetLength%256);
                    data[9] = (byte)((packetLength/256)%256);
                    data[10] = (byte)0xFF;
                    data[11] = (byte)0xFF;
                    data[12] = (byte)0xFF;
                    data[13] = (byte)0xFF;
                    data[14] = (byte)(appcodeChksum&0x0FF);
                    data[15] = (byte)((appcodeChksum&0x00000000000FF00) / 256);
                    data[16] = (byte)((appcodeChksum&0x00000000000FF0000) / 65536);
                    data[17] = (byte)((appcodeChksum&0x00000000FF000000) / 16777216);
                    // The CRC is taken over bytes 8 to 17 only after they are filled, so it must
                    // stay after those assignments.
                    Checksum checksum = new CRC32();
                    checksum.update(data, 8, 10);
                    long longVal = checksum.getValue();
                    data[4] = (byte)(longVal&0x0FF);
                    data[5] = (byte)((longVal&0x00000000000FF00) / 256);
                    data[6] = (byte)((longVal&0x00000000000FF0000) / 65536);
                    data[7] = (byte)((longVal&0x00000000FF000000) / 16777216);

                    packetIndex++;
                    sendBinaryCommand(data);
                    bCheckSumSended = true;
                }
                // The timeout is restarted from this worker thread; startOTATimer takes the
                // activity lock, and the timer still reports on the main looper.
                mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
                nOTATimeout = 30000;
                startOTATimer();
            }
        }).start();
    }

    /**
     * Every label comes from m_app by key, so the text follows the app's language setting rather
     * than the layout resources.
     */
    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-300C01"));
        dailyMaintain.setText(m_app.getString("A5-300C02"));
        waterboxtx.setText(m_app.getString("A5-300T03"));
        dusttx.setText(m_app.getString("A5-300T08"));
        sensortx.setText(m_app.getString("A5-300T13"));
        managerRobot.setText(m_app.getString("A5-300C23"));
        tvDeviceVersion.setText(m_app.getString("A5-300T24"));
        tvUpdateFW.setText(m_app.getString("A5-300T25"));
        tvReset.setText(m_app.getString("A5-300T41"));
        tvRename.setText(m_app.getString("A5-300T40"));
    }

    /**
     * setSupportActionBar must run before getSupportActionBar, which is used to hide the default
     * title in favour of toolbar_title.
     */
    private void initView() {
        dailyMaintain = (TextView) findViewById(R.id.dailyMaintain);
        tvDeviceVersion = (TextView) findViewById(R.id.version);
        tvDeviceVersionNum = (TextView) findViewById(R.id.versionNum);
        managerRobot = (TextView) findViewById(R.id.managerRobot);
        tvUpdateFW = (TextView) findViewById(R.id.update);
        tvReset = (TextView) findViewById(R.id.reset);
        tvRename =(TextView) findViewById(R.id.tvRename);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        waterboxig = (ImageView) findViewById(R.id.waterbox);
        dustig = (ImageView) findViewById(R.id.dust);
        sensorid = (ImageView) findViewById(R.id.sensor);
        waterboxtx = (TextView) findViewById(R.id.waterboxtx);
        dusttx = (TextView) findViewById(R.id.dusttx);
        sensortx = (TextView) findViewById(R.id.sensortx);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
    }


    /**
     * The rename, reset and update buttons share lastClickTime, so any two taps on them less than
     * 1000 ms apart count once. online records readiness at setup time only.
     */
    private void initEvent() {

        online = isDeviceCanBeControlled();

        tvUpdateFW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("8888", "perform click!!!");
                    // The placeholder version text blocks an upgrade, because checkFWVersion needs
                    // a real version to compare.
                    if (tvDeviceVersionNum.getText().toString().equals("V-.-")) {
                        showOTAError(m_app.getString("A5-300A39"));
                        return;
                    }
                    // The connection mode is captured at each press; the phase logic relies on
                    // this value for the rest of the upgrade.
                    bOtaLanMode = mLEGEEDevice.isLAN();
                    // A manual upgrade is refused while data_status_robot_status is 4 and
                    // data_status_work_state is not 5; the automatic path skips this check.
                    if (bAutoOTA == false && data_status_robot_status == 4 && data_status_work_state != 5) {
                        showOTAError(m_app.getString("A5-300A33"));
                    } else {
                        // Transfer state from an earlier attempt is cleared before the info
                        // request, so a repeated upgrade starts from packet 0.
                        binFileLength = 0;
                        packetIndexMax = 0;
                        packetIndex = 0;
                        packetLength = 0;
                        allBytes = null;
                        goNext = false;
                        doneConfirmed = false;
                        bOTAWaitingGetStatus = false;
                        // The info file is chosen by whether this phone is in firmware test mode
                        // for the device's MAC.
                        String firmwareUrl = "https://updates.example/legee_document/"
                                +((m_app.isFWTestMode(mLEGEEDevice.macAddress) == false) ? "legee688_ota_info.txt" : "legee688_ota_info_test.txt");
                        new CheckUpgradeTask().execute(firmwareUrl);
                    }
                }
            }
        });
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("8888", "perform click!!!");
                    showResetDefaultConfirm();
                }

            }
        });

        tvRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("8888", "perform click!!!");
                    showRename();
                }
            }
        });
        waterboxtx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaterBoxSate();
            }
        });
        waterboxig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaterBoxSate();
            }
        });
        dusttx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDustBoxSate();
            }
        });
        dustig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDustBoxSate();
            }
        });
        sensortx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSensorSate();
            }
        });
        sensorid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSensorSate();
            }
        });

        // The toolbar's navigation button closes this screen with no extra cleanup beyond
        // onDestroy.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows a 1 s progress message and sends the sensor-cleaned command; no reply is awaited here.
     */
    public void sendCleanSensorCommand() {
        showProgress("傳送已清潔感應器命令,請稍候....",1000);
        cleanSensorCommand();
    }

    /**
     * Rename dialog prefilled with the current name. An empty name or one that m_app.isNameExist
     * reports for this MAC keeps the dialog open with a message; any other name is saved through
     * mLEGEEDevice.setName and closes it.
     */
    public void showRename()
    {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        popup = true;
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView) window.findViewById(R.id.tvName);
        final TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);       //名称不可为空
        final EditText nameText = (EditText) window.findViewById(R.id.name_edit);

        title.setText(m_app.getString("A5-300A46"));
        nameText.setText(mLEGEEDevice.getName());

        LinearLayout llno =  (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llok =  (LinearLayout) window.findViewById(R.id.llSure);


        llno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName=nameText.getText().toString();
                if (newName.length() == 0) {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                } else if (m_app.isNameExist(newName, mLEGEEDevice.getMacAddress())){
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                } else {
                    mLEGEEDevice.setName(newName);
                    if (dialog.isShowing() == true) {
                        dialog.cancel();
                    }
                }
            }
        });



    }

    //重置出廠默認
    public void showResetDefaultConfirm()
    {
        // Confirm dialog for the factory reset; OK sends mode_reset_default and shows a toast at
        // once, without waiting for the device to answer.
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-300A42"));
        LinearLayout llno =  (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llok =  (LinearLayout) window.findViewById(R.id.llSure);

        llno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                sendCommand("mode_reset_default", true);
                Toast.makeText(DeviceSettingActivity.this, m_app.getString("A5-300A45"), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * A true health flag opens the failure layout with a checkbox; ticking it and pressing OK
     * sends the sensor-cleaned command. Otherwise a plain status dialog is shown.
     */
    void showSensorSate() {

        if (data_status_sensor_health == true)
        {
            final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            popup = true;
            Window window = dialog.getWindow();
            window.setContentView(R.layout.sensor_status_fail);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView title = (TextView) window.findViewById(R.id.msg_title);
            TextView msg = (TextView) window.findViewById(R.id.sensor_content);
            title.setText(m_app.getString("A5-300T13"));
            msg.setText(m_app.getString("A5-300A18"));
            final CheckBox checkBox_sensor_clean = (CheckBox) window.findViewById(R.id.checkBox_sensor_clean);

            checkBox_sensor_clean.setText(m_app.getString("A5-300A21"));
            LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);

            llok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (checkBox_sensor_clean.isChecked() == true) {
                        sendCleanSensorCommand();
                    }
                }
            });
        } else {
            final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            popup = true;
            Window window = dialog.getWindow();
            window.setContentView(R.layout.sensor_status_ok);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView title = (TextView) window.findViewById(R.id.msg_title);
            TextView msg = (TextView) window.findViewById(R.id.sensor_normal_tv);
            title.setText(m_app.getString("A5-300T13"));
            msg.setText(m_app.getString("A5-300A14"));
            LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
            llok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

        }

    }

    /**
     * Only FULL (0x01) opens the failure dialog; every other code, including STUCK and NOHEPA,
     * opens the normal one.
     */
    void showDustBoxSate() {
        if (data_status_trash_can == 0x01)
        {
            showDustBoxFailSate();
        } else {
            showDustBoxSateOk();
        }
    }

    /**
     * Failure dialog for a full dust box; ticking the checkbox before OK sends the dust-cleaned
     * command.
     */
    void showDustBoxFailSate() {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        popup = true;
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dustbox_status_fail);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) window.findViewById(R.id.msg_title);
        TextView err_cont = (TextView) window.findViewById(R.id.dust_full_tv);
        TextView err_solve = (TextView) window.findViewById(R.id.clean_box);
        final CheckBox checkBox_dustbox_clean = (CheckBox) window.findViewById(R.id.checkBox_dustbox_clean);
        checkBox_dustbox_clean.setText(m_app.getString("A5-300A21"));

        title.setText(m_app.getString("A5-300T08"));
        err_cont.setText(m_app.getString("A5-300A10"));
        err_solve.setText(m_app.getString("A5-300A11"));
        LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);

        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (checkBox_dustbox_clean.isChecked() == true) {
                    sendCleanDustCommand();
                }
            }
        });
    }
    /**
     * Shows a 1 s progress message and sends the dust-cleaned command through the device object.
     */
    void sendCleanDustCommand() {
        showProgress("傳送已清潔集塵盒命令,請稍候....",1000);
        mLEGEEDevice.cleanDustCommand();
    }
    void showDustBoxSateOk() {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        popup = true;
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dustbox_status);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) window.findViewById(R.id.msg_title);
        TextView err_cont = (TextView) window.findViewById(R.id.dust_normal_tv);
        title.setText(m_app.getString("A5-300T08"));
        err_cont.setText(m_app.getString("A5-300A09"));
        LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);

        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Shows all three tank explanations (normal, empty, fault) together, whatever the current tank
     * state.
     */
    void showWaterBoxSate() {
        final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        popup = true;
        Window window = dialog.getWindow();
        window.setContentView(R.layout.waterbox_status);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) window.findViewById(R.id.msg_title);
        TextView err_cont_normal = (TextView) window.findViewById(R.id.water_normal_tv);
        TextView err_cont_empty = (TextView) window.findViewById(R.id.water_empty_tv);
        TextView err_cont_fail = (TextView) window.findViewById(R.id.water_fail_tv);
        title.setText(m_app.getString("A5-300T03"));
        err_cont_normal.setText(m_app.getString("A5-300A04"));
        err_cont_empty.setText(m_app.getString("A5-300A05"));
        err_cont_fail.setText(m_app.getString("A5-300A06"));

        LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);

        llok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Password dialog: the input is compared case-insensitively with a fixed word. A match closes
     * the dialog; otherwise the warning line is shown and the dialog stays open.
     */
    void gotoEngineeringMode() {
                final Dialog dialog = new AlertDialog.Builder(DeviceSettingActivity.this).setView(new EditText(DeviceSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                popup = true;
                Window window = dialog.getWindow();
                window.setContentView(R.layout.password_confirm);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                final TextView incorrectPwd = (TextView) window.findViewById(R.id.incorrectpwd);
                final EditText pwdEdit = (EditText) window.findViewById(R.id.pwd_edit);

                LinearLayout llno =  (LinearLayout) window.findViewById(R.id.llNo);
                LinearLayout llok =  (LinearLayout) window.findViewById(R.id.llSure);

                incorrectPwd.setVisibility(View.INVISIBLE);

                llno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        popup = false;
                    }
                });


                llok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String enterPwd=pwdEdit.getText().toString();
                        if (enterPwd.toLowerCase().equals("legee"))
                        {
                            if (dialog.isShowing() == true) {
                                dialog.cancel();
                            }
                        }else {
                            incorrectPwd.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }


    /**
     * Message codes for mHandler; senders use ordinal() as msg.what and the handler maps it back
     * with values(), so both sides must use this enum. TOAST, TOCONTROL and DISCONNECT have no
     * action.
     */
    enum handler_key {
        UPDATE_UI,
        TOCONTROL,
        DISCONNECT,
        TOAST,
        SHOW_Engineering_MODE,
        TICK_TIME,
        FW_UPGRADE_SUCCESS,
        AUTO_OTA,
        OTA_DEVICE_NOT_RESPONSE,
        OTA_ERR,
        PROCESS_VIEW_STATE,
        SEND_CLEAN_SENSOR_COMMAND
    }


    /**
     * Created while the activity is being constructed on the main thread, so the no-argument
     * Handler runs messages there. Worker threads, timers and SDK callbacks use it to reach the
     * UI.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (handler_key.values()[msg.what])
            {
                case UPDATE_UI:
                    isResponse = true;
                    updateUI();
                    break;
                case AUTO_OTA:
                    // The automatic upgrade goes through the button's own listener, with bAutoOTA
                    // set so the robot-status check and the version prompt are skipped.
                    tvUpdateFW.performClick();
                    break;
                case FW_UPGRADE_SUCCESS:
                    showFWUpgradeSuccess();

                    break;
                case PROCESS_VIEW_STATE:
                    processViewState();
                    break;
                case OTA_ERR:
                    showOTAError(m_app.getString("A5-300A27"));
                    break;
                // The transfer dialog is closed only if it is showing, then one dialog combines
                // the failure and device-not-responding messages.
                case OTA_DEVICE_NOT_RESPONSE:
                    if (otaProgressDialog.isShowing() == true)
                        otaProgressDialog.dismiss();
                    showOTAError(m_app.getString("A5-300A38")+"\n"+m_app.getString("A5-300A39"));
                    break;
                case TICK_TIME:
                    updateProgress();
                    break;
                case TOAST:
                    break;
                case TOCONTROL:
                    break;
                case DISCONNECT:
                    break;
                case SHOW_Engineering_MODE:
                    gotoEngineeringMode();
                    break;
            }
        }
    };
}
