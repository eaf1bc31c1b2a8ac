/*
 * Shows one ad placement as an Android view that first fetches placement settings from a server
 * and then shows either a server-supplied image banner or an AdMob banner. loadPlacement stores
 * the unit id, placement id and type, builds the two static endpoint URLs and, when online, starts
 * SettingsLoader. SettingsLoader copies the settings into this view's public fields, and its
 * handleSettings step uses them to start BannerLoader or to call showGoogleAd. BannerLoader
 * fetches the banner JSON, styles and fills the child views, loads the image with Glide and
 * reports one impression, and any failure on that path falls back to showGoogleAd. The AsyncTask
 * callbacks run on the main thread and share this view's fields and child views.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts drive it through loadPlacement and the three lifecycle forwards pauseAd, resumeAd and
 * destroyAd.
 */
public class GoAheadAdBPlacement extends LinearLayoutCompat {

    /**
     * Per instance, set by this view's loadPlacement call. Both loaders read it when they build
     * their request URLs.
     */
    private int placementId;
    /**
     * Static, so every placement shares both URLs; each loadPlacement call rewrites them from
     * AppConfig.appName before its loaders read them.
     */
    public static String adRequestUrl = "";
    public static String settingsUrl = "";

    private ImageView adImageView;
    private AdView adView;
    private Context context;
    /**
     * 0 until the impression for the current load has been reported, then 1; loadPlacement resets
     * it to 0.
     */
    int impressionTracked = 0;
    private String adUnitId = "";
    /**
     * Only the value "lineup" changes behaviour, in handleSettings.
     */
    String placementType = "main";
    /**
     * Set from the settings response: 1 means try the server banner, and with showRandom set that
     * happens only when the random draw equals randomPick.
     */
    public int displayExternal = 0;
    public int showRandom = 0;
    public int randomTimes = 0;
    public int randomPick = 0;
    /**
     * Must be 1 for showGoogleAd to request an AdMob banner; a failed settings load forces it to
     * 1, and it stays 1 until a later successful settings load overwrites it.
     */
    public int showGoogleAdsMain = 0;
    public int showGoogleAdsView = 0;
    public int showAvocarrotAdView = 0;
    public int showAdsInlineUpBuilder = 0;

    TextView loadingView;
    TextView adLabelSmall;
    ImageView adByView;

    LinearLayout adMobContainer;
    FrameLayout bannerContainer;

    /**
     * Last settings array fetched, kept after its values are copied into the fields above.
     */
    JSONArray teamSettings = null;

