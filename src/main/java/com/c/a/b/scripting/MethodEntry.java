package com.c.a.b.scripting;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Meta data of a method: return type and parameters keyed by "index:type".
 */
public class MethodEntry extends ReflectedMember {

	private Type returnType;
	private final Map<String, Type> parameters = new LinkedHashMap<String, Type>();

	public MethodEntry() {
		namespace = "";
	}

	public void setReturnType(Type returnType) {
		this.returnType = returnType;
	}

	/**
	 * key already holds index; overloads add their parameters to the same entry.
	 */
	public void addParameter(String key, Type type, int index) {
		parameters.put(key, type);
	}
}
