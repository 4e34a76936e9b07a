// Stand-in for the vendor home/user/device SDK (not served by any registry): the devices to share.
package com.calverex.smart.sdk.bean;

import java.util.List;

public class ShareIdBean {
    private List<String> devIds;

    public void setDevIds(List<String> devIds) {
        this.devIds = devIds;
    }
}
