/*
 * Shows a refreshable list of video links loaded as JSON from the server, plus, on tablet layouts,
 * a list of sources that filters them. onActivityCreated configures the list, builds linksUrl and
 * calls loadLinks, which updates the title and offline text and starts LinksLoadTask. Its
 * background step fetches the JSON or reads the cached copy, turns each entry into a ProductInfo
 * and hands a new LinkItemAdapter to the main thread. The tasks and click handlers share state
 * through fields such as linksUrl, linksAdapter, lastUpdate and the error codes, and through
 * AppConfig, where opened links are recorded in userPrefs and saved to a file.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment {
    SwipeRefreshLayout refreshLayout;
    private RecyclerView linksList;
    private ListView sourcesList;
    private String linksUrl = "";
    /**
     * Date text of the first link entry of type "1" or "2" in the latest load. It is cleared in
     * LinksLoadTask.onPreExecute, filled in the background step and shown in offlineText
     * afterwards.
     */
    String lastUpdate = "";
    private Context context = null;
    ProgressBar progressBar = null;
    boolean refreshing = false;
    boolean shownOnce = false;
    ImageView headerImage = null;
    TextView statusText = null, offlineText = null, sourcesTitle = null;
    /**
     * Null from the start of each links load until a load produces an adapter; item taps are
     * ignored while it is null.
     */
    private LinkItemAdapter linksAdapter = null;
    JSONArray linksArray = null;
    /**
     * 0 after a normal load, 1 when the fetch threw, and 2 when the network returned nothing and
     * the cached file was used; showLinks picks its toast from this value.
     */
    private int linksError = 0;
    /**
     * Built from AppConfig values when the fragment instance is created; onActivityCreated builds
     * it again before the sources load, so the values current at that point are used.
     */
    private String sourcesUrl = AppConfig.baseUrl + "mobile_json_sources_videos.aspx?key=" + AppConfig.apiKey + "&lang=" + AppConfig.languageCode;
    JSONArray sourcesArray = null;
    /**
     * 0 on success, 1 when fetching or caching the sources threw.
     */
    private int sourcesError = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        getArguments();
    }

    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, viewGroup, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.linksList = (RecyclerView) view.findViewById(R.id.rvlinksvideos);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);
        this.sourcesList = (ListView) view.findViewById(R.id.listView0_video);
        this.offlineText = (TextView) view.findViewById(R.id.offlinetext_video);
        this.progressBar = (ProgressBar) view.findViewById(R.id.web_view_progress_bar_video);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager llm = new LinearLayoutManager(this.context);
        this.linksList.setLayoutManager(llm);
        this.linksList.setHasFixedSize(true);
        this.linksList.addItemDecoration(new ThemedDividerDecoration(this.context));
        // Item taps go to LinkClickCallback, and long presses do nothing.
        this.linksList.addOnItemTouchListener(new RecyclerItemTouchListener(this.context, this.linksList, new LinkClickCallback()));
        this.refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        this.refreshLayout.setOnRefreshListener(new LinksRefreshListener());
        // The map is read from the links cache file, and its keys are treated as the links already
        // opened: LinksLoadTask flags matching items and LinkClickCallback adds new keys.
        AppConfig.userPrefs = AppUtils.loadHashMap(this.context, AppConfig.linksCacheFile);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The limit comes from the applinksdisplay preference, "40" when unset, so an unset
        // preference gives &limit=40 followed by the vcode, tzone and lang parameters.
        this.linksUrl = AppConfig.videosUrl + "&limit=" + sharedPrefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.userAgent + "&lang=" + AppConfig.languageCode;
        // Sources are loaded only when the tablet layout check passes and the fragment is
        // attached; otherwise sourcesList gets no adapter.
        if (AppUtils.isTabletLayout(R.layout.fragment_video, getActivity()) && isAdded()) {
            if (this.sourcesTitle != null) {
                this.sourcesTitle.setText(AppConfig.languageCode.equals("en") ? "Sources" : "\u03a0\u03b7\u03b3\u03ad\u03c2");
            }
            this.sourcesUrl = AppConfig.baseUrl + "mobile_json_sources_videos.aspx?key=" + AppConfig.apiKey + "&lang=" + AppConfig.languageCode;
            new SourcesLoadTask(getActivity()).execute(new Void[0]);
        }
        // autorefresh is true here, so starting offline shows the offline alert toast; filter is
        // false, which keeps the URL just built.
        loadLinks(true, false);
    }

    class LinkClickCallback implements RecyclerItemTouchListener.ItemClickCallback {
        LinkClickCallback() {
        }

        public void onItemClick(View view, int position) {
            try {
                final int index = position;
                // Offline taps only show the localized offline toast, and online taps made while
                // no adapter exists do nothing.
                if (AppUtils.isNetworkAvailable(VideoFragment.this.context)) {
                    if (VideoFragment.this.linksAdapter != null) {
                        final ProductInfo item = VideoFragment.this.linksAdapter.getItem(index);
                        if (AppConfig.showBanners) {
                            item.enabledFlag = "1";
                        } else {
                            item.enabledFlag = "2";
                        }
                        item.flags = 1;
                        if (AppConfig.userPrefs == null) {
                            AppConfig.userPrefs = new HashMap<>();
                        }
                        // A link is written to the file only the first time it is opened; later
                        // taps find the key and skip the save.
                        if (!AppConfig.userPrefs.containsKey(item.link)) {
                            AppConfig.userPrefs.put(item.link, "");
                            AppUtils.saveHashMap(AppConfig.userPrefs, VideoFragment.this.context, AppConfig.linksCacheFile);
                        }
                        // The Handler posts to the calling thread's looper, so openItem and
                        // markItemSeen run 220 ms after the tap. A refresh that starts in that
                        // window sets linksAdapter to null in onPreExecute, which is why the
                        // runnable checks it again.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // item.subtitle is passed as the sid that picks openItem's branch,
                                // and item.description as its sourceLink.
                                VideoFragment.this.openItem(item.link, item.image, item.name, item.subtitle, item.description);
                                if (VideoFragment.this.linksAdapter != null) {
                                    VideoFragment.this.linksAdapter.markItemSeen(index);
                                }
                            }
                        }, 220);
                        return;
                    }
                    return;
                }
                if (AppConfig.languageCode.equals("en")) {
                    AppUtils.showShortToast(VideoFragment.this.getResources().getString(R.string.off_en), VideoFragment.this.getActivity());
                } else {
                    AppUtils.showShortToast(VideoFragment.this.getResources().getString(R.string.off_gr), VideoFragment.this.getActivity());
                }
            } catch (SecurityException e) {
            } catch (Exception e2) {
                Log.d("exx", e2.toString());
            }
        }

        public void onItemLongPress(View view, int position) {
        }
    }

    class LinksRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        LinksRefreshListener() {
        }

        /**
         * A swipe reloads with autorefresh false, so no offline alert toast appears, and with
         * filter false, so the currently chosen source stays in linksUrl.
         */
        public void onRefresh() {
            VideoFragment.this.loadLinks(false, false);
        }
    }

    /**
     * Loads the links JSON in the background, using the network with a file-cache fallback, and
     * builds a LinkItemAdapter. It returns null only when neither source produced JSON.
     */
    private class LinksLoadTask extends AsyncTask<Void, Void, LinkItemAdapter> {
        String headerText = "\u03a0\u03b7\u03b3\u03ae";
        private Context context = null;

        public LinksLoadTask(Context con) {
            this.context = con;
            this.headerText = AppConfig.languageCode.equals("en") ? "Source" : "\u03a0\u03b7\u03b3\u03ae";
        }

        protected LinkItemAdapter loadLinks(Void... params) {
            List<ProductInfo> linkItems = new ArrayList<>();
            ApiClient async = new ApiClient();
            JSONObject cached = null;
            try {
                // Reset on every run so that an earlier failure does not carry into this result.
                VideoFragment.this.linksError = 0;
                if (AppUtils.isNetworkAvailable(this.context)) {
                    cached = async.requestUserData(VideoFragment.this.linksUrl, AppConfig.teamCode);
                    // A null response falls back to the cached file and sets linksError to 2; if
                    // the file read also yields null, the method returns null below.
                    if (cached != null) {
                        async.saveToFile(cached.toString(), this.context, AppConfig.videoCacheFile);
                    } else {
                        cached = async.loadFromFile(this.context, AppConfig.videoCacheFile);
                        VideoFragment.this.linksError = 2;
                    }
                } else {
                    JSONObject obj = async.loadFromFile(this.context, AppConfig.videoCacheFile);
                    cached = obj;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                // If requestUserData throws, cached stays null and null is returned. If only
                // saveToFile throws, cached is already set, so the list is still built while
                // linksError is 1.
                VideoFragment.this.linksError = 1;
            }
            if (cached == null) {
                return null;
            }
            try {
                VideoFragment.this.linksArray = cached.getJSONArray("links");
                // Every entry must have all ten keys read below. A missing key throws
                // JSONException, which ends the loop, yet the adapter is still built from the
                // entries parsed before it.
                for (int i = 0; i < VideoFragment.this.linksArray.length(); i++) {
                    int logoImg;
                    JSONObject c = VideoFragment.this.linksArray.getJSONObject(i);
                    String string = c.getString("id");
                    String link = string;
                    String name = c.getString("title");
                    string = c.getString("src");
                    String source = string;
                    string = c.getString("surl");
                    String sourceLink = string;
                    string = c.getString("slogo");
                    String sourceLogo = string;
                    string = c.getString("img");
                    String image = string;
                    string = c.getString("date");
                    String day = string;
                    String desc = c.getString("pdate");
                    string = c.getString("type");
                    String type = string;
                    String extra = c.getString("extra");
                    // Because onPreExecute clears lastUpdate, the first entry of type "1" or "2"
                    // wins: for types "0", "2", "1" with dates a, b, c it becomes b. It is written
                    // on the background thread and read in showLinks, which AsyncTask runs after
                    // doInBackground.
                    if ((type.equals("1") || type.equals("2")) && VideoFragment.this.lastUpdate.equals("")) {
                        VideoFragment.this.lastUpdate = day;
                    }
                    // A non-empty surl is wrapped for display, so "x" becomes " (x)" and is
                    // appended to the source name; an empty one adds nothing.
                    if (!sourceLink.equals("")) {
                        sourceLink = " (" + sourceLink + ")";
                    }
                    ProductInfo item;
                    if (type.equals("0")) {
                        // Type "0" entries carry only the title and image, with an empty link and
                        // primaryColor for both color arguments.
                        item = new ProductInfo(1, "", name, "", "", "", 0, type, "", AppConfig.primaryColor, AppConfig.primaryColor, image, 0, null, "");
                    } else {
                        try {
                            // The logo file name without ".png" is looked up as a drawable, so
                            // "abc.png" becomes "abc". getIdentifier returns 0 when no such
                            // resource exists, and 0 is also used if the lookup throws.
                            logoImg = this.context.getResources().getIdentifier(sourceLogo.replace(".png", ""), "drawable", this.context.getPackageName());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            logoImg = 0;
                        }
                        item = new ProductInfo(1, link, name, source + sourceLink, desc, day, logoImg, type, extra, AppConfig.primaryColor, AppConfig.dividerColor, image, 0, null, "");
                    }
                    // Flags the item as opened only when userPrefs exists, contains this link and
                    // banners are enabled.
                    if (!(AppConfig.userPrefs == null || !AppConfig.userPrefs.containsKey(link) || !AppConfig.showBanners)) {
                        item.flags = 1;
                    }
                    linkItems.add(item);
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
            // Returned even when the JSON had no "links" array or failed part way, in which case
            // the list holds fewer items or none.
            return new LinkItemAdapter(linkItems, "1", AppConfig.showAds, "");
        }

        protected LinkItemAdapter doInBackground(Void... params) {
            return loadLinks(params);
        }

        protected void showLinks(final LinkItemAdapter adapter) {
            // A null adapter leaves the list showing its previous adapter, while linksAdapter
            // stays null from onPreExecute, so taps are ignored until a later load succeeds.
            if (adapter != null) {
                VideoFragment.this.linksList.setAdapter(adapter);
                VideoFragment.this.linksAdapter = adapter;
            }
            // 8 is View.GONE, and the 0 used below is View.VISIBLE.
            VideoFragment.this.progressBar.setVisibility(8);
            // setRefreshing is posted to the layout's queue as in onPreExecute, so the spinner
            // started there is stopped after it.
            VideoFragment.this.refreshLayout.post(new Runnable() {
                public void run() {
                    VideoFragment.this.refreshLayout.setRefreshing(false);
                }
            });
            // The offline text is always refreshed with lastUpdate, which may be empty, but this
            // method makes it visible only for linksError 2; loadLinks shows it when starting
            // offline.
            if (AppConfig.languageCode.equals("en")) {
                VideoFragment.this.offlineText.setText("Offline mode, last updated: " + VideoFragment.this.lastUpdate);
            } else {
                VideoFragment.this.offlineText.setText("Εκτός σύνδεσης, τελευταία ενημέρωση: " + VideoFragment.this.lastUpdate);
            }
            try {
                // The value is stored under last_update even when empty, and failures of this
                // write are ignored.
                PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("last_update", VideoFragment.this.lastUpdate).apply();
            } catch (OutOfMemoryError e) {
            } catch (Exception e2) {
            }
            if (VideoFragment.this.linksError == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", this.context);
            }
            if (VideoFragment.this.linksError == 2) {
                VideoFragment.this.offlineText.setVisibility(0);
                AppUtils.showShortToast("Error retrieving latest links. Check your internet connection and click refresh to try again", this.context);
            }
        }

        protected void onPostExecute(LinkItemAdapter result) {
            showLinks(result);
        }

        protected void onPreExecute() {
            VideoFragment.this.lastUpdate = "";
            VideoFragment.this.progressBar.setVisibility(0);
            VideoFragment.this.progressBar.setProgress(0);
            VideoFragment.this.refreshLayout.post(new Runnable() {
                public void run() {
                    VideoFragment.this.refreshLayout.setRefreshing(true);
                }
            });
            // Cleared so that LinkClickCallback ignores taps during the reload instead of using
            // the adapter being replaced.
            VideoFragment.this.linksAdapter = null;
        }
    }

    public boolean openItem(String item, String image, String title, String sid, String sourceLink) {
        // Set on every call, including an sid that matches no branch. sid "1" opens ViewLink in
        // the app; "2" and "200" open sourceLink with ACTION_VIEW, "200" only when it is
        // non-empty; "100" shows sourceLink in an alert; any other sid does nothing. The result is
        // always true.
        AppConfig.enableFeatureCi = true;
        Intent i;
        if (sid.equals("1")) {
            i = new Intent(getActivity(), ViewLink.class);
            i.putExtra("item", item);
            i.putExtra("pigi", image);
            i.putExtra("title", title);
            startActivity(i);
            // The transition is overridden right after starting ViewLink so that this launch uses
            // the slide animations.
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_right_left);
        } else if (sid.equals("2")) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(sourceLink));
            // The implicit intent is started only when some activity resolves it, so an unhandled
            // URI does not throw ActivityNotFoundException.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else if (sid.equals("100")) {
            if (sourceLink.length() > 0) {
                AppUtils.showAlertDialog(sourceLink, getActivity(), false);
            }
        } else if (sid.equals("200") && sourceLink.length() > 0) {
            Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(sourceLink));
            if (intent2.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent2);
            }
        }
        return true;
    }

    private class SourcesLoadTask extends AsyncTask<Void, Void, IconListAdapter> {
        private Context context = null;

        public SourcesLoadTask(Context con) {
            this.context = con;
        }

        protected IconListAdapter loadSources(Void... params) {
            List<ListItem> sources = new ArrayList<>();
            ApiClient async = new ApiClient();
            JSONObject cached = null;
            try {
                // There is no fallback on a null response: cached.toString() then throws, the
                // catch sets sourcesError to 1 and null is returned.
                VideoFragment.this.sourcesError = 0;
                if (AppUtils.isNetworkAvailable(this.context)) {
                    cached = async.requestUserData(VideoFragment.this.sourcesUrl, AppConfig.teamCode);
                    async.saveToFile(cached.toString(), this.context, AppConfig.videoSourcesCacheFile);
                } else {
                    // When offline, the cached sources file is used and sourcesError stays 0.
                    cached = async.loadFromFile(this.context, AppConfig.videoSourcesCacheFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                VideoFragment.this.sourcesError = 1;
            }
            if (cached == null) {
                return null;
            }
            try {
                VideoFragment.this.sourcesArray = cached.getJSONArray("sources");
                for (int i = 0; i < VideoFragment.this.sourcesArray.length(); i++) {
                    JSONObject c = VideoFragment.this.sourcesArray.getJSONObject(i);
                    String id = c.getString("id");
                    String title = c.getString("source");
                    String logoFile = c.getString("sourcelogo");
                    int logoImg;
                    try {
                        logoImg = this.context.getResources().getIdentifier(logoFile.replace(".png", ""), "drawable", this.context.getPackageName());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        logoImg = 0;
                    }
                    ListItem source;
                    // A bundled drawable is used when one is found; otherwise LogoLoader fetches
                    // the logo on this background thread, so "abc.png" comes from baseUrl +
                    // "logos/abc.png".
                    if (logoImg == 0) {
                        Bitmap logo = LogoLoader.getBitmap(AppConfig.baseUrl + "logos/" + logoFile, logoFile, this.context);
                        source = new ListItem(id, title, logo);
                    } else {
                        source = new ListItem(id, title, logoImg);
                    }
                    Log.i("title", "" + logoImg);
                    sources.add(source);
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
            // As with the links, a JSON error part way through keeps the sources parsed so far.
            return new IconListAdapter(this.context, R.layout.menu_item_row, sources);
        }

        protected IconListAdapter doInBackground(Void... params) {
            return loadSources(params);
        }

        protected void showSources(IconListAdapter adapter) {
            // Picking a source rebuilds linksUrl and reloads. Score "0" means no source filter;
            // any other score adds &source=, so score "7" gives "&source=7&limit=40" and the
            // remaining parameters when the preference is unset. The reload passes filter false so
            // this URL is kept.
            VideoFragment.this.sourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListItem item = (ListItem) VideoFragment.this.sourcesList.getItemAtPosition(position);
                    // Checking the tapped row keeps the single-choice highlight on the chosen
                    // source.
                    VideoFragment.this.sourcesList.setItemChecked(position, true);
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SourcesLoadTask.this.context);
                    if (item.score.equals("0")) {
                        VideoFragment.this.linksUrl = AppConfig.videosUrl + "&limit=" + sharedPrefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.userAgent + "&lang=" + AppConfig.languageCode;
                    } else {
                        VideoFragment.this.linksUrl = AppConfig.videosUrl + "&source=" + item.score + "&limit=" + sharedPrefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.userAgent + "&lang=" + AppConfig.languageCode;
                    }
                    VideoFragment.this.loadLinks(false, false);
                }
            });
            VideoFragment.this.sourcesList.setAdapter(adapter);
            // 1 is ListView.CHOICE_MODE_SINGLE, and row 0 is checked initially.
            VideoFragment.this.sourcesList.setChoiceMode(1);
            VideoFragment.this.sourcesList.setItemChecked(0, true);
            if (VideoFragment.this.sourcesError == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", this.context);
            }
        }

        protected void onPostExecute(IconListAdapter result) {
            showSources(result);
        }

        protected void onPreExecute() {
        }
    }

    public void loadLinks(boolean autorefresh, boolean filter) {
        // autorefresh only decides whether the offline alert toast appears; filter true resets
        // linksUrl to the unfiltered form, dropping any source chosen in the sources list. Both
        // branches start LinksLoadTask, which reads the cache when offline.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // enableFeatureCk is the global offline flag that other screens can read, and it is set before the
            // task starts.
            AppConfig.enableFeatureCk = false;
            if (filter) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                this.linksUrl = AppConfig.videosUrl + "&limit=" + sharedPrefs.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.userAgent + "&lang=" + AppConfig.languageCode;
            }
            // When online, the title is the plain app name and the offline text is hidden; the
            // offline branch below appends " (offline)" and shows the text.
            getActivity().setTitle(getResources().getString(R.string.app_name));
            this.offlineText.setVisibility(8);
            // The load starts only while the fragment is attached to its activity.
            if (isAdded()) {
                new LinksLoadTask(getActivity()).execute(new Void[0]);
                return;
            }
            return;
        }
        AppConfig.enableFeatureCk = true;
        if (filter) {
            SharedPreferences sharedPrefs2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            this.linksUrl = AppConfig.videosUrl + "&limit=" + sharedPrefs2.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.userAgent + "&lang=" + AppConfig.languageCode;
        }
        getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        this.offlineText.setVisibility(0);
        if (autorefresh) {
            if (AppConfig.languageCode.equals("en")) {
                AppUtils.showShortToast(getResources().getString(R.string.offalert_en), getActivity());
            } else {
                AppUtils.showShortToast(getResources().getString(R.string.offalert_en), getActivity());
            }
        }
        if (isAdded()) {
            new LinksLoadTask(getActivity()).execute(new Void[0]);
        }
    }
}
