/*
 * Serves the Capacitor "GeoGuard" call, which returns one position with a mock-provider flag, or
 * rejects with a short string code. getPosition checks the "location" permission alias and, if
 * needed, requests it and continues in onPermission. fetch then races a location listener against
 * a 15-second timer. A shared done flag lets only the first of the two settle the call. resolve
 * builds the JavaScript result from whichever Location wins.
 */
package com.meldavik.swarnahrm;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * GeoGuardPlugin — fetches a one-shot location fix from the Android system LocationManager
 * and reports whether it came from a mock provider.
 */
@CapacitorPlugin(
    name = "GeoGuard",
    permissions = @Permission(
        alias = "location",
        strings = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        }
    )
)
public class GeoGuardPlugin extends Plugin {

    @PluginMethod
    public void getPosition(PluginCall call) {
        // The "location" alias covers fine and coarse permission; when it is not granted, the call
        // waits for the user's answer, which Capacitor passes to onPermission.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "onPermission");
        } else {
            fetch(call);
        }
    }

    @PermissionCallback
    private void onPermission(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            fetch(call);
        } else {
            call.reject("permission-denied");
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isMock(Location loc) {
        if (loc == null) return false;
        // API 31 (S) and later use isMock; older releases fall back to the deprecated
        // isFromMockProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return loc.isMock();
        return loc.isFromMockProvider();
    }

    private void resolve(PluginCall call, Location loc) {
        if (loc == null) { call.reject("no-location"); return; }
        JSObject r = new JSObject();
        r.put("latitude", loc.getLatitude());
        r.put("longitude", loc.getLongitude());
        // A fix without accuracy is sent as JSON null rather than 0, so the caller can tell a
        // missing value from a perfect one.
        r.put("accuracy", loc.hasAccuracy() ? (double) loc.getAccuracy() : org.json.JSONObject.NULL);
        r.put("mock", isMock(loc));
        r.put("time", loc.getTime());
        call.resolve(r);
    }

    @SuppressWarnings("MissingPermission")
    private void fetch(PluginCall call) {
        final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { call.reject("no-location-service"); return; }

        // These are one-element arrays because the anonymous listener and the timer lambda can
        // only capture effectively final locals. Both run on the main looper, so the
        // check-then-set on done cannot interleave.
        final boolean[] done = new boolean[]{false};
        final LocationListener[] holder = new LocationListener[1];
        final Handler handler = new Handler(Looper.getMainLooper());

        holder[0] = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Whichever of the listener and the timeout sets done first wins, and the later
                // one returns, so the call is settled only once.
                if (done[0]) return; done[0] = true;
                try { lm.removeUpdates(holder[0]); } catch (SecurityException ignored) {}
                resolve(call, location);
            }
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
        };

        String provider = null;
        // GPS is preferred; the network provider is used only when GPS is off.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER;
        else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
        if (provider == null) { call.reject("gps-disabled"); return; }

        try {
            // A minimum time and distance of 0 ask for the first fix as soon as possible; the
            // listener removes itself after it.
            lm.requestLocationUpdates(provider, 0, 0, holder[0], Looper.getMainLooper());
        } catch (SecurityException se) { call.reject("permission-denied"); return; }

        // Hard timeout → fall back to last known location, or reject.
        handler.postDelayed(() -> {
            if (done[0]) return; done[0] = true;
            try { lm.removeUpdates(holder[0]); } catch (SecurityException ignored) {}
            Location last = null;
            try {
                Location g = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location n = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A GPS last-known fix is taken whenever present, even if the network one is
                // newer; time in the result shows how stale it is.
                last = (g != null) ? g : n;
            } catch (SecurityException ignored) {}
            if (last != null) resolve(call, last);
            else call.reject("timeout");
        }, 15000);
    }
}
