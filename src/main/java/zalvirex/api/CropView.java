/*
 * Draws a resizable crop box over an image and lets the user drag its corners or move the whole
 * box; the box is kept in view pixels for Crop to read through getCroppingBox. On the first draw
 * with a non-empty canvas, or after Crop clears initialized, initLayout stretches the box over the
 * whole canvas and builds the corner handles and the limit area. A touch-down picks a drag mode.
 * Each move then rewrites cropRect together with the handle, inner and limit rectangles, which
 * must stay in step, and asks for a redraw.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CropView extends AppCompatImageView {

    Point topLeft;
    Point topRight;
    Point bottomLeft;
    Point bottomRight;
    /**
     * Current crop box in view pixels; it is null until the first initLayout.
     */
    Rect cropRect;
    Rect topLeftHandle;
    Rect topRightHandle;
    Rect bottomLeftHandle;
    Rect bottomRightHandle;
    /**
     * Area inside the box, inset by handleSize, where a press moves the whole box; it stays empty
     * until a corner drag sets it.
     */
    Rect innerRect;
    /**
     * Middle area that no corner may cross, which gives the box a minimum size; in move mode it
     * travels with the box.
     */
    Rect limitRect;
    /**
     * Largest left and top edges the box may take while moving, captured on touch-down.
     */
    int maxX;
    int maxY;
    /**
     * Offset of limitRect from the box's top-left corner, captured on touch-down so the limit area
     * keeps its place inside the box while it moves.
     */
    int dragOffsetX;
    int dragOffsetY;
    int handleSize = 30;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0 none, 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right corner, 5 moving the whole
     * box.
     */
    int dragMode = 0;

    private final int strokeWidth;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.parseColor("#55ffffff"));
        setFocusable(true);
        topLeft = new Point(50, 50);
        topRight = new Point(getWidth() - 50, 50);

        // Sizes are converted from dp to pixels; at density 3 the stroke is 6 px and each handle
        // is 90 px square.
        float logicalDensity = getResources().getDisplayMetrics().density;
        strokeWidth = (int) (2 * logicalDensity);
        handleSize = (int) (30 * logicalDensity);
    }

    public void initLayout(int width, int height) {

        topLeft = new Point(0, 0);
        topRight = new Point(width, 0);
        bottomLeft = new Point(0, height);
        bottomRight = new Point(width, height);

        cropRect = new Rect(topLeft.x, topLeft.y, topRight.x, bottomLeft.y);
        // Each handle is a handleSize square that sits just inside its corner of the box.
        topLeftHandle = new Rect(topLeft.x, topLeft.y, topLeft.x + handleSize, topLeft.y + handleSize);
        topRightHandle = new Rect(topRight.x - handleSize, topRight.y, topRight.x, topRight.y + handleSize);
        bottomLeftHandle = new Rect(bottomLeft.x, bottomLeft.y - handleSize, bottomLeft.x + handleSize, bottomLeft.y);
        bottomRightHandle = new Rect(bottomRight.x - handleSize, bottomRight.y - handleSize, bottomRight.x, bottomRight.y);

        // Inset by a fifth on each side: for a 1000x800 canvas, limitRect is (200, 160, 800, 640),
        // so corners can shrink the box to no less than 600x480.
        limitRect = new Rect(width / 5, height / 5, width - width / 5, height - height / 5);
        // An empty inner area never matches contains, so the box can only be moved after a corner
        // has been dragged.
        innerRect = new Rect(0, 0, 0, 0);

        invalidate();
    }

    public Rect getCroppingBox() {
        return cropRect;
    }

    public boolean initialized;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layout waits for a canvas with a real size and runs once for each reset of initialized.
        if (canvas.getWidth() > 0 && canvas.getHeight() > 0 && !initialized) {
            this.initialized = true;
            initLayout(canvas.getWidth(), canvas.getHeight());
        }

        if (initialized) {
            // Four dark strips cover everything outside the box: left and right columns at full
            // height, then top and bottom pieces between them.
            paint.setColor(Color.parseColor("#aa000000"));
            canvas.drawRect(0, 0, cropRect.left, canvas.getHeight(), this.paint);
            canvas.drawRect(cropRect.right, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
            canvas.drawRect(cropRect.left, 0, cropRect.right, cropRect.top, this.paint);
            canvas.drawRect(cropRect.left, cropRect.bottom, cropRect.right, canvas.getHeight(), this.paint);

            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(strokeWidth);
            this.paint.setColor(Color.parseColor("#55ffffff"));
            canvas.drawRect(cropRect, paint);

            // Paint ends the pass in FILL style, which the shading at the start of the next pass
            // relies on.
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(Color.parseColor("#80ffffff"));
            canvas.drawRect(topLeftHandle, this.paint);
            canvas.drawRect(topRightHandle, this.paint);
            canvas.drawRect(bottomLeftHandle, this.paint);
            canvas.drawRect(bottomRightHandle, this.paint);
        }
    }

    public boolean contains(float x, float y, Rect r) {
        // Strict comparisons treat points on an edge as outside; r.left + r.width() equals
        // r.right.
        return (x > r.left && x < r.left + r.width() && y > r.top && y < r.top + r.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Checks run in order and the last match wins, so where handles overlap, the later
                // one is taken.
                this.dragMode = 0;
                float fx = x;
                float fy = y;
                if (contains(fx, fy, topLeftHandle)) {
                    this.dragMode = 1;
                }
                if (contains(fx, fy, topRightHandle)) {
                    this.dragMode = 2;
                }
                if (contains(fx, fy, bottomLeftHandle)) {
                    this.dragMode = 3;
                }
                if (contains(fx, fy, bottomRightHandle)) {
                    this.dragMode = 4;
                }

                if (contains(fx, fy, innerRect)) {
                    this.dragMode = 5;
                    // maxX and maxY keep the moved box inside the view: a 600-wide box in a
                    // 1000-wide view can start anywhere from x 0 to 400.
                    maxX = getWidth() - cropRect.width();
                    maxY = getHeight() - cropRect.height();
                    dragOffsetX = limitRect.left - cropRect.left;
                    dragOffsetY = limitRect.top - cropRect.top;
                }

                break;

            case MotionEvent.ACTION_MOVE:

                // The touch point is clamped to the view before any mode applies its own limits.
                if (x < 0) {
                    x = 0;
                }

                if (y < 0) {
                    y = 0;
                }

                if (x > getWidth()) {
                    x = getWidth();
                }

                if (y > getHeight()) {
                    y = getHeight();
                }

                if (this.dragMode == 1) {

                    // The top-left corner can't pass limitRect's top-left; the top-right handle
                    // follows the new top, and the bottom-left handle follows the new left.
                    if (x > limitRect.left) {
                        x = limitRect.left;
                    }

                    if (y > limitRect.top) {
                        y = limitRect.top;
                    }

                    topLeftHandle.offsetTo(x, y);
                    topRightHandle.offsetTo(topRightHandle.left, y);
                    bottomLeftHandle.offsetTo(x, bottomLeftHandle.top);

                    cropRect.set(x, y, cropRect.right, cropRect.bottom);
                    innerRect.set(cropRect.left + handleSize, cropRect.top + handleSize, cropRect.right - handleSize, cropRect.bottom - handleSize);
                    invalidate();
                }

                if (this.dragMode == 2) {
                    // Mirror of the top-left case: the right edge stays at or beyond
                    // limitRect.right, and handles are placed handleSize left of x so that they
                    // end at the edge.
                    if (x < limitRect.right) {
                        x = limitRect.right;
                    }

                    if (y > limitRect.top) {
                        y = limitRect.top;
                    }

                    topLeftHandle.offsetTo(topLeftHandle.left, y);
                    topRightHandle.offsetTo(x - handleSize, y);
                    bottomRightHandle.offsetTo(x - handleSize, bottomRightHandle.top);

                    cropRect.set(cropRect.left, y, x, cropRect.bottom);
                    innerRect.set(cropRect.left + handleSize, cropRect.top + handleSize, cropRect.right - handleSize, cropRect.bottom - handleSize);
                    invalidate();
                }

                if (this.dragMode == 3) {
                    // The left edge stays at or before limitRect.left and the bottom at or below
                    // limitRect.bottom; handles sit handleSize above y.
                    if (x > limitRect.left) {
                        x = limitRect.left;
                    }

                    if (y < limitRect.bottom) {
                        y = limitRect.bottom;
                    }

                    topLeftHandle.offsetTo(x, topLeftHandle.top);
                    bottomLeftHandle.offsetTo(x, y - handleSize);
                    bottomRightHandle.offsetTo(bottomRightHandle.left, y - handleSize);

                    cropRect.set(x, cropRect.top, cropRect.right, y);
                    innerRect.set(cropRect.left + handleSize, cropRect.top + handleSize, cropRect.right - handleSize, cropRect.bottom - handleSize);
                    invalidate();
                }

                if (this.dragMode == 4) {

                    // The bottom-right corner stays right of and below limitRect; of the handles,
                    // only the top-left one is left in place.
                    if (x < limitRect.right) {
                        x = limitRect.right;
                    }

                    if (y < limitRect.bottom) {
                        y = limitRect.bottom;
                    }

                    topRightHandle.offsetTo(x - handleSize, topRightHandle.top);
                    bottomLeftHandle.offsetTo(bottomLeftHandle.left, y - handleSize);
                    bottomRightHandle.offsetTo(x - handleSize, y - handleSize);

                    cropRect.set(cropRect.left, cropRect.top, x, y);
                    // innerRect is rebuilt from the new box on every resize.
                    innerRect.set(cropRect.left + handleSize, cropRect.top + handleSize, cropRect.right - handleSize, cropRect.bottom - handleSize);
                    invalidate();
                }

                // stay inside view
                if (this.dragMode == 5) {

                    // The touch point becomes the box centre: with a 600-wide box, x 500 gives a
                    // left edge of 200, which is then clamped to 0..maxX.
                    x = x - cropRect.width() / 2;
                    y = y - cropRect.height() / 2;

                    if (x < 0) {
                        x = 0;
                    }

                    if (x > maxX) {
                        x = maxX;
                    }

                    if (y < 0) {
                        y = 0;
                    }

                    if (y > maxY) {
                        y = maxY;
                    }

                    // All the rectangles shift together, so they keep their places relative to
                    // each other; offsetTo keeps innerRect's size.
                    cropRect.offsetTo(x, y);
                    topLeftHandle.offsetTo(x, y);
                    topRightHandle.offsetTo(cropRect.right - handleSize, y);
                    bottomLeftHandle.offsetTo(x, cropRect.bottom - handleSize);
                    bottomRightHandle.offsetTo(cropRect.right - handleSize, cropRect.bottom - handleSize);
                    innerRect.offsetTo(x + handleSize, y + handleSize);

                    // limitRect follows the box, so later corner drags are limited around the
                    // box's new position.
                    limitRect.offsetTo(x + dragOffsetX, y + dragOffsetY);

                    invalidate();
                }

                break;

            case MotionEvent.ACTION_UP:
                // Releasing ends the drag; moves without a new press then change nothing.
                this.dragMode = 0;
                break;
        }

        invalidate();
        // Consuming every event keeps the move and up events of each gesture coming to this view.
        return true;
    }
}
