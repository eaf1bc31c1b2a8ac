/*
 * Draws a divider drawable beneath every visible RecyclerView row, spanning the list's width
 * inside its padding, using the light divider resource.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LightDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;


    public LightDividerDecoration(Context context) {
        divider=ContextCompat.getDrawable(context, R.drawable.line_divider);

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: a bottom of 120, margin 0 and a 1-pixel drawable give bounds from 120 to
            // 121.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

}
