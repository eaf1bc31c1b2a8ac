/*
 * Draws one of six fixed-layout charts directly onto the canvas of a LinearLayout, from
 * dash-separated strings. Each setter parses the width, adds an empty child that wide, stores its
 * strings, records a chart type and calls invalidate. onDraw then picks one draw method by that
 * type, and only there are the strings split and parsed. All draw methods share one Paint, so
 * color, style, text size, typeface and shader carry over unless a method sets them. Each draw
 * method catches its own exceptions and stops partway, keeping whatever it already drew.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class ChartsDraw extends LinearLayout {
    View view = null;
    // Chart kind chosen by the last data setter, dispatched in onDraw
    String chartType = "";
    /**
     * Dash-separated integers, one per point, for the line chart; a single integer for bar charts;
     * plain text for averages charts.
     */
    String firstValues = "";
    String secondValues = "";
    String thirdValues = "";
    /**
     * Dash-separated axis labels, one tick per part, spaced 90px apart.
     */
    String labels = "";
    // One or more colors separated by "-"
    String colors = "72aa00";
    /**
     * Dash-separated titles; each chart reads as many parts as it has series or rows, and the area
     * chart reads three.
     */
    String titles = "";
    /**
     * Divisor for scaling in line and bar charts, so there it must parse as a non-zero integer;
     * averages charts only print it.
     */
    String maxValue = "";
    /**
     * Pixel width from the last setter; the right end of the grid lines and the base for bar
     * lengths.
     */
    int chartWidth = 0;
    Context context;
    private Paint paint;
    /**
     * Used only for stroke widths, each truncated to an int, so a product below 1 becomes 0, which
     * Paint draws as a hairline.
     */
    private final float density;

    ChartsDraw(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // ViewGroups skip onDraw unless this flag is cleared, so without it no chart would appear.
        setWillNotDraw(false);
        this.density = getResources().getDisplayMetrics().density;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.paint.setDither(true);
        this.context = context;
    }

    ChartsDraw(Context context) {
        this(context, null);
    }

    void setAreaChartData(String width, String firstValues, String labels, String maxValue, String colors, String titles) {
        // A width that isn't an integer throws here, before any state or child changes.
        this.chartWidth = Integer.parseInt(width);
        // Each call adds another empty child that many pixels wide and one high, widening the
        // layout; children from earlier calls stay.
        addView(new View(this.context), this.chartWidth, 1);
        this.chartType = "1areachart";
        this.firstValues = firstValues;
        this.labels = labels;
        this.maxValue = maxValue;
        this.colors = colors;
        this.titles = titles;
        // invalidate only schedules onDraw; the stored strings are parsed there, not here.
        invalidate();
    }

    /**
     * Needs two colors and two titles; values and labels line up by index at 90px steps.
     */
    void setLineChartData(String width, String firstValues, String secondValues, String labels, String maxValue, String colors, String titles) {
        this.chartWidth = Integer.parseInt(width);
        addView(new View(this.context), this.chartWidth, 1);
        this.chartType = "2linechart";
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.labels = labels;
        this.maxValue = maxValue;
        this.colors = colors;
        this.titles = titles;
        invalidate();
    }

    /**
     * firstValues and secondValues are single integers here, one bar each.
     */
    void setBarChartData(String width, String firstValues, String secondValues, String labels, String maxValue, String colors, String titles) {
        this.chartWidth = Integer.parseInt(width);
        addView(new View(this.context), this.chartWidth, 1);
        this.chartType = "2barchart";
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.labels = labels;
        this.maxValue = maxValue;
        this.colors = colors;
        this.titles = titles;
        invalidate();
    }

    /**
     * Same as the two-bar setter plus a third value, color and title.
     */
    void setThreeBarChartData(String width, String firstValues, String secondValues, String thirdValues, String labels, String maxValue, String colors, String titles) {
        this.chartWidth = Integer.parseInt(width);
        addView(new View(this.context), this.chartWidth, 1);
        this.chartType = "3barchart";
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.thirdValues = thirdValues;
        this.labels = labels;
        this.maxValue = maxValue;
        this.colors = colors;
        this.titles = titles;
        invalidate();
    }

    /**
     * Values are drawn as text, not parsed, and maxValue is printed under each column.
     */
    void setAverageChartData(String width, String firstValues, String secondValues, String thirdValues, String labels, String maxValue, String colors, String titles) {
        this.chartWidth = Integer.parseInt(width);
        addView(new View(this.context), this.chartWidth, 1);
        this.chartType = "2averageschart";
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.thirdValues = thirdValues;
        this.labels = labels;
        this.maxValue = maxValue;
        this.colors = colors;
        this.titles = titles;
        invalidate();
    }

    /**
     * Three-column variant; colors and titles need three parts each.
     */
    void setThreeAverageChartData(String width, String firstValues, String secondValues, String thirdValues, String labels, String maxValue, String colors, String titles) {
        this.chartWidth = Integer.parseInt(width);
        addView(new View(this.context), this.chartWidth, 1);
        this.chartType = "3averageschart";
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.thirdValues = thirdValues;
        this.labels = labels;
        this.maxValue = maxValue;
        this.colors = colors;
        this.titles = titles;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty or unknown type matches nothing, so only the layout's own background shows; the
        // type strings all differ, so at most one branch runs.
        if (this.chartType.equals("1areachart")) {
            drawAreaChart(canvas);
        }
        if (this.chartType.equals("2linechart")) {
            drawLineChart(canvas);
        }
        if (this.chartType.equals("2barchart")) {
            drawBarChart(canvas);
        }
        if (this.chartType.equals("3barchart")) {
            drawThreeBarChart(canvas);
        }
        if (this.chartType.equals("2averageschart")) {
            drawAveragesChart(canvas);
        }
        if (this.chartType.equals("3averageschart")) {
            drawThreeAveragesChart(canvas);
        }
    }

    private void drawAreaChart(Canvas canvas) {
        try {
            // Paints the whole canvas first: the card color in night mode, otherwise a fixed
            // color.
            if (AppConfig.nightMode) {
                canvas.drawColor(AppConfig.cardBackgroundColor);
            } else {
                canvas.drawColor(-1);
            }
            // Fewer than three titles throws on the missing index after the background is drawn,
            // ending the chart there.
            String[] titleParts = this.titles.split("-");
            if (AppConfig.nightMode) {
                this.paint.setColor(-7829368);
            } else {
                this.paint.setColor(-12303292);
            }
            this.paint.setTextSize(30.0f);
            // Title baselines 40, 100 and 160 match the three grid lines drawn next.
            canvas.drawText(titleParts[0], 10.0f, 40.0f, this.paint);
            canvas.drawText(titleParts[1], 10.0f, 100.0f, this.paint);
            canvas.drawText(titleParts[2], 10.0f, 160.0f, this.paint);
            this.paint.setColor(-3355444);
            this.paint.setStrokeWidth((int) (((double) this.density) * 0.5d));
            // Grid lines start at 90, the first point's x, and run to chartWidth.
            canvas.drawLine(90.0f, 40.0f, (float) this.chartWidth, 40.0f, this.paint);
            canvas.drawLine(90.0f, 100.0f, (float) this.chartWidth, 100.0f, this.paint);
            canvas.drawLine(90.0f, 160.0f, (float) this.chartWidth, 160.0f, this.paint);
            // colors is parsed whole here, so it must be one color Color.parseColor accepts, such
            // as #RRGGBB; a dash-separated list throws.
            int color = Color.parseColor(this.colors);
            this.paint.setColor(color);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth((int) (this.density * 2.0f));
            Path path = new Path();
            String[] values = this.firstValues.split("-");
            String[] labelParts = this.labels.split("-");
            int i = 0;
            int startY = 0;
            int x = 90;
            int startX = 0;
            // Values "3", "1" and "0" sit on the top, middle and bottom grid line
            while (i < values.length) {
                // The first point moves the pen and remembers the start for closing the fill; the
                // lineTo just below then adds a zero-length segment.
                if (i == 0) {
                    if (values[i].equals("3")) {
                        path.moveTo((float) x, 40.0f);
                        startX = x;
                        startY = 40;
                    }
                    if (values[i].equals("1")) {
                        path.moveTo((float) x, 100.0f);
                        startX = x;
                        startY = 100;
                    }
                    if (values[i].equals("0")) {
                        path.moveTo((float) x, 160.0f);
                        startX = x;
                        startY = 160;
                    }
                }
                // Any value other than 3, 1 or 0 adds no point, yet x still advances. Example:
                // "3-0-1" gives points (90,40), (180,160), (270,100) and leaves x at 360.
                if (values[i].equals("3")) {
                    path.lineTo((float) x, 40.0f);
                }
                if (values[i].equals("1")) {
                    path.lineTo((float) x, 100.0f);
                }
                if (values[i].equals("0")) {
                    path.lineTo((float) x, 160.0f);
                }
                x += 90;
                i++;
            }
            canvas.drawPath(path, this.paint);
            // Same hue at alpha 85 of 255, about one third opaque, for the fill under the line
            // already stroked.
            this.paint.setColor(withAlpha(color, (byte) 85));
            this.paint.setStyle(Paint.Style.FILL);
            // Close the line along the bottom grid line to fill the area below it
            path.lineTo((float) (x - 90), 160.0f);
            // Continuing the example: from (270,100) down to (270,160), left to (90,160), back to
            // (90,40). If the first value was none of 3, 1 or 0, startX and startY stay 0 and the
            // path closes to the corner.
            path.lineTo(90.0f, 160.0f);
            path.lineTo((float) startX, (float) startY);
            canvas.drawPath(path, this.paint);
            this.paint.setColor(-7829368);
            this.paint.setTextSize(14.0f);
            // Density times 0.01 truncates to 0 for any density below 100, so the ticks are
            // hairlines.
            this.paint.setStrokeWidth((int) (((double) this.density) * 0.01d));
            int labelX = 90;
            for (int j = 0; j < labelParts.length; j++) {
                float f = (float) labelX;
                // Each label gets an 8px tick crossing the bottom grid line, with its text 30px
                // left of the tick at y 180.
                canvas.drawLine(f, 158.0f, f, 166.0f, this.paint);
                canvas.drawText(labelParts[j], (float) (labelX - 30), 180.0f, this.paint);
                labelX += 90;
            }
        } catch (Exception e) {
            // Any failure, such as a bad color or a missing title, is logged and the rest of the
            // chart is skipped.
            Log.e("dsfsf", e.toString());
        }
    }

    private void drawLineChart(Canvas canvas) {
        try {
            // No background is painted here, unlike the area chart; the legend needs two parts in
            // both colors and titles.
            String[] titleParts = this.titles.split("-");
            String[] colorParts = this.colors.split("-");
            int firstColor = Color.parseColor(colorParts[0]);
            int secondColor = Color.parseColor(colorParts[1]);
            this.paint.setColor(firstColor);
            this.paint.setTextSize(16.0f);
            // Legend rows are swatches at y 9 to 19 and 29 to 39, each title 8px right of its
            // swatch.
            canvas.drawRect(10.0f, 9.0f, 30.0f, 19.0f, this.paint);
            canvas.drawText(titleParts[0], 38.0f, 20.0f, this.paint);
            this.paint.setColor(secondColor);
            canvas.drawRect(10.0f, 29.0f, 30.0f, 39.0f, this.paint);
            canvas.drawText(titleParts[1], 38.0f, 40.0f, this.paint);
            this.paint.setColor(-3355444);
            // Baseline at y 160, where a value of 0 lands, starting from the first point's x of
            // 80.
            canvas.drawLine(80.0f, 160.0f, (float) this.chartWidth, 160.0f, this.paint);
            this.paint.setColor(firstColor);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth((int) (this.density * 2.0f));
            Path path = new Path();
            String[] first = this.firstValues.split("-");
            String[] second = this.secondValues.split("-");
            String[] labelParts = this.labels.split("-");
            String max = this.maxValue;
            int x = 80;
            // Values are scaled into a 140px high plot that starts 20px from the top
            for (int i = 0; i < first.length; i++) {
                // Example with max 100: value 50 gives 50*140/100 = 70, so y 90; 0 gives 160; 100
                // gives 20. Integer division truncates, values above max rise past y 20, and a max
                // of 0 throws ArithmeticException, caught below.
                int y = 20 + (140 - ((Integer.parseInt(first[i]) * 140) / Integer.parseInt(max)));
                if (i == 0) {
                    path.moveTo((float) x, (float) y);
                }
                path.lineTo((float) x, (float) y);
                x += 90;
            }
            canvas.drawPath(path, this.paint);
            this.paint.setTextSize(17.0f);
            this.paint.setStyle(Paint.Style.FILL);
            x = 80;
            // A second pass in FILL style prints each value 8px above and 2px left of its point,
            // after the stroked path.
            for (int i = 0; i < first.length; i++) {
                int y = 20 + (140 - ((Integer.parseInt(first[i]) * 140) / Integer.parseInt(max)));
                canvas.drawText(first[i], (float) (x - 2), (float) (y - 8), this.paint);
                x += 90;
            }
            // The second series repeats the same scaling and stepping; its length need not match
            // the first.
            this.paint.setColor(secondColor);
            this.paint.setStyle(Paint.Style.STROKE);
            Path secondPath = new Path();
            x = 80;
            for (int i = 0; i < second.length; i++) {
                int y = 20 + (140 - ((Integer.parseInt(second[i]) * 140) / Integer.parseInt(max)));
                if (i == 0) {
                    secondPath.moveTo((float) x, (float) y);
                }
                secondPath.lineTo((float) x, (float) y);
                x += 90;
            }
            canvas.drawPath(secondPath, this.paint);
            this.paint.setTextSize(17.0f);
            this.paint.setStyle(Paint.Style.FILL);
            x = 80;
            for (int i = 0; i < second.length; i++) {
                int y = 20 + (140 - ((Integer.parseInt(second[i]) * 140) / Integer.parseInt(max)));
                canvas.drawText(second[i], (float) (x - 2), (float) (y - 8), this.paint);
                x += 90;
            }
            this.paint.setColor(-7829368);
            this.paint.setTextSize(14.0f);
            this.paint.setStrokeWidth((int) (((double) this.density) * 0.01d));
            // Labels start at 80 to sit under the points, 10px left of where the area chart's
            // start.
            int labelX = 80;
            for (int i = 0; i < labelParts.length; i++) {
                float f = (float) labelX;
                canvas.drawLine(f, 158.0f, f, 166.0f, this.paint);
                canvas.drawText(labelParts[i], (float) (labelX - 30), 180.0f, this.paint);
                labelX += 90;
            }
        } catch (Exception e) {
            Log.e("dsfsf", e.toString());
        }
    }

    private void drawBarChart(Canvas canvas) {
        try {
            String[] titleParts = this.titles.split("-");
            String[] colorParts = this.colors.split("-");
            int firstColor = Color.parseColor(colorParts[0]);
            int secondColor = Color.parseColor(colorParts[1]);
            // Title baselines 60 and 117 sit inside the two bars drawn at y 34 to 74 and 90 to
            // 130.
            if (AppConfig.nightMode) {
                this.paint.setColor(-7829368);
            } else {
                this.paint.setColor(-12303292);
            }
            this.paint.setTextSize(30.0f);
            canvas.drawText(titleParts[0], 10.0f, 60.0f, this.paint);
            canvas.drawText(titleParts[1], 10.0f, 117.0f, this.paint);
            this.paint.setColor(-3355444);
            this.paint.setStrokeWidth((int) (((double) this.density) * 0.5d));
            // Vertical axis at x 200, where both bars start.
            canvas.drawLine(200.0f, 20.0f, 200.0f, 144.0f, this.paint);
            // Bar lengths relative to the maximum, within the width minus a 16px margin
            int firstLength = ((this.chartWidth - 16) * Integer.parseInt(this.firstValues)) / Integer.parseInt(this.maxValue);
            // Example: chartWidth 500, value 30, max 60 gives 484*30/60 = 242, so the bar spans x
            // 200 to 442. A non-integer value or max, or a max of 0, throws and leaves the bars
            // undrawn.
            int secondLength = ((this.chartWidth - 16) * Integer.parseInt(this.secondValues)) / Integer.parseInt(this.maxValue);
            this.paint.setStyle(Paint.Style.FILL);
            float f = (float) (firstLength + 200);
            // The gradient runs corner to corner across the bar, from the color at 70% of its
            // alpha to the full color; CLAMP holds the end colors beyond it.
            this.paint.setShader(new LinearGradient(200.0f, 34.0f, f, 74.0f, scaleAlpha(firstColor, 0.7f), firstColor, Shader.TileMode.CLAMP));
            canvas.drawRect(200.0f, 34.0f, f, 74.0f, this.paint);
            f = (float) (secondLength + 200);
            this.paint.setShader(new LinearGradient(200.0f, 90.0f, f, 130.0f, scaleAlpha(secondColor, 0.7f), secondColor, Shader.TileMode.CLAMP));
            canvas.drawRect(200.0f, 90.0f, f, 130.0f, this.paint);
            // Clearing the shader matters: the value text and any later drawing with this shared
            // paint would otherwise use the gradient.
            this.paint.setShader(null);
            if (AppConfig.nightMode) {
                this.paint.setColor(-7829368);
            } else {
                this.paint.setColor(-12303292);
            }
            this.paint.setTextSize(22.0f);
            // Values are printed as given, 5px past each bar's end.
            canvas.drawText(this.firstValues, (float) ((firstLength + 200) + 5), 60.0f, this.paint);
            canvas.drawText(this.secondValues, (float) ((secondLength + 200) + 5), 117.0f, this.paint);
        } catch (Exception ignored) {
        }
    }

    private void drawThreeBarChart(Canvas canvas) {
        try {
            String[] titleParts = this.titles.split("-");
            String[] colorParts = this.colors.split("-");
            // Needs three colors and three titles; any missing part throws and the chart stops
            // where it is.
            int firstColor = Color.parseColor(colorParts[0]);
            int secondColor = Color.parseColor(colorParts[1]);
            int thirdColor = Color.parseColor(colorParts[2]);
            if (AppConfig.nightMode) {
                this.paint.setColor(-7829368);
            } else {
                this.paint.setColor(-12303292);
            }
            this.paint.setTextSize(30.0f);
            canvas.drawText(titleParts[0], 10.0f, 50.0f, this.paint);
            canvas.drawText(titleParts[1], 10.0f, 107.0f, this.paint);
            canvas.drawText(titleParts[2], 10.0f, 164.0f, this.paint);
            this.paint.setColor(-3355444);
            this.paint.setStrokeWidth((int) (((double) this.density) * 0.5d));
            // The axis moves to x 110 to fit three rows at y 24 to 64, 80 to 120 and 136 to 176,
            // with titles at 50, 107 and 164.
            canvas.drawLine(110.0f, 10.0f, 110.0f, 190.0f, this.paint);
            int firstLength = ((this.chartWidth - 16) * Integer.parseInt(this.firstValues)) / Integer.parseInt(this.maxValue);
            int secondLength = ((this.chartWidth - 16) * Integer.parseInt(this.secondValues)) / Integer.parseInt(this.maxValue);
            // Same length formula as the two-bar chart, measured from x 110.
            int thirdLength = ((this.chartWidth - 16) * Integer.parseInt(this.thirdValues)) / Integer.parseInt(this.maxValue);
            this.paint.setStyle(Paint.Style.FILL);
            float f = (float) (firstLength + 110);
            this.paint.setShader(new LinearGradient(110.0f, 24.0f, f, 64.0f, scaleAlpha(firstColor, 0.7f), firstColor, Shader.TileMode.CLAMP));
            canvas.drawRect(110.0f, 24.0f, f, 64.0f, this.paint);
            f = (float) (secondLength + 110);
            this.paint.setShader(new LinearGradient(110.0f, 80.0f, f, 120.0f, scaleAlpha(secondColor, 0.7f), secondColor, Shader.TileMode.CLAMP));
            canvas.drawRect(110.0f, 80.0f, f, 120.0f, this.paint);
            this.paint.setShader(new LinearGradient(110.0f, 136.0f, (float) (thirdLength + 110), 176.0f, scaleAlpha(thirdColor, 0.7f), thirdColor, Shader.TileMode.CLAMP));
            canvas.drawRect(110.0f, 136.0f, (float) (thirdLength + 110), 176.0f, this.paint);
            // Cleared before the text for the same reason as in the two-bar chart.
            this.paint.setShader(null);
            if (AppConfig.nightMode) {
                this.paint.setColor(-7829368);
            } else {
                this.paint.setColor(-12303292);
            }
            this.paint.setTextSize(22.0f);
            canvas.drawText(this.firstValues, (float) ((firstLength + 110) + 5), 50.0f, this.paint);
            canvas.drawText(this.secondValues, (float) ((secondLength + 110) + 5), 107.0f, this.paint);
            canvas.drawText(this.thirdValues, (float) ((thirdLength + 110) + 5), 164.0f, this.paint);
        } catch (Exception ignored) {
        }
    }

    private void drawAveragesChart(Canvas canvas) {
        try {
            String[] titleParts = this.titles.split("-");
            String[] colorParts = this.colors.split("-");
            // Two columns at x 10 and 220: a title, then the value in bold and its series color,
            // then maxValue under each.
            int firstColor = Color.parseColor(colorParts[0]);
            int secondColor = Color.parseColor(colorParts[1]);
            if (AppConfig.nightMode) {
                this.paint.setColor(-7829368);
            } else {
                this.paint.setColor(-12303292);
            }
            this.paint.setTextSize(30.0f);
            canvas.drawText(titleParts[0], 10.0f, 40.0f, this.paint);
            canvas.drawText(titleParts[1], 220.0f, 40.0f, this.paint);
            this.paint.setTextSize(50.0f);
            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
            this.paint.setColor(firstColor);
            // Values are drawn as text and never parsed, so only colors and titles can fail here.
            canvas.drawText(this.firstValues, 10.0f, 105.0f, this.paint);
            this.paint.setColor(secondColor);
            canvas.drawText(this.secondValues, 220.0f, 105.0f, this.paint);
            // Restores the normal typeface, since the shared paint would otherwise keep bold text
            // in every later chart.
            this.paint.setTypeface(Typeface.DEFAULT);
            this.paint.setColor(-7829368);
            this.paint.setTextSize(24.0f);
            canvas.drawText(this.maxValue, 10.0f, 150.0f, this.paint);
            canvas.drawText(this.maxValue, 220.0f, 150.0f, this.paint);
        } catch (Exception ignored) {
        }
    }

    private void drawThreeAveragesChart(Canvas canvas) {
        try {
            String[] titleParts = this.titles.split("-");
            String[] colorParts = this.colors.split("-");
            // Three columns at x 10, 250 and 470, laid out like the two-column version; three
            // colors and three titles are needed.
            int firstColor = Color.parseColor(colorParts[0]);
            int secondColor = Color.parseColor(colorParts[1]);
            int thirdColor = Color.parseColor(colorParts[2]);
            if (AppConfig.nightMode) {
                this.paint.setColor(-7829368);
            } else {
                this.paint.setColor(-12303292);
            }
            this.paint.setTextSize(30.0f);
            canvas.drawText(titleParts[0], 10.0f, 40.0f, this.paint);
            canvas.drawText(titleParts[1], 250.0f, 40.0f, this.paint);
            canvas.drawText(titleParts[2], 470.0f, 40.0f, this.paint);
            this.paint.setTextSize(50.0f);
            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
            this.paint.setColor(firstColor);
            canvas.drawText(this.firstValues, 10.0f, 105.0f, this.paint);
            this.paint.setColor(secondColor);
            canvas.drawText(this.secondValues, 250.0f, 105.0f, this.paint);
            this.paint.setColor(thirdColor);
            canvas.drawText(this.thirdValues, 470.0f, 105.0f, this.paint);
            this.paint.setTypeface(Typeface.DEFAULT);
            this.paint.setColor(-7829368);
            this.paint.setTextSize(24.0f);
            canvas.drawText(this.maxValue, 10.0f, 150.0f, this.paint);
            canvas.drawText(this.maxValue, 250.0f, 150.0f, this.paint);
            canvas.drawText(this.maxValue, 470.0f, 150.0f, this.paint);
        } catch (Exception ignored) {
        }
    }

    private static int withAlpha(int color, byte alpha) {
        // Keeps red, green and blue and replaces alpha; 85 gives about one third opacity.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int scaleAlpha(int color, float factor) {
        // Multiplies the existing alpha and rounds: an opaque color at 0.7 gives 255*0.7 = 178.5,
        // rounded to 179.
        return Color.argb(Math.round(((float) Color.alpha(color)) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }
}
