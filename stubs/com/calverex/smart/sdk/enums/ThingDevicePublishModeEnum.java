// Stand-in for the vendor home/user/device SDK (not served by any registry): the route a data-point command takes.
package com.calverex.smart.sdk.enums;

public enum ThingDevicePublishModeEnum {
    ThingDevicePublishModeInternet
}
