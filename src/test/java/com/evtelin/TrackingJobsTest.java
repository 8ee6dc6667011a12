/*
 * Exercises TrackerManager against the local stub server: tracker JSON is loaded with its
 * {{server}} placeholder pointed at the stub, events are dispatched, and the tests check the
 * resulting requests, URL and header macro expansion, and the COPPA gating of do-not-track
 * trackers. Other tests check that a targeting tracker's answer turns into keyword overrides on a
 * VAST request, that a default tracker appears when none has the apptrak type, and how DFP
 * arguments merge normalised keys from the base, extra and feature maps.
 */
package com.evtelin;

import static adserver.SdkFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.AdServerStub;
import adserver.SdkFixture;

import com.c.a.ads.AdRequestInfo;
import com.c.a.ads.DefaultAd;
import com.c.a.ads.KeyNormalizer;
import com.c.a.ads.VastAd;
import com.c.a.ads.VastWorkflow;
import com.sdk.core.common.UserTargeting;
import com.sdk.core.engine.AdSettings;
import com.sdk.core.engine.manifest.AdSourceParser;
import com.sdk.core.engine.manifest.DfpAdSource;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    private TrackerManager load(String trackers) throws Exception {
        TrackerManager manager = new TrackerManager();
        // Swapping {{server}} for the stub's base address makes each tracker URL hit the stub, so
        // requests can be read back through sdk.served.
        manager.loadTrackers(new JSONArray(trackers.replace("{{server}}", sdk.server.url(""))));
        return manager;
    }

    @Test
    public void trackersSendTheirEventsWithMacrosAndHeaders() throws Exception {
        AdSettings.initDevice();
        String uid = AdSettings.getUid();
        TrackerManager manager = load("[{\"tracker_type\": \"apptrak\", \"method\": \"GET\","
                + " \"url\": \"{{server}}/track?e=%EVENT_NAME%&v=%VALUE%&z=%ZONE%&o=%ORDID%&d=%DEVICE_ID%\","
                + " \"header\": {\"X-Device\": \"%DEVICE_ID%\", \"X-Event\": \"%EVENT_NAME%\", \"X-Unknown\": \"%NOT_SET%\", \"Accept\": \"text/plain\"},"
                + " \"triggers\": [{\"event\": \"OnAdShowing\"}, {\"event\": \"NotAnEvent\"}]},"
                + " {\"tracker_type\": \"broken\", \"method\": \"GET\", \"triggers\": [{\"event\": \"OnAdShowing\"}]},"
                + " {\"tracker_type\": \"poster\", \"method\": \"POST\", \"url\": \"{{server}}/post\", \"triggers\": [{\"event\": \"OnAdShowing\"}]},"
                + " {\"tracker_type\": \"quiet\", \"method\": \"GET\", \"url\": \"{{server}}/quiet\", \"no_send_on_do_not_track\": true,"
                + " \"triggers\": [{\"event\": \"OnAdShowing\"}]}]");
        // Of the four OnAdShowing trackers, only two are registered: apptrak and quiet, the two
        // that are later served. The one without a url and the POST one are not, and /post stays
        // unserved at the end.
        assertEquals(2, manager.trackersByEvent.get("OnAdShowing").size());
        // An unknown trigger name gets no key at all, not even an empty list.
        assertFalse(manager.trackersByEvent.containsKey("NotAnEvent"));

        DefaultAd ad = new DefaultAd(new AdRequestInfo("zone1", new HashMap<String, String>()));
        ad.setOrderId("order 1");
        // The recorded ad supplies %ZONE% (zone1) and %ORDID% (order 1) to the URL macros.
        AdContext.getInstance().recordAd(ad);
        // With COPPA on, the tracker flagged no_send_on_do_not_track must stay silent.
        AdSettings.setCoppa(true);
        manager.dispatchEvent("OnAdShowing", "v1", ad);
        await(() -> !sdk.served("/track").isEmpty());
        AdServerStub.Served sent = sdk.served("/track").get(0);
        // Macro values are form-encoded into the query, so "order 1" becomes "order+1", and
        // %DEVICE_ID% becomes the uid read before dispatch.
        assertEquals("/track?e=OnAdShowing&v=v1&z=zone1&o=order+1&d=" + uid, sent.uri);
        assertEquals(uid, sent.headers.getFirst("X-Device"));
        assertEquals("OnAdShowing", sent.headers.getFirst("X-Event"));
        assertEquals("text/plain", sent.headers.getFirst("Accept"));
        // A header whose macro has no value is left out rather than sent with the raw placeholder.
        assertFalse(sent.headers.containsKey("X-Unknown"));
        // An absence cannot be awaited, so the fixed pause gives the quiet tracker time to fire
        // before the test asserts it did not.
        Thread.sleep(300);
        assertTrue(sdk.served("/quiet").isEmpty());

        AdSettings.setCoppa(false);
        // With no ad passed, %ZONE% still resolves to zone1 but %ORDID% becomes empty, and "v 2"
        // is sent as "v+2".
        manager.dispatchEvent("OnAdShowing", "v 2", null);
        // Both sends run asynchronously, so the wait covers the second /track request and the
        // now-allowed /quiet one together.
        await(() -> !sdk.served("/quiet").isEmpty() && sdk.served("/track").size() > 1);
        assertEquals(1, sdk.served("/quiet").size());
        assertEquals("/track?e=OnAdShowing&v=v+2&z=zone1&o=&d=" + uid, sdk.served("/track").get(1).uri);
        assertTrue(sdk.served("/post").isEmpty());
    }

    @Test
    public void targetingAnswerBecomesKeywordOverridesOfTheAdRequest() throws Exception {
        TrackerManager manager = load("[{\"tracker_type\": \"apptrak\", \"method\": \"GET\", \"url\": \"{{server}}/targeting.json\","
                + " \"triggers\": [{\"event\": \"OnTargeting\"}]}]");
        manager.dispatchEvent("OnTargeting", "", null);
        // The tracker's GET answer from the stub is parsed into the targeting map, here
        // segment→sports.
        await(() -> UserTargeting.getTargetingData() != null);
        assertEquals(Collections.singletonMap("segment", "sports"), UserTargeting.getTargetingData());

        VastAd ad = new VastAd(new AdRequestInfo("zone1", new HashMap<String, String>()));
        // keyword_overrides for zone1 map request arg kw to targeting key segment, and none to
        // age, which the targeting map lacks.
        ad.setRenderer(AdSourceParser.getInstance().parseAdSource(new JSONObject("{\"source_type\": \"vast\", \"url\": \"http://ads\","
                + " \"args\": {\"fmt\": \"x\", \"drop\": \"%NOT_SET%\"}, \"keyword_overrides\": {\"zone1\": {\"kw\": \"segment\", \"none\": \"age\"}}}")));
        new VastWorkflow().applyKeywordOverrides(ad, ad.getRequestArgs());
        String args = ad.getRequestArgs().toString();
        // kw is filled from targeting (sports). The arg whose value is an unresolved macro and the
        // override whose targeting key is missing are both dropped.
        assertTrue(args.contains("fmt=x") && args.contains("kw=sports"));
        assertFalse(args.contains("drop") || args.contains("none"));
    }

    @Test
    public void withoutAnApptrakTrackerTheDefaultOneIsRegistered() throws Exception {
        TrackerManager manager = load("[{\"tracker_type\": \"other\", \"method\": \"GET\", \"url\": \"{{server}}/x\", \"triggers\": []}]");
        // A list without an apptrak tracker gets the default tracking URL and its OnInit trigger,
        // but no OnTargeting trigger.
        assertTrue(manager.getTrackingUrl().startsWith("https://metrics.example/"));
        assertTrue(manager.trackersByEvent.containsKey("OnInit"));
        assertFalse(manager.trackersByEvent.containsKey("OnTargeting"));
    }

    @Test
    public void dfpArgsMergeNormalisedBaseExtraAndFeatureArgs() throws Exception {
        // "Ad Unit/1" normalises to ad_unit1: lowercased, the space becomes "_" and the "/" is
        // removed.
        AdSettings.getBaseArgs().put("Ad Unit/1", "home");
        // "ad unit1" normalises to the same ad_unit1 key, yet the expected output keeps home, so
        // the base value is not overwritten by the extra one.
        AdSettings.getExtraArgs().put("ad unit1", "other");
        AdSettings.getExtraArgs().put("Lang=", "en");
        AdSettings.getFeatureArgs().put("feat", "v2");
        DfpAdSource dfp = (DfpAdSource) AdSourceParser.getInstance().parseAdSource(
                new JSONObject("{\"source_type\": \"doubleclick\", \"uri_properties\": \"sz=320x50\"}"));
        // Order is uri_properties, then base, extra and feature pairs, each followed by ";". The
        // same string is published as the %DFP_ARGS% replacement.
        assertEquals("sz=320x50;ad_unit1=home;lang=en;feat=v2;", dfp.buildDfpArgs());
        assertEquals("sz=320x50;ad_unit1=home;lang=en;feat=v2;", AdContext.getInstance().replacements.get("%DFP_ARGS%"));
        // The query form leaves out uri_properties, starts with ";" and has no trailing ";".
        assertEquals(";ad_unit1=home;lang=en;feat=v2", dfp.buildQueryArgs());
        DfpAdSource bare = (DfpAdSource) AdSourceParser.getInstance().parseAdSource(new JSONObject("{\"source_type\": \"doubleclick\"}"));
        // Without uri_properties the DFP string simply starts with the ";" of the first pair.
        assertEquals(";ad_unit1=home;lang=en;feat=v2;", bare.buildDfpArgs());

        KeyNormalizer normalizer = new KeyNormalizer();
        normalizer.put("A=B;C/D E", "1");
        // "AB;CD E" normalises to the existing key abcd_e, and with false the first value 1 is
        // kept.
        normalizer.addAll(Collections.singletonMap("AB;CD E", "2"), false);
        // toString renders each pair as ";key=value".
        assertEquals(";abcd_e=1", normalizer.toString());
    }
}
