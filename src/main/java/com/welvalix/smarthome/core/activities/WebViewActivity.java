/*
 * Shows one web page under a title bar. The back button finishes the activity. The WebViewClient
 * shows a loading dialog when each page starts and dismisses it when that page finishes.
 */
package com.welvalix.smarthome.core.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;

/**
 * Shows the "title" extra and loads the "url" extra.
 */
public class WebViewActivity extends BaseActivity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.lb_title)).setText(getIntent().getStringExtra("title"));

        // The dialog is built before the client is set and the page is loaded, so onPageStarted
        // and onPageFinished never meet a null field.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.msg_loading));
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressDialog.show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressDialog.dismiss();
            }
        });
        // The first page starts only here, after the client is in place, so the first load already
        // drives the dialog.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
