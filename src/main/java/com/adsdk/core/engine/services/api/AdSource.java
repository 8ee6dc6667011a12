package com.adsdk.core.engine.services.api;

/**
 * Receives the ad source of each manifest the ad manager loads.
 */
public interface AdSource {

	void setSource(com.sdk.core.engine.manifest.AdSource source);
}
