// Stand-in for the vendor home/user/device SDK (not served by any registry): its device data
// (schema) part, returned by ThingHomeSdk.getDataInstance(). It knows no product: getSchema
// answers the schema a caller gave for the device (CloudStandIn.putSchema), else null.
package com.calverex.smart.home.sdk;

import com.calverex.smart.android.device.bean.SchemaBean;

import java.util.Map;

public class DataStandIn {

    public Map<String, SchemaBean> getSchema(String devId) {
        synchronized (CloudStandIn.class) {
            return CloudStandIn.schemas.get(devId);
        }
    }
}
