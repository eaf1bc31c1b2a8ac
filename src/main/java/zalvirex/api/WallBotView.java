/*
 * Shows one info tag as a scrolling page: the activity reads an item id, a title and a hashtag
 * from its launch extras, builds the request URL from them and AppConfig, and starts a background
 * task. That task fetches and parses JSON. doInBackground stores the parsed values in the task's
 * own fields and also writes the activity's infoTags, shareLink and loadStatus. onPostExecute then
 * reads those values on the UI thread and appends views to infoContainer in a fixed order: lead
 * image and text, grouped image sliders, the images slider, link buttons, the main link button,
 * notes, source and a spacer. Screen size and aspectRatio are measured in onCreate before the task
 * starts, because the slider heights are computed from them.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the info tag page. Its fields are shared with the inner task, which fills
 * infoContainer and toggles shareButton.
 */
public class WallBotView extends AppCompatActivity {

    /**
     * View references are looked up in onCreate before startLoading runs, because the task's
     * onPreExecute and onPostExecute use infoContainer and shareButton at once.
     */
    LinearLayout infoContainer;
    LinearLayout titleLayout;
    ScrollView scrollView;
    TextView titleView;
    ImageButton shareButton;

    /**
     * Filled from the launch extras. htag and title also build the page title, the share chooser
     * label and the share subject.
     */
    String itemId ="";
    String title="";
    String htag = "";

    /**
     * Screen size in pixels, read once in onCreate. The slider code falls back to 80% of
     * screenHeight when no image gives a size.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Long side divided by short side, rounded to two decimals. It stays 1.00 if measuring fails,
     * which leaves portrait slider heights unscaled.
     */
    float aspectRatio = (float) 1.00;


    /**
     * Request URL without an item id. onCreate replaces it with a version that adds bid when
     * extras are present.
     */
    private String apiUrl = AppConfig.infoTagsViewUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;

    /**
     * Written by the background thread and read in onPostExecute to pick the toast. When no
     * network is available the task returns before changing it from 0, so no toast is shown in
     * that case.
     */
    private int loadStatus = 0;// 0: ok, 1: request or parsing failed with an exception, 2: no data returned

    /**
     * Set from the "sharelink" key of the parsed item. A non-empty value makes shareButton
     * visible, and createShareIntent sends it as the shared text.
     */
    String shareLink = "";

    /**
     * The "infotag" array from the response, kept on the activity after parsing.
     */
    JSONArray infoTags = null;

