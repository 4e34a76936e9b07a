package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.publicfile.TinyDB;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity
{
	TextView toolbarTitle;

	ImageView imStart, ivMenu;

	Intent intent;

	ViewFlipper viewFliper;

	TextView tvTip;
	RelativeLayout layoutTip;

	ImageView ivCleanArea;
	public ArrayList<MapInfoObj> mapInfoList;

	boolean bAskForSaveMap;
	boolean bAskMaInfopData;
	ImageView btnCleanMode;
	Boolean bShowMainPad;
	TextView tv_cleanmode;
	boolean online;
	boolean needOTA;
	boolean bStatusErrorCode;
	boolean bBtnEnable;
	boolean bEnableSettingBtn;
	boolean bEnableScheduleBtn;

	Runnable run;

	public Handler mHandler;

	Boolean bMainJobFinish;

	
	public void showSaveMap()
	{
		// Both flags are set before the query so they are already in place when the map info reply
		// is handled.
		bAskForSaveMap = true;
		bAskMaInfopData = true;
		queryAllMapInfo();
	}

	public void showTipMessage(String message)
	{
		// A null message leaves the current tip as it is and starts no timer.
		if (message == null)
		{
			return;
		}


		// The tip is the header text, a blank line, then the message.
		String tipMessage = String.format(Locale.ENGLISH, "%s\n\n%s", m_app.getString("A101A08"), message);

		layoutTip.setVisibility(View.VISIBLE);
		tvTip.setText(tipMessage);

		// Each call starts its own one-shot Timer that cancels itself after firing. Its thread
		// cannot touch views, so hiding is posted to mHandler. A tip shown within 8 s of an
		// earlier one can be hidden by the earlier timer.
		final Timer mtimer = new Timer();
		mtimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mtimer.cancel();
				mHandler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
			}
		}, 8000);

	}

	public void hidTipMessage()
	{
		layoutTip.setVisibility(View.INVISIBLE);
	}
	
	private void updateCleanModeBtn()
	{
		tv_cleanmode.setText(m_app.getString(mLEGEEDevice.getCleanModeShortNameId(mLEGEEDevice.data_mode_set_cleanability)));
		int nIconId;
		// bShowMainPad is a Boolean and must be set before this runs, because the comparison
		// unboxes it. It picks the _a or _n icon set and the matching text colour.
		if (bShowMainPad == false)
		{
			tv_cleanmode.setTextColor(getResources().getColor(R.color.d8t3));
			// Modes 0 to 6 have their own icons. Any other value, negatives included, uses the
			// custom icon.
			switch (mLEGEEDevice.data_mode_set_cleanability)
			{
				case 0:
					nIconId = R.drawable.btn_tab_mode_standard_n;
					break;
				case 1:
					nIconId = R.drawable.btn_tab_mode_strong_n;
					break;
				case 2:
					nIconId = R.drawable.btn_tab_mode_eco_n;
					break;
				case 3:
					nIconId = R.drawable.btn_tab_mode_deep_n;
					break;
				case 4:
					nIconId = R.drawable.btn_tab_mode_stain_n;
					break;
				case 5:
					nIconId = R.drawable.btn_tab_mode_hair_n;
					break;
				case 6:
					nIconId = R.drawable.btn_tab_mode_dry_n;
					break;
				default:
					nIconId = R.drawable.btn_tab_mode_costom_n;
					break;
			}
		}
		else
		{
			tv_cleanmode.setTextColor(getResources().getColor(R.color.d8title));
			switch (mLEGEEDevice.data_mode_set_cleanability)
			{
				case 0:
					nIconId = R.drawable.btn_tab_mode_standard_a;
					break;
				case 1:
					nIconId = R.drawable.btn_tab_mode_strong_a;
					break;
				case 2:
					nIconId = R.drawable.btn_tab_mode_eco_a;
					break;
				case 3:
					nIconId = R.drawable.btn_tab_mode_deep_a;
					break;
				case 4:
					nIconId = R.drawable.btn_tab_mode_stain_a;
					break;
				case 5:
					nIconId = R.drawable.btn_tab_mode_hair_a;
					break;
				case 6:
					nIconId = R.drawable.btn_tab_mode_dry_a;
					break;
				default:
					nIconId = R.drawable.btn_tab_mode_costom_a;
					break;
			}
		}
		btnCleanMode.setImageResource(nIconId);
	}
	
	private void updateCleanModeUI()
	{
		
		// This only records a changed mode and does nothing while the mode is unchanged.
		if(nLastCleanMode == mLEGEEDevice.data_mode_set_cleanability)
		{
			return;
		}
		
		nLastCleanMode = mLEGEEDevice.data_mode_set_cleanability;
	}
	
	
	public void showPopMenu()
	{
		PopupMenu popup = new PopupMenu(this, ivMenu);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.map_menu, popup.getMenu());
		
		Menu menu = popup.getMenu();
		
		boolean bDeviceReady = bBtnEnable & bGetStatusOK;
		
		// == binds tighter than &, so this reads ready & stopped & (isChargeReclean() == false).
		// The non-short-circuit & calls every check even when ready is false.
		boolean bCleanItemEnable = bDeviceReady & mLEGEEDevice.isRobotStop() & isChargeReclean() ==false;
		if(mLEGEEDevice.isSupportLuLu())
		{
			// Only devices that report LuLu support also need LuLu to be idle before cleaning
			// items are enabled.
			bCleanItemEnable = bCleanItemEnable & isLuLuIdle();
		}
		
		MenuItem item = menu.findItem(R.id.tv_help);
		item.setTitle(m_app.getString("A400C01"));
		MenuItem item1 = menu.findItem(R.id.tv_record);
		item1.setTitle(m_app.getString("A5-100C01"));
		MenuItem item3 = menu.findItem(R.id.tv_schedule);
		item3.setTitle(m_app.getString("A5-200C01"));
		
		MenuItem item5 =  menu.findItem(R.id.tv_remote);
		item5.setTitle(m_app.getString("A5-4-200C01"));
		MenuItem item6 =  menu.findItem(R.id.tv_quick_map);
		item6.setTitle(m_app.getString("A5-403T02"));
		
		MenuItem item7 =  menu.findItem(R.id.tv_map_edit);
		item7.setTitle(m_app.getString("A5-4-300C01"));
		MenuItem item8 =  menu.findItem(R.id.tv_lulu_settting);
		item8.setTitle(m_app.getString("A5-403T03"));
		MenuItem item9 =  menu.findItem(R.id.tv_setting);
		item9.setTitle(m_app.getString("A5-300C01"));

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.tv_help:
						showHelp();
						break;

					case R.id.tv_lulu_settting:
						showLuLuSetting();
						break;
						
					case R.id.tv_map_edit:
						processMapEditBtnEvent();
						break;
						
					case R.id.tv_quick_map:
						onQuickMap();
						break;

					case R.id.tv_record:
						showRecord();
						break;
						
					case R.id.tv_remote:
						onRemote();
						break;

					case R.id.tv_schedule:
						onSchedule();
						break;

					case R.id.tv_setting:
						showSetting();
						break;
				}
				return true;
			}
		});

		insertMenuItemIcons(this, item);
		insertMenuItemIcons(this, item1);
		insertMenuItemIcons(this, item3);
		// In the US area the schedule item is always disabled, whatever the device state.
		if(m_app.isUSArea())
		{
			item3.setEnabled(false);
		}
		else
		{
			item3.setEnabled(bDeviceReady);
		}
		

		item5.setEnabled(bDeviceReady);
		item6.setEnabled(bCleanItemEnable);
		
		// Map edit needs at least one stored map, bCleaning == 0 and a device that is not working.
		// A null map list keeps it disabled.
		boolean bOnlyQuickMap = false;
		if(m_app.mapInfoList == null)
		{
			SDKLog.c("問題 m_app.mapInfoList == null");
			
		}
		else if(m_app.mapInfoList.size()>0 && mapInitConfig.bCleaning == 0 && isDeviceWorking() == false)
		{
			SDKLog.c("成功 m_app.mapInfoList.size() > 0 && mapInitConfig.bCleaning == 0 && !isDeviceWorking()");
			bOnlyQuickMap = true;
		}
		else
		{
			SDKLog.c("問題  mapInitConfig.bCleaning =)"+(int) mapInitConfig.bCleaning + " m_app.mapInfoList.size()=" +m_app.mapInfoList.size() +"isDeviceWorking()="+isDeviceWorking());
			
		}
		item7.setEnabled(bDeviceReady & bOnlyQuickMap);
		
		item8.setEnabled(bDeviceReady);
		// Settings follows bEnableSettingBtn, which updateUIByDevice keeps true during a pending
		// OTA even while the device is offline.
		item9.setEnabled(bEnableSettingBtn);


		insertMenuItemIcons(this, item5);
		insertMenuItemIcons(this, item6);
		insertMenuItemIcons(this, item7);
		insertMenuItemIcons(this, item8);
		insertMenuItemIcons(this, item9);
		
		MenuCompat.setGroupDividerEnabled(menu, true);
		popup.show();
	}
	
	public void showRecord()
	{
		Intent intent = new Intent(MainMapD8Activity.this,
				RecordListD8Activity.class);
		startActivity(intent);
	}

	public void showSetting()
	{
		intent = new Intent(this, DeviceSettingD8Activity.class);
		startActivity(intent);
	}

	public void showLuLuSetting()
	{
		intent = new Intent(this, D8LuLuSettingActivity.class);
		startActivity(intent);
	}

	public void showHelp()
	{
		Intent intent = new Intent(this, InstructionActivityD8.class);
		startActivity(intent);
	}
	
	
	public void onSchedule()
	{
		intent = new Intent(this, D8NewScheduleActivity.class);
		startActivity(intent);
	}
	
	public void onQuickMap()
	{
		askCreateQuickMap();
	}

	public void askCreateQuickMap()
	{
		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		String strContent = m_app.getString("A5-404A01");

		tvMsg.setText(strContent);

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		final TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		final TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
		tv_cancel.setText(m_app.getString("A202A04"));
		tv_ok.setText(m_app.getString("A5-403T02"));
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				// The dialog closes before the quick map command is sent.
				dialog.cancel();
				createQuickMap();
			}
		});
	}

	public void createQuickMap()
	{
		mLEGEEDevice.quickMapCommand();
	}
	
	
	public void updateCleanAreaIcon()
	{
		// Map type 5 shows the gray area icon. Every other type shows the normal one.
		if (mapInitConfig.nMapType == 5)
		{
			ivCleanArea.setImageResource(R.drawable.status_area_gray);
		}
		else
		{
			ivCleanArea.setImageResource(R.drawable.status_area);
		}
	}

	
	public void onRemote()
	{
		// Child 1 of the flipper holds the remote pad.
		viewFliper.setDisplayedChild(1);
	}
	
	public void onSelectArea()
	{
		m_app.nSelectAreaDay = 8;
		Intent intent = new Intent(MainMapD8Activity.this,
				D8RegionCleanActivity.class);
		startActivity(intent);
	}

	void gotoEngineeringMode()
	{
		// The EditText given to the builder lets AlertDialog show the soft keyboard, which the
		// password field needs. The layout set after show() replaces that view.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.password_confirm);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		// A transparent window background lets the custom layout draw its own frame. The width is
		// set to MATCH_PARENT to span the screen.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final TextView incorrectpwd = (TextView) window
				.findViewById(R.id.incorrectpwd);
		final EditText pwdEdit = (EditText) window.findViewById(R.id.pwd_edit);

		final LinearLayout llSure = (LinearLayout) window
				.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		incorrectpwd.setVisibility(View.INVISIBLE);

		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The entered password selects normal (0) or super (1) engineering access
				if (pwdEdit.getText().toString().toLowerCase()
						.equals("legee"))
				{
					if (dialog.isShowing())
					{
						dialog.cancel();
					}
					// The input is lowercased, so letter case is ignored. The access level is
					// stored under SUPER_KEY before engineering mode opens.
					TinyDB mTinyDB = new TinyDB(
							MainMapD8Activity.this);
					mTinyDB.putInt("SUPER_KEY", 0);
					onEngineeringMode();

				}
				else if (pwdEdit.getText().toString().toLowerCase()
						.equals("legeesuper"))
				{
					if (dialog.isShowing())
					{
						dialog.cancel();
					}
					TinyDB mTinyDB = new TinyDB(
							MainMapD8Activity.this);
					mTinyDB.putInt("SUPER_KEY", 1);
					onEngineeringMode();
				}
				else
				{
					// A wrong entry keeps the dialog open and only reveals the error text.
					incorrectpwd.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void showHitUpgradeFW()
	{
		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-300A31"));

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		initOkCancel(window);

		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining the required upgrade closes this screen. Only accepting counts a hit
				// for this MAC address.
				dialog.cancel();
				MainMapD8Activity.this.finish();
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				dialog.cancel();
				m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
				// 要濺開啟升級FW頁面
				gotoUpgradeFW();
			}
		});
	}
	
	public void showHitSuggestUpgradeFW()
	{
		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText("");

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-300A31"));

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);

		initOkCancel(window);

		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the suggested upgrade both buttons count a hit, so declining counts too.
				dialog.cancel();
				m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
			}
		});

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				dialog.cancel();
				m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
				// 要濺開啟升級FW頁面
				gotoUpgradeFW();
			}
		});
	}
	
	private void showErrorCode()
	{
		Log.d("MainMapD8Activity"," showErrorCode");
		String strCode;
		String errMsg;
		
		strCode = this.getErrorCodeString(mLEGEEDevice.data_status_error_code);
		// An empty code string falls back to the generic text. Both forms append the code in hex,
		// so 26 shows as 0x1a.
		if(strCode.length()>0)
		{
			errMsg = String.format(Locale.ENGLISH, "%s \n 0x%x", m_app.getString(strCode), mLEGEEDevice.data_status_error_code);
		}
		else
		{
			errMsg = String.format(Locale.ENGLISH, "%s 0x%x", m_app.getString("A9900T02"), mLEGEEDevice.data_status_error_code);
		}

		Log.d("MainMapD8Activity"," showRebootFail");

		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_msg_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(errMsg);

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

		initOk(window);

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				dialog.cancel();
				// bStatusErrorCode is cleared only through OK, because touching outside the dialog
				// does not cancel it.
				bStatusErrorCode = false;
			}
		});
		
	}

	@Override
	protected void updateUIByDevice()
	{
		// The old enabled state is kept so the pad image is redrawn only when the start button's
		// enabled state flips.
		boolean bOldEnable = imStart.isEnabled();
		Log.d("MainMapD8Activity"," updateUIByDevice>> bGetStatusOK="+bGetStatusOK+isDeviceReady() + isNetworkConnectionFine() );
		// bMainJobFinish is a Boolean and is unboxed here, so it must be non-null.
		if (isDeviceReady() && bGetStatusOK && isNetworkConnectionFine() && bMainJobFinish)
		{
			online = true;
			Log.d("MainMapD8Activity"," updateUIByDevice online = true");
			// A pending OTA keeps start disabled but leaves settings enabled, so the upgrade can
			// still be reached from there.
			if (needOTA)
			{
				Log.d("MainMapD8Activity"," updateUIByDevice needOTA");
				online = false;
				imStart.setImageResource(R.drawable.d8_talent_disable);
				bEnableSettingBtn = true;
			}
			else
			{
				Log.d("MainMapD8Activity"," updateUIByDevice setEnabled(true)");
				bEnableSettingBtn = true;
			}
		}
		else
		{
			Log.d("MainMapD8Activity"," updateUIByDevice online = false imSetting.setEnabled(false);");
			online = false;
			imStart.setImageResource(R.drawable.d8_talent_disable);
			
			bEnableSettingBtn = false;
		}

		Log.d("MainMapD8Activity"," updateUIByDevice imStart.setEnabled(online); online="+online+ "bMainJobFinish=" +bMainJobFinish);
		online = online & bMainJobFinish;
		
		

		imStart.setEnabled(online);
		// showPopMenu reads bBtnEnable, so menu items follow this online state the next time the
		// menu opens.
		bBtnEnable = bEnableScheduleBtn = online;
		// The map edit button is refreshed through mHandler rather than directly.
		mHandler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());


		
		
		if (bOldEnable != imStart.isEnabled())
		{
			updatePadImage();
		}

		toolbarTitle.setText(mLEGEEDevice.name);

		updateToolbarBtn();
	}
	
	
	


	
	public void updatePadImage()
	{
		if (imStart.isEnabled())
		{
			updateCleanMode();
		}
		else
		{
			imStart.setImageResource(R.drawable.d8_talent_disable);
		}
	}

	private void showUpgradeFW()
	{

		Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_msg_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-300A48"));

		final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

		initOk(window);

		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v)
			{
				if (dialog.isShowing())
				{
					dialog.cancel();
				}

				Intent i = new Intent(MainMapD8Activity.this, DeviceSettingD8Activity.class);
				Bundle extras = new Bundle();
				// The AutoOTA extra is the string "Y". needOTA and the stored version are cleared
				// before the settings screen opens.
				i.putExtra("AutoOTA", "Y");
				needOTA = false;
				mLEGEEDevice.sdata_status_version = null;
				startActivity(i);
			}
		});

	}
}
