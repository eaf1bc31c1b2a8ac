/*
 * Draws timeline marks behind a text view's content. When lineMode is 1, it draws a vertical line
 * through the horizontal centre for the full height and a horizontal line from the centre to the
 * right edge at mid height. When style is also 0, it adds a dot at the centre. Colours follow
 * AppConfig.nightMode, and style and lineMode are public fields that callers set before the view
 * draws.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTimeline extends TextView {

    int itemSize=22;
    int itemHeight=18;
    int margin=2;
    /**
     * The constructor scales circleInset by density, while circleOffset stays in raw pixels.
     */
    int circleInset=10;
    int circleOffset=3;
    public int style=0;
    public int lineMode=1;

    int lightLineColor= 0xffe1e1e1;
    int lineColor= 0xffd2d2d2;
    int dotColor= 0xffcacaca;

    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    float density = getResources().getDisplayMetrics().density;

    public TextViewTimeline(Context context) {
        this(context, null);
    }

    public TextViewTimeline(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewTimeline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Clears the will-not-draw flag so onDraw runs for the custom marks.
        setWillNotDraw(false);
        circleInset=(int)(circleInset*density);

        p = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    protected void onDraw(Canvas c) {
        if(lineMode==1) {
            if (AppConfig.nightMode) {
                p.setColor(0xff444444);
            } else {
                p.setColor(lineColor);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2);
            c.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), p);
            c.drawLine(getWidth() / 2, getHeight() / 2, getWidth(), getHeight() / 2, p);

            if (style == 0) {
                if (AppConfig.nightMode) {
                    p.setColor(Color.DKGRAY);
                } else {
                    p.setColor(lineColor);
                }

                p.setStrokeWidth(2);
                p.setStyle(Paint.Style.FILL);
                // The dot is two filled circles of radius (width - circleInset) / 2. This one is
                // shifted down by circleOffset in the line colour; the next is drawn at the centre
                // in the background colour, leaving a crescent of the first showing below it. A 60
                // pixel wide view at density 2 has circleInset 20, so the radius is 20.
                c.drawCircle(getWidth() / 2, getHeight() / 2 + circleOffset, (getWidth() - circleInset) / 2, p);

                if (AppConfig.nightMode) {
                    p.setColor(AppConfig.cardBackgroundColor);
                } else {
                    p.setColor(Color.WHITE);
                }

                p.setStrokeWidth(2);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - circleInset) / 2, p);

            }
        }
        // The text is drawn last, over the lines and dot.
        super.onDraw(c);
    }
}
