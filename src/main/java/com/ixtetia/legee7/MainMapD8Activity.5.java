package com.ixtetia.legee7;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity{

	ViewFlipper viewFliper;
	int mMainImageViewHeight;
	int mMainImageViewWidth;
	RelativeLayout hitView;
	ImageView imStart;
	ImageView btnGo;//掃地按鈕
	ImageView btnHome;
	TextView tvSaveMap;
	TextView tv_map_home;
	LegeeD8EltadorMapPage eltador;
	
	int nCurrentRemoteTask,nCurrentWorkState;
	boolean bWaitingRemoteCommand;

	
	EltadorTask activeEltadorTask;
	
	Boolean bValidDirectionCommand;
	
	Timer sendPauseTimer;
	Timer sendDirectionTimer;
	int nRemoteTaskCommand ;
	int nLastDirectionKey,nCurrentDirectionKey;
	
	boolean bInitDone;
	Boolean bShowMainPad;
	float fWidthRatio,fHeightRatio;
	Runnable run;
	boolean oneTime;
	public Handler mHandler;
	boolean bSendCleanMode;	
	Boolean bMainJobFinish;
	boolean  bFirstAutoShowluLuWash;
	
	@Override
    protected void onResume() {
		SDKLog.c("MainMapD8Activity地圖頁 6666.onResume:   ********************************************");
        super.onResume();
        // Every resume resets the flags and restarts the view state machine from the network
        // check.
        oneTime=true;
        bSendCleanMode=false;
        bInitDone=false;
        bFirstAutoShowluLuWash = true;
        hideMainPad();
        // -1 matches no real code, so the first remote-task and work-state reports after a resume
        // are always applied.
        nCurrentRemoteTask=-1;
        nCurrentWorkState=-1;
        if(activeEltadorTask!=null)
        	activeEltadorTask=null;
        view_state=Control_View_State.Check_Device_Network_Status;
        processViewState();
    }
	
	
	
	
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onStop()
    {
		SDKLog.c("MainMapD8Activity地圖頁 .onStop: ********************************************");
		super.onStop();
		 hideLuLuView();
    }
	//------------------------------------------------------------------------------------------------
	public void stopTask()
    {
		if((activeEltadorTask!=null)){
			activeEltadorTask.stopTask();
			activeEltadorTask=null;
		}
		nCurrentRemoteTask = -1;
		nCurrentWorkState = -1;
		
		
    }
	
	//------------------------------------------------------------------------------------------------
	 @Override
	    protected void onPause() {
		SDKLog.c("MainMapD8Activity地圖頁 .onPause: ********************************************");
		super.onPause();
		// The task is stopped when the page leaves the foreground, and the saved codes are reset
		// so the task is rebuilt on return.
		stopTask();
	    }
	//------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		
			SDKLog.c("MainMapD8Activity地圖頁.onDestroy: ********************************************");
			super.onDestroy();
			 // Unsubscribing and clearing both listeners stops device callbacks from reaching this
			 // finished activity.
			 if (mLEGEEDevice != null) {
				 mLEGEEDevice.stopSubscibeDevice();
				 mLEGEEDevice.setSubscribe(false);
				 mLEGEEDevice.setListener(null);
				 mLEGEEDevice.setDeviceListener(null);
			 }
			 Runtime.getRuntime().gc(); 
			 System.gc();
		
	}

	//------------------------------------------------------------------------------------------------
	private void toastDeviceDisconnectAndExit()
	{
		Toast.makeText(this, "连接已断开", Toast.LENGTH_SHORT).show();
		finish();
	}
	//------------------------------------------------------------------------------------------------
	@Override
	protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
            ConcurrentHashMap<String, Object> dataMap, int sn) {
		// Until the status fetch has succeeded, only the report with sn 100 is let through. Every
		// other report is dropped before it can reach the base class or the UI.
		if (!bGetStatusOK && sn != 100) {
			return;
		}
		synchronized (lockDataPoint) {
			super.didReceiveData(result, device, dataMap, sn);
	        // Views may only be touched on the main thread. From any other thread, the refresh is
	        // posted to mHandler as UPDATE_UI instead.
	        if(android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
	        {
	        	 UpdateUI();
	        }
	        else
	        {
	        	mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
	        }
	        // The first report that gets through finishes the status fetch. After that, the sn
	        // check above no longer filters anything.
	        if(!bGetStatusOK)
	        	getStatusFinish();
		}
		
	}
	//------------------------------------------------------------------------------------------------
	
    @Override
    public void onBackPressed() {
        Log.d("MainMapD8Activity","onBackPressed");
        // Back on any flipper page other than the first returns to page 0 instead of leaving.
        if(viewFliper.getDisplayedChild()!=0)
        {
        	viewFliper.setDisplayedChild(0);	
        	return;
        }
        backprocess();
    }
	//------------------------------------------------------------------------------------------------
    
    public void backprocess()//地圖模式按back
    {
    	// While the main pad is showing, back goes to clean mode instead of exiting.
    	if(bShowMainPad)
    	{//首頁
    		onCleanMode();
    		return;
    	}	
    
    	// Leaving only happens when progress can be cancelled. Otherwise back is ignored.
    	if(isCanCancelProgress())
    	{
    			// Job checks and the device are stopped, and the listener is cleared, before the
    			// page exits.
    			stopCheckMainJob();
    			mLEGEEDevice.stopDevice();
    			mLEGEEDevice.mListener = null;
    			
    			if (m_app.eltador != null) 
    			{
    				m_app.eltador.exit();
    				m_app.eltador = null;
    			}
    			
    			SDKLog.c("MainMapD8Activity" + "backprocess");
    			
    			finish();
    		
    	}
    	
    	
        
    }
    
    
    //------------------------------------------------------------------------------------------------
    @Override
	public void onWindowFocusChanged(boolean hasFocus)
    {
		super.onWindowFocusChanged(hasFocus);
		// View sizes are only known once layout has run, so they are read here rather than when
		// the views are created.
		mMainImageViewWidth = imStart.getHeight();
		mMainImageViewHeight = imStart.getWidth();
		 // Scale against a 1080-unit reference size. For example, a 540-pixel image gives a ratio
		 // of 0.5.
		 fWidthRatio = mMainImageViewWidth / 1080.0f;
    	 fHeightRatio = mMainImageViewHeight / 1080.0f;	
	}
	//------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void backMainPage() {
		Log.d("MainMapD8Activity", " backMainPage");
	    Intent intentMain = new Intent(this,MainActivity.class);
	    // CLEAR_TOP with SINGLE_TOP reuses the MainActivity already on the stack and closes every
	    // activity above it.
	    intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(intentMain);
	    finish();	
	}
	//------------------------------------------------------------------------------------------------
	@Override
	protected void deviceIsReadyForControl() {
		Log.d("MainMapD8Activity", " MainMapD8Activity:deviceIsReadyForControl");
		eltador.setDevice(mLEGEEDevice);
		super.deviceIsReadyForControl();
	}
	//------------------------------------------------------------------------------------------------
	protected void queryStaticMap() {
		eltador.doMainJob();
	}
	//------------------------------------------------------------------------------------------------
	
	@Override
	protected void processDevicDisconnect() {
		updateUIByDevice();
		
		//update UI
		eltador.processDevicDisconnect();
		showDisconnectDialog(null);
	}
	
	//------------------------------------------------------------------------------------------------
	public void startPauseTimer() {
		// Each call cancels the pending timer, so only the last call within 500 ms sends a pause.
		// Timer runs on its own thread, so the send is posted back to the main looper.
		synchronized(this)
		{
			Log.d("MainMapD8Activity", " startPauseTimer");
			if(sendPauseTimer!=null)
			{
				sendPauseTimer.cancel();
				sendPauseTimer=null;
				Log.d("MainMapD8Activity", " startPauseTimer !=null");
			}else
			{
				Log.d("MainMapD8Activity", " startPauseTimer ==null");
			}
		
		sendPauseTimer = new Timer();
		
		sendPauseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("MainMapD8Activity", "startPauseTimer on timeout");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
				     @Override
				     public void run() {
				    	 sendPauseCommand();
				     }
				});
			}
		}, 500);
		}
	}
	//------------------------------------------------------------------------------------------------
	public void sendPauseCommand() {
		Log.d("MainMapD8Activity", " sendPauseCommand");
		synchronized(this)
		{
			sendPauseTimer=null;
			// The pause command (9) always goes out first. If a direction key is still held, its
			// command follows another 500 ms later.
			mLEGEEDevice.sendRemoteTaskCommand(9);
			if(nCurrentDirectionKey!=-1)
			{
				Log.d("MainMapD8Activity", " sendPauseCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
				startDirectionTimer();
			}else
			{
				// With no key held, the last key is cleared, so the next press starts a fresh
				// sequence.
				nLastDirectionKey=-1;
				Log.d("MainMapD8Activity", " nLastDirectionKey=-1");
			}			
			lastClickTime=System.currentTimeMillis();
		}
		
	}
	//------------------------------------------------------------------------------------------------
	public void cancelPauseTimer() {
		Log.d("MainMapD8Activity", " cancelPauseTimer");
		synchronized(this)
		{
			if(sendPauseTimer!=null)
			{
				sendPauseTimer.cancel();
				sendPauseTimer=null;
			}
		}	
	}
	//------------------------------------------------------------------------------------------------
	public void startDirectionTimer() {
		// This works like the pause timer: a new call within 500 ms replaces the pending send, and
		// the send itself runs on the main looper.
		synchronized(this)
		{
			Log.d("MainMapD8Activity", " startDirectionTimer");
			if(sendDirectionTimer!=null)
			{
				sendDirectionTimer.cancel();
				sendDirectionTimer=null;
				Log.d("MainMapD8Activity", " startDirectionTimer !=null");
			}else
			{
				Log.d("MainMapD8Activity", " startDirectionTimer ==null");
			}
		
			sendDirectionTimer = new Timer();
		sendDirectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("MainMapD8Activity", "startPauseTimer on timeout");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
				     @Override
				     public void run() {
				    	 sendDirectionCommand();
				     }
				});
			}
		}, 500);
		}
	}
	//------------------------------------------------------------------------------------------------
	public void sendDirectionCommand() {
		Log.d("MainMapD8Activity", " sendDirectionCommand");
		synchronized(this)
		{
			sendDirectionTimer=null;
			if(nCurrentDirectionKey!=-1)
			{
				Log.d("MainMapD8Activity", " sendDirectionCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
				mLEGEEDevice.sendRemoteTaskCommand(nCurrentDirectionKey);
				
				// Setting this flag is what allows sendRepeatCommand to resend. Before the first
				// direction command goes out, no repeat is sent.
				bValidDirectionCommand = true;
			}
			lastClickTime=System.currentTimeMillis();
		}
	}
	//------------------------------------------------------------------------------------------------
	public void cancelDirectionTimer() {
		Log.d("MainMapD8Activity", " cancelDirectionTimer");
		synchronized(this)
		{
			if(sendDirectionTimer!=null)
			{
				sendDirectionTimer.cancel();
				sendDirectionTimer=null;
			}
		}
	}
	
	private void sendRepeatCommand() {
		Log.d("MainMapD8Activity", " sendRepeatCommand bValidDirectionCommand="+bValidDirectionCommand);
		// This resends nRemoteTaskCommand, not the current direction key.
		if(bValidDirectionCommand)
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
	}	
	//------------------------------------------------------------------------------------------------
	public void eltadorReadyForSave() {
		view_state = Control_View_State.Init_Done;
		Log.d("MainMapD8Activity", " eltadorReadyForSave ");
		
		eltador.bHasStaticMap=false;
		
	}
	//------------------------------------------------------------------------------------------------
	
	
	public void eltadorReadyForNextTask() {
		
	      Log.d("MainMapD8Activity", " eltadorReadyForNextTask ");
	      view_state = Control_View_State.Init_Done;
	      bInitDone = true;
  		
	      
	      hideProgress();
	      
	      
	      startHeartbeat();
	      
	      //設定數位地圖屬性
	      eltador.processUpdateDrawView7();
	      
	      bMainJobFinish = true;
	      
	      eltadorUpdateView();
	      updateUIByDevice();
	      updateMapEditBtn();
	      
	      
	      
	      // The hit view and the clean-mode pad show only when the robot is stopped and has no
	      // clean map.
	      if(eltador.bHasCleanMap)
	      {
	    	  hideHitView();
	      }
	      else if(isDeviceWorking())
	      {
	    	  hideHitView();
	      }
	      else
	      {//機器停止
	    	  	bShowMainPad = true;
	    	  	
	    	  	showHitView();
	      		showCleanMode();
	      }
	      
	      
	      // If the robot's cleaning state differs from the one this page started with, the new
	      // config is adopted and the clean status is handled. In that case the stateFinish and
	      // save-map steps below are skipped. After the assignment, both fields refer to the same
	      // object.
	      if(mapInitConfigStart.bCleaning!=mapInitConfig.bCleaning)//現在狀態跟機器找到的狀態不同
    	  {
	    	  mapInitConfigStart = mapInitConfig;
	    	  processRobotCleanStatus();	
    	  }
	      else
	      {
	    	  
	    	  eltador.stateFinish();
	    	  if(mapInitConfig.bCleaning==1)//機器正在清潔
	    	  {
	    		  Log.d("MainMapD8Activity", " 機器正在掃 ");
	    		  
	    		  eltadorReadyForDynamic();
	    	  }
	    	  else
	    	  {//機器停止,判斷是否要問User存地圖
	    		  Log.d("MainMapD8Activity", " 機器靜止, 判斷是否要問User存地圖 ");
	    		  
	    		  if(eltador.bHasCleanMap)
	    		  {//曾經有清掃地圖，才會詢問是否存地圖
		    		  // A value of 3 saves the map without asking. Values 1 and 2 both ask the
		    		  // user, but only when m_app says this MAC and timestamp still need asking.
		    		  // Any other value does nothing.
		    		  if(mapInitConfig.bAskUserSave==3)
		    		  {
		    			  autoSaveMap();
		    		  }else
		    		  {
		    			  if(m_app.isNeedAskUserSave(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp))
		    			  {
		    				  if(mapInitConfig.bAskUserSave==1)
		    				  {
		    					  tvSaveMap.setText(m_app.getString("A5-402A01"));
		    					  String sTime = mapInitConfig.sTimeStamp;
		    					  eltadorReadyForAsk(sTime);
		    				  }
		    				  else if(mapInitConfig.bAskUserSave==2)
		    				  {
		    					  tvSaveMap.setText(m_app.getString("A5-402A01"));
		    					  String sTime = mapInitConfig.sTimeStamp;
		    					  eltadorReadyForAsk(sTime);	  
		    				  }
		    			  }
		    			 
		    		  }
	    		  }else
	    		  {//機器停止,沒有清掃完成的地圖,所以不用處理
	    			  Log.d("MainMapD8Activity", " 沒有清掃完成的地圖,所以不用處理 ");
	    		  }

	    	  }
	     
	    	  
	      }
	      
	      
	      Log.d("MainMapD8Activity", " eltadorReadyForNextTask >>");
	}
	//------------------------------------------------------------------------------------------------
	public void hideHitView() {
		// Posting through mHandler lets this be called from any thread. doHideHitView does the
		// actual view change.
		mHandler.sendEmptyMessage(handler_key.HIDE_HIT_VIEW.ordinal());
	}
	//------------------------------------------------------------------------------------------------
	public void doHideHitView() {
		Log.d("MainMapD8Activity", " doHideHitView = ");
		hitView.setVisibility(View.INVISIBLE);
	}
	//------------------------------------------------------------------------------------------------
	public void showHitView() {
		// Posting through mHandler lets this be called from any thread. doShowHitView does the
		// actual view change.
		mHandler.sendEmptyMessage(handler_key.SHOW_HIT_VIEW.ordinal());
	}
	//------------------------------------------------------------------------------------------------
	public void doShowHitView() {
		Log.d("MainMapD8Activity", " doShowHitView = ");
		hitView.setVisibility(View.VISIBLE);
	}

	//---------------------------------------------------------------------------------------------------------------------
	public void updateRobotRemoteTask(int data_remote_task) {
		Log.d("MainMapD8Activity", " updateRobotRemoteTask = "+data_remote_task);
		// Repeated task codes are ignored, so a task is created only when the code changes.
		if(nCurrentRemoteTask==data_remote_task)
			return;
		Log.d("MainMapD8Activity", " 狀態 updateRobotRemoteTask = "+data_remote_task);
		
		nCurrentRemoteTask = data_remote_task;
		
		// Code 10 stops the current task without starting a new one. The listed codes stop any
		// running task and replace it with a new one of the matching type. Any other code leaves
		// the current task as it is.
		switch(nCurrentRemoteTask)
        {
        case 10:
        	if(activeEltadorTask!=null)
        	{
	        	activeEltadorTask.stopTask();
	        	activeEltadorTask = null;	
        	}
        	break;
        case 0:  // scan
        case 1: // spot
        case 3:// charge
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create AutoCleanTask");
            hideHitView();
            activeEltadorTask = new AutoCleanTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
        case 2:// edge
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create CoastTask");
            hideHitView();
            activeEltadorTask = new CoastTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
        case 4:// home
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create EltadorTask");
            hideHitView();
            activeEltadorTask = new HomeTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
        case 5:
        case 6:
        case 7:
        case 8:
        	if(activeEltadorTask!=null)
        		doStopTask();
            Log.d("MainMapD8Activity", " create Remotetask");
            hideHitView();
            activeEltadorTask = new Remotetask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
            
        case 15:// polish
        	 if(activeEltadorTask!=null)
        		 doStopTask();
             Log.d("MainMapD8Activity", " create TASK_POLISH");
             hideHitView();
             activeEltadorTask = new PolishTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
        	 break;
        	 
        	 
        case 16:
        	if(activeEltadorTask!=null)
        		doStopTask();
        	Log.d("MainMapD8Activity", " create TASK_STRONG");
            hideHitView();
            activeEltadorTask = new StrongTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);
            break;
            
        case 17:
        	if(activeEltadorTask!=null)
        		doStopTask();
			Log.d("MainMapD8Activity", " create TASK_STRONG");
			hideHitView();
			activeEltadorTask = new QuickMapTask(nCurrentRemoteTask,mLEGEEDevice.data_status_work_state,eltador);	
        	
        	break;
	        
        default:
        	break;
        }
		// Any change of task code ends the wait for a remote command.
		if(bWaitingRemoteCommand)
			stopWaitingRemoteTask();
		
		updateScanButton();
    	updateRemoteScanButton();
    	updateMapEditBtn();
    	
    	
	}
	
	//------------------------------------------------------------------------------------------------
	public void doStopTask() {
		// The caller must make sure activeEltadorTask is not null.
		activeEltadorTask.stopTask();
		activeEltadorTask = null;
	}
	
	//------------------------------------------------------------------------------------------------
	public void updateRobotWorkState(int state_value)
	{
		Log.d("MainMapD8Activity", " updateRobotWorkState data_status_work_state="+state_value);
		
		
        // State 0 hides the save-map view on every report, even a repeated one, because it runs
        // before the duplicate check below.
        if(state_value == 0)
        {
        	hideSaveMapView();
        }
		
		// Repeated states are ignored. onResume and stopTask set nCurrentWorkState to -1 so that
		// the next report is applied again.
		if(state_value == nCurrentWorkState)
			return;
		
		nCurrentWorkState = state_value;
		
		if(activeEltadorTask!=null)
		{
			Log.d("MainMapD8Activity", "activeEltadorTask  updateWorkState");
			activeEltadorTask.updateWorkState(nCurrentWorkState);
		}else
		{
			Log.d("MainMapD8Activity", " activeEltadorTask == null 等於沒create task ");
		}
    	
    	updateScanButton();
    	updateRemoteScanButton();
	}
	
	//------------------------------------------------------------------------------------------------
	private void updateScanButton()
	{
	
		Log.d("MainMapD8Activity", " updateScanButton");
		if(activeEltadorTask!=null)
		{
			Log.d("MainMapD8Activity", "activeEltadorTask  updateScanButton");
			if(activeEltadorTask.isAutoScanTask())
			{
					if(activeEltadorTask.isPause())//被暫停,要顯示START
					{	
						btnGo.setImageResource(R.drawable.btn_tab_start_n);
					
					}
					else
					{
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);
					}
					
					setHomeandLuLuIcon();
			}
			else if(activeEltadorTask.isQuickMapTask())
			{
					if(activeEltadorTask.isPause())//被暫停
					{
						btnGo.setImageResource(R.drawable.btn_tab_start_n);
					}
					else
					{
						btnGo.setImageResource(R.drawable.btn_tab_pause_n);
					}
					setHomeandLuLuIcon();
			}
			else if(activeEltadorTask.isHomeTask())
			{
				if(activeEltadorTask.isPause())
				{
					setHomeandLuLuIcon();
				}
				else
				{
					btnHome.setImageResource(R.drawable.btn_tab_pause_n);
				}
				btnGo.setImageResource(R.drawable.btn_tab_start_n);
			}
			else
			{
				setHomeandLuLuIcon();
			}
		}
		else
		{
			Log.d("MainMapD8Activity", " updateScanButton activeEltadorTask == null 等於沒create task ");
			// With no task and code 10, the icons are reset to the idle look.
			if(nCurrentRemoteTask == 10)
			{
					setHomeandLuLuIcon();
					btnGo.setImageResource(R.drawable.btn_tab_start_n);
			}
		}
		
		if(mLEGEEDevice.isSupportLuLu())
		{
			if(mLEGEEDevice.isOnLuLu())
			{		
				tv_map_home.setText(m_app.getString("A5-403T03"));
			}
			else
			{
				tv_map_home.setText(m_app.getString("A5-403T01"));
				
			}	
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------	
		public void setHomeandLuLuIcon()
		{
			Log.d("MainMapD8Activity", "看看看2setHomeandLuLuIcon"+getRobotDetailString());
			// The LuLu text and button are used only when the device supports LuLu and is on it.
			// Otherwise the plain home button is shown.
			if(mLEGEEDevice.isSupportLuLu() && mLEGEEDevice.isOnLuLu())//根據在線與否，顯示不同按鈕
			{
				tv_map_home.setText(m_app.getString("A5-403T03"));
				updateLuLuHomeBtn();
			}
			else
			{
				tv_map_home.setText(m_app.getString("A5-403T01"));
				btnHome.setImageResource(R.drawable.btn_tab_home_n);
			}
		}
		
	//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------	
		public void updateLuLuHomeBtn()
		{
			Log.d("MainMapD8Activity", "看看看3updateLuLuHomeBtn"+getRobotDetailString());
			updateLuLuBtn(isLuLuToolBarShowing() || isLuLuWashShowing());
		}
		
}
