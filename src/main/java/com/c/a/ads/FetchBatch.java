/*
 * Tracks a group of fetches. It calls the success callback once every entry has completed, and
 * calls the failure callback whenever a fetch reports status -1. Entries are added first, and each
 * fetch then reports back through onFetchComplete.
 */
package com.c.a.ads;

import com.pelmevex.cache.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FetchBatch implements Iterable<NameValueEntry> {

	private final Callback failureListener;
	private final Callback successListener;
	private final AtomicBoolean failed = new AtomicBoolean(false);

	/** how many are pending */
	public final AtomicInteger pending = new AtomicInteger(0);

	ArrayList<NameValueEntry> items = new ArrayList<NameValueEntry>();

	public FetchBatch(Callback success, Callback failure) {
		successListener = success;
		failureListener = failure;
	}

	public void add(NameValueEntry entry) {
		items.add(entry);
		// pending is reset to the full item count, so with 3 items of which 1 has completed
		// (pending 2), adding a fourth sets pending to 4.
		pending.set(items.size());
	}

	public void onFetchComplete(String url, String content, int status) {
		// A failure calls the failure callback each time it happens and does not decrement
		// pending.
		if (status == -1) {
			failed.set(true);
			Log2.verbose("fetch completed unsuccessfully.  proceeding failure." + "proceed() "
					+ failureListener);
			failureListener.proceed();
		} else {
			if (pending.decrementAndGet() == 0) {
				Log2.verbose("fetch completed successfully.  proceeding success."
						+ "proceed() "
						+ successListener);
				successListener.proceed();
			}
		}
	}

	@Override
	public Iterator<NameValueEntry> iterator() {
		return items.iterator();
	}

	public boolean hasFailed() {
		return failed.get();
	}

}
