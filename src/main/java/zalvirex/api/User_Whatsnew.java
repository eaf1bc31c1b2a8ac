/*
 * Displays a "What's New" web page for the configured team in an embedded WebView, and the up
 * arrow closes the screen. It reuses the help layout and titles the action bar with the app name.
 * It configures zoom, wide-viewport layout and no caching, then loads a URL built from the team
 * code.
 */
package zalvirex.api;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class User_Whatsnew extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name) + " What's New");
        // Action bar elevation can only be set on API 21 and above, where removing it drops the
        // shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            getSupportActionBar().setElevation(0);
        }
        webView = (WebView) findViewById(R.id.webviewhelp);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheMaxSize(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Caching is off, so each visit fetches the current page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Text autosizing exists only from API 19, so older devices fall back to narrow columns.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }
        webView.setVisibility(View.VISIBLE);
        // An empty client keeps link navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
        });

        final String url = "https://help.appmaker.example/appsv7/whatsnew.aspx?team=" + AppConfig.teamCode + "&os=android";
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
