package com.sdk.core.engine;

import android.content.Intent;
import android.os.Bundle;

import com.c.a.ads.BaseAd;

/**
 * Posts SDK events to the host app as broadcasts.
 */
public class EventBus {

	public void post(String event, Bundle data) {
		AdSettings.getContext().sendBroadcast(new Intent(event).putExtras(data));
	}

	/**
	 * An ad's event, with its zone as extra "adunit".
	 */
	public void post(String event, BaseAd ad) {
		Bundle data = new Bundle();
		data.putString("adunit", ad.getZoneId());
		post(event, data);
	}

	public void post(int code, String message) {
		AdSettings.getContext().sendBroadcast(new Intent("error").putExtra("code", code).putExtra("message", message));
	}
}
