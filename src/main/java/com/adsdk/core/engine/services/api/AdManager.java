package com.adsdk.core.engine.services.api;

import com.sdk.core.engine.manifest.CachedAsset;
import com.sdk.core.engine.manifest.Manifest;

import java.io.File;
import java.util.Map;

/**
 * Loads and keeps the ad manifest from the ad server.
 */
public interface AdManager {

	void setServerUri(String uri);

	void setAppId(String id);

	void setBasePath(File basePath);

	void setAdSource(AdSource adSource);

	void start();

	void reset();

	Map<String, CachedAsset> getCreativeAssets(String creativeId);

	Manifest getManifest();
}
