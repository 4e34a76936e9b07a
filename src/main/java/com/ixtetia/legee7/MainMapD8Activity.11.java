package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInfoObj;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {

	private Timer timerLuLu;
	ImageView btnHome;

	public void notSaveCleanMap() {
		// 84-byte command with only the first four bytes set and the rest left zero; it is sent as
		// a hex string.
		byte[] sSetCommand = new byte[84];
		Arrays.fill(sSetCommand, (byte) 0);
		sSetCommand[0] = (byte) 0x87;
		sSetCommand[1] = (byte) 0x99;
		sSetCommand[2] = 0;
		sSetCommand[3] = (byte) 0x03;
		// The save and prompt flags are set before the command goes out.
		bSaveCurrentMap = false;
		Log.d("MainMapD8Activity", " notSaveCleanMap");
		showProgress("notSaveCleanMap,\u8acb\u7a0d\u5019...", 10000);
		bSaveMap = true;
		bCancelAutoHitSaveQuickMap = false;
		mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(sSetCommand));
	}

	boolean bSaveCurrentMap;
	boolean bSaveMap;

	@Override
	public void loadStaticMapUpdate(LEGEEDeviceListener.Load_Map_State loadMapState) {// 底层加载完成值,此时获取到了数据
		SDKLog.c(" LegeeD8MainMapViewController:loadStaticMapUpdate loadMapState=" + loadMapState);
		switch (loadMapState) {
		case Load_Map_Success: {
			// The state check is made under mapStateLock, so a load result that arrives after
			// view_state has moved on is ignored.
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
					SDKLog.c(
							"Load_Map_Success LegeeD8MainMapViewController:loadStaticMapUpdate view_state==Get_Static_Map_Data call getStaticMapFinish");
					getStaticMapFinish();
				}
			}
			break;
		}
		// A failed load only logs and leaves view_state unchanged.
		case Load_Map_Error: {
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
					SDKLog.c(
							"Load_Map_Error  LegeeD8MainMapViewController:loadStaticMapUpdate view_state==Get_Static_Map_Data ");
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void loadZoneMapUpdate(LEGEEDeviceListener.Load_Map_State loadMapState) {
		SDKLog.c(" LegeeD8MainMapViewController:loadZoneMapUpdate loadMapState=" + loadMapState);
		switch (loadMapState) {
		case Load_Map_Success: {
			// Same guard as the static map, keyed to Get_Zone_Map_Data.
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data) {
					SDKLog.c(
							"Load_Map_Success LegeeD8MainMapViewController:loadZoneMapUpdate view_state==Get_Zone_Map_Data call getStaticMapFinish");
					getZoneMapFinish();
				}
			}
			break;
		}
		case Load_Map_Error: {
			synchronized (mapStateLock) {
				if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data) {
					SDKLog.c(
							"Load_Map_Error  LegeeD8MainMapViewController:loadZoneMapUpdate view_state==Get_Zone_Map_Data ");
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Messages carry ordinal() as their what value (see LULU_TICK_TIME), so reordering or
	 * inserting entries changes the numbers the handler receives.
	 */
	public enum handler_key {
		UPDATE_VIEW, UPDATE_UI,
		DISCONNECT, SHOW_REMOTE_HIT_DIALOG, SAVE_CLEAN_RECOED, HIDE_HIT_VIEW, SHOW_ROBOT_STATUS, UPDATE_REMOTE_PAD, QUERY_STATIC_MAP, SHOW_HIT_VIEW, QUERY_COMBINE_DATA, QUERY_CLEANING_COMBINE_DATA, SHOW_SAVE_MAP_OK, SHOW_ERROR_CODE, SHOW_UPGRADE_FW, SHOW_HIT_UPGRADE_FW, SHOW_HIT_SUGGEST_UPGRADE_FW, SHOW_Engineering_MODE, DIRECT_SHOW_Engineering_MODE, UPDATE_MAP_EDIT_BTN, SHOW_OFFLINE_PAGE, HIDE_TIP, PROCESS_ROBOT_CLEAN_STATUS, LULU_TICK_TIME
	}

	public void InitNavigationMenu() {

	}

	public void getCurrentMapError() {
	}

	public void getCurrentMapSuccess() {
	}

	boolean bCancelAutoHitSaveQuickMap;

	/**
	 * Several device values share one string key. Any value not listed gives "", so callers get an
	 * empty key for unknown codes.
	 */
	public String getErrorCodeString(int nValue) {
		switch (nValue) {
		case 17:
		case 18:
		case 19:
		case 20:
			return "A5-401A16";
		case 68:
		case 69:
		case 84:
		case 85:
			return "A5-401A17";
		case 67:
		case 89:
			return "A5-401A18";
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
			return "A5-401A19";
		case 70:
			return "A5-401A20";
		case 129:
			return "A5-401A21";
		case 83:
		case 71:
			return "A5-401A22";
		case 65:
		case 81:
			return "A5-401A23";
		case 49:
		case 50:
		case 51:
		case 52:
			return "A5-401A24";
		case 72:
		case 87:
			return "A5-401A25";
		case 161:
		case 162:
		case 163:
		case 164:
		case 165:
		case 166:
		case 167:
			return "A9900A02";
		}
		return "";
	}

	public ArrayList<MapInfoObj> mapInfoList;
	public Handler mHandler;

	Runnable run;

	Object mapStateLock;
	TextView tv_map_home;

	/**
	 * ListView数据源
	 *
	 */
	public class MapListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private MainMapD8Activity mContext;

		public MapListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = (MainMapD8Activity) context;
		}

		@Override
		public int getCount() {
			return mapInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mapInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are always 0, so items can only be told apart by position.
			return 0;
		}

		class Holder {
			View view;
			TextView map_name;
			ImageView select_status;
			int nIndex;

			public Holder(View view) {
				super();
				this.view = view;
			}

			/**
			 * The view is looked up once on first use and kept in the holder.
			 */
			public TextView getNameView() {
				return map_name == null ? map_name = (TextView) view.findViewById(R.id.map_name) : map_name;
			}

			public ImageView getSelectStatusImageView() {
				return select_status == null ? select_status = (ImageView) view.findViewById(R.id.select_status)
						: select_status;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MapInfoObj mapInfo;
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(MainMapD8Activity.this).inflate(R.layout.map_list_item, null);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			mapInfo = mapInfoList.get(position);
			holder.nIndex = position;
			// A slot whose bMapExist is not 1 is shown as an add entry, not as a map.
			if (mapInfo.bMapExist == 1) {
				holder.getNameView().setText(mapInfo.sName);
				// Only the map whose id matches the app's current map id gets the highlight icon.
				if (mapInfo.nMapID == m_app.nCurrentMapID) {
					holder.getSelectStatusImageView().setImageResource(R.drawable.icon_highlight);
				} else {
					holder.getSelectStatusImageView().setImageResource(R.drawable.air);
				}

			} else {
				holder.getNameView().setText(m_app.getString("A5-400T45"));
				holder.getSelectStatusImageView().setImageResource(R.drawable.robot_add);
			}
			return convertView;
		}

	}

	/**
	 * Remembers the command, 2 for wash and 3 for drying, while the user is asked to stop charging
	 * reclean.
	 */
	int nWashCommand;

	int nLeftTimeProgress;

	ImageView mainImage;

	TextView tv_left_time;

	ProgressBar leftTimeProgressBar;

	LinearLayout layout_switch_hide_lulu_tool_bar;
	LinearLayout layout_switch_hide_lulu_wash_bar;
	RelativeLayout layout_btn_hide_lulu_tool_bar;
	RelativeLayout layout_btn_hide_lulu_wash_bar;
	RelativeLayout lulu_tool_up;
	RelativeLayout lulu_wash_up;
	LinearLayout main_view_tool;
	LinearLayout main_view_wash;
	protected void initLuLuEvent() {

		leftTimeProgressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askUserStopLuLu();
			}
		});

		layout_switch_hide_lulu_tool_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuToolBar();
			}
		});
		layout_switch_hide_lulu_wash_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuWashBar();
			}
		});

		layoutWash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// During charging reclean the user must confirm first; otherwise the command goes
				// straight out.
				if(isChargingReclean()){
					nWashCommand = 2;
					askUserStopCleanAndStartWash();
				}else{
					sendLuLuCommand(2);
				}
			}
		});
		layoutDrying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isChargingReclean()){
					nWashCommand = 3;
					askUserStopCleanAndStartWash();
				}else{
					sendLuLuCommand(3);
				}
			}
		});

		layout_btn_hide_lulu_wash_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuWashBar();
			}
		});
		layout_btn_hide_lulu_tool_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuToolBar();
			}
		});
		lulu_wash_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuWashBar();
			}
		});
		lulu_tool_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLuLuToolBar();
			}
		});
		// swallow clicks so they do not reach the views below the bars
		main_view_tool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		main_view_wash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	LinearLayout layoutWash;
	LinearLayout layoutDrying;


	public void hideLuLuToolBar() {
		updateLuLuBtn(false);
		lulu_tool_bar.setVisibility(View.INVISIBLE);
	}

	RelativeLayout lulu_tool_bar;
	RelativeLayout lulu_wash_bar;

	public void hideLuLuWashBar() {
		updateLuLuBtn(false);
		// The tick timer is stopped together with the bar so it does not keep refreshing a hidden
		// view.
		stopUpdateLuLuWashBar();
		lulu_wash_bar.setVisibility(View.INVISIBLE);
	}

	public void showLuLuToolBar() {
		updateLuLuBtn(true);
		lulu_tool_bar.setVisibility(View.VISIBLE);
	}

	public void updateLuLuBtn(boolean bOpen) {
		if (bOpen) {
			btnHome.setImageResource(R.drawable.btn_tab_wash_a);
			tv_map_home.setTextColor(getResources().getColor(R.color.d8title));
		} else {
			btnHome.setImageResource(R.drawable.btn_tab_wash_n);
			tv_map_home.setTextColor(getResources().getColor(R.color.d8t3));
		}
	}

	public void showLuLuWashBar(boolean bLuLuWashing) {
		updateLuLuBtn(true);
		this.bLuLuWashing = bLuLuWashing;
		lulu_wash_bar.setVisibility(View.VISIBLE);
		// Progress and time are filled in at once, since the first timer tick comes 300 ms later.
		changeProgress();
		updateLuLuLeftTime();
		startUpdateLuLuWashBar();
	}

	public void startUpdateLuLuWashBar() {
		starLuLuTimer();
	}

	public void stopUpdateLuLuWashBar() {
		EndLuLuTimer();
	}

	public void changeImage() {
		// animation frames: washing frames start at 2131231160, drying frames at 2131232001
		int resImage = 2131231160 + imageIndex;
		// The drying frames win whenever the device reports drying, even if the bar was opened
		// with bLuLuWashing set.
		if (!bLuLuWashing || isLuLuWDrying()) {
			resImage = 2131232001 + imageIndex;
		}
		mainImage.setImageResource(resImage);
		imageIndex++;
		if (imageIndex > 5) {
			imageIndex = 0;
		}
	}

	public void changeProgress() {
		// The percentage is read from the device fields; nLeftTimeProgress holds the last value
		// shown.
		nLeftTimeProgress = mLEGEEDevice.data_status_lulu_left_working_percent;
		leftTimeProgressBar.setProgress(nLeftTimeProgress);
	}

	boolean bStartTimer;
	int imageIndex;
	boolean bLuLuWashing;

	public void starLuLuTimer() {
		Log.d("startTimer", " startTimer");
		// Guards against a second Timer; without it the earlier one would keep posting ticks with
		// no reference left to cancel it.
		if (bStartTimer) {
			return;
		}
		changeProgress();

		imageIndex = 0;
		timerLuLu = new Timer();
		// TimerTask runs on a background thread, so it only posts a message and mHandler does the
		// view work. The first tick fires 300 ms after the start, then every 300 ms.
		timerLuLu.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(handler_key.LULU_TICK_TIME.ordinal());
			}
		}, 300, 300);
		bStartTimer = true;
	}

	public void EndLuLuTimer() {
		Log.d("EndTimer", " EndTimer");
		// bStartTimer is cleared only when a timer exists, so calling this twice is harmless.
		if (timerLuLu != null) {
			timerLuLu.cancel();
			timerLuLu = null;
			bStartTimer = false;
		}
	}

	public void hideLuLuView() {
		if (lulu_tool_bar.getVisibility() == View.VISIBLE) {
			hideLuLuToolBar();
		}
		if (lulu_wash_bar.getVisibility() == View.VISIBLE) {
			hideLuLuWashBar();
		}
	}

	public void changeLuLuToolBarStatus() {
		if (this.isLuLuToolBarShowing()) {
			hideLuLuToolBar();
		} else {
			showLuLuToolBar();
		}
	}

	public void changeLuLuWashBarStatus() {
		if (this.isLuLuWashShowing()) {
			hideLuLuWashBar();
		} else {
			showLuLuWashBar(this.isLuLuWashing());
		}
	}

	public void onLuLu() {
		if (isLuLuIdle()) {
			changeLuLuToolBarStatus();
		} else {
			changeLuLuWashBarStatus();
		}

	}

	public boolean isLuLuToolBarShowing() {
		if (lulu_tool_bar.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWashShowing() {
		if (lulu_wash_bar.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWashing() {
		if (this.isLuLuWashNoneTask() || this.isLuLuWashAndHasTask()) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWDrying() {
		// Work state 14 is treated as drying, 13 as washing with no task, and 15 as washing with a
		// task.
		if (this.mLEGEEDevice.data_status_work_state == 14) {
			return true;
		}
		return false;
	}

	public boolean isLuLuIdle() {
		// Idle means the work state is none of 13, 14 or 15.
		if (isLuLuWashing() || isLuLuWDrying()) {
			return false;
		}
		return true;
	}

	boolean bFirstAutoShowluLuWash;
	boolean needOTA;
	boolean oneTime;
	public void updateLuLuStatus() {
		Log.d("MainMapD8Activity", "看看看 updateLuLuStatus" + this.getRobotDetailString());
		// The bar opens by itself only once. The flag stays set while the device is idle, so the
		// first wash or drying state seen opens it.
		if (bFirstAutoShowluLuWash) {
			if (this.isLuLuWashing()) {
				bFirstAutoShowluLuWash = false;
				showLuLuWashBar(true);
			} else if (this.isLuLuWDrying()) {
				bFirstAutoShowluLuWash = false;
				showLuLuWashBar(false);
			}

		}
		changeProgress();
		updateLuLuLeftTime();

		// Once the device is idle, an open wash bar is closed.
		if (isLuLuWashShowing() && isLuLuIdle()) {
			hideLuLuWashBar();
		}
		updateScanButton();
	}

	public void showHitUpgradeLuLuAudio() {
		final EditText text = new EditText(this);
		final Dialog dialog = new AlertDialog.Builder(this).setView(text).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();

		// The dialog content is replaced after show(), and the window is widened to full width on
		// a transparent background.
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvText = (TextView) window.findViewById(R.id.err_message);
		tvText.setText(m_app.getString("A5-301A01"));
		LinearLayout btnNO = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout btnSURE = (LinearLayout) window.findViewById(R.id.llSure);
		initOkCancel(window);

		btnNO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Declining records the prompt against the device mac and its audio update code.
				m_app.addHitUpgradeAudioCount(mLEGEEDevice.macAddress, mLEGEEDevice.sAudioUpdateCode);
			}
		});
		btnSURE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				gotoUpgradeLuLuAudio();
			}
		});
	}

	public void gotoUpgradeLuLuAudio() {
		oneTime = false;
		Intent intent = new Intent(MainMapD8Activity.this, AudioSettingActivityD8.class);
		Bundle bundle = new Bundle();
		// The "AutoOTA" extra set to "Y" is what the audio settings screen receives.
		intent.putExtra("AutoOTA", "Y");
		needOTA = false;
		startActivity(intent);
	}

	public void updateLuLuLeftTime() {
		// Locale.US keeps ASCII digits. With hour 1 and min 5 the text is the prefix followed by
		// "1h05m".
		String result = String.format(Locale.US, "%s%dh%02dm", m_app.getString("A5-405T19"),
				mLEGEEDevice.data_status_lulu_left_working_hour,
				mLEGEEDevice.data_status_lulu_left_working_min);
		tv_left_time.setText(result);
	}

	public boolean isLuLuWashNoneTask() {
		if (this.mLEGEEDevice.data_status_work_state == 13) {
			return true;
		}
		return false;
	}

	public boolean isLuLuWashAndHasTask() {
		if (this.mLEGEEDevice.data_status_work_state == 15) {
			return true;
		}
		return false;
	}

	public void processLuLUStopBtnPress() {
		// The prompts apply only with LuLu support and the device on LuLu. From idle, stop is sent
		// directly; state 15 asks to stop LuLu and cleaning.
		if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
			if (this.isLuLuIdle()) {
				sendStopCommand();
			} else {
				if (this.isLuLuWashAndHasTask()) {
					askUserStopLuLuAndStopClean();
				} else {
					askUserStopLuLu();
				}
			}
		} else {
			sendStopCommand();
		}
	}

	public void sendStopCommand() {
		mLEGEEDevice.stopCleanCommand();
		startWaitingRemoteTask(10);
	}

	public void processLuLUAutoBtnPress() {
		// Same split as stop: from idle, auto starts directly; state 15 offers to continue
		// cleaning, other busy states offer to start it.
		if (mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {
			if (this.isLuLuIdle()) {
				onAuto();
			} else {
				if (this.isLuLuWashAndHasTask()) {
					askUserStopLuLuAndContinueClean();
				} else {
					askUserStopLuLuAndStartClean();
				}
			}
		} else {
			onAuto();
		}
	}

	/**
	 * 显示最新的更新机器人信息返回的状态，调试用
	 */
	public void showDebugStatus() {
		// Only the D7 app shows this debug text.
		if (m_app.isD7App()) {
			showMessage(getRobotDetailString());
		}
	}

	public String getRobotDetailString() {
		String tmpMessage = "";
		tmpMessage = tmpMessage + "MapInitConfig" + ":>>\n";
		tmpMessage = tmpMessage
				+ String.format(Locale.US, "data_status_work_state]=%d\n", this.mLEGEEDevice.data_status_work_state);
		tmpMessage = tmpMessage + String.format(Locale.US, "data_remote_task=%d\n", this.mLEGEEDevice.data_remote_task);
		tmpMessage = tmpMessage
				+ String.format(Locale.US, "data_status_lulu_docker=%d\n", this.mLEGEEDevice.data_status_lulu_docker);
		return tmpMessage;
	}

	public void updateAudioControl() {
		// After the first call the check is skipped while bHitLuLuAudio stays true, so the prompt
		// appears at most once.
		if (this.bHitLuLuAudio == false) {
			bHitLuLuAudio = true;
			boolean bNeedAuto = mLEGEEDevice.isNeedUpdateAudio();
			if (bNeedAuto) {

				showHitUpgradeLuLuAudio();
			}
		}
	}

	boolean bHitLuLuAudio;

}
