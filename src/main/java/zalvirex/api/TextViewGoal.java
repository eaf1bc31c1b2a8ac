/*
 * Draws a ball bitmap beside each line of text. The constructor decodes the bitmap once, converts
 * the ball size and gap from dp to pixels, and widens the left padding to 24 dp so the balls sit
 * in that margin. onDraw then paints one ball per text line before the text itself is drawn.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewGoal extends AppCompatTextView {

    /**
     * Sizes are given in dp. The constructor multiplies each by the screen density and truncates,
     * so at density 1.5 they become 33, 27 and 3 pixels.
     */
    int ballWidth=22;
    int ballHeight=18;
    int ballGap=2;

    Bitmap ballBitmap;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    float density = getResources().getDisplayMetrics().density;

    public TextViewGoal(Context context) {
        this(context, null);
    }

    public TextViewGoal(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewGoal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try{
            ballBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ball);
        }
        catch (OutOfMemoryError e){
            // With no bitmap, onDraw skips the balls and draws only the text.
            ballBitmap= null;
        }

        ballWidth=(int)(ballWidth*density);
        ballHeight=(int)(ballHeight*density);
        ballGap=(int)(ballGap*density);

        setPadding((int)(24*density),ballGap,ballGap,ballGap);

        p.setFilterBitmap(true);
        p.setDither(true);
    }

    @Override
    protected void onDraw(Canvas c) {

        if(ballBitmap!=null) {
            if (getText().length() > 0) {
                int lineCount = this.getLineCount();
                float top=ballGap;
                // one ball per text line, drawn in the left padding
                for(int i=0;i<lineCount;i++) {
                    // The ball box runs from x = 8 pixels to ballWidth. With a gap of 3 and a line
                    // height of 40, the tops come out as 3, 43 and 83 for three lines.
                    RectF ballRect =new RectF( 8, top, ballWidth, ballHeight+top);
                    c.drawBitmap(ballBitmap, null, ballRect, p);
                    // Each step down uses the real line height, so the balls stay level with the
                    // later lines when line spacing is larger.
                    top=top+getLineHeight();
                }
            }
        }
        // The text is drawn after the balls, on top of them.
        super.onDraw(c);
    }
}
