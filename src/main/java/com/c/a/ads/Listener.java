package com.c.a.ads;

/**
 * Told when a workflow fails.
 */
public interface Listener {

	void onFailure();
}
