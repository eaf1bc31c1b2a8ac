/*
 * Collects an info tag suggestion (title, description, tag, URL) and posts it to a server from a
 * background SuggestionTask. sendsuggestion checks the form and starts the task. submit joins the
 * fields into one <br>-separated text, and postSuggestion sends it as a form-encoded POST and
 * stores the reply body in response. onSubmitResult then reads that field on the main thread to
 * thank the user and close, or to ask for a retry.
 */
package zalvirex.api;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class WallBotSuggestion extends AppCompatActivity {

	EditText titleEdit, descriptionEdit, tagEdit, urlEdit;
	String title, description, tag, url;
	/**
	 * Written on the background thread by postSuggestion and read by onSubmitResult after the task
	 * ends.
	 */
	private String response;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Night mode uses a separate layout and, from Lollipop on, a dark action bar and status
		// bar.
		if(AppConfig.nightMode) {
			setContentView(R.layout.infotagsuggest_dark_mode);
		}
		else {
			setContentView(R.layout.infotagsuggest);
		}
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ab.setElevation(0);
		}
		if(AppConfig.nightMode) {
			ab.setBackgroundDrawable(new ColorDrawable(AppConfig.backgroundDarkColor));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				this.getWindow().setStatusBarColor(AppConfig.backgroundDarkColor);
			}
		}

		titleEdit = (EditText)this.findViewById(R.id.editText1);
		descriptionEdit = (EditText)this.findViewById(R.id.editText2);
		tagEdit = (EditText)this.findViewById(R.id.editText3);
		urlEdit = (EditText)this.findViewById(R.id.editText4);
		tagEdit.setSingleLine(true);
		urlEdit.setSingleLine(true);

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Every menu item is reported as handled, but only the up button closes the form.
		if (id == android.R.id.home) {

			finish();
		}

		return true;
	}

	public void cancel(View view) {

		finish();
	}

	public void sendsuggestion(View view){

		title = titleEdit.getText().toString();
		description = descriptionEdit.getText().toString();
		tag = tagEdit.getText().toString();
		url = urlEdit.getText().toString();


		// Only title and description are required, and only the exact empty string is rejected, so
		// a field of spaces passes; tag and URL may be empty.
		if(title.equals("")){
			AppUtils.showShortToast("Please enter a title", this);
			return;
		}

		if(description.equals("")){
			AppUtils.showShortToast("Please enter a description", this);
			return;
		}

		SuggestionTask task = new SuggestionTask();
		// This argument order is what submit reads as params[0] to params[3].
		task.execute(title, description, tag, url);

	}



	private class SuggestionTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			return submit(params);
		}

		@Override
		protected void onPostExecute(String result) {

			onSubmitResult(result);
		}

		@Override
		protected void onCancelled() {

			onSubmitResult(null);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}


		/**
		 * Always returns null; the outcome travels in the response field instead of the return
		 * value.
		 */
		protected String submit(String... params){

			String details = "";


			details += getResources().getString(R.string.app_name) + "<br>";


			details += "<br>Title: " + params[0];

			details += "<br><br> Description: " + params[1] ;

			details += "<br><br> Tag: " + params[2] ;

			details += "<br><br> Url/Website: " + params[3] ;


			details += "<br><br> device: " + AppConfig.hashedDeviceId;




			//send the suggestion here
			postSuggestion(details);

			return null;
		}

		protected void onSubmitResult(String result){

			// Only an exact "ok" body counts as success; any other text gets the retry message.
			if(response.equals("ok")){

				AppUtils.showShortToast("Thank you for suggesting an InfoTag for " + getResources().getString(R.string.app_name), getApplicationContext());

				finish();

			}
			else{

				AppUtils.showShortToast("Your suggestion has not been send. Please check your internet connection and try again", getApplicationContext());

			}



		}

		protected void reportProgress(Integer... values){

		}

		public void postSuggestion(String details){
			HttpURLConnection conn = null;
			String serverUrl = "http://www.apiserver.example/tags/sendinfotagsuggestion.asp";

			try{

				// The whole details text goes into one URL-encoded data field, so the body is
				// plain ASCII and its byte count is the length declared below.
				String parameters = "device=1&data=" + URLEncoder.encode(details, "UTF-8");

				// Create a URL for the desired page
				URL url = new URL(serverUrl);

				//open POST connection
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(14000);
				conn.setReadTimeout(10000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// Fixed-length streaming needs the declared length to equal the bytes written, so
				// both use parameters.getBytes().
				conn.setFixedLengthStreamingMode(parameters.getBytes().length);

				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				//send request
				OutputStream out = new BufferedOutputStream(conn.getOutputStream());

				out.write(parameters.getBytes());
				out.flush();
				out.close();

				// Handle the response
				BufferedInputStream inFromServer = new BufferedInputStream(conn.getInputStream());
				response = HttpUtil.readStream(inFromServer);


			}
			catch(MalformedURLException e){

				response = "err";
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, which
				// still reports the result to the user.
				cancel(true);

			}
			catch(SocketTimeoutException e){

				response = "err";
				cancel(true);

			}
			catch(IOException e){

				response = "err";
				cancel(true);

			}
			finally{
				// The connection is released whether the send succeeded or failed.
				if(conn != null){

					conn.disconnect();

				}
			}

		}

	}

}
