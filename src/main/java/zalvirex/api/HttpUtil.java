/*
 * Performs blocking HTTP GET requests and returns each response body as text. Every request
 * carries app and user headers taken from AppConfig. requestWithLongTimeout and
 * requestWithShortTimeout differ only in their timeouts, and both go through request, which reads
 * the body with readStream. reportEvent builds a notification URL and hands it to FetchTask, which
 * fetches it off the main thread. RequestTask runs the long-timeout request from a URL and a team
 * code, then passes the body to deliverResult on the main thread.
 */
package zalvirex.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpUtil {

    public static String requestWithLongTimeout(String urlString, String TEAM_CODE) {
        // Allows 16 s to connect and 12 s between reads, so a slow server can hold the calling
        // thread for well over half a minute.
        int READ_TIMEOUT = 12000;
        int CONNECTION_TIMEOUT = 16000;
        return request(urlString, READ_TIMEOUT, CONNECTION_TIMEOUT, TEAM_CODE);
    }

    public static String requestWithShortTimeout(String urlString, String TEAM_CODE) {
        // Allows 10 s to connect and 8 s between reads.
        int READ_TIMEOUT = 8000;
        int CONNECTION_TIMEOUT = 10000;
        return request(urlString, READ_TIMEOUT, CONNECTION_TIMEOUT, TEAM_CODE);
    }

    /**
     * Blocks the caller, so it must not run on the main thread. It returns "" for any status other
     * than 200 or 401 and for any exception, so callers cannot tell a failure from an empty body.
     */
    private static String request(String urlString, int READ_TIMEOUT, int CONNECTION_TIMEOUT, String TEAM_CODE) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT); //milliseconds
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("User-Agent", "ZalviRex");
            urlConnection.setRequestProperty("Team-Selector", TEAM_CODE);
            urlConnection.setRequestProperty("Hashed-ID", AppConfig.hashedDeviceId);
            urlConnection.setRequestProperty("U-ID", AppConfig.userId);
            urlConnection.setRequestProperty("U-Name", AppConfig.userName);

            int responseCode = urlConnection.getResponseCode();

            // A 401 body is read from the error stream because HttpURLConnection's getInputStream
            // throws for status codes of 400 and above.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_OK) {
                InputStream stream = responseCode == HttpURLConnection.HTTP_OK
                        ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                BufferedInputStream in = new BufferedInputStream(stream);
                String result = readStream(in);

                return result;
            }
        } catch (MalformedURLException e) {
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            // This runs even after the return above, so the connection is released on both success
            // and failure.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return "";
    }

    public static void reportEvent(String eValue, String eType, Context context) {
        String deviceNotsUrl = AppConfig.deviceNotsUrl;
        // The event value and type are URL encoded before they are appended. The context
        // parameter is not used.
        String urlString = deviceNotsUrl + "&value=" + Uri.encode(eValue) + "&app=" + AppConfig.teamCode + "&type=" + Uri.encode(eType) + "&deviceID=" + AppConfig.hashedDeviceId;
        FetchTask task = new FetchTask();
        task.execute(urlString);
    }

    /**
     * readLine strips line terminators, so the lines are joined with nothing between them:
     * "a\nb\n" becomes "ab". The caller's stream is closed here.
     */
    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        String line = "";
        StringBuilder result = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        if (in != null) {
            in.close();
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Fetches a single URL for reportEvent. On a malformed URL, a timeout or an I/O error it keeps
     * the message and cancels itself, so AsyncTask calls onCancelled instead of onPostExecute.
     */
    private static class FetchTask extends AsyncTask<String, Void, Void> {
        private String responseBody;
        private String errorMessage = null;

        /**
         * Uses 14 s to connect and 10 s to read, and looks only at the first URL passed to
         * execute.
         */
        protected Void doInBackground(String... urls) {
            int READ_TIMEOUT = 10000;
            int CONNECTION_TIMEOUT = 14000;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT); //milliseconds
                urlConnection.setReadTimeout(READ_TIMEOUT);

                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                responseBody = readStream(in);
            } catch (MalformedURLException e) {
                errorMessage = e.getMessage();
                cancel(true);
            } catch (SocketTimeoutException e) {
                errorMessage = e.getMessage();
                cancel(true);
            } catch (IOException e) {
                errorMessage = e.getMessage();
                cancel(true);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }
    }

    /**
     * execute must get the URL first and the team code second, matching uri[0] and uri[1] below.
     */
    public static class RequestTask extends AsyncTask<String, String, String> {
        private Context context;

        public RequestTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... uri) {
            return request(uri);
        }

        protected String request(String... uri) {
            return requestWithLongTimeout(uri[0], uri[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        /**
         * Subclasses can override this to receive the body, which is "" when the request failed.
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
        }
    }
}
