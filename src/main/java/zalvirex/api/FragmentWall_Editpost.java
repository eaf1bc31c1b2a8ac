/*
 * Edits the text of one existing wall post in a dialog-sized activity and sends the change to the
 * server. When a "pid" extra is present, onCreate starts LoadPostTask, whose result fills the
 * editor and becomes originalText. submitPost then checks the nickname, collects mention spans
 * into mentionsList, rejects unchanged text and starts EditPostTask, which posts a form and
 * finishes with RESULT_OK when the reply is "post_ok". Around this, onActivityResult inserts picks
 * from the bot, hashtag and user screens at the cursor, and a camera, gallery and crop flow keeps
 * the chosen image path in photoPath. The task fields double as in-flight guards, and photoPath,
 * replyText, mentionsList and serverReply are shared between the UI thread and the background
 * tasks.
 */
package zalvirex.api;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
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
import android.view.View.OnClickListener;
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
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * The activity holds all editor state in instance fields, and its AsyncTask subclasses are inner
 * classes, so they read and write those fields directly instead of receiving parameters.
 */
public class FragmentWall_Editpost extends AppCompatActivity {

    /**
     * Request code for the image picker, checked in onActivityResult; it must differ from 2857
     * (camera) and from the AppConfig.delayStep codes used there.
     */
    private static int REQUEST_GALLERY = 2858;

    /**
     * Snapshot of the editor text taken in submitPost; the background tasks read this field rather
     * than the EditText, which must only be touched on the UI thread.
     */
    private String replyText = "";
    /**
     * Comma-separated text of every ColoredTextSpan in the editor, rebuilt in submitPost; two
     * spans holding "12" and "34" give "12,34", and no spans give "".
     */
    private String mentionsList = "";
    private Context context;
    private TextView errorText;
    private EditText wallTextBox;

    /**
     * Non-null while an edit request is running; submitPost returns early while it is set, and
     * onPostExecute or onCancelled clears it.
     */
    private EditPostTask editTask = null;
    /**
     * Plays the same guard role as editTask, but for the photo case; submitPost checks this one
     * when photoPath is non-empty.
     */
    private NewPostTask newPostTask = null;

    /**
     * Both views are cross-faded by setLoading, so the form is hidden while a request runs and
     * returns if it fails.
     */
    private View postFormView;
    private View postStatusView;
    private TextView postStatusMessage;

    LinearLayout postForm;
    TextView myNickname;
    TextView wUserLabel;
    Button postButton;

    ImageButton botButton = null;
    ImageButton atUserButton = null;
    ImageButton hashtagButton = null;

    ImageButton closeButton;
    ImageButton addPhotoButton;
    FrameLayout extrasLayout;

    ImageButton emojisButton;
    ImageButton keyboardButton;

    LinearLayout emojisLayout;

    ArrayList<Integer> emojiCodePoints;

    /**
     * "0" means no post to load; onCreate starts LoadPostTask only when the intent supplies a
     * different id, and EditPostTask sends it as "pid".
     */
    String postId = "0";

    InputMethodManager inputMethodManager;

    SharedPreferences preferences;

    /**
     * Request codes for the permission dialogs, matched in onRequestPermissionsResult to decide
     * whether to open the gallery or the camera.
     */
    private final int REQUEST_READ_STORAGE = 125;
    private final int REQUEST_CAMERA_STORAGE = 124;

    /**
     * Empty means no photo; the value decides the post button's dimming, whether confirmDiscard
     * asks first, and which task guard submitPost checks.
     */
    String photoPath = "";
    private String previousPhotoPath = "";
    /**
     * Text as loaded from the server; submitPost refuses to send when the trimmed editor text
     * still equals it, and confirmDiscard closes without asking in that case.
     */
    String originalText = "";

    LinearLayout headerLayout;

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    LoadPostTask loadTask = null;

