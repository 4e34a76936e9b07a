// Stand-in for the vendor home/user/device SDK (not served by any registry): the state its cloud
// would hold, kept in this process only (static; gone when the process ends). It is a plain
// stand-in, not the service: accounts, homes and devices exist only once the app (or a caller)
// made them through the SDK calls; no robot lives here and nothing answers for one.
// Answers go to the callbacks through a main-thread Handler, as the real SDK answers later:
// under Robolectric, run the main looper (shadowOf(getMainLooper()).idle()) to deliver them.
//
// Test-facing members (public static, for tests and other callers outside the app):
// - reset(): forget everything (accounts, sign-in, homes, devices, listeners, devices in range).
// - mailbox(email): the last verification code the stand-in "mailed" to that address
//   (getRegisterEmailValidateCode / getEmailValidateCode), as a user would read it; null if none.
// - placeInRange(ScanDeviceBean): a device near the phone. Only such a
//   device is found by startLeScan, can be paired, reached over Bluetooth or given Wi-Fi.
// - device(devId): the DeviceBean the stand-in keeps for a paired device (dps, meta, online
//   state and attributes can be set on it, as the cloud would learn them from the robot).
// - devListeners(devId): the IDevListeners the app registered for that device; a robot's report
//   reaches the app only when a caller invokes them (e.g. onDpUpdate(devId, "{\"101\":\"...\"}")).
// - homeStatusListeners(homeId): the home listeners the app registered (the stand-in itself
//   tells them only of changes the app made).
// - transferDataListeners(): the stream-data listeners the app registered (robots' bulk data).
// - publishedDps(devId): every data-point JSON the app published to that device, in order.
// - putSchema(devId, schema): the product data-point schema that getSchema answers for a device.
package com.calverex.smart.home.sdk;

import android.os.Handler;
import android.os.Looper;

