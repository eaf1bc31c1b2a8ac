/*
 * Horizontally scrolling frame around one ChartsDraw, to which each chart setter is passed
 * unchanged. Every touch is intercepted, so the chart itself never receives one, and onTouchEvent
 * decides whether to scroll. Presses at an end of the scroll range flip scrollEdge, and depending
 * on its value such a press is either scrolled normally or refused, so this view gets none of that
 * gesture.
 */
package zalvirex.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ChartsLayout extends HorizontalScrollView {
    Boolean isDragging = Boolean.valueOf(false);
    Boolean isFlinging = Boolean.valueOf(false);
    // Edge state, toggled when the scroll position reaches either end
    String scrollEdge = "endleft";
    private final ChartsDraw chartsDraw;

    public ChartsLayout(Context context) {
        this(context, null);
    }

    public ChartsLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ChartsLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Stretches the chart to at least the visible width, so a narrow chart still fills the
        // view.
        setFillViewport(true);
        this.chartsDraw = new ChartsDraw(context);
        // Starting size is 250x200 pixels; the width children added by the setters can make the
        // chart wider.
        addView(this.chartsDraw, 250, 200);
    }

    public void setAreaChartData(String width, String firstValues, String labels, String maxValue, String colors, String titles) {
        this.chartsDraw.setAreaChartData(width, firstValues, labels, maxValue, colors, titles);
    }

    public void setLineChartData(String width, String firstValues, String secondValues, String labels, String maxValue, String colors, String titles) {
        this.chartsDraw.setLineChartData(width, firstValues, secondValues, labels, maxValue, colors, titles);
    }

    public void setBarChartData(String width, String firstValues, String secondValues, String labels, String maxValue, String colors, String titles) {
        this.chartsDraw.setBarChartData(width, firstValues, secondValues, labels, maxValue, colors, titles);
    }

    public void setThreeBarChartData(String width, String firstValues, String secondValues, String thirdValues, String labels, String maxValue, String colors, String titles) {
        this.chartsDraw.setThreeBarChartData(width, firstValues, secondValues, thirdValues, labels, maxValue, colors, titles);
    }

    public void setAverageChartData(String width, String firstValues, String secondValues, String thirdValues, String labels, String maxValue, String colors, String titles) {
        this.chartsDraw.setAverageChartData(width, firstValues, secondValues, thirdValues, labels, maxValue, colors, titles);
    }

    public void setThreeAverageChartData(String width, String firstValues, String secondValues, String thirdValues, String labels, String maxValue, String colors, String titles) {
        this.chartsDraw.setThreeAverageChartData(width, firstValues, secondValues, thirdValues, labels, maxValue, colors, titles);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public int getMaxScrollX() {
        // Relies on the chart child added in the constructor; the result is negative when the
        // chart is narrower than this view.
        return getChildAt(0).getMeasuredWidth() - getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Claims every touch, including ones that start over the chart, for onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int maxScrollX = getChildAt(0).getMeasuredWidth() - getWidth();
        // With nothing to scroll, the event is declined.
        if (maxScrollX < 0) {
            return false;
        }
        // scrollEdge only changes on a press; later moves and lifts go straight to normal
        // scrolling.
        boolean isDown = motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN;
        // Returning false on a press means this view receives no more events of that gesture.
        // Example with max 300: scrolling from the left sets endright; a press at 300 flips to
        // endleft and scrolls, and the next press there flips back and is refused.
        if (isDown && this.scrollEdge.equals("endleft") && getScrollX() >= maxScrollX) {
            this.scrollEdge = "endright";
            return false;
        }
        if (isDown && this.scrollEdge.equals("endright") && getScrollX() >= maxScrollX) {
            this.scrollEdge = "endleft";
        }
        // Mirror at the left end: with endright, a press there is refused, and the next one is
        // allowed. A press between the ends leaves scrollEdge unchanged.
        if (isDown && this.scrollEdge.equals("endright") && getScrollX() == 0) {
            this.scrollEdge = "endleft";
            return false;
        }
        if (isDown && this.scrollEdge.equals("endleft") && getScrollX() == 0) {
            this.scrollEdge = "endright";
        }
        return super.onTouchEvent(motionEvent);
    }
}
