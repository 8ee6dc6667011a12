/*
 * Builds ad objects from a workflow type string through one shared factory instance. createAd
 * picks the BaseAd subclass and reports each ad it creates to AdSettings, and the convenience
 * methods pass fixed type names to it.
 */
package com.c.a.ads;

import com.sdk.core.engine.AdSettings;
import com.sdk.android.core.render.RendererTypes;

public class AdFactory {
	private static final AdFactory instance = new AdFactory();

	public static AdFactory getInstance() {
		return instance;
	}

	private AdFactory() {
	}

	public BaseAd createNullAd(AdRequestInfo ri) {

		return createAd("null", ri);

	}
	public BaseAd createDefaultAd(AdRequestInfo ri) {

		return createAd("default", ri);

	}

	/**
	 * An unrecognised type yields null and skips the AdSettings notification, so callers must
	 * check the result.
	 */
	public BaseAd createAd(String type, AdRequestInfo ri) {
		BaseAd ad = null;

		if ("pelmevex".equals(type)) {
			ad = new AssetAd(ri);
		} else if ("vast".equals(type) || RendererTypes.VAST_WORKFLOW.equals(type)) {
			ad = new VastAd(ri);
		} else if ("null".equals(type)) {
			ad = new NullAd(ri);
		}else if ("default".equals(type)) {
			ad = new DefaultAd(ri);
		}
		if (ad != null) {
			AdSettings.onAdCreated(ad);
		}

		return ad;
	}

	/**
	 * Unlike createAd, this builds the VastAd directly and does not call AdSettings.onAdCreated.
	 */
	public BaseAd createVastAd(AdRequestInfo ri) {
		return new VastAd(ri);
	}
}
