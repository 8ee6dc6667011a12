/*
 * Shared state for every ad: the workflow and request, tracking ids, markup, metadata, renderer
 * and a lifecycle state. The setters for order, line item and creative ids also record those ids
 * in a macro map that getMacro reads, while applyMacros writes into the request's header map
 * instead. markReady moves the state to READY, and show needs that state. The notify methods move
 * the state to DID_FAIL, CLOSE, WILL_CLEANUP or DESTROYED, which isFailed and isClosed then
 * report.
 */
package com.c.a.ads;

import android.content.Context;
import android.content.Intent;

import com.sdk.android.core.AdActivity;
import com.sdk.core.engine.AdSettings;
import com.sdk.core.engine.manifest.AdSource;
import com.sdk.android.core.data.state.ExternalStorage;
import com.pelmevex.cache.Log2;
import com.evtelin.TrackerManager;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseAd implements Cloneable {
	/**
	 * volatile, so a state change made on one thread is seen by isReady, isClosed and show on
	 * another.
	 */
	protected volatile AdState state;
	protected boolean initialized;
	public boolean shown;
	protected Long createdTime;
	protected String baseUrl;

	private final AdRequestInfo zone;
	private final String workflow;
	/**
	 * Per-ad macro names such as "%ZONE%" mapped to values; this map is separate from the request
	 * headers that applyMacros edits.
	 */
	private HashMap<String, String> macros = new HashMap<String, String>();
	public String url;
	protected volatile String markup;
	public String creativeId;

	public String lineItemKey;
	public String orderId;
	public String lineItemId;
	public String crid;
	public String sourceTag;
	public boolean skipAllowed;
	private volatile JSONObject metadata;



	public JSONObject getMetadata() {
		return metadata;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	public abstract String getAdContent();

	public BaseAd(AdRequestInfo zone, String workflow) {

		this.workflow = workflow;
		this.zone = zone;
		this.state = AdState.CREATED;
		this.initialized = false;
		this.createdTime = System.currentTimeMillis();
		macros.put("%WORKFLOW%", workflow);
		// A null zone throws here, so every ad that is built has a request.
		macros.put("%ZONE%", zone.getAdUnit());

	}

	public String getWorkflow() {
		return workflow;
	}

	public void applyMacros(HashMap<String, String> macros) {
		// A null argument clears the request headers. Otherwise the entries are merged in,
		// overwriting keys that are already present.
		if (macros == null) {
			zone.getHeaders().clear();
			return;
		}
		for (String key : macros.keySet()) {
			this.zone.getHeaders().put(key, macros.get(key));
		}
	}

	public HashMap<String, String> getZoneMacros() {
		return zone.getHeaders();
	}

	public String getZoneId() {
		if (zone == null || zone.getAdUnit() == null) {
			return "";
		}
		return zone.getAdUnit();

	}

	public String getZoneType() {
		return zone.getResolvedAdUnit();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url != null ? url : "";
	}

	public void setOrderId(String id) {
		this.orderId = id;
		macros.put("%ORDID%", orderId);
	}

	public String getOrderId() {
		return orderId == null ? "" : orderId;
	}

	public void setLineItemId(String id) {
		this.lineItemId = id;
		macros.put("%LINE_ITEM_ID%", lineItemId);
	}

	public String getLineItemId() {
		return lineItemId == null ? "" : lineItemId;
	}

	public void setCrid(String id) {
		this.crid = id;
		macros.put("%CRID%", id);
	}

	public String getCrid() {
		return crid == null ? "" : crid;
	}

	/**
	 * Writes the same "%LINE_ITEM_ID%" macro as setLineItemId, so whichever of the two runs last
	 * decides its value.
	 */
	public void setLineItemKey(String id) {
		this.lineItemKey = id;
		macros.put("%LINE_ITEM_ID%", id);
	}

	public void setSourceTag(String tag) {
		this.sourceTag = tag;
	}

	public String getSourceTag() {
		return sourceTag == null ? "" : sourceTag;
	}

	public String getMacro(String name) {
		return macros.get(name);
	}

	public String getLineItemKey() {
		return lineItemKey == null ? "" : lineItemKey;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isClosed() {
		Log2.debug("url: " + getUrl() + ", " + "isClosed: "
				+ (state == AdState.CLOSE || state == AdState.WILL_CLEANUP || state == AdState.DESTROYED));
		return state == AdState.CLOSE || state == AdState.WILL_CLEANUP || state == AdState.DESTROYED;
	}

	public boolean isReady() {
		Log2.debug("url: " + getUrl() + ", " + "isReady: " + (state == AdState.DID_LOAD || state == AdState.READY));
		return state == AdState.DID_LOAD || state == AdState.READY;
	}

	public boolean isFailed() {
		Log2.debug("url: " + getUrl() + ", " + "isFailed: " + (state == AdState.DID_FAIL));
		return state == AdState.DID_FAIL;
	}

	/**
	 * synchronized together with the DID_FAIL check, so repeated calls while the ad stays failed
	 * dispatch the failure only once. The Dispatcher gets this ad, while AdSettings gets the ad
	 * argument.
	 */
	public synchronized void notifyFailed(Context context, BaseAd ad) {
		if (this.state == AdState.DID_FAIL) {
			Log2.debug("ad already failed. dropping additional - notifyFailed call");
			return;
		}
		this.state = AdState.DID_FAIL;
		Log2.debug("notifyFailed");
		Dispatcher.getInstance().dispatchFailure(context, this);
		AdSettings.onAdFailed(ad);
	}

	public void notifyClose() {
		Log2.debug("notifyClose");
		this.state = AdState.CLOSE;
	}

	public void notifyWillCleanup() {
		Log2.debug("notifyWillCleanup");
		this.state = AdState.WILL_CLEANUP;
	}

	public void notifyDestroy() {
		Log2.debug("notifyDestroy");
		this.state = AdState.DESTROYED;
	}

	public void setMarkup(String markup) {
		this.markup = markup;

	}

	public String getMarkup() {
		return this.markup;

	}

	public String getDisplayUrl() {
		return getUrl();
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;

	}

	public long getCreatedTime() {
		return this.createdTime;

	}

	/**
	 * Shares the "%CRID%" macro with setCrid but sets creativeId, not crid.
	 */
	public void setCreativeId(String crid) {
		macros.put("%CRID%", crid);
		this.creativeId = crid;

	}

	/**
	 * Showing fails through notifyFailed unless the state is READY and ExternalStorage reports
	 * that it is available. A ready ad sends an OnAdShowing event on each call but opens
	 * AdActivity only on the first call.
	 */
	public void show(Context context, boolean isFromActivityContext) {
		if (state != AdState.READY) {
			notifyFailed(context, this);
		} else if (!ExternalStorage.isAvailable()) {
			notifyFailed(context, this);
		} else {
			TrackerManager.getDefaultInstance().dispatchEvent("OnAdShowing", this.getWorkflow(), this);
			Log2.debug("show");
			// the ad activity is started only once per ad
			if (!shown) {
				shown = true;
				final Intent i = new Intent(context, AdActivity.class);
				i.putExtra("url", url);
				// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
				// is not an activity.
				if (!isFromActivityContext)
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				i.putExtra("adunit", getZoneId());
				i.putExtra("socialrewards", true);
				context.startActivity(i);
			}

		}
	}

	public void markReady() {
		this.state = AdState.READY;

	}

	/**
	 * Each state carries an int code, from -1 for CREATED up to 6 for DESTROYED.
	 */
	public enum AdState {
		CREATED(-1), DID_LOAD(0), DID_FAIL(1), READY(2), SHOW(3), CLOSE(4), WILL_CLEANUP(5), DESTROYED(6);

		final int code;

		AdState(int code) {
			this.code = code;
		}
	}

	public final AdRequestInfo getZone() {
		return this.zone;

	}

	private AdSource renderer;

	public void setRenderer(AdSource renderer) {
		this.renderer = renderer;
	}

	public AdSource getRenderer() {
		return renderer;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the request, macro map and metadata
	 * with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
