package com.c.a.ads;

import com.sdk.android.core.render.RendererTypes;

/**
 * Points a VAST ad's request at its ad source url and hands the ad on to the next step.
 */
public class VastUrlBuilder extends BaseWorkflow {

	public VastUrlBuilder() {
		super(RendererTypes.VAST_WORKFLOW);
	}

	@Override
	public BaseAd execute(BaseAd ad, HttpFetcher fetcher) throws Exception {
		VastAd vastAd = (VastAd) ad;
		vastAd.getRequestArgs().setSource(vastAd.getConfig().getSourceInfo());
		vastAd.setUrl(vastAd.getRequestArgs().getUri().toString());
		return delegate(vastAd, fetcher);
	}
}
