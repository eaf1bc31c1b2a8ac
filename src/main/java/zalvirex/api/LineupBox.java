/*
 * Builds one row of a lineup: it inflates a layout into itself, fills in a player's name, info and
 * optional photo from a LineupItem, and then shows either a strip of ten rating buttons or, in
 * poll mode, a progress bar holding the item's average. In rating mode a tap on any button first
 * repaints all ten to the unselected look through resetButtons, then fills the tapped one and
 * reports its 1-based index and the player id to the registered CustomEventListener. A press that
 * reaches the row itself starts a short animator that grows a translucent circle from the touch
 * point, and onDraw paints that circle only in poll mode. Colours and drawables switch on
 * AppConfig.nightMode, which is read both when the row is built and again on each tap.
 */
package zalvirex.api;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Has no plain (Context, AttributeSet) constructor, so it cannot be inflated from XML; rows must
 * be created in code with a LineupItem and the two flags.
 */
public class LineupBox extends LinearLayout {

    /**
     * Receives each rating tap: group is always 1 as passed here, tableData carries the player id,
     * and selectedButton runs from 1 to 10.
     */
    public interface CustomEventListener {
        void onValueSelected(int group, String tableData, int selectedButton);
    }

    /**
     * Null until setCustomEventListener is called; taps made before then still repaint the buttons
     * but report nothing.
     */
    CustomEventListener listener;

    TextView playerNameText;
    TextView playerInfoText;
    TextView averageText;
    ImageView playerFace;
    HorizontalScrollView scrollView;

    Button valueButton1;
    Button valueButton2;
    Button valueButton3;
    Button valueButton4;
    Button valueButton5;
    Button valueButton6;
    Button valueButton7;
    Button valueButton8;
    Button valueButton9;
    Button valueButton10;

    /**
     * Position from 1 to 10 of the last tapped button, or -1 before any tap.
     */
    int selectedIndex = -1;

    /**
     * Set once from pollFlag in the constructor; it picks which of the two views is shown and
     * gates the touch circle in onDraw.
     */
    boolean pollMode = false;

    /**
     * Text colour that resetButtons restores; the literal is replaced from the subtabfade6 colour
     * resource in the constructor, before any button can be tapped.
     */
    int normalTextColor = 0xFFafafaf;
    /**
     * Becomes 1 on the first tap, is never set back, and is passed as the listener's group
     * argument.
     */
    int selectionMade = 0;

    ProgressBar progressBar;
    LinearLayout progressLayout;

    /**
     * One Paint is reused for every frame of the touch circle, so its colour and style are set
     * again before each draw.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Passes null attributes to the full constructor.
     */
    public LineupBox(Context context, LineupItem lineupItem, String playerFlag, String pollFlag) {
        this(context, null, lineupItem, playerFlag, pollFlag);
    }

