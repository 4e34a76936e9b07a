// Stand-in for the Gizwits device SDK's entry point (com.gizwits.gizwifisdk, not served by a
// registry). There is no Gizwits cloud and no device here: the stand-in keeps the listener the app
// sets and answers each request through it, on the main thread, with what a phone gets when nothing
// replies: a cloud request ends in GIZ_SDK_CONNECTION_TIMEOUT, and a soft-AP onboarding attempt ends
// in GIZ_SDK_DEVICE_CONFIG_TIMEOUT once its timeout has passed (a second attempt meanwhile is
// answered GIZ_SDK_DEVICE_CONFIG_IS_RUNNING). Discovered devices reach the app only through
// didDiscovered.
package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizwifisdk.enumration.GizPushType;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GizWifiSDK {
    private static final GizWifiSDK instance = new GizWifiSDK();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GizWifiSDKListener listener;
    private boolean onboardingRunning;

    public static GizWifiSDK sharedInstance() {
        return instance;
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    public void getCurrentCloudService() {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.didGetCurrentCloudService(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT, new ConcurrentHashMap<String, String>());
            }
        }, 0);
    }

    public void userLoginAnonymous() {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.didUserLogin(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT, null, null);
            }
        }, 0);
    }

    public void channelIDBind(String token, String channelID, String alias, GizPushType pushType) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.didChannelIDBind(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT);
            }
        }, 0);
    }

    public void unbindDevice(String uid, String token, final String did) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.didUnbindDevice(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT, did);
            }
        }, 0);
    }

    /**
     * Starts one onboarding attempt; with no device to answer it ends after timeoutSeconds.
     */
    public synchronized void setDeviceOnboardingDeploy(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix,
                                                       int timeoutSeconds, List<?> gagentTypes, boolean bind) {
        if (onboardingRunning) {
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING, null, null, null);
                }
            }, 0);
            return;
        }
        onboardingRunning = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (GizWifiSDK.this) {
                    onboardingRunning = false;
                }
                if (listener != null) {
                    listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, null, null, null);
                }
            }
        }, timeoutSeconds * 1000L);
    }

    /**
     * Runs an answer on the main thread after delayMillis, if a listener is set by then.
     */
    private void answer(final Runnable callback, long delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    callback.run();
                }
            }
        }, delayMillis);
    }
}
