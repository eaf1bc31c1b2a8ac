/*
 * Draws a divider drawable under every visible RecyclerView row. The divider spans the list's
 * width inside its padding and is repainted each time the list draws.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DarkDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;


    public DarkDividerDecoration(Context context) {
        divider=ContextCompat.getDrawable(context, R.drawable.line_dividerdark);

}

    /**
     * Runs after the rows draw, so each divider paints over row content. Example: a child with
     * bottom 300, bottomMargin 8 and a drawable 2 pixels tall gets bounds from 308 to 310.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // The cast assumes every child carries RecyclerView.LayoutParams.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
