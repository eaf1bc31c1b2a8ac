/*
 * Fetches a web page with jsoup on a background thread, reads its Open Graph title, image and site
 * name into a ShareData, and passes the result to a ResultListener on the UI thread. The URL is
 * the first argument to execute. setListener must be called before the task finishes, because
 * deliverResult calls the listener directly. If fetching or parsing throws, the listener receives
 * null.
 */
package zalvirex.api;

import android.os.AsyncTask;

import java.io.IOException;

import org.jsoup.Jsoup;

public class LinkPreviewTask extends AsyncTask<String, Void, ShareData> {
        ResultListener listener;
        @Override
        protected ShareData doInBackground(String ... url) {
            ShareData fetchPreviewShareData=fetchPreview(url);
            return fetchPreviewShareData;
        }
        @Override
        protected void onPostExecute(ShareData shareData) {
            deliverResult(shareData);
        }

        public void setListener(ResultListener listener) {
            this.listener = listener;
        }
    /**
     * Returns null when an exception is caught, and a filled ShareData otherwise.
     */
    protected ShareData fetchPreview(String ... url) {
        ShareData fetchShareData=null;
        try{
            String userAgent=System.getProperty("http.agent");
            // URLs starting with these three prefixes get a fixed user agent built from a char
            // array. All other URLs use the http.agent system property.
            if(url[0].startsWith("https://you") || url[0].startsWith("https://m.you") || url[0].startsWith("https://www.you")){
                //youtube user agent
                char[] charUserAgent={'M','o','z','i','l','l','a','/','5','.','0',' ','(','c','o','m','p','a','t','i','b','l','e',';',')'};
                userAgent=new String(charUserAgent);
            } else{
                userAgent=System.getProperty("http.agent");
            }
            // Performs a blocking HTTP GET and parses the response. Network or HTTP failures throw
            // IOException, which is caught below.
            org.jsoup.nodes.Document document= Jsoup.connect(url[0]).userAgent(userAgent).get();
            org.jsoup.select.Elements metaTitle= document.select("meta[property=og:title]");
            String ogTitle="";
            // When og:title is missing, the value from document.title() is used instead.
            if(!metaTitle.isEmpty()) {
                ogTitle=metaTitle.attr("content");
            }else {
                ogTitle=document.title();
            }
            org.jsoup.select.Elements metaImage= document.select("meta[property=og:image]");
            String ogImage="";
            // jsoup's select returns an empty Elements rather than null, so this check always
            // passes. If there is no og:image, attr gives "".
            if(metaImage!=null)
                ogImage=metaImage.attr("content");
            org.jsoup.select.Elements metaSite= document.select("meta[property=og:site_name]");
            String ogSite="";
            // A missing or empty og:site_name also replaces the title with document.title(), even when
            // og:title was present. The resulting title therefore depends on the site name too.
            if(metaSite!=null){
                ogSite=metaSite.attr("content");
                if(ogSite.equals("")){
                    ogTitle=document.title();
                }
            }else{
                ogTitle=document.title();
            }
            // The ShareData is built only if every step above succeeds.
            ShareData d=new ShareData();
            d.title=ogTitle;
            d.image=ogImage;
            d.site=ogSite;
            fetchShareData=d;
        }catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return fetchShareData;
        }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    public interface ResultListener{
        void onResult(ShareData shareData);
    }
    /**
     * Runs on the UI thread from onPostExecute and receives null when the fetch failed.
     */
    protected  void deliverResult(ShareData shareData){
        listener.onResult(shareData);
    }
}
