package com.sdk.android.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.c.a.ads.BaseAd;
import com.c.a.b.scripting.ScriptBridge;
import com.evtelin.AdContext;

import java.util.Map;

/**
 * Shows an ad in a WebView with the script bridge attached: the content of the ad recorded for
 * the intent's ad unit, else the page at the intent's url.
 */
public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		ScriptBridge.getInstance().attachWebView(webView);

		@SuppressWarnings("unchecked")
		Map<String, BaseAd> adStates = (Map<String, BaseAd>) AdContext.current().values.get("%ADSTATE%");
		BaseAd ad = adStates == null ? null : adStates.get(getIntent().getStringExtra("adunit"));
		String content = ad == null ? null : ad.getAdContent();
		if (content != null) {
			webView.loadDataWithBaseURL("file:///", content, "text/html", "UTF-8", null);
		} else {
			webView.loadUrl(getIntent().getStringExtra("url"));
		}
	}
}
