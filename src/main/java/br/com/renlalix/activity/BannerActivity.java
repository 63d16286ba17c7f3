/*
 * Shows a web page whose URL and title come from intent extras, with a progress dialog during each
 * page load. Each new intent loads its page in a fresh WebView that replaces the one on screen.
 * When the banner is the root of its task, finishing it calls goToHome first.
 */
package br.com.renlalix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * BannerActivity class
 *
 * Activity that shows banners in a web view
 */
public class BannerActivity extends BaseActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openUrl(getIntent());
        trackScreen("Banner");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        openUrl(intent);
    }

    /**
     * Each call builds a new WebView and a new progress dialog for the intent it is given.
     */
    void openUrl(Intent intent) {
        setTitle(intent.getStringExtra(EXTRA_TITLE));

        WebView wv = new WebView(this);
        // A wide viewport with overview mode lays the page out at its own width and zooms out to
        // fit the screen.
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Carregando...");

        // The dialog shows at every page start, redirects included, and is cancelled when loading
        // finishes.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }
        });

        wv.loadUrl(intent.getStringExtra(EXTRA_URL));
        setContentView(wv);
        // The WebView replaced is destroyed once it is out of the layout.
        if (webView != null) webView.destroy();
        webView = wv;
    }

    @Override
    protected void onDestroy() {
        // webView is set here in every case, because onCreate always calls openUrl.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // goToHome runs only when no other activity of the task is below this one.
        if (isTaskRoot()) {
            goToHome();
        }

        super.finish();
    }
}
