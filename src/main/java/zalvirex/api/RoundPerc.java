/*
 * A ring gauge drawn as stroked arcs inside the view bounds inset by the stroke width. setVals
 * stores the two percentages, picks one of two color schemes by mode and turns the percentages
 * into sweep angles starting at the top; onDraw then draws the track arc from where the secondary
 * arc ends, a white arc slightly wider than the secondary one, and the secondary arc itself in
 * primaryColor, adding the primary percentage as centred text when asked.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundPerc extends View {
    private final int strokeWidth;
    private boolean unusedFlag= false;
    int textSize = 24;
    private int primaryColor = 0xff36ba49;
    private int trackColor=0xffe3e3e3;
    boolean showText;
    int primaryPercent = 0,secondaryPercent = 0;
    /**
     * startAngle and the sweeps are in degrees and are set only by setVals; before that call every
     * arc has zero sweep.
     */
    int mode = 1, startAngle,primarySweep,secondarySweep,secondaryEnd;
    Paint paint;
    public RoundPerc(Context context) {
        this(context, null);
    }

    public RoundPerc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundPerc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initialization
        setWillNotDraw(false);
        // The ring is 8 dp thick, converted to whole pixels.
        strokeWidth = (int) (8 * getResources().getDisplayMetrics().density);
        textSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // default color
        paint.setColor(Color.BLACK);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // view's geometry
        RectF arcBounds = new RectF(strokeWidth, strokeWidth, getWidth()-strokeWidth, getHeight()-strokeWidth);
        // track color
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(trackColor);
        // Starts where the secondary arc ends; secondary 25 and primary 75 give start 360 and
        // sweep 270, closing the ring.
        canvas.drawArc(arcBounds, secondaryEnd, primarySweep, false, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // One degree wider at each end than the next arc, which leaves a thin white gap between it
        // and the track.
        canvas.drawArc(arcBounds, startAngle-1, secondarySweep+2, false, paint);
        // primary color
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(primaryColor);
        // Begins at 270 degrees, which is 12 o'clock because Canvas angles start at 3 o'clock and
        // run clockwise.
        canvas.drawArc(arcBounds, startAngle, secondarySweep, false, paint);
        if (showText) {
            paint.setColor(0xff888888);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            float measured = paint.measureText(primaryPercent+"%");
            // Centred horizontally by the measured width; the baseline is moved 9 px below the
            // centre so the digits look vertically centred.
            canvas.drawText(primaryPercent+"%", arcBounds.centerX()+1.0f - measured/2, arcBounds.centerY()+9.0f, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * Mode 1 paints the track green and the secondary arc light gray; any other mode swaps those
     * two colors, while the geometry is the same. Integer arithmetic truncates, so 33% gives 33 *
     * 360 / 100 = 118 degrees.
     */
    public void setVals(int primary, int secondary, int i, boolean showTextVal) {
        primaryPercent = primary;
        secondaryPercent = secondary;
        mode = i;
        showText = showTextVal;
        if (mode == 1) {
            trackColor = 0xff4dca5f;
            primaryColor = 0xffe3e3e3;
            //secondary arc geometry
            secondarySweep = secondaryPercent * 360 / 100;
            startAngle = 270;
            //primary arc geometry
            primarySweep = primary * 360 / 100;
            secondaryEnd = startAngle + secondarySweep;
        } else {
            trackColor = 0xffe3e3e3;
            primaryColor = 0xff4dca5f;
            secondarySweep = secondaryPercent * 360 / 100;
            startAngle = 270;
            primarySweep = primary * 360 / 100;
            secondaryEnd = startAngle + secondarySweep;
        }
        invalidate();
    }
}
