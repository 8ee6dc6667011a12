/*
 * Sends one HTTP GET per tracked event to a URL template, filling placeholders from the event, the
 * ad context and the ad state, and setting headers whose values may themselves be macros. dispatch
 * checks the do-not-track opt-out, builds a client with timeouts, applies the headers, builds the
 * URI and executes the request. For the OnTargeting event it reads a JSON array of key/val pairs
 * from a 200 response and hands the result to UserTargeting. %TRACKER_TYPE% is filled once at
 * construction, and every other placeholder is filled per call on a local copy, so the stored url
 * stays reusable across dispatches.
 */
package com.evtelin;

import com.c.a.ads.BaseAd;
import com.sdk.core.common.UserTargeting;
import com.pelmevex.cache.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Performs the HttpRequests on the different events.
 */
public class Tracker {

	final String trackerType;
	String url;

	/**
	 * When true, dispatch returns without sending anything while do-not-track is reported as
	 * enabled.
	 */
	final boolean noSendOnDoNotTrack;

	/**
	 * Maps a header name to a literal value or to a %...% macro; null means no headers are set.
	 */
	Map<String, String> headers = null;

	public Tracker(String trackerType, String url, Map<String, String> headers, boolean noSendOnDoNotTrack) {
		this.trackerType = trackerType;
		this.noSendOnDoNotTrack = noSendOnDoNotTrack;
		// A null url throws NullPointerException here; the placeholders still left in url are
		// filled on each dispatch by buildUri.
		this.url = url.replace("%TRACKER_TYPE%", trackerType);
		this.headers = headers;
	}

	public String getTrackerType() {
		return trackerType;
	}

	/**
	 * Runs synchronously on the calling thread; URI and network errors propagate to the caller,
	 * while targeting read or parse failures are only logged.
	 */
	public void dispatch(String eventName, String value, AdContext context, BaseAd adState) throws Exception {

		if (noSendOnDoNotTrack && UserTargeting.isDoNotTrackEnabled()) {
			return;
		}

		//set up a http client with connect and read timeouts
		BasicHttpParams params = new BasicHttpParams();
		// Both timeouts are in milliseconds: 120 seconds to connect and 60 seconds of socket
		// inactivity while reading.
		HttpConnectionParams.setConnectionTimeout(params, 120000);
		HttpConnectionParams.setSoTimeout(params, 60000);

		HttpClient client = new DefaultHttpClient(params);
		HttpGet get = new HttpGet();

		//add headers
		applyHeaders(eventName, context, adState, get);

		//set the uri on the get
		buildUri(eventName, value, adState, get);

		try {
			HttpResponse response = client.execute(get);

			// Only OnTargeting reads the body; a failed read or parse passes null to
			// setTargetingData.
			if ("OnTargeting".equals(eventName)) {
				Map<String, String> user_targeting_data = parseTargeting(response, eventName);
				UserTargeting.setTargetingData(user_targeting_data);
			}
		} finally {
			// the client is this dispatch's own: its connection and socket are released here
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Returns the body only for status 200; a 304, any other status or an IOException is logged
	 * and yields null. The reader uses the platform default charset.
	 */
	private String readResponseBody(HttpResponse response, String eventName) {
		String body = null;
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 304) {
				Log2.log("TRACKERS", "status 304 not modified received... doing nothing... ");
			} else if (statusCode != 200) {
				Log2.log("TRACKERS", "invalid status code " + statusCode);
			} else {

				InputStream stream = response.getEntity().getContent();
				BufferedReader inputReader = new BufferedReader(new InputStreamReader(stream));
				StringWriter inputWriter = new StringWriter();

				try {
					char[] charBuf = new char[4096];
					int readCount = inputReader.read(charBuf);
					// read returns -1 at end of stream, which ends the loop.
					while (readCount >= 0) {
						inputWriter.write(charBuf, 0, readCount);
						readCount = inputReader.read(charBuf);
					}
				} finally {
					// Closing in finally releases the stream even when a read throws.
					inputReader.close();
				}
				body = inputWriter.toString();
			}
		} catch (IOException e) {
			Log2.log("TRACKERS", "io exception occured processing response for " + eventName);
		}

		return body;
	}

	/**
	 * Expects a JSON array of objects with string fields "key" and "val", e.g.
	 * [{"key":"age","val":"30"}] yields {age=30}; any error, such as a missing field, discards the
	 * partial map and returns null.
	 */
	private Map<String, String> parseTargeting(HttpResponse response, String eventName) {

		Map<String, String> user_targeting_data = null;
		String body = readResponseBody(response, eventName);
		if (body != null) {

			try {
				user_targeting_data = new Hashtable<String, String>();

				JSONArray array = new JSONArray(body);
				for (int i = 0; i < array.length(); i++) {
					JSONObject tup = array.getJSONObject(i);
					// A repeated key overwrites the earlier entry.
					user_targeting_data.put(tup.getString("key"), tup.getString("val"));
				}

			} catch (Exception e) {
				user_targeting_data = null;
				Log2.log("TRACKERS", "could not parse targeting json properly for " + eventName);
			}
		}

		return user_targeting_data;
	}

