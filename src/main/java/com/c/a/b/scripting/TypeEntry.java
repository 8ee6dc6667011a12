package com.c.a.b.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A namespace of the script environment and the types registered in it, keyed by simple class
 * name.
 */
public class TypeEntry extends ReflectedMember {

	private final ConcurrentHashMap<String, TypeInfo> types = new ConcurrentHashMap<String, TypeInfo>();

	/**
	 * Describes the class with its public methods and fields.
	 */
	public void addType(Type klass) {
		Class<?> clazz = (Class<?>) klass;
		TypeInfo typeInfo = new TypeInfo();
		typeInfo.setName(clazz.getName());
		typeInfo.setJavaType(klass);
		typeInfo.setIndex(types.size());
		for (Method method : clazz.getMethods()) {
			typeInfo.addMethod(method);
		}
		for (Field field : clazz.getFields()) {
			typeInfo.addField(field);
		}
		types.put(clazz.getSimpleName(), typeInfo);
	}

	public ConcurrentHashMap<String, TypeInfo> getTypes() {
		return types;
	}
}
