/*
 * Describes one creative from the manifest: its id, name, product and source type, dates, and the
 * set of asset path keys it uses. readJson fills these from JSON, and mapAssets resolves the keys
 * against a Manifest's asset table. A creative and its assets are linked only through the key that
 * Manifest.toPathKey produces.
 */
package com.sdk.core.engine.manifest;

import com.pelmevex.cache.Log2;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative implements Serializable {
    Long creativeId;
    String productType;
    String creativeName;
    String sourceType;
    Calendar lastModified;
    Calendar offlineExpiration;
    /**
     * Holds path keys made by Manifest.toPathKey, not the raw URLs, so lookups against the
     * manifest's asset map match.
     */
    HashSet<String> assetUrls = new HashSet<String>();

    public Long getCreativeId() {
        return creativeId;
    }

    /**
     * Maps each of this creative's path keys to the manifest asset stored under that key. A key
     * the manifest lacks maps to null rather than being left out.
     */
    public Map<String, CachedAsset> mapAssets(Manifest manifest) {
        Map<String,CachedAsset> map = new HashMap<String, CachedAsset>();
        for (String url: assetUrls) {
            map.put(url, manifest.getAsset(url));
        }
        return map;
    }

    public void readJson(JSONObject obj) throws JSONException {
        creativeId = obj.getLong("id");
        productType = obj.has("product_type") ? obj.getString("product_type") : null;
        creativeName = obj.getString("name");
        lastModified = obj.has("last_modified")
                ? Manifest.parseDate(obj.getString("last_modified"))
                : null;
        offlineExpiration = Manifest.parseDate(obj.getString("offline_expiration"));
        JSONArray arr = obj.getJSONArray("assets");
        // A creative without source_type is treated as "doubleclick".
        sourceType = obj.has("source_type") ? obj.getString("source_type") : "doubleclick";
        assetUrls = new HashSet<String>();
        for (int ii = 0; ii < arr.length(); ++ii) {
            String url = arr.getString(ii).replaceAll("\\s", "");
            try {
                assetUrls.add(Manifest.toPathKey(url));
            } catch (MalformedURLException e) {
                Log2.logWarning("malformed asset url in creative " + creativeId + " url " + url);
            }
        }
    }

    public void writeJson(JSONObject obj) throws JSONException {
        obj.put("id", creativeId);
        if (productType != null)
            obj.put("product_type", productType);
        obj.put("source_type", sourceType);
        obj.put("name", creativeName);
        if (lastModified != null)
            obj.put("last_modified", Manifest.formatDate(lastModified));
        obj.put("offline_expiration", Manifest.formatDate(offlineExpiration));
        obj.put("assets", new JSONArray(assetUrls));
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
        } catch (Exception e) {
            return "<invalid json>";
        }
    }
}
