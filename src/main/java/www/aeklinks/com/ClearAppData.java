/*
 * Shows a confirmation screen for wiping the user's local data and reports the choice to the
 * launching activity through the result code. Cancel returns RESULT_CANCELED. Confirm calls
 * AppUtils.clearUserData, and only if that reports success does it set AppConfig.userDataChanged,
 * reset two default-preference entries and return RESULT_OK. On failure the screen stays open so
 * the user can try again.
 */
package www.aeklinks.com;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;

public class ClearAppData extends AppCompatActivity {
    Button cancelButton, confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_app_data);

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

        confirmButton = (Button) findViewById(R.id.deleteyes);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag and preference writes below run only after the clear call returns
                    // true. Each of the two edit() calls is a separate editor applied on its own,
                    // so both keys are written asynchronously.
                    if (AppUtils.clearUserData(v.getContext())) {

                        AppUtils.showShortToast("App data cleared",v.getContext());

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());

                        AppConfig.userDataChanged = true;
                        // Turning this flag off and storing AppConfig.featureNote under the
                        // acceptance key leaves both entries in a fixed state after the wipe.
                        prefs.edit().putBoolean("whats_new_920", false).apply();
                        prefs.edit().putString("welcometermsaccepted", AppConfig.featureNote).apply();

                        setResult(RESULT_OK);
                        finish();

                    }else {
                        AppUtils.showShortToast("App data not cleared. Please try again",v.getContext());
                    }
                }
            });
        }


    }

}
