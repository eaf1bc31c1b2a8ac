/*
 * Shows the user's wall profile in a window 96% of the screen wide, and lets the user save a
 * nickname, log out, ask the caller to open login, and manage friends. onCreate binds views, reads
 * login state from the "app_members" preferences, wires buttons and calls loadWall, which builds a
 * URL from AppConfig.userNickname and starts LoadWallTask. That task fetches JSON or reads the
 * cached copy into string fields, which its onPostExecute renders as stats, badges and friend
 * rows. The nickname, logout and friend actions each run as an AsyncTask that POSTs a form body.
 * Task fields let onDestroy cancel running tasks.
 */
package zalvirex.api;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references and the profile values shared with the inner tasks. LoadWallTask,
 * SaveNicknameTask and LogoutTask write fields such as wallNickname or serverResponse in
 * doInBackground, and the matching onPostExecute reads them on the main thread after that step has
 * ended.
 */
public class FragmentWall_Nickname extends AppCompatActivity {

    private View nicknameForm;
    private View nicknameStatus;
    private EditText nicknameField;
    private TextView nicknameStatusMessage;
    /**
     * Set to the activity in onCreate and used by the listeners for dialogs and toasts; onDestroy
     * sets it back to null.
     */
    private Context context;

    Button nicknameDoButton;
    Button nicknameCancelButton;

    /**
     * Non-null while a save is running; saveNickname returns at once in that state, and
     * onPostExecute, onCancelled and onDestroy set it back to null.
     */
    private SaveNicknameTask nicknameSaveTask = null;
    /**
     * Holds the latest LoadWallTask so onDestroy can cancel it; the task's onPostExecute clears
     * it.
     */
    private LoadWallTask loadWallTask = null;

    private String newNickname;
    private TextView titleProfile;
    private TextView wallNicknameText;
    private TextView wallPostsText;
    private TextView wallRepliesText;
    private TextView memberSinceText;

    private LinearLayout tprLayout;
    private LinearLayout userInfoLayout;
    private RecyclerView friendsRecyclerView;

    /**
     * Full request URL for LoadWallTask, rebuilt by loadWall before each task starts so
     * doInBackground always reads the current nickname.
     */
    String wallQuery = "";

    LogoutTask logoutTask = null;
    /**
     * Response body shared by SaveNicknameTask and LogoutTask: doInBackground stores the text from
     * HttpUtil.readStream and onPostExecute parses it. It starts empty, and a save whose response
     * is still empty leaves the form as it was.
     */
    String serverResponse = "";

    /**
     * onBackPressed returns RESULT_OK when this is true and RESULT_CANCELED otherwise.
     */
    boolean nicknameChanged = false;
    /**
     * Profile values kept as the strings the server sends and shown without conversion; the
     * defaults stay until a load assigns them, and only repValue and badgesInfo are parsed
     * further.
     */
    String wallNickname = "";
    String wallPosts = "0";
    String wallReplies = "0";
    String wallLikesIn = "0";
    String wallDislikesIn = "0";
    String wallLikesOut = "0";
    String wallDislikesOut = "0";
    String repScoreValue = "0";
    /**
     * The text "-1" hides the reputation badge; anything else is parsed as a float to pick the
     * badge style.
     */
    String repValue = "0.0";
    String memberSince = "";
    /**
     * A pipe-separated list read by onPostExecute at indexes 1 to 7; an empty string skips all
     * badge rows.
     */
    String badgesInfo = "";
    String verifiedStatus = "0";
    /**
     * Set from the "wallnickname" array; each entry overwrites the same fields, so with several
     * entries the values of the last one are shown.
     */
    JSONArray wallEntries = null;
    /**
     * Replaced only when an entry has a "friends" key, so it stays null until some load supplies
     * one, and then no friend rows are built.
     */
    JSONArray friendsArray = null;
    ArrayList<LineupItem> wallItems = null;

    WallStars userStars;
    TextView  userName;
    TextView  verifiedUserName;
    TextView  passKey;
    TextView  repScore;
    TextView  likesIn;
    TextView likesOut;
    TextView userReputation;
    TextView canEditText;
    TextView canSeeBwordsText;
    ImageButton userVerifiedButton;
    ImageButton showPassButton;
    ImageView canEditIcon;
    ImageView canSeeBwordsIcon;
    LinearLayout reputationLayout;
    Button becomeVerifiedButton;
    Button userLoginButton;
    Button loginLogoutButton;
    LinearLayout userPostsLayout;
    LinearLayout userLikesLayout;
    LinearLayout userYearsLayout;
    LinearLayout userCanEditLayout;
    LinearLayout userCanSeeBwordsLayout;
    LinearLayout userStarsLayout;
    LinearLayout myBadgesLine;
    LinearLayout userStatsLine;
    LinearLayout friendsLine;
    LinearLayout guestLayout;
    TextView userPosts;
    TextView userLikes;
    TextView userYears;
    TextView userPostsDesc;
    TextView userLikesDesc;
    TextView userYearsDesc;
    TextView friendsPlaceholder;
    TextView nicknameLabel;
    TextView usernameLabel;
    TextView usernameLabel2;
    TextView friendsLabel;
    TextView userStatsLabel;
    TextView badgesLabel;
    View firstDivider;
    View secondDivider;
    View thirdDivider;
    View fourthDivider;

    /**
     * Outcome of the last fetch, written in doInBackground and read in onPostExecute: 0 for a live
     * response or an offline read of the cache, 1 when the fetch threw, 2 when the device was
     * online but the request returned null and the cache was used.
     */
    private int loadStatus = 0;
    /**
     * Friend task references are kept so onDestroy can cancel running ones; unfriendTask also
     * stops confirmUnfriend from starting a second request while one is running.
     */
    private AcceptFriendRequestTask acceptFriendTask = null;
    private DeleteFriendRequestTask deleteFriendTask = null;
    UnfriendTask unfriendTask = null;

