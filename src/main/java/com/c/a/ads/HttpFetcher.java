/*
 * Runs HTTP GET requests through one lazily built, pooled Apache HttpClient and returns the
 * response body as a stream, unzipping gzip bodies. It also exposes the managers held by its
 * ConnectionSettings. Static helpers take a value either from a JSON header or from the first
 * regex match in text. The client is built on the first fetch and reused by every later request
 * from this instance.
 */
package com.c.a.ads;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.adsdk.core.engine.services.api.AdManager;
import com.sdk.android.core.data.net.ConnectionSettings;
import com.adsdk.core.engine.services.api.StorageManager;
import com.evtelin.AdContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpFetcher {
	ConnectionSettings settings;
	HttpClient httpClient;

	public HttpFetcher(ConnectionSettings settings) {
		this.settings = settings;
	}

	public AdManager getAdManager() {
		return settings.getAdManager();
	}

	public AdContext getAdContext() {
		return settings.getAdContext();
	}

	public StorageManager getStorageManager() {
		return settings.getStorageManager();
	}

	/**
	 * With a JSON header, the value is looked up by name and the regex is ignored. Without a
	 * header, capture group 1 of groupRegEx in content is returned. A JSONException yields null.
	 */
	public static String extractValue(String content, JSONObject header, String groupRegEx, String name) {
		String result = null;
		if (header == null) {
			result = regexGroup(content, groupRegEx, 1);
		} else {
			try {
				result = getJsonString(header, name);
			} catch (JSONException ex) {
				result = null;
			}
		}
		return result;
	}

	public static String regexGroup(String content, String groupRegEx, int i) {
		String group = null;
		if (content != null) {
			// Only the first match counts. Null content or no match gives null, and a pattern with
			// no group i throws.
			Pattern p = Pattern.compile(groupRegEx);
			Matcher m = p.matcher(content);
			if (m.find()) {
				group = m.group(i);
			}
		}
		return group;
	}

	public static String getJsonString(JSONObject jo, String name) throws JSONException {
		// A null object or a missing name returns null rather than throwing.
		if (jo == null || !(jo.has(name))) {
			return null;
		}
		return jo.getString(name);
	}

	private boolean isGzipped(HttpResponse resp) {
		Header contentEncoding = resp.getFirstHeader("Content-Encoding");
		return contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip");
	}

	/**
	 * synchronized, so concurrent first fetches build only one client.
	 */
	private synchronized HttpClient getHttpClient() {
		if (httpClient != null) {
			return httpClient;
		}
		HttpParams params = new BasicHttpParams();
		// The connect timeout is 120 seconds and the read timeout is 60 seconds. The pool allows
		// 1000 connections in total and 100 per route.
		HttpConnectionParams.setConnectionTimeout(params, 120000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		ConnManagerParams.setMaxTotalConnections(params, 1000);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(100));

		SchemeRegistry supportedSchemes = new SchemeRegistry();

		supportedSchemes.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// The thread-safe manager lets the shared client serve requests from several threads at
		// once.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, supportedSchemes);

		DefaultHttpClient dhc = new DefaultHttpClient(cm, params);
		
		// Registers a browser-compatible cookie spec under the name "sleasy" and makes it the
		// client's cookie policy, with cookies kept in one in-memory store across requests.
		CookieSpecFactory csf = new CookieSpecFactory() {
			public CookieSpec newInstance(HttpParams params) {
				return new BrowserCompatSpec();
			}
		};
		dhc.getCookieSpecs().register("sleasy", csf);
		dhc.setCookieStore(new BasicCookieStore());
		dhc.getParams().setParameter(ClientPNames.COOKIE_POLICY, "sleasy");

		httpClient = dhc;
		return dhc;
	}

	/**
	 * Each entry in headers replaces any header of the same name. A non-200 status becomes an
	 * Exception that carries the URI and the status. On success the caller owns the stream and
	 * should close it so the pooled connection is released.
	 */
	public InputStream fetch(URI uri, Map<String, String> headers) throws Exception {
		HttpClient httpClient = getHttpClient();
		HttpGet request = new HttpGet(uri);
		if (headers != null) {
			for (Entry<String, String> entry : headers.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
		HttpResponse response = httpClient.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			// the body is read off so that the pooled connection is released
			EntityUtils.consumeQuietly(response.getEntity());
			throw new Exception(uri + " failed to download. HttpResponse: " + statusCode);
		}
		InputStream content = response.getEntity().getContent();
		// A Content-Encoding of gzip, in any letter case, triggers the GZIPInputStream wrapper.
		// That wrapper reads the gzip header at once, so it can throw here.
		if (isGzipped(response)) {
			content = new GZIPInputStream(content);
		}
		return content;
	}
}
