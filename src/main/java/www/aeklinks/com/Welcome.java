/*
 * Shows a first-run consent screen and reports the user's choice to the caller through the
 * activity result. onCreate fills in the app name, a what's-new heading with the installed version
 * name, and a device identifier notice. It also builds a terms paragraph whose two fixed character
 * ranges are tappable links to the terms and privacy pages. Next proceeds only when the agreement
 * box is ticked. It then stores a flag and a timestamped acceptance string in the default
 * SharedPreferences, copies that string into AppConfig.featureNote and returns RESULT_OK. The exit
 * button and the back key both return RESULT_CANCELED without storing anything.
 */
package www.aeklinks.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import zalvirex.api.AppConfig;
import zalvirex.api.UrlLauncher;
import zalvirex.api.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class Welcome extends AppCompatActivity {
    /**
     * Views are looked up once in onCreate and kept in fields so the click handlers can reach
     * them.
     */
    Button readTermsButton, readPolicyButton, nextButton;
    TextView termsText, welcomeTitle,whatsNewText, whatsNewTitle, deviceIdTitle,deviceIdText,appNameStart,appNameEnd;
    SharedPreferences preferences;
    CheckBox termsCheckBox;
    /**
     * Holds this activity for the anonymous listeners, which need a Context for toasts, network
     * checks and UrlLauncher.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        context=this;

        // The acceptance record is written to the default preferences file, not to a named file.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        welcomeTitle = (TextView) findViewById(R.id.welcometitle);

        appNameStart=(TextView)findViewById(R.id.welcometitle1);
        appNameEnd=(TextView)findViewById(R.id.welcometitle2);
        whatsNewTitle = (TextView) findViewById(R.id.welcomenew);
        whatsNewText = (TextView) findViewById(R.id.welcomenewtext);
        deviceIdText = (TextView) findViewById(R.id.deviceidentifierstext);
        deviceIdTitle = (TextView) findViewById(R.id.dtitle);
        termsText = (TextView) findViewById(R.id.terms);
        welcomeTitle.setText("Welcome to ");

        appNameStart.setText(this.getResources().getString(R.string.app_name_1)+" ");
        appNameEnd.setText(this.getResources().getString(R.string.app_name_2));

        // Starts empty, so a failed package lookup leaves the heading as "What's new in version "
        // with no number after it.
        String versionName="";
        try {
            versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exive) {
            exive.printStackTrace();
        }
        whatsNewTitle.setText("What's new in version " + versionName);
        whatsNewText.setText(this.getResources().getString(R.string.whatsnewnewnewnew920));
        deviceIdTitle.setText("Device Identifiers");
        deviceIdText.setText(this.getResources().getString(R.string.cookieconsent));


        try {
            SpannableString termsString = new SpannableString(getResources().getString(R.string.welcometerms));
            ClickableSpan termsSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    // Checks connectivity before opening the page and shows a short toast when
                    // offline.
                    if (AppUtils.isNetworkAvailable(context))
                        new UrlLauncher(context, "http://www.publisher.example/policies/appsterms.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode + "links");
                    else
                        AppUtils.showShortToast("Please go online to access Terms of Use", context);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.WHITE);
                }
            };

            // Offsets 41 to 54 are fixed character positions in the welcometerms string; if that
            // text or a translation of it changes length, the link and bold land on the wrong
            // words, or setSpan throws and the terms text is shown without links.
            termsString.setSpan(termsSpan, 41, 54, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan termsbolspan = new StyleSpan(android.graphics.Typeface.BOLD);
            termsString.setSpan(termsbolspan, 41, 54, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            ClickableSpan privacySpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    if (AppUtils.isNetworkAvailable(context))
                        new UrlLauncher(context, "http://www.publisher.example/policies/appsprivacy.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode + "links");

                    else
                        Toast.makeText(context, "Please go online to access Privacy Policy", Toast.LENGTH_SHORT).show();

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.WHITE);
                }
            };


            // The privacy range 58 to 72 follows the same fixed-offset rule. Both ranges share one
            // try block, so a bad offset here also replaces the terms links already built with
            // plain text.
            termsString.setSpan(privacySpan, 58, 72, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan privacybolspan = new StyleSpan(android.graphics.Typeface.BOLD);
            termsString.setSpan(privacybolspan, 58, 72, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            // A transparent highlight stops a tapped span from showing a colored background; the
            // LinkMovementMethod set below is what delivers taps to the ClickableSpans.
            termsText.setHighlightColor(Color.TRANSPARENT);
            termsText.setText(termsString);
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception exte) {
            exte.printStackTrace();
            // The fallback shows the same string with no spans, so neither link can be tapped.
            termsText.setText(getResources().getString(R.string.welcometerms));
        }
        termsCheckBox=(CheckBox)findViewById(R.id.termsagree);
        Button buttonExit =(Button)findViewById(R.id.buttonExit);
        if (buttonExit!=null) {
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        nextButton =(Button)findViewById(R.id.buttonNext);
        if (nextButton!=null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In a layout without the checkbox, termsCheckBox is null, so this check is
                    // skipped and Next accepts at once.
                    if (termsCheckBox != null && !termsCheckBox.isChecked()) {
                        AppUtils.showShortToast("Please agree to the Terms of Use and Privacy Policy to continue", context);
                        return;
                    }
                    try {
                        // Stores false under whats_new_920 and then the acceptance record, each as
                        // a separate applied edit.
                        preferences.edit().putBoolean("whats_new_920", false).apply();
                        // The record is "accepted_" followed by year, month, day, hour, minute and
                        // second joined by underscores, in the default time zone; hh is the
                        // 12-hour hour field.
                        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
                        String timeStamp = dateFormat.format(new Date());
                        preferences.edit().putString("welcometermsaccepted", "accepted_" + timeStamp).apply();
                        // The same string is also placed in the static AppConfig.featureNote.
                        AppConfig.featureNote= "accepted_" + timeStamp;
                        // setResult comes before finish so the caller receives RESULT_OK.
                        setResult(RESULT_OK);
                        finish();

                    } catch (Exception ree) {
                    }
                }
            });
        }

        readTermsButton=(Button)findViewById(R.id.readterms);
        if (readTermsButton!=null) {
            readTermsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Unlike the span in the terms text, this button opens the page without
                    // checking the network first.
                    new UrlLauncher(context, "http://www.publisher.example/policies/appsterms.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode + "links");

                }
            });
        }

        readPolicyButton=(Button)findViewById(R.id.readpolicy);
        if (readPolicyButton!=null) {
            readPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new UrlLauncher(context, "http://www.publisher.example/policies/appsprivacy.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode + "links");

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the same RESULT_CANCELED as the exit button instead of only closing the
        // screen.
        setResult(RESULT_CANCELED);
        finish();
    }
}
