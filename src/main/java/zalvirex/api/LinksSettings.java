/*
 * Shows a settings dialog for how links are displayed: two checkboxes, three mutually exclusive
 * layout buttons, and buttons to save, cancel or open the source picker. onCreate sizes the
 * window, reads the starting values, wires every listener, then applies labels and night-mode
 * colors. The listeners only change the pending fields showImages, blackTextLinks and
 * listDisplayType. Nothing is written until the save button copies those fields into AppConfig and
 * the default shared preferences. Cancel and the back key finish with RESULT_CANCELED, save
 * finishes with RESULT_OK, and the sources button hands off to LinksSources without saving.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LinksSettings extends AppCompatActivity {
    Button saveButton;
    Button cancelButton;
    Button sourcesButton;
    Button listButton;
    Button cardButton;
    Button timelineButton;
    TextView titleText;
    TextView displayText;
    RelativeLayout rootLayout;
    CheckBox imagesCheckBox;
    CheckBox titleColorCheckBox;
    View splitSetsView;
    /**
     * Pending values edited by the listeners and written only on save; onCreate replaces these
     * defaults with AppConfig values before any listener runs.
     */
    boolean showImages=true;
    boolean blackTextLinks=false;
    /**
     * Layout code as the click handlers assign it: "0" for the list button, "1" for card, "2" for
     * timeline.
     */
    String listDisplayType="0";
    SharedPreferences preferences;
    /**
     * All wiring happens here and nothing is read from savedInstanceState, so a recreated dialog
     * starts again from AppConfig and the stored preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatActivity me=this;
        setContentView(R.layout.activity_links_settings);
        // Any exception while sizing the window is swallowed, and the window then keeps the size
        // its layout gives it.
        try{
            // Make the dialog 80% of the screen width
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int deviceWidth = dm.widthPixels;
            double factor=0.8;
            // Example: a screen 1080 px wide gives (int)(1080 * 0.8) = 864 px, with the height
            // wrapping the content.
            int dialogWidth=(int)(deviceWidth*factor);
            me.getWindow().setLayout(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }catch(Exception e){

        }
        // setFinishOnTouchOutside exists from API 11. Passing false stops a tap outside the dialog
        // from closing it, so it closes only through save, cancel, back or the sources button.
        if (Build.VERSION.SDK_INT >= 11) {
            this.setFinishOnTouchOutside(false);
        }
        // The pending fields come from AppConfig, while the checkboxes below are set from stored
        // preferences. Until a box is toggled, its field keeps the AppConfig value, and that value
        // is what save writes.
        blackTextLinks= AppConfig.isDarkTheme;
        showImages =AppConfig.showAds;
        listDisplayType =AppConfig.defaultBadgeCount;
        splitSetsView=(View)findViewById(R.id.splitsets);
        titleText=(TextView)findViewById(R.id.lsettingstitle);
        rootLayout=(RelativeLayout) findViewById(R.id.activity_links_settings);
        displayText=(TextView)findViewById(R.id.linkdisplaytext);
        sourcesButton=(Button)findViewById(R.id.getsourcesbtn);
        sourcesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Go to another activity, where can choose news sources
                Context context = v.getContext();
                Intent intent = new Intent(context, LinksSources.class);
                // FORWARD_RESULT hands the caller's result slot on to LinksSources, so whatever
                // that activity sets reaches the original caller. Finishing right after drops any
                // unsaved checkbox or layout changes.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                // And close the settings activity
                finish();
            }
        });
        // Get the default preferences
        preferences=PreferenceManager.getDefaultSharedPreferences(this);
        imagesCheckBox=(CheckBox) findViewById(R.id.checkboximgshow);
        // A missing key defaults to true, so images are shown until the user turns them off.
        boolean showimages=preferences.getBoolean("showimagesinlinks", true);
        if(showimages){
            imagesCheckBox.setChecked(true);
        }else{
            imagesCheckBox.setChecked(false);
        }
        // setChecked above runs before this listener is attached, so setting the initial state
        // does not fire it; only user toggles update showImages.
        imagesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    showImages =true;
                }
                if(!isChecked){
                    showImages =false;
                }
            }
        });
        titleColorCheckBox=(CheckBox) findViewById(R.id.checkboxtitlecolor);
        // A missing key defaults to false; as above, the listener is attached only after the
        // initial check state is set.
        if(preferences.getBoolean("blacktextlinks", false)){
            titleColorCheckBox.setChecked(true);
        }else{
            titleColorCheckBox.setChecked(false);
        }
        titleColorCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    blackTextLinks =true;
                }
                if(!isChecked){
                    blackTextLinks =false;
                }
            }
        });
        saveButton=(Button)findViewById(R.id.linkssettingssok);
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Set the shared variable
                AppConfig.showAds =showImages;
                // Save the images preference
                SharedPreferences.Editor editor=preferences.edit();
                editor.putBoolean("showimagesinlinks", showImages);
                editor.apply();
                // Set the text color preference variable and save it
                AppConfig.isDarkTheme=blackTextLinks;
                editor.putBoolean("blacktextlinks", blackTextLinks);
                editor.apply();
                // Save the list display type
                AppConfig.defaultBadgeCount=listDisplayType;
                editor.putString("linkslistdisplaytypeview",listDisplayType);
                editor.apply();
                // RESULT_OK tells the caller that AppConfig and the preferences now hold the new
                // values.
                setResult(RESULT_OK);
                // Close the settings activity
                finish();
            }
        });
        cancelButton=(Button)findViewById(R.id.linkssettingsscancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // AppConfig and the preferences stay untouched, and the pending edits are
                // discarded along with the activity.
                setResult(RESULT_CANCELED);
                // Close the settings activity
                finish();
            }
        });

        listButton=(Button) findViewById(R.id.makelistlist);
        cardButton=(Button) findViewById(R.id.makelistcard);
        timelineButton=(Button) findViewById(R.id.makelisttimeline);
        // From API 21, the default button state-list animator changes elevation on press. Removing
        // it keeps the flat outline backgrounds from lifting.
        if (Build.VERSION.SDK_INT >= 21) {
            listButton.setStateListAnimator(null);
        }
        // The initial highlight reads AppConfig.defaultBadgeCount, which equals listDisplayType at
        // this point. In day mode only the selected button gets the outline, and the other two
        // keep whatever background they already have.
        if(AppConfig.defaultBadgeCount.equals("0")) {
            listButton.setBackgroundResource(R.drawable.oval_button_outline_black);
            if(AppConfig.nightMode) {
                listButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                listButton.setTextColor(Color.WHITE);
                cardButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                cardButton.setTextColor(Color.GRAY);
                timelineButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                timelineButton.setTextColor(Color.GRAY);
            }
        }
        // Each layout button sets the pending code and restyles all three buttons so that only it
        // looks selected. In night mode it gets the dark-mode outline and white text, while the
        // other two get cardBackgroundColor and gray text. In day mode it gets the black outline
        // and the others turn white, with their text colors left unchanged.
        listButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listDisplayType="0";
                // Change the appearance of the buttons
                if(AppConfig.nightMode) {
                    listButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                    listButton.setTextColor(Color.WHITE);
                    cardButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                    cardButton.setTextColor(Color.GRAY);
                    timelineButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                    timelineButton.setTextColor(Color.GRAY);
                }else{
                    listButton.setBackgroundResource(R.drawable.oval_button_outline_black);

                    cardButton.setBackgroundColor(Color.WHITE);
                    timelineButton.setBackgroundColor(Color.WHITE);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= 21) {
            cardButton.setStateListAnimator(null);
        }
        if(AppConfig.defaultBadgeCount.equals("1")) {
            cardButton.setBackgroundResource(R.drawable.oval_button_outline_black);
            if(AppConfig.nightMode) {
                cardButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                cardButton.setTextColor(Color.WHITE);
                listButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                listButton.setTextColor(Color.GRAY);
                timelineButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                timelineButton.setTextColor(Color.GRAY);
            }
        }
        // Same pattern as the list button, for code "1".
        cardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listDisplayType="1";
                // Change the appearance of the buttons
                if(AppConfig.nightMode){
                    cardButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                    cardButton.setTextColor(Color.WHITE);
                    listButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                    listButton.setTextColor(Color.GRAY);
                    timelineButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                    timelineButton.setTextColor(Color.GRAY);
                }else{
                    cardButton.setBackgroundResource(R.drawable.oval_button_outline_black);
                    listButton.setBackgroundColor(Color.WHITE);
                    timelineButton.setBackgroundColor(Color.WHITE);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= 21) {
            timelineButton.setStateListAnimator(null);
        }
        if(AppConfig.defaultBadgeCount.equals("2")) {
            timelineButton.setBackgroundResource(R.drawable.oval_button_outline_black);
            if(AppConfig.nightMode) {
                timelineButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                timelineButton.setTextColor(Color.WHITE);
                listButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                listButton.setTextColor(Color.GRAY);
                cardButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                cardButton.setTextColor(Color.GRAY);
            }
        }
        // Same pattern as the list button, for code "2".
        timelineButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listDisplayType="2";
                // Change the appearance of the buttons
                if(AppConfig.nightMode){
                    timelineButton.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                    timelineButton.setTextColor(Color.WHITE);
                    listButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                    listButton.setTextColor(Color.GRAY);
                    cardButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                    cardButton.setTextColor(Color.GRAY);
                }else{
                    timelineButton.setBackgroundResource(R.drawable.oval_button_outline_black);
                    listButton.setBackgroundColor(Color.WHITE);
                    cardButton.setBackgroundColor(Color.WHITE);
                }
            }
        });

        // Runs only after every view has been found, because it sets text on six of them.
        updateLabels();
        // Night mode recolors the container, divider and texts. It also tints the checkboxes
        // through CompoundButtonCompat, which applies the tint on older API levels as well.
        if(AppConfig.nightMode){
            // Set colors for night settings window
            splitSetsView.setBackgroundColor(Color.DKGRAY);
            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            titleText.setTextColor(Color.WHITE);
            saveButton.setTextColor(Color.WHITE);
            imagesCheckBox.setTextColor(Color.WHITE);
            titleColorCheckBox.setTextColor(Color.WHITE);
            sourcesButton.setTextColor(Color.WHITE);
            cancelButton.setTextColor(Color.GRAY);
            // Night button colors
            // Create a list of the colors we're going to use
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
            };
            int[] colors = new int[]{
                    Color.LTGRAY,
                    Color.WHITE
            };
            // The first state matches unchecked (a negated attribute) and the second matches
            // checked. ColorStateList uses the first entry that matches, so unchecked boxes are
            // light gray and checked ones white.
            ColorStateList colorStateList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(imagesCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(titleColorCheckBox, colorStateList);
        }else{

            // Create a list of the colors we're going to use
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
            };
            int[] colors = new int[]{
                    Color.LTGRAY,
                    Color.BLACK
            };
            // Same two states as in night mode, but checked boxes are tinted black to stand out on
            // the light background.
            ColorStateList colorStateList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(imagesCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(titleColorCheckBox, colorStateList);
        }
    }
    /**
     * The two language checks run independently. For any languageCode other than "en" or "gr", the
     * texts from the layout stay unchanged.
     */
    private void updateLabels(){
        if(AppConfig.languageCode.equals("en")){
            sourcesButton.setText("Select news sources");
            cancelButton.setText("Cancel");
            saveButton.setText("Save");
            imagesCheckBox.setText("Show images in links");
            titleColorCheckBox.setText("Use black color for text");
            displayText.setText("Appearance");

        }
        if(AppConfig.languageCode.equals("gr")){
            sourcesButton.setText("Επιλογή πηγών ειδήσεων");
            cancelButton.setText("Άκυρο");
            saveButton.setText("Αποθήκευση");
            imagesCheckBox.setText("Εμφάνιση εικόνων στα links");
            titleColorCheckBox.setText("Προβολή κειμένου με μαύρο χρώμα");
            displayText.setText("Εμφάνιση");
        }
    }
    /**
     * Sets RESULT_CANCELED before the default back handling finishes the activity, so the back key
     * behaves like cancel and nothing is saved.
     */
    @Override
    public void onBackPressed(){
        // React to back key press as cancel press
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
