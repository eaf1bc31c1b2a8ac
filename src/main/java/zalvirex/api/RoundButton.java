/*
 * A circular toggle-style button. onDraw fills the view with the card or white background,
 * outlines a light gray circle, fills it when selectedState is 1 and overlays a translucent ripple
 * while a press animation runs, before Button draws its text. setSelected switches selectedState
 * and the text color; a touch records its point and animateSweep drives the ripple radius through
 * the sweepAngle property.
 */
package zalvirex.api;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class RoundButton extends Button {
    private int lineColor = 0xff7eb5d6;
    private int backColor = 0x00ffffff;
    Paint paint =new Paint( Paint.ANTI_ALIAS_FLAG);
    /**
     * 1 means selected; any other value draws the unselected look.
     */
    public int selectedState = 0;



    public RoundButton(Context context) {
        super(context);
    }

    public RoundButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

    /**
     * Only this three-argument constructor calls setWillNotDraw and sets the initial light gray
     * text.
     */
    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setTextColor(Color.LTGRAY);
    }

    public void setLineColor(int col) {
        lineColor = col;
        invalidate();
    }
    public void setBackColor(int col) {
        backColor = col;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();
        // drawColor covers the whole canvas, so the background is a full rectangle behind the
        // circle.
        if (AppConfig.nightMode) canvas.drawColor(AppConfig.cardBackgroundColor);
        else canvas.drawColor(Color.WHITE);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.STROKE);
        // The radius comes from the width only, half of it minus 4 px so the 2 px stroke stays
        // inside horizontally.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2-4, paint);
        // A selected button fills the same circle, white in night mode and the primary color
        // otherwise.
        if (selectedState == 1) {
            paint.setStyle(Paint.Style.FILL);
            if (AppConfig.nightMode) paint.setColor(Color.WHITE);
            else paint.setColor(AppConfig.primaryColor);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2-4, paint);
        }
        if (animating) {
            // The ripple uses white in night mode and the primary color otherwise, both at a tenth
            // of their alpha.
            if (AppConfig.nightMode) paint.setColor(withAlpha(Color.WHITE,fillAlpha));
            else paint.setColor(withAlpha(AppConfig.primaryColor,fillAlpha));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(touchX, touchY, sweepAngle, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * Overloads View.setSelected(boolean) with an int; it does not change the View's own selected
     * state.
     */
    public void setSelected(int state) {
        selectedState = state;
        if (state == 1) setTextColor(Color.WHITE);
        else setTextColor(Color.LTGRAY);
        invalidate();
    }
    float fillAlpha = 0.1f;

    float pressOffset = 0;
    public float sweepAngle = 0;
    float touchX,touchY;
    public float getSweepAngle() {
        return sweepAngle;
    }
    /**
     * Called by the ObjectAnimator for the "sweepAngle" property, so its name and visibility must
     * stay as they are.
     */
    public void setSweepAngle(float angle) {
        this.sweepAngle = angle;
    }
    boolean animating;
    ObjectAnimator sweepAnimator;
    public void animateSweep(float from, float to, long millis) {
        sweepAngle = from;
        invalidate();
        if (Build.VERSION.SDK_INT >= 11) {
            // Listeners are removed first because cancel fires onAnimationEnd, which would
            // otherwise clear animating during the new press.
            if (sweepAnimator != null) {
                sweepAnimator.removeAllListeners();
                sweepAnimator.cancel();
            }
            ObjectAnimator colorOn = ObjectAnimator.ofFloat(this, "sweepAngle", from, to);
            sweepAnimator = colorOn;
            colorOn.setDuration(millis);
            colorOn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(final ValueAnimator animation) {
                    invalidate();
                }
            });
            colorOn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    invalidate();
                }
            });
            colorOn.start();
        }    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            animating = true;
            pressOffset = 0;
            // The radius grows from 0 to half the width in 200 ms, starting at the touch point.
            animateSweep(0, getWidth() / 2, 200);

        }
        return super.onTouchEvent(event);
    }
    /**
     * Keeps RGB and scales alpha: 0xff000000 with 0.1 gives 0x1a000000, since round(25.5) = 26.
     */
    public int withAlpha(int color, float ratio) {
        int newColor = 0;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }
}
