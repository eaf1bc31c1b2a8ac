/*
 * A ScrollView that forwards each scroll position change to one optional listener. The listener
 * receives the view, its new horizontal and vertical offsets (l, t) and the previous ones (oldl,
 * oldt).
 */
package zalvirex.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A drop-in replacement for ScrollView that includes a listener for scroll events.
 */


public class ExScrollView extends ScrollView {

    public ExScrollView(Context context) {
        super(context);
    }

    public ExScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static interface OnScrollViewListener {
        public void onScrolled(ExScrollView view, int l, int t, int oldl, int oldt);
    }

    private OnScrollViewListener scrollListener;

    /**
     * Holds a single listener: setting another replaces it, and passing null stops the callbacks.
     */
    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener runs before the superclass handles the change.
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
