/*
 * Shows a countdown card for the next game, filled from a JSON feed, with a fallback to a cached
 * copy of that feed. refresh() starts LoadNextGameTask. Its onPreExecute shows the loading layout
 * and stops any running timer. Its doInBackground fetches the JSON or reads the cache file, then
 * copies the values into the shared game fields. Its onPostExecute passes to showResult, which
 * reads those fields on the UI thread and starts a GameCountdown when a full date is known.
 * Attaching to and detaching from the window restarts and cancels that timer, so no timer ticks
 * while the card is off screen.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextGameBox extends LinearLayout {
    private Context context;
    boolean reloading;
    /**
     * Built here and rebuilt on each refresh(), so changes to the AppConfig values are picked up
     * by the next request.
     */
    private String requestUrl = AppConfig.nextGameUrl + "&tzone=" + AppConfig.userAgent + "&vcode=" + AppConfig.versionCode;

    TextView daysView, hoursView, minutesView, dateView, titleView = null, subtitleView = null, matchView, matchInfoView, daysLabel, hoursLabel, minutesLabel, inTextView, preloadView;
    LinearLayout hideLayout, showLayout, masterLayout, hoursLayer, rootLayout;
    ImageButton addToCalendarButton;
    /**
     * The task's background thread writes these fields and showResult reads them afterwards on the
     * UI thread; hasGame "1" is the only value that shows the game layout.
     */
    String hasGame = "0", gameTitle = "", gameTitle2 = "", gameDate = "", gameDate2 = "", gameYear = "0", gameMonth = "0", gameDay = "0", gameHour = "0", gameMinutes = "0";
    String gameType = "", gameTv = "", gameChannel = "";
    JSONArray nextGameArray = null;
    /**
     * Set only by showResult when every date part is present and parses; otherwise null, which
     * also keeps onAttachedToWindow from restarting the timer.
     */
    Countdown gameTime;
    /**
     * At most one timer should tick: onPreExecute, the no-game branch and onDetachedFromWindow
     * cancel it before it can be replaced or left running.
     */
    GameCountdown countdown;
    private int loadError = 0;
    public NextGameBox(Context context) {
        this(context, null);
    }
    public NextGameBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nextgamebox, this, true);
        this.context = context;
        daysView = (TextView)findViewById(R.id.nextgame_days);
        hoursView = (TextView)findViewById(R.id.nextgame_hours);
        minutesView = (TextView)findViewById(R.id.nextgame_minutess);
        dateView = (TextView)findViewById(R.id.nextgame_date);
        matchView = (TextView)findViewById(R.id.nextgame_match);
        matchInfoView = (TextView)findViewById(R.id.nextgame_matchinfo);
        daysLabel = (TextView)findViewById(R.id.nextgame_days_d);
        hoursLabel = (TextView)findViewById(R.id.nextgame_hours_h);
        minutesLabel = (TextView)findViewById(R.id.nextgame_minutess_m);
        inTextView = (TextView)findViewById(R.id.nextgame_intext);
        preloadView = (TextView)findViewById(R.id.nextgamepreload);
        hideLayout = (LinearLayout)findViewById(R.id.nextgamehide);
        showLayout = (LinearLayout)findViewById(R.id.nextgameshow);
        masterLayout = (LinearLayout)findViewById(R.id.masternextlayout);
        hoursLayer = (LinearLayout)findViewById(R.id.nextgame_hourslayer);
        addToCalendarButton = (ImageButton)findViewById(R.id.addtocal);
        // The listener is taken only from a hosting context that implements NextGameListener;
        // otherwise clicks on the root layout do nothing.
        if (context instanceof NextGameBox.NextGameListener) {
            this.listener = (NextGameBox.NextGameListener) context;
        }
        rootLayout = (LinearLayout)findViewById(R.id.nextgamerootlayer);
        if(rootLayout != null)
            rootLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onSectionSelected("matches");
                }
            });
    }
    /**
     * Null unless the hosting context implements the interface, so each use checks for null.
     */
    NextGameBox.NextGameListener listener;
    /**
     * The flag is kept for showResult, which in the no-game case hides the loading layout entirely
     * instead of showing the no-game text on the primary colour.
     */
    public void refresh(final boolean reloading) {
        this.reloading = reloading;
        requestUrl = AppConfig.nextGameUrl + "&tzone=" + AppConfig.userAgent + "&vcode=" + AppConfig.versionCode;
        LoadNextGameTask task = new LoadNextGameTask(context);
        // On API 11 and later the task runs on the thread pool, so it does not wait behind other
        // AsyncTasks on the serial default executor.
        if (Build.VERSION.SDK_INT >= 11)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }
    /**
     * Only sets the button's click handler; the event data is read when the button is tapped, so
     * the latest gameTime and title are used.
     */
    public void addToCalendar(){
        addToCalendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.enableFeatureCi = true;
                try {
                    Calendar cal = Calendar.getInstance();
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    // gameTime is read at tap time; showResult hides the button whenever gameTime
                    // could not be built.
                    intent.putExtra("beginTime", gameTime.targetMillis);
                    intent.putExtra("allDay", false);
                    // The event ends two hours after it starts: 7,200,000 ms = 2 × 3600 × 1000.
                    intent.putExtra("endTime", gameTime.targetMillis+7200000);
                    // Bold tags are removed so the calendar title is plain text.
                    intent.putExtra("title", gameTitle.replace("<b>", "").replace("</b>", ""));
                    intent.putExtra("description", gameType);

                    context.startActivity(intent);
                } catch (Exception ex){
                    Log.d("dsafsdf", ex.toString());
                    AppUtils.showShortToast("Calendar is not available on your device", context);
                }
            }
        });
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both the timer and gameTime must exist: the timer is rebuilt from a freshly computed
        // remaining time, because the old one was cancelled on detach and its remaining count is
        // stale.
        if (countdown != null && gameTime != null) {
            countdown.cancel();
            gameTime.updateRemaining();
            countdown = new GameCountdown(gameTime.getRemainingMillis(), 1000);
            countdown.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (countdown != null) {
            countdown.cancel();
        }
        super.onDetachedFromWindow();
    }

    public class GameCountdown extends CountDownTimer
    {
        public GameCountdown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish()
        {
        }
        @Override
        public void onTick(long millisUntilFinished)
        {
            try {
                // The remaining time is split into whole days, hours and minutes. For example,
                // 3,725,000 ms is 3725 s, which gives 0 d, 1 h and (3725 − 3600) / 60 = 2 m.
                int days = (int) (millisUntilFinished / 1000 / 86400);
                int hours = (int) ((millisUntilFinished / 1000 - (days * 86400)) / 3600);
                int minutes = (int) ((millisUntilFinished / 1000 - (days * 86400) - (hours * 3600)) / 60);
                long seconds = (millisUntilFinished / 1000) % 60;
                // The minutes are rounded up so a partial minute counts as a whole one. In the
                // example, 2 m 5 s shows as 03, so the display never reaches 00 while time
                // remains.
                minutes = minutes + 1;
                // Minutes roll over into hours, and 24 hours into a day, so 0 d 23 h 59 m 30 s
                // shows as 1 d 00 h 00 m.
                if (minutes == 60) {
                    minutes = 0;
                    hours = hours + 1;
                    if (hours == 24) {
                        hours = 0;
                        days = days + 1;
                    }
                }
                daysView.setText(String.format("%02d", days));
                hoursView.setText(String.format("%02d", hours));
                minutesView.setText(String.format("%02d", minutes));

                // With less than a day left, the days value and its label are hidden, so only
                // hours and minutes show.
                if (days == 0) {
                    daysView.setVisibility(View.GONE);
                    daysLabel.setVisibility(View.GONE);
                } else {
                    daysView.setVisibility(View.VISIBLE);
                    daysLabel.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex){

            } catch (OutOfMemoryError oome){

            }
        }
    }
    public interface NextGameListener {
        void onSectionSelected(String tag);
    }
    private class LoadNextGameTask extends AsyncTask < Void, Void, Void > {
        private Context context;
        public LoadNextGameTask(Context context) {
            this.context = context;
        }
        @Override
        protected Void doInBackground(Void... urls) {
            return fetchGames(urls);
        }
        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }
        /**
         * The network result is used when it is non-null, and it is then also saved as the cache.
         * A null response, or no network, falls back to the cache file. An exception during
         * loading sets loadError and leaves json null, so no fields change.
         */
        protected Void fetchGames(Void... urls) {
            ApiClient ac = new ApiClient();
            JSONObject json = null;
            try {
                loadError = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    json = ac.requestUserData(requestUrl, AppConfig.teamCode);
                    if(json != null)
                        ac.saveToFile(json.toString(), context, AppConfig.nextGameCacheFile);
                    else {
                        json = ac.loadFromFile(context, AppConfig.nextGameCacheFile);
                        Log.i("next", "error - Read from file");
                    }
                } else {
                    json = ac.loadFromFile(context, AppConfig.nextGameCacheFile);
                    Log.i("next", "Read from file");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                loadError = 1;
            }
            if (json == null) return null;

            try {
                nextGameArray = json.getJSONArray("nextgame");

                // Each element overwrites the same fields, so the last element's values win. An
                // empty array, or a JSONException partway through, leaves the fields holding
                // earlier values.
                for (int i = 0; i < nextGameArray.length(); i++) {
                    JSONObject c = nextGameArray.getJSONObject(i);
                    hasGame = c.getString("hasgame");
                    gameTitle = c.getString("thegame");
                    gameTitle2 = c.getString("thegame2");
                    gameDate = c.getString("thegamedate");
                    gameDate2 = c.getString("thegamedate2");
                    gameYear = c.getString("year");
                    gameMonth = c.getString("month");
                    gameDay = c.getString("day");
                    gameHour = c.getString("hour");
                    gameMinutes = c.getString("mins");
                    gameType = c.getString("gtype");
                    gameTv = c.getString("tv");
                    gameChannel = c.getString("channel");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            hideLayout.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);

            if (AppConfig.languageCode.equals("en"))
                preloadView.setText("loading next game...");
            else
                preloadView.setText("φόρτωση επόμενου παιχνιδιού...");

            if (AppConfig.languageCode.equals("en")) {
                inTextView.setText("In");
            }
            if (AppConfig.languageCode.equals("gr")) {
                inTextView.setText("Σε");
            }

            if (AppConfig.languageCode.equals("en")) {
                daysLabel.setText("d");
            }
            if (AppConfig.languageCode.equals("gr")) {
                daysLabel.setText("μ");
            }

            if (AppConfig.languageCode.equals("en")) {
                hoursLabel.setText("h");
            }
            if (AppConfig.languageCode.equals("gr")) {
                hoursLabel.setText("ω");
            }

            if (AppConfig.languageCode.equals("en")) {
                minutesLabel.setText("m");
            }
            if (AppConfig.languageCode.equals("gr")) {
                minutesLabel.setText("λ");
            }
            // cancel any running countdown
            if (countdown != null) {
                countdown.cancel();
                countdown = null;
            }
            if (AppConfig.nightMode)
                masterLayout.setBackgroundColor(AppConfig.backgroundDarkColor);
            else
                masterLayout.setBackgroundColor(AppConfig.primaryColor);
        }
        /**
         * Runs on the UI thread after the fetch. The shared fields decide between the game layout
         * with a countdown and the no-game message.
         */
        protected void showResult(Void result) {
            if (hasGame.equals("1")) {

                hideLayout.setVisibility(View.GONE);
                showLayout.setVisibility(View.VISIBLE);

                // The literal "{nil}" in gameDate2 means there is no date: "TBA" is shown, the
                // calendar button is hidden and the hours row is hidden.
                if (!gameDate2.equals("{nil}"))
                    dateView.setText(gameDate2);
                else
                    dateView.setText("TBA");

                matchView.setText(gameTitle2);

                if (gameChannel.equals(""))
                    matchInfoView.setText(gameType);
                else
                    matchInfoView.setText(gameType + " | " + gameChannel);

                if (!gameDate2.equals("{nil}")){
                    addToCalendar();
                    addToCalendarButton.setVisibility(View.VISIBLE);
                } else addToCalendarButton.setVisibility(View.GONE);
                gameTime = null;
                try {
                    if (!gameDate2.equals("{nil}")) {
                        // Empty date parts hide the calendar button but leave the hours row as it
                        // was. A part that parseInt rejects throws, and the catch below also hides
                        // the button.
                        if (!gameYear.equals("") && !gameMonth.equals("") && !gameDay.equals("") && !gameHour.equals("") && !gameMinutes.equals("")) {

                            // The trailing 0 is passed as the last argument, after the minutes.
                            // The timer ticks every second but only shows whole minutes, with
                            // rounding up.
                            gameTime = new Countdown(Integer.parseInt(gameYear), Integer.parseInt(gameMonth), Integer.parseInt(gameDay), Integer.parseInt(gameHour), Integer.parseInt(gameMinutes), 0);
                            gameTime.updateRemaining();
                            countdown = new GameCountdown(gameTime.getRemainingMillis(), 1000);
                            countdown.start();
                            hoursLayer.setVisibility(View.VISIBLE);


                        } else addToCalendarButton.setVisibility(View.GONE);
                    } else {
                        hoursLayer.setVisibility(View.GONE);
                    }
                } catch (Exception ex){
                    addToCalendarButton.setVisibility(View.GONE);
                    Log.d("nextgameex", ex.toString());
                }
                } else {

                // With no game, any timer from an earlier result is stopped so it cannot keep
                // writing to hidden views.
                if (countdown != null) {
                countdown.cancel();
                countdown = null;
            }
                hideLayout.setVisibility(View.VISIBLE);
                showLayout.setVisibility(View.GONE);

                if (AppConfig.languageCode.equals("en"))
                    preloadView.setText(getResources().getString(R.string.nextgame_en));
                else
                    preloadView.setText(getResources().getString(R.string.nextgame_gr));

                // On a reload the loading layout and its message are hidden, and the card gets the
                // fragment background colour, or the dark colour in night mode.
                if (reloading) {
                    hideLayout.setVisibility(View.GONE);
                    if (AppConfig.nightMode)
                        masterLayout.setBackgroundColor(AppConfig.backgroundDarkColor);
                    else
                        masterLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.fragmentback));
                } else {
                    hideLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode)
                        masterLayout.setBackgroundColor(AppConfig.backgroundDarkColor);
                    else
                        masterLayout.setBackgroundColor(AppConfig.primaryColor);
                }
            }

        }

    }

}
