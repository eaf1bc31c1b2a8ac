/*
 * Collects a news source's name and address, rejects blank fields, and posts both with the app
 * key, hashed device id and user id as a URL-encoded form from a background AsyncTask. A
 * non-cancelable progress dialog covers the screen from onPreExecute until onPostExecute or
 * onCancelled dismisses it. The reply body decides the outcome: exactly suggest_ok thanks the user
 * and finishes the activity, any other text is shown as a toast, and an IOException cancels the
 * task so that onCancelled reports a network error instead.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form for suggesting a news source (started from LinksSources): the source's name and address are
 * posted to the server, and the screen closes once the server accepts them.
 */
public class SourceSuggestion extends AppCompatActivity {

    /**
     * Read by the click listener at tap time, so the values sent are whatever the fields hold at
     * that moment.
     */
    EditText sourceNameInput;
    EditText sourceUrlInput;
    private Button sendButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_suggestion);

        sourceNameInput = findViewById(R.id.suggestsourcename);
        sourceUrlInput = findViewById(R.id.suggestsourceurl);

        sendButton = findViewById(R.id.suggestsourcesend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The texts are copied here on the main thread and passed to execute, so the
                // background thread never reads the views.
                final String sname = sourceNameInput.getText().toString();
                final String surl = sourceUrlInput.getText().toString();

                // Both fields are required; focus goes to the first empty one, and whitespace
                // alone counts as empty.
                if (sname.trim().equals("")) {
                    sourceNameInput.setError(getString(R.string.error_field_required));
                    sourceNameInput.requestFocus();
                    return;
                }
                if (surl.trim().equals("")) {
                    sourceUrlInput.setError(getString(R.string.error_field_required));
                    sourceUrlInput.requestFocus();
                    return;
                }

                //Check if we have a network connectivity
                if (AppUtils.isNetworkAvailable(SourceSuggestion.this)) {
                    // The activity is passed so the progress dialog is attached to this screen's
                    // window; each tap that passes the checks starts a separate task.
                    new SourceSuggestTask(SourceSuggestion.this).execute(sname, surl);
                } else {
                    AppUtils.showShortToast("Please go online to suggest a news source", SourceSuggestion.this);
                }
            }
        });
    }

    //-------------------------------------------------------------------------
    //AsyncTask class to submit the suggestion to server
    private class SourceSuggestTask extends AsyncTask<String, Void, String> {

        /**
         * Created in the constructor with the activity context, so it exists before onPreExecute
         * shows it.
         */
        ProgressDialog progressDialog;

        public SourceSuggestTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Sending your suggestion...");
            // With cancelable off, the back key cannot dismiss the dialog, so it stays up until
            // the task ends.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Parameter order follows execute(sname, surl): index 0 is the name and index 1 is the
            // address.
            return postSource(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String response) {
            //Check that Activity is running still
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices fall back
                // to isFinishing; once the activity is gone, neither the dialog nor the toast is
                // touched.
                if (isDestroyed()) {
                    return;
                }
            } else {
                if (isFinishing()) {
                    return;
                }
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only an exact match counts as success, so a reply of "suggest_ok " with a trailing
            // space is shown as a toast and the form stays open.
            if (response.equals("suggest_ok")) {
                // The application context is used because finish() follows at once and the toast
                // outlives the activity.
                AppUtils.showShortToast("Thank you for suggesting a news source", getApplicationContext());
                finish();
            } else {
                AppUtils.showShortToast(response, getApplicationContext());
            }
        }

        /** Runs in place of onPostExecute after postSource calls cancel(true) on a network error. */
        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The dismissed-activity check of onPostExecute is not repeated here, so this toast
            // shows even if the screen has closed.
            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }

        String postSource(String sname, String surl) {
            // A Uri.Builder holding only query parameters yields the percent-encoded
            // name=value&... text that becomes the POST body.
            final String query = new Uri.Builder()
                    .appendQueryParameter("key", AppConfig.apiKey)
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("deviceid", AppConfig.hashedDeviceId)
                    .appendQueryParameter("uid", AppConfig.userId)
                    .appendQueryParameter("sname", sname)
                    .appendQueryParameter("surl", surl)
                    .build().getEncodedQuery();
            String response = "";
            HttpURLConnection connection = null;
            try {
                // The endpoint is appended directly to baseUrl, so baseUrl must already end with
                // its path separator.
                connection = (HttpURLConnection) new URL(AppConfig.baseUrl + "mobile_json_sources_suggest.aspx").openConnection();
                // A connect (14 s) or read (10 s) timeout throws an IOException, which reaches the
                // catch below and cancels the task.
                connection.setConnectTimeout(14000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Fixed-length streaming needs the exact byte count; both this call and the write
                // use query.getBytes(), so the declared length matches the bytes sent.
                connection.setFixedLengthStreamingMode(query.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                os.write(query.getBytes());
                os.flush();
                os.close();
                // HttpURLConnection's getInputStream throws an IOException on HTTP error statuses,
                // so a 4xx or 5xx reply also ends in onCancelled rather than as a toast of its
                // body.
                response = HttpUtil.readStream(new BufferedInputStream(connection.getInputStream()));
            } catch (IOException e) {
                // Called from the worker thread, cancel(true) marks the task so that onCancelled
                // runs instead of onPostExecute, and the empty response returned below is
                // discarded.
                cancel(true);
            } finally {
                // Runs on success and on failure; connection stays null only if openConnection
                // itself threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }
    }
}
