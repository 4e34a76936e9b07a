package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import java.util.Arrays;
import java.util.Locale;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {

	// 保存地图提示
	TextView tvSaveMap;
	TextView tv_wash;
	TextView tv_drying;
	ImageView iv_wash;
	ImageView iv_drying;
	ProgressBar leftTimeProgressBar;
	ImageView mainImage;
	RelativeLayout savemap_msg;
	RelativeLayout layout_btn_hide_lulu_tool_bar;
	RelativeLayout layout_btn_hide_lulu_wash_bar;
	RelativeLayout lulu_wash_up;
	RelativeLayout lulu_tool_up;
	RelativeLayout lulu_wash_bar;
	RelativeLayout lulu_tool_bar;
	LinearLayout layoutWash;
	LinearLayout layoutDrying;
	LinearLayout main_view_wash;
	LinearLayout main_view_tool;
	TextView tv_left_time;

	//底部工具条按钮是否可用
	boolean bBtnEnable = false;

	ImageView btnStop;
	ImageView btnGo;
	ImageView btnHome;
	ImageView btnSelectArea;
	LinearLayout layout_switch_hide_lulu_wash_bar;
	LinearLayout layout_switch_hide_lulu_tool_bar;

	//主控页面
	Boolean bShowMainPad = false;
	ImageView imStart;
	RelativeLayout device_page_view_layout;

	boolean online;

	boolean bAutoHitSaveQuickMap = false;

	//点击底部保存当前地图
	boolean bSaveCurrentMap = false;
	//点击保存当前地图
	boolean bSaveMap = false;

	// 控制弹窗的次数
	boolean bCancelAutoHitSaveQuickMap = false;

	//露露第一次自动弹出清洁工具条
	boolean bFirstAutoShowluLuWash = true;

	// 断开连接状态显示
	public void showOfflinePage(String errMac) {

		// The dialog is shown before its window content is replaced. AlertDialog installs its own
		// content on first show, which would overwrite a layout set earlier.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_offline_page);

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Width is forced to full screen after the content is set. The transparent background lets
		// the layout draw its own frame.
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

		String eMsg = "";

		final TextView errMsg = (TextView) window.findViewById(R.id.err_message);

		eMsg += m_app.getString("A9900T03");
		eMsg += String.format(Locale.ENGLISH, "\n\n%s/%s:\n", m_app.getString("A9900T04"), m_app.getString("A800T03"));
		errMsg.setText(eMsg + errMac);
		// Lets a long MAC list scroll inside the message view.
		errMsg.setMovementMethod(new ScrollingMovementMethod());

		final TextView tvAddWifi = (TextView) window.findViewById(R.id.tvAddWifi);
		tvAddWifi.getPaint().setUnderlineText(true);
		tvAddWifi.setText(m_app.getString("A9900T05"));

		tvAddWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before leaving, so the main page sees the request when
				// backMainPage runs.
				m_app.bAddRobotFromDevicePage = true;
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				backMainPage();
			}
		});

		initOk(window);

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}


	// 更新底部工具条的按钮状态
	public void updateToolbarBtn()
	{
		// All four toolbar buttons share one flag. Change bBtnEnable and then call this method to
		// apply it.
		btnHome.setEnabled(bBtnEnable);
		btnStop.setEnabled(bBtnEnable);
		btnGo.setEnabled(bBtnEnable);
		btnSelectArea.setEnabled(bBtnEnable);
	}

	public void onCleanMode()
	{
		// Each call flips the pad, so two calls in a row restore the previous state.
		bShowMainPad = !bShowMainPad;
		showCleanMode();
	}
	public void showCleanMode()
	{
		if(bShowMainPad)
		{
			device_page_view_layout.setVisibility(View.VISIBLE);
			// The start button works only while the device is online. It is re-evaluated every
			// time the pad opens.
			imStart.setEnabled(online);
		}
		else
		{
			// INVISIBLE keeps the pad's layout space, unlike GONE.
			device_page_view_layout.setVisibility(View.INVISIBLE);
		}
		// Runs in both branches, so the mode buttons follow every toggle.
		updateCleanModeBtn();
	}

	//显示机器人异常
	public void showRobotStatus()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.robot_status_d8_lulu);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView title = window.findViewById(R.id.msg_title);
		TextView water = window.findViewById(R.id.tv_water);
		TextView dust = window.findViewById(R.id.tv_dust);
		TextView childLock = window.findViewById(R.id.tv_child_lock);
		TextView lowCross = window.findViewById(R.id.tv_low_cross);
		ImageView ivwater = window.findViewById(R.id.iv_water);
		ImageView ivdust = window.findViewById(R.id.iv_dust);
		ImageView ivchildLock = window.findViewById(R.id.iv_child_lock);
		ImageView ivlowCross = window.findViewById(R.id.iv_low_cross);
		ImageView ivsensor = window.findViewById(R.id.sensor);
		TextView sensortx = window.findViewById(R.id.sensortx);

		title.setText(m_app.getString("A5-403T04"));
		water.setText(m_app.getString(mLEGEEDevice.getWaterBoxStatusString()));
		dust.setText(m_app.getString(mLEGEEDevice.getDustBoxStatusString()));
		childLock.setText(m_app.getString(mLEGEEDevice.getChildLockStatusString()));
		lowCross.setText(m_app.getString(mLEGEEDevice.getLowCrossStatusString()));
		sensortx.setText(m_app.getString(mLEGEEDevice.getSensorHealthStatusString()));
		ivsensor.setImageResource(mLEGEEDevice.getSensorHealthStatusIcon());
		ivwater.setImageResource(mLEGEEDevice.getWaterBoxStatusIcon());
		ivdust.setImageResource(mLEGEEDevice.getDustBoxStatusIcon());
		ivchildLock.setImageResource(mLEGEEDevice.getChildLockStatusIcon());
		ivlowCross.setImageResource(mLEGEEDevice.getLowCrossStatusIcon());

		final LinearLayout llWashWater = window.findViewById(R.id.layout_wash_water);
		final LinearLayout llDirtyWater = window.findViewById(R.id.layout_dirty_water);
		final LinearLayout llCleanLulu = window.findViewById(R.id.layout_clean_lulu);
		final TextView tvLuLuClean = window.findViewById(R.id.tv_lulu_clean);
		if(m_app.isSupportBigFontSize())
		{
			water.setTextSize(17);
			dust.setTextSize(17);
			childLock.setTextSize(17);
			lowCross.setTextSize(17);
			tvLuLuClean.setTextSize(17);
			sensortx.setTextSize(17);
		}

		// Tank rows appear only when the device both supports LuLu and reports its status.
		// Otherwise they stay INVISIBLE and keep their space.
		if( (mLEGEEDevice.isSupportLuLu()) && mLEGEEDevice.isDisplayLuLuStatus()) {
			TextView dirty = window.findViewById(R.id.tv_dirty_tank);
			// These locals hide the fields with the same names. The fields are not touched here.
			TextView tv_wash = window.findViewById(R.id.tv_wash_tank);

			ImageView iv_dirty = window.findViewById(R.id.iv_dirty_tank);
			ImageView iv_wash = window.findViewById(R.id.iv_wash_tank);

			llDirtyWater.setVisibility(View.VISIBLE);
			llWashWater.setVisibility(View.VISIBLE);

			iv_dirty.setImageResource(mLEGEEDevice.getDirtyTankStatusIcon());
			iv_wash.setImageResource(mLEGEEDevice.getWashTankStatusIcon());

			dirty.setText(m_app.getString(mLEGEEDevice.getDirtyTankStatusString()));
			tv_wash.setText(m_app.getString(mLEGEEDevice.getWashTankStatusString()));

			if(m_app.isSupportBigFontSize()) {
				dirty.setTextSize(17);
				tv_wash.setTextSize(17);
			}

			// The clean alert needs both support for the alert and an active need-clean state.
			if(mLEGEEDevice.isSupportLuLuCleanAlert() && mLEGEEDevice.isLuLuNeedClean())
			{
				llCleanLulu.setVisibility(View.VISIBLE);
				tvLuLuClean.setText(m_app.getString("A5-300A92"));
			}
			else
			{
				llCleanLulu.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			llDirtyWater.setVisibility(View.INVISIBLE);
			llWashWater.setVisibility(View.INVISIBLE);
			llCleanLulu.setVisibility(View.INVISIBLE);
		}

		final LinearLayout llNo = window.findViewById(R.id.llNo);
		initCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel() rather than dismiss() also triggers any cancel listener set on the
				// dialog.
				dialog.cancel();
			}
		});
	}



	public void hideMainPad()
	{
		// Toggles only when the pad is shown, so the pad always ends up hidden.
		if(bShowMainPad) {
			onCleanMode();
		}
	}


	//自动保存地图
	public void autoSaveMap() {
		// Only one save-map prompt is shown at a time. A second call while the prompt is visible
		// does nothing.
		if(savemap_msg.getVisibility() == View.VISIBLE) {
			Log.d("MainMapD8Activity","savemap_msg.getVisibility()== View.VISIBLE is showing");
			return;
		}

		// These flags are set before the prompt opens, so handlers of the prompt see an automatic
		// save that has not been cancelled.
		bAutoHitSaveQuickMap = true;
		bCancelAutoHitSaveQuickMap = false;

		tvSaveMap.setText(m_app.getString("A5-402A01"));

		eltadorReadyForAsk(mapInitConfig.sTimeStamp);
		showMapSelectPage();
	}

	public void notSaveQuickMap()
	{
		// 84-byte command with the header bytes 0x87 0x99. Byte 2 is the operation type and byte 3
		// is 0x02; every other byte stays zero. As hex text it starts with "87990002" and is 168
		// characters long.
		byte[] data = new byte[84];
		Arrays.fill(data, (byte) 0);

		data[0] = (byte) 0x87;
		data[1] = (byte) 0x99;
		data[2] = ((byte) 0x00); //编码操作类型
		data[3] = ((byte)  0x02);
		bSaveCurrentMap = false;
		Log.d("MainMapD8Activity"," notSaveQuickMap");
		// The 1000 * 10 argument is 10000.
		showProgress("notSaveQuickMap,\u8acb\u7a0d\u5019...",1000 * 10);
		// bSaveMap is set before the command goes out, so it is already true when the reply
		// arrives.
		bSaveMap = true;
		bCancelAutoHitSaveQuickMap = false;
		mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(data));
	}


	//发送露露命令
	public void  sendLuLuCommand(int nCommand)
	{
		Log.d("MainMapD8Activity"," sendLuLuCommand ");
		this.view_state = Control_View_State.Send_LuLu_Command;
		this.showProgress("sendLuLuCommand,\u8acb\u7a0d\u5019...",1000 * 10);
		// Builds the command as hex text: 0x78 as two hex digits, "99", then nCommand as two
		// decimal digits. For example, nCommand 4 gives "789904". view_state is set before sending
		// so that sendLuLuCommandUpdate accepts the reply.
		mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%02d", 0x78,nCommand));
	}



	public void sendLuLuCommandUpdate(final byte[] data)
	{
		Log.d("MainMapD8Activity"," sendLuLuCommandUpdate ");
		// Replies are handled only while a LuLu command is pending. Resetting to Init_Done below
		// means a second reply for the same command is dropped.
		if (this.view_state != Control_View_State.Send_LuLu_Command) {
			Log.d("MainMapD8Activity"," view_state!=Control_View_State.Send_LuLu_Command");
			return;
		}
		this.view_state = Control_View_State.Init_Done;
		this.hideProgress();
		// Byte 2 of the device reply is the result flag, where 0x01 means success. Byte 3 echoes
		// the command code, masked to 0..255 before dispatch.
		if(mLEGEEDevice.data_user_command[2] == 0x01) {
			Log.d("MainMapD8Activity","sendLuLuCommandUpdate Success");
			int command = (mLEGEEDevice.data_user_command[3] & 0xFF);
			processLuLuCommandSuccess(command);
		}
		else {
			showMessage(m_app.getString("A5-4-3-300A07"));
			Log.d("MainMapD8Activity","sendLuLuCommandUpdate error");
		}
	}


	//执行成功
	public void  processLuLuCommandSuccess(int nCommand)
	{
		// The codes match those sent by sendLuLuCommand. Any other code is ignored.
		switch (nCommand)
		{
			case 2://自动洗拖
			{
				hideLuLuToolBar();
				// Setting this back to true lets the wash bar be auto-shown the first time again.
				bFirstAutoShowluLuWash = true;
			}
			break;
			case 3://手动洗拖
			{
				hideLuLuToolBar();
				bFirstAutoShowluLuWash = true;
			}
			break;
			case 4: //暂停露露清洁
			{
				hideLuLuWashBar();
			}
			break;
			default:
				break;
		}
	}


	private void initLuLuView()
	{
		tv_left_time = (TextView) findViewById(R.id.tv_left_time);
		mainImage = (ImageView) findViewById(R.id.mainImage);
		leftTimeProgressBar = (ProgressBar) findViewById(R.id.leftTimeProgressBar);
		lulu_tool_bar = (RelativeLayout) findViewById(R.id.lulu_tool_bar);
		lulu_wash_bar = (RelativeLayout) findViewById(R.id.lulu_wash_bar);
		// The LuLu tool bar starts disabled.
		lulu_tool_bar.setEnabled(false);
		layout_switch_hide_lulu_tool_bar = (LinearLayout) findViewById(R.id.layout_switch_hide_lulu_tool_bar);
		layout_switch_hide_lulu_wash_bar = (LinearLayout) findViewById(R.id.layout_switch_hide_lulu_wash_bar);
		layoutWash = (LinearLayout) findViewById(R.id.layoutWash);
		layoutDrying = (LinearLayout) findViewById(R.id.layoutDrying);
		tv_wash =  (TextView) findViewById(R.id.tv_wash);
		iv_wash =  (ImageView) findViewById(R.id.iv_wash);
		tv_drying =  (TextView) findViewById(R.id.tv_drying);
		iv_drying =  (ImageView) findViewById(R.id.iv_drying);

		layout_btn_hide_lulu_wash_bar = (RelativeLayout) findViewById(R.id.layout_btn_hide_lulu_wash_bar);
		layout_btn_hide_lulu_tool_bar = (RelativeLayout) findViewById(R.id.layout_btn_hide_lulu_tool_bar);
		lulu_wash_up  = (RelativeLayout) findViewById(R.id.lulu_wash_up);
		lulu_tool_up = (RelativeLayout) findViewById(R.id.lulu_tool_up);

		main_view_tool  = (LinearLayout) findViewById(R.id.main_view_tool);
		main_view_wash  = (LinearLayout) findViewById(R.id.main_view_wash);

		tv_wash.setText(m_app.getString("A5-405T18"));
		tv_drying.setText(m_app.getString("A5-405T24"));
	}

	public void askUserStopLuLu()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-405T20"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Command 4 pauses LuLu cleaning. On a successful reply, processLuLuCommandSuccess
				// hides the wash bar.
				sendLuLuCommand(4);

			}
		});
	}

	//模式改变暂停露露
	public void askUserStopLuLuAndStartClean()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-405T22"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				onAuto();
			}
		});
	}

	//模式改变暂停露露
	public void askUserStopLuLuAndStopClean()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-405T21"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// The wash bar is hidden right away, without waiting for the stop command's reply.
				hideLuLuWashBar();
				sendStopCommand();

			}
		});
	}

	//停止露露 继续清洁
	public void askUserStopLuLuAndContinueClean()
	{

			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm_d8);
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			window.setAttributes(layoutParams);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			TextView title = window.findViewById(R.id.tvTitle);
			title.setText("");
			TextView msg = window.findViewById(R.id.err_message);
			msg.setText(m_app.getString("A5-405T23"));
			final LinearLayout llNo = window.findViewById(R.id.llNo);
			final LinearLayout llSure = window.findViewById(R.id.llSure);
			initOkCancel(window);
			llNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			llSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					onAuto();
				}
			});

	}

	public void askUserStopCleanAndStartWash()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView title = window.findViewById(R.id.tvTitle);
		title.setText("");
		TextView msg = window.findViewById(R.id.err_message);
		msg.setText(m_app.getString("A5-4-201A01"));
		final LinearLayout llNo = window.findViewById(R.id.llNo);
		final LinearLayout llSure = window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// nWashCommand is read at click time, so it must be set before the user confirms.
				sendLuLuCommand(nWashCommand);
			}
		});
	}

	//确认后要发送的露露洗拖命令
	int nWashCommand;

}
