/*
 * Shows a full-screen popup of tour tips that marks a point on each given view along with its
 * message. The popup closes on any touch, on a click of the layout or after ten seconds.
 * getInstance hands out one shared instance. Each show cancels the pending timeout of the previous
 * call before setting a new one.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class TourTipManager {
    private static TourTipManager instance = null;

    /**
     * The first caller's application context is kept for the life of the process. Later calls ignore their
     * context argument.
     */
    public static TourTipManager getInstance(Context context) {
        if (null == instance)
            instance = new TourTipManager(context.getApplicationContext());
        return instance;
    }

    /**
     * The popup covers the whole window. Its touch interceptor closes it on any touch and consumes
     * the event.
     */
    private PopupWindow popup = new PopupWindow();
    TourTipLayout layout;
    /**
     * This is static, so it is null until the first show, which therefore skips the cancel. Later
     * calls cancel the close that was posted before.
     */
    private static Handler handler;
    private Runnable dismissRunnable;

    public TourTipManager(Context context) {
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setOutsideTouchable(false);
        popup.setTouchable(true);
        popup.setFocusable(false);
        layout = new TourTipLayout(context);
        popup.setContentView(layout);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return true;
            }
        });
    }

    public void show(View anchor, int y, ArrayList<View> views, ArrayList<String> msg) {
        if (handler != null)
            handler.removeCallbacks(dismissRunnable);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        ArrayList<Point> pts = new ArrayList<>();
        // Each point is the view's horizontal center on screen, with y added to its top. A view at
        // x 100 with width 40, top 300 and y 20 gives the point (120, 320).
        for (int i = 0; i < views.size(); i++) {
            int[] location = new int[2];
            views.get(i).getLocationOnScreen(location);
            int center = views.get(i).getWidth()/2;
            pts.add(new Point(location[0] + center, location[1] + y));
        }
        layout.setCircle(pts, msg,"Tap to change icon");

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeCallbacks(dismissRunnable);
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });

        handler = new Handler();
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (popup != null && popup.isShowing())
                        popup.dismiss();
                } catch (Exception ignored) {
                }
            }
        };
        // Closes the popup after 10000 ms unless it is cancelled first.
        handler.postDelayed(dismissRunnable, 10000);
    }
}
