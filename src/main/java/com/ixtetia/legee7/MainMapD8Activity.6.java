package com.ixtetia.legee7;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.PublicDef;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {

	int 					nCurrentRemoteTask;
	int 					nCurrentWorkState;
	boolean					bRepeatCommand;
	EltadorTask 				activeEltadorTask;	
	
	//取地圖result
	int 					nMapShiftIndex;
	boolean 				bMapShift;
	boolean 				bCleanStateChange;
	boolean 				bQueryCombineFromEdit;
	boolean 				bSaveCurrentMap;
	
	
	//init局部變數
	boolean 				bAskForSaveMap;
	boolean 				needOTA;
	
	
	//===取地圖流程
	Object					mapStateLock = new Object();
	boolean 				bWaitingStaticMap;  // 正等待下載static map
	boolean 				bQueryFromCleaning;
	Boolean 				bMainJobFinish;
	
	LegeeD8EltadorMapPage 	eltador;
	ViewFlipper 			viewFliper;
	
	
	//======= Remote pad
	boolean 				bWaitingRemoteCommand; 
	ImageView btnCoastRemote;
	ImageView btnHomeRemote;
	ImageView btnGoRemote;
	ImageView btnBackwardRemote;
	
	ImageView btnGo;
	
	
	public	  Handler mHandler;
	

	private void updateRemoteScanButton()
	{
		Log.d("MainMapD8Activity", " updateRemoteScanButton");
		
		// Every icon is reset to its normal image first, so each task branch only has to override
		// the buttons it controls.
		btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
		btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);
		btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_auto);
		if (activeEltadorTask!=null) {
			Log.d("MainMapD8Activity", "activeEltadorTask  updateScanButton");		
			if ( activeEltadorTask.isAutoScanTask() ) {				
				if ( activeEltadorTask.isPause() ) {
					btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_auto);	
				} else {
					btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_stop_1);	
				} 
				btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
				btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);
			}	
			else if ( activeEltadorTask.isParallelScanTask() ) {
				// 平行掃描任務不更新遙控器按鈕
			} 
			else if ( activeEltadorTask.isSpotTask() ) {
				// 定點任務不更新遙控器按鈕
			}		
			else {				
				if ( activeEltadorTask.isHomeTask() ) {
					if ( activeEltadorTask.isPause() ) {
						btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);	
					} else {
						btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_stop_1);	
					}				 
				}
				else if ( activeEltadorTask.isCoastTask()) {
					if ( activeEltadorTask.isPause() ) {
						btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
						btnGo.setImageResource(R.drawable.btn_tab_start_n);
					} else {
						btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_stop_1);	
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);
					}				 
				}
				else if ( activeEltadorTask.isPolishTask() ) {
					if ( activeEltadorTask.isPause() ) {
						btnGo.setImageResource(R.drawable.btn_tab_start_n);	
					} else {
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);	
					}				 
				}
				else if ( activeEltadorTask.isStrongTask() ) {
					if ( activeEltadorTask.isPause() ) {
						btnGo.setImageResource(R.drawable.btn_tab_start_n);	
					} else {
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);	
					}				 
				}
			}
		} else {
			Log.d("MainMapD8Activity", " updateScanButton activeEltadorTask == null 等於沒create task ");
			// 顯示目前機器選的task
			if ( nCurrentRemoteTask==10 ) {
				btnCoastRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_coast);	
				btnHomeRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_home);
				btnGoRemote.setImageResource(R.drawable.d8_remote_pad_icon_normal_auto);
			}				
		}						
	}

	
	public void startWaitingRemoteTask(int nTaskID) 
	{
		bWaitingRemoteCommand = false;
		// Only these task IDs set the waiting flag; any other ID leaves it false.
		if (nTaskID == 0 || nTaskID == 1
				|| nTaskID == 2 || nTaskID == 3
				|| nTaskID == 4 || nTaskID == 9
				|| nTaskID == 10) 
		{
			bWaitingRemoteCommand = true;
		}
	}

	

	public void stopWaitingRemoteTask() 
	{
		hideProgress();
	}

	
	@Override
	public void eltadorDisconnectProces() 
	{
		// The task is stopped before the reference is dropped; -1 marks the remote task and work
		// state as unknown.
		if (activeEltadorTask != null) 
		{
			activeEltadorTask.stopTask();
			activeEltadorTask = null;
		}
		
		eltador.initEltadorState();		
		
		nCurrentRemoteTask = -1;
		nCurrentWorkState = -1;
	}	

	public void showProgressEltador(String msg,int nRetry) 
	{
		Log.d("MainMapD8Activity", " MainMapD8Activity:showProgress "+msg);

		// Task states 9 and 10 set view_state before the progress shows, so a timeout is then
		// handled as a map query or download.
		switch (eltador.eltadorTaskState) {
		case 9:
			view_state = Control_View_State.Quary_Static_Map;
			break;
		case 10:
			view_state = Control_View_State.Get_Static_Map_Data;
			break;
		}
		showProgress(msg,nRetry);

	}

	
	/*
	* 更新view
	*/	
	
	public void eltadorUpdateView() 
	{
		Log.d("MainMapD8Activity", " MainMapD8Activity:eltadorUpdateView ");
		mHandler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
	}

	@Override
	public void phoneOnline() 
	{
		// Repeated online notifications post only one pad update.
		if (bPhoneOnline) {
			return;
		}	
		bPhoneOnline = true;
		mHandler.sendEmptyMessage(handler_key.UPDATE_REMOTE_PAD.ordinal());
	}
	
	
	public void updateRemotePad() 
	{
		// The pad is updated only while child 1 of the flipper is shown and no repeat command is
		// active.
		if (viewFliper.getDisplayedChild() != 1 ) 
		{
			return;
		}
		if (bRepeatCommand) 
		{
			return;
		}
		
		boolean bLan = mLEGEEDevice.isLAN();		
		
		// 網路狀態 更新btnBackward
		boolean bNetOk = bLan ;
		
		
		if ( bNetOk ) 
		{
			changeRemotePadImage(R.drawable.d8_remote_pad_n);
		} 
		else
		{
			changeRemotePadImage(R.drawable.d8_remote_pad_n);
		}		

		
		// 確定有網路才能按
		btnBackwardRemote.setEnabled(bNetOk);		
	}

	

	public void eltadorReadyForDynamic() 
	{
		Log.d("MainMapD8Activity", " eltadorReadyForDynamic ");
		mLEGEEDevice.sendUserCommand("07bb");
	}
	

	public void askDynamicUpdateDone() 
	{
		Log.d("MainMapD8Activity", " askDynamicUpdateDone ");
	}

	
	public void eltadorReadyForAsk(String msg) 
	{
		this.view_state = Control_View_State.Init_Done;	
		updateMapEditBtn();
		Log.d("MainMapD8Activity", " eltadorReadyForAsk ");
		hideHitView();
		showAskSaveView();
	}

	public void addAllMapData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " addAllMapData ");
		hideProgress();
		// Only a packet whose first two bytes are 134 and 153 is processed, so the array must hold
		// at least two bytes; any other packet only hides the progress.
		if (((int) data[0] & 0xff) == 134 && ((int) data[1] & 0xff) == 153) 
		{
			m_app.processMapInfo(mLEGEEDevice.getMacAddress(), data);
			if(bAskForSaveMap)
			{
				showMapSelectPage();
			}
		}	
	}
	
	
	public void addCombineData(byte[] data) {
		Log.d("MainMapD8Activity", " mainmap7-addCombineData ");
		// Cleaning combine data is routed to its own handler; in any state other than the two
		// combine states the data is dropped.
		if (view_state == Control_View_State.Get_Cleaning_Combine_Data) {
			Log.d("MainMapD8Activity", " view_state==Control_View_State.Get_Cleaning_Combine_Data");
			addCleaningCombineData(data);
			return;
		}else if (view_state != Control_View_State.Get_Combine_Data) {
			Log.d("MainMapD8Activity", " view_state!=Control_View_State.Get_Combine_Data");
			return;
		}

		// Both map objects must exist before processCombineData runs.
		createCurrentObj();
		SDKLog.c("MainMapD8Activity" + "processCombineData ");	
		processCombineData(data);
		hideProgress();
		// A query triggered from cleaning ends here, and the status is reprocessed only if the
		// clean state changed meanwhile.
		if(bQueryFromCleaning)
		{
			bQueryFromCleaning = false;
			view_state = Control_View_State.Init_Done;
			if(bCleanStateChange)
			{
				SDKLog.c("MainMapD8Activity" + "addCombineData 清掃狀態變了 bCleanStateChange");
				processRobotCleanStatus();
				
			}
			return;
		}
		if(bQueryCombineFromEdit == false)
		{
			if(isNeedReloadCleaningCombineData())
			{
				queryCleaningCombineData();
			}
			else
			{
				processRobotCleanStatus();
			}

		}	
		else
		{
			if(bSaveCurrentMap)
			{
				if(m_app.currentMapObj!= null)
				{
					// The saved timestamp comes from currentMapInfoObj, so it must already be set
					// when a map is saved.
					m_app.currentMapObj.sTimeStamp = m_app.currentMapInfoObj.sTimeStamp;
				}				
				m_app.saveCurrentMapTimeStamp(mLEGEEDevice.macAddress, m_app.currentMapInfoObj.sTimeStamp);
			}
			
			bQueryCombineFromEdit = false;
			eltadorReadyForNextTask();
		}
			

	}
	
	public void createCurrentObj()
	{
		int nRow = PublicDef.getInstance().getRow();
		int nCol = PublicDef.getInstance().getCol();
		int nPT = PublicDef.getInstance().getPitch();
		// Saved map data is loaded only when the main object is created here, never into an object
		// that already exists.
		if(m_app.currentMapObj == null)
		{
			m_app.currentMapObj =  new CurrentMapObj(nCol,nRow,nPT);
			m_app.loadCurrentMapData(mLEGEEDevice.getMacAddress());
		}
		if(m_app.currentMapObjCleaning == null)
		{
			m_app.currentMapObjCleaning = new CurrentMapObj(nCol,nRow,nPT);
		}		
	}
	
	public void addCleaningCombineData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " mainmap7-addCleaningCombineData ");
		processCleaningCombineData(data);

		hideProgress();
		
		// Without full-location support the cleaning query flag stays set and the status is always
		// reprocessed.
		if ( isSupportFullLocation() && bQueryFromCleaning )
		{
			bQueryFromCleaning = false;
			view_state = Control_View_State.Init_Done;
			if(bCleanStateChange)
			{
				SDKLog.c("MainMapD8Activity抓addCleaningCombineData 清掃狀態變了 bCleanStateChange");
				processRobotCleanStatus();
			}
			return;
		}else {
			processRobotCleanStatus();
		}		

	}	
	
	
	public void startGetMap() 
	{
		// 正在下載
		SDKLog.c("MainMapD8Activity" + " MainMap::startGetMap");
		// A download already started is not restarted: if it is finished it completes at once,
		// otherwise the flow only resumes waiting for it.
		if(mLEGEEDevice.bStartGetMap)
		{
			if(mLEGEEDevice.isGetStaticMapFinish())
			{
				getStaticMapFinish();
				return;
			}
		}
		else
		{
			mLEGEEDevice.startGetMap();
		}


		// view_state and bWaitingStaticMap are set together under mapStateLock because
		// checkMainJob uses the flag to choose which download to poll.
		synchronized (mapStateLock) 
		{	

			view_state =Control_View_State.Get_Static_Map_Data;
			
			bWaitingStaticMap = true;
			startWaitingMap();
		}

	}

	public void getStaticMapFinish() 
	{
		SDKLog.c("MainMapD8Activity" + " MainMap::getStaticMapFinish");
		// 完成下載
		eltadorReadyForNextTask();
		
		checkUpdateCombineData();
	}

	public void startWaitingMap() 
	{
		SDKLog.c("MainMapD8Activity" + " MainMap::startWaitingMap");
		bMainJobFinish = true;
		updateUIByDevice();
		hideHitView();
	}
	/*
	 * 取地圖關鍵函數
	 */
	@Override
	public void checkMainJob() 
	{
		// 正在下載
		SDKLog.c("MainMapD8Activity" + " MainMap::checkMainJob");
		// True polls the static map download and false polls the zone map download; polling stops
		// before the finish handler so it cannot fire twice.
		if (bWaitingStaticMap) 
		{
			if(mLEGEEDevice.isGetStaticMapFinish())
			{
				SDKLog.c("MainMapD8Activity" + " MainMap::checkMainJob isGetStaticMapFinish]");
				stopCheckMainJob();
				getStaticMapFinish();
			}
			else if(bMapShift)
			{
				SDKLog.c("MainMapD8Activity" + " MainMap::checkMainJob bMapShift]");
				// Cleared before the handoff so one map shift triggers only one reprocess; the
				// status work is posted to mHandler rather than called here.
				bMapShift= false;
				stopCheckMainJob();
							
				mHandler.sendEmptyMessage(handler_key.PROCESS_ROBOT_CLEAN_STATUS.ordinal());
			}		
		} 
		else 
		{
			
			if(mLEGEEDevice.isGetZoneMapFinish())
			{
				SDKLog.c("MainMapD8Activity送  MainMap::self.mLEGEEDevice isGetZoneMapFinish]");
				stopCheckMainJob();
				
				getZoneMapFinish();
			}
		}
	}


	
	public void getZoneMapFinish() 
	{
		SDKLog.c("MainMapD8Activity" + " MainMap::getZoneMapFinish");
		// 完成下載
		eltadorReadyForNextTask();
		// 取地圖失敗
		if (!mLEGEEDevice.isGetZoneMapOk()) {
			getMapFail();
		}
		checkStopCombineData();
	}	
	
	
	
	public void startGetZoneMap() 
	{
		
		view_state = Control_View_State.Get_Zone_Map_Data;
		if(mLEGEEDevice.bStartGetZoneMap)
		{
			if(mLEGEEDevice.isGetZoneMapFinish())
			{
				getZoneMapFinish();
				return;
			}
		}
		else
		{
			// The zone map is downloaded only when the timestamp differs from the saved one or the
			// cached data fails to load.
			if (m_app.isSameLastZoneMap(mLEGEEDevice.macAddress, this.mapInitConfigStart.sTimeStamp)) 
			{
				if (eltador.loadLastZoneMapData(mLEGEEDevice.macAddress)) 
				{
					Log.d("MainMapD8Activity", " loadLastZoneMapData ,不需要下載");
					eltadorReadyForNextTask();
					return;
				}
			}			
			
			nAskZoneMapID = 104;
			mLEGEEDevice.sZoneMapTimeStamp = this.mapInitConfigStart.sTimeStamp;
			mLEGEEDevice.startGetZoneMap(nAskZoneMapID	);
		}

		synchronized (mapStateLock) 
		{
			view_state = Control_View_State.Get_Zone_Map_Data;
			bWaitingStaticMap = false;
			startWaitingMap();
		}
	}

	public void processRobotCleanStatus()
	{
		SDKLog.c("MainMapD8Activity" + " processRobotCleanStatus 處理需要下載的地圖");
		bCleanStateChange = false;
		
		// The map is cleared only when neither download is in progress, so a running download
		// keeps its partial map.
		if(mLEGEEDevice.bStartGetMap==false && mLEGEEDevice.bStartGetZoneMap==false)
		{
			eltador.clearMap();
			eltadorUpdateView();
		}
		
		
		
        Looper mainLooper = Looper.getMainLooper();  
        Looper currentLooper = Looper.myLooper();  
        
        if (currentLooper == mainLooper) 
        {  
         Log.d("MainMapD8Activity", "Main thread");  
        } else 
        {  
            Log.d("MainMapD8Activity", "not Main thread");  
        } 
        
		Log.d("MainMapD8Activity", " processRobotCleanStatus >>");

		// Snapshot of the current config; startGetZoneMap later reads its timestamp to decide
		// whether the cached zone map can be reused.
		mapInitConfigStart = mapInitConfig;
		if ((mapInitConfigStart.bCleaning==1)) 
		{// 如果正在清掃
			SDKLog.c("MainMapD8Activity" + "333333 清掃中,取得靜態地圖");
			// Reset so the static map download starts with a full retry budget.
			nGetMapRetry = 0;
			startGetMap();
		}
		else 
		{// 如果沒有清掃,取清掃地圖
			SDKLog.c("MainMapD8Activity" + " 停止狀態");
			if (mapInitConfigStart.bMapExist > 0)
			{// 如果目前有地圖				
				Log.d("MainMapD8Activity", " 停止狀態->有地圖");
				
				startGetZoneMap();
			} 
			else 
			{// 如果目前沒有地圖
				SDKLog.c("MainMapD8Activity" + " 停止狀態->無地圖,不需要下載");
				eltadorReadyForNextTask();
			}
		}
		

		
	}
	
	
	
	
	public void queryCurrentMap()
	{
		askCurrentMapData();
	}

	public void addCurrentMapData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " addCurrentMapData>>");
		if (view_state == Control_View_State.Get_Current_Map_Data) 
		{
			if (eltador.addZoneMapData7(data, m_app.nCurrentMapID)) 
			{
				Log.d("MainMapD8Activity", " addCurrentMapData<<");

				getCurrentMapSuccess();
				
			} 
			else 
			{ //重試
				nGetMapRetry++;
				// The counter is incremented before the check, so from 0 the counter reaches 1, 2
				// and 3 and the map is re-requested three times; the fourth failure reports the
				// error.
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得當前地圖資料失敗3次 ");
					getCurrentMapError();
				}
				else
				{
					queryCurrentMap();
				}
			}
		}

	}	

	public void addZoneMapData(byte[] data) {
		Log.d("MainMapD8Activity", " addZoneMapData>>");
		//處理純處理清掃地圖資料
		if (view_state == Control_View_State.Get_Zone_Map_Data) {			
			if (eltador.addZoneMapData7(data, nAskZoneMapID)) 
			{// 成功
				Log.d("MainMapD8Activity", " addZoneMapData<<");
				nMapShiftIndex = eltador.nMapShiftIndex;
				// Saving the timestamp lets the next startGetZoneMap load the cached map instead
				// of downloading it.
				m_app.saveLastZoneMapTimeStamp(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp);
				getZoneMapSuccess();
			} 
			else 
			{ //重試
				nGetMapRetry++;
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得清掃地圖資料失敗3次 ");
					getZoneMapError();
				}
				else
				{
					askZoneMapData();
				}
			}
		}

	}
	
	
	public void getZoneMapError() 
	{
		eltador.setZoneMapBlank();
		eltadorReadyForNextTask();
		getMapFail();
	}	
	
	public void getZoneMapSuccess() 
	{
		eltadorReadyForNextTask();
	}
	
	public void addStaticMapConfigData(byte[] data)
	{
		Log.d("MainMapD8Activity", "取得 靜態地圖config addStaticMapConfigData");
		if (view_state == Control_View_State.Quary_Static_Map) {
			
			if (eltador.addStaticMapConfigData7(data)) 
			{
				// 成功
				if (eltador.bHasStaticMap) 
				{
					// Reset so the data download gets its own retry budget apart from the config
					// query.
					nGetMapRetry = 0;
					askStaticMapData();
				}
				else 
				{
					getStaticMapError();
				}
			} 
			else 
			{ //重試
				nGetMapRetry++;
				
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得靜態地圖config失敗3次 ");
					getStaticMapError();
				}
				else
				{
					queryStaticMapConfig();
				}
			}
			
		}
	
	}
	
	
	public void addStaticMapData(byte[] data) 
	{
		Log.d("MainMapD8Activity", " 處理靜態地圖資料addStaticMapData ");
		if (view_state == Control_View_State.Get_Static_Map_Data) 
		{
			if (eltador.addStaticMapData7(data)) 
			{
				// 成功
				getStaticMapSuccess();
			}
			else 
			{ //重試
				nGetMapRetry++;
				if (nGetMapRetry > 3) // 失敗3次
				{
					Log.d("MainMapD8Activity", " 取得靜態地圖資料失敗3次 ");
					getStaticMapError();
				}
				else
				{
					askStaticMapData();
				}
			}
		}

	}
	
	public void getStaticMapError() 
	{
		Log.d("MainMapD8Activity", " getStaticMapError ");
		eltador.setStaticBlank();
		eltadorReadyForNextTask();
		getMapFail();
	}
	
	public void getStaticMapSuccess() 
	{
		Log.d("MainMapD8Activity", " getStaticMapSuccess ");
		eltadorReadyForNextTask();
	}
	
	
	@Override
	public void retryGetMapAction() 
	{
		Log.d("MainMapD8Activity", " 重試取得地圖相關動作");
		((LEGEE7)mLEGEEDevice).stopStraemService();
		((LEGEE7)mLEGEEDevice).startStraemService();
		// The stream service is restarted first, then the request matching view_state is sent
		// again; other states get only the restart.
		switch (view_state) {
		
		case Get_Static_Map_Data:
			askStaticMapData();
			break;
		case Get_Zone_Map_Data:
			askZoneMapData();
			break;
		case Quary_Static_Map:
			queryStaticMapConfig();
			break;
		case Get_Combine_Data:
			queryCombineData();
			break;
		case Get_Cleaning_Combine_Data:
			queryCleaningCombineData();
			break;
		default:
			break;
		}
	}	
	
	/* 
 	* 對timeout於這裡的補捉與處理.
 	* 對於取地圖相關的狀態,重試取得地圖
 	*/
 	
 	@Override
 	public void doProcessJobTimeout() 
 	{
 		Log.d("MainMapD8Activity", " MainMapD8Activity:doProcessJobTimeout view_state="+view_state);
 		hideProgress();
 		
 		// While an OTA update is needed, timeouts end here with neither retry nor base handling.
 		if (needOTA ) 
 		{
 			
 			SDKLog.c("MainMapD8Activity" + " doProcessJobTimeout FW更新失敗,強制更新FW");
 			return; 			
 		}
 		
 		 // Returns when the session check reports that it is going back to login, so no retry
 		 // runs.
 		 if ( this.checkSessionAndBackLogin() ) {
 			 return;
 		 }
 		 
 		// 取地圖相關的狀態 (依 view_state 的 ordinal)
 		switch (view_state.ordinal()) 
 		{
 		case 14:
 		case 15:
 		case 16:
 		case 17:
 		case 18:
 		case 19:
 		case 24:
 		case 37:
 			
 			nGetMapRetry++;		
 			// nGetMapRetry is shared with the per-packet retries, so earlier failed packets count
 			// toward nMaxRetryCount here; past the limit the base timeout handling takes over.
 			if (nGetMapRetry > nMaxRetryCount) 
 			{
 				super.doProcessJobTimeout();
 			} else {
 				getMapRetry();
 			} 			

 			break;
 		
 		default:
 			super.doProcessJobTimeout();
 			break;
 		}

 	}
	
}
