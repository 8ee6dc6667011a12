/*
 * An ad for the "pelmevex" workflow that keeps a map from asset keys to local file URLs and
 * returns its base URL as its content.
 */
package com.c.a.ads;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AssetAd extends BaseAd {

	public final AtomicInteger fileCount = new AtomicInteger(0);
	private final Map<String, String> assets = new Hashtable<String, String>();

	public AssetAd(AdRequestInfo zone) {
		super(zone, "pelmevex");
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public Map<String, String> getAssets() {
		return assets;
	}

	@Override
	public String getAdContent() {
		return baseUrl;
	}

	public void addAsset(String key, String url) {
		assets.put(key, "file://" + url);

	}

}
