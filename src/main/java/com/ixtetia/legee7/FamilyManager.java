/*
 * Holds one process-wide FamilyManager, whose public currentHomeBean field lets all callers share
 * one HomeBean reference.
 */
package com.ixtetia.legee7;

import com.calverex.smart.home.sdk.bean.HomeBean;

public class FamilyManager {

    public static final String TAG = "FamilyManager";

    //单例
    private static volatile FamilyManager instance;

    public HomeBean currentHomeBean;

    /**
     * 获取单例对象
     */
    public static FamilyManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two racing
        // threads from both constructing one, and volatile makes the finished object visible to
        // other threads.
        if (instance == null) {
            synchronized (FamilyManager.class) {
                if (instance == null) {
                    instance = new FamilyManager();
                }
            }
        }
        return instance;
    }


}
