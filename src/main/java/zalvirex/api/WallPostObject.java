/*
 * Shows one wall post inside a LinearLayout built from an inflated layout: post text, a status
 * line, a photo, a link button and a container for a link preview card. The constructor inflates
 * and hides the optional views, then setPost binds one post, restyling and resetting each view so
 * the same instance can be reused for another post. parseLinks turns the text into a
 * SpannableString whose clickable spans open URLs, run a tag lookup, open user profiles or start
 * an e-mail. Tapping a tag span starts HashtagInfoTask, which either launches a tag link or passes
 * the query to the static hashtagListener. Much of the behaviour reads global flags and caches in
 * AppConfig.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the values of the most recent setPost call. Listeners created during a bind mostly capture
 * that call's parameters, but those reading WallPostObject.this fields (postId, postDate) see
 * whatever post is bound when they run.
 */
public class WallPostObject extends LinearLayout {

    /**
     * Both views come from the inflated layout. textView shows the styled post text and infoView
     * the upload status line.
     */
    TextView textView, infoView;
    Context context;
    ImageView imageView;
    Button linkButton;

    /**
     * Overwritten on every setPost. Inside setPost the parameters of the same names shadow these
     * fields, so only the explicit WallPostObject.this reads of postId and postDate use them.
     */
    String postId = "";
    String postDate = "";
    String userId = "";
    String photoPath = "";
    String useServerPhoto = "";
    String photoUrl = "";
    String linkUrl = "";
    String linkText = "";
    String postType = "";

    /**
     * Kept across binds: setPost only replaces it when linkType is one of "0" to "7", so any other
     * code reuses the icon from an earlier bind, or null if none was ever loaded.
     */
    Drawable linkIcon = null;

    /**
     * Set from setPost. The photo branch uses the parameter of the same name, not this field.
     */
    boolean fullWidth = false;

    /**
     * Taken in the constructor, before any bind can swap in the fixed 400x400 params, so a later
     * normal-width bind can restore the layout's own size and scale type.
     */
    ViewGroup.LayoutParams defaultImageParams;
    ImageView.ScaleType defaultScaleType;

    /**
     * Static, so one listener is shared by every instance and every HashtagInfoTask; setting it
     * through any instance replaces it for all of them.
     */
    public static WallPostObject.HashtagListener hashtagListener;

    /**
     * Holds at most one preview card; setPost clears it at the start of each bind.
     */
    LinearLayout extraView;

    /**
     * Delegates with null attributes, so the same inflation and setup run for code-built and
     * XML-built views.
     */
    public WallPostObject(Context context) {
        this(context, null);
    }

    /**
     * Must run before setPost, which relies on every child view having been found here.
     */
    public WallPostObject(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Inflating with attachToRoot true makes the layout's children direct children of this
        // LinearLayout, which is why findViewById on this view finds them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wallpostobject, this, true);

        textView = (TextView) findViewById(R.id.wposttext);
        infoView = (TextView) findViewById(R.id.extrapostinfo);
        imageView = (ImageView) findViewById(R.id.wpostimage);
        linkButton = (Button) findViewById(R.id.wpostvideo);
        extraView = (LinearLayout) findViewById(R.id.extraview);

        // Optional views start hidden; setPost shows only those that the bound post needs.
        imageView.setVisibility(GONE);
        linkButton.setVisibility(GONE);
        infoView.setVisibility(GONE);
        extraView.setVisibility(GONE);

        // These are the layout's own values for the image; the non-full-width photo path restores
        // them.
        defaultImageParams = imageView.getLayoutParams();
        defaultScaleType = imageView.getScaleType();
    }

