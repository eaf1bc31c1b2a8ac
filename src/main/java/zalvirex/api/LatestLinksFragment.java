/*
 * Shows a list of links fetched as JSON, with latest, popular and videos category buttons, a
 * search popup, a source side panel on tablet layouts, and a fallback to a cached response when
 * the network is missing or the request fails. The request address lives in linksUrl: the buttons,
 * the source list, swipe refresh and handleLinkType rewrite it, then call loadLinks, which starts
 * LinksLoader to build a LinkItemAdapter off the main thread and either install it or splice it
 * into the current adapter. Tapping a link records it in static AppConfig maps that are saved to
 * cache files, then dispatches on its type through handleLinkType. Type "1" runs LinkOpener, which
 * resolves a URL and opens it in a Custom Tab, an external viewer or the ViewLink activity.
 * onAttach must bind the host callbacks before onActivityCreated wires the views, loads saved
 * sources and starts the first load.
 */
package zalvirex.api;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestLinksFragment extends Fragment {
    /**
     * Set by LinksLoader.doInBackground to 0 on success, 1 when an exception was thrown, and 2
     * when the network was up but the request gave null and the cache was read instead.
     * LinksLoader.onPostExecute reads it on the main thread to choose the toast and the offline
     * banner.
     */
    private int linksErrorState;
    /**
     * 1 when LinksLoader read the cache because no network was available, otherwise 0. It is reset
     * in onPreExecute and decides in onPostExecute whether the "Offline mode" banner stays up.
     */
    private int offlineState;

    /**
     * All four are cast from the host in onAttach, which throws unless the host implements every
     * one of them. DisplayTypeListener declares no methods, so it is only checked and stored.
     */
    DisplayTypeListener displayTypeListener;
    CountersListener countersListener;
    TabListener tabListener;
    PendingLinkListener pendingLinkListener;

    private RecyclerView linksList;
    private ListView sourcesView;
    /**
     * Holds the running LinkOpener so that onDestroy can cancel it. The task sets it back to null
     * in its own onPostExecute.
     */
    private LinkOpener linkOpener;

    /**
     * customTabsService and customTabsSession are filled in by the connection callback once a bind
     * succeeds. customTabsConnection is the current binding, which unbindCustomTabs releases and
     * nulls.
     */
    CustomTabsClient customTabsService;
    CustomTabsSession customTabsSession;
    CustomTabsServiceConnection customTabsConnection;
    CustomTabsIntent customTabsIntent;

    SwipeRefreshLayout refreshLayout;
    LinearLayout toolbarLayout;
    LinearLayout sourcesLayout;
    SharedPreferences prefs;

    /**
     * Placeholder address with a fixed limit of 40 and no dm parameter. onActivityCreated replaces
     * it before any load, using the "applinksdisplay" preference and the dark-mode flag.
     */
    private String linksUrl = AppConfig.latestUrl
            + "&limit=40&vcode=" + AppConfig.versionCode
            + "&tzone=" + AppConfig.userAgent
            + "&lang=" + AppConfig.languageCode
            + "&usources=" + AppConfig.userToken
            + "&uexsources=" + AppConfig.sessionId
            + "&dt=" + AppConfig.defaultBadgeCount;
    /**
     * Base for the "-1" append request in handleLinkType. After each completed load that is not an
     * append, LinksLoader.onPostExecute copies linksUrl here, so an appended "&lr=" never stacks
     * on an earlier one.
     */
    private String defaultLinksUrl = AppConfig.latestUrl
            + "&limit=40&vcode=" + AppConfig.versionCode
            + "&tzone=" + AppConfig.userAgent
            + "&lang=" + AppConfig.languageCode
            + "&usources=" + AppConfig.userToken
            + "&uexsources=" + AppConfig.sessionId
            + "&dt=" + AppConfig.defaultBadgeCount;
    /**
     * Set only by the "-1" branch of handleLinkType. While true, LinksLoader neither writes nor
     * falls back to the cache, the offline text is left alone, and the result is spliced into the
     * current adapter at selectedPosition. onPostExecute clears it.
     */
    boolean appendMode = false;
    /**
     * Date of the first type "1" or "2" item of the last parsed response, or "" if there was none.
     * It appears in the offline banner and is saved under the "last_update" preference.
     */
    String lastUpdate = "";
    private Context context = null;
    /**
     * Sent as the "&dm=" query value, "yes" or "no". Changing it has no effect until linksUrl is
     * rebuilt, for example by loadLinks with isInit set.
     */
    String darkModeFlag = "no";

    Button latestButton = null;
    Button popularButton = null;
    Button videosButton = null;
    Button searchButton = null;
    ImageButton settingsButton = null;

    int checkIconRes = 0;
    TextView offlineText = null;
    TextView sourcesLabel = null;

    /**
     * 1 only when the tablet layout with the source panel is in use. sourcesLayout and
     * sourcesLabel are looked up only in that case and stay null otherwise, so applyTheme touches
     * them only when this is 1.
     */
    int hasSources = 0;
    Drawable latestIcon = null;
    Drawable popularIcon = null;
    Drawable videosIcon = null;
    Drawable searchIcon = null;

    /**
     * The source list's click handler builds a latest address for 1 and a popular address for any
     * other value.
     */
    int linksCategory = 1; //1 latest, 2 popular, 3 videos
    /**
     * Id of the source picked in the side panel, taken from ListItem.score. "0" means no filter,
     * so the category buttons leave out the "&source=" parameter.
     */
    String selectedSourceId = "0";
    /**
     * Adapter position of the tapped link, stored by handleLinkType. An append load passes it to
     * replaceItem, then sets it back to -1.
     */
    int selectedPosition = -1;

    /**
     * True from LinksLoader.onPreExecute until its onPostExecute. setMenuVisibility checks it so
     * that an unread-count reload is not started while a load is running.
     */
    boolean isLoading = false;
    int pageIndex = 0;
    int pageSize = 6;

    /**
     * The "links" array of the most recently parsed response. It is assigned on the background
     * thread inside LinksLoader.doInBackground.
     */
    JSONArray linksJson = null;
    public interface DisplayTypeListener {
    }
    public interface CountersListener {
        /**
         * Called after every LinksLoader finishes, so the host can refresh its counters.
         */
        void notifyCounters();
    }
    public interface TabListener {
        /**
         * Called by the "300" branch of handleLinkType, with the item's url string as the tab
         * name.
         */
        void goToTab(String tabName);
    }
    public interface PendingLinkListener {
        /**
         * Called once at the start of onActivityCreated, before the list is set up or any load
         * begins.
         */
        void checkPendingLink();
    }

    /**
     * Recolors the toolbar, the offline text and, on tablets, the source panel according to
     * AppConfig.nightMode, and sets darkModeFlag to match. With isInitThemeCall false it also
     * recolors the refresh spinner and reloads both the links and the source list. The links
     * reload runs with isInit true, so it rebuilds the latest-category address carrying the new dm
     * value. It needs the views bound in onViewCreated and a non-null context.
     */
    public void applyTheme(boolean isInitThemeCall) {
        if(AppConfig.nightMode) {
            //apply night theme
            toolbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
            offlineText.setBackgroundColor(AppConfig.cardBackgroundColor);
            if (hasSources == 1) {
                sourcesLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            }
            offlineText.setTextColor(AppConfig.dividerColor);
            if (hasSources == 1) {
                sourcesLabel.setTextColor(Color.GRAY);
            }
            darkModeFlag = "yes";
        } else {
            //apply light theme
            toolbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            if (hasSources == 1) {
                sourcesLayout.setBackgroundColor(Color.parseColor("#fafafa"));
            }
            offlineText.setBackgroundColor(Color.WHITE);
            offlineText.setTextColor(Color.DKGRAY);
            if (hasSources == 1) {
                sourcesLabel.setTextColor(Color.BLACK);
            }
            darkModeFlag = "no";
        }

        // The init call comes from onActivityCreated, which has already started a load through
        // refreshSources, so only the colors are applied here.
        if (!isInitThemeCall) {
            if (AppConfig.nightMode) {
                refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
            } else {
                refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
            }
            loadLinks(false, true);
            loadSourceList();
        }
    }

    /**
     * The context is kept in a field for every later call and is cleared in onDestroy. On API 23
     * and above it comes from getContext, otherwise from the hosting activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = this.getActivity();
        }
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the fragment framework attach the inflated view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_latest, container, false);
    }

    /**
     * Binds the views used across the fragment. On phone layouts sourcesLayout and sourcesLabel
     * stay null, and later code guards them with hasSources or null checks.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Initialize Views
        linksList = (RecyclerView) view.findViewById(R.id.rvlinks);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);
        sourcesView = (ListView) view.findViewById(R.id.listView0);
        offlineText = (TextView) view.findViewById(R.id.offlinetext);
        latestButton = (Button) view.findViewById(R.id.latestlink);
        popularButton = (Button) view.findViewById(R.id.popularlink);
        videosButton = (Button) view.findViewById(R.id.videoslink);
        searchButton = (Button) view.findViewById(R.id.searchlink);

        // Latest is the starting category, so its label starts bold.
        latestButton.setTypeface(Typeface.DEFAULT_BOLD);
        settingsButton = (ImageButton) view.findViewById(R.id.linkssettings);
        toolbarLayout = (LinearLayout) view.findViewById(R.id.newslinkstoolbar);

        //Configure sources side panel, if available
        if (AppUtils.isTabletLayout(R.layout.fragment_latest, context)) {
            sourcesLayout = (LinearLayout) view.findViewById(R.id.sourceslistlayout);
            sourcesLabel = (TextView) view.findViewById(R.id.textView1);
        }
    }

    /**
     * Sets the category labels for AppConfig.languageCode: the English text for "en" and the other
     * text for any other code. Each button is null-checked, so this may be called before the view
     * exists.
     */
    public void updateCategoryLabels() {
        if (latestButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                latestButton.setText("Latest");
            } else {
                latestButton.setText("Tελευταία");
            }
        }
        if (popularButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                popularButton.setText("Popular");
            } else {
                popularButton.setText("Δημοφιλέστερα");
            }
        }
        if (videosButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                videosButton.setText("Videos");
            } else {
                videosButton.setText("Βίντεο");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prefs must be set before loadLinks runs, because every address it builds reads the
        // "applinksdisplay" limit from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Relies on onAttach having already stored the host as pendingLinkListener.
        pendingLinkListener.checkPendingLink();

        //setup fragment views
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linksList.setLayoutManager(linearLayoutManager);
        linksList.setHasFixedSize(true);
        linksList.addItemDecoration(new ThemedDividerDecoration(context));
        //handle recycler events
        linksList.addOnItemTouchListener(new RecyclerItemTouchListener(context, linksList, new RecyclerItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemLongPress(View childView, int position) {
            }
            @Override
            public void onItemClick(View childView, int position) {
                try {
                    if (AppUtils.isNetworkAvailable(context)) {
                        if(linksList.getAdapter() != null) {
                            final LinkItemAdapter adapter = (LinkItemAdapter)linksList.getAdapter();
                            final ProductInfo linkItem = adapter.getItem(position);

                            // The containsKey test means that repeated taps on the same hide item
                            // neither save the map again nor schedule a second removal.
                            if (linkItem.extraText.equals("singletaphide")) {
                                if (AppConfig.pendingRequests == null) {
                                    AppConfig.pendingRequests = new HashMap<>();
                                }
                                if (!AppConfig.pendingRequests.containsKey(linkItem.link)) {
                                    // Only the key matters, because LinksLoader tests
                                    // pendingRequests with containsKey. Saving to
                                    // tapActionsCacheFile keeps the hidden items hidden after a
                                    // restart.
                                    AppConfig.pendingRequests.put(linkItem.link, null);
                                    AppUtils.saveHashMap(AppConfig.pendingRequests, context, AppConfig.tapActionsCacheFile);
                                    Handler handler0 = new Handler();
                                    handler0.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The removal waits 220 ms, the same delay used for
                                            // opening below.
                                            adapter.removeItem(position);
                                        }
                                    }, 220);
                                }
                            } else {
                                // enabledFlag follows showBanners: "1" when it is on, "2" when it is
                                // off.
                                if (AppConfig.showBanners) {
                                    linkItem.enabledFlag = "1";
                                } else {
                                    linkItem.enabledFlag = "2";
                                }
                                // Items with subtitle "500" are neither flagged as seen nor stored
                                // in userPrefs, and markItemSeen is skipped for them below.
                                if (!linkItem.subtitle.equals("500")) {
                                    linkItem.flags = 1;
                                }
                                if (AppConfig.userPrefs == null) {
                                    AppConfig.userPrefs = new HashMap<>();
                                }
                                if (!AppConfig.userPrefs.containsKey(linkItem.link) && !linkItem.subtitle.equals("500")) {
                                    AppConfig.userPrefs.put(linkItem.link, null);
                                    // The map is written to linksCacheFile, the same file
                                    // loadSavedSources reads back into userPrefs.
                                    AppUtils.saveHashMap(AppConfig.userPrefs, context, AppConfig.linksCacheFile);
                                }
                            }

                            Handler handler1 = new Handler();
                            handler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The 220 ms delay runs the type dispatch after the touch
                                    // event has finished. markItemSeen is applied only to items
                                    // that were neither hidden nor of subtitle "500".
                                    handleLinkType(linkItem.link, linkItem.image, linkItem.name, linkItem.subtitle, linkItem.description, position, true);
                                    if (adapter != null && !linkItem.extraText.equals("singletaphide") && !linkItem.subtitle.equals("500")) {
                                        adapter.markItemSeen(position);
                                    }
                                }
                            }, 220);
                        }
                    } else {
                        // The offline message comes from string resources, off_en for "en" and
                        // off_gr for any other language.
                        if (AppConfig.languageCode.equals("en")) {
                            AppUtils.showShortToast(getResources().getString(R.string.off_en), getActivity());
                        } else {
                            AppUtils.showShortToast(getResources().getString(R.string.off_gr), getActivity());
                        }
                    }
                } catch(Exception error) {
                }
            }
        }));

        // The spinner color follows the theme. applyTheme sets it again whenever it is called with
        // isInitThemeCall false.
        if (AppConfig.nightMode) {
            refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        } else {
            refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        }
        // A pull-to-refresh drops any "&lr" suffix left by an append request. Without the source
        // panel it also drops "&source" and everything after it. indexOf gives -1 when a marker is
        // absent, and the position > 0 tests skip the cut. With the panel present, position still
        // holds the earlier "&lr" index, so the second cut repeats the first and changes nothing.
        // Example: "...&dt=3&dm=no&lr=42" becomes "...&dt=3&dm=no".
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Fresh load
                int position = linksUrl.indexOf("&lr");
                if (position > 0) {
                    linksUrl = linksUrl.substring(0, position);
                }
                if (hasSources == 0) {
                    position = linksUrl.indexOf("&source");
                }
                if (position > 0){
                    linksUrl = linksUrl.substring(0, position);
                }
                loadLinks(false, false);
            }
        });

        //get application values
        AppConfig.pendingRequests = AppUtils.loadHashMap(context, AppConfig.tapActionsCacheFile);
        // This sets userToken and sessionId, which the address built below sends as "usources" and
        // "uexsources".
        loadSavedSources(context);

        if (AppConfig.nightMode) {
            darkModeFlag = "yes";
        } else {
            darkModeFlag = "no";
        }
        //update the default links url
        linksUrl = AppConfig.latestUrl
                + "&limit=" + prefs.getString("applinksdisplay", "40")
                + "&vcode=" + AppConfig.versionCode
                + "&tzone=" + AppConfig.userAgent
                + "&lang=" + AppConfig.languageCode
                + "&usources=" + AppConfig.userToken
                + "&uexsources=" + AppConfig.sessionId
                + "&dt=" + AppConfig.defaultBadgeCount + "&dm=" + darkModeFlag;

        if (settingsButton != null) {
            // The settings screen is started through the activity with AppConfig.delayStep10 as
            // request code, so its result reaches the activity's onActivityResult.
            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(getActivity(), LinksSettings.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getActivity().startActivityForResult(intent, AppConfig.delayStep10);
                }
            });
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Point p = new Point();
                    p.x = 100;
                    p.y = 100;
                    // Opens the full-screen search popup using the button's own context.
                    showSearchPopup(v.getContext(), p);
                }
            });
        }

        try {
            // setCompoundDrawables uses each drawable's bounds as they are, so bounds are set from
            // the minimum sizes. The filters mark the active category: at night its text and icon
            // use subtabfade3 and the others use subtab; in the light theme it uses subtab, other
            // labels use subtabfade and other icons subtabfade3. An exception here is swallowed,
            // and the buttons keep their current look.
            latestIcon = ContextCompat.getDrawable(context, R.drawable.sub_latest_24dp);
            popularIcon = ContextCompat.getDrawable(context, R.drawable.sub_popular_24dp);
            videosIcon = ContextCompat.getDrawable(context, R.drawable.sub_video_24dp);
            searchIcon = ContextCompat.getDrawable(context, R.drawable.ic_search_black_24dp);
            latestIcon.setBounds(0, 0, latestIcon.getMinimumWidth(), latestIcon.getMinimumHeight());
            popularIcon.setBounds(0, 0, popularIcon.getMinimumWidth(), popularIcon.getMinimumHeight());
            videosIcon.setBounds(0, 0, videosIcon.getMinimumWidth(), videosIcon.getMinimumHeight());
            searchIcon.setBounds(0, 0, videosIcon.getMinimumWidth(), videosIcon.getMinimumHeight());

            if (AppConfig.nightMode) {
                latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
            } else {
                latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception e0) {
        }
        // Resource id of a grey check mark icon, kept in a field.
        checkIconRes = R.drawable.ic_done_grey600_18dp;
        //Category btns, reset before load
        if (latestButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                latestButton.setText("Latest");
            } else {
                latestButton.setText("Tελευταία");
            }
            latestButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    linksCategory = 1;
                    if (AppUtils.isNetworkAvailable(context)) {
                        // "0" means no source is selected, so no "&source=" is added. Otherwise
                        // the picked id is sent, for example "&source=12&dm=no".
                        if (selectedSourceId.equals("0")) {
                            linksUrl = AppConfig.latestUrl
                                    + "&limit=" + prefs.getString("applinksdisplay", "40")
                                    + "&vcode=" + AppConfig.versionCode
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&usources=" + AppConfig.userToken
                                    + "&uexsources=" + AppConfig.sessionId
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&dm=" + darkModeFlag;
                        } else {
                            linksUrl = AppConfig.latestUrl
                                    + "&limit=" + prefs.getString("applinksdisplay", "40")
                                    + "&vcode=" + AppConfig.versionCode
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&usources=" + AppConfig.userToken
                                    + "&uexsources=" + AppConfig.sessionId
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&source=" + selectedSourceId
                                    + "&dm=" + darkModeFlag;
                        }
                        // isOffline is true, but this branch only runs while the network is
                        // available, so the offline toast in loadLinks is not reached from here.
                        loadLinks(true, false);
                        //toggle colors
                        if (AppConfig.nightMode) {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        }
                        latestButton.setCompoundDrawables(latestIcon, null, null, null);
                        popularButton.setCompoundDrawables(popularIcon, null, null, null);
                        videosButton.setCompoundDrawables(videosIcon, null, null, null);

                        latestButton.setTypeface(Typeface.DEFAULT_BOLD);
                        popularButton.setTypeface(Typeface.DEFAULT);
                        videosButton.setTypeface(Typeface.DEFAULT);
                    } else {
                        AppUtils.showShortToast("Please go online to view latest links", context);
                    }
                }
            });
        }
        if (popularButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                popularButton.setText("Popular");
            } else {
                popularButton.setText("Δημοφιλέστερα");
            }

            popularButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    linksCategory = 2;
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (selectedSourceId.equals("0")) {
                            // The popular address leaves out the usources and uexsources
                            // parameters that the latest address carries.
                            linksUrl = AppConfig.popularUrl
                                    + "&limit=" + prefs.getString("applinksdisplay", "40")
                                    + "&vcode=" + AppConfig.versionCode
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&dm=" + darkModeFlag;
                        } else {
                            linksUrl = AppConfig.popularUrl
                                    + "&limit=" + prefs.getString("applinksdisplay", "40")
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&source=" + selectedSourceId
                                    + "&dm=" + darkModeFlag;
                        }
                        loadLinks(true, false);
                        //toggle colors
                        if (AppConfig.nightMode) {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        }
                        latestButton.setCompoundDrawables(latestIcon, null, null, null);
                        popularButton.setCompoundDrawables(popularIcon, null, null, null);
                        videosButton.setCompoundDrawables(videosIcon, null, null, null);

                        latestButton.setTypeface(Typeface.DEFAULT);
                        popularButton.setTypeface(Typeface.DEFAULT_BOLD);
                        videosButton.setTypeface(Typeface.DEFAULT);
                    } else {
                        AppUtils.showShortToast("Please go online to view popular links", context);
                    }
                }
            });
        }
        if (videosButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                videosButton.setText("Videos");
            } else {
                videosButton.setText("Βίντεο");
            }

            videosButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    linksCategory = 3;
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (selectedSourceId.equals("0")) {
                            // The videos address is built from videosUrl in the same shape as the
                            // popular one.
                            linksUrl = AppConfig.videosUrl
                                    + "&limit=" + prefs.getString("applinksdisplay", "40")
                                    + "&vcode=" + AppConfig.versionCode
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&dm=" + darkModeFlag;
                        } else {
                            linksUrl = AppConfig.videosUrl
                                    + "&limit=" + prefs.getString("applinksdisplay", "40")
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&source=" + selectedSourceId
                                    + "&dm=" + darkModeFlag;
                        }
                        loadLinks(true, false);
                        //toggle colors
                        if (AppConfig.nightMode) {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                            videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                            videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        }
                        latestButton.setCompoundDrawables(latestIcon, null, null, null);
                        popularButton.setCompoundDrawables(popularIcon, null, null, null);
                        videosButton.setCompoundDrawables(videosIcon, null, null, null);

                        latestButton.setTypeface(Typeface.DEFAULT);
                        popularButton.setTypeface(Typeface.DEFAULT);
                        videosButton.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        AppUtils.showShortToast("Please go online to view videos", context);
                    }
                }
            });
        }


        // hasSources is reset, then set to 1 only for the tablet layout. That layout also gets its
        // panel label set for the current language, and SourcesLoader fills the side list,
        // provided the fragment is still attached.
        hasSources = 0;
        if (AppUtils.isTabletLayout(R.layout.fragment_latest, context)) {
            hasSources = 1;
            if (isAdded()) {
                if (sourcesLabel != null) {
                    if (AppConfig.languageCode.equals("en")) {
                        sourcesLabel.setText("Sources");
                    } else {
                        sourcesLabel.setText("Πηγές");
                    }
                }
                // Rebuilt here so the address uses the language code in effect now rather than the
                // one seen when the field was initialized.
                sourcesUrl = AppConfig.baseUrl
                        + "mobile_json_sources.aspx?key=" + AppConfig.apiKey
                        + "&lang=" + AppConfig.languageCode;
                new SourcesLoader(getActivity()).execute();
            }
        }
        // refreshSources starts the first links load, directly or after the user sources are
        // fetched. applyTheme then runs with true, so it only sets colors and starts no second
        // load.
        refreshSources();
        applyTheme(true);
    }
    /** The seen links and the chosen sources, as saved; also run at process start (a push may start it). */
    public static void loadSavedSources(Context context) {
        AppConfig.userPrefs = AppUtils.loadHashMap(context, AppConfig.linksCacheFile);
        AppConfig.tempValues = AppUtils.loadHashMap(context, AppConfig.userSavedSourcesCacheFile);
        // Both values are derived from tempValues, for the saved values "1" and "0", and are sent
        // in the links addresses as "usources" and "uexsources".
        AppConfig.userToken = AppUtils.getKeysForValue(AppConfig.tempValues, "1");
        AppConfig.sessionId = AppUtils.getKeysForValue(AppConfig.tempValues, "0");
    }
    /**
     * With saved source choices present, the links are loaded at once. Otherwise, and only while
     * attached, UserSourcesLoader fetches the choices first, and its onPostExecute starts the
     * load. Any exception in this path falls back to a direct load.
     */
    private void refreshSources() {
        try {
            if (AppConfig.tempValues != null && AppConfig.tempValues.size() > 0) {
                loadLinks(true, false);
            } else {
                if (isAdded()) {
                    userSourcesUrl = AppConfig.baseUrl
                            + "mobile_json_user_sources.aspx?key=" + AppConfig.apiKey
                            + "&lang=" + AppConfig.languageCode;
                    userSourcesLoader = new UserSourcesLoader(context);
                    userSourcesLoader.execute();
                }
            }
        } catch (Exception err) {
            loadLinks(true, false);
        }
    }
    /**
     * Reloads the side source list. It does nothing on layouts without the panel.
     */
    public void loadSourceList() {
        if (AppUtils.isTabletLayout(R.layout.fragment_latest, context)) {
            sourcesUrl = AppConfig.baseUrl
                    + "mobile_json_sources.aspx?key=" + AppConfig.apiKey
                    + "&lang=" + AppConfig.languageCode;
            sourcesLoader = new SourcesLoader(getActivity());
            sourcesLoader.execute();
        }
    }
    /**
     * Opens a link by id without a list tap. Null or empty ids are ignored. An id already in
     * userPrefs is skipped, so it opens only the first time it is seen. A new id is stored with an
     * empty value and saved, then opened as type "1" with position -1 and viewLink false. A null
     * title becomes "", because LinkOpener's fallback needs all three strings to be non-null.
     */
    public void markLinkSeen(String linkId, String title) {
        try {
            if (linkId == null || linkId.equals("")) {
                return;
            }
            if (AppConfig.userPrefs == null) {
                AppConfig.userPrefs = new HashMap<>();
            }
            if (!AppConfig.userPrefs.containsKey(linkId)) {
                AppConfig.userPrefs.put(linkId, "");
                AppUtils.saveHashMap(AppConfig.userPrefs, context, AppConfig.linksCacheFile);
                if (title == null) {
                    title = "";
                }
                handleLinkType(linkId, "", title, "1", "", -1, false);
            }
        } catch(Exception err) {
        }
    }
    /**
     * Dispatches on the type string: "1" fetches the link through LinkOpener; "-1" reloads with
     * "&lr="; "2", "200" and "500" open url with ACTION_VIEW; "100" shows url as an alert; "300"
     * switches tab; "400" opens help; "600" loads an info tag. Types "100", "200", "300", "500"
     * and "600" do nothing with an empty url, and any other type does nothing. The only return
     * statement returns true.
     */
    public boolean handleLinkType(String linkId, String pigi, String title, String type, String url, int selectedPosition, boolean viewLink) {
        this.selectedPosition = selectedPosition;
        // enableFeatureCi records whether the call came from a list tap (true) or from
        // markLinkSeen (false), and type "400" forces it to true. enableFeatureCl is cleared on
        // every call.
        AppConfig.enableFeatureCi = viewLink;
        AppConfig.enableFeatureCl = false;
        if (type.equals("1")) {
            if (isAdded()) {
                linkOpener = new LinkOpener(context, linkId, pigi, title);
                // params[0] is the async view address and params[1] the team code. LinkOpener
                // passes both to HttpUtil.requestWithShortTimeout.
                linkOpener.execute(AppConfig.baseUrl + "viewlinkAsync.aspx?os=android&link=" + linkId + "&tc=" + AppConfig.teamCode, AppConfig.teamCode);
            }
        } else if (type.equals("-1")) {
            appendMode = true;
            // Starting from defaultLinksUrl keeps a single "&lr" parameter. Example: base
            // "...&dm=no" with linkId "42" gives "...&dm=no&lr=42". appendMode makes LinksLoader
            // splice the result in at selectedPosition.
            linksUrl = defaultLinksUrl + "&lr=" + linkId;
            loadLinks(false, false);
        } else if (type.equals("2")) {
            Uri url0 = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, url0);
            // resolveActivity returns null when no installed app handles the Uri, and
            // startActivity is skipped then, which avoids ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(intent);
            }
        } else if (type.equals("100")) {
            if (url.length() > 0) {
                AppUtils.showAlertDialog(url, context, false);
            }
        } else if (type.equals("200")) {
            if (url.length() > 0) {
                Uri url0 = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, url0);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        } else if (type.equals("300")) {
            if (url.length() > 0) {
                tabListener.goToTab(url);
            }
        } else if (type.equals("400")) {
            AppConfig.enableFeatureCi = true;
            Intent intent = new Intent(context, User_Help.class);
            startActivity(intent);
        } else if (type.equals("500")) {
            if (url.length() > 0) {
                Uri url0 = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, url0);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        } else if (type.equals("600")) {
            if (url.length() > 0) {
                String target;
                try {
                    // Encoding keeps the tag a single btag value. For example "a b&c" becomes
                    // "a+b%26c". UTF-8 is a charset every Java platform must support, so the
                    // catch, which sends the raw tag, is not expected to run.
                    url = URLEncoder.encode(url, "UTF-8");
                    target = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&btag=" + url;
                } catch (UnsupportedEncodingException err) {
                    target = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&btag=" + url;
                    err.printStackTrace();
                }
                InfoTagLoader.InfoTagTask infoTagLoader = new InfoTagLoader.InfoTagTask(context, target);
                infoTagLoader.execute();
            }
        }
        return true;
    }
    /**
     * The four checks run in a fixed order, and each throws a RuntimeException naming the host
     * before its cast. The stored callbacks are used later by onActivityCreated, handleLinkType
     * and LinksLoader.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof DisplayTypeListener)) {
            throw new RuntimeException(context.toString() + " must implement OnChangeDisplayTypeListener");
        }
        displayTypeListener = (DisplayTypeListener) context;

        if (!(context instanceof CountersListener)) {
            throw new RuntimeException(context.toString() + " must implement OnNotifyCountersListener");
        }
        countersListener = (CountersListener) context;

        if (!(context instanceof TabListener)) {
            throw new RuntimeException(context.toString() + " must implement OnGoToTabListener");
        }
        tabListener = (TabListener) context;

        if (!(context instanceof PendingLinkListener)) {
            throw new RuntimeException(context.toString() + " must implement OnCheckPendingLinkListener");
        }
        pendingLinkListener = (PendingLinkListener) context;
    }
    /**
     * Used as a cue that the fragment became visible. When there is a context, it reloads if no
     * load is running and AppConfig.unreadCountA is not "0". It also reloads if the offline banner
     * is showing and the network is back. The two checks are independent, and each reload uses
     * isInit true, which resets the view to the latest category.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        if(visible) {
            if (context != null) {
                if (!isLoading && !AppConfig.unreadCountA.equals("0")) {
                    loadLinks(true, true);
                }
                if (offlineText != null && offlineText.getVisibility() == View.VISIBLE && AppUtils.isNetworkAvailable(context)) {
                    loadLinks(true, true);
                }
            }
        }
        super.setMenuVisibility(visible);
    }
    /**
     * With network, it clears enableFeatureCk, optionally resets to the latest category, clears
     * the offline text unless appending, and starts LinksLoader. Without network, it sets
     * enableFeatureCk, shows the offline banner with lastUpdate and an "(offline)" title, toasts
     * only when isOffline is true, and starts LinksLoader, which then reads the cache. isInit
     * rebuilds linksUrl in either case.
     */
    public void loadLinks(boolean isOffline, boolean isInit) {
        if (AppUtils.isNetworkAvailable(context)) {
            AppConfig.enableFeatureCk = false;
            if (isInit) {
                linksCategory = 1;
                // The source filter comes from AppConfig.lastError, a one-shot value that
                // LinksLoader.onPostExecute clears after the load. When it is "", the address ends
                // with an empty "&source=" before "&dm=".
                linksUrl = AppConfig.latestUrl
                        + "&limit=" + prefs.getString("applinksdisplay", "40")
                        + "&vcode=" + AppConfig.versionCode
                        + "&tzone=" + AppConfig.userAgent
                        + "&lang=" + AppConfig.languageCode
                        + "&usources=" + AppConfig.userToken
                        + "&uexsources=" + AppConfig.sessionId
                        + "&dt=" + AppConfig.defaultBadgeCount
                        + "&source=" + AppConfig.lastError + "&dm=" + darkModeFlag;
                // Resets the button colors, icon filters and bold type to show latest as active,
                // since isInit always loads that category.
                if (AppConfig.nightMode) {
                    latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade3));
                    popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                    popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                    videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                    searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                } else {
                    latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                    popularButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                    videosButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                    searchButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                    latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                    popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                    videosIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                    searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                }
                latestButton.setCompoundDrawables(latestIcon, null, null, null);
                popularButton.setCompoundDrawables(popularIcon, null, null, null);
                videosButton.setCompoundDrawables(videosIcon, null, null, null);

                latestButton.setTypeface(Typeface.DEFAULT_BOLD);
                popularButton.setTypeface(Typeface.DEFAULT);
                videosButton.setTypeface(Typeface.DEFAULT);
            }

            //Update title
            getActivity().setTitle(getResources().getString(R.string.app_name));

            // In append mode the offline text keeps whatever it shows, because only part of the
            // list is being reloaded.
            if (!appendMode) {
                offlineText.setVisibility(View.GONE);
            }
            //Update links loaded
            if (isAdded() && context != null) {
                // This loader is started only while the fragment is attached and has a context.
                new LinksLoader(context).execute();
            }
        } else {
            AppConfig.enableFeatureCk = true;
            if (isInit) {
                linksUrl = AppConfig.latestUrl
                        + "&limit=" + prefs.getString("applinksdisplay", "40")
                        + "&vcode=" + AppConfig.versionCode
                        + "&tzone=" + AppConfig.userAgent
                        + "&lang=" + AppConfig.languageCode
                        + "&usources=" + AppConfig.userToken
                        + "&uexsources=" + AppConfig.sessionId
                        + "&dt=" + AppConfig.defaultBadgeCount
                        + "&source=" + AppConfig.lastError + "&dm=" + darkModeFlag;
            }

            if (isAdded()) {
                //Update title
                getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
            }
            if (AppConfig.languageCode.equals("en")) {
                offlineText.setText("Offline mode, last updated: " + lastUpdate);
            } else {
                offlineText.setText("Εκτός σύνδεσης, τελευταία ενημέρωση: " + lastUpdate);
            }
            offlineText.setVisibility(View.VISIBLE);
            if (isOffline) {
                if (AppConfig.languageCode.equals("en")) {
                    AppUtils.showShortToast(getResources().getString(R.string.offalert_en), context);
                } else {
                    AppUtils.showShortToast(getResources().getString(R.string.offalert_en), context);
                }
            }
            //Update links loaded
            if (isAdded()) {
                // Kept in the linksLoader field so onDestroy can cancel it while it is running.
                linksLoader = new LinksLoader(context);
                linksLoader.execute();
            }
        }
    }
    //Display search popup
    private void showSearchPopup(final Context context, Point point) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchLayout = null;
        if (AppConfig.nightMode) {
            searchLayout = layoutInflater.inflate(R.layout.searchpopup_dark_mode, null);
        } else {
            searchLayout = layoutInflater.inflate(R.layout.searchpopup, null);
        }
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(searchLayout);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());

        ImageButton closeSearchButton = (ImageButton) searchLayout.findViewById(R.id.linksclosesearch);
        closeSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        final EditText text = (EditText)searchLayout.findViewById(R.id.linkssearchtext);
        text.setSingleLine(true);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled. Returning false for a rejected or other
                // action leaves the editor's default handling in place. Example: "ab" gives the
                // length toast, while "abc" starts the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (AppUtils.isNetworkAvailable(v.getContext())) {
                        if (text.getText().toString().length() < 3) {
                            AppUtils.showShortToast("Please enter more than 2 characters for your search", v.getContext());
                            return false;
                        }
                        Intent intent = new Intent(v.getContext(), SearchableActivity.class);
                        intent.putExtra(SearchManager.QUERY, text.getText().toString());
                        startActivity(intent);
                        return true;
                    } else {
                        AppUtils.showShortToast("Cannot perform a search request in offline mode. Please go online", v.getContext());
                        return false;
                    }
                }
                return false;
            }
        });
        // The search button runs the same checks as the keyboard action, so both ways of starting
        // a search behave alike.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(v.getContext())) {
                    if (text.getText().toString().length() < 3) {
                        AppUtils.showShortToast("Please enter more than 2 characters for your search", v.getContext());
                        return;
                    }
                    Intent intent = new Intent(v.getContext(), SearchableActivity.class);
                    intent.putExtra(SearchManager.QUERY, text.getText().toString());
                    startActivity(intent);
                } else {
                    AppUtils.showShortToast("Cannot perform a search request in offline mode. Please go online", v.getContext());
                }
            }
        };
        ImageButton doSearchButton = (ImageButton) searchLayout.findViewById(R.id.linksdosearch);
        doSearchButton.setOnClickListener(clickListener);

        // The popup is centered with no offset. Its size is set to MATCH_PARENT above, so it
        // covers the window.
        popup.showAtLocation(searchLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Unbinding a connection that is not registered throws, and that is absorbed here. The field
     * is nulled afterwards, so a second call does nothing until a new binding is made.
     */
    private void unbindCustomTabs() {
        if (customTabsConnection != null && context != null) {
            try {
                context.unbindService(customTabsConnection);
            } catch (Exception err) {
            }
            customTabsConnection = null;
        }
    }

    /**
     * Cancels each task that is still running and drops the references. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so these tasks do not touch views after destruction.
     * The Custom Tabs connection is released before context is set to null, because
     * unbindCustomTabs needs the context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (linkOpener != null && linkOpener.getStatus() == AsyncTask.Status.RUNNING) {
                linkOpener.cancel(true);
            }
            linkOpener = null;
            if (linksLoader != null && linksLoader.getStatus() == AsyncTask.Status.RUNNING) {
                linksLoader.cancel(true);
            }
            linksLoader = null;
            if (userSourcesLoader != null && userSourcesLoader.getStatus() == AsyncTask.Status.RUNNING) {
                userSourcesLoader.cancel(true);
            }
            userSourcesLoader = null;
            if (sourcesLoader != null && sourcesLoader.getStatus() == AsyncTask.Status.RUNNING) {
                sourcesLoader.cancel(true);
            }
            sourcesLoader = null;
            unbindCustomTabs();
            context = null;
        } catch (Exception err) {
        }
    }

    /**
     * References to the running loaders, checked by onDestroy. Each loader sets its own field back
     * to null in onPostExecute.
     */
    LinksLoader linksLoader;
    SourcesLoader sourcesLoader;
    UserSourcesLoader userSourcesLoader;
    /**
     * Reads linksUrl on a background thread, or the cache when offline or on failure, and turns
     * the "links" array into a LinkItemAdapter. onPostExecute installs the adapter, or splices it
     * in append mode, then updates the banner, saved preferences and counters. linkCount and
     * hiddenCount decide whether tap-action headlines are kept.
     */
    private class LinksLoader extends AsyncTask<Void, Void, LinkItemAdapter> {
        int linkCount = 0;
        int hiddenCount = 0;
        String extraText = "";
        private Context context;
        public LinksLoader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Resets the paging values and lastUpdate before the response is parsed, so lastUpdate
            // picks up the date of this response only.
            pageIndex = 0;
            pageSize = 6;
            isLoading = true;
            lastUpdate = "";

            // Posted to the view's queue, so the spinner is turned on after the current layout
            // pass.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            offlineState = 0;
            // Disabling possible offline mode leftover
            offlineText.setVisibility(View.GONE);
            // When online and a one-shot source filter is pending in AppConfig.lastError, the
            // banner reads "Links from " plus AppConfig.lastMessageText, which is then cleared
            // after this load.
            if (!AppConfig.enableFeatureCk) {
                if (!AppConfig.lastError.equals("")) {
                    offlineText.setText("Links from " + AppConfig.lastMessageText);
                    offlineText.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected LinkItemAdapter doInBackground(Void... params) {
            ArrayList<ProductInfo> newsList = new ArrayList<>();
            ApiClient apiClient = new ApiClient();
            JSONObject json = null;
            try {
                linksErrorState = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    // A null response is not cached. Outside append mode the cache file is read
                    // instead and state 2 is set, which makes onPostExecute show the offline
                    // banner. An append response is never written, so the cache keeps the last
                    // full list.
                    json = apiClient.requestUserData(linksUrl, AppConfig.teamCode);
                    if (json != null) {
                        if (!appendMode) {
                            apiClient.saveToFile(json.toString(), context, AppConfig.latestCacheFile);
                        }
                    } else {
                        if (!appendMode) {
                            json = apiClient.loadFromFile(context, AppConfig.latestCacheFile);
                        }
                        linksErrorState = 2;
                    }
                    offlineState = 0;
                } else {
                    // Without network the cache is the only source, and offlineState 1 keeps the
                    // offline banner visible after loading.
                    json = apiClient.loadFromFile(context, AppConfig.latestCacheFile);
                    offlineState = 1;
                }
            } catch (Exception err) {
                err.printStackTrace();
                Log.i("TAG", err.toString());
                linksErrorState = 1;
            }
            // No response and no cache ends the task with a null adapter, which onPostExecute
            // leaves off the list outside append mode.
            if (json == null) {
                return null;
            }
            //Populate links list
            try {
                // getString throws JSONException for a missing key. That ends the loop, and the
                // items added before it are kept in the adapter.
                linksJson = json.getJSONArray("links");
                for (int i = 0; i < linksJson.length(); i++) {
                    JSONObject c = linksJson.getJSONObject(i);
                    String id = c.getString("id");
                    String title = c.getString("title");
                    String source = c.getString("src");
                    String url = c.getString("surl");
                    String slogo = c.getString("slogo");
                    String img = c.getString("img");
                    String date = c.getString("date");
                    String pdate = c.getString("pdate");
                    String type = c.getString("type");
                    String extra = c.getString("extra");
                    String tapAction = c.getString("tapaction");
                    if (type.equals("1") || type.equals("2")) {
                        // Only types "1" and "2" supply the date, and only the first one found is
                        // kept.
                        if (lastUpdate.equals("")) {
                            lastUpdate = date; //Use this to inform user for the last refresh
                        }
                    }
                    if (!url.equals("")) {
                        // The site name gets parentheses and is appended to the source. For
                        // example, src "Agency" with surl "abc" gives "Agency (abc)", while an
                        // empty surl leaves "Agency".
                        url = " (" + url + ")";
                    }
                    ProductInfo product;
                    // A type "0" row is a headline: it gets the title and image but no id, source
                    // text or dates.
                    if (type.equals("0")) {
                        // headline item
                        product = new ProductInfo(1, "", title, "", "", "", 0, type, "", AppConfig.primaryColor, AppConfig.dividerColor, img, 0, null, tapAction);
                    } else {
                        // rss link item
                        int slogoImage = 0;
                        try {
                            // The drawable id is looked up by the logo's file name without ".png".
                            // getIdentifier returns 0 when no such drawable exists.
                            slogoImage = context.getResources().getIdentifier(slogo.replace(".png", ""), "drawable", context.getPackageName());
                        } catch(Exception err) {
                            err.printStackTrace();
                        }
                        product = new ProductInfo(1, id, title, source + url, pdate, date, slogoImage, type, extra, AppConfig.primaryColor, AppConfig.dividerColor, img, 0, null, tapAction);
                    }

                    // A link is flagged as seen only when its id was stored in userPrefs and
                    // showBanners is on.
                    if (AppConfig.userPrefs != null && AppConfig.userPrefs.containsKey(id) && AppConfig.showBanners) {
                        product.flags = 1;
                    }
                    // Rows without a tap action: a "500" row, when loadState is above -1, becomes
                    // a separate item of kind 20, and its extra becomes the adapter's extraText,
                    // with the last one winning. A "0" headline with either of the two listed
                    // titles is kept only if hiddenCount is positive at that point. Everything
                    // else is added.
                    if (tapAction.equals("")) {
                        if (type.equals("500")) {
                            if (AppConfig.loadState > -1) {
                                newsList.add(new ProductInfo(20, "", title, "", "", "", 0, type, "", AppConfig.primaryColor, AppConfig.dividerColor, img, 0, null, ""));
                                extraText = extra;
                            }
                        } else if (type.equals("0") && (title.equals("News") || title.equals("Ειδήσεις"))) {
                            if (hiddenCount > 0) {
                                newsList.add(product);
                            }
                        } else {
                            newsList.add(product);
                        }
                    } else if (tapAction.equals("singletaphide") || tapAction.equals("singletapstay")) {
                        //check for hide
                        hiddenCount++;
                        if (AppConfig.pendingRequests != null) {
                            if (!AppConfig.pendingRequests.containsKey(id)) {
                                //is content, check if headline counter to show
                                if (!type.equals("0")) {
                                    linkCount++;
                                }
                                if (type.equals("0")) {
                                    if (linkCount > 0) {
                                        newsList.add(product);
                                    }
                                } else {
                                    newsList.add(product);
                                }
                            } else {
                                hiddenCount--;
                            }
                        }
                    }
                }
            } catch (JSONException err0) {
                err0.printStackTrace();
            }
            // Ads are requested only when adsEnabled is on, and then AppConfig.showAds decides.
            // The extraText taken from a "500" row is passed in either way.
            if (AppConfig.adsEnabled){
                return new LinkItemAdapter(newsList, AppConfig.defaultBadgeCount, AppConfig.showAds, extraText);
            } else {
                return new LinkItemAdapter(newsList, AppConfig.defaultBadgeCount, false, extraText);
            }
        }

        @Override
        protected void onPostExecute(LinkItemAdapter items) {
            linksLoader = null;

            if (!appendMode) {
                if (items != null) {
                    linksList.setAdapter(items);
                    // AdLoader2 gets the adapter together with 0 for a fresh list, or with the
                    // item count before the splice in append mode.
                    AdLoader2 adLoader = new AdLoader2(items, 0);
                }
            } else {
                try {
                    LinkItemAdapter adapter = (LinkItemAdapter)linksList.getAdapter();
                    if (adapter != null) {
                        int count = adapter.getItemCount();
                        // A null adapter from a failed append makes getItems throw. The empty
                        // catch absorbs it, and the list is left unchanged.
                        adapter.replaceItem(items.getItems(), selectedPosition);
                        selectedPosition = -1;
                        AdLoader2 adLoader = new AdLoader2(adapter, count);
                    }
                } catch (Exception err) {}
            }

            //Stop loading
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });

            //cache last update
            try{
                // prefs is fetched again with the task's own context. apply writes the value in
                // the background.
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putString("last_update", lastUpdate).apply();
            } catch (OutOfMemoryError memOut) {
            } catch (Exception err) {
            }
            // State 1 (an exception) only shows a toast. State 2 (a null response with the cache
            // used) also shows the offline banner with the date read from the cache.
            if (linksErrorState == 1) {
                //no server response, minor error
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (linksErrorState == 2) {
                if (AppConfig.languageCode.equals("en")) {
                    offlineText.setText("Offline mode, last updated: " + lastUpdate);
                } else {
                    offlineText.setText("Εκτός σύνδεσης, τελευταία ενημέρωση: " + lastUpdate);
                }
                offlineText.setVisibility(View.VISIBLE);
                AppUtils.showShortToast("Error retrieving latest links. Check your internet connection and click refresh to try again", context);
            }

            countersListener.notifyCounters();

            isLoading = false;
            // Only a full load updates defaultLinksUrl, so later "-1" appends are built from the
            // last full list's address.
            if (!appendMode) {
                defaultLinksUrl = linksUrl;
            }
            appendMode = false;

            // When the cache was used because the device was offline, the English offline banner
            // is forced on. Otherwise the banner is hidden, unless a source filter banner is
            // pending.
            if (offlineState == 1) {
                offlineText.setVisibility(View.VISIBLE);
                offlineText.setText("Offline mode, last updated: " + lastUpdate);
            } else {
                if (AppConfig.lastError.equals("")) {
                    offlineText.setVisibility(View.GONE);
                }
            }
            // A pending source filter applies to one load only. It is cleared here and the URL
            // rebuilt; since lastError is now "", the rebuilt URL ends with an empty
            // "&source=".
            if (!AppConfig.lastError.equals("")) {
                AppConfig.lastError = "";
                AppConfig.lastMessageText = "";
                linksUrl = AppConfig.latestUrl
                        + "&limit=" + prefs.getString("applinksdisplay", "40")
                        + "&vcode=" + AppConfig.versionCode
                        + "&tzone=" + AppConfig.userAgent
                        + "&lang=" + AppConfig.languageCode
                        + "&usources=" + AppConfig.userToken
                        + "&uexsources=" + AppConfig.sessionId
                        + "&dt=" + AppConfig.defaultBadgeCount
                        + "&source=" + AppConfig.lastError + "&dm=" + darkModeFlag;
            }
        }
    }

    /**
     * Address for the user's saved source choices. refreshSources rebuilds it with the current
     * language before the loader runs.
     */
    private String userSourcesUrl = AppConfig.baseUrl
            + "mobile_json_user_sources.aspx?key=" + AppConfig.apiKey
            + "&lang=" + AppConfig.languageCode;
    /**
     * Set to 1 by UserSourcesLoader on any exception, a null response or bad JSON. onPostExecute
     * uses it to decide whether the new choices are saved.
     */
    private int userSourcesErrorState = 0;
    /**
     * Fetches the user's source choices, or reads their cache when offline, and merges each id
     * with its "checked" value into AppConfig.tempValues. On success the map is saved, and
     * userToken and sessionId are derived from it before a load with isInit set. On failure the
     * links load with isOffline set instead.
     */
    private class UserSourcesLoader extends AsyncTask<Void, Void, Void> {
        private Context context;
        public UserSourcesLoader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The map must exist before doInBackground writes to it from the worker thread.
            if (AppConfig.tempValues == null) {
                AppConfig.tempValues = new HashMap<>();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            JSONObject json = null;
            try {
                userSourcesErrorState = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    json = apiClient.requestUserData(userSourcesUrl, AppConfig.teamCode);
                    // If the request returns null, the toString call throws, and the catch records
                    // error state 1 before the cache is read.
                    apiClient.saveToFile(json.toString(), context, AppConfig.userSourcesCacheFile);
                } else {
                    json = apiClient.loadFromFile(context, AppConfig.userSourcesCacheFile);
                }
            } catch (Exception err) {
                err.printStackTrace();
                Log.i("TAG", err.toString());
                userSourcesErrorState = 1;
            }
            if (json == null) {
                userSourcesErrorState = 1;
                return null;
            }
            //Populate sources list
            try {
                sourcesJson = json.getJSONArray("sources");
                for(int i = 0; i < sourcesJson.length(); i++) {
                    JSONObject c = sourcesJson.getJSONObject(i);
                    String sourceId = c.getString("id");
                    // The value is not kept, but reading it means an entry without "source" throws
                    // JSONException and sets the error state.
                    c.getString("source");
                    String checked = c.getString("checked");
                    // Each id ends up mapped to its current "checked" string, whether it was
                    // already present or not.
                    if (!AppConfig.tempValues.containsKey(sourceId)) {
                        AppConfig.tempValues.put(sourceId, checked);
                    } else {
                        AppConfig.tempValues.put(sourceId, checked);
                    }
                }
            } catch(JSONException err) {
                userSourcesErrorState = 1;
                err.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            userSourcesLoader = null;

            if (userSourcesErrorState == 0) {
                AppUtils.saveHashMap(AppConfig.tempValues, context, AppConfig.userSavedSourcesCacheFile);
                AppConfig.userToken = AppUtils.getKeysForValue(AppConfig.tempValues, "1");
                AppConfig.sessionId = AppUtils.getKeysForValue(AppConfig.tempValues, "0");

                // isInit rebuilds linksUrl, so the new usources and uexsources values are sent
                // with this load.
                loadLinks(false, true);
            } else {
                loadLinks(true, false);
            }
        }
    }

    /**
     * Address of the full source list for the side panel. onActivityCreated and loadSourceList
     * rebuild it with the current language.
     */
    private String sourcesUrl = AppConfig.baseUrl
            + "mobile_json_sources.aspx?key=" + AppConfig.apiKey
            + "&lang=" + AppConfig.languageCode;
    /**
     * Holds the last parsed "sources" array. Both UserSourcesLoader and SourcesLoader assign it
     * from their background threads.
     */
    JSONArray sourcesJson = null;
    private int sourcesErrorState;
    /**
     * Loads the source list for the tablet side panel, from the network or from sourcesCacheFile
     * when offline. Each source's icon is a bundled drawable when one matches the logo name;
     * otherwise LogoLoader supplies a bitmap on this worker thread. onPostExecute installs the
     * adapter and the click handler that filters the links.
     */
    private class SourcesLoader extends AsyncTask<Void, Void, IconListAdapter> {
        private Context context;
        public SourcesLoader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected IconListAdapter doInBackground(Void... params) {
            ArrayList<ListItem> items = new ArrayList<>();
            ApiClient apiClient = new ApiClient();
            JSONObject json = null;
            try {
                sourcesErrorState = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    json = apiClient.requestUserData(sourcesUrl, AppConfig.teamCode);
                    // A null response makes toString throw. The catch then sets error state 1,
                    // json stays null, and the task returns no adapter.
                    apiClient.saveToFile(json.toString(), context, AppConfig.sourcesCacheFile);
                } else {
                    json = apiClient.loadFromFile(context, AppConfig.sourcesCacheFile);
                }
            } catch (Exception err) {
                err.printStackTrace();
                Log.i("TAG", err.toString());
                sourcesErrorState = 1;
            }
            if (json == null) {
                return null;
            }
            //Populate sources list
            try {
                sourcesJson = json.getJSONArray("sources");
                for(int i = 0; i < sourcesJson.length(); i++) {
                    JSONObject c = sourcesJson.getJSONObject(i);
                    String sourceId = c.getString("id");
                    String title = c.getString("source");
                    String logo = c.getString("sourcelogo");
                    ListItem item;
                    int imgId = 0;
                    try {
                        imgId = context.getResources().getIdentifier(logo.replace(".png", ""), "drawable", context.getPackageName());
                    } catch(Exception err) {
                        err.printStackTrace();
                    }
                    // No bundled drawable for the logo: the bitmap is fetched from
                    // "<baseUrl>logos/<logo>" through LogoLoader.
                    if (imgId == 0) {
                        Bitmap bitmap = LogoLoader.getBitmap(AppConfig.baseUrl + "logos/" + logo, logo, context);
                        item = new ListItem(sourceId, title, bitmap);
                    } else {
                        item = new ListItem(sourceId, title, imgId);
                    }
                    Log.i("title", "" + imgId);
                    items.add(item);
                }
            } catch(JSONException err) {
                err.printStackTrace();
            }
            // The adapter is built even after a JSON error, holding the sources parsed before the
            // error.
            IconListAdapter adapter = new IconListAdapter(context, R.layout.menu_item_row, items);
            return adapter;
        }

        @Override
        protected void onPostExecute(IconListAdapter items) {
            sourcesLoader = null;

            // A click stores the position in AppConfig.deviceState and refreshes the list. The
            // item's score becomes selectedSourceId, linksUrl is rebuilt for the current category,
            // and the links reload without resetting the category.
            sourcesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                    ListItem itemData =(ListItem)sourcesView.getItemAtPosition(position);
                    AppConfig.deviceState = position;
                    ((IconListAdapter)sourcesView.getAdapter()).notifyDataSetChanged();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    //find source id
                    selectedSourceId = itemData.score;

                    // For score "0" no source parameter is sent. Otherwise it is appended, for
                    // example score "12" in category 2 gives popularUrl plus
                    // "...&source=12&dm=no". Any category other than 1 uses popularUrl here.
                    if (itemData.score.equals("0")) {
                        if (linksCategory == 1) {
                            linksUrl = AppConfig.latestUrl
                                    + "&limit=" + pref.getString("applinksdisplay", "40")
                                    + "&vcode=" + AppConfig.versionCode
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&usources=" + AppConfig.userToken
                                    + "&uexsources=" + AppConfig.sessionId
                                    + "&dt=" + AppConfig.defaultBadgeCount + "&dm=" + darkModeFlag;
                        } else {
                            linksUrl = AppConfig.popularUrl
                                    + "&limit=" + pref.getString("applinksdisplay", "40")
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&dt=" + AppConfig.defaultBadgeCount + "&dm=" + darkModeFlag;
                        }
                    } else {
                        if (linksCategory == 1) {
                            linksUrl = AppConfig.latestUrl
                                    + "&limit=" + pref.getString("applinksdisplay", "40")
                                    + "&vcode=" + AppConfig.versionCode
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&source=" + itemData.score + "&dm=" + darkModeFlag;
                        } else {
                            linksUrl = AppConfig.popularUrl
                                    + "&limit=" + pref.getString("applinksdisplay", "40")
                                    + "&tzone=" + AppConfig.userAgent
                                    + "&lang=" + AppConfig.languageCode
                                    + "&dt=" + AppConfig.defaultBadgeCount
                                    + "&source=" + itemData.score + "&dm=" + darkModeFlag;
                        }
                    }
                    loadLinks(false, false);
                }
            });

            //apply source list
            AppConfig.deviceState = 0;
            sourcesView.setAdapter(items);
            sourcesView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // The adapter is still installed after a failed fetch; the toast only reports the
            // error.
            if (sourcesErrorState == 1) {
                //no server response
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
        }
    }

    /**
     * Asks the server for a link's target address with a short timeout, then opens it. A non-empty
     * result is used as the address. An empty one is replaced by a viewlink.aspx address built
     * from linkId, the team code and the hashed device id. linkId, pigi and title are kept for the
     * ViewLink fallback.
     */
    private class LinkOpener extends AsyncTask<String, Void, String> {
        private Context context;
        String linkId = "";
        String pigi = "";
        String title = "";

        public LinkOpener(Context context, String linkId, String pigi, String title) {
            this.context = context;
            this.linkId = linkId;
            this.pigi = pigi;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            //fetch data
            String result = HttpUtil.requestWithShortTimeout(params[0], params[1]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            linkOpener = null;
            if (!result.equals("")) {
                boolean failed = false;
                // On API 15 and above, a browser that supports Custom Tabs is used when
                // CustomTabsHelper finds one. Without one, playerType "external" opens a plain
                // ACTION_VIEW, and any other player type falls back to ViewLink. Below API 15,
                // only the external check is made.
                if (android.os.Build.VERSION.SDK_INT >= 15) {
                    String packageName = CustomTabsHelper.getCustomTabsPackage(context);
                    if (packageName == null) {
                        if (AppConfig.playerType.equals("external")) {
                            Uri url = Uri.parse(result);
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            }
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } else {
                            failed = true;
                        }
                    } else {
                        Uri url = Uri.parse(result);

                        //CUSTOM TABS
                        unbindCustomTabs();
                        customTabsConnection = new CustomTabsServiceConnection() {
                            @Override
                            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                                customTabsService = client;
                                customTabsService.warmup(0);
                                customTabsSession = customTabsService.newSession(null);
                            }
                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                customTabsService = null;
                            }
                        };
                        try {
                            // The bind completes later through the connection callback on the main
                            // thread. The builder below therefore receives the session stored by
                            // an earlier connection, or null on the first open. An exception while
                            // launching sets failed, which brings in the ViewLink fallback.
                            CustomTabsClient.bindCustomTabsService(context, packageName, customTabsConnection);
                            if (AppConfig.nightMode) {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain))
                                        .setShowTitle(true)
                                        .enableUrlBarHiding()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            } else {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.bar))
                                        .setShowTitle(true)
                                        .enableUrlBarHiding()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            }
                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // setPackage sends the intent to the browser package that was found,
                            // not to whatever app handles the Uri.
                            customTabsIntent.intent.setPackage(packageName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                customTabsIntent.intent.putExtra(android.content.Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            }
                            customTabsIntent.launchUrl(context, url);
                        } catch (Exception err3) {
                            failed = true;
                            Log.i("customtaberr", err3.toString());
                        }
                    }
                } else {
                    if (AppConfig.playerType.equals("external")) {
                        Uri url = Uri.parse(result);
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        }
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } else {
                        failed = true;
                    }
                }
                // The ViewLink activity is opened after 150 ms, only while the fragment is
                // attached and only when linkId, pigi and title are all non-null. They are passed
                // as the "item", "pigi" and "title" extras.
                if (failed) {
                    if (isAdded()) {
                        try {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (linkId != null && pigi != null && title != null) {
                                        try {
                                            Intent i = new Intent(context, ViewLink.class);
                                            i.putExtra("item", linkId);
                                            i.putExtra("pigi", pigi);
                                            i.putExtra("title", title);
                                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(i);
                                        } catch (Exception e) {}
                                    }
                                }
                            }, 150);
                        } catch (Exception e) {}
                    }
                }
            } else {
                // With no address from the server, the same opening sequence runs on the locally
                // built viewlink.aspx address.
                boolean failed = false;
                if (android.os.Build.VERSION.SDK_INT >= 15) {
                    String packageName = CustomTabsHelper.getCustomTabsPackage(context);
                    if (packageName == null) {
                        if (AppConfig.playerType.equals("external")) {
                            Uri url = Uri.parse(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + linkId + "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.hashedDeviceId);
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            }
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } else {
                            failed = true;
                        }
                    } else {
                        Uri url = Uri.parse(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + linkId + "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.hashedDeviceId);
                        //CUSTOM TABS
                        unbindCustomTabs();
                        customTabsConnection = new CustomTabsServiceConnection() {
                            @Override
                            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                                customTabsService = client;
                                customTabsService.warmup(0);
                                customTabsSession = customTabsService.newSession(null);
                            }
                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                customTabsService = null;
                            }
                        };
                        try {
                            CustomTabsClient.bindCustomTabsService(context, packageName, customTabsConnection);
                            if (AppConfig.nightMode) {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain))
                                        .setShowTitle(true)
                                        .enableUrlBarHiding()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            } else {
                                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                        .setToolbarColor(ContextCompat.getColor(context, R.color.bar))
                                        .setShowTitle(true)
                                        .enableUrlBarHiding()
                                        .setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back))
                                        .build();
                            }
                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            customTabsIntent.intent.setPackage(packageName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                customTabsIntent.intent.putExtra(android.content.Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            }
                            customTabsIntent.launchUrl(context, url);
                        } catch (Exception err3) {
                            failed = true;
                            Log.i("customtaberr", err3.toString());
                        }
                    }
                } else {
                    if (AppConfig.playerType.equals("external")) {
                        Uri url = Uri.parse(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + linkId + "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.hashedDeviceId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        }
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } else {
                        failed = true;
                    }
                }
                // Same delayed ViewLink fallback as above, used when the built address could not
                // be opened.
                if (failed) {
                    if (isAdded()) {
                        try {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (linkId != null && pigi != null && title != null) {
                                        Intent i = new Intent(context, ViewLink.class);
                                        i.putExtra("item", linkId);
                                        i.putExtra("pigi", pigi);
                                        i.putExtra("title", title);
                                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(i);
                                    }
                                }
                            }, 150);
                        } catch(Exception e) {}
                    }
                }
            }
        }
    }
}
