/*
 * Shows a bullet-point notice with a checkbox that must be ticked before the next button enables;
 * that button opens one of two robot-adding screens. On creation it checks whether the GPS
 * provider is on. If not, a dialog sends the user to location settings, and onActivityResult then
 * asks for fine location if it is still missing. Permission results flow through
 * onRequestPermissionsResult to onFailed, which uses the rationale check to choose between
 * re-asking and opening the app's details settings. The cancel button of every dialog closes the
 * activity.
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
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixtetia.legee7.draw.PublicDef;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Legee7MachinesActivity extends EltadorAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	// 请求状态码
	private static final int REQUEST_CODE_PERMISSION = 100;
	private static final int REQUEST_CODE_SETTING = 100;

	/**
	 * Preferences file named "set", opened in onCreate; initData reads from it, so it must run
	 * only after onCreate has assigned it.
	 */
	SharedPreferences spf;
	ArrayList<String> softNameList;
	/**
	 * Filled by initData from the "Uid" and "Token" preference keys, each defaulting to an empty
	 * string when missing.
	 */
	String uid, token;

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pulls each visible string from m_app by key, and needs content and checkBox_read already
	 * bound by initView, which is why onCreate calls it after initView.
	 */
	protected void initLanguage() {
		toolbar_title.setText(m_app.getString("A600C01"));

		content.setText(m_app.getString("A601T01"));
		checkBox_read.setText(m_app.getString("A601T04"));

		// The final notice is three lines, each prefixed by a bullet and two spaces and ended by a
		// newline; it replaces the text set on content above.
		content.setText("•  " + m_app.getString("A6-100T04") + "\n•  " + m_app.getString("A601T06") + "\n•  " + m_app.getString("A601T02") + "\n");
	}

	private void initData() {
		uid = spf.getString("Uid", "");
		token = spf.getString("Token", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the activity is recreated from saved state, control goes to doRestart and the
		// method returns at once, before super.onCreate and before any view setup.
		if (savedInstanceState != null) {
			EltadorAppCompatActivity.doRestart(this);
			return;
		}

		super.onCreate(savedInstanceState);
		spf = Legee7MachinesActivity.this.getSharedPreferences("set", MODE_PRIVATE);
		softNameList = new ArrayList<String>();
		setContentView(R.layout.activity_legee7_machines);

		// Order matters: initView binds the views, initEvent attaches listeners to them, and
		// initLanguage and updateBtn then fill and set those same views.
		initView();
		initEvent();

		initLanguage();
		// Starts the next button disabled unless the checkbox is already ticked.
		updateBtn();

		// 判断GPS是否开启,如果未开启请人工打开GPS
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS on, permission is requested only when fine location is not yet granted; if it
		// is already granted nothing further happens here.
		boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (ok) {
			if (ContextCompat.checkSelfPermission(Legee7MachinesActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermission();
			}
		} else {
			// GPS is off: show a confirm dialog that touching outside cannot dismiss, whose cancel
			// closes the activity and whose confirm opens the system location settings.
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			// 点击对话框外部不能取消
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			// The custom layout goes onto the dialog's window after show(), widened to match the
			// parent with a transparent background.
			window.setContentView(R.layout.alert_confirm);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
			window.setBackgroundDrawableResource(android.R.color.transparent);

			final TextView message = (TextView) window.findViewById(R.id.err_message);
			message.setText(m_app.getString("A203A01"));
			// 取消按钮
			final LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
			// 确定按钮
			final LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					finish();
				}
			});

			sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Request code 1315 is what onActivityResult matches to re-check the location
					// permission once the user returns from settings.
					startActivityForResult(intent, 1315);
				}
			});
		}
	}

	public void initView() {
		initToolbarView();

		content = (TextView) findViewById(R.id.content);
		// A null key listener stops text input into the notice; with the scrolling movement method
		// set in initEvent, the long text can still be scrolled.
		content.setKeyListener(null);

		btnNext = (ImageView) findViewById(R.id.btnnext);
		checkBox_read = (CheckBox) findViewById(R.id.checkBox_read);
	}

	private void initEvent() {
		initToolbarEvent();

		content.setMovementMethod(new ScrollingMovementMethod());

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextPage();
			}
		});

		// Each tick or untick re-runs updateBtn so the next button follows the checkbox.
		checkBox_read.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateBtn();
			}
		});
	}

	/**
	 * Opens AddLegee7MachineActivity when the old add flow is selected or Wi-Fi adding is on, and
	 * AddLegee7MachineHotspotActivity otherwise.
	 */
	public void gotoNextPage() {
		if (PublicDef.getInstance().isUseAddRobotOld()) {
			startActivity(new Intent(Legee7MachinesActivity.this, AddLegee7MachineActivity.class));
		} else {
			if (m_app.bUseWifiAdd) {
				startActivity(new Intent(Legee7MachinesActivity.this, AddLegee7MachineActivity.class));
			} else {
				startActivity(new Intent(Legee7MachinesActivity.this, AddLegee7MachineHotspotActivity.class));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen and consumes the event; other keys return false without reaching
		// the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the return from the location settings screen (code 1315) triggers a new request,
		// and only while fine location is still not granted.
		if (requestCode == 1315 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermission();
		}
	}

	/**
	 * 查看权限，回调结果，Activity或者Fragment会执行这个方法
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only REQUEST_CODE_PERMISSION is handled; since requestPermission asks for a single
		// permission, just the first result and name are checked.
		switch (requestCode) {
		case REQUEST_CODE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else if (grantResults.length > 0) {
				List<String> deniedPermissionsList = new ArrayList<String>();
				deniedPermissionsList.add(permissions[0]);
				onFailed(requestCode, deniedPermissionsList);
			}
			break;
		}
	}

	/**
	 * 回调方法，如果权限申请没有通过的时候执行
	 */
	public void onFailed(int requestCode, List<String> deniedPermissionsList) {
		// Both branches build the same dialog. If any denied permission is permanently denied,
		// confirm opens this app's details settings; otherwise confirm asks for the permission
		// again. Cancel closes the activity in both.
		if (hasAlwaysDeniedPermission(this, deniedPermissionsList)) {
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			// 点击对话框外部不能取消
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
			window.setBackgroundDrawableResource(android.R.color.transparent);

			TextView message = (TextView) window.findViewById(R.id.tvTitle);
			// The title is blanked and the message shows the same location prompt as the GPS
			// dialog.
			message.setText("");
			message = (TextView) window.findViewById(R.id.err_message);
			message.setText(m_app.getString("A203A01"));

			// 取消按钮
			LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
			// 确定按钮
			LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					finish();
				}
			});

			sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// A "package" URI with this app's package name points the details settings
					// page at this app.
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
				}
			});
		} else {
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_confirm);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
			window.setBackgroundDrawableResource(android.R.color.transparent);

			TextView message = (TextView) window.findViewById(R.id.tvTitle);
			message.setText("");
			message = (TextView) window.findViewById(R.id.err_message);
			message.setText(m_app.getString("A203A01"));

			// 取消按钮
			LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
			// 确定按钮
			LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					finish();
				}
			});

			sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					// Re-asking loops back into onRequestPermissionsResult, so a further denial
					// returns to onFailed.
					requestPermission();
				}
			});
		}
	}

	/**
	 * 一次申请多个权限，如果有某个权限被永远拒绝就会返回true 了这里如果有拒绝的不再继续请求
	 * 这里返回false表示，还没有永远拒绝，可以申请，true为不能申请了
	 *
	 * @param activity
	 * @param deniedPermissions
	 *            被拒绝的权限列表
	 * @return 如果有某个权限被永远拒绝就会返回true 没有永远拒绝返回false
	 */
	public boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
		// Returns true at the first denied permission for which no rationale should be shown, and
		// false for an empty list or when every permission still allows a rationale. Below API 23
		// the helper always answers false, so any non-empty list gives true there.
		for (String deniedPermission : deniedPermissions) {
			boolean showRationale = shouldShowRationalePermissions(activity, deniedPermission);
			if (!showRationale) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 如果false则表示，用户选择了拒绝和不在询问按钮
	 *
	 * @param object
	 * @param permissions
	 *            被拒绝的某一条权限
	 */
	static boolean shouldShowRationalePermissions(Object object, String... permissions) {
		// Runtime permissions start at API 23, so earlier versions always answer false.
		if (android.os.Build.VERSION.SDK_INT < 23) {
			return false;
		}
		boolean rationale = false;
		for (String permission : permissions) {
			// An object that is none of Activity, support Fragment or platform Fragment leaves
			// rationale false for that permission.
			if (object instanceof Activity) {
				rationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, permission);
			} else if (object instanceof Fragment) {
				rationale = ((Fragment) object).shouldShowRequestPermissionRationale(permission);
			} else if (object instanceof android.app.Fragment) {
				rationale = ((android.app.Fragment) object).shouldShowRequestPermissionRationale(permission);
			}
			// 有一个允许继续提示就返回true
			if (rationale) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 申请定位权限
	 */
	public void requestPermission() {
		// The result arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSION; any
		// exception from the call is only printed.
		try {
			int requestCode = REQUEST_CODE_PERMISSION;
			// 不加判断，主动申请这个权限
			// 多个权限可以一直往permissions后面添加
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, requestCode);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateBtn() {
		// Swaps the next button's image between its normal and disabled drawables and sets its
		// enabled flag, both from the checkbox state.
		if (checkBox_read.isChecked()) {
			btnNext.setImageResource(R.drawable.button_next_n);
		} else {
			btnNext.setImageResource(R.drawable.button_next_dis);
		}
		btnNext.setEnabled(checkBox_read.isChecked());
	}

	CheckBox checkBox_read;
	Button btnStep1;
	ImageView btnNext;
	TextView content;
	Intent intent;
	String softssid;

	private void setMobileDataEnabled(Context context, boolean enabled) {
		// Reads the hidden mService field of the ConnectivityManager by reflection and invokes its
		// setMobileDataEnabled(boolean); each listed reflection failure is caught and only
		// printed.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Class<?> cmClass = Class.forName(mConnectivityManager.getClass().getName());
			Field iConnectivityManagerField = cmClass.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(mConnectivityManager);
			Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);

		} catch (ClassNotFoundException e) {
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

	private boolean mobileDataEnabled(Context context) {
		// Calls the hidden getMobileDataEnabled() on the ConnectivityManager by reflection; any
		// exception is swallowed and isOpen stays false, so false means either disabled or
		// unreadable.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOpen = false;
		try {
			Method method = Class.forName(cm.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			isOpen = (Boolean) method.invoke(cm);
		} catch (Exception e) {
		}
		return isOpen;
	}

}
