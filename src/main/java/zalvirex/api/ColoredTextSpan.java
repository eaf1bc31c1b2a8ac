/*
 * Text span that recolors the characters it covers each time they are drawn, using the light text
 * color in night mode and the primary color otherwise, both read from AppConfig.
 */
package zalvirex.api;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class ColoredTextSpan extends CharacterStyle implements UpdateAppearance {
    public String text = "";

    public ColoredTextSpan(String txt) {
        text = txt;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        if (AppConfig.nightMode)
            tp.setColor(AppConfig.lightTextColor);
        else
            tp.setColor(AppConfig.primaryColor);
    }
}
