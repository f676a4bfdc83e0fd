/*
 * Checks MainActivity under Robolectric: that start-up registers GeoGuard, sets FLAG_SECURE and
 * turns zoom off, and that getPosition, posted through the bridge, replies with data or an error
 * message. Each test posts a call with Launch.getPosition, optionally answers the permission
 * prompt, feeds fixes through the shadow LocationManager, and reads the JSON that the bridge last
 * evaluated in the WebView.
 */
package com.meldavik.swarnahrm;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as Android starts it, and GeoGuard.getPosition as the page calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * JUnit builds a new test instance for every test method, so each test starts from its own
     * freshly launched activity.
     */
    private final MainActivity activity = Launch.start();

    private LocationManager granted(String provider) {
        // Granting both location permissions before the call means getPosition finds them held, so
        // no prompt is raised.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        return Launch.device(activity, provider);
    }

    private void deliver(LocationManager lm, Location loc) {
        shadowOf(lm).simulateLocation(loc);
        // Idling the main looper runs the location callback and the bridge reply it posts, so
        // reply() can see the result.
        shadowOf(getMainLooper()).idle();
    }

    /** What window.Capacitor.fromNative received. */
    private JSObject reply() throws JSONException {
        String js = Launch.reply(activity);
        // Keeps the text from the first '(' to the last ')', so
        // "window.Capacitor.fromNative({...})" becomes "{...}", even when the JSON itself contains
        // parentheses.
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private double latitude() throws JSONException {
        return reply().getJSObject("data").getDouble("latitude");
    }

    private String error() throws JSONException {
        return reply().getJSObject("error").getString("message");
    }

    @Test
    public void startRegistersGeoGuardSecuresTheWindowAndTurnsZoomOff() {
        assertNotNull(activity.getBridge().getPlugin("GeoGuard"));
        // Tests only the FLAG_SECURE bit among the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebSettings ws = activity.getBridge().getWebView().getSettings();
        assertFalse(ws.supportZoom());
        assertFalse(ws.getBuiltInZoomControls());
        assertFalse(ws.getDisplayZoomControls());
    }

    @Test
    public void getPositionResolvesTheFirstFix() throws Exception {
        LocationManager lm = granted(GPS_PROVIDER);
        Launch.getPosition(activity);
        deliver(lm, Launch.fix(GPS_PROVIDER, 12.97, 77.59, 5f, false));
        JSObject data = reply().getJSObject("data");
        assertEquals(12.97, data.getDouble("latitude"), 0);
        assertEquals(77.59, data.getDouble("longitude"), 0);
        assertEquals(5, data.getDouble("accuracy"), 0);
        assertEquals(false, data.getBool("mock"));
        // Launch.fix stamps the fix with System.currentTimeMillis(), so any positive value passes.
        assertTrue(data.getLong("time") > 0);
    }

    @Test
    public void promptDenialRejectsAndGrantGoesOnToTheFix() throws Exception {
        // Permissions are deliberately not granted here, so the call raises a prompt that
        // Launch.answer resolves.
        LocationManager lm = Launch.device(activity, GPS_PROVIDER);
        Launch.getPosition(activity);
        Launch.answer(activity, false);
        assertEquals("permission-denied", error());

        // A second call after the denial prompts again; granting it lets the pending call wait for
        // the fix delivered next.
        Launch.getPosition(activity);
        Launch.answer(activity, true);
        deliver(lm, Launch.fix(GPS_PROVIDER, 1, 2, 3f, false));
        assertEquals(1, latitude(), 0);
    }

    @Test
    public void networkServesWhenGpsIsOffAndNeitherRejects() throws Exception {
        LocationManager lm = granted(NETWORK_PROVIDER);
        Launch.getPosition(activity);
        deliver(lm, Launch.fix(NETWORK_PROVIDER, 4, 5, 6f, false));
        assertEquals(4, latitude(), 0);

        // "none" matches neither provider name, so device() disables both GPS and network.
        Launch.device(activity, "none");
        Launch.getPosition(activity);
        assertEquals("gps-disabled", error());
    }

    @Test
    public void mockFixWithoutAccuracySaysMockAndSendsAccuracyNull() throws Exception {
        LocationManager lm = granted(GPS_PROVIDER);
        Launch.getPosition(activity);
        // A null accuracy skips setAccuracy, so the Location has no accuracy, and the reply must
        // carry JSON null.
        deliver(lm, Launch.fix(GPS_PROVIDER, 7, 8, null, true));
        JSObject data = reply().getJSObject("data");
        assertEquals(true, data.getBool("mock"));
        assertEquals(JSONObject.NULL, data.get("accuracy"));
    }

    @Test
    public void noFixIn15sFallsBackToLastGpsThenNetworkElseTimesOut() throws Exception {
        LocationManager lm = granted(GPS_PROVIDER);
        Launch.getPosition(activity);
        // With no fix and no earlier location, advancing the clock 15 seconds produces "timeout".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("timeout", error());

        // Simulated before the call, this network fix is there only as a last location, so the 15
        // seconds pass without a live fix, and the test expects its latitude of 10.
        shadowOf(lm).simulateLocation(Launch.fix(NETWORK_PROVIDER, 10, 11, 12f, false));
        Launch.getPosition(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(10, latitude(), 0);

        // Once a GPS last location exists too, the test expects it to win over the network one, so
        // latitude 13.
        shadowOf(lm).simulateLocation(Launch.fix(GPS_PROVIDER, 13, 14, 15f, false));
        Launch.getPosition(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(13, latitude(), 0);
    }
}
