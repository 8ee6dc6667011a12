package com.c.a.b.scripting;

/**
 * What types, methods and fields described to the script environment share.
 */
public abstract class ReflectedMember {

	protected String namespace;
	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
