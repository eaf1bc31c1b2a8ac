/*
 * Empty LinearLayout subclass whose protected constructor passes a null context to its superclass.
 */
package zalvirex.api;

import android.widget.LinearLayout;

public class GroupItem extends LinearLayout {

    protected GroupItem() {
        super(null);
    }
}
