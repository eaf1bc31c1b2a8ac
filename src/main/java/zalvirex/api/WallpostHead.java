/*
 * An empty LinearLayout subclass with only a protected no-argument constructor.
 */
package zalvirex.api;

import android.widget.LinearLayout;

public class WallpostHead extends LinearLayout{
    protected WallpostHead() {
        super(null);
    }

}
