package com.ixtetia.legee7;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.gizwits.gizwifisdk.log.SDKLog;

public class MainMapD8Activity  extends ShowFirstD8DialogBaseActivity {
	ImageView statusWaterTank,statusTrashCan,iv_lulu_dirty_water,iv_lulu_clean_water;
	ImageView btnWaterRemote;
	ImageView imStart;
	ImageView iv_child_lock;
	ImageView iv_low_cross;
	ImageView iv_lulu_clean_state;
	ImageView sensorid;
	Bitmap cleanModeBitmap;

	TextView deviceStatus;
	TextView runStatus;
	TextView statusRobot;
	TextView batteryDisplay;
	TextView workAreaDiaplay;
	TextView workHourDisplay;

	boolean stop;
	boolean bWaitingUserCommand;
	
	int nLastRobotStatus;

	public boolean isChargingReclean() {
		if (mLEGEEDevice.data_status_work_state == 10)
			return true;
		return false;
	}


	/**
	 * needOTA is set on every call, but the upgrade message is posted only while oneTime is true.
	 * Clearing it first prevents repeat posts.
	 */
	public void forceUpgradeFW() {
		needOTA = true;
		if (oneTime) {
			oneTime = false;
			mHandler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
		}
	}

	/**
	 * An empty name leaves the status text unchanged, and an image id of -1 leaves the image
	 * unchanged. nLastCleanMode is recorded either way.
	 */
	public void updateCleanMode() {

		int nImageID = mLEGEEDevice.getMainControlCleanModeImageId(mLEGEEDevice.data_mode_set_cleanability);

		String nameID = mLEGEEDevice.getCleanModeNameId(mLEGEEDevice.data_mode_set_cleanability);

		
		if (nameID.length() > 0) {
			deviceStatus.setText(m_app.getString(nameID));
		}

		if (nImageID != -1) {
			// The previous decoded bitmap is recycled so its pixel memory is freed before the next
			// one is decoded.
			if (cleanModeBitmap != null) {
				cleanModeBitmap.recycle();
				cleanModeBitmap = null;
			}

			cleanModeBitmap = BitmapFactory.decodeResource(getResources(),
					nImageID);
			imStart.setImageBitmap(cleanModeBitmap);

			Runtime.getRuntime().gc();
			System.gc();
		}

		nLastCleanMode = mLEGEEDevice.data_mode_set_cleanability;
	}
	
	/**
	 * While a forced upgrade is pending, nothing else on the main screen starts. Coming back from
	 * wall or map editing skips the full language and progress query and reloads only what is
	 * needed.
	 */
	@Override
	public void doMainJob() {
		if (needOTA) {
			Log.d("MainMapD8Activity", " doMainJob FW更新失敗,強制更新FW");
			return;
		}
		
		stopHeartbeat();
		updateRemotePad();
		bAskForSaveMap = false;
		nGetMapRetry = 0;

		Boolean ret = true;

		if (m_app.bCleaningWallEditing) {
			m_app.bCleaningWallEditing = false;
			ret = false;
			// Work states 10 and 15 do not resend the go command after wall editing, and state 10
			// is what isChargingReclean reports.
			if ((mLEGEEDevice.data_status_work_state != 10) && (mLEGEEDevice.data_status_work_state != 15))
					processGoBtnEvent();
		}

		if (m_app.bGotoMapEditing) {
			ret = false;
			m_app.bGotoMapEditing = false;
		}

		bQueryFromCleaning = false;

		if (ret)
			queryCombineDataSetLanguageShowProgress(true);
		else {
			if (isNeedReloadCombineData())
				queryCombineData();
			else if (isNeedReloadCleaningCombineData())
				queryCleaningCombineData();
			else {
				processRobotCleanStatus();
			}
		}
	}
	boolean bStatusErrorCode;
	boolean bHitFW;

