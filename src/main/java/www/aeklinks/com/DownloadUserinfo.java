/*
 * Asks the user to confirm, then hands the export of their account data to the system
 * DownloadManager, which saves it as a zip in the public Downloads folder. onCreate closes the
 * screen for an account marked deleted. Otherwise it builds downloadUrl from
 * AppConfig.userDownloadInfoUrl with the URL-encoded user id and name. The download button goes
 * through the storage permission request only on API 23 to 28. Once permission is granted, the
 * callback starts the same downloadFile call, which finishes with RESULT_OK after the request is
 * queued.
 */
package www.aeklinks.com;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadUserinfo extends AppCompatActivity {
    Button cancelButton, downloadButton;

    /**
     * Filled in onCreate before any button can be pressed, and read on every path into
     * downloadFile.
     */
    String downloadUrl ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_userinfo);
        if(AppConfig.guestUserName.equals("deleted")){
            setResult(RESULT_CANCELED);
            finish();
            AppUtils.showShortToast("Cannot download information of a deleted account",DownloadUserinfo.this);
            return;
        }

        try {
            // URLEncoder turns spaces into '+' and reserved characters into %XX, so a name "a b&c"
            // becomes "a+b%26c".
            downloadUrl = AppConfig.userDownloadInfoUrl + "&uid=" + URLEncoder.encode(AppConfig.userId, "UTF-8") + "&uname=" + URLEncoder.encode(AppConfig.userName,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The fallback covers only a runtime without the UTF-8 charset. Every Java platform
            // must support UTF-8, so this branch is not expected to run.
            e.printStackTrace();
            downloadUrl = AppConfig.userDownloadInfoUrl + "&uid=" + AppConfig.userId + "&uname=" + AppConfig.userName;
        }

        cancelButton = (Button) findViewById(R.id.downloadcancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        downloadButton = (Button) findViewById(R.id.downloadyes);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The runtime permission prompt is shown on API 23 to 28; older versions go
                    // straight to the download, and from API 29 on DownloadManager needs no permission.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                        requestStoragePermission();
                    } else {
                        downloadFile(downloadUrl);
                    }
                }
            });
        }

    }

    //Method to handle runtime permissions
    private void requestStoragePermission() {
        // The prompt is shown whenever write permission, the one the download needs, is missing.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both storage permissions are requested together. Request code 123 ties the answer to
            // the matching case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(DownloadUserinfo.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    123);
        }else {
            downloadFile(downloadUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // Only the first entry decides, which is WRITE_EXTERNAL_STORAGE in the requested
                // array. An empty result array, which the system delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(downloadUrl);
                } else {
                    AppUtils.showShortToast("Permission is denied. Go to Device Settings > Apps to enable permissions for this app",DownloadUserinfo.this);
                }
                return;
            }
        }
    }

    //downloads file
    public void downloadFile(String url) {

        try {
            // Any exception while building or queueing the request lands in the catch below and
            // keeps the screen open. Examples are a URI that is not http or https, or a Downloads
            // directory that cannot be created.
            DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType("application/zip");
            // The file name joins teamCode, "links_" and the team id, so a team id containing a
            // slash would change the target path.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, AppConfig.teamCode + "links_" + AppConfig.userName + "_data.zip");
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // DownloadManager fetches the file itself, so it carries the same User-Agent and
            // Team-Selector headers that DeleteUserAccount sends, plus the hashed device id.
            request.addRequestHeader("User-Agent", "ExampleClient");
            request.addRequestHeader("Team-Selector", AppConfig.teamCode);
            request.addRequestHeader("Hashed-ID", AppConfig.hashedDeviceId);
            request.setTitle(AppConfig.teamCode + "links_" + AppConfig.userName + "_data.zip");
            request.setDescription("Downloading " + AppConfig.teamCode + "links_" + AppConfig.userName + "_data.zip");

            // The screen finishes once the download is queued, not when it completes. Progress and
            // completion appear only in the system notification.
            downloadmanager.enqueue(request);
            AppUtils.showShortToast("File downloading, check your notification bar.", DownloadUserinfo.this);

            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            AppUtils.showShortToast("Error downloading file", DownloadUserinfo.this);
        }
    }

}
