package www.aeklinks.com;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Configuration screen shown when the widget is placed. It stores the chosen theme per widget id,
 * then broadcasts TEXT_CHANGED so that NextGameWidget redraws with real data.
 */
public class NextGameWidgetConfigure extends Activity
{
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    View.OnClickListener defClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Context context = NextGameWidgetConfigure.this;

            // When the button is clicked, save the theme in our prefs and return that they clicked OK.
            saveWidgetTheme(context, widgetId, "def");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
            views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.bar));

            // This draws only the background at once. The full content arrives once the broadcast
            // below has triggered an update.
            appWidgetManager.updateAppWidget(widgetId, views);

            // send the broadcast that your widget was updated
            Intent intent = new Intent(context, NextGameWidget.class);
            intent.setAction("www.aeklinks.com.TEXT_CHANGED");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The broadcast is explicit to NextGameWidget. Its onReceive handles this action only
            // when the widget id extra is valid.
            context.sendBroadcast(intent);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        }
    };

    View.OnClickListener lightClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Context context = NextGameWidgetConfigure.this;

            // When the button is clicked, save the theme in our prefs and return that they clicked OK.
            saveWidgetTheme(context, widgetId, "light");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
            views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.white));
            views.setInt(R.id.wsublayout, "setBackgroundResource", R.drawable.background);
            views.setImageViewResource(R.id.nimageView1, R.drawable.icon50);
            int barColour = context.getResources().getColor(R.color.bar);

            views.setTextColor(R.id.nextgtype, barColour);
            views.setTextColor(R.id.nexttop2, barColour);
            views.setTextColor(R.id.nextbottom2, barColour);
            views.setTextColor(R.id.infobottom, barColour);
            
            views.setTextColor(R.id.wdays, barColour);
            views.setTextColor(R.id.whours, barColour);
            views.setTextColor(R.id.wmins, barColour);  
            
            views.setTextColor(R.id.wdaysbelow, barColour);
            views.setTextColor(R.id.whoursbelow, barColour);
            views.setTextColor(R.id.wminsbelow, barColour);
            
            appWidgetManager.updateAppWidget(widgetId, views);

            // send the broadcast that your widget was updated
            Intent intent = new Intent(context, NextGameWidget.class);
            intent.setAction("www.aeklinks.com.TEXT_CHANGED");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            context.sendBroadcast(intent);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        }
    };

    View.OnClickListener darkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Context context = NextGameWidgetConfigure.this;

            // When the button is clicked, save the theme in our prefs and return that they clicked OK.
            saveWidgetTheme(context, widgetId, "dark");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
            views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.black50));

            appWidgetManager.updateAppWidget(widgetId, views);

            // send the broadcast that your widget was updated
            Intent intent = new Intent(context, NextGameWidget.class);
            intent.setAction("www.aeklinks.com.TEXT_CHANGED");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            context.sendBroadcast(intent);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        }
    };

    View.OnClickListener clearClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Context context = NextGameWidgetConfigure.this;

            // When the button is clicked, save the theme in our prefs and return that they clicked OK.
            saveWidgetTheme(context, widgetId, "clear");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_game_widget);
            views.setInt(R.id.wlayout, "setBackgroundColor", 0x00000000);

            appWidgetManager.updateAppWidget(widgetId, views);

            // send the broadcast that your widget was updated
            Intent intent = new Intent(context, NextGameWidget.class);
            intent.setAction("www.aeklinks.com.TEXT_CHANGED");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            context.sendBroadcast(intent);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Set the view layout resource to use.
        setContentView(R.layout.new_app_widget_configure);

        // Hook up the theme buttons
        findViewById(R.id.b_def).setOnClickListener(defClickListener);
        findViewById(R.id.b_white).setOnClickListener(lightClickListener);
        findViewById(R.id.b_dark).setOnClickListener(darkClickListener);
        findViewById(R.id.b_clear).setOnClickListener(clearClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            // If the extras are missing, widgetId stays INVALID_APPWIDGET_ID, and the check below
            // closes the screen with the CANCELED result already set.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

    }

    // Write the theme to the SharedPreferences object for this widget
    static void saveWidgetTheme(Context context, int appWidgetId, String text)
    {
        // The same preferences file and key prefix are used by loadWidgetTheme. Changing either
        // one orphans the themes already saved.
        SharedPreferences.Editor prefs = context.getSharedPreferences("www.aeklinks.com.NextGameWidget", 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.apply();

    }

    // Read the theme from the SharedPreferences object for this widget.
    static String loadWidgetTheme(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("www.aeklinks.com.NextGameWidget", 0);
        // When no theme is saved for this id, the string resource is returned. It should match one
        // of "def", "light", "dark" or "clear" to have any effect.
        String prefix = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (prefix != null)
        {
            return prefix;
        } else
        {
            return context.getString(R.string.appwidget_text);
        }
    }

    private static final String PREF_PREFIX_KEY = "nextwidget_";
}
