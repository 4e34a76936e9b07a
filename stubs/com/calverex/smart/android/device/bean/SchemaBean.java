// Stand-in for the vendor home/user/device SDK (not served by any registry): the definition of one data point
// of a device's product. The stand-in knows no product: a caller (a test) gives a device's schema
// through CloudStandIn.putSchema.
package com.calverex.smart.android.device.bean;

public class SchemaBean {
    private final String schemaType;
    private final String property;

    /** schemaType as "enum", "string", "raw"...; property as JSON, e.g. {"range":["a","b"]}. */
    public SchemaBean(String schemaType, String property) {
        this.schemaType = schemaType;
        this.property = property;
    }

    public String getSchemaType() {
        return schemaType;
    }

    public String getProperty() {
        return property;
    }
}
