/*
 * Opens a content item chosen by type: type "1" opens WallBotView in the app, and type "2" fetches
 * a link over HTTP in TagLinkTask and opens it in a browser. openLink prefers a custom tab in the
 * package CustomTabsHelper picks. It falls back to a plain ACTION_VIEW intent when there is no
 * such package or the SDK is below 15. When the fetched link is empty, it opens a server page
 * built from bid, team code and hashed device id instead. The custom tab fields live on the outer
 * instance and are reused across calls.
 */
package zalvirex.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class TagLinkLauncher {
    //CustomTabs
    android.support.customtabs.CustomTabsClient client;
    /**
     * Written by openLink and its connection callback; session stays null until a connection
     * callback has run.
     */
    android.support.customtabs.CustomTabsSession session;
    android.support.customtabs.CustomTabsServiceConnection connection;
    android.support.customtabs.CustomTabsIntent customTabsIntent;

    /**
     * All work starts in the constructor, and a type other than "1" or "2" does nothing. For type
     * "2" the URL carries bid and team code as query values, and the team code is passed again as
     * the task's second argument.
     */
    public TagLinkLauncher(Context context, String bid, String title, String type, String htag){

        if(type.equals("2")){
        new TagLinkTask(context, bid, "", title)
                .execute(AppConfig.baseUrl + "getinfotaglinkAsync.aspx?os=android&bid=" + bid + "&tc=" + AppConfig.teamCode, AppConfig.teamCode);

        }

        if(type.equals("1")){
            // The extras item, title and htag carry bid, title and htag into WallBotView.
            Intent intent = new Intent(context, WallBotView.class);
            intent.putExtra("item", bid);
            intent.putExtra("title", title);
            intent.putExtra("htag", htag);
            context.startActivity(intent);
        }

     }

    //--------------------------------------------------------------
    //AsyncTasks
    //--------------------------------------------------------------
    //Get Tag Link data
    private class TagLinkTask extends AsyncTask<String, Void, String> {
        /**
         * context opens the result, and bid builds the fallback URL when the fetched link is
         * empty.
         */
        private Context context;
        String bid = "";
        String title = "";
        String htag = "";

        public TagLinkTask(Context context, String bid, String title, String htag){
            this.context = context;
            this.bid = bid;
            this.title = title;
            this.htag = htag;

        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs off the main thread: urls[0] is the request URL and urls[1] the team code, both
         * handed to HttpUtil.requestWithShortTimeout, whose result becomes the link.
         */
        @Override
        protected String doInBackground(String... urls) {
            String link = HttpUtil.requestWithShortTimeout(urls[0], urls[1]);

            return link;
        }


        /**
         * Runs on the main thread, so openLink starts activities and binds services from there.
         */
        @Override
        protected void onPostExecute(String link) {

            openLink(link);


        }
             //-----------------
            //Open Link
           //-----------------
            protected void openLink(String link){

                if (!link.equals("")) {
                    if (Build.VERSION.SDK_INT >= 15) {
                        String packageName = CustomTabsHelper.getCustomTabsPackage(context);
                        if (packageName == null) {

                            Uri uri = Uri.parse(link);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // EXTRA_REFERRER exists from API 22, so older devices get the intent
                            // without it; its value is an android-app URI naming this app's
                            // package.
                            if (Build.VERSION.SDK_INT >= 22) {

                                intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));

                            }
                            // Verify it resolves
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            }


                        } else {

                            // The same application context binds here and unbinds in the callback,
                            // which unbindService requires.
                            final Context appContext = context.getApplicationContext();
                            // The field is overwritten on every call, so only the newest
                            // connection stays referenced.
                            connection = new android.support.customtabs.CustomTabsServiceConnection() {
                                @Override
                                public void onCustomTabsServiceConnected(ComponentName name,
                                              android.support.customtabs.CustomTabsClient client) {
                                    // On connect the client is kept, warmed up and given a new
                                    // session, then the service is unbound at once.
                                    TagLinkLauncher.this.client = client;
                                    TagLinkLauncher.this.client.warmup(0L);
                                    session = TagLinkLauncher.this.client.newSession(null);
                                    appContext.unbindService(this);
                                }
                                @Override
                                public void onServiceDisconnected(ComponentName name) {
                                    // A lost connection clears the client but keeps the session.
                                    client = null;
                                }
                            };


                            // Binding is asynchronous and its callback arrives later on the main
                            // thread, so the builder below reads session as an earlier connection
                            // left it, or null before any.
                            android.support.customtabs.CustomTabsClient.bindCustomTabsService(appContext, packageName, connection);

                            try {
                                // The two builders differ only in toolbar colour, chosen by night
                                // mode.
                                if (AppConfig.nightMode == true) {
                                    customTabsIntent = new android.support.customtabs.CustomTabsIntent.Builder(session)
                                            .setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain))
                                            .setShowTitle(true)
                                            .enableUrlBarHiding()
                                            .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.ic_arrow_back))
                                            .build();
                                } else {
                                    customTabsIntent = new android.support.customtabs.CustomTabsIntent.Builder(session)
                                            .setToolbarColor(ContextCompat.getColor(context, R.color.bar))
                                            .setShowTitle(true)
                                            .enableUrlBarHiding()
                                            .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.ic_arrow_back))
                                            .build();
                                }

                                // setFlags replaces the intent's flags rather than adding to them,
                                // and setPackage pins the tab to the chosen package.
                                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                customTabsIntent.intent.setPackage(packageName);
                                if (Build.VERSION.SDK_INT >= 22) {
                                    customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                                }
                                // launchUrl starts the tab from the given context with the parsed
                                // link.
                                customTabsIntent.launchUrl(context, Uri.parse(link));

                            } catch (Exception e) {
                                // Any failure while building or launching the tab is only logged,
                                // and the link is not opened.
                                Log.i("customtaberr", e.toString());
                            }

                        }

                    } else {

                        // Below API 15 the link always opens through a plain VIEW intent.
                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (Build.VERSION.SDK_INT >= 22) {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        }

                        // Verify it resolves
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }

                    }


                }else{
                    // For an empty link the same plan opens a server page built from baseUrl, bid,
                    // team code and hashed device id; for example, bid 7 gives
                    // getinfotaglink.aspx?os=android&bid=7&tc=…&deviceID=… after baseUrl.
                    if (Build.VERSION.SDK_INT >= 15) {
                        String packageName = CustomTabsHelper.getCustomTabsPackage(context);
                        if (packageName == null) {

                        Uri uri = Uri.parse(AppConfig.baseUrl+"getinfotaglink.aspx?os=android&bid="+bid+"&tc="+AppConfig.teamCode+"&deviceID="+AppConfig.hashedDeviceId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (Build.VERSION.SDK_INT >= 22) {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));

                        }
                        // Start an activity if it resolves
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }
                        } else {


                            // Same connection setup as the non-empty branch, with a new callback
                            // instance replacing the field.
                            final Context appContext = context.getApplicationContext();
                            connection = new android.support.customtabs.CustomTabsServiceConnection() {
                                @Override
                                public void onCustomTabsServiceConnected(ComponentName name,
                                              android.support.customtabs.CustomTabsClient client) {
                                    TagLinkLauncher.this.client = client;
                                    TagLinkLauncher.this.client.warmup(0L);
                                    session = TagLinkLauncher.this.client.newSession(null);
                                    appContext.unbindService(this);
                                }
                                @Override
                                public void onServiceDisconnected(ComponentName name) {
                                    client = null;
                                }
                            };

                            android.support.customtabs.CustomTabsClient.bindCustomTabsService(appContext, packageName, connection);

                            try {
                                if (AppConfig.nightMode == true) {
                                    customTabsIntent = new android.support.customtabs.CustomTabsIntent.Builder(session)
                                            .setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain))
                                            .setShowTitle(true)
                                            .enableUrlBarHiding()
                                            .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.ic_arrow_back))
                                            .build();
                                } else {
                                    customTabsIntent = new android.support.customtabs.CustomTabsIntent.Builder(session)
                                            .setToolbarColor(ContextCompat.getColor(context, R.color.bar))
                                            .setShowTitle(true)
                                            .enableUrlBarHiding()
                                            .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.ic_arrow_back))
                                            .build();
                                }

                                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                // Matches the URL of the plain-intent fallbacks in this branch.
                                String url = AppConfig.baseUrl+"getinfotaglink.aspx?os=android&bid="+bid+"&tc="+AppConfig.teamCode+"&deviceID="+AppConfig.hashedDeviceId;
                                customTabsIntent.intent.setPackage(packageName);
                                if (Build.VERSION.SDK_INT >= 22) {
                                    customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));

                                }

                                customTabsIntent.launchUrl(context, Uri.parse(url));
                            } catch (Exception e) {
                                Log.i("customtaberr", e.toString());
                            }
                        }

                    } else {

                        // Below API 15 the server page opens through a plain VIEW intent.
                        Uri uri = Uri.parse(AppConfig.baseUrl+"getinfotaglink.aspx?os=android&bid="+bid+"&tc="+AppConfig.teamCode+"&deviceID="+AppConfig.hashedDeviceId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (Build.VERSION.SDK_INT >= 22) {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        }

                        // Start an activity if it resolves
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }

                    }

                }


            }//---------------------------------

    }//end



}
