/*
 * Runs the SDK's ad pipeline end to end against the local server that SdkFixture sets up fresh for
 * each test. Most tests call startLoaded so the manifest and its ad source exist, build a VastAd
 * for zone1 through vastAd(), and run a workflow with the fixture's HttpFetcher. They then check
 * the requests the server saw, the broadcasts sent and the files written. vastAd either takes the
 * manifest's source or parses an inline JSON source whose {{server}} marker becomes the server's
 * base url. The remaining tests drive AdFactory, FetchBatch, AssetStore and the zone and mediation
 * sources directly.
 */
package com.c.a.ads;

import static adserver.SdkFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServerStub;
import adserver.SdkFixture;

import com.pelmevex.cache.AssetStore;
import com.pelmevex.cache.ZoneAdSource;
import com.sdk.android.core.AdActivity;
import com.sdk.android.core.render.RendererTypes;
import com.sdk.core.common.UserTargeting;
import com.sdk.core.engine.AdSettings;
import com.sdk.core.engine.manifest.AdConfig;
import com.sdk.core.engine.manifest.AdSourceParser;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    private VastAd vastAd(String source) throws Exception {
        // Each ad creation also sends an ad-created broadcast, which the first test counts as 1.
        VastAd ad = (VastAd) AdFactory.getInstance().createAd("vast", new AdRequestInfo("zone1", new HashMap<String, String>()));
        ad.setRenderer(source == null ? sdk.manager.getManifest().getAdSource()
                : AdSourceParser.getInstance().parseAdSource(new JSONObject(source.replace("{{server}}", sdk.server.url("")))));
        return ad;
    }

    /**
     * A callback that bumps one slot of a shared counter array, so a test can tell success calls
     * (slot 0) from failure calls (slot 1).
     */
    private static Callback count(int[] calls, int index) {
        return new Callback() {
            @Override
            public void run() {
                calls[index]++;
            }
        };
    }

    @Test
    public void vastWorkflowLoadsDownloadsAndEnrichesTheAdThatAdActivityShows() throws Exception {
        // The edited duration 00:01:30 must come back as "90" seconds, from 1 × 60 + 30.
        sdk.write("vast/inline.xml", sdk.read("vast/inline.xml").replace("00:00:15", "00:01:30").replace("/imp/inline", "/imp/inline?p=$1"));
        sdk.startLoaded();
        // The workflow starts only after targeting data exists and device-initialized has been
        // broadcast.
        await(() -> UserTargeting.getTargetingData() != null && sdk.broadcasts("device-initialized") > 0);
        VastAd ad = vastAd(null);
        WorkflowRegistry.getInstance().getStep("vast").execute(ad, sdk.fetcher());
        // Readiness is awaited both on the ad and through its ad-ready broadcast, which EventBus
        // tags with the zone as adunit.
        await(() -> ad.isReady() && sdk.lastBroadcast("ad-ready") != null);
        assertTrue(ad.isReady());
        assertEquals(1, sdk.broadcasts("ad-created"));
        assertEquals("zone1", sdk.lastBroadcast("ad-ready").getStringExtra("adunit"));

        AdServerStub.Served wrapper = sdk.served("/vast/wrapper.xml").get(0);
        assertTrue(wrapper.uri.contains("fmt=vast2") && wrapper.uri.contains("kw=sports") && wrapper.uri.matches(".*r=\\d+.*"));
        assertFalse(wrapper.uri.contains("app="));
        assertEquals(AdSettings.getUid(), wrapper.headers.getFirst("X-Device"));
        assertEquals("zone1", wrapper.headers.getFirst("X-Zone"));
        assertEquals("example", wrapper.headers.getFirst("X-Sdk"));
        assertFalse(wrapper.headers.containsKey("X-Missing"));

        // Merging keeps the wrapper's trackers first: the wrapper's impressions and start trackers
        // come before the inline document's own.
        assertEquals(sdk.server.url("/imp/wrapper"), ad.getImpressions().get(0).getUrl());
        assertTrue(ad.getXmlDoc().contains("imp/wrapper]]></Impression><Impression><![CDATA[" + sdk.server.url("/imp/inline")));
        assertTrue(ad.getXmlDoc().contains("wrapper-start]]></Tracking><Tracking event=\"start\"><![CDATA[" + sdk.server.url("/trk/inline-start")));
        assertTrue(ad.getXmlDoc().contains("<ClickTracking><![CDATA[" + sdk.server.url("/clk/wrapper")));
        assertEquals("90", ad.getDuration());
        assertEquals(sdk.server.url("/media/clip.mp4"), ad.getMediaUrl());
        assertEquals(sdk.read("media/clip.mp4"), new String(Files.readAllBytes(ad.getVideoFile().toPath())));
        // The template is stored under its path with slashes turned into dots, so
        // /templates/player.js becomes .templates.player.js.
        File player = new File(AssetStore.getInstance(sdk.app).getBaseDir(), ".templates.player.js");
        assertEquals(sdk.read("templates/player.js"), new String(Files.readAllBytes(player.toPath())));

        String page = ad.getAdContent();
        assertTrue(page.contains("data-zone=\"zone1\" data-site=\"site-42\""));
        assertTrue(page.contains("<video src=\"file://" + ad.getVideoFile().getAbsolutePath() + "\">"));
        assertTrue(page.contains("<script src=\"file://" + player.getAbsolutePath() + "\">"));
        assertTrue(page.contains("id=\"vast\">" + ad.getXmlDoc() + "</script><script>var boot = false;"));
        await(() -> !sdk.served("/track?event=OnAdReady").isEmpty());
        // The ready tracker carries its value and zone in the query.
        assertEquals("/track?event=OnAdReady&value=true&zone=zone1", sdk.served("/track?event=OnAdReady").get(0).uri);

        ad.show(sdk.app, false);
        Intent shown = shadowOf(sdk.app).getNextStartedActivity();
        assertEquals("zone1", shown.getStringExtra("adunit"));
        // show is given the application context, and an activity started from outside an activity
        // needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, shown).setup().get();
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // AdActivity's first content child is the WebView, which loads exactly the page built
        // above.
        assertEquals(page, shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void vastWithoutMp4MediaEndsInTheFailureHandler() throws Exception {
        sdk.startLoaded();
        // The file is rewritten after loading, so only this ad's media changes; with no video/mp4
        // file left, the workflow fails.
        sdk.write("vast/inline.xml", sdk.read("vast/inline.xml").replace("video/mp4", "video/ogg"));
        boolean[] failed = new boolean[1];
        VastWorkflow workflow = new VastWorkflow();
        workflow.setFailureHandler(() -> failed[0] = true);
        workflow.execute(vastAd(null), sdk.fetcher());
        // There is no await here: the failure handler has already run by the time execute returns.
        assertTrue(failed[0]);
    }

    @Test
    public void sourceWithoutItsTemplateFailsTheAdOnceAndItIsNotShown() throws Exception {
        sdk.startLoaded();
        // template_id 99 names no template in the manifest, so the ad gets its url but then fails.
        VastAd ad = vastAd("{\"source_type\": \"vast\", \"template_id\": 99, \"url\": \"{{server}}/vast/inline.xml\"}");
        WorkflowRegistry.getInstance().getStep(RendererTypes.VAST_WORKFLOW).execute(ad, sdk.fetcher());
        assertEquals(sdk.server.url("/vast/inline.xml"), ad.getUrl());
        assertTrue(ad.isFailed());
        ad.show(sdk.app, false);
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
        // A failed ad starts no activity on show, and ad-failed is broadcast only once.
        assertEquals(1, sdk.broadcasts("ad-failed"));
    }

    @Test
    public void wrappersAreFollowedSevenLevelsAtMost() throws Exception {
        sdk.startLoaded();
        // loop.xml is the wrapper with its inline link pointed back at itself, so each fetch leads
        // to the same file again.
        sdk.write("vast/loop.xml", sdk.read("vast/wrapper.xml").replace("/vast/inline.xml", "/vast/loop.xml"));
        VastAd ad = vastAd("{\"source_type\": \"vast\", \"template_id\": 7, \"url\": \"{{server}}/vast/loop.xml\"}");
        new VastWorkflow().execute(ad, sdk.fetcher());
        // One initial fetch plus seven followed wrappers makes 8 requests before the ad is failed.
        assertEquals(8, sdk.served("/vast/loop.xml").size());
        assertTrue(ad.isFailed());
    }

    @Test
    public void adFactoryMakesEachTypeAndAdsKeepTheirMacros() throws Exception {
        AdRequestInfo request = new AdRequestInfo("zone2", new HashMap<String, String>());
        AdFactory factory = AdFactory.getInstance();
        assertTrue(factory.createAd("pelmevex", request) instanceof AssetAd);
        assertTrue(factory.createAd(RendererTypes.VAST_WORKFLOW, request) instanceof VastAd);
        assertTrue(factory.createNullAd(request) instanceof NullAd);
        BaseAd ad = factory.createDefaultAd(request);
        assertTrue(ad instanceof DefaultAd);
        // "banner" yields null and sends no broadcast, so only the four ads made above count.
        assertNull(factory.createAd("banner", request));
        assertEquals(4, sdk.broadcasts("ad-created"));

        ad.setLineItemId("line");
        ad.setLineItemKey("key");
        // %LINE_ITEM_ID% resolves to the value set by setLineItemKey, not to the one set by
        // setLineItemId.
        assertEquals("key", ad.getMacro("%LINE_ITEM_ID%"));
        assertEquals("zone2", ad.getMacro("%ZONE%"));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Ad", "1");
        ad.applyMacros(headers);
        assertEquals("1", ad.getZoneMacros().get("X-Ad"));
        // Null clears the zone macros rather than leaving the previous ones in place.
        ad.applyMacros(null);
        assertTrue(ad.getZoneMacros().isEmpty());
    }

    @Test
    public void zoneAndMediationSourcesFetchTheirContent() throws Exception {
        sdk.startLoaded();
        ZoneAdSource zones = new ZoneAdSource();
        // Without a source set, fetchAd returns null.
        assertNull(zones.fetchAd("uid", "zone1"));
        zones.setSource(AdSourceParser.getInstance().parseAdSource(new JSONObject(
                "{\"source_type\": \"mapped\", \"zone_urls\": {\"zone1\": \"" + sdk.server.url("/zones/zone1.html") + "\"}}")));
        assertEquals("<p>zone one ad</p>\n", zones.fetchAd("uid", "zone1"));
        // The fixture's mediation source, set on the manager in start(), serves an HTML page that
        // loads the player template.
        assertTrue(sdk.source.fetchAd(null, null).startsWith("<html><head><script src=\"" + sdk.server.url("/templates/player.js")));
    }

    @Test
    public void fetchBatchSucceedsOnlyAfterEveryEntryAndFailsOnAnyFailure() {
        int[] calls = new int[2];
        FetchBatch batch = new FetchBatch(count(calls, 0), count(calls, 1));
        batch.add(new NameValueEntry("a", "a", 0L));
        batch.add(new NameValueEntry("b", "b", 0L));
        batch.onFetchComplete("a", "a", 0);
        assertEquals(0, calls[0]);
        batch.onFetchComplete("b", "b", 0);
        // Success fires only after the second and last entry completes with code 0.
        assertEquals(1, calls[0]);

        FetchBatch failing = new FetchBatch(count(calls, 0), count(calls, 1));
        failing.add(new NameValueEntry("a", "a", 0L));
        failing.add(new NameValueEntry("b", "b", 0L));
        failing.onFetchComplete("a", "a", -1);
        failing.onFetchComplete("b", "b", 0);
        // calls is shared with the first batch, so calls[0] stays at 1: the failing batch never
        // reports success, and its -1 entry triggers the failure callback once.
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertTrue(failing.hasFailed());
    }

    @Test
    public void assetStoreKeepsPresentFilesOfTheRightSizeAndReportsFailures() throws Exception {
        AssetStore store = AssetStore.getInstance(sdk.app);
        File kept = new File(store.getBaseDir(), "kept.js");
        Files.write(kept.toPath(), "abc".getBytes());
        File fetched = new File(store.getBaseDir(), "zone1.html");
        int[] calls = new int[2];
        FetchBatch batch = new FetchBatch(count(calls, 0), count(calls, 1));
        // kept.js already holds the 3 bytes expected, so it is kept as it is and never requested.
        batch.add(new NameValueEntry(sdk.server.url("/templates/player.js"), kept.getPath(), 3L));
        // 19 is the byte length of "<p>zone one ad</p>\n": 3 + 11 + 4 + 1.
        batch.add(new NameValueEntry(sdk.server.url("/zones/zone1.html"), fetched.getPath(), 19L));
        store.fetchAll(batch);
        await(() -> calls[0] == 1);
        assertEquals("abc", new String(Files.readAllBytes(kept.toPath())));
        assertEquals(sdk.read("zones/zone1.html"), new String(Files.readAllBytes(fetched.toPath())));
        assertTrue(sdk.served("/templates/player.js").isEmpty());

        FetchBatch missing = new FetchBatch(count(calls, 0), count(calls, 1));
        missing.add(new NameValueEntry(sdk.server.url("/none.js"), new File(store.getBaseDir(), "none.js").getPath(), 0L));
        store.fetchAll(missing);
        await(() -> calls[1] == 1);
        assertEquals(1, calls[1]);

        for (int i = 0; i < 100; i++) {
            // A hundred more runs for the same missing file each report failure once, which brings
            // the count to 101.
            store.fetchAll(missing);
        }
        await(() -> calls[1] == 101);
        assertEquals(101, calls[1]);
        store.shutdown();
        // After shutdown, fetchAll reports failure at once, with no await, which brings the count
        // to 102.
        store.fetchAll(missing);
        assertEquals(102, calls[1]);
    }
}
