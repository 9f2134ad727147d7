// Stand-in for the host platform's form show parameter: only the members this project calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.base.BaseShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** What to open: the form id, its status, custom params, open style and the close callback. */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private Object pkId;
    private String pageId;
    private String parentPageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    /**
     * Builds the parameter from a map: "formId" names the form, "pkId" the record to open; every entry is
     * also kept as a custom param. A bill form gives a BillShowParameter, a base data form a BaseShowParameter.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        Object formId = map == null ? null : map.get("formId");
        FormShowParameter p;
        String formType = formId == null ? "form" : formTypeOf(formId.toString());
        if ("bill".equals(formType)) {
            p = new BillShowParameter();
        } else if ("base".equals(formType)) {
            p = new BaseShowParameter();
        } else {
            p = new FormShowParameter();
        }
        if (map != null) {
            p.setFormId(formId == null ? null : formId.toString());
            if (map.get("pkId") != null) {
                p.setPkId(map.get("pkId"));
            }
            p.getCustomParams().putAll(map);
        }
        return p;
    }

    private static String formTypeOf(String formId) {
        if (!EntityMetadataCache.exists(formId)) {
            return "form";
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        return type.getFormType();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Takes the map itself (later changes to it are seen by the opened form). */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** A collection comes back as the JSON array the page passes it as (e.g. ["a","b"]). */
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        Object v = customParams.get(key);
        return (T) (v instanceof java.util.Collection && !(v instanceof com.alibaba.fastjson.JSONArray) ? com.alibaba.fastjson.JSON.toJSON(v) : v);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{').append("formId=").append(formId);
        if (pkId != null) {
            sb.append(", pkId=").append(pkId);
        }
        sb.append(", status=").append(status).append(", showType=").append(openStyle.getShowType());
        if (caption != null) {
            sb.append(", caption=").append(caption);
        }
        if (closeCallBack != null) {
            sb.append(", callback=").append(closeCallBack.getActionId());
        }
        if (!customParams.isEmpty()) {
            sb.append(", customParams=").append(customParams);
        }
        return sb.append('}').toString();
    }
}