    private InfoTagLoadTask infoTagLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wall_bot_view);

        // The up arrow is handled in onOptionsItemSelected, where android.R.id.home finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setElevation on the action bar and setStatusBarColor on the window are only called on
        // API 21 and later, hence the version checks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0.0f);
        }

        // Night mode paints the action bar, and on API 21+ the status bar, with the same dark
        // background used for titleLayout further down.
        if (AppConfig.nightMode) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppConfig.backgroundDarkColor));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AppConfig.backgroundDarkColor);
            }
        }

        // Measuring is wrapped so that any failure leaves screenWidth and screenHeight at 0 and
        // aspectRatio at 1.00, and the rest of onCreate still runs.
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;


            // Always divides the longer side by the shorter, so the ratio is at least 1 in either
            // orientation.
            if (screenHeight > screenWidth) {

                // Example: 1080 x 1920 gives 1920 / 1080 = 1.7777…, which the next line rounds to
                // 1.78.
                float ratio = (float) screenHeight / screenWidth;

                // HALF_UP at scale 2 turns the float into a two-decimal value. Portrait slider
                // heights are later multiplied by it.
                aspectRatio = new BigDecimal(ratio).setScale(2, RoundingMode.HALF_UP).floatValue();


            } else {

                // Landscape case. 1920 x 1080 gives the same 1.78, so rotating the device does not
                // change aspectRatio.
                float ratio = (float) screenWidth / screenHeight;

                aspectRatio = new BigDecimal(ratio).setScale(2, RoundingMode.HALF_UP).floatValue();

            }
        } catch (Exception e) {

        }

        // All five views come from activity_wall_bot_view. They must be found before startLoading,
        // since onPreExecute runs right away inside execute().
        scrollView = (ScrollView) this.findViewById(R.id.botscroller);
        titleLayout = (LinearLayout) this.findViewById(R.id.bottitlelayout);
        titleView = (TextView) this.findViewById(R.id.bottitle);
        infoContainer = (LinearLayout) this.findViewById(R.id.botscrollview);
        shareButton = (ImageButton) this.findViewById(R.id.sharebtn);


        // Without extras no URL is built, no load starts and no share listener is set, so the page
        // stays empty apart from the night-mode colours.
        Bundle b = getIntent().getExtras();

        if (b != null) {

            itemId = b.getString("item");
            title = b.getString("title");
            htag = b.getString("htag");

            // Header text in the form "htag - title", the same text the share chooser and subject
            // use.
            titleView.setText(htag + " - " + title);

            // Same query as the default apiUrl plus bid, which carries the item id from the
            // extras.
            apiUrl = AppConfig.infoTagsViewUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&bid=" + itemId;

            // Starts the fetch. onPreExecute has already cleared the container and shown the
            // dialog by the time this call returns.
            startLoading();

        // Registered only inside the extras branch. The button stays hidden until a load yields a
        // non-empty shareLink.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createShareIntent reads htag, title and shareLink when the button is clicked, so
                // it always uses the values from the latest load.
                startActivity(Intent.createChooser(createShareIntent(), "Share " + htag + " - " + title));
            }
        });

        }


        // Background colours are set on the containers themselves. Views that onPostExecute adds
        // later sit on top of cardBackgroundColor.
        if (AppConfig.nightMode) {

            titleLayout.setBackgroundColor(AppConfig.backgroundDarkColor);
            infoContainer.setBackgroundColor(AppConfig.cardBackgroundColor);
            scrollView.setBackgroundColor(AppConfig.cardBackgroundColor);

        }

    }


    /**
     * Makes a new task on every call, since an AsyncTask instance can only be executed once.
     * Calling it again clears the page and reloads it.
     */
    void startLoading() {

        infoTagLoadTask = new InfoTagLoadTask(this);
        infoTagLoadTask.execute();

    }

    @Override
    protected void onDestroy() {
        if (infoTagLoadTask != null) {
            infoTagLoadTask.cancel(true);
            infoTagLoadTask.loadProgress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Background loader that fetches the info tag JSON off the UI thread and then builds the page
     * views on the UI thread. Its string fields default to empty, so any section whose field was
     * never parsed is skipped.
     */
    private class InfoTagLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The activity, passed in by startLoading. Every view, Glide request, drawable and
         * external intent uses it.
         */
        private Context cxt;


        /**
         * Created in the constructor so it already exists when onPreExecute shows it.
         * onPostExecute dismisses it.
         */
        ProgressDialog loadProgress;

        /**
         * Values copied from the parsed item. The title and htag here are the task's own copies
         * and do not change the activity's fields.
         */
        String title = "";
        String text = "";
        String htag = "";

        String image = "";
        String imageType = "";
        /**
         * Compared against "1" in onPostExecute: "1" puts the image above the text, and any other
         * value, including empty, puts the text first.
         */
        String imagePos = "";

        String url = "";
        String urlTitle = "";
        /**
         * Codes "0" to "7" pick the icon for the main link button. Any other code leaves it
         * without an icon.
         */
        String urlType = "";

        String imagesTitle = "";
        String source = "";
        String linksTitle = "";
        String notes = "";

        /**
         * Stay null until parsing reaches the "images" and "links" keys. onPostExecute reads their
         * lengths directly.
         */
        JSONArray images = null;
        JSONArray links = null;

        /**
         * "gimages" holds JSON as text. It is parsed a second time into groupImages only when
         * non-empty.
         */
        String groupImagesJson = "";
        JSONArray groupImages = null;

        @Override
        protected Void doInBackground(Void... arg0) {


            ApiClient apiClient = new ApiClient();
            JSONObject json = null;

            try {
                // Reset before every request, so a reload that succeeds no longer reports the
                // previous failure.
                loadStatus = 0;//reset

                // With no network the method returns at once. Every field keeps its default and
                // onPostExecute only dismisses the dialog.
                if (!AppUtils.isNetworkAvailable(cxt)) {

                    return null;
                }

                // The device id is sent with the request. A null result means no data came back.
                json = apiClient.requestUserData(apiUrl, AppConfig.teamCode);

                // Status 2 makes onPostExecute show the check-your-connection toast.
                if (json == null) {
                    loadStatus = 2;
                    return null;
                }

            } catch (Exception e) {

                e.printStackTrace();
                Log.i("---TAG", e.toString());

                // Any exception from the check or the request becomes status 1, and onPostExecute
                // then shows the refresh toast.
                loadStatus = 1;

                return null;

            }

            if (json == null) {

                return null;
            }

            try {
                // Parsing the JSON response

                //get the array of info tags
                infoTags = json.getJSONArray("infotag");

                // Every pass overwrites the same fields, so after the loop they hold the values of
                // the last element only.
                for (int i = 0; i < infoTags.length(); i++) {

                    JSONObject item = infoTags.getJSONObject(i);

                    // getString throws when a key is absent. The fields assigned before the
                    // failing key keep their new values, and later ones keep their old values.
                    title = item.getString("t");
                    text = item.getString("txt");
                    htag = item.getString("htag");

                    imageType = item.getString("imgtype");
                    image = item.getString("img");
                    imagePos = item.getString("imgpos");

                    url = item.getString("url");
                    urlTitle = item.getString("urlt");
                    urlType = item.getString("urltype");

                    imagesTitle = item.getString("imagestitle");
                    linksTitle = item.getString("linkstitle");
                    source = item.getString("src");

                    images = item.getJSONArray("images");

                    links = item.getJSONArray("links");

                    groupImagesJson = item.getString("gimages");

                    // Assigned to the activity field, so the share button state comes from
                    // whichever item was parsed last.
                    shareLink = item.getString("sharelink");

                    notes = item.getString("onotes");

                    // read but not shown
                    item.getString("date");
                    // These keys must still be present even though their values are thrown away,
                    // because getString on a missing key throws.
                    item.getString("pop");

                    // Example: a value like {"groupimages":[…]} is parsed into groupImages. An
                    // empty string leaves groupImages unchanged.
                    if (groupImagesJson.length() > 0) {
                        JSONObject groupImagesData = new JSONObject(groupImagesJson);

                        groupImages = groupImagesData.getJSONArray("groupimages");
                    }

                }

            } catch (JSONException e) {

                // A parse failure is printed and sets loadStatus to 1, so the refresh toast
                // appears, and whatever fields were already set are still rendered.
                e.printStackTrace();
                loadStatus = 1;
            }


            return null;
        }


        @Override
        protected void onPostExecute(Void result) {


            // Every section is built inside one try. An exception stops any further views from
            // being added, keeps the ones already added, and still lets the dialog be dismissed
            // below.
            try {

                // The button was hidden in onPreExecute and is shown again only when the parsed
                // item has a share link.
                if (shareLink.length() > 0) {
                    shareButton.setVisibility(View.VISIBLE);
                }

                // With an image present, imagePos chooses the order of image and text. Without
                // one, only the text block is added.
                if (image.length() > 0) {

                    if (imagePos.equals("1")) {//image top

                        // WRAP_CONTENT plus adjustViewBounds lets the image view resize to the
                        // loaded picture's aspect ratio.
                        final ImageView imageView = new ImageView(cxt);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        imageView.setLayoutParams(layoutParams);

                        imageView.setAdjustViewBounds(true);

                        infoContainer.addView(imageView);

                        String imageSource = image;

                        // Type "1" treats image as a name and builds a server photo URL from
                        // AppConfig.baseUrl, apiKey and deviceId. Any other type loads the string
                        // as given.
                        if (imageType.equals("1")) {//server image
                            imageSource = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + image + "&tc=" + AppConfig.teamCode;
                        }

                        //now we have url we can load it

                        Glide.with(cxt).load(imageSource).apply(new RequestOptions().placeholder(R.drawable.nophoto)).into(imageView);


                        // Only type "2" images can be tapped. The tap opens the raw image string
                        // in an external viewer.
                        if (imageType.equals("2")) {//external image

                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (image.length() > 0) {
                                        Uri uri = Uri.parse(image);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // resolveActivity returns null when no app can handle the
                                        // URI, so the tap does nothing instead of throwing
                                        // ActivityNotFoundException.
                                        if (intent.resolveActivity(cxt.getPackageManager()) != null) {
                                            cxt.startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }


                        // In image-first order the text gets a larger top margin (32) to separate
                        // it from the image above.
                        if (text.length() > 0) {

                            final TextView textView = new TextView(cxt);
                            if (AppConfig.nightMode) {
                                textView.setTextColor(Color.WHITE);
                            } else {
                                textView.setTextColor(Color.BLACK);
                            }
                            // The body text goes through AppUtils.parseHtmlFormatting. Notes,
                            // source and group text are set as plain strings.
                            textView.setText(AppUtils.parseHtmlFormatting(text));


                            LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            txtLayoutParams.setMargins(4, 32, 4, 24);

                            textView.setLayoutParams(txtLayoutParams);

                            infoContainer.addView(textView);

                        }


                    } else { //text top


                        // Text-first branch, taken for every imagePos except "1". Here the text
                        // gets a larger bottom margin (32) before the image.
                        if (text.length() > 0) {

                            final TextView textView = new TextView(cxt);
                            if (AppConfig.nightMode) {
                                textView.setTextColor(Color.WHITE);
                            } else {
                                textView.setTextColor(Color.BLACK);
                            }
                            textView.setText(AppUtils.parseHtmlFormatting(text));


                            LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            txtLayoutParams.setMargins(4, 4, 4, 32);

                            textView.setLayoutParams(txtLayoutParams);

                            infoContainer.addView(textView);

                        }

                        // Built the same way as the image-first case: same URL rule for type "1",
                        // and same tap handling for type "2".
                        final ImageView imageView = new ImageView(cxt);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        imageView.setLayoutParams(layoutParams);

                        imageView.setAdjustViewBounds(true);

                        infoContainer.addView(imageView);

                        String imageSource = image;

                        if (imageType.equals("1")) {//server image
                            imageSource = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + image + "&tc=" + AppConfig.teamCode;
                        }

                        //now we have url we can load it

                        Glide.with(cxt).load(imageSource).apply(new RequestOptions().placeholder(R.drawable.nophoto)).into(imageView);


                        if (imageType.equals("2")) {//external image

                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (image.length() > 0) {
                                        Uri uri = Uri.parse(image);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        if (intent.resolveActivity(cxt.getPackageManager()) != null) {
                                            cxt.startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }


                    }

                } else { //text

                    // Text-only branch for items with no image. Margins are 4, 4, 4, 24.
                    if (text.length() > 0) {

                        final TextView textView = new TextView(cxt);
                        if (AppConfig.nightMode) {
                            textView.setTextColor(Color.WHITE);
                        } else {
                            textView.setTextColor(Color.BLACK);
                        }
                        textView.setText(AppUtils.parseHtmlFormatting(text));


                        LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        txtLayoutParams.setMargins(4, 4, 4, 24);

                        textView.setLayoutParams(txtLayoutParams);

                        infoContainer.addView(textView);

                    }


                }


                // Group sliders are added only when gimages text was present and parsed. Each
                // group adds an optional bold title, an optional grey description and a swipeable
                // slider.
                if (groupImagesJson.length() > 0) {

                    if (groupImages != null) {

                        if (groupImages.length() > 0) {

                            for (int g = 0; g < groupImages.length(); g++) {

                                JSONObject gItem = groupImages.getJSONObject(g);

                                String gTitle = gItem.getString("title");

                                String gDesc = gItem.getString("description");

                                // "images" is a comma-separated list. Each entry is
                                // name|type|WIDTHxHEIGHT, for example "a.jpg|1|800x600".
                                String gImages = gItem.getString("images");

                                if (gTitle.length() > 0) {

                                    final TextView gtitleTextView = new TextView(cxt);
                                    if (AppConfig.nightMode) {
                                        gtitleTextView.setTextColor(Color.WHITE);
                                    } else {
                                        gtitleTextView.setTextColor(Color.BLACK);
                                    }
                                    gtitleTextView.setText(gTitle);
                                    gtitleTextView.setTypeface(Typeface.DEFAULT_BOLD);


                                    LinearLayout.LayoutParams gtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    gtitleParams.setMargins(4, 42, 4, 6);

                                    gtitleTextView.setLayoutParams(gtitleParams);

                                    infoContainer.addView(gtitleTextView);

                                }

                                if (gDesc.length() > 0) {

                                    final TextView gdescTextView = new TextView(cxt);
                                    if (AppConfig.nightMode) {
                                        // Description colours are fixed ARGB values: light grey in
                                        // night mode and dark grey otherwise.
                                        gdescTextView.setTextColor(0xffcccccc);
                                    } else {
                                        gdescTextView.setTextColor(0xff444444);
                                    }
                                    gdescTextView.setText(gDesc);


                                    LinearLayout.LayoutParams gdescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    gdescParams.setMargins(4, 4, 4, 4);

                                    gdescTextView.setLayoutParams(gdescParams);

                                    infoContainer.addView(gdescTextView);

                                }

                                if (gImages.length() > 0) {

                                    // Example: "a.jpg|1|800x600,b.jpg|2|600x900" splits into two
                                    // entries.
                                    String[] imgV = gImages.split(",");

                                    // Stays true only while every sized image is landscape or
                                    // square. A single image taller than wide switches the slider
                                    // to the scaled-height rule.
                                    boolean sameSize = true;

                                    int maxImgHeight = 0;

                                    int maxImgWidth = 0;

                                    int fullHeight = 0;

                                    List<ImageView> imageViews = new ArrayList<>();

                                    for (int i = 0; i < imgV.length; i++) {

                                        String gImg = imgV[i];

                                        // split takes a regex and a bare | would mean alternation,
                                        // so the pipe is escaped as the class [|].
                                        // "a.jpg|1|800x600" gives ["a.jpg", "1", "800x600"].
                                        String[] gImgV = gImg.split("[|]");

                                        // Indexes 0 to 2 require three parts. An entry with fewer
                                        // parts throws, and the outer catch ends rendering.
                                        String Img = gImgV[0];
                                        String ImgType = gImgV[1];
                                        String ImgSize = gImgV[2];

                                        // An entry with an empty name creates no view and does not
                                        // count towards the slider sizes.
                                        if (Img.length() > 0) {

                                            final ImageView imageView = new ImageView(cxt);

                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                            imageView.setLayoutParams(layoutParams);

                                            imageView.setAdjustViewBounds(true);

                                            String imageSource = Img;

                                            // Same rule as the lead image: type "1" is a name on
                                            // the server, and other types are used as a URL.
                                            if (ImgType.equals("1")) {//server image
                                                imageSource = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + Img + "&tc=" + AppConfig.teamCode;
                                            }

                                            //now we have url we can load it

                                            Glide.with(cxt).load(imageSource).apply(new RequestOptions().placeholder(R.drawable.nophoto)).into(imageView);


                                            if (ImgType.equals("2")) {//external image

                                                // Copied into a final local so the click listener
                                                // can capture this entry's own URL.
                                                final String imageUrl = imageSource;

                                                imageView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        if (imageUrl.length() > 0) {
                                                            Uri uri = Uri.parse(imageUrl);
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                            if (intent.resolveActivity(cxt.getPackageManager()) != null) {
                                                                cxt.startActivity(intent);
                                                            }
                                                        }
                                                    }
                                                });
                                            }


                                            // The view is added to the slider even when no size is
                                            // given. Only the height calculation ignores it.
                                            imageViews.add(imageView);

                                            if (ImgSize.length() > 0) {

                                                // Width comes first and height second. "800x600"
                                                // gives width 800 and height 600. A value that does
                                                // not split into exactly two parts is ignored, and
                                                // non-numeric parts throw NumberFormatException,
                                                // which the outer catch handles.
                                                String[] imgSizeV = ImgSize.split("x");

                                                if (imgSizeV.length == 2) {

                                                    int mHeight = Integer.parseInt(imgSizeV[1]);

                                                    // Keeps the tallest declared height across all
                                                    // entries of this group.
                                                    if (mHeight > maxImgHeight) {

                                                        maxImgHeight = mHeight;
                                                    }

                                                    int mWidth = Integer.parseInt(imgSizeV[0]);

                                                    if (mWidth > maxImgWidth) {

                                                        maxImgWidth = mWidth;
                                                    }


                                                    // Any image taller than wide switches the group to
                                                    // the portrait rule below.
                                                    if (mHeight > mWidth) {
                                                        sameSize = false;
                                                    }

                                                }

                                            }

                                        }


                                    }

                                    //now set the images to swipe view


                                    if (!sameSize) {//a portrait image: scale the height by the screen ratio

                                        // Example: tallest height 900 and aspectRatio 1.78 give
                                        // (int) 1602 pixels. With no sizes, a 1920-pixel screen
                                        // gives (int) 1536.0 = 1536.
                                        if (maxImgHeight > 0) {
                                            maxImgHeight = (int) (maxImgHeight * aspectRatio);

                                        } else {

                                            maxImgHeight = (int) (((double) screenHeight) * 0.80);
                                        }
                                    } else {


                                        // All-landscape case: the tallest declared height is used
                                        // directly as pixels, for example 600, otherwise 80% of
                                        // screenHeight.
                                        if (maxImgHeight > 0) {

                                            fullHeight = maxImgHeight;

                                        } else {

                                            fullHeight = (int) (((double) screenHeight) * 0.80);
                                        }


                                    }


                                    // One ViewPager per group. Each image view becomes one page.
                                    final ViewPager imageViewPager = new ViewPager(cxt);


                                    LinearLayout.LayoutParams imgParams;

                                    if (!sameSize) {
                                        // Only one of maxImgHeight and fullHeight is meaningful,
                                        // depending on sameSize, so the matching one sets the
                                        // fixed pager height.
                                        imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxImgHeight);
                                    } else
                                        imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullHeight);

                                    imgParams.setMargins(4, 20, 4, 24);

                                    imageViewPager.setLayoutParams(imgParams);

                                    // ImageSliderAdapter is given the context and the list of
                                    // image views built above, in entry order.
                                    imageViewPager.setAdapter(new ImageSliderAdapter(cxt, imageViews));

                                    // A limit equal to the page count keeps every page attached
                                    // instead of rebuilding them while swiping. ViewPager treats
                                    // values below 1 as its default of 1.
                                    imageViewPager.setOffscreenPageLimit(imageViews.size());

                                    infoContainer.addView(imageViewPager);


                                    // The indicator is bound to the pager through setViewPager. It
                                    // gets a fixed 40-pixel height and theme-dependent colours.
                                    PagerIndicator pagerIndicator = new PagerIndicator(cxt);

                                    if (AppConfig.nightMode) {
                                        pagerIndicator.setDefColor(AppConfig.lightTextColor);
                                        pagerIndicator.setLineColor(Color.GRAY);
                                    } else {
                                        pagerIndicator.setDefColor(AppConfig.primaryColor);
                                        pagerIndicator.setLineColor(Color.LTGRAY);
                                    }

                                    pagerIndicator.setViewPager(imageViewPager);

                                    LinearLayout.LayoutParams pagerIndParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40);
                                    pagerIndParams.setMargins(4, 6, 4, 24);

                                    pagerIndicator.setLayoutParams(pagerIndParams);

                                    infoContainer.addView(pagerIndicator);


                                }


                            }

                        }

                    }

                }


                // Main images slider, built with the same size rules as the group sliders. If
                // parsing never reached "images", images is null and the outer catch ends
                // rendering here.
                if (images.length() > 0) {

                    // The section title is shown only when "imagestitle" is non-empty. The slider
                    // is still added without it.
                    if (imagesTitle.length() > 0) {

                        final TextView titleTextView = new TextView(cxt);
                        if (AppConfig.nightMode) {
                            titleTextView.setTextColor(Color.WHITE);
                        } else {
                            titleTextView.setTextColor(Color.BLACK);
                        }
                        titleTextView.setText(imagesTitle);
                        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);


                        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        titleParams.setMargins(4, 42, 4, 6);

                        titleTextView.setLayoutParams(titleParams);

                        infoContainer.addView(titleTextView);

                    }


                    List<ImageView> imageViews = new ArrayList<>();

                    boolean sameSize = true;

                    int maxImgHeight = 0;

                    int maxImgWidth = 0;

                    int fullHeight = 0;

                    // Each element is a JSON object with img, imgtype and imgsize keys instead of
                    // the pipe-separated strings used by groups.
                    for (int i = 0; i < images.length(); i++) {

                        JSONObject img = images.getJSONObject(i);

                        String imgLink = img.getString("img");

                        // Elements with an empty img are skipped before imgtype and imgsize are
                        // read, so those keys are only required for non-empty images.
                        if (imgLink.length() > 0) {

                            String imgType = img.getString("imgtype");
                            String imgSize = img.getString("imgsize");

                            final ImageView imageView = new ImageView(cxt);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            imageView.setLayoutParams(layoutParams);

                            imageView.setAdjustViewBounds(true);

                            String imageSource = imgLink;

                            if (imgType.equals("1")) {//server image
                                imageSource = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + imgLink + "&tc=" + AppConfig.teamCode;
                            }

                            //now we have url we can load it

                            Glide.with(cxt).load(imageSource).apply(new RequestOptions().placeholder(R.drawable.nophoto)).into(imageView);


                            if (imgType.equals("2")) {//external image

                                final String imageUrl = imageSource;

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (imageUrl.length() > 0) {
                                            Uri uri = Uri.parse(imageUrl);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            if (intent.resolveActivity(cxt.getPackageManager()) != null) {
                                                cxt.startActivity(intent);
                                            }
                                        }
                                    }
                                });
                            }


                            imageViews.add(imageView);

                            // Same "WIDTHxHEIGHT" format and the same maximum tracking as the
                            // group sliders.
                            if (imgSize.length() > 0) {

                                String[] imgSizeV = imgSize.split("x");

                                if (imgSizeV.length == 2) {

                                    int mHeight = Integer.parseInt(imgSizeV[1]);

                                    if (mHeight > maxImgHeight) {

                                        maxImgHeight = mHeight;
                                    }

                                    int mWidth = Integer.parseInt(imgSizeV[0]);

                                    if (mWidth > maxImgWidth) {

                                        maxImgWidth = mWidth;
                                    }


                                    // One portrait image anywhere in the list is enough to switch
                                    // to the aspect-scaled height.
                                    if (mHeight > mWidth) {
                                        sameSize = false;
                                    }

                                }

                            }

                        }

                    }


                    //now set the images to swipe view


                    if (!sameSize) {//a portrait image: scale the height by the screen ratio


                        // Example: tallest 1200 with aspectRatio 1.78 gives (int) 2136.0 = 2136
                        // pixels.
                        if (maxImgHeight > 0) {
                            maxImgHeight = (int) (maxImgHeight * aspectRatio);

                        } else {

                            maxImgHeight = (int) (((double) screenHeight) * 0.80);
                        }

                    } else {

                        if (maxImgHeight > 0) {

                            fullHeight = maxImgHeight;

                        } else {

                            fullHeight = (int) (((double) screenHeight) * 0.80);

                        }

                    }

                    final ViewPager imageViewPager = new ViewPager(cxt);


                    LinearLayout.LayoutParams imgParams;

                    if (!sameSize) {
                        imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxImgHeight);
                    } else
                        imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullHeight);

                    // The top margin is 24 here, compared with 20 for group sliders. The indicator
                    // below also uses 24 on both sides.
                    imgParams.setMargins(4, 24, 4, 24);

                    imageViewPager.setLayoutParams(imgParams);

                    imageViewPager.setAdapter(new ImageSliderAdapter(cxt, imageViews));

                    imageViewPager.setOffscreenPageLimit(imageViews.size());

                    infoContainer.addView(imageViewPager);


                    PagerIndicator pagerIndicator = new PagerIndicator(cxt);

                    if (AppConfig.nightMode) {
                        pagerIndicator.setDefColor(AppConfig.lightTextColor);
                        pagerIndicator.setLineColor(Color.GRAY);
                    } else {
                        pagerIndicator.setDefColor(AppConfig.primaryColor);
                        pagerIndicator.setLineColor(Color.LTGRAY);
                    }

                    pagerIndicator.setViewPager(imageViewPager);

                    LinearLayout.LayoutParams pagerIndParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40);
                    pagerIndParams.setMargins(4, 24, 4, 24);

                    pagerIndicator.setLayoutParams(pagerIndParams);

                    infoContainer.addView(pagerIndicator);

                }


                // Link buttons, one per entry with a non-empty url. Like images, links is null
                // when parsing stopped earlier, and the outer catch then ends rendering.
                if (links.length() > 0) {

                    if (linksTitle.length() > 0) {

                        final TextView titleTextView = new TextView(cxt);
                        if (AppConfig.nightMode) {
                            titleTextView.setTextColor(Color.WHITE);
                        } else {
                            titleTextView.setTextColor(Color.BLACK);
                        }
                        titleTextView.setText(linksTitle);
                        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);


                        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        titleParams.setMargins(4, 32, 4, 24);

                        titleTextView.setLayoutParams(titleParams);

                        infoContainer.addView(titleTextView);

                    }


                    for (int l = 0; l < links.length(); l++) {

                        JSONObject link = links.getJSONObject(l);

                        // Entries with an empty url produce no button. Their urlt and urltype are
                        // then never read.
                        if (link.getString("url").length() > 0) {


                            // The icon is chosen by urltype: "0" and "1" give a link icon, "2"
                            // mail, "3" photo, "4" play, "5" download, "6" place and "7" call.
                            // Other codes leave it null, and the button has no icon.
                            Drawable drawable = null;

                            if (link.getString("urltype").equals("0")) {
                                // Any failure, even OutOfMemoryError, while loading the icon is
                                // swallowed, so the button is still built without an icon.
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_link_black_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }

                            if (link.getString("urltype").equals("1")) {
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_link_black_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }

                            if (link.getString("urltype").equals("2")) {
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_mail_outline_black_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }

                            if (link.getString("urltype").equals("3")) {
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_photo_fullblack_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }

                            if (link.getString("urltype").equals("4")) {
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_play_arrow_black_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }

                            if (link.getString("urltype").equals("5")) {
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_file_download_black_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }

                            if (link.getString("urltype").equals("6")) {
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_place_black_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }

                            if (link.getString("urltype").equals("7")) {
                                try {
                                    drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_call_black_18dp);
                                } catch (OutOfMemoryError | Exception e) {

                                }
                            }


                            // Final copy so the click listener opens this entry's URL and not a
                            // later one's.
                            final String linkUrl = link.getString("url");

                            // Built with the borderless button style. The background is then
                            // replaced with a theme-specific drawable.
                            Button btn = new Button(cxt, null, android.R.attr.borderlessButtonStyle);

                            if (AppConfig.nightMode) {
                                btn.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                                btn.setTextColor(Color.WHITE);

                                // Night mode tints the icon white to match the white text. Day
                                // mode leaves the icon's own colour.
                                if (drawable != null) {
                                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                }

                            } else {
                                btn.setBackgroundResource(R.drawable.buttonnewwhite);
                                btn.setTextColor(Color.BLACK);
                            }

                            btn.setText(link.getString("urlt"));

                            if (drawable != null) {

                                // Places the icon at the start edge using its intrinsic size, with
                                // 16 pixels between icon and text.
                                btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                                btn.setCompoundDrawablePadding(16);


                            }

                            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            lParam.setMargins(4, 8, 4, 8);

                            btn.setLayoutParams(lParam);
                            // Turns off the button style's automatic uppercase, so urlt is shown
                            // as written.
                            btn.setAllCaps(false);

                            //open the link on click
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the URL with ACTION_VIEW only when some app can handle
                                    // it. Otherwise the click does nothing.
                                    if (linkUrl.length() > 0) {
                                        Uri uri = Uri.parse(linkUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        if (intent.resolveActivity(cxt.getPackageManager()) != null) {
                                            cxt.startActivity(intent);
                                        }
                                    }

                                }
                            });


                            infoContainer.addView(btn);

                        }

                    }

                }


                // Single main link from the item's own url, urlt and urltype. It uses the same
                // icon table and click handling as the list above, with larger margins (16).
                if (url.length() > 0) {


                    Drawable drawable = null;

                    if (urlType.equals("0")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_link_black_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }

                    if (urlType.equals("1")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_link_black_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }

                    if (urlType.equals("2")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_mail_outline_black_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }

                    if (urlType.equals("3")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_photo_fullblack_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }

                    if (urlType.equals("4")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_play_arrow_black_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }

                    if (urlType.equals("5")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_file_download_black_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }

                    if (urlType.equals("6")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_place_black_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }

                    if (urlType.equals("7")) {
                        try {
                            drawable = ContextCompat.getDrawable(cxt,R.drawable.ic_call_black_18dp);
                        } catch (OutOfMemoryError | Exception e) {

                        }
                    }


                    // Final copy of url for the listener. The click reads it, not the task field.
                    final String linkUrl = url;

                    Button btn = new Button(cxt, null, android.R.attr.borderlessButtonStyle);

                    if (AppConfig.nightMode) {
                        btn.setBackgroundResource(R.drawable.buttonnew_dark_mode);
                        btn.setTextColor(Color.WHITE);

                        if (drawable != null) {
                            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        }

                    } else {
                        btn.setBackgroundResource(R.drawable.buttonnewwhite);
                        btn.setTextColor(Color.BLACK);
                    }

                    btn.setText(urlTitle);

                    if (drawable != null) {

                        btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                        btn.setCompoundDrawablePadding(16);


                    }

                    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    lParam.setMargins(4, 16, 4, 16);

                    btn.setLayoutParams(lParam);
                    btn.setAllCaps(false);

                    //open the link on click
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (linkUrl.length() > 0) {
                                Uri uri = Uri.parse(linkUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                if (intent.resolveActivity(cxt.getPackageManager()) != null) {
                                    cxt.startActivity(intent);
                                }
                            }

                        }
                    });


                    infoContainer.addView(btn);

                }


                // Notes are shown as small grey plain text (12sp) after all links.
                if (notes.length() > 0) {

                    final TextView textView = new TextView(cxt);
                    textView.setTextColor(Color.GRAY);
                    textView.setText(notes);
                    textView.setTextSize(12);

                    LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    txtLayoutParams.setMargins(4, 24, 4, 24);

                    textView.setLayoutParams(txtLayoutParams);

                    infoContainer.addView(textView);

                }


                // Source line in grey at 13sp, shown after the notes.
                if (source.length() > 0) {

                    final TextView sourceTextView = new TextView(cxt);
                    sourceTextView.setTextColor(Color.GRAY);
                    sourceTextView.setText(source);
                    sourceTextView.setTextSize(13);

                    LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    txtLayoutParams.setMargins(4, 24, 4, 24);

                    sourceTextView.setLayoutParams(txtLayoutParams);

                    infoContainer.addView(sourceTextView);

                }


                // A blank 30 x 30 pixel view with margins, always added last, leaves empty space
                // after the final section.
                View view = new View(cxt);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);

                layoutParams.setMargins(4, 24, 4, 24);

                view.setLayoutParams(layoutParams);

                infoContainer.addView(view);

            } catch (Exception e) {

            }

            // Runs whether or not rendering threw, so the dialog never stays on screen after the
            // task finishes.
            loadProgress.dismiss();

            // Status 1 comes from an exception during the request or parsing, and status 2 from
            // a null response. Missing network leaves it at 0, so no toast appears for it.
            if (loadStatus == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", cxt);
            }

            if (loadStatus == 2) {
                AppUtils.showShortToast("Error retrieving bot data. Check your internet connection and click refresh to try again", cxt);
            }

        }


        @Override
        protected void onPreExecute() {

            // Runs on the UI thread inside execute(). It hides the share button and clears old
            // views so that a reload does not stack a second copy of the page.
            shareButton.setVisibility(View.GONE);
            infoContainer.removeAllViews();

            loadProgress.setMessage("Loading InfoTag...");

            loadProgress.show();
        }


        /**
         * The dialog is built here with the activity context so it already exists before
         * onPreExecute shows it.
         */
        public InfoTagLoadTask(Context cxt) {
            this.cxt = cxt;
            loadProgress = new ProgressDialog(cxt);
        }
    }


    /**
     * Builds a plain-text ACTION_SEND intent. The subject joins the app name with htag and title,
     * and the body is shareLink from the last load.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " InfoTag: " + htag + " - " + title); //subject
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
        return shareIntent;
    }

    /**
     * Returns true for every item. Only the home (up) item has an effect, which is to finish the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

}
