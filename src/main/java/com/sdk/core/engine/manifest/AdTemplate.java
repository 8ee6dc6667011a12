package com.sdk.core.engine.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manifest template: the page an ad is shown in and the asset urls the page uses.
 */
public class AdTemplate implements Serializable {

	private Long templateId;
	private String templateUrl;
	private ArrayList<String> assetPaths = new ArrayList<String>();

	public Long getTemplateId() {
		return templateId;
	}

	public String getTemplateUrl() {
		return templateUrl;
	}

	public List<String> getAssetPaths() {
		return assetPaths;
	}

	/**
	 * id and url are required; assets is optional.
	 */
	public void readJson(JSONObject obj) throws JSONException {
		templateId = obj.getLong("id");
		templateUrl = obj.getString("url");
		assetPaths = new ArrayList<String>();
		if (obj.has("assets")) {
			JSONArray assets = obj.getJSONArray("assets");
			for (int ii = 0; ii < assets.length(); ++ii) {
				assetPaths.add(assets.getString(ii));
			}
		}
	}
}
