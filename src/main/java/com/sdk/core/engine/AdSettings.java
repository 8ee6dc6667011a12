/*
 * Static, process-wide settings for the ad SDK, shared by every caller until the process ends.
 * context must be assigned before initDevice, which reads display metrics from it. initDevice also
 * writes device macros into AdContext's replacements, where resolveMacro checks first. getSettings
 * snapshots coppa and the three argument maps into JSON for the manifest request.
 */
package com.sdk.core.engine;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.c.a.ads.BaseAd;
import com.evtelin.AdContext;
import com.sdk.core.engine.network.IpInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK's settings: the host app's context, targeting args, privacy and device values, and the
 * event bus ads and the manifest manager post on.
 */
public class AdSettings {

	public static Context context;
	/**
	 * Ads post "ad-created" and "ad-failed" here, and Dispatcher posts "ad-ready".
	 */
	public static final EventBus eventBus = new EventBus();

	/**
	 * The getters hand out these live maps, which callers fill directly. ConcurrentHashMap rejects
	 * null keys and values.
	 */
	private static final Map<String, String> baseArgs = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> extraArgs = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> featureArgs = new ConcurrentHashMap<String, String>();

	/**
	 * volatile makes each single read or write visible across threads, but pairs such as latitude
	 * and longitude are not updated together atomically.
	 */
	private static volatile boolean coppa;
	private static volatile double latitude;
	private static volatile double longitude;
	private static volatile String uid;
	private static volatile IpInfo ipInfo;

	private AdSettings() {
	}

	public static Context getContext() {
		return context;
	}

	public static void onAdCreated(BaseAd ad) {
		eventBus.post("ad-created", ad);
	}

	public static void onAdFailed(BaseAd ad) {
		eventBus.post("ad-failed", ad);
	}

	public static Map<String, String> getBaseArgs() {
		return baseArgs;
	}

	public static Map<String, String> getExtraArgs() {
		return extraArgs;
	}

	public static Map<String, String> getFeatureArgs() {
		return featureArgs;
	}

	public static boolean isCoppa() {
		return coppa;
	}

	public static void setCoppa(boolean value) {
		coppa = value;
	}

	/**
	 * Tracking is limited while COPPA mode is on.
	 */
	public static boolean isTrackingLimited() {
		// Returns the same flag as isCoppa; UserTargeting.isDoNotTrackEnabled reports this value.
		return coppa;
	}

	public static double getLatitude() {
		return latitude;
	}

	public static void setLatitude(double value) {
		latitude = value;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static void setLongitude(double value) {
		longitude = value;
	}

	public static String getUid() {
		return uid;
	}

	public static void setUid(String value) {
		uid = value;
	}

	public static IpInfo getIpInfo() {
		return ipInfo;
	}

	public static void setIpInfo(IpInfo value) {
		ipInfo = value;
	}

	/**
	 * Gives the device a uid when it has none and publishes the device macros.
	 */
	public static void initDevice() {
		if (uid == null) {
			// The uid is generated once and then kept across calls, unless setUid replaces it.
			uid = UUID.randomUUID().toString();
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Map<String, String> replacements = AdContext.getInstance().replacements;
		replacements.put("%DEVICE_ID%", uid);
		replacements.put("%USER_AGENT%", getUserAgent());
		replacements.put("%OS%", "Android " + Build.VERSION.RELEASE);
		replacements.put("%SCREEN_WIDTH%", Integer.toString(metrics.widthPixels));
		replacements.put("%SCREEN_HEIGHT%", Integer.toString(metrics.heightPixels));
	}

	public static String getUserAgent() {
		// For example, release "13" and model "M1" give "Mozilla/5.0 (Linux; Android 13; M1)".
		return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * What the manifest request sends besides the app id and the device.
	 */
	public static JSONObject getSettings() {
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("coppa", coppa);
		// new JSONObject copies the map's entries at this moment, so later changes to the map do
		// not reach the returned settings.
		settings.put("base_args", new JSONObject(baseArgs));
		settings.put("extra_args", new JSONObject(extraArgs));
		settings.put("feature_args", new JSONObject(featureArgs));
		return new JSONObject(settings);
	}
}
