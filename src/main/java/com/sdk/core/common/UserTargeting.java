package com.sdk.core.common;

import com.sdk.core.engine.AdSettings;

import java.util.Map;

/**
 * Targeting data about the user, as the OnTargeting tracker answers it.
 */
public class UserTargeting {

	private static volatile Map<String, String> targetingData;

	private UserTargeting() {
	}

	public static boolean isDoNotTrackEnabled() {
		return AdSettings.isTrackingLimited();
	}

	public static void setTargetingData(Map<String, String> data) {
		targetingData = data;
	}

	public static Map<String, String> getTargetingData() {
		return targetingData;
	}
}
