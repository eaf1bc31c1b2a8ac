/*
 * Shows a scrollable feed of wall posts, lets the user filter it by category or hashtag, and gates
 * posting, replying, editing and reporting behind account, nickname, network and consent checks.
 * The lifecycle wires the views in onViewCreated, installs every click handler in
 * onActivityCreated and finishes with a first loadPosts call. loadPosts builds the feed URL from
 * filterMode, hashtagFilter and AppConfig values, then starts a LoadPostsTask, either at once or
 * after a delay. That task fetches the JSON, or reads the cached copy when offline or when the
 * fetch fails, turns it into WallPost objects and attaches a WallAdapter whose callbacks lead back
 * into this fragment. The fields filterMode, refreshInProgress, pendingScrollPosition, errorState
 * and offlineMode carry state from the click handlers through loadPosts into the task's background
 * and UI-thread steps.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallFragment extends Fragment {

    /**
     * Host context, chosen in onCreate and set to null in onDestroy; the delayed load in loadPosts
     * checks for null so that it does not start a task after the fragment is gone.
     */
    private Context context = null;
    /**
     * Host activity, cast in onAttach; told to refresh its tab counters after every finished load.
     */
    OnNotifyCountersListener counterListener;
    private RecyclerView wallList;
    SwipeRefreshLayout swipeRefresh;
    Button newPostButton = null;
    Button nicknameButton = null;
    Button rulesButton = null;
    Button filterButton = null;
    ImageButton hashtagsButton = null;
    ImageButton settingsButton = null;
    Button wallKeyButton = null;
    View spacerView = null;
    View dividerView = null;
    String pendingQuery = "";

    LinearLayout toolbar;
    LinearLayout newPostBar;
    LinearLayout filterTipsLayout;

    Button filterTipsButton = null;
    TextView offlineText;
    FloatingActionButton goTopButton;

    /**
     * Set while a reload is being started, and kept set until the task is created when loadPosts
     * delays it; the filter, tip and hashtag handlers skip reloading while it is true.
     */
    boolean refreshInProgress = false;
    /**
     * Server-side filter code sent as the filter parameter; "10" is the default and "80" marks a
     * hashtag filter. The other codes come from the filter dialog, and onPostExecute uses the
     * value to choose the tip chip text.
     */
    String filterMode = "10";

    /**
     * Latest load task; cleared in onPostExecute so that onDestroy only cancels a task that has
     * not finished.
     */
    private LoadPostsTask loadPostsTask;
    /**
     * Rebuilt on every loadPosts call and read by the background task, so it must be set before
     * the task runs.
     */
    private String feedUrl = AppConfig.wallPostsUrl;

    Drawable replyIcon = null;
    Drawable placeholderIcon = null;
    Drawable verifiedIcon = null;

    int loadCount = 0;
    /**
     * Set false at the start of each load and true once onPostExecute has attached the adapter
     * without an exception.
     */
    boolean loadComplete = false;
    boolean pausedFlag = false;

    int scrollOffset = 0;
    /**
     * True from onPreExecute until onPostExecute finishes; setMenuVisibility uses it to decide
     * whether to force a reload.
     */
    boolean isLoading = false;
    /**
     * -1 means not read yet, 0 means the welcome dialog is still due, 1 means it was acknowledged;
     * filled from the "wallwelcome_11" preference.
     */
    int welcomeState = -1;

    /**
     * Filled on the background thread by LoadPostsTask; posts holds only the entries of types "1"
     * and "4" that passed the filters.
     */
    JSONArray wallPostsJson = null;
    ArrayList<WallPost> posts = null;
    ArrayList<LinearLayout> rowViews = null;

    /**
     * -1 before any load, 0 when no JSON could be obtained, otherwise the raw length of the
     * "wallposts" array, dropped entries included.
     */
    private int postCount = -1;
    /**
     * 0 for success, 1 when an exception or a JSON parse error occurred, 2 when the network fetch
     * returned null and the cached file was used instead.
     */
    private int errorState = 0;
    /**
     * 1 when the device had no network and the feed came only from the cache; drives the offline
     * banner in onPostExecute.
     */
    private int offlineMode = 0;

    /**
     * Adapter position to scroll back to after the next load, set before opening the reply or edit
     * screens; -1 means no scroll is pending.
     */
    int pendingScrollPosition = -1;
    int pageIndex = 0;
    int visibleThreshold = 3;
    /**
     * Starts at 0 and is set to 1 when the first post of a load is an alert; used as the scroll
     * target when feedFilter is not "0".
     */
    int alertIndex;

    /**
     * Result of the last consent check; the dialog callbacks change it later, after
     * checkTermsConsent has already returned.
     */
    boolean termsAccepted;

    SharedPreferences prefs;
    LinearLayoutManager layoutManager;
    /**
     * Hashtag currently filtering the feed, for example "#news"; passed again on pull-to-refresh
     * so that the filter survives, and cleared by the tip chip and by every non-hashtag filter
     * mode.
     */
    String hashtagFilter = "";

    /**
     * Picks the context and default preferences before any view exists, because the later
     * lifecycle methods and dialogs all use these two fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() is used on API 23 and above and the activity below it; both give a context
        // tied to the host activity.
        if (Build.VERSION.SDK_INT >= 23) {
            context = getContext();
        } else {
            context = getActivity();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        getArguments();
    }

    /**
     * Stores the list's scroll position under "wall.recycler.layout"; any exception, such as a
     * missing layout manager, is swallowed so that state saving never fails.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (wallList != null) {
                Parcelable recyclerViewState = wallList.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("wall.recycler.layout", recyclerViewState);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Applies the night or day colors to the toolbar, the buttons, the tip chip, the offline
     * banner and the scroll-to-top button. With doNotLoad true it stops after recoloring;
     * otherwise it also sets the refresh spinner color and forces a full reload.
     */
    public void applyTheme(boolean doNotLoad) {
        if (AppConfig.nightMode == true) {
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
            rulesButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade0));
            filterButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade0));
            newPostButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
            filterTipsButton.setTextColor(Color.WHITE);

            Drawable clear = ContextCompat.getDrawable(context, R.drawable.ic_clear_white_18dp);
            filterTipsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, clear, null);
            filterTipsButton.setBackgroundResource(R.drawable.buttonnewwhitechip_dark_mode);

            offlineText.setBackgroundColor(AppConfig.cardBackgroundColor);
            offlineText.setTextColor(AppConfig.dividerColor);

            // The icon and the background of the floating button are wrapped and tinted
            // separately, so the icon color and the fill color can be set independently for each
            // theme.
            Drawable wrappedDrawableFab = DrawableCompat.wrap(goTopButton.getDrawable());
            DrawableCompat.setTintList(wrappedDrawableFab, ColorStateList.valueOf(AppConfig.backgroundDarkColor));

            Drawable clearDrawableFab = DrawableCompat.wrap(goTopButton.getBackground());
            DrawableCompat.setTintList(clearDrawableFab, ColorStateList.valueOf(AppConfig.lightTextColor));

        } else {

            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            rulesButton.setTextColor(ContextCompat.getColor(context, R.color.subtab2));
            filterButton.setTextColor(ContextCompat.getColor(context, R.color.subtab2));
            newPostButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
            filterTipsButton.setTextColor(AppConfig.primaryColor);

            Drawable clear = ContextCompat.getDrawable(context, R.drawable.ic_clear_black_18dp);
            filterTipsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, clear, null);
            filterTipsButton.setBackgroundResource(R.drawable.buttonnewwhitechip);

            offlineText.setBackgroundColor(Color.WHITE);
            offlineText.setTextColor(Color.DKGRAY);

            Drawable wrappedDrawableFab = DrawableCompat.wrap(goTopButton.getDrawable());
            DrawableCompat.setTintList(wrappedDrawableFab, ColorStateList.valueOf(Color.WHITE));

            Drawable clearDrawableFab = DrawableCompat.wrap(goTopButton.getBackground());
            DrawableCompat.setTintList(clearDrawableFab, ColorStateList.valueOf(AppConfig.primaryColor));

        }

        // onActivityCreated calls this with true, because it has already started its own load and
        // set the spinner colors itself.
        if (doNotLoad == true) {
            return;
        }

        if (AppConfig.nightMode == true) {
            swipeRefresh.setColorSchemeColors(AppConfig.backgroundDarkColor);
        } else {
            // !NightMode(Day time) switch the refresh layout color to brand colors
            swipeRefresh.setColorSchemeColors(AppConfig.primaryColor);
        }
        // A full reload with ignoreLoading true, which also resets filterMode to "10", so a theme
        // change drops any active category or hashtag filter.
        loadPosts(true, "");
    }

    /**
     * Only inflates the layout; the views are looked up in onViewCreated and wired in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRecylerView = inflater.inflate(R.layout.fragment_wall, container, false);


        return vRecylerView;
    }

    /**
     * Caches every view that later code touches; onActivityCreated and applyTheme assume these
     * lookups found their views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nicknameButton = view.findViewById(R.id.setnickname);
        rulesButton = view.findViewById(R.id.wallrulesbtn);
        filterButton = view.findViewById(R.id.wallfilter);
        settingsButton = view.findViewById(R.id.wallsettings);
        wallKeyButton = view.findViewById(R.id.wallkey);
        newPostButton = view.findViewById(R.id.newpost);
        hashtagsButton = view.findViewById(R.id.wallhashtags);
        swipeRefresh = view.findViewById(R.id.mSwipeRefreshLayout);

        toolbar = view.findViewById(R.id.walltoolbar0);
        newPostBar = view.findViewById(R.id.newposttoolbar);
        filterTipsLayout = view.findViewById(R.id.filtertipslayout);

        filterTipsButton = view.findViewById(R.id.filtertips);
        offlineText = view.findViewById(R.id.offlinetextwall);
        goTopButton = view.findViewById(R.id.btngotop);

        wallList = view.findViewById(R.id.rvwallposts);
    }

    /**
     * Shows the posting-terms consent dialog when the consent preference is empty and returns
     * termsAccepted. The dialog does not block, so on a first-time call the method returns the old
     * value, normally false, and the caller stops; the dialog's agree button then opens the
     * new-post screen (itemType 1) or the reply screen for pid (any other itemType) by itself.
     */
    private boolean checkTermsConsent(int itemType, int pos, String pid) {

        // An empty stored value means consent was never given; once agreed, the value starts with
        // "agreed_", so later calls take the else branch and return true at once.
        if (prefs.getString("wall_post_terms_userconsent_800", "").equals("")) {

            AlertDialog.Builder builder;
            if (AppConfig.nightMode == true) {
                builder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
            } else {
                builder = new AlertDialog.Builder(context);
            }

            builder.setCancelable(false);

            // Only "en" and "gr" set a message; with any other language the dialog shows just the
            // English buttons.
            if (AppConfig.languageCode.equals("en")) {
                builder.setMessage(getString(R.string.walluserconsentterms));
            }
            String okButton = "I Agree";
            String cancelButton = "Cancel";
            if (AppConfig.languageCode.equals("gr")) {
                builder.setMessage(getString(R.string.walluserconsenttermsgr));
                okButton = "Αποδέχομαι";
                cancelButton = "Άκυρο";
            }

            builder.setPositiveButton(okButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The stored value is "agreed_" followed by this timestamp pattern; hh
                            // is the 12-hour clock, so the stored time has no AM or PM marker.
                            String fmt = "yyyy_MM_dd_hh_mm_ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(fmt);
                            String sdate = sdf.format(new Date());
                            // store the user consent
                            prefs.edit().putString("wall_post_terms_userconsent_800", "agreed_" + sdate).apply();
                            termsAccepted = true;

                            // Repeats the launch that the caller skipped after the false return;
                            // the reply branch also records pos so that the list can scroll back
                            // to the post after reloading.
                            if (itemType == 1) {
                                AppConfig.enableFeatureCl = false;
                                Intent i = new Intent(context, FragmentWall_Newpost.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                getActivity().startActivityForResult(i, AppConfig.delayStep7);
                            } else {
                                pendingScrollPosition = pos;
                                AppConfig.enableFeatureCl = false;
                                Intent i = new Intent(getActivity(), FragmentWall_Reply.class);
                                i.putExtra("pid", pid);
                                getActivity().startActivityForResult(i, AppConfig.delayStep7);
                            }
                        }
                    });

            builder.setNegativeButton(cancelButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            termsAccepted = false;
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            // The message view exists only after show(), so the text size is changed afterwards; a
            // null view or any other failure is ignored.
            try {
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setTextSize(14);
            } catch (Exception exception) {
            }
        } else {
            // Consent was stored earlier, so callers may continue straight away.
            termsAccepted = true;
        }

        return termsAccepted;
    }

    /**
     * Relabels the new-post, rules and filter buttons for "en" or "gr"; any other language leaves
     * the current labels. Each button is checked for null so that this can run before the views
     * exist.
     */
    public void updateButtonTexts() {

        if (newPostButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                newPostButton.setText(getString(R.string.thoughts_en));
            }
            if (AppConfig.languageCode.equals("gr")) {
                newPostButton.setText(getString(R.string.thoughts_gr));
            }
        }
        if (rulesButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_en));
            }
            if (AppConfig.languageCode.equals("gr")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_gr));
            }
        }
        if (filterButton != null) {
            if (AppConfig.languageCode.equals("en")) {
                filterButton.setText("Filter");
            }
            if (AppConfig.languageCode.equals("gr")) {
                filterButton.setText("Φίλτρο");
            }
        }
    }

    /**
     * Wires every listener after the views exist, then starts the first load. The order at the end
     * matters: loadPosts runs before applyTheme(true), which only recolors, so the feed is not
     * loaded twice.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        offlineText.setVisibility(View.GONE);
        AppConfig.imageCacheLimit = (int) AppUtils.scaleByDensity(30, context);
        AppConfig.hoursBeforeRefresh = (int) AppUtils.scaleByDensity(8, context);

        layoutManager = new LinearLayoutManager(context);
        wallList.setLayoutManager(layoutManager);
        wallList.setHasFixedSize(true);

        // Reads the welcome flag so that setMenuVisibility knows whether to show the welcome
        // dialog; the default true means a fresh install still needs it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            if (prefs.getBoolean("wallwelcome_11", true) == true) {
                welcomeState = 0;
            } else {
                welcomeState = 1;
            }
        }

        if (AppConfig.languageCode.equals("en")) {
            newPostButton.setText(getString(R.string.thoughts_en));
        }
        if (AppConfig.languageCode.equals("gr")) {
            newPostButton.setText(getString(R.string.thoughts_gr));
        }

        // responseCache is loaded from a file here and is later used by LoadPostsTask to hide type
        // "4" posts whose ids it contains.
        AppConfig.responseCache = AppUtils.loadHashMap(context, AppConfig.wallAlertsCacheFile);
        AppConfig.requestParams = AppUtils.loadHashMap(context, AppConfig.ographLinksCacheFile);

        if (goTopButton != null) {
            // Fab button to scroll to the beginning of the list
            goTopButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    layoutManager.scrollToPositionWithOffset(0, 0);
                }
            });
        }

        // Shows the saved nickname when one exists; the nickname screen opens only while online.
        if (nicknameButton != null) {

            if (!AppConfig.userNickname.equals("")) {
                nicknameButton.setText(AppConfig.userNickname);
            }

            nicknameButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        openNicknameScreen(false);
                    } else {
                        AppUtils.showShortToast("Please go online to set your nickname", getActivity());
                    }
                }
            });
        }

        if (wallKeyButton != null) {
            wallKeyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        Intent i = new Intent(getActivity(), User_Wallkey.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivity(i);
                    } else {
                        AppUtils.showShortToast("Please go online to get your Wall-Key", getActivity());
                    }
                }
            });
        }

        if (rulesButton != null) {

            if (AppConfig.languageCode.equals("en")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_en));
            }
            if (AppConfig.languageCode.equals("gr")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_gr));
            }

            rulesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        Intent i = new Intent(getActivity(), User_Terms.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivity(i);
                    } else {
                        AppUtils.showShortToast("Please go online to access rules", getActivity());
                    }
                }
            });
        }

        // Opens a four-item multi-choice dialog built from the stored settings and, on Save,
        // writes them back and reloads the feed.
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view2) {
                    // Holds the indexes (0 to 3) of the items currently checked; it starts from
                    // the stored settings and is updated by the checkbox callback.
                    final ArrayList selectedItems = new ArrayList();

                    AlertDialog.Builder builder;
                    if (AppConfig.nightMode == true) {
                        builder = new AlertDialog.Builder(view2.getContext(), R.style.Darkmodethemestyle);
                    } else {
                        builder = new AlertDialog.Builder(view2.getContext());
                    }

                    builder.setTitle("Wall settings");

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // First turns all four settings off, then turns on only the checked
                            // ones. For example, with only index 1 checked, "newrepliesontop"
                            // becomes "1", feedFilter becomes "1" and the other three end up off.
                            SharedPreferences.Editor edt = prefs.edit();
                            edt.putBoolean("pushnotswall", false);
                            edt.apply();
                            edt.putString("newrepliesontop", "0");
                            edt.apply();
                            edt.putString("boldnickname", "0");
                            edt.apply();
                            edt.putString("showusernames", "0");
                            edt.apply();

                            AppConfig.feedFilter = "0";
                            AppConfig.listLayout = "0";
                            AppConfig.viewMode = "0";

                            // Each index maps to one preference, and indexes 1 to 3 also map to
                            // one AppConfig field; feedFilter is sent as the nrot parameter of the
                            // next feed URL.
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (Integer.valueOf(selectedItems.get(i).toString()) == 0) {
                                    edt.putBoolean("pushnotswall", true);
                                    edt.apply();
                                }
                                if (Integer.valueOf(selectedItems.get(i).toString()) == 1) {
                                    edt.putString("newrepliesontop", "1");
                                    edt.apply();
                                    AppConfig.feedFilter = "1";
                                }
                                if (Integer.valueOf(selectedItems.get(i).toString()) == 2) {
                                    edt.putString("boldnickname", "1");
                                    edt.apply();
                                    AppConfig.listLayout = "1";
                                }
                                if (Integer.valueOf(selectedItems.get(i).toString()) == 3) {
                                    edt.putString("showusernames", "1");
                                    edt.apply();
                                    AppConfig.viewMode = "1";
                                }
                            }

                            // ignoreLoading is true, so saving the settings also resets filterMode
                            // to "10".
                            loadPosts(true, "");
                        }
                    });
                    // Initial checkbox states; the preference defaults are true or "1", so on a
                    // fresh install all four items start checked and all four indexes are in
                    // selectedItems.
                    boolean[] ch = new boolean[]{false, false, false, false};

                    if (prefs.getBoolean("pushnotswall", true)) {
                        selectedItems.add(0);
                        ch[0] = true;
                    }
                    if (prefs.getString("newrepliesontop", "1").equals("1")) {
                        selectedItems.add(1);
                        ch[1] = true;
                    }
                    if (prefs.getString("boldnickname", "1").equals("1")) {
                        selectedItems.add(2);
                        ch[2] = true;
                    }
                    if (prefs.getString("showusernames", "1").equals("1")) {
                        selectedItems.add(3);
                        ch[3] = true;
                    }

                    // Only "en" and "gr" get an item list, so for any other language the dialog
                    // shows just the title and the buttons.
                    if (AppConfig.languageCode.equals("en")) {
                        builder.setMultiChoiceItems(R.array.wallsettingsarray_en, ch,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int indexSelected,
                                                        boolean isChecked) {
                                        if (isChecked) {

                                            selectedItems.add(indexSelected);
                                        } else if (selectedItems.contains(indexSelected)) {

                                            // Integer.valueOf forces remove(Object); a plain int
                                            // would call remove(index) and delete whatever sits at
                                            // that list position instead.
                                            selectedItems.remove(Integer.valueOf(indexSelected));
                                        }
                                    }
                                });
                    }
                    if (AppConfig.languageCode.equals("gr")) {
                        builder.setMultiChoiceItems(R.array.wallsettingsarray_gr, ch,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int indexSelected,
                                                        boolean isChecked) {
                                        if (isChecked) {

                                            selectedItems.add(indexSelected);
                                        } else if (selectedItems.contains(indexSelected)) {

                                            selectedItems.remove(Integer.valueOf(indexSelected));
                                        }
                                    }
                                });
                    }

                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });
        }

        // The new-post bar and the new-post button run the same checks in the same order: account
        // state, nickname, network, then terms consent, before opening the new-post screen.
        if (newPostBar != null) {
            newPostBar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view2) {
                    // Check the account status before allowing to make a post
                    if (AppConfig.guestUserName.equals("verified") || AppConfig.guestUserName.equals("deleted") || AppConfig.guestUserName.equals("pending_new")) {

                        if (AppConfig.guestUserName.equals("verified") || AppConfig.guestUserName.equals("pending_new")) {
                            if (AppConfig.isLoggedIn == false) {
                                showLoginDialog();
                                return;
                            }
                        }
                        if (AppConfig.guestUserName.equals("deleted")) {
                            AppUtils.showShortToast("Cannot post using a deleted account", view2.getContext());
                            return;
                        }
                    }
                    // A post needs a nickname, so the user is sent to set one before any network
                    // or consent check.
                    if (AppConfig.userNickname.equals("")) {
                        showNicknameDialog();
                        return;
                    }
                    // When checkTermsConsent returns false on a first-time consent, the launch
                    // below is skipped and the dialog's agree button performs it instead.
                    if (AppUtils.isNetworkAvailable(context)) {
                        // Ask for consent to the posting terms first

                        if (checkTermsConsent(1, 0, "0") == false) {
                            return;
                        }
                        AppConfig.enableFeatureCl = false;
                        Intent i = new Intent(context, FragmentWall_Newpost.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivityForResult(i, AppConfig.delayStep7);
                    } else {
                        AppUtils.showShortToast("Please go online to post your thoughts", context);
                    }
                }
            });
        }

        // Same gate as the new-post bar; only the context used for the intent and the toast
        // differs.
        if (newPostButton != null) {
            newPostButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view2) {
                    // Check the account status before allowing to make a post
                    if (AppConfig.guestUserName.equals("verified") || AppConfig.guestUserName.equals("deleted") || AppConfig.guestUserName.equals("pending_new")) {

                        if (AppConfig.guestUserName.equals("verified") || AppConfig.guestUserName.equals("pending_new")) {
                            if (AppConfig.isLoggedIn == false) {
                                showLoginDialog();
                                return;
                            }
                        }
                        if (AppConfig.guestUserName.equals("deleted")) {
                            AppUtils.showShortToast("Cannot post using a deleted account", view2.getContext());
                            return;
                        }
                    }
                    if (AppConfig.userNickname.equals("")) {
                        showNicknameDialog();
                        return;
                    }
                    if (AppUtils.isNetworkAvailable(context)) {
                        // Ask for consent to the posting terms first

                        if (checkTermsConsent(1, 0, "0") == false) {
                            return;
                        }
                        AppConfig.enableFeatureCl = false;
                        Intent i = new Intent(getActivity(), FragmentWall_Newpost.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivityForResult(i, AppConfig.delayStep7);
                    } else {
                        AppUtils.showShortToast("Please go online to post your thoughts", getActivity());
                    }
                }
            });
        }

        // Opens the hashtags screen for a result while online; its result is handled outside this
        // file.
        if (hashtagsButton != null) {
            hashtagsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (AppUtils.isNetworkAvailable(context)) {
                        AppConfig.enableFeatureCl = false;
                        Intent i = new Intent(getActivity(), Hashtags.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivityForResult(i, AppConfig.delayStep16);
                    } else {
                        AppUtils.showShortToast("Please go online to access Wall hashtags", context);
                    }
                }
            });
        }

        // Shows the scroll-to-top button once the list is scrolled more than 10 percent of its
        // scrollable distance, and hides it otherwise.
        wallList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset = wallList.computeVerticalScrollOffset();
                if (scrollOffset > 200) {
                    int vis = toolbar.getVisibility();
                }
                if (scrollOffset < 100) {
                    int vis = toolbar.getVisibility();
                }

                int offset = scrollOffset;
                int extent = recyclerView.computeVerticalScrollExtent();
                int range = recyclerView.computeVerticalScrollRange();
                // Example: offset 330, range 5000, extent 2000 gives 100*330/3000 = 11, so the
                // button shows; offset 300 gives exactly 10 and hides it. If range equals extent,
                // the division gives NaN at offset 0 (cast to 0, hidden) or infinity (cast to
                // Integer.MAX_VALUE, shown).
                int percentage = (int) (100.0 * offset / (float) (range - extent));

                if (percentage > 10) {
                    // show the gotop fab
                    if (goTopButton.getVisibility() == View.GONE) {
                        goTopButton.show();
                    }
                } else {
                    // hide the gotop fab
                    if (goTopButton.getVisibility() == View.VISIBLE) {
                        goTopButton.hide();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // The tip chip shows the active filter; tapping it clears both the hashtag and the
        // category filter and reloads, unless a reload is already being started.
        if (filterTipsButton != null) {
            filterTipsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Click to unfilter and refresh list
                    hashtagFilter = "";
                    filterMode = "10";
                    if (refreshInProgress == false) {
                        loadPosts(false, "");
                    }
                }
            });
        }

        // Offers the category filters as a single-choice list while online; choosing an item
        // stores its code in filterMode and reloads.
        if (filterButton != null) {

            filterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view2) {
                    if (AppUtils.isNetworkAvailable(context)) {

                        String[] wallitems = getResources().getStringArray(R.array.wallspinitems_en);
                        if (AppConfig.languageCode.equals("en")) {
                            wallitems = getResources().getStringArray(R.array.wallspinitems_en);
                        }
                        if (AppConfig.languageCode.equals("gr")) {
                            wallitems = getResources().getStringArray(R.array.wallspinitems_gr);
                        }

                        AlertDialog.Builder builder;
                        if (AppConfig.nightMode == true) {
                            builder = new AlertDialog.Builder(view2.getContext(), R.style.Darkmodethemestyle);
                        } else {
                            builder = new AlertDialog.Builder(view2.getContext());
                        }
                        builder.setCancelable(true);
                        builder.setTitle("Filter Wall by");

                        // Maps the current code to a list index: "10" to 0, "20" to 1, "30" to 2,
                        // "60" to 3, "40" to 4, "50" to 5 and "70" to 6. The order is not numeric,
                        // and a hashtag filter ("80") shows index 0 as selected.
                        int mItemSelected = 0;
                        if (filterMode.equals("10")) {
                            mItemSelected = 0;
                        }
                        if (filterMode.equals("20")) {
                            mItemSelected = 1;
                        }
                        if (filterMode.equals("30")) {
                            mItemSelected = 2;
                        }
                        if (filterMode.equals("60")) {
                            mItemSelected = 3;
                        }
                        if (filterMode.equals("40")) {
                            mItemSelected = 4;
                        }
                        if (filterMode.equals("50")) {
                            mItemSelected = 5;
                        }
                        if (filterMode.equals("70")) {
                            mItemSelected = 6;
                        }

                        // The index-to-code mapping below must stay the reverse of the mapping
                        // above, or the dialog would preselect the wrong item.
                        builder.setSingleChoiceItems(wallitems, mItemSelected, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    filterMode = "10";
                                }
                                if (item == 1) {
                                    filterMode = "20";
                                }
                                if (item == 2) {
                                    filterMode = "30";
                                }
                                if (item == 3) {
                                    filterMode = "60";
                                }
                                if (item == 4) {
                                    filterMode = "40";
                                }
                                if (item == 5) {
                                    filterMode = "50";
                                }
                                if (item == 6) {
                                    filterMode = "70";
                                }
                                // filterMode changes even when the reload is skipped, so the new
                                // choice is used by whatever load runs next.
                                if (refreshInProgress == false) {
                                    loadPosts(false, "");
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        // The Clear button appears only when a filter other than the default is
                        // selected.
                        if (mItemSelected > 0) {
                            builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    filterMode = "10";
                                    if (refreshInProgress == false) {
                                        loadPosts(false, "");
                                    }
                                }
                            });
                        }

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        AppUtils.showShortToast("Please go online to filter the current Wall posts", context);
                    }
                }
            });

        }

        if (AppConfig.nightMode == true) {
            // On night mode switch the refresh layout color to dark background
            swipeRefresh.setColorSchemeColors(AppConfig.backgroundDarkColor);
        } else {
            // !NightMode(Day time) switch the refresh layout color to brand colors
            swipeRefresh.setColorSchemeColors(AppConfig.primaryColor);
        }
        // Pull-to-refresh keeps the current hashtag filter; marking refreshInProgress first blocks
        // filter clicks from starting a second load.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshInProgress = true;
                loadPosts(false, hashtagFilter);
            }
        });

        // Each icon is mutated before its color filter is set, so the tint does not spread to
        // other users of the same drawable resource; any failure leaves the buttons without icons.
        try {
            replyIcon = ContextCompat.getDrawable(context, R.drawable.ic_reply_white600_18dp);
            verifiedIcon = ContextCompat.getDrawable(context, R.drawable.baseline_verified_user_black_24);

            Drawable wrappedDrawable = ContextCompat.getDrawable(context, R.drawable.newpost7);
            wrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
            newPostButton.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null);

            wrappedDrawable = ContextCompat.getDrawable(context, R.drawable.round_filter_list_black_18);
            wrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(ContextCompat.getColor(context, R.color.subtab2), PorterDuff.Mode.SRC_ATOP);
            filterButton.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null);

            wrappedDrawable = ContextCompat.getDrawable(context, R.drawable.baseline_security_black_18);
            wrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(ContextCompat.getColor(context, R.color.subtab2), PorterDuff.Mode.SRC_ATOP);
            rulesButton.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null);

        } catch (Exception ex) {

        }

        // First load of the feed, with no hashtag and without resetting filterMode.
        loadPosts(false, "");
        updateButtonTexts();
        applyTheme(true);
    }

    /**
     * Implemented by the host activity so that it can refresh its tab counters after each load.
     */
    public interface OnNotifyCountersListener {
        void notifyCountersChanged();
    }

    /**
     * Fails fast when the host does not implement the listener, since onPostExecute calls it after
     * every load.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof OnNotifyCountersListener) {
            counterListener = (OnNotifyCountersListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNotifyCountersListener");
        }
    }

    /**
     * Runs when the fragment becomes the visible page. It shows the welcome dialog once and may
     * trigger reloads; context is null before onCreate and after onDestroy, and then nothing
     * happens.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {

        if (visible) {
            // this fragment is visible

            if (context != null) {

                // This can run before onActivityCreated has read the welcome flag, so the flag is
                // read here too.
                if (welcomeState == -1) {
                    if (prefs != null) {
                        if (prefs.getBoolean("wallwelcome_11", true) == true) {
                            welcomeState = 0;
                        } else {
                            welcomeState = 1;
                        }
                    }
                }

                // Not cancelable; only OK stores the flag, so the dialog comes back on each
                // visibility change until it is acknowledged.
                if (welcomeState == 0) {

                    AlertDialog.Builder builder;
                    if (AppConfig.nightMode == true) {
                        builder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
                    } else {
                        builder = new AlertDialog.Builder(context);
                    }
                    builder.setCancelable(false);
                    if (AppConfig.languageCode.equals("en")) {
                        builder.setMessage(getString(R.string.wallwelcomenew_2));
                    }
                    if (AppConfig.languageCode.equals("gr")) {
                        builder.setMessage(getString(R.string.wallwelcomenew_2gr));
                    }

                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (prefs != null) {
                                        prefs.edit().putBoolean("wallwelcome_11", false).apply();
                                    }
                                    welcomeState = 1;
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                    textView.setTextSize(14);
                }

                // These checks are independent, so one visibility change can start more than one
                // load: a full reload when a load is in progress and the unread count is not "0",
                // and another when the last load found no JSON at all.
                if (isLoading == true && !AppConfig.unreadCountD.equals("0")) {
                    loadPosts(true, "");
                }
                if (postCount == 0) {
                    loadPosts(true, "");
                }
                // A visible offline banner means the last load came from the cache; once the
                // network is back, the feed is reloaded with the current hashtag.
                if (offlineText != null) {
                    if (offlineText.getVisibility() == View.VISIBLE) {
                        if (AppUtils.isNetworkAvailable(context)) {
                            loadPosts(false, hashtagFilter);
                        }
                    }
                }
            }
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Opens the nickname screen for a result; request true adds the "setok" extra.
     */
    private void openNicknameScreen(boolean request) {
        Intent i = new Intent(getActivity(), FragmentWall_Nickname.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (request == true) {
            i.putExtra("setok", "OK");
        }
        getActivity().startActivityForResult(i, AppConfig.delayStep8);
    }

    /**
     * Cancelable prompt shown when posting or replying without a nickname; its positive button
     * opens the nickname screen.
     */
    private void showNicknameDialog() {

        AlertDialog.Builder builder;
        if (AppConfig.nightMode == true) {
            builder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(true);
        builder.setTitle("Wall");
        builder.setMessage("You have to set a nickname before posting on the Wall");

        builder.setPositiveButton("Set nickname", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                openNicknameScreen(false);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown to accounts in the "verified" or "pending_new" state that are not logged in; opens the
     * login screen for a result.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder;
        if (AppConfig.nightMode == true) {
            builder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(true);
        builder.setTitle("Wall");
        builder.setMessage("As a verified user you have to login before posting on the Wall");

        builder.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getActivity(), User_Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getActivity().startActivityForResult(intent, AppConfig.delayStep14);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the nickname, or "Set nickname" when it is empty, and appends the number of waiting
     * items.
     */
    public void updateNicknameButton() {
        if (!AppConfig.userNickname.equals("")) {
            nicknameButton.setText(AppConfig.userNickname);
        } else {
            nicknameButton.setText("Set nickname");
        }
        // friend requests and private messages wait on the profile, which lists the friends and their chats
        int waiting = AppConfig.retryCountA + AppConfig.retryCountB;
        // Example: with a nickname of "nick", retryCountA 2 and retryCountB 1, the label becomes
        // "nick (3)"; at 0 nothing is appended.
        if (waiting > 0) nicknameButton.setText(nicknameButton.getText() + " (" + waiting + ")");
    }

    @Override
    public void onResume() {
        super.onResume();
        // the counts change while the wall is away (the profile resets them)
        if (nicknameButton != null) updateNicknameButton();
    }

    /**
     * Cancels the scroll-back that the next onPostExecute would otherwise perform.
     */
    public void clearPendingScroll() {
        pendingScrollPosition = -1;
    }

    /**
     * Rebuilds feedUrl from the filter state and starts a LoadPostsTask, then updates the activity
     * title for the network state. It always returns true. ignoreLoading forces the default
     * filter, and a non-empty tag switches to hashtag mode.
     */
    public boolean loadPosts(boolean ignoreLoading, String tag) {

        loadComplete = false;
        // A full reload discards any category filter; the hashtag branch below can still override
        // this when a tag is passed.
        if (ignoreLoading == true) {
            refreshInProgress = true;
            filterMode = "10";
        }

        String htparam = "";
        // The hashtag is stored for later refreshes, and "#" is percent-encoded as "%23" so that
        // it is not taken as a URL fragment; for example "#news" is sent as ht=%23news with
        // filter=80.
        if (tag.equals("") == false) {
            hashtagFilter = tag;
            htparam = tag.replace("#", "%23");
            filterMode = "80";
        }

        // Example with the defaults and no tag: the base URL plus
        // "&filter=10&nrot=0&vcode=…&lang=en&ht=", with an empty ht value.
        feedUrl = AppConfig.wallPostsUrl + "&filter=" + filterMode + "&nrot=" + AppConfig.feedFilter +
                "&vcode=" + AppConfig.versionCode + "&lang=" + AppConfig.languageCode + "&ht=" + htparam;

        // No task starts when the fragment is detached or its context was cleared, but the title
        // is still updated below.
        if (isAdded() == true && context != null) {
            // When featureNote is non-empty the task starts at once. Otherwise it starts
            // after 2500 ms, and refreshInProgress stays set until then, so filter clicks in that
            // window do not reload.
            if (AppConfig.featureNote.equals("") == false) {
                loadPostsTask = new LoadPostsTask(context);
                loadPostsTask.execute();
                refreshInProgress = false;
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() == false || context == null) {
                            refreshInProgress = false;
                            return;
                        }
                        loadPostsTask = new LoadPostsTask(context);
                        loadPostsTask.execute();
                        refreshInProgress = false;
                    }
                }, 2500);
            }
        }

        // The title gets an " (offline)" suffix on every call, and AppConfig.enableFeatureCk is set
        // to match, whether or not a task was started.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            AppConfig.enableFeatureCk = false;
            getActivity().setTitle(getResources().getString(R.string.app_name));
        } else {
            AppConfig.enableFeatureCk = true;
            getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        }

        return true;
    }

    /**
     * Fetches the feed off the UI thread and builds the adapter, then attaches it and updates the
     * banner, the filter chip, the counters and the scroll position on the UI thread.
     */
    private class LoadPostsTask extends AsyncTask<Void, Void, WallAdapter> {

        /**
         * Shadows the fragment's context field, so the listener code inside this task names
         * WallFragment.this.context explicitly where it needs the fragment's own field.
         */
        private Context context;
        int listTopPadding = 20;
        int listBottomPadding = 20;

        public LoadPostsTask(Context ctx) {
            this.context = ctx;
        }

        /**
         * Returns null only when no JSON was obtained; otherwise it returns an adapter, possibly
         * for an empty or partial list.
         */
        protected WallAdapter doInBackground(Void... params) {

            // The lists are replaced on each run, so a new load never appends to the posts of an
            // earlier one.
            rowViews = new ArrayList<LinearLayout>();
            posts = new ArrayList<WallPost>();

            JSONObject json = null;
            ApiClient apiCl = new ApiClient();

            try {

                // Reset here and raised below, so onPostExecute reports only errors from this run.
                errorState = 0;

                if (AppUtils.isNetworkAvailable(context)) {
                    json = apiCl.requestUserData(feedUrl, AppConfig.teamCode);
                    // A successful response is cached to a file, so it can be shown later when
                    // offline or when a fetch fails.
                    if (json != null) {
                        apiCl.saveToFile(json.toString(), context, AppConfig.wallPostsCacheFile);
                    } else {
                        // error retrieving data
                        json = apiCl.loadFromFile(context, AppConfig.wallPostsCacheFile);
                        errorState = 2;
                    }
                    offlineMode = 0;
                } else {
                    // loading posts from cache
                    json = apiCl.loadFromFile(context, AppConfig.wallPostsCacheFile);
                    // No network: the cached feed is shown and onPostExecute displays the offline
                    // banner.
                    offlineMode = 1;
                }

            } catch (Exception ex) {

                ex.printStackTrace();
                Log.i("---TAG", ex.toString());

                // Any failure while fetching or reading the cache ends here; json stays as it was,
                // so it may still be null.
                errorState = 1;
            }

            // With no JSON at all, postCount becomes 0, which makes setMenuVisibility reload the
            // next time the page is shown.
            if (json == null) {
                postCount = 0;
                return null;
            }

            try {
                wallPostsJson = json.getJSONArray("wallposts");
                // Counts every entry, including those skipped below, so postCount can be larger
                // than the number of posts shown.
                postCount = wallPostsJson.length();

                // Every key must be present: a missing key throws, which stops the loop, keeps the
                // posts parsed so far and sets errorState to 1.
                for (int i = 0; i < wallPostsJson.length(); i++) {

                    JSONObject pObj = wallPostsJson.getJSONObject(i);
                    String wptype = pObj.getString("wptype");
                    String pid = pObj.getString("id");
                    String title = pObj.getString("t");
                    String text = pObj.getString("c");
                    String date = pObj.getString("date");
                    String np = pObj.getString("np");
                    String bp = pObj.getString("bp");
                    String likes = pObj.getString("likes");
                    String nolikes = pObj.getString("nolikes");
                    String mylike = pObj.getString("mylike");
                    String pop = pObj.getString("pop");
                    String pformat = pObj.getString("type");
                    String img = pObj.getString("img");
                    String furl = pObj.getString("url");
                    String furlt = pObj.getString("urlt");
                    String furltype = pObj.getString("urltype");
                    String pa = pObj.getString("pa");
                    String pstxt = pObj.getString("pstxt");
                    String isalert = pObj.getString("isalert");
                    // Only the first entry is checked, so later alerts do not affect the scroll
                    // target.
                    if (i == 0 && isalert.equals("1")) {
                        alertIndex = 1;
                    }
                    String uname = pObj.getString("uname");
                    String uid = pObj.getString("uid");
                    String mentions = pObj.getString("mentions");
                    String myrep = pObj.getString("myrep");
                    String allowe = pObj.getString("allowe");
                    String allowetime = pObj.getString("allowetime");
                    String edited = pObj.getString("edited");
                    String mystar = pObj.getString("mystar");
                    String mystarclr = pObj.getString("mystarclr");
                    String isver = pObj.getString("isver");
                    String vericlr = pObj.getString("vericlr");
                    JSONArray replies = pObj.getJSONArray("sub");

                    // Only type "1" and type "4" entries become posts; any other wptype is
                    // dropped.
                    if (wptype.equals("1")) {
                        posts.add(new WallPost(1, uid, uname, mentions,
                                title, text, pid, date, replies, np, bp, likes, nolikes, mylike, pop, pformat,
                                img, furl, furlt, furltype, pa, 0, null, isalert, myrep, allowe, allowetime, edited, mystar, mystarclr, isver, vericlr, pstxt));
                    } else {
                        // Type "4" posts are kept only when responseCache was loaded and does not
                        // contain their id; with a null cache they are dropped too.
                        if (wptype.equals("4") && AppConfig.responseCache != null) {
                            // Skip type 4 posts whose ids are in the response cache
                            if (AppConfig.responseCache.containsKey(pid) == false) {
                                posts.add(new WallPost(4, uid, uname, mentions,
                                        title, text, pid, date, replies, np, bp, likes, nolikes, mylike, pop, pformat,
                                        img, furl, furlt, furltype, pa, 0, null, isalert, myrep, allowe, allowetime, edited, mystar, mystarclr, isver, vericlr, pstxt));
                            }
                        }
                    }
                }

            } catch (JSONException je) {

                je.printStackTrace();
                errorState = 1;
            }

            // Built even after a parse error, so the list shows whatever was parsed before the
            // failure.
            WallAdapter wpadapter = new WallAdapter(posts, verifiedIcon);

            return wpadapter;
        }

        /**
         * Runs on the UI thread before the fetch: it hides the offline banner and the
         * scroll-to-top button, marks the load as running and turns the spinner on.
         */
        @Override
        protected void onPreExecute() {
            offlineMode = 0;
            offlineText.setVisibility(View.GONE);
            goTopButton.hide();

            loadComplete = false;
            isLoading = true;
            // The spinner change is posted to the view's queue instead of being called directly.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });

            try {

                listTopPadding = AppUtils.dpToPx(5, context);
                listBottomPadding = AppUtils.dpToPx(34, context);

            } catch (Exception ex) {

            }

            pageIndex = 0;
            visibleThreshold = 3;
        }

        /**
         * Attaches the adapter and its callbacks, then updates the offline banner, the last-update
         * date, the error toasts, the counters, the spinner, the scroll position and the filter
         * chip, in that order.
         */
        @Override
        protected void onPostExecute(WallAdapter adapter) {

            loadPostsTask = null;
            // Records the time at which this load finished.
            AppConfig.cacheExpiryMs = System.currentTimeMillis();
            try {

                if (adapter != null) {

                    // Editing needs a login only for verified accounts; otherwise it remembers the
                    // position for the scroll-back and opens the edit screen for pid.
                    adapter.setEditListener(new WallAdapter.EditListener() {
                        @Override
                        public void onEdit(String pid, int position) {

                            if (AppConfig.guestUserName.equals("verified") && (AppConfig.isLoggedIn == false)) {

                                AppUtils.showShortToast("Please sign in to edit your post", WallFragment.this.context);

                            } else {

                                pendingScrollPosition = position;
                                AppConfig.enableFeatureCl = false;
                                Intent i = new Intent(getActivity(), FragmentWall_Editpost.class);
                                i.putExtra("pid", pid);
                                getActivity().startActivityForResult(i, AppConfig.delayStep7);
                            }
                        }
                    });

                    // Same account, nickname and consent gate as a new post, except that the
                    // network is checked before the nickname here.
                    adapter.setReplyListener(new WallAdapter.ReplyListener() {
                        @Override
                        public void onReply(String pid, int position) {

                            if (AppConfig.guestUserName.equals("verified") || AppConfig.guestUserName.equals("deleted") || AppConfig.guestUserName.equals("pending_new")) {

                                if (AppConfig.guestUserName.equals("verified") || AppConfig.guestUserName.equals("pending_new")) {
                                    if (AppConfig.isLoggedIn == false) {
                                        showLoginDialog();
                                        return;
                                    }
                                }
                                if (AppConfig.guestUserName.equals("deleted")) {
                                    AppUtils.showShortToast("Cannot post using a deleted account", WallFragment.this.context);
                                    return;
                                }
                            }
                            if (AppUtils.isNetworkAvailable(WallFragment.this.context)) {

                                if (AppConfig.userNickname.equals("")) {
                                    showNicknameDialog();
                                    return;
                                }
                                // Ask for consent to the posting terms first
                                if (checkTermsConsent(2, position, pid) == false) {
                                    return;
                                }
                                // Reached only when consent already exists; on a first-time
                                // consent the dialog itself records the position and opens the
                                // reply screen.
                                pendingScrollPosition = position;
                                AppConfig.enableFeatureCl = false;
                                Intent i = new Intent(getActivity(), FragmentWall_Reply.class);
                                i.putExtra("pid", pid);
                                getActivity().startActivityForResult(i, AppConfig.delayStep7);
                            } else {
                                AppUtils.showShortToast("Please go online to be able to reply", WallFragment.this.context);
                            }
                        }
                    });

                    // Asks for confirmation before sending the report in the background.
                    adapter.setReportListener(new WallAdapter.ReportListener() {
                        @Override
                        public void onReport(String pid) {

                            confirmReport(pid);
                        }
                    });

                    // Scrolls so that the item after the given position starts at the list's
                    // bottom edge, which leaves the given item at the bottom of the visible area.
                    adapter.setItemActionListener(new WallAdapter.ItemActionListener() {

                        @Override
                        public void onAction(int position) {
                            // Scroll to the item after the given position
                            try {
                                layoutManager.scrollToPositionWithOffset(position + 1, layoutManager.getHeight());
                            } catch (Exception ex) {

                            }
                        }
                    });

                    // filterMode is set even when refreshInProgress blocks the reload, so the next
                    // load uses hashtag mode.
                    adapter.setHashtagListener(new WallAdapter.HashtagListener() {

                        @Override
                        public void onHashtag(String tag) {
                            // reload posts filtering by hashtag

                            filterMode = "80";
                            if (refreshInProgress == false) {
                                loadPosts(false, tag);
                            }
                        }
                    });

                    wallList.setAdapter(adapter);

                    new AdLoader2(adapter);
                }

                // Also reached when the adapter is null, so loadComplete only means that no
                // exception occurred here.
                loadComplete = true;

            } catch (Exception ex) {
                Log.d("ddd", ex.toString());
            }

            // The banner shows the time of the last successful online load, or just "Offline mode"
            // when none was recorded.
            if (offlineMode == 1) {
                // set the subheader to inform offline mode
                try {
                    String rdate = prefs.getString("walllastdate", "");
                    offlineText.setVisibility(View.VISIBLE);
                    if (rdate.equals("")) {
                        offlineText.setText("Offline mode");
                    } else {
                        final String ostring = "Offline mode, last updated: " + rdate;
                        offlineText.setText(ostring);
                    }
                } catch (Exception ex) {
                    offlineText.setVisibility(View.GONE);
                }
            } else {
                // store the date of the last update
                try {
                    // The date is stored whenever offlineMode is 0, which includes a run where the
                    // fetch failed and the cache was shown (errorState 2).
                    offlineText.setVisibility(View.GONE);
                    String fmt = "dd MMM yyyy HH:mm";
                    SimpleDateFormat sdf = new SimpleDateFormat(fmt);
                    String sdate = sdf.format(new Date());
                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putString("walllastdate", sdate);
                    edt.apply();

                } catch (Exception ex) {
                    offlineText.setVisibility(View.GONE);
                }
            }

            // At most one toast appears, since errorState holds a single value.
            if (errorState == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (errorState == 2) {
                AppUtils.showShortToast("Error retrieving wall posts. Check your internet connection and click refresh to try again", context);
            }

            // Update tab counters in activity
            try {
                // Any exception from the host callback is swallowed so that the rest of this
                // method still runs.
                counterListener.notifyCountersChanged();
            } catch (Exception ex) {

            }

            // The spinner is switched off through the view's queue, in the same way it was
            // switched on.
            isLoading = false;
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });

            // After a 1000 ms delay, the list scrolls back to the post that was replied to or
            // edited (feedFilter "0") or just past the alert position (other values); either way
            // the pending position is then cleared.
            if (pendingScrollPosition > -1) {
                if (AppConfig.feedFilter.equals("0")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                layoutManager.scrollToPositionWithOffset(pendingScrollPosition + 1, layoutManager.getHeight());
                            } catch (Exception ex) {

                            }
                            pendingScrollPosition = -1;
                        }
                    }, 1000);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                layoutManager.scrollToPositionWithOffset(alertIndex + 1, layoutManager.getHeight());
                            } catch (Exception ex) {

                            }
                            pendingScrollPosition = -1;
                        }
                    }, 1000);
                }
            }

            // Each code shows its own localized tip on the chip and clears hashtagFilter; "10"
            // hides the chip, and "80" shows the hashtag itself. The codes 20, 30, 40, 50, 60 and
            // 70 match the filter dialog items.
            if (filterMode.equals("10")) {
                filterTipsButton.setText("");
                filterTipsButton.setVisibility(View.GONE);
                filterTipsLayout.setVisibility(View.GONE);
                hashtagFilter = "";
            }
            if (filterMode.equals("20")) {
                if (AppConfig.languageCode.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview20_en));
                }
                if (AppConfig.languageCode.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview20_gr));
                }

                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
                hashtagFilter = "";
            }
            if (filterMode.equals("30")) {
                if (AppConfig.languageCode.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview30_en));
                }
                if (AppConfig.languageCode.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview30_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
                hashtagFilter = "";
            }
            if (filterMode.equals("40")) {
                if (AppConfig.languageCode.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview40_en));
                }
                if (AppConfig.languageCode.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview40_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
                hashtagFilter = "";
            }
            if (filterMode.equals("50")) {
                if (AppConfig.languageCode.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview50_en));
                }
                if (AppConfig.languageCode.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview50_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
                hashtagFilter = "";
            }
            if (filterMode.equals("60")) {
                if (AppConfig.languageCode.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview60_en));
                }
                if (AppConfig.languageCode.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview60_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
                hashtagFilter = "";
            }
            if (filterMode.equals("70")) {
                if (AppConfig.languageCode.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview70_en));
                }
                if (AppConfig.languageCode.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview70_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
                hashtagFilter = "";
            }
            // The hashtag is shown as it is, in every language, and hashtagFilter is kept so that
            // refreshes stay filtered.
            if (filterMode.equals("80")) {
                if (AppConfig.languageCode.equals("en")) {
                    filterTipsButton.setText(hashtagFilter);
                }
                if (AppConfig.languageCode.equals("gr")) {
                    filterTipsButton.setText(hashtagFilter);
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Confirms the report of post pid; only the Report button starts the request.
     */
    void confirmReport(final String pid) {
        AlertDialog.Builder builder;
        if (AppConfig.nightMode == true) {
            builder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage("Report this post and its content as abusive or inappropriate?");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                new ReportTask(getActivity()).execute(pid);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Written by ReportTask on its background thread and read afterwards in showResult.
     */
    private String reportResult;

    /**
     * Sends a report for one post while a progress dialog blocks the screen. On success the server
     * message is shown through showResult; on failure the task cancels itself, so onCancelled runs
     * instead of onPostExecute.
     */
    private class ReportTask extends AsyncTask<String, Integer, String> {
        private Context context;
        ProgressDialog progressDialog;

        /**
         * The progress dialog is created here with the activity context and shown in onPreExecute.
         */
        public ReportTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }


        /**
         * The response goes into the reportResult field, so the return value is always null.
         */
        @Override
        protected String doInBackground(String... params) {

            postReport(params[0]);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {

            showResult(result);
        }


        /**
         * Dismisses the progress dialog and shows the message part of reportResult; the resultCode
         * parameter is not used. The server text is read as "code|message", and both the
         * "report_ok" branch and the other branch show the second part.
         */
        protected void showResult(String resultCode) {
            // Hide the progress dialog and show the server message
            String resx;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String[] split = reportResult.split("[|]");
            if (split[0].equals("report_ok")) {
                resx = split[1];
                AppUtils.showShortToast(resx, context);
            } else {
                resx = split[1];
                AppUtils.showShortToast(resx, context);
            }
        }

        /**
         * After cancel(true) in postReport, AsyncTask calls this instead of onPostExecute, so the
         * failure case gets its own toast.
         */
        @Override
        protected void onCancelled() {
            // Hide the progress dialog and report the network error
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again.", context);
        }

        /**
         * Sends pid, the user id, the API key, the platform and the hashed device id as a
         * form-encoded POST body, with the team code in a request header.
         */
        public void postReport(String pid) {

            HttpURLConnection connection = null;

            try {

                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("pid", pid);
                builder.appendQueryParameter("uid", AppConfig.userId);
                builder.appendQueryParameter("key", AppConfig.apiKey);
                builder.appendQueryParameter("os", "android");
                builder.appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                // The encoded query is already percent-encoded ASCII, so the byte count used below
                // matches the bytes written.
                String query = builder.build().getEncodedQuery();
                URL url = new URL(AppConfig.wallReportUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Allows up to 14 seconds to connect and 10 seconds to wait for data.
                connection.setConnectTimeout(14000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // Fixed-length streaming sends the body with a Content-Length header and without
                // buffering the whole body.
                connection.setFixedLengthStreamingMode(query.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream responseStream = new BufferedInputStream(connection.getInputStream());
                // On success the method returns here, skipping the error path below; the finally
                // block still disconnects.
                reportResult = HttpUtil.readStream(responseStream);
                return;
            } catch (MalformedURLException urlEx) {

            } catch (SocketTimeoutException stEx) {

            } catch (IOException ioEx) {

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only after a malformed URL, a timeout or another I/O error; cancelling here
            // makes AsyncTask call onCancelled after the background step.
            reportResult = "report_error";
            cancel(true);
        }
    }

    /**
     * Cancels a load task that is still running and clears the context. A load still waiting in
     * loadPosts' delayed Runnable is not cancelled here; it sees the null context and returns
     * without starting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Cancel the running posts loading task
            if (loadPostsTask != null && loadPostsTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadPostsTask.cancel(true);
            }

            loadPostsTask = null;
            // Clearing the context is what makes that delayed Runnable skip its task and makes
            // setMenuVisibility do nothing from now on.
            context = null;
        } catch (Exception ex) {

        }
    }
}
