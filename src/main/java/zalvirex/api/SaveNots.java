/*
 * Shows a settings dialog of notification checkboxes whose states are stored in the app's default
 * SharedPreferences. onCreate sizes the window, binds the views, and restores each box from its
 * preference key before attaching its listener, so restoring a box never triggers a report or a
 * write. Toggling one of the five push boxes reports the change through HttpUtil.reportEvent and
 * saves it, but only when the network is available. Toggling the image, sound or single-link box
 * only saves it. The OK button reports all five push states again and closes the dialog.
 */
package zalvirex.api;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings dialog for the full notification set, with rows shown, hidden and recolored according
 * to AppConfig flags.
 */
public class SaveNots extends AppCompatActivity {

    /**
     * Containers whose visibility or background is switched at the end of onCreate: the sound row,
     * the private-message row and the root background.
     */
    LinearLayout rootLayout;
    LinearLayout soundLayout;
    LinearLayout privateMsgLayout;

    /**
     * Each checkbox mirrors one boolean preference key, and a missing key reads as true.
     */
    CheckBox linksCheckBox;
    CheckBox wallCheckBox;
    CheckBox pollsCheckBox;
    CheckBox lineupCheckBox;
    CheckBox privateMsgCheckBox;
    CheckBox soundCheckBox;
    CheckBox singleLinkCheckBox;
    CheckBox linksImagesCheckBox;

    /**
     * These labels are only touched in night mode, where they are recolored.
     */
    TextView label1;
    TextView label2;
    TextView label3;
    TextView label4;
    TextView label5;
    TextView label6;
    TextView label7;
    TextView label8;

    /**
     * Divider views, recolored in night mode only.
     */
    View split;
    View split2;

    TextView titleText;
    Button okButton;

    int changeState = 0;

