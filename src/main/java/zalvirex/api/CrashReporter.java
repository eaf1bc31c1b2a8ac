/*
 * Installed as a thread's uncaught exception handler, it turns a crash into a text report: the
 * stack trace, app version and id, device build fields and firmware. It hands that report, with
 * the app name, help URL and team selector, to ErrorActivity, then ends the process. The
 * constructor fixes those three strings, and nothing else is kept between crashes.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final String newline = "\n";
    private String appName = "";
    private String teamSelector ="";
    private String appUrl ="";


    /**
     * An appUrl of exactly "dg" is swapped for the fixed help address, and any other value is
     * kept; a null appUrl throws here.
     */
    public CrashReporter(Activity context, String appName, String appUrl, String teamSelector) {
        this.activity = context;
        this.appName = appName;
        if(!appUrl.equals("dg")){
            this.appUrl = appUrl;
        }else{
            this.appUrl = "http://help.example/";
        }
        this.teamSelector = teamSelector;

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The full stack trace, with its causes, is captured as text through the StringWriter.
        e.printStackTrace(printWriter);

        StringBuilder errorReport = new StringBuilder();
        errorReport.append("************ CAUSE OF ERROR ************"+"<br><br>");
        errorReport.append(result.toString());

        errorReport.append("<br><br>");

        errorReport.append("************ APP INFORMATION ***********"+"<br><br>");
        errorReport.append("Version: ");
        // If the package lookup fails, the trace is printed and the version line may be cut short,
        // but the report still goes on.
        try {
            errorReport.append(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            errorReport.append("<br>"+"Vcode: "+activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode+"<br>"+"devid: "+AppUtils.getHashedAndroidId(activity));
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        // The report mixes <br> section breaks with plain newline breaks after fields.
        errorReport.append(newline);

        errorReport.append("<br><br>");

        errorReport.append("************ DEVICE INFORMATION ***********"+"<br><br>");
        errorReport.append("Brand: ");
        errorReport.append(Build.BRAND);
        errorReport.append(newline);
        errorReport.append("Device: ");
        errorReport.append(Build.DEVICE);
        errorReport.append(newline);
        errorReport.append("Model: ");
        errorReport.append(Build.MODEL);
        errorReport.append(newline);
        errorReport.append("Id: ");
        errorReport.append(Build.ID);
        errorReport.append(newline);
        errorReport.append("Product: ");
        errorReport.append(Build.PRODUCT);
        errorReport.append(newline);

        errorReport.append("<br><br>");

        errorReport.append("************ FIRMWARE ************"+"<br><br>");
        errorReport.append("SDK: ");
        errorReport.append(Build.VERSION.SDK_INT);
        errorReport.append(newline);
        errorReport.append("Release: ");
        errorReport.append(Build.VERSION.RELEASE);
        errorReport.append(newline);
        errorReport.append("Incremental: ");
        errorReport.append(Build.VERSION.INCREMENTAL);
        errorReport.append(newline);




        // The report travels as Intent extras keyed error, appurl, appname and teamselector, and
        // the crashing activity is finished after the new one is started.
        if (activity != null) {
            Intent intent = new Intent (activity, ErrorActivity.class);
            intent.putExtra("error", errorReport.toString());
            intent.putExtra("appurl", appUrl);
            intent.putExtra("appname", appName);
            intent.putExtra("teamselector", teamSelector);

            activity.startActivity(intent);

            activity.finish();
        }

        // The process is killed and the VM exited right after, so nothing keeps running in it past
        // the crash.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
