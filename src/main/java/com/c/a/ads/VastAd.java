/*
 * Holds one VAST video ad while the vast workflow fills it in. The workflow supplies request
 * arguments built from the ad's AdConfig renderer, the XML document, the duration, the media url
 * and the downloaded file, and the impression, tracking and click urls. getAdContent returns the
 * inherited baseUrl field.
 */
package com.c.a.ads;

import com.pelmevex.cache.RequestArgs;
import com.sdk.core.engine.manifest.AdConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Workflow "vast": a video ad with its VAST document, tracking urls, media file and the assets its
 * page uses.
 */
public class VastAd extends BaseAd {

	/**
	 * Arguments render as "?k=v&k2=v2" after the source that VastUrlBuilder sets. For example,
	 * source S with zone=1 and w=320 gives S?zone=1&w=320, with keys passed through the
	 * transformer first.
	 */
	private final RequestArgs requestArgs = new RequestArgs("?", "&", "=", new RuleTransformer(Locale.US));
	private final List<Impression> impressions = new ArrayList<Impression>();
	private final List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
	private final List<ClickEvent> clickEvents = new ArrayList<ClickEvent>();
	/**
	 * Keyed by asset path, so a second putAsset for the same path replaces the earlier file url.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private String mediaUrl;
	private File videoFile;
	private String xmlDoc;
	private String duration;

	public VastAd(AdRequestInfo zone) {
		super(zone, "vast");
	}

	public AdConfig getConfig() {
		// Throws ClassCastException if the renderer set on the ad is not an AdConfig.
		return (AdConfig) getRenderer();
	}

	public RequestArgs getRequestArgs() {
		return requestArgs;
	}

	/**
	 * The enriched page, null until the workflow sets it.
	 */
	@Override
	public String getAdContent() {
		return baseUrl;
	}

	/**
	 * Every add appends without checking for duplicates, so merged wrappers can list the same url
	 * twice.
	 */
	public void addImpression(String url) {
		impressions.add(new Impression(url));
	}

	public void addTracking(String event, String url) {
		trackingEvents.add(new TrackingEvent(event, url));
	}

	public void addClickTracking(String url) {
		clickEvents.add(new ClickEvent(url));
	}

	/**
	 * Returns the live list rather than a copy, so callers see later additions and can change it.
	 */
	public List<Impression> getImpressions() {
		return impressions;
	}

	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	public List<ClickEvent> getClickEvents() {
		return clickEvents;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public File getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(File videoFile) {
		this.videoFile = videoFile;
	}

	public String getXmlDoc() {
		return xmlDoc;
	}

	public void setXmlDoc(String xmlDoc) {
		this.xmlDoc = xmlDoc;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * The page's reference to an asset path and the local file url that replaces it.
	 */
	public void putAsset(String path, String fileUrl) {
		params.put(path, fileUrl);
	}

	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Immutable url holder; TrackingEvent also keeps the event name, and ClickEvent keeps only the
	 * url.
	 */
	public static class Impression {
		private final String url;

		public Impression(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	public static class TrackingEvent {
		private final String event;
		private final String url;

		public TrackingEvent(String event, String url) {
			this.event = event;
			this.url = url;
		}

		public String getEvent() {
			return event;
		}

		public String getUrl() {
			return url;
		}
	}

	public static class ClickEvent {
		private final String url;

		public ClickEvent(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
