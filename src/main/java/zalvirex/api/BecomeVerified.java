/*
 * Registers an email address for the current guest account, or for a new account, and then
 * activates it with a password, all in one activity. The register button runs local checks and
 * asks the user to confirm. RegisterTask then posts the email, and a recognised reply swaps the
 * register form for the activation form and saves a pending status in the "app_members"
 * preferences and AppConfig. The login button runs ActivateTask with the password, and an
 * "activate_ok" reply saves a verified status and finishes with RESULT_OK. Each task's background
 * thread writes the shared serverResponse field, and its handleResult reads it on the UI thread.
 * The registerTask and activateTask fields are non-null only while a task is in flight, which
 * blocks repeat taps.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class BecomeVerified extends AppCompatActivity{

    EditText emailInput;
    EditText pendingEmailInput;
    EditText passwordInput;
    TextInputLayout emailLayout;
    TextInputLayout pendingEmailLayout;
    TextInputLayout passwordLayout;
    Button registerButton;
    Button loginButton;
    TextView titleText;
    TextView activateTitleText;
    TextView termsText;
    TextView subtitleText;
    TextView subtextText;
    TextView startText;
    TextView thankYouText;
    CheckBox termsCheckBox;
    Button cancelButton;
    Button cancelSecondButton;
    Button learnMoreButton;
    TextView registeredEmailText;
    /**
     * The activity itself, set in onCreate. The tasks use it for alerts and toasts, and onDestroy
     * clears it.
     */
    private Context context;
    private LinearLayout registerForm;
    private LinearLayout activationForm;
    /**
     * Written by whichever task last read a reply body and parsed in that task's handleResult. It
     * starts empty, and an empty value makes either handleResult do nothing beyond closing its
     * progress dialog.
     */
    String serverResponse = "";
    /**
     * Filled from emailInput on register, from the stored "app_umail" when resuming a pending
     * account, or from pendingEmailInput at login. Both requests send it as "umail".
     */
    private String email;
    private String password;
    /**
     * Non-null from the login tap until handleResult or onCancelled resets it, so taps made while
     * it is set return early.
     */
    private ActivateTask activateTask = null;
    /**
     * Set only after the user confirms the email dialog, and reset to null by handleResult,
     * onCancelled or onDestroy.
     */
    private RegisterTask registerTask = null;
    SharedPreferences preferences;
    ImageButton showPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must contain every id looked up below. Only showPasswordButton is
        // null-checked; any other missing view would throw on first use.
        if(AppConfig.nightMode) setContentView(R.layout.activity_become_verified_dark_mode);
        else  setContentView(R.layout.activity_become_verified);
        try {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Sizes the window to 90% of the screen width, for example 1080 px × 0.90 = 972.0,
                // which is cast to 972. The height wraps its content. Any failure is ignored and
                // the default window size is kept.
                double width = (dm.widthPixels* 0.90)  ;
                try{getWindow().setLayout((int)(width), WindowManager.LayoutParams.WRAP_CONTENT);}catch (Exception e){}
            }
            catch (Exception e){}

        // Set up the login form.
        context=this;
        registerForm=(LinearLayout)findViewById(R.id.emailregister_form);
        activationForm=(LinearLayout)findViewById(R.id.emailactivation);
        emailLayout=(TextInputLayout)findViewById(R.id.rUserField);
        pendingEmailLayout=(TextInputLayout)findViewById(R.id.rUserFieldpending);
        passwordLayout=(TextInputLayout)findViewById(R.id.rPassField);
        registerButton=(Button)findViewById(R.id.becomeverifiednext);
        loginButton=(Button)findViewById(R.id.becomeverifiednext2);
        cancelButton=(Button)findViewById(R.id.becomeverifiedcancel);
        cancelSecondButton=(Button)findViewById(R.id.becomeverifiedcancel2);
        learnMoreButton=(Button)findViewById(R.id.becomeverifiedlearnmore);
        emailInput=(EditText)findViewById(R.id.rEmail);
        pendingEmailInput=(EditText)findViewById(R.id.rEmailpending);
        passwordInput=(EditText)findViewById(R.id.rPass);
        registeredEmailText=(TextView)findViewById(R.id.regedmail);
        titleText=(TextView)findViewById(R.id.verifytitle);
        activateTitleText=(TextView)findViewById(R.id.activtitle);
        termsText=(TextView)findViewById(R.id.terms);
        thankYouText = (TextView) findViewById(R.id.vuthankutext);
        subtitleText = (TextView) findViewById(R.id.verisubtitle);
        subtextText = (TextView) findViewById(R.id.verisubtext);
        startText = (TextView) findViewById(R.id.startext);
        termsCheckBox = (CheckBox) findViewById(R.id.termsagree);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.baseline_verified_user_black_24);
        // mutate() gives this drawable its own state, so the colour filter below does not tint
        // other places that load the same icon resource.
        drawable.mutate();
        if(AppConfig.nightMode) ((Drawable) drawable).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        else ((Drawable) drawable).setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);

        // Both title views share the one tinted drawable instance.
        titleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,null);
        activateTitleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,null);

        // A guest name of "deleted" selects the new-account texts here, and RegisterTask sends
        // linktype "newuseraccount" in this case instead of "linkguestaccount".
        if(AppConfig.guestUserName.equals("deleted")){
            titleText.setText("New Verified User account");
            // Only the exact code "en" gets English. Every other language code falls through to
            // the Greek texts, here and in every later language check.
            if(AppConfig.languageCode.equals("en") ){
                startText.setText("*Tap 'Learn more' for more details about becoming a Verified User and how we keep your email secure and anonymous");
                subtitleText.setText("Create a new Verified User account! Verified Users will:");
                subtextText.setText("Receive a Verified User badge\nBe able to edit their Wall posts*\nBe notified which specific word(s) are prohibited during their post*\nBe able to use their account through multiple devices");
                learnMoreButton.setText("Learn more");
            }
            else{
                startText.setText("*Πατήστε 'Μάθετε περισσότερα' για περισσότερες πληροφορίες σχετικά με τους Verified Users και πώς διατηρούμε το email σας ασφαλές και ανώνυμο");
                subtitleText.setText("Δημιουργήστε ένα νέο λογαριασμό Verified User! Οι Verified Users θα έχουν τα εξής ωφελήματα:");
                subtextText.setText("Θα λάβουν το σήμα του Verified User\nΘα μπορούν να επεξεργαστούν τα μηνυματά τους*\nΘα ενημερώνονται για το ποιές λέξεις είναι απαγορευμένες οταν κάνουν δημοσίευση*\nΘα μπορούν να χρησιμοποιούν το λογαριασμό τους μέσω πολλαπλών συσκευών");
                learnMoreButton.setText("Μάθετε περισσότερα");
            }
        }
        else {
            titleText.setText("Become a Verified User");
            if(AppConfig.languageCode.equals("en") ){
                startText.setText("*Tap 'Learn more' for more details about becoming a Verified User and how we keep your email secure and anonymous");
                subtitleText.setText("Link your email address with your guest account to become a Verified User! Verified Users will:");
                subtextText.setText("Receive a Verified User badge\nBe able to edit their Wall posts*\nBe notified which specific word(s) are prohibited during their post*\nBe able to use their account through multiple devices");
                learnMoreButton.setText("Learn more");
            }
            else{
                startText.setText("*Πατήστε 'Μάθετε περισσότερα' για περισσότερες πληροφορίες σχετικά με τους Verified Users και πώς διατηρούμε το email σας ασφαλές και ανώνυμο");
                subtitleText.setText("Συνδέστε το email σας με το guest account σας για να γίνετε Verified User! Οι Verified Users θα έχουν τα εξής ωφελήματα:");
                subtextText.setText("Θα λάβουν το σήμα του Verified User\nΘα μπορούν να επεξεργαστούν τα μηνυματά τους*\nΘα ενημερώνονται για το ποιές λέξεις είναι απαγορευμένες οταν κάνουν δημοσίευση*\nΘα μπορούν να χρησιμοποιούν το λογαριασμό τους μέσω πολλαπλών συσκευών");
                learnMoreButton.setText("Μάθετε περισσότερα");
            }
        }

        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help page, passing the language and team codes as query parameters.
                // Constructing the UrlLauncher is the whole action taken here.
                UrlLauncher launcher=new UrlLauncher(v.getContext(), "http://help.samplevendor.example/appsv8/verifieduser.aspx?lang=" +AppConfig.languageCode+ "&tc=" + AppConfig.teamCode+"links");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The register form and the activation form each have their own cancel button, and
                // both end the activity the same way.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        cancelSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a registration request is running.
                if (registerTask != null) {
                    return;
                }
                /*Check email*/
                // Reset errors.
                emailInput.setError(null);
                // The text is not trimmed, so a leading or trailing space makes the whole-string
                // pattern match fail.
                email = emailInput.getText().toString();
                if(email.length()>0) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        emailInput.setError("Invalid email format");
                        return;
                    }
                    // The terms box is checked only after the email is non-empty and well formed.
                    // With an empty email the user sees "Required field" on the email and no terms
                    // error.
                    if(!termsCheckBox.isChecked()){
                        AppUtils.showShortToast("To continue you have to read and agree to our Terms of Use and Privacy Policy", v.getContext());
                        termsCheckBox.setError("Required field");
                        return;
                    }
                }
                else{
                    emailInput.setError("Required field");
                    return;
                }

                // Runs only after every local check passes, so an offline user with bad input sees
                // the input error first.
                if (!AppUtils.isNetworkAvailable(v.getContext())) {
                    AppUtils.showShortToast("Please go online to become a Verified User",v.getContext());
                    return;
                }

                AlertDialog.Builder builder;
                if(AppConfig.nightMode) builder = new AlertDialog.Builder(v.getContext(), R.style.Darkmodethemestyle);
                else builder = new AlertDialog.Builder(v.getContext());
                // The registration request starts only from the "Yes, proceed" button. "No", back
                // or an outside tap close the dialog without sending anything.
                builder.setCancelable(true);
                builder.setTitle("Become a Verified User");
                builder.setMessage(email + "\n\nIs the above your correct and valid email address?\n\nPlease note that if you enter an invalid email address you will not be able to activate your account as a Verified User");
                builder.setPositiveButton("Yes, proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the activity as context, so the progress dialog is attached to this
                        // window.
                        registerTask = new RegisterTask(context);
                        registerTask.execute((Void) null);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Button labels, hints and the thank-you text for both forms are set here, whichever form
        // is shown first.
        if(AppConfig.languageCode.equals("en") ){
            registerButton.setText("Register");
            loginButton.setText("Login");
            cancelButton.setText("Cancel");
            cancelSecondButton.setText("Cancel");
            emailLayout.setHint("Enter your email address*");
            pendingEmailLayout.setHint("Enter your email address");
            passwordLayout.setHint("Enter your new password");
            thankYouText.setText("Thank you for becoming a Verified User! Please check your email for your Account details and your new login password to complete the process. If you do not see the email in your inbox, please check your spam or junk folder as well");
        }
        else{
            registerButton.setText("Εγγραφή");
            loginButton.setText("Είσοδος");
            cancelButton.setText("Άκυρο");
            cancelSecondButton.setText("Άκυρο");
            emailLayout.setHint("Εισάγετε το email σας*");
            pendingEmailLayout.setHint("Εισάγετε το email σας");
            passwordLayout.setHint("Εισαγάγετε τον νέο κωδικό πρόσβασης");
            thankYouText.setText("Σας ευχαριστούμε που έχετε εγγραφεί ως Verified User! Ελέγξτε το email σας για τα στοιχεία του λογαριασμού σας και τον νέο κωδικό πρόσβασής σας για να ολοκληρώσετε τη διαδικασία. Εάν δεν βλέπετε το μήνυμα ηλεκτρονικού ταχυδρομείου στα εισερχόμενά σας, ελέγξτε και το φάκελο ανεπιθύμητης αλληλογραφίας");
        }

        showPasswordButton = (ImageButton) findViewById(R.id.showpass);
        // Null-checked because this button may be absent from a layout.
        if (showPasswordButton != null) {
            showPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between type 129 and 145. Any other current type, such as the
                    // layout's starting type if it differs, is switched to 129 on the first tap.
                    if (passwordInput.getInputType() == 129) {
                        // 145 is the text class plus the visible-password variation (1 + 144).
                        passwordInput.setInputType(145);
                        // The "visibility off" icon is shown while the text is visible, and the
                        // plain visibility icon while it is hidden.
                        if(AppConfig.nightMode) showPasswordButton.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                        else showPasswordButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    } else {
                        passwordInput.setInputType(129);
                        if(AppConfig.nightMode) showPasswordButton.setImageResource(R.drawable.ic_visibility_white_24dp);
                        else showPasswordButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                    }
                    // Changing the input type can move the cursor, so it is placed back at the end
                    // of the current text.
                    passwordInput.setSelection(passwordInput.getText().length());
                }
            });
        }

        // Hidden by default. Only the pending branch below can show one of them.
        registeredEmailText.setVisibility(View.GONE);
        pendingEmailLayout.setVisibility(View.GONE);
        // Kept in the field because the login handler reads the status and stored email again at
        // tap time.
        preferences = getSharedPreferences("app_members", Context.MODE_PRIVATE);
        // A status of "pending_linked" or "pending_new" means registration already succeeded
        // earlier. The activity opens straight on the activation form.
        if(preferences.getString("app_ustatus", "guest").equals("pending_linked") || preferences.getString("app_ustatus", "guest").equals("pending_new")){
            registerForm.setVisibility(View.GONE);
            activationForm.setVisibility(View.VISIBLE);
            // The stored email becomes the value sent at activation unless the login handler
            // replaces it.
            email = preferences.getString("app_umail", "");
            registeredEmailText.setText(email);
            // With no stored email, the typed-email field is shown instead of the read-only label.
            if(!preferences.getString("app_umail", "").equals("")) registeredEmailText.setVisibility(View.VISIBLE);
            else pendingEmailLayout.setVisibility(View.VISIBLE);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order of checks: network, in-flight guard, email (only in one case), then
                // password.
                if (!AppUtils.isNetworkAvailable(v.getContext())) {
                    AppUtils.showShortToast("Please go online to activate your Verified User account",v.getContext());
                    return;
                }

                if (activateTask != null) {
                    return;
                }

                // A typed email is read only for "pending_linked" with no stored email. In every
                // other case, including "pending_new" with an empty stored email, the email loaded
                // at startup or set by registration is sent unchanged.
                if(preferences.getString("app_ustatus", "guest").equals("pending_linked") && preferences.getString("app_umail", "").equals("")) {
                    // Reset errors.
                    pendingEmailInput.setError(null);
                    email = pendingEmailInput.getText().toString();
                    // Only emptiness is checked here; unlike registration, no email format check
                    // is applied.
                    if (email.length() == 0) {
                        pendingEmailInput.setError("Required field");
                        return;
                    }
                }
                /*Check password*/
                // Reset errors.
                passwordInput.setError(null);
                password = passwordInput.getText().toString();
                // Any non-empty password is accepted locally; the server decides whether it is
                // correct.
                if(password.length()==0) {
                    passwordInput.setError("Required field");
                    return;
                }
                // The tapped view's context is the activity, so the progress dialog belongs to
                // this window.
                activateTask = new ActivateTask(v.getContext());
                activateTask.execute((Void) null);
            }
        });

        /*Change terms color*/
        try {
            // The first read is always replaced by the language-specific string below.
            String termstext = getResources().getString(R.string.registerterms);
            if (AppConfig.languageCode.equals("en")) {
                termstext = getResources().getString(R.string.registerterms);
            } else {
                termstext = getResources().getString(R.string.registertermsgr);
            }
            SpannableString spannableString = new SpannableString(termstext);
            ClickableSpan termstextSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                        UrlLauncher launcher = new UrlLauncher(view.getContext(), "http://www.samplevendor.example/policies/appsterms.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode + "links");

                    } else {
                        AppUtils.showShortToast("Please go online to access Terms of Use", view.getContext());
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    if (AppConfig.nightMode) {
                        ds.setColor(Color.WHITE);
                    } else {
                        ds.setColor(AppConfig.primaryColor);
                    }
                }
            };
            // The offsets are fixed character positions inside the chosen string resource, with an
            // exclusive end, so 29 to 42 covers 13 characters. Editing either resource text means
            // moving these numbers, or the link and bold styling land on other characters.
            if (AppConfig.languageCode.equals("en")) {
                spannableString.setSpan(termstextSpan, 29, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The bold span covers exactly the same range as the clickable span, so the link
                // text is also drawn bold.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 29, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(termstextSpan, 33, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 33, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ClickableSpan privacytextSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                        UrlLauncher launcher = new UrlLauncher(view.getContext(), "http://www.samplevendor.example/policies/appsprivacy.aspx?lang=" + AppConfig.languageCode + "&tc=" + AppConfig.teamCode + "links");
                    } else {
                        Toast.makeText(view.getContext(), "Please go online to access Privacy Policy", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    if (AppConfig.nightMode) {
                        ds.setColor(Color.WHITE);
                    } else {
                        ds.setColor(AppConfig.primaryColor);
                    }
                }
            };
            if (AppConfig.languageCode.equals("en")) {
                // English and Greek use separate ranges: 46 to 60 covers 14 characters and 54 to
                // 72 covers 18. An end past the string length makes setSpan throw, and the catch
                // then leaves termsText with its layout text.
                spannableString.setSpan(privacytextSpan, 46, 60, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 46, 60, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(privacytextSpan, 54, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 54, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A transparent highlight keeps a tapped link from showing a coloured selection block.
            termsText.setHighlightColor(Color.TRANSPARENT);
            termsText.setText(spannableString);
            // LinkMovementMethod lets the TextView pass taps to the ClickableSpans. Without it the
            // links would be drawn but not respond.
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            // Any failure while building the spans is logged, and the terms view keeps whatever
            // text the layout gave it.
            e.printStackTrace();
        }

        if(AppConfig.nightMode) {
            // The first state set that matches wins: a box that is not checked gets light grey,
            // and a checked box gets white in night mode.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked} // checked
                    },
                    new int[]{
                            Color.LTGRAY, // unchecked
                            Color.WHITE// checked
                    }
            );
            CompoundButtonCompat.setButtonTintList(termsCheckBox, colorStateList);
        }
        else{
            // Day mode uses grey for the unchecked box and the app's primary colour for the
            // checked box.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked} // checked
                    },
                    new int[]{
                            Color.GRAY, // unchecked
                            AppConfig.primaryColor// checked
                    }
            );
            CompoundButtonCompat.setButtonTintList(termsCheckBox, colorStateList);
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // Only tasks in the RUNNING state are cancelled. cancel(true) interrupts the worker,
            // and AsyncTask then calls onCancelled instead of onPostExecute.
            if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
                registerTask.cancel(true);
            }
            if (activateTask != null && activateTask.getStatus() == AsyncTask.Status.RUNNING) {
                activateTask.cancel(true);
            }
            registerTask = null;
            activateTask = null;
            // Cleared after the tasks are cancelled, so later toasts and alerts from the tasks
            // receive a null context.
            context=null;
        }
        catch (Exception e){}
    }

    /*    REGISTER TASK     */
    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built in the constructor from the given context and shown as non-cancellable, so the
         * user cannot dismiss it while the request runs.
         */
        ProgressDialog progressDialog;

        /**
         * The context must be an activity context for the ProgressDialog window to be shown.
         */
        public RegisterTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // setCancelable(false) blocks back-press dismissal; the dialog closes only in
            // handleResult or onCancelled.
            progressDialog.setMessage("Registering...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Posts the email as a URL-encoded form. Any I/O failure calls cancel(true), which
            // sends control to onCancelled instead of onPostExecute. The returned flag is always
            // true; the outcome is carried by serverResponse or by the cancellation.
            HttpURLConnection urlConnection = null;
            String data = null;
            try {
                String linktype="linkguestaccount";
                // Only the "deleted" guest name switches the request from linking the guest
                // account to creating a new one.
                if(AppConfig.guestUserName.equals("deleted")) linktype="newuseraccount";

                // getEncodedQuery yields the pairs already percent-encoded and joined with "&",
                // which matches the form content type declared below.
                data = new Uri.Builder()
                        .appendQueryParameter("umail", email)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("linktype", linktype)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("vcode", AppConfig.versionCode)
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId)
                        .build()
                        .getEncodedQuery();
                urlConnection = (HttpURLConnection) new URL(AppConfig.userRegisterUrl).openConnection();
                // Connecting and reading each have an 18-second limit. A timeout raises
                // SocketTimeoutException and takes the cancel path.
                urlConnection.setConnectTimeout(18000);
                urlConnection.setReadTimeout(18000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "SampleVendor");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data.getBytes());
                out.flush();
                out.close();
                // HttpURLConnection throws an IOException here for error status codes, so server
                // errors also end in onCancelled rather than in handleResult.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                serverResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException e) {
                cancel(true);
            } catch (SocketTimeoutException ste) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                // Runs on every path, so the connection is released after both success and
                // failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Uses only serverResponse; the success flag is passed on but handleResult never reads
            // it.
            handleResult(success);
        }

        protected void handleResult(Boolean success) {
            // Cleared first so the user can try again whatever the reply was.
            registerTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        /*Hide control panel and show activation panel*/
            if(serverResponse.length()>0){
                if(serverResponse.contains("|")){
                    // The pattern "[|]" matches a literal pipe, since a bare "|" would be regex
                    // alternation. For example, "register_ok_new|123|guest5" splits into
                    // ["register_ok_new", "123", "guest5"].
                    String[] responseFields = serverResponse.split("[|]");
                    // A reply that contains a pipe but starts with neither recognised word changes
                    // nothing and shows nothing.
                    if(responseFields[0].equals("register_ok_linked")) {
                        registerForm.setVisibility(View.GONE);
                        activationForm.setVisibility(View.VISIBLE);
                        registeredEmailText.setText(email);
                        registeredEmailText.setVisibility(View.VISIBLE);
                        passwordInput.requestFocus();
                        SharedPreferences preferences;
                        preferences = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Saves the pending status so that reopening the activity goes straight to
                        // the activation form. Only status, email, activation flag and login flag
                        // change; the existing user id and name are kept.
                        editor.putString("app_ustatus", "pending_linked");
                        editor.putString("app_umail", email);
                        editor.putInt("app_uactivated", 0);
                        editor.putBoolean("app_uloggedin", false);
                        editor.apply();
                        AppConfig.isLoggedIn=false;
                        // guestUserName is given the same value as the saved status, so it no
                        // longer equals "deleted".
                        AppConfig.guestUserName="pending_linked";
                    }
                    if(responseFields[0].equals("register_ok_new")) {
                        registerForm.setVisibility(View.GONE);
                        activationForm.setVisibility(View.VISIBLE);
                        registeredEmailText.setText(email);
                        registeredEmailText.setVisibility(View.VISIBLE);
                        passwordInput.requestFocus();
                        SharedPreferences preferences;
                        preferences = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("app_ustatus", "pending_new");
                        editor.putString("app_umail", email);
                        editor.putInt("app_uactivated", 0);
                        editor.putBoolean("app_uloggedin", false);
                        // A new account takes its user id from field 1 and its user name from
                        // field 2. In the example above these are "123" and "guest5".
                        editor.putString("app_uid", responseFields[1]);
                        editor.putString("app_uname", responseFields[2]);
                        // The stored token and AppConfig.sessionToken are both blanked until
                        // activation supplies a new one.
                        editor.putString("app_utoken", "");
                        editor.apply();
                        AppConfig.isLoggedIn=false;
                        AppConfig.guestUserName="pending_new";
                        AppConfig.userId=responseFields[1];
                        AppConfig.userName=responseFields[2];
                        AppConfig.sessionToken="";
                    }
                }
                else{
                    // A reply with no pipe is shown to the user word for word as an error alert.
                    AppUtils.showAlertDialog(serverResponse,context,false);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the guard, closes the dialog and shows a generic network message. This covers
            // malformed URLs, timeouts and HTTP errors alike, as well as cancellation from
            // onDestroy.
            registerTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again.",context);
        }
    }

    /*    ACTIVATION TASK     */
    public class ActivateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created in the constructor and shown as non-cancellable while the activation request
         * runs.
         */
        ProgressDialog progressDialog;

        public ActivateTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Activating...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            String data = null;
            try {
                // Sends the email and password together with the current user id and name. Unlike
                // registration, no linktype or version code is sent.
                data = new Uri.Builder()
                        .appendQueryParameter("umail", email)
                        .appendQueryParameter("upass", password)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId)
                        .build()
                        .getEncodedQuery();
                // The connection setup matches RegisterTask's, apart from the endpoint URL.
                urlConnection = (HttpURLConnection) new URL(AppConfig.userActivateUrl).openConnection();
                urlConnection.setConnectTimeout(18000);
                urlConnection.setReadTimeout(18000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "SampleVendor");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data.getBytes());
                out.flush();
                out.close();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // An error status or timeout throws before this line runs, which sends control to
                // onCancelled.
                serverResponse = HttpUtil.readStream(in);
            } catch (MalformedURLException e) {
                cancel(true);
            } catch (SocketTimeoutException ste) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Always true; success or failure is read from serverResponse.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }

        protected void handleResult(Boolean success) {
            // Cleared before the reply is checked, so a wrong password lets the user tap Login
            // again at once.
            activateTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        /*update sharedpreferences and close activity*/
            if(serverResponse.length()>0){
                // The reply is split without checking for a pipe first, so a reply with none gives
                // a one-element array holding the whole text.
                String[] responseFields = serverResponse.split("[|]");
                // A success reply must have at least five fields. Fields 1, 2 and 4 are read and
                // field 3 is not. For example, "activate_ok|123|name|x|tok" saves uid "123", uname
                // "name" and token "tok".
                if(responseFields[0].equals("activate_ok")) {
                    SharedPreferences preferences = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // A typed email from the pending form is stored only when no email was saved
                    // earlier; an existing stored email is left as it is.
                    if(preferences.getString("app_umail","").equals("")) editor.putString("app_umail", email);
                    editor.putString("app_ustatus", "verified");
                    editor.putInt("app_uactivated", 1);
                    editor.putBoolean("app_uloggedin", true);
                    editor.putString("app_uid", responseFields[1]);
                    editor.putString("app_uname", responseFields[2]);
                    // The password itself is not kept, and the "app_upass" entry is blanked.
                    editor.putString("app_upass", "");
                    editor.putString("app_utoken", responseFields[4]);
                    editor.apply();
                    AppConfig.userId=responseFields[1];
                    AppConfig.userName=responseFields[2];
                    // The selected category is reset after the account changes.
                    AppConfig.selectedCategory="";
                    AppConfig.isLoggedIn=true;
                    AppConfig.guestUserName="verified";
                    // Field 4 is stored both as app_utoken and in sessionToken.
                    AppConfig.sessionToken=responseFields[4];
                    Intent i = new Intent();
                    // The caller can read the "action" extra as "activated" together with
                    // RESULT_OK.
                    i.putExtra("action", "activated");
                    setResult(RESULT_OK, i);
                    finish();
                }
                else{
                    // Any other first field is shown as an alert. With no pipe in the reply, this
                    // is the whole reply text.
                    AppUtils.showAlertDialog(responseFields[0],context,false);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the guard, closes the dialog and shows a network toast, leaving the
            // activation form in place for another try.
            activateTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showShortToast("Network error, please try again.",context);
        }
    }

}
