/*
 * Runs a dialog-sized screen where the user writes a wall post from text, emoji, inserted names
 * and an optional photo, then uploads it. onCreate wires the toolbar. Helper screens (WallBot,
 * Hashtags, Users, LineupBuild, Crop, the camera and the gallery) are started for results.
 * onActivityResult either inserts those results at the caret or turns them into a photo preview.
 * The shared fields photoPath and serverResponse carry the state. photoPath decides whether
 * submitPost starts the url-encoded TextPostTask or the multipart PhotoPostTask, and each task
 * writes serverResponse on its background thread for handleResult to read on the main thread.
 * Permission checks run before the camera, gallery and lineup screens, and
 * onRequestPermissionsResult resumes the same action once access is granted.
 */
package zalvirex.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen finishes with RESULT_OK only after the server answers exactly post_ok, and with
 * RESULT_CANCELED when the user closes or discards the draft, so the starting screen can tell a
 * published post from an abandoned one.
 */
public class FragmentWall_Newpost extends AppCompatActivity {

    EditText postTextBox;
    TextView nicknameView, userNameView;
    Button postButton;
    /**
     * keyboardButton and emojiButton take turns: keyboardButton is visible exactly while the emoji
     * panel is open. The back handler, the focus and click listeners and setPostingState all use
     * that visibility as the panel's state, so any new code that opens or closes the panel must
     * flip all three views together.
     */
    ImageButton closeButton, keyboardButton, emojiButton, addPhotoButton;
    ImageButton lineupButton, wallBotButton, atUserButton, hashtagButton;
    FrameLayout imageContainer;

    /**
     * Request codes for the gallery pick and the camera capture. They are static and not final, so
     * they are not constant expressions; onActivityResult compares them with if statements rather
     * than switch labels.
     */
    private static int pickImageRequest = 2858, wallPhoto = 2857;
    /**
     * Permission request codes. Being final with constant initializers makes them constant
     * expressions, which onRequestPermissionsResult needs in order to use them as case labels. The
     * three values must stay distinct.
     */
    private final int writeStorageRequest = 1424, readStorageRequest = 125, cameraRequest = 124;

    LinearLayout emojiLayout, postForm, headerLayout, replyToolbox;
    View postFormView, postStatusView;
    TextView postStatusMessage;
    /**
     * Snapshot of the text box, taken in submitPost on the main thread, so the background tasks
     * read a fixed string instead of touching the view.
     */
    private String replyText = "";
    /**
     * Comma-joined data of every ColoredTextSpan in the text. submitPost rebuilds it on each
     * attempt, and it stays empty when no user was inserted.
     */
    private String mentions = "";
    /**
     * Id of the post being answered, set by FragmentWall_Reply. It stays null for a new post, whose
     * text post then sends no parentid.
     */
    String parentId = null;
    InputMethodManager inputMethodManager;
    SharedPreferences preferences;
    private Context appContext;

    /**
     * Non-null from the moment a request starts until handleResult or onCancelled clears it.
     * submitPost will not start a second request of the same kind while it is set.
     */
    private TextPostTask textPostTask = null;
    private PhotoPostTask photoPostTask = null;

