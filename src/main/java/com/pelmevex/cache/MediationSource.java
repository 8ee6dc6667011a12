package com.pelmevex.cache;

import com.sdk.core.engine.manifest.AdConfig;
import com.sdk.core.engine.manifest.AdTemplate;

/**
 * Mediation source that gets its ad URL from the manifest template named by properties' template
 * id.
 */
public class MediationSource extends AdSourceBase<AdConfig> {

	/**
	 * Returns null when properties is unset or no template URL resolves; otherwise it fetches that
	 * URL's content.
	 */
	@Override
	public String fetchAd(String placement, String zone) {
		String data = null;
		if (properties == null) {
			Log2.logError("unable to fetch ad for zone " + zone + " ad source properties unset");
		} else {
			String url = getZoneUrl(placement, zone);
			if (url != null) {
				data = fetchContent(url, null);
			}
		}
		return data;
	}

	@Override
	public String getZoneUrl(String placement, String zone) {
		String url = null;
		if (properties == null) {
			Log2.logError("unable to fetch url for zone " + zone + " ad source properties unset.  returning milone url");
		} else {
			AdTemplate template = ManifestManager.getInstance().getManifest().getTemplate(properties.getTemplateId());
			url = template == null ? null : template.getTemplateUrl();
		}
		return url;
	}

	/**
	 * The fallback resolves the same template URL as getZoneUrl.
	 */
	@Override
	public String getCachedZoneUrl(String placement, String zone) {
		return this.getZoneUrl(placement, zone);
	}
}