    public GoAheadAdBPlacement(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view and the
		// findViewById calls below can resolve them.
		mInflater.inflate(R.layout.adbplacement, this, true);
        this.context = context;
        adImageView = findViewById(R.id.adimgview);
        adLabelSmall = findViewById(R.id.adlabelsmall);
        adByView = findViewById(R.id.adby);
        loadingView = findViewById(R.id.adloader);
        adImageView.setVisibility(View.GONE);
        adMobContainer = findViewById(R.id.adMobView);
        bannerContainer = findViewById(R.id.bannerView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public GoAheadAdBPlacement(final Context context) {
        this(context, null);
    }

    /**
     * Fetches placement settings off the main thread and copies them into the outer view's fields;
     * its result decides which ad path handleSettings takes.
     */
    private class SettingsLoader extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private boolean success = false;

        public SettingsLoader(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject resp = null;
            ApiClient apiClient = new ApiClient();
            try {
                // Builds its URL from the static settingsUrl, so loadPlacement must have run
                // first; any exception, including a network failure, leaves resp null.
                resp = apiClient.requestUserData(settingsUrl + "?key=" + AppConfig.clientId + "&id=" + placementId + "&os=android&vcode=" + AppConfig.versionCode, AppConfig.teamCode);
            } catch (final Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                resp = null;
                success = false;
            }

            if (resp == null) {
                success = false;
            } else {
                try {
                    teamSettings = resp.getJSONArray("adteamsettings");
                    // Each entry overwrites the same fields, so only the last entry's values
                    // remain, and an empty array keeps the previous values yet still counts as
                    // success. A missing key throws before success is set, leaving the earlier
                    // fields of that entry already written.
                    for (int i = 0; i < teamSettings.length(); i++) {
                        JSONObject set = teamSettings.getJSONObject(i);
                        displayExternal = set.getInt("displayexternal");
                        showRandom = set.getInt("showrandom");
                        randomTimes = set.getInt("randomtimes");
                        randomPick = set.getInt("randompick");
                        showGoogleAdsMain = set.getInt("showgoogleadsmain");
                        showGoogleAdsView = set.getInt("showgoogleadsview");
                        showAvocarrotAdView = set.getInt("showavocarrotadview");
                        showAdsInlineUpBuilder = set.getInt("showadsinlineupbuilder");
                    }
                    success = true;
                } catch (final JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // Resets the placement to a blank white box with only the loading text visible and
            // pauses any AdMob banner while settings load.
            setBackgroundColor(Color.WHITE);
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
            }
            if (loadingView != null){
                loadingView.setVisibility(View.VISIBLE);
            }
            if (adLabelSmall != null) {
                adLabelSmall.setVisibility(View.GONE);
            }
            if (adByView != null) {
                adByView.setVisibility(View.GONE);
            }
            if (adImageView != null) {
                adImageView.setVisibility(View.GONE);
            }
            if (adMobContainer != null) {
                adMobContainer.setVisibility(View.GONE);
            }
            if (adView != null) {
                adView.pause();
            }
        }

        @Override
        protected void onPostExecute(final Boolean responded) {
            handleSettings(responded);
        }

        /**
         * Runs on the main thread after doInBackground. Lineup placements with inline ads off stop
         * here. With settings loaded, displayExternal 1 picks the server banner, always or by
         * random draw when showRandom is set, and anything else picks AdMob; with settings failed,
         * AdMob is forced.
         */
        protected void handleSettings(final Boolean responded){
            // This check runs before responded is read, so on a fresh view whose settings failed
            // showAdsInlineUpBuilder is still 0 and a lineup placement only hides the loader.
            if (placementType.equals("lineup") && showAdsInlineUpBuilder == 0) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                return;
            }

            if (responded) {
                if (displayExternal == 1) {
                    if (showRandom == 0) {
                        new BannerLoader(context).execute();
                    } else {
                        // Example: with randomTimes 4 and randomPick 2, the server banner loads
                        // only when the draw returns 2, and any other draw goes to AdMob.
                        if (AppUtils.randomBetween(1, randomTimes) == randomPick) {
                            new BannerLoader(context).execute();
                        } else {
                            showGoogleAd();
                        }
                    }
                } else {
                    showGoogleAd();
                }
            } else {
                // Forcing the flag to 1 makes showGoogleAd actually request a banner.
                showGoogleAdsMain = 1;
                showGoogleAd();
            }
        }

    }

    // Falls back to an AdMob banner when enabled, then hides the loader.
    private void showGoogleAd() {
        // With the flag off, only the loader is hidden and the other child views keep the
        // visibility they had.
        if (showGoogleAdsMain == 1) {
            // The AdView is created once per ad unit id and reused by later calls for the same
            // unit. Each such call only issues a new request.
            if (adView != null && !adUnitId.equals(adView.getAdUnitId())) {
                adMobContainer.removeView(adView);
                adView.destroy();
                adView = null;
            }
            if (adView == null && adMobContainer != null) {
                adMobContainer.setVisibility(View.VISIBLE);
                adView = new AdView(context);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(adUnitId);
                adMobContainer.addView(adView);
            }

            // Hides every server-banner view so only the AdMob container shows, including when
            // this runs after a failed Glide load.
            bannerContainer.setVisibility(View.GONE);
            adLabelSmall.setVisibility(View.GONE);
            adByView.setVisibility(View.GONE);
            adImageView.setVisibility(View.GONE);
            adMobContainer.setVisibility(View.VISIBLE);

            AdRequest adRequest;

            // loadState 1 adds the AdMob adapter extra npa=1, which asks for non-personalized ads,
            // and enableAdFeatureCp adds a test device, giving four request variants.
            if (AppConfig.loadState == 1) {
                final Bundle extras = new Bundle();
                extras.putString("npa", "1");
                if (AppConfig.enableAdFeatureCp) {
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).addTestDevice("23C632AF5290C4DE68D7BED9E2CA0FBA").build();
                } else {
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }
            } else {
                if (AppConfig.enableAdFeatureCp) {
                    adRequest = new AdRequest.Builder().addTestDevice("23C632AF5290C4DE68D7BED9E2CA0FBA").build();
                } else {
                    adRequest = new AdRequest.Builder().build();
                }
            }
            adView.loadAd(adRequest);
        }

        // Runs whether or not an AdMob request was made.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
    /**
     * Call it again to reload; an adUnitId that differs from the current AdView's unit makes
     * showGoogleAd replace that AdView.
     */
    public void loadPlacement(final String adUnitId, final int placementId, final String placementType) {

        this.placementType = placementType;
        this.adUnitId = adUnitId;
        // Writes this instance's id only.
        this.placementId = placementId;
        this.impressionTracked = 0;
        // Both endpoints are AppConfig.appName with a page name appended, and the loaders add the
        // query strings.
        adRequestUrl = AppConfig.appName + "mobilerequestad.aspx";
        settingsUrl = AppConfig.appName + "mobilesettingsad.aspx";

        // When offline, no request is made: every ad view and the loader are hidden, the AdView is
        // paused, and the background is left as it was.
        if (AppUtils.isNetworkAvailable(this.context)) {
            new SettingsLoader(context).execute();
        } else {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
            }
            if (loadingView != null){
                loadingView.setVisibility(View.GONE);
            }
            if (adLabelSmall != null) {
                adLabelSmall.setVisibility(View.GONE);
            }
            if (adByView != null) {
                adByView.setVisibility(View.GONE);
            }
            if (adImageView != null) {
                adImageView.setVisibility(View.GONE);
            }
            if (adMobContainer != null) {
                adMobContainer.setVisibility(View.GONE);
            }
            if (adView != null) {
                adView.pause();
            }
        }
    }

