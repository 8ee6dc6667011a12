package com.c.a.b.scripting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for types and type metadata. 
 */
public class TypeRegistry {
	
    private ConcurrentHashMap<String, TypeEntry> types;
    
    /**
     * Default constructor.
     */
    public TypeRegistry() {
    	types = new ConcurrentHashMap<String, TypeEntry>();
    }
    
    /**
     * Returns a map of types keyed by namespace name.
     * @return a map of types keyed by namespace name
     */
	public ConcurrentHashMap<String, TypeEntry> getTypes() {
		return types;
	}
	
	/**
	 * Returns the meta data for a given type from a given namespace.
	 * @param namespace the namespace containing the type
	 * @param type the type to return metadata for 
	 * @return type metadata
	 */
	public TypeInfo getTypeInfo(String namespace, String type) {
		TypeEntry typeEntry = null;
		TypeInfo typeInfo = null;
		if(types.containsKey(namespace)) {
			typeEntry = types.get(namespace);
			Map<String, TypeInfo> baseTypeInfo = typeEntry.getTypes();
			if(baseTypeInfo.containsKey(type)) {
				typeInfo = baseTypeInfo.get(type);
			}
		}
		return typeInfo;
	}

}
