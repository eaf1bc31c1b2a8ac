/*
 * Holds a title, image and site and turns them into a JSON-like string with single quotes by
 * joining the escaped field values.
 */
package zalvirex.api;

public class ShareData {
    String title = "";
    String image = "";
    String site = "";

    public String toJson() {
        String outstr = "{'title':'" + escape(title) + "','image':'" + escape(image) + "','site':'" + escape(site) + "'}";
        return outstr;
    }

    private static String escape(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }
}
