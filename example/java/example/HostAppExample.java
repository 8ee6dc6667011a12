/*
 * Runs one ad session of the host app inside Robolectric, idling the main looper by hand so that
 * broadcasts, service starts and posted SDK work actually run. Data passes from the data folder
 * through AdServerStub into the manager's manifest, then into a VAST ad that the vast workflow
 * fills. AdActivity then reads that ad's content back from AdContext. Every asynchronous phase
 * waits in await, which gives up silently after 200 rounds of 50 ms (about 10 s). After a timeout
 * the next step prints whatever state was reached.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServerStub;

import com.Evdalio.Fantaisie.Screen.Lock.Insurance.utils.LockscreenServiceReceiver;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley.AppController;
import com.adsdk.core.engine.services.api.AdManager;
import com.c.a.ads.AdFactory;
import com.c.a.ads.AdRequestInfo;
import com.c.a.ads.HttpFetcher;
import com.c.a.ads.VastAd;
import com.c.a.ads.WorkflowRegistry;
import com.pelmevex.cache.AssetStore;
import com.pelmevex.cache.ManifestManager;
import com.pelmevex.cache.MediationSource;
import com.sdk.android.core.AdActivity;
import com.sdk.android.core.data.net.ConnectionSettings;
import com.sdk.core.common.UserTargeting;
import com.sdk.core.engine.AdSettings;
import com.sdk.core.engine.manifest.Manifest;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in Robolectric as Android would from AndroidManifest.xml and fires the
 * lock-screen receiver; then does the host app's part of the ad SDK against the ad-server
 * stand-in serving a data folder (-Dexample.data, default example/data): the manifest is loaded,
 * a VAST ad is loaded and shown in AdActivity. Each step prints its result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // The comparison is true only if AppController.getInstance() returns this same application
        // object that Robolectric created.
        Application app = RuntimeEnvironment.getApplication();
        step("application created", app.getClass().getName() + ", AppController.getInstance() set: "
                + (AppController.getInstance() == app));
        // The explicit intent reaches the receiver class directly, but Robolectric queues the
        // delivery on the main looper, so the looper must be idled before any started service can
        // be seen.
        app.sendBroadcast(new Intent(app, LockscreenServiceReceiver.class).putExtra("Service", "ServiceStart"));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService returns null when the receiver started nothing, which prints as
        // "none".
        Intent service = shadowOf(app).getNextStartedService();
        step("lock-screen receiver fired, service started", service == null ? "none" : service.getComponent().getClassName());

        // ExternalStorage.isAvailable compares the storage state with MEDIA_MOUNTED, so the shadow
        // state is set before any SDK code checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdServerStub server = new AdServerStub(new File(System.getProperty("example.data", "example/data")), "/manifest.json");
        // AdSettings.initDevice reads display metrics from this static context, so it is set
        // before the manager starts.
        AdSettings.context = app;
        AdManager manager = ManifestManager.getOrCreateInstance(app);
        manager.setServerUri(server.url("/manifest.json"));
        manager.setAppId("example-app");
        MediationSource source = new MediationSource();
        manager.setAdSource(source);
        manager.start();
        // Both the manifest's ad source and the targeting data are awaited, because later steps
        // print and use each of them.
        await(() -> manager.getManifest().getAdSource() != null && UserTargeting.getTargetingData() != null);
        Manifest manifest = manager.getManifest();
        step("manifest loaded", "ad source " + manifest.getAdSource());
        // Null uid and zone show the url template the source was given by the manifest.
        step("ad source template url", source.getZoneUrl(null, null));
        step("creative 1 assets", manager.getCreativeAssets("1").keySet());
        step("targeting data", UserTargeting.getTargetingData());

        // The cast relies on the factory returning a VastAd for the "vast" workflow; the request
        // carries zone "zone1" and no extra arguments.
        VastAd ad = (VastAd) AdFactory.getInstance().createAd("vast", new AdRequestInfo("zone1", new HashMap<String, String>()));
        // VastAd.getConfig casts this renderer to AdConfig, and VastUrlBuilder reads its source
        // info, so the renderer must be set before the workflow runs.
        ad.setRenderer(manifest.getAdSource());
        WorkflowRegistry.getInstance().getStep("vast").execute(ad,
                new HttpFetcher(new ConnectionSettings(manager, AssetStore.getInstance(app))));
        // A failed ad also ends the wait, so the next step reports isReady as false instead of
        // hanging.
        await(() -> ad.isReady() || ad.isFailed());
        step("vast ad ready", ad.isReady() + ", duration " + ad.getDuration() + " s, " + ad.getImpressions().size()
                + " wrapper impression(s) merged, media " + ad.getVideoFile() + " (" + ad.getVideoFile().length() + " bytes)");
        step("ad page", ad.getAdContent());

        ad.show(app, false);
        // setup drives the activity through onCreate, where AdActivity looks up the recorded ad by
        // the intent's "adunit" extra and loads its content.
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // AdActivity sets a bare WebView as its content view, so child 0 of android.R.id.content
        // is that WebView.
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        step("AdActivity shows", shadowOf(view).getLastLoadDataWithBaseURL().data.length() + " characters of the ad page");
        // The served log is searched as text for the "OnAdShowing" tracker event, which is sent
        // after the ad is displayed.
        await(() -> server.served.toString().contains("OnAdShowing"));
        step("requests the ad server served", "");
        // toArray takes a snapshot, so requests logged during the loop do not disturb the
        // iteration.
        for (AdServerStub.Served served : server.served.toArray(new AdServerStub.Served[0])) {
            System.out.println("    " + served);
        }
        manager.reset();
        server.stop();
    }

    private static void step(String name, Object result) {
        System.out.println("[example] " + name + ": " + result);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // With 200 rounds of 50 ms, the wait lasts at most about 10 s, and the looper is idled
        // each round so that work posted to the main thread can finish.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
