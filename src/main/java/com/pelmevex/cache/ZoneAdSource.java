/*
 * Looks up a zone's URL in the zone map of the inherited properties and fetches ad content from it
 * through fetchContent. uid is ignored, and the cached URL equals the live one. While properties
 * is unset, both lookups warn and return null.
 */
package com.pelmevex.cache;

import com.sdk.core.engine.manifest.AdSourceProperties;

import java.util.Map;

public class ZoneAdSource extends AdSourceBase<AdSourceProperties>{
	
	@Override
	public String fetchAd(String uid, String zone){
        String ad = null;
        if (properties == null){
            Log2.warn("unable to fetch ad for zone " + zone + " ad source properties unset");
        }else{
            String url = getZoneUrl(uid, zone);
            ad = fetchContent(url, null);
        }
        return ad;
    }

    @Override
    public String getZoneUrl(String uid, String zone){
        String url = null;
        if (properties == null){
            Log2.warn("unable to fetch url for zone " + zone + " ad source properties unset");
        }else{
            Map<String,String> urls = properties.getZoneUrls();
            // An unmapped zone yields null from the map.
            url = urls.get(zone);
        }
        return url;
    }

    @Override
    public String getCachedZoneUrl(String uid, String zone) {
        return getZoneUrl(uid, zone);
    }
}
