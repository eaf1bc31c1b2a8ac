/*
 * A horizontal bar that splits a record into win, draw and loss shares. The constructor turns its
 * dp and sp defaults into pixels; setScores parses the four counts, makes each a percentage of the
 * total, picks English or Greek labels from AppConfig.languageCode and asks for a redraw. onDraw
 * lays the three gradient segments end to end from the left edge, separates them with white lines
 * and writes each label with its rounded percentage and count above the bar.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PredictionBar extends LinearLayout {

    public PredictionBar(Context context) {
        this(context, null);
    }

    public PredictionBar(Context context, AttributeSet attrs) {
        super(context,attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // The field initializers have already run, so these multiply the dp defaults; compound
        // assignment casts back to int, so 11 dp at density 2.75 becomes 30 px, while the float
        // fields keep their fraction.
        barHeight    *= density;
        markHeight   *= density;
        labelBaseline*= density;
        tickGap      *= density;
        markOffset   *= density;
        // Text size uses scaledDensity so it follows the user's font scale setting.
        labelTextSize*= scaledDensity;
    }
    int labelTextSize = 12;
    int labelBaseline = 10;
    float tickGap = 9.6f, markOffset=11.3f;
    int barHeight = 11, markHeight = 11;
    int winCount = 0, drawCount = 0,lossCount =0,totalCount = 0;
    double winPercent = 0.0, drawPercent =0.0, lossPercent = 0.0;
    String winLabel = "Win ",drawLabel = "Draw ", lossLabel = "Lose ";
    /**
     * Each argument must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException, leaving any counts parsed before it already stored. The percentages
     * are computed in double, so a total of 0 does not throw; they become NaN or infinite instead.
     */
    public void setScores(String wins,String draws,String losses,String total) {
         winCount = Integer.parseInt(wins);
         drawCount = Integer.parseInt(draws);
         lossCount = Integer.parseInt(losses);
         totalCount = Integer.parseInt(total);
         winPercent = (double)winCount*100.0/totalCount;
         drawPercent = (double)drawCount*100.0/totalCount;
         lossPercent = (double)lossCount*100.0/totalCount;
        // Any language code other than "en" gets the Greek labels.
        if (AppConfig.languageCode.equals("en")) {
            winLabel = "Win ";
            drawLabel = "Draw ";
            lossLabel = "Lose ";
        }
        else {
            winLabel = "Νίκη ";
            drawLabel = "Ισοπαλία ";
            lossLabel = "Ήττα ";
        }
        invalidate();
    }
    int winColor = 0xff578511, lossColor = Color.RED, drawColor = 0xfff26522;
    private final float density;
    private final float scaledDensity;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar's top edge sits 17 dp down, leaving room for the labels drawn above it.
        int top = (int)(17f*density);
        int left = 0;
        int w = getWidth();
        // The cast applies after the multiply, so only the pixel width is truncated:
        // 66.7% of w = 300 gives 200.
        int left_w = (int)(winPercent*w/100);
        int right_w = (int)(drawPercent*w/100);
        int far_right_w = (int)(lossPercent*w/100);
        //draw rect
        paint.setStyle(Paint.Style.FILL);
        // Each segment gets a diagonal gradient from 70% alpha to the full color; its y
        // coordinates are fixed pixel values, not tied to top or barHeight, and CLAMP holds the
        // end colors outside them.
        LinearGradient shader = new LinearGradient(left, 24, left+left_w, 64, withAlpha(winColor,0.7f), winColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Segments are placed end to end; for 1 win, 1 draw and 2 losses of 4 at w = 300 the
        // widths are 75, 75 and 150.
        canvas.drawRect(left, top, left + left_w, top + barHeight, paint);

        shader = new LinearGradient(left+left_w, 80, left + left_w + right_w, 120, withAlpha(drawColor,0.7f), drawColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRect(left+left_w, top, left + left_w + right_w, top+barHeight, paint);
        shader = new LinearGradient(left + left_w + right_w, 136, left + left_w + right_w + far_right_w, 176, withAlpha(lossColor,0.7f), lossColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRect(left+left_w + right_w, top, left + left_w + right_w + far_right_w, top + barHeight, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        //draw line
        canvas.drawLine(left + left_w, top , left + left_w, top+barHeight, paint);
        canvas.drawLine(left+left_w+right_w, top , left+left_w+right_w, top+barHeight, paint);
        paint.setTextSize(labelTextSize);

        // Math.round gives a whole percent, so 1 win of 4 shows "Win 25%/1".
        String winText = winLabel + Math.round(winPercent) + "%/"+winCount;
        String drawText = drawLabel + Math.round(drawPercent)+ "%/"+drawCount;
        String loseText = lossLabel + Math.round(lossPercent)+ "%/"+lossCount;
        float winTextLen = paint.measureText(winText);
        float drawTextLen = paint.measureText(drawText);
        float loseTextLen = paint.measureText(loseText);
        paint.setColor(winColor);
        // All labels share labelBaseline above the bar: win flush left, draw centred by its
        // measured width, loss flush right.
        canvas.drawText(winText,left, labelBaseline, paint);
        paint.setColor(drawColor);
        canvas.drawText(drawText,(w-drawTextLen)/2, labelBaseline, paint);
        paint.setColor(lossColor);
        canvas.drawText(loseText,w-loseTextLen, labelBaseline, paint);
    }
    /**
     * Scales only the alpha channel, e.g. an opaque color with 0.7 gets alpha round(255 * 0.7) =
     * 179.
     */
    private static int withAlpha(int color, float ratio) {
        int newColor = 0;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }


}
