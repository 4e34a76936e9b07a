/*
 * Adds the cleaning-frequency bar to the inherited settings page and sends the voice button to the
 * D8 voice page. showCustomModePage builds the dialog, and initCleanmodeView looks up the
 * frequency widgets after the inherited ones. updateCustomModeData fills all the bars and labels
 * from the robot's data, and sendCommandCleanBar sends the five levels. OK sends the bars as they
 * stand; Cancel throws away the drags by reloading the robot's values.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Device settings of the LEGEED8, opened from the menu of MainMapD8Activity and, with AutoOTA=Y,
 * from its firmware prompts. It is the LEGEE7/D7 settings screen with the two parts in which the
 * D8 differs: the custom cleaning mode has a fifth value, the cleaning frequency, and is sent as
 * the five values MainMapD8Activity sends (custom_mode_page_d8); the voice pages are the D8 ones.
 */
public class DeviceSettingD8Activity extends DeviceSetting7Activity {

	TextView tv_freq, freqtx;
	SeekBar freqSB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a restored instance the voice listeners below are not set.
		if (savedInstanceState != null) {
			return;
		}
		OnClickListener createVoiceListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				// Taps within 1000 ms of the last accepted one, tracked in the shared
				// lastClickTime, are ignored.
				if (curTime - lastClickTime > 1000) {
					lastClickTime = curTime;
					checkScheduleFW();
				}
			}
		};
		// Replaces whatever listener the inherited page set on both the text and the icon.
		createVoice.setOnClickListener(createVoiceListener);
		iv_create.setOnClickListener(createVoiceListener);
	}

	@Override
	public void checkScheduleFW() {
		// Opens the D8 voice page directly, with no firmware check.
		Intent i = new Intent(DeviceSettingD8Activity.this, D8ScheduleVoiceActivity.class);
		startActivity(i);
	}

	@Override
	public void initCleanmodeView(Window window) {
		// The inherited widgets are found first; freqSB must be set before updateCustomModeData
		// runs, because that method reads it.
		super.initCleanmodeView(window);
		tv_freq = (TextView) window.findViewById(R.id.tv_freq);
		freqtx = (TextView) window.findViewById(R.id.freqtx);
		freqSB = (SeekBar) window.findViewById(R.id.freqsb);
	}

	@Override
	void showCustomModePage() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.custom_mode_page_d8);

		WindowManager.LayoutParams lp = window.getAttributes();
		// Full screen width over a transparent background, so the layout itself draws the dialog's
		// shape.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initCleanmodeView(window);
		// The labels follow the bars when a drag ends, as on the other custom mode pages.
		SeekBar.OnSeekBarChangeListener levelListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Bars count from 0 and levels from 1, so progress 2 is shown as 3.
				int nLevel = seekBar.getProgress() + 1;
				if (seekBar == sparySB) {
					updateSparyImage(nLevel);
				} else if (seekBar == suctionSB) {
					suctiontx.setText(nLevel + "");
				} else if (seekBar == brushSB) {
					brushtx.setText(nLevel + "");
				} else if (seekBar == wlkSB) {
					wlktx.setText(nLevel + "");
				} else if (seekBar == freqSB) {
					freqtx.setText(nLevel + "");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		};
		sparySB.setOnSeekBarChangeListener(levelListener);
		suctionSB.setOnSeekBarChangeListener(levelListener);
		brushSB.setOnSeekBarChangeListener(levelListener);
		wlkSB.setOnSeekBarChangeListener(levelListener);
		freqSB.setOnSeekBarChangeListener(levelListener);

		tv_spray.setText(m_app.getString("A5-4-100T10"));
		tv_suction.setText(m_app.getString("A5-4-100T11"));
		tv_brush.setText(m_app.getString("A5-4-100T14"));
		tv_wlk.setText(m_app.getString("A5-4-100T13"));
		tv_freq.setText(m_app.getString("A5-4-100T12"));
		toolbar_title_clean_mode.setText(m_app.getString("A5-300T53"));
		// Runs after the widgets and listeners are in place, and sets every bar and label from the
		// robot's data.
		updateCustomModeData();

		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Cancel reloads the bars, so a drag that was not sent does not stay on the reused
				// widgets.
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

	@Override
	public void updateCustomModeData() {
		super.updateCustomModeData();
		// The stored frequency counts from 1, so frequency 3 sets progress 2.
		freqSB.setProgress(mLEGEEDevice.data_mode_cleaning_freq - 1);
		freqtx.setText(mLEGEEDevice.data_mode_cleaning_freq + "");
	}

	/**
	 * Spray, suction, brush, walk speed and cleaning frequency, each a two-digit hex level from 1.
	 */
	@Override
	public void sendCommandCleanBar() {
		showProgress("執行命令,請稍候....", 2000);
		// Spray 2, suction 3, brush 1, walk 2 and frequency 3 give "0203010203".
		String commandCleanBar = String.format(Locale.ENGLISH, "%02x%02x%02x%02x%02x", (sparySB.getProgress() + 1),
				(suctionSB.getProgress() + 1), (brushSB.getProgress() + 1), (wlkSB.getProgress() + 1), (freqSB.getProgress() + 1));
		mLEGEEDevice.sendCleaningParameterCommand(commandCleanBar);
		bSendCleanBarChange = true;
	}
}
