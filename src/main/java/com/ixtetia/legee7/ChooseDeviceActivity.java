/*
 * Searches for nearby access points whose SSID contains SoftAP_Start and lists them for the user
 * to pick. onResume calls startTimer, which shows a progress dialog and starts a background
 * thread. That thread posts UPDATALIST once a second to the main-thread handler, and each time
 * initData rescans, filters and rebinds the list. Polling stops once a match is found, when
 * onPause runs or when an item is tapped; otherwise the thread opens ConnectWifiActivity after
 * thirty ticks. Choosing an item also opens ConnectWifiActivity, passing the SSID as "softSSID".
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

import java.util.ArrayList;
import java.util.Timer;

public class ChooseDeviceActivity extends EltadorConfigModuleBaseActivity implements View.OnClickListener {

	ListView listView;
	TextView tvNodevice;
	Myadapter myadapter;
	ArrayList<ScanResult> list;
	ArrayList<ScanResult> softList;
	TextView content;
	Timer timer = null;
	int     nTimesUpdate = 0;
	/**
	 * Volatile because the main thread clears it (in initData, onPause and the item click) while
	 * the poll thread reads it on every loop.
	 */
	volatile boolean bStartCheck = true;
	Thread pollThread = null;
	int flag=0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On re-creation from saved state, the activity hands off to doRestart and skips all view
		// setup.
		if (null != savedInstanceState) {
			doRestart(this);
			return;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosedevise);

		initView();
		initEvent();
		initLanguage();
	}

    protected void initLanguage()
    {
    	toolbar_title.setText(m_app.getString("A600C01"));
    	content.setText(m_app.getString("A605T01"));
    }

	@Override
	protected void onResume() {
		super.onResume();

		startTimer();

	}
	
	@Override
	public void onPause() {
		super.onPause();
		bStartCheck = false;
		if (pollThread != null)
			pollThread.interrupt();
		// Removes any pending no-device message so a paused activity does not launch
		// ConnectWifiActivity. Queued UPDATALIST messages are not removed.
		handler.removeMessages(handler_key.SHOW_NO_DEVICE.ordinal());

	}
	
	private void initData() {
		
		list = new ArrayList<>();
		list = (ArrayList<ScanResult>) NetUtils.getCurrentWifiScanResult(this);
		softList = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			ScanResult sc = list.get(i);
			// Keeps only SSIDs that are strictly longer than SoftAP_Start and contain it.
			if(sc.SSID.length() > SoftAP_Start.length() &&
					sc.SSID.contains(SoftAP_Start)){
				softList.add(sc);
			}

		}
		// Builds a new adapter on every tick, so the list always reflects the latest scan.
		myadapter = new Myadapter(softList);
		listView.setAdapter(myadapter);
		
		// The first scan with at least one match ends polling and hides the dialog, which leaves
		// that scan's list on screen.
		if( softList.size() > 0 ) {
			bStartCheck = false;
			if( progressDialog.isShowing() )
			    progressDialog.hide();
		}
	}

	private enum handler_key {
		UPDATALIST,
		SHOW_NO_DEVICE
	};



	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what is used as an index into handler_key.values(), so it must be one of the
			// ordinals that startTimer sends.
			switch (handler_key.values()[msg.what]) {
	        case UPDATALIST://更新页面
	            initData();
	            break;
	        case SHOW_NO_DEVICE://显示无设备
				Intent intent = new Intent( ChooseDeviceActivity.this, ConnectWifiActivity.class);
				startActivity(intent);
	            break;
			}
		}
		
	};

	/**
	 * The EditText only serves to build the dialog; setContentView then replaces the dialog
	 * content with the alert_msg layout. Pressing llSure cancels the dialog and calls
	 * backMainPage.
	 */
	protected void showNotFoundMesasage()
	{
		if (this.isFinishing()) {// 请确认你没有被销毁调才弹
			return;
		}
		final EditText editText = new EditText(this);
		AlertDialog dialog = new AlertDialog.Builder(this).setView(editText).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window dialogWindow = dialog.getWindow();// 获得窗口，此处不能写成this.getWindow()，因为成员变量dialog的this不是当前activity
		dialogWindow.setContentView(R.layout.alert_msg);// 在此处装在xml文件
		WindowManager.LayoutParams lParams = dialogWindow.getAttributes();// 窗口的属性设置
		lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lParams);
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		TextView err_message = (TextView) dialogWindow.findViewById(R.id.err_message);
		err_message.setText(m_app.getString("A606A03"));// 显示对话框的内容

		LinearLayout llSure = (LinearLayout) dialogWindow.findViewById(R.id.llSure);
		llSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears the flag so the poll thread exits on its next loop check instead of
				// posting more updates.
				bStartCheck = false;
				Intent intent = new Intent(ChooseDeviceActivity.this, ConnectWifiActivity.class);
				intent.putExtra("softSSID", softList.get(position).SSID);
				
				startActivity(intent);
			}

		});
	}
	
	/**
	 * Holds the list it is given. getItem returns null and getItemId returns 0, so the click
	 * listener reads the SSID from the activity's softList, which is the same list the current
	 * adapter was built from.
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
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder mHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ChooseDeviceActivity.this).inflate(R.layout.choose_device_list, null);
				mHolder = new Holder(convertView);
				convertView.setTag(mHolder);
			}else{
				mHolder = (Holder) convertView.getTag();
			}

			String softSSID = softList.get(position).SSID;
			// Only the SSID's last four characters are shown, so a name ending "1A2B" appears as
			// eltador_name followed by "-1A2B".
			String tmp = softSSID.substring(softSSID.length() - 4);
			String name = getResources().getString(R.string.eltador_name) + "-" + tmp;
			mHolder.getTextView().setText(name);

			return convertView;
		}

	}
	
	/**
	 * Looks up the SSID text view on first use and caches it, so a recycled row does not search
	 * again.
	 */
	class Holder {
		View view;
		TextView textView;

		public Holder(View view) {
			this.view = view;
		}

		public TextView getTextView() {
			if (textView == null) {
				textView = (TextView) view.findViewById(R.id.SSID_text2);
			}
			return textView;
		}



	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the nodevice view is handled; it opens GosDeviceResetActivity with the extra "flag"
		// set to "FLAG".
		case R.id.nodevice:
			Intent intent=new Intent(this,GosDeviceResetActivity.class);
			intent.putExtra("flag", "FLAG");
			startActivity(intent);
		 	break;
		}
	}

	/**
	 * nCount grows by 1000 on each pass. Passes 1 to 29 sleep one second each, and on pass 30
	 * nCount reaches 30000. By then 30 UPDATALIST messages have been posted, and the thread closes
	 * the dialog, posts SHOW_NO_DEVICE and ends.
	 */
	private void startTimer() {

		progressDialog.show();
		nTimesUpdate = 0;
		bStartCheck = true;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int nCount = 0;
				while( bStartCheck && !Thread.currentThread().isInterrupted() ) {
					Log.d("EltadorAppCompatActivity"," bStartCheck" );

					handler.sendEmptyMessage(handler_key.UPDATALIST.ordinal());
					final int nMillSec = 1000 * 30;

					nCount += 1000;
					if(nCount < nMillSec) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt from onPause during the sleep lands here and ends the
							// loop.
							e.printStackTrace();
							break;
						}
					}else{
						Log.d("EltadorAppCompatActivity"," nCount>=nMillSec()=>>" );
						if( progressDialog.isShowing() )
						    progressDialog.cancel();

						//显示无可配置设备
						handler.sendEmptyMessage(handler_key.SHOW_NO_DEVICE.ordinal());
						break;
					}
				}
			}
		});
		// Kept so onPause can interrupt this thread. Each onResume starts a new thread.
		pollThread = thread;
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			quitAlert( this );
		// Returns true for every item, so no menu selection is passed on. Only the home item acts,
		// by calling quitAlert.
		return true;
	}

	@Override
	protected void initToolbarEvent()
	{
		ivHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar home icon shows showExitBindMesasage instead of going back directly.
				showExitBindMesasage();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// The back key is consumed and does nothing. Every other key returns false without
			// calling super.
			return true;
		}
		return false;
	}

}
