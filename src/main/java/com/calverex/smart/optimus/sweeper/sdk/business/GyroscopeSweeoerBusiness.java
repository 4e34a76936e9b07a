/*
 * Wraps four cloud calls for sweeper cleaning records: the latest record, the history list,
 * single-record detail and deletion. Each method builds ApiParams from an API name and version,
 * requires a session, posts its fields, and hands off to the inherited async request. The listener
 * receives the parsed bean, or a Boolean for deletion.
 */
package com.calverex.smart.optimus.sweeper.sdk.business;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.optimus.sweeper.api.bean.HistoryResultBean;
import com.calverex.smart.optimus.sweeper.api.bean.RecordDetaiBean;

import java.util.List;

public class GyroscopeSweeoerBusiness extends Business {
    /**
     * Delete and list are called with version 1.0; detail and latest are called with version 2.0.
     */
    public static final String HISTORY_DELETE = "thing.m.sweeper.cleaning.history.delete";
    public static final String HISTORY_GET = "thing.m.sweeper.cleaning.history.get";
    public static final String HISTORY_DETAIL = "thing.m.device.media.detail";
    public static final String LATESTCLEANRECORD = "thing.m.device.media.latest";


    /**
     * 查询最新一次的清扫记录
     *
     * @param devId    设备ID
     * @param nextKey  下一页key
     * @param pageSize 每页大小
     * @param listener 回调
     */
    public void queryLatestCleanRecord(String devId, String nextKey, int pageSize, ResultListener<RecordDetaiBean> listener) {
        ApiParams apiParams = new ApiParams(LATESTCLEANRECORD, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        // The paging key is posted as "start" and the page size as "size"; getCleanRecordDetail
        // uses the same names.
        apiParams.putPostData("start", nextKey);
        apiParams.putPostData("size", pageSize);
        asyncRequest(apiParams, RecordDetaiBean.class, listener);
    }

    /**
     * 获取清扫记录列表
     *
     * @param devId     设备ID
     * @param offset    偏移量
     * @param limit     一次返回的条数
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param listener  回调
     */
    public void getHistoryCleanRecordList(String devId, int offset, int limit, long startTime, long endTime, ResultListener<HistoryResultBean> listener) {
        ApiParams apiParams = new ApiParams(HISTORY_GET, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("offset", offset);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("startTime", startTime);
        // The time range is posted as given, with no check that startTime is before endTime.
        apiParams.putPostData("endTime", endTime);
        asyncRequest(apiParams, HistoryResultBean.class, listener);
    }

    /**
     * 获取清扫记录单条详细数据
     *
     * @param devId      设备ID
     * @param subRecordId 历史ID
     * @param nextKey    下一页key
     * @param pageSize   每页大小
     * @param listener   回调
     */
    public void getCleanRecordDetail(String devId, int subRecordId, String nextKey, int pageSize, ResultListener<RecordDetaiBean> listener) {
        ApiParams apiParams = new ApiParams(HISTORY_DETAIL, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("subRecordId", subRecordId);
        apiParams.putPostData("start", nextKey);
        apiParams.putPostData("size", pageSize);
        asyncRequest(apiParams, RecordDetaiBean.class, listener);
    }

    /**
     * 删除一条或多条清扫记录
     *
     * @param devId     设备ID
     * @param recordIds 清扫记录列表
     * @param listener  回调
     */
    public void deleteHistoryCleanRecord(String devId, List<String> recordIds, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(HISTORY_DELETE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        // Joins the ids with commas and then cuts the trailing comma: ["a","b"] gives the builder
        // "a,b,", and substring turns it into "a,b". An empty list posts an empty string, and a
        // null list throws NullPointerException at isEmpty.
        String recordIdStr = "";
        StringBuilder builder = new StringBuilder();
        if (!recordIds.isEmpty()) {
            for (String recordId : recordIds) {
                builder.append(recordId).append(",");
            }
            recordIdStr = builder.substring(0, builder.length() - 1);
        }
        apiParams.putPostData("uuid", recordIdStr);
        asyncRequestBoolean(apiParams, listener);

    }
}
