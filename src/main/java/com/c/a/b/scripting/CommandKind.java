package com.c.a.b.scripting;

/**
 * The types of supported reflection commands.
 */
public enum CommandKind {
	/**
	 * Create.
	 */
	Create,
	/**
	 * Read property.
	 */
	GetProperty,
	/**
	 * Write property.
	 */
	SetProperty,
	/**
	 * Invoke method.
	 */
	Method,
	/**
	 * Destroy.
	 */
	Destroy
}
