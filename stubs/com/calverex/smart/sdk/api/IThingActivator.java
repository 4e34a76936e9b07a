// Stand-in for the vendor home/user/device SDK (not served by any registry): one access-point pairing run.
package com.calverex.smart.sdk.api;

public interface IThingActivator {
    void start();

    void stop();

    void onDestroy();
}
