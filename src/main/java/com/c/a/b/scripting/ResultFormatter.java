package com.c.a.b.scripting;

/**
 * Formats results for the script environment.
 */
public class ResultFormatter {

	private final TypeRegistry typeRegistry;

	public ResultFormatter(TypeRegistry typeRegistry) {
		this.typeRegistry = typeRegistry;
	}

	/**
	 * The boolean as script text, "true" or "false".
	 */
	public String format(Boolean value) {
		return value.toString();
	}
}
