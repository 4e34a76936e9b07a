/*
 * Routes the device SDK's callbacks to overridable hooks of the screen in front. onResume installs
 * gizWifiSDKListener, whose overrides forward discovery, login, bind, unbind, channel-ID and
 * cloud-service results to the same-named protected methods. gizWifiDeviceListener forwards a
 * device's subscribe result the same way. Every hook here only logs, so a subclass overrides just
 * the results it acts on. deviceslist is static, so all instances see one list.
 */
package com.ixtetia.legee7;

import android.util.Log;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.yanzhenjie.permission.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the robot list and Wi-Fi reconfiguration screens. The device SDK's account, binding
 * and discovery results and a device's subscribe result reach the hooks below.
 */
public class EltadorDeviceModuleBaseActivity extends EltadorBaseActivity implements PermissionListener {

    /**
     * Devices of the latest discovery, shared by the screens.
     */
    protected static List<GizWifiDevice> deviceslist = new ArrayList<GizWifiDevice>();

    /**
     * Each override calls the outer activity's hook, so subclasses override the hook and never
     * replace this listener object.
     */
    protected GizWifiSDKListener gizWifiSDKListener = new GizWifiSDKListener() {
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            EltadorDeviceModuleBaseActivity.this.didDiscovered(result, deviceList);
        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            EltadorDeviceModuleBaseActivity.this.didUserLogin(result, uid, token);
        }

        @Override
        public void didUnbindDevice(GizWifiErrorCode result, String did) {
            EltadorDeviceModuleBaseActivity.this.didUnbindDevice(result, did);
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            EltadorDeviceModuleBaseActivity.this.didBindDevice(result, did);
        }

        @Override
        public void didChannelIDBind(GizWifiErrorCode result) {
            EltadorDeviceModuleBaseActivity.this.didChannelIDBind(result);
        }

        @Override
        public void didGetCurrentCloudService(GizWifiErrorCode result, ConcurrentHashMap<String, String> cloudServiceInfo) {
            EltadorDeviceModuleBaseActivity.this.didGetCurrentCloudService(result, cloudServiceInfo);
        }
    };

    /**
     * No code in this class registers it with a device, so didSetSubscribe reaches a screen only
     * after that screen sets this object as a device's listener.
     */
    protected GizWifiDeviceListener gizWifiDeviceListener = new GizWifiDeviceListener() {
        @Override
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            EltadorDeviceModuleBaseActivity.this.didSetSubscribe(result, device, isSubscribed);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reinstalled on every resume because the pairing base sets its own listener in its
        // onResume; coming back from a pairing screen, this screen's hooks receive results again
        // only after this call.
        GizWifiSDK.sharedInstance().setListener(gizWifiSDKListener);
    }

    /**
     * deviceList is not stored in deviceslist here; an override that wants the shared list must
     * fill it itself.
     */
    protected void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
        Log.d(LOGCAT, "didDiscovered " + result);
    }

    protected void didUserLogin(GizWifiErrorCode result, String uid, String token) {
        Log.d(LOGCAT, "didUserLogin " + result);
    }

    protected void didUnbindDevice(GizWifiErrorCode result, String did) {
        Log.d(LOGCAT, "didUnbindDevice " + result);
    }

    protected void didBindDevice(GizWifiErrorCode result, String did) {
        Log.d(LOGCAT, "didBindDevice " + result);
    }

    /**
     * Bind result reported as an error number (0 = bound) and message.
     */
    protected void didBindDevice(int error, String errorMessage, String did) {
        Log.d(LOGCAT, "didBindDevice " + error + " " + errorMessage);
    }

    protected void didChannelIDBind(GizWifiErrorCode result) {
        Log.d(LOGCAT, "didChannelIDBind " + result);
    }

    /**
     * Only the result code is logged; the cloud-service map is passed to overrides as received.
     */
    protected void didGetCurrentCloudService(GizWifiErrorCode result, ConcurrentHashMap<String, String> cloudServiceInfo) {
        Log.d(LOGCAT, "didGetCurrentCloudService " + result);
    }

    /**
     * isSubscribed tells an override whether the finished request subscribed or unsubscribed the
     * device.
     */
    protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
        Log.d(LOGCAT, "didSetSubscribe " + result);
    }

    /**
     * Stops a web page that is loading; screens with a web view override it.
     */
    public void cancelLoadHtml() {
    }

    /**
     * Loads the screen's web page again; screens with a web view override it.
     */
    public void reloadHtml() {
    }

    /**
     * PermissionListener results for permission requests; requestCode tells an override which
     * request finished, and here both outcomes are only logged.
     */
    @Override
    public void onSucceed(int requestCode, List<String> grantPermissions) {
        Log.d(LOGCAT, "onSucceed " + requestCode + " " + grantPermissions);
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        Log.d(LOGCAT, "onFailed " + requestCode + " " + deniedPermissions);
    }
}
