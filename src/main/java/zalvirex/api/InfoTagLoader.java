/*
 * Fetches info-tag data in the background and then acts on it on the UI thread. doInBackground
 * requests JSON from the given URL when the network is available and copies the fields of the
 * "infotags" entries into the task's string fields. It also records a status code. onPostExecute
 * passes to showResult, which launches TagLinkLauncher when an id was read and otherwise shows an
 * "Invalid InfoTag" toast. It then adds an error toast for status 1 or 2.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoTagLoader {
    public static class InfoTagTask extends AsyncTask<Void, Void, Void> {
        /**
         * 0 means the request returned data, 1 means the request threw an exception, and 2 means
         * there was no network or the response was null.
         */
        private int status = 0;
        JSONArray infoTags = null;

        String btype = "";
        String id = "";
        String title = "";
        String htag = "";

        String url = "";
        private Context context;

        public InfoTagTask(Context c, String surl) {
            url = surl;
            context = c;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ApiClient api = new ApiClient();
            JSONObject resultJson = null;

            try {
                status = 0;

                // Without a network no request is made; resultJson stays null, so parsing below is
                // skipped.
                if (AppUtils.isNetworkAvailable(context)) {
                    resultJson = api.requestUserData(url, AppConfig.teamCode);
                    if (resultJson == null) {
                        status = 2; // if no data even though network available
                    }
                } else {
                    status = 2; // no network
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // api failure here
                // store failure flag
                Log.i("---TAG", ex.toString());
                status = 1;
            }

            // null may result fron network and api failure in try / catch block above
            if (resultJson == null) {
                // Returning early leaves id empty, so showResult shows "Invalid InfoTag" as well
                // as the error toast for the status.
                return null;
            }

            //handle json objects
            try {
                infoTags = resultJson.getJSONArray("infotags");
                // Every entry overwrites the same four fields, so showResult sees only the last
                // entry's values. If a later entry lacks a key, the JSONException stops the loop,
                // and the fields keep the values of the last complete entry.
                for (int i = 0; i < infoTags.length(); i++) {
                    JSONObject obj = infoTags.getJSONObject(i);
                    String entryBtype = obj.getString("btype");
                    String entryId = obj.getString("id");
                    String entryTitle = obj.getString("t");
                    String entryHtag = obj.getString("htag");
                    btype = entryBtype;
                    id = entryId;
                    title = entryTitle;
                    htag = entryHtag;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        /**
         * result is always null here; the outcome is carried by id and status.
         */
        protected void showResult(Void result) {

            if (id.length() > 0) {
                // launch infotags viewer
                AppConfig.enableFeatureCi = true;
                AppConfig.enableFeatureCl = false;
                new TagLinkLauncher(context, id, title, btype, htag);
            } else {
                // unable to retrieve valid data
                AppUtils.showShortToast("Invalid InfoTag", context);
            }

            // if request fails, display error msg
            if (status == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }

            if (status == 2) {
                AppUtils.showShortToast("Error retrieving bot data. Check your internet connection and click refresh to try again", context);
            }
        }

    }
}
