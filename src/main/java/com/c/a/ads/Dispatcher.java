package com.c.a.ads;

import android.content.Context;

import com.evtelin.TrackerManager;
import com.sdk.core.engine.AdSettings;

/**
 * Tells trackers and the host app that an ad became ready or is unavailable.
 */
public class Dispatcher {

	private static final Dispatcher instance = new Dispatcher();

	private Dispatcher() {
	}

	public static Dispatcher getInstance() {
		return instance;
	}

	public void dispatch(BaseAd ad, boolean ready) {
		TrackerManager.getDefaultInstance().dispatchEvent("OnAdReady", Boolean.toString(ready), ad);
		AdSettings.eventBus.post("ad-ready", ad);
	}

	public void dispatchFailure(Context context, BaseAd ad) {
		TrackerManager.getDefaultInstance().dispatchEvent("OnAdUnavailable", ad.getWorkflow(), ad);
	}
}
