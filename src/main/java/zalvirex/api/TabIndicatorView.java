/*
 * Strip that holds tab title views and paints the selection marker for a sliding tab layout. The
 * owner reports scrolling through setScrollPosition, which stores the index and offset and
 * requests a redraw. onDraw then draws a one-pixel bottom border and a filled triangle on the top
 * edge, centred on the selection and sliding toward the next tab as the offset grows. Colours come
 * from a custom TabColorizer when one is set, otherwise from the built-in one.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorView extends LinearLayout {

    private final int dividerColor;
    private final Paint strokePaint;
    private final int strokeWidth;
    private final Paint indicatorPaint;
    private final Paint bottomBorderPaint;
    private final int tabSpacing;
    private final SimpleTabColorizer defaultColorizer;
    private final float halfOffset;
    private int selectedPosition;
    private float positionOffset;
    private SlidingTabLayout.TabColorizer customColorizer;

    TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default; this turns drawing back on so the border and marker
        // appear.
        setWillNotDraw(false);

        // Density converts dp to pixels: strokeWidth is 1 dp and tabSpacing 6 dp, so at density 2
        // they become 2 and 12 pixels.
        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // The theme's foreground colour is the base for the divider colours, which keep its RGB
        // and take a new alpha.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        dividerColor = withAlpha(themeForegroundColor, (byte) 0x26);
        defaultColorizer=new SimpleTabColorizer();
     defaultColorizer.setIndicatorColors( new int[]{0xff33b5e5});
      defaultColorizer.setDividerColors2( withAlpha(themeForegroundColor, (byte) 0x40));


        strokeWidth = (int) (1 * density);
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(strokeWidth);

        bottomBorderPaint=new Paint();
        bottomBorderPaint.setColor(dividerColor);

        tabSpacing =(int) (6 * density);
        indicatorPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        halfOffset=.5f;

    }

    /**
     * A custom colorizer wins in onDraw until a set...Colors call clears it.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setDividerColors2(colors);
        invalidate();
    }
    /**
     * positionOffset is read in onDraw as the fraction of the way toward the tab at position + 1.
     */
    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {

        final int height = getHeight();
        final int tabCount = getChildCount();


        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer
                : defaultColorizer;


        int color=tabColorizer.getIndicatorColor(selectedPosition);

        // The border colour is chosen on every draw, so a night-mode change shows on the next
        // redraw.
        if (AppConfig.nightMode) {
            bottomBorderPaint.setColor(AppConfig.cardBackgroundColor);
        } else {
            bottomBorderPaint.setColor(Color.LTGRAY);
        }




        canvas.drawRect(0, height - 1, getWidth(), height, bottomBorderPaint);

        if (tabCount > 0) {
            // selectedPosition must name an existing child, since getChildAt returns null past the
            // end.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color2 = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation only happens while moving toward a next tab that exists. Example:
            // offset 0.25 from a tab at 0 to 100 toward one at 100 to 200 gives left 25 and right
            // 125.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color2 != nextColor) {
                    // With offset 0.25 the blend takes 25 percent of the next colour and 75
                    // percent of the current one.
                    color2 = blendColors(nextColor, color2, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }
            indicatorPaint.setColor(color2);

            // Continuing the example, mid is 75 and the triangle spans 61 to 89, with its point at
            // height/6 - 2 below the top.
            int mid=((left+right)/2);

            int startval = mid-14;
            int endval = mid+14;
            int p=height/6;
            Path p2 = new Path();
            p2.moveTo(startval+2,height);
            p2.lineTo(mid,height-18);
            p2.lineTo(endval-2,height);
            p2.lineTo(startval+2,height);
            p2.close();
            Path p12 = new Path();
            p12.moveTo(startval,height);
            p12.lineTo(mid,height-20);
            p12.lineTo(endval,height);
            p12.lineTo(startval,height);
            p12.close();
            // Downward triangle on the top edge, centred on the selection
            Path p3 = new Path();
            p3.moveTo(startval,0);
            p3.lineTo(mid,p-2);
            p3.lineTo(endval,0);
            p3.lineTo(startval,0);
            p3.close();



            indicatorPaint.setStrokeWidth(strokeWidth);
            indicatorPaint.setColor(color2);
            indicatorPaint.setStyle(Paint.Style.FILL);

            canvas.drawPath(p3,indicatorPaint);
            indicatorPaint.setColor(Color.WHITE);

        }
    }



    /**
     * Keeps the colour's RGB and swaps in the given alpha; for example, 0x26 is 38 of 255.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Channels mix linearly, and the result is opaque because Color.rgb sets full alpha.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        /**
         * The array is stored as given. It must be non-empty, since getIndicatorColor takes the
         * position modulo its length.
         */
        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        @Override
        public final int getIndicatorColor(int position) {
            // Colours repeat across tabs: with two colours, position 3 uses index 1.
            return indicatorColors[position % indicatorColors.length];
        }

        void setDividerColors2(int... colors) {
            dividerColors = colors;
        }


    }
}
