/*
 * Shows either the terms or the privacy text, chosen by the actiontype intent extra, in a window
 * sized to 92% of the screen width. The text is fetched as HTML on a background task and rendered
 * into a TextView. The language and team code go in the query, and the team code is also passed to
 * HttpUtil. A non-cancelable progress dialog is shown while it loads, and onDestroy cancels the
 * task and dismisses that dialog.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class User_TermsPolicy extends AppCompatActivity {

    TextView termsView;
    /**
     * Starts empty, so without extras the task makes no request and shows empty text.
     */
    String actionType = "";
    /**
     * Kept so onDestroy can cancel the load and dismiss its dialog.
     */
    PolicyLoadTask policyLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_termspolicy);

        //change dialog width
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            // Takes 92% of the pixel width, truncated by the int cast, e.g. 1080 px gives 993; any
            // failure keeps the default size.
            getWindow().setLayout((int)(width * 0.92), WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {}

        termsView = (TextView) findViewById(R.id.usertermsandconditions);

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Read before the task starts, since doInBackground picks the request from it.
                actionType = extras.getString("actiontype");
            }
            policyLoadTask = new PolicyLoadTask(this);
            policyLoadTask.execute();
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
            case android.R.id.home:
                // The action-bar home button closes the screen like the OK button.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (policyLoadTask != null) {
            policyLoadTask.cancel(true);
            // Dismissing before super.onDestroy keeps the dialog from outliving its activity
            // window.
            if (policyLoadTask.progressDialog != null && policyLoadTask.progressDialog.isShowing()) {
                policyLoadTask.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Represents an asynchronous task used to load terms or privacy
     */
    private class PolicyLoadTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        public PolicyLoadTask(Context ctx) {
            progressDialog = new ProgressDialog(ctx);
        }
        @Override
        protected String doInBackground(String... params) {
            // Only terms and privacy trigger a request, and at most one can match; any other value
            // returns the empty string, which renders as empty text.
            String res = "";
            if (actionType.equals("terms")){
                res = HttpUtil.requestWithLongTimeout("http://www.brightfield.example/appsterms.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode, AppConfig.teamCode);
            }
            if (actionType.equals("privacy")){
                res = HttpUtil.requestWithLongTimeout("http://www.brightfield.example/appsprivacy.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode, AppConfig.teamCode);
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable, so it stays up until onPostExecute or onDestroy dismisses it.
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
                // API 24 and later use the flags overload of Html.fromHtml, with 0 as the legacy
                // mode; older versions use the single-argument form.
                termsView.setText(Html.fromHtml(result,0));
            } else {
                termsView.setText(Html.fromHtml(result));
            }
        }
    }
}