	/**
	 * This never starts a query while zone map data is being fetched, or when the same kind of
	 * combine query is already running. Both query-origin flags are cleared before a new fetch.
	 */
	public void checkStopCombineData() {
		SDKLog.c("MainMapD8Activity2000000 checkStopCombineData >>" );

		if (view_state ==  Nice7ControlModuleBaseActivity.Control_View_State.Get_Zone_Map_Data)
		{
			SDKLog.c("MainMapD8Activity2000000 checkStopCombineData >> view_state ==Get_Zone_Map_Data " );
			return;
		}
		else if (isNeedReloadCombineData()){
			if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Combine_Data){
				bQueryCombineFromEdit = false;
				bQueryFromCleaning = false;
				queryCombineData();
			}
			else{
				SDKLog.c("MainMapD8Activity已經在抓queryCombineData  checkStopCombineData::isNeedReloadCombineData  >>" );
			}
		}
		else if (isNeedReloadCleaningCombineData()){
			if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Cleaning_Combine_Data){
				bQueryCombineFromEdit = false;
				bQueryFromCleaning = false;
				queryCleaningCombineData();
			}
			else{
				SDKLog.c("MainMapD8Activity已經在抓 queryCleaningCombineData  checkStopCombineData::isNeedReloadCleaningCombineData  >>" );
			}
		}
	}

	boolean bStopUpdate;
	boolean bSendCleanMode;
	/**
	 * The work state is applied last, after any combine data from the same update.
	 */
	public void updateDatPoint(){
		if (mLEGEEDevice.isRemoteTaskUpdate()) 
			updateRobotRemoteTask(mLEGEEDevice.data_remote_task);			

		if (mLEGEEDevice.isInitialMapConfigUpdate()) 
			addConfigData(mLEGEEDevice.data_initial_map_config);					

		if (mLEGEEDevice.isQueryStaticMapUpdate()) {
			bWaitingUserCommand = false;
			addStaticMapConfigData(mLEGEEDevice.data_user_command);
		}
		
		// The flag is cleared before use, so one all-map reply is handled at most once per
		// request.
		if (mLEGEEDevice.isAskAllMapInfoUpdate() && bAskMaInfopData) {
			bAskMaInfopData = false;
			addAllMapData(mLEGEEDevice.data_user_command);			
		}
		
		if (mLEGEEDevice.isAskZoneMapInfoUpdate()) {
			bWaitingUserCommand = false;
		} 					

		if (mLEGEEDevice.isAskDynamicUpdate()) {
			bWaitingUserCommand = false;
			askDynamicUpdateDone();
		}
		
		if (mLEGEEDevice.isSaveMapInfoUpdate()) {
			bWaitingUserCommand = false;
			saveeMapUpdate(mLEGEEDevice.data_user_command);
		}
		
		if (mLEGEEDevice.isGetCombinedataUpdate()) {
			SDKLog.c("isGetCombinedataUpdate Robot 有收到Get Combine data command");
		}		
		

		if (mLEGEEDevice.isSetLuLuPropertyUpdate()) 
			sendLuLuCommandUpdate(mLEGEEDevice.data_user_command);	

		if (mLEGEEDevice.isAudioControlUpdate()) 
			updateAudioControl();	
		
		if (mLEGEEDevice.isModeSchedulingUpdate()) 
			if(mLEGEEDevice.isSupportLuLu())
				updateLuLuStatus();
			


		if (mLEGEEDevice.isDynamicMapDataUpdate()) {
			// While the static map is still loading, a dynamic update only marks a pending shift
			// instead of processing the clean status now.
			if (view_state == Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
				SDKLog.c("MainMapD8Activity1000000 addDynamicMapData view_state== Get_Static_Map_Data bMapShift="+ bMapShift);
				bMapShift = true;
				nMapShiftIndex = eltador.nMapShiftIndex;
			}
			else
			{		
				SDKLog.c("MainMapD8Activity1000000 addDynamicMapData");
				
				SDKLog.c("MainMapD8Activity 有Shift");
				nMapShiftIndex = eltador.nMapShiftIndex;
				processRobotCleanStatus();
			}
		}
		
		if (mLEGEEDevice.isPostureBatchUpdate()) {
			
			
			SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate bInitDone=>>"+bInitDone);
			// Posture batches are ignored until init is done. Not cleaning means the combine fetch
			// may need stopping or reloading.
			if (bInitDone) {
				if(mapInitConfig.bCleaning==1){
					if (view_state== Nice7ControlModuleBaseActivity.Control_View_State.Get_Static_Map_Data) {
						SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate view_state== Get_Static_Map_Data");
					}
					else {
						SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate checkUpdateCombineData");
						checkUpdateCombineData();
					}
				}
				else{
					SDKLog.c("MainMapD8Activity1000000 isPostureBatchUpdate checkStopCombineData");
					checkStopCombineData();
				}
			}
		}
		
		

		if (mLEGEEDevice.isCombineDataUpdate()) 
			addCombineData(LEGEE.data_user_command_binary);	

		if (mLEGEEDevice.isWorkStateUpdate()) {
			updateRobotWorkState(mLEGEEDevice.data_status_work_state);
		}

		
	}
		
	private void UpdateUI() {
		if (mLEGEEDevice.isStatusErrorCodeUpdate()) {
			// The error dialog is posted once. Nothing here resets bStatusErrorCode, so later
			// error codes do not post it again.
			if  ((mLEGEEDevice.data_status_error_code != 0) && (bStatusErrorCode == false)) {
				bStatusErrorCode = true;
				mHandler.sendEmptyMessage(handler_key.SHOW_ERROR_CODE.ordinal());
			}
		}
		
		

		
		if (mLEGEEDevice.isModelUpdate()) {
			if (mLEGEEDevice.sdata_status_model != null)
				modelData = mLEGEEDevice.sdata_status_model;
		}

		if (mLEGEEDevice.isVersionUpdate()) {
			Log.d("MainMapD8Activity", " updateUI isVersionUpdate()");
			
			if(mLEGEEDevice.sdata_status_version!=null)
				versionData = mLEGEEDevice.sdata_status_version;
			// The empty check keeps substring(0,1) from throwing on an empty version string. Only
			// the lowercased first character picks the OTA branch below.
			if(null!=versionData && !versionData.equals("")){
				String cFristOfVersionData=versionData.substring(0,1).toLowerCase();
            	Log.d("MainMapD8Activity"," 77777 versionData ="+versionData+ "m_app.bDoOTA= " + m_app.bDoOTA+"m_app.bDoOTASuccess= "+m_app.bDoOTASuccess);
	            
				// A "c" version with no OTA started from the app stops further updates and returns
				// before the rest of the UI refresh. A failed app OTA clears bDoOTA and forces the
				// upgrade prompt.
				if(cFristOfVersionData.equals("c")){	
					
					if(!m_app.bDoOTA){
						bStopUpdate = true;
						showDeviceInOTA();						
						return;
					}else{
						if(!m_app.bDoOTASuccess){
							m_app.bDoOTA=false;
							needOTA = true;
							bStopUpdate = true;
							// When oneTime is already false, nothing is posted and the refresh
							// falls through to the rest of the UI.
							if (oneTime) {
								oneTime = false;
								mHandler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
								return;
							}
						}
					}
					
				}else if(cFristOfVersionData.equals("b")){
					if(m_app.bDoOTASuccess && m_app.bDoOTA){
						Log.d("MainMapD8Activity"," 77777m_app.bDoOTASuccess && m_app.bDoOTA");
					}else{
						Log.d("MainMapD8Activity"," 77777 !m_app.bDoOTASuccess && !m_app.bDoOTA");
						needOTA = true;
						if (oneTime) {
							oneTime = false;
							mHandler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
							return;
						}
					}
				}else if(cFristOfVersionData.equals("v")){
					// bHitFW limits the upgrade hint to one check. The required-version check wins
					// over the suggested one, and the suggested hint also needs isNeedHitUpgradeFW
					// for this MAC address.
					if (bHitFW == false) {
						bHitFW = true;
						if (doCheckFWVersion()) {
							mHandler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
						}else if (doCheckFWSuggestVersion()&&m_app.isNeedHitUpgradeFW(mLEGEEDevice.macAddress)){
							mHandler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
						}
					}
				}else if(cFristOfVersionData.equals("t")){									
		              // A "t" version prompts only in the D7 app, and only when this MAC address
		              // is not in firmware test mode.
		              if(m_app.isD7App()){				           
		            	   if(m_app.isFWTestMode(mLEGEEDevice.macAddress)){
		            		   // firmware test mode: no upgrade hint
		            	   }else{
		            		   if(bHitFW == false){
		            			   bHitFW=true;
		            			   mHandler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
		            			   return;
		            		   }
		            	   }				  
		              }					
				}						
			}
		}

		updateDatPoint();
		
		statusWaterTank.setImageResource(mLEGEEDevice.getWaterBoxStatusIcon());
		statusTrashCan.setImageResource(mLEGEEDevice.getDustBoxStatusIcon());
		iv_child_lock.setImageResource(mLEGEEDevice.getChildLockStatusIcon());
		iv_low_cross.setImageResource(mLEGEEDevice.getLowCrossStatusIcon());
		sensorid.setImageResource(mLEGEEDevice.getSensorHealthStatusIcon());

	
		// These views are only ever made visible here, never hidden.
		if(mLEGEEDevice.isSupportLuLu()&&mLEGEEDevice.isDisplayLuLuStatus()){
			iv_lulu_dirty_water.setVisibility(View.VISIBLE);	
			iv_lulu_clean_water.setVisibility(View.VISIBLE);	
			iv_lulu_dirty_water.setImageResource(mLEGEEDevice.getDirtyTankStatusIcon());
			iv_lulu_clean_water.setImageResource(mLEGEEDevice.getWashTankStatusIcon());
			if(mLEGEEDevice.isSupportLuLuCleanAlert()&&mLEGEEDevice.isLuLuNeedClean())
				iv_lulu_clean_state.setVisibility(View.VISIBLE);	
			else
				iv_lulu_clean_state.setVisibility(View.INVISIBLE);
			
		}
		batteryDisplay.setText(mLEGEEDevice.data_status_battery_level+getString(R.string.battery_unit));
		
		// The duration field is split by 60 into a leading part shown with the minute unit and a
		// remainder shown with the second unit. For example, 125 gives "2" plus the minute unit
		// and "5" plus the second unit, while 45 gives only "45" plus the second unit.
		int nHour=mLEGEEDevice.data_status_this_work_hour/60;
		int nSecond=mLEGEEDevice.data_status_this_work_hour%60;
		
		String sWorkTime="";
		if (nHour>0) sWorkTime=nHour+getString(R.string.time_min_unit);
		sWorkTime+=nSecond+getString(R.string.time_sec_unit);
		workHourDisplay.setText(sWorkTime);
		
		workAreaDiaplay.setText(m_app.getScanAreaString(mLEGEEDevice.data_status_mopped_area));

		// States 11 and any unlisted value leave runStatus unchanged. State 1 also depends on the
		// map type, and state 5 on the robot status.
		switch (mLEGEEDevice.data_status_work_state) {
		case 0:
			runStatus.setText(m_app.getString("A5-400T10"));
			break;
		case 1:
			switch (mapInitConfig.nMapType) {
				case 3:
					runStatus.setText(m_app.getString("A5-400A13"));
					break;
					
				case 5:
					runStatus.setText(m_app.getString("A5-403T02"));
					break;					
					
				case 2:
					runStatus.setText(m_app.getString("A5-400T13"));
					break;		
					
				default:
					runStatus.setText(m_app.getString("A5-400T47"));
					break;			
							
			}
		
			break;
		case 2:
			runStatus.setText(m_app.getString("A5-400T12"));
			break;
		case 3:
			runStatus.setText(m_app.getString("A5-400T13"));
			break;
		case 4:
			runStatus.setText(m_app.getString("A5-400T14"));
			break;
		case 5:
			if (mLEGEEDevice.data_status_robot_status==1) 
				runStatus.setText(m_app.getString("A5-400T34"));
			else 
				runStatus.setText(m_app.getString("A5-400T15"));
			break;
		case 6:
			runStatus.setText(m_app.getString("A5-400T16"));
			break;
		case 7:
			runStatus.setText(m_app.getString("A5-400T17"));
			break;
		case 8:
			runStatus.setText(m_app.getString("A5-400T18"));
			break;
		case 9:
			runStatus.setText(m_app.getString("A5-400T36"));
			break;
		case 10:
			runStatus.setText(m_app.getString("A5-400T48"));
			break;	
		case 12:
			runStatus.setText(m_app.getString("A5-400T56"));
			break;
		case 13:
			runStatus.setText(m_app.getString("A5-400T53"));
			break;
		case 14:
			runStatus.setText(m_app.getString("A5-400T54"));
			break;
		case 15:
			runStatus.setText(m_app.getString("A5-400T51"));
			break;	
		}
		
		if (mLEGEEDevice.data_remote_task == 10)
			stop = true;
		else
			stop = false;
		
		Log.d("Static Map", "data_remote_task=" + mLEGEEDevice.data_remote_task);
		Log.d("Static Map", "stop=" + stop);


		updateStatusRobotStatus(mLEGEEDevice.data_status_robot_status);
	
		updateMapEditBtn();

		
		if (mLEGEEDevice.isModeSetCleanabilityUpdate()) {
			// The progress is hidden only when this screen sent the clean mode. The flag is
			// cleared either way.
			if (bSendCleanMode)
				doHideProgress();
			
			bSendCleanMode = false;			
			
			updateCleanMode();
			updateCleanModeUI();
			updateCleanModeBtn();
		}
		
		if (mLEGEEDevice.isCleaningParameterUpdate()) 
			updateCustomMode();
	
		// The low-cross icon is shown on a version update when supported and is not hidden here.
		if (mLEGEEDevice.isVersionUpdate()) 
			if (isSupportLowCross())
				iv_low_cross.setVisibility(View.VISIBLE);
			
			
		// The custom water-off setting overrides the remote water flag.
		if (mLEGEEDevice.isCustomWaterOff()) { 
			btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_off_n);
		}
		else {
			if (mLEGEEDevice.data_remote_water == true) {
				btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_on_n);
			}
			else {
				btnWaterRemote.setImageResource(R.drawable.d8_btn_remote_water_off_n);
			}
		}
		
	}

	
	boolean bMapShift;
	int nMapShiftIndex;

	boolean oneTime;
	boolean needOTA;

	boolean bAskForSaveMap;

	LegeeD8EltadorMapPage eltador;

	boolean bInitDone;

	String sRobotStatus;

	/**
	 * This runs under the activity's lock, so nLastRobotStatus and sRobotStatus are read and
	 * written together with the dialog decision.
	 */
	private void updateStatusRobotStatus(int nStatus) {
		synchronized (this) {
			Log.d("9999", "updateStatusRobotStatus=" + nStatus);
			boolean bShow = false;
			String sStatusID = "";
			String sID = "";
			switch (nStatus) {
			case 3:
				sStatusID = "A5-400A19";
				break;

			case 4:
				sStatusID = "A5-400A20";
				break;

			case 5:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A06";
				break;

			case 6:
				sStatusID = "A5-400A22";
				bShow = true;
				sID = "A5-401A06";
				break;

			case 7:
				sStatusID = "A5-400A23";
				break;

			case 8:
				sStatusID = "A5-400A24";
				break;

			case 9:
				sStatusID = "A5-400A25";
				break;

			case 10:
				sStatusID = "A5-400T35";
				bShow = true;
				sID = "A5-401A05";
				break;

			case 11:
				sStatusID = "A5-400A20";
				bShow = true;
				sID = "A5-400A33";
				break;

			case 13:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A01";
				break;

			case 14:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A02";
				break;
			case 15:         
				sStatusID = "A5-400T52";
				break;	
			// Status 16 and unknown statuses still record nLastRobotStatus, so a later return to a
			// dialog status opens the dialog again.
			case 16:
				// show the current map name instead of a status text
				if ((m_app.nCurrentMapID!=0)&&(m_app.currentMapInfoObj!=null))
					statusRobot.setText(m_app.currentMapInfoObj.sName);
				else
					statusRobot.setText("");
				nLastRobotStatus = nStatus;
				return;
			
			case 17:
				sStatusID = "A8800A15";
				break;
				
			case 18:
				sStatusID = "A5-400A26";
				break;	
			case 19:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A09";
				break;

			case 20:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A10";
				break;

			case 21:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A11";
				break;

			case 22:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A12";
				break;

			case 23:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A13";
				break;

			case 24:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A15";
				break;

			case 25:
				sStatusID = "A5-400A21";
				bShow = true;
				sID = "A5-401A08";
				break;

			case 30:
				sStatusID = "A8801A81";
				break;
				
			case 31:
				sStatusID = "A8801A82";
				bShow = true;
				sID = "A8801A82";
				break;
			
			case 32:
				sStatusID = "A8801A83";
				bShow = true;
				sID = "A8801A83";
				break;	
			default:
				
				statusRobot.setText("");
				nLastRobotStatus = nStatus;
				return;
			}
			
			Log.d("9999", "sID=" + sStatusID);
			statusRobot.setText(m_app.getString(sStatusID));

			// The status text is refreshed every time, but the dialog opens only when the status
			// changes. A repeated report does not show it again.
			if (nLastRobotStatus == nStatus)
				return;

			nLastRobotStatus = nStatus;

			if (bShow) {
				sRobotStatus = m_app.getString(sID);
				showRobotStatusDialog();
			}
		}
	}

	boolean bAskMaInfopData;

	boolean bQueryCombineFromEdit;

	public Handler			mHandler;
	
	boolean bQueryFromCleaning;

	String modelData;
	String versionData;

	private String getDeviceName() {
		return mLEGEEDevice.getName();
	}

}
