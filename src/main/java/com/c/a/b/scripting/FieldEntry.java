package com.c.a.b.scripting;

import java.lang.reflect.Type;

/**
 * Meta data of a public field.
 */
public class FieldEntry extends ReflectedMember {

	private Type type;

	public FieldEntry() {
		namespace = "";
	}

	public void setType(Type type) {
		this.type = type;
	}
}
