/*
 * Opens a screen that fetches the terms text as HTML on a background task and renders it into a
 * TextView. The request carries the current language and os=android as query parameters, and the
 * team code is passed to HttpUtil. A non-cancelable progress dialog covers the load, and onDestroy
 * cancels the task and dismisses that dialog.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class User_Terms extends AppCompatActivity {

    TextView termsView;
    /**
     * Kept so onDestroy can cancel the load and dismiss its dialog.
     */
    TermsLoadTask termsLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.nightMode){
            setContentView(R.layout.activity_user_terms_dark_mode);
        } else {
            setContentView(R.layout.activity_user_terms);
        }
        termsView = (TextView) findViewById(R.id.usertermsandconditions);

        // Any exception while starting the load is caught here, leaving the terms view empty.
        try {
            termsLoadTask = new TermsLoadTask(this);
            termsLoadTask.execute();
        } catch (Exception ex1){
        }

        findViewById(R.id.termsokbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button closes the screen just like the OK button.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (termsLoadTask != null) {
            termsLoadTask.cancel(true);
            // Dismissing before super.onDestroy keeps the dialog from outliving its activity
            // window.
            if (termsLoadTask.progressDialog != null && termsLoadTask.progressDialog.isShowing()) {
                termsLoadTask.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Represents an asynchronous task used to load the user terms
     */
    private class TermsLoadTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        public TermsLoadTask(Context ctx) {
            progressDialog = new ProgressDialog(ctx);
        }
        @Override
        protected String doInBackground(String... params) {
            // The request URL is wallTermsUrl followed by ?lang= and &os=android, so wallTermsUrl
            // must carry no query string of its own.
            return HttpUtil.requestWithLongTimeout(AppConfig.wallTermsUrl + "?lang=" + AppConfig.languageCode + "&os=android", AppConfig.teamCode);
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
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // display terms
            if (Build.VERSION.SDK_INT >= 24) {
                // API 24 and later use the flags overload of Html.fromHtml, where 0 is the legacy
                // mode; older versions use the single-argument form.
                termsView.setText(Html.fromHtml(result,0));
            } else {
                termsView.setText(Html.fromHtml(result));
            }
        }
    }
}
