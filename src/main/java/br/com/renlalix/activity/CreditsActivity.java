/*
 * Full-screen credits page: with the title bar removed, a WebView loads a fixed web page, and a
 * screen view is recorded.
 */
package br.com.renlalix.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class CreditsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the content is installed (super.onCreate's action bar, setContentView).
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        trackScreen("Creditos");
        WebView wv = new WebView(this);
        wv.loadUrl("http://credits.example/credits/android/");
        // Wide viewport plus overview mode zoom the page out to fit the screen width.
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        setContentView(wv);
    }
}
