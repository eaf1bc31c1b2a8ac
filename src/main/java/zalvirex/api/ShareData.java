/*
 * Holds a title, image and site and turns them into a JSON-like string with single quotes by
 * joining the raw field values.
 */
package zalvirex.api;

public class ShareData {
    String title = "";
    String image = "";
    String site = "";

    public String toJson() {
        String outstr = "{'title':'" + title + "','image':'" + image + "','site':'" + site + "'}";
        return outstr;
    }
}