    /**
     * Written on the worker thread and read in onPostExecute; it holds the last response line for
     * NewPostTask and the whole body for EditPostTask.
     */
    String serverReply = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wall__editpost);

        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Width becomes 96% of the screen, e.g. 1080 px gives 1036 after the int cast; the
            // height wraps its content. Any failure here is ignored, and the window keeps its
            // default size.
            int screenWidth = (int) (metrics.widthPixels * 0.96);
            getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            // Do nothing
        }

        // Touching outside the window does not close it, so the only ways out are the close
        // button, back, or a finished request, all of which go through confirmDiscard or finish.
        setFinishOnTouchOutside(false);

        context = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Sets the shared AppConfig flag on start; onActivityResult sets it again after every
        // photo result.
        AppConfig.enableFeatureCi = true;

        headerLayout = (LinearLayout)findViewById(R.id.newpostheader);

        postForm = (LinearLayout)findViewById(R.id.post_form);
        myNickname = (TextView) findViewById(R.id.mynickname);
        wUserLabel = (TextView) findViewById(R.id.wuser);

        errorText = (TextView) findViewById(R.id.errortext);

        wallTextBox = (EditText) findViewById(R.id.walltextbox);

        extrasLayout = (FrameLayout)findViewById(R.id.layoutextras_image);

        postFormView = findViewById(R.id.post_form);
        postStatusView = findViewById(R.id.post_status);
        postStatusMessage = (TextView) findViewById(R.id.post_status_message);

        emojisButton = (ImageButton)findViewById(R.id.buttonEmojis);
        keyboardButton = (ImageButton)findViewById(R.id.buttonKeyboard);
        emojisLayout = (LinearLayout)findViewById(R.id.emojislayout);

        // The editor starts disabled with a loading hint, and only LoadPostTask.onPostExecute
        // enables it. If no pid was given, or the load returns "", it stays disabled.
        wallTextBox.setHint("Loading your post...");
        wallTextBox.setEnabled(false);

        if(getIntent().hasExtra("pid"))
            postId = getIntent().getStringExtra("pid");

        wallTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // The post button's alpha serves as a visual enabled state: 1.0 when there is
                // text, 0.3 otherwise. The click listener never reads the alpha; submitPost runs
                // its own checks.
                if(arg0.toString().length()>0){
                    if(postButton.getAlpha()==0.3f){
                        postButton.setAlpha(1.0f);
                    }
                }
                else{
                    // The button dims only when no photo is attached, so a post with a photo and
                    // no text keeps full alpha.
                    if(postButton.getAlpha()==1.0f && photoPath.equals("")){
                        postButton.setAlpha(0.3f);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // The nickname shown here is AppConfig.userNickname, the same value submitPost
        // requires to be non-empty.
        if(!AppConfig.userNickname.equals(""))
            myNickname.setText(AppConfig.userNickname);

        // The team id is shown with an "@" prefix; when it is empty the label is removed from the
        // layout entirely.
        if(!AppConfig.userName.equals("")) {
            wUserLabel.setText("@" + AppConfig.userName);
            wUserLabel.setVisibility(View.VISIBLE);
        }
        else
            wUserLabel.setVisibility(View.GONE);

        //Clear focus...
        wallTextBox.clearFocus();
        // The keyboard is hidden on open so the dialog does not start with the soft input covering
        // it.
        if(inputMethodManager!=null){
            inputMethodManager.hideSoftInputFromWindow(wallTextBox.getWindowToken(), 0);
        }

        // The text watcher above reads postButton, which is only assigned here. This works because
        // the first text change comes later, at the earliest when LoadPostTask sets the loaded
        // text.
        postButton = (Button) findViewById(R.id.wallpostdo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The button starts dimmed; setAlpha exists only from Honeycomb, hence the version
            // check, which every later alpha change repeats.
            postButton.setAlpha(0.3f);
        }

        postButton.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View arg0) {
                                              submitPost();
                                          }
                                      }
        );

        closeButton = (ImageButton)findViewById(R.id.newpostclose);

        closeButton.setOnClickListener(new OnClickListener() {
                                           @Override
                                           public void onClick(View arg0) {
                                               confirmDiscard();
                                           }
                                       }
        );

        addPhotoButton = (ImageButton)findViewById(R.id.addphototopost);
        addPhotoButton.setVisibility(View.GONE);

        addPhotoButton.setOnClickListener(new OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // The "photo_terms_300" preference defaults to true,
                                                  // so the terms dialog appears on first use. Agreeing
                                                  // stores false, and later taps go straight to the
                                                  // source dialog; Cancel leaves it true, so the
                                                  // dialog comes back next time.
                                                  if(preferences.getBoolean("photo_terms_300", true)){
                                                      AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                      builder.setCancelable(false);
                                                      builder.setMessage(getString(R.string.wallphototerms));
                                                      builder.setPositiveButton("I Agree", new DialogInterface.OnClickListener()
                                                      {
                                                          public void onClick(DialogInterface dialog, int id)
                                                          {
                                                              preferences.edit().putBoolean("photo_terms_300", false).apply();

                                                              showPhotoSourceDialog();
                                                          }
                                                      });
                                                      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                                      {
                                                          public void onClick(DialogInterface dialog, int id)
                                                          {
                                                              dialog.cancel();
                                                          }
                                                      });

                                                      AlertDialog alert = builder.create();
                                                      alert.show();

                                                      // The message view exists only after show(), so the
                                                      // text size is changed afterwards; if the lookup
                                                      // fails the dialog keeps its default size.
                                                      try {
                                                          TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                                          messageText.setTextSize(14);
                                                      } catch (Exception e) {}
                                                  }
                                                  else {
                                                      showPhotoSourceDialog();
                                                  }
                                              }
                                          }
        );

        botButton = (ImageButton)findViewById(R.id.wallbotbtn);
        botButton.setOnClickListener(new OnClickListener() {
                                         @Override
                                         public void onClick(View arg0) {
                                             // Clears the shared AppConfig.enableFeatureCl flag
                                             // before the picker opens. The result comes back
                                             // under AppConfig.delayStep11, and onActivityResult
                                             // inserts its "htag" extra at the cursor.
                                             AppConfig.enableFeatureCl = false;
                                             Intent intent = new Intent(context, WallBot.class);
                                             intent.putExtra("actiontype", 2);
                                             intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                             startActivityForResult(intent, AppConfig.delayStep11);
                                         }
                                     }
        );

        hashtagButton = (ImageButton)findViewById(R.id.wallhashtagbtn);
        hashtagButton.setOnClickListener(new OnClickListener() {
                                             @Override
                                             public void onClick(View arg0) {
                                                 // Same pattern as the bot button; the result arrives
                                                 // under AppConfig.delayStep12 with the "thehashtag"
                                                 // extra.
                                                 AppConfig.enableFeatureCl = false;
                                                 Intent intent = new Intent(context, Hashtags.class);
                                                 intent.putExtra("actiontype", 2);
                                                 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                 startActivityForResult(intent, AppConfig.delayStep12);
                                             }
                                         }
        );

        atUserButton = (ImageButton)findViewById(R.id.wallatuser);
        atUserButton.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Same pattern, with pid "0" passed to the user
                                                // picker. The result under AppConfig.delayStep13
                                                // becomes a ColoredTextSpan, which submitPost later
                                                // reads back into mentionsList.
                                                AppConfig.enableFeatureCl = false;
                                                Intent intent = new Intent(context, Users.class);
                                                intent.putExtra("actiontype", 2);
                                                intent.putExtra("pid", "0");
                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                startActivityForResult(intent, AppConfig.delayStep13);
                                            }
                                        }
        );

        // The post is loaded only for a real id; with the default "0" the editor stays disabled.
        if(!postId.equals("0")){
            loadTask = new LoadPostTask(this);
            loadTask.execute();
        }

        emojisButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the emoji panel hides the keyboard and shows the keyboard button. The
                // keyboard button's visibility is the only record that the panel is open, and the
                // back, focus and click handlers all test it.
                emojisButton.setVisibility(View.GONE);

                emojisLayout.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.VISIBLE);

                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(wallTextBox.getWindowToken(), 0);
            }
        });

        keyboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardButton.setVisibility(View.GONE);

                emojisLayout.setVisibility(View.GONE);
                emojisButton.setVisibility(View.VISIBLE);

                // Focus is requested before the soft input is toggled so the keyboard attaches to
                // the editor.
                wallTextBox.requestFocus();

                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(2, 0);
            }
        });

        wallTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus closes the emoji panel. This listener fires only on a focus
                // change, so the click listener below covers taps on an editor that already has
                // focus.
                if (hasFocus && keyboardButton.getVisibility()==View.VISIBLE) {
                    keyboardButton.setVisibility(View.GONE);

                    emojisLayout.setVisibility(View.GONE);
                    emojisButton.setVisibility(View.VISIBLE);
                }
            }
        });

        wallTextBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(keyboardButton.getVisibility() == View.VISIBLE){
                    keyboardButton.setVisibility(View.GONE);

                    emojisLayout.setVisibility(View.GONE);
                    emojisButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // The grid is built once, after emojisLayout and the night-mode flag are available.
        populateEmojis();

        // In night mode the views are recoloured. Each drawable is mutate()d before its colour
        // filter is set, so the tint does not reach other users of the same drawable resource,
        // which share state until mutated.
        if(AppConfig.nightMode) {

            postForm.setBackgroundColor(AppConfig.cardBackgroundColor);
            headerLayout.setBackgroundResource(R.drawable.panelborderbottomthin_dark_mode);

            postButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);

            myNickname.setTextColor(Color.WHITE);
            wallTextBox.setTextColor(Color.WHITE);
            wallTextBox.setHintTextColor(Color.GRAY);

            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_white_24dp));

            Drawable emojiDrawable = ContextCompat.getDrawable(this, R.drawable.round_sentiment_satisfied_gray_24);
            emojiDrawable.mutate();
            emojiDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            emojisButton.setImageDrawable(emojiDrawable);

            Drawable keyboardDrawable = ContextCompat.getDrawable(this, R.drawable.outline_keyboard_gray_24);
            keyboardDrawable.mutate();
            keyboardDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            keyboardButton.setImageDrawable(keyboardDrawable);

            Drawable atUserDrawable = ContextCompat.getDrawable(this, R.drawable.atuser);
            atUserDrawable.mutate();
            atUserDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            atUserButton.setImageDrawable(atUserDrawable);

            Drawable hashDrawable = ContextCompat.getDrawable(this, R.drawable.hashtags);
            hashDrawable.mutate();
            hashDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            hashtagButton.setImageDrawable(hashDrawable);

            Drawable infoDrawable = ContextCompat.getDrawable(this, R.drawable.infotags2g);
            infoDrawable.mutate();
            infoDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            botButton.setImageDrawable(infoDrawable);

            Drawable picDrawable = ContextCompat.getDrawable(this, R.drawable.ic_add_a_photo_black_24dp2);
            picDrawable.mutate();
            picDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            addPhotoButton.setImageDrawable(picDrawable);
        }
    }


    /**
     * Character.toChars returns one char for code points up to 0xFFFF and a surrogate pair above
     * that, so 0x263A gives a 1-char string and 0x1F600 a 2-char string.
     */
    public String codePointToString(int codePoint)
    {
        return new String(Character.toChars(codePoint));
    }

    /**
     * Fills emojiCodePoints and lays them out as rows of TextViews inside emojisLayout; each cell
     * inserts its character into the editor at the cursor.
     */
    void populateEmojis(){
        emojiCodePoints = new ArrayList<>();

        emojiCodePoints.add(0x1F600);
        emojiCodePoints.add(0x1F603);
        emojiCodePoints.add(0x1F604);
        emojiCodePoints.add(0x1F601);
        emojiCodePoints.add(0x1F606);
        emojiCodePoints.add(0x1F605);
        emojiCodePoints.add(0x1F923);
        emojiCodePoints.add(0x1F602);
        emojiCodePoints.add(0x1F642);
        emojiCodePoints.add(0x1F643);
        emojiCodePoints.add(0x1F609);
        emojiCodePoints.add(0x1F60A);
        emojiCodePoints.add(0x1F632);
        emojiCodePoints.add(0x1F607);
        emojiCodePoints.add(0x1F60D);
        emojiCodePoints.add(0x1F929);
        emojiCodePoints.add(0x1F618);
        emojiCodePoints.add(0x1F617);
        emojiCodePoints.add(0x263A);
        emojiCodePoints.add(0x1F61A);
        emojiCodePoints.add(0x1F619);
        emojiCodePoints.add(0x1F60B);
        emojiCodePoints.add(0x1F61B);
        emojiCodePoints.add(0x1F61C);
        emojiCodePoints.add(0x1F92A);
        emojiCodePoints.add(0x1F61D);
        emojiCodePoints.add(0x1F911);
        emojiCodePoints.add(0x1F917);
        emojiCodePoints.add(0x1F92D);
        emojiCodePoints.add(0x1F92B);
        emojiCodePoints.add(0x1F914);
        emojiCodePoints.add(0x1F910);
        emojiCodePoints.add(0x1F928);
        emojiCodePoints.add(0x1F610);
        emojiCodePoints.add(0x1F611);
        emojiCodePoints.add(0x1F636);
        emojiCodePoints.add(0x1F60F);
        emojiCodePoints.add(0x1F60E);
        emojiCodePoints.add(0x1F913);
        emojiCodePoints.add(0x1F612);
        emojiCodePoints.add(0x1F644);
        emojiCodePoints.add(0x1F62C);
        emojiCodePoints.add(0x1F925);
        emojiCodePoints.add(0x1F60C);
        emojiCodePoints.add(0x1F614);
        emojiCodePoints.add(0x1F62A);
        emojiCodePoints.add(0x1F924);
        emojiCodePoints.add(0x1F634);
        emojiCodePoints.add(0x1F622);
        emojiCodePoints.add(0x1F62D);
        emojiCodePoints.add(0x1F631);
        emojiCodePoints.add(0x1F624);
        emojiCodePoints.add(0x1F622);
        emojiCodePoints.add(0x1F608);

        // get device display to calculate how many columns you need

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int buttonWidth = AppUtils.dpToPx(36, this);
        float buttonHeight = AppUtils.scaleByDensity(36, this);
        int padding = AppUtils.dpToPx(2,this);

        // Integer division gives the number of whole cells per row. For example, a 1080-px screen
        // with buttonWidth 108 gives 10 columns, so the 54 entries fill five rows of 10 and a last
        // row of 4.
        int numColumns = screenWidth/buttonWidth;

        // Clearing first keeps a second call from doubling the grid.
        emojisLayout.removeAllViews();

        if(AppConfig.nightMode) {
            emojisLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
        }

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                buttonWidth,
                (int) buttonHeight);

        // These margins are raw pixels, not dp, unlike the width and padding above.
        buttonLayoutParams.setMargins(2, 2, 2, 2);

        int counter = 0;
        LinearLayout rowLayout = null;

        for(int i = 0; i< emojiCodePoints.size(); i++){

            // A counter of 0 means the previous row was just added (or none exists yet), so a new
            // horizontal row is started.
            if(counter==0){
                rowLayout = new LinearLayout(this);

                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            }

            TextView emoji = new TextView(this);
            emoji.setText(codePointToString(emojiCodePoints.get(i)));
            emoji.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.emoji_font));
            // The code point is stored as the tag so a single listener shape can read back which
            // character was tapped.
            emoji.setTag(emojiCodePoints.get(i));
            emoji.setPadding(padding,padding,padding,padding);
            emoji.setLayoutParams(buttonLayoutParams);
            if(AppConfig.nightMode) {
                emoji.setBackgroundColor(AppConfig.cardBackgroundColor);
            }
            else{
                emoji.setBackgroundColor(Color.WHITE);
            }

            emoji.setTextColor(Color.BLACK);

            emoji.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    int id = (int) v.getTag();
                    // The (int) cast unboxes the Integer tag; the character is inserted at the
                    // selection start, so a selected range is not replaced.
                    wallTextBox.getText().insert(wallTextBox.getSelectionStart(), codePointToString(id));
                }
            });

            rowLayout.addView(emoji);

            counter++;

            // A full row is added and the counter reset, so the next cell starts a new row.
            if(counter==numColumns){
                emojisLayout.addView(rowLayout);
                rowLayout = null;
                counter = 0;
            }
        }

        // The last row is added after the loop when it is only partly filled; with 54 entries and
        // 10 columns it holds 4 cells.
        if(rowLayout!=null)
            emojisLayout.addView(rowLayout);
    }

    /**
     * Offers two sources: item 0 goes through the camera permission flow and item 1 through the
     * gallery flow. Cancel only dismisses the dialog.
     */
    private void showPhotoSourceDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] options = {"From Camera", "From Gallery"};

        builder.setTitle("Add photo")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which==0) {
                            requestCameraPermissions();
                        }

                        if (which==1) {
                            openGallery();
                        }
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog selectDialog = builder.create();
        selectDialog.show();
    }

    public void submitPost() {

        // A nickname is required before anything else is checked; the toast is the only feedback.
        if(AppConfig.userNickname.equals("")){
            AppUtils.showShortToast("Please enter your nickname", this);
            return;
        }

        // The in-flight guard depends on the photo state: without a photo it checks editTask, with
        // one it checks newPostTask, so a second tap during a request does nothing.
        if(photoPath.equals(""))
        {
            if (editTask != null) {
                return;
            }
        }
        else{
            if (newPostTask != null) {
                return;
            }
        }

        // Reset errors.
        wallTextBox.setError(null);

        // The list is rebuilt from scratch so mentions deleted from the text since the last
        // attempt are not sent.
        mentionsList = "";

        try {
            Editable spannableString = wallTextBox.getText();

            // Only ColoredTextSpan instances count; the ForegroundColorSpan added for bot and
            // hashtag picks is skipped. Each span's text is followed by a comma, and the trailing
            // comma is stripped below. Any exception leaves the list empty.
            ColoredTextSpan spans[] = spannableString.getSpans(0, spannableString.length(), ColoredTextSpan.class);

            for (ColoredTextSpan span : spans) {
                mentionsList += span.text+",";
            }

            if(!mentionsList.equals(""))
                mentionsList = mentionsList.substring(0, mentionsList.length() - 1);


        } catch (Exception exc) {
            mentionsList = "";
        }

        // replyText keeps the untrimmed text, while the change check below compares trimmed text.
        replyText = wallTextBox.getText().toString();

        errorText.setText("");
        errorText.setVisibility(View.GONE);

        // Trimmed text equal to the original means only leading or trailing whitespace changed, so
        // the request is refused. The message hides itself after 2500 ms, and an attached photo
        // does not bypass this check.
        if(wallTextBox.getText().toString().trim().equals(originalText.trim())){
            errorText.setText("No changes made to your original text");
            errorText.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {

                    errorText.setVisibility(View.GONE);

                }
            }, 2500);

            return;
        }

        boolean cancel = false;
        View focusView = null;

        // Check for a valid message edit text entry.
        if(photoPath.equals("") && TextUtils.isEmpty(replyText)) {
            wallTextBox.setError(getString(R.string.error_field_required));
            focusView = wallTextBox;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the post and focus the
            // field with the error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // update the post.
            postStatusMessage.setText("Updating your post...");
            // The spinner is shown before the task starts, and each task's onPostExecute or
            // onCancelled hides it again.
            setLoading(true);
            if (photoPath.equals("")) {
                editTask = new EditPostTask();
                editTask.execute((Void) null);
            }
        }
    }

    /**
     * Shows the progress UI and hides the post form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible before their fades so each animation can be seen; the
            // end listeners then set GONE on whichever one faded out, so it stops taking layout
            // space.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            postStatusView.setVisibility(View.VISIBLE);
            postStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    postStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            postFormView.setVisibility(View.VISIBLE);
            postFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    postFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            postStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            postFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        // The first back press only closes an open emoji panel; the next one goes through
        // confirmDiscard.
        if(keyboardButton.getVisibility() == View.VISIBLE){
            keyboardButton.setVisibility(View.GONE);

            emojisLayout.setVisibility(View.GONE);
            emojisButton.setVisibility(View.VISIBLE);
        }
        else {

            confirmDiscard();
        }
    }

    /**
     * Hides the keyboard, then asks before closing only if something would be lost. In every case
     * it finishes with RESULT_CANCELED.
     */
    void confirmDiscard(){
        if(wallTextBox != null){
            wallTextBox.clearFocus();
            if(inputMethodManager!=null){
                inputMethodManager.hideSoftInputFromWindow(wallTextBox.getWindowToken(), 0);
            }
        }

        // The dialog appears when the trimmed text differs from originalText or a photo path is
        // set; a null photoPath also counts as a photo.
        if(!wallTextBox.getText().toString().trim().equals(originalText.trim()) || (photoPath == null || !photoPath.equals(""))){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to discard your post?");
            builder.setPositiveButton("Discard", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();

            alert.show();
        }
        else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The permission check applies only on API 23 and later; below that, or once nothing is
     * missing, the picker opens at the bottom of the method.
     */
    private void openGallery(){
        if (Build.VERSION.SDK_INT >= 23) {

            List<String> desiredPermissions = new ArrayList<>();
            List<String> neededPermissionsInfo = new ArrayList<>();

            // checkPermission adds the permission to desiredPermissions whenever it is missing. It
            // returns false only when, in addition, the system reports no rationale is needed, and
            // only that case fills neededPermissionsInfo and shows the explanatory dialog first.
            if (!checkPermission(desiredPermissions, Manifest.permission.READ_EXTERNAL_STORAGE)){
                neededPermissionsInfo.add("Read Storage for Gallery");
            }

            if (desiredPermissions.size() > 0 ) {

                if(neededPermissionsInfo.size()>0){
                    // Names are joined with ", ", so one missing item reads "You need to grant
                    // access to Read Storage for Gallery".
                    String rationale = "You need to grant access to " + neededPermissionsInfo.get(0);

                    for (int i = 1; i < neededPermissionsInfo.size(); i++)
                        rationale = rationale + ", " + neededPermissionsInfo.get(i);

                    rationale += "\n\n" + "This action is required to retrieve photos from the storage before they uploaded to the Wall";

                    showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(FragmentWall_Editpost.this,
                                    desiredPermissions.toArray(new String[desiredPermissions.size()]),
                                    REQUEST_READ_STORAGE);
                        }
                    });

                    // Returns here so the picker waits for onRequestPermissionsResult, which opens
                    // it when the permission is granted.
                    return;
                }
                else{
                    // When the system itself expects a rationale, the request is sent straight
                    // away without the app's dialog.
                    ActivityCompat.requestPermissions(this,
                            desiredPermissions.toArray(new String[desiredPermissions.size()]),
                            REQUEST_READ_STORAGE);
                }

                return;
            }
        }
        //Permissions granted already, execute gallery selection
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Needs both CAMERA and WRITE_EXTERNAL_STORAGE on API 23 and later, using the same rationale
     * logic as openGallery; launchCamera runs directly only when nothing is missing.
     */
    private void requestCameraPermissions(){
        if (Build.VERSION.SDK_INT >= 23) {

            List<String> desiredPermissions = new ArrayList<>();
            List<String> neededPermissionsInfo = new ArrayList<>();

            if (!checkPermission(desiredPermissions, Manifest.permission.CAMERA)){
                neededPermissionsInfo.add("Camera");
            }

            if (!checkPermission(desiredPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                neededPermissionsInfo.add("Write Storage");
            }

            if (desiredPermissions.size() > 0 ) {

                if(neededPermissionsInfo.size()>0){
                    // With both missing, the text reads "You need to grant access to Camera, Write
                    // Storage".
                    String rationale = "You need to grant access to " + neededPermissionsInfo.get(0);

                    for (int i = 1; i < neededPermissionsInfo.size(); i++)
                        rationale = rationale + ", " + neededPermissionsInfo.get(i);

                    rationale += "\n\n" + "This action is required to capture and save photos to the storage before they are uploaded to the Wall";

                    showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(FragmentWall_Editpost.this,
                                    desiredPermissions.toArray(new String[desiredPermissions.size()]),
                                    REQUEST_CAMERA_STORAGE);
                        }
                    });

                    return;
                }
                else{
                    ActivityCompat.requestPermissions(this,
                            desiredPermissions.toArray(new String[desiredPermissions.size()]),
                            REQUEST_CAMERA_STORAGE);
                }

                return;
            }
        }

        launchCamera();
    }

    /**
     * Returns true when the permission is granted, or missing but flagged by the system for a
     * rationale; returns false only when missing and not flagged. Missing permissions are always
     * added to the caller's list, whatever the result.
     */
    private boolean checkPermission(List<String> desiredPermissions, String permission){

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            desiredPermissions.add(permission);

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }

        return true;
    }

    /**
     * The Cancel button has no listener, so it only dismisses the dialog and nothing is requested.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CAMERA_STORAGE:

                // Both entries start as granted so a permission left out of this request, because
                // it was already held, still passes the check; the loop then overwrites each
                // requested one with its real result.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // The camera opens only if both permissions are granted; one denial shows the
                // settings hint instead.
                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                else {
                    AppUtils.showShortToast("Permission is denied. If you have permanently denied this permission please go to Device Settings > Apps > " +
                            getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }
                break;

            case REQUEST_READ_STORAGE:
                // The single entry defaults to granted and is overwritten by the actual result
                // when the request included it.
                perms = new HashMap<>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //Open gallery directly
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");

                    startActivityForResult(intent, REQUEST_GALLERY);
                }
                else {
                    AppUtils.showShortToast("Permission for reading storage is denied. If you have permanently denied this permission please go to Device Settings > Apps > " +
                            getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Builds a timestamped file path under a media folder on external storage and starts the
     * camera app to write the photo there; the result comes back under request code 2857.
     */
    public void launchCamera() {

        Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File storageDir= new File(Environment.getExternalStorageDirectory()+"/zalvirex_media");

        //create directory if not created
        if (!storageDir.exists()){
            // mkdir creates only the last directory level; its boolean result is not checked.
            storageDir.mkdir();
        }

        @SuppressLint("SimpleDateFormat") SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp has one-second resolution, so two captures in the same second would
        // produce the same name.
        String format = s.format(new Date());

        String newFileName = "wallphoto_"+AppConfig.teamCode+"links_"+format+".jpg";

        // photoPath is set before the camera runs, so the 2857 branch of onActivityResult can find
        // the file written to this path; a cancelled capture restores the previous path.
        previousPhotoPath = photoPath;
        photoPath = storageDir.getPath() + File.separator + newFileName;

        File newFile = new File(photoPath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            Uri contentUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", newFile);

            intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

            startActivityForResult(intentPhoto, 2857);
        }
        else{
            intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newFile));

            startActivityForResult(intentPhoto, 2857);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The bot result is inserted at the cursor with spacing fixed up. With "hi" and the cursor
        // at 2, the previous char 'i' is not a space, so " tag " is inserted and startMention
        // moves from 2 to 3, putting the span on "tag". At position 0, or after a space, "tag " is
        // inserted.
        if(requestCode==AppConfig.delayStep11){
            if(resultCode==RESULT_OK && data!=null){

                int startMention =wallTextBox.getSelectionStart();

                String selectedMention = data.getStringExtra("htag");

                if(wallTextBox.getSelectionStart()>0){

                    // The substring runs to the selection end, so with a range selected it is
                    // longer than one char, never equals " ", and a leading space is always added.
                    if(wallTextBox.getText().toString().substring(wallTextBox.getSelectionStart()-1,wallTextBox.getSelectionEnd()).equals(" ")){
                        wallTextBox.getText().insert(wallTextBox.getSelectionStart(),selectedMention+" ");
                    }
                    else {
                        wallTextBox.getText().insert(wallTextBox.getSelectionStart(), " "+selectedMention+" ");
                        startMention += 1;
                    }
                }
                else
                    wallTextBox.getText().insert(wallTextBox.getSelectionStart(),selectedMention+" ");

                // The span covers only the inserted name, not the spaces around it; for
                // startMention 3 and "tag" it spans [3, 6). With SPAN_EXCLUSIVE_EXCLUSIVE, text
                // typed at either edge is not coloured.
                if(selectedMention.length()>0)
                    wallTextBox.getText().setSpan(new ForegroundColorSpan(AppConfig.primaryColor), startMention, selectedMention.length() + startMention, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(inputMethodManager!=null){
                // Showing the keyboard is posted to the editor's queue so it runs after the
                // activity has resumed and the editor can take input.
                wallTextBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(wallTextBox, 0);
                    }
                });
            }
        }

        // The hashtag pick goes through the same insertion steps, with the value read from
        // "thehashtag".
        if(requestCode==AppConfig.delayStep12){
            if(resultCode==RESULT_OK && data!=null){

                int startMention =wallTextBox.getSelectionStart();

                String selectedMention = data.getStringExtra("thehashtag");

                if(wallTextBox.getSelectionStart()>0){

                    if(wallTextBox.getText().toString().substring(wallTextBox.getSelectionStart()-1,wallTextBox.getSelectionEnd()).equals(" ")) {
                        wallTextBox.getText().insert(wallTextBox.getSelectionStart(), selectedMention+" ");
                    }
                    else {
                        wallTextBox.getText().insert(wallTextBox.getSelectionStart(), " "+selectedMention+" ");
                        startMention += 1;
                    }
                }
                else
                    wallTextBox.getText().insert(wallTextBox.getSelectionStart(),selectedMention+" ");

                if(selectedMention.length()>0)
                    wallTextBox.getText().setSpan(new ForegroundColorSpan(AppConfig.primaryColor), startMention, selectedMention.length() + startMention, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(inputMethodManager!=null){
                wallTextBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(wallTextBox, 0);
                    }
                });
            }
        }


        // The user pick is inserted the same way, but it is marked with a ColoredTextSpan carrying
        // the "atuserdata" value, which submitPost collects into mentionsList. No span is added
        // when that data is empty.
        if(requestCode==AppConfig.delayStep13){
            if(resultCode==RESULT_OK && data!=null){

                int startMention =wallTextBox.getSelectionStart();

                String selectedMention = data.getStringExtra("atuser");

                if(wallTextBox.getSelectionStart()>0){

                    if(wallTextBox.getText().toString().substring(wallTextBox.getSelectionStart()-1,wallTextBox.getSelectionEnd()).equals(" ")) {
                        wallTextBox.getText().insert(wallTextBox.getSelectionStart(), selectedMention+" ");
                    }
                    else {
                        wallTextBox.getText().insert(wallTextBox.getSelectionStart(), " "+selectedMention+" ");
                        startMention += 1;
                    }
                }
                else
                    wallTextBox.getText().insert(wallTextBox.getSelectionStart(),selectedMention+" ");

                if(selectedMention.length()>0) {

                    String player = data.getStringExtra("atuserdata");

                    if(player.length()>0)
                        wallTextBox.getText().setSpan(new ColoredTextSpan(player), startMention, selectedMention.length() + startMention, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            if(inputMethodManager!=null){
                wallTextBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(wallTextBox, 0);
                    }
                });
            }
        }

        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && null != data) {

            try
            {
                AppConfig.enableFeatureCi = true;

                // The picked content URI is resolved to a file path through the MediaStore DATA
                // column, and attachPhoto reads the file from that path.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                String picturePath;
                try {
                    // Only the first row is read, and the cursor is closed before the path is used.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                if(extrasLayout!=null && picturePath!=null && picturePath.length()>0) {
                    attachPhoto(picturePath);
                }
            }
            catch(OutOfMemoryError oe){
                // An OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // turn into the "too big" message.
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
            catch (Exception e)
            {
                Log.d("kkk", e.toString());
            }

        }

        else if(requestCode==2857 && resultCode==RESULT_OK){ //Camera

            try
            {
                AppConfig.enableFeatureCi = true;

                // The captured file is at photoPath, which launchCamera set before starting the
                // camera.
                if(extrasLayout!=null && photoPath!=null && photoPath.length()>0) {
                    showCameraPhoto();
                }
            }
            catch (OutOfMemoryError oe){
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
            catch (Exception e)
            {
                Log.d("kkk", e.toString());
            }
        }
        else if(requestCode==2857){
            photoPath = previousPhotoPath;
        }

        // A finished crop takes the new path from AppConfig.mediaPathA and clears both shared
        // paths so no stale value is left for a later crop.
        if(requestCode==AppConfig.delayStep9 && resultCode == RESULT_OK){
            photoPath = AppConfig.mediaPathA;

            AppConfig.mediaPathA = "";
            AppConfig.mediaPathB = "";

            showEditedPhoto();
        }
        else if(requestCode==AppConfig.delayStep9 && resultCode==RESULT_CANCELED){
            // A cancelled crop restores the path the crop button saved in mediaPathB before
            // opening the cropper.
            photoPath = AppConfig.mediaPathB;
        }
    }

    /**
     * Copies the gallery image into the media folder under a new name, then shows a preview with
     * remove and crop buttons. On success photoPath is set to the copy, not the original.
     */
    private void attachPhoto(String picturePath){
        try {
            File storageDir= new File(Environment.getExternalStorageDirectory()+"/zalvirex_media");

            //create directory if not created
            if (!storageDir.exists()){
                storageDir.mkdir();
            }

            @SuppressLint("SimpleDateFormat") SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
            String format = s.format(new Date());

            File initialFile = new File(picturePath);

            // For an original named "IMG_1.jpg" this gives "wallphoto_" + teamCode + "_" +
            // timestamp + "_IMG_1.jpg" inside the media folder.
            String resizedPath = storageDir.getPath() + File.separator + "wallphoto_" + AppConfig.teamCode + "_" + format + "_" + initialFile.getName();

            // get() waits for the resize task to finish before continuing; a false result shows
            // the "too big" message, and no preview is built.
            if((boolean) new LogoLoader.ResizeToFileTask(picturePath, resizedPath).execute().get()){
                photoPath = resizedPath;

                // Previous preview views are removed so only one photo is ever shown.
                extrasLayout.removeAllViews();

                LinearLayout img = new LinearLayout(this);
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                img.setOrientation(LinearLayout.VERTICAL);

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);

                File mediaFile = new File(photoPath);

                Glide.with(this).load(mediaFile)
                        .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.nophoto).dontAnimate())
                        .into(imageView);

                // The image goes straight into the FrameLayout, and the button column added after
                // it is drawn on top of the image.
                extrasLayout.addView(imageView);

                ImageButton removeButton = new ImageButton(this);
                LinearLayout.LayoutParams btnparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                btnparam.gravity = Gravity.RIGHT;
                removeButton.setLayoutParams(btnparam);
                removeButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                removeButton.setImageResource(R.drawable.ic_clear_black_24dp);

                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Removing clears both the preview and photoPath, and dims the post button
                        // only if the editor is also empty.
                        extrasLayout.removeAllViews();
                        photoPath  = "";

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            if(postButton.getAlpha()==1.0f && wallTextBox.getText().toString().length()==0){
                                postButton.setAlpha(0.3f);
                            }
                        }
                    }
                });

                img.addView(removeButton);

                ImageButton editButton = new ImageButton(this);
                LinearLayout.LayoutParams btnparam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                btnparam2.gravity = Gravity.RIGHT;
                editButton.setLayoutParams(btnparam2);
                editButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                editButton.setImageResource(R.drawable.ic_crop_black_24dp);

                editButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The current path is saved in AppConfig.mediaPathB so onActivityResult
                        // can restore it if the crop is cancelled.
                        AppConfig.mediaPathB = photoPath;
                        openCropper(1);
                    }
                });

                img.addView(editButton);

                extrasLayout.addView(img);

                // An attached photo is enough to post, so the button is set to full alpha whatever
                // the text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    postButton.setAlpha(1.0f);
                }
            }
            else{
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        }
        catch(OutOfMemoryError oe){
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
        catch (Exception e)
        {
            Log.d("kkk", e.toString());
        }
    }

    /**
     * Builds the same preview as attachPhoto for a captured photo. The file is already in the
     * media folder, so ResizeInPlaceTask shrinks it where it is instead of copying it.
     */
    private void showCameraPhoto(){

        try {

            if((boolean) new LogoLoader.ResizeInPlaceTask(photoPath).execute().get()){

                extrasLayout.removeAllViews();

                LinearLayout img = new LinearLayout(this);
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                img.setOrientation(LinearLayout.VERTICAL);

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);

                File mediaFile = new File(photoPath);

                Glide.with(this).load(mediaFile)
                        .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.nophoto).dontAnimate())
                        .into(imageView);

                extrasLayout.addView(imageView);

                ImageButton removeButton = new ImageButton(this);
                LinearLayout.LayoutParams btnparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                btnparam.gravity = Gravity.RIGHT;
                removeButton.setLayoutParams(btnparam);
                removeButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                removeButton.setImageResource(R.drawable.ic_clear_black_24dp);

                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        extrasLayout.removeAllViews();
                        photoPath  = "";

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            if(postButton.getAlpha()==1.0f && wallTextBox.getText().toString().length()==0){
                                postButton.setAlpha(0.3f);
                            }
                        }
                    }
                });

                img.addView(removeButton);

                ImageButton editButton = new ImageButton(this);
                LinearLayout.LayoutParams btnparam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                btnparam2.gravity = Gravity.RIGHT;
                editButton.setLayoutParams(btnparam2);
                editButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                editButton.setImageResource(R.drawable.ic_crop_black_24dp);

                editButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AppConfig.mediaPathB = photoPath;
                        openCropper(1);
                    }
                });

                img.addView(editButton);

                extrasLayout.addView(img);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    postButton.setAlpha(1.0f);
                }
            }
            else{
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        }
        catch(OutOfMemoryError oe){
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
        catch (Exception e)
        {
            Log.d("kkk", e.toString());
        }
    }

    /**
     * Shows the cropped image at photoPath, with only a remove button, added straight to the
     * FrameLayout, and no crop button.
     */
    private void showEditedPhoto(){

        try {

            extrasLayout.removeAllViews();

            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);

            File mediaFile = new File(photoPath);

            // A fresh signature forces the cropped file to be reloaded instead of taken from cache
            Glide.with(this)
                    .load(mediaFile)
                    .apply(new RequestOptions().dontAnimate().signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))).placeholder(R.drawable.nophoto).dontAnimate())
                    .into(imageView);

            extrasLayout.addView(imageView);

            ImageButton removeButton = new ImageButton(this);
            LinearLayout.LayoutParams btnparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            btnparam.gravity = Gravity.RIGHT;
            removeButton.setLayoutParams(btnparam);
            removeButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
            removeButton.setImageResource(R.drawable.ic_clear_black_24dp);

            removeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    extrasLayout.removeAllViews();
                    photoPath  = "";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if(postButton.getAlpha()==1.0f && wallTextBox.getText().toString().length()==0){
                            postButton.setAlpha(0.3f);
                        }
                    }
                }
            });

            extrasLayout.addView(removeButton);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                postButton.setAlpha(1.0f);
            }
        }
        catch(OutOfMemoryError oe){
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
        catch (Exception e)
        {
            Log.d("kkk", e.toString());
        }
    }

    /**
     * Starts the crop screen with the "galorcam" extra; both callers pass 1. The result is handled
     * under AppConfig.delayStep9.
     */
    void openCropper(int source){

        Intent intent = new Intent(this, Crop.class);
        intent.putExtra("galorcam", source);

        startActivityForResult(intent, AppConfig.delayStep9);
    }

    /**
     * Uploads a post as a multipart form, with the photo as a file part when photoPath is set. The
     * result is judged only by serverReply in onPostExecute.
     */
    public class NewPostTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... varargs) {

            try {

                MultipartRequest multipart = new MultipartRequest(AppConfig.wallNewPostUrl, "UTF-8",AppConfig.teamCode);

                multipart.addFormField("nickname", AppConfig.userNickname);
                multipart.addFormField("uid", AppConfig.userId);

                multipart.addFormField("uname", AppConfig.userName);

                multipart.addFormField("uname", AppConfig.userName);

                multipart.addFormField("utoken", AppConfig.sessionToken);

                // An empty text is sent as the literal string "null".
                if(replyText.equals("")){
                    multipart.addFormField("rtext", "null");
                }
                else
                    multipart.addFormField("rtext", replyText);

                multipart.addFormField("mentions", mentionsList);

                multipart.addFormField("key", AppConfig.apiKey);
                multipart.addFormField("os", "android");
                multipart.addFormField("deviceid", AppConfig.hashedDeviceId);
                multipart.addFormField("empty", "0");

                if(!photoPath.equals("")){
                    multipart.addFilePart("rphoto", new File(photoPath));
                }

                // finish() returns the response as lines; the loop leaves only the last line in
                // serverReply, so "post_ok" must be the final line.
                List<String> response = multipart.finish();

                System.out.println("SERVER REPLIED:");

                for (String line : response) {
                    serverReply = line;
                    System.out.println(line);
                }
            }
            catch (MalformedURLException e) {
                // cancel(true) from doInBackground makes AsyncTask call onCancelled instead of
                // onPostExecute, so a network failure only shows the retry toast.
                cancel(true);
            }
            catch (SocketTimeoutException e) {
                cancel(true);
            }
            catch (IOException e) {
                cancel(true);
            }

            // The return value is always true, and onPostExecute does not use it.
            return true;
        }

        protected void onPostExecute(final Boolean success) {

            // The guard is cleared and the spinner hidden before the reply is examined, so a
            // rejected post returns the form for another try.
            newPostTask = null;
            setLoading(false);

            if (serverReply.equals("post_ok")) {
                AppUtils.showShortToast("Thank you for sharing your thoughts!", context);

                if(wallTextBox != null){
                    wallTextBox.clearFocus();

                    if(inputMethodManager!=null){
                        inputMethodManager.hideSoftInputFromWindow(wallTextBox.getWindowToken(), 0);
                    }
                }

                mentionsList = "";

                setResult(RESULT_OK);
                finish();
            }
            else if (serverReply.contains("bad_words")){

                // A reply such as "bad_words|foo" splits on the pipe into ["bad_words", "foo"],
                // and "foo" is appended to the message. Without a pipe, the message text is chosen
                // by AppConfig.languageCode.
                if(serverReply.contains("|")){
                    String parts[] = serverReply.split("[|]");

                    if(parts.length>1)
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en) + " Prohibited words found: " + parts[1], context, false);
                    else
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), context, false);
                }
                else{
                    if(AppConfig.languageCode.equals("en")){
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), context, false);
                    }
                    else{
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_gr), context, false);
                    }
                }
            }
            else {
                // Any other reply, including "" if nothing was read, is shown as a toast exactly
                // as received.
                AppUtils.showShortToast(serverReply, context);
            }
        }

        @Override
        protected void onCancelled() {
            newPostTask = null;
            setLoading(false);

            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }
    }

    /**
     * Sends the edited text, mentions and post id as a URL-encoded POST form, and stores the whole
     * response body in serverReply.
     */
    public class EditPostTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... varargs) {

            HttpURLConnection urlConnection = null;

            try {

                URL url = new URL(AppConfig.wallPostEditUpdateUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                // The connect timeout is 14 s and the read timeout 10 s; a timeout lands in the
                // SocketTimeoutException branch and cancels the task.
                urlConnection.setConnectTimeout(14000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "ZalviRex");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", AppConfig.userNickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("rtext", replyText)
                        .appendQueryParameter("mentions", mentionsList)
                        .appendQueryParameter("pid", postId)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                // getEncodedQuery gives the percent-encoded "name=value&..." string without a
                // leading "?", which is the body format for application/x-www-form-urlencoded.
                String query = builder.build().getEncodedQuery();

                // Fixed-length streaming requires the bytes written below to match this length
                // exactly; both come from the same getBytes() call on the same string.
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String result = HttpUtil.readStream(in);

                // Unlike NewPostTask, the whole body is kept, so onPostExecute sees "post_ok" only
                // if the body is exactly that string.
                serverReply = result;
            }
            catch (MalformedURLException e) {
                cancel(true);
            }
            catch (SocketTimeoutException e) {
                cancel(true);
            }
            catch (IOException e) {
                cancel(true);
            }
            finally {
                // The connection is disconnected in finally, so it is released on both the success
                // and failure paths.
                if(urlConnection!=null) {
                    urlConnection.disconnect();
                }
            }

            return true;
        }

        protected void onPostExecute(final Boolean success) {

            editTask = null;
            setLoading(false);

            if (serverReply.equals("post_ok")) {
                // The thank-you toast appears only when AppConfig.viewMode is "1", but the
                // activity finishes with RESULT_OK either way.
                if (AppConfig.viewMode.equals("1")) {
                    AppUtils.showShortToast("Thank you for editing your post/reply!", context);
                }

                if(wallTextBox != null){
                    wallTextBox.clearFocus();

                    if(inputMethodManager!=null){
                        inputMethodManager.hideSoftInputFromWindow(wallTextBox.getWindowToken(), 0);
                    }
                }

                mentionsList = "";

                setResult(RESULT_OK);
                finish();
            }
            else if (serverReply.contains("bad_words")){

                // Same bad_words handling as NewPostTask: the text after the pipe lists the words,
                // otherwise the language picks the message.
                if (serverReply.contains("|")) {
                    String parts[] = serverReply.split("[|]");

                    if (parts.length > 1)
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en) + " Prohibited words found: " + parts[1], context, false);
                    else
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), context, false);
                } else {
                    if (AppConfig.languageCode.equals("en")) {
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), context, false);
                    } else {
                        AppUtils.showAlertDialog(getString(R.string.bad_wallwords_gr), context, false);
                    }
                }
            }
            else {
                AppUtils.showShortToast(serverReply, context);
            }
        }

        @Override
        protected void onCancelled() {
            editTask = null;
            setLoading(false);

            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }
    }


    /**
     * Fetches the current post text for postId. The Context passed to the constructor is not
     * stored; everything the task needs comes from the outer activity.
     */
    private class LoadPostTask extends AsyncTask<String, String, String> {

        public LoadPostTask(Context c){

        }

        @Override
        protected String doInBackground(String... normalBot) {

            HttpURLConnection urlConnection = null;

            try {

                URL url = null;

                url = new URL(AppConfig.wallPostEditUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(14000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "ZalviRex");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // This request also sends AppConfig.hashedDeviceId in a "Hashed-ID" header, alongside
                // the "deviceid" form field.
                urlConnection.setRequestProperty("Hashed-ID", AppConfig.hashedDeviceId);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("pid", postId)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("vcode", AppConfig.versionCode)
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                String query = builder.build().getEncodedQuery();

                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String result = HttpUtil.readStream(in);

                // On success the body is returned as the post text. On failure the task cancels
                // itself and returns "", and because it is cancelled onPostExecute does not run,
                // so the editor stays disabled.
                return result;
            }
            catch (MalformedURLException e) {
                cancel(true);
            }
            catch (SocketTimeoutException e) {
                cancel(true);
            }
            catch (IOException e) {
                cancel(true);
            }
            finally {
                if(urlConnection!=null) {
                    urlConnection.disconnect();
                }
            }

            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * A non-empty result becomes originalText and the editor content. setText also fires the
         * text watcher, which raises the post button to full alpha.
         */
        protected void onPostExecute(String result) {

            loadTask = null;

            if(!result.equals("")){
                originalText = result;

                wallTextBox.setText(result);
                wallTextBox.setEnabled(true);

                // The hint is replaced only for "en" and "gr"; any other language keeps the
                // loading hint.
                if(AppConfig.languageCode.equals("en")){
                    wallTextBox.setHint(getString(R.string.thoughts_en));
                }

                if(AppConfig.languageCode.equals("gr")){
                    wallTextBox.setHint(getString(R.string.thoughts_gr));
                }

                wallTextBox.clearFocus();
                if(inputMethodManager!=null){
                    inputMethodManager.hideSoftInputFromWindow(wallTextBox.getWindowToken(), 0);
                }

                // The cursor is moved to the end so new text, emojis and mentions are inserted
                // after the existing post.
                wallTextBox.setSelection(wallTextBox.getText().length());
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Only a load still running is cancelled; because it is cancelled, its onPostExecute will
        // not run against this destroyed activity's views.
        if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        loadTask = null;
    }
}
