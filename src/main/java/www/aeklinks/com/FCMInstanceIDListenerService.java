/*
 * Reacts to a new Firebase messaging token by saving it under "fcmtoken" in the default
 * preferences and reporting it for this device. When AppConfig.packageName is set, the token goes
 * out as a GET URL built from the hashed device id, the token, the version code, the SDK level and
 * the package name. AppUtils.HttpFetchTask sends that URL together with the team code. Otherwise
 * the token goes to AppUtils.sendDeviceRegistration, but only while AppConfig.enableFeatureCm is
 * false.
 */
package www.aeklinks.com;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Firebase calls this whenever the token is created or rotated, so each new value is
        // stored and sent again.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCMtoken", "Refreshed token: " + refreshedToken);

        sendTokenToServer(refreshedToken, FCMInstanceIDListenerService.this);
    }

    private void sendTokenToServer(String registrationId, Context context) {
        try {
            // The token is stored before any network step, so it is kept even if encoding fails or
            // no send happens.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fcmtoken", registrationId).apply();
            Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();

            if(!AppConfig.packageName.equals("")){
                // Each value that can hold arbitrary characters is URL-encoded. The version code
                // and SDK level are plain numbers and are appended as they are.
                sendRegistrationRequest(AppConfig.deviceRegisterUrl + "?deviceID=" + URLEncoder.encode(AppUtils.getHashedAndroidId(context), "UTF-8") + "&registrationID=" + URLEncoder.encode(registrationId, "UTF-8") + "&vcode=" + AppConfig.versionCode + "&osver=" + Build.VERSION.SDK_INT + "&diaf=" +  URLEncoder.encode(AppConfig.packageName,"UTF-8"));
            } else {
                if (!AppConfig.enableFeatureCm) {AppUtils.sendDeviceRegistration(context, registrationId);}
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private static void sendRegistrationRequest(String link) {
        AppUtils.HttpFetchTask mHttpTask = new AppUtils.HttpFetchTask();
        mHttpTask.execute(new String[]{link, AppConfig.teamCode});
    }

}
