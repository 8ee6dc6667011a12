/*
 * Wraps a mutable string-to-string map of zone properties, and the getter returns that live map
 * directly.
 */
package com.sdk.core.engine.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ZoneProperties implements Serializable{
	
	private Map<String, String> zoneProperties;
	
	public ZoneProperties(){
		this.zoneProperties  = new HashMap<String,String>();
	}
	
	public void putZoneProperty(String key, String value){
		this.zoneProperties.put(key, value);
	}
	
	public Map<String,String> getZoneProperties(){
		return this.zoneProperties;
	}

}
