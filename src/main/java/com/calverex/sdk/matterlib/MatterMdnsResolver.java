/*
 * Resolves DNS-SD service instances for the Matter stack and returns host, address, port and TXT
 * attributes through ChipMdnsCallback. resolve first checks the address the commissioning flow
 * already holds for the same instance name, and if one exists it answers directly without network
 * traffic. Otherwise it takes a reference on a Wi-Fi multicast lock and queues an NsdServiceInfo
 * for resolveNextInQueue. That method starts one NsdManager resolve at a time, guarded by the
 * volatile resolving flag and a 6-second timeout posted on the main looper. publish only logs, and
 * removeServices unregisters every listener held in registrationListeners.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import chip.platform.ChipMdnsCallback;
import chip.platform.ServiceResolver;

import com.calverex.sdk.matter.discover.NsdManagerInstance;
import com.calverex.sdk.matter.presenter.MatterDeviceCommission;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.ThingSmartNetWork;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MatterMdnsResolver implements ServiceResolver {

  private static final String TAG = "thing_matter " + MatterMdnsResolver.class.getSimpleName();
  /**
   * Listeners that removeServices unregisters from the shared NsdManager before emptying the list.
   */
  private List<NsdManager.RegistrationListener> registrationListeners = new ArrayList<>();
  /**
   * Set by startResolve and cleared by either ResolveListener callback. While it is true,
   * resolveNextInQueue answers a new request with an empty result instead of starting a second NSD
   * resolve.
   */
  private volatile boolean resolving = false;
  /**
   * Delay before timeoutResolveTask runs; a resolve with no reply is cleaned up 6000 ms after
   * startResolve posts the task.
   */
  private static final long RESOLVE_TIMEOUT_MS = 6000;

  private WifiManager.MulticastLock multicastLock;
  /**
   * Main-looper handler that schedules timeout tasks; onServiceResolved cancels through this same
   * handler, so both must use it.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Requests waiting for resolveNextInQueue; a concurrent queue because resolve callers, NSD
   * callbacks and the main-thread timeout all touch it.
   */
  private ConcurrentLinkedQueue<NsdServiceInfo> pendingResolves;

  public MatterMdnsResolver(Context applicationContext) {
    WifiManager wifiManager =
        (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
    multicastLock = wifiManager.createMulticastLock("chipMulticastLock");
    // Reference counted, so each acquire in resolve needs its own release; two overlapping
    // resolves acquire twice, and the lock stays held until both release.
    multicastLock.setReferenceCounted(true);
    pendingResolves = new ConcurrentLinkedQueue<>();
  }

  @Override
  public void publish(
      String serviceName,
      String hostName,
      String type,
      int port,
      String[] textEntriesKeys,
      byte[][] textEntriesDatas,
      String[] subTypes) {
    // Advertising is not implemented; nothing is published.
    L.w(TAG, "Not support yet.");
  }

  @Override
  public void removeServices() {
    L.d(TAG, "removeServices: ");
    // 移除所有的registrationListener
    for (NsdManager.RegistrationListener registrationListener : registrationListeners) {
      L.i(TAG, "Remove " + registrationListener);
      // Uses the same shared NsdManager instance that startResolve uses.
      NsdManagerInstance.INSTANCE
          .getNsdManager(ThingSmartNetWork.getAppContext())
          .unregisterService(registrationListener);
    }
    registrationListeners.clear();
  }

  @Override
  public void resolve(
      final String instanceName,
      final String serviceType,
      final long protocolCallbackHandle,
      final long protocolContextHandle,
      final ChipMdnsCallback chipMdnsCallback) {
    L.i(TAG, "Starting dns-sd resolve for '" + instanceName + "'");

    final IpAddressResponse ipAddressResponse =
        MatterDeviceCommission.INSTANCE.getIpAddressResponse();

    // The shortcut applies only when the stored response matches this exact instance name and at
    // least one of ipAddress or fallbackIpAddress is non-empty.
    if (ipAddressResponse != null
        && TextUtils.equals(instanceName, ipAddressResponse.instanceName)
        && (!TextUtils.isEmpty(ipAddressResponse.ipAddress)
            || !TextUtils.isEmpty(ipAddressResponse.fallbackIpAddress))) {

      // Prefers ipAddress; for example, an empty ipAddress with a fallback set yields the
      // fallback.
      final String directIp =
          TextUtils.isEmpty(ipAddressResponse.ipAddress)
              ? ipAddressResponse.fallbackIpAddress
              : ipAddressResponse.ipAddress;
      L.i(TAG, "use device ip '" + directIp + "' directly.");
      ThingExecutor.getInstance()
          .excutorCallerRunsPolicy(
              new Runnable() {
                @Override
                public void run() {
                  // The same string is passed as both hostname and address, with no TXT
                  // attributes; the port comes from the stored response.
                  chipMdnsCallback.handleServiceResolve(
                      instanceName,
                      serviceType,
                      directIp,
                      directIp,
                      ipAddressResponse.port,
                      null,
                      protocolCallbackHandle,
                      protocolContextHandle);
                }
              });
      // This path returns before the multicast lock is acquired, so it has no reference to
      // release.
      return;
    }

    // Acquired before the NSD request so that responses arriving during the resolve are received.
    // It is released in onServiceResolved, by the timeout task, or at once when another resolve is
    // already in flight.
    multicastLock.acquire();
    // Only name and type are set; NsdManager fills in host, port and attributes on success.
    final NsdServiceInfo serviceInfo = new NsdServiceInfo();
    serviceInfo.setServiceName(instanceName);
    serviceInfo.setServiceType(serviceType);
    L.d(TAG, "thing_matter Starting service resolution for '" + instanceName + "'");
    // Scheduled by startResolve. If the lock is held, it releases one reference and drops every
    // queued request; onServiceResolved cancels it.
    Runnable timeoutResolveTask =
        new Runnable() {
          @Override
          public void run() {
            L.i(TAG, "......release " + multicastLock.isHeld());
            if (multicastLock.isHeld()) {
              multicastLock.release();
              pendingResolves.clear();
            }
          }
        };
    // Enqueued, then polled right away by resolveNextInQueue together with this call's callback
    // and handles.
    pendingResolves.add(serviceInfo);
    resolveNextInQueue(
        instanceName,
        serviceType,
        protocolCallbackHandle,
        protocolContextHandle,
        chipMdnsCallback,
        timeoutResolveTask);
  }

  /**
   * Polls the queue head and starts it when no resolve is running. Otherwise it releases one lock
   * reference and reports null host and address with port 0. An empty queue does nothing.
   */
  private final void resolveNextInQueue(
      String instanceName,
      String serviceType,
      long protocolCallbackHandle,
      long protocolContextHandle,
      ChipMdnsCallback chipMdnsCallback,
      Runnable timeoutResolveTask) {
    NsdServiceInfo serviceInfo = pendingResolves.poll();
    if (serviceInfo != null && !resolving) {
      // resolve using standard resolver.
      L.i(TAG, "resolveNextInQueue " + serviceInfo.toString());
      startResolve(
          instanceName,
          serviceType,
          protocolCallbackHandle,
          protocolContextHandle,
          chipMdnsCallback,
          serviceInfo,
          timeoutResolveTask);
    } else if (serviceInfo != null) {
      // Another resolve is in flight: drop this request's lock reference and report an empty result.
      if (multicastLock.isHeld()) {
        multicastLock.release();
      }
      ThingExecutor.getInstance()
          .excutorCallerRunsPolicy(
              new Runnable() {
                @Override
                public void run() {
                  chipMdnsCallback.handleServiceResolve(
                      instanceName,
                      serviceType,
                      null,
                      null,
                      0,
                      null,
                      protocolCallbackHandle,
                      protocolContextHandle);
                }
              });
    }
  }

  /**
   * Marks resolving before handing the request to NsdManager, then arms the timeout for this
   * request.
   */
  private void startResolve(
      String instanceName,
      String serviceType,
      long protocolCallbackHandle,
      final long protocolContextHandle,
      ChipMdnsCallback chipMdnsCallback,
      NsdServiceInfo serviceInfo,
      Runnable timeoutResolveTask) {
    L.i(TAG, "start resolve");
    resolving = true;
    NsdManagerInstance.INSTANCE
        .getNsdManager(ThingSmartNetWork.getAppContext())
        .resolveService(
            serviceInfo,
            createResolveListener(
                instanceName,
                serviceType,
                protocolCallbackHandle,
                protocolContextHandle,
                chipMdnsCallback,
                timeoutResolveTask));
    // Posted after resolveService, so the 6-second window counts from when the request was handed
    // over.
    mainHandler.postDelayed(timeoutResolveTask, RESOLVE_TIMEOUT_MS);
  }

  /**
   * Binds one request's callback, handles and timeout task, so each result reaches the native
   * context that asked for it.
   */
  private NsdManager.ResolveListener createResolveListener(
      String instanceName,
      String serviceType,
      long protocolCallbackHandle,
      final long protocolContextHandle,
      ChipMdnsCallback chipMdnsCallback,
      Runnable timeoutResolveTask) {
    return new NsdManager.ResolveListener() {
      @Override
      public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Cleared first so the resolveNextInQueue call below may start the next queued request. A
        // failure reports an empty result to chipMdnsCallback, and the lock stays held until the
        // timeout task runs.
        resolving = false;
        L.w(
            TAG,
            "thing_matter Failed to resolve service \ud83d\ude2d'"
                + serviceInfo.getServiceName()
                + "': "
                + errorCode);
        // Null host and address with port 0 tell the native side the resolve failed.
        chipMdnsCallback.handleServiceResolve(
            instanceName,
            serviceType,
            null,
            null,
            0,
            null,
            protocolCallbackHandle,
            protocolContextHandle);
        resolveNextInQueue(
            instanceName,
            serviceType,
            protocolCallbackHandle,
            protocolContextHandle,
            chipMdnsCallback,
            timeoutResolveTask);
      }

      @Override
      public void onServiceResolved(NsdServiceInfo serviceInfo) {
        resolving = false;
        L.i(
            TAG,
            "thing_matter Resolved service success \ud83d\ude04'"
                + serviceInfo.getServiceName()
                + "' to "
                + serviceInfo.getHost().getHostAddress());
        // Host name and address both come from getHost(); the TXT records pass through as the
        // attribute map.
        chipMdnsCallback.handleServiceResolve(
            instanceName,
            serviceType,
            serviceInfo.getHost().getHostName(),
            serviceInfo.getHost().getHostAddress(),
            serviceInfo.getPort(),
            serviceInfo.getAttributes(),
            protocolCallbackHandle,
            protocolContextHandle);

        // Releases the reference taken in resolve, then cancels the timeout so it cannot release
        // another reference or clear later queued requests.
        if (multicastLock.isHeld()) {
          multicastLock.release();
        }
        mainHandler.removeCallbacks(timeoutResolveTask);
      }
    };
  }
}
