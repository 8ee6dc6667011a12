/*
 * Sets up each test against a local ad server that serves a copy of example/data, resets the SDK's
 * static state, and lets the test start a manifest manager on that server. The constructor copies
 * the data and clears the shared settings before any test code runs. start or startLoaded then
 * creates the manager, and after() resets it, stops the server and shuts the asset store down. The
 * query helpers report what the SDK did: broadcasts sent through the application and requests the
 * server has answered, filtered by action or uri prefix. await drives the main looper in between
 * so that posted work runs.
 */
package adserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.adsdk.core.engine.services.api.AdManager;
import com.c.a.ads.HttpFetcher;
import com.evtelin.AdContext;
import com.evtelin.TrackerManager;
import com.pelmevex.cache.AssetStore;
import com.pelmevex.cache.ManifestManager;
import com.pelmevex.cache.MediationSource;
import com.sdk.android.core.data.net.ConnectionSettings;
import com.sdk.core.common.UserTargeting;
import com.sdk.core.engine.AdSettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A copy of example/data served by the ad-server stand-in, the SDK pointed at the test's app as a
 * host app points it, and a manifest manager started against the stand-in; closed after each test.
 */
public class SdkFixture extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    public final File root;
    public final AdServerStub server;
    public final MediationSource source = new MediationSource();
    public AdManager manager;

    public SdkFixture() {
        Path data = Paths.get("example/data");
        try (Stream<Path> files = Files.walk(data)) {
            // A fresh temp directory per fixture, so tests may rewrite served files with write()
            // without touching example/data or each other.
            root = Files.createTempDirectory("ad-server").toFile();
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Relative paths are kept, so example/data/vast/inline.xml is served from
                // root/vast/inline.xml.
                Path target = root.toPath().resolve(data.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
            server = new AdServerStub(root, "/manifest.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // These settings are static, so values left by an earlier test in the same JVM would leak
        // into this one; each is reset before the test body runs.
        AdSettings.context = app;
        AdSettings.getBaseArgs().clear();
        AdSettings.getExtraArgs().clear();
        AdSettings.getFeatureArgs().clear();
        AdSettings.setCoppa(false);
        UserTargeting.setTargetingData(null);
        AdContext.getInstance().values.clear();
        TrackerManager.setInstance(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public AdManager start() {
        manager = ManifestManager.getOrCreateInstance(app);
        // The manager gets its server, app id and ad source before start() is called.
        manager.setServerUri(server.url("/manifest.json"));
        manager.setAppId("test-app");
        manager.setAdSource(source);
        manager.start();
        return manager;
    }

    public AdManager startLoaded() {
        start();
        // Loaded means the manifest has an ad source. await gives up silently after ten seconds,
        // so callers still assert on what they need.
        await(() -> manager.getManifest().getAdSource() != null);
        return manager;
    }

    public HttpFetcher fetcher() {
        return new HttpFetcher(new ConnectionSettings(manager, AssetStore.getInstance(app)));
    }

    public void write(String path, String text) throws IOException {
        Files.write(new File(root, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    public long broadcasts(String action) {
        return broadcastsOf(action).size();
    }

    public Intent lastBroadcast(String action) {
        List<Intent> intents = broadcastsOf(action);
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    /** Copied before filtering, as SDK threads may still be adding to Robolectric's list. */
    private List<Intent> broadcastsOf(String action) {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** The requests served so far whose uri starts with prefix. */
    public List<AdServerStub.Served> served(String prefix) {
        // The list is filtered while holding its own lock, so an entry added during filtering
        // cannot disturb the stream.
        synchronized (server.served) {
            return server.served.stream().filter(s -> s.uri.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    @Override
    protected void after() {
        // Null when the test never called start().
        if (manager != null) {
            manager.reset();
        }
        server.stop();
        AssetStore.getInstance(app).shutdown();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) {
        // 200 rounds of 50 ms give the ten-second bound. A timeout just returns, and an interrupt
        // becomes an IllegalStateException.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
