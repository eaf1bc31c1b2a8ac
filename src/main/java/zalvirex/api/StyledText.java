/*
 * Holds a spannable text, a label string and a highlighted flag, with no behaviour.
 */
package zalvirex.api;

import android.text.SpannableString;

public class StyledText {

    SpannableString text;
    String label;
    boolean highlighted;

}
