/*
 * Reads and writes one VAST ad source as a manifest JSON object, on top of the fields AdSource
 * itself handles, and keeps the parsed values in maps that the getters hand out directly, without
 * copying. readJson replaces every field, so a reused object keeps nothing from an earlier read.
 * url is required, type falls back to "vast" and args falls back to an empty map. writeJson always
 * emits args and keyword_overrides, even when empty, but leaves out macro_params and fallback when
 * they are null, so a written object reads back with the same null and non-null fields.
 */
package com.sdk.core.engine.manifest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VAST ad source: the ad request url with its args, macro params and keyword overrides, and an
 * optional fallback VAST document.
 */
public class AdConfig extends AdSource implements Serializable {

	private String url;
	private String type = "vast";
	private HashMap<String, String> args = new HashMap<String, String>();
	private HashMap<String, String> macroParams;
	private HashMap<String, ZoneProperties> keywordOverrides = new HashMap<String, ZoneProperties>();
	private String fallback;

	public AdConfig() {
		super("vast");
	}

	public String getSourceInfo() {
		return url;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getArgs() {
		return args;
	}

	/**
	 * Null when the source has no macro_params.
	 */
	public Map<String, String> getMacroParams() {
		return macroParams;
	}

	public Map<String, ZoneProperties> getKeywordOverrides() {
		return keywordOverrides;
	}

	/**
	 * A new stream over the fallback document on each call, null when there is none.
	 */
	public InputStream getFallbackStream() {
		return fallback == null ? null : new ByteArrayInputStream(fallback.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void readJson(JSONObject obj) throws JSONException {
		super.readJson(obj);
		// getString throws JSONException when url is absent, so a source without one fails to
		// parse.
		url = obj.getString("url");
		type = obj.has("type") ? obj.getString("type") : "vast";
		args = obj.has("args") ? readMap(obj.getJSONObject("args")) : new HashMap<String, String>();
		// An absent macro_params stays null rather than empty, and writeJson relies on that to
		// omit the key again.
		macroParams = obj.has("macro_params") ? readMap(obj.getJSONObject("macro_params")) : null;
		keywordOverrides = new HashMap<String, ZoneProperties>();
		if (obj.has("keyword_overrides")) {
			JSONObject overrides = obj.getJSONObject("keyword_overrides");
			Iterator<String> keys = overrides.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				ZoneProperties properties = new ZoneProperties();
				// Each override is a flat string map wrapped in its own ZoneProperties and keyed
				// by the override's name.
				properties.getZoneProperties().putAll(readMap(overrides.getJSONObject(key)));
				keywordOverrides.put(key, properties);
			}
		}
		fallback = obj.has("fallback") ? obj.getString("fallback") : null;
	}

	@Override
	public void writeJson(JSONObject obj) throws JSONException {
		super.writeJson(obj);
		obj.put("url", url);
		obj.put("type", type);
		obj.put("args", new JSONObject(args));
		if (macroParams != null)
			obj.put("macro_params", new JSONObject(macroParams));
		JSONObject overrides = new JSONObject();
		for (Map.Entry<String, ZoneProperties> entry : keywordOverrides.entrySet()) {
			overrides.put(entry.getKey(), new JSONObject(entry.getValue().getZoneProperties()));
		}
		obj.put("keyword_overrides", overrides);
		if (fallback != null)
			obj.put("fallback", fallback);
	}

	/**
	 * Copies one flat JSON object into a new string map; AdSourceProperties also uses it for
	 * zone_urls.
	 */
	static HashMap<String, String> readMap(JSONObject obj) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, obj.getString(key));
		}
		return map;
	}
}