	/**
	 * value must be non-null, since URLEncoder.encode throws on null; the event name and random
	 * value are inserted without encoding.
	 */
	private void buildUri(String eventName, String value, BaseAd adState, HttpRequestBase get) throws URISyntaxException, UnsupportedEncodingException {
		Log2.debug("TRACKER event " + eventName);
		String localUrl = url;
		localUrl = localUrl.replace("%EVENT_NAME%", eventName);
		localUrl = localUrl.replace("%VALUE%", URLEncoder.encode(value, "UTF-8"));
		localUrl = localUrl.replace("%RAND%", AdContext.randomValue());
		// resolveUrl is the fallback in three cases: no ad state, no %ADSTATE% entry in the
		// context, or no stored ad for this ad's zone id.
		if (adState == null) {
			localUrl = resolveUrl(localUrl);
		} else if (!AdContext.current().values.containsKey("%ADSTATE%")) {
			localUrl = resolveUrl(localUrl);
		} else {
			BaseAd storedAd = null;
			// The %ADSTATE% entry maps a zone id to the last stored ad for that zone.
			@SuppressWarnings("unchecked")HashMap<String, BaseAd> adStates = (HashMap<String, BaseAd>) AdContext.current().values.get("%ADSTATE%");

			if (adStates.containsKey(adState.getZoneId())) {
				storedAd = adStates.get(adState.getZoneId());
			}

			// fill the ad macros from the stored state of the same zone
			if (storedAd != null) {
				localUrl = localUrl.replace("%ZONE%", URLEncoder.encode(storedAd.getZoneId(), "UTF-8"));
				localUrl = localUrl.replace("%LINE_ITEM_ID%", URLEncoder.encode(storedAd.getLineItemKey(), "UTF-8"));
				localUrl = localUrl.replace("%ORDID%", URLEncoder.encode(storedAd.getOrderId(), "UTF-8"));
				localUrl = localUrl.replace("%ADVERTISER_ID%", URLEncoder.encode(storedAd.getLineItemId(), "UTF-8"));
				localUrl = localUrl.replace("%CRID%", URLEncoder.encode(storedAd.getCrid(), "UTF-8"));
				// The video duration is always emptied in this branch.
				localUrl = localUrl.replace("%VIDEO_DURATION%", "");
				localUrl = localUrl.replace("%DFP_URL%", URLEncoder.encode(storedAd.getUrl(), "UTF-8"));

			} else {
				localUrl = resolveUrl(localUrl);

			}

		}

		// A placeholder left unreplaced can make this throw URISyntaxException, because a % in a
		// URI must start a two-hex-digit escape.
		get.setURI(new URI(localUrl));
	}

	/**
	 * Fills %ZONE% from the context, or with an empty string when absent, then deletes every strip
	 * macro.
	 */
	private String resolveUrl(String localUrl) throws UnsupportedEncodingException {
		localUrl = localUrl.replace("%ZONE%", URLEncoder.encode(
			(String) (AdContext.current().values.containsKey("%ZONE%") ? AdContext.current().values.get("%ZONE%") : ""), "UTF-8"
		));

		for (String macro : AdContext.stripMacros) {
			localUrl = localUrl.replace(macro, "");
		}
		return localUrl;
	}

	/**
	 * Header values are tried in order: empty is skipped, a one-char value or one not wrapped in %
	 * is sent as is, and a %...% value is resolved by the context, then the ad state, then the
	 * event name or tracker type. An unresolved macro header is logged and left off the request.
	 * context must be non-null once a macro header is present.
	 */
	private void applyHeaders(String eventName, AdContext context, BaseAd adState, HttpRequestBase get) {
		if (headers == null) {
			return;
		}

		for (Map.Entry<String, String> entry : headers.entrySet()) {

			String value = entry.getValue();

			//null or 0 length fields don't need processing
			if (value == null || value.length() == 0) {
				continue;
			}

			//short values are values, don't bother trying to be clever
			if (value.length() < 2) {
				get.setHeader(entry.getKey(), value);
				continue;
			}

			//expect the value to be enclosed in % to be a macro
			if (value.charAt(0) != '%' || value.charAt(value.length() - 1) != '%') {
				get.setHeader(entry.getKey(), value);
				continue;
			}

			//find the value

			String localizedValue = context.resolveMacro(value);

			if (localizedValue == null && adState != null) {
				localizedValue = adState.getMacro(value);
			}

			if (localizedValue == null) {
				if (value.equals("%EVENT_NAME%")) {
					localizedValue = eventName;
				}

				if (value.equals("%TRACKER_TYPE%")) {
					localizedValue = trackerType;
				}
			}

			if (localizedValue == null) {
				Log2.log("TRACKERS", "unknown macro " + value + " can't replace");

			} else {
				get.setHeader(entry.getKey(), localizedValue);
			}
		}

	}

	public String getUrl() {
		return url;
	}
}
