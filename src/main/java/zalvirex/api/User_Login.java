/*
 * Collects an email or username and a password in a window sized to 80% of the screen width. It
 * posts them as a form on a background AsyncTask and acts on the pipe-delimited reply. On a reply
 * starting with login_ok, it copies the current AppConfig member fields into temp_ keys of the
 * app_members preferences, stores the new member there and in AppConfig, and returns RESULT_OK to
 * the caller. A second task posts only the email field to request password recovery. Both tasks
 * share the email, password and response fields, and the loginTask and forgotTask fields stay
 * non-null while a run is pending, which blocks a second click from starting another.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class User_Login extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used by both tasks for alerts and toasts; cleared to
     * null in onDestroy.
     */
    private Context context;

    // UI references.
    private String email;
    private String password;
    EditText emailField;
    EditText passwordField;
    Button guestButton;
    Button verifiedUserButton;
    TextView titleView;
    ImageButton showPassButton;
    /**
     * Non-null from the login click until onPostExecute or onCancelled resets it; the click
     * handler returns early while it is set.
     */
    private LoginTask loginTask = null;
    /**
     * Raw body of the last server reply: each task clears it in onPreExecute, fills it on the
     * background thread, then reads it in onPostExecute.
     */
    String response = "";
    /**
     * Same guard as loginTask, for the password recovery request.
     */
    private ForgotPasswordTask forgotTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.nightMode){
            setContentView(R.layout.activity_user_login_dark_mode);
        } else {
            setContentView(R.layout.activity_user_login);
        }

        //change dialog width
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            // Width is 80% of the screen in pixels, truncated by the int cast, e.g. 1080 px gives
            // 864; any failure keeps the default window size.
            getWindow().setLayout((int)(width * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {}

        context = this;
        emailField = (EditText) findViewById(R.id.rEmail);
        passwordField = (EditText) findViewById(R.id.rPass);
        guestButton = (Button) findViewById(R.id.newguest);
        verifiedUserButton = (Button) findViewById(R.id.newverifieduser);
        titleView = (TextView) findViewById(R.id.logintitle);

        if (!AppConfig.nightMode) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.baseline_account_circle_white_24);
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // uses of the same resource.
            drawable.mutate();
            drawable.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        findViewById(R.id.logincancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_CANCELED so the caller can tell a dismissed dialog apart from a
                // successful login.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.loginlogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks while a login request is still pending.
                if (loginTask != null) {
                    return;
                }

                // Reset errors.
                emailField.setError(null);
                passwordField.setError(null);

                // Store values at the time of the login attempt.
                email = emailField.getText().toString();
                password = passwordField.getText().toString();

                // Both checks always run, so both fields show an error when both are empty; focus
                // ends on the password field because its check runs last.
                if (email.length() == 0) {
                    emailField.setError("Required field");
                    emailField.requestFocus();
                }

                if (password.length() == 0) {
                    passwordField.setError("Required field");
                    passwordField.requestFocus();
                }

                // The task reads the email and password fields stored above, so they must be set
                // before execute.
                if (email.length() > 0 && password.length() > 0) {
                    // Show a progress spinner, and kick off a background task to perform the user login attempt.
                    loginTask = new LoginTask(v.getContext());
                    loginTask.execute((Void) null);
                }
            }

        });

        showPassButton = (ImageButton) findViewById(R.id.showpass);
        if (showPassButton != null) {
            showPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the exact text plus password type counts as hidden; any other input
                    // type is switched to hidden on click.
                    if(passwordField.getInputType()==(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)){
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        if (AppConfig.nightMode){
                            showPassButton.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                        } else {
                            showPassButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                        }
                    } else {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        if (AppConfig.nightMode){
                            showPassButton.setImageResource(R.drawable.ic_visibility_white_24dp);
                        } else {
                            showPassButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                        }
                    }
                    // Puts the cursor back at the end of the text after the input type change.
                    passwordField.setSelection(passwordField.getText().length());
                }
            });
        }

        // The become-verified button is shown only when AppConfig.guestUserName is exactly
        // deleted.
        if (AppConfig.guestUserName.equals("deleted")) {
            verifiedUserButton.setVisibility(View.VISIBLE);
        } else {
            verifiedUserButton.setVisibility(View.GONE);
        }
        if (verifiedUserButton != null) {
            verifiedUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), BecomeVerified.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // FORWARD_RESULT hands this activity's result target to BecomeVerified, so the
                    // caller gets that activity's result once this one finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                }
            });
        }//end get new member account

        findViewById(R.id.forgotpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forgotTask != null) {
                    return;
                }

                // Reset errors.
                emailField.setError(null);

                // Store values at the time of the login attempt.
                email = emailField.getText().toString();

                // Only the email field is sent; it may hold an email or a username, and an empty
                // value stops before any request.
                if (email.length() > 0) {
                    // Show a progress spinner, and kick off a background task to perform the password recovery attempt.
                    forgotTask = new ForgotPasswordTask(v.getContext());
                    forgotTask.execute((Void) null);
                } else {
                    emailField.setError("Enter your email or username and click forgot password");
                    emailField.requestFocus();
                }
            }

        });

    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        try {
            // Only tasks still RUNNING are cancelled; the references are then cleared so the
            // destroyed activity is not reached through them.
            if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                loginTask.cancel(true);
            }
            if (forgotTask != null && forgotTask.getStatus() == AsyncTask.Status.RUNNING) {
                forgotTask.cancel(true);
            }
            loginTask = null;
            forgotTask = null;
            context = null;
        } catch (Exception ignoredError) {
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Built on the clicked view's context and shown non-cancelable, so the user cannot dismiss
         * it while the request runs.
         */
        ProgressDialog progressDialog;
        public LoginTask(Context ctx) {
            progressDialog = new ProgressDialog(ctx);
        }
        @Override
        protected void onPreExecute() {
            // Clears the shared response so a reply from an earlier run is not read as this one's.
            response = "";
            progressDialog.setMessage("Authenticating...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String data = new Uri.Builder()
                    .appendQueryParameter("umail", email)
                    .appendQueryParameter("upass", password)
                    .appendQueryParameter("key", AppConfig.apiKey)
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("deviceid", AppConfig.hashedDeviceId)
                    .build()
                    .getEncodedQuery();

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(AppConfig.userAuthUrl)
                        .openConnection();
                // Waits up to 14 seconds to connect and 10 seconds per read; exceeding either ends
                // in SocketTimeoutException.
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Brightfield");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The encoded body is plain ASCII, so its byte length matches exactly what is
                // written below.
                conn.setFixedLengthStreamingMode(data.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(data.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(conn.getInputStream());
                response = HttpUtil.readStream(in);
            } catch (MalformedURLException ex) {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so each
                // failure caught here ends with the network error toast and the returned value is
                // not used.
                cancel(true);
            } catch (SocketTimeoutException ex1) {
                cancel(true);
            } catch (IOException ex2) {
                cancel(true);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the guard first lets the user retry after a rejected login.
            loginTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty reply shows nothing and leaves the dialog open for another try.
            if (response.length() > 0){
                // The pattern [|] matches a literal pipe, while a bare | would match the empty
                // string and split between every character. For login_ok|42|alice|{nil}|tok the
                // parts are login_ok, 42, alice, {nil}, tok.
                String strParts[] = response.split("[|]");

                if (strParts[0].equals("login_ok")) {
                    //store previous and new member details
                    SharedPreferences sharedPref = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The previous member's AppConfig values are saved under temp_ keys before
                    // AppConfig is overwritten below; reversing the order would store the new
                    // member in both places.
                    editor.putString("temp_app_uid", AppConfig.userId); // previous member id
                    editor.putString("temp_app_uname", AppConfig.userName); // previous member username
                    editor.putString("temp_app_nickname", AppConfig.userNickname); // previous member nickname
                    editor.putString("temp_app_ustatus", AppConfig.guestUserName); // previous member status
                    editor.putString("temp_app_utoken", AppConfig.sessionToken); // previous member token
                    editor.putString("app_ustatus", "verified"); // app member status
                    editor.putInt( "app_uactivated", 1); // app member active flag
                    editor.putBoolean("app_uloggedin", true); // app member current login status
                    editor.putString("app_uid", strParts[1]); // app member id
                    editor.putString("app_uname", strParts[2]); // app member username
                    editor.putString("app_upass", ""); // app member password
                    // {nil} marks a member without a nickname and is stored as an empty string.
                    if (strParts[3].equals("{nil}")) { // no nickname
                        editor.putString("app_nickname", "");
                    } else {
                        editor.putString("app_nickname", strParts[3]);
                    }
                    editor.putString("app_utoken", strParts[4]); // app member token
                    // apply() writes the preferences asynchronously, so the activity can finish
                    // straight away.
                    editor.apply();

                    //store user details if login is successful
                    // userId, userName, selectedCategory, userNickname, sessionToken
                    AppConfig.userId = strParts[1]; //current player id
                    AppConfig.userName = strParts[2]; // current player username
                    AppConfig.selectedCategory = ""; // current player password
                    if (strParts[3].equals("{nil}")) { // no nickname
                        AppConfig.userNickname = "";
                    } else {
                        AppConfig.userNickname = strParts[3];
                    }
                    AppConfig.sessionToken = strParts[4]; // current player token
                    AppConfig.isLoggedIn = true;
                    AppConfig.guestUserName = "verified";

                    setResult(RESULT_OK);
                    finish();

                } else {
                    // Any first part other than login_ok is shown as the error text, e.g. a reply
                    // with no pipe is shown whole.
                    AppUtils.showAlertDialog(strParts[0], context,false); // display error message
                }//end if login successful or not authed
            } // if there is a response

        }

        @Override
        protected void onCancelled() {
            // Reached after any caught network failure in doInBackground, or after onDestroy
            // cancels the task.
            loginTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again. Please check your internet connection and try again", context);
        }
    }

    /**
     * Represents an asynchronous password recovery task used to recover the user's password.
     */
    public class ForgotPasswordTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Non-cancelable progress dialog built on the clicked view's context.
         */
        ProgressDialog progressDialog;
        public ForgotPasswordTask(Context ctx) {
            progressDialog = new ProgressDialog(ctx);
        }
        @Override
        protected void onPreExecute() {
            // Clears the shared response so an earlier reply is not mistaken for this one.
            response = "";
            progressDialog.setMessage("Working...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Same form as the login request, but without the password.
            String data = new Uri.Builder()
                    .appendQueryParameter("umail", email)
                    .appendQueryParameter("key", AppConfig.apiKey)
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("deviceid", AppConfig.hashedDeviceId)
                    .build()
                    .getEncodedQuery();

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(AppConfig.forgotPassUrl)
                        .openConnection();
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Brightfield");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                conn.setFixedLengthStreamingMode(data.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(data.getBytes());
                out.flush();
                out.close();

                InputStream in = new BufferedInputStream(conn.getInputStream());
                response = HttpUtil.readStream(in);
            } catch (MalformedURLException ex) {
                // Cancelling routes every caught failure to onCancelled and its network error
                // toast.
                cancel(true);
            } catch (SocketTimeoutException ex1) {
                cancel(true);
            } catch (IOException ex2) {
                cancel(true);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            forgotTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Success is only the exact reply forgot_ok; any other body, including an empty one,
            // is shown as the error text.
            if (response.equals("forgot_ok")) {
                AppUtils.showAlertDialog("Done! Please check your inbox or junk/spam folder for your password recovery email", context,false);
                // Focus moves to the password field so the user can enter the recovered password.
                passwordField.requestFocus();
            }else{
                AppUtils.showAlertDialog(response, context,false); // display error message
            }

        }

        @Override
        protected void onCancelled() {
            // Clears the guard so recovery can be retried after a network failure.
            forgotTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again. Please check your internet connection and try again", context);
        }
    }


}
