/*
 * Models a scene action whose state is split in two. Core fields (id, executor, entity id,
 * executor and extra properties) live in the ActionBase held by the ScopesAction parent. Display
 * and device fields live in a private SceneActionExtBean, which scopesExtBean exposes. Most
 * accessors just delegate to one side. Standard scene ids and a converted temperature are not
 * stored as fields; they are read from and written to the extra property map.
 */
package com.calverex.smart.scene.model.action;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calverex.scene.core.bean.ActionBase;
import com.calverex.scene.core.bean.ScopesAction;
import com.calverex.smart.sdk.bean.UiInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The ignored names keep the parent's action object and the two derived getters out of JSON, while
 * their data still travels inside extraProperty. Disabling circular reference detection writes
 * repeated objects in full instead of as fastjson $ref links.
 */
@JSONType(ignores = {"action", "standardSceneInfo", "convertTemp"}, serialzeFeatures = SerializerFeature.DisableCircularReferenceDetect)
public class SceneAction extends ScopesAction<SceneActionExtBean> implements Serializable {

    //生成自定义的扩展数
    private final SceneActionExtBean mExt = new SceneActionExtBean();

    // mExt comes from a field initializer, so every constructor gets its own fresh ext bean after
    // super returns.
    public SceneAction() {
        super(new ActionBase());
    }

    // Wraps an existing ActionBase; the ext fields start at their defaults.
    public SceneAction(ActionBase actionAdapter) {
        super(actionAdapter);
    }

    public SceneAction(final Map<String, List<String>> actionDisplayNew, final Map<String, Object> extraProperty,
                       final String actionExecutor, final String entityId, final boolean devDelMark, final String entityName,
                       final Map<String, Object> executorProperty, final String id, final String devIcon, final boolean isDevOnline,
                       final String uiid, final String productId, final String productPic,
                       final String deleteDevIcon, final String defaultIconUrl, final UiInfo uiInfo, final UiInfo androidUiInfo, final long i18nTime, final String pid) {
        // An anonymous subclass's instance initializer fills the core fields before the base goes
        // to super. The ext fields are set afterwards, because mExt is only initialized once super
        // has returned.
        super(new ActionBase() {
            {
                setId(id);
                setActionExecutor(actionExecutor);
                setEntityId(entityId);
                setExecutorProperty(executorProperty);
                setExtraProperty(extraProperty);
            }
        });
        mExt.setActionDisplayNew(actionDisplayNew);
        mExt.setDevDelMark(devDelMark);
        mExt.setEntityName(entityName);
        mExt.setDevIcon(devIcon);
        mExt.setDevOnline(isDevOnline);
        mExt.setUiid(uiid);
        mExt.setProductId(productId);
        mExt.setProductPic(productPic);
        mExt.setDeleteDevIcon(deleteDevIcon);
        mExt.setDefaultIconUrl(defaultIconUrl);
        mExt.setUiInfo(uiInfo);
        mExt.setI18nTime(i18nTime);
        mExt.setPid(pid);
        mExt.setAndroidUiInfo(androidUiInfo);
    }

    public UiInfo getUiInfo() {
        return mExt.getUiInfo();
    }

    public void setUiInfo(UiInfo uiInfo) {
        mExt.setUiInfo(uiInfo);
    }

    public UiInfo getAndroidUiInfo() {
        return mExt.getAndroidUiInfo();
    }

    public void setAndroidUiInfo(UiInfo uiInfo) {
        mExt.setAndroidUiInfo(uiInfo);
    }

    public long getI18nTime() {
        return mExt.getI18nTime();
    }

    public void setI18nTime(long i18nTime) {
        mExt.setI18nTime(i18nTime);
    }

    public String getPid() {
        return mExt.getPid();
    }

    public void setPid(String pid) {
        mExt.setPid(pid);
    }

    public Map<String, java.util.List<String>> getActionDisplayNew() {
        return mExt.getActionDisplayNew();
    }

    public void setActionDisplayNew(Map<String, List<String>> actionDisplayNew) {
        mExt.setActionDisplayNew(actionDisplayNew);
    }

    // The extraProperty, executor, entityId, executorProperty and id accessors read and write the
    // parent's ActionBase, not mExt.
    public Map<String, Object> getExtraProperty() {
        return getAction().extraProperty();
    }

    public void setExtraProperty(Map<String, Object> extraProperty) {
        getAction().setExtraProperty(extraProperty);
    }

    public String getActionExecutor() {
        return getAction().actionExecutor();
    }

    public void setActionExecutor(String actionExecutor) {
        getAction().setActionExecutor(actionExecutor);
    }

