/*
 * Shows a narrowed, dialog-like window where the user picks which news sources to follow. On
 * create it starts LoadSourcesTask, which fetches the source list, or reads the cached copy when
 * offline. It records each source's checked flag in AppConfig.tempValues and builds an
 * ItemListAdapter. onSourcesLoaded copies those flags into AppConfig.sharedCache, and the row
 * checkboxes and the select-all and deselect-all buttons edit that copy. Save needs network and at
 * least three "1" entries; it persists sharedCache, copies it back into tempValues and posts the
 * selected keys through SaveSourcesTask, and only a "saved_ok" reply ends the activity with
 * RESULT_OK.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinksSources extends AppCompatActivity  {

    /**
     * Response body of the save POST, compared with "saved_ok" in onSaveFinished.
     */
    String saveResult = "";
    private String saveUrl = AppConfig.baseUrl + "mobile_json_user_save_sources.aspx";
    /**
     * 0 after a clean load; LoadSourcesTask sets it to 1 when fetching or reading the cache
     * throws, and onSourcesLoaded then shows the error toast.
     */
    private int loadStatus = 0;
    Button cancelButton;
    Button saveButton;
    Button suggestButton;
    Button selectAllButton;
    Button deselectAllButton;
    LinearLayout rootLayout;
    TextView dialogTitle;
    TextView titleView;
    ProgressBar progressBar;
    Context context;
    private RecyclerView recyclerView;
    /**
     * This initial URL has no uid; onCreate rebuilds it with the encoded user id before the load
     * task starts.
     */
    private String sourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key="
            + AppConfig.apiKey
            + "&lang=" + AppConfig.languageCode;
    /**
     * Assigned on the load task's background thread while parsing the response.
     */
    JSONArray sourcesArray = null;
    private LoadSourcesTask loadTask;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_links_sources);
        context = this;
        try {
            // Despite its name this is the full screen width in pixels; the window takes 80% of it
            // (e.g. 1080 becomes 864), full height, anchored bottom-left. Any exception here
            // leaves the default window size.
            int widthPercent = getResources().getDisplayMetrics().widthPixels;
            double width = widthPercent * .80;
            int macWidth = (int) width;
            int macHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().setLayout(macWidth, macHeight);
            getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT);
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (Exception error) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.activity_links_sources);
        // Working copy of the selection, so checkbox edits leave tempValues untouched until Save;
        // it is replaced again once the load finishes.
        AppConfig.sharedCache = new HashMap<String, String>(AppConfig.tempValues);
        cancelButton = (Button) findViewById(R.id.sourcescancel);
        saveButton = (Button) findViewById(R.id.sourcessave);
        suggestButton = (Button) findViewById(R.id.suggestsource);
        selectAllButton=(Button) findViewById(R.id.btnselectall);
        deselectAllButton=(Button) findViewById(R.id.btndeselectall);
        dialogTitle = (TextView) findViewById(R.id.sourcesdialogtitle);
        titleView = (TextView)findViewById(R.id.thetitle);
        progressBar = (ProgressBar) findViewById(R.id.rvlspgbar);
        // Save starts disabled and dimmed until the user changes something; setAlpha exists only
        // from API 11, hence the version checks here and below.
        saveButton.setEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            saveButton.setAlpha(.4f);
        }
        // Cancel button closes the dialog
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Marks every known source as "1"; putting on existing keys while iterating keySet changes
        // no structure, so the loop does not throw ConcurrentModificationException.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.sharedCache!= null) {
                    for (String key : AppConfig.sharedCache.keySet()) {
                        AppConfig.sharedCache.put(key, "1");
                    }
                    // The adapter is null until onSourcesLoaded attaches it, so pressing this
                    // before loading finishes only updates the map.
                    if (recyclerView.getAdapter() != null)
                        recyclerView.getAdapter().notifyDataSetChanged();
                    saveButton.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= 11) {
                        saveButton.setAlpha(1.0f);
                    }
                }
            }
        });

        // Marks every source as "0"; saving straight after this is refused by the minimum-of-three
        // check.
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.sharedCache!= null) {
                    for (String key : AppConfig.sharedCache.keySet()) {
                        AppConfig.sharedCache.put(key, "0");
                    }
                    if (recyclerView.getAdapter() != null)
                        recyclerView.getAdapter().notifyDataSetChanged();
                    saveButton.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= 11) {
                        saveButton.setAlpha(1.0f);
                    }
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // Checked first so nothing is persisted locally when
                                              // the server cannot be reached.
                                              if (!AppUtils.isNetworkAvailable(context)) {
                                                  AppUtils.showAlertDialog("Please go online to save selected news sources", v.getContext(), false);
                                                  return;
                                              }
                                              try {
                                                  if (AppConfig.sharedCache != null) {
                                                      // E.g. two sources checked gives 2, so the alert is
                                                      // shown and nothing is written.
                                                      int settingCount = AppUtils.countEnabled(AppConfig.sharedCache);
                                                      if (settingCount < 3) {
                                                          AppUtils.showAlertDialog("Please select at least 3 links sources", v.getContext(), false);
                                                          return;
                                                      }
                                                      // Order matters: the selection is stored locally,
                                                      // then tempValues takes a copy so the next opening
                                                      // starts from it, then userToken (keys with "1")
                                                      // becomes the sources parameter of the POST.
                                                      AppUtils.saveHashMap(AppConfig.sharedCache, context, AppConfig.userSavedSourcesCacheFile);
                                                      AppConfig.tempValues = new HashMap<String, String>(AppConfig.sharedCache);
                                                      AppConfig.userToken = AppUtils.getKeysForValue(AppConfig.tempValues, "1");
                                                      AppConfig.sessionId = AppUtils.getKeysForValue(AppConfig.tempValues, "0");
                                                      SaveSourcesTask saveTask = new SaveSourcesTask(context, AppConfig.userToken);
                                                      saveTask.execute();
                                                  }
                                              } catch (Exception EX) {
                                              }
                                          }
                                      });
        // Uri.encode escapes the user id so characters such as & or spaces cannot break the query
        // string.
        sourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key="
                + AppConfig.apiKey + "&lang="
                + AppConfig.languageCode + "&uid=" + Uri.encode(AppConfig.userId);
        recyclerView = (RecyclerView) findViewById(R.id.rvls);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Divider style follows night mode, matching the colours set at the end of onCreate.
        if (AppConfig.nightMode == false) {
            recyclerView.addItemDecoration(new LightDividerDecoration(this));
        }
        else
            recyclerView.addItemDecoration(new DarkDividerDecoration(this));
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        // execute runs onPreExecute synchronously on this thread, so the progress bar shows and
        // tempValues exists before onCreate continues.
        loadTask = new LoadSourcesTask(this);
        loadTask.execute();

        // Whenever the end user wishes to suggest a source
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the two feature flags, opens SourceSuggestion and closes this window, so
                // returning from it does not come back here.
                AppConfig.enableFeatureCi = true;
                AppConfig.enableFeatureCl = false;
                Intent i = new Intent(context, SourceSuggestion.class);
                startActivity(i);
                finish();
            }
        });
        // Labels are set after the listeners; night-mode colours below override the layout's text
        // colours.
        localizeLabels();
        if (AppConfig.nightMode) {
            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            suggestButton.setTextColor( Color.WHITE);
            saveButton.setTextColor( Color.WHITE);
            titleView.setTextColor( Color.WHITE);
            dialogTitle.setTextColor( Color.LTGRAY);
            selectAllButton.setTextColor(Color.LTGRAY);
            deselectAllButton.setTextColor(Color.LTGRAY);
            cancelButton.setTextColor( Color.GRAY);
        }
    }

    /**
     * Sets texts only for "en" and "gr"; any other language code keeps the text from the layout.
     */
    private void localizeLabels() {
        if (AppConfig.languageCode.equals("en") ) {
            suggestButton.setText("Suggest");
            cancelButton.setText("Cancel");
            saveButton.setText("Save");
            this.selectAllButton.setText("Select all");
            this.deselectAllButton.setText("Deselect all");
            dialogTitle.setText("Select your preferred news sources");
        }
        if (AppConfig.languageCode.equals("gr")) {
            suggestButton.setText("Εισήγηση");
            cancelButton.setText("Άκυρο");
            saveButton.setText("Αποθήκευση");
            this.selectAllButton.setText("Επιλογή όλων");
            this.deselectAllButton.setText("Αποεπιλογή όλων");
            dialogTitle.setText("Επιλογή πηγών της αρεσκείας σας");
        }
    }

    /**
     * Posts the chosen source ids to the server behind a modal spinner and closes the activity
     * when the server confirms.
     */
    public class SaveSourcesTask extends AsyncTask<Void,Void,Boolean> {
        private Context context;
        ProgressDialog progressDialog;
        private String selectedSources = "";

        public SaveSourcesTask(Context context, String sources) {
            this.context = context;
            this.selectedSources = sources;
            progressDialog = new ProgressDialog(context);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Saving selected sources");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss the spinner while the request is in
            // flight.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean savedOK) {
            onSaveFinished(savedOK);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            HttpURLConnection postURLConnection = null;
            try {
                // Uri.Builder is used only to build a percent-encoded form body of key=value pairs
                // joined by &.
                String sourcesData = new Uri.Builder()
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("sources", selectedSources)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId)
                        .build()
                        .getEncodedQuery();
                URL url = new URL(saveUrl);
                postURLConnection = (HttpURLConnection) url.openConnection();
                // Ten-second limits on connecting and reading; exceeding either raises
                // SocketTimeoutException, handled below.
                postURLConnection.setConnectTimeout(10000);
                postURLConnection.setReadTimeout(10000);
                postURLConnection.setDoOutput(true);
                postURLConnection.setRequestMethod("POST");
                // Team-Selector header carries the team code, as the load request also passes it.
                postURLConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The declared length must equal the bytes written below; the encoded query is
                // ASCII, so its byte count equals its character count.
                postURLConnection.setFixedLengthStreamingMode(sourcesData.getBytes().length);
                postURLConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                final BufferedOutputStream bufferedOutput = new BufferedOutputStream(
                        postURLConnection.getOutputStream());
                bufferedOutput.write(sourcesData.getBytes());
                bufferedOutput.flush();
                bufferedOutput.close();
                final BufferedInputStream bufferedInput = new BufferedInputStream(
                        postURLConnection.getInputStream());
                // The whole reply is read into saveResult for onSaveFinished to check.
                saveResult = HttpUtil.readStream(bufferedInput);
            } catch (final MalformedURLException e) {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so every
                // failure ends in the network-error toast; the true returned afterwards is then
                // ignored.
                cancel(true);
            } catch (final SocketTimeoutException e) {
                cancel(true);
            } catch (final IOException e) {
                cancel(true);
            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (postURLConnection != null) {
                    postURLConnection.disconnect();
                }
            }
            return true;
        }
        protected void onSaveFinished(Boolean savedOK) {
            if (progressDialog != null &&
                    progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Any reply except exactly "saved_ok" keeps the dialog open; the local save done
            // before the POST stays in place.
            if (!saveResult.equals("saved_ok")) {
                AppUtils.showShortToast("Could not save sources, please try again.", getApplicationContext());
                return;
            }
            // The calling screen receives RESULT_OK and the dialog closes only after the server
            // confirms the save.
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null &&
                    progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }
    }

    /**
     * Stops a running load so its callbacks do not touch views of a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
            context = null;
        } catch (Exception error) {
        }
    }

    /**
     * Loads the source list in the background and hands a ready adapter to the UI thread.
     */
    private class LoadSourcesTask extends AsyncTask<Void,Void,ItemListAdapter> {
        private Context context;

        public LoadSourcesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Created here on the UI thread so doInBackground can put entries without a null
            // check.
            if (AppConfig.tempValues == null) {
                AppConfig.tempValues = new HashMap<String, String>();
            }
        }

        @Override
        protected void onPostExecute(ItemListAdapter source) {
            onSourcesLoaded( source);
        }

        @Override
        protected ItemListAdapter doInBackground(Void... params) {
            JSONObject JSON = null;
            List<ListItem> Sources = new ArrayList<ListItem>();
            ApiClient DC = new ApiClient();
            try {
                loadStatus = 0;
                // Online the fresh response is also written to the cache file, which the offline
                // branch reads back later.
                if ( AppUtils.isNetworkAvailable(context)) {
                    JSON = DC.requestUserData(sourcesUrl, AppConfig.teamCode);
                    DC.saveToFile(JSON.toString(), context, AppConfig.userSourcesCacheFile);
                }
                else {
                    JSON = DC.loadFromFile(context, AppConfig.userSourcesCacheFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("TAG", ex.toString());
                loadStatus = 1;
            }
            // No data means no adapter; onSourcesLoaded then only hides the progress bar and shows
            // the toast.
            if (JSON == null) {
                return null;
            }
            try {
                // Expects {"sources":[{"id","source","checked"}]}; both branches below store the
                // server's flag, so it always overwrites the local value. A JSONException stops
                // the loop but keeps the items parsed so far.
                sourcesArray = JSON.getJSONArray("sources");
                for (int i = 0; i < sourcesArray.length(); i++) {
                    JSONObject c = sourcesArray.getJSONObject(i);
                    String id = c.getString("id");
                    String title = c.getString("source");
                    String selectedSource = c.getString("checked");
                    Sources.add(new ListItem(id, title, selectedSource));
                    if ( ! AppConfig.tempValues.containsKey(id)) {
                        AppConfig.tempValues.put(id, selectedSource);
                    } else {
                        AppConfig.tempValues.put(id, selectedSource);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            ItemListAdapter S = new ItemListAdapter(Sources);
            return S;
        }
        /**
         * Runs on the UI thread with the adapter built by doInBackground, or null when nothing
         * could be loaded.
         */
        protected void onSourcesLoaded( ItemListAdapter S) {
            progressBar.setVisibility(View.GONE);
            if (S != null) {
                S.setItemClickListener(new ItemListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(String id, String title) {
                        // Tapping a row rather than its checkbox stores its id and title in
                        // AppConfig and closes with RESULT_OK.
                        AppConfig.lastError = id;
                        AppConfig.lastMessageText = title;
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
                S.setItemCheckListener(new ItemListAdapter.ItemCheckListener() {
                    @Override
                    public void onItemChecked(String id, boolean isChecked) {
                        // Only ids already in sharedCache are updated; an id missing from the
                        // loaded data is ignored and Save stays as it was.
                        if (AppConfig.sharedCache!=null) {
                            if (isChecked) {
                                if (AppConfig.sharedCache.containsKey(id)) {
                                    AppConfig.sharedCache.put(id, "1");
                                    LinksSources.this.saveButton.setEnabled(true);
                                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                                        LinksSources.this.saveButton.setAlpha(1.0f);
                                    }
                                }
                            } else {
                                if (AppConfig.sharedCache.containsKey(id)) {
                                    AppConfig.sharedCache.put(id, "0");
                                    LinksSources.this.saveButton.setEnabled(true);
                                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                                        LinksSources.this.saveButton.setAlpha(1.0f);
                                    }
                                }
                            }
                        }
                    }
                });
                // Rebuilt from the freshly loaded flags, so select-all or deselect-all presses
                // made before loading finished are discarded.
                AppConfig.sharedCache = new HashMap<String, String>(AppConfig.tempValues);
                try {
                    // On first use the loaded selection becomes the saved one and RESULT_OK is set
                    // without posting to the server.
                    if (!context.getFileStreamPath(AppConfig.userSavedSourcesCacheFile).exists()) { // No saved selection yet: store the loaded one
                        AppUtils.saveHashMap(AppConfig.sharedCache, context, AppConfig.userSavedSourcesCacheFile);
                        AppConfig.userToken = AppUtils.getKeysForValue(AppConfig.sharedCache, "1");
                        AppConfig.sessionId = AppUtils.getKeysForValue(AppConfig.sharedCache, "0");
                        setResult(Activity.RESULT_OK);
                    }
                } catch (Exception error) {
                }
                // Attached last, after the listeners and sharedCache are ready.
                recyclerView.setAdapter(S);
            }
            // Shown whether or not an adapter was attached, e.g. when the cached list loaded but
            // the fetch failed.
            if (loadStatus== 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
        }
    }
}
