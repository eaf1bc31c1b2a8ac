/*
 * A button that draws a coloured underline along its bottom edge beneath the normal button
 * content; setLineColor changes the colour and redraws.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class UnderlineButton extends Button {

    private int lineColor = 0xff7eb5d6;
    private int strokeWidth;
    float density;
    private Paint paint;

    public UnderlineButton(Context context) {
        super(context);
        initView();
    }

    public UnderlineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    void initView() {
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        // 4 dp truncated to whole pixels, e.g. 10 at density 2.625.
        strokeWidth=(int)(4*density);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    public UnderlineButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // The stroke is centred on y = height, so only its upper half falls inside the view;
        // drawing it before super.onDraw keeps the button text above it.
        canvas.drawLine(0, getHeight(), getWidth(), getHeight(), paint);
        super.onDraw(canvas);
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }
}
