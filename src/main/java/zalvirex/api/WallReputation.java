/*
 * Draws a reputation score as five dot outlines in a row on a white background. It then fills dots
 * from the left: one full dot per whole point and a left half dot for a trailing 0.5. Nothing is
 * drawn until setReputation stores the score and offset, recomputes radius, spacing and first-dot
 * position from the display density, and invalidates. onDraw walks the shared dotX field across
 * the dots and resets it before each pass.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WallReputation extends View {

    /**
     * init truncates this to whole pixels: density 1.5 gives 0, which Android draws as a hairline.
     */
    private float strokeWidth = 1;
    private int baseColor = 0xff939393;
    private int highlightColor = 0xff007107;

    float density;
    private float radius = 3.0f;
    float dotSpacing=3.0f;
    float dotX=5.0f;
    float offset=0.0f;
    float reputation=0.0f;

    RectF arcBounds = new RectF();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0 until setReputation runs; onDraw draws nothing while it is 0.
     */
    int hasData=0;
    public WallReputation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WallReputation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallReputation(Context context) {
        super(context);
        init();
    }

    /**
     * With offset still 0, density 2 gives radius 4 px, spacing 12 px and the first dot at x 6 px.
     */
    private void init() {
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        radius=(2+offset)*density;
        dotSpacing=(6+offset)*density;
        dotX=(offset+3)*density;
        strokeWidth= (int)(0.5*density);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(baseColor);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No dots or white fill are drawn before the first setReputation call.
        if(hasData==0)return;
        // start from the first dot on every draw
        dotX=(offset+3)*density;
        // Fills the whole canvas white, covering any view background drawn by super.onDraw.
        canvas.drawColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        // Outlines stay grey at reputation 0 and take the primary colour above it.
        if(reputation>0) {
            paint.setColor(AppConfig.primaryColor);
        } else {
            paint.setColor(baseColor);
        }
        // Five outlines, all centred vertically, placed dotSpacing apart from the first dot.
        canvas.drawCircle(dotX, canvas.getHeight() / 2, radius, paint);
        dotX=dotX+dotSpacing;
        canvas.drawCircle(dotX, canvas.getHeight() / 2, radius, paint);
        dotX=dotX+dotSpacing;
        canvas.drawCircle(dotX, canvas.getHeight() / 2, radius, paint);
        dotX=dotX+dotSpacing;
        canvas.drawCircle(dotX, canvas.getHeight() / 2, radius, paint);
        dotX=dotX+dotSpacing;
        canvas.drawCircle(dotX, canvas.getHeight() / 2, radius, paint);
        // Back to the first dot so the fill pass lines up with the outlines.
        dotX=(offset+3)*density;
        if(reputation>0) {

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(AppConfig.primaryColor);
            // Each case needs an exact float match. Halves are exact in float, but values such as
            // 2.3 or 0.25 fill nothing and show only the coloured outlines.
            if (reputation==0.5f) {
                //draw left half circle
                arcBounds.set(dotX - radius, canvas.getHeight() / 2 - radius, dotX + radius, canvas.getHeight() / 2 + radius);
                // Angles run clockwise from 3 o'clock. Starting at 90 (bottom) and sweeping 180
                // through 9 o'clock to the top fills the left half, and useCenter true makes it a
                // closed wedge.
                canvas.drawArc(arcBounds, 90, 180, true, paint);
            }
            if(reputation==1f){
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
            }
            // Each case starts at the first dot and moves right by dotSpacing; e.g. 1.5 fills dot
            // one and the left half of dot two.
            if (reputation==1.5f) {
                //draw full circle and left half circle
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                arcBounds.set(dotX - radius, canvas.getHeight() / 2 - radius, dotX + radius, canvas.getHeight() / 2 + radius);
                canvas.drawArc(arcBounds, 90, 180, true, paint);
            }
            if(reputation==2f){
                //draw 2 full circles
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
            }
            if (reputation==2.5f) {
                //draw 2 full circles and left half circle
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                arcBounds.set(dotX - radius, canvas.getHeight() / 2 - radius, dotX + radius, canvas.getHeight() / 2 + radius);
                canvas.drawArc(arcBounds, 90, 180, true, paint);
            }
            if(reputation==3f){
                //draw 3 full circles
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
            }
            if (reputation==3.5f) {
                //draw 3 full circles and left half circle
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                arcBounds.set(dotX - radius, canvas.getHeight() / 2 - radius, dotX + radius, canvas.getHeight() / 2 + radius);
                canvas.drawArc(arcBounds, 90, 180, true, paint);
            }
            if(reputation==4f){
                //draw 4 full circles
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
            }
            if (reputation==4.5f) {
                //draw 4 full circles and left half circle
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                arcBounds.set(dotX - radius, canvas.getHeight() / 2 - radius, dotX + radius, canvas.getHeight() / 2 + radius);
                canvas.drawArc(arcBounds, 90, 180, true, paint);
            }
            if(reputation==5f){
                //draw 5 full circles
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
                dotX=dotX+dotSpacing;
                canvas.drawCircle(dotX,canvas.getHeight()/2,radius,paint);
            }
        }
     }
    // rep is drawn in steps of 0.5 from 0.5 to 5
    public void setReputation(float rep,float offSet){
        // offSet grows both the dot radius and the gap, the gap twice as fast. Density 2 and
        // offset 1 give radius 6 px, spacing 16 px and the first dot at 8 px, so dots sit at 8,
        // 24, 40, 56 and 72.
        reputation=rep;
        offset=offSet;
        radius=(2+offset)*density;
        dotSpacing=(6+offset+offset)*density;
        dotX=(offset+3)*density;
        // Marks the view as ready so onDraw stops returning early; invalidate schedules the
        // redraw.
        hasData=1;
        invalidate();
        Log.d("repu",""+rep);
    }
}
