/*
 * Bundles the ad manager and storage manager that a fetcher is built with. Both are fixed at
 * construction, while getAdContext fetches the shared AdContext singleton on each call instead of
 * holding it.
 */
package com.sdk.android.core.data.net;

import com.adsdk.core.engine.services.api.AdManager;
import com.adsdk.core.engine.services.api.StorageManager;
import com.evtelin.AdContext;

/**
 * What a fetcher works with: the ad manager, the storage and the session.
 */
public class ConnectionSettings {

	private final AdManager adManager;
	private final StorageManager storageManager;

	public ConnectionSettings(AdManager adManager, StorageManager storageManager) {
		this.adManager = adManager;
		this.storageManager = storageManager;
	}

	public AdManager getAdManager() {
		return adManager;
	}

	public StorageManager getStorageManager() {
		return storageManager;
	}

	public AdContext getAdContext() {
		return AdContext.current();
	}
}
