/*
 * Describes one downloadable asset listed in the manifest: its URL, the local path key derived
 * from it, its content type, size, caching flag and two dates.
 */
package com.sdk.core.engine.manifest;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedAsset implements Serializable {
    String localPath;
    String url;
    String contentType;
    long size;
    boolean alwaysCache;
    Calendar expirationDate;
    Calendar lastModified;

    public String getLocalPath() {
        return localPath;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public void readJson(JSONObject obj) throws JSONException {
        url = obj.getString("url");
        try {
            localPath = Manifest.toPathKey(url);
        } catch (MalformedURLException e) {
            throw new JSONException("malformed url for asset " + url);
        }
        contentType = obj.getString("content_type");
        size = obj.getLong("size");
        // Only the value 1 sets alwaysCache; 0 or any other number reads as false.
        alwaysCache = obj.getLong("always_cache") == 1;
        expirationDate = Manifest.parseDate(obj.getString("expiration_date"));
        lastModified = Manifest.parseDate(obj.getString("last_modified"));
    }

    public void writeJson(JSONObject obj) throws JSONException {
        // The path key is written under "id"; readJson never reads that key and derives the path
        // from "url" again.
        obj.put("id", localPath);
        obj.put("url", url);
        obj.put("content_type", contentType);
        obj.put("size", size);
        obj.put("always_cache", alwaysCache ? 1 : 0);
        obj.put("expiration_date", Manifest.formatDate(expirationDate));
        obj.put("last_modified", Manifest.formatDate(lastModified));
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