import com.calverex.smart.android.ble.api.BleScanResponse;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.api.IThingHomeDeviceStatusListener;
import com.calverex.smart.home.sdk.api.IThingHomeStatusListener;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.TransferDataBean;
import com.calverex.smart.home.sdk.callback.IThingTransferCallback;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CloudStandIn {

    static final class Account {
        String password;
        final User user;

        Account(String password, User user) {
            this.password = password;
            this.user = user;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, String> mailbox = new HashMap<>();
    static User signedIn;
    static final Map<Long, HomeBean> homes = new LinkedHashMap<>();
    static final Map<Long, String> homeOwners = new HashMap<>();
    static final Map<Long, List<IThingHomeStatusListener>> homeStatusListeners = new HashMap<>();
    static final Map<Long, List<IThingHomeDeviceStatusListener>> homeDeviceStatusListeners = new HashMap<>();
    static final Map<String, List<IDevListener>> devListeners = new HashMap<>();
    static final Map<String, List<String>> publishedDps = new HashMap<>();
    static final Map<String, Map<String, Object>> properties = new HashMap<>();
    static final Map<String, Map<String, SchemaBean>> schemas = new HashMap<>();
    static final Map<String, ScanDeviceBean> inRange = new LinkedHashMap<>();
    static final Set<String> bleConnected = new HashSet<>();
    static final Map<String, Long> tokens = new HashMap<>();
    static final List<IThingDataCallback<TransferDataBean>> transferDataListeners = new CopyOnWriteArrayList<>();
    static final List<IThingTransferCallback> transferCallbacks = new CopyOnWriteArrayList<>();
    static BleScanResponse activeScan;
    static long nextId = 1;

    private CloudStandIn() {
    }

    // ---- test-facing ----

    public static synchronized void reset() {
        accounts.clear();
        mailbox.clear();
        signedIn = null;
        homes.clear();
        homeOwners.clear();
        homeStatusListeners.clear();
        homeDeviceStatusListeners.clear();
        devListeners.clear();
        publishedDps.clear();
        properties.clear();
        schemas.clear();
        inRange.clear();
        bleConnected.clear();
        tokens.clear();
        transferDataListeners.clear();
        transferCallbacks.clear();
        activeScan = null;
        nextId = 1;
    }

    public static synchronized String mailbox(String email) {
        return mailbox.get(key(email));
    }

    public static void placeInRange(final ScanDeviceBean bean) {
        final BleScanResponse scan;
        synchronized (CloudStandIn.class) {
            inRange.put(bean.getUuid(), bean);
            scan = activeScan;
        }
        if (scan != null) {
            BleStandIn.report(scan, bean);
        }
    }

    public static synchronized DeviceBean device(String devId) {
        for (HomeBean home : homes.values()) {
            for (DeviceBean bean : home.getDeviceList()) {
                if (bean.getDevId().equals(devId)) {
                    return bean;
                }
            }
        }
        return null;
    }

    public static synchronized List<IDevListener> devListeners(String devId) {
        return copy(devListeners.get(devId));
    }

    public static synchronized List<IThingHomeStatusListener> homeStatusListeners(long homeId) {
        return copy(homeStatusListeners.get(homeId));
    }

    public static List<IThingDataCallback<TransferDataBean>> transferDataListeners() {
        return new ArrayList<>(transferDataListeners);
    }

    public static synchronized List<String> publishedDps(String devId) {
        return copy(publishedDps.get(devId));
    }

    public static synchronized void putSchema(String devId, Map<String, SchemaBean> schema) {
        schemas.put(devId, schema);
    }

    // ---- used by the stand-in's own classes ----

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static synchronized String newId(String prefix) {
        return prefix + (nextId++) + Long.toHexString(RANDOM.nextLong() & 0xffffffL);
    }

    static synchronized String issueCode(String email) {
        String code = String.format(Locale.ENGLISH, "%06d", RANDOM.nextInt(1000000));
        mailbox.put(key(email), code);
        return code;
    }

    static synchronized boolean takeCode(String email, String code) {
        String issued = mailbox.get(key(email));
        if (issued == null || !issued.equals(code)) {
            return false;
        }
        mailbox.remove(key(email));
        return true;
    }

    /** The live home if the signed-in account owns it, else null. */
    static synchronized HomeBean ownHome(long homeId) {
        HomeBean home = homes.get(homeId);
        if (home == null || signedIn == null || !signedIn.getUid().equals(homeOwners.get(homeId))) {
            return null;
        }
        return home;
    }

    static synchronized HomeBean homeOf(String devId) {
        for (HomeBean home : homes.values()) {
            for (DeviceBean bean : home.getDeviceList()) {
                if (bean.getDevId().equals(devId)) {
                    return home;
                }
            }
        }
        return null;
    }

    static HomeBean answer(HomeBean home) {
        return new HomeBean(home.getHomeId(), home.getName(), new ArrayList<>(home.getDeviceList()));
    }

    /**
     * Adds a newly paired device to a home, named after its uuid until the app renames it; the
     * same device paired before leaves its old home.
     */
    static synchronized DeviceBean addDevice(long homeId, ScanDeviceBean found, boolean cloudOnline) {
        for (HomeBean home : new ArrayList<>(homes.values())) {
            for (DeviceBean old : new ArrayList<>(home.getDeviceList())) {
                if (old.getUuid().equals(found.getUuid())) {
                    removeDevice(old.getDevId());
                }
            }
        }
        DeviceBean bean = new DeviceBean(newId("dev"), found.getUuid(), found.getUuid());
        bean.setCloudOnline(cloudOnline);
        bean.setBleOnline(true);
        homes.get(homeId).getDeviceList().add(bean);
        bleConnected.add(bean.getDevId());
        final String devId = bean.getDevId();
        for (final IThingHomeStatusListener listener : copy(homeStatusListeners.get(homeId))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceAdded(devId);
                }
            });
        }
        return bean;
    }

    static synchronized boolean removeDevice(final String devId) {
        HomeBean home = homeOf(devId);
        if (home == null) {
            return false;
        }
        home.getDeviceList().remove(device(devId));
        properties.remove(devId);
        bleConnected.remove(devId);
        for (final IDevListener listener : copy(devListeners.get(devId))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRemoved(devId);
                }
            });
        }
        for (final IThingHomeStatusListener listener : copy(homeStatusListeners.get(home.getHomeId()))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceRemoved(devId);
                }
            });
        }
        return true;
    }

    static synchronized void deviceInfoChanged(final String devId) {
        HomeBean home = homeOf(devId);
        for (final IDevListener listener : copy(devListeners.get(devId))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDevInfoUpdate(devId);
                }
            });
        }
        if (home == null) {
            return;
        }
        for (final IThingHomeDeviceStatusListener listener : copy(homeDeviceStatusListeners.get(home.getHomeId()))) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceInfoUpdate(devId);
                }
            });
        }
    }

    static <K, T> void addListener(Map<K, List<T>> map, K key, T listener) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    static <T> List<T> copy(List<T> list) {
        return list == null ? new ArrayList<T>() : new ArrayList<>(list);
    }
}
