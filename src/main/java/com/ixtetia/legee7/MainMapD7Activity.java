/*
 * Drives the robot's map page and its remote-control pad, which share one ViewFlipper (child 0 is
 * the map, child 1 the remote). Device data enters through didReceiveData and reaches UpdateUI on
 * the main thread. There updateDatPoint hands each changed data point to its handler: task changes
 * build an EltadorTask, and config changes and stream completions walk the loading chain
 * processRobotCleanStatus → startGetMap or startGetZoneMap → eltadorReadyForNextTask. The eltador
 * kept in m_app draws the map and calls back through eltadorListener. Timers and other threads
 * post work to mHandler as handler_key ordinals, and view_state records which load step is
 * pending.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.SharePreference;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MainMapD7Activity extends Nice7ControlModuleBaseActivity
{
	public static final String LOGCAT = "MainMapD7Activity";
	private static final int CLEAN_MODE_STANDARD=0;
	private static final int CLEAN_MODE_STRONG=1;
	private static final int CLEAN_MODE_ECO=2;
	private static final int CLEAN_MODE_PET=3;
	private static final int CLEAN_MODE_KITCHEN=4;

	private static final int CLEAN_MODE_POLISH = 5;
	private static final int CLEAN_MODE_RUG = 6;
	private static final int CLEAN_MODE_CUSTOMER = 7;
	
	/**
	 * Compared with mLEGEEDevice.data_status_trash_can in UpdateUI to pick the dust box icon; a
	 * value outside 0–3 matches no branch, so the previous icon stays.
	 */
	private static int   TRASH_CAN_NORMAL=0;
	private static int   TRASH_CAN_FULL=1;
	private static int   TRASH_CAN_STUCK=2;
	private static int   TRASH_CAN_NOHEPA=3;
	/**
	 * Compared with mLEGEEDevice.data_status_water_tank in UpdateUI; a value outside 0–2 leaves
	 * the water tank icon as it was.
	 */
	private static int   WATER_TANK_FULL=0;
	private static int   WATER_TANK_EMPTY=1;
	private static int   WATER_TANK_STUCK=2;
	private static int   RUN_STATUS=1;

	/**
	 * Codes of mLEGEEDevice.data_status_robot_status; updateStatusRobotStatus maps each one to a
	 * string key for statusRobot, and some of them also open the status dialog.
	 */
	public static final int ROBOT_STATUS_OK=0;
	public static final int ROBOT_STATUS_FULL_CHARGED=1;
	public static final int ROBOT_STATUS_CHARGING=2;
	public static final int ROBOT_STATUS_ROBOT_HERE=3;
	public static final int ROBOT_STATUS_LOW_BATTERY=4;
	public static final int ROBOT_STATUS_STUCK=5;
	public static final int ROBOT_STATUS_EMERGENCY_STOP=6;
	public static final int ROBOT_STATUS_STARTUP_FAIL=7;
	public static final int ROBOT_STATUS_FACTORY_FAIL=8;
	public static final int ROBOT_STATUS_HW_FAULT=9;
	public static final int ROBOT_STATUS_SENSOR_BLINDING=10;
	public static final int ROBOT_STATUS_LOW_BATTERY_CHARGING=11;
	public static final int ROBOT_STATUS_K_ERROR=12;
	public static final int ROBOT_STATUS_BUMPER_STUCK=13;
	public static final int ROBOT_STATUS_SIDE_BRUSH_STUCK=14;
	public static final int ROBOT_STATUS_POSITION_ERROR=15;
	public static final int ROBOT_STATUS_POSITION_SUCCESS=16;
	public static final int ROBOT_STATUS_INSTALL_BOX=17;
	public static final int ROBOT_STATUS_POSITION_ERROR2=18;



	/**
	 * Codes of mLEGEEDevice.data_status_work_state. UpdateUI picks the run status text from them,
	 * and DOCKED and CHARGING_RECLEAN also decide whether a return from the wall editor resumes
	 * cleaning.
	 */
	private static final int WORK_STATE_ALIGNING = 0;
	private static final int WORK_STATE_SCANNING = 1;
	private static final int WORK_STATE_COASTING = 2;
	private static final int WORK_STATE_SPOTING = 3;
	private static final int WORK_STATE_HOMING = 4;
	private static final int WORK_STATE_DOCKED = 5;
	private static final int WORK_STATE_PAUSE = 6;
	private static final int WORK_STATE_STOP = 7;
	private static final int WORK_STATE_REMOTING = 8;
	private static final int WORK_STATE_CONTINUE_CLEAN = 9;
	private static final int WORK_STATE_CHARGING_RECLEAN = 10;

	
    /**
     * The ordinal is used as Message.what, so order matters. SAVE_CLEAN_RECOED has no case in
     * mHandler and falls to default.
     */
    public enum handler_key {
    	UPDATE_VIEW,
    	UPDATE_UI,
    	DISCONNECT,
    	SHOW_REMOTE_HIT_DIALOG,
    	SAVE_CLEAN_RECOED,
    	HIDE_HIT_VIEW,
    	SHOW_ROBOT_STATUS,
		UPDATE_REMOTE_PAD,
    	QUERY_STATIC_MAP,
    	SHOW_HIT_VIEW,
    	QUERY_COMBINE_DATA,
    	QUERY_CLEANING_COMBINE_DATA,
    	SHOW_SAVE_MAP_OK,
    	HIDE_TIP,
    }  
	
	/**
	 * Task codes sent with sendRemoteTaskCommand and compared with data_remote_task. FORWARD to
	 * RIGHT (5–8) are the held direction keys that the pause and direction timers handle, and
	 * TASK_PAUSE (9) is sent to end each burst of movement.
	 */
	private final int TASK_NONE=-1;
	private final int TASK_AUTOCLEAN=0;
	private final int TASK_SCAN=1;
	private final int TASK_COAST=2;
	private final int TASK_SPOT=3;
	private final int TASK_HOME=4;
	private final int TASK_FORWARD=5;
	private final int TASK_BACKWARD=6;
	private final int TASK_LEFT=7;
	private final int TASK_RIGHT=8;
	private final int TASK_PAUSE=9;
	private final int TASK_STOP=10;
	private final int dummy1=11;
	private final int dummy2=12;
	private final int dummy3=13;
	private final int dummy4=14;
	private final int TASK_POLISH=15;
	private final int TASK_STRONG=16;

	
     ArrayList<LEGEE> deviceList=null;
     int running=1;		       		
    		    
    Toolbar toolbar;
    TextView toolbarTitle;   
    TextView batteryDisplay;
    TextView workHourDisplay;
    TextView workAreaDiaplay;
    TextView runStatus;
    TextView statusRobot;
    ImageView statusTrashCan;
    ImageView statusWaterTank;
    ImageView iv_child_lock;
    ImageView iv_low_cross;
    ImageView btnHome;
    ImageView btnStop;
    ImageView btnGo;
    ImageView btnCleanMode;
    ImageView remoteview;
    ImageView remote_main;
    
    RelativeLayout hitView;
    ImageView btnplayhit;
    Legee7DrawMapView mapView;
    ViewFlipper viewFliper;
    LegeeD7EltadorMapPage eltador;   
    RelativeLayout savemap_msg;
    TextView tvSaveMap;
	ImageView iv_cancel;
	ImageView iv_save;
	ListView mapList;
	private MapListAdapter mapListAdapter;

    Runnable run;
	
    //Remote
    ImageView btnBackwardRemote;
    ImageView btnForwardRemote;
    ImageView btnLeftRemote;
    ImageView btnRightRemote;
    ImageView btnStopRemote;
    ImageView btnCoastRemote;
    ImageView btnWaterRemote;
    ImageView btnEchoRemote;
    ImageView btnHomeRemote;
    ImageView btnGoRemote;
    ImageView btnSparyRemote;
    ImageView btnRemoteBack;
    ImageView btnParallelRemote;
    TextView toolbar_title_remote;
    
    
    Intent intent;
    String token;
    String uid;
	/**
	 * True from a direction key's press until its release; updateRemotePad does not redraw the pad
	 * while it is set, so the pressed-key image is not overwritten.
	 */
	boolean bRepeatCommand=false;
	private final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * The command chosen by the last processRemoteCommand call. The dispatch methods and doCommand
	 * read it later, so a command confirmed in the dialog is the one most recently requested.
	 */
	int nRemoteTaskCommand;
	
	boolean stop=true; 
	int power=0;

	TextView maversion;
	/**
	 * Last remote task and work state that were applied. The value -1 makes the next report act
	 * even if it repeats an old value; onResume, stopTask and eltadorDisconnectProces reset both
	 * fields.
	 */
	int nCurrentRemoteTask=-1;
	int nCurrentWorkState=-1;
	boolean bSendCleanModeChange=false;
	/**
	 * Set by startWaitingRemoteTask when a progress is shown for a command; updateRobotRemoteTask
	 * closes that progress when the device reports a new task.
	 */
	boolean bWaitingRemoteCommand=false;
	boolean bWaitingUserCommand=false;
	int nWaitingUserCommand=-1;
	int nWaitingUserCommandID=-1;

	/**
	 * The task object for the command the device reports; updateRobotRemoteTask replaces it, and
	 * the Go and hit buttons re-send its type.
	 */
	EltadorTask activeEltadorTask=null;
	String sImageRecodeTime="";
	String sDataRecodeTime="";
	/**
	 * Remembers the last robot status, so updateStatusRobotStatus opens the dialog once per change
	 * and not on every data report.
	 */
	int nLastRobotStatus=-1;
	String sRobotStatus="";

	/**
	 * Whether the current direction press counts: isVaildClick sets it on press, and
	 * sendDirectionCommand or a pending pause timer can also set it. On release it decides between
	 * starting the pause timer and dropping a pending direction send.
	 */
	Boolean bValidDirectionCommand=false;
	
	SharePreference sharePreference;
	RecordDB recordDB;
	/**
	 * Both timers are null when nothing is pending; every start, cancel and fire changes them
	 * under synchronized(this).
	 */
	Timer sendPauseTimer=null;
	Timer sendDirectionTimer=null;
	/**
	 * Key codes of the last released and the currently held direction button, with -1 meaning
	 * none.
	 */
	int nLastDirectionKey=-1;
	int nCurrentDirectionKey=-1;
	
	boolean bRemoteInLanMode=false;
	/**
	 * Set when a direction key brings up the switch-task dialog, so the release does not start the
	 * pause timer; remoteDirectionButoonUp clears it.
	 */
	boolean bRemoteShowDialog=false;
	/**
	 * Set by showSaveMap so that addAllMapData opens the map selection dialog once the map list
	 * reply arrives.
	 */
	boolean bAskForSaveMap=false;
	boolean bSaveCurrentMap=false;
	/**
	 * When true, addCombineData ends a post-save reload with eltadorReadyForNextTask instead of
	 * going on to load maps.
	 */
	boolean bQueryCombineFromEdit=false;
	/**
	 * Gates addAllMapData so that only a map list reply requested through showSaveMap is
	 * processed.
	 */
	boolean bAskMaInfopData=false;
	boolean bFromRemote=false;
	/**
	 * Chooses which completion flag checkMainJob polls: the static map when true, the zone map
	 * when false.
	 */
	boolean bWaitingStaticMap=false;
	/**
	 * False from onResume until eltadorReadyForNextTask; posture batch updates are ignored
	 * meanwhile.
	 */
	boolean bInitDone=false;
	/**
	 * Owned by changeRemotePadImage, which recycles it before decoding the next pad image.
	 */
	Bitmap remotePadBitmap=null;
	
	public ArrayList<MapInfoObj> mapInfoList = new ArrayList<>();
	MapInfoObj mapInfoObj=null;
	/**
	 * Copied from eltador.nMapShiftIndex after dynamic or zone map data is applied.
	 */
	int nMapShiftIndex=0;
	/**
	 * The robot status dialog now on screen, or null; addConfigData closes it once cleaning
	 * starts.
	 */
	Dialog dialogRobotStatus=null;
	/**
	 * When true, and full location is supported, a combine reply only marks Init_Done and loads no
	 * maps.
	 */
	boolean bQueryFromCleaning=false;
	TextView tvTip;
	RelativeLayout layoutTip;
	
	/**
	 * Builds a new dialog on each call and shows sRobotStatus, so the caller must set that field
	 * first. The content view is replaced after show(), because an AlertDialog installs its own
	 * layout when it is first shown and would overwrite an earlier setContentView.
	 */
	public void showRobotStatusDialog()
	{
		
		dialogRobotStatus = new AlertDialog.Builder(this)
		.setView(new EditText(this)).create();		
		// The click handler clears dialogRobotStatus only while the field still points at this
		// dialog, so a newer dialog opened meanwhile stays referenced.
		final Dialog shownDialog=dialogRobotStatus;
		dialogRobotStatus.setCanceledOnTouchOutside(false);	
		dialogRobotStatus.show();
       	Window window = dialogRobotStatus.getWindow();		
       	window.setContentView(R.layout.alert_msg);		
       	
       	WindowManager.LayoutParams lp =  window.getAttributes(); 

        lp.width = WindowManager.LayoutParams.FILL_PARENT; 

        window.setAttributes(lp);       	
       	window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView tvMsg=(TextView)window.findViewById(R.id.err_message);
		tvMsg.setText(sRobotStatus);			
		LinearLayout llYes=(LinearLayout)window.findViewById(R.id.llSure);
		llYes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				if(shownDialog.isShowing())
				{
					shownDialog.cancel();
				}
				if(dialogRobotStatus==shownDialog)
				{
					dialogRobotStatus=null;
				}
			}
		});	
	}
	
	/**
	 * Forwards eltador callbacks to this activity. It is detached in backprocess and onDestroy.
	 */
	public EltadorListener eltadorListener=new EltadorListener()
	{
		public void showProgress(String sMsg, int nTimeout)
		{
			MainMapD7Activity.this.showProgressEltador(sMsg, nTimeout);
		}

		public void hideProgress()
		{
			MainMapD7Activity.this.hideProgress();
		}

		public void eltadorReadyForNextTask()
		{
			MainMapD7Activity.this.eltadorReadyForNextTask();
		}

		public void eltadorReadyForSave()
		{
			MainMapD7Activity.this.eltadorReadyForSave();
		}

		public void eltadorUpdateView()
		{
			MainMapD7Activity.this.eltadorUpdateView();
		}

		public void eltadorReadyForDynamic()
		{
			MainMapD7Activity.this.eltadorReadyForDynamic();
		}

		public void eltadorReadyForAsk(String timeStamp)
		{
			MainMapD7Activity.this.eltadorReadyForAsk(timeStamp);
		}
	};
	
    /**
     * Created while the activity is being constructed, so it runs on the main looper, and every
     * case may touch views. A message's what must be a handler_key ordinal; values()[msg.what]
     * throws for anything out of range.
     */
    public Handler mHandler=new Handler() 
    {        
    	@Override
    	public void handleMessage(Message msg) 
        {           
    		super.handleMessage(msg);
    		handler_key key=handler_key.values()[msg.what];
    		switch(key)
    		{
	    		case UPDATE_UI:
	    			UpdateUI();
	    			break;
	    			
	    		case DISCONNECT:
	    			toastDeviceDisconnectAndExit();
	    			break;
	    			
	    		case UPDATE_VIEW:
	    			UpdateView();
	    			break;
	    			
	    		case SHOW_REMOTE_HIT_DIALOG:
					showRemoteHitDialog();
					break;
					
	    		case QUERY_STATIC_MAP:
					queryStaticMap();
					break;
					
	    		case HIDE_HIT_VIEW:
	    			doHideHitView();;
	    			break;
	    			
	    		case SHOW_HIT_VIEW:
	    			doShowHitView();;
	    			break;
	    			
	    		case SHOW_ROBOT_STATUS:
	    			showRobotStatusDialog();
	    			break;
	    			
				case UPDATE_REMOTE_PAD:
					updateRemotePad();
					break;
	
				case SHOW_SAVE_MAP_OK:
					onSaveMapOK();
					break;
	
				case QUERY_COMBINE_DATA:
					queryCombineData();
					break;
	
				case QUERY_CLEANING_COMBINE_DATA:
					queryCleaningCombineData();
					break;

				case HIDE_TIP:
					hidTipMessage();
					break;

				default:
					break;
	    	}
        }    
    };  
    
    /**
     * A recreated instance restarts instead of restoring. The eltador is kept in m_app and shared
     * with later instances, which only rebind the view and handler. initView and initDevice must
     * run before it, because mapView and mLEGEEDevice are passed to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(LOGCAT, ".onCreate:   ********************************************");
    	if(savedInstanceState!=null)
    	{
    		EltadorAppCompatActivity.doRestart(this);
    		return;
    	}
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_map_main_flipview_d7);
    	token=getIntent().getStringExtra("Token");
    	uid=getIntent().getStringExtra("Uid");
    	recordDB=new RecordDB(this);
    	initView();
    	initRemoteView();
    	initDevice();
    	if(m_app.eltador==null)
    	{
    		eltador=new LegeeD7EltadorMapPage(mHandler, mapView, mLEGEEDevice);
    		m_app.eltador=eltador;
    	}
    	else
    	{
    		m_app.eltador.setViewAndHander(mapView, mHandler);
    		eltador=(LegeeD7EltadorMapPage)m_app.eltador;
    	}
    	// The eltador gets its context from m_app.mainControlContext rather than from this
    	// activity, since it can outlive the activity.
    	eltador.m_Context=m_app.mainControlContext;
    	// The listener is attached after the eltador is bound, so its callbacks reach this
    	// instance and not one that has finished.
    	eltador.setListener(eltadorListener);
    	initEvent();
    	initRemoteEvent();
    	initMapPageLanguage();
    }
    
    @Override
    protected void initDevice()
    {
    	// The base class has to set mLEGEEDevice first, because updateUIByDevice reads the device
    	// name.
    	super.initDevice();
    	updateUIByDevice();
    }
    
    /**
     * Picks a path for a remote command: a resumable paused task is sent at once; with no running
     * task, dispatchCommandAskStartFromDocker decides; the same task as the one running is sent
     * directly; any other task asks the user first. Example: while data_remote_task is
     * TASK_AUTOCLEAN (0), a TASK_COAST (2) request gives 0 != 2 and opens the dialog, but another
     * TASK_AUTOCLEAN goes straight out.
     */
    private void processRemoteCommand(int nCommand)
    {
    	nRemoteTaskCommand=nCommand;
    	// a paused task that can be resumed goes straight to the device
    	if(mLEGEEDevice.isTaskPause() && mLEGEEDevice.isTaskResume(nCommand))
    	{
    		dispatchCommandDirect();
    		return;
    	}
    	if(!mLEGEEDevice.isTaskRuning())
    	{
    		dispatchCommandAskStartFromDocker();
    		return;
    	}
    	if(mLEGEEDevice.data_remote_task==nCommand)
    	{
    		dispatchCommandDirect();
    	}
    	else
    	{
    		// another task is running, ask the user before switching
    		bRemoteShowDialog=(nCommand==TASK_FORWARD||nCommand==TASK_BACKWARD||nCommand==TASK_LEFT||nCommand==TASK_RIGHT);
    		mHandler.sendEmptyMessage(handler_key.SHOW_REMOTE_HIT_DIALOG.ordinal());
    	}
    }
    
    /**
     * The dialog field is created once and reused, and its content and listeners are set again on
     * every show. Confirming stops the eltador's clean before dispatchCommand sends
     * nRemoteTaskCommand, so the old task is stopped before the new one is sent.
     */
    private void showRemoteHitDialog()
    {   	
    	if(dialog==null)
    	{
			dialog = new AlertDialog.Builder(this)
			.setView(new EditText(this)).create();		
			dialog.setCanceledOnTouchOutside(false);
    	}
    	
		dialog.show();
       	Window window = dialog.getWindow();
       	window.setContentView(R.layout.alert_confirm);		
       	
       	WindowManager.LayoutParams lp =  window.getAttributes(); 

        lp.width = WindowManager.LayoutParams.FILL_PARENT; 

        window.setAttributes(lp);       	
       	window.setBackgroundDrawableResource(android.R.color.transparent);
		LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
		LinearLayout llYes=(LinearLayout)window.findViewById(R.id.llSure);
		TextView tvMsg=(TextView)window.findViewById(R.id.err_message);		
		tvMsg.setText(m_app.getString("A5-4-201A01"));	
		llNo.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View view)   {
				
				dialog.cancel();				
			}
		});		
		llYes.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)   
			{
				if(dialog.isShowing())
				{
					dialog.cancel();
					eltador.StopClean();
					dispatchCommand();
				}
			}
		});			
    }
    
    /**
     * Direction keys go through sendRepeatCommand, which sends only when the press passed the
     * click check; all other commands are sent and then wait with a progress.
     */
    private void dispatchCommandDirect()
    {
		Log.d(LOGCAT, "dispatchCommandDirect"+nRemoteTaskCommand);
		if(nRemoteTaskCommand==TASK_FORWARD || nRemoteTaskCommand==TASK_BACKWARD || 
				nRemoteTaskCommand==TASK_LEFT || nRemoteTaskCommand==TASK_RIGHT )
		{
			sendRepeatCommand();						
		}
		else
		{
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);	 			
			startWaitingRemoteTask(nRemoteTaskCommand);
		}    	
    }

	/**
	 * AUTOCLEAN and COAST are sent by checkStartFromDocker(true), which sends nRemoteTaskCommand
	 * through doCommand. Direction keys still need a valid press, and every other command is sent
	 * directly.
	 */
	private void dispatchCommandAskStartFromDocker()
	{
		Log.d(LOGCAT, "dispatchCommandDirect"+nRemoteTaskCommand);
		if(nRemoteTaskCommand==TASK_AUTOCLEAN || nRemoteTaskCommand==TASK_COAST)
		{
			checkStartFromDocker(true);
		}
		else if(nRemoteTaskCommand==TASK_FORWARD || nRemoteTaskCommand==TASK_BACKWARD ||
				nRemoteTaskCommand==TASK_LEFT || nRemoteTaskCommand==TASK_RIGHT )
		{
			sendRepeatCommand();
		}
		else
		{
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
			startWaitingRemoteTask(nRemoteTaskCommand);
		}
	}


    /**
     * Used after the user confirms a switch. A direction key is sent and followed at once by
     * TASK_PAUSE, which gives a single short step. lastClickTime is reset, so a press within the
     * next 600 ms fails isVaildClick.
     */
    private void dispatchCommand()
    {
    	Log.d(LOGCAT, "dispatchCommand"+nRemoteTaskCommand);
		if(nRemoteTaskCommand==TASK_FORWARD || nRemoteTaskCommand==TASK_BACKWARD || 
				nRemoteTaskCommand==TASK_LEFT || nRemoteTaskCommand==TASK_RIGHT )
		{		
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);	
			mLEGEEDevice.sendRemoteTaskCommand(TASK_PAUSE);		
			lastClickTime=System.currentTimeMillis();
		}
		else
		{
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);	 			
			startWaitingRemoteTask(nRemoteTaskCommand);
		}    	
    }

	/**
	 * A 600 ms debounce on lastClickTime, which changes only on success. Example: with
	 * lastClickTime 1000, a press at 1500 gives 500 ≤ 600 and returns false without moving the
	 * mark, while a press at 1601 returns true and stores 1601. The timer and release code also
	 * reset lastClickTime, and the map list checks the same field against 1000 ms.
	 */
	public Boolean isVaildClick() 
    {
    	long current=System.currentTimeMillis();
        long secondsInMilli=600;
        
        if ((current-lastClickTime) > secondsInMilli) 
        {
        	lastClickTime = current;
        	Log.d(LOGCAT, "isVaildClick");
            return true;
        }

        return false;  	
    }  
    
	private void initRemoteEvent()
	{
		btnRemoteBack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{			
				 viewFliper.setDisplayedChild(0);		
			}
		});
		btnGoRemote.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{	
				
				processRemoteCommand(TASK_AUTOCLEAN);	
				running=1;		
			}
		});		
		btnCoastRemote.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{	
				
				processRemoteCommand(TASK_COAST);
				running=1;							
			}
		});		
		// Sent straight to the device, without a task check or a confirmation dialog.
		btnSparyRemote.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{								
				mLEGEEDevice.sparyCommand();				
			}
		});		
		btnHomeRemote.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{		
				processRemoteCommand(TASK_HOME);	
				running=1;					 				
			}
		});		
		
		// The touch listeners return true for every event, so the view receives the matching
		// ACTION_UP after ACTION_DOWN; press starts the movement and release ends it.
		btnLeftRemote.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
	        {
	            switch(event.getAction()) 
	            {
	                case MotionEvent.ACTION_DOWN:  
	         		remoteDirectionButoonDown(TASK_LEFT);		
	                break ;
	       
	                case MotionEvent.ACTION_UP: 
	                remoteDirectionButoonUp();
	         	   
	                break ;
	            }
	            return true;
	        }
		});
		
	
		btnRightRemote.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
	        {
	            switch(event.getAction()) 
	            {
	                case MotionEvent.ACTION_DOWN:  
	         		remoteDirectionButoonDown(TASK_RIGHT);		
	                break ;
	       
	                case MotionEvent.ACTION_UP: 
	                remoteDirectionButoonUp();
	         	   
	                break ;
	            }
	            return true;
	        }
		});	
		
		btnForwardRemote.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
	        {
	            switch(event.getAction()) 
	            {
	                case MotionEvent.ACTION_DOWN:  
	         		remoteDirectionButoonDown(TASK_FORWARD);		
	                break ;
	       
	                case MotionEvent.ACTION_UP: 
	                remoteDirectionButoonUp();
	         	   
	                break ;
	            }
	            return true;
	        }
		});
		btnBackwardRemote.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
	        {
	            switch(event.getAction()) 
	            {
	                case MotionEvent.ACTION_DOWN:  
	         		remoteDirectionButoonDown(TASK_BACKWARD);		
	                break ;
	       
	                case MotionEvent.ACTION_UP: 
	                remoteDirectionButoonUp();
	         	   
	                break ;
	            }
	            return true;
	        }
		});
		
		
		
		// Stop acts only on release: the pad image goes back to normal and TASK_STOP goes through
		// processRemoteCommand.
		btnStopRemote.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
	        {
	            switch(event.getAction()) 
	            {
	                case MotionEvent.ACTION_DOWN:  		            	
	                	if(bRemoteInLanMode)
	                	{
	                		changeRemotePadImage(R.drawable.remote_stop_p);
	                	}	                	
	                	else
	                	{
	                		changeRemotePadImage(R.drawable.remote_stop_p);	                		
	                	}	         		              	
	                break ;
	       
	                case MotionEvent.ACTION_UP:   
	                	
	                	if(bRemoteInLanMode)
	                	{
	                		changeRemotePadImage(R.drawable.remote_pad_n);                			
	                	}
	                	else
	                	{
	                		changeRemotePadImage(R.drawable.remote_pad_n);	
	                	}
	                	
	                	
	                	processRemoteCommand(TASK_STOP);                 	
	                	
	                break ;
	            }
	            return true;
	        }
		});
		
		// Toggles the water flag on the device object right after sending the command, and picks
		// the icon from the new value; nothing happens while the switch is disabled.
		btnWaterRemote.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{		
				
				if(mLEGEEDevice.isWaterSwitchDisable())
				{
					return;

				}												
				boolean bWater=!mLEGEEDevice.data_remote_water;
				mLEGEEDevice.waterCommand(bWater);
				mLEGEEDevice.data_remote_water=bWater;
				if(bWater)
				{
					btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
				}
				else
				{
					btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
				}
				running=1;	
			}
		});		
		
		btnEchoRemote.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{								
				mLEGEEDevice.echoCommand();				
			}
		});		
		
		btnParallelRemote.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{								
				processRemoteCommand(TASK_SCAN);		
				running=1;						
			}
		});		
	}		
	
	/**
	 * Sends a direction only when no pause is pending, or when the same key is pressed again. Same
	 * key with a pause pending: the pause is cancelled and the robot keeps moving without a new
	 * command. Different key with a pause pending: nothing is sent now, and when the pause fires,
	 * sendPauseCommand sees a held key and schedules it. Example: FORWARD released at t=0, LEFT
	 * pressed at t=200; the pause goes out at 500 and LEFT at 1000.
	 */
	public void remoteDirectionButoonDown(int nKey)
	{
    	Log.d(LOGCAT, " remoteDirectionButoonDown "+nKey);
    	boolean bInLanMode=bRemoteInLanMode;   
		switch(nKey)
		{
			case TASK_FORWARD:
				if(bInLanMode)
				{
					changeRemotePadImage(R.drawable.remote_forward_p);
				}
				else
				{
					changeRemotePadImage(R.drawable.remote_forward_p);    						
				}	                    			
			break;

			case TASK_BACKWARD:
				changeRemotePadImage(R.drawable.remote_backward_p);
			break;
			
			case TASK_LEFT:
				if(bInLanMode)
				{
					changeRemotePadImage(R.drawable.remote_left_p);
				}
				else
				{
					changeRemotePadImage(R.drawable.remote_left_p);
				}
			break;
			
			case TASK_RIGHT:
				if(bInLanMode)
				{
					changeRemotePadImage(R.drawable.remote_right_p);
				}
				else
				{
					changeRemotePadImage(R.drawable.remote_right_p);
				}					
			break;				
		}		
		// The result also decides what the release does, so a press rejected by the debounce ends
		// without a pause timer.
		bValidDirectionCommand=isVaildClick();
		bRepeatCommand=true;		
		nCurrentDirectionKey=nKey;		
		
		if(nCurrentDirectionKey==nLastDirectionKey)
		{
			Log.d(LOGCAT, " nCurrentDirectionKey == nLastDirectionKey "+nCurrentDirectionKey);
			if(sendPauseTimer!=null)
			{				
				Log.d(LOGCAT, " sendPauseTimer != null "+nCurrentDirectionKey);
				cancelPauseTimer();	
				bValidDirectionCommand=true;
			}
			else
			{				
				Log.d(LOGCAT, " sendPauseTimer == null "+nCurrentDirectionKey);
				processRemoteCommand(nCurrentDirectionKey);
			}
		}
		else if(sendPauseTimer!=null)
		{
			Log.d(LOGCAT, " 不同Key sendPauseTimer != null "+nCurrentDirectionKey);
		}else
		{			
			Log.d(LOGCAT, " 不同Key sendPauseTimer == null "+nCurrentDirectionKey);
			processRemoteCommand(nCurrentDirectionKey);
		}		
	}
	
	/**
	 * The key bookkeeping is reset under the same lock the timer callbacks use, so a firing timer
	 * sees either the held key or -1. A valid press keeps its key as nLastDirectionKey and starts
	 * the 500 ms pause timer, unless a dialog is showing; an invalid press drops any direction
	 * send still pending.
	 */
	public void remoteDirectionButoonUp()
	{
    	Log.d(LOGCAT, " remoteDirectionButoonUp "+nCurrentDirectionKey);		
		synchronized(this)
		{
	    	boolean bInLanMode=bRemoteInLanMode;        	
	    	if(bInLanMode)
	    	{
	    		changeRemotePadImage(R.drawable.remote_pad_n);    					
	    	}
	    	else
	    	{
	    		changeRemotePadImage(R.drawable.remote_pad_n);    		
	    	}
	    	changeRemotePadImage(R.drawable.remote_pad_n);
			if(bValidDirectionCommand)
			{
				nLastDirectionKey=nCurrentDirectionKey;
			}
			else
			{
				nLastDirectionKey=-1;
			}		
			nCurrentDirectionKey=-1;		
			bRepeatCommand=false;	
		}
		if(bValidDirectionCommand)
		{

			Log.d(LOGCAT, " bValidDirectionCommand "+nCurrentDirectionKey);	
			lastClickTime=System.currentTimeMillis();
			if(bRemoteShowDialog==false)
			{
				startPauseTimer();
			}			
		}
		else
		{
			Log.d(LOGCAT, " not bValidDirectionCommand "+nCurrentDirectionKey);
			if(sendDirectionTimer!=null)
			{
				cancelDirectionTimer();
			}
		}
		// Cleared after every release, so the dialog suppresses the pause timer for one press
		// only.
		bRemoteShowDialog=false;
	}	
	
	/**
	 * Recycles the previous pad bitmap before decoding the next one, so only one decoded pad image
	 * is held at a time.
	 */
	private void changeRemotePadImage(int nResourceID)
	{	
		if(remotePadBitmap!=null)
		{
			remotePadBitmap.recycle();
			remotePadBitmap=null;
		}
		remotePadBitmap=BitmapFactory.decodeResource(getResources(), nResourceID);
		remote_main.setImageBitmap(remotePadBitmap);
	}	
	
	/**
	 * True only once view_state is Init_Done; the map page buttons ignore input until a load has
	 * finished.
	 */
	private boolean isInitDone()
	{

		switch (view_state) {
			case Init_Done:
				return true;
			default:
				return false;
		}
	}
	
	private void initEvent()
	{
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){        
	         public void onClick(View arg0) {        
	             backprocess();     
	         }        
	     });
		
		    		
		iv_cancel.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View arg0) 
			{					
				onCancelSaveMap();				
			}
	    });
	          	
		iv_save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{					
				onSaveMap();				
			}
	    });
		
		// Unlike the remote home button, this sends homeCommand directly, with no confirmation
		// dialog, and waits on TASK_HOME with a progress.
		btnHome.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{							
				if(!isInitDone())
				{
					return;
				}
				if(!isValidClick())
				{
					return;
				}
				
				mLEGEEDevice.homeCommand();				
				startWaitingRemoteTask(TASK_HOME);					
			}
		});		
		
		btnStop.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{								
				if(!isInitDone())
				{
					return;
				}
	    		if(isProgress())
	    		{
	    			return;
	    		}
	    		
				mLEGEEDevice.stopCleanCommand();				
				startWaitingRemoteTask(TASK_STOP);					
			}
		});
		
		// Ignored while cleaning is flagged or the device works. On release the command follows
		// the active task's type in a fixed order, and the first type that matches wins; with no
		// active task, or none that matches, it falls back to auto clean.
		btnplayhit.setOnTouchListener(new View.OnTouchListener() 
		{  
            public boolean onTouch(View v, MotionEvent event)
            {  
            	if(!isInitDone())
				{
					return true;
				}      	
        		if(isProgress())
        		{
        			return true;
        		}
        		
        		if(mapInitConfig.bCleaning==1 || isDeviceWorking())
	    		{
	    			return true;
	    		}
        		
                switch (event.getAction())
                { 
                case MotionEvent.ACTION_DOWN:  
               	 btnplayhit.setImageResource(R.drawable.map_start_cleaning_p);                                    
                 break;  
                case MotionEvent.ACTION_UP:  
	               	btnplayhit.setImageResource(R.drawable.map_start_cleaning_n);
	                 if(activeEltadorTask!=null)
	                 {
		                 if(activeEltadorTask.isParallelScanTask())
		                 {
		                	 processRemoteCommand(TASK_SCAN);	
		                 }
		                 else if(activeEltadorTask.isCoastTask())
		                 {
		                	 processRemoteCommand(TASK_COAST);	
		                 }
						 else if(activeEltadorTask.isStrongTask())
						 {
							 processRemoteCommand(TASK_STRONG);
						 }
						 else if(activeEltadorTask.isPolishTask())
						 {
							 processRemoteCommand(TASK_POLISH);
						 }
		                 else if(activeEltadorTask.isSpotTask())
		                 {
		                	 processRemoteCommand(TASK_SPOT);
		                 }		                 
	                 	 else
	                 	 {
	                	     mLEGEEDevice.autoCleanCommand();						 
							 startWaitingRemoteTask(TASK_AUTOCLEAN);
	                 	 }	                
	                 }
	                 else
	                 {

							mLEGEEDevice.autoCleanCommand();
							startWaitingRemoteTask(TASK_AUTOCLEAN);
	                 }                    	                 
	                 break;  
                } 
                return true;  
            }		
		});
		
		btnGo.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{						
				if(!isInitDone())
				{
					return;
				}
	    		if(isProgress())
	    		{
	    			return;
	    		}
	    		processGoBtnEvent();		
			}
		});
		
		// Only a release runs processMapEditBtnEvent; a press only swaps the icon.
		btnCleanMode.setOnTouchListener(new View.OnTouchListener() 
		{  
            public boolean onTouch(View v, MotionEvent event)
            {  
            	
            	if(!isInitDone())
				{
					return true;
				}
            	
        		if(isProgress())
        		{
        			return true;
        		}

                switch (event.getAction())
                { 
                case MotionEvent.ACTION_DOWN:  
               	 btnCleanMode.setImageResource(R.drawable.remote_edit_p);                                    
                 break;  
	            case MotionEvent.ACTION_UP:  
	            	btnCleanMode.setImageResource(R.drawable.remote_edit_n);
	            	processMapEditBtnEvent();
	            	break;  
	    
                } 
                return true;  
            }		
		});
		
		
		// Child 1 of the flipper is the remote pad; onBackPressed and the remote back button
		// return to child 0.
		remoteview.setOnTouchListener(new View.OnTouchListener() 
		{  
            public boolean onTouch(View v, MotionEvent event)
            {  
            	
            	if(!isInitDone())
				{
					return true;
				}
            	
        		if(isProgress())
        		{
        			return true;
        		}

                switch (event.getAction())
                { 
                case MotionEvent.ACTION_DOWN:                                       
               	 	remoteview.setImageResource(R.drawable.remote_remote_icon_p);
                 break;  
	            case MotionEvent.ACTION_UP:  
	            	remoteview.setImageResource(R.drawable.remote_remote_icon_n);
	                viewFliper.setDisplayedChild(1);
	            break;
	    
                } 
                return true;  
            }		
		});
	}	
	
	/**
	 * Re-sends the active task's type through processRemoteCommand. A task of another kind, or no
	 * task, falls back to auto clean: directly in the first case, and through
	 * checkStartFromDocker(false) in the second.
	 */
	public void processGoBtnEvent()
	{

		if(activeEltadorTask!=null)
		{
			if(activeEltadorTask.isParallelScanTask())
			{
				processRemoteCommand(TASK_SCAN);
			}
			else if(activeEltadorTask.isCoastTask())
			{
				processRemoteCommand(TASK_COAST);
			}
			else if(activeEltadorTask.isStrongTask())
			{
				processRemoteCommand(TASK_STRONG);
			}
			else if(activeEltadorTask.isPolishTask())
			{
				processRemoteCommand(TASK_POLISH);
			}
			else if(activeEltadorTask.isSpotTask())
			{
				processRemoteCommand(TASK_SPOT);
			}
			else
			{
				mLEGEEDevice.autoCleanCommand();
				startWaitingRemoteTask(TASK_AUTOCLEAN);
			}
		}
		else
		{

			checkStartFromDocker(false);
		}					
	}

	/**
	 * The backward button is enabled only in LAN mode, and outside it a failure message is shown.
	 */
	public void processRemoteButtonbyNetState()
	{	
		bRemoteInLanMode=mLEGEEDevice.isLAN();;   
		if(bRemoteInLanMode)
		{
			changeRemotePadImage(R.drawable.remote_pad_n);    								
			
		}
		else
		{
			changeRemotePadImage(R.drawable.remote_pad_n);    			
		}	  
		
		btnBackwardRemote.setEnabled(bRemoteInLanMode);	
		if(!bRemoteInLanMode)
		{
			showFailMsg(m_app.getString("A5-4-200A02"));
		}
	}
	
	//*****************************基本函數**********************************//
	 public void initView() {
		// ToolBar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The action bar title is hidden because toolbarTitle shows the device name instead.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		viewFliper=(ViewFlipper)findViewById(R.id.myViewFlipper);   
		viewFliper.setDisplayedChild(0);
		
		mapView=(Legee7DrawMapView)findViewById(R.id.mapView);			
		remoteview=(ImageView)findViewById(R.id.btnremote);	
	
		batteryDisplay=(TextView)this.findViewById(R.id.tx_battery);  
		workHourDisplay=(TextView)this.findViewById(R.id.tx_time);
		workAreaDiaplay=(TextView)this.findViewById(R.id.tx_aear);
		runStatus=(TextView)this.findViewById(R.id.tx_status);
		statusRobot=(TextView)this.findViewById(R.id.tx_roobot_status);
		
		statusWaterTank=(ImageView)this.findViewById(R.id.im_drop);
		statusTrashCan=(ImageView)this.findViewById(R.id.im_map);
		iv_child_lock=(ImageView)this.findViewById(R.id.iv_child_lock);
		iv_low_cross=(ImageView)this.findViewById(R.id.iv_low_cross);
		btnHome=(ImageView)this.findViewById(R.id.btnhome); 
		btnStop=(ImageView)this.findViewById(R.id.btnstop);
		btnGo=(ImageView)this.findViewById(R.id.btnplay);   
		btnCleanMode=(ImageView)this.findViewById(R.id.btncleanmode);   		

		toolbarTitle=(TextView)this.findViewById(R.id.toolbar_title);
		
		hitView=(RelativeLayout)this.findViewById(R.id.hitLayout);    
		btnplayhit=(ImageView)this.findViewById(R.id.btnplayhit);

		tvSaveMap=(TextView)this.findViewById(R.id.tvSaveMap);
		iv_cancel=(ImageView)this.findViewById(R.id.iv_cancel);
		iv_save=(ImageView)this.findViewById(R.id.iv_save);  

		savemap_msg=(RelativeLayout)this.findViewById(R.id.savemap_msg);  

		// Shown here only if supported; UpdateUI also shows it after a version update reports
		// support.
		if(isSupportLowCross()){
			iv_low_cross.setVisibility(View.VISIBLE);
		}
		layoutTip=(RelativeLayout)this.findViewById(R.id.layoutTip); 
		tvTip=(TextView)this.findViewById(R.id.tvTip);
		updateMapEditBtn();
	}
	 
	public void initRemoteView() 
	{
		btnRemoteBack=(ImageView)this.findViewById(R.id.btnBack); 
		btnHomeRemote=(ImageView)this.findViewById(R.id.btnhomeRemote);
		btnEchoRemote=(ImageView)this.findViewById(R.id.btnechoRemote);
		btnWaterRemote=(ImageView)this.findViewById(R.id.btnwaterRemote);
		btnGoRemote=(ImageView)this.findViewById(R.id.btngoRemote);
		btnSparyRemote=(ImageView)this.findViewById(R.id.btnsparyRemote);
		btnCoastRemote=(ImageView)this.findViewById(R.id.btncoastRemote);
		btnParallelRemote=(ImageView)this.findViewById(R.id.btnparallelRemote);
		btnLeftRemote=(ImageView)this.findViewById(R.id.btn_leftRemote);
		btnRightRemote=(ImageView)this.findViewById(R.id.btn_rightRemote);
		btnForwardRemote=(ImageView)this.findViewById(R.id.btn_forwardRemote);
		btnBackwardRemote=(ImageView)this.findViewById(R.id.btn_backwardRemote);		
		btnStopRemote=(ImageView)this.findViewById(R.id.btn_stopRemote); 
		remote_main=(ImageView)this.findViewById(R.id.remote_main);
		toolbar_title_remote=(TextView)this.findViewById(R.id.toolbar_title_remote);  
		toolbar_title_remote.setText(m_app.getString("A5-4-200C01"));			
	}
	
	
	public void UpdateView()
    {    
    	mapView.invalidate();	      	 
    }
	 
	/**
	 * Called while cleaning. Sends a combine query 1000 ms later through mHandler unless that
	 * download is already the current view_state. bQueryFromCleaning makes the reply only mark
	 * Init_Done. The cleaning combine path is tried first when the device supports editing walls
	 * during cleaning.
	 */
	public void checkUpdateCombineData()
	{ 
		SDKLog.c("MainMapD7Activity1000000 checkUpdateCombineData ");
		
		if(isSupportCleaninEditWall())
	    {
	    	if(isNeedReloadCleaningCombineData())   
	    	{ 
	    		if(view_state!=Control_View_State.Get_Cleaning_Combine_Data) //避免重複下載 
	    		{	
	    			bQueryFromCleaning=true;
	    			bQueryCombineFromEdit=false;
	    			mHandler.sendEmptyMessageDelayed(MainMap7Activity.handler_key.QUERY_CLEANING_COMBINE_DATA.ordinal(), 1000);
	    			SDKLog.c("MainMapD7Activity1000000 sendEmptyMessageDelayed(handler_key.QUERY_CLEANING_COMBINE_DATA queryCombineData >>");
	    		} 
	    		else
	    		{
	    			SDKLog.c("MainMapD7Activity已經在抓 queryCleaningCombineData  checkUpdateCombineData::isNeedReloadCleaningCombineData  >>");
	    		}
	    	}
	    }
	    else if(isSupportFullLocation())
	    {
	    	if(isNeedReloadCombineData())
		    {
		    	if(view_state!=Control_View_State.Get_Combine_Data) //避免重複下載
		    	{
		    		bQueryFromCleaning=true;
		    		bQueryCombineFromEdit=false;
		    		SDKLog.c("MainMapD7Activity1000000 sendEmptyMessageDelayed(handler_key.QUERY_COMBINE_DATA queryCombineData >>");
		    		mHandler.sendEmptyMessageDelayed(MainMap7Activity.handler_key.QUERY_COMBINE_DATA.ordinal(), 1000);
		    	}
		    	else
		    	{
		    		SDKLog.c("MainMapD7Activity已經在抓queryCombineData  checkUpdateCombineData::isNeedReloadCombineData  >>");
		    	}
		    }
	    }	   	
	}
	
	/**
	 * Each changed data point is checked on its own in a fixed order on every UI update, so one
	 * report can run several handlers. The remote task is handled before the config, so a new task
	 * object exists before the cleaning flag triggers a map load, and the work state is handled
	 * last.
	 */
	public void updateDatPoint()
	{	
		if(mLEGEEDevice.isRemoteTaskUpdate())
	    {
	    	updateRobotRemoteTask(mLEGEEDevice.data_remote_task);
	    }	    
	    
	    if(mLEGEEDevice.isInitialMapConfigUpdate()) 
	    {
	    	addConfigData(mLEGEEDevice.data_initial_map_config);
	    }
	    
	    if(mLEGEEDevice.isQueryStaticMapUpdate())
	    {    	
	    	bWaitingUserCommand=false;
	    	addStaticMapConfigData(mLEGEEDevice.data_user_command);
	    }

		// A map list reply is processed only after showSaveMap asked for it, and the flag is
		// cleared so the reply is used once.
		if(mLEGEEDevice.isAskAllMapInfoUpdate() && bAskMaInfopData)
		{
			bAskMaInfopData=false;
			addAllMapData(mLEGEEDevice.data_user_command);
		}
		
	    if(mLEGEEDevice.isAskZoneMapInfoUpdate())
	    {    	
	    	bWaitingUserCommand=false;
	    }
	    
	    if(mLEGEEDevice.isAskDynamicUpdate())
	    {
	    	bWaitingUserCommand=false;
	    	askDynamicUpdateDone();
	    }
	    
	    if(mLEGEEDevice.isSaveMapInfoUpdate())
	    {    	
	    	bWaitingUserCommand=false;
	    	saveeMapUpdate(mLEGEEDevice.data_user_command);
	    }
	    
	    // Dynamic map data is ignored during a static map load; otherwise the shift index is
	    // copied and the load chain restarts through processRobotCleanStatus.
	    if(mLEGEEDevice.isDynamicMapDataUpdate())
	    {
	    	if(view_state==Control_View_State.Get_Static_Map_Data)
	    	{
	    		SDKLog.c("MainMapD7Activity1000000 addDynamicMapData view_state== Get_Static_Map_Data");
	    	}
	    	else
	    	{
		    	SDKLog.c("MainMapD7Activity1000000 addDynamicMapData");
		    	SDKLog.c("MainMapD7Activity 有Shift");
		    	nMapShiftIndex=eltador.nMapShiftIndex;		    	
		    	processRobotCleanStatus();
	    	}
	    }
	    
	    if(mLEGEEDevice.isPostureBatchUpdate())
	    {
	    	SDKLog.c("MainMapD7Activity1000000 isPostureBatchUpdate bInitDone=>>"+bInitDone);
	    	// Posture batches are ignored until the first map load finishes. onResume clears
	    	// bInitDone and eltadorReadyForNextTask sets it.
	    	if(bInitDone)
	    	{
		    	// No new combine check starts while a combine download is the current state.
		    	if(isInGetCombineDataState()) //避免重複下載
		    	{
		    		SDKLog.c("MainMapD7Activity1000000 isInGetCombineDataState>>");
		    	}
		    	else if(mapInitConfig.bCleaning==1) 
		    	{
		    		if(view_state==Control_View_State.Get_Static_Map_Data)
		    		{
			    		SDKLog.c("MainMapD7Activity1000000 isPostureBatchUpdate view_state== Get_Static_Map_Data");
			    	}
		    		else
		    		{
			    		SDKLog.c("MainMapD7Activity1000000 isPostureBatchUpdate checkUpdateCombineData");
			    		checkUpdateCombineData();
		    		}
		    	}
		    	else
		    	{			
		    		SDKLog.c("MainMapD7Activity1000000 isPostureBatchUpdate checkStopCombineData");
		    		checkStopCombineData();
		    	}	    	
	    	}	
	    }   
	    if(mLEGEEDevice.isCombineDataUpdate())
	    {	    	
	    	// The binary combine payload is read from LEGEE's static field and not from this
	    	// device instance.
	    	addCombineData(LEGEE.data_user_command_binary);
	    }		  
	    
	    if(mLEGEEDevice.isWorkStateUpdate())
	    {	
	    	updateRobotWorkState(mLEGEEDevice.data_status_work_state);
	    }
	}
		
	/**
	 * Called when the robot is not cleaning. Nothing starts while a zone map loads or while the
	 * same download is running. The combine data is checked before the cleaning combine data, and
	 * both flags are cleared so the reply goes on into the map load chain.
	 */
	public void checkStopCombineData()
	{
		SDKLog.c("MainMapD7Activity2000000 checkStopCombineData >>");
		if(view_state==Control_View_State.Get_Zone_Map_Data) //更新地圖
		{
			SDKLog.c("MainMapD7Activity2000000 checkStopCombineData >> view_state ==Get_Zone_Map_Data ");
		}
		else  if(isNeedReloadCombineData())
	    {
	    	if(view_state!=Control_View_State.Get_Combine_Data) //避免重複下載
	    	{
	    		bQueryCombineFromEdit=false;
	    		bQueryFromCleaning=false;
	    		queryCombineData();
	    	}
	    	else
	    	{
	    		SDKLog.c("MainMapD7Activity已經在抓queryCombineData  checkStopCombineData::isNeedReloadCombineData  >>");
	    	}
	    }	    
	    else if(isNeedReloadCleaningCombineData())
	    {
	    	if(view_state!=Control_View_State.Get_Cleaning_Combine_Data) //避免重複下載 
	    	{
		    	bQueryCombineFromEdit=false;
	    		bQueryFromCleaning=false;
	    		queryCleaningCombineData();
	    	}
	    	else
	    	{
	    		SDKLog.c("MainMapD7Activity已經在抓 queryCleaningCombineData  checkStopCombineData::isNeedReloadCleaningCombineData  >>");
	    	}
	    }
	}
	
    /**
     * Runs on the main thread, either directly from didReceiveData or through UPDATE_UI.
     * updateDatPoint comes first, so the load and task flows see new data before the status
     * widgets are redrawn.
     */
    private void UpdateUI() {	
    	updateDatPoint();
	    if(mLEGEEDevice.data_status_water_tank==WATER_TANK_FULL)
	    {
	    	statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_ok);
	    }
	     else if(mLEGEEDevice.data_status_water_tank==WATER_TANK_EMPTY)
	     {
	    	 statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_empty);
	     }	     
	      else if(mLEGEEDevice.data_status_water_tank==WATER_TANK_STUCK)
	     {
	    	 statusWaterTank.setImageResource(R.drawable.map_remind_icon_water_fail);
	     }
	    
	    if(mLEGEEDevice.data_status_trash_can==TRASH_CAN_NORMAL)
	    {
	    	statusTrashCan.setImageResource(R.drawable.map_remind_icon_dustbox_normal);
	    }
	     else if(mLEGEEDevice.data_status_trash_can==TRASH_CAN_FULL)
	     {
	    	 statusTrashCan.setImageResource(R.drawable.map_remind_icon_dustbox_full);
	     }
	     else if(mLEGEEDevice.data_status_trash_can==TRASH_CAN_STUCK)
	   	 {
	    	 statusTrashCan.setImageResource(R.mipmap.map_dust01);
	   	 }
	     else if(mLEGEEDevice.data_status_trash_can==TRASH_CAN_NOHEPA)
	     {
	    	 statusTrashCan.setImageResource(R.mipmap.map_dust04);
	     }
	    
	    if(mLEGEEDevice.data_mode_child_lock==1)
	    {
	    	iv_child_lock.setImageResource(R.drawable.child_lock_locked);
	    }
	    else
	    {
	    	iv_child_lock.setImageResource(R.drawable.child_lock_unlocked);
	    }
	    
	    if(mLEGEEDevice.data_mode_low_cross==1)
	    {
	    	iv_low_cross.setImageResource(R.drawable.low_climbing_on);
	    }
	    else
	    {
	    	iv_low_cross.setImageResource(R.drawable.low_climbing_off);
	    }
	    
	    batteryDisplay.setText(mLEGEEDevice.data_status_battery_level+getString(R.string.battery_unit));
	    String workHour="";
	    // Splits data_status_this_work_hour by 60 and labels the parts with the time_min_unit and
	    // time_sec_unit strings. Example: 125 gives 2 and 5, shown as "2" + time_min_unit + "5" +
	    // time_sec_unit; 45 gives 0, so only "45" + time_sec_unit is shown.
	    int hour=mLEGEEDevice.data_status_this_work_hour/60;
	    if(hour>0)
	    {
	    	workHour=hour+getString(R.string.time_min_unit);
	    }
	    int min=mLEGEEDevice.data_status_this_work_hour%60;
	    workHour+=min+getString(R.string.time_sec_unit);
	    
	    workHourDisplay.setText(workHour);	    
	    
	    workAreaDiaplay.setText(m_app.getScanAreaString(mLEGEEDevice.data_status_mopped_area));
	    // A work state with no case here leaves the previous run status text.
	    switch(mLEGEEDevice.data_status_work_state)
	    {
		    case WORK_STATE_HOMING:
		    	runStatus.setText(m_app.getString("A5-400T14"));
		   	break;		   	
		    case WORK_STATE_STOP:
		    	runStatus.setText(m_app.getString("A5-400T17"));
		    break;	
		    case WORK_STATE_COASTING:
		    	runStatus.setText(m_app.getString("A5-400T12"));
			break;
			case WORK_STATE_SCANNING:
				runStatus.setText(m_app.getString("A5-400T47"));
		    	break;
		    case WORK_STATE_PAUSE:
		    	runStatus.setText(m_app.getString("A5-400T16"));
		    break;
		    case WORK_STATE_DOCKED:
		    	// While docked, a robot status of 1 (ROBOT_STATUS_FULL_CHARGED) selects a
		    	// different text.
		    	if(mLEGEEDevice.data_status_robot_status==1)
	    		{
	    			runStatus.setText(m_app.getString("A5-400T34"));
	    		}
		    	else
		    	{
		    		runStatus.setText(m_app.getString("A5-400T15"));
		    	}
		   	break;
		   	case WORK_STATE_SPOTING:
		   		runStatus.setText(m_app.getString("A5-400T13"));
		   	break;
		   	case WORK_STATE_ALIGNING:
		   		runStatus.setText(m_app.getString("A5-400T10"));
		   	break;
		    case WORK_STATE_REMOTING:
		    	runStatus.setText(m_app.getString("A5-400T18"));
			break;	   
		    case WORK_STATE_CONTINUE_CLEAN:
				runStatus.setText(m_app.getString("A5-400T36"));
		    	break;
		    case WORK_STATE_CHARGING_RECLEAN:
		    	runStatus.setText(m_app.getString("A5-400T48"));
		    	break;
	    }	  	     
	    if(mLEGEEDevice.data_remote_task==TASK_STOP)
	    {    	
	    	stop=true;    	
	    }
	    else	    
	    {
	    	stop=false;
	    }
	    Log.d("Static Map", "data_remote_task=" +mLEGEEDevice.data_remote_task);
	    Log.d("Static Map", "stop=" +stop);
	    
	    updateStatusRobotStatus(mLEGEEDevice.data_status_robot_status);
	    updateMapEditBtn();
	    if(mLEGEEDevice.isVersionUpdate() && isSupportLowCross()){
			iv_low_cross.setVisibility(View.VISIBLE);
		}

	    // The custom-water-off state forces the off icon, whatever data_remote_water says.
	    if(mLEGEEDevice.isCustomWaterOff()){
			btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
		}else {
			if (mLEGEEDevice.data_remote_water) {
				btnWaterRemote.setImageResource(R.drawable.remote_spray_on_n);
			} else {
				btnWaterRemote.setImageResource(R.drawable.remote_spray_off_n);
			}
		}
    }
	
	/**
	 * Runs when the device is ready. The heartbeat stays off until eltadorReadyForNextTask restarts
	 * it. Returning from the wall editor resumes cleaning unless the device is in state 10.
	 */
	@Override
	public void doMainJob()
	{
		stopHeartbeat();
		updateRemotePad();
		boolean bFromEdit=false;    
		bAskForSaveMap=false;
		// The retry counter is shared by all map downloads, and a new main job starts it from
		// zero.
		nGetMapRetry=0;		

		if(m_app.bCleaningWallEditing)
		{
			m_app.bCleaningWallEditing=false;
			bFromEdit=true;    			
			if(mLEGEEDevice.data_status_work_state!=WORK_STATE_CHARGING_RECLEAN)
			{
				processGoBtnEvent();
			}
		}
		if(m_app.bGotoMapEditing)
		{
			m_app.bGotoMapEditing=false;
			bFromEdit=true;    			
		}
		
    	// With wall editing during cleaning, the cleaning combine data is reloaded if needed, or
    	// else the map load chain runs. Otherwise the combine data is reloaded if needed, or else
    	// the chain runs.
    	if(isSupportCleaninEditWall())
	    {
    		bQueryFromCleaning=false;
    		if(bFromEdit)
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
    		else if(isNeedReloadCleaningCombineData())
	    	{
	    		queryCleaningCombineData();
	    	}
	    	else
	    	{
	    		processRobotCleanStatus();
	    	}	    	
	    }
	    else if(isNeedReloadCombineData())
	    {
	    	queryCombineData();
	    }
	    else
	    {
	    	processRobotCleanStatus();
	    }
	}
	
	/**
	 * Sets the status text on every call, but opens a dialog only for codes with an error key, and
	 * only when the code differs from the previous one. Example: STUCK reported twice opens one
	 * dialog, while STUCK, OK, STUCK opens two. LOW_BATTERY and LOW_BATTERY_CHARGING share a
	 * label, but only the charging code opens a dialog.
	 */
	private void updateStatusRobotStatus(int nStateID)
	{
		synchronized(this)
		{
			Log.d("9999", "updateStatusRobotStatus="+nStateID);
			String sID="";
			Boolean bShowDialog=false;
			String sError="";
			switch(nStateID)
			{
			case ROBOT_STATUS_ROBOT_HERE:
				sID="A5-400A19";
				break;
				
			case ROBOT_STATUS_LOW_BATTERY:
				sID="A5-400A20";
				break;
				
			case ROBOT_STATUS_LOW_BATTERY_CHARGING:
				sID="A5-400A20";
				bShowDialog=true;
				sError="A5-400A33";
				break;
				
			case ROBOT_STATUS_STUCK:
				sID="A5-400A21";
				bShowDialog=true;
				sError="A5-401A06";
				break;
				
			case ROBOT_STATUS_EMERGENCY_STOP:
				sID="A5-400A22";
				bShowDialog=true;
				sError="A5-401A06";
				break;
				
			case ROBOT_STATUS_STARTUP_FAIL:
				sID="A5-400A23";
				break;
				
			case ROBOT_STATUS_FACTORY_FAIL:
				sID="A5-400A24";
				break;
				
			case ROBOT_STATUS_HW_FAULT:
				sID="A5-400A25";
				break;
				
			case ROBOT_STATUS_SENSOR_BLINDING:
				sID="A5-400T35";
				bShowDialog=true;
				sError="A5-401A05";
				break;
				
			case ROBOT_STATUS_BUMPER_STUCK:
				sID="A5-400A21";
				bShowDialog=true;
				sError="A5-401A01";
				break;
				
			case ROBOT_STATUS_SIDE_BRUSH_STUCK:
				sID="A5-400A21";
				bShowDialog=true;
				sError="A5-401A02";
				break;	
				
			case ROBOT_STATUS_POSITION_ERROR:
				sID="A5-400T52";				
				break;	
				
			case ROBOT_STATUS_POSITION_ERROR2:
				sID="A5-400A26";				
				break;	
				
			// Shows the current map's name, or an empty text when the map id is 0 or there is no
			// map info object.
			case ROBOT_STATUS_POSITION_SUCCESS:				
				if(m_app.nCurrentMapID==0 || m_app.currentMapInfoObj==null)
				{
					statusRobot.setText("");
				}
				else
				{
					statusRobot.setText(m_app.currentMapInfoObj.sName);
				}
				nLastRobotStatus=nStateID;	
				return;
			
			case ROBOT_STATUS_INSTALL_BOX:
				sID="A8800A15";
				break;						
				
			// Unlisted codes clear the text and are still recorded, so a repeat of an earlier
			// dialog code after them opens the dialog again.
			default:
				statusRobot.setText("");
				nLastRobotStatus=nStateID;
				return;					
			}		
			
			Log.d("9999", "sID="+sID);
			String sStatus=m_app.getString(sID);
			statusRobot.setText(sStatus);
			if(nLastRobotStatus==nStateID)
			{
				return;
			}
			nLastRobotStatus=nStateID;
			if(bShowDialog)
			{
				sRobotStatus=m_app.getString(sError);
				showRobotStatusDialog();
			}
		}		
	}
	
	private String getDeviceName()
	{
	
		return mLEGEEDevice.getName();
	}
	
    @Override
    protected void onResume() 
    {    
    	Log.d(LOGCAT, "6666.onResume:   ********************************************");
    	super.onResume();  
    	  			
    	// Posture batches are ignored until the next load finishes.
    	bInitDone=false;
		// If the map selection flag is set, the map list opens instead of reloading this page.
		if(m_app.bGotoSelectArtea)   
		{
			if(mLEGEEDevice.isLegee7())
			{
				startActivity(new Intent(this, MapListActivity.class));
			}
			else
			{
				startActivity(new Intent(this, D7MapListActivity.class));
			}
		}
		else
		{
	    	// Clearing the cached task and state to -1 makes the next device report rebuild the
	    	// task object. view_state then restarts the page's state machine from the network
	    	// status check.
	    	nCurrentRemoteTask=-1;
	    	nCurrentWorkState=-1;
	    	if(activeEltadorTask!=null)
	    	{
	    		activeEltadorTask=null;
	    	}
	    	view_state=Control_View_State.Check_Device_Network_Status;
			processViewState();				
		}
    }
    
    @Override
    protected void onStop() {
        Log.d(LOGCAT, "6666 .onStop: ********************************************");
        super.onStop();
    }
    
	public void stopTask()
	{
		if(activeEltadorTask!=null)
		{
			activeEltadorTask.stopTask();
			activeEltadorTask=null;
		}
		nCurrentRemoteTask=-1;
    	nCurrentWorkState=-1;
	}
	
    @Override
    protected void onPause() {
        Log.d(LOGCAT, "6666 .onPause: ********************************************");
        super.onPause();
        // The task object is stopped when the page leaves the screen; onResume and the next task
        // report create a new one.
        stopTask();
    }	 

    @Override
    protected void onDestroy() {
        Log.d(LOGCAT, "6666 .onDestroy: ********************************************");
        // The eltador lives in m_app beyond this activity, so its view, handler and listener are
        // detached before destruction.
        if(eltador!=null)
        {
        	eltador.setViewAndHander(null, null);
        	eltador.setListener(null);
        }
        super.onDestroy();
         Runtime.getRuntime().gc();
         System.gc();
    }
    
	private void toastDeviceDisconnectAndExit()
	{
		Toast.makeText(MainMapD7Activity.this, "连接已断开", Toast.LENGTH_SHORT).show();
		finish();
	}    
	
    /**
     * Data is handled only once the first status read has succeeded, or when sn is 100. Parsing by
     * the base class and the UI refresh share lockDataPoint. The refresh runs inline on the main
     * looper and is posted to mHandler from any other thread. The first accepted report calls
     * getStatusFinish.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice mLEGEEDevice, ConcurrentHashMap<String, Object> dataMap, int sn) 
    {
    	if(bGetStatusOK || sn==100)
    	{
    		synchronized (lockDataPoint) 
    		{
    			super.didReceiveData(result, mLEGEEDevice, dataMap, sn);
    			final Looper myLooper = Looper.myLooper();
				if (myLooper == Looper.getMainLooper()) 
		        {    
		            UpdateUI();
		        } 
				else 
		        {
		            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
		        }	
				
				if(bGetStatusOK==false)
				{	
					getStatusFinish();
					
				}    
    		}	
    	}	
    }


	@Override
	public void onBackPressed() {
		Log.d(LOGCAT, "onBackPressed");
		// On the remote page, back returns to the map page instead of leaving.
		if(viewFliper.getDisplayedChild() != 0)
		{
			viewFliper.setDisplayedChild(0);
			return;
		}
		backprocess();
	}

	/**
	 * The shared eltador outlives this activity, so its view, handler and listener are detached
	 * before finishing. Nothing happens while the progress cannot be cancelled.
	 */
	public void backprocess()
	{
        if(isCanCancelProgress())
        {						
        	if(m_app.eltador!=null)
        	{
        		m_app.eltador.setViewAndHander(null, null);
        		m_app.eltador.setListener(null);
        	}
        	stopCheckMainJob();
        	hideProgress();
			// The heartbeat stopped by doMainJob is started again before leaving.
			startHeartbeat();
        	finish();			
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}      

    
	//點擊actionbar 「回」時處理
	@Override
	protected void backMainPage(){
		Log.d(LOGCAT, " backMainPage");
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and removes the
		// activities above it, instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);	
		finish();
	}
	
	
	@Override
	protected void deviceIsReadyForControl() 
	{
		Log.d(LOGCAT, " MainMapD7Activity:deviceIsReadyForControl");
		// The eltador is given the current device before the base class continues.
		eltador.setDevice(mLEGEEDevice);
		super.deviceIsReadyForControl();	
	}
	
	protected void queryStaticMap()
	{
		eltador.doMainJob();		
	}
	
    /**
     * The toolbar is refreshed and the eltador told about the disconnect before the dialog is
     * shown.
     */
    @Override
   protected void processDevicDisconnect()
   {
    	updateUIByDevice();
    	eltador.processDevicDisconnect();
    	showDisconnectDialog(null);
   }    
    
    @Override
    protected void updateUIByDevice()
    {
    	toolbarTitle.setText(mLEGEEDevice.name);
    }
    
    /**
     * Replaces any pending pause timer with a new one-shot timer. After 500 ms the timer thread
     * cancels itself and posts sendPauseCommand to the main looper, so the pause is sent on the UI
     * thread.
     */
    public void startPauseTimer()
    {
    	synchronized(this)
    	{
	    	Log.d(LOGCAT, " startPauseTimer");
	    	if(sendPauseTimer!=null)
	    	{
	    		sendPauseTimer.cancel();
	    		sendPauseTimer=null;
	    		Log.d(LOGCAT, " startPauseTimer !=null");
	    	}
	    	else
	    	{
	    		Log.d(LOGCAT, " startPauseTimer ==null");
	    	}
	    	final Timer pauseTimer=new Timer();
	    	sendPauseTimer=pauseTimer;
	    	TimerTask canelClean=new TimerTask() 
	    	{
				@Override
				public void run() 
				{	
					Log.d(LOGCAT, "startPauseTimer on timeout");
					pauseTimer.cancel();
		            Handler hh=new Handler(Looper.getMainLooper());
		            hh.post(
		                    new Runnable(){
		                        public void run()
		                        {
		                        	sendPauseCommand();
		                        }
		                    });						
				}	    		
			};				
			sendPauseTimer.schedule(canelClean,500);		
    	}
    }    
    
    /**
     * Sends TASK_PAUSE. If a key is already held again (a different key pressed while the pause
     * was pending), its send is scheduled 500 ms later; otherwise nLastDirectionKey is cleared, so
     * the next press of the same key sends a fresh command.
     */
    public void sendPauseCommand()
    {    	
    	Log.d(LOGCAT, " sendPauseCommand");
    	synchronized(this)
    	{    	
	        sendPauseTimer=null;
	        mLEGEEDevice.sendRemoteTaskCommand(TASK_PAUSE);
	        if(nCurrentDirectionKey!=-1)
			{
				Log.d(LOGCAT, " sendPauseCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
				startDirectionTimer();
			}
			else
			{
				nLastDirectionKey=-1;
				Log.d(LOGCAT, " nLastDirectionKey=-1");
			}
	        lastClickTime=System.currentTimeMillis();
    	}
    }
    
    public void cancelPauseTimer()
    {
    	Log.d(LOGCAT, " cancelPauseTimer");
    	synchronized(this)
    	{
	    	if(sendPauseTimer!=null)
	    	{
	    		sendPauseTimer.cancel();
	    		sendPauseTimer=null;
	    	}
    	}
    }
    
    /**
     * Same structure as startPauseTimer: one pending timer at a time, fired once after 500 ms and
     * posted to the main looper.
     */
    public void startDirectionTimer()
    {
    	synchronized(this)
    	{
	    	Log.d(LOGCAT, " startDirectionTimer");
	    	if(sendDirectionTimer!=null)
	    	{
	    		sendDirectionTimer.cancel();
	    		sendDirectionTimer=null;
	    		Log.d(LOGCAT, " startDirectionTimer !=null");
	    	}
	    	else
	    	{
	    		Log.d(LOGCAT, " startDirectionTimer ==null");
	    	}
	    	final Timer directionTimer=new Timer();
	    	sendDirectionTimer=directionTimer;
	    	TimerTask canelClean=new TimerTask() 
	    	{
				@Override
				public void run() 
				{	
					Log.d(LOGCAT, "startPauseTimer on timeout");
					directionTimer.cancel();
		            Handler hh=new Handler(Looper.getMainLooper());
		            hh.post(
		                    new Runnable(){
		                        public void run()
		                        {
		                        	sendDirectionCommand();
		                        }
		                    });						
				}	    		
			};				
			sendDirectionTimer.schedule(canelClean,500);
    	}
    }    
    
    /**
     * Sends the direction only if a key is still held, and marks the press valid so its release
     * starts the pause timer.
     */
    public void sendDirectionCommand()
    {
    	Log.d(LOGCAT, " sendDirectionCommand");
    	synchronized(this)
    	{
    		sendDirectionTimer=null;
			if(nCurrentDirectionKey!=-1)
			{
				Log.d(LOGCAT, " sendDirectionCommand nCurrentDirectionKey = "+nCurrentDirectionKey);
				mLEGEEDevice.sendRemoteTaskCommand(nCurrentDirectionKey);
				bValidDirectionCommand=true;
			}
			lastClickTime=System.currentTimeMillis();
    	}
    }
    
    public void cancelDirectionTimer()
    {
    	Log.d(LOGCAT, " cancelDirectionTimer");
    	synchronized(this)
    	{    	
	    	if(sendDirectionTimer!=null)
	    	{
	    		sendDirectionTimer.cancel();
	    		sendDirectionTimer=null;
	    	}
    	}
    }
    
    /**
     * Direction commands from the remote path go out only for a press that passed the debounce or
     * was marked valid by a timer.
     */
    private void sendRepeatCommand()
    {
		Log.d(LOGCAT, " sendRepeatCommand bValidDirectionCommand="+bValidDirectionCommand);
		if(bValidDirectionCommand)
		{
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
		}
    }
	
	/**
	 * The eltador reports it is ready to save, so the page returns to Init_Done and bHasStaticMap
	 * is cleared.
	 */
	public void eltadorReadyForSave()
	{
		view_state=Control_View_State.Init_Done;	
		Log.d(LOGCAT, " eltadorReadyForSave ");
		eltador.bHasStaticMap=false;	
	}

	/**
	 * The end point of every map load, on success, failure or cache reuse. It marks Init_Done,
	 * restarts the heartbeat, redraws, and shows the hit view only if there is no clean map and
	 * the device is idle. It then compares the cleaning flag captured at load start with the
	 * current one. Example: a zone map load started with bCleaning 0, and a config with 1 arrived
	 * during the load; the mismatch stores the new snapshot and starts a static map load.
	 */
	public void eltadorReadyForNextTask()
	{	
		Log.d(LOGCAT, " eltadorReadyForNextTask ");
		view_state=Control_View_State.Init_Done;
		bInitDone=true;
		hideProgress();
		startHeartbeat();
		eltador.processUpdateDrawView7();
		eltadorUpdateView();
		updateMapEditBtn();
		if(eltador.bHasCleanMap)
		{
			
			hideHitView();
		}
		else if(isDeviceWorking())
		{
			hideHitView();
		}
		else
		{
			showHitView();
		}
			
		
		if(mapInitConfigStart.bCleaning==mapInitConfig.bCleaning)
		{
			eltador.stateFinish();
			if(mapInitConfig.bCleaning==1)
			{
				Log.d(LOGCAT, " 機器正在掃 ");		
				eltadorReadyForDynamic();		
			}		
			else
			{
				Log.d(LOGCAT, " 機器停止, 判斷是否要問User存地圖 ");	
				// The save prompt appears only for a finished clean map that m_app still needs to
				// ask about and whose config asks with value 1 or 2.
				if(eltador.bHasCleanMap)
				{
					if(m_app.isNeedAskUserSave(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp))
					{
						if(mapInitConfig.bAskUserSave==1)
						{
							tvSaveMap.setText(m_app.getString("A5-402A01"));
							eltadorReadyForAsk(mapInitConfig.sTimeStamp);
						}
						else if(mapInitConfig.bAskUserSave==2)
						{
							tvSaveMap.setText(m_app.getString("A5-402A01"));
							eltadorReadyForAsk(mapInitConfig.sTimeStamp);
							
						}		
					}
				}	
				else
				{
					Log.d(LOGCAT, " 沒有清掃完成的地圖,所以不用處理 ");
				}
			}
		}			
		else
		{
			mapInitConfigStart=mapInitConfig;
			processRobotCleanStatus();	
		}
		Log.d(LOGCAT, " eltadorReadyForNextTask >>");	
	}	
	
	/**
	 * Posts the change through mHandler, so it can be called off the UI thread; doHideHitView does
	 * the work.
	 */
	public void hideHitView()
	{
		mHandler.sendEmptyMessage(handler_key.HIDE_HIT_VIEW.ordinal());
	}
	
	public void doHideHitView()
	{
		Log.d(LOGCAT, " doHideHitView = ");
		hitView.setVisibility(View.INVISIBLE);
	}
	
	public void showHitView()
	{
		mHandler.sendEmptyMessage(handler_key.SHOW_HIT_VIEW.ordinal());
	}
	
	public void doShowHitView()
	{
		Log.d(LOGCAT, " doShowHitView = ");
		hitView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Ignores repeats of the current task. Otherwise it stops the old task object and builds one
	 * for the new command. STOP only clears the task, and codes with no case (PAUSE 9 and 11–14)
	 * keep the old object while still being recorded as current. The progress opened for the
	 * command is closed, and the buttons are redrawn to match.
	 */
	public void updateRobotRemoteTask(int nRemoteTask)
	{
    	Log.d(LOGCAT, " updateRobotRemoteTask = "+nRemoteTask);     
    	if(nCurrentRemoteTask==nRemoteTask)
    	{
    		return;
    	}    	
    	Log.d(LOGCAT, " 狀態 updateRobotRemoteTask = "+nRemoteTask);
    
        nCurrentRemoteTask=nRemoteTask;
        switch(nCurrentRemoteTask)
        {        
	     	case TASK_AUTOCLEAN: //一般掃
			case TASK_SPOT: //定點
			case TASK_SCAN:  //平行
	     	{	     		
	     		if(activeEltadorTask!=null)
	     		{
	     			doStopTask();		     			
	     		}
	     		Log.d(LOGCAT, " create AutoCleanTask");
	     		hideHitView();
	     		activeEltadorTask=new AutoCleanTask(nCurrentRemoteTask, mLEGEEDevice.data_status_work_state, eltador);	     		
	     		break;
	     	}
	     	
			case TASK_COAST: //角落
			{
				if(activeEltadorTask!=null)
				{
					doStopTask();
				}
				Log.d(LOGCAT, " create CoastTask");
				hideHitView();
				activeEltadorTask=new CoastTask(nCurrentRemoteTask, mLEGEEDevice.data_status_work_state, eltador);
				break;
			}
	     	   
	     	case TASK_FORWARD: 
	     	case TASK_BACKWARD: 
	     	case TASK_LEFT: 
	     	case TASK_RIGHT: 
	     	{
	     		if(activeEltadorTask!=null)
	     		{
	     			doStopTask();		     			
	     		}
	     		Log.d(LOGCAT, " create Remotetask");
	     		hideHitView();
	     		activeEltadorTask=new Remotetask(nCurrentRemoteTask, mLEGEEDevice.data_status_work_state, eltador);	    
	     		break;
	     	}
	     	
	     	case TASK_HOME: //一般回充
	     	{
	     		if(activeEltadorTask!=null)
	     		{
	     			doStopTask();
	     		}
	     		
	     		Log.d(LOGCAT, " create EltadorTask");
	     		hideHitView();
	     		activeEltadorTask=new HomeTask(nCurrentRemoteTask, mLEGEEDevice.data_status_work_state, eltador);
	     		break;	
	     	}
	     	
	     	case TASK_STOP:
	     	{
	     		if(activeEltadorTask!=null)
	     		{
	     			activeEltadorTask.stopTask();
	     			activeEltadorTask=null;
	     		}
	     		break;
	     	}
	     	
			case TASK_POLISH:  //熨斗
			{
				if(activeEltadorTask!=null)
				{
					doStopTask();
				}
				Log.d(LOGCAT, " create TASK_POLISH");
				hideHitView();
				activeEltadorTask=new PolishTask(nCurrentRemoteTask, mLEGEEDevice.data_status_work_state, eltador);
				break;
			}
			
			case TASK_STRONG:  //沙發
			{
				if(activeEltadorTask!=null)
				{
					doStopTask();
				}
				Log.d(LOGCAT, " create TASK_STRONG");
				hideHitView();
				activeEltadorTask=new StrongTask(nCurrentRemoteTask, mLEGEEDevice.data_status_work_state, eltador);
				break;
			}
     	}  
    
        if(bWaitingRemoteCommand)
        {
        	stopWaitingRemoteTask();        	
        }
    	updateScanButton();
    	updateRemoteScanButton();
    	updateMapEditBtn();
	}	

	
	/**
	 * Requires a non-null activeEltadorTask.
	 */
	public void doStopTask()
	{
		activeEltadorTask.stopTask();
 		activeEltadorTask=null;	 
	}
	
	/**
	 * State 0 (WORK_STATE_ALIGNING) hides the save prompt even when it repeats. Other repeats are
	 * ignored, and a change is forwarded to the active task before the buttons are redrawn.
	 */
	public void updateRobotWorkState(int nState)
	{
    	Log.d(LOGCAT, " updateRobotWorkState data_status_work_state="+nState);     
    	if(nState==0)
    	{
    		hideSaveMapView();
    	}
    	if(nState==nCurrentWorkState)
    	{
    		return;
    	}    
        nCurrentWorkState=nState;    
        
        if(activeEltadorTask!=null)
        {
        	Log.d(LOGCAT, "activeEltadorTask  updateWorkState");	   
        	activeEltadorTask.updateWorkState(nCurrentWorkState);
        }
        else
        {
        	Log.d(LOGCAT, " activeEltadorTask == null 等於沒create task ");	   
        }
        updateScanButton();
        updateRemoteScanButton();
	}	
	
	/**
	 * The button of the running task shows the stop icon unless that task is paused. With no task,
	 * both buttons return to their normal icons only after a STOP report.
	 */
	private void updateScanButton()
	{
		Log.d(LOGCAT, " updateScanButton");	 
		if(activeEltadorTask!=null)
		{
			Log.d(LOGCAT, "activeEltadorTask  updateScanButton");	   
			if(activeEltadorTask.isAutoScanTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);					
				}
				else
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}
				btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
			}
			else if(activeEltadorTask.isHomeTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);					
				}
				else
				{
					btnHome.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}
				btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
			}
			else
			{
				btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);
			}
		}
		else
		{
			Log.d(LOGCAT, " updateScanButton activeEltadorTask == null 等於沒create task ");	   
			if(nCurrentRemoteTask==TASK_STOP)
			{
				btnHome.setImageResource(R.drawable.remote_pad_icon_normal_home);	
    			btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
			}
		}
	}
	
	/**
	 * All remote icons are first reset to their defaults, and then only the active task's button
	 * gets the stop icon while it runs; some branches also update the map page Go button.
	 */
	private void updateRemoteScanButton()
	{
		Log.d(LOGCAT, " updateRemoteScanButton");	 
		btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);					
		btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
		btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
		btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
		if(activeEltadorTask!=null)
		{
			Log.d(LOGCAT, "activeEltadorTask  updateScanButton");	   
			if(activeEltadorTask.isAutoScanTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);					
				}
				else
				{
					btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}
				btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);					
				btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
				btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
			}
			else if(activeEltadorTask.isParallelScanTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);					
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
				}
				else
				{
					btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}		
				btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
				btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
			}
			else if(activeEltadorTask.isSpotTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);					
				}
				else
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}	
				btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);					
				btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
				btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
			}
			else if(activeEltadorTask.isHomeTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);					
				}
				else
				{
					btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}
				btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);					
				btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
				btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
			}			
			else if(activeEltadorTask.isCoastTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);	
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);					
				}
				else
				{
					btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}	
				btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);					
				btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);	
				btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
			}
			else if(activeEltadorTask.isPolishTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);					
				}
				else
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}
				btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
				btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
				btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
				btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
			}
			else if(activeEltadorTask.isStrongTask())
			{
				if(activeEltadorTask.isPause())
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_auto);
				}
				else
				{
					btnGo.setImageResource(R.drawable.remote_pad_icon_normal_stop_1);
				}
				btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
				btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
				btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
				btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
			}
		}
		else
		{
			Log.d(LOGCAT, " updateScanButton activeEltadorTask == null 等於沒create task ");	
			if(nCurrentRemoteTask==TASK_STOP)
			{
				btnParallelRemote.setImageResource(R.drawable.remote_pad_icon_normal_parallel);
				btnCoastRemote.setImageResource(R.drawable.remote_pad_icon_normal_coast);
				btnHomeRemote.setImageResource(R.drawable.remote_pad_icon_normal_home);
				btnGoRemote.setImageResource(R.drawable.remote_pad_icon_normal_auto);
			}
		}
	}
	/**
	 * A progress opens only for AUTOCLEAN, SCAN, COAST, SPOT, HOME, PAUSE and STOP. Direction,
	 * POLISH and STRONG commands are sent without waiting.
	 */
	public void startWaitingRemoteTask(int mRemoteCommand)
	{
		bWaitingRemoteCommand=false;
		if(mRemoteCommand==TASK_AUTOCLEAN ||
			mRemoteCommand==TASK_SCAN ||
			mRemoteCommand==TASK_COAST ||
			mRemoteCommand==TASK_SPOT ||
			mRemoteCommand==TASK_HOME ||
			mRemoteCommand==TASK_PAUSE ||
			 mRemoteCommand==TASK_STOP )
		{
			bWaitingRemoteCommand=true;
		}
		if(bWaitingRemoteCommand)
		{
			showProgress("Send remoteCommand", 2);
		}
	}
	public void stopWaitingRemoteTask()
	{		
		hideProgress();
	}
	
	/**
	 * Drops the task object and the eltador state and resets both caches to -1, so the task is
	 * rebuilt when the device returns.
	 */
	@Override
	public void eltadorDisconnectProces() // 關閉huoboot 相關功能
	{
		if(activeEltadorTask!=null)
		{
			activeEltadorTask.stopTask();
			activeEltadorTask=null;
		}
    	eltador.initEltadorState();		
		nCurrentRemoteTask=-1;
    	nCurrentWorkState=-1;
	} 
	
	/**
	 * Moves view_state to the load step the eltador is in, so timeout and retry handling act on
	 * the right step; other eltador states keep view_state.
	 */
	public void showProgressEltador(String sMsg, int nTimeout) // 顯示progress bar
	{
		Log.d(LOGCAT, " MainMapD7Activity:showProgress "+sMsg);
		switch(eltador.eltadorTaskState)
		{	
			case 10: // loading static map data
				view_state=Control_View_State.Get_Static_Map_Data;
			break;	
			case 9: // querying static map config
				view_state=Control_View_State.Quary_Static_Map;
				break;
		}			
		showProgress(sMsg, nTimeout);		
	}
	
	public void eltadorUpdateView()
	{
		Log.d(LOGCAT, " MainMapD7Activity:eltadorUpdateView ");
		mHandler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
	}
	
	/**
	 * Only the first online report posts a pad refresh; later calls return early.
	 */
	@Override
	public void phoneOnline()
	{
		if(bPhoneOnline==true)
		{
			return;
		}
		bPhoneOnline=true;	
		mHandler.sendEmptyMessage(handler_key.UPDATE_REMOTE_PAD.ordinal());
	}
	
	/**
	 * Redraws only while the remote page is visible and no key is held. The backward button
	 * follows the LAN state.
	 */
	public void updateRemotePad()
	{
		if(viewFliper.getDisplayedChild() != 1)
		{
			return;
		}
		if(bRepeatCommand == false)
		{
			boolean bOnline=mLEGEEDevice.isLAN();			
			if(bOnline)
			{
				changeRemotePadImage(R.drawable.remote_pad_n);    					
			}
			else
			{
				changeRemotePadImage(R.drawable.remote_pad_n);    					
			}	
			btnBackwardRemote.setEnabled(bOnline);
		}		
	}
	
	public void eltadorReadyForDynamic()
	{	
		Log.d(LOGCAT, " eltadorReadyForDynamic ");	
	}

	//************************需要使用者詢問**************************//
	public void askDynamicUpdateDone()
	{		
		Log.d(LOGCAT, " askDynamicUpdateDone ");			
	}
	
	/**
	 * Ends the load at Init_Done and swaps the hit view for the save prompt; the timestamp is not
	 * used here.
	 */
	public void eltadorReadyForAsk(String timeStamp) // 處理user 要存點圖
	{	
		view_state=Control_View_State.Init_Done;	
		updateMapEditBtn();
		Log.d(LOGCAT, " eltadorReadyForAsk ");
		hideHitView();
		showAskSaveView();	
	}


	
	//*************************要詢問的對話方塊*********************//
	public void addAllMapData(byte[] cmd)
	{
		Log.d(LOGCAT, " addAllMapData ");
		hideProgress();
		int nCommand0=cmd[0]&0xff;
		int nCommand1=cmd[1]&0xff;
		if(nCommand0==134 && nCommand1==153)
		{								
			m_app.processMapInfo(mLEGEEDevice.getMacAddress(), cmd);
			if(bAskForSaveMap)
			{
				showMapSelectPage();	    			
			}   		
		}   			
	}

	/**
	 * Routes combine data by view_state: a pending cleaning combine download takes it, and in any
	 * state other than Get_Combine_Data it is dropped. After processing, a query made during
	 * cleaning only marks Init_Done. A query from the stop or load path moves on to the cleaning
	 * combine data or the map chain. A query after a save records the timestamp and finishes.
	 */
	public void addCombineData(byte[] cmd)
	{
		Log.d(LOGCAT, " mainmap7-addCombineData ");
		 if(view_state==Control_View_State.Get_Cleaning_Combine_Data)
		 {
			 Log.d(LOGCAT, " view_state==Control_View_State.Get_Cleaning_Combine_Data" );
			 addCleaningCombineData(cmd);
			 return;
		 }
		 else if(view_state!=Control_View_State.Get_Combine_Data)
		 {
			 Log.d(LOGCAT, " view_state!=Control_View_State.Get_Combine_Data" );
			 return;
		 }		
		processCombineData(cmd);
		hideProgress();
		if(isSupportFullLocation() && bQueryFromCleaning)
		{
			bQueryFromCleaning=false;
			view_state=Control_View_State.Init_Done;
			return;
		}
		if(bQueryCombineFromEdit==false)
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
				// m_app.currentMapInfoObj must be set here, because its timestamp is copied and
				// also saved under the device MAC.
				if(m_app.currentMapObj!=null)
				{
					m_app.currentMapObj.sTimeStamp=m_app.currentMapInfoObj.sTimeStamp;
				}
				m_app.saveCurrentMapTimeStamp(mLEGEEDevice.macAddress, m_app.currentMapInfoObj.sTimeStamp);					
			}
			bQueryCombineFromEdit=false;
			eltadorReadyForNextTask();
		}
	}
	
	/**
	 * After processing, a query made during cleaning only marks Init_Done; otherwise the map load
	 * chain runs.
	 */
	public void addCleaningCombineData(byte[] cmd)
	{
		Log.d(LOGCAT, " mainmap7-addCleaningCombineData ");
		processCleaningCombineData(cmd);
		hideProgress();
		if(isSupportFullLocation() && bQueryFromCleaning)
		{
			bQueryFromCleaning=false;
			view_state=Control_View_State.Init_Done;
			return;
		}		
		processRobotCleanStatus();	
	}
	
	/**
	 * view_state is set first, so dynamic map data is ignored while the static map loads. A stream
	 * already started is reused: it finishes at once if complete, or else it is polled; otherwise
	 * a new stream is started and polled.
	 */
	public void startGetMap()
	{
		SDKLog.c("MainMapD7ActivityLEGEED7 MainMap::startGetMap");
		view_state=Control_View_State.Get_Static_Map_Data;				
		if(mLEGEEDevice.bStartGetMap)
		{
			if(mLEGEEDevice.isGetStaticMapFinish())
			{
				getStaticMapFinish();
			}
			else
			{
				bWaitingStaticMap=true;
				startWaitingMap();
			}
		}
		else
		{
			
			mLEGEEDevice.startGetMap();
			bWaitingStaticMap=true;
			startWaitingMap();			
		}		
	}
	
	public void getStaticMapFinish()
	{
		Log.d(LOGCAT, "LEGEED7 MainMap::getStaticMapFinish");
		eltadorReadyForNextTask();
		checkUpdateCombineData();
	}
	
	/**
	 * Shows a cancellable progress with 30000 and starts the periodic checkMainJob polling.
	 */
	public void startWaitingMap()
	{
		Log.d(LOGCAT, "LEGEED7 MainMap::startWaitingMap");
		showCancelProgressText("Loading...",30000);
		startCheckMainJob();	
	}
	
	/**
	 * bWaitingStaticMap selects which finish flag is polled. Polling stops before the finish
	 * handler runs, so the handler runs once.
	 */
	@Override
	public void checkMainJob()
	{
		Log.d(LOGCAT, "LEGEED7 MainMap::checkMainJob");
		if(bWaitingStaticMap)
		{
			if(mLEGEEDevice.isGetStaticMapFinish())
			{	
				Log.d(LOGCAT, "D7 MainMap::self.mLEGEEDevice isGetStaticMapFinish]");
				stopCheckMainJob();
				getStaticMapFinish();
			}
		}
		else
		{
			if(mLEGEEDevice.isGetZoneMapFinish())
			{
				Log.d(LOGCAT, "送 D7 MainMap::self.mLEGEEDevice isGetZoneMapFinish]");
				stopCheckMainJob();
				getZoneMapFinish();
			}
		}
	}
	
	/**
	 * eltadorReadyForNextTask runs before the failure message and the combine check, so the page
	 * leaves the loading state even when the zone map failed.
	 */
	public void getZoneMapFinish()
	{
		// The zone map failure message shows only when the device reports the zone map as not OK.
		Log.d(LOGCAT, "LEGEED7 MainMap::getZoneMapFinish");
		eltadorReadyForNextTask();
		if(mLEGEEDevice.isGetZoneMapOk()==false)
		{
			 getMapFail();
		}
		checkStopCombineData();
	}
		
	/**
	 * A zone map stream already started is reused like in startGetMap. Otherwise, if m_app's last
	 * zone map timestamp matches the snapshot and the cached data loads, the map is drawn with no
	 * download. Only then is a request sent, with the timestamp stored on the device.
	 */
	public void startGetZoneMap()
	{
		view_state=Control_View_State.Get_Zone_Map_Data;		
		if(mLEGEEDevice.bStartGetZoneMap)
		{
			if(mLEGEEDevice.isGetZoneMapFinish())
			{
				getZoneMapFinish();
			}
			else
			{
				bWaitingStaticMap=false;
				startWaitingMap();
			}
		}
		else
		{			
			if(m_app.isSameLastZoneMap(mLEGEEDevice.macAddress, mapInitConfigStart.sTimeStamp))
			{			
				if(eltador.loadLastZoneMapData(mLEGEEDevice.macAddress)) // 直接劃地圖
				{
					Log.d(LOGCAT, " loadLastZoneMapData ,不需要下載");
					eltadorReadyForNextTask();
					return;
				}
			}

			// Stored in a field because addZoneMapData passes the same id to the eltador.
			nAskZoneMapID=104;
			mLEGEEDevice.sZoneMapTimeStamp=mapInitConfigStart.sTimeStamp;
			mLEGEEDevice.startGetZoneMap(nAskZoneMapID);
			bWaitingStaticMap=false;
			startWaitingMap();				
		}		
	}	

	/**
	 * Chooses the map download for the current cleaning flag: static map while cleaning, zone map
	 * when stopped with a saved map, or nothing. mapInitConfigStart is the snapshot that
	 * eltadorReadyForNextTask compares against, to see whether cleaning started or stopped during
	 * the load.
	 */
	public void processRobotCleanStatus()
	{
		SDKLog.c("MainMapD7Activity processRobotCleanStatus 處理需要下載的地圖");

		// The map is cleared only when no stream is running, so a download in progress keeps its
		// map.
		if(mLEGEEDevice.bStartGetMap==false && mLEGEEDevice.bStartGetZoneMap==false)
		{
			eltador.clearMap();
			eltadorUpdateView();
		}
		
        final Looper myLooper = Looper.myLooper();
        if (myLooper == Looper.getMainLooper()) 
        {
            Log.d(LOGCAT, "Main thread");
        } 
		else 
        {
            Log.d(LOGCAT, "not Main thread");
        }
		Log.d(LOGCAT, " processRobotCleanStatus >>");	
		// This snapshot is what eltadorReadyForNextTask compares with mapInitConfig when the load
		// ends.
		mapInitConfigStart=mapInitConfig;
		if(mapInitConfigStart.bCleaning==1)
		{
			SDKLog.c("MainMapD7Activity333333 清掃中,取得靜態地圖");
			nGetMapRetry=0;
			startGetMap();
		}
		else
		{
			SDKLog.c("MainMapD7Activity 停止狀態");
			if(mapInitConfigStart.bMapExist >0)
			{
				Log.d(LOGCAT, " 停止狀態->有地圖");
				startGetZoneMap();
			}
			else
			{
				SDKLog.c("MainMapD7Activity 停止狀態->無地圖,不需要下載");
				eltadorReadyForNextTask();
			}
		}
	}
	
	public void queryCurrentMap()
	{
		askCurrentMapData();
	}
	
	/**
	 * Applies the current map only in its load state. nGetMapRetry grows before the check, so
	 * failures 1–3 ask again and the fourth failure gives up.
	 */
	public void addCurrentMapData(byte[] cmd)
	{
		Log.d(LOGCAT, " addCurrentMapData>>");
		if(view_state==Control_View_State.Get_Current_Map_Data)
		{
			boolean bOK=eltador.addZoneMapData7(cmd, m_app.nCurrentMapID);
			if (bOK)
			{
				Log.d(LOGCAT, " addCurrentMapData<<");
				getCurrentMapSuccess();
			}
			else
			{
				nGetMapRetry++;
				if(nGetMapRetry>3)
				{
					Log.d(LOGCAT, " 取得當前地圖資料失敗3次 ");
					getCurrentMapError();
				}	
				else
				{
					queryCurrentMap();
				}
			}
		}
	}
	
	/**
	 * Applies zone map data only in the zone map state. On success it stores the shift index and
	 * saves the config timestamp, so startGetZoneMap can later use the cache. Failures retry like
	 * addCurrentMapData: three more asks, then a blank map.
	 */
	public void addZoneMapData(byte[] cmd)
	{
		Log.d(LOGCAT, " addZoneMapData>>");
		if(view_state==Control_View_State.Get_Zone_Map_Data)
		{
			boolean bOK=eltador.addZoneMapData7(cmd, nAskZoneMapID);
			if (bOK)
			{
				Log.d(LOGCAT, " addZoneMapData<<");
				nMapShiftIndex=eltador.nMapShiftIndex;				
				m_app.saveLastZoneMapTimeStamp(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp);				 
				getZoneMapSuccess();
			}
			else
			{
				nGetMapRetry++;
				if(nGetMapRetry>3)
				{
					Log.d(LOGCAT, " 取得清掃地圖資料失敗3次 ");
					getZoneMapError();
				}	
				else
				{
					askZoneMapData();
				}
			}
		}
	}
	
	/**
	 * The blank map is drawn and the load finished before the failure message, so the page leaves
	 * the loading state.
	 */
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
	
	
	/**
	 * A config read without error but without a static map counts as an error at once. On success
	 * the retry counter restarts for the data request; parse failures retry the config up to three
	 * times.
	 */
	public void addStaticMapConfigData(byte[] cmd)
	{
		Log.d(LOGCAT, "取得 靜態地圖config addStaticMapConfigData");
		if(view_state==Control_View_State.Quary_Static_Map)
		{
			boolean bOK=eltador.addStaticMapConfigData7(cmd);
			if (bOK)
			{
				if(eltador.bHasStaticMap)
				{
					nGetMapRetry=0;
					askStaticMapData();
				}
				else
				{
					getStaticMapError();
				}					
			}
			else
			{
				nGetMapRetry++;
				if(nGetMapRetry>3)
				{
					Log.d(LOGCAT, " 取得靜態地圖config失敗3次 ");
					getStaticMapError();
				}	
				else
				{
					queryStaticMapConfig();
				}
			}
		}
	}
	
	/**
	 * Applies static map data only in its load state; three failures re-ask, and the fourth ends
	 * in getStaticMapError.
	 */
	public void addStaticMapData(byte[] cmd)
	{
		Log.d(LOGCAT, " 處理靜態地圖資料addStaticMapData ");
		if(view_state==Control_View_State.Get_Static_Map_Data)
		{
			boolean bOK=eltador.addStaticMapData7(cmd);
			if (bOK)
			{
				getStaticMapSuccess();
			}
			else
			{
				nGetMapRetry++;
				if(nGetMapRetry>3)
				{
					Log.d(LOGCAT, " 取得靜態地圖資料失敗3次 ");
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
		Log.d(LOGCAT, " getStaticMapError ");
		eltador.setStaticBlank();
		eltadorReadyForNextTask();
		getMapFail();
	}
	
	public void getCurrentMapError()
	{
	}
	
	public void getCurrentMapSuccess()
	{
	}
	
	public void getStaticMapSuccess()
	{
		Log.d(LOGCAT, " getStaticMapSuccess ");
		eltadorReadyForNextTask();
	}
	
	/**
	 * The stream service is restarted, then the request for the current view_state is sent again;
	 * any other state sends nothing.
	 */
	@Override
	public void retryGetMapAction()
	{
		Log.d(LOGCAT, " 重試取得地圖相關動作");			   
		((LEGEE7)mLEGEEDevice).stopStraemService();
		((LEGEE7)mLEGEEDevice).startStraemService();
		switch(view_state)
		{
			case Quary_Static_Map:
				queryStaticMapConfig();
			break;
			
			case Get_Static_Map_Data:
				askStaticMapData();
			break;
			
			case Get_Zone_Map_Data:
				askZoneMapData();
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
    
    /**
     * The session check runs first and may end handling. The cases compare view_state.ordinal(),
     * so they depend on the order of the view state enum. Each timeout in those states counts
     * toward nMaxRetryCount: with a limit of 3, timeouts 1–3 retry and the fourth falls to the
     * base handling.
     */
    @Override
    public void doProcessJobTimeout()
    {
    	Log.d(LOGCAT, " MainMapD7Activity:doProcessJobTimeout view_state="+view_state);    	
        hideProgress();    
        if(checkSessionAndBackLogin())
        {
        	return;
        }
        switch(view_state.ordinal())
        {
        	// map loading states are retried before giving up
        	case 14:
        	case 15:
        	case 16:
        	case 17:
        	case 18:
        	case 19:
        	case 24:
        		nGetMapRetry++;
				if(nGetMapRetry>nMaxRetryCount)
				{
					super.doProcessJobTimeout();
				}
				else
				{
					getMapRetry();
				}
        	break;
        	
        	default:
        		super.doProcessJobTimeout();
        		break;
        }
    }
    
    /**
     * Copies m_app's maps and adds the first empty slot last, then preselects the last row, which
     * is the empty slot when there is one. The list must not be empty, or get(-1) throws. A row
     * tap is debounced against lastClickTime with 1000 ms, stores the chosen entry and posts
     * SHOW_SAVE_MAP_OK.
     */
    public void showMapSelectPage() 
    {
    	mapInfoList.clear();
    	for(MapInfoObj obj:m_app.mapInfoList)
    	{
    		mapInfoList.add(obj);
    	}   	
    	if(m_app.mapInfoNullList.size()>0)
    	{
    		mapInfoList.add(m_app.mapInfoNullList.get(0));
    	}
    	int nSelectIndex=mapInfoList.size()-1; 
    	mapInfoObj=mapInfoList.get(nSelectIndex);
    	final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.map_select_page);

        WindowManager.LayoutParams lp =  window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);        
        mapList = (ListView)window.findViewById(R.id.list_map);  
        mapListAdapter = new MapListAdapter(this);
        mapList.setAdapter(mapListAdapter);
        mapListAdapter.notifyDataSetChanged();
        mapList.setItemChecked(nSelectIndex, true);
        mapList.setDivider(new ColorDrawable(0xffcccccc));
        mapList.setDividerHeight(1); 

		mapList.setOnItemClickListener(new ListView.OnItemClickListener() 
		{
	        public void onItemClick(AdapterView parent, View view, int nIndex, long id) 
	        {
				long current=System.currentTimeMillis();
				long secondsInMilli=1000;
				
				if ((current-lastClickTime) > secondsInMilli)
				{
					lastClickTime = current;
					Log.d(LOGCAT, "perform click!!!");
					dialog.dismiss();
					mapInfoObj=mapInfoList.get(nIndex);
					mHandler.sendEmptyMessage(handler_key.SHOW_SAVE_MAP_OK.ordinal());	
		
				}				
	        }
		});   
		TextView tvMenuTitle=(TextView)window.findViewById(R.id.tvTitle);  
		tvMenuTitle.setText(m_app.getString("A5-400A43"));	
		LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
		llNo.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View view)   {
				
				dialog.dismiss();				
			}
		});
    } 
    
	/**
	 * Proposes an unused name from m_app. An empty name, or one already used for this device,
	 * shows a message and keeps the dialog open; otherwise the map is saved into the chosen slot.
	 */
	public void showRename() 
    {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout);

        WindowManager.LayoutParams lp =  window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);

        window.setBackgroundDrawableResource(android.R.color.transparent);        
        TextView tvName = (TextView)window.findViewById(R.id.tvName);       
        final TextView tvMsg = (TextView)window.findViewById(R.id.tvMsg);
        final EditText nameText = (EditText)window.findViewById(R.id.name_edit);
        tvName.setText(m_app.getString("A5-300A40"));
        nameText.setText(m_app.getNoneUseMapName());
		LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
		LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
		
		llNo.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View view)   {
				
				dialog.cancel();				
			}
		});
		
		llSure.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View view)   {	
									
				String sMapName=nameText.getText().toString();					
				if(sMapName.length()==0){
					tvMsg.setText(m_app.getString("A5-300A47"));
					return;
				}
				if(m_app.isNameExist(sMapName, mLEGEEDevice.getMacAddress()))
				{
					tvMsg.setVisibility(View.VISIBLE);
					tvMsg.setText( m_app.getString("A607A04"));
					return;
				}
				
				if(dialog.isShowing())
				{
					dialog.cancel();
				}
				saveMap(sMapName, mapInfoObj);
			}
		});	 
    } 
	
	/**
	 * Fills an 84-byte command. Bytes 0 and 1 are a fixed header, byte 2 is the map id cut to one
	 * byte, byte 3 is the operation, and bytes 4–83 hold the name. Example: a chosen id of 2 while
	 * the current id is 2 gives byte 3 = 1 and sets bSaveCurrentMap, so the reply copies the zone
	 * map into the current map.
	 */
	public void saveMap(String sMapName, MapInfoObj obj) 
	{
		byte[] bytes=new byte[84];
		Arrays.fill(bytes, (byte) 0);
		bytes[0]= (byte) 0x87;
		bytes[1]= (byte) 0x99;
		bytes[2]= (byte) obj.nMapID;//MapId
		if(m_app.mapInfoList.size()==0||obj.nMapID==m_app.nCurrentMapID)//0 create map 1 replace map
		{
			bytes[3]=(byte) 1;
		}
		else
		{
			bytes[3]=(byte) 0;
		}
			
		if(bytes[3]==1)
		{
			bSaveCurrentMap=true;
		}
		else
		{
			bSaveCurrentMap=false;
		}
		
		try 
		{
			// The UTF-8 name is cut to 80 bytes (offsets 4–83).
			// Example: a 10-character ASCII name fills bytes 4–13, and 14–83 stay 0.
			byte[] bValue=sMapName.getBytes("UTF-8"); 
			System.arraycopy(bValue, 0, bytes, 4, Math.min(bValue.length, bytes.length-4));	
			
			Log.d(LOGCAT, " saveMap");
			showProgress("saveMap,請稍候...", 10000);
			// Sent as a hex string, and saveeMapUpdate handles the reply.
			mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(bytes));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}    		
	}
		
	/**
	 * An existing map is overwritten only after a confirmation, while an empty slot goes straight
	 * on to naming.
	 */
	public void onSaveMapOK()
	{
		if(mapInfoObj.bMapExist==1)
		{	
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm);
	
			WindowManager.LayoutParams lp =  window.getAttributes();
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			window.setAttributes(lp);
	
			window.setBackgroundDrawableResource(android.R.color.transparent);        
	        TextView tvName = (TextView)window.findViewById(R.id.tvTitle);
			tvName.setText("");	   
			TextView tvMsg = (TextView)window.findViewById(R.id.err_message);
			tvMsg.setText(m_app.getString("A5-400T50"));	
			LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
			LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
		
			llNo.setOnClickListener(new View.OnClickListener()  
			{
				public void onClick(View view)   {
					dialog.dismiss();				
				}
			});
		
			llSure.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.dismiss();
					doSaveMapOK();

				}
			});
		}
		else
		{
			doSaveMapOK();
		}		
    }

	
	/**
	 * An existing map keeps its name; an empty slot asks for one first.
	 */
	public void doSaveMapOK()
	{
		if(mapInfoObj.bMapExist==1)
		{
			saveMap(mapInfoObj.sName, mapInfoObj);
		}
		else
		{
			showRename();
		}
	}
	
	/**
	 * Reads the reply from mLEGEEDevice.data_user_command and not from the argument. Byte 2 equal
	 * to 1 means success. Byte 3 equal to 3, the operation notSaveCleanMap sends, only sets the
	 * local cleaning flag to 1. Otherwise the zone map is copied if the current map was replaced,
	 * and the combine data is reloaded.
	 */
	public void saveeMapUpdate(byte[] data)
	{
		Log.d(LOGCAT, " saveeMapUpdate ");
		hideProgress();
		if(mLEGEEDevice.data_user_command[2]==1)
		{
			Log.d(LOGCAT, "Save map Success");
			if(mLEGEEDevice.data_user_command[3]==3)
			{
				mapInitConfig.bCleaning=1;
				Log.d(LOGCAT, "Not Save Clean Success");	    				
			}
			else
			{
				if(bSaveCurrentMap)
				{
					eltador.copyZoneMapToCurrentMap();
				}
				// bQueryCombineFromEdit makes addCombineData save the timestamp and finish with
				// eltadorReadyForNextTask, instead of reloading the cleaning map.
				bQueryCombineFromEdit=true;
				bQueryFromCleaning=false;
				queryCombineData();
			}			
		}
		else
		{
			Log.d(LOGCAT, "Save map error");
		}
	}

	
	/**
	 * Confirming resumes cleaning first, unless the task is paused or the state is
	 * CHARGING_RECLEAN, and then opens the wall editor.
	 */
	public void askForEditingWall()
	{
		final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm);

		WindowManager.LayoutParams lp =  window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);

		window.setBackgroundDrawableResource(android.R.color.transparent);        
        TextView tvName = (TextView)window.findViewById(R.id.tvTitle);
		tvName.setText("");	   
		TextView tvMsg = (TextView)window.findViewById(R.id.err_message);
		tvMsg.setText(m_app.getString("A5-4-301T03"));
		LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
		LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
	
		llNo.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View view)   {
				dialog.dismiss();				
			}
		});
	
		llSure.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();	
				if(mLEGEEDevice.isTaskPause()==false && mLEGEEDevice.data_status_work_state!=WORK_STATE_CHARGING_RECLEAN)
				{
					processGoBtnEvent();
				}
	
				showWallEditPage();	    		

			}
		});	 
	}
	
	/**
	 * The editor gets clones of the map, robot and station objects, plus the shift, through m_app.
	 * bCleaningWallEditing tells doMainJob, on return, that the page came back from the editor.
	 */
	public void showWallEditPage()
	{
		m_app.mapObjCleaning=eltador.mapObj.cloneMapObj();
		m_app.robotObjCleaning=eltador.robotObj.cloneObj();
		m_app.stationObjCleaning=eltador.stationObj.cloneObj();		
		mLEGEEDevice.bDevicePaused=false;		
		m_app.bUseCurrentMapEditing=false;		
		m_app.bCleaningWallEditing=true;	
		m_app.nMapShiftX=eltador.nMapShiftX;
		m_app.nMapShiftY=eltador.nMapShiftY;	
		if(mLEGEEDevice.isLegee7())
		{
			startActivity(new Intent(this, MapWallCleaningActivity.class));
		}
		else
		{
			startActivity(new Intent(this, D7MapWallCleaningActivity.class));
		}
	}
	
	/**
	 * With wall editing supported and a task not stopped, the user is asked about wall editing. A
	 * running task blocks editing with a message. Otherwise the map list opens, and
	 * bGotoMapEditing is left for doMainJob.
	 */
	public void processMapEditBtnEvent()
	{
		if(isSupportCleaninEditWall() && mLEGEEDevice.isTaskStop()==false)
	    {
			askForEditingWall();
			return;
	    }
		if(mLEGEEDevice.isTaskRuning())
		{			
			showMessage(m_app.getString("A5-4-300T06"));
			return;
		}	
		else
		{
			m_app.bGotoMapEditing=true;
			if(mLEGEEDevice.isLegee7())
			{
				startActivity(new Intent(this, MapListActivity.class));
			}
			else
			{
				startActivity(new Intent(this, D7MapListActivity.class));
			}
		}
	}
	
	/**
	 * Enabled in two cases: wall editing during cleaning while not going home, or saved maps with
	 * cleaning off and the device idle. Example: a null list, an empty list or a cleaning flag
	 * other than 0 disables it when the first case does not apply.
	 */
	public void updateMapEditBtn()
	{
		if(isSupportCleaninEditWall() && mapInitConfig.bCleaning==1 && mLEGEEDevice.isTaskGoHome()==false)
		{
			btnCleanMode.setImageResource(R.drawable.remote_edit_n);
			btnCleanMode.setEnabled(true);
		}
		else if(m_app.mapInfoList==null)
		{
			btnCleanMode.setImageResource(R.drawable.remote_edit_d);
			btnCleanMode.setEnabled(false);
		}
		else if(m_app.mapInfoList.size()<=0 || mapInitConfig.bCleaning!=0)
		{
			btnCleanMode.setImageResource(R.drawable.remote_edit_d);
			btnCleanMode.setEnabled(false);
		}
		else
		{
			if(isDeviceWorking())
			{
				btnCleanMode.setImageResource(R.drawable.remote_edit_d);
				btnCleanMode.setEnabled(false);	
			}
			else
			{
				btnCleanMode.setImageResource(R.drawable.remote_edit_n);
				btnCleanMode.setEnabled(true);
			}			
		}
	} 

	/**
	 * The first config initialises the map objects. Later configs restart the map load only after
	 * Init_Done and only when the cleaning flag flips. During a load they just replace
	 * mapInitConfig, and eltadorReadyForNextTask detects the change.
	 */
	public void addConfigData(byte[] data)
	{
		Log.d(LOGCAT, " addConfigData()=>>");
		// The config is parsed on every call, even when it only replaces mapInitConfig.
		MapInitConfig  newMapInitConfig=new MapInitConfig(data);
		if(bSetMapConfig==false)
		{
			mapInitConfig=newMapInitConfig;
			bSetMapConfig=true;
			eltador.setMapConfig(mapInitConfig);
			eltador.addConfigData7(data);
			eltador.createMapObj7NoDocker();
		}
		else
		{
			eltador.addConfigData7(data);
			if(view_state==Control_View_State.Init_Done)
			{
				if(mapInitConfig.bCleaning!=newMapInitConfig.bCleaning)
				{
					Log.d(LOGCAT, "1000000 processRobotCleanStatus  mapInitConfig.bCleaning="+mapInitConfig.bCleaning+"newMapInitConfig.bCleaning="+newMapInitConfig.bCleaning);
					mapInitConfig=newMapInitConfig;
					processRobotCleanStatus();					
				}
				else
				{
					mapInitConfig=newMapInitConfig;
				}
			}
			else
			{
				mapInitConfig=newMapInitConfig;
			}
		}	
		// The save prompt is hidden while cleaning and when the config does not ask to save.
		if(mapInitConfig.bCleaning==1)
		{
			hideSaveMapView();			
		}
		else if(mapInitConfig.bAskUserSave==0)
		{
			hideSaveMapView();			
		}
		// Once cleaning starts, any open robot status dialog is closed and released.
		if(mapInitConfig.bCleaning==1)
		{
			if(dialogRobotStatus!=null)
			{
				if(dialogRobotStatus.isShowing())
				{
					dialogRobotStatus.cancel();
				}
				dialogRobotStatus=null;
			}			
		}
	}
	
	/**
	 * True when any one condition holds: docked, in state 10, or with at least one saved map.
	 */
	public boolean isInChargeAndHasCurrentMap()
	{		
		if(mLEGEEDevice.data_status_work_state==WORK_STATE_DOCKED ||
			mLEGEEDevice.data_status_work_state==WORK_STATE_CHARGING_RECLEAN ||
			m_app.mapInfoList.size()>0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * bFromRemote decides in doCommand whether the remote command or auto clean is sent.
	 */
	public void checkStartFromDocker(boolean isRemote)
	{	
		bFromRemote=isRemote;	
		doCommand();	
	}

	public void doCommand()
	{
		if(bFromRemote)
		{
			mLEGEEDevice.sendRemoteTaskCommand(nRemoteTaskCommand);
			startWaitingRemoteTask(nRemoteTaskCommand);
		}
		else
		{

			mLEGEEDevice.autoCleanCommand();
			startWaitingRemoteTask(TASK_AUTOCLEAN);
		}
	}
	
	/**
	 * The map timestamp is stored in m_app under the device MAC before the prompt is hidden. The
	 * no-save command is sent only when the device reports feature 17.
	 */
	public void onCancelSaveMap()
{
			m_app.saveLastMapTimeStamp(mLEGEEDevice.macAddress, mapInitConfig.sTimeStamp);
			hideSaveMapView();
			boolean bSupportSave =mLEGEEDevice.isSupportFeature(17);
			if(bSupportSave)
			{
				notSaveCleanMap();
			}	
	}
	
	public void onSaveMap()
	{
		showSaveMap();	 
	}
	
	public void hideSaveMapView()
	{
		savemap_msg.setVisibility(View.INVISIBLE);
	}
	
	public void showAskSaveView()
	{
		savemap_msg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Both flags are set before the query, so the map list reply is taken and leads to the
	 * selection dialog.
	 */
	public void showSaveMap()
	{
		bAskForSaveMap=true;
		bAskMaInfopData=true;
		queryAllMapInfo();
	}
	
	private void initMapPageLanguage()
	{

	}
	
	//***************************新版 UI**********************************//
	public void InitNavigationMenu()
	{

	}
	

    /**
     * A null tip is ignored. The tip hides 8000 ms later through HIDE_TIP, since the timer thread
     * cannot change views.
     */
    public void showTipMessage(String sTip)
    {
    	if(sTip==null)
    	{
    		return;
    	}
    	String sMessage=String.format(Locale.ENGLISH, "%s\n\n%s", m_app.getString("A101A08"), sTip);
    	layoutTip.setVisibility(View.VISIBLE);
    	tvTip.setText(sMessage);
    	
    	final Timer mtimer = new Timer();
    	mtimer.schedule(new TimerTask()
	    {
	    	@Override
	    	public void run()
	    	{   		
	    		mtimer.cancel();	    		
	    		mHandler.sendEmptyMessage(handler_key.HIDE_TIP.ordinal());
	    	}
	    }, 8000);
    }
    
    public void hidTipMessage()
    {
    	layoutTip.setVisibility(View.INVISIBLE);
    }
	
    /**
     * Reads the activity's mapInfoList, so it must be notified after that list changes. Saved maps
     * show their name, with a selected icon for the current map id; an empty slot shows the add
     * label.
     */
    public class MapListAdapter extends BaseAdapter 
    {
    	private LayoutInflater mInflater;  
    	private MainMapD7Activity mContext;
    	
        public MapListAdapter(Context context) 
        {
        	mInflater = LayoutInflater.from(context);
        	mContext = (MainMapD7Activity)context;
        }
        
        @Override
        public int getCount() 
        {
            return  mapInfoList.size();
        }

        @Override
        public Object getItem(int nIndex) 
        {
            return  mapInfoList.get(nIndex);
        }

        @Override
        public long getItemId(int nIndex) 
        {
            return 0;
        }   
        
        @Override
        public View getView(int nIndex, View convertView, ViewGroup parent) 
        {    
        	// Rows reuse their Holder through the view tag, and each Holder looks up its two views
        	// once.
        	Holder holder=null;
            if (convertView == null)  
            {
            	convertView = LayoutInflater.from(MainMapD7Activity.this).inflate(R.layout.map_list_item, null);
            	holder = new Holder(convertView); // 由自己写的Holder类
    			convertView.setTag(holder); // 通过setTag将ViewHolder存储在View中
            }
            else
            {
            	holder=(Holder)convertView.getTag();
            }
            
            MapInfoObj mapInfoObj = mapInfoList.get(nIndex);
            holder.nIndex=nIndex;
            if(mapInfoObj.bMapExist==1)
            {  
            	holder.getNameView().setText(mapInfoObj.sName);
				if (mapInfoObj.nMapID == m_app.nCurrentMapID) {
					holder.getSelectStatusImageView().setImageResource(R.drawable.icon_selected);
            	} else {
					holder.getSelectStatusImageView().setImageResource(R.drawable.air);
            	}
            }
            else
            {
            	holder.getNameView().setText(m_app.getString("A5-400T45"));
            	holder.getSelectStatusImageView().setImageResource(R.drawable.robot_add);
            }
            return convertView; 
        }   
        
        class Holder {
			View view;
			int nIndex;
			TextView map_name;
			ImageView select_status;

			public Holder(View view) {
				this.view = view;
			}

			public TextView getNameView() {
				if (map_name == null) {
					map_name = (TextView) view.findViewById(R.id.map_name);
				}
				return map_name;
			}

			public ImageView getSelectStatusImageView() {
				if (select_status == null) {
					select_status = (ImageView) view.findViewById(R.id.select_status);
				}
				return select_status;
			}
		}
    }   
    
    /**
     * Uses the same 84-byte layout as saveMap, with map id 0, operation 3 and no name.
     * bSaveCurrentMap is cleared so the reply does not copy the zone map.
     */
    public void notSaveCleanMap()
    {
    	byte[] bytes=new byte[84];
		Arrays.fill(bytes, (byte) 0);
		bytes[0]= (byte) 0x87;
		bytes[1]= (byte) 0x99;
		bytes[2]= (byte) 0;//MapId
		bytes[3]=(byte) 3;//0 create map 1 replace map 3 don't ask again
		bSaveCurrentMap=false;				
		
		Log.d(LOGCAT, " notSaveCleanMap");
		showProgress("notSaveCleanMap,請稍候...", 10000);
		mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(bytes));
    }
   
}
