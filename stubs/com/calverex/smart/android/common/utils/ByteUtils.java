// Stand-in for the vendor home/user/device SDK (not served by any registry): byte decoding. The robots' records
// are little-endian (as CurrentMapObj.bytesToInt of the app decodes them).
package com.calverex.smart.android.common.utils;

public class ByteUtils {
    public static int bytesToInt(byte[] src, int offset) {
        return (src[offset] & 0xFF)
                | (src[offset + 1] & 0xFF) << 8
                | (src[offset + 2] & 0xFF) << 16
                | (src[offset + 3] & 0xFF) << 24;
    }
}
