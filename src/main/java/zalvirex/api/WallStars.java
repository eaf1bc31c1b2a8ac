/*
 * Draws starCount filled five-point stars side by side, each as tall as the view, on a background
 * that follows night mode. It can also print the star count inside each star. setstar stores
 * count, colour and the number flag and requests a redraw. onDraw then lays the stars out left to
 * right, and drawStar traces each one.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class WallStars extends View {

    int starColor = Color.LTGRAY;
    int starCount;
    float density;
    float scaledDensity;
    private Paint paint;
    private float strokeWidth = 1;
    private int starHeight = 18;
    private int starInset = 2;
    boolean showNumber=false;

    public WallStars(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WallStars(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallStars(Context context) {
        super(context);
        init();
    }

    public void setstar(int count, int color,boolean showNum) {
        this.starColor = color;
        starCount = count;
        showNumber=showNum;
        invalidate();
    }

    /**
     * The density-based starHeight set here is replaced by the view height on each draw;
     * strokeWidth is truncated to whole pixels.
     */
    private void init() {
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        scaledDensity=getResources().getDisplayMetrics().scaledDensity;
        strokeWidth= (int)(0.5*density);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        starHeight = (int) (24 * density);
        starInset = (int) (2 * density);

        invalidate();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(AppConfig.nightMode)
        canvas.drawColor(AppConfig.cardBackgroundColor);
        else
        canvas.drawColor(Color.WHITE);
        int h = 0;
        // Stars are square and 2 px apart: a 30 px tall view places them at x 0, 32, 64 and so on.
        starHeight=getHeight();
        for (int s = 0; s< starCount; s++) {
            drawStar(h, 0, starHeight, canvas, starColor);
            h = h + starHeight + 2;
        }
    }


    /**
     * Traces the star in one stroke: apex, lower right, left arm, right arm, lower left, back to
     * the apex. The path crosses itself, and the default winding fill paints the middle too. The
     * arm points sit at starHeight/3 from the view top, not from top, which is always 0 as called
     * here.
     */
    public void drawStar(float left, float top, int starHeight, Canvas canvas, int starColor) {
        float right = left + starHeight;
        float centerHorizontal = Math.min(getWidth(), getHeight())/2;
        float centerVertical = getHeight()/2;
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
       path.moveTo(( (left+starHeight/2)), top);

       // Views taller than 40 px pull the lower points 2 px further in and 2 px higher.
       if(getHeight()>40)
        path.lineTo((right - starInset -2), (top + starHeight - 4));
       else
        path.lineTo((right - starInset), (top + starHeight - 2));
        path.lineTo(left, starHeight/3);
        path.lineTo(right, starHeight/3);
       if(getHeight()>40)
        path.lineTo((left + starInset +2), (top + starHeight - 4));
       else
        path.lineTo((left + starInset ), (top + starHeight - 2));
        path.lineTo((left+starHeight/2), top);
        path.close();
        paint.setColor(starColor);
        canvas.drawPath(path, paint);
        // Each star shows the total count, not its own position; e.g. three stars each show 3. The
        // text is 7 sp, centred across with measureText and down with the bounds height.
        if(showNumber){
        String vote=starCount+"";
        paint.setTextSize(scaledDensity*7);
        Rect bounds=new Rect();
        paint.getTextBounds(vote,0,vote.length(),bounds);
        float textWidth= paint.measureText(vote);
        int textHeight=bounds.height();
            if(AppConfig.nightMode)
            paint.setColor(AppConfig.backgroundDarkColor);
            else
            paint.setColor(Color.WHITE);
        canvas.drawText(vote,(left+starHeight/2)-(textWidth/2),(top-1+starHeight/2)+(textHeight/2f),paint);
        }
    }


}
