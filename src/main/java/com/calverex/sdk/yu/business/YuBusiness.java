/*
 * Wraps the one cloud call that fetches ability values for a list of devices.
 */
package com.calverex.sdk.yu.business;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.yu.bean.AdvancedAbilityBean;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;

import java.util.ArrayList;
import java.util.List;

public class YuBusiness extends Business {

    /**
     * The id list is posted as a JSON array string together with code, and the reply is parsed
     * into AdvancedAbilityBean items delivered asynchronously to listener.
     */
    public void getAdvancedAbility(List<String> devIdList, String code,
             ResultListener<ArrayList<AdvancedAbilityBean>> listener) {
        ApiParams apiParams = new ApiParams("thing.m.device.high.power.list", "1.0");

        apiParams.putPostData("devIds", JSON.toJSONString(devIdList));
        apiParams.putPostData("code", code);
        asyncArrayList(apiParams, AdvancedAbilityBean.class, listener);
    }

}