    /**
     * Binds one post, in this order: text style, text spans and link preview, long-press menus,
     * then photo and link button. Every flag is a string compared with equals, so a null argument
     * throws at its first check. The surrounding catch only logs, so the views after that point
     * keep their state from the previous bind. For example, a null highlighted fails at the first
     * check and nothing at all is updated.
     */
    public void setPost(final boolean fullWidth, final String postId, final String userId, final String photoPath, final String postType, final String useServerPhoto,
                        final String photoUrl, final String linkUrl, final String linkText, final String linkType,final String uploadStatus, final String postDate, final String uid, final String username,
                        final String mentions, String highlighted, String uploadText) {

        // The fields are written before any async work starts, so the preview callback can compare
        // its captured postId with the post this view currently shows.
        this.fullWidth = fullWidth;
        this.postId = postId;
        this.userId = userId;
        this.photoPath = photoPath;
        this.postType = postType;
        this.useServerPhoto = useServerPhoto;
        this.photoUrl = photoUrl;
        this.linkUrl = linkUrl;
        this.linkText = linkText;
        this.postDate = postDate;

        // The first matching case wins. A post with highlighted "1" by "admin" gets size 11, not
        // the admin size 13. A postType "1" post by a normal user gets gray 12sp italic text.
        try {
            if (highlighted.equals("1")) {
                textView.setTextSize(11);
                textView.setTextColor(Color.DKGRAY);
                textView.setTypeface(null, Typeface.ITALIC);
            } else if (userId.equals("admin")) {
                textView.setTextSize(13);
                textView.setTextColor(Color.DKGRAY);
                textView.setTypeface(null, Typeface.ITALIC);
            } else if (postType.equals("1")) {
                textView.setTextSize(12);
                textView.setTextColor(Color.GRAY);
                textView.setTypeface(null, Typeface.ITALIC);
            } else {
                textView.setTextSize(13);
                textView.setTextColor(Color.DKGRAY);
                textView.setTypeface(null, Typeface.NORMAL);
            }

            // Night mode overrides only the color. Size and typeface stay from the case chosen
            // above.
            if (AppConfig.nightMode) {
                textView.setTextColor(Color.WHITE);
            }

            // Clears any card from a previous bind before this post decides whether it has one.
            extraView.removeAllViews();
            extraView.setVisibility(GONE);

            // photoPath holds the text shown in textView. An empty value hides textView and skips
            // link parsing and the preview.
            if (photoPath.length() > 0) {

                // The result carries the spannable text plus the last URL found and whether any
                // URL was linked.
                StyledText linkData = parseLinks(photoPath, mentions);
                textView.setText(linkData.text);

                // Without LinkMovementMethod, the ClickableSpans set by parseLinks would draw but
                // never get taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setVisibility(VISIBLE);

                // The link preview card is handled only when showNotifications is on. When it is
                // off, extraView stays cleared and hidden.
                if (AppConfig.showNotifications) {
                    if (linkData.highlighted && !linkData.label.equals("")) {
                        final String url = linkData.label;

                        // With no cache map loaded, nothing is shown or fetched, and extraView
                        // stays hidden from the clear above.
                        if (AppConfig.requestParams != null) {
                            // The cache is keyed by postId, not by URL. Each value is a JSON
                            // string with "title", "image" and "site" keys, as written by the
                            // fetch path below.
                            if (AppConfig.requestParams.containsKey(postId)) {
                                try {
                                    String oJsonString = AppConfig.requestParams.get(postId);
                                    JSONObject oJsonObject = new JSONObject(oJsonString);

                                    // getString throws JSONException when a key is missing. The
                                    // empty catch then leaves the card hidden for this post.
                                    String title = oJsonObject.getString("title");
                                    String image = oJsonObject.getString("image");
                                    String site = oJsonObject.getString("site");

                                    // The card is built from the cached values and the URL found
                                    // in this post's text.
                                    OGItemView ogItemView = new OGItemView(context);
                                    ogItemView.bind(title, site, image, url);

                                    if (extraView.getChildCount() > 0) {
                                        extraView.removeAllViews();
                                    }

                                    extraView.addView(ogItemView);
                                    extraView.setVisibility(VISIBLE);

                                } catch (JSONException e) {

                                }

                            } else {
                                // On a cache miss the preview is fetched asynchronously. The card
                                // is added only if this view still shows the same post when the
                                // result arrives. The result is then cached and written to the
                                // cache file.
                                LinkPreviewTask linkPreviewTask = new LinkPreviewTask();
                                linkPreviewTask.setListener(new LinkPreviewTask.ResultListener() {
                                    @Override
                                    public void onResult(ShareData result) {
                                        // A null result stores nothing, so the next bind of this
                                        // post fetches again.
                                        if (result != null) {
                                            try {
                                                OGItemView ogItemView = new OGItemView(context);
                                                ogItemView.bind(result.title, result.site, result.image, url);

                                                // The captured postId is compared with the field.
                                                // Example: the view was rebound from post 10 to post
                                                // 11 before the fetch for 10 finished. The card is
                                                // not added, but post 10's result is still cached
                                                // for its next bind.
                                                if (postId.equals(WallPostObject.this.postId)) {
                                                    if (extraView.getChildCount() > 0) {
                                                        extraView.removeAllViews();
                                                    }

                                                    extraView.addView(ogItemView);
                                                    extraView.setVisibility(VISIBLE);
                                                }

                                                // The cache is written only after the card was
                                                // built. If building the view throws, the fetch
                                                // repeats on the next bind.
                                                AppConfig.requestParams.put(postId, result.toJson());
                                                // The whole map is saved to the cache file after
                                                // each new entry.
                                                AppUtils.saveHashMap(AppConfig.requestParams, context, AppConfig.ographLinksCacheFile);

                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                });

                                // Runs the fetch on the URL taken from the text, not on the
                                // linkUrl parameter.
                                linkPreviewTask.execute(linkData.label);
                            }
                        }
                    } else {
                        // No URL in the text, so any card is removed and the area hidden.
                        if (extraView.getChildCount() > 0) {
                            extraView.removeAllViews();
                        }

                        extraView.setVisibility(GONE);
                    }
                }
            } else {
                // Clearing the text also makes getPostText return "" and makes the menus' copy
                // item do nothing.
                textView.setText("");
                textView.setVisibility(GONE);
            }

            // Admin posts get a shorter menu with no title and no profile item. Everyone else gets
            // a titled menu with view-user, likes, copy and close.
            if (!userId.equals("admin")) {
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Reset on every long press here, as on photo taps and in HashtagInfoTask
                        // before a tag link launches.
                        AppConfig.enableFeatureCl = false;

                        // The two branches differ only in the dialog theme. The item handling is
                        // the same.
                        if (AppConfig.nightMode) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                            // The title uses the userId and username captured at bind time.
                            builder.setTitle("Post by " + userId + " (" + username + ")");
                            // Item positions: 0 opens the profile, 1 opens likes and dislikes, 2
                            // copies the text, 3 closes.
                            builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == 2) {
                                        // Copies the text as shown at tap time, with spans dropped
                                        // by toString.
                                        if (textView.getText().toString().length() > 0) {
                                            AppUtils.copyToClipboard(context, textView.getText().toString(), "Text copied to clipboard");
                                        }
                                    }

                                    if (which == 0) {
                                        // Both network items check connectivity first and show a
                                        // short toast instead of starting the activity when
                                        // offline.
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            Intent intent = new Intent(context, ViewUser.class);
                                            intent.putExtra("uid", uid);
                                            intent.putExtra("uname", username);
                                            intent.putExtra("nname", userId);
                                            context.startActivity(intent);
                                        } else {
                                            AppUtils.showShortToast("Cannot view user in offline mode", context);
                                        }
                                    }

                                    if (which == 1) {
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            Intent intent = new Intent(context, ViewLikesNoLikes.class);
                                            // postId is the value captured at bind, while pdate
                                            // reads the field and ptext reads the view at tap
                                            // time.
                                            intent.putExtra("postid", postId);
                                            intent.putExtra("ltype", 1);
                                            intent.putExtra("pdate", WallPostObject.this.postDate);
                                            intent.putExtra("puser", userId);
                                            intent.putExtra("puname", username);
                                            intent.putExtra("ptext", textView.getText().toString());
                                            context.startActivity(intent);
                                        } else {
                                            AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                        }
                                    }

                                    // A list dialog closes itself when an item is picked. Item 3
                                    // only closes it, with no other action.
                                    if (which == 3) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.create().show();

                        } else {
                            // Same menu and handling as the night-mode branch, with the default
                            // dialog theme.
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle("Post by " + userId + " (" + username + ")");
                            builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == 2) {
                                        if (textView.getText().toString().length() > 0) {
                                            AppUtils.copyToClipboard(context, textView.getText().toString(), "Text copied to clipboard");
                                        }
                                    }

                                    if (which == 0) {
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            Intent intent = new Intent(context, ViewUser.class);
                                            intent.putExtra("uid", uid);
                                            intent.putExtra("uname", username);
                                            intent.putExtra("nname", userId);
                                            context.startActivity(intent);
                                        } else {
                                            AppUtils.showShortToast("Cannot view user in offline mode", context);
                                        }
                                    }

                                    if (which == 1) {
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            Intent intent = new Intent(context, ViewLikesNoLikes.class);
                                            intent.putExtra("postid", postId);
                                            intent.putExtra("ltype", 1);
                                            intent.putExtra("pdate", WallPostObject.this.postDate);
                                            intent.putExtra("puser", userId);
                                            intent.putExtra("puname", username);
                                            intent.putExtra("ptext", textView.getText().toString());
                                            context.startActivity(intent);
                                        } else {
                                            AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                        }
                                    }

