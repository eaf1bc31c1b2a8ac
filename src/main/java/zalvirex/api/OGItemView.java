/*
 * Shows a link preview card with a title, a source line and an optional image; tapping the button
 * or anywhere on the card opens the target. initViews runs in every constructor and picks the dark
 * or light layout from AppConfig.nightMode, so the theme is fixed when the view is built. bind()
 * must be called afterwards to fill the views and set the click handlers.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class OGItemView extends RelativeLayout {

    TextView titleView, sourceView;
    ImageView imageView;
    Button linkButton;

    public OGItemView(Context context) {
        super(context);
        initViews(context);
    }
    public OGItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public OGItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The night-mode flag is read once here, so a later theme change does not affect views that
     * already exist.
     */
    void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(AppConfig.nightMode)
            inflater.inflate(R.layout.ogitemviewlayout_dark_mode, this, true);
        else
            inflater.inflate(R.layout.ogitemviewlayout, this, true);

        titleView = (TextView)findViewById(R.id.linktitle);
        sourceView = (TextView)findViewById(R.id.linksource);
        linkButton = (Button)findViewById(R.id.linkbtn);
        imageView = (ImageView)findViewById(R.id.linkimg);
    }

    /**
     * imagePath must not be null, because equals is called on it; an empty string hides the image
     * instead of loading it.
     */
    public void bind(String title, String source, String imagePath, final String target){
        titleView.setText(title);
        sourceView.setText(source);

        if(!imagePath.equals("")) {
            imageView.setVisibility(VISIBLE);
            // Glide loads the image at the view's size with a centre crop and shows the "nophoto"
            // drawable until the load finishes.
            Glide.with(getContext()).load(imagePath).apply(new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.nophoto)).into(imageView);
        } else imageView.setVisibility(GONE);

        // The button and the whole card open the same target with ACTION_VIEW. A bad URI, or no
        // app to handle it, is swallowed silently.
        linkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri data = Uri.parse(target);
                    Intent share = new Intent(android.content.Intent.ACTION_VIEW, data);
                    v.getContext().startActivity(share);
                } catch (Exception ex){}
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri data = Uri.parse(target);
                    Intent share = new Intent(android.content.Intent.ACTION_VIEW, data);
                    v.getContext().startActivity(share);
                } catch (Exception ex){}
            }
        });

    }

}
