/*
 * Draws a tutorial overlay: a coloured wash with transparent circles cut at the points given to
 * setCircle, each with a white leader line and centred label, then fixed swipe hints with icons
 * and a black bottom bar holding OK. setCircle stores the point and label lists and requests a
 * redraw. onDraw reads both lists on every frame, so they must be set before the first draw, and
 * there must be at least as many labels as points.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

public class TourTipLayout extends FrameLayout {

    private float touchStartX = -1;
    private float touchStartY =-1;
    float density;
    float scaledDensity;
    /**
     * Static, so the radius written by initView (20 dp, e.g. 40 px at density 2) is shared by
     * every instance.
     */
    private static float circleRadius=100f;
    private Paint clearPaint;
    List<Point> circlePoints;
    List<String> circleLabels;
    private int backgroundColor = Color.parseColor("#D20E0F02");
    int labelOffset;
    /**
     * Starts as dp and is multiplied by density in initView; the int field truncates, so 32 at
     * density 1.5 gives 48.
     */
    int iconWidth=32;
    int iconHeight=32;
    Bitmap swipeIcon;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TourTipLayout(Context context) {
        super(context);
        labelOffset = 0;
        initView();
    }

    public TourTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelOffset = 0;
        initView();
    }

    public TourTipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        labelOffset = 0;
        initView();
    }

    private void initView() {

        setWillNotDraw(false);
        // Giving the view its own hardware layer lets clearPaint's CLEAR mode make pixels
        // transparent within that layer, so the content below shows through the circles.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        circleRadius = density * 20f;
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // If decoding runs out of memory the icon stays null and onDraw draws the hint texts
        // without it.
        try {
            swipeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.swiperight);
        }
        catch (OutOfMemoryError e) {
            swipeIcon = null;
        }

        iconWidth*=density;
        iconHeight*=density;
        paint.setFilterBitmap(true);
        paint.setDither(true);

    }

    public void setCircle(List<Point> ps, List<String> labels, String channel) {
        circlePoints = ps;
        circleLabels = labels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The wash must come before the circles, since clearing only erases what is already on the
        // layer.
        canvas.drawColor(backgroundColor);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        labelOffset = 0;
        for (int i=0; i<circlePoints.size(); i++) {
            canvas.drawCircle(circlePoints.get(i).x, circlePoints.get(i).y, circleRadius, clearPaint);
            paint.setStyle(Paint.Style.STROKE);
            // The leader runs down from the circle's bottom edge for 50 px plus the running
            // offset; with radius 40 at (300, 200), the first spans y 240 to 290.
            canvas.drawLine(circlePoints.get(i).x, circlePoints.get(i).y+circleRadius, circlePoints.get(i).x,
                    circlePoints.get(i).y+circleRadius+50+labelOffset, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(12*scaledDensity);
            float textWidth = paint.measureText(circleLabels.get(i));
            canvas.drawText(circleLabels.get(i), circlePoints.get(i).x-textWidth/2,
                    circlePoints.get(i).y+circleRadius+50+labelOffset+14*scaledDensity, paint);
            // The offset grows with each label and is reset at the start of every frame, so leaders
            // get longer down the list. Over one pass with three points it adds 34, 68, then 102.
            labelOffset += ((i + 1)*34);
        }

        paint.setTextSize(12*scaledDensity);
        canvas.drawText("Swipe right to reveal Navigation Menu", iconWidth+8, getHeight()/2-50*scaledDensity, paint);
        float textWidth = paint.measureText("Swipe right to reveal news sources");
        if (swipeIcon != null) {

            // Draw the icon
            RectF icon = new RectF(8, getHeight() / 2 - (54 * scaledDensity) - iconWidth / 2,
                    iconWidth, getHeight() / 2 - (54 * scaledDensity) - iconWidth / 2 + iconHeight);

            // This icon spans x 8 to iconWidth and is centred vertically 54 sp above the view's
            // middle.
            canvas.drawBitmap(swipeIcon, null, icon, paint);

            // Centred horizontally with integer division: width 1080 and icon 64 give x 508 to
            // 572.
            icon = new RectF((getWidth()-iconWidth)/2, getHeight() / 2 - iconWidth / 2+8,
                    (getWidth()-iconWidth)/2+ iconWidth, getHeight() / 2 - iconWidth / 2 +8 + iconHeight);

            canvas.drawBitmap(swipeIcon, null, icon, paint);
        }
        textWidth = paint.measureText("Swipe right from middle to reveal news sources");
        canvas.drawText("Swipe right from middle to reveal news sources", (getWidth()-textWidth)/2, getHeight() / 2 + (46 * scaledDensity), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // The bottom bar is a fixed 150 px tall, not scaled by density.
        canvas.drawRect(0, getHeight()-150, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(17*scaledDensity);
        textWidth = paint.measureText("OK");
        // OK ends 60 px from the right edge, with its baseline 60 px above the bottom, inside the
        // bar.
        canvas.drawText("OK", getWidth() - textWidth - 3 * 20, getHeight() - 2*30, paint);


    }
}
