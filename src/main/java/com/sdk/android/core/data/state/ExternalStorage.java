package com.sdk.android.core.data.state;

import android.os.Bundle;
import android.os.Environment;

import java.util.HashMap;

/**
 * External storage state, and bundles turned into header maps.
 */
public class ExternalStorage {

	private ExternalStorage() {
	}

	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Each key of data with its value as text.
	 */
	public static HashMap<String, String> toMap(Bundle data) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : data.keySet()) {
			map.put(key, String.valueOf(data.get(key)));
		}
		return map;
	}
}
