/*
 * Shows one post (author, wall user, date, text and an optional image) in a window sized to 84% of
 * screen width and 70% of its height, and lists the users who liked and disliked it. onCreate
 * reads the post from intent extras, sets up two recyclers and a swipe-to-refresh control, then
 * calls refreshLikes. refreshLikes rebuilds the request URL from postId and likeType and starts a
 * LikesLoader. The loader fetches one JSON array off the UI thread and turns each entry into a
 * Friend. Back on the UI thread it splits them by vote into the likes and dislikes lists and their
 * counts. The loader and the activity share loadStatus, likesUrl and likesArray as fields.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewLikesNoLikes extends AppCompatActivity{

    TextView postText;
    String postId ="";
    int likeType =0;
    TextView postUser;
    TextView postDate;
    TextView wallUser;
    SwipeRefreshLayout swipeRefresh;
    TextView likesInfo;
    Button closeButton;
    TextView noLikesInfo;
    ImageView postImage;
    private RecyclerView likesRecycler;
    private RecyclerView noLikesRecycler;
    /**
     * This initial value lacks the pid and ltype parameters; refreshLikes overwrites it before
     * every load.
     */
    private String likesUrl = AppConfig.wallViewLikesUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
    JSONArray likesArray =null;
    /**
     * Outcome of the last load, written by the background task and read in showLikes: 0 for no
     * error or no network, 1 for an exception while requesting, 2 when the request returned no
     * JSON.
     */
    private int loadStatus =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppConfig.nightMode) {
            this.setContentView(R.layout.activity_view_likes_no_likes_dark_mode);
        }else{
            this.setContentView(R.layout.activity_view_likes_no_likes);
        }//END IF NIGHT MODE


        //resize window
        try {

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For example, on a 1080x1920 screen the window becomes 907x1344 pixels, since the
            // casts drop the fractions.
            int width = (int)(dm.widthPixels * 0.84);
            int height = (int)(dm.heightPixels * 0.7);
            getWindow().setLayout(width, height);
        }catch(Exception ex){


        }



        postText = (TextView)findViewById(R.id.posttext);
        postUser = (TextView)findViewById(R.id.postuser);
        wallUser = (TextView)findViewById(R.id.wuser);
        postDate = (TextView)findViewById(R.id.postdate);
        likesInfo = (TextView)findViewById(R.id.likesinfotext);
        noLikesInfo =(TextView)findViewById(R.id.nolikesinfotext);
        postImage = (ImageView)findViewById(R.id.imgtobeseen);

        Bundle extras = getIntent().getExtras();
        // Without extras the post fields keep their layout text and no likes are loaded; only the
        // close button below is wired.
        if(extras != null){
            postId = extras.getString("postid");
            likeType = extras.getInt("ltype");
            postUser.setText(extras.getString("puser"));
            // The wall user name is shown only in view mode "1", and only when the puname extra
            // exists and is non-empty.
            if(AppConfig.viewMode.equals("1")){
                if(extras.containsKey("puname")) {
                    if(extras.getString("puname").length()>0) {
                        wallUser.setText(extras.getString("puname"));
                    }
                }

            }

            postDate.setText(extras.getString("pdate"));
            postText.setText(extras.getString("ptext"));
            if(AppConfig.nightMode){
                postText.setTextColor(Color.LTGRAY);
            }else{
                postText.setTextColor(Color.DKGRAY);
            }//END IF NIGHT MODE
            // Lets long post text scroll inside its own TextView.
            postText.setMovementMethod(new ScrollingMovementMethod());
            likesRecycler = (RecyclerView) findViewById(R.id.rvlikes);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

            likesRecycler.setLayoutManager(mLayoutManager);

            likesRecycler.setHasFixedSize(true);

            noLikesRecycler = (RecyclerView) findViewById(R.id.rvnolikes);
            RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(this);

            noLikesRecycler.setLayoutManager(mLayoutManager2);

            noLikesRecycler.setHasFixedSize(true);
            // An absent imgurl extra leaves this empty, so the image view keeps its layout
            // visibility.
            String imgUrl = "";
            if(getIntent().hasExtra("imgurl")) {
                imgUrl = getIntent().getStringExtra("imgurl");
            }
            if(imgUrl.length()>0){
                // The nophoto drawable is shown until the image arrives, and the fade animation is
                // turned off.
                Glide.with(this).load(imgUrl).apply(new RequestOptions().placeholder(R.drawable.nophoto).dontAnimate()).into(postImage);
                postImage.setVisibility(View.VISIBLE);
            }//-- if we have an image view--

            swipeRefresh = findViewById(R.id.mSwipeRefreshLayout);
            swipeRefresh.setColorSchemeColors(AppConfig.primaryColor);
            // A pull gesture reloads the whole list through a new loader.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

                @Override
                public void onRefresh() {
                    refreshLikes();
                }
            });

            // First load when the screen opens.
            refreshLikes();

        }//END IF WE HAVE EXTRAS
        closeButton =(Button)findViewById(R.id.btnlistclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


    public void refreshLikes(){

        // Rebuilt on each refresh so it carries the current postId and likeType; for example,
        // postId 42 with likeType 1 appends &pid=42&ltype=1.
        likesUrl = AppConfig.wallViewLikesUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&pid=" + postId + "&ltype="+ likeType;
        // A new task is needed for every refresh because an AsyncTask can execute only once.
        LikesLoader likesLoader = new LikesLoader(this);
        likesLoader.execute();
    }

    /**
     * Fetches the combined like/dislike list off the UI thread. It returns null when the network
     * is unavailable, which showLikes reports as an error.
     */
    private class LikesLoader extends AsyncTask<Void,Void, ArrayList<Friend>> {
            /**
             * Used for the network check and for the error toasts.
             */
            private Context context;
            public LikesLoader(Context context) {
                this.context = context;
            }

        /**
         * Runs on the background thread through doInBackground. It returns null only when no
         * network was available. When the request failed or returned nothing it returns an empty
         * list, and showLikes reports the cause through loadStatus.
         */
        protected ArrayList<Friend> loadLikes(Void... params) {
            ArrayList<Friend> likesArrayList = new ArrayList<Friend>();
            ApiClient apiclient = new ApiClient();
            JSONObject jobject = null;
            try {
                // Reset so that a previous failure does not carry into this load.
                loadStatus = 0;

                if(AppUtils.isNetworkAvailable(context)){
                    jobject = apiclient.requestUserData(likesUrl, AppConfig.teamCode);

                    if(jobject == null){
                        loadStatus = 2;
                    }

                }



            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadStatus =1;
            }

            if (jobject == null) {
                // With no network, loadStatus stays 0 and the result is null. Status 1 or 2 gives
                // an empty list, so both counts show zero before the error toast.
                return loadStatus == 0 ? null : likesArrayList;
            }

            try {
                // Stored in the activity's field as well as read here; a missing key throws
                // JSONException, which the catch below absorbs.
                likesArray = jobject.getJSONArray("likesnolikes");

                for (int i = 0; i < likesArray.length(); i++) {

                    JSONObject c = likesArray.getJSONObject(i);
                    // These defaults are replaced by the getString calls. Those calls throw if a
                    // key is missing, which ends the loop and keeps only the entries parsed so
                    // far.
                    String likeType ="3";
                    String rId ="0";
                    String userName ="";
                    String userNickname="";
                    String userId="0";

                    likeType = c.getString("ltype");
                    rId = c.getString("id");
                    userNickname= c.getString("nname");

                    userName =  c.getString("uname");
                    userId = c.getString("uid");

                    // showLikes later sorts these by their vote field into likes ("1") and
                    // dislikes ("2").
                    likesArrayList.add(new Friend(0, userId, userName,userNickname,rId, "", likeType,"",""));


                }//--end for each like / no like
            } catch (JSONException e) {
                e.printStackTrace();
            }//end catch

            return likesArrayList;
        }

        @Override
        protected void onPreExecute() {
            // Clears the old counts and starts the spinner. The change is posted to the view's
            // queue so it runs after pending layout work, as on the first load started from
            // onCreate.
            likesInfo.setText("");
            noLikesInfo.setText("");
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {

                    swipeRefresh.setRefreshing(true);
                }
            });
        }
        /**
         * Runs on the UI thread from onPostExecute. It stops the spinner first so that it also
         * stops on the error path.
         */
        protected void showLikes(ArrayList<Friend> likesList) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {

                    swipeRefresh.setRefreshing(false);
                }
            });

            // Null means no network was available when the load ran.
            if(likesList ==null){
                AppUtils.showShortToast("Error retrieving data. Please try again", context);
                return;
            }

            ArrayList<Friend> likesOnly = new ArrayList<Friend>();
            ArrayList<Friend> nolikesOnly = new ArrayList<Friend>();

            // Entries with a vote other than "1" or "2" land in neither list; for example, votes
            // 1, 2, 1, 3 give 2 likes and 1 dislike.
            for(int i=0;i<likesList.size();i++){
                Friend tempFriend = likesList.get(i);
                if(tempFriend.vote.equals("1")){
                    likesOnly.add(tempFriend);
                }//END IF LIKE
                if(tempFriend.vote.equals("2")){
                    nolikesOnly.add(tempFriend);
                }//END IF DISLIKE
            }//--end for likes

            LikeNoLikeAdapter likeNoLikeAdapterDown = new LikeNoLikeAdapter(likesOnly);
            likesRecycler.setAdapter(likeNoLikeAdapterDown);

            // The singular label is used only for exactly one entry; zero takes the plural, as in
            // "0 Likes".
            if(likeNoLikeAdapterDown.getItemCount() ==1) {
                likesInfo.setText(likeNoLikeAdapterDown.getItemCount() + " Like");
            }else{
                likesInfo.setText(likeNoLikeAdapterDown.getItemCount() + " Likes");
            }


          //NO LIKES

            LikeNoLikeAdapter likeNoLikeAdapterDownNo = new LikeNoLikeAdapter(nolikesOnly);
            noLikesRecycler.setAdapter(likeNoLikeAdapterDownNo);

            if(likeNoLikeAdapterDownNo.getItemCount() ==1) {
                noLikesInfo.setText(likeNoLikeAdapterDownNo.getItemCount() + " Dislike");
            }else{
                noLikesInfo.setText(likeNoLikeAdapterDownNo.getItemCount() + " Dislikes");
            }

            // Both lists have already been replaced with the result, which is empty on these
            // paths, so older entries are cleared before the toast.
            if(loadStatus ==1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if(loadStatus ==2) {
                AppUtils.showShortToast("Error retrieving data. Check your internet connection and click refresh to try again", context);
            }

        }

        @Override
        protected ArrayList<Friend> doInBackground(Void... params) {

            return loadLikes(params);

        }

        @Override
        protected void onPostExecute(ArrayList<Friend> result) {

            showLikes(result);

        }//END ONPOST EXECUTE
    }
}//-- end of activity
