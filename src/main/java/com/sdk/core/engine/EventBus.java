package com.sdk.core.engine;

import android.content.Intent;
import android.os.Bundle;

/**
 * Posts SDK events to the host app as broadcasts.
 */
public class EventBus {

	public void post(String event, Bundle data) {
		AdSettings.getContext().sendBroadcast(new Intent(event).putExtras(data));
	}

	public void post(int code, String message) {
		AdSettings.getContext().sendBroadcast(new Intent("error").putExtra("code", code).putExtra("message", message));
	}
}
