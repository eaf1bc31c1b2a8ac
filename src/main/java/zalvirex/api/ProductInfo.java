/*
 * A plain data holder for one product-style entry: display strings, a count, two colors, a
 * category, and package-private id, rank, JSON payload and extra text. The no-argument constructor
 * keeps the declared defaults: empty text, zero count and flags, position -1, black and gray
 * colors, id 1 and enabledFlag "1".
 */
package zalvirex.api;

import android.graphics.Color;

import org.json.JSONObject;

public class ProductInfo {
    public String name;
    public String text = "";
    public int count = 0;
    public String image;
    public String link;
    public String date;
    public String subtitle;
    public String description;
    public int primaryColor = Color.BLACK;
    public int secondaryColor = Color.GRAY;
    public String category;
    public int flags = 0;
    public int position = -1;

    int id = 1;
    public String enabledFlag = "1";
    int rank = 0;
    JSONObject payload;
    String extraText = "";

    public ProductInfo() {

    }

    /**
     * Parameter names differ from the fields: title fills name, imageUrl fills image, desc fills
     * description, color1 and color2 fill the primary and secondary colors, cat fills category and
     * extra fills extraText. flags, position and enabledFlag are not parameters and keep their
     * defaults.
     */
    public ProductInfo(int id, String link, String title, String imageUrl, String date, String text, int count,
                       String subtitle, String desc, int color1, int color2, String cat, int rank, JSONObject payload,
                       String extra) {
        this.id = id;
        this.name = title;
        this.image = imageUrl;
        this.link = link;
        this.date = date;
        this.text = text;
        this.count = count;
        this.subtitle = subtitle;
        this.description = desc;
        this.primaryColor = color1;
        this.secondaryColor = color2;
        this.category = cat;
        this.rank = rank;
        this.payload = payload;
        this.extraText = extra;
    }

}
