/*
 * Fetches ad entries from a server and splices them into one of three list adapters. Each
 * constructor stores its adapter, plus a start position for the two list variants, then posts a
 * delayed Runnable on a Handler that starts an AsyncTask. The task calls ApiClient.requestAd on a
 * background thread with a URL built from AppConfig values. Back on the UI thread it reads the
 * "adobject" array and inserts one placeholder row per entry at the index in that entry's "pos"
 * field, notifying the adapter each time. A failed fetch is logged and yields null, which makes
 * parsing a no-op; any parse failure is caught silently and ends the insert loop.
 */
package zalvirex.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader2 {
        /**
         * Only the field for the constructor that ran is set; the other two stay null, which is
         * why each parse step checks its own adapter before inserting.
         */
        LinkItemAdapter threadAdapter;
        WallAdapter wallAdapter;
        LinkListAdapter inlineAdapter;
        /**
         * Sent as the startpos parameter by the thread and inline tasks; the wall constructor
         * leaves it at 0, and the wall request does not send it.
         */
        int startPosition = 0;

        /**
         * Base endpoint; each task appends its own query string to it.
         */
        final String requestUrl = AppConfig.appName+"mobilerequestad.aspx";


    /**
     * new Handler() binds to the calling thread's Looper, so this must be constructed on a thread
     * that has one, normally the main thread; ThreadAdTask starts 500 ms later on that looper.
     */
    public AdLoader2(LinkItemAdapter threadAdapter,int startPosition){

                   this.threadAdapter = threadAdapter;
                   this.startPosition = startPosition;
                    new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    new ThreadAdTask().execute();
                            }
                    }, 500);

    }

        /**
         * Wall variant: no start position is kept, and the fetch starts after 1000 ms.
         */
        public AdLoader2(WallAdapter wallAdapter){

                this.wallAdapter = wallAdapter;

                new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                new WallAdTask().execute();
                        }
                }, 1000);

        }

        /**
         * Sends the same request as the LinkItemAdapter variant, but results go into a
         * LinkListAdapter and the fetch starts after 1000 ms.
         */
        public AdLoader2(LinkListAdapter inlineAdapter,int startPosition){

                this.inlineAdapter = inlineAdapter;
                this.startPosition = startPosition;
                new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                new InlineAdTask().execute();
                        }
                }, 1000);

        }


        /**
         * A raw AsyncTask: the JSONObject from doInBackground reaches onPostExecute typed as
         * Object, hence the cast back before parsing.
         */
        class ThreadAdTask extends AsyncTask {
                @Override
                protected JSONObject doInBackground(Object[] params) {
                        return fetchAd();
                }

                @Override
                protected void onPostExecute(Object s) {
                        parseAds((JSONObject) s);
                }
                /**
                 * Sends ad=inlist with the current startPosition. Only buildType is URL-encoded;
                 * the other values are concatenated as they are. Any exception, including one from
                 * encoding, is printed and logged, and null is returned.
                 */
                protected JSONObject fetchAd(){
                        ApiClient client = new ApiClient();
                        JSONObject requestedAd = null;
                        try {
                                requestedAd = client.requestAd(requestUrl+"?key="+AppConfig.clientId+"&id="+AppConfig.appType+"&os=android&tzone="+AppConfig.userAgent+"&ad=inlist&startpos="+startPosition+"&advid="+AppConfig.packageName+"&dmodel="+ URLEncoder.encode(AppConfig.buildType,"UTF-8")+"&vcode="+AppConfig.versionCode,AppConfig.teamCode,"inlist");
                        } catch ( Exception e ) {
                                e.printStackTrace();
                                Log.i("TAG",e.toString());

                        }
                        return requestedAd;

                }
                /**
                 * Insertions happen in array order, so each pos indexes the list as already grown
                 * by earlier ads. With a 10-item list and pos values 3 then 7, the first ad goes
                 * to 3 and the second to 7 in the 11-item list. A missing key, a non-numeric pos
                 * or an index past the list size throws, and the catch ends the loop while keeping
                 * the ads inserted so far.
                 */
                protected void parseAds(JSONObject s){
                        if(s != null){
                                try {

                                        ArrayList<ProductInfo> itemsToAdd = new ArrayList<>();

                                                JSONArray jsAdObjects = s.getJSONArray("adobject");

                                                for (int i = 0; i < jsAdObjects.length(); i++) {
                                                        JSONObject objData = jsAdObjects.getJSONObject(i);
                                                        int adPosition = Integer.parseInt(objData.getString("pos"));
                                                        ProductInfo pdt = new ProductInfo(2, "", "", "", "", "", 0, "500", "", AppConfig.primaryColor, AppConfig.dividerColor, "", 0, objData,"");
                                                        if(threadAdapter != null) {
                                                                // add(index, item) shifts later rows down by one;
                                                                // notifyItemInserted for the same index keeps
                                                                // RecyclerView in step with that single shift.
                                                                threadAdapter.items.add(adPosition, pdt);
                                                                threadAdapter.notifyItemInserted(adPosition);
                                                        }
                                                }

                                }catch (Exception e){

                                }
                        }
                }
        }



        /**
         * Same flow as ThreadAdTask, but it requests ad=inwall without startpos and builds
         * WallPost rows for WallAdapter.
         */
        class WallAdTask extends AsyncTask {
                @Override
                protected JSONObject doInBackground(Object[] params) {
                        return fetchAd();
                }
                @Override
                protected void onPostExecute(Object s) {
                        parseAds((JSONObject) s);
                }
                protected JSONObject fetchAd(){
                        ApiClient client = new ApiClient();
                        JSONObject requestedAd = null;
                        try {
                                requestedAd = client.requestAd(requestUrl+"?key="+ AppConfig.clientId+"&id="+AppConfig.appType+"&os=android&tzone="+AppConfig.userAgent+"&ad=inwall&advid="+AppConfig.packageName+"&dmodel="+ URLEncoder.encode(AppConfig.buildType,"UTF-8")+"&vcode="+AppConfig.versionCode,AppConfig.teamCode,"inwall");
                        } catch ( Exception e ) {
                                e.printStackTrace();
                                Log.i("TAG",e.toString());

                        }
                        return requestedAd;

                }
                protected void parseAds(JSONObject s){
                        if(s != null){
                                try {

                                                JSONArray jsAdObjects = s.getJSONArray("adobject");
                                                for (int i = 0; i < jsAdObjects.length(); i++) {
                                                        JSONObject objData = jsAdObjects.getJSONObject(i);
                                                        int adPosition = Integer.parseInt(objData.getString("pos"));
                                                        // ftype becomes the WallPost type, so it has to be a
                                                        // view type that WallAdapter handles.
                                                        int adFlag = Integer.parseInt(objData.getString("ftype"));
                                                        // Apart from adFlag and the raw ad JSON in objData,
                                                        // every argument is an empty string, null, 0 or "0".
                                                        WallPost pdt = new WallPost(adFlag, "", "", "", "", "","","",null,"","","","","","","","","","","","",0,objData,"0","0","0","0","0","0","","0","","");
                                                        if(wallAdapter != null) {
                                                                wallAdapter.posts.add(adPosition, pdt);
                                                                wallAdapter.notifyItemInserted(adPosition);
                                                        }
                                                }

                                }catch (Exception e){

                                }
                        }
                }
        }

        /**
         * Sends the same request as ThreadAdTask (ad=inlist with startpos); the results become
         * ListItem2 rows in a LinkListAdapter.
         */
        class InlineAdTask extends AsyncTask {
                @Override
                protected JSONObject doInBackground(Object[] params) {
                        return fetchAd();
                }

                @Override
                protected void onPostExecute(Object s) {
                        parseAds((JSONObject) s);
                }
                protected JSONObject fetchAd(){
                        ApiClient client = new ApiClient();
                        JSONObject requestedAd = null;
                        try {
                                requestedAd = client.requestAd(requestUrl+"?key="+AppConfig.clientId+"&id="+AppConfig.appType+"&os=android&tzone="+AppConfig.userAgent+"&ad=inlist&startpos="+startPosition+"&advid="+AppConfig.packageName+"&dmodel="+URLEncoder.encode(AppConfig.buildType,"UTF-8")+"&vcode="+AppConfig.versionCode,AppConfig.teamCode,"inlist");
                        } catch ( Exception e ) {
                                e.printStackTrace();
                                Log.i("TAG",e.toString());

                        }
                        return requestedAd;

                }
                 /**
                  * Each element must hold numeric "pos" and "ftype" strings. A non-numeric value
                  * in either one throws, and the catch ends the loop.
                  */
                 protected void parseAds(JSONObject s){
                        if(s != null){
                                try {

                                                JSONArray jsAdObjects = s.getJSONArray("adobject");
                                                for (int i = 0; i < jsAdObjects.length(); i++) {
                                                        JSONObject objData = jsAdObjects.getJSONObject(i);
                                                        int adPosition = Integer.parseInt(objData.getString("pos"));
                                                        int adType = Integer.parseInt(objData.getString("ftype"));
                                                        ListItem2 pdt = new ListItem2(2,"","","","","","","",0,objData);
                                                        if(inlineAdapter != null) {
                                                                // As in the other tasks, the insert index is checked
                                                                // only by List.add, which throws when pos is greater
                                                                // than the current size.
                                                                inlineAdapter.items.add(adPosition, pdt);
                                                                inlineAdapter.notifyItemInserted(adPosition);
                                                        }
                                                }

                                }catch (Exception e){

                                }
                        }
                }
        }

}