    /**
     * pollFlag, playerFlag and the item's photoFlag and photoFile are compared with equals, so
     * none may be null; in poll mode the item's average must also parse as a number.
     */
    public LineupBox(Context context, AttributeSet attrs, LineupItem lineupItem, String playerFlag, String pollFlag) {

        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this (true) places the layout's children inside the row itself, which is
        // why the findViewById calls below search this view.
        inflater.inflate(R.layout.lineupbox, this, true);

        // LinearLayout skips onDraw by default when it has no background; clearing this flag lets
        // the touch circle be painted.
        setWillNotDraw(false);

        normalTextColor = ContextCompat.getColor(context, R.color.subtabfade6);

        playerNameText = findViewById(R.id.lineup_player);
        playerInfoText = findViewById(R.id.lineup_playerinfo);
        averageText = findViewById(R.id.lineup_avg);
        playerFace = findViewById(R.id.lineup_playerface);
        scrollView = findViewById(R.id.lineup_horview);

        progressBar = findViewById(R.id.lineup_progress);
        progressLayout = findViewById(R.id.lineup_progresslayout);

        // Exactly "0" selects rating mode; any other value, an empty string included, selects poll
        // mode.
        if(pollFlag.equals("0")){
            pollMode = false;

            scrollView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        }else{
            pollMode = true;

            scrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);

            // The transparent colour is overwritten at once by the panelborder drawable, which is
            // the background that remains.
            progressBar.setBackgroundColor(Color.TRANSPARENT);
            progressBar.setBackgroundResource(R.drawable.panelborder);

            averageText.setText(lineupItem.average);
            if (AppConfig.nightMode) {
                averageText.setTextColor(Color.WHITE);
            }
            // The average is treated as a score out of ten and stretched to the 0-100 bar: "7.5"
            // gives 75, and "8.25" gives 82 because the int cast drops the fraction. A non-numeric
            // average makes parseDouble throw NumberFormatException, and the row is never built.
            int pollTotal = (int)(Double.parseDouble(lineupItem.average) * 10);
            progressBar.setMax(100);
            progressBar.setProgress(pollTotal);
            if (AppConfig.nightMode) {
                progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.pollprogress_dark_mode));
            }else {
                progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.pollprogress));
            }
        }

        playerNameText.setText(lineupItem.playerName);
        playerInfoText.setText(lineupItem.playerInfo);

        if (AppConfig.nightMode) {
            playerNameText.setTextColor(Color.WHITE);
            playerInfoText.setTextColor(Color.LTGRAY);
        }

        // The photo appears only when both the caller's playerFlag and the item's own photoFlag
        // are "1"; otherwise the image view is removed from the layout.
        if(playerFlag.equals("1") && lineupItem.photoFlag.equals("1")){
            playerFace.setVisibility(View.VISIBLE);

            // With an empty photoFile the view stays visible but nothing is loaded, so it shows
            // whatever the layout gives it.
            if (!lineupItem.photoFile.equals("")) {
                // The URL is baseUrl + "/players/" + teamCode + "/" + photoFile; Glide shows the
                // nophoto placeholder until the image arrives and applies the rounding
                // transformation to the loaded result.
                String playerIconUrl = AppConfig.baseUrl + "/players/" + AppConfig.teamCode + "/" + lineupItem.photoFile;
                Glide.with(context).load(playerIconUrl)
                        .apply(new RequestOptions().transform(new RoundedTransformation(16, 0)).placeholder(R.drawable.nophoto))
                        .into(playerFace);
            }

        }else{
            playerFace.setVisibility(View.GONE);
        }

        valueButton1 = findViewById(R.id.val1);
        valueButton2 = findViewById(R.id.val2);
        valueButton3 = findViewById(R.id.val3);
        valueButton4 = findViewById(R.id.val4);
        valueButton5 = findViewById(R.id.val5);
        valueButton6 = findViewById(R.id.val6);
        valueButton7 = findViewById(R.id.val7);
        valueButton8 = findViewById(R.id.val8);
        valueButton9 = findViewById(R.id.val9);
        valueButton10 = findViewById(R.id.val10);

        // Gives the initial unselected backgrounds, the same ones resetButtons sets, while text
        // colours stay as the layout defines them until the first tap.
        if (AppConfig.nightMode) {
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
        }else{
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke);
        }

        // Each of the ten listeners follows the same order: clear all buttons first, then fill the
        // tapped one, so exactly one button looks selected; reversing the order would wipe out the
        // new highlight. Night mode takes a light fill with black text, day mode a filled drawable
        // with white text.
        if (valueButton1 != null) {
            valueButton1.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton1.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton1.setTextColor(Color.WHITE);
                    }
                    // The reported index is this button's fixed position, 1 here and rising by one
                    // per button up to 10.
                    selectedIndex = 1;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton2 != null) {
            valueButton2.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton2.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton2.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 2;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton3 != null) {
            valueButton3.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton3.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton3.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 3;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton4 != null) {
            valueButton4.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton4.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton4.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 4;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton5 != null) {
            valueButton5.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton5.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton5.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 5;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton6 != null) {
            valueButton6.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton6.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton6.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 6;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton7 != null) {
            valueButton7.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton7.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton7.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 7;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton8 != null) {
            valueButton8.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton8.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton8.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 8;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        if (valueButton9 != null) {
            valueButton9.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton9.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton9.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 9;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
        // Last of the ten buttons; its index 10 is the top of the range a listener can receive.
        if (valueButton10 != null) {
            valueButton10.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    resetButtons();
                    if (AppConfig.nightMode) {
                        v.setBackgroundResource(R.drawable.button_bg_round_fill_dark_mode_light);
                        valueButton10.setTextColor(Color.BLACK);
                    }else{
                        v.setBackgroundResource(R.drawable.button_bg_round_fill);
                        valueButton10.setTextColor(Color.WHITE);
                    }
                    selectedIndex = 10;
                    selectionMade = 1;
                    if (listener != null) {
                        listener.onValueSelected(selectionMade, lineupItem.playerId, selectedIndex);
                    }
                }
            });
        }
    }

    /**
     * Puts all ten buttons back to the stroke background for the current night-mode setting and to
     * the normal text colour. It leaves selectedIndex alone, so the recorded choice outlives the
     * repaint until the next tap overwrites it.
     */
    void resetButtons() {
        if (AppConfig.nightMode) {
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke_dark_mode);
        }else{
            valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke);
            valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke);
        }

        // Text colour is reset separately because the selected button had it switched to black or
        // white.
        valueButton1.setTextColor(normalTextColor);
        valueButton2.setTextColor(normalTextColor);
        valueButton3.setTextColor(normalTextColor);
        valueButton4.setTextColor(normalTextColor);
        valueButton5.setTextColor(normalTextColor);
        valueButton6.setTextColor(normalTextColor);
        valueButton7.setTextColor(normalTextColor);
        valueButton8.setTextColor(normalTextColor);
        valueButton9.setTextColor(normalTextColor);
        valueButton10.setTextColor(normalTextColor);
    }

    /**
     * Replaces any earlier listener; passing null stops further reports.
     */
    public void setCustomEventListener(CustomEventListener eventListener) {
        listener = eventListener;
    }
    /**
     * True from ACTION_DOWN until the sweep animator ends; onDraw paints the circle only while it
     * holds.
     */
    boolean isAnimating;
    /**
     * Touch point in this view's own coordinates, used as the circle's centre.
     */
    float touchX, touchY;
    /**
     * Used as the circle's radius in pixels. The public getter and setter below are found by name
     * through the ObjectAnimator property "sweepAngle", so renaming them breaks the animation.
     */
    public float sweepAngle = 0;
    /**
     * The circle is painted before super.onDraw, and a ViewGroup draws its children afterwards in
     * dispatchDraw, so it sits beneath the bar and texts. Its fill is the app's primary colour
     * with that colour's alpha scaled by overlayAlpha.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // growing highlight circle around the last touch point, only in poll mode
        if (isAnimating && pollMode) {
            // The colour is recomputed on every frame, so a change to AppConfig.primaryColor shows
            // on the next redraw.
            paint.setColor(withAlpha(AppConfig.primaryColor, overlayAlpha));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(touchX, touchY, sweepAngle, paint);
        }

        super.onDraw(canvas);
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    public void setSweepAngle(float angle) {
        sweepAngle = angle;
    }

    /**
     * Fraction applied to the primary colour's own alpha when the circle is filled.
     */
    float overlayAlpha = 0.1f;
    float pressAmount = 0f;
    ObjectAnimator sweepAnimator;
    /**
     * Restarts the circle, growing its radius from from to to over duration milliseconds. The
     * starting radius is stored and a redraw is requested first, so the first frame does not show
     * the size left by an earlier press.
     */
    public void animateSweep(float from, float to, long duration) {
        sweepAngle = from;
        invalidate();
        // ObjectAnimator exists only from API 11; below that only the starting radius is set and
        // no animation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Listeners are removed before cancel because cancelling fires onAnimationEnd, which
            // would clear isAnimating for the press that has just set it.
            if (sweepAnimator != null) {
                sweepAnimator.removeAllListeners();
                sweepAnimator.cancel();
            }
            // The property name must match setSweepAngle and getSweepAngle, which the animator
            // reaches by reflection.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "sweepAngle", from, to);
            sweepAnimator = animator;
            animator.setDuration(duration);
            // The setter only stores the value, so each animation frame has to request its own
            // redraw.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            // Clears the flag and redraws once more so the circle disappears when the sweep
            // completes.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    invalidate();
                }
            });
            animator.start();
        }
    }

    /**
     * Only ACTION_DOWN starts the circle; every event, the down included, is still handed to
     * LinearLayout and its result returned. The radius grows from 0 to half the width in 200 ms,
     * with integer division: a 601-pixel row reaches 300. Touches consumed by a child button never
     * arrive here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            isAnimating = true;
            pressAmount = 0;
            animateSweep(0, getWidth()/2, 200);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps the red, green and blue channels and multiplies the colour's existing alpha by alpha,
     * rounding the result: an opaque colour with 0.1 gives round(25.5) = 26, and a colour already
     * at alpha 128 gives round(12.8) = 13. Passing alpha between 0 and 1 keeps the result inside
     * the 0-255 range Color.argb takes.
     */
    public int withAlpha(int color, float alpha) {
        return Color.argb(
                Math.round(alpha * Color.alpha(color)),  // Alpha
                Color.red(color),                       // Red
                Color.green(color),                     // Green
                Color.blue(color)                       // Blue
        );
    }
}
