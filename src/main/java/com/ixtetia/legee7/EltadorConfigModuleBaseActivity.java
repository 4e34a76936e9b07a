package com.ixtetia.legee7;

import android.content.Context;
import android.util.Log;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

/**
 * Base of the Wi-Fi and soft-AP pairing screens. While a screen is in front it holds the device
 * SDK's listener, whose onboarding result reaches didSetDeviceOnboarding.
 */
public class EltadorConfigModuleBaseActivity extends EltadorBaseActivity implements PermissionListener {

    protected GizWifiSDKListener gizWifiSDKListener = new GizWifiSDKListener() {
        @Override
        public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
            EltadorConfigModuleBaseActivity.this.didSetDeviceOnboarding(result, mac, did, productKey);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        GizWifiSDK.sharedInstance().setListener(gizWifiSDKListener);
    }

    /**
     * Result of GizWifiSDK.setDeviceOnboardingDeploy.
     */
    protected void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
        Log.d(LOGCAT, "didSetDeviceOnboarding " + result);
    }

    /**
     * Asks before leaving the pairing flow; yes returns to the robot list.
     */
    public void quitAlert(Context context) {
        showExitBindMesasage();
    }

    @Override
    public void onSucceed(int requestCode, List<String> grantPermissions) {
        Log.d(LOGCAT, "onSucceed " + requestCode + " " + grantPermissions);
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        Log.d(LOGCAT, "onFailed " + requestCode + " " + deniedPermissions);
    }
}
