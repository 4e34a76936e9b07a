/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.ixtetia.legee7;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.ixtetia.legee7.permission.JPUSH_MESSAGE";
    }
}
