/*
 * Checks that AppConfig.configure builds every endpoint URL from the base URL and key it is given
 * and copies its other arguments into static fields. A second call must overwrite the URLs built
 * by the first.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void configureRebuildsEveryEndpointFromBaseAndKey() {
        // As the assertions show, the base URL is used with its trailing slash. Only some
        // endpoints, such as latest and user authentication, carry the key and os=android as a
        // query.
        AppConfig.configure("http://127.0.0.1:1234/", "K1", "caller", "aekathens", "HASH", "http://ads/", 3, "tok");
        assertEquals("http://127.0.0.1:1234/mobile_json_latest.aspx?key=K1&os=android", AppConfig.latestUrl);
        assertEquals("http://127.0.0.1:1234/mobile_json_wall_newpost.aspx", AppConfig.wallNewPostUrl);
        assertEquals("http://127.0.0.1:1234/mobile_json_polls_answer.aspx", AppConfig.pollsAnswerUrl);
        assertEquals("http://127.0.0.1:1234/mobile_store_android_device.aspx", AppConfig.deviceRegisterUrl);
        assertEquals("aekathens", AppConfig.teamCode);
        assertEquals("HASH", AppConfig.hashedDeviceId);
        // The sixth argument ends up in appName, not in an ads field.
        assertEquals("http://ads/", AppConfig.appName);
        assertEquals("tok", AppConfig.deviceToken);

        // a second call replaces every URL
        AppConfig.configure("http://127.0.0.1:99/", "K2", "caller", "aekathens", "HASH", "http://ads/", 3, "tok");
        assertEquals("http://127.0.0.1:99/mobile_json_latest.aspx?key=K2&os=android", AppConfig.latestUrl);
        assertEquals("http://127.0.0.1:99/mobile_json_app_user_authenticate.aspx?key=K2&os=android", AppConfig.userAuthUrl);
    }
}
