/*
 * A name and value pair with a fixed timestamp and an optional extra string that starts as null;
 * FetchBatch collects these.
 */
package com.c.a.ads;

public class NameValueEntry {

	public String name;

	public String value;

	public final long timestamp;

	/** extra state if needed */
	public String extra;

	public NameValueEntry(String name, String value, long timestamp) {
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
		this.extra = null;

	}
}
