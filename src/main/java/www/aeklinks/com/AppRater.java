/*
 * Counts calls to maybeShowRateDialog in the private preferences file "appraterforstore" and shows
 * a rate prompt on the call that brings the stored count to exactly 30. The prompt's buttons write
 * through the same editor that stored the count. "Rate Us!" and "No, thanks" set dontshowagain, so
 * later calls return at once without counting. "Later" resets the count to 0, so the prompt
 * returns after 30 more calls. The dialog uses either a dark style or the default one.
 */
package www.aeklinks.com;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AppRater {

    /**
     * Show the rate dialog if the criteria is satisfied
     * @param context
     */
    public static void maybeShowRateDialog(Context context, boolean darktheme) {

        SharedPreferences prefs = context.getSharedPreferences("appraterforstore", 0);

        // Once this flag is set, the counter stops growing, because the method returns before it
        // touches the editor.
        if (prefs.getBoolean("dontshowagain", false)) {
            return ;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Get launch count and increment by one
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // If criteria is satisfied, show the rate dialog
        if (launch_count==30)
        {
            // show() does not wait for a button press, so the apply below stores the count of 30
            // first; a button press later applies its own change through the same editor.
            showRateDialog(context, editor,darktheme);
        }

        // Apply all changes
        editor.apply();
    }

    /**
     * Show the rate dialog to the user
     * @param context
     * @param editor
     */
    public static  void showRateDialog(final Context context, final SharedPreferences.Editor editor, boolean darktheme) {

        AlertDialog.Builder dialog;
        if (darktheme)
        {
            dialog= new AlertDialog.Builder(context,R.style.Darkmodethemestyle);
        }
        else
        {
            dialog= new AlertDialog.Builder(context);
        }

        dialog.setTitle("Rate "+context.getResources().getString(R.string.app_name));
        dialog.setMessage("If you enjoy using "+context.getResources().getString(R.string.app_name)+", " +
                "please take a moment to rate us. Thank you for your support!");
        dialog.setCancelable(true);

        dialog.setPositiveButton("Rate Us!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }

                // The market scheme opens the store app; when no activity handles it, the catch
                // opens the same package page as a web address instead.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }

                dialogInterface.cancel();
            }
        });

        dialog.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.cancel();
            }
        });

        dialog.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (editor != null) {
                    // Zero restarts the count, so with one call per launch the prompt returns on
                    // the thirtieth call after this one.
                    editor.putLong("launch_count", 0);
                    editor.apply();
                }
                dialogInterface.cancel();
            }
        });

        dialog.create().show();
    }



}
