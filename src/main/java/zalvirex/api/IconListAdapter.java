/*
 * Supplies list views for ListItem objects, each showing the item's text and an image view. Rows
 * are coloured by night mode, and the row whose position equals AppConfig.deviceState gets
 * highlight colours.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<ListItem> {

   int layoutResource;
    int backgroundColor;

    public IconListAdapter(Context context, int resource, List<ListItem>items) {
    super(context,resource,items);
    layoutResource=resource;
        backgroundColor=ContextCompat.getColor(context, R.color.fragmentback);
}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
     ListItem item=getItem(position);

        LinearLayout view;
        // A new row is a LinearLayout with the layout inflated into it (attachToRoot true). A
        // recycled row is cast back, so convertView must be one built here.
        if(convertView==null){
        view=new LinearLayout(getContext());
            String inflater=Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li=(LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(layoutResource, view,true);
        }
        else{
            view=(LinearLayout)convertView;
        }
        ImageView imageView=(ImageView)view.findViewById(R.id.itemimg);
        TextView textView=(TextView)view.findViewById(R.id.txttime);
        textView.setText(item.text);
        // iconRes 0 means no resource id, so the item's bitmap is used instead.
        if(item.iconRes==0){
            imageView.setImageBitmap(item.bitmap);
        }
        else {

            imageView.setImageResource(item.iconRes);
        }

        // The image is set and then hidden, so rows show only their text.
        imageView.setVisibility(View.GONE);

        if(AppConfig.nightMode){
            view.setBackgroundColor(AppConfig.cardBackgroundColor);
            textView.setTextColor(Color.LTGRAY);


            // Example: with deviceState 2, the third row gets the darker background and white
            // text, while the others get the card colour and light gray.
            if(position==AppConfig.deviceState){
                view.setBackgroundColor(AppConfig.backgroundDarkColor);
                textView.setTextColor(Color.WHITE);
            }
        }
        else{
            view.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(Color.GRAY);
            if(position==AppConfig.deviceState){
                view.setBackgroundColor(Color.WHITE);
                textView.setTextColor(Color.DKGRAY);
            }
        }
    return view;
    }
}
