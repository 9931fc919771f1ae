/*
 * Shows a privacy page in a WebView and enables the accept button only after the page has been
 * scrolled to its end. Accepting opens RegisterActivity for a result. If registration returns
 * result 21003, this activity passes 21003 on to its own caller and closes. The back and refuse
 * buttons both simply finish.
 */
package com.welvalix.smarthome.core.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;

public class PrivacyActivity extends BaseActivity {

    private ProgressDialog mProgressDialog;
    private WebView webView;
    private Button btn_accept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_accept = findViewById(R.id.btn_accept);
        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegister();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.msg_loading));
        // Non-cancelable, so the user cannot dismiss it while the page loads; onPageFinished
        // closes it.
        mProgressDialog.setCancelable(false);
        webView = (WebView) findViewById(R.id.webview1);
        // The page name is built from the app id, "-privacy" and the current language.
        String url = "https://service.vendor.example:8433/pages/" + getString(R.string.app_id) + "-privacy" + Common.getLanguage() + ".html";
        webView.loadUrl(url);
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
        // accept is enabled once the page has been scrolled to the bottom
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                // Once accept is enabled, later scrolls skip the measuring.
                if (btn_accept.isEnabled()) {
                    return;
                }
                // getContentHeight is scaled to screen pixels and compared with the bottom of the
                // viewport. With content 1000, scale 2.0, height 800 and scrollY 1195, the gap is
                // 2000 − 1995 = 5, so accept is enabled.
                if (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()) <= 10) {
                    btn_accept.setEnabled(true);
                }
            }
        });
    }

    /**
     * Passes taskId 21003 as an extra and uses 21003 as the request code.
     */
    protected void doRegister() {
        Intent intent = new Intent();
        intent.putExtra("taskId", 21003);
        intent.setClass(PrivacyActivity.this, RegisterActivity.class);
        PrivacyActivity.this.startActivityForResult(intent, 21003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, not the request code. Any other result leaves this page
        // open.
        if (resultCode == 21003) {
            setResult(21003, null);
            finish();
        }
    }
}
