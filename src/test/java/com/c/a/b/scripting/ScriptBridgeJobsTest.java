/*
 * Drives ScriptBridge the way a page in AdActivity's WebView would: it creates a Greeter, reads
 * and writes its name, calls its methods, then destroys it. handle() sends a command through
 * handleCommand and returns the javascript: callback script that the bridge loads into the view.
 * raiseCommand on the mbx_internal interface instead returns the reply JSON directly. handle only
 * works once the test has set view.
 */
package com.c.a.b.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sdk.android.core.AdActivity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeJobsTest {

    /**
     * Registered under the namespace test; add returns a - b, which makes the argument order
     * visible in the result.
     */
    public static class Greeter {
        public String name = "ann";

        public long add(int a, long b) {
            return a - b;
        }

        public String greet() {
            return "hi \"" + name + "\"";
        }

        public Map<String, Object> describe() {
            return Collections.<String, Object>singletonMap("name", name);
        }
    }

    private WebView view;

    private static String command(String kind, String type, String id, String name, String arguments) {
        // Builds one command object; the index 3 comes back as the first argument of the Create
        // callback.
        return "{\"kind\": \"" + kind + "\", \"namespace\": \"test\", \"type\": \"" + type + "\", \"index\": 3, \"id\": \""
                + id + "\", \"name\": \"" + name + "\", \"arguments\": [" + arguments + "]}";
    }

    /** Runs a command as a page would through handleCommand and returns the callback script. */
    private String handle(String command) {
        ScriptBridge.getInstance().handleCommand(command);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void pageCreatesReadsWritesCallsAndDestroysARegisteredType() throws Exception {
        ScriptBridge bridge = ScriptBridge.getInstance();
        bridge.registerType("test", Greeter.class);
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        String created = handle(command("Create", "Greeter", "", "", ""));
        // Pulls the new instance id out of javascript:pelmevexTypesRanCreate(3, "id").
        String id = created.replaceAll("javascript:pelmevexTypesRanCreate\\(3, \"(\\d+)\"\\)", "$1");
        assertTrue(id.matches("\\d+"));
        // The callback carries the reply as an escaped JSON string, hence the backslashed quotes.
        assertTrue(handle(command("GetProperty", "Greeter", id, "name", "")).contains("\\\"result\\\" : \\\"ann\\\""));
        assertEquals("javascript:pelmevexTypesRanSetProperty(\"" + id + "\")",
                handle(command("SetProperty", "Greeter", id, "name", "{\"name\": \"0:class java.lang.String\", \"value\": \"bob\"}")));
        assertTrue(handle(command("GetProperty", "Greeter", id, "name", "")).contains("bob"));
        // The arguments arrive out of order. By their positions a is 10 and b is 2.6 as a long,
        // and the expected 7 means b became 3, since 10 - 3 = 7.
        assertTrue(handle(command("Method", "Greeter", id, "add",
                "{\"name\": \"1:long\", \"value\": 2.6}, {\"name\": \"0:int\", \"value\": 10}")).contains("\\\"result\\\" :7,"));

        Object page = shadowOf(view).getJavascriptInterface("mbx_internal");
        Method raise = page.getClass().getMethod("raiseCommand", String.class);
        raise.setAccessible(true);
        // A map result comes back as a nested JSON object, and greet's embedded quotes survive the
        // round trip.
        JSONObject described = new JSONObject((String) raise.invoke(page, command("Method", "Greeter", id, "describe", "")));
        assertEquals("bob", described.getJSONObject("result").getString("name"));
        assertEquals("hi \"bob\"", new JSONObject((String) raise.invoke(page, command("Method", "Greeter", id, "greet", ""))).getString("result"));
        // An unknown method or an unknown type gives is_valid false instead of a result.
        assertFalse(new JSONObject((String) raise.invoke(page, command("Method", "Greeter", id, "missing", ""))).getBoolean("is_valid"));
        assertFalse(new JSONObject((String) raise.invoke(page, command("Create", "Unknown", "", "", ""))).getBoolean("is_valid"));

        assertEquals("javascript:pelmevexTypesRanDestroy(\"" + id + "\")", handle(command("Destroy", "Greeter", id, "", "")));
        // After Destroy the id no longer resolves.
        assertFalse(new JSONObject((String) raise.invoke(page, command("GetProperty", "Greeter", id, "name", ""))).getBoolean("is_valid"));
    }
}
