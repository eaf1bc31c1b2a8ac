/*
 * Shows the notification preferences from an XML resource, with an OK button appended below the
 * list that closes the screen.
 */
package www.aeklinks.com;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class Settings_Notifications extends PreferenceActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.settings_notifications);
        ListView v = getListView();
        Button b = new Button(this);
        b.setText(("OK"));
        v.addFooterView(b);
        v.addFooterView(new TextView(this));
        b.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v2) {
                  finish();
             }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
 
        // The home (up) button closes the screen, as OK does.
        switch (item.getItemId()) {
 
        case android.R.id.home: 
            finish();            
            return true;
        }
        // Every other item is also reported as handled, without any action.
        return true;
    }
}