    /**
     * Login state comes from two sources here: the initial friends list visibility uses
     * AppConfig.isLoggedIn and AppConfig.guestUserName, while the guest and logout controls follow
     * the app_uloggedin preference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wall_nickname);
        // Kept as a field so the listeners and friend callbacks can show toasts and dialogs;
        // onDestroy clears it.
        context = this;
        // the private messages counted on the wall's profile button are read from here
        AppConfig.retryCountB = 0;
        // Fallback height when the display metrics cannot be read; the friends list later takes a
        // quarter of it, so the fallback gives a 50 pixel list.
        int wheight = 200;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            double wdouble = (double) width;
            // The window takes 96% of the screen width, truncated: a 1080 pixel wide screen gives
            // (int) 1036.8 = 1036 pixels.
            int wwidth = (int) (wdouble * 0.96);
            wheight = dm.heightPixels;
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the height follows the content. Any
            // failure in this block is ignored and the window keeps its default size.
            getWindow().setLayout(wwidth, -2);
        }catch (Exception ex){}

        firstDivider = findViewById(R.id.divider1);
        secondDivider = findViewById(R.id.divider3);
        thirdDivider = findViewById(R.id.divider4);
        fourthDivider = findViewById(R.id.divider5);
        friendsLabel = findViewById(R.id.friendslabel);
        userStatsLabel = findViewById(R.id.userstatslabel);
        badgesLabel = findViewById(R.id.badgeslabel);
        reputationLayout = findViewById(R.id.reputationlayout);
        myBadgesLine = findViewById(R.id.layoutmybadgesline);
        userStatsLine = findViewById(R.id.layoutuserstatsline);
        friendsLine = findViewById(R.id.layoutfriendsline);
        nicknameLabel = findViewById(R.id.nicknamelabel);
        usernameLabel = findViewById(R.id.usernamelabel);
        usernameLabel2 = findViewById(R.id.usernamelabel2);
        userName = findViewById(R.id.theusername);
        verifiedUserName = findViewById(R.id.theusernameverified);
        passKey = findViewById(R.id.thepasskey);
        repScore = findViewById(R.id.repscore);
        likesIn = findViewById(R.id.likesin);
        likesOut = findViewById(R.id.likesout);
        canEditText = findViewById(R.id.canedittext);
        canSeeBwordsText = findViewById(R.id.canseebwordstext);
        canEditIcon =  findViewById(R.id.caneditimg);
        canSeeBwordsIcon = findViewById(R.id.canseebwordsimg);
        becomeVerifiedButton = findViewById(R.id.becomeverified);
        loginLogoutButton = findViewById(R.id.loginlogout);
        userLoginButton = findViewById(R.id.userlogin);
        userReputation = findViewById(R.id.userreputation);
        friendsPlaceholder = findViewById(R.id.friendsplaceholder);
        guestLayout = findViewById(R.id.guestlayout);
        userPostsLayout = findViewById(R.id.userpostslayout);
        userLikesLayout = findViewById(R.id.userlikeslayout);
        userYearsLayout  = findViewById(R.id.useryearslayout);
        userCanEditLayout = findViewById(R.id.usercanedit);
        userStarsLayout = findViewById(R.id.userstarslayout);
        userCanSeeBwordsLayout = findViewById(R.id.usercanseebwords);
        userPosts = findViewById(R.id.userposts);
        userLikes = findViewById(R.id.userlikes);
        userYears = findViewById(R.id.useryears);
        userPostsDesc = findViewById(R.id.userpostsdesc);
        userLikesDesc = findViewById(R.id.userlikesdesc);
        userYearsDesc = findViewById(R.id.useryearsdesc);
        userStars = findViewById(R.id.userstars);
        userVerifiedButton = findViewById(R.id.userverified);
        titleProfile = findViewById(R.id.titleprofile);

        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same resource; the tinted icon is attached to the title only in day mode.
        Drawable picture = ContextCompat.getDrawable(this, R.drawable.baseline_account_circle_white_24);
        picture.mutate();
        picture.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);
        if (!AppConfig.nightMode) {
            titleProfile.setCompoundDrawablesWithIntrinsicBounds(picture, null, null, null);
        }

        // Same pattern for the verify button: a mutated copy tinted white, set as its left
        // compound drawable in both modes.
        Drawable verifiedImg = ContextCompat.getDrawable(this, R.drawable.baseline_verified_user_black_24);
        verifiedImg.mutate();
        verifiedImg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        becomeVerifiedButton.setCompoundDrawablesWithIntrinsicBounds(verifiedImg, null, null, null);

        friendsRecyclerView = findViewById(R.id.rvfriends);
        // The friends list gets a fixed height of a quarter of the screen height, so 2000 pixels
        // gives 500; setHasFixedSize below tells the RecyclerView that adapter changes do not
        // change its size, which holds because the height is set here.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wheight/4);
        friendsRecyclerView.setLayoutParams(lp);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        friendsRecyclerView.setLayoutManager(llm);
        friendsRecyclerView.setHasFixedSize(true);
        // Only a logged-in verified user sees the list at start; LoadWallTask may show or hide it
        // again once friends data arrives.
        if (AppConfig.isLoggedIn && AppConfig.guestUserName.equals("verified")) {
            friendsRecyclerView.setVisibility(View.VISIBLE);
        }else{
            friendsRecyclerView.setVisibility(View.GONE);
        }

        nicknameField = findViewById(R.id.nicknametext);
        nicknameField.setSingleLine(true);
        // Every edit passes through AppUtils.blockedCharsFilter, and single-line mode keeps the
        // nickname on one line.
        nicknameField.setFilters(new InputFilter[] { AppUtils.blockedCharsFilter });

        // The current nickname is kept in AppConfig.userNickname. It pre-fills the field and
        // is also sent as "nickname" in the wall and friend requests.
        if (!AppConfig.userNickname.equals("")) {
            nicknameField.setText(AppConfig.userNickname);
        }

        nicknameForm = findViewById(R.id.nickname_form);
        nicknameStatus = findViewById(R.id.nickname_status);
        nicknameStatusMessage = findViewById(R.id.nickname_status_message);

        // Day-mode colors; the night-mode block at the end of onCreate switches the text to white.
        nicknameField.setTextColor(Color.BLACK);
        nicknameField.setHintTextColor(Color.LTGRAY);

        nicknameDoButton = (Button) findViewById(R.id.nicknamedo);
        // The save button only calls saveNickname, which validates the text and refuses a second
        // save while one runs.
        nicknameDoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                saveNickname();
            }
        });
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey("setok")) {
                extras.getString("setok");
            }
        }
        // Cancel ends the activity with RESULT_CANCELED and no result data.
        nicknameCancelButton = (Button)findViewById(R.id.nicknamecancel);
        nicknameCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        wallNicknameText = findViewById(R.id.tnickname);
        wallPostsText = findViewById(R.id.tposts);
        wallRepliesText = findViewById(R.id.treplies);
        memberSinceText = findViewById(R.id.membersince2);
        tprLayout = findViewById(R.id.tprlayout);
        userInfoLayout = findViewById(R.id.userinfolayout);
        // Both profile sections stay hidden until LoadWallTask has parsed a response, so the
        // default field values are not shown before a load.
        tprLayout.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.GONE);

        showPassButton = findViewById(R.id.showpass);
        // findViewById returns null when the layout has no such view; the listener is then
        // skipped.
        if (showPassButton != null) {
            showPassButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 129 is InputType.TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD
                    // (128), the value the else branch sets. A masked key switches to
                    // visible-password with the "off" icon; any other type switches back to
                    // masked.
                    if (passKey.getInputType() == 129) {
                        passKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        showPassButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    }else{
                        passKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        showPassButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                    }

                }
            });
        }

        // Opens BecomeVerified and finishes this activity. With FLAG_ACTIVITY_FORWARD_RESULT,
        // whatever BecomeVerified returns goes to the activity that started this one.
        if (becomeVerifiedButton != null) {
            becomeVerifiedButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent becomeverified = new Intent(view.getContext(), BecomeVerified.class);
                    becomeverified.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    becomeverified.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(becomeverified);
                    FragmentWall_Nickname.this.finish();
                }
            });
        }

        // The guest or logged-in layout follows the "app_uloggedin" preference, which counts as
        // false when the key is missing.
        SharedPreferences pref = this.getSharedPreferences("app_members", Context.MODE_PRIVATE);
        boolean isLoggedIn = pref.getBoolean("app_uloggedin", false);
        if (!isLoggedIn) {
            userName.setText(AppConfig.userName);
            // The status counts as "guest" when none is stored.
            String pending = pref.getString("app_ustatus", "guest");
            // An account in "pending_linked" or "pending_new" status sees a button label that
            // continues verification instead of starting it.
            if (pending.equals("pending_linked") || pending.equals("pending_new")) {
                becomeVerifiedButton.setText("Complete Verification process");
            }
            // Guest view: the login button is shown, and the logout button and the "Verified"
            // label are hidden.
            userLoginButton.setVisibility(View.VISIBLE);
            loginLogoutButton.setVisibility(View.GONE);
            verifiedUserName.setVisibility(View.GONE);
        }else{
            // Logged-in view: the guest layout is hidden, the verified icon shows with no
            // background, tinted white at night or the primary color by day, and the logout button
            // replaces the login button.
            guestLayout.setVisibility(View.GONE);
            userVerifiedButton.setVisibility(View.VISIBLE);
            if (AppConfig.nightMode) {
                userVerifiedButton.setBackgroundResource(0);
                userVerifiedButton.setColorFilter(Color.WHITE);
            }else{
                userVerifiedButton.setBackgroundResource(0);
                userVerifiedButton.setColorFilter(AppConfig.primaryColor);
            }
            userName.setText(AppConfig.userName);
            verifiedUserName.setText("Verified");
            verifiedUserName.setVisibility(View.VISIBLE);
            userLoginButton.setVisibility(View.GONE);
            loginLogoutButton.setVisibility(View.VISIBLE);
        }
        // The listener is set in both states, though the icon is only made visible for a logged-in
        // user.
        userVerifiedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.showShortToast("Verified User", view.getContext());
            }
        });

        // Logout swaps identities: the temp_app_* keys hold a second set of account values, which
        // are copied into the app_* keys and then blanked. Missing temp values restore an empty
        // uid, name, nickname and token and the status "guest".
        loginLogoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // swap the userdata back and do the appropriate operations
                SharedPreferences pref = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                String loggedOutUid = AppConfig.userId;
                String loggedOutToken = AppConfig.sessionToken;
                String currentUser = pref.getString("temp_app_uid", "");
                String currentUsername = pref.getString("temp_app_uname", "");
                String currentNickname = pref.getString("temp_app_nickname", "");
                String currentUserStatus = pref.getString("temp_app_ustatus", "guest");
                String currentUserToken = pref.getString("temp_app_utoken", "");
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("app_uloggedin", false);
                editor.putString("app_uid", currentUser);
                editor.putString("app_uname", currentUsername);
                editor.putString("app_nickname", currentNickname);
                editor.putString("app_ustatus", currentUserStatus);
                editor.putString("app_utoken", currentUserToken);
                editor.putString("temp_app_uid", "");
                editor.putString("temp_app_uname", "");
                editor.putString("temp_app_nickname", "");
                editor.putString("temp_app_ustatus", "");
                editor.putString("temp_app_utoken", "");
                editor.apply();
                // AppConfig is updated before LogoutTask starts. The logout request sends the uid
                // and token that were active before the swap, captured above.
                AppConfig.userId = currentUser;
                // apply writes the preferences in the background, while AppConfig is updated in
                // memory here, so code reading it sees the restored identity at once.
                AppConfig.userName = currentUsername;
                AppConfig.userNickname = currentNickname;
                AppConfig.isLoggedIn = false;
                AppConfig.guestUserName = currentUserStatus;
                AppConfig.sessionToken = currentUserToken;
                // Online, LogoutTask tells the server and then ends the activity; offline, the
                // activity ends at once with action "logout" and no request is sent.
                if (AppUtils.isNetworkAvailable(view.getContext())) {
                    logoutTask = new LogoutTask();
                    logoutTask.uid = loggedOutUid;
                    logoutTask.utoken = loggedOutToken;
                    logoutTask.execute();
                }else{
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("action", "logout");
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        // Login is left to the caller: the activity ends with RESULT_OK and action "gotologin".
        userLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("action", "gotologin");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // The task's onPostExecute runs on the main thread only after onCreate returns, so the
        // night-mode colors set below are already in place when results are drawn.
        loadWall();

        // Night mode recolors the dividers, the form and list backgrounds and the text; day mode
        // keeps the layout values and the earlier calls.
        if (AppConfig.nightMode) {
            firstDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.darkgray2));
            secondDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.darkgray2));
            thirdDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.darkgray2));
            fourthDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.darkgray2));
            nicknameForm.setBackgroundColor(AppConfig.cardBackgroundColor);
            friendsRecyclerView.setBackgroundColor(AppConfig.cardBackgroundColor);
            titleProfile.setTextColor(Color.WHITE);
            userLoginButton.setTextColor(Color.WHITE);
            loginLogoutButton.setTextColor(Color.WHITE);
            nicknameField.setTextColor(Color.WHITE);
            nicknameDoButton.setTextColor(Color.WHITE);
            verifiedUserName.setTextColor(Color.WHITE);
            nicknameCancelButton.setTextColor(Color.LTGRAY);
            userName.setTextColor(Color.LTGRAY);
            nicknameLabel.setTextColor(Color.GRAY);
            usernameLabel.setTextColor(Color.GRAY);
            usernameLabel2.setTextColor(Color.GRAY);
            userStatsLabel.setTextColor(Color.GRAY);
            friendsLabel.setTextColor(Color.GRAY);
            badgesLabel.setTextColor(Color.GRAY);
            friendsPlaceholder.setTextColor(Color.GRAY);
            becomeVerifiedButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
        }
    }

    /**
     * Can be called again to refresh. It hides both sections first, then URL-encodes the nickname
     * for the query, so "Ana B" is sent as "Ana+B".
     */
    public void loadWall(){
        tprLayout.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.GONE);
        try {
            wallQuery = AppConfig.wallNicknameInfoUrl + "&vcode=" + AppConfig.versionCode + "&nickname=" + URLEncoder.encode(AppConfig.userNickname, "UTF-8");
        }catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
            wallQuery = AppConfig.wallNicknameInfoUrl + "&vcode=" + AppConfig.versionCode + "&nickname=" + AppConfig.userNickname;
        }
        // Each call creates a fresh task; the field keeps only the newest one, which is the one
        // onDestroy can cancel.
        loadWallTask = new LoadWallTask(FragmentWall_Nickname.this);
        loadWallTask.execute();
    }

    /**
     * Runs only when no save is in flight. An empty field gets a required-field error and focus; a
     * single character shows an alert; two or more characters, such as "Al", show the saving
     * spinner and start SaveNicknameTask.
     */
    public void saveNickname() {
        if (nicknameSaveTask != null) {
            return;
        }
        // Reset errors.
        nicknameField.setError(null);
        // Store the value at the time of the save attempt.
        newNickname = nicknameField.getText().toString();

        // focusView stays null unless the empty check fails, and it is only used when cancel is
        // true, so requestFocus always has a view.
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(newNickname)) {
            nicknameField.setError(getString(R.string.error_field_required));
            focusView = nicknameField;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        }else {
            // Length counts characters, so a single space passes the empty check but fails here,
            // while two spaces would be sent.
            if ((newNickname.length() > 1)) {
                nicknameStatusMessage.setText("Saving your nickname...");
                showSavingState(true);
                nicknameSaveTask = new SaveNicknameTask();
                nicknameSaveTask.execute((Void) null);
            } else {
                AppUtils.showAlertDialog("Please enter at least 2 characters for your nickname", context, false);
            }
        }
    }

    /**
     * Crossfades between the form and the status view: show true fades the status in and the form
     * out, false does the reverse.
     */
    private void showSavingState(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Both views are made visible before animating so the one fading in can be seen; each
            // end listener then sets the final visibility, GONE for the view that faded to 0.
            nicknameStatus.setVisibility(View.VISIBLE);
            nicknameStatus.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    nicknameStatus.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
            nicknameForm.setVisibility(View.VISIBLE);
            nicknameForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    nicknameForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            nicknameStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            nicknameForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads the profile in the background and fills the shared fields; onPostExecute, on the main
     * thread, maps them to views. doInBackground returns false when no JSON is available or a
     * required key is missing.
     */
    private class LoadWallTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Context passed in by loadWall; inside the task it hides the activity field of the same
         * name.
         */
        private Context context;

        public LoadWallTask(Context context) {
            this.context= context;
        }

        @Override
        protected Boolean doInBackground(Void... semiVoid) {
            wallItems = new ArrayList<>();
            JSONObject json = null;
            ApiClient api = new ApiClient();
            try {
                // Reset on each run so an earlier outcome does not carry over.
                loadStatus = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    // A non-null live response is written to the cache file, so later offline runs
                    // read the most recent profile.
                    json = api.requestUserData(wallQuery, AppConfig.teamCode);
                    if (json != null) {
                        api.saveToFile(json.toString(), context, AppConfig.userInfoCacheFile);
                    } else {
                        // Online but no data: fall back to the cache and mark status 2 so
                        // onPostExecute warns the user.
                        json = api.loadFromFile(context, AppConfig.userInfoCacheFile);
                        loadStatus = 2;
                    }
                } else {
                    // Offline reads the cache with status 0, so a cached profile is shown without
                    // a warning.
                    json = api.loadFromFile(context, AppConfig.userInfoCacheFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("---TAG", ex.toString());
                // Any exception sets status 1. If it comes after json was assigned, such as while
                // writing the cache, json is kept and the data is still parsed.
                loadStatus = 1;
            }
            // No data from the network or the cache ends the load here.
            if (json == null) {
                return false;
            }

            try {
                // getJSONArray and each getString throw JSONException when a key is missing, which
                // ends the load with false; fields assigned before the throw keep their new
                // values.
                wallEntries = json.getJSONArray("wallnickname");
                for (int i = 0; i < wallEntries.length(); i++) {
                    JSONObject c = wallEntries.getJSONObject(i);
                    wallNickname = c.getString("tnickname");
                    wallPosts = c.getString("tposts");
                    wallReplies = c.getString("treplies");
                    memberSince = c.getString("msince");
                    wallLikesIn = c.getString("tlikesin");
                    wallDislikesIn = c.getString("tdislikesin");
                    wallLikesOut = c.getString("tlikesout");
                    wallDislikesOut = c.getString("tdislikesout");
                    repScoreValue = c.getString("myrepscore");
                    repValue = c.getString("myrep");
                    badgesInfo = c.getString("mybadges");
                    verifiedStatus = c.getString("verified");
                    // "friends" is optional; when absent, the previous friendsArray is kept.
                    if (c.has("friends")) {
                        friendsArray = c.getJSONArray("friends");
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Runs on the main thread before doInBackground, clearing the date text and hiding both
         * sections so old content is not shown during the load.
         */
        @Override
        protected void onPreExecute() {
            memberSinceText.setText("");
            tprLayout.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.GONE);
        }

        /**
         * Clears the task reference first. With false, only status 1 shows a toast; any other
         * status ends silently with the sections hidden.
         */
        @Override
        protected void onPostExecute(final Boolean data) {
            loadWallTask = null;
            if (!data) {
                if (loadStatus == 1) {
                    AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
                }
                return;
            }
            // Success path: both sections and the like lines are shown before the status checks
            // below may hide the sections again.
            tprLayout.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.VISIBLE);
            likesIn.setVisibility(View.VISIBLE);
            likesOut.setVisibility(View.VISIBLE);
            wallNicknameText.setText(wallNickname);
            wallPostsText.setText("My total posts: " + wallPosts);
            wallRepliesText.setText("My total replies: " + wallReplies);
            memberSinceText.setText(memberSince);
            repScore.setText(repScoreValue);
            // Example: 12 likes and 3 dislikes received give "All my posts/replies received 12
            // likes and 3 dislikes".
            likesIn.setText("All my posts/replies received " + wallLikesIn + " likes and " + wallDislikesIn + " dislikes");
            likesOut.setText("I liked " + wallLikesOut + " posts/replies and disliked "+ wallDislikesOut + " posts/replies");
            boolean userVigible = false;
            // "-1" hides the badge. Other text is parsed; text that does not parse counts as 0 and
            // gets the lowest style, while the badge still shows the raw text.
            if (!repValue.equals("-1")) {
                float rep;
                try {
                    rep = Float.parseFloat(repValue);
                } catch (Exception ex) {
                    rep = 0;
                }
                // Three tiers by rating: below 3, from 3 up to but not including 4.5, and 4.5 or
                // more. "4.49" takes the middle tier and "4.5" the top one; at night the first two
                // tiers look the same.
                if (rep < 3) {
                    if (AppConfig.nightMode) {
                        userReputation.setBackgroundResource(R.drawable.badge_ltgray_dark_mode);
                    } else {
                        userReputation.setBackgroundResource(R.drawable.badge_ltgray);
                    }
                    userReputation.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                }
                if ((rep >= 3) && (rep < 4.5)) {
                    if (AppConfig.nightMode) {
                        userReputation.setBackgroundResource(R.drawable.badge_ltgray_dark_mode);
                        userReputation.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    } else {
                        userReputation.setBackgroundResource(R.drawable.badge_dkgray);
                        userReputation.setTextColor(ContextCompat.getColor(context, R.color.bar50));
                    }
                }
                if (rep >= 4.5) {
                    if (AppConfig.nightMode) {
                        userReputation.setBackgroundResource(R.drawable.badge_top_dark_mode);
                        userReputation.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    } else {
                        userReputation.setBackgroundResource(R.drawable.badge_top);
                        userReputation.setTextColor(ContextCompat.getColor(context, R.color.bar));
                    }
                }
                // The raw string is shown, so "4.50" stays "4.50" even though 4.5 picked the tier.
                userReputation.setText(repValue);
                userReputation.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.showShortToast("Your popularity/reputation rating for using the Wall", context);
                    }
                });
                userReputation.setVisibility(View.VISIBLE);
                // userVigible records whether any badge is shown; when true, the reputation row
                // and badge line are made visible after all checks.
                userVigible = true;
            } else {
                userReputation.setVisibility(View.GONE);
            }

            // Splits on a literal pipe: "[|]" is a character class, whereas a bare | would be
            // regex alternation. Index 0 is not read. For "a|2|1.5|0|3|1|0|0": 2 stars, 1.5 shown
            // as the years value, posts row hidden, likes "3k", edit row shown, word notice
            // hidden. A missing or non-numeric value throws, and the catch below skips the rest,
            // keeping rows already set.
            try {
                if (badgesInfo.length()>0) {
                    String[] parts = badgesInfo.split("[|]");
                    // stars
                    int stars = Integer.parseInt(parts[1]);
                    // Any positive count shows the stars, tinted white at night or the primary
                    // color by day; 0 hides the row, and a negative count matches no branch and
                    // leaves the row as it was.
                    if (stars == 0) {
                        userStarsLayout.setVisibility(View.GONE);
                    }
                    if (stars == 1) {
                        userStarsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userStarsLayout.setBackgroundResource(0);
                            userStars.setstar(stars, Color.WHITE, true);
                        }else{
                            userStarsLayout.setBackgroundResource(0);
                            userStars.setstar(stars, AppConfig.primaryColor, true);
                        }
                        userVigible = true;
                    }
                    if (stars >= 2) {
                        userStarsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userStarsLayout.setBackgroundResource(0);
                            userStars.setstar(stars, Color.WHITE, true);
                        }else{
                            userStarsLayout.setBackgroundResource(0);
                            userStars.setstar(stars, AppConfig.primaryColor, true);
                        }
                        userVigible = true;
                    }
                    // stars is never reassigned, so the listener can capture it; the toast shows
                    // the count, for example "you gained 2 star(s)".
                    if (stars > 0) {
                        userStarsLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.showShortToast("Congratulations you gained " + stars + " star(s) for posting on the Wall", context);
                            }
                        });
                    }

                    // years of membership
                    float membership = Float.parseFloat(parts[2]);
                    // Same pattern for the float value: under 1 hides the row. The text drops a
                    // ".0", so 2.0 shows "2" and 1.5 stays "1.5"; the label is "year" below 2 and
                    // "years" from 2 on.
                    if (membership < 1) {
                        userYearsLayout.setVisibility(View.GONE);
                    }
                    if ((membership >= 1)&&(membership<2)) {
                        userYearsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userYearsLayout.setBackgroundResource(0);
                            userYears.setTextColor(Color.WHITE);
                            userYearsDesc.setTextColor(Color.WHITE);
                        }else{
                            userYearsLayout.setBackgroundResource(0);
                            userYears.setTextColor(AppConfig.primaryColor);
                            userYearsDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userYears.setText((membership + "").replace(".0", ""));
                        userYearsDesc.setText("year");
                        userVigible = true;
                    }
                    if ((membership >= 2)&&(membership<3)) {
                        userYearsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userYearsLayout.setBackgroundResource(0);
                            userYears.setTextColor(Color.WHITE);
                            userYearsDesc.setTextColor(Color.WHITE);
                        }else{
                            userYearsLayout.setBackgroundResource(0);
                            userYears.setTextColor(AppConfig.primaryColor);
                            userYearsDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userYears.setText((membership + "").replace(".0", ""));
                        userYearsDesc.setText("years");
                        userVigible = true;
                    }
                    if (membership >= 3) {
                        userYearsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userYearsLayout.setBackgroundResource(0);
                            userYears.setTextColor(Color.WHITE);
                            userYearsDesc.setTextColor(Color.WHITE);
                        }else{
                            userYearsLayout.setBackgroundResource(0);
                            userYears.setTextColor(AppConfig.primaryColor);
                            userYearsDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userYears.setText((membership + "").replace(".0", ""));
                        userYearsDesc.setText("years");
                        userVigible = true;
                    }

                    // posts, in thousands
                    int posts = Integer.parseInt(parts[3]);
                    // 0 hides the row and any positive value shows it with a "k" suffix, so 3
                    // shows "3k"; a negative value leaves the row untouched.
                    if (posts == 0) {
                        userPostsLayout.setVisibility(View.GONE);
                    }
                    if (posts == 1) {
                        userPostsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userPostsLayout.setBackgroundResource(0);
                            userPosts.setTextColor(Color.WHITE);
                            userPostsDesc.setTextColor(Color.WHITE);
                        }else{
                            userPostsLayout.setBackgroundResource(0);
                            userPosts.setTextColor(AppConfig.primaryColor);
                            userPostsDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userPosts.setText(posts + "k");
                        userVigible = true;
                    }
                    if (posts == 2) {
                        userPostsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userPostsLayout.setBackgroundResource(0);
                            userPosts.setTextColor(Color.WHITE);
                            userPostsDesc.setTextColor(Color.WHITE);
                        }else{
                            userPostsLayout.setBackgroundResource(0);
                            userPosts.setTextColor(AppConfig.primaryColor);
                            userPostsDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userPosts.setText(posts + "k");
                        userVigible = true;
                    }
                    if (posts >= 3) {
                        userPostsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userPostsLayout.setBackgroundResource(0);
                            userPosts.setTextColor(Color.WHITE);
                            userPostsDesc.setTextColor(Color.WHITE);
                        }else{
                            userPostsLayout.setBackgroundResource(0);
                            userPosts.setTextColor(AppConfig.primaryColor);
                            userPostsDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userPosts.setText(posts + "k");
                        userVigible = true;
                    }

                    // likes given, in thousands
                    int likes = Integer.parseInt(parts[4]);
                    // Same rules as the posts row, with one color difference: at night the values
                    // 1 and 2 use light gray, and 3 or more use white.
                    if (likes == 0) {
                        userLikesLayout.setVisibility(View.GONE);
                    }
                    if (likes == 1) {
                        userLikesLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userLikesLayout.setBackgroundResource(0);
                            userLikes.setTextColor(Color.LTGRAY);
                            userLikesDesc.setTextColor(Color.LTGRAY);
                        }else{
                            userLikesLayout.setBackgroundResource(0);
                            userLikes.setTextColor(AppConfig.primaryColor);
                            userLikesDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userLikes.setText(likes + "k");
                        userVigible = true;
                    }
                    if (likes == 2) {
                        userLikesLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userLikesLayout.setBackgroundResource(0);
                            userLikes.setTextColor(Color.LTGRAY);
                            userLikesDesc.setTextColor(Color.LTGRAY);
                        }else{
                            userLikesLayout.setBackgroundResource(0);
                            userLikes.setTextColor(AppConfig.primaryColor);
                            userLikesDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userLikes.setText(likes + "k");
                        userVigible = true;
                    }
                    if (likes >= 3) {
                        userLikesLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userLikesLayout.setBackgroundResource(0);
                            userLikes.setTextColor(Color.WHITE);
                            userLikesDesc.setTextColor(Color.WHITE);
                        }else{
                            userLikesLayout.setBackgroundResource(0);
                            userLikes.setTextColor(AppConfig.primaryColor);
                            userLikesDesc.setTextColor(AppConfig.primaryColor);
                        }
                        userLikes.setText(likes + "k");
                        userVigible = true;
                    }
                    // Only the exact text "1" shows the edit row; any other value, such as "0",
                    // hides it. Tapping the row explains the privilege in a toast.
                    if (parts[5].equals("1")) {
                        userCanEditLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userCanEditLayout.setBackgroundResource(0);
                            canEditText.setTextColor(Color.WHITE);
                            canEditIcon.setColorFilter(Color.WHITE);
                        }else{
                            userCanEditLayout.setBackgroundResource(0);
                            canEditText.setTextColor(AppConfig.primaryColor);
                            canEditIcon.setColorFilter(AppConfig.primaryColor);
                        }
                        userCanEditLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.showShortToast("You have gained the privilege of editing your posts on the Wall", context);
                            }
                        });
                        userVigible = true;
                    } else {
                        userCanEditLayout.setVisibility(View.GONE);
                    }
                    // Same rule for the word notice row at index 6.
                    if (parts[6].equals("1")) {
                        userCanSeeBwordsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.nightMode) {
                            userCanSeeBwordsLayout.setBackgroundResource(0);
                            canSeeBwordsText.setTextColor(Color.WHITE);
                            canSeeBwordsIcon.setColorFilter(Color.WHITE);
                        }else{
                            userCanSeeBwordsLayout.setBackgroundResource(0);
                            canSeeBwordsText.setTextColor(AppConfig.primaryColor);
                            canSeeBwordsIcon.setColorFilter(AppConfig.primaryColor);
                        }
                        userCanSeeBwordsLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.showShortToast("You have gained the privilege to be notified of blocked/banned words while posting on the Wall", context);
                            }
                        });
                        userVigible = true;
                    } else {
                        userCanSeeBwordsLayout.setVisibility(View.GONE);
                    }

                    // Index 7 has no row of its own; "1" only makes the badge section visible.
                    if (parts[7].equals("1")) {
                        userVigible = true;
                    }
                }
            }catch (Exception ex){}

            // This only turns the sections on; when no badge applies they keep their layout
            // default visibility.
            if (userVigible) {
                reputationLayout.setVisibility(View.VISIBLE);
                myBadgesLine.setVisibility(View.VISIBLE);
            }

            // Status 1 with parsed data, for example after a failed cache write following a live
            // fetch, hides the sections just shown and asks for a refresh.
            if (loadStatus == 1) {
                tprLayout.setVisibility(View.GONE);
                userInfoLayout.setVisibility(View.GONE);
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            // Status 2 means the parsed data came from the cache; it is hidden the same way with a
            // connection hint. The friends and colors below still update.
            if (loadStatus == 2) {
                tprLayout.setVisibility(View.GONE);
                userInfoLayout.setVisibility(View.GONE);
                AppUtils.showShortToast("Error retrieving data. Check your internet connection and click refresh to try again", context);
            }

            // When the flag is off, all three friend views are hidden; when it is on but no
            // friends array was loaded, they keep their current state.
            if (AppConfig.showSoundAlerts) { // FRIEND LISTINGS
                if (friendsArray != null) {
                    ArrayList<Friend> friendList = new ArrayList<>();
                    try {
                        // Each friend needs "nickname", "username", a long "user" and an int
                        // "status"; a missing or wrong key throws, and the catch then skips the
                        // whole list because the adapter is never set.
                        for (int i = 0; i < friendsArray.length(); i++) {
                            JSONObject c = friendsArray.getJSONObject(i);
                            String cnick = c.getString("nickname");
                            String cname = c.getString("username");
                            long cid = c.getLong("user");
                            int cstatus = c.getInt("status");
                            friendList.add(new Friend(0, cid, cname, cnick, cstatus, ""));
                        }

                        if (friendList.size() > 0) {

                            // Create an adapter and supply the data to be displayed.
                            FriendsAdapter adapter = new FriendsAdapter(friendList);
                            // Each of the four listeners checks the network first and shows a
                            // toast when offline. Message opens FriendsMessagesChat with the id,
                            // nickname and username as extras and closes this activity.
                            adapter.setMessageListener(new FriendsAdapter.MessageListener() {
                                @Override
                                public void onMessage(long userId, String nickname, String username) {
                                    if (AppUtils.isNetworkAvailable(context)) {
                                        Intent msg = new Intent(context, FriendsMessagesChat.class);
                                        msg.putExtra("id", userId);
                                        msg.putExtra("nname", nickname);
                                        msg.putExtra("uname", username);
                                        startActivity(msg);
                                        FragmentWall_Nickname.this.finish();
                                    } else {
                                        AppUtils.showShortToast("Please go online to send a message to this user", context);
                                    }
                                }
                            });
                            // Accept starts a new AcceptFriendRequestTask per tap; the field keeps
                            // the newest so onDestroy can cancel it.
                            adapter.setAcceptListener(new FriendsAdapter.AcceptListener() {
                                @Override
                                public void onAccept(long userId, String nickname, String username) {
                                    if (AppUtils.isNetworkAvailable(context)) {
                                        acceptFriendTask = new AcceptFriendRequestTask(context, userId, nickname, username);
                                        acceptFriendTask.execute((Void) null);
                                    } else {
                                        AppUtils.showShortToast("Please go online to accept this friend request", context);
                                    }
                                }
                            });
                            // Delete passes the row position so a successful response removes that
                            // row from the adapter.
                            adapter.setDeleteListener(new FriendsAdapter.DeleteRequestListener() {
                                @Override
                                public void onDelete(long userId, int position) {
                                    if (AppUtils.isNetworkAvailable(context)) {
                                        deleteFriendTask = new DeleteFriendRequestTask(context, userId, position);
                                        deleteFriendTask.execute((Void) null);
                                    } else {
                                        AppUtils.showShortToast("Please go online to delete this friend request", context);
                                    }
                                }
                            });
                            // Unfriend asks for confirmation first; the request starts only from
                            // the dialog.
                            adapter.setUnfriendListener(new FriendsAdapter.UnfriendListener() {
                                @Override
                                public void onUnfriend(long userId, int position, String username) {
                                    if (AppUtils.isNetworkAvailable(context)) {
                                        confirmUnfriend(userId, position, username);
                                    } else {
                                        AppUtils.showShortToast("Please go online to unfriend this user", context);
                                    }
                                }
                            });
                            // Connect the adapter with the RecyclerView.
                            friendsRecyclerView.setAdapter(adapter);
                            AppConfig.retryCountA = 0;
                            // With rows to show, the placeholder is hidden and the line and list
                            // are made visible, whatever visibility onCreate chose.
                            friendsPlaceholder.setVisibility(View.GONE);
                            friendsLine.setVisibility(View.VISIBLE);
                            friendsRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            // An empty array shows the placeholder only for a logged-in verified
                            // user; others keep the current visibility.
                            if (AppConfig.isLoggedIn && AppConfig.guestUserName.equals("verified")) {
                                friendsRecyclerView.setVisibility(View.GONE);
                                friendsLine.setVisibility(View.VISIBLE);
                                friendsPlaceholder.setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }else {
                friendsRecyclerView.setVisibility(View.GONE);
                friendsLine.setVisibility(View.GONE);
                friendsPlaceholder.setVisibility(View.GONE);
            }

            // Night mode grays the profile texts after they are filled.
            if (AppConfig.nightMode) {
                memberSinceText.setTextColor(Color.GRAY);
                wallNicknameText.setTextColor(Color.GRAY);
                wallPostsText.setTextColor(Color.GRAY);
                wallRepliesText.setTextColor(Color.GRAY);
                likesIn.setTextColor(Color.GRAY);
                likesOut.setTextColor(Color.GRAY);
            }

        }
    }

    /**
     * POSTs the new nickname with the user id, name, API key, OS and hashed device id to
     * AppConfig.saveUserUrl, storing the reply in serverResponse.
     */
    public class SaveNicknameTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            URL url = null;
            HttpURLConnection conn = null;
            try {
                // Uri.Builder encodes each value, and getEncodedQuery gives the body without a
                // leading "?", for example "nickname=Al&uid=7&..." and so on.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", newNickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                String query = builder.build().getEncodedQuery();
                url = new URL(AppConfig.saveUserUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Connect timeout 14 seconds, read timeout 10; a timeout lands in the
                // SocketTimeoutException branch.
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "WallClient");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // Fixed-length streaming needs the exact byte count before writing. The encoded
                // query is ASCII, so its byte length equals its character length, and the same
                // getBytes result is what gets written below.
                final int chunkSize = query.getBytes().length;
                conn.setFixedLengthStreamingMode(chunkSize);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();
                // getInputStream throws an IOException for an HTTP error status, which also
                // cancels the task.
                BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
                serverResponse = HttpUtil.readStream(stream);
            } catch (MalformedURLException e) {
                // cancel(true) marks the task cancelled, so AsyncTask calls onCancelled instead of
                // onPostExecute and the returned true is ignored.
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                // The connection is closed whether or not the request succeeded.
                if (conn != null) conn.disconnect();
            }

            return true;
        }

        /**
         * Clears the guard and restores the form before reading the reply. The reply is
         * pipe-separated with the status first; an empty reply leaves the screen as it was.
         */
        @Override
        protected void onPostExecute(final Boolean useradd) {
            nicknameSaveTask = null;
            showSavingState(false);
            if (serverResponse.length() > 0) {
                String parts[] = serverResponse.split("[|]");
                // Success saves the nickname in the preferences and AppConfig and ends with
                // RESULT_OK. When no user name is set yet and index 3 is not a single space,
                // indexes 1 and 2 become the uid and user name; for "nickname_ok|42|ana|x" that is
                // uid "42" and name "ana".
                if (parts[0].equals("nickname_ok")) {
                    SharedPreferences pref = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("app_nickname", newNickname);
                    if (AppConfig.userName.equals("")) {
                        if (!parts[3].equals(" ")) {
                            editor.putString("app_uid", parts[1]);
                            editor.putString("app_uname", parts[2]);
                            AppConfig.userId = parts[1];
                            AppConfig.userName = parts[2];
                        }
                    }
                    editor.apply();
                    AppConfig.userNickname = newNickname;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Any other status text is shown as the field error for 3000 ms, cleared by a
                    // Handler on the main thread; "bad_words" shows a dialog instead.
                    if (!parts[0].equals("bad_words")) {
                        nicknameField.setError(parts[0]);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nicknameField.setError(null);
                            }
                        }, 3000);
                    }
                    if (parts[0].equals("bad_words")) {
                        AppUtils.showAlertDialog("Please use proper words in your nickname", context, false);
                    }
                }
            }
        }

        /**
         * Reached on any network failure; it restores the form so the user can try again.
         */
        @Override
        protected void onCancelled() {
            nicknameSaveTask = null;
            showSavingState(false);
            AppUtils.showShortToast("Network error, please try again.", context);
        }
    }

    /**
     * Tells the server about the logout of the identity that was active before the swap; the
     * logout listener sets uid and utoken before execute.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        String uid = "";
        String utoken = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            URL url = null;
            HttpURLConnection conn = null;
            try {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("uid", uid)
                        .appendQueryParameter("utoken", utoken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                String query = builder.build().getEncodedQuery();
                url = new URL(AppConfig.userLogoutUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 22 seconds, longer than the nickname save.
                conn.setConnectTimeout(22000);
                conn.setReadTimeout(22000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                final int chunkSize = query.getBytes().length;
                conn.setFixedLengthStreamingMode(chunkSize);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();
                BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
                serverResponse = HttpUtil.readStream(stream);
            } catch (MalformedURLException e) {
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (conn != null) conn.disconnect();
            }

            return true;
        }

        /**
         * The reply is parsed but no status changes the outcome: the activity always ends with
         * RESULT_OK and action "logout", even when the JSON cannot be parsed.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            logoutTask = null;
            try {
                JSONObject json = new JSONObject(serverResponse);
                String updated = json.getString("status");
                if (updated.equals("ok")) {
                }
            }catch (Exception ex){}
            Intent resultIntent = new Intent();
            resultIntent.putExtra("action", "logout");
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        /**
         * A network failure ends the same way, so every online logout also ends with action
         * "logout".
         */
        @Override
        protected void onCancelled() {
            logoutTask = null;
            Intent resultIntent = new Intent();
            resultIntent.putExtra("action", "logout");
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Cancels each task that is still RUNNING, with interruption, and drops every reference; a
     * task still PENDING is not cancelled. Each step has its own try, so one failure does not skip
     * the rest, and the context is cleared last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            if ((loadWallTask != null)&&(loadWallTask.getStatus() == AsyncTask.Status.RUNNING)) {
                loadWallTask.cancel(true);
            }
        }catch (Exception ec){}
        loadWallTask = null;
        try{
            if ((nicknameSaveTask != null) && (nicknameSaveTask.getStatus() == AsyncTask.Status.RUNNING)) {
                nicknameSaveTask.cancel(true);
            }
        }catch (Exception ec){}
        nicknameSaveTask = null;
        try{
            if ((logoutTask != null) && (logoutTask.getStatus() == AsyncTask.Status.RUNNING)) {
                logoutTask.cancel(true);
            }
        }catch (Exception ec){}
        logoutTask = null;
        try{
            if ((acceptFriendTask != null)&&(acceptFriendTask.getStatus() == AsyncTask.Status.RUNNING)) {
                acceptFriendTask.cancel(true);
            }
        }catch (Exception ec){}
        acceptFriendTask = null;
        try{
            if ((deleteFriendTask != null)&&(deleteFriendTask.getStatus() == AsyncTask.Status.RUNNING)) {
                deleteFriendTask.cancel(true);
            }
        }catch (Exception ec){}
        deleteFriendTask = null;
        try {
            if ((unfriendTask != null) && (unfriendTask.getStatus() == AsyncTask.Status.RUNNING)) {
                unfriendTask.cancel(true);
            }
        }catch (Exception ec){}
        unfriendTask = null;
        context = null;
    }

    /**
     * POSTs an accept for receiverId as the current user, with the session token. On status "ok"
     * it opens the chat with that user and closes this activity; "exists", other statuses and
     * replies that do not parse change nothing.
     */
    public class AcceptFriendRequestTask extends AsyncTask<Void, Void, Boolean> {

        long receiverId;
        String nickname = "";
        String username = "";
        Context context;
        String response = "";

        /**
         * nickname and username are kept only to pass on to the chat screen.
         */
        public AcceptFriendRequestTask(Context context, long id, String name, String uname) {
            this.receiverId = id;
            this.nickname = name;
            this.username = uname;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            URL url = null;
            HttpURLConnection conn = null;
            try {
                // Unlike the nickname save, the friend requests send "1" as os and include the
                // session token.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", AppConfig.userNickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("receiver", receiverId + "")
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                String query = builder.build().getEncodedQuery();
                url = new URL(AppConfig.friendAcceptUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(22000);
                conn.setReadTimeout(22000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                final int chunkSize = query.getBytes().length;
                conn.setFixedLengthStreamingMode(chunkSize);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();
                BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
                response = HttpUtil.readStream(stream);
            } catch (MalformedURLException e) {
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (conn != null) conn.disconnect();
            }

            // The return value is not used; onPostExecute works from response.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean sent) {
            acceptFriendTask = null;
            try {
                JSONObject json = new JSONObject(response);
                String updated = json.getString("status");
                if (updated.equals("ok")) {
                    Intent msg = new Intent(context, FriendsMessagesChat.class);
                    msg.putExtra("id", receiverId);
                    msg.putExtra("nname", nickname);
                    msg.putExtra("uname", username);
                    startActivity(msg);
                    FragmentWall_Nickname.this.finish();
                }
                if (updated.equals("exists")) {
                }
            } catch (Exception ex) {}
        }

        /**
         * Network failure clears the reference and shows a toast without touching the list.
         */
        @Override
        protected void onCancelled() {
            acceptFriendTask = null;
            AppUtils.showShortToast("Network error, please try again.", context);
        }
    }

    /**
     * POSTs a deletion of the request for receiverId to friendDeleteRequestUrl; on "ok" it removes
     * the stored row position from the list.
     */
    public class DeleteFriendRequestTask extends AsyncTask<Void, Void, Boolean> {

        long receiverId;
        String nickname = "";
        String username = "";
        Context context;
        String response = "";
        int position;

        /**
         * Only the id and position are set here; nickname and username stay empty.
         */
        public DeleteFriendRequestTask(Context context, long id, int position) {
            this.receiverId = id;
            this.position = position;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            URL url = null;
            HttpURLConnection conn = null;
            try {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", AppConfig.userNickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("receiver", receiverId + "")
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                String query = builder.build().getEncodedQuery();
                url = new URL(AppConfig.friendDeleteRequestUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(22000);
                conn.setReadTimeout(22000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                final int chunkSize = query.getBytes().length;
                conn.setFixedLengthStreamingMode(chunkSize);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();
                BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
                response = HttpUtil.readStream(stream);
            } catch (MalformedURLException e) {
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (conn != null) conn.disconnect();
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean sent) {
            deleteFriendTask = null;
            try {
                JSONObject json = new JSONObject(response);
                String updated = json.getString("status");
                if (updated.equals("ok")) {
                    /// delete from the display list
                    FriendsAdapter adapter = (FriendsAdapter)friendsRecyclerView.getAdapter();
                    // getAdapter returns null when none was set. After the row is removed, an
                    // empty list is replaced by the placeholder text.
                    if(adapter != null)
                    {
                        adapter.removeItem(position);
                        if (adapter.getItemCount()==0) {
                            if (friendsPlaceholder != null) {
                                friendsPlaceholder.setText("No friends. Send friend requests to start chatting!");
                                friendsPlaceholder.setVisibility(View.VISIBLE);
                                friendsRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                if (updated.equals("exists")) {
                }
            } catch (Exception ex) {}
        }

        @Override
        protected void onCancelled() {
            deleteFriendTask = null;
            AppUtils.showShortToast("Network error, please try again.", context);
        }
    }

    /**
     * Shows a confirmation naming the user, in the dark dialog style at night. "Yes" starts
     * UnfriendTask only when none is running, so confirmations made meanwhile send no second
     * request.
     */
    void confirmUnfriend(final long userid, final int position, final String username) {
        AlertDialog.Builder dialog;
        if (AppConfig.nightMode) {
            dialog = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
        }else {
            dialog = new AlertDialog.Builder(this);
        }
        dialog.setTitle("Unfriend user?");
        dialog.setMessage("Unfriending '" + username + "' will delete the chat conversation for both members. \n\nAre you sure you want to proceed with unfriending '" + username + "'");
        dialog.setPositiveButton("Yes, unfriend", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (unfriendTask == null) {
                    unfriendTask = new UnfriendTask(FragmentWall_Nickname.this, userid, position);
                    unfriendTask.execute();
                }
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog without any request.
                dialog.cancel();
            }
        });
        final AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shows a blocking progress dialog, POSTs the unfriend request, then removes the row on
     * success or shows the server's message on failure.
     */
    private class UnfriendTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progressDialog;
        private Context context;
        String response = "";
        long userId;
        int position;

        public UnfriendTask(Context context, long userid, int position) {
            this.context= context;
            // The ProgressDialog is built from the context passed in, the activity, so
            // onPreExecute can show it.
            this.progressDialog = new ProgressDialog(context);
            this.userId = userid;
            this.position = position;
        }

        /**
         * requestUnfriend stores the reply in response; the null result is not used.
         */
        @Override
        protected String doInBackground(String... param) {
            requestUnfriend();
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            // Not cancelable, so the user cannot dismiss it until the task ends in onPostExecute
            // or onCancelled.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Only server replies reach here, since network failures cancel the task. The reply is
         * split on the pipe: "unfriend_ok" removes the row, and any other first part shows index
         * 1, so "unfriend_error|Not friends" shows "Not friends".
         */
        @Override
        protected void onPostExecute(String result) {
            unfriendTask = null;
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String parts[] = response.split("[|]");
            if (parts[0].equals("unfriend_ok")) {
                //refresh the display list
                FriendsAdapter adapter = (FriendsAdapter)friendsRecyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.removeItem(position);
                    if (adapter.getItemCount()==0) {
                        if (friendsPlaceholder != null) {
                            friendsPlaceholder.setText("No friends. Send friend requests to start chatting!");
                            friendsPlaceholder.setVisibility(View.VISIBLE);
                            friendsRecyclerView.setVisibility(View.GONE);
                        }
                    }
                }
            }else{
                AppUtils.showShortToast(parts[1], context);
            }
        }

        /**
         * Dismisses the dialog if it is still up and shows a network toast; the "unfriend_error"
         * set in requestUnfriend is not read here.
         */
        @Override
        protected void onCancelled() {
            unfriendTask = null;
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again.", context);
        }

        /**
         * Sends the other user as "user" and the current user as "me" with the session token,
         * using the same fixed-length POST as the other tasks.
         */
        public void requestUnfriend() {
            URL url = null;
            HttpURLConnection conn = null;
            try {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user", userId + "")
                        .appendQueryParameter("me", AppConfig.userId)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                String query = builder.build().getEncodedQuery();
                url = new URL(AppConfig.unfriendUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(22000);
                conn.setReadTimeout(22000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                final int chunkSize = query.getBytes().length;
                conn.setFixedLengthStreamingMode(chunkSize);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();
                BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
                response = HttpUtil.readStream(stream);
            } catch (MalformedURLException e) {
                response = "unfriend_error";
                cancel(true);
            } catch (SocketTimeoutException e) {
                response = "unfriend_error";
                cancel(true);
            } catch (IOException e) {
                response = "unfriend_error";
                cancel(true);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

    }

    /**
     * Back ends the activity in both cases; only the result code differs.
     */
    @Override
    public void onBackPressed() {
        if (nicknameChanged) {
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
