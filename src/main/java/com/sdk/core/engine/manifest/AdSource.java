/*
 * Holds the fields every manifest ad source shares: a type string, an optional template id and an
 * optional ordering value. They are read from and written to JSON under the same keys. Subclasses
 * extend readJson and writeJson with their own keys, and toString renders the JSON form, or
 * "<invalid json>" if that fails.
 */
package com.sdk.core.engine.manifest;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdSource implements Serializable {
    private Long templateId;
    private Long sourceOrder;
    private String sourceType;

    /**
     * Sorts sources by descending source order because compare returns rhs minus lhs. For orders 1
     * and 3 the result is 3 - 1 = 2, so the source with order 3 sorts first.
     */
    public static Comparator<AdSource> sourceOrderComparator = new Comparator<AdSource>() {
        @Override
        public int compare(AdSource o1, AdSource o2) {
            return compareSources(o1, o2);
        }

        public int compareSources(AdSource lhs, AdSource rhs) {
            long lhsOrder = lhs.getSourceOrder();
            return (int) rhs.getSourceOrder() - (int) lhsOrder;
        }
    };

    public AdSource() {

    }

    public AdSource(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public long getSourceOrder() {
        return sourceOrder;
    }

    /**
     * Always writes source_type, but writes template_id and source_order only when set, so
     * readJson on this output restores the same fields.
     */
    public void writeJson(JSONObject obj) throws JSONException {
        obj.put("source_type", sourceType);
        if (templateId != null)
            obj.put("template_id", templateId);
        if (sourceOrder != null)
            obj.put("source_order", sourceOrder);
    }

    /**
     * Requires source_type. A missing template_id or source_order leaves that field at its current
     * value rather than clearing it.
     */
    public void readJson(JSONObject obj) throws JSONException {
        sourceType = obj.getString("source_type");
        if (obj.has("template_id")) {
            templateId = obj.getLong("template_id");
        }
        if (obj.has("source_order")) {
            sourceOrder = obj.getLong("source_order");
        }
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        writeJson(obj);
        return obj;
    }

    @Override
    public String toString() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            return "<invalid json>";
        }
    }
}
