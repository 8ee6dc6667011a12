/*
 * Turns one ad_source JSON object into the AdSource subclass its source_type names. "doubleclick"
 * gives DfpAdSource, "vast" gives AdConfig and "mapped" gives AdSourceProperties. Each new
 * instance then reads the whole object itself.
 */
package com.sdk.core.engine.manifest;

import com.pelmevex.cache.Log2;

import org.json.JSONObject;

public class AdSourceParser {
    private static final AdSourceParser INSTANCE = new AdSourceParser();

    public static final AdSourceParser getInstance() {
        return INSTANCE;
    }

    private AdSourceParser() {

    }

    /**
     * Returns null in two cases. The first is any exception during parsing, including a missing
     * source_type, which is logged with the JSON. The second is a type not listed here, which is
     * logged as a warning.
     */
    public AdSource parseAdSource(JSONObject object) {
        try {
            String sourceType = object.getString("source_type");
            AdSource adSource;
            if ("doubleclick".equals(sourceType)) {
                adSource = new DfpAdSource();
                adSource.readJson(object);
                return adSource;
            } else if ("vast".equals(sourceType)) {
                adSource = new AdConfig();
                adSource.readJson(object);
                return adSource;
            } else if ("mapped".equals(sourceType)) {
                adSource = new AdSourceProperties();
                adSource.readJson(object);
                return adSource;
            }
        } catch (Exception e) {
            Log2.logException("problem encountered attempting to parse ad_source json " + object, e);
            return null;
        }
        Log2.logWarning("warning unknown ad_source type... returning null " + object);
        return null;
    }
}
