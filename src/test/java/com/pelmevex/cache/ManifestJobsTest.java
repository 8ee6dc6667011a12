/*
 * Drives ManifestManager and related classes against the stub server, whose data folder holds the
 * manifest that is POSTed for. The tests cover the first load (request body, stored copy, zone
 * URL, creative assets, removal of stale asset files, broadcasts) and a TTL refresh answered with
 * 304. Others cover retry after a 404, a restart that reads the stored manifest back, the error
 * for an unknown ad source type, and a JSON round trip of Manifest. The last test checks
 * HttpFetcher's gzip handling, its errors on non-200 answers and extractValue. Refresh and retry
 * timers only fire when the Robolectric clock is advanced inside an await condition.
 */
package com.pelmevex.cache;

import static adserver.SdkFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adserver.AdServerStub;
import adserver.SdkFixture;

import com.adsdk.core.engine.services.api.AdManager;
import com.c.a.ads.HttpFetcher;
import com.evtelin.TrackerManager;
import com.sdk.core.engine.manifest.AdConfig;
import com.sdk.core.engine.manifest.AdSourceParser;
import com.sdk.core.engine.manifest.Manifest;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ManifestJobsTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    /** Lets the manager's delayed fetch come due; a fetch chain may not have scheduled it yet. */
    private static boolean advanceBy(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Always returning true lets it lead an && inside await, so the clock moves on at every
        // poll until the chained fetch has been scheduled and served.
        return true;
    }

    @Test
    public void managerPostsLoadsStoresAndRefreshesTheManifest() throws Exception {
        File assets = Files.createTempDirectory("assets").toFile();
        new File(assets, "stale.js").createNewFile();
        new File(assets, ".templates.player.js").createNewFile();
        // The asset folder must be set before start so that the sweep of unlisted files runs over
        // this temporary folder.
        ManifestManager.getOrCreateInstance(sdk.app).setBasePath(assets);
        AdManager manager = sdk.startLoaded();
        // The first POST carries the app id, the COPPA setting and the device description as JSON.
        JSONObject posted = new JSONObject(sdk.served("/manifest.json").get(0).body);
        assertEquals("test-app", posted.getString("app_id"));
        assertEquals(false, posted.getJSONObject("settings").getBoolean("coppa"));
        assertEquals("Android", posted.getJSONObject("device").getString("system_name"));
        // The manifest answer is persisted in the app's private pelmevex directory under the
        // .current name.
        assertTrue(new File(sdk.app.getDir("pelmevex", 0), "pelmevex.manifest.current").exists());
        assertEquals(sdk.server.url("/templates/video.html"), sdk.source.getZoneUrl(null, null));
        // Creative assets are keyed by local file name, and an unknown creative id returns null
        // rather than an empty map.
        assertEquals(Collections.singleton(".templates.player.js"), manager.getCreativeAssets("1").keySet());
        assertNull(manager.getCreativeAssets("9"));
        // Cleanup runs asynchronously: stale.js, which the manifest does not list, is deleted,
        // while the listed .templates.player.js survives.
        await(() -> !new File(assets, "stale.js").exists());
        assertFalse(new File(assets, "stale.js").exists());
        assertTrue(new File(assets, ".templates.player.js").exists());
        await(() -> sdk.broadcasts("device-initialized") > 0);
        assertEquals(1, sdk.broadcasts("engine-started"));
        assertTrue(TrackerManager.getInstance().trackersByEvent.containsKey("OnTargeting"));

        Manifest first = manager.getManifest();
        // The refresh only fires after the manifest's TTL has elapsed on the shadow clock.
        await(() -> advanceBy(first.getTtl()) && sdk.served("/manifest.json").size() > 1);
        AdServerStub.Served again = sdk.served("/manifest.json").get(1);
        // The stub answered 304, meaning this header matched its ETag, so the manifest's app id
        // holds the ETag of the first answer.
        assertEquals(first.getAppId(), again.headers.getFirst("If-None-Match"));
        assertEquals(304, again.status);
        // A 304 keeps the very same Manifest object and does not repeat the device-initialized
        // broadcast.
        assertSame(first, manager.getManifest());
        assertEquals(1, sdk.broadcasts("device-initialized"));
    }

    @Test
    public void unavailableServerIsRetriedAndAStoredManifestIsReadBackAtStart() throws Exception {
        String manifest = sdk.read("manifest.json");
        // Removing the file from the served folder makes the first POST get a 404.
        new File(sdk.root, "manifest.json").delete();
        sdk.start();
        await(() -> sdk.served("/manifest.json").size() == 1);
        sdk.write("manifest.json", manifest);
        // The retry timer needs the clock advanced (20 s per poll) until a fetch finds the
        // restored file.
        await(() -> advanceBy(20) && sdk.manager.getManifest().getAdSource() != null);
        List<AdServerStub.Served> posts = sdk.served("/manifest.json");
        assertEquals(404, posts.get(0).status);
        assertEquals(200, posts.get(1).status);

        sdk.manager.reset();
        // Deleting the served file again means the restarted manager's POST gets a 404, so its ad
        // source can only be filled from the copy stored earlier.
        new File(sdk.root, "manifest.json").delete();
        MediationSource source = new MediationSource();
        AdManager restarted = ManifestManager.getOrCreateInstance(sdk.app);
        restarted.setServerUri(sdk.server.url("/manifest.json"));
        restarted.setAdSource(source);
        restarted.start();
        sdk.manager = restarted;
        // The third POST is the restarted manager's own; by then the stored manifest has given the
        // zone URL and site-42.
        await(() -> sdk.served("/manifest.json").size() == 3);
        assertEquals(sdk.server.url("/templates/video.html"), source.getZoneUrl(null, null));
        assertEquals("site-42", restarted.getManifest().getDeveloper().getSiteId());
    }

    @Test
    public void manifestWithAnUnknownAdSourceTypePostsTheError() throws Exception {
        sdk.write("manifest.json", sdk.read("manifest.json").replace("\"source_type\": \"vast\"", "\"source_type\": \"banner\""));
        sdk.start();
        await(() -> sdk.broadcasts("error") > 0 && sdk.broadcasts("engine-started") > 0);
        // An unknown source_type is reported through an error broadcast with code 100, yet the
        // engine still starts exactly once.
        assertEquals(100, sdk.lastBroadcast("error").getIntExtra("code", 0));
        assertEquals(1, sdk.broadcasts("engine-started"));
        assertNull(AdSourceParser.getInstance().parseAdSource(new JSONObject("{\"source_type\": \"banner\"}")));
    }

    @Test
    public void manifestJsonRoundTripKeepsItsParts() throws Exception {
        Manifest manifest = new Manifest();
        String base = sdk.server.url("");
        // {{server}} is replaced here because readJson parses the file directly instead of through
        // the stub. The other edits add false developer flags and an extra Vars entry.
        manifest.readJson(new JSONObject(sdk.read("manifest.json").replace("{{server}}", base)
                .replace("\"code\": \"ex\"", "\"code\": \"ex\", \"ias\": false, \"isNativeVideo\": false")
                .replace("\"Vars\": [", "\"Vars\": [{\"k\": \"size\"}, ")));
        AdConfig config = (AdConfig) manifest.getAdSource();
        assertEquals("vast", config.getType());
        assertEquals("vast2", config.getArgs().get("fmt"));
        assertEquals("%DEVICE_ID%", config.getMacroParams().get("X-Device"));
        assertEquals("segment", config.getKeywordOverrides().get("zone1").getZoneProperties().get("kw"));
        // The fixture has no fallback stream, so the getter returns null.
        assertNull(config.getFallbackStream());
        assertEquals(base + "/templates/player.js", manifest.getTemplate(7L).getAssetPaths().get(0));
        assertEquals("blue", manifest.getAdVariables().get("zone1").get(0).getVariables().get("video").get("color"));
        // 25 is the size the fixture declares for the player asset.
        assertEquals(25, manifest.getAsset(".templates.player.js").getSize());

        JSONObject written = manifest.toJsonObject();
        Manifest reread = new Manifest();
        reread.readJson(written);
        // Re-serialising a reread manifest must reproduce these four sections exactly.
        for (String key : new String[] {"ad_source", "additional_ad_sources", "developer", "assets"}) {
            assertEquals(written.get(key).toString(), reread.toJsonObject().get(key).toString());
        }
        // JSONObject.toString escapes "/" as "\/", so the expected substring escapes the base URL
        // the same way.
        assertTrue(written.toString().contains("\"zone_urls\":{\"zone1\":\"" + base.replace("/", "\\/") + "\\/zones\\/zone1.html\"}"));
        assertTrue(written.toString().contains("\"uri_properties\":\"sz=320x50\""));
        // Both developer flags read as false keep that value through the round trip.
        assertFalse(reread.getDeveloper().isIasEnabled() || reread.getDeveloper().isNativeVideoEnabled());
    }

    @Test
    public void httpFetcherUnzipsGzipFailsOnNon200AndExtractsValues() throws Exception {
        HttpFetcher fetcher = new HttpFetcher(null);
        try (InputStream in = fetcher.fetch(new URI(sdk.server.url("/zones/zone1.html")),
                Collections.singletonMap("Accept-Encoding", "gzip"))) {
            assertEquals("<p>zone one ad</p>\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            fetcher.fetch(new URI(sdk.server.url("/none")), null);
            fail();
        } catch (Exception e) {
            // A non-200 status surfaces as an exception whose message ends with the status code.
            assertTrue(e.getMessage().endsWith("HttpResponse: 404"));
        }
        // 101 failing fetches run on another thread, bounded by the 10-second get, so they must
        // all finish rather than hang.
        Future<?> errors = Executors.newSingleThreadExecutor().submit(() -> {
            for (int i = 0; i < 101; i++) {
                try {
                    fetcher.fetch(new URI(sdk.server.url("/none")), null);
                } catch (Exception e) {
                }
            }
        });
        errors.get(10, TimeUnit.SECONDS);
        assertEquals("42", HttpFetcher.extractValue("id=42;", null, "id=(\\d+)", "id"));
        // When a JSON object is passed, its id field wins over the regex match (7, not 42).
        assertEquals("7", HttpFetcher.extractValue("id=42;", new JSONObject("{\"id\": \"7\"}"), "id=(\\d+)", "id"));
        // A JSON object without the key gives null, with no fallback to the regex on the text.
        assertNull(HttpFetcher.extractValue("id=42;", new JSONObject("{}"), "id=(\\d+)", "id"));
    }
}