    public String getEntityId() {
        return getAction().entityId();
    }

    public void setEntityId(String entityId) {
        getAction().setEntityId(entityId);
    }

    public boolean isDevDelMark() {
        return mExt.isDevDelMark();
    }

    public void setDevDelMark(boolean devDelMark) {
        mExt.setDevDelMark(devDelMark);
    }

    public String getEntityName() {
        return mExt.getEntityName();
    }

    public void setEntityName(String entityName) {
        mExt.setEntityName(entityName);
    }

    public Map<String, Object> getExecutorProperty() {
        return getAction().executorProperty();
    }

    public void setExecutorProperty(Map<String, Object> executorProperty) {
        getAction().setExecutorProperty(executorProperty);
    }

    public String getId() {
        return getAction().id();
    }

    public void setId(String id) {
        getAction().setId(id);
    }

    public String getDevIcon() {
        return mExt.getDevIcon();
    }

    public void setDevIcon(String devIcon) {
        mExt.setDevIcon(devIcon);
    }

    public boolean isDevOnline() {
        return mExt.isDevOnline();
    }

    public void setDevOnline(boolean devOnline) {
        mExt.setDevOnline(devOnline);
    }

    public String getUiid() {
        return mExt.getUiid();
    }

    public void setUiid(String uiid) {
        mExt.setUiid(uiid);
    }

    public String getProductId() {
        return mExt.getProductId();
    }

    public void setProductId(String productId) {
        mExt.setProductId(productId);
    }

    public String getProductPic() {
        return mExt.getProductPic();
    }

    public void setProductPic(String productPic) {
        mExt.setProductPic(productPic);
    }

    public String getDeleteDevIcon() {
        return mExt.getDeleteDevIcon();
    }

    public void setDeleteDevIcon(String deleteDevIcon) {
        mExt.setDeleteDevIcon(deleteDevIcon);
    }

    public String getDefaultIconUrl() {
        return mExt.getDefaultIconUrl();
    }

    public void setDefaultIconUrl(String defaultIconUrl) {
        mExt.setDefaultIconUrl(defaultIconUrl);
    }

    // Returns null when there is no extra property map. Otherwise it returns [sid, gid, gwId],
    // with null for any missing key; a value that is not a String throws ClassCastException.
    public String[] getStandardSceneInfo() {
        String[] sDIArray = null;
        Map<String, Object> extraProperty = getAction().extraProperty();
        if (extraProperty != null) {
            sDIArray = new String[3];
            sDIArray[0] = (String) extraProperty.get("sid");
            sDIArray[1] = (String) extraProperty.get("gid");
            sDIArray[2] = (String) extraProperty.get("gwId");
        }
        return sDIArray;
    }

    public void setStandardSceneInfo(String[] standardSceneInfo) {
        // A missing map is replaced by a new HashMap and set back even if nothing is written. The
        // first three entries are written only when the array has at least 3, and any extra
        // entries are ignored. For example, {"s1","g1","w1"} gives sid=s1, gid=g1, gwId=w1.
        Map<String, Object> extraProperty = getAction().extraProperty();
        if (extraProperty == null) {
            extraProperty = new HashMap<>();
        }
        if (standardSceneInfo != null && standardSceneInfo.length >= 3) {
            extraProperty.put("sid", standardSceneInfo[0]);
            extraProperty.put("gid", standardSceneInfo[1]);
            extraProperty.put("gwId", standardSceneInfo[2]);
        }
        getAction().setExtraProperty(extraProperty);
    }

    public boolean containStandardSceneInfo() {
        Map<String, Object> extraProperty = getAction().extraProperty();
        // Checks only that all three keys are present; their values may still be null.
        return extraProperty != null && extraProperty.containsKey("gid") && extraProperty.containsKey("sid") && extraProperty.containsKey("gwId");
    }


    /**
     * 获取转换后的温度
     */
    public Map<String, Integer> getConvertTemp() {
        // Parses the stored value's toString as JSON into a name-to-Integer map, so a value of
        // {"c":25} yields c→25. A missing key returns null. A null value or text that cannot be
        // parsed also returns null, because the exception is caught.
        if (getExtraProperty() == null || !getExtraProperty().containsKey("convertTemp")) {
            return null;
        } else {
            try {
                return JSONObject.parseObject(Objects.requireNonNull(getExtraProperty().get("convertTemp")).toString(),
                        new TypeReference<Map<String, Integer>>() {
                        });
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public SceneActionExtBean scopesExtBean() {
        return mExt;
    }
}
