/*
 * Feeds a RecyclerView from a list of ListItem2, with two row types chosen by each item's
 * viewType. Type 1 rows show a title, a text and an optional icon loaded from AppConfig.baseUrl.
 * Type 2 rows are cards driven entirely by the item's JSON: texts, colours, an image, a sponsor
 * button and a target URL. Binding reads the shared flags AppConfig.nightMode and isDarkTheme to
 * pick colours. It also writes impressionSent back into the item, so the impression request for a
 * card is sent only on that card's first bind.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.json.JSONObject;

public class LinkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    List<ListItem2> items;

    /**
     * Keeps a reference to the caller's list rather than a copy. impressionSent updates made
     * during binding are therefore visible through that list.
     */
    LinkListAdapter(List<ListItem2> items){
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Only types 1 and 2 get a holder. Any other viewType leaves viewHolder null, so every item
     * must carry 1 or 2.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.botlistitem, parent, false);
                viewHolder = new BottomItemHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.linkitemad, parent, false);
                viewHolder = new LinkItemHolder(view);
                break;
        }

        return viewHolder;
    }

    public static class BottomItemHolder extends RecyclerView.ViewHolder {
        TextView title, text;
        ImageView image;
        Context context;

        /**
         * Looks up the row's views once per holder so that rebinding does not search the view tree
         * again.
         */
        BottomItemHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            title = itemView.findViewById(R.id.bottitle);
            text = itemView.findViewById(R.id.htag);
            image = itemView.findViewById(R.id.botimg);
        }
    }

    public static class LinkItemHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView image;
        ImageButton sourceButton;
        TextView title;
        TextView source;
        TextView date;
        TextViewTimeline prettyDate;
        TextView headTitle;
        TextView adLabel;
        TextView adButton;
        int lightGrayColor = Color.LTGRAY;
        int grayColor = Color.LTGRAY;

        /**
         * Both gray fields are set here, in every holder, to parsed hex colours that replace their
         * LTGRAY initial values.
         */
        LinkItemHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            image = itemView.findViewById(R.id.linkimg);
            sourceButton = itemView.findViewById(R.id.linkimgsource);
            title = itemView.findViewById(R.id.linktitle);
            source = itemView.findViewById(R.id.linksource);
            date = itemView.findViewById(R.id.linkdate);
            prettyDate = itemView.findViewById(R.id.linkprettydate);
            headTitle = itemView.findViewById(R.id.headtitle);
            adLabel = itemView.findViewById(R.id.adlabelsmall);
            adButton = itemView.findViewById(R.id.linkadbutton);
            lightGrayColor = Color.parseColor("#a1a1a1");
            grayColor = Color.parseColor("#808080");
        }
    }

    /**
     * Binds one row by its view type. Holders are recycled, so a type 2 row first hides its optional
     * views and drops their listeners, then shows or wires each one only when its field is non-empty.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        BottomItemHolder botHolder;
        LinkItemHolder linkHolder;

        switch (viewHolder.getItemViewType()) {
            case 1:
                botHolder = (BottomItemHolder) viewHolder;

                botHolder.title.setText(items.get(position).title);
                botHolder.text.setText(items.get(position).text);

                // An empty imagePath hides the icon. Without this, a recycled holder would keep
                // showing the previous row's picture.
                if (items.get(position).imagePath.length() > 0) {
                    String imgUrlTn = AppConfig.baseUrl + "/infotags/icons/" + items.get(position).imagePath;

                    Glide.with(botHolder.context).load(imgUrlTn)
                            .apply(new RequestOptions().placeholder(R.drawable.nophoto))
                            .into(botHolder.image);
                    botHolder.image.setVisibility(View.VISIBLE);
                } else {
                    botHolder.image.setVisibility(View.GONE);
                }

                // In night mode the card colour comes from AppConfig, and the texts are forced to
                // white and light gray.
                if (AppConfig.nightMode == true) {
                    botHolder.itemView.setBackgroundColor(AppConfig.cardBackgroundColor);
                    botHolder.title.setTextColor(Color.WHITE);
                    botHolder.text.setTextColor(Color.LTGRAY);
                } else {
                    botHolder.itemView.setBackgroundResource(R.drawable.ripple);
                }

                break;

            case 2:
                linkHolder = (LinkItemHolder) viewHolder;

                linkHolder.title.setVisibility(View.GONE);
                linkHolder.source.setVisibility(View.GONE);
                linkHolder.date.setVisibility(View.GONE);
                linkHolder.adButton.setVisibility(View.GONE);
                linkHolder.adLabel.setVisibility(View.GONE);
                linkHolder.image.setVisibility(View.GONE);
                linkHolder.image.setOnClickListener(null);
                linkHolder.adButton.setOnClickListener(null);
                linkHolder.title.setOnClickListener(null);
                linkHolder.source.setOnClickListener(null);
                linkHolder.itemView.setOnClickListener(null);
                // findViewById returns null when the inflated layout has no such id, so the
                // sponsor button is reset only when it exists.
                if (linkHolder.sourceButton != null) {
                    linkHolder.sourceButton.setVisibility(View.GONE);
                    linkHolder.sourceButton.setOnClickListener(null);
                }

                JSONObject json = null;
                // These defaults are overwritten before use whenever json is non-null. If json is
                // null, every optional view simply stays hidden from the reset above.
                String img="", label="", smalllabel="", title="", text="", action="", actionbold="", actionbgcolor="", actiontextcolor="",
                        labelbgcolor="", labeltextcolor="", labelsmallbgcolor="", labelsmalltextcolor="", titlecolor="", textcolor="000000", background="ffffff",
                        weburl1="", by="", bytextcolor = "", bybgcolor = "";
                try {
                    json = items.get(position).json;

                    if (json != null) {
                        // getString throws JSONException when a key is absent, and the outer catch
                        // then ends binding with the optional views still hidden. Every key read
                        // here is therefore required for a card to show.
                        img = json.getString("img");
                        label = json.getString("label");
                        smalllabel = json.getString("labelsmall");
                        title = json.getString("title");
                        text = json.getString("text");
                        action = json.getString("action");
                        actionbold = json.getString("actiontbold");
                        actionbgcolor = json.getString("actionbcolor");
                        actiontextcolor = json.getString("actiontcolor");
                        labeltextcolor = json.getString("lbltcolor");
                        labelbgcolor = json.getString("lblbcolor");
                        labelsmalltextcolor = json.getString("lblsmalltcolor");
                        labelsmallbgcolor = json.getString("lblsmallbcolor");
                        titlecolor = json.getString("titlecolor");
                        textcolor = json.getString("textcolor");
                        background = json.getString("background");
                        weburl1 = json.getString("url1");
                        // Declared final because the click listeners below capture it.
                        final String weburl2 = json.getString("url2");
                        by = json.getString("adsby");
                        bytextcolor = json.getString("adsbytcolor");
                        bybgcolor = json.getString("adsbybcolor");
                        final String byurl = json.getString("adsbyurl");

                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // read. This catch then skips the remaining styling, but texts, image,
                        // listeners and the impression below still bind.
                        try {
                            if (AppConfig.nightMode == true) {
                                linkHolder.itemView.setBackgroundColor(AppConfig.cardBackgroundColor);

                                linkHolder.adButton.setTextColor(Color.WHITE);
                                linkHolder.adButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);

                                linkHolder.date.setTextColor(Color.GRAY);

                                linkHolder.adLabel.setTextColor(Color.LTGRAY);
                                linkHolder.adLabel.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);

                                linkHolder.title.setTextColor(Color.WHITE);

                                linkHolder.source.setTextColor(Color.LTGRAY);

                                // The sponsor icon is tinted with the JSON colour even in night
                                // mode; only its background follows the card colour.
                                int curBtnTextColor = Color.parseColor(bytextcolor);
                                linkHolder.sourceButton.setColorFilter(curBtnTextColor);
                                linkHolder.sourceButton.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                // The match is exact. "#ffffff" keeps the ripple, while "#FFFFFF"
                                // goes to parseColor and gets solid white with no ripple.
                                if (background.equals("#ffffff")) {
                                    linkHolder.itemView.setBackgroundResource(R.drawable.ripple);
                                } else {
                                    int bgColor = Color.parseColor(background);
                                    linkHolder.itemView.setBackgroundColor(bgColor);
                                }

                                int curBtnBgColor = Color.parseColor(actionbgcolor);

                                int curBtnTextColor = Color.parseColor(actiontextcolor);
                                linkHolder.adButton.setTextColor(curBtnTextColor);

                                int curLblTextColor = Color.parseColor(labeltextcolor);
                                linkHolder.date.setTextColor(curLblTextColor);
                                int curLblBgdColor = Color.parseColor(labelbgcolor);
                                linkHolder.date.setBackgroundColor(curLblBgdColor);

                                int curLblSTextColor = Color.parseColor(labelsmalltextcolor);
                                linkHolder.adLabel.setTextColor(curLblSTextColor);
                                int curLblSBgdColor = Color.parseColor(labelsmallbgcolor);

                                // setBackground exists from API 16, so a PaintDrawable with 8 px
                                // rounded corners is used there. Older devices get a flat colour.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    PaintDrawable shape = new PaintDrawable(curLblSBgdColor);
                                    shape.setCornerRadius(8.0f);
                                    linkHolder.adLabel.setBackground(shape);
                                    PaintDrawable buttonShape = new PaintDrawable(curBtnBgColor);
                                    buttonShape.setCornerRadius(8.0f);
                                    linkHolder.adButton.setBackground(buttonShape);
                                } else {
                                    linkHolder.adLabel.setBackgroundColor(curLblSBgdColor);
                                    linkHolder.adButton.setBackgroundColor(curBtnBgColor);
                                }

                                // The dark theme overrides the JSON title and text colours with
                                // fixed ones.
                                if (AppConfig.isDarkTheme == true) {
                                    linkHolder.title.setTextColor(Color.DKGRAY);
                                    linkHolder.source.setTextColor(AppConfig.dividerColor);
                                } else {
                                    int titleColor = Color.parseColor(titlecolor);
                                    linkHolder.title.setTextColor(titleColor);
                                    int textColor = Color.parseColor(textcolor);
                                    linkHolder.source.setTextColor(textColor);
                                }

                                int curBtnTextColor2 = Color.parseColor(bytextcolor);
                                linkHolder.sourceButton.setColorFilter(curBtnTextColor2);
                                int curBtnBgColor2 = Color.parseColor(bybgcolor);
                                linkHolder.sourceButton.setBackgroundColor(curBtnBgColor2);
                            }
                        } catch (Exception e) {
                        }

                        if (title.length() > 0) {
                            linkHolder.title.setText(title);
                            linkHolder.title.setVisibility(View.VISIBLE);
                        }

                        if (text.length() > 0) {
                            linkHolder.source.setText(text);
                            linkHolder.source.setVisibility(View.VISIBLE);
                        }

                        if (label.length() > 0) {
                            linkHolder.date.setText(label);
                            linkHolder.date.setVisibility(View.VISIBLE);
                        }

                        // The button appears whenever adsby is non-empty, but a tap does something
                        // only when adsbyurl is also non-empty.
                        if (by.length() > 0) {
                            linkHolder.sourceButton.setVisibility(View.VISIBLE);
                            if (byurl.length() > 0) {
                                if (linkHolder.sourceButton != null) {
                                    linkHolder.sourceButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (byurl.length() > 0) {
                                                Uri bymapUri = Uri.parse(byurl);
                                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, bymapUri);

                                                // The intent is started only when resolveActivity
                                                // finds an app that can open the URI. This avoids
                                                // ActivityNotFoundException when no browser or
                                                // handler is installed.
                                                if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                                    view.getContext().startActivity(mapIntent);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        if (action.length() > 0) {
                            linkHolder.adButton.setText(action);
                            linkHolder.adButton.setVisibility(View.VISIBLE);

                            // Only the exact string "0" gives a regular weight; any other value,
                            // including "", makes the button bold.
                            if (actionbold.equals("0")) {
                                linkHolder.adButton.setTypeface(android.graphics.Typeface.DEFAULT); // Default
                            } else {
                                linkHolder.adButton.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); // Bold
                            }
                        }

                        // The relative-date view is always hidden and cleared for these cards,
                        // even if an earlier bind filled it.
                        linkHolder.prettyDate.setVisibility(View.GONE);
                        linkHolder.prettyDate.setText("");

                        if (smalllabel.length() > 0) {
                            linkHolder.adLabel.setText(smalllabel);
                            linkHolder.adLabel.setVisibility(View.VISIBLE);
                        }

                        // Unlike the type 1 icon, img is loaded as a complete URL, with no baseUrl
                        // prefix.
                        if (img.length() > 0) {
                            Glide.with(linkHolder.context).load(img)
                                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.nophoto).dontAnimate())
                                    .into(linkHolder.image);

                            linkHolder.image.setVisibility(View.VISIBLE);
                        }

                        // Report the impression only once per item
                        if (weburl1.length() > 0) {
                            // The flag lives in the list item, not the holder, so scrolling away
                            // and back does not resend the impression. Because the parameters
                            // start with "&", url1 must already hold a query: for example
                            // "base?id=5" becomes "base?id=5&imp=yes&os=android&tc=" plus the team
                            // code, "&advid=" and the package name. The request runs on a
                            // background thread, and its body is not used here.
                            if (items.get(position).impressionSent == 0) {
                                weburl1 += "&imp=yes&os=android&tc=" + AppConfig.teamCode + "&advid=" + AppConfig.packageName;

                                HttpUtil.RequestTask task = new HttpUtil.RequestTask(linkHolder.context);
                                task.execute(weburl1, AppConfig.teamCode);

                                items.get(position).impressionSent = 1;
                            }
                        }

                        // The image, button, title, text and whole row all open the same url2.
                        // Each tap first checks connectivity, so a tap while offline does nothing.
                        // If url2 is empty, none of them has a listener after the reset.
                        if (weburl2.length() > 0) {
                            linkHolder.image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                                        Uri mapUri = Uri.parse(weburl2);
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

                                        if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(mapIntent);
                                        }
                                    }
                                }
                            });

                            linkHolder.adButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                                        Uri mapUri = Uri.parse(weburl2);
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

                                        if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(mapIntent);
                                        }
                                    }
                                }
                            });

                            linkHolder.title.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                                        Uri mapUri = Uri.parse(weburl2);
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

                                        if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(mapIntent);
                                        }
                                    }
                                }
                            });

                            linkHolder.source.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (AppUtils.isNetworkAvailable(view.getContext())) {
                                        Uri mapUri = Uri.parse(weburl2);
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

                                        if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                            view.getContext().startActivity(mapIntent);
                                        }
                                    }
                                }
                            });

                            if (linkHolder.itemView != null) {
                                linkHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (AppUtils.isNetworkAvailable(view.getContext())) {
                                            Uri mapUri = Uri.parse(weburl2);
                                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

                                            if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                                view.getContext().startActivity(mapIntent);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                }
        }
    }

    /**
     * Returns the type stored in the item, which onCreateViewHolder and onBindViewHolder both
     * switch on.
     */
    @Override
    public int getItemViewType(int position) { return items.get(position).viewType; }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ListItem2 getItem(int position){
        return items.get(position);
    }
}
