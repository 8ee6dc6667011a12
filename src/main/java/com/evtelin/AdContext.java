package com.evtelin;

import com.c.a.ads.BaseAd;
import com.sdk.core.common.UserTargeting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad session: macro replacements and values shared by trackers, workflows and the ad
 * activity.
 */
public class AdContext {

	/** Macros that tracker urls fill in from the context when they are loaded. */
	public static final List<String> urlMacros = Arrays.asList("%APP_ID%", "%DEVICE_ID%", "%SDK_VERSION%",
			"%SDK_BUILD_VERSION%", "%OS%", "%PLATFORM%", "%TIME_STAMP%", "%SCREEN_WIDTH%", "%SCREEN_HEIGHT%",
			"%SESSION_ID%", "%PROPERTY%");

	/** Ad macros that are removed from a tracker url when no recorded ad fills them. */
	public static final List<String> stripMacros = Arrays.asList("%LINE_ITEM_ID%", "%ORDID%", "%ADVERTISER_ID%",
			"%CRID%", "%VIDEO_DURATION%", "%DFP_URL%");

	private static final AdContext instance = new AdContext();
	private static final Random random = new Random();

	public final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
	public final Map<String, String> replacements = new ConcurrentHashMap<String, String>();

	private AdContext() {
	}

	public static AdContext current() {
		return instance;
	}

	public static AdContext getInstance() {
		return instance;
	}

	/**
	 * A replacement first, else a String value, else null.
	 */
	public String resolveMacro(String macro) {
		String replacement = replacements.get(macro);
		if (replacement != null) {
			return replacement;
		}
		Object value = values.get(macro);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * The user targeting value held for keyword, or null.
	 */
	public String resolveKeyword(String keyword) {
		Map<String, String> targeting = UserTargeting.getTargetingData();
		return targeting == null ? null : targeting.get(keyword);
	}

	/**
	 * Keeps the ad as the state of its zone and makes that zone the current one.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void recordAd(BaseAd ad) {
		HashMap<String, BaseAd> adStates = (HashMap<String, BaseAd>) values.get("%ADSTATE%");
		if (adStates == null) {
			adStates = new HashMap<String, BaseAd>();
			values.put("%ADSTATE%", adStates);
		}
		adStates.put(ad.getZoneId(), ad);
		values.put("%ZONE%", ad.getZoneId());
	}

	public static String randomValue() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE);
	}
}
