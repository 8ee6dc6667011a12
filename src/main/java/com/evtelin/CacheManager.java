package com.evtelin;

import android.content.Context;

import java.io.File;

/**
 * Keeps the offline metrics folder under the app's cache dir.
 */
public class CacheManager {

	private static CacheManager instance;
	private final File metricsDir;

	private CacheManager(Context context) {
		metricsDir = new File(context.getCacheDir(), "offline-metrics");
		metricsDir.mkdirs();
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		return instance;
	}

	/**
	 * Deletes every file the folder holds.
	 */
	public void flush() {
		File[] files = metricsDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
