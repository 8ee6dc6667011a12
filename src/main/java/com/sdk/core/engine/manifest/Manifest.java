/*
 * Holds one parsed ad manifest: session and version, a generated date and a TTL, the primary and
 * per-zone ad sources, developer info, templates, creatives, cached assets and per-zone product
 * variables. readJson rebuilds every table from server JSON in a fixed order, and also pushes side
 * effects into AdSettings, AdContext and CacheManager. Creatives refer to assets by the path key
 * from toPathKey, which is also the key of assetsByPath. The tables are concurrent maps, and each
 * is replaced wholesale on read instead of cleared in place.
 */
package com.sdk.core.engine.manifest;

import android.annotation.SuppressLint;

import com.sdk.core.engine.AdSettings;
import com.pelmevex.cache.Log2;
import com.pelmevex.cache.MediationSource;
import com.evtelin.AdContext;
import com.evtelin.CacheManager;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manifest  implements Serializable {

    String sessionId;
    Calendar generatedDate;
    long ttl;
    String version;

    ConcurrentMap<String,CachedAsset> assetsByPath;
    ConcurrentMap<Long,Creative> creativesById;
    ConcurrentMap<Long,AdTemplate> templatesById;

    /**
     * The primary source comes from the required "ad_source" object. It is null when the parser
     * does not recognize its type.
     */
    AdSource adSource;
    DeveloperInfo developer;

    MediationSource mediationSource;

    /**
     * Maps a zone id to its extra sources, sorted by descending source order.
     */
    ConcurrentMap<String,List<AdSource>> additionalAdSources;

    private boolean offlineMetrics;


    /**
     * Five minutes in milliseconds (300000). The constant below is one hour (3600000).
     */
    public static long minRefreshMs = 1000 * 60 * 5;
    public static long maxRefreshMs = 1000 * 60 * 60 * 1;

    /**
     * Names the manifest key whose boolean sets the COPPA flag in AdSettings.
     */
    public static String trackingFlagKey = "mbcd";

	private ConcurrentMap<String, List<ProductVariables>> adVariables = new ConcurrentHashMap<String, List<ProductVariables>>();

	public ConcurrentMap<String, List<ProductVariables>> getAdVariables() {
		return adVariables;
	}

	public void setAdVariables(
			ConcurrentMap<String, List<ProductVariables>> adVariables) {
		this.adVariables = adVariables;
	}


	String appId = null;



	/**
	 * SimpleDateFormat is not thread-safe, so every use below is synchronized on this shared
	 * instance. It parses minute-precision text such as "2020-01-31 14:05".
	 */
	@SuppressLint("SimpleDateFormat")
	static private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public Manifest() {
        assetsByPath = new ConcurrentHashMap<String, CachedAsset>();
        creativesById = new ConcurrentHashMap<Long, Creative>();
        templatesById = new ConcurrentHashMap<Long, AdTemplate>();
        additionalAdSources = new ConcurrentHashMap<String, List<AdSource>>();
    }


    /**
     * Starts from the current UTC time plus one day and overwrites it only when parsing succeeds.
     * A null or unparseable date therefore yields "one day from now" instead of failing. Parsed
     * text is read in the formatter's default time zone, not UTC.
     */
    public static Calendar parseDate(String date) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        if (date != null) {
            synchronized (DATE_FORMAT) {
                try {
                    calendar.setTime(DATE_FORMAT.parse(date));
                } catch (ParseException e) {
                }
            }
        }
        return calendar;
    }

    public static String formatDate(Calendar calendar) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(calendar.getTime());
        }
    }
    public void setAppId(String appId) {
    	this.appId = appId;
    }
    public String getAppId() {
    	return this.appId;
    }
    public CachedAsset getAsset(String key) {
        return assetsByPath.get(key);
    }

    public Creative getCreative(Long id) {
        return creativesById.get(id);
    }

    /**
     * Creates an empty map when the field is null, so the lookup returns null instead of throwing.
     */
    public AdTemplate getTemplate(Long id) {
        if (templatesById == null) {
            templatesById = new ConcurrentHashMap<Long, AdTemplate>();
        }
    	return templatesById.get(id);
    }

    public AdSource getAdSource() {
        return adSource;
    }

    public long getTtl() {
        return ttl;
    }

    public DeveloperInfo getDeveloper() {
        return developer;

    }

    public MediationSource getMediationSource() {
    	return mediationSource;
    }
    public boolean isOfflineMetrics() {return offlineMetrics; }

    public void readJson(JSONObject data) throws JSONException {
        if (data.has("session"))
            sessionId = data.getString("session");

        generatedDate = parseDate(data.getString("date"));
        ttl = data.getLong("ttl");

        if(data.has("offlineMetrics"))
            offlineMetrics=data.getBoolean("offlineMetrics");
        else
            offlineMetrics=false;

        // A manifest with offlineMetrics set flushes the cache manager, but only when AdSettings
        // already has a context.
        if (AdSettings.getContext() != null && offlineMetrics)
            CacheManager.getInstance(AdSettings.getContext()).flush();

        version = data.getString("version");


        // The flag is reset on every read, so a true value from an earlier manifest does not
        // persist when the new one omits the key.
        AdSettings.setCoppa(false);
        // set tracking preference
        if (data.has(Manifest.trackingFlagKey)) {
            AdSettings.setCoppa(data.getBoolean(Manifest.trackingFlagKey));
        }
        // Under COPPA, latitude and longitude are zeroed and the UID is overwritten with a fixed
        // value before any device JSON is built.
        if(AdSettings.isCoppa()) {
            AdSettings.setLatitude(0);
            AdSettings.setLongitude(0);
            AdSettings.setUid("00000000-0000-0000-0000-000000000000");
        }
        AdContext.getInstance().replacements.put("%MBCOPPA%", Boolean.toString(AdSettings.isCoppa()));

        // Variables are replaced on every read, so zones absent from this manifest lose their old
        // entries.
        setAdVariables(new ConcurrentHashMap<String, List<ProductVariables>>());

        if ( data.has("Ad_Variables") ){
        	JSONArray json_variables = data.getJSONArray("Ad_Variables");
        	for ( int i=0; i < json_variables.length(); i ++){
        		JSONObject variables = json_variables.getJSONObject(i);
        		String zone = variables.getString("Zone");
        		JSONArray products = variables.getJSONArray("Product_Variables");

        		List<ProductVariables> product_variables = new ArrayList<ProductVariables>();
        		// The list is registered before it is filled, so a zone appears even when none of
        		// its product entries parse.
        		this.getAdVariables().put(zone, product_variables);

        		for ( int j = 0 ; j < products.length(); j ++){
        			ProductVariables p = new ProductVariables(products.getJSONObject(j));
        			if ( p != null ){
        				product_variables.add(p);
        			}
        		}
        	}
        }





        // "ad_source" is required and a missing key throws. By this point the COPPA settings and
        // variables have already been applied, so a failure here leaves the manifest partly
        // updated.
        JSONObject adSrcJson = data.getJSONObject("ad_source");
        adSource = AdSourceParser.getInstance().parseAdSource(adSrcJson);
        // The mediation source is only assigned, never cleared, so one from an earlier read
        // remains when this key is absent.
        if (data.has("mediation_source")) {
        	mediationSource = new MediationSource();
        	mediationSource.readJson(data.getJSONObject("mediation_source"));
        }
        additionalAdSources = new ConcurrentHashMap<String, List<AdSource>>();
        if (data.has("additional_ad_sources")) {
            JSONArray extraZones = data.getJSONArray("additional_ad_sources");
            for (int ii = 0; ii < extraZones.length(); ++ii) {
                JSONObject zone = extraZones.getJSONObject(ii);
                String zoneId = zone.getString("zone");
                JSONArray extraSources = zone.getJSONArray("sources");
                List<AdSource> sources = new ArrayList<AdSource>();
                // Sources that the parser rejects with null are dropped. An empty list is still
                // stored for the zone.
                additionalAdSources.put(zoneId, sources);
                for (int jj = 0; jj < extraSources.length(); ++jj) {
                    AdSource source = AdSourceParser.getInstance().parseAdSource(extraSources.getJSONObject(jj));
                    if (source != null) {
                        sources.add(source);
                    }
                }
                Collections.sort(sources, AdSource.sourceOrderComparator);
            }
        }
        JSONObject devJson = data.getJSONObject("developer");
        developer = new DeveloperInfo();
        developer.readJson(devJson);

        templatesById = new ConcurrentHashMap<Long, AdTemplate>();
        if (data.has("templates")) {
            JSONArray templates = data.getJSONArray("templates");
            for (int ii = 0; ii < templates.length(); ++ii) {
                AdTemplate template = new AdTemplate();
                template.readJson(templates.getJSONObject(ii));
                // Templates are keyed by their id, and a later template with the same id replaces
                // an earlier one.
                templatesById.put(template.getTemplateId(), template);
            }
        }

        creativesById = new ConcurrentHashMap<Long, Creative>();
        JSONArray creatives = data.getJSONArray("creatives");
        for (int ii = 0; ii < creatives.length(); ++ii) {
            Creative creative = new Creative();
            creative.readJson(creatives.getJSONObject(ii));
            // Creatives are keyed by id, and duplicates keep the last one read.
            creativesById.put(creative.getCreativeId(), creative);
        }

        assetsByPath = new ConcurrentHashMap<String, CachedAsset>();
        JSONArray assets = data.getJSONArray("assets");
        for (int ii = 0; ii < assets.length(); ++ii) {
            CachedAsset asset = new CachedAsset();
            asset.readJson(assets.getJSONObject(ii));
            // Assets are keyed by the path key derived from their URL, so two URLs with the same
            // path but different hosts share one entry.
            assetsByPath.put(asset.getLocalPath(), asset);
        }
    }

    /**
     * Writes only session, date, ttl, version, the sources, developer, creatives and assets.
     * Templates, mediation source, ad variables, offlineMetrics and the COPPA flag are not
     * included.
     */
    public void writeJson(JSONObject obj) throws JSONException {
        obj.put("session", sessionId);
        obj.put("date", formatDate(generatedDate));
        obj.put("ttl", ttl);
        obj.put("version", version);
        obj.put("ad_source", adSource.toJsonObject());
        if (additionalAdSources.size() > 0)
        {
            List<JSONObject> extraZones = new ArrayList<JSONObject>();
            for (Map.Entry<String,List<AdSource>> entry: additionalAdSources.entrySet()) {
                JSONObject zoneJson = new JSONObject();
                zoneJson.put("zone", entry.getKey());
                List<JSONObject> sources = new ArrayList<JSONObject>();
                for (AdSource source : entry.getValue()) {
                    sources.add(source.toJsonObject());
                }
                zoneJson.put("sources", new JSONArray(sources));
                extraZones.add(zoneJson);
            }
            obj.put("additional_ad_sources", new JSONArray(extraZones));
        }

        obj.put("developer", developer.toJsonObject());
        List<JSONObject> creatives = new ArrayList<JSONObject>();
        for (Creative creative: creativesById.values()) {
            creatives.add(creative.toJsonObject());
        }
        obj.put("creatives", new JSONArray(creatives));
        List<JSONObject> assets = new ArrayList<JSONObject>();
        for (CachedAsset asset: assetsByPath.values()) {
            assets.add(asset.toJsonObject());
        }
        obj.put("assets", new JSONArray(assets));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        writeJson(obj);
        return obj;
    }

    @Override
    public String toString() {
        String val;
        try {
            val = toJsonObject().toString();
        } catch (JSONException e) {
            Log2.logException("problem encountered rendering manifest to json string", e);
            val = "<unable to render json format>";
        }
        return val;
    }

    /**
     * Expects a path key as produced by toPathKey, not a full URL.
     */
    public boolean hasAsset(String path) {
        return assetsByPath.containsKey(path);
    }

    public static String toPathKey(String url) throws MalformedURLException {
        URL uri = new URL(url);
        return uri.getPath().replace("/", ".");
    }
}
