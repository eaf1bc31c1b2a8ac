/*
 * Holds the data for one RecyclerView row: texts, an icon path, the row's view type, an impression
 * flag and optional card JSON. LinkListAdapter reads these fields and sets impressionSent to 1
 * once a card's impression is reported.
 */
package zalvirex.api;

import org.json.JSONObject;

public class ListItem2 {
    String source = "";
    String label = "";
    String url = "";
    String title = "";
    String extra = "0";
    String text = "";
    String imagePath = "";

    int viewType = 1;

    int impressionSent = 0;

    JSONObject json;

    // recycler view item
    public ListItem2(int itemView, String source, String url, String title,
                     String text, String imagePath, String label, String extra, int impressionSent, JSONObject json) {
        // The itemView argument becomes the row's view type, so it should be 1 or 2 for
        // LinkListAdapter.
        this.viewType = itemView;
        this.source = source;
        this.url = url;
        this.title = title;
        this.text = text;
        this.imagePath = imagePath;
        this.label = label;
        this.extra = extra;
        this.impressionSent = impressionSent;
        this.json = json;
    }
}
