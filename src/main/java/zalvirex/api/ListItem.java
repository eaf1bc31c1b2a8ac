/*
 * Data for one row of IconListAdapter: display text, an icon given as a resource id or a bitmap,
 * and score and state strings.
 */
package zalvirex.api;

import android.graphics.Bitmap;

public class ListItem {


    public Bitmap bitmap;
    public String text="";
    public String score="0";
    public String state = "1";

    /**
     * 0 means no icon resource; IconListAdapter then shows the bitmap field.
     */
    public int iconRes = 0;
    public ListItem() {


    }
    public ListItem(String score, String text, int icon){
        this.score = score;
        this.text = text;
        this.iconRes = icon;
    }

    public ListItem(String score, String text, Bitmap icon){
        this.score = score;
        this.text = text;
        this.bitmap = icon;
    }

    public ListItem( String score, String text, String state){
        this.score = score;
        this.text = text;
        this.state = state;
    }

}
