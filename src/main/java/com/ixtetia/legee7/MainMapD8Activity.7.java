package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.PublicDef;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {
	private MapListAdapter mapListAdapter;
	RelativeLayout savemap_msg;
	
	RelativeLayout layout_cleaning_wall;
	LinearLayout layout_select_area;

	boolean bSaveCurrentMap = false;
	ListView mapList;
	ImageView btnSelectArea;
	TextView tv_selectArea;
	public ArrayList<MapInfoObj> mapInfoList = new ArrayList<MapInfoObj>();
	MapInfoObj mapInfoObj;
	Dialog dialogRobotStatus;
	boolean bQueryCombineFromEdit = false;


	int nRemoteTaskCommand;
	boolean bFromRemote = false;

	boolean bSaveMap = false;
	boolean bAutoHitSaveQuickMap = false;
	boolean bCancelAutoHitSaveQuickMap = false;
	
	boolean bCleanStateChange = false;//狀態變了嗎?
	boolean bQueryFromCleaning  =false;
	
	public Handler mHandler;
	LegeeD8EltadorMapPage eltador;

	
	public void showMapSelectPage(){
		mapInfoList.clear();
		for(MapInfoObj obj : m_app.mapInfoList){
			mapInfoList.add(obj);
		}
		// The last map in the list is preselected. With an empty list nothing is checked and
		// mapInfoObj keeps its old value.
		int nInitSelect = -1;
		if(mapInfoList.size() !=0){
			nInitSelect = mapInfoList.size()-1;
			mapInfoObj = mapInfoList.get(nInitSelect);
		}
		// The EditText passed to the builder lets the soft keyboard open for inputs in the custom
		// layout. The dialog must be shown before its window content is replaced.
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.map_select_page_d8);
		WindowManager.LayoutParams lp = window.getAttributes(); 
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		
		this.mapList = (ListView) window.findViewById(R.id.list_map);
		mapListAdapter = new MapListAdapter(this);
		this.mapList.setAdapter(mapListAdapter);
		mapListAdapter.notifyDataSetChanged();
		if(nInitSelect != -1)
			mapList.setItemChecked(nInitSelect, true);
		this.mapList.setDivider(new ColorDrawable(Color.LTGRAY));
		this.mapList.setDividerHeight(1);
		this.mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View itemView, int position, long id) {
				long currentTime = System.currentTimeMillis();
				// Taps less than 1000 ms after the previous accepted tap are dropped, so a double
				// tap cannot start two saves.
				if ( (currentTime - lastClickTime) > 1000){
					lastClickTime = currentTime;
					Log.d("MainMapD8Activity", "perform click!!!");
					dialog.dismiss();
					mapInfoObj = MainMapD8Activity.this.mapInfoList.get(position);
					// The save flow is posted through the handler rather than run inside the click
					// callback.
					mHandler.sendEmptyMessage(handler_key.SHOW_SAVE_MAP_OK.ordinal());
				}
			}
		});
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		tvTitle.setText(m_app.getString("A5-400A43"));
		initCancel(window);

		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		if(m_app.isSupportBigFontSize()){
			tvTitle.setTextSize(17);
		}
		llNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Declining here after an automatic quick-map prompt also tells the device not to
				// keep that map.
				if(bAutoHitSaveQuickMap){
					notSaveQuickMap();
				}
			}
		});
		LinearLayout btnAddNewMap = (LinearLayout) window.findViewById(R.id.layout_save_new_map);
		TextView tv_save_new_map = (TextView) window.findViewById(R.id.tv_save_new_map);
		tv_save_new_map.setText(m_app.getString("A5-402A01"));
		// The add button is enabled only while a free slot exists, which keeps get(0) below from
		// running on an empty list.
		if(m_app.mapInfoNullList.size() > 0){
			
			tv_save_new_map.setTextColor(Color.WHITE);;
			btnAddNewMap.setBackground(getResources().getDrawable(R.drawable.map_board_s));
			btnAddNewMap.setEnabled(true);
			
		}else{
			
			tv_save_new_map.setTextColor(getResources().getColor(R.color.d8disable));
			btnAddNewMap.setBackground(getResources().getDrawable(R.drawable.rect_shape_d8));
			btnAddNewMap.setEnabled(false);
		
		}
		btnAddNewMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mapInfoObj = m_app.mapInfoNullList.get(0);
				mHandler.sendEmptyMessage(handler_key.SHOW_SAVE_MAP_OK.ordinal());
			}
		});

	}
	public void showRename() {
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.rename_robot_layout_d8);
		WindowManager.LayoutParams lp = window.getAttributes(); 
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		final TextView errorMsg = (TextView) window.findViewById(R.id.tvName);
		final TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);
		final EditText nameText = (EditText) window.findViewById(R.id.name_edit);
		errorMsg.setText(m_app.getString("A5-300A46"));
		nameText.setText(m_app.getNoneUseMapName());

		LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
		LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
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
				String newMapName = nameText.getText().toString();
				// An empty name and a name already used on this device, checked by MAC address,
				// both keep the dialog open with a message.
				if (newMapName.length() == 0) {
					tvMsg.setText(m_app.getString("A5-300A47"));
				} else {
					if (!m_app.isNameExist(newMapName, mLEGEEDevice.getMacAddress())) {
						if (dialog.isShowing()) {
							dialog.cancel();
						}
						saveMap(newMapName, mapInfoObj);
					} else {
						tvMsg.setVisibility(View.VISIBLE);
						tvMsg.setText(m_app.getString("A607A04"));
					}
				}
			}
		});
	}
	public void saveMap(String sName, MapInfoObj mapInfoObj) {
		// Frame layout: bytes 0-1 are a fixed header, byte 2 the map slot, byte 3 the current-map
		// flag, and bytes 4-83 the UTF-8 name, zero padded. A name longer than 80 UTF-8 bytes
		// makes the arraycopy throw. For example, "Map1" fills bytes 4-7 and leaves 8-83 at zero.
		byte[] send_data = new byte[84];
		Arrays.fill(send_data, (byte) 0);
		send_data[0] = (byte) 0x87;
		send_data[1] = (byte) 0x99;
		send_data[2] = (byte) mapInfoObj.nMapID;//map index
		// With no saved maps yet, the first save always becomes the current map.
		if(m_app.mapInfoList.size() == 0){
			send_data[3] = 1;
		}else{
			send_data[3] = (byte) ((mapInfoObj.nMapID == m_app.nCurrentMapID) ? 1 : 0);//if currentMap send 1,else send 0
		}
		
		// bSaveCurrentMap tells saveeMapUpdate whether the zone map must be copied into the
		// current map once the device confirms.
		if(send_data[3]==1){//是否存入當前地圖，用於後面存完地圖後的處理
			bSaveCurrentMap = true;
		}else{
			bSaveCurrentMap = false;
		}
		try {
			byte[] sNameByte = sName.getBytes("UTF-8");
			System.arraycopy(sNameByte, 0, send_data, 4, sNameByte.length);

			Log.d("MainMapD8Activity", " saveMap");
			this.showProgress("saveMap,請稍候...", 10000);
			// bSaveMap is set before sending so that saveeMapUpdate acts only on the reply to this
			// request. Clearing the cancel flag here keeps a stale cancel from suppressing the
			// combine query.
			bSaveMap = true;
			bCancelAutoHitSaveQuickMap = false;
			mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(send_data));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void onSaveMapOK(){
		// An existing map is confirmed before it is overwritten and keeps its stored name. A new
		// slot asks for a name first.
		if(mapInfoObj.bMapExist == 1){//overwrite original map?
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
			TextView tvText = (TextView) window.findViewById(R.id.err_message);
			tvText.setText(m_app.getString("A5-400T50"));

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
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					doSaveMapOK();
				}			
			});
		}else{
			doSaveMapOK();
		}
	}
	
	public void doSaveMapOK(){
		if(mapInfoObj.bMapExist == 1){
			saveMap(mapInfoObj.sName, mapInfoObj);
		}else{
			showRename();
		}
	}
	public void saveeMapUpdate(byte[] data) {
		// Replies that arrive when no save is pending are ignored. The flag is cleared on the
		// first reply, so a repeated reply is handled only once.
		if(!bSaveMap){
			return;
		}
		bSaveMap = false;
		Log.d("MainMapD8Activity", " saveeMapUpdate ");

		this.hideProgress();
		if (mLEGEEDevice.data_user_command[2] == 1) {
			Log.d("MainMapD8Activity", "Save map Success");
			if (mLEGEEDevice.data_user_command[3] == 3) {//3=清理時取消存地圖=不把圖存在數據庫
				this.mapInitConfig.bCleaning = 1;
				Log.d("MainMapD8Activity", "Not Save Clean Success");
			} else {
				if (bCancelAutoHitSaveQuickMap)//after a cancelled automatic quick-map save, we don't query combine
				{
					bCancelAutoHitSaveQuickMap = false;
				} 
				else {
					if (bSaveCurrentMap) {
						// The zone map is copied before querying combine data, so the query sees
						// the newly saved map as current.
						this.eltador.copyZoneMapToCurrentMap();
					}
					this.bQueryCombineFromEdit = true;
					bQueryFromCleaning = false;
					this.queryCombineData();//存完地圖后再問離線的數據
				}

			}
		} else {
			Log.d("MainMapD8Activity", "Save map error");
		}
	}

	/**
	 * 當需要啟動編牆時，先詢問用戶，再准備編輯牆的數據
	 */

	public void askForEditingWall(){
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
		TextView tvText = (TextView) window.findViewById(R.id.err_message);
		tvText.setText(m_app.getString("A5-4-301T03"));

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
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The task is paused first unless it is already paused or in state 10 or 15. The
				// edit page opens either way.
				if(!mLEGEEDevice.isTaskPause()&& mLEGEEDevice.data_status_work_state != 10
						&& mLEGEEDevice.data_status_work_state != 15){//work states 10 and 15 are left as they are
					processGoBtnEvent();//如果不是暫停狀態，那就進行一個暫停的狀態轉換。
				}
				showWallEditPage();
			}			
		});
	}
	
	public void showWallEditPage(){
		m_app.mapObjCleaning = this.eltador.mapObj.cloneMapObj();
		m_app.robotObjCleaning = this.eltador.robotObj.cloneObj();
		m_app.stationObjCleaning = this.eltador.stationObj.cloneObj();
		m_app.stationObjCleaning.setAngle(this.eltador.stationObj.nAngle);
		// The cleaning copies of the map, robot and station, along with the map shift, are handed
		// to the wall editing page through the app object.
		m_app.currentMapObjCleaning.nDockerFlag = 21930;
		m_app.currentMapObjCleaning.nDockerAngle =this.eltador.stationObj.nAngle;
		
		this.mLEGEEDevice.bDevicePaused = false;
		m_app.bUseCurrentMapEditing = false;
		m_app.bCleaningWallEditing = true;
		m_app.nMapShiftX = this.eltador.nMapShiftX;
		m_app.nMapShiftY = this.eltador.nMapShiftY;
		
		Intent intent = new Intent(MainMapD8Activity.this, D8RotateMapWallCleaningActivity.class);
		startActivity(intent);
	}
	
	public void processCleanoingMapEditBtnEvent(){
		// Wall editing during cleaning is offered only while a task is not stopped. Otherwise the
		// map list opens, unless a task is running.
		if(isSupportCleaninEditWall()&&!this.mLEGEEDevice.isTaskStop ()){
			askForEditingWall();
		}else{
			if (this.mLEGEEDevice.isTaskRuning()) {
				this.showMessage(m_app.getString("A5-4-300T06"));
			} else {
				m_app.bGotoMapEditing = true;
				if(mLEGEEDevice.isLegee7()){
					Intent intent = new Intent(MainMapD8Activity.this, MapListActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(MainMapD8Activity.this, D7MapListActivity.class);
					startActivity(intent);
				}
			}
		}
	}
	public void processMapEditBtnEvent(){
		if(this.isDeviceWorking()){
			this.showMessage(m_app.getString("A5-4-300T06"));
		} else {
			m_app.bGotoMapEditing = true;
			Intent intent = null;
			intent = new Intent(MainMapD8Activity.this, D8MapListActivity.class);
			startActivity(intent);
		}
		
	}
	public void updateMapEditBtn() {
		updateSelectAreaBtn();
		updateCleaningWallEditBtn();
	}
	public void updateCleaningWallEditBtn(){
		// The wall edit button shows only while cleaning, not going home, not docked, and not
		// loading a static map.
		if(isSupportCleaninEditWall()&& mapInitConfig.bCleaning == 1 && !this.mLEGEEDevice.isTaskGoHome()&&!this.mLEGEEDevice.isDocker()&&!this.isLoadingStaticMap()){
			layout_cleaning_wall.setVisibility(RelativeLayout.VISIBLE);
		}else{
			layout_cleaning_wall.setVisibility(RelativeLayout.INVISIBLE);
		}
	}
	public boolean isLoadingStaticMap(){
		return this.view_state==Control_View_State.Get_Static_Map_Data;
	}
	public void updateSelectAreaBtn(){		
		
		if (m_app.mapInfoList == null) {//只要有無，不受開關影響
			
			btnSelectArea.setImageResource(R.drawable.btn_tab_select_d);
			btnSelectArea.setEnabled(false);
			
		}
		else if (m_app.mapInfoList.size() > 0&&mapInitConfig.bCleaning == 0&&!this.isDeviceWorking()) {
			
			btnSelectArea.setImageResource(R.drawable.btn_tab_select_n);
			btnSelectArea.setEnabled(true);
			
		} else {
			
			btnSelectArea.setImageResource(R.drawable.btn_tab_select_d);
			btnSelectArea.setEnabled(false);
			
		}
		if(btnSelectArea.isEnabled()){
			
			tv_selectArea.setTextColor(getResources().getColor(R.color.d8t3));
			
		}else{
			
			tv_selectArea.setTextColor(getResources().getColor(R.color.d8disable));
			
		}
		// The surrounding layout follows the button's enabled state so the whole tab acts as one
		// control.
		layout_select_area.setEnabled(btnSelectArea.isEnabled());
	}
	public void addConfigData(byte[] law_data) {
		MapInitConfig newMapInitConfig = new MapInitConfig(law_data);
		SDKLog.c(" MapD8 addConfigData()=>> "+newMapInitConfig.getString());
		// Only the first config packet sets up the map and the shared map dimensions. Later
		// packets update the config without resizing.
		if (!bSetMapConfig) {		// 第一次初始化地圖 
			SDKLog.c(" MapD8 第一次設定>>");
			mapInitConfig = newMapInitConfig;
			bSetMapConfig = true;
			eltador.setMapConfig(mapInitConfig);
			eltador.addConfigData7(law_data);
			PublicDef.getInstance().setMapConfig(mapInitConfig.nMapHeight, mapInitConfig.nMapWidth, mapInitConfig.nMapPitch);
		} else {
			eltador.addConfigData7(law_data);
			if(view_state == Control_View_State.Init_Done)//界面闲下来才处理状态变化，否则只记下来
			{
				if (mapInitConfig.bCleaning != newMapInitConfig.bCleaning ) {
					Log.d("MainMapD8Activity", "1000000 processRobotCleanStatus  mapInitConfig.bCleaning=" + mapInitConfig.bCleaning
							+ "newMapInitConfig.bCleaning=" + newMapInitConfig.bCleaning);
					// The new config is stored before processRobotCleanStatus runs, so that call
					// reads the new bCleaning value.
					this.mapInitConfig = newMapInitConfig;
					processRobotCleanStatus();
				} else {
					mapInitConfig = newMapInitConfig;
				}				
			}
			else
			{
				if(mapInitConfig.bCleaning != newMapInitConfig.bCleaning )
				{
					SDKLog.c(" addConfigData()  狀態變了bCleanStateChange=,但是在忙>>");
					// The change is only recorded here, so it can be handled once the view is back
					// in Init_Done.
					bCleanStateChange = true;
					
				}
				mapInitConfig = newMapInitConfig;
			}
		}
		this.mHandler.sendEmptyMessage(handler_key.UPDATE_MAP_EDIT_BTN.ordinal());
		this.updateCleanAreaIcon();
		// The save prompt stays hidden while cleaning, or when the device is not asking the user
		// to save.
		if(mapInitConfig.bCleaning == 1 || mapInitConfig.bAskUserSave == 0){
			hideSaveMapView();
		}
		// A robot status dialog left open from before cleaning started is closed and dropped.
		if (mapInitConfig.bCleaning == 1) {
			if(this.dialogRobotStatus!=null){
				if(this.dialogRobotStatus.isShowing()){
					this.dialogRobotStatus.cancel();
				}
				this.dialogRobotStatus  = null;
			}
		}
	}
	public boolean isInChargeAndHasCurrentMap() {
		// This is true in work state 5 or 10, or whenever any saved map exists.
		return mLEGEEDevice.data_status_work_state == 5
				|| mLEGEEDevice.data_status_work_state == 10
				|| m_app.mapInfoList.size() > 0;
	}
	public boolean isChargeReclean() {
		return mLEGEEDevice.data_status_work_state == 10;
	}

	public void checkStartFromDocker(boolean bFromRemote) {
		this.bFromRemote = bFromRemote;
		
			boolean isNormalCommand = false;
			// A remote start counts as normal only with command 0. A local start always counts.
			if (bFromRemote) {
				if (nRemoteTaskCommand == 0) {
					isNormalCommand = true;
				}
			} else {
				isNormalCommand = true;
			}
			// With no saved map, the user is offered a quick map first. Declining still runs the
			// original command.
			if (isNormalCommand && m_app.mapInfoList.size() == 0) {
				dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_confirm_d8);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(lp);
				window.setBackgroundDrawableResource(android.R.color.transparent);
				LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
				LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
				TextView btnCancel = (TextView) window.findViewById(R.id.tv_cancel);
				TextView btnSave = (TextView) window.findViewById(R.id.tv_ok);
				btnCancel.setText(m_app.getString("A701A01"));
				btnSave.setText(m_app.getString("A5-403T02"));

				TextView tvText = (TextView) window.findViewById(R.id.err_message);
				tvText.setText(m_app.getString("A5-404A01"));
				llNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						doCommand();
					}
				});
				llSure.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The isShowing check stops a second tap from creating the quick map
						// twice.
						if (dialog.isShowing()) {
							dialog.cancel();
							createQuickMap();
						}

					}
				});
			} else {
				doCommand();
			}
		
	}

	public void doCommand() {
		// A remote start resends the remote command and waits on it. A local start sends auto
		// clean and waits with command 0.
		if (bFromRemote) {
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
			startWaitingRemoteTask(nRemoteTaskCommand);
		} else {
			mLEGEEDevice.autoCleanCommand();
			startWaitingRemoteTask(0);
		}

	}
	public void onCancelSaveMap(){
		// This map's timestamp is stored as the last one handled for this device. Only devices
		// reporting feature 22 are also told not to keep the clean map.
		m_app.saveLastMapTimeStamp(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp);
		hideSaveMapView();
		if (mLEGEEDevice.isSupportFeature(22)) {
			this.notSaveCleanMap();
		}
	}
	public void onSaveMap(){
		bAutoHitSaveQuickMap = false;
		bCancelAutoHitSaveQuickMap = false;
		showSaveMap();
	}
	public void hideSaveMapView() {
		savemap_msg.setVisibility(View.INVISIBLE);

	}

	public void showAskSaveView() {
		savemap_msg.setVisibility(View.VISIBLE);	
	}

}
