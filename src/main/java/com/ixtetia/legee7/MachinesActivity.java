/*
 * Shows a reading-confirmation screen whose bullet text comes from m_app string keys, and lets the
 * next arrow open AddMachineActivity only while the checkbox is ticked. onCreate sets the layout,
 * then views, listeners, text and the button state, in that order, because each later step uses
 * fields filled by an earlier one. It then checks GPS: if it is off, a dialog sends the user to
 * location settings and onActivityResult asks for fine location on return; if it is on and the
 * permission is missing, it asks at once. A denial reaches onFailed, which either offers a new
 * request or, once the system will no longer prompt, opens this app's details settings.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MachinesActivity extends EltadorAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	      /**
	       * Must match the request code 100 passed in requestPermission, or
	       * onRequestPermissionsResult falls to default and denials are ignored.
	       */
	      private static final int REQUEST_CODE_SETTING=100;
          ImageView btnNext;
          Intent intent ;
          //登录获取的Uid
          String uid;
          //登录获取的Token
          String token;
          String softssid;
          Button btnStep1 ;
          //向导内容
          TextView content ;
          //阅读确认
          CheckBox checkBox_read;
          /**
           * Preferences file "set", opened in onCreate; initData reads Uid and Token from it, with
           * empty strings when a key is absent.
           */
          SharedPreferences spf;
          ArrayList<String> softNameList;
          /**
           * 初始化数据
           */
          private void initData()
          {
        	  //UID，作为请求参数
      		  uid = spf.getString("Uid", "");
      		  //token，作为请求参数
      		  token = spf.getString("Token", "");
          }
          
          @Override
          protected void onCreate(Bundle savedInstanceState)
          {
        	  // A non-null bundle means the system recreated the activity; it hands off to
        	  // doRestart and returns before super.onCreate and any view setup, so nothing below
        	  // runs.
        	  if(savedInstanceState != null){
        		  EltadorAppCompatActivity.doRestart(this);
        		  return;
        	  }
              super.onCreate(savedInstanceState);
              spf= getSharedPreferences("set", MODE_PRIVATE);
              //初始化临时变量
              softNameList = new ArrayList<String>();
              // Must come before initView, whose findViewById calls look in this layout.
              setContentView(R.layout.activity_machinelist1);
              //实例化组件对象
              initView();
              //绑定监听器和监听事件
              initEvent();
              initLanguage();
  	     	  // Sets the arrow's image and enabled state from the checkbox's starting value,
  	     	  // before any click.
  	     	  updateBtn();
              //检测位置信息是否开启
      		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
      		// 通过GPS卫星定位，定位级别可以精确到街
      		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      			//检测授权
      			if(ContextCompat.checkSelfPermission(MachinesActivity.this,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
      		    {
      				// When GPS is on and the permission is already granted, nothing further
      				// happens here.
      				requestPermission();
      		    }
      		}
      		else
      		{
      			  // The dialog is shown first and then its window content is replaced by
      			  // alert_confirm, so the views below are looked up through window, not the
      			  // activity.
      			  Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
				  dialog.setCanceledOnTouchOutside(false);
				  dialog.show();
			      Window window = dialog.getWindow();
			      window.setContentView(R.layout.alert_confirm);
			      WindowManager.LayoutParams _layoutParams = window.getAttributes(); 
				  //设置屏幕宽度
			      _layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT; 
			      window.setAttributes(_layoutParams);
			      //设置背景透明
			      window.setBackgroundDrawableResource(android.R.color.transparent);
				  TextView tvContent = (TextView) window.findViewById(R.id.err_message);
				  tvContent.setText(m_app.getString("A203A01"));
				  LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
				  LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
				  // "No" cancels the dialog and also finishes this activity.
				  llNo.setOnClickListener(new View.OnClickListener(){
					  public void onClick(View v) {
						  dialog.cancel();
						  finish();
					  }
				  });
				  llSure.setOnClickListener(new View.OnClickListener(){
					  public void onClick(View v) {
						  // Guards the cancel so it runs only while the dialog is still on screen.
						  if(dialog.isShowing())
						  {
							  dialog.cancel();
						  }
						  //转到手机设置界面，用户设置GPS
						  Intent intent = new Intent(); 
						  intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						  // On return with 1315, onActivityResult asks for the permission if still missing.
						  startActivityForResult(intent, 1315); //设置完成后返回到原来的界面  
					  }
				  });
      		}
          }

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void initLanguage()
	  {
		  toolbar_title.setText(m_app.getString("A600C01"));
		  content.setText(m_app.getString("A601T01"));
		  checkBox_read.setText(m_app.getString("A601T04"));
		  // Replaces the single-key text set above with three bullet lines, for example "•  a\n•
		  // b\n•  c".
		  content.setText(String.format("•  %s\n•  %s\n•  %s", m_app.getString("A601T01"),m_app.getString("A601T02"),m_app.getString("A601T03")));
	  }
         
       /**
        * 实例化组件对象
        */
       public void initView()
       {
    	   /*-----------Toolbar-----------*/
    	   initToolbarView();
           /*------------------------------*/
    	   //同意隐私协议
    	   content=(TextView)findViewById(R.id.content);
    	   // With no key listener the text cannot be edited from the keyboard; the movement method
    	   // set in initEvent still lets it scroll.
    	   content.setKeyListener(null);
    	   btnNext = (ImageView) findViewById(R.id.btnnext);
    	   checkBox_read = (CheckBox) findViewById(R.id.checkBox_read);      
       }
       
   	   /**
   	    * 绑定监听器和监听事件
   	    */
   	   private void initEvent()
   	   {
   		  /*-----------Toolbar-----------*/
   	      initToolbarEvent();
   	      /*------------------------------*/
   		   //设置可滚动
   		  content.setMovementMethod(new ScrollingMovementMethod());
   		  // Only reachable while updateBtn has enabled the arrow, that is while the checkbox is
   		  // ticked.
   		  btnNext.setOnClickListener(new OnClickListener()
   		  {
			 @Override
			 public void onClick(View v) 
			 {
				 Intent intent = new Intent(MachinesActivity.this,AddMachineActivity.class);
		         startActivity(intent); 
			 }
       	  });
   		  
   		// Each tick or untick reruns updateBtn so the image and enabled state follow the checkbox.
   		checkBox_read.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				updateBtn();
	  		}
	    });
   	}

   	/**
   	 * 功能描述: 按下返回键时关闭当前页面<br>
   	 */
   	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Any other key returns false without calling super.onKeyDown, so the activity's default
		 // handling for it is skipped.
		 switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
	            finish();
	            return true;
	    }
	    return false;
	}
       
   	@Override 
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   	{ 
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; whatever the user did in settings, a still-missing permission
		// leads to a new request. GPS itself is not checked again.
		if (requestCode == 1315 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SETTING:
			// Only index 0 is read since one permission is requested. Granting does nothing, and
			// an empty result array, as for an interrupted request, is ignored.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else if (grantResults.length > 0) {
				ArrayList<String> list = new ArrayList<>();
				list.add(permissions[0]);
				onFailed(requestCode,list);
			}
			break;

		default:
			break;
		}
	}

	public void onFailed(int requestCode, List<String> deniedPermissions){
		// True when the system will no longer show the prompt, so only the app settings screen can
		// grant it; otherwise the dialog offers to ask again.
		if(hasAlwaysDeniedPermission(this,deniedPermissions)){
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm);
			WindowManager.LayoutParams _layoutParams = window.getAttributes();
			//设置屏幕宽度
			_layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(_layoutParams);
			//设置背景透明
			window.setBackgroundDrawableResource(android.R.color.transparent);
			TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
			// Both branches blank the title so only the message shows.
			tvTitle.setText("");
			TextView tvContent = (TextView) window.findViewById(R.id.err_message);
			tvContent.setText(m_app.getString("A203A01"));
			LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
			LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
			llNo.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.cancel();
					finish();
				}
			});
			llSure.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.cancel();
					//转到应用详情设置界面，用户手动授权
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// Builds "package:<this package>" so the settings screen opens on this app.
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				}
			});
		}
		else
		{
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm);
			WindowManager.LayoutParams _layoutParams = window.getAttributes();
			//设置屏幕宽度
			_layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(_layoutParams);
			//设置背景透明
			window.setBackgroundDrawableResource(android.R.color.transparent);
			TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
			tvTitle.setText("");
			TextView tvContent = (TextView) window.findViewById(R.id.err_message);
			tvContent.setText(m_app.getString("A203A01"));
			LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
			LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
			llNo.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.cancel();
					finish();;
				}
			});
			llSure.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialog.cancel();
					// Asks again; a new denial comes back through onRequestPermissionsResult to
					// this method.
					requestPermission();
				}
			});
		}
	}
   	
   	/**
   	 * Returns true as soon as one permission gets no rationale; after a denial Android shows none
   	 * when the user has chosen not to be asked again. An empty list returns false.
   	 */
   	public boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions){
	     for(String permission: deniedPermissions){
	          if(!shouldShowRationalePermissions(activity,permission)) return true;
	     }

	     return false;
	}
   	
   	/**
   	 * True if any listed permission needs a rationale. Below API 23 there are no runtime prompts,
   	 * so it returns false; an object that is neither an Activity nor either Fragment type also
   	 * returns false, even partway through the loop.
   	 */
   	static boolean shouldShowRationalePermissions(Object o, String... permissions) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        return false;
	    }
	    for (String permission : permissions) {
	        final boolean rationale;
	        if (o instanceof Activity) {
	            rationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity)o, permission);
	        } else if (o instanceof Fragment) {
	            rationale = ((Fragment)o).shouldShowRequestPermissionRationale(permission);
	        } else if (o instanceof android.app.Fragment) {
	            rationale = ((android.app.Fragment)o).shouldShowRequestPermissionRationale(permission);
	        } else {
	            return false;
	        }
	        if (rationale) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public void requestPermission(){
		try{
			// A failure to start the request is only printed, so no dialog or callback follows it.
			ActivityCompat.requestPermissions(
					this,new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION
					},100);
		}catch (Exception e){
			e.printStackTrace();
		}
	}


      /*
      * 根据阅读确认状态更新下一步按钮
      * */
    public void updateBtn()
    {
    	// The image and setEnabled below both read the checkbox, keeping the look and clickability
    	// in step.
    	if(checkBox_read.isChecked())
    	{
    		btnNext.setImageResource(R.drawable.button_next_n);
    	}
    	else
    	{
    		btnNext.setImageResource(R.drawable.button_next_dis);
    	}
    	btnNext.setEnabled(checkBox_read.isChecked());
    }

	/**
	 * 设置手机网络
	 * 打开或关闭
	 * @param context
	 */
	private void setMobileDataEnabled(Context context,boolean enabled) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class<?> mConnectivityManagerClass;
		try {
			// Works through reflection: reads the private mService field of the
			// ConnectivityManager, then calls setMobileDataEnabled(boolean) on that object's
			// class.
			mConnectivityManagerClass = Class.forName(mConnectivityManager.getClass().getName());
			Field mService = mConnectivityManagerClass.getDeclaredField("mService");
			mService.setAccessible(true);
			Object iConnectivityManager = mService.get(mConnectivityManager);
			Class<?> mIConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabled = mIConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",Boolean.TYPE);
			setMobileDataEnabled.setAccessible(true);
			setMobileDataEnabled.invoke(iConnectivityManager, enabled);
		} catch (ClassNotFoundException e) {
			// Each of the six caught exceptions is only printed, so a failed call leaves mobile
			// data unchanged without telling the caller.
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Calls getMobileDataEnabled on the ConnectivityManager by reflection; any exception is
	 * swallowed, so false means either disabled or unreadable.
	 */
	private boolean mobileDataEnabled(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean enabled = false;
		try {
			Class<?> mConnectivityManagerClass =Class.forName(mConnectivityManager.getClass().getName());
			Method disableDataMethod = mConnectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
			disableDataMethod.setAccessible(true);
			enabled = (Boolean)disableDataMethod.invoke(mConnectivityManager);

		} catch (Exception e) {

		}
		return enabled;
	}

  }
