/*
 * Shows a linked item in a WebView, under a custom action bar that carries a title and a source
 * label taken from the intent extras. The page URL is built from the item id, team code and hashed
 * device id, and it is loaded with a Team-Selector header. With no network, or on any load error,
 * a bundled asset page is shown instead. The share item stays hidden until a page reports 100%
 * progress, through the pageLoaded flag that onPrepareOptionsMenu reads. Other menu items close
 * the screen, reload the page or open the current URL in an external browser.
 */
package zalvirex.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ViewLink extends AppCompatActivity{
    WebView webView;
    ProgressBar progressBar = null;
    String itemId ="";
    String title = "";
    /**
     * Default label for the bar when no extras arrive; the pigi extra replaces it.
     */
    String sourceLabel = " Πηγή:";
    MenuItem shareItem;
    ProgressBar secondaryProgressBar = null;
    int loadCount =0;
    /**
     * Stays 0 until the first page reaches 100% progress, then becomes 1. It is never reset, so
     * later reloads leave the share item visible.
     */
    int pageLoaded =0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewactivity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }//END if currentapiVersion...
        progressBar = (ProgressBar) findViewById(R.id.web_view_progress_bar);
        webView =(WebView)findViewById(R.id.web_view);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView .getSettings().setAppCacheMaxSize(1); // or some other number you deem fit
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Pinch zoom works, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        // Together with clearCache in onPageFinished, this makes each load fetch from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pages are laid out at their own viewport width, then zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // TEXT_AUTOSIZING needs API 19, so older versions use NARROW_COLUMNS.
        if(Build.VERSION.SDK_INT >=19) {

            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }else{
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar again when a new load starts after an earlier one has finished.
                if(newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);

                }//--end if
                progressBar.setProgress(newProgress);
                if(newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    // shareItem is null until the menu is created. If the page finishes before
                    // that, pageLoaded stays 0 and the item stays hidden until a later load
                    // reaches 100%.
                    if (null != shareItem) {

                        shareItem.setVisible(true);
                        pageLoaded =1;

                        // Triggers onPrepareOptionsMenu, which now leaves the item visible because
                        // pageLoaded is 1.
                        invalidateOptionsMenu();
                    }//--end not null share

                }//--end 100%
            }//--end on progress changed
        });//--end chrome client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Any error replaces the page with the bundled asset page, which then becomes the
                // URL that share and open-in-browser use.
                webView.loadUrl("file:///android_asset/a.htm");

            }//--end error

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears the cache, including disk files, after every finished page.
                view.clearCache(true);

            }

        });


        Bundle extras = getIntent().getExtras();
        // Without extras, itemId and title stay empty and the default label is used.
        if(extras != null){
            itemId = extras.getString("item");
            sourceLabel = extras.getString("pigi");
            title = extras.getString("title");

        }//END IF WE HAVE EXTRAS

        // Failures while building the custom bar, such as a null title or label extra, are
        // swallowed, and the default action bar title stays.
        try {
            LayoutInflater myInflater = LayoutInflater.from(this);
            View viewWeb = myInflater.inflate(R.layout.viewactivitybar, null);
            TextView titleBarView = (TextView) viewWeb.findViewById(R.id.textView0Bar);
            // Each %20 is turned into a space first; the text is then parsed as HTML, so tags in
            // the title render as formatting.
            titleBarView.setText(Html.fromHtml(title.replace("%20", " ")));
            TextView sourceBarView = (TextView) viewWeb.findViewById(R.id.textView1Bar);
            sourceBarView.setText(Html.fromHtml(sourceLabel.replace("%20", " ")));
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setCustomView(viewWeb);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }catch(Exception ex){


        }

        // The team code is sent both as the tc query parameter and as the Team-Selector header.
        if(AppUtils.isNetworkAvailable(getApplicationContext())) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Team-Selector", AppConfig.teamCode);
            webView.loadUrl(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + itemId + "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.hashedDeviceId,headers);
        }else{
            webView.loadUrl("file:///android_asset/a.htm");
            AppUtils.showShortToast("Cannot load link in offline mode, please go online.", getApplicationContext());

        }

    }
    /**
     * Same load as in onCreate, used by both reload menu items; the return value is always true.
     */
    public boolean reloadPage() {
        if(AppUtils.isNetworkAvailable(getApplicationContext())) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Team-Selector", AppConfig.teamCode);
            webView.loadUrl(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + itemId + "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.hashedDeviceId,headers);
        }else{
            webView.loadUrl("file:///android_asset/a.htm");
            AppUtils.showShortToast("Cannot load link in offline mode, please go online.", getApplicationContext());

        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewmenu, menu);
        // Kept so the progress callback can reveal the item once the page has loaded.
        shareItem = menu.findItem(R.id.share2);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Hides share until the first page reaches 100%.
        if(pageLoaded ==0) {
            if (null != shareItem) {
                shareItem.setVisible(false);
            }
        }//--end fi pageloadas ==0
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each id is tested separately with no else, and the method returns true for every item,
        // including items it does not handle.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }

        if(item.getItemId() == R.id.back){
            finish();

        }
        if(item.getItemId() == R.id.reloadarticle){
            reloadPage();
        }

        if(item.getItemId() == R.id.share2){
            startActivity(Intent.createChooser(buildShareIntent(), "Share: " + title));

        }
        if(item.getItemId() == R.id.reloadarticle2){
            reloadPage();
        }
        // Opens the current URL in an external app when one can handle it, and closes this screen
        // either way.
        if(item.getItemId() == R.id.openbrowser){
            Uri uriUrl = Uri.parse(webView.getUrl());
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            if(launchBrowser.resolveActivity(getPackageManager()) != null) {
                startActivity(launchBrowser);
            }//END IF WE HAVE A BROWSER
            finish();

        }
        return true;
    }
    private Intent buildShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Shares the WebView's current URL, which after redirects or an error page may differ from
        // the one requested.
        intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        return intent;
    }


    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onDestroy(){
        // The WebView is hidden at once and destroyed only after the zoom-controls timeout plus
        // one second; for example, a 3000 ms timeout gives a 4000 ms delay.
        if (webView != null) {

            webView.getSettings().setBuiltInZoomControls(true);
            webView.setVisibility(View.GONE);
            long delayForClean = (long)(ViewConfiguration.getZoomControlsTimeout() + 1000);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.destroy();
                }
            }, delayForClean);
        }

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow(){

        super.onDetachedFromWindow();
        // Hides the activity's window once it is detached.
        setVisible(false);
    }
}
