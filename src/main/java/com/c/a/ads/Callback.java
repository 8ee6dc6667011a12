package com.c.a.ads;

/**
 * A step to run once a batch of downloads ends.
 */
public abstract class Callback {

	public abstract void run();

	public void proceed() {
		run();
	}
}
