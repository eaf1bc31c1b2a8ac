/*
 * Shows like and dislike buttons with their counts for one post. When the device is online, each
 * button starts a VoteTask. The task shows a blocking progress dialog and POSTs the vote with
 * user, key and device fields to the like url. On success it updates both counts and the button
 * tints from the server's pipe-separated reply. Callers can also set the counts and tint state
 * directly through setLikes, setNoLikes and setMyLike.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class LikenolikeBox extends LinearLayout {

    Context context;
    String postId;

    ImageButton likeButton;
    ImageButton noLikeButton;

    TextView likesView;
    TextView noLikesView;
    private String response;

    /**
     * The orem_ipsum argument becomes postId, and no attribute set is passed.
     */
    public LikenolikeBox(Context context, float dimension, String orem_ipsum, int wallbox) {
        this(context, null, dimension, orem_ipsum, wallbox);
    }

    LikeListener likeListener;
    NoLikeListener noLikeListener;

    public LikenolikeBox(Context context, AttributeSet attributeSet, float dimension, String postId, int boxType) {

        super(context, attributeSet);
        this.context = context;
        this.postId = postId;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.likenolikebox, this, true);

        // For box type 1 with dimension 8.7, dm is 8, giving padding left 8, top 10, right 0,
        // bottom 9. Any other type gets only the left padding.
        if (boxType == 1) {
            int dm = (int) dimension;
            this.setPadding(dm, dm + 2, 0, dm + 1);
        } else {
            this.setPadding((int) dimension, 0, 0, 0);
        }

        likesView = (TextView) findViewById(R.id.likeviews);
        noLikesView = (TextView) findViewById(R.id.nolikeviews);

        likeButton = (ImageButton) findViewById(R.id.ilikebutton);
        likeButton.setFocusable(false);
        if (likeButton != null) {
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                        // "1" is sent as the likenolike value for a like.
                        new VoteTask(LikenolikeBox.this.context).execute(LikenolikeBox.this.postId, "1");
                    } else {
                        AppUtils.showShortToast("Cannot like a post in offline mode", view.getContext());
                    }
                }
            });
        }

        noLikeButton = (ImageButton) findViewById(R.id.inolikebutton);
        noLikeButton.setFocusable(false);
        if (noLikeButton != null) {
            noLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                        // "2" is sent as the likenolike value for a dislike.
                        new VoteTask(LikenolikeBox.this.context).execute(LikenolikeBox.this.postId, "2");
                    } else {
                        AppUtils.showShortToast("Cannot dislike a post in offline mode", view.getContext());
                    }
                }
            });
        }
    }

    /**
     * Each vote gets a new task. The server's reply is kept in the enclosing response field, which
     * showVoteResult reads.
     */
    private class VoteTask extends AsyncTask<String, Integer, String> {
        private Context context;
        ProgressDialog progressDialog;

        public VoteTask(Context ctx) {
            context = ctx;
            progressDialog = new ProgressDialog(ctx);
        }

        /**
         * Always returns null. The outcome is carried only in the response field that sendVote
         * sets.
         */
        protected String runVote(String... params) {
            sendVote(params[0], params[1]);
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            // The dialog cannot be dismissed by the user; only showVoteResult or onCancelled
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return runVote(params);
        }

        protected void showVoteResult(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The pattern "[|]" splits on a literal pipe. For example, "post_ok|x|12|3|1" sets
            // likes to 12 and dislikes to 3, and tints the like button with the accent colour.
            String[] res = response.split("[|]");
            if (res[0].equals("post_ok")) {
                likesView.setText(res[2]);
                noLikesView.setText(res[3]);
                // 0 means no vote, 1 means liked and 2 means disliked. The chosen button gets the
                // accent colour and the other gets the hint colour.
                if (res[4].equals("0")) {
                    noLikeButton.setColorFilter(AppConfig.hintColor);
                    likeButton.setColorFilter(AppConfig.hintColor);
                }
                if (res[4].equals("1")) {
                    likeButton.setColorFilter(AppConfig.accentColor);
                    noLikeButton.setColorFilter(AppConfig.hintColor);
                }
                if (res[4].equals("2")) {
                    noLikeButton.setColorFilter(AppConfig.accentColor);
                    likeButton.setColorFilter(AppConfig.hintColor);
                }
            } else {
                // Any reply not starting with "post_ok" is shown to the user as is.
                AppUtils.showShortToast(response, context);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showVoteResult(result);
        }

        /**
         * Runs instead of onPostExecute after sendVote calls cancel on a network failure.
         */
        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again.", context);
        }

        /**
         * The vote goes as a form-urlencoded POST body built by Uri.Builder, which escapes each
         * value. The connect timeout is 14 s and the read timeout is 10 s.
         */
        public void sendVote(String pid, String action) {
            HttpURLConnection httpurlconnection = null;
            try {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("pid", pid)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("likenolike", action)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android").appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                String query = builder.build().getEncodedQuery();
                URL url = new URL(AppConfig.wallLikeUrl);
                httpurlconnection = (HttpURLConnection) url.openConnection();
                httpurlconnection.setConnectTimeout(14000);
                httpurlconnection.setReadTimeout(10000);
                httpurlconnection.setDoOutput(true);
                httpurlconnection.setRequestMethod("POST");
                // The team code is sent as a header, and the hashed device id in the body.
                httpurlconnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The declared length uses the same getBytes() call whose bytes are written below,
                // so the length matches the body.
                httpurlconnection.setFixedLengthStreamingMode(query.getBytes().length);
                httpurlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(httpurlconnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                BufferedInputStream inputStream = new BufferedInputStream(httpurlconnection.getInputStream());
                response = HttpUtil.readStream(inputStream);
            } catch (MalformedURLException malformedurlexception) {
                response = "post_error";
                // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so
                // the "post_error" text is never split.
                cancel(true);
            } catch (SocketTimeoutException e) {
                response = "post_error";
                cancel(true);
            } catch (IOException ioexception) {
                response = "post_error";
                cancel(true);
            } finally {
                // The connection is closed on both success and failure.
                if (httpurlconnection != null)
                    httpurlconnection.disconnect();
            }
        }
    }

    public void setLikes(String likes) {
        likesView.setText(likes);
    }

    public void setNoLikes(String dislikes) {
        noLikesView.setText(dislikes);
    }

    /**
     * Uses the same 0/1/2 mapping as a successful vote reply; any other value leaves both tints
     * unchanged.
     */
    public void setMyLike(String action) {
        if (action.equals("0")) {
            noLikeButton.setColorFilter(AppConfig.hintColor);
            likeButton.setColorFilter(AppConfig.hintColor);
        }
        if (action.equals("1")) {
            likeButton.setColorFilter(AppConfig.accentColor);
            noLikeButton.setColorFilter(AppConfig.hintColor);
        }
        if (action.equals("2")) {
            noLikeButton.setColorFilter(AppConfig.accentColor);
            likeButton.setColorFilter(AppConfig.hintColor);
        }
    }

    public void setCustomButtonLikeListner(LikeListener listener) {
        this.likeListener = listener;
    }

    public void setCustomButtonNoLikeListener(NoLikeListener listener) {
        this.noLikeListener = listener;
    }

    public interface LikeListener {
    }

    public interface NoLikeListener {
    }

}
