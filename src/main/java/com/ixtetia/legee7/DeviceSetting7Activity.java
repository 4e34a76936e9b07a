/*
 * Runs the settings screen for a cleaning robot. It shows water tank, dust box, serial and
 * firmware version from the device object and sends rename, reset, cleaning-level, quiet-hours,
 * audio and child-lock commands. Device reports arrive in didReceiveData, which first handles OTA
 * offset replies and log replies and then refreshes the views through updateUI on the main thread.
 * A firmware upgrade is a chain: CheckUpgradeTask reads a JSON descriptor, checkFWVersion and
 * CheckUpgradeNoteTask decide whether to ask, DownloadTask saves the image, and otaProcess
 * validates it and starts a boot-mode handshake. That handshake's step is kept in otaPhase and
 * advanced by processOTAMcuUpdate, processSendPacket and processOTAOffset, with startOTATimer and
 * otaProcessTimeout handling retries. Log upload uses a similar request/reply loop keyed by
 * view_state, and timers post back through mHandler using handler_key ordinals.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.SharePreference;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is top-level, so mLEGEEDevice, m_app, view_state, progressDialog, lastClickTime,
 * lockDataPoint and bGetStatusOK, which are used but not declared here, are inherited from
 * Nice7ControlModuleBaseActivity.
 */
public class DeviceSetting7Activity extends Nice7ControlModuleBaseActivity {

	/**
	 * Codes compared against data_status_trash_can in updateUI and showDustBoxSate. Only normal
	 * and full change the icon, so any other value leaves the previous icon in place.
	 */
	private static int TRASH_CAN_NORMAL = 0;
	private static int TRASH_CAN_FULL = 1;
	private static int TRASH_CAN_STUCK = 2;
	private static int TRASH_CAN_NOHEPA = 3;
	/**
	 * Codes compared against data_status_water_tank in updateUI; any other value leaves the water
	 * icon unchanged.
	 */
	private static int WATER_TANK_FULL = 0;
	private static int WATER_TANK_EMPTY = 1;
	private static int WATER_TANK_STUCK = 2;

	protected final String LEGEE_UPGRADE_URL = "https://www.firmware-host.example/legee_document/LEGEE7/FW_OTA/";

	ImageView waterboxig, ivCancelBtnLog;
	ImageView dustig;
	TextView waterboxtx, dusttx, toolbar_title, managerRobot, tvNotDistrubTitle, tvStartTimeL, tvStartTime, tvStopTimeL, tvStopTime, tvDistrubHitL,
	tvCustomMode, tvNotDisturb, tvNotDisturbL, tvRobotSNL, tvRobotSN, tvTimeLabelLog;

	TextView dailyMaintain, tvDeviceVersion, tvDeviceVersionNum, tvTitleLog;

	TextView tvUpdateFW, tvReset, tvRename, tvAudioTitle, tvAudioLanguageL, tvAudioLanguage, tvAudioVloumeL, createVoice, tvLogData, scheduleVoice;
	Toolbar toolbar;
	TimePicker startTimePicker, stopTimePicker;
	CheckBox cbMonth;
	SharePreference sharePre;

	/**
	 * Number of packets per batch in sendPacket and sendPacket6. The CURRENT and PREVIOUS acks in
	 * processSendPacket rewind packetIndex by one batch (8) or two (16).
	 */
	protected final int PACKET_PER_TIMES = 8;
	private GizWifiDevice mDevice;
	/**
	 * These values have two roles. OTA_ENTER_BOOT_MODE and OTA_PING_BOOT_MODE are sent as commands
	 * through sendOTACommand, and the *_OK values are what the device reports in data_ota_mcu.
	 * Several are also stored in otaPhase as step numbers, alongside the bare literals 1, 10, -1
	 * and -99.
	 */
	protected final int OTA_IDLE = 0;
	protected final int OTA_ENTER_BOOT_MODE = 2;
	protected final int OTA_ENTER_BOOT_MODE_OK = 3;
	protected final int OTA_PING_BOOT_MODE = 4;
	protected final int OTA_PING_BOOT_MODE_OK = 5;
	protected final int OTA_RESULT = 6;
	protected final int OTA_RESULT_DONE = 7;
	protected final int OTA_RESULT_FAIL = 9;
	protected final int OTA_REBOOT = 8;
	/**
	 * Ack codes read from data_ota_mcu while otaPhase is OTA_ENTER_BOOT_MODE. processSendPacket
	 * switches on them to finish, resend, rewind, fail, ask for the offset or restart.
	 */
	protected final int OTA_MCU_ACK_DONE = 0x80;
	protected final int OTA_MCU_ACK_NEXT = 0x81;
	protected final int OTA_MCU_ACK_CURRENT = 0x83;
	protected final int OTA_MCU_ACK_PREVIOUS = 0x85;
	protected final int OTA_MCU_ACK_PACKAGE_FAIL = 0x87;
	protected final int OTA_MCU_ACK_CRC_FAIL = 0x89;
	protected final int OTA_MCU_ACK_FLASH_FAIL = 0x8a;
	protected final int OTA_MCU_ACK_OFFSET = 0x8d;
	
	protected final int OTA_MCU_RESTART_OTA = 0x8f;
	
	/**
	 * Latest model and version strings from the device status. The first letter of versionData
	 * selects special handling in updateUI and checkFWVersion; a leading 'v' or 't' is stripped
	 * before versions are compared as numbers.
	 */
	String modelData = "";
	String versionData = "";
	protected final int OTA_DATA_CHANGE = 160;
	/**
	 * Fields parsed from the descriptor JSON by CheckUpgradeTask. otaLength, otaCRC32 and
	 * otaCheckSum are hexadecimal text that otaProcess parses with radix 16, and checkFWVersion
	 * rewrites otaVersion to digits only.
	 */
	String otaModel = "";
	String otaVersion = "";
	String latestVersion = "";
	String otaFileName = "";
	String otaLength = "";
	String otaCRC32 = "";
	String otaCheckSum = "";
	String otaDate = "";
	/**
	 * Step of the upgrade: -1 none, 0 (OTA_IDLE) waiting for the boot-mode reply, 1 pinging boot
	 * mode, 2 sending batches, 3 waiting for an offset reply, 10 waiting for reboot, -99
	 * finishing. processOTAMcuUpdate, otaProcessTimeout and deviceGotoControlled all branch on it.
	 */
	int otaPhase = -1;
	/**
	 * Image checksum from the descriptor; sendPacket128 writes it into bytes 14 to 17 of the
	 * closing frame.
	 */
	long appcodeChksum = 0;
	int isFileValid = 0;

	boolean isResponse = false;
	Boolean isEng = false;
	int clickCount = 0;

	ImageView iv_create, iv_schedule;
	ImageView ivSpray, iv_child_lock;
	ImageView ivCustom;
	SeekBar suctionSB, sparySB, brushSB, wlkSB;
	TextView suctiontx, brushtx, wlktx, tvMonth;
	TextView tv_spray, tv_suction, tv_brush, tv_wlk, tvChildLock;
	/**
	 * Transfer state for the image. allBytes holds the whole file, packetIndex is the next
	 * 522-byte slice to send, and packetIndexMax is the slice count rounded up, stored as a whole
	 * number in a double. Sending index packetIndexMax produces the closing checksum frame.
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
	boolean bStartClickOld = false;
	int nClickCount = 0;
	NiceProgressDialog otaProgressDialog;
	/**
	 * Single OTA watchdog timer that every startOTATimer call replaces. Set nOTATimeout to the
	 * wanted delay in milliseconds before that call.
	 */
	Timer otaProgressTimer = null;
	ProgressDialog mProgressDialog;
	int nOTATimeout = 0;
	/**
	 * Counts boot-mode command retries in otaProcessTimeout. It is reset whenever a boot-mode step
	 * succeeds or the device becomes controllable again.
	 */
	int nRetryCount = 0;
	boolean bFWUpgradeSuccess = false;
	boolean bCheckSumSended = false;
	/**
	 * Set from the AutoOTA intent extra. doMainJob turns it into one simulated tap on the update
	 * button, and checkFWVersion treats it as a forced upgrade.
	 */
	boolean bAutoOTA = false;
	boolean bAutoOTAFirstTime = true;
	boolean needOTA = false;
	boolean oneTime = true;
	TextView toolbar_title_clean_mode;
	JSONObject fwUpgradeArray = null;
	Boolean bOtaLanMode = true;

	Boolean bOTAWaitingGetStatus = false;
	
	
	/**
	 * Each bSend* flag is set when the matching command is sent, so the next device report for
	 * that setting knows to close the progress indicator.
	 */
	boolean bSendCleanBarChange = false;
	AudioControlHeader audioControlHeader = new AudioControlHeader();
	boolean bSendSilentSchedule = false;
	NotDistrub notDistrub = new NotDistrub();
	Switch NotDisturbEnableSwitch, childLockSwitch;
	SeekBar volumeSeekbar;
	boolean bSendAudioControl = false;
	/**
	 * Hex-encoded frames keyed by data point number. Only sendBinaryCommand8 fills it.
	 */
	ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Log-download watchdog, driven by startLOGTimer and cancelLOGTimer like the OTA timer.
	 * nLogRetryCount limits retries in getLogPackRetry.
	 */
	Timer logProgressTimer = null;
	int nLogTimeout = 0;
	int nLogRetryCount = 0;
	Dialog dialogLog = null;
	ProgressBar progressBarLog;
	protected String logFileName;
	String LOG_FILE = "Legee7Log.dat";
	boolean bUserCancel = false;
	int nOtaRetryCount = 0;
	/**
	 * Last offset key (offset / 512) and retry count seen by processOTAOffset, used to drop
	 * repeated or stale offset requests. Both are reset at the start of each upgrade and on a
	 * restart ack.
	 */
	int nLastOffsetKey  = 0;
	int nLastKetRepeatTimes = 0;
	
	/**
	 * Time in milliseconds of the last batch send or accepted ack. checkCommandTimimg uses it to
	 * space ack handling more than 400 ms apart.
	 */
	long lastSendOtaTime = 0;
	
	/**
	 * Guard the cancel-and-clear of the OTA and log timers, which are touched from timer threads
	 * and from the main thread.
	 */
	Object lockObj = new Object();
	Object lockLogObj = new Object();
	int logPacketIndex = 0;
	/**
	 * Append stream to the log file while a log download runs. nTotalLogData is the size the robot
	 * reported and nReceiveLogData the bytes written so far.
	 */
	FileOutputStream fos = null;
	int nTotalLogData = 0;
	int nReceiveLogData = 0;
	Boolean bScheduleUpdateFW = false;
	Boolean bForceUpdateFW = false;
	Boolean bSendChildLock = false;
	RelativeLayout scheduleVoiceLayout,layoutChildLock;

	/**
	 * Thin wrapper over the inherited readiness check, used by initEvent and mRunnable.
	 */
	private boolean isDeviceCanBeControlled() {
		return isDeviceReady();
	}

	private void toastDeviceNoReadyAndExit() {
		Toast.makeText(DeviceSetting7Activity.this, getText(R.string.noreaction), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * If the device has become controllable, dismisses the inherited progress dialog; otherwise
	 * shows a not-responding toast and closes the screen.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (isDeviceCanBeControlled()) {
				progressDialog.cancel();
			} else {
				toastDeviceNoReadyAndExit();
			}
		}
	};

