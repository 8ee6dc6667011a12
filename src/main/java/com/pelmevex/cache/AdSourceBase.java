package com.pelmevex.cache;

import com.adsdk.core.engine.services.api.AdSource;
import com.c.a.ads.HttpFetcher;
import com.sdk.core.engine.manifest.AdSourceParser;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the ad sources that fetch ad content for a zone, driven by the manifest ad source they
 * are given.
 */
public abstract class AdSourceBase<T extends com.sdk.core.engine.manifest.AdSource> implements AdSource, Serializable {

	protected T properties;

	@SuppressWarnings("unchecked")
	@Override
	public void setSource(com.sdk.core.engine.manifest.AdSource source) {
		this.properties = (T) source;
	}

	public abstract String fetchAd(String uid, String zone);

	public abstract String getZoneUrl(String uid, String zone);

	public abstract String getCachedZoneUrl(String uid, String zone);

	/**
	 * The body of url as text, or null when the fetch fails.
	 */
	protected String fetchContent(String url, Map<String, String> headers) {
		try (InputStream in = new HttpFetcher(null).fetch(new URI(url), headers)) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			Log2.error("problem encountered fetching ad content from " + url, e);
			return null;
		}
	}

	/**
	 * Takes the source that the ad source parser makes of obj, null for an unknown type.
	 */
	public void readJson(JSONObject obj) {
		setSource(AdSourceParser.getInstance().parseAdSource(obj));
	}
}
