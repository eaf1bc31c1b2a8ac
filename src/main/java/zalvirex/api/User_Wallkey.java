/*
 * Shows HTML text fetched from the server and lets the user copy the key embedded in it. On
 * creation the activity sets the OK button to close the screen, wires the copy button, then starts
 * a background task. That task hides the copy button and shows a progress dialog that cannot be
 * cancelled, fetches the HTML, renders it into the text view and stores the raw string. The copy
 * handler reads that stored string, so copying only works after the task has finished.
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User_Wallkey extends AppCompatActivity {

    TextView termsText;
    ImageButton copyButton;
    Context context;
    /**
     * Holds the raw server HTML for the copy handler. It starts empty, so a press before loading
     * finds no match.
     */
    String wallKeyText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_wallkey);
        termsText = (TextView) findViewById(R.id.usertermsandconditions);
        context = this;
        findViewById(R.id.termsokbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        copyButton = (ImageButton) findViewById(R.id.wallkeycopy);
        if (copyButton != null) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // take only the bold key from the server text
                    final Pattern pattern = Pattern.compile("<b>" + "(.+?)" + "</b>");
                    final Matcher matcher = pattern.matcher(wallKeyText);
                    // Without a bold segment, nothing is copied and no toast is shown. The lazy
                    // group takes only the first match: for "<b>AB12</b> or <b>X</b>" it copies
                    // "Your Wall-Key is: AB12".
                    if (!matcher.find()) {
                        return;
                    }
                    final String copiedText = "Your Wall-Key is: " + matcher.group(1);
                    // Below Honeycomb only the older text clipboard exists. Newer devices need a
                    // ClipData set as the primary clip.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(copiedText);
                        AppUtils.showShortToast("Wall-Key copied to clipboard", context);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copiedText);
                        clipboard.setPrimaryClip(clip);
                        AppUtils.showShortToast("Wall-Key copied to clipboard", context);
                    }
                }
            });
        }

        // Load the wall key from the server
        try {
            new WallKeyTask(User_Wallkey.this).execute();
        } catch (Exception ignored) {
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No URL strings are passed to execute(), so the varargs stay empty and the request address
     * comes from the app config.
     */
    private class WallKeyTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        public WallKeyTask(Context c) {
            progressDialog = new ProgressDialog(c);
        }

        @Override
        protected String doInBackground(String... urls) {
            return fetchWallKey(urls);
        }

        protected void onPreExecute() {
            // The copy button stays hidden until a result arrives, which prevents copying from the
            // empty initial text.
            copyButton.setVisibility(View.GONE);
            this.progressDialog.setMessage("Processing...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            super.onPreExecute();
        }

        protected String fetchWallKey(String... urls) {
            // The language code is appended as an extra query parameter, so the configured URL
            // must already contain a query string for "&" to be valid.
            return HttpUtil.requestWithLongTimeout(AppConfig.wallKeyUrl + "&lang=" + AppConfig.languageCode, AppConfig.teamCode);
        }

        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String result) {
            // The dismiss only runs when the dialog is still showing.
            if ((this.progressDialog != null) && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            copyButton.setVisibility(View.VISIBLE);
            // The single-argument fromHtml is deprecated from API 24, so newer devices pass the
            // legacy mode explicitly.
            if (Build.VERSION.SDK_INT >= 24) {
                termsText.setText(Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY));
            } else {
                termsText.setText(Html.fromHtml(result));
            }
            // The raw HTML is stored rather than the rendered text, because the copy pattern needs
            // the <b> tags.
            wallKeyText = result;
        }
    }
}
