/*
 * Keeps a local channel and an MQTT channel running for the current home's Sig Mesh id and key.
 * init proceeds only in the app's main process and only when the server's minimum version allows
 * it, and waits for login before registering family-detail and family-shift observers and
 * subscribing to network and foreground events. Family detail callbacks reach onGidChanged, which
 * on a worker thread takes the first local mesh, or fetches or creates one in the cloud.
 * onMeshChanged then stores the id and key and requests both channels. Network and foreground
 * events recompute the LAN and WAN gates and release any channel no longer allowed; logout, a home
 * switch or losing both gates release everything. Channel fields and yu_id and yu_key are guarded
 * by the instance monitor.
 */
package com.calverex.sdk.yu;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calverex.sdk.core.AbstractComponentService;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.yu.advancedability.YuAdvancedAbilityManager;
import com.calverex.sdk.yu.api.IYuChannel;
import com.calverex.sdk.yu.api.IYuPlugin;
import com.calverex.sdk.yu.impl.YuLocalChannelImpl;
import com.calverex.sdk.yu.impl.YuMqttChannelImpl;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.base.event.NetWorkStatusEvent;
import com.calverex.smart.android.base.event.NetWorkStatusEventModel;
import com.calverex.smart.android.base.utils.ProcessUtils;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.NetworkUtil;
import com.calverex.smart.android.common.utils.ThingUtil;
import com.calverex.smart.android.device.event.ForeGroundStatusEvent;
import com.calverex.smart.android.device.event.ForeGroundStatusModel;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.android.user.api.IBaseUser;
import com.calverex.smart.api.service.MicroServiceManager;
import com.calverex.smart.commonbiz.api.family.AbsFamilyService;
import com.calverex.smart.commonbiz.api.family.OnFamilyChangeObserver;
import com.calverex.smart.commonbiz.api.family.OnFamilyDetailExObserver;
import com.calverex.smart.components.annotation.ThingComponentsService;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.interior.api.IThingBlueMeshPlugin;
import com.calverex.smart.interior.api.IThingUserListenerPlugin;
import com.calverex.smart.sdk.api.bluemesh.IRequestSigMeshListCallback;
import com.calverex.smart.sdk.api.bluemesh.ISigMeshCreateCallback;
import com.calverex.smart.sdk.api.bluemesh.ISigMeshManager;
import com.calverex.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@ThingComponentsService(IYuPlugin.class)
public class YuPlugin extends AbstractComponentService
        implements IYuPlugin, ForeGroundStatusEvent,
        NetWorkStatusEvent {
    private static final String TAG = "Yu_J_Plugin";

    /**
     * LAN gate: true when the network is available and the connection type is wifi, ethernet or
     * vpn. Starts true until the first event recomputes it.
     */
    private boolean isOkInLAN = true;
    /**
     * WAN gate: true when the network is available and the app is in the foreground. Starts true
     * until the first event.
     */
    private boolean isOkInWAN = true;

    /**
     * Highest version this client supports; init compares it with the server's minimum.
     */
    private static final int VERSION = 3;

    /**
     * Session id taken from IBaseUser by getClientId and passed to each new channel.
     */
    private String clientId;
    /**
     * Mesh id and key of the current home; isReady needs both to be non-null, and release clears
     * both.
     */
    private String yu_id;
    private String yu_key;

    private IYuChannel local;
    private IYuChannel mqtt;

    /**
     * Each early return leaves the plugin inactive. When the user is not logged in, init registers
     * itself as a login-success listener so it runs again after login.
     */
    @Override
    public void init() {
        L.i(TAG, "init func");
        Application ctx = ThingSmartSdk.getApplication();

        if (ctx == null) {
            L.i(TAG, "app not ready");
            return;
        }

        String process = ProcessUtils.getProcessName(ctx);
        // Only the process whose name equals the package name continues; secondary processes do
        // nothing.
        if (process == null || !TextUtils.equals(process, ctx.getPackageName())) {
            L.i(TAG, "process not match " + process + "," + ctx.getPackageName());
            return;
        }

        int remote = ThingSmartNetWork.getYuMinSupportedVersion();
        L.i(TAG, "__vc:(" + remote + "<=" + VERSION
                + "),[" + (L.getLogStatus() ? "1" : "0") + "," + process + "]");
        // Stops when the server requires a newer version than VERSION, unless logging is enabled.
        // For example, remote 4 with logging off returns, and remote 3 continues.
        if (remote > VERSION && !L.getLogStatus()) {
            return;
        }
        L.i(TAG, "__continue:");

        IThingUserListenerPlugin userListenerOps = null;
        // 登录登出监听
        userListenerOps = PluginManager.service(IThingUserListenerPlugin.class);
        if (userListenerOps != null) {
            // Logout tears down both channels and clears the stored ids, and also releases the
            // advanced-ability manager.
            userListenerOps.registerLogoutListener(() -> {
                L.d(TAG, "logout callback");
                release();
                YuAdvancedAbilityManager.getInstance().release();
            });
        }

        // 用户服务判定
        IBaseUser userOps = PluginManager.service(IBaseUser.class);
        if (userOps != null && !userOps.isLogin()) {
            if (userListenerOps != null) {
                userListenerOps.registerLoginSuccessListener(this::init);
            }
            L.d(TAG, "not login");
            return;
        }

        // 家庭服务初始化
        if (familyService == null) {
            familyService = ((AbsFamilyService) MicroServiceManager.getInstance()
                    .findServiceByInterface(AbsFamilyService.class.getName()));
        }
        if (familyService == null) {
            L.d(TAG, "familyService is null");
            return;
        }

        // family change
        OnFamilyDetailExObserver familyDetailExObserver = new OnFamilyDetailExObserver() {
            // Both detail callbacks pass the home id into onGidChanged; a null bean is ignored.
            public void onGetCurrentFamilyDetailFromLocal(HomeBean gBean) {
                if (gBean == null) {
                    return;
                }
                if (L.getLogStatus()) {
                    L.d(TAG, "onGetCurrentFamilyDetailFromLocal " + gBean.getName());
                }
                long gid = gBean.getHomeId();
                onGidChanged(gid);
            }

            public void onGetCurrentFamilyDetail(HomeBean gBean) {
                if (gBean == null) {
                    return;
                }
                if (L.getLogStatus()) {
                    L.d(TAG, "onGetCurrentFamilyDetail " + gBean.getName());
                }
                long gid = gBean.getHomeId();
                onGidChanged(gid);
            }

        };

        // current family change
        OnFamilyChangeObserver onFamilyChangeObserver = (currentHomeId, name) -> {
            L.d(TAG, "onFamilyShift " + name);
            release();
        };

        familyService.registerFamilyDetailObserver(familyDetailExObserver);

        familyService.registerFamilyShiftObserver(onFamilyChangeObserver);

        // Subscribes this instance to network and foreground events, which the onEvent overloads
        // handle.
        ThingSmartSdk.getEventBus().register(this);

    }

    @Override
    public void init(Application application) {
    }

    @Override
    public boolean isReady() {
        // Ready once both id and key are set; the channel getters return null before that.
        return yu_id != null && yu_key != null;
    }

    private AbsFamilyService familyService = null;

    /**
     * Home ids with a cloud mesh request in flight; stops duplicate requests for the same home.
     */
    private final Set<Long> running = Collections.synchronizedSet(new HashSet<>());

    /**
     * Runs on the shared executor. A local mesh wins, and the cloud is asked only when gid is
     * greater than 0 and no local mesh exists. With gid 0 and no local mesh, onMeshChanged
     * receives null and does nothing.
     */
    private void onGidChanged(long gid) {
        ThingExecutor.getInstance().getThingExecutorService().execute(() -> {
            SigMeshBean mesh = getMeshBeanFromLocal();
            if (gid > 0 && mesh == null) {
                getMeshBeanFromCloud(gid, (__, bean) -> {
                    onMeshChanged(bean);
                });
                return;
            }
            onMeshChanged(mesh);
        });

    }

    // keeps mesh keys out of the logs
    private static String mask(String key) {
        return key == null ? "null" : "***";
    }

    /**
     * Ignores null. When the id or key differs from the stored pair, the old channels are released
     * first, and the new pair is stored only if both are non-empty. Both channels are requested in
     * every case. For example, stored [A,k1] and incoming [A,k2] leads to release, then [A,k2] is
     * stored and the channels restart.
     */
    private synchronized void onMeshChanged(SigMeshBean mesh) {
        if (mesh != null) {
            String yuId = mesh.getMeshId();
            String yuKey = mesh.getMeshKey();

            L.i(TAG, "onMeshChanged: [" + yu_id + "," + mask(yu_key)
                    + "],[" + yuId + "," + mask(yuKey) + "]");

            if (!(Objects.equals(this.yu_id, yuId) &&
                    Objects.equals(this.yu_key, yuKey))) {
                if (yu_id != null || yu_key != null) {
                    release();
                }
                if (!TextUtils.isEmpty(yuId) && !TextUtils.isEmpty(yuKey)) {
                    yu_id = yuId;
                    yu_key = yuKey;
                    L.i(TAG, "new yu_id/yu_key generated: [" +
                            this.yu_id + "," + mask(this.yu_key) + "]");
                }
            }

            getLocalChannel();
            getMqttChannel();
        }
    }

    @Override
    public synchronized void release() {
        L.i(TAG, "to stop : [" + yu_id + "," + mask(yu_key) + "]");
        releaseMqttOnly();
        releaseLocalOnly();
        yu_id = null;
        yu_key = null;
    }

    private synchronized void releaseMqttOnly() {
        L.i(TAG, "to release mqtt : [" + yu_id + "," + mask(yu_key) + "]");
        if (mqtt != null) {
            mqtt.release();
            mqtt = null;
        }
    }

    private synchronized void releaseLocalOnly() {
        L.i(TAG, "to release local: [" + yu_id + "," + mask(yu_key) + "]");
        if (local != null) {
            local.release();
            local = null;
        }
    }

    @Override
    public IYuChannel getLocalChannel() {
        if (!isReady() || !isOkInLAN) {
            return null;
        }

        if (local == null && !TextUtils.isEmpty(yu_id) && !TextUtils.isEmpty(yu_key)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (YuPlugin.this) {
                    // Checked again under the lock because the keys or channel may change between
                    // posting and running.
                    if (local == null && !TextUtils.isEmpty(yu_id) && !TextUtils.isEmpty(yu_key)) {
                        local = new YuLocalChannelImpl(yu_id, yu_key, getClientId());
                        local.start();
                    }
                }
            });
        }
        return local;
    }

    @Override
    public IYuChannel getMqttChannel() {
        if (!isReady() || !isOkInWAN) {
            return null;
        }

        if (mqtt == null && !TextUtils.isEmpty(yu_id) && !TextUtils.isEmpty(yu_key)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (YuPlugin.this) {
                    if (mqtt == null && !TextUtils.isEmpty(yu_id) && !TextUtils.isEmpty(yu_key)) {
                        mqtt = new YuMqttChannelImpl(yu_id, yu_key, getClientId());
                        mqtt.start();
                    }
                }
            });
        }
        return mqtt;
    }

    private String getClientId() {
        // Only a non-null sid is cached; a null result is retried on the next call.
        if (clientId == null) {
            IBaseUser userOps = PluginManager.service(IBaseUser.class);
            if (userOps != null) {
                clientId = userOps.getSid();
            }
        }
        return clientId;
    }

    @Override
    public void dependencies() {
    }

    @Override
    public void onEvent(NetWorkStatusEventModel netWorkStatusEventModel) {
        if (L.getLogStatus()) {
            L.d(TAG, "OnNetChange: " + netWorkStatusEventModel.isAvailable());
        }
        // Both event types ignore their payload and recompute the gates from the current app and
        // network state.
        onEvent();
    }

    @Override
    public void onEvent(ForeGroundStatusModel foregroundStatusModel) {
        if (L.getLogStatus()) {
            L.d(TAG, "OnForeGroundChange: " + foregroundStatusModel.isForeground());
        }
        onEvent();
    }

    /**
     * Example: network up, app in background, on wifi gives LAN true and WAN false. MQTT is
     * released, local is kept, and onGidChanged rebuilds whatever is missing. With both gates
     * false, release clears everything, including the ids.
     */
    private void onEvent() {
        boolean fg = ThingUtil.isAppForeground(ThingSmartSdk.getApplication());
        boolean net = NetworkUtil.networkAvailable(ThingSmartSdk.getApplication());

        isOkInWAN = net && fg;
        isOkInLAN = net && isLanAvailable();

        if (L.getLogStatus()) {
            L.i(TAG, "OnEvent: lan:[" + isOkInLAN + ",wan:" + isOkInWAN + "]");
        }

        if (isOkInLAN || isOkInWAN) {
            if (!isOkInWAN) {
                releaseMqttOnly();
            }
            if (!isOkInLAN) {
                releaseLocalOnly();
            }
            // Home id 0 when familyService is absent; then only a locally stored mesh can be used.
            onGidChanged(familyService == null ? 0 : familyService.getCurrentHomeId());
        } else {
            release();
        }
    }

    private boolean isLanAvailable() {
        // Connection types are compared as exact strings; any other type disables LAN.
        final String conn = NetworkUtil.getNetConnType(ThingSmartSdk.getApplication());
        return TextUtils.equals(conn, "wifi") ||
                TextUtils.equals(conn, "ethernet") ||
                TextUtils.equals(conn, "vpn");
    }

    /**
     * Returns the first mesh of the local list; a missing plugin, missing manager, empty list or
     * null entry all give null.
     */
    private SigMeshBean getMeshBeanFromLocal() {
        SigMeshBean result = null;
        IThingBlueMeshPlugin plugin =
                PluginManager.service(IThingBlueMeshPlugin.class);
        if (plugin == null) {
            return result;
        }
        ISigMeshManager manager = plugin.getSigMeshInstance();
        if (manager == null) {
            return result;
        }
        List<SigMeshBean> meshBeanList = manager.getSigMeshList();
        if (meshBeanList == null || meshBeanList.isEmpty()) {
            return result;
        }
        SigMeshBean target = meshBeanList.get(0);
        if (target != null) {
            result = target;
        }
        return result;
    }

    private void getMeshBeanFromCloud(long gid, ObtainMeshFromCloudCallback cb) {
        // A duplicate call for a gid already in flight returns without ever calling cb.
        if (!running.add(gid)) {
            // no repeat
            return;
        }
        // Removes the gid before forwarding, so a later call for the same home can request again.
        ObtainMeshFromCloudCallback callback = new ObtainMeshFromCloudCallback() {
            @Override
            public void onGain(long gid, SigMeshBean bean) {
                running.remove(gid);
                cb.onGain(gid, bean);
            }
        };

        IThingBlueMeshPlugin plugin =
                PluginManager.service(IThingBlueMeshPlugin.class);
        if (plugin == null) {
            callback.onGain(gid, null);
            return;
        }

        ISigMeshManager manager = plugin.getSigMeshInstance();
        if (manager == null) {
            callback.onGain(gid, null);
            return;
        }

        manager.requestSigMeshList(gid, new IRequestSigMeshListCallback() {
            @Override
            public void onSuccess(ArrayList<SigMeshBean> list) {
                // With no mesh in the cloud for this home, one is created and its result goes
                // through the same callback.
                if (list == null || list.isEmpty()) {
                    createMesh(gid, manager, callback);
                    return;
                }

                // just use the first one
                SigMeshBean sig = list.get(0);
                if (sig == null) {
                    createMesh(gid, manager, callback);
                    return;
                }

                callback.onGain(gid, sig);
            }

            @Override
            public void onError(String s, String s1) {
                // Errors forward null, which onMeshChanged ignores.
                callback.onGain(gid, null);
            }
        });

    }

    private void createMesh(long gid, ISigMeshManager manager, ObtainMeshFromCloudCallback callback) {
        manager.createSigMesh(gid, new ISigMeshCreateCallback() {
            @Override
            public void onSuccess(SigMeshBean sigMeshBean) {
                callback.onGain(gid, sigMeshBean);
            }

            @Override
            public void onError(String s, String s1) {
                callback.onGain(gid, null);
            }
        });
    }

    /**
     * Delivers the cloud lookup or creation result for a home; the bean is null on any failure.
     */
    interface ObtainMeshFromCloudCallback {
        void onGain(long gid, SigMeshBean sig);
    }
}
