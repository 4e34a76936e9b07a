// Stand-in for the vendor home/user/device SDK (not served by any registry): pairing modes (access-point mode only is used).
package com.calverex.smart.sdk.enums;

public enum ActivatorModelEnum {
    THING_AP
}
