/*
 * Describes an ad source of type "doubleclick". It adds a base URI, optional URI properties and an
 * ad server URL to the shared AdSource fields. Its two builders merge the base, extra and feature
 * argument maps from AdSettings into one KeyNormalizer and render it to a string. buildDfpArgs
 * prefixes the URI properties, appends ";" and also stores the result in AdContext as the
 * %DFP_ARGS% replacement.
 */
package com.sdk.core.engine.manifest;

import com.c.a.ads.KeyNormalizer;
import com.sdk.core.engine.AdSettings;
import com.pelmevex.cache.Log2;
import com.evtelin.AdContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAdSource extends AdSource implements Serializable {

	private String baseUri;
    private String uriProperties;
    private String adServerUrl = null;
    private HashMap<String,String> uriMapping= new HashMap<String,String> ();


    public DfpAdSource() {
        super("doubleclick");
    }

    public String getBaseUri() {
    	Log2.logDebug("BASE = "+baseUri);
        return baseUri;
    }

    public String getAdServerUrl() {return adServerUrl;}

    /**
     * Returns "notAvailable" when no properties were read, without changing the field.
     */
    public String getUriProperties() {
    	
    	if (uriProperties == null){
    		return "notAvailable";
    	}
    	// Strips every ";" and stores the result back in the field. This changes what writeJson
    	// and buildDfpArgs see afterward, so calling this first alters their output.
    	uriProperties = uriProperties.replaceAll(";", "");
    	Log2.logDebug("DfpAdSource uriProperties ="+uriProperties);
    	

        return uriProperties;
    }
    
    /**
     * Returns the "feat" entry of the feature args, or an empty string when that entry is absent.
     */
    public String getFeatures() {
    	
    	 String feat = AdSettings.getFeatureArgs().get("feat");
         return feat == null ? "" : feat;
    }

    /**
     * Arguments are added in order: base args, then extras and feature args, with each skipped
     * when its map is null.
     */
    public String buildDfpArgs() {

        KeyNormalizer targetingArgs = new KeyNormalizer();

        targetingArgs.addAll(AdSettings.getBaseArgs());

        Map<String,String> extras = AdSettings.getExtraArgs();
        if (extras != null) {
        	targetingArgs.addAll(extras, false);
        }

    	Map<String,String> featureArgs = AdSettings.getFeatureArgs();
    	Log2.logDebug("DfpAdSource feat= " +featureArgs.toString());

        if (featureArgs != null) {
            targetingArgs.addAll(featureArgs,false);
        }


        // uri_properties is optional: without it the args start with the targeting args
        String properties = uriProperties == null ? "" : uriProperties;
        Log2.logDebug("DFP " + properties + targetingArgs.toString() + ";");
        // Publishes the same string this method returns, so later %DFP_ARGS% substitutions use the
        // arguments from the most recent call.
        AdContext.getInstance().replacements.put("%DFP_ARGS%", properties + targetingArgs.toString() + ";");

        return (properties + targetingArgs.toString() + ";");
    }

    /**
     * Merges the same three maps in the same order as buildDfpArgs. It returns only the targeting
     * string, with no URI properties prefix and no trailing ";", and it publishes nothing.
     */
    public String buildQueryArgs() {

        KeyNormalizer targetingArgs = new KeyNormalizer();
        targetingArgs.addAll(AdSettings.getBaseArgs());


        Map<String,String> extras = AdSettings.getExtraArgs();
        if (extras != null) {
        	targetingArgs.addAll(extras, false);
        }
        Map<String,String> features = AdSettings.getFeatureArgs();
        if (features != null) {
            targetingArgs.addAll(features, false);
        }


        return targetingArgs.toString();


    }

    @Override
    public void readJson(JSONObject object) throws JSONException {
        super.readJson(object);
        if (object.has("base_uri"))
            baseUri = object.getString("base_uri");
        if (object.has("uri_properties"))
            uriProperties = object.getString("uri_properties");
        if (object.has("ad_server_url")){
        	Log2.logDebug("DfpAdSource jadserver_url ="+object.getString("ad_server_url"));
        	adServerUrl = object.getString("ad_server_url");
        
        }

    }

    @Override
    public void writeJson(JSONObject object) throws JSONException {

        super.writeJson(object);
        if (baseUri != null)
            object.put("base_uri", baseUri);
        if (uriProperties != null)
            object.put("uri_properties", uriProperties);
        if (adServerUrl != null){
        	Log2.logDebug("dfpserver url not nil");
            object.put("ad_server_url", adServerUrl);
        }
        // uriMapping is written only when it has entries; readJson here never reads "uri_mapping".
        if (uriMapping != null && uriMapping.size() > 0) {
            JSONObject uriMappingObject = new JSONObject();
            for (Map.Entry<String, String> entry: uriMapping.entrySet()) {
                uriMappingObject.put(entry.getKey(), entry.getValue());
            }
            object.put("uri_mapping", uriMappingObject);
        }
    }
}