    /**
     * Both strings start empty because the code tests them with equals("") rather than for null.
     * An empty photoPath means the post has no photo.
     */
    public FragmentWall_Newpost() {
        photoPath = "";
        serverResponse = "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wall_newpost);

        // Sizes the window to 96% of the screen width, with wrapped height. For example, a width
        // of 1080 px gives (int)1036.8 = 1036 px. Any failure here is swallowed and the layout
        // keeps its own size.
        try {
            double w = getResources().getDisplayMetrics().widthPixels * 0.96;
            getWindow().setLayout((int)w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }catch(Exception ex){
        }
        // Touching outside the window does not close it, so a draft is only dropped through
        // confirmClose.
        setFinishOnTouchOutside(false);

        // appContext is this activity, kept for listeners and tasks, where this refers to the
        // inner class instead.
        appContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        AppConfig.enableFeatureCi = true;

        replyToolbox = (LinearLayout)findViewById(R.id.replytoolbox);
        headerLayout = (LinearLayout)findViewById(R.id.newpostheader);
        postForm = (LinearLayout)findViewById(R.id.post_form);
        nicknameView = (TextView)findViewById(R.id.mynickname);
        userNameView = (TextView)findViewById(R.id.wuser);
        postTextBox = (EditText)findViewById(R.id.walltextbox);
        imageContainer = (FrameLayout)findViewById(R.id.layoutextras_image);

        postFormView = findViewById(R.id.post_form);
        postStatusView = findViewById(R.id.post_status);
        postStatusMessage = (TextView)findViewById(R.id.post_status_message);

        // Only the en and gr language codes set a hint; any other code leaves the hint from the
        // layout.
        if(AppConfig.languageCode.equals("en")) postTextBox.setHint(getString(R.string.thoughts_en));
        if(AppConfig.languageCode.equals("gr")) postTextBox.setHint(getString(R.string.thoughts_gr));

        emojiButton = (ImageButton)findViewById(R.id.buttonEmojis);
        keyboardButton = (ImageButton)findViewById(R.id.buttonKeyboard);
        emojiLayout = (LinearLayout)findViewById(R.id.emojislayout);


        // Dims the post button to 0.3 while there is neither text nor a photo, and restores 1.0
        // once text appears. The alpha is only a visual cue: clicks still reach submitPost, which
        // does the real check. The watcher reads postButton, which is assigned further down, so it
        // relies on no text change firing before that assignment.
        postTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>0){
                    if(Build.VERSION.SDK_INT>=11){
                        // The exact float comparisons hold because every setAlpha call in this
                        // class passes the literal 0.3f or 1.0f.
                        if(postButton.getAlpha()==0.3f) postButton.setAlpha(1.0f);
                    }
                }
                else{
                    if(Build.VERSION.SDK_INT>=11){
                        // Deleting all the text keeps the button bright while a photo is attached,
                        // because a photo-only post is allowed.
                        if(postButton.getAlpha()==1.0f && photoPath.equals("")) postButton.setAlpha(0.3f);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Shows AppConfig.userNickname as the author label. The same value is sent as the
        // nickname field, and submitPost refuses to post while it is empty.
        if(!AppConfig.userNickname.equals("")) nicknameView.setText(AppConfig.userNickname);
        // A non-empty AppConfig.userName is shown with an @ prefix. Otherwise the view is
        // set to GONE, so it takes no space in the header.
        if(!AppConfig.userName.equals("")) {
            userNameView.setText("@" + AppConfig.userName);
            userNameView.setVisibility(View.VISIBLE);
        }else {
            userNameView.setVisibility(View.GONE);
        }

        // Makes sure the screen opens without the soft keyboard showing.
        if(inputMethodManager!=null) inputMethodManager.hideSoftInputFromWindow(postTextBox.getWindowToken(), 0);

        postButton = (Button)findViewById(R.id.wallpostdo);
        // Starts dimmed because the box is empty and no photo is attached. The SDK check guards
        // setAlpha, which needs API 11.
        if(Build.VERSION.SDK_INT>=11)  postButton.setAlpha(0.3f);

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });

        closeButton = (ImageButton)findViewById(R.id.newpostclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClose();
            }
        });

        addPhotoButton = (ImageButton)findViewById(R.id.addphototopost);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photo_terms_300 defaults to true, so the terms dialog appears until the user
                // agrees once. Agree stores false and later taps go straight to the source dialog.
                // Cancel stores nothing, so the terms show again next time.
                if (preferences.getBoolean("photo_terms_300",true)) {
                    AlertDialog.Builder builder;
                    if (AppConfig.nightMode) {
                        builder = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                    } else {
                        builder = new AlertDialog.Builder(v.getContext());
                    }

                    builder.setCancelable(false);
                    if (AppConfig.languageCode.equals("en")) builder.setMessage(getString(R.string.wallphototerms));
                    // Button labels default to English and are replaced only for gr, the same way
                    // as the message above.
                    String btnCancel = "Cancel", btnSubmit = "I Agree";

                    if (AppConfig.languageCode.equals("gr")) {
                        builder.setMessage(getString(R.string.wallphototermsgr));
                        btnCancel = "Άκυρο"; btnSubmit = "Αποδέχομαι";
                    }

                    builder.setPositiveButton(btnSubmit,
                        new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             preferences.edit().putBoolean("photo_terms_300",false).apply();
                             showPhotoSourceDialog();
                         }
                     });

                    builder.setNegativeButton(btnCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                            }
                        });

                    AlertDialog alert = builder.create();
                    alert.show();
                    // The dialog's message view exists only after show(), so it is looked up
                    // afterwards. If the lookup or cast fails, the exception is swallowed and the
                    // default text size stays.
                    try {
                        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                        messageText.setTextSize(14);
                    } catch (Exception ex) {
                    }
                }else{
                    showPhotoSourceDialog();
                }
            }
        });

        wallBotButton = (ImageButton)findViewById(R.id.wallbotbtn);
        wallBotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppConfig.enableFeatureCl = false;
                Intent i = new Intent(appContext, WallBot.class);
                // Each helper screen gets actiontype 2 and its own AppConfig request code.
                // onActivityResult tells the results apart only by those codes, so delayStep11,
                // delayStep12 and delayStep13 must all differ.
                i.putExtra("actiontype",2);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(i, AppConfig.delayStep11);
            }
        });

        hashtagButton = (ImageButton)findViewById(R.id.wallhashtagbtn);
        hashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppConfig.enableFeatureCl = false;
                Intent i = new Intent(appContext, Hashtags.class);
                i.putExtra("actiontype",2);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(i, AppConfig.delayStep12);
            }
        });

        atUserButton = (ImageButton)findViewById(R.id.wallatuser);
        atUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppConfig.enableFeatureCl = false;
                Intent i = new Intent(appContext, Users.class);
                i.putExtra("actiontype",2);
                // The Users screen is also given pid "0" alongside the action type.
                i.putExtra("pid","0");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(i, AppConfig.delayStep13);
            }
        });

        lineupButton = (ImageButton)findViewById(R.id.buildlineup);
        // The lineup button is shown only when AppConfig.showVibrateAlerts is set. The click
        // listener is attached either way.
        if(!AppConfig.showVibrateAlerts)  lineupButton.setVisibility(View.GONE);
        lineupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkLineupPermissions();
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the emoji panel: the emoji button hides and the keyboard button takes its
                // place.
                emojiButton.setVisibility(View.GONE);
                emojiLayout.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding the soft keyboard lets the emoji panel use that space instead of sharing
                // the screen with it.
                imm.hideSoftInputFromWindow(postTextBox.getWindowToken(), 0);
            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                keyboardButton.setVisibility(View.GONE);
                emojiLayout.setVisibility(View.GONE);
                emojiButton.setVisibility(View.VISIBLE);
                // Focus returns to the text box before the keyboard is forced on, so typed input
                // lands there.
                postTextBox.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });


        // Refocusing the text box closes the emoji panel. This keeps the rule that a visible
        // keyboardButton means the panel is open.
        postTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && keyboardButton.getVisibility()==View.VISIBLE){
                    keyboardButton.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.GONE);
                    emojiButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // A tap on an already focused box fires no focus change, so this click listener closes the
        // panel in that case.
        postTextBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                    if(keyboardButton.getVisibility()==View.VISIBLE){
                        keyboardButton.setVisibility(View.GONE);
                        emojiLayout.setVisibility(View.GONE);
                        emojiButton.setVisibility(View.VISIBLE);
                    }
            }
        });

        // Builds the emoji grid once. The panel stays hidden until the emoji button is pressed.
        loadEmojis();


        //NIGHT MODE
        if(AppConfig.nightMode){
            postStatusView.setBackgroundColor(AppConfig.cardBackgroundColor);
            postStatusMessage.setTextColor(AppConfig.lightTextColor);
            postForm.setBackgroundColor(AppConfig.cardBackgroundColor);
            headerLayout.setBackgroundResource(R.drawable.panelborderbottomthin_dark_mode);

            postButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
            nicknameView.setTextColor(Color.WHITE);
            postTextBox.setTextColor(Color.WHITE);
            postTextBox.setHintTextColor(Color.GRAY);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_white_24dp));

            // mutate() gives this button its own drawable state, so the gray filter does not tint
            // other views that load the same resource. The same pattern repeats for each toolbar
            // icon below.
            Drawable emojiIcon = ContextCompat.getDrawable(this, R.drawable.round_sentiment_satisfied_gray_24);
            emojiIcon.mutate();
            emojiIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            emojiButton.setImageDrawable(emojiIcon);

            Drawable keyboardIcon = ContextCompat.getDrawable(this, R.drawable.outline_keyboard_gray_24);
            keyboardIcon.mutate();
            keyboardIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            keyboardButton.setImageDrawable(keyboardIcon);

            Drawable lineupIcon = ContextCompat.getDrawable(this, R.drawable.lineupbuilder3);
            lineupIcon.mutate();
            lineupIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            lineupButton.setImageDrawable(lineupIcon);

            Drawable atUserIcon = ContextCompat.getDrawable(this, R.drawable.atuser);
            atUserIcon.mutate();
            atUserIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            atUserButton.setImageDrawable(atUserIcon);

            Drawable hashtagIcon = ContextCompat.getDrawable(this, R.drawable.hashtags);
            hashtagIcon.mutate();
            hashtagIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            hashtagButton.setImageDrawable(hashtagIcon);

            Drawable wallBotIcon = ContextCompat.getDrawable(this, R.drawable.infotags2g);
            wallBotIcon.mutate();
            wallBotIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            wallBotButton.setImageDrawable(wallBotIcon);

            Drawable photoIcon = ContextCompat.getDrawable(this, R.drawable.ic_add_a_photo_black_24dp2);
            photoIcon.mutate();
            photoIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            addPhotoButton.setImageDrawable(photoIcon);
        }
        else{
            // In light mode only the status view's background and text colour are set; every other
            // view keeps the styling from its layout.
            postStatusView.setBackgroundColor(ContextCompat.getColor(this, R.color.replybackwhite));
            postStatusMessage.setTextColor(AppConfig.lightTextColor);
        }
    }


    //EMOJIS
    public String codePointToString(int codePoint){
        return new String(Character.toChars(codePoint));
    }

    ArrayList<Integer> emojiCodes;
    /**
     * Fills emojiLayout with horizontal rows of tappable TextViews, numOfRow cells per row. Each
     * cell shows one code point from emojiCodes, keeps that code point as its tag, and inserts it
     * into the text box when tapped.
     */
    void loadEmojis(){
        // The order of this list is the order of the grid, left to right and then row by row.
        emojiCodes = new ArrayList<Integer>();
        emojiCodes.add(0x1F600);
        emojiCodes.add(0x1F603);
        emojiCodes.add(0x1F604);
        emojiCodes.add(0x1F601);
        emojiCodes.add(0x1F606);
        emojiCodes.add(0x1F605);
        emojiCodes.add(0x1F923);
        emojiCodes.add(0x1F602);
        emojiCodes.add(0x1F642);
        emojiCodes.add(0x1F643);
        emojiCodes.add(0x1F609);
        emojiCodes.add(0x1F60A);
        emojiCodes.add(0x1F632);
        emojiCodes.add(0x1F607);
        emojiCodes.add(0x1F60D);
        emojiCodes.add(0x1F929);
        emojiCodes.add(0x1F618);
        emojiCodes.add(0x1F617);
        emojiCodes.add(0x263A);
        emojiCodes.add(0x1F61A);
        emojiCodes.add(0x1F619);
        emojiCodes.add(0x1F60B);
        emojiCodes.add(0x1F61B);
        emojiCodes.add(0x1F61C);
        emojiCodes.add(0x1F92A);
        emojiCodes.add(0x1F61D);
        emojiCodes.add(0x1F911);
        emojiCodes.add(0x1F917);
        emojiCodes.add(0x1F92D);
        emojiCodes.add(0x1F92B);
        emojiCodes.add(0x1F914);
        emojiCodes.add(0x1F910);
        emojiCodes.add(0x1F928);
        emojiCodes.add(0x1F610);
        emojiCodes.add(0x1F611);
        emojiCodes.add(0x1F636);
        emojiCodes.add(0x1F60F);
        emojiCodes.add(0x1F60E);
        emojiCodes.add(0x1F913);
        emojiCodes.add(0x1F612);
        emojiCodes.add(0x1F644);
        emojiCodes.add(0x1F62C);
        emojiCodes.add(0x1F925);
        emojiCodes.add(0x1F60C);
        emojiCodes.add(0x1F614);
        emojiCodes.add(0x1F62A);
        emojiCodes.add(0x1F924);
        emojiCodes.add(0x1F634);
        emojiCodes.add(0x1F622);
        emojiCodes.add(0x1F62D);
        emojiCodes.add(0x1F631);
        emojiCodes.add(0x1F624);
        emojiCodes.add(0x1F622);
        emojiCodes.add(0x1F608);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        final int itemSize = AppUtils.dpToPx(36, this);
        final float ltHeight = AppUtils.scaleByDensity(36.0f, this);
        final int margin = AppUtils.dpToPx(2, this);
        // Integer division decides how many cells fit across. If the screen is 1080 px and
        // itemSize comes to 108 px, numOfRow is 10, and the 54 codes make five full rows plus a
        // last row of 4. If one cell is wider than the screen, numOfRow is 0, counter never equals
        // it, and every cell goes into one row that is added after the loop.
        int numOfRow = screenWidth / itemSize;

        // Clearing first means a repeated call replaces the grid instead of appending a second
        // copy.
        emojiLayout.removeAllViews();
        if(AppConfig.nightMode) emojiLayout.setBackgroundColor(AppConfig.cardBackgroundColor);

        LinearLayout innerLayout = null;
        int counter = 0;
        // One LayoutParams object is shared by every cell, so every cell gets the same size and
        // margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, (int)ltHeight);
        lp.setMargins(2, 2, 2, 2);

        for (int i = 0; i < emojiCodes.size(); i++) {
            // counter is 0 at the start of each row, so a fresh horizontal row is created before
            // its first cell.
            if(counter==0){
                innerLayout = new LinearLayout(this);
                innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                innerLayout.setGravity(Gravity.CENTER_VERTICAL);
            }

            TextView item = new TextView(this);
            item.setText(codePointToString(emojiCodes.get(i)));
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.emoji_font));
            // The tag keeps the code point as an Integer, so the click handler can rebuild the
            // string without parsing the visible text.
            item.setTag(emojiCodes.get(i));
            item.setPadding(margin, margin, margin, margin);
            item.setLayoutParams(lp);
            if(AppConfig.nightMode) {
                item.setBackgroundColor(AppConfig.cardBackgroundColor);
            }
            else {
                item.setBackgroundColor(Color.WHITE);
            }
            item.setTextColor(Color.BLACK);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast unboxes the Integer tag. The emoji is inserted at the selection
                    // start, so when a range is selected it goes in before the range and does not
                    // replace it.
                    int code = (int)v.getTag();
                    postTextBox.getText().insert(postTextBox.getSelectionStart(), codePointToString(code));
                }
            });

            innerLayout.addView(item);
            counter++;
            // A full row is attached and counter is reset, so the next cell starts a new row.
            if(counter==numOfRow) {
                emojiLayout.addView(innerLayout);
                innerLayout = null;
                counter = 0;
            }
        }

        // Attaches the last, partly filled row. When the count divides evenly, innerLayout is
        // already null and nothing more is added.
        if(innerLayout!=null) emojiLayout.addView(innerLayout);
    }

    /**
     * Offers a camera shot (item 0) or a gallery pick (item 1). Each path checks its own
     * permissions before launching. Cancel only closes the dialog.
     */
    private void showPhotoSourceDialog(){
        AlertDialog.Builder builder;
        if(AppConfig.nightMode) {
            builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
        }
        else {
            builder = new AlertDialog.Builder(this);
        }

        CharSequence names[] = new CharSequence[] {"From Camera", "From Gallery"};

        builder.setTitle("Add photo").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which==0) checkCameraPermissions();
                if (which==1) pickFromGallery();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }


    /**
     * Validates and starts the upload. It needs a non-empty AppConfig.userNickname, refuses to
     * start while a request of the same kind is running, and needs either text or a photo. Whether
     * photoPath is empty at this moment decides between the text task and the photo task.
     */
    public void submitPost() {
        if (AppConfig.userNickname.equals("")) {
            AppUtils.showShortToast("Please enter your nickname", this);
            return;
        } else {
            if (photoPath.equals("")) {
                // Only the task matching the current mode is checked. The guard stops a double tap
                // from sending the same post twice.
                if (textPostTask != null) return;
            } else {
                if (photoPostTask != null) return;
            }
        }

        postTextBox.setError(null);
        boolean cancel = false;
        View focusView = null;
        mentions = "";

        // Each ColoredTextSpan comes from a user inserted through the @ picker. The spans' text
        // fields are joined with commas and the trailing comma is dropped; for example, two spans
        // holding 12 and 34 give 12,34. Any failure sends no mentions rather than blocking the
        // post.
        try{
            Editable e = postTextBox.getText();
            ColoredTextSpan[] spans = e.getSpans(0, e.length(), ColoredTextSpan.class);
            for (ColoredTextSpan s : spans) {
                mentions += s.text + ",";
            }
            if(!mentions.equals("")) mentions = mentions.substring(0, mentions.length()-1);
        }catch(Exception ex){
            mentions = "";
        }

        // The text is read as typed and is not trimmed, so whitespace-only text counts as content
        // here.
        replyText = postTextBox.getText().toString();

        // A photo alone is enough. Only a post with neither a photo nor text is rejected; the
        // error shows on the box and focus moves there.
        if (photoPath.equals("") && TextUtils.isEmpty(replyText)) {
            postTextBox.setError(getString(R.string.error_field_required));
            focusView = postTextBox;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Posting under the nickname admin needs an explicit confirmation first. Cancel leaves
            // the form unchanged and starts no task.
            if(AppConfig.userNickname.equals("admin")){
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setTitle("Post as Admin?");

                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        postStatusMessage.setText("Posting your thoughts...");
                        // The form is locked before the task starts, so the draft cannot be edited
                        // or closed while the upload runs.
                        setPostingState(true);
                        if (photoPath.equals("")) {
                            textPostTask = new TextPostTask();
                            textPostTask.execute((Void) null);
                        }
                        else {
                            photoPostTask = new PhotoPostTask();
                            photoPostTask.execute((Void) null);
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                android.app.AlertDialog alertD = alertDialogBuilder.create();
                alertD.show();
            }
            else {
                postStatusMessage.setText("Posting your thoughts...");
                // Same start sequence as the admin branch, without the confirmation step.
                setPostingState(true);
                if (photoPath.equals("")) {
                    textPostTask = new TextPostTask();
                    textPostTask.execute((Void) null);
                }
                else {
                    photoPostTask = new PhotoPostTask();
                    photoPostTask.execute((Void) null);
                }
            }
        }
    }


    /**
     * Sends a text-only post as a url-encoded form body. The outcome travels through
     * serverResponse; the returned Boolean is true on every path and handleResult decides by the
     * response alone. A network failure cancels the task, so onCancelled runs instead of
     * onPostExecute.
     */
    public class TextPostTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                // Values are read from AppConfig and the snapshot fields at the moment the
                // background thread runs. Uri.Builder percent-encodes each value, so
                // getEncodedQuery yields a body such as nickname=a%20b&uid=... with the fields in
                // this order.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname",  AppConfig.userNickname)
                        .appendQueryParameter("uid",  AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("rtext", replyText)
                        .appendQueryParameter("mentions", mentions)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                if (parentId != null) builder.appendQueryParameter("parentid", parentId);

                String query = builder.build().getEncodedQuery();

                URL url = new URL(AppConfig.wallNewPostUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Allows 16 s to connect and 12 s for each read. If either runs out, a
                // SocketTimeoutException cancels the task.
                connection.setConnectTimeout(16000);
                connection.setReadTimeout(12000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "ExampleStudio");
                connection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // Fixed-length streaming needs the exact byte count before writing. The encoded
                // query is plain ASCII, so getBytes() gives that length whatever the default
                // charset is.
                connection.setFixedLengthStreamingMode(query.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());

                out.write(query.getBytes());
                out.flush();
                out.close();

                // The whole reply body becomes serverResponse, which handleResult compares with
                // post_ok.
                InputStream in = new BufferedInputStream(connection.getInputStream());
                serverResponse = HttpUtil.readStream(in);

            } catch (MalformedURLException e) {
                // cancel(true) marks the task as cancelled, so AsyncTask calls onCancelled instead
                // of onPostExecute, and the user sees the network error toast.
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                // Runs on success and failure alike, so the connection is always released.
                if (connection != null)  connection.disconnect();
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        /**
         * Clears the running-task marker first so a retry can start. It then finishes with
         * RESULT_OK on an exact post_ok reply; otherwise it unlocks the form and explains the
         * failure.
         */
        protected void handleResult(boolean success){
            textPostTask = null;
            if (serverResponse.equals("post_ok")) {
                // The thank-you toast appears only when AppConfig.viewMode is "1". The screen
                // closes in either case.
                if (AppConfig.viewMode.equals("1")) AppUtils.showShortToast("Thank you for sharing your thoughts!", appContext);

                if(postTextBox!=null) {
                    postTextBox.clearFocus();
                    if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(postTextBox.getWindowToken(), 0);
                }

                mentions = "";
                setResult(Activity.RESULT_OK);
                finish();
            }
            else {
                setPostingState(false);

                // A bad_words reply with a pipe carries the offending words after it:
                // bad_words|foo splits into [bad_words, foo], and foo is appended to the message.
                // The pattern is [|] because a bare | means alternation in a regex. This branch
                // always builds the English text; only the reply without a pipe picks English or
                // Greek by language code.
                if (serverResponse.contains("bad_words")) {
                    if(serverResponse.contains("|")) {
                        String f1 = serverResponse;
                        String[] parts = f1.split("[|]");
                        if(parts.length>1){
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en) +
                                    " Prohibited words found: " + parts[1], appContext, false);
                        }else{
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), appContext, false);
                        }
                    }else
                    {
                        if(AppConfig.languageCode.equals("en")) AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), appContext, false);
                        else AppUtils.showAlertDialog(getString(R.string.bad_wallwords_gr), appContext, false);
                    }
                }
                else AppUtils.showShortToast(serverResponse, appContext);
            }
        }

        @Override
        protected void onCancelled() {
            // Unlocks the form so the user can retry. The application context is used for the
            // toast because this callback runs on the task.
            textPostTask = null;
            setPostingState(false);
            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }
    }


    /**
     * Sends the same fields as a multipart form, with the image file attached as rphoto.
     * serverResponse ends up holding the last line of the reply; if the reply has no lines, it
     * keeps whatever it held before.
     */
    public class PhotoPostTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String charset = "UTF-8";
                MultipartRequest multipart = new MultipartRequest(AppConfig.wallNewPostUrl, charset, AppConfig.teamCode);
                multipart.addFormField("nickname", AppConfig.userNickname);
                multipart.addFormField("uid", AppConfig.userId);
                multipart.addFormField("uname", AppConfig.userName);
                multipart.addFormField("utoken", AppConfig.sessionToken);
                // Empty text is sent as the literal string null, so the rtext field is never blank
                // in a photo post.
                if(replyText.equals("")) multipart.addFormField("rtext","null");
                else multipart.addFormField("rtext",replyText);
                multipart.addFormField("mentions",mentions);
                multipart.addFormField("key",AppConfig.apiKey);
                multipart.addFormField("os", "android");
                multipart.addFormField("deviceid",AppConfig.hashedDeviceId);
                multipart.addFormField("empty", "0");
                // photoPath is read again when the task runs, so the file attached is whatever the
                // field points to at that moment.
                if(!photoPath.equals("")) multipart.addFilePart("rphoto", new File(photoPath));

                List<String> response = multipart.finish();

                // Every reply line is echoed to standard output as well as stored; only the last
                // one survives in serverResponse.
                System.out.println("SERVER REPLIED:");
                for (String line : response) {
                    serverResponse = line;
                    System.out.println(line);
                }
            } catch (MalformedURLException e) {
                // Same cancellation path as the text task: onCancelled resets photoPostTask and
                // unlocks the form.
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        protected void handleResult(boolean success){
            // Mirrors the text task's result handling, but clears photoPostTask so another photo
            // post can start.
            photoPostTask = null;
            if (serverResponse.equals("post_ok")) {
                if (AppConfig.viewMode.equals("1")) AppUtils.showShortToast("Thank you for sharing your thoughts!", appContext);

                if(postTextBox!=null) {
                    postTextBox.clearFocus();
                    if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(postTextBox.getWindowToken(), 0);
                }

                mentions = "";
                setResult(Activity.RESULT_OK);
                finish();
            }
            else {
                setPostingState(false);

                // Same bad_words handling as the text task: the pipe form names the words in
                // English, and the plain form follows the language code.
                if (serverResponse.contains("bad_words")) {
                    if(serverResponse.contains("|")) {
                        String f1 = serverResponse;
                        String[] parts = f1.split("[|]");
                        if(parts.length>1){
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en) +
                                    " Prohibited words found: " + parts[1], appContext, false);
                        }else{
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), appContext, false);
                        }
                    }else
                    {
                        if(AppConfig.languageCode.equals("en")) AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), appContext, false);
                        else AppUtils.showAlertDialog(getString(R.string.bad_wallwords_gr), appContext, false);
                    }
                }
                else AppUtils.showShortToast(serverResponse, appContext);
            }
        }

        @Override
        protected void onCancelled() {
            // Unlocks the form after a failed photo upload. photoPath is kept, so a retry sends
            // the same image.
            photoPostTask = null;
            setPostingState(false);
            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }
    }


    /**
     * When cloma is true, the tool row is swapped for the status view, the close button and the
     * text box are disabled, the keyboard is hidden and the emoji panel is closed. When false, the
     * form returns, with the emoji panel left closed. postButton itself is not touched here.
     */
    private void setPostingState(boolean cloma){
        if(cloma){
            closeButton.setEnabled(false);
            postTextBox.setEnabled(false);
            replyToolbox.setVisibility(View.GONE);
            postStatusView.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(postTextBox.getWindowToken(), 0);

            keyboardButton.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
            // Closing the panel here keeps the keyboardButton-visible rule true while the form is
            // locked.
            emojiButton.setVisibility(View.VISIBLE);
        }
        else{
            closeButton.setEnabled(true);
            postTextBox.setEnabled(true);
            replyToolbox.setVisibility(View.VISIBLE);
            postStatusView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        if(textPostTask != null || photoPostTask != null) return;
        if(keyboardButton.getVisibility()==View.VISIBLE){
            keyboardButton.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
            emojiButton.setVisibility(View.VISIBLE);
        }else {
            confirmClose();
        }
    }

    /**
     * Finishes with RESULT_CANCELED at once when the text is blank after trimming and no photo is
     * attached; otherwise it asks before discarding. Whitespace-only text counts as blank here,
     * even though submitPost would accept it.
     */
    void confirmClose(){
        if (postTextBox != null) {
            postTextBox.clearFocus();
            if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(postTextBox.getWindowToken(), 0);
        }

        // The null check on photoPath comes before equals, so a null path leads to the discard
        // dialog rather than an exception.
        if(postTextBox.getText().toString().trim().equals("") && photoPath!=null && photoPath.equals("")){
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else {
            AlertDialog.Builder builder;
            if (AppConfig.nightMode) {
                builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
            } else {
                builder = new AlertDialog.Builder(this);
            }

            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to discard your post?");

            builder.setPositiveButton("Discard",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Started with delayStep15. onActivityResult takes the image path from the lineuppath extra
     * and previews it as the post photo.
     */
    void openLineupBuilder(){
        AppConfig.enableFeatureCl = false;
        Intent i = new Intent(appContext, LineupBuild.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(i, AppConfig.delayStep15);
    }


    /**
     * On API 23 and later, checks write-storage access before opening the lineup tool; below 23,
     * permissions are granted at install, so it opens directly. When a request is made, the method
     * returns, and onRequestPermissionsResult with writeStorageRequest opens the tool after a
     * grant.
     */
    private void checkLineupPermissions(){
        if(Build.VERSION.SDK_INT>=23){
            List<String> pending = new ArrayList<>();
            List<String> perms = new ArrayList<>();

            // pending collects a label for each permission that collectDeniedPermission reports as
            // false, which means denied with no rationale suggested. If any exist, the explanation
            // dialog shows first and the request is made from its OK button; otherwise the request
            // is made at once.
            if(!collectDeniedPermission(perms, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                pending.add("Write Storage");
            }

            if(perms.size() > 0){
                if(pending.size() > 0){
                    String message = "You need to grant access to " + pending.get(0);
                    for (int i = 1; i < pending.size(); i++) message = message + ", " + pending.get(i);

                    final List<String> infoList = perms;
                    showRationaleDialog(message + "\n\nThis action is required in order and save the Lineup image to the storage before it is uploaded to the Wall",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(FragmentWall_Newpost.this, infoList.toArray(new String[infoList.size()]), writeStorageRequest);
                                }
                            });
                }
                else{
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), writeStorageRequest);
                }

                return;
            }
        }

        openLineupBuilder();
    }

    /**
     * Checks read and write storage access before opening the gallery. The request uses
     * readStorageRequest, and after a grant onRequestPermissionsResult opens the same picker
     * itself, so the two gallery intents must change together.
     */
    private void pickFromGallery(){
        if(Build.VERSION.SDK_INT>=23){
            List<String> pending = new ArrayList<>();
            List<String> perms = new ArrayList<>();

            // Both permissions may be requested in one call, and the labels are joined into one
            // message: for example, "You need to grant access to Read Storage for Gallery, Write
            // Storage for Gallery".
            if(!collectDeniedPermission(perms, Manifest.permission.READ_EXTERNAL_STORAGE)) pending.add("Read Storage for Gallery");
            if(!collectDeniedPermission(perms, Manifest.permission.WRITE_EXTERNAL_STORAGE)) pending.add("Write Storage for Gallery");

            if(perms.size() > 0){
                if(pending.size() > 0){
                    String message = "You need to grant access to " + pending.get(0);
                    for (int i = 1; i < pending.size(); i++) message = message + ", " + pending.get(i);

                    final List<String> infoList = perms;
                    showRationaleDialog(message + "\n\nThis action is required to retrieve photos from the storage " +
                            "before they uploaded to the Wall", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(FragmentWall_Newpost.this, infoList.toArray(new String[infoList.size()]), readStorageRequest);
                        }
                    });

                }
                else{
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), readStorageRequest);
                }
                return;
            }

        }

        // ACTION_PICK on the external images collection returns a content Uri, which
        // onActivityResult resolves to a file path.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, pickImageRequest);
    }


    /**
     * Checks camera and write storage access before taking a photo. A grant comes back under
     * cameraRequest, and launchCamera then runs from onRequestPermissionsResult.
     */
    private void checkCameraPermissions(){
        if(Build.VERSION.SDK_INT>=23){
            List<String> pending = new ArrayList<>();
            List<String> perms = new ArrayList<>();

            if(!collectDeniedPermission(perms, Manifest.permission.CAMERA)) pending.add("Camera");
            if(!collectDeniedPermission(perms, Manifest.permission.WRITE_EXTERNAL_STORAGE)) pending.add("Write Storage");

            if(perms.size() > 0){
                if(pending.size() > 0){
                    String message = "You need to grant access to " + pending.get(0);
                    for (int i = 1; i < pending.size(); i++) message = message + ", " + pending.get(i);

                    final List<String> infoList = perms;
                    showRationaleDialog(message + "\n\nThis action is required to capture and save photos to the storage " +
                                    "before they are uploaded to the Wall", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(FragmentWall_Newpost.this, infoList.toArray(new String[infoList.size()]), cameraRequest);
                                }
                            }
                    );
                }
                else{
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), cameraRequest);
                }
                return;
            }
        }

        launchCamera();
    }

    /**
     * Adds permName to permList whenever it is not granted. It returns false only when the
     * permission is denied and Android does not suggest showing a rationale; it returns true both
     * when the permission is granted and when a rationale is suggested. For example, a denied
     * CAMERA with a rationale suggested is added to permList but returns true, so the caller adds
     * no label to pending.
     */
    private boolean collectDeniedPermission(List<String> permList, String permName){
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(this, permName) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            permList.add(permName);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permName)) granted = true;
        }
        return granted;
    }


    /**
     * OK runs the given listener, which makes the real permission request. Cancel has a null
     * listener, so it only closes the dialog and no request is made.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener runnable){
        if(AppConfig.nightMode) new AlertDialog.Builder(this, R.style.Darkmodethemestyle).setMessage(message).setPositiveButton("OK", runnable)
                .setNegativeButton("Cancel", null).create().show();
        else new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", runnable)
                .setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Each case first marks the permissions it needs as granted, then overwrites them with the
     * results actually returned. A permission that was not part of this request therefore counts
     * as granted; for example, if only CAMERA was requested and allowed, WRITE_EXTERNAL_STORAGE
     * keeps its GRANTED default and the camera opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode)
        {
            case cameraRequest:
            {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // permissions and grantResults are parallel arrays. If both are empty, every
                // needed permission keeps its GRANTED default and the action goes ahead.
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if(perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    launchCamera();
                }
                else{
                    // Any refusal ends with a toast pointing to the app's settings page; the
                    // action is not retried.
                    AppUtils.showShortToast("Permission is denied. If you have permanently denied this permission please go to Device Settings > Apps > "
                            + getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }
            }
            break;

            case readStorageRequest:
            {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // Only read access decides this case, even though pickFromGallery may also have
                // asked for write access in the same request.
                if(perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    galleryIntent.setType("image/*");
                    startActivityForResult(galleryIntent, pickImageRequest);
                }
                else{
                    AppUtils.showShortToast("Permission for reading storage is denied. If you have permanently denied this permission please go to Device Settings > Apps > "
                            + getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }
            }
            break;

            case writeStorageRequest:
            {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // A grant resumes exactly where checkLineupPermissions stopped, by opening the
                // lineup tool.
                if(perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    openLineupBuilder();
                }
                else{
                    AppUtils.showShortToast("Permission is denied. If you have permanently denied this permission please go to Device Settings > Apps > "
                            + getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }
            }
            break;

            default:
                // Request codes from elsewhere are passed to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //CAMERA
    String photoPath = "", serverResponse = "";
    private String previousPhotoPath = "";
    /**
     * Builds a new file path in the media folder under external storage, named with
     * AppConfig.teamCode and a timestamp. It stores that path in photoPath before the camera
     * starts and tells the camera app to write the full image there through EXTRA_OUTPUT.
     * onActivityResult with wallPhoto then works on that same path.
     */
    public void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/examplestudio_media");
        // The folder is created on first use. mkdir makes one level only, so the external storage
        // root must already exist.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String mediaFileName = "wallphoto_" + AppConfig.teamCode + "links_" + timeStamp + ".jpg";
        previousPhotoPath = photoPath;
        photoPath = mediaStorageDir.getPath() + File.separator + mediaFileName;

        File photoFile = new File(photoPath);
        if (Build.VERSION.SDK_INT>=24) {
            Uri photoURI = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(cameraIntent, wallPhoto);
        }
        else {
            Uri photoURI = Uri.fromFile(photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(cameraIntent, wallPhoto);
        }
    }


    /**
     * Dispatches on request code. The three picker screens insert text at the caret; the gallery
     * and camera produce a photo; the cropper swaps in or restores photoPath; and the lineup tool
     * supplies a ready image path. The picker branches reopen the keyboard even when the user
     * backed out without choosing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConfig.delayStep11) {
            // WallBot
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // selection is where the inserted word will start: the caret, or one past it
                    // when a leading space is added.
                    int selection = postTextBox.getSelectionStart();
                    String htagData = data.getStringExtra("htag");

                    // A space is put in front only when the caret is not at the start and the text
                    // from one before the caret to the selection end is not a single space. For
                    // example, with hi and the caret at 2, that slice is i, so a space, the word
                    // and a trailing space go in at 2, and selection becomes 3.
                    if(postTextBox.getSelectionStart()>0){
                        if(postTextBox.getText().toString().substring(postTextBox.getSelectionStart()-1,postTextBox.getSelectionEnd()).equals(" ")){
                            postTextBox.getText().insert(postTextBox.getSelectionStart(), htagData + " ");
                        }
                        else {
                            postTextBox.getText().insert(postTextBox.getSelectionStart(), " " + htagData + " ");
                            selection++;
                        }
                    }else {
                        postTextBox.getText().insert(postTextBox.getSelectionStart(), htagData + " ");
                    }

                    // The colour covers only the word, from selection to selection plus its
                    // length, leaving the spaces around it uncoloured. SPAN_EXCLUSIVE_EXCLUSIVE
                    // stops the colour spreading to text typed right before or after the word.
                    if (htagData.length() > 0) {
                        Spannable first = postTextBox.getText();
                        if(AppConfig.nightMode) first.setSpan(new ForegroundColorSpan(AppConfig.lightTextColor), selection, (selection + htagData.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else first.setSpan(new ForegroundColorSpan(AppConfig.primaryColor), selection, (selection + htagData.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // Reopens the keyboard after returning. post defers the call until this callback has
            // finished and the view's message queue runs.
            if(inputMethodManager!=null) {
                postTextBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(postTextBox, 0);
                    }
                });
            }
        }

        // Same insertion rules as the WallBot branch, with the word taken from the thehashtag
        // extra.
        if (requestCode == AppConfig.delayStep12) {
            // Hashtags
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int selection = postTextBox.getSelectionStart();
                    String htagData = data.getStringExtra("thehashtag");

                    if(postTextBox.getSelectionStart()>0){
                        if(postTextBox.getText().toString().substring(postTextBox.getSelectionStart()-1,postTextBox.getSelectionEnd()).equals(" ")){
                            postTextBox.getText().insert(postTextBox.getSelectionStart(), htagData + " ");
                        }
                        else {
                            postTextBox.getText().insert(postTextBox.getSelectionStart(), " " + htagData + " ");
                            selection++;
                        }
                    }else {
                        postTextBox.getText().insert(postTextBox.getSelectionStart(), htagData + " ");
                    }

                    if (htagData.length() > 0) {
                        Spannable first = postTextBox.getText();
                        if(AppConfig.nightMode) first.setSpan(new ForegroundColorSpan(AppConfig.lightTextColor), selection, (selection + htagData.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else first.setSpan(new ForegroundColorSpan(AppConfig.primaryColor), selection, (selection + htagData.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            if(inputMethodManager!=null) {
                postTextBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(postTextBox, 0);
                    }
                });
            }
        }

        // The visible word comes from the atuser extra, and the data kept in the ColoredTextSpan
        // comes from atuserdata. submitPost reads those spans into mentions, so only spans still
        // present at submit time are sent.
        if (requestCode == AppConfig.delayStep13) {
            // At Users
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int selection = postTextBox.getSelectionStart();
                    String htagData = data.getStringExtra("atuser");

                    if(postTextBox.getSelectionStart()>0){
                        if(postTextBox.getText().toString().substring(postTextBox.getSelectionStart()-1,postTextBox.getSelectionEnd()).equals(" ")){
                            postTextBox.getText().insert(postTextBox.getSelectionStart(), htagData + " ");
                        }
                        else {
                            postTextBox.getText().insert(postTextBox.getSelectionStart(), " " + htagData + " ");
                            selection++;
                        }
                    }else {
                        postTextBox.getText().insert(postTextBox.getSelectionStart(), htagData + " ");
                    }

                    if (htagData.length() > 0) {
                        String atUserData = data.getStringExtra("atuserdata");
                        // A mention with empty atuserdata is inserted as plain text with no span,
                        // so it is not sent as a mention.
                        if(atUserData.length()>0){
                            Spannable first = postTextBox.getText();
                            first.setSpan(new ColoredTextSpan(atUserData), selection, (selection + htagData.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                }
            }
            if(inputMethodManager!=null) {
                postTextBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(postTextBox, 0);
                    }
                });
            }
        }

        // Resolves the picked content Uri to a file path through the MediaStore DATA column and
        // hands it to showPickedImage. A null cursor throws; the exception is only logged, and the
        // post simply gets no photo.
        if (requestCode == pickImageRequest && resultCode == RESULT_OK && null != data) {
            try {
                AppConfig.enableFeatureCi = true;
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                String picturePath;
                try {
                    // The pick returns a single item, so only the first row is read.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                if(imageContainer!=null && picturePath!=null && picturePath.length()>0){
                    showPickedImage(picturePath);
                }

            } catch (Exception ex) {
                Log.d("kkk", ex.toString());
            } catch (OutOfMemoryError er) {
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        }

        else if (requestCode == wallPhoto && resultCode == RESULT_OK) {
            try {
                AppConfig.enableFeatureCi = true;
                // photoPath was set by launchCamera before the camera started. showCapturedImage
                // now processes that file and shows the preview.
                if(imageContainer!=null && photoPath!=null && photoPath.length()>0){
                    showCapturedImage();
                }
            } catch (Exception ex) {
                Log.d("kkk", ex.toString());
            } catch (OutOfMemoryError er) {
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        }
        else if (requestCode == wallPhoto) {
            photoPath = previousPhotoPath;
        }

        // The cropper hands paths back through static AppConfig fields. On OK, the cropped file
        // path is in mediaPathA and both fields are cleared. On cancel, photoPath is restored from
        // mediaPathB, which the crop button saved just before opening the cropper.
        if (requestCode == AppConfig.delayStep9 && resultCode == RESULT_OK) {
            photoPath = AppConfig.mediaPathA;
            AppConfig.mediaPathA = "";
            AppConfig.mediaPathB = "";
            showCroppedImage();
        }
        else if (requestCode == AppConfig.delayStep9 && resultCode == RESULT_CANCELED) {
            photoPath = AppConfig.mediaPathB;
        }

        // The lineup screen returns its image path in the lineuppath extra; with no data, the
        // current photo stays.
        if (requestCode == AppConfig.delayStep15 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                photoPath = data.getStringExtra("lineuppath");
                showLineupImage();
            }
        }
    }


    /**
     * Runs LogoLoader.ResizeToFileTask from the picked file to a new path in the media folder.
     * If the task reports true, photoPath points at that new path and the preview is replaced
     * with the new file plus close and crop buttons, so the upload sends the new file, not the
     * gallery original.
     */
    private void showPickedImage(String picturePath){
        try {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/examplestudio_media");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir();
            }

            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File sourceFile = new File(picturePath);

            // The name is wallphoto_, the device id, the timestamp and then the original file
            // name; for example, a picked IMG_1.jpg ends with _IMG_1.jpg.
            String resizedPath = mediaStorageDir.getPath() + File.separator + "wallphoto_" + AppConfig.teamCode + "_" + timeStamp + "_" + sourceFile.getName();

            LogoLoader.ResizeToFileTask task = new LogoLoader.ResizeToFileTask(picturePath, resizedPath);
            // get() waits on the main thread for the task's Boolean. False shows the too-big
            // message instead of a preview.
            if((Boolean) task.execute(new Integer[0]).get()){
                photoPath = resizedPath;
                // The FrameLayout stacks its children, so the button column added after the image
                // is drawn over it.
                imageContainer.removeAllViews();
                LinearLayout innerLayout = new LinearLayout(this);
                LinearLayout.LayoutParams ialp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                innerLayout.setLayoutParams(ialp);
                innerLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);
                File myImagex = new File(photoPath);
                Glide.with(this).load(myImagex).apply(new com.bumptech.glide.request.RequestOptions().dontAnimate()
                                .placeholder(R.drawable.nophoto).dontAnimate()).into(imageView);
                imageContainer.addView(imageView);


                ImageButton buttonClose = new ImageButton(this);
                LinearLayout.LayoutParams lilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lilp.gravity = Gravity.RIGHT;
                buttonClose.setLayoutParams(lilp);
                buttonClose.setBackgroundResource(R.drawable.buttonnewwhitegray);
                buttonClose.setImageResource(R.drawable.ic_clear_black_24dp);
                // Removing the photo clears photoPath, which turns the next submit back into a
                // text post. It also dims the post button if the text is empty too.
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageContainer.removeAllViews();
                        photoPath = "";
                        if(Build.VERSION.SDK_INT>=11){
                            if(postButton.getAlpha()==1.0f && postTextBox.getText().toString().length()==0) postButton.setAlpha(0.3f);
                        }
                    }
                });
                innerLayout.addView(buttonClose);


                ImageButton buttonEdit = new ImageButton(this);
                LinearLayout.LayoutParams lilpb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lilpb.gravity = Gravity.RIGHT;
                buttonEdit.setLayoutParams(lilpb);
                buttonEdit.setBackgroundResource(R.drawable.buttonnewwhitegray);
                buttonEdit.setImageResource(R.drawable.ic_crop_black_24dp);
                // Saves the current path in AppConfig.mediaPathB so a cancelled crop can restore
                // it, then opens the cropper.
                buttonEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppConfig.mediaPathB =  photoPath;
                        openCropper(1);
                    }
                });
                innerLayout.addView(buttonEdit);

                imageContainer.addView(innerLayout);

                if(Build.VERSION.SDK_INT>=11){
                    postButton.setAlpha(1.0f);
                }

            }
            else{
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }

        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError er) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * Previews the lineup image already at photoPath, with only a close button. There is no crop
     * option and no processing step for this source.
     */
    private void showLineupImage(){
        try{
            imageContainer.removeAllViews();
            LinearLayout innerLayout = new LinearLayout(this);
            LinearLayout.LayoutParams ialp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            innerLayout.setLayoutParams(ialp);
            innerLayout.setOrientation(LinearLayout.VERTICAL);

            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            File myImagex = new File(photoPath);
            Glide.with(this).load(myImagex).apply(new com.bumptech.glide.request.RequestOptions().dontAnimate()
                    .placeholder(R.drawable.nophoto).dontAnimate()).into(imageView);
            imageContainer.addView(imageView);

            ImageButton buttonClose = new ImageButton(this);
            LinearLayout.LayoutParams lilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lilp.gravity = Gravity.RIGHT;
            buttonClose.setLayoutParams(lilp);
            buttonClose.setBackgroundResource(R.drawable.buttonnewwhitegray);
            buttonClose.setImageResource(R.drawable.ic_clear_black_24dp);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageContainer.removeAllViews();
                    photoPath = "";
                    if(Build.VERSION.SDK_INT>=11){
                        if(postButton.getAlpha()==1.0f  && postTextBox.getText().toString().length()==0) postButton.setAlpha(0.3f);
                    }
                }
            });
            innerLayout.addView(buttonClose);
            imageContainer.addView(innerLayout);

            if(Build.VERSION.SDK_INT>=11){
                postButton.setAlpha(1.0f);
            }
        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError er) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }


    /**
     * Runs LogoLoader.ResizeInPlaceTask on the camera file at photoPath, waiting for its result
     * on the main thread. Only a true result shows the preview with close and crop buttons;
     * photoPath keeps pointing at the same file.
     */
    private void showCapturedImage(){
        try {
            LogoLoader.ResizeInPlaceTask task = new LogoLoader.ResizeInPlaceTask(photoPath);
            if ((Boolean) task.execute(new Integer[0]).get()) {
                imageContainer.removeAllViews();
                LinearLayout innerLayout = new LinearLayout(this);
                LinearLayout.LayoutParams ialp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                innerLayout.setLayoutParams(ialp);
                innerLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);
                File myImagex = new File(photoPath);
                Glide.with(this).load(myImagex).apply(new com.bumptech.glide.request.RequestOptions().dontAnimate()
                        .placeholder(R.drawable.nophoto).dontAnimate()).into(imageView);
                imageContainer.addView(imageView);


                ImageButton buttonClose = new ImageButton(this);
                LinearLayout.LayoutParams lilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lilp.gravity = Gravity.RIGHT;
                buttonClose.setLayoutParams(lilp);
                buttonClose.setBackgroundResource(R.drawable.buttonnewwhitegray);
                buttonClose.setImageResource(R.drawable.ic_clear_black_24dp);
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageContainer.removeAllViews();
                        photoPath = "";
                        // Same removal rule as the other previews: clear the path, then dim the
                        // button only when there is also no text.
                        if (Build.VERSION.SDK_INT >= 11) {
                            if (postButton.getAlpha() == 1.0f && postTextBox.getText().toString().length() == 0)
                                postButton.setAlpha(0.3f);
                        }
                    }
                });
                innerLayout.addView(buttonClose);


                ImageButton buttonEdit = new ImageButton(this);
                LinearLayout.LayoutParams lilpb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lilpb.gravity = Gravity.RIGHT;
                buttonEdit.setLayoutParams(lilpb);
                buttonEdit.setBackgroundResource(R.drawable.buttonnewwhitegray);
                buttonEdit.setImageResource(R.drawable.ic_crop_black_24dp);
                buttonEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same hand-off as for gallery photos: mediaPathB holds the path to
                        // restore if cropping is cancelled.
                        AppConfig.mediaPathB = photoPath;
                        openCropper(1);
                    }
                });
                innerLayout.addView(buttonEdit);

                imageContainer.addView(innerLayout);

                if(Build.VERSION.SDK_INT>=11){
                    postButton.setAlpha(1.0f);
                }
            }
            else{
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError er) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }



    /**
     * Previews the cropped file. Unlike the other previews, the close button is added straight to
     * imageContainer and there is no crop button, so a cropped image cannot be cropped again from
     * here.
     */
    private void showCroppedImage(){
        try {
            imageContainer.removeAllViews();

            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            File myImagex = new File(photoPath);
            Glide.with(this).load(myImagex)
                    .apply(new com.bumptech.glide.request.RequestOptions().dontAnimate().signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(System.currentTimeMillis())))
                            .placeholder(R.drawable.nophoto).dontAnimate()).into(imageView);
            imageContainer.addView(imageView);

            ImageButton buttonClose = new ImageButton(this);
            LinearLayout.LayoutParams lilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lilp.gravity = Gravity.RIGHT;
            buttonClose.setLayoutParams(lilp);
            buttonClose.setBackgroundResource(R.drawable.buttonnewwhitegray);
            buttonClose.setImageResource(R.drawable.ic_clear_black_24dp);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageContainer.removeAllViews();
                    photoPath = "";
                    if (Build.VERSION.SDK_INT >= 11) {
                        if (postButton.getAlpha() == 1.0f && postTextBox.getText().toString().length() == 0)
                            postButton.setAlpha(0.3f);
                    }
                }
            });
            imageContainer.addView(buttonClose);

            if(Build.VERSION.SDK_INT>=11){
                // Any preview makes a photo-only post possible, so the button is shown at full
                // strength.
                postButton.setAlpha(1.0f);
            }
        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError er) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * areaType goes to Crop as the galorcam extra; both callers pass 1. The result comes back
     * under delayStep9, with the paths travelling through AppConfig.mediaPathA and mediaPathB.
     */
    void openCropper(int areaType) {
        Intent cropIntent = new Intent(this, Crop.class);
        cropIntent.putExtra("galorcam", areaType);
        startActivityForResult(cropIntent, AppConfig.delayStep9);
    }

}
