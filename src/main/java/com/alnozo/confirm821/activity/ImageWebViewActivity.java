package com.alnozo.confirm821.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.alnozo.confirm821.R;

public final class ImageWebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_web_view);
        Intent intent = getIntent();
        String stringExtra = intent.getStringExtra("com.alnozo.confirm821.LOCAL_PATH");
        String stringExtra2 = intent.getStringExtra("com.alnozo.confirm821.TITLE");
        if (stringExtra2 != null && !stringExtra2.isEmpty()) {
            setTitle(stringExtra2);
        }
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(33554432);
        webView.setScrollbarFadingEnabled(false);
        webView.loadUrl("file://" + stringExtra);
    }
}
