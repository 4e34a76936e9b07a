/*
 * Each time the screen comes to the front, the base class's view-state machine checks the link and
 * the robot's status, then calls doMainJob, which fills in the robot's details and may start the
 * upgrade check once. The upgrade runs as a chain of callbacks: CheckUpgradeTask reads the info
 * file, checkFWVersion and showAskUpgradeNewFW ask the user, DownloadTask fetches the firmware,
 * otaProcess checks it and starts the transfer, and robot reports arriving through didReceiveData
 * drive processOTAMcuUpdate and sendFWPacket. The flags bOTARunning and bFWUpgradeSuccess tie that
 * chain to deviceDisconnected and the OTA timer, which decide whether a dropped link means failure
 * or the robot's restart.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.NiceProgressDialog;
import com.ixtetia.legee7.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

/**
 * Settings of the active window robot, for every model (the S5/S6 control screen opens it too):
 * rename, firmware version and upgrade over Bluetooth, reset to default. With the extra
 * AutoOTA="Y" the upgrade starts as soon as the robot is ready, and the user may only accept it
 * or leave for the robot list.
 *
 * The upgrade: the info file beside the model's firmware (getFWUpgradeFile) names the version,
 * file, length and CRC32 of the firmware; the file is downloaded, checked, and announced to the
 * robot with its length and CRC32 (command D0000000). The robot then asks for each packet by its
 * number (D0010000), and the app answers with that packet, ELTADOR_OTA_MAX_PACKET bytes of the
 * file, in one frame written in BLE-sized pieces. The robot reports the end (D0020100 done,
 * D0020000 failed) and restarts; the screen then links to it again.
 */
public class EltadorDeviceSettingActivity extends EltadorControlModuleBaseActivity {
    /**
     * Time the robot may take to ask for the next packet before the upgrade counts as failed, in ms.
     */
    public static final int OTA_TIME_OUT = 30000;
    /**
     * Progress timeout while waiting for the robot to answer a reset-to-default command, in ms.
     */
    public static final int RESET_TIME_OUT = 3000;

    /**
     * Filled by initView; initLanguage and updateDeviceInfo expect them set, so initView runs
     * first in onCreate.
     */
    TextView managerRobot, tvRename, tvName, tvDeviceVersion, tvDeviceVersionNum, tvUpdateFW, tvReset;

    /**
     * Set from the AutoOTA extra; checkFWVersion moves it into bForceUpdateFW and clears it, so
     * only the first check is forced.
     */
    boolean bAutoOTA = false;
    /**
     * Keeps doMainJob from starting the automatic check again when the robot reconnects or the
     * screen resumes.
     */
    boolean bAutoOTAFirstTime = true;
    boolean bForceUpdateFW = false;
    /**
     * True only between sending the reset command and the robot's answer, so an unrequested reset
     * report shows no toast.
     */
    boolean bSendReset = false;

    /**
     * The four values come as strings from the info file; otaLength and otaCRC32 are read as
     * hexadecimal in otaProcess.
     */
    String otaVersion = "";
    String otaFileName = "";
    String otaLength = "";
    String otaCRC32 = "";
    /**
     * The checked firmware image; sendFWPacket cuts packets from it by index.
     */
    byte[] allBytes = null;
    /**
     * Number of packets the image splits into; the last one may be shorter than the full packet
     * size.
     */
    int packetIndexMax = 0;
    /**
     * True from the start command until the robot reports done or failed, or the timer fires;
     * reports and timeouts are ignored while it is false.
     */
    boolean bOTARunning = false;
    /**
     * Set when the robot reports the flash written, so the disconnect caused by its restart
     * reconnects instead of counting as a failure.
     */
    boolean bFWUpgradeSuccess = false;
    NiceProgressDialog otaProgressDialog;
    ProgressDialog mProgressDialog;
    Timer otaProgressTimer = null;
    /**
     * Guards otaProgressTimer, which startOTATimer and cancelOTATimer replace and clear.
     */
    final Object lockObj = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A screen that the system recreates from saved state is not rebuilt: it hands over to
        // doRestart and returns before any setup.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eltador_device_setting_page);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
        initEvent();
        initLanguage();

        // Only the exact value "Y" turns on the automatic upgrade; a missing extra leaves it off.
        String s = getIntent().getStringExtra("AutoOTA");
        if (s != null && s.equals("Y")) {
            bAutoOTA = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause sets Exit_Activity, so each return to the front restarts the check from the
        // phone's Bluetooth state.
        view_state = Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
        processViewState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending OTA timeout so its task does not run after the screen is gone.
        cancelOTATimer();
    }

