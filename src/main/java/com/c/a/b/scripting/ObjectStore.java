package com.c.a.b.scripting;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Objects created from script, each under an id of its own.
 */
public class ObjectStore {

	private final ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<String, Object>();
	private final AtomicLong nextId = new AtomicLong(1);

	/**
	 * Stores obj and returns its new id.
	 */
	public String add(Object obj) {
		String id = Long.toString(nextId.getAndIncrement());
		objects.put(id, obj);
		return id;
	}

	public Object get(String id) {
		return objects.get(id);
	}

	public void remove(String id) {
		objects.remove(id);
	}
}
