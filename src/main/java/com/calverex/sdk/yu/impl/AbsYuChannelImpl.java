/*
 * Bridges device state between the device plugin and an IYuWorkStation in both directions. The
 * constructor gets the work station from the subclass hook and builds two pieces: an info provider
 * that lists reachable, ability-enabled cached devices, supplies their dps and publishes forwarded
 * dps, and an ability listener that re-reports devices as online. start() registers these, turns
 * work-station changes into YuEvent posts, and on the executor attaches a global device listener
 * before starting the station. release() tears everything down. Once workStation is null, report,
 * status and send calls do nothing, except that send reports error 104.
 */
package com.calverex.sdk.yu.impl;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.yu.advancedability.YuAdvancedAbilityManager;
import com.calverex.sdk.yu.advancedability.YuAdvancedAbilityUpdateListener;
import com.calverex.sdk.yu.api.IYuChannel;
import com.calverex.sdk.yu.api.IYuWorkStation;
import com.calverex.sdk.yu.api.bean.DeviceYuStatus;
import com.calverex.sdk.yu.api.bean.YuChannelDevStatusBean;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.event.DevUpdateEvent;
import com.calverex.smart.interior.event.DevUpdateEventModel;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDevice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbsYuChannelImpl implements IYuChannel, DevUpdateEvent {
    /**
     * One device instance per devId, created on demand by getThingDevice; release destroys all of
     * them and clears the map.
     */
    private final Map<String, IThingDevice> devInstanceMap = new ConcurrentHashMap<>();
    /**
     * Set in the constructor and set to null by release under the instance lock; every method
     * checks it for null first.
     */
    private IYuWorkStation workStation;
    private final IYuWorkStation.IInfoProvider provider;
    /**
     * Assigned inside the executor task in start, so it stays null until that task has run.
     */
    private IDevListener devListener;

    /**
     * 监听功能开关变化事件
     */
    private final YuAdvancedAbilityUpdateListener yuAdvancedAbilityUpdateListener;

    /**
     * 延迟获取，见 getDevicePlugin()
     */
    private IThingDevicePlugin devicePlugin;

    /**
     * getWorkStation runs here, before any subclass field initializer, so overrides must rely only
     * on their arguments.
     */
    public AbsYuChannelImpl(String yu_id, String yu_key, String clientId) {
        workStation = getWorkStation(yu_id, yu_key, clientId);
        this.provider = new IYuWorkStation.IInfoProvider() {
            @Override
            public List<String> provideNearOnlineDeviceList() {
                // Null beans in the cached list are skipped, so only real devIds reach the ability
                // lookup.
                List<DeviceRespBean> devRespBeanList = getDevicePlugin().getDevListCacheManager().getDevRespBeanList();
                List<String> list = new LinkedList<>();
                for (DeviceRespBean bean : devRespBeanList) {
                    if (null != bean) {
                        list.add(bean.getDevId());
                    }
                }
                // A device survives only if the map maps it to Boolean.TRUE and it is locally
                // direct-online. Example: cache A, B, C, map {A:true, B:false}, only A reachable,
                // gives [A]; C is dropped because it has no entry.
                Map<String, Boolean> abilityFromLocalAndTryAsync = YuAdvancedAbilityManager.getInstance().getAbilityFromLocalAndTryAsync(list);

                List<String> devList = new LinkedList<>();
                for (Map.Entry<String, Boolean> entry : abilityFromLocalAndTryAsync.entrySet()) {
                    if (Boolean.TRUE.equals(entry.getValue()) && isLocalDirectOnline(entry.getKey())) {
                        devList.add(entry.getKey());
                    }
                }
                return devList;
            }

            @Override
            public String provideDps(String devId) {
                // Delegates to getDps, which gives the cached dps as JSON or null.
                return AbsYuChannelImpl.this.getDps(devId);
            }

            @Override
            public boolean dpsForward(String devId, String dps, IResultCallback callback) {
                // Returns true whether or not a device was found; when getThingDevice gives null,
                // nothing is published and the callback is not called.
                IThingDevice device = getThingDevice(devId);
                if (null != device) {
                    device.publishDps(dps, callback);
                }
                return true;
            }
        };

        // Receives device ids from the ability manager and re-reports, in one batch, each id that
        // is locally direct-online as online with its current dps; unreachable ids are left out.
        yuAdvancedAbilityUpdateListener = (devIds) -> {
            if (L.getLogStatus()) {
                L.i(getTag(), "On advanced ability enable changed:" + JSON.toJSONString(devIds));
            }

            // The listener can fire after release has set workStation to null.
            if (null == workStation) {
                return;
            }

            List<YuChannelDevStatusBean> list = new ArrayList<>();
            for (String s : devIds) {
                if (isLocalDirectOnline(s)) {
                    list.add(new YuChannelDevStatusBean(s, provider.provideDps(s), true));
                }
            }

            // The batch is sent even when no id qualified.
            workStation.onlineStatusReport(list);
        };
    }

    @Override
    public void start() {
        // Registered first so onEventMainThread receives DevUpdateEventModel events.
        ThingSmartSdk.getEventBus().register(this);
        // 注册在线状态及dps变更监听器，转发为事件
        IYuWorkStation.IInfoChangedListener o = new IYuWorkStation.IInfoChangedListener() {
            @Override
            public boolean onlineStatusChanged(String devId, boolean isOnline) {
                YuEvent.onlineEvent(devId, isOnline);
                return true;
            }

            @Override
            public boolean onDpsChanged(String devId, String dps) {
                YuEvent.dpUpdate(devId, dps);
                return true;
            }
        };

        // 注册设备在线信息 Provider
        if (null == workStation) {
            // The event-bus registration above stays in place here; release removes it.
            return;
        }
        workStation.addInfoProvider(provider);
        workStation.addInfoChangedListener(o);
        YuAdvancedAbilityManager.getInstance().addAdvancedAbilityEnableListener(yuAdvancedAbilityUpdateListener);

        // 在线程池中注册全局设备监听并启动工作站
        ThingExecutor.getInstance().excutorCallerRunsPolicy(() -> {
            devListener = new IDevListener() {
                @Override
                public void onDpUpdate(String devId, String dpStr) {
                    // All three handlers ignore devices not enabled in the manager's memory cache.
                    if (!YuAdvancedAbilityManager.getInstance().isEnableFromMemoryCache(devId)) {
                        return;
                    }
                    report(devId, dpStr);
                }

                @Override
                public void onRemoved(String devId) {
                    if (!YuAdvancedAbilityManager.getInstance().isEnableFromMemoryCache(devId)) {
                        return;
                    }
                    // A removed device is reported as offline with no dps.
                    onlineStatusChanged(devId, false, null);
                }

                @Override
                public void onStatusChanged(String devId, boolean online) {
                    if (!YuAdvancedAbilityManager.getInstance().isEnableFromMemoryCache(devId)) {
                        return;
                    }

                    // Online is reported only when the device is also locally direct-online, with
                    // its cached dps; otherwise it is reported offline, even if online is true.
                    if (online && isLocalDirectOnline(devId)) {
                        onlineStatusChanged(devId, true, getDps(devId));
                    } else {
                        onlineStatusChanged(devId, false, null);
                    }
                }

                @Override
                public void onNetworkStatusChanged(String devId, boolean status) {

                }

                @Override
                public void onDevInfoUpdate(String devId) {

                }
            };

            // Uses the same lock as release. If release ran first, workStation is null and the
            // listener is never registered or started.
            synchronized (AbsYuChannelImpl.this) {
                if (null == workStation) {
                    return;
                }
                getDevicePlugin().getEventCenter().registerGlobalDevListener(devListener);

                // Started only after the provider and listeners are attached.
                workStation.start();
            }
        });

    }

    @Override
    public void onEventMainThread(DevUpdateEventModel event) {
        if (null == event) {
            return;
        }
        // Only events whose getFrom() equals 5 are handled; any other event is ignored.
        if (5 == event.getFrom()) {
            String devId = event.getDevId();
            List<String> list = new ArrayList<>();
            list.add(devId);
            // A one-id lookup; a missing or non-TRUE entry, a missing work station or an
            // unreachable device skips the report.
            Map<String, Boolean> abilityFromLocalAndTryAsync = YuAdvancedAbilityManager.getInstance().getAbilityFromLocalAndTryAsync(list);
            if (null != workStation && Boolean.TRUE.equals(abilityFromLocalAndTryAsync.get(devId)) && isLocalDirectOnline(devId)) {
                workStation.onlineStatusReport(devId, true, getDps(devId));
            }
        }
    }


    @Override
    public DeviceYuStatus getStatus(String devId) {
        // Without a work station the device is reported as neither online nor an ability provider.
        if (null == workStation) {
            return new DeviceYuStatus(false, false);
        }
        return new DeviceYuStatus(workStation.isOnline(devId), workStation.isAbilityProvider(devId));
    }

    @Override
    public void onlineStatusChanged(String devId, boolean isOnline, String dps) {
        if (null == workStation) {
            return;
        }
        workStation.onlineStatusReport(devId, isOnline, dps);
    }

    @Override
    public void send(String devId, String dps, IResultCallback callback) {
        if (workStation == null) {
            if (callback != null) {
                // The callback is optional; when present it gets code "104" and nothing is sent.
                callback.onError(String.valueOf(104), "no work station");
            }
            return;
        }
        workStation.dpsSend(devId, dps, callback);
    }

    @Override
    public void report(String devId, String dps) {
        if (null == workStation) {
            return;
        }
        workStation.dpsReport(devId, dps);
    }

    @Override
    public void release() {
        // Same lock as the start task, so the station is released and set to null only once, and a
        // pending start task sees null and skips.
        synchronized (this) {
            if (null != workStation) {
                workStation.release();
                workStation = null;
            }
        }

        for (Map.Entry<String, IThingDevice> entry : devInstanceMap.entrySet()) {
            IThingDevice value = entry.getValue();
            if (null != value) {
                value.onDestroy();
            }
        }
        // Null when start never ran its executor task, in which case there is nothing to
        // unregister.
        if (null != devListener) {
            getDevicePlugin().getEventCenter().unRegisterGlobalDevListener(devListener);
        }
        devInstanceMap.clear();
        ThingSmartSdk.getEventBus().unregister(this);
        YuAdvancedAbilityManager.getInstance().removeAdvancedAbilityEnableListener(yuAdvancedAbilityUpdateListener);
    }

    /**
     * Returns null when the device is not cached or has no dps map; otherwise the map is
     * serialized with fastjson, for example {"1":true}.
     */
    protected String getDps(String devId) {
        DeviceRespBean devRespBean = getDevicePlugin().getDevListCacheManager().getDevRespBean(devId);
        if (null == devRespBean) {
            return null;
        }
        Map<String, Object> dps = devRespBean.getDps();
        if (null == dps) {
            return null;
        }

        return JSON.toJSONString(dps);
    }

    /**
     * Looked up once from PluginManager and cached; a null result is looked up again on the next
     * call.
     */
    protected IThingDevicePlugin getDevicePlugin() {
        if (null == devicePlugin) {
            synchronized (this) {
                if (null == devicePlugin) {
                    devicePlugin = PluginManager.service(IThingDevicePlugin.class);
                }
            }
        }
        return devicePlugin;
    }

    /**
     * Returns null for devices missing from the device cache. Otherwise it reuses the instance or
     * creates one under the lock, rechecking so concurrent callers for one devId share a single
     * instance.
     */
    private IThingDevice getThingDevice(String devId) {
        if (null == getDevicePlugin().getDevListCacheManager().getDevRespBean(devId)) {
            return null;
        }
        IThingDevice device = devInstanceMap.get(devId);
        if (null == device) {
            synchronized (this) {
                device = devInstanceMap.get(devId);
                if (null == device) {
                    device = getDevicePlugin().newDeviceInstance(devId);
                    devInstanceMap.put(devId, device);
                }
            }
        }
        return device;
    }

    /**
     * 判断设备是否可达
     *
     * @param devId 设备id
     * @return 可达与否
     */
    protected boolean isLocalDirectOnline(String devId) {
        // A missing plugin counts as not reachable.
        IThingDevicePlugin plugin = getDevicePlugin();
        return null != plugin && plugin.getDeviceOperate().isLocalDirectOnline(devId);
    }

    /**
     * Called from the superclass constructor.
     */
    protected abstract IYuWorkStation getWorkStation(String yu_id, String yu_key, String clientId);

    /**
     * Used as the log tag in the ability listener.
     */
    protected abstract String getTag();
}
