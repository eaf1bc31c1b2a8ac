/*
 * Shows a smaller notification settings dialog with links, image, wall, poll, sound and
 * single-link checkboxes, backed by the app's default SharedPreferences. onCreate restores each
 * box from its key before attaching its listener, so restoring never fires a report. The links,
 * wall and poll boxes report and save a change only when the network is available; the other three
 * only save locally. The OK button reports the three push states and closes the dialog.
 */
package zalvirex.api;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Shares its preference keys and event names with SaveNots, so a change made in either dialog
 * shows up in the other.
 */
public class SaveNotsUFO extends AppCompatActivity {

    CheckBox linksCheckBox;
    CheckBox wallCheckBox;
    CheckBox pollsCheckBox;
    CheckBox soundCheckBox;
    CheckBox singleLinkCheckBox;
    CheckBox linksImagesCheckBox;

    Button okButton;

    /**
     * Set to 1 by the network-gated listeners when a change is saved.
     */
    int changeState = 0;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates its own layout, which must contain every id looked up below, or the casts and
        // calls on those views would fail.
        setContentView(R.layout.activity_save_nots_ufo);

        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The width is 90% of the screen, for example 720 px × 0.9 = 648 px. Any exception is
            // swallowed, leaving the default window size.
            int width = (int) (dm.widthPixels * 0.9);
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        catch (Exception e1){}

        linksCheckBox = (CheckBox) findViewById(R.id.checkBoxlinks);
        linksImagesCheckBox = (CheckBox) findViewById(R.id.checkBoxlinksimages);
        wallCheckBox = (CheckBox) findViewById(R.id.checkBoxwall);
        pollsCheckBox = (CheckBox) findViewById(R.id.checkBoxpolls);
        soundCheckBox = (CheckBox) findViewById(R.id.checkBoxsound);
        singleLinkCheckBox = (CheckBox) findViewById(R.id.checkBoxlinkssingle);

        okButton = (Button) findViewById(R.id.notsok);
        // Reports the links, wall and polls states on every press, with no network check, then
        // finishes. Lineup and private messages do not exist in this dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linksCheckBox.isChecked()) {
                    HttpUtil.reportEvent("on", "links", v.getContext());
                } else {
                    HttpUtil.reportEvent("off", "links", v.getContext());
                }
                if (wallCheckBox.isChecked()) {
                    HttpUtil.reportEvent("on", "wall", v.getContext());
                } else {
                    HttpUtil.reportEvent("off", "wall", v.getContext());
                }
                if (pollsCheckBox.isChecked()) {
                    HttpUtil.reportEvent("on", "polls", v.getContext());
                } else {
                    HttpUtil.reportEvent("off", "polls", v.getContext());
                }
                finish();
            }
        });

        // Default preferences, so the values written here are the same ones read by SaveNots.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The box is restored before its listener is attached, so setChecked here sends no report.
        // A missing key counts as enabled.
        if (prefs.getBoolean("pushnots", true)) {
            linksCheckBox.setChecked(true);
        } else {
            linksCheckBox.setChecked(false);
        }
        // When online, it reports and stores "pushnots". When offline, it shows a toast and leaves
        // the preference unchanged.
        linksCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (AppUtils.isNetworkAvailable(buttonView.getContext())) {
                    if (isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("on", "links", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnots", true);
                        editor.apply();
                    }
                    if (!isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("off", "links", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnots", false);
                        editor.apply();
                    }
                } else {
                    AppUtils.showShortToast("Go online to change notification settings", buttonView.getContext());
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                }
            }
        });

        // The image setting has no network gate and no report, only a local write.
        if (prefs.getBoolean("pushnotsimg", true)) {
            linksImagesCheckBox.setChecked(true);
        } else {
            linksImagesCheckBox.setChecked(false);
        }
        // apply() persists asynchronously, one key per toggle.
        linksImagesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pushnotsimg", true);
                    editor.apply();
                }
                if (!isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pushnotsimg", false);
                    editor.apply();
                }

            }
        });

        // Wall follows the same network-gated pattern, under the key "pushnotswall".
        if (prefs.getBoolean("pushnotswall", true)) {
            wallCheckBox.setChecked(true);
        } else {
            wallCheckBox.setChecked(false);
        }
        wallCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (AppUtils.isNetworkAvailable(buttonView.getContext())) {
                    if (isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("on", "wall", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotswall", true);
                        editor.apply();
                    }
                    if (!isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("off", "wall", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotswall", false);
                        editor.apply();
                    }
                } else {
                    AppUtils.showShortToast("Go online to change notification settings", buttonView.getContext());
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                }
            }
        });

        if (prefs.getBoolean("pushnotspoll", true)) {
            pollsCheckBox.setChecked(true);
        } else {
            pollsCheckBox.setChecked(false);
        }
        // The polls change is stored as "pushnotspoll" and reported as "polls".
        pollsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (AppUtils.isNetworkAvailable(buttonView.getContext())) {
                    if (isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("on", "polls", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotspoll", true);
                        editor.apply();
                    }
                    if (!isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("off", "polls", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotspoll", false);
                        editor.apply();
                    }
                } else {
                    AppUtils.showShortToast("Go online to change notification settings", buttonView.getContext());
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                }
            }
        });

        // Sound is local only. Unlike SaveNots, this dialog never hides the sound box, whatever
        // the API level.
        if (prefs.getBoolean("pushnotssound", true)) {
            soundCheckBox.setChecked(true);
        } else {
            soundCheckBox.setChecked(false);
        }
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pushnotssound", true);
                    editor.apply();
                }
                if (!isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pushnotssound", false);
                    editor.apply();
                }

            }
        });

        // "singlelinkbrowser" defaults to true when missing and is written only locally.
        if (prefs.getBoolean("singlelinkbrowser", true)) {
            singleLinkCheckBox.setChecked(true);
        } else {
            singleLinkCheckBox.setChecked(false);
        }
        singleLinkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("singlelinkbrowser", true);
                    editor.apply();
                }
                if (!isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("singlelinkbrowser", false);
                    editor.apply();
                }

            }
        });

    }

}
