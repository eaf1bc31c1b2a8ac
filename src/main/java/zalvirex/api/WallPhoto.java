/*
 * Image view that draws its picture, then covers it with a translucent white wash, a grid of solid
 * white 8 px stripes and red "Photo pending approval" text.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Use to mask a photo as hidden
 * Draws a semi transparent filter over the photo
 */

public class WallPhoto extends AppCompatImageView {

    Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    public WallPhoto(Context context) {
        this(context, null);
    }

    public WallPhoto(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallPhoto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The wash goes first, then the stripes on top. Rows and columns start every 16 px and are
        // 8 px wide, so only 8 by 8 squares of the washed image remain.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#ddffffff"));
        canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(),paint);
        paint.setColor(Color.parseColor("#ffffff"));

        for(int y=0;y<canvas.getHeight();y+=16){
            canvas.drawRect(0.0f, y, canvas.getWidth(), y+8,paint);
        }

        for(int x=0;x<canvas.getWidth();x+=16){
            canvas.drawRect(x, 0.0f, x+8, canvas.getHeight(),paint);
        }
        paint.setColor(Color.parseColor("#ff0000"));
        paint.setTextSize(60);
        // The text is 60 px, not scaled by density, and starts 200 px from the left with its
        // baseline at mid-height.
        canvas.drawText("Photo pending approval", 200, canvas.getHeight()/2, paint);
    }
}
