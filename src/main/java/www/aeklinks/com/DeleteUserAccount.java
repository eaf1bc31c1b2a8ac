/*
 * Lets a signed-in user permanently delete their account on the server. onCreate refuses to open
 * for an account already marked deleted; otherwise it fills in the name lines and wires the
 * buttons. Confirm leads to confirmDelete, which asks a verified account for its password in a
 * dialog and starts the request with an empty password for any other account. DeleteTask posts the
 * form to AppConfig.deleteAccountUrl off the UI thread and keeps the raw reply in the activity's
 * deleteResponse. On a delete_ok reply it rewrites the stored member preferences and AppConfig
 * with the values the server returns, then finishes with RESULT_OK.
 */
package www.aeklinks.com;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.HttpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class DeleteUserAccount extends AppCompatActivity {
    Button cancelButton, confirmButton;
    TextView deleteText, nicknameText, usernameText;

    String deleteUrl="";
    /**
     * Holds a DeleteTask from its creation until it finishes or is cancelled. While it is set,
     * confirmDelete ignores further taps. handleResult, onCancelled and onDestroy set it back to
     * null.
     */
    private DeleteTask deleteTask = null;
    /**
     * Raw server reply. The background thread writes it in sendDeleteRequest and handleResult
     * reads it on the UI thread. onPreExecute empties it so a reply from an earlier attempt is
     * never read again.
     */
    String deleteResponse = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_user_account);

        // The guest-name field doubles as the account status. For "deleted" the screen closes at
        // once, and the return skips the view setup below, which would otherwise still run after
        // finish().
        if(AppConfig.guestUserName.equals("deleted")){
            setResult(RESULT_CANCELED);
            finish();
            AppUtils.showShortToast("Cannot delete an already deleted account",DeleteUserAccount.this);
            return;
        }

        deleteText = (TextView) findViewById(R.id.deletetext);
        nicknameText = (TextView) findViewById(R.id.deletenickname);
        usernameText = (TextView) findViewById(R.id.deleteusername);

        // With no userNickname only the handle line is filled; otherwise the id shows as the
        // main name and the handle moves to the second line.
        if (AppConfig.userNickname.equals("")) {
            nicknameText.setText("@" + AppConfig.userName);
        }else {
            nicknameText.setText(AppConfig.userNickname);
            usernameText.setText("@" + AppConfig.userName);
        }

        deleteText.setText("If you do not think you will use " + getResources().getString(R.string.app_name) + " again and would like your account deleted, we can take care of this for you. Please note that this action is permanent and you will not be able to reactivate your account, post on the Wall or retrieve any of the content or information you have added but you will still be able to vote in polls, rate players and predict match results\n\n" +
                "If you would still like your account deleted, click \"Delete My Account\"");

        // Built here but never read in this class; the UTF-8 fallback only drops the encoding of
        // the uid and name.
        try {
            deleteUrl = AppConfig.userDownloadInfoUrl + "&uid=" + URLEncoder.encode(AppConfig.userId, "UTF-8") + "&uname=" + URLEncoder.encode(AppConfig.userName,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            deleteUrl = AppConfig.userDownloadInfoUrl + "&uid=" + AppConfig.userId + "&uname=" + AppConfig.userName;
        }

        cancelButton = (Button) findViewById(R.id.deletecancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        confirmButton = (Button) findViewById(R.id.deletedyes);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete();
                }
            });
        }

    }

    void confirmDelete(){
        // A pending request already owns the progress dialog and the shared response field, so a
        // further tap is ignored.
        if (deleteTask != null) {
            return;
        }
        // Only a "verified" account is asked for its password. Any other status sends the request
        // with an empty upass.
        if (AppConfig.guestUserName.equals("verified")){
            int paddingPixel = (int) AppUtils.scaleByDensity(14, this);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);

            TextView text = new TextView((this));
            text.setText("Enter your password to permanently delete your account:");
            layout.addView(text);

            final EditText passwordInput = new EditText(this);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(passwordInput);

            AlertDialog.Builder alertDialog;

            if (AppConfig.nightMode) {
                alertDialog = new AlertDialog.Builder(DeleteUserAccount.this);
            }else {
                alertDialog = new AlertDialog.Builder(DeleteUserAccount.this);
            }

            alertDialog.setCancelable(true);
            alertDialog.setTitle("Delete Account");

            alertDialog.setView(layout);

            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The typed password is sent as entered. An empty entry is not rejected here.
                    deleteAccount(passwordInput.getText().toString());
                }
            });

            alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Canceled.
                        }
                });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }else {
            deleteTask = new DeleteTask(this,"");
            deleteTask.execute((Void) null);
        }
    }

    private void deleteAccount(String password) {
        deleteTask = new DeleteTask(this,password);
        deleteTask.execute((Void) null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // cancel(true) interrupts the running network call and routes the task to onCancelled
            // instead of onPostExecute, so handleResult does not run for a destroyed activity.
            if((deleteTask != null) && (deleteTask.getStatus() == AsyncTask.Status.RUNNING)) {
                deleteTask.cancel(true);
            }
            deleteTask = null;
        }
        catch (Exception e){}
    }


    /**
     * Sends the delete request off the UI thread. The outcome is judged from deleteResponse in
     * handleResult, not from the Boolean result.
     */
    public class DeleteTask extends AsyncTask<Void, Boolean, Boolean> {
        Context context;
        ProgressDialog dialog;
        String password;

        public DeleteTask(Context context, String password) {
            this.context = context;
            this.password=password;
            // The dialog is created once here so that onPreExecute, handleResult and onCancelled
            // all show and dismiss the same instance.
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            deleteResponse = "";
            dialog.setMessage("Deleting your account...");
            // The dialog cannot be dismissed by the user while the request is in flight. Only
            // handleResult or onCancelled close it.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        protected Boolean sendDeleteRequest(Void... unsued) {
            String postData;
            HttpURLConnection urlConnection = null;
            try {
                Uri.Builder builder = new Uri.Builder();
                // The fields travel form-encoded in the POST body. appendQueryParameter
                // percent-encodes each value, so a password "p@ss" appears as "upass=p%40ss" in
                // the string that getEncodedQuery returns.
                builder
                        .appendQueryParameter("upass", password)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                postData  = builder.build().getEncodedQuery();
                URL url = new URL(AppConfig.deleteAccountUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(14000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "ExampleClient");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The declared length and the written bytes both come from getBytes() with the
                // same default charset, so they match. The query is already percent-encoded ASCII.
                urlConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postData.getBytes());
                out.flush();
                out.close();

                // getInputStream throws an IOException for an HTTP status of 400 or above, so a
                // server error is handled like a network failure.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                deleteResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException e) {
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            Boolean requestTrue = false;
            requestTrue = sendDeleteRequest(unused);
            return requestTrue;
        }

        @Override
        protected void onPostExecute(Boolean requestOk) {
            handleResult(requestOk);
        }

        protected void handleResult(Boolean requestOk) {
            deleteTask = null;

            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }

            // An empty reply leaves the screen open with no message. Otherwise the reply is split
            // on '|'. For example, "delete_ok|77|u77|t9" yields the status, new id, new user name
            // and new token at indexes 0 to 3.
            if (deleteResponse.length() > 0){
                String[] response = deleteResponse.split("[|]");
                if (response[0].equals("delete_ok")){
                    // The account becomes a logged-out, deleted record under the id, name and
                    // token the server sent back. The same values go into the app_members file and
                    // into AppConfig, so later screens see one consistent state.
                    SharedPreferences.Editor editor = getSharedPreferences("app_members", MODE_PRIVATE).edit();

                    editor.putString("app_ustatus", "deleted");
                    editor.putInt("app_uactivated", 0);
                    editor.putBoolean("app_uloggedin", false);
                    editor.putString("app_uid", response[1]);
                    editor.putString("app_uname", response[2]);
                    editor.putString("app_upass", "");
                    editor.putString("app_nickname", "");
                    editor.putString("app_utoken", response[3]);
                    editor.apply();

                    AppConfig.userId = response[1];
                    AppConfig.userName = response[2];
                    AppConfig.selectedCategory = "";
                    AppConfig.sessionToken = response[3];
                    AppConfig.userNickname = "";
                    AppConfig.isLoggedIn=false;
                    // With this value set, onCreate here and in DownloadUserinfo closes the screen
                    // for this account.
                    AppConfig.guestUserName = "deleted";
                    AppConfig.userDataChanged = true;

                    setResult(RESULT_OK);
                    finish();

                } else {
                    // Any other status is shown to the user as the message itself, so the first
                    // field of the reply doubles as the error text.
                    AppUtils.showAlertDialog(response[0], context, false);
                }
            }

        }
        @Override
        protected void onCancelled() {
            deleteTask = null;
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again. Please check your internet connection and try again", context);
        }
    }
}
