/*
 * LinearLayout subclass holding three listener slots, each typed by its own empty marker
 * interface; every setter replaces the previous listener, and passing null clears it.
 */
package zalvirex.api;

import android.widget.LinearLayout;

public class GroupObject extends LinearLayout {

    public interface CustomEventListener {

    }

    public interface CustomEventListener2 {

    }

    public interface UnlockEventListener {

    }

    CustomEventListener customEventListener;
    CustomEventListener2 customEventListener2;
    UnlockEventListener unlockEventListener;

    public void setCustomEventListener(final CustomEventListener eventListener) {
        customEventListener = eventListener;
    }

    public void setCustomEventListener2(final CustomEventListener2 eventListener) {
        customEventListener2 = eventListener;
    }

    public void setUnlockEventListener(final UnlockEventListener eventListener) {
        unlockEventListener = eventListener;
    }

    /**
     * Protected, so only subclasses and this package can create one; the context passed up is
     * null.
     */
    protected GroupObject() {
        super(null);
    }

}
