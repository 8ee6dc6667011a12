/*
 * Builds the manifest request body as a JSON string on each toString call, with a fresh DeviceInfo
 * each time; a JSONException is logged and the object built so far is still returned.
 */
package com.sdk.core.engine.manifest;

import android.content.Context;

import com.pelmevex.cache.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the manifest request: app id, settings and device.
 */
public class PostData {

	private final Context context;
	private String appId;
	private JSONObject settings;

	public PostData(Context context) {
		this.context = context;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setSettings(JSONObject settings) {
		this.settings = settings;
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			// Putting a null app id or null settings stores no key, so unset fields are left out
			// of the body.
			obj.put("app_id", appId);
			obj.put("settings", settings);
			obj.put("device", new DeviceInfo(context).toJsonObject());
		} catch (JSONException e) {
			Log2.logException("problem encountered rendering post data", e);
		}
		return obj.toString();
	}
}
