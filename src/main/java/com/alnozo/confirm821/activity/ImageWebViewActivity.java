/*
 * Shows a local file, whose path and optional title arrive as intent extras, in a zoomable WebView
 * fitted to the screen width.
 */
package com.alnozo.confirm821.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.alnozo.confirm821.R;

public final class ImageWebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_web_view);
        Intent intent = getIntent();
        String localPath = intent.getStringExtra("com.alnozo.confirm821.LOCAL_PATH");
        String title = intent.getStringExtra("com.alnozo.confirm821.TITLE");
        // The title is replaced only when the extra is present and non-empty, so a missing title
        // keeps the activity's default label.
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // A wide viewport combined with overview mode starts the page zoomed out to fit its
        // content width, and the built-in controls then let the user zoom in.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadUrl("file://" + localPath);
    }
}
