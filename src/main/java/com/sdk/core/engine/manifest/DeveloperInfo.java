/*
 * Holds the developer record from the manifest: id, name, code and three feature flags for moat,
 * IAS and native video. readJson fills them and writeJson emits the same keys.
 */
package com.sdk.core.engine.manifest;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperInfo implements Serializable {
    private String developerId;
    private String developerName;
    private String code;
    private boolean moatEnabled;
    private boolean iasEnabled;
    private boolean nativeVideoEnabled;

    public DeveloperInfo() {

    }

    public String getCode() {
        return code;
    }

    /**
     * The developer id, which ad pages take as their site.
     */
    public String getSiteId() {
        return developerId;
    }

    public boolean isMoatEnabled() {
        return moatEnabled;
    }

    public boolean isIasEnabled() {
        return iasEnabled;
    }

    public boolean isNativeVideoEnabled() {
        return nativeVideoEnabled;
    }

    /**
     * Requires id, name and code. Each flag reads its own key ("isNativeVideo", "moat", "ias") and
     * is true whenever that key is absent. Only an explicit false turns a feature off, so a
     * manifest that omits all three enables everything.
     */
    public void readJson(JSONObject obj) throws JSONException {
        developerId = obj.getString("id");
        developerName = obj.getString("name");
        code = obj.getString("code");
        if (obj.has("isNativeVideo")) {
            nativeVideoEnabled = obj.getBoolean("isNativeVideo");
        } else {
            // Let's set to true as default
            nativeVideoEnabled = true;
        }

        if (obj.has("moat")) {
            moatEnabled = obj.getBoolean("moat");
        } else {
            moatEnabled = true;
        }

        if (obj.has("ias")) {
            iasEnabled = obj.getBoolean("ias");
        } else {
            iasEnabled = true;
        }
    }

    /**
     * Writes id, name, code and the three flags, so rereading this output keeps them.
     */
    public void writeJson(JSONObject obj) throws JSONException {
        obj.put("id", developerId);
        obj.put("name", developerName);
        obj.put("code", code);
        obj.put("moat", moatEnabled);
        obj.put("isNativeVideo", nativeVideoEnabled);
        obj.put("ias", iasEnabled);
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        writeJson(obj);
        return obj;
    }

    @Override
    public String toString() {

        return null;
    }

}