                                    if (which == 3) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.create().show();
                        }

                        return true;
                    }
                });
            } else {
                // Admin posts: item 0 opens likes and dislikes, 1 copies the text, 2 closes. There
                // is no title and no profile item.
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AppConfig.enableFeatureCl = false;

                        // Night mode only changes the dialog theme. The items are handled the same
                        // in both branches.
                        if (AppConfig.nightMode) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                            builder.setItems(R.array.walltextoptionsadmin_en, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == 1) {
                                        if (textView.getText().toString().length() > 0) {
                                            AppUtils.copyToClipboard(context, textView.getText().toString(), "Text copied to clipboard");
                                        }
                                    }

                                    if (which == 0) {
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            // Same extras as the likes item in the non-admin menu,
                                            // with ltype 1.
                                            Intent intent = new Intent(context, ViewLikesNoLikes.class);
                                            intent.putExtra("postid", postId);
                                            intent.putExtra("ltype", 1);
                                            intent.putExtra("pdate", WallPostObject.this.postDate);
                                            intent.putExtra("puser", userId);
                                            intent.putExtra("puname", username);
                                            intent.putExtra("ptext", textView.getText().toString());
                                            context.startActivity(intent);
                                        } else {
                                            AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                        }
                                    }

                                    if (which == 2) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.create().show();

                        } else {
                            // Default theme. Handling matches the night-mode admin branch.
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setItems(R.array.walltextoptionsadmin_en, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == 1) {
                                        if (textView.getText().toString().length() > 0) {
                                            AppUtils.copyToClipboard(context, textView.getText().toString(), "Text copied to clipboard");
                                        }
                                    }

                                    if (which == 0) {
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            Intent intent = new Intent(context, ViewLikesNoLikes.class);
                                            intent.putExtra("postid", postId);
                                            intent.putExtra("ltype", 1);
                                            intent.putExtra("pdate", WallPostObject.this.postDate);
                                            intent.putExtra("puser", userId);
                                            intent.putExtra("puname", username);
                                            intent.putExtra("ptext", textView.getText().toString());
                                            context.startActivity(intent);
                                        } else {
                                            AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                        }
                                    }

                                    if (which == 2) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.create().show();
                        }

                        return true;
                    }
                });
            }

            //reset image and link views
            infoView.setVisibility(GONE);
            // Hides the photo and clears its image, so a reused view does not show the previous
            // post's photo while a new one loads or when this post has none.
            imageView.setVisibility(GONE);
            imageView.setImageResource(0);
            linkButton.setVisibility(GONE);

            // Only postType "0" posts get photo and link button handling. Other types keep these
            // views hidden from the reset above.
            if (postType.equals("0")) {
                // A non-empty photoUrl marks a post with a photo. uploadStatus then picks which of
                // the blocks below runs.
                if (photoUrl.length() > 0) {

                    //photo not shown yet: show the status text with an icon
                    if (uploadStatus.equals("-5")) {
                        infoView.setText(uploadText);

                        if (AppConfig.nightMode) {
                            // The gray is set only in night mode. In day mode infoView keeps the
                            // color it already has.
                            infoView.setTextColor(Color.GRAY);
                        }

                        infoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp), null, null, null);
                        infoView.setVisibility(VISIBLE);
                    }

                    if (uploadStatus.equals("-4")) {
                        infoView.setText(uploadText);

                        if (AppConfig.nightMode) {
                            infoView.setTextColor(Color.GRAY);
                        }

                        infoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp), null, null, null);
                        infoView.setVisibility(VISIBLE);
                    }

                    if (uploadStatus.equals("-3")) {
                        infoView.setText(uploadText);

                        if (AppConfig.nightMode) {
                            infoView.setTextColor(Color.GRAY);
                        }

                        infoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp), null, null, null);
                        infoView.setVisibility(VISIBLE);
                    }

                    if (uploadStatus.equals("-2")) {
                        infoView.setText(uploadText);

                        if (AppConfig.nightMode) {
                            infoView.setTextColor(Color.GRAY);
                        }

                        infoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp), null, null, null);
                        infoView.setVisibility(VISIBLE);
                    }

                    if (uploadStatus.equals("0")) {
                        infoView.setText(uploadText);

                        if (AppConfig.nightMode) {
                            infoView.setTextColor(Color.GRAY);
                        }

                        infoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pending_24dp), null, null, null);
                        infoView.setVisibility(VISIBLE);
                    }

                    // Same layout as the other status blocks, but with the pendingtime icon.
                    if (uploadStatus.equals("-10")) {
                        infoView.setText(uploadText);

                        if (AppConfig.nightMode) {
                            infoView.setTextColor(Color.GRAY);
                        }

                        infoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_photo_pendingtime_24dp), null, null, null);
                        infoView.setVisibility(VISIBLE);
                    }

                    // Only this status loads and shows the image.
                    if (uploadStatus.equals("1")) {
                        if (imageView != null) {
                            String fullPhotoUrl;

                            // With useServerPhoto "1" the photo comes from the server endpoint by
                            // post id. For post 42 the URL ends in "&id=42&tc=" plus the team
                            // code. Otherwise photoUrl is used as given.
                            if (useServerPhoto.equals("1")) {
                                fullPhotoUrl = AppConfig.baseUrl + "mobile_json_wall_posts_getphoto.aspx?key=" + AppConfig.apiKey + "&id=" + postId + "&tc=" + AppConfig.teamCode;
                            } else {
                                fullPhotoUrl = photoUrl;
                            }

                            // Full-width mode forces a fixed 400x400 pixel box anchored at the
                            // top-left. The other branch restores the layout's own size and
                            // scale type.
                            if (fullWidth) {

                                //set fixed size
                                try {
                                    // LayoutParams here resolves to LinearLayout.LayoutParams
                                    // because this class extends LinearLayout. The sizes are
                                    // pixels, not dp.
                                    LayoutParams params = new LayoutParams(400, 400);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                                    imageView.setLayoutParams(params);
                                } catch (Exception e) {

                                }

                                // Glide shows the nophoto drawable until the image arrives, then
                                // draws the loaded image into imageView.
                                Glide.with(context).load(fullPhotoUrl)
                                        .apply(new RequestOptions()
                                                .placeholder(R.drawable.nophoto))
                                        .into(imageView);

                            } else {
                                // Restores the values captured in the constructor, undoing a
                                // full-width bind that used this view earlier.
                                imageView.setScaleType(defaultScaleType);
                                imageView.setLayoutParams(defaultImageParams);
                                Glide.with(context).load(fullPhotoUrl)
                                        .apply(new RequestOptions()
                                                .placeholder(R.drawable.nophoto))
                                        .into(imageView);
                            }

                            imageView.setVisibility(VISIBLE);

                            // A final copy so the listeners below can use the URL chosen above.
                            final String url = fullPhotoUrl;

                            // A tap opens the full photo, passing both the resolved URL and the
                            // raw photoUrl.
                            imageView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    AppConfig.enableFeatureCl = false;
                                    final View parent = view;

                                    Intent intent = new Intent(parent.getContext(), WallFullPhoto.class);
                                    intent.putExtra("imgurl", url);
                                    intent.putExtra("imgfile", photoUrl);
                                    parent.getContext().startActivity(intent);
                                }
                            });

                            // Admin photos open on tap but have no long-press menu. A recycled
                            // view has the long-press listener from an earlier non-admin post
                            // cleared.
                            if (!userId.equals("admin")) {
                                // Image menu positions: 0 opens the full photo, 1 the profile, 2
                                // likes and dislikes (also passing the image URL), 3 closes. Only
                                // items 1 and 2 check the network.
                                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        AppConfig.enableFeatureCl = false;

                                        if (AppConfig.nightMode) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                                            builder.setTitle("Post by " + userId + " (" + username + ")");
                                            builder.setItems(R.array.wallimgoptions_en, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    if (which == 0) {
                                                        Intent intent = new Intent(context, WallFullPhoto.class);
                                                        intent.putExtra("imgurl", url);
                                                        intent.putExtra("imgfile", photoUrl);
                                                        context.startActivity(intent);
                                                    }

                                                    if (which == 1) {
                                                        if (AppUtils.isNetworkAvailable(context)) {
                                                            Intent intent = new Intent(context, ViewUser.class);
                                                            intent.putExtra("uid", uid);
                                                            intent.putExtra("uname", username);
                                                            intent.putExtra("nname", userId);
                                                            context.startActivity(intent);
                                                        } else {
                                                            AppUtils.showShortToast("Cannot view user in offline mode", context);
                                                        }
                                                    }

                                                    if (which == 2) {
                                                        if (AppUtils.isNetworkAvailable(context)) {
                                                            Intent intent = new Intent(context, ViewLikesNoLikes.class);
                                                            intent.putExtra("postid", postId);
                                                            intent.putExtra("ltype", 1);
                                                            // Unlike the text menu, this likes request also
                                                            // passes the photo URL.
                                                            intent.putExtra("imgurl", url);
                                                            intent.putExtra("pdate", WallPostObject.this.postDate);
                                                            intent.putExtra("puser", userId);
                                                            intent.putExtra("puname", username);
                                                            intent.putExtra("ptext", textView.getText().toString());
                                                            context.startActivity(intent);
                                                        } else {
                                                            AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                                        }
                                                    }

                                                    if (which == 3) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                            builder.create().show();

                                        } else {
                                            // Same image menu handled with the default dialog
                                            // theme.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                            builder.setTitle("Post by " + userId + " (" + username + ")");
                                            builder.setItems(R.array.wallimgoptions_en, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    if (which == 0) {
                                                        Intent intent = new Intent(context, WallFullPhoto.class);
                                                        intent.putExtra("imgurl", url);
                                                        intent.putExtra("imgfile", photoUrl);
                                                        context.startActivity(intent);
                                                    }

                                                    if (which == 1) {
                                                        if (AppUtils.isNetworkAvailable(context)) {
                                                            Intent intent = new Intent(context, ViewUser.class);
                                                            intent.putExtra("uid", uid);
                                                            intent.putExtra("uname", username);
                                                            intent.putExtra("nname", userId);
                                                            context.startActivity(intent);
                                                        } else {
                                                            AppUtils.showShortToast("Cannot view user in offline mode", context);
                                                        }
                                                    }

                                                    if (which == 2) {
                                                        if (AppUtils.isNetworkAvailable(context)) {
                                                            Intent intent = new Intent(context, ViewLikesNoLikes.class);
                                                            intent.putExtra("postid", postId);
                                                            intent.putExtra("ltype", 1);
                                                            intent.putExtra("imgurl", url);
                                                            intent.putExtra("pdate", WallPostObject.this.postDate);
                                                            intent.putExtra("puser", userId);
                                                            intent.putExtra("puname", username);
                                                            intent.putExtra("ptext", textView.getText().toString());
                                                            context.startActivity(intent);
                                                        } else {
                                                            AppUtils.showShortToast("Cannot view likes/dislikes in offline mode", context);
                                                        }
                                                    }

                                                    if (which == 3) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                        }

                                        return true;
                                    }
                                });
                            } else {
                                // setOnLongClickListener marks a view long-clickable even when
                                // given null, so long-clicking is switched off explicitly
                                // afterwards.
                                imageView.setOnLongClickListener(null);
                                imageView.setLongClickable(false);
                            }
                        }
                    }
                }

                //link button
                if (linkUrl.length() > 0) {

                    // linkType picks the button icon. "0" and "1" share the link icon. The codes
                    // are checked one after another and at most one matches.
                    if (linkType.equals("0")) {
                        try {
                            // OutOfMemoryError is an Error, not an Exception, so it needs its own
                            // catch. On either failure linkIcon keeps its earlier value.
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }

                    if (linkType.equals("1")) {
                        try {
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }

                    if (linkType.equals("2")) {
                        try {
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_mail_outline_black_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }

                    if (linkType.equals("3")) {
                        try {
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_photo_fullblack_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }

                    if (linkType.equals("4")) {
                        try {
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }


                    if (linkType.equals("5")) {
                        try {
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }

                    if (linkType.equals("6")) {
                        try {
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_place_black_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }

                    if (linkType.equals("7")) {
                        try {
                            linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_18dp);
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {

                        }
                    }

                    // Night mode uses the dark button background with white text and tints the
                    // icon. Day mode sets the white background with black text and leaves the icon
                    // as loaded.
                    if (AppConfig.nightMode) {
                        linkButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                        linkButton.setTextColor(Color.WHITE);
                        if (linkIcon != null) {
                            // The drawable is mutated first, so the tint does not reach other
                            // users of the same resource.
                            linkIcon = linkIcon.mutate();
                            linkIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        }
                    } else {
                        linkButton.setBackgroundResource(R.drawable.buttonnewwhite);
                        linkButton.setTextColor(Color.BLACK);
                    }

                    // The button text comes straight from linkText. An empty value still shows the
                    // button, just with no label.
                    linkButton.setVisibility(VISIBLE);
                    linkButton.setText(linkText);

                    // With no icon, the button keeps any compound drawable set during an earlier
                    // bind.
                    if (linkIcon != null) {
                        linkButton.setCompoundDrawablesWithIntrinsicBounds(linkIcon, null, null, null);
                    }

                    // The listener re-checks the URL and asks the package manager for a handler,
                    // so a URL no installed app can open does nothing instead of throwing.
                    linkButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (linkUrl.length() > 0) {
                                Uri uri = Uri.parse(linkUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });

                }
            }

        } catch (Exception e) {
            // Any failure above ends the bind early and is only logged with the "jh" tag.
            Log.d("jh", e.toString());
        }
    }

    /**
     * Returns the text currently shown, with spans dropped. It is "" after a bind with empty text.
     */
    public String getPostText() {
        return textView.getText().toString();
    }

    /**
     * Looks up tag information for a tapped tag on a worker thread, then on the main thread either
     * starts TagLinkLauncher or hands the raw tag to hashtagListener. Each instance runs once, as
     * AsyncTask allows.
     */
    public static class HashtagInfoTask extends AsyncTask<Void, Void, Void> {
        String requestUrl = "";
        String tagQuery = "";

        /**
         * Each tag field is overwritten per array entry, so after the loop they hold the last
         * entry's values.
         */
        JSONArray infoTags = null;
        String btype = "", tagId = "", tagText = "", htag = "";

        /**
         * 0 means no error, 1 an exception during the request, 2 no network or a null response.
         */
        private int errorState = 0;
        /**
         * A weak reference, so the running task does not keep the context alive. get() can return
         * null once that context has been collected.
         */
        private WeakReference<Context> contextRef;

        public HashtagInfoTask(Context context, String requestUrl, String query) {
            this.requestUrl = requestUrl;
            this.tagQuery = query;
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread. The network request must not run on the main
            // thread.
            return fetchTags(params);
        }

        protected Void fetchTags(Void... params) {
            ApiClient apiClient = new ApiClient();
            JSONObject requestResponse = null;


            try {
                this.errorState = 0;

                // When offline, no request is made and errorState becomes 2.
                if (AppUtils.isNetworkAvailable(contextRef.get())) {
                    requestResponse = apiClient.requestUserData(requestUrl, AppConfig.teamCode);

                    if (requestResponse == null) {
                        errorState = 2;
                    }
                } else {
                    requestResponse = null;
                    errorState = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());

                errorState = 1;
            }

            // On any failure the tag fields stay empty, so deliverResult falls back to the
            // listener and shows an error toast too.
            if (requestResponse == null) {
                return null;
            }

            try {

                //get tags
                infoTags = requestResponse.getJSONArray("infotags");

                // Only the last element survives. With two entries, tagId ends up as the second
                // entry's "id".
                for (int n = 0; n < infoTags.length(); n++) {
                    JSONObject object = infoTags.getJSONObject(n);

                    btype = object.getString("btype");
                    tagId = object.getString("id");
                    tagText = object.getString("t");
                    htag = object.getString("htag");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * An empty tagId, whether from an error or an empty array, passes the original tag text
         * such as "#food" to hashtagListener when one is set.
         */
        protected void deliverResult(Void result) {

            if (tagId.length() > 0) {
                AppConfig.enableFeatureCi = true;
                AppConfig.enableFeatureCl = false;

                // The launcher is started through its constructor with the last entry's values. No
                // reference to it is kept.
                new TagLinkLauncher(contextRef.get(), tagId, tagText, btype, htag);
            } else {
                if (hashtagListener != null) {
                    hashtagListener.onHashtagClick(tagQuery);
                }
            }

            // The error toasts show in addition to the listener call chosen above, not instead of
            // it.
            if (errorState == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", contextRef.get());
            }

            if (errorState == 2) {
                AppUtils.showShortToast("Error retrieving bot data. Check your internet connection and click refresh to try again", contextRef.get());
            }
        }

        //extends async task class
        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask calls this on the main thread, so the UI work in deliverResult is done
            // there.
            deliverResult(result);
        }
    }

    /**
     * Opens an e-mail app for an address found by parseLinks. A chooser is shown, and failures are
     * ignored.
     */
    private static class EmailSpan extends ClickableSpan {
        String email;

        public EmailSpan(String email) {
            this.email = email;
        }

        @Override
        public void onClick(View v) {

            try {
                // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle e-mail.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The address follows the "mailto:" prefix directly.
                intent.setData(Uri.parse("mailto:" + email));

                v.getContext().startActivity(Intent.createChooser(intent, "Email to: " + email));
            } catch (Exception e) {

            }

        }

        /**
         * Called when the span is drawn, so the night-mode color applies on the next redraw after
         * the flag changes.
         */
        @Override
        public void updateDrawState(TextPaint ds) {

            if (AppConfig.nightMode) {
                ds.setColor(AppConfig.lightTextColor);
            } else {
                ds.setColor(AppConfig.primaryColor);
            }

            ds.setUnderlineText(false);
        }
    }

    /**
     * Stores the matched tag including its "#". A tap starts a HashtagInfoTask for it.
     */
    private static class HashtagSpan extends ClickableSpan {
        String tag;

        public HashtagSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            if (AppConfig.nightMode) {
                ds.setColor(AppConfig.lightTextColor);
            } else {
                ds.setColor(AppConfig.primaryColor);
            }

            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View v) {
            String finalQuery;

            try {
                // URL-encoding turns "#food" into "%23food", so the "#" is not read as a URL
                // fragment marker.
                finalQuery = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode="
                        + AppConfig.versionCode + "&btag=" + URLEncoder.encode(tag, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Fallback that appends the tag unencoded if UTF-8 encoding is rejected.
                finalQuery = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode="
                        + AppConfig.versionCode + "&btag=" + tag;
                e.printStackTrace();
            }

            // The view's context is passed in and held only weakly by the task.
            new HashtagInfoTask(v.getContext(), finalQuery, tag).execute();
        }
    }

    /**
     * Asks for confirmation before opening the URL with ACTION_VIEW. The dialog cannot be
     * cancelled, so only Yes or No closes it.
     */
    private static class LinkSpan extends ClickableSpan {
        String url;

        public LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (AppConfig.nightMode) {
                ds.setColor(AppConfig.lightTextColor);
            } else {
                ds.setColor(AppConfig.primaryColor);
            }

            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(final View v) {

            // Uses the platform AlertDialog, not the support one used by the post menus.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to visit: " + url + "?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // A URL that no app can open throws when started. That is caught
                                // and ignored, so the tap has no effect.
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                v.getContext().startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                    });

            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            dialog.cancel();
                        }
                    });
            // create an alert dialog
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private static class MentionSpan extends ClickableSpan {
        String mention = "", userInfo = "";

        public MentionSpan(String mention, String userInfo) {
            this.mention = mention;
            this.userInfo = userInfo;
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            if (AppConfig.nightMode) {
                ds.setColor(AppConfig.lightTextColor);
            } else {
                ds.setColor(AppConfig.primaryColor);
            }

            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View v) {

            // split takes a regex, and a bare "|" would split between every character, so it is
            // put inside a character class.
            String[] mentionParts = userInfo.split("[|]");

            // Example: "17|ann|@ann" opens profile 17 with uname "@ann" and nname "ann". A uid of
            // "0" opens nothing.
            if (!mentionParts[0].equals("0")) {

                Intent intent = new Intent(v.getContext(), ViewUser.class);
                intent.putExtra("uid", mentionParts[0]);
                intent.putExtra("uname", "@" + mentionParts[1]);
                intent.putExtra("nname", mention.replace("@", ""));
                v.getContext().startActivity(intent);

            }

        }
    }

    /**
     * Adds spans in four passes: URLs, tags, mentions, e-mail addresses. Overlapping spans from
     * later passes are added on top, not in place of earlier ones. highlighted is true if at least
     * one URL longer than 8 characters was linked, and label holds the last such URL.
     */
    private StyledText parseLinks(String text, String mentionData) {
        SpannableString spannable = new SpannableString(text);
        String matchedUrl = "";
        boolean highlighted = false;

        Pattern pattern = Pattern
                .compile(
                        "\\b(((https?|ftp|file)://|www\\.)[-a-zA-Z0-9u00a1-\\uffff00-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9u00a1-\\uffff00-9+&@#/%=~_|])",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

        try {
            //mark links first
            Matcher matcher = pattern.matcher(text);
            int matchStart;
            int matchEnd;
            while (matcher.find()) {
                String foundUrl = matcher.group(0);
                matchStart = matcher.start(0);
                matchEnd = matcher.end(0);

                // Only these two spellings get the prefix, so the stored URL and the preview fetch
                // always have a scheme for them.
                if (foundUrl.startsWith("www.") || foundUrl.startsWith("WWW.")) {
                    foundUrl = "http://" + foundUrl;
                }

                if (foundUrl.length() > 8) {
                    highlighted = true;
                    // Overwritten on each linked match, so the preview uses the last URL in the
                    // text.
                    matchedUrl = foundUrl;
                    spannable.setSpan(new LinkSpan(matchedUrl),
                            matchStart, matchEnd, 0);
                }
            }


            if (text.contains("#")) {

                // Java's \w matches ASCII letters, digits and underscore only, so "#café" links
                // "#caf". Tags inside URLs also match and get their own span.
                Pattern pattern2 = Pattern.compile("#\\w+");

                matcher = pattern2.matcher(text);

                while (matcher.find()) {

                    String found = matcher.group(0);
                    int start = matcher.start();
                    int end = matcher.end();
                    if (found.startsWith("#")) {
                        spannable.setSpan(new HashtagSpan(found), start, end, 0);
                    }
                }
            }

            //mention data: comma separated entries of "uid|username|@tag"
            if (mentionData.length() > 0 && text.contains("@")) {

                // Each comma-separated group must have three "|" parts. A shorter one throws at
                // mentionInfo[2], and the outer catch then skips the remaining groups and the
                // e-mail pass.
                String[] mentionGroups = mentionData.split(",");
                String[] mentionInfo;

                if (mentionGroups.length > 0) {
                    for (String mentionGroup : mentionGroups) {

                        mentionInfo = mentionGroup.split("[|]");

                        if (mentionInfo.length > 0) {

                            // Only the third part is searched for in the text. Groups whose tag
                            // does not start with "@" are ignored.
                            String mentionTag = mentionInfo[2];

                            if (mentionTag.startsWith("@")) {
                                Pattern pattern2 = null;

                                //match the tag literally, ending at a word boundary where fitting
                                if (mentionTag.endsWith(".")) {
                                    // The final character decides the pattern. Every "." becomes a
                                    // literal "[.]", and "(?!\\b)" requires that no word starts
                                    // right after it. "@ann." matches before a space but not
                                    // inside "@ann.b".
                                    pattern2 = Pattern.compile(mentionTag.replace(".", "[.]") + "(?!\\b)");
                                } else {

                                    if (mentionTag.endsWith("-")) {
                                        pattern2 = Pattern.compile(mentionTag.replace("-", "[-]") + "(?!\\b)");
                                    } else {

                                        if (mentionTag.endsWith("+")) {
                                            pattern2 = Pattern.compile(mentionTag.replace("+", "[+]") + "(?!\\b)");
                                        } else {

                                            // A tag ending in a letter, digit or underscore must
                                            // end at a word boundary. This keeps "@ann" from
                                            // matching inside "@anna".
                                            if (Character.isLetterOrDigit(mentionTag.charAt(mentionTag.length() - 1)) || mentionTag.endsWith("_")) {
                                                // Example: for "@ann", the text "@anna" has no
                                                // boundary after "n", so only a standalone "@ann" is
                                                // linked.
                                                pattern2 = Pattern.compile(mentionTag + "\\b");
                                            } else {
                                                // The tag ends in some other non-word character, so
                                                // it must not be followed directly by a word
                                                // character.
                                                pattern2 = Pattern.compile(mentionTag + "(?!\\b)");
                                            }

                                        }
                                    }
                                }

                                if (pattern2 != null) {
                                    matcher = pattern2.matcher(text);

                                    while (matcher.find()) {

                                        // Every occurrence of the tag gets a span carrying the
                                        // full group, so taps can read the uid and username.
                                        spannable.setSpan(new MentionSpan(mentionInfo[2], mentionGroup), matcher.start(), matcher.end(), 0);

                                    }
                                }

                            }

                        }

                    }
                }
            }

            // Cheap pre-check that skips the e-mail regex for text that cannot contain an address.
            if (text.contains("@") && text.contains(".")) {

                Pattern emailPattern = Patterns.EMAIL_ADDRESS;

                matcher = emailPattern.matcher(text);
                while (matcher.find()) {
                    String email = matcher.group(0);
                    matchStart = matcher.start(0);

                    matchEnd = matcher.end(0);

                    spannable.setSpan(new EmailSpan(email), matchStart, matchEnd, 0);
                }
            }
        } catch (Exception e) {

        }

        // Built even after an exception, so the caller gets whatever spans were added before the
        // failure.
        StyledText styledText = new StyledText();
        styledText.text = spannable;
        styledText.highlighted = highlighted;
        styledText.label = matchedUrl;

        return styledText;
    }

    /**
     * Writes the static field, so the most recent caller on any instance sets the listener for all
     * posts.
     */
    public void setHashtagListener(WallPostObject.HashtagListener listener) {
        hashtagListener = listener;
    }

    /**
     * Receives the tag text as shown, including its leading "#", when no tag information was found
     * for it.
     */
    public interface HashtagListener { void onHashtagClick(String searchQuery); }
}
