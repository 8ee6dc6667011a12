package com.c.a.b.scripting;

import java.lang.reflect.Type;

/**
 * Argument keys of the script environment: "index:type", where type is as Type.toString gives it,
 * e.g. "0:class java.lang.String", "1:int" or "2:interface java.util.Map".
 */
public class ReflectionHelper {

	private static final Class<?>[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class, int.class,
			long.class, float.class, double.class };

	private ReflectionHelper() {
	}

	public static String typeName(Type type, int index) {
		return index + ":" + type;
	}

	public static int argumentIndex(String key) {
		return Integer.parseInt(key.substring(0, key.indexOf(':')));
	}

	/**
	 * The class an argument key names, null when no class of that name is found.
	 */
	public static Class<?> classForArgument(String key) {
		String type = key.substring(key.indexOf(':') + 1);
		for (Class<?> primitive : PRIMITIVES) {
			if (primitive.getName().equals(type)) {
				return primitive;
			}
		}
		try {
			return classForName(type.substring(type.indexOf(' ') + 1));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static Class<?> classForName(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}
}
