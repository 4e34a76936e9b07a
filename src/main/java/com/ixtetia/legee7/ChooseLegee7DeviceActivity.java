/*
 * Lists nearby Wi-Fi access points whose SSIDs contain one of two SoftAP prefixes so the user can
 * pick a device to configure. Each resume requests an activator token for the current home; on
 * success the token is stored on m_app and the handler starts a background poll that posts
 * UPDATALIST once a second, so initData rescans on the main thread. Polling ends when a matching
 * device appears, the user picks a row, the activity pauses, or after about 30 seconds, which
 * opens the Wi-Fi connect screen with no SSID. Picking a row passes its SSID to
 * ConnectLegee7WifiActivity as the "softSSID" extra.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gizwits.opensource.appkit.ConfigModule.GosDeviceResetActivity;
import com.gizwits.opensource.appkit.utils.NetUtils;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IThingActivatorGetToken;

import java.util.ArrayList;
import java.util.Timer;

/**选择设备*/
public class ChooseLegee7DeviceActivity extends EltadorConfigModuleBaseActivity implements View.OnClickListener{
	ListView listView;
	String presentSSID;
	String softSSID;
	String workSSID;
	String workSSIDPsw;
	ArrayList<ScanResult> list;
	ArrayList<ScanResult> softList;
	Myadapter myadapter;
	TextView tvNodevice;
	Timer timer = null;
	Thread pollThread = null;
	int nTimesUpdate = 0;
	boolean bStartCheck = true;
	int flag = 0;
	boolean isChecked = false;
	TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A restored instance is handed to doRestart instead of rebuilding the list and starting a
		// new poll.
		if (null != savedInstanceState) {
			doRestart(this);
			return ;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_legee7_device);

