package com.sdk.android.core.data.net;

import com.adsdk.core.engine.services.api.AdManager;
import com.adsdk.core.engine.services.api.StorageManager;
import com.evtelin.AdContext;

/**
 * What a fetcher works with: the ad manager, the storage and the session.
 */
public class ConnectionSettings {

	private final AdManager connectionInfo;
	private final StorageManager requestInfo;

	public ConnectionSettings(AdManager connectionInfo, StorageManager requestInfo) {
		this.connectionInfo = connectionInfo;
		this.requestInfo = requestInfo;
	}

	public AdManager getConnectionInfo() {
		return connectionInfo;
	}

	public StorageManager getRequestInfo() {
		return requestInfo;
	}

	public AdContext getSessionInfo() {
		return AdContext.current();
	}
}
