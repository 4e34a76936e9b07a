// Stand-in for the vendor home/user/device SDK (not served by any registry): the ways a device can be reached.
package com.calverex.smart.interior.device.bean;

public enum CommunicationEnum {
    BLE
}
