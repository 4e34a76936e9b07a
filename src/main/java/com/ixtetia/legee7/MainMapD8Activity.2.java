package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.gizwits.gizwifisdk.log.SDKLog;
import java.util.Timer;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {

	String token;
	String uid;
	ViewFlipper viewFliper;
	Legee7DrawMapView mapView;
	LegeeD8EltadorMapPage eltador;
	ImageView remote_main, btnRemoteBack;
	ImageView btnGoRemote;
	ImageView btnCoastRemote;
	ImageView btnSparyRemote;
	ImageView btnHomeRemote;
	ImageView btnWaterRemote;
	ImageView btnEchoRemote;
	ImageView btnLeftRemote, btnRightRemote, btnForwardRemote, btnBackwardRemote;
	ImageView btnStopRemote;

	RecordDB recordDB;
	int running;
	boolean bRepeatCommand;

	int nLastDirectionKey;
	int nCurrentDirectionKey;
	int nRemoteTaskCommand;

	Boolean bValidDirectionCommand;
	Timer sendPauseTimer;
	Timer sendDirectionTimer;
	boolean bRemoteShowDialog;
	boolean bRemoteInLanMode;
	Bitmap remotePadBitmap;

	public EltadorListener eltadorListener;
	public Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SDKLog.c("MainMapD8Activity" + "進地圖頁" + ".onCreate:   " + "********************************************" + "");
		if (savedInstanceState != null) {
			doRestart(this);
			// When the activity is recreated from saved state it restarts instead, so none of the
			// setup below runs.
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map_main_flipview_d8);

		token = getIntent().getStringExtra("Token");
		uid = getIntent().getStringExtra("Uid");
		recordDB = new RecordDB(this);

		initView();
		initRemoteView();
		initLuLuView();
		initDevice();	//should be put after initView();

		// The map page object lives on the application and outlives this activity; a kept one is
		// rebound to this activity's view and handler rather than rebuilt.
		if (null == m_app.eltador) {
			eltador = new LegeeD8EltadorMapPage(mHandler, mapView, mLEGEEDevice);
			m_app.eltador = eltador;
		} else {
			m_app.eltador.setViewAndHander(mapView, mHandler);
			// The cast assumes the stored object was created as a LegeeD8EltadorMapPage.
			eltador = (LegeeD8EltadorMapPage) m_app.eltador;
		}

		// The context and listener are set on every creation, so they point at the newest
		// activity.
		eltador.m_Context = this;
		eltador.setListener(eltadorListener);

		initEvent();
		initLuLuEvent();
		initRemoteEvent();

		initMapPageLanguage();
		setupPolygonArray();

		eltador.createMapObj7NoDocker();

	}

	@Override
	protected void initDevice() {
		super.initDevice();
		updateUIByDevice();
	}

	/**
	 * A paused task that this command resumes, or a repeat of the running task, is sent at once. A
	 * different command during a running task needs confirmation first.
	 */
	private void processRemoteCommand(int nCurrentCommand) {
		nRemoteTaskCommand = nCurrentCommand;
		if (mLEGEEDevice.isTaskPause() && mLEGEEDevice.isTaskResume(nRemoteTaskCommand)) {
			dispatchCommandDirect();
		} else if(!mLEGEEDevice.isTaskRuning()) {
			dispatchCommandAskStartFromDocker();
		} else {
			if (mLEGEEDevice.data_remote_task == nRemoteTaskCommand) {
				dispatchCommandDirect();
			} else {
				// This flag stops the pause timer from starting on the following button release.
				bRemoteShowDialog = true;
				mHandler.sendEmptyMessage(handler_key.SHOW_REMOTE_HIT_DIALOG.ordinal());
			}
		}
	}

	private void showRemoteHitDialog() {
		if (null == dialog)
		{
			dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
		}
		// The layout is put on the window after show(), so it replaces the builder's view.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm_d8);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		TextView tvMsg = (TextView) window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-4-201A01"));

		// The dialog is reused across calls, but its content is set again each time, so the
		// listeners are attached again too.
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isShowing check lets only the first tap stop the current cleaning and send
				// the command.
				if(dialog.isShowing()) {
					dialog.cancel();
					eltador.StopClean();
					dispatchCommand();
				}
			}
		});
	}

	private void dispatchCommandDirect() {
		Log.d("MainMapD8Activity", "dispatchCommandDirect" + nRemoteTaskCommand);
		switch (nRemoteTaskCommand) {
			// direction commands
			case 5:
			case 6:
			case 7:
			case 8:
				sendRepeatCommand();
				break;
			default:
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				startWaitingRemoteTask(nRemoteTaskCommand);
		}
	}

	/**
	 * Used when no task is running, so a start command may first have to leave the dock.
	 */
	private void dispatchCommandAskStartFromDocker() {
		Log.d("MainMapD8Activity", "dispatchCommandDirect" + nRemoteTaskCommand);
		switch (nRemoteTaskCommand) {
			case 0:
			case 2:
				// Codes 0 and 2 start cleaning. A busy LuLu function must be stopped with the
				// user's consent first.
				if(mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu()) {	//will finish LuLu function at first
					if(isLuLuIdle())
						checkStartFromDocker(true);
					else {
						askUserStopLuLuAndRemoteStartClean();
					}
				} else
					checkStartFromDocker(true);
				break;
			// direction commands
			case 5:
			case 6:
			case 7:
			case 8:
				sendRepeatCommand();
				break;
			// Code 10, the stop button, is passed to the LuLu stop handling.
			case 10:
				this.processLuLUStopBtnPress();
				break;
			default:
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				startWaitingRemoteTask(nRemoteTaskCommand);
		}

	}
	public void askUserStopLuLuAndRemoteStartClean () {

		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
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
		tvMsg.setText(m_app.getString("A5-405T22"));
		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		initOkCancel(window);
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				checkStartFromDocker(true);
			}
		});
	}
	/**
	 * Runs after the user confirms replacing the running task.
	 */
	private void dispatchCommand() {
		Log.d("MainMapD8Activity", "dispatchCommand" + nRemoteTaskCommand);
		switch (nRemoteTaskCommand) {
			// direction commands: send the move, then a pause
			case 5:
			case 6:
			case 7:
			case 8:
				// A confirmed direction makes one step: the move, then pause code 9.
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				mLEGEEDevice.sendRemoteTaskCommand(9);
				// Restarting the click window makes a press within 600 ms of this step count as
				// invalid.
				lastClickTime = System.currentTimeMillis();
				break;
			default:
				mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
				startWaitingRemoteTask(nRemoteTaskCommand);
		}
	}

	/**
	 * Debounce: a click counts only if more than 600 ms have passed since the last counted one.
	 * With a last time of 1000, a press at 1500 is rejected and one at 1700 is accepted. Only
	 * accepted clicks move the time forward.
	 */
	public Boolean isVaildClick () {
		long nCurrentClick = System.currentTimeMillis();
		if(nCurrentClick - lastClickTime > 600) {
			lastClickTime = nCurrentClick;
			Log.d("MainMapD8Activity", "isVaildClick");
			return true;
		} else {
			return false;
		}
	}
	private void initRemoteEvent() {
		btnRemoteBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMainPad();
				viewFliper.setDisplayedChild(0);
			}
		});
		btnGoRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Button codes: 0 go, 2 coast, 4 home. The direction pads use 5 forward, 6
				// backward, 7 left and 8 right, and 10 is stop.
				processRemoteCommand(0);
				running = 1;
			}
		});
		btnCoastRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processRemoteCommand(2);
				running = 1;
			}
		});
		btnSparyRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLEGEEDevice.sparyCommand();
			}
		});
		btnHomeRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processRemoteCommand(4);
				running = 1;
			}
		});

		btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(7);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				// Consuming every event keeps ACTION_UP coming to this view, and that event ends
				// the move.
				return true;
			}
		});
		btnRightRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(8);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				return true;

			}
		});
		btnForwardRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(5);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				return true;
			}
		});
		btnBackwardRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 按下处理
						remoteDirectionButoonDown(6);
						break;
					case MotionEvent.ACTION_UP://弹起处理
						remoteDirectionButoonUp();
						break;
				}
				return true;
			}
		});
		btnStopRemote.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(bRemoteInLanMode) {
							changeRemotePadImage(R.drawable.d8_remote_stop_p);
						} else {
							changeRemotePadImage(R.drawable.d8_remote_stop_p);
						}
						break;
					case MotionEvent.ACTION_UP:
						if(bRemoteInLanMode) {
							changeRemotePadImage(R.drawable.d8_remote_pad_n);
						} else {
							changeRemotePadImage(R.drawable.d8_remote_pad_n);
						}
						// Stop is sent on release, not on press.
						processRemoteCommand(10);
						break;
				}

				return true;
			}
		});

		btnWaterRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the water switch is disabled, taps change neither the device nor the icon.
				if(mLEGEEDevice.isWaterSwitchDisable())
					return;
				boolean onStatus = !mLEGEEDevice.data_remote_water;
				mLEGEEDevice.waterCommand(onStatus);
				mLEGEEDevice.data_remote_water = onStatus;
				if (onStatus) {
					btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_on_n);
				} else {
					btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_off_n);
				}
				running = 1;
			}
		});

		btnEchoRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLEGEEDevice.echoCommand();
			}
		});

	}

	public void remoteDirectionButoonDown(int nCurrentTaskCommand) {
		Log.d("MainMapD8Activity", " remoteDirectionButoonDown " + nCurrentTaskCommand);
		boolean bInLanMode = bRemoteInLanMode;
		switch (nCurrentTaskCommand) {
			case 5:
				if(bInLanMode) {
					changeRemotePadImage(R.drawable.d8_remote_pad_up);
				} else {
					changeRemotePadImage(R.drawable.d8_remote_pad_up);
				}
				break;
			case 6:
				changeRemotePadImage(R.drawable.d8_remote_pad_down);
				break;
			case 7:
				if(bInLanMode) {
					changeRemotePadImage(R.drawable.d8_remote_pad_left);
				} else {
					changeRemotePadImage(R.drawable.d8_remote_pad_left);
				}
				break;
			case 8:
				if(bInLanMode) {
					changeRemotePadImage(R.drawable.d8_remote_pad_right);
				} else {
					changeRemotePadImage(R.drawable.d8_remote_pad_right);
				}
				break;
		}
		bValidDirectionCommand = isVaildClick();
		bRepeatCommand = true;

		nCurrentDirectionKey = nCurrentTaskCommand;
		// If the same key is pressed again while the pause from its release is still pending, the
		// pause is cancelled. The move carries on without a new command and counts as valid.
		if(nCurrentTaskCommand == nLastDirectionKey) {
			Log.d("MainMapD8Activity", " nCurrentDirectionKey == nLastDirectionKey " + nCurrentTaskCommand);
			if(null != sendPauseTimer) {
				Log.d("MainMapD8Activity", " sendPauseTimer != null " + nCurrentTaskCommand);
				cancelPauseTimer();
				bValidDirectionCommand = true;
			} else {
				Log.d("MainMapD8Activity", " sendPauseTimer == null " + nCurrentTaskCommand);
				processRemoteCommand(nCurrentTaskCommand);
			}
		} else {
			// If a different key is pressed while a pause is pending, no command is sent.
			if(null != sendPauseTimer) {
				Log.d("MainMapD8Activity", " 不同Key sendPauseTimer != null " + nCurrentTaskCommand);
			} else {
				Log.d("MainMapD8Activity", " 不同Key sendPauseTimer == null " + nCurrentTaskCommand);
				processRemoteCommand(nCurrentTaskCommand);
			}
		}
	}
	public void remoteDirectionButoonUp() {
		Log.d("MainMapD8Activity", " remoteDirectionButoonUp " + nCurrentDirectionKey);
		synchronized (this) {
			if (bRemoteInLanMode) {
				changeRemotePadImage(R.drawable.d8_remote_pad_n);
			} else {
				changeRemotePadImage(R.drawable.d8_remote_pad_n);
			}
			changeRemotePadImage(R.drawable.d8_remote_pad_n);

			// Only a valid press is remembered as the last key. Otherwise -1 makes the next press
			// count as a new key.
			if (bValidDirectionCommand) {
				nLastDirectionKey = nCurrentDirectionKey;
			} else {
				nLastDirectionKey = -1;
			}
			nCurrentDirectionKey = -1;
			bRepeatCommand = false;
		}

		if(bValidDirectionCommand) {
			Log.d("MainMapD8Activity", " bValidDirectionCommand " + nCurrentDirectionKey);
			lastClickTime = System.currentTimeMillis();
			// No pause is scheduled when this press opened the confirmation dialog.
			if(!bRemoteShowDialog)
				startPauseTimer();
		} else {
			Log.d("MainMapD8Activity", " not bValidDirectionCommand " + nCurrentDirectionKey);
			// An invalid press stops any pending direction repeats instead of scheduling a pause.
			if(null != sendDirectionTimer) {
				cancelDirectionTimer();
			}
		}
		// The flag applies to one release only.
		bRemoteShowDialog = false;
	}

	private void changeRemotePadImage(int nResource) {
		// Only one decoded pad bitmap is held. The previous one is recycled before a new one is
		// decoded.
		if (remotePadBitmap != null) {
			remotePadBitmap.recycle();
			remotePadBitmap = null;
		}
		remotePadBitmap = BitmapFactory.decodeResource(getResources(), nResource);
		remote_main.setImageBitmap(remotePadBitmap);
	}

	private boolean isInitDone() {
		// Either map data state also counts as initialised.
		switch (view_state) {
			case Init_Done:
			case Get_Static_Map_Data:
			case Get_Zone_Map_Data:
				return true;
			default:
				return false;
		}
	}

}
