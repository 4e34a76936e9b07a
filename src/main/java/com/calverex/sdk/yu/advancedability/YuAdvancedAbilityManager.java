/*
 * Keeps a process-wide map from device id to an on/off ability flag, filled by a cloud query and
 * read through two entry points. getAbilityFromLocalAndTryAsync answers at once from the cache and
 * starts a background query for missing ids. getAbilityTimely instead queries the missing ids and
 * then runs again, so its answer comes wholly from the cache. requestCloud tracks in-flight ids,
 * caches every requested id on success, and tells weakly held listeners which ids became enabled.
 * While log status is on, the cache and the cloud are bypassed and every id reads as enabled.
 */
package com.calverex.sdk.yu.advancedability;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.yu.bean.AdvancedAbilityBean;
import com.calverex.sdk.yu.business.YuBusiness;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 高级能力管理
 *
 */
public class YuAdvancedAbilityManager {

    private final String TAG = "Yu_J_YuAdvancedAbilityManager";

    private final String YU_ADVANCED_ABILITY = "tyabidytt4";

    /**
     * Fixed when the singleton is built: true only if L.getLogStatus() was false then. When false,
     * every query method reports all ids as enabled.
     */
    private final boolean advanceAbilityEnable = !L.getLogStatus();

    /**
     * Ids with a cloud query in flight. They are added before the request and removed on either
     * reply, so repeated background calls for the same ids do not stack requests.
     */
    private List<String> requestingDevIds = new CopyOnWriteArrayList<>();
    /**
     * Once an id is stored here it is never queried again: both readers request only ids missing
     * from this map, and the reply handler skips ids already present. Only release empties it.
     */
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries stay in the
     * list and are skipped when notifying.
     */
    private final List<WeakReference<YuAdvancedAbilityUpdateListener>> abilityUpdateListeners = new CopyOnWriteArrayList<>();
    private final YuBusiness business = new YuBusiness();

