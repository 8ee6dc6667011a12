package com.adsdk.core.engine.services.api;

import com.c.a.ads.FetchBatch;

import java.io.File;

/**
 * Downloads batches of ad files into a base directory.
 */
public interface StorageManager {

	String getBaseDir();

	File getBaseDirFile();

	void fetchAll(FetchBatch batch);

	void shutdown();
}