	/**
	 * Lets the screen sleep again, then shows a one-button error dialog, unless
	 * checkSessionAndBackLogin returns true. Each dialog in this class is created with a throwaway
	 * EditText, then its window content is replaced by a layout and stretched to full width on a
	 * transparent background.
	 */
	public void showOTAError(String sError) {
		mHandler.sendEmptyMessage(handler_key.KEEP_SCREEN_NORMAL.ordinal());
		if (checkSessionAndBackLogin()){
			return;
		}
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_msg);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvErr = (TextView) window.findViewById(R.id.err_message);
		tvErr.setText(sError);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing())
					dialog.cancel();
			}
		});
	}

	/**
	 * Same dialog as showOTAError, but closing it also finishes the activity, and it does not
	 * touch the keep-screen-on flag.
	 */
	public void showOTAErrorAndBack(String sError) {
		if (checkSessionAndBackLogin()){
			return;
		}
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_msg);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvErr = (TextView) window.findViewById(R.id.err_message);
		tvErr.setText(sError);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing())
					dialog.cancel();
				finish();
			}
		});
	}

	/**
	 * Timer-paced variant of sendPacket. A timer fires every 10 ms, starting after 5 ms, and sends
	 * one packet per tick. After 8 ticks, or once packetIndex passes packetIndexMax, it cancels
	 * itself and arms a 12 s watchdog through updateTick.
	 */
	private void sendPacket8() {
		if (packetIndex < 0) {
			packetIndex = 0;
		}
		nPacketDp = 0;
		threeSeconds = 0;
		final Timer tsTimer=new Timer();
		tsTimer.schedule( new TimerTask(){
			@Override
			public void run() {
				// threeSeconds is both the tick counter and the data point slot, so slots 0 to 7
				// are used in order.
				if(packetIndex<=packetIndexMax)
				{
					if(threeSeconds < 8 )
					{
						sendPacket128(threeSeconds);
					}else{
						tsTimer.cancel();
						updateTick();
					}
				}else{
					tsTimer.cancel();
					updateTick();
				}
				threeSeconds++;
			}
		}, 5, 10);
	}

	/**
	 * Posts a progress refresh to the main thread and re-arms the watchdog with 12 s.
	 */
	public void updateTick()
	{
		mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
		nOTATimeout = 12000;
		startOTATimer();
	}

	/**
	 * True while a batch is going out. processOTAOffset and checkCommandTimimg refuse to start
	 * another batch while it is set.
	 */
	boolean bSending = false;
	/**
	 * Sends up to PACKET_PER_TIMES packets starting at packetIndex, each into data point slot 0 to
	 * 7, then refreshes progress and arms a 30 s watchdog for the ack. Example: packetIndex 16
	 * with packetIndexMax 20 sends slices 16 to 19 and then the closing frame (index 20). The last
	 * three loop turns send nothing because packetIndex is then 21.
	 */
	private void sendPacket() {
		if(bSending)
		{
			return;
		}

		bSending = true;

		// A rewind from an ack can push packetIndex below zero (8 back from 3 gives -5), so it is
		// clamped to the first slice.
		if (packetIndex < 0) {
			packetIndex = 0;
		}
		nPacketDp = 0;


		bSending = true;
		for (int i = 0; i < PACKET_PER_TIMES; i++) {
			if(packetIndex <= packetIndexMax)
			{
				sendPacket128(i);
			}
		}

		// Progress goes through mHandler because this can run off the main thread when called from
		// processOTAOffset inside didReceiveData.
		mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
		nOTATimeout = 30000;
		startOTATimer();

		bSending = false;
		// Stamps the send, so checkCommandTimimg ignores acks for the next 400 ms.
		lastSendOtaTime = System.currentTimeMillis();
	}

	/**
	 * Same batch send as sendPacket, but without the bSending guard or the timestamp, and with a
	 * 12 s watchdog.
	 */
	private void sendPacket6() {
		if (packetIndex < 0) {
			packetIndex = 0;
		}
		nPacketDp = 0;
		for(int i=0;i<PACKET_PER_TIMES;i++)
		{
			if(packetIndex  <= packetIndexMax)
			{
				sendPacket128(i);
			}
		}
		mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
		nOTATimeout = 12000;
		startOTATimer();
	}

	/**
	 * threeSeconds counts ticks in sendPacket8 and sendTest. nPacketDp is the running data point
	 * slot used by the one-argument sendBinaryCommand and by sendBinaryCommand8.
	 */
	int threeSeconds = 0;
	int nPacketDp = 0;
	/**
	 * Builds and sends one frame into slot nPacketDp; the parameter hides the field. Below
	 * packetIndexMax the frame is a 4-byte header (0x7C, low byte of the index, little-endian
	 * payload length) followed by up to 522 image bytes. At or past packetIndexMax it sends the
	 * 18-byte closing frame instead. A frame that is sent moves packetIndex on by one.
	 */
	private void sendPacket128(int nPacketDp) {
		if (packetIndex < packetIndexMax) {

			try {
				if (packetIndex == 208) {
					Log.d("XX", "XX");
				}
				Log.d("Nice7", "packetIndex=" + packetIndex);

				if (packetIndex == 0 || packetIndex == (packetIndexMax - 1)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Log.d("SendPacket", "start time=" + sdf.format(new Date()));
				}

				// Every slice is 522 bytes except the last. Example: binFileLength 100000 at
				// packetIndex 191 leaves 100000 - 99702 = 298 bytes, so the header is 7C BF 2A 01
				// (191, then 298 as 0x2A low and 0x01 high).
				if ((binFileLength - packetIndex * 522) > 522) {
					packetLength = 522;
				} else {
					packetLength = binFileLength - packetIndex * 522;
				}

				byte[] bOutData = new byte[packetLength + 4];
				bOutData[0] = 0x7C;
				// Only the low byte of the index is sent, so indexes 44 and 300 both go out as
				// 0x2C.
				bOutData[1] = (byte) (packetIndex % 256);
				bOutData[2] = (byte) (packetLength % 256);
				bOutData[3] = (byte) (packetLength / 256);

				System.arraycopy(allBytes, packetIndex * 522, bOutData, 4, packetLength);

				sendBinaryCommand(bOutData,nPacketDp);
				packetIndex++;
			}catch(Exception e)
			{
				Log.d("GG","GG=");
			}
		} else {
			// all image data sent: the closing packet carries the image checksum
			Log.d("Nice7", "send checksum =" + packetIndex);
			// Closing frame layout: bytes 0-3 header with length 14; 4-7 CRC32 of bytes 8-17,
			// little-endian; 8-9 the length 14 again; 10-13 all 0xFF; 14-17 appcodeChksum,
			// little-endian. Bytes 4 to 7 are filled last because their CRC covers the finished
			// bytes 8 to 17.
			packetLength = 14;

			int dataLen = packetLength + 4;
			byte[] bOutData = new byte[dataLen];
			bOutData[0] = 0x7C;
			bOutData[1] = (byte) (packetIndex % 256);
			bOutData[2] = (byte) (packetLength % 256);
			bOutData[3] = (byte) (packetLength / 256);

			bOutData[8] = (byte) (packetLength % 256);
			bOutData[9] = (byte) ((packetLength / 256) % 256);

			bOutData[10] = (byte) 0xff;
			bOutData[11] = (byte) 0xff;
			bOutData[12] = (byte) 0xff;
			bOutData[13] = (byte) 0xff;

			// Example: appcodeChksum 0x12345678 fills bytes 14 to 17 with 78 56 34 12.
			bOutData[14] = (byte) (appcodeChksum & 0xff);
			bOutData[15] = (byte) ((appcodeChksum & 0xff00) / 256);
			bOutData[16] = (byte) ((appcodeChksum & 0xff0000) / (256 * 256));
			bOutData[17] = (byte) ((appcodeChksum & 0xff000000) / (256 * 256 * 256));

			Checksum checksum = new CRC32();
			// update the current checksum with the specified array of bytes
			checksum.update(bOutData, 8, 10);
			// get the current checksum value
			long checksumValue = checksum.getValue();

			bOutData[4] = (byte) (checksumValue & 0xff);
			bOutData[5] = (byte) ((checksumValue & 0xff00) / 256);
			bOutData[6] = (byte) ((checksumValue & 0xff0000) / (256 * 256));
			bOutData[7] = (byte) ((checksumValue & 0xff000000) / (256 * 256 * 256));

			for (int x = 0; x < bOutData.length; x++) {
				Log.d("Nice7", String.format("CRC Data: x=%02x", x, bOutData[x]));
			}


			sendBinaryCommand(bOutData,nPacketDp);
			packetIndex++;

			// Marks the closing frame as sent; otaProcess clears it at the start of each upgrade.
			bCheckSumSended = true;
		}
	}

	/**
	 * Sends into the next data point slot and advances nPacketDp. The two-argument overload uses
	 * the caller's slot and leaves nPacketDp unchanged.
	 */
	public void sendBinaryCommand(byte[] outData) {
		mLEGEEDevice.sendBinaryCommand(outData,nPacketDp++);
	}
	public void sendBinaryCommand(byte[] outData,int nDp) {
		mLEGEEDevice.sendBinaryCommand(outData,nDp);
	}

	/**
	 * Stores the frame as hex text in hashMap instead of sending it. The key is 121 plus the
	 * current slot (slot 3 gives "124"), and the slot then advances.
	 */
	public void sendBinaryCommand8(byte[] outData) {
		String sKey = String.format("%d", 121+nPacketDp);
		String sData = HexStrUtils.bytesToHexString(outData);
		hashMap.put(sKey, sData);
		nPacketDp++;
	}

	/**
	 * Gates ack handling in processSendPacket. It returns false while a batch is being sent or
	 * when 400 ms or less have passed since the last stamp; when it returns true it moves the
	 * stamp to now. Example: with the last stamp at 1000 ms, an ack at 1300 ms is refused and one
	 * at 1500 ms is accepted and becomes the new stamp.
	 */
	public boolean checkCommandTimimg()
	{
		if(bSending)
		{
			return false;
		}
		long now = System.currentTimeMillis();
		if(now - lastSendOtaTime > 400)
		{
			lastSendOtaTime = now;
			return true;
		}else{
			SDKLog.c("timetest checkCommandTimimg now - lastSendOtaTime "+(now - lastSendOtaTime));
			return false;
		}
	}

	/**
	 * Percent of slices sent, truncated to an int: 96 of 192 gives 50, and 193 of 192 (after the
	 * closing frame) gives 100.
	 */
	protected void updateProgress() {
		int percent = (int) (100 * packetIndex / packetIndexMax);
		otaProgressDialog.setProgress(percent);
	}

	/**
	 * Shown through FW_UPGRADE_SUCCESS when the upgrade closes with bFWUpgradeSuccess set.
	 */
	protected void showFWUpgradeSuccess() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.show_message);

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);


		TextView tvErr = (TextView) window.findViewById(R.id.message);
		tvErr.setText(m_app.getString("A5-300A36"));
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Ends the reboot wait: hides progress, stops the watchdog, lets the screen sleep and restarts
	 * the device subscription. otaPhase goes to -99 so the next OTA report in processOTAMcuUpdate
	 * can post the success dialog.
	 */
	void processReboot(){		hideProgress();
		cancelOTATimer();
		otaPhase = -99;
		mHandler.sendEmptyMessage(handler_key.KEEP_SCREEN_NORMAL.ordinal());
		mLEGEEDevice.stopSubscibeDevice();
		subscribe();
	}


	/**
	 * Applies the latest device state to the screen and routes OTA reports. It runs on the main
	 * thread, either directly from didReceiveData or through UPDATE_UI.
	 */
	private void updateUI() {
		// If otaPhase is 4 and the version starts with 'c', the phase moves to sending (2).
		if (otaPhase == 4)
		{
			if (versionData != null && !versionData.equals("") && versionData.substring(0, 1).toLowerCase().equals("c"))
			{
				otaPhase = 2;
			}

		}

		// Runs the upgrade step machine whenever the device flags a new OTA report.
		if(mLEGEEDevice.isOTAMcuUpdate())
		{
			processOTAMcuUpdate();
		}

		if (mLEGEEDevice.sdata_status_model != null) {
			modelData = mLEGEEDevice.sdata_status_model;
		}

		// versionData changes only when the device flags a version update, and each change
		// re-evaluates whether the schedule-voice row is shown.
		if (mLEGEEDevice.sdata_status_version != null && mLEGEEDevice.isVersionUpdate() ) {
			versionData = mLEGEEDevice.sdata_status_version;
			updateScheduleVoice();
		}

		// A version starting with 'b' sets needOTA and oneTime.
		if (versionData != null && !versionData.equals("") && versionData.substring(0, 1).toLowerCase().equals("b"))
		{
			needOTA = true;
			oneTime = true;
		}
		// During the reboot wait (phase 10), a version starting with 'v' or 't' ends the wait
		// through processReboot and skips the rest of this refresh.
		if (otaPhase == 10) {
			if (versionData != null && !versionData.equals("")&& (versionData.substring(0, 1).toLowerCase().equals("v")|| versionData.substring(0, 1).toLowerCase().equals("t"))){
				processReboot();
				return;
			}
		}

		if(mLEGEEDevice.sdata_status_sn!=null){
			tvRobotSN.setText(mLEGEEDevice.sdata_status_sn);
		}

		if (mLEGEEDevice.data_status_water_tank == WATER_TANK_FULL) {
			waterboxig.setImageResource(R.drawable.map_remind_icon_water_ok);
		} else if (mLEGEEDevice.data_status_water_tank == WATER_TANK_EMPTY) {
			waterboxig.setImageResource(R.drawable.map_remind_icon_water_empty);
		} else if (mLEGEEDevice.data_status_water_tank == WATER_TANK_STUCK) {
			waterboxig.setImageResource(R.drawable.map_remind_icon_water_fail);
		}

		if (mLEGEEDevice.data_status_trash_can == TRASH_CAN_NORMAL) {
			dustig.setImageResource(R.drawable.map_remind_icon_dustbox_normal);
		} else if (mLEGEEDevice.data_status_trash_can == TRASH_CAN_FULL) {
			dustig.setImageResource(R.drawable.map_remind_icon_dustbox_full);
		}
		// Child-lock controls are shown only when the device reports support for the future
		// version. A pending send is resolved when the device flags a child-lock update; the extra
		// notice appears only if the lock ended up on.
		if(mLEGEEDevice.isSupportChildLock(getFutureVersion()))
		{
			layoutChildLock.setVisibility(View.VISIBLE);
			if(mLEGEEDevice.data_mode_child_lock==1){
				iv_child_lock.setImageResource(R.drawable.child_lock_locked);
			}else{
				iv_child_lock.setImageResource(R.drawable.child_lock_unlocked);
			}
			if(mLEGEEDevice.isChildLockUpdate()){
				if(bSendChildLock)
				{
					bSendChildLock =false;
					hideProgress();
					if(mLEGEEDevice.data_mode_child_lock==1)
					{
						showMessage(String.format(Locale.ENGLISH,"%s\n\n%s",m_app.getString("A5-300A78"),m_app.getString("A5-300A79")));
					}

				}
					// Setting the switch re-enters its listener. The listener returns early
					// because the state already matches, so no command is sent back.
					childLockSwitch.setChecked(mLEGEEDevice.data_mode_child_lock == 1 ?true:false);
			}
		}

		// Shown as is, including an empty string before the first version report.
		tvDeviceVersionNum.setText(versionData);
		if(mLEGEEDevice.isCleaningParameterUpdate())
		{
			updateCustomMode();
		}
		if(mLEGEEDevice.isSilentSchedulingUpdate())
		{
			updateSilentScheduling();
		}
		if(mLEGEEDevice.isAudioControlUpdate())
		{
			updateAudioControl();
		}

	}

	/**
	 * Starts the automatic upgrade at most once per screen. The first call with bAutoOTA set posts
	 * AUTO_OTA, which performs a click on the update button.
	 */
	@Override
	public void doMainJob() {
		if (bAutoOTA && bAutoOTAFirstTime) {
			bAutoOTAFirstTime = false;
			mHandler.sendEmptyMessage(handler_key.AUTO_OTA.ordinal());
		}
	}

	/**
	 * Called once the device confirms boot mode: phase becomes 2, retries reset, and the first
	 * batch goes out from the current packetIndex.
	 */
	protected void deviceReadyInBootMode() {
		cancelOTATimer();
		nRetryCount = 0;
		otaPhase = OTA_ENTER_BOOT_MODE;
		sendPacket();
		goNext = false;
	}
	/**
	 * Advances the upgrade from one OTA report. Example: in phase 0 a report of 3 (boot mode ok)
	 * moves to phase 1 and sends a ping; in phase 1 a report of 5 (ping ok) starts sending in
	 * phase 2. In phase 2 any report other than 0 or 1 is an ack for processSendPacket.
	 */
	protected void processOTAMcuUpdate(){
		Log.d("OTA", "mLEGEEDevice.data_ota_mcu=" + mLEGEEDevice.data_ota_mcu+",otaPhase="+otaPhase+">>");
		switch (otaPhase) {
			case OTA_ENTER_BOOT_MODE:
				if (mLEGEEDevice.data_ota_mcu != 1 && mLEGEEDevice.data_ota_mcu != 0) {
					cancelOTATimer();
					processSendPacket();
				}
				break;
			case OTA_IDLE:
				if(mLEGEEDevice.data_ota_mcu==OTA_ENTER_BOOT_MODE_OK)
				{
					// sendPingDeviceEnterBootMode re-arms the watchdog with its own 6 s delay,
					// which is the one that takes effect.
					cancelOTATimer();
					otaPhase = 1;
					nOTATimeout = 20000;
					startOTATimer();
					sendPingDeviceEnterBootMode();
				}
				// A device that answers the enter command with ping-ok goes straight to sending,
				// skipping the ping step.
				if(mLEGEEDevice.data_ota_mcu==OTA_PING_BOOT_MODE_OK){
					deviceReadyInBootMode();
				}
				break;
			case 1:
				if(mLEGEEDevice.data_ota_mcu==OTA_PING_BOOT_MODE_OK){
					deviceReadyInBootMode();
				}
				break;
			// Any report during the reboot wait ends it and fetches fresh device status through
			// the view state.
			case 10:
				hideProgress();
				cancelOTATimer();
				otaPhase = -99;				view_state = Control_View_State.Get_Device_Status;
				mHandler.sendEmptyMessage(handler_key.PROCESS_VIEW_STATE.ordinal());
						break;
			// The first report after the reboot wait closes the upgrade: the phase returns to -1,
			// and the success dialog is posted only if the transfer ended with a DONE ack.
			case -99:
												Log.d("OTA", " case -99 FW_UPGRADE_SUCCESS mLEGEEDevice.data_ota_mcu=" + mLEGEEDevice.data_ota_mcu+",otaPhase="+otaPhase);				otaPhase = -1;
				if (bFWUpgradeSuccess) {
					mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
				}

				break;
		}
		Log.d("OTA", "mLEGEEDevice.data_ota_mcu=" + mLEGEEDevice.data_ota_mcu+",otaPhase="+otaPhase+"<<");
	}
	/**
	 * Handles one device ack while sending. Resend-type acks first pass through
	 * checkCommandTimimg, so a burst of identical acks within 400 ms starts only one batch.
	 */
	protected void processSendPacket(){
		switch (mLEGEEDevice.data_ota_mcu) {
			// DONE: the image was accepted. Phase becomes 10 with a 21 s watchdog and a waiting
			// message, and success is recorded both here and on the app object.
			case OTA_MCU_ACK_DONE:
				Log.d("Nice7", "OTA_MCU_ACK_DONE "+mLEGEEDevice.data_ota_mcu);
				SDKLog.c("OTA_MCU_ACK_DONE <<"+mLEGEEDevice.data_ota_mcu);
				otaProgressDialog.dismiss();
				otaPhase = 10;
				nOTATimeout = 21000;
				bFWUpgradeSuccess = true;
				m_app.bDoOTASuccess = true;
				startOTATimer();
				showProgress("等待機器人重新開機,請稍候....", 25000);
				break;
			case OTA_MCU_ACK_CURRENT:
				Log.d("Nice7", "OTA_MCU_ACK_CURRENT Resend current packet"+mLEGEEDevice.data_ota_mcu);
				if(!checkCommandTimimg())
				{
					return;
				}
				// CURRENT: rewinds one batch so it is sent again; after sending 16 to 23,
				// packetIndex 24 goes back to 16.
				packetIndex -= 8;
				sendPacket();
				goNext = false;
				break;
			case OTA_MCU_ACK_NEXT:
				Log.d("Nice7", "OTA_MCU_ACK_NEXT Resend for next packet"+mLEGEEDevice.data_ota_mcu);
				if(!checkCommandTimimg())
				{
					return;
				}
				// NEXT: packetIndex already points past the last batch, so sending just continues.
				sendPacket();
				goNext = false;
				break;
			case OTA_MCU_ACK_PREVIOUS:
				Log.d("Nice7", "OTA_MCU_ACK_PREVIOUS Resend Resend previouse packet"+mLEGEEDevice.data_ota_mcu);
				if(!checkCommandTimimg())
				{
					return;
				}
				// PREVIOUS: rewinds two batches (24 back to 8), so the previous batch and the
				// current one are both sent again.
				packetIndex -= 16;
				sendPacket();
				goNext = false;
				break;
			// Any failure ack ends the transfer with phase 10 and bFWUpgradeSuccess false, so the
			// later reboot handling posts no success dialog.
			case OTA_MCU_ACK_PACKAGE_FAIL:
			case OTA_MCU_ACK_CRC_FAIL:
			case OTA_MCU_ACK_FLASH_FAIL:
				otaPhase = 10;				bFWUpgradeSuccess = false;
				otaProgressDialog.dismiss();
				SDKLog.c("OTA_MCU_ACK_PACKAGE_FAIL <<"+mLEGEEDevice.data_ota_mcu);
				showUpgradeFail();
				break;
			// OFFSET: the device will report where to resume. Phase 3 lets didReceiveData pass the
			// reply to processOTAOffset, and the pack retry count restarts.
			case OTA_MCU_ACK_OFFSET:
				if(!checkCommandTimimg())
				{
					return;
				}
				otaPhase = OTA_ENTER_BOOT_MODE_OK;
				nOtaRetryCount = 0;
				sendAskOffsetCommand();
				break;
			// RESTART: begins again from slice 0 with the ping step. The duplicate-offset memory
			// is cleared so the first new offset request is not taken for a repeat.
			case OTA_MCU_RESTART_OTA: {
				Log.d("Nice7", "OTA_MCU_RESTART_OTA");
				cancelOTATimer();
				packetIndex = 0;
				nLastOffsetKey  = 0;
				nLastKetRepeatTimes = 0;
				otaPhase = 1;
				nOTATimeout = 20000;
				startOTATimer();
				sendPingDeviceEnterBootMode();
			}
			break;
		}
	}
	/**
	 * Asks the device for its resume offset with user command 3F88. The reply goes to
	 * processOTAOffset, and 45 s are allowed for it.
	 */
	public void sendAskOffsetCommand()
	{
		nOTATimeout = 45000;
		startOTATimer();
		SDKLog.c("奇怪sendAskOffsetCommand >>");
		mLEGEEDevice.sendUserCommand("3F88");
		SDKLog.c("奇怪sendAskOffsetCommand <<");
	}
	/**
	 * Shown after a package, CRC or flash failure ack.
	 */
	protected void showUpgradeFail() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_msg);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvErr = (TextView) window.findViewById(R.id.err_message);
		tvErr.setText(m_app.getString("A5-300A38"));
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Fills every label from app string keys through m_app.getString.
	 */
	private void initLanguage() {
		toolbar_title.setText(m_app.getString("A5-300C01"));
		dailyMaintain.setText(m_app.getString("A5-300C02"));
		waterboxtx.setText(m_app.getString("A5-300T03"));
		dusttx.setText(m_app.getString("A5-300T08"));
		managerRobot.setText(m_app.getString("A5-300C23"));
		tvDeviceVersion.setText(m_app.getString("A5-300T24"));
		tvUpdateFW.setText(m_app.getString("A5-300T25"));
		tvReset.setText(m_app.getString("A5-300T41"));
		tvRename.setText(m_app.getString("A5-300T40"));
		tvAudioTitle.setText(m_app.getString("A5-300T59"));
		tvAudioLanguageL.setText(m_app.getString("A5-300T60"));
		tvAudioVloumeL.setText(m_app.getString("A5-300T61"));
		tvCustomMode.setText(m_app.getString("A5-300T53"));
		tvNotDisturbL.setText(m_app.getString("A5-300T55"));
		tvRobotSNL.setText(m_app.getString("A5-300T54"));
		createVoice.setText(m_app.getString("A5-301T14"));
		tvLogData.setText(m_app.getString("A5-300T63"));
		scheduleVoice.setText(m_app.getString("A5-304T01"));
		tvChildLock.setText(m_app.getString("A5-300A07"));
	}

	/**
	 * Binds the views of device_setting_page7 and installs the toolbar as the action bar with its
	 * built-in title hidden, since toolbar_title holds the title text.
	 */
	private void initView() {
		dailyMaintain = (TextView) findViewById(R.id.dailyMaintain);
		tvDeviceVersion = (TextView) findViewById(R.id.version);
		tvDeviceVersionNum = (TextView) findViewById(R.id.versionNum);
		managerRobot = (TextView) findViewById(R.id.managerRobot);
		tvUpdateFW = (TextView) findViewById(R.id.update);
		tvReset = (TextView) findViewById(R.id.reset);
		tvRename = (TextView) findViewById(R.id.tvRename);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		waterboxig = (ImageView) findViewById(R.id.waterbox);
		dustig = (ImageView) findViewById(R.id.dust);
		waterboxtx = (TextView) findViewById(R.id.waterboxtx);
		dusttx = (TextView) findViewById(R.id.dusttx);
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		tvAudioTitle = (TextView) findViewById(R.id.tvAudioTitle);
		tvAudioLanguageL = (TextView) findViewById(R.id.tvAudioLanguageL);
		tvAudioLanguage = (TextView) findViewById(R.id.tvAudioLanguage);
		tvAudioVloumeL = (TextView) findViewById(R.id.tvAudioVloumeL);
		tvCustomMode = (TextView) findViewById(R.id.tvCustomMode);
		tvNotDisturbL = (TextView) findViewById(R.id.tvNotDisturbL);
		tvNotDisturb = (TextView) findViewById(R.id.tvNotDisturb);
		tvRobotSNL = (TextView) findViewById(R.id.tvRobotSNL);
		tvRobotSN = (TextView) findViewById(R.id.tvRobotSN);
		ivCustom = (ImageView) this.findViewById(R.id.ivCustom);
		NotDisturbEnableSwitch = (Switch) this.findViewById(R.id.NotDisturbEnableSwitch);
		volumeSeekbar = (SeekBar) this.findViewById(R.id.volumeSeekbar);
		createVoice = (TextView) findViewById(R.id.createVoice);
		tvLogData = (TextView) findViewById(R.id.tvLogData);
		scheduleVoice = (TextView) findViewById(R.id.scheduleVoice);
		iv_schedule = (ImageView) findViewById(R.id.iv_schedule);
		scheduleVoiceLayout = (RelativeLayout) findViewById(R.id.scheduleVoiceLayout);
		iv_create = (ImageView) findViewById(R.id.iv_create);
		iv_child_lock = (ImageView) this.findViewById(R.id.iv_child_lock);
		tvChildLock = (TextView)this.findViewById(R.id.tvChildLock);
		childLockSwitch = (Switch) this.findViewById(R.id.childLockSwitch);
		layoutChildLock = (RelativeLayout)this.findViewById(R.id.layoutChildLock);

	}

	/**
	 * Wires all controls. Most taps are debounced through the inherited lastClickTime, so two taps
	 * within 1000 ms run once. lastClickTime is shared, so a tap on one control also blocks a
	 * different control for that second.
	 */
	private void initEvent() {
		online = isDeviceCanBeControlled();

		tvUpdateFW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					// A version label reading "V-.-" stops the upgrade with an error before any
					// network request.
					if (tvDeviceVersionNum.getText().toString().equals("V-.-")) {
						showOTAError(m_app.getString("A5-300A39"));
						return;
					}
					bOtaLanMode = mLEGEEDevice.isLAN();
					// For a user-started upgrade, robot status 4 blocks the upgrade unless the
					// work state is 5 or 10. The automatic upgrade skips this check.
					if(!bAutoOTA)
					{
						if (mLEGEEDevice.data_status_robot_status == 4) {
							if ((mLEGEEDevice.data_status_work_state != 5) && (mLEGEEDevice.data_status_work_state != 10)) {
								showOTAError(m_app.getString("A5-300A33"));
								return;
							}
						}
					}
					checkUpgradeTask();
				}
			}
		});

		tvReset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					showResetDefaultConfirm();
				}
			}
		});
		tvRename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					showRename();
				}
			}
		});

		waterboxtx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWaterBoxSate();
			}
		});
		waterboxig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWaterBoxSate();
			}
		});

		dusttx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDustBoxSate();
			}
		});
		dustig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDustBoxSate();
			}
		});
		tvCustomMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomModePage();
			}
		});
		ivCustom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomModePage();
			}
		});


		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The volume is sent once when the thumb is released, not on every step.
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sendCommandAudioControl();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		NotDisturbEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Returning when the flag already matches keeps updateSilentSchedueUI's setChecked
				// from sending the schedule back to the device.
				if(notDistrub.bEnableNotDistrub == (isChecked?1:0))
				{
					return;
				}
				notDistrub.bEnableNotDistrub = isChecked ? 1:0 ;
				Log.d("Nice7", "1114 onCheckedChanged isChecked="+isChecked);
				sendCommandSilentSchedule();

			}
		});

		tvNotDisturbL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotDisturbPage();
			}
		});
		tvNotDisturb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotDisturbPage();
			}
		});

		tvAudioLanguageL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					Intent i = new Intent(DeviceSetting7Activity.this, AudioSettingActivity.class);
					startActivity(i);
				}
			}
		});
		createVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					Intent i = new Intent(DeviceSetting7Activity.this, ScheduleVoiceActivity.class);
					startActivity(i);
				}
			}
		});

		iv_create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					Intent i = new Intent(DeviceSetting7Activity.this, ScheduleVoiceActivity.class);
					startActivity(i);
				}
			}
		});

		scheduleVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					checkScheduleFW();
				}
			}
		});

		iv_schedule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					checkScheduleFW();
				}
			}
		});
		tvLogData.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					Log.d("Nice7", "perform click!!!");
					askUploadLog();
				}
			}
		});

		// Hidden gesture: the first tap opens a 2 s window and later taps are counted; more than 3
		// extra taps (5 taps in total) post MAIL_APP_LOG. managerRobot shares bStartClick and
		// nClickCount, so taps on both add up, and whichever control opened the window decides the
		// action.
		dailyMaintain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!bStartClick){
					bStartClick = true;
					nClickCount = 0;
					final Timer mtimer =new Timer();
					mtimer.schedule( new TimerTask(){
						@Override
						public void run() {
							mtimer.cancel();
							bStartClick = false;
							if(nClickCount>3){
								mHandler.sendEmptyMessage(handler_key.MAIL_APP_LOG.ordinal());
							}
							nClickCount =0;
						}
					}, 2000);
				}else{
					nClickCount++;
				}
			}
		});
		// Same 2 s gesture for the older app log. It has its own window flag but shares
		// nClickCount with the other two gestures.
		tvAudioTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!bStartClickOld){
					bStartClickOld = true;
					nClickCount = 0;
					final Timer mtimer =new Timer();
					mtimer.schedule( new TimerTask(){
						@Override
						public void run() {
							mtimer.cancel();
							bStartClickOld = false;
							if(nClickCount>3){
								mHandler.sendEmptyMessage(handler_key.MAIL_APP_LOG_OLD.ordinal());
							}
							nClickCount  =0;
						}
					}, 2000);
				}else{
					nClickCount++;
				}
			}
		});

		// Same gesture, leading to the log upload question.
		managerRobot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!bStartClick){
					bStartClick = true;
					nClickCount = 0;
					final Timer mtimer =new Timer();
					mtimer.schedule( new TimerTask(){
						@Override
						public void run() {
							mtimer.cancel();
							bStartClick = false;
							if(nClickCount>3){
								mHandler.sendEmptyMessage(handler_key.ASK_UPLOAD_LOG.ordinal());
							}
							nClickCount =0;
						}
					}, 2000);
				}else{
					nClickCount++;
				}
			}
		});
		childLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Returns early when the device already reports this state, so updateUI syncing
				// the switch sends no command.
				if(mLEGEEDevice.data_mode_child_lock == (isChecked?1:0))
				{
					return;
				}
				Log.d("Nice7", "1114 onCheckedChanged isChecked="+isChecked);
				sendCommandChildLock(isChecked);

			}
		});
	}

	/**
	 * Clears all transfer state, then fetches the firmware descriptor. The test-mode descriptor is
	 * used when the app marks this device's MAC for firmware testing; the test index is loaded
	 * first.
	 */
	public void checkUpgradeTask() {

		binFileLength = 0;
		packetIndexMax = 0;
		packetIndex = 0;
		packetLength = 0;
		allBytes = null;
		goNext = false;
		doneConfirmed = false;
		bOTAWaitingGetStatus = false;
		CheckUpgradeTask checkTask = new CheckUpgradeTask();
		m_app.loadFWTestIndex(mLEGEEDevice.getMacAddress());
		checkTask.execute(m_app.isFWTestMode(mLEGEEDevice.macAddress) ? mLEGEEDevice.getTestFWUpgradeFile(m_app.nFWTestIndex) : mLEGEEDevice.getFWUpgradeFile());
	}

	/**
	 * Shows the schedule-voice row when the future version number is 11 or more. A leading 'v' or
	 * 't' is dropped and the dots removed, so "V1.1" gives 11 (shown) and "V1.0" gives 10
	 * (hidden); a version without that prefix counts as "1.0".
	 */
	public void updateScheduleVoice()
	{
		String version = mLEGEEDevice.sdata_future_version;

		String sVersion = "1.0";
		if (version.substring(0, 1).toLowerCase().equals("v") || version.substring(0, 1).toLowerCase().equals("t"))
		{
			sVersion = version.substring(1);
		}
		int versionCode = Integer.parseInt(sVersion.replace(".", ""));
		if(versionCode >=11) {
			scheduleVoiceLayout.setVisibility(View.VISIBLE);
		}else{
			scheduleVoiceLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the schedule voice screen with no version check.
	 */
	public void checkScheduleFW() {
		Intent i = new Intent(DeviceSetting7Activity.this, ScheduleVoiceActivity.class);
		startActivity(i);
	}
	/**
	 * Rename dialog. An empty name, or one m_app.isNameExist reports for another device, keeps the
	 * dialog open with a message; otherwise the name is set on the device object.
	 */
	public void showRename() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		popup = true;
		Window window = dialog.getWindow();
		window.setContentView(R.layout.rename_robot_layout);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvName = (TextView) window.findViewById(R.id.tvName);
		final TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);
		final EditText nameText = (EditText) window.findViewById(R.id.name_edit);
		tvName.setText(m_app.getString("A5-300A46"));
		nameText.setText(mLEGEEDevice.getName());
		LinearLayout llcancel = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
		llcancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String devicename = nameText.getText().toString();
				if (devicename.length() == 0) {
					tvMsg.setText(m_app.getString("A5-300A47"));
					return;
				}
				if(m_app.isNameExist(devicename,mLEGEEDevice.getMacAddress())){
					tvMsg.setVisibility(View.VISIBLE);
					tvMsg.setText(m_app.getString("A607A04"));
					return;
				}else{
					mLEGEEDevice.setName(devicename);
				}
				if (dialog.isShowing())
					dialog.cancel();
			}
		});
	}

	/**
	 * Asks before sending reset-to-default. The toast is shown right after sending, without
	 * waiting for a device reply.
	 */
	public void showResetDefaultConfirm() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm);

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-300A42"));

		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llYes = (LinearLayout) window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				mLEGEEDevice.resetToDefault();
				Toast.makeText(DeviceSetting7Activity.this, m_app.getString("A5-300A45"), Toast.LENGTH_SHORT).show();
			}
		});


	}
	/**
	 * Shows progress for 1 s while the clean-sensor command is sent.
	 */
	public void sendCleanSensorCommand()
	{
		showProgress("傳送已清潔感應器命令,請稍候....",1000);
		mLEGEEDevice.cleanSensorCommand();
	}


	/**
	 * Only the full state opens the dialog with the cleaned checkbox; every other value shows the
	 * normal text.
	 */
	void showDustBoxSate() {
		if (mLEGEEDevice.data_status_trash_can == TRASH_CAN_FULL) {
			showDustBoxFailSate();
		} else {
			showDustBoxSateOk();
		}
	}

	void showDustBoxSateOk() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		popup = true;
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dustbox_status);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.msg_title);
		TextView tvMsg = (TextView) window.findViewById(R.id.dust_normal_tv);
		LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
		tvTitle.setText(m_app.getString("A5-300T08"));
		tvMsg.setText(m_app.getString("A5-300A09"));
		llok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

	}

	/**
	 * Ticking the checkbox before confirming sends the dust-box-cleaned command.
	 */
	void showDustBoxFailSate() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		popup = true;
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dustbox_status_fail7);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.msg_title);
		TextView tvMsg = (TextView) window.findViewById(R.id.dust_full_tv);
		TextView tvClean = (TextView) window.findViewById(R.id.clean_box);
		final CheckBox checkBox_dustbox_clean = (CheckBox) window.findViewById(R.id.checkBox_dustbox_clean);
		checkBox_dustbox_clean.setText(m_app.getString("A5-300A21"));
		tvTitle.setText(m_app.getString("A5-300T08"));
		tvMsg.setText(m_app.getString("A5-300A10"));
		tvClean.setText(m_app.getString("A5-300A11"));

		LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
		llok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if(checkBox_dustbox_clean.isChecked())
				{
					sendCleanDustCommand();
				}
			}
		});
	}

	/**
	 * Shows progress for 1 s while the dust-box-cleaned command is sent.
	 */
	void sendCleanDustCommand()
	{
		showProgress("傳送已清潔集塵盒命令,請稍候....",1000);
		mLEGEEDevice.cleanDustCommand();
	}

	/**
	 * Static explanation of the three water tank states; nothing is sent.
	 */
	void showWaterBoxSate() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		popup = true;
		Window window = dialog.getWindow();
		window.setContentView(R.layout.waterbox_status);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.msg_title);
		TextView tvWaterTankFull = (TextView) window.findViewById(R.id.water_normal_tv);
		TextView tvWaterTankEmpty = (TextView) window.findViewById(R.id.water_empty_tv);
		TextView tvWaterTankFail = (TextView) window.findViewById(R.id.water_fail_tv);
		LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
		tvTitle.setText(m_app.getString("A5-300T03"));
		tvWaterTankFull.setText(m_app.getString("A5-300A04"));
		tvWaterTankEmpty.setText(m_app.getString("A5-300A05"));
		tvWaterTankFail.setText(m_app.getString("A5-300A06"));

		llok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Password prompt reached through SHOW_Engineering_MODE. It closes when the lower-cased entry
	 * equals a fixed word; a wrong entry shows the error text and keeps the prompt open.
	 */
	void gotoEngineeringMode() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		popup = true;
		Window window = dialog.getWindow();
		window.setContentView(R.layout.password_confirm);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final TextView incorrectPwd = (TextView) window.findViewById(R.id.incorrectpwd);
		final EditText pwdEdit = (EditText) window.findViewById(R.id.pwd_edit);
		LinearLayout llcancel = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
		incorrectPwd.setVisibility(View.INVISIBLE);
		llcancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				popup = false;
			}
		});
		llok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdEdit.getText().toString().toLowerCase().equals("legee")) {
					if (dialog.isShowing())
						dialog.cancel();
				} else {
					incorrectPwd.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Stops both watchdogs and closes any open log stream before the base cleanup.
	 */
	@Override
	protected void onDestroy() {
		cancelOTATimer();
		cancelLOGTimer();
		closeLogFile();
		super.onDestroy();

	}

	/**
	 * A recreated activity (saved state present) is restarted through
	 * EltadorAppCompatActivity.doRestart instead of being rebuilt.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			EltadorAppCompatActivity.doRestart(this);
			return;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting_page7);
		// The screen may sleep by default; KEEP_SCREEN_ON is only set during an upgrade or a log
		// download.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initDevice();

		initView();
		initEvent();
		initLanguage();
		sharePre = SharePreference.getInstance(this);
		// The extra "Y" turns on the automatic upgrade that doMainJob later starts.
		String s = getIntent().getStringExtra("AutoOTA");
		if (s != null && s.equals("Y")) {
			bAutoOTA = true;
		}

	}

	/**
	 * Entry point for device reports. Until the first status arrives (bGetStatusOK false), only
	 * reports with sn 100 are handled. Everything runs under lockDataPoint, so the base parsing
	 * and the dispatch below see the same data.
	 */
	@Override
	protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap,
								  int sn) {
		if(bGetStatusOK||sn == 100){
			synchronized (lockDataPoint) {
				super.didReceiveData(result, device, dataMap, sn);
				if(mLEGEEDevice.isOTAAskOffsetUserComamndUpdate()){
					// Offset replies count only while sending (2) or waiting for an offset (3).
					if(otaPhase == OTA_ENTER_BOOT_MODE || otaPhase == OTA_ENTER_BOOT_MODE_OK){
						processOTAOffset(mLEGEEDevice.data_user_command);
					}
				}
				if(mLEGEEDevice.isAskLogDataUpdate())
				{
					processLogData(mLEGEEDevice.data_user_command);
				}
				if(mLEGEEDevice.isLogDataUpdate())
				{
					addLogData(LEGEE.data_user_command_binary);
				}
				// Views must change on the main thread; when this callback arrives on another
				// thread, the refresh is posted as UPDATE_UI.
				if (Looper.myLooper() == Looper.getMainLooper()){
					Log.d("OTA", " didReceiveData = mainthread");
					updateUI();
				}
				else{
					Log.d("OTA", " didReceiveData = not mainthread");
					mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
				}
				// The first report handled completes the status fetch.
				if(!bGetStatusOK){
					getStatusFinish();
				}
			}
		}

	}
	/**
	 * Resumes sending at the slice the device asks for. data[1] is a retry count and data[2..5] a
	 * little-endian byte offset; the offset divided by 512 is both the duplicate key and the new
	 * packetIndex. Example: bytes 00 0A 00 00 give 0x0A00 = 2560, so sending resumes at slice 5.
	 */
	public void processOTAOffset(byte[] data)
	{
		SDKLog.c(" timetest processOTAOffset ="+otaPhase);
		SDKLog.c("timetest processOTAOffset bSending="+bSending);
		int nRetryCount = (data[1]&0xff);

		int nOffset = (data[2] & 0xff);
		nOffset += ((data[3] & 0xff) << 8);
		nOffset += ((data[4] & 0xff) << 16);
		nOffset += ((data[5] & 0xff) << 24) ;
		int nOffsetKetRepeat = nOffset/512;
		// The same key with a new retry count is a real repeat request and goes ahead.
		if(nOffsetKetRepeat == nLastOffsetKey)
		{
			if(nLastKetRepeatTimes == nRetryCount)
			{
				// same offset and same retry count: duplicate request, ignore it
				SDKLog.c("timetest nLastKetRepeatTimes == nRetryCount   nLastKetRepeatTimes="+nLastKetRepeatTimes+"nRetryCount="+nRetryCount);
				SDKLog.c("重複Key了");
				return;
			}else{
				SDKLog.c("timetest nLastKetRepeatTimes != nRetryCount   nLastKetRepeatTimes="+nLastKetRepeatTimes+"nRetryCount="+nRetryCount);
				SDKLog.c("正常Retry");
			}
			nLastKetRepeatTimes = nRetryCount;
		}else{
			// An offset behind the last accepted one is stale and dropped.
			if(nOffsetKetRepeat < nLastOffsetKey)
			{
				SDKLog.c("packetIndexNew < nLastOffsetKey");
				return;
			}
			nLastKetRepeatTimes = nRetryCount;
			nLastOffsetKey  = nOffsetKetRepeat;
			SDKLog.c("timetest new offset nLastOffsetKey=" + nLastOffsetKey+" nLastKetRepeatTimes="+nLastKetRepeatTimes);
		}

		SDKLog.c("timetest processOTAOffset nRetryCount="+nRetryCount+" packetIndexNew="+ nOffsetKetRepeat);
		// Key and retry count are already recorded here, so a request dropped because a batch is
		// in progress is treated as a duplicate if it arrives again unchanged.
		if(bSending){
			SDKLog.c("timetest processOTAOffset bSending=true");
			return;
		}
		cancelOTATimer();
		// Recomputed from the same bytes, giving the same value as the key.
		packetIndex = (data[2] & 0xff);
		packetIndex += ((data[3] & 0xff)  << 8);
		packetIndex += ((data[4] & 0xff)  << 16);
		packetIndex += ((data[5] & 0xff)  << 24)  ;
		packetIndex = packetIndex / 512;
		otaPhase = OTA_ENTER_BOOT_MODE;
		SDKLog.c(" 77777 processOTAOffset ="+otaPhase+"packetIndex= "+packetIndex);
		sendPacket();
		Log.d("Nice7", " processOTAOffset ="+otaPhase+"packetIndex= "+packetIndex);

	}
	/**
	 * Decides what to offer once the descriptor is read; both versions are reduced to digits.
	 * Local "V1.1.9" becomes 119 and descriptor "V1.2.0" becomes 120, so an upgrade is offered;
	 * equal numbers show the up-to-date message, and a lower descriptor version shows nothing.
	 * Automatic or scheduled upgrades skip the comparison and are forced. Test mode, or a local
	 * version starting with 't', always offers the upgrade.
	 */
	protected void checkFWVersion() {

		// A missing or empty version is treated as V1.0.0.
		if (versionData == null) {
			versionData = "V1.0.0";
		}
		if (versionData.equals("")) {
			versionData = "V1.0.0";
		}
		this.bForceUpdateFW = false;

		String sVersionLocal = "1.0.0";
		if (versionData.substring(0, 1).toLowerCase().equals("v") || versionData.substring(0, 1).toLowerCase().equals("t"))
		{
			sVersionLocal = versionData.substring(1);
		}
		sVersionLocal = sVersionLocal.replace(".", "");
		// The descriptor version always loses its first character, whatever it is, and then its
		// dots.
		otaVersion = otaVersion.substring(1);
		otaVersion = otaVersion.replace(".", "");
		// Keeps the digits-only descriptor version for finding the release note file.
		sOtaVersion = otaVersion;

		int nOTAVersion = Integer.parseInt(otaVersion);
		int nLocalVersion = Integer.parseInt(sVersionLocal);
		if (this.bAutoOTA||this.bScheduleUpdateFW) {
			this.bAutoOTA = false;
			this.bScheduleUpdateFW = false;
			this.bForceUpdateFW = true;
			this.showAskUpgradeNewFW();
		}
		else
		{
			if (m_app.isFWTestMode(mLEGEEDevice.macAddress)) {
				showAskUpgradeNewFW();
			}
			else if(!m_app.isFWTestMode(mLEGEEDevice.macAddress) && versionData.substring(0,1).toLowerCase().equals("t"))
			{
				showAskUpgradeNewFW();
			}
			else {
				if (nOTAVersion == nLocalVersion) {
					showDeviceFWisNew();
				} else if (nOTAVersion > nLocalVersion) {
					this.showAskUpgradeNewFW();
				}
			}
		}
	}

	String sOtaVersion;

	/**
	 * Fetches the release note for sOtaVersion (test or release location); CheckUpgradeNoteTask
	 * then picks the question dialog.
	 */
	protected void showAskUpgradeNewFW() {
		CheckUpgradeNoteTask checkUpgradeNoteTask = new CheckUpgradeNoteTask();
		m_app.loadFWTestIndex(mLEGEEDevice.getMacAddress());
		checkUpgradeNoteTask.execute(m_app.isFWTestMode(mLEGEEDevice.macAddress) ? mLEGEEDevice.getTestFWUpgradeNoteFile(m_app.nFWTestIndex,sOtaVersion) : mLEGEEDevice.getFWUpgradeNoteFile(sOtaVersion));
	}

	/**
	 * Upgrade question with generic text. Declining returns to the main page only when the upgrade
	 * is forced.
	 */
	protected void showAskUpgradeNewFWWithNoneNote() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvErr = (TextView) window.findViewById(R.id.err_message);
		tvErr.setText(m_app.getString("A5-300A30"));
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if(bForceUpdateFW)
				{
					backMainPage();
				}
			}
		});
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				startDownloadFW();
			}
		});
	}

	/**
	 * Upgrade question showing the release note. Declining returns to the main page only when the
	 * upgrade is forced.
	 */
	protected void showAskUpgradeNewFWWithNote(String note) {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvErr = (TextView) window.findViewById(R.id.err_message);

		tvErr.setText(note);
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if(bForceUpdateFW)
				{
					backMainPage();
				}
			}
		});
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				startDownloadFW();
			}
		});
	}


	/**
	 * Variant with a title and the generic question; the background is made transparent only below
	 * API 23.
	 */
	protected void showDeviceFWisNew3() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		if (Build.VERSION.SDK_INT < 23) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}

		TextView tvErr1 = (TextView) window.findViewById(R.id.err_message);
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText(m_app.getString("A5-300A28"));
		tvErr1.setText(m_app.getString("A5-300A30"));
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				startDownloadFW();
			}
		});
	}

	/**
	 * Shown when the descriptor and device versions are equal.
	 */
	protected void showDeviceFWisNew() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.show_message);

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView tvMessage = (TextView) window.findViewById(R.id.message);
		tvMessage.setText(m_app.getString("A5-300A28"));
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Downloads the image named by the descriptor from the device's firmware location (test or
	 * release); the URL is that base plus otaFileName. Devices that are not Legee7 get the
	 * not-responding error instead.
	 */
	protected void startDownloadFW() {
		if (mLEGEEDevice.isLegee7() == false) {
			otaPhase = -1;
			mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
			return;
		}
		mProgressDialog = new ProgressDialog(DeviceSetting7Activity.this);
		mProgressDialog.setMessage(m_app.getString("A5-300A26"));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(true);

		String sURL = mLEGEEDevice.getFWFileURL(m_app.isFWTestMode(mLEGEEDevice.macAddress), m_app.nFWTestIndex)  + otaFileName;
		final DownloadTask downloadTask = new DownloadTask(DeviceSetting7Activity.this);
		downloadTask.execute(sURL);
	}

	/**
	 * Closes c if it is non-null and swallows any IOException.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Downloads the image into the app files directory under otaFileName. doInBackground returns
	 * null on success, "Error" for a non-200 reply, "Cancel" when cancelled, or the exception
	 * text; onPostExecute starts otaProcess only for null. A partial wake lock is held from
	 * onPreExecute to onPostExecute.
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
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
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
				// Overwritten on each download; otaProcess reads it back under the same name.
				File dstFile = new File(getFilesDir(), otaFileName);
				output = new FileOutputStream(dstFile);
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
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
			mWakeLock.release();
			mProgressDialog.dismiss();
			mProgressDialog = null;
			if (result != null) // Error
			{
				final Dialog dialog = new AlertDialog.Builder(DeviceSetting7Activity.this).setView(new EditText(DeviceSetting7Activity.this)).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_msg);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				window.setAttributes(lp);
				window.setBackgroundDrawableResource(android.R.color.transparent);

				TextView tvErr1 = (TextView) window.findViewById(R.id.err_message);
				tvErr1.setText(m_app.getString("A5-300A27"));
				LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
				llSure.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			} else // success
			{
				otaProcess(otaFileName);
			}
		}
	}

	/**
	 * Downloads the release note JSON. onPostExecute reads the entry for the current language,
	 * falls back to "en_us" when that entry is empty, and treats a one-character entry as no note.
	 * A missing key throws JSONException, which also leads to the dialog without a note.
	 */
	private class CheckUpgradeNoteTask extends AsyncTask<String, Void, Boolean> {
		int errType = 0;
		String sJsonTxt = "";

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			BufferedReader in = null;
			try {
				// setFollowRedirects is static, so it turns off redirects for every
				// HttpURLConnection created afterwards in the process, not only this one.
				HttpURLConnection.setFollowRedirects(false);
				URL url = new URL(params[0]);
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}
				in.close();
				sJsonTxt = sb.toString();
				return true;
			} catch (Exception e) {
				closeQuietly(in);
				errType = R.string.fw_upgrade_info_err;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.hide();
			if (result) {
				try {
					JSONObject jsonNote = new JSONObject(sJsonTxt);
					String note = jsonNote.getString(m_app.getCurrentLanguageExt());
					if (note != null) {
						if (note.length() == 0) {
							note = jsonNote.getString("en_us");
						} else if (note.length() == 1) {
							note = null;
						}
					}
					if (note == null) {
						showAskUpgradeNewFWWithNoneNote();
					} else {
						showAskUpgradeNewFWWithNote(note);
					}
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
					showAskUpgradeNewFWWithNoneNote();
				}
			} else {
				showAskUpgradeNewFWWithNoneNote();
			}
		}
	}

	/**
	 * Downloads the descriptor JSON and copies its Model, Version, Date, Length, CRC32, Chksum and
	 * Filename strings into fields before checkFWVersion. Bad JSON or a missing key shows a
	 * descriptor error; a network failure shows the same text in an inline dialog.
	 */
	private class CheckUpgradeTask extends AsyncTask<String, Void, Boolean> {
		int errType = 0;
		String sJsonTxt = "";

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			BufferedReader in = null;
			try {
				HttpURLConnection.setFollowRedirects(false);
				URL url = new URL(params[0]);
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}
				in.close();
				sJsonTxt = sb.toString();
				return true;
			} catch (Exception e) {
				closeQuietly(in);
				errType = R.string.fw_upgrade_info_err;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.hide();
			if (result) {
				try {
					fwUpgradeArray = new JSONObject(sJsonTxt);
					otaModel = fwUpgradeArray.getString("Model");
					otaVersion = fwUpgradeArray.getString("Version");
					otaDate = fwUpgradeArray.getString("Date");
					otaLength = fwUpgradeArray.getString("Length");
					otaCRC32 = fwUpgradeArray.getString("CRC32");
					otaCheckSum = fwUpgradeArray.getString("Chksum");
					otaFileName = fwUpgradeArray.getString("Filename");
					checkFWVersion();
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
					showOTAError(m_app.getString("A5-300A27"));
				}
			} else {
				final Dialog dialog = new AlertDialog.Builder(DeviceSetting7Activity.this).setView(new EditText(DeviceSetting7Activity.this)).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_msg);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				window.setAttributes(lp);
				window.setBackgroundDrawableResource(android.R.color.transparent);

				TextView tvErr1 = (TextView) window.findViewById(R.id.err_message);
				tvErr1.setText(m_app.getString("A5-300A27"));
				LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
				llSure.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog.isShowing())
							dialog.cancel();
					}
				});
			}
		}

		/**
		 * Line parser for "key:value" text with case-insensitive keys. Only the text between the
		 * first and second colon is kept, and a line without a colon throws
		 * ArrayIndexOutOfBoundsException.
		 */
		void parseInfo(String line) {
			String[] items = line.split(":");
			String sKey = items[0];
			String sValue = items[1];
			switch (sKey.trim().toLowerCase()) {
				case "chksum":
					otaCheckSum = sValue.trim();
					break;
				case "length":
					otaLength = sValue.trim();
					break;
				case "filename":
					otaFileName = sValue.trim();
					break;
				case "date":
					otaDate = sValue.trim();
					break;
				case "crc32":
					otaCRC32 = sValue.trim();
					break;
				case "model":
					otaModel = sValue.trim();
					break;
				case "version":
					otaVersion = sValue.trim();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Validates the downloaded image and starts the boot-mode handshake. The file size must equal
	 * the descriptor Length (hex), and its CRC32 must equal the descriptor CRC32 (hex); otherwise
	 * the progress dialog closes with an error. Example: Length "186A0" is 100000 bytes, giving
	 * packetIndexMax ceil(100000 / 522) = 192.
	 */
	private void otaProcess(String sOtaFileName) {
		try {
			// Marks an upgrade in progress on the app object and clears offset-duplicate memory
			// and send timing from any earlier attempt.
			m_app.bDoOTA = true;
			m_app.bDoOTASuccess = false;
			nOtaRetryCount = 0;
			nLastOffsetKey  = 0;
			nLastKetRepeatTimes = 0;
			lastSendOtaTime = 0;
			File bin = new File(getFilesDir(), sOtaFileName);

			InputStream binData = new FileInputStream(bin);

			otaProgressDialog = new NiceProgressDialog(DeviceSetting7Activity.this);
			otaProgressDialog.setMessage(m_app.getString("A5-300A35"));
			otaProgressDialog.setMax(100);
			otaProgressDialog.show();
			otaProgressDialog.setCancelable(false);
			mHandler.sendEmptyMessage(handler_key.KEEP_SCREEN_ON.ordinal());
			allBytes = new byte[(int) bin.length()];
			try {
				binData.read(allBytes);
			} finally {
				binData.close();
			}
			binFileLength = allBytes.length;
			// Slices of 522 bytes, rounded up: 1044 bytes give exactly 2, 1045 bytes give 3.
			packetIndexMax = allBytes.length / 522.0;
			packetIndexMax = Math.round(Math.ceil(packetIndexMax));
			if (Integer.parseInt(otaLength, 16) == binFileLength) {
				long lngExpectedCRC32 = Long.parseLong(otaCRC32, 16);
				Checksum checksum = new CRC32();
				checksum.update(allBytes, 0, allBytes.length);
				long lngChecksum = checksum.getValue();
				if (lngExpectedCRC32 == lngChecksum) {
					try {
						// Descriptor checksum parsed as hex for the closing frame. The flags below
						// reset for a fresh transfer starting at OTA_IDLE.
						appcodeChksum = Long.parseLong(otaCheckSum, 16);
						isFileValid = 1;
						otaPhase = OTA_IDLE;
						nRetryCount = 0;
						bFWUpgradeSuccess = false;
						bCheckSumSended = false;
						// The heartbeat is stopped before the first boot-mode command;
						// processReboot later restarts the device subscription.
						stopHeartbeat();
						sendDeviceEnterBootMode();

					} catch (Exception e) {
						Log.d("Excetption in UpgradeFW", "exception=" + e.toString());
					}
				} else {
					Log.d("UpgradeFW", "Wrong CRC32");
					otaProgressDialog.dismiss();
					showOTAError(m_app.getString("A5-300A38"));
				}
			} else {
				otaProgressDialog.dismiss();
				showOTAError(m_app.getString("A5-300A38"));
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}

	}

	/**
	 * Each return to the screen re-checks the network state through processViewState.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		view_state = Control_View_State.Check_Device_Network_Status;
		processViewState();
	}
	/**
	 * Called when the device becomes controllable again. While pinging (phase 1) the ping is
	 * resent with a fresh retry count; while waiting for reboot (phase 10) the wait ends and
	 * device status is fetched.
	 */
	@Override
	protected void deviceGotoControlled(LEGEE legee) {
		Log.d("Nice7", " deviceGotoControlled");
		if(otaPhase==1)
		{
			Log.d("Nice7", " deviceGotoControlled::sendPingDeviceEnterBootMode otaPhase="+otaPhase);
			cancelOTATimer();
			nRetryCount = 0;
			sendPingDeviceEnterBootMode();
		}else if(otaPhase == 10)
		{
			hideProgress();
			cancelOTATimer();
			otaPhase = -99;
			view_state = Control_View_State.Get_Device_Status;
			processViewState();
		}

	}
	/**
	 * Returns to MainActivity, clearing the activities above it instead of stacking a new copy.
	 */
	@Override
	protected void backMainPage() {
		Log.d("Nice7", " backMainPage");
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();

	}
	@Override
	protected void processDevicDisconnect() {
		updateUIByDevice();
		showDisconnectDialog(null);
	}

	/**
	 * One-shot watchdog: replaces any earlier timer and runs otaProcessTimeout on the main thread
	 * after nOTATimeout ms. The delay is read when this method runs, so callers set nOTATimeout
	 * first.
	 */
	public void startOTATimer() {
		Log.d("Nice7", " startOTATimer");
		cancelOTATimer();
		otaProgressTimer = new Timer();
		otaProgressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("Nice7", "startOTATimer on timeout");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						otaProcessTimeout();
					}
				});
			}
		}, nOTATimeout);
	}

	public void cancelOTATimer() {
		Log.d("Nice7", " cancelOTATimer");
		synchronized (lockObj) {
			if (otaProgressTimer != null) {
				otaProgressTimer.cancel();
				otaProgressTimer = null;
			}
		}
	}

	/**
	 * Asks the device to enter boot mode and waits 3 s for the reply.
	 */
	public  void sendDeviceEnterBootMode() {
		Log.d("Nice7", " sendDeviceEnterBootMode");
		mLEGEEDevice.sendOTACommand(OTA_ENTER_BOOT_MODE);
		nOTATimeout = 3000;
		startOTATimer();
	}
	/**
	 * Pings boot mode and waits 6 s for the ping-ok report.
	 */
	public void sendPingDeviceEnterBootMode() {
		Log.d("Nice7", " sendPingDeviceEnterBootMode");
		mLEGEEDevice.sendOTACommand(OTA_PING_BOOT_MODE);
		nOTATimeout = 6000;
		startOTATimer();
	}
	/**
	 * Retry policy per phase. Enter and ping commands are resent up to 6 times (7 attempts in all)
	 * before giving up. While sending (phases 2 and 3), sendPackRetry only re-arms the timer. A
	 * timeout during the reboot wait still moves on to fetching status.
	 */
	public void otaProcessTimeout() {
		Log.d("Nice7", " otaProcessTimeout otaPhase="+otaPhase);
		switch (otaPhase) {
			case OTA_IDLE:
				if (nRetryCount < 6) {
					nRetryCount++;
					sendDeviceEnterBootMode();
				} else {
					processOTADeviceTimeout();
				}
				break;
			case 1:
				if (nRetryCount < 6) {
					nRetryCount++;
					sendPingDeviceEnterBootMode();
				} else {
					processOTADeviceTimeout();
				}
				break;
			case OTA_ENTER_BOOT_MODE:
				sendPackRetry();
				break;
			case OTA_ENTER_BOOT_MODE_OK:
				sendPackRetry();
				break;
			case 10:
				hideProgress();
				// Records that the status fetch follows a timeout, not a device report.
				bOTAWaitingGetStatus = true;
				otaPhase = -99;				view_state = Control_View_State.Get_Device_Status;
				mHandler.sendEmptyMessage(handler_key.PROCESS_VIEW_STATE.ordinal());
				break;
		}
	}

	/**
	 * Allows three more 6 s waits without resending; the fourth timeout in a row abandons the
	 * upgrade. otaProcess and the OFFSET ack reset nOtaRetryCount.
	 */
	void sendPackRetry(){
		if(++nOtaRetryCount>3){
			processOTADeviceTimeout();
		}else
		{
			nOTATimeout = 6000;
			startOTATimer();
		}

	}

	/**
	 * Abandons the upgrade (phase -1) and shows the not-responding error through the handler.
	 */
	public void processOTADeviceTimeout() {
		Log.d("Nice7", " processOTADeviceTimeout otaPhase="+otaPhase);
		SDKLog.c(" processOTADeviceTimeout otaPhase="+otaPhase);
		otaPhase = -1;
		mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
	}

	/**
	 * Same reboot wait as the DONE ack, with a 20 s progress message.
	 */
	protected void startWaitReboot() {
		otaProgressDialog.dismiss();
		otaPhase = 10;
		nOTATimeout = 21000;
		bFWUpgradeSuccess = true;
		startOTATimer();
		showProgress("等待機器人重新開機,請稍候....", 20000);
	}

	/**
	 * Picks the failure text by phase: one message for a boot-mode timeout (phase 1), another for
	 * a reboot timeout, then clears the phase.
	 */
	protected void showRebootFail() {
		Log.d("Nice7", " showRebootFail");
		String sErr = (otaPhase == 1) ? "進入Bootmode逾時" : "重新開機逾時";
		showFailMsg(sErr);
		otaPhase = -1;
	}

	/**
	 * Asks again and, on confirm, reruns otaProcess on the file already downloaded.
	 */
	protected void showUpgradeSelectDialog() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.show_select_layout);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		if (Build.VERSION.SDK_INT < 23) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}

		TextView tvMessage = (TextView) window.findViewById(R.id.message);
		tvMessage.setText(m_app.getString("A5-300A30"));
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				otaProcess(otaFileName);
			}
		});
	}

	/**
	 * Binds the custom-mode dialog views. The checkbox and month label are bound only for D7
	 * models.
	 */
	public void initCleanmodeView(Window window) {
		suctiontx = (TextView) window.findViewById(R.id.suctiontx);
		brushtx = (TextView) window.findViewById(R.id.brushtx);
		wlktx = (TextView) window.findViewById(R.id.wlktx);

		tv_spray = (TextView) window.findViewById(R.id.tv_spray);
		tv_suction = (TextView) window.findViewById(R.id.tv_suction);
		tv_brush = (TextView) window.findViewById(R.id.tv_brush);
		tv_wlk = (TextView) window.findViewById(R.id.tv_wlk);
		ivSpray = (ImageView) window.findViewById(R.id.sprayig);

		suctionSB = (SeekBar) window.findViewById(R.id.suctionsb);
		sparySB = (SeekBar) window.findViewById(R.id.spraysb);
		brushSB = (SeekBar) window.findViewById(R.id.brushsb);
		wlkSB = (SeekBar) window.findViewById(R.id.wlksb);
		if(mLEGEEDevice.isLegeeD7())
		{
			cbMonth = (CheckBox) window.findViewById(R.id.cbMonth);
			tvMonth = (TextView) window.findViewById(R.id.tvMonth);

		}

		toolbar_title_clean_mode = (TextView) window.findViewById(R.id.toolbar_title_clean_mode);
	}

	/**
	 * Seek bars start at 0 while levels start at 1, so each label shows progress + 1 and the spray
	 * icon uses the same offset.
	 */
	private void initCleanmodeEvent() {
		sparySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateSparyImage(sparySB.getProgress()+1);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
		brushSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				brushtx.setText(seekBar.getProgress()+1 + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
		suctionSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				suctiontx.setText(seekBar.getProgress()+1 + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
		wlkSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				wlktx.setText(seekBar.getProgress()+1 + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

	}

	/**
	 * D7 models relabel the brush row and label the month checkbox.
	 */
	private void initCleanmodeLanguage() {
		tv_spray.setText(m_app.getString("A5-4-100T10"));
		tv_suction.setText(m_app.getString("A5-4-100T11"));
		tv_brush.setText(m_app.getString("A5-4-100T12"));
		tv_wlk.setText(m_app.getString("A5-4-100T13"));
		toolbar_title_clean_mode.setText(m_app.getString("A5-300T53"));
		if(mLEGEEDevice.isLegeeD7())
		{
			tv_brush.setText(m_app.getString("A5-4-100T14"));
			tvMonth.setText(m_app.getString("A5-300A76"));
		}

	}

	/**
	 * Picks the Legee7 or D7 layout, loads current levels, and on confirm sends all four levels at
	 * once. Cancel reloads the levels from the device object.
	 */
	void showCustomModePage() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		if(mLEGEEDevice.isLegee7())
		{
			window.setContentView(R.layout.custom_mode_page);
		}else
		{
			window.setContentView(R.layout.custom_mode_page_d7);
		}

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initCleanmodeView(window);
		initCleanmodeEvent();
		initCleanmodeLanguage();
		updateCustomModeData();
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				updateCustomModeData();
			}
		});
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				sendCommandCleanBar();
			}
		});
	}
	/**
	 * Encodes levels as two hex digits each, in the order spray, suction, brush, walk. Seek bars
	 * at 0, 2, 1, 1 give "01030202"; on D7 with the month box ticked, the same values give
	 * "01030202000100".
	 */
	public void sendCommandCleanBar()
	{
		showProgress("執行命令,請稍候....",2000);
		String commandCleanBar = "";
		if(mLEGEEDevice.isLegee7())
		{
			commandCleanBar = String.format(Locale.ENGLISH, "%02x%02x%02x%02x",(sparySB.getProgress()+1),(suctionSB.getProgress()+1),(brushSB.getProgress()+1),(wlkSB.getProgress()+1));
		}else{
			int nVaue = cbMonth.isChecked()?1:0;
			commandCleanBar = String.format(Locale.ENGLISH,  "%02x%02x%02x%02x00%02x00",(sparySB.getProgress()+1),
					(suctionSB.getProgress()+1),(brushSB.getProgress()+1),(wlkSB.getProgress()+1),nVaue);
		}
		mLEGEEDevice.sendCleaningParameterCommand(commandCleanBar);
		// The next cleaning-parameter report closes the progress through updateCustomMode.
		bSendCleanBarChange = true;
	}

	public void updateCustomMode()
	{
		if(bSendCleanBarChange) {
			doHideProgress();
			bSendCleanBarChange = false;
		}
	}
	/**
	 * Reverse of the encoding: device levels start at 1, seek bars at 0.
	 */
	public void updateCustomModeData()
	{
		sparySB.setProgress(mLEGEEDevice.data_mode_spray_level - 1);
		suctionSB.setProgress(mLEGEEDevice.data_mode_vacuum_level - 1);
		suctiontx.setText(mLEGEEDevice.data_mode_vacuum_level+"");

		brushSB.setProgress(mLEGEEDevice.data_mode_mopping_freq - 1);
		brushtx.setText(mLEGEEDevice.data_mode_mopping_freq+"");


		wlkSB.setProgress(mLEGEEDevice.data_mode_walk_speed - 1);
		wlktx.setText(mLEGEEDevice.data_mode_walk_speed+"");
		if(mLEGEEDevice.isLegeeD7())
		{
			cbMonth.setChecked((mLEGEEDevice.data_mode_mouth_switch == 1)?true:false);
		}

		updateSparyImage(mLEGEEDevice.data_mode_spray_level);
	}

	/**
	 * Parses the silent schedule report into notDistrub and closes the progress if a send was
	 * pending.
	 */
	public void updateSilentScheduling()
	{
		if(bSendSilentSchedule) {
			doHideProgress();
			bSendSilentSchedule = false;
		}
		notDistrub.parserData(mLEGEEDevice.data_silent_schedule);
		updateSilentSchedueUI();
	}
	public void updateSilentSchedueUI()
	{
		tvNotDisturb.setText(notDistrub.getAllTimeString());
		Log.d("Nice7", "1114 updateSilentSchedueUI notDistrub.bEnableNotDistrub="+notDistrub.bEnableNotDistrub );
		NotDisturbEnableSwitch.setChecked(notDistrub.bEnableNotDistrub == 1);
	}

	public void updateAudioControl()
	{
		if(bSendAudioControl) {
			doHideProgress();
			bSendAudioControl = false;
		}
		if(audioControlHeader.parserData(mLEGEEDevice.data_status_audio_control) && audioControlHeader.nAudioCount>0)
		{
			updateAudioControlUI();
		}

	}

	/**
	 * The language label key is the index code as four uppercase hex digits; code 0x1A gives
	 * "A5-303001A".
	 */
	public void updateAudioControlUI()
	{
		String stringTitle = String.format(Locale.ENGLISH,"A5-303%04X",audioControlHeader.nSelectLanguageIndexcode);
		tvAudioLanguage.setText(m_app.getString(stringTitle));
		volumeSeekbar.setProgress(audioControlHeader.nVolumeLevel);
	}

	/**
	 * Sends header 0x55, volume, mute and language as two hex digits each; volume 5, mute 0,
	 * language 2 gives "55050002".
	 */
	public void sendCommandAudioControl()
	{
		showProgress("執行sendCommandAudioControl,請稍候....",2000);
		audioControlHeader.nVolumeLevel = volumeSeekbar.getProgress();
		audioControlHeader.nHeader = 0x55;
		String commandAudioControl = String.format(Locale.ENGLISH, "%02x%02x%02x%02x",audioControlHeader.nHeader,audioControlHeader.nVolumeLevel,
				audioControlHeader.nMute,audioControlHeader.nSelectLanguage);
		mLEGEEDevice.sendAudioControlCommand(commandAudioControl);
		bSendAudioControl = true;
	}

	/**
	 * Sends the enable flag, start hour, start minute, stop hour and stop minute as two hex digits
	 * each. Enabled from 22:00 to 07:30 gives "011600071e".
	 */
	public void sendCommandSilentSchedule()
	{
		showProgress("sendCommandSilentSchedule,請稍候....",2000);
		String commandSilentSchedule = String.format(Locale.ENGLISH, "%02x%02x%02x%02x%02x",notDistrub.bEnableNotDistrub,
				notDistrub.startHour,notDistrub.startMin,notDistrub.stopHour,notDistrub.stopMin);
		mLEGEEDevice.sendSilentSchedueCommand(commandSilentSchedule);
		bSendSilentSchedule = true;
		Log.d("Nice7", "1114 sendCommandSilentSchedule notDistrub.bEnableNotDistrub="+notDistrub.bEnableNotDistrub);
	}

	/**
	 * Quiet-hours dialog. Confirming with identical start and stop text shows a message and keeps
	 * the dialog open; otherwise onNotDistrubOK reads the pickers and sends.
	 */
	void showNotDisturbPage() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.not_distrub_page);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initNotDistrubView(window);
		initNotDistrubEvent();
		initNotDistrubLanguage();
		updateNotDistrubData();
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sStartTime = tvStartTime.getText().toString();
				String sStopTime = tvStopTime.getText().toString();
				// Both labels hold "HH:mm" text, so equal strings mean equal times.
				int nCompareValue = sStartTime.compareTo(sStopTime);
				if(nCompareValue==0){
					showMessage(m_app.getString("A5-301T09"));
				}else{
					dialog.cancel();
					onNotDistrubOK();
				}

			}
		});
	}

	/**
	 * API 23 and above use getHour/getMinute; older versions use getCurrentHour/getCurrentMinute.
	 */
	public void onNotDistrubOK()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			notDistrub.startHour = startTimePicker.getHour();
			notDistrub.startMin = startTimePicker.getMinute();
			notDistrub.stopHour = stopTimePicker.getHour();
			notDistrub.stopMin = stopTimePicker.getMinute();
		} else {
			notDistrub.startHour = startTimePicker.getCurrentHour();
			notDistrub.startMin = startTimePicker.getCurrentMinute();
			notDistrub.stopHour = stopTimePicker.getCurrentHour();
			notDistrub.stopMin = stopTimePicker.getCurrentMinute();
		}
		sendCommandSilentSchedule();
	}

	public void initNotDistrubView(Window window) {
		tvNotDistrubTitle = (TextView) window.findViewById(R.id.tvNotDistrubTitle);
		tvStartTimeL = (TextView) window.findViewById(R.id.tvStartTimeL);
		tvStartTime = (TextView) window.findViewById(R.id.tvStartTime);
		tvStopTimeL = (TextView) window.findViewById(R.id.tvStopTimeL);
		tvStopTime = (TextView) window.findViewById(R.id.tvStopTime);
		tvDistrubHitL = (TextView) window.findViewById(R.id.tvDistrubHitL);


		startTimePicker = (TimePicker) window.findViewById(R.id.startTimePicker);
		stopTimePicker = (TimePicker) window.findViewById(R.id.stopTimePicker);
		startTimePicker.setIs24HourView(true);
		stopTimePicker.setIs24HourView(true);
	}

	/**
	 * Keeps the labels in step with the pickers, so the confirm check compares what the user sees.
	 */
	private void initNotDistrubEvent() {
		startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				tvStartTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		});
		stopTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				tvStopTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		});
	}

	private void initNotDistrubLanguage() {
		tvNotDistrubTitle.setText(m_app.getString("A5-301A05"));
		tvStartTimeL.setText(m_app.getString("A5-301T06"));
		tvStopTimeL.setText(m_app.getString("A5-301T07"));
		tvDistrubHitL.setText(m_app.getString("A5-301T08"));
	}

	/**
	 * Loads the stored times into labels and pickers, with the same API-level split as
	 * onNotDistrubOK.
	 */
	private void updateNotDistrubData()
	{
		tvStartTime.setText(notDistrub.getStartTimeString());
		tvStopTime.setText(notDistrub.getStopTimeString());

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			startTimePicker.setHour(notDistrub.startHour);
			startTimePicker.setMinute(notDistrub.startMin);
			stopTimePicker.setHour(notDistrub.stopHour);
			stopTimePicker.setMinute(notDistrub.stopMin);
		} else {
			startTimePicker.setCurrentHour(notDistrub.startHour);
			startTimePicker.setCurrentMinute(notDistrub.startMin);
			stopTimePicker.setCurrentHour(notDistrub.stopHour);
			stopTimePicker.setCurrentMinute(notDistrub.stopMin);
		}
	}
	void showSensorSate() {

	}

	/**
	 * Test burst with the heartbeat stopped. Starting after 100 ms and then every 400 ms, it sends
	 * a 516-byte frame (0x7C, low byte of packetIndex, length 0x0200 = 512, then zeros) into slots
	 * 0 to 7, and afterwards restarts the heartbeat.
	 */
	public void sendTest()
	{
		stopHeartbeat();
		threeSeconds = 0;
		final Timer tsTimer=new Timer();
		tsTimer.schedule( new TimerTask(){
			@Override
			public void run() {
					if(threeSeconds < 8 )
					{
						byte[] bOutData = new byte[516];
						bOutData[0] = 0x7C;
						bOutData[1] = (byte) (packetIndex % 256);
						bOutData[2] = (byte) 0;
						bOutData[3] = (byte) 2;

						sendBinaryCommand(bOutData,threeSeconds);
					}else{
						tsTimer.cancel();
						startHeartbeat();
					}
					threeSeconds++;

			}
		}, 100, 400);
	}

	/**
	 * Accepts the log length reply only while waiting for it. Bytes 2 to 5 give the total,
	 * little-endian: E0 2E 00 00 means 12000. The first packet request is posted after 1 s.
	 */
	public void processLogData(byte[] data)
	{
		SDKLog.c(" processLogData");
		Log.d("Nice7", " processLogData ");

		if(view_state != Control_View_State.Get_Log_Data_Length)
		{
			Log.d("Nice7", " view_state!=Control_View_State.Get_Log_Data_Length");
			return;
		}
		int nOffset = (data[2] & 0xff);
		nOffset += ((data[3] & 0xff) << 8);
		nOffset += ((data[4] & 0xff) << 16);
		nOffset += ((data[5] & 0xff) << 24) ;
		nTotalLogData = nOffset;
		logPacketIndex = 0;
		nLogRetryCount = 0;

		Timer tsTimer=new Timer();
		tsTimer.schedule( new TimerTask(){
			@Override
			public void run() {
				Log.d("Nice7", " send START_LOG_DATA");
				mHandler.sendEmptyMessage(handler_key.START_LOG_DATA.ordinal());
			}
		},1000);

	}
	/**
	 * Requests log packet logPacketIndex with a user command built from 4B, AA and the first two
	 * bytes of HexStrUtils.intToByteArray(logPacketIndex), allowing 15 s for the reply.
	 */
	public void askLogData()
	{
		if(bUserCancel)
		{
			processUserCancelLogdata();
			return;
		}
		view_state = Control_View_State.Get_Log_Data;
		byte[] sendByte = HexStrUtils.intToByteArray(logPacketIndex);
		String command = String.format(Locale.ENGLISH, "%02xAA%02x%02x", 0x4B,sendByte[0],sendByte[1]);
		mLEGEEDevice.sendUserCommand(command);
		nLogTimeout = 15000;
		startLOGTimer();

		Log.d("Nice7", "連線機器人讀取Log logPacketIndex="+logPacketIndex);

	}

	/**
	 * Requests the total log length with user command 4BAAFFFF and waits 15 s; the reply goes to
	 * processLogData.
	 */
	public void askLogDataLength()
	{
		if(bUserCancel)
		{
			processUserCancelLogdata();
			return;
		}
		view_state = Control_View_State.Get_Log_Data_Length;
		String command = String.format(Locale.ENGLISH, "%02xAAFFFF", 0x4B);
		mLEGEEDevice.sendUserCommand(command);
		nLogTimeout = 15000;
		startLOGTimer();

		Log.d("Nice7", "連線機器人讀取Log 資料長度");

	}

	/**
	 * Same one-shot pattern as startOTATimer, using nLogTimeout and logProcessTimeout.
	 */
	public void startLOGTimer() {
		Log.d("Nice7", " startLOGTimer");
		cancelLOGTimer();
		logProgressTimer = new Timer();
		logProgressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("Nice7", "startLOGTimer on timeout");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						logProcessTimeout();
					}
				});
			}
		}, nLogTimeout);
	}

	public void cancelLOGTimer() {
		Log.d("Nice7", " cancelLOGTimer");
		synchronized (lockLogObj) {
			if (logProgressTimer != null) {
				logProgressTimer.cancel();
				logProgressTimer = null;
			}
		}
	}

	/**
	 * After a user cancel, a timeout finishes the cancel; otherwise the current request is
	 * retried.
	 */
	public void logProcessTimeout() {
		Log.d("Nice7", " logProcessTimeout ");
		if(bUserCancel)
		{
			processUserCancelLogdata();
			return;
		}
		getLogPackRetry();
	}

	/**
	 * Up to three retries per request; the fourth failure aborts. Before a packet is asked for
	 * again, the device stream service is restarted.
	 */
	void getLogPackRetry() {
		Log.d("Nice7", " getLogPackRetry ");
		if (++nLogRetryCount > 3) {
			processLOGDeviceTimeout();
		} else {
			if(view_state == Control_View_State.Get_Log_Data)
			{
				((LEGEE7)mLEGEEDevice).stopStraemService();
				((LEGEE7)mLEGEEDevice).startStraemService();
				askLogData();
			}else if(view_state == Control_View_State.Get_Log_Data_Length)
			{
				askLogDataLength();
			}
		}
	}

	/**
	 * Aborts the download: closes the progress page and the file and shows the log error.
	 */
	public void processLOGDeviceTimeout() {
		Log.d("Nice7", " processLOGDeviceTimeout ");
		hidePlayProcessPage();
		closeLogFile();
		mHandler.sendEmptyMessage(handler_key.LOG_DEVICE_NOT_RESPONSE.ordinal());
	}

	private void initLogView(Window window) {

		tvTitleLog = (TextView) window.findViewById(R.id.tvTitleLog);
		tvTimeLabelLog = (TextView) window.findViewById(R.id.tvTimeLabelLog);
		ivCancelBtnLog = (ImageView) window.findViewById(R.id.btncancelLog);
		progressBarLog = (ProgressBar) window.findViewById(R.id.progressBarLog);
	}

	/**
	 * Progress dialog for the download. It is kept in dialogLog so hidePlayProcessPage can close
	 * it, and its cancel button starts a user cancel.
	 */
	public void showLogProcessPage() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.log_progress_page);

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		initLogView(window);
		tvTitleLog.setText(m_app.getString("A5-300A65"));
		tvTimeLabelLog.setText("0%");
		progressBarLog.setProgress(0);

		dialogLog = dialog;

		LinearLayout llcancel = (LinearLayout) window.findViewById(R.id.llNo);

		llcancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogLog = null;
				userCancelLogData();
			}
		});
	}

	/**
	 * Only sets the flag and stops the watchdog. The teardown happens in processUserCancelLogdata,
	 * which askLogData, askLogDataLength, logProcessTimeout and addLogData call when they see the
	 * flag.
	 */
	public void userCancelLogData()
	{
		bUserCancel = true;
		cancelLOGTimer();
		showProgress("處理User cancel log data,請稍候....",10000);
	}

	public void hidePlayProcessPage() {
		if (dialogLog != null)
			dialogLog.dismiss();

	}
	/**
	 * Confirmation before downloading the robot log.
	 */
	public void askUploadLog()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");
		TextView errMessage = (TextView) window.findViewById(R.id.err_message);
		errMessage.setText(m_app.getString("A5-300A64"));

		LinearLayout llcancel = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llok = (LinearLayout) window.findViewById(R.id.llSure);
		llcancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		llok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startUploadLogData();
			}
		});
	}
	/**
	 * Starts a log download: heartbeat off, old file removed, new append stream opened, then the
	 * length request. If the file cannot be opened, only an error is logged and no request is
	 * sent.
	 */
	public void startUploadLogData()
	{

		stopHeartbeat();
		removeLogFile();
		logFileName = FileUtil.getFileAbsolutePath(DeviceSetting7Activity.this, LOG_FILE);
		nTotalLogData = 0;
		nReceiveLogData = 0;
		bUserCancel = false;
		mHandler.sendEmptyMessage(handler_key.KEEP_SCREEN_ON.ordinal());
		try {
			fos = new FileOutputStream(logFileName, true);
			logPacketIndex = 0;
			showLogProcessPage();
			askLogDataLength();
		} catch (FileNotFoundException t) {
			Log.e("Add log data ", t.getMessage());
		}

	}

	/**
	 * Ends a cancelled download and returns the screen to normal: timer off, file closed, state
	 * Init_Done, heartbeat back on.
	 */
	public void processUserCancelLogdata()
	{
		cancelLOGTimer();
		closeLogFile();
		hideProgress();
		view_state = Control_View_State.Init_Done;
		mHandler.sendEmptyMessage(handler_key.KEEP_SCREEN_NORMAL.ordinal());
		startHeartbeat();
	}

	/**
	 * Stores one log packet: bytes 0-1 are the packet index, bytes 2-3 the payload length (both
	 * little-endian), the payload starts at byte 4 and the last byte is a checksum. A packet for
	 * another index is ignored while the watchdog keeps running; a bad checksum triggers a retry.
	 */
	public void addLogData(byte[] data)
	{
		Log.d("Nice7", " addLogData ");
		if(view_state != Control_View_State.Get_Log_Data)
		{
			Log.d("Nice7", " view_state!=Control_View_State.Get_Log_Data");
			return;
		}

		if(bUserCancel){
			processUserCancelLogdata();
			return;
		}

		int nPacketIndex = (data[0]  & 0xff);
		nPacketIndex += ((data[1]  & 0xff)  << 8);
		int nPacketLength = (data[2]  & 0xff);
		nPacketLength += ((data[3]  & 0xff)  << 8);
		if(nPacketIndex != logPacketIndex)
		{
			Log.d("Nice7", " packageIndex!=logPacketIndex ");
			return;
		}

		cancelLOGTimer();

		// last byte is the low byte of the sum of all preceding bytes
		int nTemp=0;
		// Example: 01 00 02 00 10 20 followed by 33 passes, since 1 + 2 + 0x10 + 0x20 = 0x33.
		for (int x = 0; x < data.length-1; x++) {
			if (data[x] < 0) {
				Log.d("Nice7", " data_user_command_binary[x] <0 ");
			}
			nTemp += data[x]&0xff;
		}
		nTemp = (nTemp & 0xff);
		if(nTemp != (data[data.length-1]&0xff))
		{
			Log.d("Nice7", "log data check sum error ");
			getLogPackRetry();
			return;
		}
		try {
			fos.write(data,4,nPacketLength);
		} catch (IOException e) {
			Log.e("Add log data", e.getMessage());
			processLOGDeviceTimeout();
			return;
		}
		// Counters advance only after a successful write, so a retry asks for the same index
		// again.
		nReceiveLogData+= nPacketLength;
		logPacketIndex++;
		nLogRetryCount = 0;
		// Once the reported total is reached, the end marker AA 55 BB 55 and the system info text
		// are appended, then the file is closed and passed to mail.
		if (nReceiveLogData >= nTotalLogData){
			String strSystem = getSystmInfo();
			byte[] systemByte = strSystem.getBytes();
			byte[] endCode = { (byte) 0xAA,0x55,(byte)0xBB,0x55 };
			try {
				fos.write(endCode,0,endCode.length);
				fos.write(systemByte,0,systemByte.length);
			} catch (IOException e) {
				Log.e("Add log data", e.getMessage());
			}
			closeLogFile();
			hidePlayProcessPage();
			view_state = Control_View_State.Init_Done;
			mHandler.sendEmptyMessage(handler_key.KEEP_SCREEN_NORMAL.ordinal());
			startHeartbeat();
			mailLog();
		} else {
			mHandler.sendEmptyMessage(handler_key.LOG_UPDATE_TICK.ordinal());
			askLogData();
		}

	}
	/**
	 * Deletes the previous log file so the append stream starts empty.
	 */
	public void removeLogFile() {
		File file = new File(FileUtil.getFileAbsolutePath(DeviceSetting7Activity.this, LOG_FILE));
		if (file.exists())
			file.delete();
	}

	public void closeLogFile() {
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (IOException t) {
			Log.e("AudioRecorder", t.getMessage());
		}
	}
	/**
	 * Example: 3000 of 12000 bytes sets the bar to 25 and the label to "25%".
	 */
	public void updateTimeTickLog() {
		if (view_state != Control_View_State.Get_Log_Data) {
			Log.d("Nice7", "updateTimeTickPlay  view_state!=Control_View_State.Get_Log_Data");
			return;
		}
		int percent = 100 * nReceiveLogData / nTotalLogData;
		progressBarLog.setProgress(percent);
		String tx = String.format(Locale.ENGLISH, "%02d%%", percent);
		tvTimeLabelLog.setText(tx);
	}
	/**
	 * After a cancel only the progress is hidden; otherwise the file is sent by mail.
	 */
	public void mailLog(){
		if(bUserCancel)
		{
			hideProgress();
			return;
		}
		doMailLog();
	}

	public void doShareLog()
	{
		String fileName = LOG_FILE;
		String logFilePath = FileUtil.getFileAbsolutePath(DeviceSetting7Activity.this, fileName);
		File log = new File(logFilePath);
		Uri srcUri = Uri.fromFile(log);
		Uri fileUri = srcUri;

		if (Build.VERSION.SDK_INT >= 24) {
			if (srcUri != null && srcUri.toString().startsWith("file:///"))
			{
				fileUri = FileProvider.getUriForFile(getApplicationContext(),
						"com.ixtetia.legee7.FileProvider", new File(srcUri.getPath()));
			}
		}
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s:%s", m_app.getString("A5-300A66"), mLEGEEDevice.name));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getSystmInfo());
		emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		emailIntent.setType("*/*");
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(emailIntent, "send"));
	}

	/**
	 * Like doShareLog but addressed to a fixed service mailbox. The second setType replaces
	 * message/rfc822 with application/octet-stream.
	 */
	public void doMailLog()
	{
		String fileName = LOG_FILE;
		String logFilePath = FileUtil.getFileAbsolutePath(DeviceSetting7Activity.this, fileName);
		File log = new File(logFilePath);
		Uri srcUri = Uri.fromFile(log);
		Uri fileUri = srcUri;

		if (Build.VERSION.SDK_INT >= 24) {
			if (srcUri != null && srcUri.toString().startsWith("file:///"))
			{
				fileUri = FileProvider.getUriForFile(getApplicationContext(),
						"com.ixtetia.legee7.FileProvider", new File(srcUri.getPath()));
			}
		}
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{" service@maker.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s:%s", m_app.getString("A5-300A66"), mLEGEEDevice.name));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getSystmInfo());
		emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		emailIntent.setType("application/octet-stream");
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(emailIntent, "send"));
	}
	/**
	 * Example: manufacturer "abc" with model "abc x1" gives "Abc X1", and with model "x1" gives
	 * "Abc x1".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	/**
	 * Upper-cases the first letter at the start and the first letter after each whitespace;
	 * non-letters before it stay as they are, so "1st place" becomes "1St Place". Null or empty
	 * input is returned unchanged.
	 */
	private static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;

		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}

		return phrase;
	}


	/**
	 * Copies the app log with FileUtil.copyLogFile and mails nicesoft.txt to a fixed developer
	 * mailbox. Nothing happens if the file is missing.
	 */
	public void mailAppLog() {
		FileUtil.copyLogFile(this);
		String logFilePath = FileUtil.getFileAbsolutePath(DeviceSetting7Activity.this, "nicesoft.txt");
		File log = new File(logFilePath);
		if(!log.exists())
		{
			return;
		}
		Uri srcUri = getFileUri(logFilePath);
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{" developer@devteam.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s:%s", m_app.getString("A5-300A66"), mLEGEEDevice.name));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getSystmInfo());
		emailIntent.putExtra(Intent.EXTRA_STREAM, srcUri);
		emailIntent.setType("text/plain");
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(emailIntent, "send"));
	}

	/**
	 * Same as mailAppLog, but for nicesoft-old.txt.
	 */
	public void mailAppLogOld() {
		FileUtil.copyLogFile(this);
		String logFilePath = FileUtil.getFileAbsolutePath(DeviceSetting7Activity.this, "nicesoft-old.txt");
		File log = new File(logFilePath);
		if(!log.exists())
		{
			return;
		}
		Uri srcUri = getFileUri(logFilePath);
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{" developer@devteam.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s:%s", m_app.getString("A5-300A66"), mLEGEEDevice.name));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getSystmInfo());
		emailIntent.putExtra(Intent.EXTRA_STREAM, srcUri);
		emailIntent.setType("text/plain");
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(emailIntent, "send"));
	}
	/**
	 * Multi-line report used as the mail body and appended to the log file: headings, device name,
	 * id, serial, phone name, Android API level, firmware version and app version.
	 */
	public String getSystmInfo(){
		String infoFormat = "%s \n\n\n\n ";		String sInfo = String.format(Locale.ENGLISH, infoFormat,m_app.getString("A5-300A67"));
		String nameFormat = "%s \n ";
		sInfo += String.format(Locale.ENGLISH,nameFormat, m_app.getString("A5-300A68"));		String deviceInfo = "%s : %s \n ";
		sInfo += String.format(Locale.ENGLISH,deviceInfo, m_app.getString("A5-300A66"), mLEGEEDevice.name);
		sInfo += String.format(Locale.ENGLISH,deviceInfo, m_app.getString("A5-300A69"), ((LEGEE7)mLEGEEDevice).devId);
		sInfo += String.format(Locale.ENGLISH,deviceInfo, m_app.getString("A5-300T54"), mLEGEEDevice.sdata_status_sn);
		sInfo += String.format(Locale.ENGLISH,deviceInfo, m_app.getString("A5-300A70"), getDeviceName());
		sInfo += String.format(Locale.ENGLISH,deviceInfo, m_app.getString("A5-300A71"), Build.VERSION.SDK_INT);		sInfo += String.format(Locale.ENGLISH,deviceInfo, m_app.getString("A5-300T24"), mLEGEEDevice.sdata_status_version);
		sInfo += String.format(Locale.ENGLISH,deviceInfo, m_app.getString("A300T02"), "2.024");		return sInfo;
	}

	/**
	 * Same file-to-content-URI conversion as doShareLog, for any path.
	 */
	public Uri getFileUri(String filePath)
	{
		File log = new File(filePath);
		Uri srcUri = Uri.fromFile(log);
		Uri fileUri = srcUri;

		if (Build.VERSION.SDK_INT >= 24) {
			if (srcUri != null && srcUri.toString().startsWith("file:///"))
			{
				fileUri = FileProvider.getUriForFile(getApplicationContext(),
						"com.ixtetia.legee7.FileProvider", new File(srcUri.getPath()));
			}
		}
		return fileUri;
	}

	/**
	 * Spray level 1 or below shows the off icon; any higher level shows the on icon.
	 */
	public void updateSparyImage(int nValue)
	{
		if(nValue<=1)
		{
			ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_off);
		}else{
			ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on);
		}
	}
	/**
	 * Sends 1 to lock or 0 to unlock; updateUI closes the progress when the device confirms.
	 */
	public void sendCommandChildLock(boolean bCheck)
	{
		showProgress("sendCommandChildLock,請稍候....",2000);
		int nValue = bCheck?1:0;
		mLEGEEDevice.sendChildLockCommand(nValue);
		bSendChildLock = true;
		Log.d("Nice7", "1114 sendCommandChildLock bCheck ="+bCheck );
	}


	/**
	 * msg.what carries the ordinal of these keys, so constants may be added or reordered as long
	 * as every sender uses ordinal(). A what value outside the range would throw in handleMessage.
	 */
	enum handler_key {
		UPDATE_UI,  TOCONTROL, DISCONNECT, TOAST, SHOW_Engineering_MODE, TICK_TIME, FW_UPGRADE_SUCCESS, AUTO_OTA,
		OTA_DEVICE_NOT_RESPONSE, OTA_ERR,PROCESS_VIEW_STATE,SEND_CLEAN_SENSOR_COMMAND,
		LOG_DEVICE_NOT_RESPONSE, LOG_UPDATE_TICK,START_LOG_DATA,MAIL_APP_LOG,MAIL_APP_LOG_OLD,
		ASK_UPLOAD_LOG,KEEP_SCREEN_ON,KEEP_SCREEN_NORMAL
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so these
	 * cases run there. Timer threads and device callbacks post here for every view change.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handler_key key = handler_key.values()[msg.what];

			switch (key) {
				case UPDATE_UI:
					isResponse = true;
					updateUI();
					break;
				case FW_UPGRADE_SUCCESS:
					showFWUpgradeSuccess();
					break;
				case TICK_TIME:
					updateProgress();
					break;
				case KEEP_SCREEN_ON:
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case KEEP_SCREEN_NORMAL:
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case SHOW_Engineering_MODE:
					gotoEngineeringMode();
					break;
				case AUTO_OTA:
					// Reuses the button's click handler, including its debounce and state checks.
					tvUpdateFW.performClick();
					break;
				// Closes the upgrade progress if it is still showing, then shows both failure
				// texts.
				case OTA_DEVICE_NOT_RESPONSE:
					if (otaProgressDialog != null && otaProgressDialog.isShowing()) {
						otaProgressDialog.dismiss();
					}
					showOTAError(m_app.getString("A5-300A38") + "\n" + m_app.getString("A5-300A39"));
					break;
				case OTA_ERR:
					showOTAError(m_app.getString("A5-300A27"));
					break;
				case PROCESS_VIEW_STATE:
					processViewState();
					break;
				case LOG_DEVICE_NOT_RESPONSE:
					showOTAError(m_app.getString("A5-300A74"));
					break;
				case LOG_UPDATE_TICK:
					updateTimeTickLog();
					break;
				case START_LOG_DATA: {
					askLogData();
				}
				break;
				case MAIL_APP_LOG:
					mailAppLog();
					break;
				case MAIL_APP_LOG_OLD:
					mailAppLogOld();
					break;
				case ASK_UPLOAD_LOG:
					askUploadLog();
					break;
				default:
					break;
			}
		}
	};

}