    /**
     * Assigned in onCreate before any listener is attached, so every listener can rely on it being
     * set.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those calls would
        // find nothing.
        setContentView(R.layout.activity_save_nots);

        try {
            // The window takes 90% of the screen width, and its height wraps the content. For
            // example, 1080 px × 0.9 = 972 px. If this throws, the exception is swallowed and the
            // window keeps its default size.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.9);
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        catch (Exception e1){}

        linksCheckBox = (CheckBox) findViewById(R.id.checkBoxlinks);
        linksImagesCheckBox = (CheckBox) findViewById(R.id.checkBoxlinksimages);
        wallCheckBox = (CheckBox) findViewById(R.id.checkBoxwall);
        pollsCheckBox = (CheckBox) findViewById(R.id.checkBoxpolls);
        lineupCheckBox = (CheckBox) findViewById(R.id.checkBoxlineup);
        privateMsgCheckBox = (CheckBox) findViewById(R.id.checkBoxprivatemsg);
        soundCheckBox = (CheckBox) findViewById(R.id.checkBoxsound);
        singleLinkCheckBox = (CheckBox) findViewById(R.id.checkBoxlinkssingle);

        soundLayout = (LinearLayout) findViewById(R.id.notssoundlayout);
        privateMsgLayout = (LinearLayout) findViewById(R.id.notsprivatemsglayout);
        rootLayout = (LinearLayout) findViewById(R.id.activity_save_nots);

        titleText = (TextView) findViewById(R.id.notstitle);

        label1 = (TextView) findViewById(R.id.label1);
        label2 = (TextView) findViewById(R.id.label2);
        label3 = (TextView) findViewById(R.id.label3);
        label4 = (TextView) findViewById(R.id.label4);
        label5 = (TextView) findViewById(R.id.label5);
        label6 = (TextView) findViewById(R.id.label6);
        label7 = (TextView) findViewById(R.id.label7);
        label8 = (TextView) findViewById(R.id.label8);

        split = (View) findViewById(R.id.vsplit);
        split2 = (View) findViewById(R.id.vsplit2);

        okButton = (Button) findViewById(R.id.notsok);
        // Sends the current on/off state of all five push categories, whether or not they changed,
        // then closes the dialog. It does not check the network first. The image, sound and
        // single-link boxes are not reported here.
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
                if (lineupCheckBox.isChecked()) {
                    HttpUtil.reportEvent("on", "lineup", v.getContext());
                } else {
                    HttpUtil.reportEvent("off", "lineup", v.getContext());
                }
                if (privateMsgCheckBox.isChecked()) {
                    HttpUtil.reportEvent("on", "privatemsgs", v.getContext());
                } else {
                    HttpUtil.reportEvent("off", "privatemsgs", v.getContext());
                }
                finish();
            }
        });

        // Default preferences, so other code reading the same keys sees these values.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The restore happens before the listener is attached below. Otherwise setChecked would
        // fire onCheckedChanged and send a report each time the dialog opens.
        if (prefs.getBoolean("pushnots", true)) {
            linksCheckBox.setChecked(true);
        } else {
            linksCheckBox.setChecked(false);
        }
        // When online, the listener records the new state on the server and stores it under
        // "pushnots". When offline, it only shows a toast and flips the box back, and the stored
        // value stays as it was.
        linksCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (AppUtils.isNetworkAvailable(buttonView.getContext())) {
                    if (isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("on", "links", buttonView.getContext());
                        // apply() writes asynchronously, so the listener does not block the UI
                        // thread on disk.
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

        // The image setting is stored locally only: it has no network check and no report.
        if (prefs.getBoolean("pushnotsimg", true)) {
            linksImagesCheckBox.setChecked(true);
        } else {
            linksImagesCheckBox.setChecked(false);
        }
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

        // Same pattern as the links box, with the key "pushnotswall" and the event name "wall".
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

        // The preference key is "pushnotspoll" while the reported name is "polls". Both strings
        // must stay as they are to match their existing users.
        if (prefs.getBoolean("pushnotspoll", true)) {
            pollsCheckBox.setChecked(true);
        } else {
            pollsCheckBox.setChecked(false);
        }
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

        // Same network-gated pattern, with the key "pushnotslineup" and the event name "lineup".
        if (prefs.getBoolean("pushnotslineup", true)) {
            lineupCheckBox.setChecked(true);
        } else {
            lineupCheckBox.setChecked(false);
        }
        lineupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (AppUtils.isNetworkAvailable(buttonView.getContext())) {
                    if (isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("on", "lineup", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotslineup", true);
                        editor.apply();
                    }
                    if (!isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("off", "lineup", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotslineup", false);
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

        // Key "pushnotsprivatemsg", reported as "privatemsgs". The box stays bound even when its
        // row is hidden below, and the OK button still reports its state.
        if (prefs.getBoolean("pushnotsprivatemsg", true)) {
            privateMsgCheckBox.setChecked(true);
        } else {
            privateMsgCheckBox.setChecked(false);
        }
        privateMsgCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (AppUtils.isNetworkAvailable(buttonView.getContext())) {
                    if (isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("on", "privatemsgs", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotsprivatemsg", true);
                        editor.apply();
                    }
                    if (!isChecked) {
                        changeState = 1;
                        HttpUtil.reportEvent("off", "privatemsgs", buttonView.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotsprivatemsg", false);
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

        // Sound is a local-only preference, written without any network check or report.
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

        // "singlelinkbrowser" also defaults to true when absent and is stored locally only.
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

        // On API 26 and above, the sound row is removed from view. Its checkbox and listener
        // remain bound, so the stored value is left unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            soundLayout.setVisibility(View.GONE);
        }

        // The private-message row is shown only when all three AppConfig conditions hold; if any
        // one fails, it is hidden.
        if (AppConfig.isLoggedIn && AppConfig.guestUserName.equals("verified") && AppConfig.showSoundAlerts) {
            privateMsgLayout.setVisibility(View.VISIBLE);
        } else {
            privateMsgLayout.setVisibility(View.GONE);
        }
        // Night mode recolors the background, the dividers, the text and the checkbox tints.
        // Without night mode, the layout's own colors stay as they are.
        if (AppConfig.nightMode) {
            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            split.setBackgroundColor(0xff353535);
            split2.setBackgroundColor(0xff353535);
            titleText.setTextColor(Color.WHITE);
            okButton.setTextColor(Color.WHITE);

            label1.setTextColor(Color.LTGRAY);
            label2.setTextColor(Color.LTGRAY);
            label3.setTextColor(Color.LTGRAY);
            label4.setTextColor(Color.LTGRAY);
            label5.setTextColor(Color.LTGRAY);
            label6.setTextColor(Color.LTGRAY);
            label7.setTextColor(Color.LTGRAY);
            label8.setTextColor(Color.LTGRAY);
            // The first matching state wins. "-state_checked" matches unchecked boxes (light
            // gray), and "state_checked" matches checked ones (white).
            ColorStateList csl = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[]{
                            Color.LTGRAY,
                            Color.WHITE
                    }
            );
            // The compat call applies the tint list across API levels. One shared list is enough
            // because ColorStateList is read-only.
            CompoundButtonCompat.setButtonTintList(privateMsgCheckBox, csl);
            CompoundButtonCompat.setButtonTintList(linksCheckBox, csl);
            CompoundButtonCompat.setButtonTintList(linksImagesCheckBox, csl);
            CompoundButtonCompat.setButtonTintList(wallCheckBox, csl);
            CompoundButtonCompat.setButtonTintList(pollsCheckBox, csl);
            CompoundButtonCompat.setButtonTintList(lineupCheckBox, csl);
            CompoundButtonCompat.setButtonTintList(soundCheckBox, csl);
            CompoundButtonCompat.setButtonTintList(singleLinkCheckBox, csl);
        }

    }

}