		// initView must run first because initEvent and initLanguage use the listView and content
		// views it looks up.
		initView();
		initEvent();
		initLanguage();
	}

	protected void initLanguage() {
		toolbar_title.setText(m_app.getString("A600C01"));
		content.setText(m_app.getString("A605T01"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh token is fetched on every resume, so returning from another screen restarts the
		// poll from zero.
		readyToGetActivatorToken();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (pollThread != null) {
			// Interrupting ends the loop at its next check, or wakes it from sleep, which makes
			// run() return.
			pollThread.interrupt();
		}
		// Drops a pending timeout message so it cannot open the connect screen while this screen
		// is paused.
		handler.removeMessages(handler_key.SHOW_NO_DEVICE.ordinal());
	}

	/**
	 * Messages carry ordinal() as msg.what and handleMessage maps it back with values()[what], so
	 * the order of these constants is the message code.
	 */
	private enum handler_key {

		// 更新列表
		UPDATALIST,
		GET_TOKEN_FINISH,
		GET_TOKEN_ERROR,
		FAILED,
		WIFI_CONNECTED,
		// show no device
		SHOW_NO_DEVICE,
		SHOW_SERVER_ERROR,
	}

	/**
	 * Rebuilds both lists and a new adapter on every poll tick, so the adapter and the click
	 * listener always index the same softList.
	 */
	private void initData() {
		list = new ArrayList<ScanResult>();
		list = (ArrayList<ScanResult>) NetUtils.getCurrentWifiScanResult(this);
		// 过滤
		softList = new ArrayList<ScanResult>();
		// An SSID is kept when it is longer than a prefix and contains it anywhere; an SSID that
		// matched both prefixes would be added twice.
		for (int i = 0; i < list.size(); i++) {
			ScanResult deviceSrc = list.get(i);
			if (deviceSrc.SSID.length() > TUYA_SoftAP_Start.length()
					&& deviceSrc.SSID.contains(TUYA_SoftAP_Start)) {
				softList.add(deviceSrc);
			}

			if (deviceSrc.SSID.length() > LEGEE7_SoftAP_Start.length()
					&& deviceSrc.SSID.contains(LEGEE7_SoftAP_Start))
			{
				softList.add(deviceSrc);
			}
		}

		myadapter = new Myadapter(softList);
		listView.setAdapter(myadapter);
		// Any match clears bStartCheck, so the poll loop exits after its current sleep, and hiding
		// the progress dialog leaves the list visible.
		if (softList.size() > 0){
			bStartCheck = false;
			if (progressDialog.isShowing()){
				progressDialog.hide();
			}
		}
	}

	protected void showNotFoundMesasage() {
		// Returns early while the activity is finishing so no dialog is attached to it.
		if (this.isFinishing()) {
			return;
		}
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow(); // 获得窗体对象
		// The custom layout replaces the builder's content after show(); the full width and
		// transparent background let the layout draw its own frame.
		window.setContentView(R.layout.alert_msg);//设置对话框布局
		WindowManager.LayoutParams lp = window.getAttributes();//获得对话框当前的参数值
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView err_message = (TextView)window.findViewById(R.id.err_message);
		err_message.setText(m_app.getString("A606A03"));
		LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);
		llSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Confirming closes the dialog and leaves for the main page.
				backMainPage();
			}
		});
	}

	private void initView() {
		initToolbarView();
		listView = (ListView) findViewById(R.id.list_view);
		content = (TextView) findViewById(R.id.content);
	}

	private void initEvent() {
		initToolbarEvent();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Stops the poll so the list is not rebuilt behind the next screen; position
				// indexes the softList field, which is the list the current adapter shows.
				bStartCheck = false;
				softSSID = softList.get(position).SSID;
				Intent intent = new Intent(ChooseLegee7DeviceActivity.this, ConnectLegee7WifiActivity.class);
				intent.putExtra("softSSID", softSSID);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {

		// Only the nodevice view is handled; it opens the reset screen with the extra flag set to
		// "FLAG".
		if(v.getId()==R.id.nodevice)
		{
			Intent intent=new Intent(this, GosDeviceResetActivity.class);
			intent.putExtra("flag","FLAG");
			startActivity(intent);
		}

	}

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// values()[msg.what] throws if what is outside the enum range.
			handler_key key = handler_key.values()[msg.what];
			switch (key) {
				case UPDATALIST:
					initData();
					break;
				case SHOW_NO_DEVICE:
					// The timeout path starts the connect screen without a softSSID extra.
					Intent intent = new Intent(ChooseLegee7DeviceActivity.this, ConnectLegee7WifiActivity.class);
					startActivity(intent);
					break;
				case GET_TOKEN_ERROR:
					// Without a login the screen returns to the main page; otherwise a retry-free
					// failure dialog is shown.
					if (!m_app.isTuyaLogin()) {
						backMainPage();
					} else {
						showGetTokenFail();
					}
					break;
				case GET_TOKEN_FINISH:
					startTimer();
					break;
				case SHOW_SERVER_ERROR:
					showExitServerError();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Shows the progress dialog, re-arms bStartCheck and replaces any earlier poll thread. nCount
	 * grows by 1000 per pass: passes 1 to 29 send UPDATALIST and sleep 1 s, and pass 30 reaches
	 * 30000, sends its UPDATALIST, then posts SHOW_NO_DEVICE, so about 29 seconds pass before the
	 * timeout.
	 */
	private void startTimer(){
		progressDialog.show();
		nTimesUpdate = 0;
		bStartCheck = true;
		if (pollThread != null) {
			pollThread.interrupt();
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				int nCount = 0;
				while (bStartCheck && !Thread.currentThread().isInterrupted()) {
					Log.d("EltadorAppCompatActivity", " bStartCheck");
					handler.sendEmptyMessage(handler_key.UPDATALIST.ordinal());
					nCount += 1000;
					if ( nCount < 1000 * 30 ){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
					} else {
						Log.d("EltadorAppCompatActivity", " nCount>=nMillSec()=>>");

						if (progressDialog.isShowing()){
							progressDialog.cancel();
						}

						handler.sendEmptyMessage(handler_key.SHOW_NO_DEVICE.ordinal());
						break;
					}
				}
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		// Kept so onPause and the next startTimer call can interrupt it.
		pollThread = thread;
	}


	// UI管理的按钮事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home button asks whether to quit; true is returned for every item, so all menu
		// selections are consumed here.
		if (id == android.R.id.home) {
			quitAlert(this);
		}
		return true;
	}

	@Override
	protected void initToolbarEvent() {
		// The toolbar home icon asks to leave binding rather than using the default navigation.
		ivHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showExitBindMesasage();
			}
		});
	}

	@Override
	protected void showExitServerError() {
		// Two-button dialog: the left choice only closes it, the right one closes it and returns
		// to the main page.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow(); // 获得窗体对象
		window.setContentView(R.layout.alert_confirm);//设置对话框布局
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = window.getAttributes();//获得对话框当前的参数值
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView err_message = (TextView)window.findViewById(R.id.err_message);
		err_message.setText(m_app.getString("A606A03"));
		LinearLayout llNo = (LinearLayout)window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);
		llNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		llSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				backMainPage();
			}
		});
	}

	private void readyToGetActivatorToken() {
		// Without a home there is no id to request a token for, so the server error dialog is
		// posted instead.
		if (null == m_app.home) {
			handler.sendEmptyMessage(handler_key.SHOW_SERVER_ERROR.ordinal());
			return;
		}

		//开始激活uuid-用户token，获取到uuid-用户token的信息后，自动进入AP配网过程。
		ThingHomeSdk.getActivatorInstance()
				.getActivatorToken(m_app.home.getHomeId(), new IThingActivatorGetToken() {

					@Override
					public void onSuccess(String token) {
						// Both callbacks post through the handler, so the follow-up runs on the
						// main looper; the token lives on the shared m_app for later screens.
						m_app.sToken = token;
						handler.sendEmptyMessage(handler_key.GET_TOKEN_FINISH.ordinal());
					}

					@Override
					public void onFailure(String errorCode, String errorMsg) {
						// 获取uuid-用户token失败
						handler.sendEmptyMessage(handler_key.GET_TOKEN_ERROR.ordinal());
					}
				});
	}

	/**
	 * Failure dialog with its title cleared; the isShowing check makes repeated taps after the
	 * first one do nothing.
	 */
	public void showGetTokenFail() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow(); // 获得窗体对象
		window.setContentView(R.layout.alert_msg);// 设置对话框布局
		WindowManager.LayoutParams lp = window.getAttributes();// 获得对话框当前的参数值
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView err_message = (TextView) window.findViewById(R.id.err_message);
		TextView msg_title = (TextView) window.findViewById(R.id.msg_title);
		err_message.setText(m_app.getString("A5-300A27"));
		msg_title.setText("");
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		llSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.cancel();
					progressDialog.show();
					backMainPage();
				}
			}
		});
	}

	/**
	 * Caches the row's TextView, looked up only on the first getTextView call.
	 */
	class Holder {
		View view;

		public Holder(View view) {
			this.view = view;
		}

		TextView textView;
		public TextView getTextView(){
			if (textView == null) {
				textView = (TextView) view.findViewById(R.id.SSID_text2);
			}
			return textView;
		}
	}

	/**
	 * Keeps a reference to the list it is given; rows are read from it by position, while getItem
	 * and getItemId return fixed values that the click listener does not use.
	 */
	class Myadapter extends BaseAdapter {
		ArrayList<ScanResult> softList;

		public Myadapter(ArrayList<ScanResult> softList) {
			this.softList = softList;
		}

		@Override
		public int getCount() {
			return softList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			// New rows are inflated and tagged with a Holder; recycled rows reuse the Holder from
			// their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChooseLegee7DeviceActivity.this).inflate(
						R.layout.choose_device_list, null);

				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			String name = softList.get(position).SSID;
			// Shows only the last 4 SSID characters, e.g. "…A1B2" is shown as eltador_name +
			// "-A1B2". Needs an SSID of at least 4 characters.
			String eltadorNum = name.substring(name.length() -4);
			name = getResources().getString(R.string.eltador_name) + "-" + eltadorNum;
			TextView textView = holder.getTextView();
			textView.setText(name);
			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back returns true without calling super, so it is consumed and does nothing here; every
		// other key returns false without reaching the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

}
