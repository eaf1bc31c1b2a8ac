/*
 * Collects a poll question, up to ten answers and an optional suggester name and email, then posts
 * them as a URL-encoded form in the background. A click on the post button checks that the
 * question and the first two answers are non-blank and that a network is available, then starts
 * PollSuggestTask with thirteen strings in a fixed order. postPoll stores the server body, or
 * "post_error" on failure, in the shared response field. On success showResult reads that field as
 * "status|message". On failure the task cancels itself, so onCancelled shows a network toast
 * instead. The caller gets RESULT_OK only after a post_ok reply, and RESULT_CANCELED on cancel,
 * discard or Up.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

@SuppressWarnings("ALL")
public class FragmentPolls_Suggest extends AppCompatActivity {

    EditText questionInput;
    EditText suggesterNameInput;
    EditText suggesterEmailInput;
    EditText answer1Input;
    EditText answer2Input;
    EditText answer3Input;
    EditText answer4Input;
    EditText answer5Input;
    EditText answer6Input;
    EditText answer7Input;
    EditText answer8Input;
    EditText answer9Input;
    EditText answer10Input;

    /**
     * Set to this activity in onCreate. The click listeners, the confirmation dialog, the toasts
     * and the task all get their context from here.
     */
    private static Context appContext;

    private Button postButton = null;
    private Button cancelButton = null;

    /**
     * Written on the background thread by postPoll and read on the UI thread by showResult. It
     * holds either the raw server body or "post_error".
     */
    private String response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must define every view ID looked up below, because the EditText references
        // are used without null checks.
        if (AppConfig.nightMode) {
            setContentView(R.layout.fragment_poll_suggest_dark_mode);
        } else {
            setContentView(R.layout.fragment_poll_suggest);
        }

        //Set action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        //Remove shadow on Lollipop+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0.0f);
        }
        //Handle night mode for Android Lollipop+
        if (AppConfig.nightMode) { //Dark
            // Night mode recolours the action bar on every API level, but the status bar only on
            // Lollipop and later, where setStatusBarColor exists.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppConfig.backgroundDarkColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AppConfig.backgroundDarkColor);
            }
        }
        // Sets the shared AppConfig.enableFeatureCi flag to true each time this screen is created.
        AppConfig.enableFeatureCi = true;

        appContext = this;

        //Initialise views
        questionInput = findViewById(R.id.pquestion);
        suggesterNameInput = findViewById(R.id.psby);
        suggesterEmailInput = findViewById(R.id.psemail);
        answer1Input = findViewById(R.id.pa1);
        answer2Input = findViewById(R.id.pa2);
        answer3Input = findViewById(R.id.pa3);
        answer4Input = findViewById(R.id.pa4);
        answer5Input = findViewById(R.id.pa5);
        answer6Input = findViewById(R.id.pa6);
        answer7Input = findViewById(R.id.pa7);
        answer8Input = findViewById(R.id.pa8);
        answer9Input = findViewById(R.id.pa9);
        answer10Input = findViewById(R.id.pa10);

        //Add listener to 'Suggest'button
        postButton = findViewById(R.id.postpollsuggest);
        // If a layout lacks the post button, no listener is attached and the form simply cannot be
        // submitted.
        if (postButton != null) {
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The fields are read at click time. Answers 3 to 10, the name and the email
                    // may be empty and are still sent, as empty parameters.
                    final String pquestion = questionInput.getText().toString();
                    final String sby = suggesterNameInput.getText().toString();
                    final String semail = suggesterEmailInput.getText().toString();
                    final String a1 = answer1Input.getText().toString();
                    final String a2 = answer2Input.getText().toString();
                    final String a3 = answer3Input.getText().toString();
                    final String a4 = answer4Input.getText().toString();
                    final String a5 = answer5Input.getText().toString();
                    final String a6 = answer6Input.getText().toString();
                    final String a7 = answer7Input.getText().toString();
                    final String a8 = answer8Input.getText().toString();
                    final String a9 = answer9Input.getText().toString();
                    final String a10 = answer10Input.getText().toString();

                    // Checks run in order: question, then a1, then a2. Only the first blank field
                    // gets the error and focus, and the click stops there. Whitespace-only text
                    // counts as blank because of trim().
                    if (pquestion.trim().equals("")) {
                        questionInput.setError(getString(R.string.error_field_required));
                        questionInput.requestFocus();
                        return;
                    }
                    if (a1.trim().equals("")) {
                        answer1Input.setError(getString(R.string.error_field_required));
                        answer1Input.requestFocus();
                        return;
                    }
                    if (a2.trim().equals("")) {
                        answer2Input.setError(getString(R.string.error_field_required));
                        answer2Input.requestFocus();
                        return;
                    }

                    //Check if we have a network connectivity
                    if (AppUtils.isNetworkAvailable(appContext)) {
                        //Start AsyncTask to submit the poll suggestion in background
                        new PollSuggestTask(appContext).execute(pquestion, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, sby, semail);
                    } else {
                        // When offline nothing is sent, and the entered text stays in the form so
                        // the user can retry.
                        AppUtils.showShortToast("Please go online to suggest your own poll", appContext);
                    }
                }
            });
        }

        //Add listener to 'Cancel' button
        cancelButton = findViewById(R.id.cancepollsuggest);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //If the user has entered anything so far show a confirmation dialog. Otherwise just exit
                    final String pquestion = questionInput.getText().toString();
                    final String a1 = answer1Input.getText().toString();
                    final String a2 = answer2Input.getText().toString();
                    // Only the question and the first two answers decide whether to prompt. Text
                    // typed only in other fields (answers 3 to 10, name, email) still exits at
                    // once.
                    if (pquestion.trim().equals("") && a1.trim().equals("") && a2.trim().equals("")) {
                        setResult(RESULT_CANCELED); //RESULT_CANCELED = 0
                        finish();
                    } else {
                        //Build an alert dialog
                        AlertDialog.Builder builder;
                        if (AppConfig.nightMode) {
                            // The dark dialog style is applied only when the app's own night mode
                            // flag is set.
                            builder = new AlertDialog.Builder(appContext, R.style.Darkmodethemestyle);
                        } else {
                            builder = new AlertDialog.Builder(appContext);
                        }
                        // Back or an outside tap won't dismiss the dialog, so the user must choose
                        // Discard or Cancel.
                        builder.setCancelable(false);
                        builder.setMessage("Are you sure you want to discard this poll suggestion?");
                        //Yes
                        builder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setResult(RESULT_CANCELED); //RESULT_CANCELED = 0
                                finish();
                            }
                        });
                        //No
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes only the dialog and leaves the form and its text in
                                // place.
                                dialog.cancel();
                            }
                        });
                        //Create the AlertDialog object and show it
                        builder.create().show();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled. Returning true for every item marks all menu selections
        // as consumed.
        switch (item.getItemId()){
            case android.R.id.home:
                //Go back
                setResult(RESULT_CANCELED); //RESULT_CANCELED = 0
                finish();
                break;
        }
        return true;
    }

    //-------------------------------------------------------------------------
    //AsyncTask class to submit data to server
    private class PollSuggestTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Created in the constructor with the activity context, so the dialog is tied to this
         * screen.
         */
        ProgressDialog progressDialog;

        public PollSuggestTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }
        protected String submitInBackground(String... params) {
            // The parameters are read by index and must be exactly the thirteen strings the click
            // handler passes: question, a1 to a10, name, email. Fewer entries throw
            // ArrayIndexOutOfBoundsException. The result travels in the response field, so this
            // returns null and onPostExecute receives null.
            postPoll(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10], params[11], params[12]);
            return null;
        }
        @Override
        protected String doInBackground(String... params) {
            return submitInBackground(params);
        }
        protected void handleProgress(Integer... values) {
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }
        @Override
        protected void onPreExecute() {
            //Set up load message
            progressDialog.setMessage("Submitting your poll suggestion...");
            // Non-cancelable, so the dialog stays up until showResult or onCancelled dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
        protected void showResult(String result) {
            //Check that Activity is running still
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { //Build.VERSION_CODES.JELLY_BEAN_MR1    =17
                // isDestroyed exists only from API 17. Older devices fall back to isFinishing.
                // Either early return leaves the progress dialog untouched.
                if (isDestroyed()) {
                    return;
                }
            } else {
                if (isFinishing()) { //If the activity is already finishing return
                    return;
                }
            }
            //Dismiss progress dialog box if it is showing
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            //Server response is "status|message"
            final String[] resultComponents = response.split("[|]");
            // "[|]" matches a literal bar, since a bare "|" in a regex is alternation. For
            // example, "post_ok|Thanks" gives status "post_ok" and the toast "Thanks". A post_ok
            // reply must carry a message after the bar, because index 1 is read.
            final String resultStatus = resultComponents[0];
            if (resultStatus.equals("post_ok")) {
                //Display success message
                AppUtils.showShortToast(resultComponents[1], getApplicationContext());
                //Return OK to calling activity to indicate success
                setResult(RESULT_OK);
                // RESULT_OK must be set before finish() for the calling activity to receive it.
                finish();
            } else {
                // Any other status shows the whole raw response as the toast, and the form stays
                // open for another try.
                AppUtils.showShortToast(response, getApplicationContext());
            }
        }
        @Override
        protected void onCancelled() {
            //Dismiss progress dialog box if it is showing
            if (progressDialog != null && progressDialog.isShowing()) {
                // After cancel(true) the framework runs this on the UI thread instead of
                // onPostExecute, so showResult and its parsing are skipped.
                progressDialog.dismiss();
            }
            //Show error to user
            AppUtils.showShortToast("Network error, please try again.", getApplicationContext());
        }
        public void postPoll(String pquestion, String a1, String a2, String a3, String a4, String a5, String a6, String a7, String a8, String a9, String a10, String sby, String semail) {
            //Parameters
            final Uri.Builder paramsBuilder = new Uri.Builder()
                    .appendQueryParameter("question", pquestion)
                    .appendQueryParameter("a1", a1)
                    .appendQueryParameter("a2", a2)
                    .appendQueryParameter("a3", a3)
                    .appendQueryParameter("a4", a4)
                    .appendQueryParameter("a5", a5)
                    .appendQueryParameter("a6", a6)
                    .appendQueryParameter("a7", a7)
                    .appendQueryParameter("a8", a8)
                    .appendQueryParameter("a9", a9)
                    .appendQueryParameter("a10", a10)
                    .appendQueryParameter("suggestby", sby)
                    .appendQueryParameter("suggestemail", semail)
                    .appendQueryParameter("key", AppConfig.apiKey)
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("deviceID", AppConfig.hashedDeviceId)
                    .appendQueryParameter("team", AppConfig.teamCode);
            // Produces the percent-encoded body, e.g. "question=Who%3F&a1=...". It is sent as the
            // POST body, not appended to the URL.
            final String query = paramsBuilder.build().getEncodedQuery();
            HttpURLConnection connection = null;
            try {
                //Initialize URL Connection
                connection = (HttpURLConnection) new URL(AppConfig.pollsSuggestUrl).openConnection();
                //Set timeout and method
                connection.setConnectTimeout(14000);
                // Allows 14 seconds to connect and 10 seconds to read. Exceeding either raises
                // SocketTimeoutException, which is handled below.
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // The declared fixed length must equal the bytes written. Both come from
                // query.getBytes(), and an encoded query is pure ASCII, so characters and bytes
                // match.
                connection.setFixedLengthStreamingMode(query.getBytes().length);
                //Set request header
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //Write the parameters
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                // The stream must be closed before getInputStream() below reads the reply, so the
                // request body is complete.
                os.write(query.getBytes());
                os.flush();
                os.close();
                //Read server response
                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                //Convert input stream to string data
                response = HttpUtil.readStream(is);

            } catch (MalformedURLException mEx) {
                response = "post_error";
                cancel(true);
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught before
                // it. Each branch stores "post_error" and cancels the task, which routes the UI to
                // onCancelled.
                response = "post_error";
                cancel(true);
            } catch (IOException e) {
                response = "post_error";
                cancel(true);
            } finally{
                // The connection is null only if opening it failed. Otherwise it is released on
                // both the success and failure paths.
                if(connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
