/*
 * Turns touches on a RecyclerView into click and long-press callbacks carrying the touched child
 * view and its position. A GestureDetector classifies the events. Taps are reported from
 * onInterceptTouchEvent, and long presses from the detector's own callback.
 */
package zalvirex.api;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private ItemClickCallback listener;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, ItemClickCallback listener) {

        this.listener = listener;

       gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
           @Override
           public boolean onSingleTapUp(MotionEvent e) {
               // Returning true makes the detector's onTouchEvent report true on the finger-up of
               // a tap, which is what triggers onItemClick.
               return true;
           }

           @Override
           public void onLongPress(MotionEvent e) {
               View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
               if (childView != null && RecyclerItemTouchListener.this.listener != null) {
                   RecyclerItemTouchListener.this.listener.onItemLongPress(childView, recyclerView.getChildPosition(childView));
               }
           }
       });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector only sees events while a child lies under the touch and a listener is set,
        // because the condition short-circuits. Returning false never claims the gesture, so
        // scrolling and child views still receive it.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, rv.getChildPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public static interface ItemClickCallback {
        void onItemClick(View view, int position);
        void onItemLongPress(View view, int position);
    }
}
