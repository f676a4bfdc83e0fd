package com.meldavik.swarnahrm;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register BEFORE super.onCreate() so the bridge picks up the plugin
        registerPlugin(GeoGuardPlugin.class);
        // The window flag is set after super.onCreate so the activity window already exists.
        super.onCreate(savedInstanceState);
        // Block screenshots & screen recording and hide content in the Recents/app-switcher
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Disable WebView pinch / double-tap zoom and the zoom controls.
    @Override
    public void onStart() {
        super.onStart();
        // The bridge or its WebView may not exist yet, so zoom settings are applied only when both
        // are present.
        WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
        if (webView != null) {
            WebSettings ws = webView.getSettings();
            ws.setSupportZoom(false);
            ws.setBuiltInZoomControls(false);
            ws.setDisplayZoomControls(false);
        }
    }
}
