/*
 * Shows like and no-like counts for one player id with two vote buttons, and posts a vote when
 * either button is tapped. The host fills in the id, counts and own vote through the setters. A
 * tap starts a LikeTask, which shows a blocking progress dialog, posts the form in the background
 * and stores the raw reply in the view's response field. When the task ends, a reply starting with
 * post_ok refreshes the counts and button tints; a network failure cancels the task and shows a
 * toast instead.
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

public class LikenolikeBoxPlayer extends LinearLayout{
	TextView likesView, noLikesView;
	ImageButton likeButton, noLikeButton;
	String pid;
	/**
	 * Written by LikeTask.postLike on the background thread and read by showResult on the UI
	 * thread; the task's own return value stays null, so this field alone carries the reply.
	 */
	private String response;
	Context context;

	public LikenolikeBoxPlayer(Context context) {
		this(context, null);
	}
	public LikenolikeBoxPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/**
	 * Inflates the box layout into this view and caches the labels. Each button is bound to a new
	 * LikeTask with the current pid and a vote code: 1 for like, 2 for no-like. A fresh task is
	 * built per tap because an AsyncTask runs only once.
	 */
	public LikenolikeBoxPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		// Load the view
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.likenolikebox, this, true);
		this.likesView = (TextView) findViewById(R.id.likeviews);
		this.noLikesView = (TextView) findViewById(R.id.nolikeviews);
		likeButton = (ImageButton)findViewById(R.id.ilikebutton);
		likeButton.setFocusable(false);
		if (likeButton != null) {
			likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new LikeTask(context).execute(pid, "1");		
				}
			});
		}
		noLikeButton = (ImageButton)findViewById(R.id.inolikebutton);
		noLikeButton.setFocusable(false);
		if (noLikeButton != null) {
			noLikeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new LikeTask(context).execute(pid, "2");		
				}
			});
		}		
	}

	/**
	 * Call this before any tap: the click handlers read pid when clicked, not when constructed.
	 */
	public void setPid(String pid) {
		this.pid=pid;
	}
	public void setLikes(String likesView) {
		this.likesView.setText(likesView);
	}
	public void setNoLikes(String noLikesView){
		this.noLikesView.setText(noLikesView);
	}
	
	/**
	 * Vote codes: 0 greys both buttons, 1 highlights like, 2 highlights no-like; any other code
	 * leaves the tints unchanged. showResult applies the same mapping to the server reply.
	 */
	public void setMyLike(String myLike) {
		if (myLike.equals("0")){
			noLikeButton.setColorFilter(AppConfig.hintColor);
			likeButton.setColorFilter(AppConfig.hintColor);
		}
		if (myLike.equals("1")){
			likeButton.setColorFilter(AppConfig.accentColor);
			noLikeButton.setColorFilter(AppConfig.hintColor);
		}
		if (myLike.equals("2")){
			noLikeButton.setColorFilter(AppConfig.accentColor);
			likeButton.setColorFilter(AppConfig.hintColor);
		}
		
	}
	CustomButtonLikeListener likeListener;
	public void setCustomButtonLikeListner(CustomButtonLikeListener listener) {
		this.likeListener = listener;
	}

	CustomButtonNoLikeListener noLikeListener;
	public void setCustomButtonNoLikeListener(CustomButtonNoLikeListener listener) {
		this.noLikeListener = listener;
	}

	/**
	 * Dialog lifecycle: onPreExecute shows a non-cancelable dialog on the UI thread, then either
	 * onPostExecute or, after cancel(true), onCancelled dismisses it.
	 */
	private class LikeTask extends AsyncTask<String, Integer, String> {
		private Context context;		
		ProgressDialog progressDialog;
		public LikeTask(Context context) {
			this.context = context;
			progressDialog = new ProgressDialog(context);			
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = runRequest(params);
			return response;
		}
		/**
		 * Always returns null; the reply reaches the UI through the outer response field that
		 * postLike sets.
		 */
		protected String runRequest(String... params) {
			String response = null;
			postLike(params[0],params[1]);
			return response;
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
			showResult(result);
		}

		protected void showResult(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			} 
			// Reply fields are separated by '|': status, ?, likes, no-likes, own vote
			String[] k=response.split("[|]");
			if (k[0].equals("post_ok")){
				likesView.setText(k[2]);
				noLikesView.setText(k[3]);
				if (k[4].equals("0")){
					noLikeButton.setColorFilter(AppConfig.hintColor);
					likeButton.setColorFilter(AppConfig.hintColor);
				}
				if (k[4].equals("1")){
					likeButton.setColorFilter(AppConfig.accentColor);
					noLikeButton.setColorFilter(AppConfig.hintColor);
				}
				if (k[4].equals("2")){
					noLikeButton.setColorFilter(AppConfig.accentColor);
					likeButton.setColorFilter(AppConfig.hintColor);
				}				
			} else {
				AppUtils.showShortToast(response,context);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected void updateProgress(Integer... values) {

		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			} 
			AppUtils.showShortToast("Network error, please try again.", context);
		}	
		
		/**
		 * Posts the player id, user id, vote code, key, platform and hashed device id as a
		 * URL-encoded form, with a team header. It waits at most 14 s to connect and 10 s per
		 * read.
		 */
		public void postLike(String pid,String likenolike) {
	        HttpURLConnection urlConnection = null;
	        try {
	            final String LIKESTATSURL= AppConfig.playerStatsLikesUrl;
	        	Uri.Builder builder = new Uri.Builder()
		            .appendQueryParameter("pid", pid)
		            .appendQueryParameter("uid", AppConfig.userId)
		            .appendQueryParameter("likenolike", likenolike)
		            .appendQueryParameter("key", AppConfig.apiKey)
		            .appendQueryParameter("os", "android")
		            .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
	        	String query = builder.build().getEncodedQuery();
	            URL url = new URL(LIKESTATSURL);
	            urlConnection = (HttpURLConnection) url.openConnection();
	            urlConnection.setConnectTimeout(14000);
	            urlConnection.setReadTimeout(10000);
	            urlConnection.setDoOutput(true);
	            urlConnection.setRequestMethod("POST");
	            urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
	            // The encoded query is plain ASCII, so its byte count is the exact body length
	            // that fixed-length mode requires.
	            urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
	            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            OutputStream out  = new BufferedOutputStream(urlConnection.getOutputStream());
	            out.write(query.getBytes());
	            out.flush();
	            out.close();
	            BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
	            response=HttpUtil.readStream(inputStream);
	        } catch (MalformedURLException e) {
	            // Each failure branch stores post_error and cancels the task, so onCancelled
	            // handles it instead of showResult.
	            response="post_error";
	            cancel(true);
	        } catch (SocketTimeoutException e) {
	            response="post_error";
	            cancel(true);
	        } catch (IOException e) {
	            response="post_error";
	            cancel(true);
	        }  finally {
	            // Runs on success and failure alike, releasing the connection.
	            if (urlConnection!=null) urlConnection.disconnect();
	        }
	    }

	}

	public interface CustomButtonLikeListener {
	}

	public interface CustomButtonNoLikeListener {
	}   

}
