/*
 * Keeps a home-screen widget showing the next game and a live countdown to it. onUpdate, or a
 * TEXT_CHANGED broadcast from a widget tap or from NextGameWidgetConfigure, starts
 * WidgetUpdateTask. Its onPreExecute shows a loading message, loadGames fetches the game JSON on a
 * worker thread and falls back to a cache file, and onPostExecute draws either the game in each
 * widget's saved theme or a not-available message. With a game, a repeating one-second alarm
 * starts UpdateService with the target time, and the service redraws the countdown in every
 * instance.
 */
package www.aeklinks.com;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.ApiClient;
import zalvirex.api.Countdown;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextGameWidget extends AppWidgetProvider
{
    String                statusFlag       = "1";

    /** Repeating alarm that drives the countdown service */
    private PendingIntent alarmIntent      = null;

    /** Countdown to the next game **/
    Countdown gameCountdown;

    /**
     * Replaced in onUpdate before each fetch, with the device timezone offset as the tzone
     * parameter.
     */
    private String        requestUrl       = AppConfig.nextGameUrl + "&tzone=" + AppConfig.userAgent;

    /**
     * The game fields below are written by loadGames on the worker thread and read by
     * onPostExecute on the main thread; when the nextgame array holds several entries, the last
     * entry's values remain.
     */
    JSONArray             nextGames        = null;
    /**
     * Only the value "1" selects the countdown layout; any other value, including this initial
     * "0", shows the not-available message. Like the other game fields, it keeps its previous
     * value when nothing could be loaded.
     */
    String hasGame                         = "0";
    String gameTitle                       = "";
    String gameDate                        = "";
    String gameYear                        = "";
    String gameMonth                       = "";
    String gameDay                         = "";
    String gameHour                        = "";
    String gameMinutes                     = "";
    String gameType                        = "";
    String tvInfo                          = "";
    String channel                         = "";

    private int           loadError        = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class sees every broadcast through the super calls in the branches below,
        // except a TEXT_CHANGED that names a valid widget id.
        
        final String action = intent.getAction();
        Log.i("wig", action);
        // Sent by the per-widget tap handler set in onPostExecute and by NextGameWidgetConfigure
        // after a theme is chosen; it carries the id of the single widget to refresh.
        if (action.equals("www.aeklinks.com.TEXT_CHANGED")) {
            final int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.i("wig", appWidgetId + "---");
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.i("wig", "call update");
                // Refreshes only the named widget by calling onUpdate directly.
                onUpdate(context, AppWidgetManager.getInstance(context),  new int[] {appWidgetId});
            } else {
                super.onReceive(context, intent);
            }
        } else {
            super.onReceive(context, intent);
        }
    }
    
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
     // Build the URL used to retrieve the next game
       requestUrl = AppConfig.nextGameUrl + "&tzone=" + AppUtils.getTimezoneOffset();
       // The task runs onPreExecute and onPostExecute on the main thread and loadGames between
       // them on a worker thread, which reads the requestUrl set just above.
       new WidgetUpdateTask(context, appWidgetManager, appWidgetIds).execute();
    }

    /**
     * A receiver instance created for a later broadcast has alarmIntent null, so the scheduled
     * PendingIntent is looked up again before the alarm is cancelled.
     */
    @Override
   public void onDisabled(Context context){
       // Stop the AlertManager instance that was scheduled 
        PendingIntent pending = alarmIntent != null ? alarmIntent : PendingIntent.getService(context, 0,
                new Intent(context, UpdateService.class), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, and then nothing is
        // cancelled; extras are not part of PendingIntent matching, so this lookup intent finds
        // the alarm's PendingIntent even though it lacks the countdown extra.
        if (pending != null) {
            AlarmManager alarmManager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager1.cancel(pending);
        }
   }
    
    /** Countdown service that runs when the widget is active */
    public static class UpdateService extends Service {
        /**
         * Target time in epoch milliseconds, replaced on every start command. It is 0 when the
         * intent lacks the countdown extra or after a restart, and the clamp in
         * buildCountdownViews then turns this into a display of 00, 00 and 01.
         */
        private static long countdownTarget;
        
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Grab countdown data from startservice intent if possible.
            if (intent != null) {
                countdownTarget = intent.hasExtra("countdown") ? intent.getLongExtra("countdown", 0) : 0;
            } else {
                // Restarting service after kill.
                countdownTarget = 0;
            }
    
            // Rebuild the widget update for every view
            RemoteViews updateViews = buildCountdownViews(this);
    
            // Push current widget state.
            ComponentName countdownWidget = new ComponentName(this, NextGameWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            try {
                manager = AppWidgetManager.getInstance(this);
                // Every instance of this provider receives the same views, so all widgets show the
                // same countdown.
                int[] allWidgetIds = manager.getAppWidgetIds(countdownWidget);
                for (int widgetId : allWidgetIds) {
                    manager.updateAppWidget(widgetId, updateViews);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
    
            // A restart after the process is killed can deliver a null intent, which the branch
            // above covers.
            return super.onStartCommand(intent, flags, startId);
        }
          
        /**
         * Build a widget update to show the current countdown value.
         */
        private RemoteViews buildCountdownViews(Context context) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);

            Time now = new Time();

            now.setToNow();
            now.normalize(true);
            // Current wall-clock time in epoch milliseconds, comparable with countdownTarget.
            long millis = now.toMillis(true);
            
            // Integer division truncates toward zero. After the target has passed, the remaining
            // time is held at zero.
            long different = Math.max(0, (countdownTarget - millis)/1000);

            // These units count seconds because different is already in seconds: one minute is 60,
            // one hour 3600, one day 86400.
            long secondsInMilli = 1;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;

            // Example: 93784 seconds left gives 1 day with 7384 remaining, then 2 hours with 184,
            // then 3 minutes with 4 seconds. This is shown as 01, 02 and 04, because minutes are
            // rounded up.
            long elapsedDays = different / daysInMilli;
            different = different % daysInMilli;

            long elapsedHours = different / hoursInMilli;
            different = different % hoursInMilli;

            long elapsedMinutes = different / minutesInMilli;
            different = different % minutesInMilli;

            long elapsedSeconds = different / secondsInMilli;

            // Minutes are shown rounded up, so keep them below 60
            if (elapsedMinutes + 1 == 60) {
                // With 59 whole minutes left the shown value becomes 59 instead of 60; with 58
                // left it is also 59.
                elapsedMinutes = 58;
            }

            String teamdayDif = String.format("%02d", elapsedDays);
            String teamhoursDif = String.format("%02d", elapsedHours);
            String teamminutesDif = String.format("%02d", elapsedMinutes + 1);

            updateViews.setTextViewText(R.id.wdays, teamdayDif);
            updateViews.setTextViewText(R.id.whours, teamhoursDif);
            updateViews.setTextViewText(R.id.wmins, teamminutesDif);

            return updateViews;
        }
    
        @Override
        public IBinder onBind(Intent arg0) {
            // Returns null, so the service cannot be bound; it runs through start commands from
            // the alarm's PendingIntent.
            return null;
        }
    
    }
    
/**
 * Non-static inner class, so its steps read and write the enclosing provider's requestUrl,
 * alarmIntent and game fields.
 */
private class WidgetUpdateTask extends AsyncTask<Void, Void, Void>
{
    private Context context = null;
    private AppWidgetManager manager = null;
    /**
     * Ids of the widgets to redraw; onPreExecute and onPostExecute loop over every entry.
     */
    int[] widgetIds = null;
    
    public WidgetUpdateTask(Context context, AppWidgetManager manager, int[] widgetIds) {
        this.context = context;
        this.manager = manager;
        this.widgetIds = widgetIds;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return loadGames(params);
    }

    /**
     * Takes the response from the network when a connection is available and the request returns
     * an object, and otherwise from the cache file; a fresh response overwrites the cache before
     * it is parsed.
     */
    protected Void loadGames(Void... a)
    {
        ApiClient apiClient = new ApiClient();
        
        JSONObject parsedResponseObject = null;
        
        try
        {
            loadError = 0;
            if (AppUtils.isNetworkAvailable(context))
            {
              // Fetch the next game data
              parsedResponseObject = apiClient.requestUserData(requestUrl, AppConfig.teamCode);

              if (parsedResponseObject != null)
              {
                // Save response to file
                apiClient.saveToFile(parsedResponseObject.toString(), context, AppConfig.nextGameCacheFile);
              } else
              {
                // Read from file
                parsedResponseObject = apiClient.loadFromFile(context, AppConfig.nextGameCacheFile);
                Log.i("next", "error - Read from file");
              }
            } else
            {
              // Read from file
              parsedResponseObject = apiClient.loadFromFile(context, AppConfig.nextGameCacheFile);
            }

          } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("TAG", ex.toString());
            // If requestUserData throws, parsedResponseObject stays null and the method returns
            // below; if only saveToFile throws, the fresh response is still parsed.
            loadError = 1;
          }

          // With neither a response nor a cache, every game field keeps its value from before this
          // run.
          if (parsedResponseObject == null) return null;

          try
          {
            // Get array from JSON object
            nextGames = parsedResponseObject.getJSONArray("nextgame");

            // Get all JSONObjects from JSONArray
            for (int i = 0; i < nextGames.length(); i++)
            {
              JSONObject obj = nextGames.getJSONObject(i);
              hasGame = obj.getString("hasgame");
              gameTitle = obj.getString("thegame");
              gameDate = obj.getString("thegamedate");
              gameYear = obj.getString("year");
              gameMonth = obj.getString("month");
              gameDay = obj.getString("day");
              gameHour = obj.getString("hour");
              gameMinutes = obj.getString("mins");
              gameType = obj.getString("gtype");
              tvInfo = obj.getString("tv");
              channel = obj.getString("channel");
            }
          } catch (JSONException e)
          {
            e.printStackTrace();
          }

    
        
        // The result is carried in the enclosing fields, not in the return value.
        return null;
    }

    @Override
    protected void onPreExecute() {

              // Stop the AlertManager instance that was scheduled 
        if (alarmIntent != null) {
            // Cancels the alarm this provider instance scheduled, so the countdown service is not
            // started again during the reload.
            AlarmManager alarmManager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager1.cancel(alarmIntent);
        }
        Intent countingService = new Intent(context, UpdateService.class);
        context.stopService(countingService);
        
        // Each widget is switched to the loading state: the countdown, detail and type fields are
        // hidden and only the top text is shown.
        for (int i = 0; i < widgetIds.length; i++) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
            
            remoteViews.setViewVisibility(R.id.wdays, View.GONE);
            remoteViews.setViewVisibility(R.id.whours, View.GONE);
            remoteViews.setViewVisibility(R.id.wmins, View.GONE);
            
            remoteViews.setViewVisibility(R.id.wdaysbelow, View.GONE);
            remoteViews.setViewVisibility(R.id.whoursbelow, View.GONE);
            remoteViews.setViewVisibility(R.id.wminsbelow, View.GONE);
            
            remoteViews.setViewVisibility(R.id.nextbottom2, View.GONE);
            remoteViews.setViewVisibility(R.id.infobottom, View.GONE);
            remoteViews.setViewVisibility(R.id.nextgtype, View.GONE);
           
            remoteViews.setViewVisibility(R.id.nexttop2, View.VISIBLE);

            
            // Any language code other than "en" gets the Greek text.
            if (AppConfig.languageCode.equals("en"))
            {
              remoteViews.setTextViewText(R.id.nexttop2, "loading next game...");
            } else
            {
              remoteViews.setTextViewText(R.id.nexttop2, "φόρτωση επόμενου παιχνιδιού...");
            }
            remoteViews.setViewVisibility(R.id.nextbottom2, View.GONE);
            manager.updateAppWidget(widgetIds[i], remoteViews);
       
        }
        
    }

    
    @Override
    protected void onPostExecute(Void result) {

        // Branches on the value loadGames left in hasGame; both branches rebuild every widget from
        // a fresh RemoteViews and set the same two click handlers.
        if (hasGame.equals("1"))
        {
            
        
            // Loop through every widget calling an update
            for (int i = 0; i < widgetIds.length; i++) {
                 // Specify the service to start on a click
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
                // Actiivty Launch
                Intent appIntent = new Intent(context, MainActivity.class);
                // Using the widget id as request code gives each widget its own PendingIntent for
                // opening MainActivity from the logo image.
                remoteViews.setOnClickPendingIntent(R.id.nimageView1,
                       PendingIntent.getActivity(context, widgetIds[i], appIntent, 0));
                
                Intent buttonClick = new Intent(context, NextGameWidget.class);
                buttonClick.setAction("www.aeklinks.com.TEXT_CHANGED");
                buttonClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
                // The per-widget request code keeps one broadcast PendingIntent per widget, and
                // FLAG_UPDATE_CURRENT refreshes the id extra of an existing one. A tap on the
                // layout therefore sends TEXT_CHANGED back to onReceive for this widget only.
                PendingIntent buttonPendingIntentt = PendingIntent.getBroadcast(context, widgetIds[i], buttonClick, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.wlayout, buttonPendingIntentt);
                Log.i("wig", widgetIds[i] + "iiii");
                
                // Without a saved theme, loadWidgetTheme returns the appwidget_text string
                // resource; a value that matches none of the four names leaves the layout's own
                // colours.
                String theme = NextGameWidgetConfigure.loadWidgetTheme(context, widgetIds[i]);
                if (theme.equals("def")) {
    
                    // The default theme changes only the background, to the bar colour.
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.bar));
                }
                if (theme.equals("light")) {
    
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.white));
                    // The light theme also swaps the inner background and the logo, and paints
                    // every text field in the bar colour so that it shows on white.
                    remoteViews.setInt(R.id.wsublayout, "setBackgroundResource", R.drawable.background);
                    remoteViews.setImageViewResource(R.id.nimageView1, R.drawable.icon50);
                    int barColour = context.getResources().getColor(R.color.bar);
                            
                    remoteViews.setTextColor(R.id.nextgtype, barColour);
                    remoteViews.setTextColor(R.id.nextbottom2, barColour);
                    remoteViews.setTextColor(R.id.nexttop2, barColour);
                    remoteViews.setTextColor(R.id.infobottom, barColour);
                    
                    remoteViews.setTextColor(R.id.wdays, barColour);
                    remoteViews.setTextColor(R.id.whours, barColour);
                    remoteViews.setTextColor(R.id.wmins, barColour);  
                    
                    remoteViews.setTextColor(R.id.wdaysbelow, barColour);
                    remoteViews.setTextColor(R.id.whoursbelow, barColour);
                    remoteViews.setTextColor(R.id.wminsbelow, barColour);                   
                }
                if (theme.equals("dark")) {
                    // The dark theme changes only the background.
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.black50));
                    
                   
                }
                if (theme.equals("clear")) {
                    // Fully transparent background, with alpha 0.
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", 0x00000000);
                }
                
                remoteViews.setViewVisibility(R.id.wdays, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.whours, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.wmins, View.VISIBLE);
                
                remoteViews.setViewVisibility(R.id.wdaysbelow, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.whoursbelow, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.wminsbelow, View.VISIBLE);
                
                remoteViews.setViewVisibility(R.id.nexttop2, View.GONE);
                remoteViews.setViewVisibility(R.id.nextbottom2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.infobottom, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.nextgtype, View.VISIBLE);
                             
                // Title and date arrive as HTML in the response, so they are rendered with
                // Html.fromHtml.
                remoteViews.setTextViewText(R.id.nextbottom2, Html.fromHtml(gameTitle));
                remoteViews.setTextViewText(R.id.infobottom, Html.fromHtml(gameDate));
                // An empty channel shows the game type alone; otherwise the type is followed by "
                // | " and the channel.
                if (channel.equals(""))
                {
                    remoteViews.setTextViewText(R.id.nextgtype, Html.fromHtml(gameType));
                } else
                {
                    remoteViews.setTextViewText(R.id.nextgtype, Html.fromHtml(gameType + " | " + channel)); 
                }


                // updateAppWidget replaces the widget's whole layout with these views.
                manager.updateAppWidget(widgetIds[i], remoteViews);
            }

              AlarmManager alarmManager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
             
              // Create intent to start service on alarm trigger.
              Intent countingService = new Intent(context, UpdateService.class);
              // All five date and time fields must be integer strings; Integer.parseInt throws
              // NumberFormatException on anything else, and here that happens on the main thread.
              gameCountdown = new Countdown(Integer.parseInt(gameYear),
                      Integer.parseInt(gameMonth) , Integer.parseInt(gameDay),
                      Integer.parseInt(gameHour),Integer.parseInt(gameMinutes), 0);
              gameCountdown.updateRemaining();
              // The target in milliseconds travels as an extra to UpdateService, which reads it on
              // each start.
              countingService.putExtra("countdown", gameCountdown.getTargetMillis());
              
              // A PendingIntent is created only if this provider instance holds none.
              // FLAG_CANCEL_CURRENT cancels an existing matching one first, so the new countdown
              // extra takes effect.
              if (alarmIntent == null) {
                  alarmIntent = PendingIntent.getService(context, 0, countingService, PendingIntent.FLAG_CANCEL_CURRENT);
              }
    
              // set the alarm to trigger every second
              if (alarmIntent != null) {
                  // RTC fires in wall-clock time without waking the device, first at the current
                  // time and then every 1000 ms, each time starting UpdateService.
                  alarmManager1.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTime().getTime(), 1000, alarmIntent);
              }  
            
            
            
            
            
            Log.i("wig", "asynctask");
        } else
        {
            // Stop the AlertManager instance that was scheduled 
            if (alarmIntent != null) {
                // Without a game the countdown ends: the alarm held by this instance is cancelled
                // and the service is stopped.
                AlarmManager alarmManager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager1.cancel(alarmIntent);
            }
            Intent countingService = new Intent(context, UpdateService.class);
            context.stopService(countingService);
            
            // Same theme and click handling as the game branch, except that the light theme keeps
            // the default logo.
            for (int i = 0; i < widgetIds.length; i++) {
                // Specify the service to start on a click
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
                //Actiivty Launch
                Intent appIntent = new Intent(context, MainActivity.class);
                remoteViews.setOnClickPendingIntent(R.id.nimageView1,
                       PendingIntent.getActivity(context, widgetIds[i], appIntent, 0));
                
                Intent buttonClick = new Intent(context, NextGameWidget.class);
                buttonClick.setAction("www.aeklinks.com.TEXT_CHANGED");
                buttonClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
                PendingIntent buttonPendingIntentt = PendingIntent.getBroadcast(context, widgetIds[i], buttonClick, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.wlayout, buttonPendingIntentt);
                Log.i("wig", widgetIds[i] + "iiii");
           
                String theme = NextGameWidgetConfigure.loadWidgetTheme(context, widgetIds[i]);
                if (theme.equals("def")) {
    
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.bar));
                }
                if (theme.equals("light")) {
    
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.white));
                    remoteViews.setInt(R.id.wsublayout, "setBackgroundResource", R.drawable.background);
                    int barColour = context.getResources().getColor(R.color.bar);

                    remoteViews.setTextColor(R.id.nextgtype, barColour);
                    remoteViews.setTextColor(R.id.nextbottom2, barColour);
                    remoteViews.setTextColor(R.id.nexttop2, barColour);
                    remoteViews.setTextColor(R.id.infobottom, barColour);
                    
                    remoteViews.setTextColor(R.id.wdays, barColour);
                    remoteViews.setTextColor(R.id.whours, barColour);
                    remoteViews.setTextColor(R.id.wmins, barColour);  
                    
                    remoteViews.setTextColor(R.id.wdaysbelow, barColour);
                    remoteViews.setTextColor(R.id.whoursbelow, barColour);
                    remoteViews.setTextColor(R.id.wminsbelow, barColour);
                }
                if (theme.equals("dark")) {
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.black50));
                }
                if (theme.equals("clear")) {
                    remoteViews.setInt(R.id.wlayout, "setBackgroundColor", 0x00000000);
                }
                
                // Any language code other than "en" gets the Greek message.
                if (AppConfig.languageCode.equals("en"))
                {
                  remoteViews.setTextViewText(R.id.nexttop2, "Next Match: Not Available");
                } else
                {
                  remoteViews.setTextViewText(R.id.nexttop2, "Δέν υπάρχει διαθέσιμος αγώνας");
                }
                // Only the top message stays visible; every countdown and detail field is hidden.
                remoteViews.setViewVisibility(R.id.nexttop2, View.VISIBLE);
                
                remoteViews.setViewVisibility(R.id.wdays, View.GONE);
                remoteViews.setViewVisibility(R.id.whours, View.GONE);
                remoteViews.setViewVisibility(R.id.wmins, View.GONE);
                
                remoteViews.setViewVisibility(R.id.wdaysbelow, View.GONE);
                remoteViews.setViewVisibility(R.id.whoursbelow, View.GONE);
                remoteViews.setViewVisibility(R.id.wminsbelow, View.GONE);
                
                remoteViews.setViewVisibility(R.id.nextbottom2, View.GONE);
                remoteViews.setViewVisibility(R.id.infobottom, View.GONE);
                remoteViews.setViewVisibility(R.id.nextgtype, View.GONE);

                
                manager.updateAppWidget(widgetIds[i], remoteViews);
            }
        }
    }
    

}
}
