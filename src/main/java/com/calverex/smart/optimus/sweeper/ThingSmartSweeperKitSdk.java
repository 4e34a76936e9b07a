/*
 * Serves the sweeper kit interface as an optimus service and hands out sweeper components. init
 * stores the context weakly, and only getSweeperP2PInstance depends on it. File download and P2P
 * objects are created fresh on each call, while the gyroscope/visual kit and the sweeper kit come
 * from their classes' getInstance.
 */
package com.calverex.smart.optimus.sweeper;

import android.content.Context;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.optimus.annotation.ThingOptimusService;
import com.calverex.smart.optimus.sdk.AbstractOptimusManager;
import com.calverex.smart.optimus.sweeper.api.IThingGyroscopeAndVisualSweeperKit;
import com.calverex.smart.optimus.sweeper.api.IThingSweeperFileDownload;
import com.calverex.smart.optimus.sweeper.api.IThingSweeperKit;
import com.calverex.smart.optimus.sweeper.api.IThingSweeperKitSdk;
import com.calverex.smart.optimus.sweeper.api.IThingSweeperP2P;
import com.calverex.smart.optimus.sweeper.sdk.presenter.SweeperFileDownload;
import com.calverex.smart.optimus.sweeper.sdk.presenter.SweeperP2PKit;
import com.calverex.smart.optimus.sweeper.sdk.presenter.ThingGyroAndVisualSweeperKit;
import com.calverex.smart.optimus.sweeper.sdk.presenter.ThingSweeperKit;

import java.lang.ref.WeakReference;

@ThingOptimusService(IThingSweeperKitSdk.class)
public class ThingSmartSweeperKitSdk extends AbstractOptimusManager implements IThingSweeperKitSdk {
    private static final String TAG = "ThingSmartSweeperKitSdk";
    /**
     * Held weakly so that this service does not keep the Context alive; once the context is
     * collected, P2P instances can no longer be made.
     */
    private WeakReference<Context> weakReference;

    @Override
    public String version() {
        return "5.1.0";
    }

    @Override
    public void init(Context context) {
        L.i(TAG, "init ThingSmartSweeperKitSdk");
        weakReference = new WeakReference<>(context);
    }

    @Override
    public Object identifier() {
        return 4;
    }

    @Override
    public IThingSweeperFileDownload newFileDownloadInstance(String devId) {
        return new SweeperFileDownload(devId);
    }

    @Override
    public IThingSweeperP2P getSweeperP2PInstance(String devId) {
        // Returns null before init has run or after the context has been collected.
        if (weakReference != null && weakReference.get() != null) {
            return new SweeperP2PKit(devId, weakReference.get());
        }
        return null;
    }

    @Override
    public IThingGyroscopeAndVisualSweeperKit getGyroscopeAndVisualSweeperKit() {
        return ThingGyroAndVisualSweeperKit.getInstance();
    }

    @Override
    public IThingSweeperKit getSweeperInstance() {
        return ThingSweeperKit.getInstance();
    }
}
