/*
 * Starts MainActivity under Robolectric and drives it as the page and the system would, for
 * AppTest and for a manual run. The helpers set which provider is enabled, build fixes, post
 * getPosition messages into the bridge, answer the permission prompt, and return the last
 * JavaScript the WebView evaluated. run() reads system properties to choose provider, fix mode,
 * coordinates, accuracy, mock and denial, then prints the page URL, the window and zoom state and
 * the reply.
 */
package com.meldavik.swarnahrm;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start, with Robolectric as Android and the device; its system properties are in README.md. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Static, so the value keeps rising across calls and tests in one JVM, and every posted
     * message carries a callbackId not used before.
     */
    private static int callbackId;

    static MainActivity start() {
        // setup() carries the activity through create, start and resume, so the bridge and its
        // WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Turns on only the given provider. */
    static LocationManager device(MainActivity activity, String provider) {
        LocationManager lm = activity.getSystemService(LocationManager.class);
        // Exactly one provider ends up enabled when the name matches, and any other string
        // disables both.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, provider.equals(LocationManager.GPS_PROVIDER));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, provider.equals(LocationManager.NETWORK_PROVIDER));
        return lm;
    }

    static Location fix(String provider, double lat, double lon, Float accuracy, boolean mock) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // With a null accuracy the Location is left without one.
        if (accuracy != null) loc.setAccuracy(accuracy);
        loc.setMock(mock);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /** Posts the call as native-bridge.js does, then lets the plugin thread and the main looper run. */
    static void getPosition(MainActivity activity) throws InterruptedException {
        // The JSON is posted to the "androidBridge" JavaScript interface, with callbackId
        // pre-incremented so the first call sends "1".
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + ++callbackId
            + "\",\"pluginId\":\"GeoGuard\",\"methodName\":\"getPosition\",\"options\":{},\"type\":\"message\"}");
        // The latch is queued on the bridge's executor after the posted message, and awaiting it
        // keeps the main looper from idling too early.
        CountDownLatch ran = new CountDownLatch(1);
        activity.getBridge().execute(ran::countDown);
        ran.await();
        // Running the main looper lets work handed to the UI thread, such as a permission request
        // or a reply, take effect.
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the permission prompt as the system does, which also ends the activity's pending request. */
    static void answer(MainActivity activity, boolean grant) {
        // Only valid after a call that requested permissions; the result covers the most recent
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is also recorded in the shadow application, so later permission checks
        // succeed.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result goes to the activity under the "@android:requestPermissions:" key with the
        // request's own code, so it reaches the pending permission request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
        shadowOf(getMainLooper()).idle();
    }

    /** What the bridge last sent the page: window.Capacitor.fromNative({...}). */
    static String reply(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = start();
        WebSettings ws = activity.getBridge().getWebView().getSettings();
        System.out.println("page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("FLAG_SECURE: " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        System.out.println("zoom off: " + !(ws.supportZoom() || ws.getBuiltInZoomControls() || ws.getDisplayZoomControls()));

        // Defaults are the gps provider and "live" mode; lat and lon default to 0, and accuracy
        // stays null unless set.
        String provider = System.getProperty("provider", "gps"), mode = System.getProperty("fix", "live");
        String accuracy = System.getProperty("accuracy");
        LocationManager lm = device(activity, provider);
        Location loc = fix(provider, Double.parseDouble(System.getProperty("lat", "0")), Double.parseDouble(System.getProperty("lon", "0")),
            accuracy == null ? null : Float.valueOf(accuracy), Boolean.getBoolean("mock"));
        // In "last" mode the fix exists before the call, so it is only a last location, not a live
        // update.
        if (mode.equals("last")) shadowOf(lm).simulateLocation(loc);
        getPosition(activity);
        // Boolean.getBoolean is true only when the "deny" property equals "true" (case ignored),
        // so the prompt is granted by default.
        answer(activity, !Boolean.getBoolean("deny"));
        // In "live" mode the fix arrives after the prompt is answered, while the call waits.
        if (mode.equals("live")) shadowOf(lm).simulateLocation(loc);
        // Fifteen seconds is the span AppTest uses to reach the timeout and last-location path.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        System.out.println("reply: " + reply(activity));
    }
}
