/*
 * Keeps the trackers registered for each event name, loads them from a JSON configuration, and
 * fans out each dispatched event to every registered tracker on a thread pool. loadTrackers parses
 * each entry, fills URL macros from the current ad context, and registers the tracker under each
 * trigger event. When no "apptrak" tracker was configured, it adds a default one for every event
 * except OnTargeting. dispatchEvent clones the ad state once and hands that copy to every
 * tracker's task. A static instance is shared through synchronized accessors, and getInstance and
 * getDefaultInstance behave identically.
 */
package com.evtelin;

import com.c.a.ads.BaseAd;
import com.pelmevex.cache.Log2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerManager implements Cloneable {

	/**
	 * Caps the core pool size, e.g. 4 processors give 4 core threads and 16 give 8.
	 */
	private static int cpuCount = Runtime.getRuntime().availableProcessors();
	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

	private String trackingUrl;
	/**
	 * Set by the first apptrak entry or by the default tracker; while false, loadTrackers adds the
	 * default tracker at its end.
	 */
	private boolean hasApptrak;
	private boolean initialized = false;
	private LinkedBlockingQueue<Runnable> taskQueue;
	private ThreadPoolExecutor executor;

	/**
	 * Trackers per event in registration order; one Tracker may appear under several events.
	 */
	public Hashtable<String, ArrayList<Tracker>> trackersByEvent = new Hashtable<String, ArrayList<Tracker>>();

	/**
	 * registerTracker accepts only these names.
	 */
	public static final HashSet<String> eventNames = new HashSet<String>();

	static {
		eventNames.add("OnInit");
		eventNames.add("OnStarted");
		eventNames.add("OnResume");
		eventNames.add("OnPause");

		eventNames.add("OnAdRequested");
		eventNames.add("AdReturned");
		eventNames.add("OnMediationRequested");
		eventNames.add("OnMediationReturned");
		eventNames.add("OnMediationFailed");

		eventNames.add("OnAdReady");
		eventNames.add("OnAdShowing");
		eventNames.add("OnAdClosed");
		eventNames.add("OnAdRewarded");
		eventNames.add("OnDestroyed");
		eventNames.add("OnManifestLoaded");
		eventNames.add("OnAdProviderChange");
		eventNames.add("OnAdUnavailable");
		eventNames.add("OnBackPressed");
		eventNames.add("OnTargeting");
	}

	public TrackerManager() {
		initialized = false;
		taskQueue = new LinkedBlockingQueue<Runnable>();
		// the core pool size may not exceed the maximum pool size
		executor = new ThreadPoolExecutor(Math.min(cpuCount, 8), 8, 1, keepAliveUnit, taskQueue);
		// idle threads end after the keep-alive, so a replaced manager leaves none behind
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * An unknown event name is logged and dropped; registering the same tracker twice sends it
	 * twice.
	 */
	public void registerTracker(String eventName, Tracker tracker) {
		if (!eventNames.contains(eventName)) {
			Log2.log("TRACKERS", "undefined event name " + eventName + ". Not registering tracker " + tracker.getTrackerType());

		} else {
			ArrayList<Tracker> trackers = trackersByEvent.get(eventName);

			if (trackers == null) {
				trackers = new ArrayList<Tracker>();
				trackersByEvent.put(eventName, trackers);
			}

			Log2.log("TRACKERS", "adding tracker with url " + tracker.getUrl() + " at event " + eventName);
			trackers.add(tracker);
		}

	}

	/**
	 * Returns once the tasks are queued; each tracker runs on a pool thread and its failures are
	 * only logged.
	 */
	public void dispatchEvent(final String eventName, final String value, BaseAd adState) {
		final ArrayList<Tracker> trackers = trackersByEvent.get(eventName);

		if (trackers == null) {
			Log2.log("TRACKERS", "no trackers set for event " + eventName);
		} else {
			try {
				// If cloning fails, no tracker receives the event.
				final BaseAd ad = adState != null ? (BaseAd) adState.clone() : null;
				for (final Tracker t : trackers) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								Log2.debug("TRACKER " + t.getTrackerType());
								// AdContext.current() is evaluated on the pool thread when the
								// task runs, not at dispatch time.
								t.dispatch(eventName, value, AdContext.current(), ad);
							} catch (Throwable e) {
								Log2.log("TRACKERS", "problem encountered dispatching tracking event ", e);
							}
						}
					});
				}
			} catch (CloneNotSupportedException e) {
				Log2.log("TRACKERS", "unable to duplicate ad state object for trackers. not posting events", e);
			}
		}
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}

	/**
	 * A malformed entry is logged and skipped without stopping the rest; repeated calls add to the
	 * existing registrations.
	 */
	public void loadTrackers(JSONArray trackerData) {

		//trackers are provided as a JSON array of objects with these fields
		//	tracker_type
		//  url
		//  method (only GET is supported)
		//  header (optional)
		//  no_send_on_do_not_track (optional)
		//  triggers = [{"event"}]

		for (int i = 0; i < trackerData.length(); i++) {

			try {
				JSONObject tracker = trackerData.getJSONObject(i);

				String trackerType = tracker.getString("tracker_type");

				// trackingUrl keeps the first apptrak entry's raw template, even when that entry
				// is later skipped for a non-GET method.
				if (!hasApptrak && trackerType.equals("apptrak")) {
					hasApptrak = true;
					trackingUrl = tracker.getString("url");
				}
				String url = tracker.getString("url");
				String method = tracker.getString("method");
				boolean noSendOnDoNotTrack = tracker.has("no_send_on_do_not_track") ? tracker.getBoolean("no_send_on_do_not_track") : false;

				if (!"GET".equalsIgnoreCase(method)) {
					Log2.log("TRACKERS", "unsupported method " + method + " received for tracker " + trackerType);
					continue;
				}

				Map<String, String> headers = null;

				if (tracker.has("header")) {
					headers = new Hashtable<String, String>();

					JSONObject headersJSON = tracker.getJSONObject("header");
					Iterator<String> iter = headersJSON.keys();

					while (iter.hasNext()) {
						String key = iter.next();
						headers.put(key, headersJSON.getString(key));
					}
				}

				//url replacements
				AdContext context = AdContext.current();

				// These macros are filled once at load time, URL-encoded, and removed when they
				// resolve to null; placeholders outside urlMacros stay for dispatch.
				for (String macro : AdContext.urlMacros) {
					String s = context.resolveMacro(macro);

					if (s == null) {
						url = url.replace(macro, "");
					} else {
						url = url.replace(macro, URLEncoder.encode(s, "UTF-8"));
					}
				}

				Log2.debug("Tracker URL " + url);

				// One Tracker is shared by all trigger events of this entry.
				Tracker t = new Tracker(trackerType, url, headers, noSendOnDoNotTrack);
				JSONArray triggers = tracker.getJSONArray("triggers");

				for (int j = 0; j < triggers.length(); j++) {
					registerTracker(triggers.getJSONObject(j).getString("event"), t);
				}

			} catch (Exception e) {
				Log2.log("TRACKERS", "problem encountered processing tracker", e);
			}
		}

		if (!hasApptrak) {
			addDefaultTracker();
		}
	}

	private void addDefaultTracker() {
		try {
			// trackingUrl keeps the unfilled template, while the tracker gets the copy with
			// load-time macros filled.
			trackingUrl = "https://metrics.example/v2/metrics/?adsvrLineItemID=%LINE_ITEM_ID%&adsvrAdvertiserID=%ADVERTISER_ID%" +
					"&adsvrOrderID=%ORDID%&adsvrCreativeID=%CRID%&adsvrPropertyAdUnit=%PROPERTY%&adsvrZoneAdUnit=%ZONE%&sdkAppKey=%APP_ID%" +
					"&sdkDeviceID=%DEVICE_ID%&sdkVideoDuration=%VIDEO_DURATION%&sdkHost=%DFP_URL%&sdkSDKVersion=%SDK_VERSION%&sdkSDKBuild=%SDK_BUILD_VERSION%" +
					"&sdkOS=%OS%&sdkPlatform=%PLATFORM%&sdkAction=%EVENT_NAME%&sdkClientTimeStamp=%TIME_STAMP%" +
					"&sdkClientWidth=%SCREEN_WIDTH%&sdkClientHeight=%SCREEN_HEIGHT%&sdkAppSession=%SESSION_ID%" +
					"&sdkValue=%VALUE%";

			Map<String, String> headers = new HashMap<String, String>();

			headers.put("User-Agent", "%USER_AGENT%");
			AdContext context = AdContext.current();
			String url = trackingUrl;

			for (String macro : AdContext.urlMacros) {
				String s = context.resolveMacro(macro);

				if (s == null) {
					url = url.replace(macro, "");
				} else {
					url = url.replace(macro, URLEncoder.encode(s, "UTF-8"));
				}
			}

			Tracker t = new Tracker("apptrak", url, headers, false);

			// OnTargeting is left out, so the default tracker never writes targeting data.
			for (String s : eventNames) {
				if (!s.equals("OnTargeting")) {
					registerTracker(s, t);
				}
			}

			hasApptrak = true;

		} catch (Exception e) {
			Log2.log("TRACKERS", "problem encountered processing tracker", e);
		}
	}

	private static TrackerManager instance;

	public static synchronized void setInstance(TrackerManager instance) {
		TrackerManager.instance = instance;
	}

	public static synchronized TrackerManager getInstance() {
		if (instance == null) {
			instance = new TrackerManager();
		}

		return instance;
	}

	/**
	 * Same behaviour as getInstance.
	 */
	public static synchronized TrackerManager getDefaultInstance() {
		if (instance == null) {
			instance = new TrackerManager();
		}

		return instance;
	}
}
