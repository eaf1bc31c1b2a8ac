/*
 * A screen for building a team lineup: the user picks a formation, taps positions on a LineupView
 * and fills each one from a player list, then saves or cancels. LoadPlayersTask builds that list
 * off the UI thread, either from the network or from a cached file, and hands it to the activity's
 * players field once loading ends. showPlayerDialog reads that shared list and marks each player
 * already placed. It then enforces the goalkeeper rule before writing the choice back to the view.
 * Saving returns a file path from the view to the caller as an activity result.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineupBuild extends AppCompatActivity {

    Button formationButton;
    Button deleteButton;
    Button saveButton;
    Button closeButton;
    LineupView lineupView;
    TextView title1;
    TextView title2;
    LinearLayout bottomLayout;
    View bottomViewBar;
    LinearLayout actionsLayout;
    /**
     * Looked up lazily by loadAd; it stays null when the layout has no view with that id.
     */
    GoAheadAdBPlacement adPlacement;


    //player stats to be loaded
    private LoadPlayersTask loadTask;
    /**
     * Built once, when the activity object is created, from whatever AppConfig holds at that
     * moment; later changes to those settings do not alter the URL.
     */
    private String loadUrl = AppConfig.playerStatsUrl + "&lang=" + AppConfig.languageCode + "&vcode="+AppConfig.versionCode+"&getfor=lineupb";
    /**
     * Filled on the background thread from the "playerstats" array of the loaded JSON.
     */
    JSONArray playerStats = null;
    /**
     * Null until the load task finishes, then a list, possibly empty; showPlayerDialog treats null
     * (still loading) and empty (nothing loaded) differently.
     */
    ArrayList<LineupItem> players = null;
    /**
     * 0 means loaded normally or read from cache while offline, 1 means an exception during the
     * request, and 2 means the server gave nothing so the cache was used; showLoadError reads it.
     */
    private int loadStatus = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lineup_build);
        // The up arrow this enables is handled in onOptionsItemSelected, which just finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (AppConfig.nightMode) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppConfig.backgroundDarkColor));
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(AppConfig.backgroundDarkColor);
            }
        }

         formationButton = (Button)findViewById(R.id.btnlineupformation);
         deleteButton = (Button)findViewById(R.id.btnlineupdelete);
         saveButton = (Button)findViewById(R.id.btnlineupsave);
         closeButton = (Button)findViewById(R.id.btnlineupclose);
         lineupView = (LineupView) findViewById(R.id.lineupview);
         title1 = (TextView)findViewById(R.id.lineuptitle1);
         title2 = (TextView)findViewById(R.id.lineuptitle2);
         bottomLayout = (LinearLayout)findViewById(R.id.bottomlayout);
         actionsLayout = (LinearLayout)findViewById(R.id.actionslayout);
         bottomViewBar = findViewById(R.id.bottomviewbar);

        AppConfig.enableFeatureCi = true;



        formationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFormationDialog();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lineupView.resetFormation();
                // The label is written by hand here rather than read back from the view, so it
                // must be kept in step with what resetFormation sets.
                formationButton.setText("Formation: 4-4-2");
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result of "0" is treated as an incomplete lineup and keeps the screen open;
                // any other string is returned to the caller under the "lineuppath" extra.
                String path = lineupView.captureToFile();
                if (path.equals("0")) {
                    AppUtils.showShortToast("Please fill all positions with players",view.getContext());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("lineuppath", path);
                    setResult(RESULT_OK, intent);
                    finish();}
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing returns RESULT_CANCELED with no data, so the caller gets no path.
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        // The view reports the tapped position index together with every slot, which the dialog
        // needs to mark players already placed.
        lineupView.setOnPlayerTapped(new LineupView.OnPlayerTappedListener() {
            @Override
            public void onPlayerTapped(int id, ArrayList<LineupSlot> slots) {
                showPlayerDialog(id, slots);
            }
        });

        // Started here and not awaited, so the player dialog can be opened before the list exists;
        // showPlayerDialog handles that case.
        loadTask = new LoadPlayersTask(this);
        loadTask.execute();

        loadAd();

        // Recolouring runs after all views are bound; in day mode the layout's own colours are
        // left untouched.
        if (AppConfig.nightMode) {
            actionsLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            bottomLayout.setBackgroundColor(AppConfig.backgroundDarkColor);
            bottomViewBar.setBackgroundColor(AppConfig.backgroundDarkColor);
            title1.setBackgroundColor(AppConfig.cardBackgroundColor);
            title1.setTextColor(Color.WHITE);
            title2.setBackgroundColor(AppConfig.cardBackgroundColor);
            title2.setTextColor(Color.LTGRAY);
            formationButton.setTextColor(Color.LTGRAY);
            deleteButton.setTextColor(Color.LTGRAY);
            Drawable drawable  = ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_down_18dpwhite);
            formationButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }


    /**
     * Opens a picker for position playerid, listing every loaded item with the ones already placed
     * in slots flagged as in use. Choosing a valid player calls lineupView.setplayer and closes
     * the dialog; invalid choices only show a toast and leave the dialog open.
     */
    void showPlayerDialog(final int playerid, final ArrayList<LineupSlot> slots) {

        if (players != null) {

            // An empty list, which is what a failed load leaves, shows nothing at all.
            if (players.size() > 0) {
                AlertDialog.Builder builder = null;
                if (AppConfig.nightMode) {
                    builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                final View dialogView = LayoutInflater.from(this).inflate(R.layout.players_dialog, null);
                if (AppConfig.nightMode) {
                    dialogView.setBackgroundColor(AppConfig.cardBackgroundColor);
                }
                builder.setView(dialogView);
                builder.setTitle("Select a player");

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                // The dialog is created before the touch listener is added so the click handler
                // can capture it and dismiss it.
                final AlertDialog dialog = builder.create();

                final RecyclerView playersList = (RecyclerView)dialogView.findViewById(R.id.rv_players_list);
                if (AppConfig.nightMode) {
                    playersList.setBackgroundColor(AppConfig.cardBackgroundColor);
                }
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                playersList.setLayoutManager(layoutManager);
                playersList.setHasFixedSize(true);



                // The LineupItem objects persist between dialogs, so every flag is cleared first;
                // otherwise a player removed from the lineup would stay marked as in use.
                for (int i = 0; i < players.size(); i++) {
                    players.get(i).inUse = "0";
                }

                //mark players already in the lineup as in use
                for (int i = 0; i < slots.size(); i++) {
                    if (slots.get(i).filled) {
                        for (int k = 0; k < players.size(); k++) {
                            if (slots.get(i).playerId.equals(players.get(k).playerId)) {
                                players.get(k).inUse = "1";
                                break;
                            }
                        }
                    }
                }


                PlayerListAdapter adapter = new PlayerListAdapter(players);
                playersList.setAdapter(adapter);

                // Checks run in a fixed order: label rows are ignored, then any non-empty status
                // blocks the pick, then an in-use player is refused, and only then is the
                // goalkeeper rule applied.
                playersList.addOnItemTouchListener(new RecyclerItemTouchListener(this, playersList, new RecyclerItemTouchListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View child, int position) {
                        PlayerListAdapter adapter = (PlayerListAdapter)playersList.getAdapter();
                        if (adapter != null) {
                            LineupItem item = adapter.getItem(position);
                            if (item.type.equals("label")) {
                                return;
                            }
                            if (!item.status.equals("")) {
                                AppUtils.showShortToast("Cannot add a player with status: " + item.status, LineupBuild.this);
                                return;
                            }
                            if (item.inUse.equals("1")){
                                AppUtils.showShortToast("Player in use", LineupBuild.this);
                            } else {
                                // Position 0 accepts only items whose playerInfo contains "GK"
                                // anywhere, and every other position rejects them, so a goalkeeper
                                // can never sit outside the first slot.
                                if (playerid == 0) {
                                    //only goalkeepers may fill the first position
                                    if (item.playerInfo.contains("GK")) {
                                        lineupView.setplayer(playerid, item.playerName, item.playerId, item.playerInfo);
                                        dialog.dismiss();
                                    } else {
                                        AppUtils.showShortToast("You can only use Goalkeepers in this position", LineupBuild.this);
                                    }
                                } else {
                                    if (item.playerInfo.contains("GK")) {
                                        AppUtils.showShortToast("You cannot use a Goalkeeper in this position", LineupBuild.this);
                                    } else {
                                        lineupView.setplayer(playerid, item.playerName, item.playerId, item.playerInfo);
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }

                    }

                    @Override
                    public void onItemLongPress(View child, int position) {
                    }
                }));
                dialog.show();
            }
        } else {
            // Reached only while players is still null, that is, before the load task has
            // finished.
            AppUtils.showShortToast("Loading the players, please try again...", this);
        }
    }


    private void showFormationDialog() {
        // The chosen text is passed unchanged to setFormation and also shown on the button, so
        // each entry must be a formation string the view accepts.
        final CharSequence[] formations = {"4-4-2", "4-3-3", "4-5-1", "4-2-3-1", "3-5-2", "4-1-2-3", "4-1-3-2", "4-1-4-1",
                "4-2-1-3", "4-2-4", "4-3-2-1", "4-4-1-1", "3-4-3", "3-4-2-1", "3-5-1-1", "5-3-2", "5-4-1", "3-6-1", "2-3-5"};

        AlertDialog.Builder builder = null;
            if (AppConfig.nightMode) {
                builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Select formation");
            builder.setItems(formations, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    // item is the index of the tapped entry in the formations array.
                    lineupView.setFormation(formations[item].toString());
                    formationButton.setText("Formation: " + formations[item].toString());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            AlertDialog alert = builder.create();

            alert.show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Cancelling a running task stops its result from being delivered to a destroyed
            // activity, because a cancelled AsyncTask does not run onPostExecute. Any exception
            // here is swallowed so teardown always completes.
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        } catch (Exception e) {
        }
    }

    /**
     * Returns true for every item, including ones it does not handle, so no other handler sees
     * them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    private void loadAd() {
        // An empty ad unit id turns the banner off entirely.
        if (!AppConfig.bannerAdUnitId.equals("")) {
            if (adPlacement == null) {
                adPlacement = (GoAheadAdBPlacement) findViewById(R.id.adplacementboxview);
            }
            if (adPlacement != null) {
                adPlacement.loadPlacement(AppConfig.bannerAdUnitId, AppConfig.appType, "lineup");
            }
        }
    }

    //player stats to be loaded
    private class LoadPlayersTask extends AsyncTask<Void, Void, Void> {
        /**
         * The activity itself, used for the network check, the cache file and the error toasts.
         */
        private Context context;
        /**
         * Filled only on the background thread and published in onPostExecute, so the UI thread
         * never sees a partly built list.
         */
        private ArrayList<LineupItem> loadedPlayers;
        public LoadPlayersTask(Context context) {
            this.context = context;
        }
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(Void result) {
            // players becomes non-null here even when loading failed, so from now on the loading
            // toast no longer appears.
            players = loadedPlayers;
            showLoadError(result);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            return loadPlayers(arg0);
        }
        protected Void loadPlayers(Void... arg0) {
            // The list is built here and handed to the activity on the UI thread once loading
            // ends; until then the player dialog shows the loading toast, and an empty list makes
            // it do nothing.
            loadedPlayers = new ArrayList<LineupItem>();

            JSONObject object = null;
            ApiClient apiclient = new ApiClient();
            try {
                // There are three outcomes. When online with a response, the cache is refreshed
                // and the status stays 0. When online with no response, the cache is read and the
                // status becomes 2. When offline, the cache is read silently with the status still
                // 0.
                loadStatus = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    object = apiclient.requestUserData(loadUrl, AppConfig.teamCode);
                    if (object != null) {
                        apiclient.saveToFile(object.toString(), context, AppConfig.playerStatsCacheFile);
                    } else {
                        object= apiclient.loadFromFile(context, AppConfig.playerStatsCacheFile);
                        loadStatus = 2;
                    }
                } else {
                    object= apiclient.loadFromFile(context, AppConfig.playerStatsCacheFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                // The object may still be null here, in which case the empty list is kept.
                loadStatus = 1;
            }
            // No data from either source leaves loadedPlayers empty but non-null.
            if (object == null) {
                return null;
            }

            try {
                // A missing "playerstats" key leaves the list empty; a bad entry later in the loop
                // ends it, keeping only the entries added before it.
                playerStats = object.getJSONArray("playerstats");

                for (int i = 0; i < playerStats.length(); i++) {
                    JSONObject jsonObject = playerStats.getJSONObject(i);

                    // Every key is read with getString, so an entry lacking any one of these keys
                    // throws and stops the loop. Local names do not match their keys, for example
                    // age holds "pinfo" and team holds "age".
                    String type = jsonObject.getString("type");
                    String name = jsonObject.getString("pname");
                    String id = jsonObject.getString("id");
                    String pflag = jsonObject.getString("pface");
                    String age = jsonObject.getString("pinfo");
                    String avar = jsonObject.getString("sf");
                    String matches = jsonObject.getString("injured");
                    String goals = jsonObject.getString("goals");
                    String assists = jsonObject.getString("ycards");
                    String chances = jsonObject.getString("rcards");
                    String opportunities = jsonObject.getString("appearances");
                    String minutes = jsonObject.getString("minsplayed");
                    String shots = jsonObject.getString("mnm");
                    String shotsOnTarget = jsonObject.getString("notes");
                    jsonObject.getString("extra");
                    String rating = jsonObject.getString("rlavg");
                    String team = jsonObject.getString("age");
                    String status = jsonObject.getString("pstatus");
                    String scolor = jsonObject.getString("pscolor");
                    String likes = jsonObject.getString("likes");
                    String nolikes = jsonObject.getString("nolikes");
                    String mylike = jsonObject.getString("mylike");
                    String value = jsonObject.getString("moneyvalue");
                    String pcdata = jsonObject.getString("pcflag");
                    String pteamdata = jsonObject.getString("pcountry");
                    String captain = jsonObject.getString("iscaptain");


                    // Entries whose type is neither "player" nor "label" are dropped. Coach
                    // entries, recognised by the name "Coach", a second fixed name, or a pinfo of
                    // "Coach", are dropped as well.
                    if ((!type.equals("player") && !type.equals("label")) || name.equals("Coach") || name.equals("\u03a0\u03c1\u03bf\u03c0\u03bf\u03bd\u03b7\u03c4\u03ae\u03c2") || age.equals("Coach")) {continue;}


                    // These fields are not present in the feed, so fixed defaults are passed in
                    // their place.
                    String bolden = "0";
                    String short_name = "";

                    String liveroid = "";
                    String tbr = "";
                    String position = "";

                            // The playerInfo argument is the "pinfo" and "age" values joined with
                            // no separator; this combined string is what the goalkeeper check
                            // searches for "GK".
                            loadedPlayers.add(new LineupItem(1, type, id, name, short_name, position, pflag, age + team, avar, rating, tbr, matches, goals, assists, chances, opportunities, minutes, shots, shotsOnTarget,
                                    bolden, liveroid, status, scolor, likes, nolikes, mylike, value, pcdata, pteamdata, captain));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
        /**
         * Only statuses 1 and 2 produce a toast, so a silent cache read while offline shows
         * nothing.
         */
        protected void showLoadError(Void result) {
            if (loadStatus == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (loadStatus == 2) {
                AppUtils.showShortToast("Error retrieving team data. Check your internet connection and click refresh to try again", context);
            }
        }
    }



}
