/*
 * Holds a mapped ad source's zone-to-url table. readJson replaces it with the zone_urls object, or
 * with an empty map when that key is absent. writeJson always writes it back, even empty, so an
 * absent table and an empty one read back alike.
 */
package com.sdk.core.engine.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapped ad source: one ad url for each zone.
 */
public class AdSourceProperties extends AdSource implements Serializable {

	private HashMap<String, String> zoneUrls = new HashMap<String, String>();

	public AdSourceProperties() {
		super("mapped");
	}

	public Map<String, String> getZoneUrls() {
		return zoneUrls;
	}

	@Override
	public void readJson(JSONObject obj) throws JSONException {
		super.readJson(obj);
		zoneUrls = obj.has("zone_urls") ? AdConfig.readMap(obj.getJSONObject("zone_urls")) : new HashMap<String, String>();
	}

	@Override
	public void writeJson(JSONObject obj) throws JSONException {
		super.writeJson(obj);
		obj.put("zone_urls", new JSONObject(zoneUrls));
	}
}
