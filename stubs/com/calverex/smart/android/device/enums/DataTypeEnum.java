// Stand-in for the vendor home/user/device SDK (not served by any registry): data-point value types of a device schema.
package com.calverex.smart.android.device.enums;

public enum DataTypeEnum {
    RAW("raw");

    private final String type;

    DataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