    private void initLanguage() {
        // Texts come from the application's string table by key, not from Android resources.
        toolbar_title.setText(m_app.getString("A5-300C01"));
        managerRobot.setText(m_app.getString("A5-300C23"));
        tvRename.setText(m_app.getString("A5-300T40"));
        tvDeviceVersion.setText(m_app.getString("A5-300T24"));
        tvUpdateFW.setText(m_app.getString("A5-300T25"));
        tvReset.setText(m_app.getString("A5-300T41"));
    }

    private void initView() {
        initToolbarView();
        managerRobot = findViewById(R.id.managerRobot);
        tvRename = findViewById(R.id.tvRename);
        tvName = findViewById(R.id.tvName);
        tvDeviceVersion = findViewById(R.id.version);
        tvDeviceVersionNum = findViewById(R.id.versionNum);
        tvUpdateFW = findViewById(R.id.update);
        tvReset = findViewById(R.id.reset);
        // The robot was taken in the base onCreate; when none is active, updateDeviceInfo leaves
        // the fields as laid out.
        updateDeviceInfo();
    }

    private void initEvent() {
        initToolbarEvent();

        tvRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick()) {
                    showRename();
                }
            }
        });

        tvUpdateFW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick()) {
                    // Without a known version the robot's model info has not arrived yet, so
                    // nothing is checked.
                    if (mEltadorDevice.hardwareVersion == null) {
                        showMessage(m_app.getString("A5-300A39"));
                        return;
                    }
                    // The robot takes no upgrade while it cleans.
                    if (mEltadorDevice.isWorking()) {
                        showMessage(m_app.getString("A5-300A33"));
                        return;
                    }
                    checkUpgradeTask();
                }
            }
        });

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick()) {
                    showResetDefaultConfirm();
                }
            }
        });
    }

    /**
     * The upgrade row shows for models whose firmware the server keeps, the reset row for models
     * that take new-format commands.
     */
    public void updateDeviceInfo() {
        if (mEltadorDevice == null) {
            return;
        }
        tvName.setText(mEltadorDevice.name);
        // Shows the placeholder "V-.-" until the robot reports its version.
        tvDeviceVersionNum.setText(mEltadorDevice.hardwareVersion != null ? mEltadorDevice.hardwareVersion : "V-.-");
        tvUpdateFW.setVisibility(mEltadorDevice.sFWUpgradeURL != null ? View.VISIBLE : View.GONE);
        tvReset.setVisibility(mEltadorDevice.bSupportNewHardwareModelInfo ? View.VISIBLE : View.GONE);
    }

    /**
     * Commands need the robot linked and its status read.
     */
    @Override
    protected void updateUIByDevice() {
        // Online needs all three: a robot, a ready link and a status report read since the last
        // drop.
        boolean online = mEltadorDevice != null && mEltadorDevice.isDeviceReady() && bGetStatusOK;
        tvUpdateFW.setEnabled(online);
        tvReset.setEnabled(online);
    }

    @Override
    public void doMainJob() {
        updateDeviceInfo();
        // The automatic check runs only on the first main job of this screen, even if the link is
        // made again later.
        if (bAutoOTA && bAutoOTAFirstTime) {
            bAutoOTAFirstTime = false;
            checkUpgradeTask();
        }
    }

    @Override
    public void didReceiveData(WindowEltador eltadorDevice, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // One report may carry several updates, so each kind is checked on its own rather than as
        // alternatives.
        if (mEltadorDevice.isOTAMcuUpdate()) {
            processOTAMcuUpdate();
        }
        if (mEltadorDevice.isResetToDefauleUpdate() && bSendReset) {
            bSendReset = false;
            hideProgress();
            Toast.makeText(this, m_app.getString("A5-300A45"), Toast.LENGTH_SHORT).show();
        }
        if (mEltadorDevice.isDeviceInfoUpdate()) {
            updateDeviceInfo();
        }
    }

    /**
     * After a finished upgrade the robot restarts, so the link is made again; a link lost during
     * the upgrade fails it.
     */
    @Override
    public void deviceDisconnected() {
        // Checked before bOTARunning: a finished upgrade has already cleared bOTARunning, and the
        // robot's restart drops the link, so this asks BLEManager to link the active robot again.
        if (bFWUpgradeSuccess) {
            bFWUpgradeSuccess = false;
            BLEManager.getInstance().startActiveDevice();
            return;
        }
        // A link lost while packets are still being sent ends the upgrade as failed, with its
        // timer and dialog cleared.
        if (bOTARunning) {
            otaFailed();
            return;
        }
        showBLEPoweredOffAlert();
    }

    @Override
    public void processDeviceOffline() {
        // A robot found offline at check time takes the same path as one that dropped later.
        deviceDisconnected();
    }

    public void showRename() {
        // The placeholder EditText lets the dialog window show the soft keyboard; show() runs
        // before setContentView, and the real layout then replaces the placeholder.
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvDialogName = window.findViewById(R.id.tvName);
        final TextView tvMsg = window.findViewById(R.id.tvMsg);
        final EditText nameText = window.findViewById(R.id.name_edit);
        tvDialogName.setText(m_app.getString("A5-300A46"));
        nameText.setText(mEltadorDevice.name);
        initOkCancel(window);
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deviceName = nameText.getText().toString();
                // An empty name keeps the dialog open with a message instead of saving.
                if (deviceName.length() == 0) {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A5-300A47"));
                    return;
                }
                // The robot's own MAC address goes along with the name, and a name already taken
                // keeps the dialog open with a message.
                if (m_app.isNameExist(deviceName, mEltadorDevice.macAddress)) {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                    return;
                }
                // The saved list is keyed by MAC address, so adding the robot again stores the new name.
                mEltadorDevice.name = deviceName;
                WindowEltadorManager.getInstance().addDevice(mEltadorDevice);
                tvName.setText(deviceName);
                dialog.cancel();
            }
        });
    }

    public void showResetDefaultConfirm() {
        // Cancel passes no action, so declining a reset only closes the dialog.
        showConfirm(m_app.getString("A5-300A42"), new Runnable() {
            @Override
            public void run() {
                // The robot answers with the same command (isResetToDefauleUpdate).
                bSendReset = true;
                showProgress("resetToDefaultCommand", RESET_TIME_OUT);
                mEltadorDevice.resetToDefaultCommand();
            }
        }, null);
    }

    /**
     * A confirm dialog with the message; OK runs onSure, Cancel runs onNo (when given).
     */
    void showConfirm(String sMessage, final Runnable onSure, final Runnable onNo) {
        // Built the same way as the rename dialog: show() first, then the custom layout replaces
        // the placeholder view.
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = window.findViewById(R.id.tvTitle);
        // The confirm layout's title is cleared; only the message is shown.
        tvTitle.setText("");
        TextView tvMsg = window.findViewById(R.id.err_message);
        tvMsg.setText(sMessage);
        initOkCancel(window);
        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout llSure = window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (onNo != null) {
                    onNo.run();
                }
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the action runs, so an action that opens another
                // dialog is not shown under this one.
                dialog.cancel();
                onSure.run();
            }
        });
    }

    /**
     * Reads the upgrade info of the robot's model (the test file for a robot in FW test mode).
     */
    public void checkUpgradeTask() {
        // Cleared so firmware from an earlier check can never be reused by a later one.
        allBytes = null;
        CheckUpgradeTask checkTask = new CheckUpgradeTask();
        checkTask.execute(m_app.isFWTestMode(mEltadorDevice.macAddress) ? mEltadorDevice.getTestFWUpgradeFile() : mEltadorDevice.getFWUpgradeFile());
    }

    private class CheckUpgradeTask extends AsyncTask<String, Void, Boolean> {
        String sJsonTxt = "";

        @Override
        protected void onPreExecute() {
            // Progress shown for up to 10000 ms while the info file is read.
            showProgress("CheckUpgradeTask", 10000);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Reads the whole info file as text, line by line; any exception, such as no network
            // or a bad URL, yields false.
            try {
                URL url = new URL(params[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } finally {
                    // The reader is closed in finally, also when reading fails midway.
                    in.close();
                }
                sJsonTxt = sb.toString();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            if (result) {
                try {
                    // A missing key or text that is not JSON throws JSONException and falls
                    // through to the failure message below.
                    JSONObject fwUpgradeArray = new JSONObject(sJsonTxt);
                    otaVersion = fwUpgradeArray.getString("Version");
                    otaFileName = fwUpgradeArray.getString("Filename");
                    otaLength = fwUpgradeArray.getString("Length");
                    otaCRC32 = fwUpgradeArray.getString("CRC32");
                    // All four fields are set before the version check and the download use them.
                    checkFWVersion();
                    return;
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
            }
            showMessage(m_app.getString("A5-300A27"));
        }
    }

    /**
     * A required upgrade, a robot in boot mode or in FW test mode is always offered; otherwise
     * only a newer version is.
     */
    protected void checkFWVersion() {
        // Taking the flag and clearing it here makes only the first check after an AutoOTA start
        // forced; a later tap compares versions.
        bForceUpdateFW = bAutoOTA;
        bAutoOTA = false;
        // For example, a robot in boot mode gets the offer even when its version equals the
        // server's.
        if (bForceUpdateFW || mEltadorDevice.isDeviceInBootMode() || m_app.isFWTestMode(mEltadorDevice.macAddress)) {
            showAskUpgradeNewFW();
        } else if (mEltadorDevice.isFWVersionNew(otaVersion)) {
            showAskUpgradeNewFW();
        } else {
            // Same or older version on the server: the user is told no upgrade is needed.
            showMessage(m_app.getString("A5-300A28"));
        }
    }

    /**
     * Declining a required upgrade leaves for the robot list.
     */
    protected void showAskUpgradeNewFW() {
        showConfirm(m_app.getString("A5-300A30"), new Runnable() {
            @Override
            public void run() {
                startDownloadFW();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A declined optional upgrade just closes the dialog.
                if (bForceUpdateFW) {
                    backMainPage();
                }
            }
        });
    }

    /**
     * The firmware file lies beside the info file.
     */
    protected void startDownloadFW() {
        // Spinner only, not cancellable by the user, because the size is known only after the
        // download.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(m_app.getString("A5-300A26"));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        // For example, a base URL ending in a folder plus the Filename value gives the firmware's
        // full address; robots in FW test mode use the test base URL.
        String sURL = (m_app.isFWTestMode(mEltadorDevice.macAddress) ? mEltadorDevice.sFWUpgradeURLTest : mEltadorDevice.sFWUpgradeURL) + otaFileName;
        new DownloadTask().execute(sURL);
    }

    private class DownloadTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected byte[] doInBackground(String... sUrl) {
            // Kept outside try so finally can disconnect it on any outcome.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(sUrl[0]).openConnection();
                connection.connect();
                // Any status other than 200 counts as a failed download.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The body is gathered 4096 bytes at a time into memory; the whole image is held
                // in the returned array.
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                input.close();
                return output.toByteArray();
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // The dialog is released here, as each download creates a new one.
            mProgressDialog.dismiss();
            mProgressDialog = null;
            // A null result covers both a non-200 status and an exception in the download.
            if (result == null) {
                showMessage(m_app.getString("A5-300A27"));
            } else {
                otaProcess(result);
            }
        }
    }

    /**
     * Only a file of the announced length and CRC32 goes to the robot.
     */
    private void otaProcess(byte[] fileData) {
        CRC32 checksum = new CRC32();
        checksum.update(fileData, 0, fileData.length);
        // The info file gives both values in hex; the CRC is parsed as long because a CRC32 value
        // can exceed the int range, for example "FFFFFFFF" is 4294967295.
        if (Integer.parseInt(otaLength, 16) != fileData.length || Long.parseLong(otaCRC32, 16) != checksum.getValue()) {
            Log.d(LOGCAT, "UpgradeFW wrong length or CRC32");
            showMessage(m_app.getString("A5-300A27"));
            return;
        }
        // The download takes a while; the robot may have gone meanwhile.
        if (!mEltadorDevice.isDeviceReady()) {
            showMessage(m_app.getString("A5-300A38"));
            return;
        }
        // For example, with a packet size of 128 bytes, a 1000-byte image gives ceil(7.8125) = 8
        // packets, the last one carrying 104 bytes.
        allBytes = fileData;
        packetIndexMax = (int) Math.ceil(allBytes.length / (double) WindowEltador.ELTADOR_OTA_MAX_PACKET);

        // The app-wide flags mark that an upgrade is under way and not yet successful.
        m_app.bDoOTA = true;
        m_app.bDoOTASuccess = false;
        bOTARunning = true;
        bFWUpgradeSuccess = false;

        otaProgressDialog = new NiceProgressDialog(this);
        otaProgressDialog.setMessage(m_app.getString("A5-300A35"));
        otaProgressDialog.setMax(100);
        otaProgressDialog.setCancelable(false);
        otaProgressDialog.show();

        // Started before the start command, so a robot that never asks for its first packet fails
        // the upgrade after OTA_TIME_OUT.
        startOTATimer();
        // Three 8-digit hex fields: the command, the image length and its CRC32; a 1000-byte
        // image, for example, sends 000003E8 as its length.
        mEltadorDevice.sendNewCommand(String.format(Locale.US, "%08X%08X%08X", WindowEltador.INT_Eltador_Ask_Start_Download_FW, allBytes.length, checksum.getValue()));
    }

    protected void processOTAMcuUpdate() {
        // OTA reports outside a running upgrade, for example after a timeout, are ignored.
        if (!bOTARunning) {
            return;
        }
        switch (mEltadorDevice.data_ota_mcu) {
            case WindowEltador.ELTADOR_FW_OTA_MCU_ACK_OFFSET:
                // The robot names the packet it wants; sendFWPacket answers with that packet and
                // restarts the timer.
                sendFWPacket(mEltadorDevice.data_packet_no);
                break;
            case WindowEltador.ELTADOR_FW_OTA_MCU_WRITE_FLASH_DONE:
                // The timer is stopped and bOTARunning cleared before the robot restarts, so the
                // coming disconnect is read as success.
                cancelOTATimer();
                bOTARunning = false;
                bFWUpgradeSuccess = true;
                m_app.bDoOTASuccess = true;
                otaProgressDialog.dismiss();
                showMessage(m_app.getString("A5-300A36"));
                break;
            case WindowEltador.ELTADOR_FW_OTA_MCU_ACK_FLASH_FAIL:
                otaFailed();
                break;
            default:
                break;
        }
    }

    /**
     * Frame: "55AA", the payload length, the command D0010000, the packet number (2 bytes) and
     * the packet's bytes, then the XOR of all bytes before it.
     */
    public void sendFWPacket(int nPacketNo) {
        // A request past the last packet is ignored without restarting the timer.
        if (nPacketNo >= packetIndexMax) {
            return;
        }
        // Restarted for each packet, so the timeout measures the wait for the next request, not
        // the whole upgrade.
        startOTATimer();
        int nStart = nPacketNo * WindowEltador.ELTADOR_OTA_MAX_PACKET;
        // Only the last packet can be shorter; with 1000 bytes in 128-byte packets, packet 7
        // starts at 896 and carries 104 bytes.
        int nPacketLength = Math.min(WindowEltador.ELTADOR_OTA_MAX_PACKET, allBytes.length - nStart);

        // Payload is the 4-byte command, the 2-byte packet number and the data; the frame adds the
        // 4-byte header and 1 checksum byte, so 128 data bytes give a payload of 134 (0x0086) and
        // a 139-byte frame.
        int nPayloadLength = 4 + 2 + nPacketLength;
        byte[] frame = new byte[4 + nPayloadLength + 1];
        frame[0] = (byte) 0x55;
        frame[1] = (byte) 0xAA;
        // Length is written high byte first, as are the command and packet number below.
        frame[2] = (byte) (nPayloadLength >> 8);
        frame[3] = (byte) nPayloadLength;
        int nType = WindowEltador.INT_Eltador_Ask_Send_FW_Packet;
        frame[4] = (byte) (nType >> 24);
        frame[5] = (byte) (nType >> 16);
        frame[6] = (byte) (nType >> 8);
        frame[7] = (byte) nType;
        frame[8] = (byte) (nPacketNo >> 8);
        frame[9] = (byte) nPacketNo;
        System.arraycopy(allBytes, nStart, frame, 10, nPacketLength);
        // The checksum covers every byte of the frame except the last, which is where it is
        // stored.
        frame[frame.length - 1] = (byte) mEltadorDevice.getCheckSumByte(Arrays.copyOf(frame, frame.length - 1));
        mEltadorDevice.sendBinaryCommand(frame);

        // Progress counts packets sent; packet index 3 of 8 shows 100 * 4 / 8 = 50.
        otaProgressDialog.setProgress(100 * (nPacketNo + 1) / packetIndexMax);
    }

    /**
     * Shared end for a timeout, a lost link and a flash-failure report: timer stopped, upgrade
     * marked not running, dialog closed, failure message shown.
     */
    void otaFailed() {
        cancelOTATimer();
        bOTARunning = false;
        // The dialog exists only after otaProcess has created it.
        if (otaProgressDialog != null) {
            otaProgressDialog.dismiss();
        }
        showMessage(m_app.getString("A5-300A38"));
    }

    public void startOTATimer() {
        // Any earlier timer is cancelled first, so at most one timeout is pending.
        cancelOTATimer();
        synchronized (lockObj) {
            otaProgressTimer = new Timer();
            otaProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread posts to the main thread, where the upgrade state is read
                    // and changed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because the upgrade may have
                            // finished between the timer firing and this running.
                            if (bOTARunning) {
                                otaFailed();
                            }
                        }
                    });
                }
            }, OTA_TIME_OUT);
        }
    }

    public void cancelOTATimer() {
        // Callable when no timer is set; the field is cleared so the next start makes a fresh
        // Timer.
        synchronized (lockObj) {
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
            }
        }
    }
}
