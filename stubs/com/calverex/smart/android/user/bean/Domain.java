// Stand-in for the vendor home/user/device SDK (not served by any registry): the region an account belongs to.
package com.calverex.smart.android.user.bean;

public class Domain {
    private final String regionCode;

    public Domain(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getRegionCode() {
        return regionCode;
    }
}
