/*
 * Draws a row of short horizontal bars under a ViewPager, one bar for each adapter page, with the
 * current page in defColor and the rest in lineColor. setViewPager registers a page-change
 * listener that calls invalidate, so onDraw repaints the row whenever the selection changes.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PagerIndicator extends LinearLayout {

	private ViewPager pager;
	private int defColor = 0xff7EB5D6;
	private int lineColor = 0xff7EB5D6;
	private final int lineWidth;

	public PagerIndicator(Context context) {
		this(context, null);
	}

	public PagerIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// LinearLayout does not call onDraw by default; this is what lets the bars be drawn.
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;
		// The stroke is 10 dp thick, converted to pixels with the screen density.
		lineWidth = (int)(density * 10.0F);

	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager != null) {
			invalidate();
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int arg0) {
					invalidate();
				}

			});
		}
	}

	public void setDefColor(int defColor) {
		this.defColor = defColor;
		invalidate();
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int pageW = getWidth();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		// Without a pager nothing is drawn, and a pager without an adapter draws zero bars.
		if (pager != null) {
			int pagerChildW = 50;
			int spaceW = 40;
			int count = pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
			int sumW = count * pagerChildW;
			// The bars are centred on a 50 px step. For a 400 px width and 3 pages: sumW is 150
			// and startAt is 125, so the bars span 125–165, 175–215 and 225–265 px.
			int startAt = (pageW - sumW) / 2;
			for (int i = 0; i < count; ++i) {
				if (pager.getCurrentItem() == i) {
					paint.setColor(defColor);
				} else {
					paint.setColor(lineColor);
				}
				int startY = 4;
				int startX = startAt + i * pagerChildW;
				int stopX = startX + spaceW;
				canvas.drawLine(startX, startY, stopX, startY, paint);
			}
		}
	}

}