    public static YuAdvancedAbilityManager getInstance() {
        return YuAdvancedAbilityManager.Holder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that construction happen once across threads.
     */
    private static class Holder {
        static YuAdvancedAbilityManager INSTANCE = new YuAdvancedAbilityManager();
    }

    private YuAdvancedAbilityManager() {

    }

    /**
     * Duplicates are detected by identity, so a listener added twice is still notified once per
     * update.
     */
    public void addAdvancedAbilityEnableListener(YuAdvancedAbilityUpdateListener callback) {
        for (WeakReference<YuAdvancedAbilityUpdateListener> item : abilityUpdateListeners) {
            if (item.get() == callback) {
                return;
            }
        }
        abilityUpdateListeners.add(new WeakReference<>(callback));
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so removing entries inside this loop does not
     * throw.
     */
    public void removeAdvancedAbilityEnableListener(YuAdvancedAbilityUpdateListener callback) {
        for (WeakReference<YuAdvancedAbilityUpdateListener> item : abilityUpdateListeners) {
            if (item.get() == callback) {
                abilityUpdateListeners.remove(item);
            }
        }
    }

    /**
     * Uncached ids are absent from the returned map, not false, and are fetched in the background.
     * Example: ids [a, b] with cache {a=false} returns {a=false} and requests [b].
     */
    public Map<String, Boolean> getAbilityFromLocalAndTryAsync(List<String> devIds) {
        final Map<String, Boolean> result = new ConcurrentHashMap<>();
        // In bypass mode a null list falls through to the next check and yields an empty map.
        if (!advanceAbilityEnable && devIds != null) {
            for (String it : devIds) {
                result.put(it, true);
            }
            return result;
        }
        if (devIds == null || devIds.isEmpty()) {
            return result;
        }
        List<String> unCachedDevIds = new ArrayList<>();
        for (String it : devIds) {
            if (cache.containsKey(it)) {
                result.put(it, cache.get(it));
            } else {
                unCachedDevIds.add(it);
            }
        }
        if (!unCachedDevIds.isEmpty()) {
            // With a null listener, requestCloud skips the query when all these ids are already
            // pending.
            requestCloud(unCachedDevIds, null);
        }
        if (L.getLogStatus()) {
            L.i(TAG, "getAbilityFromLocalAndTryAsync:" + JSON.toJSONString(result));
        }
        return result;
    }

    /**
     * In bypass mode this is always true; otherwise only a cached true counts, so an id that was
     * never fetched reads as false.
     */
    public boolean isEnableFromMemoryCache(String devId) {
        return !advanceAbilityEnable || devId != null && Boolean.TRUE.equals(cache.get(devId));
    }

    /**
     * Calls back once with a map covering every id. A successful query caches every requested id,
     * so the recursive second pass finds them all and ends there. On a cloud failure the listener
     * gets only the error, with no partial map.
     */
    public void getAbilityTimely(final List<String> devIds, final FetchAdvancedAbilityCallback listener) {
        final Map<String, Boolean> result = new ConcurrentHashMap<>();
        if (!advanceAbilityEnable) {
            for (String it : devIds) {
                result.put(it, true);
            }
            if (listener != null)
                listener.onSuccess(result);
            return;
        }
        List<String> unCachedDevIds = new ArrayList<>();
        for (String it : devIds) {
            if (cache.containsKey(it)) {
                result.put(it, cache.get(it));
            } else {
                unCachedDevIds.add(it);
            }
        }
        if (unCachedDevIds.isEmpty()) {
            if (listener != null)
                listener.onSuccess(result);
            return;
        }
        // The map passed to this callback is ignored, because requestCloud passes null; the
        // recursive call rebuilds the result from the cache.
        requestCloud(unCachedDevIds, new FetchAdvancedAbilityCallback() {
            @Override
            public void onSuccess(Map<String, Boolean> result) {
                getAbilityTimely(devIds, listener);
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (listener != null) {
                    listener.onFailure(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Sends one query for the given ids, then frees them from the pending list whether it succeeds
     * or fails.
     */
    private void requestCloud(final List<String> devIds, final FetchAdvancedAbilityCallback listener) {
        // If every id is already pending, a background query requests nothing; a query with a
        // listener still requests so that the listener is called.
        if (listener == null && requestingDevIds.containsAll(devIds)) {
            return;
        }
        requestingDevIds.addAll(devIds);
        if (L.getLogStatus()) {
            L.i(TAG, "to requestCloud: " + JSON.toJSONString(devIds));
        }
        business.getAdvancedAbility(devIds, YU_ADVANCED_ABILITY, new Business.ResultListener<ArrayList<AdvancedAbilityBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<AdvancedAbilityBean> bizResult, String apiName) {
                if (L.getLogStatus()) {
                    L.i(TAG, "requestCloud failure: " + JSON.toJSONString(bizResponse));
                }
                // Nothing is cached on failure, so the failed ids stay uncached and a later call
                // asks for them again.
                requestingDevIds.removeAll(devIds);
                if (listener != null) {
                    listener.onFailure(bizResponse == null ? "-1" : bizResponse.errorCode,
                            bizResponse == null ? "request cloud error" : bizResponse.errorMsg);
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<AdvancedAbilityBean> result, String apiName) {
                if (L.getLogStatus()) {
                    L.i(TAG, "requestCloud onSuccess: " + JSON.toJSONString(bizResponse));
                }
                requestingDevIds.removeAll(devIds);
                final Map<String, Boolean> resultMap = new ConcurrentHashMap<>();
                List<String> enableDevs = new ArrayList<>();
                // Every requested id not yet cached defaults to false, so ids missing from the
                // reply are still cached and not requested again.
                for (String it : devIds) {
                    if (it != null && !cache.containsKey(it))
                        resultMap.put(it, false);
                }
                if (result != null) {
                    for (AdvancedAbilityBean it : result) {
                        // An id already in the cache keeps its value, so the first value cached
                        // for an id wins over later replies.
                        if (it == null || it.getDevId() == null || cache.containsKey(it.getDevId())) {
                            continue;
                        }
                        // Only the exact string "1" means enabled; any other value, null included,
                        // is cached as false.
                        boolean isEnable = "1".equals(it.getValue());
                        if (isEnable) {
                            enableDevs.add(it.getDevId());
                        }
                        resultMap.put(it.getDevId(), isEnable);
                    }
                }
                // The cache is written before listeners and the callback run; getAbilityTimely's
                // second pass relies on finding these values.
                cache.putAll(resultMap);
                // Only ids newly cached as true are reported; ids cached as false notify no one.
                handleAbilityUpdateListener(enableDevs);
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }
        });
    }

    private void handleAbilityUpdateListener(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        if (L.getLogStatus()) {
            L.i(TAG, "handleAbilityUpdateListener:" + JSON.toJSONString(ids));
        }
        for (WeakReference<YuAdvancedAbilityUpdateListener> it : abilityUpdateListeners) {
            if (it != null && it.get() != null) {
                it.get().onAdvancedAbilityDeviceListUpdated(ids);
            }
        }
    }

    /**
     * Clears listeners and cache but not the pending ids, so cleared ids are fetched again on
     * their next lookup.
     */
    public void release() {
        abilityUpdateListeners.clear();
        cache.clear();
    }

    private interface FetchAdvancedAbilityCallback {
        void onSuccess(Map<String, Boolean> map);

        void onFailure(String errCode, String errMsg);
    }
}
