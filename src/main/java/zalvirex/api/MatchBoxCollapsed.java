/*
 * A list card for one match fixture. The constructor inflates the card layout and caches its child
 * views. bind then fills those views from a Fixture, choosing visibility, colours and labels from
 * AppConfig's night mode and language code. Tapping the header flips fixture.expanded to show or
 * hide the details, venue and tickets rows, and bind reapplies that flag so a rebound card keeps
 * its open or closed state. Win, draw and lose buttons report codes "1", "2" and "3" through the
 * listener given to setCustomEventListener. When the kickoff fields parse, a MatchCountdownTimer
 * updates a days, hours and minutes row each second; the timer is cancelled on rebind and on
 * detach and rebuilt on reattach.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MatchBoxCollapsed extends LinearLayout {

    private Context context;

    /**
     * Receives prediction taps. It stays null until setCustomEventListener is called, and each
     * button handler checks for null, so taps before then do nothing.
     */
    PredictionListener listener;

    ImageView tvIcon;
    TextView dateText;
    TextView gameTypeText;
    TextView team1Text;
    TextView team2Text;
    TextView scoreText;
    TextView tvText;
    TextView venueText;

    LinearLayout headerLayout;
    LinearLayout venueLayout;
    LinearLayout countdownLayout;
    LinearLayout detailsLayout;
    Button ticketsButton;

    TextView countdownDaysText;
    TextView countdownHoursText;
    TextView countdownMinutesText;

    ImageView moreArrow;
    ImageButton venueMapButton;

    // Predictions
    TextView predictionLabel;
    TextView yourPredictionLabel;
    TextView yourPredictionText;
    LinearLayout yourPredictionLayout;
    Button winButton;
    Button drawButton;
    Button loseButton;
    PredictionBar predictionBar;

    TextView extraText;

    ImageView yourPredictionTick;

    /**
     * Only one timer per card is kept: bind cancels and drops the previous one before starting
     * another, so two timers never write to the countdown texts at once.
     */
    MatchCountdownTimer countdownTimer;
    /**
     * Kept alongside the timer so onAttachedToWindow can recompute the remaining time and start a
     * fresh timer from it.
     */
    Countdown countdown;

    String winLabel = "Win";
    String drawLabel = "Draw";
    String loseLabel = "Lose";
    /**
     * The date part of dateTime with all spaces removed. The value "{nil}" here means there is no
     * kickoff time: the date shows TBA and the countdown row is hidden.
     */
    String kickoffCode = "";

    /**
     * Side inset of the painted card, given in dp here and converted to pixels once in the
     * constructor; for example, 4 at density 2.0 becomes 8 px.
     */
    int sidePadding = 4;
    int borderColor = 0xffe1e1e1;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kickoff year, month, day, hour and minute, in that order from A to E, copied as strings from
     * the fixture. All five must be non-empty before a countdown is built.
     */
    String countdownValueA = "0";
    String countdownValueB = "0";
    String countdownValueC = "0";
    String countdownValueD = "0";
    String countdownValueE = "0";

    float density;

    public MatchBoxCollapsed(Context ctx) {
        this(ctx, null);
    }

    public MatchBoxCollapsed(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public MatchBoxCollapsed(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        this.context = ctx;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.matchcollapsed, this, true);

        tvIcon = (ImageView) findViewById(R.id.tvicon);

        dateText = (TextView) findViewById(R.id.match_date);
        gameTypeText = (TextView) findViewById(R.id.match_gtype);

        team1Text = (TextView) findViewById(R.id.match_t1);
        team2Text = (TextView) findViewById(R.id.match_t2);
        scoreText = (TextView) findViewById(R.id.match_score);
        tvText = (TextView) findViewById(R.id.match_tv);
        venueText = (TextView) findViewById(R.id.match_gipedo);

        headerLayout = (LinearLayout) findViewById(R.id.matchcollapsedid);
        venueLayout = (LinearLayout) findViewById(R.id.match_gipedolayout);
        countdownLayout = (LinearLayout) findViewById(R.id.gametimecounter);
        detailsLayout = (LinearLayout) findViewById(R.id.sublayout);
        ticketsButton = (Button) findViewById(R.id.match_tickets);

        moreArrow = (ImageView) findViewById(R.id.morerow);
        venueMapButton = (ImageButton) findViewById(R.id.match_gipedomap);

        predictionLabel = (TextView) findViewById(R.id.match_prediction);
        yourPredictionLabel = (TextView) findViewById(R.id.match_yourpredictiontext);
        yourPredictionText = (TextView) findViewById(R.id.match_yourprediction);
        yourPredictionLayout = (LinearLayout) findViewById(R.id.match_yourpredictionlayout);
        winButton = (Button) findViewById(R.id.match_prewin);
        drawButton = (Button) findViewById(R.id.match_predraw);
        loseButton = (Button) findViewById(R.id.match_prelose);
        predictionBar = (PredictionBar) findViewById(R.id.match_predictionbar);
        yourPredictionTick = (ImageView) findViewById(R.id.match_yourpredictiontick);
        extraText = (TextView) findViewById(R.id.match_extra);

        // LinearLayout skips onDraw by default. Without this call, the card background and border
        // painted in onDraw would never appear.
        setWillNotDraw(false);

        density = getResources().getDisplayMetrics().density;
        // Converts the dp inset to pixels using the screen density read just above.
        sidePadding = (int) (sidePadding * density);

        // Button backgrounds are picked once here from night mode, so a later mode change only
        // reaches cards created after it.
        if (AppConfig.nightMode) {
            winButton.setBackgroundResource(R.drawable.buttonnewgreen_dark_mode);
            drawButton.setBackgroundResource(R.drawable.buttonneworange_dark_mode);
            loseButton.setBackgroundResource(R.drawable.buttonnewred_dark_mode);
        }
        else {
            winButton.setBackgroundResource(R.drawable.buttonnewgreen);
            drawButton.setBackgroundResource(R.drawable.buttonneworange);
            loseButton.setBackgroundResource(R.drawable.buttonnewred);
        }

    }

    /**
     * Fills every child view from the fixture, so it must run on the UI thread. The fixture's
     * string fields are read with length() and equals(), so they must be non-null; an empty string
     * is the value that hides a row.
     */
    public void bind(final Fixture fixture) {

        // dateTime is expected as "date|game type". The date and game type are only updated when
        // the split gives at least two parts; otherwise both keep whatever text they held before.
        String[] statusSplit = fixture.dateTime.split("[|]");

        // An empty extraText hides its row rather than leaving a blank line.
        if (fixture.extraText.length() > 0) {
            extraText.setText(fixture.extraText);
            extraText.setVisibility(View.VISIBLE);
        }
        else {
            extraText.setVisibility(View.GONE);
        }

        if (statusSplit.length > 1) {
            // Example: " {nil} | Friendly" splits into " {nil} " and " Friendly". Removing spaces
            // gives "{nil}", so the date shows TBA and the game type shows "Friendly". The "[|]"
            // pattern matches a literal bar; a bare "|" regex would split between every character.
            kickoffCode = statusSplit[0].replace(" ","");
            if (kickoffCode.equals("{nil}")) {
                this.dateText.setText("TBA");
            }
            else {
                this.dateText.setText(statusSplit[0]);
            }
            this.gameTypeText.setText(statusSplit[1].trim());
        }

        team1Text.setText(fixture.homeTeam);
        team1Text.setTextColor(AppConfig.primaryColor);
        team2Text.setText(fixture.awayTeam);
        team2Text.setTextColor(AppConfig.primaryColor);
        scoreText.setText(fixture.score);

        String predictedTeam;

        // First team is highlighted
        if (fixture.homeFirst.equals("1")) {
            predictedTeam = fixture.homeTeam;
            team1Text.setTypeface(Typeface.DEFAULT_BOLD);
            team2Text.setTypeface(Typeface.DEFAULT);
            team1Text.setTextColor(AppConfig.primaryColor);
        }
        // Second team is highlighted
        else  {
            predictedTeam = fixture.awayTeam;
            team2Text.setTypeface(Typeface.DEFAULT_BOLD);
            team1Text.setTypeface(Typeface.DEFAULT);
            team2Text.setTextColor(AppConfig.primaryColor);
        }

        // Runs after the team colours are set above, so in night mode white replaces the primary
        // colour on both team names.
        if (AppConfig.nightMode) {
            scoreText.setTextColor(Color.LTGRAY);
            team1Text.setTextColor(Color.WHITE);
            team2Text.setTextColor(Color.WHITE);
            this.dateText.setTextColor(Color.GRAY);
            venueText.setTextColor(Color.GRAY);
            ticketsButton.setTextColor(Color.LTGRAY);
            ticketsButton.setBackgroundResource(R.drawable.buttonnew_dark_mode);
            Drawable tickets = ContextCompat.getDrawable(context, R.drawable.tickets);
            // mutate gives this drawable its own state, so the colour filter does not tint other
            // uses of the same resource.
            tickets.mutate();
            tickets.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            ticketsButton.setCompoundDrawablesWithIntrinsicBounds(tickets, null, null, null);
        }

        if (!fixture.tvText.equals("")) {
            tvText.setVisibility(View.VISIBLE);
            tvIcon.setVisibility(View.VISIBLE);
            tvText.setText(fixture.tvText);
            if (AppConfig.nightMode) {
                tvText.setTextColor(Color.GRAY);
                Drawable livetv = ContextCompat.getDrawable(context, R.drawable.livetv3);
                livetv.mutate();
                livetv.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                tvText.setCompoundDrawablesWithIntrinsicBounds(livetv, null, null, null);
            }
        }
        else {
            tvText.setVisibility(View.GONE);
            tvIcon.setVisibility(View.GONE);
        }

        if (fixture.ticketsUrl.length() > 0) {

            // Only the text and the click handler are set here. Whether the button is visible is
            // decided by the expanded-state code further down.
            ticketsButton.setText(fixture.ticketsText);

            ticketsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fixture.ticketsUrl.length() > 0) {
                        Uri webpage = Uri.parse(fixture.ticketsUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // resolveActivity returns null when no app can open the URI. Checking it
                        // avoids the exception startActivity would throw in that case.
                        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            view.getContext().startActivity(intent);
                        }
                    }
                }
            });

        }
        else {
            ticketsButton.setVisibility(View.GONE);
        }

        if (fixture.venueText.length() > 0) {
            venueText.setVisibility(View.VISIBLE);
            venueText.setText(fixture.venueText);
            // The map button appears only when a map URL exists, although its click handler is
            // attached either way and rechecks the URL.
            if (fixture.venueMapUrl.length() > 0) {
                venueMapButton.setVisibility(View.VISIBLE);
            }
            else {
                venueMapButton.setVisibility(View.GONE);
            }

            venueMapButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fixture.venueMapUrl.length() > 0) {
                        Uri webpage = Uri.parse(fixture.venueMapUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            view.getContext().startActivity(intent);
                        }
                    }
                }
            });

            if (fixture.venueMapUrl.length() > 0) {
                venueText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fixture.venueMapUrl.length() > 0) {
                            Uri webpage = Uri.parse(fixture.venueMapUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                view.getContext().startActivity(intent);
                            }
                        }
                    }
                });
            }
            else {
                // Clearing the listener matters on rebind: a handler left from an earlier fixture
                // would otherwise still open that fixture's map.
                venueText.setOnClickListener(null);
            }

        }
        else {
            venueLayout.setVisibility(View.GONE);
        }

        // The expanded flag is stored on the fixture rather than on the view, so the block after
        // this handler can rebuild the same state whenever bind runs again. The arrow is rotated
        // 90 degrees while open and back to 0 when closed.
        headerLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (fixture.expanded == 0) {

                    fixture.expanded = 1;

                    if (!fixture.tvText.equals("")) {
                        tvIcon.setVisibility(View.GONE);
                    }

                    detailsLayout.setVisibility(View.VISIBLE);

                    if (!fixture.venueText.equals("")) {
                        venueLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        venueLayout.setVisibility(View.GONE);
                    }

                    if (fixture.ticketsUrl.length() > 0) {
                        ticketsButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        ticketsButton.setVisibility(View.GONE);
                    }

                    if (moreArrow != null) {
                        moreArrow.setRotation(90);
                    }
                }
                else {

                    if (!fixture.tvText.equals("")) {
                        tvIcon.setVisibility(View.VISIBLE);
                    }
                    fixture.expanded = 0;
                    detailsLayout.setVisibility(View.GONE);
                    venueLayout.setVisibility(View.GONE);
                    ticketsButton.setVisibility(View.GONE);

                    if (moreArrow != null) {
                        moreArrow.setRotation(0);
                    }
                }
            }
        });


        // Applies the stored expanded state. Its two branches mirror the header click handler, so
        // a change to one needs the same change in the other.
        if (fixture.expanded == 0) {

            if (!fixture.tvText.equals("")) {
                tvIcon.setVisibility(View.VISIBLE);
            }

            moreArrow.setVisibility(View.VISIBLE);

            detailsLayout.setVisibility(View.GONE);
            venueLayout.setVisibility(View.GONE);
            ticketsButton.setVisibility(View.GONE);

            moreArrow.setRotation(0);

        }
        else {

            if (!fixture.tvText.equals("")) {
                tvIcon.setVisibility(View.GONE);
            }

            moreArrow.setVisibility(View.VISIBLE);

            detailsLayout.setVisibility(View.VISIBLE);

            if (!fixture.venueText.equals("")) {
                venueLayout.setVisibility(View.VISIBLE);
            }
            else {
                venueLayout.setVisibility(View.GONE);
            }

            if (fixture.ticketsUrl.length() > 0) {
                ticketsButton.setVisibility(View.VISIBLE);
            }
            else {
                ticketsButton.setVisibility(View.GONE);
            }

            moreArrow.setRotation(0);
            moreArrow.setRotation(90);
        }

        // Hidden by default, and shown again below only when a prediction is stored.
        yourPredictionLayout.setVisibility(View.GONE);

        // winLabel, drawLabel and loseLabel must be set here, before the stored-prediction block
        // below reads them. Any language code other than "en" gets the other language's texts.
        if (AppConfig.languageCode.equals("en")) {
            predictionLabel.setText("Your prediction, " + predictedTeam + " will:");
            yourPredictionLabel.setText("Your prediction: ");
            winLabel = "Win";
            drawLabel = "Draw";
            loseLabel = "Lose";
            winButton.setText(winLabel);
            drawButton.setText(drawLabel);
            loseButton.setText(loseLabel);
        }
        else {
            predictionLabel.setText("Η πρόβλεψη σου, " + predictedTeam + " θα:");
            yourPredictionLabel.setText("Η πρόβλεψη σου: ");
            winLabel = "Νικήσει ";
            drawLabel = "Ισοπαλία ";
            loseLabel = "Ηττηθεί ";
            winButton.setText(winLabel);
            drawButton.setText(drawLabel);
            loseButton.setText(loseLabel);
        }

        // "0" means no vote yet, so the three buttons are offered. "1", "2" and "3" are win, draw
        // and lose, the same codes the buttons send. An empty string falls into the else branch:
        // the vote bar shows, but the your-prediction row stays hidden.
        if (fixture.yourPrediction.equals("0")) {
            winButton.setVisibility(View.VISIBLE);
            drawButton.setVisibility(View.VISIBLE);
            loseButton.setVisibility(View.VISIBLE);
            predictionBar.setVisibility(View.GONE);
        }
        else {
            winButton.setVisibility(View.GONE);
            drawButton.setVisibility(View.GONE);
            loseButton.setVisibility(View.GONE);
            predictionBar.setVisibility(View.VISIBLE);
            // The raw vote counts and total are passed on; turning them into the bar's display is
            // left to PredictionBar.
            predictionBar.setScores(fixture.winVotes, fixture.drawVotes, fixture.lossVotes, fixture.totalVotes);

            if (fixture.yourPrediction.length() > 0 && !fixture.yourPrediction.equals("0")) {
                yourPredictionLayout.setVisibility(View.VISIBLE);

                if (AppConfig.languageCode.equals("en")) {
                    predictionLabel.setText("Prediction");
                }
                else {
                    predictionLabel.setText("Πρόβλεψη");
                }

                if (fixture.yourPrediction.equals("1")) {
                    yourPredictionText.setText(winLabel);
                }

                if (fixture.yourPrediction.equals("2")) {
                    yourPredictionText.setText(drawLabel);
                }

                if (fixture.yourPrediction.equals("3")) {
                    yourPredictionText.setText(loseLabel);
                }
            }

        }

        // Stops the timer from an earlier bind so it no longer writes into the countdown texts
        // that are about to be replaced.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        try {
            // kickoffCode keeps its value from the previous bind when dateTime has no "|"
            // separator, so a stale "{nil}" or kickoff can decide whether the countdown shows.
            if (!kickoffCode.equals("{nil}")) {
                countdownValueA = fixture.matchYear;
                countdownValueB = fixture.matchMonth;
                countdownValueC = fixture.matchDay;
                countdownValueD = fixture.matchHour;
                countdownValueE = fixture.matchMinute;

                if (!countdownValueA.equals("") && !countdownValueB.equals("") && !countdownValueC.equals("") && !countdownValueD.equals("") && !countdownValueE.equals("")) {
                    countdownLayout.setVisibility(View.VISIBLE);
                    // Clears the three text views from the previous bind so repeated binds do not
                    // stack extra entries.
                    countdownLayout.removeAllViews();

                    countdownDaysText = new TextView(context);
                    countdownHoursText = new TextView(context);
                    countdownMinutesText = new TextView(context);

                    // Raw 20 px right padding separates the days, hours and minutes texts; the
                    // minutes text needs none.
                    countdownDaysText.setPadding(0,0,20,0);
                    countdownHoursText.setPadding(0,0,20,0);

                    countdownDaysText.setTextSize(12);
                    countdownDaysText.setTypeface(Typeface.DEFAULT_BOLD);
                    countdownHoursText.setTextSize(12);
                    countdownHoursText.setTypeface(Typeface.DEFAULT_BOLD);
                    countdownMinutesText.setTextSize(12);
                    countdownMinutesText.setTypeface(Typeface.DEFAULT_BOLD);

                    if (AppConfig.nightMode) {
                        countdownDaysText.setTextColor(Color.LTGRAY);
                        countdownHoursText.setTextColor(Color.LTGRAY);
                        countdownMinutesText.setTextColor(Color.LTGRAY);
                    }
                    else {
                        countdownDaysText.setTextColor(AppConfig.mainTextColor);
                        countdownHoursText.setTextColor(AppConfig.mainTextColor);
                        countdownMinutesText.setTextColor(AppConfig.mainTextColor);
                    }

                    countdownLayout.addView(countdownDaysText);
                    countdownLayout.addView(countdownHoursText);
                    countdownLayout.addView(countdownMinutesText);

                    // Any value that is not an integer makes parseInt throw; the catch below then
                    // logs it and hides the countdown row.
                    countdown = new Countdown(Integer.parseInt(countdownValueA),Integer.parseInt(countdownValueB),Integer.parseInt(countdownValueC),Integer.parseInt(countdownValueD),Integer.parseInt(countdownValueE),0);
                    // The remaining time is refreshed just before it is read, so the timer starts
                    // from the current moment. The timer then ticks every 1000 ms.
                    countdown.updateRemaining();
                    countdownTimer = new MatchCountdownTimer(countdown.getRemainingMillis(), 1000);
                    countdownTimer.start();
                }
                else {
                    countdownLayout.setVisibility(View.GONE);
                }
            }
            else {
                countdownLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            // Any failure while building the countdown, including a parse error, leaves the row
            // hidden instead of crashing bind.
            Log.d("nextgameex", ex.toString());
            countdownLayout.setVisibility(View.GONE);
        }

        // Each button reports the fixture's matchId with its code. listener is read at click time,
        // so a listener set after bind still receives taps.
        if (winButton != null) {
            winButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPredict(fixture.matchId, "1");
                }
            });
        }

        if (drawButton != null) {
            drawButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPredict(fixture.matchId, "2");
                }
            });
        }

        if (loseButton != null) {
            loseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPredict(fixture.matchId, "3");
                }
            });
        }
    }

    /**
     * Can be called before or after bind, because the click handlers read the field only when
     * clicked.
     */
    public void setCustomEventListener(PredictionListener eventListener) {
        this.listener = eventListener;
    }

    /**
     * onDetachedFromWindow cancels the timer but keeps the reference, which lets this method
     * rebuild it. A new timer is created from the countdown's updated remaining time rather than
     * restarting the old one, because a CountDownTimer counts from the moment start is called.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (countdownTimer != null && countdown != null) {
            countdownTimer.cancel();
            countdown.updateRemaining();
            countdownTimer = new MatchCountdownTimer(countdown.getRemainingMillis(), 1000);
            countdownTimer.start();
        }
    }

    /**
     * Cancelling stops the per-second callbacks while the card is detached. The reference stays
     * set so onAttachedToWindow can restart the timer.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * gameid receives the fixture's matchId. The second argument carries the result code "1", "2"
     * or "3" for win, draw or lose.
     */
    public interface PredictionListener {
        void onPredict(String gameid, String predictedTeam);
    }

    /**
     * Runs before the children are drawn, so the filled rectangle acts as the card background
     * beneath them. Both modes are inset by sidePadding on the left and right. The shared paint
     * has its colour and style set again before each use.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (AppConfig.nightMode) {
            paint.setColor(AppConfig.cardBackgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(sidePadding, 0, getWidth() - sidePadding, getHeight(), paint);

            // Night mode draws only a 4 px separator line along the top edge.
            paint.setColor(AppConfig.backgroundDarkColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            canvas.drawLine(sidePadding, 0, getWidth() - sidePadding, 0, paint);
        }
        else {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(sidePadding, 0, getWidth() - sidePadding, getHeight(), paint);

            // Day mode outlines the left, right and bottom edges in borderColor with a 2 px stroke
            // and leaves the top edge open.
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawLine(sidePadding, 0, sidePadding, getHeight(), paint);
            canvas.drawLine(getWidth() - sidePadding, 0, getWidth() - sidePadding, getHeight(), paint);
            canvas.drawLine(sidePadding, getHeight(), getWidth() - sidePadding, getHeight(), paint);
        }

    }

    // Timer
    public class MatchCountdownTimer extends CountDownTimer {
        /**
         * millisInFuture comes from the countdown's remaining time. Both places that create this
         * timer use a 1000 ms interval.
         */
        public MatchCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Runs when the remaining time reaches zero, and straight after start when it begins at
         * zero or below. Only the days text stays visible, reused to show the in-progress message.
         */
        @Override
        public void onFinish() {

            countdownDaysText.setText("Match in progress");
            countdownDaysText.setVisibility(View.VISIBLE);
            countdownHoursText.setVisibility(View.GONE);
            countdownMinutesText.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            try {
                // Example: 93,784,000 ms is 93,784 s. That gives 1 day (86,400 s), leaving 7,384
                // s, which gives 2 hours (7,200 s) and leaves 184 s, which gives 3 whole minutes.
                int TotalDays = (int) ((millisUntilFinished / 1000) / 86400);
                int TotalHours = (int) (((millisUntilFinished / 1000) - (TotalDays * 86400)) / 3600);
                int TotalMins = (int) (((millisUntilFinished / 1000) - (TotalDays * 86400) - (TotalHours * 3600)) / 60);
                long DaysSecond = millisUntilFinished / 1000 % 60;

                // Shows the partly elapsed minute rounded up, so the 3 minutes above display as
                // 4m. A result of 60 carries into hours and then days: 0d 23h 59m plus part of a
                // minute becomes 1d 0h 0m.
                int newTotalMins = TotalMins + 1;
                if (newTotalMins == 60) {
                    newTotalMins = 0;
                    TotalHours = TotalHours + 1;
                    if (TotalHours == 24) {
                        TotalHours = 0;
                        TotalDays = TotalDays + 1;
                    }
                }

                if (AppConfig.languageCode.equals("en")) {
                    countdownDaysText.setText(TotalDays + "d");
                    countdownHoursText.setText(TotalHours + "h");
                    countdownMinutesText.setText(newTotalMins + "m");
                }
                else {
                    countdownDaysText.setText(TotalDays + "μ");
                    countdownHoursText.setText(TotalHours + "ω");
                    countdownMinutesText.setText(newTotalMins + "λ");
                }

                // Once fewer than one day remains after rounding, the days text is hidden and only
                // hours and minutes show.
                if (TotalDays == 0) {
                    countdownDaysText.setVisibility(View.GONE);
                }
                else {
                    countdownDaysText.setVisibility(View.VISIBLE);
                }

            }
            catch (OutOfMemoryError|Exception ex) {
                // Ignored
            }
        }
    }

}
