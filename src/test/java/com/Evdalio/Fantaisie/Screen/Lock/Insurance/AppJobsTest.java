/*
 * Exercises the host app's networking, lock-screen receiver and image-loading helpers under
 * Robolectric, one feature per test. call() runs a GET through VolleyApiCaller and returns the
 * callback's body and error flag as "body|flag". broadcast() delivers an intent straight to
 * LockscreenServiceReceiver and drains the main looper so its work is done before the assertions.
 * The network test serves files from a temp directory through AdServerStub, while the image tests
 * build real activities and read library state, by reflection where Picasso keeps it private.
 */
package com.Evdalio.Fantaisie.Screen.Lock.Insurance;

import static adserver.SdkFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import adserver.AdServerStub;

import cn.finalteam.galleryfinal.widget.GFImageView;

import com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action.GlideConfiguration;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action.GlideImageLoader;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action.GlidePauseOnScrollListener;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.utils.LockscreenServiceReceiver;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.utils.LockscreenServiceStart;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley.AppController;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley.ReadApiMessageCode;
import com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley.VolleyApiCaller;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.ManifestParser;
import com.squareup.picasso.Picasso;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String call(String url) {
        // A one-slot array lets the lambda hand its result out; null means the callback has not
        // run yet.
        String[] result = new String[1];
        new VolleyApiCaller((body, isError) -> result[0] = body + "|" + isError, app).getRequest(url);
        // If the callback never fires, await returns after ten seconds and call returns null.
        await(() -> result[0] != null);
        return result[0];
    }

    private void broadcast(Intent intent) {
        // setClass makes the intent explicit, so only this receiver gets it.
        app.sendBroadcast(intent.setClass(app, LockscreenServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appControllerKeepsOneQueueTagsRequestsAndCancelsThem() {
        AppController controller = AppController.getInstance();
        // The controller is the Application object itself, so getInstance returns the app that
        // Robolectric created.
        assertSame(app, controller);
        // The queue and the image loader are made once and then returned again on each call.
        assertSame(controller.getRequestQueue(), controller.getRequestQueue());
        assertSame(controller.getImageLoader(), controller.getImageLoader());
        StringRequest tagged = new StringRequest("http://127.0.0.1:9/", null, null);
        StringRequest untagged = new StringRequest("http://127.0.0.1:9/", null, null);
        controller.addToRequestQueue(tagged, "gallery");
        // An empty tag falls back to AppController.TAG, so cancelling "gallery" leaves this
        // request alone.
        controller.addToRequestQueue(untagged, "");
        assertEquals("gallery", tagged.getTag());
        assertEquals(AppController.TAG, untagged.getTag());
        controller.cancelPendingRequests("gallery");
        assertTrue(tagged.isCanceled());
        assertFalse(untagged.isCanceled());
    }

    @Test
    public void getRequestHandsTrimmedJsonOnAndMapsEverythingElseToErrorCodes() throws Exception {
        File root = Files.createTempDirectory("api").toFile();
        Files.write(new File(root, "object").toPath(), "ok:{\"a\":\r\n1}".getBytes());
        Files.write(new File(root, "array").toPath(), "ok:[1,2]".getBytes());
        Files.write(new File(root, "text").toPath(), "ok:fine".getBytes());
        AdServerStub server = new AdServerStub(root, "/none");
        List<String> finished = new ArrayList<>();
        // Records each request as the queue finishes it, whether it succeeded or failed.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.add(request.getUrl()));
        // The callback gets {"a":1}, without the CRLF the served file had inside the object.
        assertEquals("{\"a\":1}|false", call(server.url("/object")));
        assertEquals("[1,2]|false", call(server.url("/array")));
        // Plain text that is not JSON ends as PARSE_ERROR, a missing file as SERVER_ERROR, and a
        // stopped server as NO_CONNECTION_ERROR.
        assertEquals("PARSE_ERROR|true", call(server.url("/text")));
        assertEquals("SERVER_ERROR|true", call(server.url("/missing")));
        server.stop();
        assertEquals("NO_CONNECTION_ERROR|true", call(server.url("/object")));
        // Five calls above give five finished requests, so requests that end in an error also
        // count as finished.
        assertEquals(5, finished.size());
    }

    @Test
    public void validateMessageGivesTheCodesTextAndTheNetworkTextForUnknownCodes() {
        assertEquals(app.getString(R.string.TIME_OUT_ERROR), ReadApiMessageCode.validateMessage(app, "TIME_OUT_ERROR"));
        // An unknown code maps to the generic network error text.
        assertEquals(app.getString(R.string.NETWORK_ERROR), ReadApiMessageCode.validateMessage(app, "SOMETHING_WRONG"));
    }

    @Test
    public void receiverStartsTheLockScreenServiceForItsExtraUnlessItRuns() {
        broadcast(new Intent());
        // An intent without the Service extra starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        broadcast(new Intent().putExtra("Service", "servicestart"));
        // getNextStartedService removes the intent it returns, so the later null check only sees
        // what the last broadcast started.
        assertEquals(LockscreenServiceStart.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockscreenServiceStart.class);
        // Robolectric now reports the lock-screen service as running, so the receiver does not
        // start it again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        broadcast(new Intent().putExtra("Service", "ServiceStart"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void glideImageLoaderShowsALocalImageThroughTheManifestsGlideModule() throws Exception {
        // ManifestParser reads the Glide modules declared in the app manifest, and the first must
        // be GlideConfiguration.
        assertTrue(new ManifestParser(app).parse().get(0) instanceof GlideConfiguration);
        File image = File.createTempFile("photo", ".png");
        // A real 8 by 8 PNG, so Glide decodes an actual file from disk.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GFImageView view = new GFImageView(activity);
        new GlideImageLoader().displayImage(activity, image.getPath(), view, new ColorDrawable(Color.GRAY), 8, 8);
        // The loaded image appears as layer 1 of a TransitionDrawable that starts from the gray
        // placeholder.
        await(() -> view.getDrawable() instanceof TransitionDrawable);
        assertTrue(((TransitionDrawable) view.getDrawable()).getDrawable(1) instanceof GlideDrawable);
    }

    @Test
    public void pauseOnScrollListenerPausesAndResumesTheActivitysPicassoRequests() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlidePauseOnScrollListener listener = new GlidePauseOnScrollListener(true, true);
        listener.setActivity(activity);
        // Picasso keeps its paused tags privately in its dispatcher, so the test reads the
        // pausedTags set by reflection.
        Field dispatcher = Picasso.class.getDeclaredField("dispatcher");
        dispatcher.setAccessible(true);
        Object picassoDispatcher = dispatcher.get(Picasso.with(activity));
        Field tags = picassoDispatcher.getClass().getDeclaredField("pausedTags");
        tags.setAccessible(true);
        Set<?> paused = (Set<?>) tags.get(picassoDispatcher);

        // Touch scrolling pauses the requests tagged with the activity, and idle resumes them;
        // each await waits for the set to change before the assertion.
        listener.onScrollStateChanged(new ListView(activity), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        await(() -> paused.contains(activity));
        assertTrue(paused.contains(activity));
        listener.onScrollStateChanged(new ListView(activity), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(paused::isEmpty);
        assertTrue(paused.isEmpty());
    }
}
