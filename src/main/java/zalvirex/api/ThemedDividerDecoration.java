/*
 * Draws a thin horizontal line under each visible RecyclerView row, but only while
 * AppConfig.defaultBadgeCount is "0". A divider drawable is picked by night mode at construction,
 * while drawing uses a paint whose colour follows night mode on each frame.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ThemedDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    float strokeWidth=1F;
    int fadedLineColor;
    int lineColor;
    /**
     * Reused for every line; its colour and width are set again before each draw.
     */
    private final Paint linePaint=new Paint(Paint.ANTI_ALIAS_FLAG);

    public  ThemedDividerDecoration(Context context) {


        if(AppConfig.nightMode){
            divider=ContextCompat.getDrawable(context, R.drawable.line_dividerdark);
        }
        else{
            divider=ContextCompat.getDrawable(context, R.drawable.line_divider);
        }
        // Night mode draws with lineColor and day mode with fadedLineColor.
        lineColor=ContextCompat.getColor(context, R.color.darkgray3);
        fadedLineColor=ContextCompat.getColor(context,R.color.subtabfade25);

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Any other badge count string skips all lines, and a null one throws, since equals is
        // called on it.
        if(AppConfig.defaultBadgeCount.equals("0")) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line runs horizontally along the child's bottom margin.
                int top = child.getBottom() + params.bottomMargin;
                if(AppConfig.nightMode){
                linePaint.setColor(lineColor);
                }
                else{
                    linePaint.setColor(fadedLineColor);
                }
                // Example: a child bottom of 200 with margin 0 draws a 1.3-pixel line at y 200,
                // from the left padding to the width minus the right padding.
                linePaint.setStrokeWidth(1.3F);
                c.drawLine(left, top, right, top, linePaint);

            }
        }
    }
}
