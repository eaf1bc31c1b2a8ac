/*
 * Runs a one-to-one chat screen with a single other user. It fetches the conversation from the
 * messages endpoint, shows it in a RecyclerView through NativeAdAdapter, and posts text replies or
 * photo posts to the server. onCreate wires every view and starts InitialLoadTask; later rows come
 * from NewMessagesLoadTask, which onResume starts, and from a local broadcast receiver that also
 * sends a read receipt. Outgoing text is added to the list at once under a random GUID, and
 * SendMessageTask later marks that row sent or failed by the same GUID. The activity fields are
 * shared state: messages, lastMessageId and threadId are read and written by the UI thread and by
 * the AsyncTask subclasses, and each task field also guards against a second request while one is
 * in flight.
 */
package zalvirex.api;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMessagesChat extends AppCompatActivity {

    /**
     * Set to the activity in onCreate. Anonymous listeners and task classes use it for toasts and
     * dialog builders, because inside those objects "this" does not refer to the activity.
     */
    private Context appContext;
    /**
     * Read once from the "enteron" preference, which defaults to true. When it is set, the text
     * watcher sends the reply as soon as a newline is typed at the end of the box.
     */
    boolean enterToSend;

    private RecyclerView messageList;
    TextView placeholderView;
    private LinearLayoutManager layoutManager;

    NativeAdAdapter messageAdapter;
    /**
     * Backing list shared with NativeAdAdapter. It holds real messages plus date label rows, a
     * load-previous row and periodic filler rows, so list positions do not map one-to-one onto
     * server messages. InitialLoadTask replaces the whole list, while addMessage and
     * NewMessagesLoadTask append to it.
     */
    private List<LinkDraft> messages;

    /**
     * Each task field is non-null only while its request runs. Click handlers start a new task
     * only when the field is null, so a second tap during a request is ignored. The task's
     * onPostExecute or onCancelled sets the field back to null.
     */
    ReportUserTask reportTask = null;
    UnblockUserTask unblockTask = null;
    BlockUserTask blockTask = null;
    UnfriendTask unfriendTask = null;

    View helpView, topSplitView, bottomSplitView;
    private EditText replyText;
    Button sendButton;
    ImageButton addPhotoButton, wallBotButton = null, atUserButton = null, lineupButton = null, emojiButton, keyboardButton;
    Button unblockButton;

    LinearLayout rootLayout, emojiLayout, replyLayout, unblockLayout;
    SharedPreferences prefs;
    InputMethodManager inputMethodManager;

    /**
     * Sent as parentid in the photo post and passed as pid to the user and lineup pickers; nothing
     * in this class changes it from "0".
     */
    String parentId = "0";

    FrameLayout photoContainer;
    Drawable verifiedIcon = null;

    /**
     * userId is the other member of the chat, taken from the "id" extra. threadId comes from
     * "threadid"; while it is 0 it is filled in from the first server message, broadcast or send
     * response that carries a thread.
     */
    Long userId = 0L, threadId;
    String nickname = "", username = "";
    TextView nicknameView, usernameView;

    /**
     * Highest message id seen so far. loadMoreMessages sends it as lastid so only later messages
     * are fetched; while it is still 0, incremental fetching does nothing.
     */
    long lastMessageId;

    MenuItem blockMenuItem, reportMenuItem;
    /**
     * 1 while the other user is blocked. It is set by an "info" row with msg "blocked", by a
     * successful block, or by a report sent with the block flag, and an unblock clears it. Both
     * load tasks read it to swap the reply bar for the unblock bar.
     */
    int blockedFlag = 0;

    /**
     * Sent as limit on the first load and on incremental loads; the load-previous path sends limit
     * 0 instead.
     */
    int pageSize = 40;
    int scrollOffset = 0;

    FloatingActionButton scrollToBottomButton;

    /**
     * Receives pushes for this conversation through LocalBroadcastManager on the action
     * "privatemsg." plus userId. onCreate registers it only when userId > 0, and onDestroy
     * unregisters it.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getStringExtra("msg");
            String msgTime = intent.getStringExtra("msgdate");
            intent.getIntExtra("msgtype", 1);
            long msgId = intent.getLongExtra("msgid", 0L);
            long msgThread = intent.getLongExtra("msgthread", 0L);

            // A chat opened without a thread adopts the thread of the first pushed message, so
            // later sends and receipts carry it.
            if (threadId == 0L) {
                threadId = msgThread;
            }

            // lastMessageId only moves forward, so an older or repeated push cannot rewind the
            // point from which loadMoreMessages fetches.
            if (msgId > lastMessageId) {
                lastMessageId = msgId;
            }

            // Type 1 marks the row as incoming, so addMessage treats msgTime as UTC and converts
            // it to local time before keeping the hour and minute.
            addMessage(newMessage, 1, "", msgId, "" + userId, AppConfig.userId, msgTime);

            // A read receipt goes out for every pushed message. The field holds the most recent
            // receipt task so onDestroy can cancel it.
            receiptTask = new MessageReceiptTask(msgId, userId, AppConfig.userId, threadId);
            receiptTask.execute();
        }
    };

    /**
     * Counts rows since the last filler row. addMessage and NewMessagesLoadTask compare it with
     * emojiInterval to decide when to append a filler row, built with 2 as its seventh constructor
     * argument.
     */
    private int messageCounter;
    int emojiInterval = AppConfig.adIntervalA;

    /**
     * Code points offered in the emoji panel, filled by setupEmojiPanel.
     */
    ArrayList<Integer> emojiCodes;

    /**
     * Path of the photo attached to the reply, or "" when there is none. It decides which of
     * SendMessageTask or PostReplyTask sendReply checks and starts, whether an empty text may be
     * sent, and whether the send button may dim.
     */
    String photoPath = "";
    private String previousPhotoPath = "";
    /**
     * Request codes for requestPermissions, matched in onRequestPermissionsResult. The camera
     * activity itself uses 2857 and the gallery pick uses pickImageRequestCode.
     */
    private final int storagePermissionRequestCode = 125, cameraPermissionRequestCode = 124;
    private static int pickImageRequestCode = 2858;

    private SendMessageTask sendMessageTask = null;
    private PostReplyTask postReplyTask = null;
    /**
     * Text captured by sendReply or sendReplyWithText. The send tasks read this field on their
     * background thread instead of taking it as a parameter, so each send depends on the field
     * still holding its text.
     */
    private String replyMessage = "";
    /**
     * Raw body of the latest send or post response. SendMessageTask and PostReplyTask both write
     * it, and each parses whatever the last finished request left here.
     */
    String lastResponse = "";
    /**
     * Body of the latest report, block, unblock or unfriend response, expected as "code|message".
     * On a network failure it holds an error code without a message part.
     */
    private String serverResponse;

    /**
     * Rebuilt before each fetch. InitialLoadTask and NewMessagesLoadTask read it when they run, so
     * it must be set before execute() is called.
     */
    private String messagesUrl = AppConfig.messagesUrl;
    JSONArray messagesJson = null;
    /**
     * Set by the load tasks: 0 for success, 1 when the request threw, 2 when the first-load
     * request returned null. InitialLoadTask shows a different toast for 1 and for 2.
     */
    private int loadStatus = 0;
    InitialLoadTask initialLoadTask = null;
    NewMessagesLoadTask newMessagesLoadTask = null;
    MessageReceiptTask receiptTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_messages_chat);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Zero elevation removes the action bar shadow on Lollipop and later, so the bar joins the
        // header views below it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        if(AppConfig.nightMode){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppConfig.backgroundDarkColor));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AppConfig.backgroundDarkColor);
            }
        }

        appContext = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(FriendsMessagesChat.this);

        // The "screenon" preference, true by default, keeps the display awake while the chat is
        // open.
        if (prefs.getBoolean("screenon", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        enterToSend = prefs.getBoolean("enteron", true);

        // Resets shared AppConfig switches each time this screen is created. Other screens read
        // these switches; onPause, onResume and the picker buttons here change them again.
        AppConfig.enableFeatureCi = true;
        AppConfig.enableFeatureCl = false;
        AppConfig.enableAdFeatureCs = true;
        AppConfig.enableAdFeatureCr = false;

        // With no extras, userId stays 0 and nickname and username stay empty. In that case no
        // receiver is registered and no notification is cancelled below.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            threadId = extras.getLong("threadid");
            userId = extras.getLong("id");
            nickname = extras.getString("nname");
            username = extras.getString("uname");
        }

        AppConfig.lastUpdateTime = userId;

        nicknameView = (TextView)findViewById(R.id.postnickname);
        usernameView = (TextView)findViewById(R.id.wuser);

        nicknameView.setText(nickname);
        usernameView.setText(username);

        getSupportActionBar().setTitle(getResources().getText(R.string.app_name));

        inputMethodManager =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);

        placeholderView = (TextView)findViewById(R.id.rvplaceholder);
        messageList = (RecyclerView)findViewById(R.id.rv);

        // Stacking from the end anchors the rows to the bottom, so a short conversation sits just
        // above the reply bar, as in a chat.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);

        // The RecyclerView's own size does not depend on its content, so inserting items does not
        // force a relayout of the whole view.
        messageList.setHasFixedSize(true);

        if(AppConfig.nightMode){
            messageList.setBackgroundColor(AppConfig.backgroundDarkColor);
        }

        messageList.addOnItemTouchListener(new RecyclerItemTouchListener(this, messageList, new RecyclerItemTouchListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongPress(View view, int position) {
                // A long press copies the row's title text to the clipboard. The position indexes
                // messages directly, so a long press on a date label copies that label's title.
                AppUtils.copyToClipboard(view.getContext(), messages.get(position).title, "Text copied to clipboard");
            }
        }));

        // Both header views open the same profile screen. openingProfile tells onPause that the
        // chat is only being covered by the profile, so enableAdFeatureCs stays on.
        nicknameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getContext() != null) {
                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                        openingProfile = true;
                        Intent i = new Intent(view.getContext(), ViewUser.class);
                        i.putExtra("uid", "" + userId);
                        i.putExtra("uname", username);
                        i.putExtra("nname", nickname);
                        startActivity(i);
                    } else {
                        AppUtils.showShortToast("Cannot view user in offline mode", view.getContext());
                    }
                }
            }
        });

        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getContext() != null) {
                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                        openingProfile = true;
                        Intent i = new Intent(view.getContext(), ViewUser.class);
                        i.putExtra("uid", "" + userId);
                        i.putExtra("uname", username);
                        i.putExtra("nname", nickname);
                        startActivity(i);
                    } else {
                        AppUtils.showShortToast("Cannot view user in offline mode", view.getContext());
                    }
                }
            }
        });

        scrollToBottomButton = (FloatingActionButton)findViewById(R.id.btngotop);

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // The offset is also stored in scrollOffset so it stays available outside this
                // listener.
                scrollOffset = messageList.computeVerticalScrollOffset();

                int verticalScrollOffset = scrollOffset;
                int verticalScrollExtent = rv.computeVerticalScrollExtent();
                int totalScrollLength = rv.computeVerticalScrollRange();

                // Share of the scrollable distance already covered, as offset * 100 / (range -
                // extent). With range 5000, extent 1000 and offset 2000, this gives 2000 * 100 /
                // 4000 = 50.
                int scrollPrecentage = (int)(verticalScrollOffset * 100d / (float) (totalScrollLength - verticalScrollExtent));

                // The jump-to-bottom button appears only when the view is above about three
                // quarters of the way down and the list holds more than 19 rows. Checking
                // visibility first avoids restarting the show or hide animation on every scroll
                // event.
                if(scrollPrecentage < 76 && messages.size() > 19){
                    if(scrollToBottomButton.getVisibility() == View.GONE){
                        scrollToBottomButton.show();
                    }
                } else {
                    if(scrollToBottomButton.getVisibility() == View.VISIBLE){
                        scrollToBottomButton.hide();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        });

        if(scrollToBottomButton != null) {
            scrollToBottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (messages != null) {
                        // Jumps straight to the last row, which is the newest because rows are
                        // appended in time order.
                        messageList.scrollToPosition(messages.size() - 1);
                    }
                }
            });
        }

        topSplitView = (View) findViewById(R.id.splitviewtop);
        bottomSplitView = (View) findViewById(R.id.splitviewbottom);
        rootLayout = (LinearLayout) findViewById(R.id.FriendsMessagesChat_layout);
        emojiButton = (ImageButton) findViewById(R.id.buttonEmojis);
        keyboardButton = (ImageButton) findViewById(R.id.buttonKeyboard);
        emojiLayout = (LinearLayout) findViewById(R.id.emojislayout);
        replyLayout = (LinearLayout) findViewById(R.id.replylayout);
        unblockLayout = (LinearLayout) findViewById(R.id.unblocklayout);

        replyText = (EditText) findViewById(R.id.wallpostreplytext);

        replyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (enterToSend) {
                    if (charSequence.length() > 0) {
                        // Only a newline at the very end of the text triggers a send. Text made
                        // only of newlines and spaces returns early and leaves the newline in the
                        // box.
                        if (charSequence.subSequence(charSequence.length() - 1, charSequence.length()).toString().equalsIgnoreCase("\n")) {
                            if (replyText.getText().toString().replace("\n", "").trim().equals("")) {
                                return;
                            }
                            sendReply();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button dims to 0.3 when the box is empty and no photo is attached, and
                // returns to 1.0 when there is text. The exact float comparisons work because only
                // these two literal values are ever assigned.
                if (editable.toString().length() > 0) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (sendButton.getAlpha() == 0.3f) {
                            sendButton.setAlpha(1.0f);
                        }
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (sendButton.getAlpha() == 1.0f && photoPath.equals("")) {
                            sendButton.setAlpha(0.3f);
                        }
                    }
                }
            }
        });

        // Light-theme colors are set here; the night-mode block at the end of onCreate overrides
        // them.
        replyText.setTextColor(Color.BLACK);
        replyText.setHintTextColor(Color.LTGRAY);

        // Starts with the keyboard hidden, so the conversation gets the full screen until the user
        // taps the box.
        replyText.clearFocus();

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
        }

        // The text watcher above already uses sendButton, but it runs only when the user types,
        // and by then this assignment has happened.
        sendButton = (Button) findViewById(R.id.wallpostdo);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendButton.setAlpha(0.3f);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReply();
            }
        });

        // The list exists before the first load, so addMessage, the broadcast receiver and the
        // scroll listener never see null while InitialLoadTask runs.
        messages = new ArrayList<LinkDraft>();

        // First page request: pageSize rows, with lastid 0 meaning no lower bound. For userId 42
        // and threadId 7, the URL ends in &p=42&t=7&limit=40&lastid=0.
        messagesUrl = AppConfig.messagesUrl + "&vcode=" + AppConfig.versionCode + "&p=" + userId + "&t=" + threadId +
                "&limit=" + pageSize + "&lastid=0";

        if (initialLoadTask == null) {
            initialLoadTask = new InitialLoadTask(this, 0);
            initialLoadTask.execute();
        }

        unblockButton = (Button) findViewById(R.id.unblockuser);

        unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // unblockTask is non-null while a request runs, so repeated taps on the unblock
                // button start only one request.
                if (unblockTask == null) {
                    unblockTask = new UnblockUserTask(view.getContext());
                    unblockTask.execute();
                }
            }
        });

        photoContainer = (FrameLayout) findViewById(R.id.layoutextras_image);
        addPhotoButton = (ImageButton) findViewById(R.id.addphototoreply);

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo terms dialog appears until the user accepts once. Accepting stores
                // photo_terms_300 = false, so later taps go straight to the source picker.
                if (prefs.getBoolean("photo_terms_300", true)) {
                    AlertDialog.Builder builder;

                    if (AppConfig.nightMode) {
                        builder = new AlertDialog.Builder(view.getContext(), R.style.Darkmodethemestyle);
                    } else {
                        builder = new AlertDialog.Builder(view.getContext());
                    }

                    builder.setCancelable(false);

                    // The message follows languageCode: "en" and "gr" each set one. Any other code
                    // leaves the dialog without a message, and the buttons keep the English
                    // labels.
                    if (AppConfig.languageCode.equals("en")) {
                        builder.setMessage(getString(R.string.wallphototerms));
                    }

                    String positive = "I Agree";
                    String negative = "Cancel";

                    if (AppConfig.languageCode.equals("gr")) {
                        builder.setMessage(getString(R.string.wallphototermsgr));
                        positive = "Αποδέχομαι";
                        negative = "Άκυρο";
                    }

                    builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor edit = prefs.edit();

                            edit.putBoolean("photo_terms_300", false).apply();

                            showPhotoSourceDialog();
                        }
                    });

                    builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();

                    alert.show();

                    // The message view can be looked up only after show(). The lookup is wrapped
                    // because the dialog layout might not expose it; in that case the default text
                    // size stays.
                    try {
                        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                        messageText.setTextSize(14);
                    } catch (Exception ex) {

                    }

                } else {
                    showPhotoSourceDialog();
                }
            }
        });

        wallBotButton = (ImageButton) findViewById(R.id.wallbotbtn);

        // Each picker starts for a result under its own AppConfig request code, and
        // onActivityResult matches that code to insert the returned hashtag or mention, or the
        // lineup image. REORDER_TO_FRONT brings an existing instance of the picker forward instead
        // of stacking a new one.
        wallBotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.enableFeatureCl = false;

                Intent i = new Intent(appContext, WallBot.class);
                i.putExtra("actiontype", 2);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(i, AppConfig.delayStep11);
            }
        });

        atUserButton = (ImageButton) findViewById(R.id.wallatuser);

        atUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.enableFeatureCl = false;

                Intent i = new Intent(appContext, Users.class);
                i.putExtra("actiontype", 2);
                i.putExtra("pid", parentId);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivityForResult(i, AppConfig.delayStep13);
            }
        });

        lineupButton = (ImageButton) findViewById(R.id.buildlineup);

        lineupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.enableFeatureCl = false;

                Intent i = new Intent(appContext, LineupBuild.class);
                i.putExtra("actiontype", 2);
                i.putExtra("pid", parentId);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivityForResult(i, AppConfig.delayStep15);
            }
        });

        helpView = findViewById(R.id.helpview);

        // Tapping the help area brings up the soft keyboard for the reply box without moving focus
        // elsewhere.
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(replyText, 0);
                }
            }
        });

        verifiedIcon = ContextCompat.getDrawable(this, R.drawable.baseline_verified_user_black_24);

        // The emoji panel and the keyboard take turns. Opening the panel hides the soft keyboard
        // and swaps the emoji button for the keyboard button. A visible keyboardButton therefore
        // marks the panel as open, and onBackPressed and the reply box listeners test exactly
        // that.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiButton.setVisibility(View.GONE);
                emojiLayout.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardButton.setVisibility(View.GONE);
                emojiLayout.setVisibility(View.GONE);
                emojiButton.setVisibility(View.VISIBLE);

                replyText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard up even though focus was set by code rather than
                // by a tap on the box.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        replyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the reply box closes the emoji panel, so the panel and the keyboard are
                // never on screen together.
                if (hasFocus && keyboardButton.getVisibility() == View.VISIBLE) {
                    keyboardButton.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.GONE);
                    emojiButton.setVisibility(View.VISIBLE);
                }
            }
        });

        replyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (keyboardButton.getVisibility() == View.VISIBLE) {
                    keyboardButton.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.GONE);
                    emojiButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // emojiLayout and replyText are already set at this point; setupEmojiPanel needs the first
        // to hold the rows and the click handlers need the second.
        setupEmojiPanel();

        if(userId > 0){
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(newMessageReceiver, new IntentFilter("privatemsg." + userId));
        }

        // The notification for this user is posted with the user id as its int id, so opening the
        // chat removes it. Any failure from the notification service is ignored.
        try {
            if (userId > 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(userId.intValue());
            }
        } catch (Exception ex) {

        }

        if(AppConfig.nightMode){
            topSplitView.setBackgroundColor(Color.DKGRAY);
            bottomSplitView.setBackgroundColor(Color.DKGRAY);
            rootLayout.setBackgroundColor(AppConfig.backgroundDarkColor);
            emojiLayout.setBackgroundColor(AppConfig.backgroundDarkColor);
            nicknameView.setTextColor(Color.WHITE);
            sendButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
            replyText.setHintTextColor(Color.GRAY);
            replyText.setTextColor(Color.WHITE);
            Drawable buttonIcon = ContextCompat.getDrawable(this, R.drawable.round_sentiment_satisfied_gray_24);
            // mutate() gives this drawable its own state, so the gray filter does not tint every
            // other user of the same resource.
            buttonIcon.mutate();
            buttonIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            emojiButton.setImageDrawable(buttonIcon);
            buttonIcon = ContextCompat.getDrawable(this, R.drawable.outline_keyboard_gray_24);
            buttonIcon.mutate();
            buttonIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            keyboardButton.setImageDrawable(buttonIcon);
            // The floating button's icon and background are wrapped and tinted separately, so in
            // night mode the icon takes the dark color over a light background.
            DrawableCompat.setTintList(DrawableCompat.wrap(scrollToBottomButton.getDrawable()),
                    ColorStateList.valueOf(AppConfig.backgroundDarkColor));
            DrawableCompat.setTintList(DrawableCompat.wrap(scrollToBottomButton.getBackground()),
                    ColorStateList.valueOf(AppConfig.lightTextColor));
        }
    }

    /**
     * Appends one chat row and keeps the adapter in step. Single rows go through here, both the
     * user's own sends from sendReply and pushes from the broadcast receiver. Type 2 means the row
     * was written on this device, type 1 that it came from the other user.
     */
    void addMessage(String txt, int type, String msgGuid, long id, String sender, String receiver, String msgTime) {
        String time = "";

        try {
            Date dt;
            // A row sent from this device already carries device-local time, while incoming rows
            // carry UTC and are converted first. Only HH:mm is kept, so a time part of 14:05:09
            // shows as 14:05. If parsing fails, the time is left empty and the row is still added.
            if (type == 2) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dt = sdf.parse(msgTime);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                time = timeFormat.format(dt);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dt = sdf.parse(AppUtils.convertUtcToLocal(msgTime));
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                time = timeFormat.format(dt);
            }
        } catch (Exception ex) {

        }

        int msgVerified = 0;

        // Only incoming rows get the verified value 1; rows sent from this device keep 0.
        if (type == 1) {
            msgVerified = 1;
        }

        // The seventh argument 1 marks a normal message row. msgGuid lets the adapter find this
        // row again when SendMessageTask reports its status; incoming rows pass "".
        messages.add(new LinkDraft(id, txt, 0, type, 0, 0, 1, sender, receiver, msgVerified, time, 1, 0, 0, 0, 0, "0", 0, msgGuid));

        if (AppConfig.enableAdFeatureCk) {
            messageCounter = messageCounter + 1;

            // insert an ad row every emojiInterval messages, spacing them out up to 18
            if (messageCounter % emojiInterval == 0) {
                messages.add(new LinkDraft(0, "", 0, 2, 0, 1, 2, "", "", 0, "", 1, 0, 0, 0, 0, "", 0, ""));
                // emojiInterval grows by 6 after each filler row until it reaches 18 or more.
                // Starting from 5, it becomes 11, then 17, then 23, and after that it stays fixed.
                if (emojiInterval < 18) {
                    emojiInterval = emojiInterval + 6;
                }
                messageCounter = 0;
            }
        }

        // While no adapter exists, as in an empty conversation, the first appended row creates
        // one. After that, only the new last position is announced, since rows are always appended
        // at the end.
        if (messageAdapter != null) {
            messageAdapter.notifyItemInserted(messages.size() - 1);
            messageList.scrollToPosition(messages.size() - 1);
        } else {
            // The adapter receives the nickname and a size of 16 scaled by screen density, in
            // pixels.
            messageAdapter = new NativeAdAdapter(messages, nickname, (int)AppUtils.scaleByDensity(16, this));
            // The retry listener lets the adapter resend a failed row under its original GUID, so
            // the status update lands on the same row.
            messageAdapter.setOnRetryListener(new NativeAdAdapter.RetryListener() {
                @Override
                public void onRetry(String message, int row, String msgGuid) {
                    sendReplyWithText(message, msgGuid);
                }
            });

            messageList.setAdapter(messageAdapter);
        }
    }

    /**
     * Character.toChars gives two chars, a surrogate pair, for code points above 0xFFFF and one
     * char otherwise, so the result can be inserted into the EditText as it is.
     */
    public String codePointToString(int codepoint) {
        return new String(Character.toChars(codepoint));
    }

    /**
     * Builds the emoji grid as horizontal rows of fixed-size TextViews, with as many per row as
     * fit the screen width.
     */
    void setupEmojiPanel() {
        emojiCodes = new ArrayList<Integer>();

        // Display order of the panel. Each value is stored as its cell's tag and turned back into
        // text on click.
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

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        int buttonWidth = AppUtils.dpToPx(38, this);
        float buttonHeight = AppUtils.scaleByDensity(40, this);
        int p = AppUtils.dpToPx(2, this);

        // Integer division drops the remainder. If buttonWidth comes out as 114 px on a 1080 px
        // wide screen, 1080 / 114 gives 9 columns, so the 54 codes fill exactly 6 rows.
        int columnNumber = width / buttonWidth;

        LinearLayout currentLayout = null;

        // Clearing first means a second call rebuilds the grid instead of adding rows twice.
        emojiLayout.removeAllViews();

        int layoutBuild = 0;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, (int)buttonHeight);

        // These margins are raw pixels, not dp, so the gaps look narrower on denser screens.
        params.setMargins(2, 2, 2, 2);

        for (int i = 0; i < emojiCodes.size(); i++) {
            // A count of zero means the previous row was closed or this is the first cell, so a
            // new horizontal row starts.
            if (layoutBuild == 0) {
                currentLayout = new LinearLayout(this);
                currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                currentLayout.setGravity(Gravity.CENTER_VERTICAL);
            }

            TextView buttonText = new TextView(this);

            String smile = codePointToString(emojiCodes.get(i));

            buttonText.setText(smile);
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.emoji_font));
            buttonText.setTag(emojiCodes.get(i));
            buttonText.setPadding(p, p, p, p);
            buttonText.setLayoutParams(params);

            if (AppConfig.nightMode) {
                buttonText.setBackgroundColor(AppConfig.backgroundDarkColor);
            } else {
                buttonText.setBackgroundColor(Color.WHITE);
            }

            buttonText.setTextColor(Color.BLACK);

            buttonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int emojiCode = (Integer) view.getTag();
                    String symbol = codePointToString(emojiCode);

                    // The symbol goes in at the start of the selection; any selected text stays
                    // and ends up after the symbol.
                    replyText.getText().insert(replyText.getSelectionStart(), symbol);
                }
            });

            currentLayout.addView(buttonText);

            layoutBuild = layoutBuild + 1;

            // When a row reaches columnNumber cells it is added to the panel and the count
            // restarts.
            if (layoutBuild == columnNumber) {
                emojiLayout.addView(currentLayout);
                currentLayout = null;
                layoutBuild = 0;
            }
        }

        // A last partial row is added after the loop. With 7 columns, 54 codes leave 5 cells after
        // 7 full rows of 7, and those 5 form an eighth row.
        if (currentLayout != null) {
            emojiLayout.addView(currentLayout);
        }
    }

    /**
     * Item index 0 opens the camera and 1 opens the gallery. Cancel only closes the dialog and
     * leaves photoPath unchanged.
     */
    private void showPhotoSourceDialog() {

        AlertDialog.Builder builder;

        if (AppConfig.nightMode) {
            builder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        CharSequence options[] = new CharSequence[]{"From Camera", "From Gallery"};

        builder.setTitle("Add photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openCamera();
                }

                if (which == 1) {
                    openGallery();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.create().show();
    }

    /**
     * Asks a camera app to write a full-size photo to a new file under fanwall_media on external
     * storage. The path goes into photoPath before the camera starts, so onActivityResult can find
     * the file under request code 2857; a cancelled capture restores the previous path.
     */
    public void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File externalDirectory = new File(Environment.getExternalStorageDirectory() + "/fanwall_media");

        // The folder is created on first use; mkdir creates only the last level.
        if (!externalDirectory.exists()) {
            externalDirectory.mkdir();
        }

        // The timestamp down to the second, together with the device id, makes each capture's file
        // name different from earlier ones.
        SimpleDateFormat fm = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = fm.format(new Date());

        String filename = "wallphoto_" + AppConfig.teamCode + "links_" + formattedDate + ".jpg";

        previousPhotoPath = photoPath;
        photoPath = externalDirectory.getPath() + File.separator + filename;

        final File outputFile = new File(photoPath);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri outputUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", outputFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(intent, 2857);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
            startActivityForResult(intent, 2857);
        }
    }

    /**
     * Handles every result this screen asked for. The separate if blocks each test the request
     * code, so one result can pass through several checks but matches only its own branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConfig.delayStep11) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The hashtag goes in at the cursor. If the character before the cursor is not
                    // a space, a leading space is added and the colored range moves one place
                    // right. For "hi" with the cursor at 2 and htag "#x", the text becomes "hi #x
                    // " and the color covers positions 3 to 5.
                    int cPosition = replyText.getSelectionStart();
                    String htag = data.getStringExtra("htag");
                    if (replyText.getSelectionStart() > 0) {
                        if (replyText.getText().toString().substring(replyText.getSelectionStart() - 1, replyText.getSelectionEnd()).equals(" ")) {
                            replyText.getText().insert(replyText.getSelectionStart(), htag + " ");
                        } else {
                            replyText.getText().insert(replyText.getSelectionStart(), " " + htag + " ");
                            cPosition = cPosition + 1;
                        }
                    } else {
                        replyText.getText().insert(replyText.getSelectionStart(), htag + " ");
                    }
                    if (htag.length() > 0) {
                        replyText.getText().setSpan(new ForegroundColorSpan(AppConfig.primaryColor), cPosition, cPosition + htag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // Posting to the view's queue delays showSoftInput until the window has its focus back
            // from the picker, when the call can take effect. Nothing happens when the box is
            // empty.
            if (inputMethodManager != null && replyText.length() > 0) {
                replyText.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(replyText, 0);
                    }
                });
            }
        }

        if (requestCode == AppConfig.delayStep13) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Same insertion rules as the hashtag branch. The inserted name gets a
                    // MentionSpan carrying atuserdata, and only when both the name and its data
                    // are non-empty.
                    int cPosition = replyText.getSelectionStart();
                    String atuser = data.getStringExtra("atuser");
                    if (replyText.getSelectionStart() > 0) {
                        if (replyText.getText().toString().substring(replyText.getSelectionStart() - 1, replyText.getSelectionEnd()).equals(" ")) {
                            replyText.getText().insert(replyText.getSelectionStart(), atuser + " ");
                        } else {
                            replyText.getText().insert(replyText.getSelectionStart(), " " + atuser + " ");
                            cPosition = cPosition + 1;
                        }
                    } else {
                        replyText.getText().insert(replyText.getSelectionStart(), atuser + " ");
                    }
                    if (atuser.length() > 0) {
                        String atuserdata = data.getStringExtra("atuserdata");
                        if (atuserdata.length() > 0) {
                            replyText.getText().setSpan(new ColoredTextSpan(atuserdata), cPosition, cPosition + atuser.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }

            if (inputMethodManager != null && replyText.length() > 0) {
                replyText.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(replyText, 0);
                    }
                });
            }
        }

        // The picked image's file path is read from the MediaStore DATA column of the returned
        // Uri, and attachPhotoFromPath then copies the file. Exceptions, including a null cursor,
        // are only logged; running out of memory shows the size toast.
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK && null != data) {

            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String mediaPath;
                try {
                    cursor.moveToFirst();

                    mediaPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                } finally {
                    cursor.close();
                }

                if (photoContainer != null) {
                    if (mediaPath != null) {
                        if (mediaPath.length() > 0) {
                            attachPhotoFromPath(mediaPath);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.d("kkk", ex.toString());
            } catch (OutOfMemoryError error) {
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        } else {
            try {
                // Result of the camera request started in launchCamera. The photo is already
                // written at photoPath and only needs resizing and a preview.
                if (requestCode == 2857 && resultCode == RESULT_OK) {
                    if (photoContainer != null) {
                        if (photoPath != null) {
                            if (photoPath.length() > 0) {
                                attachResizedPhoto();
                            }
                        }
                    }
                } else if (requestCode == 2857) {
                    photoPath = previousPhotoPath;
                }
            } catch (Exception ex) {
                Log.d("kkk", ex.toString());
            } catch (OutOfMemoryError error) {
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        }

        // After a crop, the cropped file path arrives in AppConfig.mediaPathA, and both shared
        // paths are cleared so a later crop starts clean. If cropping is cancelled, photoPath goes
        // back to the copy that the crop button saved in mediaPathB.
        if (requestCode == AppConfig.delayStep9 && resultCode == RESULT_OK) {
            photoPath = AppConfig.mediaPathA;
            AppConfig.mediaPathA = "";
            AppConfig.mediaPathB = "";
            showCroppedPhoto();
        } else {
            if (requestCode == AppConfig.delayStep9 && resultCode == RESULT_CANCELED) {
                photoPath = AppConfig.mediaPathB;
            }
        }

        // The lineup builder returns the path of an image it produced, which becomes the
        // attachment and is shown without copying.
        if (requestCode == AppConfig.delayStep15 && resultCode == RESULT_OK && data != null) {
            photoPath = data.getStringExtra("lineuppath");
            showPhotoPreview();
        }
    }

    /**
     * Copies a gallery image into fanwall_media under a name made of the device id, a timestamp
     * and the original file name. If the copy succeeds it becomes photoPath, so later cropping and
     * uploading work on the app's own file, and it is shown with remove and crop buttons.
     */
    private void attachPhotoFromPath(String mediaPath) {
        try {
            File externalDirectory = new File(Environment.getExternalStorageDirectory() + "/fanwall_media");
            if (!externalDirectory.exists()) {
                externalDirectory.mkdir();
            }

            SimpleDateFormat fm = new SimpleDateFormat("yyyyMMddHHmmss");
            String formattedDate = fm.format(new Date());

            File f = new File(mediaPath);

            String copyPath = externalDirectory.getPath() + File.separator + "wallphoto_" + AppConfig.teamCode + "_" + formattedDate + "_" + f.getName();

            LogoLoader.ResizeToFileTask imageCopyTask = new LogoLoader.ResizeToFileTask(mediaPath, copyPath);

            // get() waits for the copy task's Boolean before the preview is built. False means the
            // copy did not succeed and shows the size toast instead.
            if ((Boolean) imageCopyTask.execute().get()) {
                photoPath = copyPath;
                photoContainer.removeAllViews();

                LinearLayout ll = new LinearLayout(this);
                ll.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.setOrientation(LinearLayout.VERTICAL);

                ImageView imgPhoto2 = new ImageView(this);
                imgPhoto2.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                imgPhoto2.setAdjustViewBounds(true);

                File photoFile = new File(photoPath);

                Glide.with(this)
                        .load(photoFile)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.nophoto)
                                .dontAnimate()
                        )
                        .into(imgPhoto2);

                // The image goes straight into photoContainer, and the vertical layout holding the
                // buttons is added after it, so the buttons sit to the side of the image.
                photoContainer.addView(imgPhoto2);

                ImageButton photoButton = new ImageButton(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT;
                photoButton.setLayoutParams(layoutParams);
                photoButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                photoButton.setImageResource(R.drawable.ic_clear_black_24dp);
                photoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing the photo clears photoPath and dims the send button only if the
                        // box is also empty, since text alone can still be sent.
                        photoContainer.removeAllViews();
                        photoPath = "";
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            if (sendButton.getAlpha() == 1.0f && replyText.getText().toString().length() == 0) {
                                sendButton.setAlpha(0.3f);
                            }
                        }
                    }
                });

                ll.addView(photoButton);

                ImageButton photoEdit = new ImageButton(this);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.gravity = Gravity.RIGHT;
                photoEdit.setLayoutParams(layoutParams2);
                photoEdit.setBackgroundResource(R.drawable.buttonnewwhitegray);
                photoEdit.setImageResource(R.drawable.ic_crop_black_24dp);
                photoEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current path is saved to mediaPathB before cropping, so a cancelled
                        // crop can restore it in onActivityResult. The value 1 is passed to the
                        // cropper as galorcam.
                        AppConfig.mediaPathB = photoPath;
                        openCropper(1);
                    }
                });

                ll.addView(photoEdit);

                photoContainer.addView(ll);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // An attached photo alone makes the reply sendable, so the button is fully
                    // shown even with empty text.
                    sendButton.setAlpha(1.0f);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 500);

            } else {
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError error) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * Shows the photo at photoPath, which the lineup result sets, without copying or resizing it.
     * Only the remove button is offered, not the crop button.
     */
    private void showPhotoPreview() {
        try {

            photoContainer.removeAllViews();

            LinearLayout ll = new LinearLayout(this);
            ll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.setOrientation(LinearLayout.VERTICAL);

            ImageView imgPhoto2 = new ImageView(this);
            imgPhoto2.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            imgPhoto2.setAdjustViewBounds(true);

            File photoFile = new File(photoPath);

            Glide.with(this)
                    .load(photoFile)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.nophoto)
                            .dontAnimate()
                    )
                    .into(imgPhoto2);

            photoContainer.addView(imgPhoto2);

            ImageButton photoButton = new ImageButton(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT;
            photoButton.setLayoutParams(layoutParams);
            photoButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
            photoButton.setImageResource(R.drawable.ic_clear_black_24dp);
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoContainer.removeAllViews();
                    photoPath = "";
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (sendButton.getAlpha() == 1.0f && replyText.getText().toString().length() == 0) {
                            sendButton.setAlpha(0.3f);
                        }
                    }
                }
            });

            ll.addView(photoButton);

            photoContainer.addView(ll);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sendButton.setAlpha(1.0f);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 500);

        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError error) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * For a camera shot, runs LogoLoader.ResizeInPlaceTask on the file at photoPath and waits for
     * its Boolean. On true it builds the same preview, remove and crop controls as
     * attachPhotoFromPath; on false it shows the size toast. The file keeps the path chosen in
     * launchCamera.
     */
    private void attachResizedPhoto() {
        try {
            LogoLoader.ResizeInPlaceTask imageResizeTask = new LogoLoader.ResizeInPlaceTask(photoPath);

            if ((Boolean) imageResizeTask.execute().get()) {
                photoContainer.removeAllViews();

                LinearLayout ll = new LinearLayout(this);
                ll.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.setOrientation(LinearLayout.VERTICAL);

                ImageView imgPhoto2 = new ImageView(this);
                imgPhoto2.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                imgPhoto2.setAdjustViewBounds(true);

                File photoFile = new File(photoPath);

                Glide.with(this)
                        .load(photoFile)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.nophoto)
                                .dontAnimate()
                        )
                        .into(imgPhoto2);

                photoContainer.addView(imgPhoto2);

                ImageButton photoButton = new ImageButton(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT;
                photoButton.setLayoutParams(layoutParams);
                photoButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                photoButton.setImageResource(R.drawable.ic_clear_black_24dp);
                photoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoContainer.removeAllViews();
                        photoPath = "";
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            if (sendButton.getAlpha() == 1.0f && replyText.getText().toString().length() == 0) {
                                sendButton.setAlpha(0.3f);
                            }
                        }
                    }
                });

                ll.addView(photoButton);

                ImageButton photoEdit = new ImageButton(this);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.gravity = Gravity.RIGHT;
                photoEdit.setLayoutParams(layoutParams2);
                photoEdit.setBackgroundResource(R.drawable.buttonnewwhitegray);
                photoEdit.setImageResource(R.drawable.ic_crop_black_24dp);
                photoEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppConfig.mediaPathB = photoPath;
                        openCropper(1);
                    }
                });

                ll.addView(photoEdit);

                photoContainer.addView(ll);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    sendButton.setAlpha(1.0f);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 500);

            } else {
                AppUtils.showShortToast("Image too big. Please use a smaller one", this);
            }
        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError error) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * Shows the cropped photo. Unlike the other previews, the image and the remove button go
     * directly into photoContainer and no crop button is offered.
     */
    private void showCroppedPhoto() {
        try {
            photoContainer.removeAllViews();

            ImageView imgPhoto2 = new ImageView(this);
            imgPhoto2.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            imgPhoto2.setAdjustViewBounds(true);

            File photoFile = new File(photoPath);

            // the time-based signature forces the re-cropped file to be reloaded
            Glide.with(this)
                    .load(photoFile)
                    .apply(new RequestOptions()
                            .signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))
                            ).placeholder(R.drawable.nophoto)
                            .dontAnimate()
                    ).into(imgPhoto2);

            photoContainer.addView(imgPhoto2);

            ImageButton photoButton = new ImageButton(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT;
            photoButton.setLayoutParams(layoutParams);
            photoButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
            photoButton.setImageResource(R.drawable.ic_clear_black_24dp);
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoContainer.removeAllViews();
                    photoPath = "";
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (sendButton.getAlpha() == 1.0f && replyText.getText().toString().length() == 0) {
                            sendButton.setAlpha(0.3f);
                        }
                    }
                }
            });

            photoContainer.addView(photoButton);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sendButton.setAlpha(1.0f);
            }

        } catch (Exception ex) {
            Log.d("kkk", ex.toString());
        } catch (OutOfMemoryError error) {
            AppUtils.showShortToast("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * On Android M and later, storage permissions are checked first. If any are missing, the
     * method requests them and returns, and onRequestPermissionsResult opens the picker once
     * reading is granted. Earlier releases grant permissions at install, so the picker opens
     * directly.
     */
    private void openGallery() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> missingMessages = new ArrayList<>();
            final List<String> permissionsNeeded = new ArrayList<>();

            // A label is collected only for a permission for which collectMissingPermission
            // returns false; see that method for when this happens.
            if (!collectMissingPermission(permissionsNeeded, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                missingMessages.add("Read Storage for Gallery");
            }

            if (!collectMissingPermission(permissionsNeeded, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                missingMessages.add("Write Storage for Gallery");
            }

            // If some permission is missing and at least one label was collected, the rationale
            // dialog comes first and the request runs only after OK. If labels are empty, the
            // request runs at once.
            if (permissionsNeeded.size() > 0) {
                if (missingMessages.size() > 0) {
                    // Labels are joined with commas. Two labels give "You need to grant access to
                    // Read Storage for Gallery, Write Storage for Gallery".
                    String message = "You need to grant access to " + missingMessages.get(0);

                    for (int i = 1; i < missingMessages.size(); i++) {
                        message = message + ", " + missingMessages.get(i);
                    }

                    showRationaleDialog(message + "\n\nThis action is required to retrieve photos from the storage before they uploaded to the Wall", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(FriendsMessagesChat.this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), storagePermissionRequestCode);
                        }
                    });

                    return;
                }

                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), storagePermissionRequestCode);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, pickImageRequestCode);
    }

    /**
     * Same flow as openGallery, but it checks the camera and storage-write permissions, and
     * launchCamera runs when nothing is missing.
     */
    private void openCamera() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> missingMessages = new ArrayList<>();
            final List<String> permissionsNeeded = new ArrayList<>();

            if (!collectMissingPermission(permissionsNeeded, android.Manifest.permission.CAMERA)) {
                missingMessages.add("Camera");
            }

            if (!collectMissingPermission(permissionsNeeded, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                missingMessages.add("Write Storage");
            }

            if (permissionsNeeded.size() > 0) {
                if (missingMessages.size() > 0) {
                    String message = "You need to grant access to " + missingMessages.get(0);

                    for (int i = 1; i < missingMessages.size(); i++) {
                        message = message + ", " + missingMessages.get(i);
                    }

                    showRationaleDialog(message + "\n\nThis action is required to capture and save photos to the storage before they are uploaded to the Wall", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(FriendsMessagesChat.this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), cameraPermissionRequestCode);
                        }
                    });

                    return;
                }

                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), cameraPermissionRequestCode);
                return;
            }
        }

        launchCamera();
    }

    /**
     * Adds the permission to permissionsNeeded when it is not granted. It returns false only when
     * the permission is missing and shouldShowRequestPermissionRationale is false, which the
     * platform reports both before the first request and after "don't ask again". It returns true
     * when the permission is granted or the platform asks for a rationale.
     */
    private boolean collectMissingPermission(List<String> permissionsNeeded, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(permission);

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }

        }

        return true;
    }

    /**
     * Uses the framework AlertDialog, not the support one. The null Cancel listener simply closes
     * the dialog, so no request is made.
     */
    private void showRationaleDialog(String msgDetail, DialogInterface.OnClickListener onOKListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(msgDetail)
                .setPositiveButton("OK", onOKListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case cameraPermissionRequestCode: {
                Map<String, Integer> permissionResults = new HashMap<>();

                // permissions that were not requested are already granted
                permissionResults.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                permissionResults.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // permissions and grantResults are parallel arrays, so the same index pairs each
                // permission with its result.
                for (int i = 0; i < permissions.length; i++) {
                    permissionResults.put(permissions[i], grantResults[i]);
                }

                if (permissionResults.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        permissionResults.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    AppUtils.showShortToast("Permission is denied. If you have permanently denied this permission please go to Device Settings > Apps > " +
                            getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }
                break;
            }

            // Only reading decides whether the picker opens; the write result is put in the map
            // but not checked here.
            case storagePermissionRequestCode: {
                Map<String, Integer> permissionResults = new HashMap<>();

                permissionResults.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) {
                    permissionResults.put(permissions[i], grantResults[i]);
                }

                if (permissionResults.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, pickImageRequestCode);
                } else {
                    AppUtils.showShortToast("Permission for reading storage is denied. If you have permanently denied this permission please go to Device Settings > Apps > " +
                            getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Validates the reply, adds it to the list at once as a row of the user's own, clears the box,
     * and starts the network send. The same GUID ties the new row to the task, so a failure can
     * mark that row for retry.
     */
    public void sendReply() {
        // An empty userNickname means no nickname is set, and nothing is sent or shown. The
        // offline check comes next, so an unsendable message never appears as a pending row.
        if (AppConfig.userNickname.equals("")) {
            AppUtils.showShortToast("Please enter your nickname", appContext);
            return;
        } else {
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showShortToast("Please go online to send your message", appContext);
                return;
            }
        }

        // Only one task of each kind may run at a time; which one is checked depends on whether a
        // photo is attached.
        if (photoPath.equals("")) {
            if (sendMessageTask != null) {
                return;
            }
        } else {
            if (postReplyTask != null) {
                return;
            }
        }

        replyText.setError(null);
        replyMessage = replyText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Empty text is allowed only when a photo is attached; otherwise the box shows the
        // required-field error and takes focus.
        if (photoPath.equals("") && TextUtils.isEmpty(replyMessage)) {
            replyText.setError(getString(R.string.error_field_required));
            focusView = replyText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // When userNickname is "admin", the checks pass but no row is added and no task
            // starts.
            if (!AppConfig.userNickname.equals("admin")) {
                String msgGuid = UUID.randomUUID().toString();

                if (messages != null) {
                    // The timestamp is device-local, matching the type 2 branch of addMessage,
                    // which formats it without UTC conversion.
                    DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String currentDateandTime = timestampFormat.format(new Date());
                    addMessage(replyMessage, 2, msgGuid, 0, AppConfig.userId, "" + userId, currentDateandTime);

                    if (replyText != null) {
                        // The box is cleared right after the row is added; replyMessage already
                        // holds the text that the task will send.
                        replyText.setText("");
                        replyText.requestFocus();

                        if (sendButton.getAlpha() == 1.0f && photoPath.equals("")) {
                            sendButton.setAlpha(0.3f);
                        }
                    }
                }

                if (photoPath.equals("")) {
                    sendMessageTask = new SendMessageTask(msgGuid);
                    sendMessageTask.execute((Void) null);
                } else {
                    postReplyTask = new PostReplyTask();
                    postReplyTask.execute((Void) null);
                }
            }
        }
    }

    /**
     * Resend path used by the adapter's retry listener. It applies the same nickname, network and
     * in-flight checks as sendReply, but it neither touches the box nor adds a row. The failed row
     * already exists under msgGuid, and SendMessageTask updates that row's status.
     */
    public void sendReplyWithText(String message, String msgGuid) {
        if (AppConfig.userNickname.equals("")) {
            AppUtils.showShortToast("Please enter your nickname", appContext);
            return;
        } else {
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showShortToast("Please go online to send your message", appContext);
                return;
            }
        }

        if (photoPath.equals("")) {
            if (sendMessageTask != null) {
                return;
            }
        } else {
            if (postReplyTask != null) {
                return;
            }
        }

        replyMessage = message;

        boolean cancel = false;

        if (photoPath.equals("") && TextUtils.isEmpty(replyMessage)) {
            cancel = true;
        }

        if (!cancel) {
            if (photoPath.equals("")) {
                sendMessageTask = new SendMessageTask(msgGuid);
                sendMessageTask.execute((Void) null);
            } else {
                postReplyTask = new PostReplyTask();
                postReplyTask.execute((Void) null);
            }
        }
    }

    /**
     * Fetches only messages newer than lastMessageId. It does nothing while that id is 0, while a
     * fetch is running, or while the device is offline. With lastMessageId 1500, the URL ends in
     * &lastid=1500.
     */
    void loadMoreMessages() {
        if(lastMessageId > 0) {
            messagesUrl = AppConfig.messagesUrl + "&vcode=" + AppConfig.versionCode + "&p=" + userId + "&t=" + threadId +
                    "&limit=" + pageSize + "&lastid=" + lastMessageId;

            if (newMessagesLoadTask == null && AppUtils.isNetworkAvailable(this)) {
                newMessagesLoadTask = new NewMessagesLoadTask(this);
                newMessagesLoadTask.execute();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Returning from the profile screen does not count as leaving the chat, so
        // enableAdFeatureCs is cleared only on other pauses.
        if(!openingProfile) {
            AppConfig.enableAdFeatureCs = false;
        }
        Log.d("lifecycle", "onpause");
    }

    boolean openingProfile = false;
    boolean resumed = false;

    /**
     * The first onResume, right after onCreate, only sets resumed, because InitialLoadTask is
     * already loading. On later returns, while enableAdFeatureCq is set, it clears this chat's
     * notifications and fetches messages that arrived while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppConfig.enableAdFeatureCs = true;

        if(resumed && AppConfig.enableAdFeatureCq) {
            try {
                if (userId > 0) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(userId.intValue());
                    // Notifications may be posted under the plain user id or under the tag "user_"
                    // plus the user id with id 0, so both are cancelled.
                    notificationManager.cancel("user_" + userId, 0);
                }
            } catch (Exception ex) {

            }

            loadMoreMessages();
        }

        resumed = true;
        AppConfig.enableAdFeatureCq = true;
        // openingProfile is reset after each resume, so only the one pause caused by opening the
        // profile is exempt.
        openingProfile = false;

        Log.d("lifecycle", "onresume");
    }

    /**
     * Unregisters the broadcast receiver and cancels any running tasks, so their callbacks do not
     * touch views of a destroyed activity. Each step is wrapped because an unregister or cancel
     * failure should not stop the teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (newMessageReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
            }
        } catch (Exception ex) {

        }

        try {
            if (initialLoadTask != null && initialLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                initialLoadTask.cancel(true);
            }
            initialLoadTask = null;

            if (receiptTask != null && receiptTask.getStatus() == AsyncTask.Status.RUNNING) {
                receiptTask.cancel(true);
            }
            receiptTask = null;

            if (reportTask != null && reportTask.getStatus() == AsyncTask.Status.RUNNING) {
                reportTask.cancel(true);
            }
            reportTask = null;

            if (blockTask != null && blockTask.getStatus() == AsyncTask.Status.RUNNING) {
                blockTask.cancel(true);
            }
            blockTask = null;

            if (unblockTask != null && unblockTask.getStatus() == AsyncTask.Status.RUNNING) {
                unblockTask.cancel(true);
            }
            unblockTask = null;

            if (unfriendTask != null && unfriendTask.getStatus() == AsyncTask.Status.RUNNING) {
                unfriendTask.cancel(true);
            }
            unfriendTask = null;

            if (newMessagesLoadTask != null && newMessagesLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                newMessagesLoadTask.cancel(true);
            }
            newMessagesLoadTask = null;
        } catch (Exception ex) {

        }
    }

    /**
     * The block and report items are kept in fields, so the block, unblock and load tasks can hide
     * or show them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chatmenu, menu);

        blockMenuItem = menu.findItem(R.id.blockchatuser);
        reportMenuItem = menu.findItem(R.id.reportchatuser);

        return true;
    }

    /**
     * Every branch ends in return true, so the menu event is always consumed, including the Up
     * button, which goes through confirmDiscard like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            confirmDiscard();
        }

        if (id == R.id.blockchatuser) {
            if (AppUtils.isNetworkAvailable(this)) {
                if (blockTask == null) {
                    blockTask = new BlockUserTask(this);
                    blockTask.execute();
                }
            } else {
                AppUtils.showShortToast("Please go online to block this user.", this);
            }
        }

        if (id == R.id.reportchatuser) {
            showReportDialog();
        }

        if (id == R.id.unfriendchatuser) {
            if (AppUtils.isNetworkAvailable(this)) {
                AlertDialog.Builder dialogBuilder;

                if (AppConfig.nightMode) {
                    dialogBuilder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
                } else {
                    dialogBuilder = new AlertDialog.Builder(this);
                }

                dialogBuilder.setTitle("Unfriend user?");
                // The nickname appears twice in the warning, which says unfriending deletes the
                // conversation for both members; the request starts only from the positive button.
                dialogBuilder.setMessage("Unfriending '" + nickname + "' will delete the chat conversation for both members. " +
                        "\n\nAre you sure you want to proceed with unfriending '" + nickname + "'");
                dialogBuilder.setPositiveButton("Yes, unfriend", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (unfriendTask == null) {
                            unfriendTask = new UnfriendTask(FriendsMessagesChat.this);
                            unfriendTask.execute();
                        }
                    }
                });

                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            } else {
                AppUtils.showShortToast("Please go online to unfriend this user.", this);
            }
        }

        return true;
    }

    /**
     * Each list row maps to reason code which + 1 with a fixed English reason text. The block flag
     * is always 0 from this dialog, so reporting here never hides the reply bar.
     */
    private void showReportDialog() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showShortToast("Please go online to report this user.", this);
            return;
        }

        AlertDialog.Builder dialogBuilder;

        if (AppConfig.nightMode) {
            dialogBuilder = new AlertDialog.Builder(this, R.style.Darkmodethemestyle);
        } else {
            dialogBuilder = new AlertDialog.Builder(this);
        }

        dialogBuilder.setTitle("Report user?");

        dialogBuilder.setItems(R.array.dialog_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (reportTask == null) {
                        reportTask = new ReportUserTask(FriendsMessagesChat.this, "I do not want to talk to this user", 1, 0);
                        reportTask.execute();
                    }
                }

                if (which == 1) {
                    if (reportTask == null) {
                        reportTask = new ReportUserTask(FriendsMessagesChat.this, "User uses bad language", 2, 0);
                        reportTask.execute();
                    }
                }

                if (which == 2) {
                    if (reportTask == null) {
                        reportTask = new ReportUserTask(FriendsMessagesChat.this, "User is a spammer", 3, 0);
                        reportTask.execute();
                    }
                }

                if (which == 3) {
                    if (reportTask == null) {
                        reportTask = new ReportUserTask(FriendsMessagesChat.this, "User is abusive", 4, 0);
                        reportTask.execute();
                    }
                }

                if (which == 4) {
                    if (reportTask == null) {
                        reportTask = new ReportUserTask(FriendsMessagesChat.this, "Other", 5, 0);
                        reportTask.execute();
                    }
                }
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts a report about userId with a reason code and text. The reply is expected as
     * "code|message": report_ok counts as success, and the message part is shown in either case. A
     * network failure calls cancel(true), so onCancelled runs instead of onPostExecute and shows
     * the network error.
     */
    private class ReportUserTask extends AsyncTask<String, Integer, String> {

        private Context context;
        ProgressDialog progressDialog;
        String reportReason = "";
        int reasonCode, blockFlag;

        public ReportUserTask(Context context, String reason, int code, int block) {
            this.context = context;
            // The dialog is built in the constructor, which runs on the UI thread before
            // execute().
            progressDialog = new ProgressDialog(context);
            this.reportReason = reason;
            this.reasonCode = code;
            this.blockFlag = block;
        }

        @Override
        protected String doInBackground(String... params) {
            sendReportRequest(reportReason, reasonCode, blockFlag);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            reportTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // "[|]" is a character class, so the pipe is taken literally. For example,
            // "report_ok|Thanks" splits into "report_ok" and "Thanks".
            String[] responseArray = serverResponse.split("[|]");

            if (responseArray[0].equals("report_ok")) {
                // Only a report sent with the block flag also switches the screen to the blocked
                // layout.
                if (blockFlag == 1) {
                    replyLayout.setVisibility(View.GONE);
                    unblockLayout.setVisibility(View.VISIBLE);
                    blockedFlag = 1;
                }

                AppUtils.showShortToast(responseArray[1], context);
            } else {
                AppUtils.showShortToast(responseArray[1], context);
            }
        }

        @Override
        protected void onCancelled() {
            reportTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AppUtils.showShortToast("Network error, please try again.", context);
        }

        /**
         * Uri.Builder percent-encodes every value, so the encoded query is plain ASCII. That makes
         * getBytes().length the exact body size that setFixedLengthStreamingMode needs.
         */
        public void sendReportRequest(String reportReason, int reasonCode, int blockFlag) {
            HttpURLConnection urlConnection = null;

            try {
                String query = null;

                final Uri.Builder parameters = new Uri.Builder()
                        .appendQueryParameter("user", "" + userId)
                        .appendQueryParameter("me", AppConfig.userId)
                        .appendQueryParameter("thread", "" + threadId)
                        .appendQueryParameter("reason", "" + reasonCode)
                        .appendQueryParameter("reasontxt", reportReason)
                        .appendQueryParameter("block", "" + blockFlag)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                query = parameters.build().getEncodedQuery();

                urlConnection = (HttpURLConnection) new URL(AppConfig.friendReportUrl).openConnection();

                // 22-second connect and read limits; the device id travels in the Team-Selector
                // header, and the body is form-encoded.
                urlConnection.setConnectTimeout(22000);
                urlConnection.setReadTimeout(22000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                // The request body is closed before the response is read, which completes the
                // fixed-length upload.
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                serverResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException error) {
                // The error code is stored, then cancel(true) routes the task to onCancelled, so
                // onPostExecute never splits this code-only string.
                serverResponse = "report_error";
                cancel(true);
            } catch (SocketTimeoutException error) {
                serverResponse = "report_error";
                cancel(true);
            } catch (IOException error) {
                serverResponse = "report_error";
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Blocks userId on the server. On blocked_ok, the reply bar and the block and report items are
     * hidden, and the unblock bar is shown. Any other code shows the message part, and failures go
     * to onCancelled.
     */
    private class BlockUserTask extends AsyncTask<String, Integer, String> {

        private Context context;
        ProgressDialog progressDialog;

        public BlockUserTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... params) {
            sendBlockRequest();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            blockTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String[] responseArray = serverResponse.split("[|]");

            if (responseArray[0].equals("blocked_ok")) {
                replyLayout.setVisibility(View.GONE);
                // The menu items come from onCreateOptionsMenu; the success layout hides both so
                // the user cannot block or report again while blocked.
                blockMenuItem.setVisible(false);
                reportMenuItem.setVisible(false);
                unblockLayout.setVisibility(View.VISIBLE);
                AppUtils.showShortToast(responseArray[1], context);
                blockedFlag = 1;
            } else {
                AppUtils.showShortToast(responseArray[1], context);
            }
        }

        @Override
        protected void onCancelled() {
            blockTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AppUtils.showShortToast("Network error, please try again.", context);
        }

        /**
         * Same request shape as the report but without thread or reason fields, sent to blockUrl.
         */
        public void sendBlockRequest() {
            HttpURLConnection urlConnection = null;

            try {
                String query = null;

                final Uri.Builder parameters = new Uri.Builder()
                        .appendQueryParameter("user", "" + userId)
                        .appendQueryParameter("me", AppConfig.userId)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                query = parameters.build().getEncodedQuery();

                urlConnection = (HttpURLConnection) new URL(AppConfig.blockUrl).openConnection();

                urlConnection.setConnectTimeout(22000);
                urlConnection.setReadTimeout(22000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                serverResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException error) {
                serverResponse = "blocked_error";
                cancel(true);
            } catch (SocketTimeoutException error) {
                serverResponse = "blocked_error";
                cancel(true);
            } catch (IOException error) {
                serverResponse = "blocked_error";
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Undoes a block. On unblocked_ok, the reply bar and the menu items return and blockedFlag is
     * cleared with no toast; any other code shows the server message.
     */
    private class UnblockUserTask extends AsyncTask<String, Integer, String> {

        private Context context;
        ProgressDialog progressDialog;

        public UnblockUserTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... params) {
            sendUnblockRequest();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Unblocking user...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            unblockTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String[] responseArray = serverResponse.split("[|]");

            if (responseArray[0].equals("unblocked_ok")) {
                replyLayout.setVisibility(View.VISIBLE);
                reportMenuItem.setVisible(true);
                blockMenuItem.setVisible(true);
                unblockLayout.setVisibility(View.GONE);
                blockedFlag = 0;
            } else {
                AppUtils.showShortToast(responseArray[1], context);
            }
        }

        @Override
        protected void onCancelled() {
            unblockTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AppUtils.showShortToast("Network error, please try again.", context);
        }

        /**
         * Same form body as the block request, posted to unblockUrl.
         */
        public void sendUnblockRequest() {
            HttpURLConnection urlConnection = null;

            try {
                String query = null;

                final Uri.Builder parameters = new Uri.Builder()
                        .appendQueryParameter("user", "" + userId)
                        .appendQueryParameter("me", AppConfig.userId)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                query = parameters.build().getEncodedQuery();

                urlConnection = (HttpURLConnection) new URL(AppConfig.unblockUrl).openConnection();

                urlConnection.setConnectTimeout(22000);
                urlConnection.setReadTimeout(22000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                serverResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException error) {
                serverResponse = "unblocked_error";
                cancel(true);
            } catch (SocketTimeoutException error) {
                serverResponse = "unblocked_error";
                cancel(true);
            } catch (IOException error) {
                serverResponse = "unblocked_error";
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Asks the server to end the friendship. On unfriend_ok the activity finishes, since the
     * conversation no longer exists; otherwise the server message is shown.
     */
    private class UnfriendTask extends AsyncTask<String, Integer, String> {

        private Context context;
        ProgressDialog progressDialog;

        public UnfriendTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... params) {
            sendUnfriendRequest();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            unfriendTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String[] responseArray = serverResponse.split("[|]");

            if (responseArray[0].equals("unfriend_ok")) {
                finish();
            } else {
                AppUtils.showShortToast(responseArray[1], context);
            }
        }

        @Override
        protected void onCancelled() {
            unfriendTask = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AppUtils.showShortToast("Network error, please try again.", context);
        }

        /**
         * Same form body as the block request, posted to unfriendUrl.
         */
        public void sendUnfriendRequest() {
            HttpURLConnection urlConnection = null;

            try {
                String query = null;

                final Uri.Builder parameters = new Uri.Builder()
                        .appendQueryParameter("user", "" + userId)
                        .appendQueryParameter("me", AppConfig.userId)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                query = parameters.build().getEncodedQuery();

                urlConnection = (HttpURLConnection) new URL(AppConfig.unfriendUrl).openConnection();

                urlConnection.setConnectTimeout(22000);
                urlConnection.setReadTimeout(22000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                serverResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException error) {
                serverResponse = "unfriend_error";
                cancel(true);
            } catch (SocketTimeoutException error) {
                serverResponse = "unfriend_error";
                cancel(true);
            } catch (IOException error) {
                serverResponse = "unfriend_error";
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji panel; only a second Back leaves the screen.
        if (keyboardButton.getVisibility() == View.VISIBLE) {
            keyboardButton.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
            emojiButton.setVisibility(View.VISIBLE);
        } else {
            confirmDiscard();
        }
    }

    /**
     * Hides the keyboard, then leaves with RESULT_CANCELED at once when the box holds only
     * whitespace and no photo is attached. Otherwise it asks before discarding the draft.
     */
    void confirmDiscard() {
        if (replyText != null) {
            replyText.clearFocus();

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
            }
        }

        if (replyText.getText().toString().trim().equals("") && photoPath != null && photoPath.equals("")) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            AlertDialog.Builder alertDialogBuilder;

            if (AppConfig.nightMode) {
                alertDialogBuilder = new AlertDialog.Builder(appContext, R.style.Darkmodethemestyle);
            } else {
                alertDialogBuilder = new AlertDialog.Builder(appContext);
            }

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage("Are you sure you want to discard your reply?");
            alertDialogBuilder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Opens the cropper under AppConfig.delayStep9. onActivityResult reads the cropped path from
     * AppConfig.mediaPathA, or restores mediaPathB on cancel.
     */
    void openCropper(int type) {
        Intent i = new Intent(this, Crop.class);
        i.putExtra("galorcam", type);
        startActivityForResult(i, AppConfig.delayStep9);
    }

    /**
     * Loads the conversation from messagesUrl and rebuilds messages from scratch. It adds a date
     * label row each time the local date changes, and a load-previous row where the server sends a
     * "showall" entry. scrollup is the row count to keep in view after a load-previous reload; it
     * is 0 for the first load.
     */
    private class InitialLoadTask extends AsyncTask<Void, Void, Void> {

        int pageLimit = 20;
        private Context context;
        int initialScrollCount = 0;
        List<LinkDraft> loadedMessages;

        public InitialLoadTask(Context context, int scrollup) {
            this.context = context;
            this.initialScrollCount = scrollup;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Rows are built in a separate list; onPostExecute makes it the shown list and
            // attaches a new adapter to it.
            loadedMessages = new ArrayList<LinkDraft>();

            ApiClient apiClient = new ApiClient();

            JSONObject json = null;

            try {
                loadStatus = 0;

                // When offline, no request is made, json stays null and loadStatus stays 0, so the
                // screen just stays empty without an error toast.
                if (AppUtils.isNetworkAvailable(context)) {
                    json = apiClient.requestWithToken(messagesUrl, AppConfig.teamCode, AppConfig.sessionToken);

                    if (json == null) {
                        loadStatus = 2;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("---TAG", ex.toString());
                loadStatus = 1;
            }

            if (json == null) {
                return null;
            }

            try {
                String currentDate = "";
                messagesJson = json.getJSONArray("messages");

                for (int i = 0; i < messagesJson.length(); i++) {
                    JSONObject o = messagesJson.getJSONObject(i);

                    String processType = o.getString("type");

                    if (processType.equals("message")) {

                        long messageId = o.getLong("id");
                        // The id is assigned for every message, so after the loop lastMessageId is
                        // the id of the array's last message, which loadMoreMessages then sends as
                        // lastid.
                        lastMessageId = messageId;

                        // Escaped \n sequences in the server text become real line breaks.
                        String message = o.getString("msg").replace("\\n", "\n");

                        String msgtime = o.getString("msgdate");
                        String sender = "" + o.getLong("sender");
                        long receiverId = o.getLong("receiver");

                        if (threadId == 0L) {
                            threadId = o.getLong("thread");
                        }

                        int type;

                        // A sender id equal to AppConfig.userId marks the message as the
                        // user's own (type 2); any other sender makes it incoming (type 1). Only
                        // the user's own messages count toward messageCounter here.
                        if (sender.equals(AppConfig.userId)) {
                            type = 2;
                            messageCounter = messageCounter + 1;
                        } else {
                            type = 1;
                        }

                        Date dt;
                        String time = "";

                        String msgDate = AppUtils.convertUtcToLocal(msgtime);

                        // add a date label row whenever the day changes
                        try {
                            String dateOnly = msgDate.split(" ")[0];

                            if (!currentDate.equals(dateOnly)) {

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                dt = sdf.parse(msgDate);

                                // The label depends on how many days lie between the message and
                                // now: 0 gives "Today", 1 gives "Yesterday", anything else the
                                // date as dd MMM yyyy. Messages from the same day share one label
                                // because currentDate changes only on a new date part.
                                int daysUntil = AppUtils.daysUntil(dt.getTime(), System.currentTimeMillis());

                                String timeSeparatorLabel;

                                switch (daysUntil) {
                                    case 0:
                                        timeSeparatorLabel = "Today";
                                        break;
                                    case 1:
                                        timeSeparatorLabel = "Yesterday";
                                        break;
                                    default:
                                        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
                                        timeSeparatorLabel = formatter.format(dt);
                                }

                                // The seventh argument 3 marks a date label row, with the label
                                // carried in the time field.
                                loadedMessages.add(new LinkDraft(0, "", 0, type, 0, 0, 3, "", "", 0, timeSeparatorLabel, 0, 0, 0, 0, 0, "", 0, ""));

                                currentDate = dateOnly;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        int status = 1;

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dt = sdf.parse(msgDate);
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                            time = timeFormat.format(dt);
                        } catch (Exception ex) {

                        }

                        // Server rows always get status 1, since they are already stored; only
                        // rows sent from this device start under a GUID with another status.
                        loadedMessages.add(new LinkDraft(messageId, message, 0, type, 0, 0, 1, sender, "" + receiverId, 1, time, status, 0, 0, 0, 0, "0", 0, ""));
                    }

                    if (processType.equals("showall")) {
                        // The seventh argument -1 marks the tappable row; tapping it triggers the
                        // LoadMoreListener set in onPostExecute.
                        loadedMessages.add(new LinkDraft(0, "Tap to load previous messages", 0, 0, 0, 0, -1, "", "", 1, "", 1, 0, 0, 0, 0, "0", 0, ""));
                    }

                    if (processType.equals("info")) {

                        long msgUser = o.getLong("id");
                        String msgInfo = o.getString("msg");

                        // An "info" entry with this user's id and msg "blocked" flags the chat as
                        // blocked, and onPostExecute then shows the unblock bar.
                        if (msgUser == userId && msgInfo.equals("blocked")) {
                            blockedFlag = 1;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPreExecute() { // makes sure the progress view is shown
            scrollToBottomButton.hide();

            if (AppConfig.nightMode) {
                placeholderView.setTextColor(Color.LTGRAY);
            }

            placeholderView.setText("Loading messages...");
            placeholderView.setVisibility(View.VISIBLE);

            // Input stays disabled during the load so nothing is added to a list that is about to
            // be replaced.
            if (replyText != null) {
                replyText.setEnabled(false);
            }

            if (sendButton != null) {
                sendButton.setEnabled(false);
            }

            if (emojiButton != null) {
                emojiButton.setEnabled(false);
            }

            pageLimit = AppUtils.dpToPx(5, context);
        }

        @Override
        protected void onPostExecute(final Void v) {
            super.onPostExecute(v);

            // Cleared first, so the load-previous listener below can start another load.
            initialLoadTask = null;

            placeholderView.setVisibility(View.GONE);

            // With no rows, the previous adapter and its list stay attached and the placeholder is
            // hidden. Otherwise a new adapter is built on the fresh list, with retry and
            // load-previous listeners.
            if (loadedMessages.size() > 0) {
                messages = loadedMessages;
                messageAdapter = new NativeAdAdapter(messages, nickname, (int)AppUtils.scaleByDensity(16, context));
                messageAdapter.setOnRetryListener(new NativeAdAdapter.RetryListener() {
                    @Override
                    public void onRetry(String message, int row, String msgGuid) {
                        sendReplyWithText(message, msgGuid);
                    }
                });

                messageAdapter.setOnItemClickListener(new NativeAdAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int row, int scroll) {
                        // Requests the full history, with limit 0 and lastid 0, and passes the
                        // tapped row's scroll count to the new load.
                        messagesUrl = AppConfig.messagesUrl + "&vcode=" + AppConfig.versionCode + "&p=" + userId + "&t=" + threadId +
                                "&limit=" + 0 + "&lastid=" + 0;

                        if(initialLoadTask != null){
                            return;
                        }

                        initialLoadTask = new InitialLoadTask(FriendsMessagesChat.this, scroll);
                        initialLoadTask.execute();
                    }
                });

                messageList.setAdapter(messageAdapter);

                if(initialScrollCount > 0){
                    // Keeps the view near where the user was. With 100 rows and a scroll count of
                    // 24, it scrolls to position 100 - (24 - 4) = 80.
                    messageList.scrollToPosition(messages.size() - (initialScrollCount - 4));
                } else {
                    messageList.scrollToPosition(messages.size() - 1);
                }
            }

            if (replyText != null) {
                replyText.setEnabled(true);
                replyText.clearFocus();

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
                }
            }

            if (sendButton != null) {
                sendButton.setEnabled(true);
            }

            if (emojiButton != null) {
                emojiButton.setEnabled(true);
            }

            // The reply bar is shown only after the load has decided whether the chat is blocked.
            if (blockedFlag == 1) {
                replyLayout.setVisibility(View.GONE);
                blockMenuItem.setVisible(false);
                reportMenuItem.setVisible(false);
                unblockLayout.setVisibility(View.VISIBLE);
            } else {
                replyLayout.setVisibility(View.VISIBLE);
            }

            // 1 means the request threw and 2 means the server call returned nothing; each gets
            // its own message.
            if (loadStatus == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }

            if (loadStatus == 2) {
                AppUtils.showShortToast("Error retrieving messages. Check your internet connection and click refresh to try again", context);
            }
        }
    }

    /**
     * Fetches messages after lastMessageId into a separate list and appends them in onPostExecute,
     * so existing rows keep their positions and only the new range is announced. Unlike
     * InitialLoadTask, it adds no date labels or load-previous row.
     */
    private class NewMessagesLoadTask extends AsyncTask<Void, Void, Void> {

        int pageLimit = 20;
        private Context context;
        List<LinkDraft> newMessages;

        public NewMessagesLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            newMessages = new ArrayList<LinkDraft>();

            ApiClient apiClient = new ApiClient();

            JSONObject json = null;
            try {
                // No network check here; loadMoreMessages checks connectivity before starting this
                // task.
                loadStatus = 0;
                json = apiClient.requestWithToken(messagesUrl, AppConfig.teamCode, AppConfig.sessionToken);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("---TAG", ex.toString());
                loadStatus = 1;
            }

            if (json == null) {
                return null;
            }

            try {
                messagesJson = json.getJSONArray("messages");

                for (int i = 0; i < messagesJson.length(); i++) {
                    JSONObject o = messagesJson.getJSONObject(i);

                    String processType = o.getString("type");

                    if (processType.equals("message")) {
                        long messageId = o.getLong("id");
                        // Ends as the id of the last message in the response, so the next
                        // incremental fetch starts after it.
                        lastMessageId = messageId;
                        String message = o.getString("msg").replace("\\n", "\n");
                        String msgtime = o.getString("msgdate");
                        String sender = "" + o.getLong("sender");
                        long receiverId = o.getLong("receiver");

                        if (threadId == 0L) {
                            threadId = o.getLong("thread");
                        }

                        int type;

                        if (sender.equals(AppConfig.userId)) {
                            type = 2;
                            messageCounter = messageCounter + 1;
                        } else {
                            type = 1;
                        }

                        String time = "";

                        String msgDate = AppUtils.convertUtcToLocal(msgtime);

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date dt = sdf.parse(msgDate);
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                            time = timeFormat.format(dt);
                        } catch (Exception ex) {

                        }

                        newMessages.add(new LinkDraft(messageId, message, 0, type, 0, 0, 1, sender, "" + receiverId, 1, time, 1, 0, 0, 0, 0, "0", 0, ""));

                        if (AppConfig.enableAdFeatureCk) {
                            messageCounter = messageCounter + 1;

                            if (messageCounter % emojiInterval == 0) {
                                newMessages.add(new LinkDraft(0, "", 0, 2, 0, 1, 2, "", "", 0, "", 1, 0, 0, 0, 0, "", 0, ""));
                                if (emojiInterval < 18) {
                                    emojiInterval = emojiInterval + 6;
                                }
                                messageCounter = 0;
                            }
                        }
                    }

                    if (processType.equals("info")) {
                        long msgUser = o.getLong("id");
                        String msgInfo = o.getString("msg");

                        if (msgUser == userId && msgInfo.equals("blocked")) {
                            blockedFlag = 1;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            scrollToBottomButton.hide();
            placeholderView.setText("Loading new messages...");
            placeholderView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(final Void v) {
            super.onPostExecute(v);

            newMessagesLoadTask = null;

            placeholderView.setVisibility(View.GONE);

            if (newMessages.size() > 0) {
                // Rows are added on the UI thread after the fetch. With 30 rows shown and 4 new
                // ones, positions 30 to 33 are announced and the list scrolls to 33.
                int startIndex = messages.size();
                messages.addAll(newMessages);

                if (messageAdapter != null) {
                    messageAdapter.notifyItemRangeInserted(startIndex, newMessages.size());
                    messageList.scrollToPosition(messages.size() - 1);
                } else {
                    messageAdapter = new NativeAdAdapter(messages, nickname, (int)AppUtils.scaleByDensity(16, context));
                    messageAdapter.setOnRetryListener(new NativeAdAdapter.RetryListener() {
                        @Override
                        public void onRetry(String message, int row, String msgGuid) {
                            sendReplyWithText(message, msgGuid);
                        }
                    });
                    messageList.setAdapter(messageAdapter);
                }
            }

            // A blocked marker in the new batch switches the screen to the blocked layout at once.
            if (blockedFlag == 1) {
                replyLayout.setVisibility(View.GONE);
                blockMenuItem.setVisible(false);
                reportMenuItem.setVisible(false);
                unblockLayout.setVisibility(View.VISIBLE);
            } else {
                replyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts a read receipt for one pushed message to friendMessageReadUrl. Its own threadId field
     * hides the activity's, so the thread captured at construction is what gets sent. A failure
     * only cancels the task, and onCancelled clears receiptTask.
     */
    public class MessageReceiptTask extends AsyncTask<Void, Void, Boolean> {

        long msgId, senderId, threadId;
        String receiverId = "";
        String receiptResponse = "";

        public MessageReceiptTask(long msgId, long senderId, String receiverId, long threadId) {
            this.msgId = msgId;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.threadId = threadId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                String query = null;

                final Uri.Builder parameters = new Uri.Builder()
                        .appendQueryParameter("sender", "" + senderId)
                        .appendQueryParameter("receiver", receiverId)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("msgid", "" + msgId)
                        .appendQueryParameter("msgthread", "" + threadId)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                query = parameters.build().getEncodedQuery();

                urlConnection = (HttpURLConnection) new URL(AppConfig.friendMessageReadUrl).openConnection();

                urlConnection.setConnectTimeout(22000);
                urlConnection.setReadTimeout(22000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                receiptResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException urlException) {
                cancel(true);
            } catch (SocketTimeoutException socketException) {
                cancel(true);
            } catch (IOException ioException) {
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Always returns true; on a failure, cancel(true) routes the task to onCancelled, so
            // onPostExecute does not run.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean postSuccess) {
            // Clearing the field lets onDestroy skip a finished task; the status parsed below
            // triggers nothing further.
            receiptTask = null;

            try {
                JSONObject json = new JSONObject(receiptResponse);

                if (json.getString("status").equals("ok")) {

                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onCancelled() {
            receiptTask = null;
        }
    }

    /**
     * Sends replyMessage as a text message tagged with the row's GUID. On status ok, threadId and
     * lastMessageId are updated from the reply, and the row found by tempguid gets status 1. Any
     * other status sets the row to 3, as does a network failure through onCancelled. A reply that
     * is not JSON or lacks a field also sets the row to 3.
     */
    public class SendMessageTask extends AsyncTask<Void, Void, Boolean> {

        String guid = "";

        public SendMessageTask(String guid) {
            // The GUID is the key the adapter uses to find the row this send belongs to.
            this.guid = guid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                String query = null;

                final Uri.Builder parameters = new Uri.Builder()
                        .appendQueryParameter("nickname", AppConfig.userNickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("receiver", "" + userId)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("rtext", replyMessage)
                        .appendQueryParameter("msgguid", guid)
                        .appendQueryParameter("msgtype", "1")
                        .appendQueryParameter("msgthread", "" + threadId)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);

                query = parameters.build().getEncodedQuery();

                urlConnection = (HttpURLConnection) new URL(AppConfig.friendNewMessageUrl).openConnection();

                urlConnection.setConnectTimeout(22000);
                urlConnection.setReadTimeout(22000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                lastResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException urlException) {
                cancel(true);
            } catch (SocketTimeoutException socketException) {
                cancel(true);
            } catch (IOException ioException) {
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean postSuccess) {
            sendMessageTask = null;

            try {
                JSONObject json = new JSONObject(lastResponse);

                // The server echoes the GUID as tempguid; the row matching it is marked 1.
                if (json.getString("status").equals("ok")) {
                    if (threadId == 0L) {
                        threadId = json.getLong("thread");
                    }

                    long msgId = json.getLong("msgid");

                    if (msgId > lastMessageId) {
                        lastMessageId = msgId;
                    }

                    String returnedGuid = json.getString("tempguid");

                    if (messageAdapter != null) {
                        messageAdapter.updateStatus(returnedGuid, 1);
                    }
                } else {
                    if (messageAdapter != null) {
                        messageAdapter.updateStatus(guid, 3);
                    }
                }
            } catch (Exception ex) {
                if (messageAdapter != null) {
                    messageAdapter.updateStatus(guid, 3);
                }
            }
        }

        @Override
        protected void onCancelled() {
            sendMessageTask = null;

            if (messageAdapter != null) {
                messageAdapter.updateStatus(guid, 3);
            }
        }
    }

    /**
     * Uploads the reply as a multipart post to wallNewPostUrl, with the file at photoPath as
     * rphoto when one is attached. The last line of the response decides the outcome: post_ok
     * finishes the screen with RESULT_OK, bad_words shows the prohibited-words dialog, and
     * anything else is shown as a toast.
     */
    public class PostReplyTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                MultipartRequest multipart = new MultipartRequest(AppConfig.wallNewPostUrl, "UTF-8", AppConfig.teamCode);

                multipart.addFormField("nickname", AppConfig.userNickname);
                multipart.addFormField("uid", AppConfig.userId);
                multipart.addFormField("uname", AppConfig.userName);
                multipart.addFormField("utoken", AppConfig.sessionToken);

                // An empty reply is sent as the literal text "null", so the field always has a
                // value when only a photo is posted.
                if (replyMessage.equals("")) {
                    multipart.addFormField("rtext", "null");
                } else {
                    multipart.addFormField("rtext", replyMessage);
                }

                multipart.addFormField("parentid", parentId);
                multipart.addFormField("key", AppConfig.apiKey);
                multipart.addFormField("os", "android");
                multipart.addFormField("deviceid", AppConfig.hashedDeviceId);
                multipart.addFormField("empty", "0");

                if (!photoPath.equals("")) {
                    File image = new File(photoPath);
                    multipart.addFilePart("rphoto", image);
                }

                List<String> response = multipart.finish();

                System.out.println("SERVER REPLIED:");

                // Only the last line of the response is kept in lastResponse, and onPostExecute
                // compares that line.
                for (String chunk : response) {
                    lastResponse = chunk;
                    System.out.println(chunk);
                }
            } catch (MalformedURLException urlException) {
                cancel(true);
            } catch (SocketTimeoutException socketException) {
                cancel(true);
            } catch (IOException ioException) {
                cancel(true);
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean postSuccess) {
            postReplyTask = null;

            if (lastResponse.equals("post_ok")) {

                if (AppConfig.viewMode.equals("1")) {
                    AppUtils.showShortToast("Thank you for sharing your thoughts!", appContext);
                }

                if (replyText != null) {
                    replyText.clearFocus();

                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
                    }
                }

                // A successful post finishes the screen with RESULT_OK, so the calling screen can
                // tell a post from a discard.
                photoPath = "";
                setResult(RESULT_OK);
                finish();
            } else {
                if (lastResponse.contains("bad_words")) {
                    // With "bad_words|list", the words after the first pipe are appended to the
                    // English message. Without a pipe, the message follows languageCode: English
                    // for "en" and the Greek resource for any other code.
                    if (lastResponse.contains("|")) {
                        String[] separatedOutput = lastResponse.split("[|]");

                        if (separatedOutput.length > 1) {
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en) + " Prohibited words found: " + separatedOutput[1], appContext, false);
                        } else {
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), appContext, false);
                        }

                    } else {
                        if (AppConfig.languageCode.equals("en")) {
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_en), appContext, false);
                        } else {
                            AppUtils.showAlertDialog(getString(R.string.bad_wallwords_gr), appContext, false);
                        }
                    }
                } else {
                    AppUtils.showShortToast(lastResponse, appContext);
                }
            }
        }

        @Override
        protected void onCancelled() {
            postReplyTask = null;
            // The application context is used because this toast may appear while the activity is
            // finishing.
            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }
    }
}
