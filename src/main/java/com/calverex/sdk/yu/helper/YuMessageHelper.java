/*
 * Reads typed values out of a message's ext map, falling back to a default.
 */
package com.calverex.sdk.yu.helper;

import com.calverex.sdk.yu.bean.YuMessage;

public class YuMessageHelper {
    /**
     * Returns defaultValue only when ext is null or the key is absent; a key present with a null
     * value returns null.
     */
    public static <T> T getFromExt(YuMessage message, String key, T defaultValue) {
        T result = defaultValue;
        if (message.ext != null && message.ext.containsKey(key)) {
            try {
                result = (T) message.ext.get(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
