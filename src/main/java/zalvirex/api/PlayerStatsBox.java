/*
 * A card view for one lineup entry: the constructor inflates the playerbox layout into this
 * LinearLayout, caches its child views and applies a night-mode or normal background, and
 * bindPlayer then fills those views from a LineupItem, loading flag and face images with Glide. A
 * touch starts a ripple: onTouchEvent records the press point and calls animateSweep, whose
 * ObjectAnimator drives sweepAngle through its setter while onDraw paints a translucent circle of
 * that radius over a white inset rectangle. Taps on the average views are passed out through an
 * AvgClickListener set with setCustomAVGEventListener.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class PlayerStatsBox extends LinearLayout {
    /**
     * Starts as 4 and is rescaled in the constructor; field initializers run before the
     * constructor body, so the scaling sees 4.
     */
    int ringWidth = 4;
    /**
     * Margin in pixels of the white rectangle drawn by onDraw; the constructor replaces it with 4
     * dp, e.g. 12 px at density 3.0.
     */
    int inset = 4;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * May stay null; the click handlers read it at click time, so it can be set before or after
     * bindPlayer.
     */
    AvgClickListener listener;
    TextView goalsText, yellowCardsText, redCardsText,statusText,
            appearancesText,minutesText,ratingText,notesText,extraText,
            marketValueText,playerNameText,playerInfoText,
            avgText,avg10Text;
    View lineDivider;
    ImageView playerFaceImage;
    CircularImageView flagImage;
    LinearLayout statsLayout,masterBox;
    TextView countryText,captainText;
    LikenolikeBoxPlayer likeBox;
    /**
     * This class always passes an empty string as the category, with the player id and a third
     * string.
     */
    public interface AvgClickListener {
        void onAvgClick(String cat, String pid,String name);
    }
    /**
     * This constructor delegates to the attribute constructor with null attributes, so the layout
     * is inflated and the child views are looked up as well.
     */
    public PlayerStatsBox(Context context) {
        this(context,null);
    }
    public PlayerStatsBox(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater li = (LayoutInflater)  context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this box, which is
        // why the findViewById calls below find them.
        li.inflate(R.layout.playerbox, this, true);
        // A LinearLayout skips onDraw by default; without this the white rectangle and the ripple
        // would never be painted.
        setWillNotDraw(false);
        // density must be set before inset is computed from it a few lines below.
        density = getResources().getDisplayMetrics().density;
        ringWidth  = (int)AppUtils.scaleByDensity(ringWidth,context);
        inset = (int)(4.0f * density);

          // Each lookup needs the id to exist in the playerbox layout; a missing id gives null and
          // a NullPointerException later in bindPlayer.
          goalsText = (TextView) findViewById(R.id.pgoals);
          yellowCardsText = (TextView) findViewById(R.id.pycards);
          redCardsText = (TextView) findViewById(R.id.prcards);
          statusText = (TextView) findViewById(R.id.pstatus);
          appearancesText = (TextView) findViewById(R.id.pappear);
          minutesText = (TextView) findViewById(R.id.pmins);
          ratingText = (TextView) findViewById(R.id.pmnm);
          notesText = (TextView) findViewById(R.id.pnotes);
          extraText = (TextView) findViewById(R.id.pextra);
          marketValueText = (TextView) findViewById(R.id.pmvalue);
          playerNameText = (TextView) findViewById(R.id.lineup_player);
          playerInfoText = (TextView) findViewById(R.id.lineup_playerinfo);
          avgText = (TextView) findViewById(R.id.lineup_avg);
          avg10Text = (TextView) findViewById(R.id.lineup_avg10);
          playerFaceImage = (ImageView) findViewById(R.id.lineup_playerface);
          flagImage = (CircularImageView)findViewById(R.id.pcflag);
          countryText = (TextView)findViewById(R.id.pcountry);
          captainText = (TextView)findViewById(R.id.captain);
          lineDivider = findViewById(R.id.plvline);
          likeBox = (LikenolikeBoxPlayer)findViewById(R.id.playerlikebox);
          statsLayout = (LinearLayout)findViewById(R.id.player_statslayout);
          masterBox = (LinearLayout)findViewById(R.id.masterplayerbox);

        if (AppConfig.nightMode) {
            lineDivider.setBackgroundColor(ContextCompat.getColor(context,R.color.darkgray2));
            masterBox.setBackgroundColor(AppConfig.cardBackgroundColor);
        }
        else masterBox.setBackgroundResource(R.drawable.panelonlyborder);

    }



    /**
     * Every string field of item read here, and showAVG10, must be non-null because they are
     * tested with equals or length(). Views hidden for empty input are set back to VISIBLE when
     * filled, so the box shows the right views for each item it is bound to.
     */
    public void bindPlayer(final Context context, final LineupItem item, String showAVG10,
                           String isHoldingDeviceSizable) {
        if (item.status.equals("")) statusText.setVisibility(View.GONE);
        else {
            statusText.setText(item.status);

            statusText.setVisibility(View.VISIBLE);
            // An empty statusColor falls back to the layout's red; an unparseable one falls back
            // to black.
            if (item.statusColor.length()>0) {
                try {
                    // Color.parseColor throws IllegalArgumentException for an unknown name or
                    // malformed hex string, which the catch turns into black text.
                    int col = Color.parseColor(item.statusColor);
                    statusText.setTextColor(col);
                } catch(Exception e) {
                    statusText.setTextColor(Color.BLACK);
                }
            } else {
                statusText.setTextColor(Color.parseColor("#D32F2F"));
            }
        }
        if (item.rating.equals("")) ratingText.setVisibility(View.GONE);
        else {
            ratingText.setText(item.rating);
            ratingText.setVisibility(View.VISIBLE);
        }
        if (item.notes.equals("")) notesText.setVisibility(View.GONE);
        else {
            notesText.setText(item.notes);
            notesText.setVisibility(View.VISIBLE);
        }
        if (item.extra.equals("")) extraText.setVisibility(View.GONE);
        else {
            extraText.setText(item.extra);
            extraText.setVisibility(View.VISIBLE);
        }
        // The market value view stays visible even when empty, so it keeps its space in the
        // layout.
        if (item.marketValue.equals("")) {
            marketValueText.setText("");
            marketValueText.setVisibility(View.VISIBLE);
        }
        else {
            marketValueText.setText(item.marketValue);
            marketValueText.setVisibility(View.VISIBLE);
        }
        // A playerInfo containing "coach" in either language marks a coach, whose stats row is
        // hidden.
        boolean isCoach = item.playerInfo.toLowerCase().contains("coach");
        // the same check for the Greek word for coach
        if (item.playerInfo.toLowerCase().contains("\u03c0\u03c1\u03bf\u03c0\u03bf\u03bd\u03b7\u03c4\u03ae\u03c2")) isCoach = true;
        // Only the stats row's visibility depends on the coach check; the divider is hidden in
        // both cases.
        if (isCoach) {
            statsLayout.setVisibility(View.GONE);
            lineDivider.setVisibility(View.GONE);
        } else {
            statsLayout.setVisibility(View.VISIBLE);
            lineDivider.setVisibility(View.GONE);
        }
        appearancesText.setText(item.appearances);
        minutesText.setText(item.minutes);
        goalsText.setText(item.goals);
        yellowCardsText.setText(item.yellowCards);
        redCardsText.setText(item.redCards);
        avgText.setText(item.average);
        // Night mode uses white and light gray text; otherwise the average takes the app's primary
        // color and the counts a dark gray resource.
        if (AppConfig.nightMode) {
            avgText.setTextColor(Color.WHITE);
            goalsText.setTextColor(Color.LTGRAY);
            yellowCardsText.setTextColor(Color.LTGRAY);
            redCardsText.setTextColor(Color.LTGRAY);
            appearancesText.setTextColor(Color.LTGRAY);
            minutesText.setTextColor(Color.LTGRAY);
        }
        else {
            avgText.setTextColor(AppConfig.primaryColor);
            int colorTV = ContextCompat.getColor(context,R.color.darkgray);
            goalsText.setTextColor(colorTV);
            yellowCardsText.setTextColor(colorTV);
            redCardsText.setTextColor(colorTV);
            appearancesText.setTextColor(colorTV);
            minutesText.setTextColor(colorTV);
        }
        // Both average views share the same behaviour: an average of exactly "0" shows a toast and
        // makes no callback, and any other value, even an empty one, reaches the listener when one
        // is set.
        if (avgText !=null) {
            avgText.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    if (item.average.equals("0")) {
                        AppUtils.showLongToast("This player has no ratings yet", context);
                        return;
                    }
                    // The third argument is photoFlag, passed in the name slot of onAvgClick.
                    if (listener != null) listener.onAvgClick("", item.playerId, item.photoFlag);
                }
            });
        }
        if (avg10Text !=null) {
            avg10Text.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    if (item.average.equals("0")) {
                        AppUtils.showLongToast("This player has no ratings yet", context);
                        return;
                    }
                    if (listener != null) listener.onAvgClick("", item.playerId, item.photoFlag);
                }
            });
        }
        playerNameText.setText(item.playerName);
        playerInfoText.setText(item.playerInfo);
        if (AppConfig.nightMode) {
            playerNameText.setTextColor(Color.WHITE);
            playerInfoText.setTextColor(Color.LTGRAY);
        }
        else {
            playerNameText.setTextColor(AppConfig.primaryColor);
            playerInfoText.setTextColor(Color.GRAY);
        }
        // The flag URL is baseUrl + "/images/flags/" + flagCode; dontAnimate turns off Glide's
        // transition, and an empty code hides the flag instead.
        if (item.flagCode.length()>0) {
            String flagPath = AppConfig.baseUrl+"/images/flags/"+item.flagCode;
            Glide.with(context).asBitmap().load(flagPath).apply(new RequestOptions().placeholder(R.drawable.nophoto).dontAnimate()).into(flagImage);
            flagImage.setVisibility(VISIBLE);
        } else flagImage.setVisibility(GONE);
        // An empty country clears the text as well as hiding the view, so a value from an earlier
        // item cannot show again.
        if (item.country.length() > 0) {
            countryText.setVisibility(VISIBLE);
            countryText.setText(item.country);
            if (AppConfig.nightMode) countryText.setTextColor(Color.LTGRAY);
            else countryText.setTextColor(Color.GRAY);
        } else {
            countryText.setVisibility(GONE);
            countryText.setText("");
        }
        // Same clear-and-hide handling as the country, for the captain text.
        if (item.captainName.length() > 0) {
            captainText.setVisibility(VISIBLE);
            captainText.setText(item.captainName);
        } else {
            captainText.setVisibility(GONE);
            captainText.setText("");
        }
        // The face image appears only when both showAVG10 and item.photoFlag are exactly "1" and a
        // face file name is present; the URL includes the device id.
        if (showAVG10.equals("1") && item.photoFlag.equals("1")) {
            if (!item.photoFile.equals("")) {
                playerFaceImage.setVisibility(VISIBLE);
                // The face URL is baseUrl + "/players/" + teamCode + "/" + photoFile, drawn with
                // rounded corners and a placeholder while loading.
                String faceAddress = AppConfig.baseUrl + "/players/"+AppConfig.teamCode+"/" + item.photoFile;
                Glide.with(context).load(faceAddress).apply(new RequestOptions().transform(new RoundedTransformation(16,0)).placeholder(R.drawable.nophoto)).into(playerFaceImage);
            } else playerFaceImage.setVisibility(GONE);
        } else playerFaceImage.setVisibility(GONE);
        // The like box receives the player id and its three like values straight from the item.
        likeBox.setPid(item.playerId);
        likeBox.setLikes(item.likes);
        likeBox.setNoLikes(item.noLikes);
        likeBox.setMyLike(item.myLike);
    }
    public void setCustomAVGEventListener(AvgClickListener listener) {
        this.listener = listener;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        // For a 300 x 200 view with inset 12 the rectangle spans 12,12 to 288,188.
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        if (animating) {
            // fillAlpha 0.1 of an opaque primary color gives alpha round(255 * 0.1) = 26.
            paint.setColor(withAlpha(AppConfig.primaryColor,fillAlpha));
            paint.setStyle(Paint.Style.FILL);
            // sweepAngle is used as the circle's radius in pixels, not as an angle.
            canvas.drawCircle(touchX, touchY, sweepAngle, paint);
        }
        super.onDraw(canvas);
    }
    float fillAlpha = 0.1f;

    float pressOffset = 0;
    public float sweepAngle = 0;
    float touchX,touchY;
    /**
     * ObjectAnimator finds this getter and the setter below by the property name "sweepAngle", so
     * both must keep these names and stay public.
     */
    public float getSweepAngle() {
        return sweepAngle;
    }
    public void setSweepAngle(float angle) {
        sweepAngle = angle;
    }
    /**
     * Set true on a press and cleared only by the animator's end callback.
     */
    boolean animating;
    ObjectAnimator sweepAnimator;
    /**
     * Animates the ripple radius from from to to over millis milliseconds, redrawing on every
     * frame.
     */
    public void animateSweep(float from, float to, long millis) {
        sweepAngle = from;
        invalidate();
        // Below API 11 no animator runs and only the start radius is set.
        if (Build.VERSION.SDK_INT >= 11) {
            // Listeners are removed before cancel because cancel fires onAnimationEnd; otherwise
            // the old animator ending would clear animating during the new press.
            if (sweepAnimator != null) {
                sweepAnimator.removeAllListeners();
                sweepAnimator.cancel();
            }
            ObjectAnimator colorOn = ObjectAnimator.ofFloat(this, "sweepAngle", from, to);
            sweepAnimator = colorOn;
            colorOn.setDuration(millis);
            colorOn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(final ValueAnimator animation) {
                    invalidate();
                }
            });
            colorOn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    invalidate();
                }
            });
            colorOn.start();
        }    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            animating = true;
            pressOffset = 0;
            // The radius grows from 0 to half the width in 200 ms; a width of 301 gives 150
            // through integer division.
            animateSweep(0, getWidth() / 2, 200);

        }
        // Returning the superclass result keeps normal click handling; the ripple itself never
        // consumes the event.
        return super.onTouchEvent(event);
    }
    /**
     * Scales only the alpha channel and keeps RGB: 0x80336699 with 0.5 gives alpha round(128 *
     * 0.5) = 64, so 0x40336699.
     */
    public int withAlpha(int color, float ratio) {
        int newColor = 0;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }
    float density;
}
