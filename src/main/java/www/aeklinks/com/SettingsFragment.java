/*
 * Builds the settings screen from the settings_pref resource and shows the current choice of four
 * list settings as readable summary text. onCreatePreferences first sets the summaries from the
 * stored values. It then registers a listener that repeats the same mapping for whichever key
 * changes, so both blocks must map the same values to the same text. When AppConfig's night mode
 * is on, the created view takes the card background color.
 */
package www.aeklinks.com;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import zalvirex.api.AppConfig;

public class SettingsFragment extends PreferenceFragmentCompat {
    // held by the fragment: SharedPreferences keeps its listeners only weakly
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Load the Preferences from the XML file
        setPreferencesFromResource(R.xml.settings_pref, rootKey);

        // The initial summaries and the listener both read the SharedPreferences that back this
        // preference screen.
        SharedPreferences mySharedPreferences =getPreferenceScreen().getSharedPreferences();

            // findPreference is cast and used without a null check, so settings_pref must declare
            // the keys applang, openlinksin, applinksdisplay and linkslistdisplaytypeview.
            Preference applang=(Preference) findPreference("applang");

            // A stored value other than "en" or "gr" matches neither test, so the summary keeps
            // whatever the resource set.
            String currentLang=mySharedPreferences.getString("applang", "en");
            if ( currentLang.equals("en")) applang.setSummary("English");
            if ( currentLang.equals("gr")) applang.setSummary("Ελληνικά");

        Preference openlinksin=(Preference) findPreference("openlinksin");

        String currentOpenLinksIn=mySharedPreferences.getString("openlinksin", "internal");
        if ( currentOpenLinksIn.equals("external")) openlinksin.setSummary("External browser");
        if ( currentOpenLinksIn.equals("internal")) openlinksin.setSummary("Internal browser");



        Preference applinksdisplay=(Preference) findPreference("applinksdisplay");
            // The getString defaults ("40" here, and "en", "internal" and "0" for the others)
            // decide the summary while nothing is stored yet; for example, with no stored count
            // this shows "40 Links".
            String currentLinksCount=mySharedPreferences.getString("applinksdisplay", "40");

            // Only 20, 30, 40, 50, 60 and 80 get a summary; any other stored count leaves the
            // summary unchanged.
            if ( currentLinksCount.equals("20")) applinksdisplay.setSummary("20 Links");
            if ( currentLinksCount.equals("30")) applinksdisplay.setSummary("30 Links");
            if ( currentLinksCount.equals("40")) applinksdisplay.setSummary("40 Links");
            if ( currentLinksCount.equals("50")) applinksdisplay.setSummary("50 Links");
            if ( currentLinksCount.equals("60")) applinksdisplay.setSummary("60 Links");
            if ( currentLinksCount.equals("80")) applinksdisplay.setSummary("80 Links");


        Preference linkslistdisplaytypeview= (Preference) findPreference("linkslistdisplaytypeview");
        // The display type is stored as text, so the tests compare against strings such as "1",
        // not numbers.
        String currentDisplayType=mySharedPreferences.getString("linkslistdisplaytypeview", "0");


        if ( currentDisplayType.equals("0")) linkslistdisplaytypeview.setSummary("List");
        if ( currentDisplayType.equals("1")) linkslistdisplaytypeview.setSummary("Card List");
        if ( currentDisplayType.equals("2")) linkslistdisplaytypeview.setSummary("Timeline");


            // Runs for a change to any key in these preferences; keys other than the four below
            // fail every test and change nothing.
            preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                    if (key.equals("applang")) {
                        // The preference is looked up again by key rather than reusing the local
                        // from onCreatePreferences, and it uses the same mappings as the initial
                        // pass.
                        Preference applang=(Preference) findPreference(key);
                        String currentLang=prefs.getString(key, "en");
                        if ( currentLang.equals("en")) applang.setSummary("English");
                        if ( currentLang.equals("gr")) applang.setSummary("Ελληνικά");



                    }
                    if (key.equals("openlinksin")) {
                        Preference openlinksin=(Preference) findPreference(key);

                        String currentOpenLinksIn=prefs.getString(key, "internal");
                        if ( currentOpenLinksIn.equals("external")) openlinksin.setSummary("External browser");
                        if ( currentOpenLinksIn.equals("internal")) openlinksin.setSummary("Internal browser");

                    }
                    if (key.equals("applinksdisplay")) {
                        Preference applinksdisplay=(Preference) findPreference(key);
                        String currentLinksCount=prefs.getString(key, "40");

                        if ( currentLinksCount.equals("20")) applinksdisplay.setSummary("20 Links");
                        if ( currentLinksCount.equals("30")) applinksdisplay.setSummary("30 Links");
                        if ( currentLinksCount.equals("40")) applinksdisplay.setSummary("40 Links");
                        if ( currentLinksCount.equals("50")) applinksdisplay.setSummary("50 Links");
                        if ( currentLinksCount.equals("60")) applinksdisplay.setSummary("60 Links");
                        if ( currentLinksCount.equals("80")) applinksdisplay.setSummary("80 Links");


                    }
                    if (key.equals("linkslistdisplaytypeview")) {
                        Preference linkslistdisplaytypeview= (Preference) findPreference(key);
                        String currentDisplayType=prefs.getString(key, "0");

                        if ( currentDisplayType.equals("0")) linkslistdisplaytypeview.setSummary("List");
                        if ( currentDisplayType.equals("1")) linkslistdisplaytypeview.setSummary("Card List");
                        if ( currentDisplayType.equals("2")) linkslistdisplaytypeview.setSummary("Timeline");

                    }


                }
            };
        // Registration comes after the initial summaries are set, so the listener only handles
        // changes made from here on.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // nightMode and cardBackgroundColor are read only when the view is created, so a later
        // change shows only when the view is created again.
        if (AppConfig.nightMode) {
            view.setBackgroundColor(AppConfig.cardBackgroundColor);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
