/*
 * Holds one ad request: the requested ad unit, a mutable header map, the creation time, and an ad
 * unit resolved later through setResolvedAdUnit. getHeaders returns the map itself, so changes
 * made through an ad's applyMacros are seen by every holder of the same request.
 */
package com.c.a.ads;

import android.os.Bundle;

import com.sdk.android.core.data.state.ExternalStorage;

import java.util.HashMap;

public class AdRequestInfo {

	private final HashMap<String, String> headers;
	private final String adUnit;
	private String resolvedAdUnit;
	private final long createdAt;

	public AdRequestInfo(Bundle data) {
		// The Bundle constructor reads the ad unit from the "adunit" key, the same key
		// getAdUnitFromBundle reads.
		this(data.getString("adunit"), ExternalStorage.toMap(data));
	}

	public AdRequestInfo(String adUnit, HashMap<String, String> headers) {
		this.adUnit = adUnit;
		this.headers = headers;
		this.createdAt = System.currentTimeMillis();
	}

	public String getAdUnit() {
		return adUnit;
	}

	public String getResolvedAdUnit() {
		return resolvedAdUnit;
	}

	public void setResolvedAdUnit(String adUnit) {
		resolvedAdUnit = adUnit;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public static final String getAdUnitFromBundle(Bundle data) {
		return data.getString("adunit");
	}


}
