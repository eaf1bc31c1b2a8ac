package zalvirex.api;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab bar over a ViewPager: a horizontally scrolling TabIndicatorView strip holding one TextView
 * per page. Tapping a tab selects its page; paging moves the strip's marker and scrolls the
 * current tab into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Chooses the marker colour of each tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabIndicatorView tabStrip;
    private final int titleOffset;
    private final int tabPadding;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;
        // The current tab is kept 24 dp from the left edge so the previous tab stays in sight.
        titleOffset = (int) (24 * density);
        tabPadding = (int) (16 * density);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /** Fills the strip with one tab per page of the pager's adapter, titled by getPageTitle. */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    /** Replaces the text of the tab at position (e.g. to show an unread count). */
    public void setTabTitle(int position, CharSequence title) {
        View tab = tabStrip.getChildAt(position);
        if (tab instanceof TextView) {
            ((TextView) tab).setText(title);
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) return;
        OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(tabStrip.indexOfChild(v));
            }
        };
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setPadding(tabPadding, 0, tabPadding, 0);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) return;
        int targetScrollX = tabStrip.getChildAt(tabIndex).getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) return;
            tabStrip.setScrollPosition(position, positionOffset);
            int extraOffset = (int) (positionOffset * tabStrip.getChildAt(position).getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A tap or setCurrentItem without a swipe sends no scroll offsets: jump straight there.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
        }
    }
}