    /**
     * Lifecycle forwards to the AdView; each does nothing until showGoogleAd has created one.
     */
    public void destroyAd(){
        if (adView != null) {
            adView.destroy();
        }
    }

    public void resumeAd(){
        if (adView != null) {
            adView.resume();
        }
    }

    public void pauseAd(){
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Fetches one server banner off the main thread and renders it on the main thread, falling
     * back to showGoogleAd on any failure.
     */
    private class BannerLoader extends AsyncTask<Void, Void, JSONObject> {

        private Context appContext;

        public BannerLoader(Context context) {
            this.appContext = context;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject resp = null;
            ApiClient apiClient = new ApiClient();
            try {
                // Only the device model value is URL-encoded, and the other values are appended as
                // they are; an encoding error or a failed request leaves resp null.
                resp = apiClient.requestAd(adRequestUrl + "?key=" + AppConfig.clientId + "&id=" + placementId + "&os=android&tzone=" + AppConfig.userAgent + "&ad=banner&advid=" + AppConfig.packageName + "&dmodel=" + URLEncoder.encode(AppConfig.buildType, "UTF-8") + "&vcode=" + AppConfig.versionCode + "&torp=" + AppUtils.getDeviceType(appContext), AppConfig.teamCode, "banner");
            } catch (final Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                resp = null;
            }
            return resp;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            renderBanner(result);
        }

        protected void renderBanner(final JSONObject resp) {
            try {
                // A null response from doInBackground goes straight to the AdMob path.
                if (resp == null) {
                    showGoogleAd();
                } else {

                    adMobContainer.setVisibility(View.GONE);
                    bannerContainer.setVisibility(View.VISIBLE);

                    // The AdView is paused, not destroyed, so a later showGoogleAd can reuse it.
                    if (adView != null) {
                        adView.pause();
                    }

                    JSONArray adList;
                    String url1 = "";
                    String url2 = "";
                    String labelSmall = "";
                    String adsBy = "";
                    String adsByUrl = "";
                    String img = "";
                    // The colour defaults are white, so an empty adobject array leaves a white
                    // banner with no image: img stays empty, no image is loaded, and the loader is
                    // still hidden.
                    String bgcolor = "#ffffff";
                    String adsByColor = "#ffffff";
                    String adsByBgcolor = "#ffffff";
                    String labelSmallColor = "#ffffff";
                    String labelSmallBgcolor = "#ffffff";

                    adList = resp.getJSONArray("adobject");

                    // As in the settings loop, later entries overwrite earlier ones, so the last
                    // ad object is the one shown.
                    for (int i = 0; i < adList.length(); i++) {
                        JSONObject adObject = adList.getJSONObject(i);
                        img = adObject.getString("img");
                        // The label value is discarded, but getString still throws when the key is
                        // absent, which sends the whole render to the AdMob fallback.
                        adObject.getString("label");
                        labelSmall = adObject.getString("labelsmall");
                        adsBy = adObject.getString("adsby");
                        adsByUrl = adObject.getString("adsbyurl");
                        url1 = adObject.getString("url1");
                        url2 = adObject.getString("url2");
                        bgcolor = adObject.getString("background");
                        adsByColor = adObject.getString("adsbytcolor");
                        adsByBgcolor = adObject.getString("adsbybcolor");
                        labelSmallColor = adObject.getString("lblsmalltcolor");
                        labelSmallBgcolor = adObject.getString("lblsmallbcolor");

                    }

                    // One try block covers all six colours, so the first unparsable string skips
                    // the rest of the colouring but not the rendering. For example, background
                    // "#ff0000" with an invalid adsbytcolor tints the view and the image
                    // background red and leaves the ads-by and label colours unchanged.
                    try {
                        int intcolor = Color.parseColor(bgcolor);
                        setBackgroundColor(intcolor);
                        adImageView.setBackgroundColor(intcolor);

                        intcolor = Color.parseColor(adsByColor);
                        adByView.setColorFilter(intcolor);
                        intcolor = Color.parseColor(adsByBgcolor);
                        adByView.setBackgroundColor(intcolor);

                        intcolor = Color.parseColor(labelSmallColor);
                        adLabelSmall.setTextColor(intcolor);
                        intcolor = Color.parseColor(labelSmallBgcolor);
                        adLabelSmall.setBackgroundColor(intcolor);
                    } catch (Exception e){
                    }

                    // Empty strings keep these views hidden, as onPreExecute left them.
                    if(labelSmall.length() > 0){
                        adLabelSmall.setText(labelSmall);
                        adLabelSmall.setVisibility(View.VISIBLE);
                    }

                    if (adsBy.length() > 0) {
                        adByView.setVisibility(View.VISIBLE);
                    }

                    // The link opens only if some activity can handle ACTION_VIEW for it;
                    // otherwise a click does nothing.
                    if (adsByUrl.length() > 0){
                        if (adByView != null) {
                            final String adsByLink = adsByUrl;
                            adByView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    if (adsByLink.length() > 0) {
                                        Uri webpage = Uri.parse(adsByLink);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                                            appContext.startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    if (img.length() > 0 && adImageView != null) {
                        final String countUrl = url1;
                        // DATA caching keeps the downloaded source bytes on disk, and nophoto
                        // shows while the image loads. Both listeners return false, so Glide still
                        // applies the image, or its failure result, to the target itself.
                        Glide.with(appContext).load(img).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.nophoto)).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target,
                                             final boolean isFirstResource) {
                                // A failed image switches the placement to AdMob when the AdMob
                                // flag is on.
                                showGoogleAd();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target,
                                             final DataSource dataSource, final boolean isFirstResource) {
                                // Report the impression once per loaded placement
                                if (countUrl.length() > 0 && impressionTracked == 0) {
                                    // The extra parameters are joined to url1 with & rather than
                                    // ?.
                                    String remoteUrl = countUrl + "&imp=yes&os=android&tc=" + AppConfig.teamCode + "&advid=" + AppConfig.packageName;
                                    new HttpUtil.RequestTask(appContext).execute(remoteUrl, AppConfig.teamCode);
                                    impressionTracked = 1;
                                }
                                return false;
                            }

                        }).into(adImageView);

                        // Made visible before Glide finishes, so the placeholder appears first.
                        adImageView.setVisibility(View.VISIBLE);
                        final String clickUrl = url2;
                        adImageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (clickUrl.length() > 0) {
                                    // An offline click shows a toast instead of opening the link.
                                    if (AppUtils.isNetworkAvailable(appContext)){
                                        Uri webpage = Uri.parse(clickUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                                            appContext.startActivity(intent);
                                        }
                                    } else {
                                        AppUtils.showShortToast("Cannot perform this action in offline mode. Please go online", appContext);
                                    }
                                }
                            }
                        });
                    }


                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                // Any exception while rendering, such as a missing JSON key, falls back to
                // showGoogleAd. Views already made visible above stay visible unless AdMob is
                // enabled.
                showGoogleAd();
            }
        }

    }

}
