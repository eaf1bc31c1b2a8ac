/*
 * Shows a dialog-sized screen for choosing between dark mode off, always on, or on a schedule with
 * editable start and end times. onCreate reads the current mode from AppConfig.adLoadCount and the
 * times from AppConfig.eveningNotifyTime (start) and AppConfig.morningNotifyTime (end). It then
 * wires two switches that exclude each other, a time picker for each time field, and the Cancel
 * and Save buttons. Save writes the mode to AppConfig and to the default SharedPreferences, and
 * Cancel puts back the times held when the screen opened. The last step colours the text, icons
 * and switches according to AppConfig.nightMode.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DarkModeActivity extends AppCompatActivity {

    SwitchCompat enabledSwitch;
    SwitchCompat scheduleSwitch;
    TextView startTimeText;
    TextView endTimeText;
    TextView statusText;
    TextView bottomText;
    TextView label;
    TextView startLabel;
    TextView endLabel;
    LinearLayout scheduleStartLayout;
    LinearLayout scheduleEndLayout;
    LinearLayout rootLayout;
    Button saveButton;
    Button cancelButton;
    /**
     * Default SharedPreferences; only the Save handler writes to it, under "night_mode_type" and
     * the two schedule time keys.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dark_mode);

        try {
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // Widens the window to 90% of the screen width, truncated by the int cast: a 1080 px
            // wide screen gives 972 px. Any failure here is swallowed, and the window keeps the
            // size from its layout.
            int width = (int)(displaymetrics.widthPixels * 0.9);
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e){ }

        AppConfig.enableFeatureCi = true;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        enabledSwitch = (SwitchCompat) findViewById(R.id.switch2);
        scheduleSwitch = (SwitchCompat) findViewById(R.id.switch3);
        startTimeText = (TextView) findViewById(R.id.starttime);
        endTimeText = (TextView) findViewById(R.id.endtime);
        statusText = (TextView) findViewById(R.id.dmstatus);
        bottomText = (TextView) findViewById(R.id.bott);
        label = (TextView) findViewById(R.id.label00);
        startLabel = (TextView) findViewById(R.id.labelstarts);
        endLabel = (TextView) findViewById(R.id.labelends);
        scheduleStartLayout = (LinearLayout) findViewById(R.id.layout1);
        scheduleEndLayout = (LinearLayout) findViewById(R.id.layout2);
        rootLayout = (LinearLayout) findViewById(R.id.dmodeactivity);


        statusText.setVisibility(View.GONE);

        // Builds the 12-hour suffix for the start time. For example, "19:00" parses with H:mm and
        // formats with hh:mm aa as "07:00 PM", so the field shows "19:00 (07:00 PM)", with the
        // AM/PM marker taken from the default locale. If parsing fails, the suffix stays empty and
        // only the raw value is shown.
        String timeStamp1 = "";
        try {

            SimpleDateFormat sdf1 = new SimpleDateFormat("H:mm"); // 24 hour format
            Date dt = sdf1.parse(AppConfig.eveningNotifyTime);
            SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aa");
            timeStamp1 = " (" + sdf2.format(dt) + ")";

        }
        catch(ParseException e){

            e.printStackTrace();
        }

        startTimeText.setText(AppConfig.eveningNotifyTime + timeStamp1);


        // Same conversion for the end time: "7:30" is displayed as "7:30 (07:30 AM)".
        String timeStamp2 = "";
        try {

            SimpleDateFormat sdf1 = new SimpleDateFormat("H:mm"); // 24 hour format
            Date dt = sdf1.parse(AppConfig.morningNotifyTime);
            SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aa");
            timeStamp2 = " (" + sdf2.format(dt) + ")";

        }
        catch(ParseException e){

            e.printStackTrace();
        }

        endTimeText.setText(AppConfig.morningNotifyTime + timeStamp2 );


        // AppConfig.adLoadCount holds the mode in the numbering the Save handler uses: 0 off, 1
        // always on, 2 scheduled. The switches are set here before their listeners are attached,
        // so no listener runs yet, which is why the typeface and status text are set by hand.
        if (AppConfig.adLoadCount == 1) {
            enabledSwitch.setChecked(true);
            enabledSwitch.setTypeface(Typeface.DEFAULT_BOLD);
            statusText.setText("Enabled");
        }

        if (AppConfig.adLoadCount == 2) {
            scheduleSwitch.setChecked(true);
            // The start and end rows are made visible here only for mode 2.
            scheduleStartLayout.setVisibility(View.VISIBLE);
            scheduleEndLayout.setVisibility(View.VISIBLE);
            scheduleSwitch.setTypeface(Typeface.DEFAULT_BOLD);
            statusText.setText("Enabled, scheduled");
        }

        // Enable switch changes state
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking this switch first unchecks the schedule switch, whose listener then
                // hides the time rows and writes "Disabled". The status is set to "Enabled" after
                // that call so that it overrides that text, and at most one switch stays on.
                if (isChecked) {
                    if (scheduleSwitch.isChecked())
                        scheduleSwitch.setChecked(false);

                    enabledSwitch.setTypeface(Typeface.DEFAULT_BOLD);
                    statusText.setText("Enabled");
                }
                else
                {
                    enabledSwitch.setTypeface(Typeface.DEFAULT);
                    statusText.setText("Disabled");
                }
            }
        });

        // Schedule switch changes state
        scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Mirrors the enable listener. Unchecking the enable switch first runs its else
                // branch, which writes "Disabled". This branch then shows the time rows and writes
                // its own status last.
                if (isChecked) {
                    if (enabledSwitch.isChecked())
                        enabledSwitch.setChecked(false);

                    scheduleSwitch.setTypeface(Typeface.DEFAULT_BOLD);
                    scheduleStartLayout.setVisibility(View.VISIBLE);
                    scheduleEndLayout.setVisibility(View.VISIBLE);
                    statusText.setText("Enabled, scheduled");
                }
                else
                {
                    scheduleSwitch.setTypeface(Typeface.DEFAULT);
                    scheduleStartLayout.setVisibility(View.GONE);
                    scheduleEndLayout.setVisibility(View.GONE);
                    statusText.setText("Disabled");
                }
            }
        });

        // User wants to change Start Time
        // Set new time
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar mcurrentTime = Calendar.getInstance();

                // Presets the picker with the stored start time: "21:45" splits into 21 and 45. If
                // the value is null or malformed, the split or parse throws, the exception is
                // ignored and the picker opens at 19:00.
                int hour = 19;
                int minute = 0;
                try {
                    String[] nt = AppConfig.eveningNotifyTime.split(":");

                    hour = Integer.parseInt(nt[0]);
                    minute = Integer.parseInt(nt[1]);
                }
                catch (Exception ex)
                {

                }

                TimePickerDialog mTimePicker;
                // The final true makes the picker use 24-hour mode, matching the H:mm strings
                // stored in AppConfig.
                mTimePicker = new TimePickerDialog(DarkModeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        // Zero-pads both parts, so hour 7 and minute 5 become "07:05", the form
                        // that is parsed below and stored in AppConfig.
                        String newStart = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);

                        // Validate time range
                        // Quick check,end & start wont be the same)
                        if (isTimeRangeValid(newStart, AppConfig.morningNotifyTime)) {

                            // Same 12-hour suffix as in onCreate: "21:45" gives " (09:45 PM)".
                            String timeStamp = "";
                            try {

                                SimpleDateFormat sdf1 = new SimpleDateFormat("H:mm"); // 24 hour format
                                Date dt = sdf1.parse(newStart);
                                SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aa");
                                timeStamp = " (" + sdf2.format(dt) + ")";

                            }
                            catch(ParseException e){

                                e.printStackTrace();
                            }

                            // Updates the global value right away, before Save; Cancel restores
                            // the value held when the screen opened.
                            AppConfig.eveningNotifyTime = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);
                            // The field shows the padded 24-hour value followed by the suffix,
                            // e.g. "21:45 (09:45 PM)".
                            startTimeText.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute) +  timeStamp);
                        }
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("Set Start Time");
                mTimePicker.show();
            }
        });


        // User wants to change End Time
        // Set new time
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar mcurrentTime = Calendar.getInstance();

                int hour = 19;
                int minute = 0;
                try {
                    // Presets the picker with the stored end time, split and parsed the same way
                    // as the start time.
                    String[] nt = AppConfig.morningNotifyTime.split(":");

                    hour = Integer.parseInt(nt[0]);
                    minute = Integer.parseInt(nt[1]);
                }
                catch (Exception ex)
                {

                }

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(DarkModeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        String newEnd = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);

                        // Validate time range
                        // Quick check,end & start wont be the same)
                        if (isTimeRangeValid(AppConfig.eveningNotifyTime, newEnd)) {

                            String timeStamp = "";
                            try {

                                SimpleDateFormat sdf1 = new SimpleDateFormat("H:mm"); // 24 hour format
                                Date dt = sdf1.parse(newEnd);
                                SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aa");
                                timeStamp = " (" + sdf2.format(dt) + ")";

                            }
                            catch(ParseException e){

                                e.printStackTrace();
                            }

                            // Like the start time, the end time is written to AppConfig before
                            // Save, so the restore in Cancel covers it too.
                            AppConfig.morningNotifyTime = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);
                            endTimeText.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute) + timeStamp);
                        }
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("Set End Time");
                mTimePicker.show();
            }
        });

        // User wants changes ignored
        cancelButton = (Button) findViewById(R.id.sourcescancel);
        // Captured while onCreate runs, before any picker can change AppConfig. Cancel copies
        // these back, which discards edits made in the pickers. The mode needs no restore because
        // only Save assigns AppConfig.adLoadCount.
        final String originalStartTime = AppConfig.eveningNotifyTime;
        final String originalEndTime = AppConfig.morningNotifyTime;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.eveningNotifyTime = originalStartTime;
                AppConfig.morningNotifyTime = originalEndTime;
                // RESULT_CANCELED lets the calling activity tell a dismissed screen from a saved
                // one.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // All Ok, user wants to save changes
        saveButton = (Button) findViewById(R.id.notsok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the switch pair to a mode: both off gives 0, only enable on gives 1, and
                // only schedule on gives 2. Each case sets AppConfig.adLoadCount and the
                // "night_mode_type" preference to the same number, so the in-memory and stored
                // values agree.
                if (scheduleSwitch.isChecked() == false && enabledSwitch.isChecked() == false) {
                    // No dark mode
                    AppConfig.adLoadCount = 0;
                    preferences.edit().putInt("night_mode_type", 0).apply();
                }

                if (enabledSwitch.isChecked() == true && scheduleSwitch.isChecked() == false) {
                    // Enabled
                    AppConfig.adLoadCount = 1;
                    preferences.edit().putInt("night_mode_type", 1).apply();
                }

                if (scheduleSwitch.isChecked() == true && enabledSwitch.isChecked() == false) {
                    // Scheduled
                    AppConfig.adLoadCount = 2;
                    preferences.edit().putInt("night_mode_type", 2).apply();
                    // The times are stored in preferences only in the scheduled case. In the other
                    // two cases, any edited times live only in AppConfig.
                    preferences.edit().putString("night_mode_schedule_start_time", AppConfig.eveningNotifyTime).apply();
                    preferences.edit().putString("night_mode_schedule_end_time", AppConfig.morningNotifyTime).apply();
                }

                // Save reports RESULT_OK whichever mode was picked.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // AppConfig.nightMode sets this screen's own colours, separate from the switches above.
        // When it is true the screen gets the card background colour and white text; otherwise the
        // layout's look stays and only the switch tints are set.
        if (AppConfig.nightMode == true) {
            // Dark backgnd, light text

            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);

            saveButton.setTextColor(Color.WHITE);

            bottomText.setTextColor(Color.WHITE);
            enabledSwitch.setTextColor(Color.WHITE);
            scheduleSwitch.setTextColor(Color.WHITE);
            label.setTextColor(Color.WHITE);

            startTimeText.setTextColor(Color.WHITE);
            endTimeText.setTextColor(Color.WHITE);
            startLabel.setTextColor(Color.WHITE);
            endLabel.setTextColor(Color.WHITE);

            // Cancel gets gray rather than white, which sets it apart from Save on the dark
            // background.
            cancelButton.setTextColor(Color.GRAY);

            // Set edit icons to white for time display
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_mode_edit_black_18dp44);
            // mutate() gives this drawable its own state, so the white colour filter does not tint
            // other uses of the same resource. This one instance is then set as the right-hand
            // icon of both time fields.
            img.mutate();
            img.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            startTimeText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            endTimeText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

            // Make Switch controls white or gray

            // State arrays control two states ("checked" and "not checked")
            int[][] state = new int[][] {
                    new int[] { -android.R.attr.state_checked }, // off
                    new int[] {  android.R.attr.state_checked }  // on
            };

            // Thumb colors
            //  Corresponding to off/on
            int[] thumbsColors = new int[] {
                    Color.LTGRAY,
                    Color.WHITE
            };

            // Trackfor colors
            //  Corresponding to off/on
            int[] trackColors = new int[]{
                    ContextCompat.getColor(this, R.color.datecolor),
                    Color.GRAY
            };

            // Apply colors to first switch
            Drawable drawable = DrawableCompat.wrap(enabledSwitch.getThumbDrawable());
            // ColorStateList takes the first state spec that matches. An unchecked switch matches
            // { -state_checked } and gets the first colour of each array, and a checked switch
            // gets the second. The tint is applied to the drawables returned by
            // DrawableCompat.wrap.
            DrawableCompat.setTintList(drawable, new ColorStateList(state, thumbsColors));
            Drawable drawable2 = DrawableCompat.wrap(enabledSwitch.getTrackDrawable());
            DrawableCompat.setTintList(drawable2, new ColorStateList(state, trackColors));

            // Apply colors to second switch
            Drawable drawable22 = DrawableCompat.wrap(scheduleSwitch.getThumbDrawable());
            // The schedule switch gets the same thumb and track lists, so both switches look alike
            // in the dark scheme.
            DrawableCompat.setTintList(drawable22, new ColorStateList(state, thumbsColors));
            Drawable drawable23 = DrawableCompat.wrap(scheduleSwitch.getTrackDrawable());
            DrawableCompat.setTintList(drawable23, new ColorStateList(state, trackColors));
        }
        else
        {
            // Leave things as they are but make sure switch colours are correct

            // State arrays control two states ("checked" and "not checked")
            int[][] state = new int[][] {
                    new int[] { -android.R.attr.state_checked }, // off
                    new int[] {  android.R.attr.state_checked }  // on
            };

            // Thumb colors
            //  Corresponding to off/on
            int[] thumbsColors = new int[] {
                    ContextCompat.getColor(this, R.color.switchthumb_off),
                    ContextCompat.getColor(this, R.color.switchthumb),
            };

            // Trackfor colors
            //  Corresponding to off/on
            int[] trackColors = new int[]{
                    ContextCompat.getColor(this, R.color.switchtrack_off),
                    ContextCompat.getColor(this, R.color.switchtrack)
            };

            // Apply colors to first switch
            Drawable drawable = DrawableCompat.wrap(enabledSwitch.getThumbDrawable());
            // Light scheme: the same off/on state mapping, with colours from the switchthumb_off,
            // switchthumb, switchtrack_off and switchtrack colour resources.
            DrawableCompat.setTintList(drawable, new ColorStateList(state, thumbsColors));
            Drawable drawable2 = DrawableCompat.wrap(enabledSwitch.getTrackDrawable());
            DrawableCompat.setTintList(drawable2, new ColorStateList(state, trackColors));

            // Apply colors to second switch
            Drawable drawable22 = DrawableCompat.wrap(scheduleSwitch.getThumbDrawable());
            DrawableCompat.setTintList(drawable22, new ColorStateList(state, thumbsColors));
            Drawable drawable23 = DrawableCompat.wrap(scheduleSwitch.getTrackDrawable());
            DrawableCompat.setTintList(drawable23, new ColorStateList(state, trackColors));

        }


    }

    /**
     * Rejects the pair only when the two strings are equal as text, and shows an alert when it
     * does. Any two different strings pass, including a range that crosses midnight such as
     * "22:00" to "06:00".
     */
    boolean isTimeRangeValid(String startTime, String endTime) {


        boolean valid = true;

        if (startTime.equals(endTime) == true) {
            valid = false;
            AppUtils.showAlertDialog("Start and End time cannot be the same", this, false);
        }

        return valid;

    }


}
